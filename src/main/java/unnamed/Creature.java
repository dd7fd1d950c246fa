/*
 * Runs one creature as a numbered state machine. setState fills in the frame table, frame count
 * and any position change for each state. tick handles damage, counts down the stun timer and
 * steps the animation. When a sequence wraps back to frame 0 it moves to the next state, then
 * applies that state's movement. State 0 means inactive, and render and renderMessage skip it.
 * State 12 follows the player's position, and state 13 rises until positionY reaches 0. There the
 * creature adds to the world's capture count, scores 100 and becomes dead, after which setState
 * accepts only 0.
 */
package unnamed;

public final class Creature {
	/**
	 * Frame tables are static, so every creature shares them; they are filled once by the static
	 * block and render draws frames[frameIndex] from whichever table setState or tick picked.
	 */
	public static int[] attackRightFrames, attackLeftFrames;
	public static int[] idleRightFrames, idleRightAltFrames, idleLeftFrames, idleLeftAltFrames;
	public static int[] fallRightFrames, fallLeftFrames, runRightFrames, runLeftFrames;
	public static int[] retreatRightFrames, retreatLeftFrames, approachRightFrames, approachLeftFrames;
	public static int[] hurtRightFrames, hurtLeftFrames, recoverRightFrames, recoverLeftFrames;
	public static int[] slideRightFrames, slideLeftFrames;
	public static int[] dashRightFrames, dashLeftFrames;
	public static int[] standRightFrames, standLeftFrames;
	public static int[] landRightFrames, landLeftFrames;
	public static int[] pausedRightFrames, pausedLeftFrames;
	public static int[] pausedRightAltFrames, pausedLeftAltFrames;
	public static int[] stunRightFrames, stunLeftFrames;
	/**
	 * Set by takeDamage when hit in state 1 or 2 and cleared when the stun timer runs out or state
	 * 1 is entered; while set, the end of the state 2 sequence leads to state 3 or 4 instead of
	 * idle.
	 */
	public boolean recoiling;
	public boolean facingRight;
	/**
	 * stunTimer is reset to 40 by each hit and counted down in tick; minX and maxX clamp the
	 * walking states; health starts at 250.
	 */
	public int state, stunTimer, positionX, positionY, minX, maxX, health;
	/**
	 * Always points at one of the static tables; frameCount must be nonzero and no larger than its
	 * length, since tick takes the index modulo frameCount.
	 */
	public int[] frames;
	public int frameCount, frameIndex;
	public boolean dead;
	public long startTime;
	/**
	 * Chosen once at construction and used by setState and tick to pick one table of each pair.
	 */
	public boolean mirrored;
	public OptionListener world;
	public TextPopup message;

	static {
		int[] unused = new int[] {414, 415, 416, 415, 414, 415, 416, 415, 414, 415, 416, 415};
		Creature.attackRightFrames = new int[] {352, 353, 354, 353, 352, 353, 354, 353, 352, 353, 354, 353};
		Creature.attackLeftFrames = new int[] {613, 614, 615, 614, 613, 614, 615, 614, 613, 614, 615, 614};
		Creature.idleRightFrames = new int[] {355};
		Creature.idleRightAltFrames = new int[] {356};
		Creature.idleLeftFrames = new int[] {616};
		Creature.idleLeftAltFrames = new int[] {617};
		Creature.fallRightFrames = new int[] {377, 378, 379, 380, 381, 382, 383};
		Creature.fallLeftFrames = new int[] {638, 639, 640, 641, 642, 643, 644};
		Creature.runRightFrames = new int[] {357, 358, 359, 360, 361, 362, 363, 364, 365, 366, 367, 368, 369, 370, 371,
				372, 373, 374, 375, 376};
		Creature.runLeftFrames = new int[] {618, 619, 620, 621, 622, 623, 624, 625, 626, 627, 628, 629, 630, 631, 632,
				633, 634, 635, 636, 637};
		Creature.retreatRightFrames = new int[] {384, 385, 386, 387, 388, 389};
		Creature.retreatLeftFrames = new int[] {645, 646, 647, 648, 649, 650};
		Creature.approachRightFrames = new int[] {508, 509, 510, 511, 512, 513};
		Creature.approachLeftFrames = new int[] {681, 682, 683, 684, 685, 686};
		Creature.hurtRightFrames = new int[] {396, 397, 398, 399, 400, 401};
		Creature.hurtLeftFrames = new int[] {657, 658, 659, 660, 661, 662};
		Creature.recoverRightFrames = new int[] {390, 391, 392, 393, 394, 395};
		Creature.recoverLeftFrames = new int[] {651, 652, 653, 654, 655, 656};
		Creature.slideRightFrames = new int[] {408, 409, 410, 411, 412, 413};
		Creature.slideLeftFrames = new int[] {669, 670, 671, 672, 673, 674};
		Creature.dashRightFrames = new int[] {402, 403, 404, 405, 406, 407};
		Creature.dashLeftFrames = new int[] {663, 664, 665, 666, 667, 668};
		Creature.standRightFrames = new int[] {514, 515, 516, 517, 518, 519};
		Creature.standLeftFrames = new int[] {687, 688, 689, 690, 691, 692};
		Creature.landRightFrames = new int[] {481, 482, 483, 484, 485, 486};
		Creature.landLeftFrames = new int[] {675, 676, 677, 678, 679, 680};
		// A single frame repeated six times matches the frame count of 6 that state 12 keeps, so
		// the pose stays still while frameIndex cycles.
		Creature.pausedRightFrames = new int[] {515, 515, 515, 515, 515, 515};
		Creature.pausedLeftFrames = new int[] {482, 482, 482, 482, 482, 482};
		Creature.pausedRightAltFrames = new int[] {688, 688, 688, 688, 688, 688};
		Creature.pausedLeftAltFrames = new int[] {676, 676, 676, 676, 676, 676};
		// Two entries to match the frame count of 2 set for state 13.
		Creature.stunRightFrames = new int[] {380, 378};
		Creature.stunLeftFrames = new int[] {641, 639};
	}

	public Creature(final OptionListener world, final int minX, final int minY, final int maxX, final int maxY, final int screenX,
			final int screenY) {
		this.world = world;
		this.health = 250;
		this.minX = minX;
		this.maxX = maxX;
		this.recoiling = false;
		this.facingRight = false;
		this.state = 0;
		this.stunTimer = 0;
		this.positionX = screenX;
		this.positionY = screenY;
		this.startTime = GameLogic.startTime;
		// Must be set before setState(1), which picks the idle table from it.
		this.mirrored = Screen2.nextRandom(3) > 0;
		this.dead = false;
		// state was set to 0 above, so this call passes setState's change check and fills frames
		// and frameCount before the first tick or render.
		this.setState(1);
	}

	public final void render(final SpriteRenderer renderer, final int screenLeft, final int screenTop) {
		if (this.state == 0) {
			return;
		}
		// The vertical axis is flipped: with screenTop 240 and positionY 100 the sprite is drawn
		// at 140, so a larger positionY draws higher.
		final int py = screenTop - this.positionY;
		boolean visible = true;
		// While being carried in state 12, the creature is hidden during player states 5 to 8.
		if (this.state == 12) {
			switch (OptionListener.getPlayer().state) {
				case 5:
				case 6:
				case 7:
				case 8: {
					visible = false;
					break;
				}
			}
		}
		if (visible) {
			renderer.drawFrame(this.frames[this.frameIndex], this.positionX - screenLeft, py, 3);
		}
	}

	public final void renderMessage(final SpriteRenderer renderer, final int screenLeft, final int screenTop) {
		if (this.state == 0) {
			return;
		}
		final int py = screenTop - this.positionY;
		// Only state 2 shows a popup, drawn 10 to the right of and 20 above the sprite; a fresh
		// TextPopup is built on every call.
		switch (this.state) {
			case 2: {
				this.message = null;
				(this.message = new TextPopup(0)).setWrappedLines(Strings.getString(228));
				this.message.drawPopup(renderer, this.positionX - screenLeft + 10, py - 20);
			}
		}
	}

	/**
	 * Called when a walking state is clamped at minX or maxX; the slope cell under the creature
	 * decides what follows. Cell 29 gives state 7 when the row is below groundRow - 1 and state 3
	 * otherwise, cell 28 gives state 9, and anything else gives idle.
	 */
	private void reverseDirection() {
		final int cell = this.world.slopeAt(this.positionX, this.positionY);
		if (cell == 29) {
			if (OptionListener.rowOf(this.positionY) < this.world.groundRow - 1) {
				this.setState(7);
			} else {
				this.setState(3);
			}
		} else if (cell == 28) {
			this.setState(9);
		} else {
			this.setState(1);
		}
	}

	public final void tick() {
		// Standing on cell code 2 costs 5 health on every tick.
		if (this.world.cellCode(this.positionX, this.positionY) == 2) {
			this.takeDamage(5);
		}
		// The timer is only decremented while nonzero; reaching zero ends the recoil and returns
		// walking states 3 and 4 to idle.
		if (this.stunTimer != 0 && --this.stunTimer == 0) {
			this.recoiling = false;
			if (this.state == 3 || this.state == 4) {
				this.setState(1);
			}
		}
		// The index wraps every frameCount ticks, so a one-frame idle wraps on every tick.
		this.frameIndex = (this.frameIndex + 1) % this.frameCount;
		// A zero index here means the sequence has just completed a cycle; a transition made here
		// takes effect in the state switch below on the same tick.
		if (this.frameIndex == 0) {
			switch (this.state) {
				case 2: {
					this.setState(this.recoiling ? ((Screen2.nextRandom(2) == 0) ? 4 : 3) : 1);
					break;
				}
				case 8:
				case 10: {
					// States 8 and 10 set facingRight from the grid column on entry, so this picks
					// the direction that column gives.
					this.setState(this.facingRight ? 3 : 4);
					break;
				}
				case 5: {
					this.setState(this.facingRight ? 3 : 4);
					break;
				}
				case 6: {
					// The fall sequence ends by making the creature inactive; dead stays false
					// here.
					this.setState(0);
					break;
				}
				case 7: {
					this.setState(8);
					break;
				}
				case 9: {
					this.setState(10);
					break;
				}
				case 13: {
					// State 13 holds its last frame instead of looping.
					this.frameIndex = this.frameCount - 1;
					break;
				}
			}
		}
		switch (this.state) {
			case 1: {
				// If blocked, idle falls into state 5. Otherwise, on a 1-in-20 draw, a further
				// 1-in-7 draw starts state 2, and the rest flip between the two idle tables.
				if (this.world.isBlocked(this.positionX, this.positionY)) {
					this.setState(5);
				} else if (Screen2.nextRandom(20) == 0) {
					if (Screen2.nextRandom(7) == 0) {
						this.setState(2);
					} else {
						// Compares table references to toggle between the plain and alternate idle
						// frame.
						this.frames = (this.mirrored ? ((this.frames == Creature.idleRightFrames) ? Creature.idleRightAltFrames
								: Creature.idleRightFrames) : ((this.frames == Creature.idleLeftFrames) ? Creature.idleLeftAltFrames
										: Creature.idleLeftFrames));
					}
				}
				break;
			}
			case 3: {
				// Moves 3 per tick; an overshoot past minX is clamped before reverseDirection
				// picks the next state.
				this.positionX -= 3;
				if (this.positionX < this.minX) {
					this.positionX = this.minX;
					this.reverseDirection();
				} else if (this.world.isBlocked(this.positionX, this.positionY)) {
					this.setState(5);
				} else if (Screen2.nextRandom(140) == 0) {
					this.setState(2);
				}
				break;
			}
			case 4: {
				this.positionX += 3;
				if (this.positionX > this.maxX) {
					this.positionX = this.maxX;
					this.reverseDirection();
				} else if (this.world.isBlocked(this.positionX, this.positionY)) {
					this.setState(5);
				} else if (Screen2.nextRandom(140) == 0) {
					this.setState(2);
				}
				break;
			}
			case 11: {
				// State 11 moves 5 per tick until it reaches minX, where it switches to state 13.
				this.positionX -= 5;
				if (this.positionX < this.minX) {
					this.positionX = this.minX;
					this.setState(13);
				}
				break;
			}
			case 12: {
				// Copies the player's position each tick and reselects frames without resetting
				// frameIndex; player states 28, 9 and 1 select the still tables. Reaching minX
				// ends the carry and forces the player into state 1.
				final Player2 player = OptionListener.getPlayer();
				final int playerState = player.state;
				this.positionX = player.posX;
				this.positionY = player.posY;
				this.facingRight = player.facingLeft;
				if (playerState == 28 || playerState == 9 || playerState == 1) {
					this.frames = (this.facingRight ? (this.mirrored ? Creature.pausedRightFrames : Creature.pausedRightAltFrames)
							: (this.mirrored ? Creature.pausedLeftFrames : Creature.pausedLeftAltFrames));
				} else {
					this.frames = (this.facingRight ? (this.mirrored ? Creature.standRightFrames : Creature.standLeftFrames)
							: (this.mirrored ? Creature.landRightFrames : Creature.landLeftFrames));
				}
				if (this.positionX <= this.minX) {
					this.positionX = this.minX;
					this.setState(13);
					player.setState(1);
				}
				break;
			}
			case 13: {
				// Entry into state 13 adds 5 to positionY. From 50 that gives 55, then 40, 25, 10
				// and -5, so it finishes on the fourth tick.
				this.positionY -= 15;
				if (this.positionY <= 0) {
					final OptionListener world = this.world;
					++world.capturedCount;
					OptionListener.eventCode = 4;
					this.world.addScore(100, this.positionX, this.positionY);
					this.world.playSound(131);
					this.setState(0);
					this.dead = true;
					break;
				}
				break;
			}
		}
	}

	/**
	 * Requests for the current state are ignored so the animation is not restarted; otherwise the
	 * case sets frames, frameCount and any position change, then frameIndex goes back to 0.
	 */
	public final void setState(final int state) {
		// Once dead, only state 0 is accepted.
		if (this.dead && state != 0) {
			return;
		}
		if (this.state != state) {
			switch (state) {
				case 1: {
					this.recoiling = false;
					this.stunTimer = 0;
					this.frames = (this.mirrored ? Creature.idleRightFrames : Creature.idleLeftFrames);
					this.frameCount = 1;
					break;
				}
				case 2: {
					this.frames = (this.mirrored ? Creature.attackRightFrames : Creature.attackLeftFrames);
					this.frameCount = 12;
					break;
				}
				case 3: {
					this.facingRight = true;
					this.frames = (this.mirrored ? Creature.approachRightFrames : Creature.approachLeftFrames);
					this.frameCount = 6;
					break;
				}
				case 4: {
					this.facingRight = false;
					this.frames = (this.mirrored ? Creature.retreatRightFrames : Creature.retreatLeftFrames);
					this.frameCount = 6;
					break;
				}
				case 5: {
					this.snapToGrid();
					// States 5, 7 and 9 first centre x on its grid cell; 41 is taken off y here
					// and in state 10, and added back in state 8.
					this.positionY -= 41;
					this.frames = (this.mirrored ? Creature.fallRightFrames : Creature.fallLeftFrames);
					this.frameCount = 7;
					break;
				}
				case 6: {
					this.frames = (this.mirrored ? Creature.runRightFrames : Creature.runLeftFrames);
					this.frameCount = 20;
					this.world.playSound(130);
					break;
				}
				case 7: {
					this.snapToGrid();
					this.frames = (this.mirrored ? Creature.slideRightFrames : Creature.slideLeftFrames);
					this.frameCount = 6;
					break;
				}
				case 8: {
					this.positionY += 41;
					// Faces right from grid column 4 on: x 168 gives (168 - 40) / 32 = 4, so true,
					// while x 160 gives 3, so false.
					this.facingRight = ((this.positionX - 40) / 32 > 3);
					this.frames = (this.mirrored ? Creature.dashRightFrames : Creature.dashLeftFrames);
					this.frameCount = 6;
					break;
				}
				case 9: {
					this.snapToGrid();
					this.frames = (this.mirrored ? Creature.hurtRightFrames : Creature.hurtLeftFrames);
					this.frameCount = 6;
					break;
				}
				case 10: {
					this.positionY -= 41;
					this.facingRight = ((this.positionX - 40) / 32 > 3);
					this.frames = (this.mirrored ? Creature.recoverRightFrames : Creature.recoverLeftFrames);
					this.frameCount = 6;
					break;
				}
				case 11: {
					this.facingRight = false;
					this.frames = (this.facingRight ? (this.mirrored ? Creature.standRightFrames : Creature.standLeftFrames)
							: (this.mirrored ? Creature.landRightFrames : Creature.landLeftFrames));
					this.frameCount = 6;
					break;
				}
				case 12: {
					this.facingRight = OptionListener.getPlayer().facingLeft;
					this.frames = (this.facingRight ? (this.mirrored ? Creature.standRightFrames : Creature.standLeftFrames)
							: (this.mirrored ? Creature.landRightFrames : Creature.landLeftFrames));
					this.frameCount = 6;
					break;
				}
				case 13: {
					// Entering state 13 puts x at 10 and y 5 higher; tick then moves it upward
					// from there.
					this.positionX = 10;
					this.positionY += 5;
					this.frames = (this.mirrored ? Creature.stunRightFrames : Creature.stunLeftFrames);
					this.frameCount = 2;
					break;
				}
			}
			this.state = state;
			this.frameIndex = 0;
		}
	}

	// Centres the position on its 32-pixel grid cell.
	private void snapToGrid() {
		// For x 100, (100 - 40) / 32 = 1, giving 88. Integer division truncates toward zero, so
		// any x from 9 to 71 lands at 56.
		this.positionX = 56 + (this.positionX - 40) / 32 * 32;
	}

	public final boolean isInRange(final int screenX, final int screenY, final int distance) {
		// Needs an exact y match; the horizontal gap counts when it is at most distance,
		// inclusive.
		return this.positionY == screenY && Screen2.abs(this.positionX - screenX) <= distance;
	}

	private void takeDamage(final int amount) {
		// States 0, 6, 11, 12 and 13 take no damage.
		if (this.state == 0 || this.state == 11 || this.state == 12 || this.state == 13 || this.state == 6) {
			return;
		}
		this.health -= amount;
		this.stunTimer = 40;
		// Only health below zero kills: health 3 hit for 5 ends at 0 in state 6, while health 5
		// hit for 5 stays at 0 and alive. State 6 then matches none of the checks below.
		if (this.health < 0) {
			this.world.addScore(-300, this.positionX, this.positionY);
			this.health = 0;
			OptionListener.eventCode = 3;
			this.setState(6);
		}
		// A hit during idle or attack starts recoil in a random direction; a hit while walking
		// reverses direction on a 1-in-3 draw.
		if (this.state == 1 || this.state == 2) {
			this.recoiling = true;
			this.setState((Screen2.nextRandom(2) == 0) ? 4 : 3);
		} else if (this.state == 3) {
			if (Screen2.nextRandom(3) == 0) {
				this.setState(4);
			}
		} else if (this.state == 4 && Screen2.nextRandom(3) == 0) {
			this.setState(3);
		}
	}

	/**
	 * Moves the creature directly, with no clamp to minX or maxX.
	 */
	public final void setPosition(final int screenX, final int screenY) {
		this.positionX = screenX;
		this.positionY = screenY;
	}
}
