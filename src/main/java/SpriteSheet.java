import java.io.DataInputStream;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    /** Compressed buffer containing indices to palettes. */
    byte[]   pixelIndices;
    /** Offset within pixelIndices buffer to separate sprites */
    int[]    tileOffsets;

    /**
     * Shared by every SpriteSheet: any decode of 2048 pixels or fewer writes here, so pixels from
     * one decode last only until the next one.
     */
    static int[] sharedBuffer = new int[2048];

    /** Buffer holding the most recently decoded pixels. */
    int[]    pixels;

    /** Buffer for storing a bunch of palettes. */
    int[][]  palettes;

    /** Prerendered copies for speed. */
    Image[] tileImages;
    /**
     * Per palette and per color, (255 >> indexShift) + 1 copies of that color.
     */
    int[][][] paletteCache; // 0xAARRGGBB
    int currentPalette = -1;
    boolean paintParts = false;
    boolean keepRgb     = false;
    int[][]   tileRgb;

    /** Fixed pixel width of every tile in an unencoded sheet */
    int      sheetWidth;
    /** Fixed pixel height of every tile in an unencoded sheet */
    int      sheetHeight;
    /** Total number of tiles in the sheet */
    int      tileCount;
    /** The pixel width per tile */
    int      tileWidth;
    /** The pixel height per tile */
    int      tileHeight;
    /** The number of bytes to use from pixelIndices for index data */
    int      indexDataLength;
    /** The number of bits to shift each byte in pixelIndices to arrive at the run length */
    int      indexShift;
    /** The mask to apply to each byte in pixelIndices to arrive at index to a palette color */
    int      indexMask;

    /** Format flags of the loaded sheet */
    int      flags;
    /**
     * Two bytes per tile, width then height, each 0 to 255; filled only when flags has 0x80000.
     */
    byte[]   tileSizes;

    int      cacheSize;
    /**
     * Each entry holds a tile image index in the upper 16 bits and a use count in bits 8 to 15.
     */
    int[]    cacheSlots;
    /** Effect with which each tile image was last built */
    int[]    tileEffects;
    int      cursor = 0;

    int[] shadowColors;
    int[] partLevels;

    /**
     * Fills pixels with pixelCount ARGB values for one tile. With flag 0x400 each byte is a
     * palette index. Otherwise a byte with run value r writes r + 1 pixels. With indexShift 4,
     * byte 0x35 gives four pixels of palette[5]. flash must be 0 to 7.
     */
    private void decodeIndices(int tileIndex, int pixelCount, int flash) {
        if (pixelCount > 2048) {
            pixels = new int[pixelCount];
        } else {
            pixels = sharedBuffer;
        }
        int[] palette = palettes[currentPalette];
        int offset = tileOffsets[tileIndex];
        int run;
        for (int i = 0; i < pixelCount;) {
            if ((flags & 0x400) != 0) {
                pixels[i++] = palette[pixelIndices[offset++] & 0x00FF];
            } else {
                // Upper bits hold the run length, lower bits the palette index.
                run = (pixelIndices[offset] & 0x00FF) >> indexShift;
                if (run == 0) {
                    if (flash != 0) {
                        int color = palette[pixelIndices[offset++] & indexMask];
                        // Alpha added to non-transparent pixels per flash level.
                        int[] alphaSteps = {0x00000000, 0x19000000, 0x32000000, 0x4C000000,
                                            0x65000000, 0x7F000000, 0x98000000, 0xB1000000};
                        if (color != 0) {
                            // Only color 0 is skipped. The sum is not clamped: opaque 0xFF000000
                            // plus 0x19000000 wraps to alpha 0x18.
                            color += alphaSteps[flash];
                        }
                        pixels[i++] = color;
                    } else if (shadowColors != null) {
                        // Opaque white pixels take their value from the shadow buffer.
                        final int color = palette[pixelIndices[offset++] & indexMask];
                        // i is already incremented here, so pixel i takes shadowColors[i + 1].
                        // With shadowColors set, pixelCount must stay under 196.
                        pixels[i++] = (color == -1) ? shadowColors[i] : color;
                    } else {
                        pixels[i++] = palette[pixelIndices[offset++] & indexMask];
                    }
                } else {
                    int color = palette[pixelIndices[offset++] & indexMask];
                    if (flash != 0) {
                        int[] alphaSteps = {0x00000000, 0x19000000, 0x32000000, 0x4C000000,
                                            0x65000000, 0x7F000000, 0x98000000, 0xB1000000};
                        if (color != 0) {
                            color += alphaSteps[flash];
                        }
                    }
                    // The run is not checked against pixelCount, so encoded runs must end exactly
                    // on the tile's pixel count.
                    for (int j = 0; j <= run; ++j) {
                        if (shadowColors != null) {
                            i++;
                            pixels[i-1] = (color == -1) ? shadowColors[i] : color;
                        } else {
                            pixels[i++] = color;
                        }
                    }
                }
            }
        }
    }

    private void readSheet(DataInputStream dis) {

        int offset = 0;
        try {
            // 0x400 marks one byte per pixel, 0x80000 a tile size table, and 0x200000 tile lengths
            // stored as shorts.
            flags = dis.readInt();

            readPalettes(dis);

            // Without 0x80000, tileCount comes from the unencoded header in readPalettes, and
            // tileSizes stays null.
            if ((flags & 0x80000) != 0) {
                tileCount = dis.readUnsignedShort();
                tileSizes = new byte[tileCount * 2];
                dis.read(tileSizes);
            }

            // Offset locations of the start of each encoded tile.
            tileOffsets = new int[tileCount];

            // Loop over compressed tiles to get their offsets in the compressed
            // data.
            for (int i = 0; i < tileCount; ++i) {
                // Offsets accumulate. Encoded lengths 10 and 7 give offsets 0, 10 and 17.
                // Unencoded tiles take 256 bytes each.
                tileOffsets[i] = offset;
                if ((flags & 0x400) != 0) {
                    offset += 256;
                } else if ( (flags & 0x200000) == 0 ) { // byte-sized tile length
                    offset += dis.read();
                } else { // short-sized tile length
                    // readShort is signed, so each length must stay below 32768.
                    offset += dis.readShort();
                }
            }
            // Selects palette 0, so drawTile has a sheet to use as soon as loading ends.
            selectPalette(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.gc();
    }

    private void readPalettes(DataInputStream dis) {
        try {
            // Unencoded sheets store a fixed tile size and the tile count.
            if ((flags & 0x400) != 0) {
                sheetWidth  = dis.read() & 0xFF;
                sheetHeight = dis.read() & 0xFF;
                tileCount   = dis.readShort() & 0xFFFF;
            } else {
                // Number of bits to shift an encoded byte to get the run
                // length.
                indexShift = dis.read() & 0xFF;

                // Mask used to limit returned value are palette limit. It is
                // 255 shifted right (8 - indexShift) bits. So if the indexShift
                // is to be 4 the (8 - 4) = 4 so the mask ends up 0x0F. This is
                // needed because the run length and the index share one byte.
                indexMask = 255 >> (8 - indexShift);
            }

            // The length of pixel or pair index data that follows next.

            indexDataLength = dis.readInt();
            // Read the palette data.

            // Get the number of palettes
            palettes = new int[dis.read() & 0x0ff][];

            // Get the number of colors per palette
            int colorsPerPalette = dis.read() & 0x0ff;

            // Loop over the number of palettes (to account for swapable colors)
            for (int i = 0, len = palettes.length; i < len; i++) {
                palettes[i] = new int[colorsPerPalette];
                for (int j = 0; j < colorsPerPalette; j++) {
                    // Expand 16 bit ARGB4444 to 32 bit ARGB; opaque magenta becomes transparent.
                    int argb = dis.readUnsignedShort();
                    // Each 4-bit channel is multiplied by 0x11, so 0xF becomes 0xFF. For example,
                    // 0xF0F0 becomes 0xFF00FF00.
                    palettes[i][j] = (argb & 0x0F) * 0x11 | (((argb & 0xF000) >>> 12) * 0x11000000) & 0xFF000000 | (((argb & 0x0F00) >>> 8) * 0x11 << 16) & 0x00FF0000 | (((argb & 0x00F0) >>> 4) * 0x11 << 8) & 0x0000FF00;
                    if (palettes[i][j] == 0xFFFF00FF) {
                        palettes[i][j] = 0x00FF00FF;
                    }
                }
            }

            paletteCache  = new int[palettes.length][][];
            pixelIndices = new byte[indexDataLength];
            dis.read(pixelIndices);
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * Resetting currentPalette makes selectPalette rebuild even for the same palette. Returns null for
     * a zero-sized tile. Otherwise it returns the pixels buffer, which the next decode may
     * overwrite.
     */
    private int[] decodeFrame(int tile, int paletteIndex) {
        currentPalette = -1;
        selectPalette(paletteIndex);
        setTileSize(tile);
        int[] ret = null;
        if (tileWidth > 0 && tileHeight > 0) {
            decodeTile(tile, tileWidth * tileHeight);
            ret = pixels;
        }
        return ret;
    }

    private void setTileSize(int tile) {
        if ((flags & 0x400) != 0) {
            tileWidth  = sheetWidth;
            tileHeight = sheetHeight;
        } else {
            // Two bytes per tile: tile 3 reads bytes 6 and 7.
            tile <<= 1;
            tileWidth = tileSizes[tile] & 0x00FF;
            tileHeight = tileSizes[tile+1] & 0x00FF;
        }
    }

    private void decodeTile(int tileIndex, int pixelCount) {
        decodeIndices(tileIndex, pixelCount, 0);
    }

    /**
     * Raises the use count of the first slot holding tileIndex. At a count of 0xFF, bits 0 to 15
     * restart at 0x0101.
     */
    private void bumpCacheEntry(int tileIndex) {
        for (int i = 0; i < cacheSize; i++) {
            if (cacheSlots != null && (cacheSlots[i] >> 16) == tileIndex) {
                if (0xFF00 == (cacheSlots[i] & 0xFF00)) {
                    cacheSlots[i] = (cacheSlots[i] & 0xFFFF0000) + 257;
                } else {
                    cacheSlots[i] += 256;
                }
                break;
            }
        }
    }

    public final void clearCache() {
        if (tileImages != null) {
            for (int i=0; i<tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        cacheSlots = null;
    }

    /**
     * With cacheSlotCount 0, every tile image of the sheet is built now. Otherwise only the slot
     * ring is set up, and drawTile fills it. Image arrays hold tile + tileCount * paletteIndex.
     */
    public final void prerender(int paletteIndex, int cacheSlotCount) {
        if (tileImages == null) {
            tileImages = new Image[palettes.length * tileCount];
            if (keepRgb) {
                tileRgb = new int[palettes.length * tileCount][];
            }
        }
        if (tileEffects == null) {
            tileEffects = new int[palettes.length * tileCount];
        }
        // Forces selectPalette to accept the palette even when it is already current.
        currentPalette = -1;
        selectPalette(paletteIndex);
        if (cacheSlotCount == 0) {
            for (int i = 0; i < tileCount; ++i) {
                setTileSize(i);
                if (tileWidth > 0 && tileHeight > 0) {
                    decodeTile(i, tileWidth * tileHeight);

                    int idx = i + (tileCount * paletteIndex);
                    if (paintParts && i >= 0 && i < 4) {
                        // Paint the actor's body parts onto the first four tiles.
                        int partSprite = GameLoop.partSprites[GameLoop.currentKart];
                        int kartSprite = GameLoop.kartSprites[GameLoop.currentKart];
                        short tileY = Actor.bodyParts[kartSprite][Actor.bodyFrameStart[kartSprite][i] + 1];
                        short tileX = Actor.bodyParts[kartSprite][Actor.bodyFrameStart[kartSprite][i] + 2];
                        // The parts are decoded into the shared buffer, so the tile takes its own.
                        int[] tilePixels = new int[pixels.length];
                        System.arraycopy(pixels, 0, tilePixels, 0, pixels.length);
                        pixels = tilePixels;
                        for (int j = 0; j < partLevels.length; j++) {
                            if (partLevels[j] != 0) {
                                // Each partLevels entry spans 12 entries: 4 tiles for each frame
                                // value 1 to 3. With j = 1 and value 2, the index is 16 + i.
                                int frameIndex = j * 12 + ((partLevels[j] - 1) * 4) + i;
                                int partsLength = Actor.bodyFrameStart[partSprite][frameIndex + 1] - Actor.bodyFrameStart[partSprite][frameIndex];
                                final int frameStart = Actor.bodyFrameStart[partSprite][frameIndex];
                                for (int part = 0; part < partsLength; part += 4) {
                                    short regionId = Actor.bodyParts[partSprite][frameStart + part];
                                    short partY = Actor.bodyParts[partSprite][frameStart + part + 1];
                                    short partX = Actor.bodyParts[partSprite][frameStart + part + 2];
                                    short flipMirror = Actor.bodyParts[partSprite][frameStart + part + 3];

                                    int[] partPixels = GameLoop.sheet.decodeFrame(regionId, GameLoop.sheet.currentPalette);
                                    final short partWidth = Actor.bodySprites[partSprite][(regionId << 2) + 2];
                                    final short partHeight = Actor.bodySprites[partSprite][(regionId << 2) + 3];

                                    int colOffset = partX - tileX;
                                    int rowOffset = partY - tileY;
                                    for (int row = 0; row < partHeight; row++) {
                                        for (int col = 0; col < partWidth; col++) {
                                            // Zero and magenta source pixels are left out, so the
                                            // tile shows through.
                                            if (partPixels[row * partWidth + col] == 0 || (partPixels[row * partWidth + col] & 0x00FFFFFF) == 0x00FF00FF) {
                                                continue;
                                            }
                                            if (flipMirror == 1) {
                                                pixels[(rowOffset + row) * tileWidth + colOffset + partWidth - 1 - col] = partPixels[row * partWidth + col];
                                            } else {
                                                pixels[(rowOffset + row) * tileWidth + colOffset + col] = partPixels[row * partWidth + col];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Magenta is keyed to 0 after compositing, whatever alpha it carries.
                    for (int si=0;si<pixels.length;si++) {
                        if ((pixels[si] & 0x00FFFFFF) == 0x00FF00FF) {
                            pixels[si] = 0;
                        }
                    }

                    tileImages[idx] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
                    if (keepRgb) {
                        tileRgb[idx] = new int[pixels.length];
                        // A copy is needed because pixels may be the shared buffer, which the next
                        // decode reuses.
                        System.arraycopy(pixels, 0, tileRgb[idx], 0, pixels.length);
                    }
                }
            }
        } else {
            cacheSize = cacheSlotCount;
            cacheSlots = new int[cacheSlotCount];
        }
    }

    public final void draw(Graphics gfx, int tileIndex, int posX, int posY, int transform) {
        drawTile(gfx, tileIndex, posX, posY, transform, 0);
    }

    public final void drawTile(Graphics gfx, int tileIndex, int x, int y, int transform, int effect) {
        // Tiles out of range, or drawn before any sheet is selected, draw nothing.
        if (tileIndex >= tileCount || currentPalette < 0) {
            return;
        }

        setTileSize(tileIndex);

        if (tileWidth > 0 && tileHeight > 0) {
            // Moves to the per-palette index: with tileCount 40, sheet 2 and tile 5, this gives
            // 85. The % tileCount below maps it back to 5.
            tileIndex = tileIndex + (currentPalette * tileCount);
            if (tileImages[tileIndex] != null && tileEffects[tileIndex] == effect) {
                // The current tile index is already in the image cache.
            } else if (cacheSlots != null) {
                // The tile index isn't in the image cache then get it, and store in cache.
                if (cacheSlots[cursor] >= 0) {
                    // This image slot is being used. Make it available by nulling current cached images.
                    tileImages[cacheSlots[cursor] >> 16] = null;
                }
                // Store in cache.
                cacheSlots[cursor]  = tileIndex << 16;
                cacheSlots[cursor] += 256;
                // Slots are reused round-robin, in insertion order; the use count does not affect
                // eviction.
                cursor = (cursor +1) % cacheSize;
                decodeIndices(tileIndex % tileCount, tileWidth * tileHeight, effect);
                tileEffects[tileIndex] = effect;
                try {
                    tileImages[tileIndex] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
                } catch(Exception e) {
                    GameLoop.errorText += "createRGBImage";
                }
                if (keepRgb) {
                    tileRgb[tileIndex] = new int[pixels.length];
                    System.arraycopy(pixels, 0, tileRgb[tileIndex], 0, pixels.length);
                }
            } else if (tileEffects[tileIndex] != effect) {
                decodeIndices(tileIndex % tileCount, tileWidth * tileHeight, effect);
                tileEffects[tileIndex] = effect;
                try {
                    tileImages[tileIndex] = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
                } catch(Exception e) {
                    GameLoop.errorText += "createRGBImage";
                }
            } else {
                bumpCacheEntry(tileIndex);
            }
            gfx.drawRegion(tileImages[tileIndex], 0, 0, tileWidth, tileHeight, transform, x, y,
                    Graphics.TOP | Graphics.LEFT);
            // Decoded pixels are dropped after drawing; only tileRgb keeps RGB data.
            pixels = null;
        }
    }

    public final void load(String imageFile) {
        try {
            // Bring in the image resource.
            DataInputStream dis = new DataInputStream(MIDPHelper.b(imageFile.getClass(), imageFile));
            readSheet(dis);
            dis.close();
        } catch (Exception e) {
            GameLoop.errorText = e.getMessage();
        }
    }

    public final void release() {
        pixelIndices = null;
        tileOffsets = null;
        palettes = null;
        currentPalette = -1;
        tileEffects = null;
        paletteCache   = null;
        clearCache();
        tileSizes = null;
    }

    /**
     * 14x14 grid with one value per row: baseValue minus step times the distance from the nearest
     * edge row. peakRow is peak * 7. With peak 1, row 3 gets base - 3*step and row 10 gets base -
     * 4*step.
     */
    public final void buildShadow(int baseValue, int step, int peak) {
        shadowColors = new int[14 * 14];
        int peakRow = peak * 14 >> 1;
        for (int i = 0; i < 14; i++) {
            for (int j = 0; j < 14; j++) {
                shadowColors[(i * 14) + j] = baseValue - (step * (i <= peakRow ? i : 14 - i));
            }
        }
    }

    public final boolean selectPalette(int paletteIndex) {
        // Store the current palette to be used when decompressing tiles.
        boolean ret = false;
        // Reselecting the current palette returns false and builds nothing. Indices at or beyond
        // palettes.length are ignored.
        if (currentPalette != paletteIndex && paletteIndex < palettes.length) {
            currentPalette = paletteIndex;
            if (paletteCache [paletteIndex] == null) {
                paletteCache[paletteIndex] = new int[palettes[paletteIndex].length][];
                for (int i=0; i<paletteCache[paletteIndex].length; i++) {
                    // With indexShift 4, this gives 16 entries, one per possible run value.
                    paletteCache[paletteIndex][i] = new int[(255 >> indexShift)+1];
                    for (int j=0; j<=(255 >> indexShift); j++) {
                        paletteCache[paletteIndex][i][j] = palettes[paletteIndex][i];
                    }
                }
            }
            ret = true;
        }
        return ret;
    }

    /**
     * Used for getting the size of a tile.  We pack the length / width into a byte each.
     * @param index of the tile
     * @return the tile width in pixels
     */
    public final int getTileWidth(int index) {
        // Needs tileSizes, which exists only for sheets with flag 0x80000.
        return tileSizes[index << 1] & 0x00FF;
    }

    /**
     * @see #getTileWidth
     */
    public final int getTileHeight(int index) {
        return tileSizes[(index << 1) + 1] & 0x00FF;
    }
}
