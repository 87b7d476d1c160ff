import javax.microedition.lcdui.Display;

/**
 * Starts LeeMC in MicroEmulator's headless runner, as the phone does, and drives its GameScreen
 * like a player.
 */
public class Phone {
	static final int UP = 50, LEFT = 52, FIVE = 53, RIGHT = 54, DOWN = 56, NINE = 57, THREE = 51;
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Condition {
		boolean holds();
	}

	static GameScreen start() {
		new Thread() {
			public void run() {
				org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader",
						"system", "LeeMC" });
			}
		}.start();
		waitFor("the game thread", () -> GameScreen.running && LeeMC.instance != null);
		waitFor("the game screen", () -> Display.getDisplay(LeeMC.instance).getCurrent() instanceof GameScreen);
		return (GameScreen) Display.getDisplay(LeeMC.instance).getCurrent();
	}

	static void waitFor(String what, Condition condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(10);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
