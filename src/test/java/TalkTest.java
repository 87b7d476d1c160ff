/*
 * Walks the hero up to map 00's character 30 from its right and opens its dialog with five. It
 * turns pages with down, five and the fire key, and expects paging past the end to close the
 * dialog and set itemCounts[0] to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TalkTest {
	@Test
	public void fiveBesideACharacterOpensItsDialogWhichPagesToItsEnd() {
		GameScreen game = Phone.newGame();
		short[] master = game.enemies[1];
		assertEquals(30, master[1]);
		// Down between the two characters, then left until touching character 30 from its right.
		Phone.hold(game, Phone.LEFT, "the gap", () -> game.heroX <= 72);
		Phone.hold(game, Phone.DOWN, "its row", () -> Math.abs(master[3] - game.heroY) <= 6);
		Phone.hold(game, Phone.LEFT, "character 30", () -> game.characterNearby);
		// A key in the frame that closed an earlier dialog leaves its page past 0; a dialog still
		// opens on its first page.
		game.dialogPage = 1;
		Phone.hold(game, Phone.FIVE, "the dialog", () -> game.subState == 3);
		assertEquals(0, game.dialogRow);
		assertEquals(0, game.dialogPage);
		Phone.press(game, Phone.DOWN);
		assertEquals(1, game.dialogPage);
		Phone.press(game, Phone.FIVE);
		assertEquals(2, game.dialogPage);
		Phone.press(game, GameScreen.KEY_FIRE);
		assertEquals("the fire key turns one page", 3, game.dialogPage);
		assertEquals(0, game.itemCounts[0]);
		// Pages with down until the dialog closes, whatever its length.
		while (game.subState == 3) {
			Phone.press(game, Phone.DOWN);
		}
		Phone.waitFor("the quest flag", () -> game.itemCounts[0] == 1);
	}
}
