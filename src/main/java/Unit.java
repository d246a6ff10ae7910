/*
 * Runs a player squad whose members form a doubly linked list that starts at the static head, with
 * cursor, marker, order bits, ammo lanes and the input state held in statics shared by every
 * member. Each frame update() first plays any requested one-shot animation. Otherwise the leader
 * (index 0) reads keys through processInput, which can call updateCursor, and the followers steer
 * themselves in updateAi. Orders start in handleTap or tryMoveTo: these write the leader's
 * targetPos, orderFlags and lastTarget and put every member in mode 1, and processInput acts on
 * them once the leader arrives. Unit.cursor must exist before the first enlist, because enlist
 * places it and clones the marker from it. Hits come in through takeDamage, which can unlink a
 * member through removeFromList.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A squad member; instance fields hold one member's path, animation and order state, and statics
 * hold what the whole squad shares.
 */
public final class Unit extends Actor {
    /**
     * Shared pointer actor; its delay holds the chosen frame, and a delay of 1 means the spot is
     * blocked, which makes tryMoveTo, fireWeapon and processInput refuse orders.
     */
    public static Actor cursor;
    /**
     * Actor under the cursor; it is read here but never assigned, and its typeId picks the cursor
     * frame and the kind of order.
     */
    public static Actor target;
    /**
     * Order marker, cloned from the cursor by the first enlist; flag 0x200 is set to show it at an
     * order spot or over an attacked enemy and cleared to hide it.
     */
    public static Actor marker;
    /**
     * When set at the first enlist, the new leader mounts it at once, and its health becomes the
     * starting health of members.
     */
    public static Actor gun;
    /**
     * Squad input state read by updateCursor: 0 normal, 1 picking an enemy to attack, 2 free
     * cursor with drift, 3 set by resetList and used for lane-2 fire, 7 firing the mounted gun.
     */
    public static byte state;
    public static boolean playerControl;
    /**
     * Signed count of frames a horizontal key has been held, kept within -9..9 and added to the
     * base step of 5.
     */
    public static byte holdX;
    public static byte holdY;
    /**
     * While positive, tryMoveTo and handleTap on doors refuse orders; orders set it to 5,
     * processInput counts it down, and any cursor movement zeroes it.
     */
    public static byte cooldown;
    public static boolean attacking;
    /**
     * Order mode passed to applyOrder for orders given from the cursor; state 1 sets it to 5, and
     * for enemy targets it also serves as the cursor frame.
     */
    public static byte attackMode;
    /**
     * actionTimer counts a timed action down from actionDuration; -1 means not yet armed, and
     * tryMoveTo resets it to that.
     */
    public static int actionDuration;
    public static int actionTimer;
    /**
     * Facing used for formation offsets and line-ups; it comes from the leader's facing for plain
     * moves and from target attributes for object orders.
     */
    private static byte moveDir;
    /**
     * First member and leader; removeFromList promotes the next member when the leader leaves.
     */
    public static Unit head;
    public static Actor lastTarget;
    /**
     * sourceId of the member in each of the four slots, -1 when empty; a member's death sets bit
     * 0x800 in its entry.
     */
    public static short[] slotIds = new short[4];
    /**
     * Two ammo lanes; fireWeapon spends them for weapons 0 and 1, and a door tap queues the door
     * menu while either is non-zero.
     */
    public static int[] ammo = new int[2];
    public static int count;
    /**
     * Next slot handed out by enlist; it only grows, and resetList sets it back to 1.
     */
    public static int nextSlot;
    /**
     * Order bits built by setOrderFromTarget: 0x1 order active, 0x4 and 0x8 fire on arrival, 0x40
     * timed action, 0x100 regroup, 0x400 line up; the decimal values there are sums of these, e.g.
     * 97 = 0x40+0x20+0x1.
     */
    public static int orderFlags;
    public static boolean ready;
    /**
     * Actor this member will strike on its next processInput or updateAi pass; updateCursor clears
     * it every frame unless the squad is grouped.
     */
    public Actor pendingTarget;
    /**
     * Walk goal in pixels; targetCell holds the room cell from locateRooms that findPathDirection
     * needs with it.
     */
    public short[] targetPos;
    public byte[] targetCell;
    public Unit next;
    public Unit prev;
    /**
     * Index into slotIds, or -1 for a unit outside the squad; damage and effect code branch on
     * that.
     */
    public int slot;
    /**
     * Companion sprite cloned from the enemy sprite that shadows posX and posY and is drawn before
     * the body; its delay picks its own animation group.
     */
    public Actor anim;
    /**
     * Sprite cloned from the background sprite at (145,180); takeDamage sets its frame from the
     * slot.
     */
    public Actor effect;
    public int facing;
    /**
     * Member behaviour: 1 walk to order or follow prev, 2 walk to formation spot, 3 idle, 4 walk
     * to line-up spot, 5 hold in line, 6 grouped formation, 8 on the gun.
     */
    public byte mode;
    /**
     * Save buffer filled by saveState in the order slot, index, targetPos x, targetPos y.
     */
    public int[] squadState;
    /**
     * Drift counters for state 2; each cycles through -8..9, so the cursor sways when no key is
     * pressed.
     */
    private static short slideX;
    private static short slideY;
    /**
     * When set, one frame's input skips the gun boost and hold acceleration; it is always cleared
     * after use.
     */
    public static boolean skipInput;
    /**
     * Set when a door order should open the door menu once the leader reaches its targetPos.
     */
    public static boolean moveQueued;
    // formation direction offsets, indexed by squad size and member index
    private static final byte[][] directionTable;
    /**
     * Frames until lane-2 fire in state 3 is allowed again; it is decremented every cursor frame
     * without a floor.
     */
    public static int fireCooldown;
    /**
     * Position in the list counted from head; removeFromList renumbers, and directionTable is
     * indexed by it.
     */
    private int index;
    /**
     * Grouped formation: followers hold spots round the leader and pick their own enemies.
     */
    public static boolean grouped;
    /**
     * Frames since this follower last recomputed its formation spot; values above 20 force a
     * recompute.
     */
    private int formationTimer;
    /**
     * Frame counter for follower turns and wobble; enlist seeds it with slot*20 so members do not
     * turn on the same frame.
     */
    private int stepCounter;
    /**
     * Frames since grouping was toggled; followers only scan for enemies once it passes 5.
     */
    private static int groupTicks;
    /**
     * Offset of -1, 0 or +1 added to the formation facing; wobbleStep flips its direction of
     * change.
     */
    private int wobble;
    private int wobbleStep;
    /**
     * sourceId of the last type-12 target taken, so that a member already in cover there is not
     * sent again.
     */
    private static int lastTargetId;
    /**
     * Set in hold modes 4 and 5; isNearOrder then blocks hits from the held side and idle
     * animation is not reset.
     */
    public boolean inCover;
    /**
     * Line-up layout written by hasRoomFor: start x, start y, then the per-index step in x and y.
     */
    public static short[] orderVector;
    /**
     * Direction fixed when the squad lines up; isNearOrder compares attack directions with it.
     */
    public static byte orderDir;
    /**
     * Counts close-range frames so a grouped follower strikes on every second one.
     */
    private int shotCounter;

    /**
     * Allocates per-member buffers; facing starts at -1, meaning no shot has been fired yet.
     */
    public Unit() {
        this.targetPos = new short[2];
        this.targetCell = new byte[2];
        this.facing = -1;
        this.squadState = new int[4];
        this.wobbleStep = 1;
    }

    /**
     * Sets up a member either freshly from its animIndex or after a restore, then gives it health
     * and may make it the active actor.
     */
    public final void initState(final boolean restoring) {
        this.slot = -1;
        if (restoring) {
            // A unit restored with no health starts as a corpse (569).
            this.delay = ((this.health != 0) ? 0 : 569);
            this.pathIndex = -1;
            this.anim.posX = this.posX;
            this.anim.posY = this.posY;
            this.inCover = false;
        }
        else {
            // animIndex packs the group and the direction in steps of 5: animIndex 17 gives group
            // 15 and direction 2, and with flag 0x1 the direction is mirrored to 8-2 = 6.
            this.delay = (this.animIndex / 5) * 5;
            this.dirIndex = (byte)(this.animIndex - this.delay);
            if ((this.flags & 0x1) != 0x0) {
                this.dirIndex = (byte)(8 - this.dirIndex);
            }
            this.anim = GameScreen.enemySprite.cloneAt(this.posX, this.posY, 0, GameScreen.enemySprite.animIndex);
            this.phase = 0;
            // The companion and effect sprites are made only here, so other methods expect
            // initState(false) to have run.
            this.effect = GameScreen.backgroundSprite.cloneAt((short)145, (short)180, 0, 0);
        }
        super.initState(restoring);
        this.flags &= 0xFFFFFFBF;
        // Health is read after super.initState, so the gun's or the default 100 always overrides a
        // restored value.
        if (Unit.gun != null) {
            this.health = Unit.gun.health;
        }
        else {
            this.health = 100;
        }
        // The companion copies only the idle group 35; any other body group starts it at group 0.
        this.anim.delay = ((this.delay == 35) ? 35 : 0);
        this.anim.setDirection(this.anim.delay, this.dirIndex);
        // attrs[7] equal to 1 makes this unit the screen's active actor, which update() handles
        // separately.
        if (this.attrs[7] == 1) {
            GameScreen.activeActor = this;
            this.pendingTarget = null;
        }
    }

    /**
     * Stores squad bookkeeping in squadState after the base save.
     */
    public final void saveState() {
        super.saveState();
        this.squadState[0] = this.slot;
        this.squadState[1] = this.index;
        this.squadState[2] = this.targetPos[0];
        this.squadState[3] = this.targetPos[1];
    }

    /**
     * Links are cleared, so a restored unit must be enlisted again to rejoin the list; motion is
     * zeroed and the walk goal comes back from squadState.
     */
    public final void restoreState() {
        this.next = null;
        this.prev = null;
        super.restoreState();
        this.velY = 0;
        this.velX = 0;
        this.targetPos[0] = (short)this.squadState[2];
        this.targetPos[1] = (short)this.squadState[3];
        // Only units still marked removed (phase -1) keep their saved health; others come back at
        // 100.
        if (this.phase != -1) {
            this.health = 100;
        }
    }

    /**
     * Appends this unit to the tail of the squad and gives it the next slot; the first member also
     * resets the squad-wide state.
     */
    public final void enlist() {
        // Joining ends this unit's role as the screen's active actor.
        if (GameScreen.activeActor == this) {
            GameScreen.activeActor = null;
            this.attrs[7] = 0;
        }
        this.mode = 1;
        if (Unit.head != null) {
            // A recruit joining a held line takes the same hold mode, so it does not walk off
            // alone.
            if (Unit.head.mode == 4 || Unit.head.mode == 5) {
                this.mode = Unit.head.mode;
            }
            Unit node;
            // Walks to the tail; appending keeps index equal to the order of joining.
            for (node = Unit.head; node.next != null; node = node.next) {}
            node.next = this;
            this.prev = node;
            this.next = null;
        }
        else {
            Unit.head = this;
            this.next = null;
            this.prev = null;
            // A new squad starts with all four slots empty.
            Unit.slotIds[3] = -1;
            Unit.slotIds[2] = -1;
            Unit.slotIds[1] = -1;
            Unit.slotIds[0] = -1;
            Unit.cursor.delay = 8;
            Unit.cursor.setFrame(Unit.cursor.delay);
            // The cursor starts 16 steps ahead of the leader along its facing.
            Unit.cursor.posX = (short)(Unit.head.posX + 16 * stepX[Unit.head.dirIndex]);
            Unit.cursor.posY = (short)(Unit.head.posY + 16 * stepY[Unit.head.dirIndex]);
            if (Unit.marker == null) {
                Unit.marker = Unit.cursor.cloneAt(Unit.cursor.posX, Unit.cursor.posY, 8, Unit.cursor.delay);
            }
            Unit.holdX = 0;
            Unit.holdY = 0;
            Unit.lastTarget = null;
            Unit.attacking = false;
            Unit.state = 0;
            Unit.target = null;
            Unit.orderFlags = 0;
            Unit.ammo[0] = 0;
            Unit.ammo[1] = 0;
            Unit.count = 0;
            Unit.nextSlot = 0;
            // updateMenu(0, ...) runs only when a new squad forms; mountGun calls it again when a
            // gun is present.
            GameScreen.updateMenu(0, 0, 0);
            if (Unit.gun != null) {
                mountGun();
            }
        }
        // Every new member turns to face the cursor.
        this.dirIndex = GameScreen.directionCode(8, Unit.cursor.posX - this.posX, Unit.cursor.posY - this.posY);
        this.setDirection(this.delay, this.dirIndex);
        this.anim.setDirection(0, this.dirIndex);
        // Flag 0x8 marks membership; removeFromList ignores units without it.
        this.flags |= 0x8;
        this.slot = Unit.nextSlot;
        this.index = Unit.count;
        slotIds[this.slot] = this.sourceId;
        ++Unit.nextSlot;
        ++Unit.count;
        this.stepCounter = this.slot * 20;
        this.pendingTarget = null;
        // Without a gun, the menu shows this slot's health; with a gun, mountGun has already shown
        // the gun's health.
        if (Unit.gun == null) {
            GameScreen.updateMenu(3, this.slot, this.health);
        }
    }

    /**
     * Unlinks a living member from the squad, passes leadership on if needed and renumbers index
     * along the list.
     */
    public final void removeFromList() {
        // Does nothing for non-members or units with flag 0x8000, so it is safe to call twice.
        if ((this.flags & 0x8) == 0x0 || (this.flags & 0x8000) != 0x0) {
            return;
        }
        // This is the Actor list method, called on purpose; it is not this class's enlist.
        super.enlist();
        --Unit.count;
        // phase -1 marks the unit as removed; restoreState relies on this to keep its health.
        this.phase = -1;
        if (this == Unit.head) {
            Unit.orderFlags = 0;
            Unit.lastTarget = null;
            if (Unit.head.next == null) {
                // When the last member dies outside the view, the camera is flung to where it
                // fell.
                if (!GameScreen.containsPoint(GameScreen.viewBounds, this.posX, this.posY)) {
                    GameScreen.startFling(this.posX, this.posY, 4);
                }
                Unit.head = null;
            }
            else {
                // The new leader takes over the old leader's goal so a move in progress continues.
                Unit.head.next.targetPos[0] = Unit.head.targetPos[0];
                Unit.head.next.targetPos[1] = Unit.head.targetPos[1];
                Unit.head.next.targetCell[0] = Unit.head.targetCell[0];
                Unit.head.next.targetCell[1] = Unit.head.targetCell[1];
                Unit.head = Unit.head.next;
            }
        }
        if (this.next != null) {
            this.next.prev = this.prev;
        }
        if (this.prev != null) {
            this.prev.next = this.next;
        }
        // Renumbers from 0, so the new leader gets index 0 and update() treats it as leader.
        int position = 0;
        for (Unit node = Unit.head; node != null; node = node.next) {
            node.index = position++;
        }
        if (Unit.count == 1) {
            Unit.grouped = false;
        }
    }

    /**
     * Strikes destination with damage worked out from grouping, gun use, order mode and input
     * state; pathIndex 15 requests the strike animation.
     */
    private void applyOrder(final Actor destination, final int orderMode) {
        this.pathIndex = 15;
        if (destination != null) {
            // An ungrouped unit off the gun (0x80000) deals a base 20; a grouped one or the gunner
            // deals 40.
            int damage = 20 << ((!Unit.grouped && (this.flags & 0x80000) == 0x0) ? 0 : 1);
            // Low two bits of the tick counter; a member whose slot matches shows its shot effect,
            // so up to four members take turns.
            final int tickSlot = GameScreen.tickCounter & 0x3;
            if (orderMode != 5) {
                Enemy.rememberTarget(this);
                this.pathIndex = 15;
                GameScreen.playTrack(-1);
                // Units outside the squad (slot < 0) always show the effect, then return before
                // dealing damage.
                if (tickSlot == this.slot || this.slot < 0) {
                    GameScreen.addEffect(2, (short)(destination.posX - this.posX), (short)(destination.posY - this.posY), (this.posX << 16) + this.posY - 34);
                }
                if (this.slot < 0) {
                    return;
                }
            }
            if (destination.typeId == 0) {
                // Sleeping or dazed enemies take 100 no matter the grouping.
                if (((Enemy)destination).state == Enemy.STATE_SLEEP || ((Enemy)destination).dazeTicks > 0) {
                    damage = 100;
                }
                switch (orderMode) {
                    case 0:
                    case 1: {
                        damage = 0;
                        break;
                    }
                    case 2: {
                        if (tickSlot == 0 && this.mode != 5) {
                            break;
                        }
                        damage = 0;
                        break;
                    }
                    // Mode 3 zeroes damage on tick slot 0 for members not in mode 5, so it lands
                    // on the other three slots.
                    case 3: {
                        if (this.mode != 5 && tickSlot == 0) {
                            damage = 0;
                            break;
                        }
                        break;
                    }
                    case 4: {
                        // 356 is 0x100 plus 100; the 0x100 bit keeps it out of the state-2
                        // override below.
                        damage = 356;
                        break;
                    }
                    case 5: {
                        // Mode 5 is the leader's charge blow: 612 is 0x200 plus 100 with a longer
                        // strike animation (30); a follower reaching this does nothing.
                        if (this == Unit.head) {
                            damage = 612;
                            this.pathIndex = 30;
                            break;
                        }
                        return;
                    }
                }
            }
            // In state 2, hits from modes 2 to 4 without bit 0x100 are set to 100; for example
            // mode 3 with 20 becomes 100.
            if (2 == Unit.state && orderMode > 1 && orderMode < 5 && (damage & 0x100) == 0x0) {
                damage = 100;
            }
            destination.takeDamage(this, damage);
        }
    }

    /**
     * Applies a hit to this member; the low byte of damage is the health loss and higher bits act
     * as flags.
     */
    public final void takeDamage(final Actor attacker, int damage) {
        // Flag 0x8000 makes the unit ignore all hits.
        if ((this.flags & 0x8000) != 0x0) {
            return;
        }
        // Bit 0x800 in the damage value skips the facing check, so such hits land even when the
        // unit is in cover and facing the attacker.
        if ((damage & 0x800) != 0x800) {
            if (attacker != null) {
                if (this.isNearOrder(GameScreen.directionCode(8, attacker.posX - this.posX, attacker.posY - this.posY))) {
                    return;
                }
            }
        }
        // A grouped member hit by an enemy turns on its attacker and drops any leader attack in
        // progress.
        if (Unit.grouped && attacker != null && attacker.typeId == 0) {
            this.pendingTarget = attacker;
            Unit.attacking = false;
        }
        if (this.slot < 0) {
            // nextInt() % 10 lies in -9..9, so the zeroing branch takes 14 of the 19 possible
            // remainders, counting every negative one.
            if (GameScreen.random.nextInt() % 10 < 5) {
                damage = 0;
            }
            this.pendingTarget = attacker;
        }
        // Zero or negative damage only runs dropEffect; health is untouched.
        if (damage <= 0) {
            this.dropEffect();
            return;
        }
        // Bit 0x400 makes the hit cost no health; cheat 0 also blocks health loss.
        if ((damage & 0x400) == 0x0 && this.health > 0) {
            if (!GameScreen.isCheatOn(0)) {
                this.health -= (damage & 0xFF);
                if (this.health <= 0) {
                    this.health = 0;
                    // pathIndex 567 starts the death animation, which update() plays through and
                    // then turns into the corpse group 569.
                    this.pathIndex = 567;
                    GameScreen.showMessage(16, (byte)0, 0);
                    if (this.slot >= 0) {
                        Unit.slotIds[this.slot] |= 0x800;
                        this.removeFromList();
                        // A gunner's death puts the gun back in play with 1 health and spawns the
                        // gun type from its position.
                        if (this.mode == 8) {
                            Unit.gun.health = 1;
                            Unit.gun.flags &= 0xFFFFFF7F;
                            this.spawnProjectile(0, Unit.gun.posX, Unit.gun.posY, Unit.gun.typeId, (byte)0, true);
                        }
                    }
                }
                else {
                    this.pathIndex = 20;
                    if (this.slot >= 0) {
                        // The effect frame is 4 plus the slot normally, or 29 while on the gun.
                        this.effect.setFrame((7 != Unit.state) ? (4 + this.slot) : 29);
                    }
                    if (this.mode != 8) {
                        GameScreen.addEffect(0, this.posX, (short)(this.posY - 16), 0);
                    }
                }
                if (this.slot >= 0) {
                    GameScreen.updateMenu((7 == Unit.state) ? 4 : 3, this.slot, this.health);
                }
                if (attacker != null) {
                    // Any hit from a known attacker sets screen flag 3.
                    GameScreen.flags[3] = 1;
                }
            }
        }
    }

    /**
     * Enters state 2; the leader's goal becomes its own spot so it stops, and the current order is
     * dropped.
     */
    public final void beginMove() {
        Unit.state = 2;
        Unit.moveQueued = false;
        this.targetPos[0] = this.posX;
        this.targetPos[1] = this.posY;
        Unit.orderFlags = 0;
        Unit.lastTarget = null;
        // If the line from the leader to the cursor is blocked, the cursor snaps back to the
        // leader and the camera follows.
        if (GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, Actor.hitPoint)) {
            Unit.cursor.posX = Unit.head.posX;
            Unit.cursor.posY = Unit.head.posY;
            GameScreen.startFling(Unit.cursor.posX, Unit.cursor.posY, 1);
            GameScreen.updateCamera();
        }
        GameScreen.moved = true;
        Unit.slideX = 0;
        // The two drift counters start 4 frames apart so the sway in x and y is out of step.
        Unit.slideY = -4;
    }

    // moves the cursor from input and handles the squad commands
    public final void updateCursor() {
        // A queued door order opens the door menu once the leader is within 8 of its goal and the
        // door is still in phase 0.
        if (Unit.moveQueued && this.isWithin(this.targetPos[0], this.targetPos[1], 8)) {
            if (Unit.lastTarget != null && Unit.lastTarget.typeId == 7 && Unit.lastTarget.phase == 0) {
                openDoorMenu();
            }
            Unit.moveQueued = false;
        }
        Unit.cursor.advanceFrame();
        Unit.marker.advanceFrame();
        --Unit.fireCooldown;
        ++Unit.groupTicks;
        int moveX = 0;
        int moveY = 0;
        // Each of the four key masks sets a step of 5; pressing against the current hold resets it
        // to 0 before counting, so holding right three frames gives holdX 1, 2, 3 and steps of 6,
        // 7, 8.
        if (GameScreen.consumeKey(260, false)) {
            moveX = -5;
            if (Unit.holdX > 0) {
                Unit.holdX = 0;
            }
            if (Unit.holdX > -9) {
                --Unit.holdX;
            }
        }
        if (GameScreen.consumeKey(1032, false)) {
            moveX = 5;
            if (Unit.holdX < 0) {
                Unit.holdX = 0;
            }
            if (Unit.holdX < 9) {
                ++Unit.holdX;
            }
        }
        if (GameScreen.consumeKey(65, false)) {
            moveY = -5;
            if (Unit.holdY > 0) {
                Unit.holdY = 0;
            }
            if (Unit.holdY > -9) {
                --Unit.holdY;
            }
        }
        if (GameScreen.consumeKey(4098, false)) {
            moveY = 5;
            if (Unit.holdY < 0) {
                Unit.holdY = 0;
            }
            if (Unit.holdY < 9) {
                ++Unit.holdY;
            }
        }
        if (!Unit.skipInput) {
            // Hold acceleration then adds up to 9, so steps peak at 14 on foot and 16 on the gun.
            if (0 != (Unit.head.flags & 0x80000)) {
                // While the leader is on the gun (0x80000), cursor speed rises by half: 5
                // becomes 7 before hold acceleration.
                moveX += moveX >> 1;
                moveY += moveY >> 1;
            }
            if (moveX == 0) {
                Unit.holdX = 0;
            }
            else {
                moveX += Unit.holdX;
            }
            if (moveY == 0) {
                Unit.holdY = 0;
            }
            else {
                moveY += Unit.holdY;
            }
        }
        Unit.skipInput = false;
        // With no key pressed in state 2, the drift counters move the cursor one pixel each way;
        // slideX gives 9 frames of +1 then 8 of -1 per cycle.
        if (moveX == 0 && moveY == 0) {
            if (Unit.state == 2) {
                if (++Unit.slideX <= 0) {
                    moveX = -1;
                }
                else {
                    moveX = 1;
                    if (Unit.slideX > 8) {
                        Unit.slideX = -8;
                    }
                }
                if (++Unit.slideY <= 0) {
                    moveY = -1;
                }
                else {
                    moveY = 1;
                    if (Unit.slideY > 8) {
                        Unit.slideY = -8;
                    }
                }
            }
        }
        else {
            // Any cursor movement zeroes the order cooldown.
            Unit.cooldown = 0;
        }
        // Candidate cursor position, accepted only when it stays inside the view.
        final int nx = moveX + Unit.cursor.posX;
        final int ny = moveY + Unit.cursor.posY;
        // Off the view, the cursor stays put and is clamped to the 176 by 180 window at the
        // camera.
        if (!GameScreen.containsPoint(GameScreen.viewBounds, nx, ny)) {
            Unit.cursor.posX = (short)Math.max(Unit.cursor.posX, GameScreen.cameraX);
            Unit.cursor.posX = (short)Math.min(Unit.cursor.posX, GameScreen.cameraX + 176);
            Unit.cursor.posY = (short)Math.max(Unit.cursor.posY, GameScreen.cameraY);
            Unit.cursor.posY = (short)Math.min(Unit.cursor.posY, GameScreen.cameraY + 180);
        }
        else if (Unit.state != 2 || (Unit.head.isWithin(nx, ny, 350) && !GameScreen.traceLine(Unit.head.posX, Unit.head.posY, nx, ny, 6, 55, Actor.hitPoint))) {
            Unit.cursor.posX = (short)nx;
            Unit.cursor.posY = (short)ny;
        }
        boolean hasTarget = false;
        if (Unit.target != null) {
            // Enemies (type 0) and types 25 and 26 are always targetable; others need
            // canInteractWith and a clear line from the leader.
            if (Unit.target.typeId == 0 || Unit.target.typeId == 25 || Unit.target.typeId == 26) {
                hasTarget = true;
            }
            else if (Unit.target.canInteractWith(this) && !GameScreen.traceLine(Unit.target.posX, Unit.target.posY, Unit.head.posX, Unit.head.posY, 6, 55, Actor.hitPoint)) {
                hasTarget = true;
            }
        }
        // When ungrouped, every pending target is cleared each frame, so only an order set below
        // in this same frame reaches processInput.
        if (Unit.grouped) {
            Unit.head.pendingTarget = null;
        }
        else {
            setAllTargets(null);
        }
        switch (Unit.state) {
            case 0: {
                // State 0: key 16 arms attack picking unless holding or on the gun, key 16384
                // starts the free cursor, and a tap orders.
                setCursorState(false, 8);
                if (this.mode != 5 && this.mode != 4 && GameScreen.consumeKey(16, true) && (this.flags & 0x80000) == 0x0) {
                    Unit.state = 1;
                    break;
                }
                if (GameScreen.consumeKey(16384, true) && (this.flags & 0x80000) == 0x0) {
                    this.beginMove();
                    break;
                }
                if (GameScreen.consumeKey(262656, true)) {
                    if (hasTarget) {
                        // A tap on a valid target gives it to the leader; when ungrouped and
                        // attackMode is not 5, every member takes it.
                        this.pendingTarget = Unit.target;
                        if (5 != Unit.attackMode && !Unit.grouped) {
                            setAllTargets(Unit.target);
                        }
                        break;
                    }
                    handleTap();
                }
                break;
            }
            case 1: {
                // State 1: key 16 again, or any chasing enemy, ends picking; a tap on a target
                // sends the leader after it with attacking set.
                Unit.attackMode = 5;
                setCursorState(false, 5);
                if (!GameScreen.consumeKey(16, true) && Enemy.chaseCount <= 0) {
                    if (GameScreen.consumeKey(16384, true) && !Unit.attacking) {
                        this.beginMove();
                    }
                    else if (hasTarget) {
                        // Enemies on a gun, and non-enemies, get the blocked frame 1; plain
                        // enemies get frame 11.
                        if ((Unit.target.flags & 0x80000) != 0x0 || Unit.target.typeId != 0) {
                            Unit.cursor.delay = 1;
                        }
                        else {
                            Unit.cursor.delay = 11;
                        }
                        if (GameScreen.consumeKey(262656, true) && tryMoveTo(Unit.target.posX, Unit.target.posY)) {
                            Unit.orderFlags = 1;
                            Unit.attacking = true;
                        }
                    }
                    else if (GameScreen.consumeKey(262656, true)) {
                        handleTap();
                    }
                    if (Unit.attacking) {
                        // While attacking, the marker rides 16 above a live enemy; once it dies,
                        // picking ends and the marker hides.
                        if (Unit.lastTarget != null && Unit.lastTarget.health > 0 && Unit.lastTarget.typeId == 0) {
                            Unit.marker.posX = Unit.lastTarget.posX;
                            Unit.marker.posY = (short)(Unit.lastTarget.posY - 16);
                            Unit.marker.flags |= 0x200;
                            break;
                        }
                        Unit.attacking = false;
                        Unit.state = 0;
                        Unit.marker.flags &= 0xFFFFFDFF;
                    }
                    break;
                }
                Unit.state = 0;
                if (!Unit.attacking) {
                    break;
                }
                // Leaving picking mid-attack stops the charge and sets every member idle.
                Unit.attacking = false;
                setModeAll((byte)3);
                Unit.marker.flags &= 0xFFFFFDFF;
                break;
            }
            case 2: {
                // State 2: key 16384 again ends it, snapping the cursor and camera to the leader
                // with the camera clamped to 0..max; a tap on a target gives it to the leader
                // only.
                Unit.cursor.delay = 16;
                GameScreen.flags[6] = 1;
                if (GameScreen.consumeKey(16384, true)) {
                    Unit.state = 0;
                    Unit.cursor.posX = Unit.head.posX;
                    Unit.cursor.posY = Unit.head.posY;
                    GameScreen.startFling(Unit.cursor.posX, Unit.cursor.posY, 1);
                    GameScreen.updateCamera();
                    if (GameScreen.cameraX < 0) {
                        GameScreen.cameraX = 0;
                    }
                    else if (GameScreen.cameraX > GameScreen.maxCameraX) {
                        GameScreen.cameraX = GameScreen.maxCameraX;
                    }
                    if (GameScreen.cameraY < 0) {
                        GameScreen.cameraY = 0;
                    }
                    else if (GameScreen.cameraY > GameScreen.maxCameraY) {
                        GameScreen.cameraY = GameScreen.maxCameraY;
                    }
                    GameScreen.moved = true;
                    GameScreen.flags[6] = 0;
                    break;
                }
                if (hasTarget) {
                    setCursorState(false, 16);
                    if (GameScreen.consumeKey(262656, true)) {
                        Unit.head.pendingTarget = Unit.target;
                    }
                    break;
                }
                break;
            }
            case 3: {
                // State 3: a tap on a target fires lane 2 at the cursor at most once per 10
                // frames.
                setCursorState(false, 8);
                if (hasTarget) {
                    Unit.cursor.delay = 2;
                    if (GameScreen.consumeKey(262656, true) && Unit.fireCooldown <= 0) {
                        this.fireWeapon(this.dirIndex, Unit.cursor.posX, Unit.cursor.posY, (byte)2, false);
                        Unit.fireCooldown = 10;
                    }
                    break;
                }
                if (GameScreen.consumeKey(262656, true)) {
                    handleTap();
                    break;
                }
                break;
            }
        }
        // The frame is reloaded only when the chosen delay differs from the frame shown.
        if (Unit.cursor.delay != Unit.cursor.animIndex) {
            Unit.cursor.setFrame(Unit.cursor.delay);
        }
        // In state 2 the camera follows the cursor; on the gun this frame leaves the camera alone.
        if (Unit.state == 2) {
            GameScreen.startFling(Unit.cursor.posX, Unit.cursor.posY, 1);
        }
        else if ((Unit.head.flags & 0x80000) == 0x0) {
            if (GameScreen.flingDone || Unit.head.posY > GameScreen.viewBounds[3]) {
                // keep the view between the leader and the cursor
                int hx = Unit.head.posX + Unit.cursor.posX >> 1;
                int hy = Unit.head.posY + Unit.cursor.posY >> 1;
                // The midpoint is kept within 78 of the leader: leader x 100 and cursor x 300 give
                // 200, clamped to 178.
                if (Math.abs(hx - Unit.head.posX) > 78) {
                    hx = Unit.head.posX + ((hx > Unit.head.posX) ? 78 : -78);
                }
                // hy is capped at 56 below the leader: leader y 100 and cursor y 300 give a
                // midpoint of 200, which becomes 156; a leader below the view pushes hy down by
                // the overshoot.
                if (Unit.head.posY > hy - 90 + 34) {
                    if (Unit.head.posY > GameScreen.viewBounds[3]) {
                        hy += Unit.head.posY - GameScreen.viewBounds[3];
                    }
                }
                else {
                    hy = Unit.head.posY - 34 + 90;
                }
                GameScreen.startFling(hx, hy, 3);
            }
        }
    }

    /**
     * Turns a tap with no target to strike into an order: a move to the cursor, or a door action.
     */
    public static final void handleTap() {
        if (Unit.target != null && Unit.target.typeId == 7) {
            // Door taps are ignored while the order cooldown runs.
            if (Unit.cooldown > 0) {
                return;
            }
            // A door without flag 0x10 cannot be used; it shows its attrs[12] message, or message
            // 33 if that is negative.
            if ((Unit.target.flags & 0x10) == 0x0) {
                if (Unit.target.attrs[12] >= 0) {
                    GameScreen.showMessage(Unit.target.attrs[12], (byte)0, 0);
                }
                else {
                    GameScreen.showMessage(33, (byte)0, 0);
                }
                return;
            }
            // A door with no ammo in either lane runs its normal action; with ammo the
            // order is queued and openDoorMenu runs when the leader arrives.
            if (Unit.ammo[0] == 0 && Unit.ammo[1] == 0) {
                if (tryMoveTo(Unit.cursor.posX, Unit.cursor.posY)) {
                    setOrderFromTarget();
                }
                return;
            }
            if (tryMoveTo(Unit.cursor.posX, Unit.cursor.posY)) {
                Unit.orderFlags = 1;
            }
            Unit.moveQueued = true;
        }
        else if (tryMoveTo(Unit.cursor.posX, Unit.cursor.posY)) {
            setOrderFromTarget();
        }
    }

    /**
     * Opens the door menu in screen state 1 and picks its cursor frame from which ammo lanes are
     * filled.
     */
    public static final void openDoorMenu() {
        GameScreen.setState((byte)1, -1);
        GameScreen.flags[12] = 1;
        final int total = Unit.ammo[0] + Unit.ammo[1];
        // Only lane 0 filled (lane 1 zero) gives frame 9, only lane 1 gives 5, both give 0; two
        // empty lanes also match the first test and give 9.
        if (total == Unit.ammo[0]) {
            GameScreen.cursorSprite.delay = 9;
        }
        else if (total == Unit.ammo[1]) {
            GameScreen.cursorSprite.delay = 5;
        }
        else {
            GameScreen.cursorSprite.delay = 0;
        }
        GameScreen.cursorSprite.setFrame(GameScreen.cursorSprite.delay);
    }

    /**
     * Picks the cursor frame from what lies under it; with setMarker it also places or hides the
     * marker for a new order.
     */
    public static final void setCursorState(final boolean setMarker, final int defaultAnim) {
        int markerFrame = -1;
        if (Unit.target == null) {
            // On the gun with nothing targeted, the cursor shows the blocked frame 1 and the
            // marker is left alone.
            if (!setMarker && (Unit.head.flags & 0x80000) != 0x0) {
                Unit.cursor.delay = 1;
                return;
            }
            if (setMarker) {
                // A plain move order shows marker frame 9 and drops the gun reference.
                markerFrame = 9;
                Unit.gun = null;
            }
            else {
                Unit.cursor.delay = defaultAnim;
            }
            byte tileFlags;
            // Tile flags 16 give frame 6; any higher flag, or flag 1 within a tile of the view
            // top, gives blocked frame 1.
            if ((tileFlags = GameScreen.getTileFlags(Unit.cursor.posX, Unit.cursor.posY, true, 55)) == 16) {
                Unit.cursor.delay = 6;
            }
            else if (tileFlags > 1 || (tileFlags == 1 && Unit.cursor.posY - GameScreen.cameraY < GameScreen.tileSize)) {
                Unit.cursor.delay = 1;
            }
        }
        else {
            switch (Unit.target.typeId) {
                default: {
                    Unit.cursor.delay = defaultAnim;
                    break;
                }
                case 3: {
                    // Type 3 with attrs[10] >= 0 and attrs[11] == 10 shows frame 3 when the line
                    // is clear; otherwise it needs flag 0x10 to show usable frame 10.
                    if (Unit.target.attrs[10] >= 0 && Unit.target.attrs[11] == 10) {
                        if (!GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, Actor.hitPoint)) {
                            Unit.cursor.delay = 3;
                            break;
                        }
                        Unit.cursor.delay = 1;
                        break;
                    }
                    else {
                        if ((Unit.target.flags & 0x10) == 0x0) {
                            Unit.cursor.delay = 1;
                            break;
                        }
                        Unit.cursor.delay = 10;
                        break;
                    }
                }
                case 7: {
                    Unit.cursor.delay = 6;
                    break;
                }
                case 17: {
                    if (!GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.target.posX, Unit.target.posY, 6, 55, Actor.hitPoint)) {
                        Unit.cursor.delay = 4;
                        break;
                    }
                    Unit.cursor.delay = 1;
                    break;
                }
                case 19: {
                    Unit.cursor.delay = 12;
                    break;
                }
                case 5: {
                    Unit.cursor.delay = 7;
                    break;
                }
                case 0: {
                    // For enemies the frame is attackMode itself, and in mode 5 the marker also
                    // shows frame 11.
                    Unit.cursor.delay = Unit.attackMode;
                    if (Unit.attackMode != 5) {
                        break;
                    }
                    markerFrame = 11;
                    break;
                }
                case 20: {
                    Unit.cursor.delay = 13;
                    break;
                }
                case 12: {
                    Unit.cursor.delay = 14;
                    break;
                }
                case 25:
                case 26: {
                    if (!GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, Actor.hitPoint)) {
                        Unit.cursor.delay = 3;
                        break;
                    }
                    Unit.cursor.delay = 1;
                    break;
                }
            }
        }
        // A marker frame of -1 means nothing to mark, so the marker is hidden.
        if (setMarker) {
            if (markerFrame >= 0) {
                Unit.marker.posX = Unit.cursor.posX;
                Unit.marker.posY = Unit.cursor.posY;
                Unit.marker.delay = markerFrame;
                Unit.marker.setFrame(markerFrame);
                Unit.marker.flags |= 0x200;
            }
            else {
                Unit.marker.flags &= 0xFFFFFDFF;
            }
        }
    }

    /**
     * Sets this member's goal to 12 pixels from (rawX, rawY) along walkDir, falling back first to
     * the leader's spot and then to its own.
     */
    public final void moveTowards(int rawX, int rawY, final byte walkDir) {
        if (GameScreen.findPathDirection(this, rawX, rawY, this.targetCell) < 0) {
            rawX = Unit.head.posX;
            rawY = Unit.head.posY;
        }
        rawX += Actor.stepX[walkDir] * 12;
        rawY += Actor.stepY[walkDir] * 12;
        if (GameScreen.findPathDirection(this, rawX, rawY, this.targetCell) < 0) {
            rawX = this.posX;
            rawY = this.posY;
        }
        this.targetPos[0] = (short)rawX;
        this.targetPos[1] = (short)rawY;
        // The goal's cell is found with the leader's cellPos as reference.
        final byte[] cell = GameScreen.locateRooms(rawX, rawY, Unit.head.cellPos);
        this.targetCell[0] = cell[0];
        this.targetCell[1] = cell[1];
    }

    /**
     * Sends followers to spots round a point 12 behind the leader, using directionTable offsets
     * from moveDir; the leader goes idle.
     */
    public static final void regroup() {
        final short leaderX = (short)(Unit.head.posX - Actor.stepX[Unit.head.dirIndex] * 12);
        final short leaderY = (short)(Unit.head.posY - Actor.stepY[Unit.head.dirIndex] * 12);
        for (Unit node = Unit.head.next; node != null; node = node.next) {
            // directionTable[count][index] is a turn from moveDir: with 3 members, index 1 goes 3
            // steps round and index 2 goes 5.
            node.moveTowards(leaderX, leaderY, Actor.wrapDir(Unit.moveDir, Unit.directionTable[Unit.count][node.index]));
            node.mode = 2;
        }
        Unit.head.mode = 3;
        Unit.marker.flags &= 0xFFFFFDFF;
    }

    /**
     * Fires weapon lane 0 or 1 if it has ammo, or lane 2 without ammo; checkLine makes player
     * shots refuse blocked aims.
     */
    public final void fireWeapon(final int shotDir, final short aimX, final short aimY, final byte weapon, final boolean checkLine) {
        int ammoLeft = -1;
        // The line test is always from this member to the cursor, even when aimX and aimY differ.
        final boolean blocked = GameScreen.traceLine(this.posX, this.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, Actor.hitPoint);
        int targetIsEnemy = 0;
        if (Unit.target != null && Unit.target.typeId == 0) {
            targetIsEnemy = 1;
        }
        // With checkLine, a blocked non-enemy aim, state 2 or a blocked cursor shows message 15
        // and fires nothing.
        if (checkLine && ((blocked && targetIsEnemy == 0) || Unit.state == 2 || Unit.cursor.delay == 1)) {
            GameScreen.showMessage(15, (byte)0, 0);
            return;
        }
        if (weapon < 2 && Unit.ammo[weapon] > 0) {
            // Cheat 2 leaves ammo untouched and reports 9; otherwise the count drops and the
            // remainder is shown.
            if (GameScreen.isCheatOn(2)) {
                ammoLeft = 9;
            }
            else {
                ammoLeft = --Unit.ammo[weapon];
            }
        }
        if (ammoLeft >= 0) {
            GameScreen.updateMenu(2, weapon, ammoLeft);
            short destX = aimX;
            short destY = aimY;
            // A blocked shot at an enemy is aimed at the enemy itself instead of the cursor.
            if (targetIsEnemy != 0 && blocked) {
                destX = Unit.target.posX;
                destY = Unit.target.posY;
            }
            // The last spawn flag is true when the aim point is within 10 of this member, counting
            // from 16 below the aim.
            if (this.isWithin(destX, destY + 16, 10)) {
                super.spawnProjectile(shotDir, destX, destY, this.sourceId, weapon, true);
            }
            else {
                super.spawnProjectile(shotDir, destX, destY, this.sourceId, weapon, false);
            }
            this.pathIndex = 25;
            this.facing = shotDir;
        }
        else if (weapon == 2) {
            super.spawnProjectile(shotDir, aimX, aimY, this.sourceId, weapon, false);
            this.pathIndex = 50;
        }
    }

    /**
     * Gives the same pending target, or null, to every member.
     */
    public static final void setAllTargets(final Actor pendingTarget) {
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            unit.pendingTarget = pendingTarget;
        }
    }

    /**
     * Advances one member per frame: requested animations first, then input or AI, turning,
     * movement and the companion sprite.
     */
    public final void update() {
        // In state 7 the member skips all movement and animation and only runs the cursor and gun
        // taps.
        if (Unit.state == 7 && Unit.head != null) {
            this.updateCursor();
            // On the gun each tap fires it at the cursor.
            if (GameScreen.consumeKey(262656, true)) {
                Unit.gun.setDirection(17, 0);
                Actor.shootAt(Unit.head, Unit.gun, true, Unit.cursor.posX, Unit.cursor.posY);
            }
            return;
        }
        // A new request in pathIndex switches the body to that group and syncs the companion,
        // taking this whole frame; 20 (hurt) gives the companion 25, 15 (strike) gives it 0, 25
        // (shot) faces both toward facing.
        if (this.pathIndex != -1 && this.delay != this.pathIndex) {
            this.delay = this.pathIndex;
            this.setDirection(this.delay, this.dirIndex);
            if (this.delay == 20) {
                this.anim.delay = 25;
                this.anim.dirIndex = this.dirIndex;
                this.anim.setDirection(this.anim.delay, this.anim.dirIndex);
                return;
            }
            if (this.delay == 15) {
                this.anim.delay = 0;
                this.anim.dirIndex = this.dirIndex;
                this.anim.setDirection(this.anim.delay, this.anim.dirIndex);
                return;
            }
            if (this.delay == 25) {
                this.setDirection(this.delay, this.facing);
                this.anim.setDirection(this.anim.delay, this.facing);
                return;
            }
            this.anim.advanceFrame();
            return;
        }
        this.advanceFrame();
        this.anim.advanceFrame();
        this.pathIndex = -1;
        // Groups 15 to 567 are one-shots: movement waits until the last frame, and a dying unit
        // keeps being nudged with the companion in tow.
        if (this.delay >= 15 && this.delay <= 567) {
            if (!this.atFrameEnd) {
                if (this.delay == 567) {
                    this.nudge();
                    this.anim.posX = this.posX;
                    this.anim.posY = this.posY;
                }
                return;
            }
            // When the death animation ends the body becomes corpse group 569, gets flag 0x1000000
            // and leaves the base list.
            if (this.delay == 567) {
                this.setDirection(this.delay = 569, this.dirIndex);
                this.flags |= 0x1000000;
                super.removeFromList();
                if (GameScreen.activeActor == this) {
                    GameScreen.activeActor = null;
                }
                return;
            }
        }
        // The screen's active actor only idles in group 35 and strikes back at random: a remainder
        // of 9 out of -9..9, 1 of 19 outcomes.
        if (GameScreen.activeActor == this && this.atFrameEnd) {
            this.pathIndex = 35;
            this.anim.delay = 35;
            this.anim.setDirection(this.anim.delay, this.anim.dirIndex);
            if (GameScreen.random.nextInt() % 10 > 8) {
                this.applyOrder(this.pendingTarget, 2);
            }
            return;
        }
        final boolean isLeader = this.index == 0;
        int action;
        // Every other tick, the leader and ungrouped followers face the cursor, or lastTarget
        // while attacking.
        if ((isLeader || !Unit.grouped) && 0 == (GameScreen.tickCounter & 0x1)) {
            this.dirIndex = GameScreen.directionCode(8, ((Unit.attacking && Unit.lastTarget != null) ? Unit.lastTarget.posX : Unit.cursor.posX) - this.posX, ((Unit.attacking && Unit.lastTarget != null) ? Unit.lastTarget.posY : Unit.cursor.posY) - this.posY);
        }
        if (isLeader) {
            action = this.processInput();
        }
        else {
            action = this.updateAi();
        }
        // Mode 4 ends in hold mode 5 when the line-up spot is reached or unreachable; the squad
        // leaves grouping and faces moveDir.
        if (4 == this.mode) {
            if (this.isWithin(this.targetPos[0], this.targetPos[1], 4) || (action = GameScreen.findPathDirection(this, this.targetPos[0], this.targetPos[1], this.targetCell)) < 0) {
                this.mode = 5;
                Unit.state = 0;
                GameScreen.flags[6] = 0;
                Unit.grouped = false;
                this.anim.dirIndex = Unit.moveDir;
            }
        }
        else if (5 == this.mode) {
            // A holding member counts as in cover only while no animation is requested, and then
            // idles in group 35.
            if (-1 == this.pathIndex) {
                this.inCover = true;
                this.anim.delay = (this.delay = 35);
            }
            else {
                this.inCover = false;
                this.anim.delay = 0;
            }
        }
        this.velY = 0;
        this.velX = 0;
        // Movement is skipped on the gun and in state 2, where input moves only the cursor.
        if (action >= 0 && 0 == (this.flags & 0x80000) && Unit.state != 2) {
            this.reverseDir = (action + 4) % 8;
            boolean isTurning = false;
            this.anim.dirIndex = (byte)action;
            // A turn of 3 to 5 steps from the current facing uses the turning walk frames.
            final int turn = (this.dirIndex > action) ? (this.dirIndex - action) : (action - this.dirIndex);
            if (turn > 2 && turn < 6) {
                isTurning = true;
            }
            if (Unit.grouped) {
                this.delay = 10;
                this.anim.delay = (isTurning ? 30 : 20);
            }
            else {
                this.delay = ((isLeader && Unit.state == 3) ? 40 : 5);
                this.anim.delay = (isTurning ? 15 : 10);
            }
            // Grouped members walk at half speed unless over 50 from the leader, which also drops
            // their target and forces a formation recompute next frame.
            int speedShift = Unit.grouped ? 1 : 0;
            if (Unit.grouped && GameScreen.approxDistance(Unit.head.posX - this.posX, Unit.head.posY - this.posY) > 50) {
                this.pendingTarget = null;
                speedShift = 0;
                this.formationTimer = 20;
            }
            // Even directions move 4 per frame, odd ones 3; grouped, these become 2 and 1.
            final int speed = ((action & 0x1) == 0x0) ? 4 : 3;
            this.velX = (byte)(Actor.stepX[action] * speed >> speedShift);
            this.velY = (byte)(Actor.stepY[action] * speed >> speedShift);
            if (!this.move(false, true)) {
                this.velY = 0;
                this.velX = 0;
            }
            this.anim.posX = this.posX;
            this.anim.posY = this.posY;
        }
        // Standing still resets animation unless in cover; the leader idles in group 40 in state
        // 3.
        if (this.velX == 0 && this.velY == 0) {
            this.anim.dirIndex = this.dirIndex;
            if (!this.inCover) {
                this.anim.delay = 0;
                this.delay = ((isLeader && Unit.state == 3) ? 40 : 0);
            }
            this.reverseDir = -1;
        }
        // While attacking, the leader faces lastTarget in group 30; animIndex -1 is set before
        // setDirection.
        if (Unit.attacking && isLeader) {
            this.dirIndex = GameScreen.directionCode(8, Unit.lastTarget.posX - this.posX, Unit.lastTarget.posY - this.posY);
            this.animIndex = -1;
            this.setDirection(30, this.dirIndex);
        }
        else {
            this.setDirection(this.delay, this.dirIndex);
        }
        this.anim.setDirection(this.anim.delay, this.anim.dirIndex);
    }

    /**
     * Leader logic: cursor input, pending strikes, fire and group keys, then order progress by
     * mode; returns a direction to walk or -1.
     */
    public final int processInput() {
        int action = -1;
        // When playerControl is set, the leader also handles cursor input in this frame.
        if (Unit.playerControl) {
            this.updateCursor();
        }
        // A pending strike is applied unless the cursor shows blocked; it ends the current order
        // and starts the 5-frame cooldown.
        if (this.pendingTarget != null) {
            if (Unit.cursor.delay != 1) {
                this.applyOrder(this.pendingTarget, Unit.attackMode);
                // A striking leader in mode 1 puts the whole squad idle.
                if (this.mode == 1) {
                    setModeAll((byte)3);
                }
                Unit.marker.flags &= 0xFFFFFDFF;
                Unit.cooldown = 5;
                Unit.orderFlags = 0;
                Unit.lastTarget = null;
            }
            else {
                GameScreen.showMessage(15, (byte)0, 0);
            }
        }
        else if (Unit.cooldown > 0) {
            Unit.cooldown--;
        }
        // Key 8192 fires lane 0 and key 2048 lane 1 at the cursor; either cancels the current
        // order.
        if (GameScreen.consumeKey(8192, true)) {
            fireWeapon(this.dirIndex, Unit.cursor.posX, Unit.cursor.posY, (byte)0, true);
            Unit.orderFlags = 0;
            Unit.lastTarget = null;
        }
        else if (GameScreen.consumeKey(2048, true)) {
            fireWeapon(this.dirIndex, Unit.cursor.posX, Unit.cursor.posY, (byte)1, true);
            Unit.orderFlags = 0;
            Unit.lastTarget = null;
        }
        else if (Unit.count > 1 && GameScreen.consumeKey(128, true) && !this.inCover) {
            // Grouping can only be toggled with more than one member and while not in cover;
            // followers then switch between mode 6 and mode 1.
            Unit.grouped = !Unit.grouped;
            for (Unit node = Unit.head.next; node != null; node = node.next) {
                // Resetting groupTicks delays enemy scans by 6 frames; formationTimer 20 makes
                // every follower recompute its spot on its next frame.
                Unit.groupTicks = 0;
                node.formationTimer = 20;
                node.mode = (byte)(Unit.grouped ? 6 : 1);
            }
        }
        switch (this.mode) {
            case 1: {
                // Charging: walk until within 16 of lastTarget, then deliver the leader's mode-5
                // blow, end state 0 and regroup.
                if (Unit.attacking) {
                    if (Unit.lastTarget != null && !this.isWithin(Unit.lastTarget.posX, Unit.lastTarget.posY, 16)) {
                        action = GameScreen.findPathDirection(this, Unit.lastTarget.posX, Unit.lastTarget.posY, Unit.lastTarget.cellPos);
                        break;
                    }
                    Unit.state = 0;
                    Unit.orderFlags &= 0xFFFFFFFE;
                    regroup();
                    Unit.marker.flags &= 0xFFFFFDFF;
                    this.applyOrder(Unit.lastTarget, 5);
                    Unit.attacking = false;
                }
                else {
                    // On arrival within 8, bit 0x400 lines the squad up along lastTarget if it has
                    // room, otherwise the order is dropped and the squad regroups.
                    if (this.isWithin(this.targetPos[0], this.targetPos[1], 8)) {
                        if ((Unit.orderFlags & 0x400) != 0x0) {
                            if (hasRoomFor(Unit.lastTarget, Unit.moveDir)) {
                                // line the squad up along the target
                                for (Unit node = Unit.head; node != null; node = node.next) {
                                    node.targetPos[0] = (short)(Unit.orderVector[0] - node.index * Unit.orderVector[2]);
                                    node.targetPos[1] = (short)(Unit.orderVector[1] - node.index * Unit.orderVector[3]);
                                    final byte[] cell = GameScreen.locateRooms(node.targetPos[0], node.targetPos[1], Unit.head.cellPos);
                                    node.targetCell[0] = cell[0];
                                    node.targetCell[1] = cell[1];
                                }
                                Unit.orderDir = Unit.moveDir;
                                Unit.orderFlags &= 0xFFFFFBFF;
                                setModeAll((byte)4);
                            }
                            else {
                                Unit.orderFlags &= 0xFFFFFBFE;
                                regroup();
                            }
                        }
                        else {
                            Unit.orderFlags &= 0xFFFFFFFE;
                            regroup();
                        }
                        break;
                    }
                    // While the goal is reachable, keep walking; an unreachable goal cancels the
                    // order and regroups.
                    if ((action = GameScreen.findPathDirection(this, this.targetPos[0], this.targetPos[1], this.targetCell)) >= 0) {
                        break;
                    }
                    Unit.orderFlags = 0;
                    regroup();
                    break;
                }
                break;
            }
            // Idle leader with an order still pending: run its timed action, its fire or its
            // regroup.
            case 3: {
                if (Unit.orderFlags != 0) {
                    if ((Unit.orderFlags & 0x40) != 0x0) {
                        // actionTimer is -1 right after tryMoveTo; the first pass arms it, 120
                        // frames for type 5 and 10 for a type with status 0, and later passes
                        // count it down to finishing the target.
                        if (Unit.actionTimer < 0 && Unit.lastTarget.typeId != 20 && Unit.lastTarget.typeId != 19) {
                            if (Unit.lastTarget.typeId == 5) {
                                Unit.actionTimer = (Unit.actionDuration = 120);
                                // A type-5 target with attrs[12] >= 0 sets flag 0x10 on the object
                                // at that index when its timer starts.
                                if (Unit.lastTarget.attrs[12] >= 0) {
                                    GameScreen.objects[Unit.lastTarget.attrs[12]].flags |= 0x10;
                                }
                            }
                            else if (Unit.lastTarget.phase == 0) {
                                Unit.actionTimer = (Unit.actionDuration = 10);
                            }
                            if (Unit.lastTarget.typeId != 7) {
                                Actor.activeList.addElement(Unit.lastTarget);
                            }
                        }
                        else if (--Unit.actionTimer < 0) {
                            Unit.orderFlags &= 0xFFFFFFBF;
                            Unit.lastTarget.die(true);
                            Unit.lastTarget = null;
                            GameScreen.flags[10] = 0;
                        }
                        else {
                            GameScreen.flags[10] = Unit.actionTimer;
                        }
                    }
                    else if ((Unit.orderFlags & 0x4) != 0x0) {
                        // The aim point is 50 past the leader's goal along moveDir; facing 0
                        // raises it by 34, and a wall on the way stops it at the hit point.
                        short aimX = (short)(this.targetPos[0] + Actor.stepX[Unit.moveDir] * 50);
                        short aimY = (short)(this.targetPos[1] + Actor.stepY[Unit.moveDir] * 50);
                        final byte aimDir = GameScreen.directionCode(8, aimX - this.posX, aimY - this.posY);
                        if (aimDir == 0) {
                            aimY -= 34;
                        }
                        if (GameScreen.traceLine(this.targetPos[0], this.targetPos[1], aimX, aimY, 6, 255, Actor.hitPoint)) {
                            aimX = (short)Actor.hitPoint[0];
                            aimY = (short)Actor.hitPoint[1];
                        }
                        // Bits 0x4 and 0x8 choose the weapon: 0x4 gives lane 0 and 0x8 gives lane 1
                        // after the shift right by 3; 0xC gives 1.
                        fireWeapon(aimDir, aimX, aimY, (byte)((Unit.orderFlags & 0xC) >> 3), false);
                        Unit.orderFlags &= 0xFFFFFFF3;
                        setModeAll((byte)3);
                    }
                    else if ((Unit.orderFlags & 0x100) != 0x0) {
                        Unit.orderFlags &= 0xFFFFFEFF;
                        regroup();
                    }
                }
                break;
            }
            // A leader left in grouped mode 6 is reset to idle.
            case 6: {
                this.mode = 3;
                break;
            }
        }
        return action;
    }

    /**
     * Follower logic by mode: strike or scan for enemies, follow prev, reach formation spots;
     * returns a direction to walk or -1.
     */
    public final int updateAi() {
        int action = -1;
        // Ungrouped followers strike their pending target unless the cursor shows blocked.
        if (this.pendingTarget != null && !Unit.grouped && Unit.cursor.delay != 1) {
            this.applyOrder(this.pendingTarget, Unit.attackMode);
            Unit.cooldown = 5;
        }
        // Grouped followers rescan each frame after 6 ticks; findNearestTarget keeps the current
        // target unless a closer equal-or-higher one exists.
        if (Unit.grouped && Unit.groupTicks > 5) {
            this.pendingTarget = this.findNearestTarget(this.pendingTarget);
        }
        switch (this.mode) {
            case 1: {
                // Mode 1 trails the member ahead to within 16; when grouped, it turns to its
                // formation facing every 51 steps.
                if (!this.isWithin(this.prev.posX, this.prev.posY, 16)) {
                    action = GameScreen.findPathDirection(this, this.prev.posX, this.prev.posY, this.prev.cellPos);
                    if (Unit.grouped && ++this.stepCounter > 50) {
                        this.stepCounter = 0;
                        this.dirIndex = Actor.wrapDir(Unit.head.dirIndex, Unit.directionTable[Unit.count][this.index]);
                        break;
                    }
                    break;
                }
                break;
            }
            case 2: {
                // Mode 2 walks to its formation spot until within 12 or unreachable, then idles.
                if (!this.isWithin(this.targetPos[0], this.targetPos[1], 12) && (action = GameScreen.findPathDirection(this, this.targetPos[0], this.targetPos[1], this.targetCell)) >= 0) {
                    break;
                }
                this.mode = 3;
                break;
            }
            case 3: {
                if (Unit.grouped) {
                    this.mode = 6;
                }
                break;
            }
            case 6: {
                // Close enough (under 135 with a clear line), it strikes every second frame with a
                // random mode 1 to 4 and faces the enemy; otherwise it paths toward it.
                if (this.pendingTarget != null && !Unit.attacking) {
                    if (GameScreen.approxDistance(this.pendingTarget.posX - this.posX, this.pendingTarget.posY - this.posY) >= 135 || GameScreen.traceLine(this.posX, this.posY, this.pendingTarget.posX, this.pendingTarget.posY, 6, 55, Actor.hitPoint)) {
                        action = GameScreen.findPathDirection(this, this.pendingTarget.posX, this.pendingTarget.posY, this.pendingTarget.cellPos);
                    }
                    else {
                        if (++this.shotCounter >= 2) {
                            this.shotCounter = 0;
                            this.applyOrder(this.pendingTarget, 1 + Math.abs(GameScreen.random.nextInt()) % 4);
                        }
                        this.dirIndex = GameScreen.directionCode(8, this.pendingTarget.posX - this.posX, this.pendingTarget.posY - this.posY);
                    }
                    // When striking in range the action stays -1, so the target is dropped each
                    // time and found again by the next scan.
                    if (this.pendingTarget.phase == 1 || action < 0) {
                        this.pendingTarget = null;
                    }
                    break;
                }
                // The wobble changes every 51 frames and runs 0, 1, 0, -1, 0, 1 as wobbleStep
                // flips at the ends.
                if (++this.stepCounter > 50) {
                    this.stepCounter = 0;
                    this.wobble += this.wobbleStep;
                    if (this.wobble > 1 || this.wobble < -1) {
                        this.wobble = 0;
                        this.wobbleStep = -this.wobbleStep;
                    }
                }
                // The formation offset is taken from the companion sprite's direction, not the
                // body facing.
                final byte formationDir = Actor.wrapDir(Unit.head.anim.dirIndex, Unit.directionTable[Unit.count][this.index]);
                // Followers recompute their formation spot only every 21 frames; setting
                // formationTimer to 20 elsewhere forces a recompute on the next frame.
                if (++this.formationTimer > 20) {
                    this.formationTimer = 0;
                    this.moveTowards(Unit.head.posX - Actor.stepX[Unit.head.dirIndex] * 12, Unit.head.posY - Actor.stepY[Unit.head.dirIndex] * 12, formationDir);
                }
                // If the formation spot is unreachable, the follower trails the member ahead
                // instead.
                if (!this.isWithin(this.targetPos[0], this.targetPos[1], 8) && (action = GameScreen.findPathDirection(this, this.targetPos[0], this.targetPos[1], this.targetCell)) < 0 && !this.isWithin(this.prev.posX, this.prev.posY, 16)) {
                    action = GameScreen.findPathDirection(this, this.prev.posX, this.prev.posY, this.prev.cellPos);
                }
                final byte wantedDir = Actor.wrapDir(formationDir, this.wobble);
                if (wantedDir != this.dirIndex) {
                    // turn one step the shorter way round
                    final int delta = wantedDir - this.dirIndex;
                    int step = 0;
                    step = ((delta > 4 || delta < -4) ? ((delta > 0) ? -1 : 1) : ((delta > 0) ? 1 : -1));
                    this.dirIndex = Actor.wrapDir(this.dirIndex, step);
                    break;
                }
                break;
            }
        }
        return action;
    }

    /**
     * Draws the member only when free scroll is on or tile flag 32 is clear under it; the
     * companion goes first, beneath the body.
     */
    public final void paint(final Graphics graphics) {
        if (GameScreen.freeScroll || GameScreen.getTileFlags(this.posX, this.posY, true, 32) == 0) {
            boolean renderBase = true;
            // The companion is hidden after frame 0 of group 30 and after frame 1 of group 25, and
            // always once health is 0.
            if ((this.delay == 30 && this.frameStep > 0) || (this.delay == 25 && this.frameStep > 1)) {
                renderBase = false;
            }
            if (this.health > 0 && renderBase) {
                this.anim.drawFrame(graphics, false);
            }
            this.drawFrame(graphics, false);
        }
    }

    public static final void setModeAll(final byte newMode) {
        for (Unit unit = Unit.head; unit != null; unit = unit.next) {
            unit.mode = newMode;
            // Modes 4 and 5 are the hold stances; isNearOrder uses inCover to block hits coming
            // from the held direction.
            unit.inCover = (newMode == 4 || newMode == 5);
        }
    }

    /**
     * Picks order bits from the target type; no target, or an unlisted type, gives just the active
     * bit 1.
     */
    private static void setOrderFromTarget() {
        Unit.orderFlags = 1;
        if (Unit.target != null) {
            switch (Unit.target.typeId) {
                case 3: {
                    Unit.orderFlags = 97;
                    return;
                }
                case 5: {
                    Unit.orderFlags = 81;
                    return;
                }
                case 7: {
                    Unit.orderFlags = 67;
                    return;
                }
                case 12: {
                    Unit.orderFlags = 1025;
                    break;
                }
                case 19:
                case 20: {
                    Unit.orderFlags = 65;
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Tries to send the leader to (x, y) or to a spot chosen by the target type; on success it
     * records the order and puts every member in mode 1.
     */
    public static final boolean tryMoveTo(short x, short y) {
        if (Unit.cooldown > 0) {
            return false;
        }
        // The blocked-cursor refusal applies only when overlayState is 0.
        if (Unit.cursor.delay == 1 && GameScreen.overlayState == 0) {
            GameScreen.showMessage(15, (byte)0, 0);
            return false;
        }
        final byte[] cell;
        // A plain move needs a path from the leader to the point; moveDir becomes the leader's
        // facing.
        if (Unit.target == null) {
            cell = GameScreen.locateRooms(x, y, null);
            if (GameScreen.findPathDirection(Unit.head, x, y, cell) == -1) {
                GameScreen.showMessage(15, (byte)0, 0);
                return false;
            }
            Unit.head.targetPos[0] = x;
            Unit.head.targetPos[1] = y;
            Unit.moveDir = (byte)Unit.head.dirIndex;
        }
        else {
            switch (Unit.target.typeId) {
                case 7: {
                    // Tapping the same door again with both ammo lanes empty is refused; otherwise
                    // doors go on to the spot code below.
                    if (Unit.target == Unit.lastTarget && Unit.ammo[0] == 0 && Unit.ammo[1] == 0) {
                        return false;
                    }
                }
                // falls through
                case 3:
                case 5: {
                    // attrs[7] is the side to stand on; the spot is that many pixels out from the
                    // target along it.
                    Unit.moveDir = (byte)Unit.target.attrs[7];
                    if (Unit.target.typeId == 7) {
                        // Straight directions (multiples of 4) stand 32 pixels off, diagonals 16,
                        // and diagonals are also shifted up by a tile.
                        final int spacing = (Unit.moveDir % 4 == 0) ? 32 : 16;
                        Unit.head.targetPos[0] = (short)(Unit.target.posX + Actor.stepX[Unit.moveDir] * spacing);
                        Unit.head.targetPos[1] = (short)(Unit.target.posY + Actor.stepY[Unit.moveDir] * spacing);
                        if (Unit.moveDir % 4 != 0) {
                            Unit.head.targetPos[1] -= GameScreen.tileSize;
                        }
                    }
                    else {
                        // Types 3 and 5 cannot be ordered twice in a row.
                        if (Unit.target == Unit.lastTarget) {
                            return false;
                        }
                        Unit.head.targetPos[0] = (short)(Unit.target.posX + Actor.stepX[Unit.moveDir] * 16);
                        Unit.head.targetPos[1] = (short)(Unit.target.posY + Actor.stepY[Unit.moveDir] * 16);
                    }
                    // moveDir is flipped to face the target, since the position is taken on its
                    // side given by attrs[7].
                    Unit.moveDir = Actor.wrapDir(Unit.moveDir, 4);
                    break;
                }
                case 12: {
                    // Type 12 is refused when it was the last type-12 target and the leader is
                    // already in cover there.
                    if (Unit.target.sourceId == Unit.lastTargetId && Unit.head.inCover) {
                        return false;
                    }
                    // attrs[2] gives the direction and attrs[3] the offset: along y for directions
                    // that are multiples of 4, along x otherwise.
                    Unit.moveDir = (byte)Unit.target.attrs[2];
                    if (Unit.moveDir % 4 == 0) {
                        Unit.head.targetPos[0] = Unit.target.posX;
                        Unit.head.targetPos[1] = (short)(Unit.target.posY + Unit.target.attrs[3]);
                        break;
                    }
                    Unit.head.targetPos[0] = (short)(Unit.target.posX + Unit.target.attrs[3]);
                    Unit.head.targetPos[1] = Unit.target.posY;
                    break;
                }
                case 19:
                case 20: {
                    Unit.head.targetPos[0] = Unit.target.posX;
                    Unit.head.targetPos[1] = Unit.target.posY;
                    break;
                }
                default: {
                    Unit.head.targetPos[0] = x;
                    Unit.head.targetPos[1] = y;
                    break;
                }
            }
            // An unreachable spot still records its cell in the leader's targetCell before the
            // refusal.
            cell = GameScreen.locateRooms(Unit.head.targetPos[0], Unit.head.targetPos[1], null);
            if (GameScreen.findPathDirection(Unit.head, Unit.head.targetPos[0], Unit.head.targetPos[1], cell) == -1) {
                Unit.head.targetCell[0] = cell[0];
                Unit.head.targetCell[1] = cell[1];
                GameScreen.showMessage(15, (byte)0, 0);
                return false;
            }
            if (Unit.target.typeId == 12) {
                Unit.lastTargetId = Unit.target.sourceId;
            }
        }
        // Places the marker for the new order using the current cursor frame.
        setCursorState(true, Unit.cursor.delay);
        // A target whose timer was running is taken out of activeList before lastTarget is
        // replaced, so it does not stay listed as busy.
        if (Unit.actionTimer > 0) {
            Actor.activeList.removeElement(Unit.lastTarget);
        }
        Unit.lastTarget = Unit.target;
        GameScreen.flags[10] = 0;
        // actionTimer -1 lets processInput arm the timer afresh for the new target.
        Unit.actionTimer = -1;
        Unit.moveQueued = false;
        // Mode 1 for every member also clears inCover, so a held line breaks up.
        setModeAll((byte)1);
        Unit.head.targetCell[0] = cell[0];
        Unit.head.targetCell[1] = cell[1];
        return true;
    }

    /**
     * Lays out a line-up along one side of actor and reports whether the squad fits, at 16 pixels
     * per member.
     */
    public static final boolean hasRoomFor(final Actor actor, final byte direction) {
        boolean fits = true;
        // The start point is reset to -1 here but is always written again below; the layout is
        // written even when the squad does not fit.
        Unit.orderVector[1] = -1;
        Unit.orderVector[0] = -1;
        final short[] bounds = actor.getBounds();
        final short side = actor.attrs[4];
        int span;
        // Direction bit 0x2 clear spreads the line along x, set spreads it along y; attrs[4] picks
        // the end to start from and the sign of the step.
        if ((direction & 0x2) == 0x0) {
            span = bounds[2] - bounds[0];
            // Bounds 0..96 with 3 members and side 1: start 96 - (32>>1) = 80, step 32, and span
            // 96 is at least 48, so it fits.
            Unit.orderVector[0] = (short)(((side > 0) ? bounds[2] : bounds[0]) - side * ((bounds[2] - bounds[0]) / Unit.count >> 1));
            Unit.orderVector[1] = Unit.head.targetPos[1];
            Unit.orderVector[2] = (short)(side * (bounds[2] - bounds[0]) / Unit.count);
            Unit.orderVector[3] = 0;
        }
        else {
            span = bounds[3] - bounds[1];
            Unit.orderVector[0] = Unit.head.targetPos[0];
            Unit.orderVector[1] = (short)(((side > 0) ? bounds[3] : bounds[1]) - side * ((bounds[3] - bounds[1]) / Unit.count >> 1));
            Unit.orderVector[2] = 0;
            Unit.orderVector[3] = (short)(side * (bounds[3] - bounds[1]) / Unit.count);
        }
        if (span < Unit.count * 16) {
            fits = false;
        }
        return fits;
    }

    /**
     * Tells whether a hit from the given direction comes from the held side.
     */
    public final boolean isNearOrder(final int direction) {
        int wrapped;
        if (Unit.orderDir == 0 && direction == 7) {
            wrapped = -1;
        }
        else {
            wrapped = direction;
        }
        // This is true only while in cover and when the attacker's direction is within one step of
        // orderDir; direction 7 is mapped to -1 so that it counts as next to 0.
        return this.inCover && wrapped <= Unit.orderDir + 1 && wrapped >= Unit.orderDir - 1;
    }

    /**
     * Returns the closest living enemy within 135 for which distanceIfClear gives a result, or the
     * given target when none beats it.
     */
    public final Actor findNearestTarget(Actor best) {
        // 10000 acts as an upper bound, so any enemy distanceIfClear reports becomes the first
        // choice.
        int bestDistance = 10000;
        for (int i = 0; i < GameScreen.activeSprites.size(); ++i) {
            final Actor actor = (Actor)GameScreen.activeSprites.elementAt(i);
            // Only enemies whose attrs[14] is at least that of the current target are considered,
            // so a target is only replaced by an equal or higher one; the closest qualifying one
            // within 135 wins.
            if (actor.typeId == 0 && actor.health > 0 && (best == null || best.attrs[14] <= actor.attrs[14])) {
                final int distance = this.distanceIfClear(actor, bestDistance, 1, 135);
                if (distance >= 0 && distance < bestDistance) {
                    bestDistance = distance;
                    best = actor;
                }
            }
        }
        return best;
    }

    /**
     * After the base call, splits animIndex into group and direction as initState does, and gives
     * the companion walk group 10 for body groups 5 and 45, else 0.
     */
    public final void setAnimation(final int animIndex, final int frame, final int x, final int y) {
        super.setAnimation(animIndex, frame, x, y);
        this.delay = (this.animIndex / 5) * 5;
        this.dirIndex = (byte)(this.animIndex - this.delay);
        if ((this.flags & 0x1) != 0x0) {
            this.dirIndex = (byte)(8 - this.dirIndex);
        }
        this.anim.setDirection((this.delay == 5 || this.delay == 45) ? 10 : 0, this.dirIndex);
        this.anim.setAnimation(this.anim.animIndex, frame, x, y);
    }

    /**
     * Puts the leader on the gun: mode 8, state 7, gun health as its own, and cursor frame 15.
     */
    public static final void mountGun() {
        Unit.head.mode = 8;
        Unit.state = 7;
        // Flag 0x200 on the leader is cleared as it mounts.
        Unit.head.flags &= 0xFFFFFDFF;
        // 0x80000 marks the leader as on the gun; input, movement and firing all check
        // this bit.
        Unit.head.flags |= 0x80000;
        Unit.head.health = Unit.gun.health;
        Unit.cursor.delay = 15;
        Unit.marker.flags &= 0xFFFFFDFF;
        GameScreen.updateMenu(0, 0, 0);
        GameScreen.updateMenu(4, 0, Unit.head.health);
    }

    /**
     * Cuts the squad back to the leader alone: followers lose their health and grid links, the
     * leader gets slot 0, ammo is emptied and state goes to 3.
     */
    public static final void resetList() {
        for (Unit node = Unit.head.next; node != null; node = node.next) {
            node.health = 0;
            node.unlinkFromGrid();
        }
        // Followers are dropped without removeFromList, so their links and slots are left as they
        // were.
        Unit.head.next = null;
        Unit.count = 1;
        Unit.head.slot = 0;
        Unit.grouped = false;
        Unit.state = 3;
        Unit.ammo[0] = 0;
        Unit.ammo[1] = 0;
        Unit.slotIds[0] = Unit.head.sourceId;
        Unit.nextSlot = 1;
        GameScreen.updateMenu(7, 0, 0);
    }

    static {
        Unit.skipInput = false;
        Unit.moveQueued = false;
        // directionTable rows are indexed by squad size 0..4 and columns by index; each entry is a
        // turn from the facing given to wrapDir.
        directionTable = new byte[][] { { 0 }, { 0 }, { 0, 4 }, { 0, 3, 5 }, { 0, 2, 6, 4 } };
        Unit.groupTicks = 0;
        // lastTargetId -1 starts with no type-12 target recorded.
        Unit.lastTargetId = -1;
        Unit.orderVector = new short[4];
        // orderDir -1 puts the blocked range at -2..0 until a line-up sets it.
        Unit.orderDir = -1;
    }
}
