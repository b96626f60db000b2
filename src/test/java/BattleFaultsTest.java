import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A type-1 grid menu shown in a battle and the frame round the first enemy in the intro pause.
 * Both draw into an own 240x320 image while the game thread waits for a key at
 * the battle's first text and its paintForce is held off (paint_inProgress).
 */
public class BattleFaultsTest {

    @BeforeClass
    public static void battleWaitingForAKey() throws Exception {
        BattleWinTest.newGameAndWalkIntoTheEnemy();
        Phone.waitFor(() -> TheCanvas.battle_state == 1 && TheCanvas.menu_waitForKey > 0, 20000);
        // Holding paint_inProgress keeps the game's own paintForce off, so nothing but this test
        // draws while the battle waits for its key.
        TheCanvas.paint_inProgress = true;
        Phone.sleep(300);                      // a paintForce already under way resets the flag
        // Set once more after the pause, so the hold stands whether or not a paint was already
        // running.
        TheCanvas.paint_inProgress = true;
    }

    private static int[] draw(Runnable paint) {
        Image img = Image.createImage(240, 320);
        // Points the game's drawing at this image only; the screen is left alone.
        TheCanvas.paint_graphics = img.getGraphics();
        // A black fill first, so every bright pixel counted later comes from the paint call alone.
        TheCanvas.paint_graphics.setColor(0);
        TheCanvas.paint_graphics.fillRect(0, 0, 240, 320);
        paint.run();
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        return px;
    }

    /** minX + maxX of the bright (text and arrow) pixels of a 9-item type-1 menu: twice its centre. */
    private static int menuCentreTwice(int battleState) {
        // State 10 and state 1 draw the same menu; the test compares the two.
        TheCanvas.battle_state = battleState;
        TheCanvas.menu_init(1);
        for (int i = 0; i < 9; i++) {
            TheCanvas.menu_addItem(i, "Potion".toCharArray(), -1, i == 0);
        }
        TheCanvas.menu_caption = null;
        TheCanvas.menu_lines = 9;              // as menu_run sets it up
        TheCanvas.menu_currentRow = TheCanvas.menu_visibleFirstLine = 0;
        int[] px = draw(() -> {
            TheCanvas.custom_paint_menu_inline();      // lays out, below the screen
            TheCanvas.menu_posYAnimationDelta = 0;     // slid in
            TheCanvas.custom_paint_menu_inline();
        });
        int min = 240, max = -1;
        for (int i = 0; i < px.length; i++) {
            // A red channel above 0xc0 counts as text or arrow; the background is black.
            if ((px[i] >> 16 & 0xff) > 0xc0) {
                min = Math.min(min, i % 240);
                max = Math.max(max, i % 240);
            }
        }
        // Nine items must lay out as two rows of five, or the centres would not be comparable.
        assertTrue("two rows of five", TheCanvas.menu_lines == 2 && TheCanvas.menu_columns == 5 && max > min);
        // The sum is returned instead of the halved centre, so no rounding is lost; 100 + 141
        // gives 241.
        return min + max;
    }

    @Test
    public void aGridMenuInABattleIsCentredAsOutsideOne() {
        int outside = menuCentreTwice(10);
        int inside = menuCentreTwice(1);
        // A difference of 4 in twice the centre allows 2 pixels in the centre itself.
        assertTrue("centre x2 outside " + outside + ", in a battle " + inside, Math.abs(inside - outside) <= 4);
    }

    @Test
    public void theIntroPauseFramesTheFirstEnemy() {
        // The enemies start at slot 2 and -1 marks an empty slot; at least one enemy must be
        // there, or the search runs off the array.
        int first = 0;
        while (TheCanvas.battle_creatureIDs[first + 2] == -1) first++;
        TheCanvas.battle_state = 6;
        TheCanvas.battle_subState = 20 + first;
        TheCanvas.selection_color = 0xf010f0;  // _p3d_drawScene steps it to 0xe000e0 before drawing
        int[] px = draw(TheCanvas::_p3d_drawScene);
        int count = 0, min = 240, max = -1;
        for (int i = 0; i < px.length; i++) {
            // Only the exact frame colour counts, so the scene around it cannot add pixels.
            if ((px[i] & 0xffffff) == 0xe000e0) {
                count++;
                min = Math.min(min, i % 240);
                max = Math.max(max, i % 240);
            }
        }
        int[] pos = TheCanvas.battle_getScrPos(TheCanvas.gameObjects[TheCanvas.battle_creatureIDs[first + 2]][33]);
        // Projects the enemy's battle position the way the scene does; the frame must span that
        // screen x.
        TheCanvas._p3d_compute_coord(pos[0] - TheCanvas.mapPosX, pos[1]);
        assertTrue("frame pixels " + count, count > 20);
        assertTrue("round the first enemy", min < TheCanvas._p3d_screen_x && TheCanvas._p3d_screen_x < max);
    }
}
