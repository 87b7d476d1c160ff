/*
 * Runs the MIDlet lifecycle: the first start shows a new GameScreen, pausing saves the current
 * screen, and resuming shows that saved screen again. A static instance lets other code end the
 * app through quit.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class LeeMC extends MIDlet {
	public static LeeMC instance;
	Displayable pausedDisplayable = null;
	/**
	 * Creates the MIDlet and registers it as the shared instance
	 */
	public LeeMC() {
		instance = this;
	}

	public void startApp() {
		// The saved screen is null until the first pause, so only a first start builds a
		// GameScreen.
		if (pausedDisplayable != null) {
			Display.getDisplay(this).setCurrent(pausedDisplayable);
		} else {
			instance = this;
			GameScreen gameScreen = new GameScreen();
			Display.getDisplay(this).setCurrent(gameScreen);
		}
	}

	public void pauseApp() {
		pausedDisplayable = Display.getDisplay(this).getCurrent();
	}

	public void destroyApp(boolean unconditional) {
		instance.notifyDestroyed();
		instance = null;
	}

	public static void quit() {
		// destroyApp tells the platform the MIDlet has ended and clears the static instance.
		instance.destroyApp(true);
		instance = null;
	}
}
