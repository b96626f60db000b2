import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game, the hero walks into the enemy and wins the battle by pressing 5. */
public class BattleWinTest {

    /** From the title: New game, then walk right and down into the enemy until the battle starts. */
    static void newGameAndWalkIntoTheEnemy() throws Exception {
        Phone.start();
        // The title menu is game state 3 with at least five items.
        Phone.waitFor(() -> TheCanvas.game_state == 3 && TheCanvas.menu_itemsCount >= 5, 30000);
        // Lets the menu slide in, so the 5 reaches it.
        Phone.sleep(1000);
        Phone.key(Phone.FIVE);
        Phone.waitFor(() -> TheCanvas.game_state == 2 && TheCanvas.heroObject != null, 10000);
        TheMidlet.canvas.keyPressed(Phone.RIGHT);
        // Right until x 150, then down: from there the hero walks into the enemy.
        Phone.waitFor(() -> TheCanvas.heroObject[4] >= 150, 5000);
        TheMidlet.canvas.keyReleased(Phone.RIGHT);
        TheMidlet.canvas.keyPressed(Phone.DOWN);
        // Game state 7 comes with the start of the battle.
        Phone.waitFor(() -> TheCanvas.game_state == 7, 15000);
        TheMidlet.canvas.keyReleased(Phone.DOWN);
    }

    /** Presses 5 until the condition holds (the battle's waits and target choices take it). */
    static void fiveUntil(java.util.function.BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // Fails as soon as the time is up; each loop costs one key of about 400 ms.
            assertTrue("timed out in the battle", System.currentTimeMillis() < end);
            Phone.key(Phone.FIVE);
        }
    }

    @Test
    public void theHeroWinsTheEnemyGoesAndTheScoreIsListed() throws Exception {
        newGameAndWalkIntoTheEnemy();
        fiveUntil(() -> TheCanvas.battle_state == 10 && TheCanvas.game_state == 2, 90000);
        assertTrue(TheCanvas.gtm_gameStarted);
        // Script variable 240 is 1 after the won battle.
        assertEquals(1, TheCanvas.script_variables[240]);
        for (short[] o : TheCanvas.gameObjects) {
            // An object of type 259 whose field 20 is -1 must be gone; slots that are null or
            // shorter than 21 fields are skipped.
            assertTrue("the map enemy is gone", o == null || o.length <= 20 || o[0] != 259 || o[20] != -1);
        }
        assertTrue("the score is in the list", TheCanvas.gtm_score_values[0] > 0);
        assertEquals("level up", 2, TheCanvas.heroObject[32]);
        // The experience table gives 150 for level 0 with argument 5.
        assertEquals("experience table", 150, TheCanvas.battle_getExpForLevel(0, 5));
    }
}
