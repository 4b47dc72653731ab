import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in the emulator's own classes (Headless, in-memory records) and presses its
 * keys through the emulator's display, as the phone would.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	interface Check {
		boolean holds();
	}

	// Starts the MIDlet, in a new emulator or, with restart, again in the one that ran it
	static void start(boolean restart) {
		Global.display = null;
		if (restart) {
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		} else {
			Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
		}
		await(() -> Global.display != null && Global.game != null);
	}

	static void press(int code) {
		DisplayAccess access = MIDletBridge.getMIDletAccess().getDisplayAccess();
		access.keyPressed(code);
		access.keyReleased(code);
		pause(150);
	}

	static void digit(int n) {
		press('0' + n);
	}

	static void await(Check check) {
		await(check, 15000);
	}

	static void await(Check check, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			pause(20);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {}
	}

	// The kind of the menu table on screen, or -1 when the game shows
	static int kind() {
		return Global.table == null ? -1 : Global.table.kind;
	}

	static String row(int i) {
		return Global.table.get(i).getText();
	}

	static void awaitKind(int kind) {
		await(() -> kind() == kind);
	}
}
