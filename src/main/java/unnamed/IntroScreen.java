package unnamed;

public final class IntroScreen extends Screen2 {
	public IntroScreen() {
		// Frame 77 is loaded for this screen's life and released in onHide.
		SpriteRenderer.preloadFrame(77);
		// The screen finishes after 3000, then onDone moves to the main scene.
		super.duration = 3000;
	}

	public final void onHide() {
		SpriteRenderer.unloadFrame(77);
	}

	public final void render(final SpriteRenderer renderer) {
		super.drawBackground(renderer);
		renderer.drawFrame(77, 160, 120, 3);
	}

	/**
	 * Keys are ignored, so the screen cannot be skipped.
	 */
	public final void handleInput(final int key) {
	}

	public final void onDone() {
		GameLogic.instance.setScreen(Scene.getMainScene());
	}
}
