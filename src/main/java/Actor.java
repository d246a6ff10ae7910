/*
 * Defines the shared game object: each Actor holds a map position, a hit box, an attribute array
 * whose slots hold linked object ids and per-type settings, a flag word and animation state, while
 * static tables shared by all actors describe animations and sprite parts. initState prepares an
 * actor after loading or restoring, saveState and restoreState snapshot and rebuild it, and
 * enlist/removeFromList plus linkToGrid/unlinkFromGrid keep it in GameScreen's update lists and in
 * per-cell linked lists of 96-pixel grid cells. Each tick update advances the frame, runs logic
 * chosen by typeId, then either follows path records or applies velocity. Events travel through
 * die, takeDamage and handleMessage, and relay forwards a message number to the object whose id
 * sits in attrs at that index. paint and drawFrame render the current frame part by part through a
 * TileLayer or an Image with Nokia DirectGraphics transforms.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Code below casts type 2 actors to Unit, and type 0 riders and the enemies linked in attrs[13]
 * and attrs[14] to Enemy, so objects of those typeIds must be created as those subclasses.
 */
public class Actor {
   /**
    * Indexed by attrs[6] of a type-28 actor; the chosen mask is passed to GameScreen.consumeKey
    * and ORed into the action bits that actor allows.
    */
   public static int[] keyMasks = new int[]{16384, 16, 128, 262656, 2048, 8192};
   // Cosine and sine tables in 30-degree steps, scaled by 256
   public static final int[] cosTable = new int[]{256, 221, 127, 0, -128, -221};
   public static final int[] sinTable = new int[]{0, 128, 221, 255, 221, 127};
   
   /**
    * hostagesLeft rises in initState for listed type-3 actors and falls in update when their
    * linked enemies are gone. hostageTotal rises only on fresh init.
    */
   public static int hostagesLeft = 0;
   public static int hostageTotal = 0;
   /**
    * Raised in takeDamage each time a type-3 actor's health reaches zero; die compares it against
    * 10 when GameScreen.flags[18] is positive.
    */
   public static int hostagesKilled = 0;
   public int reverseDir = -1;
   /**
    * Raised in initState's shared tail for each type-5 actor that has flag 1024, lowered once in
    * die; die's message choice (24 or 40) depends on whether any remain.
    */
   public static int bombsLeft = 0;
   /**
    * Raised in die for a type-2 actor whose slot is negative and whose health is still positive.
    */
   public static int captivesFreed = 0;
   
   // Movement direction offsets for 8-directional movement
   public static final int[] stepX = new int[]{0, 1, 1, 1, 0, -1, -1, -1, 0};
   /**
    * Index 8 is (0,0), a no-move entry; indices 0 to 7 turn clockwise from (0,-1), so even indices
    * are the four straight directions that nudge probes.
    */
   public static final int[] stepY = new int[]{-1, -1, 0, 1, 1, 1, 0, -1, 0};
   /**
    * Type-3 and type-5 actors are added here when they die; a type-3 actor leaves again in update
    * once its phase-1 wait ends.
    */
   public static Vector activeList = new Vector(5);
   /**
    * Type-3 actors are queued here by message 1 and by restoreState, and removed when they die or
    * when update sees a phase other than 0 or 1.
    */
   public static Vector pendingList = new Vector(3);
   /**
    * Maps a setIndex to the slot used in both GameScreen.imageDecoders and GameScreen.images;
    * drawFrame tries the decoder first and falls back to the image.
    */
   public static int[] spriteIndex;
   /**
    * Per set, four bytes per source rectangle: x, y, width, height, each read as unsigned.
    */
   public static byte[][] frameRects;
   /**
    * Per set, four bytes per sprite part: part index, mirror bits, signed x offset and signed y
    * offset from the actor's position.
    */
   public static byte[][] frameOffsets;
   /**
    * Per set, frame n owns the parts from frameStarts[n] up to frameStarts[n + 1], so the table
    * needs one more entry than there are frames.
    */
   public static short[][] frameStarts;
   /**
    * Per set, the frame number shown at each animation step, read as unsigned.
    */
   public static byte[][] frameIds;
   /**
    * Per set, animation a owns the steps from animTable[a] up to animTable[a + 1] in frameIds; its
    * length is the difference, so the last animation needs a closing entry.
    */
   public static short[][] animTable;
   public int setIndex;
   /**
    * Passed to TileLayer.setFrame before drawing; initState takes it from attrs[5] for types 0 and
    * 3 and uses 0 for the rest.
    */
   public int paletteIndex;
   public int animIndex;          // Current animation sequence
   public int frameStep;          // Frame step counter for animation
   public int frameNo;            // Current visible frame offset
   /**
    * True only on the tick advanceFrame wraps back to step 0, and cleared by setFrame, so type
    * logic tests it to react once per loop.
    */
   public boolean atFrameEnd;
   /**
    * Slots below the message numbers used by relay hold target object ids (negative means none);
    * other slots are read per type, such as attrs[8] for health and attrs[10] for a path id.
    */
   public short[] attrs;          // Dynamic attributes array
   /**
    * While flag 32 is clear the box is stored in map coordinates after initState; while it is set
    * the box stays relative and getBounds adds the position.
    */
   public short[] hitBox;         // Map position or collision bounding box
   /**
    * The id other objects store in their attrs and look up in GameScreen.objects, and the sender
    * id relay passes along; cloneAt gives clones -1.
    */
   public short sourceId;
   public short typeId;
   /**
    * Bits read in this class include 1 and 2 for horizontal and vertical mirroring, 8 for list
    * membership, 32 for a relative hit box, 1024 for a live counted object, 0x8000 for being
    * outside the cell grid and 1048576 for path following.
    */
   public int flags;
   public short posX;
   public short posY;
   /**
    * Added to the position each tick by update when the actor has no active path, and used by move
    * as the intended step.
    */
   public byte velX;
   public byte velY;
   
   // Movement state
   public int pathIndex;
   /**
    * Reused per type: for type 3 it holds the animation base passed to setDirection (50, 582, 594,
    * 596); for type-14 shots it is a countdown, split into two 16-bit halves for lobbed shots.
    */
   public int delay;
   public int dirIndex;           // Current facing direction (0-7)
   /**
    * Zero means active for die, which ignores any other value; type 3 uses 1 while freed and -1
    * once dead, type 7 uses 1 for its second state.
    */
   public int phase;
   public int health;
   public byte[] cellPos = new byte[2];  // Cell pair from GameScreen.locateRooms
   public byte gridRow;           // Grid cell row containing this sprite
   public byte gridCol;           // Grid cell column containing this sprite
   public Actor prevInCell;     // Doubly linked list pointers for cell lookup
   public Actor nextInCell;
   /**
    * Shared scratch for distanceIfClear, nudge and launch; each call overwrites it, so its value
    * is only meaningful inside the method that set it.
    */
   public static int diffX;
   public static int diffY;
   public static int tileBaseX;
   public static int tileBaseY;
   /**
    * Shared scratch: holds the damage word in takeDamage, half the tile size in move and the ring
    * radius in paint.
    */
   public static int scratch;
   public static int loopIndex;
   /**
    * Output buffer for GameScreen.traceLine in distanceIfClear and shootAt; shootAt reads the
    * blocked point from it.
    */
   public static int[] hitPoint = new int[2];
   /**
    * Snapshot written by saveState: anim, palette, flags, x, y, delay, direction, phase and
    * health, in that order.
    */
   public int[] savedState = new int[9];
   public short[] savedParams = new short[5];
   /**
    * Created on the first saveState taken while path following is on; restoreState only reads it
    * under the same flag, which was saved in savedState[2] at that time.
    */
   public int[] savedExtra;
   /**
    * getBounds returns this single buffer, so a caller must read what it needs before calling
    * getBounds again on any actor.
    */
   public static short[] boxBuffer = new short[4];
   
   // Path segment tracking state
   public int dataOffset;      // Current offset into path segment data
   public byte moveMode;           // Movement type from path data
   public short segmentTicks = 0;  // Frames remaining in current path segment
   public byte pathTurn;
   public short holdTicks = 0;     // Pause duration at segment endpoint
   /**
    * For path followers, the end point of the current segment; for shots, the aim point that
    * anim-1 shots snap to and lobbed shots land on.
    */
   public int targetX;
   public int targetY;
   public int stepDX;          // Sub-pixel X step ((dx << 8) / ticks)
   public int stepDY;          // Sub-pixel Y step
   /**
    * Holds the fractional part, in 1/256 pixel, of movement not yet applied to posX.
    */
   public int subX = 0;
   public int subY = 0;   // Sub-pixel Y accumulator

   /**
    * With restoring false this is a fresh setup that converts the box and resets path and health;
    * with true only the shared steps run: frame, room cell, list and grid membership and per-type
    * setup.
    */
   public void initState(boolean restoring) {
      if (!restoring) {
         // Starts one record before the path so that update's first advance by 8 lands on record
         // 0.
         this.dataOffset = -8;
         this.pathIndex = -1;
         // Example: box (-8,-16,8,0) at position (100,50) becomes (92,34,108,50). Flag 32 keeps it
         // relative so getBounds can add the position every time instead.
         if ((this.flags & 32) == 0) {
            // Convert the relative box to map coordinates
            this.hitBox[0] += this.posX;
            this.hitBox[2] += this.posX;
            this.hitBox[1] += this.posY;
            this.hitBox[3] += this.posY;
         }

         this.health = 100;
         if ((this.flags & 1024) != 0) {
            this.phase = 0;
         }

         // A negative attrs[5] is clamped to palette 0.
         if (this.typeId == 3 || this.typeId == 0) {
            this.paletteIndex = this.attrs[5];
            if (this.paletteIndex < 0) {
               this.paletteIndex = 0;
            }
         } else {
            this.paletteIndex = 0;
         }
      }

      // Runs only if animIndex is already non-negative, because setFrame tests the current value
      // before storing the new one.
      this.setFrame(this.animIndex);
      // The room pair is stored so updateCell can flag a change against it later.
      byte[] nodes = GameScreen.locateRooms(this.posX, this.posY, null);
      this.cellPos[0] = nodes[0];
      this.cellPos[1] = nodes[1];
      
      // Flag 8 means the actor belongs in an update list; enlist's contains check keeps a restore
      // from adding it twice.
      if ((this.flags & 8) != 0) {
         this.enlist();
      }

      // Grid cells are 96 pixels square; for example posX 250 gives column 2.
      this.gridRow = (byte)(this.posY / 96);
      this.gridCol = (byte)(this.posX / 96);
      // Types 10 and 15 and actors already marked 0x8000 stay out of the cell lists.
      if (this.typeId != 10 && this.typeId != 15 && (this.flags & 0x8000) == 0) {
         this.linkToGrid();
      }

      // A "break setup" skips the shared tail after the switch; a plain break leaves only the
      // switch and runs the tail.
      setup: {
         switch(this.typeId) {
            case 0:
            case 2:
               // Bit 2097152 is the bit canInteractWith requires, so without it an actor cannot be
               // hit by shootAt.
               this.flags |= 2097152;
               break setup;
            case 1:
               this.flags |= 2097152;
               // Flag 16 turns on path following (1048576), which update and saveState both check.
               if ((this.flags & 16) != 0) {
                  this.flags |= 1048576;
               }

               this.health = this.attrs[8];
               if (this.attrs[12] >= 0) {
                  // A type-1 actor with a link in attrs[12] becomes Unit.gun, which
                  // canInteractWith and takeDamage consult.
                  Unit.gun = this;
               }
               break setup;
            case 3:
               this.flags |= 2097152;
               if ((this.flags & 16) != 0) {
                  this.flags |= 1048576;
               }

               this.health = this.attrs[8];
               if ((this.flags & 1024) != 0) {
                  ++hostagesLeft;
                  // The counter is only raised while the actor is in the grid; die lowers it when
                  // the actor is killed.
                  if ((this.flags & 0x8000) == 0) {
                     ++GameScreen.counters[6];
                  }

                  if (!restoring) {
                     ++hostageTotal;
                  }
               }

               // Anims 50 to 64 map to directions 0 to 4 by modulo 5, then mirroring reflects
               // them: anim 57 gives 2, or 6 with flag 1 set.
               if (this.animIndex >= 50 && this.animIndex < 65) {
                  this.dirIndex = (this.animIndex - 50) % 5;
                  if ((this.flags & 1) != 0) {
                     this.dirIndex = 8 - this.dirIndex;
                  }
                  break setup;
               }

               if (this.animIndex == 82 || this.animIndex == 83 || this.animIndex == 70 || this.animIndex == 71) {
                  // Example: anims 70 and 82 give dir 1, anims 71 and 83 give dir 3. These are
                  // the odd directions of a four-facing set.
                  this.dirIndex = ((this.animIndex & 1) << 1) + 1;
                  if ((this.flags & 1) != 0) {
                     this.dirIndex = 8 - this.dirIndex;
                  }
               }
               break setup;
            case 5:
               break;
            case 7:
               // Snaps each edge to the nearest tile boundary. Example with tileSize 16: left 37
               // becomes (45 >> 4) << 4 = 32, right 70 becomes ((62 >> 4) << 4) + 15 = 63.
               if (this.phase == 0) {
                  this.flags |= 64;
                  this.hitBox[0] = (short)(((this.hitBox[0] + (GameScreen.tileSize >> 1)) >> GameScreen.tileShift) << GameScreen.tileShift);
                  this.hitBox[1] = (short)(((this.hitBox[1] + (GameScreen.tileSize >> 1)) >> GameScreen.tileShift) << GameScreen.tileShift);
                  this.hitBox[2] = (short)((((this.hitBox[2] - (GameScreen.tileSize >> 1)) >> GameScreen.tileShift) << GameScreen.tileShift) + GameScreen.tileSize - 1);
                  this.hitBox[3] = (short)((((this.hitBox[3] - (GameScreen.tileSize >> 1)) >> GameScreen.tileShift) << GameScreen.tileShift) + GameScreen.tileSize - 1);
                  // The area passed stops one pixel short of the snapped right and bottom edges;
                  // die makes the matching call with flag 16 when the state changes.
                  GameScreen.setTileFlagsInArea(this.hitBox[0], this.hitBox[1], this.hitBox[2] - 1, this.hitBox[3] - 1, 16, false);
               }
               break setup;
            case 16:
               // Type 16 uses a 12-step direction set; with flag 1 set, step 2 becomes (12 - 2) %
               // 12 = 10.
               this.dirIndex = this.animIndex % 7;
               if ((this.flags & 1) != 0) {
                  this.dirIndex = (12 - this.dirIndex) % 12;
               }

               // Scales attrs[8] into the range 6 to 18: 50 gives 900 / 90 = 10, 200 gives 40
               // which is capped at 18, and 10 gives 2 which is raised to 6.
               this.attrs[14] = (short)Math.max(Math.min((this.attrs[8] * 18) / 90, 18), 6);
               break setup;
            case 17:
               // A restored type 17 in phase 1 gets the true call that die makes; a live one gets
               // the false call.
               if (restoring && this.phase == 1) {
                  GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 6, true);
               } else if ((this.flags & 1024) != 0) {
                  GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 6, false);
               }
               break;
            case 22:
            case 26:
               this.flags |= 1048576;
               break setup;
            case 25:
               // Only a live type 25 becomes interactable, but every one follows paths and marks
               // each linked rider in attrs[12..15] with 524288.
               if ((this.flags & 1024) != 0) {
                  this.flags |= 2097152;
               }

               this.flags |= 1048576;
               this.health = this.attrs[8];

               for(int i = 12; i <= 15; ++i) {
                  if (this.attrs[i] >= 0) {
                     GameScreen.objects[this.attrs[i]].flags |= 524288;
                  }
               }
               break setup;
            default:
               break setup;
         }

         // Shared tail, reached only by cases 5 and 17. It makes the actor interactable, loads its
         // health from attrs[8], and counts live type-5 actors in bombsLeft.
         this.flags |= 2097152;
         this.health = this.attrs[8];
         if (this.typeId == 5 && 0 != (this.flags & 1024)) {
            ++bombsLeft;
         }
      }

      this.attrs[0] = -127;
   }

   /**
    * Path fields are copied only while flag 1048576 is set, and only types 0, 16 and 2 keep an
    * extra attribute, so restoreState must mirror exactly these choices.
    */
   public void saveState() {
      this.savedState[0] = this.animIndex;
      this.savedState[1] = this.paletteIndex;
      this.savedState[2] = this.flags;
      this.savedState[3] = this.posX;
      this.savedState[4] = this.posY;
      this.savedState[5] = this.delay;
      this.savedState[6] = this.dirIndex;
      this.savedState[7] = this.phase;
      this.savedState[8] = this.health;
      this.savedParams[0] = this.attrs[0];
      // Some actors have a one-slot attrs array, so slot 1 is guarded.
      if (this.attrs.length > 1) {
         this.savedParams[1] = this.attrs[1];
      }

      if ((this.flags & 1048576) != 0) {
         this.savedParams[2] = this.attrs[10];
         if (this.savedExtra == null) {
            this.savedExtra = new int[12];
         }

         this.savedExtra[0] = this.dataOffset;
         this.savedExtra[1] = this.moveMode;
         this.savedExtra[2] = this.segmentTicks;
         this.savedExtra[3] = this.pathTurn;
         this.savedExtra[4] = this.holdTicks;
         this.savedExtra[5] = this.targetX;
         this.savedExtra[6] = this.targetY;
         this.savedExtra[7] = this.stepDX;
         this.savedExtra[8] = this.stepDY;
         this.savedExtra[9] = this.subX;
         this.savedExtra[10] = this.subY;
      }

      // Type 0 keeps attrs[9] and attrs[7], type 16 its attrs[14] fire value from initState, type
      // 2 its attrs[7]; the same savedParams[3] slot holds different data per type.
      if (this.typeId == 0) {
         this.savedParams[3] = this.attrs[9];
         this.savedParams[4] = this.attrs[7];
      } else if (this.typeId == 16) {
         this.savedParams[3] = this.attrs[14];
      } else if (this.typeId == 2) {
         this.savedParams[3] = this.attrs[7];
      }

   }

   /**
    * Rebuilds the actor from the last saveState, then calls initState(true) to redo the derived
    * state; health is put back last because initState overwrites it.
    */
   public void restoreState() {
      // Clearing both links lets linkToGrid in initState link the actor again; with a stale link
      // left, its guard would skip the link.
      if (this.typeId != 10) {
         this.nextInCell = null;
         this.prevInCell = null;
      }

      // A type 25 at anim 2 or 4 made the false tile call at the end of its path; this matching
      // true call over its current bounds runs before the saved position replaces them.
      if (this.typeId == 25 && (this.animIndex == 2 || this.animIndex == 4)) {
         short[] bounds = this.getBounds();
         GameScreen.setTileFlagsInArea(bounds[0], bounds[1], bounds[2], bounds[3], 6, true);
      }

      this.animIndex = this.savedState[0];
      this.paletteIndex = this.savedState[1];
      this.flags = this.savedState[2];
      this.posX = (short)this.savedState[3];
      this.posY = (short)this.savedState[4];
      this.delay = this.savedState[5];
      this.dirIndex = this.savedState[6];
      this.phase = this.savedState[7];
      this.attrs[0] = this.savedParams[0];
      if (this.attrs.length > 1) {
         this.attrs[1] = this.savedParams[1];
      }

      if ((this.flags & 1048576) != 0) {
         this.attrs[10] = this.savedParams[2];
         this.dataOffset = this.savedExtra[0];
         this.moveMode = (byte)this.savedExtra[1];
         this.segmentTicks = (short)this.savedExtra[2];
         this.pathTurn = (byte)this.savedExtra[3];
         this.holdTicks = (short)this.savedExtra[4];
         this.targetX = this.savedExtra[5];
         this.targetY = this.savedExtra[6];
         this.stepDX = this.savedExtra[7];
         this.stepDY = this.savedExtra[8];
         this.subX = this.savedExtra[9];
         this.subY = this.savedExtra[10];
      } else {
         this.dataOffset = -8;
         this.segmentTicks = 0;
         this.holdTicks = 0;
      }

      if (this.typeId == 0) {
         this.attrs[9] = this.savedParams[3];
         this.attrs[7] = this.savedParams[4];
      } else if (this.typeId == 16) {
         this.attrs[14] = this.savedParams[3];
      } else if (this.typeId == 2) {
         this.attrs[7] = this.savedParams[3];
      }

      // Runs after every field is restored, so per-type setup sees the restored anim, flags and
      // phase.
      this.initState(true);
      this.health = this.savedState[8];
      // A live, enlisted type 3 goes back into pendingList unless attrs[15] is 1, matching what
      // message 1 does.
      if (this.typeId == 3 && this.phase == 0 && (this.flags & 8) != 0) {
         if (this.attrs[15] != 1) {
            pendingList.addElement(this);
         }
      }

   }

   /**
    * Builds a new actor of this type at (x, y) with copies of attrs and the relative hit box, then
    * initializes it as fresh, which converts the box to map coordinates unless extraFlags holds
    * 32.
    */
   public final Actor cloneAt(short x, short y, int extraFlags, int anim) {
      Actor copy = new Actor();
      copy.sourceId = -1;
      copy.typeId = this.typeId;
      // The new actor starts with flags 0, so only extraFlags survive; spawnProjectile passes 520,
      // which includes flag 8, so initState enlists the clone.
      copy.flags |= extraFlags;
      copy.setIndex = this.setIndex;
      copy.animIndex = anim;
      copy.dirIndex = this.dirIndex;
      copy.posX = x;
      copy.posY = y;
      int length;
      if ((length = this.attrs.length) > 0) {
         copy.attrs = new short[length];
         System.arraycopy(this.attrs, 0, copy.attrs, 0, length);
      }

      // The box is copied before initState adds x and y, so the source actor's box is left
      // unchanged.
      copy.hitBox = new short[4];
      System.arraycopy(this.hitBox, 0, copy.hitBox, 0, 4);
      copy.initState(false);
      return copy;
   }

   /**
    * Type 6 goes to GameScreen.idleSprites and marks its area with tile bit 32, which paint then
    * uses to hide actors standing there; type 10 goes to objectiveList and all others to
    * activeSprites.
    */
   public void enlist() {
      this.flags |= 8;
      
      Vector list;
      if (this.typeId == 6) {
         list = GameScreen.idleSprites;
         GameScreen.setTileFlagsInRect(this.getBounds(), 32, false);
      } else if (this.typeId == 10) {
         list = GameScreen.objectiveList;
      } else {
         list = GameScreen.activeSprites;
      }

      // The contains check keeps repeated calls from adding duplicates.
      if (!list.contains(this)) {
         list.addElement(this);
      }

   }

   /**
    * Clears flag 8 and removes the actor from the list enlist chose for its type.
    */
   public void removeFromList() {
      this.flags &= ~8;
      if (this.typeId == 6) {
         GameScreen.setTileFlagsInRect(this.getBounds(), 32, true);
         GameScreen.moved = true;
         GameScreen.idleSprites.removeElement(this);
         
         // The area just released may overlap other idle sprites, so each remaining one that
         // overlaps this box marks its own area again.
         for(int i = 0; i < GameScreen.idleSprites.size(); ++i) {
            Actor other = (Actor)GameScreen.idleSprites.elementAt(i);
            if (GameScreen.overlaps(this.hitBox, other.getBounds())) {
               GameScreen.setTileFlagsInRect(other.getBounds(), 32, false);
            }
         }
      } else if (this.typeId == 10) {
         GameScreen.objectiveList.removeElement(this);
      } else {
         GameScreen.activeSprites.removeElement(this);
      }

   }

   /**
    * Pushes the actor onto the front of its cell's list in GameScreen.cellGrid and clears 0x8000.
    */
   public final void linkToGrid() {
      Actor head = GameScreen.cellGrid[this.gridRow][this.gridCol];
      // An actor with either link set or already at the head counts as linked, so a second call
      // leaves the list unchanged.
      if (this.prevInCell == null && this.nextInCell == null && this != head) {
         this.nextInCell = head;
         this.prevInCell = null;
         if (head != null) {
            head.prevInCell = this;
         }

         GameScreen.cellGrid[this.gridRow][this.gridCol] = this;
      }

      this.flags &= ~0x8000;
   }

   /**
    * Must be called while gridRow and gridCol still name the old cell, since the head check and
    * replacement use them; updateCell changes them only afterwards.
    */
   public final void unlinkFromGrid() {
      Actor prevNode = this.prevInCell;
      Actor nextNode = this.nextInCell;
      this.prevInCell = null;
      this.nextInCell = null;
      
      if (nextNode != null) {
         nextNode.prevInCell = prevNode;
      }

      // With no previous node the actor is either the head, whose slot passes to the next node, or
      // not in this list at all, in which case the cell is left alone.
      if (prevNode != null) {
         prevNode.nextInCell = nextNode;
      } else if (this == GameScreen.cellGrid[this.gridRow][this.gridCol]) {
         GameScreen.cellGrid[this.gridRow][this.gridCol] = nextNode;
      }

      // Bit 0x8000 is the same bit linkToGrid clears. initState skips linking while it is set.
      this.flags |= 0x8000;
   }

   /**
    * Acts only in phase 0, so repeated deaths are ignored. The flag picks between two outcomes per
    * type, for example freeing versus killing for type 3 and clearing versus blowing up for type
    * 5.
    */
   public final void die(boolean flag) {
      // Pauses the game first; the type-3 freed branch unpauses again.
      if (this.phase == 0) {
         GameScreen.paused = true;
         
         // Different behavior based on actor type
         switch(this.typeId) {
            // Types 1 and 22 skip to the tail after the switch, which clears flag 1024 and sets
            // phase 1.
            case 1:
            case 22:
               break;
            case 2:
               // Only a type 2 with a negative slot and positive health is counted; it returns
               // without changing phase.
               if (((Unit)this).slot < 0 && this.health > 0) {
                  ++captivesFreed;
                  this.flags &= ~1024;
                  this.enlist();
                  // The message number is 30 + slot - 1, so slot -1 shows message 28.
                  GameScreen.showMessage(30 + ((Unit)this).slot - 1, (byte)1, 0);
                  return;
               }
               return;
               
            // Both outcomes add the actor to activeList, relay message 2 and enlist it so update
            // keeps running.
            case 3:
               if (!activeList.contains(this)) {
                  activeList.addElement(this);
               }

               // The counter raised in initState is lowered only for a killed actor, and never
               // below zero.
               if (!flag && GameScreen.counters[6] > 0) {
                  --GameScreen.counters[6];
               }

               // Bit 65536 makes update wait until both linked enemies in attrs[13] and attrs[14]
               // are gone; anim base 50 comes from delay.
               if (flag) {
                  this.flags |= 65536;
                  this.flags &= ~1024;
                  this.delay = 50;
                  this.setDirection(this.delay, this.dirIndex);
                  GameScreen.paused = false;
               } else {
                  // Two nudges push the body up to 8 pixels away from walls, then anim base 582 is
                  // applied.
                  this.phase = -1;
                  this.nudge();
                  this.nudge();
                  this.setDirection(582, this.dirIndex);
                  // A death ends the stage when attrs[15] is 1, or when GameScreen.flags[18] is
                  // positive and 10 or more have died; otherwise an off-screen death adds a
                  // waypoint there.
                  if (this.attrs[15] == 1) {
                     GameScreen.setStage(this, -1);
                  } else if (GameScreen.flags[18] > 0 && hostagesKilled >= 10) {
                     GameScreen.setStage(this, -1);
                  } else if (!GameScreen.containsPoint(GameScreen.viewBounds, this.posX, this.posY)) {
                     GameScreen.addWaypoint(this.posX, this.posY, 19);
                  }
               }

               this.relay(2, this.sourceId);
               pendingList.removeElement(this);
               this.enlist();
               return;
            // The counter is lowered whichever outcome follows.
            case 5:
               if (!activeList.contains(this)) {
                  activeList.addElement(this);
               }

               this.flags &= ~1024;
               --bombsLeft;
               // The true branch stops the countdown bit 262144 set by message 9, shows frame 1
               // and relays five messages; message 24 appears while others remain and 40 after the
               // last.
               if (flag) {
                  this.flags &= ~262144;
                  this.phase = 1;
                  this.animIndex = 1;
                  this.relay(5, this.sourceId);
                  this.relay(2, this.sourceId);
                  this.relay(1, this.sourceId);
                  this.relay(3, this.sourceId);
                  this.relay(9, this.sourceId);
                  if (bombsLeft > 0) {
                     GameScreen.showMessage(24, (byte)1, 0);
                     return;
                  }

                  GameScreen.showMessage(40, (byte)1, 0);
                  return;
               }

               // The false branch spawns an explosion, kills the object linked in attrs[9] with
               // the same false outcome and ends the stage.
               this.phase = -1;
               this.flags |= 0x8000;
               this.spawnProjectile(this.dirIndex, this.posX, this.posY, this.typeId, (byte)0, true);
               if (this.attrs[9] >= 0) {
                  GameScreen.objects[this.attrs[9]].die(false);
               }

               GameScreen.setStage(this, -1);
               return;
            // The phase follows the flag, so calls with alternating flags switch the actor back
            // and forth.
            case 7:
               this.phase = flag ? 1 : 0;
               this.unlinkFromGrid();
               this.relay(5, this.sourceId);
               if (flag) {
                  this.relay(1, this.sourceId);
                  this.relay(2, this.sourceId);
                  this.relay(8, this.sourceId);
                  this.relay(9, this.sourceId);
                  this.relay(4, this.sourceId);
                  this.relay(3, this.sourceId);
                  GameScreen.playTrack(11);
               }

               // Steps one anim forward for true and one back for false, so the two states must
               // use adjacent anims.
               this.animIndex += flag ? 1 : -1;
               this.setFrame(this.animIndex);
               short[] bounds = this.getBounds();
               // Applies tile bit 16 over the bounds with the same flag value as the new phase.
               GameScreen.setTileFlagsInArea(bounds[0], bounds[1], bounds[2], bounds[3], 16, flag);
               return;
            // A non-negative attrs[10] is written to GameScreen.flags[21] before the state change.
            case 11:
               if (this.attrs[10] != -1) {
                  GameScreen.flags[21] = this.attrs[10];
                  GameScreen.setState((byte)3, 20);
               }

               this.flags &= ~1024;
               this.phase = 1;
               return;
            case 17:
               GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 6, true);
               break;
            // Type 19 uses ammo slot 0 and type 20 slot 1, and the message is 25 plus that slot.
            case 19:
            case 20:
               int slotOffset = this.typeId - 19;
               this.unlinkFromGrid();
               this.phase = 1;
               GameScreen.showMessage(25 + slotOffset, (byte)1, 0);
               // Adds two and caps at 9, so 8 becomes 9.
               Unit.ammo[slotOffset] += 2;
               if (Unit.ammo[slotOffset] > 9) {
                  Unit.ammo[slotOffset] = 9;
               }

               GameScreen.updateMenu(2, slotOffset, Unit.ammo[slotOffset]);
               this.relay(1, this.sourceId);
               return;
            // Clears bits 16 and 8 on the flag word directly, without removeFromList, then saves
            // with this actor's id.
            case 21:
               this.flags &= ~16;
               this.flags &= ~8;
               GameScreen.saveGame(this.sourceId);
               GameScreen.showMessage(27, (byte)1, 0);
               return;
            default:
               return;
         }

         // Reached by types 1, 17 and 22.
         this.flags &= ~1024;
         this.phase = 1;
      }

   }

   /**
    * The low 8 bits of damage are the amount; bit 1024 means no health loss and bit 2048 forces
    * death where the type checks it. Example: 2048 | 50 gives amount 50 and forces a type 5 to
    * die.
    */
   public void takeDamage(Actor attacker, int damage) {
      if (this.health > 0) {
         scratch = damage;
         // The full damage word is kept in the static scratch so later checks can read its bits.
         int amount = damage & 255;
         // With cheat 1 on, types 3 and 5 skip their own rules and fall through to the generic
         // checks below.
         if (!GameScreen.isCheatOn(1)) {
            if (this.typeId == 3) {
               if ((scratch & 1024) != 1024) {
                  if ((scratch & 3072) == 0) {
                     GameScreen.addEffect(0, this.posX, (short)(this.posY - 16), 0);
                  }

                  // Type 3 loses the amount only while on a mode-10 path (attrs[11] 10 with a path
                  // id); otherwise any hit without bit 1024 drops it to zero.
                  if (this.attrs[11] == 10 && this.attrs[10] >= 0) {
                     this.health -= amount;
                  } else {
                     this.health = 0;
                  }
               }

               // A freed actor (phase 1 or bit 65536) goes back to phase 0 and an anim 50 lower
               // before die runs, because die only acts in phase 0.
               if (this.health <= 0) {
                  if (this.phase == 1 || (this.flags & 65536) == 65536) {
                     this.phase = 0;
                     this.animIndex -= 50;
                     this.flags &= ~65536;
                  }

                  this.flags |= 16777216;
                  ++hostagesKilled;
                  this.die(false);
               }

               return;
            }

            // Type 5 loses the amount unless bit 1024 is set, and dies at zero or when bit 2048 is
            // set.
            if (this.typeId == 5) {
               if ((scratch & 1024) != 1024) {
                  this.health -= amount;
               }

               if (this.health <= 0 || 0 != (scratch & 2048)) {
                  this.die(false);
               }

               return;
            }
         }

         // Types 1 and 17 take the amount, except a type 1 whose attrs[12] points to a living type
         // 2, which takes nothing.
         if (this.typeId == 1 || this.typeId == 17) {
            if (this.typeId != 1 || this.attrs[12] < 0 || GameScreen.objects[this.attrs[12]].typeId != 2 || GameScreen.objects[this.attrs[12]].health <= 0) {
               this.health -= amount;
               if (this.health <= 0) {
                  this.removeFromList();
                  // A type 1 adds three more explosions at random offsets; nextInt() % 30 is
                  // between -29 and 29, so they land within 29 pixels on each axis.
                  this.spawnProjectile(0, this.posX, this.posY, this.typeId, (byte)0, true);
                  if (this.typeId == 1) {
                     this.spawnProjectile(0, (short)(this.posX + GameScreen.random.nextInt() % 30), (short)(this.posY + GameScreen.random.nextInt() % 30), this.typeId, (byte)0, true);
                     this.spawnProjectile(0, (short)(this.posX + GameScreen.random.nextInt() % 30), (short)(this.posY + GameScreen.random.nextInt() % 30), this.typeId, (byte)0, true);
                     this.spawnProjectile(0, (short)(this.posX + GameScreen.random.nextInt() % 30), (short)(this.posY + GameScreen.random.nextInt() % 30), this.typeId, (byte)0, true);
                  } else {
                     this.unlinkFromGrid();
                  }

                  this.die(true);
                  return;
               }

               return;
            }
         } else if (this.typeId == 25) {
            if (0 != (scratch & 2048)) {
               this.health = 0;
            } else {
               --this.health;
            }

            // At zero it shows frame 3, sets bit 64, clears 1024, and handles each linked rider in
            // attrs[12..15].
            if (this.health <= 0) {
               this.setFrame(3);
               this.flags |= 64;
               this.flags &= ~1024;
               
               for(int i = 12; i <= 15; ++i) {
                  if (this.attrs[i] >= 0) {
                     Actor rider;
                     if ((rider = GameScreen.objects[this.attrs[i]]).typeId == 16) {
                        // Clears bits 8, 128 and 512. Riders marked with 524288 pass the hit on.
                        rider.flags &= ~(8 | 128 | 512);
                     } else if ((rider.flags & 524288) != 0) {
                        rider.flags &= ~128;
                        rider.takeDamage(attacker, amount);
                     }
                  }
               }

               return;
            }
         }

      }
   }

   /**
    * Forwards a message to the object whose id is in attrs[message]; ids below zero, and the id
    * equal to sender, are skipped so a message does not bounce straight back.
    */
   public final void relay(int message, int sender) {
      if (message < this.attrs.length) {
         short targetId;
         // Example: with attrs[3] = 12, message 3 calls objects[12].handleMessage(3, sender,
         // this.sourceId).
         if ((targetId = this.attrs[message]) >= 0 && sender != targetId) {
            GameScreen.objects[targetId].handleMessage(message, sender, this.sourceId);
            // Message 1 fires once per link: the id is erased after it is sent.
            if (message == 1) {
               this.attrs[message] = -1;
            }
         }
      }

   }

   /**
    * After the case runs, every message except 3 is relayed onward with the same sender, which is
    * how chains of linked objects react in turn.
    */
   public void handleMessage(int message, int sender, int origin) {
      switch(message) {
         // Message 1 has a separate effect for each of types 2, 22, 25/26, 3, 28 and 11; all but
         // types 2 and 11 then enlist and set bit 512.
         case 1: {
            if (this.typeId == 2) {
               this.die(true);
               this.relay(3, this.sourceId);
            } else {
               // Type 22 starts a scripted sequence at attrs[7]: it sets GameScreen.target, places
               // itself 88 and 90 pixels from the camera origin, loads the sequence rows into
               // GameScreen.boxes and switches to state 4.
               if (this.typeId == 22) {
                  GameScreen.target = this;
                  short sequence;
                  if ((sequence = this.attrs[7]) >= 0) {
                     // 88 and 90 are half of the 176-by-180 area drawFrame clips non-absolute
                     // sprites to.
                     this.posX = (short)(GameScreen.cameraX + 88);
                     this.posY = (short)(GameScreen.cameraY + 90);
                     GameScreen.boxes = GameScreen.animSequences[sequence];
                     GameScreen.scriptStep = 0;
                     GameScreen.setState((byte)4, -1);
                     GameScreen.endReached = false;
                     
                     Unit unit = Unit.head;
                     
                     // Each row holds an object id in column 0 and receives a start position in
                     // columns 2 and 3. Bit 0x8000 of the id marks a row as skipped, and is
                     // cleared first so a sequence can be played again.
                     for(int i = 0; i < GameScreen.boxes.length; ++i) {
                        GameScreen.boxes[i][0] &= ~0x8000;
                        Actor member;
                        // Rows naming a player unit (type 2 with slot 0 or more) are handed the
                        // live units from Unit.head in order; once the units run out, the
                        // remaining rows are skipped. Rows whose member is dead are skipped too.
                        if ((member = GameScreen.objects[GameScreen.boxes[i][0]]).typeId == 2 && ((Unit)member).slot >= 0) {
                           if (unit == null) {
                              GameScreen.boxes[i][0] |= 0x8000;
                              continue;
                           }

                           GameScreen.boxes[i][0] = unit.sourceId;
                           member = unit;
                           unit = unit.next;
                        } else if (member.health <= 0) {
                           GameScreen.boxes[i][0] |= 0x8000;
                        }

                        GameScreen.boxes[i][2] = member.posX;
                        GameScreen.boxes[i][3] = member.posY;
                     }

                     // Every type-14 actor in activeSprites is taken out of the cell grid.
                     for(int i = 0; i < GameScreen.activeSprites.size(); ++i) {
                        Actor sprite;
                        if ((sprite = (Actor)GameScreen.activeSprites.elementAt(i)).typeId == 14) {
                           sprite.unlinkFromGrid();
                        }

                        GameScreen.flags[2] = 0;
                     }

                     GameScreen.flags[2] = 0;
                  }
               } else if (this.typeId == 25 || this.typeId == 26) {
                  for(int i = 12; i <= 15; ++i) {
                     Actor rider;
                     if (this.attrs[i] >= 0 && (rider = GameScreen.objects[this.attrs[i]]) != null && rider.typeId == 0 && rider.animIndex != 89) {
                        rider.handleMessage(9, rider.sourceId, rider.sourceId);
                     }
                  }
               } else if (this.typeId == 3) {
                  if (!pendingList.contains(this) && this.attrs[15] != 1) {
                     pendingList.addElement(this);
                  }
               } else if (this.typeId == 28) {
                  GameScreen.currentPanel = this;
                  if (9 == this.attrs[5]) {
                     Unit.regroup();
                  }

                  GameScreen.effectsC[0] = 0;
                  
                  // Writes -1 to effectsC slots 3, 6 and so on up to 30.
                  for(int i = 0; i < 10; ++i) {
                     GameScreen.effectsC[i * 3 + 3] = -1;
                  }
               } else if (this.typeId == 11) {
                  this.flags |= 16;
                  return;
               }

               this.enlist();
               this.flags |= 512;
            }

            // Applies one step of velocity with no collision checks.
            this.move(false, false);
            // Types 19 and 20 return here, so they never relay message 1.
            if (this.typeId != 19 && this.typeId != 20) {
               break;
            }
            return;
         }
         // Messages 2 and 8 both take the actor out of its list and clear bits 512 and 8.
         case 2:
         case 8:
            this.flags &= ~512;
            this.flags &= ~8;
            this.removeFromList();
            // Message 8 is rewritten to 2 so that it travels onward as message 2.
            message = 2;
            if (this.typeId == 6) {
               this.relay(3, this.sourceId);
               this.relay(1, this.sourceId);
            } else if (this.typeId == 28 && GameScreen.currentPanel == this) {
               GameScreen.currentPanel = null;
               GameScreen.updateMenu(7, 0, 0);
            }
            break;
         // Sets bit 16; types 3, 22 and 28 run message 1 on themselves, and type 3 also runs
         // message 9. Message 3 is not relayed further.
         case 3:
            this.flags |= 16;
            if (this.typeId == 3 || this.typeId == 22 || this.typeId == 28) {
               this.handleMessage(1, this.sourceId, this.sourceId);
            }

            if (this.typeId == 3) {
               this.handleMessage(9, this.sourceId, this.sourceId);
            }
            break;
         // Adds a waypoint at the actor's position with kind -1.
         case 4:
            GameScreen.addWaypoint(this.posX, this.posY, -1);
            break;
         case 5:
            this.die(true);
            break;
         // For type 5 this sets the countdown bit 262144, which drains health one point per tick
         // in update, and returns without relaying; type 3 turns on path following.
         case 9:
            if (this.typeId == 5) {
               this.flags |= 262144;
               return;
            }

            if (this.typeId == 3) {
               this.flags |= 1048576;
            }
            break;
         default:
            break;
      }

      // Uses the possibly rewritten message, so messages 2 and 8 both go on as 2.
      if (message != 3) {
         this.relay(message, sender);
      }

   }

   /**
    * Restarts the animation at step 0 and shows its first frame; a negative current animIndex
    * makes the call do nothing.
    */
   public final void setFrame(int anim) {
      if (this.animIndex >= 0) {
         this.atFrameEnd = false;
         this.animIndex = anim;
         this.frameStep = 0;
         short start = animTable[this.setIndex][this.animIndex];
         this.frameNo = frameIds[this.setIndex][start + this.frameStep] & 255;
      }

   }

   /**
    * Turns an eight-way direction into an anim offset added to base & 127, setting flag 1 when the
    * sprite must be mirrored. Higher bits of base pick the layout; an unchanged anim does not
    * restart.
    */
   public final void setDirection(int base, int dir) {
      int previous = this.animIndex;
      // Bit 1024: a single anim for every direction.
      if ((base & 1024) != 0) {
         dir = 0;
      } else if ((base & 512) != 0) {
         if ((dir >>= 1) > 1) {
            dir = 3 - dir;
            this.flags |= 1;
         } else {
            this.flags &= ~1;
         }
      } else if ((base & 2048) != 0) {
         this.flags &= ~1;
         if (dir == 6) {
            dir = 2;
            this.flags |= 1;
         } else if (dir != 0 && dir != 2) {
            return;
         }

         dir >>= 1;
      } else if (dir >= 5) {
         if ((base & 256) != 0) {
            if (dir >= 7) {
               dir = 12 - dir;
               this.flags |= 1;
            } else {
               this.flags &= ~1;
            }
         } else {
            dir = 8 - dir;
            this.flags |= 1;
         }
      } else {
         this.flags &= ~1;
      }

      // Example: base 55 with direction 6 gives offset 2 mirrored, so anim 57.
      this.animIndex = (base & 127) + dir;
      if (previous != this.animIndex) {
         this.setFrame(this.animIndex);
      }

   }

   /**
    * Sets anim, step and position directly without updating atFrameEnd; paint uses it to copy a
    * type-3 actor's pose onto GameScreen.fixedSprite.
    */
   public void setAnimation(int anim, int frame, int x, int y) {
      // A negative frame is replaced by a fixed positive count before the modulo.
      if (frame < 0) {
         frame = 575769600;
      }

      short start = animTable[this.setIndex][anim];
      // The step wraps by the anim length: frame 10 in a four-step anim gives step 2.
      int step = frame % (animTable[this.setIndex][anim + 1] - start);
      this.frameNo = frameIds[this.setIndex][start + step] & 255;
      this.frameStep = step;
      this.animIndex = anim;
      this.posX = (short)x;
      this.posY = (short)y;
      // A type-3 pose on anim 70 or 71 marks the actor dead with health 0, bit 16777216 and phase
      // -1.
      if (this.typeId == 3 && (this.animIndex == 70 || this.animIndex == 71)) {
         this.health = 0;
         this.flags |= 16777216;
         this.phase = -1;
      }

   }

   /**
    * Returns the hit box in map coordinates inside the shared boxBuffer, adding the position only
    * when flag 32 keeps the box relative.
    */
   public short[] getBounds() {
      if ((this.flags & 32) == 0) {
         boxBuffer[0] = this.hitBox[0];
         boxBuffer[2] = this.hitBox[2];
         boxBuffer[1] = this.hitBox[1];
         boxBuffer[3] = this.hitBox[3];
      } else {
         boxBuffer[0] = (short)(this.posX + this.hitBox[0]);
         boxBuffer[2] = (short)(this.posX + this.hitBox[2]);
         boxBuffer[1] = (short)(this.posY + this.hitBox[1]);
         boxBuffer[3] = (short)(this.posY + this.hitBox[3]);
      }

      return boxBuffer;
   }

   /**
    * After advanceFrame, a "break pathing" goes on to path following or velocity; a plain break
    * from the switch (types 3 and 5) runs only the countdown block and returns; a return skips
    * both.
    */
   public void update() {
      this.advanceFrame();
      pathing: {
         switch(this.typeId) {
            case 1:
               // Anims 16 and 17 play once and then fall back to 14 and 15.
               if (this.atFrameEnd) {
                  if (this.animIndex == 16) {
                     this.setFrame(14);
                  } else if (this.animIndex == 17) {
                     this.setFrame(15);
                  }
               }

               // A dead type 1 keeps spawning an explosion at a random offset within 29 pixels
               // every tick.
               if (this.health <= 0) {
                  int offsetX = GameScreen.random.nextInt() % 30;
                  int offsetY = GameScreen.random.nextInt() % 30;
                  this.spawnProjectile(0, (short)(this.posX + offsetX), (short)(this.posY + offsetY), this.typeId, (byte)0, true);
               }
               break pathing;
            case 3:
               // Waits in phase 1 until GameScreen.overlayState is 0, then notifies its links and
               // leaves activeList.
               if (this.phase == 1) {
                  if (GameScreen.overlayState == 0) {
                     this.relay(1, this.sourceId);
                     this.relay(3, this.sourceId);
                     this.relay(9, this.sourceId);
                     this.flags &= ~8;
                     activeList.removeElement(this);
                  }
                  break pathing;
               }

               // Any other phase, such as -1 after death, drops the actor from its list and
               // pendingList and stops.
               if (this.phase != 0) {
                  this.flags &= ~8;
                  pendingList.removeElement(this);
                  return;
               }

               // On a mode-10 path the actor skips the rest and goes straight to path following.
               if (this.attrs[10] >= 0 && this.attrs[11] == 10) {
                  break pathing;
               }

               // Anim base 596 plays once and then turns into base 594.
               if (this.delay == 596 && this.atFrameEnd) {
                  this.setDirection(594, this.dirIndex);
               }

               // Bit 65536 means freed but still guarded; the loop stops at the first of slots 13
               // and 14 that links a living enemy.
               if ((this.flags & 65536) == 65536) {
                  int slot;
                  Actor linked;
                  // Look for a living enemy still linked in attrs[13] or attrs[14]
                  for(slot = 13; slot <= 14 && (this.attrs[slot] < 0 || (linked = (Enemy)GameScreen.objects[this.attrs[slot]]) == null || linked.health <= 0); ++slot) {
                  }

                  // No living guard is left (slot reached 15): the actor enters phase 1, pauses
                  // the game and lowers hostagesLeft; message 23 or 41 is shown unless attrs[11]
                  // is 10.
                  if (slot > 14) {
                     this.phase = 1;
                     this.delay = 50;
                     this.setDirection(this.delay, this.dirIndex);
                     GameScreen.paused = true;
                     --hostagesLeft;
                     if (this.attrs[11] != 10) {
                        if (hostagesLeft > 0) {
                           GameScreen.showMessage(23, (byte)1, 0);
                        } else {
                           GameScreen.showMessage(41, (byte)1, 0);
                        }
                     }
                  }
               }
               break;
            case 5:
               break;
            case 7:
               return;
            // Type 14 is a shot made by spawnProjectile; delay is lowered first, and anim picks
            // the stage: 9 and 0 explosions, 8 fuse, 1 thrown, 3 lobbed.
            case 14: {
               --this.delay;
               // Anim 9 ends by switching to the explosion anim 0, clearing bit 512 and setting
               // GameScreen.flags[2] to 1.
               if (this.animIndex == 9) {
                  if (this.atFrameEnd) {
                     this.setFrame(0);
                     this.flags &= ~512;
                     GameScreen.flags[2] = 1;
                  }

                  return;
               }

               // frameStep equals 1 only once per pass of the anim, so GameScreen.explode runs
               // once; at the end the shot leaves the grid and its list.
               if (this.animIndex == 0) {
                  // This check is not tied to atFrameEnd, so an anim 0 long enough to loop would
                  // explode again.
                  if (this.frameStep == 1) {
                     GameScreen.explode(this);
                  }

                  if (this.atFrameEnd) {
                     this.unlinkFromGrid();
                     this.removeFromList();
                     GameScreen.flags[2] = 0;
                     GameScreen.flags[7] = 1;
                  }

                  return;
               }

               // attrs[5] is the fuse length in ticks: -1 for explosions spawned directly, 0 for
               // shots from a type 2 and 20 otherwise; when it passes below zero the shot
               // explodes.
               if (this.animIndex == 8) {
                  --this.attrs[5];
                  if (this.attrs[5] < 0) {
                     GameScreen.playTrack(15);
                     if (this.attrs[1] == 1) {
                        this.setFrame(9);
                        return;
                     }

                     this.setFrame(0);
                  }

                  return;
               }

               // turn is the direction two steps around the circle, to the side the launch
               // velocity leaned toward.
               if (this.animIndex == 1) {
                  byte turn;
                  if (this.dirIndex <= 4 && this.dirIndex != 0) {
                     turn = wrapDir(this.dirIndex, -2);
                  } else {
                     turn = wrapDir(this.dirIndex, 2);
                  }

                  // When the countdown passes zero the shot snaps to its target, stops and starts
                  // the fuse anim 8.
                  if (this.delay < 0) {
                     this.posX = (short)this.targetX;
                     this.posY = (short)this.targetY;
                     this.velX = 0;
                     this.velY = 0;
                     this.setFrame(8);
                     break pathing;
                  }

                  // Most ticks remove one turn step from the velocity, undoing the sideways push
                  // added at launch.
                  if (this.delay - 1 != 0) {
                     this.velX -= stepX[turn];
                     this.velY -= stepY[turn];
                     break pathing;
                  }

                  // When delay is 1, velocity is replaced by four steps in the facing direction.
                  if (this.delay - 1 == 0) {
                     this.velX = (byte)(2 * stepX[this.dirIndex] + (stepX[this.dirIndex] << 1));
                     this.velY = (byte)(2 * stepY[this.dirIndex] + (stepY[this.dirIndex] << 1));
                  }
                  break pathing;
               }

               // Remaining anims, such as lobbed anim 3, fly until the low half of delay reaches
               // zero and then land exactly on the target.
               boolean landed = false;
               if ((this.delay & 0xffff) == 0) {
                  landed = true;
                  this.posX = (short)this.targetX;
                  this.posY = (short)this.targetY;
               }

               if (!landed) {
                  // Low half of delay counts down the flight, high half holds the total steps
                  int arcY = this.posY + 28 * (this.delay & 0xffff) / ((this.delay & -65536) >> 16);
                  // Example: with 10 total steps and 5 left the test point is 28 * 5 / 10 = 14
                  // pixels below posY, undoing the lift the shot was spawned with. Shots owned by
                  // a type 2 skip this wall test.
                  if (GameScreen.objects[this.attrs[6]].typeId != 2 && GameScreen.traceLine(this.posX, arcY, this.posX + this.velX, arcY + this.velY, 6, 55, GameScreen.traceEnd)) {
                     this.posX = (short)GameScreen.traceEnd[0];
                     this.posY = (short)GameScreen.traceEnd[1];
                     landed = true;
                  }
               }

               // Hitting a living type-0 actor ends the flight, unless that actor is the owner in
               // attrs[6].
               if (!landed) {
                  for(int i = 0; i < GameScreen.activeSprites.size(); ++i) {
                     Actor sprite;
                     if ((sprite = (Actor)GameScreen.activeSprites.elementAt(i)).health > 0 && sprite.typeId == 0 && GameScreen.containsPoint(sprite.getBounds(), this.posX, this.posY) && this.attrs[6] != sprite.sourceId) {
                        landed = true;
                        break;
                     }
                  }
               }

               // Units stop the shot only when the owner is not a type 2 and the head unit is not
               // in mode 8; the walk ends at the first unit with no health.
               if (!landed && GameScreen.objects[this.attrs[6]].typeId != 2 && Unit.head != null && Unit.head.mode != 8) {
                  for(Unit unit = Unit.head; unit != null && unit.health > 0; unit = unit.next) {
                     if (GameScreen.containsPoint(unit.getBounds(), this.posX, this.posY)) {
                        landed = true;
                        break;
                     }
                  }
               }

               if (landed) {
                  GameScreen.playTrack(15);
                  this.setFrame(0);
                  return;
               }
               break pathing;
            }
            // Picked up when the head unit's position lies inside the bounds.
            case 19:
            case 20:
               if (Unit.head != null && GameScreen.containsPoint(this.getBounds(), Unit.head.posX, Unit.head.posY)) {
                  this.die(true);
               }
               break pathing;
            case 25:
               // Anim 3 switches to palette 1 at step 3 and settles on anim 4, dropping bit 8, at
               // its end; anim 2 is a still state.
               if (this.animIndex == 3) {
                  if (this.frameStep == 3) {
                     this.paletteIndex = 1;
                  }

                  if (this.atFrameEnd) {
                     this.setFrame(4);
                     this.flags &= ~8;
                  }

                  return;
               }

               if (this.animIndex == 2) {
                  return;
               }
               break pathing;
            // Type 26 checks its riders and the platform named in attrs[6].
            case 26: {
               // Once no type-0 rider is alive, bits 1024 and 8 are cleared.
               if ((this.flags & 1024) != 0) {
                  int alive = 0;

                  for(int i = 12; i <= 15; ++i) {
                     Actor rider;
                     if (this.attrs[i] >= 0 && (rider = GameScreen.objects[this.attrs[i]]).typeId == 0 && rider.health > 0) {
                        ++alive;
                     }
                  }

                  if (alive <= 0) {
                     this.flags &= ~(1024 | 8);
                  }
               }

               Actor platform;
               if (this.attrs[6] >= 0 && (platform = GameScreen.objects[this.attrs[6]]) != null) {
                  // The bottom edge is read before platform.getBounds, since both calls return the
                  // shared boxBuffer.
                  short bottom = this.getBounds()[3];
                  short[] area;
                  short top = (area = platform.getBounds())[1];
                  if (GameScreen.containsPoint(area, this.posX, this.posY)) {
                     Unit.ready = true;
                  } else {
                     Unit.ready = false;
                     // When this actor's bottom edge is above the platform's top and the platform
                     // lacks bit 64, the bit is set once and every object standing in the platform
                     // area loses bit 128.
                     if (bottom < top && (platform.flags & 64) == 0) {
                        platform.flags |= 64;

                        for(int i = 0; i < GameScreen.objects.length; ++i) {
                           Actor other = GameScreen.objects[i];
                           if (GameScreen.containsPoint(area, other.posX, other.posY)) {
                              other.flags &= ~128;
                           }
                        }
                     }
                  }
               }
               break pathing;
            }
            // While active, type 28 limits GameScreen.actionFlags to the allowed bits and watches
            // the condition chosen by attrs[5]; once it holds, the actor relays message 3 and
            // clears the menu.
            case 28: {
               boolean done = false;
               short[] area = this.getBounds();
               // Bits always allowed while the panel is active; cases add or remove bits from this
               // set.
               int baseActions = 136527;
               int keyMask = -1;
               if (this.attrs[6] >= 0) {
                  keyMask = keyMasks[this.attrs[6]];
               }

               // The key named by attrs[6] is consumed here each tick; without a key the mask is
               // -1.
               boolean pressed = GameScreen.consumeKey(keyMask, false);
               int allowed = baseActions | keyMask;
               boolean cursorInside = Unit.cursor != null && GameScreen.containsPoint(area, Unit.cursor.posX, Unit.cursor.posY);

               // Cases 3 and 4 end when their ammo slot is empty, else fall into case 2. Cases 14
               // and 12 fall through into 11 and 13, so their own conditions add to the cursor
               // test there.
               switch(this.attrs[5]) {
                  case 3:
                  case 4:
                     // Case 3 watches ammo slot 0 and case 4 slot 1.
                     if (Unit.ammo[0] <= 0 && 3 == this.attrs[5] || Unit.ammo[1] <= 0 && 4 == this.attrs[5]) {
                        done = true;
                        break;
                     }
                     // falls through
                  case 2:
                     if (cursorInside && pressed) {
                        done = true;
                     } else {
                        allowed &= ~keyMask;
                        if (Unit.grouped) {
                           Unit.grouped = false;
                           Unit.setModeAll((byte)2);
                        }
                     }
                     break;
                  // Case 7 ends on a key press or grouped units; otherwise it switches GameScreen
                  // to state 6 with the key mask every tick.
                  case 7:
                     if (pressed || Unit.grouped) {
                        done = true;
                        break;
                     }

                     GameScreen.setState((byte)6, keyMask);
                     break;
                  case 8:
                     if (!Unit.grouped) {
                        done = true;
                     }
                     break;
                  case 9:
                     if (Unit.state == 2) {
                        done = true;
                     }
                     break;
                  // Case 14 ends when the head unit is in mode 5, case 12 when the last target was
                  // a type 5.
                  case 14:
                     if (Unit.head != null && Unit.head.mode == 5) {
                        done = true;
                     }
                     // falls through
                  case 12:
                     if (Unit.lastTarget != null && Unit.lastTarget.typeId == 5) {
                        done = true;
                     }
                     // falls through
                  case 11:
                  case 13:
                     if (cursorInside && pressed) {
                        done = true;
                     }

                     allowed |= 26640;
                     if (Unit.state == 2) {
                        GameScreen.actionFlags |= 16384;
                     }
                     break;
                  default:
                     break;
               }

               // Bit 0x8000 is set and message 3 sent to the linked objects; the menu is cleared
               // with code 7.
               if (done) {
                  this.flags |= 0x8000;
                  this.relay(3, this.sourceId);
                  if (GameScreen.currentPanel == this) {
                     GameScreen.currentPanel = null;
                  }

                  GameScreen.updateMenu(7, 0, 0);
                  break pathing;
               }

               // The text shown is attrs[8] while the cursor is inside the area, attrs[7]
               // otherwise.
               if (cursorInside) {
                  GameScreen.updateMenu(5, 0, this.attrs[8]);
               } else {
                  GameScreen.updateMenu(5, 0, this.attrs[7]);
               }

               // Any action bit not in allowed is cleared for this tick.
               GameScreen.actionFlags &= allowed;
               break pathing;
            }
            default:
               break pathing;
         }

         // Bit 262144 drains health one point per tick until die(false); each remaining value is
         // published in GameScreen.flags[20].
         if ((this.flags & 262144) != 0) {
            --this.health;
            if (this.health <= 0) {
               this.die(false);
               return;
            }

            GameScreen.flags[20] = this.health;
         }
         return;
      }

      // Path data is GameScreen.animFrames[attrs[10]], read as 8-byte records: big-endian x in
      // bytes 0-1, y in bytes 2-3, mode in byte 4, move ticks in byte 5 and hold ticks in byte 7.
      if ((this.flags & 1048576) != 0 && this.attrs.length > 10 && this.attrs[10] >= 0) {
         byte[] path = GameScreen.animFrames[this.attrs[10]];
         // A new record is loaded only when both the move and the hold counters have run out.
         if (this.segmentTicks + this.holdTicks == 0) {
            this.dataOffset += 8;
            // Past the last record, attrs[11] equal to 1 restarts the path from record 0 on the
            // next tick; otherwise the path is dropped and the type handles its arrival.
            if (this.dataOffset >= path.length) {
               if (this.attrs[11] == 1) {
                  this.dataOffset = -8;
                  return;
               }

               // Setting attrs[10] to -1 stops path following on later ticks.
               this.attrs[10] = -1;
               this.targetX = this.posX;
               this.targetY = this.posY;
               if (this.typeId != 26 && this.typeId != 25) {
                  if (this.typeId == 3) {
                     this.die(true);
                     return;
                  }

                  if (this.typeId == 22) {
                     GameScreen.target = null;
                  }

                  return;
               }

               // Type 26 shows frame 1; type 25 shows frame 2 and makes a false tile-6 call over
               // its bounds shrunk by half a tile on each side, which restoreState later undoes
               // with a true call.
               if (this.typeId == 26) {
                  this.setFrame(1);
               } else {
                  this.setFrame(2);
                  short[] bounds = this.getBounds();
                  GameScreen.setTileFlagsInArea(bounds[0] + (GameScreen.tileSize >> 1), bounds[1] + (GameScreen.tileSize >> 1), bounds[2] - (GameScreen.tileSize >> 1), bounds[3] - (GameScreen.tileSize >> 1), 6, false);
               }

               // Riders lose 524288, except type-0 riders of a type 26. A type 25 sends each
               // living type-0 rider message 9 and dazes it toward its own bottom edge unless the
               // rider's tactic is 2 or its attrs[15] & 112 is 96.
               for(int i = 12; i <= 15; ++i) {
                  if (this.attrs[i] >= 0) {
                     Actor rider = GameScreen.objects[this.attrs[i]];
                     if (this.typeId != 26 || rider.typeId != 0) {
                        rider.flags &= ~524288;
                     }

                     if (this.typeId == 25 && rider.typeId == 0 && rider.health > 0) {
                        Enemy enemy = (Enemy)rider;
                        enemy.handleMessage(9, enemy.sourceId, enemy.sourceId);
                        if (enemy.tactic != 2 && (enemy.attrs[15] & 112) != 96) {
                           enemy.state = Enemy.STATE_DAZE;
                           enemy.targetX = enemy.posX;
                           enemy.targetY = this.getBounds()[3];
                        }
                     }
                  }
               }

               return;
            }

            // A loaded record only sets up the segment; movement starts on the next tick.
            this.targetX = (short)((path[this.dataOffset + 0] & 255) << 8 | path[this.dataOffset + 1] & 255);
            this.targetY = (short)((path[this.dataOffset + 2] & 255) << 8 | path[this.dataOffset + 3] & 255);
            this.moveMode = (byte)(path[this.dataOffset + 4] & 255);
            this.segmentTicks = (short)(path[this.dataOffset + 5] & 255);
            this.holdTicks = (short)(path[this.dataOffset + 7] & 255);
            // Steps are in 1/256 pixel: dx 40 over 16 ticks gives 10240 / 16 = 640, so 2.5 pixels
            // a tick. A record needs a nonzero tick count because it is the divisor.
            this.stepDX = ((this.targetX - this.posX) << 8) / this.segmentTicks;
            this.stepDY = ((this.targetY - this.posY) << 8) / this.segmentTicks;
            return;
         }

         // Moving ticks: type 25 shows frame 0, switching to frame 1 for the last 4 ticks; a type
         // 1 in mode 3 faces anim 16 and fires 170 pixels straight down every tick.
         if (this.segmentTicks > 0) {
            if (this.typeId == 25) {
               if (this.segmentTicks > 4) {
                  this.setFrame(0);
               } else {
                  this.setFrame(1);
               }
            } else if (this.typeId == 1 && this.moveMode == 3) {
               this.setDirection(16, 0);
               shootAt(this, this, true, this.posX, this.posY + 170);
            }

            // Whole pixels move and the fraction stays: with step 640, tick one adds 2 and keeps
            // 128, tick two has 768 and adds 3, so moves alternate 2 and 3.
            this.subX += this.stepDX;
            this.subY += this.stepDY;
            short moveX = (short)(this.subX >> 8);
            short moveY = (short)(this.subY >> 8);
            this.subX &= 255;
            this.subY &= 255;
            this.posX += moveX;
            this.posY += moveY;
            this.updateCell();
            // Type 25 hits each living unit inside its bounds for 255 damage and bit 64. Types 26,
            // 25 and 1 carry the riders in attrs[12..15] by the same pixel move.
            if (this.typeId == 26 || this.typeId == 25 || this.typeId == 1) {
               if (this.typeId == 25) {
                  for(Unit unit = Unit.head; unit != null && unit.health > 0; unit = unit.next) {
                     if (GameScreen.containsPoint(this.getBounds(), unit.posX, unit.posY)) {
                        unit.takeDamage(null, 255);
                        unit.flags |= 64;
                     }
                  }
               }

               // Each rider gets 524288; a type-2 rider under a type 1 loses 512, and the head
               // unit drags Unit.cursor along. Types 26 and 1 refresh the rider's room pair
               // directly.
               for(int i = 12; i <= 15; ++i) {
                  if (this.attrs[i] >= 0) {
                     Actor rider;
                     if ((rider = GameScreen.objects[this.attrs[i]]).typeId == 2) {
                        if (this.typeId == 1) {
                           rider.flags &= ~512;
                        }

                        if (rider == Unit.head) {
                           Unit.cursor.posX += moveX;
                           Unit.cursor.posY += moveY;
                        }
                     }

                     rider.flags |= 524288;
                     rider.posX += moveX;
                     rider.posY += moveY;
                     if (this.typeId == 26 || this.typeId == 1) {
                        byte[] nodes = GameScreen.locateRooms(rider.posX, rider.posY, null);
                        rider.cellPos[0] = nodes[0];
                        rider.cellPos[1] = nodes[1];
                     }

                     rider.updateCell();
                     if (rider.typeId == 2) {
                        ((Unit)rider).anim.posX = rider.posX;
                        ((Unit)rider).anim.posY = rider.posY;
                     }
                  }
               }
            } else if (this.typeId == 3) {
               // A moving type 3 faces its direction of travel using anim base 55.
               this.dirIndex = GameScreen.directionCode(8, moveX, moveY);
               this.setDirection(55, this.dirIndex);
            }

            // One move tick is used up; after the last one the hold countdown starts.
            --this.segmentTicks;
            return;
         }

         // While holding, a type 3 uses anim base 594 until the last tick.
         --this.holdTicks;
         if (this.typeId == 3 && this.holdTicks > 1) {
            this.setDirection(594, this.dirIndex);
         }

         // The leftover fraction is dropped when the hold ends so the next segment starts clean.
         if (this.holdTicks == 0) {
            this.subX = 0;
            this.subY = 0;
         }

         return;
      }

      // Actors without a path move by their velocity with no wall checks.
      if (this.velX != 0 || this.velY != 0) {
         this.posX += this.velX;
         this.posY += this.velY;
         this.updateCell();
      }

   }

   /**
    * Example with a three-step anim: steps go 0, 1, 2, then wrap to 0 with atFrameEnd true for
    * that tick.
    */
   public final void advanceFrame() {
      this.atFrameEnd = false;
      ++this.frameStep;
      short start = animTable[this.setIndex][this.animIndex];
      int length = animTable[this.setIndex][this.animIndex + 1] - start;
      // The length comes from the next anim's start, so animTable needs an entry after every
      // playable anim.
      if (this.frameStep >= length) {
         this.frameStep = 0;
         this.atFrameEnd = true;
      }

      this.frameNo = frameIds[this.setIndex][start + this.frameStep] & 255;
   }

   /**
    * Refreshes the room pair and the grid cell after a position change.
    */
   public final void updateCell() {
      byte[] nodes = GameScreen.locateRooms(this.posX, this.posY, this.cellPos);
      // Bit 33554432 records that the room pair changed.
      if (this.cellPos[0] != nodes[0] || this.cellPos[1] != nodes[1]) {
         this.flags |= 33554432;
      }

      this.cellPos[0] = nodes[0];
      this.cellPos[1] = nodes[1];
      byte col = this.gridCol;
      byte row = this.gridRow;
      // Compares against the cell's origin in GameScreen.cellX and cellY; the cell changes by at
      // most one step per axis in each call.
      if (this.posX < GameScreen.cellX[this.gridCol]) {
         --col;
      } else if (this.posX > GameScreen.cellX[this.gridCol] + 96) {
         ++col;
      }

      if (this.posY < GameScreen.cellY[this.gridRow]) {
         --row;
      } else if (this.posY > GameScreen.cellY[this.gridRow] + 96) {
         ++row;
      }

      // Unlinks while gridRow and gridCol still name the old cell, then links into the new one.
      if (col != this.gridCol || row != this.gridRow) {
         this.unlinkFromGrid();
         this.gridCol = col;
         this.gridRow = row;
         this.linkToGrid();
      }

   }

   /**
    * Moves by velocity, optionally testing walls per axis, and returns whether the position
    * changed; updateCell always runs afterwards.
    */
   public final boolean move(boolean markTile, boolean collide) {
      short oldX = this.posX;
      short oldY = this.posY;
      // With markTile the true tile-8 call is made at the old position and the false call at the
      // new one.
      if (markTile) {
         GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 8, true);
      }

      // Mask 31 adds bit 8 to the 23 bits tested, only when markTile is set.
      int mask = markTile ? 31 : 23;
      // Each axis moves only when the tile there reads below 6; the position is then kept 5 pixels
      // off any blocked neighbour.
      if (collide) {
         if (GameScreen.getTileFlags(this.posX + this.velX, this.posY, true, mask) < 6) {
            this.posX += this.velX;
         }

         if (GameScreen.getTileFlags(this.posX, this.posY + this.velY, true, mask) < 6) {
            this.posY += this.velY;
         }

         // Example with tileSize 16: posX 33 sits 1 pixel into its tile, less than 8, so the tile
         // 5 pixels left is tested; if blocked, posX becomes 32 + 5 = 37.
         scratch = GameScreen.tileSize >> 1;
         tileBaseX = (this.posX >> GameScreen.tileShift) << GameScreen.tileShift;
         if (this.posX - tileBaseX < scratch) {
            if (GameScreen.getTileFlags(this.posX - 5, this.posY, true, mask) >= 6) {
               this.posX = (short)(tileBaseX + 5);
            }
         } else if (GameScreen.getTileFlags(this.posX + 5, this.posY, true, mask) >= 6) {
            this.posX = (short)(tileBaseX - 5 + GameScreen.tileSize);
         }

         tileBaseY = (this.posY >> GameScreen.tileShift) << GameScreen.tileShift;
         if (this.posY - tileBaseY < scratch) {
            if (GameScreen.getTileFlags(this.posX, this.posY - 5, true, mask) >= 6) {
               this.posY = (short)(tileBaseY + 5);
            }
         } else if (GameScreen.getTileFlags(this.posX, this.posY + 5, true, mask) >= 6) {
            this.posY = (short)(tileBaseY - 5 + GameScreen.tileSize);
         }
      } else {
         this.posX += this.velX;
         this.posY += this.velY;
      }

      if (markTile) {
         GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 8, false);
      }

      // Runs even without movement so the room and cell stay current.
      this.updateCell();
      return oldX != this.posX || oldY != this.posY;
   }

   /**
    * Draws the actor unless the tile under it has bit 32, which enlisted type-6 actors apply to
    * their area; free scrolling and type 15 ignore that test.
    */
   public void paint(Graphics graphics) {
      if (GameScreen.freeScroll || this.typeId == 15 || GameScreen.getTileFlags(this.posX, this.posY, true, 32) == 0) {
         // The explosion anim on a type 14 also draws a red ring growing up to radius 50 over the
         // anim.
         if (this.typeId == 14 && this.animIndex == 0) {
            short start = animTable[this.setIndex][this.animIndex];
            int length = animTable[this.setIndex][this.animIndex + 1] - start;
            // Example: step 4 of a 10-step anim gives radius 20, a 40-pixel circle.
            scratch = (this.frameStep * 50) / length;
            if (scratch > 0) {
               graphics.setClip(0, 0, 176, 180);
               graphics.clipRect(0, 0, 176, 180);
               graphics.setColor(16711680);
               graphics.drawArc(this.posX - GameScreen.cameraX - scratch, this.posY - GameScreen.cameraY - scratch, scratch << 1, scratch << 1, 0, 360);
            }
         }

         if (this.typeId == 3) {
            // Type 3 is also drawn through GameScreen.fixedSprite, using its own frame, palette and
            // flags.
            GameScreen.fixedSprite.setAnimation(this.animIndex, this.frameStep, this.posX, this.posY);
            GameScreen.fixedSprite.paletteIndex = this.paletteIndex;
            GameScreen.fixedSprite.flags = this.flags;
            GameScreen.fixedSprite.drawFrame(graphics, false);
         }

         // A type 1 draws Unit.cursor and the hero effects when player control is on and the head
         // unit is in mode 8.
         if (this.typeId == 1 && Unit.playerControl && Unit.head != null && Unit.head.mode == 8) {
            Unit.cursor.drawFrame(graphics, false);
            GameScreen.paintEffects(GameScreen.effectsA, GameScreen.heroSprite, 10, graphics, false);
         }

         this.drawFrame(graphics, false);
      }
   }

   /**
    * Returns the approximate distance to target, or -1 when it is at or beyond maxRange, beyond
    * limit, outside the facing test chosen by mode, or behind a wall.
    */
   public final int distanceIfClear(Actor target, int maxRange, int mode, int limit) {
      diffX = target.posX - this.posX;
      diffY = target.posY - this.posY;
      int distance = GameScreen.approxDistance(diffX, diffY);

      if (distance >= maxRange) {
         return -1;
      }
      if (distance > limit) {
         return -1;
      }

      // Under 30 pixels the two-sided test of mode 0 is narrowed to mode 1.
      if (distance < 30 && mode == 0) {
         mode = 1;
      }

      // Mode 0 needs the target to pass GameScreen.hasPositiveDirection for both directions next
      // to the facing one; mode 1 only for the facing direction itself; mode 2 skips both this and
      // the wall test.
      if (mode == 0) {
         if (!GameScreen.hasPositiveDirection(this.dirIndex + 1 & 7, diffX, diffY)) {
            return -1;
         }

         if (!GameScreen.hasPositiveDirection(this.dirIndex + 7 & 7, diffX, diffY)) {
            return -1;
         }
      } else if (mode == 1 && !GameScreen.hasPositiveDirection(this.dirIndex, diffX, diffY)) {
         return -1;
      }

      // A blocked first line fails the check, except that a type 2 target is still visible when a
      // second line to 34 pixels above its position is clear.
      if (mode != 2) {
         // When the facing direction is 3 to 5 and the actor's own tile reads 6 or less, both ends
         // of the line are lifted 16 pixels.
         if (this.dirIndex > 2 && this.dirIndex < 6 && GameScreen.getTileFlags(this.posX, this.posY, true, 55) <= 6) {
            if (GameScreen.traceLine(this.posX, this.posY - 16, target.posX, target.posY - 16, 6, 55, hitPoint) && (target.typeId != 2 || GameScreen.traceLine(this.posX, this.posY - 16, target.posX, target.posY - 34, 0, 55, hitPoint))) {
               return -1;
            }
         } else if (GameScreen.traceLine(this.posX, this.posY, target.posX, target.posY, 6, 55, hitPoint) && (target.typeId != 2 || GameScreen.traceLine(this.posX, this.posY, target.posX, target.posY - 34, 0, 55, hitPoint))) {
            return -1;
         }
      }

      return distance;
   }

   /**
    * Clones GameScreen.sprites[kind] as a shot aimed at (x, y); ownerId goes in attrs[6], which
    * update uses as an index into GameScreen.objects.
    */
   public final Actor spawnProjectile(int dir, short x, short y, short ownerId, byte kind, boolean explode) {
      Actor shot;
      // An explosion spawned in place: kind 0 uses anim 0, kind 1 anim 9, others the fuse anim 8;
      // attrs[5] of -1 ends any fuse on the next update.
      if (explode) {
         int anim = 8;
         if (kind == 0) {
            anim = 0;
         } else if (kind == 1) {
            anim = 9;
         }

         (shot = GameScreen.sprites[kind].cloneAt(x, y, 520, anim)).delay = -1;
         shot.attrs[5] = -1;
         GameScreen.playTrack(15);
      } else if (kind == 2) {
         shot = GameScreen.sprites[kind].cloneAt(this.posX, (short)(this.posY - 28), 520, 3);
         int steps;
         // A lobbed shot starts 28 pixels above the thrower and takes one step per 20 pixels, at
         // least 1; 100 pixels gives 5 steps, delay 6 + (5 << 16), and velocity dx / 5 each tick.
         GameScreen.impactSoundDelay = steps = Math.max(1, GameScreen.approxDistance(x - shot.posX, y - shot.posY) / 20);
         // Low half counts down the flight, high half keeps the total steps
         shot.delay = steps + 1 + (steps << 16);
         shot.velX = (byte)((x - shot.posX) / steps);
         shot.velY = (byte)((y - shot.posY) / steps);
         shot.setDirection(3, dir);
      } else {
         shot = GameScreen.sprites[kind].cloneAt(this.posX, (short)(this.posY - 28), 520, 1);
         byte turn;
         if (dir <= 4 && dir != 0) {
            turn = wrapDir(dir, -2);
         } else {
            turn = wrapDir(dir, 2);
         }

         if (this.isWithin(x, y + 16, 16)) {
            shot.delay = 2;
         } else {
            shot.delay = 5;
         }

         // Velocity covers the distance in delay - 1 ticks plus four steps sideways, which
         // update's anim-1 code removes again one step per tick.
         shot.velX = (byte)((x - shot.posX) / (shot.delay - 1) + (stepX[turn] << 2));
         shot.velY = (byte)((y - shot.posY) / (shot.delay - 1) + (stepY[turn] << 2));
         shot.dirIndex = dir;
         if (this.typeId == 2) {
            shot.attrs[5] = 0;
            GameScreen.impactSoundDelay = shot.delay;
         } else {
            shot.attrs[5] = 20;
         }
      }

      shot.targetX = x;
      shot.targetY = y;
      // Bit 128 is set on every shot.
      shot.attrs[6] = ownerId;
      shot.flags |= 128;
      return shot;
   }

   public final boolean isWithin(int x, int y, int radius) {
      return GameScreen.approxDistance(this.posX - x, this.posY - y) <= radius;
   }

   // Rotates a direction (0-7) by the given offset
   public static final byte wrapDir(int dir, int offset) {
      // Adding 56 keeps the sum non-negative before masking: direction 1 with offset -2 gives 55 &
      // 7 = 7.
      return (byte)(dir + offset + 56 & 7);
   }

   /**
    * Probes the four straight directions at 8 and 16 pixels; each blocked probe (tile value over
    * 1) adds 2 pixels toward that side, and the total is then subtracted, moving the actor up to 4
    * pixels away from each wall.
    */
   public final void nudge() {
      tileBaseX = 0;
      tileBaseY = 0;

      // loopIndex takes 0, 2, 4 and 6, the straight directions, and is a shared static like
      // tileBaseX and tileBaseY.
      for(loopIndex = 0; loopIndex < 7; loopIndex += 2) {
         diffX = stepX[loopIndex] << 3;
         diffY = stepY[loopIndex] << 3;
         int leftX = this.posX;
         int rightX = leftX;
         int topY = this.posY;
         int bottomY = topY;
         // Types 0 and 2 probe from a small body box; each direction keeps only the edge facing
         // it, such as the top edge for direction 0.
         if (this.typeId == 0 || this.typeId == 2) {
            int facing;
            if ((facing = this.dirIndex >> 1) > 1) {
               facing = 3 - facing;
            }

            if (this.typeId == 0) {
               if (facing == 0) {
                  leftX -= 5;
                  topY -= 5;
                  rightX += 5;
                  bottomY += 3;
               } else {
                  leftX -= 4;
                  topY -= 4;
                  rightX += 5;
                  bottomY += 3;
               }
            } else {
               leftX -= 7;
               topY -= 3;
               rightX += 5;
               bottomY += 3;
            }

            if (loopIndex == 0) {
               bottomY = topY;
            } else if (loopIndex == 2) {
               leftX = rightX;
            } else if (loopIndex == 4) {
               topY = bottomY;
            } else {
               rightX = leftX;
            }
         }

         if (GameScreen.getTileFlags(leftX + diffX, topY + diffY, true, 63) > 1 || GameScreen.getTileFlags(rightX + diffX, bottomY + diffY, true, 63) > 1) {
            tileBaseX += stepX[loopIndex] + stepX[loopIndex];
            tileBaseY += stepY[loopIndex] + stepY[loopIndex];
         }

         if (GameScreen.getTileFlags(leftX + diffX + diffX, topY + diffY + diffY, true, 63) > 1 || GameScreen.getTileFlags(rightX + diffX + diffX, bottomY + diffY + diffY, true, 63) > 1) {
            tileBaseX += stepX[loopIndex] + stepX[loopIndex];
            tileBaseY += stepY[loopIndex] + stepY[loopIndex];
         }
      }

      // Blocked walls on opposite sides cancel each other.
      this.posX -= tileBaseX;
      this.posY -= tileBaseY;
      this.updateCell();
   }

   /**
    * Pushes a living type 0, 2 or 3 up to distance pixels in direction dir, stopping before the
    * first tile with value above 1.
    */
   public final void launch(int dir, int distance) {
      if (this.health <= 0 || this.typeId != 3 && this.typeId != 2 && this.typeId != 0) {
         return;
      }

      // Odd (diagonal) directions lose a quarter: 20 becomes 15 on each axis.
      if ((dir & 1) == 1) {
         distance -= distance >> 2;
      }

      // The true tile-8 call at the start position pairs with move's marking of the tile under an
      // actor.
      GameScreen.setTileFlagsInArea(this.posX, this.posY, this.posX, this.posY, 8, true);
      if (stepX[dir] > 0) {
         diffX = (byte)distance;
      } else if (stepX[dir] < 0) {
         diffX = (byte)(-distance);
      } else {
         diffX = 0;
      }

      if (stepY[dir] > 0) {
         diffY = (byte)distance;
      } else if (stepY[dir] < 0) {
         diffY = (byte)(-distance);
      } else {
         diffY = 0;
      }

      int shift = GameScreen.tileShift;
      // Steps are no longer than a tile so no wall is skipped: 40 pixels with shift 4 gives 2 + 1
      // = 3 steps of 13 pixels.
      int steps = Math.max(Math.abs(diffX) >> shift, Math.abs(diffY) >> shift) + 1;
      int moveX = diffX / steps;
      int moveY = diffY / steps;

      // The (byte) casts above keep only the low 8 bits, so distance must stay within -128 to 127.
      for(int i = 0; i < steps; ++i) {
         this.posX = (short)(this.posX + moveX);
         this.posY = (short)(this.posY + moveY);
         if (GameScreen.getTileFlags(this.posX, this.posY, true, 63) > 1) {
            this.posX = (short)(this.posX - moveX);
            this.posY = (short)(this.posY - moveY);
            break;
         }
      }

      // A unit's separate anim sprite is moved to match.
      if (this.typeId == 2) {
         Unit unit;
         (unit = (Unit)this).anim.posX = this.posX;
         unit.anim.posY = this.posY;
      }

      this.updateCell();
   }

   /**
    * Cohen–Sutherland region code: bit 1 below maxY, 2 above minY, 4 right of maxX, 8 left of
    * minX, and 0 inside.
    */
   public static final int computeOutCode(int x, int y, int minX, int minY, int maxX, int maxY) {
      int code = 0;
      if (y > maxY) {
         code = 1;
      }

      if (y < minY) {
         code |= 2;
      }

      if (x > maxX) {
         code |= 4;
      }

      if (x < minX) {
         code |= 8;
      }

      return code;
   }

   /**
    * Returns false when both ends lie beyond the same box edge; returns true as soon as either
    * endpoint is inside the box, including at the start.
    */
   public static final boolean clipLine(int x0, int y0, int x1, int y1, int minX, int minY, int maxX, int maxY) {
      int clipX = 0;
      int clipY = 0;
      int code0 = computeOutCode(x0, y0, minX, minY, maxX, maxY);
      int code1 = computeOutCode(x1, y1, minX, minY, maxX, maxY);

      // The loop runs while both ends are outside, moving one end onto a box edge each pass.
      while(code0 != 0 && code1 != 0) {
         if ((code0 & code1) != 0) {
            return false;
         }

         // Inside the loop both codes are nonzero, so endpoint 0 is the one moved.
         int code = code0 != 0 ? code0 : code1;
         if ((code & 1) != 0) {
            // The shared-bit test above ensures the ends differ in y here, so the divisor is
            // nonzero; the same holds for x in the later branches.
            clipX = x0 + ((x1 - x0) * (maxY - y0)) / (y1 - y0);
            clipY = maxY;
         } else if ((code & 2) != 0) {
            clipX = x0 + ((x1 - x0) * (minY - y0)) / (y1 - y0);
            clipY = minY;
         } else if ((code & 4) != 0) {
            clipY = y0 + ((y1 - y0) * (maxX - x0)) / (x1 - x0);
            clipX = maxX;
         } else if ((code & 8) != 0) {
            clipY = y0 + ((y1 - y0) * (minX - x0)) / (x1 - x0);
            clipX = minX;
         }

         if (code == code0) {
            x0 = clipX;
            y0 = clipY;
            code0 = computeOutCode(x0, y0, minX, minY, maxX, maxY);
         } else {
            x1 = clipX;
            y1 = clipY;
            code1 = computeOutCode(x1, y1, minX, minY, maxX, maxY);
         }
      }

      return true;
   }

   /**
    * Spawns a kind-0 effect with value 512 beside the bounds, either at the right edge or 5 pixels
    * left of the left edge, shifted 0 to 4 pixels right, at a random height inside the box.
    */
   public final void dropEffect() {
      short[] bounds = this.getBounds();
      short x = bounds[2];
      if (0 == Math.abs(GameScreen.random.nextInt()) % 2) {
         x = (short)(bounds[0] - 5);
      }

      GameScreen.addEffect(0, (short)(x + Math.abs(GameScreen.random.nextInt()) % 5), (short)(bounds[1] + Math.abs(GameScreen.random.nextInt()) % (bounds[3] - bounds[1])), 512);
   }

   /**
    * Answers whether this actor can be hit by other; shootAt calls it on each candidate with the
    * shooter as the argument.
    */
   public final boolean canInteractWith(Actor other) {
      if (other.typeId == this.typeId) {
         return false;
      }

      // A type 3 ignores type-2 shooters while Unit.gun is null and it is not on a mode-10 path; a
      // type 5 always ignores them.
      if (other.typeId == 2 && ((this.typeId == 3 && Unit.gun == null && (this.attrs[10] < 0 || this.attrs[11] != 10)) || this.typeId == 5)) {
         return false;
      }

      if ((this.flags & 2097152) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Fires an instant shot from gun toward the target point, damaging the nearest interactable
    * actor on the line for 50 and adding tracer and impact effects.
    */
   public static final void shootAt(Actor shooter, Actor gun, boolean aiming, int targetX, int targetY) {
      short originX;
      int originY;
      int range;
      // A type 16 fires from 27 pixels above its position and turns to the 12-step direction of
      // the target.
      if (gun.typeId == 16) {
         originX = gun.posX;
         originY = gun.posY - 27;
         range = GameScreen.approxDistance(targetX - originX, targetY - originY);
         byte aim = GameScreen.directionCode(12, targetX - originX, targetY - originY);
         // Called with aiming false, a type 16 returns to its rest anim base 256 without firing.
         if (!aiming) {
            gun.delay = 256;
            gun.setDirection(256, gun.dirIndex);
            return;
         }

         // Targets closer than 32 pixels are not fired at.
         if (32 > range) {
            return;
         }

         gun.setDirection(263, aim);
         gun.delay = 263;
         gun.dirIndex = aim;
      } else {
         // Other guns fire from 27 pixels below their position.
         originX = gun.posX;
         originY = gun.posY + 27;
         range = GameScreen.approxDistance(targetX - originX, targetY - originY);
      }

      // A wall on the line moves the end point to where traceLine reports the block.
      if (GameScreen.traceLine(originX, originY, targetX, targetY, 6, 55, hitPoint)) {
         targetX = hitPoint[0];
         targetY = hitPoint[1];
         range = GameScreen.approxDistance(originX - targetX, originY - targetY);
      }

      // The cap limits which candidates count as hit, while the effects are still drawn to the end
      // point.
      if (range > 250) {
         range = 250;
      }

      // Effect 2 gets half the shot vector and the origin packed as (x << 16) + y with the top bit
      // set.
      GameScreen.addEffect(2, (short)(targetX - originX >> 1), (short)(targetY - originY >> 1), (originX << 16) + originY | 0x80000000);
      Actor hit = null;

      for(int i = 0; i < GameScreen.activeSprites.size(); ++i) {
         Actor other;
         // Candidates exclude the gun, the shooter, dead actors and those canInteractWith rejects.
         if ((other = (Actor)GameScreen.activeSprites.elementAt(i)) != gun && other != shooter && other.health > 0 && other.canInteractWith(shooter)) {
            short[] box = other.getBounds();
            int distance;
            // Distance is measured to the candidate's position minus its larger box side; a
            // smaller value than the current range makes it the new hit and shortens the range.
            if (clipLine(originX, originY, targetX, targetY, box[0], box[1], box[2], box[3]) && (distance = GameScreen.approxDistance(other.posX - originX, other.posY - originY) - Math.max(box[3] - box[1], box[2] - box[0])) < range) {
               range = distance;
               hit = other;
            }
         }
      }

      // Units are tested only for shooters that are not type 2.
      if (shooter.typeId != 2) {
         for(Unit unit = Unit.head; unit != null && unit.health > 0; unit = unit.next) {
            short[] box = unit.getBounds();
            int distance;
            if (clipLine(originX, originY, targetX, targetY, box[0], box[1], box[2], box[3]) && (distance = GameScreen.approxDistance(unit.posX - originX, unit.posY - originY) - Math.max(box[3] - box[1], box[2] - box[0])) < range) {
               range = distance;
               hit = unit;
            }
         }
      }

      GameScreen.playTrack(12);
      if (hit != null) {
         hit.takeDamage(gun, 50);
      }

      // Impact effects go at two thirds of the way and at the end point.
      GameScreen.addEffect(0, (short)(originX + ((targetX - originX) << 1) / 3), (short)(originY + ((targetY - originY) << 1) / 3), 256);
      GameScreen.addEffect(0, (short)targetX, (short)targetY, 256);
   }

   /**
    * Draws each sprite part of the current frame; with absolute false the position is made
    * relative to the camera and parts off the 176-pixel width or below maxY are skipped.
    */
   public final void drawFrame(Graphics graphics, boolean absolute) {
      int screenX = this.posX;
      int screenY = this.posY;
      if (!absolute) {
         screenX -= GameScreen.cameraX;
         screenY -= GameScreen.cameraY;
      }

      int imageWidth = 0;
      int imageHeight = 0;
      Image image = null;
      boolean tiled = false;
      // A set with a TileLayer draws through it; otherwise the image in the same slot is used, and
      // a missing image draws nothing.
      TileLayer layer = GameScreen.imageDecoders[spriteIndex[this.setIndex]];
      int clipBottom = 180;
      // Standing on a tile that reads 1 (without bit 4194304) hides the parts below the top of
      // that tile: clipBottom = screenY - posY % tileSize.
      if (!absolute && GameScreen.tileFlags != null) {
         byte tile = GameScreen.getTileFlags(this.posX, this.posY, true, 55);
         // Type 15 is clipped only while Unit.state is not 2 and it is below the first tile row,
         // and is then also drawn 12 pixels higher.
         if (0 == (this.flags & 4194304) && tile == 1) {
            if (this.typeId == 15) {
               if (Unit.state != 2 && screenY > GameScreen.tileSize) {
                  clipBottom = screenY - this.posY % GameScreen.tileSize;
                  screenY -= 12;
               }
            } else {
               clipBottom = screenY - this.posY % GameScreen.tileSize;
            }
         }
      }

      // maxY is the lower of 180 and clipBottom.
      int maxY = 180 < clipBottom ? 180 : clipBottom;
      if (layer != null) {
         tiled = true;
         layer.setFrame(this.paletteIndex);
      } else {
         if ((image = GameScreen.images[spriteIndex[this.setIndex]]) == null) {
            return;
         }

         imageWidth = image.getWidth();
         imageHeight = image.getHeight();
      }

      int srcX = 0;
      int srcY = 0;
      // Parts for this frame run from frameStarts[frameNo] to the next frame's start, four bytes
      // each.
      byte[] parts = frameOffsets[this.setIndex];
      short first = frameStarts[this.setIndex][this.frameNo];
      short last = frameStarts[this.setIndex][this.frameNo + 1];
      byte[] rects = frameRects[this.setIndex];

      for(int part = first; part < last; part += 4) {
         int tileIndex = parts[part] & 255;
         int mirror = parts[part + 1] & 255;
         int width;
         int height;
         if (tiled) {
            int sizeIndex = tileIndex << 1;
            width = layer.tileSizes[sizeIndex] & 255;
            height = layer.tileSizes[sizeIndex + 1] & 255;
         } else {
            tileIndex <<= 2;
            srcX = rects[tileIndex] & 255;
            srcY = rects[tileIndex + 1] & 255;
            width = rects[tileIndex + 2] & 255;
            height = rects[tileIndex + 3] & 255;
         }

         int drawX;
         // Actor flags 1 and 2 mirror the part offset about the position and toggle the same bits
         // in the part's own mirror value.
         if ((this.flags & 1) != 0) {
            drawX = screenX - parts[part + 2];
            mirror ^= 1;
         } else {
            drawX = screenX + parts[part + 2];
         }

         int drawY;
         if ((this.flags & 2) != 0) {
            drawY = screenY - parts[part + 3];
            mirror ^= 2;
         } else {
            drawY = screenY + parts[part + 3];
         }

         int clipWidth;
         int clipHeight;
         // Mirror bit 4 swaps width and height for the drawn cell and shifts the draw point by the
         // swapped sizes.
         if ((mirror & 4) != 0) {
            if ((mirror & 1) == 0) {
               drawX -= height;
            }

            if ((mirror & 2) != 0) {
               drawY -= width;
            }

            clipWidth = height;
            clipHeight = width;
         } else {
            if ((mirror & 1) != 0) {
               drawX -= width;
            }

            if ((mirror & 2) != 0) {
               drawY -= height;
            }

            clipWidth = width;
            clipHeight = height;
         }

         int transform;
         // Swapping the cell size for bit 4 is done above. Mirror values with bit 4 fall to
         // transform 0 here.
         switch(mirror) {
            case 1:
               transform = DirectGraphics.FLIP_HORIZONTAL;
               // A flip applies to the whole image, so the source rectangle is mirrored inside it:
               // width 64, srcX 8 and width 16 give srcX 40.
               srcX = imageWidth - srcX - width;
               break;
            case 2:
               transform = DirectGraphics.FLIP_VERTICAL;
               srcY = imageHeight - height - srcY;
               break;
            case 3:
               transform = DirectGraphics.ROTATE_180;
               srcX = imageWidth - srcX - width;
               srcY = imageHeight - height - srcY;
               break;
            default:
               transform = 0;
         }

         // Culling and trimming apply only to camera-relative drawing; absolute drawing uses the
         // full 176-by-208 clip for tiled parts.
         if (!absolute) {
            if (drawY + clipHeight < 0 || drawY >= maxY || drawX + clipWidth < 0 || drawX >= 176) {
               continue;
            }

            if (drawY + clipHeight > maxY) {
               clipHeight = maxY - drawY;
            }
         }

         if (tiled) {
            if (absolute) {
               graphics.setClip(0, 0, 176, 208);
               graphics.clipRect(0, 0, 176, 208);
            } else {
               graphics.setClip(drawX, drawY, clipWidth, clipHeight);
               graphics.clipRect(drawX, drawY, clipWidth, clipHeight);
            }

            layer.draw(graphics, tileIndex, drawX, drawY, transform);
         } else {
            // Source rectangles running past the image are trimmed, and parts left with no size
            // are not drawn.
            if (srcX + width > imageWidth) {
               width = imageWidth - srcX;
            }

            if (srcY + height > imageHeight) {
               height = imageHeight - srcY;
            }

            if (width > 0 && height > 0) {
               graphics.setClip(drawX, drawY, clipWidth, clipHeight);
               graphics.clipRect(drawX, drawY, clipWidth, clipHeight);
               // The whole image is drawn offset by the source position, and the clip leaves only
               // the part's rectangle visible.
               DirectUtils.getDirectGraphics(graphics).drawImage(image, drawX - srcX, drawY - srcY, 0, transform);
            }
         }
      }

   }
}
