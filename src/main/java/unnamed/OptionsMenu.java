package unnamed;

/**
 * Small pop-up menu of two options that reports the choice to the parent screen and then returns
 * to it.
 */
public final class OptionsMenu extends Screen2 {

	public Screen2 parent;
	public int selected;
	public int count;
	public int actions[];
	public String title;
	public String labels[];
	/** The widest label width in pixels, plus 2; it sets the menu width. */
	public int labelWidth;
	public static int optionCodes[];

	static {
		optionCodes = new int[] { 115, 116 };
	} //end of static section

	public static OptionsMenu create(Screen2 parent) {
		return new OptionsMenu(parent, optionCodes, optionCodes.length);
	} //end of method create(Screen2)

	private OptionsMenu(Screen2 parent, int actions[], int count) {
		this.parent = parent;
		this.count = count;
		selected = 0;
		labelWidth = 0;
		this.actions = actions;
		title = Strings.getString(112);
		labels = new String[count];
		// widest label, plus 2
		for (int i = 0; i < count; i++) {
			labels[i] = Strings.getString(actions[i]);
			int cur = SpriteRenderer.stringWidth(1, labels[i]);
			if (labelWidth < cur) {
				labelWidth = cur;
			} //end of if
		} //end of for
		labelWidth += 2; 
	} //end of constructor OptionsMenu(Screen2, int[], int)

	public final void keyPressed(int keyCode) {
		// Key 64 closes the menu and returns to the parent with no change.
		if (keyCode == 64) {
			GameLogic.instance.setScreen(parent);
		} else if (isActionKey(keyCode)) {
			// The parent must implement OptionListener, otherwise this cast throws.
			switch (actions[selected]) {
			case 115:
				((OptionListener)parent).setOption(0);
				break;
			case 116:
				((OptionListener)parent).setOption(1);
				break;
			default:
				break;
			} //end of switch
			GameLogic.instance.setScreen(parent);
		} else {
			if (isDownKey(keyCode)) {
				// The selection stops at both ends and does not wrap.
				if (selected < count - 1) {
					++selected;
				} //end of if
			} else if (isUpKey(keyCode)) {
				if (selected > 0) {
					--selected;
				} //end of if
			} //end of if
		} //end of if
	} //end of method onKey


	public final void paint(SpriteRenderer r) {
		int frameWidth = SpriteRenderer.getFrameWidth(78);
		int frameHeight = SpriteRenderer.getFrameHeight(78);
		// the frame image is cut into a 3x3 grid of tiles
		int offs = frameWidth / 3;
		// menuHeight is the height of one tile in the 3x3 grid.
		int menuHeight = frameHeight / 3;
		int textHeight = SpriteRenderer.getFontHeight(1);
		int everChangingLabelsHeight = (textHeight * count);
		int arbitraryStringWidth = SpriteRenderer.stringWidth(2, title);
		int backWidth = 2 * arbitraryStringWidth;
		int realBackHeight = SpriteRenderer.getFontHeight(2);
		// Menu body width: widest label plus 5 px padding and one tile.
		int totalMenuWidth = labelWidth + 5 + offs;
		int addShift = 3;
		// The menu is right-aligned with a 3-pixel gap from the 320-pixel edge.
		int dx = 320 - totalMenuWidth - addShift;
		int dy = 240 - everChangingLabelsHeight - menuHeight / 2;
		// The parent is drawn first so that the menu appears over it.
		parent.paint(r);
		r.backColor = 0xa6000c;
		r.drawMode = 1;
		r.drawRect(dx + offs, dy - realBackHeight + menuHeight / 2, backWidth, realBackHeight + menuHeight / 2);
		r.drawRect(dx + offs, dy + menuHeight, totalMenuWidth, everChangingLabelsHeight);
		drawPatch(r, 78, dx, dy - realBackHeight - menuHeight / 2, 0, 0, offs, menuHeight);
		drawPatch(r, 78, dx + backWidth, dy - realBackHeight - menuHeight / 2, 2 * offs, 0, offs, menuHeight);
		drawPatch(r, 78, dx + backWidth, dy - realBackHeight + menuHeight / 2, 2 * offs, menuHeight, offs, menuHeight);
		for (int x = dx + offs; x < dx + backWidth; x += offs) {
			drawPatch(r, 78, x, dy - realBackHeight - menuHeight / 2, offs, 0, offs, menuHeight);
		} //end of for
		// Tile loops run past the screen edges; the clip is reset afterwards.
		for (int x = dx + backWidth + offs - 4; x < 320; x += offs) {
			drawPatch(r, 78, x, dy, offs, 0, offs, menuHeight);
		} //end of for
		for (int y = dy - realBackHeight + menuHeight / 2; y < 240; y += menuHeight) {
			drawPatch(r, 78, dx, y, 0, menuHeight, offs, menuHeight);
		} //end of for
		r.setClip(0, 0, 320, 240);
		r.setFont(2);
		r.drawText(title, dx + offs / 2, dy - realBackHeight, 20);
		r.setFont(1);
		for (int i = 0; i < count; i++) {
			// The selected label is shifted 5 pixels left to stand out.
			r.drawText(labels[i], i == selected ? dx + offs + addShift : dx + 5 + offs + addShift, dy + menuHeight / 2 + i * textHeight, 20);
		} //end of for
		int cX = dx + offs;
		int cY = dy + (menuHeight + 7) / 2 + selected * textHeight;
		// Draws a shadow offset by 1 pixel first, then the white cursor on top of it.
		drawTicks(r, cX + 1, cY + 1, -3, 7, 0x21B5);
		drawTicks(r, cX, cY, -3, 7, 0xffffff);
		r.drawFrame(82, dx, dy - realBackHeight, 33);
	} //end of method drawMenu


}
