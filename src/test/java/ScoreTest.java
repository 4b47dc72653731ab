/*
 * Saves best scores above a byte's range through the game's private save method, exits, restarts,
 * and reads them back from the best-scores list.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

public class ScoreTest {
	/**
	 * Invokes a private static no-argument method of GameCanvas by reflection.
	 */
	private static void call(String name) throws Exception {
		Method m = GameCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(null);
	}

	// Best scores are stored whole: 300 and 1000 come back after the next start
	@Test
	public void bestScoresAbove255SurviveARestart() throws Exception {
		Phone.start(false);
		Phone.toMainMenu();
		synchronized (Global.display) {
			GameData.highScores[0] = 300;
			GameData.highScores[14] = 1000;
			call("saveProgress");
			// Zeroed in memory after saving, so the values read later can only come from the
			// stored record.
			GameData.highScores[0] = 0;
			GameData.highScores[14] = 0;
		}
		Phone.open(74);
		Phone.answer(31, true);
		Phone.pause(300);

		Phone.start(true);
		// The restart skips the language screen and goes straight to the two yes/no screens.
		Phone.answer(6, false);
		Phone.answer(7, false);
		Phone.awaitKind(0);
		Phone.open(20);
		Phone.awaitKind(14);
		assertTrue(Phone.row(0).endsWith(": 300"));
		assertTrue(Phone.row(14).endsWith(": 1000"));
	}
}
