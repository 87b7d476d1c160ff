/*
 * Starts a new game from the menu, lets the intro text scroll before skipping it, and checks the
 * first-level stats and the decoded map 00.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void theIntroRunsAndTheGameStartsOnMap00() {
		GameScreen game = Phone.menu();
		Phone.press(game, Phone.FIVE);
		Phone.waitFor("the intro", () -> game.screenState == 5);
		int timer = game.introTimer;
		// introTimer counts down while the text scrolls.
		Phone.waitFor("the intro text to scroll", () -> game.introTimer < timer);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor("the game", () -> game.screenState == 2);
		assertEquals(0, game.mapLevel);
		// Level 1 with 100 hp, 100 mp and 50 sp is the starting hero that the other tests build
		// on.
		assertEquals(1, game.level);
		assertEquals(100, game.hp);
		assertEquals(100, game.mp);
		assertEquals(50, game.sp);

		// Map 00 decoded from its runs: 12 by 23 cells of tile 1, passable; its five events have
		// spawned (-1) where the file puts them, and every other cell holds none.
		Phone.waitFor("the door to spawn", () -> game.eventMap[10][12] == -1);
		// The arrays are indexed column first: 12 columns of 23 rows.
		assertEquals(12, game.tileMap.length);
		assertEquals(23, game.tileMap[11].length);
		for (int col = 0; col < 12; col++) {
			for (int row = 0; row < 23; row++) {
				assertEquals(1, game.tileMap[col][row]);
				assertEquals(0, game.blockMap[col][row]);
				boolean event = col == 1 && row == 3 || col == 3 && row == 8 || col == 7 && row == 8
						|| col == 5 && row == 11 || col == 10 && row == 12;
				assertEquals(col + "," + row, event ? -1 : 0, game.eventMap[col][row]);
			}
		}
		// Three of the five events fill enemy slots 0 to 2 with types 21, 30 and 31.
		assertEquals(21, game.enemies[0][1]);
		assertEquals(30, game.enemies[1][1]);
		assertEquals(31, game.enemies[2][1]);
	}
}
