package unnamed;

public final class IntroScreen extends Screen2 {
	public IntroScreen() {
		// Frame 77 is loaded for this screen's life and released in hide.
		SpriteRenderer.preloadFrame(77);
		// The screen finishes after 3000, then update moves to the main scene.
		super.interval = 3000;
	}

	public final void hide() {
		SpriteRenderer.unloadFrame(77);
	}

	public final void paint(final SpriteRenderer renderer) {
		super.drawBackground(renderer);
		renderer.drawFrame(77, 160, 120, 3);
	}

	/**
	 * Keys are ignored, so the screen cannot be skipped.
	 */
	public final void keyPressed(final int key) {
	}

	public final void update() {
		GameLogic.instance.setScreen(Scene.getMainScene());
	}
}
