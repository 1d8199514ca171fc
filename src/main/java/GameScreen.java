/*
 * Runs one play session of a tile-clearing board game drawn with the MIDP lcdui Graphics.
 * paintState dispatches on the shared game state, and in play each call both advances and draws
 * the session. A 9x8 grid of Enemy2 cells holds each tile's kind, motion mode, burst state and
 * screen position; update methods change these fields and draw methods read them back, so the
 * order of calls within a frame matters. Energy, score, combo and progress counters are shared by
 * input, matching, three power-ups and the HUD painters. loadSprites must run before resetGame,
 * and releaseResources or releaseBoard frees everything when the session or the scripted demo
 * (paintDemo) ends.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameScreen {
    /**
     * The owning game object holds the shared state number, key code, sprite loaders, draw
     * helpers, coin-effect fields and stored score tables that this screen reads and writes.
     */
    CatBubbleGame game;

    /**
     * This frame counter has two jobs. It times the 26-frame intro in state 2, and in play
     * spawnCell compares it with spawnInterval and also reuses it as a scratch tally.
     */
    public int tick;
    /**
     * Counts play frames for drainEnergy, which takes energy each time this passes 3, that is
     * every fourth frame.
     */
    public int subTick;
    /**
     * This frame counter drives only the blink of the energy marker in drawHealthBar.
     */
    public int blinkTick;
    public int score;
    /**
     * Starts at the stored best score for this game index, and drawScore raises it to the live
     * score whenever the live score is higher.
     */
    public int highScore;
    /**
     * Starts at 1 and rises by one for every third group of four or more found by checkMatches.
     * spawnCell shortens intervals by level / 12 and gives kind 5 a chance from level 21 up.
     */
    public int level;
    /**
     * Counts qualifying groups toward the next level and wraps to 0 at 3.
     */
    public int chainCount;
    public int spareCount;

    /**
     * COLS, ROWS and EMPTY give the grid size and the empty marker. INITIAL_BOARD, the wrap-around
     * targets (8, 7) and the full-board count 72 are still literals, so changing a constant alone
     * does not resize the board.
     */
    public static final int COLS = 9;
    public static final int ROWS = 8;
    /**
     * EMPTY also marks unreached slots in visited, and empty entries in INITIAL_BOARD.
     */
    public static final int EMPTY = -1;
    public static final int MATCH_MARK = 6;
    public static final int SLIDE_STEPS = 4;

    /**
     * Indexed board[row][col]. Row 0 is drawn at boardY, the top edge, and dropCells packs cells
     * toward row 0, so settling cells move up the screen. Every slot keeps the same Enemy2 object
     * for the whole session; clearCell and swapCells change its fields in place.
     */
    public Enemy2[][] board;
    /**
     * Scratch grid for floodFill. EMPTY means not yet reached, and any other value is the kind of
     * the group that reached the slot. It must be all EMPTY before each fill, which clearVisited
     * restores.
     */
    public int[][] visited;
    /**
     * Cell count of the group found by the last floodFill; clearVisited sets it back to zero.
     */
    public int groupSize;

    /**
     * Board rectangle in screen pixels, set in loadSprites. Every cell, cursor and effect position
     * is derived from boardX and boardY plus the size and pivot of cellSprites[0].
     */
    public int boardY;
    public int boardX;
    public int boardW;
    public int boardH;

    /**
     * Cursor pixel position. Each time the column or row index changes, the matching coordinate is
     * recomputed as boardX + width * col + pivotX, or the same with boardY, height and row.
     */
    public int cursorY;
    public int cursorX;
    public int cursorCol;
    public int cursorRow;
    /**
     * Incremented on each handleInput or updateDemoCursor call; drawCursor uses it to alternate
     * the two cursor frames.
     */
    public int stepCounter;

    /**
     * Matched cells needed to earn a power-up. resetGame sets 50, or 40 when character is 0.
     * clearedCount collects group sizes from checkMatches and drawProgress displays the ratio.
     */
    public int matchTarget;
    public int clearedCount;

    /**
     * Top-left of the progress meter, copied from the label position computed in loadSprites.
     */
    public int barY;
    public int barX;

    /**
     * Energy runs from 0 to 400, and half of that, 200, is the threshold used throughout. At or
     * above it combos build, score bonuses apply, the marker blinks and drain is faster. Below it
     * combos reset.
     */
    public static final int MAX_ENERGY = 400;
    /**
     * The energy bar is this many pixels wide and draws one sprite column per pixel.
     */
    public static final int BAR_WIDTH = 100;
    /**
     * Starts at MAX_ENERGY / 2 = 200. Clears add to it, while each fire press and the drain every
     * fourth frame take from it. Going below 0 in drainEnergy ends the session.
     */
    public int energy;
    /**
     * Left and top of the energy bar, set in loadSprites.
     */
    public int gaugeX;
    public int gaugeY;
    /**
     * Position of the marker beside the energy bar. drawHealthBar blinks the marker there while
     * energy is at least 200.
     */
    public int markerY;
    public int markerX;
    public int labelX;
    public int labelY;
    /**
     * -1 means no power-up is held. checkMatches stores a random type here when clearedCount
     * passes matchTarget, and the next fire press uses it up. Type 0 clears every cell of the
     * cursor's kind, 1 starts the row slide, 2 bursts the 3x3 block around the cursor and 3 starts
     * the column sweep.
     */
    public int pendingAction;
    /**
     * Frame counter for the two-frame flicker of the held power-up icon in drawSelector.
     */
    public int animTick;

    /**
     * Row slide state. slideLeft and slideRight are pixel x positions that start at the cursor and
     * move apart by slideSpeed per frame along slideRow, drawn at height slideY.
     */
    public int slideY;
    public int slideLeft;
    public int slideRight;
    public int slideRow;
    public int slideSpeed;
    public int slideFrame;
    public boolean sliding;

    /**
     * Column sweep state. A point at sweepX moves down from the cursor by sweepStep pixels per
     * frame and marks the cells it passes. sweepTicks delays its first move.
     */
    public boolean sweeping;
    public int sweepX;
    public int sweepY;
    public int sweepTicks;
    public int sweepStep;

    /**
     * comboCount is capped at 99 and reset whenever energy is below 200. comboTimer counts down
     * the frames the combo panel stays visible, and comboX and comboY place the panel.
     */
    public int comboCount;
    public int comboTimer;
    public int comboY;
    public int comboX;

    /**
     * Frames to wait between spawns, compared against tick in spawnCell.
     */
    public int spawnInterval;
    /**
     * True while fewer than 30 settled cells remain; spawnCell then cuts each new interval by a
     * third.
     */
    public boolean hardMode;
    /**
     * Coins from special cells in this session; finishLevel writes this value to game.score.
     */
    public int coinsEarned;

    /**
     * Only nulls the sprite sets and board and sets the default target. Nothing is drawable until
     * loadSprites and resetGame run from state 1 of paintState or demo state 1 of paintDemo.
     */
    public GameScreen(CatBubbleGame game) {
        this.cellSprites = null;
        this.gaugeSprites = null;
        this.cursorSprites = null;
        this.effectSprites = null;
        this.slideSprites = null;
        this.comboSprites = null;
        this.digitSprites = null;
        this.matchTarget = 50;
        this.board = null;
        this.visited = null;
        this.game = game;
    }

    /**
     * Dispatches on game.state. State 1 loads sprites, paints the background, resets the session
     * and falls through into state 2, which draws the board under a centred overlay frame for 26
     * frames before switching to play, state 3. States 4 and 109 draw a still board under a
     * drawLabel text or the handlePauseMenu menu. State 8 ends the session. After any state the
     * game's clip and last-size fields are set back to the full screen.
     */
    public void paintState(Graphics g) {
        switch (this.game.state) {
        case 1: {
            // Frees memory before the large sprite load that follows.
            System.gc();
            loadSprites();
            this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
            resetGame();
            this.game.playSound(0, 0);
            this.game.state = 2;
            // intentional fall-through
        }
        case 2: {
            ++this.tick;
            // While redrawFlag holds this value the whole background image is repainted once and
            // the flag is cleared. States 3, 4 and 109 start with the same check.
            if (this.game.redrawFlag == 1048575) {
                this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                this.game.redrawFlag = 0;
            }
            this.game.drawBackground(g, this.game.background);
            drawBoard(g);
            drawCursor(g);
            drawSliding(g);
            drawSweep(g);
            drawHealthBar(g);
            drawProgress(g);
            drawSelector(g);
            drawScore(g);
            drawCombo(g);
            drawEffect(g);
            this.game.drawBlink(g, 2);
            this.game.drawFrame(g, this.game.extraSprites[2], CatBubbleGame.originX + CatBubbleGame.boardWidth / 2, CatBubbleGame.originY + CatBubbleGame.viewHeight / 2);
            // Play starts after tick passes 25. tick is reset here so that spawnCell counts its
            // first interval from 0.
            if (this.tick > 25) {
                this.tick = 0;
                this.game.state = 3;
                this.game.playSound(0, 0);
            }
            break;
        }
        case 3: {
            ++this.tick;
            ++this.subTick;
            ++this.blinkTick;
            if (this.game.redrawFlag == 1048575) {
                this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                this.game.redrawFlag = 0;
            }
            this.game.drawBackground(g, this.game.background);
            // Updates run only while game.blinkState is 0. Otherwise the frame redraws the board
            // unchanged.
            if (this.game.blinkState == 0) {
                // The order matters here. Sweeps and animations mark cells first, and input is
                // read only when no repaint is pending. Matching runs before dropping, so groups
                // are found on settled cells. Dropping runs before spawning, so the spawn search
                // sees the post-drop empty slots. The end-of-level checks (drainEnergy,
                // countCells) run last.
                updateSliding();
                updateSweep();
                updateCells();
                if (!this.game.repaintRequested) {
                    handleInput();
                }
                checkMatches();
                dropCells();
                spawnCell();
                drainEnergy();
                countCells();
                tickEffect();
                updateWarning();
            }
            drawBoard(g);
            drawCursor(g);
            drawSliding(g);
            drawSweep(g);
            drawHealthBar(g);
            drawProgress(g);
            drawSelector(g);
            drawScore(g);
            drawCombo(g);
            drawEffect(g);
            this.game.drawBlink(g, 2);
            // Cleared at the end of every play frame, so a true value set elsewhere skips input
            // for a single play frame.
            this.game.repaintRequested = false;
            break;
        }
        case 4: {
            if (this.game.redrawFlag == 1048575) {
                this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                this.game.redrawFlag = 0;
            }
            this.game.drawBackground(g, this.game.background);
            drawBoard(g);
            drawCursor(g);
            drawSliding(g);
            drawSweep(g);
            drawHealthBar(g);
            drawProgress(g);
            drawSelector(g);
            drawScore(g);
            drawCombo(g);
            drawEffect(g);
            this.game.drawLabel(g, "\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)", (byte)3, (byte)8);
            break;
        }
        // finishLevel saves and frees the board and sprites before game.restart, so nothing here
        // may touch the board after this case.
        case 8: {
            finishLevel();
            this.game.restart((byte)50);
            break;
        }
        case 109: {
            if (this.game.redrawFlag == 1048575) {
                this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                this.game.redrawFlag = 0;
            }
            this.game.drawBackground(g, this.game.background);
            drawBoard(g);
            drawCursor(g);
            drawSliding(g);
            drawSweep(g);
            drawHealthBar(g);
            drawProgress(g);
            drawSelector(g);
            drawScore(g);
            drawCombo(g);
            drawEffect(g);
            this.game.handlePauseMenu((byte)3);
            break;
        }
        }
        // These are reset after every state so the next frame starts from full-screen clip values.
        this.game.clipX = 0;
        this.game.clipY = 0;
        this.game.lastWidth = CatBubbleGame.screenWidth;
        this.game.lastHeight = CatBubbleGame.screenHeight;
    }

    /**
     * Paints the board and HUD one last time into the game's screen buffer, then drops the board
     * and every sprite set. The drawing must come first, because each draw call indexes sprite
     * sets that clearFrames releases afterwards. releaseBoard is the smaller release used by the
     * demo.
     */
    public void releaseResources() {
        this.game.clearPending();
        drawBoard(this.game.screenGraphics);
        drawCursor(this.game.screenGraphics);
        drawSliding(this.game.screenGraphics);
        drawSweep(this.game.screenGraphics);
        drawHealthBar(this.game.screenGraphics);
        drawProgress(this.game.screenGraphics);
        drawSelector(this.game.screenGraphics);
        drawScore(this.game.screenGraphics);
        drawCombo(this.game.screenGraphics);
        drawEffect(this.game.screenGraphics);
        for (int i = 0; i < ROWS; ++i) {
            for (int j = 0; j < COLS; ++j) {
                this.board[i][j] = null;
            }
        }
        this.board = null;
        this.visited = null;
        this.game.resetStart();
        this.game.clearFrames(this.game.ropeSprites, 0, 0, 10);
        this.game.clearFrames(this.cellSprites, 0, 0, 9);
        this.game.clearFrames(this.gaugeSprites, 0, 0, 4);
        this.game.clearFrames(this.cursorSprites, 0, 0, 2);
        this.game.clearFrames(this.effectSprites, 0, 0, 9);
        this.game.clearFrames(this.slideSprites, 0, 0, 5);
        this.game.clearFrames(this.digitSprites, 0, 0, 10);
        this.game.clearFrames(this.comboSprites, 0, 0, 2);
        this.game.clearFrames(this.game.eggSprites, 0, 0, 7);
        System.gc();
    }

    /**
     * Records the round's result. It reads the stored record character and score from the first
     * entry of this game's table, sets newRecord to 1 when the round score reaches or beats that
     * score (a tie counts), inserts the new score with today's date, stores the coins and saves.
     * Only then does it free the session and draw the result panel into the screen buffer.
     */
    public void finishLevel() {
        Calendar cal = Calendar.getInstance();
        // A negative stored key is clamped to 0 before it is used as the record's character.
        this.game.recordCharacter = this.game.cells[this.game.gameIndex][0].entryKey;
        if (this.game.recordCharacter < 0) {
            this.game.recordCharacter = 0;
        }
        this.game.recordScore = this.game.cells[this.game.gameIndex][0].entryScore;
        this.game.roundScore = this.score;
        this.game.roundCharacter = this.game.character;
        if (this.score < this.game.recordScore) {
            this.game.newRecord = 0;
        }
        else {
            this.game.newRecord = 1;
        }
        // Calendar field 2 is MONTH, which counts from zero, hence the + 1. Field 5 is
        // DAY_OF_MONTH.
        this.game.insertScore(this.game.gameIndex, this.game.roundCharacter, this.game.roundScore, cal.get(2) + 1, cal.get(5));
        // game.score receives the coins earned this session. The round score has already gone into
        // the table above.
        this.game.score = this.coinsEarned;
        this.game.save();
        this.releaseResources();
        this.game.drawResultPanel(this.game.screenGraphics, this.game.newRecord, this.game.gameIndex);
    }

    /**
     * This loads every sprite set play needs and paints the static frame, gradient and HUD into
     * the screen buffer once. It also derives the board geometry, meaning boardX/Y/W/H, gauge,
     * marker, label and combo positions. The effect, slide, digit, combo, rope and egg sets load
     * only when demoMode is 0, and drawSelector, drawCombo, drawSliding and drawEffect index
     * them unconditionally.
     */
    public void loadSprites() {
        // Cell frames 0 to 5 come from the first load and are the tile kinds. The second load puts
        // frames 6 to 8 at index 6, and drawBoard shows those as a matched cell's burst frame
        // advances from 0 to 2.
        this.cellSprites = new Sprite[9];
        for (int i = 0; i < 9; ++i) {
            this.cellSprites[i] = new Sprite();
        }
        this.game.loadFramesAlt(this.cellSprites, 25, 0, 6, 0, false);
        this.game.loadFramesAlt(this.cellSprites, 6, 18, 3, 6, false);
        // Temporary one-frame set for a character-dependent HUD image; it is freed at the end of
        // this method.
        Sprite[] comboSprite = new Sprite[1];
        for (int i = 0; i < 1; ++i) {
            comboSprite[i] = new Sprite();
        }
        // The character selects which frame is loaded, 14 per step.
        this.game.loadFramesAlt(comboSprite, 0, 0 + this.game.character * 14, 1, 0, true);
        this.gaugeSprites = new Sprite[4];
        for (int i = 0; i < 4; ++i) {
            this.gaugeSprites[i] = new Sprite();
        }
        // gaugeSprites index 0 is the progress meter. Index 2 fills the first 50 pixels of the
        // energy bar and index 1 fills the rest. Index 3 is the blinking marker.
        this.game.loadFramesAlt(this.gaugeSprites, 33, 4, 2, 0, false);
        this.game.loadFramesAlt(this.gaugeSprites, 25, 12, 1, 2, false);
        this.game.loadFramesAlt(this.gaugeSprites, 33, 8, 1, 3, false);
        this.cursorSprites = new Sprite[2];
        for (int i = 0; i < 2; ++i) {
            this.cursorSprites[i] = new Sprite();
        }
        this.game.loadFramesAlt(this.cursorSprites, 33, 6, 2, 0, false);
        // The frame pieces in boxSprites and the HUD pieces are needed only to paint the static
        // buffer, and both are freed below.
        this.game.boxSprites = new Sprite[6];
        for (int i = 0; i < 6; ++i) {
            this.game.boxSprites[i] = new Sprite();
        }
        this.game.loadFramesAlt(this.game.boxSprites, 13, 1, 6, 0, false);
        Sprite[] hudSprites = new Sprite[6];
        for (int i = 0; i < 6; ++i) {
            hudSprites[i] = new Sprite();
        }
        this.game.loadFramesAlt(hudSprites, 31, 0, 1, 0, false);
        this.game.loadFramesAlt(hudSprites, 21, 2, 1, 1, false);
        // This four-frame load fills HUD indices 2 to 5. Index 5 is drawn once per pixel of bar
        // width to form the empty energy bar.
        this.game.loadFramesAlt(hudSprites, 33, 0, 4, 2, false);
        if (this.game.demoMode == 0) {
            // effectSprites 0-1, 2-3 and 4-5 are the two-frame icons for power-up types 0, 1 and
            // 2. Index 6 serves both as the type-3 icon and as the moving sweep, and 7-8 are the
            // overlay flashed on special cells.
            this.effectSprites = new Sprite[9];
            for (int i = 0; i < 9; ++i) {
                this.effectSprites[i] = new Sprite();
            }
            this.game.loadFramesAlt(this.effectSprites, 26, 3, 2, 0, false);
            this.game.loadFramesAlt(this.effectSprites, 26, 12, 4, 2, false);
            this.game.loadFramesAlt(this.effectSprites, 26, 11, 1, 6, false);
            this.game.loadFramesAlt(this.effectSprites, 26, 9, 2, 7, false);
            // slideSprites 0-1 are the slide edge frames, and 2-4 are the burst frames drawBoard
            // shows for mode 3 cells.
            this.slideSprites = new Sprite[5];
            for (int i = 0; i < 5; ++i) {
                this.slideSprites[i] = new Sprite();
            }
            this.game.loadFramesAlt(this.slideSprites, 26, 16, 5, 0, false);
            this.digitSprites = new Sprite[10];
            for (int i = 0; i < 10; ++i) {
                this.digitSprites[i] = new Sprite();
            }
            this.game.loadFramesAlt(this.digitSprites, 10, 0, 10, 0, false);
            this.comboSprites = new Sprite[2];
            for (int i = 0; i < 2; ++i) {
                this.comboSprites[i] = new Sprite();
            }
            this.game.loadFramesAlt(this.comboSprites, 8, 0, 2, 0, false);
            this.game.ropeSprites = new Sprite[10];
            for (int i = 0; i < 10; ++i) {
                this.game.ropeSprites[i] = new Sprite();
            }
            this.game.loadFramesAlt(this.game.ropeSprites, 27, 0, 10, 0, false);
            this.game.eggSprites = new Sprite[7];
            for (int i = 0; i < 7; ++i) {
                this.game.eggSprites[i] = new Sprite();
            }
            this.game.loadFrames(this.game.eggSprites, 34, 0, 7);
        }
        this.game.screenGraphics.setColor(2302755);
        this.game.screenGraphics.fillRect(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        int startX = CatBubbleGame.originX;
        int startY = CatBubbleGame.originY;
        // Counts the middle frame pieces that fit between the two end pieces. The loop draws one
        // extra so no gap is left before the right end piece, which sits flush with the screen's
        // right edge.
        int boxCount = (CatBubbleGame.screenWidth - this.game.boxSprites[0].width - this.game.boxSprites[2].width) / this.game.boxSprites[1].width;
        this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[0], startX, startY);
        startX += this.game.boxSprites[0].width;
        for (int i = 0; i < boxCount + 1; ++i) {
            this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[1], startX, startY);
            startX += this.game.boxSprites[1].width;
        }
        this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[2], CatBubbleGame.screenWidth - this.game.boxSprites[2].width, CatBubbleGame.originY);
        if (this.game.demoMode == 0) {
            this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[3], CatBubbleGame.originX + 10, CatBubbleGame.originY + 5);
            this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[4], CatBubbleGame.originX + 102, CatBubbleGame.originY + 5);
        }
        // The board is nine cell widths wide and as tall as the view minus the top frame and the
        // bottom HUD strip. Subtraction binds tighter than >>, so boardX is (boardWidth - boardW)
        // / 2 for non-negative values. Example: boardWidth 240 with 24-pixel cells gives boardW
        // 216 and boardX 12.
        this.boardW = this.cellSprites[0].width * COLS;
        this.boardH = CatBubbleGame.viewHeight - this.game.boxSprites[0].height - hudSprites[1].height;
        this.boardX = CatBubbleGame.boardWidth - this.boardW >> 1;
        this.boardY = CatBubbleGame.originY + this.game.boxSprites[0].height;
        // The colour changes once every 5 lines, boardH / 5 times in all, so each channel's step
        // is its total change divided by that count. Example: boardH 200 gives step 40 and a red
        // step of (95 - 33) / 40 = 1. boardH must be at least 5, or step is 0 and the divisions
        // throw ArithmeticException.
        int step = this.boardH / 5;
        int r = 33;
        int g = 47;
        int b = 117;
        int dr = (95 - r) / step;
        int dg = (161 - g) / step;
        int db = (214 - b) / step;
        // vertical gradient behind the board, colour steps every 5 lines
        for (int y = 0; y < this.boardH; ++y) {
            this.game.screenGraphics.setColor((r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF));
            this.game.screenGraphics.drawLine(CatBubbleGame.originX, this.boardY + y, CatBubbleGame.originX + CatBubbleGame.boardWidth, this.boardY + y);
            if (y % 5 == 0) {
                r += dr;
                g += dg;
                b += db;
            }
        }
        // hudSprites[1] is the bottom strip and is first filled with a solid colour. The icon,
        // energy bar, marker and label are then laid out left to right, each centred vertically on
        // that strip.
        int hudY = CatBubbleGame.originY + CatBubbleGame.viewHeight - hudSprites[0].height - hudSprites[1].height;
        this.game.drawFrame(this.game.screenGraphics, hudSprites[0], CatBubbleGame.originX, hudY);
        int hudStartX = CatBubbleGame.originX;
        int hudStartY = CatBubbleGame.originY + CatBubbleGame.viewHeight - hudSprites[1].height;
        this.game.screenGraphics.setColor(4272384);
        this.game.screenGraphics.fillRect(hudStartX, hudStartY, hudSprites[1].width, hudSprites[1].height);
        this.game.drawFrame(this.game.screenGraphics, hudSprites[1], (CatBubbleGame.boardWidth - hudSprites[1].width) / 2, CatBubbleGame.originY + CatBubbleGame.viewHeight);
        int iconX = CatBubbleGame.originX + hudSprites[2].width - 2;
        int iconY = CatBubbleGame.originY + CatBubbleGame.viewHeight - hudSprites[1].height / 2 - hudSprites[2].height / 2;
        this.game.drawFrame(this.game.screenGraphics, hudSprites[2], iconX, iconY);
        int heartX = iconX + hudSprites[2].width + 2;
        int heartY = CatBubbleGame.originY + CatBubbleGame.viewHeight - hudSprites[1].height / 2 - hudSprites[5].height / 2;
        // drawHealthBar keeps these coordinates and redraws the filled part of the bar each frame
        // over this static empty bar.
        this.gaugeX = heartX;
        this.gaugeY = heartY;
        this.game.screenGraphics.setColor(0);
        this.game.screenGraphics.drawRect(heartX - 1, heartY - 1, BAR_WIDTH + 1, hudSprites[5].height + 1);
        for (int i = 0; i < BAR_WIDTH; ++i) {
            this.game.drawFrame(this.game.screenGraphics, hudSprites[5], heartX + i, heartY);
        }
        this.markerX = heartX + BAR_WIDTH + 3;
        this.markerY = heartY;
        this.game.drawFrame(this.game.screenGraphics, hudSprites[3], this.markerX, this.markerY);
        this.labelX = this.markerX + hudSprites[3].width + 5;
        this.labelY = CatBubbleGame.originY + CatBubbleGame.viewHeight - hudSprites[1].height / 2 - hudSprites[4].height / 2;
        this.game.drawFrame(this.game.screenGraphics, hudSprites[4], this.labelX, this.labelY);
        // The progress meter is drawn at the label position.
        this.barX = this.labelX;
        this.barY = this.labelY;
        int scoreLabelX = this.labelX + hudSprites[3].width + 3;
        // The character image is centred vertically in the bottom strip and drawn mirrored, offset
        // by its pivot.
        int scoreY = this.boardY + this.boardH + (hudSprites[1].height - comboSprite[0].height) / 2;
        this.game.drawFrameMirrored(this.game.screenGraphics, comboSprite[0], scoreLabelX + comboSprite[0].pivotX + 5, scoreY + comboSprite[0].pivotY);
        // comboSprites exists only when demoMode is 0.
        if (this.game.demoMode == 0) {
            // The combo panel is aligned to boardRight and sits 2 pixels below the board's bottom
            // edge.
            this.comboX = CatBubbleGame.boardRight - this.comboSprites[1].width;
            this.comboY = this.boardY + this.boardH - this.comboSprites[1].height + 2;
        }
        // These sets served only the static buffer and are released now. Every per-frame draw uses
        // the member sets.
        this.game.clearFrames(comboSprite, 0, 0, 1);
        this.game.clearFrames(hudSprites, 0, 0, 6);
        this.game.clearFrames(this.game.boxSprites, 0, 0, 6);
        System.gc();
    }

    /**
     * Builds a fresh session. Every counter goes back to its start value, and a new board of empty
     * cells is created. Each column is then filled from row 0 to a random depth with random kinds
     * already at rest, in mode 0 with position equal to target. loadSprites must run first,
     * because cell positions use cellSprites[0] and the board origin.
     */
    public void resetGame() {
        this.spareCount = 0;
        this.tick = 0;
        this.subTick = 0;
        this.blinkTick = 0;
        this.tick = 0;
        this.score = 0;
        // The stored best score for this game index seeds the live high-score display.
        this.highScore = this.game.cells[this.game.gameIndex][0].entryScore;
        this.level = 1;
        this.chainCount = 0;
        this.board = new Enemy2[ROWS][COLS];
        this.visited = new int[ROWS][COLS];
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                this.board[y][x] = new Enemy2();
                this.clearCell(x, y);
            }
        }
        // Column x is filled from row 0 through row boardLimit[x], which is 5 plus a random
        // offset. Rows past the limit start empty, and spawnCell fills them.
        int maxY = 5;
        int[] boardLimit = new int[COLS];
        for (int x = 0; x < COLS; ++x) {
            boardLimit[x] = maxY + this.game.randomRange(0, 3);
        }
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (y <= boardLimit[x]) {
                    this.board[y][x].kind = this.game.randomRange(0, 5);
                    this.board[y][x].mode = 0;
                    this.board[y][x].posX = this.board[y][x].targetX = this.boardX + this.cellSprites[0].width * x + this.cellSprites[0].pivotX;
                    this.board[y][x].posY = this.board[y][x].targetY = this.boardY + this.cellSprites[0].height * y + this.cellSprites[0].pivotY;
                }
                this.visited[y][x] = EMPTY;
            }
        }
        this.groupSize = 0;
        // The cursor starts on column 3, row 1.
        this.cursorCol = 3;
        this.cursorRow = 1;
        this.cursorX = this.boardX + this.cellSprites[0].width * this.cursorCol + this.cellSprites[0].pivotX;
        this.cursorY = this.boardY + this.cellSprites[0].height * this.cursorRow + this.cellSprites[0].pivotY;
        this.stepCounter = 0;
        this.pendingAction = -1;
        this.animTick = 0;
        this.matchTarget = 50;
        // When character is 0 the progress target is 40 instead of 50.
        if (this.game.character == 0) {
            this.matchTarget = 40;
        }
        this.sliding = false;
        this.slideRow = 0;
        this.slideSpeed = 0;
        this.slideFrame = 0;
        this.sweeping = false;
        this.sweepX = 0;
        this.sweepY = 0;
        this.sweepStep = 0;
        this.sweepTicks = 0;
        this.comboCount = 0;
        this.comboTimer = 0;
        this.clearedCount = 0;
        // Starting energy equals the 200 combo threshold, so combos count from the first clear
        // until the drain takes energy below it.
        this.energy = MAX_ENERGY / 2;
        this.spawnInterval = this.game.randomRange(1, 26);
        this.hardMode = false;
        this.coinsEarned = 0;
        this.warning = false;
        if (this.game.demoMode == 0) {
            this.game.initStart();
        }
        // Switches off the coin effect left over from any earlier session.
        this.game.eggActive = 0;
        this.game.eggX = 0;
        this.game.eggY = 0;
        this.game.eggTick = 0;
    }

    /**
     * Advances every non-empty cell by one animation step. Mode 2 cells move toward targetY and
     * become mode 0 on arrival. Mode 3 cells and cells with matchState 1 step their frame 0, 1, 2
     * and are emptied on the next update, so a cell marked this frame shows three burst frames and
     * is gone on its fourth update. Each cleared special cell adds a coin and restarts the coin
     * effect at its position.
     */
    public void updateCells() {
        int count = 0;
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (this.board[y][x].kind != EMPTY) {
                    if (this.board[y][x].mode != 0 && this.board[y][x].mode != 1) {
                        if (this.board[y][x].mode == 2) {
                            // The step is taken before speed grows, and it is clamped so the cell
                            // never passes its target. Example: a spawned cell at speed 4 moves 4,
                            // 5, 6 and so on up to 10 pixels per frame.
                            if (this.board[y][x].targetY - this.board[y][x].posY < 0) {
                                this.board[y][x].posY -= this.board[y][x].speed;
                                if (this.board[y][x].posY <= this.board[y][x].targetY) {
                                    this.board[y][x].posY = this.board[y][x].targetY;
                                }
                            }
                            else if (this.board[y][x].targetY - this.board[y][x].posY > 0) {
                                this.board[y][x].posY += this.board[y][x].speed;
                                if (this.board[y][x].posY >= this.board[y][x].targetY) {
                                    this.board[y][x].posY = this.board[y][x].targetY;
                                }
                            }
                            ++this.board[y][x].speed;
                            if (this.board[y][x].speed > 10) {
                                this.board[y][x].speed = 10;
                            }
                            if (this.board[y][x].targetY - this.board[y][x].posY == 0) {
                                this.board[y][x].speed = 0;
                                this.board[y][x].mode = 0;
                                // spreadKind5 looks only upward, so it acts when the lower of two
                                // stacked kind-5 cells lands.
                                if (this.board[y][x].kind == 5) {
                                    this.spreadKind5(x, y);
                                }
                            }
                        }
                        else if (this.board[y][x].mode == 3) {
                            if (this.board[y][x].frame >= 2) {
                                if (this.board[y][x].special > 0) {
                                    ++count;
                                    this.game.eggActive = 1;
                                    // The game's eggX and eggY fields are used here
                                    // to hold the effect's x and y. drawEffect reads them back the
                                    // same way.
                                    this.game.eggX = this.board[y][x].posX;
                                    this.game.eggY = this.board[y][x].posY;
                                    this.game.eggTick = 0;
                                }
                                this.clearCell(x, y);
                            }
                            else {
                                ++this.board[y][x].frame;
                            }
                        }
                    }
                    // Matched cells burst the same way in any mode, including cells that are still
                    // moving.
                    if (this.board[y][x].matchState == 1) {
                        if (this.board[y][x].frame >= 2) {
                            if (this.board[y][x].special > 0) {
                                ++count;
                                this.game.eggActive = 1;
                                this.game.eggX = this.board[y][x].posX;
                                this.game.eggY = this.board[y][x].posY;
                                this.game.eggTick = 0;
                            }
                            this.clearCell(x, y);
                        }
                        else {
                            ++this.board[y][x].frame;
                        }
                    }
                }
            }
        }
        // Coins go both to the session tally, which finishLevel saves, and to the game's running
        // total.
        if (count > 0) {
            this.coinsEarned += count;
            this.game.coins += count;
        }
    }

    /**
     * Handles a kind-5 cell that has just landed at (col,row). If the cell above it is also kind
     * 5, the non-empty up, left and right neighbours of that upper cell become kind 5, and both
     * kind-5 cells are marked to clear. Example: landing at (4,3) under a kind 5 at (4,2) converts
     * (4,1), (3,2) and (5,2). Row 0 has no cell above, so the method returns at once. Kind-5 cells
     * never join floodFill groups, so apart from this pairing only the fire key and power-ups
     * clear them.
     */
    public void spreadKind5(final int col, final int row) {
        if (col < 0 || col >= COLS || row <= 0 || row >= ROWS) {
            return;
        }
        final int neighborRow = row - 1;
        if (this.board[neighborRow][col].kind != 5) {
            return;
        }
        if (col >= 0 && col < COLS && neighborRow - 1 >= 0 && neighborRow - 1 < ROWS && this.board[neighborRow - 1][col].kind != EMPTY) {
            this.board[neighborRow - 1][col].kind = 5;
        }
        if (col - 1 >= 0 && col - 1 < COLS && neighborRow >= 0 && neighborRow < ROWS && this.board[neighborRow][col - 1].kind != EMPTY) {
            this.board[neighborRow][col - 1].kind = 5;
        }
        if (col + 1 >= 0 && col + 1 < COLS && neighborRow >= 0 && neighborRow < ROWS && this.board[neighborRow][col + 1].kind != EMPTY) {
            this.board[neighborRow][col + 1].kind = 5;
        }
        this.board[neighborRow][col].matchState = 1;
        this.board[row][col].matchState = 1;
    }

    /**
     * Draws every non-empty cell clipped to the board. Unmatched cells in mode 0 or 2 show their
     * kind sprite plus, when special, a two-frame overlay; animFrame advances during drawing, so
     * the overlay flips every two draws. Matched cells show cellSprites 6 to 8 by burst frame, and
     * mode 3 cells show slideSprites 2 to 4. Mode 1 cells are not drawn. The clip returns to the
     * full screen afterwards.
     */
    public void drawBoard(final Graphics g) {
        g.setClip(this.boardX, this.boardY, this.boardW, this.boardH);
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                final int kind = this.board[y][x].kind;
                if (kind != EMPTY) {
                    final int drawX = this.board[y][x].posX;
                    final int drawY = this.board[y][x].posY;
                    if (this.board[y][x].mode == 0) {
                        if (this.board[y][x].matchState == 0) {
                            this.game.drawImageAt(g, this.cellSprites[kind], drawX, drawY);
                            if (this.board[y][x].special > 0) {
                                final int blinkFrame = this.board[y][x].animFrame / 2 % 2;
                                this.game.drawImageAt(g, this.effectSprites[7 + blinkFrame], drawX, drawY);
                                ++this.board[y][x].animFrame;
                            }
                        }
                        else if (this.board[y][x].matchState == 1) {
                            this.game.drawImageAt(g, this.cellSprites[6 + this.board[y][x].frame], drawX, drawY);
                        }
                    }
                    else if (this.board[y][x].mode != 1) {
                        if (this.board[y][x].mode == 2) {
                            if (this.board[y][x].matchState == 0) {
                                this.game.drawImageAt(g, this.cellSprites[kind], drawX, drawY);
                                if (this.board[y][x].special > 0) {
                                    final int blinkFrame = this.board[y][x].animFrame / 2 % 2;
                                    this.game.drawImageAt(g, this.effectSprites[7 + blinkFrame], drawX, drawY);
                                    ++this.board[y][x].animFrame;
                                }
                            }
                            else if (this.board[y][x].matchState == 1) {
                                this.game.drawImageAt(g, this.cellSprites[6 + this.board[y][x].frame], drawX, drawY);
                            }
                        }
                        else if (this.board[y][x].mode == 3) {
                            this.game.drawImageAt(g, this.slideSprites[2 + this.board[y][x].frame], drawX, drawY);
                        }
                    }
                }
            }
        }
        this.game.addRect(this.boardX, this.boardY, this.boardW, this.boardH);
        g.setClip(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
    }

    /**
     * Reads game.keyCode and always clears it at the end, so each press acts for one frame. The
     * fire key always costs 20 energy, clamped at 0, even on an empty slot. With no power-up held
     * it marks the cursor cell and strips its special flag, so a fire-cleared cell pays no coin.
     * When a power-up is held, that power-up is used instead. Arrow keys move the cursor with
     * wrap-around.
     */
    public void handleInput() {
        int action = 0;
        ++this.stepCounter;
        switch (this.game.keyCode) {
        // 53, 52, 54, 50 and 56 are the MIDP Canvas codes for digit keys 5, 4, 6, 2 and 8. Each
        // shares a case with a negative code, and updateDemoCursor uses those same negative codes.
        case -5:
        case 53: {
            this.energy -= 20;
            if (this.energy < 0) {
                this.energy = 0;
            }
            // Power-up 0 needs a settled, unmatched cell under the cursor to take its kind from.
            // Otherwise it stays held.
            if (this.board[this.cursorRow][this.cursorCol].kind != EMPTY && this.board[this.cursorRow][this.cursorCol].mode == 0 && this.board[this.cursorRow][this.cursorCol].matchState == 0) {
                if (this.pendingAction == -1) {
                    this.board[this.cursorRow][this.cursorCol].special = 0;
                    this.board[this.cursorRow][this.cursorCol].matchState = 1;
                    action = 1;
                }
                else if (this.pendingAction == 0) {
                    this.removeMatching(this.cursorCol, this.cursorRow);
                    this.pendingAction = -1;
                    action = 2;
                }
            }
            // Power-ups 1 to 3 fire whatever is under the cursor, even an empty slot. The cursor
            // cell is not marked here; the slide, burst or sweep reaches it.
            if (this.pendingAction == 1) {
                this.sliding = true;
                this.slideRow = this.cursorRow;
                this.slideLeft = this.slideRight = this.cursorX;
                this.slideY = this.cursorY;
                // Each edge moves three quarters of a cell width per frame, less than one cell, so
                // the column under an edge changes by at most one per frame. With 20-pixel cells
                // that is 15 pixels.
                this.slideSpeed = this.cellSprites[0].width - this.cellSprites[0].width / 4;
                this.slideFrame = 0;
                this.pendingAction = -1;
                break;
            }
            if (this.pendingAction == 2) {
                this.markAdjacent(this.cursorCol, this.cursorRow);
                this.pendingAction = -1;
                break;
            }
            if (this.pendingAction == 3) {
                this.sweeping = true;
                this.sweepX = this.cursorX;
                this.sweepY = this.cursorY;
                // Once it starts moving, the sweep descends half a cell height per frame.
                this.sweepStep = this.cellSprites[0].height / 2;
                this.sweepTicks = 0;
                this.pendingAction = -1;
                break;
            }
            break;
        }
        case -3:
        case 52: {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 8;
            }
            this.cursorX = this.boardX + this.cellSprites[0].width * this.cursorCol + this.cellSprites[0].pivotX;
            break;
        }
        case -4:
        case 54: {
            ++this.cursorCol;
            if (this.cursorCol >= COLS) {
                this.cursorCol = 0;
            }
            this.cursorX = this.boardX + this.cellSprites[0].width * this.cursorCol + this.cellSprites[0].pivotX;
            break;
        }
        case -1:
        case 50: {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = 7;
            }
            this.cursorY = this.boardY + this.cellSprites[0].height * this.cursorRow + this.cellSprites[0].pivotY;
            break;
        }
        case -2:
        case 56: {
            ++this.cursorRow;
            if (this.cursorRow >= ROWS) {
                this.cursorRow = 0;
            }
            this.cursorY = this.boardY + this.cellSprites[0].height * this.cursorRow + this.cellSprites[0].pivotY;
            break;
        }
        // Switches to state 4 and leaves sound off. pendingPause is 1 only when sound was on and
        // has just been stopped here.
        case -7: {
            if (this.game.soundEnabled == 1) {
                this.game.stopController();
                System.out.println("\u58f0\u97f3\u505c\u6b62\u4e86");
                this.game.pendingPause = 1;
                this.game.soundEnabled = 0;
            }
            else {
                this.game.pendingPause = 0;
                this.game.soundEnabled = 0;
            }
            this.game.state = 4;
            this.game.selectedIndex = 1;
            this.game.keyCode = 0;
            this.game.repaintRequested = true;
            break;
        }
        // Switches to state 109, where paintState calls handlePauseMenu.
        case -6: {
            this.game.state = 109;
            this.game.selectedIndex = 1;
            this.game.cursor = 0;
            this.game.keyCode = 0;
            this.game.repaintRequested = true;
            break;
        }
        }
        this.game.keyCode = 0;
    }

    /**
     * stepCounter moves only when handleInput or updateDemoCursor runs, so the cursor stops
     * flickering while updates are frozen.
     */
    public void drawCursor(final Graphics g) {
        final int frame = this.stepCounter / 2 % 2;
        this.game.drawImageAt(g, this.cursorSprites[frame], this.cursorX, this.cursorY);
    }

    /**
     * Returns a slot to the empty state by resetting every Enemy2 field in place, and ignores
     * out-of-range coordinates. Positions become 0, so any code that gives the slot a kind must
     * also set its position and target, as spawnCell and resetBoard do.
     */
    public void clearCell(final int col, final int row) {
        if (col < 0 || col >= COLS || row < 0 || row >= ROWS) {
            return;
        }
        this.board[row][col].mode = 0;
        this.board[row][col].kind = EMPTY;
        this.board[row][col].flag = 0;
        this.board[row][col].frame = 0;
        this.board[row][col].animFrame = 0;
        this.board[row][col].spare = 0;
        this.board[row][col].special = 0;
        this.board[row][col].tag = 0;
        this.board[row][col].speed = 0;
        this.board[row][col].pulse = 0;
        this.board[row][col].hold = 0;
        this.board[row][col].timer = 0;
        this.board[row][col].matchState = 0;
        this.board[row][col].posX = 0;
        this.board[row][col].posY = 0;
        this.board[row][col].targetX = 0;
        this.board[row][col].targetY = 0;
    }

    /**
     * Exchanges all seventeen fields of two slots through a temporary Enemy2, so the board's
     * objects stay put and only their contents move. If either coordinate pair is out of range,
     * nothing happens. A field added to Enemy2 has to appear in all three copy blocks and in
     * clearCell, or it would stay behind when cells move.
     */
    public void swapCells(final int srcX, final int srcY, final int dstX, final int dstY) {
        if (srcX < 0 || srcX >= COLS || srcY < 0 || srcY >= ROWS) {
            return;
        }
        if (dstX < 0 || dstX >= COLS || dstY < 0 || dstY >= ROWS) {
            return;
        }
        final Enemy2 tmp = new Enemy2();
        tmp.mode = this.board[dstY][dstX].mode;
        tmp.kind = this.board[dstY][dstX].kind;
        tmp.flag = this.board[dstY][dstX].flag;
        tmp.frame = this.board[dstY][dstX].frame;
        tmp.animFrame = this.board[dstY][dstX].animFrame;
        tmp.spare = this.board[dstY][dstX].spare;
        tmp.special = this.board[dstY][dstX].special;
        tmp.tag = this.board[dstY][dstX].tag;
        tmp.speed = this.board[dstY][dstX].speed;
        tmp.pulse = this.board[dstY][dstX].pulse;
        tmp.hold = this.board[dstY][dstX].hold;
        tmp.timer = this.board[dstY][dstX].timer;
        tmp.matchState = this.board[dstY][dstX].matchState;
        tmp.posX = this.board[dstY][dstX].posX;
        tmp.posY = this.board[dstY][dstX].posY;
        tmp.targetX = this.board[dstY][dstX].targetX;
        tmp.targetY = this.board[dstY][dstX].targetY;
        this.board[dstY][dstX].mode = this.board[srcY][srcX].mode;
        this.board[dstY][dstX].kind = this.board[srcY][srcX].kind;
        this.board[dstY][dstX].flag = this.board[srcY][srcX].flag;
        this.board[dstY][dstX].frame = this.board[srcY][srcX].frame;
        this.board[dstY][dstX].animFrame = this.board[srcY][srcX].animFrame;
        this.board[dstY][dstX].spare = this.board[srcY][srcX].spare;
        this.board[dstY][dstX].special = this.board[srcY][srcX].special;
        this.board[dstY][dstX].tag = this.board[srcY][srcX].tag;
        this.board[dstY][dstX].speed = this.board[srcY][srcX].speed;
        this.board[dstY][dstX].pulse = this.board[srcY][srcX].pulse;
        this.board[dstY][dstX].hold = this.board[srcY][srcX].hold;
        this.board[dstY][dstX].timer = this.board[srcY][srcX].timer;
        this.board[dstY][dstX].matchState = this.board[srcY][srcX].matchState;
        this.board[dstY][dstX].posX = this.board[srcY][srcX].posX;
        this.board[dstY][dstX].posY = this.board[srcY][srcX].posY;
        this.board[dstY][dstX].targetX = this.board[srcY][srcX].targetX;
        this.board[dstY][dstX].targetY = this.board[srcY][srcX].targetY;
        this.board[srcY][srcX].mode = tmp.mode;
        this.board[srcY][srcX].kind = tmp.kind;
        this.board[srcY][srcX].flag = tmp.flag;
        this.board[srcY][srcX].frame = tmp.frame;
        this.board[srcY][srcX].animFrame = tmp.animFrame;
        this.board[srcY][srcX].spare = tmp.spare;
        this.board[srcY][srcX].special = tmp.special;
        this.board[srcY][srcX].tag = tmp.tag;
        this.board[srcY][srcX].speed = tmp.speed;
        this.board[srcY][srcX].pulse = tmp.pulse;
        this.board[srcY][srcX].hold = tmp.hold;
        this.board[srcY][srcX].timer = tmp.timer;
        this.board[srcY][srcX].matchState = tmp.matchState;
        this.board[srcY][srcX].posX = tmp.posX;
        this.board[srcY][srcX].posY = tmp.posY;
        this.board[srcY][srcX].targetX = tmp.targetX;
        this.board[srcY][srcX].targetY = tmp.targetY;
    }

    /**
     * Packs each column toward row 0 by swapping each non-empty cell up past the empty slots
     * counted so far. Example: with rows 0 and 2 empty and rows 1 and 3 filled, row 1 moves to row
     * 0 and row 3 to row 1. A moved cell keeps its current pixel position and gets speed 4 and a
     * new target, so updateCells animates it into place.
     */
    public void dropCells() {
        for (int x = 0; x < COLS; ++x) {
            int emptyCount = 0;
            for (int y = 0; y < ROWS; ++y) {
                if (this.board[y][x].kind == EMPTY) {
                    ++emptyCount;
                }
                if (this.board[y][x].kind != EMPTY && emptyCount > 0) {
                    this.swapCells(x, y - emptyCount, x, y);
                    // Mode 2 also excludes the moved cell from matching until updateCells lands
                    // it. A bursting cell (mode 3) keeps bursting where it moves.
                    if (this.board[y - emptyCount][x].mode != 3) {
                        this.board[y - emptyCount][x].mode = 2;
                    }
                    this.board[y - emptyCount][x].speed = 4;
                    this.board[y - emptyCount][x].targetX = this.boardX + this.cellSprites[0].width * x + this.cellSprites[0].pivotX;
                    this.board[y - emptyCount][x].targetY = this.boardY + this.cellSprites[0].height * (y - emptyCount) + this.cellSprites[0].pivotY;
                }
            }
        }
    }

    /**
     * Finds orthogonally connected groups of four or more same-kind cells that are settled and
     * unmatched, and marks each group to clear. Each group gives 12 energy per cell, up to 400,
     * and 15 points per cell plus 15 per combo point. It also adds a combo point when energy after
     * the gain is at least 200. Example: a 5-cell group at energy 190 gives energy 250, comboCount
     * 1 and 75 + 15 = 90 points.
     */
    public void checkMatches() {
        int marked = 0;
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (this.board[y][x].mode == 0 && this.board[y][x].kind != EMPTY && this.board[y][x].matchState == 0 && this.board[y][x].kind != 5) {
                    this.floodFill(x, y, this.board[y][x].kind);
                    // Smaller groups are left alone and re-filled from each of their cells later
                    // in the scan. The clearVisited call after every fill is what allows this.
                    if (this.groupSize >= 4) {
                        ++this.chainCount;
                        if (this.chainCount >= 3) {
                            this.chainCount = 0;
                            ++this.level;
                        }
                        this.energy += this.groupSize * 12;
                        if (this.energy > MAX_ENERGY) {
                            this.energy = MAX_ENERGY;
                        }
                        if (this.energy >= 200) {
                            ++this.comboCount;
                            if (this.comboCount > 99) {
                                this.comboCount = 99;
                            }
                            this.comboTimer = 10;
                        }
                        this.score += this.groupSize * 15 + this.comboCount * 15;
                        this.clearedCount += this.groupSize;
                        // Passing matchTarget, not merely reaching it, awards a random power-up
                        // and restarts the count. A power-up already held is replaced.
                        if (this.clearedCount > this.matchTarget) {
                            this.clearedCount = 0;
                            this.pendingAction = this.game.randomRange(0, 4);
                            marked = 2;
                        }
                        if (marked == 0) {
                            marked = 1;
                        }
                        // Marked cells now have matchState 1, so the outer test skips the rest of
                        // this group.
                        this.markVisited();
                    }
                    this.clearVisited();
                }
            }
        }
        if (this.game.demoMode == 0) {}
    }

    /**
     * A recursive four-way fill from (x,y) counts cells into groupSize and stamps visited with the
     * kind. It stops at the board edge, at kind 5, at other kinds, at visited slots, at cells not
     * in mode 0 and at matched cells. Recursion is at most 72 deep, one level per board cell.
     */
    public void floodFill(final int x, final int y, final int kind) {
        if (x < 0 || y < 0 || x >= COLS || y >= ROWS) {
            return;
        }
        if (this.board[y][x].kind == 5) {
            return;
        }
        if (this.board[y][x].kind != kind || this.visited[y][x] != EMPTY) {
            return;
        }
        if (this.board[y][x].mode != 0) {
            return;
        }
        if (this.board[y][x].matchState > 0) {
            return;
        }
        this.visited[y][x] = kind;
        ++this.groupSize;
        this.floodFill(x - 1, y, kind);
        this.floodFill(x + 1, y, kind);
        this.floodFill(x, y - 1, kind);
        this.floodFill(x, y + 1, kind);
    }

    public void clearVisited() {
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                this.visited[y][x] = EMPTY;
            }
        }
        this.groupSize = 0;
    }

    /**
     * Turns the last fill's visited cells into matched cells. checkMatches calls it only for
     * groups of four or more.
     */
    public void markVisited() {
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (this.visited[y][x] != EMPTY) {
                    this.board[y][x].matchState = 1;
                }
            }
        }
    }

    /**
     * Counts settled, unmatched cells. Fewer than 30 turns on hardMode for faster spawning. A
     * count of 72 means every slot holds a settled cell, and the session ends.
     */
    public void countCells() {
        int count = 0;
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (this.board[y][x].kind != EMPTY && this.board[y][x].mode == 0 && this.board[y][x].matchState == 0) {
                    ++count;
                }
            }
        }
        if (count < 30) {
            this.hardMode = true;
        }
        else {
            this.hardMode = false;
        }
        if (count == 72) {
            this.game.state = 8;
        }
    }

    /**
     * Once tick passes spawnInterval, draws a new interval and places one random cell in the first
     * empty slot of a randomly picked column. The cell starts below the board and rises to its
     * slot. Columns are picked until one has room, and when all nine are marked tried nothing
     * spawns. Higher levels add a chance of kind 5, and outside the demo a roll under 5 makes the
     * cell special with an ordinary kind.
     */
    public void spawnCell() {
        int spawnCol = 0;
        int spawnRow = ROWS;
        boolean found = false;
        if (this.tick > this.spawnInterval) {
            // Example: at level 24 the interval drops by 24 / 12 = 2, so a draw of 14 becomes 12.
            // In hardMode a further third goes, making it 8. A negative result is raised to 2.
            this.spawnInterval = this.game.randomRange(1, 16) - this.level / 12;
            if (this.hardMode) {
                this.spawnInterval -= this.spawnInterval / 3;
            }
            if (this.spawnInterval < 0) {
                this.spawnInterval = 2;
            }
            this.tick = 0;
            final boolean[] colDone = new boolean[COLS];
            for (int find = 0; find < COLS; ++find) {
                colDone[find] = false;
            }
            // tick is reused here as the tally of columns already tried. It keeps that tally
            // afterwards, so the next interval counts on from it.
            while (!found) {
                this.tick = 0;
                for (int k = 0; k < COLS; ++k) {
                    if (colDone[k]) {
                        ++this.tick;
                    }
                }
                if (this.tick == COLS) {
                    return;
                }
                spawnCol = this.game.randomRange(0, COLS);
                colDone[spawnCol] = true;
                // Scanning from row 7 down to 0 leaves spawnRow at the smallest empty row index,
                // the slot dropCells would fill next.
                for (int j = 7; j >= 0; --j) {
                    if (this.board[j][spawnCol].kind == EMPTY) {
                        spawnRow = j;
                    }
                }
                if (spawnRow < ROWS) {
                    found = true;
                }
            }
            final int chance = this.game.randomRange(0, 100);
            final int specialChance = this.game.randomRange(0, 100);
            this.board[spawnRow][spawnCol].kind = this.game.randomRange(0, 5);
            // Kind 5 is chosen when chance is below 3 at levels 21 to 40, below 6 at 41 to 60 and
            // below 10 from 61 up. Below level 21 it is never chosen here.
            if (this.level >= 21 && this.level <= 40) {
                if (chance < 3) {
                    this.board[spawnRow][spawnCol].kind = 5;
                }
            }
            else if (this.level >= 41 && this.level <= 60) {
                if (chance < 6) {
                    this.board[spawnRow][spawnCol].kind = 5;
                }
            }
            else if (this.level >= 61 && chance < 10) {
                this.board[spawnRow][spawnCol].kind = 5;
            }
            // A special cell always gets an ordinary random kind, replacing any kind 5 chosen
            // above.
            if (this.game.demoMode == 0 && specialChance < 5) {
                this.board[spawnRow][spawnCol].special = 1;
                this.board[spawnRow][spawnCol].kind = this.game.randomRange(0, 5);
            }
            this.board[spawnRow][spawnCol].mode = 2;
            this.board[spawnRow][spawnCol].speed = 4;
            this.board[spawnRow][spawnCol].posX = this.board[spawnRow][spawnCol].targetX = this.boardX + this.cellSprites[0].width * spawnCol + this.cellSprites[0].pivotX;
            // The cell starts one cell height below the board's bottom edge, so the mode 2
            // animation carries it up into its slot.
            this.board[spawnRow][spawnCol].posY = this.boardY + this.boardH + this.cellSprites[0].height;
            this.board[spawnRow][spawnCol].targetY = this.boardY + this.cellSprites[0].height * spawnRow + this.cellSprites[0].pivotY;
        }
    }

    /**
     * Every fourth play frame takes 2 energy below 200 and 3 at or above it. Example: idle from
     * 200, energy goes to 197, then falls 2 at a time. Below 200 the combo count and its panel are
     * cleared. Falling below 0 clamps energy and ends the session through state 8, but reaching
     * exactly 0 does not.
     */
    public void drainEnergy() {
        if (this.subTick > 3) {
            this.subTick = 0;
            if (this.energy < 200) {
                this.energy -= 2;
            }
            else {
                this.energy -= 3;
            }
        }
        if (this.energy < 200) {
            this.comboCount = 0;
            this.comboTimer = 0;
        }
        if (this.energy < 0) {
            this.energy = 0;
            this.game.state = 8;
        }
    }

    /**
     * Draws one gauge column per pixel of fill. barWidth = energy * 100 / 400, so energy 200 fills
     * 50 pixels and 300 fills 75. The trailing * 100 / 100 leaves the value unchanged. The marker
     * shows on alternate pairs of frames while energy is at least 200.
     */
    public void drawHealthBar(final Graphics g) {
        int barWidth = this.energy * BAR_WIDTH / MAX_ENERGY * 100 / 100;
        for (int i = 0; i < barWidth; ++i) {
            if (i < 50) {
                this.game.drawImageAt(g, this.gaugeSprites[2], this.gaugeX + i, this.gaugeY);
            }
            else {
                this.game.drawImageAt(g, this.gaugeSprites[1], this.gaugeX + i, this.gaugeY);
            }
        }
        this.game.addRect(this.gaugeX, this.gaugeY, BAR_WIDTH, this.gaugeSprites[1].height);
        if (this.energy >= 200 && this.blinkTick / 2 % 2 == 0) {
            this.game.drawFrame(g, this.gaugeSprites[3], this.markerX, this.markerY);
        }
    }

    /**
     * Uses a clip to reveal the progress sprite from the bottom up in proportion to clearedCount /
     * matchTarget. Example: 25 of 50 is 50%, so a 40-pixel sprite shows its lower 20 pixels.
     * matchTarget must not be 0. The clip then goes back to the view area, not the full screen.
     */
    public void drawProgress(final Graphics g) {
        final int percent = this.clearedCount * 100 / this.matchTarget;
        final int barHeight = percent * this.gaugeSprites[0].height / 100;
        g.setClip(this.barX, this.barY + this.gaugeSprites[0].height - barHeight, this.gaugeSprites[0].width, barHeight);
        this.game.drawFrame(g, this.gaugeSprites[0], this.barX, this.barY);
        g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
    }

    /**
     * Shows the held power-up icon at the label position. Types 0 to 2 flicker between two frames
     * every two calls, while type 3 uses the single sweep frame. Nothing is drawn while
     * pendingAction is -1, but animTick still advances.
     */
    public void drawSelector(final Graphics g) {
        final int frame = this.animTick / 2 % 2;
        if (this.pendingAction == 0) {
            this.game.drawFrame(g, this.effectSprites[0 + frame], this.labelX + this.effectSprites[0].width / 2, this.labelY + this.effectSprites[0].height / 2);
        }
        else if (this.pendingAction == 1) {
            this.game.drawFrame(g, this.effectSprites[2 + frame], this.labelX + this.effectSprites[0].width / 2, this.labelY + this.effectSprites[0].height / 2);
        }
        else if (this.pendingAction == 2) {
            this.game.drawFrame(g, this.effectSprites[4 + frame], this.labelX + this.effectSprites[0].width / 2, this.labelY + this.effectSprites[0].height / 2);
        }
        else if (this.pendingAction == 3) {
            this.game.drawFrame(g, this.effectSprites[6], this.labelX + this.effectSprites[0].width / 2, this.labelY + this.effectSprites[0].height / 2);
        }
        ++this.animTick;
    }

    /**
     * Marks every unmatched cell of the host cell's kind anywhere on the board, in any mode. The
     * combo check uses the energy from before this gain. At 200 or more, comboCount grows by the
     * number of cells, capped at 99, and the score gains 15 per combo point. Energy then rises 10
     * per cell. Example: 8 cells at energy 210 with combo 3 give combo 11, 165 points and energy
     * 290.
     */
    public void removeMatching(final int hostX, final int hostY) {
        final int kind = this.board[hostY][hostX].kind;
        int count = 0;
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (this.board[y][x].kind == kind && this.board[y][x].matchState == 0) {
                    this.board[y][x].matchState = 1;
                    ++count;
                }
            }
        }
        if (count > 0) {
            if (this.energy >= 200) {
                this.comboCount += count;
                if (this.comboCount > 99) {
                    this.comboCount = 99;
                }
                this.comboTimer = 10;
                this.score += this.comboCount * 15;
            }
            this.energy += count * 10;
            if (this.energy > MAX_ENERGY) {
                this.energy = MAX_ENERGY;
            }
        }
    }

    /**
     * Each frame, first marks the settled, unmatched cell under each slide edge, then moves both
     * edges outward. Each marked cell adds 10 energy. If energy after the gain is at least 200, it
     * also adds a combo point and 15 points per combo. Sliding ends once both edges, less the
     * pivot margin, have passed the board's sides.
     */
    public void updateSliding() {
        if (this.sliding) {
            final int colLeft = (this.slideLeft - this.boardX) / this.cellSprites[0].width;
            final int colRight = (this.slideRight - this.boardX) / this.cellSprites[0].width;
            // The left edge's column is computed with integer division. Positions left of boardX
            // are excluded by the slideLeft > boardX test, not by colLeft >= 0, because division
            // truncates toward zero.
            if (colLeft >= 0 && this.board[this.slideRow][colLeft].kind != EMPTY && this.board[this.slideRow][colLeft].mode == 0 && this.board[this.slideRow][colLeft].matchState == 0 && this.slideLeft > this.boardX) {
                this.board[this.slideRow][colLeft].matchState = 1;
                this.board[this.slideRow][colLeft].frame = 0;
                this.energy += 10;
                if (this.energy > MAX_ENERGY) {
                    this.energy = MAX_ENERGY;
                }
                if (this.energy >= 200) {
                    ++this.comboCount;
                    if (this.comboCount > 99) {
                        this.comboCount = 99;
                    }
                    this.comboTimer = 10;
                    this.score += this.comboCount * 15;
                }
            }
            // The right side needs both the index test and the pixel test, because the edge keeps
            // moving after it leaves the board.
            if (colRight < COLS && this.board[this.slideRow][colRight].kind != EMPTY && this.board[this.slideRow][colRight].mode == 0 && this.board[this.slideRow][colRight].matchState == 0 && this.slideRight < this.boardX + this.boardW) {
                this.board[this.slideRow][colRight].matchState = 1;
                this.board[this.slideRow][colRight].frame = 0;
                this.energy += 10;
                if (this.energy > MAX_ENERGY) {
                    this.energy = MAX_ENERGY;
                }
                if (this.energy >= 200) {
                    ++this.comboCount;
                    if (this.comboCount > 99) {
                        this.comboCount = 99;
                    }
                    this.comboTimer = 10;
                    this.score += this.comboCount * 15;
                }
            }
            this.slideLeft -= this.slideSpeed;
            this.slideRight += this.slideSpeed;
            ++this.slideFrame;
            if (this.slideLeft + this.cellSprites[0].pivotX <= this.boardX && this.slideRight - this.cellSprites[0].pivotX >= this.boardX + this.boardW) {
                this.sliding = false;
            }
        }
    }

    /**
     * Draws both edges with the same two-frame animation, clipped to the board so edges past the
     * sides are hidden. The clip then returns to the view area.
     */
    public void drawSliding(final Graphics g) {
        if (this.sliding) {
            g.setClip(this.boardX, this.boardY, this.boardW, this.boardH);
            final int frame = this.slideFrame / 2 % 2;
            this.game.drawImageAt(g, this.slideSprites[0 + frame], this.slideLeft, this.slideY);
            this.game.drawImageAt(g, this.slideSprites[0 + frame], this.slideRight, this.slideY);
            g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
        }
    }

    /**
     * Starts a burst (mode 3, frame 0) on each non-empty mode 0 cell in the 3x3 block centred on
     * (hostX, hostY), skipping positions off the board. Unlike the fire key, this does not test
     * matchState. Combo and energy work as in removeMatching, with the combo checked against
     * energy from before the 10 per cell. Example: with the cursor on a corner, at most 4 cells
     * burst.
     */
    public void markAdjacent(final int hostX, final int hostY) {
        int count = 0;
        if (hostX >= 0 && hostX < COLS && hostY >= 0 && hostY < ROWS && this.board[hostY][hostX].kind != EMPTY && this.board[hostY][hostX].mode == 0) {
            this.board[hostY][hostX].mode = 3;
            this.board[hostY][hostX].frame = 0;
            ++count;
        }
        if (hostX - 1 >= 0 && hostX - 1 < COLS && hostY >= 0 && hostY < ROWS && this.board[hostY][hostX - 1].kind != EMPTY && this.board[hostY][hostX - 1].mode == 0) {
            this.board[hostY][hostX - 1].mode = 3;
            this.board[hostY][hostX - 1].frame = 0;
            ++count;
        }
        if (hostX - 1 >= 0 && hostX - 1 < COLS && hostY - 1 >= 0 && hostY - 1 < ROWS && this.board[hostY - 1][hostX - 1].kind != EMPTY && this.board[hostY - 1][hostX - 1].mode == 0) {
            this.board[hostY - 1][hostX - 1].mode = 3;
            this.board[hostY - 1][hostX - 1].frame = 0;
            ++count;
        }
        if (hostX >= 0 && hostX < COLS && hostY - 1 >= 0 && hostY - 1 < ROWS && this.board[hostY - 1][hostX].kind != EMPTY && this.board[hostY - 1][hostX].mode == 0) {
            this.board[hostY - 1][hostX].mode = 3;
            this.board[hostY - 1][hostX].frame = 0;
            ++count;
        }
        if (hostX + 1 >= 0 && hostX + 1 < COLS && hostY - 1 >= 0 && hostY - 1 < ROWS && this.board[hostY - 1][hostX + 1].kind != EMPTY && this.board[hostY - 1][hostX + 1].mode == 0) {
            this.board[hostY - 1][hostX + 1].mode = 3;
            this.board[hostY - 1][hostX + 1].frame = 0;
            ++count;
        }
        if (hostX + 1 >= 0 && hostX + 1 < COLS && hostY >= 0 && hostY < ROWS && this.board[hostY][hostX + 1].kind != EMPTY && this.board[hostY][hostX + 1].mode == 0) {
            this.board[hostY][hostX + 1].mode = 3;
            this.board[hostY][hostX + 1].frame = 0;
            ++count;
        }
        if (hostX + 1 >= 0 && hostX + 1 < COLS && hostY + 1 >= 0 && hostY + 1 < ROWS && this.board[hostY + 1][hostX + 1].kind != EMPTY && this.board[hostY + 1][hostX + 1].mode == 0) {
            this.board[hostY + 1][hostX + 1].mode = 3;
            this.board[hostY + 1][hostX + 1].frame = 0;
            ++count;
        }
        if (hostX >= 0 && hostX < COLS && hostY + 1 >= 0 && hostY + 1 < ROWS && this.board[hostY + 1][hostX].kind != EMPTY && this.board[hostY + 1][hostX].mode == 0) {
            this.board[hostY + 1][hostX].mode = 3;
            this.board[hostY + 1][hostX].frame = 0;
            ++count;
        }
        if (hostX - 1 >= 0 && hostX - 1 < COLS && hostY + 1 >= 0 && hostY + 1 < ROWS && this.board[hostY + 1][hostX - 1].kind != EMPTY && this.board[hostY + 1][hostX - 1].mode == 0) {
            this.board[hostY + 1][hostX - 1].mode = 3;
            this.board[hostY + 1][hostX - 1].frame = 0;
            ++count;
        }
        if (count > 0) {
            if (this.energy >= 200) {
                this.comboCount += count;
                if (this.comboCount > 99) {
                    this.comboCount = 99;
                }
                this.comboTimer = 10;
                this.score += this.comboCount * 15;
            }
            this.energy += count * 10;
            if (this.energy > MAX_ENERGY) {
                this.energy = MAX_ENERGY;
            }
        }
    }

    /**
     * This moves the vertical sweep down the cursor's column every frame after the first two. It
     * marks each unmatched cell within one cell height of the sweep, and stops past the board
     * bottom. The computed sweepRow is not used.
     */
    public void updateSweep() {
        if (this.sweeping) {
            // sweepX is the cursor x and stays fixed during a sweep, so the column never changes.
            final int sweepCol = (this.sweepX - this.boardX) / this.cellSprites[0].width;
            final int sweepRow = (this.sweepY - this.boardY) / this.cellSprites[0].height;
            for (int y = 0; y < ROWS; ++y) {
                if (this.board[y][sweepCol].kind != EMPTY && this.board[y][sweepCol].matchState == 0) {
                    // Any unmatched cell whose position lies within one cell height of the sweep
                    // point is marked, in any mode. Its matchState then becomes 1, so later frames
                    // skip it.
                    int dist = this.board[y][sweepCol].posY - this.sweepY;
                    if (dist < 0) {
                        dist = -dist;
                    }
                    if (dist < this.cellSprites[0].height) {
                        this.board[y][sweepCol].matchState = 1;
                        this.board[y][sweepCol].frame = 0;
                        this.energy += 10;
                        if (this.energy > MAX_ENERGY) {
                            this.energy = MAX_ENERGY;
                        }
                        if (this.energy >= 200) {
                            ++this.comboCount;
                            if (this.comboCount > 99) {
                                this.comboCount = 99;
                            }
                            this.comboTimer = 10;
                            this.score += this.comboCount * 15;
                        }
                    }
                }
            }
            // The point stays at the cursor row for the first two updates, then moves one
            // sweepStep per update.
            if (this.sweepTicks > 1) {
                this.sweepY += this.sweepStep;
            }
            ++this.sweepTicks;
            if (this.sweepY - this.cellSprites[0].pivotY > this.boardY + this.boardH) {
                this.sweeping = false;
            }
        }
    }

    /**
     * Draws the sweep sprite clipped to the board, then returns the clip to the view area.
     */
    public void drawSweep(final Graphics g) {
        if (this.sweeping) {
            g.setClip(this.boardX, this.boardY, this.boardW, this.boardH);
            this.game.drawImageAt(g, this.effectSprites[6], this.sweepX, this.sweepY);
            g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
        }
    }

    /**
     * Keeps highScore at least as large as the live score, then passes both to drawDigits along
     * with the rope sprite set.
     */
    public void drawScore(final Graphics g) {
        if (this.highScore < this.score) {
            this.highScore = this.score;
        }
        this.game.drawDigits(g, this.game.ropeSprites, this.highScore, this.score);
    }

    /**
     * While comboTimer is above 0, draws the combo panel with its label frame and up to two
     * digits, then counts the timer down. Each new combo point sets the timer back to 10, so the
     * panel stays for 10 frames after the last one. Example: comboCount 37 draws 3 then 7, while 7
     * draws only the ones digit.
     */
    public void drawCombo(final Graphics g) {
        if (this.comboTimer > 0) {
            this.game.drawFrame(g, this.comboSprites[1], this.comboX, this.comboY);
            final int digitX = this.comboX + this.comboSprites[1].width - this.comboSprites[0].width - 5;
            final int digitY = this.comboY + 3;
            this.game.drawImageAt(g, this.comboSprites[0], digitX, digitY);
            final int tensX = this.comboX + 6;
            final int tensY = this.comboY + 4;
            final int tens = this.comboCount / 10;
            if (tens < 10 && tens > 0) {
                this.game.drawImageAt(g, this.digitSprites[tens], tensX, tensY);
            }
            final int onesX = tensX + this.digitSprites[0].width;
            final int onesVal = this.comboCount % 10;
            this.game.drawImageAt(g, this.digitSprites[onesVal], onesX, tensY);
            --this.comboTimer;
        }
    }

    /**
     * In play this runs after updateCells, which sets eggTick to 0, so the first frame drawn uses
     * index 1. The effect then shows indices 1 to 7 and switches off when the count reaches 8.
     */
    public void tickEffect() {
        if (this.game.eggActive > 0) {
            ++this.game.eggTick;
            if (this.game.eggTick >= 8) {
                this.game.eggActive = 0;
            }
        }
    }

    /**
     * eggTick indexes both tables from 0 up to 8, since tickEffect stops the effect at 8. Both
     * tables need at least 9 entries.
     */
    public void drawEffect(final Graphics g) {
        if (this.game.eggActive > 0) {
            // Both game tables are indexed by the same tick. One picks the frame and the other the
            // vertical offset from the cleared cell's position.
            final Sprite eggFrame = this.game.eggSprites[CatBubbleGame.eggFrames[this.game.eggTick]];
            final int ex = this.game.eggX;
            final int ey = this.game.eggY + CatBubbleGame.eggRise[this.game.eggTick];
            this.game.drawFrame(g, eggFrame, ex, ey);
        }
    }

    /**
     * Hysteresis between 80 and 240. Energy below 80 starts a blink, and the warning stays on
     * until energy climbs back to 240 or more, when a sound plays. Between the thresholds nothing
     * changes, so energy hovering near 80 does not start the blink again.
     */
    public void updateWarning() {
        final int lowThreshold = MAX_ENERGY / 5;
        final int highThreshold = MAX_ENERGY * 3 / 5;
        if (!this.warning && this.energy < lowThreshold) {
            this.warning = true;
            this.game.startBlink(3);
        }
        else if (this.warning && this.energy >= highThreshold) {
            this.warning = false;
            this.game.playSound(0, 0);
        }
    }

    /**
     * Runs the scripted demo. State 1 loads sprites, starts a session, replaces the board with
     * INITIAL_BOARD, loads the two button frames and falls through. State 2 runs the play loop
     * with updateDemoCursor in place of key input. It leaves out slides, sweeps, countCells, the
     * coin effect and the warning, and draws no score or combo.
     */
    public void paintDemo(final Graphics g) {
        switch (this.game.demoState) {
            case 1: {
                System.gc();
                this.loadSprites();
                this.resetGame();
                this.resetBoard();
                this.game.edgeSprites = new Sprite[2];
                for (int i = 0; i < 2; ++i) {
                    this.game.edgeSprites[i] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.edgeSprites, 1, 18, 1, 0, false);
                this.game.loadFramesAlt(this.game.edgeSprites, 1, 21, 1, 1, false);
                this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                this.arrowState = -1;
                this.arrowTimer = 0;
                this.game.demoState = 2;
                // fall through
            }
            case 2: {
                ++this.tick;
                if (this.game.redrawFlag == 1048575) {
                    this.game.drawImageFull(g, this.game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    this.game.redrawFlag = 0;
                }
                this.updateCells();
                this.updateDemoCursor();
                this.checkMatches();
                this.dropCells();
                this.spawnCell();
                this.drainEnergy();
                this.drawBoard(g);
                this.drawCursor(g);
                this.drawHealthBar(g);
                this.drawProgress(g);
                this.drawSelector(g);
                this.drawArrow(g);
                break;
            }
        }
    }

    /**
     * Draws the on-screen button in the board's lower-right corner. It is shown pressed, as frame
     * 1 moved 3 pixels lower, while arrowState is positive. The timer is tested before its
     * decrement. Set to 3 by a scripted fire, it reads 3, 2, 1, 0 and then -1, so the pressed
     * frame is drawn five times before the idle frame returns.
     */
    public void drawArrow(final Graphics g) {
        final int btnX = this.boardX + this.boardW - this.game.edgeSprites[0].width;
        final int btnY = this.boardY + this.boardH - this.game.edgeSprites[0].height;
        int offY = 0;
        int frame = 0;
        if (this.arrowState > 0) {
            offY = 3;
            frame = 1;
        }
        this.game.drawFrame(g, this.game.edgeSprites[frame], btnX, btnY + offY);
        if (this.arrowTimer-- < 0) {
            this.arrowState = -1;
            this.arrowTimer = 0;
        }
    }

    /**
     * Loads the fixed demo layout. Each non-EMPTY entry of INITIAL_BOARD becomes a settled,
     * non-special cell at its slot, and each EMPTY entry clears its slot. It also returns the
     * cursor to column 3, row 1, sets energy back to 200 and restarts the script with an 8-frame
     * delay.
     */
    public void resetBoard() {
        for (int y = 0; y < ROWS; ++y) {
            for (int x = 0; x < COLS; ++x) {
                if (GameScreen.INITIAL_BOARD[y][x] != EMPTY) {
                    this.board[y][x].kind = GameScreen.INITIAL_BOARD[y][x];
                    this.board[y][x].mode = 0;
                    this.board[y][x].special = 0;
                    this.board[y][x].posX = this.board[y][x].targetX = this.boardX + this.cellSprites[0].width * x + this.cellSprites[0].pivotX;
                    this.board[y][x].posY = this.board[y][x].targetY = this.boardY + this.cellSprites[0].height * y + this.cellSprites[0].pivotY;
                }
                else {
                    this.clearCell(x, y);
                }
                this.visited[y][x] = EMPTY;
            }
        }
        this.tick = 0;
        this.cursorCol = 3;
        this.cursorRow = 1;
        this.cursorX = this.boardX + this.cellSprites[0].width * this.cursorCol + this.cellSprites[0].pivotX;
        this.cursorY = this.boardY + this.cellSprites[0].height * this.cursorRow + this.cellSprites[0].pivotY;
        this.clearedCount = 0;
        this.energy = MAX_ENERGY / 2;
        this.demoStep = 0;
        this.demoDelay = 8;
    }

    /**
     * Plays DEMO_MOVES one entry at a time, using the same codes as handleInput's negative keys. A
     * move runs when demoDelay reaches 0. The delay is then 5 frames, 15 after steps 6 and 11,
     * which follow the two fire moves, and 25 after step 16, after which resetBoard restarts the
     * script. The cursor goes from (3,1) to column 2, row 5, fires, moves to column 5, row 4,
     * fires, and returns to (3,1).
     */
    public void updateDemoCursor() {
        int found = 0;
        ++this.stepCounter;
        --this.demoDelay;
        if (this.demoDelay > 0) {
            return;
        }
        if (this.demoStep == 16) {
            this.resetBoard();
            return;
        }
        final int move = GameScreen.DEMO_MOVES[this.demoStep];
        if (move == -5) {
            this.energy -= 20;
            if (this.energy < 0) {
                this.energy = 0;
            }
            // A scripted fire makes only the plain clear, and only when no power-up is held. The
            // button is shown pressed either way.
            if (this.board[this.cursorRow][this.cursorCol].kind != EMPTY && this.board[this.cursorRow][this.cursorCol].mode == 0 && this.board[this.cursorRow][this.cursorCol].matchState == 0 && this.pendingAction == -1) {
                this.board[this.cursorRow][this.cursorCol].special = 0;
                this.board[this.cursorRow][this.cursorCol].matchState = 1;
            }
            this.arrowState = 1;
            this.arrowTimer = 3;
        }
        else if (move == -3) {
            --this.cursorCol;
            if (this.cursorCol < 0) {
                this.cursorCol = 8;
            }
            this.cursorX = this.boardX + this.cellSprites[0].width * this.cursorCol + this.cellSprites[0].pivotX;
        }
        else if (move == -4) {
            ++this.cursorCol;
            if (this.cursorCol >= COLS) {
                this.cursorCol = 0;
            }
            this.cursorX = this.boardX + this.cellSprites[0].width * this.cursorCol + this.cellSprites[0].pivotX;
        }
        else if (move == -1) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = 7;
            }
            this.cursorY = this.boardY + this.cellSprites[0].height * this.cursorRow + this.cellSprites[0].pivotY;
        }
        else if (move == -2) {
            ++this.cursorRow;
            if (this.cursorRow >= ROWS) {
                this.cursorRow = 0;
            }
            this.cursorY = this.boardY + this.cellSprites[0].height * this.cursorRow + this.cellSprites[0].pivotY;
        }
        this.demoDelay = 5;
        ++this.demoStep;
        if (this.demoStep == 6) {
            this.demoDelay = 15;
        }
        else if (this.demoStep == 11) {
            this.demoDelay = 15;
        }
        else if (this.demoStep == 16) {
            this.demoDelay = 25;
        }
    }

    /**
     * Demo-side release. It drops the board and frees only the cell, gauge, cursor and button
     * sprite sets.
     */
    public void releaseBoard() {
        for (int i = 0; i < ROWS; ++i) {
            for (int j = 0; j < COLS; ++j) {
                this.board[i][j] = null;
            }
        }
        this.board = null;
        this.visited = null;
        this.game.clearFrames(this.cellSprites, 0, 0, 9);
        this.game.clearFrames(this.gaugeSprites, 0, 0, 4);
        this.game.clearFrames(this.cursorSprites, 0, 0, 2);
        this.game.clearFrames(this.game.edgeSprites, 0, 0, 2);
    }

    static {
        // Rows are listed top to bottom in [row][col] order, and -1 is EMPTY. resetBoard copies
        // the table cell by cell, so it must stay 8 rows of 9.
        INITIAL_BOARD = new int[][] { { 3, 2, 3, 2, 3, 0, 4, 3, 3 }, { 3, 2, 1, 3, 1, 1, 3, 4, 0 }, { 4, 0, 1, 4, 0, 4, 1, 3, 0 }, { 4, 1, 3, 3, 2, 0, 2, 2, 4 }, { 1, 0, 2, 0, 4, 3, 2, 1, 3 }, { 2, 0, 4, 0, 3, 2, 4, 4, 2 }, { 0, -1, 0, 3, -1, -1, 0, -1, 4 }, { 2, -1, -1, 2, -1, -1, -1, -1, -1 } };
        // Sixteen scripted moves. updateDemoCursor's test demoStep == 16 depends on this length.
        DEMO_MOVES = new int[] { -3, -2, -2, -2, -2, -5, -1, -4, -4, -4, -5, -1, -1, -1, -3, -3 };
    }

    public static final int[][] INITIAL_BOARD;
    public static final int[] DEMO_MOVES;
    /**
     * demoStep indexes DEMO_MOVES, and demoDelay counts frames until the next scripted move.
     */
    public int demoStep;
    public int demoDelay;

    /**
     * cellSprites[0] is the size and pivot reference for every board-to-pixel conversion in this
     * class.
     */
    public Sprite[] cellSprites;

    public Sprite[] gaugeSprites;

    public Sprite[] cursorSprites;

    public Sprite[] effectSprites;

    public Sprite[] slideSprites;

    public Sprite[] comboSprites;

    public Sprite[] digitSprites;

    /**
     * True from the low-energy blink until energy recovers to 240; see updateWarning.
     */
    public boolean warning;
    /**
     * Positive while the demo button shows pressed; arrowTimer counts its remaining draws.
     */
    public int arrowState;
    public int arrowTimer;
}
