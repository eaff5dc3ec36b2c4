/*
 * Loads a packed sprite resource from a byte array and draws it through MIDP Graphics. load fills
 * the module sizes, frame and part tables, palettes and raw pixel bytes, and decodePixels turns
 * one module's pixels into ARGB in a shared buffer under the current palette. Drawing descends
 * from part to frame entry to frame record to module: drawFrame resolves a part's offset,
 * drawFrameEntry draws each record, nested entries recurse, and drawModule draws a cached image or
 * decodes on demand. Images are cached per palette in slots pal * moduleCount + module, filled by
 * prepareImages, buildAllImages, or drawModule when useCache is set. All of these read the tables
 * that load fills.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TileMap {

    /**
     * Pixel encoding code read after the palettes; decodePixels picks its decoder by this value.
     */
    public short format;
    /**
     * moduleSizes holds a width byte then a height byte per module, and frameData holds four bytes
     * per frame record. frameCounts and partCounts give the number of records in each entry.
     */
    public byte[] moduleSizes, frameData, frameCounts, partData, partCounts;
    /**
     * Index of each entry's first record in frameData or partData, counted in records rather than
     * bytes.
     */
    public short[] frameStart, partStart;
    /**
     * palettes holds paletteCount palettes of paletteSize ARGB ints back to back; moduleOffsets
     * gives each module's start in pixelData.
     */
    public int[] palettes, moduleOffsets;
    public byte[] pixelData;
    /**
     * hasAlpha is set when any palette entry is not fully opaque, useAlpha is set by setAlpha, and
     * useCache makes drawn modules be kept as Images.
     */
    public boolean hasAlpha, useAlpha, useCache;
    /**
     * currentPalette selects the palette that decodePixels and the image cache slots use.
     */
    public int paletteSize, paletteCount, alphaLevel, moduleCount, currentPalette;
    /**
     * Cached images indexed pal * moduleCount + module; a null slot is decoded when it is needed.
     */
    public Image[] images;
    /**
     * Up to five remap tables, each mapping a module index to the module actually drawn.
     */
    public int[][] remap;
    /**
     * -1 means no remap; otherwise this is an index into remap.
     */
    private int activeRemap;

    public TileMap() {
        // -1 means no alpha mask is applied, even when useAlpha is set.
        alphaLevel = -1;
        activeRemap = -1;
    }

    /**
     * Parses the resource starting at pos, where every count and length is a little-endian 16-bit
     * word, low byte first. Any exception, such as reading past the end of data, is swallowed and
     * leaves the fields filled only up to that point.
     */
    final void load(byte[] data, int pos) {
        try {
            // six header bytes are skipped
            pos++;
            pos++;
            pos++;
            pos++;
            pos++;
            pos++;

            // Example: the bytes 0x2C 0x01 give 44 + 256 = 300 modules, each followed by a width
            // byte and a height byte.
            moduleCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            if (moduleCount > 0) {
                moduleSizes = new byte[moduleCount << 1];
                System.arraycopy(data, pos, moduleSizes, 0, moduleSizes.length);
                pos += moduleSizes.length;
            }

            short frameCount;
            // Each frame record is four bytes, so frameCount records take frameCount << 2 bytes.
            if ((frameCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0) {
                frameData = new byte[frameCount << 2];
                System.arraycopy(data, pos, frameData, 0, frameData.length);
                pos += frameData.length;
            }

            short frameEntryCount;
            if ((frameEntryCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0) {
                frameCounts = new byte[frameEntryCount];
                frameStart = new short[frameEntryCount];
                // Each frame entry takes four bytes: a record count, a skipped byte, and the
                // 16-bit index of its first record.
                for (int i = 0; i < frameEntryCount; i++) {
                    frameCounts[i] = data[pos++];
                    pos++; // skip
                    frameStart[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }

            short partCount;
            // Part records are five bytes: frame entry, time in ticks, signed x and y, flags.
            if ((partCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0) {
                partData = new byte[partCount * 5];
                System.arraycopy(data, pos, partData, 0, partData.length);
                pos += partData.length;
            }

            short partEntryCount;
            if ((partEntryCount = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8))) > 0) {
                partCounts = new byte[partEntryCount];
                partStart = new short[partEntryCount];
                // Part entries use the same four-byte layout as frame entries, pointing into
                // partData.
                for (int i = 0; i < partEntryCount; i++) {
                    partCounts[i] = data[pos++];
                    pos++; // skip
                    partStart[i] = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                }
            }

            // Without modules there are no palettes or pixels to read, so parsing stops here and
            // pixelData stays null.
            if (moduleCount <= 0) {
                System.gc();
                return;
            }

            short fmt = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
            paletteCount = data[pos++] & 0xFF;
            paletteSize = data[pos++] & 0xFF;
            // A stored size of 0 stands for 256 entries, which one byte cannot hold.
            if (paletteSize == 0) {
                paletteSize = 256;
            }

            int colorIdx = 0;
            // Palettes are written back to back, so palette p starts at p * paletteSize, the
            // offset that decodePixels uses.
            palettes = new int[paletteCount * paletteSize];

            // palette entries, decoded to ARGB according to the stored color format
            for (int pal = 0; pal < paletteCount; pal++) {
                switch (fmt) {
                    // Four bytes per entry, packed with the first byte lowest and the fourth as
                    // alpha; any alpha under 0xFF sets hasAlpha.
                    case -30584:
                        for (int j = 0; j < paletteSize; j++) {
                            int r = data[pos++] & 0xFF;
                            int g = data[pos++] & 0xFF;
                            int b = data[pos++] & 0xFF;
                            int a = data[pos++] & 0xFF;
                            int argb = r + (g << 8) + (b << 16) + (a << 24);
                            if ((argb & 0xFF000000) != 0xFF000000) {
                                hasAlpha = true;
                            }
                            palettes[colorIdx++] = argb;
                        }
                        break;
                    // Two bytes per entry hold four 4-bit fields, and each field is copied into
                    // both nibbles of its 8-bit channel, so 0xA becomes 0xAA.
                    case 17476:
                        for (int j = 0; j < paletteSize; j++) {
                            int lo = data[pos++] & 0xFF;
                            int hi = data[pos++] & 0xFF;
                            int rgb444 = lo + (hi << 8);
                            int a = rgb444 & 0xF000;
                            if (a != 0xF000) {
                                hasAlpha = true;
                            }
                            // Example: 0xF84C gives 0xFF000000 | 0x880000 | 0x4400 | 0xCC =
                            // 0xFF8844CC.
                            palettes[colorIdx++] = (a << 16) | (a << 12) | ((rgb444 & 0xF00) << 12) | ((rgb444 & 0xF00) << 8) | ((rgb444 & 0xF0) << 8) | ((rgb444 & 0xF0) << 4) | ((rgb444 & 15) << 4) | (rgb444 & 15);
                        }
                        break;
                    // The top bit acts as one-bit alpha: set gives opaque, while clear gives alpha
                    // 0 and sets hasAlpha. The three 5-bit fields are shifted into the top bits of
                    // their 8-bit channels.
                    case 21781:
                        for (int j = 0; j < paletteSize; j++) {
                            int rgb1555 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            int a = (rgb1555 & 0x8000) == 32768 ? -16777216 : 0;
                            if (a == 0) {
                                hasAlpha = true;
                            }
                            palettes[colorIdx++] = a | ((rgb1555 & 0x7C00) << 9) | ((rgb1555 & 992) << 6) | ((rgb1555 & 31) << 3);
                        }
                        break;
                    // Fields of 5, 6 and 5 bits are shifted into the top of their channels. The
                    // single value 63519 becomes fully transparent and every other value is
                    // opaque.
                    case 25861:
                        for (int j = 0; j < paletteSize; j++) {
                            int rgb565 = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
                            int a = rgb565 == 63519 ? 0 : -16777216;
                            if (a == 0) {
                                hasAlpha = true;
                            }
                            palettes[colorIdx++] = a | ((rgb565 & 63488) << 8) | ((rgb565 & 2016) << 5) | ((rgb565 & 31) << 3);
                        }
                        break;
                }
            }

            // Copy of the palettes as loaded, which decodePixels uses for modules at or after
            // swapIndex.
            basePalettes = new int[palettes.length];
            System.arraycopy(palettes, 0, basePalettes, 0, palettes.length);

            // The pixel encoding code follows the last palette entry.
            format = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));

            if (moduleCount > 0) {
                moduleOffsets = new int[moduleCount];
                int offset = 0;
                // A first pass walks the length prefixes without moving pos, so pixelData can be
                // sized to the sum of all lengths before anything is copied.
                int scan = pos;
                for (int i = 0; i < moduleCount; i++) {
                    short moduleLen = (short) ((data[scan++] & 0xFF) + ((data[scan++] & 0xFF) << 8));
                    // Example: lengths 10 and 6 give offsets 0 and 10 and a 16-byte pixelData.
                    moduleOffsets[i] = offset;
                    scan += moduleLen;
                    offset += moduleLen;
                }
                pixelData = new byte[offset];
                for (int i = 0; i < moduleCount; i++) {
                    // The second pass reads the same prefixes again and copies each module's
                    // bytes, leaving the prefixes out.
                    short moduleLen = (short) ((data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8));
                    System.arraycopy(data, pos, pixelData, moduleOffsets[i], moduleLen);
                    pos += moduleLen;
                }
            }

            activeRemap = -1;
            System.gc();
        } catch (Exception ex) {
        }
    }

    /**
     * Nulls the cached images of palette pal for modules firstMod through lastMod, with -1 meaning
     * the last module. While pixel data is kept, they are decoded again on their next use. When gc
     * is true, the method also requests a garbage collection right away.
     */
    final void clearImages(int pal, int firstMod, int lastMod, boolean gc) {
        if (lastMod == -1) {
            lastMod = moduleCount - 1;
        }

        if (images != null) {
            int base = pal * moduleCount;
            for (int i = firstMod; i <= lastMod; i++) {
                images[base + i] = null;
            }
        }

        if (gc) {
            System.gc();
        }
    }

    /**
     * After this call decodePixels returns null, so only modules already cached as images can
     * still be drawn.
     */
    final void clearBuffers() {
        moduleOffsets = null;
        pixelData = null;
    }

    /**
     * Builds the image for module under currentPalette. With useCache off the slot is rebuilt on
     * every call; with it on, an existing image is kept. images must already be allocated, which
     * prepareImages ensures.
     */
    private void cacheImage(int module) {
        int base = currentPalette * moduleCount;
        if (!useCache || images[base + module] == null) {
            int w = moduleSizes[module << 1] & 255;
            int h = moduleSizes[(module << 1) + 1] & 255;

            if (w > 0 && h > 0) {
                int[] rgb;
                // Decoded with no transform so the cached image stays unflipped, and drawModule
                // applies transforms when drawing it. Returns null once clearBuffers has run,
                // leaving the slot as it was.
                if ((rgb = decodePixels(module, 0)) == null) {
                    return;
                }

                // The image gets an alpha channel only if some decoded pixel is not fully opaque.
                boolean hasA = false;
                int total = w * h;
                for (int p = 0; p < total; p++) {
                    if ((rgb[p] & 0xFF000000) != 0xFF000000) {
                        hasA = true;
                        break;
                    }
                }
                images[base + module] = Image.createRGBImage(rgb, w, h, hasA);
            }
        }
    }

    private void ensureImages() {
        if (images == null) {
            // One slot per palette and module, addressed as pal * moduleCount + module.
            images = new Image[paletteCount * moduleCount];
        }
    }

    /**
     * With sourcePal >= 0, image references of palette sourcePal are copied into the slots of pal.
     * Otherwise images are decoded with pal as the palette.
     */
    final void prepareImages(int pal, int firstMod, int lastMod, int sourcePal) {
        // With -1 the range ends at the last module listed in moduleSizes.
        if (moduleSizes == null) {
            return;
        }
        if (lastMod == -1) {
            lastMod = (moduleSizes.length >> 1) - 1;
        }

        ensureImages();

        if (sourcePal >= 0) {
            int to = pal * moduleCount;
            int from = sourcePal * moduleCount;
            for (int i = firstMod; i <= lastMod; i++) {
                // Both palettes' slots then share the same Image objects; nulling one palette's
                // slots later leaves the other's references in place.
                images[to + i] = images[from + i];
            }
        } else {
            // currentPalette is switched to pal only while decoding, because cacheImage and
            // decodePixels read it, and it is restored afterwards.
            int origPal = currentPalette;
            currentPalette = pal;
            System.gc();

            for (int i = firstMod; i <= lastMod; i++) {
                cacheImage(i);
            }

            currentPalette = origPal;
        }
    }
    /**
     * Module index from which decodePixels switches to basePalettes; only values above 0 turn this
     * on.
     */
    int swapIndex = -1;
    int[] basePalettes;

    /**
     * Decodes and caches modules from 0 upward under palette 0, regardless of useCache. It stops
     * at the first module that is already cached, has a zero size, or cannot be decoded, so
     * modules after such a stop stay uncached.
     */
    final void buildAllImages() {
        if (moduleSizes == null) {
            return;
        }
        int lastMod = (moduleSizes.length >> 1) - 1;

        ensureImages();

        int origPal = currentPalette;
        currentPalette = 0;
        System.gc();

        int module = 0;
        while (module <= lastMod) {
            int base = currentPalette * moduleCount;
            if (images[base + module] != null) {
                break;
            }

            int w = moduleSizes[module << 1] & 255;
            int h = moduleSizes[(module << 1) + 1] & 255;
            if (w <= 0 || h <= 0) {
                break;
            }

            int[] rgb;
            if ((rgb = decodePixels(module, 0)) == null) {
                break;
            }

            boolean hasA = false;
            int total = w * h;
            for (int p = 0; p < total; p++) {
                if ((rgb[p] & 0xFF000000) != 0xFF000000) {
                    hasA = true;
                    break;
                }
            }
            // modules 14 and 15 get alpha gradients faded in from both side edges
            if (module == 14) {
                hasA = true;
                // Needs a width of at least 30 pixels. Edge column x on each side gets alpha 255 /
                // 30 * x = 8x, so the outer column is transparent and column 29 reaches 232, while
                // RGB is kept.
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < 30; x++) {
                        rgb[x + y * w] = rgb[x + y * w] & 0x00FFFFFF;
                        rgb[(w - 1 - x) + y * w] = rgb[(w - 1 - x) + y * w] & 0x00FFFFFF;

                        rgb[x + y * w] |= 255 / 30 * x << 24;
                        rgb[(w - 1 - x) + y * w] |= 255 / 30 * x << 24;

                    }
                }
            } else if (module == 15) {
                hasA = true;
                for (int y = 0; y < h; y++) {
                    // Needs a width of at least 50 pixels. Columns 0 to 15 from each edge stay at
                    // alpha 0, and from 16 on alpha is 255 / 50 * x = 5x: 80 at column 16 and 245
                    // at column 49.
                    for (int x = 0; x < 50; x++) {
                        rgb[x + y * w] = rgb[x + y * w] & 0x00FFFFFF;
                        rgb[(w - 1 - x) + y * w] = rgb[(w - 1 - x) + y * w] & 0x00FFFFFF;
                        if (x > 5 * 3) {
                            rgb[x + y * w] |= 255 / 50 * x << 24;
                            rgb[(w - 1 - x) + y * w] |= 255 / 50 * x << 24;
                        }
                    }
                }
            }
            images[base + module] = Image.createRGBImage(rgb, w, h, hasA);
            module++;
        }

        currentPalette = origPal;
    }

    /**
     * On first use, creates the slot's table as the identity map, then applies mapData as 4-byte
     * pairs of little-endian source and target module indexes. A null mapData only ensures the
     * table exists, and slot must be 0 to 4.
     */
    final void setRemap(int slot, byte[] mapData) {
        if (remap == null) {
            remap = new int[5][];
        }

        if (remap[slot] == null) {
            remap[slot] = new int[moduleCount];
            for (int i = 0; i < moduleCount; i++) {
                remap[slot][i] = i;
            }
        }

        if (mapData == null) {
            return;
        }

        int pos = 0;
        while (pos < mapData.length) {
            // Example: the bytes 03 00 07 00 make module 3 draw as module 7.
            int from = mapData[pos++] & 0xFF | ((mapData[pos++] & 0xFF) << 8);
            int to = mapData[pos++] & 0xFF | ((mapData[pos++] & 0xFF) << 8);
            remap[slot][from] = to;
        }
    }

    /**
     * Takes effect in drawModule; -1 turns remapping off.
     */
    final void setActiveRemap(int slot) {
        activeRemap = slot;
    }

    /**
     * Reads byte 1 of the part record unsigned, so the result runs from 0 to 255.
     */
    final int getPartTime(int anim, int part) {
        return partData[(partStart[anim] + part) * 5 + 1] & 0xFF;
    }

    final int getPartCount(int anim) {
        return partCounts[anim] & 0xFF;
    }

    /**
     * Byte 2 of the part record, read signed so it runs from -128 to 127; getPartY reads byte 3
     * the same way.
     */
    final int getPartX(int anim, int part) {
        return partData[(partStart[anim] + part) * 5 + 2];
    }

    final int getPartY(int anim, int part) {
        return partData[(partStart[anim] + part) * 5 + 3];
    }

    /**
     * Width is the first of the module's two size bytes.
     */
    final int getModuleWidth(int module) {
        if (moduleSizes == null) {
            System.out.println("GetModuleWidth is NULL");
        }
        if (moduleSizes.length <= (module << 1)) {
            System.out.println("GetModuleWidth nModule out of bounds : " + module + "/" + moduleSizes.length);
        }
        return moduleSizes[module << 1];
    }

    final int getModuleHeight(int module) {
        if (moduleSizes == null) {
            System.out.println("GetModuleHeight is NULL");
        }
        if (moduleSizes.length <= (module << 1)) {
            System.out.println("GetModuleHeight nModule out of bounds : " + module + "/" + moduleSizes.length);
        }
        return moduleSizes[(module << 1) + 1];
    }

    /**
     * Draws a given part of animation anim with the origin at x, y. In the transform, bit 1 flips
     * horizontally and bit 2 vertically, while drawModule turns bits 4 and 8 into rotations.
     */
    final void drawFrame(Graphics g, int anim, int part, int x, int y, int trans, int ox, int oy) {
        int pi = (partStart[anim] + part) * 5;

        int frameEntry = partData[pi] & 0xFF;
        int tmpOx;

        // A horizontal flip mirrors the part's offset. Example: with ox 0 and part x 5, unflipped
        // gives tmpOx -5 and a draw at x + 5, while flipped gives tmpOx 5 and a draw at x - 5.
        if ((trans & 1) != 0) {
            tmpOx = ox + partData[pi + 2];
        } else {
            tmpOx = ox - partData[pi + 2];
        }

        int tmpOy;
        if ((trans & 2) != 0) {
            tmpOy = oy + partData[pi + 3];
        } else {
            tmpOy = oy - partData[pi + 3];
        }

        // Since & binds tighter than ^, only the part's low four flag bits toggle the transform,
        // so a flipped part drawn with a flipping transform ends up unflipped.
        drawFrameEntry(g, frameEntry, x - tmpOx, y - tmpOy, trans ^ partData[pi + 4] & 15, tmpOx, tmpOy);
    }

    /**
     * Draws the frame records of frameEntry in order, so later ones paint over earlier ones.
     */
    final void drawFrameEntry(Graphics g, int frameEntry, int x, int y, int trans, int ox, int oy) {
        int frameCount = frameCounts[frameEntry] & 0xFF;
        for (int f = 0; f < frameCount; f++) {
            drawFrameRecord(g, frameEntry, f, x, y, trans, ox, oy);
        }
    }

    private void drawFrameRecord(Graphics g, int frameEntry, int frame, int x, int y, int trans, int ox, int oy) {
        // Frame records are four bytes: a module or nested entry index, a signed x, a signed y,
        // and flags.
        int fi = (frameStart[frameEntry] + frame) << 2;
        int fTrans = frameData[fi + 3] & 255;
        int module = frameData[fi] & 255;

        int frX;
        if ((trans & 1) != 0) {
            frX = x - frameData[fi + 1];
        } else {
            frX = x + frameData[fi + 1];
        }

        int frY;
        if ((trans & 2) != 0) {
            frY = y - frameData[fi + 2];
        } else {
            frY = y + frameData[fi + 2];
        }

        // flag 0x10 marks a nested frame instead of a module
        if ((fTrans & 16) != 0) {
            // Nested entries keep the parent's origin and combine transforms by XOR, the same way
            // parts do.
            drawFrameEntry(g, module, frX, frY, trans ^ fTrans & 15, ox, oy);
        } else {
            // A flipped module is also shifted left by its own width so it mirrors around the
            // origin. Example: x 100, record x 10 and width 20 give 90 - 20 = 70, covering 70 to
            // 89, the mirror of 110 to 129 around 100.
            if ((trans & 1) != 0) {
                frX -= moduleSizes[module << 1] & 255;
            }
            if ((trans & 2) != 0) {
                frY -= moduleSizes[(module << 1) + 1] & 255;
            }
            drawModule(g, module, frX, frY, trans ^ fTrans & 15);
        }
    }

    final void drawModule(Graphics g, int module, int x, int y, int trans) {
        // The remap is applied before the cache lookup, so both the slot and the decoded pixels
        // belong to the target module.
        if (activeRemap >= 0) {
            module = remap[activeRemap][module];
        }

        int dim = module << 1;
        int w = moduleSizes[dim] & 255;
        int h = moduleSizes[dim + 1] & 255;

        if (w <= 0 || h <= 0) {
            return;
        }

        // Images decoded while useCache was on hold unflipped pixels, because decodePixels then
        // ignores the flip.
        Image img = null;
        int base = currentPalette * moduleCount;
        if (images != null) {
            img = images[base + module];
        }

        if (img == null) {
            int[] rgb;
            if ((rgb = decodePixels(module, trans)) == null) {
                return;
            }

            // This path draws straight from the scratch buffer with drawRGB, so the transform
            // reaches the pixels only through decodePixels.
            if (!useCache) {
                g.drawRGB(rgb, 0, w, x, y, w, h, hasAlpha || useAlpha);
                return;
            }

            // Alpha here comes from the palette-wide hasAlpha or useAlpha, rather than from a
            // pixel scan as in cacheImage.
            img = Image.createRGBImage(rgb, w, h, hasAlpha || useAlpha);

            if (images == null) {
                images = new Image[paletteCount * moduleCount];
            }
            images[base + module] = img;
        }

        int iw = img.getWidth();
        int ih = img.getHeight();
        int tDraw = 0;

        // Maps flag bits to MIDP Sprite transform codes: both flips give 3 (ROT180), horizontal
        // gives 2 (MIRROR), vertical gives 1 (MIRROR_ROT180), bit 4 gives 5 (ROT90) and bit 8
        // gives 6 (ROT270). Rotation bits count only when neither flip bit is set.
        if ((trans & 1) != 0) {
            if ((trans & 2) != 0) {
                tDraw = 3;
            } else {
                tDraw = 2;
            }
        } else if ((trans & 2) != 0) {
            tDraw = 1;
        } else if ((trans & 4) != 0) {
            tDraw = 5;
        } else if ((trans & 8) != 0) {
            tDraw = 6;
        }

        // Anchor 0 is treated as top-left, so x, y is the top-left corner of the transformed
        // region.
        g.drawRegion(img, 0, 0, iw, ih, tDraw, x, y, 0);
    }

    /**
     * Turns on alpha masking for modules decoded from now on; images already cached keep their
     * alpha.
     */
    final void setAlpha(int level) {
        useAlpha = true;
        alphaLevel = level;
    }
    /**
     * Shared output buffer for every decode, so each call overwrites the previous result, and a
     * module's w * h must fit in 20480 ints.
     */
    static int[] scratch = new int[20480];

    /**
     * Returns the module's pixels as ARGB in scratch, or null when the pixel buffers are gone.
     * With useCache off and bit 1 of trans set, the two run-length formats are written mirrored
     * within each row.
     */
    private int[] decodePixels(int module, int trans) {
        if (pixelData == null || moduleOffsets == null) {
            return null;
        }

        int origPal = currentPalette;

        // modules from swapIndex on are decoded with the original palette
        int[] savedPalettes = null;
        if (swapIndex > 0 && module >= swapIndex) {
            // The palettes field itself is swapped, and the current array is put back after
            // decoding, because the decoders index palettes directly.
            savedPalettes = palettes;
            palettes = basePalettes;
            currentPalette = 0;
        }

        int dim = module << 1;
        int w = moduleSizes[dim] & 255;
        int h = moduleSizes[dim + 1] & 255;
        int[] result = scratch;
        // Offset of the selected palette in the flattened palettes array.
        int palOffset = currentPalette * paletteSize;

        byte[] data = pixelData;
        int pos = moduleOffsets[module];

        int count = 0;
        int total = w * h;

        // Run-length format: a byte above 127 starts a run of b - 128 pixels of the palette index
        // in the next byte, and any other byte is one pixel of that index. Example: 0x83 0x05
        // gives three pixels of color 5.
        if (format == 10225) {
            if (useCache || (trans & 1) == 0) {
                while (count < total) {
                    int b1;
                    if ((b1 = data[pos++] & 0xFF) > 127) {
                        b1 -= 128;
                        int c = palettes[palOffset + (data[pos++] & 0xFF)];
                        while (b1-- > 0) {
                            result[count++] = c;
                        }
                    } else {
                        result[count++] = palettes[palOffset + b1];
                    }
                }
            } else {
                // horizontally flipped output, written right to left per row
                int rowLeft = w;
                int dest = w - 1;
                // After w pixels, dest moves ahead by 2w - 1, to the last column of the next row.
                while (dest < total) {
                    int b1;
                    if ((b1 = data[pos++] & 0xFF) > 127) {
                        b1 -= 128;
                        int c = palettes[palOffset + (data[pos++] & 0xFF)];
                        while (b1-- > 0) {
                            result[dest] = c;
                            rowLeft--;
                            if (rowLeft == 0) {
                                rowLeft = w;
                                // Example with w 4: dest runs 3, 2, 1, 0, then 0 + 8 - 1 = 7, the
                                // last column of the second row.
                                dest += w << 1;
                            }
                            dest--;
                        }
                    } else {
                        result[dest] = palettes[palOffset + b1];
                        rowLeft--;
                        if (rowLeft == 0) {
                            rowLeft = w;
                            dest += w << 1;
                        }
                        dest--;
                    }
                }
            }
        } else if (format == 5632) {
            // Two pixels per byte, high nibble first; masking with 15 drops the sign of the byte.
            while (count < total) {
                int b = data[pos];
                result[count++] = palettes[palOffset + (b >> 4 & 15)];
                result[count++] = palettes[palOffset + (b & 15)];
                pos++;
            }
        } else if (format == 1024) {
            // Four 2-bit indexes per byte, taken from the highest bits down.
            while (count < total) {
                int b = data[pos];
                result[count++] = palettes[palOffset + (b >> 6 & 3)];
                result[count++] = palettes[palOffset + (b >> 4 & 3)];
                result[count++] = palettes[palOffset + (b >> 2 & 3)];
                result[count++] = palettes[palOffset + (b & 3)];
                pos++;
            }
        } else if (format == 512) {
            // Eight 1-bit indexes per byte, most significant bit first, so only the first two
            // palette entries are reached.
            while (count < total) {
                int b = data[pos];
                result[count++] = palettes[palOffset + (b >> 7 & 1)];
                result[count++] = palettes[palOffset + (b >> 6 & 1)];
                result[count++] = palettes[palOffset + (b >> 5 & 1)];
                result[count++] = palettes[palOffset + (b >> 4 & 1)];
                result[count++] = palettes[palOffset + (b >> 3 & 1)];
                result[count++] = palettes[palOffset + (b >> 2 & 1)];
                result[count++] = palettes[palOffset + (b >> 1 & 1)];
                result[count++] = palettes[palOffset + (b & 1)];
                pos++;
            }
        } else if (format == 22018) {
            // One byte per pixel, read unsigned as a palette index.
            while (count < total) {
                result[count++] = palettes[palOffset + (data[pos++] & 0xFF)];
            }
        } else if (format == 22258) {
            // Second run-length format with the meanings swapped: a byte above 127 is followed by
            // b - 128 literal indexes, and any other byte b repeats the next index b times.
            // Example: 0x82 0x01 0x02 gives colors 1 and 2, and 0x03 0x04 gives three pixels of
            // color 4.
            if (useCache || (trans & 1) == 0) {
                while (count < total) {
                    int b1;
                    if ((b1 = data[pos++] & 0xFF) > 127) {
                        b1 -= 128;
                        while (b1-- > 0) {
                            result[count++] = palettes[palOffset + (data[pos++] & 255)];
                        }
                    } else {
                        int c = palettes[palOffset + (data[pos++] & 255)];
                        while (b1-- > 0) {
                            result[count++] = c;
                        }
                    }
                }
            } else {
                // Mirrored row writing works the same way as in the first run-length format.
                int rowLeft = w;
                int dest = w - 1;

                while (dest < total) {
                    int b1;
                    if ((b1 = data[pos++] & 0xFF) > 127) {
                        b1 -= 128;
                        while (b1-- > 0) {
                            result[dest] = palettes[palOffset + (data[pos++] & 255)];
                            rowLeft--;
                            if (rowLeft == 0) {
                                rowLeft = w;
                                dest += w << 1;
                            }
                            dest--;
                        }
                    } else {
                        int c = palettes[palOffset + (data[pos++] & 255)];
                        while (b1-- > 0) {
                            result[dest] = c;
                            rowLeft--;
                            if (rowLeft == 0) {
                                rowLeft = w;
                                dest += w << 1;
                            }
                            dest--;
                        }
                    }
                }
            }
        }

        // currentPalette is restored in every case, which also undoes the switch to 0 for swapped
        // modules.
        currentPalette = origPal;

        if (swapIndex > 0 && module >= swapIndex) {
            palettes = savedPalettes;
        }
        // Example: alphaLevel 0x80 turns alpha 0xFF into 0x80 but alpha 0x7F into 0, because the
        // bits are ANDed rather than scaled.
        if (useAlpha && alphaLevel != -1) {
            for (int p = 0; p < total; p++) {
                int argb = result[p];
                result[p] = ((((argb >> 24) & 0xFF) & (alphaLevel & 0xFF)) << 24) | (argb & 0xFFFFFF);
            }
        }

        return result;
    }
}
