/*
 * A widget that paints one line of text in a chosen font, sized by measuring that text when it is
 * built. Labels built with the fixed flag set disappear while the shared static tutorialMode is
 * true; all other labels always paint.
 */
package unnamed;

public final class LabelItem extends Widget {

    public LabelItem(int textId, int font, int x, int y, int anchor) {
        // The size is passed as zero and filled in below, once the font and text are known.
        super(x, y, 0, 0, anchor);
        fixed = false;
        fontId = font;
        text = Strings.getString(textId);
        width = SpriteRenderer.stringWidth(fontId, text);
        height = SpriteRenderer.getFontHeight(fontId);
    }

    public LabelItem(String string, int font, int x, int y, int anchor) {
        super(x, y, 0, 0, anchor);
        fixed = false;
        fontId = font;
        text = string;
        width = SpriteRenderer.stringWidth(fontId, text);
        height = SpriteRenderer.getFontHeight(fontId);
    }

    public LabelItem(int textId, int font, int x, int y, int anchor, boolean hiddenInTutorial) {
        super(x, y, 0, 0, anchor);
        fixed = hiddenInTutorial;
        fontId = font;
        text = Strings.getString(textId);
        width = SpriteRenderer.stringWidth(fontId, text);
        height = SpriteRenderer.getFontHeight(fontId);
    }

    public final void paint(SpriteRenderer renderer) {
        // tutorialMode is static, so setting it hides every fixed label at once.
        if (!fixed || !tutorialMode) {
            renderer.setFont(fontId);
            renderer.drawText(text, x, y, anchor);
        }
    }


    public String text;
    public int fontId;
    public static boolean tutorialMode = false;
    public boolean fixed;


}
