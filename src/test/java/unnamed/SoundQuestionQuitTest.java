/*
 * From a fresh start, FIRE leaves the first screen; RIGHT_SOFT on the sound question then ends the
 * app, with Framework.state 3 and running false.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import vallevel.Framework;

public class SoundQuestionQuitTest {

	@Test
	public void rightSoftKeyOnTheSoundQuestionQuits() {
		Game.start();
		Game.press(Game.FIRE);
		Game.waitFor("the sound question", () -> Scene.exitPromptShown);
		Game.press(Game.RIGHT_SOFT);
		Game.waitFor("the end", () -> Framework.state == 3);
		assertTrue(!Framework.running);
	}
}
