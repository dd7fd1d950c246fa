/*
 * Walks a fresh start through each screen in turn: the language menu with tag -101 selected, the
 * sound question, the intro, the title and finally the main menu, which must offer tags 7, 9, 10,
 * 12, 13 and 14.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void languageSoundIntroTitleMainMenu() {
		Game.start();
		Menu languages = Game.menu();
		assertEquals(-101, languages.getSelectedTag());
		Game.press(Game.FIRE);
		Game.waitFor("the sound question", () -> Scene.exitPromptShown);
		Game.press(Game.FIRE);
		Game.waitFor("the intro", () -> GameLogic.currentScreen instanceof SceneBuilder);
		Game.waitFor("the title", () -> GameLogic.currentScreen instanceof IntroScreen);
		Game.waitFor("the main menu", Game::onMainMenu);
		Menu menu = Game.menu();
		for (int tag : new int[] {7, 9, 10, 12, 13, 14}) {
			assertTrue(menu.getByTag(tag) != null);
		}
	}
}
