/*
 * Plays the three chapters in order. Each time, the hero walks to the boss map and kills the boss
 * with weapon 1's magic after weakening it, and the chapter text leads to the start map whose
 * number equals the new chapter. The third boss leads to the final story and back to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChaptersTest {
	/** Walks up until the boss has spawned, weakens it and casts 五毒神掌 on it. */
	static void defeatBoss(GameScreen game, int type) {
		Phone.hold(game, Phone.UP, "boss " + type, () -> slotOf(game, type) >= 0);
		// Sets the boss's hp to 5, under the 10 that one cast takes.
		game.enemies[slotOf(game, type)][4] = 5;
		MagicTest.cast(game, game.mp - 40);
	}

	static int slotOf(GameScreen game, int type) {
		for (int i = 0; i < game.enemies.length; i++) {
			if (game.enemies[i][0] == 1 && game.enemies[i][1] == type) {
				return i;
			}
		}
		return -1;
	}

	static void nextChapter(GameScreen game, int chapter) {
		Phone.waitFor("the chapter text", () -> game.subState == 6);
		Phone.press(game, Phone.FIVE);
		Phone.waitFor("the game", () -> game.subState == 0);
		assertEquals(chapter, game.chapter);
		assertEquals(chapter, game.mapLevel);
	}

	@Test
	public void eachBossEndsItsChapterAndTheLastEndsTheGame() {
		GameScreen game = Phone.newGame();
		MagicTest.chooseWeapon(game, 1);
		DoorsTest.walkToMap12(game);
		defeatBoss(game, 26);
		nextChapter(game, 1);
		DoorsTest.takeCornerDoor(game, 21);
		defeatBoss(game, 27);
		nextChapter(game, 2);
		DoorsTest.takeCornerDoor(game, 31);
		defeatBoss(game, 28);
		Phone.waitFor("the final story", () -> game.screenState == 6);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.waitFor("the menu", () -> game.screenState == 1 && game.subState == 0);
	}
}
