package unnamed;

import java.util.Random;

public class Screen2 {
    /** A random generator. */
    public static Random random = new Random();
    /** The previous screen. */
    public Screen2 previous;
    /** The next screen. */
    public Screen2 next;
    /** The time between two updates of the screen, in ms; 0 stops them. */
    public int interval;
    /** The elapsed time on a screen. */
    public static int elapsed;
    /** The last key, mapped. */
    public static int lastKey;

    public Screen2() {
        interval = 100;
    }
    /** Responds to a pressed key. */
    public void keyPressed(int key) {
    }
    /** Responds to a released key. */
    public void keyReleased(int key) {
    }
    /** Responds to a held key. */
    public void keyRepeated(int key) {
    }

    public void paint(SpriteRenderer graphics) {
    }
    /** Updates the screen. */
    public void update() {
    }
    /** Called when dialogue is shown. */
    public void show() {
    }
    /** Called when dialogue is hidden. */
    public void hide() {
    }
    /** Disposes the screen. */
    public void dispose() {
    }
    /** Returns the smallest of two integers. */
    public static int min(int a, int b) {
        return a < b ? a : b;
    }
    /** Returns the max of two integers. */
    public static int max(int a, int b) {
        return a > b ? a : b;
    }
    /** Returns the absolute value of an integer. */
    public static int abs(int a) {
        return a < 0 ? -a : a;
    }
    /** Splits text into lines according to a string width. */
    public static String[] wrapText(String string, int font, int width) {
        // Returns null for an empty string. Each line has '\r' replaced by a space and is trimmed.
        int end;
        int lineWidth;
        String[] lines = null;
        // Each pass produces one line. start = end + 1 skips the newline or space at which the
        // line broke.
        for (int start = 0; start < string.length(); start = end + 1) {
            if ((end = string.indexOf('\n', start)) < 0)
                end = string.length() - 1;

            int rightIndex;
            if ((lineWidth = SpriteRenderer.stringWidth(font, string.substring(start, end + 1))) > width) {
                // This walks from space to space until the prefix is wider than width. rightIndex
                // ends as -1 if no space gets that far.
                for (rightIndex = start; rightIndex >= 0 && SpriteRenderer.stringWidth(font, string.substring(start, rightIndex + 1)) <= width; rightIndex = string.indexOf(' ', rightIndex + 1)) {
                }
                // The line breaks at the last space before the overflowing one. If none ends the
                // line past start, the character fallback below is used.
                if (rightIndex < 0)
                    end = string.lastIndexOf(' ');
                else
                    end = string.lastIndexOf(' ', rightIndex - 1);
                // The fallback always takes at least two characters, adding more while the next
                // prefix stays narrower than width.
                if (end <= start)
                    for (end = start + 1; SpriteRenderer.stringWidth(font, string.substring(start, end + 2)) < width; end++)
                        ;
            }
            // The array grows by one per line, copying every earlier entry each time.
            if (lines == null) {
                lines = new String[1];
            } else {
                String[] lines2 = lines;
                lines = new String[lines.length + 1];
                System.arraycopy(lines2, 0, lines, 0, lines2.length);
            }
            if (string.charAt(end) == '\n') {
                lines[lines.length - 1] = string.substring(start, end);
            } else {
                lines[lines.length - 1] = string.substring(start, end + 1);
            }
            lines[lines.length - 1] = lines[lines.length - 1].replace('\r', ' ').trim();

        }

        return lines;
    }

    /** Draws a frame with a given width height. */
    public static void drawFrame(SpriteRenderer graphics, int x, int y, int width, int height) {
        // Frame 78 is cut into a 3x3 grid of cells, each at least 1 pixel. A 30x24 frame gives
        // 10x8 cells. innerWidth and innerHeight are then reused for the interior size.
        int innerWidth = SpriteRenderer.getFrameWidth(78);
        int innerHeight = SpriteRenderer.getFrameHeight(78);
        int widthIncrement;
        if ((widthIncrement = innerWidth / 3) <= 0) {
            widthIncrement = 1;
        }
        int heightIncrement;
        if ((heightIncrement = innerHeight / 3) <= 0) {
            heightIncrement = 1;
        }
        innerWidth = width - 2 * widthIncrement;
        innerHeight = height - 2 * heightIncrement;
        // Draws the horizontal sides.
        for (int x3 = 0; x3 < innerWidth; x3 += widthIncrement) {
            // The last edge cell can run into a corner cell. The corners are drawn after the edges
            // and cover it.
            drawPatch(graphics, 78, x + x3 + widthIncrement, y, widthIncrement, 0, widthIncrement, heightIncrement);
            drawPatch(graphics, 78, x + x3 + widthIncrement, y + height - heightIncrement, widthIncrement, 2 * heightIncrement, widthIncrement, heightIncrement);
        }
        // Draws the vertical sides.
        for (int y3 = 0; y3 < innerHeight; y3 += heightIncrement) {
            drawPatch(graphics, 78, x, y + y3 + heightIncrement, 0, heightIncrement, widthIncrement, heightIncrement);
            drawPatch(graphics, 78, x + width - widthIncrement, y + y3 + heightIncrement, 2 * widthIncrement, heightIncrement, widthIncrement, heightIncrement);
        }
        // Draw the corners.
        drawPatch(graphics, 78, x, y, 0, 0, widthIncrement, heightIncrement);
        drawPatch(graphics, 78, x + width - widthIncrement, y, 2 * widthIncrement, 0, widthIncrement, heightIncrement);
        drawPatch(graphics, 78, x, y + height - heightIncrement, 0, 2 * heightIncrement, widthIncrement, heightIncrement);
        drawPatch(graphics, 78, x + width - widthIncrement, y + height - heightIncrement, 2 * widthIncrement, 2 * heightIncrement, widthIncrement, heightIncrement);
        // drawPatch leaves the clip set to its last cell, so it is reset before the fill.
        graphics.setClip(0, 0, 320, 240);
        // Fills the middle.
        if (innerWidth > 0 && innerHeight > 0) {
            graphics.backColor = 10878988;
            graphics.drawMode = 1;
            graphics.drawRect(x + widthIncrement, y + heightIncrement, innerWidth, innerHeight);
        }
    }

    /** Draws a set of ticks. */
    public static void drawTicks(SpriteRenderer graphics, int x, int y, int n, int tickSize, int color) {
        // Draws |n| one-pixel columns, stepping from n toward 0, whose heights shrink linearly. n
        // must not be 0, or the division throws.
        graphics.foreColor = color;
        graphics.backColor = color;
        graphics.drawMode = 3;
        int tick = n;
        do {
            if (tick > 0) {
                tick--;
            } else {
                tick++;
            }

            // For n = 4 and tickSize = 8, the columns at 3, 2, 1 and 0 get half-heights 3, 2, 1
            // and 0, so heights 7, 5, 3 and 1.
            int tickFix = tick * (tickSize / 2) / n;
            graphics.drawRect(x + tick, y - tickFix, 1, 2 * tickFix + 1);
        } while (tick != 0);
    }


    /** Draws a slider bar. */
    public static void drawBar(SpriteRenderer graphics, int x, int y, int height, int offset, int visibleSize, int totalSize) {
        graphics.foreColor = 13795205;
        graphics.backColor = 13795205;
        graphics.drawRect(x - 1, y, 5, height);
        graphics.backColor = 8629;
        graphics.drawRect(x, y + 1, 3, height - 2);
        // The thumb's top and length scale to the inner track of height - 2. totalSize must be
        // positive.
        int top = 1 + offset * (height - 2) / totalSize;
        // For height 50, offset 2, visible 5 and total 20: top = 5 and length = 16 - 4 = 12.
        int length = (offset + visibleSize) * (height - 2) / totalSize - offset * (height - 2) / totalSize;
        if (offset + visibleSize >= totalSize) {
            // At the end of the list the thumb reaches the bar's bottom edge, absorbing rounding.
            length = y + height - (y + top);
        }
        graphics.backColor = 13795205;
        graphics.drawRect(x, y + top, 3, length);
    }

    /** Draws a clipped part of a frame. */
    public static void drawPatch(SpriteRenderer graphics, int index, int destX, int destY, int srcX, int srcY, int width, int height) {
        // The clip limits drawing to one cell. The frame is shifted so that (srcX, srcY) lands at
        // the destination. The clip is left set for callers to reset.
        graphics.setClip(destX, destY, width, height);
        graphics.drawFrame(index, destX - srcX, destY - srcY, 0);
    }
    /** Fills a row with ground tiles. */
    public static void drawRow(SpriteRenderer graphics, int x, int tiles, int y) {
        int width = tiles * 32;
        // Frame 8 is tiled leftward from x - 64 until a tile would lie wholly off the left edge.
        for (int tileX = x - 64; tileX > -32; tileX -= 32)
            graphics.drawFrame(8, tileX, y, 3);

        graphics.drawFrame(9, x - 32, y, 3);
        for (int tileX = x; tileX < x + width; tileX += 32)
            graphics.drawFrame(10, tileX, y, 3);

        graphics.drawFrame(11, x + width, y, 3);
        graphics.drawFrame(10, x + width, y, 3);
        graphics.drawFrame(11, x + width + 32, y, 3);
    }

    /** Draws a background pattern. */
    public static void drawBackground(SpriteRenderer graphics) {
        graphics.drawFrame(76, 0, 0, 0);
    }

    /** Draws a framed grid of tiles. */
    public static void drawGrid(SpriteRenderer graphics, int x, int tileWidth, int y, int tileHeight, int[] tiles) {
        // Rows sit 41 pixels apart (32 + 9) and stack upward from y - 23.
        int width = tileWidth * 32;
        y -= 23;
        int height = tileHeight * (32 + 9);
        for (int tile = 0; tile < tileHeight; tile++) {
            graphics.drawFrame(tile == 0 ? 20 : 23, x - 32, y - tile * (32 + 9), 3);
            graphics.drawFrame(25, x + width, y - tile * (32 + 9), 3);
        }
        graphics.drawFrame(21, x - 32, y - height, 3);
        graphics.drawFrame(24, x + width, y - height, 3);
        graphics.drawFrame(26, x + width - 32, y - height, 3);
        for (int x2 = 0; x2 < tileWidth - 1; x2++) {
            graphics.drawFrame(27, x + x2 * 32, y - height, 3);
        }
        for (int row = 0; row < tileHeight; row++) {
            for (int col = 0; col < tileWidth; col++) {
                // tiles is row-major and must hold at least tileWidth * tileHeight entries.
                graphics.drawFrame(tiles[col + row * tileWidth], x + col * 32, y - row * (32 + 9), 3);
            }
        }
    }

    /** Draws frame 80 repeated vertically between top and bottom, centred on left. */
    public static void drawPanel(SpriteRenderer graphics, int left, int top, int bottom) {
        if (top < bottom) {
            int width = SpriteRenderer.getFrameWidth(80);
            left -= width / 2;
            int height = SpriteRenderer.getFrameHeight(80);
            // The clip cuts the last repeated frame at bottom. The full-screen clip is restored
            // afterwards.
            graphics.setClip(left, top, width, bottom - top);
            for (int y = top; y < bottom; y += height) {
                graphics.drawFrame(80, left, y, 20);
            }
            graphics.setClip(0, 0, 320, 240);
        }
    }

    /** Returns true if the action key was pressed. */
    public static boolean isActionKey(int key) {
        return key == 32 || key == 16;
    }
    /** Returns true if the fire key was pressed. */
    public static boolean isFireKey(int key) {
        return key == 16;
    }
    /** Returns true if the left key was pressed. */
    public static boolean isLeftKey(int key) {
        return key == 1;
    }
    /** Returns true if the right key was pressed. */
    public static boolean isRightKey(int key) {
        return key == 2;
    }
    /** Returns true if the up key was pressed. */
    public static boolean isUpKey(int key) {
        return key == 4;
    }
    /** Returns true if the down key was pressed. */
    public static boolean isDownKey(int key) {
        return key == 8;
    }

    /** Returns the x position of a line for the given anchor. */
    public static int lineOffset(int anchor) {
        // Anchor 8 puts the line 2 pixels from the right of the 320-pixel screen; any other anchor
        // puts it 2 pixels from the left.
        return anchor == 8 ? 320 - 2 : 2;
    }
    /** Returns the anchor point. */
    public static final int anchorX(int x, int width, int anchor) {
        // Bit 0x20 right-aligns and takes precedence over bit 2, which centres. x = 100, width =
        // 40 with anchor 2 gives 80.
        return (anchor & 0x20) == 32 ? x - width : (anchor & 2) == 2 ? x - width / 2 : x;
    }
    /** Replaces all occurrences of a String with another. */
    public static String replaceAll(String source, String in, String out) {
        // Each pass searches again from the start, so in must be non-empty and must not occur in
        // out, or the loop never ends.
        String retVal = source;
        int index;
        while ((index = retVal.indexOf(in)) >= 0) {
            String start = "";
            if ((index = retVal.indexOf(in)) > 0)
                start = retVal.substring(0, index);
            String replaced = start + out;
            if (index + in.length() < retVal.length())
                replaced += retVal.substring(index + in.length());
            retVal = replaced;
        }
        return retVal;
    }
    /** Replaces all occurrences of a string with an integer. */
    public static String replaceAllInt(String source, String old, int value) {
        return replaceAll(source, old, Integer.toString(value));
    }
    /** Returns a random number. */
    public static int nextRandom(int a) {
        // Masking to 24 bits keeps the value non-negative, so the result is in [0, a). a must be
        // positive.
        int registerValue = random.nextInt() & 0xFFFFFF;
        return registerValue % a;
    }
    /** Returns a random number. */
    public static int randomInt(int max) {
        return nextRandom(max);
    }

    /** Returns the anchor of the left soft key. */
    public static int leftSoftKeyAnchor() {
        return 4;
    }
    /** Returns the anchor of the right soft key. */
    public static int rightSoftKeyAnchor() {
        return 8;
    }

}
