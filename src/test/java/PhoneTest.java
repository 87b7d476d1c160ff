/*
 * Pausing and restarting the MIDlet through MicroEmulator's MIDletAccess must keep the same
 * screen, game state and hero position. Showing another Displayable while a key is down must open
 * the pause menu and clear the held keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PhoneTest {
	@Test
	public void aPauseResumesTheSameGameAndHidingItOpensThePauseMenu() throws Exception {
		GameScreen game = Phone.newGame();
		Phone.hold(game, Phone.LEFT, "a step", () -> game.heroX < 100);
		int x = game.heroX;
		MIDletAccess phone = MIDletBridge.getMIDletAccess(LeeMC.instance);
		phone.pauseApp();
		phone.startApp();
		Display display = Display.getDisplay(LeeMC.instance);
		assertSame(game, display.getCurrent());
		assertEquals(2, game.screenState);
		assertEquals(x, game.heroX);

		game.keyPressed(Phone.LEFT);
		display.setCurrent(new Form("call"));
		Phone.waitFor("the pause menu", () -> game.subState == 1 && GameScreen.keysHeld == 0);
		display.setCurrent(game);
		// Restores the game screen and releases LEFT for whatever runs next.
		game.keyReleased(Phone.LEFT);
	}
}
