/*
 * Opens Exit, id 6, from the title menu twice. The right soft key on the confirmation (menu type
 * 3) leaves the game thread running, and 5 ends it.
 */
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Exit asks first: no stays in the menu, yes ends the MIDlet. */
public class MenuExitTest {

    @Test
    public void exitAsksThenQuits() throws Exception {
        Play.title();
        Play.choose(6);
        Phone.waitFor(() -> TheCanvas.menu_type == 3, 5000);
        Phone.sleep(300);
        Phone.key(Phone.SOFT_RIGHT);
        Play.menu(6);
        assertNotNull(TheCanvas.game_thread);
        Play.choose(6);
        Phone.waitFor(() -> TheCanvas.menu_type == 3, 5000);
        Phone.sleep(300);
        Phone.key(Phone.FIVE);
        Phone.waitFor(() -> TheCanvas.game_thread == null, 5000);
    }
}
