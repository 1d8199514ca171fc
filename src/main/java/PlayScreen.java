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
    public int hiScore;
    public int shotFired;
    public static final int COLS = 7;
    public static final int ROWS = 10;
    public static final int EMPTY = -1;
    public Enemy2[][] cells = (Enemy2[][]) null;    // [row][col]
    public int[][] flooded = (int[][]) null;        // scratch map for the flood fill
    public int floodCount;                  // tiles reached by the current flood fill
    public int boardX;
    public int boardY;
    public int boardW;
    public int boardH;
    public static final int LAST_COL = 6;
    public int tileKinds;
    public int level;
    public int levelTick;                   // cleared groups since the last level step
    public static final int PREVIEW_COUNT = 5;
    public Enemy2[] falling = null;         // queued tiles; falling[0] is loaded next
    public int nextX;
    public int nextY;
    public int nextW;
    public int nextH;
    public int spawnPhase;                  // 1 while the queue moves down one slot
    public int spawnStep;
    public int spawnSpeed;
    public static final int ANIM_FRAMES = 30;
    public static final int SLIDE_MAX = 18;
    public static final int CHAIN_LEN = 5;
    public Enemy2[] sliding = null;         // shots in flight
    public int slideIndex;
    public int spawnedCount;                // shots currently in flight
    public int startX;
    public int startY;
    public int spawnState;                  // 0 idle, 1 aiming, 2 firing, 3 waiting for reload
    public int shelfX;
    public int shelfY;
    public int shelfW;
    public int shelfH;
    public int dropTimer;                   // aim offset from the right edge, in pixels
    public int dropOffset;
    public int dropStep;
    public int dropDivisor;
    public static final int HUD_H = 152;
    public static final int HUD_W = 145;
    public static final int COMBO_MAX = 75;
    public int gauge;
    public int gaugeX;
    public int gaugeY;
    public static final int MODE_NORMAL = 1;
    public static final int MODE_HARD = 2;
    public static final int MODE_EXTRA = 3;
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
    public int cursorX;
    public int cursorTargetX;
    public int cursorY;
    public int launcherFrame;
    public int launcherX;
    public int launcherY;
    public int chainCount;
    public int chainFlash;                  // frames left to show the combo counter
    public int comboX;
    public int comboY;
    public int lastCol;
    public int lastRow;
    public boolean wasFalling;
    public boolean dirtyFlag;               // a shot has landed since the last cleared group
    public int totalRemoved;                // star tiles cleared this run
    public Sprite[] fallTiles = null;
    public Sprite[] cursorImages = null;
    public Sprite[] barImages = null;
    public Sprite[] markerImages = null;
    public Sprite[] gemImages = null;
    public Sprite[] slideImages = null;
    public Sprite[] comboImages = null;
    public Sprite[] numberImages = null;
    public int floodedCount;                // tiles resting on the board
    public boolean warned;                  // alarm sound playing because the board is nearly full
    int clearX;
    int clearY;
    int clearTick;
    public int arrowFlag;
    // demo board, row by row from the top (-1 = empty)
    public static final int[][] SPAWN_TABLE = {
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
    public static final int[] FALL_SEQ = {2, 1, 3, 3, 0};      // demo queue contents
    public static final int[] PATH_STEPS = {1, 4, 1, 0};       // demo target columns
    public int pathIndex;
    public int pathTimer;

    public PlayScreen(CatBubbleGame owner) {
        game = owner;
    }

    /**
     * The per-frame driver. 1 sets up the board, 2 runs the intro, 3 is play, 4 is the quit
     * prompt, 5 is the stage-clear banner, 8 saves and leaves, and 109 is the menu.
     */
    public void render(Graphics g) {
        switch (game.state) {
            case 1:
                System.gc();
                buildHud();
                // initLevel must run after buildHud, because it reads nextX, nextY, boardX and the
                // board size that buildHud sets.
                initLevel();
                game.keyCode = 0;
                game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                game.state = 2;
                // falls through
            case 2:
                frameCount++;
                // This value is a flag for a full repaint; the next frame draws the whole
                // background once and then resets it.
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
                drawScore(g);
                drawCombo(g);
                drawPopup(g);
                game.drawBlink(g, 2);
                game.drawFrame(g, game.extraSprites[2], CatBubbleGame.originX + CatBubbleGame.boardWidth / 2, CatBubbleGame.originY + CatBubbleGame.viewHeight / 2);
                // The intro is drawn for 26 frames before play starts.
                if (frameCount > 25) {
                    frameCount = 0;
                    game.state = 3;
                    game.navigate(0, 0);
                }
                break;
            case 3:
                frameCount++;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                // Game logic runs only while no blink is showing. Drawing goes on regardless, so
                // the screen still updates.
                if (game.blinkState == 0) {
                    maybeShuffle();
                    // Input is skipped for one frame after a state change, so the key that caused
                    // it is not read again.
                    if (!game.repaintRequested) {
                        handleInput();
                    }
                    // This order matters. Bonus tiles start their effects before removal is
                    // advanced, shots move before detached tiles fall, and columns close gaps
                    // before new groups are searched. The loss and clear checks come last, so they
                    // see the board as it will be drawn.
                    checkTriggers();
                    updateSlide();
                    resolveMatches();
                    advanceSpawn();
                    moveBlocks();
                    queueFalling();
                    updatePending();
                    compactColumns();
                    checkGroups();
                    tickCombo();
                    updateWarning();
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
                drawScore(g);
                drawCombo(g);
                drawPopup(g);
                game.drawBlink(g, 2);
                game.repaintRequested = false;
                break;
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
                drawScore(g);
                drawCombo(g);
                drawPopup(g);
                game.drawLabel(g, "\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)", (byte) 3, (byte) 8);
                break;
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
                drawScore(g);
                drawCombo(g);
                drawPopup(g);
                drawClear(g);
                break;
            case 8:
                saveProgress();
                game.restart((byte) 50);
                break;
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
                drawScore(g);
                drawCombo(g);
                drawPopup(g);
                game.handlePauseMenu((byte) 3);
                break;
            default:
                break;
        }
        // The whole screen is reported as changed every frame.
        game.clipX = 0;
        game.clipY = 0;
        game.lastWidth = CatBubbleGame.screenWidth;
        game.lastHeight = CatBubbleGame.screenHeight;
    }

    /**
     * Everything is drawn once more before it is dropped. The loops cover the full 11 × 8
     * allocation, not only the 10 × 7 play area.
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
        drawScore(game.screenGraphics);
        drawCombo(game.screenGraphics);
        drawPopup(game.screenGraphics);
        for (int i = 0; i < 11; i++) {
            for (int i2 = 0; i2 < 8; i2++) {
                cells[i][i2] = null;
            }
        }
        for (int i3 = 0; i3 < 5; i3++) {
            falling[i3] = null;
        }
        for (int i4 = 0; i4 < 5; i4++) {
            sliding[i4] = null;
        }
        pending.removeAllElements();
        pending = null;
        cells = (Enemy2[][]) null;
        flooded = (int[][]) null;
        falling = null;
        sliding = null;
        game.resetStart();
        game.clearFrames(fallTiles, 0, 0, 15);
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
     * The score is stored before release is called, because release clears the board and images
     * that the result panel does not need.
     */
    public void saveProgress() {
        Calendar calendar = Calendar.getInstance();
        game.leftIndex = game.cells[game.pointCount][0].entryKey;
        if (game.leftIndex < 0) {
            game.leftIndex = 0;
        }
        game.leftCount = game.cells[game.pointCount][0].entryScore;
        game.pageCount = score;
        game.rightIndex = game.combo;
        // layoutMode 1 means the run reached the stage target read from the stage record.
        if (score < game.leftCount) {
            game.layoutMode = 0;
        } else {
            game.layoutMode = 1;
        }
        game.insertScore(game.pointCount, game.rightIndex, game.pageCount, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        game.score = totalRemoved;
        game.save();
        release();
        game.drawPanel(game.screenGraphics, game.layoutMode, game.pointCount);
    }

    /**
     * This draws the frame and background once into the screen buffer, and sets the board, queue
     * and gauge geometry that initLevel depends on.
     */
    public void buildHud() {
        game.screenGraphics.setColor(2302755);
        game.screenGraphics.fillRect(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        game.boxSprites = new Sprite[6];
        for (int i = 0; i < 6; i++) {
            game.boxSprites[i] = new Sprite();
        }
        game.loadFramesAlt(game.boxSprites, 13, 1, 6, 0, false);
        Sprite[] spriteArr = new Sprite[5];
        for (int i2 = 0; i2 < 5; i2++) {
            spriteArr[i2] = new Sprite();
        }
        game.loadFramesAlt(spriteArr, 31, 0, 5, 0, false);
        int i3 = CatBubbleGame.originX;
        // The number of middle pieces that fit between the two end pieces. One more is drawn so
        // the strip has no gap.
        int screenWidth = (CatBubbleGame.screenWidth - game.boxSprites[0].width - game.boxSprites[2].width) / game.boxSprites[1].width;
        game.drawFrame(game.screenGraphics, game.boxSprites[0], i3, CatBubbleGame.originY);
        int i4 = i3 + game.boxSprites[0].width;
        for (int i5 = 0; i5 < screenWidth + 1; i5++) {
            game.drawFrame(game.screenGraphics, game.boxSprites[1], i4, CatBubbleGame.originY);
            i4 += game.boxSprites[1].width;
        }
        game.drawFrame(game.screenGraphics, game.boxSprites[2], CatBubbleGame.screenWidth - game.boxSprites[2].width, CatBubbleGame.originY);
        if (game.activeFlag == 0) {
            game.drawFrame(game.screenGraphics, game.boxSprites[3], CatBubbleGame.originX + 10, CatBubbleGame.originY + 5);
            game.drawFrame(game.screenGraphics, game.boxSprites[4], CatBubbleGame.originX + 102, CatBubbleGame.originY + 5);
        }
        boardX = CatBubbleGame.originX;
        boardY = CatBubbleGame.originY + game.boxSprites[0].height - 1;
        boardW = CatBubbleGame.boardWidth - spriteArr[1].width - spriteArr[3].width;
        boardH = CatBubbleGame.viewHeight - game.boxSprites[0].height + 1;
        // vertical colour gradient behind the board, stepped every 5 lines
        int i6 = boardH / 5;
        int i7 = 33;
        int i8 = 47;
        int i9 = 117;
        int i10 = (95 - i7) / i6;
        int i11 = (161 - i8) / i6;
        int i12 = (214 - i9) / i6;
        for (int i13 = 0; i13 < boardH; i13++) {
            game.screenGraphics.setColor((i7 & 0xff) << 16 | (i8 & 0xff) << 8 | i9 & 0xff);
            game.screenGraphics.drawLine(boardX, boardY + i13, boardX + CatBubbleGame.boardWidth, boardY + i13);
            if (i13 % 5 == 0) {
                i7 += i10;
                i8 += i11;
                i9 += i12;
            }
        }
        int i14 = CatBubbleGame.originX;
        game.drawFrame(game.screenGraphics, spriteArr[0], i14, CatBubbleGame.originY + CatBubbleGame.viewHeight - spriteArr[0].height);
        int i15 = CatBubbleGame.originX + CatBubbleGame.boardWidth - spriteArr[1].width - spriteArr[3].width;
        int length = boardY - 1;
        game.drawFrame(game.screenGraphics, spriteArr[1], i15, length);
        int length2 = length + spriteArr[1].height;
        game.drawFrame(game.screenGraphics, spriteArr[2], i15, length2);
        nextX = i15;
        nextY = length2;
        nextW = spriteArr[2].width;
        nextH = spriteArr[2].height;
        // The gauge column holds as many middle pieces as fit in 152 pixels, above its cap piece.
        int i17 = (152 - spriteArr[4].height) / spriteArr[3].height;
        int width = CatBubbleGame.originX + CatBubbleGame.boardWidth - spriteArr[3].width;
        int i18 = boardY - 1;
        gaugeX = width + 5;
        gaugeY = i18 + 1;
        for (int i16 = 0; i16 < i17 + 1; i16++) {
            game.drawFrame(game.screenGraphics, spriteArr[3], width, i18);
            i18 += spriteArr[3].height;
        }
        game.drawFrame(game.screenGraphics, spriteArr[4], width, boardY - 1 + 152 - spriteArr[4].height);
        game.clearFrames(game.boxSprites, 0, 0, 6);
        game.clearFrames(spriteArr, 0, 0, 5);
    }


    /**
     * The board is filled from row 0 down. Each column gets rows 0 to 4 + r, where r comes from
     * randomRange(0, 3). Every other cell is emptied, and flooded is reset to −1 in the same pass.
     */
    public void initLevel() {
        frameCount = 0;
        shotFired = 0;
        fallTiles = new Sprite[15];
        for (int i = 0; i < 15; i++) {
            fallTiles[i] = new Sprite();
        }
        game.loadFramesAlt(fallTiles, 25, 0, 12, 0, false);
        game.loadFramesAlt(fallTiles, 6, 18, 3, 12, false);
        cursorImages = new Sprite[2];
        for (int i2 = 0; i2 < 2; i2++) {
            cursorImages[i2] = new Sprite();
        }
        game.loadFramesAlt(cursorImages, 0, 0 + game.combo * 14, 1, 0, true);
        game.loadFramesAlt(cursorImages, 0, 10 + game.combo * 14, 1, 1, true);
        barImages = new Sprite[1];
        barImages[0] = new Sprite();
        game.loadFramesAlt(barImages, 31, 2, 1, 0, false);
        markerImages = new Sprite[2];
        for (int i3 = 0; i3 < 2; i3++) {
            markerImages[i3] = new Sprite();
        }
        game.loadFramesAlt(markerImages, 32, 0, 2, 0, false);
        if (game.activeFlag == 0) {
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
        hiScore = game.cells[game.pointCount][0].entryScore;
        level = 1;
        levelTick = 0;
        slideActive = false;
        rightDone = false;
        leftDone = false;
        slideRow = 0;
        slideStep = 0;
        slideTick = 0;
        pending = new Vector();
        tileKinds = 5;
        // The arrays are one row and one column bigger than the play area. The shift and the shot
        // commit can touch row 10 without going out of bounds.
        cells = new Enemy2[11][8];
        flooded = new int[11][8];
        for (int i11 = 0; i11 < 11; i11++) {
            for (int i12 = 0; i12 < 8; i12++) {
                cells[i11][i12] = new Enemy2();
                cells[i11][i12].kind = -1;
                cells[i11][i12].state = 0;
                cells[i11][i12].timer = 0;
            }
        }
        floodCount = 0;
        int[] iArr = new int[7];
        for (int i13 = 0; i13 < 7; i13++) {
            iArr[i13] = 4 + game.randomRange(0, 3);
        }
        for (int i14 = 0; i14 < 10; i14++) {
            for (int i15 = 0; i15 < 7; i15++) {
                if (i14 <= iArr[i15]) {
                    cells[i14][i15].kind = game.randomRange(0, tileKinds - 1);
                    cells[i14][i15].state = 0;
                    cells[i14][i15].x = cells[i14][i15].homeX = boardX + fallTiles[0].width * i15 + fallTiles[0].pivotX;
                    cells[i14][i15].y = cells[i14][i15].homeY = boardY + fallTiles[0].height * i14 + fallTiles[0].pivotY;
                } else {
                    clearCell(i15, i14);
                }
                flooded[i14][i15] = -1;
            }
        }
        falling = new Enemy2[5];
        spawnPhase = 0;
        // Queue slots are one tile height plus 6 pixels apart. Slot 0 sits lowest and is the next
        // one loaded.
        spawnStep = fallTiles[0].height + 6;
        spawnSpeed = 4;
        for (int i16 = 0; i16 < 5; i16++) {
            falling[i16] = new Enemy2();
            falling[i16].kind = game.randomRange(0, tileKinds - 1);
            int i17 = falling[i16].kind;
            falling[i16].x = nextX + (nextW - fallTiles[i17].width) / 2 + fallTiles[i17].pivotX;
            falling[i16].y = nextY + nextH - 8 - spawnStep * i16 - fallTiles[i17].pivotY;
            falling[i16].homeY = falling[i16].y + spawnStep;
        }
        shelfX = nextX;
        shelfY = nextY + nextH + 1;
        shelfW = 42;
        shelfH = 9;
        spawnState = 0;
        dropOffset = 0;
        dropTimer = 0;
        dropDivisor = 3;
        // The aim moves a third of a tile per frame, so stepping across one column takes about 3
        // frames.
        dropStep = fallTiles[0].width / dropDivisor;
        gauge = 0;
        sliding = new Enemy2[5];
        for (int i19 = 0; i19 < 5; i19++) {
            sliding[i19] = new Enemy2();
            sliding[i19].kind = -1;
        }
        sliding[0].kind = game.randomRange(0, tileKinds - 1);
        sliding[0].state = 0;
        sliding[0].timer = 0;
        startX = nextX + (nextW - fallTiles[0].width) / 2 + fallTiles[0].pivotX;
        startY = boardY + boardH - fallTiles[0].pivotY;
        sliding[0].x = startX;
        sliding[0].y = startY;
        sliding[0].speedX = 30;
        sliding[0].speedY = 6;
        slideIndex = 0;
        spawnedCount = 0;
        launcherFrame = 0;
        launcherX = CatBubbleGame.boardRight - cursorImages[0].width + cursorImages[0].pivotX;
        launcherY = boardY + boardH + cursorImages[0].height - cursorImages[0].pivotY;
        cursorX = boardX + boardW;
        cursorTargetX = cursorX;
        cursorY = boardY + boardH - fallTiles[0].pivotY;
        if (game.activeFlag == 0) {
            chainCount = 0;
            chainFlash = 0;
            wasFalling = false;
            dirtyFlag = false;
            lastCol = -1;
            lastRow = -1;
            comboX = CatBubbleGame.boardRight - comboImages[1].width;
            comboY = boardY + boardH - comboImages[1].height - cursorImages[0].height - 1;
            game.initStart();
        }
        totalRemoved = 0;
        warned = false;
        floodedCount = 0;
        game.bonusCount = 0;
        game.bonusTimer = 0;
        game.comboCount = 0;
        game.comboTimer = 0;
    }

    /**
     * A cell is reset field by field, so the same object stays in the array. Coordinates outside
     * the 10 × 7 play area are ignored, which leaves the spare row untouched.
     */
    public void clearCell(int col, int row) {
        if (col < 0 || col >= 7 || row < 0 || row >= 10) {
            return;
        }
        cells[row][col].state = 0;
        cells[row][col].kind = -1;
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
     * Fields are copied rather than the array slots being swapped, so each slot keeps its own
     * object. Out-of-range positions leave both cells as they were.
     */
    public void swapCells(int col1, int row1, int col2, int row2) {
        if (col1 < 0 || col1 >= 7 || row1 < 0 || row1 >= 10) {
            return;
        }
        if (col2 < 0 || col2 >= 7 || row2 < 0 || row2 >= 10) {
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
     * This advances cells that are falling (state 2), blasted by a neighbour (state 3), or marked
     * by a group or sweep (markState 1). The last two are removed after two frames of timer. Row
     * 10 and column 7 are never visited.
     */
    public void resolveMatches() {
        int i = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < 10; i3++) {
            for (int i4 = 0; i4 < 7; i4++) {
                if (cells[i3][i4].kind != -1) {
                    if (cells[i3][i4].state != 0 && cells[i3][i4].state != 1) {
                        if (cells[i3][i4].state == 2) {
                            // The tile moves toward homeY from either side and snaps to it on
                            // overshoot. It returns to rest (state 0) once it is exactly on homeY.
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
                            // Fall speed rises by 1 per frame, up to 10 pixels.
                            cells[i3][i4].speedY++;
                            if (cells[i3][i4].speedY > 10) {
                                cells[i3][i4].speedY = 10;
                            }
                            if (cells[i3][i4].homeY - cells[i3][i4].y == 0) {
                                cells[i3][i4].state = 0;
                            }
                        } else if (cells[i3][i4].state == 3) {
                            if (cells[i3][i4].timer >= 2) {
                                // Clearing a star tile starts the pop-up animation at that spot.
                                // If several star tiles clear in the same frame, the last one
                                // scanned sets the position.
                                if (cells[i3][i4].hasStar > 0) {
                                    i2++;
                                    game.bonusCount = 1;
                                    game.bonusTimer = cells[i3][i4].x;
                                    game.comboCount = cells[i3][i4].y;
                                    game.comboTimer = 0;
                                }
                                clearCell(i4, i3);
                                i++;
                            } else {
                                cells[i3][i4].timer++;
                            }
                        }
                    }
                    if (cells[i3][i4].markState == 1) {
                        if (cells[i3][i4].timer >= 2) {
                            if (cells[i3][i4].hasStar > 0) {
                                i2++;
                                game.bonusCount = 1;
                                game.bonusTimer = cells[i3][i4].x;
                                game.comboCount = cells[i3][i4].y;
                                game.comboTimer = 0;
                            }
                            clearCell(i4, i3);
                            i++;
                        } else {
                            cells[i3][i4].timer++;
                        }
                    }
                }
            }
        }
        if (i > 0) {
            // Score for a clear of 3 or more tiles in one frame is 50 + 200 × (count − 3). For 5
            // tiles that is 50 + 400 = 450. While a chain is running, chainCount × (30 + 60 ×
            // (count − 3)) is added on top; with chainCount 2 and 5 tiles that gives 2 × 150 = 300
            // more.
            if (i >= 3) {
                score = score + 50 + 50 * ((i - 3) * 4);
                if (chainCount > 0) {
                    score += chainCount * (30 + 30 * ((i - 3) * 2));
                }
            }
            // The gauge fills for any clear, including clears of fewer than 3 tiles that earn no
            // points.
            addScore(i);
        }
        if (i2 > 0) {
            totalRemoved += i2;
            game.coins += i2;
        }
    }

    /**
     * A bonus tile fires only once it is at rest. bonusKind is cleared first, so the same tile
     * does not fire again on the next frame.
     */
    public void checkTriggers() {
        for (int i = 0; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                if (cells[i][i2].kind != -1 && cells[i][i2].state == 0 && cells[i][i2].bonusKind > 0) {
                    if (cells[i][i2].bonusKind == 1) {
                        slideActive = true;
                        rightDone = false;
                        leftDone = false;
                        slideRow = i;
                        slideLeftX = slideRightX = cells[i][i2].x;
                        slideY = cells[i][i2].y;
                        slideStep = fallTiles[0].width - fallTiles[0].width / 4;
                        slideTick = 0;
                        // Kind 1 starts a row sweep from the tile's own position. The tile itself
                        // is removed like a matched tile.
                        cells[i][i2].markState = 1;
                        cells[i][i2].timer = 0;
                        cells[i][i2].bonusKind = 0;
                    } else if (cells[i][i2].bonusKind == 2) {
                        cells[i][i2].bonusKind = 0;
                        // Kind 2 blasts the tile and its eight neighbours.
                        markNeighbors(i2, i);
                    }
                }
            }
        }
    }

    public void updateSlide() {
        if (slideActive) {
            // The sweep's left and right edges are turned into columns. The left index can go
            // below 0 and the right one past 6, which is why each side is bounds-checked before
            // the cell is read.
            int i = (slideLeftX - boardX) / fallTiles[0].width;
            int i2 = (slideRightX - boardX) / fallTiles[0].width;
            if (i >= 0 && !leftDone) {
                // A kind-20 tile stops the sweep in that direction. The sweep image for that side
                // then stops being drawn.
                if (cells[slideRow][i].kind == 20) {
                    leftDone = true;
                } else if (cells[slideRow][i].kind != -1 && cells[slideRow][i].markState == 0 && slideLeftX > boardX) {
                    cells[slideRow][i].markState = 1;
                    cells[slideRow][i].timer = 0;
                    // Each tile the sweep takes raises the chain, and it scores chainCount × 10.
                    // This means later tiles in the same sweep are worth more: 10, 20, 30, and so
                    // on.
                    chainCount++;
                    chainFlash = 10;
                    score += chainCount * 10;
                }
            }
            if (i2 < 7 && !rightDone) {
                if (cells[slideRow][i2].kind == 20) {
                    rightDone = true;
                } else if (cells[slideRow][i2].kind != -1 && cells[slideRow][i2].markState == 0 && slideRightX < boardX + boardW) {
                    cells[slideRow][i2].markState = 1;
                    cells[slideRow][i2].timer = 0;
                    chainCount++;
                    chainFlash = 10;
                    score += chainCount * 10;
                }
            }
            // Each frame both edges move three quarters of a tile width outward.
            slideLeftX -= slideStep;
            slideRightX += slideStep;
            slideTick++;
            // The sweep ends only when both edges have left the board, even if one side was
            // stopped early.
            if (slideLeftX + fallTiles[0].pivotX <= boardX && slideRightX - fallTiles[0].pivotX >= boardX + boardW) {
                slideActive = false;
            }
        }
    }

    public void drawSlide(Graphics g) {
        if (slideActive) {
            g.setClip(boardX, boardY, boardW, boardH);
            int i2 = slideTick / 2 % 2;
            if (!leftDone) {
                game.drawImageAt(g, slideImages[0 + i2], slideLeftX, slideY);
            }
            if (!rightDone) {
                game.drawImageAt(g, slideImages[0 + i2], slideRightX, slideY);
            }
            g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
        }
    }

    /**
     * A kind-20 tile leaves the grid when the cell above it (toward row 0) is empty, and keeps
     * falling as a separate object. Row 0 is never checked, so a kind-20 tile in the top row stays
     * put.
     */
    public void queueFalling() {
        for (int i = 1; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                if (cells[i][i2].kind == 20 && cells[i - 1][i2].kind == -1) {
                    Enemy2 enemy2 = new Enemy2();
                    enemy2.kind = 20;
                    enemy2.x = cells[i][i2].x;
                    enemy2.y = cells[i][i2].y;
                    enemy2.speedY = fallTiles[0].height / 2;
                    pending.addElement(enemy2);
                    clearCell(i2, i);
                }
            }
        }
    }

    /**
     * Each detached kind-20 tile marks every resting tile in its column that lies within one tile
     * height of it. It then moves on by half a tile per frame until it passes the bottom of the
     * board.
     */
    public void updatePending() {
        int i = 0;
        if (pending.size() == 0) {
            return;
        }
        for (int i2 = 0; i2 < pending.size(); i2++) {
            Enemy2 enemy2 = (Enemy2) pending.elementAt(i2);
            int i3 = (enemy2.x - boardX) / fallTiles[0].width;
            int i4 = (enemy2.y - boardY) / fallTiles[0].height;
            if (enemy2.kind == 20) {
                for (int i5 = 0; i5 < 10; i5++) {
                    if (cells[i5][i3].kind != -1 && cells[i5][i3].markState == 0) {
                        int abs = cells[i5][i3].y - enemy2.y;
                        if (abs < 0) {
                            abs = -abs;
                        }
                        if (abs < fallTiles[0].height) {
                            cells[i5][i3].markState = 1;
                            cells[i5][i3].timer = 0;
                            chainCount++;
                            chainFlash = 10;
                            score += chainCount * 10;
                        }
                    }
                }
                enemy2.y += enemy2.speedY;
                if (enemy2.y - fallTiles[0].pivotY > boardY + boardH) {
                    // Finished entries stay in the list with kind −1. The list is emptied only
                    // when every entry has finished, so a new entry added meanwhile keeps the
                    // whole list alive.
                    enemy2.kind = -1;
                    i++;
                }
            } else {
                i++;
            }
        }
        if (pending.size() == i) {
            pending.removeAllElements();
        }
    }

    public void drawPending(Graphics g) {
        if (pending.size() == 0) {
            return;
        }
        for (int i = 0; i < pending.size(); i++) {
            Enemy2 enemy2 = (Enemy2) pending.elementAt(i);
            if (enemy2.kind == 20) {
                game.drawImageAt(g, gemImages[2], enemy2.x, enemy2.y);
            }
        }
    }

    /**
     * The centre tile explodes but does not count toward the chain. Each of the up to eight
     * occupied neighbours adds one to the chain and scores chainCount × 10.
     */
    public void markNeighbors(int c, int r) {
        if (c >= 0 && c < 7 && r >= 0 && r < 10 && cells[r][c].kind != -1) {
            cells[r][c].state = 3;
            cells[r][c].timer = 0;
        }
        if (c - 1 >= 0 && c - 1 < 7 && r >= 0 && r < 10 && cells[r][c - 1].kind != -1) {
            cells[r][c - 1].state = 3;
            cells[r][c - 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c - 1 >= 0 && c - 1 < 7 && r - 1 >= 0 && r - 1 < 10 && cells[r - 1][c - 1].kind != -1) {
            cells[r - 1][c - 1].state = 3;
            cells[r - 1][c - 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c >= 0 && c < 7 && r - 1 >= 0 && r - 1 < 10 && cells[r - 1][c].kind != -1) {
            cells[r - 1][c].state = 3;
            cells[r - 1][c].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c + 1 >= 0 && c + 1 < 7 && r - 1 >= 0 && r - 1 < 10 && cells[r - 1][c + 1].kind != -1) {
            cells[r - 1][c + 1].state = 3;
            cells[r - 1][c + 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c + 1 >= 0 && c + 1 < 7 && r >= 0 && r < 10 && cells[r][c + 1].kind != -1) {
            cells[r][c + 1].state = 3;
            cells[r][c + 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c + 1 >= 0 && c + 1 < 7 && r + 1 >= 0 && r + 1 < 10 && cells[r + 1][c + 1].kind != -1) {
            cells[r + 1][c + 1].state = 3;
            cells[r + 1][c + 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c >= 0 && c < 7 && r + 1 >= 0 && r + 1 < 10 && cells[r + 1][c].kind != -1) {
            cells[r + 1][c].state = 3;
            cells[r + 1][c].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
        if (c - 1 >= 0 && c - 1 < 7 && r + 1 >= 0 && r + 1 < 10 && cells[r + 1][c - 1].kind != -1) {
            cells[r + 1][c - 1].state = 3;
            cells[r + 1][c - 1].timer = 0;
            chainCount++;
            chainFlash = 10;
            score += chainCount * 10;
        }
    }

    /**
     * This also counts the tiles that are resting or moving into floodedCount, which drives the
     * crowding alarm. Drawing therefore has to run before updateWarning reads it on the next
     * frame.
     */
    public void drawBoard(Graphics g) {
        g.setClip(boardX, boardY, boardW, boardH);
        floodedCount = 0;
        for (int i = 0; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                int i3 = cells[i][i2].kind;
                if (i3 != -1) {
                    int i4 = cells[i][i2].x;
                    int i5 = cells[i][i2].y;
                    if (cells[i][i2].state == 0) {
                        floodedCount++;
                        if (cells[i][i2].markState == 0) {
                            if (cells[i][i2].bonusKind > 0) {
                                int bonus = cells[i][i2].bonusKind - 1;
                                int blink = cells[i][i2].frameIndex / 2 % 2;
                                // Bonus tiles show two frames per bonus kind (3 to 4 and 5 to 6),
                                // switching every 2 drawn frames.
                                game.drawImageAt(g, gemImages[3 + bonus * 2 + blink], i4, i5);
                                cells[i][i2].frameIndex++;
                            } else {
                                if (i3 != 20) {
                                    game.drawImageAt(g, fallTiles[i3], i4, i5);
                                } else if (i3 == 20) {
                                    game.drawImageAt(g, gemImages[2], i4, i5);
                                }
                                if (cells[i][i2].hasStar > 0) {
                                    int blink = cells[i][i2].frameIndex / 2 % 2;
                                    game.drawImageAt(g, gemImages[0 + blink], i4, i5);
                                    cells[i][i2].frameIndex++;
                                }
                            }
                        } else if (cells[i][i2].markState == 1) {
                            // Marked tiles play frames 12 to 14 as their timer goes 0, 1, 2. This
                            // matches the removal in resolveMatches, which happens once timer
                            // reaches 2.
                            game.drawImageAt(g, fallTiles[12 + cells[i][i2].timer], i4, i5);
                        }
                    } else if (cells[i][i2].state != 1) {
                        if (cells[i][i2].state == 2) {
                            floodedCount++;
                            if (cells[i][i2].markState == 0) {
                                if (cells[i][i2].bonusKind > 0) {
                                    int bonus = cells[i][i2].bonusKind - 1;
                                    int blink = cells[i][i2].frameIndex / 2 % 2;
                                    game.drawImageAt(g, gemImages[3 + bonus * 2 + blink], i4, i5);
                                    cells[i][i2].frameIndex++;
                                } else {
                                    if (i3 != 20) {
                                        game.drawImageAt(g, fallTiles[i3], i4, i5);
                                    } else if (i3 == 20) {
                                        game.drawImageAt(g, gemImages[2], i4, i5);
                                    }
                                    if (cells[i][i2].hasStar > 0) {
                                        int blink = cells[i][i2].frameIndex / 2 % 2;
                                        game.drawImageAt(g, gemImages[0 + blink], i4, i5);
                                        cells[i][i2].frameIndex++;
                                    }
                                }
                            } else if (cells[i][i2].markState == 1) {
                                game.drawImageAt(g, fallTiles[12 + cells[i][i2].timer], i4, i5);
                            }
                        } else if (cells[i][i2].state == 3) {
                            // Blasted tiles use sweep frames 2 to 4 in the same way.
                            game.drawImageAt(g, slideImages[2 + cells[i][i2].timer], i4, i5);
                        }
                    }
                }
            }
        }
        game.addRect(boardX, boardY, boardW, boardH);
        g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth, CatBubbleGame.viewHeight);
    }

    /**
     * Phase 1 runs after each shot. All five queue tiles slide down one slot with speed 4, 7, 10,
     * and so on. Once all five are in place, the front tile is loaded into the launcher and the
     * queue shifts.
     */
    public void advanceSpawn() {
        switch (spawnPhase) {
            case 1: {
                int i = 0;
                for (int i2 = 0; i2 < 5; i2++) {
                    falling[i2].y += spawnSpeed;
                    if (falling[i2].y >= falling[i2].homeY) {
                        falling[i2].y = falling[i2].homeY;
                        i++;
                    }
                }
                spawnSpeed += 3;
                if (i == 5) {
                    for (int i3 = 0; i3 < 5; i3++) {
                        // homeY moves one more step on ahead of the shift, so each slot's target
                        // is one step below its current resting place when the queue next
                        // advances.
                        falling[i3].homeY += spawnStep;
                    }
                    dropTimer = 0;
                    spawnState = 0;
                    launcherFrame = 0;
                    sliding[slideIndex].kind = falling[0].kind;
                    sliding[slideIndex].bonusKind = falling[0].bonusKind;
                    sliding[slideIndex].state = 0;
                    sliding[slideIndex].frameIndex = falling[0].frameIndex;
                    sliding[slideIndex].x = startX;
                    sliding[slideIndex].y = startY;
                    sliding[slideIndex].speedX = 30;
                    sliding[slideIndex].speedY = 6;
                    game.keyCode = 0;
                    for (int i4 = 0; i4 < 4; i4++) {
                        falling[i4].kind = falling[i4 + 1].kind;
                        falling[i4].bonusKind = falling[i4 + 1].bonusKind;
                        falling[i4].frameIndex = falling[i4 + 1].frameIndex;
                        falling[i4].x = falling[i4 + 1].x;
                        falling[i4].y = falling[i4 + 1].y;
                        falling[i4].homeY = falling[i4 + 1].homeY;
                    }
                    // Slot 4 gets a fresh tile at the top position, the same place initLevel puts
                    // the fifth tile.
                    falling[4].bonusKind = 0;
                    falling[4].timer = 0;
                    falling[4].frameIndex = 0;
                    if (level <= 40) {
                        falling[4].kind = game.randomRange(0, tileKinds - 1);
                    } else {
                        falling[4].kind = game.randomRange(0, tileKinds);
                    }
                    falling[4].x = nextX + (nextW - fallTiles[0].width) / 2 + fallTiles[0].pivotX;
                    falling[4].y = nextY + nextH - 8 - spawnStep * 4 - fallTiles[0].pivotY;
                    falling[4].homeY = falling[4].y + spawnStep;
                    // a full gauge turns the new queue tile into a bonus tile
                    if (75 == gauge) {
                        falling[4].bonusKind = 1 + game.randomRange(0, 2);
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

    public void drawNext(Graphics g) {
        for (int i = 0; i < 5; i++) {
            int i2 = falling[i].kind;
            if (i2 != -1) {
                if (falling[i].bonusKind == 0) {
                    game.drawFrame(g, fallTiles[i2], falling[i].x, falling[i].y);
                }
                if (falling[i].bonusKind > 0) {
                    int bonus = falling[i].bonusKind - 1;
                    int blink = falling[i].frameIndex / 2 % 2;
                    game.drawFrame(g, gemImages[3 + bonus * 2 + blink], falling[i].x, falling[i].y);
                    falling[i].frameIndex++;
                }
            }
        }
        // This repaints the background under the bar area before drawing the bar, so queue tiles
        // moving past it leave no trail.
        g.setClip(nextX, nextY + barImages[0].height - 5, barImages[0].width, barImages[0].height + 5);
        g.drawImage(game.background, 0, 0, game.anchor);
        g.setClip(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        game.drawImageAt(g, barImages[0], nextX, nextY);
    }

    public void handleInput() {
        if (spawnState == 0) {
            // Fire is accepted only while fewer than 4 shots are in flight. The counter goes down
            // again when a shot is committed to the grid, in moveBlocks or findLandingRow.
            if ((game.keyCode == -5 || game.keyCode == 53) && spawnedCount < 4) {
                spawnedCount++;
                spawnState = 1;
            }
            // fireHeld is set when the fire key is released: a tap that is already released fires
            // at once at the current dropTimer, without aiming, if it was accepted above.
            if (spawnState == 1 && game.fireHeld) {
                spawnState = 2;
            }
            // This key opens the quit prompt (state 4). The other soft key below opens the menu
            // (state 109). Clearing keyCode stops the same press from being read again in the new
            // state.
            if (game.keyCode == -7) {
                if (game.gameMode == 1) {
                    game.stopController();
                    System.out.println("声音停止了");
                    game.pendingPause = 1;
                    game.gameMode = 0;
                } else {
                    game.pendingPause = 0;
                    game.gameMode = 0;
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
        } else if (spawnState == 1) {
            // While aiming, the marker steps left by a third of a tile each frame. It wraps to the
            // right edge once it passes 7 tile widths, which covers all columns 0 through 6.
            dropTimer += dropStep;
            if (dropTimer > 7 * fallTiles[0].width) {
                dropTimer = 0;
            }
            if (game.fireHeld) {
                spawnState = 2;
            }
        } else if (spawnState == 2) {
            // The target x is parked in markState while the tile is in flight. It only gets its
            // grid meaning back when moveBlocks writes the tile into a cell and clearCell resets
            // the field.
            sliding[slideIndex].markState = boardX + boardW - fallTiles[0].pivotX - dropTimer / fallTiles[0].width * fallTiles[0].width;
            // These two clamps keep the target inside the board. Without them, a target left of 0
            // or right of the board edge would never be reached, because moveBlocks compares
            // markState against x.
            if (sliding[slideIndex].markState <= 0) {
                sliding[slideIndex].markState = fallTiles[0].pivotX;
            }
            if (sliding[slideIndex].markState > boardX + boardW) {
                sliding[slideIndex].markState = boardX + boardW - fallTiles[0].pivotX;
            }
            sliding[slideIndex].state = 1;
            // The in-flight slots form a ring of 5. The reload in advanceSpawn refills the slot
            // that slideIndex now points to.
            slideIndex++;
            if (slideIndex >= 5) {
                slideIndex = 0;
            }
            spawnState = 3;
            shotFired = 1;
            spawnPhase = 1;
            launcherFrame = 1;
        }
    }

    /**
     * This is intentionally left empty. Per-frame work runs from render.
     */
    public void step() {}

    /**
     * The aim marker is drawn dropTimer pixels left of the right edge. Unlike the shot target it
     * is not snapped, so it moves smoothly between columns.
     */
    public void drawCursor(Graphics g) {
        game.drawImageAt(g, cursorImages[launcherFrame], launcherX, launcherY);
        int markerX = cursorX - dropTimer;
        game.drawFrame(g, markerImages[1], markerX, cursorY);
        if (game.activeFlag == 1) {
            int lift = 0;
            if (arrowFlag > 0) {
                lift = 3;
            }
            game.drawFrame(g, game.edgeSprites[0], launcherX, launcherY + lift);
        }
    }

    /**
     * Each shot moves in three phases. State 1 slides left along the bottom, state 2 rises up its
     * column, and state 3 commits it into the grid. Every phase runs for all 5 slots on every
     * frame.
     */
    public void moveBlocks() {
        for (int i1 = 0; i1 < 5; i1++) {
            if (sliding[i1].state == 1) {
                sliding[i1].timer++;
                sliding[i1].x -= sliding[i1].speedX;
                if (game.combo == 6) {
                    sliding[i1].x -= 2;
                }
                // The horizontal speed drops by 3 only on the first three frames, so the pixels
                // travelled per frame are 30, 27, 24, 21 and then stay at 21.
                if (sliding[i1].timer < 4) {
                    sliding[i1].speedX -= 3;
                }
                // A shot stops sliding early when it reaches a tile already in the last row.
                // Otherwise it stops when it passes its aimed column.
                if (canLand(sliding[i1])) {
                    sliding[i1].state = 2;
                    sliding[i1].x = sliding[i1].homeX;
                    // If the tile it hits in the last row leaves no column to its right (homeX
                    // falls into column 7), the board is full and the run ends through state 8.
                    if ((sliding[i1].x - boardX) / fallTiles[0].width >= 7) {
                        game.state = 8;
                    }
                } else if (sliding[i1].markState >= sliding[i1].x) {
                    sliding[i1].state = 2;
                    sliding[i1].x = sliding[i1].markState;
                }
            } else if (sliding[i1].state == 2) {
                sliding[i1].timer++;
                sliding[i1].y -= sliding[i1].speedY;
                if (game.combo == 6) {
                    sliding[i1].y -= 2;
                }
                // The rise accelerates by 2 pixels per frame, up to a cap of 18. For example: 6,
                // 8, 10, ..., 18.
                sliding[i1].speedY += 2;
                if (sliding[i1].speedY > 18) {
                    sliding[i1].speedY = 18;
                }
                // A return value of 2 means findLandingRow has already moved the tile into the
                // grid, so only a return of 1 moves the shot on to commit.
                if (findLandingRow(sliding[i1]) == 1) {
                    sliding[i1].y = sliding[i1].homeY;
                    sliding[i1].state = 3;
                }
            } else if (sliding[i1].state == 3) {
                int col = (sliding[i1].x - boardX) / fallTiles[0].width;
                int row = (sliding[i1].y - boardY) / fallTiles[0].height;
                // When the computed cell is already taken, the shot goes into the next row. The
                // arrays have 11 rows and 8 columns, so row + 1 stays inside them even from row 9.
                if (cells[row][col].kind != -1) {
                    row++;
                }
                clearCell(col, row);
                cells[row][col].kind = sliding[i1].kind;
                cells[row][col].bonusKind = sliding[i1].bonusKind;
                cells[row][col].frameIndex = sliding[i1].frameIndex;
                cells[row][col].x = cells[row][col].homeX = boardX + fallTiles[0].width * col + fallTiles[0].pivotX;
                cells[row][col].y = cells[row][col].homeY = boardY + fallTiles[0].height * row + fallTiles[0].pivotY;
                sliding[i1].kind = -1;
                sliding[i1].state = 0;
                sliding[i1].timer = 0;
                spawnedCount--;
                dirtyFlag = true;
                lastCol = col;
                lastRow = row;
            }
        }
    }

    /**
     * This scans the last row (9) from right to left. The first occupied cell within one tile
     * width of the shot sets homeX to the column just right of that tile, and the method reports a
     * hit.
     */
    public boolean canLand(Enemy2 tile) {
        for (int i = 6; i >= 0; i--) {
            if (cells[9][i].kind != -1) {
                int x = boardX + fallTiles[0].width * i + fallTiles[0].pivotX;
                if (tile.x - x <= fallTiles[0].width) {
                    tile.homeX = x + fallTiles[0].width;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Return values: 0 means the shot is still rising. 1 means it should settle at homeY. 2 means
     * it was attached below a tile that is still falling and is now owned by the grid.
     */
    public int findLandingRow(Enemy2 tile) {
        int i = (tile.x - boardX) / fallTiles[0].width;
        for (int i2 = 9; i2 >= 0; i2--) {
            if (cells[i2][i].kind != -1) {
                int i3 = cells[i2][i].y;
                if (tile.y - i3 <= fallTiles[0].height) {
                    // landing on a tile that is still moving: attach below it and move along
                    if (cells[i2][i].state == 2) {
                        clearCell(i, i2 + 1);
                        cells[i2 + 1][i].kind = tile.kind;
                        cells[i2 + 1][i].bonusKind = tile.bonusKind;
                        cells[i2 + 1][i].frameIndex = tile.frameIndex;
                        cells[i2 + 1][i].x = cells[i2 + 1][i].homeX = tile.x;
                        cells[i2 + 1][i].y = i3 + fallTiles[0].height;
                        cells[i2 + 1][i].homeY = boardY + fallTiles[0].height * (i2 + 1) + fallTiles[0].pivotY;
                        cells[i2 + 1][i].state = 2;
                        // The new tile copies the falling tile's speed, so the two travel together
                        // rather than pulling apart.
                        cells[i2 + 1][i].speedY = cells[i2][i].speedY;
                        tile.kind = -1;
                        tile.state = 0;
                        tile.timer = 0;
                        spawnedCount--;
                        dirtyFlag = true;
                        lastCol = i;
                        lastRow = i2 + 1;
                        return 2;
                    }
                    tile.homeY = i3 + fallTiles[0].height;
                    return 1;
                }
            }
        }
        // If the column is empty all the way up, the shot settles just under the top edge, in row
        // 0.
        if (cells[0][i].kind == -1) {
            int i4 = boardY - fallTiles[0].pivotY;
            if (tile.y - i4 <= fallTiles[0].height) {
                tile.homeY = i4 + fallTiles[0].height;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Shots in their first three frames of flight use the frame six further on, which shows them
     * moving.
     */
    public void drawBlocks(Graphics g) {
        for (int i = 0; i < 5; i++) {
            if (sliding[i].kind != -1) {
                if (sliding[i].bonusKind == 0) {
                    if (sliding[i].timer <= 3 && sliding[i].timer != 0) {
                        game.drawFrame(g, fallTiles[sliding[i].kind + 6], sliding[i].x, sliding[i].y);
                    } else {
                        game.drawFrame(g, fallTiles[sliding[i].kind], sliding[i].x, sliding[i].y);
                    }
                } else if (sliding[i].bonusKind > 0) {
                    int bonus = sliding[i].bonusKind - 1;
                    int blink = sliding[i].frameIndex / 2 % 2;
                    game.drawFrame(g, gemImages[3 + bonus * 2 + blink], sliding[i].x, sliding[i].y);
                    sliding[i].frameIndex++;
                }
            }
        }
    }

    /**
     * The check only starts from tiles that are resting, unmarked, plain and not kind 20.
     * floodFill applies the same filter, so bonus and moving tiles never join or link a group.
     */
    public void checkGroups() {
        int cleared = 0;
        for (int i = 0; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                if (cells[i][i2].kind != -1 && cells[i][i2].kind != 20 && cells[i][i2].state == 0 && cells[i][i2].markState == 0
                        && cells[i][i2].bonusKind == 0) {
                    floodFill(i2, i, cells[i][i2].kind);
                    // A group of 3 or more connected tiles is marked for removal. Every third
                    // group cleared raises the level by one.
                    if (floodCount >= 3) {
                        cleared = 1;
                        markFlooded();
                        levelTick++;
                        if (levelTick > 2) {
                            levelTick = 0;
                            level++;
                        }
                        // Clearing dirtyFlag and the last landing cell ties them to the last shot
                        // that has not yet made a group.
                        dirtyFlag = false;
                        lastCol = -1;
                        lastRow = -1;
                        chainCount++;
                        chainFlash = 10;
                    }
                    // The scratch map is reset after every start tile, whether or not its group
                    // was large enough. This keeps flooded at −1 for the next floodFill.
                    clearFlood();
                }
            }
        }
        if (cleared == 1 && game.activeFlag == 0) {}
    }

    /**
     * The recursion goes at most 70 levels deep, one for each cell. A cell is entered once,
     * because flooded is set before the four neighbours are visited.
     */
    public void floodFill(int c, int r, int kind) {
        if (c < 0 || r < 0 || c >= 7 || r >= 10) {
            return;
        }
        if (cells[r][c].kind == kind && cells[r][c].kind != 20 && cells[r][c].state == 0 && cells[r][c].markState == 0 && cells[r][c].bonusKind == 0 && flooded[r][c] == -1) {
            flooded[r][c] = kind;
            floodCount++;
            floodFill(c - 1, r, kind);
            floodFill(c + 1, r, kind);
            floodFill(c, r - 1, kind);
            floodFill(c, r + 1, kind);
        }
    }

    public void clearFlood() {
        for (int i = 0; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                flooded[i][i2] = -1;
            }
        }
        floodCount = 0;
    }

    public void markFlooded() {
        for (int i = 0; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                if (flooded[i][i2] != -1) {
                    cells[i][i2].markState = 1;
                    cells[i][i2].timer = 0;
                    flooded[i][i2] = -1;
                }
            }
        }
    }

    /**
     * Gravity here pulls toward row 0, the top. Each tile moves up by the number of empty cells
     * above it in its column. For example, with rows 0 and 2 empty, the tile in row 3 moves to row
     * 1.
     */
    public void compactColumns() {
        for (int i3 = 0; i3 < 7; i3++) {
            int i4 = 0;
            for (int i5 = 0; i5 < 10; i5++) {
                if (cells[i5][i3].kind == -1) {
                    i4++;
                }
                if (cells[i5][i3].kind != -1 && i4 > 0) {
                    // The swap exchanges field values, not objects, so the empty cell ends up
                    // where the tile was. Its position is then restored from the row it started
                    // in, so it slides up to its new homeY instead of jumping there.
                    swapCells(i3, i5 - i4, i3, i5);
                    cells[i5 - i4][i3].state = 2;
                    cells[i5 - i4][i3].speedY = 4;
                    cells[i5 - i4][i3].x = boardX + fallTiles[0].width * i3 + fallTiles[0].pivotX;
                    cells[i5 - i4][i3].y = boardY + fallTiles[0].height * i5 + fallTiles[0].pivotY;
                    cells[i5 - i4][i3].homeX = boardX + fallTiles[0].width * i3 + fallTiles[0].pivotX;
                    cells[i5 - i4][i3].homeY = boardY + fallTiles[0].height * (i5 - i4) + fallTiles[0].pivotY;
                }
            }
        }
    }

    /**
     * The board shifts more often as the level rises: a shift happens once frameCount + level
     * passes 200. At level 1 that takes about 200 frames; at level 150, about 50.
     */
    public void maybeShuffle() {
        if (frameCount + level > 200) {
            shuffleBoard();
            chainCount = 0;
            frameCount = 0;
        }
    }

    // shifts every column whose last row is still free down by one and fills row 0 with new tiles
    public void shuffleBoard() {
        // A column is marked when its last row is occupied. Marked columns are not shifted, so
        // they cannot be pushed past row 9.
        boolean[] zArr = new boolean[7];
        for (int i3 = 0; i3 < 7; i3++) {
            zArr[i3] = false;
        }
        for (int i6 = 0; i6 < 7; i6++) {
            if (cells[9][i6].kind != -1) {
                zArr[i6] = true;
            }
        }
        for (int i7 = 0; i7 < 7; i7++) {
            if (!zArr[i7]) {
                // Swapping down from row 10 relies on the spare eleventh row. The value that lands
                // in row 10 is ignored by every loop that only reads rows 0 through 9.
                for (int i8 = 10; i8 > 0; i8--) {
                    swapCells(i7, i8, i7, i8 - 1);
                    // Tiles that are already exploding (state 3) keep that state. Only resting or
                    // moving tiles are set to fall toward their new row.
                    if (cells[i8][i7].state != 3) {
                        cells[i8][i7].state = 2;
                    }
                    cells[i8][i7].speedY = 8;
                    cells[i8][i7].homeX = boardX + fallTiles[0].width * i7 + fallTiles[0].pivotX;
                    cells[i8][i7].homeY = boardY + fallTiles[0].height * i8 + fallTiles[0].pivotY;
                }
            }
        }
        // The results of these draws are discarded; they only advance the random generator between
        // shifts.
        game.randomRange(0, 7);
        game.randomRange(0, 7);
        game.randomRange(0, 7);
        int extraKindChance;
        // Extra-kind chance by level: below 20 there is none, 20 to 39 gives 10%, 40 to 59 gives
        // 20%, and 60 and above gives 30%. The third branch only catches level 60 and up, because
        // 40 to 59 is taken by the branch before it.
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
        // Each new top tile checks a star first (25%). Failing that, it may become kind 5, and
        // failing that, kind 20. The later chances only apply when the earlier draws miss.
        for (int i11 = 0; i11 < 7; i11++) {
            if (!zArr[i11]) {
                clearCell(i11, 0);
                // After level 40 the upper bound becomes tileKinds itself, which adds one more
                // kind to the mix.
                if (level <= 40) {
                    cells[0][i11].kind = game.randomRange(0, tileKinds - 1);
                } else {
                    cells[0][i11].kind = game.randomRange(0, tileKinds);
                }
                int randomRange = game.randomRange(0, 100);
                int randomRange2 = game.randomRange(0, 100);
                if (game.randomRange(0, 100) < 25) {
                    cells[0][i11].hasStar = 1;
                } else if (randomRange < extraKindChance) {
                    cells[0][i11].kind = 5;
                } else if (randomRange2 < specialKindChance) {
                    cells[0][i11].kind = 20;
                }
                cells[0][i11].state = 2;
                cells[0][i11].timer = 0;
                cells[0][i11].speedY = 8;
                cells[0][i11].x = cells[0][i11].homeX = boardX + fallTiles[0].width * i11 + fallTiles[0].pivotX;
                cells[0][i11].homeY = boardY + fallTiles[0].pivotY;
                // The new tile starts one tile height above row 0 and falls into place.
                cells[0][i11].y = cells[0][i11].homeY - fallTiles[0].height;
            }
        }
    }

    /**
     * Each removed tile adds 3 to the gauge, capped at 75, so 25 removed tiles fill it.
     */
    public void addScore(int checkCount) {
        if (checkCount <= 0) {
            return;
        }
        gauge += checkCount * 3;
        if (75 < gauge) {
            gauge = 75;
        }
    }

    public void drawScore(Graphics g) {
        // The gauge height in pixels is gauge × 100 / 75 × 145 / 100 with integer division in that
        // order. A full gauge of 75 gives 145; a gauge of 30 gives 40 × 145 / 100 = 58.
        int i = gauge * 100 / 75 * 145 / 100;
        for (int i2 = 0; i2 < i; i2++) {
            // Markers are stacked upward from the bottom of the gauge, one per pixel of height.
            game.drawImageAt(g, markerImages[0], gaugeX, gaugeY + 145 - i2);
        }
        game.addRect(gaugeX, gaugeY, markerImages[0].width, i);
    }

    /**
     * The run also ends when the rightmost cell of the last row holds a plain tile at rest.
     */
    public void checkGameOver() {
        if (cells[9][6].kind != -1 && cells[9][6].state == 0 && cells[9][6].markState == 0 && cells[9][6].bonusKind == 0) {
            game.state = 8;
        }
    }

    /**
     * The best score is updated before it is drawn, so it is never shown lower than the current
     * score.
     */
    public void drawHiscore(Graphics g) {
        // The best score shown follows the current score as soon as the current score passes it.
        if (hiScore < score) {
            hiScore = score;
        }
        game.drawDigits(g, game.ropeSprites, hiScore, score);
    }

    public void drawCombo(Graphics g) {
        if (chainFlash > 0 && chainCount > 0) {
            game.drawFrame(g, comboImages[1], comboX, comboY);
            int i = comboX + comboImages[1].width - comboImages[0].width - 5;
            int wordY = comboY + 3;
            game.drawImageAt(g, comboImages[0], i, wordY);
            int i2 = comboX + 6;
            int i3 = comboY + 4;
            int chain = chainCount;
            // Only chains up to 99 show correctly. The tens digit is drawn only for values 1 to 9,
            // and the units always.
            int i4 = chain / 10;
            if (i4 < 10 && i4 > 0) {
                game.drawImageAt(g, numberImages[i4], i2, i3);
            }
            int width = i2 + numberImages[0].width;
            game.drawImageAt(g, numberImages[chain % 10], width, i3);
            // The combo counter stays on screen for 10 frames after the last chain step.
            chainFlash--;
        }
    }

    public void tickCombo() {
        if (game.bonusCount > 0) {
            game.comboTimer++;
            // The pop-up runs for 8 frames, 0 to 7. These index levelStepOffsets and levelStepDeltas
            // in drawPopup.
            if (game.comboTimer >= 8) {
                game.bonusCount = 0;
            }
        }
    }

    public void drawPopup(Graphics g) {
        if (game.bonusCount > 0) {
            game.drawFrame(g, game.eggSprites[CatBubbleGame.levelStepOffsets[game.comboTimer]], game.bonusTimer, game.comboCount + CatBubbleGame.levelStepDeltas[game.comboTimer]);
        }
    }

    /**
     * An empty board opens the stage-clear banner (state 5).
     */
    public void checkStageClear() {
        int i = 0;
        for (int i2 = 0; i2 < 10; i2++) {
            for (int i3 = 0; i3 < 7; i3++) {
                if (cells[i2][i3].kind != -1) {
                    i++;
                }
            }
        }
        if (i == 0) {
            game.state = 5;
            // The banner is 5 icons wide with 3 pixels between them and is centred on the board.
            clearX = CatBubbleGame.originX + (CatBubbleGame.boardWidth - (game.iconSprites[0].width + 3) * 5) / 2;
            clearY = CatBubbleGame.originY + CatBubbleGame.viewHeight / 2;
            clearTick = 0;
        }
    }

    public void drawClear(Graphics g) {
        int i = clearX;
        if (clearTick / 2 % 2 == 0) {
            for (int i2 = 0; i2 < 5; i2++) {
                if (i2 == 0) {
                    game.drawFrame(g, game.iconSprites[1], i, clearY);
                } else {
                    game.drawFrame(g, game.iconSprites[0], i, clearY);
                }
                i += game.iconSprites[0].width + 3;
            }
        }
        clearTick++;
        // After 17 frames the bonus of 10000 is added. One shift refills the top row, and play
        // resumes.
        if (clearTick > 16) {
            score += 10000;
            shuffleBoard();
            game.state = 3;
        }
    }

    /**
     * The alarm switches on at 50 of the 70 cells and off again only at 30 or fewer, so it does
     * not flicker around one threshold.
     */
    public void updateWarning() {
        if (!warned && floodedCount >= 50) {
            warned = true;
            game.setSeed(3);
        } else if (warned && floodedCount <= 30) {
            warned = false;
            game.navigate(0, 0);
        }
    }

    /**
     * The demo board reuses the play logic without player input, the shift timer or the loss
     * checks.
     */
    public void renderOther(Graphics g) {
        switch (game.dirtyFlag) {
            case 1:
                System.gc();
                buildHud();
                initLevel();
                // resetLevel has to run after initLevel, because it overwrites the random board
                // and queue that initLevel creates.
                resetLevel();
                game.edgeSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    game.edgeSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.edgeSprites, 1, 18, 1, 0, false);
                game.edgeSprites[0].pivotX = game.edgeSprites[0].width / 2;
                game.edgeSprites[0].pivotY = game.bubbles[0].height + game.edgeSprites[0].height + game.edgeSprites[0].height / 2;
                game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                game.dirtyFlag = 2;
                arrowFlag = -1;
                // falls through
            case 2:
                frameCount++;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                updateSpawn();
                resolveMatches();
                advanceSpawn();
                moveBlocks();
                compactColumns();
                checkGroups();
                drawBoard(g);
                drawNext(g);
                drawCursor(g);
                drawBlocks(g);
                drawScore(g);
                break;
            default:
                break;
        }
    }

    /**
     * Setting the full-redraw flag makes the next demo frame repaint the whole background under
     * the restored board.
     */
    public void resetLevel() {
        game.redrawFlag = 1048575;
        for (int i = 0; i < 10; i++) {
            for (int i2 = 0; i2 < 7; i2++) {
                clearCell(i2, i);
                if (SPAWN_TABLE[i][i2] != -1) {
                    cells[i][i2].kind = SPAWN_TABLE[i][i2];
                    cells[i][i2].state = 0;
                    cells[i][i2].timer = 0;
                    cells[i][i2].x = cells[i][i2].homeX = boardX + fallTiles[0].width * i2 + fallTiles[0].pivotX;
                    cells[i][i2].y = cells[i][i2].homeY = boardY + fallTiles[0].height * i + fallTiles[0].pivotY;
                }
            }
        }
        // Only the queue kinds are replaced. Positions and bonus fields stay as initLevel or the
        // last shift left them.
        for (int i3 = 0; i3 < 5; i3++) {
            falling[i3].kind = FALL_SEQ[i3];
        }
        for (int i4 = 0; i4 < 5; i4++) {
            sliding[i4].kind = -1;
        }
        sliding[0].kind = 0;
        sliding[0].state = 0;
        sliding[0].timer = 0;
        sliding[0].x = startX;
        sliding[0].y = startY;
        sliding[0].speedX = 30;
        sliding[0].speedY = 6;
        slideIndex = 0;
        spawnedCount = 0;
        gauge = 0;
        dropTimer = 0;
        spawnState = 0;
        pathIndex = 0;
        pathTimer = 10;
    }

    // demo input: aims at the columns in PATH_STEPS and fires automatically
    public void updateSpawn() {
        if (spawnState == 0) {
            // After each shot the demo waits pathTimer frames, then aims the next one. After the
            // fourth shot it restores the demo board and starts again.
            if (--pathTimer == 0) {
                if (pathIndex >= 4) {
                    resetLevel();
                } else if (spawnedCount < 4) {
                    spawnedCount++;
                    spawnState = 1;
                }
            }
            arrowFlag = -1;
        } else if (spawnState == 1) {
            dropTimer += dropStep;
            if (dropTimer > 7 * fallTiles[0].width) {
                dropTimer = 0;
            }
            // The demo fires when the snapped aim matches the column listed in PATH_STEPS. It uses
            // the same formula as the player's shot, so the two cannot drift apart.
            if (boardX + boardW - fallTiles[0].pivotX - dropTimer / fallTiles[0].width * fallTiles[0].width
                    == boardX + fallTiles[0].pivotX + PATH_STEPS[pathIndex] * fallTiles[0].width) {
                pathTimer = 25;
                pathIndex++;
                spawnState = 2;
            }
            arrowFlag = 1;
        } else if (spawnState == 2) {
            sliding[slideIndex].markState = boardX + boardW - fallTiles[0].pivotX - dropTimer / fallTiles[0].width * fallTiles[0].width;
            if (sliding[slideIndex].markState <= 0) {
                sliding[slideIndex].markState = fallTiles[0].pivotX;
            }
            if (sliding[slideIndex].markState > boardX + boardW) {
                sliding[slideIndex].markState = boardX + boardW - fallTiles[0].pivotX;
            }
            sliding[slideIndex].state = 1;
            slideIndex++;
            if (slideIndex >= 5) {
                slideIndex = 0;
            }
            spawnState = 3;
            shotFired = 1;
            spawnPhase = 1;
            launcherFrame = 1;
            arrowFlag = -1;
        }
    }

    /**
     * Like release, but without the final draw and without the resources that only play mode
     * loads.
     */
    public void releaseAll() {
        for (int i = 0; i < 11; i++) {
            for (int i2 = 0; i2 < 8; i2++) {
                cells[i][i2] = null;
            }
        }
        for (int i3 = 0; i3 < 5; i3++) {
            falling[i3] = null;
        }
        for (int i4 = 0; i4 < 5; i4++) {
            sliding[i4] = null;
        }
        pending.removeAllElements();
        pending = null;
        cells = (Enemy2[][]) null;
        flooded = (int[][]) null;
        falling = null;
        sliding = null;
        game.clearFrames(fallTiles, 0, 0, 15);
        game.clearFrames(cursorImages, 0, 0, 2);
        game.clearFrames(barImages, 0, 0, 1);
        game.clearFrames(markerImages, 0, 0, 2);
        game.clearFrames(game.edgeSprites, 0, 0, 1);
    }
}
