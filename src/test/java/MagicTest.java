/*
 * Casts each weapon's magic with the nine key and checks its cost and effect. From 100 mp, weapon
 * 0 costs 15 and fires one needle, weapon 1 costs 40 and takes 10 hp from enemy 0 with a red
 * flash, and weapon 2 turns 10 mp into 10 hp.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MagicTest {
	static void chooseWeapon(GameScreen game, int weapon) {
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.hold(game, Phone.RIGHT, "weapon " + weapon, () -> game.weaponIndex == weapon);
		Phone.press(game, Phone.SOFT_RIGHT);
	}

	static void cast(GameScreen game, int mpAfter) {
		Phone.waitFor("the hero to stand", () -> game.heroAction == 0);
		// Nine stays down until mp reaches the expected value, so a wrong cost ends in a timeout.
		Phone.hold(game, Phone.NINE, "the cast", () -> game.mp == mpAfter);
	}

	@Test
	public void nineCastsTheMagicOfEachWeapon() {
		GameScreen game = Phone.newGame();
		cast(game, 85);
		int needles = 0;
		for (int i = 0; i < game.bullets.length; i++) {
			if (game.bullets[i][0] == 1 && game.bullets[i][1] == 0 && game.bullets[i][2] == 4) {
				needles++;
			}
		}
		assertEquals("冰魄银针 fires a needle", 1, needles);

		chooseWeapon(game, 1);
		short hp = game.enemies[0][4];
		cast(game, 45);
		Phone.waitFor("the red flash", () -> game.subState == 5);
		Phone.waitFor("the flash to end", () -> game.subState == 0);
		assertEquals("五毒神掌 takes 10 hp", hp - 10, game.enemies[0][4]);

		chooseWeapon(game, 2);
		game.hp = 90;
		Phone.waitFor("玉女心经 to turn mp into hp", () -> game.hp == 100 && game.mp == 35);
	}
}
