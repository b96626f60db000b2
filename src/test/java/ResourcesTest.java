/*
 * After one start, checks the state loading leaves behind and reads every named resource through
 * the game's own loaders. Flat files are read with index -1, and compound files with index 0 or a
 * plane number.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every resource the code names is there and reads the way its loader reads it. */
public class ResourcesTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void loadingEndsAtFullBarWithEverythingLoaded() {
        // A full gauge and 0x54 function signatures show that loading ran to its end.
        assertEquals(100, TheCanvas.game_GaugeValue);
        assertEquals(0x54, TheCanvas.script_functionSignatures.length);
        assertNotNull(TheCanvas.gtm_icons[0]);
        assertNotNull(TheCanvas.gtm_icons[1]);
        assertNotNull(TheCanvas.gtm_icons[3]);
        assertEquals(5, TheCanvas.anim_framesAndTimes.length);
        for (int g = 0; g < 5; g++) {
            assertTrue("stand and walk in group " + g, TheCanvas.anim_framesAndTimes[g].length >= 2);
        }
        for (int i = 0; i < TheCanvas.gameObjectTemplates.length; i++) {
            byte[] t = TheCanvas.gameObjectTemplates[i];
            // Bytes 2 and 3, read low byte first, must give 256 plus the index. For template 5
            // that is 261: byte 2 is 5 and byte 3 is 1.
            assertEquals("template " + i + " is 1 + 3k bytes", 1, t.length % 3);
            assertEquals("template " + i + " sets field 0 first", 256 + i, (t[2] & 0xFF) | (t[3] & 0xFF) << 8);
        }
        assertEquals(21, TheCanvas.gameObjectTemplates.length);
    }

    @Test
    public void filesAndImagesAreFound() {
        String[] images = {"/logo/logo0.png", "/logo/logo1.png", "/logo/logo2.png", "/o.jpg", "/s00.jpg", "/s.png",
            "/arrow.png", "/battle_bg.png", "/battle_bg2.png", "/battle_big.png", "/battle_small.png", "/battle_stain.png"};
        for (String name : images) {
            assertNotNull(name, TheCanvas.loader_loadImage(name, -1));
        }
        String[] flat = {"/explevels.bin", "/attacks.bin", "/pal.bin", "/0.mid"};
        for (String name : flat) {
            assertTrue(name, TheCanvas.loader_loadFile(name, -1).length > 0);
        }
        String[] compounds = {"/SPRITE.bin", "/TILES.bin", "/PERSOBJS.bin", "/SFX.bin", "/TRIGGERS.bin", "/BATTLE.bin"};
        for (String name : compounds) {
            assertNotNull(name, TheCanvas.loader_loadFile(name, 0));
        }
        // Part 0 of LEVEL.bin starts with the plane count, 2, and parts 1 and 2 hold the planes.
        byte[] planes = TheCanvas.loader_loadFile("/LEVEL.bin", 0);
        assertEquals(2, planes[0]);
        for (int p = 1; p <= 2; p++) {
            byte[] map = TheCanvas.loader_loadFile("/LEVEL.bin", p);
            // Width is byte 0, height byte 2, n byte 9. The length is 12 header bytes, 4 per n,
            // and one per cell: w 20, h 10, n 3 gives 224.
            int w = map[0] & 0xFF, h = map[2] & 0xFF, n = map[9];
            assertEquals("plane " + p + " holds its metatile map", 12 + 4 * n + w * h, map.length);
        }
        // The first plane's width times 64 pixels must exceed 240; a width of 4 gives 256.
        assertTrue("plane 0 is larger than the screen", (TheCanvas.loader_loadFile("/LEVEL.bin", 1)[0] & 0xFF) * 64 > 240);
    }
}
