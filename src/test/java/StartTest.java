/*
 * Waits past the splash for the title, screenState 1 with subState -1, and then expects FIVE to
 * open the menu at subState 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashGivesWayToTitleAndAKeyOpensTheMenu() {
		GameScreen game = Phone.start();
		Phone.waitFor("the title", () -> game.screenState == 1 && game.subState == -1);
		Phone.press(game, Phone.FIVE);
		assertEquals(1, game.screenState);
		assertEquals(0, game.subState);
	}
}
