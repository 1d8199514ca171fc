/*
 * Runs one gameplay screen of a tile shooter on a board of 7 columns by 10 rows, where row 0 is at
 * the top and tiles are pulled toward it. render is called once per frame and dispatches on
 * game.state: state 1 builds the HUD and the level, state 2 plays a short intro, and state 3 runs
 * the update chain and then draws. The other states draw a frozen board under a prompt, a menu or
 * a banner. Shots leave from the lower right, fly left to a snapped target column, then rise until
 * they meet a tile and join the board. Same-kind groups of three or more are marked and removed,
 * feeding the score, the chain count and a gauge that turns queued tiles into bonus tiles. Board
 * tiles, the five-slot queue and a ring of five shots are Enemy2 objects whose state, markState,
 * timer and home coordinates carry all animation between frames, and renderDemo replays a fixed
 * board through the same methods.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Gameplay screen: tile board, shot queue, launcher, gauge, combo counter,
// stage-clear banner and a scripted demo board.
class PlayScreen {
    CatBubbleGame game;
    public static final int MAX_ANIM = 200;
    public int frameCount;                  // frames since the last board shift
    public int score;
    /**
     * Best score for this stage. initLevel loads it from the stage record, and drawHiscore raises
     * it to score whenever the run passes it.
     */
    public int hiScore;
    /**
     * Set to 1 when a shot is fired, and back to 0 only in initLevel.
     */
    public int shotFired;
    public static final int COLS = 7;
    public static final int ROWS = 10;
    public static final int EMPTY = -1;
    public Enemy2[][] cells = (Enemy2[][]) null;    // [row][col]
    public int[][] flooded = (int[][]) null;        // scratch map for the flood fill
    public int floodCount;                  // tiles reached by the current flood fill
    /**
     * Board rectangle in screen pixels, computed by buildHud. Every column or row conversion in
     * this class divides the offset from boardX or boardY by the tile sprite width or height.
     */
    public int boardX;
    public int boardY;
    public int boardW;
    public int boardH;
    public static final int LAST_COL = 6;
    /**
     * Number of ordinary tile kinds. Random kinds come from randomRange(0, tileKinds - 1); above
     * level 40 the upper bound becomes tileKinds itself, which adds kind 5.
     */
    public int tileKinds;
    /**
     * Starts at 1 and rises by one for every third cleared group. It shortens the shift interval
     * in maybeShift and unlocks the extra kind and the special kind in shiftBoard.
     */
    public int level;
    public int levelTick;                   // cleared groups since the last level step
    public static final int PREVIEW_COUNT = 5;
    public Enemy2[] queue = null;           // queued tiles; queue[0] is loaded next
    /**
     * Rectangle of the next-tile panel, set in buildHud. The queue slots and the launch point are
     * centred horizontally in it.
     */
    public int nextX;
    public int nextY;
    public int nextW;
    public int nextH;
    public int spawnPhase;                  // 1 while the queue moves down one slot
    /**
     * Vertical distance between queue slots, equal to the tile height plus 6. It is also the
     * distance each slot moves down during a reload.
     */
    public int spawnStep;
    /**
     * Current slide speed of the queue in pixels per frame. It starts at 4 and grows by 3 for each
     * frame of a reload.
     */
    public int spawnSpeed;
    public static final int ANIM_FRAMES = 30;
    public static final int SLIDE_MAX = 18;
    public static final int CHAIN_LEN = 5;
    /**
     * A shot's markState holds its snapped target x rather than a mark flag. State 1 flies left,
     * state 2 rises and state 3 settles the shot into the board.
     */
    public Enemy2[] shots = null;           // shots in flight
    /**
     * Ring index of the shot slot that the next reload fills. handleInput advances it right after
     * firing.
     */
    public int shotIndex;
    public int shotsInFlight;               // shots currently in flight
    /**
     * Launch position of every new shot: centred horizontally in the next panel and level with the
     * bottom edge of the board.
     */
    public int startX;
    public int startY;
    public int aimState;                    // 0 idle, 1 aiming, 2 firing, 3 waiting for reload
    public int shelfX;
    public int shelfY;
    public int shelfW;
    public int shelfH;
    public int aimOffset;                   // aim offset from the right edge, in pixels
    public int dropOffset;
    /**
     * Pixels added to aimOffset on each aiming frame: one third of a tile width.
     */
    public int aimStep;
    public int aimDivisor;
    public static final int HUD_H = 152;
    public static final int HUD_W = 145;
    public static final int COMBO_MAX = 75;
    /**
     * Filled by 3 for each removed tile, up to 75. At 75 the next queued tile becomes a bonus tile
     * and the gauge restarts at 0.
     */
    public int gauge;
    public int gaugeX;
    public int gaugeY;
    public static final int MODE_NORMAL = 1;
    public static final int MODE_HARD = 2;
    public static final int MODE_EXTRA = 3;
    /**
     * Row blast geometry. The two heads start at the bonus tile's x and move apart by slideStep
     * pixels per frame along slideRow, drawn at slideY.
     */
    public int slideY;
    public int slideLeftX;
    public int slideRightX;
    public int slideRow;
    public int slideStep;
    public int slideTick;
    public boolean slideActive;             // a row blast is sweeping left and right
    public boolean leftDone;
    public boolean rightDone;
    public static final int SPECIAL_KIND = 20;
    public Vector pending = null;           // detached special tiles falling through the board
    /**
     * Zero point of the aim marker, the right edge of the board; aimOffset is subtracted from it.
     */
    public int cursorX;
    public int cursorTargetX;
    public int cursorY;
    /**
     * Index into cursorImages: 0 while ready, 1 from firing until the reload loads the next shot.
     */
    public int launcherFrame;
    public int launcherX;
    public int launcherY;
    /**
     * Raised by each cleared group and by each tile hit by a blast, an explosion or a dropping
     * special tile. Each such hit also adds chainCount * 10 points, and maybeShift resets it.
     */
    public int chainCount;
    public int chainFlash;                  // frames left to show the combo counter
    public int comboX;
    public int comboY;
    /**
     * Board cell where the last shot settled, or -1 once a group has been cleared.
     */
    public int lastCol;
    public int lastRow;
    public boolean wasFalling;
    public boolean shotLanded;              // a shot has landed since the last cleared group
    public int starsCleared;                // star tiles cleared this run
    public Sprite[] tileImages = null;
    public Sprite[] cursorImages = null;
    public Sprite[] barImages = null;
    public Sprite[] markerImages = null;
    public Sprite[] gemImages = null;
    public Sprite[] slideImages = null;
    public Sprite[] comboImages = null;
    public Sprite[] numberImages = null;
    public int tileCount;                   // tiles resting on the board
    public boolean warned;                  // alarm sound playing because the board is nearly full
    /**
     * Origin and frame counter of the stage-clear banner, set in checkStageClear and used by
     * drawClear.
     */
    int clearX;
    int clearY;
    int clearTick;
    /**
     * Switch for the demo hand sprite. It is positive while the demo aims, which draws the sprite
     * 3 pixels lower.
     */
    public int arrowFlag;
    // demo board, row by row from the top (-1 = empty)
    public static final int[][] DEMO_BOARD = {
    {0, 1, 1, 3, 3, 0, 1},
    {2, 2, 0, 1, 2, 3, 2},
    {1, 0, 3, 0, 1, 3, 1},
    {0, 1, 2, 3, 2, 0, 2},
    {3, 3, 1, 0, 1, 3, 0},
    {1, 2, 2, -1, -1, 2, -1},
    {1, 0, 3, -1, -1, 2, -1},
    {0, -1, 1, -1, -1, 1, -1},
    {-1, -1, -1, -1, -1, -1, -1},
    {-1, -1, -1, -1, -1, -1, -1}};
    public static final int[] DEMO_QUEUE = {2, 1, 3, 3, 0};    // demo queue contents
    public static final int[] DEMO_TARGETS = {1, 4, 1, 0};     // demo target columns
    /**
     * Index into DEMO_TARGETS of the next scripted shot. After four shots the demo board resets.
     */
    public int pathIndex;
    /**
     * Frames left before the demo starts aiming again. It counts down only while the demo is idle.
     */
    public int pathTimer;

    public PlayScreen(CatBubbleGame owner) {
        game = owner;
    }

    /**
     * Every drawing state calls the same draw methods in the same order, so the layers always
     * stack the same way: board, falling specials, blast heads, queue, launcher and marker, shots,
     * gauge, combo counter, then the star pop-up.
     */
    public void render(Graphics g) {
        switch (game.state) {
            case 1:
                System.gc();
                buildHud();
                initLevel();
                // Drops any key press carried over from the previous screen, so it neither fires
                // nor opens a prompt on the first play frame.
                game.keyCode = 0;
                game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                game.state = 2;
                // falls through
            case 2:
                // Intro frames draw the board without any update, under a sprite at the view
                // centre. After 26 frames (frameCount passes 25) play starts in state 3, and
                // frameCount is reset so the first board shift is not brought forward.
                frameCount++;
                // A redrawFlag equal to this value asks for one full-screen background repaint.
                // resetDemoBoard sets it, and the flag is cleared right after the repaint.
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawHiscore(g);
                drawBoard(g);
                drawPending(g);
                drawSlide(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawGauge(g);
                drawCombo(g);
                drawPopup(g);
                game.drawBlink(g, 2);
                game.drawFrame(g, game.extraSprites[2], CatBubbleGame.originX + CatBubbleGame.boardWidth / 2, CatBubbleGame.originY + CatBubbleGame.viewHeight / 2);
                if (frameCount > 25) {
                    frameCount = 0;
                    game.state = 3;
                    game.playSound(0, 0);
                }
                break;
            case 3:
                frameCount++;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                // The update chain runs only while no blink is in progress. Drawing continues
                // either way, so the board freezes in view instead of disappearing.
                if (game.blinkState == 0) {
                    // maybeShift runs first, so a new top row is in place before the input and
                    // landing tests read the board.
                    maybeShift();
                    // Input is skipped in a frame that starts with repaintRequested set. The flag
                    // is cleared at the end of every play frame.
                    if (!game.repaintRequested) {
                        handleInput();
                    }
                    // checkTriggers runs before updateSlide, so a blast started by a settled bonus
                    // tile sweeps in the same frame. Both run before resolveMatches, which removes
                    // the tiles they mark over the following frames.
                    checkTriggers();
                    updateSlide();
                    resolveMatches();
                    // advanceSpawn runs before moveBlocks, so a shot loaded by a finished reload
                    // is already in its slot when the shots are stepped.
                    advanceSpawn();
                    moveBlocks();
                    // queueFalling detaches specials before updatePending moves them.
                    // compactColumns then closes the gaps left by removal and detachment in the
                    // same frame.
                    queueFalling();
                    updatePending();
                    compactColumns();
                    // checkGroups runs after compactColumns. Tiles that compactColumns has just
                    // set moving have state 2 and are skipped until they settle, so groups form
                    // only from resting tiles.
                    checkGroups();
                    tickCombo();
                    updateWarning();
                    // Game over and stage clear are checked last, against the board as this frame
                    // left it. Both only change game.state, so the frame is still drawn.
                    checkGameOver();
                    checkStageClear();
                }
                drawHiscore(g);
                drawBoard(g);
                drawPending(g);
                drawSlide(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawGauge(g);
                drawCombo(g);
                drawPopup(g);
                game.drawBlink(g, 2);
                game.repaintRequested = false;
                break;
            // Quit prompt: the board is drawn without updates under a two-line label.
            case 4:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawHiscore(g);
                drawBoard(g);
                drawPending(g);
                drawSlide(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawGauge(g);
                drawCombo(g);
                drawPopup(g);
                game.drawLabel(g, "\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)", (byte) 3, (byte) 8);
                break;
            // Stage-clear banner: the board stays frozen while drawClear blinks the icons, adds
            // the bonus and returns to state 3.
            case 5:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawHiscore(g);
                drawBoard(g);
                drawPending(g);
                drawSlide(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawGauge(g);
                drawCombo(g);
                drawPopup(g);
                drawClear(g);
                break;
            // End of run. saveProgress records the score and frees this screen's arrays before
            // game.restart is called, so nothing may touch the board after this point.
            case 8:
                saveProgress();
                game.restart((byte) 50);
                break;
            // Pause menu: the frozen board is drawn first, and game.handlePauseMenu is called
            // after it, so its output lies over the board.
            case 109:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawHiscore(g);
                drawBoard(g);
                drawPending(g);
                drawSlide(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawGauge(g);
                drawCombo(g);
                drawPopup(g);
                game.handlePauseMenu((byte) 3);
                break;
            default:
                break;
        }
        // Each frame ends by resetting the clip bookkeeping in game to the full screen.
        game.clipX = 0;
        game.clipY = 0;
        game.lastWidth = CatBubbleGame.screenWidth;
        game.lastHeight = CatBubbleGame.screenHeight;
    }

    /**
     * Paints one last full frame into game.screenGraphics, then drops every board, queue and shot
     * object and the play sprite sets, and finally calls System.gc. Afterwards the screen's arrays
     * are null, so no update or draw method may be called until initLevel runs again.
     */
    public void release() {
        game.clearPending();
        drawHiscore(game.screenGraphics);
        drawBoard(game.screenGraphics);
        drawPending(game.screenGraphics);
        drawSlide(game.screenGraphics);
        drawNext(game.screenGraphics);
        drawCursor(game.screenGraphics);
        drawBlocks(game.screenGraphics);
        drawGauge(game.screenGraphics);
        drawCombo(game.screenGraphics);
        drawPopup(game.screenGraphics);
        // The loops cover the full 11 by 8 allocation, including the spare row and column beyond
        // the 10 by 7 play area.
        for (int i = 0; i < 11; i++) {
            for (int i2 = 0; i2 < 8; i2++) {
                cells[i][i2] = null;
            }
        }
        for (int i3 = 0; i3 < PREVIEW_COUNT; i3++) {
            queue[i3] = null;
        }
        for (int i4 = 0; i4 < 5; i4++) {
            shots[i4] = null;
        }
        pending.removeAllElements();
        pending = null;
        cells = (Enemy2[][]) null;
        flooded = (int[][]) null;
        queue = null;
        shots = null;
        game.resetStart();
        game.clearFrames(tileImages, 0, 0, 15);
        game.clearFrames(cursorImages, 0, 0, 2);
        game.clearFrames(barImages, 0, 0, 1);
        game.clearFrames(markerImages, 0, 0, 2);
        game.clearFrames(gemImages, 0, 0, 7);
        game.clearFrames(slideImages, 0, 0, 5);
        game.clearFrames(game.ropeSprites, 0, 0, 10);
        game.clearFrames(numberImages, 0, 0, 10);
        game.clearFrames(comboImages, 0, 0, 2);
        game.clearFrames(game.eggSprites, 0, 0, 7);
        game.clearFrames(game.iconSprites, 0, 0, 2);
        System.gc();
    }

    /**
     * Copies the stage record and this run into game's round fields, inserts the score with
     * today's month and day, and saves. It then frees the screen and draws the result panel over
     * the last frame that release paints.
     */
    public void saveProgress() {
        Calendar calendar = Calendar.getInstance();
        // A negative entryKey in the stage record is stored as character 0.
        game.recordCharacter = game.cells[game.gameIndex][0].entryKey;
        if (game.recordCharacter < 0) {
            game.recordCharacter = 0;
        }
        game.recordScore = game.cells[game.gameIndex][0].entryScore;
        game.roundScore = score;
        game.roundCharacter = game.character;
        // newRecord 1 means the run reached the stage target read from the stage record.
        if (score < game.recordScore) {
            game.newRecord = 0;
        } else {
            game.newRecord = 1;
        }
        // Calendar.MONTH counts from 0, which is why 1 is added.
        game.insertScore(game.gameIndex, game.roundCharacter, game.roundScore, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // game.score receives the number of star tiles cleared in this run, not the points.
        game.score = starsCleared;
        game.save();
        // release must run before drawResultPanel. It paints the final board into screenGraphics,
        // and the panel is then drawn on top of it.
        release();
        game.drawResultPanel(game.screenGraphics, game.newRecord, game.gameIndex);
    }

    /**
     * Paints the static frame once into game.screenGraphics: a top strip of box pieces, the board
     * gradient, the next-tile panel and the gauge column. It also sets boardX/Y/W/H, nextX/Y/W/H
     * and gaugeX/Y, which initLevel and every later method rely on, so it has to run before
     * initLevel. The HUD sprites are freed at the end because only this one paint needs them.
     */
    public void buildHud() {
        game.screenGraphics.setColor(2302755);
        game.screenGraphics.fillRect(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        game.boxSprites = new Sprite[6];
        for (int i = 0; i < 6; i++) {
            game.boxSprites[i] = new Sprite();
        }
        game.loadFramesAlt(game.boxSprites, 13, 1, 6, 0, false);
        Sprite[] hudPieces = new Sprite[5];
        for (int i2 = 0; i2 < 5; i2++) {
            hudPieces[i2] = new Sprite();
        }
        game.loadFramesAlt(hudPieces, 31, 0, 5, 0, false);
        int stripX = CatBubbleGame.originX;
        // Number of middle pieces that fit between the two end caps. One more is drawn than fits
        // so the strip leaves no gap, and the right cap, drawn last at the right edge, covers any
        // overlap. Example: a width of 176 with 8-pixel caps and a 16-pixel middle gives 10, so 11
        // middle pieces are drawn.
        int middlePieces = (CatBubbleGame.screenWidth - game.boxSprites[0].width - game.boxSprites[2].width) / game.boxSprites[1].width;
        game.drawFrame(game.screenGraphics, game.boxSprites[0], stripX, CatBubbleGame.originY);
        int pieceX = stripX + game.boxSprites[0].width;
        for (int i5 = 0; i5 < middlePieces + 1; i5++) {
            game.drawFrame(game.screenGraphics, game.boxSprites[1], pieceX, CatBubbleGame.originY);
            pieceX += game.boxSprites[1].width;
        }
        game.drawFrame(game.screenGraphics, game.boxSprites[2], CatBubbleGame.screenWidth - game.boxSprites[2].width, CatBubbleGame.originY);
        // The two top labels are left out in demo mode.
        if (game.demoMode == 0) {
            game.drawFrame(game.screenGraphics, game.boxSprites[3], CatBubbleGame.originX + 10, CatBubbleGame.originY + 5);
            game.drawFrame(game.screenGraphics, game.boxSprites[4], CatBubbleGame.originX + 102, CatBubbleGame.originY + 5);
        }
        boardX = CatBubbleGame.originX;
        // The board starts one pixel above the strip's bottom edge, and boardH adds that pixel
        // back, so the board still ends at originY + viewHeight.
        boardY = CatBubbleGame.originY + game.boxSprites[0].height - 1;
        // The board width excludes the next panel and the gauge column on the right.
        boardW = CatBubbleGame.boardWidth - hudPieces[1].width - hudPieces[3].width;
        boardH = CatBubbleGame.viewHeight - game.boxSprites[0].height + 1;
        // vertical colour gradient behind the board, stepped every 5 lines
        int gradientSteps = boardH / 5;
        int red = 33;
        int green = 47;
        int blue = 117;
        // Per-step change of each colour component, from (33, 47, 117) at the top toward (95, 161,
        // 214). Integer division truncates, so the bottom colour stops short of the target. With
        // boardH 150 there are 30 steps, and red rises by 2 per step to end at 93.
        int redStep = (95 - red) / gradientSteps;
        int greenStep = (161 - green) / gradientSteps;
        int blueStep = (214 - blue) / gradientSteps;
        for (int i13 = 0; i13 < boardH; i13++) {
            // Each component is masked to a byte before the three are packed into one RGB int.
            game.screenGraphics.setColor((red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff);
            // The lines run the full boardWidth, under the panel and the gauge as well, which are
            // drawn over them afterwards.
            game.screenGraphics.drawLine(boardX, boardY + i13, boardX + CatBubbleGame.boardWidth, boardY + i13);
            if (i13 % 5 == 0) {
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
        }
        int i14 = CatBubbleGame.originX;
        game.drawFrame(game.screenGraphics, hudPieces[0], i14, CatBubbleGame.originY + CatBubbleGame.viewHeight - hudPieces[0].height);
        int panelX = CatBubbleGame.originX + CatBubbleGame.boardWidth - hudPieces[1].width - hudPieces[3].width;
        int panelTopY = boardY - 1;
        game.drawFrame(game.screenGraphics, hudPieces[1], panelX, panelTopY);
        int panelY = panelTopY + hudPieces[1].height;
        game.drawFrame(game.screenGraphics, hudPieces[2], panelX, panelY);
        nextX = panelX;
        nextY = panelY;
        nextW = hudPieces[2].width;
        nextH = hudPieces[2].height;
        // Gauge column: pieces are stacked from one pixel above the board over 152 pixels (HUD_H),
        // with the cap piece at the bottom. As in the top strip, one extra piece is drawn so no
        // gap is left above the cap.
        int gaugePieces = (152 - hudPieces[4].height) / hudPieces[3].height;
        int gaugeColumnX = CatBubbleGame.originX + CatBubbleGame.boardWidth - hudPieces[3].width;
        int gaugePieceY = boardY - 1;
        // The gauge fill is drawn 5 pixels inside the column and 1 pixel below its top.
        gaugeX = gaugeColumnX + 5;
        gaugeY = gaugePieceY + 1;
        for (int i16 = 0; i16 < gaugePieces + 1; i16++) {
            game.drawFrame(game.screenGraphics, hudPieces[3], gaugeColumnX, gaugePieceY);
            gaugePieceY += hudPieces[3].height;
        }
        game.drawFrame(game.screenGraphics, hudPieces[4], gaugeColumnX, boardY - 1 + 152 - hudPieces[4].height);
        game.clearFrames(game.boxSprites, 0, 0, 6);
        game.clearFrames(hudPieces, 0, 0, 5);
    }


    /**
     * Loads the play sprites, resets every per-run value, then fills the board and the queue at
     * random. It reads the geometry set by buildHud. renderDemo calls resetDemoBoard right after
     * it to overwrite the random board.
     */
    public void initLevel() {
        frameCount = 0;
        shotFired = 0;
        tileImages = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            tileImages[i] = new Sprite();
        }
        // tileImages slots 0 to 11 hold the tile kinds and their launch variants (kind + 6, used
        // by drawBlocks). Slots 12 to 14 hold the three removal frames that drawBoard picks with
        // 12 + timer.
        game.loadFramesAlt(tileImages, 25, 0, 12, 0, false);
        game.loadFramesAlt(tileImages, 6, 18, 3, 12, false);
        cursorImages = new Sprite[2];
        for (int i2 = 0; i2 < 2; i2++) {
            cursorImages[i2] = new Sprite();
        }
        // Launcher frames depend on game.character: each character's frames start 14 entries
        // further on. Slot 0 is the ready pose and slot 1 the firing pose.
        game.loadFramesAlt(cursorImages, 0, 0 + game.character * 14, 1, 0, true);
        game.loadFramesAlt(cursorImages, 0, 10 + game.character * 14, 1, 1, true);
        barImages = new Sprite[1];
        barImages[0] = new Sprite();
        game.loadFramesAlt(barImages, 31, 2, 1, 0, false);
        markerImages = new Sprite[2];
        for (int i3 = 0; i3 < 2; i3++) {
            markerImages[i3] = new Sprite();
        }
        game.loadFramesAlt(markerImages, 32, 0, 2, 0, false);
        // Demo mode skips loading the sprite sets for gems, blasts, rope, pop-up, digits, combo
        // and banner icons.
        if (game.demoMode == 0) {
            gemImages = new Sprite[7];
            for (int i4 = 0; i4 < 7; i4++) {
                gemImages[i4] = new Sprite();
            }
            game.loadFramesAlt(gemImages, 26, 9, 7, 0, false);
            slideImages = new Sprite[5];
            for (int i5 = 0; i5 < 5; i5++) {
                slideImages[i5] = new Sprite();
            }
            game.loadFramesAlt(slideImages, 26, 16, 5, 0, false);
            game.ropeSprites = new Sprite[10];
            for (int i6 = 0; i6 < 10; i6++) {
                game.ropeSprites[i6] = new Sprite();
            }
            game.loadFramesAlt(game.ropeSprites, 27, 0, 10, 0, false);
            game.eggSprites = new Sprite[7];
            for (int i7 = 0; i7 < 7; i7++) {
                game.eggSprites[i7] = new Sprite();
            }
            game.loadFrames(game.eggSprites, 34, 0, 7);
            numberImages = new Sprite[10];
            for (int i8 = 0; i8 < 10; i8++) {
                numberImages[i8] = new Sprite();
            }
            game.loadFramesAlt(numberImages, 10, 0, 10, 0, false);
            comboImages = new Sprite[2];
            for (int i9 = 0; i9 < 2; i9++) {
                comboImages[i9] = new Sprite();
            }
            game.loadFramesAlt(comboImages, 8, 0, 2, 0, false);
            game.iconSprites = new Sprite[2];
            for (int i10 = 0; i10 < 2; i10++) {
                game.iconSprites[i10] = new Sprite();
            }
            game.loadFramesAlt(game.iconSprites, 10, 0, 2, 0, false);
        }
        score = 0;
        // hiScore starts from the stage record, the same value that saveProgress later compares
        // against.
        hiScore = game.cells[game.gameIndex][0].entryScore;
        level = 1;
        levelTick = 0;
        slideActive = false;
        rightDone = false;
        leftDone = false;
        slideRow = 0;
        slideStep = 0;
        slideTick = 0;
        pending = new Vector();
        // Five ordinary kinds, 0 to 4. Kind 5 and SPECIAL_KIND enter only later, through
        // shiftBoard and queue refills.
        tileKinds = 5;
        // The arrays are one row and one column larger than the 10 by 7 play area. The spare row
        // 10 keeps writes to row + 1 below row 9 inside the array.
        cells = new Enemy2[11][8];
        flooded = new int[11][8];
        for (int i11 = 0; i11 < 11; i11++) {
            for (int i12 = 0; i12 < 8; i12++) {
                cells[i11][i12] = new Enemy2();
                cells[i11][i12].kind = EMPTY;
                cells[i11][i12].state = 0;
                cells[i11][i12].timer = 0;
            }
        }
        floodCount = 0;
        // Each column is filled from row 0 down to a last row of 4 plus a random offset. Columns
        // therefore start with uneven heights, and the lower rows stay empty.
        int[] lastFilledRow = new int[COLS];
        for (int i13 = 0; i13 < COLS; i13++) {
            lastFilledRow[i13] = 4 + game.randomRange(0, 3);
        }
        for (int i14 = 0; i14 < ROWS; i14++) {
            for (int i15 = 0; i15 < COLS; i15++) {
                if (i14 <= lastFilledRow[i15]) {
                    cells[i14][i15].kind = game.randomRange(0, tileKinds - 1);
                    cells[i14][i15].state = 0;
                    // Cell centre in pixels: the column and row times the tile size, plus the
                    // sprite pivot. x, y and the home position start equal, so the tile is at
                    // rest.
                    cells[i14][i15].x = cells[i14][i15].homeX = boardX + tileImages[0].width * i15 + tileImages[0].pivotX;
                    cells[i14][i15].y = cells[i14][i15].homeY = boardY + tileImages[0].height * i14 + tileImages[0].pivotY;
                } else {
                    // Cells past the column's last row are reset with clearCell. flooded is set to
                    // -1, the unvisited marker that floodFill relies on.
                    clearCell(i15, i14);
                }
                flooded[i14][i15] = -1;
            }
        }
        queue = new Enemy2[PREVIEW_COUNT];
        spawnPhase = 0;
        // Each queue slot sits spawnStep above the one below it, with slot 0 lowest at 8 pixels
        // above the panel bottom. Each slot's homeY is one step lower, which is where a reload
        // moves it.
        spawnStep = tileImages[0].height + 6;
        spawnSpeed = 4;
        for (int i16 = 0; i16 < PREVIEW_COUNT; i16++) {
            queue[i16] = new Enemy2();
            queue[i16].kind = game.randomRange(0, tileKinds - 1);
            int kind = queue[i16].kind;
            queue[i16].x = nextX + (nextW - tileImages[kind].width) / 2 + tileImages[kind].pivotX;
            queue[i16].y = nextY + nextH - 8 - spawnStep * i16 - tileImages[kind].pivotY;
            queue[i16].homeY = queue[i16].y + spawnStep;
        }
        shelfX = nextX;
        shelfY = nextY + nextH + 1;
        shelfW = 42;
        shelfH = 9;
        aimState = 0;
        dropOffset = 0;
        aimOffset = 0;
        aimDivisor = 3;
        // About three aiming frames pass per column; with 20-pixel tiles aimStep is 6.
        aimStep = tileImages[0].width / aimDivisor;
        gauge = 0;
        // Five shot slots form a ring. Only slot 0 is loaded now; the others stay EMPTY until
        // reloads fill them.
        shots = new Enemy2[5];
        for (int i19 = 0; i19 < 5; i19++) {
            shots[i19] = new Enemy2();
            shots[i19].kind = EMPTY;
        }
        shots[0].kind = game.randomRange(0, tileKinds - 1);
        shots[0].state = 0;
        shots[0].timer = 0;
        startX = nextX + (nextW - tileImages[0].width) / 2 + tileImages[0].pivotX;
        startY = boardY + boardH - tileImages[0].pivotY;
        shots[0].x = startX;
        shots[0].y = startY;
        // Initial horizontal speed 30 and vertical speed 6. moveBlocks slows the first and speeds
        // up the second.
        shots[0].speedX = 30;
        shots[0].speedY = 6;
        shotIndex = 0;
        shotsInFlight = 0;
        launcherFrame = 0;
        // launcherX aligns the ready pose against boardRight, and launcherY places it below the
        // board.
        launcherX = CatBubbleGame.boardRight - cursorImages[0].width + cursorImages[0].pivotX;
        launcherY = boardY + boardH + cursorImages[0].height - cursorImages[0].pivotY;
        // The aim marker starts at the board's right edge, at launch height.
        cursorX = boardX + boardW;
        cursorTargetX = cursorX;
        cursorY = boardY + boardH - tileImages[0].pivotY;
        if (game.demoMode == 0) {
            chainCount = 0;
            chainFlash = 0;
            wasFalling = false;
            shotLanded = false;
            lastCol = -1;
            lastRow = -1;
            // The combo counter sits at the right edge, with one launcher height plus a pixel
            // between it and the board bottom.
            comboX = CatBubbleGame.boardRight - comboImages[1].width;
            comboY = boardY + boardH - comboImages[1].height - cursorImages[0].height - 1;
            game.initStart();
        }
        starsCleared = 0;
        warned = false;
        tileCount = 0;
        game.eggActive = 0;
        game.eggX = 0;
        game.eggY = 0;
        game.eggTick = 0;
    }

    /**
     * Resets every field of the cell's Enemy2 in place. The object itself stays, so references
     * into cells remain valid. Coordinates outside the 10 by 7 play area are ignored, including
     * the spare row 10.
     */
    public void clearCell(int col, int row) {
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            return;
        }
        cells[row][col].state = 0;
        cells[row][col].kind = EMPTY;
        cells[row][col].extra = 0;
        cells[row][col].timer = 0;
        cells[row][col].frameIndex = 0;
        cells[row][col].bonusKind = 0;
        cells[row][col].hasStar = 0;
        cells[row][col].speedX = 0;
        cells[row][col].speedY = 0;
        cells[row][col].marked = 0;
        cells[row][col].flash = 0;
        cells[row][col].spawned = 0;
        cells[row][col].markState = 0;
        cells[row][col].x = 0;
        cells[row][col].y = 0;
        cells[row][col].homeX = 0;
        cells[row][col].homeY = 0;
    }

    /**
     * Exchanges the contents of two cells field by field through a temporary Enemy2, so the
     * objects stay in their array slots. If either cell lies outside the 10 by 7 play area,
     * nothing changes.
     */
    public void swapCells(int col1, int row1, int col2, int row2) {
        if (col1 < 0 || col1 >= COLS || row1 < 0 || row1 >= ROWS) {
            return;
        }
        if (col2 < 0 || col2 >= COLS || row2 < 0 || row2 >= ROWS) {
            return;
        }
        Enemy2 enemy2 = new Enemy2();
        enemy2.state = cells[row2][col2].state;
        enemy2.kind = cells[row2][col2].kind;
        enemy2.extra = cells[row2][col2].extra;
        enemy2.timer = cells[row2][col2].timer;
        enemy2.frameIndex = cells[row2][col2].frameIndex;
        enemy2.bonusKind = cells[row2][col2].bonusKind;
        enemy2.hasStar = cells[row2][col2].hasStar;
        enemy2.speedX = cells[row2][col2].speedX;
        enemy2.speedY = cells[row2][col2].speedY;
        enemy2.marked = cells[row2][col2].marked;
        enemy2.flash = cells[row2][col2].flash;
        enemy2.spawned = cells[row2][col2].spawned;
        enemy2.markState = cells[row2][col2].markState;
        enemy2.x = cells[row2][col2].x;
        enemy2.y = cells[row2][col2].y;
        enemy2.homeX = cells[row2][col2].homeX;
        enemy2.homeY = cells[row2][col2].homeY;
        cells[row2][col2].state = cells[row1][col1].state;
        cells[row2][col2].kind = cells[row1][col1].kind;
        cells[row2][col2].extra = cells[row1][col1].extra;
        cells[row2][col2].timer = cells[row1][col1].timer;
        cells[row2][col2].frameIndex = cells[row1][col1].frameIndex;
        cells[row2][col2].bonusKind = cells[row1][col1].bonusKind;
        cells[row2][col2].hasStar = cells[row1][col1].hasStar;
        cells[row2][col2].speedX = cells[row1][col1].speedX;
        cells[row2][col2].speedY = cells[row1][col1].speedY;
        cells[row2][col2].marked = cells[row1][col1].marked;
        cells[row2][col2].flash = cells[row1][col1].flash;
        cells[row2][col2].spawned = cells[row1][col1].spawned;
        cells[row2][col2].markState = cells[row1][col1].markState;
        cells[row2][col2].x = cells[row1][col1].x;
        cells[row2][col2].y = cells[row1][col1].y;
        cells[row2][col2].homeX = cells[row1][col1].homeX;
        cells[row2][col2].homeY = cells[row1][col1].homeY;
        cells[row1][col1].state = enemy2.state;
        cells[row1][col1].kind = enemy2.kind;
        cells[row1][col1].extra = enemy2.extra;
        cells[row1][col1].timer = enemy2.timer;
        cells[row1][col1].frameIndex = enemy2.frameIndex;
        cells[row1][col1].bonusKind = enemy2.bonusKind;
        cells[row1][col1].hasStar = enemy2.hasStar;
        cells[row1][col1].speedX = enemy2.speedX;
        cells[row1][col1].speedY = enemy2.speedY;
        cells[row1][col1].marked = enemy2.marked;
        cells[row1][col1].flash = enemy2.flash;
        cells[row1][col1].spawned = enemy2.spawned;
        cells[row1][col1].markState = enemy2.markState;
        cells[row1][col1].x = enemy2.x;
        cells[row1][col1].y = enemy2.y;
        cells[row1][col1].homeX = enemy2.homeX;
        cells[row1][col1].homeY = enemy2.homeY;
    }

    /**
     * Advances the cells that are moving or being removed, and scores what is removed this frame.
     * A moving tile (state 2) steps toward homeY. An exploding tile (state 3) or a marked one
     * (markState 1) waits two frames on its timer and is cleared on the third. removed counts
     * every cell cleared this frame from any source, and it drives both the score and the gauge.
     */
    public void resolveMatches() {
        int removed = 0;
        int stars = 0;
        for (int i3 = 0; i3 < ROWS; i3++) {
            for (int i4 = 0; i4 < COLS; i4++) {
                if (cells[i3][i4].kind != EMPTY) {
                    if (cells[i3][i4].state != 0 && cells[i3][i4].state != 1) {
                        if (cells[i3][i4].state == 2) {
                            // The step is clamped at homeY, so a tile never overshoots. speedY
                            // grows by 1 per frame up to 10, and the state returns to 0 (resting)
                            // only once y equals homeY.
                            if (cells[i3][i4].homeY - cells[i3][i4].y < 0) {
                                cells[i3][i4].y -= cells[i3][i4].speedY;
                                if (cells[i3][i4].y <= cells[i3][i4].homeY) {
                                    cells[i3][i4].y = cells[i3][i4].homeY;
                                }
                            } else if (cells[i3][i4].homeY - cells[i3][i4].y > 0) {
                                cells[i3][i4].y += cells[i3][i4].speedY;
                                if (cells[i3][i4].y >= cells[i3][i4].homeY) {
                                    cells[i3][i4].y = cells[i3][i4].homeY;
                                }
                            }
                            cells[i3][i4].speedY++;
                            if (cells[i3][i4].speedY > 10) {
                                cells[i3][i4].speedY = 10;
                            }
                            if (cells[i3][i4].homeY - cells[i3][i4].y == 0) {
                                cells[i3][i4].state = 0;
                            }
                        } else if (cells[i3][i4].state == 3) {
                            // The timer goes 0, 1, 2 over two frames, and the cell is cleared on
                            // the frame it reads 2. Meanwhile drawBoard shows slideImages[2 +
                            // timer].
                            if (cells[i3][i4].timer >= 2) {
                                // A star on a removed tile counts one star and starts the pop-up
                                // at that tile. With several stars in one frame, only the last
                                // position is shown.
                                if (cells[i3][i4].hasStar > 0) {
                                    stars++;
                                    game.eggActive = 1;
                                    game.eggX = cells[i3][i4].x;
                                    game.eggY = cells[i3][i4].y;
                                    game.eggTick = 0;
                                }
                                clearCell(i4, i3);
                                removed++;
                            } else {
                                cells[i3][i4].timer++;
                            }
                        }
                    }
                    // Marked tiles use the same timer countdown. drawBoard shows tileImages[12 +
                    // timer] for them, frames 12 to 14.
                    if (cells[i3][i4].markState == 1) {
                        if (cells[i3][i4].timer >= 2) {
                            if (cells[i3][i4].hasStar > 0) {
                                stars++;
                                game.eggActive = 1;
                                game.eggX = cells[i3][i4].x;
                                game.eggY = cells[i3][i4].y;
                                game.eggTick = 0;
                            }
                            clearCell(i4, i3);
                            removed++;
                        } else {
                            cells[i3][i4].timer++;
                        }
                    }
                }
            }
        }
        if (removed > 0) {
            // Points are given only for three or more tiles in one frame: 50 plus 200 per tile
            // above three, plus chainCount times (30 + 60 per tile above three). Example: 5 tiles
            // with chainCount 2 give 50 + 400 = 450 and 2 * (30 + 120) = 300, so 750 in all.
            if (removed >= 3) {
                score = score + 50 + 50 * ((removed - 3) * 4);
                if (chainCount > 0) {
                    score += chainCount * (30 + 30 * ((removed - 3) * 2));
                }
            }
            // The gauge fills for every removed tile, even when fewer than three were removed.
            fillGauge(removed);
        }
        // Stars are added both to the run total, which saveProgress stores, and to game.coins.
        if (stars > 0) {
            starsCleared += stars;
            game.coins += stars;
        }
    }

    /**
     * Fires bonus tiles once they rest on the board. A bonusKind 1 tile starts a row blast from
     * its own position and marks itself for removal. A bonusKind 2 tile explodes the 3 by 3 block
     * around it through markNeighbors. bonusKind is reset to 0 in both cases, so each tile
     * triggers once, and a second row-blast tile in the same frame restarts the blast from its own
     * row.
     */
    public void checkTriggers() {
        for (int i = 0; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                if (cells[i][i2].kind != EMPTY && cells[i][i2].state == 0 && cells[i][i2].bonusKind > 0) {
                    if (cells[i][i2].bonusKind == 1) {
                        slideActive = true;
                        rightDone = false;
                        leftDone = false;
                        slideRow = i;
                        slideLeftX = slideRightX = cells[i][i2].x;
                        slideY = cells[i][i2].y;
                        // Blast heads move three quarters of a tile width per frame, 15 pixels
                        // with 20-pixel tiles. That is less than a tile width, so neither head can
                        // skip a column.
                        slideStep = tileImages[0].width - tileImages[0].width / 4;
                        slideTick = 0;
                        cells[i][i2].markState = 1;
                        cells[i][i2].timer = 0;
                        cells[i][i2].bonusKind = 0;
                    } else if (cells[i][i2].bonusKind == 2) {
                        cells[i][i2].bonusKind = 0;
                        markNeighbors(i2, i);
                    }
                }
            }
        }
    }

    /**
     * Moves the two blast heads one step and marks the tile under each, in row slideRow. Each hit
     * adds to chainCount, restarts the combo display and scores chainCount * 10. A head stops
     * marking for good at a SPECIAL_KIND tile, and the blast ends when both heads have left the
     * board, even if they stopped earlier.
     */
    public void updateSlide() {
        if (slideActive) {
            // Pixel offsets become columns through integer division, which truncates toward zero.
            // A left head up to one tile left of boardX still maps to column 0, so the slideLeftX
            // > boardX test stops it marking once it has left the board.
            int leftCol = (slideLeftX - boardX) / tileImages[0].width;
            int rightCol = (slideRightX - boardX) / tileImages[0].width;
            if (leftCol >= 0 && !leftDone) {
                if (cells[slideRow][leftCol].kind == SPECIAL_KIND) {
                    leftDone = true;
                } else if (cells[slideRow][leftCol].kind != EMPTY && cells[slideRow][leftCol].markState == 0 && slideLeftX > boardX) {
                    cells[slideRow][leftCol].markState = 1;
                    cells[slideRow][leftCol].timer = 0;
                    chainCount++;
                    chainFlash = 10;
                    score += chainCount * 10;
                }
            }
            // rightCol is bounded by COLS, and the slideRightX < boardX + boardW test keeps the
            // right head from marking past the edge.
            if (rightCol < COLS && !rightDone) {
                if (cells[slideRow][rightCol].kind == SPECIAL_KIND) {
                    rightDone = true;
                } else if (cells[slideRow][rightCol].kind != EMPTY && cells[slideRow][rightCol].markState == 0 && slideRightX < boardX + boardW) {
                    cells[slideRow][rightCol].markState = 1;
                    cells[slideRow][rightCol].timer = 0;
                    chainCount++;
                    chainFlash = 10;
                    score += chainCount * 10;
                }
            }
            slideLeftX -= slideStep;
            slideRightX += slideStep;
            slideTick++;
            // The end test shifts each head's x by pivotX, so each head is that far past its edge
            // before the blast stops being drawn.
            if (slideLeftX + tileImages[0].pivotX <= boardX && slideRightX - tileImages[0].pivotX >= boardX + boardW) {
                slideActive = false;
            }
        }
    }

    /**
     * Draws the active heads clipped to the board, switching between slideImages 0 and 1 every two
     * frames. A head stopped by a special tile is no longer drawn, and the clip is restored to the
     * play view afterwards.
     */
    public void drawSlide(Graphics g) {
        if (slideActive) {
            g.setClip(boardX, boardY, boardW, boardH);
            int blink = slideTick / 2 % 2;
            if (!leftDone) {
                game.drawImageAt(g, slideImages[0 + blink], slideLeftX, slideY);
            }
            if (!rightDone) {
                game.drawImageAt(g, slideImages[0 + blink], slideRightX, slideY);
            }
            g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
        }
    }

    /**
     * Detaches every SPECIAL_KIND tile whose cell one row up is empty. The tile becomes a free
     * Enemy2 in pending, at the same position and moving by half a tile height per frame, and its
     * cell is cleared. Row 0 is not checked, so a special in the top row stays attached.
     */
    public void queueFalling() {
        for (int i = 1; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                if (cells[i][i2].kind == SPECIAL_KIND && cells[i - 1][i2].kind == EMPTY) {
                    Enemy2 enemy2 = new Enemy2();
                    enemy2.kind = SPECIAL_KIND;
                    enemy2.x = cells[i][i2].x;
                    enemy2.y = cells[i][i2].y;
                    enemy2.speedY = tileImages[0].height / 2;
                    pending.addElement(enemy2);
                    clearCell(i2, i);
                }
            }
        }
    }

    /**
     * Moves each detached special down by its speedY and marks every unmarked tile in its column
     * that lies within one tile height of it. Each hit adds to chainCount and scores chainCount *
     * 10. Once a special passes the board bottom it is set EMPTY and counted as finished. The list
     * is emptied only when every entry is finished, so finished entries are skipped but stay in
     * the list until then.
     */
    public void updatePending() {
        int finished = 0;
        if (pending.size() == 0) {
            return;
        }
        for (int i2 = 0; i2 < pending.size(); i2++) {
            Enemy2 enemy2 = (Enemy2) pending.elementAt(i2);
            int col = (enemy2.x - boardX) / tileImages[0].width;
            int row = (enemy2.y - boardY) / tileImages[0].height;
            if (enemy2.kind == SPECIAL_KIND) {
                for (int i5 = 0; i5 < ROWS; i5++) {
                    if (cells[i5][col].kind != EMPTY && cells[i5][col].markState == 0) {
                        int abs = cells[i5][col].y - enemy2.y;
                        if (abs < 0) {
                            abs = -abs;
                        }
                        // The hit test uses vertical distance only, within the one column the
                        // special moves through. A tile already marked is not hit twice.
                        if (abs < tileImages[0].height) {
                            cells[i5][col].markState = 1;
                            cells[i5][col].timer = 0;
                            chainCount++;
                            chainFlash = 10;
                            score += chainCount * 10;
                        }
                    }
                }
                enemy2.y += enemy2.speedY;
                if (enemy2.y - tileImages[0].pivotY > boardY + boardH) {
                    enemy2.kind = EMPTY;
                    finished++;
                }
            } else {
                finished++;
            }
        }
        if (pending.size() == finished) {
            pending.removeAllElements();
        }
    }

    /**
     * Draws each detached special with gem image 2, the same picture used for a special tile still
     * on the board.
     */
    public void drawPending(Graphics g) {
        if (pending.size() == 0) {
            return;
        }
        for (int i = 0; i < pending.size(); i++) {
            Enemy2 enemy2 = (Enemy2) pending.elementAt(i);
            if (enemy2.kind == SPECIAL_KIND) {
                game.drawImageAt(g, gemImages[2], enemy2.x, enemy2.y);
            }
        }
    }

    /**
     * Sets the centre cell and its up to eight neighbours to state 3 (exploding) with a fresh
     * timer, and resolveMatches removes them two frames later. Each occupied neighbour, but not
     * the centre, raises chainCount, restarts the combo display and scores chainCount * 10. A full
     * ring of eight after a chain of 0 therefore scores 10 + 20 + ... + 80 = 360. Cells off the
     * board or empty are skipped.
     */
    public void markNeighbors(int c, int r) {
        if (c >= 0 && c < COLS && r >= 0 && r < ROWS && cells[r][c].kind != EMPTY) {
            cells[r][c].state = 3;
            cells[r][c].timer = 0;
        }
        if (c - 1 >= 0 && c - 1 < COLS && r >= 0 && r < ROWS && cells[r][c - 1].kind != EMPTY) {
            cells[r][c - 1].state = 3;
            cells[r][c - 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c - 1 >= 0 && c - 1 < COLS && r - 1 >= 0 && r - 1 < ROWS && cells[r - 1][c - 1].kind != EMPTY) {
            cells[r - 1][c - 1].state = 3;
            cells[r - 1][c - 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c >= 0 && c < COLS && r - 1 >= 0 && r - 1 < ROWS && cells[r - 1][c].kind != EMPTY) {
            cells[r - 1][c].state = 3;
            cells[r - 1][c].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c + 1 >= 0 && c + 1 < COLS && r - 1 >= 0 && r - 1 < ROWS && cells[r - 1][c + 1].kind != EMPTY) {
            cells[r - 1][c + 1].state = 3;
            cells[r - 1][c + 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c + 1 >= 0 && c + 1 < COLS && r >= 0 && r < ROWS && cells[r][c + 1].kind != EMPTY) {
            cells[r][c + 1].state = 3;
            cells[r][c + 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c + 1 >= 0 && c + 1 < COLS && r + 1 >= 0 && r + 1 < ROWS && cells[r + 1][c + 1].kind != EMPTY) {
            cells[r + 1][c + 1].state = 3;
            cells[r + 1][c + 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c >= 0 && c < COLS && r + 1 >= 0 && r + 1 < ROWS && cells[r + 1][c].kind != EMPTY) {
            cells[r + 1][c].state = 3;
            cells[r + 1][c].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c - 1 >= 0 && c - 1 < COLS && r + 1 >= 0 && r + 1 < ROWS && cells[r + 1][c - 1].kind != EMPTY) {
            cells[r + 1][c - 1].state = 3;
            cells[r + 1][c - 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
    }

    /**
     * This also counts the tiles that are resting or moving into tileCount, which drives the
     * crowding alarm. Drawing therefore has to run before updateWarning reads it on the next
     * frame.
     */
    public void drawBoard(Graphics g) {
        // Drawing is clipped to the board, so tiles sliding in from above row 0 show only their
        // visible part.
        g.setClip(boardX, boardY, boardW, boardH);
        tileCount = 0;
        for (int i = 0; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                int kind = cells[i][i2].kind;
                if (kind != EMPTY) {
                    int x = cells[i][i2].x;
                    int y = cells[i][i2].y;
                    // Resting tiles: a bonus tile blinks between two gem images; any other tile
                    // draws its own or the special image, with a blinking star overlay on top if
                    // it has one. Blink frames alternate every two calls because frameIndex
                    // advances here, during drawing.
                    if (cells[i][i2].state == 0) {
                        tileCount++;
                        if (cells[i][i2].markState == 0) {
                            if (cells[i][i2].bonusKind > 0) {
                                int bonus = cells[i][i2].bonusKind - 1;
                                int blink = cells[i][i2].frameIndex / 2 % 2;
                                game.drawImageAt(g, gemImages[3 + bonus * 2 + blink], x, y);
                                cells[i][i2].frameIndex++;
                            } else {
                                if (kind != SPECIAL_KIND) {
                                    game.drawImageAt(g, tileImages[kind], x, y);
                                } else if (kind == SPECIAL_KIND) {
                                    game.drawImageAt(g, gemImages[2], x, y);
                                }
                                if (cells[i][i2].hasStar > 0) {
                                    int blink = cells[i][i2].frameIndex / 2 % 2;
                                    game.drawImageAt(g, gemImages[0 + blink], x, y);
                                    cells[i][i2].frameIndex++;
                                }
                            }
                        } else if (cells[i][i2].markState == 1) {
                            // A marked tile shows removal frame 12 + timer, from 12 to 14 as its
                            // timer counts up.
                            game.drawImageAt(g, tileImages[12 + cells[i][i2].timer], x, y);
                        }
                    } else if (cells[i][i2].state != 1) {
                        // Moving tiles (state 2) are drawn like resting ones and are also counted
                        // in tileCount. State 1 cells are skipped.
                        if (cells[i][i2].state == 2) {
                            tileCount++;
                            if (cells[i][i2].markState == 0) {
                                if (cells[i][i2].bonusKind > 0) {
                                    int bonus = cells[i][i2].bonusKind - 1;
                                    int blink = cells[i][i2].frameIndex / 2 % 2;
                                    game.drawImageAt(g, gemImages[3 + bonus * 2 + blink], x, y);
                                    cells[i][i2].frameIndex++;
                                } else {
                                    if (kind != SPECIAL_KIND) {
                                        game.drawImageAt(g, tileImages[kind], x, y);
                                    } else if (kind == SPECIAL_KIND) {
                                        game.drawImageAt(g, gemImages[2], x, y);
                                    }
                                    if (cells[i][i2].hasStar > 0) {
                                        int blink = cells[i][i2].frameIndex / 2 % 2;
                                        game.drawImageAt(g, gemImages[0 + blink], x, y);
                                        cells[i][i2].frameIndex++;
                                    }
                                }
                            } else if (cells[i][i2].markState == 1) {
                                game.drawImageAt(g, tileImages[12 + cells[i][i2].timer], x, y);
                            }
                        } else if (cells[i][i2].state == 3) {
                            // Exploding tiles (state 3) show slideImages 2 to 4 by their timer and
                            // are not counted in tileCount.
                            game.drawImageAt(g, slideImages[2 + cells[i][i2].timer], x, y);
                        }
                    }
                }
            }
        }
        game.addRect(boardX, boardY, boardW, boardH);
        // The clip is restored to the play view for the draw calls that follow.
        g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
    }

    /**
     * Runs a reload while spawnPhase is 1, which firing sets. All five queue tiles slide down,
     * speeding up by 3 pixels per frame, until each reaches homeY. Then slot 0 becomes the next
     * shot in slot shotIndex, the queue moves up one slot and a new tile appears in slot 4.
     * aimState returns to 0, so firing is allowed again.
     */
    public void advanceSpawn() {
        switch (spawnPhase) {
            case 1: {
                int settled = 0;
                for (int i2 = 0; i2 < PREVIEW_COUNT; i2++) {
                    queue[i2].y += spawnSpeed;
                    if (queue[i2].y >= queue[i2].homeY) {
                        queue[i2].y = queue[i2].homeY;
                        settled++;
                    }
                }
                // Example: with spawnStep 26 the tiles move 4, 7, 10 and 13 pixels, reaching 34,
                // so they settle on the fourth frame.
                spawnSpeed += 3;
                if (settled == PREVIEW_COUNT) {
                    for (int i3 = 0; i3 < PREVIEW_COUNT; i3++) {
                        // Raising every homeY by one step and then copying slot i + 1 into slot i
                        // puts each slot back at its resting spot, with homeY one step below,
                        // ready for the next reload.
                        queue[i3].homeY += spawnStep;
                    }
                    aimOffset = 0;
                    aimState = 0;
                    launcherFrame = 0;
                    // shotIndex was already advanced at firing, so this loads the next ring slot.
                    // Its position and speeds are reset to the launch values.
                    shots[shotIndex].kind = queue[0].kind;
                    shots[shotIndex].bonusKind = queue[0].bonusKind;
                    shots[shotIndex].state = 0;
                    shots[shotIndex].frameIndex = queue[0].frameIndex;
                    shots[shotIndex].x = startX;
                    shots[shotIndex].y = startY;
                    shots[shotIndex].speedX = 30;
                    shots[shotIndex].speedY = 6;
                    // Drops a key press made during the reload, so it does not start aiming at
                    // once.
                    game.keyCode = 0;
                    for (int i4 = 0; i4 < 4; i4++) {
                        queue[i4].kind = queue[i4 + 1].kind;
                        queue[i4].bonusKind = queue[i4 + 1].bonusKind;
                        queue[i4].frameIndex = queue[i4 + 1].frameIndex;
                        queue[i4].x = queue[i4 + 1].x;
                        queue[i4].y = queue[i4 + 1].y;
                        queue[i4].homeY = queue[i4 + 1].homeY;
                    }
                    queue[4].bonusKind = 0;
                    queue[4].timer = 0;
                    queue[4].frameIndex = 0;
                    // Above level 40 the random range reaches tileKinds, which adds kind 5 to the
                    // queue, as in shiftBoard.
                    if (level <= 40) {
                        queue[4].kind = game.randomRange(0, tileKinds - 1);
                    } else {
                        queue[4].kind = game.randomRange(0, tileKinds);
                    }
                    queue[4].x = nextX + (nextW - tileImages[0].width) / 2 + tileImages[0].pivotX;
                    queue[4].y = nextY + nextH - 8 - spawnStep * 4 - tileImages[0].pivotY;
                    queue[4].homeY = queue[4].y + spawnStep;
                    // a full gauge turns the new queue tile into a bonus tile
                    if (75 == gauge) {
                        // checkTriggers acts on bonusKind 1 (row blast) and bonusKind 2 (3 by 3
                        // explosion).
                        queue[4].bonusKind = 1 + game.randomRange(0, 2);
                        gauge = 0;
                    }
                    spawnPhase = 0;
                    spawnSpeed = 4;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Draws the five queue tiles first. It then repaints the background in a clipped strip around
     * the bar's lower edge, which hides any part of a queue tile there, and draws the bar over the
     * panel top.
     */
    public void drawNext(Graphics g) {
        for (int i = 0; i < PREVIEW_COUNT; i++) {
            int kind = queue[i].kind;
            if (kind != EMPTY) {
                if (queue[i].bonusKind == 0) {
                    game.drawFrame(g, tileImages[kind], queue[i].x, queue[i].y);
                }
                if (queue[i].bonusKind > 0) {
                    int bonus = queue[i].bonusKind - 1;
                    int blink = queue[i].frameIndex / 2 % 2;
                    game.drawFrame(g, gemImages[3 + bonus * 2 + blink], queue[i].x, queue[i].y);
                    queue[i].frameIndex++;
                }
            }
        }
        g.setClip(nextX, nextY + barImages[0].height - 5, barImages[0].width, barImages[0].height + 5);
        // The full background is drawn at the origin, but only the clipped strip changes. The clip
        // is then reset to the full screen.
        g.drawImage(game.background, 0, 0, game.anchor);
        g.setClip(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        game.drawImageAt(g, barImages[0], nextX, nextY);
    }

    /**
     * Drives the firing state machine kept in aimState. 0 waits for the fire key or a soft key; 1
     * moves the aim leftward each frame until the key is released; 2 launches the loaded shot at
     * the snapped column; 3 blocks input until advanceSpawn has reloaded. At most four shots may
     * be in flight.
     */
    public void handleInput() {
        if (aimState == 0) {
            // The fire key is either -5 or 53. shotsInFlight is counted up here and counted down
            // when the shot joins the board.
            if ((game.keyCode == -5 || game.keyCode == 53) && shotsInFlight < 4) {
                shotsInFlight++;
                aimState = 1;
            }
            // fireReleased is set when the fire key is released: a tap that is already released fires
            // at once at the current aimOffset, without aiming, if it was accepted above.
            if (aimState == 1 && game.fireReleased) {
                aimState = 2;
            }
            // This key opens the quit prompt (state 4). The other soft key below opens the menu
            // (state 109). Clearing keyCode stops the same press from being read again in the new
            // state.
            if (game.keyCode == -7) {
                // If sound is on, it is stopped and pendingPause records that it was on. Sound
                // stays off in both cases while the prompt is open.
                if (game.soundEnabled == 1) {
                    game.stopController();
                    System.out.println("声音停止了");
                    game.pendingPause = 1;
                    game.soundEnabled = 0;
                } else {
                    game.pendingPause = 0;
                    game.soundEnabled = 0;
                }
                game.state = 4;
                game.selectedIndex = 1;
                game.keyCode = 0;
                game.repaintRequested = true;
            }
            if (game.keyCode == -6) {
                game.state = 109;
                game.selectedIndex = 1;
                game.cursor = 0;
                game.keyCode = 0;
                game.repaintRequested = true;
            }
        } else if (aimState == 1) {
            // Aim sweep: aimOffset wraps to 0 once it exceeds seven tile widths, so holding the
            // key cycles the marker across the board again and again.
            aimOffset += aimStep;
            if (aimOffset > COLS * tileImages[0].width) {
                aimOffset = 0;
            }
            if (game.fireReleased) {
                aimState = 2;
            }
        } else if (aimState == 2) {
            // The target x is the centre of the column that aimOffset points at, counted in whole
            // tiles left of the right edge. Example with boardX 0, boardW 140, 20-pixel tiles and
            // pivot 10: aimOffset 47 gives 2 whole tiles, so 140 - 10 - 40 = 90, which is column
            // 4.
            shots[shotIndex].markState = boardX + boardW - tileImages[0].pivotX - aimOffset / tileImages[0].width * tileImages[0].width;
            // Clamps: aimOffset 140 would give -10, so a target at or left of zero becomes pivotX.
            // A target past the right edge becomes the centre of the rightmost column.
            if (shots[shotIndex].markState <= 0) {
                shots[shotIndex].markState = tileImages[0].pivotX;
            }
            if (shots[shotIndex].markState > boardX + boardW) {
                shots[shotIndex].markState = boardX + boardW - tileImages[0].pivotX;
            }
            shots[shotIndex].state = 1;
            // The in-flight slots form a ring of 5. The reload in advanceSpawn refills the slot
            // that shotIndex now points to.
            shotIndex++;
            if (shotIndex >= 5) {
                shotIndex = 0;
            }
            // aimState 3 holds until advanceSpawn sets it back to 0, and launcherFrame 1 shows the
            // firing pose until then.
            aimState = 3;
            shotFired = 1;
            spawnPhase = 1;
            launcherFrame = 1;
        }
    }

    public void step() {}

    /**
     * The aim marker is drawn aimOffset pixels left of the right edge. Unlike the shot target it
     * is not snapped, so it moves smoothly between columns.
     */
    public void drawCursor(Graphics g) {
        game.drawImageAt(g, cursorImages[launcherFrame], launcherX, launcherY);
        int markerX = cursorX - aimOffset;
        game.drawFrame(g, markerImages[1], markerX, cursorY);
        // In demo mode a hand sprite is drawn at the launcher, 3 pixels lower while arrowFlag is
        // positive, which is while the demo aims.
        if (game.demoMode == 1) {
            int lift = 0;
            if (arrowFlag > 0) {
                lift = 3;
            }
            game.drawFrame(g, game.edgeSprites[0], launcherX, launcherY + lift);
        }
    }

    /**
     * Steps every shot slot by its state: 1 flies left, 2 rises and 3 joins the board. Each slot
     * moves on its own, so up to five shots can move in one frame.
     */
    public void moveBlocks() {
        for (int i1 = 0; i1 < 5; i1++) {
            if (shots[i1].state == 1) {
                // Horizontal speed starts at 30 and drops by 3 after each of the first three
                // frames, giving moves of 30, 27 and 24, then 21 pixels per frame. Character 6
                // moves 2 more pixels per frame in both directions.
                shots[i1].timer++;
                shots[i1].x -= shots[i1].speedX;
                if (game.character == 6) {
                    shots[i1].x -= 2;
                }
                if (shots[i1].timer < 4) {
                    shots[i1].speedX -= 3;
                }
                // Leftward flight stops at the first of two limits: the column just right of a
                // tile in the bottom row (canLand), or the aimed target x. A blocking tile in the
                // rightmost column sends the shot past the board, which ends the run.
                if (canLand(shots[i1])) {
                    shots[i1].state = 2;
                    shots[i1].x = shots[i1].homeX;
                    if ((shots[i1].x - boardX) / tileImages[0].width >= COLS) {
                        game.state = 8;
                    }
                } else if (shots[i1].markState >= shots[i1].x) {
                    shots[i1].state = 2;
                    shots[i1].x = shots[i1].markState;
                }
            } else if (shots[i1].state == 2) {
                shots[i1].timer++;
                // Rising speed starts at 6 and grows by 2 per frame up to 18.
                shots[i1].y -= shots[i1].speedY;
                if (game.character == 6) {
                    shots[i1].y -= 2;
                }
                shots[i1].speedY += 2;
                if (shots[i1].speedY > 18) {
                    shots[i1].speedY = 18;
                }
                // A return of 1 from findLandingRow means a resting target was found and homeY
                // set. 2 means the shot was already merged into a moving column, and 0 keeps it
                // rising.
                if (findLandingRow(shots[i1]) == 1) {
                    shots[i1].y = shots[i1].homeY;
                    shots[i1].state = 3;
                }
            } else if (shots[i1].state == 3) {
                // The shot's final pixel position is converted to a cell. If that cell is taken,
                // the tile goes one row lower.
                int col = (shots[i1].x - boardX) / tileImages[0].width;
                int row = (shots[i1].y - boardY) / tileImages[0].height;
                if (cells[row][col].kind != EMPTY) {
                    row++;
                }
                // clearCell resets the target cell before the shot's kind, bonus and blink phase
                // are copied in, and the tile is placed at rest on the cell centre.
                clearCell(col, row);
                cells[row][col].kind = shots[i1].kind;
                cells[row][col].bonusKind = shots[i1].bonusKind;
                cells[row][col].frameIndex = shots[i1].frameIndex;
                cells[row][col].x = cells[row][col].homeX = boardX + tileImages[0].width * col + tileImages[0].pivotX;
                cells[row][col].y = cells[row][col].homeY = boardY + tileImages[0].height * row + tileImages[0].pivotY;
                shots[i1].kind = EMPTY;
                shots[i1].state = 0;
                shots[i1].timer = 0;
                // Landing frees a flight slot and records the cell in lastCol and lastRow.
                shotsInFlight--;
                shotLanded = true;
                lastCol = col;
                lastRow = row;
            }
        }
    }

    /**
     * Scans the bottom row, row 9, from the rightmost column leftward for the first occupied cell
     * whose centre is no more than one tile width left of the shot. If one is found, homeX is set
     * to the centre of the column to its right and true is returned. Example with 20-pixel tiles:
     * a tile centred at 90 stops a shot at x 110 or less, and homeX becomes 110.
     */
    public boolean canLand(Enemy2 tile) {
        for (int i = LAST_COL; i >= 0; i--) {
            if (cells[9][i].kind != EMPTY) {
                int x = boardX + tileImages[0].width * i + tileImages[0].pivotX;
                if (tile.x - x <= tileImages[0].width) {
                    tile.homeX = x + tileImages[0].width;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scans the shot's column from row 9 upward for the lowest occupied cell. If the shot is
     * within one tile height below it, the shot lands under it: below a resting tile homeY is set
     * and 1 is returned, and below a moving tile the shot goes straight into the next row and 2 is
     * returned. A column with an empty top cell takes the shot under the top edge; otherwise 0 is
     * returned.
     */
    public int findLandingRow(Enemy2 tile) {
        int col = (tile.x - boardX) / tileImages[0].width;
        for (int i2 = 9; i2 >= 0; i2--) {
            if (cells[i2][col].kind != EMPTY) {
                int tileY = cells[i2][col].y;
                if (tile.y - tileY <= tileImages[0].height) {
                    // landing on a tile that is still moving: attach below it and move along
                    if (cells[i2][col].state == 2) {
                        clearCell(col, i2 + 1);
                        cells[i2 + 1][col].kind = tile.kind;
                        cells[i2 + 1][col].bonusKind = tile.bonusKind;
                        cells[i2 + 1][col].frameIndex = tile.frameIndex;
                        cells[i2 + 1][col].x = cells[i2 + 1][col].homeX = tile.x;
                        cells[i2 + 1][col].y = tileY + tileImages[0].height;
                        // The attached tile starts one tile height below the moving tile and takes
                        // its speed, but its homeY is the centre of row i2 + 1, so resolveMatches
                        // carries both together.
                        cells[i2 + 1][col].homeY = boardY + tileImages[0].height * (i2 + 1) + tileImages[0].pivotY;
                        cells[i2 + 1][col].state = 2;
                        cells[i2 + 1][col].speedY = cells[i2][col].speedY;
                        tile.kind = EMPTY;
                        tile.state = 0;
                        tile.timer = 0;
                        shotsInFlight--;
                        shotLanded = true;
                        lastCol = col;
                        lastRow = i2 + 1;
                        return 2;
                    }
                    tile.homeY = tileY + tileImages[0].height;
                    return 1;
                }
            }
        }
        // For a column whose top cell is empty, the landing spot is one tile height below boardY -
        // pivotY.
        if (cells[0][col].kind == EMPTY) {
            int topY = boardY - tileImages[0].pivotY;
            if (tile.y - topY <= tileImages[0].height) {
                tile.homeY = topY + tileImages[0].height;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Draws the shots that hold a kind. During the first three flight frames (timer 1 to 3) a
     * plain tile uses its launch variant, tileImages[kind + 6]. Bonus shots blink between their
     * two gem images.
     */
    public void drawBlocks(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (shots[i].kind != EMPTY) {
                if (shots[i].bonusKind == 0) {
                    if (shots[i].timer <= 3 && shots[i].timer != 0) {
                        game.drawFrame(g, tileImages[shots[i].kind + 6], shots[i].x, shots[i].y);
                    } else {
                        game.drawFrame(g, tileImages[shots[i].kind], shots[i].x, shots[i].y);
                    }
                } else if (shots[i].bonusKind > 0) {
                    int bonus = shots[i].bonusKind - 1;
                    int blink = shots[i].frameIndex / 2 % 2;
                    game.drawFrame(g, gemImages[3 + bonus * 2 + blink], shots[i].x, shots[i].y);
                    shots[i].frameIndex++;
                }
            }
        }
    }

    /**
     * Flood-fills from every resting, unmarked, ordinary tile and marks each same-kind group of
     * three or more for removal. Each group found raises chainCount and shows the combo display,
     * and every third group raises level by one. flooded is reset after each start, so cells of a
     * small group can be visited again from the next start, while cells already marked are skipped
     * by later starts.
     */
    public void checkGroups() {
        int cleared = 0;
        for (int i = 0; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                if (cells[i][i2].kind != EMPTY && cells[i][i2].kind != SPECIAL_KIND && cells[i][i2].state == 0 && cells[i][i2].markState == 0
                        && cells[i][i2].bonusKind == 0) {
                    floodFill(i2, i, cells[i][i2].kind);
                    if (floodCount >= 3) {
                        cleared = 1;
                        markFlooded();
                        // Example: with levelTick at 2, one more group takes it past 2, so it
                        // resets to 0 and level goes up by one.
                        levelTick++;
                        if (levelTick > 2) {
                            levelTick = 0;
                            level++;
                        }
                        // Clearing shotLanded and the last landing cell ties them to the last shot
                        // that has not yet made a group.
                        shotLanded = false;
                        lastCol = -1;
                        lastRow = -1;
                        chainCount++;
                        chainFlash = 10;
                    }
                    clearFlood();
                }
            }
        }
        if (cleared == 1 && game.demoMode == 0) {}
    }

    /**
     * Recursive four-way fill over same-kind cells that are resting, unmarked, not special and not
     * bonus. Setting flooded[r][c] to the kind marks a cell as visited, and floodCount counts the
     * visited cells. The recursion depth is at most the 70 cells of the board.
     */
    public void floodFill(int c, int r, int kind) {
        if (c < 0 || r < 0 || c >= COLS || r >= ROWS) {
            return;
        }
        if (cells[r][c].kind == kind && cells[r][c].kind != SPECIAL_KIND && cells[r][c].state == 0 && cells[r][c].markState == 0 && cells[r][c].bonusKind == 0 && flooded[r][c] == -1) {
            flooded[r][c] = kind;
            floodCount++;
            floodFill(c - 1, r, kind);
            floodFill(c + 1, r, kind);
            floodFill(c, r - 1, kind);
            floodFill(c, r + 1, kind);
        }
    }

    /**
     * Resets every visited marker to -1 and zeroes floodCount, ready for the next start cell.
     */
    public void clearFlood() {
        for (int i = 0; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                flooded[i][i2] = -1;
            }
        }
        floodCount = 0;
    }

    /**
     * Turns every visited cell into a marked tile with a fresh removal timer and resets its
     * flooded entry. clearFlood still runs afterwards to zero floodCount.
     */
    public void markFlooded() {
        for (int i = 0; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                if (flooded[i][i2] != -1) {
                    cells[i][i2].markState = 1;
                    cells[i][i2].timer = 0;
                    flooded[i][i2] = -1;
                }
            }
        }
    }

    /**
     * Pulls tiles toward row 0 to close gaps. Walking each column down from row 0, gaps counts the
     * empty cells seen so far. Each occupied cell below a gap is swapped up by that many rows and
     * set moving, from its old row's y to the new row's homeY at speed 4. Example: rows 0 and 1
     * empty and a tile in row 2 give gaps 2, so the tile moves into row 0 and slides up two rows.
     */
    public void compactColumns() {
        for (int i3 = 0; i3 < COLS; i3++) {
            int gaps = 0;
            for (int i5 = 0; i5 < ROWS; i5++) {
                if (cells[i5][i3].kind == EMPTY) {
                    gaps++;
                }
                if (cells[i5][i3].kind != EMPTY && gaps > 0) {
                    swapCells(i3, i5 - gaps, i3, i5);
                    cells[i5 - gaps][i3].state = 2;
                    cells[i5 - gaps][i3].speedY = 4;
                    cells[i5 - gaps][i3].x = boardX + tileImages[0].width * i3 + tileImages[0].pivotX;
                    cells[i5 - gaps][i3].y = boardY + tileImages[0].height * i5 + tileImages[0].pivotY;
                    cells[i5 - gaps][i3].homeX = boardX + tileImages[0].width * i3 + tileImages[0].pivotX;
                    cells[i5 - gaps][i3].homeY = boardY + tileImages[0].height * (i5 - gaps) + tileImages[0].pivotY;
                }
            }
        }
    }

    /**
     * The shift interval shrinks as the level rises: level 1 shifts after 200 play frames and
     * level 50 after 151. chainCount is reset at each shift.
     */
    public void maybeShift() {
        if (frameCount + level > 200) {
            shiftBoard();
            chainCount = 0;
            frameCount = 0;
        }
    }

    // shifts every column whose last row is still free down by one and fills row 0 with new tiles
    public void shiftBoard() {
        // Shifts each column that is not full down one row and gives it a new top tile. Marked
        // tiles still count as occupied here and in compactColumns until resolveMatches clears
        // them.
        boolean[] columnFull = new boolean[COLS];
        for (int i3 = 0; i3 < COLS; i3++) {
            columnFull[i3] = false;
        }
        // A column with a tile in row 9 is full; it neither moves nor receives a new tile.
        for (int i6 = 0; i6 < COLS; i6++) {
            if (cells[9][i6].kind != EMPTY) {
                columnFull[i6] = true;
            }
        }
        for (int i7 = 0; i7 < COLS; i7++) {
            if (!columnFull[i7]) {
                // Swaps run from the bottom up. The first swap, with row 10, lies outside the play
                // area and swapCells refuses it, so the chain rotates the empty row 9 into row 0
                // and moves every other row down by one. Each moved cell keeps its y, gets the
                // homeY of its new row and moves at speed 8, so the column slides down; exploding
                // cells keep state 3.
                for (int i8 = 10; i8 > 0; i8--) {
                    swapCells(i7, i8, i7, i8 - 1);
                    if (cells[i8][i7].state != 3) {
                        cells[i8][i7].state = 2;
                    }
                    cells[i8][i7].speedY = 8;
                    cells[i8][i7].homeX = boardX + tileImages[0].width * i7 + tileImages[0].pivotX;
                    cells[i8][i7].homeY = boardY + tileImages[0].height * i8 + tileImages[0].pivotY;
                }
            }
        }
        game.randomRange(0, 7);
        game.randomRange(0, 7);
        game.randomRange(0, 7);
        int extraKindChance;
        // Chance in percent of kind 5: 10 at levels 20 to 39, 20 at 40 to 59, 30 from 60. Chance
        // of SPECIAL_KIND: 10 at levels 30 to 59, 20 from 60. Below those levels the chance is -1.
        if (level >= 20 && level <= 39) {
            extraKindChance = 10;
        } else if (level >= 40 && level <= 59) {
            extraKindChance = 20;
        } else if (level >= 40) {
            extraKindChance = 30;
        } else {
            extraKindChance = -1;
        }
        int specialKindChance;
        if (level >= 30 && level <= 59) {
            specialKindChance = 10;
        } else if (level >= 60) {
            specialKindChance = 20;
        } else {
            specialKindChance = -1;
        }
        for (int i11 = 0; i11 < COLS; i11++) {
            if (!columnFull[i11]) {
                clearCell(i11, 0);
                if (level <= 40) {
                    cells[0][i11].kind = game.randomRange(0, tileKinds - 1);
                } else {
                    cells[0][i11].kind = game.randomRange(0, tileKinds);
                }
                int extraRoll = game.randomRange(0, 100);
                int specialRoll = game.randomRange(0, 100);
                // The 25 percent star roll is checked first and keeps the random ordinary kind.
                // Only a tile without a star can become kind 5, and only one that is neither can
                // become SPECIAL_KIND.
                if (game.randomRange(0, 100) < 25) {
                    cells[0][i11].hasStar = 1;
                } else if (extraRoll < extraKindChance) {
                    cells[0][i11].kind = 5;
                } else if (specialRoll < specialKindChance) {
                    cells[0][i11].kind = SPECIAL_KIND;
                }
                // New top tiles start one tile height above row 0 and slide down into it at speed
                // 8.
                cells[0][i11].state = 2;
                cells[0][i11].timer = 0;
                cells[0][i11].speedY = 8;
                cells[0][i11].x = cells[0][i11].homeX = boardX + tileImages[0].width * i11 + tileImages[0].pivotX;
                cells[0][i11].homeY = boardY + tileImages[0].pivotY;
                cells[0][i11].y = cells[0][i11].homeY - tileImages[0].height;
            }
        }
    }

    /**
     * Adds 3 per removed tile and caps the gauge at 75. Four tiles add 12, and 25 tiles fill an
     * empty gauge.
     */
    public void fillGauge(int removed) {
        if (removed <= 0) {
            return;
        }
        gauge += removed * 3;
        if (75 < gauge) {
            gauge = 75;
        }
    }

    /**
     * Scales the gauge range 0 to 75 to 0 to 145 pixels in two integer steps, percent first: gauge
     * 30 gives 40 percent and 58 pixels, and a full gauge gives 145. The fill is one marker image
     * per pixel row, drawn from the bottom up.
     */
    public void drawGauge(Graphics g) {
        int height = gauge * 100 / 75 * 145 / 100;
        for (int i2 = 0; i2 < height; i2++) {
            game.drawImageAt(g, markerImages[0], gaugeX, gaugeY + 145 - i2);
        }
        game.addRect(gaugeX, gaugeY, markerImages[0].width, height);
    }

    /**
     * The run ends when the bottom-right cell holds a resting, unmarked tile without a bonus. A
     * bonus tile there does not end it.
     */
    public void checkGameOver() {
        if (cells[9][LAST_COL].kind != EMPTY && cells[9][LAST_COL].state == 0 && cells[9][LAST_COL].markState == 0 && cells[9][LAST_COL].bonusKind == 0) {
            game.state = 8;
        }
    }

    /**
     * hiScore follows score once the score passes the record, so the display shows the live best.
     */
    public void drawHiscore(Graphics g) {
        if (hiScore < score) {
            hiScore = score;
        }
        game.drawDigits(g, game.ropeSprites, hiScore, score);
    }

    /**
     * Shows the counter while chainFlash is positive, with up to two digits. The tens digit is
     * drawn only for 1 to 9, so 14 shows 1 and 4 while 123 shows only 3. chainFlash counts down
     * here, so the counter stays for 10 drawn frames after the last hit.
     */
    public void drawCombo(Graphics g) {
        if (chainFlash > 0 && chainCount > 0) {
            game.drawFrame(g, comboImages[1], comboX, comboY);
            int wordX = comboX + comboImages[1].width - comboImages[0].width - 5;
            int wordY = comboY + 3;
            game.drawImageAt(g, comboImages[0], wordX, wordY);
            int digitX = comboX + 6;
            int digitY = comboY + 4;
            int chain = chainCount;
            int tens = chain / 10;
            if (tens < 10 && tens > 0) {
                game.drawImageAt(g, numberImages[tens], digitX, digitY);
            }
            int unitsX = digitX + numberImages[0].width;
            game.drawImageAt(g, numberImages[chain % 10], unitsX, digitY);
            chainFlash--;
        }
    }

    public void tickCombo() {
        if (game.eggActive > 0) {
            game.eggTick++;
            // The pop-up runs for 8 frames, 0 to 7. These index eggFrames and eggRise
            // in drawPopup.
            if (game.eggTick >= 8) {
                game.eggActive = 0;
            }
        }
    }

    /**
     * Draws the star pop-up at the removed tile. Its frame and vertical offset come from game's
     * tables, indexed by eggTick.
     */
    public void drawPopup(Graphics g) {
        if (game.eggActive > 0) {
            game.drawFrame(g, game.eggSprites[CatBubbleGame.eggFrames[game.eggTick]], game.eggX, game.eggY + CatBubbleGame.eggRise[game.eggTick]);
        }
    }

    /**
     * When no cell is occupied the stage is cleared. State 5 shows the banner, positioned to
     * centre five icons with 3-pixel gaps; 16-pixel icons, for example, take 95 pixels, centred in
     * boardWidth.
     */
    public void checkStageClear() {
        int remaining = 0;
        for (int i2 = 0; i2 < ROWS; i2++) {
            for (int i3 = 0; i3 < COLS; i3++) {
                if (cells[i2][i3].kind != EMPTY) {
                    remaining++;
                }
            }
        }
        if (remaining == 0) {
            game.state = 5;
            clearX = CatBubbleGame.originX + (CatBubbleGame.boardWidth - (game.iconSprites[0].width + 3) * 5) / 2;
            clearY = CatBubbleGame.originY + CatBubbleGame.viewHeight / 2;
            clearTick = 0;
        }
    }

    /**
     * Blinks the five icons on and off every two frames, the first with a different image. After
     * 17 frames it adds 10000 points, shifts in a new top row so the board is no longer empty, and
     * returns to play.
     */
    public void drawClear(Graphics g) {
        int iconX = clearX;
        if (clearTick / 2 % 2 == 0) {
            for (int i2 = 0; i2 < 5; i2++) {
                if (i2 == 0) {
                    game.drawFrame(g, game.iconSprites[1], iconX, clearY);
                } else {
                    game.drawFrame(g, game.iconSprites[0], iconX, clearY);
                }
                iconX += game.iconSprites[0].width + 3;
            }
        }
        clearTick++;
        if (clearTick > 16) {
            score += 10000;
            shiftBoard();
            game.state = 3;
        }
    }

    /**
     * Hysteresis on the tile count from drawBoard: the alarm starts at 50 tiles and stops only at
     * 30 or fewer, so it does not flicker around a single threshold. The board holds 70 cells.
     */
    public void updateWarning() {
        if (!warned && tileCount >= 50) {
            warned = true;
            game.startBlink(3);
        } else if (warned && tileCount <= 30) {
            warned = false;
            game.playSound(0, 0);
        }
    }

    /**
     * Demo loop. Setup works as in play; each frame then runs scripted input and a reduced update
     * chain without shifts, bonus triggers, specials, warnings or end checks, and draws only the
     * board, queue, cursor, shots and gauge.
     */
    public void renderDemo(Graphics g) {
        switch (game.demoState) {
            case 1:
                System.gc();
                buildHud();
                initLevel();
                // resetDemoBoard has to run after initLevel, because it overwrites the random board
                // and queue that initLevel creates.
                resetDemoBoard();
                game.edgeSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    game.edgeSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.edgeSprites, 1, 18, 1, 0, false);
                game.edgeSprites[0].pivotX = game.edgeSprites[0].width / 2;
                game.edgeSprites[0].pivotY = game.bubbles[0].height + game.edgeSprites[0].height + game.edgeSprites[0].height / 2;
                game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                game.demoState = 2;
                arrowFlag = -1;
                // falls through
            case 2:
                frameCount++;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                demoInput();
                resolveMatches();
                advanceSpawn();
                moveBlocks();
                compactColumns();
                checkGroups();
                drawBoard(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawGauge(g);
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the fixed demo board from DEMO_BOARD, sets the queue kinds from DEMO_QUEUE, loads
     * kind 0 into shot slot 0 and restarts the script with a 10-frame delay. Queue positions are
     * kept from initLevel, and the redrawFlag value requests a full background repaint on the next
     * frame.
     */
    public void resetDemoBoard() {
        game.redrawFlag = 1048575;
        for (int i = 0; i < ROWS; i++) {
            for (int i2 = 0; i2 < COLS; i2++) {
                clearCell(i2, i);
                if (DEMO_BOARD[i][i2] != EMPTY) {
                    cells[i][i2].kind = DEMO_BOARD[i][i2];
                    cells[i][i2].state = 0;
                    cells[i][i2].timer = 0;
                    cells[i][i2].x = cells[i][i2].homeX = boardX + tileImages[0].width * i2 + tileImages[0].pivotX;
                    cells[i][i2].y = cells[i][i2].homeY = boardY + tileImages[0].height * i + tileImages[0].pivotY;
                }
            }
        }
        for (int i3 = 0; i3 < PREVIEW_COUNT; i3++) {
            queue[i3].kind = DEMO_QUEUE[i3];
        }
        for (int i4 = 0; i4 < 5; i4++) {
            shots[i4].kind = EMPTY;
        }
        shots[0].kind = 0;
        shots[0].state = 0;
        shots[0].timer = 0;
        shots[0].x = startX;
        shots[0].y = startY;
        shots[0].speedX = 30;
        shots[0].speedY = 6;
        shotIndex = 0;
        shotsInFlight = 0;
        gauge = 0;
        aimOffset = 0;
        aimState = 0;
        pathIndex = 0;
        pathTimer = 10;
    }

    // demo input: aims at the columns in DEMO_TARGETS and fires automatically
    public void demoInput() {
        if (aimState == 0) {
            // While idle, pathTimer counts down. At zero the demo either restarts after four shots
            // or starts aiming if fewer than four shots are in flight.
            if (--pathTimer == 0) {
                if (pathIndex >= 4) {
                    resetDemoBoard();
                } else if (shotsInFlight < 4) {
                    shotsInFlight++;
                    aimState = 1;
                }
            }
            arrowFlag = -1;
        } else if (aimState == 1) {
            aimOffset += aimStep;
            if (aimOffset > COLS * tileImages[0].width) {
                aimOffset = 0;
            }
            // The demo fires when the snapped aim matches the column listed in DEMO_TARGETS. It uses
            // the same formula as the player's shot, so the two cannot drift apart.
            if (boardX + boardW - tileImages[0].pivotX - aimOffset / tileImages[0].width * tileImages[0].width
                    == boardX + tileImages[0].pivotX + DEMO_TARGETS[pathIndex] * tileImages[0].width) {
                // Example with boardX 0, boardW 140 and 20-pixel tiles: target column 1 needs x
                // 30, so the snapped offset must be 100, meaning aimOffset 100 to 119. With
                // aimStep 6 the match comes at 102, and pathTimer 25 then delays the next shot.
                pathTimer = 25;
                pathIndex++;
                aimState = 2;
            }
            // arrowFlag is positive only while aiming, which lowers the hand sprite in drawCursor.
            arrowFlag = 1;
        } else if (aimState == 2) {
            shots[shotIndex].markState = boardX + boardW - tileImages[0].pivotX - aimOffset / tileImages[0].width * tileImages[0].width;
            if (shots[shotIndex].markState <= 0) {
                shots[shotIndex].markState = tileImages[0].pivotX;
            }
            if (shots[shotIndex].markState > boardX + boardW) {
                shots[shotIndex].markState = boardX + boardW - tileImages[0].pivotX;
            }
            shots[shotIndex].state = 1;
            shotIndex++;
            if (shotIndex >= 5) {
                shotIndex = 0;
            }
            aimState = 3;
            shotFired = 1;
            spawnPhase = 1;
            launcherFrame = 1;
            arrowFlag = -1;
        }
    }

    /**
     * Frees the board, queue, shot and pending data and the sprite sets the demo loads. Unlike
     * release, it does no final paint and calls neither resetStart nor System.gc.
     */
    public void releaseAll() {
        for (int i = 0; i < 11; i++) {
            for (int i2 = 0; i2 < 8; i2++) {
                cells[i][i2] = null;
            }
        }
        for (int i3 = 0; i3 < PREVIEW_COUNT; i3++) {
            queue[i3] = null;
        }
        for (int i4 = 0; i4 < 5; i4++) {
            shots[i4] = null;
        }
        pending.removeAllElements();
        pending = null;
        cells = (Enemy2[][]) null;
        flooded = (int[][]) null;
        queue = null;
        shots = null;
        game.clearFrames(tileImages, 0, 0, 15);
        game.clearFrames(cursorImages, 0, 0, 2);
        game.clearFrames(barImages, 0, 0, 1);
        game.clearFrames(markerImages, 0, 0, 2);
        game.clearFrames(game.edgeSprites, 0, 0, 1);
    }
}
