/*
 * Moves a guard in 8-pixel steps between minX and maxX, changing rows by 41 through short
 * animation states at the ends of its path. phase records which way the guard is heading relative
 * to the player's row: 0 when its row is above the player's, 1 when below, and 2 while it idles in
 * state 11 or after defeat. tick advances the animation, chains state changes when a sequence
 * ends, reacts to the player's row and column, and then moves the guard. takeHit counts down three
 * hits to state 10; when that sequence finishes, world.onGuardDefeated is called.
 */
package unnamed;

public final class Guard {
	public int[] attackFrames;
	public int[] deathFrames;
	public int[] turnFrames;
	public int[] landFrames;
	public int[] climbFrames;
	public int[] hurtFrames;
	public int[] patrolFrames;
	public int[] idleFrames;
	public int[] liftFrames;
	public int[] walkFrames;
	public int[] fallFrames;
	public int age;
	/**
	 * 0 and 1 choose which end-of-path transitions tick uses; 2 stops walking until state 11 picks
	 * a new phase.
	 */
	public int phase;
	public int state;
	public int hits;
	public int minX;
	public int maxX;
	public int positionX;
	/**
	 * Changed by -41 in state 5 and +41 in state 7; startRowY keeps the construction row for
	 * comparisons at the ends of the path.
	 */
	public int rowY;
	public int threshold;
	public int startRowY;
	public int[] frames;
	public int frameCount;
	public int frameIndex;
	/**
	 * True after state 2 and false after state 1, so states 5 and 7 resume walking in the same
	 * direction.
	 */
	public boolean reversed;
	public OptionListener world;

	public Guard(final OptionListener world, final int positionX, final int rowY, final int minX, final int maxX,
			final int threshold) {
		this.attackFrames = new int[] {589, 590, 591, 592, 593, 594, 595, 596, 597, 598, 599, 600, 601, 602, 603, 604,
				605, 606, 607, 608, 609, 610, 611, 612};
		this.idleFrames = new int[] {550, 551, 552};
		this.walkFrames = new int[] {559, 560, 561, 562, 563, 564, 565};
		this.hurtFrames = new int[] {572, 573, 574, 575, 576, 577, 578};
		this.patrolFrames = new int[] {566, 567, 568};
		this.turnFrames = new int[] {569, 570, 571};
		this.fallFrames = new int[] {555, 556};
		this.climbFrames = new int[] {557, 558};
		this.deathFrames = new int[] {553, 554};
		this.liftFrames = new int[] {556, 555};
		this.landFrames = new int[] {554, 553};
		this.world = world;
		this.positionX = positionX;
		this.rowY = rowY;
		this.startRowY = rowY;
		this.minX = minX;
		this.maxX = maxX;
		this.threshold = threshold;
		this.hits = 3;
		this.phase = 0;
		// state starts at 0, so this passes setState's change check and fills frames and
		// frameCount.
		this.setState(1);
	}

	public final void render(final SpriteRenderer renderer, final int screenLeft, final int screenTop) {
		renderer.drawFrame(this.frames[this.frameIndex], this.positionX - screenLeft, screenTop - this.rowY, 3);
	}

	public final void tick() {
		++this.age;
		// Wraps every frameCount ticks; a zero index marks the end of the current sequence.
		this.frameIndex = (this.frameIndex + 1) % this.frameCount;
		if (this.frameIndex == 0) {
			switch (this.state) {
				case 6: {
					this.setState(7);
					break;
				}
				case 8:
				case 9: {
					this.phase = 2;
					this.setState(11);
					break;
				}
				case 3:
				case 4: {
					this.setState(5);
					break;
				}
				case 5: {
					this.setState(this.reversed ? 1 : 2);
					break;
				}
				case 7: {
					this.setState(this.reversed ? 1 : 2);
					break;
				}
				case 10: {
					// Each time the attack sequence wraps in state 10, the world is notified; the
					// check below skips all behaviour on the other ticks in state 10.
					this.world.onGuardDefeated();
					return;
				}
			}
		}
		if (this.state == 10) {
			return;
		}
		final Player2 player = OptionListener.getPlayer();
		final int playerCol = OptionListener.colOf(player.posX);
		final int playerRow = OptionListener.rowOf(player.posY);
		final boolean isCeiling = playerRow == this.world.groundRow;
		final int maxCol = OptionListener.colOf(this.maxX);
		final int minCol = OptionListener.colOf(this.minX);
		final int col = OptionListener.colOf(this.positionX);
		final int row = OptionListener.rowOf(this.rowY);
		// When the guard is at one end of its path, one row off the player, with the player at
		// that column or the one next to it, it stops in state 11. For example, guard column 9
		// equal to maxCol, player column 8, and guard row one above the player's in phase 0.
		if (row == playerRow + 1 && this.phase == 0 && col == maxCol
				&& (playerCol == maxCol || playerCol == maxCol - 1)) {
			this.phase = 2;
			this.setState(11);
		} else if (row == playerRow + 1 && this.phase == 0 && col == minCol
				&& (playerCol == minCol || playerCol == minCol + 1)) {
			this.phase = 2;
			this.setState(11);
		} else if (row == playerRow - 1 && this.phase == 1 && col == maxCol
				&& (playerCol == maxCol || playerCol == maxCol - 1)) {
			this.phase = 2;
			this.setState(11);
		} else if (row == playerRow - 1 && this.phase == 1 && col == minCol
				&& (playerCol == minCol || playerCol == minCol + 1)) {
			this.phase = 2;
			this.setState(11);
		}
		boolean forceChase = false;
		// When the player is on groundRow, a 30-in-40 draw forces the phase change below.
		if (isCeiling && Screen2.nextRandom(40) < 30) {
			forceChase = true;
		}
		if (row > playerRow && this.phase != 0 && (Screen2.nextRandom(20) < 2 || forceChase)) {
			this.phase = 0;
			// Row parity picks the walking state: in phase 0 an even row gives 2 and an odd row
			// gives 1, and phase 1 uses the opposite.
			this.setState(((row & 0x1) == 0x0) ? 2 : 1);
		}
		if (row < playerRow && this.phase != 1 && (Screen2.nextRandom(20) < 2 || forceChase)) {
			this.phase = 1;
			this.setState(((row & 0x1) == 0x0) ? 1 : 2);
		}
		if (row == playerRow) {
			if (isCeiling) {
				// On a shared row at groundRow, the guard heads off in state 1 once half the
				// player's x reaches its own x. On other shared rows, a 2-in-40 draw spawns
				// something at the guard's cell.
				if (player.posX / 2 >= this.positionX) {
					this.phase = 0;
					this.setState(1);
				}
			} else if (Screen2.nextRandom(40) < 2) {
				this.world.spawnAt(OptionListener.colOf(this.positionX),
						OptionListener.rowOf(this.rowY));
			}
		}
		if (this.phase == 0) {
			switch (this.state) {
				case 1: {
					this.positionX += 8;
					// In phase 0, reaching maxX leads to state 4 on the start row and state 3
					// otherwise. Reaching minX leads to state 3 when rowY is above threshold, and
					// state 8 otherwise.
					if (this.positionX >= this.maxX) {
						this.positionX = this.maxX;
						this.setState((this.startRowY == this.rowY) ? 4 : 3);
					}
					break;
				}
				case 2: {
					this.positionX -= 8;
					if (this.positionX <= this.minX) {
						this.positionX = this.minX;
						this.setState((this.rowY > this.threshold) ? 3 : 8);
					}
					break;
				}
			}
		} else if (this.phase == 1) {
			switch (this.state) {
				case 1: {
					this.positionX += 8;
					if (this.positionX >= this.maxX) {
						this.positionX = this.maxX;
						// In phase 1, either end leads to state 8 or 9 when rowY is at or above
						// startRowY, and to state 6 otherwise.
						if (this.startRowY <= this.rowY) {
							this.setState(9);
						} else {
							this.setState(6);
						}
					}
					break;
				}
				case 2: {
					this.positionX -= 8;
					if (this.positionX <= this.minX) {
						this.positionX = this.minX;
						if (this.startRowY <= this.rowY) {
							this.setState(8);
						} else {
							this.setState(6);
						}
					}
					break;
				}
			}
		}
		if (this.state == 11) {
			final int dir = OptionListener.rowOf(this.rowY);
			// Each tick in state 11, two draws decide whether to pick phase 1 or phase 0; if both
			// fail, the guard idles another tick.
			if (Screen2.nextRandom(10) < 5) {
				this.phase = 1;
				this.setState(((dir & 0x1) == 0x0) ? 1 : 2);
			} else if (Screen2.nextRandom(10) < 5) {
				this.phase = 0;
				this.setState(((dir & 0x1) == 0x0) ? 2 : 1);
			}
		}
	}

	/**
	 * Requests for the current state are ignored; otherwise frames, frameCount and any position
	 * shift are set and the animation restarts.
	 */
	private void setState(final int state) {
		if (this.state != state) {
			switch (state) {
				case 1: {
					this.reversed = false;
					this.frames = this.patrolFrames;
					this.frameCount = this.patrolFrames.length;
					break;
				}
				case 2: {
					this.reversed = true;
					this.frames = this.turnFrames;
					this.frameCount = this.turnFrames.length;
					break;
				}
				case 3: {
					this.frames = this.fallFrames;
					this.frameCount = this.fallFrames.length;
					break;
				}
				case 4: {
					this.frames = this.climbFrames;
					this.frameCount = this.climbFrames.length;
					break;
				}
				case 5: {
					this.rowY -= 41;
					this.frames = this.deathFrames;
					this.frameCount = this.deathFrames.length;
					break;
				}
				case 6: {
					this.frames = this.landFrames;
					this.frameCount = this.landFrames.length;
					break;
				}
				case 7: {
					this.rowY += 41;
					this.frames = this.liftFrames;
					this.frameCount = this.liftFrames.length;
					break;
				}
				case 8: {
					// States 8 and 9 shift x by 23, clamped to the path ends.
					this.positionX += 23;
					if (this.positionX >= this.maxX) {
						this.positionX = this.maxX;
					}
					this.frames = this.walkFrames;
					this.frameCount = this.walkFrames.length;
					break;
				}
				case 9: {
					this.positionX -= 23;
					if (this.positionX <= this.minX) {
						this.positionX = this.minX;
					}
					this.frames = this.hurtFrames;
					this.frameCount = this.walkFrames.length;
					break;
				}
				case 10: {
					// Setting phase 2 here means no phase-based movement runs during the defeat
					// sequence.
					this.phase = 2;
					this.frames = this.attackFrames;
					this.frameCount = this.attackFrames.length;
					break;
				}
				case 11: {
					this.frames = this.idleFrames;
					this.frameCount = this.idleFrames.length;
					break;
				}
			}
			this.frameIndex = 0;
			this.state = state;
		}
	}

	public final void takeHit(final int screenX, final int screenY) {
		// A hit must share rowY and lie within 13 pixels: screenX 100 matches x values 87 to 113,
		// and only states 1, 2, 8, 9 and 11 can be hit.
		if (this.rowY == screenY && this.positionX > screenX - 14 && this.positionX < screenX + 14) {
			if (this.state == 2 || this.state == 9 || this.state == 1 || this.state == 8 || this.state == 11) {
				--this.hits;
				if (this.hits <= 0) {
					this.setState(10);
					OptionListener.eventCode = 6;
					this.world.addScore(50, this.positionX, this.rowY);
				} else {
					// A hit that does not defeat the guard knocks it into state 8 or 9 by
					// comparing its x with the absolute value of Player2.lastDrawX.
					this.setState((this.positionX > Math.abs(Player2.lastDrawX)) ? 8 : 9);
				}
			}
		}
	}

	public final boolean isHittable(final int screenX, final int screenY) {
		if (this.state == 10) {
			return false;
		}
		// State 8 uses a window running from 27 left of the guard up to minX + 8; other states
		// need the same row and x within 7 pixels.
		if (this.state == 8) {
			return this.rowY == screenY && screenX < this.minX + 8
					&& screenX >= this.positionX - 23 - 4;
		}
		return this.rowY == screenY && this.positionX > screenX - 8 && this.positionX < screenX + 8;
	}

	/**
	 * Pushes a hittable guard into state 8 or 9 without costing a hit; within 23 of an end, the
	 * push always points away from that end. Returns whether it reacted.
	 */
	public final boolean reactToTouch(final int screenX, final int screenY) {
		if (this.isHittable(screenX, screenY)) {
			if (this.positionX < this.minX + 23) {
				this.setState(8);
			} else if (this.positionX > this.maxX - 23) {
				this.setState(9);
			} else {
				this.setState((this.positionX >= screenX) ? 8 : 9);
			}
			return true;
		}
		return false;
	}
}
