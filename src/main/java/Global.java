/*
 * Runs the game on one full-screen canvas with its own thread, aiming at a frame every 50 ms. Each
 * frame either takes one step of the running command through GameCanvas.dispatchCommand or calls
 * updateFrame, then repaints. Painting goes first to GameCanvas.runFrame and, in menu state 2,
 * adds the AttributeTable last laid out and the soft-key labels. The drawing helpers use the
 * Graphics kept by paint, so they only work while a paint is under way. Text, images, sounds and
 * the locale table are read from resources on first use, and settings go to record stores that
 * hold a single record.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: one canvas, the frame loop and everything the screens draw, say, store and play
 * through. Frame steps, paints and keys hold the canvas's lock, so they never overlap.
 */
public final class Global extends Canvas implements Runnable {
	public static MIDlet midlet;
	public static Global display;
	public static GameCanvas game;
	public static int screenWidth;
	public static int screenHeight;
	public static int panelWidth;
	public static int frameTime;

	/**
	 * Once set, run leaves its loop after the frame it is on.
	 */
	private static boolean exiting = false;
	/**
	 * The step is handed to dispatchCommand and its return value is the next step; a return of 0
	 * ends the command.
	 */
	private static int command;
	private static int step;
	private static boolean running = false;
	/**
	 * Set by showScreen, so that a command started during a step keeps step 0 and is not
	 * overwritten by that step's return value.
	 */
	private static boolean replaced;
	/**
	 * paint draws the table and the soft keys only when this is 2.
	 */
	private static int menuState;
	/**
	 * Set by AttributeTable.layout; this is the table that paint draws.
	 */
	static AttributeTable table;
	private static String[] softLabels = new String[2];
	private static int[] softStyles = new int[2];

	private static Graphics graphics;
	private static int fontId;
	private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Slot 0 is the text colour that drawText uses.
	 */
	private static int[] slots = new int[2];
	/**
	 * Images are cached by id; an id outside 0..285 draws nothing and measures 0.
	 */
	private static Image[] images = new Image[286];

	private static String[][] localeTable;
	/**
	 * Stays null until resetLocale copies the table into it.
	 */
	private static String[][] locales;
	private static String[] strings;
	private static int language;

	private static boolean soundOn;
	private static boolean vibrationOn;
	private static Player player;
	private static int soundId = -1;
	private static int soundLoops;

	/**
	 * Full-screen mode is set before the size is read, so the width and height are those of the
	 * full screen.
	 */
	public Global() {
		exiting = false;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	// ----- Frame loop and commands -----------------------------------

	public void run() {
		long last = System.currentTimeMillis();
		while (!exiting) {
			long now = System.currentTimeMillis();
			// This is the time since the previous frame began, sleep included; the first frame
			// gets about 0.
			frameTime = (int)(now - last);
			last = now;
			synchronized (this) {
				// A running command takes one step a frame; a command started inside the step
				// replaces it and is not ended by the step's 0.
				if (running) {
					replaced = false;
					// dispatchCommand may call showScreen, which sets replaced.
					int next = game.dispatchCommand(command, step);
					if (!replaced) {
						step = next;
						running = next != 0;
					}
				} else {
					game.updateFrame(0);
				}
			}
			repaint();
			serviceRepaints();
			// The sleep makes up the rest of 50 ms: 35 ms of work gives a 15 ms sleep. Work of 50
			// ms or more still sleeps 1 ms, so that keys and paints can take the lock.
			long wait = 50 - (System.currentTimeMillis() - now);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {}
		}
	}

	/**
	 * The new command's step 0 runs on the next frame; replaced stops a step that is already
	 * running from overwriting this.
	 */
	public static void showScreen(int cmd) {
		command = cmd;
		step = 0;
		running = true;
		replaced = true;
	}

	public void dispatch(int action) {
		game.handleAction(action);
	}

	/**
	 * The loop and the sound are stopped before the MIDlet reports itself destroyed.
	 */
	public static void quit() {
		setExiting(true);
		stopAll();
		midlet.notifyDestroyed();
	}

	public static void setExiting(boolean value) {
		exiting = value;
	}

	public static void refresh() {
		display.repaint();
	}

	public static void setMenuState(int state) {
		menuState = state;
	}

	public static void clearMenu() {
		table = null;
	}

	public static void setSoftKey(int slot, String label, int style) {
		softLabels[slot] = label;
		softStyles[slot] = style;
	}

	/**
	 * The screen argument is ignored; this only shows the canvas again.
	 */
	public static void switchScreen(int screen) {
		Display.getDisplay(midlet).setCurrent(display);
	}

	/**
	 * This is synchronized, so command 3 never runs during a frame step or a key.
	 */
	protected synchronized void hideNotify() {
		game.handleCommand(3);
	}

	// ----- Keys ------------------------------------------------------

	protected void keyPressed(int code) {
		// Digits map to 10..19, so KEY_NUM5 gives 15, which AttributeTable and GameData treat like
		// fire. The soft keys -6 and -7 map to 5 and 6, and the directions to 1..4 with fire as 7.
		// Any other code gives 0 and is dropped.
		int key = 0;
		if (code >= KEY_NUM0 && code <= KEY_NUM9) {
			key = 10 + code - KEY_NUM0;
		} else if (code == -6) {
			key = 5;
		} else if (code == -7) {
			key = 6;
		} else {
			int action = 0;
			try {
				action = getGameAction(code);
			} catch (IllegalArgumentException e) {}
			switch (action) {
				case UP: key = 1; break;
				case DOWN: key = 2; break;
				case LEFT: key = 3; break;
				case RIGHT: key = 4; break;
				case FIRE: key = 7; break;
				default: break;
			}
		}
		if (key != 0) {
			synchronized (this) {
				game.handleKey(key);
			}
			repaint();
		}
	}

	/**
	 * Slot 0 is drawn from the bottom-left corner at x 0, slot 1 from the bottom-right corner at
	 * the screen width.
	 */
	public static int softKeyAnchor(int slot) {
		return slot == 0 ? Graphics.LEFT | Graphics.BOTTOM : Graphics.RIGHT | Graphics.BOTTOM;
	}

	// ----- Painting --------------------------------------------------

	protected synchronized void paint(Graphics g) {
		graphics = g;
		clip();
		// While a command runs, only runFrame with mode 2 paints, with no table and no soft keys.
		if (running) {
			game.runFrame(0, 2);
			return;
		}
		game.runFrame(0, 1);
		if (menuState != 2) {
			return;
		}
		if (table != null) {
			paintTable(table);
		}
		// Soft keys are always drawn in white, whatever colour the table's rows left in slot 0.
		slots[0] = 0xffffff;
		for (int slot = 0; slot < 2; slot++) {
			// A shown table's buttons take the place of the setSoftKey labels; a slot with a null
			// button stays blank even if a soft label is set.
			String label = table != null ? table.labels[slot] : softLabels[slot];
			int style = table != null ? table.styles[slot] : softStyles[slot];
			if (label != null) {
				clip();
				game.drawMenuText(slot, label, style, slot == 0 ? 0 : screenWidth, screenHeight - 1, softKeyAnchor(slot));
			}
		}
	}

	private static void clip() {
		graphics.setClip(0, 0, screenWidth, screenHeight);
	}

	// Panel, title, rows with the focused row's highlight, then the scroll marks; GameCanvas
	// paints each part first and the defaults below are drawn only where it returns true
	private static void paintTable(AttributeTable t) {
		int x = t.x;
		int y = t.y;
		int w = t.w;
		int h = t.h;
		// panelWidth is set before any paintItem call, so GameCanvas can read it.
		panelWidth = t.getDefaultWidth();
		if (game.paintItem(t, null, 1, x, y, w, h)) {
			graphics.setColor(0x000000);
			graphics.fillRect(x, y, w, h);
		}
		clip();
		if (game.paintItem(t, null, 2, x, y, w, h)) {
			graphics.setColor(0x6d709a);
			graphics.drawRect(x, y, w - 1, h - 1);
		}
		if (t.label != null) {
			clip();
			if (game.paintItem(t, t.label, 9, x, y, w, t.titleHeight)) {
				graphics.setColor(0x3b3c5b);
				graphics.fillRect(x, y, w, t.titleHeight);
			}
			clip();
			// The title is centred in its band: a titleHeight of 20 and a content height of 12
			// give y + 4.
			int labelY = y + (t.titleHeight - t.label.getContentHeight()) / 2;
			if (game.paintItem(t, t.label, 8, x + t.getMetric(14), labelY, t.getDefaultWidth(), t.label.getContentHeight())) {
				t.label.paintAt(x + t.getMetric(14), labelY, false);
			}
		}
		int top = t.getPosY(2);
		int bottom = y + h - t.getMetric(17);
		// The first row starts above the rows' top by the scroll offset, metric 2.
		int rowY = top - t.getMetric(2);
		for (int i = 0; i < t.size(); i++) {
			LayoutNode row = t.get(i);
			int rowW = row.getContentWidth();
			int rowH = row.getContentHeight();
			int rowX = x + t.getMetric(14) + ((t.getDefaultWidth() - rowW) >> 1);
			// Only rows that overlap the view are painted, clipped to the rows' area, but rowY
			// moves on for every row.
			if (rowY + rowH > top && rowY < bottom) {
				// highlighted() is null for plain-text rows, so they never get the frame.
				boolean focused = row == t.highlighted();
				graphics.setClip(x, top, w, bottom - top);
				if (game.paintItem(t, row, 8, rowX, rowY, rowW, rowH)) {
					row.paintAt(rowX, rowY, focused);
				}
				graphics.setClip(x, top, w, bottom - top);
				if (focused && game.paintItem(t, row, 0x0a, rowX, rowY, rowW, rowH)) {
					graphics.setColor(0x6d709a);
					graphics.drawRect(rowX, rowY, rowW - 1, rowH - 1);
				}
			}
			// The gap (metric 7) is also added after the last row, which is why the down-mark test
			// takes it back off.
			rowY += rowH + t.getMetric(7);
		}
		// The marks blink with the table's tick
		if ((t.blink & 8) == 0) {
			clip();
			if (t.getMetric(2) > 0 && game.paintItem(t, null, 6, x, top, w, 6)) {
				mark(x + (w >> 1), top, 1);
			}
			clip();
			// A down mark is drawn when the last row ends below the view.
			if (rowY - t.getMetric(7) > bottom && game.paintItem(t, null, 7, x, bottom - 6, w, 6)) {
				mark(x + (w >> 1), bottom - 1, -1);
			}
		}
		clip();
	}

	private static void mark(int x, int y, int dir) {
		graphics.setColor(0xffffff);
		// The tip is at y and the base is 4 pixels away: dir 1 puts the base below, so the mark
		// points up, and dir -1 points it down.
		graphics.fillTriangle(x - 4, y + 4 * dir, x + 4, y + 4 * dir, x, y);
	}

	public static Graphics getGraphics() {
		return graphics;
	}

	// ----- Text ------------------------------------------------------

	// Variant 3 is the bold cut of the font; the others are plain
	public static void setFont(int id, int variant) {
		// The id is only stored for getFont; measureText and getLineHeight ignore their id and use
		// the current font.
		fontId = id;
		font = Font.getFont(Font.FACE_PROPORTIONAL, variant == 3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	public static int getFont() {
		return fontId;
	}

	public static int measureText(int id, String s, int start, int len) {
		return font.substringWidth(s, start, len);
	}

	public static int getLineHeight(int id) {
		return font.getHeight();
	}

	public static void setSlot(int slot, int color) {
		slots[slot] = color;
	}

	// Graphics draws no text centred vertically, so that anchor is turned into a top one
	public static void drawText(String s, int start, int len, int x, int y, int anchor) {
		// With a font height of 14, a centre at y 100 becomes a top at 93.
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
			y -= font.getHeight() >> 1;
		}
		// An anchor with no horizontal or vertical part gets LEFT or TOP.
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		graphics.setFont(font);
		graphics.setColor(slots[0]);
		graphics.drawSubstring(s, start, len, x, y, anchor);
	}

	// ----- Images ----------------------------------------------------

	public static void loadMenu(int pack) {
		images[pack] = loadImage(pack);
	}

	public static void unloadMenu(int pack) {
		images[pack] = null;
	}

	private static Image loadImage(int id) {
		try {
			return Image.createImage("/img/" + id + ".png");
		} catch (Exception e) {
			System.out.println("missing image " + id);
			return null;
		}
	}

	private static Image image(int id) {
		if (id < 0 || id >= images.length) {
			return null;
		}
		// A missing image stays null, so it is tried again on each call.
		if (images[id] == null) {
			images[id] = loadImage(id);
		}
		return images[id];
	}

	public static void drawSprite(int x, int y, int id) {
		drawIcon(x, y, Graphics.TOP | Graphics.LEFT, id);
	}

	public static void drawIcon(int x, int y, int anchor, int id) {
		Image img = image(id);
		if (img != null) {
			graphics.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public static int getIconMetric(int id, int which) {
		Image img = image(id);
		if (img == null) {
			return 0;
		}
		return which == 0 ? img.getWidth() : img.getHeight();
	}

	// ----- Strings and languages -------------------------------------

	// The pieces of s between the separators, carriage returns left out
	private static String[] split(String s, char separator) {
		Vector pieces = new Vector();
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == separator) {
				pieces.addElement(buffer.toString());
				buffer.setLength(0);
			} else if (c != '\r') {
				buffer.append(c);
			}
		}
		// The last piece is always added, so "a|b|" gives three pieces, the last one empty, and ""
		// gives one empty piece.
		pieces.addElement(buffer.toString());
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}

	// Lines of a UTF-8 text resource; null when it is missing
	private static String[] readLines(String name) {
		try {
			// A missing resource gives a null stream; the NullPointerException that follows is
			// caught and null is returned.
			InputStream in = midlet.getClass().getResourceAsStream(name);
			byte[] chunk = new byte[1024];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int n; (n = in.read(chunk)) > 0;) {
				bytes.write(chunk, 0, n);
			}
			in.close();
			return split(new String(bytes.toByteArray(), "UTF-8"), '\n');
		} catch (Exception e) {
			System.out.println("missing text " + name);
			return null;
		}
	}

	// One language a line: name|code|OK label|title of the language screen
	private static String[][] localeTable() {
		if (localeTable == null) {
			String[] lines = readLines("/lang/locales.txt");
			Vector rows = new Vector();
			for (int i = 0; lines != null && i < lines.length; i++) {
				String[] row = split(lines[i], '|');
				// Lines with fewer than four fields, blank ones included, are skipped.
				if (row.length >= 4) {
					rows.addElement(row);
				}
			}
			localeTable = new String[rows.size()][];
			rows.copyInto(localeTable);
		}
		return localeTable;
	}

	public static String[][] getLocales() {
		return locales;
	}

	public static void resetLocale() {
		locales = localeTable();
	}

	public static int getLanguageCount() {
		return localeTable().length;
	}

	public static int getLanguage() {
		return language;
	}

	// Strings: "<id>=<text>" a line, "\n" in the text a line break
	public static void setLanguage(int index) {
		language = index;
		// The language file is named by the code, the row's second field.
		String[] lines = readLines("/lang/" + localeTable()[index][1] + ".txt");
		// String ids must be below 200.
		strings = new String[200];
		for (int i = 0; lines != null && i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			// Only lines that start with a digit and have an '=' after at least one character are
			// taken.
			if (eq > 0 && Character.isDigit(lines[i].charAt(0))) {
				StringBuffer text = new StringBuffer(lines[i].substring(eq + 1));
				// The scan runs backwards from the second-last character, so replacing two
				// characters with one never moves text that is still to be scanned; "a\nb" becomes
				// "a", a line break and "b".
				for (int k = text.length() - 2; k >= 0; k--) {
					if (text.charAt(k) == '\\' && text.charAt(k + 1) == 'n') {
						text.delete(k, k + 2);
						text.insert(k, '\n');
					}
				}
				strings[Integer.parseInt(lines[i].substring(0, eq))] = text.toString();
			}
		}
	}

	public static String getString(int id) {
		if (strings == null) {
			// The strings of the current language are loaded on the first call.
			setLanguage(language);
		}
		return strings[id] != null ? strings[id] : "";
	}

	// Fills {0}, {1}... with args
	public static String formatString(int id, String[] args) {
		String text = getString(id);
		for (int i = 0; i < args.length; i++) {
			// Only the first occurrence of each placeholder is filled.
			String key = "{" + i + "}";
			int at = text.indexOf(key);
			if (at >= 0) {
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
			}
		}
		return text;
	}

	// ----- Records ---------------------------------------------------

	public static byte[] readRecord(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			// Only record 1 is read; an empty store gives null, and so does a store that does not
			// exist, because opening it throws.
			byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
			store.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(String name, byte[] data) {
		try {
			// The store is created if it is missing, and its first write adds the record. Failures
			// are dropped.
			RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {}
	}

	// ----- Sound and vibration ---------------------------------------

	// The last sound asked for is kept, so that turning sound on plays it
	public static void playSound(int id, int loops) {
		// stopAll clears soundId, so the id is set again after it.
		stopAll();
		soundId = id;
		soundLoops = loops;
		// With sound off, the request is only remembered.
		if (!soundOn) {
			return;
		}
		try {
			player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/snd/" + id + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}

	private static void stopPlayer() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {}
			player = null;
		}
	}

	/**
	 * This forgets the sound as well, so setSound(true) will not start it again.
	 */
	public static void stopAll() {
		soundId = -1;
		stopPlayer();
	}

	public static void setSound(boolean on) {
		soundOn = on;
		// Turning sound off closes the player but keeps soundId; turning it on restarts that sound
		// if nothing is playing.
		if (!on) {
			stopPlayer();
		} else if (player == null && soundId >= 0) {
			playSound(soundId, soundLoops);
		}
	}

	public static boolean isSoundOn() {
		return soundOn;
	}

	public static void setVibration(boolean on) {
		vibrationOn = on;
	}

	public static boolean isVibrationOn() {
		return vibrationOn;
	}

	public static void vibrate(int ms) {
		if (vibrationOn) {
			Display.getDisplay(midlet).vibrate(ms);
		}
	}
}
