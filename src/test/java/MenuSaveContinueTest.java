import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** Save from the game menu, then Continue on the title puts the hero back where it was saved. */
public class MenuSaveContinueTest {

    @Test
    public void saveThenContinueRestoresThePosition() throws Exception {
        Play.newGame();
        // Moves off the start position, so the saved spot differs from it.
        Phone.hold(Phone.DOWN, 1000);
        int x = TheCanvas.heroObject[4], y = TheCanvas.heroObject[5];
        // The left soft key opens the game menu.
        Phone.key(Phone.SOFT_LEFT);
        Play.menu(4);
        // Item 2 saves; a box of game state 6 then tells so, and 5 closes it.
        Play.choose(2);
        Phone.waitFor(() -> TheCanvas.game_state == 6, 5000);
        Phone.key(Phone.FIVE);
        Play.idle();
        // Moves away after saving, so Continue has to put the hero back.
        Phone.hold(Phone.RIGHT, 1000);
        assertNotEquals(x, TheCanvas.heroObject[4]);
        // the game ends as a lost battle ends it; the title menu comes back, now with Continue
        TheCanvas.gtm_gameStarted = false;
        TheCanvas.script_setBoolVariable(2047, true, true);
        // Seven items: the title menu now lists Continue.
        Play.menu(7);
        // Item 2 is Continue.
        Play.choose(2);
        Play.idle();
        assertEquals(x, TheCanvas.heroObject[4]);
        assertEquals(y, TheCanvas.heroObject[5]);
    }
}
