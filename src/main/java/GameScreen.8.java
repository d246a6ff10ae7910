import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas holding the game state in static fields, with resource loading and text
 * drawing helpers.
 */
public final class GameScreen extends FullCanvas implements Runnable {
	public static Actor[] sprites;
	public static Actor cursorSprite;
	public static Random random = new Random();
	public static int levelCount;
	public static Image[] images;
	public static TileLayer[] imageDecoders;
	public static byte[] textData;
	public static byte[] dialogData;
	public static short[] textOffsets;
	public static short[] dialogOffsets;
	public static int pauseTicks;
	public static int gameTick;
	public static int bufferWidth;
	public static int charSpacing;
	public static int pendingId;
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
	public static Actor[] labelSprites;
	public static Font font;
	public static int fontHeight;
	public static int textWidthUnit;
	public static int spaceWidth;
	public static String[] menuLabels;
	public static String[] helpLabels;
	public static Image fontImage;
	public static int gameMode;
	public static byte[] intBuffer;
	public static byte[] stringBuffer;
	public static final String[] resourceNames;
	public static byte[][] resourceCache;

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

		loadText(index);

		try {
			if (fontImage == null) {
				fontImage = Image.createImage("/mf.png");
			}
		} catch (Exception e) {
		}
	}

	public static final void loadText(int index) {
		// Index 0 fills textData, any other index fills dialogData; the dialog is cleared first so
		// a failed load leaves it null rather than stale.
		if (index != 0) {
			dialogData = null;
			dialogOffsets = null;
		}

		try {
			DataInputStream stream;
			// The text file lists a size and line count per block, followed by the blocks in
			// order.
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

			// The extra closing offset lets the last line end at the data size.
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

	public static final void loadStage(int mode) {
		try {
			System.gc();
			// Mode 3 first resets everything and reloads the base text and scores.
			if (3 == mode) {
				try {
					clearState();
					loadLabels(0);
					drawStars((Graphics) null);
					Enemy.recentA = new Actor[10];
					Enemy.recentB = new Actor[10];
					loadScores();
				} catch (Exception e) {
				}
			}

			gameMode = mode;
			DataInputStream stream = openResource("/n");

			// skip the sections of the preceding modes
			for (int i = 0; i < mode; ++i) {
				skipBytes(stream, readValue(stream, 1));
			}

			// Drops the current section's own length prefix.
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

			short coordCount;
			coordX = new int[(coordCount = (short) readValue(stream, 1)) << 1];

			for (int i = 0; i < coordCount; ++i) {
				coordX[i << 1] = (short) readValue(stream, 1);
				coordX[(i << 1) + 1] = readValue(stream, 2);
			}

			short coordDataCount;
			triggerLists = new short[(coordDataCount = (short) readValue(stream, 1)) << 1];

			for (int i = 0; i < coordDataCount; ++i) {
				triggerLists[i << 1] = (short) readValue(stream, 1);
				triggerLists[(i << 1) + 1] = (short) readValue(stream, 1);
			}

			short blockCount;
			blockInfo = new short[blockCount = (short) readValue(stream, 1)][5];
			blockCells = new short[blockCount][][];

			for (int i = 0; i < blockCount; ++i) {
				blockInfo[i][0] = (short) readValue(stream, 1);
				blockInfo[i][1] = (short) readValue(stream, 1);
				blockInfo[i][2] = (short) readValue(stream, 1);
				blockInfo[i][3] = (short) readValue(stream, 1);
				blockInfo[i][4] = (short) readValue(stream, 1);
				short cellCount = (short) readValue(stream, 1);
				blockCells[i] = new short[cellCount][4];

				for (int j = 0; j < cellCount; ++j) {
					blockCells[i][j][0] = (short) readValue(stream, 1);
					blockCells[i][j][1] = (short) readValue(stream, 1);
					blockCells[i][j][2] = (short) readValue(stream, 1);
					blockCells[i][j][3] = (short) readValue(stream, 1);
				}
			}

			short scriptCount;
			animTable = new byte[scriptCount = (short) readValue(stream, 1)][];
			opArgs = new short[scriptCount][][];

			for (int i = 0; i < scriptCount; ++i) {
				short opCount = (short) readValue(stream, 1);
				animTable[i] = new byte[opCount];
				opArgs[i] = new short[opCount][];

				for (int j = 0; j < opCount; ++j) {
					byte opcode = stream.readByte();
					animTable[i][j] = opcode;
					// The opcode byte picks the argument count from argCounts, so the file format
					// depends on that table.
					opArgs[i][j] = new short[argCounts[opcode]];

					for (int k = 0; k < argCounts[opcode]; ++k) {
						opArgs[i][j][k] = (short) readValue(stream, 1);
					}
				}
			}

			short spriteMapCount;
			coordData = new short[(spriteMapCount = (short) readValue(stream, 1)) << 1];
			levelTunings = new byte[spriteMapCount][];

			for (int i = 0; i < spriteMapCount; ++i) {
				coordData[i << 1] = (short) readValue(stream, 1);
				coordData[(i << 1) + 1] = (short) readValue(stream, 1);
				levelTunings[i] = new byte[readValue(stream, 1) << 1];
				stream.readFully(levelTunings[i]);
			}

			int imageChunkInfo = readValue(stream, 2);
			int spriteChunkInfo = readValue(stream, 2);
			int labelCount;
			labelSprites = new Actor[labelCount = readValue(stream, 1)];

			for (int i = 0; i < labelCount; ++i) {
				int frameSize = readValue(stream, 3);
				labelSprites[i] = readFrame(i, stream, frameSize);
			}

			// Mode 2 keeps the images and sprite tables already loaded.
			if (2 != mode) {
				if (stream != null) {
					stream.close();
				}

				DataInputStream objectStream;
				int imageCount = readValue(objectStream = openResource("/o"), 1);
				// Allocated only once; later stages reuse the array, which keeps the size of the
				// first load.
				if (null == images) {
					images = new Image[imageCount];
				}

				imageDecoders = new TileLayer[imageCount];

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
			loadLabels(1);
			String version;
			// Runs after loadLabels(1) because the patch needs dialogOffsets and dialogData. The
			// version must read "D.D.D" with single digits, e.g. "1.2.3" writes bytes 27, 28 and
			// 29 at i, i+2 and i+4.
			if (mode == 1 && (version = ((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")) != null) {
				// write the version digits into the placeholder of dialog line 19
				for (int i = dialogOffsets[19]; dialogData[i] != -1; ++i) {
					if (dialogData[i] == 23 && dialogData[i + 1] == 49 && dialogData[i + 2] == 23) {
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

		// Widths exclude the 3-pixel gap added per drawn glyph, so anchoring uses glyph widths
		// only.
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

		// 8 is Graphics.RIGHT and 1 is Graphics.HCENTER.
		if ((anchor & 8) != 0) {
			drawX = x - width - 1;
		} else if ((anchor & 1) != 0) {
			drawX = x - (width >> 1);
		}

		for (int i = 0; i < length; ++i) {
			char ch;
			if ((ch = text.charAt(i)) != ' ') {
				// Characters not in the glyph list are neither drawn nor advanced past.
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
							srcX = 115 + (glyphIndex - wideStart) * 19;
						} else {
							glyphWidth = 9;
							srcX = 7 + (glyphIndex - 1) * 9;
						}

						if (fontImage == null) {
							System.out.println("img is null");
						}

						g.drawRegion(fontImage, srcX, 0, glyphWidth, 14, 0, drawX, drawY, 20);
						drawX += glyphWidth + 3;
					}
				}
			} else {
				drawX += 15;
			}
		}
	}

	public static final int drawStringWidth(Graphics g, String text, int start, int end, int x, int y, int anchor, int colorMode) {
		if (text == null) {
			return 0;
		} else {
			int oldColor = g.getColor();
			if (colorMode == 0) {
				// 16777215 is white, 65280 green; other modes keep the current colour.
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
			// The width covers the whole text even when only start to end is drawn.
			for (i = 0; i < text.length(); ++i) {
				ch = text.charAt(i);
				width += font.charWidth(ch);
			}

			if ((anchor & 8) != 0) {
				drawX -= width - 1;
			} else if ((anchor & 1) != 0) {
				drawX -= width >> 1;
			}

			// 32 is Graphics.BOTTOM and 2 is Graphics.VCENTER.
			if ((anchor & 32) != 0) {
				drawY -= lineHeight;
			} else if ((anchor & 2) != 0) {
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
			// Returns the x just past the last drawn character, including charSpacing.
			return drawX;
		}
	}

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

			if ((anchor & 8) != 0) {
				drawX -= width - 1;
			} else if ((anchor & 1) != 0) {
				drawX -= width >> 1;
			}

			if ((anchor & 32) != 0) {
				drawY -= totalHeight;
			} else if ((anchor & 2) != 0) {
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

					if ((anchor & 8) != 0) {
						drawX -= lineWidth - 1;
					} else if ((anchor & 1) != 0) {
						drawX -= lineWidth >> 1;
					}

					// Each following line is re-anchored on its own width.
					drawY += fontHeight + 4;
				} else if (ch == '^') {
					// '^' and '$' stand for © and ™; '<' and '>' are dropped without advancing.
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
					if (y <= top - fontHeight) {
						return true;
					}
					return false;
				}

				// Lines above the area still advance y so the lines below keep their place.
				if (y <= top - fontHeight) {
					y += fontHeight + 3;
					continue;
				}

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

					if ((anchor & 8) != 0) {
						drawX = x - width - 1;
					} else if ((anchor & 1) != 0) {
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
				return true;
			} else {
				g.drawString(text, x, y, 20);
				g.setColor(oldColor);
				return false;
			}
		}
	}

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

	public static final int skipBytes(InputStream stream, int count) {
		try {
			for (int i = 0; i < count; ++i) {
				stream.read();
			}

			// Always returns -1, whether or not the skip succeeded.
			return -1;
		} catch (Exception e) {
			return -1;
		}
	}

	public static final int readInt(byte[] data, int offset, int size, boolean bigEndian) {
		// Sizes 4 and 2 honour the byte order, e.g. 0x12 0x34 gives 4660 big-endian and 13330
		// little-endian; any other size returns one sign-extended byte.
		return size == 4 ? (bigEndian ? (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255 : (data[offset + 3] & 255) << 24 | (data[offset + 2] & 255) << 16 | (data[offset + 1] & 255) << 8 | data[offset] & 255) : (size == 2 ? (bigEndian ? (data[offset] & 255) << 8 | data[offset + 1] & 255 : (data[offset + 1] & 255) << 8 | data[offset] & 255) : data[offset]);
	}

	/**
	 * Big-endian unsigned 16-bit read, e.g. 0xFF 0x80 gives 65408.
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

	public static final int readInt32(InputStream stream) {
		try {
			for (int i = 0; i < 4; ++i) {
				// Uses the shared intBuffer, so it must be allocated beforehand and calls must not
				// overlap.
				intBuffer[i] = (byte) stream.read();
			}

			return readInt(intBuffer, 0, 4, true);
		} catch (Exception e) {
			return -1;
		}
	}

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

	public static final String readUtf(DataInputStream stream) {
		String result = null;

		try {
			int length;
			byte[] bytes;
			// Strings up to 3000 bytes reuse the shared stringBuffer, which must be at least that
			// large; a null result means the read failed.
			if ((length = readValue(stream, 1)) > 3000) {
				bytes = new byte[length];
			} else {
				bytes = stringBuffer;
			}

			// End of stream is not detected: read() returns -1, stored as byte 0xFF, and length is
			// still returned.
			readInto(stream, bytes, 0, length);
			result = new String(bytes, 0, length, "UTF-8");
		} catch (Exception e) {
		}

		return result;
	}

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
				// Each file starts with its body size; the body is read once, cached, and every
				// later call wraps the cached bytes in a new stream, so callers may close it.
				int size = readValue(file = new DataInputStream("a".getClass().getResourceAsStream(resourceNames[index])), 2);
				resourceCache[index] = new byte[size];
				readInto(file, resourceCache[index], 0, size);
				file.close();
			}

			ByteArrayInputStream bytes = new ByteArrayInputStream(resourceCache[index]);
			result = new DataInputStream(bytes);
			System.gc();
		} catch (Exception e) {
		}

		return result;
	}
}
