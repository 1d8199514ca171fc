/*
 * Runs one round of a dodging game on a 5 by 5 grid. render is called once per frame and, switched
 * on game.state, loads sprites, shows a ready screen, then advances and draws the round each tick
 * until a strike on the player ends it. Enemies fall in waves onto distinct shuffled cells, and
 * each landing leaves a piece in pieces that strikes its cell, a row span, a column span or a
 * cross once; it ends the round unless power absorbs it. Stage is derived from tick and schedules
 * bonus drops, coin drops, a roaming ball, a target cell and collectable dots; filling six bonus
 * slots plays a slot-row animation worth 10000. All of this state lives in fields shared by the
 * update and draw methods: initGame sets it up, and it must run after cellWidth and cellHeight are
 * computed. clearGame frees it, or releaseResources does for the attract demo that renderDemo
 * runs.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Every array used by the update and draw methods is allocated in initGame and nulled again on
 * teardown. No draw or update method may run between clearGame or releaseResources and the next
 * initGame, because each one dereferences those arrays without checking for null.
 */
class GameScene {

    /**
     * Owner of the shared screen graphics, sprite arrays, random source, state code and score
     * table that every method here reads or writes.
     */
    CatBubbleGame game;
    /**
     * Frame counter for the ready screen and then for play; it is reset to 0 when play begins, and
     * advanceStage derives stage from it, so stage counting starts with play.
     */
    public int tick;
    /**
     * Points for this round: 10 per level for each landed enemy, 1000 per bonus piece picked up,
     * 10 per dot plus 100 times the streak for repeated kinds, and 10000 for each completed slot
     * row.
     */
    public int score;
    /**
     * Best score as shown; it starts as the top stored entry for this game and drawScore raises it
     * to score as soon as score passes it.
     */
    public int bestScore;
    /**
     * Difficulty band 1..8, set by spawnWave from stage; moveEnemies multiplies the landing score
     * by it.
     */
    public int level;
    /**
     * Count of 20-tick steps since play began. It chooses the spawn tables and fall speeds, and
     * its multiples of 3, 5, 10 and 50 schedule targets and dots, bonus drops, coin drops and the
     * ball.
     */
    public int stage;
    /**
     * Target cells reached this round; gameOver copies it into game.score before saving.
     */
    public int hits;
    public static final int TILE_WIDTH = 40;
    public static final int TILE_HEIGHT = 50;
    public static final int TOP_MARGIN = 53;
    public static final int BOTTOM_MARGIN = 34;
    public static final int PLAYER_WIDTH = 40;
    public static final int PLAYER_HEIGHT = 40;
    public PlayerState player = null; // 玩家对象
    public int cursorIndex; // 当前所在的位置
    /**
     * True while the player glides toward targetX and targetY; new moves are refused until it
     * clears on arrival.
     */
    public boolean moving;
    /**
     * While set, a strike or ball touching the player clears it instead of ending the round, so
     * power absorbs exactly one hit.
     */
    public boolean powered;
    public static final int POWER_DURATION = 100;
    /**
     * Ticks of power left, counted down once per updatePlayer call.
     */
    public int powerTimer;
    /**
     * Body frame for each tick of the 8-tick cycle: row 0 when standing, row 1 when walking.
     * drawPlayer adds 4 to reach the copies for facing 1.
     */
    public static int[][] walkFrames = {{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 2, 2, 1, 1, 3, 3}};
    public static final int TRAIL_COUNT = 3;
    /**
     * Next trailMarks slot to overwrite, cycling 0, 1, 2.
     */
    public int trailIndex;
    /**
     * Three short-lived marks left behind the moving player. The EnemyBullet fields are reused:
     * state marks a live mark, kind is the countdown and frame index, cell the facing, x and y the
     * position.
     */
    public EnemyBullet[] trailMarks = null;
    public int multiplier;
    public int activeEnemies;
    /**
     * Idle ticks left before the next wave; it counts down only on ticks when no enemy is falling.
     */
    public int spawnDelay;
    /**
     * Set by moveEnemies on any tick when no enemy is active, which lets spawnDelay count down.
     */
    public boolean enemiesIdle;
    public static final int ENEMY_WIDTH = 32;
    public static final int ENEMY_HEIGHT = 32;
    public static final int GRID_CELLS = 25;
    /**
     * Always 25 slots. A wave fills slots 0 up to its count, which is safe only because waves
     * spawn when every slot is inactive.
     */
    public Enemy2[] enemies = null; // 敌人数组
    public static final int GRID_COLS = 5;
    /**
     * Centre of each of the 25 cells, indexed row * 5 + col. The x value is relative to the
     * board's left edge, so callers add originX; the y value already includes originY.
     */
    public int[][] cellXY = null;
    /**
     * One fifth of the board width. Together with cellHeight it must be set before initGame builds
     * cellXY, and both size the hit boxes of strikes and pick-ups.
     */
    public int cellWidth;
    public int cellHeight;
    /**
     * Random permutation of cells 0..24, remade for each wave. Its front entries are the wave's
     * landing cells, and entry 24 later becomes the target cell.
     */
    public int[] shuffleOrder = null;
    public static final int PIECE_WIDTH = 40;
    public static final int PIECE_HEIGHT = 34;
    public static final int PIECE_COUNT = 25;
    /**
     * Landed enemies. state 1 can still strike or be picked up, 2 has struck or been collected,
     * and 0 is free. frame counts ticks since landing, kind is the enemy kind, and cell is the
     * landing cell.
     */
    public EnemyBullet[] pieces = null;
    /**
     * Blocks a new ball until updateBall finishes the current one.
     */
    public boolean specialTriggered;
    /**
     * Stage, rounded down to a multiple of 50, at which the last ball started.
     */
    public int lastSpecialStage;
    /**
     * Height above the bottom bar; updateBall keeps the ball 16 pixels above it.
     */
    public int areaHeight;
    public Ball ball = null; // 球对象
    /**
     * Ticks the ball has roamed in phase 1; once past 100 it starts to vanish.
     */
    public int ballTimer;
    /**
     * Last multiple of 5 that queued a bonus, so one stage queues at most one.
     */
    public int lastBonusStage = 0;
    /**
     * Makes the next spawned enemy one of kinds 5..10, whose landing leaves a collectable piece.
     */
    public boolean bonusPending = false;
    /**
     * Set when all six slots are filled; drawSlots then plays the finishing animation instead of
     * the plain slot row.
     */
    public boolean finished = false;
    /**
     * Last multiple of 10 that queued a coin drop.
     */
    public int lastCoinStage = 0;
    /**
     * Gives the next spawned enemy a 50 in 100 chance of becoming kind 11, the power item; the
     * flag clears whether or not the roll succeeds.
     */
    public boolean coinPending = false;
    /**
     * arrowSprites index for each ball phase and frame. Phase 0 appears, phase 1 roams (drawBall
     * adds 2 there for the mirrored copies), and phase 2 plays phase 0 in reverse.
     */
    public static int[][] ballFrames = {{6, 5, 4, 0}, {0, 0, 1, 1}, {0, 4, 5, 6}};
    public static final int SLOT_COUNT = 6;
    /**
     * One flag per bonus kind 5..10, stored at index kind - 5.
     */
    public boolean[] slotFilled = null;
    /**
     * Step 0..3 of the finishing animation in drawSlots; phaseTimer counts frames within the
     * current step.
     */
    public int endPhase = 0;
    public int phaseTimer = 0;
    /**
     * Number of true entries in slotFilled; reaching SLOT_COUNT starts the finish.
     */
    public int filledCount = 0;
    /**
     * rowX and rowY are the x of the first slot, with its pivot added, and the y of the slot row.
     * Both are computed when the board backdrop is drawn.
     */
    public int rowX;
    public int rowY;
    public static final int TIME_LIMIT = 150;
    /**
     * While it is 2, hits are absorbed as with power, the player is drawn in the powered style,
     * and stunTimer counts down to clear it.
     */
    public int stunState;
    public int stunTimer;
    /**
     * The two frames of the target marker, alternated by tick parity.
     */
    public Sprite[] pulseSprites = null;
    public int lastTargetStage = 0;
    /**
     * A target cell is shown. Reaching it counts a hit, and a strike that covers it removes it
     * without one.
     */
    public boolean targeting = false;
    public int targetCell = 0;
    public Sprite[] cellSprites = null;
    /**
     * Dot kind 0 or 1 for each cell, or -1 when the cell is empty. Strikes over a cell erase its
     * dot.
     */
    public int[] cellKinds = null;
    /**
     * Last stage at which a dot was placed, so each multiple of 3 places only one.
     */
    public int lastDotStage;
    /**
     * Kind of the previously collected dot, or -1; a matching kind extends comboStreak.
     */
    public int lastKind;
    public static final int EFFECT_COUNT = 10;
    /**
     * Ten pop-up slots. State 2 is a rising dot image shown for 4 ticks, state 1 a combo number
     * shown for 8 ticks, and 0 is free. A pick-up with no free slot still scores but shows no
     * pop-up.
     */
    public EnemyBullet[] effects = null;
    /**
     * Count of consecutive same-kind dot pick-ups; it returns to 0 after a different kind.
     */
    public int comboStreak;
    public int emblemX;
    public int emblemY;
    /**
     * The ready screen ends once tick exceeds this, so it is drawn for 26 frames.
     */
    public static final int READY_TICKS = 25;
    /**
     * Idle-tick delay before the following wave, indexed [row][subtype]. spawnWave takes rows 0 to
     * 3 as stage rises and a random column.
     */
    static final int[][] spawnDelays = { { 1, 5, 5, 5, 4, 4, 5, 5, 6, 6, 0, 0, 0, 0, 0 }, { 3, 7, 7, 7, 6, 6, 7, 7, 8, 8, 6, 6, 6, 6, 0 },
            { 5, 9, 9, 9, 8, 8, 9, 9, 10, 10, 8, 8, 8, 9, 9 }, { 7, 11, 11, 11, 10, 10, 11, 11, 12, 12, 10, 10, 10, 12, 12 } };
    /**
     * Same shape as spawnDelays. A wave has 1 + randomRange(0, limit) enemies, and some bands
     * raise that to a minimum. The largest limit is 17, so at most 18 enemies are used, which fits
     * the 25 slots in enemies and shuffleOrder.
     */
    static final int[][] spawnLimits = { { 2, 4, 4, 1, 5, 5, 2, 3, 2, 2, 0, 0, 0, 0, 0 }, { 7, 7, 7, 3, 8, 8, 6, 6, 4, 4, 5, 5, 5, 2, 0 },
            { 12, 10, 10, 5, 11, 11, 8, 9, 6, 6, 7, 6, 6, 3, 8 }, { 17, 13, 13, 7, 14, 14, 10, 12, 8, 8, 9, 7, 7, 5, 12 } };

    /**
     * Bits for enemy kinds 0..3. kindMasks combines them, and spawnWave maps each set bit back to
     * its kind.
     */
    static final int FLAG_ONE = 1;
    static final int FLAG_TWO = 2;
    static final int FLAG_FOUR = 4;
    static final int FLAG_EIGHT = 8;

    // 生成_种类
    static final int[] kindMasks = { FLAG_ONE, FLAG_TWO, FLAG_FOUR, FLAG_EIGHT, FLAG_ONE | FLAG_TWO, FLAG_ONE | FLAG_FOUR, FLAG_ONE | FLAG_EIGHT,
            FLAG_TWO | FLAG_FOUR, FLAG_TWO | FLAG_EIGHT, FLAG_FOUR | FLAG_EIGHT, FLAG_ONE | FLAG_TWO | FLAG_FOUR, FLAG_ONE | FLAG_TWO | FLAG_EIGHT,
            FLAG_ONE | FLAG_FOUR | FLAG_EIGHT, FLAG_TWO | FLAG_FOUR | FLAG_EIGHT, FLAG_ONE | FLAG_TWO | FLAG_FOUR | FLAG_EIGHT };

    static final int ENEMY_KINDS = 11;

    static final int KIND_FIVE = 5;
    static final int KIND_SIX = 6;
    static final int KIND_SEVEN = 7;
    static final int KIND_EIGHT = 8;
    static final int KIND_NINE = 9;
    static final int KIND_TEN = 10;

    public static final int ANIM_FRAMES = 4;
    public static final int SPRITE_WIDTH = 40;
    public static final int SPRITE_HEIGHT = 32;
    /**
     * Height the slot row rose during finishing step 0, kept as its offset for the later steps.
     */
    int slideOffset;
    /**
     * Index into edgeSprites of the arrow hint shown in the demo after a replayed move, or -1 for
     * none.
     */
    public int pendingDir;
    /**
     * Frames left for the hint. Once it is set to 3, drawPlayer shows the hint on five calls.
     */
    public int dirDelay;
    /**
     * Position 0..3 in DEMO_CELLS and DEMO_KINDS of the next demo drop.
     */
    public int demoSpawnIndex;
    /**
     * The attract demo drops enemies on these cells, in this order, as demoSpawnIndex cycles 0..3.
     */
    public static final int[] DEMO_CELLS = {22, 17, 16, 21};
    /**
     * Kind dropped on the matching DEMO_CELLS entry: a single cell, a vertical span, a horizontal
     * span, then a single cell again.
     */
    public static final int[] DEMO_KINDS = {0, 2, 1, 0};
    /**
     * Position 0..3 in DEMO_KEYS of the next replayed move.
     */
    public int demoKeyIndex;
    /**
     * Ticks until the next replayed move, or -1 when none is waiting; spawnSingle sets it to 5.
     */
    public int delayTimer;
    /**
     * Key codes replayed by the demo, one per spawn, as demoKeyIndex cycles 0..3. They match the arrow
     * codes handled in updatePlayer.
     */
    public static final int[] DEMO_KEYS = {-1, -3, -2, -4};

    /**
     * Only stores the game reference; no arrays exist until render or renderDemo loads assets and
     * calls initGame.
     */
    public GameScene(CatBubbleGame catBubbleGame) {
        this.game = catBubbleGame;
    }

    /**
     * Called once per frame with the case chosen by game.state. Case 1 loads assets and falls into
     * case 2, the ready screen. Case 3 updates and then draws. Cases 4, 5 and 109 only draw,
     * adding a prompt, nothing, or the pause menu. Case 8 ends the round. Any other value draws
     * nothing, but the clip bookkeeping at the end is still reset.
     */
    public void render(Graphics graphics) {
        switch (this.game.state) {
            case 1: {
                // Requests a collection before the sprite arrays below are allocated, to make room
                // after the previous screen.
                System.gc();
                // 背景
                this.game.screenGraphics.setColor(0x232323);
                this.game.screenGraphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                // Clips to the board while the static backdrop is drawn into screenGraphics; the
                // clip is widened back to the full screen once the backdrop is done.
                this.game.screenGraphics.setClip(this.game.originX, this.game.originY, this.game.boardWidth, this.game.viewHeight);
                this.game.titleSprites = new Sprite[15];
                for (int n = 0; n < 15; n++) {
                    this.game.titleSprites[n] = new Sprite();
                }
                // By their uses below, titleSprites 0 and 1 are the checker tiles, 2 the bottom
                // bar, 3 the slot frame, 4..9 the slot images and 10..14 the scattered sprites.
                // They come from three blocks of source 21.
                this.game.loadFramesAlt(this.game.titleSprites, 21, 0, 9, 0, false);
                this.game.loadFramesAlt(this.game.titleSprites, 21, 15, 1, 9, false);
                this.game.loadFramesAlt(this.game.titleSprites, 21, 9, 5, 10, false);

                this.game.boxSprites = new Sprite[5];
                for (int n = 0; n < 5; n++) {
                    this.game.boxSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.boxSprites, 13, 1, 5, 0, false);

                // checkered background tiles
                for (int tileY = 0; tileY < this.game.screenHeight + this.game.titleSprites[0].height; tileY += this.game.titleSprites[0].height) {
                    for (int tileX = 0; tileX < this.game.screenWidth + this.game.titleSprites[0].width; tileX += this.game.titleSprites[0].width) {
                        int tile;
                        // Checker pattern: even rows take tile 0 or 1 by column parity and odd
                        // rows take the opposite, so row 1, column 0 gets tile 1. Both loops run
                        // one tile past the screen edge so partial tiles at the right and bottom
                        // are filled.
                        if (tileY / this.game.titleSprites[0].height % 2 == 0) {
                            tile = tileX / this.game.titleSprites[0].width % 2;
                        } else if (tileX / this.game.titleSprites[0].width % 2 == 0) {
                            tile = 1;
                        } else {
                            tile = 0;
                        }
                        this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[tile], tileX, tileY);
                    }
                }

                for (int n = 0; n < 5; n++) {
                    int decoX = this.game.randomRange(10, this.game.screenWidth - 10);
                    // n / 2 is 0, 0, 1, 1, 2, so the five sprites sit in bands at a quarter, half
                    // and three quarters of the screen height. Each gets a random drop from
                    // randomRange(0, 30) and a random x.
                    int decoY = this.game.screenHeight / 4 + this.game.screenHeight / 4 * (n / 2) + this.game.randomRange(0, 30);
                    this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[10 + n], 10 + decoX, decoY);
                }

                this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[2], this.game.originX, this.game.boardBottom);
                // Centres SLOT_COUNT slots, each one pixel wider than the slot frame. With a
                // 240-pixel screen and 30-pixel frames this is (240 - 31 * 6) / 2 = 27, and the
                // frame's pivotX is then added.
                rowX = (this.game.screenWidth - (this.game.titleSprites[3].width + 1) * SLOT_COUNT) / 2 + this.game.titleSprites[3].pivotX;
                rowY = this.game.boardBottom - this.game.titleSprites[2].height / 2;
                // Space above the bottom bar, later used as the ball's lower limit.
                areaHeight = this.game.boardBottom - this.game.titleSprites[2].height;

                for (int n = 0; n < SLOT_COUNT; n++) {
                    this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[3], rowX + (this.game.titleSprites[3].width + 1) * n, rowY);
                    this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[4 + n], rowX + (this.game.titleSprites[3].width + 1) * n, rowY);
                }

                int boxX = this.game.originX;
                // Number of whole middle segments between the two end caps. The loop draws one
                // extra segment to cover any remainder, and the right cap is then drawn flush with
                // the screen's right edge over the overlap.
                int boxCount = (this.game.screenWidth - this.game.boxSprites[0].width - this.game.boxSprites[2].width) / this.game.boxSprites[1].width;
                this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[0], boxX, this.game.originY);
                int segmentX = boxX + this.game.boxSprites[0].width;
                for (int n = 0; n < boxCount + 1; n++) {
                    this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[1], segmentX, this.game.originY);
                    segmentX += this.game.boxSprites[1].width;
                }
                this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[2], this.game.screenWidth - this.game.boxSprites[2].width, this.game.originY);
                this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[3], this.game.originX + 10, this.game.originY + 5);
                this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[4], this.game.originX + 102, this.game.originY + 5);

                // Cell size from the board: a 240 by 300 view gives 48 by (300 - 53 - 34) / 5 =
                // 42. initGame reads both values to build cellXY, so they must be set before it
                // runs.
                cellWidth = this.game.boardWidth / 5;
                cellHeight = (this.game.viewHeight - TOP_MARGIN - BOTTOM_MARGIN) / 5;
                this.game.screenGraphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

                // The backdrop now stays in screenGraphics, so the frames used to draw it are
                // released at once.
                this.game.clearFrames(this.game.titleSprites, 0, 0, 15);
                this.game.clearFrames(this.game.boxSprites, 0, 0, 5);

                this.game.bubbles = new Sprite[8];
                for (int n = 0; n < 8; n++) {
                    this.game.bubbles[n] = new Sprite();
                }
                // Bubble frames 0..3 face one way and 4..7 are the flipped copies. The source
                // block moves 14 frames for each value of game.character, which selects the character
                // skin.
                this.game.loadFramesAlt(this.game.bubbles, 0, 0 + this.game.character * 14, 1, 0, false);
                this.game.loadFramesAlt(this.game.bubbles, 0, 7 + this.game.character * 14, 3, 1, false);
                this.game.loadFramesAlt(this.game.bubbles, 0, 0 + this.game.character * 14, 1, 4, true);
                this.game.loadFramesAlt(this.game.bubbles, 0, 7 + this.game.character * 14, 3, 5, true);

                // ropeSprites are passed to drawDigits by drawScore for the score display.
                this.game.ropeSprites = new Sprite[10];
                for (int n = 0; n < 10; n++) {
                    this.game.ropeSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.ropeSprites, 27, 0, 10, 0, false);

                // coinSprites 0..2 and their mirrored copies 3..5 draw the trail marks;
                // drawTrailMarks picks the set by facing.
                this.game.coinSprites = new Sprite[6];
                for (int n = 0; n < 6; n++) {
                    this.game.coinSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.coinSprites, 20, 2, 3, 0, false);
                this.game.loadFramesAlt(this.game.coinSprites, 20, 2, 3, 3, true);

                // catSprites by use: 0 is the body of a falling enemy or piece, and 1..4 are the
                // markers for kinds 1..3, from the same source frames as the demo's edgeSprites.
                // 5..10 are the bonus kinds, 11 the power item, 12 the powered overlay, and 13..15
                // the pop frames.
                this.game.catSprites = new Sprite[16];
                for (int n = 0; n < 16; n++) {
                    this.game.catSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.catSprites, 22, 0, 1, 0, false);
                this.game.loadFramesAlt(this.game.catSprites, 22, 8, 4, 1, false);
                this.game.loadFramesAlt(this.game.catSprites, 22, 1, 6, 5, false);
                this.game.loadFramesAlt(this.game.catSprites, 22, 7, 1, 11, false);
                this.game.loadFramesAlt(this.game.catSprites, 21, 14, 1, 12, false);
                this.game.loadFramesAlt(this.game.catSprites, 6, 18, 3, 13, false);

                // arrowSprites draw the ball. Frames 0..1 are roaming, 2..3 are their mirrored
                // copies, and 4..6 are the appear and vanish frames named in ballFrames.
                this.game.arrowSprites = new Sprite[7];
                for (int n = 0; n < 7; n++) {
                    this.game.arrowSprites[n] = new Sprite();
                }
                this.game.loadFrames(this.game.arrowSprites, 3, 0, 2);
                this.game.loadFramesAlt(this.game.arrowSprites, 3, 0, 2, 2, true);
                this.game.loadFramesAlt(this.game.arrowSprites, 7, 0, 3, 4, false);

                // bridgeSprites draw strikes. 0 is the landing mark. 1 is the horizontal middle
                // and 2..5 the horizontal ends, with 4..5 loaded mirrored. 6 is the vertical
                // middle, and 7..10 are the vertical ends for frames 1 and 2.
                this.game.bridgeSprites = new Sprite[11];
                for (int n = 0; n < 11; n++) {
                    this.game.bridgeSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 15, 4, 0, false);
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 17, 2, 4, true);
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 19, 3, 6, false);
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 22, 2, 9, false);

                // doorSprites 0..2 mark the landing cell of a falling enemy and advance as the
                // fall goes on.
                this.game.doorSprites = new Sprite[3];
                for (int n = 0; n < 3; n++) {
                    this.game.doorSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.doorSprites, 22, 12, 3, 0, false);

                pulseSprites = new Sprite[2];
                for (int n = 0; n < 2; n++) {
                    pulseSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(pulseSprites, 26, 9, 2, 0, false);

                // eggSprites are the flash frames shown after a target hit, picked through
                // CatBubbleGame.eggFrames.
                this.game.eggSprites = new Sprite[7];
                for (int n = 0; n < 7; n++) {
                    this.game.eggSprites[n] = new Sprite();
                }
                this.game.loadFrames(this.game.eggSprites, 34, 0, 7);

                // dropSprites 0..9 go to drawNumber for combo numbers, and frame 10 is drawn to
                // the left of the number.
                this.game.dropSprites = new Sprite[11];
                for (int n = 0; n < 11; n++) {
                    this.game.dropSprites[n] = new Sprite();
                }
                this.game.loadFrames(this.game.dropSprites, 17, 0, 10);
                this.game.loadFramesAlt(this.game.dropSprites, 33, 8, 1, 10, false);

                // cellSprites 0 and 1 are the two dot kinds placed by placeDots; their images also
                // rise as pop-ups when a dot is collected.
                cellSprites = new Sprite[3];
                for (int n = 0; n < 3; n++) {
                    cellSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(cellSprites, 12, 5, 1, 0, false);
                this.game.loadFramesAlt(cellSprites, 12, 6, 1, 1, false);
                this.game.loadFramesAlt(cellSprites, 12, 0, 1, 2, false);

                // iconSprites 0 and 1 are the five icons blinked in the last finishing step, with
                // 1 drawn first.
                this.game.iconSprites = new Sprite[2];
                for (int n = 0; n < 2; n++) {
                    this.game.iconSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.iconSprites, 10, 0, 2, 0, false);

                // demoMode 0 is normal play. The demo path, renderDemo, does not use this
                // method.
                if (this.game.demoMode == 0) {
                    this.game.initStart();
                }

                // 回收内存
                System.gc();
                // Paints the full background once before the round's first frame.
                this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                // Resets all round state; it must come after the cellWidth and cellHeight
                // assignments earlier in this case.
                initGame();
                this.game.playSound(0, 0);
                // Setting state 2 and falling through draws the first ready frame in this same
                // call.
                this.game.state = 2;
                // falls through to the ready screen
            }
            case 2:
                // tick runs 1..26 here; at 26 it exceeds READY_TICKS and play starts.
                tick++;
                // 0xFFFFF marks a request for a full background repaint, which is cleared once
                // served.
                if (this.game.redrawFlag == 0xFFFFF) {
                    this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.redrawFlag = 0;
                }
                this.game.drawBackground(graphics, this.game.background);
                drawScore(graphics);
                drawTrailMarks(graphics);
                drawTarget(graphics);
                drawCells(graphics);
                drawPlayer(graphics);
                drawEnemies(graphics);
                drawPieces(graphics);
                drawEnemyParts(graphics);
                drawBall(graphics);
                drawSlots(graphics);
                drawFlash(graphics);
                drawEffects(graphics);
                this.game.drawBlink(graphics, 2);
                // extraSprites[2] is drawn only on this ready screen, centred on the board.
                this.game.drawFrame(graphics, this.game.extraSprites[2], this.game.originX + this.game.boardWidth / 2, this.game.originY + this.game.viewHeight / 2);
                if (tick > READY_TICKS) {
                    // tick restarts at 0 so advanceStage counts stages from the start of play.
                    tick = 0;
                    this.game.state = 3;
                    this.game.playSound(0, 0);
                }
                break;
            case 3:
                tick++;
                if (this.game.redrawFlag == 0xFFFFF) {
                    this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.redrawFlag = 0;
                }
                this.game.drawBackground(graphics, this.game.background);
                // Updates run only while blinkState is 0, which freezes the board during the
                // game's blink; drawing continues either way.
                if (this.game.blinkState == 0) {
                    updateTrailMarks();
                    // updatePlayer is skipped on a frame where repaintRequested is already set on
                    // entry.
                    if (!this.game.repaintRequested) {
                        updatePlayer();
                    }
                    // Order matters. Pieces age before moveEnemies adds new ones, so a piece that
                    // lands this tick is drawn at frame 0 and strikes when drawn at frame 1 on the
                    // next tick.
                    updatePieces();
                    moveEnemies();
                    // advanceStage runs before the stage checks so they all see this tick's stage.
                    advanceStage();
                    checkCoinStage();
                    checkBonusStage();
                    checkTargetStage();
                    placeDots();
                    checkSpecial();
                    updateBall();
                    updateFlash();
                    updateEffects();
                }
                drawScore(graphics);
                drawTrailMarks(graphics);
                drawTarget(graphics);
                drawCells(graphics);
                drawPlayer(graphics);
                drawEnemies(graphics);
                drawPieces(graphics);
                drawEnemyParts(graphics);
                drawBall(graphics);
                drawSlots(graphics);
                drawFlash(graphics);
                drawEffects(graphics);
                this.game.drawBlink(graphics, 2);
                // Cleared after the frame so the next frame runs updatePlayer again.
                this.game.repaintRequested = false;
                break;
            case 4:
                if (this.game.redrawFlag == 0xFFFFF) {
                    this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.redrawFlag = 0;
                }
                this.game.drawBackground(graphics, this.game.background);
                drawScore(graphics);
                drawTrailMarks(graphics);
                drawTarget(graphics);
                drawCells(graphics);
                drawPlayer(graphics);
                drawEnemies(graphics);
                drawPieces(graphics);
                drawEnemyParts(graphics);
                drawBall(graphics);
                drawSlots(graphics);
                drawFlash(graphics);
                drawEffects(graphics);
                // The frozen board is drawn under the prompt that key -7 opens.
                this.game.drawLabel(graphics, "要结束游戏吗?^(保存并退出)", (byte) 3, (byte) 8);
                break;
            // fillSlot enters this state. No updates run here, but drawSlots advances the
            // finishing animation as it draws and sets state 3 again when the animation ends.
            case 5:
                if (this.game.redrawFlag == 0xFFFFF) {
                    this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.redrawFlag = 0;
                }
                this.game.drawBackground(graphics, this.game.background);
                drawScore(graphics);
                drawTrailMarks(graphics);
                drawTarget(graphics);
                drawCells(graphics);
                drawPlayer(graphics);
                drawEnemies(graphics);
                drawPieces(graphics);
                drawEnemyParts(graphics);
                drawBall(graphics);
                drawSlots(graphics);
                drawFlash(graphics);
                drawEffects(graphics);
                break;
            case 8:
                // gameOver records the result and frees the round, so restart must follow it.
                gameOver();
                this.game.restart((byte) 50);
                break;
            case 109:
                if (this.game.redrawFlag == 0xFFFFF) {
                    this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                    this.game.redrawFlag = 0;
                }
                this.game.drawBackground(graphics, this.game.background);
                drawScore(graphics);
                drawTrailMarks(graphics);
                drawTarget(graphics);
                drawCells(graphics);
                drawPlayer(graphics);
                drawEnemies(graphics);
                drawPieces(graphics);
                drawEnemyParts(graphics);
                drawBall(graphics);
                drawSlots(graphics);
                drawFlash(graphics);
                drawEffects(graphics);
                // The frozen board is drawn under the pause menu that key -6 opens.
                this.game.handlePauseMenu((byte) 3);
                break;
            default:
                break;
        }
        // After every state, the game's clip bookkeeping is reset to the full screen.
        this.game.clipX = 0;
        this.game.clipY = 0;
        this.game.lastWidth = this.game.screenWidth;
        this.game.lastHeight = this.game.screenHeight;
    }

    /**
     * Draws one last frame into screenGraphics, then drops every round object and sprite block.
     * The drawing must come first, because every draw method dereferences the arrays that are
     * nulled below.
     */
    public void clearGame() {
        game.clearPending();
        drawScore(game.screenGraphics);
        drawTrailMarks(game.screenGraphics);
        drawTarget(game.screenGraphics);
        drawCells(game.screenGraphics);
        drawPlayer(game.screenGraphics);
        drawEnemies(game.screenGraphics);
        drawPieces(game.screenGraphics);
        drawEnemyParts(game.screenGraphics);
        drawBall(game.screenGraphics);
        drawSlots(game.screenGraphics);
        drawFlash(game.screenGraphics);
        drawEffects(game.screenGraphics);
        for (int n = 0; n < 25; n++) {
            enemies[n] = null;
        }
        for (int n = 0; n < TRAIL_COUNT; n++) {
            trailMarks[n] = null;
        }
        for (int n = 0; n < PIECE_COUNT; n++) {
            pieces[n] = null;
        }
        for (int n = 0; n < EFFECT_COUNT; n++) {
            effects[n] = null;
        }
        player = null;
        trailMarks = null;
        pieces = null;
        ball = null;
        cellXY = null;
        shuffleOrder = null;
        cellKinds = null;
        slotFilled = null;
        effects = null;
        game.resetStart();
        game.clearFrames(game.bubbles, 0, 0, 8);
        game.clearFrames(game.ropeSprites, 0, 0, 10);
        game.clearFrames(game.coinSprites, 0, 0, 6);
        game.clearFrames(game.catSprites, 0, 0, 16);
        game.clearFrames(game.arrowSprites, 0, 0, 7);
        game.clearFrames(game.bridgeSprites, 0, 0, 11);
        game.clearFrames(game.doorSprites, 0, 0, 3);
        game.clearFrames(pulseSprites, 0, 0, 2);
        game.clearFrames(game.eggSprites, 0, 0, 7);
        game.clearFrames(game.dropSprites, 0, 0, 11);
        game.clearFrames(cellSprites, 0, 0, 3);
        game.clearFrames(game.iconSprites, 0, 0, 2);
        System.gc();
    }

    /**
     * Stores this run in the record table for game.gameIndex. Calendar.MONTH counts from 0, so 1
     * is added. Equal to the best score still counts as a new record (recordBroken = 1). The
     * clearGame call must come after saveRecords because it frees the state read above.
     */
    public void gameOver() {
        Calendar calendar = Calendar.getInstance();
        // A negative stored character is recorded as 0.
        game.recordCharacter = game.cells[game.gameIndex][0].entryKey;
        if (game.recordCharacter < 0) {
            game.recordCharacter = 0;
        }
        game.recordScore = game.cells[game.gameIndex][0].entryScore;
        game.roundScore = score;
        game.roundCharacter = game.character;
        if (score < game.recordScore) {
            game.newRecord = 0;
        } else {
            game.newRecord = 1;
        }
        game.insertScore(game.gameIndex, game.roundCharacter, game.roundScore, calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));
        // game.score receives the count of target hits, not the points, before save.
        game.score = hits;
        game.save();
        clearGame();
        game.drawResultPanel(game.screenGraphics, game.newRecord, game.gameIndex);
    }

    /**
     * Allocates every array that the update and draw methods use and resets all counters for a new
     * round. cellWidth and cellHeight must already be set; if they were 0, every cell centre would
     * share x 0 and one y. The demo starts on cell 22, the bottom row's second column, so that its
     * scripted drops and moves line up.
     */
    public void initGame() {
        player = new PlayerState();
        trailMarks = new EnemyBullet[TRAIL_COUNT];
        enemies = new Enemy2[25];
        pieces = new EnemyBullet[PIECE_COUNT];
        ball = new Ball();
        for (int n = 0; n < 25; n++) {
            enemies[n] = new Enemy2();
        }
        for (int n = 0; n < TRAIL_COUNT; n++) {
            trailMarks[n] = new EnemyBullet();
        }
        for (int n = 0; n < PIECE_COUNT; n++) {
            pieces[n] = new EnemyBullet();
        }
        score = 0;
        // bestScore starts from the top entry stored for this game index.
        bestScore = this.game.cells[this.game.gameIndex][0].entryScore;
        stage = 0;
        level = 1;
        hits = 0;
        tick = 0;
        trailIndex = 0;
        multiplier = 1;
        activeEnemies = 0;
        enemiesIdle = true;
        // Idle ticks before the first wave.
        spawnDelay = this.game.randomRange(6, 11);
        cellXY = new int[GRID_CELLS][2];
        for (int idx = 0; idx < GRID_CELLS; idx++) {
            int col = idx % 5;
            int row = idx / 5;
            // Cell centres: with 48 by 42 cells, cell 7 (row 1, col 2) gets x = 24 + 96 = 120 and
            // y = originY + 53 + 21 + 42 = originY + 116.
            cellXY[idx][0] = (cellWidth >> 1) + cellWidth * col;
            cellXY[idx][1] = this.game.originY + TOP_MARGIN + (cellHeight >> 1) + cellHeight * row;
        }
        shuffleOrder = new int[GRID_CELLS];
        player.active = 1;
        player.animSet = 0;
        // Glide speed in pixels per tick, so a 48-pixel cell step takes 4 ticks.
        player.speed = 12;
        player.dir = 0;
        player.frame = 0;
        if (this.game.demoMode == 0) {
            // Cell 12 is the centre of the grid.
            cursorIndex = 12;
        } else {
            cursorIndex = 22;
        }
        moving = false;
        player.targetX = player.posX = cellXY[cursorIndex][0];
        // The player stands 10 pixels below the cell centre; every move target keeps this offset.
        player.targetY = player.posY = cellXY[cursorIndex][1] + 10;
        powered = false;
        powerTimer = POWER_DURATION;
        // Clears the game's five action-queue entries and its count.
        for (int n = 0; n < 5; n++) {
            this.game.actionQueue[n] = 0;
        }
        this.game.queueCount = 0;
        specialTriggered = false;
        lastSpecialStage = 0;
        ball.active = 0;
        ballTimer = 0;
        finished = false;
        slotFilled = new boolean[SLOT_COUNT];
        for (int n = 0; n < SLOT_COUNT; n++) {
            slotFilled[n] = false;
        }
        filledCount = 0;
        endPhase = 0;
        phaseTimer = 0;
        stunState = 0;
        stunTimer = 0;
        lastBonusStage = 0;
        bonusPending = false;
        lastCoinStage = 0;
        coinPending = false;
        lastTargetStage = 0;
        targeting = false;
        targetCell = 0;
        // The game's egg fields double as the state of the target-hit flash.
        this.game.eggActive = 0;
        this.game.eggX = 0;
        this.game.eggY = 0;
        this.game.eggTick = 0;
        cellKinds = new int[GRID_CELLS];
        for (int n = 0; n < GRID_CELLS; n++) {
            // -1 marks a cell with no dot.
            cellKinds[n] = -1;
        }
        lastDotStage = 0;
        lastKind = -1;
        effects = new EnemyBullet[EFFECT_COUNT];
        for (int n = 0; n < EFFECT_COUNT; n++) {
            effects[n] = new EnemyBullet();
        }
        comboStreak = 0;
    }

    /**
     * Ages each live piece by one tick. Strikes (kinds 0..3) free their slot at frame 3, so frames
     * 0, 1 and 2 are drawn. Other kinds last until frame 25, which leaves frames 22..24 for the
     * pop.
     */
    public void updatePieces() {
        for (int n = 0; n < PIECE_COUNT; n++) {
            if (pieces[n].state > 0) {
                pieces[n].frame++;
                if (pieces[n].kind <= 3) {
                    if (pieces[n].frame >= 3) {
                        pieces[n].state = 0;
                    }
                } else if (pieces[n].frame >= 25) {
                    pieces[n].state = 0;
                }
            }
        }
    }

    /**
     * Draws each live piece by kind and frame and applies its effects as it draws. At frame 1 a
     * strike (kinds 0..3) tests the player, removes any target under it and erases dots under it.
     * Kinds 5..11 are collected when the player's position lies inside their cell. A strike on the
     * player sets state 8 unless power or stunState 2 absorbs it.
     */
    public void drawPieces(Graphics graphics) {
        // Centre of the player's body, from the bubble sprite's pivot and size. Strikes test this
        // point against the box around their span.
        int playerX = player.posX - this.game.bubbles[0].pivotX + this.game.bubbles[0].width / 2;
        int playerY = player.posY - this.game.bubbles[0].pivotY + this.game.bubbles[0].height / 2;
        for (int n = 0; n < PIECE_COUNT; n++) {
            if (pieces[n].state <= 0) {
                continue;
            }
            switch (pieces[n].kind) {
                // Kind 0 strikes only its own cell: a box of one cell around the piece.
                case 0:
                    switch (pieces[n].frame) {
                        case 0:
                            this.game.drawFrame(graphics, this.game.bridgeSprites[0], this.game.originX + pieces[n].x, pieces[n].y);
                            break;
                        case 1:
                            this.game.drawFrame(graphics, this.game.bridgeSprites[2], this.game.originX + pieces[n].x - 10, pieces[n].y);
                            this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[4], this.game.originX + pieces[n].x + 10, pieces[n].y);
                            // The inequalities are strict, so the player must be inside the
                            // half-cell box around the centre. With cellWidth 48 and the piece at
                            // x 120, playerX must lie strictly between 96 and 144.
                            if (pieces[n].state == 1 && pieces[n].x - (cellWidth >> 1) < playerX && pieces[n].x + (cellWidth >> 1) > playerX
                                    && pieces[n].y - (cellHeight >> 1) < playerY && pieces[n].y + (cellHeight >> 1) > playerY) {
                                if (!powered && stunState != 2) {
                                    this.game.state = 8;
                                } else {
                                    powered = false;
                                }
                            }
                            // A strike on the target cell removes the target without counting a
                            // hit.
                            if (targeting && pieces[n].cell == targetCell) {
                                targeting = false;
                            }
                            // The range check keeps cell inside 0..24, and the catch also swallows
                            // any other exception from the array access.
                            try {
                                if (pieces[n].cell >= 0 && pieces[n].cell < GRID_CELLS && cellKinds[pieces[n].cell] >= 0) {
                                    cellKinds[pieces[n].cell] = -1;
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 2:
                            this.game.drawFrame(graphics, this.game.bridgeSprites[3], this.game.originX + pieces[n].x - 10, pieces[n].y);
                            this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[5], this.game.originX + pieces[n].x + 10, pieces[n].y);
                            break;
                        default:
                            break;
                    }
                    break;
                // Kind 1 is a horizontal span over cell - 1, cell and cell + 1. In column 0 or
                // column 4, the arm on that side is replaced by an end piece at the cell itself.
                case 1:
                    switch (pieces[n].frame) {
                        case 0:
                            this.game.drawFrame(graphics, this.game.bridgeSprites[0], this.game.originX + pieces[n].x, pieces[n].y);
                            break;
                        case 1:
                            // cell % 5 == 0 means the left column; the test below, (cell - 4) % 5
                            // == 0, means the right column.
                            if (pieces[n].cell % 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[2], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[1], this.game.originX + pieces[n].x - 20, pieces[n].y);
                                this.game.drawFrame(graphics, this.game.bridgeSprites[2], this.game.originX + pieces[n].x - cellWidth - 10, pieces[n].y);
                            }
                            if ((pieces[n].cell - 4) % 5 == 0) {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[4], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[1], this.game.originX + pieces[n].x + 20, pieces[n].y);
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[4], this.game.originX + pieces[n].x + cellWidth + 10, pieces[n].y);
                            }
                            // The box is widened by one cell on each side. With cellWidth 48 and x
                            // 120, playerX must lie strictly between 48 and 192.
                            if (pieces[n].state == 1 && pieces[n].x - (cellWidth >> 1) - cellWidth < playerX && pieces[n].x + (cellWidth >> 1) + cellWidth > playerX
                                    && pieces[n].y - (cellHeight >> 1) < playerY && pieces[n].y + (cellHeight >> 1) > playerY) {
                                if (!powered && stunState != 2) {
                                    this.game.state = 8;
                                } else {
                                    powered = false;
                                }
                            }
                            if (targeting && (pieces[n].cell - 1 == targetCell || pieces[n].cell == targetCell || pieces[n].cell + 1 == targetCell)) {
                                targeting = false;
                            }
                            try {
                                // Each neighbour index is checked against 0..24 before its dot is
                                // erased.
                                if (pieces[n].cell - 1 >= 0 && pieces[n].cell - 1 < GRID_CELLS && cellKinds[pieces[n].cell - 1] >= 0) {
                                    cellKinds[pieces[n].cell - 1] = -1;
                                }
                                if (pieces[n].cell >= 0 && pieces[n].cell < GRID_CELLS && cellKinds[pieces[n].cell] >= 0) {
                                    cellKinds[pieces[n].cell] = -1;
                                }
                                if (pieces[n].cell + 1 >= 0 && pieces[n].cell + 1 < GRID_CELLS && cellKinds[pieces[n].cell + 1] >= 0) {
                                    cellKinds[pieces[n].cell + 1] = -1;
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 2:
                            if (pieces[n].cell % 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[3], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[3], this.game.originX + pieces[n].x - cellWidth - 10, pieces[n].y);
                            }
                            if ((pieces[n].cell - 4) % 5 == 0) {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[5], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[5], this.game.originX + pieces[n].x + cellWidth + 10, pieces[n].y);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Kind 2 is a vertical span over cell - 5, cell and cell + 5. cell / 5 == 0 is the
                // top row and 4 the bottom row; in those rows the arm is replaced by an end piece.
                case 2:
                    switch (pieces[n].frame) {
                        case 0:
                            this.game.drawFrame(graphics, this.game.bridgeSprites[0], this.game.originX + pieces[n].x, pieces[n].y);
                            break;
                        case 1:
                            if (pieces[n].cell / 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[7], this.game.originX + pieces[n].x, pieces[n].y - 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[6], this.game.originX + pieces[n].x, pieces[n].y - 17);
                                this.game.drawFrame(graphics, this.game.bridgeSprites[7], this.game.originX + pieces[n].x, pieces[n].y - cellHeight - 8);
                            }
                            if (pieces[n].cell / 5 == 4) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[9], this.game.originX + pieces[n].x, pieces[n].y + 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[6], this.game.originX + pieces[n].x, pieces[n].y + 17);
                                this.game.drawFrame(graphics, this.game.bridgeSprites[9], this.game.originX + pieces[n].x, pieces[n].y + cellHeight + 8);
                            }
                            // The box is one cell wide and three cells tall.
                            if (pieces[n].state == 1 && pieces[n].x - (cellWidth >> 1) < playerX && pieces[n].x + (cellWidth >> 1) > playerX
                                    && pieces[n].y - (cellHeight >> 1) - cellHeight < playerY && pieces[n].y + (cellHeight >> 1) + cellHeight > playerY) {
                                if (!powered && stunState != 2) {
                                    this.game.state = 8;
                                } else {
                                    powered = false;
                                }
                            }
                            if (targeting && (pieces[n].cell - 5 == targetCell || pieces[n].cell == targetCell || pieces[n].cell + 5 == targetCell)) {
                                targeting = false;
                            }
                            try {
                                if (pieces[n].cell - 5 >= 0 && pieces[n].cell - 5 < GRID_CELLS && cellKinds[pieces[n].cell - 5] >= 0) {
                                    cellKinds[pieces[n].cell - 5] = -1;
                                }
                                if (pieces[n].cell >= 0 && pieces[n].cell < GRID_CELLS && cellKinds[pieces[n].cell] >= 0) {
                                    cellKinds[pieces[n].cell] = -1;
                                }
                                if (pieces[n].cell + 5 >= 0 && pieces[n].cell + 5 < GRID_CELLS && cellKinds[pieces[n].cell + 5] >= 0) {
                                    cellKinds[pieces[n].cell + 5] = -1;
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 2:
                            if (pieces[n].cell / 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[8], this.game.originX + pieces[n].x, pieces[n].y - 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[8], this.game.originX + pieces[n].x, pieces[n].y - cellHeight - 8);
                            }
                            if (pieces[n].cell / 5 == 4) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[10], this.game.originX + pieces[n].x, pieces[n].y + 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[10], this.game.originX + pieces[n].x, pieces[n].y + cellHeight + 8);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Kind 3 combines both spans into a cross over the cell and its four neighbours.
                case 3:
                    switch (pieces[n].frame) {
                        case 0:
                            this.game.drawFrame(graphics, this.game.bridgeSprites[0], this.game.originX + pieces[n].x, pieces[n].y);
                            break;
                        case 1:
                            if (pieces[n].cell % 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[2], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[1], this.game.originX + pieces[n].x - 20, pieces[n].y);
                                this.game.drawFrame(graphics, this.game.bridgeSprites[2], this.game.originX + pieces[n].x - cellWidth - 10, pieces[n].y);
                            }
                            if ((pieces[n].cell - 4) % 5 == 0) {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[4], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[1], this.game.originX + pieces[n].x + 20, pieces[n].y);
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[4], this.game.originX + pieces[n].x + cellWidth + 10, pieces[n].y);
                            }
                            if (pieces[n].cell / 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[7], this.game.originX + pieces[n].x, pieces[n].y - 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[6], this.game.originX + pieces[n].x, pieces[n].y - 17);
                                this.game.drawFrame(graphics, this.game.bridgeSprites[7], this.game.originX + pieces[n].x, pieces[n].y - cellHeight - 8);
                            }
                            if (pieces[n].cell / 5 == 4) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[9], this.game.originX + pieces[n].x, pieces[n].y + 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[6], this.game.originX + pieces[n].x, pieces[n].y + 17);
                                this.game.drawFrame(graphics, this.game.bridgeSprites[9], this.game.originX + pieces[n].x, pieces[n].y + cellHeight + 8);
                            }
                            // The cross is tested as two boxes, vertical first, then horizontal.
                            // The else keeps a player standing in the centre cell, which lies in
                            // both boxes, from being struck twice.
                            if (pieces[n].state == 1 && pieces[n].x - (cellWidth >> 1) < playerX && pieces[n].x + (cellWidth >> 1) > playerX
                                    && pieces[n].y - (cellHeight >> 1) - cellHeight < playerY && pieces[n].y + (cellHeight >> 1) + cellHeight > playerY) {
                                if (!powered && stunState != 2) {
                                    this.game.state = 8;
                                } else {
                                    powered = false;
                                }
                            } else if (pieces[n].state == 1 && pieces[n].x - (cellWidth >> 1) - cellWidth < playerX && pieces[n].x + (cellWidth >> 1) + cellWidth > playerX
                                    && pieces[n].y - (cellHeight >> 1) < playerY && pieces[n].y + (cellHeight >> 1) > playerY) {
                                if (!powered && stunState != 2) {
                                    this.game.state = 8;
                                } else {
                                    powered = false;
                                }
                            }
                            if (targeting && (pieces[n].cell - 5 == targetCell || pieces[n].cell == targetCell || pieces[n].cell + 5 == targetCell
                                    || pieces[n].cell - 1 == targetCell || pieces[n].cell + 1 == targetCell)) {
                                targeting = false;
                            }
                            try {
                                if (pieces[n].cell - 1 >= 0 && pieces[n].cell - 1 < GRID_CELLS && cellKinds[pieces[n].cell - 1] >= 0) {
                                    cellKinds[pieces[n].cell - 1] = -1;
                                }
                                if (pieces[n].cell >= 0 && pieces[n].cell < GRID_CELLS && cellKinds[pieces[n].cell] >= 0) {
                                    cellKinds[pieces[n].cell] = -1;
                                }
                                if (pieces[n].cell + 1 >= 0 && pieces[n].cell + 1 < GRID_CELLS && cellKinds[pieces[n].cell + 1] >= 0) {
                                    cellKinds[pieces[n].cell + 1] = -1;
                                }
                                if (pieces[n].cell - 5 >= 0 && pieces[n].cell - 5 < GRID_CELLS && cellKinds[pieces[n].cell - 5] >= 0) {
                                    cellKinds[pieces[n].cell - 5] = -1;
                                }
                                if (pieces[n].cell + 5 >= 0 && pieces[n].cell + 5 < GRID_CELLS && cellKinds[pieces[n].cell + 5] >= 0) {
                                    cellKinds[pieces[n].cell + 5] = -1;
                                }
                            } catch (Exception ex) {
                            }
                            break;
                        case 2:
                            if (pieces[n].cell % 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[3], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[3], this.game.originX + pieces[n].x - cellWidth - 10, pieces[n].y);
                            }
                            if ((pieces[n].cell - 4) % 5 == 0) {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[5], this.game.originX + pieces[n].x, pieces[n].y);
                            } else {
                                this.game.drawFrameMirrored(graphics, this.game.bridgeSprites[5], this.game.originX + pieces[n].x + cellWidth + 10, pieces[n].y);
                            }
                            if (pieces[n].cell / 5 == 0) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[8], this.game.originX + pieces[n].x, pieces[n].y - 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[8], this.game.originX + pieces[n].x, pieces[n].y - cellHeight - 8);
                            }
                            if (pieces[n].cell / 5 == 4) {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[10], this.game.originX + pieces[n].x, pieces[n].y + 8);
                            } else {
                                this.game.drawFrame(graphics, this.game.bridgeSprites[10], this.game.originX + pieces[n].x, pieces[n].y + cellHeight + 8);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // Kinds 5..10 are bonus pieces that sit in the cell and can be collected while
                // frame is below 22. Frames 22..24 show pop frames 13..15 only for a piece never
                // collected, whose state is still 1.
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    if (pieces[n].frame < 22) {
                        this.game.drawFrame(graphics, this.game.catSprites[0], this.game.originX + pieces[n].x, pieces[n].y);
                        this.game.drawFrame(graphics, this.game.catSprites[pieces[n].kind], this.game.originX + pieces[n].x, pieces[n].y);
                        // Unlike strikes, pick-ups test the player's raw position rather than the
                        // body centre.
                        if (pieces[n].x - (cellWidth >> 1) < player.posX && pieces[n].x + (cellWidth >> 1) > player.posX
                                && pieces[n].y - (cellHeight >> 1) < player.posY && pieces[n].y + (cellHeight >> 1) > player.posY) {
                            // Collected: frame 22 closes the pick-up window, and state 2 hides the
                            // piece until updatePieces frees it at frame 25.
                            pieces[n].frame = 22;
                            pieces[n].state = 2;
                            score += 1000;
                            // Kinds 5..10 fill slots 0..5.
                            fillSlot(pieces[n].kind);
                        }
                        break;
                    }
                    if (pieces[n].state == 1) {
                        this.game.drawFrame(graphics, this.game.catSprites[13 + (pieces[n].frame - 22)], this.game.originX + pieces[n].x, pieces[n].y);
                        break;
                    }
                    if (pieces[n].state == 2) {
                    }
                    break;
                // Kind 11 is the power item.
                case 11:
                    if (pieces[n].frame < 22) {
                        this.game.drawFrame(graphics, this.game.catSprites[0], this.game.originX + pieces[n].x, pieces[n].y);
                        this.game.drawFrame(graphics, this.game.catSprites[pieces[n].kind], this.game.originX + pieces[n].x, pieces[n].y);
                        if (pieces[n].x - (cellWidth >> 1) < player.posX && pieces[n].x + (cellWidth >> 1) > player.posX
                                && pieces[n].y - (cellHeight >> 1) < player.posY && pieces[n].y + (cellHeight >> 1) > player.posY) {
                            pieces[n].frame = 22;
                            // The power item grants POWER_DURATION (100) ticks, or 120 with
                            // character 3. The state is left at 1, so the pop frames are drawn.
                            powered = true;
                            powerTimer = POWER_DURATION;
                            if (this.game.character == 3) {
                                powerTimer += 20;
                            }
                        }
                        break;
                    }
                    // Frames 22..24 draw pop frames 13..15 whether or not the item was picked up.
                    this.game.drawFrame(graphics, this.game.catSprites[13 + (pieces[n].frame - 22)], this.game.originX + pieces[n].x, pieces[n].y);
                    break;
                default:
                    break;
            }
            // A span strikes once, on the frame that brings it to frame 1; state 2 keeps a frame
            // drawn again without advancing (paused, in a menu or blinking) from striking twice.
            if (pieces[n].kind <= 3 && pieces[n].frame == 1) {
                pieces[n].state = 2;
            }
        }
    }

    /**
     * Fills shuffleOrder with 0..24, then swaps each position with one chosen by
     * game.randomRange(0, GRID_CELLS), whose result must be a valid index. The result stays a
     * permutation, so the wave cells taken from its front are all distinct.
     */
    public void shuffleCells() {
        for (int n = 0; n < GRID_CELLS; n++) {
            shuffleOrder[n] = n;
        }
        for (int n = 0; n < GRID_CELLS; n++) {
            int other = game.randomRange(0, GRID_CELLS);
            int swap = shuffleOrder[n];
            shuffleOrder[n] = shuffleOrder[other];
            shuffleOrder[other] = swap;
        }
    }

    /**
     * Starts a wave. Stage picks the level, a speed base and a table row; a random subtype then
     * picks the delay, the count limit and the kind mask. At stage 50 the level is 4, and subtype
     * 4 gives spawnDelay = spawnDelays[1][4] = 6, a count of 1 + randomRange(0, 8) raised to at
     * least 2, and mask 1 | 2. Each enemy is then kind 0, falling at speedBase + 2, or kind 1,
     * falling at speedBase.
     */
    public void spawnWave() {
        int kindCount = 0;
        int spawnPool[] = new int[4];
        shuffleCells();
        int speedBase;
        int spawnSubType;
        int spawnCount;
        // Levels 1 and 2 share table row 0 and the same subtype range and differ only in speed
        // base.
        if (stage < 15) {
            level = 1;
            speedBase = game.randomRange(12, 14);
            spawnSubType = game.randomRange(0, 10);
            spawnDelay = spawnDelays[0][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[0][spawnSubType]);
        } else if (stage < 30) {
            level = 2;
            speedBase = game.randomRange(13, 16);
            spawnSubType = game.randomRange(0, 10);
            spawnDelay = spawnDelays[0][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[0][spawnSubType]);
        } else if (stage < 45) {
            level = 3;
            speedBase = game.randomRange(14, 18);
            spawnSubType = game.randomRange(0, 14);
            spawnDelay = spawnDelays[1][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[1][spawnSubType]);
            if (spawnCount < 2) {
                spawnCount = 2;
            }
        } else if (stage < 75) {
            level = 4;
            speedBase = game.randomRange(15, 19);
            spawnSubType = game.randomRange(0, 14);
            spawnDelay = spawnDelays[1][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[1][spawnSubType]);
            if (spawnCount < 2) {
                spawnCount = 2;
            }
        } else if (stage < 120) {
            level = 5;
            speedBase = game.randomRange(16, 22);
            spawnSubType = game.randomRange(0, 15);
            spawnDelay = spawnDelays[2][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[2][spawnSubType]);
            if (spawnCount < 3) {
                spawnCount = 3;
            }
        } else if (stage < 195) {
            level = 6;
            speedBase = game.randomRange(17, 23);
            spawnSubType = game.randomRange(0, 15);
            spawnDelay = spawnDelays[2][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[2][spawnSubType]);
            if (spawnCount < 3) {
                spawnCount = 3;
            }
        } else if (stage < 315) {
            level = 7;
            speedBase = game.randomRange(18, 26);
            spawnSubType = game.randomRange(0, 15);
            spawnDelay = spawnDelays[3][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[3][spawnSubType]);
            if (spawnCount < 4) {
                spawnCount = 4;
            }
        } else {
            level = 8;
            speedBase = game.randomRange(19, 28);
            spawnSubType = game.randomRange(0, 15);
            spawnDelay = spawnDelays[3][spawnSubType];
            spawnCount = 1 + game.randomRange(0, spawnLimits[3][spawnSubType]);
            if (spawnCount < 4) {
                spawnCount = 4;
            }
        }
        // collect the enemy kinds allowed by the chosen mask
        int bit = 1;
        int poolIndex = 0;
        for (int n = 0; n < 4; n++) {
            int flag = kindMasks[spawnSubType] & bit;
            if (flag > 0) {
                switch (flag) {
                    case 1:
                        spawnPool[poolIndex] = 0;
                        break;
                    case 2:
                        spawnPool[poolIndex] = 1;
                        break;
                    case 4:
                        spawnPool[poolIndex] = 2;
                        break;
                    case 8:
                        spawnPool[poolIndex] = 3;
                        break;
                    default:
                        break;
                }
                kindCount++;
                poolIndex++;
            }
            bit <<= 1;
        }

        for (int e = 0; e < spawnCount; e++) {
            enemies[e].active = 1;
            // pick must stay below kindCount, because only that many pool entries are filled.
            int pick = game.randomRange(0, kindCount);
            enemies[e].kind = spawnPool[pick];
            // A wave gets at most one coin and one bonus. The first enemy consumes coinPending,
            // and bonusPending is consulted only once coinPending is false, so the bonus goes to
            // the next enemy. A one-enemy wave that takes the coin leaves the bonus pending for a
            // later wave.
            if (coinPending) {
                if (game.randomRange(0, 100) < 50) {
                    enemies[e].kind = 11;
                }
                coinPending = false;
            } else if (bonusPending) {
                // Bonus kinds start at 5 and take an offset from randomRange(0, 6); fillSlot maps
                // them to slots 0..5.
                enemies[e].kind = 5 + game.randomRange(0, 6);
                bonusPending = false;
            }
            // Each enemy gets its own cell from the shuffled order.
            enemies[e].cell = shuffleOrder[e];
            int offset = game.randomRange(1, 120);
            enemies[e].x = cellXY[enemies[e].cell][0];
            // The enemy starts above its landing y by the view height plus a random offset, so
            // enemies of one wave arrive at different times.
            enemies[e].y = cellXY[enemies[e].cell][1] - this.game.viewHeight - offset;
            enemies[e].baseY = cellXY[enemies[e].cell][1];
            // Speed per kind follows stage bands of 15, 30, 60, 120, 240, 490 and 980, which
            // differ from the level bands above. Among kinds 0..3, kind 0 is fastest and kind 3
            // slowest in every band.
            if (stage < 15) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 2;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 1;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (stage < 30) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 2;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 1;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (stage < 60) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 2;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 2;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (stage < 120) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 2;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 2;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (stage < 240) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 2;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (stage < 490) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 2;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (stage < 980) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase - 1;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase - 1;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 3;
                } else {
                    enemies[e].speed = speedBase;
                }
            } else if (enemies[e].kind == 0) {
                enemies[e].speed = speedBase + 1;
            } else if (enemies[e].kind == 1) {
                enemies[e].speed = speedBase - 1;
            } else if (enemies[e].kind == 2) {
                enemies[e].speed = speedBase - 1;
            } else if (enemies[e].kind == 3) {
                enemies[e].speed = speedBase - 3;
            } else {
                enemies[e].speed = speedBase;
            }
            // Ticks to fall. With viewHeight 300, offset 60 and speed 15 this is 360 / 15 = 24. On
            // landing, the piece is placed at the cell's own y whatever gap remains.
            enemies[e].duration = (this.game.viewHeight + offset) / enemies[e].speed;
            enemies[e].timer = 0;
        }
    }

    /**
     * Advances every falling enemy by one step. An enemy whose timer reaches its duration lands:
     * it scores 10 * level outside the demo and becomes a piece in the first free pieces slot, or
     * leaves no piece if all 25 are busy. On a tick with no enemy active, spawnDelay counts down,
     * and at 0 a new wave or demo drop starts.
     */
    public void moveEnemies() {
        int dropped = 0;
        int dropKind = 0;
        enemiesIdle = true;
        for (int e = 0; e < 25; e++) {
            if (enemies[e].active > 0) {
                enemiesIdle = false;
                enemies[e].timer++;
                if (enemies[e].timer < enemies[e].duration) {
                    // The enemy moves on ticks 1 to duration - 1 and lands on the tick its timer
                    // reaches duration.
                    enemies[e].y += enemies[e].speed;
                } else {
                    if (this.game.demoMode == 0) {
                        score += 10 * level;
                    }
                    activeEnemies--;
                    enemies[e].active = 0;
                    if (enemies[e].kind != 11 && enemies[e].kind < 5 || dropKind == 2) {
                        dropKind = 2;
                    } else {
                        dropKind = 1;
                    }
                    dropped = 1;
                    for (int p = 0; p < PIECE_COUNT; p++) {
                        if (pieces[p].state == 0) {
                            pieces[p].state = 1;
                            pieces[p].kind = enemies[e].kind;
                            pieces[p].frame = 0;
                            pieces[p].cell = enemies[e].cell;
                            pieces[p].x = enemies[e].x;
                            // The piece sits exactly at the cell's centre y, not at the enemy's
                            // last y.
                            pieces[p].y = cellXY[enemies[e].cell][1];
                            // Setting p past the end leaves the loop after the first free slot.
                            p = PIECE_COUNT;
                        }
                    }
                }
            }
        }
        if (dropped == 1 && dropKind == 2 && this.game.demoMode == 0) {
        }
        // The countdown runs only on idle ticks; spawnWave or spawnSingle sets the next delay.
        if (enemiesIdle && --spawnDelay <= 0) {
            if (this.game.demoMode == 0) {
                spawnWave();
            } else {
                spawnSingle();
            }
        }
    }

    /**
     * Marks each falling enemy's landing cell with doorSprites frame timer / (duration / 3 + 1).
     * That frame steps through 0, 1 and 2 and never reaches 3, because a drawn enemy's timer stays
     * below duration. With duration 24 the divisor is 9, and timer 23 gives frame 2.
     */
    public void drawEnemies(Graphics graphics) {
        for (int e = 0; e < 25; e++) {
            if (enemies[e].active > 0) {
                // The marker is drawn at the cell's y, raised by half the frame height, not at the
                // enemy's falling y.
                this.game.drawFrame(graphics, this.game.doorSprites[enemies[e].timer / (enemies[e].duration / 3 + 1)], this.game.originX + enemies[e].x,
                        cellXY[enemies[e].cell][1] - this.game.doorSprites[enemies[e].timer / (enemies[e].duration / 3 + 1)].height / 2);
            }
        }
    }

    /**
     * Draws each falling enemy's body and markers at its current position, clipped to the board so
     * parts still above it stay hidden; the clip is then widened again. Markers 1..4 share source
     * frames with edgeSprites 0..3 (left, up, right, down). Kind 1 therefore shows left and right,
     * matching its horizontal span, kind 2 shows up and down, kind 3 shows all four, and kind 0
     * none.
     */
    public void drawEnemyParts(Graphics graphics) {
        graphics.setClip(this.game.originX, this.game.originY, this.game.boardWidth, this.game.viewHeight);
        for (int e = 0; e < 25; e++) {
            if (enemies[e].active > 0) {
                this.game.drawFrame(graphics, this.game.catSprites[0], this.game.originX + enemies[e].x, enemies[e].y);
                switch (enemies[e].kind) {
                    case 1:
                        this.game.drawFrame(graphics, this.game.catSprites[1], this.game.originX + enemies[e].x, enemies[e].y);
                        this.game.drawFrame(graphics, this.game.catSprites[3], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 2:
                        this.game.drawFrame(graphics, this.game.catSprites[2], this.game.originX + enemies[e].x, enemies[e].y);
                        this.game.drawFrame(graphics, this.game.catSprites[4], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 3:
                        this.game.drawFrame(graphics, this.game.catSprites[1], this.game.originX + enemies[e].x, enemies[e].y);
                        this.game.drawFrame(graphics, this.game.catSprites[2], this.game.originX + enemies[e].x, enemies[e].y);
                        this.game.drawFrame(graphics, this.game.catSprites[3], this.game.originX + enemies[e].x, enemies[e].y);
                        this.game.drawFrame(graphics, this.game.catSprites[4], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 5:
                        this.game.drawFrame(graphics, this.game.catSprites[5], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 6:
                        this.game.drawFrame(graphics, this.game.catSprites[6], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 7:
                        this.game.drawFrame(graphics, this.game.catSprites[7], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 8:
                        this.game.drawFrame(graphics, this.game.catSprites[8], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 9:
                        this.game.drawFrame(graphics, this.game.catSprites[9], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 10:
                        this.game.drawFrame(graphics, this.game.catSprites[10], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    case 11:
                        this.game.drawFrame(graphics, this.game.catSprites[11], this.game.originX + enemies[e].x, enemies[e].y);
                        break;
                    default:
                        break;
                }
            }
        }
        graphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
    }

    /**
     * Leaves a three-frame trail mark at the player's position. trailIndex cycles 0, 1, 2, so the
     * oldest of the three marks is reused. kind counts down 2, 1, 0 and is also the frame index.
     * cell holds the facing direction, which selects coinSprites 0..2 or the mirrored 3..5.
     */
    public void pushTrailMark() {
        int index = trailIndex;
        if (index < TRAIL_COUNT) {
            trailMarks[index].state = 1;
            trailMarks[index].kind = 2;
            trailMarks[index].cell = player.dir;
            trailMarks[index].x = player.posX;
            trailMarks[index].y = player.posY;
            trailMarks[index].frame = 0;
            if (trailIndex == 2) {
                trailIndex = 0;
            } else {
                trailIndex++;
            }
        }
    }

    /**
     * Counts each live mark's kind down by one per tick and frees the mark once kind is below 0.
     * Because this runs before updatePlayer pushes marks, a new mark is drawn with frames 2, 1 and
     * 0.
     */
    public void updateTrailMarks() {
        for (int n = 0; n < TRAIL_COUNT; n++) {
            if (trailMarks[n].state > 0) {
                trailMarks[n].frame++;
                trailMarks[n].kind--;
                if (trailMarks[n].kind <= -1) {
                    trailMarks[n].state = 0;
                }
            }
        }
    }

    /**
     * Walks slots 2 down to 0. The sprite index is kind, plus 3 for facing 1.
     */
    public void drawTrailMarks(Graphics graphics) {
        for (int n = 2; n >= 0; n--) {
            if (trailMarks[n].state > 0) {
                this.game.drawFrame(graphics, this.game.coinSprites[trailMarks[n].kind + trailMarks[n].cell * 3], this.game.originX + trailMarks[n].x, trailMarks[n].y);
            }
        }
    }

    /**
     * One tick of player input and movement. It reads game.keyCode, starts a one-cell move when
     * allowed, glides toward the target, applies arrival effects (target hit, dot pick-up) and
     * counts down power and stun. The arrival tests need posX and posY to equal the target, so
     * they also pass on every tick while the player stands still.
     */
    public void updatePlayer() {
        player.frame++;
        switch (this.game.keyCode) {
            // Key -7 opens the prompt in state 4. It turns sound off and records in pendingPause
            // whether sound had been on.
            case -7:
                if (this.game.soundEnabled == 1) {
                    this.game.stopController();
                    System.out.println("声音停止了");
                    this.game.pendingPause = 1;
                    this.game.soundEnabled = 0;
                } else {
                    this.game.pendingPause = 0;
                    this.game.soundEnabled = 0;
                }
                this.game.state = 4;
                this.game.selectedIndex = 1;
                this.game.keyCode = 0;
                this.game.repaintRequested = true;
                break;
            // Key -6 opens the pause menu in state 109.
            case -6:
                this.game.state = 109;
                this.game.selectedIndex = 1;
                this.game.cursor = 0;
                this.game.keyCode = 0;
                this.game.repaintRequested = true;
                break;
            // Move right, also bound to 54, the MIDP code for key 6. It is refused in the last
            // column, where (cursorIndex + 1) % 5 is 0.
            case -4:
            case 54:
                if ((cursorIndex + 1) % 5 != 0 && cursorIndex + 1 < GRID_CELLS && !moving) {
                    player.animSet = 1;
                    player.dir = 0;
                    cursorIndex++;
                    player.targetX = cellXY[cursorIndex][0];
                    player.targetY = cellXY[cursorIndex][1] + 10;
                    moving = true;
                }
                break;
            // Move left, also bound to 52 (key 4). A remainder of 4 for cursorIndex - 1 means
            // column 0, for example 5 - 1 = 4; cell 0 is caught by the >= 0 test, because -1 % 5
            // is -1 in Java.
            case -3:
            case 52:
                if ((cursorIndex - 1) % 5 != 4 && cursorIndex - 1 >= 0 && !moving) {
                    player.animSet = 1;
                    player.dir = 1;
                    cursorIndex--;
                    player.targetX = cellXY[cursorIndex][0];
                    player.targetY = cellXY[cursorIndex][1] + 10;
                    moving = true;
                }
                break;
            // Move down one row, also bound to 56 (key 8); facing is unchanged.
            case -2:
            case 56:
                if (cursorIndex + 5 < GRID_CELLS && !moving) {
                    player.animSet = 1;
                    cursorIndex += 5;
                    player.targetX = cellXY[cursorIndex][0];
                    player.targetY = cellXY[cursorIndex][1] + 10;
                    moving = true;
                }
                break;
            // Move up one row, also bound to 50 (key 2).
            case -1:
            case 50:
                if (cursorIndex - 5 >= 0 && !moving) {
                    player.animSet = 1;
                    cursorIndex -= 5;
                    player.targetX = cellXY[cursorIndex][0];
                    player.targetY = cellXY[cursorIndex][1] + 10;
                    moving = true;
                }
                break;
            default:
                break;
        }
        // Steps each axis by speed and clamps at the target so the position meets it exactly,
        // which the arrival tests rely on.
        if (moving) {
            if (player.posX > player.targetX) {
                player.posX -= player.speed;
                if (player.posX < player.targetX) {
                    player.posX = player.targetX;
                }
            } else if (player.posX < player.targetX) {
                player.posX += player.speed;
                if (player.posX > player.targetX) {
                    player.posX = player.targetX;
                }
            }
            if (player.posY > player.targetY) {
                player.posY -= player.speed;
                if (player.posY < player.targetY) {
                    player.posY = player.targetY;
                }
            } else if (player.posY < player.targetY) {
                player.posY += player.speed;
                if (player.posY > player.targetY) {
                    player.posY = player.targetY;
                }
            }
            // A trail mark is pushed on every moving tick, including the tick of arrival.
            pushTrailMark();
            if (player.posX == player.targetX && player.posY == player.targetY) {
                moving = false;
                player.animSet = 0;
            }
        }
        // Arriving on the highlighted target cell scores a hit and a coin and starts the flash.
        // eggX and eggY are used here as the flash x and y.
        if (cursorIndex == targetCell && targeting && player.posX == player.targetX && player.posY == player.targetY) {
            // A target hit adds to hits and game.coins, not to score.
            hits++;
            this.game.coins++;
            this.game.eggActive = 1;
            this.game.eggX = player.posX;
            this.game.eggY = player.posY - this.game.bubbles[0].height;
            this.game.eggTick = 0;
            targeting = false;
            targetCell = 0;
        }
        // Dot pick-up: 10 points and a rising image. A repeat of the previous kind also raises
        // comboStreak and adds comboStreak * 100, with a number pop-up. Kinds 0, 0, 0, 1 in a row
        // score 10, 110, 210 and 10.
        if (cellKinds[cursorIndex] >= 0 && player.posX == player.targetX && player.posY == player.targetY) {
            score += 10;
            // The first free effect slot is used; if none is free, the pop-up is skipped.
            for (int n = 0; n < EFFECT_COUNT; n++) {
                if (effects[n].state == 0) {
                    effects[n].state = 2;
                    effects[n].frame = 0;
                    effects[n].cell = comboStreak;
                    effects[n].kind = cellKinds[cursorIndex];
                    effects[n].x = cellXY[cursorIndex][0];
                    effects[n].y = cellXY[cursorIndex][1] - this.game.bubbles[0].height;
                    n = EFFECT_COUNT;
                }
            }
            if (lastKind == cellKinds[cursorIndex]) {
                comboStreak++;
                score += comboStreak * 100;
                for (int n = 0; n < EFFECT_COUNT; n++) {
                    if (effects[n].state == 0) {
                        effects[n].state = 1;
                        effects[n].frame = 0;
                        effects[n].cell = comboStreak;
                        effects[n].kind = 0;
                        effects[n].x = cellXY[cursorIndex][0] + this.game.bubbles[0].pivotX;
                        effects[n].y = cellXY[cursorIndex][1] - this.game.bubbles[0].height * 2;
                        n = EFFECT_COUNT;
                    }
                }
            } else {
                comboStreak = 0;
            }
            lastKind = cellKinds[cursorIndex];
            // Erasing the dot keeps it from scoring again on the next tick while the player stands
            // still.
            cellKinds[cursorIndex] = -1;
        }
        // With POWER_DURATION 100, power lasts 100 calls of updatePlayer, or 120 for character 3.
        if (powered) {
            powerTimer--;
            if (powerTimer <= 0) {
                powered = false;
            }
        }
        if (stunState == 2) {
            stunTimer--;
            if (stunTimer <= 0) {
                stunState = 0;
            }
        }
        // player.frame is incremented at the top and wrapped here, so drawPlayer sees only 0..7.
        if (player.frame >= 8) {
            player.frame = 0;
        }
    }

    /**
     * Draws the bubble frame from walkFrames, plus 4 for facing 1, mirrored when facing 1. While
     * powered or stunned it uses drawImageAt in place of drawFrame and adds the catSprites[12]
     * overlay. In demo mode it also draws the pending arrow hint and counts it down.
     */
    public void drawPlayer(Graphics graphics) {
        if (!powered && stunState != 2) {
            if (player.active > 0) {
                if (player.dir == 0) {
                    this.game.drawFrame(graphics, this.game.bubbles[walkFrames[player.animSet][player.frame] + player.dir * 4], this.game.originX + player.posX, player.posY);
                } else {
                    this.game.drawFrameMirrored(graphics, this.game.bubbles[walkFrames[player.animSet][player.frame] + player.dir * 4], this.game.originX + player.posX, player.posY);
                }
            }
        } else {
            if (player.active > 0) {
                if (player.dir == 0) {
                    this.game.drawImageAt(graphics, this.game.bubbles[walkFrames[player.animSet][player.frame] + player.dir * 4], this.game.originX + player.posX, player.posY);
                } else {
                    this.game.drawImageAtMirrored(graphics, this.game.bubbles[walkFrames[player.animSet][player.frame] + player.dir * 4], this.game.originX + player.posX, player.posY);
                }
            }
            this.game.drawFrame(graphics, this.game.catSprites[12], this.game.originX + player.posX, player.posY);
        }
        if (this.game.demoMode == 1 && pendingDir >= 0) {
            this.game.drawFrame(graphics, this.game.edgeSprites[pendingDir], this.game.originX + player.posX, player.posY);
            // Post-decrement: once dirDelay is set to 3, the hint is drawn on five calls before
            // pendingDir clears.
            if (dirDelay-- < 0) {
                dirDelay = 0;
                pendingDir = -1;
            }
        }
    }

    /**
     * One stage per 20 ticks, so stage 1 comes at tick 20 and stage 15 at tick 300.
     */
    public void advanceStage() {
        if (tick > 10 && tick % 20 == 0) {
            stage++;
        }
    }

    /**
     * Raises bestScore to score before drawing, so once the run is ahead the best display follows
     * it.
     */
    public void drawScore(Graphics graphics) {
        if (bestScore < score) {
            bestScore = score;
        }
        this.game.drawDigits(graphics, this.game.ropeSprites, bestScore, score);
    }

    /**
     * Starts the ball at most once per 50 stages. At stage 50, lastSpecialStage becomes 50 and the
     * next ball needs stage 100. If a ball is still out when that stage arrives, the next one
     * waits until updateBall clears specialTriggered.
     */
    public void checkSpecial() {
        if (!specialTriggered && stage - lastSpecialStage >= 50) {
            lastSpecialStage = stage / 50 * 50;
            startBlink();
            specialTriggered = true;
            initBall();
        }
    }

    /**
     * Places the ball at a random spot with a diagonal velocity of 64 sixteenths, which is 4
     * pixels per tick on each axis, in a random direction.
     */
    public void initBall() {
        ball.active = 1;
        ball.phase = 0;
        ball.frame = 0;
        ball.dir = 0;
        if (game.randomRange(0, 2) == 0) {
            ball.dx = 64;
        } else {
            ball.dx = -64;
        }
        if (game.randomRange(0, 2) == 0) {
            ball.dy = 64;
        } else {
            ball.dy = -64;
        }
        // position in 1/16 pixel units
        ball.x = game.randomRange(4, 28) * 4 << 4;
        ball.y = game.randomRange(10, 72) << 4;
        ballTimer = 0;
    }

    /**
     * Phase 0 plays four appear frames. Phase 1 roams and bounces for just over 100 ticks. Phase 2
     * plays four vanish frames, then frees the ball and clears specialTriggered. In every phase,
     * the ball's box is tested against the player's on each tick.
     */
    public void updateBall() {
        if (ball.active > 0) {
            ball.frame++;
            // frame reaches 4 before the wrap at the end, so each four-frame phase ends exactly
            // when its frames are spent.
            if (ball.phase == 0 && ball.frame == 4) {
                ball.phase = 1;
                if (ball.dx < 0) {
                    ball.dir = 1;
                } else {
                    ball.dir = 0;
                }
            } else if (ball.phase == 2 && ball.frame == 4) {
                ball.active = 0;
                ball.dir = 0;
                specialTriggered = false;
                this.game.playSound(0, 0);
            } else if (ball.phase == 1) {
                ballTimer++;
                if (ballTimer > 100) {
                    ball.phase = 2;
                    ball.frame = 0;
                }
                ball.x += ball.dx;
                ball.y += ball.dy;
                // Bounds are in sixteenths: 320 is 20 pixels and 256 is 16 pixels. Subtraction
                // binds before <<, so the right bound is (boardWidth - 20) << 4.
                if (ball.x < 320) {
                    ball.x = 320;
                    ball.dx = -ball.dx;
                    ball.dir = 0;
                }
                if (ball.x > this.game.boardWidth - 20 << 4) {
                    ball.x = this.game.boardWidth - 20 << 4;
                    ball.dx = -ball.dx;
                    ball.dir = 1;
                }
                if (ball.y < 256) {
                    ball.y = 256;
                    ball.dy = -ball.dy;
                }
                if (ball.y > areaHeight - 16 << 4) {
                    ball.y = areaHeight - 16 << 4;
                    ball.dy = -ball.dy;
                }
            }
            // Both corners are in screen pixels. The ball's y is board-relative and gets originY
            // added, while the player's posY already includes it.
            int bx = this.game.originX + (ball.x >> 4) - 20;
            int by = this.game.originY + (ball.y >> 4) - 16;
            int px = this.game.originX + player.posX - this.game.bubbles[0].pivotX;
            int py = player.posY - this.game.bubbles[0].pivotY;
            // The boxes overlap when both distances are under the bubble size minus 5; a
            // 30-pixel-wide bubble overlaps within 24 pixels horizontally.
            if (Math.abs(bx - px) < this.game.bubbles[0].width - 5 && Math.abs(by - py) < this.game.bubbles[0].height - 5) {
                if (!powered && stunState != 2) {
                    this.game.state = 8;
                } else {
                    // A powered hit consumes the power and sends the ball into its vanish phase.
                    powered = false;
                    ball.phase = 2;
                    ball.frame = 0;
                }
            }
            if (ball.frame > 3) {
                ball.frame = 0;
            }
        }
    }

    /**
     * In phases 0 and 2 the mirror offset is left out, because frames 4..6 have no mirrored copies
     * and 6 + 2 would pass the end of the seven-entry arrowSprites. In phase 1, dir adds 2 to
     * select frames 2..3.
     */
    public void drawBall(Graphics graphics) {
        if (ball.active > 0) {
            if (ball.dir == 1 && (ball.phase == 0 || ball.phase == 2)) {
                this.game.drawFrame(graphics, this.game.arrowSprites[ballFrames[ball.phase][ball.frame]], this.game.originX + (ball.x >> 4), this.game.originY + (ball.y >> 4));
            } else {
                this.game.drawFrame(graphics, this.game.arrowSprites[ballFrames[ball.phase][ball.frame] + ball.dir * 2], this.game.originX + (ball.x >> 4), this.game.originY + (ball.y >> 4));
            }
        }
    }

    /**
     * Queues a coin drop at each multiple of 10 from stage 10. lastCoinStage stops repeats during
     * the 20 ticks a stage lasts. If the previous coin is still pending, the test fails without
     * updating lastCoinStage, so it is tried again on later ticks of the same stage.
     */
    public void checkCoinStage() {
        if (stage >= 10 && stage % 10 == 0 && lastCoinStage != stage && !coinPending) {
            lastCoinStage = stage;
            coinPending = true;
        }
    }

    /**
     * The same scheme queues bonus drops at multiples of 5.
     */
    public void checkBonusStage() {
        if (stage >= 5 && stage % 5 == 0 && lastBonusStage != stage && !bonusPending) {
            lastBonusStage = stage;
            bonusPending = true;
        }
    }

    /**
     * At multiples of 3 with no target shown, the target becomes shuffleOrder[24], the last cell
     * of the latest shuffle. A wave uses at most 18 entries, so this is never a cell of the wave
     * that shuffle spawned.
     */
    public void checkTargetStage() {
        if (stage >= 3 && stage % 3 == 0 && lastTargetStage != stage && !targeting) {
            lastTargetStage = stage;
            targeting = true;
            targetCell = shuffleOrder[24];
        }
    }

    /**
     * At each multiple of 3, drops one dot, of kind randomRange(0, 2), on a cell at least two rows
     * and two columns away from the player.
     */
    public void placeDots() {
        if (stage >= 3 && stage % 3 == 0 && lastDotStage != stage) {
            lastDotStage = stage;
            int cell;
            int cursorCol;
            int cursorRow;
            int col;
            int row;
            // pick a cell away from the player's row, column and neighbours
            do {
                cell = game.randomRange(0, GRID_CELLS);
                cursorCol = cursorIndex % 5;
                cursorRow = cursorIndex / 5;
                col = cell % 5;
                row = cell / 5;
            } while (cursorCol == col || cursorRow == row || cursorCol - 1 == col || cursorRow == row || cursorCol + 1 == col || cursorRow == row || cursorCol == col
                    || cursorRow - 1 == row || cursorCol == col || cursorRow + 1 == row);
            // The loop always ends: every column has another at least two away within 0..4 (centre
            // column 2 leaves 0 and 4), and the same holds for rows. A dot already on the chosen
            // cell is overwritten.
            cellKinds[cell] = game.randomRange(0, 2);
        }
    }

    /**
     * Alternates the two marker frames each tick over the target cell.
     */
    public void drawTarget(Graphics graphics) {
        if (targeting) {
            int x = cellXY[targetCell][0];
            int y = cellXY[targetCell][1];
            this.game.drawFrame(graphics, pulseSprites[tick % 2], x, y);
        }
    }

    /**
     * Draws each cell's dot with the sprite for its kind.
     */
    public void drawCells(Graphics graphics) {
        for (int n = 0; n < GRID_CELLS; n++) {
            if (cellKinds[n] >= 0) {
                int kind = cellKinds[n];
                int x = cellXY[n][0];
                int y = cellXY[n][1];
                this.game.drawFrame(graphics, cellSprites[kind], x, y);
            }
        }
    }

    /**
     * Fills the slot for a bonus kind 5..10; a kind already filled changes nothing. The sixth
     * distinct kind sets finished and moves the game to state 5, where the finishing animation
     * plays.
     */
    public void fillSlot(int kind) {
        if (!slotFilled[kind - 5]) {
            slotFilled[kind - 5] = true;
            filledCount++;
            if (filledCount == SLOT_COUNT) {
                finished = true;
                endPhase = 0;
                this.game.state = 5;
            }
        }
    }

    /**
     * Draws the filled slot row and, once finished, runs the finishing animation, whose timers
     * advance on each draw. Step 0 raises the row 8 pixels per frame until it passes half the view
     * height; a 300-pixel view takes 19 frames and leaves slideOffset at 152. Step 1 lifts one
     * slot at a time by 10 for 30 frames. Step 2 plays pop frames 13..15. Step 3 blinks five
     * icons, then clears the slots, adds 10000 and returns to state 3.
     */
    public void drawSlots(Graphics graphics) {
        if (!finished) {
            for (int n = 0; n < SLOT_COUNT; n++) {
                if (slotFilled[n]) {
                    this.game.drawImageAt(graphics, this.game.catSprites[0], rowX + (this.game.catSprites[0].width + 1) * n, rowY);
                    this.game.drawImageAt(graphics, this.game.catSprites[5 + n], rowX + (this.game.catSprites[0].width + 1) * n, rowY);
                }
            }
        } else if (finished) {
            if (endPhase == 0) {
                for (int n = 0; n < SLOT_COUNT; n++) {
                    this.game.drawFrame(graphics, this.game.catSprites[0], rowX + (this.game.catSprites[0].width + 1) * n, rowY - phaseTimer);
                    this.game.drawFrame(graphics, this.game.catSprites[5 + n], rowX + (this.game.catSprites[0].width + 1) * n, rowY - phaseTimer);
                }
                phaseTimer += 8;
                if (phaseTimer > this.game.viewHeight / 2) {
                    endPhase = 1;
                    slideOffset = phaseTimer;
                    phaseTimer = 0;
                }
            } else if (endPhase == 1) {
                for (int n = 0; n < SLOT_COUNT; n++) {
                    int bumpY = 0;
                    // phaseTimer % 6 picks the slot lifted on this frame, so the bump walks along
                    // the row.
                    if (phaseTimer % SLOT_COUNT == n) {
                        bumpY = 10;
                    }
                    this.game.drawFrame(graphics, this.game.catSprites[0], rowX + (this.game.catSprites[0].width + 1) * n, rowY - slideOffset - bumpY);
                    this.game.drawFrame(graphics, this.game.catSprites[5 + n], rowX + (this.game.catSprites[0].width + 1) * n, rowY - slideOffset - bumpY);
                }
                phaseTimer++;
                if (phaseTimer >= 30) {
                    phaseTimer = 0;
                    endPhase = 2;
                }
            } else if (endPhase == 2) {
                for (int n = 0; n < SLOT_COUNT; n++) {
                    this.game.drawFrame(graphics, this.game.catSprites[13 + phaseTimer], rowX + (this.game.catSprites[0].width + 1) * n, rowY - slideOffset);
                }
                phaseTimer++;
                if (phaseTimer >= 3) {
                    phaseTimer = 0;
                    endPhase = 3;
                    emblemX = this.game.originX + (this.game.boardWidth - (this.game.iconSprites[0].width + 3) * 5) / 2;
                    emblemY = this.game.originY - this.game.iconSprites[0].height;
                }
            } else if (endPhase == 3) {
                int iconX = emblemX;
                // phaseTimer / 2 % 2 shows the icons for two frames, then hides them for two.
                if (phaseTimer / 2 % 2 == 0) {
                    for (int n = 0; n < 5; n++) {
                        if (n == 0) {
                            this.game.drawFrame(graphics, this.game.iconSprites[1], iconX, rowY - slideOffset);
                        } else {
                            this.game.drawFrame(graphics, this.game.iconSprites[0], iconX, rowY - slideOffset);
                        }
                        iconX += this.game.iconSprites[0].width + 3;
                    }
                }
                phaseTimer++;
                // Step 3 ends after 17 frames.
                if (phaseTimer > 16) {
                    for (int n = 0; n < SLOT_COUNT; n++) {
                        slotFilled[n] = false;
                    }
                    filledCount = 0;
                    phaseTimer = 0;
                    finished = false;
                    score += 10000;
                    this.game.state = 3;
                }
            }
        }
    }

    /**
     * The flash runs for eggTick 0..7. Those values index the game's egg tables in drawFlash,
     * so the limit of 8 must match their length.
     */
    public void updateFlash() {
        if (this.game.eggActive > 0) {
            this.game.eggTick++;
            if (this.game.eggTick >= 8) {
                this.game.eggActive = 0;
            }
        }
    }

    /**
     * Draws the flash frame and rise offset from the game's tables for the current eggTick, at the
     * eggX and eggY set by the target hit.
     */
    public void drawFlash(Graphics graphics) {
        if (this.game.eggActive > 0) {
            this.game.drawFrame(graphics, this.game.eggSprites[CatBubbleGame.eggFrames[this.game.eggTick]], this.game.eggX,
                    this.game.eggY + CatBubbleGame.eggRise[this.game.eggTick]);
        }
    }

    /**
     * State 1 pop-ups last 8 ticks; state 2 pop-ups last 4 ticks and rise by cellSprites[0].pivotY
     * each tick.
     */
    public void updateEffects() {
        for (int n = 0; n < EFFECT_COUNT; n++) {
            if (effects[n].state == 1) {
                effects[n].frame++;
                if (effects[n].frame >= 8) {
                    effects[n].state = 0;
                }
            } else if (effects[n].state == 2) {
                effects[n].frame++;
                effects[n].y -= cellSprites[0].pivotY;
                if (effects[n].frame >= 4) {
                    effects[n].state = 0;
                }
            }
        }
    }

    /**
     * State 1 draws dropSprites[10] to the left of the streak number, which drawNumber draws from
     * effects[n].cell. State 2 draws the dot image of the collected kind.
     */
    public void drawEffects(Graphics graphics) {
        for (int n = 0; n < EFFECT_COUNT; n++) {
            if (effects[n].state == 1) {
                this.game.drawFrame(graphics, this.game.dropSprites[10], this.game.originX + effects[n].x - this.game.dropSprites[10].width - 12, this.game.originY + effects[n].y - 5);
                this.game.drawNumber(graphics, this.game.dropSprites, this.game.originX + effects[n].x, this.game.originY + effects[n].y - 5, effects[n].cell, 10, 0);
            } else if (effects[n].state == 2) {
                this.game.drawFrame(graphics, cellSprites[effects[n].kind], this.game.originX + effects[n].x, this.game.originY + effects[n].y);
            }
        }
    }

    /**
     * Passes 1 to the game's blink; checkSpecial calls it as the ball appears.
     */
    public void startBlink() {
        game.startBlink(1);
    }

    /**
     * Attract-mode version of render. demoState 1 loads assets and resets, 2 runs the demo; any
     * other value does nothing. Enemies come from the fixed DEMO_CELLS script and moves from
     * DEMO_KEYS.
     */
    public void renderDemo(Graphics graphics) {
        switch (this.game.demoState) {
            case 1: {
                System.gc();
                // 背景
                this.game.screenGraphics.setColor(0x232323);
                this.game.screenGraphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                this.game.screenGraphics.setClip(this.game.originX, this.game.originY, this.game.boardWidth, this.game.viewHeight);
                this.game.titleSprites = new Sprite[15];
                for (int n = 0; n < 15; n++) {
                    this.game.titleSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.titleSprites, 21, 0, 9, 0, false);
                this.game.loadFramesAlt(this.game.titleSprites, 21, 15, 1, 9, false);
                this.game.loadFramesAlt(this.game.titleSprites, 21, 9, 5, 10, false);

                this.game.boxSprites = new Sprite[5];
                for (int n = 0; n < 5; n++) {
                    this.game.boxSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.boxSprites, 13, 1, 5, 0, false);
                // The fill and clip are set again after the backdrop frames load.
                this.game.screenGraphics.setColor(0x232323);
                this.game.screenGraphics.fillRect(0, 0, this.game.screenWidth, this.game.screenHeight);
                this.game.screenGraphics.setClip(this.game.originX, this.game.originY, this.game.boardWidth, this.game.viewHeight);

                // checkered background tiles
                for (int tileY = 0; tileY < this.game.screenHeight + this.game.titleSprites[0].height; tileY += this.game.titleSprites[0].height) {
                    for (int tileX = 0; tileX < this.game.screenWidth + this.game.titleSprites[0].width; tileX += this.game.titleSprites[0].width) {
                        int tile;
                        if (tileY / this.game.titleSprites[0].height % 2 == 0) {
                            tile = tileX / this.game.titleSprites[0].width % 2;
                        } else if (tileX / this.game.titleSprites[0].width % 2 == 0) {
                            tile = 1;
                        } else {
                            tile = 0;
                        }
                        this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[tile], tileX, tileY);
                    }
                }

                for (int n = 0; n < 5; n++) {
                    int decoX = this.game.randomRange(10, this.game.screenWidth - 10);
                    int decoY = this.game.screenHeight / 4 + this.game.screenHeight / 4 * (n / 2) + this.game.randomRange(0, 30);
                    this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[10 + n], 10 + decoX, decoY);
                }

                this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[2], this.game.originX, this.game.boardBottom);
                rowX = (this.game.screenWidth - (this.game.titleSprites[3].width + 1) * SLOT_COUNT) / 2 + this.game.titleSprites[3].pivotX;
                rowY = this.game.boardBottom - this.game.titleSprites[2].height / 2;
                for (int n = 0; n < SLOT_COUNT; n++) {
                    this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[3], rowX + (this.game.titleSprites[3].width + 1) * n, rowY);
                    this.game.drawFrame(this.game.screenGraphics, this.game.titleSprites[4 + n], rowX + (this.game.titleSprites[3].width + 1) * n, rowY);
                }

                int boxX = this.game.originX;
                int boxCount = (this.game.screenWidth - this.game.boxSprites[0].width - this.game.boxSprites[2].width) / this.game.boxSprites[1].width;
                this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[0], boxX, this.game.originY);
                int segmentX = boxX + this.game.boxSprites[0].width;
                for (int n = 0; n < boxCount + 1; n++) {
                    this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[1], segmentX, this.game.originY);
                    segmentX += this.game.boxSprites[1].width;
                }
                this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[2], this.game.screenWidth - this.game.boxSprites[2].width, this.game.originY);
                // boxSprites 3 and 4 are drawn only outside demo mode.
                if (this.game.demoMode == 0) {
                    this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[3], this.game.originX + 10, this.game.originY + 5);
                    this.game.drawFrame(this.game.screenGraphics, this.game.boxSprites[4], this.game.originX + 102, this.game.originY + 5);
                }

                cellWidth = this.game.boardWidth / 5;
                cellHeight = (this.game.viewHeight - TOP_MARGIN - BOTTOM_MARGIN) / 5;
                this.game.screenGraphics.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);

                this.game.clearFrames(this.game.titleSprites, 0, 0, 15);
                this.game.clearFrames(this.game.boxSprites, 0, 0, 5);

                this.game.bubbles = new Sprite[8];
                for (int n = 0; n < 8; n++) {
                    this.game.bubbles[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.bubbles, 0, 0 + this.game.character * 14, 1, 0, false);
                this.game.loadFramesAlt(this.game.bubbles, 0, 7 + this.game.character * 14, 3, 1, false);
                this.game.loadFramesAlt(this.game.bubbles, 0, 0 + this.game.character * 14, 1, 4, true);
                this.game.loadFramesAlt(this.game.bubbles, 0, 7 + this.game.character * 14, 3, 5, true);

                this.game.coinSprites = new Sprite[6];
                for (int n = 0; n < 6; n++) {
                    this.game.coinSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.coinSprites, 20, 2, 3, 0, false);
                this.game.loadFramesAlt(this.game.coinSprites, 20, 2, 3, 3, true);

                this.game.catSprites = new Sprite[16];
                for (int n = 0; n < 16; n++) {
                    this.game.catSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.catSprites, 22, 0, 1, 0, false);
                this.game.loadFramesAlt(this.game.catSprites, 22, 8, 4, 1, false);
                this.game.loadFramesAlt(this.game.catSprites, 22, 1, 6, 5, false);
                this.game.loadFramesAlt(this.game.catSprites, 22, 7, 1, 11, false);
                this.game.loadFramesAlt(this.game.catSprites, 21, 14, 1, 12, false);
                this.game.loadFramesAlt(this.game.catSprites, 6, 18, 3, 13, false);

                this.game.bridgeSprites = new Sprite[11];
                for (int n = 0; n < 11; n++) {
                    this.game.bridgeSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 15, 4, 0, false);
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 17, 2, 4, true);
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 19, 3, 6, false);
                this.game.loadFramesAlt(this.game.bridgeSprites, 22, 22, 2, 9, false);

                this.game.doorSprites = new Sprite[3];
                for (int n = 0; n < 3; n++) {
                    this.game.doorSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.doorSprites, 22, 12, 3, 0, false);

                // edgeSprites are loaded only here, for the arrow hints that drawPlayer draws in
                // demo mode.
                this.game.edgeSprites = new Sprite[4];
                for (int n = 0; n < 4; n++) {
                    this.game.edgeSprites[n] = new Sprite();
                }
                this.game.loadFramesAlt(this.game.edgeSprites, 22, 8, 4, 0, false);

                // Offsets that place each arrow hint beside the bubble. The index matches
                // pendingDir set in updateDemoMove: 0 left, 1 up, 2 right, 3 down.
                this.game.edgeSprites[0].pivotX = this.game.bubbles[0].width / 2 + this.game.edgeSprites[0].width + this.game.edgeSprites[0].width / 2;
                this.game.edgeSprites[0].pivotY = this.game.bubbles[0].height / 2 + this.game.edgeSprites[0].height / 2;

                this.game.edgeSprites[1].pivotX = this.game.edgeSprites[1].width / 2;
                this.game.edgeSprites[1].pivotY = this.game.bubbles[0].height + this.game.edgeSprites[1].height + this.game.edgeSprites[1].height / 2;

                this.game.edgeSprites[2].pivotX = -(this.game.bubbles[0].width / 2 + this.game.edgeSprites[2].width / 2);
                this.game.edgeSprites[2].pivotY = this.game.bubbles[0].height / 2 + this.game.edgeSprites[2].height / 2;

                this.game.edgeSprites[3].pivotX = this.game.edgeSprites[3].width / 2;
                this.game.edgeSprites[3].pivotY = -(this.game.edgeSprites[3].height / 2);

                // 回收内存
                System.gc();
                this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
                // initGame places the player on cell 22, because demoMode is not 0 here.
                initGame();
                demoSpawnIndex = 0;
                demoKeyIndex = 0;
                // No move waits until the first drop.
                delayTimer = -1;
                pendingDir = -1;
                dirDelay = 0;
                // Once demoState is 2, later calls skip loading and only run the tick below.
                this.game.demoState = 2;
                break;
            }
            case 2:
                break;
            default:
                return;
        }
        if (this.game.redrawFlag == 0xFFFFF) {
            this.game.drawImageFull(graphics, this.game.background, 0, 0, this.game.screenWidth, this.game.screenHeight);
            this.game.redrawFlag = 0;
        }
        // Only movement, trails, pieces and enemies run here. Stage never advances, so no target,
        // dot, bonus or filled slot arises, and the draws for them below draw nothing.
        updateDemoMove();
        updateTrailMarks();
        // updatePlayer still reads game.keyCode, so a real key press also moves the player during
        // the demo.
        updatePlayer();
        updatePieces();
        moveEnemies();
        drawTrailMarks(graphics);
        drawTarget(graphics);
        drawCells(graphics);
        drawPlayer(graphics);
        drawEnemies(graphics);
        drawPieces(graphics);
        drawEnemyParts(graphics);
        drawSlots(graphics);
    }

    /**
     * Demo drop: one enemy of the scripted kind on the scripted cell, with 10 idle ticks between
     * drops and a replayed move 5 ticks after each one. Traced from cell 22: a drop on 22, then a
     * move up to 17; a vertical span on 17, then left to 16; a horizontal span on 16, then down to
     * 21; a drop on 21, then right to 22. Each move takes the player off every cell its drop
     * covers.
     */
    public void spawnSingle() {
        int speedBase = this.game.randomRange(12, 14);
        spawnDelay = 10;
        int spawnCount = 1;
        for (int e = 0; e < spawnCount; e++) {
            enemies[e].active = 1;
            enemies[e].cell = DEMO_CELLS[demoSpawnIndex];
            enemies[e].kind = DEMO_KINDS[demoSpawnIndex];
            int offset = this.game.randomRange(1, 120);
            enemies[e].x = cellXY[enemies[e].cell][0];
            enemies[e].y = cellXY[enemies[e].cell][1] - this.game.viewHeight - offset;
            enemies[e].baseY = cellXY[enemies[e].cell][1];
            // stage stays 0 in the demo, so this first band always applies.
            if (stage < 15) {
                if (enemies[e].kind == 0) {
                    enemies[e].speed = speedBase + 2;
                } else if (enemies[e].kind == 1) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 2) {
                    enemies[e].speed = speedBase + 1;
                } else if (enemies[e].kind == 3) {
                    enemies[e].speed = speedBase - 1;
                } else {
                    enemies[e].speed = speedBase;
                }
            }
            enemies[e].duration = (this.game.viewHeight + offset) / enemies[e].speed;
            enemies[e].timer = 0;
        }
        demoSpawnIndex = (demoSpawnIndex + 1) % 4;
        delayTimer = 5;
    }

    /**
     * Counts delayTimer down and, at 0, replays the next DEMO_KEYS move with the same rules as
     * updatePlayer. It also sets pendingDir to the matching hint arrow (2 right, 0 left, 3 down, 1
     * up) and shows it through dirDelay 3. A refused move still advances demoKeyIndex.
     */
    public void updateDemoMove() {
        if (delayTimer > -1) {
            delayTimer--;
            if (delayTimer == 0) {
                switch (DEMO_KEYS[demoKeyIndex]) {
                    case -4:
                        if ((cursorIndex + 1) % 5 != 0 && cursorIndex + 1 < GRID_CELLS && !moving) {
                            player.animSet = 1;
                            player.dir = 0;
                            cursorIndex++;
                            player.targetX = cellXY[cursorIndex][0];
                            player.targetY = cellXY[cursorIndex][1] + 10;
                            moving = true;
                            pendingDir = 2;
                        }
                        break;
                    case -3:
                        if ((cursorIndex - 1) % 5 != 4 && cursorIndex - 1 >= 0 && !moving) {
                            player.animSet = 1;
                            player.dir = 1;
                            cursorIndex--;
                            player.targetX = cellXY[cursorIndex][0];
                            player.targetY = cellXY[cursorIndex][1] + 10;
                            moving = true;
                            pendingDir = 0;
                        }
                        break;
                    case -2:
                        if (cursorIndex + 5 < GRID_CELLS && !moving) {
                            player.animSet = 1;
                            cursorIndex += 5;
                            player.targetX = cellXY[cursorIndex][0];
                            player.targetY = cellXY[cursorIndex][1] + 10;
                            moving = true;
                            pendingDir = 3;
                        }
                        break;
                    case -1:
                        if (cursorIndex - 5 >= 0 && !moving) {
                            player.animSet = 1;
                            cursorIndex -= 5;
                            player.targetX = cellXY[cursorIndex][0];
                            player.targetY = cellXY[cursorIndex][1] + 10;
                            moving = true;
                            pendingDir = 1;
                        }
                        break;
                    default:
                        break;
                }
                dirDelay = 3;
                demoKeyIndex = (demoKeyIndex + 1) % 4;
                // Back to -1, so nothing more happens until spawnSingle sets the timer again.
                delayTimer = -1;
            }
        }
    }

    /**
     * Demo teardown. It frees the same state as clearGame, plus edgeSprites, without drawing a
     * final frame or calling game.resetStart.
     */
    public void releaseResources() {
        for (int n = 0; n < 25; n++) {
            enemies[n] = null;
        }
        for (int n = 0; n < TRAIL_COUNT; n++) {
            trailMarks[n] = null;
        }
        for (int n = 0; n < PIECE_COUNT; n++) {
            pieces[n] = null;
        }
        for (int n = 0; n < EFFECT_COUNT; n++) {
            effects[n] = null;
        }
        player = null;
        trailMarks = null;
        pieces = null;
        ball = null;
        cellXY = null;
        shuffleOrder = null;
        cellKinds = null;
        slotFilled = null;
        effects = null;
        this.game.clearFrames(this.game.bubbles, 0, 0, 8);
        this.game.clearFrames(this.game.coinSprites, 0, 0, 6);
        this.game.clearFrames(this.game.catSprites, 0, 0, 16);
        this.game.clearFrames(this.game.bridgeSprites, 0, 0, 11);
        this.game.clearFrames(this.game.doorSprites, 0, 0, 3);
        this.game.clearFrames(this.game.edgeSprites, 0, 0, 4);
    }
}
