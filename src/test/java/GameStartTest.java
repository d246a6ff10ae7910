import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class GameStartTest {
    @Test
    public void startAppBuildsTheScreenAndItsLoopRuns() throws Exception {
        Phone.start();
        assertNotNull(CMIDlet.screen);
        assertSame(CMIDlet.screen, Phone.display().getCurrent());
        int before = GameScreen.tickCounter;
        Phone.frames(5);
        // At least, not exactly: more ticks than frames may run.
        assertTrue(GameScreen.tickCounter >= before + 5);
    }

    /** The decoder of the fonts and the art: a raw pixel byte indexes a palette of up to 256 colours, and a cache
     *  built again smaller starts its ring of slots again. */
    @Test
    public void tileLayersDecodeTheWholePaletteAndRebuildTheirCache() throws Exception {
        Phone.start();
        TileLayer layer = new TileLayer();
        layer.flags = 0x440;                               // fixed 1x1 tiles, one palette index a byte
        layer.fixedWidth = layer.fixedHeight = 1;
        layer.tileCount = 3;
        layer.tileOffsets = new int[] {0, 1, 2};
        // 200 is negative as a Java byte (-56). The pixel only matches if the byte is read
        // unsigned, as index 200.
        layer.packedData = new byte[] {(byte) 200, 1, 2};
        layer.palettes = new short[1][256];
        layer.palettes[0][200] = (short) 0xF123;
        layer.setFrame(0);
        short[] pixel = new short[1];
        layer.renderTo(pixel, 0, 0, 0, 0);
        assertEquals((short) 0xF123, pixel[0]);
        Phone.onPhone(() -> {
            Graphics g = Image.createImage(4, 4).getGraphics();
            layer.initCache(0, 3);
            layer.draw(g, 0, 0, 0, 0);
            layer.draw(g, 1, 0, 0, 0);                     // the ring is at its third slot
            layer.clearCache();
            // A ring still at its third slot would lie past this one-slot cache. The draw below
            // lands only if the rebuild starts the ring again.
            layer.initCache(0, 1);
            layer.draw(g, 2, 0, 0, 0);
        });
        assertNotNull(layer.cache[2]);
    }
}
