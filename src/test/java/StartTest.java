import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashGivesWayToTitleAndAKeyOpensTheMenu() {
		GameScreen game = Phone.start();
		Phone.waitFor("the title", () -> game.screenState == 1 && game.subState == -1);
		game.keyPressed(Phone.FIVE);
		Phone.waitFor("the menu", () -> game.subState == 0);
		game.keyReleased(Phone.FIVE);
		assertEquals(1, game.screenState);
	}
}
