import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.j2se.J2SEMutableImage;

/** Choosing a mission loads a level and plays it to its end, on the shipped levels. */
public class LevelTest {
    /**
     * The number keys use the MIDP KEY_NUM codes, which are the ASCII digits ('5' = 53). The
     * negative codes are the arrow and soft keys as the game reads them.
     */
    static final int K0 = 48, K3 = 51, K5 = 53, K6 = 54, K7 = 55, K8 = 56, K2 = 50, K4 = 52;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    // objects of level 0 (the generator's level0()): units 0-2, walker 3, guard 4, patrol 5, zones 6 and 7
    static final int WALKER = 3, GUARD = 4, PATROL = 5;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // Boot ends on a menu screen (mode 2); every test starts from there.
        waitFor(() -> GameScreen.mode == 2, 100);
    }

    /**
     * Gives up quietly after the given frames; callers assert the condition themselves.
     */
    static void waitFor(BooleanSupplier condition, int frames) throws InterruptedException {
        for (int i = 0; i < frames && !condition.getAsBoolean(); i++) {
            Phone.frames(1);
        }
    }

    /**
     * Mode 2 is the menu screens; gameMode and menuState pick which one.
     */
    static boolean at(int gameMode, int state) {
        return GameScreen.mode == 2 && GameScreen.gameMode == gameMode && GameScreen.menuState == state;
    }

    /** Presses keys as a player would until the main menu shows, from wherever the game is. */
    static void toMainMenu() throws InterruptedException {
        // Bounded, so a screen that never leads to the main menu fails the assert instead of
        // hanging.
        for (int i = 0; i < 80 && !at(1, 3); i++) {
            // && binds tighter than ||: a mode other than 0 or 2, or the loading screen, only
            // needs time.
            if (GameScreen.mode != 0 && GameScreen.mode != 2 || at(2, 1)) {
                Phone.frames(1);                            // between screens, or loading
            } else if (GameScreen.mode == 0) {
                // In play, 5 closes an open overlay; with none open, the left soft key opens the
                // in-game menu.
                Phone.press(GameScreen.overlayState == 0 ? LEFT_SOFT : K5, 2);
            } else if (at(2, 4)) {                          // in-game menu: row 3 is the main menu
                Phone.press(GameScreen.selectedRow == 3 ? K5 : DOWN, 1);
            } else if (at(2, 7)) {                          // "sure?": row 0 is yes
                Phone.press(GameScreen.selectedRow == 0 ? K5 : UP, 1);
            } else if (at(1, 10) || at(1, 4) || at(2, 5) || at(2, 6)) {
                Phone.press(RIGHT_SOFT, 2);
            } else {
                Phone.press(K5, 2);
            }
        }
        assertTrue(at(1, 3));
    }

    /** From the main menu: start, choose the mission, wait out the loading and the briefing, start. */
    static void play(int level) throws InterruptedException {
        toMainMenu();
        // Mission select only lists unlocked missions, so the wanted one is unlocked first.
        GameScreen.maxUnlockedLevel = (byte) Math.max(GameScreen.maxUnlockedLevel, level);
        Phone.press(K5, 2);
        assertTrue(at(1, 10));
        // One DOWN per row; mission n is row n.
        for (int i = 0; i < level; i++) {
            Phone.press(DOWN, 1);
        }
        Phone.press(K5, 2);
        waitFor(() -> at(2, 0), 300);
        assertTrue(at(2, 0));
        Phone.press(K5, 2);
        assertEquals(0, GameScreen.mode);
        assertEquals(level, GameScreen.currentLevel);
    }

    static Actor object(int index) {
        return GameScreen.objects[index];
    }

    /** Puts the cursor on a point of the map (a shortcut for steering it with the arrows) and presses 5; a point
     *  beyond the view is reached in hops, as the cursor stays in the view. */
    static void order(int x, int y, int frames) throws InterruptedException {
        for (int hop = 0; hop < 4 && !Unit.head.isWithin(x, y, 12); hop++) {
            // Clamps each hop into the view, 8 px from its edges. With cameraX 0 and x 300 the hop
            // goes to 168; the next hop starts from wherever the camera then is.
            int hopX = Math.max(GameScreen.cameraX + 8, Math.min(x, GameScreen.cameraX + 168));
            int hopY = Math.max(GameScreen.cameraY + 8, Math.min(y, GameScreen.cameraY + 172));
            Unit.cursor.posX = (short) hopX;
            Unit.cursor.posY = (short) hopY;
            Phone.frames(1);
            Phone.press(K5, 1);
            waitFor(() -> Unit.head.isWithin(hopX, hopY, 12), frames);
        }
    }

    /** The RGB the phone shows at (x, y). */
    static int pixel(int x, int y) throws Exception {
        // The emulator keeps the display in a private field of Common, read here through
        // reflection.
        Field context = Common.class.getDeclaredField("emulatorContext");
        context.setAccessible(true);
        EmulatorContext emulator = (EmulatorContext) context.get(MIDletBridge.getMicroEmulator());
        J2SEMutableImage screen = (J2SEMutableImage) emulator.getDisplayComponent().getDisplayImage();
        // The mask drops the alpha byte, leaving 0xRRGGBB.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void loadingRunsToTheBriefingAndStartsPlayWithTheLevelMusic() throws Exception {
        toMainMenu();
        GameScreen.maxUnlockedLevel = 0;
        Phone.press(K5, 2);
        Phone.press(DOWN, 1);
        // DOWN stops at the last unlocked mission.
        assertEquals(0, GameScreen.selectedRow);           // only mission 1 is unlocked
        Phone.press(K5, 2);
        assertTrue(at(2, 1));
        int progress = 0;
        for (int i = 0; i < 300 && at(2, 1); i++) {
            // Progress only grows, except for a reset to 0.
            assertTrue(GameScreen.loadProgress >= progress || GameScreen.loadProgress == 0);
            progress = Math.max(progress, GameScreen.loadProgress);
            Phone.frames(1);
        }
        assertTrue(progress > 90);
        assertTrue(at(2, 0));                              // 100 % reached: the briefing
        assertEquals(GameScreen.objectiveHead.attrs[7], GameScreen.counters[10]);
        assertNotNull(GameScreen.lookupString(GameScreen.counters[10]));
        // 1025 = 0x400 | 1: the bit picks the table loadLabels chose, and 1 is the entry.
        assertEquals(1025, GameScreen.counters[12]);       // the mission's name
        Phone.frames(10);                                  // read it (the briefing track then gives way)
        Phone.press(K5, 2);
        assertEquals(0, GameScreen.mode);
        waitFor(() -> GameScreen.currentTrack == 0, 30);   // level 0 plays track 0 % 3
        assertEquals(0, GameScreen.currentTrack);
    }

    @Test
    public void playDrawsTheMapTheActorsAndTheHudWhileTheWorldMoves() throws Exception {
        play(0);
        Actor patrol = object(PATROL), walker = object(WALKER);
        int patrolX = patrol.posX, walkerY = walker.posY, frames = GameScreen.tickCounter;
        Phone.frames(20);
        assertTrue(GameScreen.tickCounter >= frames + 20);
        assertNotEquals(patrolX, patrol.posX);
        assertNotEquals(walkerY, walker.posY);
        Unit head = Unit.head;
        int x = head.posX - GameScreen.cameraX, y = head.posY - GameScreen.cameraY;
        // These colours come from the shipped level art and the fixed panel.
        assertEquals(0x22CC22, pixel(x, y - 12));          // the unit's body
        assertEquals(0x116611, pixel(x, y - 2));           // its legs
        assertEquals(0x887755, pixel(x, y + 20));          // floor
        assertEquals(0x333344, pixel(136 - GameScreen.cameraX, 60 - GameScreen.cameraY));    // the wall between rooms A and B
        assertEquals(0x223355, pixel(4, 200));             // the bottom panel
    }

    @Test
    public void cursorKeysMoveTheCursorAndFiveSendsTheSquadThroughTheRooms() throws Exception {
        play(0);
        int x = Unit.cursor.posX, y = Unit.cursor.posY;
        Phone.press(RIGHT, 2);                             // 6 px a press (5, and 1 while held)
        Phone.press(K6, 2);
        // Two presses of 6 px each: x + 12.
        assertEquals(x + 12, Unit.cursor.posX);
        Phone.press(DOWN, 2);
        Phone.press(K8, 2);
        Phone.press(UP, 2);
        // Two presses down (+12) and one up (-6): y + 6.
        assertEquals(y + 6, Unit.cursor.posY);
        Phone.press(LEFT, 2);
        Phone.press(K4, 2);
        Phone.press(K2, 2);
        assertEquals(x, Unit.cursor.posX);
        assertEquals(y, Unit.cursor.posY);
        // 16 presses right (96 px) and 8 up (48 px) put the cursor past the wall at x 136.
        for (int i = 0; i < 16; i++) {
            Phone.press(RIGHT, 2);
        }
        for (int i = 0; i < 8; i++) {
            Phone.press(UP, 2);
        }
        int goalX = Unit.cursor.posX, goalY = Unit.cursor.posY;
        assertTrue(goalX > 144);                           // in room B, behind the wall of room A
        Phone.press(K5, 1);
        waitFor(() -> Unit.head.isWithin(goalX, goalY, 8), 120);
        assertTrue(Unit.head.isWithin(goalX, goalY, 8));
        assertEquals(1, Unit.head.cellPos[0]);             // room B
        Unit follower = Unit.head.next;
        waitFor(() -> follower.isWithin(Unit.head.posX, Unit.head.posY, 30), 60);
        assertTrue(follower.isWithin(Unit.head.posX, Unit.head.posY, 30));
        assertFalse(Unit.grouped);
        // 3 toggles grouped movement on and off.
        Phone.press(K3, 2);
        assertTrue(Unit.grouped);
        Phone.press(K3, 2);
        assertFalse(Unit.grouped);
    }

    /** Walks the squad into room B through the doorway, where the first objective's zone sends the camera to the
     *  guard; 5 skips the pan. */
    static void enterRoomB() throws InterruptedException {
        order(150, 100, 80);
        // Overlay 4 is the camera pan the zone starts.
        waitFor(() -> GameScreen.overlayState == 4, 20);
        Phone.press(K5, 2);
        waitFor(() -> GameScreen.overlayState == 0, 40);
    }

    /** Puts the cursor at (dx, dy) from an enemy until he is the target with the given attack mode. */
    static void aim(Actor enemy, int dx, int dy, int mode) throws InterruptedException {
        // The cursor is set again each time because the view follows it. Ten tries at most, then
        // the asserts report the miss.
        for (int i = 0; i < 10 && !(Unit.target == enemy && Unit.attackMode == mode); i++) {
            Unit.cursor.posX = (short) (enemy.posX + dx);  // again while the view follows the cursor
            Unit.cursor.posY = (short) (enemy.posY + dy);
            Phone.frames(2);
        }
        assertSame(enemy, Unit.target);
        assertEquals(mode, Unit.attackMode);
    }

    /** Puts the cursor on an enemy's head (headshot aim) and presses 5. */
    static void shootHead(Actor enemy) throws InterruptedException {
        aim(enemy, 0, -30, 4);
        Phone.press(K5, 3);
    }

    @Test
    public void zeroTogglesAimAndFiveAttacksCountingKillsStealthKillsAndHeadshots() throws Exception {
        play(0);
        Phone.press(K0, 2);
        assertEquals(1, Unit.state);
        Phone.press(K0, 2);
        assertEquals(0, Unit.state);
        Enemy walker = (Enemy) object(WALKER), guard = (Enemy) object(GUARD);
        enterRoomB();
        waitFor(() -> walker.attrs[10] < 0, 100);          // at the end of its path, facing right
        order(walker.posX - 25, walker.posY, 80);          // behind it
        Unit.cursor.posX = walker.posX;
        Unit.cursor.posY = (short) (walker.posY - 12);
        Phone.frames(2);
        assertEquals(0, walker.state);                     // it has not seen the squad
        assertEquals(5, Unit.attackMode);                  // close enough for a silent kill
        Phone.press(K5, 3);
        assertTrue(walker.health <= 0);
        // counters[4] counts stealth kills, [5] headshots, [2] all kills.
        assertEquals(1, GameScreen.counters[4]);           // stealth kill
        order(280, 144, 80);                               // the doorway of room C, behind the guard
        // The guard becomes the target with a body shot first; shootHead then moves the aim to his
        // head.
        aim(guard, 10, -31, 3);                            // the corner of his box, in a clear line: a body shot
        shootHead(guard);
        assertTrue(guard.health <= 0);
        assertEquals(1, GameScreen.counters[5]);           // headshot
        assertEquals(2, GameScreen.counters[2]);           // kills
    }

    @Test
    public void enemiesPatrolFollowTheirPathSeeInTheirConeRaiseTheAlarmShootAndAreDazedAndKilled() throws Exception {
        play(0);
        Enemy walker = (Enemy) object(WALKER), guard = (Enemy) object(GUARD), patrol = (Enemy) object(PATROL);
        int patrolX = patrol.posX;
        enterRoomB();
        order(280, 144, 80);
        order(300, 150, 40);                               // behind the guard, who faces right
        assertEquals(0, guard.state);
        assertNotEquals(patrolX, patrol.posX);
        waitFor(() -> walker.attrs[10] < 0, 60);           // the scripted path ends at (250, 200)
        assertTrue(walker.isWithin(250, 200, 4));
        Unit.cursor.posX = 390;                            // in front of him
        Unit.cursor.posY = 112;
        Phone.frames(1);
        Phone.press(K5, 1);
        waitFor(() -> guard.state != 0, 40);
        assertNotEquals(0, guard.state);
        assertNotEquals(0, walker.state);                  // his alarm reached the walker in the other room
        Unit head = Unit.head;
        waitFor(() -> head.health < 100, 100);
        assertTrue(head.health < 100);                     // shot at
        Unit.cursor.posX = guard.posX;
        Unit.cursor.posY = guard.posY;
        Phone.press(K7, 1);                                // a flashbang
        waitFor(() -> guard.dazeTicks > 0, 40);
        assertTrue(guard.dazeTicks > 0);
        shootHead(guard);
        // State 0x12 comes after the death animation, so it is waited for.
        waitFor(() -> guard.state == 0x12, 20);
        assertEquals(0x12, guard.state);                   // dead
    }

    @Test
    public void objectivesShowTheirBannersAndCameraPansClosedWithFiveOrTheLeftSoftkey() throws Exception {
        play(0);
        // The objectives are chained through nextInCell after the head.
        Actor kill = GameScreen.objectiveHead.nextInCell, extract = kill.nextInCell;
        // 13 presses of 6 px: 78 px right.
        for (int i = 0; i < 13; i++) {
            Phone.press(RIGHT, 2);
        }
        Phone.press(K5, 1);                                // into the doorway of room B
        waitFor(() -> GameScreen.overlayState == 4, 80);
        assertEquals(4, GameScreen.overlayState);          // the camera pans to the guard
        assertEquals(kill.attrs[7], GameScreen.flags[5]);  // under the next objective's banner
        Phone.press(K5, 2);
        waitFor(() -> GameScreen.overlayState == 0, 40);
        assertEquals(0, GameScreen.overlayState);
        order(280, 144, 80);
        shootHead(object(GUARD));
        waitFor(() -> GameScreen.overlayState == 3, 40);
        assertEquals(extract.attrs[7], GameScreen.flags[5]);
        Phone.frames(10);
        assertEquals(3, GameScreen.overlayState);          // the banner waits
        Phone.press(LEFT_SOFT, 2);
        assertEquals(0, GameScreen.overlayState);
        assertEquals(0, GameScreen.mode);
        // Bit 0x10 of the exit object's flags arms it.
        assertEquals(0x10, object(extract.attrs[6]).flags & 0x10);   // the exit is armed
    }

    @Test
    public void inGameMenuResumesShowsTheMissionTogglesSoundAndRetriesFromTheCheckpoint() throws Exception {
        play(0);
        Actor head = Unit.head;
        // savedState[3] and [4] hold the checkpoint's x and y.
        int x = head.savedState[3], y = head.savedState[4];    // the checkpoint taken when the level loaded
        order(100, 150, 40);
        Phone.press(LEFT_SOFT, 2);
        assertTrue(at(2, 4));
        Phone.press(DOWN, 1);
        Phone.press(K5, 2);
        assertTrue(at(2, 5));                              // the mission text
        Phone.press(K5, 2);
        assertTrue(at(2, 4));
        boolean sound = GameScreen.soundEnabled;
        for (int i = 0; i < 4; i++) {
            Phone.press(DOWN, 1);
        }
        Phone.press(K5, 2);                                // row 4: sound
        assertEquals(!sound, GameScreen.soundEnabled);
        Phone.press(K5, 2);
        assertEquals(sound, GameScreen.soundEnabled);
        for (int i = 0; i < 4; i++) {
            Phone.press(UP, 1);
        }
        Phone.press(K5, 2);                                // row 0: resume
        assertEquals(0, GameScreen.mode);
        assertTrue(head.isWithin(100, 150, 12));
        Phone.press(LEFT_SOFT, 2);
        for (int i = 0; i < 5; i++) {
            Phone.press(DOWN, 1);
        }
        Phone.press(K5, 2);                                // row 5: retry from the last checkpoint (the start)
        assertEquals(0, GameScreen.mode);
        assertEquals(x, Unit.head.posX);
        assertEquals(y, Unit.head.posY);
        // counters[9] is the score; the retry takes 2000 from it.
        assertEquals(-2000, GameScreen.counters[9]);       // the first retry's cost
        assertEquals(3, GameScreen.overlayState);          // with the current objective's banner
        Phone.press(K5, 2);
        assertEquals(0, GameScreen.overlayState);
        Phone.press(LEFT_SOFT, 2);
        for (int i = 0; i < 5; i++) {
            Phone.press(DOWN, 1);
        }
        Phone.press(K5, 2);
        assertEquals(-2000, GameScreen.counters[9]);       // only the first retry costs
        toMainMenu();
    }

    /** Completes the current level's objective chain: each goal is met as the game meets it, banners and pans are
     *  closed with 5, until the level is won. */
    static void completeObjectives() throws InterruptedException {
        // At most six goals; stageStep 1 means the level is won.
        for (int i = 0; i < 6 && GameScreen.stageStep != 1; i++) {
            Actor goal = object(GameScreen.currentObjective.attrs[6]);
            if (goal.typeId == 0) {
                // Goals of type 0 are met through damage from the head unit; 356 is the amount
                // used. Other goals are met by die(true).
                goal.takeDamage(Unit.head, 356);
            } else {
                goal.die(true);
            }
            waitFor(() -> GameScreen.overlayState != 0 || GameScreen.stageStep == 1, 20);
            // No bound: if 5 never closes the banner or pan, this loops.
            while (GameScreen.overlayState == 3 || GameScreen.overlayState == 4) {
                Phone.press(K5, 2);
            }
        }
    }

    @Test
    public void wonLevelsSaveTheBestScoreUnlockTheNextMissionAndEndOnTheAllCompleteScreen() throws Exception {
        GameScreen.maxUnlockedLevel = 0;
        GameScreen.bestScores[0] = 0;
        // A best score this high means mission 2 sets no record, so the no-record path is taken.
        GameScreen.bestScores[1] = 1000000;                // mission 2's score is no new record
        play(0);
        completeObjectives();
        waitFor(() -> GameScreen.overlayState == 5, 5);
        assertEquals(1, GameScreen.stageStep);
        assertEquals(5, GameScreen.overlayState);          // the mission-complete band
        Phone.press(K5, 2);                                // cuts it short
        waitFor(() -> at(2, 3), 40);
        assertTrue(at(2, 3));                              // result
        assertEquals(GameScreen.objectiveHead.attrs[10], GameScreen.counters[10]);
        int score = GameScreen.counters[9];
        assertTrue(score > 0);
        Phone.press(K5, 3);
        assertTrue(at(1, 11));                             // time, kills, score
        Phone.press(K5, 3);
        assertTrue(at(1, 12));                             // new record
        assertEquals(score, GameScreen.bestScores[0]);
        assertEquals(1, GameScreen.maxUnlockedLevel);      // mission 2 unlocked
        // Record 1 holds byte 0 = the highest unlocked level and bytes 1 to 4 = the score,
        // big-endian. A score of 4660 is stored as 00 00 12 34.
        RecordStore store = RecordStore.openRecordStore("RECORD", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, record[0]);
        // & 0xFF stops sign extension of bytes at or above 0x80.
        assertEquals(score, (record[1] & 0xFF) << 24 | (record[2] & 0xFF) << 16 | (record[3] & 0xFF) << 8 | record[4] & 0xFF);
        Phone.press(K5, 3);
        assertTrue(at(1, 10));                             // mission select, on mission 2
        assertEquals(1, GameScreen.selectedRow);
        Phone.press(K5, 2);
        waitFor(() -> at(2, 0), 300);
        Phone.press(K5, 2);
        assertEquals(1, GameScreen.currentLevel);
        completeObjectives();
        waitFor(() -> at(2, 3), 60);
        Phone.press(K5, 3);
        Phone.press(K5, 4);                                // no new record: mode 3 goes on to mode 1
        assertTrue(at(1, 13));                             // all missions complete
        Phone.press(K5, 3);
        assertTrue(at(1, 3));
    }

    @Test
    public void aDeadSquadFailsTheMissionAndLeadsToTheMainMenu() throws Exception {
        play(0);
        java.util.List<Unit> squad = new java.util.ArrayList<>();
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            squad.add(unit);
        }
        Phone.press(K3, 2);
        assertTrue(Unit.grouped);
        for (Unit unit : squad) {
            // 100 damage per unit, so the whole squad dies at once.
            unit.takeDamage(null, 100);                    // shot dead, by no one in particular
        }
        waitFor(() -> GameScreen.mode == 2, 100);
        assertTrue(at(2, 2));                              // mission failed
        // Ids below 0x400 index table A: 12 and 76 are entries of that table.
        assertEquals(12, GameScreen.counters[12]);
        assertEquals(76, GameScreen.counters[10]);         // the squad is dead
        Phone.press(K5, 3);
        assertTrue(at(1, 3));
    }
}
