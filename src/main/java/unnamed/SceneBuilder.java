package unnamed;

/**
 * A screen that can play an animation.
 */
public final class SceneBuilder extends Screen2 {
    /** The animation. */
    private Animation animation;
    /** The animation id. */
    private int animId;
    /** The icon, background color, music id and last frame indices. */
    private int iconId, fillColor, musicId, frameCount, maxFrame;
    /** The current frame. */
    private int tick;
    /** The next screen. */
    private Screen2 nextScreen;

    /** Creates a new animation screen. */
    public SceneBuilder(Animation animation, int animationId) {
        iconId = -1;
        fillColor = -1;
        musicId = -1;
        frameCount = -1;
        tick = 0;
        this.animation = animation;
        animId = animationId;
        // The last tick index is one less than the duration. A duration of 50 gives 49, and the
        // screen switches once tick passes it.
        maxFrame = frameCount = animation.duration(animId) - 1;
    }

    /** Sets the background fill color. */
    public final SceneBuilder setFillColor(int color) {
        fillColor = color;
        return this;
    }

    /** Sets the music id. */
    public final SceneBuilder setMusicId(int id) {
        musicId = id;
        return this;
    }
    /** Sets the next screen. */
    public final SceneBuilder setNextScreen(Screen2 next) {
        nextScreen = next;
        // Music starts here, so setMusicId must be called before setNextScreen, or nothing plays.
        startMusic();
        return this;
    }
    /** Starts the music. */
    private void startMusic() {
        if (musicId >= 0)
            SoundManager.playMusic(musicId, false);
    }
    /** Called when the screen is shown. */
    public final void show() {
    }
    /** Called when the screen is hidden. */
    public final void hide() {
    }
    /** Updates the animation. */
    public final void update() {
        advanceTick(GameLogic.instance.frameDelta);
    }
    /** Advances the animation tick. */
    private void advanceTick(int delay) {
        // The step is capped at 100 ticks, so a long frame skips at most 100 ticks of animation.
        if (delay > 100) {
            delay = 100;
        }
        // The check runs before the increment, so the screen changes one update after tick passes
        // the end. Paint clamps tick meanwhile.
        if (tick > frameCount) {
            GameLogic.instance.setScreen(nextScreen);
        }
        tick += delay;
        Scene.musicAllowed = true;
    }
    /** Paints the animation. */
    public final void paint(SpriteRenderer graphics) {
        if (fillColor >= 0) {
            // fillColor fills the whole 320x240 screen.
            graphics.backColor = fillColor;
            graphics.drawMode = 1;
            graphics.drawRect(0, 0, 320, 240);
        }
        if (iconId >= 0) {
            graphics.drawFrame(iconId, 160, 120, 3);
        }
        if (animation != null) {
            animation.draw(graphics, animId, tick > maxFrame ? maxFrame : tick, 160, 120, 0);
        }
    }
    /** Responds to a released key. */
    public final void keyReleased(int keyCode) {
    }

    public final void keyRepeated(int keyCode) {
    }
}
