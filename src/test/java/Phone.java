import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/** Starts the MIDlet once per test class (surefire gives each class a JVM of its own) in MicroEmulator's headless
 *  phone, as the phone does. */
final class Phone {
    /**
     * Each class's JVM boots the phone once, and all its tests share that phone.
     */
    private static boolean started;

    static synchronized void start() throws InterruptedException {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "CMIDlet", "--propertiesjad", "target/squad.jad"});
        }
        // Waits at most 200 × 50 ms = 10 s for the screen and its first frame, then returns either
        // way.
        for (int i = 0; i < 200 && (CMIDlet.screen == null || GameScreen.tickCounter == 0); i++) {
            Thread.sleep(50);
        }
    }

    /** Waits until the game's own loop has run n more frames. */
    static void frames(int n) throws InterruptedException {
        int end = GameScreen.tickCounter + n;
        // Gives up after 0.4 s a frame plus 2 s, so n = 5 waits at most 4 s.
        for (int i = 0; i < 40 * n + 200 && GameScreen.tickCounter < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key between frames, as the phone's keypad does, then lets n frames run. */
    static void press(int keyCode, int n) throws InterruptedException {
        CMIDlet.screen.keyPressed(keyCode);
        CMIDlet.screen.keyReleased(keyCode);
        frames(n);
    }

    /** Runs a step between two frames, on the phone's event thread, as the phone's own events run. */
    static void onPhone(Runnable step) throws InterruptedException {
        final boolean[] done = {false};
        display().callSerially(() -> { step.run(); done[0] = true; });
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
        }
        // Fails the test if the step has not run within 2 s.
        org.junit.Assert.assertTrue(done[0]);
    }

    static Display display() {
        return Display.getDisplay(CMIDlet.instance);
    }
}
