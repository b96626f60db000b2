import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The arrows move the hero; the wall at the top of the room stops it. */
public class WorldWalkTest {

    @Test
    public void walkingMovesTheHeroAndAWallStopsIt() throws Exception {
        Play.newGame();
        // A new game puts the hero at 128, 128.
        assertEquals(128, TheCanvas.heroObject[4]);
        assertEquals(128, TheCanvas.heroObject[5]);
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(TheCanvas.heroObject[4] > 128);
        // Three seconds up is enough to reach the wall.
        Phone.hold(Phone.UP, 3000);
        int y = TheCanvas.heroObject[5];
        // Above the start, with half the hero's height, field 18, still below 64.
        assertTrue("stopped by the wall: " + y, y < 128 && y + TheCanvas.heroObject[18] / 2 > 64);
        Phone.hold(Phone.UP, 500);
        // Holding up longer must not move the hero.
        assertEquals(y, TheCanvas.heroObject[5]);
    }
}
