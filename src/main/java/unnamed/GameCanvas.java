/*
 * Full-screen canvas that bridges the platform and the static Framework. Each paint wraps the
 * platform Graphics in one reused SpriteRenderer and passes it to Framework.paint, and key presses
 * and releases go to the screen manager. The show and hide callbacks read bits of
 * Framework.visibilityFlags to decide whether to resume, restart, pause or report a pause.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import vallevel.Framework;

public final class GameCanvas extends Canvas {
	private int canvasWidth;

	private int canvasHeight;

	public Framework framework;

	private SpriteRenderer renderer = new SpriteRenderer();

	public GameCanvas() {
		setFullScreenMode(true);
		this.canvasWidth = getWidth();
		this.canvasHeight = getHeight();
	}

	/**
	 * serviceRepaints blocks until the queued paint has run, so callers get a finished frame. Any
	 * error from either call is dropped.
	 */
	public final void flush() {
		try {
			repaint();
			serviceRepaints();
		} catch (Throwable t) {
			// silenced
		}
	}

	public final synchronized void paint(Graphics g) {
		try {
			renderer.setGraphics(g);
			Framework.paint(renderer);
		} catch (Throwable ignored) {
		}
	}

	public final synchronized void keyPressed(int keyCode) {
		Framework.screenManager.pressKey(keyCode);
	}

	public final synchronized void keyReleased(int keyCode) {
		Framework.screenManager.releaseKey(keyCode);
	}

	public final synchronized void keyRepeated(int keyCode) {
	}

	public final synchronized void sizeChanged(int width, int height) {
		this.canvasWidth = width;
		this.canvasHeight = height;
	}

	public final void showNotify() {
		int width = getWidth();
		int height = getHeight();
		// The cached size is refreshed when the current dimensions differ from the last recorded
		// ones, and this happens before any resume or restart runs.
		if (canvasWidth != width || canvasHeight != height) {
			sizeChanged(width, height);
		}
		// Bits of visibilityFlags pick what showing does: bit 1 requests resume, bit 2 restarts the app.
		if ((Framework.visibilityFlags & 1) != 0) {
			framework.resumeRequest();
		}
		if ((Framework.visibilityFlags & 2) != 0) {
			try {
				framework.startApp();
			} catch (MIDletStateChangeException ignored) {
			}
		}
	}

	public final void hideNotify() {
		try {
			// In state 3, hiding is ignored. Otherwise bit 8 pauses the game and bit 4 reports the
			// pause to the platform.
			if (Framework.state == 3) {
				return;
			}
			if ((Framework.visibilityFlags & 8) != 0) {
				framework.pauseGame(false);
			}
			if ((Framework.visibilityFlags & 4) != 0) {
				framework.notifyPaused();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
