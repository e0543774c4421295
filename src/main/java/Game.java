/*
 * Holds the state of a full-screen MIDP canvas that is also a Runnable, so the display can paint
 * the same object that a thread drives. Almost every field is static, so each value is shared by
 * all instances and lasts as long as the class stays loaded. Only a few fields belong to one
 * canvas object, such as the repaint and frame counters, the running flag, the sleep time and the
 * buffer images. The state is made of images, int, short, byte and char arrays, Vectors, a media
 * Player, a Random and a DataInputStream. Apart from one table, every field starts at its Java
 * default of 0, false or null until something assigns it.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Being final, the class cannot be subclassed. Extending FullCanvas gives it the whole screen with
 * no standard soft-key area. Implementing Runnable means the class must define run so that a
 * Thread can execute it.
 */
public final class Game extends FullCanvas implements Runnable {

    /**
     * This is the only field given contents at declaration. It has six ints, so valid indexes are
     * 0 to 5, and any other index throws ArrayIndexOutOfBoundsException.
     */
    private static int[] stepTable = {13, 10, 12, 14, 17, 19};
    /**
     * This reference is null until assigned, so indexing it earlier throws NullPointerException.
     * The same holds for every array and image field below that has no initializer.
     */
    private static int[] frameDelays;
    /**
     * As a blank static final, the language requires exactly one assignment in a static
     * initializer of this class. After that the reference cannot change, but the elements of the
     * array can still be written.
     */
    static final int[] colorTable;
    /**
     * The same blank-final rule as colorTable applies here. The array identity is fixed once class
     * initialization ends.
     */
    static final int[] groupBIds;
    private static int[] rowOffsets;
    private static int[] colOffsets;
    private static int[] bonusIds;
    /**
     * A static boolean starts false, so the canvas begins unpaused until this is set.
     */
    private static boolean paused;
    private static int[] queueIds;
    static Entry currentPage;
    /**
     * java.util.Vector synchronizes each of its methods, so a single add or remove is atomic even
     * if the canvas thread and the event thread both touch this queue. A check followed by a
     * remove, however, is not atomic as a pair.
     */
    static Vector eventQueue;
    private static int loadSubStep;
    /**
     * This starts false and stays false until explicitly set.
     */
    static boolean loaded;
    private static String[] gliPaths;
    /**
     * As a byte it can only hold -128 to 127, so any value stored here must fit that range or it
     * wraps.
     */
    static byte gameState2;
    public static Image[] images;
    static MeshData[] sprites;
    /**
     * Java bytes are signed, so a stored value above 127 reads back negative. Reading it as
     * unsigned needs a mask with 0xFF.
     */
    static byte[] chunkData;
    static int[] mapRows;
    /**
     * Each element is a 16-bit short from -32768 to 32767. Larger coordinates or sizes wrap when
     * narrowed into it.
     */
    static short[] recordRects;
    private static int logoCount;
    static Actor[] sprites2;
    static short[] enemyData;
    private static short[] itemData;
    static int score;
    private static int lives;
    private static short[] levelData;
    private static int levelIndex;
    private static int[] spawnTimers;
    private static int cameraX;
    private static int cameraY;
    private static short[] bulletData;
    private static byte[] byteTableA;
    /**
     * A short[][] is an array of separate row arrays, so rows can differ in length and any single
     * row can be null.
     */
    private static short[][] animTable;
    /**
     * This has three levels of byte arrays. Each level is allocated separately and can be jagged,
     * so the length of one inner array says nothing about the others.
     */
    static byte[][][] mapData;
    static int mapCols;
    static int mapIndexB;
    static int viewportH;
    static int stage;
    static Actor activeMenu;
    private static boolean scrolling;
    private static int scrollX;
    private static int scrollY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    static int cameraX2;
    static int cameraY2;
    static short[] bgLayer;
    private static int bgOffsetX;
    private static int bgOffsetY;
    private static boolean bgDirty;
    private static int bgFrame;
    /**
     * This is null until allocated, and its length is fixed once created.
     */
    static int[] counters;
    /**
     * hudX and hudY are shorts, so arithmetic on them is done in int and must be cast back before
     * storing.
     */
    static short hudX;
    static short hudY;
    static boolean bossActive;
    static int bossHp;
    static int subMode;
    static short[] dataShorts;
    private static int dialogOpen;
    private static int dialogLine;
    private static boolean dialogWaiting;
    private static int dialogTimer;
    private static int dialogPage;
    static boolean soundOn;
    private static Ticker ticker;
    /**
     * As a long it holds values beyond the int range. Subtracting two such values gives an elapsed
     * amount without overflow for any realistic span.
     */
    private static long lastTickTime;
    private static long startTime;
    static Image background;
    static byte gridX;
    static byte colCount;
    static Image coinImage;
    static byte coinFrame;
    static byte coinState;
    static Image enemyImage;
    static byte enemyFrame;
    static byte enemyState;
    static short bulletX;
    static short bulletY;
    static Image panelImage;
    static Image overlayImage;
    static Image bgImage;
    static byte bossFrame;
    static byte bossState;
    private static short[][] pathPoints;
    private static short[][] pathSegments;
    private static short[][] pathTargets;
    private static short[] pathLengths;
    static Image cursorImage;
    private static Image pointerImage;
    private static byte pointerFrame;
    private static byte pointerState;
    private static Image markerImage;
    private static Image markerShadow;
    private static byte markerFrame;
    private static byte markerState;
    static Image[] digitImages;
    private static AnimationPlayer selectionAnim;
    static Image[] explosionImages;
    static boolean showFlag;
    private static int flagTimer;
    private static byte flagIndex;
    private static boolean flagBlink;
    /**
     * Unlike nearly every field around it, this is an instance field. Each canvas object has its
     * own copy, starting at 0.
     */
    private int repaintCount;
    private static boolean inputLocked;
    private static byte inputDelay;
    private static boolean keyHeld;
    private static byte keyRepeat;
    private static byte lastKey;
    private static byte pendingKey;
    /**
     * An int has 32 bits, so a bitmask kept here can hold at most 32 independent flags.
     */
    private static int keyStates;
    private static int keyPressedMask;
    static int gameState;
    private static int nextState;
    private static byte stateStep;
    /**
     * Only one static Graphics reference exists, so every instance that draws through this field
     * shares whatever target it last pointed at.
     */
    static Graphics screenGraphics;
    static int frameIndex;
    /**
     * Like repaintCount, this is per instance rather than shared.
     */
    private int frameCounter;
    /**
     * This is an instance boolean starting false. It is separate from the static interrupted flag
     * below, which all instances share.
     */
    private boolean running;
    private static boolean interrupted;
    static boolean actionDone;
    /**
     * This is an instance int that starts at 0 until assigned.
     */
    private int sleepTime;
    private static boolean shaking;
    private static byte shakeAmount;
    /**
     * This per-instance array of images is null until allocated. Each element is null until an
     * Image is stored.
     */
    private Image[] bufferImages;
    private static short shakeTimer;
    private static boolean flashing;
    private static short flashTimer;
    private static Image[] flashImages;
    private static boolean fading;
    private static int fadeLevel;
    private static int fadeStep;
    private static int fadeColor;
    private static int[][] fadePalette;
    private static Image titleImage;
    private static Image logoImage;
    private static Image splashImage;
    private static Image menuImage;
    static Image arrowImage;
    private static Image buttonImage;
    private static Image selectedButtonImage;
    private static Image borderImage;
    private static Image cornerImage;
    private int menuScroll;
    private static byte menuSelection;
    private static byte menuItemCount;
    private static short[] menuItems;
    private static byte menuPage;
    private int menuOffset;
    private static short menuTextId;
    private static int menuAnimTimer;
    private static boolean menuOpening;
    private static int[] tileXs;
    private static int[] tileYs;
    private static int[] tileTypes;
    private static byte[] tileFlags;
    private static boolean tilesReady;
    private static byte[][] collisionMap;
    private static byte collisionLayer;
    private static int collisionCount;
    private static Actor leftActor;
    private static Actor rightActor;
    private static int actorTurn;
    private boolean actorMoving;
    private static int[] actorOrder;
    private boolean actorSelected;
    private boolean targetSelected;
    /**
     * This String array is per instance and null until created. Its elements start null, not
     * empty.
     */
    private String[] messageLines;
    private static int messageIndex;
    private boolean messageShown;
    private static byte battleMode;
    private static byte battlePhase;
    private static short battleTimer;
    private static byte attackType;
    private static byte attackFrame;
    private static byte defenseType;
    private static byte defenseFrame;
    /**
     * damageValues and damageTimers are per-instance short arrays. They hold values only up to
     * 32767.
     */
    private short[] damageValues;
    private short[] damageTimers;
    private static byte damageCount;
    private static boolean criticalHit;
    private static short attackPower;
    private static short defensePower;
    private static byte turnCount;
    private byte turnPhase;
    private static Image battleBackground;
    static Image frameImage;
    private static Image hpBarImage;
    private static Image mpBarImage;
    private static byte barStyle;
    private static Image iconSheet;
    private static Image statusImage;
    private static Image effectImage;
    private static AnimationPlayer[] effectAnims;
    private static AnimationPlayer[] hitAnims;
    private static byte effectIndex;
    private static byte hitIndex;
    private static int effectX;
    private static int effectY;
    private static boolean effectActive;
    private static byte moveDirX;
    private static byte moveDirY;
    private static byte moveSpeed;
    private static byte moveStep;
    private static int moveDistance;
    private static byte facing;
    private static byte nextFacing;
    private static boolean moving;
    private static int targetX;
    private static int targetY;
    private static int originX;
    private static int originY;
    private static int travelTime;
    private static int[][] enemyStats;
    private static int[][] itemStats;
    private static int[][] skillStats;
    private static int[][] weaponStats;
    private static int[][] armorStats;
    private static int[][] shopStock;
    static int[][] buttonRects;
    private static short[][] questData;
    /**
     * This follows the same blank-final rule as colorTable. It must be assigned once in a static
     * initializer, and after that only its contents can change.
     */
    static final byte[] dataBuffer;
    private static byte questStage;
    /**
     * This is a static short array, so inventory entries are limited to the 16-bit signed range.
     */
    static short[] inventory;
    private static byte inventoryCursor;
    private static byte inventoryScroll;
    private static byte inventoryTab;
    private static int gold;
    private static int experience;
    private int[] statBonuses;
    private static int[] baseStats;
    private static int[] currentStats;
    private static int[][] levelTable;
    private static int[][] growthTable;
    private static int[][] rewardTable;
    private static int[] equipment;
    private static byte[][] skillTrees;
    private byte skillCursor;
    private static boolean skillMenuOpen;
    private static byte skillPoints;
    private static int[] skillLevels;
    private static byte[][] dialogScripts;
    private static short scriptPos;
    private static byte scriptSpeaker;
    private static byte scriptChoice;
    private static byte scriptChoiceCount;
    private static boolean scriptRunning;
    /**
     * As with eventQueue, each Vector call on this field is individually synchronized.
     */
    static Vector slots;
    static AnimationPlayer cursorSprite;
    private static short npcId;
    private static byte npcMood;
    private static Vector pendingEvents;
    private static Vector finishedEvents;
    private static boolean eventsLocked;
    /**
     * An array of references: allocating it creates only null slots, and each Hero must be stored
     * separately before use.
     */
    static Hero[] players;
    private static short[] playerFlags;
    private static int[] playerScores;
    private static byte[] partyOrder;
    private static byte[] partyLevels;
    private static byte[] partyClasses;
    private static byte[] partyStatus;
    private static int partyX;
    private static int partyY;
    private static boolean partyVisible;
    private static boolean partyBusy;
    private static int partySize;
    private static Image portraitFrame;
    private static Image[] portraits;
    private static byte portraitIndex;
    private static byte portraitCount;
    private static Image[] weaponIcons;
    private static Image[] armorIcons;
    private static Image shieldImage;
    private static Image helmetImage;
    static Image[] iconImages;
    private static Image[] skillIcons;
    private static Image[] statusIcons;
    private static byte iconRow;
    private static byte iconColumn;
    private static Image[] mapIcons;
    private static byte mapIconIndex;
    private static Image worldMapImage;
    private static Image[] townImages;
    static Image cloudImage;
    private static byte cloudX;
    private static byte cloudY;
    private static Image skyImage;
    private static Image groundImage;
    private static Image waterImage;
    private static short[][] waterWaves;
    private static Image treeImage;
    static Image digitSheet;
    private static Image houseImage;
    private static Image doorImage;
    private static Image chestImage;
    private static Image keyImage;
    private static Image gateImage;
    private static short[][] doorPositions;
    private static Image[] npcImages;
    private static Image[] monsterImages;
    private static byte npcFrame;
    private static byte monsterFrame;
    private static Image bubbleImage;
    private static Image shadowImage;
    private static byte[][] spriteFrames;
    private static Image[] fontImages;
    private static byte fontHeight;
    private static byte fontSpacing;
    private static Image fontImage;
    /**
     * A single javax.microedition.lcdui.Font is kept in a static field and shared by every
     * instance.
     */
    private static Font systemFont;
    private static boolean useSystemFont;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textColor;
    private static int textScroll;
    private static int textLength;
    private static int[] lineBreaks;
    private static int lineCount;
    private static int lineIndex;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int buttonX;
    static int buttonY;
    static int buttonWidth;
    private static int tableRows;
    private static int[][] tableCells;
    private static int tableColumns;
    private static int tableCursor;
    private static int[][] listEntries;
    private static byte[] listFlags;
    private static int listSize;
    private static byte[] resourceBytes;
    private static int resourceLength;
    private static String[] texts;
    private static byte[] textLengths;
    private static int[] textOffsets;
    static boolean fxEnabled;
    static boolean hasRightActor;
    static boolean showQuit;
    static boolean keyboardEnabled;
    private static int textLanguage;
    private static int textCount;
    private static short[][] textIndices;
    /**
     * char is an unsigned 16-bit type from 0 to 65535. glyphs and altGlyphs are jagged three-level
     * arrays of such values.
     */
    static char[][][] glyphs;
    static char[][][] altGlyphs;
    /**
     * DataInputStream reads multi-byte values such as readShort and readInt in big-endian order.
     * It throws EOFException when the stream ends before a full value is read.
     */
    private static DataInputStream dataInput;
    private static int dataPosition;
    /**
     * A javax.microedition.media Player moves through the UNREALIZED, REALIZED, PREFETCHED and
     * STARTED states. Once closed it cannot be reused, so a new one must be created.
     */
    private static Player musicPlayer;
    private static String[] soundFiles;
    private static int currentSound;
    private int[][] soundQueue;
    private static String[][] menuTexts;
    static int[] tileCols;
    static int[] goldTable;
    static byte[][] mapTiles;
    private static int[] saveSlots;
    private static int[] saveData;
    private static boolean saveExists;
    private static int saveIndex;
    private static int highScore;
    private static int playTime;
    private static int bestTime;
    static int loadStep;
    private static Image[] loadingImages;
    private static Image[] tutorialImages;
    private static String[][] helpTexts;
    private static String[][] aboutTexts;
    private static int[] helpPages;
    private static int helpPage;
    /**
     * This is a per-instance int array, separate from the static seed and random fields that
     * follow.
     */
    private int[] randomSeeds;
    private static int seed;
    /**
     * A java.util.Random created with a given seed always yields the same sequence, so runs can
     * repeat if the seed is repeated.
     */
    private static Random random;
    private static int randomValue;
    /**
     * vibrating and lightOn are per-instance booleans that both start false.
     */
    private boolean vibrating;
    private boolean lightOn;
    private static int weatherType;
    private static int weatherTimer;
    private static int windX;
    private static int windY;
    private static int rainCount;
    private static int snowCount;
    private static int lightningTimer;
    private static int lightningX;
    private static int lightningY;
    private static int[] rainDrops;
    private static int[][] snowFlakes;
    private static Image rainImage;
    private static Image snowImage;
    private static Image lightningImage;
    private static Image fogImage;
    private static Image sunImage;
    private static Image moonImage;
    private static Image starImage;
    private static int dayTime;
    /**
     * This is an instance field, whereas dayTime just above is shared by all instances.
     */
    private boolean nightMode;
    private static boolean sleeping;
    private static boolean resting;
    static boolean exiting;
    private static boolean confirmOpen;
    private static int confirmChoice;
    private static int confirmTimer;
    private static int confirmAction;
    private static boolean tradeOpen;
    private static int tradeCursor;
    private static int tradeScroll;
    private static int tradePrice;
    private static int tradeAmount;
    private static int tradeItem;
    private static int tradeMode;
    private static boolean tradeDone;
    private static Image shopImage;
    private static Image priceImage;
    private static Image coinIcon;
    private static byte shopFrame;
    private static byte shopState;
    private static byte shopTab;
    private static int shopTimer;
    private static int shopDelay;
    private static boolean shopClosing;
    /**
     * This byte is per instance, unlike the static shop fields before it.
     */
    private byte shopMessage;
    static int effectVolume;
    private static int musicVolume;
    private static int musicTrack;
    private static int musicLoop;
    private static int musicTimer;
    private static int[] soundIds;
    private static int[] soundLengths;
    private static int[] soundPriorities;
    private static int[] soundDelays;
    private static int[] soundVolumes;
    private static int[] animStarts;
    private static int[] animEnds;
    private static int[] animSpeeds;
    private static int[] animLoops;
    private static int[] animOffsetsX;
    private static int[] animOffsetsY;
    private static int[] spawnXs;
    private static int[] spawnYs;
    private static int[] spawnTypes;
    private static int[] spawnDelays;
    private static int[] spawnCounts;
    private static int[] waveSizes;
    private static int[] waveTimers;
    private static int[] waveBosses;
    private static int[] dropTypes;
    private static int[] dropChances;
    private static int[] dropAmounts;
    private static int[] questIds;
    private static int[] questTargets;
    private static int[] questRewards;
    private static int[] questProgress;
    private static int[] achievementIds;
    private static int[] achievementFlags;
    private static int[] trophyScores;
    private static int[] unlockFlags;
    /**
     * As a byte, this step counter wraps from 127 to -128 if it is only ever incremented.
     */
    private static byte cheatStep;
    private static boolean cheatActive;
    private static byte tipIndex;
    private static boolean tipShown;
    private static boolean tipPending;
    private static byte softKeyLeft;
    private static byte softKeyRight;
    private static byte softKeyCenter;
    private static boolean leftSoftKeyOn;
    private static boolean rightSoftKeyOn;
    private static boolean centerSoftKeyOn;
    private static int softKeyTimer;
    private static boolean demoMode;
    private static byte demoStep;
    private static byte demoAction;
    private static byte demoDelay;
    private static byte demoLoop;
    private static boolean endingShown;
    private static int endingTimer;
    private static boolean creditsShown;
    private static byte creditsPage;
    private static String[] creditLines;
    /**
     * This is an instance int, so each canvas keeps its own value starting at 0.
     */
    private int creditsScroll;
    /**
     * This is the last static int, and like the others it is 0 once the class is initialized.
     */
    private static int creditsSpeed;
}
