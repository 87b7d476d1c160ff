/*
 * UP from row 0 wraps to row 4 and DOWN goes back to 0; two more DOWNs reach row 2, where FIVE
 * opens help.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
	@Test
	public void upAndDownWrapOverTheFiveRowsAndFiveSelects() {
		GameScreen game = Phone.menu();
		assertEquals(0, game.menuIndex);
		Phone.press(game, Phone.UP);
		assertEquals(4, game.menuIndex);
		Phone.press(game, Phone.DOWN);
		assertEquals(0, game.menuIndex);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.FIVE);
		assertEquals("游戏帮助", 3, game.subState);
	}
}
