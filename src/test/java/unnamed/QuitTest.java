/*
 * Opens the quit prompt twice from the main menu: by RIGHT_SOFT, where FIRE on the default tag 48
 * returns to the menu, and by tag 14, where tag 45 ends the MIDlet with Framework.state 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.Framework;

public class QuitTest {

	@Test
	public void quitAsksThenEndsTheMidlet() {
		Game.toMainMenu();
		Game.press(Game.RIGHT_SOFT);
		assertTrue(Game.texts().contains("Really quit the game?"));
		assertEquals(48, Game.menu().getSelectedTag());
		Game.press(Game.FIRE);
		assertTrue(Game.onMainMenu());
		Game.choose(14);
		assertTrue(Game.texts().contains("Really quit the game?"));
		Game.choose(45);
		Game.waitFor("the end", () -> Framework.state == 3);
		assertFalse(Framework.running);
	}
}
