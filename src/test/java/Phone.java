/*
 * Every test drives the game the same way: it sends key events and then polls the screen's fields
 * every 10 ms until a condition holds, failing after 30 s, since the game runs on the emulator's
 * own threads. start boots the emulator on a separate thread with an in-memory record store and
 * the system class loader, so the MIDlet's classes and static fields are the ones the tests see.
 * menu and newGame build on start.
 */
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts LeeMC in MicroEmulator's headless runner, as the phone does, and drives its GameScreen
 * like a player.
 */
public class Phone {
	/**
	 * Digit keys carry their ASCII codes, as Canvas's KEY_NUM constants do: 2 is up, 4 left, 6
	 * right and 8 down.
	 */
	static final int UP = 50, THREE = 51, LEFT = 52, FIVE = 53, RIGHT = 54, DOWN = 56, NINE = 57;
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
		// Display.getDisplay makes a Display where the MIDlet has none yet: asked before the
		// MIDlet's own call, it would race that call and may end up with another Display.
		waitFor("the MIDlet's display", () -> GameScreen.running && LeeMC.instance != null
				&& MIDletBridge.getMIDletAccess(LeeMC.instance).getDisplayAccess() != null);
		waitFor("the game screen", () -> Display.getDisplay(LeeMC.instance).getCurrent() instanceof GameScreen);
		return (GameScreen) Display.getDisplay(LeeMC.instance).getCurrent();
	}

	/** Starts the phone and plays past the title into the main menu. */
	static GameScreen menu() {
		GameScreen game = start();
		waitFor("the title", () -> game.screenState == 1 && game.subState == -1);
		press(game, FIVE);
		return game;
	}

	/** Selects 新的征途 and skips the intro: the game runs on map 00, its events spawned. */
	static GameScreen newGame() {
		GameScreen game = menu();
		press(game, FIVE);
		waitFor("the intro", () -> game.screenState == 5);
		press(game, SOFT_RIGHT);
		waitFor("the game", () -> game.screenState == 2 && game.subState == 0);
		waitFor("map 00's last event to spawn", () -> game.eventMap[10][12] == -1);
		return game;
	}

	/** Presses a key and releases it once the screen has taken it. */
	static void press(GameScreen game, int key) {
		// Holds the key until lastKey reads 8888, which press takes as the screen having handled
		// it.
		hold(game, key, "key " + key + " taken", () -> game.lastKey == 8888);
	}

	/** Holds a key down until the condition holds. */
	static void hold(GameScreen game, int key, String what, Condition condition) {
		game.keyPressed(key);
		try {
			waitFor(what, condition);
		} finally {
			// Released in finally, so a timeout leaves no key stuck down.
			game.keyReleased(key);
		}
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
