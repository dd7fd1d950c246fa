/*
 * Runs the menus from the main menu, which the @Before method restores before each test, by
 * passing item tags to Game.choose and keys to Game.press, then reading the shown text and items.
 * The checks cover item labels and tags, the values written to GameLogic.instance.settings and
 * whether a fresh Settings.load sees them, and resource 106, the saved board the reset and
 * campaign pages look for. Tests that change shared settings for their setup also put some of them
 * back themselves, as the campaign test does with counts[0].
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

	@Before
	public void mainMenu() {
		Game.toMainMenu();
	}

	private static Button selected() {
		return Game.menu().getSelected();
	}

	@Test
	public void optionsToggleSoundAndSaveHints() {
		// Tag 12 opens the options page; each FIRE on the selected item flips its On/Off text and
		// the matching muted flag.
		Game.choose(12);
		assertTrue(Game.texts().contains("Music On"));
		Game.press(Game.FIRE);
		assertEquals("Off", selected().secondaryText);
		assertEquals(Boolean.TRUE, Game.sound("musicMuted"));
		// The test waits 400 before pressing the same item again.
		Game.pause(400);
		Game.press(Game.FIRE);
		assertEquals("On", selected().secondaryText);
		assertEquals(Boolean.FALSE, Game.sound("musicMuted"));
		Game.choose(34);
		Game.press(Game.FIRE);
		assertEquals("Off", selected().secondaryText);
		assertEquals(Boolean.TRUE, Game.sound("sfxMuted"));
		Game.pause(400);
		Game.press(Game.FIRE);
		assertEquals(Boolean.FALSE, Game.sound("sfxMuted"));
		Game.choose(35);
		int hints = GameLogic.instance.settings.hintsOption;
		Game.pause(400);
		Game.press(Game.FIRE);
		assertEquals(1 - hints, GameLogic.instance.settings.hintsOption);
		assertEquals(hints == 0 ? "On" : "Off", selected().secondaryText);
		// A fresh Settings loading from storage shows that the hints change was saved, not only
		// held in memory.
		Settings restarted = new Settings();
		assertTrue(restarted.load());
		assertEquals(1 - hints, restarted.hintsOption);
	}

	@Test
	public void infoResetDropsTheSavedBoardAndResetsSettings() {
		Settings settings = GameLogic.instance.settings;
		// Scores and counts are saved and a board written first, so the reset has something to
		// undo; 99999 and 2 differ from the 10023 and 0 it sets.
		settings.scores[0] = 99999;
		settings.counts[4] = 2;
		settings.save();
		ResourceManager.writeResource(106, new byte[] {1}, null);
		Game.choose(12);
		Game.choose(36);
		assertTrue(Game.texts().contains("Reset"));
		assertEquals(50, Game.menu().getSelectedTag());
		// FIRE on the default answer, tag 50, keeps the board and returns to the page holding tag
		// 33; UP and then FIRE choose the other answer, which deletes resource 106 and resets the
		// score and count.
		Game.press(Game.FIRE);
		assertTrue(ResourceManager.exists(106));
		assertNotNull(Game.menu().getByTag(33));
		Game.choose(36);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertFalse(ResourceManager.exists(106));
		assertEquals(10023, settings.scores[0]);
		assertEquals(0, settings.counts[4]);
		assertNotNull(Game.menu().getByTag(33));
		Settings restarted = new Settings();
		restarted.load();
		assertEquals(10023, restarted.scores[0]);
	}

	@Test
	public void helpPagesFormARingAndAboutShowsTheVersion() {
		// Six RIGHT presses go from Goal through Controls, Water, People, Campaign and About back
		// to Goal, so the pages wrap; LEFT then returns to About.
		Game.choose(13);
		String first = Game.texts();
		assertTrue(first.contains("Goal"));
		String[] titles = {"Controls", "Water", "People", "Campaign", "About", "Goal"};
		for (int i = 0; i < titles.length; i++) {
			Game.press(Game.RIGHT);
			assertTrue(Game.texts(), Game.texts().contains(titles[i]));
		}
		Game.press(Game.LEFT);
		assertTrue(Game.texts().contains("Version 1.0.0"));
		Game.press(Game.RIGHT_SOFT);
		assertTrue(Game.onMainMenu());
	}

	@Test
	public void awardsPagesAndTheScrollingHighScores() {
		// With counts[1] at 1, item 7 shows slot 1 as done, while item 4 keeps slot 0 open.
		GameLogic.instance.settings.counts[1] = 1;
		Game.choose(10);
		assertTrue(Game.texts().contains("Awards 1"));
		assertEquals(Scene.slotDoneIcons[1], ((AnimatedItem) Game.menu().items[7]).frame);
		assertEquals(Scene.slotOpenIcons[0], ((AnimatedItem) Game.menu().items[4]).frame);
		Game.press(Game.RIGHT);
		assertTrue(Game.texts().contains("Awards 2"));
		Game.press(Game.RIGHT);
		assertTrue(Game.texts().contains("Awards 3"));
		Game.press(Game.RIGHT);
		assertTrue(Game.texts().contains("High scores"));
		Separator list = (Separator) Game.menu().items[3];
		assertEquals(Integer.toString(GameLogic.instance.settings.scores[9]), Separator.scores[9]);
		// Eight DOWN presses leave scrollOffset at 5, so the list stops scrolling there; one UP
		// takes it back to 4.
		for (int i = 0; i < 8; i++) {
			Game.press(Game.DOWN);
		}
		assertEquals(5, list.scrollOffset);
		Game.press(Game.UP);
		assertEquals(4, list.scrollOffset);
		// RIGHT from the high scores wraps to Awards 1, and LEFT wraps back.
		Game.press(Game.RIGHT);
		assertTrue(Game.texts().contains("Awards 1"));
		Game.press(Game.LEFT);
		assertTrue(Game.texts().contains("High scores"));
	}

	@Test
	public void quickGameSetupKeepsItsBoundsAndStarts() {
		Settings settings = GameLogic.instance.settings;
		settings.speed = 1;
		settings.difficulty = 1;
		Game.choose(7);
		// Tag 24 is selected on entry; two UP presses reach tag 22, the speed row.
		assertEquals(24, Game.menu().getSelectedTag());
		Game.press(Game.UP);
		Game.press(Game.UP);
		assertEquals(22, Game.menu().getSelectedTag());
		// Three RIGHT presses from speed 1 stop at 3, where only the left arrow remains; two LEFT
		// presses from difficulty 1 stop at 0, with only the right arrow.
		for (int i = 0; i < 3; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(3, settings.speed);
		assertEquals("Blazing", selected().secondaryText);
		assertTrue(selected().hasLeftIcon);
		assertFalse(selected().hasRightIcon);
		Game.press(Game.DOWN);
		for (int i = 0; i < 2; i++) {
			Game.press(Game.LEFT);
		}
		assertEquals(0, settings.difficulty);
		assertEquals("Easy", selected().secondaryText);
		assertFalse(selected().hasLeftIcon);
		assertTrue(selected().hasRightIcon);
		Settings saved = new Settings();
		saved.load();
		assertEquals(3, saved.speed);
		assertEquals(0, saved.difficulty);
		Game.choose(24);
		// Choosing tag 24 starts a quick level in mode 3, variant 0.
		Game.waitFor("the level", () -> OptionListener.getCurrent() != null && OptionListener.getCurrent().mode == 3);
		assertTrue(GameLogic.instance.quickGame);
		assertEquals(0, OptionListener.getCurrent().variant);
	}

	@Test
	public void campaignPageOffersContinueAndAsksBeforeOverwriting() {
		Settings settings = GameLogic.instance.settings;
		ResourceManager.deleteResource(106, null);
		// timer 2 shows as Level 3; without resource 106 there is no tag 74 item, and tag 75 is
		// selected.
		settings.timer = 2;
		settings.counts[0] = 1;
		Game.choose(9);
		assertTrue(Game.texts().contains("Level 3"));
		assertNull(Game.menu().getByTag(74));
		assertEquals(75, Game.menu().getSelectedTag());
		Game.press(Game.RIGHT_SOFT);
		ResourceManager.writeResource(106, new byte[] {1}, null);
		Game.choose(9);
		assertNotNull(Game.menu().getByTag(74));
		assertEquals(Scene.slotDoneIcons[0], ((AnimatedItem) Game.menu().items[3]).frame);
		// With a saved board, tag 75 first asks about overwriting, with tag 47 selected; FIRE
		// there keeps the board, while UP and then FIRE start a new game with timer reset to 0.
		Game.choose(75);
		assertTrue(Game.texts().contains("overwrite"));
		assertEquals(47, Game.menu().getSelectedTag());
		Game.press(Game.FIRE);
		assertNotNull(Game.menu().getByTag(74));
		Game.choose(75);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor("the board", () -> GameLogic.currentScreen instanceof Menu2 && ((Menu2) GameLogic.currentScreen).previous2 instanceof GameBoard);
		assertEquals(0, settings.timer);
		assertFalse(GameLogic.instance.quickGame);
		settings.counts[0] = 0;
	}

	@Test
	public void menuMusicStartsWhenSoundIsOn() {
		// MicroEmulator's players report no state, so the request is what can be checked
		Game.waitFor("the menu music", () -> Integer.valueOf(1).equals(Game.sound("pendingTrack")));
		// Track 1 is expected to loop.
		assertTrue(((boolean[]) Game.sound("trackLoops"))[1]);
		assertEquals(Boolean.FALSE, Game.sound("musicMuted"));
	}
}
