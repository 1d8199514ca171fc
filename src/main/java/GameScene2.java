/*
 * Runs one round of a colour-matching shooter on the shared CatBubbleGame canvas. paintByState is
 * called once per frame and steps canvas.state through loading (1), a 26-frame intro (2), live
 * play (3), a quit prompt (4), pause (109) and game over (8). Each live frame first draws the
 * layers and then advances the bird, shots, enemies, input, spawner, hit marks, chain number,
 * bonus, egg and level checks, all through fields of this object and of canvas. Walkers leave the
 * spawner heading left and the player fires shots right; a shot must match enemy kind % 3, and a
 * match becomes a rising hit mark that scores, while a mismatch or an enemy passing x 40 ends the
 * round. paintDemo with updateStage plays an automatic version, and releaseResources and
 * freeResources undo the game and demo setups.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps all per-round state in public fields; sprites, input, sound and record tables live on
 * canvas.
 */
class GameScene2 {

    /**
     * Owning canvas; every sprite array, key code, state value and record table is read and
     * written through it.
     */
    CatBubbleGame canvas;
    /**
     * Counts intro frames in state 2 and is also bumped on every demo frame; the 26th intro frame
     * switches play to state 3.
     */
    public int frameCounter;
    public int score;
    public int highScore;
    /**
     * Length of the current chain of scoring hits that land within 24 px of each other; 0 hides
     * the chain number and the hit sprite.
     */
    public int hitCount;
    /**
     * effectX is the x of the last scoring hit, which centres the next chain window and places the
     * floating chain number; effectY rises 4 px per tick while effectTimer runs.
     */
    public int effectX;
    public int effectY;
    public int hitX;
    public int hitY;
    /**
     * Play-area clip between the top bar and the bottom lane strip, computed in buildBackground
     * and applied only while hit marks are drawn.
     */
    public int clipX;
    public int clipY;
    public int clipW;
    public int clipH;
    /**
     * 0 when idle; a chained hit sets it to 1 and updateEffect counts it up to 16 and back to 0,
     * so the number floats for 15 ticks.
     */
    public int effectTimer;
    public int spawnCount;
    public boolean isDone = false;
    public static final int BLOCK_W = 40;
    /**
     * BLOCK_H sets how high above the bottom of the view the player and spawner stand (viewHeight
     * - 40 - 9).
     */
    public static final int BLOCK_H = 40;
    public static final int ITEM_W = 32;
    public static final int ITEM_H = 32;
    /**
     * Shooter on the left; animState 1 is the firing pose, which is dropped once animFrame reaches
     * 6.
     */
    public PlayerState playerState = null;
    /**
     * Frame table for player and spawner: the row is animState (0 idle, 1 firing) and the column
     * is animFrame, which the update methods wrap to 0 after 5.
     */
    public static int[][] frameIndex = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1}};
    public static final int MAX_SHOTS = 5;
    /**
     * Pool of shots fired rightward; kind is the colour 0..2 taken from laneOrder and active 0
     * marks a free slot.
     */
    public Enemy2[] shots = null;
    public static final int MAX_ENEMIES = 5;
    /**
     * Pool of walkers released by the spawner; kind picks the row of enemyFrames, and a shot
     * matches when its kind equals enemy kind % 3.
     */
    public Enemy2[] enemies = null;
    /**
     * catSprites frame by enemy kind (row) and walk frame 0..4 (column). Rows 3..5 repeat the
     * first three and get a bomb overlay in drawEnemies; rows 6..8 end in frames 19 and 20, and
     * updateEnemies switches such kinds off when their frame reaches 5.
     */
    public static int[][] enemyFrames = {{0, 0, 0, 0, 0}, {1, 1, 1, 1, 1}, {2, 2, 2, 2, 2}, {0, 0, 0, 0, 0}, {1, 1, 1, 1, 1},
            {2, 2, 2, 2, 2}, {0, 0, 0, 19, 20}, {1, 1, 1, 19, 20}, {2, 2, 2, 19, 20}};
    public int birdX;
    /**
     * Index into positions of the current bird perch; drawBird only draws above 0, so perch 0
     * hides the bird.
     */
    public int birdIndex;
    /**
     * Counts 0..9 between perch changes; birdTimer / 5 also picks one of two bird frames.
     */
    public int birdTimer;
    public static final int POS_COUNT = 20;
    /**
     * Board-relative perch points; buildBackground dots each onto the background, and POS_COUNT
     * must equal the row count because birdIndex wraps at it.
     */
    public static final int[][] positions = {{19, 14}, {60, 14}, {101, 14}, {34, 26}, {75, 26},
                                      {4, 52}, {45, 52}, {86, 52},
                                      {12, 79}, {53, 79}, {94, 60},
                                      {128, 79}, {168, 74}, {227, 65},
                                      {34, 90}, {72, 95}, {100, 83},
                                      {130, 94}, {167, 89}, {201, 93}};
    /**
     * Launcher at x 209 that releases walkers; its timer counts frames down to the next release.
     */
    public PlayerState spawner = null;
    public static final int MAX_HITS = 10;
    /**
     * Pool of hit marks left by matched shots: kind 0 is free and 1..3 is shot kind + 1; stage 0
     * is a short burst, after which stage equals kind and the mark rises.
     */
    public EnemyBullet[] hits = null;
    /**
     * mouseSprites frame by hit stage (row) and animTick (column); stage 0 animates frames 0, 1, 2
     * and stages 1..3 hold one frame each.
     */
    public static int[][] frameMap = {{0, 1, 2}, {3, 3, 3}, {4, 4, 4}, {5, 5, 5}};
    public Sprite[] hitSprite = null;
    /**
     * Bonus targets hit this round; onGameOver hands this count, not the points, to canvas.score.
     */
    public int coinsCaught;
    public Sprite[] bonusSprites = null;
    /**
     * Floating bonus target: it appears after a gain of 7 points since lastBonusScore, bobs, and
     * goes away when hit or after more than 3 presses while it shows.
     */
    public boolean bonusActive;
    public int lastBonusScore;
    public int bonusTick;
    public int bonusShots;
    public int bonusX;
    public int bonusY;
    /**
     * Maps lane position (0 left, 1 middle, 2 right, as drawLanes lays them out) to the shot kind
     * its key fires; starts as 2, 1, 0 and is reshuffled on each 30-level step.
     */
    public int[] laneOrder = null;
    /**
     * Lane icon layout from buildBackground: two rows of three icons rowSpacing apart, centred on
     * the bottom strip.
     */
    public int row1X;
    public int row2X;
    public int rowY;
    public int rowSpacing;
    /**
     * Starts at 1 and rises by 1 every second scoring hit; it scales hit points (5 * level) and
     * selects the spawner speed band.
     */
    public int level;
    /**
     * Level at the last reshuffle; checkLevelUp fires when level reaches lastLevel + 30, so at 31,
     * 61, 91 and so on.
     */
    public int lastLevel;
    public int stepCount;
    public Sprite[] levelBanners = null;
    /**
     * Draws left for the reshuffle banner; while it is nonzero handleInput and updateSpawner
     * return at once, freezing play.
     */
    public int bannerTimer;
    /**
     * Keeps checkWinCondition from starting the blink more than once per round.
     */
    public boolean levelUpShown;
    /**
     * Demo release counter; spawnIndex % 3 cycles walker speed through 6, 9 and 12.
     */
    public int spawnIndex = 0;
    /**
     * Demo highlight: the lane position drawn 2 px lower, or -1 for none; laneTimer counts the
     * draws it lasts.
     */
    public int targetLane;
    public int laneTimer;

    /**
     * Only stores the canvas; the pools are built later by initGame, so no update or draw method
     * may run before state 1 of paintByState or paintDemo.
     */
    public GameScene2(CatBubbleGame game) {
        canvas = game;
    }

    /**
     * Called once per frame with the screen graphics; the switch on canvas.state both draws and
     * advances the round, and state 1 falls through so the frame that finishes loading also draws
     * the first intro frame.
     */
    public void paintByState(Graphics g) {
        switch(canvas.state) {
            case 1:
                // buildBackground runs first with its own temporary ballSprites; the later
                // ballSprites load replaces them with the 14-frame set that drawBird and drawLanes
                // index.
                System.gc();
                buildBackground();
                canvas.bubbles = new Sprite[2];
                for(int i = 0; i < 2; i++)
                    canvas.bubbles[i] = new Sprite();

                // The player pair comes from the character's block of pack 0 (character * 14 and
                // 10 beyond it), so each character has its own frames.
                canvas.loadFramesAlt(canvas.bubbles, 0, canvas.character * 14, 1, 0, false);
                canvas.loadFramesAlt(canvas.bubbles, 0, 10 + canvas.character * 14, 1, 1, false);
                canvas.arrowSprites = new Sprite[2];
                for(int i = 0; i < 2; i++)
                    canvas.arrowSprites[i] = new Sprite();

                // The spawner uses the next character's block, (character + 1) % 7, so it never
                // shows the player's character; character 6 wraps to block 0.
                canvas.loadFramesAlt(canvas.arrowSprites, 0, ((canvas.character + 1) % 7) * 14, 1, 0, true);
                canvas.loadFramesAlt(canvas.arrowSprites, 0, 10 + ((canvas.character + 1) % 7) * 14, 1, 1, true);
                // The cat, mouse, bomb and digit arrays are sized from canvas.packFrameCounts. The
                // indexes used elsewhere (kind, frameMap values, bombSprites[4]) must stay below
                // those sizes.
                canvas.catSprites = new Sprite[canvas.packFrameCounts[6]];
                for(int i = 0; i < canvas.packFrameCounts[6]; i++)
                    canvas.catSprites[i] = new Sprite();

                canvas.loadFrames(canvas.catSprites, 6, 0, canvas.packFrameCounts[6]);
                canvas.mouseSprites = new Sprite[canvas.packFrameCounts[7]];
                for(int i = 0; i < canvas.packFrameCounts[7]; i++)
                    canvas.mouseSprites[i] = new Sprite();

                canvas.loadFrames(canvas.mouseSprites, 7, 0, canvas.packFrameCounts[7]);
                canvas.flagSprites = new Sprite[1];
                for(int i = 0; i < 1; i++)
                    canvas.flagSprites[i] = new Sprite();

                canvas.loadFramesAlt(canvas.flagSprites, 8, 0, 1, 0, false);
                canvas.bombSprites = new Sprite[canvas.packFrameCounts[12]];
                for(int i = 0; i < canvas.packFrameCounts[12]; i++)
                    canvas.bombSprites[i] = new Sprite();

                // drawEnemies reads only bombSprites[4] from this array.
                canvas.loadFrames(canvas.bombSprites, 12, 4, 1);
                canvas.ropeSprites = new Sprite[10];
                for(int i = 0; i < 10; i++)
                    canvas.ropeSprites[i] = new Sprite();

                canvas.loadFramesAlt(canvas.ropeSprites, 27, 10, 10, 0, false);
                canvas.bonusDigits = new Sprite[canvas.packFrameCounts[10]];
                for(int i = 0; i < canvas.packFrameCounts[10]; i++)
                    canvas.bonusDigits[i] = new Sprite();

                canvas.loadFrames(canvas.bonusDigits, 10, 0, canvas.packFrameCounts[10]);
                hitSprite = new Sprite[1];
                hitSprite[0] = new Sprite();
                canvas.loadFramesAlt(hitSprite, 32, 1, 1, 0, false);
                bonusSprites = new Sprite[2];
                for(int i = 0; i < 2; i++)
                    bonusSprites[i] = new Sprite();

                canvas.loadFramesAlt(bonusSprites, 26, 9, 2, 0, false);
                canvas.eggSprites = new Sprite[7];
                for(int i = 0; i < 7; i++)
                    canvas.eggSprites[i] = new Sprite();

                canvas.loadFrames(canvas.eggSprites, 34, 0, 7);
                // 14-frame ballSprites: drawLanes reads indexes 0..11 and drawBird 12..13.
                canvas.ballSprites = new Sprite[14];
                for(int i = 0; i < 14; i++)
                    canvas.ballSprites[i] = new Sprite();

                canvas.loadFramesAlt(canvas.ballSprites, 1, 11, 14, 0, false);
                levelBanners = new Sprite[2];
                for(int i = 0; i < 2; i++)
                    levelBanners[i] = new Sprite();

                canvas.loadFramesAlt(levelBanners, 35, 0, 2, 0, false);

                canvas.initStart();
                System.gc();
                // Paints the baked background image over the whole screen once before the round is
                // reset.
                canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);

                // The pools must exist before the fall-through into state 2, whose draw methods
                // read every one of them.
                initGame();

                canvas.playSound(0, 0);
                canvas.state = 2;
                // falls through into the intro frames
            case 2:
                frameCounter++;
                // full redraw of the background requested
                if(canvas.redrawFlag == 1048575) {
                    canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);

                    canvas.redrawFlag = 0;
                }

                // Call order sets the layering: background, bird, shots, enemies, player, spawner,
                // bonus, hit marks, chain number, egg, scores, hit sprite, lane icons and banner,
                // each over the ones before.
                canvas.drawBackground(g, canvas.background);
                drawBird(g);
                drawShots(g);
                drawEnemies(g);
                drawHero(g);
                drawSpawner(g);
                drawBonus(g);
                drawHitMarks(g);
                paintEffect(g);
                drawCombo(g);
                drawScores(g);
                drawHitSprite(g);
                drawLanes(g);
                drawBanner(g);
                canvas.drawBlink(g, 2);
                // The intro alone shows extraSprites[2] centred on the board.
                canvas.drawFrame(g, canvas.extraSprites[2], canvas.originX + canvas.boardWidth / 2, canvas.originY + canvas.viewHeight / 2);
                // frameCounter reads 1, 2, ... on successive calls, so the 26th intro frame starts
                // play; it is reset to 0 on the way out.
                if(frameCounter > 25) {
                    frameCounter = 0;
                    canvas.state = 3;
                    canvas.playSound(0, 0);
                }
                break;
            // Live play draws first and updates afterwards, so each frame shows the state left by
            // the previous update.
            case 3:
                frameCounter++;
                if(canvas.redrawFlag == 1048575) {
                    canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);

                    canvas.redrawFlag = 0;
                }

                canvas.drawBackground(g, canvas.background);
                drawBird(g);
                drawShots(g);
                drawEnemies(g);
                drawHero(g);
                drawSpawner(g);
                drawBonus(g);
                drawHitMarks(g);
                paintEffect(g);
                drawCombo(g);
                drawScores(g);
                drawHitSprite(g);
                drawLanes(g);
                drawBanner(g);
                canvas.drawBlink(g, 2);
                // Updates run only while blinkState is 0, so the blink started by
                // checkWinCondition freezes play.
                if(canvas.blinkState == 0) {

                    // updateShots runs before updateEnemies, so a shot's new x is tested against
                    // where the walkers stood after the previous frame.
                    updateBirdIndex();
                    updateShots();
                    updateEnemies();
                    // handleInput is skipped while repaintRequested is set; the flag is cleared at
                    // the end of every state 3 frame, so at most one frame's input is skipped.
                    if(!canvas.repaintRequested) {

                        handleInput();
                    }

                    updateSpawner();
                    updateHits();
                    updateEffect();
                    updateBonus();
                    updateCombo();
                    // checkLevelUp comes after updateHits so a level reached by this frame's hits
                    // is handled at once.
                    checkLevelUp();
                    checkWinCondition();
                }

                canvas.repaintRequested = false;
                break;
            // Quit prompt: the board is drawn frozen under the label and nothing advances.
            case 4:
                if(canvas.redrawFlag == 1048575) {
                    canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.redrawFlag = 0;
                }

                canvas.drawBackground(g, canvas.background);
                drawBird(g);
                drawShots(g);
                drawEnemies(g);
                drawHero(g);
                drawSpawner(g);
                drawBonus(g);
                drawHitMarks(g);
                paintEffect(g);
                drawCombo(g);
                drawScores(g);
                drawHitSprite(g);
                drawLanes(g);
                drawBanner(g);
                canvas.drawLabel(g, "要结束游戏吗?^(保存并退出)", (byte) 3, (byte) 8);
                break;
            // Game over: records the result and frees the round, then hands control back through
            // restart(50).
            case 8:
                onGameOver();

                canvas.restart((byte) 50);
                break;
            // Pause menu drawn over a frozen board; handlePauseMenu deals with its own keys.
            case 109:
                if(canvas.redrawFlag == 1048575) {
                    canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.redrawFlag = 0;
                }

                canvas.drawBackground(g, canvas.background);

                drawBird(g);
                drawShots(g);
                drawEnemies(g);
                drawHero(g);
                drawSpawner(g);
                drawBonus(g);
                drawHitMarks(g);
                paintEffect(g);
                drawCombo(g);
                drawScores(g);
                drawHitSprite(g);
                drawLanes(g);
                drawBanner(g);

                canvas.handlePauseMenu((byte) 3);
                break;
            default:
                break;
        }

        // After every state the canvas clip bookkeeping is reset to the full screen.
        canvas.clipX = 0;
        canvas.clipY = 0;
        canvas.lastWidth = canvas.screenWidth;
        canvas.lastHeight = canvas.screenHeight;
    }

    /**
     * Tears down game mode after one final repaint into canvas.screenGraphics. The draws must come
     * before the pools are nulled, since every draw method indexes them; afterwards any draw or
     * update call needs initGame again.
     */
    public void releaseResources() {
        canvas.clearPending();

        drawBird(canvas.screenGraphics);
        drawShots(canvas.screenGraphics);
        drawEnemies(canvas.screenGraphics);
        drawHero(canvas.screenGraphics);
        drawSpawner(canvas.screenGraphics);
        drawBonus(canvas.screenGraphics);
        drawHitMarks(canvas.screenGraphics);
        paintEffect(canvas.screenGraphics);
        drawCombo(canvas.screenGraphics);
        drawScores(canvas.screenGraphics);
        drawHitSprite(canvas.screenGraphics);
        drawLanes(canvas.screenGraphics);
        drawBanner(canvas.screenGraphics);

        for(int i = 0; i < MAX_SHOTS; i++)
            shots[i] = null;
        for(int i = 0; i < MAX_ENEMIES; i++)
            enemies[i] = null;
        for(int i = 0; i < MAX_HITS; i++)
            hits[i] = null;

        playerState = null;

        shots = null;
        enemies = null;

        spawner = null;

        hits = null;

        laneOrder = null;

        canvas.resetStart();

        // Frame counts here must match those loaded in state 1, including the packFrameCounts
        // entries.
        canvas.clearFrames(canvas.bubbles, 0, 0, 2);

        canvas.clearFrames(canvas.arrowSprites, 0, 0, 2);

        canvas.clearFrames(canvas.catSprites, 0, 0, canvas.packFrameCounts[6]);

        canvas.clearFrames(canvas.mouseSprites, 0, 0, canvas.packFrameCounts[7]);

        canvas.clearFrames(canvas.flagSprites, 0, 0, 1);

        canvas.clearFrames(canvas.bombSprites, 0, 0, canvas.packFrameCounts[12]);

        canvas.clearFrames(canvas.ropeSprites, 0, 0, 10);

        canvas.clearFrames(canvas.bonusDigits, 0, 0, canvas.packFrameCounts[10]);

        canvas.clearFrames(hitSprite, 0, 0, 1);

        canvas.clearFrames(bonusSprites, 0, 0, 2);

        canvas.clearFrames(canvas.eggSprites, 0, 0, 7);

        canvas.clearFrames(canvas.ballSprites, 0, 0, 14);

        canvas.clearFrames(levelBanners, 0, 0, 2);

        System.gc();
    }

    /**
     * Compares the round with the top entry of this game's table and stores it through insertScore
     * with today's month (Calendar months start at 0, hence + 1) and day of month before saving.
     */
    public void onGameOver() {
        final Calendar calendar = Calendar.getInstance();
        canvas.recordCharacter = canvas.cells[canvas.gameIndex][0].entryKey;

        // Keeps recordCharacter at 0 or above.
        if(canvas.recordCharacter < 0)
            canvas.recordCharacter = 0;
        canvas.recordScore = canvas.cells[canvas.gameIndex][0].entryScore;
        canvas.roundScore = score;
        canvas.roundCharacter = canvas.character;
        // newRecord 0 means the score stayed below the stored count for this table; 1 means it
        // reached or beat it.
        if(score < canvas.recordScore)
            canvas.newRecord = 0;
        else
            canvas.newRecord = 1;

        canvas.insertScore(canvas.gameIndex, canvas.roundCharacter, canvas.roundScore, calendar.get(2) + 1, calendar.get(5));

        canvas.score = coinsCaught;

        canvas.save();

        // releaseResources repaints the last board into screenGraphics, so the result panel drawn
        // next lies on top of it.
        releaseResources();

        canvas.drawResultPanel(canvas.screenGraphics, canvas.newRecord, canvas.gameIndex);
    }

    /**
     * Paints the static scene once into canvas.screenGraphics from temporary ballSprites and
     * boxSprites frames, records lane and clip geometry measured from those frames, then clears
     * the frames; callers reload ballSprites afterwards, so only the stored geometry remains.
     */
    public void buildBackground() {
        canvas.ballSprites = new Sprite[11];
        for(int i = 0; i < 11; i++)
            canvas.ballSprites[i] = new Sprite();

        canvas.loadFrames(canvas.ballSprites, 1, 0, 11);

        canvas.boxSprites = new Sprite[5];
        for(int i = 0; i < 5; i++)
            canvas.boxSprites[i] = new Sprite();

        canvas.loadFramesAlt(canvas.boxSprites, 13, 7, 5, 0, false);

        // Three fills: the whole screen, the upper half of the board, and a band starting at
        // mid-screen.
        canvas.fillDirtyRect(canvas.screenGraphics, 0, 0, canvas.screenWidth, canvas.screenHeight, 0x232323);

        canvas.fillDirtyRect(canvas.screenGraphics, canvas.originX, canvas.originY, canvas.boardWidth, canvas.viewHeight / 2, 0x070031);

        canvas.fillDirtyRect(canvas.screenGraphics, 0, canvas.screenHeight / 2, canvas.screenWidth, canvas.viewHeight / 2, 0xE4E4F0);

        // A strip of frame 0 every 4 px across the width, with one extra step so the right edge is
        // covered.
        for(int x = 0; x < canvas.screenWidth + 4; x += 4)
            canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[0], x, canvas.originY + 38);

        // Rows at 100, 150 and 200 px alternate two frames each: (x / 40) % 2 gives 0, 1, 0 for x
        // = 0, 40, 80.
        for(int x = 0; x < canvas.screenWidth + 40; x += 40) {
            canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[2 + (x / 40) % 2], x, canvas.originY + 100);

            canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[4 + (x / 40) % 2], x, canvas.originY + 150);

            canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[6 + (x / 40) % 2], x, canvas.originY + 200);
        }

        // A one-pixel dot marks each bird perch.
        for(int i = 0; i < POS_COUNT; i++)
            canvas.fillDirtyRect(canvas.screenGraphics, canvas.originX + positions[i][0], canvas.originY + positions[i][1], 1, 1, 0x94A6AD);

        canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[1], canvas.originX, canvas.originY + 95);

        // Bottom strip: left end, three middle pieces and right end, placed edge to edge by adding
        // each width to x.
        int x = canvas.originX;
        int y = canvas.originY + canvas.viewHeight - canvas.ballSprites[8].height;
        canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[8], x, y);
        x += canvas.ballSprites[8].width;
        canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[9], x, y);
        x += canvas.ballSprites[9].width;
        canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[9], x, y);
        x += canvas.ballSprites[9].width;
        canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[9], x, y);
        x += canvas.ballSprites[9].width;
        canvas.drawFrame(canvas.screenGraphics, canvas.ballSprites[10], x, y);
        // Icon rows start 24 and 54 px past the left end piece; rowY is the vertical centre of the
        // strip.
        row1X = canvas.originX + canvas.ballSprites[8].width + 24;
        row2X = canvas.originX + canvas.ballSprites[8].width + 54;
        rowY = canvas.originY + canvas.viewHeight - canvas.ballSprites[8].height / 2;
        rowSpacing = canvas.ballSprites[9].width;
        int topX = canvas.originX;
        // Top bar tiling: for a 240 px screen with 20 px caps and 30 px middle tiles, 200 / 30 =
        // 6, drawn as 7 tiles ending at x 230, and the right cap drawn at 220 overlaps the last
        // tile.
        int middleCount = (canvas.screenWidth - canvas.boxSprites[0].width - canvas.boxSprites[2].width) / canvas.boxSprites[1].width;
        canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[0], topX, canvas.originY);

        topX += canvas.boxSprites[0].width;
        for(int i = 0; i < middleCount + 1; i++) {
            canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[1], topX, canvas.originY);

            topX += canvas.boxSprites[1].width;
        }

        canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[2], canvas.screenWidth - canvas.boxSprites[2].width, canvas.originY);

        // The two top-bar pieces at x 10 and 102 appear only outside demo mode.
        if(canvas.demoMode == 0) {
            canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[3], canvas.originX + 10, canvas.originY + 3);

            canvas.drawFrame(canvas.screenGraphics, canvas.boxSprites[4], canvas.originX + 102, canvas.originY + 3);
        }
        // The clip leaves out the top bar and the bottom strip, so rising hit marks are cut off at
        // the top bar.
        clipX = canvas.originX;
        clipY = canvas.originY + canvas.boxSprites[0].height;
        clipW = canvas.boardWidth;
        clipH = canvas.viewHeight - canvas.boxSprites[0].height - canvas.ballSprites[8].height;

        canvas.clearFrames(canvas.ballSprites, 1, 0, 11);

        canvas.clearFrames(canvas.boxSprites, 0, 0, 5);
    }

    /**
     * Builds fresh pools and resets every round counter; both paintByState and paintDemo call it
     * while loading, after which update and draw methods may run.
     */
    public void initGame() {
        playerState = new PlayerState();
        shots = new Enemy2[MAX_SHOTS];
        enemies = new Enemy2[MAX_ENEMIES];
        spawner = new PlayerState();
        hits = new EnemyBullet[MAX_HITS];
        for(int i = 0; i < MAX_SHOTS; i++)
            shots[i] = new Enemy2();
        for(int i = 0; i < MAX_ENEMIES; i++)
            enemies[i] = new Enemy2();
        for(int i = 0; i < MAX_HITS; i++)
            hits[i] = new EnemyBullet();

        playerState.active = 1;
        playerState.animState = 0;
        playerState.animFrame = 0;
        playerState.posX = 30;
        // 49 px above the bottom of the view (BLOCK_H 40 plus 9), the same height as the spawner.
        playerState.posY = canvas.viewHeight - BLOCK_H - 9;

        spawner.active = 1;
        spawner.animState = 0;
        spawner.animFrame = 0;
        // The timer drops by one per updateSpawner call and the first release happens when it
        // reaches 0.
        spawner.timer = canvas.randomRange(4, 20);
        spawner.posX = 209;
        spawner.posY = canvas.viewHeight - BLOCK_H - 9;

        score = 0;

        // The displayed counter starts at the stored count for this table. drawScores never lets
        // it fall below score.
        highScore = canvas.cells[canvas.gameIndex][0].entryScore;

        frameCounter = 0;

        spawnCount = 0;
        hitCount = 0;
        effectX = 0;
        effectY = 0;
        hitX = 0;
        hitY = 0;
        effectTimer = 0;

        birdIndex = canvas.randomRange(0, POS_COUNT);
        birdTimer = 0;

        bonusActive = false;
        coinsCaught = 0;
        lastBonusScore = 0;
        bonusTick = 0;
        bonusShots = 0;
        bonusX = 0;
        bonusY = 0;
        canvas.eggActive = 0;
        canvas.eggX = 0;
        canvas.eggY = 0;
        canvas.eggTick = 0;

        // laneOrder[position] = kind, so at the start key '4' fires kind 2, '5' kind 1 and '6'
        // kind 0.
        laneOrder = new int[3];
        laneOrder[0] = 2;
        laneOrder[1] = 1;
        laneOrder[2] = 0;

        level = 1;
        stepCount = 0;
        lastLevel = 1;
        bannerTimer = 0;
        levelUpShown = false;
    }

    public void drawScores(Graphics g) {
        if(highScore < score)
            highScore = score;

        // drawDigits gets both the best and the current score and draws them with ropeSprites.
        canvas.drawDigits(g, canvas.ropeSprites, highScore, score);
    }

    /**
     * Animates the chain number: from 1 the timer counts to 16 and resets, lifting effectY 4 px
     * per step, 60 px in all. If hitCount drops to 0 midway the counting pauses with the timer
     * nonzero, and paintEffect hides it because it also needs hitCount above 0.
     */
    public void updateEffect() {
        if(hitCount > 0 && effectTimer > 0) {
            effectTimer++;
            effectY -= 4;
        }
        if(effectTimer > 15) {
            effectTimer = 0;
        }
    }

    /**
     * Draws the chain count and then the flag frame at the same board-relative spot, only while
     * the effect runs.
     */
    public void paintEffect(Graphics g) {
        if(effectTimer > 0 && hitCount > 0) {

            canvas.drawNumber(g, canvas.bonusDigits, canvas.originX + effectX, canvas.originY + effectY, hitCount, 15, 2);

            canvas.drawFrame(g, canvas.flagSprites[0], canvas.originX + effectX, canvas.originY + effectY);
        }
    }

    /**
     * Same frame and coordinates as paintEffect, passed to the graphics-less drawNumber and to
     * markFrameDirty instead of being drawn.
     */
    public void paintEffectOnCanvas() {
        if(effectTimer > 0 && hitCount > 0) {

            canvas.drawNumber(canvas.bonusDigits, canvas.originX + effectX, canvas.originY + effectY, hitCount, 15, 2);

            canvas.markFrameDirty(canvas.flagSprites[0], canvas.originX + effectX, canvas.originY + effectY);
        }
    }

    /**
     * Each active mark spends three updates in stage 0 (animTick 1, 2, 3), scores once as it
     * switches to stage kind, then rises 8 px per update until it is above the top, and can catch
     * the bonus target on the way.
     */
    public void updateHits() {
        for(int i = 0; i < MAX_HITS; i++) {
            if(hits[i].kind > 0) {
                if(hits[i].stage == 0) {
                    hits[i].animTick++;
                    if(hits[i].animTick > 2) {
                        hits[i].stage = hits[i].kind;
                        hits[i].animTick = 0;
                        // A hit counts toward the chain only if it lands within 24 px either side
                        // of the previous hit's x (effectX). Anything farther, or any hit while
                        // demoMode is set, resets hitCount to 0.
                        if(effectX - 24 < hits[i].posX && effectX + 24 > hits[i].posX && canvas.demoMode == 0) {
                            hitCount++;
                            // effectY sits 32 px above the hit; effectX ends as the hit's own x,
                            // which also centres the next chain window.
                            effectX = hits[i].posX - 24;
                            effectY = hits[i].posY - 32;

                            // The hit sprite goes at the hit's x but at the player's y.
                            hitX = hits[i].posX;
                            hitY = playerState.posY;

                            effectX = hits[i].posX;
                            effectTimer = 1;

                        } else {
                            effectX = hits[i].posX;
                            hitCount = 0;
                        }
                        // Points are 5 * level plus a chain bonus of ((hitCount / 2, at least 1) /
                        // 2) * 5 * level. At level 3, hitCount 1 adds 0 for 15 in all, hitCount 4
                        // adds 15 for 30, and hitCount 8 adds 30 for 45.
                        if(canvas.demoMode == 0) {
                            int bonusHits;
                            score += 5 * level;
                            if(hitCount > 0) {
                                bonusHits = hitCount / 2;
                                if(bonusHits == 0) {
                                    bonusHits = 1;
                                }
                                score += (bonusHits / 2) * (5 * level);
                            }
                            // Every second scoring hit raises level by 1; stepCount carries the
                            // odd hit over.
                            stepCount++;
                            if(stepCount == 2) {
                                level++;
                                stepCount = 0;
                            }
                        }
                    }
                } else {
                    // Rising stage: 8 px per update, and kind 0 frees the slot once posY + 9 is
                    // above 0.
                    hits[i].posY -= 8;

                    if(hits[i].posY + 9 < 0)
                        hits[i].kind = 0;
                    // The catch test compares the distance on each axis with the bonus sprite's
                    // width and height; a catch removes the target, counts a coin and starts the
                    // 8-tick egg animation at the target's spot.
                    if(bonusActive) {
                        int dx = hits[i].posX - bonusX;

                        int dy = hits[i].posY - bonusY;

                        if(dx < 0)
                            dx = -dx;
                        if(dy < 0)
                            dy = -dy;
                        if(dx < bonusSprites[0].width && dy < bonusSprites[0].height) {
                            bonusActive = false;
                            coinsCaught++;

                            canvas.coins++;

                            canvas.eggActive = 1;
                            // The bonus position is handed to the canvas egg display, which
                            // uses eggX and eggY as x and y.
                            canvas.eggX = bonusX;
                            canvas.eggY = bonusY;
                            canvas.eggTick = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Shown for as long as the chain lasts, at the last chained hit.
     */
    public void drawHitSprite(Graphics g) {
        if(hitCount > 0)
            canvas.drawFrame(g, hitSprite[0], canvas.originX + hitX, canvas.originY + hitY);
    }

    /**
     * Clips to the play area while drawing marks, then restores the board rectangle for the layers
     * drawn after it.
     */
    public void drawHitMarks(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
        for(int i = 0; i < MAX_HITS; i++) {
            if(hits[i].kind > 0) {
                // During stage 0 animTick is 0..2 when drawn, because updateHits resets it on
                // reaching 3; in later stages it stays 0.
                canvas.drawFrame(g, canvas.mouseSprites[frameMap[hits[i].stage][hits[i].animTick]], canvas.originX + hits[i].posX, canvas.originY + hits[i].posY);
            }
        }

        g.setClip(canvas.originX, canvas.originY, canvas.boardWidth, canvas.viewHeight);
    }

    public void drawHitMarksOnCanvas() {
        for(int i = 0; i < MAX_HITS; i++) {
            if(hits[i].kind > 0) {
                canvas.markFrameDirty(canvas.mouseSprites[frameMap[hits[i].stage][hits[i].animTick]], canvas.originX + hits[i].posX, canvas.originY + hits[i].posY);
            }
        }
    }

    /**
     * Moves each active walker left by its speed; any walker below x 40 sets state 8, and the loop
     * still moves the rest this frame. The walk frame cycles 0..4, and kinds above 5 are switched
     * off when it reaches 5, before the wrap.
     */
    public void updateEnemies() {
        for(int i = 0; i < MAX_ENEMIES; i++) {
            if(enemies[i].active <= 0) {
                continue;
            }
            enemies[i].frame++;
            if(enemies[i].kind > 5 && enemies[i].frame == 5)
                enemies[i].active = 0;
            enemies[i].posX -= enemies[i].speed;
            if(enemies[i].posX < 40)
                canvas.state = 8;
            if(enemies[i].frame >= 5)
                enemies[i].frame = 0;
        }
    }

    /**
     * Kinds 3..5 get the bomb frame over the cat frame.
     */
    public void drawEnemies(Graphics g) {
        for(int i = 0; i < MAX_ENEMIES; i++) {
            if(enemies[i].active > 0) {
                canvas.drawFrame(g, canvas.catSprites[enemyFrames[enemies[i].kind][enemies[i].frame]], canvas.originX + enemies[i].posX, canvas.originY + enemies[i].posY);

                if(enemies[i].kind >= 3 && enemies[i].kind <= 5)
                    canvas.drawFrame(g, canvas.bombSprites[4], canvas.originX + enemies[i].posX, canvas.originY + enemies[i].posY);
            }
        }
    }

    public void drawEnemiesOnCanvas() {
        for(int i = 0; i < MAX_ENEMIES; i++) {
            if(enemies[i].active > 0)
                canvas.markFrameDirty(canvas.catSprites[enemyFrames[enemies[i].kind][enemies[i].frame]], canvas.originX + enemies[i].posX, canvas.originY + enemies[i].posY);
        }
    }

    /**
     * Runs once per live frame unless the banner shows. At timer 0 it starts the spawner's release
     * pose, fills the first free walker slot 16 px left of and above the spawner, then picks the
     * walker's speed and the next delay from the current level band.
     */
    public void updateSpawner() {
        int slot = 0;

        if(bannerTimer != 0) {
            return;
        }
        spawner.animFrame++;
        spawner.timer--;

        if(spawner.animState == 1 && spawner.animFrame == 6) {
            spawner.animState = 0;
        }
        if(spawner.timer == 0) {
            spawnCount++;
            spawner.animState = 1;
            spawner.animFrame = 0;

            // Setting k to MAX_ENEMIES ends the search at the first free slot; with no slot free,
            // slot keeps 0 and the speed below is written to enemies[0].
            for(int k = 0; k < MAX_ENEMIES; k++) {
                if(enemies[k].active == 0) {
                    enemies[k].active = 1;
                    slot = k;
                    enemies[k].kind = canvas.randomRange(0, 3);
                    enemies[k].frame = 0;
                    enemies[k].posX = spawner.posX - 16;
                    enemies[k].posY = spawner.posY - 16;
                    k = MAX_ENEMIES;
                }
            }
            int roll = canvas.randomRange(0, 100);
            // Speed and next delay both rise in 20-level bands; above 80 the last band applies.
            // character 5 adds 3 ticks to every delay.
            if(level >= 1 && level <= 20) {
                // Levels 1..20: roll below 20 gives speed 6, below 90 gives 7, otherwise 8; a
                // speed-7 walker starting at x 193 passes x 40 after 22 updates (193 - 154 = 39).
                if(roll < 20) {
                    enemies[slot].speed = 6;
                } else if(roll < 90) {
                    enemies[slot].speed = 7;
                } else {
                    enemies[slot].speed = 8;
                }
                spawner.timer = canvas.randomRange(15, 21);
            } else if(level >= 21 && level <= 40) {
                if(roll < 20) {
                    enemies[slot].speed = 6;
                } else if(roll < 50) {
                    enemies[slot].speed = 7;
                } else if(roll < 90) {
                    enemies[slot].speed = 10;
                } else {
                    enemies[slot].speed = 12;
                }
                spawner.timer = canvas.randomRange(15, 19);
            } else if(level >= 41 && level <= 60) {
                if(roll < 20) {
                    enemies[slot].speed = 6;
                } else if(roll < 50) {
                    enemies[slot].speed = 8;
                } else if(roll < 80) {
                    enemies[slot].speed = 12;
                } else {
                    enemies[slot].speed = 12;
                }
                spawner.timer = canvas.randomRange(14, 18);
            } else if(level >= 61 && level <= 80) {
                if(roll < 10) {
                    enemies[slot].speed = 4;
                } else if(roll < 50) {
                    enemies[slot].speed = 10;
                } else if(roll < 80) {
                    enemies[slot].speed = 12;
                } else {
                    enemies[slot].speed = 14;
                }
                spawner.timer = canvas.randomRange(14, 17);
            } else {
                if(roll < 20) {
                    enemies[slot].speed = 4;
                } else if(roll < 50) {
                    enemies[slot].speed = 9;
                } else if(roll < 80) {
                    enemies[slot].speed = 12;
                } else {
                    enemies[slot].speed = 15;
                }
                spawner.timer = canvas.randomRange(13, 16);
            }
            if(canvas.character == 5)
                spawner.timer += 3;
        }
        // Wrapping after 5 keeps the frameIndex column in 0..5.
        if(spawner.animFrame > 5)
            spawner.animFrame = 0;
    }

    public void drawSpawner(Graphics g) {
        canvas.drawFrameMirrored(g, canvas.arrowSprites[frameIndex[spawner.animState][spawner.animFrame]], canvas.originX + spawner.posX, canvas.originY + spawner.posY);
    }

    public void drawSpawnerOnCanvas() {
        canvas.markFrameDirty(canvas.arrowSprites[frameIndex[spawner.animState][spawner.animFrame]], canvas.originX + spawner.posX, canvas.originY + spawner.posY);
    }

    /**
     * Every tenth call moves the bird to a random perch; when the roll equals the current perch
     * the next one is taken instead, wrapping at POS_COUNT to 0.
     */
    public void updateBirdIndex() {
        birdTimer++;
        if(birdTimer > 9) {
            birdTimer = 0;
            int next = canvas.randomRange(0, POS_COUNT);
            if(birdIndex != next)
                birdIndex = next;
            else
                birdIndex++;
            if(birdIndex >= POS_COUNT)
                birdIndex = 0;
        }
    }

    /**
     * The frame is 12 for birdTimer 0..4 and 13 for 5..9.
     */
    public void drawBird(Graphics g) {
        if(birdIndex > 0) {
            canvas.drawFrame(g, canvas.ballSprites[12 + birdTimer / 5], canvas.originX + positions[birdIndex][0], canvas.originY + positions[birdIndex][1]);
        }
    }

    public void drawBirdOnCanvas() {
        if(birdIndex > 0)
            canvas.markFrameDirty(canvas.ballSprites[12 + birdTimer / 5], canvas.originX + positions[birdIndex][0], canvas.originY + positions[birdIndex][1]);
    }

    /**
     * For each active shot: the spawner check, a 16 px move right, then a scan of the walkers for
     * overlap on x alone.
     */
    public void updateShots() {
        for(int i = 0; i < MAX_SHOTS; i++) {
            if(shots[i].active > 0) {
                // a shot reaching the spawner ends the game
                if(shots[i].posX > spawner.posX - 16) {
                    canvas.state = 8;
                }
                shots[i].posX += shots[i].speed;

                for(int j = 0; j < MAX_ENEMIES; j++) {
                    // The overlap is exclusive on both sides: a walker at x 100 is met by a shot
                    // at 85..115.
                    if(enemies[j].active > 0 && shots[i].posX < enemies[j].posX + 16 && shots[i].posX > enemies[j].posX - 16) {

                        // On a colour match both slots are freed and the first free hit slot
                        // records kind shot kind + 1; with all ten busy the pair still disappears
                        // but leaves no mark. The break ends the scan for this shot.
                        if(shots[i].kind == enemies[j].kind % 3) {

                            if(canvas.demoMode == 0) {

                            }
                            shots[i].active = 0;
                            enemies[j].active = 0;

                            for(int k = 0; k < MAX_HITS; k++) {
                                if(hits[k].kind == 0) {
                                    hits[k].kind = 1 + shots[i].kind;
                                    hits[k].stage = 0;
                                    hits[k].animTick = 0;
                                    hits[k].posX = shots[i].posX;
                                    hits[k].posY = shots[i].posY;
                                    break;
                                }
                            }
                            break;
                        }

                        // wrong colour hit
                        if(canvas.soundEnabled == 1)
                            canvas.clearPending();

                        // Any overlapping walker of another colour ends the round, and the scan
                        // goes on to the remaining walkers this frame.
                        canvas.state = 8;
                    }
                }
            }
        }
    }

    /**
     * Shot kind k uses catSprites frame k, the same frame that enemyFrames gives walker kind k, so
     * a shot looks like the walker it matches.
     */
    public void drawShots(Graphics g) {
        for(int i = 0; i < MAX_SHOTS; i++) {
            if(shots[i].active > 0)
                canvas.drawFrame(g, canvas.catSprites[shots[i].kind], canvas.originX + shots[i].posX, canvas.originY + shots[i].posY);
        }
    }

    public void drawShotsOnCanvas() {
        for(int i = 0; i < MAX_SHOTS; i++) {
            if(shots[i].active > 0)
                canvas.markFrameDirty(canvas.catSprites[shots[i].kind], canvas.originX + shots[i].posX, canvas.originY + shots[i].posY);
        }
    }

    /**
     * Reads canvas.keyCode once per live frame and clears it for each handled key, so one press
     * fires at most one shot. Fire keys take their kind from laneOrder by screen position: '4'
     * (52) or -3 left, '5' (53) or -5 middle, '6' (54) or -4 right.
     */
    public void handleInput() {
        if(bannerTimer != 0) {
            return;
        }
        playerState.animFrame++;

        if(playerState.animState == 1 && playerState.animFrame == 6)
            playerState.animState = 0;
        switch(canvas.keyCode) {
            // Opens the quit prompt (state 4); sound ends up off either way, and pendingPause is 1
            // only when it was on.
            case -7:
                if(canvas.soundEnabled == 1) {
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

                canvas.repaintRequested = true;
                break;
            // Opens the pause menu (state 109) with the cursor at 0.
            case -6:
                canvas.state = 109;
                canvas.selectedIndex = 1;

                canvas.cursor = 0;

                canvas.keyCode = 0;

                canvas.repaintRequested = true;
                break;
            case -5:
            case 53:
                playerState.animState = 1;
                playerState.animFrame = 0;
                // Only the first free slot fires; with all 5 shots in flight the press still plays
                // the firing pose and counts toward bonusShots but adds no shot.
                for(int i = 0; i < MAX_SHOTS; i++) {
                    if(shots[i].active == 0) {
                        shots[i].active = 1;
                        shots[i].kind = laneOrder[1];
                        shots[i].animTick = 0;
                        shots[i].speed = 16;
                        shots[i].frame = 0;
                        shots[i].posX = playerState.posX + 16;
                        shots[i].posY = playerState.posY - 16;
                        i = MAX_SHOTS;
                    }
                }
                // Each press while the bonus shows counts, and the fourth makes updateBonus remove
                // it.
                if(bonusActive) {
                    bonusShots++;
                }
                canvas.keyCode = 0;
                break;
            case -4:
            case 54:
                playerState.animState = 1;
                playerState.animFrame = 0;
                for(int i = 0; i < MAX_SHOTS; i++) {
                    if(shots[i].active == 0) {
                        shots[i].active = 1;
                        shots[i].kind = laneOrder[2];
                        shots[i].animTick = 0;
                        shots[i].speed = 16;
                        shots[i].frame = 0;
                        shots[i].posX = playerState.posX + 16;
                        shots[i].posY = playerState.posY - 16;
                        i = MAX_SHOTS;
                    }
                }
                if(bonusActive) {
                    bonusShots++;
                }
                canvas.keyCode = 0;
                break;
            case -3:
            case 52:
                playerState.animState = 1;
                playerState.animFrame = 0;
                for(int i = 0; i < MAX_SHOTS; i++) {
                    if(shots[i].active == 0) {
                        shots[i].active = 1;
                        shots[i].kind = laneOrder[0];
                        shots[i].animTick = 0;
                        shots[i].speed = 16;
                        shots[i].frame = 0;
                        shots[i].posX = playerState.posX + 16;
                        shots[i].posY = playerState.posY - 16;
                        i = MAX_SHOTS;
                    }
                }
                if(bonusActive) {
                    bonusShots++;
                }
                canvas.keyCode = 0;
                break;
            default:
                break;
        }

        if(playerState.animFrame > 5)
            playerState.animFrame = 0;
    }

    public void drawHero(Graphics g) {
        canvas.drawFrame(g, canvas.bubbles[frameIndex[playerState.animState][playerState.animFrame]], canvas.originX + playerState.posX, canvas.originY + playerState.posY);
    }

    public void drawHeroOnCanvas() {
        canvas.markFrameDirty(canvas.bubbles[frameIndex[playerState.animState][playerState.animFrame]], canvas.originX + playerState.posX, canvas.originY + playerState.posY);
    }

    /**
     * While active the target bobs: bonusY changes by +8 over ticks 1..4, -10 over ticks 5..9 and
     * +2 at tick 10, so it returns to its start every 10 ticks.
     */
    public void updateBonus() {
        if(bonusActive) {
            bonusTick++;
            if(bonusTick % 10 < 5)
                bonusY += 2;
            else
                bonusY -= 2;

            // More than 3 presses while it shows removes it without a coin, and lastBonusScore
            // restarts the 7-point wait.
            if(bonusShots > 3) {
                bonusActive = false;
                lastBonusScore = score;
            }
        } else if(score - lastBonusScore >= 7) {
            lastBonusScore = score;
            if(canvas.randomRange(0, 100) <= 50) {
                int offset = canvas.randomRange(0, canvas.boardWidth / 4);
                bonusActive = true;
                bonusTick = 0;
                bonusShots = 0;
                bonusX = canvas.boardWidth / 5 + offset;
                bonusY = canvas.screenHeight / 2;
            }
        }
    }

    public void drawBonus(Graphics g) {
        if(bonusActive) {
            // The frame flips every 2 ticks: 0, 0, 1, 1 and so on.
            int frame = bonusTick / 2 % 2;
            canvas.drawFrame(g, bonusSprites[frame], bonusX, bonusY);
        }
    }

    /**
     * Advances the egg animation that a bonus catch starts, once per live frame.
     */
    public void updateCombo() {
        if(canvas.eggActive > 0) {
            canvas.eggTick++;
            // The egg animation runs 8 frames; eggTick indexes eggFrames and
            // eggRise, which need at least 8 entries.
            if(canvas.eggTick >= 8)
                canvas.eggActive = 0;
        }
    }

    /**
     * For each tick eggFrames picks the egg frame and eggRise the vertical offset.
     */
    public void drawCombo(Graphics g) {
        if(canvas.eggActive > 0)
            canvas.drawFrame(g, canvas.eggSprites[canvas.eggFrames[canvas.eggTick]], canvas.eggX, canvas.eggY + canvas.eggRise[canvas.eggTick]);
    }

    /**
     * Fires at levels 31, 61, 91 and so on. It reshuffles the lanes, shows the banner for 20
     * draws, drops both firing poses and clears every walker and shot so play resumes on an empty
     * board; the loop of 5 relies on MAX_SHOTS and MAX_ENEMIES both being 5.
     */
    public void checkLevelUp() {
        if(level == lastLevel + 30 && level != lastLevel) {
            lastLevel = level;

            // rotate the lane colours
            int start = canvas.randomRange(0, 3);
            // Writes 0, 1, 2 into consecutive positions from start: start 1 gives laneOrder[1] =
            // 0, [2] = 1, [0] = 2, i.e. 2, 0, 1; the % 3 makes any start value land in range.
            for(int i = 0; i < 3; i++) {
                laneOrder[start % 3] = i;
                start++;
            }
            bannerTimer = 20;
            spawner.animState = 0;

            playerState.animState = 0;
            for(int k = 0; k < 5; k++) {
                if(enemies[k].active != 0)
                    enemies[k].active = 0;
                if(shots[k].active != 0)
                    shots[k].active = 0;
            }
        }
    }

    /**
     * Row one shows icon 3 + lane * 3 + i, so each colour has a separate icon for each position
     * (indexes 3..11); row two shows plain icon lane (0..2).
     */
    public void drawLanes(Graphics g) {
        for(int i = 0; i < 3; i++) {
            int lane = laneOrder[i];
            int offsetY = 0;
            if(canvas.demoMode == 1 && targetLane == i) {
                offsetY = 2;
                // Post-decrement test: from laneTimer 3 the icon is lowered for five draws (old
                // values 3, 2, 1, 0, -1), and the last one clears the highlight.
                if(laneTimer-- < 0) {
                    laneTimer = 0;
                    targetLane = -1;
                }
            }
            canvas.drawFrame(g, canvas.ballSprites[3 + lane * 3 + i], row1X + rowSpacing * i, rowY + offsetY);

            canvas.drawFrame(g, canvas.ballSprites[lane], row2X + rowSpacing * i, rowY);
        }
    }

    /**
     * Counts down per draw, not per update, so the freeze lasts 20 painted frames, and the quit
     * and pause screens count it down too; the frame flips every 2 draws.
     */
    public void drawBanner(Graphics g) {
        if(bannerTimer > 0) {
            bannerTimer--;
            if(bannerTimer == 0) {
            }

            int frame = bannerTimer / 2 % 2;
            canvas.drawFrame(g, levelBanners[frame], canvas.screenWidth / 2, canvas.screenHeight / 2);
        }
    }

    /**
     * Level 70 takes 138 scoring hits, since level = 1 + hits / 2; startBlink(3) then runs once,
     * and state 3 skips updates while blinkState is not 0.
     */
    public void checkWinCondition() {
        if(!levelUpShown && level >= 70) {
            levelUpShown = true;

            canvas.startBlink(3);
        }
    }

    /**
     * Attract-mode counterpart of paintByState driven by canvas.demoState: it loads a smaller
     * sprite set with no bonus, egg, digit or banner frames, then each frame draws the board
     * layers, advances the simulation and lets updateStage play both sides.
     */
    public void paintDemo(Graphics g) {
        switch(canvas.demoState) {
            case 1:
                System.gc();
                buildBackground();
                System.gc();
                // Reloads the same 14-frame ballSprites set as the game after buildBackground has
                // cleared its temporary one.
                canvas.ballSprites = new Sprite[14];
                for(int i = 0; i < 14; i++)
                    canvas.ballSprites[i] = new Sprite();

                canvas.loadFramesAlt(canvas.ballSprites, 1, 11, 14, 0, false);
                canvas.bubbles = new Sprite[2];
                for(int i = 0; i < 2; i++)
                    canvas.bubbles[i] = new Sprite();

                canvas.loadFramesAlt(canvas.bubbles, 0, canvas.character * 14, 1, 0, false);
                canvas.loadFramesAlt(canvas.bubbles, 0, 10 + canvas.character * 14, 1, 1, false);
                canvas.arrowSprites = new Sprite[2];
                for(int i = 0; i < 2; i++)
                    canvas.arrowSprites[i] = new Sprite();

                canvas.loadFramesAlt(canvas.arrowSprites, 0, ((canvas.character + 1) % 7) * 14, 1, 0, true);
                canvas.loadFramesAlt(canvas.arrowSprites, 0, 10 + ((canvas.character + 1) % 7) * 14, 1, 1, true);
                canvas.catSprites = new Sprite[canvas.packFrameCounts[6]];
                for(int i = 0; i < canvas.packFrameCounts[6]; i++)
                    canvas.catSprites[i] = new Sprite();

                canvas.loadFrames(canvas.catSprites, 6, 0, canvas.packFrameCounts[6]);
                canvas.mouseSprites = new Sprite[canvas.packFrameCounts[7]];
                for(int i = 0; i < canvas.packFrameCounts[7]; i++)
                    canvas.mouseSprites[i] = new Sprite();

                canvas.loadFrames(canvas.mouseSprites, 7, 0, canvas.packFrameCounts[7]);
                canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
                initGame();
                // No lane is highlighted until the first automatic shot.
                targetLane = -1;
                laneTimer = 0;
                canvas.demoState = 2;
                // falls through into the demo loop
            case 2:
                frameCounter++;
                if(canvas.redrawFlag == 1048575) {
                    canvas.drawImageFull(g, canvas.background, 0, 0, canvas.screenWidth, canvas.screenHeight);
                    canvas.redrawFlag = 0;
                }

                drawBird(g);
                drawShots(g);
                drawEnemies(g);
                drawHero(g);
                drawSpawner(g);
                drawHitMarks(g);
                drawLanes(g);

                updateBirdIndex();
                updateShots();
                updateEnemies();
                // No handleInput, updateSpawner, bonus or level checks here; updateStage stands in
                // for spawner and player, and updateHits scores nothing while demoMode is set.
                updateHits();

                updateStage();
                break;
            default:
                break;
        }
    }

    /**
     * Spawner and player in one: each release gives a walker and a shot the same kind, so every
     * demo shot matches; speeds cycle 6, 9, 12 by spawnIndex and the next release is
     * randomRange(10, 16) frames away.
     */
    public void updateStage() {
        spawner.timer--;
        spawner.animFrame++;
        if(spawner.animState == 1 && spawner.animFrame == 6) {
            spawner.animState = 0;
        }
        playerState.animFrame++;

        if(playerState.animState == 1 && playerState.animFrame == 6)
            playerState.animState = 0;
        if(spawner.timer == 0) {
            spawner.animState = 1;
            spawner.animFrame = 0;

            canvas.randomRange(0, 100);
            int kind = canvas.randomRange(0, 3);
            for(int i = 0; i < MAX_ENEMIES; i++) {
                if(enemies[i].active == 0) {
                    enemies[i].active = 1;
                    enemies[i].kind = kind;
                    if(spawnIndex % 3 == 0)
                        enemies[i].speed = 6;
                    else if(spawnIndex % 3 == 1)
                        enemies[i].speed = 9;
                    else if(spawnIndex % 3 == 2)
                        enemies[i].speed = 12;
                    enemies[i].frame = 0;
                    enemies[i].posX = spawner.posX - 16;
                    enemies[i].posY = spawner.posY - 16;
                    i = MAX_ENEMIES;
                }
            }

            spawner.timer = canvas.randomRange(10, 16);
            playerState.animState = 1;
            playerState.animFrame = 0;
            for(int i = 0; i < MAX_SHOTS; i++) {
                if(shots[i].active == 0) {
                    shots[i].active = 1;
                    shots[i].kind = kind;
                    shots[i].animTick = 0;
                    shots[i].speed = 16;
                    shots[i].frame = 0;
                    shots[i].posX = playerState.posX + 16;
                    shots[i].posY = playerState.posY - 16;
                    i = MAX_SHOTS;
                }
            }

            spawnIndex++;

            // targetLane takes laneOrder[kind] and drawLanes compares it with a position index,
            // lowering that icon for five draws.
            targetLane = laneOrder[kind];
            laneTimer = 3;
        }
        if(spawner.animFrame > 5)
            spawner.animFrame = 0;

        if(playerState.animFrame > 5)
            playerState.animFrame = 0;
    }

    /**
     * Releases only what paintDemo allocated; releaseResources is the game-mode counterpart.
     */
    public void freeResources() {
        // After the pools are nulled the demo cannot be updated or drawn again until initGame;
        // ballSprites is cleared with 14 frames, matching paintDemo's reload.
        for(int i = 0; i < MAX_SHOTS; i++)
            shots[i] = null;
        for(int i = 0; i < MAX_ENEMIES; i++)
            enemies[i] = null;
        for(int i = 0; i < MAX_HITS; i++)
            hits[i] = null;

        playerState = null;

        shots = null;
        enemies = null;

        spawner = null;

        hits = null;

        laneOrder = null;

        canvas.clearFrames(canvas.ballSprites, 0, 0, 14);

        canvas.clearFrames(canvas.bubbles, 0, 0, 2);

        canvas.clearFrames(canvas.arrowSprites, 0, 0, 2);

        canvas.clearFrames(canvas.catSprites, 0, 0, canvas.packFrameCounts[6]);

        canvas.clearFrames(canvas.mouseSprites, 0, 0, canvas.packFrameCounts[7]);
    }
}
