package unnamed;

/**
 * A single line of text sized from its font when built; later text changes do not resize it.
 */
public final class LabelItem extends Widget {

    public LabelItem(int i, int j, int k, int l, int i1) {
        super(k, l, 0, 0, i1);
        fixed = false;
        fontId = j;
        text = Strings.getString(i);
        width = SpriteRenderer.stringWidth(fontId, text);
        height = SpriteRenderer.getFontHeight(fontId);
    }

    public LabelItem(String s, int i, int j, int k, int l) {
        super(j, k, 0, 0, l);
        fixed = false;
        fontId = i;
        text = s;
        width = SpriteRenderer.stringWidth(fontId, text);
        height = SpriteRenderer.getFontHeight(fontId);
    }

    public LabelItem(int i, int j, int k, int l, int i1, boolean flag) {
        super(k, l, 0, 0, i1);
        fixed = flag;
        fontId = j;
        text = Strings.getString(i);
        width = SpriteRenderer.stringWidth(fontId, text);
        height = SpriteRenderer.getFontHeight(fontId);
    }

    public final void paint(SpriteRenderer renderer) {
        // A fixed label is hidden while tutorialMode is on.
        if (!fixed || !tutorialMode) {
            renderer.setFont(fontId);
            renderer.drawText(text, x, y, gap);
        }
    }


    public String text;
    public int fontId;
    public static boolean tutorialMode = false;
    public boolean fixed;


}
