/*
 * A held direction walks at 4 px a frame without running or spending sp. A tap followed by a held
 * press of the same key runs, scrolls the camera and drains sp, which then refills to 50.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {
	@Test
	public void aDirectionWalksATapAndHoldRunsAndTheCameraScrolls() {
		GameScreen game = Phone.newGame();
		int x = game.heroX;
		Phone.hold(game, Phone.LEFT, "a step left", () -> game.heroX < x);
		assertEquals(4, game.moveSpeed);
		assertFalse(game.heroRunning);
		assertEquals(50, game.sp);

		// A second press within four frames runs: 6 px a frame, draining sp, and near the right
		// edge the map scrolls instead.
		Phone.waitFor("four frames to pass", () -> game.doubleTapTicks == 0);
		// The tap is the first press, and the hold below is the second.
		game.keyPressed(Phone.RIGHT);
		game.keyReleased(Phone.RIGHT);
		Phone.hold(game, Phone.RIGHT, "running past the middle", () -> game.cameraX > 0 && game.sp < 45);
		assertEquals(6, game.moveSpeed);
		assertTrue(game.heroX > x);
		Phone.waitFor("sp to come back", () -> game.sp == 50);
	}
}
