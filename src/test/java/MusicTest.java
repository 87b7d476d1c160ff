/*
 * Drives the music player's states: playMusic prefetches, resumeMusic starts it only while musicOn
 * is true, and stopMusic returns it to prefetched.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest {
	@Test
	public void musicIsPrefetchedStartsOnlyWhileOnAndStops() {
		GameScreen game = Phone.start();
		game.playMusic("/tiny.mid");
		assertEquals(Player.PREFETCHED, game.player.getState());
		game.resumeMusic();
		assertEquals(Player.STARTED, game.player.getState());
		game.stopMusic();
		assertEquals(Player.PREFETCHED, game.player.getState());
		game.musicOn = false;
		game.resumeMusic();
		assertEquals(Player.PREFETCHED, game.player.getState());
	}
}
