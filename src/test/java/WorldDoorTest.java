/*
 * Walks the hero down to y 288, then right until variable 229 turns 1, and checks it lands at 112,
 * 160. It then walks left until 229 is 0, checks 400, 288, and counts the objects.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Walking into the door goes to room 1, beside the door there; its door leads back. */
public class WorldDoorTest {

    @Test
    public void doorChangesThePlane() throws Exception {
        Play.newGame();
        Play.walk(Phone.DOWN, () -> TheCanvas.heroObject[5] >= 288);
        Play.walk(Phone.RIGHT, () -> TheCanvas.script_variables[229] == 1);
        Play.idle();
        assertEquals(112, TheCanvas.heroObject[4]);
        assertEquals(160, TheCanvas.heroObject[5]);
        Play.walk(Phone.LEFT, () -> TheCanvas.script_variables[229] == 0);
        Play.idle();
        assertEquals(400, TheCanvas.heroObject[4]);
        assertEquals(288, TheCanvas.heroObject[5]);
        Phone.sleep(300);
        int n = 0;
        for (short[] o : TheCanvas.gameObjects) {
            // An entry counts only when it is neither null nor empty.
            n += o != null && o.length > 0 ? 1 : 0;
        }
        assertEquals("hero, friend, door, enemy", 4, n);
    }
}
