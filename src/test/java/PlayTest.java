import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import javax.microedition.lcdui.Image;

// One phone for the class; each level is started from the main menu as a player would
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	private static int points() {
		return Phone.read(() -> (int)GameData.pointsRemaining);
	}

	// Opens the in-play menu's row of string id, paints the canvas into an image, checks that the
	// white title is centred on the panel and counts the lines of white text under it
	private static int linesShown(int id) {
		Phone.open(id);
		Phone.await(() -> Global.table.label != null && Global.getString(id).equals(Global.table.label.getText()));
		Image shot = Image.createImage(Global.screenWidth, Global.screenHeight);
		synchronized (Global.display) {
			Global.display.paint(shot.getGraphics());
			AttributeTable t = Global.table;
			int[] pixels = new int[t.w];
			int left = t.w;
			int right = 0;
			for (int y = t.y; y < t.y + t.titleHeight; y++) {
				shot.getRGB(pixels, 0, t.w, t.x, y, t.w, 1);
				for (int x = 0; x < t.w; x++) {
					if ((pixels[x] & 0xffffff) == 0xffffff) {
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
				}
			}
			assertEquals(t.w / 2, (left + right) / 2, 3);
			int lines = 0;
			boolean before = false;
			for (int y = t.getPosY(2); y < t.y + t.h - t.getMetric(17); y++) {
				shot.getRGB(pixels, 0, t.w, t.x, y, t.w, 1);
				boolean text = false;
				for (int pixel : pixels) {
					text |= (pixel & 0xffffff) == 0xffffff;
				}
				lines += text && !before ? 1 : 0;
				before = text;
			}
			return lines;
		}
	}

	@BeforeClass
	public static void start() {
		Phone.start(false);
		Phone.toMainMenu();
	}

	@Test
	public void a_levelWonByShootingAndLeadingTheHostageOut() {
		Phone.startLevel(1);
		Phone.winLevel();
		synchronized (Global.display) {
			assertFalse(GameData.levelFailed);
			assertEquals(3, GameData.itemCounts[0]);
			assertEquals(1, GameData.itemCounts[3]);
			assertEquals(3, GameCanvas.coinCount);
			assertEquals(3 * 50 + 3 + 4 + 5 + 10, GameCanvas.lastScore);
			assertEquals(GameCanvas.lastScore, GameData.highScores[0]);
		}

		// stats: a point spent and refunded, never below the stored level; Continue with points
		// left asks first, then saves and unlocks the next level
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(3);
		assertEquals(3, points());
		Phone.press(Phone.RIGHT);
		assertEquals(2, points());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(3, points());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.SOFT_LEFT);
		Phone.answer(41, true);
		Phone.awaitKind(1);
		synchronized (Global.display) {
			assertEquals(1, GameData.attackLevel);
			assertEquals(2, GameData.pointsRemaining);
			assertEquals(3, GameCanvas.unlockedLevels);
			assertTrue(Global.table.get(2).visible);
		}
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

		// Help and Level show their text wrapped inside the panel
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(5);
		assertTrue(linesShown(76) > 1);
		assertTrue(Phone.read(() -> Global.table.get(0).getText()).endsWith("The left soft key pauses the game."));
		Phone.press(Phone.SOFT_RIGHT);
		assertTrue(linesShown(84) > 1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.press(Phone.FIRE);
		Phone.awaitKind(-1);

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
		synchronized (Global.display) {
			assertTrue(GameData.levelFailed);
			assertEquals(0, GameCanvas.lastScore);
		}
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(1);
	}
}
