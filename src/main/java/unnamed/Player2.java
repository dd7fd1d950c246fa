/*
 * Runs one level character as an integer state machine, with position, lives, energy and a carried
 * creature. update is called once per tick: it applies hazards and messages, advances frameIndex,
 * and switches to a follow-up state each time frameIndex wraps to 0, then moves the character for
 * the current state. setState chooses the frame array and frameDelay for a new state and resets
 * frameIndex, and the key handlers only request states through it. A friendly instance chains its
 * own states through advanceState, while a non-friendly one returns to idle state 1 or carrying
 * state 28 and shows messages in its speech bubble. Drawing is split across draw, drawPose and
 * drawBubble, and state 0 is neither drawn nor updated.
 */
package unnamed;

// A character in the level, driven by a numeric state machine.
public final class Player2 {
	/**
	 * Level object that this character queries for cell codes, blocking, hazards and creatures,
	 * and that it tells about landing, placed blocks and its own removal.
	 */
	public OptionListener world;
	/**
	 * Partner given by attachTo; when advanceState leaves state 4 with moveMode 3, this partner is
	 * put into state 23.
	 */
	public Player2 grabber;
	/**
	 * Creature picked up in tryInteract; it counts as held only while its own state is 12, and it
	 * is let go by calling setState(1) on it.
	 */
	public Creature attachedItem;
	/**
	 * Counts down by GameLogic frameDelta each update and is clamped at 0; tryInteract sets it to
	 * 300 so that state 9 lasts at least that long.
	 */
	public int stunTimer;
	public boolean wasReleased;
	/**
	 * Index into the spark frames while in state 9, advanced modulo effectFrameCount, which
	 * setState(9) sets to 3 to match the spark arrays.
	 */
	public int effectFrame;
	public int effectFrameCount;
	/**
	 * Shared by all instances, so once any non-friendly character's feet reach row 1, message 174
	 * is not shown again by any of them.
	 */
	public static boolean hasWarned = false;
	/**
	 * Time left to show the speech bubble: showMessage sets it to 2000, updateHurtTimer counts it
	 * down and drawBubble draws only while it is above 0.
	 */
	public int hurtTimer;
	/**
	 * While above 0, the bubble timer restarts at 2000 each time it runs below zero, so the bubble
	 * stays up.
	 */
	public int retries;
	public TextPopup speechBubble;
	/**
	 * Set in the constructor, reduced by one in takeDamage and drawn as icons by drawLives; at 0,
	 * takeDamage picks state 11 instead of 25.
	 */
	public int lives;
	/**
	 * Starts at 100 and drops by one per tick in state 9; state 15 and resetEnergy set it back to
	 * 100.
	 */
	public int energy;
	/**
	 * Gates the friendly drop in tryInteract; it is cleared once the slide of state 21 ends and
	 * set again in state 15.
	 */
	public boolean canDrop;
	/**
	 * 0 means not blinking. After state 25 it is set to 1 and counts up to 30 updates; while it is
	 * nonzero, odd values are not drawn, and takeDamage does nothing.
	 */
	public int blinkTimer;
	/**
	 * World coordinates; draw uses viewY - posY for the screen, so a larger posY is higher on
	 * screen.
	 */
	public int posX;
	public int posY;
	public int minX;
	/**
	 * Origin of the 41-unit row grid that death and damage snap posY to.
	 */
	public int baseY;
	public int maxX;
	/**
	 * Vertical step per tick for the jump in state 27.
	 */
	public int fallSpeed;
	public boolean isFriendly;
	/**
	 * Skips the hazard checks and the isBlocked checks in the moving and carrying states, but not
	 * the checks in states 1, 9 and 10.
	 */
	public boolean ignoreObstacles;
	/**
	 * Selects the route in advanceState; attachTo sets it, states 2 and 20 set it to 5, and states
	 * 11, 15 and 17 clear it.
	 */
	public int moveMode;
	public int state;
	/**
	 * Compared with posX in state 4, where a friendly character stops once posX reaches it.
	 */
	public int targetColumn;
	public int targetY;
	public boolean facingLeft;
	/**
	 * frameDelay is the number of entries played from this array, so it must not exceed the array
	 * length; draw indexes frames[frameIndex].
	 */
	public int[] frames;
	public int frameDelay;
	/**
	 * Wraps modulo frameDelay in update, and the wrap to 0 is what triggers a follow-up state.
	 */
	public int frameIndex;
	public int tickCount;
	public boolean frameChanged;
	/**
	 * 0 means no hit effect. Leaving state 26 sets it to 1, and update counts it up and clears it
	 * after 15.
	 */
	public int hitTimer;
	public boolean hitFacingLeft;
	/**
	 * Position captured when the hit effect starts, so the effect stays where it began while the
	 * character moves on.
	 */
	public int hitX;
	public int hitY;
	/**
	 * Shared by all instances; it holds posX of whichever character draw painted last.
	 */
	public static int lastDrawX = 0;
	/**
	 * Set to -30 on entering state 12.
	 */
	public static int shakeOffset = 0;
	/**
	 * Has 27 entries played once each with frameDelay 27, so the repeated values hold a pose for
	 * several ticks without a separate timer.
	 */
	public static int[] idleLeftFrames = {281, 281, 281, 281, 281, 281, 281, 281, 281, 281,
            282, 282, 282, 282, 282, 281, 281, 281, 281, 281,
            282, 283, 282, 283, 282, 283, 282};
	public static int[] idleRightFrames = {188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
            189, 189, 189, 189, 189, 188, 188, 188, 188, 188,
            189, 190, 189, 190, 189, 190, 189};
	public static int[] walkLeftFrames = {275, 276, 277, 278, 279, 280};
	public static int[] walkRightFrames = {158, 159, 160, 161, 162, 163};
	public static int[] crouchFrames = {170, 171, 172, 173, 174, 175};
	public static int[] climbUpFrames = {164, 165, 166, 167, 168, 169};
	public static int[] climbOverFrames = {182, 183, 184, 185, 186, 187};
	public static int[] climbDownFrames = {176, 177, 178, 179, 180, 181};
	public static int[] brakeLeftFrames = {284, 285};
	public static int[] brakeRightFrames = {191, 192};
	public static int[] attackLeftFrames = {286, 287};
	public static int[] attackRightFrames = {193, 194};
	public static int[] sparkLeftFrames = {491, 492, 493};
	public static int[] sparkRightFrames = {488, 489, 490};
	/**
	 * Played by both state 11 and state 25.
	 */
	public static int[] deathLeftFrames = {288, 289, 290, 291, 292, 293, 294, 295};
	public static int[] deathRightFrames = {195, 196, 197, 198, 199, 200, 201, 202};
	public static int[] hangFrames = {217, 218};
	public static int[] recoverFrames = {219, 220, 221, 222, 223, 224, 225};
	public static int[] hurtFrames = {226, 227, 228, 229};
	public static int[] landFrames = {230, 231, 232, 231, 230, 233};
	public static int[] knockbackFrames = {238, 239, 240, 241, 242, 243};
	public static int[] slideFrames = {244, 245, 246, 247, 248};
	public static int[] wallClingFrames = {275, 276, 277, 278, 279, 280};
	public static int[] standLeftFrames = {281, 281, 281, 281, 281, 281, 281, 281, 281, 281,
            282, 282, 282, 282, 282, 281, 281, 281, 281, 281,
            282, 283, 282, 283, 282, 283, 282};
	public static int[] standRightFrames = {188, 188, 188, 188, 188, 188, 188, 188, 188, 188,
            189, 189, 189, 189, 189, 188, 188, 188, 188, 188,
            189, 190, 189, 190, 189, 190, 189};
	public static int[] dashLeftFrames = {275, 276, 277, 278, 279, 280};
	public static int[] dashRightFrames = {158, 159, 160, 161, 162, 163};
	public static int[] fallFrames = {302, 303, 304, 305, 306, 307};
	public static int[] dropFrames = {241, 239};
	public static int[] jumpRightFrames = {261, 262, 263, 263, 263};
	public static int[] jumpLeftFrames = {308, 309, 310, 310, 310};
	public static int[] approachFrames = {264, 265, 266, 265};
	public static int[] stunLeftFrames = {311};
	public static int[] stunRightFrames = {267};
	public static int[] effectLeftFrames = {312, 313, 314, 315, 316, 317, 318};
	public static int[] effectRightFrames = {268, 269, 270, 271, 272, 273, 274};
	
	static {
        int[] fs = {203, 204, 205, 206, 207, 208, 209, 210,
                211, 212, 213, 214, 215, 216};
    }
	
	/**
	 * Lives depend on the kind of character: a friendly one gets 2, and otherwise world.mode 0
	 * gives 9, mode 1 gives 6 and any other mode gives 3. A friendly instance stays in state 0
	 * with no position until attachTo activates it.
	 */
	public Player2(OptionListener optionListener, boolean friendly, boolean passThrough, 
			int left, int top, int right, int x) {
		world = optionListener;
		isFriendly = friendly;
		ignoreObstacles = passThrough;
		blinkTimer = 0;
		if (friendly)
			lives = 2;
		else if (world.mode == 0)
			lives = 9;
		else if (world.mode == 1)
			lives = 6;
		else
			lives = 3;
		energy = 100;
		canDrop = true;
		minX = left;
		baseY = top;
		maxX = right;
		facingLeft = false;
		moveMode = 0;
		state = 0;
		wasReleased = false;
		if (!friendly) {
			posX = left;
			posY = top;
			setState(1);
		}
		speechBubble = null;
		// Only a non-friendly instance gets a bubble; showMessage and drawBubble touch it only
		// when isFriendly is false, and this must run before the showMessage below.
		if (!friendly)
			speechBubble = new TextPopup(0);
		showMessage(171);
	}
	
	/**
	 * Acts on one key group per call, with fire first, then left, right, up and down, because the
	 * branches are chained with else-if. Input is ignored in state 0.
	 */
	public final void onKeyPressed(int keys) {
        if (state != 0) {
            int row = OptionListener.rowOf(posY + 20);
            int cell;
            // Before any key is read, a non-friendly character in state 1, 3 or 4 or a hanging
            // state whose cell 6 units ahead has code 1 is switched to state 10, so the key
            // branches below see state 10.
            if (!isFriendly && (state == 1 || state == 3
                    || state == 4 || isHangingState(state))
                    && ((cell = world.cellCode(facingLeft
                    ? posX - 6 : posX + 6, posY)) == 1))
                setState(10);
            if (Screen2.isFireKey(keys)) {
                if (state == 1 || state == 3 || state == 4
                        || state == 10 || isHangingState(state)) {
                    tryInteract();
                } else if (state == 14 && row < world.groundRow) {
                    setState(16);
                }
            } else if (Screen2.isLeftKey(keys)) {
                // Walking states turn to walk left (state 3), while the carrying states 28 and 29
                // dash left with the item (state 29).
                if (state == 1 || state == 4 || state == 10)
                    setState(3);
                else if (state == 29 || state == 28 || state == 10) {
                    setState(29);
                }
            } else if (Screen2.isRightKey(keys)) {
                // In state 14, right acts like fire and leaves through state 16, but only below
                // groundRow.
                if (state == 1 || state == 3 || state == 10)
                    setState(4);
                else if (state == 14) {
                    if (row < world.groundRow)
                        setState(16);
                } else if (state == 30 || state == 28 || state == 10) {
                    setState(30);
                }
            } else if (Screen2.isUpKey(keys)) {
                // Slope code 29 starts the climb up (state 5 and then 6) if the character is below
                // groundRow - 1, or at groundRow - 1 while not hanging; any other case jumps
                // (state 27). With groundRow 4, row 2 climbs, row 3 climbs only when not hanging,
                // and row 4 jumps.
                if (state == 1 || state == 3 || state == 4
                        || isHangingState(state)) {
                    int slope;
                    if ((slope = world.slopeAt(posX, posY)) == 29
                            && (row < world.groundRow - 1
                            || (row == world.groundRow - 1
                            && !isHangingState(state))))
                        setState(5);
                    else
                        setState(27);
                } else if (state == 14 && row < world.groundRow - 1) {
                    // Row centres are spaced 41 apart starting at 28. For example, row 2 gives 28
                    // + 82 = 110. The character climbs to the next row up.
                    targetY = 28 + (row + 1) * 41;
                    setState(13);
                }
            } else if (Screen2.isDownKey(keys)) {
                // From state 14, down moves one row lower through state 15, so row 1 gives targetY
                // 28, while at row 0 the character leaves through state 16.
                if (state == 14) {
                    if (row > 0) {
                        targetY = 28 + (row - 1) * 41;
                        setState(15);
                    } else
                        setState(16);
                } else if (state == 1 || state == 3 || state == 4
                        || isHangingState(state)) {
                    boolean forcedClimb;
                    // Column 7 on the roof row leads back down even when the slope code does not
                    // allow it.
                    if (row == world.groundRow && posX / 32 == 7)
                        forcedClimb = true;
                    else
                        forcedClimb = false;
                    int slope;
                    // Slope code 28, or the forced column, starts the climb down: state 7 and then
                    // 8, which lowers posY by 41.
                    if (((slope = world.slopeAt(posX, posY)) == 28)
                            || forcedClimb) {
                        setState(7);
                    }
                }
            }
        }
    }
	
	/**
	 * isHangingState is checked against the current state before setState changes it, so carrying
	 * states settle in 28 and the others in 1.
	 */
	public final void stopMoving() {
		if (state == 9 || state == 10 || state == 3
				|| state == 4 || isHangingState(state))
			setState(isHangingState(state) ? 28 : 1);
	}
	
	/**
	 * Held means the creature is still in state 12, the state tryInteract puts it in; a creature
	 * given setState(1) no longer counts.
	 */
	private boolean isHoldingItem() {
        if (attachedItem != null
                && attachedItem.state == 12)
            return true;
        return false;
    }
	
	/**
	 * Releasing the key that drives the current movement returns the character to rest: state 28
	 * while holding and state 1 otherwise.
	 */
	public final void onKeyReleased(int keys) {
        if (state != 0) {
            // State 9 is only marked released here; update ends it once stunTimer has run out.
            if (state == 9 && Screen2.isFireKey(keys))
                wasReleased = true;
            if ((state == 3 && Screen2.isLeftKey(keys))
                    || (state == 4 && Screen2.isRightKey(keys))
                    || (state == 10 && Screen2.isFireKey(keys)))
                setState(isHoldingItem() ? 28 : 1);
            if ((state == 29 && Screen2.isLeftKey(keys))
                    || (state == 30 && Screen2.isRightKey(keys)))
                setState(28);
        }
    }
	
	/**
	 * Skipped on odd blinkTimer values, which makes the character flicker while blinking. The
	 * spark is drawn before the body, and the energy bar and hit effect after it.
	 */
	public final void draw(SpriteRenderer spriteRenderer, int viewX, int viewY) {
        if (state != 0 && (blinkTimer & 1) == 0) {
            int screenX = posX - viewX;
            int screenY = viewY - posY;
            lastDrawX = posX;
            if (state == 9 && energy != 0) {
                if (facingLeft)
                    spriteRenderer.drawFrame(sparkLeftFrames[effectFrame],
                            screenX - 6, screenY - 16, 10);
                else
                    spriteRenderer.drawFrame(sparkRightFrames[effectFrame],
                            screenX + 6, screenY - 16, 6);
            }
            spriteRenderer.animFrame = isFriendly ? -1 : 50;
            // The crouch and climb frames are left out here because drawPose paints them in its
            // own pass.
            if (frames != crouchFrames && frames != climbUpFrames
                    && frames != climbOverFrames
                    && frames != climbDownFrames)
                spriteRenderer.drawFrame(frames[frameIndex],
                        screenX, screenY, 3);
            if (state == 9) {
                // energy bar beside the character
                int barHeight = 9 * (energy + 9 - 1) / 100;
                spriteRenderer.backColor = 16711680;
                spriteRenderer.drawMode = 1;
                spriteRenderer.drawRect(screenX + (facingLeft ? -11 : 8),
                        screenY + (frameIndex & 1) - 6 - barHeight,
                        3, barHeight);
            }
            if (hitTimer != 0) {
                // hitTimer 1 to 6 shows effect frames 0 to 5, and values 7 to 15 hold the last of
                // the seven frames.
                int hitFrame = hitTimer < 7 ? hitTimer - 1 : 6;
                spriteRenderer.drawFrame(hitFacingLeft
                        ? effectLeftFrames[hitFrame]
                        : effectRightFrames[hitFrame],
                        hitX - viewX, viewY - hitY, 3);
            }
        }
    }
	
	/**
	 * Shows message 228 only while the character is visible and in state 2.
	 */
	public final void onBump(int viewX, int viewY) {
        if (state != 0 && (blinkTimer & 1) == 0
                && state == 2)
            showMessage(228);
    }
	
	public final void drawPose(SpriteRenderer spriteRenderer, int viewX, int viewY) {
        if (state != 0 && (blinkTimer & 1) == 0) {
            if (frames == crouchFrames || frames == climbUpFrames
                    || frames == climbOverFrames
                    || frames == climbDownFrames) {
                int screenX = posX - viewX;
                int screenY = viewY - posY;
                spriteRenderer.animFrame = isFriendly ? -1 : 50;
                spriteRenderer.drawFrame(frames[frameIndex],
                        screenX, screenY, 3);
            }
        }
    }
	
	/**
	 * setState(13) runs first; for a friendly character it puts posY at baseY and posX at 20, and
	 * update then raises posY by 4 per tick to destY before advanceState reads moveMode.
	 */
	public final void attachTo(int mode, int column, int destY, Player2 partner) {
        setState(13);
        moveMode = mode;
        targetColumn = column;
        targetY = destY;
        grabber = partner;
    }
	
	/**
	 * Picks the next state when a friendly character finishes one, mostly by moveMode. Routes end
	 * in state 15, which lowers the character back to baseY and deactivates it.
	 */
	private void advanceState() {
		switch (state) {
		case 13:
			if (moveMode == 4 || moveMode == 3)
				setState(16);
			else if (moveMode == 1)
				setState(18);
			else if (moveMode == 2)
				setState(19);
			break;
		case 20:
			moveMode = 5;
			setState(3);
			break;
		case 18:
		case 19:
		case 17:
			setState(15);
			break;
		case 16:
			if (ignoreObstacles || world.canStep(OptionListener.rowOf(posY),
					energy, canDrop))
				setState(4);
			else
				setState(17);
			break;
		case 15:
			energy = 100;
			canDrop = true;
			// Assigned directly rather than through setState; states of 0 are not drawn or
			// updated, so no frames are needed.
			state = 0;
			moveMode = 0;
			break;
		case 4:
			// Walks back left when the current row can be stepped or the overflow flag is set,
			// provided row 1 can be stepped or the flag is clear. When the row cannot be stepped
			// and the flag is clear it climbs (state 5), and in the remaining case it stays in
			// state 4.
			if (moveMode == 6) {
				if (world.canStep(OptionListener.rowOf(posY), energy,
						canDrop)
						|| OptionListener.overflow) {
					if (world.canStep(1, energy, canDrop)
							|| !OptionListener.overflow)
						setState(3);
				} else
					setState(5);
			} else if (moveMode == 3) {
				grabber.setState(23);
				setState(22);
			} else
				setState(3);
			break;
		// moveMode 6 paces back right; otherwise the walk ends in state 17 unless moveMode 4
		// allows another step.
		case 3:
		case 22:
			if (moveMode == 6)
				setState(4);
			else if (moveMode == 4
					&& world.canStep(OptionListener.rowOf(posY), energy,
							canDrop))
				setState(4);
			else
				setState(17);
			break;
		case 23:
			setState(24);
			break;
		case 21:
			// Falls through, so the end of a slide clears canDrop and then follows the same choice
			// as states 9 and 10.
			canDrop = false;
		case 9:
		case 10:
			// moveMode 6 keeps the character in state 9 while world.trackedCreature's state value
			// maps to the same row as posY.
			if (moveMode == 6 && world.trackedCreature != null
					&& (OptionListener.rowOf(posY) == OptionListener
							.rowOf(world.trackedCreature.state)))
				setState(9);
			else if (!tryInteract())
				if (!world.canStep(OptionListener.rowOf(posY), energy,
						canDrop))
					setState(3);
				else if (!tryInteract())
					setState(facingLeft ? 3 : 4);
			break;
		case 26:
		case 25:
			setState(3);
			break;
		case 2:
			// Stays in state 2 unless the cell 6 units to the left has a code below 2.
			if (world.cellCode(posX - 6, posY) < 2) {
				if (!tryInteract())
					setState(3);
			}
			break;
		case 1:
			if (moveMode == 6 && world.trackedCreature != null
					&& (OptionListener.rowOf(posY) == OptionListener
							.rowOf(world.trackedCreature.state)))
				setState(9);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Once it runs, the new state (25 or 11) is one of those excluded above, so further hits in
	 * the same tick do nothing. Example of the item snap: with baseY 28 and posY 120, (92 / 41) *
	 * 41 + 28 = 110.
	 */
	private void takeDamage() {
        if (blinkTimer == 0 && state != 0 && state != 11
                && state != 23 && state != 24
                && state != 17 && state != 25 && state != 11) {
            if (state == 22 || state == 29
                    || state == 30 || state == 28
                    || isHoldingItem()) {
                if (!isFriendly)
                    attachedItem.positionY = (posY - baseY) / 41 * 41 + baseY;
                attachedItem.setState(1);
            }
            if (!isFriendly)
                OptionListener.eventCode = 3;
            lives--;
            setState(lives > 0 ? 25 : 11);
            showMessage(172);
        }
    }
	
	/**
	 * Draws one frame 75 per life, left to right at x = 1 + i * width.
	 */
	public final void drawLives(SpriteRenderer spriteRenderer) {
        int frameWidth = SpriteRenderer.getFrameWidth(75);
        for (int i = 0; i < lives; i++)
            spriteRenderer.drawFrame(75, 1 + i * frameWidth,
                    1, 20);
    }
	
	/**
	 * Snaps to the middle of a 32-wide column that starts at 40; posX 100 gives 56 + (60 / 32) *
	 * 32 = 88.
	 */
	private void alignX() {
        posX = 56 + (posX - 40) / 32 * 32;
    }
	
	/**
	 * Refills energy only in column 0, when it is at 0 and the world reports the row as empty.
	 */
	private void resetEnergy() {
        if (OptionListener.colOf(posX) == 0 && energy == 0
                && world.isEmptyRow(OptionListener.rowOf(posY)))
            energy = 100;
    }
	
	public final boolean isIdleAndAlive() {
        if (state == 0 && lives > 0)
            return true;
        return false;
    }
	
	public final boolean canMove() {
        if (state == 2 || lives <= 0)
            return false;
        return true;
    }
	
	/**
	 * Friendly characters never show text; each call replaces the text and restarts the 2000
	 * timer.
	 */
	private void showMessage(int textId) {
        if (!isFriendly) {
            hurtTimer = 2000;
            speechBubble.setWrappedLines(Strings.getString(textId));
        }
    }
	
	/**
	 * If the timer lands exactly on 0 it stays at 0, because only a negative result is checked for
	 * the retry restart.
	 */
	private void updateHurtTimer() {
		if (!isFriendly) {
			if (hurtTimer > 0) {
				hurtTimer -= GameLogic.instance.frameDelta;
				if (hurtTimer < 0) {
					if (retries > 0)
						hurtTimer = 2000;
					else
						hurtTimer = 0;
				}
			}
		}
	}
	
	public final void drawBubble(SpriteRenderer spriteRenderer, int viewX, int viewY) {
        if (!isFriendly) {
            if (hurtTimer > 0) {
                if (state != 24) {
                    int screenX = posX - viewX;
                    // Raised by the height of frame 139 so the popup sits above the character;
                    // hidden in state 24.
                    int screenY = viewY - posY - SpriteRenderer.getFrameHeight(139);
                    speechBubble.drawPopup(spriteRenderer, screenX, screenY);
                }
            }
        }
    }
	
	/**
	 * States 22 and 28 to 30 always count as hanging, and state 9 counts only while a creature is
	 * held, so the result also depends on attachedItem.
	 */
	private boolean isHangingState(int s) {
        if (s == 22 || s == 29 || s == 30
                || s == 28
                || (s == 9 && isHoldingItem()))
            return true;
        return false;
    }
	
	public final void update() {
		updateHurtTimer();
		// While a creature stands here and the cell ahead has code -1, message 179 is set again
		// every tick, which keeps restarting the bubble timer.
		if (!isFriendly && !isHoldingItem()) {
			Creature creature = world.creatureAt(posX, posY);
			int cell;
			if ((cell = world.cellCode(facingLeft ? posX - 6 : posX + 6, posY)) == -1
					&& creature != null)
				showMessage(179);
		}
        // Matches the check in onKeyPressed, so facing a code 1 cell starts state 10 even with no
        // key pressed.
        if (!isFriendly
                && (state == 1 || state == 28)) {
            int cell;
            if ((cell = world.cellCode(facingLeft ? posX - 6 : posX + 6, posY))
                    == 1) {
                setState(10);
            }
        }
		if (state != 0) {
			int col = OptionListener.colOf(posX);
			int row = OptionListener.rowOf(posY);
			// Once set to 1, the timer reaches 31 after 30 updates and is reset to 0 there.
			if (blinkTimer != 0 && ++blinkTimer > 30)
				blinkTimer = 0;
			if (!ignoreObstacles) {
				// Hazards are checked only in columns 0 to 6. The hasHazard test is skipped while
				// jumping, dying or blinking.
				if (col >= 0 && col < 7) {
					if (world.cellCode(posX, posY) == 2)
						takeDamage();
					if (state != 27 && state != 11
							&& blinkTimer == 0
							&& world.hasHazard(posX, posY))
						takeDamage();
					if (world.hasSpike(posX, posY))
						takeDamage();
				}
			}
			if (!isFriendly) {
				int feetRow;
				// Row of the point 20 units above posY, used below to choose between the hint
				// messages.
				if ((feetRow = OptionListener.rowOf(posY + 20)) == 1
						&& !hasWarned) {
					hasWarned = true;
					showMessage(174);
				}
				if (feetRow >= world.groundRow) {
					if (world.allClear())
						showMessage(176);
				} else if (world.heightAt(OptionListener.colOf(posX
						+ (facingLeft ? -10 : 10)), OptionListener
						.rowOf(posY)) <= 0)
					showMessage(177);
				stunTimer -= GameLogic.instance.frameDelta;
				if (stunTimer < 0)
					stunTimer = 0;
				// The stun state ends only when fire has been released and the timer has reached
				// 0, so a short tap still lasts the full 300.
				if (state == 9 && wasReleased && stunTimer <= 0)
					setState(1);
				// At zero energy the message depends on whether the feet are below groundRow, and
				// triggerFall is called on every tick the energy stays at 0.
				if (energy <= 0) {
					if (feetRow < world.groundRow)
						showMessage(173);
					else
						showMessage(175);
					world.triggerFall(row, true);
				}
			}
			// Example: with frameDelay 6, frameIndex runs 1 to 5 and then 0, and the 0 triggers
			// the follow-up switch. A frameDelay of 1, as in states 14 and 26, wraps on every
			// tick.
			frameIndex = (frameIndex + 1) % frameDelay;
			tickCount++;
			if (state == 9)
				effectFrame = (effectFrame + 1) % effectFrameCount;
			if (hitTimer != 0 && ++hitTimer > 15)
				hitTimer = 0;
			// animation finished: move on to the follow-up state
			if (frameIndex == 0) {
				switch (state) {
				case 5:
					setState(6);
					break;
				case 6:
				case 8:
					setState(isHoldingItem() ? 28 : 1);
					break;
				case 7:
					setState(8);
					break;
				case 17:
					if (isFriendly)
						advanceState();
					else
						setState(14);
					break;
				case 18:
					world.landAt(row);
					advanceState();
					break;
				// Falls through, so a finished death also pins frameIndex at frameDelay - 1; the
				// next update wraps it to 0 and it is pinned again, which keeps the last frame on
				// screen.
				case 11:
					world.removeActor(this);
				case 12:
				case 24:
					frameIndex = frameDelay - 1;
					break;
				case 21:
					world.placeBlock(col + (facingLeft ? -1 : 1), row);
					advanceState();
					break;
				case 25:
					blinkTimer = 1;
					if (!isFriendly)
						setState(1);
					else
						advanceState();
					break;
				case 26:
					hitTimer = 1;
					hitFacingLeft = facingLeft;
					hitX = posX;
					hitY = posY;
					if (isFriendly)
						advanceState();
					else
						setState(isHoldingItem() ? 28 : 1);
					break;
				case 2:
				case 16:
				case 20:
					if (!isFriendly)
						setState(1);
					else
						advanceState();
					break;
				default:
					break;
				}
			}
			// Moves the character for its current state: horizontal moves are 5 per tick, and the
			// climbs of states 13 and 15 are 4 per tick.
			switch (state) {
			case 2:
				break;
			case 1:
				// Being blocked while idle knocks the character back (state 20), which aligns posX
				// and lowers posY by 41.
				if (world.isBlocked(posX, posY))
					setState(20);
				else
					resetEnergy();
				break;
			case 3:
				posX -= 5;
				// Clamped at minX; there a non-friendly character on an edge row drops to state 17
				// and a friendly one moves on through advanceState.
				if (posX < minX) {
					posX = minX;
					if (!isFriendly) {
						if (world.isEdgeRow(posY))
							setState(17);
					} else
						advanceState();
				} else if (!ignoreObstacles && world.isBlocked(posX, posY))
					setState(20);
				else if (moveMode == 4 || moveMode == 6)
					tryInteract();
				resetEnergy();
				break;
			case 4:
				posX += 5;
				if (posX > maxX)
					posX = maxX;
				if (!ignoreObstacles && world.isBlocked(posX, posY))
					setState(20);
				else if (isFriendly && posX >= targetColumn) {
					posX = targetColumn;
					advanceState();
				} else if (moveMode == 4 || moveMode == 6)
					tryInteract();
				break;
			case 13:
				posY += 4;
				if (posY >= targetY) {
					posY = targetY;
					if (isFriendly)
						advanceState();
					else
						setState(14);
				}
				break;
			case 15:
				posY -= 4;
				if (isFriendly) {
					// A friendly character finishes at baseY, and advanceState then moves it from
					// state 15 to state 0.
					if (posY <= baseY) {
						posY = 0;
						advanceState();
					}
				} else if (posY <= targetY) {
					posY = targetY;
					setState(14);
				}
				break;
			case 26:
				break;
			case 22:
				posX -= 5;
				if (posX <= minX) {
					posX = minX;
					if (!isFriendly)
						setState(1);
					else
						advanceState();
				} else if (!ignoreObstacles && world.isBlocked(posX, posY)) {
					// Being blocked while carrying lets the creature go before the knockback.
					attachedItem.setState(1);
					setState(20);
				}
				break;
			case 23:
				posX -= 5;
				if (posX < minX) {
					posX = minX;
					setState(24);
				}
				break;
			case 24:
				// posY drops by 15 per tick, and the character deactivates once posY reaches 0 or
				// below.
				posY -= 15;
				if (posY <= 0)
					setState(0);
				break;
			case 29:
				posX -= 5;
				facingLeft = true;
				if (posX < minX) {
					posX = minX;
					setState(28);
				} else if (!ignoreObstacles && world.isBlocked(posX, posY)) {
					attachedItem.setState(1);
					setState(20);
				}
				break;
			case 30:
				posX += 5;
				facingLeft = false;
				if (posX > maxX) {
					posX = maxX;
					setState(28);
				} else if (!ignoreObstacles && world.isBlocked(posX, posY)) {
					attachedItem.setState(1);
					setState(20);
				}
				break;
			case 27:
				// Starting from 10, posY changes by 10, 5, 0, -5 and -10 over five ticks;
				// fallSpeed then becomes -15, which ends the jump at the height where it started.
				posY += fallSpeed;
				fallSpeed -= 5;
				if (fallSpeed < -10)
					setState(isHoldingItem() ? 28 : 1);
				break;
			case 9:
				if (world.isBlocked(posX, posY))
					setState(20);
				else if (energy != 0) {
					// Drains one energy per tick; at 0 the character is stunned (state 26).
					energy--;
					if (!world.canMoveTo(facingLeft ? posX - 21
							: posX + 21, posY, 30, true)
							&& (frames == attackLeftFrames || frames == attackRightFrames)) {
						// The frames are switched without a state change, so frameIndex is not
						// reset; frameDelay stays 2, which both arrays have.
						frames = facingLeft ? brakeLeftFrames : brakeRightFrames;
						if (!isFriendly)
							return;
						advanceState();
					}
				} else
					setState(26);
				break;
			case 28:
				if (!ignoreObstacles && world.isBlocked(posX, posY)) {
					attachedItem.setState(1);
					setState(20);
				}
				break;
			case 10:
				if (world.isBlocked(posX, posY))
					setState(20);
				else if (!world.canMoveTo(facingLeft ? posX - 6 : posX + 6,
						posY, 30, false)) {
					if (isFriendly)
						advanceState();
					else
						setState(isHoldingItem() ? 28 : 1);
				}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Does nothing when newState equals the current state, so asking again does not restart an
	 * animation. Cases read the previous state, because state is assigned only after the switch.
	 */
	public final void setState(int newState) {
        if (newState != state) {
            frameChanged = false;
            switch (newState) {
                // Falls through, so the jump reuses the idle frames after setting fallSpeed.
                case 27:
                    fallSpeed = 10;
                case 1:
                    frameChanged = true;
                    frames = facingLeft ? idleLeftFrames : idleRightFrames;
                    frameDelay = 27;
                    break;
                case 2:
                    moveMode = 5;
                    frames = approachFrames;
                    frameDelay = 4;
                    break;
                case 3:
                    frameChanged = true;
                    facingLeft = true;
                    frames = walkLeftFrames;
                    frameDelay = 6;
                    break;
                case 4:
                    frameChanged = true;
                    facingLeft = false;
                    frames = walkRightFrames;
                    frameDelay = 6;
                    break;
                case 5:
                    alignX();
                    frames = crouchFrames;
                    frameDelay = 6;
                    break;
                case 6:
                    posY += 41;
                    // Faces left from column 4 on: posX 184 gives 144 / 32 = 4, which is greater
                    // than 3.
                    facingLeft = (posX - 40) / 32 > 3;
                    frames = climbUpFrames;
                    frameDelay = 6;
                    break;
                case 7:
                    alignX();
                    frames = climbOverFrames;
                    frameDelay = 6;
                    break;
                case 8:
                    posY -= 41;
                    facingLeft = (posX - 40) / 32 > 3;
                    frames = climbDownFrames;
                    frameDelay = 6;
                    break;
                case 9:
                    frameChanged = true;
                    // If the cell 21 units ahead has code 0 or below, a friendly character walks
                    // left instead; the return skips the assignment below, which would otherwise
                    // overwrite the 3 set by the nested call.
                    if (world.cellCode(facingLeft ? posX - 21
                            : posX + 21, posY) <= 0) {
                        if (isFriendly) {
                            setState(3);
                            return;
                        }
                        frames = facingLeft ? brakeLeftFrames : brakeRightFrames;
                    } else
                        frames = facingLeft ? attackLeftFrames : attackRightFrames;
                    frameDelay = 2;
                    effectFrame = 0;
                    effectFrameCount = 3;
                    break;
                case 10:
                    frameChanged = true;
                    frames = facingLeft ? jumpLeftFrames : jumpRightFrames;
                    frameDelay = 5;
                    break;
                case 11:
                    moveMode = 0;
                    if (isFriendly)
                        world.playSound(129);
                // State 11 falls through here, so both death states snap posY to the row grid and
                // play the death frames.
                case 25:
                    posY = (posY - baseY) / 41 * 41 + baseY;
                    if (state == 22)
                        attachedItem.setState(1);
                    frames = facingLeft ? deathLeftFrames : deathRightFrames;
                    frameDelay = 8;
                    break;
                case 12:
                    // No frames are set, so state 12 keeps the previous animation and frameDelay;
                    // isHangingState still sees the old state.
                    if (isHangingState(state) && attachedItem != null)
                        attachedItem.setState(1);
                    shakeOffset = -30;
                    break;
                case 13:
                    frameChanged = true;
                    // States 13 to 15 and 17 pin posX at 20.
                    if (isFriendly)
                        posY = baseY;
                    posX = 20;
                    frames = hangFrames;
                    frameDelay = 2;
                    break;
                case 14:
                    frameChanged = true;
                    posX = 20;
                    frames = hangFrames;
                    frameDelay = 1;
                    break;
                case 15:
                    frameChanged = true;
                    posX = 20;
                    frames = hangFrames;
                    frameDelay = 2;
                    break;
                case 16:
                    facingLeft = false;
                    posX += 45;
                    posY -= 5;
                    frames = recoverFrames;
                    frameDelay = 7;
                    break;
                case 17:
                    moveMode = 0;
                    posX = 20;
                    frames = hurtFrames;
                    frameDelay = 4;
                    break;
                case 18:
                    frames = landFrames;
                    frameDelay = 6;
                    break;
                case 20:
                    alignX();
                    posY -= 41;
                    frames = knockbackFrames;
                    frameDelay = 6;
                    break;
                case 21:
                    frameChanged = true;
                    frames = slideFrames;
                    frameDelay = 5;
                    break;
                case 22:
                    frameChanged = true;
                    facingLeft = true;
                    frames = wallClingFrames;
                    frameDelay = 6;
                    break;
                case 23:
                    facingLeft = true;
                    frames = fallFrames;
                    frameDelay = 6;
                    break;
                case 24:
                    posX = 10;
                    posY += 5;
                    frames = dropFrames;
                    frameDelay = 2;
                    break;
                case 26:
                    frameChanged = true;
                    frames = facingLeft ? stunLeftFrames : stunRightFrames;
                    frameDelay = 1;
                    break;
                case 28:
                    frameChanged = true;
                    frames = facingLeft ? standLeftFrames : standRightFrames;
                    frameDelay = 27;
                    break;
                case 29:
                    frameChanged = true;
                    facingLeft = true;
                    frames = dashLeftFrames;
                    frameDelay = 6;
                    break;
                case 30:
                    frameChanged = true;
                    facingLeft = false;
                    frames = dashRightFrames;
                    frameDelay = 6;
                    break;
            }
            // frameIndex restarts so that the new animation plays from its first frame and ends on
            // the next wrap.
            state = newState;
            frameIndex = 0;
        }
    }
	
	/**
	 * Tries three actions in order: a friendly drop onto a free column, picking up a creature, and
	 * then state 9 or a fallback. It returns true only when one of them starts.
	 */
	private boolean tryInteract() {
		int targetCol = OptionListener.colOf(posX + (facingLeft ? -5 : 5));
		if (isFriendly && canDrop) {
			if (world.heightAt(targetCol, OptionListener.rowOf(posY)) <= 0) {
				// Facing left, the character stands 5 inside the left edge of its own column; for
				// example, posX 100 gives 40 + 32 + 5 = 77.
				if (facingLeft)
					posX = 40 + (posX - 40) / 32 * 32 + 5;
				else
					posX = 40 + targetCol * 32 - 5;
				setState(21);
				return true;
			}
		}
		int cellCode;
		Creature creature = world.creatureAt(posX, posY);
		// cellCode is always assigned here, because this comparison is evaluated first; the
		// friendly branch below relies on it.
		if ((cellCode = world.cellCode(facingLeft ? posX - 6
				: posX + 6, posY)) == -1 && creature != null && !isFriendly && !isHoldingItem()) {
			attachedItem = creature;
			creature.setPosition(posX, posY);
			// The creature goes to state 12 and this character to state 28, the pair that
			// isHoldingItem and isHangingState test.
			creature.setState(isFriendly ? 11 : 12);
			setState(isFriendly ? 22 : 28);
			showMessage(178);
			return true;
		}
		if (!isFriendly) {
			// With energy left, this arms the 300 stun timer and clears the release flag before
			// state 9; with none it jumps and returns false.
			if (energy != 0) {
				stunTimer = 300;
				wasReleased = false;
				setState(9);
				return true;
			}
			setState(27);
		} else if (cellCode >= 2) {
			// A friendly character facing a code 2 or higher cell enters state 9, or state 2 when
			// it has no energy and faces left.
			setState(energy == 0 && facingLeft ? 2 : 9);
			return true;
		}
		return false;
	}
}
