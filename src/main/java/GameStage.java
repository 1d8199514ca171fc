/*
 * Runs one round of a side-shooting game on a MIDP lcdui Graphics canvas. paint is called once per
 * frame and, depending on game.state, loads sprites, plays a short lead-in, updates and draws the
 * round, shows the exit or pause screens, or records the result. During play with no blink
 * running, each frame moves shots first, then monsters and items (which also spawn new ones), then
 * reads a key, then ticks labels, the pop-up and power timers, and finally draws everything in a
 * fixed layer order. Shots, monsters and score labels live in fixed pools of reused slots marked
 * by an active field, and score, combo and power state are shared across these methods. paintDemo
 * drives the same pools with scripted spawns and aimed shots instead of keys. initGame must run
 * before either loop, and release or releaseIntroSprites drops the pools afterwards.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps a back reference to the main game object and reads and writes its fields directly (state,
 * keyCode, sprite arrays, screen and board sizes) rather than keeping copies of them.
 */
class GameStage {
    // 引用主游戏类
    CatBubbleGame game;
    /**
     * Frame counter for the lead-in state: case 2 of paint increments it and switches to play once
     * it passes 25, and initGame resets it to 0.
     */
    public int stateTimer;
    public static final int SPRITE_FRAMES = 4;
    // 得分
    public int score;
    // 上次降低出生间隔时的分数档
    public int lastScoreStep;
    // 显示的最高分
    public int highScore;
    // 怪物被击中次数
    public int hitCount;
    // 当前出怪模式
    public int waveLevel;
    // 出怪冷却
    public int spawnCooldown;
    // 怪物出生间隔
    public int spawnInterval;
    // 模式中的当前步
    public int patternStep;
    /**
     * Index where updateSpawns starts looking for a free monster slot. It is set to the slot just
     * filled and reset to 0 when a new pattern begins, so within one pattern, spawns fill slots at
     * or above the last one used.
     */
    public int slotCursor;
    /**
     * Side the next monster enters from: 0 starts it at x 0 moving right, and 1 starts it at
     * boardWidth moving left.
     */
    public int nextSpawnDir;
    public int spawnBaseY = 128;
    // 是否启用连击
    public int comboEnabled;
    /**
     * In updateMonsters, while this is nonzero, a knocked monster still scores but comboCount does
     * not grow.
     */
    public int fireLocked;
    // 连击数
    public int comboCount;
    /**
     * Running sum of combo-multiplied points, added to in updateMonsters each time the combo
     * applies.
     */
    public int bonusTotal;
    public int bonusPending;
    // 效果队列长度
    public static final int MAX_EFFECTS = 8;
    /**
     * Pool of MAX_EFFECTS floating labels. Kind 0 shows points won from a knocked monster and kind
     * 1 shows a penalty for a missed shot; each label lives for 8 ticks.
     */
    public EnemyBullet[] scoreLabels = null;
    // 道具图标在玩家上方的偏移
    public static final int POWER_ICON_OFFSET = 40;
    public static final int FIELD_HEIGHT = 40;
    // 玩家猫咪
    public PlayerState player = null;
    public static final int PLAYER_OFFSET = 32;
    public static final int HIT_RADIUS = 32;
    /**
     * Size of the monster pool. updateShots walks the monsters with SHOT_SLOTS as its bound, so
     * both sizes have to stay equal.
     */
    public static final int MONSTER_SLOTS = 12;
    /**
     * Distance from each side edge at which a shot without power C stops: below lowerBound on the
     * left, or above boardWidth - lowerBound on the right.
     */
    public int lowerBound;
    /**
     * Pool of SHOT_SLOTS projectiles. State 0 flies sideways, state 1 rises together with a target
     * it hit, and state 2 plays its vanish frames.
     */
    public Enemy2[] shots = null;
    // 各外观的帧表，按状态和帧索引
    public static int[][] plainShotFrames = {{1, 1, 1, 1, 1}, {0, 0, 0, 0, 0}, {0, 8, 8, 9, 9}};
    /**
     * Rows are shot states 0..2 and columns are frames 0..4, which matches the wrap at 5 in
     * updateShots. The values index game.catSprites, and in every table the vanish row ends in 8
     * and 9.
     */
    public static int[][] powerAShotFrames
            = {{3, 3, 3, 3, 3}, {2, 2, 2, 2, 2}, {2, 8, 8, 9, 9}};
    public static int[][] powerBShotFrames
            = {{5, 5, 5, 5, 5}, {4, 4, 4, 4, 4}, {4, 8, 8, 9, 9}};
    public static int[][] powerCShotFrames
            = {{7, 7, 7, 7, 7}, {6, 6, 6, 6, 6}, {6, 8, 8, 9, 9}};
    public static final int SHOT_SLOTS = 12;
    /**
     * Pool shared by monsters and pickups. The kind field selects both the rule applied in
     * updateMonsters and the row of monsterFrameMap: 0 and 1 enter from the left and right, 4 is a
     * knocked monster, 8 a bonus, and 9 to 11 the three power items.
     */
    public Ball[] monsters = null;
    /**
     * One row per kind 0..11 and one column per animation frame 0..5; each value indexes
     * game.arrowSprites. Rows 9 to 11 point at sprites 18 to 20, the same sprites paintPlayer
     * draws as power icons.
     */
    public static int[][] monsterFrameMap = {{0, 1, 2, 0, 1, 2}, {3, 4, 5, 3, 4, 5}, {7, 8, 9, 7, 8, 9}, {10, 11, 12, 10, 11, 12}, {6, 6, 6, 6, 6, 6}, {13, 13, 13, 13, 13, 13}, {14, 14, 14, 14, 14, 14}, {15, 15, 15, 16, 16, 16}, {17, 17, 17, 17, 17, 17}, {18, 18, 18, 18, 18, 18}, {19, 19, 19, 19, 19, 19}, {20, 20, 20, 20, 20, 20}};
    // Each pattern step: [1] is the speed, [2] the pause that follows.
    public static final int[][][] patternTable = {{{0, 4, 2}, {0, 4, 0}}, {{0, 6, 1}, {0, 6, 0}}, {{0, 4, 4}, {0, 10, 0}}, {{0, 8, 1}, {0, 8, 0}}, {{0, 4, 6}, {0, 10, 0}}, {{2, 6, 8}, {0, 6, 0}}, {{0, 4, 6}, {2, 4, 0}}, {{0, 4, 4}, {2, 10, 0}}, {{0, 10, 1}, {0, 10, 1}, {0, 10, 0}}, {{0, 4, 6}, {2, 4, 6}, {0, 4, 0}}, {{0, 6, 2}, {0, 6, 6}, {2, 6, 0}}, {{0, 4, 2}, {0, 4, 8}, {0, 10, 0}}, {{0, 4, 2}, {2, 10, 4}, {2, 10, 0}}, {{0, 10, 6}, {2, 10, 1}, {0, 10, 0}}, {{0, 4, 2}, {0, 4, 2}, {0, 4, 2}, {0, 4, 0}}, {{0, 6, 1}, {0, 6, 1}, {0, 6, 1}, {0, 6, 0}}, {{0, 8, 1}, {0, 8, 1}, {0, 8, 1}, {0, 8, 0}}, {{0, 10, 1}, {0, 10, 1}, {0, 10, 1}, {0, 10, 0}}, {{0, 4, 4}, {0, 10, 1}, {0, 10, 1}, {0, 10, 0}}, {{0, 4, 1}, {0, 10, 1}, {0, 4, 1}, {0, 10, 0}}, {{0, 4, 4}, {2, 10, 2}, {0, 4, 4}, {0, 10, 0}}, {{2, 4, 2}, {0, 10, 1}, {0, 10, 6}, {2, 6, 0}}, {{0, 4, 1}, {0, 4, 2}, {2, 10, 1}, {2, 10, 0}}, {{0, 4, 2}, {2, 8, 6}, {0, 4, 2}, {2, 8, 0}}, {{0, 8, 2}, {0, 8, 8}, {2, 8, 6}, {0, 8, 0}}, {{0, 4, 4}, {2, 10, 2}, {2, 10, 6}, {0, 4, 0}}};
    // 道具持续时间
    public static final int POWER_DURATION = 120;
    /**
     * Power flags. A pickup sets one flag and clears the other two, so at most one is set
     * afterwards. A shortens the fire cooldown, B makes shots faster, and C lets shots fly past
     * the side limits.
     */
    public boolean powerA;
    public boolean powerB;
    public boolean powerC;
    /**
     * Frames left for each power. tickPowerTimers turns a flag off on the tick its timer counts
     * down to 0.
     */
    public int powerATimer;
    public int powerBTimer;
    public int powerCTimer;
    /**
     * Number of bonuses (kind 8) caught this round; recordResult copies it into game.score.
     */
    public int coinsCaught;
    /**
     * Latch that makes checkScoreMilestone start its blink only once per round; initGame clears
     * it.
     */
    public boolean timeWarned;
    /**
     * Demo only: which edge sprite paintPlayer draws above the cat (0 or 1), or -1 for none.
     * effectTimer counts how long it stays.
     */
    public int effectIndex;
    // 动画时间
    public int effectTimer;
    /**
     * Demo only: side of the most recently spawned monster, which fireAimed shoots toward.
     */
    public int lastSpawnDir;
    /**
     * Demo only: frames from a spawn until fireAimed shoots. Each spawn sets it to 10.
     */
    public int shotCountdown;

    /**
     * Only stores the game reference; the pools stay null until initGame runs.
     */
    public GameStage(CatBubbleGame game) {
        this.game = game;
    }

    /**
     * Dispatches on game.state once per frame. Case 1 loads sprites and has no break, so it falls
     * through into case 2 and loading shares a call with the first lead-in frame. Case 3 is normal
     * play, cases 4 and 109 redraw a frozen scene under an overlay, and case 8 records the result.
     * Every state, including unknown ones, ends by resetting the clip and size fields.
     */
    public void paint(Graphics g) {
        int i = 0;
        switch (game.state) {
            case 1:
                // 初始化图片
                loadHudSprites();
                game.bubbles = new Sprite[4];
                // 然后对精灵数组，遍历初始化
                for (; i < 4; i++) {
                    game.bubbles[i] = new Sprite();
                }
                // The cat's four frames: 0 and 1 are normal, 2 and 3 are the mirrored copies.
                // game.character moves the source offset by 14 to pick another sprite set.
                game.loadFramesAlt(game.bubbles, 0, 0 + game.character * 14, 1, 0, false);
                game.loadFramesAlt(game.bubbles, 0, 10 + game.character * 14, 1, 1, false);
                game.loadFramesAlt(game.bubbles, 0, 0 + game.character * 14, 1, 2, true);
                game.loadFramesAlt(game.bubbles, 0, 10 + game.character * 14, 1, 3, true);
                // 10个猫精灵数组，遍历初始化
                game.catSprites = new Sprite[10];
                for (i = 0; i < 10; i++) {
                    game.catSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.catSprites, 6, 0, 1, 0, false);
                game.loadFramesAlt(game.catSprites, 6, 3, 1, 1, false);
                game.loadFramesAlt(game.catSprites, 6, 1, 1, 2, false);
                game.loadFramesAlt(game.catSprites, 6, 4, 1, 3, false);
                game.loadFramesAlt(game.catSprites, 6, 21, 1, 4, false);
                game.loadFramesAlt(game.catSprites, 6, 22, 1, 5, false);
                game.loadFramesAlt(game.catSprites, 6, 2, 1, 6, false);
                game.loadFramesAlt(game.catSprites, 6, 5, 1, 7, false);
                game.loadFramesAlt(game.catSprites, 6, 19, 2, 8, false);
                // drawNumber reads dropSprites for the label values. Slots 10 and 11 are the
                // prefix images drawn before gain labels and penalty labels.
                game.dropSprites = new Sprite[12];
                for (i = 0; i < 12; i++) {
                    game.dropSprites[i] = new Sprite();
                }
                game.loadFrames(game.dropSprites, 17, 0, 10);
                game.loadFramesAlt(game.dropSprites, 33, 8, 1, 10, false);
                game.loadFramesAlt(game.dropSprites, 17, 11, 1, 11, false);
                // ropeSprites is passed to drawDigits by paintScore to draw the score and the best
                // score.
                game.ropeSprites = new Sprite[10];
                for (i = 0; i < 10; i++) {
                    game.ropeSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.ropeSprites, 27, 10, 10, 0, false);
                // Frames read through monsterFrameMap: 0..2 for kind 0, 3..5 for kind 1, 6 for the
                // knocked kind 4, 15 and 16 for kind 7, 17 for bonuses, and 18..20 for the power
                // items and the icons above the cat.
                game.arrowSprites = new Sprite[21];
                for (i = 0; i < 21; i++) {
                    game.arrowSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.arrowSprites, 3, 5, 3, 0, false);
                game.loadFramesAlt(game.arrowSprites, 3, 5, 3, 3, true);
                game.loadFramesAlt(game.arrowSprites, 12, 1, 1, 6, false);
                game.loadFramesAlt(game.arrowSprites, 6, 19, 2, 15, false);
                game.loadFramesAlt(game.arrowSprites, 26, 9, 1, 17, false);
                game.loadFramesAlt(game.arrowSprites, 12, 0, 1, 18, false);
                game.loadFramesAlt(game.arrowSprites, 12, 5, 1, 19, false);
                game.loadFramesAlt(game.arrowSprites, 12, 6, 1, 20, false);
                // Frames for the bonus pop-up, which paintEffect draws through
                // CatBubbleGame.eggFrames.
                game.eggSprites = new Sprite[7];
                for (i = 0; i < 7; i++) {
                    game.eggSprites[i] = new Sprite();
                }
                game.loadFrames(game.eggSprites, 34, 0, 7);
                game.initStart();
                System.gc();
                game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                // initGame runs after every sprite array exists and the background is drawn, so
                // the pools are ready when case 2 paints them later in this same call.
                initGame();
                game.playSound(0, 0);
                // 初始化结束，进入下一状态。
                game.state = 2;
            case 2:
                stateTimer++;
                // Only when redrawFlag holds exactly 1048575 is the whole background image drawn
                // again. The flag is cleared right after, so this happens once per request.
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }
                // 画出画面
                game.drawBackground(g, game.background);
                // 画出投掷物
                paintShots(g);
                // 画出怪
                paintMonsters(g);
                // 画出猫咪
                paintPlayer(g);
                // 画出分数标签
                paintScoreLabels(g);
                // 画出效果
                paintEffect(g);
                // 画出分数
                paintScore(g);
                game.drawBlink(g, 2);
                // The extraSprites[2] frame is drawn centred on the board, and only during the
                // lead-in.
                game.drawFrame(g, game.extraSprites[2], CatBubbleGame.originX + game.boardWidth / 2, CatBubbleGame.originY + game.viewHeight / 2);
                // stateTimer is already 1 after the loading call, so play starts on the call where
                // it becomes 26. It is zeroed here so the counter starts fresh for its next use.
                if (stateTimer > 25) {
                    stateTimer = 0;
                    game.state = 3;
                    game.playSound(0, 0);
                }
                break;
            case 3:
                stateTimer++;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }
                // 画出画面
                game.drawBackground(g, game.background);
                // While blinkState is nonzero the world freezes but is still drawn. Shots update
                // before monsters, so a monster knocked this frame is already kind 4 when
                // updateMonsters moves it. Input comes after both, so a new shot starts moving on
                // the next frame.
                if (game.blinkState == 0) {
                    updateShots();
                    updateMonsters();
                    // Input is read only when no repaint request is pending; the flag is cleared
                    // after drawing in every play frame.
                    if (!game.repaintRequested) {
                        // 监听按键输入的地方
                        handleInput();
                    }
                    // tick动画计时器
                    tickScoreLabels();
                    tickEffect();
                    tickPowerTimers();
                    // The timers tick after updateMonsters, so a power picked up this frame loses
                    // its first tick at once; 120 becomes 119 before the first draw.
                    checkScoreMilestone();
                }
                // 画出投掷物
                paintShots(g);
                // 画出怪
                paintMonsters(g);
                // 画出猫咪
                paintPlayer(g);
                // 画出分数标签
                paintScoreLabels(g);
                // 画出效果
                paintEffect(g);
                // 画出分数
                paintScore(g);
                game.drawBlink(g, 2);
                game.repaintRequested = false;
                break;
            // Nothing updates in this state, so the round stays frozen while the prompt passed to
            // drawLabel is shown over the last scene.
            case 4:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }
                // 画出画面
                game.drawBackground(g, game.background);

                paintShots(g);
                paintMonsters(g);
                paintPlayer(g);
                paintScoreLabels(g);
                paintEffect(g);
                paintScore(g);

                game.drawLabel(g, "\u8981\u7ed3\u675f\u6e38\u620f\u5417?^(\u4fdd\u5b58\u5e76\u9000\u51fa)", (byte) 3, (byte) 8);
                break;
            // Entered when a monster touches the cat. recordResult saves and frees the round, and
            // then restart is called with 50.
            case 8:
                recordResult();
                game.restart((byte) 50);
                break;
            // Shows the same frozen scene as case 4, with game.handlePauseMenu drawn over it
            // instead of the prompt.
            case 109:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }
                // 画出画面
                game.drawBackground(g, game.background);
                paintShots(g);
                paintMonsters(g);
                paintPlayer(g);
                paintScoreLabels(g);
                paintEffect(g);
                paintScore(g);
                game.handlePauseMenu((byte) 3);
                break;
            default:
                break;
        }
        // These four game fields are reset after every state, including unknown ones.
        game.clipX = 0;
        game.clipY = 0;
        game.lastWidth = game.screenWidth;
        game.lastHeight = game.screenHeight;
    }

    /**
     * Ends a finished round. It first draws the current scene once more to game.screenGraphics.
     * That has to happen before the pools are nulled, because every paint method dereferences
     * them. Afterwards the paint and update methods throw until initGame rebuilds the pools, and
     * the sprite sets need loading again through state 1.
     */
    public void release() {
        int row = 0;
        game.clearPending();
        paintShots(game.screenGraphics);
        paintMonsters(game.screenGraphics);
        paintPlayer(game.screenGraphics);
        paintScoreLabels(game.screenGraphics);
        paintEffect(game.screenGraphics);
        paintScore(game.screenGraphics);
        for (row = 0; row < SHOT_SLOTS; row++) {
            shots[row] = null;
        }
        for (row = 0; row < MONSTER_SLOTS; row++) {
            monsters[row] = null;
        }
        for (row = 0; row < MAX_EFFECTS; row++) {
            scoreLabels[row] = null;
        }
        scoreLabels = null;
        player = null;
        shots = null;
        monsters = null;
        game.resetTimer();
        game.clearFrames(game.bubbles, 0, 0, 4);
        game.clearFrames(game.catSprites, 0, 0, 10);
        game.clearFrames(game.dropSprites, 0, 0, 12);
        game.clearFrames(game.ropeSprites, 0, 0, 10);
        game.clearFrames(game.arrowSprites, 0, 0, 21);
        game.clearFrames(game.eggSprites, 0, 0, 7);
        System.gc();
    }

    /**
     * Compares this round with the stored best for game.gameIndex, adds the round to the score
     * table dated with the current month and day, saves, frees the round and draws the result
     * panel. The stored entry is read before insertScore is called, and drawResultPanel runs only
     * after release has painted the final scene.
     */
    public void recordResult() {
        Calendar c = Calendar.getInstance();
        game.recordCharacter = game.cells[game.gameIndex][0].entryKey;
        // A negative stored key is replaced with 0 before it is used.
        if (game.recordCharacter < 0) {
            game.recordCharacter = 0;
        }
        game.recordScore = game.cells[game.gameIndex][0].entryScore;
        game.roundScore = score;
        game.roundCharacter = game.character;
        // newRecord 1 is chosen when the score reaches at least the stored count for this mode.
        if (score < game.recordScore) {
            game.newRecord = 0; //no new score.
        } else {
            game.newRecord = 1; //new score.
        }
        game.insertScore(
                game.gameIndex, game.roundCharacter, game.roundScore,
                c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        // game.score receives the coins caught this round, a count kept apart from this class's
        // score.
        game.score = coinsCaught;
        game.save();
        // 释放资源
        release();
        // Drawn after release, on the same screen graphics the final scene was just painted to.
        game.drawResultPanel(game.screenGraphics, game.newRecord, game.gameIndex);
    }

    //最上面和最下面的条
    public void loadHudSprites() {
        // 下面的条
        game.lineSprites = new Sprite[1];
        // Paints the static backdrop straight into game.screenGraphics once: a dark fill, a banded
        // gradient, the bottom bar and the top bar. It then frees the bar sprites itself, so both
        // the round and the demo can call it.
        game.lineSprites[0] = new Sprite();
        game.loadFrames(game.lineSprites, 16, 0, 1);
        // 最上面的条
        game.boxSprites = new Sprite[5];
        for (int i = 0; i < 5; i++) {
            game.boxSprites[i] = new Sprite();
        }
        game.loadFramesAlt(game.boxSprites, 13, 7, 5, 0, false);
        game.screenGraphics.setColor(0x232323);
        // 填充整个画面
        game.screenGraphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        // 绘制渐变背景，每5行换一次颜色
        int line = game.viewHeight - game.viewHeight / 6;
        int steps = line / 5;
        int red = 0x2b;
        int green = 127;
        int blue = 255;
        int redStep = (228 - red) / steps;
        int greenStep = (245 - green) / steps;
        int blueStep = (246 - blue) / steps;

        for (int row = 0; row < line; row++) {
            // 首先设置Graphics的画笔颜色！
            game.screenGraphics.setColor((red & 255) << 16 | (green & 255) << 8 | blue & 255);
            // 画线 ！
            game.screenGraphics.drawLine(0, game.originY + row, game.screenWidth, game.originY + row);
            // The step is applied after drawing, and row 0 also matches. So the start colour
            // covers only row 0, and each later colour covers five rows (1..5, 6..10, and so on).
            if (row % 5 == 0) {
                red += redStep;
                green += greenStep;
                blue += blueStep;
            }
        }
        // bar最底下的线
        game.drawFrame(game.screenGraphics, game.lineSprites[0],
                CatBubbleGame.originX,
                CatBubbleGame.boardBottom - game.lineSprites[0].height);
        // 上方的条，由左端、平铺的中段和右端组成
        int x = CatBubbleGame.originX;
        // tileCount + 1 middle tiles are drawn so they fill the leftover gap, and the right cap is
        // then drawn at its fixed place from the right edge, where it can overlap the last tile.
        // Example: width 240, caps 10 wide, tile 16: tileCount is (240 - 20) / 16 = 13, 14 tiles
        // run from x 10 to 234, and the right cap starts at 230.
        int tileCount = (game.screenWidth - game.boxSprites[0].width - game.boxSprites[2].width) / game.boxSprites[1].width;
        game.drawFrame(game.screenGraphics, game.boxSprites[0], x, CatBubbleGame.originY);
        x += game.boxSprites[0].width;
        int t = 0;

        for (; t < tileCount + 1; t++) {
            game.drawFrame(game.screenGraphics, game.boxSprites[1], x, CatBubbleGame.originY);
            x += game.boxSprites[1].width;
        }
        game.drawFrame(game.screenGraphics, game.boxSprites[2], game.screenWidth - game.boxSprites[2].width, CatBubbleGame.originY);
        // 左右两个框
        if (game.demoMode == 0) {
            game.drawFrame(game.screenGraphics, game.boxSprites[3], CatBubbleGame.originX + 10, CatBubbleGame.originY + 3);
            game.drawFrame(game.screenGraphics, game.boxSprites[4], CatBubbleGame.originX + 102, CatBubbleGame.originY + 3);

        }
        // The bars are already painted into the screen graphics, so their frames are freed at
        // once.
        game.clearFrames(game.lineSprites, 16, 0, 1);
        game.clearFrames(game.boxSprites, 0, 0, 5);
    }

    /**
     * Creates fresh pools and resets most per-round values; state 1 of paint and state 1 of
     * paintDemo both call it after loading sprites. The cat is centred on the board 30 pixels
     * above boardBottom. highScore starts from the stored best for this game index, so paintScore
     * shows the larger of that and the current score.
     */
    public void initGame() {
        // 初始化效果
        scoreLabels = new EnemyBullet[MAX_EFFECTS];
        // 玩家初始化
        player = new PlayerState();
        // 初始化发射物
        shots = new Enemy2[SHOT_SLOTS];
        // 怪物与道具
        monsters = new Ball[MONSTER_SLOTS];
        //对四个数组，遍历进行初始化
        int i = 0;
        for (; i < SHOT_SLOTS; i++) {
            shots[i] = new Enemy2();
        }
        for (i = 0; i < MONSTER_SLOTS; i++) {
            monsters[i] = new Ball();
        }
        for (i = 0; i < MAX_EFFECTS; i++) {
            scoreLabels[i] = new EnemyBullet();
        }
        // 发射物的左右边界：半宽减去半宽的3/5
        lowerBound = (game.boardWidth >> 1)
                - (game.boardWidth >> 1) / 5 * 3;
        // 猫咪姿势
        player.pose = 0;
        // 猫咪朝向
        player.facing = 0;
        // 发射冷却
        player.cooldown = 0;
        // 猫的坐标
        player.x = game.boardWidth >> 1;
        // Monsters spawn at this y, and items and new shots at 16 above it; the item hit test in
        // updateShots depends on that shared height.
        player.y = game.boardBottom - 30;
        // 出怪模式
        waveLevel = 0;
        // 出怪冷却
        spawnCooldown = 0;
        // 默认出现间隔
        spawnInterval = 20;
        patternStep = 0;
        slotCursor = 0;
        // 随机下一个出怪方向
        nextSpawnDir = game.randomRange(0, 2);
        // 能否连击
        comboEnabled = 1;
        comboCount = 0;
        // 分数
        score = 0;
        // 显示的最高分
        highScore = game.cells[game.gameIndex][0].entryScore;
        // 上次计分
        lastScoreStep = 0;
        hitCount = 0;
        stateTimer = 0;
        coinsCaught = 0;
        // Clearing eggActive hides any pop-up left over from an earlier round.
        game.eggActive = 0;
        // 道具状态
        powerC = false;
        powerB = false;
        powerA = false;
        // 道具计时
        powerCTimer = 0;
        powerBTimer = 0;
        powerATimer = 0;
        timeWarned = false;
    }

    /**
     * A catch sets eggTick to 0 inside updateMonsters, and this runs later in the same frame. So
     * play draws eggTick 1 through 7 and the pop-up stops when it reaches 8, which keeps
     * paintEffect's table index within 0..7.
     */
    public void tickEffect() {
        // The bonus pop-up runs for 8 ticks. eggTick 0..7 indexes the egg tables in
        // paintEffect.
        if (game.eggActive > 0) {
            game.eggTick++;
            if (game.eggTick >= 8) {
                game.eggActive = 0;
            }
        }
    }

    /**
     * Draws the pop-up at the catch point, lifted by the eggRise entry for the current tick.
     */
    public void paintEffect(Graphics g) {
        if (game.eggActive > 0) {
            game.drawFrame(g, game.eggSprites[CatBubbleGame.eggFrames[game.eggTick]], CatBubbleGame.originX + game.eggX, CatBubbleGame.originY + game.eggY + CatBubbleGame.eggRise[game.eggTick]);
        }
    }

    /**
     * Each active label counts its timer up and turns off after 8 ticks; the limit reuses
     * MAX_EFFECTS, which is also 8.
     */
    public void tickScoreLabels() {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (scoreLabels[i].active > 0) {
                scoreLabels[i].timer++;
                if (scoreLabels[i].timer >= MAX_EFFECTS) {
                    scoreLabels[i].active = 0;
                }
            }
        }
    }

    /**
     * A kind 0 label draws dropSprites[10] to the left of its number, one sprite width plus 12
     * pixels away, and kind 1 draws dropSprites[11] 12 pixels to the left. Both lift the number by
     * 5 pixels. Labels of any other kind are skipped.
     */
    public void paintScoreLabels(Graphics g) {
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (scoreLabels[i].active > 0) {
                if (scoreLabels[i].kind == 0) {
                    game.drawFrame(g, game.dropSprites[10], CatBubbleGame.originX + scoreLabels[i].posX - game.dropSprites[10].width - 12, CatBubbleGame.originY + scoreLabels[i].posY - 5);
                    game.drawNumber(g, game.dropSprites, CatBubbleGame.originX + scoreLabels[i].posX, CatBubbleGame.originY + scoreLabels[i].posY - 5, scoreLabels[i].value, 10, 0);
                } else if (scoreLabels[i].kind == 1) {
                    game.drawFrame(g, game.dropSprites[11], CatBubbleGame.originX + scoreLabels[i].posX - 12, CatBubbleGame.originY + scoreLabels[i].posY - 5);
                    game.drawNumber(g, game.dropSprites, CatBubbleGame.originX + scoreLabels[i].posX, CatBubbleGame.originY + scoreLabels[i].posY - 5, scoreLabels[i].value, 10, 0);
                }
            }
        }
    }

    /**
     * Spawns at most one pattern monster or item per call, then possibly one bonus, then may
     * shorten spawnInterval. Within a pattern, each step's pause plus 3 becomes spawnCooldown. A
     * step with pause 0 ends the pattern, and the next pattern is chosen by score after a break of
     * spawnInterval. Every row of patternTable ends with pause 0, and only its last step has it.
     */
    public void updateSpawns() {
        int i = 0;
        // 是否到了怪物间隔时间
        if (spawnCooldown > 0) {
            // A cooldown of N skips N calls. Example: pause 2 becomes 5, so the next monster comes
            // on the sixth call.
            spawnCooldown--;
        } else {
            // 从游标处寻找空闲的槽位
            for (i = slotCursor; i < MONSTER_SLOTS; i++) {
                if (monsters[i].active == 0) {
                    // 游标赋值
                    slotCursor = i;
                    // 5% 的概率生成道具
                    if (game.randomRange(0, 100) < 5) {
                        // An item spawn leaves spawnCooldown at 0, so the pattern-end branch below
                        // runs at once and a new pattern begins after it.
                        int itemType = game.randomRange(0, 3);
                        monsters[i].active = 1;
                        monsters[i].kind = 9 + itemType;
                        monsters[i].speed = 11;
                        monsters[i].vertSpeed = 0;
                        // 随机方向
                        monsters[i].dir = game.randomRange(0, 2);
                        //初始化坐标和动画帧数
                        monsters[i].frame = 0;
                        if (monsters[i].dir == 0) {
                            monsters[i].x = 0;
                        } else {
                            monsters[i].x = game.boardWidth;
                        }
                        // Items sit 16 pixels above the monster lane, at the height of new shots;
                        // updateShots checks this exact y before knocking one.
                        monsters[i].y = player.y - 16;

                    } else {
                        // 按当前模式生成普通怪物
                        monsters[i].active = 1;
                        // 模式中的速度
                        monsters[i].speed = patternTable[waveLevel][patternStep][1];
                        // 垂直方向
                        monsters[i].vertSpeed = 0;
                        // 方向
                        monsters[i].dir = nextSpawnDir;
                        monsters[i].y = player.y;
                        if (monsters[i].dir == 0) {
                            monsters[i].kind = 0;
                            monsters[i].x = 0;
                        } else {
                            monsters[i].kind = 1;
                            monsters[i].x = game.boardWidth;
                        }
                        // 动画帧
                        monsters[i].frame = 0;
                        // 间隔时间
                        spawnCooldown = patternTable[waveLevel][patternStep][2];
                        // Only nonzero pauses get the extra 3 frames, so a pause of 0 still marks
                        // the end of the pattern.
                        if (spawnCooldown > 0) {
                            spawnCooldown += 3;
                        }
                    }
                    // 随机下一个方向
                    nextSpawnDir = game.randomRange(0, 2);
                    // 模式中的下一步
                    patternStep++;
                    // 模式结束时，选择新的模式
                    if (spawnCooldown == 0) {
                        //重新赋值
                        patternStep = 0;
                        slotCursor = 0;
                        int pos = 0;
                        nextSpawnDir = game.randomRange(0, 2);
                        int roll = game.randomRange(0, 100);
                        // The break between patterns is spawnInterval frames: 20 at first and
                        // never below 3.
                        spawnCooldown = spawnInterval;
                        // Harder patterns open up as score grows. Example at score 50: a roll of
                        // 37 gives pattern 3.
                        if (score <= 100) {
                            waveLevel = roll / 10;

                        } else if (score <= 300) {
                            pos = roll / 10;
                            // Here roll/10 is 0..9. Values 8 and 9 jump by 2, so waveLevel is
                            // 4..11 or 14..15. Example: roll 85 gives pos 8, then 10, then
                            // pattern 14.
                            if (pos >= 8) {
                                pos += 2;
                            }
                            waveLevel = pos + 4;

                        } else if (score <= 700) {

                            // Example: a roll of 42 gives 4 + 8 = pattern 12; this band covers
                            // patterns 8 to 17.
                            waveLevel = roll / 10 + 8;

                        } else if (score <= 1500) {

                            // Scores 701..1500: roll under 30 gives 8..13, 30..69 gives 14..17,
                            // and 70 and up gives 20..22.
                            if (roll < 30) {
                                waveLevel = roll / 5 + 8; //8,9,10,11,12,13
                            } else if (roll < 70) {
                                // Example: a roll of 45 gives 4 + 11 = pattern 15.
                                waveLevel = roll / 10 + 11;
                            } else {
                                // Example: a roll of 85 gives 8 + 13 = pattern 21.
                                waveLevel = roll / 10 + 13;
                            }
                        } else {

                            // Above 1500: roll under 10 gives 19; otherwise (roll-10)/15 + 20
                            // gives 20..25. Roll 99 gives 25, the last row of patternTable.
                            if (roll < 10) {
                                // For rolls 0..9, roll / 10 is 0, so this branch gives pattern 19.
                                waveLevel = roll / 10 + 19;
                            } else {
                                waveLevel = (roll - 10) / 15 + 20;
                            }

                        }
                    }
                    // 退出循环
                    i = MONSTER_SLOTS;
                }
            }
        }
        // 每击中14次生成一个奖励
        if (hitCount >= 14) {
            for (i = slotCursor; i < MONSTER_SLOTS; i++) {
                if (monsters[i].active == 0) {
                    hitCount = 0;
                    slotCursor = i;
                    monsters[i].active = 1;
                    monsters[i].kind = 8;
                    monsters[i].speed = 11;
                    monsters[i].vertSpeed = 0;
                    monsters[i].dir = game.randomRange(0, 2);
                    monsters[i].frame = 0;
                    if (monsters[i].dir == 0) {
                        monsters[i].x = 0;
                    } else {
                        monsters[i].x = game.boardWidth;
                    }
                    monsters[i].y = player.y - 16;
                    i = MONSTER_SLOTS;
                }
            }
        }
        // 每5000分缩短一次出生间隔
        if (score - lastScoreStep > 5000) {
            spawnInterval--;
            if (spawnInterval < 3) {
                spawnInterval = 3;
            }
            lastScoreStep = score / 5000 * 5000;
        }
    }

    //怪物与道具的移动和碰撞
    public void updateMonsters() {

        // Moves each active monster or item by speed and vertSpeed, then applies the rule for its
        // kind. Touching the cat ends the round for kinds 0 and 1 and collects bonuses and items.
        // Knocked monsters score when they reach their stop height, and bonuses or items that rise
        // to that height uncaught reset the combo. New spawns follow: from updateSpawns in play,
        // or from spawnPattern in the demo.
        for (int i = 0; i < MONSTER_SLOTS; i++) {
            // Frames advance for every slot, active or not, and wrap at 6, the width of each
            // monsterFrameMap row.
            monsters[i].frame++;
            // 动画帧
            if (monsters[i].frame >= 6) {
                monsters[i].frame = 0;
            }
            if (monsters[i].active > 0) {
                if (monsters[i].kind == 4) {
                    // A knocked monster rises straight up; it keeps its speed for the points.
                } else if (monsters[i].dir == 0) {
                    monsters[i].x += monsters[i].speed;
                } else {
                    monsters[i].x -= monsters[i].speed;
                }
                //向上移动！
                monsters[i].y -= monsters[i].vertSpeed;
                switch (monsters[i].kind) {
                    // 普通怪物：碰到猫咪则游戏结束
                    case 0:
                    case 1: {
                        // Half the sprite's pivotX is used as the monster's half width. The cat
                        // counts as 16 wide (x ± 8). Any overlap ends the game.
                        int reach = game.arrowSprites[monsterFrameMap[monsters[i].kind][monsters[i].frame]].pivotX >> 1;
                        // 碰撞检测：猫宽度16 & 怪物图片宽度
                        if (player.x - 8 < monsters[i].x + reach && player.x + 8 > monsters[i].x - reach) {
                            if (game.soundEnabled == 1) {
                                game.clearPending();
                            }
                            // State 8 makes the next paint call run recordResult; the rest of this
                            // frame still completes first.
                            game.state = 8;
                        }
                        break;
                    }
                    case 2:
                    case 3: {
                        // This case uses the full pivotX, not half of it, so the catch range is
                        // twice as wide as for monsters.
                        int reach = game.arrowSprites[monsterFrameMap[monsters[i].kind][monsters[i].frame]].pivotX;
                        if (player.x - 8 < monsters[i].x + reach && player.x + 8 > monsters[i].x - reach) {
                            // The kind becomes 5 for dir 0 and 6 for dir 1. It then rises 48
                            // pixels a frame and is removed once y drops below 0.
                            monsters[i].kind = 5 + monsters[i].dir;
                            monsters[i].frame = 0;
                            monsters[i].speed = 0;
                            monsters[i].vertSpeed = 48;
                        }
                        break;
                    }
                    case 4: {
                        // 被打飞的怪物飞到顶部时
                        if (monsters[i].y < game.viewHeight / 10 * 3 + monsters[i].stopOffset) {
                            monsters[i].active = 0;
                            int points = 1;
                            // Monsters from speed-10 pattern steps are worth 2 points; slower ones
                            // are worth 1.
                            if (monsters[i].speed >= 10) {
                                points = 2;
                            }
                            // 生成得分效果
                            if (game.demoMode == 0) {
                                for (int n = 0; n < MAX_EFFECTS; n++) {
                                    if (scoreLabels[n].active == 0) {
                                        scoreLabels[n].active = 1;
                                        scoreLabels[n].timer = 0;
                                        scoreLabels[n].value = points;
                                        scoreLabels[n].kind = 0;
                                        // Example: points 2 and comboCount 2 before this hit:
                                        // comboCount becomes 3, the label shows 6, and score rises
                                        // by 60. Without the combo, the label shows the base
                                        // points.
                                        if (comboEnabled > 0 && fireLocked == 0) {
                                            comboCount++;
                                            bonusTotal += points * comboCount;
                                            scoreLabels[n].value = points * comboCount;
                                        }
                                        score += scoreLabels[n].value * 10;
                                        hitCount++;
                                        scoreLabels[n].posX = monsters[i].x + game.dropSprites[10].width / 2;
                                        scoreLabels[n].posY = monsters[i].y;
                                        // 退出循环
                                        n = MAX_EFFECTS;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 5:
                    case 6:
                        // 飞出屏幕顶部后消失
                        if (monsters[i].y < 0) {
                            monsters[i].active = 0;
                        }
                        break;
                    case 7:
                        // 动画播放完毕后消失
                        if (monsters[i].frame >= 4) {

                            monsters[i].active = 0;
                            monsters[i].frame = 0;
                        }
                        break;
                    case 8: {
                        int reach = game.arrowSprites[monsterFrameMap[monsters[i].kind][monsters[i].frame]].pivotX >> 1;
                        if (player.x - 8 < monsters[i].x + reach && player.x + 8 > monsters[i].x - reach) {
                            // A catch counts the coin, starts the pop-up 32 pixels above the cat,
                            // and skips the height check below.
                            monsters[i].active = 0;
                            coinsCaught++;
                            game.coins++;
                            game.eggActive = 1;
                            game.eggX = player.x;
                            game.eggY = player.y - 32;
                            game.eggTick = 0;
                            break;
                        }
                        // A bonus that rises to the stop height uncaught is removed and resets the
                        // combo.
                        if (monsters[i].y < game.viewHeight / 10 * 3 + monsters[i].stopOffset) {
                            comboCount = 0;
                            monsters[i].active = 0;
                        }
                        break;
                    }
                    case 9:
                    case 10:
                    case 11: {
                        int reach = game.arrowSprites[monsterFrameMap[monsters[i].kind][monsters[i].frame]].pivotX >> 1;
                        if (player.x - 8 < monsters[i].x + reach && player.x + 8 > monsters[i].x - reach) {
                            monsters[i].active = 0;
                            // 根据道具不同做不同设置。
                            if (monsters[i].kind == 9) {
                                powerA = true;
                                // Timers add up, so picking the same item again extends it. With
                                // character 1, each pickup adds 10 more frames. Picking any item
                                // clears the other two.
                                powerATimer += POWER_DURATION;
                                if (game.character == 1) {
                                    powerATimer += 10;
                                }
                                // 清除其他道具
                                powerC = false;
                                powerB = false;
                                powerCTimer = 0;
                                powerBTimer = 0;
                            }
                            if (monsters[i].kind == 10) {
                                powerB = true;
                                powerBTimer += POWER_DURATION;
                                if (game.character == 1) {
                                    powerBTimer += 10;
                                }
                                // 清除其他道具
                                powerC = false;
                                powerA = false;
                                powerCTimer = 0;
                                powerATimer = 0;
                            }
                            if (monsters[i].kind == 11) {
                                powerC = true;
                                powerCTimer += POWER_DURATION;
                                if (game.character == 1) {
                                    powerCTimer += 10;
                                }
                                // 清除其他道具
                                powerB = false;
                                powerA = false;
                                powerBTimer = 0;
                                powerATimer = 0;
                            }
                            break;
                        }
                        // Same rule as for bonuses: an item that rises to the stop height uncaught
                        // ends the combo.
                        if (monsters[i].y < game.viewHeight / 10 * 3 + monsters[i].stopOffset) {
                            comboCount = 0;
                            monsters[i].active = 0;
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        // 生成新的怪物
        if (game.demoMode == 0) {
            updateSpawns();
        } else {
            spawnPattern();
        }
    }

    /**
     * Two passes draw kinds below 8 first and then bonuses and items, so pickups stay on top of
     * monsters whatever their slot order.
     */
    public void paintMonsters(Graphics g) {
        int i = 0;
        // 先画种类小于8的
        for (i = 0; i < MONSTER_SLOTS; i++) {
            if (monsters[i].active > 0 && monsters[i].kind < 8) {
                game.drawFrame(g, game.arrowSprites[monsterFrameMap[monsters[i].kind][monsters[i].frame]], CatBubbleGame.originX + monsters[i].x, CatBubbleGame.originY + monsters[i].y);
            }
        }
        // 再画奖励和道具
        for (i = 0; i < MONSTER_SLOTS; i++) {
            if (monsters[i].active > 0 && monsters[i].kind >= 8) {
                game.drawFrame(g, game.arrowSprites[monsterFrameMap[monsters[i].kind][monsters[i].frame]], CatBubbleGame.originX + monsters[i].x, CatBubbleGame.originY + monsters[i].y);
            }
        }
    }

    // 发射物的移动和命中判定
    public void updateShots() {
        // Moves each shot according to its state. A flying shot samples the path it just covered
        // in 4-pixel steps, first against monsters of kind 0 or 1, then against bonuses and items
        // at shot height. A hit turns both into rising pieces that share one stop height. A shot
        // that reaches its side limit with hit 0, or leaves the board under power C, costs points
        // and resets the combo.
        int hit = 0;
        for (int i = 0; i < SHOT_SLOTS; i++) {
            if (shots[i].active > 0) {
                shots[i].frame++;
                // 飞行中
                if (shots[i].state == 0) {
                    shots[i].x += shots[i].velocity;
                    // 检测是否击中普通怪物
                    for (int k = 0; k < SHOT_SLOTS; k++) {
                        if (monsters[k].active > 0) {
                            hit = 0;
                            // Sampling starts from the position before this frame's move and walks
                            // toward the new one. Example: velocity 10 samples offsets 0, 4 and 8
                            // from the old x; velocity 24 samples six points.
                            int positionX = shots[i].x - shots[i].velocity;
                            // 按4像素一步检查本帧经过的路径
                            int sweepStep;
                            int sweepLength;
                            if (shots[i].velocity > 0) {
                                sweepStep = 4;
                                sweepLength = shots[i].velocity;
                            } else {
                                sweepStep = -4;
                                sweepLength = -shots[i].velocity;
                            }
                            for (int swept = 0; swept < sweepLength; swept += 4) {
                                int distance = positionX - monsters[k].x;
                                if (distance < 0) {
                                    distance = -distance;
                                }
                                // The hit distance comes from the target's own sprite (its pivotX).
                                if (distance < game.arrowSprites[monsterFrameMap[monsters[k].kind][monsters[k].frame]].pivotX) {
                                    // 标记命中
                                    hit = 1;
                                    break;
                                }
                                positionX += sweepStep;
                            }
                            // 命中普通怪物时，把怪物打飞
                            if (hit == 1) {
                                // Only kinds 0 and 1 are knocked here. A monster that is already
                                // kind 4 is not hit again, and items are left for the second loop.
                                if (monsters[k].kind < 2) {
                                    monsters[k].kind = 4;
                                    monsters[k].vertSpeed = 16;
                                    monsters[k].frame = 0;
                                    // The monster jumps to the shot's height and the shot to the
                                    // monster's x, so both rise from one spot at 16 pixels a
                                    // frame.
                                    monsters[k].y = shots[i].y;
                                    shots[i].state = 1;
                                    shots[i].velocity = 0;
                                    shots[i].x = monsters[k].x;
                                    shots[i].step = 16;
                                    shots[i].y -= shots[i].step;
                                    // Both get the same random stopOffset, so they stop at the
                                    // same height.
                                    monsters[k].stopOffset = shots[i].stopOffset = game.randomRange(10, 80);

                                    // Setting k to MONSTER_SLOTS ends the SHOT_SLOTS loop. This
                                    // works only while both sizes are 12.
                                    k = MONSTER_SLOTS;
                                }
                            }
                        }
                    }
                    // The item loop runs only if the monster loop left the shot flying, so one
                    // shot knocks at most one target.
                    if (shots[i].state == 0) {
                        // 检测是否击中奖励或道具
                        for (int k = 0; k < SHOT_SLOTS; k++) {
                            if (monsters[k].active > 0) {
                                hit = 0;
                                int positionX = shots[i].x - shots[i].velocity;
                                int sweepStep, sweepLength;
                                if (shots[i].velocity > 0) {
                                    sweepStep = 4;
                                    sweepLength = shots[i].velocity;
                                } else {
                                    sweepStep = -4;
                                    sweepLength = -shots[i].velocity;
                                }
                                for (int swept = 0; swept < sweepLength; swept += 4) {
                                    int distance = positionX - monsters[k].x;
                                    if (distance < 0) {
                                        distance = -distance;
                                    }
                                    // Items are hit only while at their spawn height, player.y -
                                    // 16, so one that is already rising is skipped.
                                    if (distance < game.arrowSprites[monsterFrameMap[monsters[k].kind][monsters[k].frame]].pivotX && monsters[k].y == player.y - 16) {
                                        hit = 1;
                                        break;
                                    }
                                    positionX += sweepStep;
                                }
                                // 命中后一起向上飞
                                if (hit == 1) {
                                    if (monsters[k].kind >= 8) {
                                        monsters[k].speed = 0;
                                        monsters[k].vertSpeed = 16;
                                        monsters[k].frame = 0;
                                        monsters[k].y = shots[i].y;
                                        shots[i].state = 1;
                                        shots[i].velocity = 0;
                                        shots[i].x = monsters[k].x;
                                        shots[i].step = 16;
                                        shots[i].y -= shots[i].step;
                                        monsters[k].stopOffset = shots[i].stopOffset = game.randomRange(10, 80);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Under power C, shots are not stopped at lowerBound; they fly on until they
                    // are 32 pixels past either board edge.
                    if (powerC) {
                        // 飞出画面时扣分
                        if (shots[i].x < -32 || shots[i].x > game.boardWidth + 32) {
                            shots[i].active = 0;
                            for (int n = 0; n < MAX_EFFECTS; n++) {
                                if (scoreLabels[n].active == 0) {
                                    scoreLabels[n].active = 1;
                                    scoreLabels[n].timer = 0;
                                    scoreLabels[n].kind = 1;
                                    // 扣分按连击数计算
                                    int penalty = comboCount * 10;
                                    // The penalty is 10 per combo step, at least 10, and never
                                    // more than the current score, so it cannot take score below
                                    // 0. Example: comboCount 3 gives 30; with a score of 20 the
                                    // penalty becomes 20 and score ends at 0.
                                    if (penalty == 0) {
                                        penalty = 10;
                                    }
                                    if (score <= penalty) {
                                        penalty = score;
                                    }
                                    // When the shown best equals the current score, it drops by
                                    // the same amount so the two stay equal.
                                    if (highScore == score) {
                                        highScore -= penalty;
                                    }
                                    score -= penalty;
                                    scoreLabels[n].value = penalty;
                                    if (shots[i].x < 0) {
                                        // The label is placed one cat-sprite width inside the edge
                                        // the shot left by.
                                        scoreLabels[n].posX = game.catSprites[0].width;
                                    } else {
                                        scoreLabels[n].posX = game.boardWidth - game.catSprites[0].width;
                                    }
                                    scoreLabels[n].posY = shots[i].y;
                                    n = MAX_EFFECTS;
                                }
                            }
                            // 连击清零
                            comboCount = 0;
                        }
                        // 到达边界且没有命中时，停下并扣分
                    } else if (shots[i].x < lowerBound || shots[i].x > game.boardWidth - lowerBound) {

                        // A plain shot past a side limit is clamped to that limit, switched to its
                        // vanish frames, and charged the same penalty as above.
                        if (hit == 0) {
                            shots[i].state = 2;
                            shots[i].frame = 0;
                            if (shots[i].x < lowerBound) {
                                shots[i].x = lowerBound;
                            } else {
                                shots[i].x = game.boardWidth - lowerBound;
                            }

                            for (int n = 0; n < MAX_EFFECTS; n++) {
                                if (scoreLabels[n].active == 0) {
                                    scoreLabels[n].active = 1;
                                    scoreLabels[n].timer = 0;
                                    scoreLabels[n].kind = 1;
                                    int penalty = comboCount * 10;
                                    if (penalty == 0) {
                                        penalty = 10;
                                    }
                                    if (score <= penalty) {
                                        penalty = score;
                                    }
                                    if (highScore == score) {
                                        highScore -= penalty;
                                    }
                                    score -= penalty;
                                    scoreLabels[n].value = penalty;
                                    scoreLabels[n].posX = shots[i].x;
                                    scoreLabels[n].posY = shots[i].y;
                                    n = MAX_EFFECTS;
                                }
                            }
                            // 连击清零
                            comboCount = 0;
                        }
                    }
                    // 向上飞
                } else if (shots[i].state == 1) {
                    shots[i].y -= shots[i].step;
                    // Same height rule as the knocked target, using the shared stopOffset, so the
                    // shot and its target stop rising together.
                    if (shots[i].y < game.viewHeight / 10 * 3 + shots[i].stopOffset) {
                        // Entering state 2 restarts the frame so all five vanish frames play.
                        shots[i].state = 2;
                        shots[i].frame = 0;
                        if (game.demoMode == 0) {
                        }
                    }
                } else if (shots[i].state == 2) {
                    //播放完消失动画后，标记消失
                    if (shots[i].frame >= 5) {
                        shots[i].active = 0;
                    }
                }
                // Frames wrap at 5 in every state, the width of the shot frame tables. In state 2
                // the check above runs first, so the shot turns off when the frame reaches 5.
                if (shots[i].frame >= 5) {
                    shots[i].frame = 0;
                }
            }
        }
    }

    /**
     * Picks the frame table by skin and indexes it by state and frame; a skin outside 0..3 draws
     * nothing.
     */
    public void paintShots(Graphics g) {
        for (int i = 0; i < SHOT_SLOTS; i++) {
            if (shots[i].active > 0) {
                // 按外观选择帧表
                if (shots[i].skin == 0) {
                    game.drawFrame(g, game.catSprites[plainShotFrames[shots[i].state][shots[i].frame]], CatBubbleGame.originX + shots[i].x, CatBubbleGame.originY + shots[i].y);
                } else if (shots[i].skin == 1) {
                    game.drawFrame(g, game.catSprites[powerAShotFrames[shots[i].state][shots[i].frame]], CatBubbleGame.originX + shots[i].x, CatBubbleGame.originY + shots[i].y);
                } else if (shots[i].skin == 2) {
                    game.drawFrame(g, game.catSprites[powerBShotFrames[shots[i].state][shots[i].frame]], CatBubbleGame.originX + shots[i].x, CatBubbleGame.originY + shots[i].y);
                } else if (shots[i].skin == 3) {
                    game.drawFrame(g, game.catSprites[powerCShotFrames[shots[i].state][shots[i].frame]], CatBubbleGame.originX + shots[i].x, CatBubbleGame.originY + shots[i].y);
                }

            }
        }
    }

    /**
     * Handles one pending key per frame from game.keyCode. Right (-4, or 54, the 6 key) and left
     * (-3, or 52, the 4 key) fire a shot toward that side when the cooldown is 0. -6 enters state
     * 109 and -7 pauses into state 4; each of those clears the key and requests a repaint.
     */
    public void handleInput() {
        int k = 0;
        // The firing pose lasts one frame: it is set when a shot fires and cleared at the start of
        // the next call.
        if (player.pose == 1) {
            player.pose = 0;
        }
        // Example without power A: firing sets cooldown 3, the next two calls count it down to 2
        // and 1, and the third reaches 0 and can fire again, giving one shot every three frames.
        // With power A the cooldown is 1, so a shot can fire every frame.
        if (player.cooldown > 0) {
            player.cooldown--;
        }
        switch (game.keyCode) {
            case -4: //right
            case 54:

                if (player.cooldown == 0) {
                    player.facing = 0;
                    if (powerA) {
                        player.cooldown = 1;
                    } else {
                        player.cooldown = 3;
                    }
                    player.pose = 1;

                    // If all SHOT_SLOTS are busy, no shot is made, but the cooldown and pose are
                    // still set.
                    for (k = 0; k < SHOT_SLOTS; k++) {

                        // 找到空闲的槽位
                        if (shots[k].active == 0) {
                            shots[k].active = 1;
                            shots[k].state = 0;
                            // 按道具选择外观
                            if (powerA) {
                                shots[k].skin = 1;
                            } else if (powerB) {
                                shots[k].skin = 2;
                            } else if (powerC) {
                                shots[k].skin = 3;
                            } else {
                                shots[k].skin = 0;
                            }

                            // Power B shots move 24 pixels a frame instead of 10, so the hit sweep
                            // takes six samples.
                            if (powerB) {
                                shots[k].velocity = 24;
                            } else {
                                shots[k].velocity = 10;
                            }
                            // 初始化坐标
                            shots[k].x = player.x + 16;
                            shots[k].y = player.y - 16;
                            // 退出循环
                            k = SHOT_SLOTS;
                        }
                    }
                    // On the right key, keyCode is cleared only when a shot was fired. A
                    // press during cooldown stays pending and fires on a later frame.
                    game.keyCode = 0;

                }
                break;
            case -3: //left
            case 52:
                if (player.cooldown == 0) {
                    player.facing = 1;
                    if (powerA) {
                        player.cooldown = 1;
                    } else {
                        player.cooldown = 3;
                    }
                    player.pose = 1;
                    for (k = 0; k < SHOT_SLOTS; k++) {
                        // 同上
                        if (shots[k].active == 0) {
                            shots[k].active = 1;
                            shots[k].state = 0;
                            if (powerA) {
                                shots[k].skin = 1;
                            } else if (powerB) {
                                shots[k].skin = 2;
                            } else if (powerC) {
                                shots[k].skin = 3;
                            } else {
                                shots[k].skin = 0;
                            }

                            if (powerB) {
                                shots[k].velocity = -24;
                            } else {
                                shots[k].velocity = -10;
                            }

                            shots[k].x = player.x - 16;
                            shots[k].y = player.y - 16;
                            // 退出循环
                            k = SHOT_SLOTS;
                        }
                    }
                }
                // On the left key, keyCode is cleared even during cooldown, so that press is
                // dropped.
                game.keyCode = 0;
                break;
            case -6:

                // State 109 passes the following frames to handlePauseMenu; selectedIndex and
                // cursor are set for it here.
                game.state = 109;
                game.selectedIndex = 1;
                game.cursor = 0;

                game.keyCode = 0;
                game.repaintRequested = true;
                break;
            case -7: //doPause
                //暂停

                if (game.soundEnabled == 1) {
                    game.stopController();
                    System.out.println("声音停止了");
                    // pendingPause records whether sound was playing before the pause, since
                    // soundEnabled is forced to 0 in both branches.
                    game.pendingPause = 1;
                    game.soundEnabled = 0;
                } else {
                    game.pendingPause = 0;
                    game.soundEnabled = 0;
                }

                // From the next paint call, state 4 redraws the frozen scene under the prompt
                // label.
                game.state = 4;
                game.selectedIndex = 1;

                game.keyCode = 0;
                game.repaintRequested = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the active power's icon 42 pixels above the cat, then the cat frame at pose + facing *
     * 2 (facing left with pose 1 gives frame 3), drawn through drawFrameMirrored when facing is 1.
     * In the demo it also draws the edge sprite chosen by fireAimed above the cat until
     * effectTimer runs out.
     */
    public void paintPlayer(Graphics g) {

        if (powerA) {
            game.drawFrame(g, game.arrowSprites[18], CatBubbleGame.originX + player.x, CatBubbleGame.originY + player.y - POWER_ICON_OFFSET - 2);
        } else if (powerB) {
            game.drawFrame(g, game.arrowSprites[19], CatBubbleGame.originX + player.x, CatBubbleGame.originY + player.y - POWER_ICON_OFFSET - 2);
        } else if (powerC) {
            game.drawFrame(g, game.arrowSprites[20], CatBubbleGame.originX + player.x, CatBubbleGame.originY + player.y - POWER_ICON_OFFSET - 2);
        }

        if (player.facing == 0) {
            game.drawFrame(g, game.bubbles[player.pose + player.facing * 2], CatBubbleGame.originX + player.x, CatBubbleGame.originY + player.y);
        } else {
            game.drawFrameMirrored(g, game.bubbles[player.pose + player.facing * 2], CatBubbleGame.originX + player.x, CatBubbleGame.originY + player.y);
        }
        if (game.demoMode == 1) {
            if (effectIndex >= 0) {
                game.drawFrame(g, game.edgeSprites[effectIndex], CatBubbleGame.originX + player.x, CatBubbleGame.originY + player.y - game.edgeSprites[effectIndex].height * 3);
                // Post-decrement: starting from 3, the check sees 3, 2, 1 and 0, and only on the
                // fifth call sees -1, so the sprite is drawn on five calls.
                if (effectTimer-- < 0) {
                    effectTimer = 0;
                    effectIndex = -1;
                }
            }
        }
    }

    /**
     * Counts each running power timer down by one and turns its flag off on the tick it reaches 0.
     * Example: a pickup by character 1 gives 130 ticks; a second pickup of the same item before it
     * ends adds another 130.
     */
    public void tickPowerTimers() {
        if (powerATimer > 0) {
            powerATimer--;
            if (powerATimer == 0) {
                powerA = false;
            }
        }
        if (powerBTimer > 0) {
            powerBTimer--;
            if (powerBTimer == 0) {
                powerB = false;
            }
        }
        if (powerCTimer > 0) {
            powerCTimer--;
            if (powerCTimer == 0) {
                powerC = false;
            }
        }
    }

    // 画出分数和最高分
    public void paintScore(Graphics g) {
        // 最高分不小于当前分
        if (highScore < score) {
            // highScore follows score upward while painting, so the best shown never falls below
            // the current score; penalties in updateShots lower both together when they are equal.
            highScore = score;
        }
        game.drawDigits(g, game.ropeSprites, highScore, score);
    }

    /**
     * 分数达到 60000 时触发一次
     */
    public void checkScoreMilestone() {
        // Calls game.startBlink(3) once, when score first reaches 60000 in this round.
        if (timeWarned) {
            return;
        }

        if (score >= 60000) {
            timeWarned = true;
            game.startBlink(3);
        }
    }

    // 演示画面
    public void paintDemo(Graphics g) {
        // Demo loop on game.demoState. State 1 loads only the cat, shot, monster and edge sprites,
        // since the demo frames draw no labels, pop-up or score, and then resets the round. State
        // 2 draws first and updates afterwards, the reverse of play, and fires through fireAimed
        // instead of handleInput.
        int i = 0;
        switch (game.demoState) {
            case 1: {
                System.gc();
                loadHudSprites();
                game.bubbles = new Sprite[4];
                for (i = 0; i < 4; i++) {
                    game.bubbles[i] = new Sprite();
                }
                game.loadFramesAlt(game.bubbles, 0, 0 + game.character * 14, 1, 0, false);
                game.loadFramesAlt(game.bubbles, 0, 10 + game.character * 14, 1, 1, false);
                game.loadFramesAlt(game.bubbles, 0, 0 + game.character * 14, 1, 2, true);
                game.loadFramesAlt(game.bubbles, 0, 10 + game.character * 14, 1, 3, true);

                game.catSprites = new Sprite[10];
                for (i = 0; i < 10; i++) {
                    game.catSprites[i] = new Sprite();
                }

                game.loadFramesAlt(game.catSprites, 6, 0, 1, 0, false);
                game.loadFramesAlt(game.catSprites, 6, 3, 1, 1, false);
                game.loadFramesAlt(game.catSprites, 6, 1, 1, 2, false);
                game.loadFramesAlt(game.catSprites, 6, 4, 1, 3, false);
                game.loadFramesAlt(game.catSprites, 6, 21, 1, 4, false);
                game.loadFramesAlt(game.catSprites, 6, 22, 1, 5, false);
                game.loadFramesAlt(game.catSprites, 6, 2, 1, 6, false);
                game.loadFramesAlt(game.catSprites, 6, 5, 1, 7, false);
                game.loadFramesAlt(game.catSprites, 6, 19, 2, 8, false);

                game.arrowSprites = new Sprite[21];
                for (i = 0; i < 21; i++) {
                    game.arrowSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.arrowSprites, 3, 5, 3, 0, false);
                game.loadFramesAlt(game.arrowSprites, 3, 5, 3, 3, true);
                game.loadFramesAlt(game.arrowSprites, 12, 1, 1, 6, false);
                game.loadFramesAlt(game.arrowSprites, 6, 19, 2, 15, false);
                game.loadFramesAlt(game.arrowSprites, 26, 9, 1, 17, false);
                game.loadFramesAlt(game.arrowSprites, 12, 0, 1, 18, false);
                game.loadFramesAlt(game.arrowSprites, 12, 5, 1, 19, false);
                game.loadFramesAlt(game.arrowSprites, 12, 6, 1, 20, false);
                game.edgeSprites = new Sprite[2];
                for (i = 0; i < 2; i++) {
                    game.edgeSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.edgeSprites, 22, 8, 1, 0, false);
                game.loadFramesAlt(game.edgeSprites, 22, 10, 1, 1, false);
                // The two edge sprites keep different pivotX values (full width and 0).
                game.edgeSprites[0].pivotX = game.edgeSprites[0].width;
                game.edgeSprites[0].pivotY = 0;
                game.edgeSprites[1].pivotX = 0;
                game.edgeSprites[1].pivotY = 0;
                game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                // As in play, initGame runs after loadHudSprites and the sprite loads; effectIndex
                // -1 then starts the demo with no edge sprite.
                initGame();
                System.gc();
                this.effectIndex = -1;
                effectTimer = 0;
                game.demoState = 2;
            }
            // No break above: demoState 1 falls through into case 2, so the demo draws and moves
            // in the same call that finishes loading.
            case 2: {
                // Same single redraw of the background on request as in play.
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }
                paintShots(g);
                paintMonsters(g);
                paintPlayer(g);
                // The updates come after drawing, so each drawn frame shows the positions from the
                // previous call.
                updateShots();

                updateMonsters();
                fireAimed();

                break;

            }
            default:
                break;
        }
    }

    // 演示模式下左右交替出怪
    public void spawnPattern() {
        // Demo spawning: monsters alternate sides every 15 frames. patternStep flips between 0
        // and 1 inside the current pattern.
        if (spawnCooldown > 0) {
            // A cooldown of 15 means 15 calls without a spawn, so monsters appear 16 calls apart
            // when a slot is free.
            spawnCooldown--;
        } else {
            // Unlike updateSpawns, this search starts at slot 0 every time; slotCursor is only
            // recorded.
            for (int i = 0; i < MONSTER_SLOTS; i++) {

                if (monsters[i].active == 0) {

                    slotCursor = i;
                    monsters[i].active = 1;
                    // With waveLevel 0, as initGame sets it, both steps of pattern row 0 give
                    // speed 4.
                    monsters[i].speed = patternTable[waveLevel][patternStep][1];
                    monsters[i].vertSpeed = 0;
                    monsters[i].dir = nextSpawnDir;
                    monsters[i].y = player.y;
                    if (monsters[i].dir == 0) {

                        monsters[i].kind = 0;
                        monsters[i].x = 0;
                    } else {

                        monsters[i].kind = 1;
                        monsters[i].x = game.boardWidth;
                    }
                    monsters[i].frame = 0;
                    lastSpawnDir = nextSpawnDir;
                    // Each spawn rearms the aimed shot for 10 frames later, aimed toward this
                    // monster's side.
                    shotCountdown = 10;
                    //轮流左右出怪
                    nextSpawnDir = (nextSpawnDir == 0) ? 1 : 0;
                    // patternStep is incremented and then reduced modulo 2, giving 0, 1, 0, 1 and
                    // so on.
                    patternStep = ++patternStep % 2;
                    spawnCooldown = 15;
                    i = MONSTER_SLOTS;
                }

            }

        }
    }

    /**
     * Demo counterpart of handleInput: it keeps the same pose reset and cooldown count, and fires
     * one plain shot toward the side of the latest spawn.
     */
    public void fireAimed() {
        if (player.pose == 1) {
            player.pose = 0;
        }
        if (player.cooldown > 0) {
            player.cooldown--;
        }

        // shotCountdown keeps falling below 0 after a shot, so it reaches 0 again only after the
        // next spawn resets it to 10.
        shotCountdown--;
        if (player.cooldown != 0) {
            return;
        }
        // The demo shot fires only on the exact frame shotCountdown reaches 0. If the cooldown is
        // still running then, that shot is skipped until the next spawn.
        if (shotCountdown != 0) {
            return;
        }
        player.cooldown = 3;
        player.pose = 1;
        for (int i = 0; i < SHOT_SLOTS; i++) {
            if (shots[i].active == 0) {
                shots[i].active = 1;
                shots[i].state = 0;
                shots[i].skin = 0;
                //发射的方向和目标
                if (lastSpawnDir == 0) {

                    player.facing = 1;
                    shots[i].velocity = -10;
                    shots[i].x = player.x - 16;
                    effectIndex = 0;
                } else {
                    player.facing = 0;
                    shots[i].velocity = 10;
                    shots[i].x = player.x + 16;
                    effectIndex = 1;
                }
                // effectTimer 3 keeps the edge sprite up for five paintPlayer calls.
                effectTimer = 3;
                shots[i].y = player.y - 16;
                i = SHOT_SLOTS;
            }
        }
    }

    //release intro sprites。
    public void releaseIntroSprites() {
        // Used when the demo ends: it frees the demo objects and the sprite sets loaded in
        // paintDemo.
        for (int i = 0; i < SHOT_SLOTS; i++) {
            shots[i] = null;
        }
        for (int i = 0; i < MONSTER_SLOTS; i++) {
            monsters[i] = null;
        }
        for (int i = 0; i < MAX_EFFECTS; i++) {
            scoreLabels[i] = null;
        }
        scoreLabels = null;
        player = null;
        shots = null;
        monsters = null;
        // Only the four sprite sets paintDemo loaded are cleared here; loadHudSprites already
        // cleared its bar sprites.
        game.clearFrames(game.bubbles, 0, 0, 4);
        game.clearFrames(game.catSprites, 0, 0, 10);
        game.clearFrames(game.arrowSprites, 0, 0, 21);
        game.clearFrames(game.edgeSprites, 0, 0, 2);
    }

}
