/*
 * The three key drinks a potion for 30 hp, capped at maxHp, so 50 becomes 80 and then 100; with no
 * potions left it changes nothing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PotionTest {
	static void drink(GameScreen game) {
		// Held until the game clears keysTapped.
		Phone.hold(game, Phone.THREE, "the potion key taken", () -> GameScreen.keysTapped == 0);
	}

	@Test
	public void threeRestores30HpCappedWhilePotionsLast() {
		GameScreen game = Phone.newGame();
		game.potions = 2;
		game.hp = 50;
		drink(game);
		assertEquals(80, game.hp);
		assertEquals(1, game.potions);
		drink(game);
		assertEquals(100, game.hp);
		assertEquals(0, game.potions);
		game.hp = 50;
		drink(game);
		assertEquals(50, game.hp);
		assertEquals(0, game.potions);
	}
}
