package unnamed;

/**
 * A creature on a board.
 */
public final class Creature2 {
    /** The level the creature is on. */
    public OptionListener level;
    /** The kind of creature. */
    public int kind;

    public static int[] pulseFrames = {473, 474, 475, 476};
    public static int[] idleFrames = {477, 478, 479, 480};
    public static int[] walkFrames = {422, 423, 424, 425, 426};
    public static int[] runFrames = {427, 428, 429, 430, 431};
    public static int[] jumpFrames = {432, 433, 434, 435, 436};
    public static int[] fallFrames = {437, 438, 439, 440, 441};
    public static int[] deadFrames = {442, 443, 444, 445, 446};

    /** The set of frames to use. */
    public int[] frames;
    /** The number of frames. */
    public int frameTotal;
    /** The tile x position. */
    public int tileX;
    /** The tile y position. */
    public int tileY;
    /** The life of a creature. */
    public int life;
    /** The increase in life. */
    public int step;
    /** The current frame of the thing. */
    public int frameIndex;
    /** Creates a new blank creature. */
    public Creature2(OptionListener level, int tx, int ty, int kind) {
        this.level = level;
        tileX = tx;
        tileY = ty;
        this.kind = kind;
        // Variant 0 gains 2 life per frame, variant 2 gains 4, and any other variant gains 3.
        step = level.variant == 0 ? 2 : level.variant == 2 ? 4 : 3;
        // Starting life is from 20 to 39.
        life = 20 + Screen2.randomInt(20);
        if (kind == 0) {
            frames = idleFrames;
            frameTotal = 4;
        } else {
            frames = pulseFrames;
            frameTotal = 4;
        }
        // Starting frames are random so that creatures do not all animate in step.
        frameIndex = Screen2.randomInt(frameTotal);
    }
    /** Draws a creature. */
    public final void draw(SpriteRenderer graphics, int x, int y) {
        graphics.drawFrame(frames[frameIndex], OptionListener.toPixelX(tileX) - x, OptionListener.toPixelY(tileY) -  y, 3);
    }
    /** Moves the creature. */
    public final void advanceFrame() {
        // frameTotal must equal frames.length.
        frameIndex = (frameIndex + 1) % frameTotal;
        if (kind == 0) {
            // Kind 0 changes only when its row is blocked. Life 200 then makes it kind 2 with run
            // frames.
            if (level.isBlockedRow(tileY)) {
                life = 200;
                updateState();
            }
        } else {
            // Kinds 1 and 2 gain step every frame, and kind 2 also calls landCreature every frame.
            life += step;
            updateState();
            if (kind == 2) {
                level.landCreature(tileX, tileY);
            }
        }
    }
    /** Deals damage to a creature on a tile and updates the model. */
    public final void damage(int amount) {
        // Damage that does not kill a kind 0 creature turns it into kind 2 with walk frames, since
        // its life is under 200.
        life -= amount;
        updateState();
    }
    /** Creature's life has changed. */
    private void updateState() {
        // Kind 1 stays pulsing until life reaches 200. It then becomes kind 2 and gains 0 to 19
        // extra life.
        if (kind == 1) {
            if (life <= 0) {
                level.removeCreature(tileX, tileY);
            } else if (life >= 200) {
                kind = 2;
                frames = runFrames;
                // Every set a kind 2 creature can use has 5 frames, so frameIndex stays in range
                // after leaving a 4-frame set.
                frameTotal = 5;
                life += Screen2.randomInt(20);
            }
        } else {
            if (life <= 0) {
                level.removeCreature(tileX, tileY);
            } else if (life < 200) {
                kind = 2;
                frames = walkFrames;
                frameTotal = 5;
            } else if (life < 400) {
                kind = 2;
                frames = runFrames;
                frameTotal = 5;
            } else if (life < 600) {
                frames = runFrames;
                frameTotal = 5;
            } else if (life < 800) {
                frames = jumpFrames;
                frameTotal = 5;
            } else if (life < 1000) {
                frames = fallFrames;
                frameTotal = 5;
            } else if (life < 1100) {
                frames = deadFrames;
                frameTotal = 5;
            } else {
                // Life is capped at 1100, and the frames are left as they were.
                life = 1100;
            }
        }
    }
}
