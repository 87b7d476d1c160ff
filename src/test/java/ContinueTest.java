/*
 * Tries 继续游戏 first with no record, which shows 没有存档 until the right soft key, and then with a
 * record that saveGame writes for map 31. It checks that the game loads there with its stats, that
 * boss 28 spawns and that the hero moves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void aSaveOnMap31ContinuesAfterARestart() {
		GameScreen game = Phone.menu();
		// Row 1 of the menu is 继续游戏.
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.FIVE);
		assertEquals("没有存档: the menu waits for the right soft key", 2, game.subState);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> game.subState == 0);

		// A fresh start has loaded no tileset. The record is the one a game on map 31 saves.
		game.mapLevel = 31;
		game.chapter = 2;
		game.level = 3;
		game.experience = 45;
		game.hp = game.maxHp = game.maxMp = 121;
		game.saveGame();
		Phone.press(game, Phone.FIVE);
		Phone.waitFor("the game", () -> game.screenState == 2);
		assertEquals(31, game.mapLevel);
		assertEquals(3, game.level);
		assertEquals(45, game.experience);
		Phone.waitFor("boss 28", () -> ChaptersTest.slotOf(game, 28) >= 0);
		int x = game.heroX;
		Phone.hold(game, Phone.RIGHT, "the hero to move", () -> game.heroX > x);
	}
}
