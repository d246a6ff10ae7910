/*
 * Loads a packed set of tiles from a resource and draws them through Nokia DirectGraphics as
 * 16-bit 4444 ARGB pixels. readFrom reads the flags, the header (palettes and packed bytes),
 * optional per-tile sizes and the tile offsets, then makes palette 0 active. setFrame switches the
 * active palette, and decodeTile turns a tile's packed bytes into palette colours in a shared
 * buffer. draw keeps decoded tiles in a ring cache and relies on initCache having been called
 * first, while renderTo decodes straight into a caller's array. Read errors are swallowed, so a
 * failed load leaves fields partly set.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileLayer
{
    /**
     * Shared by every instance: tiles of up to 4000 pixels decode here, and larger tiles get a new
     * array.
     */
    private static short[] scratch = new short[4000];
    /**
     * Holds the last decoded tile; draw and renderTo set it back to null once they have copied it
     * out.
     */
    private static short[] pixels;
    public int currentIndex;
    public byte[] packedData;
    public int[] tileOffsets;
    public short[][] palettes;
    public short[][] cache;
    public int[] cacheSlots;
    public int cacheNext;
    public int cacheSize;
    public short[][][] expanded;
    public short[][] currentExpanded;
    public int flags;
    public int fixedWidth;
    public int fixedHeight;
    public int dataLength;
    public int shift;
    public int mask;
    public int tileCount;
    public byte[] tileSizes;
    /**
     * Static, so loadTileSize overwrites one size that all layers share, and callers must read it
     * straight after.
     */
    public static int tileWidth;
    public static int tileHeight;

    public TileLayer()
    {
        currentIndex = -1;
    }

    public final void loadFromResource(String name)
    {
        try
        {
            DataInputStream stream = GameScreen.openResource(name);
            readFrom(stream);
            stream.close();
        }
        catch(Exception _ex) { }
        System.gc();
    }

    public final void readFrom(DataInputStream stream)
    {
        try
        {
            flags = GameScreen.readValue(stream, 2);
            readHeader(stream);
            if((flags & 0x80000) != 0)
            {
                // Width and height pairs, one byte each per tile, are read before the offset loop
                // because that loop runs to tileCount.
                tileCount = GameScreen.readValue(stream, 1);
                tileSizes = new byte[tileCount << 1];
                GameScreen.readInto(stream, tileSizes, 0, tileCount << 1);
            }
            tileOffsets = new int[tileCount];
            int offset = 0;
            for(int tile = 0; tile < tileCount; tile++)
            {
                // Offsets accumulate per-tile byte counts: fixed tiles use tileSize squared,
                // others read a 3-byte or 1-byte length.
                tileOffsets[tile] = offset;
                if((flags & 0x400) != 0)
                    offset += GameScreen.tileSize * GameScreen.tileSize;
                else
                if(0 == (flags & 0x200000))
                    offset += GameScreen.readValue(stream, 3);
                else
                    offset += GameScreen.readValue(stream, 1);
            }

            // The constructor leaves currentIndex at -1, so this call takes effect and builds the
            // run tables for palette 0.
            setFrame(0);
        }
        catch(Exception _ex) { }
        System.gc();
    }

    private void readHeader(DataInputStream stream)
    {
        try
        {
            if((flags & 0x400) != 0)
            {
                fixedWidth = stream.read() & 0xff;
                fixedHeight = stream.read() & 0xff;
                tileCount = GameScreen.readValue(stream, 1) & 0xffff;
            } else
            if(0 == (flags & 0x40))
            {
                shift = stream.read() & 0xff;
                // Low bits of a packed byte select the colour, for example shift 4 gives mask 255
                // >> 4 = 15.
                mask = 255 >> 8 - shift;
            }
            dataLength = GameScreen.readValue(stream, 2);
            // A palette count comes first, then one colour count shared by every palette.
            palettes = new short[stream.read() & 0xff][];
            int colours = stream.read() & 0xff;
            for(int j = 0; j < palettes.length; j++)
            {
                palettes[j] = new short[colours];
                for(int k = 0; k < colours; k++)
                    palettes[j][k] = (short)GameScreen.readValue(stream, 1);

            }

            // Run tables are needed only for run-length data, which is when flag 0x40 is clear.
            if(0 == (flags & 0x40))
                expanded = new short[palettes.length][][];
            packedData = new byte[dataLength];
            GameScreen.readInto(stream, packedData, 0, dataLength);
        }
        catch(Exception _ex) { }
        System.gc();
    }

    public final boolean setFrame(int palette)
    {
        // Returns false and changes nothing for an index past the last palette or for the palette
        // already active.
        if(palette >= palettes.length || currentIndex == palette)
        {
            return false;
        } else
        {
            currentIndex = palette;
            if(0 == (flags & 0x40))
            {
                if(expanded[palette] == null)
                {
                    // Pre-built runs of each palette colour for run-length decoding
                    expanded[palette] = new short[palettes[palette].length][];
                    for(int colour = 0; colour < expanded[palette].length; colour++)
                    {
                        // One entry per possible run length, for example 16 entries when shift is
                        // 4, so the longest run of 15 + 1 pixels fits.
                        expanded[palette][colour] = new short[(255 >> shift) + 1];
                        for(int run = 0; run <= 255 >> shift; run++)
                            expanded[palette][colour][run] = palettes[palette][colour];

                    }

                }
                currentExpanded = expanded[palette];
            }
            return true;
        }
    }

    public final void initCache(int palette, int slots)
    {
        if(cache == null)
        {
            // One entry per tile per palette; currentIndex is reset so that setFrame applies the
            // palette even if it is already current.
            cache = new short[palettes.length * tileCount][];
            currentIndex = -1;
            setFrame(palette);
            // Only the first call sets things up, and later calls are ignored until clearCache
            // drops the cache.
            cacheSize = slots;
            cacheSlots = new int[slots];
            cacheNext = 0;
        }
    }

    public final void clearCache()
    {
        if(cache != null)
        {
            for(int i = 0; i < cache.length; i++)
                cache[i] = null;

            cache = null;
        }
        cacheSlots = null;
    }

    public final void release()
    {
        packedData = null;
        tileOffsets = null;
        palettes = null;
        currentIndex = -1;
        // The run tables exist only for run-length data, so they are cleared only in that case.
        if(0 == (flags & 0x40))
        {
            expanded = null;
            currentExpanded = null;
        }
        clearCache();
        tileSizes = null;
    }

    public final void loadTileSize(int tile)
    {
        if((flags & 0x400) != 0)
        {
            tileWidth = fixedWidth;
            tileHeight = fixedHeight;
            return;
        } else
        {
            // Sizes are stored in pairs, for example tile 3 reads bytes 6 and 7.
            int index = tile << 1;
            tileWidth = tileSizes[index] & 0xff;
            tileHeight = tileSizes[index + 1] & 0xff;
            return;
        }
    }

    public final int getTileWidth(int tile)
    {
        return tileSizes[tile << 1] & 0xff;
    }

    private void decodeTile(int tile, int pixelCount)
    {
        int pos = 0;
        if(pixelCount > scratch.length)
            pixels = new short[pixelCount];
        else
            pixels = scratch;
        short[] palette = palettes[currentIndex];
        int offset = tileOffsets[tile];
        // Raw one-byte-per-pixel data is used when either the fixed-size flag or the flag 0x40 is
        // set.
        if(0 == (flags & 0x440))
        {
            // High bits of each byte hold the extra run length, low bits the palette index
            while(pos < pixelCount) 
            {
                int run;
                // For example, with shift 4 the byte 0x35 gives run 3 and colour 5, and it expands
                // to 4 pixels of colour 5.
                if((run = (packedData[offset] & 0xff) >> shift) == 0)
                {
                    pixels[pos++] = palette[packedData[offset++] & mask];
                } else
                {
                    System.arraycopy(currentExpanded[packedData[offset++] & mask], 0, pixels, pos, ++run);
                    pos += run;
                }
            }
        } else
        {
            while(pos < pixelCount) 
                pixels[pos++] = palette[packedData[offset++] & 0xff];
        }
    }

    public final void draw(Graphics graphics, int tile, int x, int y, int manipulation)
    {
        if(tile >= tileCount || currentIndex < 0)
            return;
        loadTileSize(tile);
        if(tileWidth <= 0 || tileHeight <= 0)
            return;
        // The key interleaves palettes, for example 10 tiles, palette 2 and tile 3 give 23, and 23
        // % 10 gets tile 3 back.
        int key = tile + tileCount * currentIndex;
        if(cache[key] == null)
        {
            // Evict the oldest cached tile in this ring slot
            if(cacheSlots[cacheNext] >= 0)
                cache[cacheSlots[cacheNext]] = null;
            cacheSlots[cacheNext] = key;
            // Wraps the ring, for example with 4 slots the next slot after 3 is 0.
            cacheNext = (cacheNext + 1) % cacheSize;
            decodeTile(key % tileCount, tileWidth * tileHeight);
            // A cached copy is needed because pixels may be the shared scratch buffer, which the
            // next decode overwrites.
            cache[key] = new short[tileWidth * tileHeight];
            System.arraycopy(pixels, 0, cache[key], 0, tileWidth * tileHeight);
        }
        DirectUtils.getDirectGraphics(graphics).drawPixels(cache[key], true, 0, tileWidth, x, y, tileWidth, tileHeight, manipulation, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // Drops the reference so that a large one-off decode buffer can be collected.
        pixels = null;
    }

    public final void renderTo(short[] target, int tile, int x, int y, int manipulation)
    {
        if(tile >= tileCount || currentIndex < 0)
            return;
        loadTileSize(tile);
        if(tileWidth <= 0 || tileHeight <= 0)
        {
            return;
        } else
        {
            // No caching here, and target must hold at least width times height entries.
            decodeTile(tile, tileWidth * tileHeight);
            System.arraycopy(pixels, 0, target, 0, tileWidth * tileHeight);
            pixels = null;
            return;
        }
    }

}
