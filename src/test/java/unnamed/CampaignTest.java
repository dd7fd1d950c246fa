/*
 * Plays the campaign through the real menus: each test starts on a new campaign's board, with the
 * save record deleted, and drives it with key presses and menu choices. Helpers leave a single
 * burning building beside the selected crew and send that crew into its level, so tests can win,
 * lose or give up a building and check what comes back to the board. Direct changes to board or
 * level fields are made under the canvas lock, and a wait follows every screen change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import vallevel.Framework;

/** The campaign as a player plays it, from the campaign page of the main menu. */
public class CampaignTest {

	private GameBoard board;
	private Settings settings;

	@Before
	public void newGame() {
		Game.toMainMenu();
		settings = GameLogic.instance.settings;
		// Deleting record 106 first means the campaign starts new, not from an earlier test's
		// save.
		ResourceManager.deleteResource(106, null);
		// Menu tags 9 and then 75 open the campaign, which shows its "New level" message before
		// the board runs.
		Game.choose(9);
		Game.choose(75);
		Game.waitFor("the first-level message", () -> GameLogic.currentScreen instanceof Menu2);
		board = GameLogic.instance.board;
		assertTrue(Game.texts().contains("New level"));
		Game.press(Game.FIRE);
		Game.waitFor("the board", () -> GameLogic.currentScreen == board);
	}

	/** Leaves one burning building, of this cell type, left of the selected crew; returns its column. */
	private int oneFire(int type) {
		Cursor crew = GameBoard.pieces[board.currentPiece];
		synchronized (Framework.gameCanvas) {
			board.firstMove = false;
			for (int col = 0; col < board.gridWidth; col++) {
				Arrays.fill(board.cellPieces[col], null);
			}
			// Assumes the crew stands at least four columns from the left edge.
			int col = crew.col - 4;
			board.cellTypes[col][crew.row] = type;
			board.cellPieces[col][crew.row] = new FlameEffect(col, crew.row, 0);
			board.cellPieces[col][crew.row].state = FlameEffect.START;
			return col;
		}
	}

	/** Sends the selected crew to the burning building left of it and waits for its level. */
	private OptionListener sendCrew() {
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		// The confirmation names the crew by its one-based number, currentPiece + 1.
		assertTrue(Game.texts().contains("Send crew " + (board.currentPiece + 1) + " here?"));
		Game.choose(140);
		// Accepts either the level itself or a dialog over it, because the level's first update
		// opens one.
		Game.waitFor("the building's level", () -> GameLogic.currentScreen instanceof OptionListener || GameLogic.currentScreen instanceof Menu2 && ((Menu2) GameLogic.currentScreen).previous2 instanceof OptionListener);
		Game.waitFor("how to play", () -> Game.texts().contains("How to play"));
		Game.press(Game.FIRE);
		// getCurrent returns the level built most recently, which is the one just entered.
		return OptionListener.getCurrent();
	}

	@Test
	public void theBoardShowsBuildingsCrewsClockAndRank() {
		Game.waitFor("a burning building", board::hasLiveCell);
		int crews = 0;
		for (int i = 0; i < board.pieceCount; i++) {
			crews += GameBoard.pieces[i].visible ? 1 : 0;
		}
		// A new campaign shows two crews.
		assertEquals(2, crews);
		int left = board.timeLeft;
		// Any drop in timeLeft shows that the clock is running.
		Game.waitFor("the clock", () -> board.timeLeft < left);
		assertEquals(0, board.rank);
	}

	@Test
	public void theActionKeyAsksOnlyOnABurningBuilding() {
		int col = oneFire(-10);
		Cursor crew = GameBoard.pieces[board.currentPiece];
		// Fire on the crew's own cell, which has no building burning, gives the not-burning
		// message; the next fire dismisses it.
		Game.press(Game.FIRE);
		assertTrue(Game.texts().contains("This building is not burning."));
		Game.press(Game.FIRE);
		Game.press(Game.LEFT);
		assertEquals(col, crew.col);
		Game.press(Game.FIRE);
		assertNotNull(Game.menu().getByTag(140));
		// Tag 141 declines the send and leaves the board in phase 0.
		Game.choose(141);
		Game.waitFor("the board", () -> GameLogic.currentScreen == board);
		assertEquals(0, board.phase);
		synchronized (Framework.gameCanvas) {
			// Once its only building is no longer START, the action key reports that nothing is
			// burning.
			board.cellPieces[col][crew.row].state = 0;
		}
		Game.press(Game.FIRE);
		assertTrue(Game.texts().contains("No building is burning right now."));
	}

	@Test
	public void aSavedBuildingReturnsToTheBoardWithItsAwards() {
		int col = oneFire(-10);
		int row = GameBoard.pieces[board.currentPiece].row;
		OptionListener level = sendCrew();
		// A type -10 building opens a mode 0 level.
		assertEquals(0, level.mode);
		assertFalse(GameLogic.instance.quickGame);
		int unhurt = settings.counts[6];
		synchronized (Framework.gameCanvas) {
			level.score = 20000;
			// With no fires and no people, allClear holds, so the level's next update ends it as
			// won with score 20000.
			Arrays.fill(level.fires, null);
			level.people = new Creature[0];
		}
		Game.waitFor("the won dialog", () -> Game.texts().contains("Building saved!"));
		// Not a quick game, so the 20000 goes into progress.
		assertEquals(20000, settings.progress);
		assertEquals(20000, settings.scores[0]);
		Game.press(Game.FIRE);
		Game.waitFor("the award", () -> Game.texts().contains("You earned an award:"));
		GameBoard next = GameLogic.instance.board;
		// The saved building is no longer active on the board that follows.
		assertFalse(next.cellPieces[col][row].isActive());
		assertEquals(unhurt + 1, settings.counts[6]);
		// Up to three more presses get past the award dialogs back to the board.
		for (int i = 0; i < 3 && !(GameLogic.currentScreen instanceof GameBoard); i++) {
			Game.press(Game.FIRE);
		}
		Game.waitFor("the board", () -> GameLogic.currentScreen == next);
	}

	@Test
	public void aLostBuildingPassesToTheNextCrewUntilNoneIsLeft() {
		oneFire(-10);
		// Each crew in turn enters the level and gives up through the options menu, losing the
		// building.
		for (int crew = 0; crew < 2; crew++) {
			sendCrew();
			Game.press(Game.LEFT_SOFT);
			Game.press(Game.DOWN);
			Game.press(Game.FIRE);
			Game.waitFor("the lost dialog", () -> Game.texts().contains("Building lost"));
			Game.press(Game.FIRE);
			if (crew == 0) {
				Game.waitFor("the board", () -> GameLogic.currentScreen instanceof GameBoard);
				board = GameLogic.instance.board;
				// After the first loss, the second crew is selected and the first is hidden.
				assertEquals(1, board.currentPiece);
				assertFalse(GameBoard.pieces[0].visible);
			}
		}
		Game.waitFor("the failed dialog", () -> Game.texts().contains("No crews left"));
		Game.press(Game.FIRE);
		Game.waitFor("the main menu", Game::onMainMenu);
		// A failed campaign deletes its save.
		assertFalse(ResourceManager.exists(106));
	}

	@Test
	public void timeUpEndsTheCampaign() {
		synchronized (Framework.gameCanvas) {
			board.rank = 2;
			// Each frame takes frameDelta off timeLeft, so 1 runs out on the next frame.
			board.timeLeft = 1;
		}
		Game.waitFor("game over", () -> Game.texts().contains("Time up"));
		Game.press(Game.FIRE);
		Game.waitFor("the main menu", Game::onMainMenu);
		assertFalse(ResourceManager.exists(106));
		// Game over resets the timer setting to 0.
		assertEquals(0, settings.timer);
	}

	@Test
	public void aHighRankLeadsToTheNextLevelAndEveryFifthHasItsMessage() {
		synchronized (Framework.gameCanvas) {
			// Rank 5 with timer 4 finishes level 5; timer then reads 5 and the milestone dialog
			// follows.
			settings.timer = 4;
			board.rank = 5;
		}
		Game.waitFor("the next-level dialog", () -> Game.texts().contains("Level 5 cleared!"));
		Game.press(Game.FIRE);
		Game.waitFor("the milestone", () -> Game.texts().contains("Milestone"));
		assertEquals(5, settings.timer);
		Game.press(Game.FIRE);
		Game.waitFor("the board", () -> GameLogic.currentScreen instanceof GameBoard);
	}

	@Test
	public void quittingSavesTheBoardAndContinueLoadsIt() {
		Cursor crew = GameBoard.pieces[board.currentPiece];
		// Waiting for the first fire means the board being saved is past its first move.
		Game.waitFor("the first fire", () -> !board.firstMove);
		int col = crew.col, row = crew.row;
		Game.press(Game.LEFT_SOFT);
		assertTrue(Game.texts().contains("Resume"));
		// Tag 19 quits and saves, so record 106 then exists.
		Game.choose(19);
		Game.press(Game.FIRE);
		Game.waitFor("the main menu", Game::onMainMenu);
		assertTrue(ResourceManager.exists(106));
		Game.choose(9);
		// Tag 74 continues from the save, giving a new board object with the crew where it stood.
		Game.choose(74);
		Game.waitFor("the board", () -> GameLogic.currentScreen instanceof GameBoard);
		assertTrue(GameLogic.currentScreen != board);
		// board still points to the old board here; only its currentPiece index is read, and
		// pieces is static.
		assertEquals(col, GameBoard.pieces[board.currentPiece].col);
		assertEquals(row, GameBoard.pieces[board.currentPiece].row);
	}
}
