/*
 * Checks that a fresh start reaches the language screen listing two rows.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void firstStartReachesTheLanguageScreen() {
		Phone.start(false);
		Phone.await(() -> Phone.kind() == 19, 20000);
		assertEquals(2, (int)Phone.read(() -> Global.table.size()));
	}
}
