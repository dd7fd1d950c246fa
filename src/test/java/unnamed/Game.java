package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import vallevel.Framework;

/**
 * Runs the real MIDlet on MicroEmulator's headless device (in-memory record stores) and drives it
 * through the canvas's key events, as a player's keys would.
 */
public final class Game {

	/**
	 * Key codes handed straight to the canvas.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private static boolean started;

	/** Starts the MIDlet once per test JVM and waits for its first screen. */
	public static void start() {
		// Headless.main runs at most once per JVM. Later calls only wait for a screen.
		if (!started) {
			started = true;
			Headless.main(new String[] {"--appclassloader", "system", "vallevel.Framework", "--propertiesjad", "src/main/jad/Program.jad"});
		}
		waitFor("the first screen", () -> GameLogic.currentScreen != null);
	}

	/** Starts the MIDlet and goes through the start, as a player would, or back to the main menu. */
	public static void toMainMenu() {
		start();
		// Only a fresh start shows the language menu. Fire takes the first language, and fire
		// again answers the sound question.
		if (GameLogic.currentScreen instanceof Scene && Scene.languageMenuShown) {
			press(FIRE);
			waitFor("the sound question", () -> Scene.exitPromptShown);
			press(FIRE);
			waitFor("the main menu", Game::onMainMenu);
		}
		home();
	}

	public static boolean onMainMenu() {
		Screen2 screen = GameLogic.currentScreen;
		// The main menu is the scene holding a button tagged 7.
		return screen instanceof Scene && ((Scene) screen).menu.getByTag(7) != null;
	}

	/** Presses and releases a key; each event is taken by its own frame. */
	public static void press(int key) {
		Framework.gameCanvas.keyPressed(key);
		pause(120);
		Framework.gameCanvas.keyReleased(key);
		pause(120);
	}

	public static void pause(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	public static void waitFor(String what, BooleanSupplier condition) {
		// Fails after 20 seconds, naming the screen and its texts. Polls every 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " on " + GameLogic.currentScreen + ": " + texts(), System.currentTimeMillis() < end);
			pause(20);
		}
		// a key in the frame right after a screen change is dropped, as in the game
		pause(60);
	}

	public static Menu menu() {
		Screen2 screen = GameLogic.currentScreen;
		return screen instanceof Scene ? ((Scene) screen).menu : screen instanceof Menu2 ? ((Menu2) screen).builder : null;
	}

	/** Goes back with the right soft key until the main menu shows. */
	public static void home() {
		// At most six steps back, and only from scenes.
		for (int i = 0; i < 6 && GameLogic.currentScreen instanceof Scene && !onMainMenu(); i++) {
			press(RIGHT_SOFT);
		}
		if (!onMainMenu()) {
			// Still not there, so the main scene is forced under the canvas lock.
			synchronized (Framework.gameCanvas) {
				GameLogic.instance.setScreen(Scene.getMainScene());
			}
			// setScreen drops the rest of the frame's keys
			pause(100);
		}
		waitFor("the main menu", Game::onMainMenu);
	}

	/** Every text the current menu shows, one item per line. */
	public static String texts() {
		StringBuffer all = new StringBuffer();
		Widget[] items = menu() == null ? new Widget[0] : menu().items;
		for (int i = 0; i < items.length; i++) {
			if (items[i] instanceof Button) {
				// Buttons give their text, then the secondary text. Text fields give their lines,
				// space-separated.
				all.append(((Button) items[i]).text).append(' ').append(((Button) items[i]).secondaryText);
			} else if (items[i] instanceof LabelItem) {
				all.append(((LabelItem) items[i]).text);
			} else if (items[i] instanceof TextField) {
				String[] lines = ((TextField) items[i]).lines;
				for (int l = 0; l < lines.length; l++) {
					all.append(lines[l]).append(' ');
				}
			}
			all.append('\n');
		}
		return all.toString();
	}

	/** A private static of SoundManager, for the sound tests. */
	public static Object sound(String field) {
		try {
			java.lang.reflect.Field f = SoundManager.class.getDeclaredField(field);
			f.setAccessible(true);
			// With a null receiver this works only for static fields.
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the selection down to the button with this tag and presses fire on it. */
	public static void choose(int tag) {
		Menu menu = menu();
		// Ten presses down, then up to twenty up for targets above the start. The assert fails if
		// the tag never gets selected.
		for (int i = 0; i < 30 && menu.getSelectedTag() != tag; i++) {
			press(i < 10 ? DOWN : UP);
		}
		assertTrue("no button " + tag + " in " + texts(), menu.getSelectedTag() == tag);
		press(FIRE);
	}

	public static int pixel(javax.microedition.lcdui.Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}
}
