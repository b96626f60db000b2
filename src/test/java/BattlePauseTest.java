import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A pause just before the target choice; the 5 that closes the pause box must not choose a target. */
public class BattlePauseTest {

    @Test
    public void thePauseKeyDoesNotChooseATarget() throws Exception {
        BattleWinTest.newGameAndWalkIntoTheEnemy();
        Phone.waitFor(() -> TheCanvas.battle_state == 1 && TheCanvas.menu_waitForKey > 0, 20000);
        // Gives the intro text time to come up before the key.
        Phone.sleep(500);
        TheMidlet.canvas.keyPressed(Phone.FIVE);   // closes the intro text; the hero's turn begins
        // Held 80 ms so the game sees the press before the release.
        Phone.sleep(80);
        TheMidlet.canvas.keyReleased(Phone.FIVE);
        TheMidlet.canvas.hideNotify();             // the phone pauses the game before the target choice
        Phone.waitFor(() -> TheCanvas.game_state == 6, 5000);
        Phone.key(Phone.FIVE);                     // closes the pause box
        Phone.sleep(1000);
        // Battle state 1 with slot 2 selected means the target choice is still open and nothing
        // was picked.
        assertEquals("still choosing", 1, TheCanvas.battle_state);
        assertEquals(2, TheCanvas.creature_selected);
    }
}
