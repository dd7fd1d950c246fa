/*
 * Picks the second entry of the language menu shown on first start, then checks Spanish texts on
 * the sound question, on the main menu and, after tag 13 and a LEFT press, on the page behind it.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void choosingSpanishShowsSpanishTexts() {
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.waitFor("the sound question", () -> Scene.exitPromptShown);
		assertTrue(Game.texts().contains("¿Jugar con sonido?"));
		Game.choose(4);
		Game.waitFor("the main menu", Game::onMainMenu);
		assertTrue(Game.texts().contains("Partida rápida"));
		Game.choose(13);
		Game.press(Game.LEFT);
		assertTrue(Game.texts().contains("Versión 1.0.0"));
		assertTrue(Game.texts().contains("Volver"));
	}
}
