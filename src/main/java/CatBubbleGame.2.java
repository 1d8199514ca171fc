import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas that owns the frame loop. run() requests a repaint every frame, and
 * paintState() dispatches on cursorRow to the screen being shown.
 */
public class CatBubbleGame extends BaseCanvas implements Runnable
{
	public final int gridSize = 81920;
	Graphics screenGraphics;
	Cell[][] cells = null;
	public int redrawFlag;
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
	public int heldKey = 1;
	public int idleTicks = 1;
	/**
	 * The thread is built with the field initialisers, but it only starts at the end of the
	 * constructor.
	 */
	Thread gameThread = new Thread(this);
	Random random = new Random();
	public MiniGame miniGame = null;
	public LevelScreen menuPanel = new LevelScreen(this);
	public GameScreen2 bonusPanel = new GameScreen2(this);
	public GameStage helpPanel = new GameStage(this);
	public GameScene optionScreen = new GameScene(this);
	public BattleScene panelFive = new BattleScene(this);
	public PlayScreen introScreen = new PlayScreen(this);
	public GameScene3 overScreen = new GameScene3(this);
	public GameScreen exitPanel = new GameScreen(this);
	public static final byte STATE_START = 1;
	public static int screenWidth;
	public static int screenHeight;
	public static int boardWidth;
	public static int viewHeight;
	public static int originX;
	public static int originY;
	public static int boardRight;
	public static int boardBottom;
	public byte cursorRow;
	public byte state;
	public int boardSize = 0;
	public int combo = 0;
	public boolean dirty2 = true;
	public Sprite[] extraSprites = null;
	String playerName = "\u5145\u503c\u94b1\u5e01250\u4e2a\uff0c\u5145\u503c1\u56de\u9700\u8981100\u5143\u3002^^\u6309\u786e\u8ba4\u952e\u5145\u503c\u94b1\u5e01\u3002";
	public boolean musicOn = false;
	public boolean soundOn = false;
	public boolean vibrateOn = false;
	Image iconImage;

	public static Font font2;

	public boolean firstRun = true;
	public int hintIndex = -1;
	public static long FRAME_DELAY = 100L;
	public long frameStart;
	public long elapsedMillis;

	boolean ended = false;

	public Graphics bufferGraphics;

	public int selectedIndex = 0;

	public int pointCount;

	public Sprite[] fishSprites = null;

	public Sprite[] coinFrameSprites = null;

	public Sprite[] heartSprites = null;

	public Sprite[] cursorSprites = null;

	public Sprite[] digitSprites = null;

	public Sprite[] cardSprites = null;

	public int activeFlag = 0;

	public int dragStartY;

	public int hoverIndex;

	public int[] xPositions = null;

	public int[] yPositions = null;

	public Sprite[] buttonSprites2 = null;

	public Sprite[] buttonSprites = null;

	public int lastMenuIndex = 0;

	public int optionIndex = 0;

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

	int helpPage;

	String message = "";

	public static final int CREDIT_PAGES = 4;

	public static final String[] CREDITS_TEXT = {"\u53d1\u884c\u5546^\u793a\u4f8b\u51fa\u7248^\u5de5\u4f5c\u5ba4",
			"\u5f00\u53d1\u5546^\u793a\u4f8b\u5236\u4f5c^\u5de5\u4f5c\u5ba4^^[\u793a\u4f8b\u56e2\u961f]",
			"^\u7f51\u5740\uff1a^www.sample^.example^\u5ba2\u670d\u4fe1\u7bb1\uff1a^game@sample^.example",
			"^\u5ba2\u670d\u7535\u8bdd\uff1a^0000-0000^0000-000"};

	public int menuChoice = 0;

	public static final int LINE_HEIGHT = 16;
	/**
	 * Each value position is offset 67 right and 7 down from its label. Rows are 30 pixels apart,
	 * and index 2 is the topmost row.
	 */
	public static final int[][] MENU_LABEL_POS = { { 54, 118 }, { 54, 148 }, { 54, 88 }, { 54, 178 } };
	public static final int[][] MENU_VALUE_POS = { { 121, 125 }, { 121, 155 }, { 121, 95 }, { 121, 185 } };
	public static final int MENU_MARGIN = 2;
	public static final int MENU_WIDTH = 126;
	public static final int MENU_ROWS = 5;
	public static final int MENU_ROW_HEIGHT = 25;

	public int cursorIndex;
	public int playerY;
	public int pageIndex;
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
	public static final int PANEL_Y = 58;
	public static final int PANEL_WIDTH = 175;
	public static final int PANEL_HEIGHT = 186;

	/**
	 * These are ten x,y pairs. Entries 0-4 and 5-9 share the same x columns (8, 49, 90, 132, 136)
	 * and differ only slightly in y, forming two sets of BUTTON_COUNT.
	 */
	public static final int[][] buttonRects = { { 8, 19 }, { 49, 17 },
			{ 90, 28 }, { 132, 17 }, { 136, 74 }, { 8, 21 }, { 49, 15 },
			{ 90, 30 }, { 132, 15 }, { 136, 75 } };
	public static final int BUTTON_COUNT = 5;
	public Enemy2[] buttons = null;
	public int buttonFocus;
	public Image imageTop;
	public Image imageMiddle;
	public Image imageBottom;
	public int fadeLevel;

	/**
	 * These four arrays are parallel, with 19 entries each, and are indexed by the same level
	 * number. levelStarts never decreases. Two consecutive entries of 38 give one level an empty
	 * range.
	 */
	public final int[] levelStarts = { 0, 3, 11, 14, 18, 25, 32, 38, 38, 44,
			50, 55, 65, 70, 75, 80, 82, 87, 100 };

	public final int[] levelWidths = { 52, 46, 30, 20, 30, 50, 22, 45, 90, 29,
			81, 55, 20, 4, 60, 130, 4, 55, 25 };

	public final int[] levelHeights = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 16, 9,
			9, 9, 16, 16,16,9 };

	public final int[] heights = { 36, 76, 69, 60, 30, 60, 133, 5, 50, 73, 28,
			70, 50, 76, 40, 5,54,59,34 };

	int bounceCount;

	public short anchor = 20;
	public int clipX = getWidth();
	/**
	 * The clip height extends 16 pixels (one LINE_HEIGHT) past the bottom of the canvas.
	 */
	public int clipY = getHeight() + 16;
	public int lastWidth = 0;
	public int lastHeight = 0;

	public static final int MAX_PARTICLES = 100;
	/**
	 * The pool is allocated once in the constructor. particleIndex selects slots so that no
	 * Particle is created during play.
	 */
	public Particle[] particles = new Particle[MAX_PARTICLES];
	public int particleIndex = 0;

	public static final int FIXED_SCALE = 1024;

	public byte gameMode = 1;
	public byte pendingPause = 0;
	public byte subIndex = 1;
	public byte flags = 0;

	public int coins = 2500;

	public byte[] keyStates = null;

	public byte[] extraBytes = null;

	String saveFileName = "data.dat";

	Font font = Font.getDefaultFont();

	int cursorX, cursorY;

	boolean dirty;
	boolean loaded = false;
	boolean exitRequested = false;

	static final int INTRO_FRAMES = 29;
	static final int OUTRO_FRAMES = 162;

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
		boardRight = (int)originX + boardWidth;
		boardBottom = (int)originY + viewHeight;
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
		loadFramesAlt(borderSprites, 42, 0, 12, 0, false);
		pointCount = 0;
		combo = 0;
		this.keyStates = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			this.keyStates[i] = 0;
		}
		this.extraBytes = new byte[7];
		for (int i = 0; i < 7; i++)
		{
			// Only the first entry starts at 1. The other six start at 0.
			if (i < 1)
			{
				this.extraBytes[i] = 1;
			}
			else
			{
				this.extraBytes[i] = 0;
			}
		}
		// A default record is written first, so readSaveData() always finds the store, even on the
		// first run.
		if (!recordStoreExists(saveFileName))
		{
			save();
		}
		readSaveData();
		// If readSaveData() has not set background, it is created at the real screen size, not
		// board size. A failed creation leaves it null, and the next line then throws.
		if (background == null) try { background = Image.createImage(screenWidth, screenHeight); }
		catch (Exception ex) {}
		screenGraphics = background.getGraphics();
		for (int i = 0; i < particles.length; i++)
		{
			particles[i] = new Particle();
		}

		miniGame = game;
		// restart() runs after miniGame is set and before the controller exists, so it must not
		// use the controller.
		restart((byte) 13);

		controller = new Controller();
		resetTimer();
		// 1048575 is 2^20-1, which sets the low 20 flag bits so every part is redrawn on the first
		// frame.
		redrawFlag = 1048575;
		try
		{
			iconImage = Image.createImage("/image/pause.png");
		}
		catch (IOException e)
		{
		}

		// The thread starts last, so run() never sees half-built fields.
		gameThread.start();
	}

	public void showNotify() {
	}

	public void hideNotify() {
		// pendingPause is set only when the game was active. resumeFromPause() depends on this
		// flag and does nothing without it.
		if (gameMode == 1) {
			stopController();
			gameMode = 0;
			pendingPause = 1;
		}
		// leaving a running mini-game switches it to its paused state
		if ((state == 3) &&
				((cursorRow == 40) ||
						(cursorRow == 41) ||
						(cursorRow == 42) ||
						(cursorRow == 43) ||
						(cursorRow == 44) ||
						(cursorRow == 45) ||
						(cursorRow == 46) ||
						(cursorRow == 47))) {
			state = 4;
			selectedIndex = 1;
			keyCode = 0;
		}
		// Once ended is set, paint() shows only the resume prompt until OK or key 5 is pressed,
		// whatever the current state.
		ended = true;
	}

	public void run() {
		while (true) {
			// The frame is timed from here, so the time spent in repaint() and in the switch below
			// is counted against this frame's delay.
			elapsedMillis = System.currentTimeMillis();
			// Painting starts only after the first paint() call has stored a Graphics, because
			// paintState() draws into bufferGraphics.
			if (bufferGraphics != null) {
				dirty2 = true;
				repaint();
			}

			// mini-games run faster on higher difficulty
			switch (cursorRow) {
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
					// FRAME_DELAY is static and is reset on every pass before the subtraction
					// below, so a shortened value never carries into the next frame. Any subIndex
					// other than 0, 1 or 2 leaves the previous pass's value, which is already
					// reduced.
					if (subIndex == 0)
						FRAME_DELAY = 100L;
					else if (subIndex == 1)
						FRAME_DELAY = 75L;
					else if (subIndex == 2)
						FRAME_DELAY = 50L;
					break;
				default:
					FRAME_DELAY = 100L;
			}

			frameStart = System.currentTimeMillis();
			// The sleep is shortened by the time the frame took, so frames start at a steady rate.
			// For example, with a 75 ms target and 20 ms spent, the thread sleeps 55 ms. The 10 ms
			// floor keeps a slow frame from giving a zero or negative sleep and still yields the
			// CPU to other threads.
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

	public void resumeFromPause()
	{
		// A resume is skipped while state is 4, the paused mini-game state set in hideNotify().
		// That screen handles its own continue. State 101 restores gameMode without clearing
		// triggers or navigating.
		if ((pendingPause == 1) && (state != 4)) {
			if (state == 101) {
				gameMode = 1;
				pendingPause = 0;
			} else {
				gameMode = 1;
				// Triggers are cleared before navigating, so a key held while hidden does not act
				// on the screen shown next.
				controller.clearTriggers();
				navigate(0, 1);
				pendingPause = 0;
			}
		}
	}

	public void paint(Graphics g)
	{
		bufferGraphics =  g;
		g.setFont(font2);
		if (ended)
		{
			g.setColor(0, 0, 0);
			// This fills the fixed 240x320 board area from the top-left corner, not the real
			// screen size or the centred origin.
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
	 * dirty2 is cleared here and set again by run() before each repaint(), so it is true only
	 * between a request and its paint.
	 */
	public void paintState() {
		dirty2 = false;
		System.out.println("mState=========" + cursorRow);
		// A cursorRow with no case draws nothing, and the buffer keeps its old contents.
		switch (cursorRow) {
			case 11:
				updateLoading(bufferGraphics);
				break;
			case 13:
				updateIntro(bufferGraphics);
				break;
			case 14:
				initAndDraw(bufferGraphics);
				break;
			case 16:
				drawGame(bufferGraphics);
				break;
			case 17:
				updateAndDraw(bufferGraphics);
				break;
			case 30:
				paintFrame(bufferGraphics);
				break;
			case 31:
				drawLevelSelect(bufferGraphics);
				break;
			case 32:
				drawSequence(bufferGraphics);
				break;
			case 33:
				drawOptionSelect(bufferGraphics);
				break;
			case 35:
				drawMenuPanel(bufferGraphics);
				break;
			case 37:
				drawPageList(bufferGraphics);
				break;
			case 40:
				overScreen.drawFrame(bufferGraphics);
				break;
			case 41:
				menuPanel.paint(bufferGraphics);
				break;
			case 42:
				panelFive.renderScreen(bufferGraphics);
				break;
			case 43:
				optionScreen.render(bufferGraphics);
				break;
			case 44:
				introScreen.render(bufferGraphics);
				break;
			case 45:
				bonusPanel.paintByState(bufferGraphics);
				break;
			case 46:
				helpPanel.paintHelp(bufferGraphics);
				break;
			case 47:
				exitPanel.paintState(bufferGraphics);
				break;
			case 50:
				drawMain(bufferGraphics);
				break;
			default:
				break;
		}
		// A key is consumed once per painted frame. Clearing keyCode after drawing stops one press
		// from acting on two frames.
		if (this.repaintPending) {
			this.repaintPending = false;
			keyCode = 0;
		}
	}
}
