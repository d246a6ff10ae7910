import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// Main game canvas: holds the global game state and drives the per-frame update.
public final class GameScreen extends FullCanvas implements Runnable {
    public static Actor[] sprites;
    public static Actor heroSprite;
    public static Actor enemySprite;
    public static Actor cursorSprite;
    public static Actor dialogSprite;
    public static Actor backgroundSprite;
    public static Actor fixedSprite;
    public static Actor target;
    public static int activeCount = 0;
    public static byte direction;
    public static int frameCounter;
    public static Actor[] objects;
    public static Unit activeActor = null;
    public static Actor currentPanel = null;
    public static int mapWidth;
    public static int mapHeight2;
    public static byte[] tileFlags;
    public static int tileSize;
    public static int tileShift;
    public static short[][] collisionRects;
    public static byte[] mapFlags;
    public static byte[][] adjacency;
    public static short[] edgeA;
    public static short[] colOffsets;
    public static byte[] actions;
    public static byte[] dialogY;
    public static byte[][] animFrames;
    public static byte[] extraData;
    public static int cameraX;
    public static int cameraY;
    public static short cursorIndex;
    public static short mapHeight;
    public static short[] viewBounds = new short[4];
    public static Vector activeSprites = new Vector(24);
    public static Vector idleSprites = new Vector(20);
    public static Vector spriteList = new Vector(8);
    public static Actor currentSprite;
    public static Actor lastSprite;
    public static short[] cellX;
    public static short[] cellY;
    public static Actor[][] cellGrid;
    public static Actor[] cellSprites;
    public static short[] nextIndex;
    public static short firstLink = -1;
    public static boolean paused;
    public static int stageStep;
    public static Random random = new Random();
    /**
     * The game starts in mode 9, so the first frames show the first logo screen before the loading
     * screen in mode 8.
     */
    public static byte mode = 9;
    public static TileLayer[] fonts;
    public static TileLayer currentLayer;
    public static int[] bestScores;
    public static byte currentLevel;
    public static int tickCounter = 0;
    public static Image backImage;
    public static Graphics backGraphics;
    public static boolean hidden = false;
    public static boolean running = true;
    public static byte maxIndex;
    public static boolean moved;
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static DirectGraphics directGraphics;
    public static int levelCount;
    public static short[] levelIds;
    public static Image[] images;
    public static TileLayer[] imageDecoders;
    public static byte[] textData;
    public static byte[] dialogData;
    public static short[] textOffsets;
    public static short[] dialogOffsets;
    public static short[][] frameTemplates;
    public static byte[][] tileLayers;
    public static int bufferWidth;
    public static int animTicks;
    public static byte[] animFrames2;
    public static int bufferLength;
    public static Font messageFont;
    public static DataInputStream resourceStream;
    public static int imageCount;
    public static int pageIndex;
    public static int loadIndex;
    public static int frameIndex;
    public static long lastFpsTime;
    public static byte flickerPhase;
    public static boolean needsRedraw;
    public static byte[] outBuffer;
    public static int nextTrack;
    public static byte[] flags2;
    public static short[] messageIds;
    public static final int[] palette;
    public static boolean dirty;
    public static Image logoImage;
    public static int renderZ;
    public static int animTick;
    public static boolean autoScroll;
    public static int messageRepeat;
    public static short[] viewRect;
    public static int pathStartY;
    public Display display;
    public static long lastFrameTime;
    public static byte[][] adjacency2;
    public static byte[][] tileSetB;
    public static int nodeCount;
    public static int animTick2;
    public static byte[] nodeOrder;
    public static boolean[] nodeVisited;
    public static boolean[] nodeActive;
    public static byte[] nodeDepth;
    public static byte[] orthoDirs;
    public static byte[] orthoDirsAlt;
    public static byte[] diagDirs;
    public static byte[] diagDirsAlt;
    public static short startTileY;
    public static short startTileX;
    public static short lastKey;
    public static short targetTileX;
    public static byte facing;
    public static int deltaX;
    public static int deltaY;
    public static int absDeltaX;
    public static int absDeltaY;
    public static int readIndex;
    public static int writeIndex;
    public static byte[] pathResult;
    public static int delay;
    public static boolean levelDone;
    public static boolean newBest;
    private static int renderX;
    private static int renderY;
    private static int renderW;
    private static int renderH;
    private static int renderStartX;
    private static int renderStartY;
    private static int renderSteps;
    public static boolean flinging;
    public static int[] flags;
    public static int camX;
    public static int camY;
    public static short[] routeXs;
    public static short[] routeYs;
    public static byte[] routeDirs;
    public static int waitTicks;
    public static int[] effectsA;
    public static int[] effectsB;
    public static int[] effectsC;
    public static int offsetX;
    public static int offsetY;
    public static int charSpacing;
    public static int pendingId;
    public static byte[] digitBuffer;
    private static int[] starX;
    private static int[] starY;
    private static int[] starLength;
    private static int[] starSpeed;
    private static byte[] starType;
    private static int flashTimer;
    private static boolean starsInitialized;
    public static boolean snowing;
    public static int starCount;
    public static int stageState;
    public static int[] colorTable;
    public static int[] cloudPoints;
    public static int[] blockers;
    public static short[][][] spriteFrames;
    public static int lastMenuIndex;
    public static boolean soundEnabled;
    public static Player[] players;
    public static int currentTrack;
    public static byte[][] musicData;
    public static int trackIndex;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int maxCombo;
    public static int chainCount;
    public static int actionFlags;
    public static int pressedKeys;
    public static int releasedKeys;
    public static int pendingActions;
    public static int clearFlag;
    public static final int[][] levelTable;
    public static int stateIndex;
    public static int selectedIndex;
    public static short[] spriteMap;
    public static int[] animIds;
    public static short[] savedInventory;
    public static boolean hasTarget;
    public static short[][][] blockCells;
    public static short[][] boxes;
    public static int scriptStep;
    public static boolean endReached;
    public static final int[] argCounts;
    public static short[][] blockInfo;
    public static short[][][] animSequences;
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
    public static Font font;
    public static int fontHeight;
    public static int textWidthUnit;
    public static int spaceWidth;
    public static String title;
    public static String[] menuLabels;
    public static String[] helpLabels;
    public static Image fontImage;
    public static int[][] cursorTable;
    public static int undoTop;
    public static int textX;
    public static int textWait;
    public static boolean freeScroll;
    public static boolean skipCamera;
    public static int camOffsetX;
    public static int camOffsetY;
    public static int gameMode;
    public static byte[] intBuffer;
    public static byte[] stringBuffer;
    public static final String[] resourceNames;
    public static byte[][] resourceCache;

    static {
        new StringBuffer(64);
        bufferLength = 0;
        messageFont = Font.getFont(0, 0, 8);
        loadIndex = 0;
        frameIndex = 0;
        lastFpsTime = System.currentTimeMillis();
        outBuffer = new byte[400];
        nextTrack = 0;
        flags2 = new byte[2];
        messageIds = new short[2];
        // The three lookup tables below are sized together: 120 star slots while starCount starts
        // at 20, and 16 resourceCache slots, one per entry in resourceNames.
        palette = new int[]{16711680, 16777215, 65280, 16776960};
        dirty = false;
        logoImage = null;
        viewRect = new short[4];
        pathStartY = -1;
        orthoDirs = new byte[]{0, 1, 7, 2, 6, 3, 5};
        orthoDirsAlt = new byte[]{0, 7, 1, 6, 2, 5, 3};
        diagDirs = new byte[]{0, 1, 2, 7, 6, 3, 5};
        diagDirsAlt = new byte[]{0, 7, 6, 1, 2, 5, 3};
        pathResult = new byte[2];
        delay = -1;
        levelDone = false;
        newBest = false;
        flags = new int[25];
        camX = 0;
        camY = 0;
        routeXs = new short[8];
        routeYs = new short[8];
        routeDirs = new byte[8];
        waitTicks = -1;
        effectsA = new int[31];
        effectsB = new int[31];
        effectsC = new int[31];
        charSpacing = 0;
        digitBuffer = new byte[12];
        starX = new int[120];
        starY = new int[120];
        starLength = new int[120];
        starSpeed = new int[120];
        starType = new byte[120];
        starsInitialized = false;
        snowing = true;
        starCount = 20;
        stageState = -1;
        colorTable = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        blockers = new int[2];
        lastMenuIndex = -2;
        currentTrack = -1;
        trackIndex = -1;
        hitCount = 0;
        missCount = 0;
        comboCount = -1;
        releasedKeys = 0;
        pendingActions = 0;
        clearFlag = 0;
        levelTable = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64},
                {1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260},
                {1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
        selectedIndex = 0;
        spriteMap = new short[15];
        animIds = new int[9];
        savedInventory = new short[4];
        hasTarget = false;
        scriptStep = -1;
        endReached = true;
        argCounts = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11,
                4, 5, 4, 9};
        counters = new int[14];
        selectedLevel = -1;
        font = Font.getFont(0, 0, 8);
        fontHeight = 15;
        textWidthUnit = 12;
        spaceWidth = 6;
        menuLabels = null;
        helpLabels = null;
        fontImage = null;
        cursorTable = new int[5][2];
        undoTop = -1;
        skipCamera = false;
        camOffsetX = 0;
        camOffsetY = 0;
        gameMode = -1;
        intBuffer = new byte[4];
        stringBuffer = new byte[3000];
        resourceNames = new String[]{"/a", "/b", "/c", "/f", "/i", "/m", "/n", "/o", "/s", "/t", "/a.gli", "/b.gli", "/c.gli",
                "/d.gli", "/e.gli", "/f.gli"};
        // Same length as resourceNames, so an index into one is valid for the other.
        resourceCache = new byte[16][];
    }

    /**
     * Reloads both font layers from "/f". The two layers are read one after the other from the
     * same stream, so their order must match the file. Existing layers are released and collected
     * first so the old and new data are not held at the same time. Any exception is swallowed,
     * which can leave the fonts partly loaded.
     */
    public static final void loadFonts() {
        try {
            if (fonts != null) {
                fonts[0].release();
                fonts[1].release();
                System.gc();
            } else {
                fonts = new TileLayer[2];
                fonts[0] = new TileLayer();
                fonts[1] = new TileLayer();
            }
            DataInputStream stream = openResource("/f");
            fonts[0].readFrom(stream);
            fonts[1].readFrom(stream);
            stream.close();
            fonts[0].initCache(0, 30);
            fonts[1].initCache(0, 30);
        } catch (Exception ignored) {
        }
    }

    /**
     * Music is set up first, then the level data, and only then stage 3, which may rely on both.
     */
    public GameScreen() {
        loadMusic(-1);
        loadLevelData();
        loadStage(3);
    }

    public final void paint(Graphics graphics) {
        // All drawing is limited to the fixed 176x208 screen area.
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        switch (mode) {
            case 0:
                paintScene(graphics);
                break;
            case 2:
                drawScene2(graphics);
                break;
            case 8:
                if (!drawScene(graphics)) {
                    fillScreen(graphics, 0, false);
                    currentLayer.draw(graphics, 0, 18, 86, 0);
                }
                break;
            case 9:
                try {
                    // The logo is loaded only when first needed and dropped on leaving the mode,
                    // so only one splash image is held at a time.
                    if (logoImage == null) {
                        logoImage = Image.createImage("/y.png");
                    }
                    graphics.drawImage(logoImage, 35, 62, 20);
                    // Starting at -1, one update adds 10 to give 9. That is above this threshold
                    // and the one in mode 10, so each logo is shown until the first paint after a
                    // single update.
                    if (stageState > 3) {
                        // Reset to -1 so the next mode starts its own count. Mode 8 uses -1 as its
                        // signal to load.
                        stageState = -1;
                        logoImage = null;
                        mode = 10;
                    }
                } catch (Exception ignored) {
                }
                break;
            case 10:
                try {
                    if (logoImage == null) {
                        logoImage = Image.createImage("/s.png");
                    }
                    fillScreen(graphics, 16777215, false);
                    graphics.drawImage(logoImage, 5, 30, 20);
                    if (stageState > 1) {
                        stageState = -1;
                        logoImage = null;
                        mode = 8;
                    }
                } catch (Exception ignored) {
                }
                break;
        }
        // Scheduling run() after this paint keeps the update and paint cycle going. A mode with no
        // case here still reschedules.
        display.callSerially(this);
    }

    /**
     * Runs once per frame. Every exception is swallowed, so a failure skips the rest of that frame
     * instead of stopping the loop.
     */
    public static final void update() {
        // Keeps tickCounter in the range 0 to 10000.
        if (++tickCounter > 10000) {
            tickCounter = 0;
        }
        try {
            updateKeys();
            switch (mode) {
                case 0:
                    // In mode 0 this key resets the level. On that frame the world is not ticked.
                    if (consumeKey(131072, true)) {
                        resetLevel();
                    } else {
                        tick();
                        countFps();
                    }
                    break;
                case 1:
                    if (levelDone) {
                        loadState(13);
                    } else {
                        loadState(10);
                        selectedLevel = currentLevel;
                    }
                    break;
                case 2:
                    updateScreen();
                    break;
                case 3:
                    if (newBest) {
                        loadState(12);
                    } else {
                        mode = 1;
                    }
                    break;
                case 5:
                    // The current level is released before stage 1 is loaded, so both are never
                    // resident at once.
                    releaseLevel();
                    loadStage(1);
                    if (stageStep == 1) {
                        loadState(11);
                    } else {
                        loadState(3);
                        playTrack(3);
                    }
                    break;
                case 6:
                    resetTrack(16);
                    advanceState();
                    tick();
                    break;
                case 7:
                    // The music is stopped before the level is released, and running is cleared
                    // last.
                    stopCurrentTrack();
                    releaseLevel();
                    running = false;
                    break;
                case 8:
                    // Splash loading: load the title layer first, release it after enough frames
                    if (stageState == -1) {
                        DataInputStream stream;
                        readValue((stream = openResource("/n")), 1);
                        currentLayer = new TileLayer();
                        currentLayer.readFrom(stream);
                        currentLayer.initCache(0, 1);
                        stream.close();
                    } else if (stageState != 19 && stageState > 19) {
                        currentLayer.release();
                        currentLayer = null;
                        loadState(0);
                    }
                    stageState++;
                    break;
                case 9:
                case 10:
                    // Both logo modes advance in steps of 10. The thresholds are checked in
                    // paint().
                    stageState += 10;
                    break;
            }
            // pathStartY holds a queued track number, or -1 for none. It is cleared after playing
            // so each request plays once.
            if (pathStartY >= 0) {
                playTrack(pathStartY);
                pathStartY = -1;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * frameIndex counts frames within the current second. Once per second it is reset and a
     * collection runs. counters[1] also advances once per second while direction is 0 or below,
     * and it stops at 999.
     */
    public static final void countFps() {
        frameIndex++;
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            frameIndex = 0;
            lastFpsTime = System.currentTimeMillis();
            System.gc();
            if (direction <= 0 && counters[1] < 999) {
                counters[1]++;
            }
        }
    }

    /**
     * A new state is accepted only if it is at least the current one, so a lower state cannot
     * replace a higher one. State 0 is always accepted and clears the per-state flags. Every state
     * except 1 clears flags[12], and every accepted change sets flags[7].
     */
    public static final void setState(byte newState, int frames) {
        if (newState >= direction || newState == 0) {
            if (newState == 0) {
                flags[4] = 0;
                flags[16] = -1;
                flags[5] = -1;
                flags[21] = -1;
                flags[21] = -1;
                flags[3] = 0;
                updateMenu(7, 0, 0);
            }
            if (newState != 1) {
                flags[12] = 0;
            }
            direction = newState;
            frameCounter = frames;
            flags[7] = 1;
        }
    }

    /**
     * While direction is non-zero, the matching overlay state runs and handled stays 1. The actor,
     * unit and effect updates are then skipped, but the camera and spatial list are still
     * refreshed every frame.
     */
    public static final void tick() {
        int handled = 0;
        if (direction != 0) {
            handled = 1;
            Unit.processInput = false;
            switch (direction) {
                case 1: {
                    Actor cursor = cursorSprite;
                    // A frameCounter of -1 means the state is still waiting for a choice. The
                    // chosen step is added to cursor.delay to select the frame.
                    if (frameCounter == -1) {
                        int step = 0;
                        if (consumeKey(65, true) || consumeKey(262656, true)) {
                            Unit.orderFlags = 66;
                            step = 1;
                        } else if (consumeKey(260, true) && cursor.delay != 9) {
                            Unit.orderFlags = 78;
                            step = 2;
                        } else if (consumeKey(1032, true) && cursor.delay != 5) {
                            Unit.orderFlags = 70;
                            step = cursor.delay != 0 ? 2 : 3;
                        } else if (consumeKey(4098, true)) {
                            Unit.lastTarget = null;
                            Unit.orderFlags = 0;
                            Unit.setModeAll((byte) 1);
                            step = cursor.delay != 0 ? 3 : 4;
                        }
                        if (step != 0) {
                            cursor.setFrame((byte) (cursor.delay + step));
                        }
                        // When the frame no longer matches animIndex, a 10-frame countdown starts.
                        // The else branch returns to state 0 when it reaches zero.
                        if (cursor.delay != cursor.animIndex) {
                            frameCounter = 10;
                        }
                        consumeKey(262656, true);
                    } else {
                        clearFlags();
                        if (--frameCounter == 0) {
                            setState((byte) 0, 0);
                        }
                    }
                    break;
                }
                case 2:
                    // Leaves on the key, or when frameCounter drops below 0. A starting value of n
                    // therefore gives about n+1 frames.
                    if (!consumeKey(262656, true) && --frameCounter >= 0) {
                        break;
                    }
                    setState((byte) 0, 0);
                    if (messageIds[1] == 23) {
                        playSound(38, (byte) 1, 0);
                        break;
                    }
                    if (messageIds[1] == 24) {
                        playSound(37, (byte) 1, 0);
                    }
                    break;
                case 3:
                    if (consumeKey(131072, true)) {
                        setState((byte) 0, 0);
                        break;
                    }
                    if (consumeKey(262656, true)) {
                        expandRoutes();
                    }
                    break;
                case 4:
                    // Scripted sequence: run one step per frame, or all at once when skipped
                    if (boxes != null) {
                        // Skipping runs every remaining step in one frame, but only in stage step
                        // 3 or after the first two steps. Otherwise one step runs per frame, or
                        // two when freeScroll is set.
                        if (consumeKey(262656, true) && (stageStep == 3 || scriptStep > 1)) {
                            while (!endReached) {
                                updateTracks(boxes, scriptStep++);
                            }
                        } else {
                            updateTracks(boxes, scriptStep++);
                            if (freeScroll) {
                                updateTracks(boxes, scriptStep++);
                            }
                        }
                        if (endReached) {
                            // With freeScroll the script loops back to step 0 instead of ending.
                            if (freeScroll) {
                                scriptStep = 0;
                                endReached = false;
                            } else {
                                // target is captured before it is cleared, because the gate is
                                // still needed after the state is reset.
                                Actor gate = target;
                                scriptStep = -1;
                                setState((byte) 0, -1);
                                target = null;
                                boxes = null;
                                // The cursor is placed one 16-pixel tile ahead of the head unit,
                                // in the direction of its pending command. For example, head
                                // cameraX 100 with stepX 1 gives 116.
                                Unit.cursor.cameraX =
                                        (short) (Unit.head.cameraX + 16 * Actor.stepX[Unit.head.pendingCommand]);
                                Unit.cursor.cameraY =
                                        (short) (Unit.head.cameraY + 16 * Actor.stepY[Unit.head.pendingCommand]);
                                Unit.marker.flags = Unit.marker.flags & ~0x200;
                                Unit.orderFlags = 0;
                                Unit.lastTarget = null;
                                if (!(Unit.state == 7)) {
                                    Unit.regroup();
                                }
                                startFling(Unit.cursor.cameraX, Unit.cursor.cameraY, 1);
                                updateCamera();
                                moved = true;
                                gate.relay(3, gate.sourceId);
                                gate.die(true);
                                // A save happens only for gates whose attrs[8] is positive.
                                if (gate.attrs[8] > 0) {
                                    saveGame(-1);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    // Once the countdown reaches 0, stage step 1 waits for a key or for about 11
                    // more frames, when frameCounter goes below -10. Other stage steps load state
                    // 2 at once, unless already in mode 2.
                    if (frameCounter <= 0) {
                        if (stageStep == 1) {
                            if (consumeKey(393728, true) || frameCounter < -10) {
                                counters[10] = lastSprite.attrs[10];
                                counters[12] = 13;
                                currentLevel++;
                                // After the last level, currentLevel wraps to 0 and levelDone is
                                // set. Mode 1 then chooses a different state.
                                if (currentLevel == levelCount) {
                                    levelDone = true;
                                    currentLevel = 0;
                                }
                                loadState(3);
                                return;
                            }
                        } else if (2 != mode) {
                            if (Unit.count == 0 && Unit.template == null) {
                                counters[10] = 76;
                            } else if (flags[18] > 0 && Actor.killCount >= 10) {
                                counters[10] = 1028;
                            } else {
                                counters[10] = currentSprite.attrs[11];
                            }
                            counters[12] = 12;
                            loadState(2);
                            skipCamera = true;
                            return;
                        }
                        flags[2] = 0;
                    } else if (consumeKey(393728, true) && frameCounter < 20 && frameCounter > 0) {
                        frameCounter = 0;
                    }
                    frameCounter--;
                    // While the countdown is above 20, the world still updates on every fifth
                    // frame: counter values 21, 26, 31 and so on after the decrement.
                    if (frameCounter > 20 && frameCounter % 5 == 1) {
                        handled = 0;
                    }
                    break;
                case 6:
                    // In this state frameCounter holds the key mask being waited for, not a frame
                    // count. On a match the world updates in the same frame.
                    if (consumeKey(frameCounter, false)) {
                        setState((byte) 0, 0);
                        handled = 0;
                    }
                    break;
            }
        } else {
            Unit.processInput = true;
        }
        if (handled == 0) {
            Enemy.chaseCount = 0;
            Enemy.trailCount = 0;
            for (int index = 0; index < activeSprites.size(); index++) {
                Actor actor;
                // Only actors with bit 8 set and bit 0x8000 clear are updated. Any other actor is
                // removed from the list.
                if (((actor = (Actor) activeSprites.elementAt(index)).flags & 0x8000) == 0 && (actor.flags & 8) != 0) {
                    actor.update();
                } else {
                    actor.removeFromList();
                    // removal shifts the list, so revisit this slot
                    if (actor.typeId != 6 && actor.typeId != 10) {
                        index--;
                    }
                    // Only actors with 0x8000 set leave the grid. An actor removed because bit 8
                    // was clear keeps its grid link.
                    if ((actor.flags & 0x8000) != 0) {
                        actor.unlinkFromGrid();
                    }
                }
            }
            // The walk stops at the first unit whose health is 0 or less. Units after it in the
            // chain are not ticked this frame.
            for (Unit unit = Unit.head; unit != null && unit.health > 0; unit = unit.next) {
                unit.tick();
            }
            if (activeActor != null) {
                activeActor.tick();
            }
            updateEffects();
        }
        updateCamera();
        rebuildSpatialList();
        if (handled == 0) {
            finishFrame();
            activeCount++;
            // Every 512 frames, both vectors are trimmed to release spare capacity.
            if ((activeCount & 0x1ff) == 0) {
                activeSprites.trimToSize();
                Actor.activeList.trimToSize();
            }
            // Even frames reset recentACount and odd frames reset recentBCount, so each counter
            // spans two frames.
            if ((activeCount & 1) == 0) {
                Enemy.recentACount = 0;
                return;
            }
            Enemy.recentBCount = 0;
        }
    }
}
