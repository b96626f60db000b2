import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Engine faults on plain input: animation sequences, palette images, many visible objects. */
public class EngineFaultsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void aPendingAnimationStartsWithItsOwnFirstFrame() {
        int id = TheCanvas.gameObjectCreate(257, -2, 0, 0);   // the friend, detached: the game does not tick it
        short[] o = TheCanvas.gameObjects[id];
        TheCanvas.anim_setAnim(id, 8, 1, -1, false);           // walk: frames of 20 units
        o[10] = 1;                                              // on its last frame
        o[13] = 0;                                              // stand (25 units) is pending
        // 1000 is longer than the last walk frame, so the walk ends and the pending stand starts.
        TheCanvas.anim_tickAnim(id, 1000);
        assertEquals(0, o[8]);
        assertEquals(-1, o[13]);
        // Frame times are kept shifted left by 3: 25 units give 200.
        assertEquals("time of the stand frame", 25 << 3, o[12]);
        o[8] = 2;                                               // one past the group's two animations
        // An animation index past the group's last must be refused.
        assertFalse(TheCanvas.anim_setFrame(id));
    }

    @Test
    public void paletteImagesFlipReadTheirOwnPaletteAndSpanZlibBlocks() {
        // two entries after an unrelated byte triple: 0 magenta (transparent), 1 blue
        byte[] palette = {9, 9, 9, (byte) 0xFF, 0, (byte) 0xFF, 0, 0, (byte) 0xFF};
        // One bit a pixel: 0x80 gives the single pixel of the first row entry 1 and 0 gives the
        // second row entry 0; the flip swaps the rows.
        Image flipped = TheCanvas.png_createImage(palette, 3, 6, 1, 2, new byte[] {(byte) 0x80, 0}, 0, -1, false, true);
        assertEquals("top row: the source's last row, transparent", 0, pixel(flipped, 0, 0) >>> 24);
        assertEquals("bottom row: the source's first row", 0xFF0000FF, pixel(flipped, 0, 1));
        // 300 x 300 needs two stored zlib blocks; 38 bytes a row, all entry 1
        byte[] rows = new byte[38 * 300];
        java.util.Arrays.fill(rows, (byte) 0xFF);
        // 300 pixels at one bit each take 38 bytes a row, 300 / 8 rounded up.
        Image big = TheCanvas.png_createImage(palette, 3, 6, 300, 300, rows, 0, -1, false, false);
        assertNotNull(big);
        assertEquals(0xFF0000FF, pixel(big, 0, 0));
        assertEquals("in the second block", 0xFF0000FF, pixel(big, 299, 299));
    }

    @Test
    public void moreThan127VisibleObjectsAreAllListed() {
        // Clears the objects, so only the 130 made here are counted.
        TheCanvas.gtm_clearObjects();
        for (int i = 0; i < 130; i++) {
            // All made at the backbuffer's world position on its current plane, so every one is
            // visible.
            TheCanvas.gameObjectCreate(257, TheCanvas.backbuffer_currentMapPlane, TheCanvas.backbuffer_worldPosX, TheCanvas.backbuffer_worldPosY);
        }
        TheCanvas.gameObjects_visibilityCacheRefresh(false);
        // 130 is past 127, the largest signed byte.
        assertEquals(130, TheCanvas.gameObjectsVisibleCount);
    }

    private static int pixel(Image img, int x, int y) {
        int[] argb = new int[1];
        img.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }
}
