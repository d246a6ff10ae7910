/*
 * Runs a full-screen game on a 176x208 canvas and keeps all of its state in static fields. paint()
 * draws the current mode and then queues run() through Display.callSerially. run() calls update(),
 * counts down the sound timers, holds each frame to about 66 ms and calls repaint(), so painting
 * and updating take turns on one loop. The mode field selects one of these screens: two logo
 * screens, a cloud splash, data-driven menu states built by loadStage from "/n", or play. In play,
 * tick() moves actors, units, the camera and the overlay states, and paintScene() draws the tile
 * map, a y-sorted chain of actors and the HUD. A level loads one step per menu frame through
 * advanceLoading, and initLevel then builds the 96-pixel actor grid, the objective chain and the
 * room routing tables, which expandRoutes fills one room per tick.
 */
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
import com.nokia.mid.ui.DirectUtils;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

// Main game canvas: holds the global game state and drives the per-frame update.
public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Up to three actors of type 14, chosen in advanceLoading by their attrs[1] value (0 to 2).
     */
    public static Actor[] sprites;
    /**
     * Actor of type 13. paintEffects reuses it to draw every effectsA entry.
     */
    public static Actor heroSprite;
    public static Actor enemySprite;
    /**
     * Actor of type 23. Overlay state 1 uses it as the order menu, and paintScene2 draws it at the
     * view centre while flags[12] is set.
     */
    public static Actor cursorSprite;
    /**
     * Actor of type 18. It draws effectsC entries and the image that drawViewport shows while
     * stageStep is 1.
     */
    public static Actor dialogSprite;
    /**
     * Actor of type 24. updateMenu and paintScene2 use it to draw the HUD pieces and the overlay
     * frames.
     */
    public static Actor backgroundSprite;
    public static Actor fixedSprite;
    /**
     * While non-null, updateCamera centres on this actor and skips both route panning and flings.
     * In overlay state 4 it is also the actor that is relayed and killed when the script ends.
     */
    public static Actor target;
    public static int worldTicks = 0;
    /**
     * 0 means normal play. Values 1 to 6 select an overlay that tick() handles in place of the
     * world update. setState only raises it or returns it to 0.
     */
    public static byte overlayState;
    /**
     * Frame budget given to setState. Overlays 1, 2 and 5 count it down, state 3 leaves it alone,
     * and state 6 uses it as a key mask for consumeKey.
     */
    public static int frameCounter;
    /**
     * Level actors read from "/a", indexed by their sourceId. Their attrs entries hold indices
     * into this array to form chains (attrs[6], attrs[8], attrs[3]).
     */
    public static Actor[] objects;
    /**
     * Updated after the unit list on every world tick, when it is set.
     */
    public static Unit activeActor = null;
    /**
     * While non-null, addEffect refuses type-3 effects, paintScene2 skips effectsC, and updateMenu
     * skips its ammo and portrait updates.
     */
    public static Actor currentPanel = null;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * One flag byte per map cell, in row-major order with mapWidth cells per row. Read with
     * getTileFlags and changed with setTileFlagsInArea.
     */
    public static byte[] tileFlags;
    /**
     * Pixel size of a map tile. advanceLoading derives tileShift so that 1 << tileShift equals it,
     * and code converts pixels to tiles with >> tileShift.
     */
    public static int tileSize;
    public static int tileShift;
    /**
     * Room rectangles as {left, top, right, bottom} in world pixels, inclusive, as containsPoint
     * tests them. Rooms may overlap, so a point can lie in two rooms.
     */
    public static short[][] roomRects;
    /**
     * For each room, the number of entries filled in roomLinks[room]. Each entry is the index of a
     * link that touches the room.
     */
    public static byte[] roomLinkCounts;
    public static byte[][] roomLinks;
    /**
     * Each link has a point (linkX, linkY) that findPathDirection steers to, and the two rooms it
     * joins (linkRoomA, linkRoomB).
     */
    public static short[] linkX;
    public static short[] linkY;
    public static byte[] linkRoomA;
    public static byte[] linkRoomB;
    public static byte[][] animFrames;
    public static byte[] extraData;
    /**
     * World pixel of the view's top-left corner. The play view is 176x180, and 88 and 90 are its
     * half sizes.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Largest allowed camera position: map size in pixels minus 176 and 180, set in
     * advanceLoading.
     */
    public static short maxCameraX;
    public static short maxCameraY;
    /**
     * Visible world rectangle {left, top, right, bottom}, refreshed at the end of every
     * updateCamera.
     */
    public static short[] viewBounds = new short[4];
    /**
     * Actors ticked by tick(). An actor is dropped from this list when its 0x8000 flag is set or
     * its 8 flag is clear.
     */
    public static Vector activeSprites = new Vector(24);
    public static Vector idleSprites = new Vector(20);
    /**
     * Collects the objective items while a level loads. initLevel links them through attrs[8],
     * then empties the list.
     */
    public static Vector objectiveList = new Vector(8);
    /**
     * The objective now in play. advanceState walks it along nextInCell from objectiveHead.
     */
    public static Actor currentObjective;
    public static Actor objectiveHead;
    /**
     * Left pixel of each 96-pixel grid column. cellY holds the top pixel of each row.
     */
    public static short[] cellX;
    public static short[] cellY;
    /**
     * Per grid cell, the head of a list of actors chained through nextInCell.
     */
    public static Actor[][] cellGrid;
    /**
     * The actors visible this frame, with 60 slots. nextIndex[i] links slot i to the next slot in
     * drawing order, and firstLink is the start of that chain.
     */
    public static Actor[] cellSprites;
    public static short[] nextIndex;
    /**
     * -1 means nothing to draw.
     */
    public static short firstLink = -1;
    public static boolean paused;
    /**
     * Stage machine state read by advanceState. 3 right after initLevel, 0 while an objective
     * runs, 2 when it is complete, 1 after a win and -1 after a loss.
     */
    public static int stageStep;
    public static Random random = new Random();
    /**
     * Top-level screen selector. It starts at 9 (first logo), then goes 10, 8 (splash), 2 (menus)
     * and 0 (play). 1, 3, 5, 6 and 7 are one-frame transitions handled in update().
     */
    public static byte mode = 9;
    /**
     * Two glyph layers from "/f". fonts[1] is used when fontFlags has bit 0x1000 and also draws
     * the menu selection markers.
     */
    public static TileLayer[] fonts;
    public static TileLayer currentLayer;
    /**
     * One best score per level. loadScores and saveScores keep it in the "RECORD" store.
     */
    public static int[] bestScores;
    public static byte currentLevel;
    public static int tickCounter = 0;
    /**
     * 176x40 HUD strip that updateMenu draws into. paintScene2 copies it to the screen at y 180,
     * or at y 168 during overlays 3 and 4.
     */
    public static Image backImage;
    public static Graphics backGraphics;
    public static boolean hidden = false;
    public static boolean running = true;
    /**
     * Highest level index the level menu offers. It is saved with the scores.
     */
    public static byte maxUnlockedLevel;
    /**
     * When true, the next paintMap repaints every visible tile into the back buffer and clears the
     * flag.
     */
    public static boolean moved;
    /**
     * Wrapping tile buffer that paintMap scrolls through. It is created once and kept across
     * levels.
     */
    public static Image backBuffer;
    public static Graphics backBufferGraphics;
    public static DirectGraphics directGraphics;
    public static int levelCount;
    /**
     * Chunk id of each level in "/m" and "/a", indexed by level number.
     */
    public static short[] levelIds;
    /**
     * Plain images and tile decoders, both indexed by the chunk index from readImageChunk.
     */
    public static Image[] images;
    public static TileLayer[] imageDecoders;
    /**
     * Glyph bytes for text table 0 and for the current dialog table. textOffsets and dialogOffsets
     * give the start of each line, so line n runs from offsets[n] to offsets[n+1].
     */
    public static byte[] textData;
    public static byte[] dialogData;
    public static short[] textOffsets;
    public static short[] dialogOffsets;
    /**
     * Per template: [flags, setIndex, animIndex, hitbox x4, attrs...]. readActor copies everything
     * from index 7 into attrs.
     */
    public static short[][] frameTemplates;
    /**
     * Two layers of tile indices per cell. Only non-negative indices are drawn, layer 1 first.
     */
    public static byte[][] tileLayers;
    public static int bufferWidth;
    public static int bufferHeight;
    /**
     * Four flip bits per cell, packed two cells to a byte.
     */
    public static byte[] tileFlipBits;
    /**
     * Doubles as the loading step and the percentage, 0 to 100.
     */
    public static int loadProgress;
    public static Font messageFont;
    /**
     * Stream held open across advanceLoading steps.
     */
    public static DataInputStream resourceStream;
    /**
     * Bit i set means that image chunk i (or, for spriteMask, sprite chunk i) is loaded for the
     * level.
     */
    public static int imageMask;
    public static int spriteMask;
    public static int loadIndex;
    public static int frameIndex;
    public static long lastFpsTime;
    /**
     * Alternates between 2 and 5 on each paint. It animates the tracer lines in paintScene2.
     */
    public static byte flickerPhase;
    /**
     * Set when an effect or unit animation ends. paintScene then sets flags[7] so the HUD strip is
     * copied again.
     */
    public static boolean needsRedraw;
    /**
     * Glyph bytes assembled by appendNumber and appendString. drawGlyphs reads them when textId is
     * -2, and -1 ends the text.
     */
    public static byte[] outBuffer;
    public static int outLength;
    /**
     * Two message channels. Channel 0 is the speech bubble over the lead unit and channel 1 is the
     * banner shown with flags[4].
     */
    public static byte[] messageTimers;
    public static short[] messageIds;
    public static final int[] palette;
    /**
     * Set while a speech bubble is queued. A new bubble is refused while this is set and the
     * channel-0 timer is running.
     */
    public static boolean dirty;
    public static Image logoImage;
    public static int renderZ;
    public static int animTick;
    /**
     * Enables the typed mission text at the bottom of the play view. It turns off after three
     * messages or at a negative message id.
     */
    public static boolean autoScroll;
    public static int messageRepeat;
    /**
     * Area scanned by explode: 150 px on each side of the blast.
     */
    public static short[] blastRect;
    public static int resumeTrack;
    public Display display;
    public static long lastFrameTime;
    /**
     * routeDist[from][to] is the number of room links between two rooms, with 127 for unreached.
     * routeFirstLink holds the first link to take on that route.
     */
    public static byte[][] routeFirstLink;
    public static byte[][] routeDist;
    /**
     * sourceQueue[nextSource..sourceCount) are the rooms whose routing rows expandRoutes has yet
     * to fill.
     */
    public static int sourceCount;
    public static int nextSource;
    public static byte[] sourceQueue;
    public static boolean[] sourceQueued;
    public static boolean[] roomSeen;
    /**
     * Breadth-first queue used by expandRoutes, indexed by readIndex and writeIndex.
     */
    public static byte[] searchQueue;
    /**
     * Turn offsets that findPathDirection adds to the facing, modulo 8, in the order they are
     * tried.
     */
    public static byte[] orthoDirs;
    public static byte[] orthoDirsAlt;
    public static byte[] diagDirs;
    public static byte[] diagDirsAlt;
    public static short startTileY;
    public static short startTileX;
    public static short targetTileY;
    public static short targetTileX;
    public static byte facing;
    /**
     * Scratch shared by findPathDirection, traceLine, updateCamera, addWaypoint, initLevel and
     * saveGame. Its value only holds right after the method that wrote it.
     */
    public static int deltaX;
    public static int deltaY;
    public static int absDeltaX;
    public static int absDeltaY;
    public static int readIndex;
    public static int writeIndex;
    /**
     * Room pair returned by locateRooms, shared by every call.
     */
    public static byte[] pathResult;
    /**
     * attrs[10] of the objective that started last. When it is 0, advanceState shows no banner for
     * the next objective.
     */
    public static int delay;
    public static boolean allLevelsDone;
    public static boolean newBest;
    /**
     * Pending camera fling: the remaining distance, the per-frame step and the frames left.
     * updateCamera applies it one step per frame.
     */
    private static int flingMoveX;
    private static int flingMoveY;
    private static int flingRemainX;
    private static int flingRemainY;
    private static int flingStepX;
    private static int flingStepY;
    private static int flingSteps;
    public static boolean flingDone;
    /**
     * HUD and overlay switches read by paintScene2, including 2 (flash), 3 (red fill), 4 (banner),
     * 5, 16 and 21 (caption text ids), 6 (scope), 7 (copy HUD strip), 10 (progress bar), 12
     * (centre cursor), 13 (weather), 15 (level end banner) and 18 (hostage counter).
     */
    public static int[] flags;
    public static int routeCount;
    public static int routeIndex;
    /**
     * Camera pan waypoints, at most 7 used. routeDirs holds the caption text id for each point.
     */
    public static short[] routeXs;
    public static short[] routeYs;
    public static byte[] routeDirs;
    /**
     * Frames to hold at a reached waypoint. -1 means the hold has not started.
     */
    public static int waitTicks;
    /**
     * Effect lists. Entry 0 counts the live entries, followed by 10 triples of x, y and id, where
     * id -1 marks a free triple.
     */
    public static int[] effectsA;
    public static int[] effectsB;
    public static int[] effectsC;
    /**
     * World-to-screen shift captured at the start of paintScene.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Extra pixels added after each character by drawSubstring.
     */
    public static int charSpacing;
    public static int tickerTextId;
    /**
     * Scratch space for appendNumber. 12 bytes is enough for every digit of an int.
     */
    public static byte[] digitBuffer;
    /**
     * Falling flakes for weather type 2. Only the first starCount entries are used.
     */
    private static int[] starX;
    private static int[] starY;
    private static int[] starLength;
    private static int[] starSpeed;
    private static byte[] starType;
    private static int flashTimer;
    private static boolean starsInitialized;
    public static boolean snowing;
    public static int starCount;
    /**
     * Splash timer. It climbs by 10 per update in logo modes and by 1 in the cloud splash, and is
     * reset to -1 between screens.
     */
    public static int stageState;
    /**
     * Line colour for each cloud drawn by drawClouds.
     */
    public static int[] colorTable;
    /**
     * Two insets per cloud row, filled by initCloudPoints for the splash animation.
     */
    public static int[] cloudPoints;
    /**
     * End point written by traceLine. This is the last clear position when the line is blocked.
     */
    public static int[] traceEnd;
    /**
     * Decoded ARGB4444 pixels per layer and per tile index, each tileSize*tileSize long.
     */
    public static short[][][] tilePixels;
    /**
     * Text id last drawn into the HUD panel by updateMenu cases 5 and 8. -2 forces a redraw.
     */
    public static int lastPanelTextId;
    public static boolean soundEnabled;
    /**
     * One player per clip in "/s". Index 7 and above are created in loadMusic. Indices 0 to 6 are
     * created on demand and freed after they stop.
     */
    public static Player[] players;
    public static int currentTrack;
    public static byte[][] musicData;
    /**
     * Track waiting to start once queuedTrackDelay falls below zero in run().
     */
    public static int queuedTrack;
    public static int queuedTrackDelay;
    /**
     * Counts down once per run(). playTrack sets it to 80, stopCurrentTrack refuses to stop while
     * it is above 75, and run() stops the track when it reaches 0 in mode 0.
     */
    public static int trackTimer;
    public static int impactSoundDelay;
    public static int lastTileLeft;
    public static int lastTileRight;
    /**
     * Keys currently held or tapped, one bit each as given by keyToFlag. updateKeys merges
     * pressedKeys and releasedKeys into it once per update.
     */
    public static int actionFlags;
    public static int pressedKeys;
    public static int releasedKeys;
    /**
     * Cheat bits toggled by checkCombos. Bit 0 is tested in explode.
     */
    public static int cheatFlags;
    public static int retryCount;
    /**
     * Key sequences checked by checkCombos. Element 0 is the index of the next expected key, and
     * the rest are keyToFlag masks.
     */
    public static final int[][] cheatCombos;
    public static int stateIndex;
    public static int selectedIndex;
    /**
     * Checkpoint snapshot written by saveGame and read by resetLevel.
     */
    public static short[] checkpointData;
    public static int[] savedCounters;
    public static short[] savedSlots;
    public static boolean checkpointSaved;
    /**
     * Menu rows for each block, as {type, label text id, event index, extra}.
     */
    public static short[][][] menuEntries;
    /**
     * Tracks of the script run by overlay 4. Each row is one track read by updateTrack.
     */
    public static short[][] boxes;
    /**
     * Frame of the running script. -1 means no script.
     */
    public static int scriptStep;
    public static boolean endReached;
    /**
     * Number of short arguments read for each drawing opcode, indexed by opcode.
     */
    public static final int[] argCounts;
    /**
     * Per menu block: {default row, x, first row y, row spacing, anchor}.
     */
    public static short[][] menuInfo;
    public static short[][][] animSequences;
    /**
     * Drawing programs per layer. layerOps holds the opcodes and opArgs holds their arguments, as
     * run by drawLayer.
     */
    public static byte[][] layerOps;
    public static short[][][] opArgs;
    /**
     * Two shorts per menu state: the layer to draw, and the menu block, or -1 for none.
     */
    public static short[] stateScreens;
    /**
     * For each menu state, (condition, event) index pairs that updateFrame checks in order.
     */
    public static byte[][] stateTriggers;
    public static int[] colors;
    /**
     * Pairs read by index*2: conditions hold {type, arg} for runAction and events hold {type, arg}
     * for handleEvent.
     */
    public static int[] conditions;
    public static short[] events;
    /**
     * Font flags and colour mode for text drawn by drawLayer ops 24 and 30, set by op 22.
     */
    public static int textFontFlags;
    public static int textColorMode;
    /**
     * Actors read with the menu section, drawn by drawLayer op 14.
     */
    public static Actor[] labelSprites;
    /**
     * Score and text slots. 1 is elapsed seconds, 7 surviving units, 8 their summed health, 9 the
     * score, and 10 to 12 text ids for result screens.
     */
    public static int[] counters;
    /**
     * Frames spent in the current menu state. loadState sets -1, so it reads 0 on the first frame.
     */
    public static int stateTicks;
    public static int menuState;
    /**
     * Highlighted menu row, wrapped at both ends by updateFrame.
     */
    public static int selectedRow;
    public static Font font;
    /**
     * Pixel metrics used by the text routines: line height, the per-character width estimate in
     * drawClipped, and the width counted for a space.
     */
    public static int fontHeight;
    public static int textWidthUnit;
    public static int spaceWidth;
    public static String title;
    public static String[] menuLabels;
    public static String[] helpLabels;
    public static Image fontImage;
    /**
     * Up to 5 (menu block, row) pairs. They let loadState restore the row that was chosen before.
     */
    public static int[][] undoStack;
    public static int undoTop;
    /**
     * x of the scrolling ticker text. barTextY is the first-line y of the scrolling text box, and
     * 999 means restart.
     */
    public static int tickerX;
    public static int barTextY;
    /**
     * Set by drawViewport while the game scene is drawn inside a menu. It lifts camera clamping,
     * hides no tiles and loops scripts.
     */
    public static boolean freeScroll;
    public static boolean skipCamera;
    public static int camOffsetX;
    public static int camOffsetY;
    /**
     * Section index last passed to loadStage. Sections 1 and 2 change music, undo and level-menu
     * behaviour.
     */
    public static int gameMode;
    public static byte[] intBuffer;
    public static byte[] stringBuffer;
    /**
     * Resource paths. resourceCache holds the bytes of each one once read, at the same index.
     */
    public static final String[] resourceNames;
    public static byte[][] resourceCache;
    public static short linkCount;
    public static int left;
    public static int right;
    /**
     * Reset when the canvas is hidden or shown again.
     */
    public static int inputTimer;
    public static boolean interrupted;
  public static int animStep;
  public static int lastTileTop;
  public static int lastTileBottom;
	public static int				auxCounter;
	public static short				auxIndex;

    public static Actor signSprite;

    public static int levelIndex;

    public static int lastKeyCode;

    public static int frameTime;

    public static int viewX;

    public static int viewY;

    public static int viewWidth;

    public static int viewHeight;

    public static short trackId;

    public static int pathX;

    public static int pathY;
	public static int pauseCount;
	public static int gameTick;

    static {
        // Static defaults. Many are reset again by initLevel, clearState or loadStage.
        loadProgress = 0;
        messageFont = Font.getFont(0, 0, 8);
        loadIndex = 0;
        frameIndex = 0;
        // countFps starts measuring its first second from class load.
        lastFpsTime = System.currentTimeMillis();
        // 400 bytes matches the endIdx drawGlyphs uses for outBuffer text.
        outBuffer = new byte[400];
        outLength = 0;
        // Index 0 is the speech bubble and index 1 the banner.
        messageTimers = new byte[2];
        messageIds = new short[2];
        // Only palette[0] is read in this class, as the bubble text colour.
        palette = new int[]{16711680, 16777215, 65280, 16776960};
        dirty = false;
        logoImage = null;
        blastRect = new short[4];
        resumeTrack = -1;
        // Offsets in try order: straight, +1, -1, +2, -2, +3, -3. The Alt variants mirror them,
        // and the diag variants try two turns to the same side before switching sides. The reverse
        // turn, +4, is never tried.
        orthoDirs = new byte[]{0, 1, 7, 2, 6, 3, 5};
        orthoDirsAlt = new byte[]{0, 7, 1, 6, 2, 5, 3};
        diagDirs = new byte[]{0, 1, 2, 7, 6, 3, 5};
        diagDirsAlt = new byte[]{0, 7, 6, 1, 2, 5, 3};
        // Shared room pair returned by locateRooms.
        pathResult = new byte[2];
        delay = -1;
        allLevelsDone = false;
        newBest = false;
        // 25 flags, indexed by the numbers listed at the field.
        flags = new int[25];
        routeCount = 0;
        routeIndex = 0;
        // Eight slots, of which addWaypoint fills at most seven.
        routeXs = new short[8];
        routeYs = new short[8];
        routeDirs = new byte[8];
        waitTicks = -1;
        // 31 ints: a live count plus ten (x, y, id) triples.
        effectsA = new int[31];
        effectsB = new int[31];
        effectsC = new int[31];
        charSpacing = 0;
        digitBuffer = new byte[12];
        // Room for 120 flakes, of which starCount (20) are used.
        starX = new int[120];
        starY = new int[120];
        starLength = new int[120];
        starSpeed = new int[120];
        starType = new byte[120];
        starsInitialized = false;
        snowing = true;
        starCount = 20;
        stageState = -1;
        // Entries 4 to 7 are the same white, so clouds after the fourth are drawn white.
        colorTable = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
        traceEnd = new int[2];
        // -2 differs from every text id, so the first panel draw always runs.
        lastPanelTextId = -2;
        currentTrack = -1;
        queuedTrack = -1;
        queuedTrackDelay = 0;
        trackTimer = 0;
        // -1 means no delayed sound is pending. run() plays track 15 when it reaches 0.
        impactSoundDelay = -1;
        releasedKeys = 0;
        cheatFlags = 0;
        retryCount = 0;
        // Each row starts with 1, the index of its first key. The other values are keyToFlag
        // masks, some combining an arrow with a digit key.
        cheatCombos = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64},
                {1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260},
                {1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
        selectedIndex = 0;
        // Checkpoint slots 0 to 2 and 6 to 10 are written by saveGame.
        checkpointData = new short[15];
        savedCounters = new int[9];
        savedSlots = new short[4];
        checkpointSaved = false;
        // -1 marks that no script is running. endReached true means no script is pending.
        scriptStep = -1;
        endReached = true;
        // Read by loadStage. Opcode n is followed by argCounts[n] shorts.
        argCounts = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11,
                4, 5, 4, 9};
        counters = new int[14];
        selectedRow = -1;
        font = Font.getFont(0, 0, 8);
        // Fixed text metrics used in place of per-font measurements.
        fontHeight = 15;
        textWidthUnit = 12;
        spaceWidth = 6;
        menuLabels = null;
        helpLabels = null;
        fontImage = null;
        // Undo stack of five (menu block, row) entries. undoTop -1 means empty.
        undoStack = new int[5][2];
        undoTop = -1;
        skipCamera = false;
        camOffsetX = 0;
        camOffsetY = 0;
        // -1 until the constructor's loadStage(3) sets a section.
        gameMode = -1;
        // Scratch bytes for readInt32 and readShortFrom.
        intBuffer = new byte[4];
        // Shared buffer used by readUtf for strings up to 3000 bytes.
        stringBuffer = new byte[3000];
        // openResource looks up paths here by exact match. resourceCache holds the cached bytes at
        // the same index.
        resourceNames = new String[]{"/a", "/b", "/c", "/f", "/i", "/m", "/n", "/o", "/s", "/t", "/a.gli", "/b.gli", "/c.gli",
                "/d.gli", "/e.gli", "/f.gli"};
        resourceCache = new byte[16][];
    }

    /**
     * Loads the two glyph layers from "/f". If fonts are already loaded they are released first
     * and the same objects are reused. Both layers are read in turn from one stream, then
     * initCache(0, 30) is called on each. Any exception is swallowed, leaving whichever layers
     * were read.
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
     * Order matters here. Music and the level table from "/c" load first, then the fonts. Section
     * 3 comes last, because loadStage(3) clears state, loads the string tables, primes the stars
     * and reads the saved scores.
     */
    public GameScreen() {
        loadMusic(-1);
        loadLevelData();
        loadFonts();
        loadStage(3);
    }

    /**
     * Draws the screen for the current mode and then queues run(), which updates and repaints.
     * Painting and updating therefore alternate without a separate thread.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);
        switch (mode) {
            case 0:
                paintScene(graphics);
                break;
            case 2:
                drawMenuScreen(graphics);
                break;
            case 8:
                if (!drawScene(graphics)) {
                    fillScreen(graphics, 0, false);
                    currentLayer.draw(graphics, 0, 18, 86, 0);
                }
                break;
            case 9:
                try {
                    // Each logo image is loaded on first paint and dropped when its mode ends, so
                    // only one is held at a time.
                    if (logoImage == null) {
                        logoImage = Image.createImage("/y.png");
                    }
                    graphics.drawImage(logoImage, 35, 62, Graphics.TOP | Graphics.LEFT);
                    // update() adds 10 to stageState in modes 9 and 10, starting from -1. After
                    // one update it is 9, which passes both > 3 and > 1. Each logo is therefore
                    // drawn on two paints before the next mode.
                    if (stageState > 3) {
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
                    graphics.drawImage(logoImage, 5, 30, Graphics.TOP | Graphics.LEFT);
                    if (stageState > 1) {
                        stageState = -1;
                        logoImage = null;
                        mode = 8;
                    }
                } catch (Exception ignored) {
                }
                break;
        }
        // This is what keeps the loop going. run() calls update() and then repaint(), which brings
        // paint() back here.
        display.callSerially(this);
    }

    public static final void update() {
        if (++tickCounter > 10000) {
            tickCounter = 0;
        }
        try {
            // Key state is merged before any mode runs, so every consumeKey call this frame sees
            // the same presses.
            updateKeys();
            switch (mode) {
                case 0:
                    // In mode 0 this key opens the in-game menu, unless an overlay state (banner,
                    // pan, level end) takes it. On that frame the world is not ticked.
                    if (overlayState == 0 && consumeKey(131072, true)) {
                        openGameMenu();
                    } else {
                        tick();
                        countFps();
                    }
                    break;
                case 1:
                    // After the last level, menu state 13 is used in place of the level menu
                    // (state 10). In state 10 the cursor starts on the level just reached.
                    if (allLevelsDone) {
                        loadState(13);
                    } else {
                        loadState(10);
                        selectedRow = currentLevel;
                    }
                    break;
                case 2:
                    updateFrame();
                    break;
                case 3:
                    // Mode 3 goes through state 12 only when setStage recorded a new best score,
                    // and otherwise continues to mode 1.
                    if (newBest) {
                        loadState(12);
                    } else {
                        mode = 1;
                    }
                    break;
                case 5:
                    // The level's data is freed before loadStage(1) reads the menu section and its
                    // images and sprites. stageStep then chooses between the win screen (state 11)
                    // and state 3.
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
                    // Stops music, runs the stage machine once, then ticks the world for this
                    // frame.
                    resetTrack(16);
                    advanceState();
                    tick();
                    break;
                case 7:
                    // Frees sound and level data. The false running flag makes the next run() call
                    // quit().
                    stopCurrentTrack();
                    releaseLevel();
                    running = false;
                    break;
                case 8:
                    // Splash loading: load the title layer first, release it after enough frames
                    if (stageState == -1) {
                        DataInputStream stream;
                        // The first short of "/n" is read and discarded, and the title TileLayer
                        // is read from the bytes after it.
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
                    // Logo timing only. paint() reads the value and switches mode.
                    stageState += 10;
                    break;
            }
            // resumeTrack holds a queued track number, or -1 for none. It is cleared after playing
            // so each request plays once.
            if (resumeTrack >= 0) {
                playTrack(resumeTrack);
                resumeTrack = -1;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * frameIndex counts frames within the current second. Once per second it is reset and a
     * collection runs. counters[1] also advances once per second while overlayState is 0 or below,
     * and it stops at 999.
     */
    public static final void countFps() {
        frameIndex++;
        if (System.currentTimeMillis() - lastFpsTime > 1000L) {
            frameIndex = 0;
            lastFpsTime = System.currentTimeMillis();
            System.gc();
            // computeScore subtracts counters[1], so each second of play costs one point.
            if (overlayState <= 0 && counters[1] < 999) {
                counters[1]++;
            }
        }
    }

    /**
     * Enters an overlay state. A new state replaces overlayState only when it is not lower than
     * the current one, or when it is 0. For example, a banner (2) cannot interrupt a level end
     * (5).
     */
    public static final void setState(byte newState, int frames) {
        if (newState >= overlayState || newState == 0) {
            // Returning to 0 clears the banner, the caption text ids and the red fill, and redraws
            // the whole HUD strip with updateMenu(7).
            if (newState == 0) {
                flags[4] = 0;
                flags[16] = -1;
                flags[5] = -1;
                flags[21] = -1;
                flags[21] = -1;
                flags[3] = 0;
                updateMenu(7, 0, 0);
            }
            // flags[12] shows the centre cursor sprite and survives only into state 1.
            if (newState != 1) {
                flags[12] = 0;
            }
            overlayState = newState;
            frameCounter = frames;
            // Makes paintScene2 copy the HUD strip to the screen on its next pass.
            flags[7] = 1;
        }
    }

    /**
     * While overlayState is non-zero, the matching overlay state runs and handled stays 1. The
     * actor, unit and effect updates are then skipped, but the camera and spatial list are still
     * refreshed every frame.
     */
    public static final void tick() {
        int handled = 0;
        if (overlayState != 0) {
            handled = 1;
            Unit.playerControl = false;
            switch (overlayState) {
                case 1: {
                    // Order menu. frameCounter -1 means it is waiting for a key. Mask 65 is up or
                    // 2, 260 is left or 4, 1032 is right or 6, 4098 is down or 8, and 262656 is
                    // the centre soft key or 5.
                    Actor cursor = cursorSprite;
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
                        // The chosen step is added to the cursor's delay to pick the frame that
                        // shows the order.
                        if (step != 0) {
                            cursor.setFrame((byte) (cursor.delay + step));
                        }
                        // Once the shown frame differs from the cursor's delay, a 10-frame
                        // countdown starts. The following frames clear the transient flags and
                        // return to state 0 at 0.
                        if (cursor.delay != cursor.animIndex) {
                            frameCounter = 10;
                        }
                        // Drops any fire press still held, so it does not reach the world as an
                        // order.
                        consumeKey(262656, true);
                    } else {
                        clearFlags();
                        if (--frameCounter == 0) {
                            setState((byte) 0, 0);
                        }
                    }
                    break;
                }
                // Banner. It ends on the fire key or when its 20 frames run out. Messages 23 and
                // 24 then chain into 38 and 37.
                case 2:
                    if (!consumeKey(262656, true) && --frameCounter >= 0) {
                        break;
                    }
                    setState((byte) 0, 0);
                    if (messageIds[1] == 23) {
                        showMessage(38, (byte) 1, 0);
                        break;
                    }
                    if (messageIds[1] == 24) {
                        showMessage(37, (byte) 1, 0);
                    }
                    break;
                // Either the soft key (131072) or the fire keys end the objective banner. No
                // frames are counted here.
                case 3:
                    if (consumeKey(131072, true)) {
                        setState((byte) 0, 0);
                        break;
                    }
                    if (consumeKey(262656, true)) {
                        setState((byte) 0, 0);
                    }
                    break;
                case 4:
                    // Scripted sequence: run one step per frame, or all at once when skipped
                    if (boxes != null) {
                        // A fire press plays the rest of the script at once. This is allowed only
                        // before play starts (stageStep 3) or after the script's first two steps.
                        if (consumeKey(262656, true) && (stageStep == 3 || scriptStep > 1)) {
                            while (!endReached) {
                                updateTracks(boxes, scriptStep++);
                            }
                        } else {
                            updateTracks(boxes, scriptStep++);
                            // During a menu viewport (freeScroll) the script runs two steps per
                            // frame and restarts from step 0 instead of ending.
                            if (freeScroll) {
                                updateTracks(boxes, scriptStep++);
                            }
                        }
                        if (endReached) {
                            if (freeScroll) {
                                scriptStep = 0;
                                endReached = false;
                            } else {
                                // The actor that started the script is relayed, killed and, if its
                                // attrs[8] is positive, the game is checkpointed.
                                Actor gate = target;
                                scriptStep = -1;
                                setState((byte) 0, -1);
                                target = null;
                                boxes = null;
                                // The cursor is placed one 16-pixel tile ahead of the head unit,
                                // in its facing direction. For example, head
                                // posX 100 with stepX 1 gives 116.
                                Unit.cursor.posX =
                                        (short) (Unit.head.posX + 16 * Actor.stepX[Unit.head.dirIndex]);
                                Unit.cursor.posY =
                                        (short) (Unit.head.posY + 16 * Actor.stepY[Unit.head.dirIndex]);
                                Unit.marker.flags &= ~0x200;
                                Unit.orderFlags = 0;
                                Unit.lastTarget = null;
                                if (Unit.state != 7) {
                                    Unit.regroup();
                                }
                                startFling(Unit.cursor.posX, Unit.cursor.posY, 1);
                                updateCamera();
                                moved = true;
                                gate.relay(3, gate.sourceId);
                                gate.die(true);
                                if (gate.attrs[8] > 0) {
                                    saveGame(-1);
                                }
                            }
                        }
                    }
                    break;
                // Level end. frameCounter was set by setStage to 20 after a win or 50 after a
                // loss. Key mask 393728 covers the centre and right soft keys and 5.
                case 5:
                    if (frameCounter <= 0) {
                        if (stageStep == 1) {
                            // After a win this waits for a key or for 10 frames past zero, then
                            // advances to the next level and opens menu state 3.
                            if (consumeKey(393728, true) || frameCounter < -10) {
                                counters[10] = objectiveHead.attrs[10];
                                counters[12] = 13;
                                currentLevel++;
                                // After the last level, currentLevel wraps to 0 and
                                // allLevelsDone is set. Mode 1 then chooses a different state.
                                if (currentLevel == levelCount) {
                                    allLevelsDone = true;
                                    currentLevel = 0;
                                }
                                loadState(3);
                                return;
                            }
                        } else if (2 != mode) {
                            // After a loss outside menu mode, counters[10] chooses the failure
                            // text (76, 1028 or the objective's attrs[11]) before results state 2
                            // opens.
                            if (Unit.count == 0 && Unit.gun == null) {
                                counters[10] = 76;
                            } else if (flags[18] > 0 && Actor.hostagesKilled >= 10) {
                                counters[10] = 1028;
                            } else {
                                counters[10] = currentObjective.attrs[11];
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
                    // While frameCounter is above 20, every fifth frame still ticks the world.
                    // From 50 those are 46, 41, 36, 31, 26 and 21, six frames in all.
                    if (frameCounter > 20 && frameCounter % 5 == 1) {
                        handled = 0;
                    }
                    break;
                // Waits for any key in the mask stored in frameCounter. The world ticks on the
                // frame that key arrives.
                case 6:
                    if (consumeKey(frameCounter, false)) {
                        setState((byte) 0, 0);
                        handled = 0;
                    }
                    break;
            }
        } else {
            Unit.playerControl = true;
        }
        // World update. It runs only when no overlay took the frame, or an overlay released it
        // above.
        if (handled == 0) {
            Enemy.chaseCount = 0;
            Enemy.trailCount = 0;
            for (int index = 0; index < activeSprites.size(); index++) {
                Actor actor;
                // Flag 0x8000 marks an actor for removal and flag 8 marks it active. An actor
                // failing either test is taken off the list, and unlinked from the grid when it is
                // marked for removal.
                if (((actor = (Actor) activeSprites.elementAt(index)).flags & 0x8000) == 0 && (actor.flags & 8) != 0) {
                    actor.update();
                } else {
                    actor.removeFromList();
                    // removal shifts the list, so revisit this slot
                    if (actor.typeId != 6 && actor.typeId != 10) {
                        index--;
                    }
                    if ((actor.flags & 0x8000) != 0) {
                        actor.unlinkFromGrid();
                    }
                }
            }
            // Stops at the first unit whose health is not positive.
            for (Unit unit = Unit.head; unit != null && unit.health > 0; unit = unit.next) {
                unit.update();
            }
            if (activeActor != null) {
                activeActor.update();
            }
            // Fills one more room's routing row per tick, so the cost of the searches is spread
            // out.
            expandRoutes();
        }
        // Camera and visibility run in every state, so pans and scripts still move the view while
        // the world is frozen.
        updateCamera();
        rebuildSpatialList();
        if (handled == 0) {
            advanceState();
            worldTicks++;
            // Every 512 world ticks the two actor lists are trimmed to their size.
            if ((worldTicks & 0x1ff) == 0) {
                activeSprites.trimToSize();
                Actor.activeList.trimToSize();
            }
            // The two recent-target counters are reset on alternating ticks.
            if ((worldTicks & 1) == 0) {
                Enemy.recentACount = 0;
                return;
            }
            Enemy.recentBCount = 0;
        }
    }


    /**
     * Collects the visible actors into cellSprites and chains them through nextIndex
     * in drawing order: back layer, overlay layer, y-sorted actors, front layer.
     * Also picks the actor under the cursor.
     */
    public static final void rebuildSpatialList() {
        int row;
        // The grid is scanned 100 px beyond each view edge. For example, a view top of 250 gives
        // (150 / 96) = row 1.
        if ((row = (viewBounds[1] - 100) / 96) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = (viewBounds[0] - 100) / 96) < 0) {
            firstCol = 0;
        }
        short count = 0;
        short sortedHead = -1;
        short sortedTail = -1;
        short backHead = -1;
        short backTail = -1;
        short frontHead = -1;
        short frontTail = -1;
        short overlayHead = -1;
        short overlayTail = -1;
        Unit.target = null;
        Unit.attackMode = 1;
        for (; row < cellY.length && cellY[row] <= viewBounds[3] + 100; row++) {
            for (int col = firstCol; col < cellX.length && cellX[col] <= viewBounds[2] + 100; col++) {
                Actor node = cellGrid[row][col];
                while (node != null) {
                    Actor actor = node;
                    node = node.nextInCell;
                    // Type 22 actors are skipped completely. Types 21 and 11 are trigger areas
                    // tested against the lead unit's position.
                    if (actor.typeId != 22) {
                        if (actor.typeId == 21) {
                            if ((actor.flags & 0x10) == 16 && Unit.head != null && containsPoint(actor.getBounds(), Unit.head.posX, Unit.head.posY)) {
                                actor.die(true);
                            }
                        } else if (actor.typeId == 11) {
                            try {
                                if (stageStep == 0 && !paused && 0 == overlayState && Unit.head != null && (actor.flags & 0x10) == 16
                                        && containsPoint(actor.getBounds(), Unit.head.posX, Unit.head.posY)) {
                                    actor.relay(5, actor.sourceId);
                                    actor.relay(1, actor.sourceId);
                                    actor.relay(3, actor.sourceId);
                                    actor.relay(2, actor.sourceId);
                                    actor.relay(9, actor.sourceId);
                                    actor.relay(4, actor.sourceId);
                                    if (actor.attrs[7] == 1) {
                                        Unit.resetList();
                                    }
                                    actor.die(true);
                                    actor.unlinkFromGrid();
                                }
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Only actors with flag 0x200 are collected for drawing and considered for
                        // targeting.
                        if ((actor.flags & 0x200) != 0) {
                            // An actor can be targeted only while it is in phase 0, has flag 0x400
                            // and units are not ready. A cursor over a tile with flag 32 disables
                            // targeting.
                            int selectable = actor.phase == 0 && (actor.flags & 0x400) == 1024 && !Unit.ready ? 1 : 0;
                            if (Unit.head != null && selectable != 0 && actor.typeId != 2 && getTileFlags(Unit.cursor.posX, Unit.cursor.posY, true, 32) == 0) {
                                if (actor.typeId == 0) {
                                    Enemy enemy = (Enemy) actor;
                                    // The cursor tests a point 16 px above the enemy's position,
                                    // within 30 px. With head flag 0x80000 the cursor moves a
                                    // third of the gap each frame, so a 30 px gap closes by 10.
                                    if (Unit.cursor.isWithin(actor.posX, actor.posY - 16, 30)) {
                                        if (0 != (Unit.head.flags & 0x80000)) {
                                            // pull the cursor towards the enemy
                                            Unit.cursor.posX += (enemy.posX - Unit.cursor.posX) / 3;
                                            Unit.cursor.posY += (enemy.posY - 16 - Unit.cursor.posY) / 3;
                                        } else {
                                            Unit.skipInput = true;
                                        }
                                    }
                                    enemy.tryAttack();
                                } else if (Unit.target == null && (Unit.state != 2 || actor.typeId == 17) && containsPoint(actor.getBounds(), Unit.cursor.posX, Unit.cursor.posY)) {
                                    Unit.target = actor;
                                    if (0 != (Unit.head.flags & 0x80000) && actor.typeId != 12) {
                                        Unit.skipInput = true;
                                    }
                                }
                                // In unit state 3 the target is dropped when the line from the
                                // lead unit to the cursor crosses a tile whose flags exceed 6.
                                if (Unit.state == 3 && traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, traceEnd)) {
                                    Unit.target = null;
                                }
                            }
                            cellSprites[count] = actor;
                            // Flag 0x40 puts the actor in the back group, which is built by
                            // prepending, so its order is reversed. Flags 0x80 (front) and
                            // 0x1000000 (overlay) append in the order found.
                            if ((actor.flags & 0x40) != 0) {
                                if (backHead < 0) {
                                    nextIndex[count] = -1;
                                    backHead = count;
                                    backTail = count;
                                } else {
                                    nextIndex[count] = backHead;
                                    backHead = count;
                                }
                            } else if ((actor.flags & 0x80) != 0) {
                                if (frontTail < 0) {
                                    nextIndex[count] = -1;
                                    frontHead = count;
                                    frontTail = count;
                                } else {
                                    nextIndex[count] = -1;
                                    nextIndex[frontTail] = count;
                                    frontTail = count;
                                }
                            } else if ((actor.flags & 0x1000000) != 0) {
                                if (overlayTail < 0) {
                                    nextIndex[count] = -1;
                                    overlayHead = count;
                                    overlayTail = count;
                                } else {
                                    nextIndex[count] = -1;
                                    nextIndex[overlayTail] = count;
                                    overlayTail = count;
                                }
                            } else if (sortedHead >= 0) {
                                // insert into the list sorted by y
                                short prev = -1;
                                int sortY = actor.posY;
                                // Types 2 and 7 sort as if 2 px higher, so they are drawn before
                                // other actors at the same y. Equal y values keep their order of
                                // discovery.
                                if (actor.typeId == 2 || actor.typeId == 7) {
                                    sortY -= 2;
                                }
                                short next;
                                for (next = sortedHead; next >= 0 && sortY >= cellSprites[next].posY; next = nextIndex[next]) {
                                    prev = next;
                                }
                                nextIndex[count] = next;
                                if (prev < 0) {
                                    sortedHead = count;
                                } else {
                                    nextIndex[prev] = count;
                                }
                                if (next < 0) {
                                    sortedTail = count;
                                }
                            } else {
                                nextIndex[count] = -1;
                                sortedHead = count;
                                sortedTail = count;
                            }
                            count++;
                        }
                    }
                }
            }
        }
        // Each non-empty group's tail is pointed at the next group's head, skipping empty groups.
        // linkTail tracks the last tail written.
        firstLink = -1;
        short linkTail = -1;
        if (backHead != -1) {
            firstLink = backHead;
            linkTail = backTail;
            nextIndex[linkTail] = overlayHead;
        }
        if (overlayHead != -1) {
            if (firstLink == -1) {
                firstLink = overlayHead;
            }
            linkTail = overlayTail;
            nextIndex[linkTail] = sortedHead;
        } else if (firstLink != -1) {
            nextIndex[linkTail] = sortedHead;
        }
        if (sortedHead != -1) {
            if (firstLink == -1) {
                firstLink = sortedHead;
            }
            nextIndex[sortedTail] = frontHead;
        } else if (firstLink != -1) {
            nextIndex[linkTail] = frontHead;
        }
        if (frontHead != -1 && firstLink == -1) {
            firstLink = frontHead;
        }
        Unit.cursor.flags &= ~0x400000;
        short cursorX = Unit.cursor.posX;
        int cursorY = Unit.cursor.posY;
        // On a tile whose mask-55 flags are exactly 1, an enemy target is refused. Otherwise the
        // blocking test is made tileSize px higher.
        if (1 == getTileFlags(cursorX, cursorY, true, 55)) {
            if (Unit.target != null && Unit.target.typeId == 0) {
                Unit.cursor.delay = 1;
                Unit.cursor.flags |= 0x400000;
                Unit.cursor.setDirection(1, 0);
                Unit.target = null;
                return;
            }
            cursorY -= tileSize;
        }
        // A cursor over a tile with flag 32 (tested at the point that may have been raised) loses
        // its target, gets flag 0x400000 and is set to delay 1 and direction (1, 0).
        if (getTileFlags(cursorX, cursorY, true, 32) != 0) {
            Unit.cursor.delay = 1;
            Unit.cursor.flags |= 0x400000;
            Unit.cursor.setDirection(1, 0);
            Unit.target = null;
        }
    }

    /**
     * Applies a blast from source to every active actor in the grid cells around it. The blast is
     * strong and wide when attrs[1] is 1 (1024 damage, radius 200), otherwise 2303 damage within
     * 50 px. Walls stop it: a victim is hit only if traceLine finds no tile over 6 between the two
     * points.
     */
    public static final void explode(Actor source) {
        // Flag 0x80 moves the source into the front drawing group.
        source.flags |= 0x80;
        int damage;
        int radius;
        if (source.attrs[1] == 1) {
            damage = 1024;
            radius = 200;
        } else {
            damage = 2303;
            radius = 50;
        }
        // The cell scan covers 150 px on each side of the source.
        blastRect[0] = (short) (source.posX - 150);
        blastRect[2] = (short) (source.posX + 150);
        blastRect[1] = (short) (source.posY - 150);
        blastRect[3] = (short) (source.posY + 150);
        int row;
        // Negative coordinates clamp to the first row and column.
        if ((row = blastRect[1] / 96) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = blastRect[0] / 96) < 0) {
            firstCol = 0;
        }
        for (; row < cellY.length && cellY[row] <= blastRect[3]; row++) {
            for (int col = firstCol; col < cellX.length && cellX[col] <= blastRect[2]; col++) {
                Actor node = cellGrid[row][col];
                while (node != null) {
                    Actor victim = node;
                    node = node.nextInCell;
                    // Only active actors (flag 8) are considered.
                    if ((victim.flags & 8) != 0) {
                        int dx = victim.posX - source.posX;
                        int dy = victim.posY - source.posY;
                        // Types 2 and 0 are measured 16 px above their position.
                        if (victim.typeId == 2 || victim.typeId == 0) {
                            dy -= 16;
                        }
                        int dist;
                        if ((dist = approxDistance(dx, dy)) < radius && !traceLine(source.posX, source.posY, victim.posX, victim.posY, 6, 55, traceEnd)) {
                            // A type 14 actor caught by the weaker blast gets attrs[5] set to -1
                            // in place of damage.
                            if (victim.typeId == 14 && damage != 1024) {
                                victim.attrs[5] = -1;
                            } else {
                                // Only the weaker blast knocks victims away, in the 8-way
                                // direction from the source. Units in cover are not moved, nor are
                                // units while cheat bit 0 is on.
                                if (source.attrs[1] == 0) {
                                    int canPush = 1;
                                    if (victim.typeId == 2 && ((Unit) victim).inCover) {
                                        canPush = 0;
                                    }
                                    if (canPush != 0 && (!isCheatOn(0) || victim.typeId != 2)) {
                                        victim.launch(directionCode(8, dx, dy), 32);
                                    }
                                }
                                victim.takeDamage(source, damage);
                            }
                        }
                        // An enemy that survives within 150 px gets message 9, whether or not it
                        // was in line of sight or within the damage radius.
                        if (dist < 150 && victim.health > 0 && victim.typeId == 0 && (victim.flags & 8) == 8) {
                            victim.handleMessage(9, victim.sourceId, victim.sourceId);
                        }
                    }
                }
            }
        }
    }

    /**
     * Pauses when the canvas is hidden. run() checks hidden and does nothing, so the loop stops
     * until showNotify repaints.
     */
    public final void hideNotify() {
        hidden = true;
        inputTimer = 0;
        // In mode 0 there is nothing to resume, so all sounds are stopped and released.
        if (mode == 0) {
            resumeTrack = -1;
            releaseMusic();
            return;
        }
        // remember a track that is still playing so it can be resumed
        if (currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == Player.STARTED) {
            resumeTrack = currentTrack;
        }
        // stopCurrentTrack declines within 5 timer counts of a start while sound is on, in which
        // case the track keeps playing.
        stopCurrentTrack();
    }

    public final void showNotify() {
        hidden = false;
        interrupted = false;
        inputTimer = 0;
        // run() stopped repainting while hidden; this paint schedules it again.
        repaint();
    }

    /**
     * Makes this canvas current on the MIDlet's display. paint() uses display to queue run(), so
     * this must be called before the first paint.
     */
    public final void showScreen() {
        System.gc();
        display = Display.getDisplay(CMIDlet.instance);
        display.setCurrent(this);
    }

    /**
     * Frees the players and destroys the MIDlet, ending the loop for good.
     */
    public static final void quit() {
        releaseMusic();
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * One frame of the loop. While hidden it returns without repainting, which stops the loop.
     * Once running is false it quits.
     */
    public final void run() {
        if (!hidden) {
            if (running) {
                try {
                    update();
                    // The pending sound plays once the delay drops below 0. The counter keeps
                    // falling afterwards, so a new sound needs queuedTrackDelay reset.
                    if (queuedTrackDelay-- < 0) {
                        if (queuedTrack >= 0) {
                            playTrack(queuedTrack);
                        }
                        queuedTrack = -1;
                    }
                    // Post-decrement means the sound plays on the call where the delay was exactly
                    // 0. Later calls take it below 0 without replaying.
                    if (impactSoundDelay-- == 0) {
                        playTrack(15);
                    }
                    // In play, a track is stopped 80 frames after playTrack started or refreshed
                    // it.
                    if (trackTimer-- == 0 && 0 == mode) {
                        stopCurrentTrack();
                    }
                    Thread.yield();
                    // hold the frame rate at one frame per 66 ms
                    while (System.currentTimeMillis() - lastFrameTime < 66L) {}
                    lastFrameTime = System.currentTimeMillis();
                } catch (Exception e) {}
                repaint();
                return;
            }
            quit();
        }
    }

    /**
     * Takes the next queued room and fills its row of the distance and next-link tables
     * by a breadth-first search over the room links.
     */
    private static void expandRoutes() {
        // Nothing happens once every queued room has been expanded.
        if (nextSource < sourceCount) {
            byte source = sourceQueue[nextSource];
            // Each search rewrites the source's whole row, marking every room unreached (127)
            // except the source itself.
            for (byte room = 0; room < roomRects.length; room++) {
                roomSeen[room] = false;
                routeFirstLink[source][room] = -1;
                if (source == room) {
                    routeDist[source][room] = 0;
                } else {
                    routeDist[source][room] = 127;
                }
            }
            readIndex = 0;
            writeIndex = 0;
            roomSeen[source] = true;
            sourceQueued[source] = true;
            // Direct neighbours get distance 1 and their own link as the first link. They seed the
            // breadth-first queue.
            for (byte i = 0; i < roomLinkCounts[source]; i++) {
                byte link = roomLinks[source][i];
                byte neighbor;
                if (linkRoomA[link] != source) {
                    neighbor = linkRoomA[link];
                } else {
                    neighbor = linkRoomB[link];
                }
                searchQueue[writeIndex++] = neighbor;
                roomSeen[neighbor] = true;
                routeDist[source][neighbor] = 1;
                routeFirstLink[source][neighbor] = link;
                // sourceQueued guards sourceQueue, so each room is queued as a source at most once.
                // roomSeen is only reset per search.
                if (!sourceQueued[neighbor]) {
                    sourceQueue[sourceCount++] = neighbor;
                    sourceQueued[neighbor] = true;
                }
            }
            // A room reached from room R inherits R's first link. For example, with A–B via link 3
            // and B–C via link 5, routeDist[A][C] is 2 and routeFirstLink[A][C] is 3.
            while (readIndex < writeIndex) {
                byte room = searchQueue[readIndex++];
                for (byte i = 0; i < roomLinkCounts[room]; i++) {
                    byte link = roomLinks[room][i];
                    byte neighbor;
                    if (linkRoomA[link] != room) {
                        neighbor = linkRoomA[link];
                    } else {
                        neighbor = linkRoomB[link];
                    }
                    if (!roomSeen[neighbor]) {
                        searchQueue[writeIndex++] = neighbor;
                        roomSeen[neighbor] = true;
                        routeDist[source][neighbor] = (byte) (routeDist[source][room] + 1);
                        routeFirstLink[source][neighbor] = routeFirstLink[source][room];
                    }
                }
            }
            nextSource++;
            return;
        }
    }

    /**
     * Returns the direction in which the actor should step towards the goal, or -1 if no way was found.
     */
    public static final int findPathDirection(Actor actor, int goalX, int goalY, byte[] rooms) {
        // Steers an actor toward a goal. It uses the room routing tables to pick the next link
        // point, then tests candidate tiles around the actor in a preferred turn order.
        byte goalRoomA;
        byte goalRoomB;
        if (rooms == null) {
            goalRoomA = -1;
            goalRoomB = -1;
        } else {
            goalRoomA = rooms[0];
            goalRoomB = rooms[1];
        }
        // The goal tile's flags under mask 23 above 1 make the goal unreachable. Off-map tiles
        // read 7.
        if (getTileFlags(goalX, goalY, true, 23) > 1) {
            return -1;
        }
        short bestDist = 127;
        short bestLink = -1;
        // Negative entries in actor.cellPos are skipped. Among the rooms the actor occupies, the
        // smallest route distance to either goal room wins and supplies the first link to take.
        for (int i = 0; i < actor.cellPos.length; i++) {
            if (actor.cellPos[i] >= 0) {
                short distA;
                if (goalRoomA >= 0 && (distA = routeDist[actor.cellPos[i]][goalRoomA]) < bestDist) {
                    bestDist = distA;
                    bestLink = routeFirstLink[actor.cellPos[i]][goalRoomA];
                }
                short distB;
                if (goalRoomB >= 0 && (distB = routeDist[actor.cellPos[i]][goalRoomB]) < bestDist) {
                    bestDist = distB;
                    bestLink = routeFirstLink[actor.cellPos[i]][goalRoomB];
                }
            }
        }
        // Either no goal rooms were given or none is connected.
        if (bestDist == 127) {
            return -1;
        }
        short fromX = actor.posX;
        short fromY = actor.posY;
        // With distance 0 the actor shares a room with the goal and heads straight at it.
        if (bestDist > 0) {
            // head for the link leading out of the current room
            goalX = linkX[bestLink];
            goalY = linkY[bestLink];
        }
        deltaX = goalX - fromX;
        deltaY = goalY - fromY;
        facing = directionCode(8, deltaX, deltaY);
        targetTileX = (short) (goalX >> tileShift);
        targetTileY = (short) (goalY >> tileShift);
        // A target tile outside the map gives -1.
        if (targetTileX < 0) {
            return -1;
        }
        if (targetTileX > mapWidth - 1) {
            return -1;
        }
        if (targetTileY < 0) {
            return -1;
        }
        if (targetTileY > mapHeight - 1) {
            return -1;
        }
        startTileX = (short) (fromX >> tileShift);
        startTileY = (short) (fromY >> tileShift);
        // Already on the target tile: face it without any collision check.
        if (targetTileX == startTileX && targetTileY == startTileY) {
            return facing;
        }
        if (getTileFlags(targetTileX, targetTileY, false, 23) > 1) {
            return -1;
        }
        // While the current animation has not ended, an actor of type 2 or 0 keeps its direction
        // until frameStep reaches 5. Flag 0x2000000 forces an immediate replan and is cleared.
        if (actor.typeId == 2 ? !((Unit) actor).anim.atFrameEnd : !actor.atFrameEnd) {
            if ((actor.flags & 0x2000000) == 0) {
                if (actor.typeId == 2) {
                    if (((Unit) actor).anim.frameStep < 5) {
                        return ((Unit) actor).anim.dirIndex;
                    }
                } else if (actor.typeId == 0 && actor.frameStep < 5) {
                    return actor.dirIndex;
                }
            } else {
                actor.flags &= 0xfdffffff;
            }
        }
        // diagonal is set when the facing is an axis direction but the target differs in both row
        // and column. Those orders try two turns to one side before the other side.
        int diagonal = startTileX != targetTileX && startTileY != targetTileY && (facing & 1) == 0 ? 1 : 0;
        byte[] order;
        // If the goal lies toward facing+2 (a quarter turn clockwise), clockwise turns are tried
        // first, otherwise the mirrored order is used.
        if (hasPositiveDirection(facing + 2 & 7, deltaX, deltaY)) {
            order = diagonal != 0 ? diagDirs : orthoDirs;
        } else {
            order = diagonal != 0 ? diagDirsAlt : orthoDirsAlt;
        }
        int blockMask;
        // Units test tile flags under mask 55, other actors under mask 31. A value of 0 or 1
        // counts as passable.
        if (actor.typeId == 2) {
            blockMask = 55;
        } else {
            blockMask = 31;
        }
        int firstBlocked = 0;
        int length = order.length;
        int doorFound = 0;
        short doorCol = -1;
        short doorRow = -1;
        for (int step = 0; step < length; step++) {
            // When an enemy has met a flag-8 tile and the first three tries failed, bit 0x80 of
            // that tile is set and the search gives up.
            if (step > 2 && doorFound != 0) {
                tileFlags[doorRow * mapWidth + doorCol] |= 0xffffff80;
                return -1;
            }
            int dir = facing + order[step] & 7;
            targetTileX = (short) (startTileX + Actor.stepX[dir]);
            targetTileY = (short) (startTileY + Actor.stepY[dir]);
            if (step == 0) {
                byte cellFlags;
                // Records whether the straight-ahead tile is blocked. Later steps use this, since
                // the straight direction is not always taken at step 0.
                firstBlocked = (cellFlags = getTileFlags(targetTileX, targetTileY, false, blockMask)) > 1 ? 1 : 0;
                if (actor.typeId == 0 && 0 != (cellFlags & 8)) {
                    doorFound = 1;
                    doorCol = targetTileX;
                    doorRow = targetTileY;
                }
            }
            // actor.reverseDir, when not -1, is never returned from the loop.
            if (actor.reverseDir == -1 || actor.reverseDir != dir) {
                if (step == 0) {
                    // Straight ahead is taken at once only for an even facing whose first tile is
                    // free. Odd directions fall through to the side checks.
                    if ((facing & 1) == 0 && firstBlocked == 0) {
                        return facing;
                    }
                } else {
                    byte cellFlags;
                    if ((cellFlags = getTileFlags(targetTileX, targetTileY, false, blockMask)) <= 1) {
                        // From the fourth try on, any passable direction is taken.
                        if (step >= 3) {
                            return (byte) dir;
                        }
                        if (firstBlocked == 0) {
                            // The first tile is free but was not returned at step 0, either
                            // because facing is odd or because it is the blocked direction. In
                            // that case facing is kept unless it is the blocked one.
                            if (facing == actor.reverseDir) {
                                return dir;
                            }
                            return facing;
                        }
                        // On steps 1 and 2 with the straight tile blocked, a diagonal move also
                        // needs the side cell at order[step + 1] or order[step + 2] to read
                        // exactly 0. With orthoDirs at step 1 that is facing+2, so diagonal moves
                        // do not cut a corner.
                        short sideCol = (short) (startTileX + Actor.stepX[facing + order[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        short sideRow = (short) (startTileY + Actor.stepY[facing + order[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getTileFlags(sideCol, sideRow, false, blockMask) < 1) {
                            return (byte) dir;
                        }
                    } else if (actor.typeId == 0 && 0 != (cellFlags & 8)) {
                        doorFound = 1;
                        doorCol = targetTileX;
                        doorRow = targetTileY;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Marks or clears mask bits on the tiles a rectangle covers, after shrinking it by 4 px on
     * each side. For example, with 16 px tiles a rect reaching x 64 stops at 60, so column 4 is
     * left out.
     */
    public static final void setTileFlagsInRect(short[] rect, int mask, boolean clear) {
        setTileFlagsInArea(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, mask, clear);
    }

    /**
     * ORs mask into every tile in the pixel area, or ANDs its complement when clear is true.
     * Corners are inclusive, and tiles outside the map are skipped.
     */
    public static final void setTileFlagsInArea(int x1, int y1, int x2, int y2, int mask, boolean clear) {
        int firstCol = x1 >> tileShift;
        int row = y1 >> tileShift;
        int lastCol = x2 >> tileShift;
        int lastRow = y2 >> tileShift;
        // index walks one row at a time. It still advances over off-map columns, so it stays in
        // step with col.
        int rowStart = mapWidth * row + firstCol;
        if (clear) {
            mask ^= 0xffffffff;
        }
        for (; row <= lastRow; row++) {
            int index = rowStart;
            for (int col = firstCol; col <= lastCol; col++, index++) {
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    if (clear) {
                        tileFlags[index] &= mask;
                    } else {
                        tileFlags[index] |= mask;
                    }
                }
            }
            rowStart += mapWidth;
        }
    }

    /**
     * Returns the masked flag byte of a tile, given in tile units or in pixels when inPixels is
     * true.
     */
    public static final byte getTileFlags(int col, int row, boolean inPixels, int mask) {
        if (inPixels) {
            col >>= tileShift;
            row >>= tileShift;
        }
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
            return (byte) (tileFlags[row * mapWidth + col] & mask);
        }
        // Off-map positions read 7, which is above the passable limit of 1 in every caller.
        return 7;
    }

    /**
     * Updates the pair of rooms that contain the given point, starting from the previous pair.
     */
    public static final byte[] locateRooms(int x, int y, byte[] rooms) {
        // Updates the pair of rooms holding (x, y) cheaply from the previous pair. A negative
        // entry means no room.
        byte roomA;
        byte roomB;
        if (rooms == null) {
            roomA = -1;
            roomB = -1;
        } else {
            roomA = rooms[0];
            roomB = rooms[1];
        }
        pathResult[0] = roomA;
        pathResult[1] = roomB;
        // With one known room, only that room's neighbours are checked. A point in a neighbour and
        // still in A gives the pair (A, neighbour). A point only in the neighbour gives
        // (neighbour, -1). If no neighbour holds it, A is kept.
        if (roomB < 0) {
            if (roomA >= 0) {
                for (short i = 0; i < roomLinkCounts[roomA]; i++) {
                    byte neighbor;
                    if (roomA != linkRoomA[roomLinks[roomA][i]]) {
                        neighbor = linkRoomA[roomLinks[roomA][i]];
                    } else {
                        neighbor = linkRoomB[roomLinks[roomA][i]];
                    }
                    if (containsPoint(roomRects[neighbor], x, y)) {
                        if (containsPoint(roomRects[roomA], x, y)) {
                            pathResult[1] = neighbor;
                            break;
                        }
                        pathResult[0] = neighbor;
                        break;
                    }
                }
            } else {
                // With no previous room, all rooms are scanned and the first two that hold the
                // point are kept.
                int found = 0;
                for (byte room = 0; room < roomRects.length; room++) {
                    if (containsPoint(roomRects[room], x, y)) {
                        pathResult[found++] = room;
                        if (found >= 2) {
                            break;
                        }
                    }
                }
            }
        } else if (!containsPoint(roomRects[roomB], x, y)) {
            pathResult[1] = -1;
        } else if (!containsPoint(roomRects[roomA], x, y)) {
            pathResult[0] = roomB;
            pathResult[1] = -1;
        }
        // Returns the shared pathResult array, so the next call overwrites it and callers must copy
        // it if they need it later.
        return pathResult;
    }
  
  /**
   * Prepares a fully loaded level for play. It builds the actor grid and objective chain, queues
   * every room for routing, places the cursor and camera and fills the HUD. It needs
   * advanceLoading to have loaded the objects, rooms and sprites.
   */
  public static final void initLevel()
  {
    cameraX = 0;
    cameraY = 0;
    
    autoScroll = true;
    messageRepeat = 0;
    animTick = 0;
    animStep = 0;
    
    // setState(0) redraws the HUD strip, so backgroundSprite and backGraphics must already exist.
    setState((byte) 0, 0);
    
    delay = -1;
    // counters 1 to 9 restart at 0. Counters 10 to 13 are set from the objective below.
    for (int i = 1; i <= 9; i++) {
      counters[i] = 0;
    }
    // number of 96-pixel cells across and down the map
    short width = (short)((mapWidth * tileSize - 1) / 96 + 1);
    // For example, 40 tiles of 16 px make 640 px, so (639 / 96) + 1 gives 7 columns.
    short height = (short)((mapHeight * tileSize - 1) / 96 + 1);
    
    cellX = new short[width];
    cellY = new short[height];
    
    cellGrid = new Actor[height][width];
    for (int i = 0; i < cellX.length; i++) {
      cellX[i] = ((short)(i * 96));
    }
    for (int i = 0; i < cellY.length; i++) {
      cellY[i] = ((short)(i * 96));
    }
    // Up to 60 actors can be collected for drawing per frame.
    cellSprites = new Actor[60];
    nextIndex = new short[60];
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null) {
        objects[i].initState(false);
      }
    }
    // link the loaded objects into one chain; the one without a successor ends it
    for (int i = 0; i < objectiveList.size(); i++)
    {
      Actor item = (Actor)objectiveList.elementAt(i);
      // attrs[8] of an objective item is the index in objects of the item that follows it.
      short index = item.attrs[8];
      if (index >= 0)
      {
        objects[index].prevInCell = item;
        item.nextInCell = objects[index];
      }
      else
      {
        objectiveHead = item;
      }
    }
    objectiveList.removeAllElements();
    objectiveList.trimToSize();
    
    // The element without a successor is the tail. Walking prevInCell from it reaches the head, so
    // from here objectiveHead holds the first element of the chain. This needs at least one item
    // with a negative attrs[8]; otherwise objectiveHead is never set here.
    while (objectiveHead.prevInCell != null) {
      objectiveHead = objectiveHead.prevInCell;
    }
    currentObjective = objectiveHead;
    // stageStep 3 makes the next advanceState pause once before checking the first objective.
    stageStep = 3;
    
    // attrs[14] of the head item chooses the weather: 2 draws falling flakes.
    deltaX = objectiveHead.attrs[14];
    if (deltaX > 0) {
      flags[13] = deltaX;
    } else {
      flags[13] = 0;
    }
    flags[18] = 0;
    int roomCount = roomRects.length;
    
    routeFirstLink = new byte[roomCount][roomCount];
    routeDist = new byte[roomCount][roomCount];
    searchQueue = new byte[roomCount];
    roomSeen = new boolean[roomCount];
    sourceQueue = new byte[roomCount];
    sourceQueued = new boolean[roomCount];
    // Every room starts queued as a routing source, and expandRoutes fills one row per tick.
    sourceCount = roomCount;
    nextSource = 0;
    for (byte room = 0; room < roomCount; room++)
    {
      sourceQueue[room] = room;
      sourceQueued[room] = true;
    }
    retryCount = 0;
    checkpointSaved = false;
    
    Unit.cursor.posX = ((short)(Unit.head.posX + 16 * Actor.stepX[Unit.head.dirIndex]));
    Unit.cursor.posY = ((short)(Unit.head.posY + 16 * Actor.stepY[Unit.head.dirIndex]));
    // The camera is centred on the cursor, and a one-frame fling then moves it toward the lead
    // unit.
    cameraX = ((short)(Unit.cursor.posX - 88));
    cameraY = ((short)(Unit.cursor.posY - 90));
    startFling(Unit.head.posX, Unit.head.posY, 1);
    
    // Starting ammo comes from attrs[2] and attrs[4] of the objective head.
    Unit.ammo[0] = objectiveHead.attrs[2];
    Unit.ammo[1] = objectiveHead.attrs[4];
    
    updateMenu(2, 0, Unit.ammo[0]);
    updateMenu(2, 1, Unit.ammo[1]);
    // attrs[6] of the head names an object that receives message 1 at level start.
    if (objectiveHead.attrs[6] >= 0) {
      objects[objectiveHead.attrs[6]].handleMessage(1, 0, 0);
    }
    counters[10] = currentObjective.attrs[7];
    counters[11] = currentObjective.attrs[11];
    counters[12] = currentObjective.attrs[12];
    // Unit states 6 and 7 carry over, and any other state restarts at 0.
    if ((Unit.state != 6) && (Unit.state != 7)) {
      Unit.state = 0;
    }
  }
  
  /**
   * Frees the loaded level so a new one can load. Score counters and the back buffer are kept.
   */
  public static final void releaseLevel()
  {
    // clearState empties the actor lists, scripts and effect slots first, while the objects still
    // exist.
    clearState();
    
    flags[15] = 0;
    flags[22] = -1;
    
    objects = null;
    animFrames = null;
    
    tileFlags = null;
    roomRects = null;
    roomLinkCounts = null;
    roomLinks = null;
    linkX = null;
    linkY = null;
    linkRoomA = null;
    linkRoomB = null;
    
    objectiveList.removeAllElements();
    objectiveList.trimToSize();
    currentObjective = null;
    objectiveHead = null;
    cellX = null;
    cellY = null;
    cellGrid = null;
    cellSprites = null;
    nextIndex = null;
    firstLink = -1;
    
    routeFirstLink = null;
    routeDist = null;
    sourceQueue = null;
    sourceQueued = null;
    roomSeen = null;
    searchQueue = null;
    
    worldTicks = 0;
    Actor.hostagesKilled = 0;Actor.hostageTotal = 0;Actor.captivesFreed = 0;
    
    Unit.target = null;Unit.lastTarget = null;Enemy.cachedInfo[2] = -1;Enemy.targetInfo[2] = -1;Enemy.recentACount = 0;Enemy.recentBCount = 0;
    for (int i = 0; i < Enemy.TARGET_RECORD_MAX; i++)
    {
      Enemy.recentA[i] = null;
      Enemy.recentB[i] = null;
    }
    // The cursor and marker actors belong to the level and are reloaded by advanceLoading.
    Unit.cursor = null;Unit.marker = null;
    
    heroSprite = null;
    enemySprite = null;
    cursorSprite = null;
    dialogSprite = null;
    backgroundSprite = null;
    sprites = null;
    Actor.frameRects = null;
    Actor.frameStarts = null;
    Actor.frameOffsets = null;
    Actor.frameIds = null;
    
    // The array holding both tile layers is kept, and only its two pixel sets are dropped.
    tilePixels[0] = null;
    tilePixels[1] = null;
    
    tileLayers = null;
    tileFlipBits = null;
    // Each decoder is released before its reference is dropped.
    if (imageDecoders != null)
    {
      for (int i = 0; i < imageDecoders.length; i++) {
        if (imageDecoders[i] != null)
        {
          imageDecoders[i].release();
          imageDecoders[i] = null;
        }
      }
      imageDecoders = null;
    }
    backImage = null;backGraphics = null;
    System.gc();
  }
  
  /**
   * Runs the objective stage machine once per world tick. It fails the level when no units are
   * left, and completes objectives in the order of the chain built by initLevel.
   */
  public static final void advanceState()
  {
    // Frozen during a level end.
    if (overlayState != 5)
    {
      // With no units left the level is lost. Overlay 5 then stops this from repeating.
      if (Unit.count <= 0)
      {
        setStage(Unit.head, -1);
        return;
      }
      // The first tick after initLevel only sets paused, so the check below runs on the next tick.
      if (stageStep == 3) {
        stageStep = 0;
        paused = true;return;
      }
      if (stageStep == 2)
      {
        // Entries with a negative attrs[6] have no objects to check and are passed over.
        currentObjective = currentObjective.nextInCell;
        if (currentObjective != null)
        {
          while (currentObjective.attrs[6] < 0) {
            currentObjective = currentObjective.nextInCell;
          }
          // Once past the head item, the head's attrs[3] enables the hostage counter HUD.
          if (currentObjective != objectiveHead) {
            flags[18] = objectiveHead.attrs[3];
          }
          flags[4] = 0;
          // relay(4) goes to the new objective. The banner then shows attrs[7] of the first item
          // from here with a nonzero attrs[10], for attrs[10] frames, or 20 when negative.
          currentObjective.relay(4, currentObjective.sourceId);
          // delay still holds the previous element's attrs[10] here; initLevel's -1 makes the
          // first pass always check. State 3 does not count down the frames it is given: the
          // banner waits for a key.
          if (delay != 0)
          {
            Actor bannerItem;
            for (bannerItem = currentObjective; (bannerItem != null) && (bannerItem.attrs[10] == 0); bannerItem = bannerItem.nextInCell) {}
            if (bannerItem != null)
            {
              flags[5] = bannerItem.attrs[7];
              short bannerFrames = bannerItem.attrs[10];
              setState((byte) 3, bannerFrames < 0 ? 20 : bannerFrames);
            }
          }
          delay = currentObjective.attrs[10];
          stageStep = 0;return;
        }
      }
      else if (paused)
      {
        paused = false;
        stageStep = 2;
        // The objects linked through attrs[6] decide the result. Any in phase -1 fails the level,
        // any in a phase other than 1 leaves the objective running, and all in phase 1 complete
        // it.
        for (short objIndex = currentObjective.attrs[6]; objIndex >= 0; objIndex = objects[objIndex].attrs[6])
        {
          int phase;
          if ((phase = objects[objIndex].phase) == -1)
          {
            setStage(objects[objIndex], -1);
            break;
          }
          if (phase != 1) {
            stageStep = 0;
          }
        }
        if (stageStep == 2)
        {
          // A completed objective other than the head relays messages 1, 2, 3 and 5. If it is the
          // last one in the chain, the level is won.
          if (currentObjective != objectiveHead)
          {
            currentObjective.relay(1, currentObjective.sourceId);
            currentObjective.relay(2, currentObjective.sourceId);
            currentObjective.relay(3, currentObjective.sourceId);
            currentObjective.relay(5, currentObjective.sourceId);
          }
          if (currentObjective.nextInCell == null) {
            setStage(Unit.head, 1);
          }
        }
        return;
      }
    }
  }
  
  /**
   * Ends the level as a win (1) or a loss (-1). The camera is flung toward object, the score is
   * computed and saved on a win, and overlay 5 is entered for 20 or 50 frames. startFling runs
   * before stageStep changes, so even a loss still moves the camera.
   */
  public static final void setStage(Actor object, int newStage)
  {
    if (object != null)
    {
      routeCount = 0;routeIndex = 0;
      
      startFling(object.posX, object.posY, 4);
    }
    Unit.lastTarget = null;
    Unit.playerControl = false;
    // flags[15] 1 makes paintScene2 slide in the win caption, and 2 means any other ending.
    flags[15] = (newStage == 1 ? 1 : 2);
    stageStep = newStage;
    allLevelsDone = false;newBest = false;
    if (newStage == 1)
    {
      // Living units are counted and their health summed until the first dead one. The summed
      // health is added to whatever counters[8] already holds.
      counters[7] = Unit.count;
      for (Unit teamEntry = Unit.head; teamEntry != null; teamEntry = teamEntry.next) {
        if (teamEntry.health <= 0) {
          break;
        }
        counters[8] += teamEntry.health;
      }
      computeScore();
      if (bestScores[currentLevel] < counters[9])
      {
        bestScores[currentLevel] = counters[9];
        newBest = true;
      }
      // Unlocks the next level but never past the last. With currentLevel 4 and levelCount 5 this
      // gives max(maxUnlockedLevel, 4).
      maxUnlockedLevel = ((byte)Math.max(maxUnlockedLevel, Math.min(currentLevel + 1, levelCount - 1)));saveScores();
      
      // Track 5 plays on a win and track 4 on a loss.
      playTrack(5);setState((byte) 5, 20);
    }
    else if (newStage == -1)
    {
      playTrack(4);setState((byte) 5, 50);
    }
    if (Unit.state != 7) {
      Unit.state = 0;
    }
    // Clears the scope, the progress bar and the flash.
    flags[6] = 0;flags[10] = 0;flags[2] = 0;
  }
  
  /**
   * Reads "/c": the level count, the chunk id of each level, then the actor templates. Each
   * template is a length byte followed by that many shorts.
   */
  public static final void loadLevelData()
  {
    try
    {
      DataInputStream stream = openResource("/c");
      levelCount = readValue(stream, 1);
      tilePixels = new short[2][][];
      levelIds = new short[levelCount];
      for (int i = 0; i < levelCount; i++) {
        levelIds[i] = ((short)readValue(stream, 1));
      }
      int templateCount = readValue(stream, 3);
      frameTemplates = new short[templateCount][];
      for (int i = 0; i < templateCount; i++)
      {
        System.gc();
        int count = readValue(stream, 3);
        frameTemplates[i] = new short[count];
        for (int j = 0; j < count; j++) {
          frameTemplates[i][j] = ((short)readValue(stream, 1));
        }
      }
      stream.close();
    }
    catch (Exception _e) {}
  }
  
  /**
   * Opens the in-game menu (state 4). counters[10] holds the current objective's text, or text 55
   * before the first objective.
   */
  public static final void openGameMenu()
  {
    resetTrack(16);
    if ((currentObjective != null) && (currentObjective != objectiveHead)) {
      counters[10] = currentObjective.attrs[7];
    } else {
      counters[10] = 55;
    }
    flags[6] = 0;
    loadState(4);
  }
  
  /**
   * Moves the camera each frame in one of three ways. It follows target, or pans along the queued
   * waypoints, or applies a pending fling. It then refreshes viewBounds.
   */
  public static final void updateCamera()
  {
    // follow the tracked sprite
    if (target != null)
    {
      cameraX = ((short)(target.posX - 88));
      cameraY = ((short)(target.posY - 90));
      
      if (!freeScroll)
      {
        // maxCameraX and maxCameraY are the largest camera x and y.
        if (cameraX < 0)
        {
          cameraX = 0;
        }
        else if (cameraX > maxCameraX)
        {
          cameraX = maxCameraX;
        }
        if (cameraY < 0)
        {
          cameraY = 0;
        }
        else if (cameraY > maxCameraY)
        {
          cameraY = maxCameraY;
        }
      }
      // Keeps the cursor inside the 176x180 view.
      Unit.cursor.posX = ((short)Math.max(cameraX, Unit.cursor.posX));
      Unit.cursor.posX = ((short)Math.min(Unit.cursor.posX, cameraX + 176));
      Unit.cursor.posY = ((short)Math.max(cameraY, Unit.cursor.posY));
      Unit.cursor.posY = ((short)Math.min(Unit.cursor.posY, cameraY + 180));
    }
    // pan along the queued waypoints; a key press skips to the last one
    else if (routeIndex < routeCount)
    {
      // The soft key or the fire keys jump straight to the last waypoint.
      if ((consumeKey(131072, true)) || (consumeKey(262656, true)))
      {
        routeIndex = routeCount - 1;
        cameraX = ((short)(routeXs[routeIndex] - 88));
        cameraY = ((short)(routeYs[routeIndex] - 90));
        waitTicks = -1;
        
        moved = true;
      }
      // flags[5] empty lets the waypoint's caption show.
      if (flags[5] == 0) {
        flags[16] = routeDirs[routeIndex];
      }
      // Each frame moves half the remaining distance. A distance of 1 is not halved, so the camera
      // lands exactly.
      deltaX = (routeXs[routeIndex] - 88 - cameraX);
      deltaY = (routeYs[routeIndex] - 90 - cameraY);
      absDeltaX = Math.abs(deltaX);
      absDeltaY = Math.abs(deltaY);
      if (absDeltaX > 1) {
        absDeltaX >>= 1;
      }
      if (absDeltaY > 1) {
        absDeltaY >>= 1;
      }
      // The longer axis is capped at 20 px and the shorter one scaled to match. A remaining (100,
      // 30) halves to (50, 15), then becomes (20, 6).
      if (absDeltaX >= absDeltaY)
      {
        if (absDeltaX > 20)
        {
          absDeltaY = 20 * absDeltaY / absDeltaX;
          absDeltaX = 20;
        }
      }
      else if (absDeltaY > 20)
      {
        absDeltaX = 20 * absDeltaX / absDeltaY;
        absDeltaY = 20;
      }
      if (deltaX < 0) {
        deltaX = (-absDeltaX);
      } else {
        deltaX = (absDeltaX);
      }
      if (deltaY < 0) {
        deltaY = (-absDeltaY);
      } else {
        deltaY = (absDeltaY);
      }
      // Panning runs as overlay 4, which freezes the world.
      setState((byte) 4, 0);
      cameraX += deltaX;
      cameraY += deltaY;
      // A step that hits a map edge counts as arrived on that axis.
      if (cameraX < 0)
      {
        cameraX = 0;
        deltaX = 0;
      }
      else if (cameraX > maxCameraX)
      {
        cameraX = maxCameraX;
        deltaX = 0;
      }
      if (cameraY < 0)
      {
        cameraY = 0;
        deltaY = 0;
      }
      else if (cameraY > maxCameraY)
      {
        cameraY = maxCameraY;
        deltaY = 0;
      }
      // On arrival the camera holds 15 frames at an intermediate waypoint and none at the last
      // one, then moves on.
      if ((deltaX == 0) && (deltaY == 0))
      {
        if (waitTicks < 0)
        {
          if (routeIndex == routeCount - 1) {
            waitTicks = 0;
          } else {
            waitTicks = 15;
          }
        }
        if (waitTicks >= 0)
        {
          if (waitTicks == 0) {
            advancePathStep();
          }
          waitTicks -= 1;
        }
      }
    }
    else
    {
      // With no route, any leftover route state is cleared and a fling is applied.
      routeIndex = 0;
      routeCount = 0;
      // apply the pending fling step by step
      if (flingSteps >= 0)
      {
        flingMoveX += flingStepX;
        flingMoveY += flingStepY;
        flingRemainX -= flingStepX;
        flingRemainY -= flingStepY;
        if (--flingSteps == 0)
        {
          // After the last even step, the leftover distance, rounded toward zero to an even
          // number, becomes one final step on the next frame.
          flingStepX = (flingRemainX / 2 << 1);
          flingStepY = (flingRemainY / 2 << 1);
        }
      }
      // flingSteps goes to -1 after that final step, which marks the fling as done.
      flingDone = (flingSteps < 0);
      if (flingMoveX != 0)
      {
        flingMoveX += cameraX;
        // Unit state 2 lets the fling move the camera past the map edges.
        if (Unit.state != 2)
        {
          flingMoveX = Math.min(maxCameraX, flingMoveX);
          flingMoveX = Math.max(flingMoveX, 0);
        }
        cameraX = ((short)flingMoveX);flingMoveX = 0;
      }
      if (flingMoveY != 0)
      {
        flingMoveY += cameraY;
        if (Unit.state != 2)
        {
          flingMoveY = Math.min(maxCameraY, flingMoveY);
          flingMoveY = Math.max(flingMoveY, 0);
        }
        cameraY = ((short)flingMoveY);flingMoveY = 0;
      }
    }
    // viewBounds gives the visible world rectangle for culling and targeting.
    viewBounds[0] = ((short)cameraX);
    viewBounds[1] = ((short)cameraY);
    viewBounds[2] = ((short)(cameraX + 176));
    viewBounds[3] = ((short)(cameraY + 180));
  }
  
  /**
   * Moves to the next waypoint. After the last one it ends the pan and returns to state 0.
   */
  public static final void advancePathStep()
  {
    if (++routeIndex >= routeCount)
    {
      setState((byte) 0, 0);
      routeIndex = 0;
      routeCount = 0;
    }
  }
  
  /**
   * Starts moving the camera centre toward (x, y) over speed frames, in even steps. For speed 4
   * and a gap of 100, the camera moves 24 px for four frames and 4 px on the fifth.
   */
  public static final void startFling(int x, int y, int speed)
  {
    // Ignored once the level is lost, and for non-positive speeds.
    if ((stageStep == -1) || (speed <= 0)) {
      return;
    }
    flingRemainX = (x - cameraX - 88);
    flingRemainY = (y - cameraY - 90);
    flingSteps = speed;
    flingStepX = (flingRemainX / flingSteps / 2 << 1);
    flingStepY = (flingRemainY / flingSteps / 2 << 1);
  }
  
  /**
   * Clears the red fill and the number display, which are redrawn only while something keeps
   * setting them.
   */
  public static final void clearFlags()
  {
    flags[3] = 0;flags[20] = 0;
  }
  
  /**
   * Queues a camera pan point with a caption id in dir. Requests are refused during a level end or
   * once seven points are queued.
   */
  public static final void addWaypoint(int x, int y, int dir)
  {
    if ((overlayState == 5) || (routeCount >= 7)) {
      return;
    }
    int slot;
    
    // the first waypoint is the current view centre; the requested point follows it
    if (routeCount == 0)
    {
      deltaX = x;
      deltaY = y;
      x = cameraX + 88;
      y = cameraY + 90;
      slot = 0;
    }
    else
    {
      routeXs[routeCount] = routeXs[(routeCount - 1)];
      routeYs[routeCount] = routeYs[(routeCount - 1)];
      routeDirs[routeCount] = routeDirs[(routeCount - 1)];
      slot = routeCount - 1;
    }
    routeXs[slot] = ((short)x);
    routeYs[slot] = ((short)y);
    routeCount += 1;
    // The first request stores the view centre, then recurses, which moves the centre to the end.
    // Requesting P1 gives [P1, C], and a later P2 gives [P1, P2, C]. The pan visits the points in
    // order and returns to where it began.
    if (routeCount == 1)
    {
      routeDirs[slot] = -1;
      addWaypoint(deltaX, deltaY, dir);
    }
    else
    {
      routeDirs[slot] = (byte)dir;
    }
  }
  
  /**
   * Adds an effect to list A (type 0), C (type 3, refused while a panel is open) or B (other
   * types). A full list drops the request.
   */
  public static final void addEffect(int type, short x, short y, int id)
  {
    int[] list;
    
    if (type == 0)
    {
      list = effectsA;
    }
    else
    {
      
      if (type == 3)
      {
        if (currentPanel != null) {
          return;
        }
        list = effectsC;
      }
      else
      {
        list = effectsB;
      }
    }
    // slot 0 counts the used entries; each entry is x, y and id, -1 marking a free one
    for (int i = 0; i < 10; i++)
    {
      if (list[(i * 3 + 3)] == -1)
      {
        list[(i * 3 + 1)] = x;
        list[(i * 3 + 2)] = y;
        list[(i * 3 + 3)] = id;
        
        list[0] += 1;
        return;
      }
    }
  }
  
  /**
   * Draws the play view: the map, the chained actors, the cursor and marker, and then the overlays
   * from paintScene2.
   */
  public static final void paintScene(Graphics graphics)
  {
    if (freeScroll)
    {
      cameraX -= camOffsetX;
      cameraY -= camOffsetY;
    }
    // Sprites and overlays convert world to screen positions with offsetX and offsetY.
    offsetX = cameraX;
    offsetY = cameraY;
    
    paintMap(graphics);
    // In a menu viewport the caller's clip is kept, so the scene is drawn only inside the
    // viewport.
    if (!freeScroll)
    {
      graphics.setClip(0, 0, 176, 180);
      graphics.clipRect(0, 0, 176, 180);
    }
    // Follows the draw-order chain built by rebuildSpatialList.
    for (short link = firstLink; link >= 0; link = nextIndex[link]) {
      cellSprites[link].paint(graphics);
    }
    // The cursor and marker show only while the player has control and the lead unit's mode is not
    // 8.
    if ((Unit.playerControl) && (Unit.head != null) && (Unit.head.mode != 8))
    {
      if ((Unit.marker.flags & 0x200) != 0) {
        Unit.marker.drawFrame(graphics, false);
      }
      Unit.cursor.drawFrame(graphics, false);
    }
    // In menu mode the overlay layer is skipped, so only the scene is drawn.
    if (mode != 2) {
      paintScene2(graphics);
    }
    clearFlags();
    // An effect that finished this frame makes the HUD strip be copied again.
    if (needsRedraw)
    {
      flags[7] = 1;
      needsRedraw = false;
    }
  }
  
  /**
   * Draws one frame of each live effect in the first limit slots with the given sprite. Each id
   * packs the animation in its high byte and the frame in its low byte, so 0x0502 is animation 5,
   * frame 2, and the increment moves it to frame 3. A slot is freed when its animation ends.
   */
  public static final void paintEffects(int[] effects, Actor sprite, int limit, Graphics graphics, boolean absolute)
  {
    if (effects[0] <= 0) {
      return;
    }
    for (int i = 0; i < limit; i++)
    {
      int base = i * 3;
      int x = effects[(base + 1)];
      int y = effects[(base + 2)];
      int id;
      if ((id = effects[(base + 3)]) != -1)
      {
        sprite.setAnimation(((id & 0xFF00) >> 8), id & 0xFF, x, y);
        
        sprite.drawFrame(graphics, absolute);
        sprite.advanceFrame();
        
        effects[(base + 3)] += 1;
        if (sprite.atFrameEnd)
        {
          effects[(base + 3)] = -1;
          sprite.atFrameEnd = false;
          
          effects[0]--;
          if (effects == effectsC) {
            needsRedraw = true;
          }
        }
      }
    }
  }

	/**
	 * Draws everything over the map: weather, mission text, enemy markers, tracers, scope,
	 * counters, banners, the speech bubble, unit effects, the flash, the win caption and the HUD
	 * strip. The later parts are drawn on top of the earlier ones.
	 */
	public static final void paintScene2( Graphics g )
	{
		// Effects in list A are hidden while the lead unit's mode is 8.
		if ( Unit.head == null || Unit.head.mode != 8 )
		{
			paintEffects( effectsA, heroSprite, 10, g, false );
		}

		int weather;
		// Weather 2 draws flakes, and weather 1 draws nothing here. The scope overlay (flags[6])
		// suppresses both.
		if ( ( weather = flags[13] ) > 0 && 0 == flags[ 6 ] )
		{
			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );

			switch( weather )
			{
				case 1:
					break;
				case 2:
					drawStars( g );
					break;
			}
		}

		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );

		int n;

		// Mission text is typed only when no overlay is active.
		if ( autoScroll && overlayState == 0 )
		{
			++animTick;

			int textId = 0;

			// Up to three messages are read from attrs[11] to attrs[13], and a negative entry ends
			// the sequence. Bytes between consecutive offsets give the length, so textId + 1 must be
			// in range.
			if ( ( textId = objectiveHead.attrs[ 11 + messageRepeat ] ) >= 0 )
			{
				short[] offsets = null;
				int charCount = 0;

				// Ids with bits 0x8400 use the dialog table and their low 10 bits.
				if ( ( textId & 0x8400 ) != 0 )
				{
					offsets = dialogOffsets;
					textId &= 0x03ff;
				}
				else
				{
					offsets = textOffsets;
				}

				if ( offsets != null )
				{
					charCount = offsets[ textId + 1 ] - offsets[ textId ];
				}

				// animTick is also incremented at the top of this block, so it rises by two each
				// frame. This test passes every third frame, revealing one more character.
				if ( ++animTick % 6 == 0 )
				{
					// After the last character animStep jumps to -10. The full text then stays for
					// ten more steps, and when the count climbs back to 0 the next message starts.
					if ( ++animStep > charCount )
					{
						animStep = -10;
					}
					else
					{
						if ( 0 == animStep )
						{
							if ( ++messageRepeat > 2 )
							{
								autoScroll = false;
							}
						}
					}
				}

				if ( autoScroll )
				{
					// A negative animStep shows the whole text, capped at the string length.
					charCount = animStep;
					if ( animStep < 0 )
					{
						charCount = 400;
					}
					if ( charCount > lookupString( textId ).length() )
					{
						charCount = lookupString( textId ).length();
					}

					charSpacing = 4;

					// The text is drawn black one pixel lower and to the right, then white on top,
					// to give it a shadow.
					drawSubstring( g, lookupString( textId ), 0, charCount, 6, 162, Graphics.TOP | Graphics.LEFT, 3 );
					n = drawSubstring( g, lookupString( textId ), 0, charCount, 5, 161, Graphics.TOP | Graphics.LEFT, 0 );

					charSpacing = 0;

					// The block after the text shows on two of every three frames, because
					// animTick is always even here.
					if ( animTick % 6 < 3 )
					{
						g.setColor( 0x00FFFFFF );
						g.fillRect( n + 4, 164, 10, 12 );
					}
				}
			}
			else
			{
				autoScroll = false;
			}
		}

		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );

		// Enemy markers are drawn for Enemy.trailCount entries with a positive time, used as the
		// radius.
		for ( int i = 0; i < Enemy.trailCount; ++i )
		{
			short radius = 0;

			if ( ( radius = Enemy.trailTimes[ i ] ) > 0 )
			{
				n = Enemy.trailX[ i ] - offsetX - radius;
				int top = Enemy.trailY[ i ] - offsetY - radius;

				// Above 12 px the marker is a green circle with a cross through it. Smaller radii
				// get a red circle with a fixed 24-px cross.
				if ( radius > 12 )
				{
					g.setColor( 0x0000FF00 );
					g.drawArc( n, top, radius + radius, radius + radius, 0, 360 );
					g.drawLine( n, top + radius, n + radius + radius, top + radius );
					g.drawLine( n + radius, top, n + radius, top + radius + radius );
				}
				else
				{
					g.setColor( 0x00FF0000 );
					g.drawArc( n, top, radius + radius, radius + radius, 0, 360 );
					n = Enemy.trailX[ i ] - offsetX - 12;
					top = Enemy.trailY[ i ] - offsetY - 12;
					g.drawLine( n, top + 12, n + 12 + 12, top + 12 );
					g.drawLine( n + 12, top, n + 12, top + 12 + 12 );
				}
			}
		}

		int slot;

		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );
		g.setColor( 0xFFAACCCC );

		// Alternating the phase between 2 and 5 makes the tracers below jump along their paths.
		if ( flickerPhase == 2 )
		{
			flickerPhase = 5;
		}
		else
		{
			flickerPhase = 2;
		}

		// List B holds tracers that are drawn once and then freed. x and y hold a direction, and
		// the id packs the start point.
		if ( effectsB[ 0 ] > 0 )
		{
			for ( slot = 0; slot < 10; ++slot )
			{
				n = slot * 3;
				if ( effectsB[ n + 3 ] != -1 )
				{
					int dx = effectsB[ n + 1 ];
					int dy = effectsB[ n + 2 ];
					int absDx = Math.abs( dx );
					int absDy = Math.abs( dy );
					int minor = Math.min( absDx, absDy );
					// Approximates the length of (dx, dy) without a square root as max plus about
					// 3/8 of min. For dx = dy = 8 this gives 16 - 4 - 2 + 1 = 11, against a true
					// 11.3. A zero length skips drawing, but the slot is still consumed below.
					int length = absDx + absDy - ( minor >> 1 ) - ( minor >> 2 ) + ( minor >> 3 );

					if ( length != 0 )
					{
						// With the top bit set, the id holds x in bits 16–30 and y in the low 16
						// bits. A segment from start + d to start + 2d is drawn on every other
						// paint.
						if ( ( effectsB[ n + 3 ] & 0x80000000 ) != 0 )
						{
							if ( 2 == flickerPhase )
							{
								int x0 = ( effectsB[ n + 3 ] & 0x7FFF0000 ) >> 16;
								int y0 = ( effectsB[ n + 3 ] & 0x0000FFFF );
									x0 -= offsetX;
									x0 += dx;
									y0 -= offsetY;
									y0 += dy;
								g.drawLine( x0, y0, x0 + dx, y0 + dy );
							}
						}
						else
						{
							// Otherwise a 20-unit segment is drawn along the direction, 40 or 100
							// units out depending on the phase. For d = (30, 40) the length is 51,
							// so the segment starts 23 px out in x and spans about 11 by 15 px.
							int x0 = ( effectsB[ n + 3 ] & 0xFFFF0000 ) >> 16;
							x0 = x0 + ( dx *= 20 ) * flickerPhase / length - offsetX;
							int y0 = ( effectsB[ n + 3 ] & 0x0000FFFF ) + ( dy *= 20 ) * flickerPhase / length - offsetY;

							g.drawLine( x0, y0, x0 + ( dx / length ), y0 + ( dy / length ) );
						}
					}

					// The slot is freed even when the length was 0.
					--effectsB[ 0 ];

					effectsB[ n + 3 ] = -1;
				}
			}
		}

		// Scope: a centred frame with black bands that leave a 104x103 opening from (36, 38).
		if ( flags[ 6 ] > 0 && overlayState <= 0 )
		{
			backgroundSprite.setAnimation( 24, 0, 88, 90 );
			backgroundSprite.drawFrame( g, true );

			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );

			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, 176, 38 );
			g.fillRect( 0, 0, 36, 180 );
			g.fillRect( 0, 141, 176, 39 );
			g.fillRect( 140, 0, 36, 180 );
		}

		// The hostage counter shows text 84 with the killed count, then an icon and a glyph byte
		// followed by the number remaining.
		if ( flags[ 18 ] > 0 )
		{
			outLength = 0;
			appendString( 84 );

			appendNumber( Actor.hostagesKilled );

			drawTextLine( g, -2, 88, 4, 17, 0, 2 );

			backgroundSprite.setAnimation( 19, 0, 151, 2 );
			backgroundSprite.drawFrame( g, true );

			outBuffer[ 0 ] = 23;

			outLength = 1;

			appendNumber( Actor.hostageTotal - Actor.hostagesKilled );

			drawTextLine( g, -2, 158, 24, 17, 0, 0 );
		}
		else
		{
			int pendingCount = Actor.pendingList.size();

			if ( pendingCount > 0 && overlayState != 4 && overlayState != 3 && overlayState != 5 )
			{
				// Up to three pending actors get a vertical gauge each, from x 151 leftward in
				// steps of 25. More than three show text 29 and a count.
				if ( pendingCount <= 3 )
				{
					n = 151;
					for ( int i = 0; i < pendingCount; ++i )
					{
						backgroundSprite.setAnimation( 19, 0, n, 2 );
						backgroundSprite.drawFrame( g, true );

						Actor a = null;

						a = (Actor)Actor.pendingList.elementAt( i );

							g.setClip( 0, 0, 176, 180 );
							g.clipRect( 0, 0, 176, 180 );

							g.setColor( 0xFFFF8000 );

							// The gauge fill is 24 px scaled by health against attrs[8]. A health
							// of 50 out of 100 fills 12 px.
							int fill = 24 * a.health / a.attrs[ 8 ];
							g.fillRect( n + 16, 26 - fill, 4, fill );

							g.setColor( 0xff888888 );
							g.drawRect( n + 16, 2, 4, 24 );

							n -= 25;
					}
				}
				else
				{
					outLength = 0;
					appendString( 29 );

					outBuffer[ outLength++ ] = 127;

					appendNumber( pendingCount );

					drawTextLine( g, -2, 88, 4, 17, 0, 0 );
				}
			}
		}

		// The progress bar over the last target is cleared once that target is gone.
		if ( flags[ 10 ] > 0 )
		{
			if ( Unit.lastTarget == null )
			{
				flags[ 10 ] = 0;
			}
			else
			{
				// The actionDuration value must be nonzero. The bar's outline is 30 px, and the fill
				// scales with actionTimer.
				drawBar( g, Unit.lastTarget.posX - offsetX - 20, Unit.lastTarget.posY - offsetY - 35, 30, 30 * Unit.actionTimer / Unit.actionDuration, 0xFFFF8000 );
			}
		}

		if ( flags[ 20 ] > 0 )
		{
			outLength = 0;
			appendNumber( flags[ 20 ] );
			drawTextLine( g, -2, 78, 10, 20, 1, 0 );
		}

		if ( flags[ 12 ] > 0 )
		{
			cursorSprite.posX = 88;
			cursorSprite.posY = 90;
			cursorSprite.drawFrame( g, true );
		}

		if ( flags[ 3 ] > 0 )
		{
			fillScreen( g, 0x00FF0000, true );
		}

		// The flags[4] banner draws its frame at the centre and the text of messageIds[1] below
		// it.
		if ( flags[ 4 ] > 0 )
		{
			backgroundSprite.setAnimation( 25, 0, 88, 80 );
			backgroundSprite.drawFrame( g, true );

			outLength = 0;
			// Messages 38 and 37 start with a count. Text 29 or 28 follows above one, and the
			// message's own text otherwise.
			if ( messageIds[ 1 ] == 38 )
			{
				String s = new StringBuffer().append( Actor.hostagesLeft ).append( " " ).toString();
				try
				{
					byte[] buffer = null;

					buffer = s.getBytes( "UTF-8" );
					n = buffer.length;

					System.arraycopy( buffer, 0, outBuffer, outLength, n );
					// outLength is left on the count's trailing space, so the text appended next
					// starts there.
					outLength += n - 1;
				}
				catch ( Exception e )
				{
				}

				if ( Actor.hostagesLeft > 1 )
				{
					appendString( 29 );
				}
				else
				{
					appendString( 38 );
				}
			}
			else if ( messageIds[1] == 37 )
			{
				String s = new StringBuffer().append( Actor.bombsLeft ).append( " " ).toString();
				try
				{
					byte[] buffer = null;

					buffer = s.getBytes( "UTF-8" );
					n = buffer.length;

					System.arraycopy( buffer, 0, outBuffer, outLength, n );
					outLength += n - 1;
				}
				catch ( Exception e )
				{
				}

				if ( Actor.bombsLeft > 1 )
				{
					appendString( 28 );
				}
				else
				{
					appendString( 37 );
				}
			}
			else
			{
				appendString( messageIds[ 1 ] );
			}

			// The message id picks the icon animation drawn at the banner's top right.
			switch ( messageIds[ 1 ] )
			{
				case 41:
				case 23:
				case 38:
					n = 22;
					break;
				
				case 24:
				case 37:
				case 40:
					n = 20;
					break;
					
				case 27:
					n = 23;
					break;
					
				case 30:
				case 31:
				case 32:
					n = 31;
					break;
					
				case 25:
				default:
					n = 21;
			}

			backgroundSprite.setAnimation( n, 0, 148, 60 );
			backgroundSprite.drawFrame( g, true );

			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );
			try
			{
				// This includes the byte at outLength. If decoding throws, nothing is drawn.
				drawMultiLine( g, new String( outBuffer, 0, ( outLength + 1 ), "UTF-8" ), 88, 84, Graphics.TOP | Graphics.HCENTER, 0 );
			}
			catch ( Exception e )
			{			
			}
		}

		if ( messageTimers[ 0 ] > 0 && overlayState != 1 )
		{
			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );

			// showMessage stores 20 plus the duration, so the bubble appears after that duration
			// and stays for 20 frames.
			if ( --messageTimers[ 0 ] < 20 && Unit.head != null )
			{
				// The bubble sits on the side of the unit nearer the screen centre. It is pushed
				// back inside the 176 px width, and moved below the unit when it would leave the
				// top.
				int side = 6;
				n = Unit.head.posX - cameraX;
				if ( n < 88 )
				{
					n += 4;
				}
				else
				{
					n -= 4;
					side = -6;
				}
				int tailY = Unit.head.posY - cameraY - 34;
				String text = null;

				text = lookupString( messageIds[ 0 ] );

				int boxW = 0;
				boxW = messageFont.stringWidth( text ) + 2;
				int boxH = 0;
				boxH = messageFont.getHeight() + 2;

				int boxX = n + side;
				int boxY = tailY;

				if ( side < 0 )
				{
					boxX -= boxW;
				}

				boxY -= boxH + 5;
				if ( boxX + boxW > 176 )
				{
					boxX -= ( boxX + boxW - 176 ) + 2;
				}
				else
				{
					if ( boxX <= 0 )
					{
						boxX = 1;
					}
				}

				g.setColor( 0x00ffffff );

				// Below the unit the tail points down instead of up.
				int tailDy = boxY <= 0 ? 5 : -5;

				if ( boxY <= 0 )
				{
					tailY = Unit.head.posY - cameraY;
					boxY = tailY + 5;
				}

				g.drawLine( n, tailY, n + side, tailY + tailDy );
				g.drawLine( n, tailY, n + side + ( side <= 0 ? -5 : 5 ), tailY + tailDy );

				g.drawRect( boxX, boxY, boxW, boxH );

				g.setColor( palette[ 0 ] );
				g.setFont( messageFont );
				g.drawString( text, boxX + 2, boxY + 4, Graphics.TOP | Graphics.LEFT );

				flags[ 7 ] = 1;
			}
		}

		Unit unit = null;
		
		if ( 7 != Unit.state )
		{
			// Iteration stops at the first unit whose health is not positive, so later units
			// are never visited.
			for ( unit = Unit.head; unit != null && unit.health > 0; unit = unit.next )
			{
				// Units whose delay is 20 play their effect animation each frame.
				if ( unit.delay == 20 )
				{
						unit.effect.advanceFrame();
						unit.effect.drawFrame( g, true );
						if ( unit.effect.atFrameEnd )
						{
							needsRedraw = true;
						}
				}
			}
		}
		else
		{
			// In unit state 7 the lead unit's effect animation 29 plays until it ends, then is
			// held at frame 28.
			if ( Unit.head != null )
			{
				if ( Unit.head.effect.animIndex == 29 )
				{
					Unit.head.effect.advanceFrame();
					Unit.head.effect.drawFrame( g, true );
				}

				if ( Unit.head.effect.atFrameEnd )
				{
					Unit.head.effect.setFrame( 28 );
				}

				needsRedraw = true;
			}
		}

		if ( currentPanel == null )
		{
			paintEffects( effectsC, dialogSprite, 1, g, true );
		}

		short[] wedge = new short[] { 37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175, 81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0, 81, 37, 67 };
		int i;
		
		if ( flags[ 2 ] > 0 )
		{
			// The flash first draws a white burst of circle and triangles, then fills the screen
			// white for as long as flags[2] keeps counting up.
			if ( flags[ 2 ] <= 1 )
			{
				g.setClip( 0, 0, 176, 180 );
				g.clipRect( 0, 0, 176, 180 );
				g.setColor( 0x00ffffff );
				g.fillArc( 34, 27, 110, 110, 0, 360 );

				i = 2;

				// each triangle reuses the last point of the previous one
				while ( i < wedge.length )
				{
					i -= 2;
					DirectUtils.getDirectGraphics( g ).fillTriangle( wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], wedge[ i++ ], 0xFFFFFFFF );
				}
			}
			else
			{
				fillScreen( g, 0x00ffffff, false );
			}

			++flags[ 2 ];
		}

		// On the first step of a cutscene this blacks out all 176x208 pixels and cancels the flash effect.
		if ( scriptStep == 0 )
		{
			g.setColor( 0x00000000 );
			
			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );
			g.fillRect( 0, 0, 176, 208 );
			
			flags[ 2 ] = 0;
		}

		if ( flags[ 15 ] == 1 )
		{
			// Win caption: a bar slides in over the last 20 frames of the countdown, and then text
			// 13 stays.
			if ( frameCounter <= 0 )
			{
				g.setClip( 0, 0, 176, 210 );
				g.clipRect( 0, 0, 176, 210 );
				
				g.setColor( 0x001F1F36 );
				g.fillRect( 0, 80, 176, 20 );

				drawMultiLine( g, lookupString( 13 ), 88, 84, Graphics.TOP | Graphics.HCENTER, 0 );
			}
			else
			{
				if ( frameCounter < 20 )
				{
					g.setClip( 0, 0, 176, 210 );
					g.clipRect( 0, 0, 176, 210 );

					// The stripes grow 15 px per frame and the text drops from above. At
					// frameCounter 10 the stripes are 150 px wide and the text is at y 40.
					i = ( 20 - frameCounter ) * 15;
					for ( n = 0; n < 20; n += 2 )
					{
						g.setColor( 0x00373449 );
						g.drawLine( 0, 80 + n, i + n, 80 + n );

						g.setColor( 0x001f1f36 );
						g.drawLine( 176 - i - 18 + n, 80 + n + 1, 176, 80 + n + 1 );
					}

					drawMultiLine( g, lookupString( 13 ), 88, 80 - frameCounter * 80 / 20, Graphics.TOP | Graphics.HCENTER, 0 );
				}
			}
		}
	
		// Banner and pan overlays cover the top 40 px with a title and a caption, and show the HUD
		// strip 12 px higher.
		if ( overlayState == 4 || overlayState == 3 )
		{
			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );
			
			g.setColor( 0x00000000 );
			g.fillRect( 0, 0, 176, 40 );
			g.setColor( 0xFF67819A );

			g.drawLine( 0, 38, 176, 38 );

			n = -1;

			// The caption text comes from flags[5], flags[21] or flags[16], in that order of
			// priority.
			if ( flags[ 16 ] > 0 )
			{
				n = flags[ 16 ];
			}

			if ( flags[ 21 ] > 0 )
			{
				n = flags[ 21 ];
			}

			if ( flags[ 5 ] > 0 )
			{
				n = flags[ 5 ];
			}

			drawMultiLine( g, lookupString( 39 ), 88, 15, Graphics.TOP | Graphics.HCENTER, 1 );

			updateMenu( 8, 0, n );

			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );

			g.drawImage( backImage, 0, 168, Graphics.TOP | Graphics.LEFT );
		}
		else if ( flags[ 7 ] > 0 )
		{
			// Otherwise the 28 visible rows of the HUD strip are copied only when something marked
			// them changed.
			g.setClip( 0, 180, 176, 28 );
			g.clipRect( 0, 180, 176, 28 );
			
			g.drawImage( backImage, 0, 180, Graphics.TOP | Graphics.LEFT );
			
			flags[ 7 ] = 0;
		}
		
		return;
	}


	/**
	 * Measures one glyph as drawGlyphs would draw it: tile width plus gap. Bytes outside 0 to 126
	 * count 4 px.
	 */
	private static int glyphAdvance( byte ch, int fontFlags )
	{
		TileLayer tile;
		int gap = 1;

		if ( ( fontFlags & 0x1000 ) != 0 )
		{
			tile = fonts[1];

			if ( ( fontFlags & 0x0001 ) != 0 )
				gap = 0;
		}
		else
		{
			tile = fonts[0];
		}

		if ( ch >= 0 && ch < 127 )
			return tile.getTileWidth( mapCharIndex( ch, fontFlags ) ) + gap;
		else
			return 4;
	}


	/**
	 * With flag bit 1, glyph bytes below 36 are moved up by 68 into a second range, so 5 becomes
	 * 73.
	 */
	private static int mapCharIndex( byte ch, int fontFlags )
	{
		if ( ch < 36 && ( fontFlags & 0x0001 ) != 0 )
		{
			ch += 68;
		}

		return ch;
	}
	
	// Writes n into outBuffer as glyph indices (digit + 26), ending with -1
	public static final void appendNumber( int n )
	{
		// Digits are written right to left, each as a glyph index of digit + 26. For 407 the bytes
		// are 30, 26, 33, and outLength ends on the -1 after them.
		int i = 12;
		
		while ( n >= 10 )
		{
			digitBuffer[ --i ] = ( byte )( ( n % 10 ) + 26 );
			
			n /= 10;
		}
		
		digitBuffer[ --i ] = ( byte )( n + 26 );
		
		System.arraycopy( digitBuffer, i, outBuffer, outLength, ( 12 ) - i );
		
		outLength += ( 12 ) - i;
		
		outBuffer[ outLength ] = -1;
	}

	
	/**
	 * Copies the UTF-8 bytes of a text id to outLength. Errors are printed and the buffer is left
	 * as it was.
	 */
	public static final void appendString( int textId )
	{
		try
		{
			byte[] bytes = null;
			bytes = lookupString( textId ).getBytes( "UTF-8" );
			int length = bytes.length;
			
			System.arraycopy( bytes, 0, outBuffer, outLength, length );
			
			// This leaves outLength on the last copied byte, so the next write replaces that byte.
			// appendNumber instead leaves it on the -1 terminator.
			outLength += length - 1;
		}
		catch ( Exception e)
		{
			System.out.println( e );
		}
		
		return;
	}
	

	/**
	 * Draws a whole text, or outBuffer for id -2, with the glyph fonts. Alignment bit 1 centres
	 * the text and bit 8 right-aligns it.
	 */
	public static final int drawTextLine( Graphics g, int textId, int x, int y, int alignMode, int fontFlags, int paletteIndex )
	{
		// For example, alignMode 17 (0x11) centres the text, while 20 (0x14) has neither align bit
		// and is left-aligned.
		return drawGlyphs( g, textId, 0, 400, x, y, alignMode, fontFlags, paletteIndex );
	}


	/**
	 * Draws glyph bytes from startIdx up to endIdx or the first -1, and returns the x after the
	 * last glyph plus the gap. Glyphs outside the font advance 4 px.
	 */
	public static final int drawGlyphs( Graphics g, int textId, int startIdx, int endIdx, int x, int lineY, int alignMode, int fontFlags, int paletteIndex )
	{		
		// Id -1 draws nothing and returns x unchanged.
		if ( textId == -1 )
			return x;

		byte[]			rawData 	= null;
		short[] 		offsets		= null;

		// The text comes from the textData or dialogData tables
		if ( textId == -2 )
		{
			rawData 	= outBuffer;
			endIdx 	= 400;
		}
		else
		{
			if ( ( textId & 0x8400 ) != 0 )
			{
				rawData 	= dialogData;
				offsets 	= dialogOffsets;
				textId 		&= 0x03ff;
			}
			else
			{
				rawData 	= textData;
				offsets 	= textOffsets;
			}
		}
		
		if ( offsets != null )
		{
			// Here startIdx and endIdx become absolute indices into rawData, and endIdx acts
			// as an exclusive end. Id bits 0x8400 select the dialog tables, and the low 10 bits
			// are the entry.
			startIdx 	+= offsets[ textId ];
			endIdx 	+= offsets[ textId ];
		}

		if ( null == rawData )
			return x;

		TileLayer		tile		= null;
		int				gap			= 1;

		if ( ( fontFlags & 0x1000 ) != 0 )
		{
			tile = fonts[1];
			if ( ( fontFlags & 0x0001 ) != 0 )
				gap = 0;
		}
		else
		{
			tile = fonts[0];
		}

		int		penX		= x;

		// Aligned text is measured first with the same advances used for drawing.
		if ( ( alignMode & 0x0009 ) != 0 )
		{
			int totalWidth = 0;
			for ( int i = startIdx; i < endIdx && rawData[ i ] != -1; i++ )
			{
				totalWidth +=  glyphAdvance( rawData[ i ], fontFlags );
			}
			
			if  ( ( alignMode & 1 ) != 0 )
			{
				// Centring rounds up. A width of 25 moves the start 13 px left.
				penX -= ( totalWidth + 1 ) >> 1;
			}
			else
			{
				penX -= totalWidth;
			}
		}

		int		ch			= 0;

		tile.setFrame( paletteIndex );
		
		for ( int i = startIdx; i < endIdx; i++ )
		{
			if ( rawData[ i ] == -1 )
				break;

			ch = mapCharIndex( rawData[ i ], fontFlags );

			if ( ch < 0 || ch >= tile.tileCount )
			{
				penX += 4;
			}
			else
			{
				tile.draw( g, ch, penX, lineY, 0 );
				penX += tile.getTileWidth( ch ) + gap;
			}
		}

		// The gap is added once more, so chained calls leave a space.
		return penX + gap;
	}

	
	/**
	 * Fills either the 176x180 play area or the whole 176x208 screen with one colour.
	 */
	public static final void fillScreen( Graphics g, int color, boolean playAreaOnly )
	{
		g.setColor( color );
		if ( playAreaOnly )
		{
			g.setClip( 0, 0, 176, 180 );
			g.clipRect( 0, 0, 176, 180 );
			g.fillRect( 0, 0, 176, 180 );
		}
		else
		{
			g.setClip( 0, 0, 176, 208 );
			g.clipRect( 0, 0, 176, 208 );
			g.fillRect( 0, 0, 176, 208 );			
		}
	}


	/**
	 * Draws a fill of fillWidth px and a w-px grey outline at (x, y).
	 */
	public static final void drawBar( Graphics g, int x, int y, int w, int fillWidth, int color )
	{
		g.setClip( 0, 0, 176, 180 );
		g.clipRect( 0, 0, 176, 180 );

		g.setColor( color );
		// The bar height is always 4.
		g.fillRect( x, y, fillWidth, 4 );
		g.setColor( 0x00888888 );
		g.drawRect( x, y, w, 4 );

		return;
	}

  /**
   * Called once from loadStage(3) with a null Graphics just to place the flakes. Later calls move
   * and draw them in world coordinates around the camera.
   */
  private static void drawStars(Graphics graphics) {
    Random random = new Random();
    if (!starsInitialized) {
      for(int i = 0; i < starCount; ++i) {
        starX[i] = i << 3;
        // nextInt() % 100 can be negative, so flakes start up to 178 px above or below the
        // camera's top edge. They are spread 8 px apart across x.
        starY[i] = random.nextInt() % 100 * 180 / 100 + cameraY;
        starLength[i] = 10 + random.nextInt() % 6;
        starSpeed[i] = Math.abs(3 + random.nextInt() % 5);
        starType[i] = (byte)(random.nextInt() % 6);
      }

      starsInitialized = true;
    } else {
      graphics.setColor(167, 167, 167);
      // flashTimer gets a new random value whenever it has run down. Nothing else here reads it.
      if (snowing && flashTimer <= 1) {
        flashTimer = 20 + random.nextInt() % 80;
        Math.abs(random.nextInt() % 5);
      }

      for(int i = 0; i < starCount; ++i) {
        if (snowing) {
          if (starType[i] == 0) {
            starY[i] += 5;
            starX[i] -= 3;
          } else {
            starY[i] += 7;
            starX[i] -= 5;
          }

          // wrap the flakes around the visible area
          starY[i] = (starY[i] - cameraY + 180) % 180 + cameraY;
          starX[i] = (starX[i] - cameraX + 176) % 176 + cameraX;
          int roll;
          // starSpeed drifts up or down at random and stays between 0 and 5.
          if ((roll = random.nextInt() % 10) > 8) {
            ++starSpeed[i];
          }

          if (roll < 2) {
            --starSpeed[i];
          }

          if (starSpeed[i] < 0) {
            starSpeed[i] = 0;
          }

          if (starSpeed[i] > 5) {
            starSpeed[i] = 4;
          }
        }

        // Type 0 flakes are 1-px dots and the others 7x13 streaks. Both fall at a slant to the
        // left.
        if (starType[i] == 0) {
          graphics.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX - 1, starY[i] - cameraY + 1);
        } else {
          graphics.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX - 7, starY[i] - cameraY + 13);
        }
      }
    }
  }

  /**
   * Called by drawScene at stageState 10. drawClouds reads the insets in the same order, two per
   * row and twenty rows per cloud.
   */
  private static void initCloudPoints() {
    // 8 clouds × 20 rows × 2 insets. Each inset is 0..49 random, plus 20 per cloud, plus
    // (row - 10)², so rows narrow toward both ends.
    cloudPoints = new int[320];
    int i = 0;

    for(int cloud = 0; cloud < 8; ++cloud) {
      for(int row = 0; row < 20; ++row) {
        int dist;
        if ((dist = row - 10) < 0) {
          dist = -dist;
        }

        dist *= dist;
        cloudPoints[i++] = Math.abs(random.nextInt() % 50) + cloud * 20 + dist;
        cloudPoints[i++] = Math.abs(random.nextInt() % 50) + cloud * 20 + dist;
      }
    }
  }

  /**
   * Draws the first num clouds as 20 horizontal lines from y 94. Each line is inset from both
   * edges by its stored insets minus off*10. Insets of 30 and 40 with off 2 give a line from x 10
   * to 156.
   */
  private static void drawClouds(Graphics gr, int num, int off) {
    int idx = 0;

    for(int c = 0; c < num; ++c) {
      gr.setColor(colorTable[c]);

      for(int r = 0; r < 20; ++r) {
        int x1 = cloudPoints[idx++] - off * 10;
        int x2;
        if ((x2 = 176 - cloudPoints[idx++] + off * 10) >= x1) {
          gr.drawLine(x1, 94 + r, x2, 94 + r);
        }
      }
    }

  }

  /**
   * Plays the splash cloud animation by stageState and returns true while it lasts. At 10 the
   * screen goes black and the clouds are generated. From 11 to 14 clouds are added two at a time
   * as their offset falls from 14 to 2. From 15 to 18 they return with offsets 2 to 8. After 19 it
   * frees the points and returns false.
   */
  private static boolean drawScene(Graphics graphics) {
    if (stageState == 10) {
      fillScreen(graphics, 0, false);
    }

    if (stageState == 10) {
      initCloudPoints();
    }

    int num;
    if (stageState >= 11 && stageState <= 19) {
      fillScreen(graphics, 0, false);
    }

    if (stageState >= 11 && stageState <= 14) {
      num = stageState - 10 << 1;
      drawClouds(graphics, num, 2 * (9 - num));
    }

    if (stageState >= 15 && stageState <= 18) {
      num = stageState - 14 << 1;
      drawClouds(graphics, num, num);
    }

    if (stageState > 19) {
      cloudPoints = null;
      fillScreen(graphics, 0, false);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Walks from (x0, y0) toward (x1, y1) and returns true at the first sample whose tile flags
   * under mask exceed maxTile. result then holds the previous sample. A clear line leaves the end
   * point in result. deltaX and deltaY are overwritten.
   */
  public static final boolean traceLine(int x0, int y0, int x1, int y1, int maxTile, int mask, int[] result) {
    deltaX = x1 - x0;
    deltaY = y1 - y0;
    // Samples are at most half a tile apart. From (0, 0) to (64, 0) with 16 px tiles that makes 9
    // steps of about 7.1 px.
    int steps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
    ++steps;

    // positions are stepped in 12-bit fixed point
    result[0] = x0 << 12;
    result[1] = y0 << 12;
    int stepDx = (deltaX << 12) / steps;
    int stepDy = (deltaY << 12) / steps;
    int probeX = result[0] + stepDx;
    int probeY = result[1] + stepDy;
    // The first sample is always tested with mask 55, whatever mask was passed.
    if (getTileFlags(probeX >> 12, probeY >> 12, true, 55) > maxTile) {
      result[0] >>= 12;
      result[1] >>= 12;
      return true;
    } else {
      // result trails the probe by one step, so on a hit it holds the last clear point.
      for(int i = 0; i < steps - 1; ++i) {
        probeX += stepDx;
        probeY += stepDy;
        result[0] += stepDx;
        result[1] += stepDy;
        if (getTileFlags(probeX >> 12, probeY >> 12, true, mask) > maxTile) {
          result[0] >>= 12;
          result[1] >>= 12;
          return true;
        }
      }

      result[0] = x1;
      result[1] = y1;
      return false;
    }
  }

  /**
   * Rectangle edges are inclusive on all four sides.
   */
  public static final boolean containsPoint(short[] rect, int x, int y) {
    if (x < rect[0]) {
      return false;
    } else if (x > rect[2]) {
      return false;
    } else if (y < rect[1]) {
      return false;
    } else {
      return y <= rect[3];
    }
  }

  /**
   * Inclusive overlap test of two {left, top, right, bottom} rectangles.
   */
  public static final boolean overlaps(short[] rect, short[] other) {
    if (rect[2] < other[0]) {
      return false;
    } else if (rect[0] > other[2]) {
      return false;
    } else if (rect[3] < other[1]) {
      return false;
    } else {
      return rect[1] <= other[3];
    }
  }

  /**
   * Turns a vector into a direction sector. With scale 8 there are eight sectors: 0 up (negative
   * y), 2 right, 4 down, 6 left, odd numbers for the diagonals. Any other scale uses the
   * twelve-sector branch, where the axes are 0, 3, 6 and 9 when scale is 12.
   */
  public static final byte directionCode(int scale, int dx, int dy) {
    byte sector = 0;
    if (dx == 0) {
      if (dy > 0) {
        sector = (byte)(scale >> 1);
      } else {
        sector = 0;
      }
    } else if (dy == 0) {
      if (dx > 0) {
        sector = (byte)(scale >> 2);
      } else {
        sector = (byte)((scale >> 1) + (scale >> 2));
      }
    } else {
      // ratio is |dy| / |dx| in fixed point with scale fraction bits.
      int ratio = (Math.abs(dy) << scale) / Math.abs(dx);
      if (scale == 8) {
        // 106/256 ≈ 0.414 and 618/256 ≈ 2.414 are the tangents of 22.5° and 67.5°, splitting each
        // quadrant into axis and diagonal parts. For example, (10, -10) gives 256 and so sector 1.
        if (ratio < 106) {
          if (dx > 0) {
            sector = 2;
          } else {
            sector = 6;
          }
        } else if (ratio < 618) {
          if (dx > 0) {
            if (dy > 0) {
              sector = 3;
            } else {
              sector = 1;
            }
          } else if (dy < 0) {
            sector = 7;
          } else {
            sector = 5;
          }
        } else if (dy > 0) {
          sector = 4;
        } else {
          sector = 0;
        }
      } else if (ratio < 800) {
        if (dx > 0) {
          sector = 3;
        } else {
          sector = 9;
        }
      } else if (ratio < 4095) {
        if (dx > 0) {
          if (dy > 0) {
            sector = 4;
          } else {
            sector = 2;
          }
        } else if (dy < 0) {
          sector = 10;
        } else {
          sector = 8;
        }
      } else if (ratio < 15286) {
        if (dx > 0) {
          if (dy > 0) {
            sector = 5;
          } else {
            sector = 1;
          }
        } else if (dy < 0) {
          sector = 11;
        } else {
          sector = 7;
        }
      } else if (dy > 0) {
        sector = 6;
      } else {
        sector = 0;
      }
    }

    return sector;
  }

  /**
   * Tests whether (dx, dy) lies within a field of view of fov arc steps around a twelve-sector
   * direction.
   */
  public static final boolean isInView(int fov, int dir, int dx, int dy) {
    int absAngle = 0;
    int angle = 0;
    int arcIndex = 0;
    // Zero components become 1, so the divisions below never divide by zero.
    if (dx == 0) {
      dx = 1;
    }

    if (dy == 0) {
      dy = 1;
    }

    // (dir * 2) / 3 maps twelve sectors onto eight, for example 9 to 6. A target behind that
    // direction is rejected first.
    if (hasPositiveDirection(dir = (dir << 1) / 3, dx, dy)) {
      switch(dir) {
      case 0:
      case 4:
        angle = (dx << 8) / dy;
        break;
      case 2:
      case 6:
        angle = (dy << 8) / dx;
      case 1:
      case 3:
      case 5:
      default:
        break;
      }

      // For odd directions angle stays 0, so the forward test and fov >= 2 decide.
      absAngle = Math.abs(angle);

      // Each arcTable entry packs high byte / low byte as an 8-bit fixed-point ratio. arcIndex
      // counts the entries the target ratio exceeds, up to 18.
      for(arcIndex = 0; arcIndex < 18 && absAngle > (Enemy.arcTable[arcIndex] & 0xff00) / (Enemy.arcTable[arcIndex] & 255); ++arcIndex) {
      }

      return arcIndex < fov >> 1;
    } else {
      return false;
    }
  }

  /**
   * True when (dx, dy) has a positive component along direction dir. Only the signs of stepX and
   * stepY are used, so with stepX[dir] > 0 and stepY[dir] == 0 the test is dx > 0.
   */
  public static final boolean hasPositiveDirection(int dir, int dx, int dy) {
    if (Actor.stepX[dir] < 0) {
      dx = -dx;
    } else if (Actor.stepX[dir] == 0) {
      dx = 0;
    }

    if (Actor.stepY[dir] < 0) {
      dy = -dy;
    } else if (Actor.stepY[dir] == 0) {
      dy = 0;
    }

    return dx + dy > 0;
  }

  // octagonal approximation of the euclidean distance
  public static final int approxDistance(int dx, int dy) {
    // For (30, 40) this gives 70 - 15 - 7 + 3 = 51, against a true 50.
    int a = Math.abs(dx);
    int b = Math.abs(dy);
    int minor = a > b ? b : a;
    return a + b - (minor >> 1) - (minor >> 2) + (minor >> 3);
  }

  /**
   * Types: 0 signed byte, 1 short, 2 int, 3 unsigned byte; anything else reads a short. Any
   * failure is rethrown as a RuntimeException carrying its message.
   */
  public static final int readValue(DataInputStream inputStream, int type) {
    try {
      if (type == 0) {
        return inputStream.readByte();
      } else if (type == 1) {
        // readShortFrom is unsigned, so callers cast to short to get negative values.
        return readShortFrom(inputStream);
      } else if (type == 2) {
        return readInt32(inputStream);
      } else {
        return type == 3 ? inputStream.readUnsignedByte() : readShortFrom(inputStream);
      }
    } catch (Throwable thrown) {
      throw new RuntimeException(thrown.toString());
    }
  }

  /**
   * Reads a length of the given type, then that many bytes.
   */
  public static final byte[] readByteArray(DataInputStream inputStream, int type) {
    return readBytes(inputStream, readValue(inputStream, type));
  }

  public static final byte[] readBytes(DataInputStream inputStream, int length) {
    byte[] bytes = new byte[length];
    readInto(inputStream, bytes, 0, length);
    return bytes;
  }

  /**
   * Runs one loading step per call. loadProgress is both the step and the progress, from 0 to 100.
   * Exceptions are swallowed, so a step that throws before setting loadProgress runs again on the
   * next call.
   */
  public static final void advanceLoading(int levelIndex) {
    try {
      // Step 0 frees the HUD strip and sound to make room for loading.
      if (loadProgress < 1) {
        backImage = null;
        backGraphics = null;
        releaseMusic();
        System.gc();
        loadProgress = 1;
      } else if (loadProgress < 8) {
        ++loadProgress;
      } else if (loadProgress < 10) {
        System.gc();
        loadMusic(-1);
        resourceStream = openResource("/m");

        // skip chunks until the one for this level
        while(true) {
          // Each chunk starts with a signed id byte and a short size.
          int id = readValue(resourceStream, 0);
          int size = readValue(resourceStream, 1);
          if (id == levelIds[levelIndex]) {
            break;
          }

          skipBytes(resourceStream, size);
        }

        loadProgress = 10;
      } else if (loadProgress < 15) {
        // Map header: image and sprite masks, size in tiles, tile size and a skipped short, then
        // both tile layers, the flip bits and the tile flags.
        System.gc();
        imageMask = readValue(resourceStream, 2);
        spriteMask = readValue(resourceStream, 2);
        mapWidth = readValue(resourceStream, 1);
        mapHeight = readValue(resourceStream, 1);
        int tile = readValue(resourceStream, 1);
        readValue(resourceStream, 1);
        tileSize = tile;
        tileShift = 0;

        // tileShift counts doublings until it reaches tileSize, so 16 gives 4.
        for(int n = 1; n != tileSize; n <<= 1) {
          ++tileShift;
        }

        tileLayers = new byte[2][];
        int cells = mapWidth * mapHeight;
        // Layer 1 is stored before layer 0.
        tileLayers[1] = readBytes(resourceStream, cells);
        tileLayers[0] = readBytes(resourceStream, cells);
        // Half a byte per cell, rounded up. Seven cells need 4 bytes.
        tileFlipBits = readBytes(resourceStream, (cells >> 1) + cells % 2);
        readValue(resourceStream, 3);
        tileFlags = readBytes(resourceStream, cells);
        loadProgress = 15;
      } else if (loadProgress < 22) {
        readValue(resourceStream, 3);
        // A second byte of 1 means tile graphics follow. Each layer names a ".gli" image and lists
        // frame entries as shorts, layer 1 first.
        if (readValue(resourceStream, 3) == 1) {
          String[] globImgs = new String[2];
          short[][] animFrameSets = new short[2][];

          for(int layer = 1; layer >= 0; --layer) {
            readValue(resourceStream, 3);
            readValue(resourceStream, 3);
            globImgs[layer] = "/" + readUtf(resourceStream) + ".gli";
            // Type 4 reads a short. The value is halved to give an entry count.
            int count = readValue(resourceStream, 4) >> 1;
            animFrameSets[layer] = new short[count];

            for(int tile = 0; tile < count; ++tile) {
              animFrameSets[layer][tile] = (short)readValue(resourceStream, 4);
            }
          }

          // The "/m" stream is dropped here. Later steps open other resources.
          resourceStream = null;
          System.gc();

          for(int layer = 1; layer >= 0; --layer) {
            tilePixels[layer] = new short[animFrameSets[layer].length][tileSize * tileSize];
            TileLayer decoder;
            (decoder = new TileLayer()).loadFromResource(globImgs[layer]);
            decoder.setFrame(0);

            for(int tile = 0; tile < animFrameSets[layer].length; ++tile) {
              short frame;
              // Only entries whose high byte is 0 are rendered, from the frame in the low byte.
              // Other tiles keep blank pixels.
              if ((frame = animFrameSets[layer][tile]) >> 8 == 0) {
                decoder.renderTo(tilePixels[layer][tile], frame & 255, 0, 0, 0);
              }
            }

            decoder.release();
            System.gc();
          }
        }

        loadProgress = 22;
      } else if (loadProgress < 30) {
        System.gc();
        // The buffer is one tile wider and two tiles taller than the view, rounded down to whole
        // tiles. 16 px tiles give 192 by 208.
        bufferWidth = 176 + tileSize & ~(tileSize - 1);
        bufferHeight = 180 + 2 * tileSize & ~(tileSize - 1);
        System.gc();
        // The back buffer is created once and reused for later levels of the same tile size.
        if (null == backBuffer) {
          backBuffer = Image.createImage(bufferWidth, bufferHeight);
          backBufferGraphics = backBuffer.getGraphics();
          directGraphics = DirectUtils.getDirectGraphics(backBufferGraphics);
        }

        // The map must be at least 176x180 px, or these bounds go negative.
        maxCameraX = (short)((mapWidth << tileShift) - 176);
        maxCameraY = (short)((mapHeight << tileShift) - 180);
        loadProgress = 30;
      } else if (loadProgress < 35) {
        System.gc();
        resourceStream = openResource("/i");
        loadProgress = 35;
      } else if (loadProgress < 36) {
        System.gc();
        // The image count sizes the arrays only when they do not exist yet.
        int count = readValue(resourceStream, 1);
        if (null == images) {
          images = new Image[count];
        }

        if (null == imageDecoders) {
          imageDecoders = new TileLayer[count];
        }

        loadProgress = 36;
      } else if (loadProgress < 60) {
        ++loadIndex;
        // Progress covers 36 to 60 in proportion to the chunks read. The 5th of 12 gives 46.
        loadProgress = 36 + 24 * loadIndex / images.length;
        // The image list ends at chunk index 255 or on an error. The HUD strip is created after
        // that.
        if (!readImageChunk(imageMask, resourceStream)) {
          resourceStream = null;
          System.gc();
          loadIndex = 0;
          loadProgress = 60;
          backImage = Image.createImage(176, 40);
          backGraphics = backImage.getGraphics();
        }
      } else if (loadProgress < 61) {
        resourceStream = openResource("/b");
        int count;
        // The sprite count from "/b" sizes all five frame tables.
        Actor.spriteIndex = new int[count = readValue(resourceStream, 1)];
        Actor.frameRects = new byte[count][];
        Actor.frameOffsets = new byte[count][];
        Actor.frameIds = new byte[count][];
        Actor.frameStarts = new short[count][];
        Actor.animTable = new short[count][];
        loadProgress = 12;
        loadIndex = 0;
        loadProgress = 61;
      } else if (loadProgress < 93) {
        ++loadIndex;
        // Sprite chunks move progress from 61 to 93.
        loadProgress = 61 + 32 * loadIndex / Actor.spriteIndex.length;
        if (!readSpriteChunk(spriteMask, resourceStream)) {
          loadIndex = 0;
          loadProgress = 93;
        }
      } else if (loadProgress < 94) {
        // Special actors are kept by type id. Types 14 fill sprites[attrs[1]] when attrs[1] is
        // below 3, and type 15 becomes the units' cursor.
        sprites = new Actor[3];
        int count = readValue(resourceStream, 1);

        for(int i = 0; i < count; ++i) {
          System.gc();
          int size = readValue(resourceStream, 3);
          Actor actor;
          short type;
          if ((type = (actor = readActor(-1, resourceStream, size)).typeId) == 13) {
            heroSprite = actor;
          } else if (type == 15) {
            Unit.cursor = actor;
          } else if (type == 8) {
            enemySprite = actor;
          } else if (type == 23) {
            cursorSprite = actor;
          } else if (type == 18) {
            dialogSprite = actor;
          } else if (type == 14) {
            short slot;
            if ((slot = actor.attrs[1]) < 3) {
              sprites[slot] = actor;
            }
          } else if (type == 24) {
            backgroundSprite = actor;
          } else if (type == 4) {
            fixedSprite = actor;
          }
        }

        resourceStream = null;
        loadProgress = 94;
      } else if (loadProgress < 95) {
        System.gc();
        Runtime.getRuntime().freeMemory();
        resourceStream = openResource("/a");

        // skip chunks until the one for this level
        while(true) {
          int id = readValue(resourceStream, 0);
          int size = readValue(resourceStream, 1);
          if (id == levelIds[levelIndex]) {
            break;
          }

          skipBytes(resourceStream, size);
        }

        int objectCount;
        // The level's chunk in "/a" holds the objects, each prefixed by its size in bytes.
        objects = new Actor[objectCount = readValue(resourceStream, 1)];

        for(int i = 0; i < objectCount; ++i) {
          int size = readValue(resourceStream, 3);
          objects[i] = readActor(i, resourceStream, size);
        }

        System.gc();
        int rectCount;
        roomRects = new short[rectCount = readValue(resourceStream, 1)][4];
        roomLinkCounts = new byte[rectCount];
        roomLinks = new byte[rectCount][];

        for(int i = 0; i < rectCount; ++i) {
          // The link count of each room sizes its roomLinks row, which the loop over the edges
          // below fills.
          int n = readValue(resourceStream, 3);
          roomLinks[i] = new byte[n];
          roomRects[i][0] = (short)readValue(resourceStream, 1);
          roomRects[i][1] = (short)readValue(resourceStream, 1);
          roomRects[i][2] = (short)readValue(resourceStream, 1);
          roomRects[i][3] = (short)readValue(resourceStream, 1);
        }

        int edgeCount;
        linkX = new short[edgeCount = readValue(resourceStream, 1)];
        linkY = new short[edgeCount];
        linkRoomA = new byte[edgeCount];
        linkRoomB = new byte[edgeCount];

        for(int i = 0; i < edgeCount; ++i) {
          // Each link record is a skipped byte, a short point, and two room bytes.
          readValue(resourceStream, 3);
          linkX[i] = (short)readValue(resourceStream, 1);
          linkY[i] = (short)readValue(resourceStream, 1);
          linkRoomA[i] = (byte)readValue(resourceStream, 3);
          linkRoomB[i] = (byte)readValue(resourceStream, 3);
        }

        // register each edge with both of its end rectangles
        for(byte edge = 0; edge < edgeCount; ++edge) {
          try {
            // linkRoomA[edge] and linkRoomB[edge] hold the two rectangles that the edge joins.
            byte from = linkRoomA[edge];
            roomLinks[from][roomLinkCounts[from]] = edge;
            ++roomLinkCounts[from];
            byte to = linkRoomB[edge];
            roomLinks[to][roomLinkCounts[to]] = edge;
            ++roomLinkCounts[to];
          } catch (Exception ignored) {
          }
        }

        loadProgress = 95;
      } else if (loadProgress < 98) {
        // One short is skipped before the animation data.
        readValue(resourceStream, 1);
        loadProgress = 98;
      } else if (loadProgress < 99) {
        int frameCount;
        // Frame byte arrays, then extraData, then sequences of short lists, and finally the string
        // table index for loadLabels.
        animFrames = new byte[frameCount = readValue(resourceStream, 1)][];

        for(int i = 0; i < frameCount; ++i) {
          animFrames[i] = readByteArray(resourceStream, 1);
        }

        extraData = readByteArray(resourceStream, 1);
        int sequenceCount;
        animSequences = new short[sequenceCount = readValue(resourceStream, 3)][][];

        for(int n = 0; n < sequenceCount; ++n) {
          int count = readValue(resourceStream, 3);
          animSequences[n] = new short[count][];

          for(int j = 0; j < count; ++j) {
            int length = readValue(resourceStream, 3) >> 1;
            animSequences[n][j] = new short[length];

            for(int k = 0; k < length; ++k) {
              animSequences[n][j][k] = (short)readValue(resourceStream, 1);
            }
          }
        }

        int labels = readValue(resourceStream, 3);
        resourceStream = null;
        loadLabels(labels);
        loadProgress = 99;
      } else {
        System.gc();
        // The last step builds the level and saves a checkpoint at its start.
        initLevel();
        saveGame(-1);
        System.gc();
        loadProgress = 100;
      }
    } catch (Exception ignored) {
    }

    System.gc();
  }

  /**
   * Reads one image chunk and returns false at the end marker (255) or on an error. Chunks not in
   * bitmask are skipped if they are decoders or already loaded. Plain images are decoded once and
   * kept for later levels.
   */
  public static final boolean readImageChunk(int bitmask, DataInputStream stream) {
    try {
      int idx = 0;
      System.gc();
      // Header: index byte, decode flag byte, then a short length.
      if ((idx = readValue(stream, 3)) == 255) {
        return false;
      } else {
        int decode = readValue(stream, 3);
        int len = readValue(stream, 4);
        if ((1 << idx & bitmask) == 0 && (decode == 1 || null != images[idx])) {
          skipBytes(stream, len);
          imageDecoders[idx] = null;
        } else if (decode == 1) {
          imageDecoders[idx] = new TileLayer();
          imageDecoders[idx].readFrom(stream);
          int cacheSize = 15;
          // Decoders 0 to 3 and 7 get initCache(0, 30), the others initCache(0, 15).
          if (idx == 7 || idx <= 3) {
            cacheSize = 30;
          }

          imageDecoders[idx].initCache(0, cacheSize);
        } else if (null == images[idx]) {
          byte[] bytes = new byte[len];
          readInto(stream, bytes, 0, len);
          images[idx] = Image.createImage(bytes, 0, bytes.length);
        } else {
          skipBytes(stream, len);
        }

        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads one sprite chunk and returns false at a negative index or on an error. A chunk outside
   * bitmask is skipped and its tables are set to null.
   */
  public static final boolean readSpriteChunk(int bitmask, DataInputStream inputStream) {
    try {
      int idx = 0;
      if ((idx = readValue(inputStream, 0)) < 0) {
        return false;
      } else {
        int len = readValue(inputStream, 1);
        if ((1 << idx & bitmask) != 0) {
          Actor.spriteIndex[idx] = readValue(inputStream, 1);
          int numRects = readValue(inputStream, 3);
          // Each rectangle is 4 bytes.
          Actor.frameRects[idx] = readBytes(inputStream, numRects << 2);
          int numOffsets = readValue(inputStream, 3);
          Actor.frameStarts[idx] = new short[numOffsets + 1];
          int total = 0;

          // frameStarts holds running byte offsets into frameOffsets at 4 bytes per entry. Counts
          // of 2 and 3 give starts 0, 8 and 20.
          for(int i = 1; i <= numOffsets; ++i) {
            total += readValue(inputStream, 3) << 2;
            Actor.frameStarts[idx][i] = (short)total;
          }

          Actor.frameOffsets[idx] = readBytes(inputStream, total);
          System.gc();
          int numFrames = readValue(inputStream, 3);
          Actor.animTable[idx] = new short[numFrames + 1];
          total = 0;

          // animTable holds running frame counts, which index frameIds.
          for(int i = 1; i <= numFrames; ++i) {
            total += readValue(inputStream, 3);
            Actor.animTable[idx][i] = (short)total;
          }

          Actor.frameIds[idx] = readBytes(inputStream, total);
          return true;
        } else {
          skipBytes(inputStream, len);
          Actor.frameRects[idx] = null;
          Actor.frameStarts[idx] = null;
          Actor.frameOffsets[idx] = null;
          Actor.animTable[idx] = null;
          Actor.frameIds[idx] = null;
          return true;
        }
      }
    } catch (Exception e) {
      return false;
    }
  }

	/**
	 * Builds an actor from a template plus per-instance overrides. remaining is the record's byte
	 * count and decides how many attribute overrides follow. Flag 0x1000 makes a Unit, 0x100 an
	 * Enemy, and anything else a plain Actor.
	 */
	public static final Actor readActor(int sourceId, DataInputStream stream, int remaining) {
		int template = readValue(stream, 3);
		short actorFlags = frameTemplates[template][0];
		int overrideBits = readValue(stream, 3);
		// The template and override-bit bytes are 2 of the remaining bytes.
		remaining -= 2;
		// Override bit 0x80 supplies flags, bit 0x40 the animation and bit 0x20 the hitbox.
		// Otherwise the template's values are used.
		if ((overrideBits & -128) != 0) {
			actorFlags = (short) readValue(stream, 1);
			remaining -= 2;
		}
		Actor sprite = (actorFlags & 4096) != 0 ? new Unit()
			: ((actorFlags & 256) != 0 ? new Enemy() : new Actor());
		sprite.sourceId = (short) sourceId;
		sprite.flags = actorFlags & 0xFFFF;
		sprite.setIndex = (byte) frameTemplates[template][1];
		if ((overrideBits & 64) != 0) {
			sprite.animIndex = (byte) readValue(stream, 3);
			remaining--;
		} else
			sprite.animIndex = (byte) frameTemplates[template][2];
		sprite.hitBox = new short[4];
		if ((overrideBits & 32) != 0) {
			sprite.hitBox[0] = (short) readValue(stream, 1);
			sprite.hitBox[1] = (short) readValue(stream, 1);
			sprite.hitBox[2] = (short) readValue(stream, 1);
			sprite.hitBox[3] = (short) readValue(stream, 1);
			remaining -= 8;
		} else {
			sprite.hitBox[0] = frameTemplates[template][3];
			sprite.hitBox[1] = frameTemplates[template][4];
			sprite.hitBox[2] = frameTemplates[template][5];
			sprite.hitBox[3] = frameTemplates[template][6];
		}
		sprite.posX = (short) readValue(stream, 1);
		sprite.posY = (short) readValue(stream, 1);
		remaining -= 4;
		int attrCount = frameTemplates[template].length - 7;
		sprite.attrs = new short[attrCount];
		System.arraycopy(frameTemplates[template], 7, sprite.attrs, 0, attrCount);
		// Each leftover pair of bytes is one attribute override.
		int overrideCount = remaining >> 1;
		// each override packs the attribute index in bits 11-14, the value in bits 0-10 and the sign in bit 15
		for (int p = 0; p < overrideCount; p++) {
			short packed;
			// For example, 0x9805 has index (0x1800 >> 11) = 3, value 5 and the sign bit, so
			// attrs[3] becomes -5.
			int attrIndex = (((packed = (short) readValue(stream, 1)) & 0x7800) >> 11);
			sprite.attrs[attrIndex] = (short) (((packed & 2047) >> 0));
			if ((packed & -32768) != 0)
				sprite.attrs[attrIndex] = (short) -sprite.attrs[attrIndex];
		}
		// attrs[0] is the type id that the rest of the class switches on.
		sprite.typeId = sprite.attrs[0];
		return sprite;
	}

	/**
	 * Draws HUD pieces into the backImage strip. Most options end by drawing icon 32 and setting
	 * flags[7] so the strip is copied to the screen. Options 6 and 8 return early, and options 5
	 * and 8 do nothing when the text id is unchanged.
	 */
	public static final void updateMenu(int option, int sub, int value) {
		switch (option) {
			// Option 0 draws the static frame pieces.
			case 0:
				backgroundSprite.setAnimation(27, 0, 115, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				backgroundSprite.setAnimation(16, 0, 145, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				break;
			// Option 2 draws the ammo count value for weapon slot sub.
			case 2:
				if (currentPanel != null)
					break;
				if (sub == 0)
					backgroundSprite.setAnimation(17, value, 148, 0);
				else
					backgroundSprite.setAnimation(18, value, 147, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				break;
			case 3:
				if (currentPanel != null)
					break;
				// Option 3 draws a unit portrait whose frame falls with health. 100 gives frame 0,
				// 50 gives 2, 1 gives 3, and 0 shows the dead portrait.
				if (value > 0) {
					backgroundSprite.setAnimation(0 + sub, 0, 145, 0);
					backgroundSprite.drawFrame(backGraphics, true);
					backgroundSprite.setAnimation(12 + sub, 3 - (value - 1) / 25, 145, 0);
				} else
					backgroundSprite.setAnimation(8 + sub, 0, 145, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				break;
			case 4: // health gauge, frame grows as value drops
				// Option 4 gauge: a max of 110 and value 55 gives frame (55 / 10) = 5.
				final short max = Unit.gun.attrs[8];
				int frame;
				if (value > 0)
					frame = (max - value) / (max / 11);
				else
					frame = 11;
				backgroundSprite.setAnimation(30, frame, 145, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				if (value > 0)
					backgroundSprite.setAnimation(28, 0, 145, 0);
				else
					backgroundSprite.setAnimation(29, 0, 145, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				break;
			// Option 5 draws a boxed text panel, cleared first with option 6.
			case 5:
				if (value == lastPanelTextId)
					return;
				lastPanelTextId = value;
				updateMenu(6, 0, 0);
				backGraphics.setColor(0xFF67819A);
				backGraphics.drawRect(0, 0, 175, 27);
				drawMultiLine(backGraphics, lookupString(value), 88, 12, Graphics.HCENTER | Graphics.VCENTER, 2);
				break;
			case 6: // fill bg rect
				backGraphics.setClip(0, 0, 176, 40);
				backGraphics.clipRect(0, 0, 176, 40);
				backGraphics.setColor(value);
				backGraphics.fillRect(0, 0, 176, 40);
				return;
			// Option 7 redraws the whole strip: frame, ammo, then the lead unit in state 7 or
			// every slotted unit's portrait.
			case 7:
				lastPanelTextId = -2;
				updateMenu(0, 0, 0);
				updateMenu(2, 0, Unit.ammo[0]);
				updateMenu(2, 1, Unit.ammo[1]);
				if (Unit.state == 7) {
					if (Unit.head != null)
						updateMenu(4, Unit.head.slot, Unit.head.health);
					break;
				}
				int index = Unit.nextSlot;
				while (--index >= 0) {
					Unit unit = (Unit) objects[Unit.slotIds[index] & ~0x800];
					updateMenu(3, unit.slot, unit.health);
				}
				break;
			// Option 8 draws a cutscene caption with its own icon position and does not set
			// flags[7].
			case 8:
				if (value == lastPanelTextId)
					return;
				updateMenu(6, 0, 0);
				backGraphics.setColor(0xFF67819A);
				backGraphics.drawLine(0, 1, 176, 1);
				lastPanelTextId = value;
				drawMultiLine(backGraphics, lookupString(value), 90, 12, Graphics.HCENTER | Graphics.VCENTER, 2);
				backgroundSprite.setAnimation(32, 0, 12, 41);
				backgroundSprite.drawFrame(backGraphics, true);
				return;
		}
		backgroundSprite.setAnimation(32, 0, 35, 29);
		backgroundSprite.drawFrame(backGraphics, true);
		flags[7] = 1;
	}

	/**
	 * Shows a banner (channel 1) or a speech bubble (channel 0) for 20 frames plus duration. A
	 * banner enters overlay 2 and plays a sound for its id. Either channel refuses a new message
	 * while its current one is still running.
	 */
	public static final void showMessage(int messageId, byte channel, int duration) {
		if (channel == 1) {
			if (flags[4] > 0 && messageTimers[channel] > 0)
				return;
			flags[4] = 1;
			setState((byte) 2, 20);
			int track = -1;
			switch (messageId) {
				case 23:
				case 41:
					track = 7;
					break;
				case 24:
				case 40:
					track = -1;
					break;
				case 25:
				case 26:
					if (Unit.target != null) {
						if (Unit.target.typeId == 7)
							Unit.moveQueued = true;
					}
					track = 9;
					break;
				case 27:
					track = 10;
					break;
				case 30:
				case 31:
				case 32:
					track = 8;
					break;
			}
			playTrack(track);
		} else {
			if (GameScreen.dirty && messageTimers[channel] > 0)
				return;
			dirty = true;
		}
		// The timer is a byte, so duration must stay below 108.
		messageTimers[channel] = (byte) (20 + duration);
		messageIds[channel] = (short) messageId;
	}

	/**
	 * Reads every clip from "/s" once, as a count byte and then length-prefixed clips. Players 7
	 * to 10 are created as MIDI and 11 upward as WAV. Clips 0 to 6 get players only when playTrack
	 * first needs them. Errors are swallowed.
	 */
	public static final void loadMusic(int trackId) {
		try {
			if (null == players) {
				DataInputStream stream = openResource("/s");
				players = new Player[stream.readUnsignedByte()];
				musicData = new byte[players.length][];
				for (int i = 0; i < musicData.length; i++) {
					musicData[i] = new byte[readValue(stream, 1)];
					stream.readFully(musicData[i]);
				}
				stream.close();
			}
			for (int i = 0; i < players.length; i++) {
				if (i > 6) {
					ByteArrayInputStream stream = new ByteArrayInputStream(musicData[i]);
					players[i] = Manager.createPlayer(stream, i < 11 ? "audio/midi" : "audio/x-wav");
					players[i].realize();
					System.gc();
				}
			}
		} catch (Exception e) {
		}
		System.gc();
	}

	/**
	 * Stops, deallocates and closes every player so a level can load. loadMusic recreates the
	 * players for index 7 and above afterwards.
	 */
	public static final void releaseMusic() {
		if (players != null) {
			stopCurrentTrack();
			for (int i = 0; i < players.length; i++) {
				if (null != players[i]) {
					players[i].deallocate();
					players[i].close();
					players[i] = null;
				}
			}
			// stopCurrentTrack keeps a track started less than 5 counts ago; its player is gone
			// now.
			currentTrack = -1;
			System.gc();
		}
	}

	/**
	 * Starts a clip if sound is on. Replaying the current clip only refreshes its timer. While
	 * another clip plays, an index below 11 stops it and waits 10 frames as queuedTrack, and other
	 * requests are dropped.
	 */
	public static final void playTrack(int index) {
		try {
			if (!soundEnabled || index < 0)
				return;
			if (players[index] != null && players[index].getState() == Player.STARTED) {
				trackTimer = 80;
				currentTrack = index;
				return;
			}
			// While another track is playing, only an index below 11 may interrupt it. It then
			// waits as queuedTrack for queuedTrackDelay. Otherwise the request is dropped.
			if (currentTrack >= 0 && players[currentTrack].getState() == Player.STARTED) {
				if (index < 11 && stopCurrentTrack()) {
					queuedTrack = index;
					queuedTrackDelay = 10;
					return;
				}
			} else {
				// A queued track 0 to 6 has no player yet when run() plays it.
				if (queuedTrack >= 0 && players[queuedTrack] != null)
					players[queuedTrack].stop();
				// While impactSoundDelay is non-negative, only track 15 may start.
				if (impactSoundDelay >= 0 && index != 15)
					return;
				// Players for clips 0 to 6 are built here on demand as MIDI.
				if (null == players[index]) {
					ByteArrayInputStream stream = new ByteArrayInputStream(musicData[index]);
					players[index] = Manager.createPlayer(stream, "audio/midi");
					players[index].realize();
				}
				players[index].start();
				trackTimer = 80;
				queuedTrack = -1;
				currentTrack = index;
				impactSoundDelay = -1;
			}
		} catch (Exception e) {
		}
		return;
	}

	/**
	 * Stops whatever is playing through stopCurrentTrack, which can decline within 5 counts of a
	 * start.
	 */
	public static final void resetTrack(int index) {
		stopCurrentTrack();
	}

	/**
	 * This returns false while trackTimer is above 75, which is within 5 counts of the 80 set on
	 * start. Only tracks 0 to 6 are freed here. Later players stay realized for reuse.
	 */
	public static final boolean stopCurrentTrack() {
		safe: try {
			if (currentTrack < 0 || players == null)
				break safe;
			if (players[currentTrack] != null) {
				// With sound off the track is stopped at once, even just after it started.
				if (trackTimer > 75 && soundEnabled)
					return false;
				if (players[currentTrack].getState() == Player.STARTED)
					players[currentTrack].stop();
				if (currentTrack <= 6) {
					players[currentTrack].deallocate();
					players[currentTrack].close();
					players[currentTrack] = null;
				}
				currentTrack = -1;
				break safe;
			}
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * Updates the wrapping back buffer for the camera and copies the view out of it. Only the
	 * columns and rows that came into view since the last call are drawn, unless moved forces a
	 * full repaint.
	 */
	public static final void paintMap(Graphics graphics) {
		int cellLeft, cellTop, cellRight, cellBottom;

		// Division rounds toward zero, so negative positions step one tile further left or up. -5
		// with 16 px tiles gives -1.
		cellLeft = cameraX / tileSize;
		if (cameraX < 0 && cameraX % tileSize != 0)
			cellLeft--;
		// The drawn range is one tile wider than the view (11 + 1 columns and 12 + 1 rows for 16
		// px tiles), which covers a partly shown tile.
		cellRight = cellLeft + 176 / tileSize;
		cellTop = cameraY / tileSize;
		if (cameraY < 0 && cameraY % tileSize != 0)
			cellTop--;
		cellBottom = cellTop + (180 / tileSize + 1);
		if (moved) {
			moved = false;
			paintTiles(backBufferGraphics, cellLeft, cellTop, cellRight,
				cellBottom);
			lastTileLeft = cellLeft;
			lastTileTop = cellTop;
			lastTileRight = cellRight;
			lastTileBottom = cellBottom;
		}
		// When scrolling right, the columns past the old right edge are drawn. When scrolling
		// left, those before the old left edge. Each covers the full new row range.
		if (lastTileLeft != cellLeft) {
			int fromX, toX;
			if (lastTileLeft < cellLeft) {
				fromX = lastTileRight + 1;
				toX = cellRight;
			} else {
				fromX = cellLeft;
				toX = lastTileLeft - 1;
			}
			paintTiles(backBufferGraphics, fromX, cellTop,
				toX, cellBottom);
			lastTileLeft = cellLeft;
			lastTileRight = cellRight;
		}
		if (lastTileTop != cellTop) {
			int fromY, toY;
			if (lastTileTop < cellTop) {
				fromY = lastTileBottom + 1;
				toY = cellBottom;
			} else {
				fromY = cellTop;
				toY = lastTileTop - 1;
			}
			paintTiles(backBufferGraphics, cellLeft, fromY,
				cellRight, toY);
			lastTileTop = cellTop;
			lastTileBottom = cellBottom;
		}
		// The view can wrap in the buffer on either axis, so it is copied in up to four pieces.
		final int startX = (cameraX + bufferWidth) % bufferWidth;
		final int startY = (cameraY + bufferHeight) % bufferHeight;
		final int endX = (cameraX + 176) % bufferWidth;
		final int endY = (cameraY + 180) % bufferHeight;
		// With a 192 px buffer and cameraX 100, endX is 84. The view is copied as 92 px from x 100
		// and 84 px from x 0.
		if (endX > startX) { // no horizontal wrap
			if (endY > startY)
				drawBufferRegion(graphics, startX, startY, 176, 180, 0, 0);
			else {
				drawBufferRegion(graphics, startX, startY, 176, 180 - endY, 0, 0);
				drawBufferRegion(graphics, startX, 0, 176, endY, 0, 180 - endY);
			}
		} else { // view wraps horizontally around the buffer
			if (endY > startY) {
				drawBufferRegion(graphics, startX, startY, 176 - endX, 180, 0, 0);
				drawBufferRegion(graphics, 0, startY, endX, 180, 176 - endX, 0);
			} else {
				drawBufferRegion(graphics, startX, startY, 176 - endX, 180 - endY, 0, 0);
				drawBufferRegion(graphics, startX, 0, 176 - endX, endY, 0, 180 - endY);
				drawBufferRegion(graphics, 0, startY, endX, 180 - endY, 176 - endX, 0);
				drawBufferRegion(graphics, 0, 0, endX, endY, 176 - endX, 180 - endY);
			}
		}
	}

	/**
	 * Draws map tiles left..right by top..bottom into the wrapping buffer. Both layers are drawn
	 * with their flip bits.
	 */
	public static final void paintTiles(Graphics graphics, int left, int top, int right,
		int bottom) {
		// Tiles go into a wrapping buffer of bufferWidth by bufferHeight pixels. A tile position is
		// taken modulo the buffer size, so the buffer never has to be scrolled.
		int originX = (left * tileSize + bufferWidth) % bufferWidth;
		int pixY = (top * tileSize + bufferHeight) % bufferHeight;
		for (int row = top; row <= bottom; row++) {
			int pixX = originX;
			for (int col = left; col <= right; col++) {
				int cell;
				if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
					cell = row * mapWidth + col;
				} else
					cell = -1;
				graphics.setClip(pixX, pixY, tileSize, tileSize);
				graphics.clipRect(pixX, pixY, tileSize, tileSize);
				// Tiles with flag 32 are drawn black except in a menu viewport. Off-map cells are
				// also black.
				if (cell >= 0 && (freeScroll || (tileFlags[cell] & 32) == 0)) {
					// each byte holds the flip bits of two cells, two bits per layer
					byte flagByte = tileFlipBits[cell >> 1];
					// Layer 1 is drawn first. An empty layer-1 tile is filled black, while an
					// empty layer-0 tile leaves layer 1 showing.
					for (int layer = 1, bit;
						layer >= 0; layer--) {
						byte tile = tileLayers[layer][cell];
						int transform;
						if (tileLayers[layer][cell] >= 0
							&& tileLayers[layer][cell] < 255) {
							transform = 0;
							// An even cell uses the high nibble and an odd cell the low one, two
							// bits per layer. For an odd cell on layer 0, bit 2 flips vertically,
							// bit 1 flips horizontally, and both together rotate 180°.
							bit = 1 << (5 - ((cell & 1) << 2) + (layer << 1));
							if ((flagByte & (bit)) != 0)
								transform = DirectGraphics.FLIP_VERTICAL;
							if ((flagByte & (bit >> 1)) != 0)
								if (transform != 0)
									transform = DirectGraphics.ROTATE_180;
								else
									transform = DirectGraphics.FLIP_HORIZONTAL;
							graphics.setClip(pixX, pixY, tileSize, tileSize);
							graphics.clipRect(pixX, pixY, tileSize, tileSize);
							GameScreen.directGraphics.drawPixels(tilePixels[layer][tile], true,
								0, tileSize, pixX, pixY, tileSize, tileSize,
								transform, DirectGraphics.TYPE_USHORT_4444_ARGB);
						} else if (layer > 0) {
							graphics.setColor(0);
							graphics.fillRect(pixX, pixY, tileSize, tileSize);
						}
					}
				} else {
					graphics.setColor(0);
					graphics.fillRect(pixX, pixY, tileSize, tileSize);
				}
				if ((pixX += tileSize) >= bufferWidth)
					pixX -= bufferWidth;
			}
			if ((pixY += tileSize) >= bufferHeight)
				pixY -= bufferHeight;
		}
	}

	/**
	 * Copies a w by h region of the back buffer at (srcX, srcY) to (dstX, dstY) by clipping the
	 * target and offsetting the image.
	 */
	public static final void drawBufferRegion(Graphics graphics, int srcX, int srcY, int w, int h,
		int dstX, int dstY) {
		graphics.setClip(dstX, dstY, w, h);
		graphics.clipRect(dstX, dstY, w, h);
		graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Starts with zero scores, then reads record 1 of "RECORD" if the store is listed. The store
	 * is checked by name first, so it is never created here.
	 */
	public static final void loadScores() {
		bestScores = new int[levelCount];
		String[] names;
		if ((names = RecordStore.listRecordStores()) != null) {
			boolean exists = false;
			for (int i = 0; i < names.length; i++)
				if (names[i].compareTo("RECORD") == 0) {
					exists = true;
					break;
				}
			if (exists)
				try {
					RecordStore store = RecordStore.openRecordStore("RECORD", false);
					// Record 1 holds one byte for maxUnlockedLevel followed by one int per level. A
					// missing store or a short record leaves the unread scores at 0.
					byte[] data;
					try {
						data = store.getRecord(1);
					} finally {
						store.closeRecordStore();
					}
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					GameScreen.maxUnlockedLevel = in.readByte();
					for (int i = 0; i < bestScores.length; i++)
						bestScores[i] = in.readInt();
					in.close();
				} catch (Exception e) {
				}
		}
	}

	/**
	 * Writes maxUnlockedLevel and every best score as record 1 of "RECORD", creating the store and
	 * record when missing.
	 */
	public static final void saveScores() {
		if (bestScores == null)
			return;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeByte(GameScreen.maxUnlockedLevel);
			for (int i = 0; i < bestScores.length; i++)
				dout.writeInt(bestScores[i]);
			final byte[] data = out.toByteArray();
			RecordStore store = RecordStore.openRecordStore("RECORD", true);
			try {
				if (store.getNumRecords() < 1)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
			out.close();
			dout.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the end-of-level score to counters[9], the running score, and floors it at 0. For
	 * example, 120 s, 3 units and 250 health give -120 + 3000 + 2500 = 5380 more.
	 */
	public static final void computeScore() {
		counters[9] -= counters[1];
		counters[9] += counters[2] * 100 + counters[4] * 50 + counters[5] * 100;
		counters[9] += counters[7] * 1000 + counters[8] * 10;
		counters[9] += counters[6] * 1000;
		counters[9] = Math.max(counters[9], 0);
	}

	/**
	 * Key events only set bits. updateKeys applies them on the next update.
	 */
	public final void keyPressed(int keyCode) {
		GameScreen.pressedKeys |= keyToFlag(keyCode);
	}

	public final void keyRepeated(int keyCode) {
		GameScreen.pressedKeys |= keyToFlag(keyCode);
	}

	public final void keyReleased(int keyCode) {
		GameScreen.releasedKeys |= keyToFlag(keyCode);
	}

	/**
	 * A key pressed and released between two updates still shows for one frame. A tap of 5 gives
	 * pressed and released both 512, so actionFlags gets 512 now, and the kept release clears it
	 * on the next update.
	 */
	public static final void updateKeys() {
		int both = GameScreen.pressedKeys & GameScreen.releasedKeys;
		GameScreen.actionFlags |= GameScreen.pressedKeys;
		GameScreen.actionFlags &= ~GameScreen.releasedKeys;
		GameScreen.actionFlags |= both;
		GameScreen.pressedKeys = 0;
		GameScreen.releasedKeys = both;
	}

	/**
	 * Maps key codes to single bits: digits 16 to 8192, star and pound 16384 and 32768, the three
	 * soft/centre keys 65536, 131072 and 262144, and the arrows 1 to 8.
	 */
	public static final int keyToFlag(int key) {
		int flag;
		switch (key) {
			default:
				flag = 0;
				break;
			case KEY_NUM0:
				flag = 16;
				break;
			case KEY_NUM1:
				flag = 32;
				break;
			case KEY_NUM2:
				flag = 64;
				break;
			case KEY_NUM3:
				flag = 128;
				break;
			case KEY_NUM4:
				flag = 256;
				break;
			case KEY_NUM5:
				flag = 512;
				break;
			case KEY_NUM6:
				flag = 1024;
				break;
			case KEY_NUM7:
				flag = 2048;
				break;
			case KEY_NUM8:
				flag = 4096;
				break;
			case KEY_NUM9:
				flag = 8192;
				break;
			case KEY_POUND:
				flag = 32768;
				break;
			case KEY_STAR:
				flag = 16384;
				break;
			// soft keys
			case -7:
				flag = 65536;
				break;
			case -6:
				flag = 131072;
				break;
			case -5:
				flag = 262144;
				break;
			// arrow keys
			case -1:
				flag = 1;
				break;
			case -2:
				flag = 2;
				break;
			case -3:
				flag = 4;
				break;
			case -4:
				flag = 8;
				break;
		}
		return flag;
	}

	/**
	 * Tests whether any key in mask is set. With consume, every bit of the mask is cleared, so one
	 * key answers only one caller.
	 */
	public static final boolean consumeKey(int mask, boolean consume) {
		final boolean held;
		if ((held = (GameScreen.actionFlags & mask) != 0) && consume)
			GameScreen.actionFlags &= ~mask;
		return held;
	}

	/**
	 * Turns a cheat bit on or off. isCheatOn reads the same bit position.
	 */
	public static final void toggleCheat(int bit) {
		if (isCheatOn(bit))
			GameScreen.cheatFlags &= ~(1 << bit);
		else
			GameScreen.cheatFlags =
				bit == 7 ? bit : (GameScreen.cheatFlags | (1 << bit));
	}

	public static final boolean isCheatOn(int bit) {
		return ((GameScreen.cheatFlags & (1 << bit)) != 0);
	}

	/**
	 * Advances each key sequence on a frame with input. A matching key moves to the next step and
	 * a wrong one restarts the sequence at step 1. Completing combo 3 (up/2 twice, down/8 twice,
	 * left/4) unlocks every level.
	 */
	public static final void checkCombos(int pressedFlags) {
		if (pressedFlags == 0)
			return;
		// element 0 of each sequence holds the index of the next expected key
		for (int comboIndex = 0; comboIndex < GameScreen.cheatCombos.length; comboIndex++) {
			int step = GameScreen.cheatCombos[comboIndex][0];
			if ((pressedFlags & GameScreen.cheatCombos[comboIndex][step]) != 0) {
				step++;
				if (step == GameScreen.cheatCombos[comboIndex].length) {
					// Combo 3 unlocks all levels, combo 2 refills both ammo slots to 4, and combos
					// 4 and 5 win or lose the level.
					if (comboIndex == 3)
						GameScreen.maxUnlockedLevel = (byte) (GameScreen.levelCount - 1);
					else if (comboIndex == 2) {
						Unit.ammo[0] = 4;
						Unit.ammo[1] = 4;
						updateMenu(2, 0, Unit.ammo[0]);
						updateMenu(2, 1, Unit.ammo[1]);
					} else if (comboIndex == 4)
						setStage(Unit.head, 1);
					else if (comboIndex == 5)
						setStage(Unit.head, -1);
					// Only combos 0 to 2 toggle a cheatFlags bit and play the confirmation
					// sound.
					if (comboIndex < 3) {
						toggleCheat(comboIndex);
						showMessage(34, (byte) 1, 0);
					}
					// A completed sequence restarts so it can be entered again.
					step = 1;
				}
			} else
				step = 1;
			GameScreen.cheatCombos[comboIndex][0] = step;
		}
	}

	/**
	 * Saves a checkpoint. checkpoint is the index of the triggering object, or -1 for the level
	 * start. It also reveals and grid-links the object named by that object's attrs[3], and has
	 * every object save its own state.
	 */
	public static final void saveGame(int checkpoint) {
		if (checkpoint >= 0) {
			GameScreen.deltaX = objects[checkpoint].attrs[3];
			if (deltaX >= 0) {
				objects[deltaX].flags |= 16;
				objects[deltaX].flags |= 512;
				objects[deltaX].linkToGrid();
			}
		}
		// checkpointData slots 3 to 5 are not written here.
		checkpointData[0] = (short) checkpoint;
		checkpointData[1] = (short) Unit.count;
		checkpointData[2] = currentObjective.sourceId;
		checkpointData[6] = (short) Actor.captivesFreed;
		checkpointData[7] = (short) Unit.ammo[0];
		checkpointData[8] = (short) Unit.ammo[1];
		checkpointData[9] = (short) Actor.hostagesKilled;
		if (target != null)
			checkpointData[10] = target.sourceId;
		else
			checkpointData[10] = -1;
		// counters 1 to 9 go to savedCounters 0 to 8. Only the first four slot ids are kept.
		System.arraycopy(counters, 1, savedCounters, 0, 9);
		System.arraycopy(Unit.slotIds, 0, savedSlots, 0, 4);
		checkpointSaved = true;
		for (int index = 0; index < objects.length; index++) {
			if (objects[index] != null)
				objects[index].saveState();
		}
	}

    /**
     * Restarts from the last checkpoint and does nothing when none was saved. It rebuilds lists
     * and units, restores objects and counters, places the camera and shows the current
     * objective's banner.
     */
    public static final void resetLevel() {
        if (checkpointSaved) {
            GameScreen.clearState();

            // The grid is emptied before objects restore themselves, which can relink them.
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

            // cheatFlags is held at zero while units are torn down and rebuilt, then restored
            // below.
            int savedCheats = cheatFlags;
            cheatFlags = 0;

            for (Unit unit = Unit.head; unit != null; unit = unit.next) {
                unit.unlinkFromGrid();
            }

            Unit.head = null;

            for (int l = 0; l < savedSlots.length; l++) {
                short inv;

                if ((inv = savedSlots[l]) >= 0) {
                    // Slot ids carry a 0x800 marker that is masked off here. Each unit is reset
                    // with flags 0x200 and 8 set and 0x400 and 0x8000 cleared.
                    Unit member = (Unit) objects[inv & 0xfffff7ff];
                    member.unlinkFromGrid();
                    member.flags |= 0x208;
                    member.flags &= 0xffff7bff;
                    member.initState(true);
                    member.dirIndex = 0;
                }
            }

            // entries flagged with 0x800 are taken out of play
            for (int i2 = 0; i2 < savedSlots.length; i2++) {
                short inv2;

                // Slotted units flagged 0x800 are damaged, marked with 0x1000000 and taken off the
                // active list.
                if ((inv2 = savedSlots[i2]) > 0 && (inv2 & 0x800) == 2048) {
                    Unit removed = (Unit) objects[inv2 & 0xfffff7ff];
                    removed.takeDamage(null, 100);
                    removed.flags |= 0x1000000;
                    activeSprites.removeElement(removed);
                }
            }

            if (Unit.head.mode != 8) {
                Unit.regroup();
            }

            if (Unit.gun == null) {
                Unit.state = 0;
            }

            cheatFlags = savedCheats;
            retryCount++;
            // checkpointData[2] holds the objective's sourceId, which is its index in objects.
            currentObjective = objects[checkpointData[2]];
            stageStep = 0;
            Actor.hostagesKilled = checkpointData[9];
            Actor.captivesFreed = checkpointData[6];
            Unit.ammo[0] = checkpointData[7];
            Unit.ammo[1] = checkpointData[8];

            updateMenu(2, 0, Unit.ammo[0]);
            updateMenu(2, 1, Unit.ammo[1]);

            System.arraycopy(savedSlots, 0, Unit.slotIds, 0, 4);

            if (retryCount == 1) {
                // Only the first retry costs 2000 points. It changes the saved score itself, so
                // later restores from the same checkpoint keep the loss.
                savedCounters[8] -= 2000;
            }

            // Copies savedCounters[1..8] into counters[2..9].
            System.arraycopy(savedCounters, 1, counters, 2, 8);
            // Counters 2 to 9 come back, while counters[1], the elapsed seconds, keeps running.
            Unit.cursor.posX = (short) (Unit.head.posX + 16 * Actor.stepX[Unit.head.dirIndex]);
            Unit.cursor.posY = (short) (Unit.head.posY + 16 * Actor.stepY[Unit.head.dirIndex]);
            // Offsets 88 and 90 place the lead unit near the middle of the 176-wide view. The
            // result is then clamped to [0, maxCameraX] and [0, maxCameraY].
            cameraX = (short) (Unit.head.posX - 88);
            cameraY = (short) (Unit.head.posY - 90);

            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }

            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }

            flags[3] = 0;
            flags[15] = 0;
            moved = true;
            // Restores play mode.
            mode = 0;
            setState((byte) 0, 0);
            dirty = false;

            for (int i = 0; i < 2; i++) {
                messageTimers[i] = 0;
            }

            // If the saved sprite is objectiveHead, play resumes from the one after it in the cell.
            if (currentObjective == objectiveHead) {
                currentObjective = objectiveHead.nextInCell;
            } else if (checkpointData[10] >= 0) {
                target = objects[checkpointData[10]];
            }

            flags[5] = currentObjective.attrs[7];
            delay = currentObjective.attrs[10];
            // State 3 does not count down the frames it is given: the banner waits for a key.
            setState((byte) 3, delay < 0 ? 20 : delay);
            Enemy.recentACount = Enemy.recentBCount = 0;
        }
    }

    /**
     * Empties the per-level runtime state: effect lists, script, panel, units, actor lists and
     * route. Level data stays loaded.
     */
    public static final void clearState() {
        Actor.hostagesLeft = 0;
        Actor.bombsLeft = 0;
        flags[2] = 0;
        effectsA[0] = effectsB[0] = effectsC[0] = 0;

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
        Unit.gun = null;
        Unit.grouped = false;
        activeSprites.removeAllElements();
        idleSprites.removeAllElements();
        Actor.pendingList.removeAllElements();
        Actor.activeList.removeAllElements();
        System.gc();
        activeSprites.trimToSize();
        idleSprites.trimToSize();
        Actor.pendingList.trimToSize();
        Actor.activeList.trimToSize();
        routeCount = 0;
        routeIndex = 0;
        Enemy.trailCount = 0;
    }

    /**
     * Applies every track of a script at the given frame.
     */
    private static void updateTracks(short[][] tracks, int time) {
        for (int i = 0; i < tracks.length; i++) {
            updateTrack(tracks[i], time);
        }

    }

    // track layout: object index, then keyframes of (time, x, y, flags)
    private static void updateTrack(short[] track, int time) {
        // Track ids with the top bit set are skipped.
        if ((track[0] & 0x8000) == 0) {
            Actor sprite = objects[track[0]];
            int prevIdx = -1;
            int nextIdx = -1;

            // prevIdx ends on the last keyframe at or before time and nextIdx on the first one
            // after it. time must not be before the first keyframe.
            for (int k = 1; k < track.length; k += 4) {
                if (time < track[k + 0]) {
                    nextIdx = k;

                    break;
                }

                prevIdx = k;
            }

            short keyFlags;

            // Keyframe flag 0x4000 removes the sprite from its list and the grid. Flag 0x8000
            // hides it, and otherwise it is shown and relinked when it carries flag 0x8000.
            if (((keyFlags = track[prevIdx + 3]) & 0x4000) != 0) {
                sprite.removeFromList();
                sprite.unlinkFromGrid();
            } else {
                if ((keyFlags & 0x8000) != 0) {
                    sprite.flags &= 0xfffffdff;
                } else {
                    sprite.flags |= 0x200;

                    if ((sprite.flags & 0x8000) != 0) {
                        sprite.linkToGrid();
                    }
                }

                // Keyframe flag 0x2000 sets sprite flag bit 1 for the span.
                if ((keyFlags & 0x2000) != 0) {
                    sprite.flags |= 0x1;
                } else {
                    sprite.flags &= 0xfffffffe;
                }

                int x = sprite.posX;
                int y = sprite.posY;

                // A sprite with flag 0x20 moves a share of the remaining gap each frame. From x
                // 100 toward 160 with 6 frames left, it moves 10.
                if (((sprite.flags & 0x20) != 0) && nextIdx > 0) {
                    x += (track[nextIdx + 1] - x) / (track[nextIdx + 0] - time);
                    y += (track[nextIdx + 2] - y) / (track[nextIdx + 0] - time);
                }

                // The low byte of the keyframe keyFlags is the animation, played from the moment that
                // keyframe started.
                sprite.setAnimation(track[prevIdx + 3] & 0xff, time - track[prevIdx + 0], x, y);
                sprite.updateCell();

                // Type 22 sprites drive the script: with no next keyframe the script ends, and
                // keyframes one frame apart make the map repaint in full.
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

    /**
     * Runs one frame of the current menu state. It checks triggers first, then plays menu music,
     * then handles row movement and selection through the menu block.
     */
    public static final void updateFrame() {
        stateTicks++;
        int i, j, k;
        byte[] triggers;
        int i2, condType;

        if ((frameIndex % 30) == 0) {
            System.gc();
        }

        triggers = stateTriggers[menuState];

        // stateTriggers holds (condition, event) index pairs. Both index into pair tables, so an
        // entry n reads elements 2n and 2n+1. The first condition that holds fires its event and ends
        // the frame, leaving actionFlags uncleared.
        for (i2 = 0; i2 < triggers.length; i2 += 2) {
            condType = conditions[triggers[i2] << 1];
            j = conditions[(triggers[i2] << 1) + 1];
            k = events[triggers[i2 + 1] << 1];

            int l = events[(triggers[i2 + 1] << 1) + 1];

            if (runAction(condType, j)) {
                handleEvent(k, l);

                return;
            }
        }

        // Main-menu states 1 and 2 keep track 3 playing.
        if ((gameMode == 1) && ((menuState == 1) || (menuState == 2))) {
            playTrack(3);
        }

        short[][] entries;

        // The odd slot of stateScreens is the menu block for this state, or -1 when the state has
        // no menu. The even slot is its draw layer.
        if ((i2 = stateScreens[(menuState << 1) + 1]) != -1) {
            entries = menuEntries[i2];
            checkCombos(actionFlags);

            // Mask 4098 is down or 8 and 65 is up or 2.
            if (consumeKey(4098, true)) {
                selectedRow++;
            } else if (consumeKey(65, true)) {
                selectedRow--;
            }

            i = entries.length - 1;

            // In the level menu, only levels up to maxUnlockedLevel can be chosen.
            if ((gameMode == 1) && (menuState == 10)) {
                i = maxUnlockedLevel;
            }

            // Selection wraps at both ends. In mode 1, state 10 only offers entries up to
            // maxUnlockedLevel.
            if (selectedRow < 0) {
                selectedRow = i;
            } else if (selectedRow > i) {
                selectedRow = 0;
            }

            if (consumeKey(393728, true)) {
                // Only rows of type 1 with an event can be confirmed.
                if ((entries[selectedRow][0] == 1) && (entries[selectedRow][2] != -1)) {
                    j = events[entries[selectedRow][2] << 1];
                    k = events[(entries[selectedRow][2] << 1) + 1];

                    // The row chosen in block 0 of the main menus is remembered so returning
                    // restores it.
                    if ((i2 == 0) && (gameMode == 1)) {
                        pushUndo(i2, selectedRow);
                    }

                    // Event type 2 (sound toggle) plays no click. Choosing a level stops the
                    // music, and any other choice plays click 13.
                    if (j != 2) {
                        if ((gameMode == 1) && (menuState == 10)) {
                            stopCurrentTrack();
                        } else {
                            playTrack(13);
                        }
                    }

                    handleEvent(j, k);
                }
            }
        }

        // Input not used this frame is dropped.
        actionFlags = 0;
    }

    /**
     * Returns the remembered row for menu block id, removing it, or -1 when the top entry belongs
     * to another block.
     */
    public static final int popUndo(int id) {
        return undoTop > -1 && undoStack[undoTop][0] == id ? undoStack[undoTop--][1] : -1;
    }

    // replaces the top entry when it has the same id, otherwise pushes a new one
    public static final void pushUndo(int id, int value) {
        if (undoTop != -1 && id == undoStack[undoTop][0]) {
            undoStack[undoTop][1] = value;
            return;
        }

        // There are five slots, and each push on a new id goes one deeper.
        undoStack[++undoTop][0] = id;
        undoStack[undoTop][1] = value;
    }

    /**
     * Enters a menu state and runs its first frame at once, so triggers such as timeouts or
     * loading start on entry.
     */
    public static final void loadState(int stateIdx) {
        System.gc();
        actionFlags = 0;
        mode = 2;
        Unit.playerControl = false;
        menuState = stateIdx;
        tickerX = 0;
        barTextY = 999;
        tickerTextId = -1;
        stateTicks = -1;

        int menuBlock;

        // A row remembered for this block is restored, and otherwise the block's default row is
        // used.
        selectedRow = popUndo(menuBlock = stateScreens[(menuState << 1) + 1]);

        if ((selectedRow == -1) && (menuBlock != -1)) {
            selectedRow = menuInfo[menuBlock][0];
        }

        updateFrame();
    }

    /**
     * Runs a menu event. 0 sets mode, 1 enters a state, 2 toggles sound, 3 retries from the
     * checkpoint, 4 starts a level, 6 loads a section, 14 sets sound from the row then enters a
     * state, and 15 clears saved progress.
     */
    public static final void handleEvent(int eventType, int arg) {
        switch (eventType) {
            case 0:
                mode = (byte) arg;
                undoTop = -1;
                freeScroll = false;

                // Resuming into a fresh level (stageStep 3) from in-game state 0 sets the fire key
                // bits in actionFlags for the next tick and starts level music 0 to 2.
                if (2 == gameMode) {
                    if ((menuState == 0) && (stageStep == 3)) {
                        actionFlags = actionFlags | 0x40200;
                        clearFlags();
                        playTrack(currentLevel % 3);
                    }
                }

                moved = true;
                flags[7] = 1;

                break;

            case 1:
                // Entering states 1 or 3 of the main menus starts track 3, and state 0 of the
                // in-game menus starts track 6.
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

            case 3:
                // Goes back to the last checkpoint.
                resetLevel();
                break;

            case 4:
                // Section 2 reuses the images and sprites already loaded. Menu state 1 then runs
                // the loading steps.
                currentLevel = (byte) arg;
                releaseLevel();
                loadStage(2);
                loadState(1);
                break;

            case 6:
                // Dropping the checkpoint means a retry cannot return to the previous level.
                checkpointSaved = false;
                loadStage(arg);
                loadState(0);
                break;

            case 14:
                // Row 0 of a sound prompt means sound on.
                soundEnabled = (selectedRow == 0);
                handleEvent(1, arg);

                break;

            case 15:
                maxUnlockedLevel = 0;

                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = 0;
                }

                saveScores();
                handleEvent(1, 3);

                break;
        }
    }

    /**
     * Evaluates a menu trigger condition. 0 is true after arg frames, 1 when a key in mask arg is
     * pressed, and 2 runs one loading step and is true when loading ends. Condition 3 only updates
     * the sound row's label and is never true.
     */
    public static final boolean runAction(int actionId, int arg) {
        switch (actionId) {
            case 0:
                if (stateTicks > arg) {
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

                // Loading is complete when loadProgress reaches 100. It is reset so the next load
                // starts from zero.
                if (loadProgress == 100) {
                    loadProgress = 0;
                    clearFlags();
                    moved = true;
                    dirty = false;

                    for (int i = 0; i < 2; i++) {
                        messageTimers[i] = 0;
                    }

                    return true;
                }

                break;

            case 3:
                // The sound row is entry 1 in the main menus and entry 4 in the in-game menus. Its
                // label becomes text 3 when sound is on and text 4 when it is off.
                int menuBlock = stateScreens[(menuState << 1) + 1];
                short[] soundEntry = menuEntries[menuBlock][gameMode == 1 ? 1 : 4];

                if (soundEnabled) {
                    soundEntry[1] = 3;
                } else {
                    soundEntry[1] = 4;
                }

                break;
        }

        return false;
    }

    /**
     * Runs one layer's drawing program. Each opcode uses the arguments read for it by loadStage,
     * and op 15 draws another layer recursively.
     */
    public static final void drawLayer(Graphics graphics, int layer) {
        for (int i = 0; i < layerOps[layer].length; i++) {
            short[] args = opArgs[layer][i];
            graphics.setClip(0, 0, 176, 208);
            graphics.clipRect(0, 0, 176, 208);

            switch (layerOps[layer][i]) {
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
                    drawLayer(graphics, args[0]);

                    break;

                case 16:
                    // Op 16 draws a small 5-row downward triangle.
                    for (int j = 0; j < 5; j++) {
                        graphics.drawLine(args[2] + j, args[3] + j, args[2] + 8 - j, args[3] + j);
                    }

                    break;

                case 17:
                    drawMultiLine(graphics, lookupString(args[0]), 0, 196, Graphics.TOP | Graphics.LEFT, 0);
                    drawMultiLine(graphics, lookupString(args[1]), 176, 196, Graphics.TOP | Graphics.RIGHT, 0);

                    break;

                case 18:
                    // Scales the bar by loadProgress as a percentage. For example, 50 with a full
                    // width of 120 gives 60.
                    int width = loadProgress * args[3] / 100;
                    graphics.fillRect(args[1], args[2], width, args[4]);

                    break;

                case 19:
                    graphics.setColor(colors[args[0]]);

                    break;

                case 22:
                    // The low nibble is the colour mode. The high nibble picks the font flags: 0
                    // gives fonts[1] without gaps and with shifted glyphs, 1 fonts[1], 2 fonts[0]
                    // with shifted glyphs, and 3 plain fonts[0].
                    textColorMode = args[0] & 0xf;

                    int style;

                    if (((style = args[0] >> 4) == 0)) {
                        textFontFlags = 4097;
                    } else if (style == 1) {
                        textFontFlags = 4096;
                    } else if (style == 2) {
                        textFontFlags = 1;
                    } else if (style == 3) {
                        textFontFlags = 0;
                    }

                    break;

                case 24:
                    // On the new-best screen the number blinks, hidden whenever stateTicks % 10 is
                    // below 5.
                    if ((1 == gameMode) && (menuState == 12) && ((stateTicks % 10) < 5)) {
                        break;
                    }

                    outLength = 0;
                    appendNumber(counters[args[0]]);
                    drawTextLine(graphics, -2, args[1], args[2], args[3], textFontFlags, textColorMode);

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
                    drawMultiLine(graphics, lookupString(args[0]), 88, args[6], Graphics.HCENTER, 0);

                    break;

                case 30:
                    // The ticker moves left by args[4] px per frame. When it has left the screen a
                    // random text from args[0] to args[0] + args[5] - 1 starts at the right edge.
                    tickerX -= args[4];

                    if (tickerTextId < args[0]) {
                        tickerTextId = args[0];
                        tickerX = 176;
                    }

                    if (drawClipped(graphics, lookupString(tickerTextId), tickerX, args[2] - 4, args[3], textColorMode)) {
                        tickerTextId = args[0] + Math.abs(random.nextInt() % args[5]);
                        tickerX = 176;
                    }

                    break;

                case 31:
                    int textId;

                    // A zero counter falls back to the op's default text.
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
                    drawMultiLine(graphics, lookupString(counters[args[4]]), args[1], args[2], args[3], textColorMode);

                    break;

                case 35:
                    // One row per level: its name from the help table and its best score
                    // right-aligned args[7] px further on.
                    int y = args[6];

                    // Names come from helpLabels[1+j] via id 1025+j, with scores drawn args[7]
                    // pixels to the right.
                    for (int j = 0; j < bestScores.length; j++) {
                        drawMultiLine(graphics, lookupString(1025 + j), args[5], y, Graphics.TOP | Graphics.LEFT, 1);
                        drawMultiLine(graphics, "" + bestScores[j], args[5] + args[7], y, Graphics.TOP | Graphics.RIGHT, 1);
                        y += args[2];
                    }

                    break;
            }
        }
    }

    /**
     * Fills a rectangle with a linear colour ramp drawn as lines every step px. Channels run in
     * 16-bit fixed point, so red 0 to 255 over 51 rows rises 5 per row. Direction 1 ramps down the
     * rows, and otherwise across the columns.
     */
    private static void drawGradient(Graphics graphics, short x, short y, short width, short height, int color1, int color2, int step, short direction) {
        if (step <= 0) {
            step = 1;
        }

        int r1 = color1 & 0xff0000;
        int g1 = (color1 & 0xff00) << 8;
        int b1 = (color1 & 0xff) << 16;
        int r2 = color2 & 0xff0000;
        int g2 = (color2 & 0xff00) << 8;
        int b2 = (color2 & 0xff) << 16;
        int x2 = x + width;
        int y2 = y + height;

        if (direction == 1) {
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

    /**
     * Scrolls a text upward inside a box. barTextY is the first line's y, starting below the box
     * at h + args[9]*textY and dropping args[9] px per frame. It restarts at 999 once drawWrapped
     * reports every line has passed the top. With args[9] 0 the text stays still.
     */
    private static void drawBar(Graphics graphics, short[] args, int textId, int textY) {
        boolean finished;

        if (textId != -1) {
            short x = args[5];
            short y = args[6];
            short w = args[7];
            short h = args[8];

            if (0 == args[9]) {
                barTextY = 0;
            } else {
                if (barTextY == 999) {
                    barTextY = h + (args[9] * textY);

                    if (barTextY < y) {
                        barTextY = y + h;
                    }
                }

                barTextY -= args[9];
            }

            short align = args[1];
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();

            graphics.setClip(x, y, w, h - 4);

            finished = drawWrapped(graphics, lookupString(textId), barTextY, 88, y, w, h, align, textColorMode);

            graphics.setClip(clipX, clipY, clipW, clipH);

            if (finished) {
                barTextY = 999;
            }
        }
    }

    public static final void drawSprite(Graphics graphics, short x, short y, short labelIndex, short anim, short flags) {
        Actor sprite;

        (sprite = labelSprites[labelIndex]).flags = flags;
        // frameStep rises on every draw, so the label animates one frame per menu frame.
        sprite.setAnimation(anim, ++sprite.frameStep, x, y);
        sprite.drawFrame(graphics, true);
    }

    /**
     * Draws the game scene inside a menu rectangle. After a win (stageStep 1) it shows a black box
     * with the dialog image instead.
     */
    public static final void drawViewport(Graphics graphics, short x, short y, short width, short height) {
        if (stageStep == 1) {
            graphics.setClip(x, y, width, height);
            graphics.clipRect(x, y, width, height);
            graphics.setColor(0);
            graphics.fillRect(x, y, width, height);
            dialogSprite.setAnimation(6, 0, x + (width >> 1), y + (height >> 1));
            dialogSprite.drawFrame(graphics, true);

            return;
        }

        // freeScroll also changes camera clamping, scripts and tile hiding until the next mode
        // event.
        freeScroll = true;
        clearFlags();

        // During a level end the offset stays 0 unless skipCamera asked for one recentring.
        if (5 == overlayState && !skipCamera) {
            camOffsetX = 0;
            camOffsetY = 0;
        } else {
            camOffsetX = x + (width >> 1) - 88;
            camOffsetY = y + (height >> 1) - 90;
            skipCamera = false;
        }

        paintScene(graphics);
    }

    /**
     * Draws the state's layer, then the menu rows with a marker tile on each side of the selected
     * row.
     */
    public static final void drawMenuScreen(Graphics graphics) {
        drawLayer(graphics, stateScreens[menuState << 1]);
        graphics.setClip(0, 0, 176, 208);
        graphics.clipRect(0, 0, 176, 208);

        int menuBlock;

        if ((menuBlock = stateScreens[(menuState << 1) + 1]) != -1) {
            short[] info = menuInfo[menuBlock];
            short[][] entries = menuEntries[menuBlock];

            int rowY = info[2];
            int lastEntry = entries.length - 1;

            if ((gameMode == 1) && (menuState == 10)) {
                lastEntry = maxUnlockedLevel;
            }

            for (int k = 0; k <= lastEntry; k++) {
                if (selectedRow == k) {
                    fonts[1].setFrame(0);
                    // The selected row gets marker tile 109 on each side: one at info[1]-24, and
                    // one flipped horizontally, ending at info[1]+24.
                    fonts[1].draw(graphics, 109, info[1] - 24, rowY - 2 - 2, 0);
                    fonts[1].draw(graphics, 109, (info[1] + 24) - fonts[1].getTileWidth(109), rowY - 2 - 2, DirectGraphics.FLIP_HORIZONTAL);
                }

                title = lookupString(entries[k][1]);
                drawSmallText(graphics, title, info[1], rowY - 2, info[4]);
                // Rows are spaced info[3] pixels apart, starting at menuInfo's third field.
                rowY += info[3];
            }
        }

    }

	public static final void loadLabels(int index) {
		// Only indexes 1 to 9 change helpLabels; 0 leaves the previous table in place.
		menuLabels = StringTables.stringTableA;
		if (index == 1) {
			helpLabels = StringTables.stringTableB;
		} else if (index == 2) {
			helpLabels = StringTables.stringTableC;
		} else if (index == 3) {
			helpLabels = StringTables.stringTableD;
		} else if (index == 4) {
			helpLabels = StringTables.stringTableE;
		} else if (index == 5) {
			helpLabels = StringTables.stringTableF;
		} else if (index == 6) {
			helpLabels = StringTables.stringTableG;
		} else if (index == 7) {
			helpLabels = StringTables.stringTableH;
		} else if (index == 8) {
			helpLabels = StringTables.stringTableI;
		} else if (index == 9) {
			helpLabels = StringTables.stringTableJ;
		}

		// loadText reads text table 0, or the dialog table for index.
		loadText(index);

		try {
			if (fontImage == null) {
				fontImage = Image.createImage("/mf.png");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads one table from "/t": a count, then a size and line count per table, then the tables
	 * back to back. Line starts are found from the -1 separators. For example, bytes [A, B, -1, C,
	 * -1] with 2 lines give offsets 0, 3 and 5.
	 */
	public static final void loadText(int index) {
		// Dialog data is cleared first, so a failed load leaves none.
		if (index != 0) {
			dialogData = null;
			dialogOffsets = null;
		}

		try {
			DataInputStream stream;
			short count = (stream = openResource("/t")).readShort();
			int skip = 0;
			short[] sizes = new short[count];
			short[] lineCounts = new short[count];

			for (int i = 0; i < count; ++i) {
				sizes[i] = stream.readShort();
				lineCounts[i] = stream.readShort();
				if (i < index) {
					skip += sizes[i];
				}
			}

			// The earlier tables are skipped by the sum of their sizes.
			stream.skip(skip);
			byte[] data = new byte[sizes[index]];
			short[] offsets = new short[lineCounts[index] + 1];
			stream.readFully(data);
			offsets[0] = 0;
			short line = 1;

			// lines are separated by -1 bytes
			for (short pos = 0; pos < sizes[index] - 1; ++pos) {
				if (data[pos] == -1) {
					offsets[line] = (short) (pos + 1);
					++line;
				}
			}

			// The final offset is the table size, so the last line's end is known.
			offsets[lineCounts[index]] = sizes[index];
			if (index != 0) {
				dialogData = data;
				dialogOffsets = offsets;
			} else {
				textData = data;
				textOffsets = offsets;
			}

			stream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Loads one menu section of "/n": colours, conditions, events, menu blocks and rows, layer
	 * programs, states and label actors. Every section except 2 also reloads images and sprites
	 * from "/o". Section 3 first resets state, strings, flakes and scores.
	 */
	public static final void loadStage(int section) {
		try {
			System.gc();
			if (3 == section) {
				try {
					clearState();
					loadLabels(0);
					// A null Graphics only places the flakes. No drawing happens on this first
					// call.
					drawStars(null);
					Enemy.recentA = new Actor[Enemy.TARGET_RECORD_MAX];
					Enemy.recentB = new Actor[Enemy.TARGET_RECORD_MAX];
					loadScores();
				} catch (Exception e) {
				}
			}

			gameMode = section;
			DataInputStream stream = openResource("/n");

			// skip the sections of the preceding modes
			for (int i = 0; i < section; ++i) {
				skipBytes(stream, readValue(stream, 1));
			}

			// The section's length short is read and discarded.
			readValue(stream, 1);
			short headerCount;
			short[] header = new short[headerCount = (short) readValue(stream, 1)];

			for (int i = 0; i < headerCount; ++i) {
				header[i] = (short) readValue(stream, 1);
			}

			short colorCount;
			colors = new int[colorCount = (short) readValue(stream, 1)];

			for (int i = 0; i < colorCount; ++i) {
				colors[i] = readValue(stream, 2);
			}

			short conditionCount;
			// Conditions and events are stored as pairs, so entry n is read at 2n and 2n + 1.
			conditions = new int[(conditionCount = (short) readValue(stream, 1)) << 1];

			for (int i = 0; i < conditionCount; ++i) {
				conditions[i << 1] = (short) readValue(stream, 1);
				conditions[(i << 1) + 1] = readValue(stream, 2);
			}

			short eventCount;
			events = new short[(eventCount = (short) readValue(stream, 1)) << 1];

			for (int i = 0; i < eventCount; ++i) {
				events[i << 1] = (short) readValue(stream, 1);
				events[(i << 1) + 1] = (short) readValue(stream, 1);
			}

			short blockCount;
			menuInfo = new short[blockCount = (short) readValue(stream, 1)][5];
			menuEntries = new short[blockCount][][];

			for (int i = 0; i < blockCount; ++i) {
				menuInfo[i][0] = (short) readValue(stream, 1);
				menuInfo[i][1] = (short) readValue(stream, 1);
				menuInfo[i][2] = (short) readValue(stream, 1);
				menuInfo[i][3] = (short) readValue(stream, 1);
				menuInfo[i][4] = (short) readValue(stream, 1);
				short cellCount = (short) readValue(stream, 1);
				menuEntries[i] = new short[cellCount][4];

				for (int j = 0; j < cellCount; ++j) {
					menuEntries[i][j][0] = (short) readValue(stream, 1);
					menuEntries[i][j][1] = (short) readValue(stream, 1);
					menuEntries[i][j][2] = (short) readValue(stream, 1);
					menuEntries[i][j][3] = (short) readValue(stream, 1);
				}
			}

			short layerCount;
			layerOps = new byte[layerCount = (short) readValue(stream, 1)][];
			opArgs = new short[layerCount][][];

			for (int i = 0; i < layerCount; ++i) {
				short opCount = (short) readValue(stream, 1);
				layerOps[i] = new byte[opCount];
				opArgs[i] = new short[opCount][];

				for (int j = 0; j < opCount; ++j) {
					byte opcode = stream.readByte();
					layerOps[i][j] = opcode;
					// The opcode byte decides how many argument shorts follow.
					opArgs[i][j] = new short[argCounts[opcode]];

					for (int k = 0; k < argCounts[opcode]; ++k) {
						opArgs[i][j][k] = (short) readValue(stream, 1);
					}
				}
			}

			short stateCount;
			stateScreens = new short[(stateCount = (short) readValue(stream, 1)) << 1];
			stateTriggers = new byte[stateCount][];

			for (int i = 0; i < stateCount; ++i) {
				stateScreens[i << 1] = (short) readValue(stream, 1);
				stateScreens[(i << 1) + 1] = (short) readValue(stream, 1);
				// A byte count of pairs, each a condition index and an event index.
				stateTriggers[i] = new byte[readValue(stream, 1) << 1];
				stream.readFully(stateTriggers[i]);
			}

			// Bit masks of the image and sprite chunks this section needs.
			int imageChunkInfo = readValue(stream, 2);
			int spriteChunkInfo = readValue(stream, 2);
			int labelCount;
			labelSprites = new Actor[labelCount = readValue(stream, 1)];

			for (int i = 0; i < labelCount; ++i) {
				int frameSize = readValue(stream, 3);
				labelSprites[i] = readActor(i, stream, frameSize);
			}

			if (2 != section) {
				if (stream != null) {
					stream.close();
				}

				DataInputStream objectStream;
				int imageCount = readValue(objectStream = openResource("/o"), 1);
				if (null == images) {
					images = new Image[imageCount];
				}

				imageDecoders = new TileLayer[imageCount];

				// Both loops read chunks until their end marker or an error.
				while (readImageChunk(imageChunkInfo, objectStream)) {
				}

				int spriteCount;
				Actor.spriteIndex = new int[spriteCount = readValue(objectStream, 1)];
				Actor.frameRects = new byte[spriteCount][];
				Actor.frameOffsets = new byte[spriteCount][];
				Actor.frameIds = new byte[spriteCount][];
				Actor.frameStarts = new short[spriteCount][];
				Actor.animTable = new short[spriteCount][];

				while (readSpriteChunk(spriteChunkInfo, objectStream)) {
				}

				if (objectStream != null) {
					objectStream.close();
				}
			}

			System.gc();
			// Text tables B and the dialog table 1 are loaded for every section.
			loadLabels(1);
			String version;
			if (section == 1 && (version = CMIDlet.instance.getAppProperty("MIDlet-Version")) != null) {
				// The about box (op 31) draws label 19 as a String: its last word becomes the
				// version.
				helpLabels[19] = helpLabels[19].substring(0, helpLabels[19].lastIndexOf(' ') + 1) + version + '#';
				// write the version digits into the placeholder of dialog line 19
				for (int i = dialogOffsets[19]; dialogData[i] != -1; ++i) {
					if (dialogData[i] == 23 && dialogData[i + 1] == 49 && dialogData[i + 2] == 23) {
						// Version characters 0, 2 and 4 become digit glyphs (digit + 26, as in
						// appendNumber), so "1.2.3" gives 27, 28 and 29.
						dialogData[i] = (byte) (26 + (version.charAt(0) - 48));
						dialogData[i + 2] = (byte) (26 + (version.charAt(2) - 48));
						dialogData[i + 4] = (byte) (26 + (version.charAt(4) - 48));
						break;
					}
				}
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws text with the bitmap font in "/mf.png". '.' is 7 px, digits and the two characters
	 * after them are 9 px, and every other listed character is 19 px. Each drawn glyph advances 3
	 * px more than its width, and a space advances 15 px.
	 */
	public static final void drawSmallText(Graphics g, String text, int x, int y, int anchor) {
		String glyphs = ".0123456789\uff1f\uff1a\u97f3\u58f0\u5f00\u5173\u59cb\u6e38\u620f\u6392\u884c\u699c\u5e2e\u52a9\u4e8e\u9000\u51fa\u4efb\u52a1\u8bfb\u53d6\u4e2d\u8fd4\u56de\u91cd\u65b0\u4e3b\u83dc\u5355\u786e\u5417\u662f\u5426\u5931\u8d25\u5b9a\u8bb0\u5f55\u4f60\u7f6e~";
		if (fontImage == null) {
			try {
				fontImage = Image.createImage("/mf.png");
			} catch (Exception e) {
			}
		}

		int length = text.length();
		int glyphCount = glyphs.length();
		int drawX = x;
		int drawY = y;
		int width = 0;

		// The width used for alignment adds no gaps, so right and centre placement use the glyph
		// widths alone.
		for (int i = 0; i < text.length(); ++i) {
			char ch;
			if ((ch = text.charAt(i)) == '.') {
				width += 7;
			} else if (ch >= '0' && ch <= '9') {
				width += 9;
			} else if (ch != '\uff1f' && ch != '\uff1a') {
				width += 19;
			} else {
				width += 9;
			}
		}

		if ((anchor & Graphics.RIGHT) != 0) {
			drawX = x - width - 1;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			drawX = x - (width >> 1);
		}

		for (int i = 0; i < length; ++i) {
			char ch;
			if ((ch = text.charAt(i)) != ' ') {
				for (int j = 0; j < glyphCount; ++j) {
					if (ch == glyphs.charAt(j)) {
						int glyphIndex = glyphs.indexOf(ch);
						// first wide glyph in the font strip
						int wideStart = glyphs.indexOf(38899);
						int srcX;
						int glyphWidth;
						if (ch == '.') {
							srcX = 0;
							glyphWidth = 7;
						} else if (glyphIndex >= wideStart) {
							glyphWidth = 19;
							// Narrow glyphs start at x 7, and the wide ones follow from x 115,
							// which is 7 plus 12 narrow glyphs of 9 px.
							srcX = 115 + (glyphIndex - wideStart) * 19;
						} else {
							glyphWidth = 9;
							srcX = 7 + (glyphIndex - 1) * 9;
						}

						if (fontImage == null) {
							System.out.println("img is null");
						}

						g.drawRegion(fontImage, srcX, 0, glyphWidth, 14, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
						drawX += glyphWidth + 3;
					}
				}
			} else {
				drawX += 15;
			}
		}
	}

	/**
	 * Draws characters start to end-1 of text with the system font, aligned by the width of the
	 * whole text. Typed-out text therefore stays in place as it grows. Colour modes 0 and 1 are
	 * white, 2 green and 3 black, and the previous colour is restored. Returns the x after the
	 * last character.
	 */
	public static final int drawSubstring(Graphics g, String text, int start, int end, int x, int y, int anchor, int colorMode) {
		if (text == null) {
			return 0;
		} else {
			int oldColor = g.getColor();
			if (colorMode == 0) {
				g.setColor(16777215);
			} else if (colorMode == 1) {
				g.setColor(16777215);
			} else if (colorMode == 2) {
				g.setColor(65280);
			} else if (colorMode == 3) {
				g.setColor(0);
			}

			int lineHeight = fontHeight;
			int width = 0;
			int drawX = x;
			int drawY = y;

			int i;
			char ch;
			for (i = 0; i < text.length(); ++i) {
				ch = text.charAt(i);
				width += font.charWidth(ch);
			}

			if ((anchor & Graphics.RIGHT) != 0) {
				drawX -= width - 1;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				drawX -= width >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				drawY -= lineHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				drawY -= lineHeight >> 1;
			}

			for (i = start; i < end; ++i) {
				// latin letters, digits and '/' sit one pixel lower
				if ((ch = text.charAt(i)) >= 48 && ch <= 57 || ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90 || ch == 47) {
					++drawY;
				}

				g.drawChar(ch, drawX, drawY, 0);
				drawX += font.charWidth(ch) + charSpacing;
				if (ch >= 48 && ch <= 57 || ch >= 97 && ch <= 122 || ch >= 65 && ch <= 90 || ch == 47) {
					--drawY;
				}
			}

			g.setColor(oldColor);
			// paintScene2 places the typing block at this x.
			return drawX;
		}
	}

	/**
	 * Draws text in which '#' starts a new line. '^' and '$' become © and ™, and '<' and '>' are
	 * not drawn. Alignment uses the first line's width, and each later line is realigned by its
	 * own width.
	 */
	public static final void drawMultiLine(Graphics g, String text, int x, int y, int anchor, int colorMode) {
		if (text != null) {
			int oldColor = g.getColor();
			if (colorMode == 0) {
				g.setColor(16777215);
			} else if (colorMode == 1) {
				g.setColor(16777215);
			} else if (colorMode == 2) {
				g.setColor(65280);
			} else if (colorMode == 3) {
				g.setColor(0);
			}

			int totalHeight = fontHeight;
			int width = 0;
			int drawX = x;
			int drawY = y;
			g.setFont(font);

			int i;
			int j;
			char ch;
			// '#' starts a new line; the width is taken from the first line
			for (i = 0; i < text.length(); ++i) {
				if ((ch = text.charAt(i)) == '#') {
					totalHeight += fontHeight;
				} else if (totalHeight == fontHeight) {
					if (ch == ' ') {
						width += spaceWidth + 2;
					} else {
						width += font.charWidth(ch);
					}
				}
			}

			// Vertical anchoring counts fontHeight per line, while the lines are drawn fontHeight
			// + 4 apart.
			if ((anchor & Graphics.RIGHT) != 0) {
				drawX -= width - 1;
			} else if ((anchor & Graphics.HCENTER) != 0) {
				drawX -= width >> 1;
			}

			if ((anchor & Graphics.BOTTOM) != 0) {
				drawY -= totalHeight;
			} else if ((anchor & Graphics.VCENTER) != 0) {
				drawY -= totalHeight >> 1;
			}

			for (i = 0; i < text.length(); ++i) {
				char next;
				if ((ch = text.charAt(i)) == '#') {
					drawX = x;
					int lineWidth = 0;

					for (j = i + 1; j < text.length() && (next = text.charAt(j)) != '#'; ++j) {
						if (next == ' ') {
							lineWidth += spaceWidth + 2;
						} else {
							lineWidth += font.charWidth(next);
						}
					}

					if ((anchor & Graphics.RIGHT) != 0) {
						drawX -= lineWidth - 1;
					} else if ((anchor & Graphics.HCENTER) != 0) {
						drawX -= lineWidth >> 1;
					}

					drawY += fontHeight + 4;
				} else if (ch == '^') {
					g.drawChar('©', drawX, drawY, 0);
					drawX += font.charWidth(ch);
				} else if (ch == '$') {
					g.drawChar('™', drawX, drawY, 0);
					drawX += font.charWidth(ch);
				} else if (ch != '>' && ch != '<') {
					if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '/') {
						++drawY;
					}

					g.drawChar(ch, drawX, drawY, 0);
					drawX += font.charWidth(ch);
					if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '/') {
						--drawY;
					}
				}
			}

			g.setColor(oldColor);
		}
	}

	/**
	 * Draws the '#'-terminated lines of text from y downward, only those inside top..top+height,
	 * fontHeight + 3 px apart. Returns true when the last line has passed above top.
	 */
	public static final boolean drawWrapped(Graphics g, String text, int y, int x, int top, int unused, int height, int anchor, int colorMode) {
		g.setFont(font);
		if (text == null) {
			return true;
		} else {
			int pos = 0;
			int width = 0;
			int drawX = 0;
			String line = null;
			int oldColor = g.getColor();
			if (colorMode == 0) {
				g.setColor(16777215);
			} else if (colorMode == 1) {
				g.setColor(16711680);
			} else if (colorMode == 2) {
				g.setColor(16777215);
			} else if (colorMode == 3) {
				g.setColor(16777215);
			}

			// lines end with '#'; only lines inside [top, top + height] are drawn
			while (true) {
				int lineEnd;
				if ((lineEnd = text.indexOf(35, pos)) != -1) {
					line = text.substring(pos, lineEnd);
					pos = lineEnd + 1;
				} else if (lineEnd == -1) {
					g.setColor(oldColor);
					// At the end of the text, true means even the last line is above the box.
					if (y <= top - fontHeight) {
						return true;
					}
					return false;
				}

				// Lines still above the box are skipped, moving y as if drawn.
				if (y <= top - fontHeight) {
					y += fontHeight + 3;
					continue;
				}

				// Once a line is below the box, nothing further can show.
				if (y > top + height) {
					g.setColor(oldColor);
					return false;
				}

				if (y > top - fontHeight && y <= top + height) {
					for (int i = 0; i < line.length(); ++i) {
						char ch;
						if ((ch = line.charAt(i)) == ' ') {
							width += spaceWidth + 2;
						} else {
							width += font.charWidth(ch);
						}
					}

					if ((anchor & Graphics.RIGHT) != 0) {
						drawX = x - width - 1;
					} else if ((anchor & Graphics.HCENTER) != 0) {
						drawX = x - (width >> 1);
					} else {
						drawX = x;
					}

					for (int i = 0; i < line.length(); ++i) {
						char ch;
						if ((ch = line.charAt(i)) == '^') {
							drawX += 3;
							g.drawChar('©', drawX, y, 0);
							drawX += font.charWidth(ch);
						} else if (ch == '$') {
							g.drawChar('™', drawX, y, 0);
							drawX += font.charWidth(ch);
						} else {
							if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '/') {
								++y;
							}

							g.drawChar(ch, drawX, y, 0);
							drawX += font.charWidth(ch);
							if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z' || ch == '/') {
								--y;
							}
						}
					}

					y += fontHeight + 3;
					width = 0;
				}
			}
		}
	}

	/**
	 * Draws a single line of text at x and returns true once it is entirely left of the screen.
	 * Its width is estimated as 12 px per character, so 10 characters at x -121 count as gone.
	 */
	public static final boolean drawClipped(Graphics g, String text, int x, int y, int unused, int colorMode) {
		if (text == null) {
			return true;
		} else {
			int oldColor = g.getColor();
			if (colorMode == 0) {
				g.setColor(16777215);
			} else if (colorMode == 1) {
				g.setColor(16711680);
			} else if (colorMode == 2) {
				g.setColor(16777215);
			} else if (colorMode == 3) {
				g.setColor(16777215);
			}

			// text lies completely left of the screen
			if (x + text.length() * textWidthUnit < 0) {
				g.setColor(oldColor);
				return true;
			} else {
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
				g.setColor(oldColor);
				return false;
			}
		}
	}

	/**
	 * Reads length bytes one at a time into buffer. Returns length, or -1 if the stream throws.
	 */
	public static final int readInto(InputStream stream, byte[] buffer, int offset, int length) {
		try {
			for (int i = 0; i < length; ++i) {
				buffer[offset + i] = (byte) stream.read();
			}

			return length;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Advances the stream by count single-byte reads.
	 */
	public static final int skipBytes(InputStream stream, int count) {
		try {
			for (int i = 0; i < count; ++i) {
				stream.read();
			}

			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Decodes a 4- or 2-byte integer in either byte order. Any other size returns the signed byte
	 * at offset.
	 */
	public static final int readInt(byte[] data, int offset, int size, boolean bigEndian) {
		return size == 4 ? (bigEndian ? (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255 : (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255) : (size == 2 ? (bigEndian ? (data[offset] & 255) << 8 | data[offset + 1] & 255 : (data[offset + 1] & 255) << 8 | data[offset] & 255) : data[offset]);
	}

	/**
	 * Big-endian unsigned 16-bit value. Bytes 0x01 and 0xF0 give 256 - 16 + 256 = 496.
	 */
	public static final int readUShort(byte[] data, int offset) {
		int high;
		if ((high = data[offset++]) < 0) {
			high += 256;
		}

		int value = (high << 8) + data[offset];
		if (data[offset] < 0) {
			value += 256;
		}

		return value;
	}

	/**
	 * Big-endian 32-bit read through the shared intBuffer.
	 */
	public static final int readInt32(InputStream stream) {
		try {
			for (int i = 0; i < 4; ++i) {
				intBuffer[i] = (byte) stream.read();
			}

			return readInt(intBuffer, 0, 4, true);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Unsigned big-endian 16-bit read through the shared intBuffer.
	 */
	public static final int readShortFrom(InputStream stream) {
		try {
			for (int i = 0; i < 2; ++i) {
				intBuffer[i] = (byte) stream.read();
			}

			return readUShort(intBuffer, 0);
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads a UTF-8 string prefixed by an unsigned short length. Strings up to 3000 bytes reuse
	 * stringBuffer. Returns null on failure.
	 */
	public static final String readUtf(DataInputStream stream) {
		String result = null;

		try {
			int length;
			byte[] bytes;
			if ((length = readValue(stream, 1)) > 3000) {
				bytes = new byte[length];
			} else {
				bytes = stringBuffer;
			}

			readInto(stream, bytes, 0, length);
			result = new String(bytes, 0, length, "UTF-8");
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns a new stream over the cached bytes of a resource in resourceNames. Each file starts
	 * with a 4-byte big-endian length, and its body is read into memory on first use and kept.
	 */
	public static final DataInputStream openResource(String path) {
		DataInputStream result = null;

		try {
			int index = 0;

			// An unknown path runs past the end of resourceNames; the exception is swallowed and
			// null is returned, so callers then fail on their first read.
			while (!resourceNames[index++].equals(path)) {
			}

			--index;
			if (null == resourceCache[index]) {
				DataInputStream file;
				int size = readValue(file = new DataInputStream("a".getClass().getResourceAsStream(resourceNames[index])), 2);
				resourceCache[index] = new byte[size];
				readInto(file, resourceCache[index], 0, size);
				file.close();
			}

			// Each caller gets its own stream over the shared bytes, so closing it leaves the
			// cache untouched.
			result = new DataInputStream(new ByteArrayInputStream(resourceCache[index]));
			System.gc();
		} catch (Exception e) {
		}

		return result;
	}
}
