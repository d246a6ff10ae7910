import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable {
	public static Actor[] sprites;

	public static Actor cursorSprite;

	public static Actor backgroundSprite;

	public static Actor target;

	public static Actor[] objects;

	public static Unit activeActor = null;

	public static Actor currentPanel = null;

	public static int mapWidth;

	public static int mapHeight2;

	public static byte[] tileFlags;

	public static int tileSize;

	public static short[][] collisionRects;

	public static byte[][] adjacency;

	public static short[] edgeA;

	public static int cameraX;

	public static int cameraY;

	public static short cursorIndex;

	public static Vector activeSprites = new Vector(24);

	public static Actor currentSprite;

	public static int[] bestScores;

	public static Graphics backGraphics;

	public static byte maxIndex;

	public static boolean moved;

	public static Image backBuffer;

	public static Graphics backBufferGraphics;

	public static DirectGraphics directGraphics;

	public static int levelCount;

	public static short[][] frameTemplates;

	public static byte[][] tileLayers;

	public static int bufferWidth;

	public static int animTicks;

	public static byte[] animFrames2;

	public static int pageIndex;

	public static int loadIndex;

	public static int frameIndex;

	public static int nextTrack;

	public static byte[] flags2;

	public static short[] messageIds;

	public static boolean dirty;

	public static int animTick;

	public static int animTick2;

	public static int deltaX;

	public static int[] flags;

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

	public static int lastTileTop;

	public static int lastTileBottom;

	public static int actionFlags;

	public static int pressedKeys;

	public static int releasedKeys;

	public static final int[][] levelTable;

	public static int pendingActions;

	public static short[] spriteMap;

	public static int[] animIds;

	public static short[] savedInventory;

	public static boolean hasTarget;

	public static int[] counters;

	public static boolean freeScroll;

	public static final Actor readFrame(int sourceId, DataInputStream stream, int remaining) {
		int n = readValue(stream, 3);
		short flags = frameTemplates[n][0];
		int q = readValue(stream, 3);
		remaining -= 2;
		if ((q & -128) != 0) {
			flags = (short) readValue(stream, 1);
			remaining -= 2;
		}
		// Bit 4096 is checked first, so a flag word with both bits set builds a Unit.
		Actor sprite = (flags & 4096) != 0 ? (Actor) new Unit()
			: ((flags & 256) != 0 ? (Actor) new Enemy() : new Actor());
		sprite.sourceId = (short) sourceId;
		sprite.flags = flags & 0xFFFF;
		sprite.setIndex = (byte) frameTemplates[n][1];
		if ((q & 64) != 0) {
			sprite.animIndex = (byte) readValue(stream, 3);
			remaining--;
		} else
			sprite.animIndex = (byte) frameTemplates[n][2];
		sprite.hitBox = new short[4];
		if ((q & 32) != 0) {
			sprite.hitBox[0] = (short) readValue(stream, 1);
			sprite.hitBox[1] = (short) readValue(stream, 1);
			sprite.hitBox[2] = (short) readValue(stream, 1);
			sprite.hitBox[3] = (short) readValue(stream, 1);
			remaining -= 8;
		} else {
			sprite.hitBox[0] = frameTemplates[n][3];
			sprite.hitBox[1] = frameTemplates[n][4];
			sprite.hitBox[2] = frameTemplates[n][5];
			sprite.hitBox[3] = frameTemplates[n][6];
		}
		sprite.posX = (short) readValue(stream, 1);
		sprite.posY = (short) readValue(stream, 1);
		remaining -= 4;
		int l = frameTemplates[n].length - 7;
		sprite.attrs = new short[l];
		System.arraycopy(frameTemplates[n], 7, sprite.attrs, 0, l);
		// Whatever remains after the fixed fields, halved, is the number of attribute overrides.
		// For example, 10 left means 5 overrides.
		int cnt = remaining >> 1;
		// each override packs the attribute index in bits 11-14, the value in bits 0-10 and the sign in bit 15
		for (int p = 0; p < cnt; p++) {
			short s;
			// For example, 0x8805 sets attrs[1] to -5. The index can reach 15, so the template
			// must supply that many attributes.
			int m = (((s = (short) readValue(stream, 1)) & 0x7800) >> 11);
			sprite.attrs[m] = (short) (((s & 2047) >> 0));
			if ((s & -32768) != 0)
				sprite.attrs[m] = (short) -sprite.attrs[m];
		}
		// typeId is read after the overrides, so an override of attribute 0 changes it.
		sprite.typeId = sprite.attrs[0];
		return sprite;
	}

	public static final void updateMenu(int option, int sub, int value) {
		switch (option) {
			case 0:
				backgroundSprite.setAnimation(27, 0, 115, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				backgroundSprite.setAnimation(16, 0, 145, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				break;
			case 2:
				// break still runs the shared frame-32 draw and flags[7] update at the end. Only
				// cases 6 and 8 and the unchanged early exits skip it.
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
				if (value > 0) {
					backgroundSprite.setAnimation(0 + sub, 0, 145, 0);
					backgroundSprite.drawFrame(backGraphics, true);
					// For value 100 the frame is 3-99/25 = 0, and for value 1 it is 3.
					backgroundSprite.setAnimation(12 + sub, 3 - (value - 1) / 25, 145, 0);
				} else
					backgroundSprite.setAnimation(8 + sub, 0, 145, 0);
				backgroundSprite.drawFrame(backGraphics, true);
				break;
			case 4: // health gauge, frame grows as value drops
				final short max = Unit.template.attrs[8];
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
			case 5:
				if (value == lastMenuIndex)
					return;
				lastMenuIndex = value;
				updateMenu(6, 0, 0);
				backGraphics.setColor(0xFF67819A);
				backGraphics.drawRect(0, 0, 175, 27);
				drawMultiLine(backGraphics, lookupString(value), 88, 12, 3, 2);
				break;
			case 6: // fill bg rect
				backGraphics.setClip(0, 0, 176, 40);
				backGraphics.clipRect(0, 0, 176, 40);
				backGraphics.setColor(value);
				backGraphics.fillRect(0, 0, 176, 40);
				return;
			case 7:
				// A value of -2 forces the next case 5 or 8 call to redraw.
				lastMenuIndex = -2;
				updateMenu(0, 0, 0);
				updateMenu(2, 0, Unit.slotCounts[0]);
				updateMenu(2, 1, Unit.slotCounts[1]);
				if (Unit.state == 7) {
					if (Unit.head != null)
						updateMenu(4, Unit.head.slot, Unit.head.health);
					break;
				}
				int index = Unit.nextSlot;
				while (--index >= 0) {
					// Masking off 0x800 turns a slot flag into an index in objects.
					Unit unit = (Unit) objects[Unit.slotFlags[index] & ~0x800];
					updateMenu(3, unit.slot, unit.health);
				}
				break;
			case 8:
				if (value == lastMenuIndex)
					return;
				updateMenu(6, 0, 0);
				backGraphics.setColor(0xFF67819A);
				backGraphics.drawLine(0, 1, 176, 1);
				lastMenuIndex = value;
				drawMultiLine(backGraphics, lookupString(value), 90, 12, 3, 2);
				backgroundSprite.setAnimation(32, 0, 12, 41);
				backgroundSprite.drawFrame(backGraphics, true);
				return;
		}
		backgroundSprite.setAnimation(32, 0, 35, 29);
		backgroundSprite.drawFrame(backGraphics, true);
		flags[7] = 1;
	}

	public static final void playSound(int soundId, byte channel, int duration) {
		if (channel == 1) {
			if (flags[4] > 0 && flags2[channel] > 0)
				return;
			flags[4] = 1;
			setState((byte) 2, 20);
			int track = -1;
			switch (soundId) {
				case 23:
				case 41:
					track = 7;
					break;
				case 24:
				case 40:
					// A negative track makes playTrack return without playing.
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
			if (GameScreen.dirty && flags2[channel] > 0)
				return;
			dirty = true;
		}
		// The channel stays busy for 20 plus duration counts. A new sound on a busy channel is
		// dropped while flags[4] or dirty is set.
		flags2[channel] = (byte) (20 + duration);
		messageIds[channel] = (short) soundId;
	}

	public static final void loadMusic(int trackId) {
		try {
			if (null == players) {
				// The resource holds a track count byte, then a length and the data for each
				// track.
				DataInputStream stream = openResource("/s");
				players = new Player[stream.readUnsignedByte()];
				musicData = new byte[players.length][];
				for (int i = 0; i < musicData.length; i++) {
					int length = readValue(stream, 1);
					musicData[i] = new byte[length];
					stream.readFully(musicData[i]);
				}
				stream.close();
			}
			for (int i = 0; i < players.length; i++) {
				// Players are prepared ahead only from index 7 on. Indices 7 to 10 are MIDI and
				// from 11 on they are WAV. Any exception stops loading and leaves the remaining
				// players null.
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
			System.gc();
		}
	}

	public static final void playTrack(int index) {
		try {
			if (!soundEnabled || index < 0)
				return;
			if (players[index] != null && players[index].getState() == Player.STARTED) {
				missCount = 80;
				currentTrack = index;
				return;
			}
			// While another track is playing, only an index below 11 may interrupt it. It then
			// waits as trackIndex for hitCount. Otherwise the request is dropped.
			if (currentTrack >= 0 && players[currentTrack].getState() == Player.STARTED) {
				if (index < 11 && stopCurrentTrack()) {
					trackIndex = index;
					hitCount = 10;
					return;
				}
			} else {
				if (trackIndex >= 0)
					players[trackIndex].stop();
				// While comboCount is non-negative, only track 15 may start.
				if (comboCount >= 0 && index != 15)
					return;
				// Tracks 0 to 6 are built here on first use. They are always created as MIDI.
				if (null == players[index]) {
					ByteArrayInputStream stream = new ByteArrayInputStream(musicData[index]);
					players[index] = Manager.createPlayer(stream, "audio/midi");
					players[index].realize();
				}
				players[index].start();
				missCount = 80;
				trackIndex = -1;
				currentTrack = index;
				comboCount = -1;
			}
		} catch (Exception e) {
		}
		return;
	}

	public static final void resetTrack(int index) {
		stopCurrentTrack();
	}

	/**
	 * This returns false while missCount is above 75, which is within 5 counts of the 80 set on
	 * start. Only tracks 0 to 6 are freed here. Later players stay realized for reuse.
	 */
	public static final boolean stopCurrentTrack() {
		safe: try {
			if (currentTrack < 0 || players == null)
				break safe;
			if (players[currentTrack] != null) {
				if (missCount > 75 && soundEnabled)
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
		// This is also true when nothing is playing or an exception was swallowed.
		return true;
	}

	public static final void paintMap(Graphics graphics) {
		int cellLeft, cellTop, cellRight, cellBottom;

		// This rounds down for negative cameras. For cameraX -5 and tileSize 16, -5/16 is 0, which
		// is adjusted to -1.
		cellLeft = cameraX / (int) tileSize;
		if (cameraX < 0 && cameraX % (int) tileSize != 0)
			cellLeft--;
		cellRight = cellLeft + 176 / (int) tileSize;
		cellTop = cameraY / (int) tileSize;
		if (cameraY < 0 && cameraY % (int) tileSize != 0)
			cellTop--;
		cellBottom = cellTop + (180 / (int) tileSize + 1);
		if (moved) {
			moved = false;
			paintTiles((Graphics) backBufferGraphics, (int) cellLeft, (int) cellTop, (int) cellRight,
				(int) cellBottom);
			maxCombo = cellLeft;
			lastTileTop = cellTop;
			chainCount = cellRight;
			lastTileBottom = cellBottom;
		}
		// Only the columns or rows that came into view since the last frame are repainted. The
		// rest of the wrapping buffer is reused as it is.
		if (maxCombo != cellLeft) {
			int fromX, toX;
			if (maxCombo < cellLeft) {
				fromX = chainCount + 1;
				toX = cellRight;
			} else {
				fromX = cellLeft;
				toX = maxCombo - 1;
			}
			paintTiles((Graphics) backBufferGraphics, (int) fromX, (int) cellTop,
				(int) toX, (int) cellBottom);
			maxCombo = cellLeft;
			chainCount = cellRight;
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
			paintTiles((Graphics) backBufferGraphics, (int) cellLeft, (int) fromY,
				(int) cellRight, (int) toY);
			lastTileTop = cellTop;
			lastTileBottom = cellBottom;
		}
		// Adding bufferWidth keeps startX non-negative only while cameraX is at least
		// -bufferWidth.
		final int startX = (cameraX + bufferWidth) % bufferWidth;
		final int startY = (cameraY + animTicks) % animTicks;
		final int endX = (cameraX + 176) % bufferWidth;
		final int endY = (cameraY + 180) % animTicks;
		// Worked example with bufferWidth 192 and cameraX 100: startX is 100 and endX is 84. That
		// gives 92 px from x=100, then 84 px from x=0 drawn at x=92.
		if (endX > startX) { // no horizontal wrap
			if (endY > startY)
				drawTilesetRegion(graphics, startX, startY, 176, 180, 0, 0);
			else {
				drawTilesetRegion(graphics, startX, startY, 176, 180 - endY, 0, 0);
				drawTilesetRegion(graphics, startX, 0, 176, endY, 0, 180 - endY);
			}
		} else { // view wraps horizontally around the buffer
			if (endY > startY) {
				drawTilesetRegion(graphics, startX, startY, 176 - endX, 180, 0, 0);
				drawTilesetRegion(graphics, 0, startY, endX, 180, 176 - endX, 0);
			} else {
				drawTilesetRegion(graphics, startX, startY, 176 - endX, 180 - endY, 0, 0);
				drawTilesetRegion(graphics, startX, 0, 176 - endX, endY, 0, 180 - endY);
				drawTilesetRegion(graphics, 0, startY, endX, 180 - endY, 176 - endX, 0);
				drawTilesetRegion(graphics, 0, 0, endX, endY, 176 - endX, 180 - endY);
			}
		}
	}

	public static final void paintTiles(Graphics graphics, int left, int top, int right,
		int bottom) {
		// Tiles go into a wrapping buffer of bufferWidth by animTicks pixels. A tile position is
		// taken modulo the buffer size, so the buffer never has to be scrolled.
		int originX = (left * tileSize + bufferWidth) % bufferWidth;
		int pixY = (top * tileSize + animTicks) % animTicks;
		// Layer 1 is drawn first and layer 0 over it. An empty layer-1 cell is filled black, while
		// an empty layer-0 cell leaves layer 1 showing.
		for (int row = top; row <= bottom; row++) {
			int pixX = originX;
			for (int col = left; col <= right; col++) {
				int cell;
				if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight2) {
					cell = row * mapWidth + col;
				} else
					cell = -1;
				graphics.setClip(pixX, pixY, (int) tileSize, (int) tileSize);
				graphics.clipRect(pixX, pixY, (int) tileSize, (int) tileSize);
				if (cell >= 0 && (freeScroll || (tileFlags[cell] & 32) == 0)) {
					// each byte holds the flip bits of two cells, two bits per layer
					byte flagByte = animFrames2[cell >> 1];
					for (int layer = 1, bit;
						layer >= 0; layer--) {
						byte tile = tileLayers[layer][cell];
						int flags;
						if (tileLayers[layer][cell] >= 0
							&& tileLayers[layer][cell] < 255) {
							flags = 0;
							// For an even cell, layer 1 uses bits 7 and 6 and layer 0 uses bits 5
							// and 4. An odd cell uses bits 3 to 0 in the same order. When both
							// bits are set the tile is rotated 180 degrees.
							bit = 1 << (5 - ((cell & 1) << 2) + (layer << 1));
							if ((flagByte & (bit)) != 0)
								flags = DirectGraphics.FLIP_VERTICAL;
							if ((flagByte & (bit >> 1)) != 0)
								if (flags != 0)
									flags = DirectGraphics.ROTATE_180;
								else
									flags = DirectGraphics.FLIP_HORIZONTAL;
							graphics.setClip(pixX, pixY, (int) tileSize, (int) tileSize);
							graphics.clipRect(pixX, pixY, (int) tileSize, (int) tileSize);
							GameScreen.directGraphics.drawPixels(spriteFrames[layer][tile], true,
								0, (int) tileSize, pixX, pixY, (int) tileSize, (int) tileSize,
								flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
						} else if (layer > 0) {
							graphics.setColor(0);
							graphics.fillRect(pixX, pixY, (int) tileSize, (int) tileSize);
						}
					}
				} else {
					graphics.setColor(0);
					graphics.fillRect(pixX, pixY, (int) tileSize, (int) tileSize);
				}
				if ((pixX += (int) tileSize) >= bufferWidth)
					pixX -= bufferWidth;
			}
			if ((pixY += (int) tileSize) >= animTicks)
				pixY -= animTicks;
		}
	}

	public static final void drawTilesetRegion(Graphics graphics, int srcX, int srcY, int w, int h,
		int dstX, int dstY) {
		graphics.setClip(dstX, dstY, w, h);
		graphics.clipRect(dstX, dstY, w, h);
		// The image is offset so that (srcX, srcY) lands at (dstX, dstY), and the clip limits the
		// draw to w by h.
		graphics.drawImage(backBuffer, dstX - srcX, dstY - srcY, Graphics.LEFT | Graphics.TOP);
	}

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
					// Record 1 holds one byte for maxIndex followed by one int per level. A
					// missing store or a short record leaves the unread scores at 0.
					byte[] data = store.getRecord(1);
					store.closeRecordStore();
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
					GameScreen.maxIndex = in.readByte();
					for (int i = 0; i < bestScores.length; i++)
						bestScores[i] = in.readInt();
					in.close();
				} catch (Exception e) {
				}
		}
	}

	public static final void saveScores() {
		if (bestScores == null)
			return;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream dout = new DataOutputStream(out);
			dout.writeByte(GameScreen.maxIndex);
			for (int i = 0; i < bestScores.length; i++)
				dout.writeInt(bestScores[i]);
			final byte[] data = out.toByteArray();
			RecordStore store = RecordStore.openRecordStore("RECORD", true);
			// The first addRecord creates record 1, which later saves overwrite.
			if (store.getNumRecords() < 1)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			out.close();
			dout.close();
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static final void computeScore() {
		// For counters[1] 50 and counters[2] 3, with the rest 0, this adds 250. The total never
		// drops below 0.
		counters[9] -= counters[1];
		counters[9] += counters[2] * 100 + counters[4] * 50 + counters[5] * 100;
		counters[9] += counters[7] * 1000 + counters[8] * 10;
		counters[9] += counters[6] * 1000;
		counters[9] = Math.max(counters[9], 0);
	}

	public final void keyPressed(int keyCode) {
		final int flag = keyToFlag(keyCode);
		GameScreen.pressedKeys |= flag;
	}

	public final void keyRepeated(int keyCode) {
		GameScreen.pressedKeys |= keyToFlag(keyCode);
	}

	public final void keyReleased(int keyCode) {
		final int flag = keyToFlag(keyCode);
		GameScreen.releasedKeys |= flag;
	}

	public static final void updateKeys() {
		// A key pressed and released between two updates stays set for this update. It is still
		// kept in releasedKeys, so the next update clears it.
		int both = GameScreen.pressedKeys & GameScreen.releasedKeys;
		GameScreen.actionFlags |= GameScreen.pressedKeys;
		GameScreen.actionFlags &= ~GameScreen.releasedKeys;
		GameScreen.actionFlags |= both;
		GameScreen.pressedKeys = 0;
		GameScreen.releasedKeys = both;
	}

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
	 * This returns true if any bit of mask is held. Consuming clears all of those bits.
	 */
	public static final boolean consumeKey(int mask, boolean consume) {
		final boolean held;
		if ((held = (GameScreen.actionFlags & mask) != 0) && consume)
			GameScreen.actionFlags &= ~mask;
		return held;
	}

	public static final void toggleBit(int bit) {
		if (isBitSet(bit))
			GameScreen.pendingActions &= ~(1 << bit);
		else
			GameScreen.pendingActions =
				bit == 7 ? bit : (GameScreen.pendingActions | (1 << bit));
	}

	public static final boolean isBitSet(int bit) {
		return ((GameScreen.pendingActions & (1 << bit)) != 0);
	}

	public static final void checkCombos(int pressedFlags) {
		if (pressedFlags == 0)
			return;
		// element 0 of each sequence holds the index of the next expected key
		for (int comboIndex = 0; comboIndex < GameScreen.levelTable.length; comboIndex++) {
			int step = GameScreen.levelTable[comboIndex][0];
			// Any other non-zero key resets the sequence to step 1. That key is not counted as the
			// first step, so a combo must be keyed without interruption.
			if ((pressedFlags & GameScreen.levelTable[comboIndex][step]) != 0) {
				step++;
				if (step == GameScreen.levelTable[comboIndex].length) {
					if (comboIndex == 3)
						GameScreen.maxIndex = (byte) (GameScreen.levelCount - 1);
					else if (comboIndex == 2) {
						Unit.slotCounts[0] = 4;
						Unit.slotCounts[1] = 4;
						updateMenu(2, 0, Unit.slotCounts[0]);
						updateMenu(2, 1, Unit.slotCounts[1]);
					} else if (comboIndex == 4)
						setStage(Unit.head, 1);
					else if (comboIndex == 5)
						setStage(Unit.head, -1);
					// Only combos 0 to 2 toggle a pendingActions bit and play the confirmation
					// sound.
					if (comboIndex < 3) {
						toggleBit(comboIndex);
						playSound(34, (byte) 1, 0);
					}
					step = 1;
				}
			} else
				step = 1;
			GameScreen.levelTable[comboIndex][0] = step;
		}
	}

	public static final void saveGame(int slot) {
		if (slot >= 0) {
			// attrs[3] holds the index of a linked object, or a negative value for none. That
			// object is flagged and re-registered before the snapshot.
			GameScreen.deltaX = objects[slot].attrs[3];
			if (deltaX >= 0) {
				objects[deltaX].flags |= 16;
				objects[deltaX].flags |= 512;
				objects[deltaX].linkToGrid();
			}
		}
		// spriteMap slots 3 to 5 are not written here.
		spriteMap[0] = (short) slot;
		spriteMap[1] = (short) Unit.count;
		spriteMap[2] = currentSprite.sourceId;
		spriteMap[6] = (short) Actor.fireCount;
		spriteMap[7] = (short) Unit.slotCounts[0];
		spriteMap[8] = (short) Unit.slotCounts[1];
		spriteMap[9] = (short) Actor.killCount;
		if (target != null)
			spriteMap[10] = target.sourceId;
		else
			spriteMap[10] = -1;
		// counters 1 to 9 go to animIds 0 to 8. Only the first four slot flags are kept.
		System.arraycopy(counters, 1, animIds, 0, 9);
		System.arraycopy(Unit.slotFlags, 0, savedInventory, 0, 4);
		hasTarget = true;
		// Each object stores its own state after the shared values above are set.
		for (int index = 0; index < objects.length; index++) {
			if (objects[index] != null)
				objects[index].saveState();
		}
	}
}
