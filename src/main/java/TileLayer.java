import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileLayer
{
    private static short[] scratch = new short[4000];
    private static short[] pixels;
    public int currentIndex;
    public byte[] packedData;
    public int[] rowOffsets;
    public short[][] tileLookup;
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
    public static int tileWidth;
    public static int tileHeight;

    public TileLayer()
    {
        currentIndex = -1;
    }

    public final void loadFromResource(String s)
    {
        try
        {
            DataInputStream datainputstream = GameScreen.openResource(s);
            readFrom(datainputstream);
            datainputstream.close();
        }
        catch(Exception _ex) { }
        System.gc();
    }

    public final void readFrom(DataInputStream datainputstream)
    {
        try
        {
            flags = GameScreen.readValue(datainputstream, 2);
            readHeader(datainputstream);
            if((flags & 0x80000) != 0)
            {
                tileCount = GameScreen.readValue(datainputstream, 1);
                // Two bytes per tile, width then height, as loadTileSize reads them.
                tileSizes = new byte[tileCount << 1];
                GameScreen.readInto(datainputstream, tileSizes, 0, tileCount << 1);
            }
            rowOffsets = new int[tileCount];
            int i = 0;
            for(int j = 0; j < tileCount; j++)
            {
                // Offsets accumulate per-tile byte counts: fixed tiles use tileSize squared,
                // others read a 3-byte or 1-byte length.
                rowOffsets[j] = i;
                if((flags & 0x400) != 0)
                    i += GameScreen.tileSize * GameScreen.tileSize;
                else
                if(0 == (flags & 0x200000))
                    i += GameScreen.readValue(datainputstream, 3);
                else
                    i += GameScreen.readValue(datainputstream, 1);
            }

            // Selecting frame 0 builds its run table so drawing can start at once.
            setFrame(0);
        }
        catch(Exception _ex) { }
        System.gc();
    }

    private void readHeader(DataInputStream datainputstream)
    {
        try
        {
            if((flags & 0x400) != 0)
            {
                fixedWidth = datainputstream.read() & 0xff;
                fixedHeight = datainputstream.read() & 0xff;
                tileCount = GameScreen.readValue(datainputstream, 1) & 0xffff;
            } else
            if(0 == (flags & 0x40))
            {
                shift = datainputstream.read() & 0xff;
                // Example: shift 4 gives 255 >> 4 = 15, keeping the low four bits as the palette
                // index.
                mask = 255 >> 8 - shift;
            }
            dataLength = GameScreen.readValue(datainputstream, 2);
            tileLookup = new short[datainputstream.read() & 0xff][];
            int i = datainputstream.read() & 0xff;
            for(int j = 0; j < tileLookup.length; j++)
            {
                tileLookup[j] = new short[i];
                for(int k = 0; k < i; k++)
                    tileLookup[j][k] = (short)GameScreen.readValue(datainputstream, 1);

            }

            if(0 == (flags & 0x40))
                expanded = new short[tileLookup.length][][];
            packedData = new byte[dataLength];
            GameScreen.readInto(datainputstream, packedData, 0, dataLength);
        }
        catch(Exception _ex) { }
        System.gc();
    }

    public final boolean setFrame(int i)
    {
        // Returns false without any work when the frame is out of range or already selected.
        if(i >= tileLookup.length || currentIndex == i)
        {
            return false;
        } else
        {
            currentIndex = i;
            if(0 == (flags & 0x40))
            {
                if(expanded[i] == null)
                {
                    // Pre-built runs of each palette colour for run-length decoding
                    expanded[i] = new short[tileLookup[i].length][];
                    for(int j = 0; j < expanded[i].length; j++)
                    {
                        // Each row is long enough for the longest run a byte can encode, (255 >>
                        // shift) + 1 pixels.
                        expanded[i][j] = new short[(255 >> shift) + 1];
                        for(int k = 0; k <= 255 >> shift; k++)
                            expanded[i][j][k] = tileLookup[i][j];

                    }

                }
                currentExpanded = expanded[i];
            }
            return true;
        }
    }

    public final void initCache(int i, int j)
    {
        if(cache == null)
        {
            // One entry for every tile in every frame, filled lazily by draw.
            cache = new short[tileLookup.length * tileCount][];
            // Resetting currentIndex forces setFrame to select the given frame even if it matches
            // the old one.
            currentIndex = -1;
            setFrame(i);
            cacheSize = j;
            cacheSlots = new int[j];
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
        rowOffsets = null;
        tileLookup = null;
        currentIndex = -1;
        // Run tables exist only when flag 0x40 is clear, matching their allocation in readHeader.
        if(0 == (flags & 0x40))
        {
            expanded = null;
            currentExpanded = null;
        }
        clearCache();
        tileSizes = null;
    }

    public final void loadTileSize(int i)
    {
        if((flags & 0x400) != 0)
        {
            tileWidth = fixedWidth;
            tileHeight = fixedHeight;
            return;
        } else
        {
            int j = i << 1;
            tileWidth = tileSizes[j] & 0xff;
            tileHeight = tileSizes[j + 1] & 0xff;
            return;
        }
    }

    public final int getTileWidth(int i)
    {
        return tileSizes[i << 1] & 0xff;
    }

    private void decodeTile(int i, int j)
    {
        int k = 0;
        // Tiles larger than the shared scratch buffer get their own array; smaller ones reuse
        // scratch.
        if(j > scratch.length)
            pixels = new short[j];
        else
            pixels = scratch;
        short[] as = tileLookup[currentIndex];
        int l = rowOffsets[i];
        if(0 == (flags & 0x440))
        {
            // High bits of each byte hold the extra run length, low bits the palette index
            while(k < j) 
            {
                int i1;
                if((i1 = (packedData[l] & 0xff) >> shift) == 0)
                {
                    pixels[k++] = as[packedData[l++] & mask];
                } else
                {
                    // The pre-incremented length counts the first pixel too, so a run value r
                    // writes r + 1 pixels.
                    System.arraycopy(currentExpanded[packedData[l++] & mask], 0, pixels, k, ++i1);
                    k += i1;
                }
            }
        } else
        {
            while(k < j) 
                pixels[k++] = as[packedData[l++] & 0xff];
        }
    }

    public final void draw(Graphics graphics, int i, int j, int k, int l)
    {
        if(i >= tileCount || currentIndex < 0)
            return;
        loadTileSize(i);
        if(tileWidth <= 0 || tileHeight <= 0)
            return;
        // Cache keys combine tile and frame, so the same tile under another palette is cached
        // separately.
        int i1 = i + tileCount * currentIndex;
        if(cache[i1] == null)
        {
            // Evict the oldest cached tile in this ring slot
            if(cacheSlots[cacheNext] >= 0)
                cache[cacheSlots[cacheNext]] = null;
            cacheSlots[cacheNext] = i1;
            // Slots are reused in ring order, so at most cacheSize decoded tiles stay cached.
            cacheNext = (cacheNext + 1) % cacheSize;
            // The key modulo tileCount recovers the tile index for decoding.
            decodeTile(i1 % tileCount, tileWidth * tileHeight);
            cache[i1] = new short[tileWidth * tileHeight];
            System.arraycopy(pixels, 0, cache[i1], 0, tileWidth * tileHeight);
        }
        // Pixels are drawn in 4444 format, with the tile width as the scan length.
        DirectUtils.getDirectGraphics(graphics).drawPixels(cache[i1], true, 0, tileWidth, j, k, tileWidth, tileHeight, l, 4444);
        // Only the static pixels reference is dropped; the shared scratch array is kept for the
        // next decode.
        pixels = null;
    }

    public final void renderTo(short[] aword0, int i, int j, int k, int l)
    {
        if(i >= tileCount || currentIndex < 0)
            return;
        loadTileSize(i);
        if(tileWidth <= 0 || tileHeight <= 0)
        {
            return;
        } else
        {
            decodeTile(i, tileWidth * tileHeight);
            // The target must hold at least tileWidth * tileHeight entries.
            System.arraycopy(pixels, 0, aword0, 0, tileWidth * tileHeight);
            pixels = null;
            return;
        }
    }

}
