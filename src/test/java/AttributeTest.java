/*
 * Checks attribute lookup on a layout node: its own values first, then its parent table's
 * defaults, and 0 when a key or the defaults are absent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AttributeTest {
	// A row reads its own attributes first, then its table's defaults; absent keys read 0
	@Test
	public void rowsFallBackToTheirTablesDefaults() {
		AttributeTable table = new AttributeTable();
		table.setAttr(15, 0x123456);
		LayoutNode row = new LayoutNode();
		row.parent = table;
		assertEquals(0x123456, row.getAttribute(15));
		// Key 8 is never set in this test, so its 4096 comes from the table's own defaults.
		assertEquals(4096, row.getAttribute(8));
		row.setAttribute(15, 7);
		row.setAttribute(11, 4);
		// Setting key 15 again replaces the 7, so 9 is read.
		row.setAttribute(15, 9);
		assertEquals(9, row.getAttribute(15));
		assertEquals(4, row.getAttribute(11));
		assertEquals(0x123456, AttributeTable.readAttribute(15, table.defaults, 1));
		assertEquals(0, AttributeTable.readAttribute(30, table.defaults, 1));
		assertEquals(0, AttributeTable.readAttribute(15, null, 1));
		// Without a parent there are no defaults to fall back to.
		row.parent = null;
		assertEquals(0, row.getAttribute(8));
	}
}
