/*
 * Drives a quick-game building level with real key events. Setup starts the level from the main
 * menu, then removes its fires, debris, people and guard, so only movement and the menus matter.
 * The tests walk, climb stairs to the roof, use the outside ladder, hop, pause, give up and win,
 * checking the player's state and position after each key.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import vallevel.Framework;

/** The building level as a player plays it: a quick game from the main menu, driven by keys. */
public class LevelKeysTest {

	private OptionListener level;

	@Before
	public void quickGame() {
		Game.toMainMenu();
		Game.choose(7);
		Game.choose(24);
		// The level is built before its first dialog, so getCurrent already returns it here.
		Game.waitFor("how to play", () -> GameLogic.currentScreen instanceof Menu2);
		level = OptionListener.getCurrent();
		assertTrue(Game.texts().contains("How to play"));
		Game.press(Game.FIRE);
		Game.waitFor("the level", () -> GameLogic.currentScreen == level);
		synchronized (Framework.gameCanvas) {
			Arrays.fill(level.fires, null);
			Arrays.fill(level.debris, 0);
			level.people = new Creature[0];
			level.guard = null;
			// a smouldering fire on the top floor keeps the building from being won
			level.fires[3 + 7 * (level.groundRow - 1)] = new Creature2(level, 3, level.groundRow - 1, 0);
		}
	}

	/**
	 * Holds a key down until the condition is met, then releases it and waits for the release to
	 * be taken.
	 */
	private void hold(int key, String what, java.util.function.BooleanSupplier until) {
		Framework.gameCanvas.keyPressed(key);
		Game.waitFor(what, until);
		Framework.gameCanvas.keyReleased(key);
		Game.pause(150);
	}

	private void putPlayerAt(int col, int row) {
		synchronized (Framework.gameCanvas) {
			level.player.posX = OptionListener.toPixelX(col);
			// Matches the level's toWorldY, so row 1 is y 64.
			level.player.posY = 23 + 41 * row;
		}
	}

	/**
	 * Returns the first column on the row with this tile frame, or -1; with 29 it finds the row's
	 * up stair.
	 */
	private int column(int tile, int row) {
		for (int col = 0; col < 7; col++) {
			if (level.tiles[col + 7 * row] == tile) {
				return col;
			}
		}
		return -1;
	}

	@Test
	public void walkClimbStairsRoofLadderAndHop() {
		Player2 player = level.player;
		hold(Game.RIGHT, "walking right", () -> player.posX > 150);
		assertEquals(1, player.state);
		// From the up stair on floor 0, UP reaches floor 1 at y 64.
		putPlayerAt(column(29, 0), 0);
		int view = level.viewY;
		Game.press(Game.UP);
		Game.waitFor("the floor above", () -> player.posY == 64 && player.state == 1);
		// 64 + 150 is 214, below 215, so the view stays at 215 and the later check against view
		// holds.
		Game.waitFor("the view following", () -> level.viewY == Math.max(215, 64 + 150));
		Game.press(Game.DOWN);
		Game.waitFor("the floor below", () -> player.posY == 23 && player.state == 1);
		assertEquals(view, level.viewY);
		int top = level.groundRow - 1;
		// The top floor's up stair is always in column 6 and leads to the roof, where rowOf gives
		// groundRow.
		putPlayerAt(6, top);
		Game.press(Game.UP);
		Game.waitFor("the roof", () -> OptionListener.rowOf(player.posY) == level.groundRow && player.state == 1);
		Game.press(Game.DOWN);
		Game.waitFor("the top floor", () -> OptionListener.rowOf(player.posY) == top && player.state == 1);
		putPlayerAt(0, 0);
		// Walking left from column 0 reaches the ladder at x 20, which colOf still maps to column
		// 0.
		hold(Game.LEFT, "the ladder", () -> player.state == 14);
		assertEquals(20, player.posX);
		Game.press(Game.UP);
		// The ladder stops 5 above the floor, so floor 1's 64 becomes 69.
		Game.waitFor("a floor up the ladder", () -> player.posY == 69 && player.state == 14);
		Game.press(Game.FIRE);
		Game.waitFor("back inside", () -> player.state == 1 && player.posY == 64);
		Game.press(Game.UP);
		Game.waitFor("a hop", () -> player.state == 27);
		Game.waitFor("landing", () -> player.state == 1 && player.posY == 64);
	}

	@Test
	public void pauseMenuResumesTheLevel() {
		Game.press(Game.RIGHT_SOFT);
		assertTrue(Game.texts().contains("Resume"));
		Game.press(Game.FIRE);
		Game.waitFor("the level", () -> GameLogic.currentScreen == level);
	}

	@Test
	public void givingUpAQuickGameEndsOnTheMainMenu() {
		// The options menu's second entry gives up, which ends the level as lost.
		Game.press(Game.LEFT_SOFT);
		assertTrue(GameLogic.currentScreen instanceof OptionsMenu);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the lost dialog", () -> GameLogic.currentScreen instanceof Menu2);
		assertTrue(Game.texts().contains("Building lost"));
		Game.press(Game.FIRE);
		Game.waitFor("the main menu", Game::onMainMenu);
	}

	@Test
	public void winningAQuickGameEndsOnTheMainMenu() {
		synchronized (Framework.gameCanvas) {
			// Clearing the kind 0 fire left by setup makes allClear hold, since there are no
			// people.
			Arrays.fill(level.fires, null);
		}
		Game.waitFor("the won dialog", () -> GameLogic.currentScreen instanceof Menu2);
		assertTrue(Game.texts().contains("Building saved!"));
		Game.press(Game.FIRE);
		Game.waitFor("the main menu", Game::onMainMenu);
	}
}
