/*
 * Walks the main menu on one shared phone, in test-name order: moving and opening rows, a locked
 * level, scrolling the best scores, the cheat keys, an interruption and a text layout edge case.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import javax.microedition.lcdui.Form;

// One phone for the class; each test starts and ends on the main menu
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() {
		Phone.start(false);
		Phone.toMainMenu();
	}

	@Test
	public void a_mainMenuMovesAndOpensItsRows() {
		assertEquals(Global.getString(21), Phone.row(0));
		// Up on the first row leaves the selection at 0.
		Phone.press(Phone.UP);
		assertEquals(0, Phone.selected());
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		assertEquals(Global.getString(75), Phone.row(Phone.selected()));
		Phone.press(Phone.FIRE);
		Phone.awaitKind(27);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitKind(0);
	}

	@Test
	public void b_lockedLevelIsNotStarted() {
		Phone.open(21);
		Phone.awaitKind(42);
		Phone.press(Phone.FIRE);
		Phone.awaitKind(1);
		// Row 2 of the level list is hidden while locked, so firing on it leaves the list open.
		assertFalse(Phone.read(() -> Global.table.get(2).visible));
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		// A fixed pause, since nothing new opens that could be awaited.
		Phone.pause(300);
		assertEquals(1, Phone.kind());
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		Phone.awaitKind(2);
		assertTrue(Phone.read(() -> GameCanvas.selectedLevel == 1));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitKind(1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitKind(42);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitKind(0);
	}

	@Test
	public void c_lastBestScoreScrollsIntoView() {
		Phone.open(20);
		Phone.awaitKind(14);
		assertEquals(15, (int)Phone.read(() -> Global.table.size()));
		// Fourteen downs reach the last of the 15 rows.
		for (int i = 0; i < 14; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.pause(500);
		synchronized (Global.display) {
			AttributeTable t = Global.table;
			// From getPosY(2) less metric 2, each of the first 14 rows adds its height plus metric
			// 7; the last row must then end within y + h.
			int rowsTop = t.getPosY(2) - t.getMetric(2);
			int lastTop = rowsTop;
			for (int i = 0; i < 14; i++) {
				lastTop += t.get(i).getContentHeight() + t.getMetric(7);
			}
			assertTrue(t.getMetric(2) > 0);
			assertTrue(lastTop + t.get(14).getContentHeight() <= t.y + t.h);
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitKind(0);
	}

	@Test
	public void d_cheatUnlocksAllLevelsAndMaxesTheStats() {
		// Entering Phone.CHEAT on the main menu unlocks all 16 levels and sets the attack level
		// and right slot 2 to 6.
		for (int key : Phone.CHEAT) {
			Phone.press(key);
		}
		synchronized (Global.display) {
			assertEquals(16, GameCanvas.unlockedLevels);
			assertEquals(6, GameData.attackLevel);
			assertEquals(6, GameData.rightSlots[2]);
		}
	}

	@Test
	public void e_interruptionPausesAndContinueReturns() {
		// Showing another screen brings up kind 24; the left soft key then returns to the main
		// menu once the canvas is shown again.
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
		Phone.awaitKind(24);
		MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(Global.display);
		Phone.press(Phone.SOFT_LEFT);
		Phone.awaitKind(0);
	}

	// A line narrower than one character still takes one, so the layout ends
	@Test(timeout = 5000)
	public void f_aLineNarrowerThanACharacterHoldsOne() {
		// A width of 1 still fits one character per line, so the four letters take four lines; the
		// timeout fails the test if layout never ends.
		assertEquals(4, (int)Phone.read(() -> new TextLayout("Help", 1, 0, 0, -1).lineCount));
	}
}
