import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One phone for the class; each level is started from the main menu as a player would
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() {
		Phone.start(false);
		Phone.toMainMenu();
	}

	@Test
	public void a_levelWonByShootingAndLeadingTheHostageOut() {
		Phone.startLevel(1);
		Phone.winLevel();
		assertFalse(GameData.altScreen);
		assertEquals(3, GameData.itemCounts[0]);
		assertEquals(1, GameData.itemCounts[3]);
		assertEquals(3, GameCanvas.coinCount);
		assertEquals(3 * 50 + 3 + 4 + 5 + 10, GameCanvas.lastScore);
		assertEquals(GameCanvas.lastScore, GameData.highScores[0]);

		// stats: a point spent and refunded, never below the stored level; Continue with points
		// left asks first, then saves and unlocks the next level
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(3);
		assertEquals(3, GameData.pointsRemaining);
		Phone.press(Phone.RIGHT);
		assertEquals(2, GameData.pointsRemaining);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(3, GameData.pointsRemaining);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.answer(41, true);
		Phone.awaitKind(1);
		assertEquals(1, GameData.attackLevel);
		assertEquals(2, GameData.pointsRemaining);
		assertEquals(3, GameCanvas.unlockedLevels);
		assertTrue(Global.table.get(2).visible);
		Phone.press(Phone.SOFT_RIGHT);
	}

	@Test
	public void b_questionTimesOutAndThePauseMenuFreezesPlay() {
		Phone.startLevel(1);
		Phone.chooseUnit();
		long asked = System.currentTimeMillis();
		Phone.await(() -> Phone.kind() != 4, 8000);
		assertTrue(System.currentTimeMillis() - asked > 3800);
		Phone.await(() -> GameData.itemCounts[4] == 1);

		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(5);
		int timer = (Integer)Phone.field(GameData.class, "timer");
		Phone.pause(500);
		assertEquals(timer, Phone.field(GameData.class, "timer"));
		Phone.press(Phone.FIRE);
		Phone.awaitKind(-1);
		Phone.await(() -> (Integer)Phone.field(GameData.class, "timer") != timer);

		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(5);
		Phone.open(78);
		Phone.answer(5, true);
		Phone.awaitKind(0);
	}

	@Test
	public void c_levelLostWhenTheHostilesFire() {
		Phone.startLevel(1);
		Phone.await(() -> GameData.screenKind == 3 && Phone.kind() == 4, 30000);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(53);
		assertTrue(GameData.altScreen);
		assertEquals(0, GameCanvas.lastScore);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(1);
	}
}
