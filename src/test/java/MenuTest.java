/*
 * Drives the emulated MIDlet through start-up, the sound prompt, the main menu and its screens,
 * pressing keys and reading GameScreen's static fields. JUnit runs the tests by name, and all of
 * them share one running MIDlet, so each test begins where the previous one left the screen: t1
 * launches the MIDlet and tz destroys it. The helpers keys, toRow and toMainMenu move through the
 * menus, and assertScreen checks where they land. record reads and writes the save record on the
 * MIDlet's thread, so it never races the game.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Start-up, the boot prompt and the menu stage, in this order on one phone; the exit test ends the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * The negative codes are the emulator's game-key codes. Digit keys are passed as their
     * characters and widen to int, so '8' is key code 56.
     */
    static final int UP = -1, DOWN = -2, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Presses each code in turn with Phone.press and the same second argument, so a cheat code
     * arrives key by key and in order.
     */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            Phone.press(code, 2);
        }
    }

    /** The screen shown: menu stage state, and the loop still running (a paint that throws stops it). */
    static void assertScreen(int gameMode, int state) throws InterruptedException {
        // Mode 2 is the menu stage, and gameMode with menuState picks its screen; for example, (1,
        // 3) is the main menu and (3, 0) is the sound prompt.
        assertEquals(2, GameScreen.mode);
        assertEquals(gameMode, GameScreen.gameMode);
        assertEquals(state, GameScreen.menuState);
        // The tick count is read before two frames pass; a loop stopped by a throwing paint leaves
        // it unchanged and fails the check.
        int tick = GameScreen.tickCounter;
        Phone.frames(2);
        assertTrue("the loop stopped", GameScreen.tickCounter >= tick + 2);
    }

    /** Moves down the menu (it wraps) to a row. */
    static void toRow(int row) throws InterruptedException {
        // Stops after six DOWN presses at most. Six rows that wrap reach any row within five
        // presses, so a row that never comes up fails the assert that follows.
        for (int i = 0; i < 6 && GameScreen.selectedRow != row; i++) {
            keys(DOWN);
        }
        assertEquals(row, GameScreen.selectedRow);
    }

    /** The main menu; from elsewhere through mode 5, the way out of a level (a test before stopped midway). */
    static void toMainMenu() throws InterruptedException {
        // Mode 5 with stageStep 0, set on the phone's thread, takes the level-exit path back to
        // the main menu from whatever screen an earlier test left.
        if (GameScreen.gameMode != 1 || GameScreen.menuState != 3) {
            Phone.onPhone(() -> { GameScreen.stageStep = 0; GameScreen.mode = 5; });
            Phone.frames(2);
        }
        assertScreen(1, 3);
    }

    @Test
    public void t1_launchShowsBothLogosTheCloudsThenTheSoundPrompt() throws Exception {
        StringBuilder modes = new StringBuilder();
        boolean[] clouds = {false};
        // The watcher thread polls mode and appends each new value until the menu stage starts. It
        // is a daemon and joined for at most 10 s, so a hang fails the asserts instead of blocking
        // the run.
        Thread watch = new Thread(() -> {
            int last = -1;
            while (GameScreen.mode != 2) {
                if (GameScreen.mode != last) {
                    modes.append(last = GameScreen.mode).append(' ');
                }
                // Latches true if cloudPoints was ever non-null while mode 8 was showing.
                clouds[0] |= GameScreen.mode == 8 && GameScreen.cloudPoints != null;
                Thread.onSpinWait();
            }
        });
        watch.setDaemon(true);
        watch.start();
        Phone.start();
        watch.join(10000);
        // Each mode is appended once per change, so the string lists the order of the modes shown
        // before the menu stage.
        assertEquals("9 10 8 ", modes.toString());
        assertTrue(clouds[0]);
        assertScreen(3, 0);
    }

    @Test
    public void t2_soundPromptNoStartsSilentYesStartsTheMusic() throws Exception {
        // Row 0 of the prompt is "yes", so DOWN moves to "no".
        keys(DOWN, SELECT);
        assertFalse(GameScreen.soundEnabled);
        Phone.frames(3);
        assertScreen(1, 0);                                   // title
        keys(SELECT);
        assertScreen(1, 3);
        // -1 means no track is playing; with sound on, the main menu plays track 3.
        assertEquals(-1, GameScreen.currentTrack);
        // The boot stage again, as at start (event 6 loads a stage): row 0 = yes.
        Phone.onPhone(() -> GameScreen.handleEvent(6, 3));
        keys(SELECT);
        assertTrue(GameScreen.soundEnabled);
        Phone.frames(3);
        keys(SELECT);
        assertScreen(1, 3);
        assertEquals(3, GameScreen.currentTrack);
    }

    @Test
    public void t3_mainMenuMovesWrapsChoosesAndRemembersItsRow() throws Exception {
        toMainMenu();
        String[] rows = {"\u5f00\u59cb\u6e38\u620f", "\u97f3\u58f0 \u5f00", "\u6392\u884c\u699c", "\u5e2e\u52a9", "\u5173\u4e8e", "\u9000\u51fa"};
        for (int row = 0; row < rows.length; row++) {
            assertEquals(rows[row], GameScreen.lookupString(GameScreen.menuEntries[0][row][1]));
        }
        assertEquals(0, GameScreen.selectedRow);
        // Trace: UP wraps from row 0 to row 5, and DOWN wraps back to 0. Then '8' moves down twice
        // to 2, '2' moves up to 1, DOWN goes to 2 and '8' to 3.
        keys(UP);
        assertEquals(5, GameScreen.selectedRow);
        keys(DOWN, '8', '8', '2', DOWN, '8');
        assertEquals(3, GameScreen.selectedRow);
        // The left soft key selects the current row (row 3 opens help), and the right soft key
        // goes back without losing the row.
        keys(LEFT_SOFT);
        assertScreen(1, 1);                                   // help
        keys(RIGHT_SOFT);
        assertScreen(1, 3);
        assertEquals(3, GameScreen.selectedRow);
        keys('5');
        assertScreen(1, 1);
        keys(SELECT);
        assertEquals(3, GameScreen.selectedRow);
    }

    @Test
    public void t5_cheatCodesInTheInGameMenu() throws Exception {
        toMainMenu();
        toRow(0);
        LevelTest.play(0);
        keys(LEFT_SOFT);
        assertScreen(2, 4);
        // Key 1 is in no code: a code starts after any other key.
        keys('1', '2', '2', '4', '7', '7', '6');
        assertTrue(GameScreen.isCheatOn(2));                  // endless grenades
        assertArrayEquals(new int[] {4, 4}, new int[] {Unit.ammo[0], Unit.ammo[1]});
        keys('1', '2', '2', '2', '0', '0', '6', '4');
        assertEquals(-1, GameScreen.stageStep);               // stage lost
        keys('1', '6', '4', '2', '8', '8', '4', '6');
        assertEquals(1, GameScreen.stageStep);                // stage won
        keys(RIGHT_SOFT, SELECT, SELECT);                     // resume; OK cuts the win countdown short
        // Waits up to 50 frames for the level to leave mode 0.
        for (int i = 0; i < 50 && GameScreen.mode == 0; i++) {
            Phone.frames(1);
        }
        assertScreen(2, 3);                                   // mission complete
        Phone.press(SELECT, 3);
        assertScreen(1, 11);                                  // the result, in the menu stage
    }

    /** Writes (data != null) or reads record 1 of "RECORD" as the MIDlet does, on its thread. */
    static byte[] record(byte[] data) throws InterruptedException {
        // A one-slot array carries the record out of the lambda, which runs on the phone thread.
        byte[][] read = {null};
        Phone.onPhone(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("RECORD", true);
                if (data == null) {
                    read[0] = store.getRecord(1);
                } else if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                store.closeRecordStore();
            } catch (Exception e) {
                // Checked RecordStore exceptions are wrapped because the lambda cannot throw them.
                throw new RuntimeException(e);
            }
        });
        return read[0];
    }

    @Test
    public void t8_rankingReadsTheRecordStoreAndResetClearsItAfterAYes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: one byte that loads into maxUnlockedLevel, then one int per level, so
        // level 1's score reads back as 701.
        out.writeByte(1);
        for (int i = 0; i < GameScreen.levelCount; i++) {
            out.writeInt(700 + i);
        }
        record(bytes.toByteArray());
        Phone.onPhone(GameScreen::loadScores);                      // as the boot stage does
        assertEquals(701, GameScreen.bestScores[1]);
        assertEquals(1, GameScreen.maxUnlockedLevel);
        toMainMenu();
        toRow(2);
        keys(SELECT);
        assertScreen(1, 4);                                   // op 35 draws bestScores
        Image image = Image.createImage(8, 8);
        Phone.onPhone(() -> {                                 // and the ops after it draw too
            int last = GameScreen.layerOps.length - 1;
            byte[] ops = GameScreen.layerOps[last];
            short[][] args = GameScreen.opArgs[last];
            // Swaps the last layer's ops for op 35 followed by op 3 and restores them after
            // drawing. The pixel check passes only if drawing goes on past op 35 and paints (1, 1)
            // in the red set just before.
            GameScreen.layerOps[last] = new byte[] {35, 3};
            GameScreen.opArgs[last] = new short[][] {{0, 0, 16, 0, 0, 16, 30, 144, 0}, {0, 0, 4, 4}};
            Graphics g = image.getGraphics();
            g.setColor(0xFF0000);
            GameScreen.drawLayer(g, last);
            GameScreen.layerOps[last] = ops;
            GameScreen.opArgs[last] = args;
        });
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 1, 1, 1, 1);
        assertEquals(0xFF0000, rgb[0] & 0xFFFFFF);
        keys(UP, SELECT);
        assertScreen(1, 6);
        keys(SELECT);                                         // "no" is the default
        assertScreen(1, 4);
        assertEquals(700, GameScreen.bestScores[0]);
        // UP, SELECT reopens the reset prompt, and UP, SELECT answers yes, which clears the scores
        // and returns to the main menu.
        keys(UP, SELECT, UP, SELECT);
        assertScreen(1, 3);
        assertEquals(0, GameScreen.maxUnlockedLevel);
        assertArrayEquals(new int[GameScreen.levelCount], GameScreen.bestScores);
        // After the reset, the stored record holds the same layout, with the level byte and every
        // score at zero.
        assertArrayEquals(new byte[1 + 4 * GameScreen.levelCount], record(null));
    }

    @Test
    public void t9_helpAndAboutTextBoxesScrollAndAboutShowsTheVersion() throws Exception {
        toMainMenu();
        // Rows 3 and 4 (help and about) open states 1 and 2, so row - 2 gives the state.
        for (int row = 3; row <= 4; row++) {
            toRow(row);
            keys(SELECT);
            assertScreen(1, row - 2);
            int y = GameScreen.barTextY;
            Phone.frames(5);
            // The text box scrolls by moving barTextY up a little each frame.
            assertTrue(GameScreen.barTextY < y);
            keys(RIGHT_SOFT);
            assertScreen(1, 3);
        }
        String version = CMIDlet.instance.getAppProperty("MIDlet-Version");
        assertTrue(GameScreen.lookupString(1043).endsWith(" " + version + "#"));
    }

    @Test
    public void ta_cheatCodesOnTheMainMenu() throws Exception {
        toMainMenu();
        keys('1', '4', '6', '3', '6', '6', '3');
        assertTrue(GameScreen.isCheatOn(0));                  // invulnerable squad
        keys('1', '7', '7', '6', '8', '3', '2');
        assertTrue(GameScreen.isCheatOn(1));                  // hostages and bombs unhurt
        // Arrow keys sit inside this code, and on the main menu they also move the row;
        // assertScreen checks that the menu still stands afterwards.
        keys('1', UP, '2', '8', DOWN, '4');
        assertEquals(GameScreen.levelCount - 1, GameScreen.maxUnlockedLevel);   // all missions unlocked
        assertScreen(1, 3);
    }

    @Test
    public void tz_exitAsksThenQuitsAndTheMidletEnds() throws Exception {
        toMainMenu();
        assertTrue(SoundTest.playing(3));
        assertNotNull(GameScreen.imageDecoders);
        toRow(5);
        keys(SELECT);
        assertScreen(1, 5);
        keys(UP);
        // Zero is passed because the MIDlet ends on this press; the loop then waits up to 2 s for
        // the emulator to replace it.
        Phone.press(SELECT, 0);
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == CMIDlet.instance; i++) {
            Thread.sleep(20);
        }
        assertEquals(7, GameScreen.mode);
        assertFalse(GameScreen.running);
        assertNull(GameScreen.imageDecoders);
        for (int i = 0; i < GameScreen.players.length; i++) {
            assertNull(GameScreen.players[i]);
        }
        // The MIDlet is destroyed and MicroEmulator shows its launcher in its place.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        // An unchanged tick count over 300 ms shows the game loop has stopped along with the
        // MIDlet.
        int tick = GameScreen.tickCounter;
        Thread.sleep(300);
        assertEquals(tick, GameScreen.tickCounter);
    }
}
