/*
 * Switches the language from the options menu and checks the menu rows against the texts in the
 * Spanish strings file.
 */
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class LanguageTest {
	/**
	 * Returns the text after '=' on the first UTF-8 line that starts with the id and '='; a
	 * missing id fails the test.
	 */
	private static String spanish(int id) throws Exception {
		for (String line : Files.readAllLines(Paths.get("src/main/resources/lang/es.txt"), StandardCharsets.UTF_8)) {
			if (line.startsWith(id + "=")) {
				return line.substring(line.indexOf('=') + 1);
			}
		}
		throw new AssertionError("no string " + id);
	}

	// Options > Language: the second language, and the menus follow it
	@Test
	public void secondLanguageChangesTheMenus() throws Exception {
		Phone.start(false);
		Phone.toMainMenu();
		// Kept so the main menu's first row can later be shown to have changed.
		String english = Phone.row(0);
		Phone.open(75);
		Phone.awaitKind(27);
		Phone.open(7);
		Phone.awaitKind(20);
		// Down then fire picks the second row of the language list.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.awaitKind(27);
		// The options table's last row is already shown in the new language.
		assertEquals(spanish(7), Phone.read(() -> Phone.row(Global.table.size() - 1)));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.awaitKind(0);
		assertEquals(spanish(21), Phone.row(0));
		assertNotEquals(english, Phone.row(0));
		// The choice is stored as well: the swlang record's first byte is 1.
		assertEquals(1, Global.readRecord("swlang")[0]);
	}
}
