/*
 * Opens the pause menu with the left soft key and uses three of its rows. 返回游戏 resumes, help opens
 * as subState 4 and its right soft key goes back, and 保存退出 saves and quits to the main menu. From
 * there, 继续游戏 must restore every field that was set or captured.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {
	@Test
	public void pauseMenuResumesShowsHelpAndSavesAGameThatContinues() {
		GameScreen game = Phone.newGame();
		Phone.press(game, Phone.SOFT_LEFT);
		assertEquals(1, game.subState);
		Phone.press(game, Phone.FIVE);
		assertEquals("返回游戏", 0, game.subState);

		// Moving first takes the hero off its start, so the restored position shows it was read
		// from the record.
		Phone.hold(game, Phone.LEFT, "a step", () -> game.heroX < 100);
		Phone.press(game, Phone.SOFT_LEFT);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.FIVE);
		assertEquals("游戏帮助", 4, game.subState);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor("the pause menu", () -> game.subState == 1);

		// 保存退出 writes the record that 继续游戏 reads back, field for field.
		game.experience = 7;
		game.hp = 61;
		game.mp = 52;
		game.potions = 3;
		// Captured just before saving, for comparison after the reload.
		int[] saved = { game.heroX, game.heroY, game.cameraX, game.cameraY, game.maxHp };
		Phone.press(game, Phone.UP);
		Phone.press(game, Phone.FIVE);
		Phone.waitFor("the main menu", () -> game.screenState == 1);
		Phone.press(game, Phone.DOWN);
		Phone.press(game, Phone.FIVE);
		Phone.waitFor("the saved game", () -> game.screenState == 2);
		assertEquals(0, game.mapLevel);
		assertEquals(7, game.experience);
		assertEquals(61, game.hp);
		assertEquals(52, game.mp);
		assertEquals(3, game.potions);
		assertEquals(1, game.level);
		assertEquals(saved[0], game.heroX);
		assertEquals(saved[1], game.heroY);
		assertEquals(saved[2], game.cameraX);
		assertEquals(saved[3], game.cameraY);
		assertEquals(saved[4], game.maxHp);
	}
}
