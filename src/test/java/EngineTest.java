/*
 * Drives a first start through language, vibration and sound to the main menu, exits, then
 * restarts in the same emulator and checks the language choice was kept.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class EngineTest {
	// Splash, language from the phone's locale, vibration, sound, main menu; exit; a second start
	// skips the language screen
	@Test
	public void startChooseLanguageExitAndStartAgain() {
		// Set before the start so the language screen can preselect from it; row 1 is expected for
		// this locale.
		System.setProperty("microedition.locale", "es-ES");
		Phone.start(false);
		Phone.await(() -> Phone.kind() == 19, 20000);
		assertEquals(1, Phone.selected());
		Phone.press(Phone.FIRE);
		Phone.answer(6, true);
		assertTrue(Phone.read(() -> Global.isVibrationOn()));
		Phone.answer(7, true);
		Phone.awaitKind(0);
		synchronized (Global.display) {
			assertTrue(Global.isSoundOn());
			assertEquals(1, Global.getLanguage());
		}

		Phone.open(74);
		Phone.answer(31, true);
		// Exit is complete once the running MIDlet is no longer the game.
		Phone.await(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));

		Phone.pause(300);
		// The restart lands on kind 6, the first yes/no screen, skipping the language screen.
		Phone.start(true);
		Phone.await(() -> Phone.kind() == 6, 20000);
		assertEquals(1, (int)Phone.read(() -> Global.getLanguage()));
	}
}
