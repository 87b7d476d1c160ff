/*
 * Moves the hero between maps by holding a direction until mapLevel changes; the helpers give
 * other tests a way into the dungeon maps.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorsTest {
	/** Walks into the bottom right corner, where each start map has its door, to the given map. */
	static void takeCornerDoor(GameScreen game, int map) {
		// Going right first makes the down hold end in the corner door; 150 is as far right as the
		// hero gets.
		Phone.hold(game, Phone.RIGHT, "the right edge", () -> game.heroX >= 150);
		Phone.hold(game, Phone.DOWN, "the door to map " + map, () -> game.mapLevel == map);
	}

	/** From map 00 through door 63 to map 11 and through door 60 to map 12. */
	static void walkToMap12(GameScreen game) {
		takeCornerDoor(game, 11);
		Phone.hold(game, Phone.UP, "door 60", () -> game.mapLevel == 12);
	}

	@Test
	public void doorsLeadFromTheStartMapIntoTheDungeonAndBack() {
		GameScreen game = Phone.newGame();
		walkToMap12(game);
		Phone.hold(game, Phone.LEFT, "the left edge", () -> game.heroX <= 0);
		Phone.hold(game, Phone.UP, "door 61", () -> game.mapLevel == 11);
		assertEquals(2, game.screenState);
	}
}
