import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
  extends FullCanvas
  implements Runnable
{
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
  public static short[][] collisionRects;
  public static byte[] mapFlags;
  public static byte[][] adjacency;
  public static short[] edgeA;
  public static short[] colOffsets;
  public static byte[] actions;
  public static byte[] dialogY;
  public static byte[][] animFrames;
  public static int cameraX;
  public static int cameraY;
  public static short cursorIndex;
  public static short mapHeight;
  public static short[] viewBounds = new short[4];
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
  public static byte mode = 9;
  public static int[] bestScores;
  public static byte currentLevel;
  public static Image backImage;
  public static Graphics backGraphics;
  public static byte maxIndex;
  public static boolean moved;
  public static int levelCount;
  public static short[] levelIds;
  public static TileLayer[] imageDecoders;
  public static short[] dialogOffsets;
  public static short[][] frameTemplates;
  public static byte[][] tileLayers;
  public static int bufferWidth;
  public static int animTicks;
  public static byte[] animFrames2;
  public static int bufferLength;
  public static int imageCount;
  public static int frameIndex;
  public static byte flickerPhase;
  public static boolean needsRedraw;
  public static int nextTrack;
  public static byte[] flags2;
  public static int animTick;
  public static int animStep;
  public static boolean autoScroll;
  public static int messageRepeat;
  public static int pathStartY;
  public static byte[][] adjacency2;
  public static byte[][] tileSetB;
  public static int nodeCount;
  public static int animTick2;
  public static byte[] nodeOrder;
  public static boolean[] nodeVisited;
  public static boolean[] nodeActive;
  public static byte[] nodeDepth;
  public static short lastKey;
  public static int deltaX;
  public static int deltaY;
  public static int absDeltaX;
  public static int absDeltaY;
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
  public static short[][][] spriteFrames;
  public static int lastTileTop;
  public static int lastTileBottom;
  public static int clearFlag;
  public static boolean hasTarget;
  public static int[] counters;
  public static boolean freeScroll;
  public static int camOffsetX;
  public static int camOffsetY;
  
  public static final void initLevel()
  {
    cameraX = 0;
    cameraY = 0;
    
    autoScroll = true;
    messageRepeat = 0;
    animTick = 0;
    animStep = 0;
    
    setState((byte) 0, 0);
    
    delay = -1;
    for (int i = 1; i <= 9; i++) {
      counters[i] = 0;
    }
    // number of 96-pixel cells across and down the map
    short width = (short)((mapWidth * tileSize - 1) / 96 + 1);
    short height = (short)((mapHeight2 * tileSize - 1) / 96 + 1);
    
    cellX = new short[width];
    cellY = new short[height];
    
    cellGrid = new Actor[height][width];
    for (int i = 0; i < cellX.length; i++) {
      cellX[i] = ((short)(i * 96));
    }
    for (int i = 0; i < cellY.length; i++) {
      cellY[i] = ((short)(i * 96));
    }
    cellSprites = new Actor[60];
    nextIndex = new short[60];
    for (int i = 0; i < objects.length; i++) {
      if (objects[i] != null) {
        objects[i].initState(false);
      }
    }
    // link the loaded objects into one chain; the one without a successor ends it
    for (int i = 0; i < spriteList.size(); i++)
    {
      // attrs[8] is the index of this item's successor in objects; -1 marks the tail.
      Actor item = (Actor)spriteList.elementAt(i);
      short index = item.attrs[8];
      if (index >= 0)
      {
        objects[index].prevInCell = item;
        item.nextInCell = objects[index];
      }
      else
      {
        lastSprite = item;
      }
    }
    spriteList.removeAllElements();
    spriteList.trimToSize();
    
    // The element without a successor is the tail. Walking prevInCell from it reaches the head, so
    // from here lastSprite holds the first element of the chain. This needs at least one item with
    // a negative attrs[8]; otherwise lastSprite is never set here.
    while (lastSprite.prevInCell != null) {
      lastSprite = lastSprite.prevInCell;
    }
    currentSprite = lastSprite;
    // Stage 3 makes the first advanceState call switch to 0 and set paused.
    stageStep = 3;
    
    deltaX = lastSprite.attrs[14];
    // Negative values are stored as 0.
    if (deltaX > 0) {
      flags[13] = deltaX;
    } else {
      flags[13] = 0;
    }
    flags[18] = 0;
    int team = collisionRects.length;
    
    adjacency2 = new byte[team][team];
    tileSetB = new byte[team][team];
    nodeDepth = new byte[team];
    nodeActive = new boolean[team];
    nodeOrder = new byte[team];
    nodeVisited = new boolean[team];
    nodeCount = team;
    animTick2 = 0;
    for (byte team2 = 0; team2 < team; team2++)
    {
      nodeOrder[team2] = team2;
      nodeVisited[team2] = true;
    }
    clearFlag = 0;
    hasTarget = false;
    
    // The cursor starts 16 px ahead of the head unit in its facing direction. The camera is
    // centred on it: 88 and 90 are half of the 176x180 view.
    Unit.cursor.posX = ((short)(Unit.head.posX + 16 * Actor.stepX[Unit.head.dirIndex]));
    Unit.cursor.posY = ((short)(Unit.head.posY + 16 * Actor.stepY[Unit.head.dirIndex]));
    cameraX = ((short)(Unit.cursor.posX - 88));
    cameraY = ((short)(Unit.cursor.posY - 90));
    startFling(Unit.head.posX, Unit.head.posY, 1);
    
    Unit.slotCounts[0] = lastSprite.attrs[2];
    Unit.slotCounts[1] = lastSprite.attrs[4];
    
    updateMenu(2, 0, Unit.slotCounts[0]);
    updateMenu(2, 1, Unit.slotCounts[1]);
    if (lastSprite.attrs[6] >= 0) {
      objects[lastSprite.attrs[6]].handleMessage(1, 0, 0);
    }
    counters[10] = currentSprite.attrs[7];
    counters[11] = currentSprite.attrs[11];
    counters[12] = currentSprite.attrs[12];
    if ((Unit.state != 6) && (Unit.state != 7)) {
      Unit.state = 0;
    }
  }
  
  public static final void releaseLevel()
  {
    clearState();
    
    flags[15] = 0;
    flags[22] = -1;
    
    objects = null;
    animFrames = null;
    
    tileFlags = null;
    collisionRects = null;
    mapFlags = null;
    adjacency = null;
    edgeA = null;
    colOffsets = null;
    actions = null;
    dialogY = null;
    
    spriteList.removeAllElements();
    spriteList.trimToSize();
    currentSprite = null;
    lastSprite = null;
    cellX = null;
    cellY = null;
    cellGrid = null;
    cellSprites = null;
    nextIndex = null;
    
    adjacency2 = null;
    tileSetB = null;
    nodeOrder = null;
    nodeVisited = null;
    nodeActive = null;
    nodeDepth = null;
    
    activeCount = 0;
    Actor.killCount = 0;Actor.missCount = 0;Actor.fireCount = 0;
    
    Unit.target = null;Unit.lastTarget = null;Enemy.cachedInfo[2] = -1;Enemy.targetInfo[2] = -1;Enemy.recentACount = 0;Enemy.recentBCount = 0;
    for (int i = 0; i < 10; i++)
    {
      Enemy.recentA[i] = null;
      Enemy.recentB[i] = null;
    }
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
    
    spriteFrames[0] = null;
    spriteFrames[1] = null;
    
    tileLayers = null;
    animFrames2 = null;
    // Decoders are released one by one before the array is dropped, so System.gc below can reclaim
    // them.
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
  
  public static final void advanceState()
  {
    // Direction 5 freezes stage progress.
    if (direction != 5)
    {
      if (Unit.count <= 0)
      {
        setStage(Unit.head, -1);
        return;
      }
      if (stageStep == 3) {
        stageStep = 0;
        paused = true;return;
      }
      if (stageStep == 2)
      {
        currentSprite = currentSprite.nextInCell;
        if (currentSprite != null)
        {
          // The loop has no null check, so some later element must have a non-negative attrs[6].
          while (currentSprite.attrs[6] < 0) {
            currentSprite = currentSprite.nextInCell;
          }
          if (currentSprite != lastSprite) {
            flags[18] = lastSprite.attrs[3];
          }
          flags[4] = 0;
          currentSprite.relay(4, currentSprite.sourceId);
          // delay still holds the previous element's attrs[10] here; initLevel's -1 makes the
          // first pass always check. A negative duration shows the panel for 20.
          if (delay != 0)
          {
            Actor temp;
            for (temp = currentSprite; (temp != null) && (temp.attrs[10] == 0); temp = temp.nextInCell) {}
            if (temp != null)
            {
              flags[5] = temp.attrs[7];
              short delay2 = temp.attrs[10];
              setState((byte) 3, delay2 < 0 ? 20 : delay2);
            }
          }
          delay = currentSprite.attrs[10];
          stageStep = 0;return;
        }
      }
      else if (paused)
      {
        paused = false;
        stageStep = 2;
        // Walks the objects linked through attrs[6]. Any phase -1 loses the stage at once; any
        // phase other than 1 leaves stageStep at 0 so the step is not finished.
        for (short temp2 = currentSprite.attrs[6]; temp2 >= 0; temp2 = objects[temp2].attrs[6])
        {
          int phase;
          if ((phase = objects[temp2].phase) == -1)
          {
            setStage(objects[temp2], -1);
            break;
          }
          if (phase != 1) {
            stageStep = 0;
          }
        }
        if (stageStep == 2)
        {
          if (currentSprite != lastSprite)
          {
            currentSprite.relay(1, currentSprite.sourceId);
            currentSprite.relay(2, currentSprite.sourceId);
            currentSprite.relay(3, currentSprite.sourceId);
            currentSprite.relay(5, currentSprite.sourceId);
          }
          // Winning needs every linked object at phase 1 and no further chain element.
          if (currentSprite.nextInCell == null) {
            setStage(Unit.head, 1);
          }
        }
        return;
      }
    }
  }
  
  public static final void setStage(Actor object, int newStage)
  {
    if (object != null)
    {
      camX = 0;camY = 0;
      
      startFling(object.posX, object.posY, 4);
    }
    Unit.lastTarget = null;
    Unit.pending = false;
    flags[15] = (newStage == 1 ? 1 : 2);
    stageStep = newStage;
    levelDone = false;newBest = false;
    if (newStage == 1)
    {
      counters[7] = Unit.count;
      // Sums health only up to the first unit with health <= 0. counters[8] is not cleared here;
      // initLevel clears it.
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
      // gives max(maxIndex, 4).
      maxIndex = ((byte)Math.max(maxIndex, Math.min(currentLevel + 1, levelCount - 1)));saveScores();
      
      playTrack(5);setState((byte) 5, 20);
    }
    else if (newStage == -1)
    {
      playTrack(4);setState((byte) 5, 50);
    }
    if (Unit.state != 7) {
      Unit.state = 0;
    }
    flags[6] = 0;flags[10] = 0;flags[2] = 0;
  }
  
  public static final void loadLevelData()
  {
    try
    {
      DataInputStream stream = openResource("/c");
      levelCount = readValue(stream, 1);
      spriteFrames = new short[2][][];
      levelIds = new short[levelCount];
      for (int i = 0; i < levelCount; i++) {
        levelIds[i] = ((short)readValue(stream, 1));
      }
      int x = readValue(stream, 3);
      frameTemplates = new short[x][];
      for (int i = 0; i < x; i++)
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
  
  public static final void beginLevel()
  {
    resetTrack(16);
    if ((currentSprite != null) && (currentSprite != lastSprite)) {
      counters[10] = currentSprite.attrs[7];
    } else {
      // 55 is used when no element past the head is current.
      counters[10] = 55;
    }
    flags[6] = 0;
    loadState(4);
  }
  
  public static final void updateCamera()
  {
    // follow the tracked sprite
    if (target != null)
    {
      cameraX = ((short)(target.posX - 88));
      cameraY = ((short)(target.posY - 90));
      
      if (!freeScroll)
      {
        // cursorIndex and mapHeight are the largest camera x and y.
        if (cameraX < 0)
        {
          cameraX = 0;
        }
        else if (cameraX > cursorIndex)
        {
          cameraX = ((short)cursorIndex);
        }
        if (cameraY < 0)
        {
          cameraY = 0;
        }
        else if (cameraY > mapHeight)
        {
          cameraY = ((short)mapHeight);
        }
      }
      // The cursor is kept inside the visible 176x180 rectangle.
      Unit.cursor.posX = ((short)Math.max(cameraX, Unit.cursor.posX));
      Unit.cursor.posX = ((short)Math.min(Unit.cursor.posX, cameraX + 176));
      Unit.cursor.posY = ((short)Math.max(cameraY, Unit.cursor.posY));
      Unit.cursor.posY = ((short)Math.min(Unit.cursor.posY, cameraY + 180));
    }
    // pan along the queued waypoints; a key press skips to the last one
    else if (camY < camX)
    {
      // Skipping jumps to the last waypoint, which is the starting view centre.
      if ((consumeKey(131072, true)) || (consumeKey(262656, true)))
      {
        camY = camX - 1;
        cameraX = ((short)(routeXs[camY] - 88));
        cameraY = ((short)(routeYs[camY] - 90));
        waitTicks = -1;
        
        moved = true;
      }
      if (flags[5] == 0) {
        flags[16] = routeDirs[camY];
      }
      deltaX = (routeXs[camY] - 88 - cameraX);
      deltaY = (routeYs[camY] - 90 - cameraY);
      absDeltaX = Math.abs(deltaX);
      absDeltaY = Math.abs(deltaY);
      // Each tick moves half the remaining distance, capped at 20 per axis with the ratio kept. A
      // remainder of (100, 30) halves to (50, 15), then caps to (20, 6).
      if (absDeltaX > 1) {
        absDeltaX >>= 1;
      }
      if (absDeltaY > 1) {
        absDeltaY >>= 1;
      }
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
      setState((byte) 4, 0);
      cameraX += deltaX;
      cameraY += deltaY;
      // Hitting a map edge zeroes that axis's step, so the waypoint counts as reached even when
      // its centre can't be shown.
      if (cameraX < 0)
      {
        cameraX = 0;
        deltaX = 0;
      }
      else if (cameraX > cursorIndex)
      {
        cameraX = ((short)cursorIndex);
        deltaX = 0;
      }
      if (cameraY < 0)
      {
        cameraY = 0;
        deltaY = 0;
      }
      else if (cameraY > mapHeight)
      {
        cameraY = ((short)mapHeight);
        deltaY = 0;
      }
      if ((deltaX == 0) && (deltaY == 0))
      {
        // waitTicks -1 means arrival has not been handled yet. An intermediate waypoint holds for
        // 15 ticks, while the last one advances at once; the extra decrement after advancing
        // resets it to -1.
        if (waitTicks < 0)
        {
          if (camY == camX - 1) {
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
      camY = 0;
      camX = 0;
      // apply the pending fling step by step
      if (renderSteps >= 0)
      {
        renderX += renderStartX;
        renderY += renderStartY;
        renderW -= renderStartX;
        renderH -= renderStartY;
        // On the last step the whole remaining distance, rounded down to even, becomes the step,
        // and it is applied on the next tick before renderSteps drops to -1. For a distance of 50
        // at speed 4 the steps are 12, 12, 12, 12, then 2.
        if (--renderSteps == 0)
        {
          renderStartX = (renderW / 2 << 1);
          renderStartY = (renderH / 2 << 1);
        }
      }
      // This is true only once the fling has fully finished, not while it runs.
      flinging = (renderSteps < 0);
      if (renderX != 0)
      {
        renderX += cameraX;
        // The map bounds are not applied while Unit.state is 2.
        if (Unit.state != 2)
        {
          renderX = Math.min(cursorIndex, renderX);
          renderX = Math.max(renderX, 0);
        }
        cameraX = ((short)renderX);renderX = 0;
      }
      if (renderY != 0)
      {
        renderY += cameraY;
        if (Unit.state != 2)
        {
          renderY = Math.min(mapHeight, renderY);
          renderY = Math.max(renderY, 0);
        }
        cameraY = ((short)renderY);renderY = 0;
      }
    }
    viewBounds[0] = ((short)cameraX);
    viewBounds[1] = ((short)cameraY);
    viewBounds[2] = ((short)(cameraX + 176));
    viewBounds[3] = ((short)(cameraY + 180));
  }
  
  public static final void advancePathStep()
  {
    if (++camY >= camX)
    {
      setState((byte) 0, 0);
      camY = 0;
      camX = 0;
    }
  }
  
  public static final void startFling(int x, int y, int speed)
  {
    // Returns after a lost stage (stageStep -1). Also returns for speed <= 0, which would
    // otherwise divide by zero.
    if ((stageStep == -1) || (speed <= 0)) {
      return;
    }
    renderW = (x - cameraX - 88);
    renderH = (y - cameraY - 90);
    renderSteps = speed;
    // Steps are forced even by halving then doubling. A distance of 50 at speed 2 gives 50/2/2<<1
    // = 24.
    renderStartX = (renderW / renderSteps / 2 << 1);
    renderStartY = (renderH / renderSteps / 2 << 1);
  }
  
  public static final void clearFlags()
  {
    flags[3] = 0;flags[20] = 0;
  }
  
  /**
   * Route layout: the first call stores the current view centre, then recurses to add the target
   * in front of it, giving target, centre. Later calls insert before that last entry, so the pan
   * always ends back at the starting view centre with direction -1. At most 7 entries fit; further
   * calls are ignored. deltaX and deltaY are overwritten as scratch.
   */
  public static final void addWaypoint(int x, int y, int dir)
  {
    if ((direction == 5) || (camX >= 7)) {
      return;
    }
    int size;
    
    // the first waypoint is the current view centre; the requested point follows it
    if (camX == 0)
    {
      deltaX = x;
      deltaY = y;
      x = cameraX + 88;
      y = cameraY + 90;
      size = 0;
    }
    else
    {
      routeXs[camX] = routeXs[(camX - 1)];
      routeYs[camX] = routeYs[(camX - 1)];
      routeDirs[camX] = routeDirs[(camX - 1)];
      size = camX - 1;
    }
    routeXs[size] = ((short)x);
    routeYs[size] = ((short)y);
    camX += 1;
    if (camX == 1)
    {
      routeDirs[size] = -1;
      addWaypoint(deltaX, deltaY, dir);
    }
    else
    {
      routeDirs[size] = (byte)dir;
    }
  }
  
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
  
  public static final void paintScene(Graphics graphics)
  {
    // In free scroll this shifts the camera itself on every paint, not just the drawing offset.
    if (freeScroll)
    {
      cameraX -= camOffsetX;
      cameraY -= camOffsetY;
    }
    offsetX = (cameraX - 0);
    offsetY = (cameraY - 0);
    
    paintMap(graphics);
    if (!freeScroll)
    {
      graphics.setClip(0, 0, 176, 180);
      graphics.clipRect(0, 0, 176, 180);
    }
    // Sprites are drawn in the order of the chain from firstLink through nextIndex.
    for (short kind = firstLink; kind >= 0; kind = nextIndex[kind]) {
      cellSprites[kind].paint(graphics);
    }
    if ((Unit.pending) && (Unit.head != null) && (Unit.head.mode != 8))
    {
      if ((Unit.marker.flags & 0x200) != 0) {
        Unit.marker.drawFrame(graphics, false);
      }
      Unit.cursor.drawFrame(graphics, false);
    }
    if (mode != 2) {
      paintScene2(graphics);
    }
    clearFlags();
    if (needsRedraw)
    {
      flags[7] = 1;
      needsRedraw = false;
    }
  }
  
  public static final void paintEffects(int[] effects, Actor sprite, int limit, Graphics graphics, boolean highRes)
  {
    if (effects[0] <= 0) {
      return;
    }
    for (int i = 0; i < limit; i++)
    {
      int value = i * 3;
      int x = effects[(value + 1)];
      int y = effects[(value + 2)];
      int id;
      if ((id = effects[(value + 3)]) != -1)
      {
        // id packs the animation in the high byte and the frame in the low byte. 0x0305 draws
        // animation 3 frame 5, and the increment below moves it to frame 6.
        sprite.setAnimation(((id & 0xFF00) >> 8), id & 0xFF, x, y);
        
        sprite.drawFrame(graphics, highRes);
        sprite.advanceFrame();
        
        effects[(value + 3)] += 1;
        if (sprite.atFrameEnd)
        {
          effects[(value + 3)] = -1;
          sprite.atFrameEnd = false;
          
          effects[0]--;
          // Finishing an effect from effectsC requests a redraw, which paintScene passes on
          // through flags[7].
          if (effects == effectsC) {
            needsRedraw = true;
          }
        }
      }
    }
  }
}
