/*
 * The right soft key opens the status screen, where left and right cycle the three weapons,
 * wrapping from 0 to 2 and back. The left soft key closes it, and so does a second press of the
 * right soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusTest {
	static void turn(GameScreen game, int key, int weapon) {
		// Also waits for the static keysHeld to read 0 before releasing.
		Phone.hold(game, key, "weapon " + weapon, () -> game.weaponIndex == weapon && GameScreen.keysHeld == 0);
	}

	@Test
	public void leftAndRightChangeTheWeaponWithWrapAndASoftKeyReturns() {
		GameScreen game = Phone.newGame();
		Phone.press(game, Phone.SOFT_RIGHT);
		assertEquals(2, game.subState);
		turn(game, Phone.LEFT, 2);
		turn(game, Phone.RIGHT, 0);
		turn(game, Phone.RIGHT, 1);
		turn(game, Phone.LEFT, 0);
		Phone.press(game, Phone.SOFT_LEFT);
		assertEquals(0, game.subState);
		Phone.press(game, Phone.SOFT_RIGHT);
		Phone.press(game, Phone.SOFT_RIGHT);
		assertEquals(0, game.subState);
	}
}
