import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;

public final class GameScreen extends FullCanvas implements Runnable {
    public static Actor[] sprites;
    public static Actor heroSprite;
    public static Actor enemySprite;
    public static byte direction;
    public static Unit activeActor = null;
    public static int mapWidth;
    public static int mapHeight2;
    public static byte[] tileFlags;
    public static int tileSize;
    public static int tileShift;
    public static short[][] collisionRects;
    public static byte[] mapFlags;
    public static byte[][] adjacency;
    public static byte[] actions;
    public static byte[] dialogY;
    public static short[] edgeA;
    public static short[] colOffsets;
    public static short linkCount;
    public static short[] viewBounds = new short[4];
    public static short[] cellX;
    public static short[] cellY;
    public static Actor[][] cellGrid;
    public static Actor[] cellSprites;
    public static short[] nextIndex;
    public static short firstLink = -1;
    public static boolean paused;
    public static int stageStep;
    public static byte mode = 9;
    public static boolean hidden = false;
    public static boolean running = true;
    public static int left;
    public static int right;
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
    public static int readIndex;
    public static int writeIndex;
    public static byte[] pathResult;
    public static int[] blockers;
    public static Player[] players;
    public static int currentTrack;
    public static int trackIndex;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int inputTimer;
    public static boolean interrupted;

    /**
     * Collects the visible actors into cellSprites and chains them through nextIndex
     * in drawing order: back layer, overlay layer, y-sorted actors, front layer.
     * Also picks the actor under the cursor.
     */
    public static final void rebuildSpatialList() {
        int row;
        // The view is padded by 100 px and cells are 96 px wide, so actors just off screen still
        // get handled.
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
                    // Advance before handling the actor, because die() and unlinkFromGrid() below
                    // may remove it from this cell's chain.
                    node = node.nextInCell;
                    if (actor.typeId != 22) {
                        if (actor.typeId == 21) {
                            if ((actor.flags & 0x10) == 16 && Unit.head != null && containsPoint(actor.getBounds(), Unit.head.posX, Unit.head.posY)) {
                                actor.die(true);
                            }
                        } else if (actor.typeId == 11) {
                            try {
                                if (stageStep == 0 && !paused && 0 == direction && Unit.head != null && (actor.flags & 0x10) == 16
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
                                // Type 11 actors are never added to the drawing list. A failure
                                // while relaying is swallowed so that the rest of the scan goes
                                // on.
                                continue;
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        if ((actor.flags & 0x200) != 0) {
                            int selectable = actor.phase == 0 && (actor.flags & 0x400) == 1024 && !Unit.ready ? 1 : 0;
                            if (Unit.head != null && selectable != 0 && actor.typeId != 2 && getTileFlags(Unit.cursor.posX, Unit.cursor.posY, true, 32) == 0) {
                                if (actor.typeId == 0) {
                                    Enemy enemy = (Enemy) actor;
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
                                // If the line from the head to the cursor is blocked under mask
                                // 55, command mode 3 drops any target.
                                if (Unit.state == 3 && traceLine(Unit.head.posX, Unit.head.posY, Unit.cursor.posX, Unit.cursor.posY, 6, 55, blockers)) {
                                    Unit.target = null;
                                }
                            }
                            cellSprites[count] = actor;
                            if ((actor.flags & 0x40) != 0) {
                                // The back list is built by prepending, so it draws in reverse
                                // scan order. The overlay and front lists append and keep scan
                                // order.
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
                                if (actor.typeId == 2 || actor.typeId == 7) {
                                    sortY -= 2;
                                }
                                short next;
                                // Equal y values go after the ones already in the list, so actors
                                // found earlier are drawn first. Because types 2 and 7 compare 2
                                // px higher, a unit at y 100 sorts as 98 and is drawn before an
                                // actor at y 99 or 100.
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
        // Joins the four lists in drawing order: back, overlay, y-sorted, front. linkTail always
        // holds the last tail already joined, so an empty middle list is skipped by pointing that
        // tail straight at the next head. firstLink stays -1 when nothing is visible.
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
        if (getTileFlags(cursorX, cursorY, true, 32) != 0) {
            Unit.cursor.delay = 1;
            Unit.cursor.flags |= 0x400000;
            Unit.cursor.setDirection(1, 0);
            Unit.target = null;
        }
    }

    public static final void explode(Actor source) {
        // Flag 0x80 moves the source into the front drawing list.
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
        viewRect[0] = (short) (source.posX - 150);
        viewRect[2] = (short) (source.posX + 150);
        viewRect[1] = (short) (source.posY - 150);
        viewRect[3] = (short) (source.posY + 150);
        int row;
        if ((row = viewRect[1] / 96) < 0) {
            row = 0;
        }
        int firstCol;
        if ((firstCol = viewRect[0] / 96) < 0) {
            firstCol = 0;
        }
        for (; row < cellY.length && cellY[row] <= viewRect[3]; row++) {
            for (int col = firstCol; col < cellX.length && cellX[col] <= viewRect[2]; col++) {
                Actor node = cellGrid[row][col];
                while (node != null) {
                    Actor target = node;
                    node = node.nextInCell;
                    if ((target.flags & 8) != 0) {
                        int dx = target.posX - source.posX;
                        int dy = target.posY - source.posY;
                        if (target.typeId == 2 || target.typeId == 0) {
                            // For types 2 and 0, the distance is measured to a point 16 px above
                            // posY.
                            dy -= 16;
                        }
                        int dist;
                        if ((dist = approxDistance(dx, dy)) < radius && !traceLine(source.posX, source.posY, target.posX, target.posY, 6, 55, blockers)) {
                            // A heavy blast sets attrs[5] on type 14 instead of damaging it.
                            if (target.typeId == 14 && damage != 1024) {
                                target.attrs[5] = -1;
                            } else {
                                if (source.attrs[1] == 0) {
                                    int canPush = 1;
                                    if (target.typeId == 2 && ((Unit) target).fleeing) {
                                        canPush = 0;
                                    }
                                    // When option 0 is set, units (type 2) are not pushed.
                                    if (canPush != 0 && (!isBitSet(0) || target.typeId != 2)) {
                                        target.launch(directionCode(8, dx, dy), 32);
                                    }
                                }
                                target.takeDamage(source, damage);
                            }
                        }
                        // dist is always computed by the test above, so enemies within 150 px that
                        // survive are alerted even when they were out of radius or behind a wall.
                        if (dist < 150 && target.health > 0 && target.typeId == 0 && (target.flags & 8) == 8) {
                            target.handleMessage(9, target.sourceId, target.sourceId);
                        }
                    }
                }
            }
        }
    }

    public final void hideNotify() {
        hidden = true;
        inputTimer = 0;
        // In mode 0 there is nothing to resume, so all sounds are stopped and released.
        if (mode == 0) {
            pathStartY = -1;
            releaseMusic();
            return;
        }
        // remember a track that is still playing so it can be resumed
        if (currentTrack >= 0 && players[currentTrack] != null && players[currentTrack].getState() == 400) {
            pathStartY = currentTrack;
        }
        stopCurrentTrack();
    }

    public final void showNotify() {
        hidden = false;
        interrupted = false;
        inputTimer = 0;
    }

    public final void showScreen() {
        System.gc();
        display = Display.getDisplay(CMIDlet.instance);
        display.setCurrent(this);
    }

    public static final void quit() {
        releaseMusic();
        CMIDlet.instance.destroyApp(true);
    }

    public final void run() {
        if (!hidden) {
            if (running) {
                try {
                    update();
                    // The pending sound plays once the delay drops below 0. The counter keeps
                    // falling afterwards, so a new sound needs hitCount reset.
                    if (hitCount-- < 0) {
                        if (trackIndex >= 0) {
                            playTrack(trackIndex);
                        }
                        trackIndex = -1;
                    }
                    // The jingle fires only on the frame the counter passes 0.
                    if (comboCount-- == 0) {
                        playTrack(15);
                    }
                    if (missCount-- == 0 && 0 == mode) {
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
        // Handles one source room per call so that the route tables fill in over several frames.
        // Only rooms connected to the seeded sources ever get their rows computed.
        if (animTick2 < nodeCount) {
            byte source = nodeOrder[animTick2];
            for (byte room = 0; room < collisionRects.length; room++) {
                nodeActive[room] = false;
                adjacency2[source][room] = -1;
                if (source == room) {
                    tileSetB[source][room] = 0;
                } else {
                    // 127 marks a room as unreachable from source.
                    tileSetB[source][room] = 127;
                }
            }
            readIndex = 0;
            writeIndex = 0;
            nodeActive[source] = true;
            nodeVisited[source] = true;
            // The first ring is handled apart so that each direct neighbor records its own link.
            // Rooms found later inherit the first link of the room they were reached from.
            for (byte i = 0; i < mapFlags[source]; i++) {
                byte link = adjacency[source][i];
                byte neighbor;
                if (actions[link] != source) {
                    neighbor = actions[link];
                } else {
                    neighbor = dialogY[link];
                }
                nodeDepth[writeIndex++] = neighbor;
                nodeActive[neighbor] = true;
                tileSetB[source][neighbor] = 1;
                adjacency2[source][neighbor] = link;
                // nodeVisited guards nodeOrder, so each room is queued as a source at most once.
                // nodeActive is only reset per search.
                if (!nodeVisited[neighbor]) {
                    nodeOrder[nodeCount++] = neighbor;
                    nodeVisited[neighbor] = true;
                }
            }
            while (readIndex < writeIndex) {
                byte room = nodeDepth[readIndex++];
                for (byte i = 0; i < mapFlags[room]; i++) {
                    byte link = adjacency[room][i];
                    byte neighbor;
                    if (actions[link] != room) {
                        neighbor = actions[link];
                    } else {
                        neighbor = dialogY[link];
                    }
                    if (!nodeActive[neighbor]) {
                        nodeDepth[writeIndex++] = neighbor;
                        nodeActive[neighbor] = true;
                        tileSetB[source][neighbor] = (byte) (tileSetB[source][room] + 1);
                        adjacency2[source][neighbor] = adjacency2[source][room];
                    }
                }
            }
            animTick2++;
            return;
        }
    }

    /**
     * Returns the direction in which the actor should step towards the goal, or -1 if no way was found.
     */
    public static final int findPathDirection(Actor actor, int goalX, int goalY, byte[] rooms) {
        byte goalRoomA;
        byte goalRoomB;
        if (rooms == null) {
            goalRoomA = -1;
            goalRoomB = -1;
        } else {
            goalRoomA = rooms[0];
            goalRoomB = rooms[1];
        }
        // A mask-23 result above 1 means some flag other than bit 1 is set, so the goal is
        // blocked. Off-grid goals return 7 and are rejected too.
        if (getTileFlags(goalX, goalY, true, 23) > 1) {
            return -1;
        }
        short bestDist = 127;
        short bestLink = -1;
        for (int i = 0; i < actor.cellPos.length; i++) {
            if (actor.cellPos[i] >= 0) {
                short distA;
                // Of all the rooms the actor occupies and both goal rooms, the pair with the
                // fewest link hops wins. A distance of 0 means the actor shares a room with the
                // goal, so it heads for the goal point directly.
                if (goalRoomA >= 0 && (distA = (short) tileSetB[actor.cellPos[i]][goalRoomA]) < bestDist) {
                    bestDist = distA;
                    bestLink = (short) adjacency2[actor.cellPos[i]][goalRoomA];
                }
                short distB;
                if (goalRoomB >= 0 && (distB = (short) tileSetB[actor.cellPos[i]][goalRoomB]) < bestDist) {
                    bestDist = distB;
                    bestLink = (short) adjacency2[actor.cellPos[i]][goalRoomB];
                }
            }
        }
        // 127 is the unreachable marker written by expandRoutes.
        if (bestDist == 127) {
            return -1;
        }
        short fromX = actor.posX;
        short fromY = actor.posY;
        if (bestDist > 0) {
            // head for the link leading out of the current room
            goalX = edgeA[bestLink];
            goalY = colOffsets[bestLink];
        }
        deltaX = goalX - fromX;
        deltaY = goalY - fromY;
        facing = directionCode(8, deltaX, deltaY);
        targetTileX = (short) (goalX >> tileShift);
        lastKey = (short) (goalY >> tileShift);
        if (targetTileX < 0) {
            return -1;
        }
        if (targetTileX > mapWidth - 1) {
            return -1;
        }
        if (lastKey < 0) {
            return -1;
        }
        if (lastKey > mapHeight2 - 1) {
            return -1;
        }
        startTileX = (short) (fromX >> tileShift);
        startTileY = (short) (fromY >> tileShift);
        if (targetTileX == startTileX && lastKey == startTileY) {
            return facing;
        }
        if (getTileFlags(targetTileX, lastKey, false, 23) > 1) {
            return -1;
        }
        // An enemy or unit that did not move last step and has turned fewer than 5 times keeps its
        // last direction, which damps jitter. Flag 0x2000000 skips this damping once, and the mask
        // below clears it.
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
        int diagonal = startTileX != targetTileX && startTileY != lastKey && (facing & 1) == 0 ? 1 : 0;
        byte[] order;
        if (hasPositiveDirection(facing + 2 & 7, deltaX, deltaY)) {
            order = diagonal != 0 ? diagDirs : orthoDirs;
        } else {
            order = diagonal != 0 ? diagDirsAlt : orthoDirsAlt;
        }
        int blockMask;
        // Units (type 2) are stopped by flag 32 but not by flag 8. Other actors are stopped by
        // flag 8, which enemies treat as a door below.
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
            if (step > 2 && doorFound != 0) {
                // The compound assignment narrows to byte, so this only sets the top bit 0x80 of
                // the door tile. The search then gives up for this frame once three steps have
                // passed with a door seen.
                tileFlags[doorRow * mapWidth + doorCol] |= 0xffffff80;
                return -1;
            }
            int dir = facing + order[step] & 7;
            targetTileX = (short) (startTileX + Actor.stepX[dir]);
            lastKey = (short) (startTileY + Actor.stepY[dir]);
            if (step == 0) {
                byte tileFlags;
                firstBlocked = (tileFlags = getTileFlags(targetTileX, lastKey, false, blockMask)) > 1 ? 1 : 0;
                if (actor.typeId == 0 && 0 != (tileFlags & 8)) {
                    doorFound = 1;
                    doorCol = targetTileX;
                    doorRow = lastKey;
                }
            }
            // The direction recorded as blocked for this actor is never chosen here.
            if (actor.lastIndex == -1 || actor.lastIndex != dir) {
                if (step == 0) {
                    // Straight ahead is taken at once only for an even facing whose first tile is
                    // free. Odd directions fall through to the side checks.
                    if ((facing & 1) == 0 && firstBlocked == 0) {
                        return facing;
                    }
                } else {
                    byte tileFlags;
                    if ((tileFlags = getTileFlags(targetTileX, lastKey, false, blockMask)) <= 1) {
                        // From the fourth candidate on, any passable tile is accepted without
                        // further checks.
                        if (step >= 3) {
                            return (byte) dir;
                        }
                        if (firstBlocked == 0) {
                            // The first tile is free but was not returned at step 0, either
                            // because facing is odd or because it is the blocked direction. In
                            // that case facing is kept unless it is the blocked one.
                            if (facing == actor.lastIndex) {
                                return dir;
                            }
                            return facing;
                        }
                        // A diagonal candidate is accepted only if the side tile it would cut past
                        // is fully clear under blockMask (< 1, not <= 1), so actors do not clip
                        // wall corners. Reading order[step + 1] or order[step + 2] requires each
                        // sweep order to be long enough for step 1 and step 2.
                        short sideCol = (short) (startTileX + Actor.stepX[facing + order[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        short sideRow = (short) (startTileY + Actor.stepY[facing + order[step + (diagonal != 0 ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getTileFlags(sideCol, sideRow, false, blockMask) < 1) {
                            return (byte) dir;
                        }
                    } else if (actor.typeId == 0 && 0 != (tileFlags & 8)) {
                        doorFound = 1;
                        doorCol = targetTileX;
                        doorRow = lastKey;
                    }
                }
            }
        }
        return -1;
    }

    public static final void setTileFlagsInRect(short[] rect, int mask, boolean clear) {
        // The 4 px inset keeps a rect edge lying on a tile border from marking the next tile. For
        // example, if tileShift were 4, x 32..64 becomes 36..60, covering columns 2..3 instead of
        // 2..4.
        setTileFlagsInArea(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, mask, clear);
    }

    public static final void setTileFlagsInArea(int x1, int y1, int x2, int y2, int mask, boolean clear) {
        int firstCol = x1 >> tileShift;
        int row = y1 >> tileShift;
        int lastCol = x2 >> tileShift;
        int lastRow = y2 >> tileShift;
        int rowStart = mapWidth * row + firstCol;
        if (clear) {
            // Clearing ANDs with the inverted mask.
            mask ^= 0xffffffff;
        }
        for (; row <= lastRow; row++) {
            int index = rowStart;
            // Corners are inclusive. Off-grid cells are skipped, but index still advances so that
            // it stays aligned with col.
            for (int col = firstCol; col <= lastCol; col++, index++) {
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight2) {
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

    public static final byte getTileFlags(int col, int row, boolean inPixels, int mask) {
        if (inPixels) {
            col >>= tileShift;
            row >>= tileShift;
        }
        if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight2) {
            return (byte) (tileFlags[row * mapWidth + col] & mask);
        }
        // Outside the grid this returns 7 whatever the mask is. Callers testing "> 1" or "!= 0"
        // therefore treat off-grid positions as blocked, and the "== 1" test never matches
        // off-grid.
        return 7;
    }

    /**
     * Updates the pair of rooms that contain the given point, starting from the previous pair.
     */
    public static final byte[] locateRooms(int x, int y, byte[] rooms) {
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
        // With one room known, only rooms linked to it are tested, and only the first neighbor
        // holding the point counts. If the point has left roomA and no neighbor holds it, roomA is
        // kept.
        if (roomB < 0) {
            if (roomA >= 0) {
                for (short i = 0; i < mapFlags[roomA]; i++) {
                    byte neighbor;
                    if (roomA != actions[adjacency[roomA][i]]) {
                        neighbor = actions[adjacency[roomA][i]];
                    } else {
                        neighbor = dialogY[adjacency[roomA][i]];
                    }
                    if (containsPoint(collisionRects[neighbor], x, y)) {
                        if (containsPoint(collisionRects[roomA], x, y)) {
                            pathResult[1] = neighbor;
                            break;
                        }
                        pathResult[0] = neighbor;
                        break;
                    }
                }
            } else {
                int found = 0;
                for (byte room = 0; room < collisionRects.length; room++) {
                    if (containsPoint(collisionRects[room], x, y)) {
                        pathResult[found++] = room;
                        if (found >= 2) {
                            break;
                        }
                    }
                }
            }
        } else if (!containsPoint(collisionRects[roomB], x, y)) {
            pathResult[1] = -1;
        } else if (!containsPoint(collisionRects[roomA], x, y)) {
            pathResult[0] = roomB;
            pathResult[1] = -1;
        }
        // Returns the shared pathResult array, so the next call overwrites it and callers must copy
        // it if they need it later.
        return pathResult;
    }
}
