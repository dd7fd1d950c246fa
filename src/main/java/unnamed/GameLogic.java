/*
 * Top-level game controller that owns the current screen and feeds it timed updates, mapped key
 * codes and paint calls. It swaps screens and disposes the ones no longer kept. initialize must
 * run first, because it sets the shared instance, loads settings and installs the splash screen.
 * Presses of two key codes also build a nibble-packed cheat buffer, which the static match methods
 * test.
 */
package unnamed;

import vallevel.Framework;

public final class GameLogic extends Screen {

	public Scene mainScene;

	public Menu2 mainMenu;

	public Scene soundScene;

	public Screen2 levelScreen;

	public GameBoard board;

	public boolean quickGame;

	public Settings settings;

	public int frameDelta;

	public static boolean started = false;

	public static long startTime;

	public static GameLogic instance;

	public static Screen2 currentScreen;

	public static int lastTime;

	public static int slideX;

	public static int slideSpeed;

	public static int stripTop;

	public static int[] walkerX = new int[3];

	public static int[] walkerFrames = new int[3];

	public static int markerTicks;

	public static int[] towerTiles;

	public static boolean cheatEnabled = false;

	public static boolean debugMode = false;

	private static int pollCounter = 0;

	public static boolean inMenu = false;

	public static int splashFrames;

	public static boolean hidden = false;

	public static boolean transitioning = false;

	public static int cheatBuffer;

	/**
	 * The cheat switch is on only when the application property equals exactly true. Both sound
	 * channels are muted before the splash screen is set.
	 */
	public final void initialize() {
		String cheatProp = Framework.instance.getAppProperty("glu-cheat");

		cheatEnabled = false;
		if (cheatProp != null && cheatProp.equals("true")) {
			cheatEnabled = true;
		}

		this.quickGame = true;
		this.frameDelta = 0;
		this.settings = new Settings();
		instance = this;

		startTime = Screen2.nextRandom(16777215);
		resetTables();
		this.settings.load();
		SoundManager.setMusicMuted(true);
		SoundManager.setSfxMuted(true);
		instance.setScreen(Scene.createSplash());
	}

	public final int step(int timer) {
		transitioning = false;
		// The counter is checked before it is incremented, so silent menu music is restarted on
		// the seventh silent poll and on every sixth one after that.
		if (inMenu && !SoundManager.isPlaying(1)) {
			if (pollCounter > 5) {
				SoundManager.stopMusic();
				SoundManager.playMusic(1, true);
				pollCounter = 0;
			}
			pollCounter++;
		}
		// Fires only once a full interval has passed since the last run; a zero interval
		// never ticks. Returns 0 after a tick and 20 otherwise.
		if (currentScreen != null && currentScreen.interval != 0 && timer >= lastTime + currentScreen.interval) {
			this.frameDelta = timer - lastTime;
			lastTime = timer;
			currentScreen.update();
			return 0;
		}
		return 20;
	}

	public final void onKeyPressed(int key) {
		// keys 109 and 110 are collected one digit each into the cheat buffer
		if (key >= 109 && key <= 110) {
			// Each press shifts four bits in: key 109 adds nibble 0 and key 110 adds nibble 1.
			// Pressing 110, 109, 110 leaves 0x101 in the low twelve bits.
			cheatBuffer = cheatBuffer << 4 | key - 109;
		}
		if (currentScreen != null) {
			// setScreen raises transitioning, so once a handler switches screens, the remaining
			// calls for this key are skipped and the new screen never sees it.
			if (!transitioning) {
				Screen2.lastKey = mapKeyCode(key);
			}
			if (!transitioning) {
				currentScreen.keyPressed(Screen2.lastKey);
			}
			if (!transitioning) {
				currentScreen.keyRepeated(Screen2.lastKey);
			}
		}
	}

	public final void onKeyReleased(int key) {
		if (currentScreen != null) {
			Screen2.lastKey = mapKeyCode(key);
			currentScreen.keyReleased(Screen2.lastKey);
		}
		Screen2.lastKey = 0;
	}

	public static void setSplashFrames(int frames) {
		splashFrames = frames > 0 ? frames : 10;
	}

	public final void paint(SpriteRenderer g2) {
		// While splash frames remain, only the message is drawn, the count drops by one per paint,
		// and the current screen is not painted.
		if (splashFrames > 0) {
			g2.setClip(0, 0, 320, 240);
			g2.backColor = 673023;
			g2.drawMode = 1;
			g2.drawRect(0, 0, 320, 240);
			g2.setFont(2);
			g2.drawText(Strings.getString(114), 160, 120, 33);
			--splashFrames;
			return;
		}

		g2.foreColor = 0;
		g2.backColor = 255;
		g2.drawMode = 1;
		g2.drawRect(0, 0, g2.getClipWidth(), g2.getClipHeight());

		if (currentScreen != null) {
			currentScreen.paint(g2);
		}
	}

	private boolean isOtherScreen(Screen2 screen) {
		return screen != mainScene && screen != mainMenu && screen != soundScene && screen != levelScreen;
	}

	private static void resetTables() {
		int i;
		slideX = 0;
		slideSpeed = 30;
		stripTop = 174;
		for (i = 0; i < walkerFrames.length; ++i) {
			walkerFrames[i] = -1;
			walkerX[i] = 0;
		}
		towerTiles = new int[12];
		// The result is 31, 31, then 30 paired with 29 and 28 in turn: 30, 29, 30, 28, 30, 29, 30,
		// 28, 30, 29.
		towerTiles[0] = 31;
		towerTiles[1] = 31;
		for (i = 1; i < 6; ++i) {
			towerTiles[2 * i] = 30;
			towerTiles[2 * i + 1] = (i & 1) != 0 ? 29 : 28;
		}
	}

	public final void stop() {
		if (this.settings != null) {
			this.settings.save();
		}
		quit();
	}

	public final void onPause() {
		hidden = true;
		if (currentScreen != null) {
			currentScreen.hide();
		}
	}

	public final void onResume() {
		hidden = false;
		if (currentScreen != null) {
			currentScreen.show();
		}
	}

	public final void setScreen(Screen2 screen) {
		// transitioning is raised even when the screen does not change. The outgoing screen's
		// previous screen is disposed unless it is the incoming screen or a kept screen. The link
		// to it is then cleared, and the outgoing screen is disposed under the same kept-screen
		// rule.
		transitioning = true;
		if (currentScreen != screen) {
			if (currentScreen != null) {
				if (currentScreen.previous != null && currentScreen.previous != screen && isOtherScreen(currentScreen.previous)) {
					currentScreen.previous.dispose();
				}
				currentScreen.previous = null;
				if (isOtherScreen(currentScreen)) {
					currentScreen.dispose();
				}
			}
			currentScreen = screen;
		}
	}

	public final void loadResourceBytes(byte[] buffer, int offset, int length, int resourceId) {
		byte[] data;
		if ((data = ResourceManager.readBytes(resourceId)) != null) {
			// The copy is capped at the resource size, so asking for 100 bytes of a 40-byte
			// resource copies 40. A missing resource leaves the buffer untouched.
			System.arraycopy(data, 0, buffer, offset, length > data.length ? data.length : length);
		}
	}

	/**
	 * The checks run in order, and later matches override earlier ones. Key 110 first passes
	 * through and then becomes 512, while -6 or 6 becomes 16 and then 32. A key with no mapping
	 * comes back unchanged.
	 */
	private static int mapKeyCode(int key) {
		int result = 0;
		if (key >= 109 && key <= 110 || key == 106 || key == 117) {
			result = key;
		}
		if (key == 116 || key == -1) {
			result = 4;
		}
		if (key == 98 || key == -2) {
			result = 8;
		}
		if (key == 102 || key == -3) {
			result = 1;
		}
		if (key == 104 || key == -4) {
			result = 2;
		}
		if (key == 114) {
			result = 128;
		}
		if (key == 121) {
			result = 256;
		}
		if (key == 110) {
			result = 512;
		}
		if (key == 103 || key == -5 || key == -6 || key == 6) {
			result = 16;
		}
		if (key == -7 || key == 7) {
			result = 64;
		}
		if (key == -6 || key == 6) {
			result = 32;
		}
		if (result != 0) {
			return result;
		}
		return key;
	}

	public final boolean handlesPause(SpriteRenderer g2) {
		try {
			if (OptionListener.getCurrent() != null) {
				OptionListener.getCurrent().dismiss();
			}
		} catch (Exception ignored) {
		}
		if (g2 != null) {
			g2.setClip(0, 0, 320, 240);
			g2.backColor = 673023;
			g2.drawMode = 1;
			g2.drawRect(0, 0, 320, 240);
			g2.setFont(2);
			g2.drawText(Strings.getString(190), 160, 119, 33);
			g2.drawText(Strings.getString(191), 160, 121, 17);
		}
		return true;
	}

	public static boolean matchesShortCheat(int pattern) {
		if (!cheatEnabled) {
			return false;
		}
		// The low twelve bits hold the last three cheat keys, and the long form's 28 bits hold the
		// last seven. After a match the buffer becomes all ones, so the code must be typed again
		// in full before it can match again.
		if ((cheatBuffer & 0xFFF) == pattern) {
			cheatBuffer = -1;
			return true;
		}
		return false;
	}

	public static boolean matchesLongCheat(int pattern) {
		if (!cheatEnabled) {
			return false;
		}
		if ((cheatBuffer & 0xFFFFFFF) == pattern) {
			cheatBuffer = -1;
			return true;
		}
		return false;
	}

	public final boolean isFireKey(int key) {
		if (key == 117) {
			return true;
		}
		return false;
	}
}
