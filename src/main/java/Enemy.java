/*
 * Runs the AI, movement, drawing and damage handling of one hostile actor. Each tick, update
 * refreshes shared static scratch fields (detectRange, attackRange, typeIndex, movePattern,
 * moveClass, aggressive) and picks an action from state: sleeping or patrolling, noticing, chasing
 * through approachTarget, walking to a post, or being dazed or dying. It then turns the chosen
 * delay code into a one-step velocity and an animation. findTarget and tryShoot read those
 * statics, and loadTargetInfo fills activeInfo, so they depend on being called after the refresh
 * in the same tick. handleMessage and takeDamage wake the enemy and pass alerts on, and
 * saveState/restoreState copy the per-instance AI fields through savedState.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy extends Actor {
	/**
	 * Row 0 of typeStats; getBounds compares attrs[14] with it, and update and tryShoot compare
	 * typeIndex with it.
	 */
	static final int TYPE_SOLDIER = 0;

	/**
	 * Values of movePattern, taken from the low four bits of attrs[7]; the code also tests 3 and 5
	 * directly, and flag 0x80000 forces WALK_MODE.
	 */
	static final int WALK_MODE = 1;
	static final int PATROL_MODE = 2;
	static final int IDLE_MODE = 4;

	/**
	 * Values of state: update's switch handles SLEEP through DAZE_END while health is positive,
	 * and handles DYING and DEAD in its health <= 0 branch.
	 */
	static final int STATE_SLEEP = 0;
	static final int STATE_NOTICE = 1;
	static final int STATE_CHASE = 2;
	static final int STATE_DELAY = 11;
	static final int STATE_DAZE = 13;
	static final int STATE_DAZE_END = 14;
	static final int STATE_RELOAD = 15;
	static final int STATE_DYING = 0x11;
	static final int STATE_DEAD = 0x12;

	/**
	 * Capacity of each of recentA and recentB; rememberTarget drops further entries once a buffer
	 * holds this many.
	 */
	static final int TARGET_RECORD_MAX = 10;
	/**
	 * A 0x400 hit sets dazeTicks to this value; update turns the facing one notch every fourth
	 * tick, so a full daze gives 50 turns.
	 */
	static final int TIME_DAZED = 200;

	/**
	 * Counts live enemies whose bounds overlapped viewBounds during update; runScript command 11
	 * reads it and resets it to 0.
	 */
	public static int sightCount = 0;
	/**
	 * Counts only the on-screen enemies that are also awake and not dazed.
	 */
	public static int chaseCount = 0;

	// 種類別: 発見距離, 射程, 攻撃アニメ, 威力, 装填時間, 反応時間, 連続攻撃上限
	public static final short[][] typeStats = {
		{ 300, 300, 40, 200, 100, 10, 32767 },
		{ 160, 125, 10, 20, 5, 10, 6 },
		{ 300, 300, 10, 100, 40, 40, 32767 },
		{ 160, 187, 10, 20, 5, 10, 6 },
		{ 180, 125, 25, 200, 50, 10, 32767 },
		{ 180, 125, 25, 200, 50, 10, 32767 },
		{ 160, 160, 10, 30, 12, 10, 6 },
	};

	// 巡回パターンごとの移動方向
	public static final byte[][] patrolDirs = new byte[][] {
		new byte[] {
			3, 7
		},
		new byte[] {
			2, 6, 4, 0
		},
		new byte[] {
			4, 0, 6, 2, 0, 4, 2, 6
		},
		new byte[] {
			2, 4, 6, 0
		},
		new byte[] {
			4, 2, 0, 6
		},
		new byte[] {
			2, 4, 0, 6
		},
		new byte[] {
			4, 2, 6, 0
		},
	};

	// 命中パターン (0 = ダメージなし)
	public static final byte[] patternA = {
		0, 1, 0
	};
	/**
	 * Used instead of patternA when the unit target is in mode 4 or 5 and the cover trace hits;
	 * for types 1 and 3 a 0 entry turns that shot's power to 0, so patternA lands one hit in
	 * three.
	 */
	public static final byte[] patternB = {
		1, 1, 1
	};
	/**
	 * Chosen again by tryShoot on every hit-scan shot; each enemy steps through it with its own
	 * patternPos.
	 */
	public static byte[] activePattern;

	/**
	 * Aim points and reload counts recorded by type-2 enemies in tryShoot, one slot per shot,
	 * until trailCount reaches 6.
	 */
	public static short[] trailX = new short[6];
	public static short[] trailY = new short[6];
	public static short[] trailTimes = new short[6];
	public static int trailCount = 0;

	/**
	 * Static scratch copied from typeStats in update for the enemy being updated, so findTarget
	 * and tryShoot see the values of whichever enemy update last refreshed.
	 */
	public static int detectRange;
	public static int attackRange;
	public static int typeIndex;
	public static int movePattern;
	public static int moveClass;
	/**
	 * True for moveClass 96, movePattern 5 or flag 0x80000; findTarget then searches only within
	 * attackRange, and approachTarget shoots from where the enemy stands without pathing.
	 */
	public static boolean aggressive;
	/**
	 * Static, so only the first type-6 hit-scan shot across all enemies gets power 0.
	 */
	public static boolean firstAttack = true;

	// 弾道テーブル (上位8bit: x, 下位8bit: y)
	public static final int[] arcTable = {
		99, 2147, 4450, 6496, 8797, 10842, 12886, 14673, 16460, 17990,
		19520, 20793, 22065, 23082, 23842, 24601, 25105, 25352, 25600
	};

	/**
	 * Index into GameScreen.objects of the current target, or -1; saveState writes it to both slot
	 * 2 and slot 9.
	 */
	public short targetIndex;
	/**
	 * One of the STATE_ values; saved and restored through savedState slot 1.
	 */
	public int state;
	/**
	 * 0 chases directly, 1 cycles between a post and its anchor, and 2 rides the kind-16 actor;
	 * STATE_NOTICE skips the fixed-post choice when this is 3.
	 */
	public int tactic;

	// パトロール
	public byte stepIndex;

	/**
	 * Position in activePattern for this enemy, starting at a random index drawn from 0 to 2.
	 */
	public int patternPos = Math.abs(GameScreen.random.nextInt()) % 3;
	public int dazeTicks = 0;
	/**
	 * Shared countdown: patrol waits use it, and message 9 sets it to 5 for the notice delay.
	 */
	public int waitTicks;
	/**
	 * Ticks left in the current leg of the tactic-1 cycle; loaded from activeInfo[12] or
	 * activeInfo[13] when the leg ends.
	 */
	public int pauseTicks = 0;
	/**
	 * Set to 15 while noticing and counted down while chasing; paint shows icon 0 while it is
	 * positive.
	 */
	public int alertTicks = 0;
	/**
	 * Ticks before the next shot; tryShoot clamps it to the type's load time and fires when it
	 * drops below 0.
	 */
	public int reloadTicks;
	/**
	 * Shots completed in the current burst; reset to 0 when effectTicks reaches 31.
	 */
	public int burstCount = 0;
	/**
	 * Reset to -1 on each live update; tryShoot sets it to 0 when it targets a unit that is not
	 * GameScreen.activeActor, and tryAttack then skips its head-to-cursor trace.
	 */
	public int attackLock = -1;
	/**
	 * Slot layout matches saveState and restoreState; slot 12 holds pausing as 1 or 0.
	 */
	public int[] savedState = new int[13];

	/**
	 * Cache for linked actors; slot 0 is the result kind, 1 the linked object index, 2 the owning
	 * sourceId, 3 and 4 the post point, 5 and 6 the anchor, and 7 the facing.
	 */
	public static int[] targetInfo = new int[13];
	/**
	 * Cache for fixed posts from extraData; it has the same slots plus 10 to 13 for facing, idle
	 * animation and the two pause lengths.
	 */
	public static int[] cachedInfo = new int[14];
	/**
	 * Points to whichever cache loadTargetInfo filled last; both caches are shared by all enemies,
	 * and slot 2 tells whether the contents belong to the caller.
	 */
	public static int[] activeInfo;

	/**
	 * True while a tactic-1 enemy waits at the anchor; false while it is at or heading to the
	 * post.
	 */
	public boolean pausing;
	/**
	 * -1 when off; otherwise counts up to 31 and then clears itself and burstCount. Both update
	 * and paint advance it.
	 */
	public int effectTicks = -1;

	// ターゲット記録
	public static Actor[] recentA;
	/**
	 * Even worldTicks write into recentA, and findTarget reads recentA on odd ticks, so entries
	 * written on one tick are read on the next.
	 */
	public static int recentACount = 0;
	public static Actor[] recentB;
	public static int recentBCount = 0;

	/**
	 * Anim and facing are decoded from animIndex: 17 gives anim 15 and facing 2. Flag bit 1
	 * mirrors the facing. hp is set again after super.init, which can change it.
	 */
	public final void initState(boolean restoring) {
		// A restore keeps the saved fields and only runs super.initState.
		if (!restoring) {
			flags |= 0x100000;
			delay = animIndex / 5 * 5;
			dirIndex = animIndex - delay;
			if ((flags & 1) == 1) {
				dirIndex = 8 - dirIndex;
			}
			state = STATE_SLEEP;
			targetIndex = -1;
			health = 100;
			if (typeStats[attrs[14]][3] == 30) {
				health = 50;
			}
			super.phase = 0;
			flags |= 0x400;
			// Patrol legs are added to targetX/targetY, so the first leg starts from the spawn
			// point.
			targetX = posX;
			targetY = posY;
		}
		super.initState(restoring);
		if (!restoring) {
			health = 100;
		}
	}

	public final void saveState() {
		// The superclass saves first; restoreState reads the slots back in the same order.
		super.saveState();
		savedState[0] = tactic;
		savedState[1] = state;
		savedState[2] = targetIndex;
		savedState[3] = stepIndex;
		savedState[4] = waitTicks;
		savedState[5] = pauseTicks;
		savedState[6] = reloadTicks;
		savedState[7] = dazeTicks;
		savedState[8] = alertTicks;
		// targetIndex is written again here; restoreState reads slot 9 last, so this copy is the
		// one that takes effect.
		savedState[9] = targetIndex;
		savedState[10] = effectTicks;
		savedState[11] = burstCount;
		if (pausing) {
			savedState[12] = 1;
			return;
		}
		savedState[12] = 0;
	}

	public final void restoreState() {
		// Sets tile flag 8 at the enemy's own cell before restoring, as takeDamage does on death.
		GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 8, true);
		super.restoreState();
		tactic = savedState[0];
		state = savedState[1];
		targetIndex = (short) savedState[2];
		stepIndex = (byte) savedState[3];
		waitTicks = savedState[4];
		pauseTicks = savedState[5];
		reloadTicks = savedState[6];
		dazeTicks = savedState[7];
		alertTicks = savedState[8];
		targetIndex = (short) savedState[9];
		effectTicks = savedState[10];
		burstCount = savedState[11];
		if (savedState[12] == 1) {
			pausing = true;
			return;
		}
		pausing = false;
	}

	/**
	 * @return short[4]{ x1, y1, x2, y2 }
	 */
	public final short[] getBounds() {
		// Box is 20 wide, centred on posX, and reuses the shared hitBox array. With posY 100, a
		// soldier spans y 72 to 96 and other types span 68 to 100.
		hitBox[0] = (short) (this.posX - 10);
		hitBox[2] = (short) (this.posX + 10);
		if (attrs[14] == TYPE_SOLDIER) {
			hitBox[1] = (short) (this.posY - 32 + 4);
			hitBox[3] = (short) (this.posY - 4);
		} else {
			hitBox[1] = (short) (this.posY - 32);
			hitBox[3] = this.posY;
		}
		return hitBox;
	}

	/**
	 * Rates how the player's cursor can hit this enemy (1 blocked, 2 near the body, 3 body, 4
	 * head, 5 melee) and claims Unit.target when the rating beats Unit.attackMode or no target is
	 * held.
	 */
	public final boolean tryAttack() {
		int attackValue = 1;
		boolean targetable = false;

		if (GameScreen.containsPoint(getBounds(), Unit.cursor.posX, Unit.cursor.posY)) {
			targetable = true;
			short srcX = Unit.head.posX;
			short srcY = Unit.head.posY;
			boolean blocked = false;
			// With attackLock 0 the head-to-cursor trace is skipped, so blocked stays false.
			if (attackLock != 0) {
				// The tile probe at the cursor decides whether the trace from the head ends at the
				// cursor or at the enemy's feet.
				if (GameScreen.getTileFlags(Unit.cursor.posX, Unit.cursor.posY, true, 55) <= 1) {
					blocked = GameScreen.traceLine(srcX, srcY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, hitPoint);
				} else {
					blocked = GameScreen.traceLine(srcX, srcY, this.posX, this.posY, 6, 55, hitPoint);
				}
			}
			if (blocked) {
				attackValue = 1;
			} else if (Unit.cursor.posY <= this.posY - 28 && Math.abs(Unit.cursor.posX - this.posX) < 3) {
				attackValue = 4;
			} else {
				attackValue = 3;
			}
		} else if (Unit.state != 1 && Unit.state != 2 && Unit.cursor.isWithin(this.posX, this.posY - 16, 16)
				&& !GameScreen.traceLine(this.posX, this.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, hitPoint)) {
			targetable = true;
			if (attackLock != 0 && GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, hitPoint)) {
				attackValue = 1;
			} else {
				attackValue = 2;
			}
		}
		if (targetable) {
			if (!Unit.ready) {
				int meleeRange;
				if (Unit.state == 2) {
					meleeRange = -1;
				} else if (GameScreen.hasPositiveDirection(this.dirIndex, Unit.head.posX - this.posX, Unit.head.posY - this.posY)) {
					meleeRange = 30;
				} else {
					meleeRange = 30;
				}
				// Melee overrides the other ratings when the head is within range and its line to
				// the cursor is clear; Unit.ready skips this check.
				if (isWithin(Unit.head.posX, Unit.head.posY, meleeRange)
						&& !GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, hitPoint)) {
					attackValue = 5;
				}
			}
			// A strictly higher rating is needed to replace a held target, so on a tie the enemy
			// checked first keeps it.
			if (attackValue > Unit.attackMode || null == Unit.target) {
				Unit.target = this;
				Unit.attackMode = (byte) attackValue;
				// The target is still claimed, but mode 0 is set when the cursor is off the body
				// centre and the line from the head to the cursor is blocked.
				if (!Unit.cursor.isWithin(this.posX, this.posY - 16, 16)
						&& GameScreen.traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, hitPoint)) {
					Unit.attackMode = 0;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Follows the script GameScreen.animFrames[attrs[10]] in 8-byte records: bytes 0-1 and 2-3 are
	 * big-endian x and y, byte 4 the command, byte 6 an object index and byte 7 the hold ticks. It
	 * returns false only for command 3, which lets update carry on with its sleep handling.
	 */
	public final boolean runScript() {
		byte[] script;
		// Until the enemy is within 4 px of the record's point, it pathfinds toward it.
		if (isWithin(targetX, targetY, 4)) {
			script = GameScreen.animFrames[attrs[10]];
			// When holdTicks falls below 0 the next record is loaded; running past the end sets
			// attrs[10] to -1, which stops update calling this.
			if (--holdTicks < 0) {
				if ((dataOffset += 8) >= script.length) {
					attrs[10] = -1;
					return true;
				}
				targetX = (short) (((script[dataOffset + 0] & 0xFF) << 8) | (script[dataOffset + 1] & 0xFF));
				targetY = (short) (((script[dataOffset + 2] & 0xFF) << 8) | (script[dataOffset + 3] & 0xFF));
				holdTicks = (short) (script[dataOffset + 7] & 0xff);
			} else {
				// Commands act on each tick of the hold: 4 and 5 set or clear tile flag 16 over an
				// object's bounds and set its phase to 9 or 0, and 7 returns the enemy to sleep
				// where it stands.
				switch (super.moveMode = script[dataOffset + 4]) {
				case 1:
					delay = 15;
					return true;
				case 3:
					return false;
				case 4:
				case 5: {
					Actor target;
					if ((target = GameScreen.objects[script[dataOffset + 6]]) != null) {
						short[] targetHitBox = target.getBounds();
						GameScreen.setTileFlagsInArea(targetHitBox[0], targetHitBox[1], targetHitBox[2], targetHitBox[3], 16, super.moveMode == 4);
						if (super.moveMode == 4) {
							target.phase = 9;
							return true;
						}
						target.phase = 0;
					}
					return true;
				}
				case 7:
					state = STATE_SLEEP;
					holdTicks = 0;
					stepIndex = 0;
					waitTicks = 0;
					targetX = posX;
					targetY = posY;
					removeFromList();
					return true;
				case 8:
					delay = 1110;
					// Faces 2 or 6 depending on the mirror flag bit 1.
					dirIndex = ((flags & 1) == 0) ? 2 : 6;
					return true;
				case 9:
					delay = 1111;
					// When the pose ends and the link kind is 0, the linked object is given
					// animation 596 once; atFrameEnd is cleared so it is not repeated.
					if (atFrameEnd && loadTargetInfo(false) == 0) {
						atFrameEnd = false;
						Actor unit = GameScreen.objects[activeInfo[1]];
						unit.setDirection(596, unit.dirIndex);
						unit.delay = 596;
					}
					return true;
				case 10:
					super.phase = -1;
					GameScreen.paused = true;
					break;
				case 11:
					// If no enemy was on screen since the last check, the hold ends and a waypoint
					// is added. Otherwise holdTicks++ cancels this tick's decrement, so the enemy
					// holds in place.
					if (sightCount == 0) {
						holdTicks = 0;
						delay = 15;
						GameScreen.addWaypoint(posX, posY, -1);
						return true;
					}
					holdTicks++;
					delay = 5;
					sightCount = 0;
					return true;
				default:
					break;
				}
				delay = 5;
			}
		} else {
			moveTo(targetX, targetY, null, true);
		}
		return true;
	}

	public final void update() {
		advanceFrame();

		// 注目エフェクト更新
		if (effectTicks > -1) {
			effectTicks++;
			if (effectTicks == 31) {
				effectTicks = -1;
				burstCount = 0;
			}
		}

		// The counters feed runScript command 11 and are counted before any early return below.
		if (health > 0 && GameScreen.overlaps(GameScreen.viewBounds, getBounds())) {
			sightCount++;
			if (state != STATE_SLEEP && dazeTicks <= 0) {
				chaseCount++;
			}
		}

		int oldFacing = this.dirIndex;
		// A one-shot animation queued by takeDamage (20, 45 or 584 to 588) takes the place of the
		// AI for this tick.
		if (pathIndex >= 0) {
			this.delay = pathIndex;
			pathIndex = -1;
		} else {
			movePattern = attrs[7] & 0xf;
			moveClass = attrs[15] & 0x70;
			if (health > 0) {
				attackLock = -1;
				typeIndex = attrs[14];
				// Row attrs[14] of typeStats holds, in order: detection range, attack range,
				// attack animation, power, load time, reaction time and burst limit.
				detectRange = typeStats[typeIndex][0];
				attackRange = typeStats[typeIndex][1];

				aggressive = moveClass == 96 || movePattern == 5 || (flags & 0x80000) != 0;
				if ((flags & 0x80000) == 0x80000) {
					// Animation 89 returns before the movement and animation code at the end of
					// this method.
					if (animIndex == 89) {
						return;
					}
					movePattern = WALK_MODE;
					moveClass = 96;
				}
				if (dazeTicks > 0) {
					this.delay = 5;
					// The turn direction is fixed per enemy by the parity of sourceId.
					if ((--dazeTicks & 3) == 0) {
						this.dirIndex = wrapDir(this.dirIndex, (sourceId & 1) != 0 ? 1 : -1);
					}
				} else {
					switch (state) {
					case STATE_SLEEP: {
						Actor target;
						if ((target = findTarget()) != null) {
							targetIndex = target.sourceId;
							// Message 9 sent to itself moves the enemy to STATE_NOTICE and alerts
							// others through relay.
							handleMessage(9, sourceId, sourceId);
							break;
						}
						// Scripts with attrs[11] equal to 10 run only while chasing (see
						// STATE_CHASE); others run only while asleep.
						if (attrs[10] >= 0 && attrs[11] != 10 && runScript()) {
							break;
						}
						if (movePattern == IDLE_MODE) {
							this.delay = 5;
							break;
						}
						if (movePattern == PATROL_MODE) {
							// 巡回パターン
							int patrolIndex = (attrs[7] & 0x70) >> 4;
							// Legs come from patrolDirs[(attrs[7] >> 4) & 7], one direction code
							// per leg, and stepIndex wraps to 0 after the last entry. Each leg
							// moves the goal by attrs[12] in x and attrs[13] in y, following the
							// sign of stepX/stepY.
							if (waitTicks-- == 0) {
								byte nextStep = patrolDirs[patrolIndex][stepIndex++];
								if (stepIndex >= patrolDirs[patrolIndex].length) {
									stepIndex = 0;
								}
								if (stepX[nextStep] < 0) {
									targetX -= attrs[12];
								} else if (stepX[nextStep] > 0) {
									targetX += attrs[12];
								}
								if (stepY[nextStep] < 0) {
									targetY -= attrs[13];
									break;
								}
								if (stepY[nextStep] > 0) {
									targetY += attrs[13];
								}
								break;
							}
							// The count goes below 0 right after a leg is chosen, so the enemy
							// walks until it is within 4 px and then waits 40 ticks before the
							// next leg.
							if (waitTicks < 0) {
								if (isWithin(targetX, targetY, 4)) {
									this.delay = 5;
									waitTicks = 40;
									break;
								}
								this.dirIndex = GameScreen.directionCode(8, targetX - posX, targetY - posY);
								this.delay = 0;
							}
							break;
						}
						this.delay = 5;
						break;
					}
					case STATE_NOTICE:
						// 発見時の軽い硬直
						alertTicks = 15;
						this.delay = 5;
						if (targetIndex >= 0) {
							this.dirIndex = GameScreen.directionCode(8, GameScreen.objects[targetIndex].posX - posX, GameScreen.objects[targetIndex].posY - posY);
						}
						// waitTicks is 5 from message 9, so the enemy turns toward its target for
						// six ticks before picking a tactic.
						if (--waitTicks < 0) {
							// The full reaction time must pass before the first shot.
							reloadTicks = typeStats[typeIndex][5];
							int linkKind;
							// Result 2 (fixed post) starts the reload or back-and-forth cycle
							// unless tactic is 3. Result 1 rides the kind-16 actor, and anything
							// else chases directly.
							if ((linkKind = loadTargetInfo(true)) == 2 && tactic != 3) {
								state = STATE_RELOAD;
								tactic = 1;
								pausing = false;
								pauseTicks = 30;
							} else if (linkKind == 1) {
								state = STATE_DELAY;
								tactic = 2;
							} else {
								state = STATE_CHASE;
								tactic = 0;
							}
							rememberTarget(this);
						}
						break;
					case STATE_CHASE:
						if (alertTicks >= 0) {
							alertTicks--;
						}
						if (attrs[10] >= 0 && attrs[11] == 10 && runScript()) {
							break;
						}
						approachTarget();
						break;
					case STATE_DELAY:
					case STATE_RELOAD: {
						loadTargetInfo(false);
						// Walks to the post (activeInfo[3], activeInfo[4]); moveTo returns 1 on
						// arrival.
						if (moveTo(activeInfo[3], activeInfo[4], null, true) == 1) {
							if (state == STATE_RELOAD) {
								scratch = activeInfo[7];
								this.dirIndex = scratch;
								Actor target;
								if ((target = findTarget()) != null) {
									targetIndex = target.sourceId;
								}
								// 反転して背後も確認
								this.dirIndex = (scratch + 4) % 8;
								Actor rearTarget;
								if ((rearTarget = findTarget()) != null) {
									targetIndex = rearTarget.sourceId;
								}
								// Without a target, the aim point is set 200 px along the post
								// facing, so a later shot has somewhere to go.
								targetX = (short) (activeInfo[3] + stepX[scratch] * 200);
								targetY = (short) (activeInfo[4] + stepY[scratch] * 200);
							}
							state = STATE_CHASE;
							this.delay = 5;
							this.dirIndex = activeInfo[7];
							break;
						}
						Actor newTarget = findTarget();
						// A moveClass-16 enemy on its way to a post gives up and chases when a
						// target is within 50 and in clear line.
						if (moveClass == 16 && newTarget != null && GameScreen.approxDistance(newTarget.posX - posX, newTarget.posY - posY) < 50
								&& !GameScreen.traceLine(newTarget.posX, newTarget.posY, posX, posY, 6, 55, hitPoint)) {
							tactic = 0;
							state = STATE_CHASE;
						}
						break;
					}
					case STATE_DAZE:
						// Walks straight to targetX/targetY without pathfinding; on arrival it
						// plays animation 1112 facing 4.
						if (moveTo(targetX, targetY, null, false) == 1) {
							state = STATE_DAZE_END;
							this.delay = 1112;
							this.dirIndex = 4;
						}
						break;
					case STATE_DAZE_END:
						if (atFrameEnd) {
							state = STATE_CHASE;
							this.delay = 5;
							// A nonzero velY makes selfStep false below, so move applies this push
							// instead of a walking step.
							velY = 20;
						}
						break;
					default:
						break;
					}
				}
			} else {
				if (state == STATE_DEAD) {
					if (atFrameEnd) {
						// attrs[0] counts finished corpse loops; once it passes 126 the corpse
						// leaves both lists.
						attrs[0]++;
						if (attrs[0] > 126) {
							removeFromList();
							activeList.removeElement(this);
						}
					}
					return;
				}
				if (state == STATE_DYING) {
					// When the death animation ends, the corpse pose 582 starts and messages 3, 1
					// and 2 are relayed.
					if (atFrameEnd) {
						GameScreen.paused = true;
						state = STATE_DEAD;
						this.delay = 582;
						flags |= 0x1000000;
						relay(3, sourceId);
						relay(1, sourceId);
						relay(2, sourceId);
					}
					// Movement class 0x20 drops by the stepDY that takeDamage worked out, stopping
					// once stepDY is not positive.
					if ((attrs[15] & 0x70) == 0x20) {
						if (stepDY > 0) {
							posY += stepDY;
						}
					} else {
						nudge();
					}
				}
			}
		}

		int newAnim = this.delay;
		// Delay 5 means standing: soldiers use 35 and other awake types use 30. Delay 15 for a
		// soldier becomes 65.
		if (this.delay == 5) {
			if (typeIndex == TYPE_SOLDIER) {
				newAnim = 35;
			} else if (state != STATE_SLEEP) {
				newAnim = 30;
			}
		} else if (this.delay == 15 && typeIndex == TYPE_SOLDIER) {
			newAnim = 65;
		}

		boolean selfStep;
		// Only when nothing else set a velocity does the enemy take its own step: 3 or 4 px when
		// running (delay 15) and 2 or 1 px when walking (delay 0), by dirIndex parity.
		if (selfStep = (velX == 0 && velY == 0)) {
			int step;
			if (this.delay == 15) {
				step = (this.dirIndex & 1) != 0 ? 3 : 4;
			} else if (this.delay == 0) {
				step = (this.dirIndex & 1) != 0 ? 2 : 1;
			} else {
				step = 0;
				// 向きは1段階ずつ変える
				scratch = this.dirIndex - oldFacing + 8 & 7;
				if (scratch > 4) {
					this.dirIndex = oldFacing - 1;
				} else if (scratch > 0) {
					this.dirIndex = oldFacing + 1;
				}
				this.dirIndex &= 7;
			}
			velX = (byte) (stepX[this.dirIndex] * step);
			velY = (byte) (stepY[this.dirIndex] * step);
		}

		if (velX != 0 || velY != 0) {
			// The second argument is true only for an awake, undazed enemy taking its own step.
			move(true, state != STATE_SLEEP && state != STATE_DAZE && selfStep);
			velY = 0;
			velX = 0;
		}

		setDirection(newAnim, this.dirIndex);
	}

	/**
	 * Returns 1 when within 4 px (delay 5), 0 when a direction was found (delay 15, run) and -1
	 * when none was found (delay 5). With pathfinding, reverseDir stores the opposite direction.
	 */
	public final int moveTo(int tx, int ty, byte[] rooms, boolean pathfind) {
		if (isWithin(tx, ty, 4)) {
			delay = 5;
			reverseDir = -1;
			return 1;
		}
		if (pathfind) {
			if (rooms == null) {
				// Passing null rooms looks them up from the destination.
				rooms = GameScreen.locateRooms(tx, ty, null);
			}
			scratch = GameScreen.findPathDirection(this, tx, ty, rooms);
			reverseDir = scratch + 4 & 7;
		} else {
			scratch = GameScreen.directionCode(8, tx - this.posX, ty - this.posY);
		}
		if (scratch >= 0) {
			this.dirIndex = scratch;
			delay = 15;
			return 0;
		}
		delay = 5;
		return -1;
	}

	// 射点更新
	public final void sweepGunFire() {
		// The gun is the object linked in activeInfo[1]. In its attrs, 12 holds the sweep
		// position, 13 the step, 14 the half-range in shots, 15 the orientation (0, 3, 6 or 9) and
		// 9 a percent scale.
		loadTargetInfo(false);
		Actor gun;
		short[] params;
		short delta = (params = (gun = GameScreen.objects[activeInfo[1]]).attrs)[13];
		short height = params[14];
		params[12] += delta;
		// A shot is fired each time the position lands on a multiple of 5. Past height*5 the step
		// is taken back and its sign flipped: with height 6 and step 5, position 35 goes back to
		// 30 and the step becomes -5.
		if (params[12] % 5 == 0) {
			if (Math.abs(params[12]) > height * 5) {
				short reversed = (short) -delta;
				params[12] += reversed;
				params[13] = reversed;
			}
			// The offset from the centre of the sweep picks an arcTable entry, and its sign
			// mirrors the arc. Height 6 at position 5 gives 1-3 = -2, so entry 2 with multiple -1;
			// posIndex must stay within the 19 entries.
			int posIndex = Math.abs(params[12] / 5) - (height >> 1);
			int signedMultiple = 1;
			if (posIndex < 0) {
				posIndex = -posIndex;
				signedMultiple = -1;
			}
			int newX = 0;
			int newY = 0;
			int startX = activeInfo[5];
			int startY = activeInfo[6] - 27;
			short scale = gun.attrs[9];
			switch (params[15]) {
			case 0:
				// Each entry packs two offsets in its high and low bytes; the orientation decides
				// which one goes along x, which along y, and their signs.
				newX = startX + ((arcTable[posIndex] >> 8) & 0xff) * signedMultiple * scale / 100;
				newY = startY - (arcTable[posIndex] & 0xff) * scale / 100;
				break;
			case 3:
				newX = startX + (arcTable[posIndex] & 0xff) * scale / 100;
				newY = startY + ((arcTable[posIndex] >> 8) & 0xff) * signedMultiple;
				break;
			case 6:
				newX = startX + ((arcTable[posIndex] >> 8) & 0xff) * signedMultiple * scale / 100;
				newY = startY + (arcTable[posIndex] & 0xff) * scale / 100;
				break;
			case 9:
				newX = startX - (arcTable[posIndex] & 0xff) * scale / 100;
				newY = startY + ((arcTable[posIndex] >> 8) & 0xff) * signedMultiple * scale / 100;
				break;
			default:
				break;
			}
			shootAt(this, gun, true, newX, newY);
		}
	}

	/**
	 * Returns 2 for a fixed post from unitDefs (params[8] has bit 0x400), 1 for an actor of kind
	 * 16, 0 for another actor, and -1 when params[8] is negative. The result is cached in a static
	 * array keyed by id in slot 2, so passing reload=true forces a reload.
	 */
	public final int loadTargetInfo(boolean reload) {
		// loopIndex is attrs[8], the link: negative for none, bit 0x400 for a fixed post,
		// otherwise an object index.
		loopIndex = attrs[8];
		movePattern = attrs[7] & 0xf;
		moveClass = attrs[15] & 0x70;

		if ((flags & 0x80000) == 0x80000) {
			movePattern = WALK_MODE;
			moveClass = 96;
		}

		if (loopIndex >= 0 && (loopIndex & 0x400) == 0x400) {
			activeInfo = cachedInfo;
			// Reloads when another enemy filled the shared cache last, or when the caller asks for
			// it.
			if (activeInfo[2] != sourceId || reload) {
				activeInfo[0] = 2;
				byte[] unitDefs = GameScreen.extraData;
				// Each post record in extraData takes 8 bytes: loopIndex 0x403 gives offset 24.
				// Bytes 0-3 are the anchor, 4 and 5 a signed offset to the post, and 6 the facing.
				int offset = (loopIndex & 0xff) << 3;
				activeInfo[2] = offset;
				activeInfo[5] = ((unitDefs[offset + 0] & 0xFF) << 8) | (unitDefs[offset + 1] & 0xFF);
				activeInfo[6] = ((unitDefs[offset + 2] & 0xFF) << 8) | (unitDefs[offset + 3] & 0xFF);
				diffX = unitDefs[offset + 4];
				diffY = unitDefs[offset + 5];
				scratch = unitDefs[offset + 6];
				activeInfo[3] = activeInfo[5] + diffX;
				activeInfo[4] = activeInfo[6] + diffY;
				activeInfo[7] = scratch;

				// Defaults are 30-tick pauses at the anchor and at the post, and idle animation 5.
				// moveClass 16 with no offset uses animation 45, moveClass 16 with an offset faces
				// along it, and classes 32 and 64 shorten the pauses.
				activeInfo[12] = 30;
				activeInfo[13] = 30;
				activeInfo[11] = 5;
				activeInfo[10] = scratch;
				if (moveClass == 16) {
					if (diffX == 0 && diffY == 0) {
						activeInfo[11] = 45;
					} else {
						activeInfo[10] = GameScreen.directionCode(8, diffX, diffY);
					}
				} else if (moveClass == 32) {
					activeInfo[12] = 10;
					activeInfo[13] = 20;
				} else if (moveClass == 64) {
					activeInfo[12] = 0;
					activeInfo[13] = 20;
				}
				// Slot 2 held the offset only for a moment; it now marks this enemy as the cache's
				// owner.
				activeInfo[2] = sourceId;
			}
		} else {
			if (loopIndex < 0) {
				return -1;
			}
			activeInfo = targetInfo;
			if (activeInfo[2] != sourceId || reload) {
				Actor unit;
				if ((unit = GameScreen.objects[loopIndex]).typeId == 16) {
					activeInfo = targetInfo;
					activeInfo[0] = 1;
					activeInfo[5] = unit.posX;
					activeInfo[6] = unit.posY;
					// The post is 16 px from the linked actor along its 12-way dirIndex, with
					// cos/sin scaled by 256. Slot 7 maps the 12 ways to 8: dirIndex 4 gives 1 + 2
					// = 3, and 6 gives 0 + 4 = 4.
					activeInfo[3] = unit.posX - (unit.dirIndex > 5 ? -1 : 1) * cosTable[unit.dirIndex % 6] * 16 / 256;
					activeInfo[4] = unit.posY + (unit.dirIndex > 5 ? -1 : 1) * sinTable[unit.dirIndex % 6] * 16 / 256;
					activeInfo[7] = (unit.dirIndex % 3 == 0 ? 0 : 1) + (unit.dirIndex / 3 << 1);
				} else {
					activeInfo[0] = 0;
				}
				activeInfo[1] = unit.sourceId;
				activeInfo[2] = sourceId;
			}
		}
		return activeInfo[0];
	}

	public final void paint(Graphics g) {
		// The enemy is drawn only when free scrolling is on or tile flag 32 is clear at its feet;
		// fixedSprite is drawn first with the enemy's animation, palette and flags.
		if (GameScreen.freeScroll || GameScreen.getTileFlags(posX, posY, true, 32) == 0) {
			Actor fixedSprite;
			(fixedSprite = GameScreen.fixedSprite).setAnimation(animIndex, frameStep, posX, posY);
			fixedSprite.paletteIndex = paletteIndex;
			fixedSprite.flags = flags;
			fixedSprite.drawFrame(g, false);
			drawFrame(g, false);
			int iconIndex = 0;
			boolean visible = true;
			Actor icon = GameScreen.dialogSprite;
			// Icon priority: dazed, then the burst-limit effect, then alert, then idle. A non-zero
			// link result (including -1 for no link) shows a type-specific icon or none, and
			// otherwise icon 2 is shown.
			if (health > 0) {
				if (dazeTicks > 0) {
					iconIndex = 1;
				} else if (effectTicks > -1) {
					iconIndex = 11;
				} else if (alertTicks > 0) {
					iconIndex = 0;
				} else if ((attrs[7] & 0xf) == IDLE_MODE) {
					iconIndex = 3;
				} else if (loadTargetInfo(false) != 0 && attrs[14] != 6) {
					if (attrs[14] == 5) {
						iconIndex = 12;
					} else if (attrs[14] == 2) {
						iconIndex = 5;
					} else {
						visible = false;
					}
				} else {
					iconIndex = 2;
				}

				// 体力ゲージ
				if (state != STATE_SLEEP && attrs[7] != 3) {
					// The bar is 20 px wide and filled 20*(health+3)/103: 100 hp fills 20, 50 hp
					// fills 10, and 1 hp fills 0.
					GameScreen.drawBar(g, posX - 10 - GameScreen.cameraX, posY - 40 - GameScreen.cameraY, 20, 20 * (health + 3) / 103, -16711936);
				}

				if (visible) {
					icon.setAnimation(iconIndex, GameScreen.worldTicks, posX, posY);
					icon.paint(g);

					if (iconIndex == 11) {
						GameScreen.backgroundSprite.setAnimation(26, effectTicks, posX + 10, posY);
						GameScreen.backgroundSprite.paint(g);
						// The effect also advances here, once per frameCounter cycle, and is
						// cleared at 31 in the same way as in update.
						if (GameScreen.frameCounter == 0) {
							effectTicks++;
							if (effectTicks == 31) {
								effectTicks = -1;
								burstCount = 0;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Search order: the linked target, the held unit target, the nearest live Unit, then
	 * pendingList when awake or activeList when asleep, and last the recent-target buffer of the
	 * other parity. An asleep enemy in IDLE_MODE goes straight to the recent buffers.
	 */
	public final Actor findTarget() {
		int nearestDist = aggressive ? attackRange : detectRange;
		boolean active;
		if ((active = state != STATE_SLEEP) || movePattern != IDLE_MODE) {
			Actor target;
			if (active && loadTargetInfo(false) == 0 && (target = GameScreen.objects[activeInfo[1]]).health > 0
					&& distanceIfClear(target, nearestDist, 2, detectRange) >= 0) {
				return target;
			}
			Actor current;
			// A held target counts only while it is a live unit (typeId 2); a non-aggressive enemy
			// keeps it without a distance check.
			if (active && targetIndex >= 0 && (current = GameScreen.objects[targetIndex]).typeId == 2 && current.health > 0
					&& (!aggressive || distanceIfClear(current, nearestDist, active ? 1 : 0, detectRange) > 0)) {
				return current;
			}
			Unit nearest = null;
			for (Unit unit = Unit.head; unit != null; unit = unit.next) {
				int dist;
				// The strict less-than keeps the earlier unit on equal distances and shrinks the
				// search radius as the loop goes on.
				if (unit.health > 0 && (dist = distanceIfClear(unit, nearestDist, active ? 1 : 0, detectRange)) >= 0 && dist < nearestDist) {
					nearestDist = dist;
					nearest = unit;
				}
			}
			if (nearest != null) {
				return nearest;
			}
			if (active) {
				for (int i = 0; i < pendingList.size(); i++) {
					Actor candidate = (Actor) pendingList.elementAt(i);
					if (distanceIfClear(candidate, nearestDist, 1, detectRange) >= 0) {
						return candidate;
					}
				}
				return null;
			}
			for (int i = 0; i < activeList.size(); i++) {
				Actor candidate = (Actor) activeList.elementAt(i);
				if (distanceIfClear(candidate, nearestDist, 0, detectRange) >= 0) {
					return candidate;
				}
			}
		}
		// 記録済みのターゲット
		Actor[] targetList;
		// The buffer read on odd ticks is the one written on even ticks, and the other way round;
		// the radius here is a fixed 150.
		if ((GameScreen.worldTicks & 1) != 0) {
			targetList = recentA;
			loopIndex = recentACount;
		} else {
			targetList = recentB;
			loopIndex = recentBCount;
		}
		for (int i = 0; i < loopIndex; i++) {
			Actor candidate = targetList[i];
			if (distanceIfClear(candidate, 150, 2, detectRange) >= 0) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Refreshes targetIndex and the goal from findTarget, then acts by tactic: 2 rides the linked
	 * gun, 1 cycles between post and anchor, and anything else paths toward a unit or shoots.
	 */
	public final void approachTarget() {
		Actor newTarget;
		if ((newTarget = findTarget()) != null) {
			targetIndex = newTarget.sourceId;
			targetX = newTarget.posX;
			targetY = newTarget.posY;
		} else {
			targetIndex = -1;
		}

		if (tactic == 2) {
			GameScreen.setTileFlagsInArea(posX, posY, posX, posY, 8, true);
			boolean riding = true;
			// A null target counts as in view, so the enemy keeps riding the kind-16 actor.
			boolean inGunView = newTarget == null || GameScreen.isInView(GameScreen.objects[activeInfo[1]].attrs[14], GameScreen.objects[activeInfo[1]].attrs[15],
					newTarget.posX - posX, newTarget.posY - posY);
			boolean canAttack = false;
			// A target outside the gun's view makes the enemy dismount through shootAt, then shoot
			// at a target in clear line or stand idle.
			if (!inGunView) {
				riding = false;
				if (!GameScreen.traceLine(posX, posY, newTarget.posX, newTarget.posY, 6, 63, hitPoint)) {
					canAttack = true;
				}
			}
			if (!riding) {
				shootAt(this, GameScreen.objects[activeInfo[1]], false, 0, 0);
				if (canAttack) {
					int dx = newTarget.posX - posX;
					int dy = newTarget.posY - posY;
					dirIndex = GameScreen.directionCode(8, dx, dy);
					int dist;
					if ((dist = GameScreen.approxDistance(dx, dy)) <= attackRange) {
						tryShoot(newTarget, newTarget.posX, newTarget.posY);
						return;
					}
					// An out-of-range target is shot at a point attackRange along the line: dx
					// 300, dy 0 and attackRange 125 aim at posX+125. dist is positive here,
					// because 0 takes the branch above.
					tryShoot(null, posX + dx * attackRange / dist, posY + dy * attackRange / dist);
					return;
				}
				delay = 5;
				return;
			}
			// While riding, the enemy is pinned to the post each tick and the gun sweep advances.
			loadTargetInfo(true);
			sweepGunFire();
			dirIndex = activeInfo[7];
			posX = (short) activeInfo[3];
			posY = (short) activeInfo[4];
			updateCell();
			delay = 5;
			return;
		}

		if (tactic == 1) {
			loadTargetInfo(false);
			// The post and the anchor alternate: after activeInfo[12] ticks at the post, pausing
			// starts, and after activeInfo[13] ticks at the anchor, it ends. Flag 0x200 is set at
			// the post and cleared at the anchor for moveClass 32.
			if (pausing) {
				if (!isWithin(activeInfo[5], activeInfo[6], 4)) {
					moveTo(activeInfo[5], activeInfo[6], null, false);
					return;
				}
				if (moveClass == 32) {
					flags &= ~0x200;
				}
				if (--pauseTicks < 0) {
					pauseTicks = activeInfo[13];
					pausing = false;
				}
				delay = activeInfo[11];
				if (activeInfo[5] != activeInfo[3] || activeInfo[6] != activeInfo[4]) {
					if (newTarget != null) {
						dirIndex = GameScreen.directionCode(8, newTarget.posX - this.posX, newTarget.posY - this.posY);
						return;
					}
					dirIndex = activeInfo[10];
					return;
				}
			} else if (isWithin(activeInfo[3], activeInfo[4], 4)) {
				if (moveClass == 32) {
					flags |= 0x200;
				}
				if (--pauseTicks < 0) {
					pauseTicks = activeInfo[12];
					pausing = true;
				}
				if (newTarget != null && !GameScreen.traceLine(newTarget.posX, newTarget.posY, activeInfo[3], activeInfo[4], 6, 55, hitPoint)) {
					int range;
					// Beyond attackRange the shot is sent to a point at that range and the target
					// is dropped: range 250 with attackRange 125 aims halfway.
					if ((range = GameScreen.approxDistance(this.posX - newTarget.posX, this.posY - newTarget.posY)) > attackRange) {
						targetX = posX + (newTarget.posX - posX) * attackRange / range;
						targetY = posY + (newTarget.posY - posY) * attackRange / range;
						newTarget = null;
					}
					// A moveClass-32 enemy shoots at a unit only when hasPositiveDirection(4, ...)
					// holds for the offset to it.
					if (newTarget == null || moveClass != 32
							|| GameScreen.hasPositiveDirection(4, newTarget.posX - this.posX, newTarget.posY - this.posY)) {
						tryShoot(newTarget, targetX, targetY);
						return;
					}
				} else {
					// With no clear target, a moveClass-64 enemy fires blind 200 px along the post
					// facing.
					if (moveClass == 64) {
						scratch = activeInfo[7];
						targetX = (short) (activeInfo[3] + stepX[scratch] * 200);
						targetY = (short) (activeInfo[4] + stepY[scratch] * 200);
						tryShoot(null, targetX, targetY);
						return;
					}
					delay = 5;
					dirIndex = activeInfo[7];
					if (moveClass == 16 && newTarget != null) {
						tactic = 0;
						return;
					}
				}
			} else {
				moveTo(activeInfo[3], activeInfo[4], null, false);
			}
			return;
		}

		// Without a found target, Unit.head is chased so the enemy still moves toward the player's
		// group.
		if (newTarget == null) {
			newTarget = Unit.head;
		}
		if (newTarget != null) {
			Actor target = newTarget;
			boolean attackable = true;
			boolean flankBehind = false;
			if (GameScreen.traceLine(posX, posY, target.posX, target.posY, 6, 55, hitPoint)) {
				attackable = false;
			}
			diffX = posX - target.posX;
			diffY = posY - target.posY;
			if (GameScreen.approxDistance(diffX, diffY) > attackRange) {
				attackable = false;
			}
			boolean clearInRange = attackable;
			// The enemy flanks instead of shooting when the unit's isNearOrder accepts the
			// direction from the unit to it; type 5 never flanks.
			if (target.typeId == 2 && ((Unit) target).isNearOrder(GameScreen.directionCode(8, diffX, diffY)) && typeIndex != 5) {
				attackable = false;
				flankBehind = true;
			}
			if (target.typeId == 2 && Unit.ready) {
				attackable = false;
			}
			// The enemy shoots immediately only in tactic 1 or when the high bits of the probe
			// value at its spot are clear.
			boolean shootNow = attackable && (tactic == 1 || (GameScreen.getTileFlags(posX, posY, true, 255) & ~0x7f) == 0);
			GameScreen.setTileFlagsInArea(posX, posY, posX, posY, -128, true);
			if (shootNow) {
				tryShoot(target, 0, 0);
				return;
			}

			// Aggressive enemies do not path; they shoot the target's position when it is clear
			// and in range, or stand.
			if (aggressive) {
				if (clearInRange && target != null) {
					tryShoot(null, target.posX, target.posY);
					return;
				}
				delay = 5;
				return;
			}

			// Moving resets the shot delay, so the enemy waits the full reaction time after it
			// stops.
			reloadTicks = typeStats[typeIndex][5];
			scratch = -1;

			// The flank goal is 30 px behind the target's facing; if no path is found there, the
			// enemy paths to the target's own cell.
			if (flankBehind) {
				// 背後へ回り込む
				short behindX = (short) (target.posX + stepX[target.dirIndex] * -1 * 30);
				short behindY = (short) (target.posY + stepY[target.dirIndex] * -1 * 30);
				scratch = GameScreen.findPathDirection(this, behindX, behindY, GameScreen.locateRooms(behindX, behindY, null));
				reverseDir = scratch + 4 & 7;
			}
			if (scratch < 0 || !flankBehind) {
				scratch = GameScreen.findPathDirection(this, target.posX, target.posY, target.cellPos);
				reverseDir = scratch + 4 & 7;
			}
			// With no path at all, the enemy faces the target and stands.
			if (scratch < 0) {
				this.dirIndex = GameScreen.directionCode(8, target.posX - this.posX, target.posY - this.posY);
				reverseDir = -1;
				delay = 5;
				return;
			}
			this.dirIndex = scratch;
			delay = 15;
		}
	}

	/**
	 * Message 1 is relayed by a dead enemy; 5 enlists the enemy, marks a waypoint when it has no
	 * link and is off screen, and then acts as 3. Message 3 becomes message 9 sent from itself,
	 * which wakes the enemy and relays.
	 */
	public final void handleMessage(int message, int sender, int origin) {
		switch (message) {
		case 1:
			if (health <= 0) {
				relay(1, sender);
				return;
			}
			break;
		case 5:
			enlist();
			flags |= 0x200;
			if (loadTargetInfo(false) == -1 && !GameScreen.overlaps(GameScreen.viewBounds, getBounds())) {
				GameScreen.addWaypoint(this.posX, this.posY, 35);
			}
			// fall through
		case 3:
			handleMessage(9, this.sourceId, origin);
			break;
		case 9:
			if (health > 0) {
				if (state == STATE_SLEEP) {
					activeList.addElement(this);
					enlist();
					flags |= 0x200;
					state = STATE_NOTICE;
					waitTicks = 5;
					// Waking switches a patrolling or idle enemy to WALK_MODE; values 1 and 3 are
					// kept.
					if (attrs[7] != WALK_MODE && attrs[7] != 3) {
						attrs[7] = WALK_MODE;
					}
				}
				// 通知元の敵のターゲットを引き継ぐ
				short target;
				// When the origin is another enemy (typeId 0) whose target this enemy can see,
				// that target is taken over.
				if (GameScreen.objects[origin].typeId == 0 && (target = ((Enemy) GameScreen.objects[origin]).targetIndex) != -1
						&& !GameScreen.traceLine(posX, posY, GameScreen.objects[target].posX, GameScreen.objects[target].posY, 6, 55, hitPoint)) {
					targetIndex = target;
				}
			}
			relay(message, sender);
			// Clearing attrs[9] also stops the waypoint script check, which tests attrs[10], from
			// being affected: only attrs[9] is reset here.
			attrs[9] = -1;
			return;
		default:
			break;
		}
		// Message 3 is not passed to the superclass; message 9 returns earlier.
		if (message != 3) {
			super.handleMessage(message, sender, origin);
		}
	}

	/**
	 * value packs the damage in its low 8 bits and flags above: 0x100 and 0x200 pick the death
	 * kind (0x200 also knocks back), 0x400 dazes without damage, and 0x800 skips the block check
	 * and the death sound.
	 */
	public final void takeDamage(Actor source, int value) {
		if (health <= 0) {
			return;
		}
		int oldState = state;
		if (source.typeId == 2 && targetIndex < 0) {
			targetIndex = source.sourceId;
		}
		// A knockback does not wake an enemy whose attrs[15] low nibble is nonzero.
		if ((value & 0x200) != 0x200 || (attrs[15] & 0xf) == 0) {
			handleMessage(9, sourceId, sourceId);
		}
		// A typeId-14 source is replaced by the object in its attrs[6], so later checks use that
		// object's position.
		if (source.typeId == 14) {
			source = GameScreen.objects[source.attrs[6]];
		}
		if ((value & 0x400) == 0x400) {
			dazeTicks = TIME_DAZED;
			if ((attrs[15] & 0x70) == 0x40) {
				tactic = 0;
			}
			// A dazed enemy riding a kind-16 actor is dismounted.
			if (loadTargetInfo(false) == 1) {
				shootAt(this, GameScreen.objects[activeInfo[1]], false, 0, 0);
			}
			return;
		}

		if ((value & 0x200) == 0x200) {
			launch(GameScreen.directionCode(8, posX - source.posX, posY - source.posY), 16);
		} else {
			rememberTarget(source);
			rememberTarget(this);
		}
		int damage;
		// A zero damage value drops an effect and does nothing else.
		if ((damage = value & 0xFF) == 0) {
			dropEffect();
			return;
		}

		// 防御アニメ中なら弾く
		if ((value & 0x800) == 0 && delay == 45 && GameScreen.traceLine(posX, posY, source.posX, source.posY, 1, 55, hitPoint)
				&& GameScreen.approxDistance(hitPoint[0] - posX, hitPoint[1] - posY) < 30) {
			pathIndex = 45;
			GameScreen.addEffect(0, (short) hitPoint[0], (short) hitPoint[1], 512);
			return;
		}
		GameScreen.addEffect(0, posX, (short) (posY - 16), 0);

		// A sleeping enemy takes double damage: 60 becomes 120 and kills it from 100.
		if (oldState == STATE_SLEEP) {
			damage <<= 1;
		}
		health -= damage;
		if (health <= 0) {
			loopIndex = attrs[8];
			// A dying enemy linked to a kind-16 actor dismounts first.
			if (loopIndex >= 0 && (loopIndex & 0x400) != 0x400 && GameScreen.objects[loopIndex].typeId == 16) {
				shootAt(this, GameScreen.objects[loopIndex], false, 0, 0);
			}
			state = STATE_DYING;
			activeList.addElement(this);
			super.phase = 1;

			GameScreen.counters[2]++;
			GameScreen.setTileFlagsInArea(posX, posY, posX, posY, 8, true);
			alertTicks = 0;
			if ((value & 0x100) != 0) {
				GameScreen.counters[5]++;
				GameScreen.addEffect(3, (short) 13, (short) 194, 2048);
				pathIndex = 588;
			} else if ((value & 0x200) != 0) {
				if (oldState == STATE_SLEEP) {
					GameScreen.counters[4]++;
				} else {
					GameScreen.counters[3]++;
				}
				GameScreen.addEffect(3, (short) 13, (short) 194, 2304);
				pathIndex = 586;
			} else {
				GameScreen.counters[3]++;
				pathIndex = 584;
			}

			// The enemy falls down by tileSize steps until the probe at targetY reads 0, one sixth
			// of the drop per dying tick: a drop of 48 gives 8 px per tick.
			if ((attrs[15] & 0x70) == 0x20) {
				// 地面まで落下させる
				flags |= 0x200;
				targetY = posY;
				while (GameScreen.getTileFlags(posX, targetY, true, 63) >= 1) {
					targetY += GameScreen.tileSize;
				}
				stepDY = (targetY - posY) / 6;
			}
			if ((value & 0x800) == 0) {
				GameScreen.playTrack(14);
			}
			// An enemy with attrs[7] equal to 3 hands over to GameScreen.setStage after dying.
			if (attrs[7] == 3) {
				GameScreen.setStage(this, 1);
				return;
			}
		} else {
			// Animation 20 plays as a one-shot hit reaction on the next update.
			pathIndex = 20;
		}
	}

	public static final void rememberTarget(Actor target) {
		// Even ticks fill recentA and odd ticks fill recentB; a full buffer drops the entry.
		if ((GameScreen.worldTicks & 1) == 0) {
			if (recentACount < TARGET_RECORD_MAX) {
				recentA[recentACount++] = target;
				return;
			}
		} else if (recentBCount < TARGET_RECORD_MAX) {
			recentB[recentBCount++] = target;
		}
	}

	// 攻撃アニメ中は true
	public final boolean tryShoot(Actor target, int aimX, int aimY) {
		// Also returns true after a hit-scan shot. It returns false when reloading, when idle, or
		// after spawning a projectile.
		short attackAnim = typeStats[typeIndex][2];
		int power = typeStats[typeIndex][3];
		short loadTime = typeStats[typeIndex][4];
		short burstLimit = typeStats[typeIndex][6];

		// A target gives the aim point; without one, a blocked line shortens the aim to where it
		// is blocked.
		if (target != null) {
			aimX = target.posX;
			aimY = target.posY;
			if (target.typeId == 2 && GameScreen.activeActor != target) {
				attackLock = 0;
			}
		} else if (GameScreen.traceLine(posX, posY, aimX, aimY, 6, 55, hitPoint)) {
			aimX = hitPoint[0];
			aimY = hitPoint[1];
		}
		// 連続攻撃の上限
		if (burstCount == burstLimit) {
			if (effectTicks == -1) {
				effectTicks = 0;
			}
			delay = 5;
			setDirection(delay, dirIndex);
			return false;
		}

		// While the attack animation plays, the enemy waits for it to end, and each animation that
		// ends counts toward the burst.
		if (delay == attackAnim) {
			if (!atFrameEnd) {
				return true;
			}
			burstCount++;
		}
		dirIndex = GameScreen.directionCode(8, aimX - posX, aimY - posY);
		if (reloadTicks > loadTime) {
			reloadTicks = loadTime;
		}
		if (--reloadTicks < 0) {
			reloadTicks = loadTime;
			delay = attackAnim;
			// Soldiers spawn projectile kind 2 and type 5 spawns kind 0; other types hit at once.
			if (typeIndex == TYPE_SOLDIER) {
				spawnProjectile(dirIndex, (short) aimX, (short) aimY, sourceId, (byte) 2, false);
			} else {
				if (typeIndex != 5) {
					int angle;
					// 背後からの攻撃は威力増加
					if (target != null && target.typeId == 2 && !Unit.grouped && (typeIndex == 1 || typeIndex == 3 || typeIndex == 6)
							&& ((angle = Math.abs(target.dirIndex - dirIndex)) == 0 || angle == 1 || angle == 7)) {
						power = power * 5 / 2;
					}
					activePattern = patternA;
					// A unit in mode 4 or 5 with a blocked trace under mask 63 takes half power
					// and the patternB cycle.
					if (target != null && target.typeId == 2 && (((Unit) target).mode == 5 || ((Unit) target).mode == 4)
							&& GameScreen.traceLine(posX, posY, target.posX, target.posY, 1, 63, hitPoint)) {
						power >>= 1;
						activePattern = patternB;
					}
					if (patternPos >= activePattern.length) {
						patternPos = 0;
					}
					if (typeIndex == 6 && firstAttack) {
						power = 0;
						firstAttack = false;
					}
					if ((typeIndex == 1 || typeIndex == 3) && activePattern[patternPos++] == 0) {
						power = 0;
					}
					if (target != null) {
						target.takeDamage(this, power);
					} else {
						GameScreen.addEffect(0, (short) aimX, (short) aimY, 512);
					}
					// The shooter's position is packed as (posX << 16) + posY-16 next to the aim
					// offset.
					GameScreen.addEffect(2, (short) (aimX - posX), (short) (aimY - posY), (posX << 16) + posY - 16);
					GameScreen.playTrack(-1);
					rememberTarget(this);
					return true;
				}
				spawnProjectile(dirIndex, (short) aimX, (short) aimY, sourceId, (byte) 0, false);
			}
		} else {
			delay = 5;
			if (target == null) {
				return false;
			}
			// A type-2 enemy that is not ready to fire and is within 30 ticks resets to 30 when
			// the unit's isNearOrder accepts the direction to it. Otherwise it moves its aim
			// toward the target and records it in the trail.
			if (typeIndex == 2 && reloadTicks < 30) {
				if (((Unit) target).isNearOrder(GameScreen.directionCode(8, posX - target.posX, posY - target.posY))) {
					reloadTicks = 30;
				} else if (trailCount < 6) {
					// 照準を目標へ少しずつ寄せる
					diffX = target.posX - this.targetX;
					diffY = target.posY - this.targetY;
					if (diffX != 0 || diffY != 0) {
						tileBaseX = diffX < 0 ? -diffX : diffX;
						tileBaseY = diffY < 0 ? -diffY : diffY;
						// An aim more than 20 px off delays the shot by a tick. Each axis then
						// moves half its distance, capped to 15 once that half exceeds 8: diff 40
						// moves 15, 10 moves 5, and 1 moves 1.
						if ((tileBaseX < tileBaseY ? tileBaseY : tileBaseX) > 20) {
							reloadTicks++;
						}
						if (tileBaseX > 1) {
							tileBaseX >>= 1;
						}
						if (tileBaseY > 1) {
							tileBaseY >>= 1;
						}
						if (tileBaseX > 8) {
							tileBaseX = 15;
						}
						if (tileBaseY > 8) {
							tileBaseY = 15;
						}
						if (diffX < 0) {
							diffX = -tileBaseX;
						} else {
							diffX = tileBaseX;
						}
						if (diffY < 0) {
							diffY = -tileBaseY;
						} else {
							diffY = tileBaseY;
						}
						this.targetX += diffX;
						this.targetY += diffY;
					}
					trailX[trailCount] = (short) this.targetX;
					trailY[trailCount] = (short) (this.targetY - 16);
					// A far (over 20 px), moving target that is not heading along or against the
					// enemy's facing adds 1 or 2 ticks, and beyond 80 px one more; the total is
					// capped at 30.
					if (reloadTicks > 12) {
						diffX = target.posX - posX;
						diffY = target.posY - posY;
						tileBaseX = diffX < 0 ? -diffX : diffX;
						tileBaseY = diffY < 0 ? -diffY : diffY;
						int span;
						if ((span = tileBaseX < tileBaseY ? tileBaseY : tileBaseX) > 20 && (target.velX != 0 || target.velY != 0)) {
							byte turn;
							if (((turn = (byte) (target.dirIndex - dirIndex + 8 & 7)) & 3) != 0) {
								reloadTicks++;
								if ((turn & 1) != 0) {
									reloadTicks++;
								}
							}
							if (span > 80) {
								reloadTicks++;
							}
						}
					}
					if (reloadTicks > 30) {
						reloadTicks = 30;
					}
					trailTimes[trailCount] = (short) reloadTicks;
					trailCount++;
				}
			}
		}
		return false;
	}

	public final void setAnimation(int anim, int frame, int x, int y) {
		super.setAnimation(anim, frame, x, y);
		// Animations 70 and 71 always make a corpse that is already dead.
		if (animIndex == 70 || animIndex == 71) {
			// This is the same state that the dying branch of update ends in, and the list check
			// adds the enemy to activeList once.
			health = 0;
			state = STATE_DEAD;
			delay = 582;
			flags |= 0x1000000;
			if (!activeList.contains(this)) {
				activeList.addElement(this);
			}
			super.phase = 1;
		}
	}
}
