/*
 * Pages through help and about from the main menu, checking the page cursor and the way back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {
	/** Opens the page from the menu, turns it forward and back and returns with the right soft key. */
	static void turnPages(GameScreen game, int row) {
		while (game.menuIndex != row) {
			Phone.press(game, Phone.DOWN);
		}
		Phone.press(game, Phone.FIVE);
		// Menu row r opens subState r + 1, so row 2 gives 3 and row 3 gives 4.
		assertEquals(row + 1, game.subState);
		Phone.press(game, Phone.DOWN);
		assertEquals(1, game.pageCursor);
		Phone.press(game, Phone.UP);
		assertEquals(0, game.pageCursor);
		// Five also turns the page forward.
		Phone.press(game, Phone.FIVE);
		assertEquals(1, game.pageCursor);
		Phone.press(game, Phone.SOFT_RIGHT);
		// Leaving resets the cursor to page 0.
		assertEquals(0, game.pageCursor);
		Phone.waitFor("the menu", () -> game.subState == 0);
	}

	@Test
	public void helpAndAboutTurnPagesAndReturnToTheMenu() {
		GameScreen game = Phone.menu();
		turnPages(game, 2);
		turnPages(game, 3);
	}
}
