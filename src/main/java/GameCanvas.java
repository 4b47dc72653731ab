/*
 * Runs the game's front end: the splash sequence, every menu screen, key routing while a menu or
 * the game is active, and the saved progress. All menu screens are rebuilt into one shared
 * AttributeTable by buildScreen. handleAction receives the numeric codes attached to buttons and
 * items, and either rebuilds a screen or calls Global.showScreen. dispatchCommand runs longer jobs
 * one step per call, such as picking a language, starting a level or ending a round, and returns
 * the next step number. The integer state selects how runFrame, updateFrame and handleKey behave:
 * 2 while splash images show, 3 while menus run and 4 during play.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
	public static final boolean debugMode = false;
	/**
	 * Music ids for levels, picked with selectedLevel % soundIds.length; every entry is 17, so
	 * every level plays the same track.
	 */
	public static final int[] soundIds = {17, 17, 17};

	/**
	 * The menu being shown and fed keys, or null while the game scene or the title soft keys are
	 * up (showTitle clears it); handleKey, updateFrame and runFrame branch on this.
	 */
	private AttributeTable currentMenu = null;
	/**
	 * The single table reused for every screen; buildScreen clears and refills it, so no earlier
	 * screen survives a rebuild.
	 */
	private AttributeTable menu = new AttributeTable();
	/**
	 * Starts at 1, when paintItem draws nothing of its own; becomes 2 for splash images, 3 once
	 * menus run (set by loadSplash or after choosing sound), and 4 when a level starts.
	 */
	private int state = 1;
	private static boolean useCustomText = false;
	private static String customText = null;
	/**
	 * How many leading entries of cheatCode have been typed in a row on the main menu; reset to 0
	 * on a wrong key or after the full sequence.
	 */
	private byte cheatIndex;
	private static final byte[] cheatCode = {2, 3, 2, 13, 17, 19, 1, 2};

	private static Graphics graphics;
	/**
	 * Screen id that case 60 of dispatchCommand rebuilds after the pause screen (24) is dismissed.
	 */
	private static int nextScreen;
	/**
	 * Set when the saved unlock count is above the starting 2, or after any save; it changes main
	 * menu, level select, options and difficulty screen contents and targets.
	 */
	private static boolean hasSavedGame;
	/**
	 * Loading bar fill in tenths, 0 to 10, advanced once per drawLoadingBar call.
	 */
	private int progressStep = 0;
	/**
	 * 60% of the screen width; on a 176 pixel wide screen that is 176*60/100 = 105.
	 */
	private static final int barWidth = Global.screenWidth * 60 / 100;
	/**
	 * 5% of the screen height plus one; a 208 pixel tall screen gives 10 + 1 = 11.
	 */
	private static final int barHeight = Global.screenHeight * 5 / 100 + 1;
	private static String imagePrefix = "/d";
	/**
	 * Milliseconds each splash image stays up before runFrame loads the next one.
	 */
	private static int splashTimeout = 3000;
	/**
	 * Fill behind every splash image except index 0, whose fill colour is read from its own PNG
	 * palette.
	 */
	private static int backgroundColor = 0xffffff;
	/**
	 * Splash counter: dispatchCommand sets -2, and each loadSplash(false) pre-increments it, so -1
	 * loads "/vive.png" and 0, 1, 2... load "/d0.png", "/d1.png" and so on.
	 */
	private int imageIndex;
	private long splashStartTime;
	private Image splashImage;
	/**
	 * Count of playable levels, starting at 2 and capped at maxLevels; level select shows indexes
	 * below it as open and the rest as locked.
	 */
	public static byte unlockedLevels = 2;
	public boolean gameStarted = false;
	/**
	 * Set by the pause key during play or by command 3; updateFrame then routes to handleSelect,
	 * which opens screen 56.
	 */
	public static boolean pauseRequested;
	public static byte selectedLevel = 0;
	public static short lastScore = 0;
	/**
	 * Shown on the results screen; together with pointsRemaining it decides whether results lead
	 * to the stats screen.
	 */
	public static byte coinCount;
	public static final byte maxLevels = 16;
	/**
	 * Per-level pack id; runSetupStep unloads and then loads both this id and id + 1 for the
	 * selected level.
	 */
	public static final short[] levelSprites = {
		52, 21, 26, 28,
		30, 32, 24, 34,
		36, 38, 40, 42,
		44, 46, 48, 50
	};
	/**
	 * String ids of level names; the best-scores list uses entries 1 to 15 only, matching the 15
	 * slots of GameData.highScores.
	 */
	private static final short[] levelNameIds = {
		29, 30, 31, 32,
		33, 34, 35, 36,
		37, 38, 39, 40,
		41, 42, 43, 44
	};
	/**
	 * String ids of the longer level texts shown on the confirm screen (26) and the in-game title
	 * screen (33).
	 */
	private static final short[] levelTitleIds = {
		56, 57, 58, 59,
		60, 61, 62, 63,
		64, 65, 66, 67,
		68, 69, 70, 71
	};
	/**
	 * Per-level switch copied into GameData.bossMode while a level loads.
	 */
	private static final boolean[] bossLevels = {
		false, false, false, false,
		true, true, false, true,
		false, true, true, false,
		true, false, true, true
	};

	/**
	 * Fixed queue of up to three pending messages with matching values; pushMessage appends at
	 * messageCount and popMessage shifts the rest forward.
	 */
	public static String[] messageQueue = new String[3];
	public static int[] messageValues = new int[3];
	public static int messageCount;
	public static boolean messagesPending = false;

	/**
	 * One entry per whole degree, filled by buildSineTable when resetToTitle runs; getSin and
	 * getCos read it.
	 */
	public static short[] sineTable = new short[360];

	/**
	 * Reads the optional "/gmg" resource: the first byte enables the custom entry only when it is
	 * 't', and every later byte becomes customText. An enabled file whose text is empty or "null"
	 * after trimming ends up disabled with an empty text. With no resource, nothing changes and
	 * the entry stays off.
	 */
	private static void loadCustomText() {
		DataInputStream stream;
		try {
			InputStream input = Global.midlet.getClass().getResourceAsStream("/gmg");
			// no custom text
			if (input == null) {
				return;
			}
			stream = new DataInputStream(input);
			// Only the single first byte is compared, so "true" or any other word starting with
			// 't' also enables the entry.
			String enabled = String.valueOf((char)(byte)stream.read());
			useCustomText = enabled.equals("t");
			StringBuffer text = new StringBuffer(200);
			int c = 0;
			// Each byte becomes one char, so only single-byte characters come through as written.
			while ((c = stream.read()) != -1) {
				text.append((char)c);
			}
			stream.close();
			customText = text.toString().trim();
			if (useCustomText) {
				if (customText == null || customText.trim().equals("") || customText.toLowerCase().equals("null")) {
					customText = "";
					useCustomText = false;
				}
			}
		} catch (Exception ex) {
			// ignore custom text parse errors
		}
	}

	/**
	 * Returns the first palette entry of the splash PNG for the current imageIndex, packed as
	 * 0xRRGGBB; any read failure yields 0, which runFrame draws as black.
	 */
	private int readPaletteColor() {
		int color = 0;
		DataInputStream stream = null;
		try {
			String name = new StringBuffer().append(imagePrefix).append(String.valueOf(imageIndex)).append(".png").toString();
			stream = new DataInputStream(Global.midlet.getClass().getResourceAsStream(name));
			// Skips the 8-byte PNG signature so the next readInt is the first chunk's length.
			stream.skip(8);
			// walk the PNG chunks until the PLTE chunk data is reached
			int chunkLength = 0;
			// Each pass skips the previous chunk's data plus its 4-byte CRC, then reads the next
			// length and type. chunkLength starts at 0, so the first pass skips nothing; after the
			// loop the stream sits at the start of the palette data.
			for (int chunkType = 0; chunkType != 0x504c5445; chunkType = stream.readInt()) {
				stream.skip(chunkLength);
				chunkLength = stream.readInt();
				// The extra 4 covers the CRC that follows each chunk's data, so the next skip
				// lands on the next chunk's length field.
				chunkLength += 4;
			}
			// Three bytes, red then green then blue; for bytes 0x12, 0x34, 0x56 the shifts give
			// 0x123456.
			for (int i = 0; i < 3; i++) {
				color = (color << 8) + stream.readUnsignedByte();
			}
			stream.close();
		} catch (Exception ex) {
			// ignore color parse errors, but close the stream that was opened
			try {
				stream.close();
			} catch (Exception e) {}
		}
		return color;
	}


	/**
	 * Rebuilds the shared menu as the given screen. kind starts equal to the screen id and is
	 * overwritten for screens that paintItem and the key code treat specially: 0 main menu, 1
	 * level select, 2 level confirm, 3 stats, 4 message box, 5 in-game overlays, 6 and 7 the
	 * first-boot prompts. The numbers given to addButton and LayoutNode line up with the cases of
	 * handleAction, for example 0x17 is 23, the main menu. After the switch it applies layout
	 * rules by state and kind, makes this menu current and asks for a redraw.
	 */
	private void buildScreen(int screen) {
		menu.clear();
		menu.setFlag(0);
		menu.setFlag(1);
		menu.owner = null;
		menu.parent = null;
		menu.kind = screen;
		menu.wrap = false;
		menu.setAttr(9, 0x13);
		menu.setMetric(12, 0x12);
		switch (screen) {
			default:
				break;
			case 24:
				menu.addLabel(Global.getString(83), -1, 1);
				menu.addButton(0, Global.getString(100), 0, 0xc, true);
				break;
			case 14: // BEST SCORES
			case 15: 
				menu.addLabel(Global.getString(20), -1, 1);
				if (screen == 14) {
					menu.addButton(1, Global.getString(73), 0, 0x17, true);
				} else {
					menu.addButton(0, Global.getString(100), 0, 0x17, true);
				}
				// Lists 15 scores, levels 1 to 15 by name, reading GameData.highScores at one
				// index lower.
				for (int i = 0; i < maxLevels - 1; i++) {
					menu.add(new LayoutNode(new StringBuffer().append(Global.getString(levelNameIds[i + 1])).append(Global.getString(188)).append(": ").append(Integer.toString(GameData.highScores[i])).toString(), -1, menu, -1));
				}
				break;
			case 19: // LANGUAGE SETTINGS FIRST BOOT
			case 20: // LANGUAGE SETTINGS
				int index = Global.getLanguage(); 
				String[][] locales = Global.getLocales();
				if (screen == 19) {
					// On first boot the device locale picks the start entry: its first two
					// characters are matched against the start of each locale's second field, and
					// the last match wins; with no locale property the first entry is used.
					String mid = System.getProperty("microedition.locale");
					if (mid != null) {
						if (mid.length() > 2) {
							mid = mid.substring(0, 2);
						}
						for (int i = 0; i < locales.length; i++) {
							if (locales[i][1].startsWith(mid)) {
								index = i;
							}
						}
					} else {
						index = 0;
					}
					menu.addLabel(" ", -1, 1);
				} else {
					menu.addLabel(locales[index][3], -1, 1);
				}
				menu.addButton(0, locales[index][2], 0, -2, true);
				if (screen == 20) {
					menu.addButton(1, Global.getString(73), 0, 0x1b, true);
				}
				for (int i = 0; i < locales.length; i++) {
					LayoutNode item = new LayoutNode(locales[i][0], -1, menu, 2);
					if (screen == 19) {
						item.text = locales[i][2];
					}
					menu.add(item);
				}
				// Both attributes set to 4 mark an item as highlighted; the same pair is set or
				// cleared elsewhere to move the highlight.
				menu.get(index).setAttribute(11, 4);
				menu.get(index).setAttribute(12, 4);
				menu.focus(index);
				break;
			case 21:
				// Vibration prompt on first boot: buttons 3 and 4 lead to dispatchCommand, which
				// stores the choice and then builds the sound prompt (22).
				menu.kind = 6;
				menu.addLabel(Global.getString(15), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 3, false);
				menu.addButton(1, Global.getString(102), 0, 4, false);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(17), -1, menu, -1));
				break;
			case 22:
				// Sound prompt: buttons 5 and 6 set sound, switch state to 3 and build the main
				// menu.
				menu.kind = 7;
				menu.addLabel(Global.getString(16), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 5, false);
				menu.addButton(1, Global.getString(102), 0, 6, false);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(18), -1, menu, -1));
				break;
			case 23: // MAIN MENU
				menu.kind = 0;
				menu.addLabel(Global.getString(8), -1, 1);
				menu.addButton(0, Global.getString(72), 0, -2, true);
				menu.setMetric(14, 5);
				menu.setMetric(15, 5);
				// With a saved game the menu offers continue (25, level select) and new game (28,
				// confirm reset); otherwise only new game, going straight to the difficulty screen
				// (42).
				if (hasSavedGame) {
					menu.add(new LayoutNode(Global.getString(83), -1, menu, 0x19));
					menu.add(new LayoutNode(Global.getString(21), -1, menu, 0x1c));
				} else {
					menu.add(new LayoutNode(Global.getString(21), -1, menu, 0x2a));
				}
				// The extra entry, whose action 0x37 is 55, appears only when loadCustomText
				// enabled it; case 55 of dispatchCommand hands customText to platformRequest.
				if (useCustomText) {
					menu.add(new LayoutNode(Global.getString(9), -1, menu, 0x37));
				}
				menu.add(new LayoutNode(Global.getString(20), -1, menu, 0x0e));
				menu.add(new LayoutNode(Global.getString(75), -1, menu, 0x1b));
				menu.add(new LayoutNode(Global.getString(76), -1, menu, 0x1e));
				menu.add(new LayoutNode(Global.getString(23), -1, menu, 0x1d));
				menu.add(new LayoutNode(Global.getString(74), -1, menu, 0x1f));
				menu.get(0).setAttribute(11, 4);
				menu.get(0).setAttribute(12, 4);
				break;
			case 25: // LEVEL SELECT
				menu.kind = 1;
				menu.addLabel(Global.getString(10), -1, 1);
				menu.addButton(0, Global.getString(72), 0, -2, true);
				// The back button returns to the main menu when there is a saved game, or to the
				// difficulty screen when there is not.
				menu.addButton(1, Global.getString(73), 0, hasSavedGame ? 23 : 42, true);
				// For example, with unlockedLevels 2, items 0 and 1 are open, items 2 to 15 get
				// icon 282 and visible = false, and the highlight goes on item 1.
				for (int i = 0; i < unlockedLevels; i++) {
					LayoutNode item = new LayoutNode(Global.getString(levelNameIds[i]), -1, menu, 0x2d);
					menu.add(item);
				}
				// locked levels
				for (int level = unlockedLevels; level < maxLevels; level++) {
					LayoutNode item = new LayoutNode(Global.getString(levelNameIds[level]), 282, menu, 0x2d);
					menu.add(item);
					menu.get(level).visible = false;
				}
				menu.get(unlockedLevels - 1).setAttribute(11, 4);
				menu.get(unlockedLevels - 1).setAttribute(12, 4);
				if (hasSavedGame) {
					menu.focus(unlockedLevels - 1);
				}
				break;
			case 26: // LEVEL CONFIRM
				menu.kind = 2;
				menu.addLabel(Global.getString(11), -1, 1);
				menu.addButton(0, Global.getString(4), 0, 11, true);
				menu.addButton(1, Global.getString(73), 0, 25, true);
				menu.setMetric(16, 20);
				menu.add(new LayoutNode(Global.getString(levelTitleIds[selectedLevel]), -1, menu, -1));
				break;
			case 27: // OPTIONS
				menu.addLabel(Global.getString(75), -1, 1);
				menu.addButton(0, Global.getString(72), 0, -2, true);
				menu.addButton(1, Global.getString(73), 0, 0x17, true);
				if (hasSavedGame) {
					menu.add(new LayoutNode(Global.getString(25), -1, menu, 0x2a));
				}
				menu.add(new LayoutNode(Global.getString(Global.isVibrationOn() ? 79 : 80), -1, menu, 0x11));
				menu.add(new LayoutNode(Global.getString(Global.isSoundOn() ? 81 : 82), -1, menu, 0x3b));
				menu.add(new LayoutNode(Global.getString(7), -1, menu, 0x14));
				menu.get(0).setAttribute(11, 4);
				menu.get(0).setAttribute(12, 4);
				break;
			case 28:
				menu.addLabel(Global.getString(24), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 0x10, false);
				menu.addButton(1, Global.getString(102), 0, 0x17, true);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(22), -1, menu, -1));
				break;
			case 29:
				menu.addLabel(Global.getString(23), -1, 1);
				menu.addButton(1, Global.getString(73), 0, 0x17, true);
				// Fills the version from the MIDlet-Version application property.
				menu.add(new LayoutNode(Global.formatString(45, new String[] {Global.midlet.getAppProperty("MIDlet-Version")}), -1, menu, -1));
				break;
			case 30:
				menu.addLabel(Global.getString(76), -1, 1);
				menu.addButton(1, Global.getString(73), 0, 0x17, true);
				// The text argument depends on the soft key's horizontal anchor: string 187 when
				// it is RIGHT, 186 for any other anchor.
				menu.add(new LayoutNode(Global.formatString(86, new String[] {Global.getString((Global.softKeyAnchor(1) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT ? 187 : 186)}), -1, menu, -1));
				break;
			case 31: {
				menu.addLabel(Global.getString(74), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 0x0d, false);
				menu.addButton(1, Global.getString(102), 0, 0x17, true);
				menu.setAttr(11, 4);
				menu.setAttr(12, 4);
				menu.add(new LayoutNode(Global.getString(85), -1, menu, -1));
				break;
			}
			case 32: // IN-GAME MENU
				menu.kind = 5;
				menu.addLabel(null, -1, 1);
				menu.addButton(0, Global.getString(72), 0, -2, true);
				// Every in-game overlay (kind 5) sets the same metric before the shared kind 5
				// rules below the switch.
				menu.setMetric(10, 0x7a);
				menu.add(new LayoutNode(Global.getString(83), -1, menu, 0xc));
				menu.add(new LayoutNode(Global.getString(84), -1, menu, 0x21));
				menu.add(new LayoutNode(Global.getString(75), -1, menu, 0x22));
				menu.add(new LayoutNode(Global.getString(76), -1, menu, 0x23));
				menu.add(new LayoutNode(Global.getString(77), -1, menu, 0x26));
				menu.add(new LayoutNode(Global.getString(78), -1, menu, 0x24));
				menu.add(new LayoutNode(Global.getString(74), -1, menu, 0x25));
				break;
			case 33: // CURRENT LEVEL TITLE
				menu.kind = 5;
				menu.addLabel(Global.getString(84), -1, 1);
				menu.addButton(1, Global.getString(73), 0, 0x20, true);
				menu.setMetric(10, 0x7a);
				menu.add(new LayoutNode(Global.getString(levelTitleIds[selectedLevel]), -1, menu, -1));
				break;
			case 34:
				menu.kind = 5;
				menu.addLabel(Global.getString(75), -1, 1);
				menu.addButton(0, Global.getString(72), 0, -2, true);
				menu.addButton(1, Global.getString(73), 0, 0x20, true);
				menu.setMetric(10, 0x7a);
				menu.add(new LayoutNode(Global.getString(Global.isVibrationOn() ? 79 : 80), -1, menu, 0x11));
				menu.add(new LayoutNode(Global.getString(Global.isSoundOn() ? 81 : 82), -1, menu, 0x3b));
				break;
			case 35:
				menu.kind = 5;
				menu.addLabel(Global.getString(76), -1, 1);
				menu.addButton(1, Global.getString(73), 0, 0x20, true);
				menu.setMetric(10, 0x7a);
				menu.add(new LayoutNode(Global.formatString(86, new String[] {Global.getString((Global.softKeyAnchor(1) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.RIGHT ? 187 : 186)}), -1, menu, -1));
				break;
			case 36:
				menu.kind = 5;
				menu.addLabel(Global.getString(78), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 0x07, false);
				menu.addButton(1, Global.getString(102), 0, 0x20, true);
				menu.setMetric(10, 0x7a);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(85), -1, menu, -1));
				break;
			case 37:
				menu.kind = 5;
				menu.addLabel(Global.getString(74), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 0x0d, false);
				menu.addButton(1, Global.getString(102), 0, 0x20, true);
				menu.setMetric(10, 0x7a);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(85), -1, menu, -1));
				break;
			
			case 38:
				menu.kind = 5;
				menu.addLabel(Global.getString(77), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 0x0b, false);
				menu.addButton(1, Global.getString(102), 0, 0x20, true);
				menu.setMetric(10, 0x7a);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(85), -1, menu, -1));
				break;

			case 39: // MESSAGE QUEUE
				// Message box: pauses the game, restarts the elapsed timer and shows only the head
				// of the queue; popMessage rebuilds this screen for each message that remains.
				menu.kind = 4;
				menu.setMetric(10, 102);
				menu.setMetric(4, 64);
				menu.addLabel("", -1, 1);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				// The two-button choice appears only in gameMode 2 when the unit is not the
				// hostage; updateFrame also auto-dispatches 0x2c (44) after 4000 ms in that same
				// case.
				if (GameData.gameMode == 2 && GameData.unitId != GameData.HOSTAGE) {
					menu.addButton(0, Global.getString(101), 0, 0x2b, true);
					menu.addButton(1, Global.getString(102), 0, 0x2c, true);
				} else {
					menu.addButton(0, Global.getString(100), 0, 0x2b, true);
				}
				GameData.paused = true;
				GameData.elapsed = 0;
				menu.setMetric(2, 0);
				menu.add(new LayoutNode(messageQueue[0], messageValues[0], menu, -1));
				// Content taller than 112 is capped at 112 by metric 11; shorter content gets 32
				// in metric 3 instead.
				if (menu.totalHeight() > 112) {
					menu.setMetric(11, 112);
				} else {
					menu.setMetric(3, 32);
				}
				break;
			case 40: // STATS MENU
				// StatRow.cursor is reset before the four rows are added, so each new stats screen
				// starts from the first row.
				StatRow.cursor = 0;
				menu.kind = 3;
				menu.addLabel(Global.getString(14), -1, 1);
				// Reserves room above the rows for the points text, one line of string 46 plus 8,
				// which paintItem draws at getPosY(2) minus this metric.
				menu.setMetric(6, new LayoutNode(Global.getString(46), -1, menu, -1).getContentHeight() + 8);
				menu.addButton(0, Global.getString(4), 0, 0x2f, true);
				menu.setMetric(14, 0);
				menu.setMetric(15, 0);
				menu.setMetric(17, 0);
				menu.setAttr(11, 0x04);
				menu.add(new StatRow(Global.getString(47), 273, menu));
				menu.add(new StatRow(Global.getString(48), 271, menu));
				menu.add(new StatRow(Global.getString(49), 274, menu));
				menu.add(new StatRow(Global.getString(50), 272, menu));
				break;
			case 41: // STATS MENU CONFIRM
				menu.addLabel(Global.getString(14), -1, 1);
				menu.addButton(0, Global.getString(101), 0, 0x2f, false);
				menu.addButton(1, Global.getString(102), 0, 0x28, true);
				menu.setAttr(11, 0x04);
				menu.setAttr(12, 0x04);
				menu.add(new LayoutNode(Global.getString(85), -1, menu, -1));
				// Confirmation shows how many points would still be unspent.
				menu.add(new LayoutNode(Global.formatString(46, new String[] {Integer.toString(GameData.pointsRemaining)}), -1, menu, -1));
				break;
			case 42:
				menu.addLabel(Global.getString(25), -1, 1);
				// With a saved game every choice saves and returns to options (0x3a); without one,
				// choosing (0x2e) sets difficulty and goes on to level select.
				menu.addButton(0, Global.getString(72), 0, hasSavedGame ? 0x3a : 0x2e, true);
				menu.addButton(1, Global.getString(73), 0, hasSavedGame ? 0x1b : 0x17, true);
				menu.add(new LayoutNode(Global.getString(26), -1, menu, hasSavedGame ? 0x3a : 0x2e));
				menu.add(new LayoutNode(Global.getString(27), -1, menu, hasSavedGame ? 0x3a : 0x2e));
				menu.add(new LayoutNode(Global.getString(28), -1, menu, hasSavedGame ? 0x3a : 0x2e));
				// The highlight starts on the saved difficulty, or on the first entry for a new
				// game.
				menu.get(hasSavedGame ? GameData.difficulty : 0).setAttribute(11, 0x04);
				menu.get(hasSavedGame ? GameData.difficulty : 0).setAttribute(12, 0x4);
				if (hasSavedGame) {
					menu.focus(GameData.difficulty);
				}
				break;
			case 53:
			case 54: { // level results
				menu.addLabel(Global.getString(GameData.levelFailed ? 13 : 12), -1, 1);
				// A failed level goes back to level select. Otherwise a non-final level with
				// coins or bonus left goes to the stats screen (40), and every other case goes to
				// 47.
				menu.addButton(0, Global.getString(4), 0, GameData.levelFailed ? 25 : (selectedLevel != maxLevels -1 && (coinCount != 0 || GameData.pointsRemaining != 0)) ? 40 : 47, true);
				String resultText = "";
				// Screen 54 adds the itemized breakdown; screen 53 instead gets a second button
				// (0x36, 54) that opens that breakdown.
				if (screen == 54) {
					// Screens taller than 320 pixels get a blank line between every pair of lines
					// so the text fills the space.
					if (Global.screenHeight > 320) {
						resultText += Global.getString(88) + "\n \n"
							+ GameData.itemCounts[0] + " x " + 50 + "\n \n"
							+ Global.getString(89) + "\n \n"
							+ GameData.itemCounts[2] + " x " + 1 + "\n \n"
							+ Global.getString(90) + "\n \n"
							+ GameData.itemCounts[3] + " x " + 5 + "\n \n"
							+ Global.getString(91) + "\n \n"
							+ GameData.itemCounts[12] + " x " + 5 + "\n \n"
							+ Global.getString(92) + "\n \n"
							+ GameData.itemCounts[1] + " x " + 1 + "\n \n"
							+ Global.getString(93) + "\n \n"
							+ GameData.itemCounts[5] + " x " + 1 + "\n \n"
							+ Global.getString(95) + "\n \n"
							+ GameData.itemCounts[4] + " x -" + 10 + "\n \n"
							+ Global.getString(96) + "\n \n"
							+ GameData.itemCounts[10] + " x -" + 5 + "\n \n" + "\n";
					} else {
						resultText += Global.getString(88) + "\n"
							+ GameData.itemCounts[0] + " x " + 50 + "\n"
							+ Global.getString(89) + "\n"
							+ GameData.itemCounts[2] + " x " + 1 + "\n"
							+ Global.getString(90) + "\n"
							+ GameData.itemCounts[3] + " x " + 5 + "\n"
							+ Global.getString(91) + "\n"
							+ GameData.itemCounts[12] + " x " + 5 + "\n"
							+ Global.getString(92) + "\n"
							+ GameData.itemCounts[1] + " x " + 1 + "\n"
							+ Global.getString(93) + "\n"
							+ GameData.itemCounts[5] + " x " + 1 + "\n"
							+ Global.getString(95) + "\n"
							+ GameData.itemCounts[4] + " x -" + 10 + "\n"
							+ Global.getString(96) + "\n"
							+ GameData.itemCounts[10] + " x -" + 5 + "\n" + "\n";
					}
				} else {
					menu.addButton(1, Global.getString(5), 0, 0x36, true);
				}
				if (Global.screenHeight > 320) {
					resultText += Global.getString(97) + "\n \n" + lastScore + "\n \n \n" + Global.getString(98) + "\n \n" + coinCount;
				} else {
					resultText += Global.getString(97) + "\n" + lastScore + "\n \n" + Global.getString(98) + "\n" + coinCount;
				}
				menu.add(new LayoutNode(resultText, -1, menu, -1));
				break;
			}
		}
		// In state 3, full-screen menus drop metric 2 to 0, and all but the main menu set metric 7
		// to 7. Overlays of kind 5 are highlighted and sized like the message box: capped at 112
		// tall, or given 32 of room, with metric 4 set to 64.
		if (state == 3 && menu.kind != 5 && menu.kind != 4) {
			if (menu.kind != 0) {
				menu.setMetric(7, 7);
			}
			menu.setMetric(2, 0);
		} else if (menu.kind == 5) {
			menu.setAttr(12, 4);
			if (menu.totalHeight() > 112) {
				menu.setMetric(11, 112);
			} else {
				menu.setMetric(3, 32);
			}
			menu.setMetric(4, 64);
		} 
		// During play (state 4) the current item is not touched.
		if (state != 4) {
			menu.current();
		}
		// Publishing the table before layout means handleKey and updateFrame start using it at
		// once.
		currentMenu = menu;
		menu.layout();
		Global.setMenuState(2);
		Global.refresh();
	}

	/**
	 * Drops any menu and shows only the soft keys used during play; action 0x1 on the left key
	 * and, unless menuMode is 6, action 0x02 on the right.
	 */
	private void showTitle() {
		currentMenu = null;
		Global.clearMenu();
		Global.setSoftKey(0, Global.getString(99), 0x1);
		if (GameData.menuMode != 6) {
			Global.setSoftKey(1, Global.getString(103), 0x02);
		} else {
			Global.setSoftKey(1, Global.getString(73), 0x0);
		}
		Global.setMenuState(2);
		Global.refresh();
	}

	/**
	 * Runs before the menu's own key handling and always returns false, so handleKey always
	 * forwards the key to currentMenu.handleKey afterwards. It tracks the main menu key sequence
	 * and moves the highlight one item ahead of the selection, since selected still holds the
	 * value from before the key.
	 */
	private boolean onMenuKey(int key, AttributeTable currentMenu) {
		if (currentMenu.kind != 5 && currentMenu.kind != 3) {
			// cheat code is only checked in the main menu
			if (currentMenu.kind == 0) {
				// A wrong key resets the count without re-checking it against the first entry, so
				// a wrong key that equals cheatCode[0] does not start a new run.
				if (cheatCode[cheatIndex] == key) {
					cheatIndex++;
					// full code entered: unlock all levels and max out the stats
					if (cheatIndex == cheatCode.length) {
						cheatIndex = 0;
						// Opens all 16 levels and raises every stat to 6, the level allStatsMaxed
						// checks for.
						unlockedLevels = maxLevels;
						GameData.attackLevel = 6;
						GameData.defenseLevel = 6;
						for (byte i = 0; i < 3; i++) {
							GameData.leftSlots[i] = 6;
							GameData.rightSlots[i] = 6;
						}
					}
				} else {
					cheatIndex = 0;
				}
			}
			if (state == 3) {
				if (key == 1 || key == 12) {
					// move the highlight up
					for (int i = currentMenu.size() - 1; i > 0; i--) {
						currentMenu.get(i).setAttribute(11, 1);
						currentMenu.get(i).setAttribute(12, 1);
					}
					for (int i = currentMenu.size() - 1; i > 0; i--) {
						if (i > 0 && i == currentMenu.selected) {
							currentMenu.get(i - 1).setAttribute(11, 4);
							currentMenu.get(i - 1).setAttribute(12, 4);
						} else if (i == 0 && i == currentMenu.selected) {
							currentMenu.get(i).setAttribute(11, 4);
							currentMenu.get(i).setAttribute(12, 4);
						}
					}
				} else if (key == 2 || key == 18) {
					// move the highlight down
					for (int i = 0; i < currentMenu.size() - 1; i++) {
						currentMenu.get(i).setAttribute(11, 1);
						currentMenu.get(i).setAttribute(12, 1);
					}
					for (int i = 0; i < currentMenu.size() - 1; i++) {
						if (i < currentMenu.size() - 1 && i == currentMenu.selected) {
							currentMenu.get(i + 1).setAttribute(11, 4);
							currentMenu.get(i + 1).setAttribute(12, 4);
						} else if (i == currentMenu.size() - 1 && i == currentMenu.selected) {
							currentMenu.get(i).setAttribute(11, 4);
							currentMenu.get(i).setAttribute(12, 4);
						}
					}
				}
			}
		} else if (currentMenu.kind == 3 && (key == 15 || key == 7 || key == 5) && GameData.pointsRemaining > 0 && !allStatsMaxed()) {
			currentMenu.addButton(0, Global.getString(4), 0, 0x29, true);
		}
		return false;
	}

	/**
	 * True only when attack, defence and all three left and right slots have reached 6.
	 */
	private static boolean allStatsMaxed() {
		if (GameData.attackLevel < 6 || GameData.defenseLevel < 6) {
			return false;
		} else {
			for (byte i = 0; i < 3; i++) {
				if (GameData.leftSlots[i] < 6) {
					return false;
				}
				if (GameData.rightSlots[i] < 6) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Draws menu parts by type code and returns false for parts it drew or suppressed, true for
	 * parts it leaves to the caller. In state 1 every part is left to the caller. Type 0x01 is the
	 * background, 0x0a the highlighted item, 0x08 the current item of an overlay, and 0x06/0x07
	 * the scroll arrows of the main menu and level select.
	 */
	public final boolean paintItem(AttributeTable currentMenu, LayoutNode item, int type, int x, int y, int w, int h) {
		if (state == 1) {
			return true;
		}
		if (type == 0x02) {
			return false;
		}
		if (type == 0x09 && currentMenu.kind != 5) {
			return false;
		}
		// background
		if (type == 0x01) {
			graphics.setColor(0x000000);
			// Full-screen menus clear the whole screen; message boxes and overlays (kinds 4 and 5)
			// clear only their own rectangle so the game stays visible around them.
			if (currentMenu.kind != 4 && currentMenu.kind != 5) {
				graphics.fillRect(0, 0, Global.screenWidth, Global.screenHeight);
			} else {
				graphics.fillRect(x, y, w, h);
			}
			if (currentMenu.kind != 4 && currentMenu.kind != 5) {
				if (state == 3) {
					Global.drawSprite((x + w) >> 1, 11 + ((y + h) >> 1), 0x108);
					Global.drawSprite(0, 0, 0x10d);
					// Tiles the top border every 42 pixels starting 7 pixels in, between corner
					// sprites.
					for (int i = 7; i < w; i += 42) {
						Global.drawSprite(i, y, 0x10c);
					}
					Global.drawSprite(Global.screenWidth - 1, y, 0x10e);	
					if (currentMenu.kind == 3) {
						String text = Global.formatString(46, new String[] {Integer.toString(GameData.pointsRemaining)});
						Global.drawText(text, 0, text.length(), x + 2, currentMenu.getPosY(2) - currentMenu.getMetric(6) + 8, Graphics.LEFT | Graphics.TOP);
					} else if (currentMenu.kind == 2) { // level name
						String text = Global.getString(levelNameIds[selectedLevel]);
						int size = Global.measureText(Global.getFont(), text, 0, text.length());
						graphics.setColor(0x535683);
						// Draws a tab holding the level name at y 20 and an outlined box from y 28
						// down, filled black inside; metric 14 is the horizontal inset used on
						// both sides.
						graphics.fillRect(x + currentMenu.getMetric(14), 20, x + currentMenu.getMetric(14) + size + 2, 8);
						Global.drawSprite(x + (currentMenu.getMetric(14) << 1) + size + 2, 20, 0x119);
						Global.drawText(text, 0, text.length(), x + currentMenu.getMetric(14) + 2, 20, Graphics.LEFT | Graphics.TOP);
						graphics.drawRect(x + currentMenu.getMetric(14), 28, x + w - (currentMenu.getMetric(14) << 1) - 1, h - 28 - currentMenu.getMetric(17));
						graphics.setColor(0x000000);
						graphics.fillRect(x + currentMenu.getMetric(14) + 1, 29, x + w - (currentMenu.getMetric(14) << 1) - 2, h - 28 - currentMenu.getMetric(17) - 1);
					}
				}
			} else {
				// handled by GameData
				GameData.drawBackground(x, y, w, h, (byte)0);
				// The countdown bar for the timed message shows 4000 minus the elapsed time, with
				// the clip widened to the full screen while it is drawn and then restored.
				if (currentMenu.kind == 4 && GameData.gameMode == 2 && selectedLevel > 0 && GameData.unitId != GameData.HOSTAGE) {
					graphics.setClip(0, 0, Global.screenWidth, Global.screenHeight);
					GameData.drawHud(Global.screenWidth >> 1, Global.screenHeight > 128 ? 14 : 3, Global.screenWidth - 30, 19, 4000, 4000 - GameData.elapsed);
					graphics.setClip(x, y, w, h);
				}
			}
			if (currentMenu.kind != 4 && currentMenu.kind != 5) {
				// restore graphics clip after background is done
				graphics.setClip(0, 0, Global.screenWidth, Global.screenHeight);
				// Tiles the bottom edge sprite every 31 pixels along the last row.
				for (int i = 0; i < Global.screenWidth; i += 31) {
					Global.drawSprite(i, Global.screenHeight - 1, 0x109);
				}
			}
			return false;
		}
		// highlighted menu item
		if (type == 0x0a) {
			if (currentMenu.kind != 5 && currentMenu.kind != 3) {
				y += 1;
				// Rows shorter than 15 pixels get a 15 pixel bar centred on them; for h = 11,
				// highlightY becomes y - 2 and the height 15.
				int highlightY = h < 0x0f ? y - (0x0f - h >> 1) : y;
				int highlightHeight = h < 0x0f ? 0x0f : h;
				graphics.setClip(x, highlightY, w, highlightHeight);
				String text = null;
				if (item == currentMenu.highlighted()) {
					Global.setFont(19, 3);
					text = item.getText();
				}
				// The bar is 4 pixels wider than the text and centred in the row; locked level
				// rows grow 9 pixels to the left to fit the lock icon.
				int size = Global.measureText(Global.getFont(), text, 0, text.length()) + 4;
				int highlightX = x + (w - size >> 1);
				if (currentMenu.kind == 1 && !item.visible) {
					size += 9;
					highlightX -= 9;
				}
				Global.drawSprite(highlightX - 5, highlightY + (highlightHeight >> 1), 0x11b);
				graphics.setClip(highlightX, highlightY, size, highlightHeight);
				// Fills the bar with 16-pixel tiles under a clip of exactly the bar's size, so the
				// last tile is cut off, then draws end caps on both sides.
				for (int i = highlightX; i < highlightX + size; i += 16) {
					Global.drawSprite(i, highlightY + (highlightHeight >> 1), 0x11c);
				}
				graphics.setClip(x, highlightY, w, highlightHeight);
				Global.drawSprite(highlightX + size, highlightY + (highlightHeight >> 1), 0x11d);
				// icon for locked levels
				if (currentMenu.kind == 1 && !item.visible) {
					Global.drawSprite(highlightX + 2 + 3, highlightY + (highlightHeight - 9 >> 1) - 1, 282);
				}
				Global.drawText(text, 0, text.length(), x + (w >> 1), highlightY + (highlightHeight >> 1) - 1, Graphics.HCENTER | Graphics.VCENTER);	
			}
			return false;
		}
		if (type == 0x08) {
			// Kind 5 overlays draw only their current item in the highlight font; other items fall
			// through to the default.
			if (currentMenu.kind == 5) {
				if (item == currentMenu.current()) {
					Global.setFont(19, 3);
					String text = item.getText();
					Global.drawText(text, 0, text.length(), x + (w >> 1), y + (h >> 1), Graphics.HCENTER | Graphics.VCENTER);
					return false;
				}
			}
		}
		// scroll indicators
		if (type == 0x06 && (currentMenu.kind == 0 || currentMenu.kind == 1)) {
			graphics.setClip(x, y - 2, w, h);
			Global.drawSprite(x + (w >> 1), y + 3 - 2, 0x107);
			return false;
		}
		if (type == 0x07 && (currentMenu.kind == 0 || currentMenu.kind == 1)) {
			graphics.setClip(x, y + 4, w, h);
			Global.drawSprite(x + (w >> 1), y + 4 + h - 3, 0x106);
			return false;
		}
		return true;
	}

	/**
	 * With a menu up, keys go to onMenuKey and then to the menu. Without one, keys are ignored
	 * during splash (state 2) and passed to handleSoftKey during play (state 4).
	 */
	public final void handleKey(int key) {
		if (currentMenu != null) {
			if (onMenuKey(key, currentMenu)) {
				return;
			} else {
				currentMenu.handleKey(key);
			}
		} else {
			if (state == 2) {
				return;
			}
			if (state == 4) {
				handleSoftKey(key);
			}
			return;
		}
	}

	/**
	 * Advances the current menu each frame, or polls the game through handleSelect when no menu is
	 * up during play. A message box (kind 4) also yields to handleSelect once a pause is
	 * requested, so the pause screen can replace it.
	 */
	public final int updateFrame(int state) {
		if (currentMenu == null || pauseRequested && currentMenu.kind == 4) {
			if (this.state == 2) {
				return 0;
			}
			if (this.state != 4) {
				return 0;
			}
			return handleSelect(state);
		}
		currentMenu.layout();
		currentMenu.animate();
		// Runs the 4000 ms countdown of the timed message; on expiry it restarts the timer and
		// dispatches 0x2c, the same code as the box's second button.
		if (currentMenu.kind == 4 && GameData.gameMode == 2 && GameData.unitId != GameData.HOSTAGE && selectedLevel > 0) {
			GameData.elapsed += Global.frameTime;
			if (GameData.elapsed > 4000) {
				GameData.elapsed = 0;
				Global.display.dispatch(0x2c);
			}
		}
		return 0;
	}

	/**
	 * Paints one frame. In state 2 it shows splash images, and in state 4 type 1 draws the scene,
	 * returning any nonzero value from GameData.drawScene unchanged. Type 2 draws the loading bar
	 * in every state but 1 and 2.
	 */
	public final int runFrame(int state, int type) {
		graphics = Global.getGraphics();
		// splash image paint handler
		if (this.state == 2) {
			// The first frame after imageIndex is set to -2 only loads the first image, so nothing
			// is drawn until it exists.
			if (imageIndex < -1) {
				loadSplash(false);
			} else {
				// Only image 0 takes its fill from its own palette, read from the resource again
				// on each frame it is shown.
				graphics.setColor(imageIndex == 0 ? readPaletteColor() : backgroundColor);
				graphics.fillRect(0, 0, Global.screenWidth, Global.screenHeight);
				drawSplash();
				if (System.currentTimeMillis() - splashStartTime > splashTimeout) {
					loadSplash(false);
				}
			}
			return 0;
		}
		if (type == 1) {
			if (this.state == 4) {
				int value;
				if ((value = GameData.drawScene()) != 0) {
					return value;
				}
			}
			if (currentMenu != null && this.state != 5) {
				currentMenu.tick();
			}
		} else if (type == 2) {
			if (this.state != 1 && this.state != 2) {
				drawLoadingBar();
			}
		}
		return 0;
	}

	/**
	 * Draws soft key labels and menu icons. Style 1 draws a scroll arrow, style 2 an icon only in
	 * menu modes 1 and 2, and any other style draws the label text in the menu font, on
	 * full-screen menus over a bar that runs from the label to the nearer screen edge.
	 */
	public final void drawMenuText(int slot, String text, int style, int x, int y, int anchor) {
		if (style == 1) {
			// The first arrow is drawn only for an anchor of 0 or TOP alone; every other anchor
			// gets the second arrow.
			Global.drawIcon(x, y, anchor, (anchor | Graphics.TOP) == Graphics.TOP ? 0x107 : 0x106);
			return;
		}
		if (style == 2) {
			if (GameData.menuMode != 1 && GameData.menuMode != 2) {
				return;
			}
			Global.drawIcon(x, y, anchor, 0xd5);
			return;
		}
		Global.setFont(19, 3);
		int size = Global.measureText(Global.getFont(), text, 0, text.length());
		if (state == 3 && menu.kind != 5 && menu.kind != 4) {
			// The horizontal part of the soft key's anchor decides which side the bar grows from: LEFT
			// draws it from the left edge, anything else from the right.
			if ((Global.softKeyAnchor(slot) & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == Graphics.LEFT) {
				graphics.setColor(0x3b3c5b);
				// The bar starts at the left edge and ends at x plus the text width, where sprite
				// 0x10a caps it.
				graphics.fillRect(0, Global.screenHeight - 1 - 10, x + size, 10);
				graphics.setColor(0x6d709a);
				graphics.drawLine(0, Global.screenHeight - 1 - 10, x + size - 1, Global.screenHeight - 1 - 10);
				Global.drawSprite(x + size, Global.screenHeight - 1, 0x10a);
			} else {
				graphics.setColor(0x3b3c5b);
				// The bar starts at x minus the text width and runs to the right edge, with sprite
				// 0x10b at its left end.
				graphics.fillRect(x - size, Global.screenHeight - 1 - 10, Global.screenWidth - x + size, 10);
				graphics.setColor(0x6d709a);
				graphics.drawLine(x - size + 1, Global.screenHeight - 1 - 10, Global.screenWidth, Global.screenHeight - 1 - 10);
				Global.drawSprite(x - size, Global.screenHeight - 1, 0x10b);
			}
		}
		Global.drawText(text, 0, text.length(), x, y, anchor);
	}

	public static int getRowHeight() {
		return 10;
	}

	/**
	 * Command 1 returns to the title. Command 3 pauses: during play it only raises pauseRequested,
	 * and in menus it remembers which screen to rebuild and opens the pause screen (24).
	 */
	public final void handleCommand(int command) {
		if (command == 1) {
			GameData.menuMode = 0;
			resetToTitle();
			Global.showScreen(1);
		}
		if (command == 3) {
			if (state == 4) {
				pauseRequested = true;
			} else if (state == 3) {
				if (menu.kind != 19 && menu.kind != 6 && menu.kind != 7 && menu.kind != 24) {
					// remember the screen to return to after the pause screen
					nextScreen = menu.kind;
					switch (nextScreen) {
						case 0:
							nextScreen = 23;
							break;
						case 1:
							nextScreen = 25;
							break;
						case 2:
							nextScreen = 26;
							break;
						case 3:
							// Stat changes are committed before leaving the stats screen, because
							// returning rebuilds it from scratch.
							StatRow.commit();
							nextScreen = 40;
							break;	
						default:
							break;
					}
					Global.stopAll();
					buildScreen(24);
				}
			}
		}
	}

	/**
	 * Runs one step of a multi-step job and returns the step to run next, or 0 when the job is
	 * done. Steps 100 to 199 of cases 51 and 8 belong to the level loader in runSetupStep.
	 */
	public final int dispatchCommand(int command, int step) {
		switch (command) {
			default: return 0;
			case 4:
			case 3: {
				if (step == 0) {
					// Command 3 turns vibration on and command 4 turns it off; either way step 1
					// builds the sound prompt (22).
					Global.setVibration(command == 3);
					if (Global.isVibrationOn()) {
						Global.switchScreen(0);
					}
					return 1;
				} else if (step == 1) {
					buildScreen(22);
					return 0;
				}
			}
			// other steps continue with the sound choice below
			case 6:
			case 5: {
				// Command 5 turns sound on and 6 off; the main menu follows and its music starts.
				Global.setSound(command == 5);
				state = 3;
				buildScreen(23);
				Global.playSound(16, -1);
				return 0;
			}
			case 0:
			if (step == 0) {
				byte[] data;
				// A stored language byte is used only when it indexes an existing language;
				// otherwise the locale list is loaded and step 1 shows the first-boot language
				// screen (19).
				if ((data = Global.readRecord("swlang")) != null && data[0] >= 0 && data[0] < Global.getLanguageCount()) {
					Global.setLanguage(data[0]);
					Global.showScreen(2);
					return 0;
				}
				Global.resetLocale();
				Global.unloadMenu(11);
				return 1;
			} else if (step == 1) {
				buildScreen(19);
				return 0;
			}
			return 0;
			case 1:
				if (step == 0) {
					loadCustomText();
					return 1;
				} else if (step == 1) {
					// Starts the splash sequence; runFrame loads the first image on its next call.
					imageIndex = -2;
					state = 2;
					return 2;
				} else if (step == 2) {
					// Runs after the splash steps: loads the shared packs and reads saved
					// progress, or resets it when there is none.
					resetGame();
					loadProgress();
					return 0;
				}
			return 0;
			case 2:
				if (step == 0) {
					Global.loadMenu(14);
					Global.loadMenu(12);
					Global.loadMenu(13);
					return 1;
				} else if (step == 1) {
					// Saves the chosen language index as the single byte of "swlang" so later
					// boots skip the language screen.
					if (currentMenu != null) {
						int index = currentMenu.selected;
						Global.writeRecord("swlang", new byte[] {(byte)index});
						Global.setLanguage(index);
					}
					Global.unloadMenu(14);
					Global.unloadMenu(12);
					Global.unloadMenu(13);
					return 2;
				} else if (step == 2) {
					// From the settings language screen (20) this returns to options; on first
					// boot it goes on to the vibration prompt.
					if (currentMenu != null && currentMenu.kind != 19) {
						buildScreen(27);
					} else {
						currentMenu = null;
						buildScreen(21);
					}
					return 0;
				}
			return 0;
			case 58:
				if (step == 0) {
					// The selected row's index becomes the difficulty directly, so rows 0 to 2 map
					// to difficulties 0 to 2.
					GameData.difficulty = (byte)currentMenu.selected;
					saveProgress();
					return 1;
				} else if (step == 1) {
					buildScreen(27);
					return 0;
				}
			case 17: { // vibration toggle
				if (step == 0) {
					Global.setVibration(!Global.isVibrationOn());
					LayoutNode item = currentMenu.current();
					// Relabels the toggled item in place, keeping its icon, so the menu does not
					// need rebuilding.
					item.initLayout(Global.getString(Global.isVibrationOn() ? 79 : 80), item.textLayout.iconId);
					if (Global.isVibrationOn()) {
						Global.switchScreen(0);
						return 1;
					}
					return 0;
				} else if (step == 1) {
					if (!pauseRequested) {
						Global.playSound(16, -1);
					}
					return 0;
				}
				return 0;
			}
			case 59: { // sound toggle
				if (step == 0) {
					Global.setSound(!Global.isSoundOn());
					LayoutNode item = currentMenu.current();
					item.initLayout(Global.getString(Global.isSoundOn() ? 81 : 82), item.textLayout.iconId);
					if (Global.isSoundOn()) {
						Global.vibrate(1000);
					}
					return 0;
				}
				return 0;
			}
			case 51:
			case 8: {
				if (step == 0) {
					// Stops all sound and hands over to the level loader at step 100.
					Global.stopAll();
					return 100;
				} else if (step >= 100 && step < 200) {
					int next = runSetupStep(step);
					// 199 marks the loader's last step and is turned into step 1, which starts or
					// resumes the game.
					if (next == 199) {
						return 1;
					}
	 				return next;
				} else if (step == 1) {
					// The first start after a level load begins the game; later passes only resume
					// it.
					if (!gameStarted) {
						gameStarted = true;
						pauseRequested = false;
						GameData.startGame(); 
					} else {
						GameData.resumeGame();
					}
					state = 4;
					showTitle();
					if (!pauseRequested) {
						Global.playSound(soundIds[selectedLevel % soundIds.length], -1);
					} 
					return 0;
				}
				return 0;
			}
			case 60: { 
				if (step == 0) {
					pauseRequested = false;
					// Returns from the pause screen to the screen handleCommand remembered.
					buildScreen(nextScreen);
					return 1;
				} else if (step == 1) { 
					Global.playSound(16, -1);
					return 0;
				}
				return 0;
			}
			case 30:
			case 29: {
				buildScreen(command);
				return 0;
			}
			case 20: { // LANGUAGE
				// Loads the locale list first only when it is missing, then builds the language
				// screen.
				if (Global.getLocales() == null && step == 0) {
					Global.loadMenu(11);
					return 1;
				} else if (step == 1) {
					Global.resetLocale();
					Global.unloadMenu(11);
					return 2;
				}
				buildScreen(20);
				return 0;
			}
			case 7: {
				if (step == 0) {
					Global.stopAll();
					resetGame();
					return 1;
				} else if (step == 1) {
					state = 3;
					pauseRequested = false;
					// Picks the screen after a round: screenKind 1 shows results; 2 goes to stats,
					// or to level select when the level failed; any other value returns to the
					// main menu.
					if (GameData.screenKind == 1) {
						buildScreen(53);
					} else if (GameData.screenKind == 2) {
						if (!GameData.levelFailed) {
							buildScreen(40);
						} else {
							gameStarted = false;
							buildScreen(25);
						}
					} else {
						gameStarted = false;
						buildScreen(23);
					}
					Global.playSound(16, -1);
					return 0;
				}
				return 0;
			}
			case 16: { // start over with cleared progress
				// Wipes and saves progress, then shows the difficulty screen in its no-save form,
				// whose choices go on to level select.
				resetProgress();
				saveProgress();
				hasSavedGame = false;
				gameStarted = false;
				buildScreen(42);
				return 0;
			}
			case 55: {
				if (step == 0) {
					try {
						Global.setExiting(true);
						Global.midlet.platformRequest(customText);
						Global.quit();
					} catch (Exception ex) {
						Global.quit();
					}
					return 0;
				}
			}
			case 47: {
				if (step == 0) {
					// Opens the next level only when the finished level was the highest open one
					// and not the last; selectedLevel 1 with unlockedLevels 2 makes it 3.
					if (selectedLevel < maxLevels - 1 && selectedLevel + 1 == unlockedLevels) {
						unlockedLevels++;
					}
					saveProgress();
					return 1;
				} else if (step == 1) {
					gameStarted = false;
					// Finishing the last level shows the best scores instead of level select.
					if (selectedLevel == maxLevels - 1) {
						buildScreen(14);
					} else {
						buildScreen(25);
					}
					return 0;
				}
				return 0;
			}
			case 56: {
				if (step == 0) {
					return 1;
				} else if (step == 1) {
					buildScreen(32);
					Global.stopAll();
					return 0;
				}
				return 0;
			}
			case 57: {
				if (step == 0) {
					return 1;
				} else if (step == 1) {
					return 2;
				} else if (step == 2) {
					showTitle();
					return 3;
				} else if (step == 3) {
					if (!pauseRequested) {
						Global.playSound(soundIds[selectedLevel % soundIds.length], -1);
					}
					return 0;
				}
				return 0;
			}
		}
	}

	/**
	 * Runs the action codes attached to menu items and buttons. Screen ids are rebuilt directly,
	 * multi-step jobs go through Global.showScreen, and a few codes change state first.
	 */
	public final void handleAction(int action) {
		switch (action) {
			case 11: {
				gameStarted = false;
				Global.refresh();
				Global.showScreen(8);
				return;
			}
			case 12: {
				pauseRequested = false;
				// Resume from pause: during play this goes to case 57, in menus to case 60, which
				// rebuilds the remembered screen.
				if (state == 4) {
					Global.showScreen(57);
				} else if (state == 3){
					Global.showScreen(60);
				}
				Global.refresh();
				return;
			}
			case 14:
			case 15: 
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 38:
			case 40:
			case 41:
			case 42:
			case 53:
			case 54: {
				buildScreen(action);
				return;
			}
			case 20:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 16:
			case 17: {
				Global.showScreen(action);
				return;
			}
			case 18:
				return;
			case 45: 
				// The selected row index becomes the level, relying on level select rows being
				// added in level order from 0.
				selectedLevel = (byte)menu.selected;
				buildScreen(26);
			return;
			case 46:
				GameData.difficulty = (byte)menu.selected;
				buildScreen(25);
			return;
			case 13:
				Global.quit();
			return;
			// Both codes drop the shown message and move on; 43 first switches gameMode 2 to 3,
			// and only 44 clears the pause.
			case 43: {
				if (GameData.gameMode == 2) {
					GameData.gameMode = 3;
				}
			}
			case 44: {
				if (action == 44) {
					GameData.paused = false;
				}
				popMessage();
				return;
			}
			case 23: {
				// Drops the last splash image once the main menu is shown.
				splashImage = null;
				buildScreen(action);
				return;
			}
			case 47:
			case 49:
			case 58: { 
				Global.showScreen(action);
				return;
			}
			case 30: {
				Global.showScreen(action);
				return;
			}
			case 59: {
				Global.showScreen(action);
				return;
			}
			case 55: {
				Global.showScreen(action);
				return;
			}
		}
	}

	/**
	 * Loads the "swat" record into the level and stat fields, and the separate "hisc" record into
	 * the best scores; with no "swat" record everything is reset to new-game values.
	 */
	private static void loadProgress() {
		byte[] data;
		if ((data = Global.readRecord("swat")) != null) {
			try {
				int i = 0;
				// Record layout: byte 0 is unlocked levels, 1 difficulty, 2-3 attackLevel/defenseLevel,
				// 4-6 leftSlots, 7-9 rightSlots, 10-25 per-level bonuses, 26-30 flags, 31 pointsRemaining. That is 32
				// bytes, matching saveProgress. A shorter record throws part way, and the fields
				// not yet read keep their previous values.
				unlockedLevels = data[i++];
				// A count above the starting 2 means a level was finished, which counts as a saved
				// game.
				if (unlockedLevels > 2) {
					hasSavedGame = true;
				}
				if (unlockedLevels > maxLevels) {
					unlockedLevels = maxLevels;
				}
				GameData.difficulty = data[i++];
				GameData.attackLevel = data[i++];
				GameData.defenseLevel = data[i++];
				GameData.leftSlots[0] = data[i++];
				GameData.leftSlots[1] = data[i++];
				GameData.leftSlots[2] = data[i++];
				GameData.rightSlots[0] = data[i++];
				GameData.rightSlots[1] = data[i++];
				GameData.rightSlots[2] = data[i++];
				for (byte j = 0; j < maxLevels; j++) {
					GameData.bonuses[j] = data[i++];
				}
				// Scores come from their own record, read between the bonuses and the flags, so a
				// missing "hisc" leaves the scores as they were.
				byte[] history = Global.readRecord("hisc");
				if (history != null) {
					for (byte j = 0; j < maxLevels - 1; j++) {
						// Each score is stored whole, high byte first.
						GameData.highScores[j] = (short)((history[2 * j] << 8) | (history[2 * j + 1] & 0x00ff));
					}
				}
				for (byte j = 0; j < 5; j++) {
					GameData.flags[j] = data[i++] == 1;
				}
				GameData.pointsRemaining = data[i++];
			} catch (Exception ignore) {}
		} else {
			resetProgress();
		}
	}

	/**
	 * Writes the 32-byte "swat" record in the layout loadProgress reads, 10 + 16 + 6 bytes, then
	 * the 15 scores as 30 bytes in "hisc"; hasSavedGame becomes true from then on.
	 */
	private static void saveProgress() {
		// level progress and stats, per-level bonuses, flags and bonus
		int length = 10 + maxLevels;
		length += 6;
		byte[] data = new byte[length];
		int i = 0;
		data[i++] = unlockedLevels;
		data[i++] = GameData.difficulty;
		data[i++] = GameData.attackLevel;
		data[i++] = GameData.defenseLevel;
		data[i++] = GameData.leftSlots[0];
		data[i++] = GameData.leftSlots[1];
		data[i++] = GameData.leftSlots[2];
		data[i++] = GameData.rightSlots[0];
		data[i++] = GameData.rightSlots[1];
		data[i++] = GameData.rightSlots[2];
		for (byte j = 0; j < maxLevels; j++) {
			data[i++] = GameData.bonuses[j];
		}
		for (byte j = 0; j < 5; j++) {
			data[i++] = (byte)(GameData.flags[j] ? 0x01 : 0x00);
		}
		data[i++] = GameData.pointsRemaining;
		Global.writeRecord("swat", data);
		hasSavedGame = true;
		data = new byte[(maxLevels - 1) * 2];
		i = 0;
		for (byte j = 0; j < maxLevels - 1; j++) {
			// Two bytes a score, high byte first.
			data[i++] = (byte)(GameData.highScores[j] >> 8);
			data[i++] = (byte)GameData.highScores[j];
		}
		Global.writeRecord("hisc", data);
	}

	/**
	 * New-game values: two open levels, all stats and bonuses zero, all five flags on, no points
	 * and no best scores.
	 */
	private static final void resetProgress() {
		unlockedLevels = 2;
		GameData.difficulty = 0;
		GameData.attackLevel = 0;
		GameData.defenseLevel = 0;
		GameData.leftSlots[0] = 0;
		GameData.leftSlots[1] = 0;
		GameData.leftSlots[2] = 0;
		GameData.rightSlots[0] = 0;
		GameData.rightSlots[1] = 0;
		GameData.rightSlots[2] = 0;
		for (byte j = 0; j < maxLevels; j++) {
			GameData.bonuses[j] = 0;
		}
		for (byte j = 0; j < 5; j++) {
			GameData.flags[j] = true;
		}
		GameData.pointsRemaining = 0;
		for (byte j = 0; j < maxLevels - 1; j++) {
			GameData.highScores[j] = 0;
		}
	} 

	/**
	 * Draws one frame of the loading bar centred on a black screen and advances it by a tenth,
	 * wrapping back to empty after full. With barWidth 144 at step 5 the fill is 144*5/10 - 2 = 70
	 * pixels; at step 0 the width is -2 and no fill is drawn.
	 */
	private void drawLoadingBar() {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, Global.screenWidth, Global.screenHeight);
		graphics.setColor(0x6c709a);
		graphics.fillRect((Global.screenWidth - barWidth) / 2, (Global.screenHeight - barHeight) / 2, barWidth, barHeight);
		graphics.setColor(0x000000);
		graphics.fillRect((Global.screenWidth - barWidth) / 2 + 1, (Global.screenHeight - barHeight) / 2 + 1, barWidth - 2, barHeight - 2);
		graphics.setColor(0x3a3c5b);
		graphics.fillRect((Global.screenWidth - barWidth) / 2 + 1, (Global.screenHeight - barHeight) / 2 +
				1, barWidth * progressStep / 10 - 2, barHeight - 2);
		if (++progressStep > 10) {
			progressStep = 0;
		}
	}

	/**
	 * Loads the next splash image and starts its timer. When createImage fails, for example
	 * because the next numbered file does not exist, the splash ends: state becomes 3, screen 0 is
	 * shown and the image is released.
	 */
	private void loadSplash(boolean firstImage) {
		try {
			String fileName;
			if (firstImage) {
				fileName = "/d0.png";
			} else {
				if (++imageIndex == -1) {
					fileName = "/vive.png";
				} else {
					fileName = new StringBuffer().append(imagePrefix).append(String.valueOf(imageIndex)).append(".png").toString();
				}
				splashStartTime = System.currentTimeMillis();
			}
			splashImage = Image.createImage(fileName);
			if (splashImage != null) {
				return;
			}
		} catch (Exception ignore) {}
		state = 3;
		Global.showScreen(0);
		splashImage = null;
	}

	private void drawSplash() {
		graphics.drawImage(splashImage, Global.screenWidth >> 1, Global.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
	}

	// level loading, one step per call
	private int runSetupStep(int step) {
		switch (step) {
			case 100: {
				GameData.startRound();
				loadMenuPacks();
				Global.loadMenu(6);
				Global.loadMenu(7);
				Global.loadMenu(12);
				return 101;
			}
			case 101: {
				return 102;
			}
			case 102: {
				return 103;
			}
			case 103: {
				// Releases the selected level's two packs and pack 0x17 before the level data is
				// loaded.
				int levelPack = levelSprites[selectedLevel];
				Global.unloadMenu(levelPack);
				Global.unloadMenu(levelPack + 1);
				Global.unloadMenu(0x17);
				return 104;
			}
			case 104: {
				clearMessages();
				// Messages are cleared first so none from the previous level shows in the new one.
				GameData.loadLevel(selectedLevel);
				GameData.initLevel(selectedLevel);
				int levelPack = levelSprites[selectedLevel];
				GameData.bossMode = false;
				// Boss mode is reset for every level and set only where bossLevels marks it.
				if (bossLevels[selectedLevel]) {
					GameData.bossMode = true;
				}
				Global.loadMenu(levelPack);
				Global.loadMenu(levelPack + 1);
				Global.loadMenu(0x17);
				return 105;
			}
			case 105: {
				Global.unloadMenu(0x04);
				Global.unloadMenu(0x02);
				Global.unloadMenu(0);
				Global.unloadMenu(3);
				return 106;
			}
			case 106: {
				Global.unloadMenu(0x01);
				Global.unloadMenu(0x0a);
				Global.unloadMenu(0x08);
				Global.unloadMenu(0x09);
				return 199;
			}
			default: {
				return -1;
			}
		}
	}

	/**
	 * Loads the eight packs that runSetupStep unloads again in steps 105 and 106.
	 */
	private static void loadMenuPacks() {
		Global.loadMenu(0x04);
		Global.loadMenu(0x03);
		Global.loadMenu(0);
		Global.loadMenu(0x02);
		Global.loadMenu(0x01);
		Global.loadMenu(0x0a);
		Global.loadMenu(0x08);
		Global.loadMenu(0x09);
	}

	/**
	 * Prepares a new round with the shared packs loaded and the three packs used while a level
	 * runs released.
	 */
	private void resetGame() {
		GameData.startRound();
		loadMenuPacks();
		Global.unloadMenu(0xc);
		Global.unloadMenu(0x06);
		Global.unloadMenu(0x07);
	}

	/**
	 * Releases four packs and refills the sine table on the way back to the title.
	 */
	private static void resetToTitle() {
		Global.unloadMenu(0x05);
		Global.unloadMenu(0x13);
		Global.unloadMenu(0x12);
		Global.unloadMenu(0x14);
		buildSineTable();
	}

	/**
	 * Called from updateFrame during play: with nothing pending it returns GameData's selection
	 * result. A pause request wins over pending messages and opens screen 56; otherwise the
	 * message box is built.
	 */
	private int handleSelect(int state) {
		if (!pauseRequested && !messagesPending) {
			return GameData.pollSelection();
		}
		if (pauseRequested) {
			Global.showScreen(56);
			Global.refresh();
		} else if (messagesPending) {
			buildScreen(39);
		}
		return 0;
	}

	/**
	 * Key 5 only raises pauseRequested, which the next updateFrame handles; every other key goes
	 * to the game.
	 */
	private static void handleSoftKey(int key) {
		switch (key) {
			default: {
				GameData.handleKey(key);
				return;
			}
			case 0x05: {
				pauseRequested = true;
				return;
			}
		}
	}

	/**
	 * Empties all three slots, giving them a -1 value, and clears the pending flag; the level
	 * loader calls this before each level.
	 */
	private static void clearMessages() {
		messageCount = 2;
		for (byte i = 0; i < 3; i++) {
			messageQueue[i] = null;
			messageValues[i] = -1;
		}
		messageCount = 0;
		messagesPending = false;
	}

	/**
	 * Removes the shown message by shifting the others forward; with [A, B] queued, B moves to
	 * slot 0 and the count drops to 1. If messages remain, the box is rebuilt to show the new
	 * head; once empty, play resumes with the title soft keys, no selected slot, and screenKind 3
	 * switched back to screen 1.
	 */
	private void popMessage() {
		if (messageCount <= 0) {
			return;
		}

		int i = 0;
		while (i < messageCount - 1) {
			messageQueue[i] = messageQueue[i + 1];
			messageValues[i] = messageValues[i + 1];
			i++;
		}
		while (i < 3) {
			messageQueue[i] = null;
			messageValues[i] = -1;
			i++;
		}
		messageCount--;
		if (messageCount > 0) {
			messagesPending = true;
			buildScreen(39);
			return;
		}

		messagesPending = false;
		showTitle();
		GameData.selectedSlot = -1;
		if (GameData.screenKind == 3) {
			GameData.setScreen((byte) 1, -1);
		}
	}

	/**
	 * Queues a message and marks it pending so handleSelect shows it. Any negative value is stored
	 * as -1. The queue holds three: a fourth push before a pop indexes past the arrays and throws.
	 */
	public static final void pushMessage(String message, int value) {
		int storedValue = -1;
		if (value >= 0) {
			storedValue = value;
		}
		messagesPending = true;
		messageQueue[messageCount] = message;
		messageValues[messageCount++] = storedValue;
	}

	// fills the sine table by incremental rotation
	private static void buildSineTable() {
		int cos = 20520;
		int index = 0;
		int sin = 0;
		while (index < 360) {
			int value = sin / 57;
			cos -= value;
			sin += cos / 57;
			sineTable[index++] = (short)value;
		}
	} 

	/**
	 * Cosine as the sine 90 degrees later; 300 becomes 390, wrapped to 30. Only angles 0 to 359
	 * stay inside the table.
	 */
	public static final short getCos(int angle) {
		angle = angle + 90 >= 360 ? angle + 90 - 360 : angle + 90;
		return sineTable[angle];
	}

	/**
	 * Adding 720 before the remainder lets angles down to -720 wrap into 0 to 359; -30 becomes 690
	 * % 360 = 330.
	 */
	public static final int getSin(int angle) {
		return sineTable[(angle + 720) % 360];
	}
}
