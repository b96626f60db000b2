/*
 * Calls engine routines directly after one MIDlet start that the three tests share. It checks
 * where battle_init's six slots land under the 3D projection, that preferences saved by
 * custom_prefsSave come back through script_resetVars, and that codes from library call 0x38
 * differ by argument and use a restricted alphabet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The battle projection, the preferences and the secret codes. */
public class EngineTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void battleInitPlacesTheSlotsWhereItAims() {
        // All six slots are empty and variable 229 is -1, so battle_init sets up a battle with no
        // creatures.
        TheCanvas.battle_creatureIDs = new short[] {-1, -1, -1, -1, -1, -1};
        TheCanvas.script_variables[229] = -1;
        TheCanvas.battle_init();
        // Each slot's x goes to the projection minus mapPosX, the same subtraction
        // BattleFaultsTest makes for the first enemy.
        TheCanvas.mapPosX = 1000;
        int[] x = new int[6];
        int[] y = new int[6];
        for (int i = 0; i < 6; i++) {
            TheCanvas._p3d_compute_coord(TheCanvas.BATTLE_SCR_POS[i][0] - TheCanvas.mapPosX, TheCanvas.BATTLE_SCR_POS[i][1]);
            x[i] = TheCanvas._p3d_screen_x;
            y[i] = TheCanvas._p3d_screen_y;
        }
        // On the 240-pixel-wide screen, slots 0 and 1 land 22 and 36 pixels from the right edge,
        // and slots 2 to 5 land in the left half.
        assertEquals(240 - 22, x[0]);
        assertEquals(240 - 36, x[1]);
        for (int i = 2; i < 6; i++) {
            assertTrue("enemy " + i + " on the left", x[i] < 120);
        }
        assertTrue("slots 4/5 stand left of 2/3", x[4] < x[2] && x[5] < x[3]);
        // A larger screen y stands higher above the floor line, which depth 255 puts at 0.
        assertTrue("far row stands higher", y[1] > y[0] && y[3] > y[2]);
        // depth 255 is the front line: scale 1, on the floor line
        TheCanvas._p3d_compute_coord(200, 255);
        assertEquals(200, TheCanvas._p3d_screen_x);
        assertEquals(0, TheCanvas._p3d_screen_y);
        assertEquals(240, TheCanvas._p3d_compute_real_length(240, 255));
    }

    @Test
    public void preferencesComeBackOnANewStart() {
        TheCanvas.script_setBoolVariable(0, true, false);
        TheCanvas.script_setVariable(2, 30, false);
        TheCanvas.gtm_score_values[0] = 77;
        TheCanvas.custom_prefsSave();
        TheCanvas.script_setBoolVariable(0, false, false);
        TheCanvas.script_setVariable(2, 90, false);
        TheCanvas.gtm_score_values[0] = 0;
        // script_resetVars has to bring back true, 30 and 77 instead of the overwritten false, 90
        // and 0, so it must read the saved record.
        TheCanvas.script_resetVars();
        assertTrue(TheCanvas.script_getBoolVariable(0));
        assertEquals(30, TheCanvas.script_variables[2]);
        assertEquals(77, TheCanvas.gtm_score_values[0]);
    }

    @Test
    public void secretCodesUseTheAlphabetAndTellTheirFieldsApart() throws Exception {
        // Template 256 is created as the hero, and its id goes into variable 227 before any code
        // is made.
        int hero = TheCanvas.gameObjectCreate(256, -1, 0, 0);
        TheCanvas.script_variables[227] = (short) hero;
        // Three zeroed slots; code() reads back the slot index that the library call leaves on the
        // script stack.
        TheCanvas.gtm_secretCodes = new long[3];
        String a = code(5);
        String b = code(6);
        assertNotEquals(a, b);
        for (String c : new String[] {a, b}) {
            assertTrue(c, c.matches("([A-HJ-NP-Z2-9]{3} ){3}[A-HJ-NP-Z2-9]"));
            assertTrue("checksum is one of the first 16 characters", "ABCDEFGHJKLMNPQR".indexOf(c.charAt(c.length() - 1)) >= 0);
        }
    }

    /** Library call 0x38 as a script makes it, then the code it stored, as 0x37 shows it. */
    private static String code(int argument) throws Exception {
        // Push the argument, call 0x38, pop the slot, then turn the stored long into characters
        // with gtm_secretCodeBits.
        TheCanvas.script_push(argument);
        TheCanvas.custom_script_callLibraryFunction(0x38);
        int slot = TheCanvas.script_pop();
        return new String(TheCanvas.encodeNumbers(TheCanvas.gtm_secretCodes[slot], TheCanvas.gtm_secretCodeBits));
    }
}
