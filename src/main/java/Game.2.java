/*
 * Holds the game's shared state as static fields on a Nokia full-screen canvas: stage and load
 * counters, menu and shop cursors, combat numbers, images that start as null, and fixed tables of
 * screen rectangles and numeric ids. Every field is static, so all instances and any thread
 * running this Runnable read and write one shared copy. The static block runs once, when the class
 * is first initialized. It resets further fields of the class and gives its seed arrays their
 * starting contents.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * FullCanvas is Nokia's Canvas subclass that draws over the whole screen, with no softkey command
 * area. The class is final and not abstract, so to satisfy Runnable it must itself provide run().
 */
public final class Game extends FullCanvas implements Runnable {
	private static int[] frameDelays = {0, 1, 2, 4, 3};

	/**
	 * The final modifier only fixes which array this field refers to. The entries can still be
	 * overwritten, and that holds for dataBuffer as well.
	 */
	final static int colorTable[] = { 8, 5, 6 };
	final static int groupBIds[] = { 7 };

	/**
	 * The first three entries repeat colorTable (8, 5, 6) and a fourth entry, 20, follows. The two
	 * arrays are separate objects, so changing one does not change the other.
	 */
	private static int colorTableExt[] = { 8, 5, 6, 20 };
	/**
	 * This array has length zero, as queueIds does. A loop over it runs no times, and any index
	 * into it throws ArrayIndexOutOfBoundsException.
	 */
	private static int colorTableEmpty[] = {  };
	private static int bonusIds[] = { 18, 19 };

	private static boolean paused = false;

	private static int queueIds[] = {};

	static Entry currentPage = null;
	/**
	 * java.util.Vector synchronizes each of its methods. A single add or remove is therefore
	 * atomic across threads, but a check followed by a removal is not.
	 */
	static Vector eventQueue = new Vector();

	private static int loadSubStep = 0;
	static int stage;
	static short bgLayer[] = new short[4];
	private static boolean hasStatus = false;
	static short hudX = -1;
	static short hudY = -1;
	static boolean bossActive = false;
	private static int introStep = -1;
	private static boolean loadFlag = false;
	private static int fadeLevel = 0;
	private static int lastTick = 4;

	private static GameScreen activeDialog = null;
	private static long lastTickMillis = 0L;

	/**
	 * Each of these tables holds two-value rows. Here every row shares the second value 303, and
	 * the first value grows from 21 to 97 to 175.
	 */
	private static short[][] paletteFrames = { { 21, 303 }, { 97, 303 }, { 175, 303 } };
	private static short[][] shadowData = { { 33, 285 }, { 112, 285 }, { 190, 285 } };
	private static short[][] collisionData = { { 23, 239 }, { 52, 239 }, { 184, 239 }, { 213, 239 }, { 213, 219 } };
	/**
	 * This table holds the same values as dataBuffer (1, 3, 7, 9, 0), but as shorts rather than
	 * bytes, and in a separate array.
	 */
	private static short[] colorIndex = { 1, 3, 7, 9, 0 };

	private static int coinCount = 0;
	private static boolean inputLocked = false;
	private static byte menuLevel = 0;

	private static boolean bossDefeated = false;
	private static byte attackType = 0;
	private static byte shieldLevel = 0;
	private static byte itemType = 0;
	private static int bulletCount = 0;

	private static int animTick = 0;
	static int frameIndex = 0;
	private static boolean buying = false;
	static boolean actionDone = false;
	private static boolean isLandscape = false;
	private static byte difficulty = 0;

	private static Image[] backgroundTiles = null;
	private static boolean dialogActive = false;

	private static int animFrame2 = 0;
	private static int animTimer = 0;
	private static int animIndex = 0;

	/**
	 * Only row 0 has entries. Rows 1 and 2 have length zero, so any index into them throws.
	 */
	private static int[][] frameTable = { { -90, -60, -30, 10, 0, 5, 2, 5, 2, 0 }, new int[0], new int[0] };

	private static Image closeImage = null;
	private static Image gameOverImage = null;
	private static Image panelImage = null;
	private static Image dialogImage = null;
	static Image arrowImage = null;
	private static Image cornerImage = null;
	private static Image arrowImage2 = null;
	private static Image imgShop = null;
	private static Image buttonImage = null;

	private static byte attackPhase = 0;
	private static byte jumpPhase = 0;

	private static short costTable[] = { 47, -1, 11, 12, 4, 5 };
	private static byte menuSelection = 0;
	private static short listStart = 10;
	/**
	 * Java runs static field initializers in the order they appear. So listSize is already 10 when
	 * the four arrays below are created, and each gets 10 slots. Assigning listSize later does not
	 * resize those arrays.
	 */
	private static int listSize = 10;
	private static boolean particlesReady = false;

	private static int[] itemIds = new int[listSize];
	private static int[] columnOffsets = new int[listSize];
	private static int[] gridOffsets = new int[listSize];
	private static byte[] itemFlags = new byte[listSize];
	private static boolean inventoryOpen = true;

	/**
	 * Both rows have eight entries, each value repeated twice in a row. Row 0 steps 0, 1, 3, 4 and
	 * skips 2, while row 1 steps 0, 1, 2, 3.
	 */
	private static byte[][] animFrames = {
			{ 0, 0, 1, 1, 3, 3, 4, 4 },
			{ 0, 0, 1, 1, 2, 2, 3, 3 } };
	private static byte animFrame = 0;
	private static int animTick2 = 0;
	private static Actor actorA = null;
	private static Actor actorB = null;
	private static int enemyIndex = 0;
	/**
	 * The values fall from 30 to 0 and then include the negatives -5 and -2, so code reading them
	 * cannot assume they are non-negative.
	 */
	private static int[] enemyHp = { 30, 20, 10, 0, -5, -2, 0 };

	private static int labelCount = 0;

	private static byte buttonIdx = 0;

	private static byte armorLevel = 0;

	private static byte backAction = 0;
	private static boolean showCursor = false;

	private static short gravity = 0;

	private static short cursorRow = 0;

	private static byte heroDir = 0;

	private static Image bannerImage = null;
	static Image overlayImage = null;
	private static Image barImage = null;
	private static Image doorImage = null;
	private static byte doorState = 0;

	private static Image panelImage2 = null;
	private static Image buttonSheet = null;
	private static Image iconSheet = null;

	private static byte cursorRow2 = 0;

	private static byte activeGroupIndex = 0;

	private static int bobOffset = 0;
	private static int bobTimer = 0;
	private static boolean bobDown = false;

	private static byte cursorCol = 0;
	private static byte cursorRow3 = 0;
	private static byte choiceIndex = 0;
	private static byte choiceCount = 0;
	private static int selectedIndex = 0;
	private static byte hitFlag = 0;
	private static byte comboCount2 = 0;
	private static boolean gameOver = false;

	private static int baseHp = 5;
	private static int baseMp = 10;
	private static int baseAtk = 5;
	private static int baseDef = 0;
	private static int arrowCount = 1;

	/**
	 * This table and the five below each have two rows of four ints. Within each table the rows
	 * differ mainly in the first value; here that is 42 against 105, with 115, 25 and 27 shared.
	 */
	private static int[][] hitTable = {
			{ 42, 115, 25, 27 },
			{ 105, 115, 25, 27 }
	};

	private static int[][] damageTable = {
			{ 61, 96, 25, 17 },
			{ 156, 96, 25, 17 }
	};

	private static int[][] menuRectC = {
			{ 67, 99, 25, 20 },
			{ 160, 99, 25, 20 }
	};

	private static int[][] actionKeys = {
			{ 39, 109, 21, 25 },
			{ 111, 109, 21, 25 }
	};

	private static int[][] costTable2 = {
			{ 26, 64, 17, 25 },
			{ 200, 64, 17, 25 }
	};

	private static int[][] menuRectF = {
			{ 92, 154, 27, 25 },
			{ 122, 154, 27, 25 }
	};

	/**
	 * These are five rows of four. The second value is always 258 and the last two are always 20,
	 * while the first value steps by about 29 or 30, from 95 to 212.
	 */
	static int[][] buttonRects = {
			{ 95, 258, 20, 20 },
			{ 124, 258, 20, 20 },
			{ 152, 258, 20, 20 },
			{ 182, 258, 20, 20 },
			{ 212, 258, 20, 20 }
	};

	/**
	 * The last two rows share the first value 220 and differ in the second (239 and 218). Row 3
	 * also breaks the 238 pattern of the first three rows.
	 */
	private static short buttonPos[][] = {
			{ 4, 238 },
			{ 32, 238 },
			{ 190, 238 },
			{ 220, 239 },
			{ 220, 218 }
	};

	final static byte dataBuffer[] = { 1, 3, 7, 9, 0 };

	private static byte barCursor = 0;

	/**
	 * The length is dataBuffer.length << 1, which is 5 * 2 = 10. dataBuffer must be declared above
	 * this line, because a static initializer may not read a field declared later in the text.
	 */
	static short inventory[] = new short[dataBuffer.length << 1];

	private static byte fireKey = 0;

	private static byte cursor = 0;

	private static byte itemSlot = 0;

	private static int animTick3 = 0;
	private static int animFrame3 = 0;

	/**
	 * The ids in these tables form one unbroken run, 51 to 110. itemIds2 holds 51 to 53,
	 * itemLevels 54 to 56, frameDelays2 57 to 65, iconIds 66 to 80, dropTable 81 to 95 and
	 * skillTable 96 to 110.
	 */
	private static int[] itemIds2 = { 51, 52, 53 };
	private static int[] itemLevels = { 54, 55, 56 };

	private static int[][] iconIds = {
			{ 66, 67, 68, 69, 70 },
			{ 71, 72, 73, 74, 75 },
			{ 76, 77, 78, 79, 80 }
	};

	private static int[][] dropTable = {
			{ 81, 82, 83, 84, 85 },
			{ 86, 87, 88, 89, 90 },
			{ 91, 92, 93, 94, 95 }
	};

	private static int[][] skillTable = {
			{ 96, 97, 98, 99, 100 },
			{ 101, 102, 103, 104, 105 },
			{ 106, 107, 108, 109, 110 }
	};

	private static int[] frameDelays2 = { 57, 58, 59, 60, 61, 62, 63, 64, 65 };

	/**
	 * The four rows are the corners of a 24 by 24 grid step: (0,0), (24,0), (0,24) and (24,24).
	 */
	private static byte[][] hitBoxes = { { 0, 0 }, { 24, 0 }, { 0, 24 }, { 24, 24 } };

	private static boolean buyMode = false;
	private static byte buyStep = 0;

	private static int[] bulletSpeeds = { 2, 3, 4, 5 };

	/**
	 * The largest value here, 126, still fits in a byte, whose range ends at 127. Larger values
	 * would need a cast and would wrap to negative numbers.
	 */
	private static byte[][] bulletPatterns = {
			{ 0, 6, 5 },
			{ 0, 30, 5 },
			{ 1, 126, 5 },
			{ 0, 5, 30 },
			{ 1, 126, 30 }
	};

	private static byte eventState = 0;
	private static byte eventFrame = 0;
	private static byte eventPhase = 5;

	private static boolean detailOpen = false;
	static Vector slots = new Vector();

	private static short effectTimer = 0;

	private static byte actionType = 0;

	private static Vector items = new Vector();

	private static Vector bulletList = new Vector();

	private static boolean bossAlive = false;

	/**
	 * These six arrays all have length 4 and run in parallel, so index i in each describes the
	 * same slot. A resize must change all six together.
	 */
	private static short bulletX2[] = new short[4];
	private static int bulletY2[] = new int[4];
	private static byte bulletKind[] = new byte[4];
	private static byte bulletDamage[] = new byte[4];
	private static byte bulletSpeed[] = new byte[4];
	private static byte bulletTimer[] = new byte[4];

	private static int kills = 0;
	private static boolean bossAwake = false;
	private static boolean bonusPending = false;

	private static Image imgBossBar = null;

	/**
	 * Each row's second value is the previous row's second value plus its fourth: 0+13=13,
	 * 13+13=26, 26+13=39, 39+13=52, 52+11=63. Changing one row's fourth value therefore shifts
	 * every row below it.
	 */
	private static short[][] doorRects = {
			{ 0, 0, 48, 13 },
			{ 0, 13, 25, 13 },
			{ 0, 26, 25, 13 },
			{ 0, 39, 25, 13 },
			{ 0, 52, 38, 11 },
			{ 0, 63, 16, 14 }
	};

	private static short[][] buttonRects2 = {
			{ 0, 0, 41 },
			{ 0, 11, 21 },
			{ 0, 44, 21 },
			{ 21, 55, 21 },
			{ 0, 99, 21 },
			{ 0, 77, 11 },
			{ 0, 143, 31 },
			{ 0, 154, 21 },
			{ 0, 165, 21 },
			{ 21, 11, 21 },
			{ 21, 22, 21 },
			{ 21, 33, 21 },
			{ 21, 44, 21 }
	};

	/**
	 * The second value steps by 11 (0, 11, 22, 33, 44), which equals every row's fourth value, so
	 * the rows stack with no gaps.
	 */
	private static byte[][] crateData = {
			{ 0, 0, 22, 11 },
			{ 0, 11, 22, 11 },
			{ 0, 22, 22, 11 },
			{ 0, 33, 22, 11 },
			{ 0, 44, 22, 11 }
	};

	/**
	 * In MIDP, Font.getFont(0, 0, 8) asks for FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
	 */
	private static Font font = Font.getFont(0, 0, 8);
	private static boolean fontReady = true;

	private static int keyQueue[] = new int[6];

	static int menuX = 0;
	static int menuY = 1;
	static int menuWidth = 2;
	static int menuHeight = 3;

	/**
	 * None of these six ints is final, so any code can reassign them. buttonWidth and buttonHeight
	 * take the same values, 0 and 1, as menuX and menuY.
	 */
	static int buttonX = 4;
	static int buttonY = 5;

	static int buttonWidth = 0;

	private static int buttonHeight = 1;

	/**
	 * These two rows are identical to the touchZones rows tagged -6 and -7 in the static block.
	 */
	private static int dialogLayout[][] = {
			{ 200, 260, 100, 100 },
			{ 340, 260, 100, 100 }
	};

	/**
	 * The last row is an empty initializer, so it has length zero and any index into it throws.
	 */
	private static int[][] hitBoxes2 = {
			{ 0, 290, 54, 33 },
			{ 185, 290, 54, 33 },
			{ 2, 304, 55, 14 },
			{ 183, 304, 55, 14 },
			{ 38, 242, 27, 16 },
			{ 174, 242, 26, 16 },
			{ 3, 284, 55, 32 },
			{ 180, 284, 55, 32 },
			{}
	};

	private static byte levelBytes[] = { 1, 11, 16, 16, 10, 10 };

	private static int levelCosts[] = { 14, 15, 9 };

	static boolean fxEnabled = false;

	static boolean hasRightActor = false;

	static boolean showQuit = false;
	static boolean keyboardEnabled = false;

	// Currently playing background music
	private static int currentMusic = -1;

	/**
	 * This is an MMAPI Player and it starts as null. Any code that reaches it before one is
	 * created must handle that case.
	 */
	private static Player musicPlayer = null;

	private static String mapPaths[] = {
			"/g",
			"/game_menu",
			"/g",
			"/g",
			"/lv4",
			"/lv4",
			"/lv4",
			"/lv4",
			"/lv4"
	};

	private static int menuCount = 2;

	static int loadStep = 0;

	/**
	 * This table and dialogTexts below each have 14 rows: row 0 is empty and rows 1 to 13 hold one
	 * file name each. mapTileCounts also has 14 entries, so one index k lines up across all three.
	 */
	private static String backgroundNames[][] = {
			{},
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" },
			{ "map_back_1.img" }
	};

	private static String dialogTexts[][] = {
			{},
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" },
			{ "map_Front_1.img" }
	};

	private static int mapTileCounts[] = { 11, 10, 7, 7, 5, 15, 11, 10, 7, 6, 5, 3, 2, 1 };

	private static int frameIndex2 = 0;

	private static int randomState = 0;
	/**
	 * When created with no seed, java.util.Random gets a different seed on each run, so its
	 * sequence differs from run to run.
	 */
	private static Random random = new Random();

	private static int menuPage = 0;

	private static int damageFlash = 0;
	private static int comboTimer = 0;
	private static int burstTimer = 0;
	private static int blinkTimer2 = 0;

	private static int fadeMax = 1;
	private static int fadeDelay = 14;
	private static int difficulty2 = 1;
	private static int nextDelay = 1;
	private static int fadeStage = 0;

	/**
	 * This table has 14 entries, the same count as pathTable below, and its last two entries are
	 * both 13.
	 */
	private static int[] glowTable = {
			1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 13
	};

	/**
	 * The 14 points walk the edge of a 100 by 75 rectangle in steps of 25. They go right along the
	 * top, then down, left and back up. One step past (0,25) returns to (0,0), so the sequence can
	 * wrap.
	 */
	private static int[][] pathTable = {
			{ 0, 0 },
			{ 25, 0 },
			{ 50, 0 },
			{ 75, 0 },
			{ 100, 0 },
			{ 100, 25 },
			{ 100, 50 },
			{ 100, 75 },
			{ 75, 75 },
			{ 50, 75 },
			{ 25, 75 },
			{ 0, 75 },
			{ 0, 50 },
			{ 0, 25 }
	};

	private static Image emblemImage = null;
	private static Image confirmImage = null;
	private static Image bannerBack = null;

	private static Image cardImage = null;
	private static Image imgArrow = null;
	private static Image badgeImage = null;
	private static Image checkImage = null;

	private static int bannerTimer = 0;
	private static boolean bannerShown = false;
	private static boolean closeDone = false;

	static boolean exiting = false;
	private static boolean exitDone = false;
	private static int menuState = -1;

	private static int bounceOffset = 0;
	private static int animTick4 = 0;
	private static boolean bounceUp = false;
	private static int cursorIndex = 0;

	static {
		// Font.getFont(0, 1, 16) asks for FACE_SYSTEM, STYLE_BOLD and SIZE_LARGE. The returned
		// Font is not stored.
		Font.getFont(0, 1, 16);

		// Tables built here but never kept
		String[] prompts = {
				"连接中，请稍后",
				"连接成功",
				"连接失败",
				"输入信息有误",
				"确定退出游戏？",
				" 是否开启声音？",
				"返回主菜单？"
		};
		// These six rectangles form two columns, at x 440 and x 550, across three rows, at y 89,
		// 170 and 250. The same rectangles reappear as the last six rows of touchZones.
		int[][] sideButtonRects = { { 440, 89, 112, 80 }, { 440, 170, 112, 80 }, { 440, 250, 112, 80 },
				{ 550, 89, 112, 80 }, { 550, 170, 112, 80 }, { 550, 250, 112, 80 } };
		int[][] zoneRectsA = { { 0, 0, 50, 58 }, { 0, 58, 38, 98 } };
		int[][] zoneRectsB = { { 150, 0, 50, 60 }, { 150, 60, 40, 99 } };
		int[][] zoneRectsC = { { 60, 0, 82, 211 }, { 50, 40, 100, 130 }, { 40, 60, 120, 90 } };
		int[][] zoneRectsD = { { 60, 210, 80, 150 }, { 40, 290, 120, 70 }, { 2, 314, 193, 47 } };
		int[][] zoneRectsE = { { 0, 170, 60, 100 }, { 0, 247, 40, 53 } };
		int[][] zoneRectsF = { { 140, 170, 60, 100 }, { 168, 275, 32, 37 } };
		int[][] arrowRects = { { 78, 86, 48, 32 }, { 78, 245, 48, 32 }, { 21, 157, 32, 48 }, { 158, 157, 32, 48 } };
		// Rows 1 to 10 repeat zoneRectsC, zoneRectsD, zoneRectsE and zoneRectsF in order, with a
		// fifth value added. That fifth value is shared within each group: -1 for C, -2 for D, -3
		// for E and -4 for F. The next two rows match dialogLayout.
		int[][] touchZones = {
				{ 60, 0, 82, 211, -1 },
				{ 50, 40, 100, 130, -1 },
				{ 40, 60, 120, 90, -1 },
				{ 60, 210, 80, 150, -2 },
				{ 40, 290, 120, 70, -2 },
				{ 2, 314, 193, 47, -2 },
				{ 0, 170, 60, 100, -3 },
				{ 0, 247, 40, 53, -3 },
				{ 140, 170, 60, 100, -4 },
				{ 168, 275, 32, 37, -4 },
				{ 200, 260, 100, 100, -6 },
				{ 340, 260, 100, 100, -7 },
				{ 440, 250, 112, 80, 49 },
				{ 550, 250, 112, 80, 51 },
				{ 550, 170, 112, 80, 53 },
				{ 440, 89, 112, 80, 55 },
				{ 440, 170, 112, 80, 57 },
				{ 550, 89, 112, 80, 48 }
		};
		int[][] spotRects = { { 41, 107, 28, 48 }, { 77, 109, 36, 41 }, { 119, 82, 53, 40 }, { 183, 197, 36, 38 } };
		byte[] padBytes = { 16, 10, 5, 0 };
		int[][] markerPoints = { { 128, 150 }, { 200, 190 }, { 55, 220 } };
		String[] backgroundPaths = { "/background1_1", "/background1_2", "/background2_1", "/background2_2",
				"/wuli_32x32" };
		// Both list tables space their rows 22 apart: 116, 138 and so on in the first, 106, 128
		// and so on in the second. The first has five rows and the second six.
		int[][] listRectsA = { { 77, 116, 90, 17 }, { 77, 138, 90, 17 }, { 77, 160, 90, 17 }, { 77, 182, 90, 17 },
				{ 77, 204, 90, 17 } };
		int[][] listRectsB = { { 77, 106, 90, 17 }, { 77, 128, 90, 17 }, { 77, 150, 90, 17 }, { 77, 172, 90, 17 },
				{ 77, 194, 90, 17 }, { 77, 216, 90, 17 } };

		// These assignments run once, during class initialization, after every field initializer
		// above this block in the text.
		itemPage = 0;
		closeAnim = 0;
		exitAnim = 0;
		blinkOffset = 0;
		blinkTick = 0;
		cursorDir = false;
		imageThemeName = null;
		imageThemeIcon = null;
		gemImage = null;
		int[] orderA = { 0, 1, 2, 3, 4, 5, 6 };
		int[] orderB = { 0, 1, 2, 3, 4, 5, 6 };
		cursorPos2 = 0;
		drawState = 0;
		loadSlot = 0;
		slideOffset = 0;
		hintIndex = 0;
		blinkOn = false;
		effectVolume = 0;
		cameraZoom = 18;
		cursorX = 0;
		cursorY = 0;
		menuIndex2 = 0;
		// Each X array below is paired with a Y-style array. The first holds small indices (0, 1,
		// 2, ...) and the second mostly holds values from 119 to 129, ending in 123.
		arrowXs0 = new int[] { 0, 1, 2, 3, 4 };
		arrowYs0 = new int[] { 120, 119, 121, 122, 123 };
		arrowXs1 = new int[] { 0, 1, 2 };
		arrowYs1 = new int[] { 119, 122, 123 };
		arrowXs2 = new int[] { 0, 1, 2 };
		arrowYs2 = new int[] { 119, 122, 123 };
		cellX = new int[] { 0, 1, 2 };
		cellY = new int[] { 119, 124, 123 };
		cellStates = new int[] { 0, 1, 2 };
		cellCounts = new int[] { 119, 124, 123 };
		cellTimers = new int[] { 0, 1, 2 };
		cellTypes = new int[] { 119, 124, 123 };
		bowXs0 = new int[] { 0, 1, 2 };
		bowYs0 = new int[] { 119, 125, 123 };
		bowXs1 = new int[] { 0, 1, 2 };
		bowYs1 = new int[] { 119, 125, 123 };
		bowXs2 = new int[] { 0, 1, 2 };
		bowYs2 = new int[] { 119, 125, 123 };
		altCursorX = new int[] { 0, 1, 2 };
		altCursorY = new int[] { 119, 123 };
		cellPhases = new int[] { 0, 1 };
		cellGroups = new int[] { 119, 123 };
		cellOwners = new int[] { 0, 1, 2 };
		cellTargets = new int[] { 119, 126, 123 };
		cellLinks = new int[] { 0, 1, 2 };
		cellRanks = new int[] { 119, 126, 123 };
		arrowXs = new int[] { 0, 1, 2 };
		arrowYs = new int[] { 127, 128, 123 };
		altArrowXs = new int[] { 0, 1 };
		altArrowYs = new int[] { 129, 123 };
		int[] indexSeq = { 0, 1, 2 };
		int[] iconSeq = { 119, 124, 123 };
		gridState = 0;
		confirmed = false;
		gridPhase = 0;
		actionLocked = false;
		cancelLocked = false;
		gaugeLevel = 1;
		gridMode = 10;
		gridFrame = 0;
		gridReady = false;
		busy2 = false;
		buying2 = false;
		cost = 0;
		gridFlipped = false;
		buyQuantity = 1;
		gridTheme = 99;
		countB = 1;
		countC = 0;
		gridPaused = false;
		gridScore = 1;
		gridEnded = false;
		gridChoice = 0;
		String[] shopTabs = { "药", "装", "材" };
		// gridLabels has three entries, the same count as the three tabs in the local shopTabs
		// array just above.
		gridLabels = new String[] { "购买金钱", "双倍经验", "人物升级" };
		// gridCount2 starts at -1 rather than 0, unlike the other counters set in this block.
		gridCount2 = -1;
	}
}
