import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main canvas of the game: holds the shared sprites, layout constants, text tables and state
 * fields, and runs the game loop as a Runnable.
 */
public class CatBubbleGame extends BaseCanvas implements Runnable {

	public static final int BUTTON_COUNT = 5;

	PackLoader loader = null;

	/**
	 * Table of 49 weights, indexed 0 to 48. The first entry, 98, is far larger than the rest, so
	 * any draw weighted by these values favours index 0.
	 */
	public final int[] blockWeights = {
			98, 25, 2, 11, 13, 1, 23, 6, 2, 10, 10, 1, 7, 12, 1, 1, 1, 12, 1, 1, 5, 15, 24, 7, 22, 13, 21, 20,
			10, 10, 7, 5, 2, 9, 7, 5, 1, 10, 7, 12, 8, 8, 12, 19, 28, 8, 7, 32, 9
	};

	/**
	 * Final but not assigned here, so every constructor must set it exactly once before it is
	 * read.
	 */
	public final int gridSize;

	Graphics graphics;

	Cell[][] cells;

	public int boardColumns;

	public int boardRows;

	public int boardOffset;

	/**
	 * 1048575 is 2^20 - 1, so this mask has the low twenty bits set. AND-ing with it keeps bits 0
	 * to 19 and clears everything above.
	 */
	public static final int FULL_MASK = 1048575;

	public int stageIndex;

	public static final int MAX_STAGE = 101;

	public Image backgroundImage;

	public Sprite[] bubbles;

	public Sprite[] catSprites;

	public Sprite[] titleSprites;

	public Sprite[] bombSprites;

	public Sprite[] bombSprites2;

	public Sprite[] arrowSprites;

	public Sprite[] bagSprites;

	public Sprite[] cakeSprites;

	public Sprite catSprite;

	public Sprite[] ballSprites;

	public Sprite[] mouseSprites;

	public Sprite[] flagSprites;

	public Sprite[] fishSprites;

	public Sprite[] coinFrameSprites;

	public Sprite[] iconSprites;

	public Sprite playerSprite;

	public Sprite[] lineSprites;

	public Sprite[] slotSprites;

	public Sprite bossSprite;

	public Sprite[] flowerSprites;

	public Sprite[] coinSprites;

	public Sprite[] bridgeSprites;

	public Sprite[] doorSprites;

	public Sprite[] miscSprites;

	public Sprite[] ballSprites2;

	public Sprite[] boxSprites;

	public Sprite[] ropeSprites;

	public Sprite[] borderSprites;

	public Sprite[] edgeSprites;

	public static final int STEP_COUNT = 8;

	/**
	 * Has STEP_COUNT (8) entries, the same length as levelStepDeltas. An index into either table
	 * must stay below 8.
	 */
	public static final int[] levelStepOffsets = {
			0, 1, 2, 1, 3, 4, 5, 6
	};

	/**
	 * Pairs entry by entry with levelStepOffsets. The deltas grow from -4 to -24 and stay at -24
	 * from the fifth step on.
	 */
	public static final int[] levelStepDeltas = {
			-4, -8, -12, -16, -24, -24, -24, -24
	};

	public int bonusCount;

	public int bonusTimer;

	public int comboCount;

	public int comboTimer;

	public Sprite[] minigameSprites;

	/**
	 * Each INDEX_n constant equals n, so renaming them never changes any value.
	 */
	public static final int INDEX_0 = 0;

	public static final int INDEX_1 = 1;

	public static final int INDEX_2 = 2;

	public static final int INDEX_3 = 3;

	public static final int INDEX_4 = 4;

	public static final int INDEX_5 = 5;

	public static final int INDEX_6 = 6;

	public static final int INDEX_7 = 7;

	public static final int INDEX_8 = 8;

	public static final int INDEX_9 = 9;

	public static final int INDEX_10 = 10;

	public static final int INDEX_11 = 11;

	public static final int INDEX_12 = 12;

	public static final int INDEX_13 = 13;

	public static final int INDEX_14 = 14;

	public static final int INDEX_15 = 15;

	public static final int INDEX_16 = 16;

	public static final int INDEX_17 = 17;

	public static final int INDEX_18 = 18;

	public static final int INDEX_19 = 19;

	public static final int INDEX_20 = 20;

	public static final int INDEX_21 = 21;

	public static final int INDEX_22 = 22;

	public static final int INDEX_23 = 23;

	Controller controller;

	/** 上次帧更新时间 */
	public long lastTickTime;

	public boolean paused;

	public int heldKey;

	public int idleTicks;

	public int pageIndex;

	/** 主线程 */
	Thread gameThread;

	/** 随机数生成器 */
	Random random;

	/**
	 * Holds the same value as STATE_OVER (101). A byte compared against both cannot tell the scene
	 * from the state.
	 */
	public static final byte SCENE_101 = 101;

	public static final byte SCENE_11 = 11;

	public static final byte SCENE_13 = 13;

	public static final byte SCENE_14 = 14;

	public static final byte SCENE_15 = 15;

	public static final byte SCENE_16 = 16;

	public static final byte SCENE_17 = 17;

	public static final byte SCENE_30 = 30;

	public static final byte SCENE_31 = 31;

	public static final byte SCENE_32 = 32;

	public static final byte SCENE_33 = 33;

	public static final byte SCENE_35 = 35;

	public static final byte SCENE_37 = 37;

	public static final byte SCENE_40 = 40;

	public static final byte SCENE_41 = 41;

	public static final byte SCENE_42 = 42;

	public static final byte SCENE_43 = 43;

	public static final byte SCENE_44 = 44;

	public static final byte SCENE_45 = 45;

	public static final byte SCENE_46 = 46;

	public static final byte SCENE_47 = 47;

	public static final byte SCENE_48 = 48;

	public static final byte SCENE_49 = 49;

	public static final byte SCENE_50 = 50;

	public MiniGame miniGame;

	public LevelScreen levelScreen;

	public GameScene2 gameScene2;

	public GameStage gameStage;

	public GameScene gameScene;

	public BattleScene battleScene;

	public PlayScreen playScreen;

	public GameScene3 gameScene3;

	public GameScreen gameScreen;

	/**
	 * STATE_PAUSED (8) falls in the gap between ACTION_JUMP (7) and ACTION_MENU (9). If these
	 * codes share a variable, a new code must not reuse 8.
	 */
	public static final byte STATE_START = 1;

	public static final byte DIR_DOWN = 2;

	public static final byte DIR_LEFT = 3;

	public static final byte DIR_RIGHT = 4;

	public static final byte ACTION_FIRE = 5;

	public static final byte ACTION_BOMB = 6;

	public static final byte ACTION_JUMP = 7;

	public static final byte ACTION_MENU = 9;

	public static final byte ACTION_HELP = 10;

	public static final byte ACTION_BACK = 11;

	public static final byte ACTION_SELECT = 12;

	public static final byte STATE_PLAYING = 109;

	public static final byte STATE_PAUSED = 8;

	public static final byte STATE_OVER = 101;

	public static final byte STATE_WIN = 102;

	public static final byte STATE_LOSE = 103;

	public static final byte STATE_MENU = 104;

	public static final byte STATE_HELP = 110;

	public static final byte STATE_OPTION = 120;

	public static final byte STATE_STORY = 121;

	public static final int COLOR_NONE = 0;

	/**
	 * 0xFFFFFF, full white in 24-bit RGB.
	 */
	public static final int COLOR_WHITE = 16777215;

	public static final int COLOR_MAX_CHANNEL = 255;

	/**
	 * 0x92DBFF, a light blue.
	 */
	public static final int COLOR_BLUE = 9624575;

	/**
	 * 0xFF0000, pure red.
	 */
	public static final int COLOR_RED = 16711680;

	/**
	 * 0x770000, a dark red with only the red channel set.
	 */
	public static final int COLOR_DARK_RED = 7798784;

	public static int screenWidth;

	public static int screenHeight;

	public static int originX;

	public static int originY;

	public static int boardRight;

	public static int boardBottom;

	public static int viewHeight;

	public static int viewWidth;

	/** 当前游戏状态 */
	public byte state;

	public byte dirtyFlag;

	public byte cursorRow;

	public int frameCount;

	public int texty1;

	public int combo;

	public boolean dirty2;

	/**
	 * Same value (7) as TILE_FLOOR, so a switch cannot use both as case labels, and code cannot
	 * tell the two apart.
	 */
	public static final byte TILE_EMPTY = 7;

	public static final byte TILE_WALL = 8;

	public static final byte TILE_FLOOR = 7;

	public Sprite[] eggSprites;

	public int boardSize;

	public int blinkState;

	String playerName;

	public boolean musicOn;

	public boolean soundOn;

	/**
	 * Static and not final. Every instance sees the same object, and it has to be assigned before
	 * anything synchronizes on it.
	 */
	static Object lock;

	public boolean vibrateOn;

	int messageX;

	int messageY;

	Image fontImage;

	Image buttonImage;

	Image iconImage;

	public static Font font2;

	public boolean firstRun;

	public int hintIndex;

	Image[] images;

	public int animTick;

	/**
	 * Static but not final, so any code can change it for all instances. At 100 ms per frame the
	 * loop runs about 10 frames per second.
	 */
	public static long FRAME_DELAY = 100L;

	public long frameStart;

	public long elapsedMillis;

	boolean ended;

	public Graphics bufferGraphics;

	public static final int SCREEN_WIDTH = 240;

	public static final int SCREEN_HEIGHT = 202;

	public static final int BAR_HEIGHT = 26;

	public static final int ROW_GAP = 18;

	public static final int HUD_HEIGHT = 40;

	public static final int BUTTON_WIDTH = 50;

	public static final int LAYOUT_MID = 178;

	public static final int BOARD_LEFT = 6;

	public static final int BOARD_RIGHT = 159;

	public static final int BOARD_BOTTOM = 80;

	public static final int MARGIN = 50;

	public static final int ROW_HEIGHT_SPARE = 110;

	public static final int PANEL_Y = 24;

	public static final int HINT_GAP = 31;

	public static final int TEXT_X = 91;

	public static final int TEXT_Y = 70;

	public static final int TEXT_WIDTH = 154;

	public static final int LINE_HEIGHT = 60;

	public static final int ICON_SIZE = 68;

	public static final int HALF_SIZE = 128;

	public static final int HALF_BOARD = 208;

	public static final int OFFSET_X = 33;

	public static final int OFFSET_Y = 93;

	public static final int MENU_TOP = 90;

	public static final int MENU_BOTTOM = 155;

	/**
	 * Seven pairs of lines, one pair per character, matching the seven CHARACTER_BIOS entries. The
	 * ^ marks are part of the text and are kept as written.
	 */
	public static final String[][] defeatLines = {{"\u5c0f\u6837\u6709\u4e24\u4e0b\u5b50",
			"\u4f60\u6ca1\u5403\u9971\u996d\u5417^?"},
			{"\u4f60\u4eec\u597d\u5389\u5bb3\u554a^!", "\u8f9b\u82e6\u4e86\u4e0b\u6b21\u52aa^\u529b\u5427"},
			{"\u6211\u662f\u4e0d\u4f1a\u5931\u8d25^\u7684!", "\u4f60\u9700\u8981\u52a8\u52a8\u8111^\u5b50!"},
			{"\u4ffa\u5a18\u8bf4\u7231\u62fc\u624d^\u4f1a\u8d62", "\u4f60\u8fd8\u4e0d\u591f\u52e4\u594b^\u554a!"},
			{"\u51ed\u6211\u7684\u53ef\u7231\u8d62^\u4e0d\u4e86\u5417?", "\u4f60\u662f\u6ca1\u6211\u5389\u5bb3^\u7684!"},
			{"\u6211\u8981\u51fb\u8d25\u4f60!", "\u4f60\u8fd8\u662f\u6709\u673a\u4f1a^\u7684."},
			{"\u6211\u5feb\u6c14\u75af\u4e86.", "\u8eab\u4f53\u624d\u662f\u80dc\u5229^\u7684\u5173\u952e?"}};

	/**
	 * Also seven pairs, kept in the same character order as defeatLines.
	 */
	public static final String[][] victoryLines = {{"\u6751\u957f\u6210\u7ee9\u5f53\u7136^\u597d\u4e86!",
			"\u7ed9\u70b9\u9762\u5b50\u597d\u4e0d^?"},
			{"\u6211\u505a\u7684\u5f88\u68d2\u5427^?\u563b\u563b", "\u4e0d\u53ef\u4ee5\u6b3a\u8d1f\u6211^.\u563b\u563b"},
			{"\u8fd9\u5c31\u662f\u667a\u6167\u7684^\u529b\u91cf!",
			"\u4f60\u7684\u80dc\u5229\u53ea\u662f^\u6682\u65f6\u7684."},
			{"\u6211\u73b0\u5728\u51e0\u7ecf\u662f^\u57ce\u91cc\u4eba\u4e86.",
			"\u6211\u4e0d\u60f3\u56de\u5bb6\u79cd^\u5730\u554a!!"},
			{"\u6b23\u8d4f\u6211\u7684\u8bb0\u5f55^\u5417.\u54c8\u54c8\u54c8~", "\u6211\u8ba8\u538c\u4f60!"},
			{"\u6211\u7528\u811a\u90fd\u80fd\u8d62^\u4f60.", "\u8fd9\u600e\u4e48\u53ef\u80fd?"},
			{"\u6211\u7684\u529b\u91cf\u662f\u65e0^\u7a77\u7684!",
			"\u6211\u53ef\u4e0d\u662f\u53ea\u6709^\u86ee\u529b\u7684!"}};

	public int actionType;

	public int ruleType;

	public int blinkCount;

	public int messageLen;

	public int startColor;

	public int scrollSpeed;

	public int displayY;

	/**
	 * The ^ splits the prompt into two displayed parts, as in the other text tables.
	 */
	public static final String EXIT_PROMPT = "\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)";

	public static final int PROMPT_X = 44;

	public static final int PROMPT_Y = 60;

	public static final int PROMPT_WIDTH = 155;

	public static final int PROMPT_HEIGHT = 156;

	public static final int PROMPT_OFFSET_X = 0;

	public static final int PROMPT_OFFSET_Y = 0;

	public int totalHeight;

	public int row;

	public Sprite[] heartSprites;

	public Sprite[] bonusDigits;

	public Sprite[] dropSprites;

	public Sprite[] starSprites;

	public Sprite[] cloudSprites;

	public Sprite[] panelSprites;

	public int layoutMode;

	public int cursorY;

	public int leftIndex;

	public int pageCount;

	public int leftCount;

	public int rightIndex;

	public int selectedIndex;

	public int score;

	public int bonusTotal;

	public int hitBonus;

	public int hitCount;

	public int bonusStep;

	public int pointCount;

	public int nextEvent;

	public int[] positions;

	public int[] textIndexes;

	/**
	 * Eight hints, one per mini game. An index into this table must stay below 8.
	 */
	public static final String[] MINIGAME_HINTS = {"\u79fb\u52a8\u4eba\u7269\u4f7f\u540c\u4e00\u989c\u8272\u7684\u6c14\u7403\u76f8\u8fde,\u8fde\u63a55\u4e2a\u4ee5\u4e0a\u540c\u989c\u8272\u7684\u6c14\u7403\u65f6\u6c14\u7403\u4f1a\u7206\u70b8.",
			"\u6b64\u6e38\u620f\u65e0\u6cd5\u63a7\u5236\u4eba\u7269,\u91d1\u94b1\u4e0d\u591f\u65f6\u53ef\u4ee5\u7528\u6b64\u6e38\u620f\u589e\u52a0\u91d1\u94b1.",
			"\u79fb\u52a8\u4eba\u7269\u5403\u6389\u6240\u6709\u7684\u86cb\u7cd5,\u6ce8\u610f\u86cb\u7cd5\u4f1a\u5f88\u5feb\u574f\u6389\u7684.",
			"\u79fb\u52a8\u4eba\u7269\u8eb2\u907f\u6389\u4e0b\u6765\u7684\u6c34\u73e0.\u6ce8\u610f\u6709\u7684\u6c34\u73e0\u4f1a\u7206\u70b8\u54e6!",
			"\u6309\u4f4f\u786e\u5b9a\u952e\u79fb\u52a8\u6d77\u87ba,\u653e\u624b\u53d1\u5c04\u6c14\u7403\uff0c\u8fde\u63a53\u4e2a\u4ee5\u4e0a\u6c14\u7403.",
			"\u4f7f\u7528\u65b9\u5411\u952e,\u53d1\u5c04\u8ddf\u5bf9\u65b9\u4e00\u6837\u989c\u8272\u7684\u6c14\u7403.",
			"\u4f7f\u7528\u65b9\u5411\u952e,\u53d1\u5c04\u6c14\u7403,\u6293\u4f4f\u8dd1\u51fa\u6765\u7684\u5c0f\u8001\u9f20",
			"\u7784\u51c6,\u70b8\u6389\u6c14\u7403,\u8fde\u63a54\u4e2a\u4ee5\u4e0a\u6c14\u7403,\u6ce8\u610f\u70b8\u6389\u6c14\u7403\u4f1a\u8017\u6389\u4e00\u5b9a\u7684\u751f\u547d\u503c."};

	public static final String[] CHARACTER_BIOS = {"\u732b\u54aa\u6751\u7684\u6751\u957f,\u975e\u5e38\u559c\u6b22\u751f\u9c7c\u7247.",
			"\u7231\u5e72\u51c0\u7684\u5c0f\u732b\u54aa,\u6ca1\u4e8b\u603b\u662f\u6d17\u6fa1.",
			"\u732b\u54aa\u6751\u7684\u5927\u5b66\u8005,\u4e0d\u8fc7\u771f\u4e0d\u77e5\u9053\u4ed6\u61c2\u4ec0\u4e48.",
			"\u4ece\u4e61\u4e0b\u521a\u642c\u8fc7\u6765\u7684\u5c0f\u732b,\u5f88\u52e4\u594b\u7684\u54e6",
			"\u76f8\u5f53\u81ea\u604b\u7684\u5c0f\u732b\u54aa,\u56e0\u4e3a\u53ef\u7231\u7684\u5916\u8868,\u53d7\u5230\u5927\u5bb6\u7684\u559c\u6b22.",
			"\u603b\u662f\u8c03\u76ae\u6363\u86cb\u7684\u5c0f\u732b\u54aa,\u4f46\u4ed6\u597d\u50cf\u6709\u672a\u77e5\u7684\u529b\u91cf.",
			"\u559c\u6b22\u8fd0\u52a8\u7684\u5f3a\u58ee\u7684\u5c0f\u732b\u2026\u7b80\u76f4\u5c31\u662f\u7a7a\u6709\u808c\u8089\u7684\u7b28\u86cb~"};

	/**
	 * Eight colours in the pattern white, black, black, white, repeated twice.
	 */
	public static final int[] OUTLINE_COLORS = {16777215, 0, 0, 16777215, 16777215, 0, 0, 16777215};

	/**
	 * Seven costs, one per character, so the index matches CHARACTER_BIOS. Entry 0 costs nothing
	 * and every other entry costs 700.
	 */
	public static final int[] UNLOCK_COSTS = {0, 700, 700, 700, 700, 700, 700};

	public int textIndex;

	public int lineCount;

	public int pageOffset;

	public int scrollOffset;

	public int scrollTarget;

	public boolean scrollingEnabled;

	/**
	 * Equal to HALF_SIZE (128), about half of the 0 to 255 channel range.
	 */
	public static final int MAX_ALPHA = 128;

	/**
	 * Eight values spaced 28 apart: 31 + 28*i, so index 7 gives 31 + 196 = 227. The first value
	 * equals HINT_GAP.
	 */
	public static final int[] rowOffsets = {
			31, 59, 87, 115, 143, 171, 199, 227
	};

	public static final int KIND_COUNT = 4;

	public Sprite[] menuSprites;

	public Sprite[] cursorSprites;

	public int cursorIndex;

	public int lastMenuIndex;

	int spriteMenuState;

	int cursor;

	int pageStartY;

	public boolean repaintRequested;

	/**
	 * The first gap is 46 (33 to 79), and later gaps are 28. The first value equals OFFSET_X.
	 */
	public static final int[] columnOffsets = {
			33, 79, 107, 135, 163
	};

	public static final int COLUMN_STEP = 2;

	public int pageNumber;

	/**
	 * Matches the 12 entries of helpTexts2.
	 */
	public static final int LIST_ROWS = 12;

	/**
	 * Twelve help pages. Entries that start with ^ continue the text of the page before them.
	 */
	public static final String[] helpTexts2 = {"\u83dc\u5355^\u65b9\u5411\u952e:\u83dc\u5355\u79fb\u52a8.^\u786e\u8ba4\u952e:\u9009\u62e9\u83dc\u5355.^\u53f3\u8f6f\u952e:\u8fd4\u56de.^\u65b9\u5411\u952e\u5de6\u548c\u6570\u5b57^\u952e(4):\u5411\u524d\u7ffb\u9875.",
			"^\u65b9\u5411\u952e\u53f3\u548c\u6570\u5b57^\u952e(6):\u5411\u540e\u7ffb\u9875.",
			"\u6e38\u620f\u4e2d\u83dc\u5355^\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355.^\u53f3\u8f6f\u952e:\u7ed3\u675f\u6e38\u620f.",
			"\u732b\u54aa\u8dd1\u8dd1\u8dd1^\u6570\u5b57\u952e^(2,8,4,6)^\u65b9\u5411\u952e^\u4e0a,\u4e0b,\u5de6,\u53f3:^\u4e3b\u89d2\u79fb\u52a8,",
			"\u732b\u54aa\u5403\u86cb\u7cd5^\u6570\u5b57\u952e^(2,8,4,6),^\u65b9\u5411\u952e^\u4e0a,\u4e0b,\u5de6,\u53f3:^\u4e3b\u89d2\u79fb\u52a8.",
			"^\u786e\u8ba4\u952e(5):\u5403\u86cb\u7cd5,",
			"\u732b\u54aa\u8eb2\u6c14\u7403^\u6570\u5b57\u952e^(2,8,4,6)^\u65b9\u5411\u952e^\u4e0a,\u4e0b,\u5de6,\u53f3:^\u4e3b\u89d2\u79fb\u52a8",
			"\u732b\u54aa\u4e0e\u6d77\u87ba^\u786e\u8ba4\u952e(5):\u6309\u4f4f^\u79fb\u52a8\u6d77\u87ba,\u677e\u5f00^\u53d1\u5c04\u6c14\u7403",
			"\u732b\u54aa\u8c08\u604b\u7231^\u65b9\u5411\u952e\u5de6,\u53f3\u548c^\u786e\u8ba4\u952e\u6216\u8005\u6570^\u5b57\u952e(4,5,6)\u53d1^\u5c04\u5bf9\u5e94\u989c\u8272\u7684^\u6c14\u7403",
			"\u732b\u54aa\u6253\u8001\u9f20^\u65b9\u5411\u952e\u5de6\u548c\u6570^\u5b57\u952e(4):\u5411\u5de6\u53d1^\u5c04\u6c14\u7403,\u65b9\u5411\u952e^\u53f3\u548c\u6570\u5b57\u952e(6):^\u5411\u53f3\u53d1\u5c04\u6c14\u7403",
			"\u732b\u54aa\u6253\u6c14\u7403^\u6570\u5b57\u952e^(2,8,4,6)^\u65b9\u5411\u952e^\u4e0a,\u4e0b,\u5de6,\u53f3:^\u79fb\u52a8\u5149\u6807\u7784\u51c6",
			"^\u70b9\u786e\u8ba4\u952e(5):^\u70b8\u6c14\u7403,\u751f\u6210\u7269^\u54c1\u65f6\u4f7f\u7528\u7269\u54c1."};

	public int helpPage;

	/**
	 * These four glyphs are Unicode Private Use Area characters, so they only render with a font
	 * that defines them.
	 */
	static String firstGlyph = "\ue2b8";

	static String secondGlyph = "\ue2ba";

	static String thirdGlyph = "\ue1e3";

	static String fourthGlyph = "\ue1e5";

	public static final int LINE_SPACING = 25;
}
