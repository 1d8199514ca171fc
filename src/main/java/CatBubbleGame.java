/*
 * Runs a MIDP canvas that hosts eight mini-games and their menus on one frame thread. run() asks
 * for a repaint about every FRAME_DELAY milliseconds, and paint() stores the screen Graphics in
 * bufferGraphics and dispatches on scene to one handler per screen. The screen handlers in this
 * class are small state machines that restart(scene) enters at state 1. There they load sprites
 * from resource packs and often draw static art once into the off-screen background image through
 * screenGraphics; later states copy that image each frame, draw the moving parts and act on
 * keyCode, clearing it once used. Scenes 40 to 47 hand drawing to the eight mini-game objects,
 * which receive this canvas when they are built. Progress (settings, unlock flags, coins and an 8
 * by 5 table of top scores) lives in one 1024-byte record that save() writes and readSaveData()
 * reads back in the same field order.
 */
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
public class CatBubbleGame extends BaseCanvas implements Runnable {

	/**
	 * Frame count of each of the 49 resource packs, indexed by pack 0 to 48.
	 */
	public final int[] packFrameCounts = {
			98, 25, 2, 11, 13, 1, 23, 6, 2, 10, 10, 1, 7, 12, 1, 1, 1, 12, 1, 1, 5, 15, 24, 7, 22, 13, 21, 20,
			10, 10, 7, 5, 2, 9, 7, 5, 1, 10, 7, 12, 8, 8, 12, 19, 28, 8, 7, 32, 9
	};

	public int boardColumns;

	public int boardRows;

	public int boardOffset;

	/**
	 * Equals 0xfffff. When redrawFlag holds this value, the next frame of a screen copies the
	 * whole background image and then sets redrawFlag to 0. Handlers test for it written either
	 * way, as 0xfffff or as 1048575.
	 */
	public static final int FULL_MASK = 1048575;

	public int stageIndex;

	public static final int MAX_STAGE = 101;

	public Image backgroundImage;

	public Sprite[] miscSprites;

	public static final int STEP_COUNT = 8;

	/**
	 * Has STEP_COUNT (8) entries, the same length as eggRise. An index into either table
	 * must stay below 8.
	 */
	public static final int[] eggFrames = {
			0, 1, 2, 1, 3, 4, 5, 6
	};

	/**
	 * Pairs entry by entry with eggFrames. The deltas grow from -4 to -24 and stay at -24
	 * from the fifth step on.
	 */
	public static final int[] eggRise = {
			-4, -8, -12, -16, -24, -24, -24, -24
	};

	public int eggActive;

	public int eggX;

	public int eggY;

	public int eggTick;

	public Sprite[] minigameSprites;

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

	/** 上次帧更新时间 */
	public long lastTickTime;

	public boolean paused;

	public int pageIndex;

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

	public static final int COLOR_WHITE = 16777215;

	public static final int COLOR_MAX_CHANNEL = 255;

	public static final int COLOR_BLUE = 9624575;

	public static final int COLOR_RED = 16711680;

	public static final int COLOR_DARK_RED = 7798784;

	/**
	 * Set from getWidth() and getHeight() in the constructor. Like the other static layout fields
	 * below, it is shared by every screen rather than kept per screen.
	 */
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * Top-left of the 240 by 320 board on the screen, computed in the constructor by halving the
	 * spare room. It goes negative on screens smaller than the board: a 176-wide screen gives (176
	 * - 240) >> 1 = -32, so board content is cut off equally on both sides.
	 */
	public static int originX;

	public static int originY;

	/**
	 * Right and bottom board edges on screen, each equal to the origin plus the board size. The
	 * title animation spawns its rising shapes just below boardBottom and places its blinking
	 * sprite relative to it.
	 */
	public static int boardRight;

	public static int boardBottom;

	/**
	 * Board height, fixed at 320 by the constructor. Together with boardWidth (240) it sets the
	 * centring of every dialog, panel and result layout in this class.
	 */
	public static int viewHeight;

	public static int viewWidth;

	/** 当前游戏状态 */
	public byte state;

	public byte demoState;

	/**
	 * Selects the screen that paintState runs. In this class only restart writes it. run() reads
	 * it to pick the frame delay, and hideNotify reads it to detect a mini-game.
	 */
	public byte scene;

	/**
	 * Per-screen frame counter. A screen's state 1 zeroes it, and most screens bump it once per
	 * paint. Screens use it for blinking, for example (frameCount / 3) % 2, and the result screen
	 * ignores keys until it passes 5.
	 */
	public int frameCount;

	public int texty1;

	public static final byte TILE_EMPTY = 7;

	public static final byte TILE_WALL = 8;

	public static final byte TILE_FLOOR = 7;

	/**
	 * Set to 1 by startBlink. drawBlink clears it once the 1750 ms window has passed and the
	 * queued sound has been played.
	 */
	public int blinkState;

	static Object lock;

	int messageX;

	int messageY;

	Image fontImage;

	Image buttonImage;

	Image iconImage;

	/**
	 * Small system font set on each paint's Graphics before the scene draws. The text layout code
	 * measures with the separate font field instead.
	 */
	public static Font font2;

	Image[] images;

	public int animTick;

	public long frameStart;

	/**
	 * Time at the top of the current run() pass. frameStart is read right after the repaint
	 * request, and the gap between the two is taken off the sleep.
	 */
	public long elapsedMillis;

	/**
	 * Graphics of the latest paint() call. Every scene handler draws through it, so handlers must
	 * run inside paint. run() asks for repaints only after it has been set once.
	 */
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
	 * Seven string pairs, one per character, with '^' as a forced line break for
	 * drawMarkedTextWidths. When newRecord is 0, drawResult reads [recordCharacter][1] for the top
	 * row and [roundCharacter][0] for the second row.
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
	 * Same shape as defeatLines. When newRecord is 1, drawResult shows [roundCharacter][0] and,
	 * only for a positive recordScore, [recordCharacter][1] one row lower.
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

	public static final String EXIT_PROMPT = "\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)";

	public static final int PROMPT_X = 44;

	public static final int PROMPT_Y = 60;

	public static final int PROMPT_WIDTH = 155;

	public static final int PROMPT_HEIGHT = 156;

	public static final int PROMPT_OFFSET_X = 0;

	public static final int PROMPT_OFFSET_Y = 0;

	public int totalHeight;

	public int row;

	public Sprite[] starSprites;

	public Sprite[] cloudSprites;

	public Sprite[] panelSprites;

	/**
	 * Chooses the result layout. 0 draws both rows with defeatLines. 1 draws the round row with
	 * victoryLines and adds the record row only when recordScore is positive.
	 */
	public int newRecord;

	public int cursorY;

	/**
	 * Character index 0..6 for the result screen's record row. It picks frame recordCharacter * 14
	 * of pack 0 as the portrait and the row of the text tables.
	 */
	public int recordCharacter;

	public int roundScore;

	public int recordScore;

	public int roundCharacter;

	/**
	 * Points shown in the result screen's bottom panel, drawn left of the coin total.
	 */
	public int score;

	public int bonusTotal;

	public int labelY;

	public int labelX;

	public int bonusStep;

	/**
	 * Focused mini-game, 0..7. The game list moves it. The character screen and the result screen
	 * map it to scenes 40..47 in order, and it also picks the list's demo, hint text and text
	 * colour.
	 */
	public int gameIndex;

	public int nextEvent;

	public int[] positions;

	public int[] textIndexes;

	/**
	 * One hint per gameIndex, eight in all. The game list scrolls it across the top with
	 * drawScrollingLabel.
	 */
	public static final String[] MINIGAME_HINTS = {"\u79fb\u52a8\u4eba\u7269\u4f7f\u540c\u4e00\u989c\u8272\u7684\u6c14\u7403\u76f8\u8fde,\u8fde\u63a55\u4e2a\u4ee5\u4e0a\u540c\u989c\u8272\u7684\u6c14\u7403\u65f6\u6c14\u7403\u4f1a\u7206\u70b8.",
			"\u6b64\u6e38\u620f\u65e0\u6cd5\u63a7\u5236\u4eba\u7269,\u91d1\u94b1\u4e0d\u591f\u65f6\u53ef\u4ee5\u7528\u6b64\u6e38\u620f\u589e\u52a0\u91d1\u94b1.",
			"\u79fb\u52a8\u4eba\u7269\u5403\u6389\u6240\u6709\u7684\u86cb\u7cd5,\u6ce8\u610f\u86cb\u7cd5\u4f1a\u5f88\u5feb\u574f\u6389\u7684.",
			"\u79fb\u52a8\u4eba\u7269\u8eb2\u907f\u6389\u4e0b\u6765\u7684\u6c34\u73e0.\u6ce8\u610f\u6709\u7684\u6c34\u73e0\u4f1a\u7206\u70b8\u54e6!",
			"\u6309\u4f4f\u786e\u5b9a\u952e\u79fb\u52a8\u6d77\u87ba,\u653e\u624b\u53d1\u5c04\u6c14\u7403\uff0c\u8fde\u63a53\u4e2a\u4ee5\u4e0a\u6c14\u7403.",
			"\u4f7f\u7528\u65b9\u5411\u952e,\u53d1\u5c04\u8ddf\u5bf9\u65b9\u4e00\u6837\u989c\u8272\u7684\u6c14\u7403.",
			"\u4f7f\u7528\u65b9\u5411\u952e,\u53d1\u5c04\u6c14\u7403,\u6293\u4f4f\u8dd1\u51fa\u6765\u7684\u5c0f\u8001\u9f20",
			"\u7784\u51c6,\u70b8\u6389\u6c14\u7403,\u8fde\u63a54\u4e2a\u4ee5\u4e0a\u6c14\u7403,\u6ce8\u610f\u70b8\u6389\u6c14\u7403\u4f1a\u8017\u6389\u4e00\u5b9a\u7684\u751f\u547d\u503c."};

	/**
	 * One line per character, seven in all. The character screen scrolls it with
	 * drawScrollingLabel.
	 */
	public static final String[] CHARACTER_BIOS = {"\u732b\u54aa\u6751\u7684\u6751\u957f,\u975e\u5e38\u559c\u6b22\u751f\u9c7c\u7247.",
			"\u7231\u5e72\u51c0\u7684\u5c0f\u732b\u54aa,\u6ca1\u4e8b\u603b\u662f\u6d17\u6fa1.",
			"\u732b\u54aa\u6751\u7684\u5927\u5b66\u8005,\u4e0d\u8fc7\u771f\u4e0d\u77e5\u9053\u4ed6\u61c2\u4ec0\u4e48.",
			"\u4ece\u4e61\u4e0b\u521a\u642c\u8fc7\u6765\u7684\u5c0f\u732b,\u5f88\u52e4\u594b\u7684\u54e6",
			"\u76f8\u5f53\u81ea\u604b\u7684\u5c0f\u732b\u54aa,\u56e0\u4e3a\u53ef\u7231\u7684\u5916\u8868,\u53d7\u5230\u5927\u5bb6\u7684\u559c\u6b22.",
			"\u603b\u662f\u8c03\u76ae\u6363\u86cb\u7684\u5c0f\u732b\u54aa,\u4f46\u4ed6\u597d\u50cf\u6709\u672a\u77e5\u7684\u529b\u91cf.",
			"\u559c\u6b22\u8fd0\u52a8\u7684\u5f3a\u58ee\u7684\u5c0f\u732b\u2026\u7b80\u76f4\u5c31\u662f\u7a7a\u6709\u808c\u8089\u7684\u7b28\u86cb~"};

	/**
	 * Colour of the scrolling label, one per gameIndex. Both list screens index it with gameIndex,
	 * so the character screen keeps the colour of the game chosen before.
	 */
	public static final int[] OUTLINE_COLORS = {16777215, 0, 0, 16777215, 16777215, 0, 0, 16777215};

	/**
	 * Unlock price per character, indexed like characterUnlocked. Entry 0 is 0 because character 0
	 * starts unlocked.
	 */
	public static final int[] UNLOCK_COSTS = {0, 700, 700, 700, 700, 700, 700};

	public int textIndex;

	public int lineCount;

	public int pageOffset;

	public int scrollOffset;

	public int scrollTarget;

	public boolean scrollingEnabled;

	public static final int MAX_ALPHA = 128;

	/**
	 * Y offsets of the title menu rows, 28 pixels apart. canSave indexes the first seven, matching
	 * the seven rows that state 1 of drawTitleMenu paints.
	 */
	public static final int[] rowOffsets = {
			31, 59, 87, 115, 143, 171, 199, 227
	};

	public static final int KIND_COUNT = 4;

	public Sprite[] menuSprites;

	public int cursorIndex;

	int spriteMenuState;

	int cursor;

	int pageStartY;

	public boolean repaintRequested;

	/**
	 * Y offsets for the help menu. Entry 0 is the header bar, and entries 1 and 2 are the two
	 * option rows chosen by optionIndex.
	 */
	public static final int[] columnOffsets = {
			33, 79, 107, 135, 163
	};

	public static final int COLUMN_STEP = 2;

	public int pageNumber;

	public static final int LIST_ROWS = 12;

	/**
	 * Twelve key-help pages with '^' as line breaks. drawKeyHelp and pause page 3 clamp levelIndex
	 * to 0..11, and a page starting with '^' continues the page before it.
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

	static String firstGlyph = "\ue2b8";

	static String secondGlyph = "\ue2ba";

	static String thirdGlyph = "\ue1e3";

	static String fourthGlyph = "\ue1e5";

	public static final int LINE_SPACING = 25;
	public final int gridSize = 81920;
	/**
	 * Graphics of the off-screen background image. A screen's state 1 draws static art through it
	 * once, and later frames copy the image to the screen before drawing the moving parts.
	 */
	Graphics screenGraphics;
	/**
	 * High-score table with eight rows, one per mini-game index, of five entries each, kept in
	 * descending entryScore order by insertScore. save and readSaveData store it, and drawRecords
	 * shows one row per page.
	 */
	Cell[][] cells = null;
	/**
	 * Holding 0xfffff requests one full background copy. restart sets it, some key handlers set it
	 * after a dialog closes, and the screen clears it to 0 after copying.
	 */
	public int redrawFlag;
	/**
	 * Screen-sized off-screen image, made once in the constructor. It holds each screen's static
	 * art between frames.
	 */
	public Image background = null;
	public Sprite[] bubbles = null;
	public Sprite[] catSprites = null;
	public Sprite[] titleSprites = null;
	public Sprite[] bombSprites = null;
	public Sprite[] bombSprites2 = null;
	public Sprite[] arrowSprites = null;
	public Sprite[] bagSprites = null;
	public Sprite[] cakeSprites = null;
	public Sprite catSprite = null;
	public Sprite[] ballSprites = null;
	public Sprite[] mouseSprites = null;
	public Sprite[] flagSprites = null;
	public Sprite[] iconSprites = null;
	public Sprite[] bonusDigits = null;
	public Sprite[] dropSprites = null;
	public Sprite playerSprite = null;
	public Sprite[] lineSprites = null;
	public Sprite[] slotSprites = null;
	public Sprite bossSprite = null;
	public Sprite[] flowerSprites = null;
	public Sprite[] coinSprites = null;
	public Sprite[] bridgeSprites = null;
	public Sprite[] doorSprites = null;
	public Sprite[] boxSprites2 = null;
	public Sprite[] ballSprites2 = null;
	public Sprite[] boxSprites = null;
	public Sprite[] ropeSprites = null;
	public Sprite[] borderSprites = null;
	public Sprite[] edgeSprites = null;
	public Sprite[] eggSprites = null;
	Controller controller = null;
	/**
	 * Gates sound calls. With 0, handleKey does nothing for run 0. With 1, a playSound call with
	 * mode 0 only records the id.
	 */
	public int heldKey = 1;
	public int idleTicks = 1;
	/**
	 * Created at field initialisation but started only at the end of the constructor, so run()
	 * begins after every field is set up.
	 */
	Thread gameThread = new Thread(this);
	Random random = new Random();
	public MiniGame miniGame = null;
	/**
	 * The eight mini-game objects. By gameIndex: 0 gameScene3 (scene 40), 1 levelScreen (41), 2
	 * battleScene (42), 3 gameScene (43), 4 playScreen (44), 5 gameScene2 (45), 6 gameStage (46)
	 * and 7 gameScreen (47). paintState and both list screens dispatch in this order.
	 */
	public LevelScreen levelScreen = new LevelScreen(this);
	public GameScene2 gameScene2 = new GameScene2(this);
	public GameStage gameStage = new GameStage(this);
	public GameScene gameScene = new GameScene(this);
	public BattleScene battleScene = new BattleScene(this);
	public PlayScreen playScreen = new PlayScreen(this);
	public GameScene3 gameScene3 = new GameScene3(this);
	public GameScreen gameScreen = new GameScreen(this);
	public static final byte STATE_START = 1;
	public static int boardWidth;
	public int boardSize = 0;
	public int character = 0;
	public boolean dirty2 = true;
	public Sprite[] extraSprites = null;
	String playerName = "\u5145\u503c\u94b1\u5e01250\u4e2a\uff0c\u5145\u503c1\u56de\u9700\u8981100\u5143\u3002^^\u6309\u786e\u8ba4\u952e\u5145\u503c\u94b1\u5e01\u3002";
	public boolean musicOn = false;
	public boolean soundOn = false;
	public boolean vibrateOn = false;

	public boolean firstRun = true;
	public int hintIndex = -1;
	/**
	 * Sleep time in milliseconds for the next run() pass. Each pass sets it from scene and
	 * gameSpeed, subtracts the time already spent, and keeps it at 10 or more.
	 */
	public static long FRAME_DELAY = 100L;

	/**
	 * Set by hideNotify. While it is true, paint() draws only the resume prompt and the current
	 * screen does not advance.
	 */
	boolean ended = false;

	/**
	 * Highlighted button of drawLabel, 0 for the left one. hideNotify sets it to 1 when it pauses
	 * a mini-game.
	 */
	public int selectedIndex = 0;

	public Sprite[] fishSprites = null;

	public Sprite[] coinFrameSprites = null;

	public Sprite[] heartSprites = null;

	public Sprite[] cursorSprites = null;

	public Sprite[] digitSprites = null;

	public Sprite[] cardSprites = null;

	/**
	 * Set to 1 by both list screens in state 1. Only their state 8 exits clear it to 0.
	 */
	public int demoMode = 0;

	public int dragStartY;

	public int hoverIndex;

	/**
	 * Screen positions of the list entries, filled in state 1 of the game list or character
	 * screen. Both leaving paths set them to null, and drawing indexes them by gameIndex or
	 * character.
	 */
	public int[] xPositions = null;

	public int[] yPositions = null;

	public Sprite[] buttonSprites2 = null;

	public Sprite[] buttonSprites = null;

	/**
	 * Title menu row kept across the state 8 exit frame, which starts the next scene from it.
	 */
	public int lastMenuIndex = 0;

	/**
	 * Highlighted help menu row, 0 or 1. The value 10 marks a back press for state 8.
	 */
	public int optionIndex = 0;

	/**
	 * Twenty-five help pages with '^' as line breaks. drawHelp and pause page 4 clamp helpIndex to
	 * 0..24, and a page starting with '^' continues the text of the one before it.
	 */
	public static final String[] HELP_TEXTS = {"[\u4f4e\u7aef\u673a\u578b]^\u4f7f\u7528\u4f4e\u7aef\u673a\u578b,\u901a^\u8bdd\u4e2d\u6216\u8005\u6309\u952e\u65f6^\u6e38\u620f\u4e0d\u4f1a\u81ea\u52a8\u4fdd^\u5b58\u3002",
			"[\u732b\u54aa\u8dd1\u8dd1\u8dd1]^\u79fb\u52a8\u4e3b\u4eba\u516c\u8fde\u63a5^\u76f8\u540c\u989c\u8272\u7684\u6c14\u7403^\u7684\u76ca\u667a\u7c7b\u6e38\u620f.\u8fde^\u63a55\u4e2a\u4ee5\u4e0a\u6c14\u7403^\u540e\u6c14\u7403\u632f\u52a8,\u8fd9\u65f6",
			"^\u518d\u8fde\u63a5\u76f8\u540c\u7684\u6c14^\u7403,\u80fd\u5ef6\u957f\u7206\u70b8\u7684^\u65f6\u95f4,\u5e76\u4e14\u4ea7\u751f\u8fde^\u51fb\u800c\u83b7\u5f97\u66f4\u591a\u7684^\u5206\u6570.\u4e0b\u65b9\u7684\u65f6\u95f4",
			"^\u503c\u4e00\u70b9\u70b9\u51cf\u5c11,\u53d8^\u4e3a\u96f6\u65f6\u6e38\u620f\u7ed3\u675f^\u8fde\u63a5\u6c14\u7403\u6210\u529f\u548c^\u83b7\u5f97\u8fde\u51fb\u65f6,\u65f6\u95f4^\u503c\u589e\u52a0.",
			"[\u732b\u54aa\u6361\u91d1\u5e01]^\u60f3\u5f97\u5230\u91d1\u5e01\u65f6\u6253^\u5f00.\u4e3b\u4eba\u516c\u81ea\u52a8\u5de6^\u53f3\u79fb\u52a8,\u63a5\u6389\u4e0b\u6765^\u7684\u91d1\u5e01.\u7ed3\u675f\u65f6\u6309^\u53f3\u8f6f\u952e\u83b7\u5f97\u7684\u91d1",
			"^\u5e01\u81ea\u52a8\u4fdd\u5b58.",
			"[\u732b\u54aa\u5403\u86cb\u7cd5]^\u628a\u670d\u52a1\u5458\u7aef\u8fc7\u6765^\u7684\u86cb\u7cd5,\u53d8\u574f\u4e4b\u524d^\u8981\u5403\u6389.\u79fb\u52a8\u4e3b\u4eba^\u516c\u5c3d\u5feb\u5403\u6389\u86cb\u7cd5,^\u65c1\u8fb9\u7684\u65b0\u9c9c\u503c\u53ef",
			"^\u4ee5\u77e5\u9053\u65b0\u9c9c\u7a0b\u5ea6,^\u8fde\u7eed\u5403\u6389\u4e00\u5b9a\u7a0b^\u5ea6\u4e0a\u7684\u86cb\u7cd5\u53ef\u4ee5^\u83b7\u5f97\u8fde\u51fb.\u53ea\u8981\u4e00^\u4e2a\u86cb\u7cd5\u7684\u65b0\u9c9c\u5ea6",
			"^\u53d8\u4e3a0\u6e38\u620f\u5c06\u7ed3^\u675f.\u5403\u4e86\u4ece\u5929\u4e0a\u6389^\u4e0b\u6765\u7684\u6d88\u5316\u5242,\u80fd^\u52a0\u5feb\u5403\u86cb\u7cd5\u7684\u901f^\u5ea6.",
			"[\u732b\u54aa\u8eb2\u6c34\u7403]^\u8eb2\u907f\u4ece\u5929\u4e0a\u6389\u4e0b^\u6765\u7684\u6c34\u6ef4.\u6c34\u6ef4\u843d^\u5730\u7206\u70b8\u65f6\u7528\u7bad\u5934^\u8868\u793a\u6c34\u7684\u6d41\u5411.\u4eba^\u7269\u78b0\u5230\u6c34\u7403,\u6e38\u620f",
			"^\u7ed3\u675f,\u8fde\u7eed\u5403\u5230\u540c^\u6837\u7684\u7269\u54c1,\u83b7\u5f97\u8fde^\u51fb.\u4ece\u5929\u4e0a\u6389\u4e0b\u6765^\u5956\u52b1\u6c34\u6ef4,\u83b7\u5f97\u753b^\u9762\u4e0b\u7aef\u8868\u793a\u76845",
			"^\u4e2a\u5956\u52b1\u6c34\u6ef4,\u83b7\u5f97^1000\u5206\u7684\u5956\u52b1.",
			"[\u732b\u54aa\u4e0e\u6d77\u87ba]^\u6309\u987a\u5e8f\u53d1\u5c04\u6c14\u7403,^\u8fde\u63a53\u4e2a\u4ee5\u4e0a\u540c^\u6837\u989c\u8272\u7684\u6c14\u7403\u65f6^\u6c14\u7403\u4f1a\u7206\u70b8.\u5e76\u4e14^\u53f3\u8fb9\u7684\u7269\u54c1\u503c\u589e",
			"^\u52a0\u4e00\u70b9,\u7269\u54c1\u503c\u5145^\u6ee1\u540e\u83b7\u5f97\u7269\u54c1.\u8fc7^\u4e00\u6bb5\u65f6\u95f4\u540e\u51fa\u6765^\u65b0\u7684\u6c14\u7403,\u65b0\u7684\u6c14^\u7403\u51fa\u6765\u4e4b\u524d\u7206\u6389",
			"^\u7684\u6c14\u7403\u7b97\u8fde\u51fb.^\u65b0\u7684\u6c14\u7403\u6389\u4e0b\u6765^\u7684\u901f\u5ea6\u52a0\u5feb,\u5806^\u5230\u4e3b\u4eba\u516c\u524d\u9762\u65f6^\u6e38\u620f\u7ed3\u675f.",
			"[\u732b\u54aa\u8c08\u604b\u7231]^\u53d1\u5c04\u548c\u5bf9\u65b9\u540c\u6837^\u989c\u8272\u7684\u6c14\u7403,\u78b0\u649e^\u51fa\u5fc3\u5f62\u7684\u6c14\u7403.\u753b^\u9762\u4e0b\u65b9\u6709\u4e09\u79cd\u989c^\u8272\u7684\u6c14\u7403,\u4f7f\u7528\u5de6",
			"^\u53f3\u952e\u548c\u786e\u8ba4\u952e\u53d1^\u5c04\u548c\u5bf9\u65b9\u4e00\u6837\u7684^\u6c14\u7403.\u5728\u540c\u6837\u7684\u4f4d^\u5b50\u8fde\u7eed\u78b0\u649e\u51fa\u5fc3^\u5f62\u6c14\u7403\u65f6\u83b7\u5f97\u8fde",
			"^\u51fb,\u5fc3\u5f62\u6c14\u7403\u5230\u4e86^\u6709\u91d1\u5e01\u7684\u5730\u65b9,\u53ef^\u4ee5\u83b7\u5f97\u94dc\u94b1.\u968f\u7740^\u65f6\u95f4\u6d41\u901d\u6c14\u7403\u7684^\u989c\u8272\u5728\u53d8,\u53d1\u5c04\u548c",
			"^\u5bf9\u65b9\u4e0d\u4e00\u6837\u989c\u8272^\u7684\u6c14\u7403\u6216\u8005\u78b0\u5230^\u4e86\u5bf9\u65b9\u53d1\u5c04\u7684\u6c14^\u7403\u65f6\u6e38\u620f\u7ed3\u675f.",
			"[\u732b\u54aa\u6253\u8001\u9f20]^\u53d1\u5c04\u6c14\u7403\u6253\u51fb\u8001^\u9f20.\u4f7f\u7528\u5de6\u53f3\u952e\u53d1^\u5c04\u6c14\u7403,\u5076\u5c14\u51fa\u73b0^\u7684\u751f\u9c7c\u7247\u548c\u91d1\u5e01^\u53ea\u8981\u4e0d\u53d1\u5c04\u6c14\u7403",
			"^\u7b49\u7740\u5c31\u80fd\u83b7\u5f97.^\u83b7\u5f97\u751f\u9c7c\u7247\u53ef\u4ee5^\u8d4b\u4e88\u53d1\u5c04\u7684\u6c14\u7403^\u4e00\u5b9a\u65f6\u95f4\u5185\u7684\u7279^\u6b8a\u6280\u80fd.\u8fde\u7eed\u6d88\u706d",
			"^\u602a\u7269\u83b7\u5f97\u8fde\u51fb,\u53d1^\u5c04\u7684\u6c14\u7403\u78b0\u5230\u751f^\u9c7c\u7247\u6216\u91d1\u5e01\u65f6\u8fde^\u51fb\u7ed3\u675f,\u5982\u679c\u4ec0\u4e48^\u4e5f\u6ca1\u78b0\u5230\u51cf\u5206\u6570",
			"^\u548c\u8fde\u51fb\u7ed3\u675f.\u8001\u9f20^\u78b0\u5230\u4e3b\u4eba\u516c\u540e\u6e38^\u620f\u7ed3\u675f.",
			"[\u732b\u54aa\u6253\u6c14\u7403]^\u6253\u7834\u59a8\u788d\u8fde\u63a5\u7684^\u6c14\u7403\u8fde\u63a54\u4e2a\u4ee5^\u4e0a\u540c\u6837\u989c\u8272\u7684\u6c14^\u7403.\u753b\u9762\u4e0b\u65b9\u7684\u751f^\u547d\u503c\u7eff\u989c\u8272\u65f6\u6c14",
			"^\u7403\u7206\u70b8,\u83b7\u5f97\u8fde\u51fb,^\u53d8\u6210\u7ea2\u989c\u8272\u65f6\u8fde^\u51fb\u7ed3\u675f.\u751f\u547d\u503c\u53d8^\u4e3a\u96f6\u6216\u8005\u6c14\u7403\u6ee1^\u65f6\u6e38\u620f\u7ed3\u675f."};

	String message = "";

	public static final int CREDIT_PAGES = 4;

	/**
	 * Four credit pages. drawCredits clamps menuChoice to 0..3, and drawPanelRect shows it as
	 * current/total.
	 */
	public static final String[] CREDITS_TEXT = {"\u53d1\u884c\u5546^\u793a\u4f8b\u51fa\u7248^\u5de5\u4f5c\u5ba4",
			"\u5f00\u53d1\u5546^\u793a\u4f8b\u5236\u4f5c^\u5de5\u4f5c\u5ba4^^[\u793a\u4f8b\u56e2\u961f]",
			"^\u7f51\u5740\uff1a^www.sample^.example^\u5ba2\u670d\u4fe1\u7bb1\uff1a^game@sample^.example",
			"^\u5ba2\u670d\u7535\u8bdd\uff1a^0000-0000^0000-000"};

	/**
	 * Credits page index. drawCredits resets it to 0 whenever the screen opens.
	 */
	public int menuChoice = 0;
	public static final int[][] MENU_LABEL_POS = { { 54, 118 }, { 54, 148 }, { 54, 88 }, { 54, 178 } };
	public static final int[][] MENU_VALUE_POS = { { 121, 125 }, { 121, 155 }, { 121, 95 }, { 121, 185 } };
	public static final int MENU_MARGIN = 2;
	public static final int MENU_WIDTH = 126;
	public static final int MENU_ROWS = 5;
	public static final int MENU_ROW_HEIGHT = 25;
	public int playerY;
	public int targetY;
	public int ballCount;
	public static final int BALL_RADIUS = 45;
	public static final int MAX_COMBO = 4;
	public static final int MIN_COMBO = 3;
	public static final int HEART_Y = 38;
	public static final int BAG_Y = 33;
	public static final int TIME_LIMIT = 99;
	public static final int ITEM_SPACING = 43;
	public static final int MENU_LEFT = 34;

	public int bonusPoints;
	public int bonusTimer2;

	String saveName = "ceshi";

	public static final int PANEL_X = 32;
	public static final int PANEL_WIDTH = 175;
	public static final int PANEL_HEIGHT = 186;

	public static final int[][] buttonRects = { { 8, 19 }, { 49, 17 },
			{ 90, 28 }, { 132, 17 }, { 136, 74 }, { 8, 21 }, { 49, 15 },
			{ 90, 30 }, { 132, 15 }, { 136, 75 } };
	public static final int BUTTON_COUNT = 5;
	/**
	 * Pool of five rising title shapes. active 1 marks a slot in use, and a slot frees itself once
	 * its shape passes above the board.
	 */
	public Enemy2[] buttons = null;
	public int buttonFocus;
	public Image imageTop;
	public Image imageMiddle;
	public Image imageBottom;
	/**
	 * Counts frames of the logo intro. Its value picks which logo shows and when the title art is
	 * built.
	 */
	public int fadeLevel;

	/**
	 * X offsets of the 19 bars that drawCells draws. Index i of the four tables below describes
	 * the same bar.
	 */
	public final int[] levelStarts = { 0, 3, 11, 14, 18, 25, 32, 38, 38, 44,
			50, 55, 65, 70, 75, 80, 82, 87, 100 };

	/**
	 * Y offsets of the same 19 bars, added to the y passed to drawCells.
	 */
	public final int[] levelWidths = { 52, 46, 30, 20, 30, 50, 22, 45, 90, 29,
			81, 55, 20, 4, 60, 130, 4, 55, 25 };

	/**
	 * Bar widths in pixels. The value also picks the cap sprite: 9 gives frame 10, 10 gives frame
	 * 11 and any other value gives frame 12.
	 */
	public final int[] levelHeights = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 16, 9,
			9, 9, 16, 16,16,9 };

	/**
	 * Bar heights in pixels. The bottom cap is drawn this far below the top cap.
	 */
	public final int[] heights = { 36, 76, 69, 60, 30, 60, 133, 5, 50, 73, 28,
			70, 50, 76, 40, 5,54,59,34 };

	/**
	 * Counts the frames in which drawMascot holds sprite 9 at its resting x. The first three add a
	 * 10, 0 and 10 pixel hop, and updateLoading zeroes it.
	 */
	int bounceCount;

	/**
	 * 20 is Graphics.TOP | Graphics.LEFT (16 | 4). Every draw helper passes it, so the coordinates
	 * given are image top-left corners.
	 */
	public short anchor = 20;
	/**
	 * clipX and clipY are the top-left of the area touched this frame. lastWidth and lastHeight
	 * hold its right and bottom edges, because expandClip compares them with x + w and y + h.
	 * Screens reset all four to the full screen at the end of a frame.
	 */
	public int clipX = getWidth();
	public int clipY = getHeight() + 16;
	public int lastWidth = 0;
	public int lastHeight = 0;

	public static final int MAX_PARTICLES = 100;
	/**
	 * Pool used by addDirtyRect, one rectangle per slot. particleIndex counts the filled slots, so
	 * at most MAX_PARTICLES rectangles are held.
	 */
	public Particle[] particles = new Particle[MAX_PARTICLES];
	public int particleIndex = 0;

	public static final int FIXED_SCALE = 1024;

	/**
	 * 1 while sound is on. It must stay 0 or 1 because the settings screens draw frame 8 +
	 * soundEnabled, and save() stores it in byte 0.
	 */
	public byte soundEnabled = 1;
	/**
	 * 1 after hideNotify turned sound off. resumeFromPause or drawLabel turns sound back on and
	 * clears it, so the restore happens once.
	 */
	public byte pendingPause = 0;
	/**
	 * Kept within 0..2. In scenes 40..47 it sets FRAME_DELAY to 100, 75 or 50 ms, and save()
	 * stores it in byte 3.
	 */
	public byte gameSpeed = 1;
	public byte flags = 0;

	/**
	 * Starting balance before the save is read. readSaveData replaces it, and a new game resets it
	 * to 2500.
	 */
	public int coins = 2500;

	/**
	 * One byte per mini-game, 1 once bought for 700 coins. The constructor and a new game set all
	 * eight to 0, and isBlank is true only in that case.
	 */
	public byte[] gameUnlocked = null;

	/**
	 * One byte per character, 1 once unlocked. Index 0 starts at 1, and the others are bought at
	 * their UNLOCK_COSTS price.
	 */
	public byte[] characterUnlocked = null;

	/**
	 * Record store holding the single save record, record id 1.
	 */
	String saveFileName = "data.dat";

	/**
	 * Default font used to measure text in the wrapping and centring code.
	 */
	Font font = Font.getDefaultFont();
	int cursorX;

	/**
	 * State for drawWrappedText. dirty asks it to recompute the page end from cursorY, loaded
	 * marks that a full page was drawn, and exitRequested is set once the text's end is reached.
	 */
	boolean dirty;
	boolean loaded = false;
	boolean exitRequested = false;

	static final int INTRO_FRAMES = 29;
	static final int OUTRO_FRAMES = 162;

	/**
	 * Sets up a 240 by 320 board centred on the screen, the score cells, the dialog border sprites
	 * and the default unlocks, then loads the save. The order matters: gameUnlocked,
	 * characterUnlocked and cells must exist before save() or readSaveData() copy into them.
	 */
	public CatBubbleGame(MiniGame game)
	{
		setFullScreenMode(true);
		frameStart = 0L;
		elapsedMillis = 0L;
		keyCode = 0;

		screenWidth = getWidth();
		screenHeight = getHeight();
		boardWidth = 240;
		viewHeight = 320;

		font2 = Font.getFont(0, 0, Font.SIZE_SMALL);

		// centre the 240x320 board on the screen
		originX = (screenWidth - boardWidth) >> 1;
		originY = (screenHeight - viewHeight) >> 1;
		boardRight = originX + boardWidth;
		boardBottom = originY + viewHeight;
		// One row per mini-game index (8) and five score entries per row. save, readSaveData,
		// insertScore and drawRecords all assume this 8 by 5 shape.
		cells = new Cell[8][5];
		for (int i = 0; i < 8; i++)
		{
			for (int j = 0; j < 5; j++)
			{
				cells[i][j] = new Cell();
			}
		}
		borderSprites = new Sprite[12];
		for (int i = 0; i < borderSprites.length; i++)
		{
			borderSprites[i] = new Sprite();
		}
		// Border sprites from pack 42, frames 0..11, stay loaded for the whole run. drawWindow,
		// the pause menu boxes and every yes/no marker read them, and nothing in this class frees
		// them.
		loadFramesAlt(borderSprites, 42, 0, 12, 0, false);
		gameIndex = 0;
		character = 0;
		this.gameUnlocked = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			this.gameUnlocked[i] = 0;
		}
		this.characterUnlocked = new byte[7];
		for (int i = 0; i < 7; i++)
		{
			// Only character 0 starts unlocked, which matches its zero price in UNLOCK_COSTS.
			if (i < 1)
			{
				this.characterUnlocked[i] = 1;
			}
			else
			{
				this.characterUnlocked[i] = 0;
			}
		}
		// With no store yet, the defaults above are written first, so readSaveData finds record 1
		// to read.
		if (!recordStoreExists(saveFileName))
		{
			save();
		}
		readSaveData();
		// The off-screen image is screen-sized, not board-sized. screenGraphics, taken from it
		// just below, is where screens paint their static art.
		if (background == null) try { background = Image.createImage(screenWidth, screenHeight); }
		catch (Exception ex) {}
		screenGraphics = background.getGraphics();
		for (int i = 0; i < particles.length; i++)
		{
			particles[i] = new Particle();
		}

		miniGame = game;
		// The first screen is scene 13: the logo intro followed by the title animation.
		restart((byte) 13);

		controller = new Controller();
		resetTimer();
		redrawFlag = 1048575;
		try
		{
			iconImage = Image.createImage("/image/pause.png");
		}
		catch (IOException e)
		{
		}

		// Starting the frame thread last means run() sees a fully built canvas.
		gameThread.start();
	}

	/**
	 * Nothing happens on show. Play resumes only when the player presses OK on the prompt that
	 * paint() draws while ended is set.
	 */
	public void showNotify() {
	}

	/**
	 * Runs when the canvas is hidden. It stops the controller and records in pendingPause that
	 * sound must come back, moves a mini-game that is in state 3 to its state 4, and sets ended so
	 * the next paint shows the resume prompt.
	 */
	public void hideNotify() {
		if (soundEnabled == 1) {
			stopController();
			soundEnabled = 0;
			pendingPause = 1;
		}
		// leaving a running mini-game switches it to its paused state
		if ((state == 3) &&
				((scene == 40) ||
						(scene == 41) ||
						(scene == 42) ||
						(scene == 43) ||
						(scene == 44) ||
						(scene == 45) ||
						(scene == 46) ||
						(scene == 47))) {
			state = 4;
			selectedIndex = 1;
			keyCode = 0;
		}
		ended = true;
	}

	/** Set by the title menu's Exit: the frame loop then ends. */
	volatile boolean midletEnded = false;

	/**
	 * Frame loop on gameThread. Each pass asks for a repaint, picks a frame delay, takes off the
	 * time already spent and sleeps for the rest.
	 */
	public void run() {
		while (!midletEnded) {
			elapsedMillis = System.currentTimeMillis();
			// dirty2 is set true here and cleared at the start of paintState, so it stays true
			// only between this request and the paint that serves it.
			if (bufferGraphics != null) {
				dirty2 = true;
				repaint();
			}

			// mini-games run faster on higher difficulty
			switch (scene) {
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
					// FRAME_DELAY is static and is reset on every pass before the subtraction
					// below, so a shortened value never carries into the next frame. Any gameSpeed
					// other than 0, 1 or 2 leaves the previous pass's value, which is already
					// reduced.
					if (gameSpeed == 0)
						FRAME_DELAY = 100L;
					else if (gameSpeed == 1)
						FRAME_DELAY = 75L;
					else if (gameSpeed == 2)
						FRAME_DELAY = 50L;
					break;
				default:
					FRAME_DELAY = 100L;
			}

			frameStart = System.currentTimeMillis();
			// Example: scene 41 with gameSpeed 1 starts at 75 ms. If 5 ms passed since
			// elapsedMillis, the thread sleeps 70 ms; if more than 65 ms passed, the sleep is
			// floored at 10 ms.
			FRAME_DELAY -= ((frameStart - elapsedMillis));
			if (FRAME_DELAY < 10L)
				FRAME_DELAY = 10L;
			try
			{
				Thread.sleep(FRAME_DELAY);
			} catch (InterruptedException localInterruptedException) {
			}
		}
	}

	/**
	 * Called from paint's resume prompt. It restores sound and replays sound 0 when hideNotify had
	 * turned sound off.
	 */
	public void resumeFromPause()
	{
		// A resume is skipped while state is 4, the paused mini-game state set in hideNotify().
		// That screen handles its own continue. State 101 restores soundEnabled without clearing
		// triggers or navigating.
		if ((pendingPause == 1) && (state != 4)) {
			if (state == 101) {
				soundEnabled = 1;
				pendingPause = 0;
			} else {
				soundEnabled = 1;
				controller.clearTriggers();
				playSound(0, 1);
				pendingPause = 0;
			}
		}
	}

	/**
	 * Called by the system. Storing g first lets the screen handlers, which draw through
	 * bufferGraphics, draw through this call's Graphics.
	 */
	public void paint(Graphics g)
	{
		bufferGraphics =  g;
		g.setFont(font2);
		// While ended, no screen handler runs, so the game stays frozen until the OK key (-5) or
		// '5' clears the flag.
		if (ended)
		{
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, 240, 320);

			g.setColor(255, 255, 255);
			g.drawString("\u6309\u786e\u8ba4\u952e\u6216\u6570\u5b57\u952e5", 50, 150, 0);
			g.drawString("\u7ee7\u7eed\u6e38\u620f", 90, 170, 0);

			// OK key or number key 5 resumes
			if ((keyCode == -5) || (keyCode == '5'))
			{
				resumeFromPause();
				keyCode = 0;
				ended = false;
			}
		}
		else
		{
			paintState();
		}
	}

	/**
	 * Runs one frame of the current scene. Each handler both acts on keyCode and draws, so input
	 * is handled only as often as frames are painted.
	 */
	public void paintState() {
		dirty2 = false;
		System.out.println("mState=========" + scene);
		// A scene with no case draws nothing, and the buffer keeps its old contents.
		switch (scene) {
			case 11:
				updateLoading(bufferGraphics);
				break;
			case 13:
				updateIntro(bufferGraphics);
				break;
			case 14:
				drawTitleMenu(bufferGraphics);
				break;
			case 16:
				drawGameList(bufferGraphics);
				break;
			case 17:
				drawCharacterSelect(bufferGraphics);
				break;
			case 30:
				drawHelpMenu(bufferGraphics);
				break;
			case 31:
				drawKeyHelp(bufferGraphics);
				break;
			case 32:
				drawHelp(bufferGraphics);
				break;
			case 33:
				drawCredits(bufferGraphics);
				break;
			case 35:
				drawSettings(bufferGraphics);
				break;
			case 37:
				drawRecords(bufferGraphics);
				break;
			case 40:
				gameScene3.drawFrame(bufferGraphics);
				break;
			case 41:
				levelScreen.paint(bufferGraphics);
				break;
			case 42:
				battleScene.renderScreen(bufferGraphics);
				break;
			case 43:
				gameScene.render(bufferGraphics);
				break;
			case 44:
				playScreen.render(bufferGraphics);
				break;
			case 45:
				gameScene2.paintByState(bufferGraphics);
				break;
			case 46:
				gameStage.paint(bufferGraphics);
				break;
			case 47:
				gameScreen.paintState(bufferGraphics);
				break;
			case 50:
				drawResult(bufferGraphics);
				break;
			default:
				break;
		}
		// A key the frame's handler left in keyCode is dropped here once keyPending is set, so it
		// does not carry into the next frame.
		if (this.keyPending) {
			this.keyPending = false;
			keyCode = 0;
		}
	}
    public int lastSound;
    public int choice;
    public int centerX;
    public int centerY;
    public int anchorX;
    public int coinX;
    public int anchorY;
    public int dragStartX;
    public int coinsX;
    public int coinsY;
    public int hintX;
    public int hintY;
    public int hintX2;
    public int hintY2;
    public int labelScrollX;
    public int labelWidth;
    public int labelHeight;
    public boolean labelScrolledOut;
    public int canSave;

    public void handleKey(int key, int run) {
        // Ignored while nothing is held and run is 0. It is also ignored while soundEnabled is 1.
        if (heldKey == 0 && run == 0)
            return;
        if (soundEnabled == 1) {
            return;
        }
        // run 2 first stops whatever playSound recorded last. lastSound -1 means nothing is
        // recorded, and the stop is then skipped.
        if (run == 2) {
            if (lastSound >= 0)
                controller.stop();
            lastSound = -1;
        }
        controller.prepare(key);
        controller.play(key);
    }

    /**
     * 记录按键并交给控制器执行
     *
     * @param sound int
     * @param mode  int
     */
    public void playSound(int sound, int mode) {
        // The id is recorded before any early return, so a later handleKey call with run 2 or
        // clearPending can refer to it.
        lastSound = sound;
        // While heldKey is 1, a mode 0 call only records the sound and does not play it.
        if (heldKey == 1 && mode == 0)
            return;

        controller.prepare(sound);
        controller.play(sound);
    }

    /**
     * 清除KEY
     */
    public void clearPending() {
        // Forgets the recorded id, so a later handleKey with run 2 skips controller.stop().
        lastSound = -1;
    }

    /**
     * Stops the controller without touching soundEnabled or pendingPause. hideNotify updates those
     * itself after calling this.
     */
    public void stopController() {
        controller.stop();
    }

    /**
     * 重置计时器
     */
    public void resetTimer() {
        // Here paused means a countdown is running. This clears it without a timestamp, so a later
        // checkTimeout has nothing to time.
        lastTickTime = 0L;
        paused = false;
    }

    /**
     * 启动计时器
     */
    public void startTimer() {
        lastTickTime = System.currentTimeMillis();
        // paused stays true while the countdown runs. drawBlink waits for checkTimeout to turn it
        // false.
        paused = true;
    }

    /**
     * 计时达到 duration 毫秒后, paused 置为 false
     * @param duration long
     */
    public void checkTimeout(long duration) {
        // Example: after startTimer at t = 10000 ms, checkTimeout(1750) at t = 11750 clears
        // paused, while a call at 11749 leaves it true.
        if (System.currentTimeMillis() - lastTickTime >= duration) {
            paused = false;
        }
    }

    /**
     * 停止计时器
     */
    public void stopTimer() {
        paused = false;
    }

    /**
     * Loads the three blink frames, pack 35 frames 2..4, into a new extraSprites array. resetStart
     * frees their images, and drawBlink does nothing until this has run.
     */
    public void initStart() {
        blinkState = 0;
        blinkCount = 0;
        extraSprites = new Sprite[3];
        for (int i = 0; i < 3; i++)
            extraSprites[i] = new Sprite();
        loadFramesAlt(extraSprites, 35, 2, 3, 0, false);
    }

    /**
     * Frees the blink images and cancels any blink in progress by zeroing blinkState and
     * blinkCount.
     */
    public void resetStart() {
        blinkState = 0;
        blinkCount = 0;
        clearFrames(extraSprites, 0, 0, 3);
    }

    /**
     * 启动计时并开始闪烁动画
     * @param seed int
     */
    public void startBlink(int seed) {
        // Starts the countdown that drawBlink checks against 1750 ms and turns the blink on.
        startTimer();
        blinkState = 1;
    }

    /**
     * 闪烁动画, 计时结束后执行按键
     * @param g Graphics
     * @param sound int
     */
    public void drawBlink(Graphics g, int sound) {
        if (extraSprites == null) return;
        if (blinkState == 1) {
            blinkCount++;
            // Switches between the first two frames every two frames. After 1750 ms the queued sound
            // is played and the blink stops.
            int index = (blinkCount / 2) % 2;
            // Drawn with the frame's pivot at the centre of the board.
            drawFrame(g, extraSprites[index], originX + boardWidth / 2,
                    originY + viewHeight / 2);
            checkTimeout(1750L);
            if (!paused) {
                playSound(sound, 0);
                blinkState = 0;
            }
        }
    }

    /**
     * Builds the whole panel on each call: it loads nine sprites, fills the bands, draws, and
     * frees the sprites again, so nothing is kept between calls. result 0 and 1 swap the band
     * colours and the row order of list[5] and list[6].
     */
    public void drawResultPanel(Graphics g, int result, int gameIndex) {
        int headColor = 0;
        int bodyColor = 0;
        Sprite[] list = new Sprite[9];
        for (int i = 0; i < 9; i++)
            list[i] = new Sprite();
        // list[0..6] come from pack 47 frames 0..6, list[7] from pack 34 frame 0 with its pivot
        // zeroed so it draws from its top-left, and list[8] from pack 45 frame gameIndex.
        loadFramesAlt(list, 47, 0, 7, 0, false);
        loadFramesAlt(list, 34, 0, 1, 7, false);
        list[7].pivotX = 0;
        list[7].pivotY = 0;
        loadFramesAlt(list, 45, gameIndex, 1, 8, false);
        //下面开始绘制界面
        int x = originX + (boardWidth - 240) / 2;
        int y = originY + (viewHeight - 202) / 2;
        fillRectColor(g, x, y, 240, 202, 0);
        x += 2;
        y += 2;
        int w = 240 - 2 * 2;
        fillRectColor(g, x, y, w, 26, 0x2455);
        // result switches the colors of the two bands, so the winning side is always drawn in the red
        // pair.
        if (result == 0) {
            headColor = 0xDB0055;
            bodyColor = 0xB60055;
        } else if (result == 1) {
            headColor = 0x6D55;
            bodyColor = 0x4955;
        }
        // Layout traced from the panel top: 2 px margin, 26 px title band, then 2 px gaps before
        // the first 18 + 40 px pair, the second pair and the 50 px text band at offset 150, which
        // ends at 200 of the 202.
        y += 28;
        fillRectColor(g, x, y, w, 18, headColor);
        y += 18;
        fillRectColor(g, x, y, w, 40, bodyColor);
        if (result == 0) {
            headColor = 0x6D55;
            bodyColor = 0x4955;
        } else if (result == 1) {
            headColor = 0xDB0055;
            bodyColor = 0xB60055;
        }
        y += 42;
        fillRectColor(g, x, y, w, 18, headColor);
        y += 18;
        fillRectColor(g, x, y, w, 40, bodyColor);

        y += 42;
        fillRectColor(g, x, y, w, 50, 0x2455); //文字提示
        if (result == 0) {
            x = originX + boardWidth / 2;
            y = originY + (viewHeight - 202) / 2 + 2;
            drawFrame(g, list[0], x, y);
            x = originX + boardWidth / 2;
            // Offsets list[8] down by half the height difference, centring it vertically against
            // the title sprite list[0].
            y = originY + (viewHeight - 202) / 2 + 3 + (list[0].height - list[8].height) / 2;
            drawFrame(g, list[8], x, y);
            x = originX + (boardWidth - 240) / 2 + 24;
            y = originY + (viewHeight - 202) / 2 + 31;
            drawFrame(g, list[5], x, y);
            y = originY + (viewHeight - 202) / 2 + 91;
            drawFrame(g, list[6], x, y);
        } else if (result == 1) {
            x = originX + boardWidth / 2;
            y = originY + (viewHeight - 202) / 2 + 2;
            drawFrame(g, list[1], x, y);
            x = originX + (boardWidth - 240) / 2 + 24;
            y = originY + (viewHeight - 202) / 2 + 31;
            drawFrame(g, list[6], x, y);
            y = originY + (viewHeight - 202) / 2 + 91;
            drawFrame(g, list[5], x, y);
        }
        x = originX + (boardWidth - 240) / 2 + 80;
        y = originY + (viewHeight - 202) / 2 + 50;
        drawFrame(g, list[2], x, y);
        y = originY + (viewHeight - 202) / 2 + 110;
        drawFrame(g, list[2], x, y);
        x = originX + (boardWidth - 240) / 2 + 70;
        y = originY + (viewHeight - 202) / 2 + 154;
        drawFrame(g, list[7], x, y);
        y = originY + (viewHeight - 202) / 2 + 178;
        x = originX + (boardWidth - 240) / 2 + 6;
        drawFrame(g, list[3], x, y);
        x = originX + (boardWidth - 240) / 2 + 159;
        drawFrame(g, list[4], x, y);
        //清空内存
        clearFrames(list, 0, 0, 9);
        System.gc();
    }

    /**
     * Scene 50, the result screen. State 1 loads the portraits, digits and coin sprites and falls
     * through to state 2, which counts frames and draws. State 8 only frees sprites. Keys are read
     * only once frameCount passes 5.
     */
    public void drawResult(Graphics g) {
        int x, y;
        switch (state) {
            case 1:
                bubbles = new Sprite[2];
                for (int i = 0; i < 2; i++)
                    bubbles[i] = new Sprite();
                // Pack 0 holds 14 frames per character, so frame character * 14 is that
                // character's first frame. bubbles[0] is the record character, bubbles[1] the
                // round character, and both are pivoted at their centre.
                loadFramesAlt(bubbles, 0, 0 + recordCharacter * 14, 1, 0, false);
                loadFramesAlt(bubbles, 0, 0 + roundCharacter * 14, 1, 1, false);

                for (int i = 0; i < 2; i++) {
                    bubbles[i].pivotX = bubbles[i].width / 2;
                    bubbles[i].pivotY = bubbles[i].height / 2;
                }

                iconSprites = new Sprite[10];
                for (int i = 0; i < 10; i++)
                    iconSprites[i] = new Sprite();
                // iconSprites and bonusDigits are two ten-frame digit sets, pack 47 frames 10..19
                // and 20..29. dropSprites holds ten digits from pack 27 plus pack 47 frames 30..31
                // in slots 10 and 11.
                loadFramesAlt(iconSprites, 47, 10, 10, 0, false);

                bonusDigits = new Sprite[10];
                for (int i = 0; i < 10; i++)
                    bonusDigits[i] = new Sprite();
                loadFramesAlt(bonusDigits, 47, 20, 10, 0, false);

                dropSprites = new Sprite[12];
                for (int i = 0; i < 12; i++)
                    dropSprites[i] = new Sprite();
                loadFramesAlt(dropSprites, 27, 0, 10, 0, false);
                loadFramesAlt(dropSprites, 47, 30, 2, 10, false);

                coinSprites = new Sprite[3];
                for (int i = 0; i < 3; i++)
                    coinSprites[i] = new Sprite();
                loadFramesAlt(coinSprites, 47, 7, 3, 0, false);

                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);

                frameCount = 0;
                state = 2;
                // 继续执行下一分支
            case 2:
                ++frameCount;
                break;
            case 8: //退出时清除资源
                clearFrames(iconSprites, 0, 0, 10);
                clearFrames(bonusDigits, 0, 0, 10);
                clearFrames(dropSprites, 0, 0, 12);
                clearFrames(coinSprites, 0, 0, 3);
                System.gc();
                return;
            default:
                break;
        }

        // restart leaves redrawFlag at 0xfffff, so the first frame after entering copies the
        // background once. Resetting the flag keeps later frames from repeating that copy.
        if (redrawFlag == 0xfffff) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }

        drawBackground(g, background);

        switch (newRecord) {
            case 0:
                x = originX + (boardWidth - 240) / 2 + 208;
                y = originY + (viewHeight - 202) / 2 + 33;
                // Right-aligned (align 2) with the ones digit ending just left of x, digits spaced
                // iconSprites[0].width + 1 apart. The second row is 60 px lower.
                drawNumber(g, iconSprites, x, y, recordScore, iconSprites[0].width + 1, 2);
                y += 60;
                drawNumber(g, bonusDigits, x, y, roundScore, iconSprites[0].width + 1, 2);

                x = originX + (boardWidth - 240) / 2 + 60;
                y = originY + (viewHeight - 202) / 2 + 68;
                drawFrame(g, bubbles[0], x, y);
                y += 60;
                drawFrame(g, bubbles[1], x, y);
                //文字提示
                x = originX + (boardWidth - 240) / 2 + 80;
                y = originY + (viewHeight - 202) / 2 + 50;
                x += 13;
                y += 5;
                drawMarkedTextWidths(g, 0, defeatLines[recordCharacter][1], 130, x, y - 5, 16);
                y += 60;
                drawMarkedTextWidths(g, 0, defeatLines[roundCharacter][0], 130, x, y - 5, 16);
                break;
            case 1:
                x = originX + (boardWidth - 240) / 2 + 208;
                y = originY + (viewHeight - 202) / 2 + 33;
                // With newRecord 1 the round score takes the top row in bonusDigits, and the
                // record score, if any, moves to the second row in iconSprites.
                drawNumber(g, bonusDigits, x, y, roundScore, iconSprites[0].width + 1, 2);

                y += 60;
                // The second row appears only when recordScore is positive.
                if (recordScore > 0) {
                    drawNumber(g, iconSprites, x, y, recordScore, iconSprites[0].width + 1, 2);
                }

                x = originX + (boardWidth - 240) / 2 + 60;
                y = originY + (viewHeight - 202) / 2 + 68;
                drawFrame(g, bubbles[1], x, y);
                if (recordScore > 0) {
                    y += 60;
                    drawFrame(g, bubbles[0], x, y);
                }
                // ani flips every two frames. It shows the top coin only on odd phases and swaps
                // coinSprites[1] and [2] on both sides.
                final int ani = (frameCount / 2) % 2;
                if (ani == 1) {
                    y = originY + (viewHeight - 202) / 2 + 2 + (26 - coinSprites[0].height) / 2;
                    drawFrame(g, coinSprites[0],
                            originX + (boardWidth - 240) / 2 + (240 - coinSprites[0].image.getWidth()) / 2 + coinSprites[0].pivotX, y);
                }
                y = originY + (viewHeight - 202) / 2 + 4 + 26;
                x = originX + (boardWidth - 240) / 2 + 2 + coinSprites[1].width;
                drawFrame(g, coinSprites[1 + ani], x, y);
                x = originX + (boardWidth - 240) / 2 + 240 - 2 - coinSprites[1].width;
                drawFrame(g, coinSprites[1 + ani], x, y);
                //文字提示
                x = originX + (boardWidth - 240) / 2 + 80;
                y = originY + (viewHeight - 202) / 2 + 50;
                x += 13;
                y += 5;
                drawMarkedTextWidths(g, 0, victoryLines[roundCharacter][0], 130, x, y - 5, 16);
                if (recordScore > 0) {
                    y += 60;
                    drawMarkedTextWidths(g, 0, victoryLines[recordCharacter][1], 130, x, y - 5, 16);
                }
                break;
        }
        //积分面板
        x = originX + (boardWidth - 240) / 2 + 90;
        y = originY + (viewHeight - 202) / 2 + 155;

        drawFrame(g, dropSprites[10], x, y);
        x += dropSprites[0].width;
        drawNumber(g, dropSprites, x, y, score, dropSprites[0].width, 0);
        // 积分的位数
        int rest = score;
        int n = 0;
        // Counts decimal digits so the next symbol starts right after the score. 0 counts as one
        // digit and 305 as three (305, then 30, 3 and 0).
        while (rest >= 0) {
            rest /= 10;
            n++;
            if (rest == 0) {
                break;
            }
        }
        x += dropSprites[0].width * n;
        drawFrame(g, dropSprites[11], x, y);
        x += dropSprites[0].width;
        drawNumber(g, dropSprites, x, y, coins, dropSprites[0].width, 0);

        if (frameCount > 5) {
            // The right soft key (-7) goes back to the game list, scene 16. OK (-5) restarts the
            // same mini-game through gameIndex, mapping 0..7 to scenes 40..47. Both free the
            // result sprites first.
            switch (keyCode) {
                case -7:
                    clearFrames(iconSprites, 0, 0, 10);
                    clearFrames(bonusDigits, 0, 0, 10);
                    clearFrames(dropSprites, 0, 0, 12);
                    clearFrames(coinSprites, 0, 0, 3);
                    System.gc();
                    restart((byte) 16);
                    boardSize = 0;
                    keyCode = 0;
                    break;
                case -5:
                    //根据焦点索引不同，对应不同的场景画面
                    switch (gameIndex) {
                        case 0:
                            restart((byte) 40);
                            break;
                        case 1:
                            restart((byte) 41);
                            break;
                        case 2:
                            restart((byte) 42);
                            break;
                        case 3:
                            restart((byte) 43);
                            break;
                        case 4:
                            restart((byte) 44);
                            break;
                        case 5:
                            restart((byte) 45);
                            break;
                        case 6:
                            restart((byte) 46);
                            break;
                        case 7:
                            restart((byte) 47);
                            break;
                        default:
                            break;
                    }
                    clearFrames(iconSprites, 0, 0, 10);
                    clearFrames(bonusDigits, 0, 0, 10);
                    clearFrames(dropSprites, 0, 0, 12);
                    clearFrames(coinSprites, 0, 0, 3);
                    System.gc();
                    keyCode = 0;
                    break;
                default:
                    break;
            }
        }
        // Marks the whole screen as touched this frame, overriding whatever bounds the drawing
        // above grew.
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * 是/否对话框
     * @param g Graphics
     * @param tag String
     * @param sourceState byte
     * @param targetState byte
     */
    public void drawLabel(Graphics g, String tag, byte sourceState, byte targetState) {
        // Only the command that came in before this frame is acted on. keyCode is then
        // cleared at the end whatever the branch, so a key is never acted on twice.
        switch (keyCode) {
            case -7:
                // The right soft key cancels: it returns to sourceState and requests a full
                // background copy.
                this.state = sourceState;
                redrawFlag = 0xfffff;
                // If a pause was pending, sound is turned back on and the music (sound 0) plays
                // again. pendingPause is then cleared so this happens only once.
                if (pendingPause == 1) {
                    controller.open();
                    playSound(0, 1);
                    System.out.println("声音开启了");
                    pendingPause = 0;
                    soundEnabled = 1;
                }
                repaintRequested = true;
                break;
            case -5:
            case 53:
                //选择“是“或”否”
                if (selectedIndex == 0) {
                    state = targetState;
                } else {
                    state = sourceState;
                }
                if (pendingPause == 1) {
                    soundEnabled = 1;
                    controller.open();
                    playSound(0, 1);
                    System.out.println("声音开启了");
                    pendingPause = 0;
                }
                redrawFlag = 0xfffff;
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                // Left, right, '4' and '6' only toggle the highlighted button between 0 and 1.
                selectedIndex = (selectedIndex == 0) ? 1 : 0;
                break;
            default:
                break;
        }
        keyCode = 0;

        // The dialog box is fixed at board offset (44, 60), 155 by 156. Type 2 adds
        // borderSprites[9], whose pivotX then spaces the two marker positions.
        drawWindow(g, 44, 60,
                155, 156, 2);
        drawMarkedTextWidths(g, 0, tag, 120, originX + 44 + 20, originY + 60 + 20, 16);

        // The marker moves one borderSprites[9].pivotX step to the right for each selectedIndex,
        // which puts it under the yes or no button.
        int dx = originX + boardWidth / 2 - borderSprites[9].pivotX + borderSprites[11].width / 2 + selectedIndex * borderSprites[9].pivotX;
        int dy = originY + 60 + 156 - borderSprites[9].height * 3 + (borderSprites[9].height - borderSprites[11].height) / 2;
        drawImageAt(g, borderSprites[11], dx, dy);
    }

    /**
     * Draws number one digit sprite at a time, starting from the right end of a field of size
     * digits. Example: coins 2500 with size 5 starts at x + 4 * w + 4 and draws 0, 0, 5, 2
     * leftward, leaving the leftmost slot empty. Each step moves left by that digit's own width
     * plus 1 px, and 0 draws a single digit.
     */
    public void drawFrames(Graphics g, Sprite[] sprites, int number, int x, int y, int size) {
        if (sprites == null) {
            return;
        }
        // 从最低位开始向左逐位绘制
        int x1 = x + sprites[0].width * (size - 1) + (size - 1);
        int rest = number;
        while (rest >= 0) {
            int n = rest % 10;
            drawImageAt(g, sprites[n], x1, y);
            x1 -= sprites[n].width + 1;
            rest /= 10;
            if (rest == 0) break;
        }

        addRect(x, y, sprites[0].width * size, sprites[0].height);
    }

    /**
     * 绘画小游戏选择画面
     * @param g Graphics
     */
    public void drawGameList(Graphics g) {
        // Game-list state machine. State 1 loads, 2 browses, 3 confirms a purchase, 4 reports too
        // few coins, and 8 saves and goes to the character screen, scene 17.
        switch (state) {
            case 1:
                fishSprites = new Sprite[12];
                for (int i = 0; i < 12; ++i)
                    fishSprites[i] = new Sprite();
                // fishSprites holds pack 44 frames 0..11. [0] and [1] are fixed art, [2] is drawn
                // over every locked entry, [3] marks focus on a locked game, and [4 + gameIndex]
                // marks focus on an unlocked one.
                loadFramesAlt(fishSprites, 44, 0, 12, 0, false);
                coinFrameSprites = new Sprite[11];
                for (int i = 0; i < 11; ++i)
                    coinFrameSprites[i] = new Sprite();
                // coinFrameSprites holds pack 44 frames 17..27. Slots 0..9 serve as digits for
                // drawFrames, and slot 10 is drawn next to the unlock price.
                loadFramesAlt(coinFrameSprites, 44, 17, 11, 0, false);

                // packFrameCounts[45] supplies the frame count for resource 45, so the heart array
                // size matches whatever that block holds.
                heartSprites = new Sprite[packFrameCounts[45]];
                for (int i = 0; i < packFrameCounts[45]; ++i)
                    heartSprites[i] = new Sprite();
                loadFramesAlt(heartSprites, 45, 0, packFrameCounts[45], 0, false);

                digitSprites = new Sprite[9];
                for (int i = 0; i < 9; ++i)
                    digitSprites[i] = new Sprite();
                // digitSprites holds pack 48 frames 0..8. Slots 0..7 are per-entry labels, and
                // slot 8 is drawn just right of the focused entry's label.
                loadFramesAlt(digitSprites, 48, 0, 9, 0, false);

                centerX = originX + 33;
                centerY = originY + 34;
                anchorX = originX + boardWidth / 2 + (digitSprites[0].width + digitSprites[8].width) / 2;
                coinX = originX + 100;
                anchorY = originY + 56;
                dragStartX = originX + 28;
                dragStartY = originY + 81;

                xPositions = new int[8];
                yPositions = new int[8];
                // Entries zigzag: x steps 22 px and odd entries sit 22 px lower. For example,
                // entry 3 is at (originX + 98, originY + 109).
                for (int i = 0; i < 8; ++i) {
                    xPositions[i] = originX + 32 + i * 22;
                    yPositions[i] = originY + 87 + i % 2 * 22;
                }
                coinsX = originX + 89;
                coinsY = originY + 44;
                hintX = originX + 132;
                hintY = originY + 61;
                hintX2 = originX + 135;
                hintY2 = originY + 64;
                labelX = originX + 10;
                labelScrollX = originX + boardWidth - 10;
                labelY = originY + 7;
                labelWidth = boardWidth - 20;
                labelHeight = 14;
                System.gc();
                // demoState 1 is set again whenever focus moves. demoMode stays 1 until the state
                // 8 exit clears it.
                demoState = 1;
                demoMode = 1;
                frameCount = 0;
                choice = 0;
                state = 2;
                // 继续执行下一分支
            case 2:
                switch (keyCode) {
                    case -7:
                        xPositions = null;
                        yPositions = null;
                        clearFrames(fishSprites, 0, 0, 12);
                        clearFrames(coinFrameSprites, 0, 0, 11);
                        clearFrames(heartSprites, 0, 0, packFrameCounts[45]);
                        clearFrames(digitSprites, 0, 0, 9);
                        // canSave is set to the opposite of what isBlank reports before going
                        // back to screen 14.
                        if (isBlank()) {
                            canSave = 0;
                        } else {
                            canSave = 1;
                        }
                        keyCode = 0;
                        restart((byte) 14);
                        return;
                    case -5:
                    case 53:
                        // A locked game (gameUnlocked 0) shows either the purchase prompt (state 3)
                        // or the not-enough-coins notice (state 4), depending on whether coins
                        // reach 700. An unlocked game goes to state 8, which saves and then
                        // leaves.
                        if (gameUnlocked[gameIndex] == 0) {
                            choice = 0;
                            if (coins >= 700) {
                                state = 3;
                            } else {
                                state = 4;
                            }
                        } else {
                            state = 8;
                        }
                        break;
                    case -4:
                    case 54:
                        // Focus wraps around through the eight entries. Resetting frameCount
                        // restarts the bounce, and resetting labelScrollX restarts the scrolling rule
                        // text from the right edge.
                        gameIndex += 1;
                        if (gameIndex >= 8) {
                            gameIndex = 0;
                        }
                        demoState = 1;
                        frameCount = 0;
                        labelScrollX = originX + boardWidth - 10;
                        break;
                    case -3:
                    case 52:
                        gameIndex -= 1;
                        if (gameIndex < 0) {
                            gameIndex = 7;
                        }
                        demoState = 1;
                        frameCount = 0;
                        labelScrollX = originX + boardWidth - 10;
                        break;
                    default:
                        break;
                }
                keyCode = 0;
                break;
            case 3:
                switch (keyCode) {
                    case -7:
                        state = 2;
                        break;
                    case -5:
                    case 53:
                        //选择“是“或”否”
                        if (choice == 0) {
                            // The purchase takes 700 coins, marks the game bought and saves at
                            // once, so it is kept even if the player then backs out without
                            // starting.
                            coins -= 700;
                            gameUnlocked[gameIndex] = 1;
                            save();
                            state = 2;
                        } else if (choice == 1) {
                            state = 2;
                        }
                        break;
                    case -4:
                    case 54:
                        // Both directions just toggle choice between 0 and 1.
                        choice = (choice == 1) ? 0 : 1;
                        break;
                    case -3:
                    case 52:
                        choice = (choice == 1) ? 0 : 1;
                        break;
                    default:
                        break;
                }
                keyCode = 0;
                break;
            case 4:
                switch (keyCode) {
                    case -7:
                    case -5:
                    case 53:
                        state = 2;
                        break;
                    default:
                        break;
                }
                keyCode = 0;
                break;
            case 8:
                // Positions and sprites are dropped and demoMode cleared before restart. Once
                // restart is called nothing more is drawn this frame.
                xPositions = null;
                yPositions = null;
                clearFrames(fishSprites, 0, 0, 12);
                clearFrames(coinFrameSprites, 0, 0, 11);
                clearFrames(heartSprites, 0, 0, packFrameCounts[45]);
                clearFrames(digitSprites, 0, 0, 9);
                System.gc();

                demoMode = 0;
                save();
                restart((byte) 17);
                return;
            default:
                break;
        }

        // Counted after key handling. A focus move zeroes frameCount, so this paint already shows
        // frame 1 of the bounce.
        ++frameCount;

        if (redrawFlag == 0xfffff) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }

        drawBackground(g, background);

        // The demo runs the mini-game's own code, which may set state (GameStage's demo sets 8
        // when a mouse reaches the cat): the list keeps its own state, or that would leave for the
        // character screen, past the lock.
        byte listState = state;
        switch (gameIndex) {
            case 0:
                gameScene3.drawDemo(g);
                break;
            case 1:
                levelScreen.drawDemo(g);
                break;
            case 2:
                battleScene.renderDemo(g);
                break;
            case 3:
                gameScene.renderDemo(g);
                break;
            case 4:
                playScreen.renderDemo(g);
                break;
            case 5:
                gameScene2.paintDemo(g);
                break;
            case 6:
                gameStage.paintDemo(g);
                break;
            case 7:
                gameScreen.paintDemo(g);
                break;
            default:
                break;
        }
        state = listState;

        // The rule text scrolls 5 pixels left each frame from labelScrollX. When drawScrollingLabel
        // returns true, the start goes back to the right edge and the scroll starts over.
        labelScrolledOut = drawScrollingLabel(g, OUTLINE_COLORS[gameIndex], MINIGAME_HINTS[gameIndex],
                labelX, labelY, labelWidth, labelHeight, labelScrollX);
        if (labelScrolledOut)
            labelScrollX = originX + boardWidth - 10;
        else
            labelScrollX -= 5;

        drawFrame(g, fishSprites[0], centerX, centerY);
        drawFrame(g, fishSprites[1], dragStartX - 21, dragStartY);

        // Coin total in a five-digit field, right-aligned by drawFrames.
        drawFrames(g, coinFrameSprites, coins, coinsX, coinsY, 5);

        for (int i = 0; i < 8; ++i) {
            if (gameUnlocked[i] == 0)
                drawImageAt(g, fishSprites[2], xPositions[i], yPositions[i]);
        }

        // For an unlocked game this draws its label pair and a focus sprite that sits 2 px higher
        // while frameCount is 1 or 2 after a move. For a locked one the focus bobs 2 px on
        // alternate frames and the 700-coin price is shown.
        if (gameUnlocked[gameIndex] == 1) {
            drawImageAt(g, heartSprites[gameIndex], anchorX - 12, anchorY);
            int tx = anchorX - heartSprites[gameIndex].pivotX - digitSprites[8].width - digitSprites[gameIndex].width - 2;
            drawImageAt(g, digitSprites[gameIndex], tx - 12, anchorY + 3);
            drawImageAt(g, digitSprites[8], tx + digitSprites[gameIndex].width, anchorY + 3);
            if (frameCount < 3) {
                drawImageAt(g, fishSprites[4 + gameIndex], xPositions[gameIndex], yPositions[gameIndex] - 2);
            } else
                drawImageAt(g, fishSprites[4 + gameIndex],
                            xPositions[gameIndex], yPositions[gameIndex]);
        } else {
            drawImageAt(g, heartSprites[gameIndex], coinX - 20, anchorY);
            drawImageAt(g, fishSprites[3], xPositions[gameIndex], yPositions[gameIndex] - frameCount % 2 * 2);
            drawImageAt(g, coinFrameSprites[10], hintX, hintY);
            drawFrames(g, coinFrameSprites, 700, hintX2, hintY2, 4);
        }

        // The dialogs are drawn last so they cover the list. Their key handling already ran above
        // in states 3 and 4.
        if (state == 3) {
            drawWindow(g, 44, 60, 155, 156, 2);
            final int _x = originX + boardWidth / 2 - borderSprites[9].pivotX + borderSprites[11].width / 2 +
                    choice * borderSprites[9].pivotX;
            final int _y = originY + 60 + 156 - borderSprites[9].height * 3 + (borderSprites[9].height - borderSprites[11].height) / 2;
            drawImageAt(g, borderSprites[11], _x, _y);
            drawMarkedTextWidths(g, 0, "打开游戏时需要700金币,打开游戏吗？", 110, originX + 44 + 20, originY + 60 + 20, 16);
            addRect(originX + 44, originY + 60, 155, 156);
        } else if (state == 4) {
            drawWindow(g, 44, 60, 155, 156, 1);
            drawMarkedTextWidths(g, 0, "打开游戏时^需要700金币.", 110, originX + 44 + 20, originY + 60 + 20, 16);
            addRect(originX + 44, originY + 60, 155, 156);
        }

        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

	/**
	 * Character screen with the same states as drawGameList, over seven characters. State 8 saves
	 * and starts the mini-game chosen earlier by gameIndex. State 1 breaks instead of falling
	 * through, but the frame still draws because drawing follows the switch.
	 */
	public void drawCharacterSelect(Graphics graphics) {
		switch (state) {
		case 1:
			fishSprites = new Sprite[6];
			for (int i = 0; i < 6; i++) {
				fishSprites[i] = new Sprite();
			}
			// fishSprites holds pack 44 frame 0 in slot 0 and frames 12..16 in slots 1..5. Slots 4
			// and 5 alternate under the selected unlocked character.
			loadFramesAlt(fishSprites, 0x2c, 0x0, 1, 0, false);
			loadFramesAlt(fishSprites, 0x2c, 0xc, 5, 1, false);
			coinFrameSprites = new Sprite[11];
			for (int i = 0; i < 11; i++) {
				coinFrameSprites[i] = new Sprite();
			}
			loadFramesAlt(coinFrameSprites, 0x2c, 0x11, 11, 0, false);
			cursorSprites = new Sprite[7];
			for (int i = 0; i < 7; i++) {
				cursorSprites[i] = new Sprite();
			}
			loadFramesAlt(cursorSprites, 0x2e, 0, 7, 0, false);
			digitSprites = new Sprite[9];
			for (int i = 0; i < 9; i++) {
				digitSprites[i] = new Sprite();
			}
			loadFramesAlt(digitSprites, 0x30, 0, 9, 0, false);
			cardSprites = new Sprite[14];
			for (int i = 0; i < 14; i++) {
				cardSprites[i] = new Sprite();
			}
			// cardSprites holds two frames per character from pack 0: frame 14i at 2i and frame
			// 14i + 5 at 2i + 1, both pivoted at their centre.
			for (int i = 0; i < 7; i++) {
				loadFramesAlt(cardSprites, 0, i * 14, 1, i * 2, false);
				loadFramesAlt(cardSprites, 0, i * 14 + 5, 1, i * 2 + 1, false);
				cardSprites[i * 2].pivotX = cardSprites[i * 2].width / 2;
				cardSprites[i * 2].pivotY = cardSprites[i * 2].height / 2;
				cardSprites[i * 2 + 1].pivotX = cardSprites[i * 2 + 1].width / 2;
				cardSprites[i * 2 + 1].pivotY = cardSprites[i * 2 + 1].height / 2;
			}
			centerX = originX + 33;
			centerY = originY + 34;
			anchorX = originX + boardWidth / 2
					+ (digitSprites[0].width + digitSprites[8].width) / 2;
			coinX = originX + 100;
			anchorY = originY + 56;
			dragStartY = originX + 28;
			hoverIndex = originY + 81;
			xPositions = new int[7];
			yPositions = new int[7];
			// The same zigzag as the game list but 24 px apart. For example, character 3 is at
			// (originX + 119, originY + 131).
			for (int i = 0; i < 7; i++) {
				xPositions[i] = originX + 47 + i * 24;
				yPositions[i] = originY + 107 + i % 2 * 24;
			}
			coinsX = originX + 89;
			coinsY = originY + 44;
			hintX = originX + 132;
			hintY = originY + 61;
			hintX2 = originX + 135;
			hintY2 = originY + 64;
			labelX = originX + 10;
			labelScrollX = originX + boardWidth - 10;
			labelY = originY + 7;
			labelWidth = boardWidth - 20;
			labelHeight = 14;
			demoState = 1;
			demoMode = 1;
			frameCount = 0;
			choice = 0;
			state = 2;
			break;
		case 2:
			switch (keyCode) {
			case -3:
			case 52:
				// The selection wraps over seven characters, matching the seven entries of
				// characterUnlocked, UNLOCK_COSTS, xPositions and cursorSprites. Resetting labelScrollX restarts
				// the scrolling name text from the right edge.
				if (--character < 0) {
					character = 6;
				}
				labelScrollX = originX + boardWidth - 10;
				break;
			case -4:
			case 54:
				if (++character >= 7) {
					character = 0;
				}
				labelScrollX = originX + boardWidth - 10;
				break;
			case -5:
			case 53:
				// characterUnlocked[character] is 1 when the character is unlocked. A locked one either opens
				// the purchase dialog or the coin warning, depending on its price in UNLOCK_COSTS.
				if (characterUnlocked[character] == 0) {
					choice = 0; // 重置选择
					if (coins >= UNLOCK_COSTS[character]) {
						state = 3; // 开启对话框
					} else {
						state = 4; // 金币不够
					}
				} else {
					state = 8; // 进入
				}
				break;
			case -7:
				// Backing out resets the selection to character 0 before the screen returns to the
				// game list, scene 16.
				character = 0;
				xPositions = null;
				yPositions = null;
				clearFrames(fishSprites, 0, 0, 6);
				clearFrames(coinFrameSprites, 0, 0, 11);
				clearFrames(cursorSprites, 0, 0, 7);
				clearFrames(cardSprites, 0, 0, 14);
				clearFrames(digitSprites, 0, 0, 9);
				restart((byte) 16);
				keyCode = 0;
				return;
			}
			keyCode = 0;
			break;
		case 3:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			case -5:
			case 53:
				if (choice == 0) {
					// Takes the character's price from UNLOCK_COSTS. The check in state 2 already
					// made sure coins cover it, and the save follows at once.
					coins -= UNLOCK_COSTS[character];
					characterUnlocked[character] = 1;
					save();
					state = 2;
				} else if (choice == 1) {
					state = 2;
				}
				break;
			case -3:
			case 52:
				choice = (choice == 1) ? 0 : 1;
				break;
			case -4:
			case 54:
				choice = (choice == 1) ? 0 : 1;
				break;
			}
			keyCode = 0;
			break;
		case 4:
			switch (keyCode) {
			case -7:
			case -5:
			case 53:
				state = 2;
				break;
			}
			keyCode = 0;
			break;
		case 8:
			xPositions = null;
			yPositions = null;
			clearFrames(fishSprites, 0, 0, 6);
			clearFrames(coinFrameSprites, 0, 0, 11);
			clearFrames(cursorSprites, 0, 0, 7);
			clearFrames(cardSprites, 0, 0, 14);
			clearFrames(digitSprites, 0, 0, 9);
			demoMode = 0;
			save();
			// gameIndex only maps to screens 40..47 for values 0..7. Any other value frees the
			// assets without a restart.
			switch (gameIndex) {
			case 0:
				restart((byte) 40);
				break;
			case 1:
				restart((byte) 41);
				break;
			case 2:
				restart((byte) 42);
				break;
			case 3:
				restart((byte) 43);
				break;
			case 4:
				restart((byte) 44);
				break;
			case 5:
				restart((byte) 45);
				break;
			case 6:
				restart((byte) 46);
				break;
			case 7:
				restart((byte) 47);
				break;
			}
			return;
		default:
			break;
		}
		frameCount++;

		// 重绘背景
		if (redrawFlag == 0xfffff) {
			drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
			redrawFlag = 0;
		}

		// 背景
		drawBackground(graphics, background);

		// The demo may set state (see drawGameList); this screen keeps its own.
		byte screenState = state;
		switch (gameIndex) {
		case 0: // 第零页
			gameScene3.drawDemo(graphics);
			break;
		case 1: // 第一页
			levelScreen.drawDemo(graphics);
			break;
		case 2: // 第二页
			battleScene.renderDemo(graphics);
			break;
		case 3: // 第三页
			gameScene.renderDemo(graphics);
			break;
		case 4: // 第四页
			playScreen.renderDemo(graphics);
			break;
		case 5: // 第五页
			gameScene2.paintDemo(graphics);
			break;
		case 6: // 第六页
			gameStage.paintDemo(graphics);
			break;
		case 7: // 第七页
			gameScreen.paintDemo(graphics);
			break;
		}
		state = screenState;

		// 卷轴
		labelScrolledOut = drawScrollingLabel(graphics, OUTLINE_COLORS[gameIndex],
				CHARACTER_BIOS[character], labelX, labelY,
				labelWidth, labelHeight, labelScrollX);
		// drawScrollingLabel reports when the text has scrolled past, which resets it to the right
		// edge. Otherwise it moves 5 px left each frame.
		if (labelScrolledOut) {
			labelScrollX = originX + boardWidth - 10;
		} else {
			labelScrollX = labelScrollX - 5;
		}
		drawFrame(graphics, fishSprites[0], centerX, centerY);
		drawFrame(graphics, fishSprites[1], dragStartY - 21, hoverIndex);
		drawFrames(graphics, coinFrameSprites, coins, coinsX, coinsY, 5); // 金币
		// An unlocked character shows its label pair right-aligned left of anchorX. A locked one
		// shows its price from UNLOCK_COSTS.
		if (characterUnlocked[character] == 1) {
			drawImageAt(graphics, cursorSprites[character], anchorX, anchorY);
			int drawX = anchorX - cursorSprites[character].pivotX
					- digitSprites[0x8].width - digitSprites[character].width
					- 2;
			drawImageAt(graphics, digitSprites[character], drawX, anchorY + 3);
			drawImageAt(graphics, digitSprites[8], drawX
					+ digitSprites[character].width, anchorY + 3);

		} else {
			drawImageAt(graphics, cursorSprites[character], coinX, anchorY);
			drawImageAt(graphics, coinFrameSprites[10], hintX, hintY);
			// 上锁花费
			drawFrames(graphics, coinFrameSprites, UNLOCK_COSTS[character], hintX2,
					hintY2, 4);
		}
		for (int i = 0; i < 7; i++) {
			if (characterUnlocked[i] == 1) {
				// The selected unlocked character switches frames every 3 frames and hops 10 px on
				// the second: frameCount 3..5 draws frame 2i + 1 raised by 10.
				if (character == i) {
					drawImageAt(graphics, fishSprites[4 + frameCount / 3 % 2],
							xPositions[i], yPositions[i]);
					drawImageAt(graphics, cardSprites[(i * 2) + frameCount / 3 % 2],
							xPositions[i], yPositions[i] - frameCount / 3 % 2 * 10);
				} else {
					drawImageAt(graphics, cardSprites[(i * 2)], xPositions[i],
							yPositions[i]);
				}
			} else if (character == i) {
				// 未解锁画灰色
				drawImageAt(graphics, fishSprites[3], xPositions[i],
						yPositions[i] - frameCount % 2 * 2);
			} else {
				drawImageAt(graphics, fishSprites[2], xPositions[i],
						yPositions[i]);
			}
		}
		if (state == 3) {
			drawWindow(graphics, 44, 60, 155, 156, 2);
			int drawXc = originX + boardWidth / 2 - borderSprites[9].pivotX
					+ borderSprites[11].width / 2 + choice
					* borderSprites[9].pivotX;
			int drawYc = originY + 60 + 156 - borderSprites[9].height * 3
					+ (borderSprites[9].height - borderSprites[11].height) / 2;
			drawImageAt(graphics, borderSprites[11], drawXc, drawYc); // 选择箭头
			int drawXt = originX + 44 + 20;
			int drawYt = originY + 60 + 20;
			drawMarkedTextWidths(graphics, 0, "需要" + 

			UNLOCK_COSTS[character] + "金币.^打开主人公吗?", 200, drawXt, drawYt, 16);
			addRect(originX + 44, originY + 60, 155, 156);
		} else if (state == 4) {
			drawWindow(graphics, 44, 60, 155, 156, 1);
			int drawXt = originX + 44 + 20;
			int drawYt = originY + 60 + 20;
			drawMarkedTextWidths(graphics, 0, "打开主人公时^需要 " +

			UNLOCK_COSTS[character] + "金币.", 200, drawXt, drawYt, 16);
			addRect(originX + 44, originY + 60, 155, 156);
		}

		// 有些项目需要重置裁剪区域.
		clipX = 0;
		clipY = 0;
		lastWidth = screenWidth;
		lastHeight = screenHeight;
	}

	/**
	 * Title menu with seven rows, where canSave is the row cursor (0..6). State 1 paints every row
	 * into the background image once and loads the highlighted art. State 2 moves the cursor and
	 * acts, states 3..6 handle the new-game confirm and the notices, and state 8 frees sprites and
	 * starts the chosen scene.
	 */
	public void drawTitleMenu(Graphics graphics) {
		switch (state) {
		case STATE_START:
			// ============ 清空旧数据 ============
			fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
			System.gc();
			// ================= 图 =============
			titleSprites = new Sprite[1];
			for (int i = 0; i < 1; i++) {
				titleSprites[i] = new Sprite();
			}
			loadFramesAlt(titleSprites, 0x24, 0x0, 1, 0, false);
			buttonSprites2 = new Sprite[2];
			for (int i = 0; i < 2; i++) {
				buttonSprites2[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites2, 0x26, 0x0, 2, 0, false);
			buttonSprites = new Sprite[7];
			for (int i = 0; i < 7; i++) {
				buttonSprites[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites, 0x27, 0x0, 1, 0, false);
			loadFramesAlt(buttonSprites, 0x28, 0x8, 1, 1, false);
			loadFramesAlt(buttonSprites, 0x27, 0x1, 1, 2, false);
			loadFramesAlt(buttonSprites, 0x28, 0x2, 1, 3, false);
			loadFramesAlt(buttonSprites, 0x27, 0x2, 3, 4, false);
			drawFrame(screenGraphics, titleSprites[0], originX, originY);
			// Row i is 128 - 8i px wide. Whole tiles of buttonSprites2[0] fill it, the end cap
			// follows, and the row's label is centred in that width. For example, row 2 is 112 px:
			// with 16 px tiles it would be seven tiles, then the cap.
			int sw = 0x80;
			for (int i = 0; i < 7; i++) {
				int spawnAdd = sw / buttonSprites2[0].width;
				int fw = 0;
				for (int j = 0; j < spawnAdd; j++) {
					drawFrame(screenGraphics, buttonSprites2[0], originX + fw,
							originY + rowOffsets[i]);
					fw += buttonSprites2[0].width;
				}
				drawFrame(screenGraphics, buttonSprites2[1], originX + fw,
						originY + rowOffsets[i]);
				fw = (sw - buttonSprites[i].width) / 2;
				int fh = rowOffsets[i]
						+ (buttonSprites2[0].height - buttonSprites[i].height) / 2;
				drawFrame(screenGraphics, buttonSprites[i], originX + fw,
						originY + fh);
				sw -= 8;

			}

			clearFrames(titleSprites, 0, 0, 1);
			clearFrames(buttonSprites2, 0, 0, 2);
			clearFrames(buttonSprites, 0, 0, 7);
			drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
			// The normal art now lives in the background image, so those sprites are freed and the
			// highlighted variants are loaded for state 2, which redraws only the selected row.
			buttonSprites2 = new Sprite[2];
			for (int i = 0; i < 2; i++) {
				buttonSprites2[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites2, 0x26, 0x2, 2, 0, false);
			buttonSprites = new Sprite[7];
			for (int i = 0; i < 7; i++) {
				buttonSprites[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites, 0x27, 0x6, 1, 0, false);
			loadFramesAlt(buttonSprites, 0x28, 0xa, 1, 1, false);
			loadFramesAlt(buttonSprites, 0x27, 0x7, 1, 2, false);
			loadFramesAlt(buttonSprites, 0x28, 0x6, 1, 3, false);
			loadFramesAlt(buttonSprites, 0x27, 0x8, 3, 4, false);
			state = 2;
		case 2:
			switch (keyCode) {
			case -1:
			case 50:
				// Up ('2' or -1) and down ('8' or -2) wrap the cursor over the seven rows.
				if (--canSave < 0) {
					canSave = 6;
				}
				keyCode = 0;
				break;
			case -2:
			case 56:
				if (++canSave >= 7) {
					canSave = 0;
				}
				keyCode = 0;
				break;
			case -5:
			case 53:
				// Row 0 asks for confirmation only when something is unlocked. Otherwise it goes
				// straight through state 6. Row 1 shows the state 3 notice when nothing is
				// unlocked. Rows 2..5 leave directly, and all of them record the row in
				// lastMenuIndex for state 8.
				switch (canSave) {
				case 0:
					if (isBlank()) {
						state = 6;
					} else {
						state = 5;
						// choice 1 makes the confirm dialog open with the second button
						// highlighted, so an immediate OK returns to the menu.
						choice = 1;
					}
					break;
				case 1:
					if (isBlank()) {
						state = 3;
					} else {
						state = 4;
					}
					break;
				case 2:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 3:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 4:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 5:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 6:
					// The last entry leaves the game and does not change state; the frame loop ends
					// with it.
					midletEnded = true;
					miniGame.exit();
					break;
				}
				keyCode = 0;
				break;
			}
			break;
		// This notice path sets state 8 and still draws this frame. The scene change happens on
		// the next paint.
		case 4:
			lastMenuIndex = canSave;
			state = 8;
			break;
		case 3:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			}
			keyCode = 0;
			break;
		case 5:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			case -5:
			case 53:
				// A new game resets coins to 2500, clears the 8x5 cells and 8 gameUnlocked, and
				// unlocks only character 0. It then saves before leaving, so the wiped data lasts
				// even if the next screen never saves.
				if (choice == 0) {
					// 重新开始: 重置游戏数据
					coins = 2500;
					cells = null;
					System.gc();
					cells = new Cell[8][5];
					for (int i = 0; i < 8; i++) {
						for (int j = 0; j < 5; j++) {
							cells[i][j] = new Cell();
						}
					}
					gameUnlocked = new byte[8];
					for (int i = 0; i < 8; i++) {
						gameUnlocked[i] = 0;
					}
					characterUnlocked = new byte[7];
					for (int i = 0; i < 7; i++) {
						if (i < 1) {
							characterUnlocked[i] = 1;
						} else {
							characterUnlocked[i] = 0;
						}
					}

					save();
					lastMenuIndex = canSave;
					state = 8;
				} else if (choice == 1) {
					state = 2;
				}
				break;
			case -3:
			case 52:
				choice = (choice == 1) ? 0 : 1;
				break;
			case -4:
			case 54:
				choice = (choice == 1) ? 0 : 1;
				break;
			}
			keyCode = 0;
			break;
		case 6:
			lastMenuIndex = canSave;
			state = 8;
			break;
		case 8:
			clearFrames(buttonSprites2, 0, 0, 2);
			clearFrames(buttonSprites, 0, 0, 7);
			System.gc();
			// Rows 0 and 1 both lead to the game list (16), 2 to the help menu (30), 3 to the
			// credits (33), 4 to the settings (35) and 5 to the records (37).
			switch (lastMenuIndex) {
			case 0:
				restart((byte) 16);
				break;
			case 1:
				restart((byte) 16);
				break;
			case 2:
				restart((byte) 30);
				break;
			case 3:
				restart((byte) 33);
				break;
			case 4:
				restart((byte) 35);
				break;
			case 5:
				restart((byte) 37);
				break;
			}
			return;
		}
		frameCount++;
		if (redrawFlag == 0xfffff) {
			drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
			redrawFlag = 0;
		}
		drawBackground(graphics, background);
		// Redraws only the selected row in its highlighted art, at the width and position state 1
		// used for that row.
		int spawnW = 0x80 - canSave * 8;
		int spawnAdd = spawnW / buttonSprites2[0].width;
		int fw = 0;
		for (int j = 0; j < spawnAdd; j++) {
			drawImageAt(graphics, buttonSprites2[0], originX + fw, originY
					+ rowOffsets[canSave]);
			fw += buttonSprites2[0].width;
		}
		drawImageAt(graphics, buttonSprites2[1], originX + fw, originY
				+ rowOffsets[canSave]);
		fw = (spawnW - buttonSprites[canSave].width) / 2;
		int fh = rowOffsets[canSave]
				+ (buttonSprites2[0].height - buttonSprites[canSave].height) / 2;
		drawImageAt(graphics, buttonSprites[canSave], originX + fw, originY
				+ fh);

		spawnW -= 8;
		if (state == 5) {
			drawWindow(graphics, 44, 60, 155, 156, 2);
			int drawXc = originX + boardWidth / 2 - borderSprites[9].pivotX
					+ borderSprites[11].width / 2 + choice
					* borderSprites[9].pivotX;
			int drawYc = originY + 60 + 156 - borderSprites[9].height * 3
					+ (borderSprites[9].height - borderSprites[11].height) / 2;
			drawImageAt(graphics, borderSprites[11], drawXc, drawYc); // 选择箭头
			drawMarkedTextWidths(graphics, 0,
					"之前的游戏^数据会丢失,^确定重新开^始吗？", 130,
					originX + 44 + 20, originY + 60 + 20, 20);
			addRect(originX + 44, originY + 60, 155, 156);
		} else if (state == 3) {
			drawWindow(graphics, 44, 60, 155, 156, 1);
			drawMarkedTextWidths(graphics, 0,
					"没有任何记^录,请选择开^始游戏进行^游戏！", 130, originX + 44
							+ 20, originY + 60 + 20, 20);
			addRect(originX + 44, originY + 60, 155, 156);
		}
	}
    int pageEndX;
    public int levelIndex;
    int helpIndex;
    public static final int[][] buttonPositions = {{54,   118}, {54,   148}, {54,   88}, {54,   178}};

    public static final int[][] cursorPositions = {{121, 125}, {121, 155}, {121, 95}, {121, 185}};

    // Handles the keys of the in-game menu pages and draws the current page:
    // 0 menu, 1 help choice, 2 settings, 3 and 4 help texts, 5 quit prompt.
    public void handlePauseMenu(byte action) {

        // pageStartY picks the page and cursor picks the row, while action is the state that
        // leaving the menu sets. Drawing goes to bufferGraphics, so this must run during paint.
        switch (this.pageStartY) {
            case 1: {
                switch (keyCode) {
                    case -7:
                        pageStartY = 0;
                        cursor = 1;
                        keyCode = 0;
                        return;
                    case -5:
                    case 53:
                        keyCode = 0;
                        switch (cursor) {
                            case 0:
                                // The help text pages start at their first entry. pageEndX 50 is
                                // the value that pages 2..5 need before they take keys.
                                pageStartY = 3;
                                levelIndex = 0;
                                pageEndX = 50;
                                break;
                            case 1:
                                pageStartY = 4;
                                helpIndex = 0;
                                pageEndX = 50;
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        cursor--;
                        if (cursor < 0)
                            cursor = 1;
                        keyCode = 0;
                        break;
                    case -2:
                    case 56:
                        cursor++;
                        if (cursor >= 2)
                            cursor = 0;
                        keyCode = 0;
                        break;
                }
                int xPos = 44;
                int yPos = 60;
                int boxWidth = 155;
                int boxHeight = 156;
                if (xPos < 0) {
                    xPos = (boardWidth - boxWidth) / 2;
                }
                if (yPos < 0) {
                    yPos = (viewHeight - boxHeight) / 2;
                }
                // top and bottom edges
                int dx = xPos + borderSprites[0].width;
                int tempY = yPos;
                int fill = boxWidth - borderSprites[0].width
                        - borderSprites[1].width;

                // Tiling count plus one covers the remainder of the edge. The corners drawn
                // afterwards cover any tile that overruns, as in drawWindow.
                int segments = fill / borderSprites[4].width;
                for (int i = 0; i < segments + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[4],
                            originX + dx, originY + tempY);
                    drawImageAt(bufferGraphics, borderSprites[6],
                            originX + dx,
                            originY + tempY + boxHeight
                                    - borderSprites[6].height);
                    dx += borderSprites[4].width;
                }
                // left and right edges
                int tempX = xPos;
                tempY = yPos + borderSprites[0].height;
                int fillv = boxHeight - borderSprites[0].height
                        - borderSprites[2].height;
                int segments2 = fillv / borderSprites[5].height;
                for (int i = 0; i < segments2 + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[7],
                            originX + tempX, originY + tempY);

                    drawImageAt(bufferGraphics, borderSprites[5],
                            originX + tempX + boxWidth
                                    - borderSprites[5].width,
                            originY + tempY);

                    tempY += borderSprites[7].height;
                }

                // corners
                drawImageAt(bufferGraphics, borderSprites[0],
                        originX + xPos, originY + yPos);

                tempX = xPos + boxWidth
                        - borderSprites[1].width;
                drawImageAt(bufferGraphics, borderSprites[1],
                        originX + tempX, originY + yPos);

                tempX = xPos;
                tempY = yPos + boxHeight
                        - borderSprites[2].height;
                drawImageAt(bufferGraphics, borderSprites[2],
                        originX + tempX, originY + tempY);

                tempX = xPos + boxWidth
                        - borderSprites[3].width;
                tempY = yPos + boxHeight
                        - borderSprites[3].height;
                drawImageAt(bufferGraphics, borderSprites[3],
                        originX + tempX, originY + tempY);

                tempX = xPos + borderSprites[0].width;

                tempY = yPos + borderSprites[0].height;

                fillRectColor(bufferGraphics,
                        originX + tempX,
                        originY + tempY,
                        boxWidth - borderSprites[0].width * 2,
                        boxHeight - borderSprites[0].height * 2,
                        0xFFFFFF
                );
                tempX = originX + 44 + 20;
                int cx = originY + 60 + 20;
                int startX = originX + boardWidth / 2
                        - borderSprites[9].pivotX
                        + borderSprites[11].width / 2
                        + selectedIndex * borderSprites[9].pivotX;
                int cy = originY + 60 + 156
                        - borderSprites[9].height * 3
                        + (borderSprites[9].height - borderSprites[11].height)
                        / 2;

                int menuX = 44;
                int menuY = 60;
                int clipW = 155;
                int clipH = 156;
                bufferGraphics.setColor(0);
                bufferGraphics.drawString("游戏操作",
                        menuX + (clipW - font.stringWidth("游戏操作")) / 2 + 5,
                        menuY + (clipH - font.getHeight() * 4 - 8) / 2 + 5, 0);
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString("游戏说明",
                        menuX + (clipW - font.stringWidth("游戏说明")) / 2 + 5,
                        menuY + (clipH - font.getHeight() * 4 - 8) / 2 + 5,
                        0);
                // The highlight rectangle moves down one font line plus 2 px per cursor step.
                bufferGraphics.drawRect(menuX + 20, 60
                        + (clipH - font.getHeight() * 4 - 8) / 2
                        + cursor * (font.getHeight() + 2) - 2, clipW - 40,
                        font.getHeight() + 2);

                break;
            }
            case 0: {
                switch (keyCode) {
                    case -7:
                        // The right soft key leaves like row 0 but also requests a full background
                        // copy.
                        state = action;
                        redrawFlag = 1048575;
                        keyCode = 0;
                        repaintRequested = true;
                        break;
                    case -5:
                    case 53:
                        keyCode = 0;
                        switch (cursor) {
                            case 0:
                                state = action;
                                break;
                            case 1:
                                pageStartY = 1;
                                cursor = 0;
                                break;
                            case 2:
                                pageStartY = 2;
                                pageEndX = 50;
                                break;
                            case 3:
                                // The quit prompt opens with choice 1, so an immediate OK returns
                                // to page 0.
                                pageStartY = 5;
                                pageEndX = 50;
                                choice = 1;
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        cursor--;
                        if (cursor < 0)
                            cursor = 3;
                        keyCode = 0;
                        break;
                    case -2:
                    case 56:
                        cursor++;
                        if (cursor >= 4)
                            cursor = 0;
                        keyCode = 0;
                        break;
                }
                byte actionCount = 4;
                int xPos = 44;
                int yPos = 60;
                int boxWidth = 155;
                int boxHeight = 156;
                if (xPos < 0) {
                    xPos = (boardWidth - boxWidth) / 2;
                }
                if (yPos < 0) {
                    yPos = (viewHeight - boxHeight) / 2;
                }
                // top and bottom edges
                int dx = xPos + borderSprites[0].width;
                int tempY = yPos;
                int fill = boxWidth - borderSprites[0].width
                        - borderSprites[1].width;

                int segments = fill / borderSprites[4].width;
                for (int i = 0; i < segments + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[4],
                            originX + dx, originY + tempY);
                    drawImageAt(bufferGraphics, borderSprites[6],
                            originX + dx,
                            originY + tempY + boxHeight
                                    - borderSprites[6].height);
                    dx += borderSprites[4].width;
                }
                // left and right edges
                int tempX = xPos;
                tempY = yPos + borderSprites[0].height;
                int fillv = boxHeight - borderSprites[0].height
                        - borderSprites[2].height;
                int segments2 = fillv / borderSprites[5].height;
                for (int i = 0; i < segments2 + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[7],
                            originX + tempX, originY + tempY);

                    drawImageAt(bufferGraphics, borderSprites[5],
                            originX + tempX + boxWidth
                                    - borderSprites[5].width,
                            originY + tempY);

                    tempY += borderSprites[7].height;
                }

                // corners
                drawImageAt(bufferGraphics, borderSprites[0],
                        originX + xPos, originY + yPos);

                tempX = xPos + boxWidth
                        - borderSprites[1].width;
                drawImageAt(bufferGraphics, borderSprites[1],
                        originX + tempX, originY + yPos);

                tempX = xPos;
                tempY = yPos + boxHeight
                        - borderSprites[2].height;
                drawImageAt(bufferGraphics, borderSprites[2],
                        originX + tempX, originY + tempY);

                tempX = xPos + boxWidth
                        - borderSprites[3].width;
                tempY = yPos + boxHeight
                        - borderSprites[3].height;
                drawImageAt(bufferGraphics, borderSprites[3],
                        originX + tempX, originY + tempY);

                tempX = xPos + borderSprites[0].width;

                tempY = yPos + borderSprites[0].height;

                fillRectColor(bufferGraphics,
                        originX + tempX,
                        originY + tempY,
                        boxWidth - borderSprites[0].width * 2,
                        boxHeight - borderSprites[0].height * 2,
                        0xFFFFFF
                );
                int menuX = 44;
                int menuY = 60;
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(
                        "继续游戏",
                        menuX + (boxWidth - font.stringWidth("继续游戏")) / 2 + 7,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5,
                        0
                );
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString(
                        "游戏帮助",
                        menuX + (boxWidth - font.stringWidth("游戏帮助")) / 2 + 7,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5
                        , 0);
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString(
                        "游戏设置",
                        menuX + (boxWidth - font.stringWidth("游戏设置")) / 2 + 7,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5
                        , 0);

                menuY += font.getHeight() + 2;
                bufferGraphics.drawString(
                        "返回主菜单",
                        menuX + (boxWidth - font.stringWidth("返回主菜单")) / 2 + 10,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5
                        , 0);

                tempX = menuX + 20;
                tempY = 60 + (boxHeight - font.getHeight() * actionCount - 8) / 2 + cursor
                        * (font.getHeight() + 2) - 2;
                int rectWidth = boxWidth - 40;
                int rectHeight = font.getHeight() + 2;
                bufferGraphics.drawRect(tempX, tempY, rectWidth, rectHeight);

                break;
            }
            case 2: {
                switch (this.pageEndX) {
                    case 50:
                        drawWindow(bufferGraphics, 32, 58, 175, 186, 1);
                        // While pageEndX is 50 this block runs every frame. It draws the settings
                        // box, its labels and empty value boxes, then frees them and loads pack 43
                        // frames 6..18 for the cursor and value frames drawn below.
                        buttonSprites = new Sprite[6];
                        for (int k = 0; k < 6; k++)
                            buttonSprites[k] = new Sprite();

                        loadFramesAlt(
                                buttonSprites,
                                43,
                                0,
                                6,
                                0,
                                false
                        );
                        for (int j = 0; j < 2; j++) {
                            drawImageAt(
                                    bufferGraphics,
                                    buttonSprites[j],
                                    buttonPositions[j][0] + originX,
                                    buttonPositions[j][1] + originY
                            );
                            drawImageAt(bufferGraphics,
                                    buttonSprites[4],
                                    cursorPositions[j][0] + originX,
                                    cursorPositions[j][1] + originY
                            );

                            drawImageAt(
                                    bufferGraphics,
                                    buttonSprites[5],
                                    cursorPositions[j][0] + originX,
                                    cursorPositions[j][1] + originY
                            );
                        }
                        // After the reload, buttonSprites[0] and [1] are the cursor frames, [8]
                        // and [9] the soundEnabled values and [10] to [12] the gameSpeed values, so
                        // indexes below depend on this load.
                        clearFrames(buttonSprites, 0, 0, 6);
                        buttonSprites = new Sprite[13];
                        for (int k = 0; k < 13; k++)
                            buttonSprites[k] = new Sprite();

                        loadFramesAlt(
                                buttonSprites,
                                43,
                                6,
                                13,
                                0,
                                false
                        );
                        switch (keyCode) {
                            case -7:
                                // Leaving the settings page saves soundEnabled and gameSpeed at
                                // once.
                                save();
                                keyCode = 0;
                                pageStartY = 0;
                                redrawFlag = 1048575;
                                repaint();
                                return;
                            case -4:
                            case 54:
                                switch (cursorIndex) {
                                    case 0:
                                        // Left and right both toggle soundEnabled, and the controller
                                        // is switched on or off to match.
                                        if (soundEnabled == 1) {
                                            soundEnabled = 0;
                                            controller.turnOff();
                                            break;
                                        }
                                        soundEnabled = 1;
                                        controller.turnOn();
                                        playSound(0, 1);
                                        break;
                                    case 1:
                                        // gameSpeed goes through 0..2 and wraps at both ends.
                                        gameSpeed++;
                                        if (gameSpeed > 2)
                                            gameSpeed = 0;
                                        break;
                                }
                                keyCode = 0;
                                break;
                            case -3:
                            case 52:
                                switch (cursorIndex) {
                                    case 0:
                                        if (soundEnabled == 1) {
                                            soundEnabled = 0;
                                            controller.turnOff();
                                            break;
                                        }
                                        soundEnabled = 1;
                                        controller.turnOn();
                                        playSound(0, 1);
                                        break;
                                    case 1:
                                        gameSpeed--;
                                        if (gameSpeed < 0)
                                            gameSpeed = 2;
                                        break;
                                }
                                keyCode = 0;
                                break;
                            case -1:
                            case 50:
                                cursorIndex--;
                                if (cursorIndex < 0)
                                    cursorIndex = 1;
                                keyCode = 0;
                                break;
                            case -2:
                            case 56:
                                cursorIndex++;
                                if (cursorIndex >= 2)
                                    cursorIndex = 0;
                                keyCode = 0;
                                break;
                        }
                        break;
                    case 8:
                        clearFrames(buttonSprites, 0, 0, 13);
                        pageStartY = 0;
                        keyCode = 0;
                        repaint();
                        return;
                }
                drawFrame(bufferGraphics, buttonSprites[0],
                        cursorPositions[cursorIndex][0] + originX,
                        cursorPositions[cursorIndex][1] + originY);
                drawFrame(bufferGraphics, buttonSprites[1],
                        cursorPositions[cursorIndex][0] + originX,
                        cursorPositions[cursorIndex][1] + originY);
                // soundEnabled must stay 0 or 1 and gameSpeed 0..2, or these indexes run past the 13
                // loaded sprites.
                drawFrame(bufferGraphics, buttonSprites[8 + soundEnabled],
                        cursorPositions[0][0] + originX,
                        cursorPositions[0][1] + originY);
                drawFrame(bufferGraphics, buttonSprites[10 + gameSpeed],
                        cursorPositions[1][0] + originX,
                        cursorPositions[1][1] + originY);
                int tempX = buttonPositions[cursorIndex][0] + originX + 5;
                int tempY2 = buttonPositions[cursorIndex][1] + originY + 25;
                bufferGraphics.setColor(6513052);
                bufferGraphics.drawLine(tempX, tempY2, tempX + 126, tempY2);
                bufferGraphics.setColor(9737917);
                bufferGraphics.drawLine(tempX, tempY2 + 1, tempX + 126, tempY2 + 1);
                addRect(tempX, tempY2, 128, 2);
                clipX = 0;
                clipY = 0;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                repaint();
                break;
            }
            case 3: {
                switch (this.pageEndX) {
                    case 50:
                        drawWindow(bufferGraphics, 32, 58, 175, 186, 1);
                        frameCount++;
                        switch (keyCode) {
                            case -7:
                                pageStartY = 1;
                                keyCode = 0;
                                return;
                            case -4:
                            case 54:
                                levelIndex++;
                                // Clamped, not wrapped: helpTexts2 has 12 pages, indexes 0..11.
                                if (levelIndex >= 11)
                                    levelIndex = 11;
                                break;
                            case -3:
                            case 52:
                                levelIndex--;
                                if (levelIndex < 0)
                                    levelIndex = 0;
                                break;
                        }
                        keyCode = 0;
                        break;
                }
                int tempX = 52;
                int loadTemp = 88;
                int boardIndex = 0;

                drawMarkedTextWidths(
                        bufferGraphics,
                        boardIndex,
                        helpTexts2[levelIndex],
                        200,
                        (tempX - 2) + originX,
                        (loadTemp - 10) + originY,
                        20
                );
                // Shows the page as current/total, for example 3/12 for levelIndex 2.
                drawPanelRect(bufferGraphics, tempX + 90 + originX,
                        (loadTemp - 2) + originY, 30, levelIndex + 1,
                        helpTexts2.length, 0xFF);

                addRect(tempX + originX, (loadTemp - 2) + originY, 175,
                        190);

                clipX = 0;
                clipY = 0;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                break;
            }
            case 4: {
                switch (this.pageEndX) {
                    case 50:
                        drawWindow(bufferGraphics, 32, 58, 175, 186, 1);
                        frameCount++;
                        switch (keyCode) {
                            case -7:
                                pageStartY = 1;
                                keyCode = 0;
                                return;
                            case -4:
                            case 54:
                                helpIndex++;
                                // Page index stops at 24 rather than wrapping, so HELP_TEXTS needs
                                // at least 25 entries.
                                if (helpIndex >= 24)
                                    helpIndex = 24;
                                break;
                            case -3:
                            case 52:
                                helpIndex--;
                                if (helpIndex < 0)
                                    helpIndex = 0;
                                break;
                        }
                        keyCode = 0;
                        break;
                    case 8:
                        restart((byte) 30);
                        return;
                }
                int tempX = 47;
                int loadTemp = 88;
                int boardIndex = 0;
                if (helpIndex != 25) {
                    drawMarkedTextWidths(
                            bufferGraphics,
                            boardIndex,
                            HELP_TEXTS[helpIndex],
                            200,
                            tempX + originX,
                            (loadTemp - 10) + originY,
                            20
                    );
                }
                drawPanelRect(bufferGraphics, tempX + 89 + originX,
                        loadTemp + 120 + originY, 40, helpIndex + 1,
                        HELP_TEXTS.length, 0xFF);

                addRect(tempX + originX, (loadTemp - 2) + originY, 175,
                        190);

                clipX = 0;
                clipY = 0;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                break;
            }
            case 5:
                switch (this.pageEndX) {
                    case 50: {
                        frameCount++;
                        switch (keyCode) {
                            case -7:
                                keyCode = 0;
                                pageStartY = 0;
                                redrawFlag = 1048575;
                                repaint();
                                break;
                            case -4:
                            case 54:
                                if (choice == 1) {
                                    choice = 0;
                                    break;
                                }
                                choice = 1;
                                break;
                            case -3:
                            case 52:
                                if (choice == 1) {
                                    choice = 0;
                                    break;
                                }
                                choice = 1;
                                break;
                            // choice 0 goes to the title menu (scene 14); no call to save() is
                            // made on this path. choice 1 returns to page 0 and asks for a full
                            // redraw.
                            case -5:
                            case 53:
                                if (choice == 0) {
                                    pageStartY = 0;
                                    restart((byte) 14);
                                } else if (choice == 1) {
                                    keyCode = 0;
                                    pageStartY = 0;
                                    redrawFlag = 1048575;
                                    repaint();
                                }
                                break;
                        }
                        keyCode = 0;
                        drawWindow(bufferGraphics, 44, 60, 155, 156,
                                2);
                        int startX = originX + boardWidth / 2
                                - borderSprites[9].pivotX
                                + borderSprites[11].width / 2
                                + choice * borderSprites[9].pivotX;
                        int cy = originY + 60 + 156
                                - borderSprites[9].height * 3
                                + (borderSprites[9].height - borderSprites[11].height)
                                / 2;

                        drawImageAt(bufferGraphics, borderSprites[11],
                                startX, cy);
                        int tempX = originX + 44 + 20;
                        int cx = originY + 60 + 20;

                        drawMarkedTextWidths(
                                bufferGraphics,
                                0,
                                "确认返回主菜^单吗?(无法保^存游戏数据)",
                                120,
                                tempX,
                                cx,
                                20
                        );
                        addRect(originX + 44, originY + 60, 155, 156);
                        clipX = 0;
                        clipY = 0;
                        lastWidth = screenWidth;
                        lastHeight = screenHeight;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Help menu: builds the menu picture once, then moves the highlighted button.
    void drawHelpMenu(Graphics graphics) {
        switch (state) {
            case STATE_START: {
                fillDirtyRect(screenGraphics, 0, 0, screenWidth,
                        screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int j = 0; j < 1; j++) {
                    titleSprites[j] = new Sprite();
                }
                loadFramesAlt(
                        titleSprites,
                        36,
                        0,
                        1,
                        0,
                        false
                );
                drawFrame(screenGraphics, titleSprites[0], originX,
                        originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int j = 0; j < 3; j++) {
                    buttonSprites2[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites2,
                        38,
                        2,
                        3,
                        0,
                        false
                );
                buttonSprites = new Sprite[1];
                for (int j = 0; j < 1; j++) {
                    buttonSprites[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites,
                        41,
                        0,
                        1,
                        0,
                        false
                );
                // Header row: 128 px of tiles, the end cap, a left cap (buttonSprites2[2]) and the
                // title label centred in the 128 px.
                int w = 128;
                int len = w / buttonSprites2[0].width;
                int dx = 0;
                for (int j = 0; j < len; j++) {
                    drawFrame(screenGraphics, buttonSprites2[0], dx
                            + originX, columnOffsets[0] + originY);
                    dx += buttonSprites2[0].width;
                }
                drawFrame(screenGraphics, buttonSprites2[1], dx + originX,
                        columnOffsets[0] + originY);
                drawFrame(screenGraphics, buttonSprites2[2], originX,
                        columnOffsets[0] + originY);
                int x = (w - buttonSprites[0].width) / 2;
                int y = columnOffsets[0]
                        + (buttonSprites2[0].height - buttonSprites[0].height)
                        / 2;
                drawFrame(screenGraphics, buttonSprites[0], x + originX, y + originY);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[2];
                for (int j = 0; j < 2; j++) {
                    buttonSprites2[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites2,
                        38,
                        0,
                        2,
                        0,
                        false
                );
                buttonSprites = new Sprite[4];
                for (int j = 0; j < 4; j++) {
                    buttonSprites[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites,
                        40,
                        0,
                        4,
                        0,
                        false
                );
                // The two option rows are 112 and 104 px wide. State 2 uses 112 - optionIndex * 8
                // to redraw the selected one at the same size.
                w = 112;
                for (int i = 0; i < 2; i++) {
                    len = w / buttonSprites2[0].width;
                    dx = 0;
                    for (int j = 0; j < len; j++) {
                        drawFrame(screenGraphics, buttonSprites2[0],
                                dx + originX,
                                columnOffsets[i + 1]
                                        + originY);

                        dx += buttonSprites2[0].width;
                    }
                    drawFrame(screenGraphics, buttonSprites2[1], dx
                            + originX,
                            columnOffsets[i + 1] + originY);
                    x = (w - buttonSprites[i].width) / 2;
                    y = columnOffsets[i + 1]
                            + (buttonSprites2[0].height - buttonSprites[i].height)
                            / 2;
                    drawFrame(screenGraphics, buttonSprites[i], x + originX,
                            y + originY);
                    w -= 8;
                }
                clearFrames(buttonSprites2, 0, 0, 2);
                clearFrames(buttonSprites, 0, 0, 4);
                // buttonSprites2 keeps its two slots, whose images were just freed, and gets fresh
                // sprites for the highlighted bar, pack 38 frames 5..6.
                for (int i = 0; i < 2; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites2,
                        38,
                        5,
                        2,
                        0,
                        false
                );
                buttonSprites = new Sprite[4];
                for (int i = 0; i < 4; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites,
                        40,
                        4,
                        4,
                        0,
                        false
                );
                drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
                frameCount = 0;
                state = 2;
            }
            // falls through to draw the menu right away
            case 2: {
                frameCount++;
                if (redrawFlag == 1048575) {
                    drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
                    redrawFlag = 0;
                }
                drawBackground(graphics, background);
                // Draws only the highlighted row and adds its box to the dirty list. The normal
                // rows stay in the background image.
                int w = 112 - optionIndex * 8;
                int len = w / buttonSprites2[0].width;
                int dx = 0;
                addRect(
                        dx + originX,
                        columnOffsets[1 + optionIndex] + originY,
                        w + buttonSprites2[1].width,
                        buttonSprites2[1].height
                );
                for (int j = 0; j < len; j++) {
                    drawImageAt(graphics, buttonSprites2[0],
                            dx + originX,
                            columnOffsets[1 + optionIndex]
                                    + originY);

                    dx += buttonSprites2[0].width;
                }
                drawImageAt(graphics, buttonSprites2[1], dx + originX,
                        columnOffsets[1 + optionIndex] + originY);
                int x = (w - buttonSprites[optionIndex].width) / 2;
                int y = columnOffsets[1 + optionIndex]
                        + (buttonSprites2[0].height - buttonSprites[optionIndex].height)
                        / 2;
                drawImageAt(
                        graphics,
                        buttonSprites[optionIndex],
                        x + originX,
                        y + originY
                );

                switch (keyCode) {
                    case -2:
                    case 56:
                        optionIndex++;
                        if (optionIndex >= 2)
                            optionIndex = 0;
                        keyCode = 0;
                        break;
                    case -1:
                    case 50:
                        optionIndex--;
                        if (optionIndex < 0)
                            optionIndex = 1;
                        keyCode = 0;
                        break;
                    case -5:
                    case 53:
                        state = 8;
                        keyCode = 0;
                        break;
                    case -7:
                        // 10 is not a row. It marks a back press, which state 8 maps to the title
                        // menu while resetting optionIndex to 0.
                        optionIndex = 10;
                        state = 8;
                        keyCode = 0;
                        break;
                }
                break;
            }
            case 8:
                clearFrames(buttonSprites2, 0, 0, 2);
                clearFrames(buttonSprites, 0, 0, 4);

                // Row 0 opens the key help (scene 31) and row 1 the help pages (scene 32). Both
                // start at their first page.
                switch (optionIndex) {
                    case 10:
                        restart((byte) 14);
                        optionIndex = 0;
                        return;
                    case 0:
                        levelIndex = 0;
                        restart((byte) 31);
                        return;
                    case 1:
                        helpIndex = 0;
                        restart((byte) 32);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
    public static final byte STATE_INIT_WAIT       = 2;
    public static final byte STATE_EXIT            = 8;

    /**
     * Credits pager. State 1 paints the header and window into the background image and falls
     * through, state 2 pages with left and right, and state 8 returns to the title menu.
     */
    void drawCredits(Graphics g) {
        switch (state) {
            case STATE_START: {
                fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawFrame(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 3, 1, 0, false);

                // The same header layout as the help screens: 128 px of tiles at y 16, the end
                // cap, the left cap and the centred title from pack 41.
                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawFrame(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawFrame(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawFrame(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawFrame(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                // The credits open on their first page each time.
                menuChoice = 0;
                frameCount = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                frameCount++;
                switch (keyCode) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        menuChoice++;
                        // Clamps at the last page instead of wrapping.
                        if (menuChoice >= 3) {
                            menuChoice = 3;
                        }
                        break;
                    case -3: // left
                    case '4':
                        menuChoice--;
                        if (menuChoice < 0) {
                            menuChoice = 0;
                        }
                        break;
                }
                keyCode = 0;
                break;
            case STATE_EXIT:
                restart((byte) 14);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);

        int textX = 55;
        int textY = 88;
        // menuChoice stays within 0..3, so CREDITS_TEXT must have at least four entries.
        drawMarkedTextWidths(g, 0, CREDITS_TEXT[menuChoice], 200, originX + textX - 2, originY + textY - 10, 20);

        drawPanelRect(g, originX + textX + 90, originY + textY - 2, 30,
                menuChoice + 1, CREDITS_TEXT.length, 255);
        addRect(originX + textX, originY + textY - 2, 175, 190);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Key-help pager over helpTexts2 with the same layout and flow as drawCredits. Back returns to
     * the help menu, scene 30.
     */
    void drawKeyHelp(Graphics g) {
        switch (state) {
            case STATE_START: {
                fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawFrame(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 1, 1, 0, false);

                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawFrame(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawFrame(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawFrame(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawFrame(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                levelIndex = 0;
                frameCount = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                frameCount++;
                switch (keyCode) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        levelIndex++;
                        if (levelIndex >= 11) {
                            levelIndex = 11;
                        }
                        break;
                    case -3: // left
                    case '4':
                        levelIndex--;
                        if (levelIndex < 0) {
                            levelIndex = 0;
                        }
                        break;
                }
                keyCode = 0;
                break;
            case STATE_EXIT:
                restart((byte) 30);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);

        int textX = 52;
        int textY = 88;
        drawMarkedTextWidths(g, 0, helpTexts2[levelIndex], 200, originX + textX - 2, originY + textY - 10, 20);

        drawPanelRect(g, originX + textX + 90, originY + textY - 2, 30,
                levelIndex + 1, helpTexts2.length, 255);
        addRect(originX + textX, originY + textY - 2, 175, 190);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Draws current/total with anchor 17 (TOP | HCENTER), centred 5 px right of the area's middle
     * and 5 px above y. width only sets that centre.
     */
    void drawPanelRect(Graphics g, int x, int y, int width, int current, int total, int color) {
        g.setColor(color);
        g.drawString(new StringBuffer().append(current).append("/").append(total).toString(),
                x + width / 2 + 5,
                y - 5, 17);
    }

    /**
     * Help pager. helpIndex is reset to 0 on entry and clamped to 0..24, so HELP_TEXTS must hold at
     * least 25 entries.
     */
    void drawHelp(Graphics g) {
        // Same flow as drawCredits, with pack 41 frame 2 as the title. Back returns to the help
        // menu, scene 30.
        switch (state) {
            case STATE_START: {
                fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawFrame(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 2, 1, 0, false);

                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawFrame(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawFrame(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawFrame(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawFrame(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                helpIndex = 0;
                frameCount = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                frameCount++;
                switch (keyCode) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        helpIndex++;
                        if (helpIndex >= 24) {
                            helpIndex = 24;
                        }
                        break;
                    case -3: // left
                    case '4':
                        helpIndex--;
                        if (helpIndex < 0) {
                            helpIndex = 0;
                        }
                        break;
                }
                keyCode = 0;
                break;
            case STATE_EXIT:
                restart((byte) 30);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);

        int textX = 47;
        int textY = 88;
        if (helpIndex != 25)
            drawMarkedTextWidths(g, 0, HELP_TEXTS[helpIndex], 200, originX + textX, originY + textY - 10,
                    20);

        drawPanelRect(g, originX + textX + 95, originY + textY + 125, 40,
                helpIndex + 1, HELP_TEXTS.length, 255);
        addRect(originX + textX, originY + textY - 2, 175, 190);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Options screen with two rows. Row 0 toggles soundEnabled between 0 and 1, and row 1 cycles
     * gameSpeed through 0..2. Up and down wrap the cursor between the two rows.
     */
    void drawSettings(Graphics g) {
        switch (state) {
            case STATE_START: {
                fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawImageAt(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 5, 1, 0, false);

                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawImageAt(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawImageAt(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawImageAt(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawImageAt(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                buttonSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 43, 0, 6, 0, false);

                // Both row labels and their empty value boxes are painted into the background
                // once. Later frames draw only the cursor and the current values on top.
                for (int i = 0; i < 2; i++) {
                    drawImageAt(screenGraphics, buttonSprites[i],
                            originX + buttonPositions[i][0],
                            originY + buttonPositions[i][1]);
                    drawImageAt(screenGraphics, buttonSprites[4],
                            originX + cursorPositions[i][0],
                            originY + cursorPositions[i][1]);
                    drawImageAt(screenGraphics, buttonSprites[5],
                            originX + cursorPositions[i][0],
                            originY + cursorPositions[i][1]);
                }

                clearFrames(buttonSprites, 0, 0, 6);
                buttonSprites = new Sprite[13];
                for (int i = 0; i < 13; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 43, 6, 13, 0, false);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                cursorIndex = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                switch (keyCode) {
                    case -7: // right soft key
                        // Back saves before leaving, so the sound and speed choices last.
                        save();
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        switch (cursorIndex) {
                            case 0:
                                // Left and right act the same on row 0. Either one flips soundEnabled,
                                // calling controller.release() when it turns off, and
                                // controller.press() plus playSound(0, 1) when it turns on.
                                if (soundEnabled == 1) {
                                    soundEnabled = 0;
                                    controller.release();
                                    break;
                                }
                                soundEnabled = 1;
                                controller.press();
                                playSound(0, 1);
                                break;
                            case 1:
                                // gameSpeed wraps over 0..2. That keeps frame 10 + gameSpeed
                                // inside the 13 loaded frames.
                                gameSpeed++;
                                if (gameSpeed > 2) {
                                    gameSpeed = 0;
                                }
                                break;
                        }
                        // In this screen keyCode is cleared only for handled keys. Other keys
                        // are left in keyCode.
                        keyCode = 0;
                        break;
                    case -3: // left
                    case '4':
                        switch (cursorIndex) {
                            case 0:
                                if (soundEnabled == 1) {
                                    soundEnabled = 0;
                                    controller.release();
                                    break;
                                }
                                soundEnabled = 1;
                                controller.press();
                                playSound(0, 1);
                                break;
                            case 1:
                                gameSpeed--;
                                if (gameSpeed < 0) {
                                    gameSpeed = 2;
                                }
                                break;
                        }
                        keyCode = 0;
                        break;
                    case -2: // down
                    case '8':
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                        }
                        keyCode = 0;
                        break;
                    case -1: // up
                    case '2':
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 1;
                        }
                        keyCode = 0;
                        break;
                }
                break;
            case STATE_EXIT:
                clearFrames(buttonSprites, 0, 0, 13);
                restart((byte) 14);
                keyCode = 0;
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);
        drawFrame(g, buttonSprites[0], originX + cursorPositions[cursorIndex][0],
                originY + cursorPositions[cursorIndex][1]);
        drawFrame(g, buttonSprites[1], originX + cursorPositions[cursorIndex][0],
                originY + cursorPositions[cursorIndex][1]);
        // soundEnabled 0 or 1 selects frame 8 or 9.
        drawFrame(g, buttonSprites[8 + soundEnabled], originX + cursorPositions[0][0], originY + cursorPositions[0][1]);
        drawFrame(g, buttonSprites[10 + gameSpeed], originX + cursorPositions[1][0],
                originY + cursorPositions[1][1]);
        int x = originX + buttonPositions[cursorIndex][0] + 5;
        int y = originY + buttonPositions[cursorIndex][1] + 25;
        g.setColor(0x63619C);
        g.drawLine(x, y, x + 126, y);
        g.setColor(0x9496BD);
        g.drawLine(x, y + 1, x + 126, y + 1);
        addRect(x, y, 128, 2);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Paints a vertical gradient over the board in the background image, then pack 31 frame 0 at
     * the board's bottom. Only screenGraphics is drawn to.
     */
    public void drawBackdrop() {
        Object g = null;
        screenGraphics.setColor(0x232323);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        Sprite[] sprites = new Sprite[1];
        for (int i = 0; i < 1; i++) {
            sprites[i] = new Sprite();
        }
        loadFramesAlt(sprites, 31, 0, 1, 0, false);
        int x = originX;
        int y = originY;
        int width = boardWidth;
        int height = viewHeight;
        int step = height / 5;
        int startR = 33;
        int startG = 47;
        int startB = 117;
        int endR = 95;
        int endG = 161;
        int endB = 214;
        // Integer steps per colour over height / 5 = 64 bands. Red (95 - 33) / 64 = 0 stays 33,
        // while green and blue both gain 1 per band, going 47 to 111 and 117 to 181.
        int deltaR = (endR - startR) / step;
        int deltaG = (endG - startG) / step;
        int deltaB = (endB - startB) / step;
        // The colour changes every 5 lines, on i = 0, 5, 10 and so on, so the first band is
        // already one step past the start colour.
        for (int i = 0; i < height; i++) {
            int color = ((startR & 0xFF) << 16)
                    | ((startG & 0xFF) << 8)
                    |  (startB & 0xFF);
            screenGraphics.setColor(color);
            screenGraphics.drawLine(x, y + i, x + width, y + i);
            if (i % 5 == 0) {
                startR += deltaR;
                startG += deltaG;
                startB += deltaB;
            }
        }

        int drawX = originX;
        // Bottom-aligns the sprite with the board, using its top-left corner offset by its pivot.
        int drawY = originY + viewHeight - sprites[0].height;
        drawFrame(screenGraphics, sprites[0], drawX, drawY);
        clearFrames(sprites, 0, 0, 1);
    }


    public void drawProgressBar(Graphics g, int x, int y, int barWidth, int percent) {
        int barHeight = 10;
        fillRectColor(g, x, y, barWidth, barHeight, 0);
        // Example: percent 45 of a 120 px bar fills 45 * 120 / 100 = 54 px. Multiplying before
        // dividing keeps the precision.
        fillRectColor(g, x, y, percent * barWidth / 100, barHeight, 0x92DBFF);
        g.setColor(0x92DBFF);
        g.drawRoundRect(x, y, barWidth, barHeight, 0, 0);
    }

    /**
     * Records screen for the cells table, one mini-game per page. State 1 paints the backdrop,
     * header and table grid into the background image, state 2 pages, and state 8 frees the
     * sprites and returns to the title menu.
     */
    public void drawRecords(Graphics g) {
        switch (state) {
            case STATE_START: {
                drawBackdrop();
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 47, 0, 1, 0, false);
                loadFramesAlt(buttonSprites2, 38, 7, 2, 1, false);
                centerX = originX + boardWidth / 2;
                centerY = originY + buttonSprites2[0].height / 2;
                drawImageAt(screenGraphics, buttonSprites2[0], centerX, centerY);
                int leftX = centerX - buttonSprites2[0].pivotX - buttonSprites2[1].width / 2;
                int leftY = centerY - (buttonSprites2[0].height - buttonSprites2[1].height) / 2;
                drawImageAt(screenGraphics, buttonSprites2[1], leftX, leftY);
                int rightX = centerX + buttonSprites2[0].pivotX + buttonSprites2[1].width / 2;
                drawImageAt(screenGraphics, buttonSprites2[2], rightX, leftY);
                // heartSprites is indexed by pageIndex, so packFrameCounts[45] must be at least 8.
                heartSprites = new Sprite[packFrameCounts[45]];
                for (int i = 0; i < packFrameCounts[45]; i++) {
                    heartSprites[i] = new Sprite();
                }
                loadFramesAlt(heartSprites, 45, 0, packFrameCounts[45], 0, false);
                anchorX = centerX;
                anchorY = centerY + (buttonSprites2[0].height - heartSprites[0].height) / 2;
                cardSprites = new Sprite[7];
                for (int i = 0; i < 7; i++) {
                    cardSprites[i] = new Sprite();
                }
                for (int i = 0; i < 7; i++) {
                    loadFramesAlt(cardSprites, 0, i * 14, 1, i, false);
                    cardSprites[i].pivotX = cardSprites[i].width / 2;
                    cardSprites[i].pivotY = cardSprites[i].height / 2;
                }
                clearFrames(buttonSprites2, 0, 0, 3);
                int ox = originX;
                int oy = originY;
                // bonusPoints and bonusTimer2 hold the table's top-left here. Each of the five
                // rows has boxes 37, 32 and 98 px wide with 5 px gaps, and the rows are 37 px
                // apart.
                bonusPoints = ox + 30;
                bonusTimer2 = oy + 45;
                int rowStart = bonusPoints;
                int rowCol = bonusTimer2;
                screenGraphics.setColor(16777215);
                for (int i = 0; i < 5; i++) {
                    screenGraphics.drawRect(rowStart, rowCol, 37, 33);
                    rowStart += 42;
                    screenGraphics.drawRect(rowStart, rowCol, 32, 33);
                    rowStart += 37;
                    screenGraphics.drawRect(rowStart, rowCol, 98, 33);
                    rowCol += 37;
                    rowStart = bonusPoints;
                }
                int menuX = bonusPoints;
                int menuText = originY + viewHeight - 20;
                String menuTextString = "返回";
                // The right soft key's label, at the board's bottom right (TOP|RIGHT).
                drawOutlinedText(screenGraphics, menuTextString, originX + boardWidth - 4, menuText, 16777215, 0, 24);

                menuX += 38 + 33 + 99 + 43 + 8;

                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                pageIndex = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                switch (keyCode) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        keyCode = 0;
                        break;
                    case -4: // right
                    case '6':
                        pageIndex++;
                        // Wraps over the eight pages, one per mini-game. A page change asks for a
                        // full copy so the old row text is erased.
                        if (pageIndex >= 8) {
                            pageIndex = 0;
                        }
                        redrawFlag = 1048575;
                        break;
                    case -3: // left
                    case '4':
                        --pageIndex;
                        if (pageIndex < 0) {
                            pageIndex = 7;
                        }
                        redrawFlag = 1048575;
                        break;
                }
                keyCode = 0;
                break;
            // State 7 frees the sprites without leaving the scene.
            case 7:
                clearFrames(heartSprites, 0, 0, packFrameCounts[45]);
                clearFrames(cardSprites, 0, 0, 7);
                return;
            case STATE_EXIT:
                clearFrames(heartSprites, 0, 0, packFrameCounts[45]);
                clearFrames(cardSprites, 0, 0, 7);
                restart((byte) 14);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);
        // Adding the pivot puts the page's sprite left edge at screen x 79.
        int hx = 79 + heartSprites[pageIndex].pivotX;
        drawFrame(g, heartSprites[pageIndex], hx, anchorY);
        int rowStart = bonusPoints;
        int rowY = bonusTimer2 + 17;
        for (int i = 0; i < 5; i++) {
            String rowLabel = new StringBuffer().append("第").append(i + 1).toString();
            drawOutlinedText(g, rowLabel, rowStart + 19, rowY - 7, 16777215, 0, 17);
            rowStart += 42;
            // A row gets a card and a score only when entryKey is 0 or more. The key indexes
            // cardSprites, so it must be below 7.
            if (cells[pageIndex][i].entryKey >= 0) {
                drawImageAt(g, cardSprites[cells[pageIndex][i].entryKey], rowStart + 16, rowY);
                rowStart += 37;
                String countText = new StringBuffer().append(cells[pageIndex][i].entryScore).append(" ").toString();
                drawOutlinedText(g, countText, rowStart + 99 - 5, rowY - 7, 16777215, 0, 24);
            }
            rowStart = bonusPoints;
            rowY += 37;
        }
        // In state 3 the yes/no dialog goes back to state 2 on cancel or no, and to state 7 on
        // yes.
        if (state == 3) {
            drawLabel(g,
                    "\u73d0\u6b27\u6bbf\u5e9f\u9611 \u56f0\u79e6 \u5319\u98d8\u51b5\u519c\u4fca \u6977\u642c\u7a8d\u6446\u56bc\u806a\u9cd6?^(\u6ca5\u710a\u4e30 \u516c\u4e30, \u70f9\u62f3\u4e30 \u4f55\u82de)",
                    (byte) 2, (byte) 7);
        }
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

	/**
	 * Draws a bordered white box at board offset (sx, sy), where a negative sx or sy centres it on
	 * the board. Edges are tiled first and corners after, so the corners hide any overrun. Type 1
	 * adds borderSprites[8] at the bottom centre, and type 2 adds borderSprites[9] one edge height
	 * higher.
	 */
	public void drawWindow(Graphics g, int sx, int sy, int w, int h, int type) {
		if (sx < 0) sx = (boardWidth - w) / 2;
		if (sy < 0) sy = (viewHeight - h) / 2; 
		int count, x, y;
		x = sx + borderSprites[0].width;
		y = sy;
		// The count rounds up by one. For example, w 155 with 8 px corners and 8 px tiles gives
		// (155 - 16) / 8 + 1 = 18 tiles, and the last one runs under the right corner.
		count = (w - borderSprites[0].width - borderSprites[1].width) / borderSprites[4].width + 1;
		for (int i = 0; i < count; i++) {
			drawImageAt(g, borderSprites[4], originX + x, originY + y);
			drawImageAt(g, borderSprites[6], originX + x, originY + y + h - borderSprites[6].height);
			x += borderSprites[4].width;
		}
		x = sx;
		y = sy + borderSprites[0].height;
		count = (h - borderSprites[0].height - borderSprites[2].height) / borderSprites[5].height + 1;
		for (int i = 0; i < count; i++) {
			drawImageAt(g, borderSprites[7], originX + x, originY + y);
			drawImageAt(g, borderSprites[5], originX + x + w - borderSprites[5].width, originY + y);
			y += borderSprites[7].height;
		}
		x = sx;
		y = sy;
		drawImageAt(g, borderSprites[0], originX + x, originY + y);
		x = sx + w - borderSprites[1].width;
		y = sy;
		drawImageAt(g, borderSprites[1], originX + x, originY + y);
		x = sx;
		y = sy + h - borderSprites[2].height;
		drawImageAt(g, borderSprites[2], originX + x, originY + y);
		x = sx + w - borderSprites[3].width;
		y = sy + h - borderSprites[3].height;
		drawImageAt(g, borderSprites[3], originX + x, originY + y);
		x = sx + borderSprites[0].width;
		y = sy + borderSprites[0].height;
		// Filled after the edges and inset by the corner size on every side.
		fillRectColor(g, originX + x, originY + y, w - borderSprites[0].width * 2, h - borderSprites[0].height * 2, 0xffffff);
		if (type == 1) {
			x = sx + w / 2;
			y = sy + h - borderSprites[6].height;
			drawImageAt(g, borderSprites[8], originX + x, originY + y);
		} else if (type == 2) {
			x = sx + w / 2;
			y = sy + h - borderSprites[6].height * 2;
			drawImageAt(g, borderSprites[9], originX + x, originY + y);
		}
	}
	
	/**
	 * Scene 13. State 1 loads the three logos and falls through, state 101 runs the logo sequence
	 * and then builds the title art, and state 2 animates the title until OK leads to the title
	 * menu.
	 */
	void updateIntro(Graphics g) {
		switch (state) {
		case 1:
		    try {
		        imageTop = Image.createImage("/image/logo1.png");
		        imageMiddle = Image.createImage("/image/logo2.png");
		        imageBottom = Image.createImage("/image/logo3.png");
		    } catch (IOException e) {}
		    state = 101;
		case 101:
		    fadeLevel++;
		    g.setColor(0xffffff);
		    g.fillRect(0, 0, 240, 320);
		
		    // fadeLevel is 1 on the first frame. Frames 1..14 show logo1 on white, 15..29 show
		    // logo2 30 px above centre, 30..44 show logo3 on black, and frame 45 builds the title.
		    if (fadeLevel < 15) {
		        g.drawImage(imageTop, (240 - imageTop.getWidth()) / 2, (320 - imageTop.getHeight()) / 2, 0);
		    } else if (fadeLevel < 30) {
		        g.drawImage(imageMiddle, (240 - imageMiddle.getWidth()) / 2, (320 - imageMiddle.getHeight()) / 2 - 30, 0);
		    } else if (fadeLevel < 45) {
		        g.setColor(0x000000);
		        g.fillRect(0, 0, 240, 320);
		        g.drawImage(imageBottom, (240 - imageBottom.getWidth()) / 2, (320 - imageBottom.getHeight()) / 2, 0);
		    } else {
		        fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
		        // Only slot 0 is loaded. The title is painted into the background image, and the
		        // two-slot array is freed at once.
		        titleSprites = new Sprite[2];
		        for (int i = 0; i < 2; i++) titleSprites[i] = new Sprite();
		        loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
		        drawFrame(screenGraphics, titleSprites[0], originX, originY);
		        clearFrames(titleSprites, 0, 0, 2);
		        drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		        titleSprites = new Sprite[9];
		        for (int i = 0; i < 9; i++) titleSprites[i] = new Sprite();
		        // titleSprites now holds pack 37 frames 1..9. Slots 5..7 are the three rising
		        // shapes, picked by kind 0..2, and slot 8 is the blinking sprite.
		        loadFramesAlt(titleSprites, 37, 1, 9, 0, false);
		        bubbles = new Sprite[7];
		        for (int i = 0; i < 7; i++) bubbles[i] = new Sprite();
		        for (int i = 0; i < 7; i++) {
		            loadFramesAlt(bubbles, 0, i * 14, 1, i, false);
		            bubbles[i].pivotX = bubbles[i].width / 2;
		            bubbles[i].pivotY = bubbles[i].height / 2;
		        }
		        try {
		            catImages = new Image[4];
		            catImages[0] = Image.createImage("/image/CatName.png");
		            catImages[1] = Image.createImage("/image/catName1.png");
		            catImages[2] = Image.createImage("/image/big.png");
		            catImages[3] = Image.createImage("/image/xiao.png");
		        } catch (IOException e) {}
		        // Five idle slots, so the first spawn at frame 10 finds a free one.
		        buttons = new Enemy2[5];
		        for (int i = 0; i < 5; i++) {
		            buttons[i] = new Enemy2();
		            buttons[i].active = 0;
		        }
		        buttonFocus = 10;
		        frameCount = 0;
		        imageTop = null;
		        imageMiddle = null;
		        imageBottom = null;
		        // The title starts sound 0 only when sound is on.
		        if (soundEnabled == 1) { controller.init(); playSound(0, 1); }
		        state = 2;
		    }
		    break;
		case 2:
		    frameCount++;
		    if (redrawFlag == 0xfffff) {
		        drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		        redrawFlag = 0;
		    }
		    drawBackground(g, background);
		    if (buttonFocus == frameCount) {
		        // The next spawn is 20..39 frames later. Only the first free slot is filled, since
		        // i = 5 ends the loop, and when all five are busy this spawn is skipped.
		        buttonFocus = frameCount + randomRange(20, 40);
		        for (int i = 0; i < 5; i++) {
		            if (buttons[i].active == 0) {
		                buttons[i].active = 1;
		                buttons[i].kind = randomRange(0, 3);
		                buttons[i].color = randomRange(0, 7);
		                // x is originX plus a multiple of 15 from 0 to 165, because randomRange(0,
		                // 12) yields 0..11.
		                buttons[i].x = originX + randomRange(0, boardWidth / 20) * 15;
		                // Starts one shape height below the board bottom, so it rises into view.
		                buttons[i].y = boardBottom + titleSprites[5 + buttons[i].kind].height;
		                // Rises 3..6 px per frame, since randomRange excludes its upper bound.
		                buttons[i].speed = randomRange(3, 7);
		                buttons[i].ticks = 0;
		                i = 5;
		            }
		        }
		    }
		    // Shapes are clipped to the board while they rise. The full-screen clip is restored
		    // before the text images are drawn.
		    g.setClip(originX, originY, boardWidth, viewHeight);
		    for (int i = 0; i < 5; i++) {
		        if (buttons[i].active == 1) {
		            buttons[i].ticks++;
		            // Moves left for 5 ticks and right for 10 in each 15-tick cycle, so each shape
		            // drifts 5 px to the right per cycle.
		            if (buttons[i].ticks % 15 < 5) buttons[i].x--; else buttons[i].x++;
		            buttons[i].y -= buttons[i].speed;
		            drawFrame(g, titleSprites[5 + buttons[i].kind], buttons[i].x, buttons[i].y);
		            if (buttons[i].kind == 0) drawFrame(g, bubbles[buttons[i].color], buttons[i].x, buttons[i].y);
		            // Freed once the shape is fully above the board top, which lets a later spawn
		            // reuse the slot.
		            if (buttons[i].y < originY - titleSprites[5 + buttons[i].kind].height) buttons[i].active = 0;
		        }
		    }
		    g.setClip(0, 0, screenWidth, screenHeight);
		    // The blink sprite and one cat image show on even three-frame phases, and the other
		    // cat image on odd ones.
		    if ((frameCount / 3) % 2 == 0) {
		        drawFrame(g, titleSprites[8], screenWidth / 2, boardBottom - viewHeight / 3);
		        g.drawImage(catImages[3], 0, 8, 0);
		    } else {
		        g.drawImage(catImages[2], 0, 8, 0);
		    }
		    g.drawImage(catImages[0], 10, 8, 0);
		    g.drawImage(catImages[1], 140, catImages[3].getHeight() - 28, 0);
		    clipX = 0;
		    clipY = 0;
		    lastWidth = screenWidth;
		    lastHeight = screenHeight;
		    if (keyCode == -5) {
		        keyCode = 0;
		        // canSave is 0 only when all eight gameUnlocked bytes are zero.
		        if (isBlank()) canSave = 0; else canSave = 1;
		        restart((byte) 14);
		        clearFrames(bubbles, 0, 0, 7);
		        clearFrames(titleSprites, 0, 0, 9);
		        for (int i = 0; i < 5; i++) buttons[i] = null;
		        for (int i = 0; i < 4; i++) catImages[i] = null;
		        buttons = null;
		        catImages = null;
		        System.gc();
		    }
		    break;
		}
	}

	/**
	 * True when every one of the first eight gameUnlocked entries is zero; gameUnlocked must hold at
	 * least 8 bytes.
	 */
	boolean isBlank() {
		int count = 0;
		for (int i = 0; i < 8; i++) {
			if (gameUnlocked[i] == 0) count++;
		}
		if (count == 8) return true;
		return false;
	}
	
	/**
	 * Draws the 19 bars from the tables: a cap at the top, a black filled rectangle, and a second
	 * cap at the bottom. For example, bar 11 (width 16, so cap frame 12) starts at (sx + 55, sy +
	 * 55) and is 70 px tall. cakeSprites must hold frames 10..12.
	 */
	public void drawCells(Graphics g, int sx, int sy) {
		for (int i = 0; i < levelStarts.length; i++) {
			int topId;
			if (levelHeights[i] == 9) {
				topId = 10;
			} else if (levelHeights[i] == 10) {
				topId = 11;
			} else {
				topId = 12;
			}
			drawFrame(g, cakeSprites[topId], sx + levelStarts[i], sy + levelWidths[i]);
			// fillDirtyRect also records the rectangle in the dirty list and grows the touched
			// bounds.
			fillDirtyRect(g, sx + levelStarts[i], sy + levelWidths[i], levelHeights[i], heights[i], 0);
			drawFrame(g, cakeSprites[topId], sx + levelStarts[i], sy + levelWidths[i] + heights[i]);
		}
	}

	/**
	 * Draws frame f of the loading animation. Which sprites appear and where depends only on f and
	 * the canvas size, apart from the hop counted in bounceCount. The layout is a square as wide
	 * as the smaller of width and height + 16, centred at cX, and cakeY sits a third of the way
	 * down.
	 */
	public void drawMascot(Graphics g, int f) {
		int cX, cY, w, h, ts;
		// Example: a 240 by 304 canvas gives w = h = 240, ts = 24, cX = 120 and cakeY = (320 / 6)
		// * 2 = 106.
		if (getWidth() < getHeight() + 16) {
			cX = getWidth() / 2;
			cY = (getHeight() + 16) / 2;
			w = getWidth();
			h = getWidth();
			ts = getWidth() / 10;
		} else {
			cX = getWidth() / 2;
			cY = (getHeight() + 16) / 2;
			w = getHeight() + 16;
			h = getHeight() + 16;
			ts = (getHeight() + 16) / 10;
		}
		int cakeY = (getHeight() + 16) / 6 * 2;
		if (f < 7) {
			// Frames 0..6 move diagonally up and left by w / 6 per frame from (cX + w / 2, cakeY +
			// h / 2). With w 240, frame 3 is at cX, and even frames draw sprite 1 shifted by ts
			// instead of sprite 0.
			int x = cX + w / 2 - w / 6 * f;
			int y = cakeY + h / 2 - h / 6 * f;
			if (f % 2 == 0) drawFrame(g, cakeSprites[1], x + ts, y + ts); else drawFrame(g, cakeSprites[0], x, y);
		}
		if (f >= 5 && f <= 7) drawFrame(g, cakeSprites[3], cX, cakeY);
		// From frame 8 sprites 4..8 stack at the centre. Frames 20 to 23 each lift one of sprites
		// 5..8 by 5 px in turn.
		if (f >= 8) {
			drawFrame(g, cakeSprites[4], cX, cakeY);
			int my = 0;
			if (f == 20) my = 5;
			drawFrame(g, cakeSprites[5], cX, cakeY - my);
			my = 0;
			if (f == 21) my = 5;
			drawFrame(g, cakeSprites[6], cX, cakeY - my);
			my = 0;
			if (f == 22) my = 5;
			drawFrame(g, cakeSprites[7], cX, cakeY - my);
			my = 0;
			if (f == 23) my = 5;
			drawFrame(g, cakeSprites[8], cX, cakeY - my);
		}
		if (f >= 10) {
			int butterflyY = cakeY + (cakeSprites[4].height - cakeSprites[4].pivotY) + cakeSprites[1].pivotY;
			// Slides in 50 px per frame: frame 10 is at cX + 250 and frame 15 at cX. From frame 16
			// the value passes cX - 7 and is held there.
			int butterflyX = cX + (15 - f) * 50;
			if (butterflyX < cX - 7) {
				butterflyX = cX - 7;
				bounceCount++;
				if (bounceCount < 4) butterflyX += (bounceCount % 2 * 10);
			}
			int my = 0;
			if (f == 24) my = 5;
			drawFrame(g, cakeSprites[9], butterflyX, butterflyY - my);
			int ropeX = butterflyX - cakeSprites[1].pivotX;
			drawFrame(g, cakeSprites[1], ropeX, butterflyY);
			// Sprite 2 flashes on even frames from 25 on that are not multiples of 5: 26, 28, 32,
			// 34 and so on.
			if (f >= 25 && f % 5 != 0 && f % 2 == 0) drawFrame(g, cakeSprites[2], ropeX, butterflyY);
		}
		if (f >= 7 && f <= 15) {
			// Frames 7..15 drop the bars. The y offset is (f - 7) * (20 + 2f): 0 at frame 7, 36 at
			// frame 8 and 400 at frame 15.
			drawCells(g, cX - cakeSprites[4].pivotX, cakeY + (f - 7) * (20 + f * 2) - cakeSprites[4].pivotY);
		}
	}

	/**
	 * Scene 11. State 1 loads pack 4 and whitens the background image, then falls through. State 2
	 * advances drawMascot one frame per paint.
	 */
	void updateLoading(Graphics g) {
		switch (state) {
		case 1:
		    // packFrameCounts[4] gives how many frames pack 4 holds; the array must be at least that
		    // long before loadFrames fills indices 0 to count - 1.
		    cakeSprites = new Sprite[packFrameCounts[4]];
		    for (int i = 0; i < packFrameCounts[4]; i++) {
		        cakeSprites[i] = new Sprite();
		    }
		    loadFrames(cakeSprites, 4, 0, packFrameCounts[4]);
		    System.gc();
		    fillDirtyRect(screenGraphics, 0, 0, screenWidth, screenHeight, 0xffffff);
		    drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		    frameCount = 0;
		    bounceCount = 0;
		    state =  2;
		case 2:
		    frameCount++;
		    if (redrawFlag == 0xfffff) {
		        drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		        redrawFlag = 0;
		    }
		    drawBackground(g, background);
		    drawMascot(g, frameCount);
		    clipX = 0;
		    clipY = 0;
		    lastWidth = screenWidth;
		    lastHeight = screenHeight;
		    // After frame 60, or once any key is held in keyCode, the key is cleared and the pack
		    // 4 images are freed.
		    if (frameCount > 60 || keyCode != 0) {
		        keyCode = 0;
		        clearFrames(cakeSprites, 4, 0, packFrameCounts[4]);
		    }
		    break;
		default:
		    break;
		}
	
	}
    Image[] catImages;
    
    ResourcePack resourcePack = null;

	/**
	 * Switches screens by setting scene and state 1, STATE_START. Nothing is freed or drawn here,
	 * so callers free their own sprites first, and the new screen loads and draws on the next
	 * paint. The dirty bounds become the whole screen.
	 */
	public void restart(byte scene) {
		this.scene = scene;
		state = 1;
		redrawFlag = 0xfffff;
		clipX = 0;
		clipY = 0;
		lastWidth = screenWidth;
		lastHeight = screenHeight;
	}

	/**
	 * Loads frame 0 of pack into frame only if it has no image yet. It relies on resourcePack
	 * already existing and having frameInfo for that pack from an earlier loadFrames or
	 * loadFramesAlt.
	 */
	public void loadFrame(Sprite frame, int pack) {
		if (frame.image == null) {
			frame.image = resourcePack.loadImage("/image/MBM/" + pack + "-0", pack);
			frame.pivotX = resourcePack.frameInfo[pack][0][0];
			frame.pivotY = resourcePack.frameInfo[pack][0][1];
			frame.width = resourcePack.frameInfo[pack][0][2];
			frame.height = resourcePack.frameInfo[pack][0][3];
		}
	}

	/**
	 * Frame i of pack goes into frames[i], so frames must hold at least start + count slots. The
	 * one ResourcePack is made on first use with 81920 as its second argument, and later calls
	 * reopen it with each pack's header path. Slots that already hold an image are skipped, and an
	 * Error while loading leaves that slot empty.
	 */
	public void loadFrames(Sprite[] frames, int pack, int start, int count) {
		if (resourcePack == null) {
			resourcePack = new ResourcePack("/image/MBH/" + pack + ".mbh", 81920, 0, false);
		} else {
			resourcePack.open("/image/MBH/" + pack + ".mbh", 0);
		}
		for (int i = start; i < start + count; i++) {
			if (frames[i].image == null) {
				try {
					frames[i].image = resourcePack.loadImage("/image/MBM/" + pack + "-" + i, pack);
					frames[i].pivotX = resourcePack.frameInfo[pack][i][0];
					frames[i].pivotY = resourcePack.frameInfo[pack][i][1];
					frames[i].width = resourcePack.frameInfo[pack][i][2];
					frames[i].height = resourcePack.frameInfo[pack][i][3];
				} catch (Error e) {}
			}
		}
	}

	// 从资源包读取第 start 帧起的 count 帧，依次放入 frames[offset] 之后的位置
	public void loadFramesAlt(Sprite[] frames, int pack, int start, int count, int offset, boolean altLoad) {
		// Example: start 17, count 11 and offset 0 put frames 17..27 into slots 0..10. loaded
		// advances only after a successful load, so a frame that throws leaves its slot to the
		// next frame index. Every target slot must be empty for the mapping to hold.
		int loaded = 0;
		if (resourcePack == null) {
			resourcePack = new ResourcePack("/image/MBH/" + pack + ".mbh", 81920, 0, false);
		} else {
			resourcePack.open("/image/MBH/" + pack + ".mbh", 0);
		}
		for (int i = start; i < start + count; i++) {
			if (frames[loaded + offset].image == null) {
				try {
					frames[loaded + offset].image = resourcePack.loadImage("/image/MBM/" + pack + "-" + i, pack);
					// With altLoad the frame is loaded again through the four-argument loadImage,
					// and that image replaces the first one.
					if (altLoad) {
						frames[loaded + offset].image = resourcePack.loadImage("/image/MBM/" + pack + "-" + i, true, false, pack);
					}
					frames[loaded + offset].pivotX = resourcePack.frameInfo[pack][i][0];
					frames[loaded + offset].pivotY = resourcePack.frameInfo[pack][i][1];
					frames[loaded + offset].width = resourcePack.frameInfo[pack][i][2];
					frames[loaded + offset].height = resourcePack.frameInfo[pack][i][3];
					loaded++;
				} catch (Error e) {}
			}
		}
	}

	public void releaseFrame(Sprite frame, int pack) {
		frame.image = null;
	}

	/**
	 * Drops every image in the array whatever pack, start and count say. The Sprite objects stay,
	 * so a later load can fill them again, and a null array is ignored.
	 */
	public void clearFrames(Sprite[] frames, int pack, int start, int count) {
		if (frames == null) {
			return;
		}
		for (int i = 0; i < frames.length; i++) {
			frames[i].image = null;
		}
	}

	/**
	 * Draws with the frame's pivot at (x, y): the top-left goes to (x - pivotX, y - pivotY) under
	 * the TOP | LEFT anchor. drawImageAt below does the same.
	 */
	public void drawFrame(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawImage(frame.image, dx, dy, anchor);
	}

	/**
	 * Transform 2 is MIDP's TRANS_MIRROR, a horizontal flip. The pivot offset is applied as in the
	 * unmirrored draw.
	 */
	public void drawFrameMirrored(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawRegion(frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), 2, dx, dy, anchor);
	}

	public void drawImageAt(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawImage(frame.image, dx, dy, anchor);
	}

	public void drawImageAtMirrored(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawRegion(frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), 2, dx, dy, anchor);
	}

	/**
	 * Grows the touched bounds by the frame's box placed with its pivot at (x, y), without
	 * drawing.
	 */
	public void markFrameDirty(Sprite frame, int x, int y) {
		expandClip(x - frame.pivotX, y - frame.pivotY, frame.width, frame.height);
	}

	// 记录一块需要重绘的区域，最多 100 块
	public void addDirtyRect(int x, int y, int w, int h) {
		// Calls past the hundredth are dropped. Nothing here resets particleIndex.
		if (particleIndex < 100) {
			particles[particleIndex].x = x;
			particles[particleIndex].y = y;
			particles[particleIndex].width = w;
			particles[particleIndex].height = h;
			particleIndex++;
		}
	}

	public void drawBackground(Graphics g, Image image) {
		g.drawImage(image, 0, 0, anchor);
	}

	/**
	 * x, y, w and h are not used. The image is drawn at (0, 0) top-left, just as drawBackground
	 * draws it.
	 */
	public void drawImageFull(Graphics g, Image image, int x, int y, int w, int h) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Example: bounds (0, 0, 240, 320) and a call for (230, 310, 20, 20) move the right edge to
	 * 250 and the bottom to 330, while the left and top stay 0.
	 */
	public void expandClip(int x, int y, int w, int h) {
		if (clipX > x) {
			clipX = x;
		}
		if (clipY > y) {
			clipY = y;
		}
		if (lastWidth < x + w) {
			lastWidth = x + w;
		}
		if (lastHeight < y + h) {
			lastHeight = y + h;
		}
	}

	/**
	 * The unsigned shift makes the value non-negative, so the result lies in [min, max):
	 * randomRange(3, 7) gives 3..6. max must exceed min, because the modulus max - min cannot be
	 * 0.
	 */
	public int randomRange(int min, int max) {
		return min + (random.nextInt() >>> 1) % (max - min);
	}

	/**
	 * Five nested round rectangles centred on the screen and moved by (dx, dy), each 1 px smaller
	 * on every side: two in colour 0, two in 3322112 and the innermost in 11464000. The shift
	 * binds after the subtraction, so x is (screenWidth - w) / 2.
	 */
	public void drawPanel(Graphics g, int w, int h, int dx, int dy) {
		int x = screenWidth - w >> 1;
		int y = screenHeight - h >> 1;
		fillRoundRectColor(g, x + dx, y + dy, w, h, 8, 0);
		fillRoundRectColor(g, x + dx + 1, y + dy + 1, w - 2, h - 2, 8, 0);
		fillRoundRectColor(g, x + dx + 2, y + dy + 2, w - 4, h - 4, 8, 3322112);
		fillRoundRectColor(g, x + dx + 3, y + dy + 3, w - 6, h - 6, 8, 3322112);
		fillRoundRectColor(g, x + dx + 4, y + dy + 4, w - 8, h - 8, 8, 11464000);
	}

	public void fillRoundRectColor(Graphics g, int x, int y, int w, int h, int arc, int color) {
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, arc, arc);
	}

	public void fillArcColor(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle, int color) {
		g.setColor(color);
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	public void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Fills the rectangle and records it both in the dirty list and in the touched bounds.
	 */
	public void fillDirtyRect(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		addDirtyRect(x, y, w, h);
		expandClip(x, y, w, h);
	}

	public void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	/**
	 * The dirty area is estimated at 12 px per char by 14 px. Anchor 4 | 0x10 is LEFT | TOP.
	 */
	public void drawText(Graphics g, String text, int x, int y, int color) {
		g.setColor(color);
		g.drawString(text, x, y, 4 | 0x10);
		addDirtyRect(x, y, text.length() * 12, 14);
		expandClip(x, y, text.length() * 12, 14);
	}

	/**
	 * Draws the text in outlineColor at all nine offsets of a 3 by 3 grid around (x, y), then once
	 * in color on top. This gives a 1 px outline. The dirty area is estimated like drawText's.
	 */
	public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int align) {
		g.setColor(outlineColor);
		for (int ox = x - 1; ox <= x + 1; ox++) {
			for (int oy = y - 1; oy <= y + 1; oy++) {
				g.drawString(text, ox, oy, align);
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, align);
		addDirtyRect(x, y, text.length() * 12, 14);
		expandClip(x, y, text.length() * 12, 14);
	}

	public void drawCharsColor(Graphics g, char[] chars, int offset, int length, int x, int y, int align, int color) {
		g.setColor(color);
		g.drawChars(chars, offset, length, x, y, align);
	}

    /**
     * 将当前进度与所有棋盘单元数据打包成 1024 字节写入存档记录.
     */

    public void save()
    {
        System.out.println("?????????????????????????????");
        // Builds a fresh 1024-byte record each time, so unwritten bytes are always zero.
        int pos = 0;
        byte[] data = new byte[1024];
        data[pos++] = soundEnabled;
        // Bytes 1 and 2 are skipped and stay zero, so later fields start at fixed offsets:
        // gameSpeed at 3, flags at 4, gameUnlocked at 5, characterUnlocked at 13, coins at 20.
        ++pos;
        ++pos;
        data[pos++] = gameSpeed;
        data[pos++] = flags;
        System.arraycopy(gameUnlocked, 0, data, pos, 8);
        pos += 8;
        System.arraycopy(characterUnlocked, 0, data, pos, 7);
        pos += 7;
        for(int b = 0; b < 4; b++)
        {
            data[pos + b] = intToBytes(coins)[b];
        }

        pos += 4;
        // The cells follow from byte 24, 16 bytes each in row-major order: entryKey, entryScore,
        // entryInfo[0] and entryInfo[1], each big-endian. The 40 cells end at byte 663.
        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].entryKey)[b];
                }
                pos += 4;

                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].entryScore)[b];
                }
                pos += 4;

                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].entryInfo[0])[b];
                }
                pos += 4;

                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].entryInfo[1])[b];
                }
                pos += 4;
            }
        }
        // writeRecord adds record 1 to an empty store and overwrites it otherwise.
        writeRecord(saveFileName, data);
    }

	/**
	 * Reads record 1 back in the same order save() wrote it. gameUnlocked, characterUnlocked and
	 * cells must already exist, since values are copied into them rather than allocated.
	 */
	public void readSaveData() {
		int count = 0;
		byte[] record = readRecord(saveFileName);

		soundEnabled = record[count++];
		count++;
		count++;
		gameSpeed = record[count++];

		flags = record[count++];
		System.arraycopy(record, count, gameUnlocked, 0, 8);
		count += 8;

		System.arraycopy(record, count, characterUnlocked, 0, 7);
		count += 7;

		// Save layout read in order: 1 byte soundEnabled, 2 skipped bytes, gameSpeed, flags, 8
		// gameUnlocked, 7 characterUnlocked, then a 4-byte coins at offset 20; the writer must keep this
		// exact order.
		coins = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
		System.out.println("mGP===="+coins);

		count += 4;

		// Same row-major walk over the 8 by 5 cells as save(), four big-endian ints per cell.
		for (int i1 = 0; i1 < 8; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				cells[i1][i2].entryKey = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;

				cells[i1][i2].entryScore = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;

				cells[i1][i2].entryInfo[0] = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;

				cells[i1][i2].entryInfo[1] = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;
			}
		}
	}


	// int转四个byte，高位在前
	public byte[] intToBytes(int n) {
		// Big-endian split. For example, 2500 (0x000009C4) gives {0, 0, 9, (byte) 0xC4}, and the
		// last byte reads as -60.
		byte[] b = new byte[4];
		b[0] = (byte)(((n&0xff000000)>>24)&0xff);
		b[1] = (byte)(((n&0xff0000)>>16)&0xff);
		b[2] = (byte)(((n&0xff00)>>8)&0xff);
		b[3] = (byte)(n&0xff&0xff);
		return b;
	}
	// 四个byte转int值
	public int bytesToInt(byte b0, byte b1, byte b2, byte b3)
	{
		//由高位到低位
		// Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
		// over the higher bits; e.g. 0x00,0x00,0x01,0xFF gives 511.
		return ((b0&0xff)<<24)|((b1&0xff)<<16)|((b2&0xff)<<8)|(b3&0xff);
	}

	/**
	 * 判断是否存在名为recordType的纪录
	 */
	public boolean recordStoreExists(String recordType) {
		boolean ret = false;
		RecordStore rs = null;
		try {
			// Opening with create=false throws when the store is absent, and the catch turns that
			// into false; the opened store is closed again.
			rs = RecordStore.openRecordStore(recordType, false);

			if (null != rs) {
				ret = true;
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return ret;
	}
	/***********************************************************
	 * recordStore读取
	 ***********************************************************/
	public byte[] readRecord(String stringRecord) {
		// Opens the store, creating it if needed, and returns record 1. It returns null when
		// anything throws, such as when no record has been added yet.
		RecordStore recordStore= null;
		byte[] b = null;

		try {
			recordStore = RecordStore.openRecordStore(stringRecord, true);
			b = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			b = null;
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
		}
		return b;
	}

	/***********************************************************
	 * recordStore写入
	 ***********************************************************/
	public boolean writeRecord(String stringRecord, byte[] b)
	{
		// A new store gets its first record through addRecord, which RMS numbers 1, and after that
		// record 1 is overwritten. Returns false if opening or writing throws, and tries to close
		// the store in that case.
		RecordStore recordStore = null;
		try {
			recordStore= RecordStore.openRecordStore(stringRecord, true);
			int i = recordStore.getNumRecords();
			System.out.println("i============="+i);
			if (i == 0) {
				recordStore.addRecord(b, 0, b.length);
			} else {
				recordStore.setRecord(1, b, 0, b.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex) {
			}
			return false;
		}
		return true;
	}

	public int drawWrappedText(Graphics g, int x, int y, int width, String str, int mark, int itemsAtOnce, int parag) {

		int row = 14, idx = 0, cnt = 0, ret = 0;
		int length =-1;
		int charCount = -1;

		char[] text = str.toCharArray();
		if (!loaded && dirty) {  // 页面已经重新设置位置了，并且还没有重新设置后面地打印索引
			// Scans forward measuring widths. Each overflowing line starts a new one at the
			// previous char, and after itemsAtOnce lines mark becomes the end of this page.
			for (int i = cursorY; i <= str.length(); i++) {
				length++;
				charCount++;
				if (font.charsWidth(text, cursorY + idx, length) > width) {
					idx = i-1-cursorY; // 上一个结束的索引为下一行的开始索引
					length = 1;
					cnt++;
					if (cnt % itemsAtOnce == 0) { // 重新测试下一页的起始位置已经结束位置
						mark = charCount + cursorY;
						i = str.length()+1;
					}
				}
				if (i == str.length()) {
					mark = str.length();
				}
			}
			loaded = false;
			dirty = false;
			length = -1;
			charCount = -1;
			cnt = 0;
			idx = 0;
		}
		// Past the text's end: mark is clamped to the length and the last page is flagged.
		if (mark >= str.length()) {
			mark = str.length();
			exitRequested = true;
		}

		// Each pass grows the current line by one char and redraws it from its start with anchor
		// 0, which MIDP treats as TOP | LEFT. The line on screen ends up holding every char that
		// fits.
		for (int i = cursorY ; i <= mark; i++) {
			length++;
			if (font.charsWidth(text, cursorY + idx, length) > width) {
				idx = i-1-cursorY;
				length = 1;
				// A full page is drawn. When dirty is also set, cursorY moves to mark - 1 so the
				// next call starts the next page there.
				if (++cnt == itemsAtOnce) {
					loaded = true;
					if (loaded && dirty) {
						loaded = false;
						dirty = false;

						cursorY = mark-1;
					}
					return mark;
				}
			}

			drawCharsColor(g, text, cursorY + idx, length, x, y + (row * cnt), 0, 0);
		}
		ret = mark + 1;
		return ret;
	}


	/**
	 * The second argument sets the colour, the fourth is the line capacity in units, and the last
	 * is the line step in pixels. A char below 0x8000 counts one unit and any other counts two,
	 * and '^' (char 94) ends the line without being drawn. Example with capacity 4 and "ab^cd": a
	 * and b reach 2, '^' forces 5 > 4, so "ab" is drawn and "cd" goes one step lower.
	 */
	public void drawMarkedText(Graphics g, int itemsAtOnce, String str, int color, int x, int y, int width)
	{
		g.setColor(itemsAtOnce);
		int position = 0;
		int begin = 0;
		int len = 0;
		int offset = 0;
		int idx=0;
		char[] txt = str.toCharArray();
		int length = str.length();
		while (true)
		{
			if (txt[idx] == 94)
			{
				position = color + 1;
			} else if (txt[idx] < 32768)
			{
				position++;
			} else
			{
				position += 2;
			}
			// On overflow the line so far is drawn. The char that overflowed opens the next line,
			// or after '^' the next line starts just past it.
			if (position > color)
			{
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				y += width;
				if (txt[idx] == 94)
				{
					begin = idx + 1;
					position = 0;
				} else if (txt[idx] >= 32768)
				{
					begin = idx;
					position = 2;
				} else
				{
					begin = idx;
					position = 1;
				}
				len = 0;
			}
			if (txt[idx] != 94) {
				len++;
			}
			if (++offset >= length) {
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				break;
			}
			idx++;
		}
	}


	/**
	 * Same wrapping as drawMarkedText but in pixels. The fourth argument is the line width in
	 * pixels; a char below 0x8000 adds the width of "A" in the canvas font and any other char adds
	 * the width of a wide sample char. Example: a 120 px limit with 12 px chars fits ten per line,
	 * and the eleventh starts a line one step lower.
	 */
	public void drawMarkedTextWidths(Graphics g, int itemsAtOnce, String str, int color, int x, int y, int width)
	{
		g.setColor(itemsAtOnce);
		int position = 0;
		int begin = 0;
		int len = 0;
		int offset = 0;
		int idx=0;
		int i1 = this.font.stringWidth("啊");
		int i2 = this.font.stringWidth("A");

		char[] txt = str.toCharArray();
		int length = str.length();
		while (true)
		{
			if (txt[idx] == 94)
			{
				position = color + 1;
			} else if (txt[idx] < 32768)
			{
				position += i2;
			} else
			{
				position += i1;
			}
			if (position > color)
			{
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				y += width;
				if (txt[idx] == 94)
				{
					begin = idx + 1;
					position = 0;
				} else if (txt[idx] >= 32768)
				{
					begin = idx;
					position = i1;
				} else
				{
					begin = idx;
					position = i2;
				}
				len = 0;
			}
			if (txt[idx] != 94) {
				len++;
			}
			if (++offset >= length) {
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				break;
			}
			idx++;
		}
	}


	/**
	 * Draws str once at textX inside a clip box destWidth wide and fontHeight + 6 tall, then
	 * restores a full-screen clip. Example: destX 10 and a 300 px string at textX -295 end at 5,
	 * so it returns true and the caller restarts the scroll.
	 */
	public boolean drawScrollingLabel(Graphics g, int color, String str, int destX, int destY, int destWidth, int destHeight, int textX) {
		Font font0 = Font.getDefaultFont();
		int strWidth = font0.stringWidth(str);
		int fontHeight = font0.getHeight();
		g.setColor(color);
		g.setClip(destX, destY - 4, destWidth, fontHeight + 6);
		g.drawString(str, textX, destY - 3, 16 | 4);
		g.setClip(0,0, screenWidth,screenHeight);
		addRect(destX,destY - 4,destWidth,fontHeight);
		if (destX > textX + strWidth) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 显示数字图形
	 */

	public void drawNumber(Graphics g, Sprite[] sprite, int x,int y,int number,int hSpace,int align) {
		// 居中时向左的偏移量
		int start = 0;
		// 需要显示的位数
		int digits = 0;
		// 当前位的除数
		int divisor = 1000000000;
		// The first pass counts the digits to show. From the 10^9 place down, a place counts once
		// a non-zero digit has been seen, and the ones place always counts, so 0 shows one digit
		// and 305 shows three.
		for (int i=10;i>0;i--) {
			// 需要显示最后一位0
			if((digits != 0) || (number / divisor != 0) || (i <= 1)) {
				digits++;
			}
			divisor /= 10;
		}

		//居中对齐
		if(align==1){
			start=(hSpace*digits)/2;
		}
		// The second pass draws. With align 1, start is half the total width, so the digits centre
		// on x, and any align other than 1 or 2 draws left to right from x. Example with align 2,
		// x 200 and hSpace 10: 305 puts 3 at 170, 0 at 180 and 5 at 190.
		digits = 0;
		divisor = 1000000000;
		for (int i=10;i>0;i--) {

			// 需要显示最后一位0
			if((digits != 0) || (number / divisor != 0) || (i <= 1)) {
				//右对齐
				if(align==2){
					// Right alignment places the i-th place from the right at x - hSpace*i, so the
					// ones digit ends just left of x.
					drawFrame(g, sprite[number / divisor % 10], x - hSpace * i, y);
				}else{
					//左对齐
					drawFrame(g, sprite[number / divisor % 10], x - start + hSpace * digits, y);
				}
				digits++;
			}
			divisor /= 10;
		}
	}

	/**
	 * 不带Graphics的数字显示
	 */
	public void drawNumber(Sprite[] sprite, int x, int y, int number, int hSpace, int align) {
		// 居中时向左的偏移量
		int start = 0;
		// 需要显示的位数
		int digits = 0;
		// 当前位的除数
		int divisor = 1000000000;

		// Same digit walk as the drawing version above, but it only grows the touched bounds for
		// each digit through markFrameDirty.
		for (int i=10;i>0;i--) {
			// 需要显示最后一位0
			if((digits != 0) || (number / divisor != 0) || (i <= 1)) {
				digits++;
			}
			divisor /= 10;
		}

		//居中对齐
		if(align==1){
			start=(hSpace*digits)/2;
		}
		digits = 0;
		divisor = 1000000000;
		for (int i=10;i>0;i--) {

			// 需要显示最后一位0
			if((digits != 0) || (number / divisor != 0) || (i <= 1)) {
				//右对齐
				if(align==2){
					markFrameDirty(sprite[number / divisor % 10], x - hSpace * i, y);
				}else{
					//左对齐
					markFrameDirty(sprite[number / divisor % 10], x - start + hSpace * digits, y);
				}
				digits++;
			}
			divisor /= 10;
		}
	}

	/**
	 * 绘制左右两组数码管
	 */
	public void drawDigits(Graphics g, Sprite[] sprite, int leftNumber,int rightNumber) {
		if(sprite==null){ //如果数码管图片为空,不执行后面方法
			return;
		}
		int y;
		// left frame's offset
		y = 6;
		y += originY;
		int x = 29 + originX;
		x += (sprite[0].width * 5);
		int offset = 10;
		// Each number is drawn right to left, one sprite width per digit. The left number's ones
		// digit is at originX + 39 + 5 * width and the right one's at originX + 162 + 5 * width. 0
		// draws a single 0.
		while (leftNumber >= 0) {
			// 只第一位显示0
			drawFrame(g, sprite[leftNumber % 10], x + offset, y);
			x -= sprite[0].width;
			leftNumber /= 10;
			if (leftNumber == 0) {
				break;
			}
		}

		// right frame's offset
		x = 162 + originX;
		x += (sprite[0].width * 5);
		offset = 0;
		while (rightNumber >= 0) {
			// 只第一位显示0
			drawFrame(g, sprite[rightNumber % 10], x + offset, y);
			x -= sprite[0].width;
			rightNumber /= 10;
			if (rightNumber == 0) {
				break;
			}
		}
	}

	/**
	 * Keeps cells[offset] sorted high to low. The new entry goes above the first entry with a
	 * strictly lower score, the entries below shift down one, and the fifth is dropped. Example:
	 * 900, 500, 300, 0, 0 with 500 inserted becomes 900, 500, 500, 300, 0. A score not above any
	 * entry is not stored.
	 */
	public void insertScore(int offset, int key, int score, int info1, int info2) {
		if (cells == null){
			return;
		}
		for (int i = 0; i < 5; ++i){
			// offset must be a mini-game row, 0..7. A null table is left alone by the check above.
			if (cells[offset][i].entryScore < score){
				// 向下推移 得分记录 下的名字
				for (int j = 4; j > i; --j) {
					cells[offset][j].entryKey = cells[offset][j - 1].entryKey;
					cells[offset][j].entryScore = cells[offset][j - 1].entryScore;
					cells[offset][j].entryInfo[0] = cells[offset][j - 1].entryInfo[0];
					cells[offset][j].entryInfo[1] = cells[offset][j - 1].entryInfo[1];
				}
				cells[offset][i].entryKey = key;
				cells[offset][i].entryScore = score;
				cells[offset][i].entryInfo[0] = info1;
				cells[offset][i].entryInfo[1] = info2;
				break;
			}
		}
	}
}
