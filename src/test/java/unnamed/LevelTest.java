/*
 * Drives a real OptionListener level through its own update, key and paint calls, mostly starting
 * from the stripped building bareLevel prepares and then placing fires, debris, people and actors
 * cell by cell. Cells are addressed as col + 7 × row, and a floor's y is 23 + 41 × row. Level y
 * grows upward: the paint test finds y 23 at screen row viewY − 23, so row 0 is the lowest floor.
 * update holds the canvas lock around level.update, and updateUntil repeats it until a condition
 * holds, so rules that take many frames are checked without fixed frame counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;

import vallevel.Framework;

/** The level's rules, through the real actors as the level joins them, one update at a time. */
public class LevelTest {

	/**
	 * Replaced by a fresh level before each test.
	 */
	private OptionListener level;

	@Before
	public void bareLevel() {
		Game.toMainMenu();
		// Set before the level is built; allClearIsWonWithTheScore turns it off to check that a
		// win adds to settings.progress.
		GameLogic.instance.quickGame = true;
		level = new OptionListener(1, 1);
		// The constructor lays out fires and debris for the building; wiping them, and the people,
		// leaves a building where each test places only what it checks.
		Arrays.fill(level.fires, null);
		Arrays.fill(level.debris, 0);
		level.people = new Creature[0];
		level.started = true;
		// a smouldering fire on the top floor keeps the building from being won
		fire(3, 2, 0);
	}

	/**
	 * Stores the new fire straight into the grid at col + 7 × row, replacing whatever was there;
	 * (3, 2) is cell 17, the cell allClearIsWonWithTheScore empties.
	 */
	private Creature2 fire(int col, int row, int kind) {
		return level.fires[col + 7 * row] = new Creature2(level, col, row, kind);
	}

	/**
	 * Makes one person on the given floor and makes it the level's only person, dropping any
	 * earlier one; row 1 gives y 23 + 41 = 64.
	 */
	private Creature person(int col, int row) {
		int y = 23 + 41 * row;
		Creature person = new Creature(level, 56, y, 248, y, OptionListener.toPixelX(col), y);
		level.people = new Creature[] {person};
		return person;
	}

	/**
	 * Moves an actor straight onto a floor, then sets state 28 and then state 1, so it starts in
	 * state 1 at that spot.
	 */
	private void place(Player2 actor, int x, int row, boolean facingLeft) {
		actor.posX = x;
		actor.posY = 23 + 41 * row;
		actor.facingLeft = facingLeft;
		actor.setState(28);
		actor.setState(1);
	}

	private void update(int times) {
		// Holding the lock on Framework.gameCanvas for the whole batch keeps these updates from
		// interleaving with other code that synchronizes on the same canvas.
		synchronized (Framework.gameCanvas) {
			for (int i = 0; i < times; i++) {
				level.update();
			}
		}
	}

	/**
	 * Checks the condition before each update, so a condition that already holds costs no update;
	 * after 500 updates without it, the assertion fails with the given message.
	 */
	private void updateUntil(String what, BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			update(1);
		}
		assertTrue(what, condition.getAsBoolean());
	}

	@Test
	public void buildingLayoutPairsItsStairs() {
		// Each mode scales the building: mode 3, for instance, expects ground row 5, a guard, 8
		// fires, 4 debris cells, 4 people and 3 lives.
		for (int mode = 0; mode < 5; mode++) {
			OptionListener building = new OptionListener(mode, 1);
			assertEquals(2 + mode, building.groundRow);
			assertEquals(mode >= 2, building.guard != null);
			int fires = 0, debris = 0;
			for (int cell = 0; cell < building.tiles.length; cell++) {
				fires += building.fires[cell] != null ? 1 : 0;
				debris += building.debris[cell] > 0 ? 1 : 0;
				// A 29 tile on any row below groundRow − 1 needs a 28 tile in the same column one
				// row up, at cell + 7.
				if (building.tiles[cell] == 29 && cell / 7 < building.groundRow - 1) {
					assertEquals(28, building.tiles[cell + 7]);
				}
			}
			assertEquals(2 + 2 * mode, fires);
			assertEquals(1 + mode, debris);
			assertEquals(1 + mode, building.people.length);
			assertEquals(29, building.tiles[6 + 7 * (building.groundRow - 1)]);
			assertEquals(mode == 0 ? 9 : mode == 1 ? 6 : 3, building.player.lives);
		}
	}

	@Test
	public void paintsTheBuildingItsActorsAndLives() {
		level.debris[2] = 90;
		place(level.player, 56, 0, false);
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(320, 240);
		SpriteRenderer renderer = new SpriteRenderer();
		renderer.setGraphics(image.getGraphics());
		level.paint(renderer);
		// the player in palette 50, debris over its cell, a life at the top left
		assertEquals(0x20a020, Game.pixel(image, 56, level.viewY - 23));
		assertEquals(0x6a5030, Game.pixel(image, 120, level.viewY - 23 + 8));
		assertEquals(0xff3030, Game.pixel(image, 6, 6));
	}

	@Test
	public void cellCodesAndHazards() {
		// Fills row 0 with one of each thing cellCode tells apart, then probes x 88 to 216 in
		// 32-pixel steps along y 23.
		fire(1, 0, 2);
		fire(2, 0, 1);
		level.debris[3] = 90;
		person(4, 0);
		assertEquals(2, level.cellCode(88, 23));
		assertEquals(0, level.cellCode(120, 23));
		assertTrue(level.hasHazard(120, 23));
		assertFalse(level.hasHazard(88, 23));
		assertEquals(1, level.cellCode(152, 23));
		assertEquals(-1, level.cellCode(184, 23));
		assertEquals(0, level.cellCode(216, 23));
		// The same x one floor up, at y 64, finds nothing, so creatureAt matches the floor as well
		// as x.
		assertNotNull(level.creatureAt(190, 23));
		assertNull(level.creatureAt(190, 64));
		// Takes the last column of row 0 that holds a 29 tile; slopeAt reads 29 there and 28 one
		// floor up, the same pairing the layout test checks.
		int up = -1;
		for (int col = 0; col < 7; col++) {
			if (level.tiles[col] == 29) {
				up = col;
			}
		}
		assertEquals(29, level.slopeAt(OptionListener.toPixelX(up), 23));
		assertEquals(28, level.slopeAt(OptionListener.toPixelX(up), 64));
		assertTrue(level.isBlockedRow(0));
		assertFalse(level.isEmptyRow(0));
		assertTrue(level.isEmptyRow(1));
	}

	@Test
	public void whoeverStandsOnAHoleFallsAFloor() {
		// A hole in cell 9, column 2 of row 1: heightAt reads 0 there and 1 in the next column.
		level.holes[2 + 7] = true;
		assertEquals(0, level.heightAt(2, 1));
		assertEquals(1, level.heightAt(3, 1));
		place(level.player, 120, 1, false);
		Creature person = person(2, 1);
		// One update drops both the player at x 120 and the person in column 2 to y 23, row 0.
		update(1);
		assertEquals(20, level.player.state);
		assertEquals(23, level.player.posY);
		assertEquals(5, person.state);
		assertEquals(23, person.positionY);
		level.placeBlock(2, 1);
		assertFalse(level.isBlocked(120, 64));
	}

	@Test
	public void sprayPutsOutFiresAndAHelperRefillsTheWater() {
		// The fire is in column 1, next to the player, who stands at x 56 facing right.
		Creature2 fire = fire(1, 0, 1);
		place(level.player, 56, 0, false);
		// Pressing and releasing key 16 at once gives a state-9 spray that ends by itself;
		// pressing again without releasing keeps state 9 until the fire is out.
		level.player.onKeyPressed(16);
		level.player.onKeyReleased(16);
		assertEquals(9, level.player.state);
		updateUntil("a short spray ends", () -> level.player.state == 1);
		level.player.onKeyPressed(16);
		assertEquals(9, level.player.state);
		updateUntil("the fire is out", () -> level.fires[1] == null);
		assertTrue(fire.life <= 0);
		assertTrue(level.player.energy < 100);
		// With the water emptied, the helper is in state 13 after the next update.
		level.player.energy = 0;
		update(1);
		assertEquals(13, level.helper.state);
		updateUntil("the water is refilled", () -> level.player.energy == 100);
		updateUntil("the helper has left", () -> level.helper.state == 0);
		assertTrue(level.helper.isIdleAndAlive());
	}

	@Test
	public void sprayHitsTheGuardThreeTimes() {
		// hits starts at 3. Each pass ticks the guard up to 100 times until isHittable holds at
		// its position, then expects canMoveTo with true there to succeed, and hits must be one
		// lower at the start of the next pass.
		Guard guard = level.guard = new Guard(level, 120, 23, 56, 248, 23);
		for (int hit = 3; hit > 0; hit--) {
			assertEquals(hit, guard.hits);
			for (int i = 0; i < 100 && !guard.isHittable(guard.positionX, guard.rowY); i++) {
				guard.tick();
			}
			assertTrue(level.canMoveTo(guard.positionX, guard.rowY, 30, true));
		}
		// After three passes the guard is in state 10; the next level update gives 50 points and
		// prizeSevenEarned, and later updates remove the guard.
		assertEquals(10, guard.state);
		update(1);
		assertTrue(level.prizeSevenEarned);
		assertEquals(50, level.score);
		updateUntil("the guard is gone", () -> level.guard == null);
	}

	@Test
	public void theGuardWalksTheFloorsDownTowardThePlayer() {
		// Starts two floors up, at y 105 = 23 + 41 × 2, with the player on row 0 at x 152.
		Guard guard = level.guard = new Guard(level, 152, 105, 56, 248, 23);
		// a player at either end of a floor makes the guard wait there instead
		place(level.player, 152, 0, false);
		for (int i = 0; i < 300 && guard.rowY > 23; i++) {
			guard.tick();
		}
		assertEquals(23, guard.rowY);
	}

	@Test
	public void theGuardDropsEmbersAndHurtsOnTouch() {
		// spawnAt puts a kind 0 fire into an empty cell and, as the second call shows, leaves an
		// existing one in place.
		level.spawnAt(4, 1);
		assertEquals(0, level.fires[4 + 7].kind);
		Creature2 ember = level.fires[4 + 7];
		level.spawnAt(4, 1);
		assertSame(ember, level.fires[4 + 7]);
		// The guard and the player share x 120 on row 0, and one update costs a life.
		level.guard = new Guard(level, 120, 23, 56, 248, 23);
		place(level.player, 120, 0, false);
		int lives = level.player.lives;
		update(1);
		assertEquals(lives - 1, level.player.lives);
	}

	@Test
	public void chopsDebrisInTheWay() {
		// Debris in column 1, with the player at x 70 facing right: one update starts state 10,
		// and further updates run until the debris reaches 0.
		level.debris[1] = 90;
		place(level.player, 70, 0, false);
		update(1);
		assertEquals(10, level.player.state);
		updateUntil("the debris is gone", () -> level.debris[1] == 0);
		assertFalse(level.canMoveTo(88, 23, 30, false));
	}

	@Test
	public void fireGrowsFlaresSpreadsAndBurnsHoles() {
		Creature2 growing = fire(1, 1, 1);
		Creature2 smouldering = fire(5, 1, 0);
		Creature2 ground = fire(3, 0, 2);
		// A kind 1 fire turns kind 2 within 200 frames; a kind 0 fire is kind 2 after one frame.
		for (int i = 0; i < 200 && growing.kind == 1; i++) {
			growing.advanceFrame();
		}
		assertEquals(2, growing.kind);
		smouldering.advanceFrame();
		assertEquals(2, smouldering.kind);
		// Spreading to the left or right neighbour, cell 7 or 9, is not certain on any one call,
		// so landCreature runs up to 2000 times until one of them burns.
		for (int i = 0; i < 2000 && level.fires[0 + 7] == null && level.fires[2 + 7] == null; i++) {
			level.landCreature(1, 1);
		}
		assertTrue(level.fires[0 + 7] != null || level.fires[2 + 7] != null);
		assertFalse(level.holes[1 + 7]);
		// With life 1001, the next landCreature burns a hole under a fire on row 1, but not under
		// one on row 0.
		growing.life = 1001;
		level.landCreature(1, 1);
		assertTrue(level.holes[1 + 7]);
		ground.life = 1001;
		level.landCreature(3, 0);
		assertFalse(level.holes[3]);
		// Damage beyond its life takes the fire out of the grid.
		growing.damage(2000);
		assertNull(level.fires[1 + 7]);
	}

	@Test
	public void aPersonInFireBurns() {
		Creature person = person(2, 0);
		fire(2, 0, 2);
		// one more burn is its last: a healthy person steps out of the fire first
		person.health = 0;
		updateUntil("the person burns", () -> person.state == 6);
		assertEquals(-300, level.score);
		assertTrue(level.prizeSixMissed);
	}

	@Test
	public void thePlayerInFireLosesALifeAndBlinks() {
		fire(2, 0, 2);
		place(level.player, 120, 0, false);
		int lives = level.player.lives;
		// One update inside a kind 2 fire costs one life and sets state 25; the blinking that
		// follows costs no further life.
		update(1);
		assertEquals(lives - 1, level.player.lives);
		assertEquals(25, level.player.state);
		updateUntil("the player blinks", () -> level.player.blinkTimer != 0);
		assertEquals(lives - 1, level.player.lives);
	}

	@Test
	public void carryingAPersonOutPastTheLeftEdge() {
		Creature person = person(1, 1);
		// The player at x 80 on row 1 faces the person in column 1: key 16 sets player state 28
		// and person state 12, and key 1 then leads to the rescue, worth 100 points.
		place(level.player, 80, 1, false);
		level.player.onKeyPressed(16);
		assertEquals(28, level.player.state);
		assertEquals(12, person.state);
		level.player.onKeyPressed(1);
		updateUntil("the person slides down", () -> person.state == 13);
		updateUntil("the person is rescued", () -> person.state == 0);
		assertEquals(100, level.score);
		assertEquals(1, level.capturedCount);
	}

	@Test
	public void theOrdersMenuCallsAHelperOrGivesUp() {
		GameLogic.instance.setScreen(level);
		// Key 32 opens the OptionsMenu; option 0 sends the helper out in moveMode 4, and option 1
		// gives up.
		level.keyPressed(32);
		assertTrue(GameLogic.currentScreen instanceof OptionsMenu);
		Creature2 burning = fire(5, 0, 2);
		burning.life = 201;
		level.setOption(0);
		assertEquals(4, level.helper.moveMode);
		java.util.Random random = Screen2.random;
		// no spreading while the helper walks there
		Screen2.random = new java.util.Random() {
			public int nextInt() {
				return 1;
			}
		};
		// The finally restores the shared static generator even if the wait fails. Only nextInt()
		// is overridden, so its other methods keep returning random values.
		try {
			updateUntil("the helper sprays the floor's fire", () -> level.fires[5] == null);
		} finally {
			Screen2.random = random;
		}
		level.setOption(1);
		update(1);
		assertSame(level, GameLogic.instance.levelScreen);
		// Backdrop 135 is the same ending menu that theLastLifeIsCarriedOutThenLost reaches.
		assertEquals(135, ((Menu2) GameLogic.currentScreen).builder.backdrop);
	}

	@Test
	public void hintBubblesFollowTheHintsSetting() {
		// hintsOption is read when a Player2 is built: 1 gives its speechBubble lines, 0 leaves
		// them null.
		GameLogic.instance.settings.hintsOption = 1;
		Player2 hinted = new Player2(level, false, false, 56, 23, 248, 56);
		assertNotNull(hinted.speechBubble.lines);
		GameLogic.instance.settings.hintsOption = 0;
		Player2 quiet = new Player2(level, false, false, 56, 23, 248, 56);
		assertNull(quiet.speechBubble.lines);
		level.dismiss();
		assertEquals(0, level.player.hurtTimer);
	}

	@Test
	public void theLastLifeIsCarriedOutThenLost() {
		fire(2, 0, 2);
		place(level.player, 120, 0, false);
		// With one life left, the fire brings the carrier; once the player is carried out, one
		// more update ends on the backdrop-135 menu, with the level kept as levelScreen.
		level.player.lives = 1;
		updateUntil("the carrier comes", () -> level.carrier.state != 0);
		updateUntil("the player is carried out", () -> level.player.state == 0);
		update(1);
		assertSame(level, GameLogic.instance.levelScreen);
		assertEquals(135, ((Menu2) GameLogic.currentScreen).builder.backdrop);
	}

	@Test
	public void allClearIsWonWithTheScore() {
		// With quickGame off, the score counts toward settings.progress; emptying cell 17 removes
		// bareLevel's only fire, so the next update wins with 250.
		GameLogic.instance.quickGame = false;
		int progress = GameLogic.instance.settings.progress;
		level.fires[3 + 14] = null;
		level.score = 250;
		update(1);
		assertEquals(250, OptionListener.resultScore);
		assertEquals(progress + 250, GameLogic.instance.settings.progress);
		Menu2 result = (Menu2) GameLogic.currentScreen;
		assertEquals(120, result.builder.backdrop);
		assertTrue(Game.texts().contains("Score: 250"));
		assertTrue(Game.texts().contains(Strings.getString(94)));
	}

	@Test
	public void thePauseMenuOffersResumeOptionsHelpQuit() {
		GameLogic.instance.setScreen(level);
		// Key 64 opens the pause menu with tags 16 to 19, and 16 selected.
		level.keyPressed(64);
		Menu menu = ((Menu2) GameLogic.currentScreen).builder;
		for (int tag = 16; tag <= 19; tag++) {
			assertNotNull(menu.getByTag(tag));
		}
		assertEquals(16, menu.getSelectedTag());
	}
}
