import java.util.function.Supplier;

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
	static final int[] CHEAT = {DOWN, LEFT, DOWN, '3', '7', '9', UP, DOWN};

	interface Check {
		boolean holds();
	}

	// Starts the MIDlet, in a new emulator or, with restart, again in the one that ran it
	static void start(boolean restart) {
		Global.display = null;
		Global.table = null;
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

	static void await(Check check) {
		await(check, 15000);
	}

	static void await(Check check, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!read(check::holds)) {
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

	// The game's state as it stands between two frame steps, paints and keys: read under the
	// canvas's lock, which they hold (before the start there is no canvas and nothing runs)
	static <T> T read(Supplier<T> state) {
		if (Global.display == null) {
			return state.get();
		}
		synchronized (Global.display) {
			return state.get();
		}
	}

	// The kind of the menu table on screen, or -1 when the game shows
	static int kind() {
		return read(() -> Global.table == null ? -1 : Global.table.kind);
	}

	static String row(int i) {
		return read(() -> Global.table.get(i).getText());
	}

	static int selected() {
		return read(() -> Global.table.selected);
	}

	static void awaitKind(int kind) {
		await(() -> kind() == kind);
	}

	// From a first start: the phone's language, no vibration, no sound; the main menu
	static void toMainMenu() {
		await(() -> kind() == 19, 20000);
		press(FIRE);
		answer(6, false);
		answer(7, false);
		awaitKind(0);
	}

	// Answers the yes/no screen of this kind
	static void answer(int kind, boolean yes) {
		awaitKind(kind);
		press(yes ? SOFT_LEFT : SOFT_RIGHT);
	}

	// Focuses the row whose text is string id and opens it
	static void open(int id) {
		String text = Global.getString(id);
		while (selected() > 0) {
			press(UP);
		}
		for (int i = 0; !row(selected()).equals(text); i++) {
			if (i > 20) {
				throw new AssertionError("no row " + text);
			}
			press(DOWN);
		}
		press(FIRE);
	}

	private static final char[] DIGITS = {'1', '3', '4', '6', '7', '9'};

	// New game (or Continue), easy, the level, Start: play begins
	static void startLevel(int level) {
		awaitKind(0);
		open(row(0).equals(Global.getString(83)) ? 83 : 21);
		if (kind() != 1) {
			awaitKind(42);
			press(FIRE);
		}
		awaitKind(1);
		while (selected() != level) {
			press(selected() < level ? DOWN : UP);
		}
		press(FIRE);
		awaitKind(2);
		press(SOFT_LEFT);
		await(() -> GameData.gameMode == 1 && kind() == -1);
	}

	static int showing() {
		return (Integer)field(GameData.class, "current");
	}

	// Chooses the position of the unit that shows
	static void chooseUnit() {
		await(() -> showing() >= 0 && kind() == -1);
		press(DIGITS[((byte[])field(GameData.class, "spots"))[showing()]]);
		awaitKind(4);
	}

	// Answers yes (or OK) to every unit until the level ends, then closes its message
	static void winLevel() {
		while (read(() -> GameData.screenKind == 0)) {
			chooseUnit();
			press(SOFT_LEFT);
			await(() -> kind() != 4 || GameData.screenKind == 3);
		}
		press(SOFT_LEFT);
		awaitKind(53);
	}

	static Object field(Class<?> owner, String name) {
		try {
			java.lang.reflect.Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			synchronized (Global.display) {
				return f.get(null);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
