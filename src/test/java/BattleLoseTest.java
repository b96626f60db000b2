/*
 * Drives a new game into its first battle, writes 1 into the hero's field 26, then presses 5 until
 * the title menu is back and checks its first item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A hero with 1 HP loses the battle: "Game over", then the title menu again. */
public class BattleLoseTest {

    @Test
    public void theHeroLosesAndTheTitleComesBack() throws Exception {
        BattleWinTest.newGameAndWalkIntoTheEnemy();
        Phone.waitFor(() -> TheCanvas.battle_state == 6, 10000);
        // Battle slot 0 holds the hero's object id, as the right-hand screen slot in EngineTest
        // shows.
        TheCanvas.gameObjects[TheCanvas.battle_creatureIDs[0]][26] = 1;
        BattleWinTest.fiveUntil(() -> !TheCanvas.gtm_gameStarted && TheCanvas.game_state == 3
                && TheCanvas.menu_itemsCount >= 5, 60000);
        assertEquals(TheText.TEXT[5], String.valueOf(TheCanvas.menu_items[0]));
        assertFalse(TheCanvas.gtm_gameStarted);
    }
}
