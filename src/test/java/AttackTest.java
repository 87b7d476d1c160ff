/*
 * Fights map 00's first enemy: approach lines the hero up on the enemy's right, facing it, and
 * then five fires until the enemy's live flag clears. The kill should lift experience from 9 to 10
 * and bring level 2 with its stats.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttackTest {
	/**
	 * Steers the hero level with the enemy in the slot, on its right and facing it: it lines up
	 * from 20 px to the right, where the enemy does not block it, and then steps left until the
	 * enemy blocks it (within 18 px).
	 */
	static void approach(GameScreen game, int slot) {
		short[] enemy = game.enemies[slot];
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			int dx = game.heroX - enemy[2];
			int dy = enemy[3] - game.heroY;
			if (enemy[2] < 0 || enemy[3] < 0) {
				Phone.sleep(100); // past the hero's edge: it wanders back
			} else if ((dy > 4 || dy < -4) && dx >= 20) {
				// Rows change only from 20 px out, so stepping up or down never runs into the
				// enemy; for example, dx 30 and dy 10 steps down.
				step(game, dy > 0 ? Phone.DOWN : Phone.UP);
			} else if (dy > 4 || dy < -4 || dx < 0) {
				Phone.hold(game, Phone.RIGHT, "the enemy's right",
						() -> game.heroX - enemy[2] >= 20 || game.heroX >= 150);
			} else if (dx > 18 || game.heroFacing != 3) {
				// A dx of 19 or more, or a hero not yet facing the enemy, means a tap left, which
				// also turns the hero.
				step(game, Phone.LEFT);
			} else {
				return;
			}
		}
		throw new AssertionError("the hero never reached the enemy");
	}

	static void step(GameScreen game, int key) {
		game.keyPressed(key);
		Phone.sleep(90);
		game.keyReleased(key);
	}

	@Test
	public void shotsKillAnEnemyForItsExperienceAndEnoughLevelsUp() {
		GameScreen game = Phone.newGame();
		game.experience = 9;
		short[] enemy = game.enemies[0];
		assertEquals(21, enemy[1]);
		while (enemy[0] == 1) {
			approach(game, 0);
			Phone.hold(game, Phone.FIVE, "a shot", () -> game.heroAction == 2);
			// Waits for the shot to end, or for the kill, before approaching and firing again.
			Phone.waitFor("the attack to end", () -> game.heroAction != 2 || enemy[0] == 0);
		}
		assertEquals(10, game.experience);
		Phone.waitFor("英雄升级", () -> game.subState == 3 && game.dialogRow == 6);
		assertEquals(2, game.level);
		assertEquals(110, game.maxHp);
		assertEquals(10, game.damage);
		assertEquals(2, game.defense);
	}
}
