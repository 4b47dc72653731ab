import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameData {
	// saved by GameCanvas
	public static byte difficulty;
	public static byte attackLevel;
	public static byte defenseLevel;
	public static byte pointsRemaining;
	public static byte[] leftSlots = new byte[3];
	public static byte[] rightSlots = new byte[3];
	public static byte[] bonuses = new byte[16];
	public static boolean[] flags = new boolean[5];
	public static short[] highScores = new short[15];

	// per level
	public static int[] itemCounts = new int[13];
	public static int gameMode;
	public static int unitId;
	public static int selectedSlot = -1;
	public static int elapsed;
	public static int menuMode;
	public static byte screenKind;
	public static boolean paused;
	public static boolean levelFailed;
	public static boolean bossMode;

	static final int HOSTAGE = 0xa4;
	private static final int BOSS = 0xa5;
	private static final int POSITION_SPRITE = 166;
	private static final int MAX_HEALTH = 10;
	private static final int GAP = 500;
	/**
	 * Weight of each itemCounts entry in the level score, as screen 54 lists them: 0 hostiles
	 * down, 1 shots fired, 2 units appeared, 3 hostages led out, 4 hits taken, 5 health left,
	 * 10 misses, 12 boss hits.
	 */
	private static final int[] WEIGHTS = {50, 1, 1, 5, -10, 1, 0, 0, 0, 0, -5, 0, 5};

	// the level's units in order of appearance: sprite id and position (row * 2 + side)
	private static int[] units;
	private static byte[] spots;
	private static int count;
	private static int next;
	/** Index of the unit showing, -1 none. */
	private static int current = -1;
	private static int shownId;
	private static int hitPoints;
	/** ms left: the gap before the next unit, or the showing unit's stay. */
	private static int timer;
	private static int health;
	private static int cursor;

	/**
	 * Builds level l's 3 + l units: hostiles cycle through sprites 0xa0..0xa3 and the middle one
	 * is the hostage. Positions come from a generator seeded with the level, so a level always
	 * plays the same way. The boss is decided when the last unit appears, since bossMode is set
	 * after this call.
	 */
	public static void loadLevel(int l) {
		count = 3 + l;
		units = new int[count];
		spots = new byte[count];
		Random random = new Random(l);
		for (int i = 0; i < count; i++) {
			units[i] = i == count / 2 ? HOSTAGE : 0xa0 + (i & 3);
			spots[i] = (byte)random.nextInt(6);
		}
		next = 0;
		current = -1;
	}

	public static void initLevel(int l) {
		for (int i = 0; i < itemCounts.length; i++) {
			itemCounts[i] = 0;
		}
		GameCanvas.coinCount = 0;
		GameCanvas.lastScore = 0;
		screenKind = 0;
		levelFailed = false;
		health = MAX_HEALTH;
		gameMode = 0;
	}

	/**
	 * Clears the units and positions only. Command 7 calls it before the results screen reads the
	 * counts, screenKind and levelFailed, so those stay.
	 */
	public static void startRound() {
		count = 0;
		next = 0;
		current = -1;
		selectedSlot = -1;
		cursor = 0;
	}

	public static void startGame() {
		gameMode = 1;
		paused = false;
		timer = GAP;
	}

	public static void resumeGame() {
		paused = false;
	}

	/**
	 * Digits 1/3, 4/6 and 7/9 choose the left/right position of rows 0, 1 and 2 directly. The
	 * arrows move the cursor, and fire or digit 5 choose the cursor's position. Nothing is taken
	 * while paused or while a choice waits for pollSelection.
	 */
	public static void handleKey(int key) {
		if (paused || selectedSlot >= 0) {
			return;
		}
		int row = cursor >> 1;
		int side = cursor & 1;
		switch (key) {
			case 1:
				if (row > 0) {
					row--;
				}
				break;
			case 2:
				if (row < 2) {
					row++;
				}
				break;
			case 3:
				side = 0;
				break;
			case 4:
				side = 1;
				break;
			case 7:
			case 15:
				selectedSlot = cursor;
				return;
			default:
				// digit - 1: 0, 3 and 6 are left, 2, 5 and 8 right; 1, 4 and 7 are not positions
				int d = key - 11;
				if (d < 0 || d > 8 || d % 3 == 1) {
					return;
				}
				row = d / 3;
				side = d % 3 / 2;
				selectedSlot = row * 2 + side;
				break;
		}
		cursor = row * 2 + side;
	}

	/**
	 * One frame of play. First the answer to the last message: gameMode 3 ("yes" or "OK",
	 * paused still set) resolves the shot or leads the hostage out; gameMode 2 with paused
	 * cleared ("no" or the timeout) lets the hostile fire. Then a pending choice is answered,
	 * time moves on, and the level end is checked.
	 */
	public static int pollSelection() {
		if (screenKind != 0) {
			return 0;
		}
		if (gameMode == 3) {
			if (unitId == HOSTAGE) {
				itemCounts[3]++;
				unitDone();
			} else {
				itemCounts[1]++;
				hitPoints -= 1 + attackLevel / 3;
				if (shownId == BOSS) {
					itemCounts[12]++;
				}
				if (hitPoints <= 0) {
					itemCounts[0]++;
					GameCanvas.coinCount++;
					unitDone();
				}
			}
			paused = false;
			gameMode = 1;
		} else if (gameMode == 2 && !paused) {
			if (unitId != HOSTAGE) {
				fire();
			}
			unitDone();
			gameMode = 1;
		}
		if (gameMode != 1 || paused) {
			return 0;
		}

		// the choice: the showing unit's position asks its question, any other is a miss
		if (selectedSlot >= 0) {
			if (current >= 0 && spots[current] == selectedSlot) {
				unitId = shownId;
				gameMode = 2;
				GameCanvas.pushMessage(Global.getString(unitId == HOSTAGE ? 104 : 105), unitId);
				return 0;
			}
			itemCounts[10]++;
			selectedSlot = -1;
		}

		timer -= Global.frameTime;
		if (current < 0) {
			if (next < count && timer <= 0) {
				appear();
			}
		} else if (timer <= 0) {
			// a hostile still there when its stay runs out fires; a hostage leaves
			if (shownId != HOSTAGE) {
				fire();
			}
			unitDone();
		}

		if (health <= 0 || (current < 0 && next >= count)) {
			endLevel();
		}
		return 0;
	}

	/**
	 * The next unit shows. Its stay is shorter on a harder difficulty and longer on a position
	 * with a higher level.
	 */
	private static void appear() {
		current = next++;
		shownId = units[current];
		hitPoints = 1;
		if (bossMode && current == count - 1) {
			shownId = BOSS;
			hitPoints = 4;
		}
		int row = spots[current] >> 1;
		int level = (spots[current] & 1) == 0 ? leftSlots[row] : rightSlots[row];
		timer = 2500 - 500 * difficulty + 500 * level;
		itemCounts[2]++;
	}

	private static void unitDone() {
		current = -1;
		timer = GAP;
	}

	private static void fire() {
		health -= Math.max(1, 4 - defenseLevel / 2);
		itemCounts[4]++;
		Global.vibrate(200);
	}

	/**
	 * Scores the level and pushes the closing message. gameMode 1 gives the message a single OK
	 * button; screenKind 3 makes popMessage call setScreen once it is closed.
	 */
	private static void endLevel() {
		levelFailed = health <= 0;
		itemCounts[5] = levelFailed ? 0 : health;
		int score = 0;
		for (int i = 0; i < WEIGHTS.length; i++) {
			score += WEIGHTS[i] * itemCounts[i];
		}
		if (score < 0) {
			score = 0;
		}
		GameCanvas.lastScore = (short)score;
		if (!levelFailed) {
			pointsRemaining = (byte)Math.min(127, pointsRemaining + GameCanvas.coinCount);
			// level 0 is training and keeps no score
			int level = GameCanvas.selectedLevel;
			if (level > 0 && score > highScores[level - 1]) {
				highScores[level - 1] = (short)score;
			}
		}
		gameMode = 1;
		GameCanvas.pushMessage(Global.getString(levelFailed ? 107 : 106), -1);
		screenKind = 3;
	}

	public static void setScreen(byte kind, int unused) {
		screenKind = kind;
		Global.showScreen(7);
	}

	// centre of a position: columns at a quarter and three quarters of the width, rows spread
	// between the health bar and the soft keys
	private static int spotX(int slot) {
		return (slot & 1) == 0 ? Global.screenWidth >> 2 : Global.screenWidth * 3 >> 2;
	}

	private static int spotY(int slot) {
		return 24 + (Global.screenHeight - 36) * ((slot >> 1) * 2 + 1) / 6;
	}

	/**
	 * Paints the scene: the level pack, the six positions, the showing unit, the cursor
	 * (yellow) and the chosen position (red), and the health bar at the top.
	 */
	public static int drawScene() {
		Graphics g = Global.getGraphics();
		g.setClip(0, 0, Global.screenWidth, Global.screenHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, Global.screenWidth, Global.screenHeight);
		Global.drawSprite(0, 0, GameCanvas.levelSprites[GameCanvas.selectedLevel]);
		for (int slot = 0; slot < 6; slot++) {
			Global.drawSprite(spotX(slot) - 14, spotY(slot) - 14, POSITION_SPRITE);
		}
		if (current >= 0) {
			Global.drawSprite(spotX(spots[current]) - 12, spotY(spots[current]) - 12, shownId);
		}
		g.setColor(0xffff00);
		g.drawRect(spotX(cursor) - 16, spotY(cursor) - 16, 31, 31);
		if (selectedSlot >= 0) {
			g.setColor(0xff0000);
			g.drawRect(spotX(selectedSlot) - 18, spotY(selectedSlot) - 18, 35, 35);
		}
		drawHud(Global.screenWidth >> 1, 4, Global.screenWidth >> 1, 8, MAX_HEALTH, health);
		return 0;
	}

	public static void drawBackground(int x, int y, int w, int h, byte style) {
		Graphics g = Global.getGraphics();
		g.setColor(0x1c1d2e);
		g.fillRect(x, y, w, h);
		g.setColor(0x6c709a);
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void drawHud(int cx, int y, int w, int h, int max, int value) {
		Graphics g = Global.getGraphics();
		if (value < 0) {
			value = 0;
		} else if (value > max) {
			value = max;
		}
		int x = cx - (w >> 1);
		g.setColor(0x6c709a);
		g.fillRect(x, y, w * value / max, h);
		g.setColor(0xffffff);
		g.drawRect(x, y, w - 1, h - 1);
	}
}
