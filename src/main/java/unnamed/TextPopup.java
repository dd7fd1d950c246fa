/*
 * Keeps a font id and a set of wrapped text lines, and draws them in one of two ways. setLines and
 * drawPanel show the text in a fixed panel near the bottom-right corner. setWrappedLines and
 * drawPopup show it as a speech-bubble box above a given point, and both do nothing unless
 * settings.hintsOption is 1. Each drawing method draws nothing while lines is null, so a setter
 * must be called first.
 */
package unnamed;

public final class TextPopup {

	public int fontId;
	public String lines[];

	public TextPopup(int fontId) {
		this.fontId = fontId;
		lines = null;
	} //end of constructor TextPopup

	public final void setLines(String str) {
		// Wraps to a fixed width of 109 pixels, which fits inside the 125-pixel-wide panel that
		// drawPanel draws.
		lines = Screen2.wrapText(str, fontId, 29 + 80);
	} //end of method setLines

	public final void drawPanel(SpriteRenderer r) {
		if (lines != null) {
			int lineHeight = SpriteRenderer.getFontHeight(fontId);
			int frameHeight = SpriteRenderer.getFrameHeight(102);
			// The 14 adds 7 pixels of padding above and below the text. The panel's bottom edge
			// then sits just above the height of frame 102. For example, with 3 lines of 10 px and
			// a frame height of 60, stringHeight is 44 and startY is 240 - 60 - 44 + 1 = 137.
			int stringHeight = 14 + lineHeight * lines.length;
			int startY = 240 - frameHeight - stringHeight + 1;
			r.setFont(fontId);
			r.foreColor = 0;
			// Black lines one pixel outside the right and bottom edges are drawn before the
			// rectangle, so they show as a shadow.
			r.drawLine(172, startY + stringHeight, 296, startY + stringHeight);
			r.drawLine(296, startY + 1, 296, startY + stringHeight);

			r.foreColor = 0xff0000;
			r.backColor = 0xffffff;

			r.drawMode = 3;
			r.drawRect(171, startY, 125, stringHeight);

			r.drawFrame(102, 320, 240, 40);

			for (int i = 0; i < lines.length; i++) {
				// x 233 is the middle of the panel, which spans 171 to 296.
				r.drawText(lines[i], 233, startY + 7 + i * lineHeight, 17);
			}
		}
	}  //end of method drawPanel



	public final void setWrappedLines(String str) {
		if (GameLogic.instance.settings.hintsOption == 1) {
			lines = Screen2.wrapText(str, fontId, SpriteRenderer.getFrameWidth(319) - SpriteRenderer.getFrameHeight(319) + 12);
		  }
	}

	public final void drawPopup(SpriteRenderer r, int x, int y) {
		if (GameLogic.instance.settings.hintsOption == 1) {
			if (lines != null) {
				int lineHeight = SpriteRenderer.getFontHeight(fontId);
				int xp = x;
				int boxY = y;
				int boxWidth = SpriteRenderer.getFrameWidth(319) +14;
				int margin = SpriteRenderer.getFrameHeight(320);
				int realBoxHeight = (lines.length)*lineHeight;
				// boxX is the horizontal centre of the box, xp its left edge
				int boxX = xp + boxWidth / 2;
				if (boxX < boxWidth / 2) {
					xp = 0;
					boxX = boxWidth / 2;
				}
				if (boxX + boxWidth / 2 > 320) {
					boxX = 320 - boxWidth / 2;
					xp = 320 - boxWidth;
				}
				// The box sits above y, with a gap equal to the height of frame 320.
				int yp = boxY - margin - realBoxHeight;
				r.setFont(fontId);
				r.drawMode = 1;
				r.backColor = 0xffffff;
				r.drawRoundRect(xp, yp - 2, boxWidth - 1, realBoxHeight + 1, 10, 10);
				r.drawMode = 2;
				r.foreColor = 0;
				r.drawRoundRect(xp, yp - 2, boxWidth, realBoxHeight + 2, 10, 10);

				// No pointer is drawn when the first line is string 228. Otherwise the pointer
				// moves 6 px toward the screen centre's side: left when the box starts in the left
				// half, right otherwise.
				if (!lines[0].equals(Strings.getString(228))) {
					int extra;
					if (xp < 160) {
						extra = -6;
					} else {
						extra = 6;
					}
					r.drawMode = 1;
					r.backColor = 0xffffff;
					r.drawTriangle(xp + boxWidth / 2 - 3 + extra, yp + realBoxHeight - 1, xp + boxWidth / 2 + 3 + extra, yp + realBoxHeight - 1, xp + boxWidth / 2 + extra, yp + realBoxHeight + 4);
					r.foreColor = 0;
					r.drawLine(xp + boxWidth / 2 - 3 + extra, yp + realBoxHeight - 1, xp + boxWidth / 2 + extra, yp + realBoxHeight + 4);
					r.drawLine(xp + boxWidth / 2 + 3 + extra, yp + realBoxHeight - 1, xp + boxWidth / 2 + extra, yp + realBoxHeight + 4);
				}

				for (int i = 0; i < lines.length; i++) {
					r.drawText(lines[i], boxX, yp+i*lineHeight, 17);
				}
			} //end of if
		} //end if
	} //end of method drawPopup

}
