import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable {
  public static Actor[] sprites;
  public static Actor heroSprite;
  public static Actor enemySprite;
  public static Actor cursorSprite;
  public static Actor dialogSprite;
  public static Actor backgroundSprite;
  public static Actor fixedSprite;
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
  public static Actor currentSprite;
  public static Random random = new Random();
  public static Image backImage;
  public static Graphics backGraphics;
  public static Image backBuffer;
  public static Graphics backBufferGraphics;
  public static DirectGraphics directGraphics;
  public static int levelCount;
  public static short[] levelIds;
  public static Image[] images;
  public static TileLayer[] imageDecoders;
  public static byte[][] tileLayers;
  public static int bufferWidth;
  public static int animTicks;
  public static byte[] animFrames2;
  public static int bufferLength;
  public static DataInputStream resourceStream;
  public static int imageCount;
  public static int pageIndex;
  public static int loadIndex;
  public static int frameIndex;
  public static int deltaX;
  public static int deltaY;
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
  public static short[][][] spriteFrames;
  public static short[][][] animSequences;

  /**
   * The first call only seeds the flakes and draws nothing. Flakes start 8 px apart in x, within
   * 178 px of cameraY. Only starType 0 versus nonzero matters.
   */
  private static void drawStars(Graphics graphics) {
    Random random = new Random();
    if (!starsInitialized) {
      for(int i = 0; i < starCount; ++i) {
        starX[i] = i << 3;
        starY[i] = random.nextInt() % 100 * 180 / 100 + cameraY;
        starLength[i] = 10 + random.nextInt() % 6;
        starSpeed[i] = Math.abs(3 + random.nextInt() % 5);
        starType[i] = (byte)(random.nextInt() % 6);
      }

      starsInitialized = true;
    } else {
      graphics.setColor(167, 167, 167);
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
          // roll lies in -9..9, so only 9 raises the speed and -9..1 lower it.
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

        if (starType[i] == 0) {
          graphics.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX - 1, starY[i] - cameraY + 1);
        } else {
          graphics.drawLine(starX[i] - cameraX, starY[i] - cameraY, starX[i] - cameraX - 7, starY[i] - cameraY + 13);
        }
      }
    }
  }

  private static void initCloudPoints() {
    // 8 clouds × 20 rows × 2 insets. Each inset is 0..49 random, plus 20 per cloud, plus (x -
    // 10)², so rows narrow toward both ends.
    cloudPoints = new int[320];
    int i = 0;

    for(int y = 0; y < 8; ++y) {
      for(int x = 0; x < 20; ++x) {
        int dist;
        if ((dist = x - 10) < 0) {
          dist = -dist;
        }

        dist *= dist;
        cloudPoints[i++] = Math.abs(random.nextInt() % 50) + y * 20 + dist;
        cloudPoints[i++] = Math.abs(random.nextInt() % 50) + y * 20 + dist;
      }
    }
  }

  /**
   * num must not exceed 8 or the points run out, and colorTable needs num entries. A row whose
   * insets cross is not drawn.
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
      // Stages 11 to 14 draw 2, 4, 6, 8 clouds pushed outward by 140, 100, 60, 20 px. Stages 15 to
      // 18 draw 2, 4, 6, 8 with offsets 20 to 80. Stage 19 only clears.
      num = stageState - 10 << 1;
      drawClouds(graphics, num, 2 * (9 - num));
    }

    if (stageState >= 15 && stageState <= 18) {
      num = stageState - 14 << 1;
      drawClouds(graphics, num, num);
    }

    // Past stage 19 the points are freed and false reports the sequence done.
    if (stageState > 19) {
      cloudPoints = null;
      fillScreen(graphics, 0, false);
      return false;
    } else {
      return true;
    }
  }

  public static final boolean traceLine(int x0, int y0, int x1, int y1, int maxTile, int mask, int[] result) {
    deltaX = x1 - x0;
    deltaY = y1 - y0;
    // Takes twice the larger span in tiles, plus one, so each step moves at most half a tile.
    // Example with tileShift 4, dx 40, dy 8: max(2, 0) << 1 = 4, plus one = 5 steps of 8 px.
    int interps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;
    ++interps;

    // positions are stepped in 12-bit fixed point
    result[0] = x0 << 12;
    // Coordinates must stay under 2^19 in magnitude or the shift by 12 overflows an int.
    result[1] = y0 << 12;
    int xi = (deltaX << 12) / interps;
    int yi = (deltaY << 12) / interps;
    // The probe runs one step ahead of result, so on a hit result holds the last clear point. A
    // hit on the first probe returns the start point.
    int xi_t = result[0] + xi;
    int yi_t = result[1] + yi;
    // The first probe tests mask 55; later probes test the caller's mask.
    if (getTileFlags(xi_t >> 12, yi_t >> 12, true, 55) > maxTile) {
      result[0] >>= 12;
      result[1] >>= 12;
      return true;
    } else {
      for(int i = 0; i < interps - 1; ++i) {
        xi_t += xi;
        yi_t += yi;
        result[0] += xi;
        result[1] += yi;
        if (getTileFlags(xi_t >> 12, yi_t >> 12, true, mask) > maxTile) {
          result[0] >>= 12;
          result[1] >>= 12;
          return true;
        }
      }

      // Nothing blocked the path, so the exact end point is returned in whole pixels.
      result[0] = x1;
      result[1] = y1;
      return false;
    }
  }

  /**
   * rect is [left, top, right, bottom] with inclusive edges.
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
   * Inclusive edges, so rectangles that only touch count as overlapping.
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
   * Sector 0 points to negative dy and sectors run clockwise. Scale 8 gives 8 sectors (2 = +x, 4 =
   * +y, 6 = -x). Any other scale uses the 12-sector table (3, 6, 9). A zero vector gives 0.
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
      // ratio is |dy|/|dx| in fixed point with scale fraction bits. The thresholds are tangents:
      // with 8, 106/256 ≈ tan 22.5° and 618/256 ≈ tan 67.5°. Otherwise 4095 ≈ tan 45° and
      // 15286/4096 ≈ tan 75°.
      int ratio = (Math.abs(dy) << scale) / Math.abs(dx);
      if (scale == 8) {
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

  public static final boolean isInView(int fov, int dir, int dx, int dy) {
    int ia = 0;
    int angle = 0;
    int sign = 0;
    // Zero components are nudged to 1 so neither division below can divide by zero.
    if (dx == 0) {
      dx = 1;
    }

    if (dy == 0) {
      dy = 1;
    }

    // Maps a 12-sector facing to the 8-way index of Actor.stepX/stepY (0, 3, 6, 9 become 0, 2, 4,
    // 6). Only targets in front of that facing can be seen.
    if (hasPositiveDirection(dir = (dir << 1) / 3, dx, dy)) {
      switch(dir) {
      case 0:
      case 4:
        // Diagonal facings leave angle at 0, so any target in front counts as in view when fov is
        // at least 2.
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

      ia = Math.abs(angle);

      // Each arcTable entry packs high byte / low byte as an 8-bit fixed-point ratio. sign counts
      // the entries the target ratio exceeds, up to 18.
      for(sign = 0; sign < 18 && ia > (Enemy.arcTable[sign] & '\uff00') / (Enemy.arcTable[sign] & 255); ++sign) {
      }

      return sign < fov >> 1;
    } else {
      return false;
    }
  }

  /**
   * Only the signs of the step vector are used. The result is true when the target lies strictly
   * ahead; a target exactly abeam gives false.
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
        return readShortFrom(inputStream);
      } else if (type == 2) {
        return readInt32((InputStream) inputStream);
      } else {
        return type == 3 ? inputStream.readUnsignedByte() : readShortFrom(inputStream);
      }
    } catch (Throwable thrown) {
      throw new RuntimeException(thrown.toString());
    }
  }

  /**
   * A negative length prefix makes the allocation throw NegativeArraySizeException.
   */
  public static final byte[] readByteArray(DataInputStream inputStream, int type) {
    int length = 0;
    length = readValue(inputStream, type);
    return readBytes(inputStream, length);
  }

  public static final byte[] readBytes(DataInputStream inputStream, int length) {
    byte[] bytes = new byte[length];
    readInto(inputStream, bytes, 0, length);
    return bytes;
  }

  /**
   * Runs one loading step per call. bufferLength is both the step and the progress, from 0 to 100.
   * Exceptions are swallowed, so a step that throws before setting bufferLength runs again on the
   * next call.
   */
  public static final void advanceLoading(int levelIndex) {
    try {
      if (bufferLength < 1) {
        backImage = null;
        backGraphics = null;
        releaseMusic();
        System.gc();
        bufferLength = 1;
      } else if (bufferLength < 8) {
        ++bufferLength;
      } else if (bufferLength < 10) {
        System.gc();
        loadMusic(-1);
        resourceStream = openResource("/m");

        // skip chunks until the one for this level
        while(true) {
          int id = readValue(resourceStream, 0);
          int size = readValue(resourceStream, 1);
          if (id == levelIds[levelIndex]) {
            break;
          }

          skipBytes((InputStream) resourceStream, size);
        }

        bufferLength = 10;
      } else if (bufferLength < 15) {
        System.gc();
        imageCount = readValue(resourceStream, 2);
        pageIndex = readValue(resourceStream, 2);
        mapWidth = readValue(resourceStream, 1);
        mapHeight2 = readValue(resourceStream, 1);
        int tile = readValue(resourceStream, 1);
        readValue(resourceStream, 1);
        tileSize = tile;
        tileShift = 0;

        // tileSize must be a power of two: tileShift becomes its log2 (16 gives 4). For any other
        // size n shifts past it to 0 and this loop never ends.
        for(int n = 1; n != tileSize; n <<= 1) {
          ++tileShift;
        }

        tileLayers = new byte[2][];
        int cells = mapWidth * mapHeight2;
        tileLayers[1] = readBytes(resourceStream, cells);
        tileLayers[0] = readBytes(resourceStream, cells);
        // Half a byte per cell, rounded up: 15 cells need 8 bytes.
        animFrames2 = readBytes(resourceStream, (cells >> 1) + cells % 2);
        readValue(resourceStream, 3);
        tileFlags = readBytes(resourceStream, cells);
        bufferLength = 15;
      } else if (bufferLength < 22) {
        readValue(resourceStream, 3);
        if (readValue(resourceStream, 3) == 1) {
          String[] globImgs = new String[2];
          short[][] animFrameSets = new short[2][];

          for(int layer = 1; layer >= 0; --layer) {
            readValue(resourceStream, 3);
            readValue(resourceStream, 3);
            globImgs[layer] = "/" + readUtf(resourceStream) + ".gli";
            // The count arrives in bytes; each entry is a short, so it is halved.
            int count = readValue(resourceStream, 4) >> 1;
            animFrameSets[layer] = new short[count];

            for(int tile = 0; tile < count; ++tile) {
              animFrameSets[layer][tile] = (short)readValue(resourceStream, 4);
            }
          }

          // The stream is released before the decoders allocate their frame buffers.
          resourceStream = null;
          System.gc();

          for(int layer = 1; layer >= 0; --layer) {
            spriteFrames[layer] = new short[animFrameSets[layer].length][tileSize * tileSize];
            TileLayer decoder;
            (decoder = new TileLayer()).loadFromResource(globImgs[layer]);
            decoder.setFrame(0);

            for(int tile = 0; tile < animFrameSets[layer].length; ++tile) {
              short frame;
              // Only entries with a zero high byte are rendered; the others keep all-zero pixels.
              if ((frame = animFrameSets[layer][tile]) >> 8 == 0) {
                decoder.renderTo(spriteFrames[layer][tile], frame & 255, 0, 0, 0);
              }
            }

            decoder.release();
            System.gc();
          }
        }

        bufferLength = 22;
      } else if (bufferLength < 30) {
        System.gc();
        // Screen width plus one tile, rounded down to whole tiles. With 16 px tiles: 192 by (180 +
        // 32) & ~15 = 208.
        bufferWidth = 176 + tileSize & ~(tileSize - 1);
        animTicks = 180 + 2 * tileSize & ~(tileSize - 1);
        System.gc();
        if (null == backBuffer) {
          backBuffer = Image.createImage(bufferWidth, animTicks);
          backBufferGraphics = backBuffer.getGraphics();
          directGraphics = DirectUtils.getDirectGraphics(backBufferGraphics);
        }

        // Largest camera scroll, the map size in pixels minus the 176 by 180 view. A 40-tile map
        // of 16 px gives 640 - 176 = 464.
        cursorIndex = (short)((mapWidth << tileShift) - 176);
        mapHeight = (short)((mapHeight2 << tileShift) - 180);
        bufferLength = 30;
      } else if (bufferLength < 35) {
        System.gc();
        resourceStream = openResource("/i");
        bufferLength = 35;
      } else if (bufferLength < 36) {
        System.gc();
        int count = readValue(resourceStream, 1);
        if (null == images) {
          images = new Image[count];
        }

        if (null == imageDecoders) {
          imageDecoders = new TileLayer[count];
        }

        bufferLength = 36;
      } else if (bufferLength < 60) {
        ++loadIndex;
        // Spreads image progress over pages 36 to 60.
        bufferLength = 36 + 24 * loadIndex / images.length;
        if (!readImageChunk(imageCount, resourceStream)) {
          resourceStream = null;
          System.gc();
          loadIndex = 0;
          bufferLength = 60;
          backImage = Image.createImage(176, 40);
          backGraphics = backImage.getGraphics();
        }
      } else if (bufferLength < 61) {
        resourceStream = openResource("/b");
        int count;
        Actor.spriteIndex = new int[count = readValue(resourceStream, 1)];
        Actor.frameRects = new byte[count][];
        Actor.frameOffsets = new byte[count][];
        Actor.frameIds = new byte[count][];
        Actor.frameStarts = new short[count][];
        Actor.animTable = new short[count][];
        bufferLength = 12;
        loadIndex = 0;
        bufferLength = 61;
      } else if (bufferLength < 93) {
        ++loadIndex;
        bufferLength = 61 + 32 * loadIndex / Actor.spriteIndex.length;
        if (!readSpriteChunk(pageIndex, resourceStream)) {
          loadIndex = 0;
          bufferLength = 93;
        }
      } else if (bufferLength < 94) {
        sprites = new Actor[3];
        int count = readValue(resourceStream, 1);

        for(int i = 0; i < count; ++i) {
          System.gc();
          int size = readValue(resourceStream, 3);
          Actor actor;
          short type;
          if ((type = (actor = readFrame(-1, resourceStream, size)).typeId) == 13) {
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
            // Only slots 0 to 2 fit in sprites.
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
        bufferLength = 94;
      } else if (bufferLength < 95) {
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

          skipBytes((InputStream) resourceStream, size);
        }

        int objectCount;
        objects = new Actor[objectCount = readValue(resourceStream, 1)];

        for(int i = 0; i < objectCount; ++i) {
          int size = readValue(resourceStream, 3);
          objects[i] = readFrame(i, resourceStream, size);
        }

        System.gc();
        int rectCount;
        collisionRects = new short[rectCount = readValue(resourceStream, 1)][4];
        mapFlags = new byte[rectCount];
        adjacency = new byte[rectCount][];

        for(int i = 0; i < rectCount; ++i) {
          int n = readValue(resourceStream, 3);
          adjacency[i] = new byte[n];
          collisionRects[i][0] = (short)readValue(resourceStream, 1);
          collisionRects[i][1] = (short)readValue(resourceStream, 1);
          collisionRects[i][2] = (short)readValue(resourceStream, 1);
          collisionRects[i][3] = (short)readValue(resourceStream, 1);
        }

        int edgeCount;
        edgeA = new short[edgeCount = readValue(resourceStream, 1)];
        colOffsets = new short[edgeCount];
        actions = new byte[edgeCount];
        dialogY = new byte[edgeCount];

        for(int i = 0; i < edgeCount; ++i) {
          readValue(resourceStream, 3);
          edgeA[i] = (short)readValue(resourceStream, 1);
          colOffsets[i] = (short)readValue(resourceStream, 1);
          actions[i] = (byte)readValue(resourceStream, 3);
          dialogY[i] = (byte)readValue(resourceStream, 3);
        }

        // register each edge with both of its end rectangles
        for(byte n = 0; n < edgeCount; ++n) {
          try {
            // actions[n] and dialogY[n] hold the two rectangle indices that edge n joins.
            byte from = actions[n];
            adjacency[from][mapFlags[from]] = n;
            ++mapFlags[from];
            byte to = dialogY[n];
            adjacency[to][mapFlags[to]] = n;
            ++mapFlags[to];
          } catch (Exception ignored) {
          }
        }

        bufferLength = 95;
      } else if (bufferLength < 98) {
        readValue(resourceStream, 1);
        bufferLength = 98;
      } else if (bufferLength < 99) {
        int frameCount;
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
            // Byte length halved to a count of shorts.
            int l = readValue(resourceStream, 3) >> 1;
            animSequences[n][j] = new short[l];

            for(int size = 0; size < l; ++size) {
              animSequences[n][j][size] = (short)readValue(resourceStream, 1);
            }
          }
        }

        int labels = readValue(resourceStream, 3);
        resourceStream = null;
        loadLabels(labels);
        bufferLength = 99;
      } else {
        System.gc();
        initLevel();
        saveGame(-1);
        System.gc();
        bufferLength = 100;
      }
    } catch (Exception ignored) {
    }

    System.gc();
  }

  public static final boolean readImageChunk(int bitmask, DataInputStream resourceStream) {
    try {
      int idx = 0;
      System.gc();
      // Index 255 ends the list; a read failure also returns false and ends loading.
      if ((idx = readValue(resourceStream, 3)) == 255) {
        return false;
      } else {
        int decode = readValue(resourceStream, 3);
        int len = readValue(resourceStream, 4);
        // Bit idx of the mask selects the images this level needs; the shift count is taken mod
        // 32. A plain image not yet loaded is always loaded, and a loaded one is never reloaded. A
        // decoder chunk is built only when its bit is set.
        if ((1 << idx & bitmask) == 0 && (decode == 1 || null != images[idx])) {
          skipBytes((InputStream) resourceStream, len);
          imageDecoders[idx] = null;
        } else if (decode == 1) {
          imageDecoders[idx] = new TileLayer();
          imageDecoders[idx].readFrom(resourceStream);
          int cacheSize = 15;
          // Decoders 0 to 3 and 7 get a cache of 30 instead of 15.
          if (idx == 7 || idx <= 3) {
            cacheSize = 30;
          }

          imageDecoders[idx].initCache(0, cacheSize);
        } else if (null == images[idx]) {
          byte[] bytes = new byte[len];
          readInto(resourceStream, bytes, 0, len);
          images[idx] = Image.createImage(bytes, 0, bytes.length);
        } else {
          skipBytes((InputStream) resourceStream, len);
        }

        return true;
      }
    } catch (Exception e) {
      return false;
    }
  }

  public static final boolean readSpriteChunk(int bitmask, DataInputStream inputStream) {
    try {
      int idx = 0;
      // A negative index ends the list.
      if ((idx = readValue(inputStream, 0)) < 0) {
        return false;
      } else {
        int len = readValue(inputStream, 1);
        if ((1 << idx & bitmask) != 0) {
          Actor.spriteIndex[idx] = readValue(inputStream, 1);
          int numRects = readValue(inputStream, 3);
          Actor.frameRects[idx] = readBytes(inputStream, numRects << 2);
          int numOffsets = readValue(inputStream, 3);
          Actor.frameStarts[idx] = new short[numOffsets + 1];
          int total = 0;

          // frameStarts is a running sum of 4-byte records with a leading 0. Counts 2 and 3 give
          // starts [0, 8, 20] and a 20-byte frameOffsets.
          for(int i = 1; i <= numOffsets; ++i) {
            total += readValue(inputStream, 3) << 2;
            Actor.frameStarts[idx][i] = (short)total;
          }

          Actor.frameOffsets[idx] = readBytes(inputStream, total);
          System.gc();
          int numFrames = readValue(inputStream, 3);
          Actor.animTable[idx] = new short[numFrames + 1];
          total = 0;

          for(int i = 1; i <= numFrames; ++i) {
            total += readValue(inputStream, 3);
            Actor.animTable[idx][i] = (short)total;
          }

          Actor.frameIds[idx] = readBytes(inputStream, total);
          return true;
        } else {
          // Sprites outside the mask are skipped and their tables cleared, so data from the
          // previous level is dropped.
          skipBytes((InputStream) inputStream, len);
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
}
