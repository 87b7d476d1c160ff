/*
 * UP from row 0 wraps to the last menu row, and FIVE there should destroy the MIDlet and stop the
 * game loop.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitEndsTheGameLoopAndDestroysTheMidlet() {
		GameScreen game = Phone.menu();
		Phone.press(game, Phone.UP);
		Phone.press(game, Phone.FIVE);
		Phone.waitFor("the MIDlet to be destroyed", () -> LeeMC.instance == null);
		assertFalse(GameScreen.running);
	}
}
