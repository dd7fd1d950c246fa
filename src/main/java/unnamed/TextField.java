package unnamed;

public final class TextField extends Widget {
    /** The lines of text. */
    public String[] lines;
    /** The number of lines. */
    public int lineCount;
    /** The number of visible lines. */
    public int visibleLines;
    /** The font id of the text. */
    public int fontId;
    /** The index of the first visible line. */
    public int scrollOffset;
    /** Creates a new TextField. */
    public TextField(String string, int fontId, int x, int y, int width, int maxLines, int anchor) {
        super(x, y, width, 0, anchor);
        this.fontId = fontId;
        scrollOffset = 0;
        // A maxLines of -1 sizes the field to fit every line with no scroll bar. Any other value
        // fixes the height and reserves 9 pixels on the right for the bar.
        if (maxLines != -1) {
            this.width -= 9; // width for scroll bar.
            this.x++;
        }
        int lineHeight = SpriteRenderer.getFontHeight(this.fontId);
        lines = Screen2.wrapText(string, fontId, this.width - 2);
        // wrapText returns null for an empty string, so lineCount stays 0 and the field has zero
        // height.
        if (lines != null) {
            lineCount = lines.length;
        }
        if (maxLines == -1) {
            height = lineCount * lineHeight;
            visibleLines = lineCount;
        } else {
            height = maxLines * lineHeight;
            // visibleLines never exceeds lineCount, so paint never reads past the lines array.
            visibleLines = Screen2.min(lineCount, maxLines);
        }        
    }
    /** Paints the text field. */
    public final void paint(SpriteRenderer graphics) {
        int lineHeight = SpriteRenderer.getFontHeight(fontId);
        graphics.setFont(fontId);
        for (int i = 0; i < visibleLines; i++) {
            graphics.drawText(lines[i + scrollOffset], x, y + i * lineHeight, anchor & 0xd | 0x10);
        }
        // The bar is drawn only when the text has more lines than fit.
        if (visibleLines < lineCount) {
            Screen2.drawBar(graphics, x + width + 2, y, height, scrollOffset, visibleLines, lineCount);
        }
    }
    /** Responds to the given key. */
    public final void onKey(int keyCode) {
        if (Screen2.isDownKey(keyCode)) {
            // This keeps scrollOffset + visibleLines <= lineCount, which paint relies on when it
            // indexes lines.
            if (scrollOffset + visibleLines < lineCount) {
                scrollOffset++;
            }
        } else if (Screen2.isUpKey(keyCode)) {
            if (scrollOffset > 0) {
                scrollOffset--;
            }
        }

    }
}
