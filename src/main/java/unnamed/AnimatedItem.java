package unnamed;

/**
 * paint advances the frame each call, so the animation speed follows the paint rate; frameCount
 * must not be zero.
 */
public final class AnimatedItem extends Widget {

    public AnimatedItem(int i, int j, int k, int l, int i1) {
        super(j, k, SpriteRenderer.getFrameWidth(i), SpriteRenderer.getFrameHeight(i), l);
        frame = i;
        frameIndex = 0;
        frameCount = i1;
    }

    public final void paint(SpriteRenderer graphics) {
        frameIndex = (frameIndex + 1) % frameCount;
        graphics.drawFrame(frame + frameIndex, x, y, gap);
    }

    public int frame;
    public int frameIndex;
    public int frameCount;

}
