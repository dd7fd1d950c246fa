/*
 * Draws sprite frames, shapes and text through a MIDP Graphics, using static tables read once by
 * load and an image cache shared by all instances. A frame id maps through spriteIndex to a whole
 * image, to a region of an image in frameData, or to a composite that points at either one with a
 * stored orientation. Each draw resolves the image slot, gets or creates the image through
 * loadImage, then passes a source rectangle and transform to drawRegion. Cached images are keyed
 * by slot and palette id, and each sits both in its slot's chain and in one least-recently-used
 * list; the oldest are evicted when the summed width times height passes maxCacheBytes or when
 * creation runs out of memory. load must run before any other static member is used, and
 * setGraphics must run before any drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import vallevel.Framework;

public final class SpriteRenderer {
  /**
   * Each row of seven is indexed by a composite's stored orientation index; mapOrientation picks
   * the row by the requested orientation.
   */
  private static final int[] orientMap3 = {0, 5, 6, 1, 4, 2, 7};

  private static final int[] orientMap5 = {6, 0, 3, 7, 1, 4, 2};

  private static final int[] orientMap6 = {5, 3, 0, 4, 2, 7, 1};

  private static final int[] orientMap2 = {1, 7, 4, 0, 6, 3, 5};

  private static final int[] orientMap1 = {2, 4, 7, 3, 5, 0, 6};

  private static final int[] orientMap7 = {4, 1, 2, 5, 0, 6, 3};

  private static final int[] orientMap4 = {7, 2, 1, 6, 3, 5, 0};

  /**
   * Scratch pair that computeFlipOffset writes and drawFrameRotated reads right after; it is per
   * instance.
   */
  private int[] offset = new int[2];

  /**
   * Built on the first crc32 call.
   */
  private static long[] crcTable;

  /**
   * findImageEnd compares this from its last element to its first against the data's leading
   * bytes.
   */
  private static final byte[] headerMagic = {10, 26, 10, 13, 71, 78, 80, -119};

  /**
   * One sentinel node per image slot, created by load; its index 4 starts the chain of that
   * image's cached variants.
   */
  private static Object[] cacheSlots;

  /**
   * Sentinels of the LRU list: lruHead[1] is the newest node and lruTail[0] the oldest, and when
   * the list is empty they point at each other.
   */
  private static Object[] lruHead;

  private static Object[] lruTail;

  /**
   * Replaced by the first int of the load stream.
   */
  private static int maxCacheBytes = 5242880;

  /**
   * Sum of width times height of the images createImage counted, less those released, so it counts
   * pixels.
   */
  private static int cacheBytes = 0;

  public static int[] resourceIds;

  /**
   * Width then height of each whole image, two shorts per slot; drawGlyph also uses the width to
   * wrap glyph positions.
   */
  public static short[] spriteOffsets;

  /**
   * A font id at or above fonts.length selects glyph font fontId - fonts.length instead.
   */
  private static Font[] fonts;

  private static short[] fontBaselines;

  private static short[] fontBottoms;

  private static int currentFont;

  /**
   * Glyph font index of currentFont, negative for a system font; setFont sets it.
   */
  private static int fontSlot = -1;

  /**
   * Per glyph sheet: triples of character, position and width, sorted by character for findGlyph.
   */
  private static short[][] glyphTables;

  /**
   * Eight shorts per sheet: 0 frame id of the sheet image, 2 row height, 3 spacing, 4 extra
   * height, 5 advance for missing characters, 6 rows per variant, 7 bottom offset at BASELINE.
   */
  private static short[] glyphMetrics;

  /**
   * Two bytes per glyph font: the sheet index and a variant that selects a band of rows.
   */
  private static byte[] charToGlyph;

  /**
   * Turns a composite's stored orientation index into its drawRegion transform when no rotation is
   * requested.
   */
  private static final int[] orientMap0 = {3, 6, 5, 2, 7, 1, 4};

  /**
   * Two ints per composite: the orientation index and the id of the image or region it shows.
   */
  private static int[] frameEntries;

  /**
   * imageCount plus the region count: with 10 images and 5 regions, ids 0 to 9 are images, 10 to
   * 14 are regions and 15 and up are composites.
   */
  private static int compositeBase;

  /**
   * Six shorts per composite: region width and height, frame width and height, and x and y
   * offsets, all in the composite's orientation. A nonzero first entry marks the row as filled.
   */
  private static short[] compositeMetrics;

  /**
   * Nine shorts per region: image slot, source x, y, width, height, x and y offsets, then frame
   * width and height.
   */
  private static short[] frameData;

  private static int imageCount;

  private static short[] spriteIndex;

  private Graphics graphics;

  public int foreColor;

  private int outlineColor = -1;

  public int backColor;

  public int drawMode;

  private int outlineMask = 0;

  /**
   * Palette id used as the cache key for draws; -1 means the image is loaded without palette
   * changes.
   */
  public int animFrame = -1;

  /**
   * When false, the slot is cached only under palette id -1.
   */
  private static boolean[] cacheable;

  private static boolean cacheEnabled = true;

  /**
   * Creates or refreshes the frame's image with palette id -1 and fills a composite's metrics,
   * without drawing.
   */
  public static void preloadFrame(int frameId) {
    loadFrame(frameId, -1);
  }

  private static void loadFrame(int frameId, int animId) {
    int imgIdx;
    loadImage(imgIdx = getImageIndex(frameId), frameId, animId);
    updateFrameOffsets(frameId, imgIdx, animId);
  }

  /**
   * Drops every cached palette variant of the frame's image, because -2 matches any id in
   * findSlotEntry.
   */
  public static void unloadFrame(int frameId) {
    releaseFrame(frameId, -2);
  }

  private static void releaseFrame(int frameId, int animId) {
    if (frameId < 0)
      return;
    releaseSlot(getImageIndex(frameId), animId, 0);
  }

  public final void drawFrame(int frameId, int x, int y, int anchor) {
    int imgIdx = getImageIndex(frameId);
    short oi;
    Object img = loadImage(imgIdx, frameId, animFrame);
    int rem;
    // This must run before the composite metrics at rem * 6 are read below.
    updateFrameOffsets(frameId, imgIdx, animFrame);
    // For a composite, rem is its row and tm comes from its stored orientation; images and regions
    // get transform 0.
    int tm = ((rem = (oi = spriteIndex[frameId]) - compositeBase) >= 0) ? orientMap0[frameEntries[rem << 1]] : 0;
    // ec is the region row, or negative when the target is a whole image.
    int ec = (rem >= 0) ? frameEntries[(rem << 1) + 1] - imageCount : oi - imageCount;
    Image image = (Image)img;
    if (ec < 0) {
      int destX = alignX(x, getFrameWidth(frameId), anchor);
      int destY = alignY(y, getFrameHeight(frameId), anchor);
      if (tm == 0) {
        // Anchor 20 is TOP|LEFT, because destX and destY are already aligned.
        graphics.drawImage(image, destX, destY, 20);
        return;
      }
      drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), tm, destX, destY);
      return;
    }
    int eb = ec * 9;
    int wpAdjust = getFrameWidth(frameId);
    int hpAdjust = getFrameHeight(frameId);
    // Untransformed regions shift by their stored offsets, and transformed composites by the
    // offsets precomputed for their orientation; both are then aligned to the frame size.
    drawImageRegion(image, frameData[eb + 1], frameData[eb + 2], frameData[eb + 3], frameData[eb + 4], tm, alignX(x - ((tm == 0) ? frameData[eb + 5] : compositeMetrics[(rem * 6) + 4]), wpAdjust, anchor), alignY(y - ((tm == 0) ? frameData[eb + 6] : compositeMetrics[(rem * 6) + 5]), hpAdjust, anchor));
  }

  /**
   * A requested orientation outside 0 to 7 gives 0.
   */
  private static int mapOrientation(int base, int orient) {
    switch (orient) {
      case 0:
        return orientMap0[base];
      case 1:
        return orientMap1[base];
      case 2:
        return orientMap2[base];
      case 3:
        return orientMap3[base];
      case 4:
        return orientMap4[base];
      case 5:
        return orientMap5[base];
      case 6:
        return orientMap6[base];
      case 7:
        return orientMap7[base];
    }
    return 0;
  }

  public final void drawFrameRotated(int frameId, int x, int y, int anchor, int orient) {
    // With orient 0 the frame keeps its own orientation.
    if (orient == 0) {
      drawFrame(frameId, x, y, anchor);
      return;
    }
    int rem;
    // A composite's width and height already follow its stored orientation, so only the requested
    // one decides the swap below.
    boolean swap = orient >= 4;
    // For a composite, rem becomes the target id and orient becomes the combined transform.
    int oi = (rem = spriteIndex[frameId]) - compositeBase;
    if (oi >= 0) {
      int base = frameEntries[oi << 1];
      rem = frameEntries[(oi << 1) + 1];
      orient = mapOrientation(base, orient);
    }
    int imgIdx = getImageIndex(frameId);
    int ec = rem - imageCount;
    Object imgObj = loadImage(imgIdx, frameId, animFrame);
    int wp = getFrameWidth(frameId);
    int hp = getFrameHeight(frameId);
    // Values 4 to 7 exchange the box's width and height, so alignment uses the turned box.
    if (swap) {
      int tmp = wp;
      wp = hp;
      hp = tmp;
    }
    if (ec < 0) {
      Image image = (Image)imgObj;
      drawImageRegion(image, 0, 0, image.getWidth(), image.getHeight(), orient, alignX(x, wp, anchor), alignY(y, hp, anchor));
      return;
    }
    Image image = (Image)imgObj;
    int eb = ec * 9;
    // The offset is reset because computeFlipOffset keeps the old values when orient matches no
    // case, for example a combined value of 0.
    int dx = (this.offset[1] = 0);
    this.offset[0] = dx;
    computeFlipOffset(eb, orient, wp, hp);
    drawImageRegion(image, frameData[eb + 1], frameData[eb + 2], frameData[eb + 3], frameData[eb + 4], orient, alignX(x, wp, anchor) + this.offset[0], alignY(y, hp, anchor) + this.offset[1]);
  }

  private void drawImageRegion(Image image, int srcX, int srcY, int w, int h, int trans, int destX, int destY) {
    graphics.drawRegion(image, srcX, srcY, w, h, trans, destX, destY, 20);
  }

  /**
   * Places a region inside its turned box, where width and height are the box after any swap.
   * Example for orient 3, a 40 by 30 box, a 20 by 10 region and offsets 5 and 2: dx = 40 - 20 + 5
   * = 25 and dy = 30 - 10 + 2 = 22.
   */
  private void computeFlipOffset(int idx, int orient, int width, int height) {
    int dx = this.offset[0];
    int dy = this.offset[1];
    switch (orient) {
      case 1:
        dx = -frameData[idx + 5];
        dy = height - frameData[idx + 4] + frameData[idx + 6];
        break;
      case 2:
        dx = width - frameData[idx + 3] + frameData[idx + 5];
        dy = -frameData[idx + 6];
        break;
      case 3:
        dx = width - frameData[idx + 3] + frameData[idx + 5];
        dy = height - frameData[idx + 4] + frameData[idx + 6];
        break;
      // From 4 on, the region's width and height and its two offsets trade axes.
      case 4:
        dx = -frameData[idx + 6];
        dy = -frameData[idx + 5];
        break;
      case 5:
        dx = width - frameData[idx + 4] + frameData[idx + 6];
        dy = -frameData[idx + 5];
        break;
      case 6:
        dx = -frameData[idx + 6];
        dy = height - frameData[idx + 3] + frameData[idx + 5];
        break;
      case 7:
        dx = width - frameData[idx + 4] + frameData[idx + 6];
        dy = height - frameData[idx + 3] + frameData[idx + 5];
        break;
    }
    this.offset[0] = dx;
    this.offset[1] = dy;
  }

  /**
   * Checks the composite range first, then regions, then whole images.
   */
  public static int getFrameWidth(int frameId) {
    short spriteId;
    if ((spriteId = spriteIndex[frameId]) >= compositeBase)
      return compositeMetrics[((spriteId - compositeBase) * 6) + 2]; 
    if (spriteId >= imageCount)
      return frameData[(spriteId - imageCount) * 9 + 7]; 
    return spriteOffsets[spriteId << 1];
  }

  public static int getFrameHeight(int frameId) {
    short spriteId;
    if ((spriteId = spriteIndex[frameId]) >= compositeBase)
      return compositeMetrics[((spriteId - compositeBase) * 6) + 3]; 
    if (spriteId >= imageCount)
      return frameData[(spriteId - imageCount) * 9 + 8]; 
    return spriteOffsets[spriteId * 2 + 1];
  }

  public final void drawLine(int x1, int y1, int x2, int y2) {
    graphics.setColor(foreColor);
    graphics.drawLine(x1, y1, x2, y2);
  }

  public final void drawText(String text, int x, int y, int anchor) {
    if (text == null)
      return; 
    // Both branches below use yd.
    int yd = alignTextBaseline(y, anchor, currentFont);
    if (fontSlot < 0) {
      // Bit 4 is LEFT. Other horizontal anchors are applied here because drawString gets anchor 0,
      // which MIDP treats as TOP|LEFT.
      if ((anchor & 0x4) != 4)
        x = alignX(x, stringWidth(currentFont, text), anchor); 
      if (outlineMask != 0) {
        graphics.setColor((outlineColor < 0) ? backColor : outlineColor);
        if ((outlineMask & 0x4) != 0)
          graphics.drawString(text, x - 1, yd, 0); 
        if ((outlineMask & 0x10) != 0)
          graphics.drawString(text, x + 1, yd, 0); 
        if ((outlineMask & 0x20) != 0)
          graphics.drawString(text, x, yd - 1, 0); 
        if ((outlineMask & 0x40) != 0)
          graphics.drawString(text, x, yd + 1, 0); 
      } 
      graphics.setColor(foreColor);
      graphics.drawString(text, x, yd, 0);
      return;
    } 
    // Glyph fonts are aligned inside drawTextRun.
    drawTextRun(text, 0, text.length(), x, yd, anchor);
  }

  public final void drawRect(int x, int y, int w, int h) {
    // Bit 1 fills with backColor and bit 2 outlines with foreColor; when both are set the fill
    // comes first, so the outline stays visible.
    if ((drawMode & 0x1) != 0) {
      graphics.setColor(backColor);
      graphics.fillRect(x, y, w, h);
    } 
    if ((drawMode & 0x2) != 0) {
      graphics.setColor(foreColor);
      // The outline covers one pixel more than its arguments, so w - 1 and h - 1 make it match the
      // filled area.
      graphics.drawRect(x, y, w - 1, h - 1);
    } 
  }

  public final void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
    if ((drawMode & 0x1) != 0) {
      graphics.setColor(backColor);
      graphics.fillRoundRect(x, y, w, h, arcW, arcH);
    } 
    if ((drawMode & 0x2) != 0) {
      graphics.setColor(foreColor);
      graphics.drawRoundRect(x, y, w - 1, h - 1, arcW, arcH);
    } 
  }

  public final void drawTriangle(int x0, int y0, int x1, int y1, int x2, int y2) {
    if ((drawMode & 0x1) != 0) {
      graphics.setColor(backColor);
      graphics.fillTriangle(x0, y0, x1, y1, x2, y2);
    } 
    if ((drawMode & 0x2) != 0) {
      graphics.setColor(foreColor);
      graphics.drawLine(x0, y0, x1, y1);
      graphics.drawLine(x1, y1, x2, y2);
      graphics.drawLine(x0, y0, x2, y2);
    } 
  }

  public final void setClip(int x, int y, int w, int h) {
    graphics.setClip(x, y, w, h);
  }

  public final void clipRect(int x, int y, int w, int h) {
    graphics.clipRect(x, y, w, h);
  }

  public final int getClipWidth() {
    return graphics.getClipWidth();
  }

  public final int getClipHeight() {
    return graphics.getClipHeight();
  }

  public final void setFont(int fontId) {
    currentFont = fontId;
    // Only system fonts are set on graphics; glyph fonts are drawn by drawGlyph.
    if ((fontSlot = fontId - fonts.length) < 0)
      graphics.setFont(fonts[fontId]); 
  }

  private static int charWidth2(int font, char ch) {
    if (font < fonts.length)
      return fonts[font].charWidth(ch); 
    int base = (font - fonts.length) * 2;
    int pos;
    short[] table;
    // Characters missing from the sheet take glyphMetrics entry 5.
    return ((pos = findGlyph(table = glyphTables[charToGlyph[base]], ch)) >= 0) ? table[pos + 2] : glyphMetrics[charToGlyph[base] * 8 + 5];
  }

  /**
   * With a glyph font, spacing follows every character and the last one is removed: three
   * characters of width 5 with spacing 1 give 3 * 6 - 1 = 17.
   */
  private static int substringWidth2(int font, String text, int off, int len) {
    if (len == 0)
      return 0; 
    if (font < fonts.length)
      return fonts[font].substringWidth(text, off, len); 
    int w = 0;
    int space = getFontSpacing(font);
    for (int i = 0; i < len; i++)
      w += charWidth2(font, text.charAt(off + i)) + space; 
    return w - space;
  }

  public static final int stringWidth(int font, String text) {
    return substringWidth2(font, text, 0, text.length());
  }

  public static int getFontHeight(int font) {
    if (font < fonts.length)
      return fonts[font].getHeight() + fontBaselines[font]; 
    // Row height plus extra height of the font's sheet.
    int idx = charToGlyph[(font - fonts.length) * 2] * 8;
    return glyphMetrics[idx + 4] + glyphMetrics[idx + 2];
  }

  public static final void clearCache() {
    // releaseSlot acts only when param is 0.
    releaseAllSlots(0);
  }

  private static final void releaseAllSlots(int animId) {
    for (int i = 0; i < cacheSlots.length; i++)
      releaseSlot(i, -2, animId); 
  }

  private static int getImageIndex(int frameId) {
    short spriteId;
    return resolveImageIndex(spriteId = spriteIndex[frameId]);
  }

  /**
   * Follows a composite to its target, then follows a region to its image slot.
   */
  private static int resolveImageIndex(int spriteId) {
    if (spriteId >= compositeBase) {
      int sheetIdx;
      if ((sheetIdx = frameEntries[(spriteId - compositeBase << 1) + 1]) >= imageCount)
        return frameData[(sheetIdx - imageCount) * 9 + 0]; 
      return sheetIdx;
    } 
    if (spriteId >= imageCount)
      return frameData[(spriteId - imageCount) * 9 + 0]; 
    return spriteId;
  }

  private static int getFontSpacing(int font) {
    if (font - fonts.length < 0)
      return 0; 
    return glyphMetrics[charToGlyph[(font - fonts.length) * 2] * 8 + 3];
  }

  /**
   * Resets colors, drawMode 2 (outline only) and palette id -1.
   */
  public final void setGraphics(Graphics g) {
    graphics = g;
    foreColor = 0;
    backColor = 0;
    drawMode = 2;
    animFrame = -1;
  }

  /**
   * Sections come in a fixed order: cache budget, sprite index, image slots, regions, composites,
   * system fonts, glyph sheets and the character map, each with an unsigned 16-bit count.
   * Composite metrics are filled while reading, so the image sizes and regions must already be
   * loaded.
   */
  public static void load(DataInputStream in) throws IOException {
    int int32;
    maxCacheBytes = in.readInt();
    spriteIndex = new short[int32 = in.readUnsignedShort()];
    for (int k = 0; k < int32; k++)
      spriteIndex[k] = in.readShort(); 
    cacheSlots = new Object[int32 = in.readUnsignedShort()];
    resourceIds = new int[int32];
    spriteOffsets = new short[int32 * 2];
    cacheable = new boolean[int32];
    for (int k = 0; k < int32; k++) {
      cacheSlots[k] = new Object[6];
      resourceIds[k] = in.readUnsignedShort();
      cacheable[k] = in.readBoolean();
      spriteOffsets[k << 1] = in.readShort();
      spriteOffsets[k * 2 + 1] = in.readShort();
    } 
    imageCount = int32;
    frameData = new short[(int32 = in.readUnsignedShort()) * 9];
    for (int k = 0; k < int32 * 9; k++)
      frameData[k] = in.readShort(); 
    lruHead = new Object[6];
    lruTail = new Object[6];
    // The sentinels point at each other, which evictOldest reads as an empty list.
    lruTail[0] = lruHead;
    lruHead[1] = lruTail;
    compositeBase = imageCount + int32;
    compositeMetrics = new short[(int32 = in.readUnsignedShort()) * 6];
    frameEntries = new int[int32 << 1];
    for (int k = compositeBase, m = 0; m < int32 << 1; ) {
      frameEntries[m++] = in.readUnsignedByte();
      frameEntries[m++] = in.readUnsignedShort();
      // k is this composite's sprite id; its pair has just been read, and computeCompositeMetrics
      // needs it.
      computeCompositeMetrics(k, resolveImageIndex(frameEntries[m - 1]));
      k++;
    } 
    fonts = new Font[int32 = in.readUnsignedShort()];
    fontBaselines = new short[int32];
    fontBottoms = new short[int32];
    for (int k = 0; k < int32; k++) {
      byte face = in.readByte();
      byte style = in.readByte();
      byte size = in.readByte();
      fonts[k] = Font.getFont(face, style, size);
      fontBaselines[k] = in.readShort();
      fontBottoms[k] = in.readShort();
    } 
    glyphTables = new short[int32 = in.readUnsignedShort()][];
    glyphMetrics = new short[int32 * 8];
    for (int k = 0; k < int32; k++) {
      for (int m = 0; m < 8; m++)
        glyphMetrics[k * 8 + m] = in.readShort(); 
      glyphTables[k] = new short[in.readUnsignedShort()];
      for (int m = 0; m < (glyphTables[k]).length; m++)
        glyphTables[k][m] = in.readShort(); 
    } 
    charToGlyph = new byte[in.readUnsignedShort()];
    in.readFully(charToGlyph);
  }

  /**
   * With animId -2 it removes nodes until the slot has none left; any other id removes only the
   * first match. Each removed node leaves both lists and its pixels leave cacheBytes.
   */
  private static final void releaseSlot(int slotIdx, int animId, int param) {
    if (param != 0)
      return; 
    Object[] os;
    do {
      if ((os = findSlotEntry(slotIdx, animId)) == null)
        return; 
      unlinkChain(os);
      unlink(os);
      releaseImage(os);
    } while (os != null && animId == -2);
  }

  private static Object loadImage(int slotIdx, int frameId, int animId) {
    // Slots without the flag share one node keyed -1, whatever animFrame is.
    if (!cacheable[slotIdx])
      animId = -1; 
    Object[] os;
    if ((os = findSlotEntry(slotIdx, animId)) == null || os[2] == null) {
      Object image = null;
      try {
        image = createImage(slotIdx, frameId, animId, true);
      } catch (OutOfMemoryError oom) {
        // evict cached images and retry until the load succeeds or the cache is empty
        boolean done;
        do {
          if (!(done = ((os = evictOldest()) == null)))
            releaseImage(os); 
          try {
            image = createImage(slotIdx, frameId, animId, true);
          } catch (Throwable throwable) {}
        } while (!done && image == null);
      } catch (Throwable throwable) {}
      if (image != null) {
        os = new Object[6];
        os[2] = image;
        os[3] = new Integer(animId);
        // New nodes go first in the slot chain, so findSlotEntry meets the newest variant first.
        linkAfter((Object[])cacheSlots[slotIdx], os);
        moveToFront(os);
        Object[] evicted;
        // Trimming starts from the oldest end, and the new node is at the front.
        while (cacheBytes > maxCacheBytes && 
          (evicted = evictOldest()) != null)
          releaseImage(evicted); 
      } 
    } else {
      // A hit only moves the node in the LRU list; the slot chain stays as it is.
      unlink(os);
      moveToFront(os);
    } 
    return os[2];
  }

  /**
   * Reflected CRC-32 with the polynomial 0xEDB88320, as PNG chunks use. The signed byte is
   * sign-extended in the XOR, but the 0xFF mask keeps only the low eight bits.
   */
  private static long crc32(byte[] data, int off, int len) {
    if (crcTable == null) {
      crcTable = new long[256];
      for (int n = 0; n < 256; n++) {
        long c = n;
        for (int k = 0; k < 8; k++)
          c = ((c & 1L) != 0L) ? (0xEDB88320L ^ c >> 1L) : (c >> 1L);
        crcTable[n] = c;
      } 
    } 
    long crc = 4294967295L;
    for (int p = off; p < off + len; p++)
      crc = (crcTable[(int)(crc ^ data[p]) & 0xFF] ^ crc >> 8L); 
    return crc ^ 0xFFFFFFFFL;
  }

  // Checks the PNG signature and walks the chunks; returns the offset of the PLTE chunk data, or 0.
  private static int findImageEnd(byte[] data) {
    int p = 0;
    int len = data.length;
    int mi = headerMagic.length;
    try {
      do {
        if (p >= len)
          return 0; 
        // The first eight passes check the signature one byte at a time.
        if ((--mi) >= 0) {
          if (headerMagic[mi] != data[p++])
            return 0; 
        } else {
          // p is at a chunk's length field, and bytes 4 to 7 hold its type.
          if (data[p + 4] == 80 && data[p + 5] == 76 && data[p + 6] == 84 && data[p + 7] == 69)
            break; 
          // Big-endian length plus 8 for type and CRC. p has already passed the length, so a
          // 13-byte first chunk at offset 8 moves p from 12 to 33.
          int chunkLen = ((((((data[p++] & 0xFF) << 8) + (data[p++] & 0xFF)) << 8) + (data[p++] & 0xFF)) << 8) + (data[p++] & 0xFF) + 8;
          p += chunkLen;
        } 
      } while (true);
    } catch (ArrayIndexOutOfBoundsException e) {
      // A walk that runs past the array gives 0, the same result as a missing chunk.
      return 0;
    } 
    // Skips the length and type to reach the chunk's data.
    return p + 8;
  }

  /**
   * Bytes are read when ResourceManager reports trial mode or a read-only resource, or when the
   * slot is cacheable; other slots load by resource name. The palette step needs a real frame, a
   * real palette id and a chunk found by findImageEnd.
   */
  private static Object createImage(int slotIdx, int frameId, int animId, boolean loaded) throws Throwable {
    byte[] data = null;
    int resId = resourceIds[slotIdx];
    boolean useDirect;
    if ((useDirect = (ResourceManager.isTrialMode() || ResourceManager.isReadOnly(resId))) || cacheable[slotIdx])
      data = ResourceManager.readBytes(resId); 
    if (cacheable[slotIdx]) {
      if (!cacheEnabled)
        unloadFrame(frameId); 
      int eoi;
      if (frameId != -1 && animId != -1 && cacheable[slotIdx] && (eoi = findImageEnd(data)) > 0) {
        // recolor the palette in place and rewrite the chunk's CRC
        int len = (data[eoi - 5] & 0xFF) + ((data[eoi - 6] & 0xFF) << 8);
        Framework.screenManager.loadResourceBytes(data, eoi, len, animId);
        int p = eoi + len;
        // Covers the chunk type and data (len + 4 bytes from eoi - 4), and is stored big-endian
        // right after the data.
        int crc = (int)(crc32(data, eoi - 4, len + 4) & 0xFFFFFFFFFFFFFFFFL);
        data[p] = (byte)(crc >> 24 & 0xFF);
        p++;
        data[p] = (byte)(crc >> 16 & 0xFF);
        p++;
        data[p] = (byte)(crc >> 8 & 0xFF);
        p++;
        data[p] = (byte)(crc & 0xFF);
      } 
    } 
    Image image = null;
    if (useDirect || cacheable[slotIdx])
      image = Image.createImage(data, 0, data.length); 
    else
      image = Image.createImage(ResourceManager.getResourceName(resId)); 
    if (image != null && loaded)
      cacheBytes += image.getWidth() * image.getHeight(); 
    return image;
  }

  // Binary search over (char, position, width) triples; returns the triple's index or -1.
  private static int findGlyph(short[] table, char c) {
    int lo = 0;
    int hi = table.length / 3 - 1;
    int mid;
    // lo + hi >> 1 parses as (lo + hi) >> 1.
    int idx = (mid = lo + hi >> 1) * 3;
    // The loop stops at a match or when lo reaches hi. An empty table gives hi -1, mid -1 and idx
    // -3, which the bounds test turns into -1.
    while (lo < hi && table[idx] != c) {
      if (table[idx] > c)
        hi = mid - 1;
      else
        lo = mid + 1;
      idx = (mid = lo + hi >> 1) * 3;
    }
    return (idx < 0 || idx >= table.length || table[idx] != c) ? -1 : idx;
  }

  /**
   * Draws one character of the current glyph font and returns the pen advance; the sheet is loaded
   * with animFrame as its palette id.
   */
  private int drawGlyph(char ch, int xp, int yp) {
    int base = fontSlot * 2;
    int imgIdx;
    Object imgObj = loadImage(imgIdx = getImageIndex(glyphMetrics[charToGlyph[base] * 8 + 0]), glyphMetrics[charToGlyph[base] * 8 + 0], animFrame);
    int cellW = glyphMetrics[charToGlyph[base] * 8 + 2];
    // Skips the variant's band of rows: row height 12, variant 2 and 3 rows per variant give 72
    // pixels.
    int rowOff = cellW * charToGlyph[base + 1] * glyphMetrics[charToGlyph[base] * 8 + 6];
    short[] fi = glyphTables[charToGlyph[base]];
    int charSpacing = getFontSpacing(currentFont);
    // Positions run across the sheet width and wrap into rows, so with width 100, position 230 is
    // row 2, column 30.
    int cols = spriteOffsets[imgIdx << 1];
    int pos;
    if (-1 != (pos = findGlyph(fi, ch))) {
      int w = fi[pos + 2];
      int gp = fi[pos + 1];
      int row = gp / cols;
      int col = (row == 0) ? gp : (gp % cols);
      graphics.drawRegion((Image)imgObj, col, rowOff + row * cellW, w, cellW, 0, xp, yp, 0);
      return w + charSpacing;
    } 
    return glyphMetrics[charToGlyph[base] * 8 + 5] + charSpacing;
  }

  /**
   * Aligns the run once, without trailing spacing, then moves by each advance that drawGlyph
   * returns.
   */
  private void drawTextRun(String text, int off, int len, int x, int y, int anchor) {
    int offset = 0;
    if ((anchor & 0x4) != 4)
      x = alignX(x, substringWidth2(currentFont, text, off, len), anchor); 
    for (int c = off; c < off + len; c++)
      offset += drawGlyph(text.charAt(c), x + offset, y); 
  }

  /**
   * RIGHT (8) subtracts the width and HCENTER (1) subtracts half of it; RIGHT wins when both are
   * set.
   */
  private static int alignX(int x, int w, int anchor) {
    if ((anchor & 0x8) == 8)
      return x - w; 
    if ((anchor & 0x1) == 1)
      return x - w / 2; 
    return x;
  }

  /**
   * BOTTOM (32) subtracts the height, while VCENTER (2) and BASELINE (64) subtract half of it:
   * height 15 centered at 100 gives 93.
   */
  private static final int alignY(int y, int h, int anchor) {
    if ((anchor & 0x20) == 32)
      return y - h; 
    if ((anchor & 0x2) == 2 || (anchor & 0x40) == 64)
      return y - h / 2; 
    return y;
  }

  private static final int alignTextBaseline(int y, int anchor, int font) {
    int result;
    // With BASELINE, the font's bottom offset is used instead of half the height.
    if ((anchor & 0x40) == 64) {
      if (font < fonts.length) {
        result = y - fontBottoms[font];
      } else {
        result = y - glyphMetrics[charToGlyph[(font - fonts.length) * 2] * 8 + 7];
      } 
    } else {
      result = alignY(y, getFontHeight(font), anchor);
    } 
    return result;
  }

  private static final void updateFrameOffsets(int frameId, int imgIdx, int animId) {
    short si;
    // After a composite's first fill, this call does nothing.
    computeCompositeMetrics(si = spriteIndex[frameId], imgIdx);
  }

  /**
   * Images and regions return at once. A region's offsets are moved to the sides its transform
   * puts them on; turned transforms then swap the size pairs.
   */
  private static final void computeCompositeMetrics(int spriteId, int sheetIdx) {
    int oi;
    int coff = (oi = spriteId - compositeBase) * 6;
    // A zero first entry means the row is not filled yet, so a target of width zero is computed
    // again on every call.
    if (oi < 0 || compositeMetrics[coff + 0] != 0)
      return; 
    short imgOffX = spriteOffsets[sheetIdx << 1];
    short imgOffY = spriteOffsets[(sheetIdx << 1) + 1];
    int tm = orientMap0[frameEntries[(oi << 1) + 0]];
    int ec;
    int eb = (ec = frameEntries[(oi << 1) + 1] - imageCount) * 9;
    compositeMetrics[coff + 2] = (ec < 0) ? imgOffX : frameData[eb + 7];
    compositeMetrics[coff + 3] = (ec < 0) ? imgOffY : frameData[eb + 8];
    compositeMetrics[coff + 0] = (ec < 0) ? imgOffX : frameData[eb + 3];
    compositeMetrics[coff + 1] = (ec < 0) ? imgOffY : frameData[eb + 4];
    compositeMetrics[coff + 4] = (ec < 0) ? 0 : frameData[eb + 5];
    compositeMetrics[coff + 5] = (ec < 0) ? 0 : frameData[eb + 6];
    if (ec >= 0)
      switch (tm) {
        case 1:
          // Works out to region size minus frame size minus offset: frame height 30, region height
          // 10 and offset 2 give -22.
          compositeMetrics[coff + 5] = (short)-(frameData[eb + 8] - frameData[eb + 4] - -frameData[eb + 6]);
          break;
        case 2:
          compositeMetrics[coff + 4] = (short)-(frameData[eb + 7] - frameData[eb + 3] - -frameData[eb + 5]);
          break;
        case 3:
          compositeMetrics[coff + 4] = (short)-(frameData[eb + 7] - frameData[eb + 3] - -frameData[eb + 5]);
          compositeMetrics[coff + 5] = (short)-(frameData[eb + 8] - frameData[eb + 4] - -frameData[eb + 6]);
          break;
        case 4:
          compositeMetrics[coff + 4] = frameData[eb + 6];
          compositeMetrics[coff + 5] = frameData[eb + 5];
          break;
        case 5:
          compositeMetrics[coff + 4] = (short)-(frameData[eb + 8] - frameData[eb + 4] - -frameData[eb + 6]);
          compositeMetrics[coff + 5] = frameData[eb + 5];
          break;
        case 6:
          compositeMetrics[coff + 4] = frameData[eb + 6];
          compositeMetrics[coff + 5] = (short)-(frameData[eb + 7] - frameData[eb + 3] - -frameData[eb + 5]);
          break;
        case 7:
          compositeMetrics[coff + 4] = (short)-(frameData[eb + 8] - frameData[eb + 4] - -frameData[eb + 6]);
          compositeMetrics[coff + 5] = (short)-(frameData[eb + 7] - frameData[eb + 3] - -frameData[eb + 5]);
          break;
      }  
    if (tm == 5 || tm == 6 || tm == 7 || tm == 4) {
      short tmp0 = compositeMetrics[coff + 0];
      compositeMetrics[coff + 0] = compositeMetrics[coff + 1];
      compositeMetrics[coff + 1] = tmp0;
      short tmp1 = compositeMetrics[coff + 2];
      compositeMetrics[coff + 2] = compositeMetrics[coff + 3];
      compositeMetrics[coff + 3] = tmp1;
    } 
  }

  // Cache node layout: [0] LRU prev, [1] LRU next, [2] image, [3] palette id,
  // [4] next node of the slot, [5] previous node of the slot.
  private static final void moveToFront(Object[] node) {
    // Inserts the node right after lruHead, so it must not be in the LRU list at that point.
    if (node == null)
      return; 
    node[1] = lruHead[1];
    ((Object[])lruHead[1])[0] = node;
    lruHead[1] = node;
    node[0] = lruHead;
  }

  /**
   * The node's own links are left unchanged.
   */
  private static final void unlink(Object[] node) {
    if (node == null)
      return; 
    ((Object[])node[0])[1] = node[1];
    ((Object[])node[1])[0] = node[0];
  }

  private static final void linkAfter(Object[] anchor, Object[] node) {
    if (node == null)
      return; 
    // The node goes directly after anchor, and the old successor's back link is updated.
    node[4] = (anchor[4] != null) ? (Object[])anchor[4] : null;
    if (node[4] != null)
      ((Object[])node[4])[5] = node; 
    anchor[4] = node;
    node[5] = anchor;
  }

  private static final void unlinkChain(Object[] node) {
    if (node == null)
      return; 
    Object[] next = (Object[])node[4];
    Object[] prev = (Object[])node[5];
    if (next != null)
      next[5] = prev; 
    // prev exists because the slot sentinel always heads the chain.
    prev[4] = next;
  }

  /**
   * The caller subtracts the returned node's pixels with releaseImage.
   */
  private static final Object[] evictOldest() {
    Object[] tail;
    // lruTail[0] is lruHead when the list is empty, never null after load.
    if ((tail = (Object[])lruTail[0]) == lruHead)
      return null; 
    Object[] node = tail;
    unlink(node);
    unlinkChain(node);
    return node;
  }

  private static final Object[] findSlotEntry(int slotIdx, int animId) {
    Object[] n;
    // The walk starts at the sentinel, whose index 3 is null, so the sentinel never matches.
    if ((n = (Object[])cacheSlots[slotIdx])[4] != null) {
      for (; n != null; n = (n[4] != null) ? (Object[])n[4] : null) {
        if (n[3] != null && (((Integer)n[3]).intValue() == animId || animId == -2))
          return n; 
      } 
    }
    return null;
  }

  private static final void releaseImage(Object[] slot) {
    Image img = (Image)slot[2];
    // The node must already be out of both lists.
    cacheBytes -= img.getWidth() * img.getHeight();
  }
}
