import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EnemyTest {
	@Test
	public void anEnemyWandersAttacksWhenTheHeroIsNearAndHurtsByContact() {
		GameScreen game = Phone.newGame();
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
