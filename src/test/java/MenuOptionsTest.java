import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Vibration and volume set in the options menu come back from the prefs record on a new start. */
public class MenuOptionsTest {

    @Test
    public void vibrationAndVolumeSurviveANewStart() throws Exception {
        Play.title();
        // Item 3 is Options, a menu of at least five items.
        Play.choose(3);
        Play.menu(5);
        boolean vibration = TheCanvas.script_getBoolVariable(0);
        int volume = TheCanvas.script_variables[2];
        // 5 on the first row toggles vibration.
        Phone.key(Phone.FIVE);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Three rows down is the volume; left above 50 and right at or below it, so the value
        // changes either way.
        Phone.hold(volume > 50 ? Phone.LEFT : Phone.RIGHT, 100);
        assertTrue(volume != TheCanvas.script_variables[2]);
        volume = TheCanvas.script_variables[2];
        Play.choose(5);
        // Item 5 leaves the options; the title menu with six items comes back.
        Play.menu(6);
        // a new start reads the prefs record again
        TheCanvas.script_setBoolVariable(0, vibration, false);
        // Vibration is set back to its old value in memory, so only the prefs record can bring the
        // toggled one back.
        TheCanvas.script_resetVars();
        assertEquals(!vibration, TheCanvas.script_getBoolVariable(0));
        assertEquals(volume, TheCanvas.script_variables[2]);
    }
}
