import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {

    public static Actor[] sprites;

    public static Actor cursorSprite;

    public static Actor dialogSprite;

    public static Actor signSprite;

    public static Actor target;

    public static byte direction;

    public static int frameCounter;

    public static Actor[] objects;

    public static Unit activeActor = null;

    public static Actor currentPanel = null;

    public static int levelIndex;

    public static short[][] collisionRects;

    public static byte[][] adjacency;

    public static short[] edgeA;

    public static byte[] actions;

    public static byte[] dialogY;

    public static int cameraX;

    public static int cameraY;

    public static short cursorIndex;

    public static short mapHeight;

    public static Vector activeSprites = new Vector(24);

    public static Vector idleSprites = new Vector(20);

    public static Actor currentSprite;

    public static Actor lastSprite;

    public static Actor[][] cellGrid;

    public static boolean paused;

    public static int stageStep;

    public static Random random = new Random();

    public static byte mode = 9;

    public static TileLayer[] fonts;

    public static int[] bestScores;

    public static byte currentLevel;

    public static boolean hidden = false;

    public static byte maxIndex;

    public static boolean moved;

    public static int lastKeyCode;

    public static int frameTime;

    public static int bufferLength;

    public static int frameIndex;

    public static int nextTrack;

    public static byte[] flags2;

    public static boolean dirty;

    public static int viewX;

    public static int viewY;

    public static int viewWidth;

    public static int viewHeight;

    public static short trackId;

    public static int delay;

    public static int[] flags;

    public static int camX;

    public static int camY;

    public static int[] effectsA;

    public static int[] effectsB;

    public static int[] effectsC;

    public static int pendingId;

    public static boolean soundEnabled;

    public static int pathX;

    public static int pathY;

    public static int actionFlags;

    public static int pendingActions;

    public static int clearFlag;

    public static short[] spriteMap;

    public static int[] animIds;

    public static short[] savedInventory;

    public static boolean hasTarget;

    public static short[][] boxes;

    public static int scriptStep;

    public static boolean endReached;

    public static final int[] argCounts;

    public static short[][] blockInfo;

    public static short[][][] blockCells;

    public static byte[][] animTable;

    public static short[][][] opArgs;

    public static short[] coordData;

    public static byte[][] levelTunings;

    public static int[] colors;

    public static int[] coordX;

    public static short[] triggerLists;

    public static int camOldX;

    public static int camOldY;

    public static Actor[] labelSprites;

    public static int[] counters;

    public static int foeChase;

    public static int nextLevel;

    public static int selectedLevel;

    public static String title;

    public static String[] menuLabels;

    public static String[] helpLabels;

    public static int[][] cursorTable;

    public static int undoTop;

    public static int textX;

    public static int textWait;

    public static boolean freeScroll;

    public static boolean skipCamera;

    public static int camOffsetX;

    public static int camOffsetY;

    public static int gameMode;

    public static final void resetLevel() {
        if (hasTarget) {
            GameScreen.clearState();

            for (int i = 0; i < cellGrid.length; i++) {
                for (int j = 0; j < cellGrid[i].length; j++) {
                    cellGrid[i][j] = null;
                }
            }

            for (int k = 0; k < objects.length; k++) {
                if (objects[k] != null) {
                    objects[k].restoreState();
                }
            }

            // pendingActions is held at zero while units are torn down and rebuilt, then restored
            // below.
            int i1 = pendingActions;
            pendingActions = 0;

            for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                unit.unlinkFromGrid();
            }

            Unit.head = null;

            for (int l = 0; l < savedInventory.length; l++) {
                short inv;

                if ((inv = savedInventory[l]) >= 0) {
                    // Masking off bit 0x800 leaves the object index. For example, 0x805 refers to
                    // objects[5].
                    Unit unit1 = (Unit) objects[inv & 0xfffff7ff];
                    unit1.unlinkFromGrid();
                    // Sets bits 0x200 and 0x8, and clears 0x8000 and 0x400, before the unit is
                    // reset.
                    unit1.flags |= 0x208;
                    unit1.flags &= 0xffff7bff;
                    unit1.reset(true);
                    unit1.dirIndex = 0;
                }
            }

            // entries flagged with 0x800 are taken out of play
            for (int i2 = 0; i2 < savedInventory.length; i2++) {
                short inv2;

                if ((inv2 = savedInventory[i2]) > 0 && (inv2 & 0x800) == 2048) {
                    Unit unit2 = (Unit) objects[inv2 & 0xfffff7ff];
                    unit2.takeDamage(null, 100);
                    unit2.flags |= 0x1000000;
                    activeSprites.removeElement(unit2);
                }
            }

            // Unit.head was cleared above and is dereferenced here and below without a null check.
            if (Unit.head.mode != 8) {
                Unit.regroup();
            }

            if (Unit.template == null) {
                Unit.state = 0;
            }

            pendingActions = i1;
            clearFlag++;
            currentSprite = objects[spriteMap[2]];
            stageStep = 0;
            Actor.killCount = spriteMap[9];
            Actor.fireCount = spriteMap[6];
            Unit.slotCounts[0] = spriteMap[7];
            Unit.slotCounts[1] = spriteMap[8];

            updateMenu(2, 0, Unit.slotCounts[0]);
            updateMenu(2, 1, Unit.slotCounts[1]);

            System.arraycopy(savedInventory, 0, Unit.slotFlags, 0, 4);

            // The 2000 deduction applies only on the first retry.
            if (clearFlag == 1) {
                animIds[8] -= 2000;
            }

            // Copies animIds[1..8] into counters[2..9].
            System.arraycopy(animIds, 1, counters, 2, 8);
            // Puts the cursor 16 pixels ahead of the lead unit in its facing direction.
            Unit.cursor.posX = (short) (Unit.head.posX + 16 * Actor.stepX[Unit.head.dirIndex]);
            Unit.cursor.posY = (short) (Unit.head.posY + 16 * Actor.stepY[Unit.head.dirIndex]);
            // Offsets 88 and 90 place the lead unit near the middle of the 176-wide view. The
            // result is then clamped to [0, cursorIndex] and [0, mapHeight].
            cameraX = (short) (Unit.head.posX - 88);
            cameraY = (short) (Unit.head.posY - 90);

            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > cursorIndex) {
                cameraX = cursorIndex;
            }

            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > mapHeight) {
                cameraY = mapHeight;
            }

            flags[3] = 0;
            flags[15] = 0;
            moved = true;
            mode = 0;
            setState((byte) 0, 0);
            dirty = false;

            for (int i = 0; i < 2; i++) {
                flags2[i] = 0;
            }

            // If the saved sprite is lastSprite, play resumes from the one after it in the cell.
            if (currentSprite == lastSprite) {
                currentSprite = lastSprite.nextInCell;
            } else if (spriteMap[10] >= 0) {
                target = objects[spriteMap[10]];
            }

            flags[5] = currentSprite.attrs[7];
            delay = currentSprite.attrs[10];
            // A negative delay falls back to 20.
            setState((byte) 3, delay < 0 ? 20 : delay);
            Enemy.recentACount = Enemy.recentBCount = 0;
        }
    }

    public static final void clearState() {
        Actor.spawnCount = 0;
        Actor.waveCount = 0;
        flags[2] = 0;
        effectsA[0] = effectsB[0] = effectsC[0] = 0;

        // Slots are three ints wide from index 3, so indices 3, 6, …, 30 are marked empty. Each
        // array needs at least 31 entries.
        for (int i = 0; i < 10; i++) {
            effectsA[(i * 3) + 3] = -1;
            effectsB[(i * 3) + 3] = -1;
            effectsC[(i * 3) + 3] = -1;
        }

        target = null;
        scriptStep = -1;
        boxes = null;
        currentPanel = null;
        activeActor = null;
        Unit.nextSlot = 0;
        Unit.head = null;
        Unit.template = null;
        Unit.grouped = false;
        activeSprites.removeAllElements();
        idleSprites.removeAllElements();
        Actor.pendingList.removeAllElements();
        Actor.activeList.removeAllElements();
        // Collecting before trimToSize lets the now-empty vectors give back their backing arrays.
        System.gc();
        activeSprites.trimToSize();
        idleSprites.trimToSize();
        Actor.pendingList.trimToSize();
        Actor.activeList.trimToSize();
        camX = 0;
        camY = 0;
        Enemy.trailCount = 0;
    }

    private static void updateTracks(short[][] tracks, int time) {
        for (int i = 0; i < tracks.length; i++) {
            updateTrack(tracks[i], time);
        }

    }

    // track layout: object index, then keyframes of (time, x, y, flags)
    private static void updateTrack(short[] track, int time) {
        // A track whose first entry has bit 0x8000 set is skipped entirely.
        if ((track[0] & 0x8000) == 0) {
            Actor sprite = objects[track[0]];
            int prevIdx = -1;
            int nextIdx = -1;

            // prevIdx ends at the last keyframe whose time is <= time. nextIdx is the first later
            // keyframe, or -1 once the last keyframe has passed.
            for (int k = 1; k < track.length; k += 4) {
                if (time < track[k + 0]) {
                    nextIdx = k;

                    break;
                }

                prevIdx = k;
            }

            short flags;

            // Bit 0x4000 removes the sprite from play. Bit 0x8000 hides it by clearing 0x200.
            // Otherwise 0x200 is set, and the sprite is relinked to the grid when it carries
            // 0x8000.
            if (((flags = track[prevIdx + 3]) & 0x4000) != 0) {
                sprite.removeFromList();
                sprite.unlinkFromGrid();
            } else {
                if ((flags & 0x8000) != 0) {
                    sprite.flags &= 0xfffffdff;
                } else {
                    sprite.flags |= 0x200;

                    if ((sprite.flags & 0x8000) != 0) {
                        sprite.linkToGrid();
                    }
                }

                if ((flags & 0x2000) != 0) {
                    sprite.flags |= 0x1;
                } else {
                    sprite.flags &= 0xfffffffe;
                }

                int x = sprite.posX;
                int y = sprite.posY;

                if (((sprite.flags & 0x20) != 0) && nextIdx > 0) {
                    // Moves one share of the remaining distance per tick, so the sprite lands on
                    // the keyframe exactly at its time. For example, x=10, target 40 and 3 ticks
                    // left gives 20, then 30, then 40. The divisor is never zero, because nextIdx
                    // is only set where time < track[nextIdx].
                    x += (track[nextIdx + 1] - x) / (track[nextIdx + 0] - time);
                    y += (track[nextIdx + 2] - y) / (track[nextIdx + 0] - time);
                }

                // The low byte of the keyframe flags is the animation, played from the moment that
                // keyframe started.
                sprite.setAnimation(track[prevIdx + 3] & 0xff, time - track[prevIdx + 0], x, y);
                sprite.updateCell();

                // For a type 22 sprite, running past the last keyframe ends the sequence.
                // Keyframes at most one tick apart set moved. Either case returns from this track
                // only.
                if (sprite.typeId == 22) {
                    if (nextIdx < 0) {
                        endReached = true;

                        return;
                    }

                    if ((track[nextIdx + 0] - track[prevIdx + 0]) <= 1) {
                        moved = true;

                        return;
                    }
                }
            }
        }
    }

    public static final String lookupString(int id) {
        if (id == -1) {
            return null;
        }

        // Ids with bit 0x8000 or 0x400 index helpLabels by their low 10 bits. For example, 1025
        // (0x401) gives helpLabels[1].
        if ((id & 0x8400) != 0) {
            return helpLabels[id & 0x3ff];
        }

        return menuLabels[id];
    }

    public static final void updateFrame() {
        foeChase++;
        int i, j, k;
        byte[] bs;
        int i2, i3;

        // frameIndex is not advanced here, so this collects every 30th frame only as frameIndex is
        // counted elsewhere.
        if ((frameIndex % 30) == 0) {
            System.gc();
        }

        bs = levelTunings[nextLevel];

        // levelTunings holds (condition, event) index pairs. Both index into pair tables, so an entry
        // n reads elements 2n and 2n+1. The first condition that holds fires its event and ends
        // the frame, leaving actionFlags uncleared.
        for (i2 = 0; i2 < bs.length; i2 += 2) {
            i3 = coordX[bs[i2] << 1];
            j = coordX[(bs[i2] << 1) + 1];
            k = triggerLists[bs[i2 + 1] << 1];

            int l = triggerLists[(bs[i2 + 1] << 1) + 1];

            if (runAction(i3, j)) {
                handleEvent(k, l);

                return;
            }
        }

        if ((gameMode == 1) && ((nextLevel == 1) || (nextLevel == 2))) {
            playTrack(3);
        }

        short[][] aint;

        // The odd slot of coordData is the menu block for this state, or -1 when the state has no
        // menu. The even slot is its draw layer.
        if ((i2 = coordData[(nextLevel << 1) + 1]) != -1) {
            aint = blockCells[i2];
            checkCombos(actionFlags);

            if (consumeKey(4098, true)) {
                selectedLevel++;
            } else if (consumeKey(65, true)) {
                selectedLevel--;
            }

            i = aint.length - 1;

            if ((gameMode == 1) && (nextLevel == 10)) {
                i = maxIndex;
            }

            // Selection wraps at both ends. In mode 1, state 10 only offers entries up to
            // maxIndex.
            if (selectedLevel < 0) {
                selectedLevel = i;
            } else if (selectedLevel > i) {
                selectedLevel = 0;
            }

            if (consumeKey(393728, true)) {
                // Only entries whose first field is 1 and whose event is not -1 can be chosen.
                if ((aint[selectedLevel][0] == 1) && (aint[selectedLevel][2] != -1)) {
                    j = triggerLists[aint[selectedLevel][2] << 1];
                    k = triggerLists[(aint[selectedLevel][2] << 1) + 1];

                    // Only menu block 0 in mode 1 remembers its selection for returning to it.
                    if ((i2 == 0) && (gameMode == 1)) {
                        pushUndo(i2, selectedLevel);
                    }

                    // Event 2 toggles sound and plays or stops a track itself, so no confirm sound
                    // is played for it.
                    if (j != 2) {
                        if ((gameMode == 1) && (nextLevel == 10)) {
                            stopCurrentTrack();
                        } else {
                            playTrack(13);
                        }
                    }

                    handleEvent(j, k);
                }
            }
        }

        actionFlags = 0;
    }

    public static final int popUndo(int id) {
        // Returns the saved selection only when the top entry belongs to this menu, and pops it.
        // Otherwise it returns -1 and leaves the stack as is.
        return undoTop > -1 && cursorTable[undoTop][0] == id ? cursorTable[undoTop--][1] : -1;
    }

    // replaces the top entry when it has the same id, otherwise pushes a new one
    public static final void pushUndo(int id, int value) {
        if (undoTop != -1 && id == cursorTable[undoTop][0]) {
            cursorTable[undoTop][1] = value;
            return;
        }

        // undoTop is -1 when empty. There is no bound check, so depth is limited by cursorTable's
        // length.
        cursorTable[++undoTop][0] = id;
        cursorTable[undoTop][1] = value;
    }

    public static final void loadState(int stateIdx) {
        System.gc();
        actionFlags = 0;
        mode = 2;
        Unit.pending = false;
        nextLevel = stateIdx;
        textX = 0;
        // 999 marks the scrolling text in drawBar as not started.
        textWait = 999;
        pendingId = -1;
        // -1 so the increment in updateFrame makes the first tick 0.
        foeChase = -1;

        int i;

        selectedLevel = popUndo(i = coordData[(nextLevel << 1) + 1]);

        if ((selectedLevel == -1) && (i != -1)) {
            // Without a remembered selection, the menu's default entry is used.
            selectedLevel = blockInfo[i][0];
        }

        updateFrame();
    }

    public static final void handleEvent(int eventType, int arg) {
        switch (eventType) {
            case 0:
                mode = (byte) arg;
                // Entering a phase discards all remembered menu selections.
                undoTop = -1;
                freeScroll = false;

                if (2 == gameMode) {
                    if ((nextLevel == 0) && (stageStep == 3)) {
                        actionFlags = actionFlags | 0x40200;
                        clearFlags();
                        playTrack(0 + (currentLevel % 3));
                    }
                }

                moved = true;
                flags[7] = 1;

                break;

            case 1:
                loadState(arg);

                if (1 == gameMode) {
                    if ((arg == 3) || (arg == 1)) {
                        playTrack(3);
                    }
                } else if (2 == gameMode) {
                    if (arg == 0) {
                        playTrack(6);
                    }
                }

                break;

            case 2:
                soundEnabled = !soundEnabled;

                if (!soundEnabled) {
                    stopCurrentTrack();
                } else {
                    if (gameMode == 1) {
                        playTrack(3);
                    } else {
                        playTrack(13);
                    }
                }

                break;

            case 4:
                currentLevel = (byte) arg;
                releaseLevel();
                loadStage(2);
                loadState(1);
                break;

            case 6:
                hasTarget = false;
                loadStage(arg);
                loadState(0);
                break;

            case 14:
                // The first option turns sound on; any other turns it off.
                soundEnabled = (selectedLevel == 0);
                handleEvent(1, arg);

                break;

            case 15:
                maxIndex = 0;

                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = 0;
                }

                saveScores();
                handleEvent(1, 3);

                break;
        }
    }

    public static final boolean runAction(int actionId, int arg) {
        switch (actionId) {
            case 0:
                // Fires once more than arg ticks have passed in this state.
                if (foeChase > arg) {
                    return true;
                }

                break;

            case 1:
                if (consumeKey(arg, true)) {
                    return true;
                }

                break;

            case 2:
                advanceLoading(currentLevel);

                // Loading is complete when bufferLength reaches 100. It is reset so the next load
                // starts from zero.
                if (bufferLength == 100) {
                    bufferLength = 0;
                    clearFlags();
                    moved = true;
                    dirty = false;

                    for (int i = 0; i < 2; i++) {
                        flags2[i] = 0;
                    }

                    return true;
                }

                break;

            case 3:
                int i;
                short[][] aint;
                short[] asint;

                // Rewrites the text id of the sound entry: entry 1 in mode 1, entry 4 otherwise.
                // This case never returns true, so it refreshes every frame without firing an
                // event.
                i = coordData[(nextLevel << 1) + 1];

                if (gameMode == 1) {
                    aint = blockCells[i];
                    asint = aint[1];
                } else {
                    aint = blockCells[i];
                    asint = aint[4];
                }

                if (soundEnabled) {
                    asint[1] = 3;
                } else {
                    asint[1] = 4;
                }

                break;
        }

        return false;
    }

    public static final void drawLayer(Graphics graphics, int layer) {
        for (int i = 0; i < animTable[layer].length; i++) {
            short[] args = opArgs[layer][i];
            // The clip is reset to the full 176x208 screen before every op, so no op inherits
            // another's clip.
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);

            switch (animTable[layer][i]) {
                case 1:
                    graphics.drawLine(args[0], args[1], args[2], args[3]);

                    break;

                case 2:
                    graphics.drawRect(args[0], args[1], args[2], args[3]);

                    break;

                case 3:
                    graphics.fillRect(args[0], args[1], args[2], args[3]);

                    break;

                case 9:
                case 10:
                    drawMultiLine(graphics, lookupString(args[0]), args[1], args[2], args[3], 1);

                    break;

                case 14:
                    drawSprite(graphics, args[0], args[1], args[2], args[3], args[4]);

                    break;

                case 15:
                    // Draws a nested layer recursively.
                    drawLayer(graphics, args[0]);

                    break;

                case 16:
                    // Five rows shrinking by 2 pixels each, 8, 6, 4, 2 then 0 wide, form a small
                    // downward triangle.
                    for (int j = 0; j < 5; j++) {
                        graphics.drawLine(args[2] + j, args[3] + j, args[2] + 8 - j, args[3] + j);
                    }

                    break;

                case 17:
                    drawMultiLine(graphics, lookupString(args[0]), 0, 196, 20, 0);
                    drawMultiLine(graphics, lookupString(args[1]), 176, 196, 24, 0);

                    break;

                case 18:
                    // Scales the bar by bufferLength as a percentage. For example, 50 with a full
                    // width of 120 gives 60.
                    int width = bufferLength * args[3] / 100;
                    graphics.fillRect(args[1], args[2], width, args[4]);

                    break;

                case 19:
                    graphics.setColor(colors[args[0]]);

                    break;

                case 22:
                    camOldY = args[0] & 0xf;

                    int style;

                    // The low nibble is the size and the high nibble picks one of four styles. Any
                    // other value keeps the previous style.
                    if (((style = args[0] >> 4) == 0)) {
                        camOldX = 4097;
                    } else if (style == 1) {
                        camOldX = 4096;
                    } else if (style == 2) {
                        camOldX = 1;
                    } else if (style == 3) {
                        camOldX = 0;
                    }

                    break;

                case 24:
                    // In mode 1, state 12, the number is hidden 5 ticks out of every 10, so it
                    // blinks.
                    if ((1 == gameMode) && (nextLevel == 12) && ((foeChase % 10) < 5)) {
                        break;
                    }

                    nextTrack = 0;
                    appendNumber(counters[args[0]]);
                    drawTextLine(graphics, -2, args[1], args[2], args[3], camOldX, camOldY);

                    break;

                case 25:
                    drawGradient(graphics, args[0], args[1], args[2], args[3], colors[args[4]], colors[args[5]], args[6], args[7]);

                    break;

                case 27:
                    drawViewport(graphics, args[0], args[1], args[2], args[3]);

                    break;

                case 28:
                    paintScene(graphics);

                    break;

                case 29:
                    drawMultiLine(graphics, lookupString(args[0]), 88, args[6], 1, 0);

                    break;

                case 30:
                    // The ticker scrolls left args[4] pixels per frame from the right edge at 176.
                    textX -= args[4];

                    if (pendingId < args[0]) {
                        pendingId = args[0];
                        textX = 176;
                    }

                    if (drawClipped(graphics, lookupString(pendingId), textX, args[2] - 4, args[3], camOldY)) {
                        // When a text finishes, the next is picked at random from args[0] to
                        // args[0]+args[5]-1. args[5] must be nonzero.
                        pendingId = args[0] + Math.abs(random.nextInt() % args[5]);
                        textX = 176;
                    }

                    break;

                case 31:
                    int textId;

                    // A zero counter falls back to the default text in args[0].
                    if ((textId = counters[args[10]]) == 0) {
                        textId = args[0];
                    }

                    if (argCounts[31] == 12) {
                        drawBar(graphics, args, textId, args[11]);
                    } else {
                        drawBar(graphics, args, textId, 0);
                    }

                    break;

                case 33:
                    drawMultiLine(graphics, lookupString(counters[args[4]]), args[1], args[2], args[3], camOldY);

                    break;

                case 35:
                    int y = args[6];

                    // Names come from helpLabels[1+i] via id 1025+i, with scores drawn args[7]
                    // pixels to the right.
                    for (i = 0; i < bestScores.length; i++) {
                        drawMultiLine(graphics, lookupString(1025 + i), args[5], y, 20, 1);
                        drawMultiLine(graphics, "" + bestScores[i], args[5] + args[7], y, 24, 1);
                        y += args[2];
                    }

                    break;
            }
        }
    }

    private static void drawGradient(Graphics graphics, short x, short y, short width, short height, int color1, int color2, int step, short direction) {
        // A step of zero or less would never advance the loop.
        if (step <= 0) {
            step = 1;
        }

        // Each channel is moved into bits 16 to 23 so the per-line increment keeps 16 fractional
        // bits. For example, red 0 to 255 over 100 lines adds 0xff0000/100 = 167116, about 2.55
        // per line.
        int r1 = color1 & 0xff0000;
        int g1 = (color1 & 0xff00) << 8;
        int b1 = (color1 & 0xff) << 16;
        int r2 = color2 & 0xff0000;
        int g2 = (color2 & 0xff00) << 8;
        int b2 = (color2 & 0xff) << 16;
        int x2 = x + width;
        int y2 = y + height;

        if (direction == 1) {
            // height must be nonzero here, as width must be in the other branch.
            int dr = (r2 - r1) / height;
            int dg = (g2 - g1) / height;
            int db = (b2 - b1) / height;

            for (int yy = y; yy < y2; yy += step) {
                graphics.setColor(r1 >> 16, g1 >> 16, b1 >> 16);
                graphics.drawLine(x, yy, x2, yy);
                r1 += step * dr;
                g1 += step * dg;
                b1 += step * db;
            }
        } else {
            int dr = (r2 - r1) / width;
            int dg = (g2 - g1) / width;
            int db = (b2 - b1) / width;

            for (int xx = x; xx < x2; xx += step) {
                graphics.setColor(r1 >> 16, g1 >> 16, b1 >> 16);
                graphics.drawLine(xx, y, xx, y2);
                r1 += step * dr;
                g1 += step * dg;
                b1 += step * db;
            }
        }
    }

    private static void drawBar(Graphics graphics, short[] args, int textVal, int textY) {
        boolean flag;

        if (textVal != -1) {
            short x = args[5];
            short y = args[6];
            short w = args[7];
            short h = args[8];

            // A speed of 0 in args[9] keeps the text still. Otherwise it starts h + speed*textY
            // below, but no higher than y + h, and rises args[9] pixels per frame.
            if (0 == args[9]) {
                textWait = 0;
            } else {
                if (textWait == 999) {
                    textWait = h + (args[9] * textY);

                    if (textWait < y) {
                        textWait = y + h;
                    }
                }

                textWait -= args[9];
            }

            short align = args[1];
            // The caller's clip is saved and restored around the wrapped text, whose clip is 4
            // pixels shorter than the box.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();

            graphics.setClip(x, y, w, h - 4);

            flag = drawWrapped(graphics, lookupString(textVal), textWait, 88, y, w, h, align, camOldY);

            graphics.setClip(clipX, clipY, clipW, clipH);

            // Once the text has fully scrolled, the sentinel restarts it on the next frame.
            if (flag) {
                textWait = 999;
            }
        }
    }

    public static final void drawSprite(Graphics graphics, short x, short y, short anim, short spr, short flags) {
        Actor sprite;

        (sprite = labelSprites[anim]).flags = flags;
        sprite.setAnimation(spr, ++sprite.frameStep, x, y);
        sprite.drawFrame(graphics, true);
    }

    public static final void drawViewport(Graphics graphics, short x, short y, short width, short height) {
        // In stage step 1 the viewport shows only a black box with animation 6 centred in it.
        if (stageStep == 1) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(x, y, width, height);
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            dialogSprite.setAnimation(6, 0, x + (width >> 1), y + (height >> 1));
            dialogSprite.drawFrame(graphics, true);

            return;
        }

        freeScroll = true;
        clearFlags();

        if (5 == direction && !skipCamera) {
            camOffsetX = 0;
            camOffsetY = 0;
        } else {
            // Centres the scene on the viewport's middle, using the same 88 and 90 screen-centre
            // offsets as resetLevel.
            camOffsetX = x + (width >> 1) - 88;
            camOffsetY = y + (height >> 1) - 90;
            skipCamera = false;
        }

        paintScene(graphics);
    }

    public static final void drawScene2(Graphics graphics) {
        drawLayer(graphics, coordData[nextLevel << 1]);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        int i;

        if ((i = coordData[(nextLevel << 1) + 1]) != -1) {
            short[] args = blockInfo[i];
            short[][] aint = blockCells[i];

            int i1 = args[2];
            int j = aint.length - 1;

            if ((gameMode == 1) && (nextLevel == 10)) {
                j = maxIndex;
            }

            for (int k = 0; k <= j; k++) {
                if (selectedLevel == k) {
                    fonts[1].setFrame(0);
                    // The selected row gets marker tile 109 on each side: one at args[1]-24, and
                    // one flagged 0x2000 ending at args[1]+24.
                    fonts[1].draw(graphics, 109, args[1] - 24, i1 - 2 - 2, 0);
                    fonts[1].draw(graphics, 109, (args[1] + 24) - fonts[1].getTileWidth(109), i1 - 2 - 2, 0x2000);
                }

                title = lookupString(aint[k][1]);
                drawSmallText(graphics, title, args[1], 0 + i1 - 2, args[4]);
                // Rows are spaced args[3] pixels apart, starting at blockInfo's third field.
                i1 += args[3];
            }
        }

    }
}
