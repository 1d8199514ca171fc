/*
 * Runs one scene of a tile-matching game on a 9-row by 8-column grid of Enemy2 cells. It draws
 * through the canvas and reads the canvas's key, sprite and save state. drawFrame, and drawDemo
 * for the scripted demo, first call loadLayout and then initGame; after that, each frame runs the
 * update steps in a fixed order and then redraws every layer. A cursor sits in an empty cell and
 * swaps with a neighbour on each move, and emptied cells are refilled by pulling the next tile up
 * from below or spawning one under the board. Connected runs of one tile type get a group id and a
 * countdown, then flash, clear and score, while a time bar drains each frame until the round ends
 * and the score is recorded.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

class GameScene3 {
    /**
     * Holds the screen buffer, sprite loader, key and queue state, random numbers and score table
     * that the methods here read and write.
     */
    CatBubbleGame canvas;
    // 游戏逻辑状态
    public int ticks;
    public int score;
    public int highScore;
    public int tileTypeCount;
    public int level;
    public int clearCount;
    /**
     * Upper bound for timeLeft and the full-width value of the time bar; initGame resets it to 450
     * and updateLevel lowers it by 10 on each even level, down to 100.
     */
    public int maxTime = 450;
    public static final int BOARD_ROWS = 60;
    public static final int BOARD_COLS = 20;
    public int barWidth;
    public int barX;
    public int barY;
    public int timeLeft;
    public int timeDecrement;
    public int levelX;
    public int levelY;
    public static final int TILE_NONE = 6;
    public static final int TILE_CHERRY = 8;
    public static final int TILE_LEMON = 9;
    public static final int TILE_EMPTY = -1;
    public static final int TILE_BOMB = 10;
    public static final int TILE_ICE = 20;
    /**
     * Frames a group counts down before its tiles start to flash. It is copied into each grouped
     * cell's animFrame, starts at 41 and drops by 2 on every 15th level to no less than 25.
     */
    public int lockTicks;
    public static final int TILE_STAR = 7;
    /**
     * Smallest connected run of one tile type that findMatches turns into a new group; no method
     * here changes it after initGame.
     */
    public int matchThreshold;
    
    /**
     * The board, indexed grid[row][col] with 9 rows and 8 columns. Each cell keeps its tile, its
     * drawn position curX/curY, the targetX/targetY it moves toward, and its group, flash and
     * bonus state. Between initGame and release, cells are not replaced, only their fields
     * rewritten.
     */
    public Enemy2[][] grid = null;
    /**
     * Visit marks for countGroup's flood fill: -1 means not counted, otherwise the tile type;
     * clearMarks resets them after each start cell in findMatches.
     */
    public int[][] marks = null; 
    /**
     * Cells counted by the flood fill in progress.
     */
    public int groupSize;
    /**
     * Next id that assignGroupIds hands out, wrapping from 20 back to 1 so it matches the 20
     * groupHits slots.
     */
    public int groupId;
    
    public int boardX;
    public int boardY;
    public int boardWidth;
    public int boardHeight;
    public static final int MAX_CHAIN = 20;
    
    /**
     * matchCount and currentGroup are scratch values for checkCell and labelGroup: the number of
     * neighbour links made and the group id being spread.
     */
    public int matchCount = 0;
    public int currentGroup = 0;    
    
    /**
     * One slot per group id, at index id minus 1. A 1 marks a group that a newly settled tile
     * joined this frame, so updateTiles restarts that whole group's countdown and sets the slot
     * back to -1.
     */
    public int[] groupHits = null;
    
    public static final int DIR_UP = 3;
    public static final int DIR_DOWN = 4;
    public static final int DIR_NONE = 0;
    public static final int DIR_LEFT = 1;
    public static final int DIR_RIGHT = 2;
    public static final int DIR_RIGHT_ALT = 3;
    public static final int DIR_DOWN_ALT = 4;
    /**
     * The player's marker, sitting on a grid cell whose tile is TILE_EMPTY. col/row name that
     * cell, curX/curY are where it is drawn, and state is its motion phase: 0 idle, 1 moving to
     * target, 2 to 4 the drop steps in handleInput.
     */
    public Enemy2 cursor = null;
    /**
     * Demo-only highlight: index of the arrow sprite drawStatus nudges, or -1; arrowTimer controls
     * how long it stays.
     */
    public int arrowDir;
    /**
     * The cell whose speed drives the cursor while it moves: the tile it just swapped with, or the
     * cell below it during a drop.
     */
    public int moveCol;
    public int moveRow;
    /**
     * Facing: 1 after a right move and 2 after a left move, kept through vertical moves. It
     * selects frames 0-4 or 5-9 of moveSprites.
     */
    public int moveDir;
    /**
     * Pose for drawCursor: 0 idle, 1 right, 2 left (mirrored), 3 up, 4 down or dropping.
     */
    public int moveState;
    /**
     * Set when the tile below is carrying the cursor up (cursor state 4). While frozen it lets the
     * upward step use the tile's speed instead of a quarter tile, and it clears when the target
     * row is reached.
     */
    public boolean sliding;    
    
    public int statusX;
    public int statusY;
    public int blinkTick;
    /**
     * combo is the chain count that multiplies score awards, capped at 99. comboTimer is the
     * number of frames the combo badge stays drawn, and comboShown says whether any group is still
     * counting down.
     */
    public int combo;
    public int comboTimer;
    public int comboX;
    public int comboY;
    public boolean comboShown;
	 
	// 精灵与状态
	public Sprite[] tileSprites = null;
	public Sprite[] moveSprites = null;
	public Sprite[] levelDigitSprites = null;
	public Sprite[] effectSprites = null;
	public Sprite[] timerSprites = null;
	public Sprite[] comboSprites = null;
	public Sprite[] comboDigitSprites = null;
	public int freezeTime;
	public boolean frozen;
	public int stunTicks;
	public boolean stunned;
	/**
	 * Coin bonuses collected this round; recordScore hands the count to canvas.score.
	 */
	public int bonusCount;
	public int effectStart;
	public int effectIndex;
	public boolean unusedFlag;
	public boolean bonusAwarded;
	public boolean flashStarted;
	public boolean effectPending;
	public boolean warningShown;
	/**
	 * Consecutive frames timeLeft has stayed at or above 70% of maxTime since a low-time warning.
	 */
	public int recoveryTicks;
	public int arrowTimer;
	/**
	 * scriptIndex is the position in scriptMoves; scriptDelay is the number of idle frames to wait
	 * before the next scripted move.
	 */
	public int scriptIndex;
	public int scriptDelay;

	// 引导标记与布局
	static String progressMarker = "11111111111";

	 public static final int KIND_A = 0;
	 public static final int KIND_B = DIR_LEFT;
	 public static final int KIND_C = DIR_RIGHT;
	 public static final int KIND_D = DIR_RIGHT_ALT;
	 public static final int KIND_E = DIR_DOWN_ALT;
	 /**
	  * Fixed board for the demo, the same 9x8 shape as grid, which resetDemo copies in. The KIND
	  * values reuse the direction constants only for their numbers, which are tile types here. The
	  * TILE_EMPTY at row 6, column 2 is where the demo cursor starts.
	  */
	 public static final int[][] initialLayout = {
	  {KIND_C, KIND_B, KIND_D, KIND_C, KIND_C, KIND_D, KIND_C, KIND_D},
	  {KIND_A, KIND_D, KIND_A, KIND_A, KIND_B, KIND_A, KIND_D, KIND_A},
	  {KIND_D, KIND_A, KIND_C, KIND_C, KIND_D, KIND_C, KIND_C, KIND_D},
	  {KIND_C, KIND_D, KIND_D, KIND_B, KIND_A, KIND_D, KIND_D, KIND_A},
	  {KIND_C, KIND_D, KIND_C, KIND_C, KIND_D, KIND_B, KIND_C, KIND_C},
	  {KIND_D, KIND_A, KIND_D, KIND_A, KIND_D, KIND_D, KIND_D, KIND_C},
	  {KIND_B, KIND_A, TILE_EMPTY, KIND_A, KIND_A, KIND_A, KIND_C, KIND_B},
	  {KIND_C, KIND_D, KIND_C, KIND_C, KIND_D, KIND_B, KIND_C, KIND_C},
	  {KIND_B, KIND_D, KIND_D, KIND_B, KIND_B, KIND_C, KIND_B, KIND_D}
	 };

	 /**
	  * The 16 key codes runScript replays in order, using the same codes handleInput reads: -4
	  * right, -3 left, -2 down, -1 up.
	  */
	 public static final int[] scriptMoves = {-4, -4, -4, -2, -4, -4, -1, -1, -1, -3, -3, -3, -3, -3, -2, -2};
	

  /**
   * Paints the static frame of the scene straight into canvas.screenGraphics and fixes the board
   * and HUD positions (boardX/Y/Width/Height, barX, levelX/Y) that initGame and the draw methods
   * use, so it runs before initGame. The frame sprites are freed at the end because their pixels
   * now live in the buffer.
   */
  public void loadLayout() {
     Object marker = null;

     canvas.boxSprites = new Sprite[6];
     for (int i = 0; i < 6; i++) canvas.boxSprites[i] = new Sprite();
     canvas.loadFramesAlt(canvas.boxSprites, 13, 1, 6, 0, false);

     Sprite[] edgeSprites = new Sprite[8];
     for (int i = 0; i < 8; i++) {
       edgeSprites[i] = new Sprite();
     }
     canvas.loadFramesAlt(edgeSprites, 30, 0, 7, 0, false);
     canvas.loadFramesAlt(edgeSprites, 33, 0, 1, 7, false);

     canvas.screenGraphics.setColor(2302755);
     canvas.screenGraphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);

     int x = canvas.originX;
     int y = canvas.originY;
     // Number of middle pieces that fit between the two corners; the loop draws one extra to cover
     // the remainder of the integer division. With a 176 px screen, 8 px corners and a 16 px
     // middle piece, count is 10 and 11 pieces run from x 8 to 184, past the right cap at 168,
     // which is drawn afterwards over the overlap.
     int count = (canvas.screenWidth - canvas.boxSprites[0].width - canvas.boxSprites[2].width)
       / canvas.boxSprites[1].width;

     canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[0], x, canvas.originY);
     x += canvas.boxSprites[0].width;
     for (int i = 0; i < count + 1; i++) {
       canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[1], x, canvas.originY);
       x += canvas.boxSprites[1].width;
     }
     canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[2], canvas.screenWidth - canvas.boxSprites[2].width, canvas.originY);

     if (canvas.demoMode == 0) {
       canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[3], canvas.originX + 10, canvas.originY + 5);
       canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[4], canvas.originX + 102, canvas.originY + 5);
     }

     y = canvas.originY + canvas.boxSprites[0].height - 2;
     // The bottom strip is built in two parts: a 185 px part that holds the time bar, and a 55 px
     // part to its right ending at canvas.boardWidth.
     int leftStripWidth = 185;
     // Number of edge pieces stacked down both sides between the top bar and the bottom strip; the
     // loop again draws one more than fit.
     int rows = (canvas.viewHeight - canvas.boxSprites[0].height - edgeSprites[1].height) / edgeSprites[0].height;
     for (int i = 0; i < rows + 1; i++) {
       canvas.drawFrame(canvas.screenGraphics, edgeSprites[0], canvas.originX, y);
       canvas.drawFrame(canvas.screenGraphics, edgeSprites[0], canvas.originX + canvas.screenWidth - edgeSprites[0].width, y);
       y += edgeSprites[0].height;
     }

     x = canvas.originX;
     y = canvas.originY + canvas.viewHeight - edgeSprites[1].height;
     int columns = (leftStripWidth - edgeSprites[1].width - edgeSprites[3].width) / edgeSprites[2].width;
     canvas.drawFrame(canvas.screenGraphics, edgeSprites[1], x, y);
     x += edgeSprites[1].width;
     for (int i = 0; i < columns + 1; i++) {
       canvas.drawFrame(canvas.screenGraphics, edgeSprites[2], x, y);
       x += edgeSprites[2].width;
     }
     canvas.drawFrame(canvas.screenGraphics, edgeSprites[3], canvas.originX + leftStripWidth - edgeSprites[3].width, y);

     x = canvas.originX + leftStripWidth;
     columns = (55 - edgeSprites[4].width - edgeSprites[6].width) / edgeSprites[5].width;
     canvas.drawFrame(canvas.screenGraphics, edgeSprites[4], x, y);
     x += edgeSprites[4].width;
     for (int i = 0; i < columns + 1; i++) {
       canvas.drawFrame(canvas.screenGraphics, edgeSprites[5], x, y);
       x += edgeSprites[5].width;
     }
     canvas.drawFrame(canvas.screenGraphics, edgeSprites[6], canvas.originX + canvas.boardWidth - edgeSprites[6].width, y);

     canvas.drawFrame(canvas.screenGraphics, edgeSprites[7], canvas.originX + 7, canvas.originY + canvas.viewHeight - 23);
     // The time bar starts 2 px right of the clock icon drawn just above; barY is set in initGame.
     barX = canvas.originX + 7 + edgeSprites[7].width + 2;

     // Playfield rectangle inside the side edges, between the top bar and the bottom strip. From
     // here on, a tile's slot is boardX + width*col + pivotX and boardY + height*row + pivotY.
     boardX = canvas.originX + edgeSprites[0].width;
     boardY = canvas.originY + canvas.boxSprites[0].height + 0;
     boardWidth = canvas.boardWidth - edgeSprites[0].width * 2;
     boardHeight = canvas.viewHeight - canvas.boxSprites[0].height - edgeSprites[1].height;

     canvas.screenGraphics.setColor(4784213);
     canvas.screenGraphics.fillRect(boardX, boardY, boardWidth, boardHeight);

     int blockWidth = boardWidth * 2 / 5;
     int k = (212 - 99) / blockWidth;
     // The level digits sit to the right of boxSprites[5], 7 px below the board.
     levelX = boardX + canvas.boxSprites[5].width + 5;
     levelY = boardY + boardHeight + 7;
     canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[5], boardX, levelY);

     // Freed now that their pixels are in the screen buffer; the draw methods here do not use them
     // again.
     canvas.clearFrames(edgeSprites, 0, 0, 8);
     canvas.clearFrames(canvas.boxSprites, 0, 0, 6);
     System.gc();
   }

   public void initGame() {
     // Slots 0-11 hold the tile images: drawGrid draws type t from slot t and its blink alternate
     // from slot t+6, which fits the at most 6 types updateLevel allows. Slots 12-14, loaded from
     // pack 6, are the three flash frames shown while a cell is cleared.
     tileSprites = new Sprite[15];
     for (int i = 0; i < 15; i++) tileSprites[i] = new Sprite();
     canvas.loadFramesAlt(tileSprites, 25, 0, 12, 0, false);
     canvas.loadFramesAlt(tileSprites, 6, 18, 3, 12, false);

     moveSprites = new Sprite[12];
     for (int i = 0; i < 12; i++) moveSprites[i] = new Sprite();
     // moveSprites uses two groups of five frames: 0-4 for moveDir 1 and 5-9 (the mirrored loads)
     // for moveDir 2. drawCursor picks the frame as index + (moveDir-1)*5. The sheet offset
     // advances by 14 per value of canvas.character.
     canvas.loadFramesAlt(moveSprites, 0, 0 + canvas.character * 14, 1, 0, false);
     canvas.loadFramesAlt(moveSprites, 0, 7 + canvas.character * 14, 2, 1, false);
     canvas.loadFramesAlt(moveSprites, 0, 5 + canvas.character * 14, 1, 3, false);
     canvas.loadFramesAlt(moveSprites, 0, 6 + canvas.character * 14, 1, 4, false);
     canvas.loadFramesAlt(moveSprites, 0, 0 + canvas.character * 14, 1, 5, true);
     canvas.loadFramesAlt(moveSprites, 0, 7 + canvas.character * 14, 2, 6, true);
     canvas.loadFramesAlt(moveSprites, 0, 5 + canvas.character * 14, 1, 8, true);
     canvas.loadFramesAlt(moveSprites, 0, 6 + canvas.character * 14, 1, 9, true);
     // Slots 10 and 11 are the two blink frames that drawStatus shows while frozen or stunned.
     canvas.loadFramesAlt(moveSprites, 0, 12 + canvas.character * 14, 2, 10, true);
     for (int i = 0; i < 12; i++) {
       moveSprites[i].pivotX = moveSprites[i].width / 2;
       moveSprites[i].pivotY = moveSprites[i].height / 2;
     }
     // The down-facing frames (slot 4 and its mirror 9) pivot a quarter of the way down instead of
     // at the centre.
     moveSprites[4].pivotY = moveSprites[4].height / 4;
     moveSprites[9].pivotY = moveSprites[9].height / 4;

     levelDigitSprites = new Sprite[10];
     for (int i = 0; i < 10; i++) levelDigitSprites[i] = new Sprite();
     canvas.loadFramesAlt(levelDigitSprites, 28, 0, 10, 0, false);

     timerSprites = new Sprite[1];
     timerSprites[0] = new Sprite();
     canvas.loadFramesAlt(timerSprites, 25, 12, 1, 0, false);

     comboDigitSprites = new Sprite[10];
     for (int i = 0; i < 10; i++) comboDigitSprites[i] = new Sprite();
     canvas.loadFramesAlt(comboDigitSprites, 10, 0, 10, 0, false);

     comboSprites = new Sprite[2];
     for (int i = 0; i < 2; i++) comboSprites[i] = new Sprite();
     canvas.loadFramesAlt(comboSprites, 8, 0, 2, 0, false);

     // The effect, rope and egg sprites are loaded only when demoMode is 0. drawGrid,
     // drawStatus and drawBonusEffect index effectSprites and eggSprites, so those paths assume
     // this branch ran.
     if (canvas.demoMode == 0) {
       effectSprites = new Sprite[canvas.packFrameCounts[26]];
       for (int i = 0; i < canvas.packFrameCounts[26]; i++) effectSprites[i] = new Sprite();
       canvas.loadFramesAlt(effectSprites, 26, 0, canvas.packFrameCounts[26], 0, false);
       canvas.ropeSprites = new Sprite[10];
       for (int i = 0; i < 10; i++) canvas.ropeSprites[i] = new Sprite();
       canvas.loadFramesAlt(canvas.ropeSprites, 27, 0, 10, 0, false);
       canvas.eggSprites = new Sprite[7];
       for (int i = 0; i < 7; i++) canvas.eggSprites[i] = new Sprite();
       canvas.loadFrames(canvas.eggSprites, 34, 0, 7);
     }

     score = 0;
     ticks = 0;
     // Starts from the stored best for the current gameIndex. drawScore raises it as soon as
     // score passes it.
     highScore = canvas.cells[canvas.gameIndex][0].entryScore;
     level = 1;
     clearCount = 0;
     tileTypeCount = 4;
     for (int i = 0; i < 5; i++) canvas.actionQueue[i] = 0;
     canvas.queueCount = 0;

     // Fills the board with random tiles, each cell at rest on its slot because cur equals target.
     // Runs that already match are not cleared here; findMatches picks them up on the first play
     // frame.
     grid = new Enemy2[9][8];
     marks = new int[9][8];
     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         grid[r][c] = new Enemy2();
         grid[r][c].tile = canvas.randomRange(0, tileTypeCount);
         grid[r][c].targetX = grid[r][c].curX = boardX + tileSprites[0].width * c + tileSprites[0].pivotX;
         grid[r][c].targetY = grid[r][c].curY = boardY + tileSprites[0].height * r + tileSprites[0].pivotY;
         grid[r][c].state = 0;
         grid[r][c].animFrame = 0;
         grid[r][c].speed = 7;
         grid[r][c].flashMode = 0;
         grid[r][c].groupId = 0;
         grid[r][c].bonusType = 0;
         grid[r][c].bonusKind = -1;
         grid[r][c].hold = 0;
         marks[r][c] = -1;
       }
     }
     groupSize = 0;
     groupId = 1;
     lockTicks = 41;
     matchThreshold = 5;
     currentGroup = -1;
     matchCount = 0;
     groupHits = new int[20];
     for (int i = 0; i < 20; i++) groupHits[i] = -1;
     // The cursor's home cell (row 4, column 3) is made empty, matching the cursor.col/row set
     // just below.
     grid[4][3].tile = TILE_EMPTY;

     cursor = new Enemy2();
     cursor.col = 3;
     cursor.row = 4;
     cursor.targetX = cursor.curX = boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX;
     cursor.targetY = cursor.curY = boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY;
     cursor.state = 0;
     cursor.animFrame = 0;
     cursor.bonusKind = tileSprites[0].width;
     cursor.speed = 14;
     moveCol = 0;
     moveRow = 0;
     moveDir = 1;
     moveState = 0;
     sliding = false;
     freezeTime = 0;
     frozen = false;
     stunTicks = 0;
     stunned = false;
     maxTime = 450;
     timeLeft = maxTime;
     barWidth = 158;
     barY = canvas.originY + canvas.viewHeight - 19;
     timeDecrement = 1;
     statusX = canvas.originX + canvas.boardWidth - 29;
     statusY = canvas.originY + canvas.viewHeight - 27;
     blinkTick = 0;
     combo = 0;
     comboTimer = 0;
     comboShown = false;
     comboX = boardX + boardWidth - comboSprites[1].width + 15;
     comboY = boardY + boardHeight - comboSprites[1].height + 10;
     canvas.eggActive = 0;
     canvas.eggX = 0;
     canvas.eggY = 0;
     canvas.eggTick = 0;
     effectStart = -1;
     effectIndex = -1;
     effectPending = false;
     flashStarted = false;
     bonusAwarded = false;
     unusedFlag = false;
     bonusCount = 0;
     warningShown = false;
     recoveryTicks = 0;

     if (canvas.demoMode == 0) canvas.initStart();
   }

	/**
	 * Per-frame entry for the scene, switching on canvas.state: 1 loads, 2 is the intro with
	 * extraSprites[2] centred, 3 is play, 4 shows the quit prompt, 8 records the score and leaves,
	 * and 109 shows the pause menu. States 2, 3, 4 and 109 all redraw every layer in the same
	 * order, so the board stays visible behind overlays.
	 */
	public void drawFrame(Graphics graphics) {
		switch (canvas.state) {
			case 1:
				System.gc();
				loadLayout();
				canvas.drawImageFull(graphics, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
				initGame();
				canvas.playSound(0, 0);
				canvas.state = 2;
            // No break after case 1, so the first intro frame is drawn in the same call that
            // loaded the scene.
            case 2:
				ticks++;
				// When the canvas sets redrawFlag to this value, the full background is repainted
				// once and the flag is cleared; otherwise only drawBackground runs.
				if (canvas.redrawFlag == 1048575) {
					canvas.drawImageFull(graphics, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
					canvas.redrawFlag = 0;
				}
				canvas.drawBackground(graphics, canvas.background);
				drawScore(graphics);
				drawLevel(graphics);
				drawGrid(graphics);
				drawCursor(graphics);
				drawTimeBar(graphics);
				drawStatus(graphics);
				drawCombo(graphics);
				drawBonusEffect(graphics);
				canvas.drawBlink(graphics, 2);
				canvas.drawFrame(graphics, canvas.extraSprites[2],
						canvas.originX + canvas.boardWidth / 2,
						canvas.originY + canvas.viewHeight / 2);
				if (ticks > 25) {
					ticks = 0;
					canvas.state = 3;
					canvas.playSound(0, 0);
				}
				break;
			case 3:
				ticks++;
				if (canvas.redrawFlag == 1048575) {
					canvas.drawImageFull(graphics, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
					canvas.redrawFlag = 0;
				}
				canvas.drawBackground(graphics, canvas.background);
				// Logic advances only while canvas.blinkState is 0; during a blink the board is
				// drawn frozen. beginDrop runs before input, so a moving tile under the cursor
				// takes priority over a key. The cursor and tiles move before findMatches, and
				// refillColumns fills cells that updateTiles emptied in the same frame.
				if (canvas.blinkState == 0) {
					beginDrop();
					settleTopRow();
					// Input is skipped on frames where canvas.repaintRequested is set; the flag is
					// cleared after drawing, so keys are read again next frame.
					if (!canvas.repaintRequested) handleInput();
					updateTiles();
					updateCombo();
					findMatches();
					updateLevel();
					refillColumns();
					updateTime();
					updateBonusEffect();
					updateFreeze();
					updateStun();
					checkTimeWarning();
				}
            drawScore(graphics);
				drawLevel(graphics);
				drawGrid(graphics);
				drawCursor(graphics);
				drawTimeBar(graphics);
				drawStatus(graphics);
				drawCombo(graphics);
				drawBonusEffect(graphics);
				canvas.drawBlink(graphics, 2);
				canvas.repaintRequested = false;
				break;
            
			case 4:
				if (canvas.redrawFlag == 1048575) {
					canvas.drawImageFull(graphics, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
					canvas.redrawFlag = 0;
				}
				canvas.drawBackground(graphics, canvas.background);
				drawScore(graphics);
				drawLevel(graphics);
				drawGrid(graphics);
				drawCursor(graphics);
				drawTimeBar(graphics);
				drawStatus(graphics);
				drawCombo(graphics);
				drawBonusEffect(graphics);
				canvas.drawLabel(graphics,
						"\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)",
						(byte) 3, (byte) 8);
				break;
			// Entered when updateTime runs out, among other cases; recordScore saves and frees the
			// scene before canvas.restart.
			case 8:
				recordScore();
				canvas.restart((byte) 50);
				break;
			case 109:
				if (canvas.redrawFlag == 1048575) {
					canvas.drawImageFull(graphics, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
					canvas.redrawFlag = 0;
				}
				canvas.drawBackground(graphics, canvas.background);
				drawScore(graphics);
				drawLevel(graphics);
				drawGrid(graphics);
				drawCursor(graphics);
				drawTimeBar(graphics);
				drawStatus(graphics);
				drawCombo(graphics);
				drawBonusEffect(graphics);
				canvas.handlePauseMenu((byte) 3);
				break;
		}
		// After any state, the canvas clip record is reset to the full screen.
		canvas.clipX = 0;
		canvas.clipY = 0;
		canvas.lastWidth = canvas.screenWidth;
		canvas.lastHeight = canvas.screenHeight;
	 }

	public GameScene3(CatBubbleGame canvas) {
		 this.canvas = canvas;
	 }
   
     

   
   /**
    * Draws the final board once more into canvas.screenGraphics so the buffer still shows it, then
    * drops the grid and cursor and frees each sprite group the scene loaded. The draws come first
    * because they read grid, cursor and the sprites that are cleared below.
    */
   public void releaseResources() {
     canvas.clearPending();

     drawScore(canvas.screenGraphics);
     drawLevel(canvas.screenGraphics);
     drawGrid(canvas.screenGraphics);
     drawCursor(canvas.screenGraphics);
     drawTimeBar(canvas.screenGraphics);
     drawStatus(canvas.screenGraphics);
     drawCombo(canvas.screenGraphics);
     drawBonusEffect(canvas.screenGraphics);

     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         grid[r][c] = null;
       }
     }
     grid = null;
     marks = null;
     groupHits = null;
     cursor = null;

     canvas.resetStart();
     canvas.clearFrames(tileSprites, 0, 0, 15);
     canvas.clearFrames(moveSprites, 0, 0, 12);
     canvas.clearFrames(levelDigitSprites, 0, 0, 10);
     canvas.clearFrames(canvas.ropeSprites, 0, 0, 10);
     // effectSprites, ropeSprites and eggSprites were loaded only when demoMode was 0.
     canvas.clearFrames(effectSprites, 0, 0, canvas.packFrameCounts[26]);
     canvas.clearFrames(timerSprites, 0, 0, 1);
     canvas.clearFrames(comboDigitSprites, 0, 0, 10);
     canvas.clearFrames(comboSprites, 0, 0, 2);
     canvas.clearFrames(canvas.eggSprites, 0, 0, 7);

     System.gc();
   }
   
   /**
    * Hands the result to canvas for the score table. newRecord 1 means the score reached the
    * stored best (recordScore). The month is cal.get(2)+1 because Calendar.MONTH counts from 0;
    * cal.get(5) is the day of the month.
    */
   public void recordScore() {
     Calendar cal = Calendar.getInstance();
     canvas.recordCharacter = canvas.cells[canvas.gameIndex][0].entryKey;
     if (canvas.recordCharacter < 0) canvas.recordCharacter = 0;
     canvas.recordScore = canvas.cells[canvas.gameIndex][0].entryScore;
     canvas.roundScore = score;
     canvas.roundCharacter = canvas.character;
     if (score < canvas.recordScore) canvas.newRecord = 0;
     else canvas.newRecord = 1;
     canvas.insertScore(canvas.gameIndex, canvas.roundCharacter, canvas.roundScore, cal.get(2) + 1, cal.get(5));
     canvas.score = bonusCount;
     canvas.save();
     releaseResources();
     canvas.drawResultPanel(canvas.screenGraphics, canvas.newRecord, canvas.gameIndex);
   }

   
   /**
    * Drains timeLeft by timeDecrement (1) each play frame. At 0 it switches the canvas to state 8,
    * which ends the round on the next drawFrame; with no time gained, a 450-frame maxTime lasts
    * 450 play frames.
    */
   public void updateTime()
   {
     timeLeft -= timeDecrement;
     if (timeLeft <= 0)
     {
       timeLeft = 0;
       canvas.state = 8;
     }
   }
   
   public void drawTimeBar(Graphics g)
   {
     // Percent first, then pixels, all in integer maths: timeLeft 225 of maxTime 450 gives 50, and
     // 50*158/100 gives 79 px. Because the percent is truncated, the bar shrinks in steps of about
     // 1.6 px, one timer sprite per pixel column.
     int w = timeLeft * 100 / maxTime * barWidth / 100;
     for (int i = 0; i < w; i++) {
       canvas.drawImageAt(g, timerSprites[0], barX + i, barY);
     }
     canvas.addRect(barX, barY, w, timerSprites[0].height);
   }
   
   /**
    * Shows the status icon. While frozen or stunned it blinks every 2 frames, with one badge per
    * active effect, or both side by side when both are active. When demoMode is 1 it also draws
    * the four demo arrows and nudges the one that was just used by 2 px.
    */
   public void drawStatus(Graphics g)
   {
     // When neither frozen nor stunned, the plain idle frame moveSprites[5] is drawn; otherwise
     // blinkTick alternates slots 10 and 11.
     if ((!frozen) && (!stunned)) {
       canvas.drawImageAt(g, moveSprites[5], statusX, statusY);
     } else {
       int blink = blinkTick / 2 % 2;
       canvas.drawFrame(g, moveSprites[10 + blink], statusX, statusY);
       blinkTick += 1;

       byte mode = 0;
       if ((frozen) && (stunned)) mode = 2;
       else if ((frozen) || (stunned)) {
         mode = 1;
       }
       // The badges sit above the status icon, raised by its pivotY plus half a badge's pivotX.
       // effectSprites 5/6 are drawn for stun and 7/8 for freeze, and blink picks the frame.
       int y = statusY - moveSprites[5].pivotY - effectSprites[1].pivotX / 2;
       if (mode == 1) {
         int x = statusX;
         if (stunned) canvas.drawFrame(g, effectSprites[5 + blink], x, y);
         else if (frozen) canvas.drawFrame(g, effectSprites[7 + blink], x, y);
       } else if (mode == 2) {
         int x = statusX - effectSprites[1].pivotX - 2;
         canvas.drawFrame(g, effectSprites[5 + blink], x, y);
         x += effectSprites[1].width + 2;
         canvas.drawFrame(g, effectSprites[7 + blink], x, y);
       }
     }
     if (canvas.demoMode == 1) {
       for (int i = 0; i < 4; i++) {
         int dx = 0;
         int dy = 0;
         if (arrowDir == i) { dx = 2; dy = 2; }
         canvas.drawFrame(g, canvas.edgeSprites[i], statusX + dx, statusY + dy);
       }
       if (arrowDir >= 0)
       {
         // Post-decrement: with arrowTimer set to 2 by runScript, the test sees 2, 1, 0 and then
         // -1, so the nudged arrow shows for four draws before arrowDir returns to -1.
         if (arrowTimer-- < 0) {
           arrowTimer = 0;
           arrowDir = -1;
         }
       }
     }
   }

   
   /**
    * Advances the cursor one frame. In state 0 it reads one key, taking queued keys first, applies
    * the stun reversal and starts a move; states 1 to 4 animate a move or the drop set up by
    * beginDrop and queue keys meanwhile. A blocked move returns before the last line, so
    * canvas.keyCode is kept and the same key is tried again next frame.
    */
   public void handleInput()
   {
     if (cursor.state == 0)
     {
       // Queued keys live in actionQueue[1..queueCount]. Slot 1 becomes this frame's key and the
       // rest shift down one, and a key pressed now is appended first if fewer than 4 are waiting.
       // Example: with L and R waiting and U pressed, U is appended, L becomes the key, and R and
       // U stay queued.
       if (canvas.queueCount > 0) {
         if ((canvas.keyCode != 0) && (canvas.queueCount < 5 - 1)) {
           canvas.queueCount += 1;
           canvas.actionQueue[canvas.queueCount] = canvas.keyCode;
           canvas.keyCode = 0;
         }
         canvas.keyCode = canvas.actionQueue[1];
         for (int i = 1; i < canvas.queueCount + 1; i++)
         {
           canvas.actionQueue[(i - 1)] = canvas.actionQueue[i];
         }
         canvas.queueCount -= 1;
       }
       // 眩晕状态下方向键反转
       if (stunned)
       {
         // Each numeric code is mapped to the arrow code of the opposite direction as well, so the
         // move switch below sees a single reversed code.
         switch (canvas.keyCode) {
           case -4:
           case 54:
             canvas.keyCode = -3;
             break;
           case -3:
           case 52:
             canvas.keyCode = -4;
             break;
           case -1:
           case 50:
             canvas.keyCode = -2;
             break;
           case -2:
           case 56:
             canvas.keyCode = -1;
           }
       }
       switch (canvas.keyCode) {
         // -7 opens the quit prompt (state 4), first stopping sound if it was on and recording
         // that in pendingPause; -6 opens the pause menu (state 109).
         case -7:
           if (canvas.soundEnabled == 1) {
             canvas.stopController();
             System.out.println("声音停止了");
             canvas.pendingPause = 1;
             canvas.soundEnabled = 0;
           } else {
             canvas.pendingPause = 0;
             canvas.soundEnabled = 0;
           }
           canvas.state = 4;
           canvas.selectedIndex = 1;
           canvas.keyCode = 0;
           break;
         case -6:
           canvas.state = 109;
           canvas.selectedIndex = 1;
           canvas.cursor = 0;
           canvas.keyCode = 0;
           break;

         // Right move. The neighbour must be at rest and not flashing. If it holds a revealed
         // bonus (bonusType 2), the cursor collects it: the effect is applied, eggX/eggY are set
         // for drawBonusEffect, and the cell becomes empty before the swap.
         case -4:
         case 54:
           if (cursor.col + 1 <= 7)
           {
             if (grid[cursor.row][(cursor.col + 1)].state != 0) return;
             if (grid[cursor.row][(cursor.col + 1)].flashMode == 1) return;
             if (grid[cursor.row][(cursor.col + 1)].bonusType == 2) {
               // eggX and eggY are used as the x/y position of the pickup animation
               // drawn by drawBonusEffect.
               canvas.eggX = (boardX + tileSprites[0].width * (cursor.col + 1) + tileSprites[0].pivotX);
               canvas.eggY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
               applyBonus(grid[cursor.row][(cursor.col + 1)].bonusKind);
               grid[cursor.row][(cursor.col + 1)].tile = TILE_EMPTY;
               grid[cursor.row][(cursor.col + 1)].bonusType = 0;
               grid[cursor.row][(cursor.col + 1)].bonusKind = -1;
             }
             cursor.col += 1;
             // swapCellsAnimated leaves each cell's target in place, so the neighbour's tile
             // animates in state 2 from where it was into the cursor's old cell. Meanwhile the
             // cursor animates the other way, using that tile's speed through moveCol/moveRow.
             swapCellsAnimated(cursor.col - 1, cursor.row, cursor.col, cursor.row, 2);
             cursor.targetX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
             // When canvas.character is 2 the cursor snaps at once instead of sliding.
             if (canvas.character == 2) cursor.curX = cursor.targetX;
             cursor.state = 1;
             cursor.speed = (tileSprites[0].width - tileSprites[0].width / 3);
             moveCol = (cursor.col - 1);
             moveRow = cursor.row;
             moveDir = 1;
             moveState = 1;
           }
           break;
         case -3:
         case 52:
           if (cursor.col - 1 >= 0)
           {
             if (grid[cursor.row][(cursor.col - 1)].state != 0) return;
             if (grid[cursor.row][(cursor.col - 1)].flashMode == 1) return;
             if (grid[cursor.row][(cursor.col - 1)].bonusType == 2) {
               canvas.eggX = (boardX + tileSprites[0].width * (cursor.col - 1) + tileSprites[0].pivotX);
               canvas.eggY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
               applyBonus(grid[cursor.row][(cursor.col - 1)].bonusKind);
               grid[cursor.row][(cursor.col - 1)].tile = TILE_EMPTY;
               grid[cursor.row][(cursor.col - 1)].bonusType = 0;
               grid[cursor.row][(cursor.col - 1)].bonusKind = -1;
             }
             cursor.col -= 1;
             swapCellsAnimated(cursor.col + 1, cursor.row, cursor.col, cursor.row, 2);
             cursor.targetX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
             if (canvas.character == 2) cursor.curX = cursor.targetX;
             cursor.state = 1;
             cursor.speed = (tileSprites[0].width - tileSprites[0].width / 3);
             moveCol = (cursor.col + 1);
             moveRow = cursor.row;
             moveDir = 2;
             moveState = 2;
           }
           break;
         // Down and up moves mirror the horizontal ones within rows 0-8; they leave moveDir
         // unchanged and set moveState to 4 or 3 for the pose.
         case -2:
         case 56:
           if (cursor.row + 1 <= 8)
           {
             if (grid[(cursor.row + 1)][cursor.col].state != 0) return;
             if (grid[(cursor.row + 1)][cursor.col].flashMode == 1) return;
             if (grid[(cursor.row + 1)][cursor.col].bonusType == 2) {
               canvas.eggX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
               canvas.eggY = (boardY + tileSprites[0].height * (cursor.row + 1) + tileSprites[0].pivotY);
               applyBonus(grid[(cursor.row + 1)][cursor.col].bonusKind);
               grid[(cursor.row + 1)][cursor.col].tile = TILE_EMPTY;
               grid[(cursor.row + 1)][cursor.col].bonusType = 0;
               grid[(cursor.row + 1)][cursor.col].bonusKind = -1;
             }
             cursor.row += 1;
             swapCellsAnimated(cursor.col, cursor.row - 1, cursor.col, cursor.row, 2);
             cursor.targetY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
             if (canvas.character == 2) cursor.curY = cursor.targetY;
             cursor.state = 1;
             cursor.speed = (tileSprites[0].height - tileSprites[0].height / 3);
             moveCol = cursor.col;
             moveRow = (cursor.row - 1);
             moveState = 4;
           }
           break;
         case -1:
         case 50:
           if (cursor.row - 1 >= 0)
           {
             if (grid[(cursor.row - 1)][cursor.col].state != 0) return;
             if (grid[(cursor.row - 1)][cursor.col].flashMode == 1) return;
             if (grid[(cursor.row - 1)][cursor.col].bonusType == 2) {
               canvas.eggX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
               canvas.eggY = (boardY + tileSprites[0].height * (cursor.row - 1) + tileSprites[0].pivotY);
               applyBonus(grid[(cursor.row - 1)][cursor.col].bonusKind);
               grid[(cursor.row - 1)][cursor.col].tile = TILE_EMPTY;
               grid[(cursor.row - 1)][cursor.col].bonusType = 0;
               grid[(cursor.row - 1)][cursor.col].bonusKind = -1;
             }
             cursor.row -= 1;
             swapCellsAnimated(cursor.col, cursor.row + 1, cursor.col, cursor.row, 2);
             cursor.targetY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
             if (canvas.character == 2) cursor.curY = cursor.targetY;
             cursor.state = 1;
             cursor.speed = (tileSprites[0].height - tileSprites[0].height / 3);
             moveCol = cursor.col;
             moveRow = (cursor.row + 1);
             moveState = 3;
           }
           break;
       }
       
     }
     else if (cursor.state == 1)
     {
       // State 1 steps toward the target by the swapped tile's speed, which updateTiles triples
       // each frame up to three quarters of a tile (for a 24 px tile: 7, then 21 cut to 18), so
       // tile and cursor keep pace. When frozen, the cursor moves a quarter tile per frame
       // instead; the clamps stop any overshoot.
       cursor.animFrame += 1;
       cursor.animFrame %= 2;
       if (cursor.targetX - cursor.curX < 0) {
         if (frozen) cursor.curX -= tileSprites[0].width / 4;
         else cursor.curX -= grid[moveRow][moveCol].speed;
         if (cursor.curX <= cursor.targetX) cursor.curX = cursor.targetX;
       }
       else if (cursor.targetX - cursor.curX > 0) {
         if (frozen) cursor.curX += tileSprites[0].width / 4;
         else cursor.curX += grid[moveRow][moveCol].speed;
         if (cursor.curX >= cursor.targetX) cursor.curX = cursor.targetX;

       }

       // While frozen, an upward step is fast only when sliding, that is, while the tile below
       // carries the cursor up; reaching the target ends sliding.
       if (cursor.targetY - cursor.curY < 0) {
         if (frozen) {
           if (sliding) {
             cursor.curY -= grid[moveRow][moveCol].speed;
           } else cursor.curY -= tileSprites[0].height / 4;
         }
         else
         {
           cursor.curY -= grid[moveRow][moveCol].speed;
         }
         if (cursor.curY <= cursor.targetY) {
           cursor.curY = cursor.targetY;
           sliding = false;
         }
       }
       else if (cursor.targetY - cursor.curY > 0) {
         if (frozen) cursor.curY += tileSprites[0].height / 4;
         else cursor.curY += grid[moveRow][moveCol].speed;
         if (cursor.curY >= cursor.targetY) cursor.curY = cursor.targetY;

       }

       // Back at rest: the pose returns to idle, and queued keys are replayed from the next frame.
       if ((cursor.curX == cursor.targetX) && (cursor.curY == cursor.targetY)) {
         moveState = 0;
         cursor.state = 0;
       }
       // 移动中按键先入队
       if (canvas.keyCode != 0) {
         // When 4 keys are already waiting, the newest queued key is overwritten.
         if (canvas.queueCount < 5 - 1) {
           canvas.queueCount += 1;
         }
         canvas.actionQueue[canvas.queueCount] = canvas.keyCode;
         canvas.keyCode = 0;
       }
     }
     else if (cursor.state == 2)
     {
       // State 2, set by beginDrop, means the tile below is moving. The cursor drops 10 px a frame
       // until it is within one tile height of that tile, then sits just above it; the column from
       // moveRow down is stopped at speed 0 and the cursor goes to state 3.
       if (grid[moveRow][moveCol].curY - (cursor.curY + 10) <= tileSprites[0].height)
       {
         cursor.curY = (grid[moveRow][moveCol].curY - tileSprites[0].height);
         cursor.speed = 0;
         cursor.state = 3;
         moveState = 0;
         for (int i = moveRow; i < 9; i++) {
           grid[i][moveCol].speed = 0;
         }
       } else {
         cursor.curY += 10;
       }

     }
     else if (cursor.state == 3) {
       // State 3 only waits one frame with the column stopped.
       cursor.state = 4;
     }
     else if (cursor.state == 4) {
       // State 4 restarts the column at speed 4, lifts the cursor 4 px and hands over to state 1
       // with sliding set, so the cursor rides up with the tile below.
       for (int i = moveRow; i < 9; i++) {
         grid[i][moveCol].speed = 4;
       }
       cursor.speed = (tileSprites[0].width - tileSprites[0].width / 4);
       cursor.speed = 4;
       cursor.curY -= cursor.speed;
       sliding = true;
       cursor.state = 1;
     }

     // Any key not used this frame is dropped; only the early returns above keep it.
     canvas.keyCode = 0;
   }
   
   /**
    * Starts the drop sequence when the cursor is idle, not on the bottom row, and the cell below
    * it is moving (state 1, as refillColumns sets). handleInput or runScript then carries it out
    * from state 2.
    */
   public void beginDrop()
   {
     if (cursor.state == 0)
     {
       if (cursor.row + 1 == 9) return;
       if (grid[(cursor.row + 1)][cursor.col].state != 1) return;
       moveCol = cursor.col;
       moveRow = (cursor.row + 1);
       cursor.state = 2;
       moveState = 4;
     }
   }
   
   /**
    * Picks the cursor frame from moveState and the facing: slots 0-4 when moveDir is 1, slots 5-9
    * when it is 2. A left move draws the walking frames mirrored, and animFrame, toggled during
    * state 1, alternates between the two walking frames.
    */
   public void drawCursor(Graphics g)
   {
     switch (moveState) {
       case 0:
         canvas.drawFrame(g, moveSprites[0 + (moveDir - 1) * 5], cursor.curX, cursor.curY);
         break;
       case 1:
         canvas.drawFrame(g, moveSprites[1 + cursor.animFrame + (moveDir - 1) * 5], cursor.curX, cursor.curY);
         break;
       case 2:
         canvas.drawFrameMirrored(g, moveSprites[1 + cursor.animFrame + (moveDir - 1) * 5], cursor.curX, cursor.curY);
         break;
       case 3:
         canvas.drawFrame(g, moveSprites[3 + (moveDir - 1) * 5], cursor.curX, cursor.curY);
         break;
       case 4:
         canvas.drawFrame(g, moveSprites[4 + (moveDir - 1) * 5], cursor.curX, cursor.curY);
         break;
     }

   }
   
   /**
    * Exchanges the content of two cells (tile, drawn position, animation, group and bonus fields,
    * hold) but not targetX/targetY or speed. Each cell therefore keeps its own slot, and the moved
    * content animates from where it was. Cell (c1,r1) is put in animType and (c2,r2) at rest;
    * arguments are column first, then row.
    */
   public void swapCellsAnimated(int c1, int r1, int c2, int r2, int animType)
   {
     Enemy2 tmp = new Enemy2();
     tmp.tile = grid[r1][c1].tile;
     tmp.curX = grid[r1][c1].curX;
     tmp.curY = grid[r1][c1].curY;
     tmp.targetX = grid[r1][c1].targetX;
     tmp.targetY = grid[r1][c1].targetY;
     tmp.state = grid[r1][c1].state;
     tmp.animFrame = grid[r1][c1].animFrame;
     tmp.groupId = grid[r1][c1].groupId;
     tmp.bonusType = grid[r1][c1].bonusType;
     tmp.bonusKind = grid[r1][c1].bonusKind;
     tmp.hold = grid[r1][c1].hold;
     grid[r1][c1].tile = grid[r2][c2].tile;
     grid[r1][c1].curX = grid[r2][c2].curX;
     grid[r1][c1].curY = grid[r2][c2].curY;
     grid[r1][c1].state = animType;
     grid[r1][c1].animFrame = grid[r2][c2].animFrame;
     grid[r1][c1].groupId = grid[r2][c2].groupId;
     grid[r1][c1].bonusType = grid[r2][c2].bonusType;
     grid[r1][c1].bonusKind = grid[r2][c2].bonusKind;
     grid[r1][c1].hold = grid[r2][c2].hold;
     grid[r2][c2].tile = tmp.tile;
     grid[r2][c2].curX = tmp.curX;
     grid[r2][c2].curY = tmp.curY;
     grid[r2][c2].state = 0;
     grid[r2][c2].animFrame = tmp.animFrame;
     grid[r2][c2].groupId = tmp.groupId;
     grid[r2][c2].bonusType = tmp.bonusType;
     grid[r2][c2].bonusKind = tmp.bonusKind;
     grid[r2][c2].hold = tmp.hold;
     tmp = null;
   }
   
   /**
    * Same exchange as swapCellsAnimated with state 1 for (c1,r1), except that hold is not
    * exchanged and stays with each cell. refillColumns uses it to pull a tile up into an empty
    * cell.
    */
   public void swapCells(int c1, int r1, int c2, int r2)
   {
     Enemy2 tmp = new Enemy2();
     tmp.tile = grid[r1][c1].tile;
     tmp.curX = grid[r1][c1].curX;
     tmp.curY = grid[r1][c1].curY;
     tmp.targetX = grid[r1][c1].targetX;
     tmp.targetY = grid[r1][c1].targetY;
     tmp.state = grid[r1][c1].state;
     tmp.animFrame = grid[r1][c1].animFrame;
     tmp.groupId = grid[r1][c1].groupId;
     tmp.bonusType = grid[r1][c1].bonusType;
     tmp.bonusKind = grid[r1][c1].bonusKind;
     grid[r1][c1].tile = grid[r2][c2].tile;
     grid[r1][c1].curX = grid[r2][c2].curX;
     grid[r1][c1].curY = grid[r2][c2].curY;
     grid[r1][c1].state = 1;
     grid[r1][c1].animFrame = grid[r2][c2].animFrame;
     grid[r1][c1].groupId = grid[r2][c2].groupId;
     grid[r1][c1].bonusType = grid[r2][c2].bonusType;
     grid[r1][c1].bonusKind = grid[r2][c2].bonusKind;
     grid[r2][c2].tile = tmp.tile;
     grid[r2][c2].curX = tmp.curX;
     grid[r2][c2].curY = tmp.curY;
     grid[r2][c2].state = 0;
     grid[r2][c2].animFrame = tmp.animFrame;
     grid[r2][c2].groupId = tmp.groupId;
     grid[r2][c2].bonusType = tmp.bonusType;
     grid[r2][c2].bonusKind = tmp.bonusKind;
     tmp = null;
   }
   
   /**
    * Empties only row 0 of the column and puts that cell back on its slot; called when a bonus
    * item floated above the board (bonusType 3) has arrived.
    */
   public void resetColumn(int col)
   {
     grid[0][col].tile = TILE_EMPTY;
     grid[0][col].bonusType = 0;
     grid[0][col].bonusKind = -1;
     grid[0][col].curY = (boardY + tileSprites[0].pivotY);
     grid[0][col].targetY = (boardY + tileSprites[0].pivotY);
   }
   
   /**
    * Clips to the board plus 1 px, draws each cell that is not TILE_EMPTY or type 10 according to
    * its state, then restores the clip to the play area. animFrame advances here for bonus items
    * and flashing cells, so updateTiles' end-of-flash test depends on drawGrid running every
    * frame.
    */
   public void drawGrid(Graphics g)
   {
     int clipX = boardX - 1;
     int clipY = boardY - 1;
     int clipW = boardWidth + 2;
     int clipH = boardHeight + 2;
     g.setClip(clipX, clipY, clipW, clipH);
     for (int row = 0; row < 9; row++) {
       for (int col = 0; col < 8; col++)
       {
         int type = grid[row][col].tile;
         if ((type == TILE_EMPTY) || (type == 10)) {
           continue;
         }
         int drawX = grid[row][col].curX;
         int drawY = grid[row][col].curY;
         if ((grid[row][col].bonusType == 2) || (grid[row][col].bonusType == 3))
         {
           if (grid[row][col].hold != 1)
           {
             try
             {
               // Frame 1 + kind*2, plus 0 or 1 switching every 2 draws; kind 4 (coin) uses slots 9
               // and 10. Slot 0 is the marker drawn on tiles that carry a bonus (bonusType 1).
               canvas.drawImageAt(g, effectSprites[(1 + grid[row][col].bonusKind * 2 + grid[row][col].animFrame / 2 % 2)], drawX, drawY);
             }
             catch (Exception localException1) {
             }
             
             grid[row][col].animFrame += 1;
             continue;
           }
         }
         if (grid[row][col].flashMode == 0)
         {
           if (grid[row][col].groupId == 0)
           {
             try
             {
               if ((type >= 0) && (type < tileTypeCount)) {
                 canvas.drawImageAt(g, tileSprites[type], drawX, drawY);
               }
             }
             catch (Exception localException2) {
             }
             
           }
           else
           {
             // The blink speeds up as the countdown runs out: animFrame 41 gives a period of 6
             // frames and 7 gives 1, so the tile alternates every frame at the end. The random
             // shade offsets the phase so the tiles of one group do not blink in step.
             int blinkPeriod = grid[row][col].animFrame / 8 + 1;
             if ((grid[row][col].animFrame + grid[row][col].shade) / blinkPeriod % 2 == 0) {
               canvas.drawImageAt(g, tileSprites[type], drawX, drawY);
             } else {
               canvas.drawImageAt(g, tileSprites[(type + 6)], drawX, drawY);
             }
           }
           if (grid[row][col].bonusType == 1) {
             canvas.drawImageAt(g, effectSprites[0], drawX, drawY);
           }
         }
         else if (grid[row][col].flashMode == 1)
         {
           try
           {
             int frame = grid[row][col].animFrame % 3;
             canvas.drawFrame(g, tileSprites[(12 + frame)], drawX, drawY);
           }
           catch (Exception localException3) {
           }
           grid[row][col].animFrame += 1;
         }
       }
     }
     canvas.addRect(clipX, clipY, boardWidth + 1, boardHeight + 1);
     g.setClip(canvas.originX, canvas.originY, canvas.boardWidth, canvas.viewHeight);
   }
   
   /**
    * Bonus items rise with the other tiles during refill. Once one is at rest in row 0, it becomes
    * bonusType 3 and moves one tile height above the board; updateTiles calls resetColumn on
    * arrival, which leaves the cell empty for refillColumns.
    */
   public void settleTopRow()
   {
     for (int col = 0; col < 8; col++) {
       if ((grid[0][col].state == 0) && (grid[0][col].bonusType == 2)) {
         grid[0][col].bonusType = 3;
         Enemy2 cell = grid[0][col]; cell.targetY = (cell.targetY - tileSprites[0].height);
         grid[0][col].state = 1;
       }
     }
   }

   
   /**
    * Applies a collected bonus by kind: 0 adds 50 frames of time up to maxTime, 4 counts a coin
    * and starts the pickup animation, and 1 clears every tile of one random type. 2 stuns for 30
    * play frames, which reverses the controls, and 3 freezes for 50, which slows the cursor to a
    * quarter tile per frame. effectIndex and effectPending record which effect was taken.
    */
   public void applyBonus(int kind)
   {
     switch (kind) {
       case 0:
         timeLeft += 50;
         if (timeLeft > maxTime) timeLeft = maxTime;
         effectPending = true;
         effectIndex = 21;
         break;
       case 4:
         bonusCount += 1;
         canvas.coins += 1;
         canvas.eggActive = 1;
         canvas.eggTick = 0;
         effectPending = true;
         effectIndex = 10;
         break;
       case 1:
         markTileType(canvas.randomRange(0, tileTypeCount));
         effectPending = true;
         effectIndex = 15;
         break;
       case 2:
         stunTicks = 30;
         stunned = true;
         effectPending = true;
         effectIndex = 16;
         break;
       case 3:
         freezeTime = 50;
         frozen = true;
         effectPending = true;
         effectIndex = 14;
     }
   }
   
   /**
    * Starts the clear flash on every cell of the given type that is not already flashing.
    * updateTiles removes those cells three draws later and scores them like any other clear, and a
    * marked bonus tile among them becomes a bonus item.
    */
   public void markTileType(int type)
   {
     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         if ((grid[r][c].tile == type) && (grid[r][c].flashMode != 1))
         {
           grid[r][c].animFrame = 0;
           grid[r][c].flashMode = 1;
         }
       }
     }
   }
   
   /**
    * freezeTime and stunTicks each count down one per play frame, and the effect ends when its
    * counter reaches 0.
    */
   public void updateFreeze() { if (frozen) {
       freezeTime -= 1;
       if (freezeTime <= 0) frozen = false;
     }
   }
   
   public void updateStun() {
     if (stunned) {
       stunTicks -= 1;
       if (stunTicks <= 0) stunned = false;
     }
   }

   /**
    * The per-frame board update. For each cell it moves animating cells (state 1 or 2) toward
    * their slot, settles them on arrival and runs checkCell, counts down grouped cells and starts
    * their flash at 0, and removes cells whose flash is over. Groups that a settled tile joined
    * are restarted after the scan, so each of their cells gets the full countdown.
    */
   public void updateTiles()
   {
     boolean isScore = false;
     boolean anyFlash = false;
     // removedCount counts cells removed this frame, while the clearCount field counts frames with
     // any clears for updateLevel.
     int removedCount = 0;
     
     for (int row = 0; row < 9; row++) {
       for (int col = 0; col < 8; col++)
       {
         if ((grid[row][col].state == 1) || (grid[row][col].state == 2))
         {
           if (grid[row][col].targetX - grid[row][col].curX < 0) {
             grid[row][col].curX -= grid[row][col].speed;
             if (grid[row][col].curX <= grid[row][col].targetX) grid[row][col].curX = grid[row][col].targetX; 
           }
           else if (grid[row][col].targetX - grid[row][col].curX > 0) { grid[row][col].curX += grid[row][col].speed;
             if (grid[row][col].curX >= grid[row][col].targetX) grid[row][col].curX = grid[row][col].targetX;
           }


           if (grid[row][col].targetY - grid[row][col].curY < 0) {
             grid[row][col].curY -= grid[row][col].speed;
             if (grid[row][col].curY <= grid[row][col].targetY) grid[row][col].curY = grid[row][col].targetY;
           }
           else if (grid[row][col].targetY - grid[row][col].curY > 0) {
             grid[row][col].curY += grid[row][col].speed;
             if (grid[row][col].curY >= grid[row][col].targetY) grid[row][col].curY = grid[row][col].targetY;
           }
           // Speed triples after each step and is capped at three quarters of a tile; for a 24 px
           // tile, 7 becomes 21 and is cut to 18. It goes back to 7 when the cell settles.
           Enemy2 cell = grid[row][col]; cell.speed = (cell.speed * 3);
           if (grid[row][col].speed > tileSprites[0].width - tileSprites[0].width / 4) {
             grid[row][col].speed = (tileSprites[0].width - tileSprites[0].width / 4);
           }
           if ((grid[row][col].targetX - grid[row][col].curX == 0) && (grid[row][col].targetY - grid[row][col].curY == 0)) {
             // A cell with hold set starts its clear flash on arrival instead of settling.
             if (grid[row][col].hold == 1) {
               grid[row][col].bonusType = 0;
               grid[row][col].speed = 7;
               grid[row][col].hold = 0;
               grid[row][col].animFrame = 0;
               grid[row][col].flashMode = 1;

             }
             else
             {
               grid[row][col].speed = 7;
               grid[row][col].state = 0;
               

               // Only a tile that arrives without flashing is checked against its neighbours,
               // which is how a settling tile joins an adjacent group.
               if (grid[row][col].flashMode == 0) {
                 checkCell(col, row);
               }
               // A floated bonus item that has arrived above the top edge is cleared through
               // resetColumn.
               if ((boardY > grid[row][col].curY) && (grid[row][col].bonusType == 3)) resetColumn(col);

             }
           }
         }
         

         

         // Countdown of a grouped cell; at 0 the cell starts flashing. While any cell counts down,
         // comboShown is turned on, which keeps updateCombo from resetting combo.
         if ((grid[row][col].groupId > 0) && (grid[row][col].tile != TILE_EMPTY) && (grid[row][col].flashMode == 0))
         {
           grid[row][col].animFrame -= 1;
           if (grid[row][col].animFrame <= 0) {
             grid[row][col].animFrame = 0;
             grid[row][col].flashMode = 1;
             anyFlash = true;
           }
           comboShown = true;
         }



         // The flash is over once drawGrid has pushed animFrame past 2. A plain tile becomes
         // empty; a tile with a bonus marker becomes a bonus item (tile 100, bonusType 2, kind
         // kept) that the cursor can collect. Either way it counts as one removed cell.
         if ((grid[row][col].flashMode == 1) && (grid[row][col].animFrame > 2)) {
            if (grid[row][col].bonusType == 0)
           {
             grid[row][col].tile = TILE_EMPTY;
             grid[row][col].flashMode = 0;
             grid[row][col].state = 0;
             grid[row][col].animFrame = 0;
             grid[row][col].bonusType = 0;
             grid[row][col].bonusKind = -1;
             grid[row][col].hold = 0;
           } else
           {
             grid[row][col].tile = 100;
             grid[row][col].flashMode = 0;
             grid[row][col].state = 0;
             grid[row][col].bonusType = 2;
             grid[row][col].animFrame = 0;
             grid[row][col].groupId = 0;
             grid[row][col].hold = 0;
           }
            removedCount++;
            isScore = true;
         }
       }
     }


     // Any frame with removals adds one to clearCount; three cells removed in one frame give 30
     // points and one clearCount step.
     if (isScore) {
    	 this.clearCount += 1;
       score += removedCount * 10;
     }

     if (anyFlash) flashStarted = true;

     // Restarts each group that checkCell marked this frame. This is done after the scan so cells
     // already passed in this frame are reset too.
     for (int h = 0; h < 20; h++)
     {
       if (groupHits[h] == 1) {
         resetGroup(h + 1);
         groupHits[h] = -1;
       }
     }
   }
   
   /**
    * Called when a cell settles. An ungrouped tile adopts the group of a matching idle neighbour,
    * and labelGroup spreads groups through connected matches. Any link adds 20 frames of time per
    * link up to maxTime, raises combo, adds combo*10 points and marks the group in groupHits so
    * updateTiles restarts its countdown; with combo then at 3, for example, 30 points are added.
    */
   public void checkCell(int col, int row)
   {
     currentGroup = 1;
     matchCount = 0;
     if ((col < 0) || (col >= 8)) return;
     if ((row < 0) || (row >= 9)) return;
     // Neighbours are checked up, down, left, then right. Each matching one whose group differs
     // from this cell's current group is adopted in turn, so the last one checked decides the
     // result, and both cells' countdowns restart at lockTicks.
     if (grid[row][col].groupId == 0) {
       if ((row - 1 >= 0) && (grid[(row - 1)][col].tile == grid[row][col].tile) && 
         (grid[(row - 1)][col].state == 0) && (grid[(row - 1)][col].flashMode == 0) && 
         (grid[(row - 1)][col].groupId != grid[row][col].groupId))
       {
         grid[row][col].groupId = grid[(row - 1)][col].groupId;
         grid[(row - 1)][col].animFrame = (grid[row][col].animFrame = lockTicks);
         matchCount += 1;
       }
       if ((row + 1 < 9) && (grid[(row + 1)][col].tile == grid[row][col].tile) && 
         (grid[(row + 1)][col].state == 0) && (grid[(row + 1)][col].flashMode == 0) && 
         (grid[(row + 1)][col].groupId != grid[row][col].groupId))
       {
         grid[row][col].groupId = grid[(row + 1)][col].groupId;
         grid[(row + 1)][col].animFrame = (grid[row][col].animFrame = lockTicks);
         matchCount += 1;
       }
       if ((col - 1 >= 0) && (grid[row][(col - 1)].tile == grid[row][col].tile) && 
         (grid[row][(col - 1)].state == 0) && (grid[row][(col - 1)].flashMode == 0) && 
         (grid[row][(col - 1)].groupId != grid[row][col].groupId))
       {
         grid[row][col].groupId = grid[row][(col - 1)].groupId;
         grid[row][(col - 1)].animFrame = (grid[row][col].animFrame = lockTicks);
         matchCount += 1;
       }
       if ((col + 1 < 8) && (grid[row][(col + 1)].tile == grid[row][col].tile) && 
         (grid[row][(col + 1)].state == 0) && (grid[row][(col + 1)].flashMode == 0) && 
         (grid[row][(col + 1)].groupId != grid[row][col].groupId))
       {
         grid[row][col].groupId = grid[row][(col + 1)].groupId;
         grid[row][(col + 1)].animFrame = (grid[row][col].animFrame = lockTicks);
         matchCount += 1;
       }

     }

     // Runs even if the cell is still ungrouped, since labelGroup then takes a grouped neighbour's
     // id.
     labelGroup(col, row);

     if (matchCount > 0) {
       try {
         // The catch absorbs an index outside groupHits, such as -1 when currentGroup is 0.
         groupHits[(currentGroup - 1)] = 1;
       } catch (Exception localException) {
       }
       timeLeft += matchCount * 20;
       if (timeLeft > maxTime) timeLeft = maxTime;
       bonusAwarded = true;
       combo += 1;
       if (combo > 99) combo = 99;
       score += combo * 10;

       comboTimer = 10;
     }
   }
   
   /**
    * Recursive spread from (col,row) over same-type neighbours that are at rest and not flashing.
    * An ungrouped neighbour receives currentGroup and the search continues from it; if this cell's
    * own group is 0, it takes a grouped neighbour's id and continues from there. Each link
    * restarts both countdowns and adds to matchCount, and neighbours already in currentGroup are
    * skipped, which ends the recursion.
    */
   public void labelGroup(int col, int row) {
     if ((col < 0) || (col >= 8)) return;
     if ((row < 0) || (row >= 9)) return;
     if (grid[row][col].tile == TILE_EMPTY) return;
     int type = grid[row][col].tile;
     currentGroup = grid[row][col].groupId;
     if ((row - 1 >= 0) && (grid[(row - 1)][col].tile == type) && 
       (grid[(row - 1)][col].state == 0) && (grid[(row - 1)][col].flashMode == 0) && 
       (grid[(row - 1)][col].groupId != currentGroup))
     {
       if (grid[(row - 1)][col].groupId == 0) {
         grid[(row - 1)][col].groupId = currentGroup;
         grid[row][col].animFrame = (grid[(row - 1)][col].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col, row - 1);
       }
       else if ((grid[(row - 1)][col].groupId == 0) || (currentGroup == 0)) {
         grid[row][col].groupId = (currentGroup = grid[(row - 1)][col].groupId);
         grid[row][col].animFrame = (grid[(row - 1)][col].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col, row - 1);
       }
     }
     if ((row + 1 < 9) && (grid[(row + 1)][col].tile == type) && 
       (grid[(row + 1)][col].state == 0) && (grid[(row + 1)][col].flashMode == 0) && 
       (grid[(row + 1)][col].groupId != currentGroup))
     {
       if (grid[(row + 1)][col].groupId == 0) {
         grid[(row + 1)][col].groupId = currentGroup;
         grid[row][col].animFrame = (grid[(row + 1)][col].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col, row + 1);
       }
       else if ((grid[(row + 1)][col].groupId == 0) || (currentGroup == 0)) {
         grid[row][col].groupId = (currentGroup = grid[(row + 1)][col].groupId);
         grid[row][col].animFrame = (grid[(row + 1)][col].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col, row + 1);
       }
     }
     if ((col - 1 >= 0) && (grid[row][(col - 1)].tile == type) && 
       (grid[row][(col - 1)].state == 0) && (grid[row][(col - 1)].flashMode == 0) && 
       (grid[row][(col - 1)].groupId != currentGroup))
     {
       if (grid[row][(col - 1)].groupId == 0) {
         grid[row][(col - 1)].groupId = currentGroup;
         grid[row][col].animFrame = (grid[row][(col - 1)].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col - 1, row);
       }
       else if ((grid[row][(col - 1)].groupId == 0) || (currentGroup == 0)) {
         grid[row][col].groupId = (currentGroup = grid[row][(col - 1)].groupId);
         grid[row][col].animFrame = (grid[row][(col - 1)].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col - 1, row);
       }
     }
     if ((col + 1 < 8) && (grid[row][(col + 1)].tile == type) && 
       (grid[row][(col + 1)].state == 0) && (grid[row][(col + 1)].flashMode == 0) && 
       (grid[row][(col + 1)].groupId != currentGroup))
     {
       if (grid[row][(col + 1)].groupId == 0) {
         grid[row][(col + 1)].groupId = currentGroup;
         grid[row][col].animFrame = (grid[row][(col + 1)].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col + 1, row);
       }
       else if ((grid[row][(col + 1)].groupId == 0) || (currentGroup == 0)) {
         grid[row][col].groupId = (currentGroup = grid[row][(col + 1)].groupId);
         grid[row][col].animFrame = (grid[row][(col + 1)].animFrame = lockTicks);
         matchCount += 1;
         labelGroup(col + 1, row);
       }
     }
   }
   
   /**
    * Restarts the countdown of every cell in the group and cancels any flash already begun, so a
    * group that grows clears together.
    */
   public void resetGroup(int group)
   {
     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         if (grid[r][c].groupId == group) {
           grid[r][c].animFrame = lockTicks;
           grid[r][c].flashMode = 0;
         }
       }
     }
   }
   
   /**
    * Looks for new groups among idle, non-empty, ungrouped, non-flashing tiles. Each such cell
    * starts a flood fill, and a run of at least matchThreshold cells becomes a group with a fresh
    * id, 60 frames of time up to maxTime, one more combo and combo*10 points. Marks are cleared
    * after every start cell, so a run below the threshold is counted again from each of its cells.
    */
   public void findMatches()
   {
     for (int row = 0; row < 9; row++) {
       for (int col = 0; col < 8; col++)
       {
         if ((grid[row][col].state != 0) || (grid[row][col].tile == TILE_EMPTY) || (grid[row][col].groupId != 0) || 
           (grid[row][col].flashMode != 0)) continue;
         int type = grid[row][col].tile;
         countGroup(col, row, type);
         if (groupSize >= matchThreshold) {
           assignGroupIds();
           bonusAwarded = true;
           timeLeft += 60;
           if (timeLeft > maxTime) timeLeft = maxTime;
           combo += 1;
           if (combo > 99) combo = 99;
           score += combo * 10;

           comboTimer = 10;
         }
         clearMarks();
       }
     }
   }
   
   /**
    * Four-way flood fill from (col,row) over idle, ungrouped cells of the given type; each one is
    * recorded in marks and counted in groupSize. The marks check keeps a cell from being counted
    * twice, so the recursion depth is at most the 72 cells of the board.
    */
   public void countGroup(int col, int row, int type)
   {
     if ((col < 0) || (row < 0) || (col >= 8) || (row >= 9)) return;
     if (grid[row][col].tile == type) {
       if (marks[row][col] != -1) {
         return;
       }
       if (grid[row][col].state != 0) return;
       if (grid[row][col].groupId > 0) return;
       marks[row][col] = type;
       groupSize += 1;
       countGroup(col - 1, row, type);
       countGroup(col + 1, row, type);
       countGroup(col, row - 1, type);
       countGroup(col, row + 1, type);
     }
   }
   
   public void clearMarks() {
     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         marks[r][c] = -1;
       }
     }
     groupSize = 0;
   }
   
   /**
    * Gives every marked cell the current groupId, a full countdown and a random blink phase, then
    * advances groupId, wrapping from 20 back to 1.
    */
   public void assignGroupIds()
   {
     for (int row = 0; row < 9; row++) {
       for (int col = 0; col < 8; col++) {
         if (marks[row][col] != -1) {
           grid[row][col].animFrame = lockTicks;
           grid[row][col].groupId = groupId;
           grid[row][col].shade = canvas.randomRange(0, 10);
         }
       }
     } groupId += 1;
     if (groupId > 20) groupId = 1;
   }
   
   /**
    * Fills each empty cell, column by column from the top row down. The first non-empty tile below
    * is pulled up with swapCells and animates into place; if the cursor is met first, the cursor
    * moves up instead. When only empty cells lie below, a new random tile is spawned under the
    * board and rises into place.
    */
   public void refillColumns()
   {
     for (int col = 0; col < 8; col++) {
       int pushDown = 0;
       for (int row = 0; row < 9; row++)
       {
         // The cursor's own cell is not refilled while the cursor is on it.
         if ((cursor.col != col) || (cursor.row != row))
         {
           if (grid[row][col].tile != TILE_EMPTY) continue; int r;
           for (r = row + 1; r < 9;)
           {
             // Meeting the cursor below an empty cell moves the cursor up: cursor.col/row and its
             // targets now name the upper cell and moveRow the cell below it. The break leaves r
             // below 9, so nothing is spawned.
             if ((cursor.col == col) && (cursor.row == r)) {
               swapCells(col, row, cursor.col, cursor.row);
               cursor.col = col;
               cursor.row = row;
               moveCol = cursor.col;
               moveRow = (cursor.row + 1);
               cursor.targetX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
               cursor.targetY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
               cursor.speed = (tileSprites[0].height - tileSprites[0].height / 3);
               break;
             }
             if (grid[r][col].tile == TILE_EMPTY)
             {
               r++;
             } else {
               swapCells(col, row, col, r);
               break;
             }
           }
           
           // r reaches 9 only when every cell below was empty. With rows 6-8 empty and nothing
           // below, row 6 spawns with pushDown 1, row 7 with 2 and row 8 with 3, so the three
           // start stacked under the board and keep their order as they rise.
           if (r == 9)
           {
             pushDown++;
             grid[row][col].tile = canvas.randomRange(0, tileTypeCount);
             grid[row][col].targetX = (boardX + tileSprites[0].width * col + tileSprites[0].pivotX);
             grid[row][col].targetY = (boardY + tileSprites[0].height * row + tileSprites[0].pivotY);
             grid[row][col].curX = grid[row][col].targetX;
             grid[row][col].curY = (boardY + boardHeight - tileSprites[0].pivotY + pushDown * tileSprites[0].height);
             grid[row][col].state = 1;
             grid[row][col].animFrame = 0;
             grid[row][col].groupId = 0;
             grid[row][col].flashMode = 0;
             grid[row][col].hold = 0;
             grid[row][col].speed = 7;
             // The chance of a bonus tile starts near 10% and drops by 1 point every 10 levels. It
             // applies only when demoMode is 0, which is the play mode that has effect sprites.
             if ((canvas.demoMode == 0) && 
               (canvas.randomRange(0, 100) < 10 - level / 10)) {
               grid[row][col].bonusType = 1;
               // roll runs from 0 to 100. 0-50 gives a coin (51%), 51-65 time (15%), 66-80 type clear
               // (15%), 81-90 stun (10%) and 91-100 freeze (10%).
               int roll = canvas.randomRange(0, 101);
               if ((roll >= 0) && (roll <= 50)) grid[row][col].bonusKind = 4; else
                 if ((roll >= 51) && (roll <= 65)) grid[row][col].bonusKind = 0; else
                   if ((roll >= 66) && (roll <= 80)) grid[row][col].bonusKind = 1; else
                     if ((roll >= 81) && (roll <= 90)) grid[row][col].bonusKind = 2; else
                       if ((roll >= 91) && (roll <= 100)) grid[row][col].bonusKind = 3;
             }
           }
         }
       }
     }
   }
   
   
   /**
    * Raises highScore as soon as score passes it, then draws both with the rope digit sprites.
    */
   public void drawScore(Graphics g)
   {
     if (highScore < score) {
       highScore = score;
     }
     canvas.drawDigits(g, canvas.ropeSprites, highScore, score);
   }
   
   /**
    * Every second frame with removals raises the level. The level sets the tile type count (4
    * through level 30, 5 through 60, then 6), every even level shortens maxTime by 10 down to 100,
    * and every 15th level shortens lockTicks by 2 down to 25. From the start values, maxTime
    * reaches 100 at level 70 and lockTicks reaches 25 at level 120.
    */
   public void updateLevel()
   {
     if (clearCount >= 2) {
       clearCount = 0;
       level += 1;
       if ((level >= 1) && (level <= 30)) tileTypeCount = 4; else
         if ((level >= 31) && (level <= 60)) tileTypeCount = 5; else
           if (level >= 61) tileTypeCount = 6;
       if (level % 2 == 0) {
         maxTime -= 10;
         if (maxTime <= 100) maxTime = 100;
       }
       if (level % 15 == 0) {
         lockTicks -= 2;
         if (lockTicks < 25) lockTicks = 25;
       }
     }
   }
   
   /**
    * Draws the level left to right: div starts at the highest power of ten not above it, and each
    * step takes v / div as the digit and keeps the remainder. For level 205, div 100 gives 2, then
    * 0, then 5.
    */
   public void drawLevel(Graphics g)
   {
     int x = levelX;
     int v = level;
     int div = 0;
     int digits = 0;
     if (v > 999) {
       div = 1000;
       digits = 4;
     }
     else if (v > 99) {
       div = 100;
       digits = 3;
     }
     else if (v > 9) {
       div = 10;
       digits = 2;
     } else {
       div = 1;
       digits = 1;
     }
     for (int i = 0; i < digits; i++) {
       int num = v / div;
       v %= div;
       div /= 10;
       canvas.drawFrame(g, levelDigitSprites[num], x, levelY);
       x += levelDigitSprites[0].width + 1;
     }
   }
   
   /**
    * comboShown is set by updateTiles earlier in the same frame while any group counts down. combo
    * resets only on a frame with no countdown after comboShown has lapsed; otherwise comboTimer
    * runs the badge down and turns comboShown off, and the next countdown frame turns it on again.
    */
   public void updateCombo()
   {
     if (!comboShown) { 
       combo = 0;
     }
     else {
       comboTimer -= 1;
       if (comboTimer < 0) {
         comboTimer = 0;
         comboShown = false;
       }
     }
   }
   
   /**
    * Draws the badge while comboTimer is above 0, then combo as digits: the tens digit only when
    * it is 1 to 9, the ones digit always. combo 23 shows 2 and 3; combo 7 shows only 7, in the
    * ones position.
    */
   public void drawCombo(Graphics g)
   {
     int x = 0;
     int y = 0;
     if ((comboShown) && (comboTimer > 0)) {
       canvas.drawFrame(g, comboSprites[1], comboX, comboY);
       x = comboX + comboSprites[1].width - comboSprites[0].width - 5;
       y = comboY + 3;
       canvas.drawImageAt(g, comboSprites[0], x, y);
       x = comboX + 6;
       y = comboY + 4;
       int v = combo;
       v /= 10;
       if ((v < 10) && (v > 0)) {
         canvas.drawImageAt(g, comboDigitSprites[v], x, y);
       }
       x += comboDigitSprites[0].width;
       v = combo;
       v %= 10;
       canvas.drawImageAt(g, comboDigitSprites[v], x, y);
     }
   }
   
   /**
    * Runs the pickup animation for 8 frames. canvas.eggTick is reused as the frame counter that
    * indexes the egg offset tables.
    */
   public void updateBonusEffect()
   {
     if (canvas.eggActive > 0) {
       canvas.eggTick += 1;
       if (canvas.eggTick >= 8) {
         canvas.eggActive = 0;
       }
     }
   }
   
   /**
    * Draws the pickup animation at eggX/eggY, taking each tick's frame from canvas.eggFrames and
    * its vertical offset from canvas.eggRise. updateBonusEffect stops the animation when eggTick
    * reaches 8, so the drawn index stays below 8.
    */
   public void drawBonusEffect(Graphics g)
   {
     if (canvas.eggActive > 0) {
       canvas.drawFrame(g, canvas.eggSprites[canvas.eggFrames[canvas.eggTick]], canvas.eggX, canvas.eggY + canvas.eggRise[canvas.eggTick]);
     }
   }
   
   /**
    * Warns once when timeLeft drops below 20% of maxTime and re-arms only after timeLeft has
    * stayed at or above 70% for more than 200 frames in a row, playing a sound then. The
    * percentages use maxTime/10 first, so for 450 the thresholds are 90 and 315.
    */
   public void checkTimeWarning()
   {
     int low = maxTime / 10 * 2;
     int high = maxTime / 10 * 7;
     
     if ((warningShown) && (timeLeft >= high)) {
       recoveryTicks += 1;
     }
     else {
       recoveryTicks = 0;
     }
     
     if ((!warningShown) && (timeLeft < low)) {
       recoveryTicks = 0;
       warningShown = true;

       canvas.startBlink(3);
     } else if ((warningShown) && (timeLeft >= high) && (recoveryTicks > 200)) {
       warningShown = false;
       canvas.playSound(0, 0);
     }
   }

   /**
    * Runs the demo, switching on canvas.demoState: 1 loads the same layout and board as play, puts
    * in the fixed demo board, loads the four arrow sprites and falls through into 2. Each demo
    * frame runs only the board steps and draws level, grid, cursor, time bar and arrows. Time,
    * combo, level and bonus updates do not run, so the time bar stays full.
    */
   public void drawDemo(Graphics graphics) {
	        switch (canvas.demoState) {
	            case 1:
	                System.gc();
	                loadLayout();
	                progressMarker = "222222222222222";
	                canvas.drawImageFull(graphics, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
	                progressMarker = "3333333333333";
	                initGame();
	                resetDemo();
	                progressMarker = "444444444444444";
	                canvas.edgeSprites = new Sprite[4];
	                for (int i = 0; i < 4; i++) canvas.edgeSprites[i] = new Sprite();
	                canvas.loadFramesAlt(canvas.edgeSprites, 22, 8, 4, 0, false);
	                progressMarker = "5555555555";
	                canvas.demoState = 2;
	                arrowDir = -1;
	                arrowTimer = 0;
	                progressMarker = "66666666666666";
	            case 2:
	                ticks++;
	                if (canvas.redrawFlag == 1048575){
	                    canvas.drawImageFull(graphics,canvas.background,0, 0,canvas.screenWidth, canvas.screenHeight);
	                    canvas.redrawFlag = 0;
	                }
	                beginDrop();
	                runScript();
	                updateTiles();
	                findMatches();
	                refillColumns();
	                drawLevel(graphics);
	                drawGrid(graphics);
	                drawCursor(graphics);
	                drawTimeBar(graphics);
	                drawStatus(graphics);
	                break;
	            default:
	                break;
	        }
	    }

   
   /**
    * Puts the board back to initialLayout with every cell at rest and the cursor on the empty cell
    * at row 6, column 2; the script restarts at its first move after a 10-frame wait. runScript
    * calls it again after the 16th move, so the demo loops.
    */
   public void resetDemo()
   {
     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         grid[r][c].tile = initialLayout[r][c];
         grid[r][c].targetX = (grid[r][c].curX = boardX + tileSprites[0].width * c + tileSprites[0].pivotX);
         grid[r][c].targetY = (grid[r][c].curY = boardY + tileSprites[0].height * r + tileSprites[0].pivotY);
         grid[r][c].state = 0;
         grid[r][c].animFrame = 0;
         grid[r][c].speed = 7;
         grid[r][c].flashMode = 0;
         grid[r][c].bonusType = 0;
         grid[r][c].bonusKind = -1;
         grid[r][c].hold = 0;
         grid[r][c].groupId = 0;
         grid[r][c].shade = 0;
         marks[r][c] = -1;
       }
     }
     grid[6][2].tile = TILE_EMPTY;

     cursor.col = 2;
     cursor.row = 6;
     cursor.targetX = (cursor.curX = boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
     cursor.targetY = (cursor.curY = boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
     cursor.state = 0;
     cursor.animFrame = 0;
     cursor.bonusKind = tileSprites[0].width;
     cursor.speed = 14;
     moveCol = 0;
     moveRow = 0;
     moveDir = 1;
     moveState = 0;
     sliding = false;
     for (int i = 0; i < 20; i++) groupHits[i] = -1;
     timeLeft = maxTime;
     scriptIndex = 0;
     scriptDelay = 10;
   }
   
   // 演示模式：按预设步骤自动移动
   public void runScript()
   {
     // Drives the cursor in the demo the way handleInput does for keys. While the cursor is
     // moving, it runs the same motion states without freeze handling or key queueing. Once idle,
     // it waits scriptDelay frames, then performs the next scriptMoves entry with the same checks
     // and swaps as a key press, without bonus pickup, and lights the matching arrow.
     if (cursor.state != 0)
     {
       if (cursor.state == 1) {
         cursor.animFrame += 1;
         cursor.animFrame %= 2;
         if (cursor.targetX - cursor.curX < 0) {
           cursor.curX -= grid[moveRow][moveCol].speed;
           if (cursor.curX <= cursor.targetX) cursor.curX = cursor.targetX; 
         }
         else if (cursor.targetX - cursor.curX > 0) { cursor.curX += grid[moveRow][moveCol].speed;
           if (cursor.curX >= cursor.targetX) cursor.curX = cursor.targetX; 
         }
         if (cursor.targetY - cursor.curY < 0) {
           cursor.curY -= grid[moveRow][moveCol].speed;
           if (cursor.curY <= cursor.targetY) {
             cursor.curY = cursor.targetY;
             sliding = false;
           }
         }
         else if (cursor.targetY - cursor.curY > 0) {
           cursor.curY += grid[moveRow][moveCol].speed;
           if (cursor.curY >= cursor.targetY) cursor.curY = cursor.targetY;
         }
         if ((cursor.curX == cursor.targetX) && (cursor.curY == cursor.targetY)) {
           moveState = 0;
           cursor.state = 0;
         }
       }
       else if (cursor.state == 2)
       {
         if (grid[moveRow][moveCol].curY - (cursor.curY + 10) <= tileSprites[0].height) {
           cursor.curY = (grid[moveRow][moveCol].curY - tileSprites[0].height);
           cursor.speed = 0;
           cursor.state = 3;
           moveState = 0;
           for (int i = moveRow; i < 9; i++) {
             grid[i][moveCol].speed = 0;
           }
         }
         else {
           cursor.curY += 10;
         }
       }
       else if (cursor.state == 3)
       {
         cursor.state = 4;
       } else if (cursor.state == 4) {
         for (int i = moveRow; i < 9; i++) {
           grid[i][moveCol].speed = 4;
         }
         cursor.speed = (tileSprites[0].width - tileSprites[0].width / 4);
         cursor.speed = 4;
         cursor.curY -= cursor.speed;
         sliding = true;
         cursor.state = 1;
       }
       return;
     }
     scriptDelay -= 1;
     if (scriptDelay > 0) {
       return;
     }
     // After the last entry, scriptIndex is 16, and the board and script restart once the final
     // 40-frame wait ends.
     if (scriptIndex == 16) {
       resetDemo();
       return;
     }
     // arrowTimer is set before the move is tried. If the neighbour is busy, the method returns
     // without advancing scriptIndex, and since scriptDelay is already at or below 0, the same
     // move is retried on the next idle frame.
     arrowTimer = 2;
     switch (scriptMoves[scriptIndex]) {


       case -4:
         if (cursor.col + 1 <= 7)
         {
           if (grid[cursor.row][(cursor.col + 1)].state != 0) return;
           if (grid[cursor.row][(cursor.col + 1)].flashMode == 1) return;
           cursor.col += 1;
           swapCellsAnimated(cursor.col - 1, cursor.row, cursor.col, cursor.row, 2);
           cursor.targetX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
           cursor.state = 1;
           cursor.speed = (tileSprites[0].width - tileSprites[0].width / 3);
           moveCol = (cursor.col - 1);
           moveRow = cursor.row;
           moveDir = 1;
           moveState = 1;
           arrowDir = 2;
         }
         break;
       case -3:
         if (cursor.col - 1 >= 0)
         {
           if (grid[cursor.row][(cursor.col - 1)].state != 0) return;
           if (grid[cursor.row][(cursor.col - 1)].flashMode == 1) return;
           cursor.col -= 1;
           swapCellsAnimated(cursor.col + 1, cursor.row, cursor.col, cursor.row, 2);
           cursor.targetX = (boardX + tileSprites[0].width * cursor.col + tileSprites[0].pivotX);
           cursor.state = 1;
           cursor.speed = (tileSprites[0].width - tileSprites[0].width / 3);
           moveCol = (cursor.col + 1);
           moveRow = cursor.row;
           moveDir = 2;
           moveState = 2;
           arrowDir = 0;
         }
         break;
       case -2:
         if (cursor.row + 1 <= 8)
         {
           if (grid[(cursor.row + 1)][cursor.col].state != 0) return;
           if (grid[(cursor.row + 1)][cursor.col].flashMode == 1) return;
           cursor.row += 1;
           swapCellsAnimated(cursor.col, cursor.row - 1, cursor.col, cursor.row, 2);
           cursor.targetY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
           cursor.state = 1;
           cursor.speed = (tileSprites[0].height - tileSprites[0].height / 3);
           moveCol = cursor.col;
           moveRow = (cursor.row - 1);
           moveState = 4;
           arrowDir = 3;
         }
         break;
       case -1:
         if (cursor.row - 1 >= 0)
         {
           if (grid[(cursor.row - 1)][cursor.col].state != 0) return;
           if (grid[(cursor.row - 1)][cursor.col].flashMode == 1) return;
           cursor.row -= 1;
           swapCellsAnimated(cursor.col, cursor.row + 1, cursor.col, cursor.row, 2);
           cursor.targetY = (boardY + tileSprites[0].height * cursor.row + tileSprites[0].pivotY);
           cursor.state = 1;
           cursor.speed = (tileSprites[0].height - tileSprites[0].height / 3);
           moveCol = cursor.col;
           moveRow = (cursor.row + 1);
           moveState = 3;
           arrowDir = 1;
         }
         break;
     }
     
     // Scripted moves are 2 idle frames apart, except after the second move, which waits lockTicks
     // minus 5 (36 at the start), and the last, which waits 40.
     scriptDelay = 2;
     scriptIndex += 1;
     if (scriptIndex == 2) scriptDelay = (lockTicks - 5);
     else if (scriptIndex == 16) { scriptDelay = 40;
     }
   }
   
   /**
    * Releases the board, the cursor and the sprites loaded for the demo, including the four arrow
    * sprites in canvas.edgeSprites, which releaseResources does not free.
    */
   public void freeBoard()
   {
     for (int r = 0; r < 9; r++) {
       for (int c = 0; c < 8; c++) {
         grid[r][c] = null;
       }
     }
     grid = null;
     marks = null;
     groupHits = null;
     cursor = null;
     canvas.clearFrames(tileSprites, 0, 0, 15);
     canvas.clearFrames(moveSprites, 0, 0, 12);
     canvas.clearFrames(levelDigitSprites, 0, 0, 10);
     canvas.clearFrames(timerSprites, 0, 0, 1);
     canvas.clearFrames(comboDigitSprites, 0, 0, 10);
     canvas.clearFrames(comboSprites, 0, 0, 2);
     canvas.clearFrames(canvas.edgeSprites, 0, 0, 4);
   }
}
