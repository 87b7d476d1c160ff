/*
 * Setting hp to 0 on map 11 kills the hero. The test expects a respawn on map 00 of chapter 0 with
 * hp and mp full and experience 57 less a tenth, rounded down to 5, giving 52, which is also the
 * first short of the saved record.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class DeathTest {
	@Test
	public void atHp0TheHeroLosesATenthOfExperienceIsSavedAndRespawnsOnTheChapterStart() throws Exception {
		GameScreen game = Phone.newGame();
		DoorsTest.takeCornerDoor(game, 11);
		game.experience = 57;
		game.mp = 10;
		game.hp = 0;
		Phone.waitFor("the respawn", () -> game.screenState == 2 && game.mapLevel == 0);
		assertEquals(52, game.experience);
		assertEquals(0, game.chapter);
		assertEquals(game.maxHp, game.hp);
		assertEquals(game.maxMp, game.mp);
		byte[] record = RecordStore.openRecordStore("kwing_promise", false).getRecord(1);
		assertEquals("the saved experience", 52, new DataInputStream(new ByteArrayInputStream(record)).readShort());
	}
}
