import java.util.Vector;

/**
 * One menu screen: a title label, rows, two soft-key buttons, metrics and the default attributes
 * that rows fall back to. Attribute arrays hold key/value pairs.
 */
public class AttributeTable
{
	public int				kind;
	public int				selected;
	public boolean			wrap;
	public int[]			defaults;
	public Object			owner;
	public AttributeTable	parent;

	private static final int	SCROLL_STEP	= 24;

	private int				flags;
	private int[]			metrics		= new int[18];
	private Vector			rows		= new Vector();
	LayoutNode				label;
	private int				labelIcon;

	// Soft-key buttons, by slot
	String[]				labels		= new String[2];
	int[]					styles		= new int[2];
	private int[]			actions		= new int[2];
	private boolean[]		keeps		= new boolean[2];

	// Geometry from layout(): the panel, the title and the top of the rows
	int						x, y, w, h;
	int						titleHeight;
	int						blink;

	public AttributeTable() {
		clear();
	}

	public void clear() {
		rows.removeAllElements();
		label = null;
		labels[0] = labels[1] = null;
		selected = 0;
		flags = 0;

		// Rows take the panel width, centred text in white, a yellow focused row and grey
		// rows that are not visible
		defaults = null;
		setAttr(2, 8);
		setAttr(8, 4096);
		setAttr(11, 1);
		setAttr(12, 1);
		setAttr(15, 0xffffff);
		setAttr(18, 0xffd800);
		setAttr(19, 0x808080);
		setAttr(20, 0xa0a0a0);

		metrics = new int[18];
		metrics[6] = 4;
		metrics[14] = 8;
		metrics[15] = 8;
		metrics[16] = 4;
		metrics[17] = 4;
	}

	public void setFlag(int flag) {
		flags |= 1 << flag;
	}

	public void setAttr(int key, int value) {
		defaults = writeAttribute(key, value, defaults, 1);
	}

	public void setMetric(int key, int value) {
		metrics[key] = value;
		// The title is laid out again on a new panel width, whether it came before or after
		if (key == 10 && label != null) {
			label.initLayout(label.getText(), labelIcon);
		}
	}

	public int getMetric(int key) {
		return metrics[key];
	}

	public void addLabel(String text, int icon, int style) {
		labelIcon = icon;
		label = text == null ? null : new LayoutNode(text, icon, this, -1);
	}

	public void addButton(int slot, String text, int style, int action, boolean keep) {
		labels[slot] = text;
		styles[slot] = style;
		actions[slot] = action;
		keeps[slot] = keep;
	}

	public void add(LayoutNode node) {
		rows.addElement(node);
	}

	public LayoutNode get(int index) {
		return (LayoutNode)rows.elementAt(index);
	}

	public int size() {
		return rows.size();
	}

	public void focus(int index) {
		selected = index;
	}

	// The row at selected, whatever it is: the one kept in view and handed the keys
	private LayoutNode focused() {
		return selected < rows.size() ? get(selected) : null;
	}

	// The focused row when it leads somewhere; a row of plain text is never current and shows
	// no highlight
	public LayoutNode current() {
		LayoutNode row = focused();
		return row != null && row.hasLayoutIndex() ? row : null;
	}

	public LayoutNode highlighted() {
		return current();
	}

	public int getDefaultWidth() {
		return (metrics[10] != 0 ? metrics[10] : Global.screenWidth) - metrics[14] - metrics[15];
	}

	private int rowsHeight() {
		int height = 0;
		for (int i = 0; i < rows.size(); i++) {
			height += get(i).getContentHeight() + (i > 0 ? metrics[7] : 0);
		}
		return height;
	}

	public int totalHeight() {
		return (label == null ? 0 : metrics[12]) + metrics[6] + metrics[16] + rowsHeight() + metrics[17];
	}

	// Part 0 is the panel top, 1 the title's, 2 the rows'
	public int getPosY(int part) {
		return part == 2 ? y + titleHeight + metrics[6] + metrics[16] : y;
	}

	/**
	 * Places the panel: metric 10 wide (0 is the screen), centred, from metric 3 down; as tall
	 * as its content, at least metric 4 and at most metric 11 (0 is down to the soft keys).
	 */
	public void layout() {
		w = metrics[10] != 0 ? metrics[10] : Global.screenWidth;
		x = (Global.screenWidth - w) >> 1;
		y = metrics[3];
		titleHeight = label == null ? 0 : metrics[12];
		int most = metrics[11] != 0 ? metrics[11] : Global.screenHeight - 12 - y;
		h = Math.min(Math.max(totalHeight(), metrics[4]), most);
		Global.table = this;
	}

	/**
	 * Scrolls the rows toward the focused one, half the way each frame. A row taller than the
	 * view keeps the view within it, where the keys scroll it.
	 */
	public void animate() {
		int view = y + h - metrics[17] - getPosY(2);
		int top = 0;
		for (int i = 0; i < selected && i < rows.size(); i++) {
			top += get(i).getContentHeight() + metrics[7];
		}
		int bottom = top + (focused() != null ? focused().getContentHeight() : 0);
		int target = metrics[2];
		if (bottom - top > view) {
			target = Math.max(top, Math.min(target, bottom - view));
		} else if (top < target) {
			target = top;
		} else if (bottom > target + view) {
			target = bottom - view;
		}
		target = Math.max(0, Math.min(target, rowsHeight() - view));
		int move = (target - metrics[2]) / 2;
		metrics[2] = move != 0 ? metrics[2] + move : target;
	}

	public void tick() {
		blink++;
	}

	public void handleKey(int key) {
		LayoutNode row = focused();
		if (row != null && row.handleKey(key)) {
			return;
		}
		switch (key) {
			case 1:
			case 12:
				if (selected > 0) {
					selected--;
				} else if (wrap) {
					selected = rows.size() - 1;
				} else {
					metrics[2] -= SCROLL_STEP;
				}
				break;
			case 2:
			case 18:
				if (selected < rows.size() - 1) {
					selected++;
				} else if (wrap) {
					selected = 0;
				} else {
					metrics[2] += SCROLL_STEP;
				}
				break;
			case 7:
			case 15:
				activate();
				break;
			case 5:
			case 6:
				press(key - 5);
				break;
			default:
				break;
		}
	}

	private void activate() {
		LayoutNode row = current();
		if (row != null && row.hasLayoutIndex() && row.visible) {
			Global.display.dispatch(row.layoutIndex);
		}
	}

	// A button that is not kept takes both off before its action runs, so it is answered once
	private void press(int slot) {
		if (labels[slot] == null) {
			return;
		}
		int action = actions[slot];
		if (!keeps[slot]) {
			labels[0] = labels[1] = null;
		}
		if (action == -2) {
			activate();
		} else {
			Global.display.dispatch(action);
		}
	}

	// ----- Attribute arrays: key/value pairs --------------------------

	private static int find(int key, int[] arr) {
		for (int i = 0; arr != null && i < arr.length; i += 2) {
			if (arr[i] == key) {
				return i;
			}
		}
		return -1;
	}

	// n is where the value stands after its key
	public static int[] writeAttribute(int key, int value, int[] arr, int n) {
		int i = find(key, arr);
		if (i < 0) {
			i = arr == null ? 0 : arr.length;
			int[] grown = new int[i + 2];
			if (arr != null) {
				System.arraycopy(arr, 0, grown, 0, i);
			}
			grown[i] = key;
			arr = grown;
		}
		arr[i + n] = value;
		return arr;
	}

	public static boolean hasAttribute(int key, int[] arr) {
		return find(key, arr) >= 0;
	}

	public static int readAttribute(int key, int[] arr, int n) {
		int i = find(key, arr);
		return i < 0 ? 0 : arr[i + n];
	}
}
