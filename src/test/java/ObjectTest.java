import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Every other kind of object in a mission, on the shipped level 0 (its wing below room A, objects 11 on),
 *  and the mounted gun, which makes a whole level a gun level, on level 1. */
public class ObjectTest {
    /**
     * MIDP keypad codes: 48 to 57 are the digits 0 to 9 and 42 is '*'. The negatives are arrow and
     * soft keys.
     */
    static final int K0 = 48, K3 = 51, K5 = 53, K7 = 55, K9 = 57, STAR = 42, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
            LEFT_SOFT = -6;
    // objects of the wing (the generator's objectWing())
    static final int SCOPE_TARGET = 11, FLASH_TARGET = 12, FRAG_TARGET = 13, ROOF = 14, DOOR = 15, LOCKED_DOOR = 16,
            HOSTAGE = 17, CAPTIVE = 18, FLASHES = 20, FRAGS = 21, COVER = 23, CHECKPOINT = 24, MINE = 25, BOMB = 26,
            BOMB_GUARD = 27, CUTSCENE = 28, PROMPT = 30, TURRET = 33, GUNNER = 34, LIFT = 35;

    @BeforeClass
    public static void start() throws Exception {
        LevelTest.start();
    }

    static Actor object(int index) {
        return GameScreen.objects[index];
    }

    static void frames(int n) throws InterruptedException {
        Phone.frames(n);
    }

    /** Puts the cursor on a point, as the arrows would (again while the view follows it), and lets the game pick
     *  what is under it. */
    static void point(int x, int y) throws InterruptedException {
        // At least two frames even when the cursor is already there, so the game has picked the
        // target. The point is rewritten each frame because the view can pull the cursor off it.
        for (int i = 0; i < 6 && (i < 2 || Unit.cursor.posX != x || Unit.cursor.posY != y); i++) {
            Unit.cursor.posX = (short) x;
            Unit.cursor.posY = (short) y;
            frames(1);
        }
    }

    /** Walks the squad from room A through the doorway into hall D, then to (x, y). */
    static void toHallD(int x, int y) throws InterruptedException {
        LevelTest.order(48, 240, 80);
        LevelTest.order(x, y, 80);
    }

    /** From room A through hall D and room E into hall H, then to (x, y). */
    static void toHallH(int x, int y) throws InterruptedException {
        toHallD(64, 250);
        LevelTest.order(64, 348, 60);
        LevelTest.order(64, 496, 80);
        LevelTest.order(x, y, 80);
    }

    /** Throws a grenade (key 9 or 7) at an actor. */
    static void throwAt(Actor target, int key) throws InterruptedException {
        // Aims 8 px above the actor's position.
        point(target.posX, target.posY - 8);
        Phone.press(key, 1);
    }

    /** Sends the leader to (x, y) with one press of 5 (a zone there stops the world when he steps into it). */
    static void walkInto(int x, int y, int direction) throws InterruptedException {
        point(x, y);
        Phone.press(K5, 1);
        LevelTest.waitFor(() -> GameScreen.overlayState == direction, 60);
        assertEquals(direction, GameScreen.overlayState);
    }

    /** Holds a key down until the condition holds (at most n frames). */
    static void hold(int key, java.util.function.BooleanSupplier until, int n) throws InterruptedException {
        // Goes straight to the screen instead of Phone.press, so the key stays down while the
        // condition is polled. The frame after the release lets it be handled.
        CMIDlet.screen.keyPressed(key);
        LevelTest.waitFor(until, n);
        CMIDlet.screen.keyReleased(key);
        frames(1);
    }

    /** In-game menu, row 5: retry from the last checkpoint; then closes the objective banner. */
    static void retry() throws InterruptedException {
        Phone.press(LEFT_SOFT, 2);
        // Five DOWNs move from row 0 to row 5. The first 5 picks retry and the second closes the
        // objective banner.
        for (int i = 0; i < 5; i++) {
            Phone.press(DOWN, 1);
        }
        Phone.press(K5, 2);
        Phone.press(K5, 2);
        assertEquals(0, GameScreen.overlayState);
    }

    /** From hall D: 5 on the door walks the squad to its side of it, where the breach choice opens; then a key. */
    static void breach(int key) throws InterruptedException {
        point(208, 328);
        assertSame(object(DOOR), Unit.target);
        Phone.press(K5, 1);
        LevelTest.waitFor(() -> GameScreen.overlayState == 1, 80);
        assertEquals(1, GameScreen.overlayState);
        assertEquals(1, GameScreen.flags[12]);            // the breach icon
        // The key is held 12 frames so the choice is taken and the overlay closes.
        Phone.press(key, 12);
        assertEquals(0, GameScreen.overlayState);
    }

    @Test
    public void grenadesFlyBurstDazeOrHurtWhatIsNearAndTheHudCountsThemDown() throws Exception {
        LevelTest.play(0);
        assertEquals(9, Unit.ammo[0]);
        assertEquals(7, Unit.ammo[1]);
        toHallD(64, 250);
        LevelTest.order(64, 348, 60);                      // in room E's doorway, behind the two guards
        // A lit pip is 0x88BBDD and an unlit one 0x223355. With 9 frags and 7 flashes, both last
        // pips are lit.
        assertEquals(0x88BBDD, LevelTest.pixel(94, 184));  // the HUD's 9th frag pip and 7th flash pip are lit
        assertEquals(0x88BBDD, LevelTest.pixel(88, 192));
        Enemy flashed = (Enemy) object(FLASH_TARGET), fragged = (Enemy) object(FRAG_TARGET);
        point(flashed.posX, flashed.posY - 16);
        Phone.press(K7, 1);
        // The grenade is counted off on the press, before any frame passes.
        assertEquals(6, Unit.ammo[1]);
        frames(1);
        assertEquals(0x223355, LevelTest.pixel(88, 192));  // the 7th flash pip goes out
        LevelTest.waitFor(() -> flashed.dazeTicks > 0, 40);
        assertTrue(flashed.dazeTicks > 0);
        // Health stays at 100 because a flash only dazes.
        assertEquals(100, flashed.health);                 // a flash only dazes
        point(fragged.posX, fragged.posY - 16);
        Phone.press(K9, 1);
        assertEquals(8, Unit.ammo[0]);
        frames(1);
        assertEquals(0x223355, LevelTest.pixel(94, 184));
        LevelTest.waitFor(() -> fragged.health <= 0, 40);
        assertTrue(fragged.health <= 0);
    }

    @Test
    public void scopeRangesTheCursorFarAlongAClearLineFiresOneShotAndStarLeaves() throws Exception {
        LevelTest.play(0);
        toHallD(48, 272);                                  // the west end of hall D, level with its far end
        Enemy target = (Enemy) object(SCOPE_TARGET);
        point(64, 256);
        Phone.press(STAR, 2);
        assertEquals(2, Unit.state);
        assertEquals(1, GameScreen.flags[6]);              // the scope mask
        hold(RIGHT, () -> Unit.cursor.posX > 376, 40);     // onto the target at the far end
        // The scope lets the cursor range over 250 px ahead of the leader.
        assertTrue(Unit.cursor.posX - Unit.head.posX > 250);
        assertSame(target, Unit.target);
        Phone.press(K5, 3);
        assertTrue(target.health <= 0);
        assertEquals(1, GameScreen.counters[2]);
        Phone.press(STAR, 2);
        assertEquals(0, Unit.state);
        assertEquals(0, GameScreen.flags[6]);
    }

    @Test
    public void doorsOpenWithTheBreachChoiceJustOrWithAFlashOrAFragOrNotAndALockedDoorSaysSo() throws Exception {
        LevelTest.play(0);
        Actor door = object(DOOR);
        toHallD(300, 296);
        point(336, 328);
        assertSame(object(LOCKED_DOOR), Unit.target);
        Phone.press(K5, 4);
        assertEquals(33, GameScreen.messageIds[0]);        // "locked", in a bubble over the leader
        assertTrue(GameScreen.messageTimers[0] > 0);
        assertEquals(0, object(LOCKED_DOOR).phase);
        breach(UP);                                        // just open
        LevelTest.waitFor(() -> door.phase == 1, 30);
        assertEquals(1, door.phase);
        // The doorway tile no longer blocks once the door has opened.
        assertEquals(0, GameScreen.getTileFlags(208, 328, true, 16));
        assertEquals(0, GameScreen.getTileFlags(208, 400, true, 32));   // the roof over room F is lifted
        assertEquals(0, object(ROOF).flags & 0x200);
        // Just opening uses no grenade.
        assertEquals(9, Unit.ammo[0]);
        assertEquals(7, Unit.ammo[1]);
        retry();
        // Retry puts the door shut and the roof back.
        assertEquals(0, door.phase);
        assertEquals(32, GameScreen.getTileFlags(208, 400, true, 32));
        toHallD(208, 280);
        breach(DOWN);                                      // cancel
        frames(20);
        assertEquals(0, door.phase);
        breach(LEFT);                                      // open and throw a flash in
        LevelTest.waitFor(() -> Unit.ammo[1] == 6, 40);
        assertEquals(1, door.phase);
        assertEquals(6, Unit.ammo[1]);
        retry();
        toHallD(208, 280);
        breach(RIGHT);                                     // open and throw a frag in
        LevelTest.waitFor(() -> Unit.ammo[0] == 8, 40);
        assertEquals(1, door.phase);
        assertEquals(8, Unit.ammo[0]);
    }

    @Test
    public void hostagesAreRescuedOrLostAndTheCaptiveJoinsTheSquad() throws Exception {
        LevelTest.play(0);
        Actor hostage = object(HOSTAGE);
        toHallD(208, 280);
        breach(UP);
        LevelTest.order(208, 360, 40);                     // into room F
        point(hostage.posX, hostage.posY - 8);
        assertSame(hostage, Unit.target);
        Phone.press(K5, 1);                                // walks up to it and frees it
        LevelTest.waitFor(() -> hostage.phase == 1, 100);
        assertEquals(1, hostage.phase);
        assertEquals(2, GameScreen.overlayState);          // "all hostages rescued"
        assertEquals(41, GameScreen.messageIds[1]);
        Phone.press(K5, 2);
        assertEquals(0, GameScreen.overlayState);
        assertEquals(3, Unit.count);
        LevelTest.order(240, 420, 60);                     // up to the captive: its zone frees it
        LevelTest.waitFor(() -> Unit.count == 4, 20);
        assertEquals(4, Unit.count);
        // The captive joins at the end of the chain, as the fourth unit.
        assertSame(object(CAPTIVE), Unit.head.next.next.next);
        assertEquals(32, GameScreen.messageIds[1]);
        Phone.press(K5, 2);
        retry();
        assertEquals(0, hostage.phase);
        assertEquals(3, Unit.count);
        toHallD(208, 280);
        breach(UP);
        LevelTest.order(208, 360, 40);
        throwAt(hostage, K9);                              // a protected hostage dies: the mission is lost
        LevelTest.waitFor(() -> GameScreen.mode == 2, 120);
        assertEquals(-1, hostage.phase);
        assertTrue(LevelTest.at(2, 2));
    }

    @Test
    public void bombsAreDefusedOrOnceAlertedCountDownToALostMission() throws Exception {
        LevelTest.play(0);
        Actor bomb = object(BOMB);
        toHallH(296, 576);                                 // by the checkpoint
        // The 0x10 bit clears when the checkpoint is taken.
        assertEquals(0, object(CHECKPOINT).flags & 0x10);  // taken
        LevelTest.order(64, 496, 60);
        LevelTest.order(64, 640, 60);                      // room I, behind the bomb's guard
        point(bomb.posX, bomb.posY - 8);
        assertSame(bomb, Unit.target);
        Phone.press(K5, 1);
        LevelTest.waitFor(() -> GameScreen.flags[10] > 0, 60);
        assertTrue(GameScreen.flags[10] > 0);              // the defusal bar
        LevelTest.waitFor(() -> bomb.phase == 1, 160);
        assertEquals(1, bomb.phase);
        assertEquals(40, GameScreen.messageIds[1]);        // "all bombs defused"
        Phone.press(K5, 2);
        retry();                                           // at the checkpoint again
        assertEquals(0, bomb.phase);
        LevelTest.order(64, 496, 60);
        LevelTest.order(64, 640, 60);
        throwAt(object(BOMB_GUARD), K7);                   // the guard wakes, and his alarm starts the bomb
        LevelTest.waitFor(() -> GameScreen.flags[20] > 0, 40);
        int count = GameScreen.flags[20];
        // The bomb's countdown starts below 60 and must fall over 5 frames.
        assertTrue(count > 0 && count < 60);
        frames(5);
        assertTrue(GameScreen.flags[20] < count);
        LevelTest.waitFor(() -> GameScreen.mode == 2, 160);
        assertEquals(-1, bomb.phase);
        assertTrue(LevelTest.at(2, 2));
    }

    @Test
    public void hallH_PickUpsBannerZoneCheckpointCoverWallAndTheMineShotOrGrenaded() throws Exception {
        LevelTest.play(0);
        toHallH(96, 496);
        Actor flashes = object(FLASHES), frags = object(FRAGS), cover = object(COVER), mine = object(MINE);
        point(flashes.posX, flashes.posY);
        Phone.press(K5, 1);
        LevelTest.waitFor(() -> flashes.phase == 1, 40);
        // Picking up flashes gives 7 + 2 = 9.
        assertEquals(9, Unit.ammo[1]);                     // 7 + 2
        assertEquals(2, GameScreen.overlayState);          // its message pops up
        assertEquals(26, GameScreen.messageIds[1]);
        frames(1);
        // The message is written out as UTF-8 bytes; outLength is one less than the byte count.
        assertEquals(GameScreen.lookupString(26), new String(GameScreen.outBuffer, 0, GameScreen.outLength + 1, "UTF-8"));
        Phone.press(K5, 2);
        point(frags.posX, frags.posY);
        Phone.press(K5, 1);
        LevelTest.waitFor(() -> frags.phase == 1, 40);
        // Picking up frags gives 9 + 2, capped at 9.
        assertEquals(9, Unit.ammo[0]);                     // 9 + 2, at most 9
        assertEquals(25, GameScreen.messageIds[1]);
        Phone.press(K5, 2);
        walkInto(176, 576, 3);                             // the zone: its banner
        assertEquals(0x404, GameScreen.flags[21]);
        Phone.press(LEFT_SOFT, 2);
        assertEquals(0, GameScreen.overlayState);
        LevelTest.order(176, 500, 40);
        LevelTest.order(296, 576, 60);                     // the checkpoint
        assertEquals(0, object(CHECKPOINT).flags & 0x10);
        assertEquals(27, GameScreen.messageIds[1]);
        Phone.press(K5, 2);
        Actor head = Unit.head;
        // Fields 3 and 4 of the snapshot are the position that retry restores.
        int x = head.savedState[3], y = head.savedState[4];  // the snapshot taken there
        assertTrue(object(CHECKPOINT).isWithin(x, y, 24));
        point(cover.posX, cover.posY);
        assertSame(cover, Unit.target);
        Phone.press(K5, 1);
        // The wait is on the leader and the third unit, since they are the last to settle behind
        // the wall.
        LevelTest.waitFor(() -> Unit.head.next.next.mode == 5 && Unit.head.mode == 5, 100);
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            assertEquals(5, unit.mode);                    // holding behind the wall
            assertTrue(unit.inCover);
            assertTrue(Math.abs(unit.posY - 552) <= 4);    // 24 px below it, one beside the other
            assertTrue(unit.posX >= 212 && unit.posX <= 268);
        }
        // The two leading units stand at least 16 px apart.
        assertTrue(Math.abs(Unit.head.posX - Unit.head.next.posX) >= 16);
        LevelTest.order(330, 496, 60);
        // The mine's tile blocks the way (6 under mask 7) until it goes off.
        assertEquals(6, GameScreen.getTileFlags(mine.posX, mine.posY, true, 7));   // no way through
        point(mine.posX, mine.posY - 8);
        assertSame(mine, Unit.target);
        Phone.press(K5, 4);                                // one shot sets it off
        assertEquals(1, mine.phase);
        assertEquals(0, GameScreen.getTileFlags(mine.posX, mine.posY, true, 7));
        boolean blast = false;
        // Sprite type 14 at its first animation frame is the blast.
        for (int i = 0; i < GameScreen.activeSprites.size(); i++) {
            Actor a = (Actor) GameScreen.activeSprites.elementAt(i);
            blast |= a.typeId == 14 && a.animIndex == 0;
        }
        assertTrue(blast);
        retry();                                           // starts at the checkpoint, the mine back in place
        assertEquals(x, Unit.head.posX);
        assertEquals(y, Unit.head.posY);
        assertEquals(0, mine.phase);
        LevelTest.order(330, 496, 60);
        throwAt(mine, K9);                                 // so does a grenade
        LevelTest.waitFor(() -> mine.phase == 1, 40);
        assertEquals(1, mine.phase);
    }

    @Test
    public void roomK_ACutsceneRunsAStepAFrameTillFiveAndAPromptLetsOnlyItsKeyThrough() throws Exception {
        LevelTest.play(0);
        toHallH(208, 496);
        LevelTest.order(208, 640, 60);
        Actor scene = object(CUTSCENE), prompt = object(PROMPT);
        walkInto(176, 680, 4);
        assertSame(scene, GameScreen.target);
        int step = GameScreen.scriptStep, y = scene.posY;
        frames(3);
        // About one step per frame: 3 frames move the script 2 to 4 steps.
        assertTrue(GameScreen.scriptStep >= step + 2 && GameScreen.scriptStep <= step + 4);
        assertTrue(scene.posY < y);                        // the view rides up towards hall H
        Phone.press(K5, 2);                                // skips the rest
        assertEquals(0, GameScreen.overlayState);
        assertEquals(1, scene.phase);
        assertNull(GameScreen.boxes);
        walkInto(240, 680, 6);                             // the prompt waits for key 3
        assertSame(prompt, GameScreen.currentPanel);
        // While the prompt waits for its key, 9 throws nothing and 0 changes no state.
        Phone.press(K9, 2);
        Phone.press(K0, 2);
        assertEquals(9, Unit.ammo[0]);
        assertEquals(0, Unit.state);
        assertEquals(6, GameScreen.overlayState);
        Phone.press(K3, 2);
        assertEquals(0, GameScreen.overlayState);
        assertNull(GameScreen.currentPanel);
        assertTrue(Unit.grouped);
        point(208, 760);                                   // a wall: "can't", in a bubble over the leader
        Phone.press(K5, 2);
        assertEquals(15, GameScreen.messageIds[0]);
        assertTrue(GameScreen.messageTimers[0] > 0);
    }

    @Test
    public void theSniperAimsAndPaintScene2DrawsItsMarkers() throws Exception {
        LevelTest.play(0);
        toHallH(352, 496);
        LevelTest.order(352, 640, 60);
        point(380, 720);
        Phone.press(K5, 1);                                // into its sight
        LevelTest.waitFor(() -> Enemy.trailCount > 0, 80);
        assertTrue(Enemy.trailCount > 0);
        frames(1);
        // Converts the sniper's trail point to screen coordinates.
        int x = Enemy.trailX[0] - GameScreen.cameraX, y = Enemy.trailY[0] - GameScreen.cameraY;
        boolean marker = false;
        for (int dx = -20; dx <= 20; dx += 2) {
            for (int dy = -20; dy <= 20; dy += 2) {
                // Samples every 2 px within 20 px of the point, clamped to the 176 × 180 screen.
                int rgb = LevelTest.pixel(Math.max(0, Math.min(175, x + dx)), Math.max(0, Math.min(179, y + dy)));
                marker |= rgb == 0x00FF00 || rgb == 0xFF0000;
            }
        }
        assertTrue(marker);
    }

    @Test
    public void aGunnerMansTheTurretAndTheLiftCarriesItsRiders() throws Exception {
        LevelTest.play(0);
        toHallH(352, 496);
        LevelTest.order(352, 456, 40);                     // room G's doorway
        Actor lift = object(LIFT), turret = object(TURRET), rider = object(1);
        Enemy gunner = (Enemy) object(GUNNER);
        point(320, 440);
        Phone.press(K5, 1);                                // onto the lift: its zone starts it
        LevelTest.waitFor(() -> (lift.flags & 8) != 0, 40);
        int liftY = lift.posY, riderY = rider.posY;
        // A negative attrs[10] marks the end of the lift's travel, at y 360.
        LevelTest.waitFor(() -> lift.attrs[10] < 0, 60);
        assertEquals(360, lift.posY);
        // Riders move the same distance as the lift, to within 4 px.
        assertTrue(Math.abs(riderY - rider.posY - (liftY - 360)) <= 4);   // its riders moved with it
        LevelTest.waitFor(() -> gunner.tactic == 2 && turret.delay == 263, 60);
        assertEquals(2, gunner.tactic);                    // at the turret
        assertEquals(263, turret.delay);                   // aiming and firing
    }

    /** Mission 2 (the generator's level1()): its gunship, object 0, comes before the squad, objects 1-3, who ride it. */
    @Test
    public void theSquadRidesTheGunshipWhileItsLeaderMansTheGunWithItsGauge() throws Exception {
        LevelTest.play(1);
        Actor gun = object(0), guard = object(7);
        Unit head = Unit.head;
        assertSame(gun, Unit.gun);
        assertEquals(7, Unit.state);                       // the leader at the gun
        assertEquals(8, head.mode);
        assertEquals(gun.attrs[8], head.health);           // the gun's health, on the gauge
        for (int i = 0; i < 150 && gun.attrs[10] >= 0; i++) {
            // A banner would hold the flight, so each one is closed with 5.
            if (GameScreen.overlayState == 0) frames(2); else Phone.press(K5, 2);   // banners close with 5
        }
        assertTrue(gun.isWithin(280, 216, 2));             // flown to the exit
        // The leader rides 8 px left of the gun.
        assertEquals(gun.posX - 8, head.posX);             // with its riders
        assertTrue(GameScreen.containsPoint(GameScreen.viewBounds, gun.posX, gun.posY));   // and the view
        for (int i = 0; i < 30 && !Unit.cursor.isWithin(guard.posX, guard.posY - 16, 20); i++) {
            int dx = guard.posX - Unit.cursor.posX, dy = guard.posY - 16 - Unit.cursor.posY;
            // Steps the cursor one frame at a time along the longer axis toward the guard, at most
            // 30 times.
            hold(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP), () -> false, 1);
        }
        Phone.press(K5, 2);                                // the gun fires at the cursor
        assertEquals(50, guard.health);
        int[] hit = new int[1];
        Phone.onPhone(() -> {                              // each hit redraws the gauge on the gun's scale
            head.takeDamage(guard, 50);
            // If the gauge fell by 50 or more below the gun's health, the gunner took the hit.
            hit[0] = gun.health - head.health;
            head.takeDamage(guard, 255);
        });
        assertTrue(hit[0] >= 50);                          // the gunner was hit, not the gun
        LevelTest.waitFor(() -> GameScreen.mode == 2, 100);
        assertTrue(gun.health <= 0);                       // the gunner dead, the gunship blew up with the squad
        assertEquals(0, Unit.count);
        assertTrue(LevelTest.at(2, 2));                    // mission failed
        assertEquals(GameScreen.currentObjective.attrs[11], GameScreen.counters[10]);
        // Returns to the main menu for the tests that follow.
        LevelTest.toMainMenu();
    }
}
