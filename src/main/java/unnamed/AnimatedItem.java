/*
 * A widget that draws a run of consecutive sprite frames starting at firstFrame, and steps one
 * frame on every paint call.
 */
package unnamed;

public final class AnimatedItem extends Widget {

    public AnimatedItem(int firstFrame, int x, int y, int anchor, int frames) {
        super(x, y, SpriteRenderer.getFrameWidth(firstFrame), SpriteRenderer.getFrameHeight(firstFrame), anchor);
        frame = firstFrame;
        frameIndex = 0;
        frameCount = frames;
    }

    public final void paint(SpriteRenderer graphics) {
        // The index advances before drawing, so with frameCount 3 the paints show offsets 1, 2, 0.
        // A frameCount of zero would divide by zero.
        frameIndex = (frameIndex + 1) % frameCount;
        graphics.drawFrame(frame + frameIndex, x, y, anchor);
    }

    public int frame;
    public int frameIndex;
    public int frameCount;

}
