import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Music and sounds, then hiding and resuming the MIDlet, in this order on one phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {
    /**
     * Key codes handed straight to the screen's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5;

    /** Boot prompt row 0 (sound on), then the title screen, to the main menu and its music. */
    static void toMainMenu() throws InterruptedException {
        Phone.start();
        // Methods run in name order on one phone per JVM, so a later test may find the menu an
        // earlier one left and skip the prompts.
        if (GameScreen.gameMode == 1 && GameScreen.menuState == 3) {
            return;
        }
        for (int i = 0; i < 100 && GameScreen.mode != 2; i++) {
            Phone.frames(1);
        }
        Phone.press(SELECT, 5);
        Phone.press(SELECT, 8);
        assertEquals(3, GameScreen.menuState);
    }

    static boolean playing(int track) {
        Player player = GameScreen.players[track];
        return GameScreen.currentTrack == track && player != null && player.getState() == Player.STARTED;
    }

    @Test
    public void t1_menuMusicPlaysAQueuedTrackStartsAndSoundOffSilences() throws Exception {
        toMainMenu();
        assertTrue(GameScreen.soundEnabled);
        assertTrue(playing(3));
        Phone.frames(6);
        // Music asked for while music plays (the briefing's start asks for the level music so) stops
        // it and waits 10 frames in queuedTrack/queuedTrackDelay; run() then starts it.
        Phone.onPhone(() -> GameScreen.playTrack(6));
        assertEquals(6, GameScreen.queuedTrack);
        assertNull(GameScreen.players[3]);
        // 14 frames cover the 10-frame queue delay with some slack.
        Phone.frames(14);
        assertTrue(playing(6));
        assertEquals(-1, GameScreen.queuedTrack);

        // Row 1 turns the sound off, stops the music and rewrites its label; help and back ask for tracks 13 and 3.
        Phone.press(DOWN, 2);
        Phone.press(SELECT, 3);
        assertFalse(GameScreen.soundEnabled);
        assertEquals(-1, GameScreen.currentTrack);
        // The label index is 4 while the sound is off and 3 once it is on again.
        assertEquals(4, GameScreen.menuEntries[0][1][1]);
        Phone.press(DOWN, 2);
        Phone.press(DOWN, 2);
        Phone.press(SELECT, 3);
        assertEquals(1, GameScreen.menuState);
        Phone.press(SELECT, 3);
        assertEquals(3, GameScreen.menuState);
        // With the sound off, the track requests from help and back leave nothing playing.
        assertEquals(-1, GameScreen.currentTrack);
        assertNull(GameScreen.players[3]);

        // Turned on again, the menu music plays.
        Phone.press(UP, 2);
        Phone.press(UP, 2);
        Phone.press(SELECT, 3);
        assertTrue(GameScreen.soundEnabled);
        assertEquals(3, GameScreen.menuEntries[0][1][1]);
        assertTrue(playing(3));
    }

    @Test
    public void t2_pauseAppStopsLoopAndMusicStartAppResumesBoth() throws Exception {
        toMainMenu();
        Phone.frames(6);
        assertTrue(playing(3));
        // MicroEmulator's window calls these when it is minimised and restored.
        MIDletAccess phone = MIDletBridge.getMIDletAccess(CMIDlet.instance);
        Phone.onPhone(phone::pauseApp);
        assertTrue(GameScreen.hidden);
        assertEquals(3, GameScreen.resumeTrack);
        assertNull(GameScreen.players[3]);
        // The first sleep lets a frame already under way finish before the count is read. The 400
        // ms with no tick then shows the loop has stopped.
        Thread.sleep(200);
        int tick = GameScreen.tickCounter;
        Thread.sleep(400);
        assertEquals(tick, GameScreen.tickCounter);

        phone.startApp();
        Phone.frames(3);
        // At least 3 frames since the pause show the loop runs again.
        assertTrue(GameScreen.tickCounter >= tick + 3);
        assertTrue(playing(3));
        assertEquals(-1, GameScreen.resumeTrack);
    }
}
