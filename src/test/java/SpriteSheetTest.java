import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static java.util.Arrays.copyOf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteSheetTest {

    /**
     * W and G are opaque white and green as decoded. C is palette entry 0x8421 with each 4-bit
     * channel times 0x11.
     */
    static final int W = 0xFFFFFFFF, G = 0xFF00FF00, C = 0x88442211;
    /** ARGB4444: opaque magenta, white, green, C, half-alpha magenta, clear. */
    static final int[] PAL = {0xFF0F, 0xFFFF, 0xF0F0, 0x8421, 0x8F0F, 0x0000};
    /**
     * One off-screen target for drawTile, made once after the game is up.
     */
    static Graphics g;

    @BeforeClass
    public static void startHost() throws Exception {
        Host.race();
        g = Image.createImage(240, 320).getGraphics();
    }

    /** Writes a sheet into the test class path and loads it with keepRgb. */
    static SpriteSheet sheet(String name, int flags, int[] head, int colours, int[] palette,
            int[] data, int[] sizes, int[] lengths) throws Exception {
        // The file holds flags as an int, the head bytes, the data length as an int, the palette
        // count and colours per palette as bytes, and each entry as a short. The data bytes
        // follow. If sizes are given, the tile count comes next as a short, with a width and a
        // height byte per tile. Last comes one length per tile.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(flags);
        for (int b : head) {
            out.write(b);
        }
        out.writeInt(data.length);
        // PAL's 6 entries at 6 colours make one palette, and the raw sheet's 6 at 3 make two.
        out.write(palette.length / colours);
        out.write(colours);
        for (int c : palette) {
            out.writeShort(c);
        }
        for (int b : data) {
            out.write(b);
        }
        if (sizes != null) {
            out.writeShort(sizes.length / 2);
            for (int b : sizes) {
                out.write(b);
            }
        }
        for (int i = 0; lengths != null && i < lengths.length; i++) {
            // Flag 0x200000 switches lengths from bytes to shorts, so lengths above 255 fit.
            if ((flags & 0x200000) != 0) {
                out.writeShort(lengths[i]);
            } else {
                out.write(lengths[i]);
            }
        }
        // Written to the root of the test class path, so load finds the name with its leading
        // slash, which substring(1) drops for the file name.
        File dir = new File(SpriteSheetTest.class.getResource("/").toURI());
        try (FileOutputStream f = new FileOutputStream(new File(dir, name.substring(1)))) {
            f.write(bytes.toByteArray());
        }
        SpriteSheet s = new SpriteSheet();
        // keepRgb is set before load, since every assert here reads tileRgb.
        s.keepRgb = true;
        s.load(name);
        return s;
    }

    /**
     * Run-length sheet, indexShift 4, byte lengths. Tile 0 (4x3) mixes runs and single pixels;
     * tile 1 (6x1) is W, C C, 0, 0 0; tile 2 (14x13) is green then white, for the shadow rows.
     */
    static SpriteSheet runSheet() throws Exception {
        int[] data = new int[34];
        int[] head = {0x32, 0x03, 0x10, 0x04, 0x31, 0x01, 0x13, 0x05, 0x15, 0x02};
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = 10; i < 34; i++) {
            // Lengths 5, 4 and 25 split the 34 bytes: tile 0 takes bytes 0 to 4, tile 1 bytes 5 to
            // 8, and tile 2 bytes 9 to 33. Tile 2 therefore begins with the last head byte.
            data[i] = i < 23 ? 0x01 : i < 33 ? 0xF1 : 0x71;
        }
        return sheet("/rle.bin", 0x80000, new int[] {4}, 6, PAL, data,
                new int[] {4, 3, 6, 1, 14, 13}, new int[] {5, 4, 25});
    }

    @Test
    public void sheetsDecodeRunsRawBytesAndArgb4444Palettes() throws Exception {
        SpriteSheet rle = runSheet();
        // Channels times 0x11; only opaque magenta is keyed to 0x00FF00FF.
        assertArrayEquals(new int[] {0x00FF00FF, W, G, C, 0x88FF00FF, 0}, rle.palettes[0]);
        rle.prerender(0, 0);
        // Tiles of 2048 pixels or fewer are kept as copies of the whole shared buffer.
        // 0x32 is four pixels of colour 2; magenta of any alpha ends up 0 in prerendered tiles.
        assertArrayEquals(new int[] {G, G, G, G, C, 0, 0, 0, W, W, W, W},
                copyOf(rle.tileRgb[0], 12));

        // One byte per pixel: 4x2 tiles, each tile 256 bytes on, and two palettes of 3 colours.
        int[] raw = new int[264];
        int[] t0 = {0, 1, 2, 0, 1, 2, 0, 1}, t1 = {2, 2, 1, 1, 0, 0, 2, 1};
        for (int i = 0; i < 8; i++) {
            raw[i] = t0[i];
            raw[256 + i] = t1[i];
        }
        // Palette 0 is white, green and C, and palette 1 is blue, red and clear, which r and b
        // below match.
        SpriteSheet bytes = sheet("/raw.bin", 0x400, new int[] {4, 2, 0, 2}, 3,
                new int[] {0xFFFF, 0xF0F0, 0x8421, 0xF00F, 0xFF00, 0x0000}, raw, null, null);
        bytes.prerender(0, 0);
        bytes.prerender(1, 0);
        assertArrayEquals(new int[] {W, G, C, W, G, C, W, G}, copyOf(bytes.tileRgb[0], 8));
        int r = 0xFFFF0000, b = 0xFF0000FF;
        // Palette 1's copy of tile 1 sits at the tile count 2 times the palette 1, plus the tile
        // 1.
        assertArrayEquals(new int[] {0, 0, r, r, b, b, 0, r}, copyOf(bytes.tileRgb[2 + 1], 8));

        // Short lengths: tile 0 takes 300 bytes of single pixels, so tile 1 starts at 300.
        int[] data = new int[301];
        for (int i = 0; i < 300; i++) {
            data[i] = 1 + i % 2;
        }
        data[300] = 0x13;
        // Flag 0x280000 is 0x80000 with 0x200000 added, so the length 300, too big for a byte, is
        // written as a short.
        SpriteSheet wide = sheet("/short.bin", 0x280000, new int[] {4}, 6, PAL, data,
                new int[] {20, 15, 2, 1}, new int[] {300, 1});
        wide.prerender(0, 0);
        // Pixel 299 is the last of tile 0's 20x15 single pixels, with colour 1 + 299 % 2 = 2,
        // green.
        assertEquals(G, wide.tileRgb[0][299]);
        assertArrayEquals(new int[] {C, C}, copyOf(wide.tileRgb[1], 2));
    }

    @Test
    public void cacheRingEvictsInInsertionOrderAndFlashAddsAlpha() throws Exception {
        SpriteSheet ring = runSheet();
        // The second argument 2 gives cacheSlots two entries, as the assert below shows.
        ring.prerender(0, 2);
        // Empty slots hold 0, which reads as tile 0, so tile 0 comes in last. Tile 1 is drawn
        // three times and still goes first.
        for (int tile : new int[] {1, 2, 1, 1, 0}) {
            // Tiles 1 and 2 fill both slots, the repeated 1s find tile 1 cached, and 0 then evicts
            // the oldest, tile 1. Drawing 1 again evicts 2.
            ring.drawTile(g, tile, 0, 0, 0, 0);
        }
        assertNull(ring.tileImages[1]);
        assertNotNull(ring.tileImages[2]);
        ring.drawTile(g, 1, 0, 0, 0, 0);
        assertNull(ring.tileImages[2]);
        assertNotNull(ring.tileImages[0]);
        assertNotNull(ring.tileImages[1]);
        // The tile number sits above bit 16, with 0 before 1 in insertion order.
        assertArrayEquals(new int[] {0x0100, 1 << 16 | 0x0100}, ring.cacheSlots);

        // Tile 1 is W, C C, 0, 0 0: single pixels and runs, alpha added unclamped except to 0.
        ring.drawTile(g, 1, 0, 0, 0, 1);
        // Flash 1 adds 0x19 to each nonzero alpha: C's 0x88 becomes 0xA1, and white's 0xFF wraps
        // to 0x18. Flash 7 adds 0xB1, giving 0x39 and 0xB0.
        assertArrayEquals(new int[] {0x18FFFFFF, 0xA1442211, 0xA1442211, 0, 0, 0},
                copyOf(ring.tileRgb[1], 6));
        ring.drawTile(g, 1, 0, 0, 0, 7);
        // tileRgb keeps its copy when the next tile is decoded into the shared buffer.
        ring.drawTile(g, 2, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0xB0FFFFFF, 0x39442211, 0x39442211, 0, 0, 0},
                copyOf(ring.tileRgb[1], 6));
    }

    @Test
    public void whitePixelsTakeShadowRows() throws Exception {
        SpriteSheet s = runSheet();
        int base = 0xFFF0F0F0, step = 0x00080808;
        // The expected colour darkens by step for each row away from the nearer of rows 0 and 14.
        s.buildShadow(base, step, 1);
        s.prerender(0, 0);
        // Tile 2 is 14 wide: a green pixel, 13 white single pixels, then white runs. Pixel i
        // takes shadowColors[i + 1], so the last column takes the next row's value.
        assertEquals(G, s.tileRgb[2][0]);
        for (int i = 1; i < 14 * 13; i++) {
            int row = (i + 1) / 14;
            // Pixel 40 has row 41 / 14 = 2, so it expects 0xFFF0F0F0 - 2 * 0x080808 = 0xFFE0E0E0.
            assertEquals("pixel " + i, base - step * Math.min(row, 14 - row), s.tileRgb[2][i]);
        }
    }

    @Test
    public void partLevelsArePaintedOntoTheKartTiles() {
        // The first pixel of main-sheet tile 7 is taken as the engine's single colour.
        int engine = GameLoop.sheet.tileRgb[7][0];
        SpriteSheet kart = new SpriteSheet();
        kart.keepRgb = true;
        kart.paintParts = true;
        // Engine at level 1 (main tile 7, 16x8 at row 22, column 24 + lean); spoiler at level 0.
        kart.partLevels = new int[] {1, 0};
        kart.load("/kart.bin");
        kart.prerender(0, 0);
        int body = kart.tileRgb[0][0];
        assertNotEquals(body, engine);
        // Only the engine is painted: the spoiler's level 0 adds nothing.
        assertEngineOnBody(kart, 36, engine, body);
    }

    /** Each 64-wide kart tile i is body but for the engine, 16x8 at row 22, column 24 + 2i. */
    static void assertEngineOnBody(SpriteSheet kart, int rows, int engine, int body) {
        for (int i = 0; i < 4; i++) {
            for (int p = 0; p < 64 * rows; p++) {
                // col removes tile i's 2i-pixel shift, so tile 3's engine covers columns 30 to 45.
                int row = p / 64, col = p % 64 - 2 * i;
                boolean part = row >= 22 && row < 30 && col >= 24 && col < 40;
                assertEquals("tile " + i + " pixel " + p, part ? engine : body, kart.tileRgb[i][p]);
            }
        }
    }

    @Test
    public void partsLandInPlaceOnKartTilesOfTheSharedBuffersSizeAndMirrored() throws Exception {
        int engine = GameLoop.sheet.tileRgb[7][0];
        // Four white 64x32 tiles: 2048 pixels each, so each is decoded into the shared buffer.
        int[] data = new int[512];
        java.util.Arrays.fill(data, 0xF1);
        short[] parts = Actor.bodyParts[GameLoop.PARTS_SPRITE];
        // A clone is edited, so the shared table can be restored in the finally block whatever
        // fails.
        Actor.bodyParts[GameLoop.PARTS_SPRITE] = parts.clone();
        SpriteSheet kart;
        try {
            // The engine's level 1 frames, mirrored.
            for (int i = 0; i < 4; i++) {
                // Sets the fourth short of the first part in each of frames 0 to 3.
                Actor.bodyParts[GameLoop.PARTS_SPRITE][Actor.bodyFrameStart[GameLoop.PARTS_SPRITE][i] + 3] = 1;
            }
            // Lengths of 128 split the 512 bytes evenly among the four tiles.
            kart = sheet("/small.bin", 0x80000, new int[] {4}, 6, PAL, data,
                    new int[] {64, 32, 64, 32, 64, 32, 64, 32}, new int[] {128, 128, 128, 128});
            kart.paintParts = true;
            kart.partLevels = new int[] {1, 0};
            kart.prerender(0, 0);
        } finally {
            Actor.bodyParts[GameLoop.PARTS_SPRITE] = parts;
        }
        // The engine must differ from white, or the check could not tell part from body.
        assertNotEquals(W, engine);
        // The engine tile is one colour, so mirrored it covers the same columns.
        assertEngineOnBody(kart, 32, engine, W);
    }
}
