/*
 * Places an enemy event by hand and checks that it spawns at its cell's place on screen and that
 * an out-of-range event does no harm. It then checks that map 00's first enemy wanders, switches
 * enemy[10] to attack mode beside the hero and hurts the hero by contact.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyTest {
	@Test
	public void anEnemyWandersAttacksWhenTheHeroIsNearAndHurtsByContact() {
		GameScreen game = Phone.newGame();
		// An enemy event spawns at its cell's screen position, whatever sheet row its tile is in.
		game.tileMap[5][4] = 9;
		game.eventMap[5][4] = 22;
		Phone.waitFor("enemy 22", () -> ChaptersTest.slotOf(game, 22) >= 0);
		short[] spawned = game.enemies[ChaptersTest.slotOf(game, 22)];
		assertEquals(64 - game.cameraY, spawned[3], 6);
		// Clearing its live flag takes the hand-placed enemy out again.
		spawned[0] = 0;
		// Event 20 is past the stats table: it spawns nothing, and the game goes on.
		game.eventMap[6][4] = 20;
		int heroX = game.heroX;
		Phone.hold(game, Phone.LEFT, "the hero to move", () -> game.heroX < heroX);

		short[] enemy = game.enemies[0];
		int x = enemy[2];
		int y = enemy[3];
		Phone.waitFor("the enemy to wander", () -> enemy[2] != x || enemy[3] != y);
		assertEquals(0, enemy[10]);
		AttackTest.approach(game, 0);
		Phone.waitFor("attack mode", () -> enemy[10] == 1);
		int hp = game.hp;
		Phone.waitFor("contact damage", () -> game.hp < hp);
	}
}
