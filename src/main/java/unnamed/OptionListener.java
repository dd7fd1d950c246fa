/*
 * Runs one building level: a grid of seven columns by 2 + mode floors, kept in four parallel
 * per-cell arrays, with the player, two helper actors, people, fires, debris and, from mode 2 up,
 * a guard. The constructor lays out the stairs, scatters people, fires and debris through
 * freeCell, then becomes the static current level that getCurrent and getPlayer return. The query
 * and mutation methods take world coordinates, which colOf and rowOf turn into cells. Each update
 * advances every actor and fire, moves the view, and opens the won or lost dialog once allClear
 * holds or the player is gone.
 */
package unnamed;

/**
 * The level: one burning building played by the player's firefighter. Columns are 32 pixels wide
 * from x = 40 and floors 41 pixels apart; world y grows upward from the street at y = 0.
 */
public final class OptionListener extends Screen2 {

	/**
	 * Cells per floor; every per-cell array is indexed col + row * COLUMNS.
	 */
	private static final int COLUMNS = 7;
	private static final int HOLE_FRAME = 32;
	private static final int DEBRIS_FRAME = 33;

	/**
	 * Set from outside and read once per update: 3 sets prizeSixMissed, 6 sets prizeSevenEarned,
	 * and update then resets it to 0, so each code counts for one frame only.
	 */
	public static int eventCode;
	/**
	 * Copied from score when the level ends; being static, it can still be read after the level is
	 * left.
	 */
	public static int resultScore;
	public static boolean overflow = false;
	/**
	 * The most recently constructed level, so getCurrent and getPlayer follow whichever level was
	 * built last.
	 */
	private static OptionListener current;

	public int mode;
	public int variant;
	public int groundRow;
	public int elapsedTime;
	public int capturedCount;
	public boolean prizeSixMissed;
	public boolean prizeSevenEarned;
	public Creature trackedCreature = null;

	public int score;
	public int viewY;
	public boolean started;
	public Player2 player;
	public Player2 helper;
	public Player2 carrier;
	public Guard guard;
	public Creature[] people;
	/** Per cell, row-major: tile frame, floor hole, debris hit points and fire. */
	public int[] tiles;
	public boolean[] holes;
	public int[] debris;
	public Creature2[] fires;

	public OptionListener(int mode, int variant) {
		this.mode = mode;
		this.variant = variant;
		// Floor count: mode 0 gives 2 floors (14 cells) and mode 2 gives 4 (28 cells).
		groundRow = 2 + mode;
		int cells = COLUMNS * groundRow;
		tiles = new int[cells];
		holes = new boolean[cells];
		debris = new int[cells];
		fires = new Creature2[cells];
		// Stairs come in pairs: up (29) on a floor and down (28) in the same column above; the top
		// floor's way up to the roof is in the last column.
		int stairs = 0;
		// With mode 0, row 0 gets its up stair 29 at a random column c; row 1 then gets the down
		// stair 28 at c and, as the top floor, its up stair 29 in column 6.
		for (int row = 0; row < groundRow; row++) {
			int up = COLUMNS - 1;
			if (row < groundRow - 1) {
				// Drawing again while up equals stairs keeps a floor's up stair out of the column
				// that holds its down stair.
				do {
					up = 1 + nextRandom(COLUMNS - 2);
				} while (up == stairs);
			}
			for (int col = 0; col < COLUMNS; col++) {
				// Plain floor frames are 30 or 31, and anything below 30 is a stair, which
				// freeCell and slopeAt rely on.
				tiles[col + row * COLUMNS] = 30 + nextRandom(2);
			}
			// Written after the floor frames so the stairs overwrite them.
			if (row > 0) {
				tiles[stairs + row * COLUMNS] = 28;
			}
			tiles[up + row * COLUMNS] = 29;
			stairs = up;
		}
		// All three actors get the same numbers; 56 and 23 are toPixelX(0) and toWorldY(0), the
		// point of cell 0, which freeCell skips.
		player = new Player2(this, false, false, 56, 23, 248, 56);
		helper = new Player2(this, true, false, 56, 23, 248, 56);
		carrier = new Player2(this, true, true, 56, 23, 248, 56);
		// People are not marked in any array, so freeCell can put two people, or a person and a
		// fire, in one cell.
		people = new Creature[1 + mode];
		for (int i = 0; i < people.length; i++) {
			int cell = freeCell();
			int y = toWorldY(cell / COLUMNS);
			people[i] = new Creature(this, 56, y, 248, y, toPixelX(cell % COLUMNS), y);
		}
		for (int i = 0; i < 2 + 2 * mode; i++) {
			int cell = freeCell();
			// New fires start at kind 1, which hasHazard counts and isBurning does not.
			fires[cell] = new Creature2(this, cell % COLUMNS, cell / COLUMNS, 1);
		}
		for (int i = 0; i <= mode; i++) {
			// Debris starts at 90 hit points, which canMoveTo wears down when called without
			// spray.
			debris[freeCell()] = 90;
		}
		// Only modes 2 and up get a guard, on the top floor; otherwise guard stays null, which
		// hasSpike, canMoveTo, update and paint all check.
		if (mode >= 2) {
			int y = toWorldY(groundRow - 1);
			guard = new Guard(this, 152, y, 56, 248, 23);
		}
		// The lowest view, the same floor that update's max(215, posY + 150) keeps.
		viewY = 215;
		current = this;
	}

	/** A random cell off the stairs, away from the player's start, with no fire or debris. */
	private int freeCell() {
		int cell;
		do {
			// Starts at 1, so cell 0 is never chosen, and keeps drawing until a cell has a floor
			// frame of 30 or more, no fire and no debris.
			cell = 1 + nextRandom(tiles.length - 1);
		} while (tiles[cell] < 30 || fires[cell] != null || debris[cell] > 0);
		return cell;
	}

	public static OptionListener getCurrent() {
		return current;
	}

	public static Player2 getPlayer() {
		return current.player;
	}

	/**
	 * Columns are 32 wide from x = 40: x 56 gives 0 and x 248 gives 6. Java division truncates
	 * toward zero, so x from 9 to 39, such as the ladder's x 20, also gives column 0.
	 */
	public static int colOf(int x) {
		return (x - 40) / 32;
	}

	/**
	 * The inverse of toWorldY: y 23 gives 0, y 64 gives 1, and the ladder stop 69 also gives 1.
	 * Negative y down to -17 truncates to 0 as well, which isEdgeRow's y >= 0 test excludes.
	 */
	public static int rowOf(int y) {
		return (y - 23) / 41;
	}

	public static int toPixelX(int col) {
		return 56 + 32 * col;
	}

	/**
	 * World y negated, because world y grows upward.
	 */
	public static int toPixelY(int row) {
		return -toWorldY(row);
	}

	private static int toWorldY(int row) {
		return 23 + 41 * row;
	}

	/** The ladder's stop at a floor, 5 pixels above where everyone inside stands. */
	private static int ladderY(int row) {
		return toWorldY(row) + 5;
	}

	/** The cell index at a point, or -1 outside the building's floors. */
	private int cellAt(int col, int row) {
		// Rejecting out-of-range columns here stops neighbours from wrapping: at column 0,
		// landCreature's col - 1 gives -1 rather than the last cell of the floor below.
		if (col < 0 || col >= COLUMNS || row < 0 || row >= groundRow) {
			return -1;
		}
		return col + row * COLUMNS;
	}

	private int cellAtPoint(int x, int y) {
		return cellAt(colOf(x), rowOf(y));
	}

	private boolean isBurning(int cell) {
		// Only kind 2 fires count as burning; the -1 from cellAt is tested first, so it never
		// indexes the arrays.
		return cell >= 0 && fires[cell] != null && fires[cell].kind == 2;
	}

	/**
	 * Returns one code per point with a fixed priority: 0 outside the building, 2 for a burning
	 * cell, 1 for debris, -1 when a person still inside stands there, and 0 otherwise. A burning
	 * cell that also holds debris and a person reads 2.
	 */
	public final int cellCode(int x, int y) {
		int cell = cellAtPoint(x, y);
		if (cell < 0) {
			return 0;
		}
		if (isBurning(cell)) {
			return 2;
		}
		if (debris[cell] > 0) {
			return 1;
		}
		for (int i = 0; i < people.length; i++) {
			if (isInside(people[i]) && cellAtPoint(people[i].positionX, people[i].positionY) == cell) {
				return -1;
			}
		}
		return 0;
	}

	private static boolean isInside(Creature person) {
		// States 1 to 10 count as inside, while allClear needs every person at state 0.
		return person.state >= 1 && person.state <= 10;
	}

	public final boolean hasHazard(int x, int y) {
		int cell = cellAtPoint(x, y);
		// Covers the fires that isBurning leaves out: every kind but 2, such as kind 1 for new
		// fires and kind 0 from spawnAt.
		return cell >= 0 && fires[cell] != null && fires[cell].kind != 2;
	}

	public final boolean hasSpike(int x, int y) {
		return guard != null && guard.reactToTouch(x, y);
	}

	public final int slopeAt(int x, int y) {
		int cell = cellAtPoint(x, y);
		// Returns the stair frame 28 or 29, or 0 on plain floor and outside the building.
		return cell >= 0 && tiles[cell] < 30 ? tiles[cell] : 0;
	}

	public final boolean isBlocked(int x, int y) {
		int cell = cellAtPoint(x, y);
		return cell >= 0 && holes[cell];
	}

	public final int heightAt(int col, int row) {
		// Unlike cellAt, this accepts row == groundRow, the roof, which always reads 1; a floor
		// reads 0 only over a hole.
		if (col < 0 || col >= COLUMNS || row < 0 || row > groundRow) {
			return 0;
		}
		return row < groundRow && holes[col + row * COLUMNS] ? 0 : 1;
	}

	public final void placeBlock(int col, int row) {
		int cell = cellAt(col, row);
		if (cell >= 0) {
			holes[cell] = false;
		}
	}

	public final boolean isEdgeRow(int y) {
		int row = rowOf(y);
		return y >= 0 && row < groundRow;
	}

	/**
	 * Applies amount to whatever is at the point and reports whether anything took it. A fire
	 * there is always damaged. With spray the guard is tried too; without it, debris loses amount,
	 * floored at 0, so debris at 90 hit three times for 40 goes to 50, then 10, then 0.
	 */
	public final boolean canMoveTo(int x, int y, int amount, boolean spray) {
		boolean hit = false;
		int cell = cellAtPoint(x, y);
		if (cell >= 0 && fires[cell] != null) {
			fires[cell].damage(amount);
			hit = true;
		}
		if (spray) {
			if (guard != null && guard.isHittable(x, y)) {
				guard.takeHit(x, y);
				hit = true;
			}
		} else if (cell >= 0 && debris[cell] > 0) {
			debris[cell] = max(0, debris[cell] - amount);
			hit = true;
		}
		return hit;
	}

	public final boolean canStep(int row, int energy, boolean canDrop) {
		for (int col = 0; col < COLUMNS; col++) {
			int cell = cellAt(col, row);
			// True at the first cell that holds a fire while energy is positive, or a hole when
			// canDrop is set; a row out of range has no cells and gives false.
			if (cell >= 0 && (fires[cell] != null && energy > 0 || holes[cell] && canDrop)) {
				return true;
			}
		}
		return false;
	}

	public final Creature creatureAt(int x, int y) {
		for (int i = 0; i < people.length; i++) {
			// People are checked in array order, so when two overlap, the one with the lower index
			// is returned.
			if (isInside(people[i]) && people[i].isInRange(x, y, 16)) {
				return people[i];
			}
		}
		return null;
	}

	public final boolean isEmptyRow(int row) {
		for (int col = 0; col < COLUMNS; col++) {
			int cell = cellAt(col, row);
			if (cell >= 0 && fires[cell] != null) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The win test: no fire of any kind on any floor, kind 0 included, and every person at state
	 * 0; with no people, only the fires decide.
	 */
	public final boolean allClear() {
		for (int row = 0; row < groundRow; row++) {
			if (!isEmptyRow(row)) {
				return false;
			}
		}
		for (int i = 0; i < people.length; i++) {
			if (people[i].state != 0) {
				return false;
			}
		}
		return true;
	}

	public final boolean isBlockedRow(int row) {
		for (int col = 0; col < COLUMNS; col++) {
			if (isBurning(cellAt(col, row))) {
				return true;
			}
		}
		return false;
	}

	public final void landCreature(int col, int row) {
		int cell = cellAt(col, row);
		// When nextRandom(100) returns 0, a new kind 1 fire starts in a random side neighbour on
		// the same floor, provided that cell exists and is empty.
		if (nextRandom(100) == 0) {
			int next = cellAt(col + (nextRandom(2) == 0 ? -1 : 1), row);
			if (next >= 0 && fires[next] == null) {
				fires[next] = new Creature2(this, next % COLUMNS, row, 1);
			}
		}
		// Needs a fire in this cell. Once its life passes 1000, the floor under it becomes a hole,
		// except on floor 0.
		if (row > 0 && fires[cell].life > 1000) {
			holes[cell] = true;
		}
	}

	public final void removeCreature(int col, int row) {
		// Needs a cell in range, because cellAt's -1 would be an invalid index here.
		fires[cellAt(col, row)] = null;
	}

	public final void spawnAt(int col, int row) {
		int cell = cellAt(col, row);
		if (cell >= 0 && fires[cell] == null) {
			// Fires started here are kind 0, which allClear and hasHazard count and isBurning does
			// not.
			fires[cell] = new Creature2(this, col, row, 0);
		}
	}

	public final void triggerFall(int row, boolean flag) {
		if (helper.isIdleAndAlive()) {
			// Only an idle helper is sent, to x 0 at the given floor's ladder stop; row 1, for
			// example, gives y 69.
			helper.attachTo(1, 0, ladderY(row), player);
		}
	}

	public final void landAt(int row) {
		player.energy = 100;
	}

	public final void setOption(int option) {
		if (option == 0) {
			if (helper.isIdleAndAlive()) {
				// The helper goes to x 248, column 6's centre, at the ladder stop of the player's
				// current floor.
				helper.attachTo(4, 248, ladderY(rowOf(player.posY)), player);
			}
		} else {
			// Giving up ends the building as lost on the next update.
			player.lives = 0;
			player.setState(0);
		}
	}

	public final void removeActor(Player2 actor) {
		// Helper and carrier are simply stopped. For the player, the carrier, if idle, goes to the
		// player's x at the ladder stop of the player's floor.
		if (actor != player) {
			actor.setState(0);
		} else if (carrier.isIdleAndAlive()) {
			carrier.attachTo(3, player.posX, ladderY(rowOf(player.posY)), player);
		}
	}

	public final void onGuardDefeated() {
		// With guard null, hasSpike returns false and update, paint and canMoveTo pass over it.
		guard = null;
	}

	public final void addScore(int points, int x, int y) {
		// Adds to the level's score, which update copies to resultScore when the level ends.
		score += points;
	}

	public final void playSound(int id) {
		SoundManager.playSound(id, false);
	}

	public static void playCue(int award) {
		// Award sounds are numbered from 10, so award 2 plays sound 12.
		SoundManager.playSound(10 + award, false);
	}

	/** Hides the player's hint bubble. */
	public final void dismiss() {
		player.hurtTimer = 0;
	}

	/**
	 * Every dialog opens through here, so the player is stopped before GameLogic shows another
	 * screen.
	 */
	private void openDialog(Screen2 dialog) {
		player.stopMoving();
		GameLogic.instance.setScreen(dialog);
	}

	public final void keyPressed(int key) {
		// Keys 32 and 64 open menus whatever the player is doing; any other key reaches the player
		// only when canMove allows it.
		if (key == 32) {
			openDialog(OptionsMenu.create(this));
		} else if (key == 64) {
			openDialog(Menu2.createMainMenu(this));
		} else if (player.canMove()) {
			player.onKeyPressed(key);
		}
	}

	public final void keyReleased(int key) {
		// Releases always reach the player, even for presses that canMove held back.
		player.onKeyReleased(key);
	}

	public final void update() {
		// The first update only opens the restart menu, so the clock and the actors start on the
		// update after it.
		if (!started) {
			started = true;
			openDialog(Menu2.createRestartMenu(this));
			return;
		}
		elapsedTime += GameLogic.instance.frameDelta;
		// Per frame, the player moves first, then the helper and carrier, the people, the guard
		// and the fires; onBump gets viewY as it was before this frame's view change below.
		player.update();
		player.onBump(0, viewY);
		helper.update();
		carrier.update();
		for (int i = 0; i < people.length; i++) {
			people[i].tick();
		}
		if (guard != null) {
			guard.tick();
		}
		for (int cell = 0; cell < fires.length; cell++) {
			if (fires[cell] != null) {
				fires[cell].advanceFrame();
			}
		}
		if (eventCode == 3) {
			prizeSixMissed = true;
		} else if (eventCode == 6) {
			prizeSevenEarned = true;
		}
		eventCode = 0;
		// The view keeps the player 150 above its bottom once that exceeds 215: posY 64 gives 214,
		// so the view stays at 215, while posY 105 gives 255.
		viewY = max(215, player.posY + 150);
		boolean won = allClear();
		// Won when allClear holds; lost when the player is at state 0 and not idle and alive, as
		// happens after setOption's give-up.
		if (won || player.state == 0 && !player.isIdleAndAlive()) {
			resultScore = score;
			// Quick games add nothing to campaign progress.
			if (!GameLogic.instance.quickGame) {
				GameLogic.instance.settings.progress += score;
			}
			GameLogic.instance.levelScreen = this;
			openDialog(won ? Menu2.createResultMenu(this) : Menu2.createSettingsMenu(this));
		}
	}

	private void drawActor(SpriteRenderer g, Player2 actor) {
		actor.draw(g, 0, viewY);
		actor.drawPose(g, 0, viewY);
		actor.drawBubble(g, 0, viewY);
	}

	public final void paint(SpriteRenderer g) {
		g.backColor = 0x20304a;
		g.drawMode = 1;
		g.drawRect(0, 0, 320, 240);
		drawRow(g, 56, COLUMNS, viewY);
		drawGrid(g, 56, COLUMNS, viewY, groundRow, tiles);
		for (int cell = 0; cell < tiles.length; cell++) {
			int x = toPixelX(cell % COLUMNS);
			// Screen y is viewY minus world y: with viewY 215, floor 0 draws at 192 and floor 1 at
			// 151.
			int y = viewY - toWorldY(cell / COLUMNS);
			if (holes[cell]) {
				// The hole frame is drawn 18 below the floor's y and the debris frame 8 below it.
				g.drawFrame(HOLE_FRAME, x, y + 18, 3);
			}
			if (debris[cell] > 0) {
				g.drawFrame(DEBRIS_FRAME, x, y + 8, 3);
			}
			if (fires[cell] != null) {
				// Fires get -viewY, while every other draw here gets viewY.
				fires[cell].draw(g, 0, -viewY);
			}
		}
		for (int i = 0; i < people.length; i++) {
			people[i].render(g, 0, viewY);
			people[i].renderMessage(g, 0, viewY);
		}
		if (guard != null) {
			guard.render(g, 0, viewY);
		}
		// The player is drawn last, on top of the helper and carrier.
		drawActor(g, helper);
		drawActor(g, carrier);
		drawActor(g, player);
		player.drawLives(g);
		g.setFont(2);
		g.foreColor = 0xffffff;
		g.drawText(Integer.toString(score), 318, 1, 24);
	}
}
