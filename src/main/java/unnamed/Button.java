package unnamed;

public final class Button extends Widget {
    /** The text. */
    public String text;
    /** The secondary text. */
    public String secondaryText;
    /** The font for the text. */
    public int fontStyle;
    /** The flag for an icon right of the secondary text. */
    public boolean hasRightIcon;
    /** The flag for an icon left of the secondary text. */
    public boolean hasLeftIcon;
    /** The id of the text. */
    public int textId;
    /** True if the button is selected. */
    public boolean selected;
    /** The icon flag. */
    public boolean showIcon;
    /** Creates a new button. */
    public Button(int textId, int extraTextId, int x, int y, int anchor, boolean showIcon, boolean leftIcon, boolean rightIcon) {
        super(x, y, 0, 0, anchor);
        initFromId(textId, extraTextId, showIcon);
        hasLeftIcon = leftIcon;
        hasRightIcon = rightIcon;
    }

    /** Creates a button with a given text. */
    public Button(String string, int delayId, int extraTextId, int x, int y, int anchor, boolean showIcon, boolean leftIcon, boolean rightIcon) {
        super(x, y, 0, 0, anchor);
        initFromText(string, delayId, extraTextId, showIcon);
        hasLeftIcon = leftIcon;
        hasRightIcon = rightIcon;
    }

    /** Initialises the button. */
    private void initFromId(int textId, int extraTextId, boolean showIcon) {
        selectable = true;
        this.textId = textId;
        text = Strings.getString(textId);
        // An id of 0 leaves secondaryText null, so paint draws only the main text, aligned by anchor.
        setSecondaryTextId(extraTextId, false, false);
        fontStyle = 3;
        // Size is measured once, from the main text in font 3. setSelected later changes fontStyle
        // without measuring again.
        width = SpriteRenderer.stringWidth(fontStyle, text);
        height = SpriteRenderer.getFontHeight(fontStyle);
        this.showIcon = showIcon;
    }
    /** Initialises the button with a given text. */
    private void initFromText(String string, int delayId, int extraTextId, boolean showIcon) {
        selectable = true;
        // Here textId holds delayId, and the text is used as given rather than looked up.
        textId = delayId;
        text = string;
        setSecondaryTextId(extraTextId, false, false);
        fontStyle = 3;
        width = SpriteRenderer.stringWidth(fontStyle, text);
        height = SpriteRenderer.getFontHeight(fontStyle);
        this.showIcon = showIcon;
    }
    /** Paints the button. */
    public final void paint(SpriteRenderer graphics) {
        int selectionWidth = 0;
        graphics.setFont(fontStyle);
        if (hasLeftIcon || hasRightIcon) {
            graphics.drawText(text, x, y, 24);
            int textWidth = SpriteRenderer.stringWidth(fontStyle, secondaryText) + 2;
            int iconWidth = SpriteRenderer.getFrameWidth(114) + 2;
            // Subtraction binds tighter than the shift, so this centres the icon vertically. A
            // height of 12 and a frame height of 8 give 2.
            int y2 = height - SpriteRenderer.getFrameHeight(114) >> 1;
            if (hasLeftIcon) {
                graphics.drawFrame(114, 2 + x, y + y2, 20);
            }
            graphics.drawText(secondaryText, 2 + x + iconWidth, y, 20);
            if (hasRightIcon) {
                // The right icon sits after the left icon slot and the secondary text, each padded
                // by 2, whether or not the left icon is drawn.
                graphics.drawFrame(115, 2 + x + textWidth + iconWidth, y + y2, 20);
            }
            selectionWidth = -width;
        } else {
            if (secondaryText != null) {
                graphics.drawText(text, x, y, 24);
                graphics.drawText(secondaryText, x, y, 20);
                selectionWidth = -width;
            } else {
                graphics.drawText(text, x, y, anchor);
                // The marker moves left by the full width if anchor bit 8 is set, by half the width
                // if bit 1 is set, and otherwise not at all.
                selectionWidth = -((anchor & 8) != 0 ? width : (anchor & 1) != 0 ? width / 2 : 0);
            }
        }
        if (selected && showIcon) {
            // markerTicks cycles 0 to 9, once per paint of any selected button. Halving it picks
            // frames 417 to 421, each shown for two paints.
            GameLogic.markerTicks = (GameLogic.markerTicks + 1) % 10;
            // With anchor bit 0x20 the marker is drawn at the top edge; otherwise it is drawn below
            // the text.
            graphics.drawFrame(417 + GameLogic.markerTicks / 2, x + selectionWidth, (anchor & 0x20) != 0 ? y : y + height, 40);
        }
    }


    /** Sets the id of the secondary text. */
    public final void setSecondaryTextId(int textId, boolean hasLeftIcon, boolean hasRightIcon) {
        // An id of 0 changes nothing, including the icon flags.
        if (textId != 0) {
            this.hasLeftIcon = hasLeftIcon;
            this.hasRightIcon = hasRightIcon;
            secondaryText = Strings.getString(textId);
        }
    }
    /** Sets the text id. */
    public final void setTextId(int id) {
        // A non-zero id replaces the secondary text and clears both icon flags.
        setSecondaryTextId(id, false, false);
    }

    /** Sets the selected flag. */
    public final void setSelected(boolean selected) {
        this.selected = selected;
        fontStyle = selected ? 2 : 3;
    }
}
