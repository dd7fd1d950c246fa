/*
 * Checks GameBoard's rules on boards the game builds itself: how a level's table shapes placement,
 * how crew moves pick burning buildings, saving and loading, what one update does to the clock,
 * the rank and burned-out buildings, and how a hidden crew draws. Each test first reaches the main
 * menu, then builds a board directly, sets its fields or calls its methods, and asserts on its
 * arrays.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import vallevel.Framework;

/** The city board's rules, on real boards that are not shown. */
public class BoardTest {

	@Before
	public void started() {
		// Puts the running MIDlet on the main menu, so every test starts from the same screen.
		Game.toMainMenu();
	}

	/**
	 * Counts cells whose type lies in from..to inclusive; (-10, -8), for example, counts types
	 * -10, -9 and -8.
	 */
	private static int count(GameBoard board, int from, int to) {
		int n = 0;
		for (int col = 0; col < board.gridWidth; col++) {
			for (int row = 0; row < board.gridHeight; row++) {
				n += board.cellTypes[col][row] >= from && board.cellTypes[col][row] <= to ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void placementFollowsTheLevelTable() {
		GameBoard board = new GameBoard(false, 10, false);
		int[] wanted = FlameEffect.PARAM_TABLE[10];
		assertEquals(1, count(board, -1, -1));
		// The first two groups must fill more than half of their table count and at most all of
		// it; the last two are held only to the upper bound.
		assertTrue(count(board, -10, -8) <= wanted[0] && count(board, -10, -8) > wanted[0] / 2);
		assertTrue(count(board, -7, -5) <= wanted[1] && count(board, -7, -5) > wanted[1] / 2);
		assertTrue(count(board, -4, -3) <= wanted[2]);
		assertTrue(count(board, -2, -2) <= wanted[3]);
		int crews = 0;
		for (int i = 0; i < 5; i++) {
			crews += GameBoard.pieces[i].visible ? 1 : 0;
		}
		// Level 10 shows four of the first five crews.
		assertEquals(4, crews);
		assertEquals(220000, board.timeLeft);
	}

	@Test
	public void arrowsFindTheNearestBurningBuilding() {
		GameBoard board = new GameBoard(false, 0, false);
		Cursor crew = GameBoard.pieces[board.currentPiece];
		int col = crew.col, row = crew.row;
		for (int c = 0; c < board.gridWidth; c++) {
			// Removes every building, so the three placed below are the only ones.
			java.util.Arrays.fill(board.cellPieces[c], null);
		}
		FlameEffect near = board.cellPieces[col - 4][row] = new FlameEffect(col - 4, row, 0);
		near.state = FlameEffect.START;
		FlameEffect below = board.cellPieces[col][row + 6] = new FlameEffect(col, row + 6, 0);
		below.state = FlameEffect.START;
		// This one is left in its constructed state rather than START, so the move to col - 4
		// passes over it.
		board.cellPieces[col - 2][row] = new FlameEffect(col - 2, row, 0);
		// Key 2 leaves the column unchanged; key 1 then moves the crew to col - 4, and key 8 moves
		// it from there to the building at col, row + 6.
		board.keyPressed(2);
		assertEquals(col, crew.col);
		board.keyPressed(1);
		assertEquals(col - 4, crew.col);
		assertEquals(row, crew.row);
		board.keyPressed(8);
		assertEquals(col, crew.col);
		assertEquals(row + 6, crew.row);
	}

	@Test
	public void aSavedBoardLoadsAsItWas() {
		GameBoard saved = new GameBoard(false, 3, false);
		saved.timeLeft = 98765;
		saved.rank = 2;
		GameBoard.pieces[1].setCell(7, 9);
		saved.saveState();
		int[][] types = saved.cellTypes;
		// The board that loads is built for level 0, so the asserted values have to come from the
		// saved record.
		GameBoard loaded = new GameBoard(false, 0, false);
		loaded.loadState();
		assertEquals(98765, loaded.timeLeft);
		assertEquals(2, loaded.rank);
		assertEquals(7, GameBoard.pieces[1].col);
		for (int col = 0; col < types.length; col++) {
			assertArrayEquals(types[col], loaded.cellTypes[col]);
		}
		// Deletes record 106, so no other test starts with this save.
		ResourceManager.deleteResource(106, null);
	}

	@Test
	public void theClockRunsAndBurnedOutBuildingsRaiseTheRank() {
		GameBoard board = new GameBoard(false, 0, false);
		board.firstMove = false;
		int left = board.timeLeft;
		FlameEffect[] ending = new FlameEffect[3];
		int found = 0;
		// Takes the first three pieces found column by column and sets each to START with age 500.
		for (int col = 0; col < board.gridWidth && found < 3; col++) {
			for (int row = 0; row < board.gridHeight && found < 3; row++) {
				if (board.cellPieces[col][row] != null) {
					ending[found] = board.cellPieces[col][row];
					ending[found].state = FlameEffect.START;
					ending[found++].age = 500;
				}
			}
		}
		// Runs one frame while holding the canvas lock, as the tests do for every direct change to
		// game state.
		synchronized (Framework.gameCanvas) {
			board.update();
		}
		// One frame takes exactly frameDelta off the clock, and three burned-out buildings give
		// clearedCount 3 and rank 1.
		assertEquals(left - GameLogic.instance.frameDelta, board.timeLeft);
		assertEquals(3, board.clearedCount);
		assertEquals(1, board.rank);
		assertEquals(null, board.cellPieces[ending[0].x][ending[0].y]);
		assertEquals(73, board.cellSprites[ending[0].x][ending[0].y]);
	}

	private static int[] find(GameBoard board, int from, int to) {
		for (int col = 0; col < board.gridWidth; col++) {
			for (int row = 0; row < board.gridHeight; row++) {
				if (board.cellTypes[col][row] >= from && board.cellTypes[col][row] <= to) {
					return new int[] {col, row};
				}
			}
		}
		// Fails the test outright when no cell of that type exists.
		throw new AssertionError("no cell of type " + from);
	}

	@Test
	public void aBurnedOutBuildingBlackensOnlyItsOwnCells() {
		GameBoard board = new GameBoard(false, 10, false);
		board.firstMove = false;
		int[] single = find(board, -2, -2), corner = find(board, -4, -3);
		int[][] expected = new int[board.gridWidth][];
		for (int col = 0; col < board.gridWidth; col++) {
			// Each column is cloned, so the expected grid does not change along with the board.
			expected[col] = board.cellTypes[col].clone();
		}
		for (int[] at : new int[][] {single, corner}) {
			board.cellPieces[at[0]][at[1]].state = FlameEffect.START;
			board.cellPieces[at[0]][at[1]].age = 500;
		}
		// The only change expected: the cell one column and one row below the corner building's
		// indices becomes -13, while the single building's cell and every other cell keep their
		// types.
		expected[corner[0] - 1][corner[1] - 1] = -13;
		synchronized (Framework.gameCanvas) {
			board.update();
		}
		for (int col = 0; col < board.gridWidth; col++) {
			assertArrayEquals(expected[col], board.cellTypes[col]);
		}
	}

	@Test
	public void aHiddenCrewBlinksWhereItStandsOnTheScrolledBoard() {
		Cursor crew = new Cursor(0, 20, 20);
		crew.hide();
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(320, 240);
		SpriteRenderer renderer = new SpriteRenderer();
		renderer.setGraphics(image.getGraphics());
		// The offsets come from the crew's own pixel position, so the sampled point (100, 120)
		// follows wherever the crew stands.
		crew.draw(renderer, crew, crew.pixelX - 100, crew.pixelY - 27 - 120);
		assertEquals(0x909090, Game.pixel(image, 100, 120));
	}
}
