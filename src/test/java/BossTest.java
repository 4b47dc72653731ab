import static org.junit.Assert.*;

import org.junit.Test;

public class BossTest {
	// With the cheat's stats a hostile that fires costs 1 health, and the boss of level 4 falls
	// to 2 shots
	@Test
	public void statsSetTheDamageTakenAndTheShotsABossNeeds() {
		Phone.start(false);
		Phone.toMainMenu();
		for (int key : Phone.CHEAT) {
			Phone.press(key);
		}
		Phone.startLevel(4);
		assertTrue(Phone.read(() -> GameData.bossMode));
		Phone.chooseUnit();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.await(() -> GameData.itemCounts[4] == 1);
		assertEquals(9, Phone.field(GameData.class, "health"));
		Phone.winLevel();
		synchronized (Global.display) {
			assertFalse(GameData.levelFailed);
			assertEquals(2, GameData.itemCounts[12]);
		}
	}
}
