import java.io.File;
import java.io.FileWriter;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts TheMidlet on MicroEmulator's headless device in the test's JVM (system class loader, so the
 * test sees the game's own static fields) and plays it through the key codes a phone sends.
 */
public final class Phone {

    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int UP = Canvas.KEY_NUM2, LEFT = Canvas.KEY_NUM4, FIVE = Canvas.KEY_NUM5, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8;

    /** Starts the MIDlet and waits until its first script runs (past the logos and the loading bar). */
    public static void start() throws Exception {
        // The headless device needs a JAD with the MIDlet-1 entry, name, vendor and version.
        final File jad = File.createTempFile("TheCanvas", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: TheCanvas,,TheMidlet\nMIDlet-Name: TheCanvas\nMIDlet-Vendor: TheCanvas\n"
                + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.2") + "\n");
        w.close();
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The system class loader lets the test read and set the game's static fields.
                Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "TheMidlet"});
            }
        });
        // A daemon thread, so the running emulator does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // A running script means the logos and the loading bar are over.
        waitFor(() -> TheCanvas.script_runningDepth > 0, 30000);
    }

    /** Presses and releases one key, as the phone does, and gives the game a few ticks. */
    public static void key(int code) {
        TheMidlet.canvas.keyPressed(code);
        // Held 150 ms so a game tick sees the key down; the 250 ms after let the game act on it.
        sleep(150);
        TheMidlet.canvas.keyReleased(code);
        sleep(250);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int code, long ms) {
        TheMidlet.canvas.keyPressed(code);
        sleep(ms);
        TheMidlet.canvas.keyReleased(code);
        sleep(150);
    }

    /** Waits until the condition holds; fails the test after ms milliseconds. */
    public static void waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // An AssertionError, so JUnit reports a timeout as a failed test.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the game");
            }
            // Polls every 20 ms.
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
