/*
 * Runs one round of a slot-based tapping game, plus a self-playing demo, on a MIDP Graphics
 * target. renderScreen switches on game.state. State 1 loads sprites and resets, and state 2 plays
 * a short intro. State 3 draws all layers and then steps input, courier, enemies, effects, bonus,
 * coins and the score check, while 4, 109 and 8 handle quit, pause and saving. A courier delivers
 * enemies into six slots laid out by drawBackground; the player's cursor attacks them, and an
 * expired enemy timer ends the round. resetState creates the shared objects and resetScene or
 * releaseResources null them, so draw and update calls must fall between.
 */
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;

class BattleScene {

    // --- fields ---
    CatBubbleGame game;
    /**
     * Counts rendered frames. In the intro it runs to 26 and is then zeroed, so during play it
     * measures frames since play began; spawnBonus uses that for its 100-frame wait and drawPlayer
     * uses it to alternate the boost overlay.
     */
    public int frameCounter;
    public int score;
    public int highScore;
    public int difficulty;
    /**
     * One less than the number of consecutive quick kills, where a quick kill has more than half
     * the time limit left. -1 means no run, so the first quick kill only brings it to 0 and the
     * second is the first to earn a popup and extra points.
     */
    public int streak;
    /**
     * Last streak value reached, kept for the badge after streak itself falls back to -1.
     */
    public int lastStreak;
    /**
     * Badge anchor computed in drawBackground; drawStreakBadge draws at popupY minus
     * streakPopupTimer, so the badge climbs as the timer grows.
     */
    public int popupY;
    public int popupX;
    /**
     * Set when the streak reaches a multiple of 10; the next spawnEnemy turns its enemy into type
     * 0 and clears this flag.
     */
    public boolean bonusReady;
    public int streakPopupTimer;
    /**
     * The rectangle clipX, clipY, clipWidth, clipHeight is the board minus the top bar, set in
     * drawBackground and applied by drawBonus and drawCoinDrops.
     */
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int clipX;
    /**
     * Coins caught this round; saveResult copies it to game.score.
     */
    public int coinsCaught;
    /**
     * Kills of normal enemies this round; together with lastKillCheck it drives updateDifficulty.
     */
    public int killCount;
    /**
     * Set by checkVictory once the score reaches 60000, so the blink starts only on the first such
     * frame.
     */
    public boolean bonusAwarded;
    /**
     * Demo only: 1 after an automatic hit and -1 otherwise; drawPlayer bobs the demo marker while
     * it is positive.
     */
    public int recoil;

    public int lastKillCheck;
    public int lastSpawnScore;
    /**
     * Demo only: set when the courier leaves, it makes updatePlayerState step the cursor one slot
     * per frame until an attack starts.
     */
    public int pendingAdvance;
    /**
     * Demo only: index into spawnSlots, cycling 0, 1, 2.
     */
    public int spawnIndex;
    /**
     * True for the boost period after the bonus is destroyed; it doubles hit damage and blocks new
     * bonus drops.
     */
    public boolean boosted;
    public int boostTimer;
    public Sprite[] coinFrames = null;

    /**
     * These constants step by 4 from 0 to 16 and end at 17. Enemy type values in this class (0, 4,
     * 8, 12, 16) use the same spacing, and type / 4 indexes the per-type tables below.
     */
    public static final int SLOT_A = 0;
    public static final int SLOT_B = SLOT_A + 4;
    public static final int SLOT_C = SLOT_B + 4;
    public static final int SLOT_D = SLOT_C + 4;
    public static final int SLOT_E = SLOT_D + 4;
    public static final int SLOT_F = SLOT_E + 1;

    /**
     * Indexed by type / 4. Type 0 has 80 hp and 250 points, type 4 has 120 and 120, type 8 has 80
     * and 70, and type 12 has 40 and 20. Only types up to 12 are looked up, and the bonus (type
     * 16) sets its hp directly.
     */
    public static final int[] maxHealthByType = new int[]{80, 120, 80, 40};
    public static final int[] pointsByType = new int[]{250, 120, 70, 20};

    public static final int maxEnemies = 6;
    /**
     * Per-type spawn delays read by updateCourier after a delivery, one min and max pair per
     * difficulty band. A is used for type 0, B for type 4, C for type 8 and D for type 12; only
     * indices 0 to 4 are read.
     */
    public static final int[] delayMinA = {6, 6, 10, 16, 16, 8};
    public static final int[] delayMaxA = {11, 15, 17, 21, 21, 33};
    public static final int[] delayMinB = {10, 10, 10, 8, 5};
    public static final int[] delayMaxB = {22, 22, 22, 20, 15};
    public static final int[] delayMinC = {8, 8, 8, 5, 5};
    public static final int[] delayMaxC = {20, 20, 17, 18, 18};
    public static final int[] delayMinD = {5, 5, 5, 5, 5};
    public static final int[] delayMaxD = {20, 15, 10, 10, 10};
    /**
     * Cap on enemies in play per wave. spawnEnemy indexes it with wave 0 to 4, and trySpawnSlot
     * uses entry 0, so the demo keeps at most two.
     */
    public static final int[] maxActivePerWave = {2, 3, 3, 4, 4, 4};
    /**
     * Starting timer for spawned enemies, lowered by one per updateEnemies call. A kill with more
     * than half of it left (over 65) extends the streak, and drawEnemies scales its 46-pixel bar
     * by this value.
     */
    public static final int enemyTimeLimit = 130;

    /**
     * Counts play frames in state 3 and frames in the demo; spawn timing compares it against
     * lastSpawnTick plus nextSpawnDelay.
     */
    public long tick;
    public long lastSpawnTick;
    public long nextSpawnDelay;

    /**
     * Slot centres from drawBackground: row 0 holds x and row 1 holds y, for slots 0 to 2 on the
     * top row and 3 to 5 below.
     */
    public int[][] slotPositions = null;
    public int spareCount;

    /**
     * One entry per slot, indexed by slot number. State 0 is free, state 1 is reserved while the
     * courier flies in or the bonus falls, and state 2 or above is on the board and can be hit or
     * expire.
     */
    public Enemy2[] enemies = null;
    /**
     * Motion of the falling bonus; its hittable part is enemies[bonus.slot] with type 16. State 0
     * is idle, 1 is falling and 2 is landed.
     */
    public Enemy2 bonus = null;
    /**
     * Falling coins, state 0 idle and 1 falling. A coin never becomes an enemy and is collected
     * only by the catch test in updateCoinDrops.
     */
    public Enemy2[] coinDrops = null;
    public static final int coinDropCount = 2;

    /**
     * Counts courier-delivered enemies from spawn until kill; the bonus is not counted. Because
     * spawnEnemy only spawns below the cap of 4, and the bonus holds at most one more slot, two of
     * the six slots stay free for the random slot searches.
     */
    public int activeEnemyCount = 0;
    public PlayerState player = null;
    /**
     * The delivery carrier. selected holds the target slot and speed is a fifth of the starting
     * flight distance.
     */
    public PlayerState courier = null;

    public int phase;
    public int spawnedCount;

    /**
     * Demo spawn order: the bottom-row slots, taken in turn.
     */
    public static final int[] spawnSlots = {3, 4, 5};

    // --- methods ---

    public BattleScene(CatBubbleGame game) {
        this.game = game;
    }

    /**
     * Draws and advances the round for one frame according to game.state. Layers are always drawn
     * before updates, so a change made by an update appears on the following frame.
     */
    public void renderScreen(Graphics g) {
        switch (game.state) {
            // State 1 runs once: it builds the static board, loads the sprite packs this round
            // needs and resets all round state. It then falls through into state 2, so the first
            // intro frame is drawn in the same call.
            case 1:
                System.gc();
                drawBackground();
                game.bubbles = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    game.bubbles[i] = new Sprite();
                }

                // bubbles[0] is the idle pose and bubbles[1] to bubbles[3] are the attack frames,
                // with the start frame moving by 14 per character. bubbles[4] and bubbles[5] are
                // the courier, drawn by drawCourier.
                game.loadFramesAlt(game.bubbles, 0, 0 + game.character * 14, 1, 0, false);
                game.loadFramesAlt(game.bubbles, 0, 11 + game.character * 14, 3, 1, false);
                game.loadFramesAlt(game.bubbles, 3, 8, 1, 4, false);
                game.loadFramesAlt(game.bubbles, 3, 8, 1, 5, true);

                // ballSprites2 holds every frame of pack 24. This class uses the enemy damage
                // frames by type, frame 16 for the bonus, 17 for the coin's height, 18 and 19 for
                // the boost overlay, and 20 and 21 for the timer bar.
                game.ballSprites2 = new Sprite[game.packFrameCounts[24]];
                for (int i = 0; i < game.packFrameCounts[24]; ++i) {
                    game.ballSprites2[i] = new Sprite();
                }
                game.loadFramesAlt(game.ballSprites2, 24, 0, game.packFrameCounts[24], 0, false);
                game.flagSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    game.flagSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.flagSprites, 8, 0, 1, 0, false);

                game.bonusDigits = new Sprite[game.packFrameCounts[10]];
                for (int i = 0; i < game.packFrameCounts[10]; i++) {
                    game.bonusDigits[i] = new Sprite();
                }
                game.loadFrames(game.bonusDigits, 10, 0, game.packFrameCounts[10]);

                game.ropeSprites = new Sprite[10];
                for (int i = 0; i < 10; i++) {
                    game.ropeSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.ropeSprites, 27, 10, 10, 0, false);

                // coinFrames belong to this scene, not the game; updateCoinDrops uses the size of
                // frame 0 as the catch box.
                coinFrames = new Sprite[2];
                for (int i = 0; i < 2; i++) {
                    coinFrames[i] = new Sprite();
                }
                game.loadFramesAlt(coinFrames, 26, 9, 2, 0, false);

                game.eggSprites = new Sprite[7];
                for (int i = 0; i < 7; i++) {
                    game.eggSprites[i] = new Sprite();
                }
                game.loadFrames(game.eggSprites, 34, 0, 7);

                game.doorSprites = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    game.doorSprites[i] = new Sprite();
                }
                game.loadFramesAlt(game.doorSprites, 22, 12, 3, 0, false);
                game.initStart();
                System.gc();
                game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                // resetState creates the enemy, bonus, coin, player and courier objects that the
                // state 2 draws, reached by the fall-through, read immediately.
                resetState();
                game.playSound(0, 0);
                game.state = 2;
            // Intro: frameCounter counts 1 to 26 from the reset, so the centre overlay shows for
            // 26 calls before play starts with frameCounter back at 0.
            case 2:
                frameCounter++;
                // When redrawFlag equals 1048575 the whole background image is drawn again before
                // the layers, and the flag is cleared so this happens once per request.
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawDoors(g);
                drawStreakBadge(g);
                drawPlayer(g);
                drawCourier(g);
                drawScore(g);
                drawEnemies(g);
                drawCollectEffect(g);
                drawBonus(g);
                drawCoinDrops(g);
                game.drawBlink(g, 2);
                game.drawFrame(g, game.extraSprites[2], CatBubbleGame.originX + CatBubbleGame.boardWidth / 2,
                        CatBubbleGame.originY + CatBubbleGame.viewHeight / 2);
                if (frameCounter > 25) {
                    frameCounter = 0;
                    game.state = 3;
                    game.playSound(0, 0);
                }
                break;

            // Play. Drawing comes first, so a hit or spawn from this frame's updates shows on the
            // next frame; the attack animation relies on this, since drawPlayer advances
            // player.frame before handleKeys checks it.
            case 3:
                frameCounter++;
                tick++;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawDoors(g);
                drawStreakBadge(g);
                drawPlayer(g);
                drawCourier(g);
                drawScore(g);
                drawEnemies(g);
                drawCollectEffect(g);
                drawBonus(g);
                drawCoinDrops(g);
                game.drawBlink(g, 2);
                // While game.blinkState is nonzero the board is still drawn, but input, movement,
                // enemy timers and spawns do not advance. tick keeps counting, so spawn delays
                // still elapse during a blink.
                if (game.blinkState == 0) {
                    updateStreakPopup();
                    // handleKeys sets repaintRequested when it opens the pause menu or the quit
                    // prompt; key handling is skipped for any frame that starts with it set, and
                    // it is cleared after every play frame.
                    if (!game.repaintRequested) {
                        handleKeys();
                    }
                    // Order matters: updateCourier may spawn or activate an enemy before
                    // updateEnemies reads hp and timers in the same frame.
                    updateCourier();
                    updateEnemies();
                    updateCollectEffect();
                    spawnBonus();
                    updateCoinDrops();
                    checkVictory();
                }
                game.repaintRequested = false;
                break;

            // Quit prompt: the board is drawn as it stands with a prompt label over it, and no
            // updates run here.
            case 4:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawDoors(g);
                drawStreakBadge(g);
                drawPlayer(g);
                drawCourier(g);
                drawScore(g);
                drawEnemies(g);
                drawCollectEffect(g);
                drawBonus(g);
                drawCoinDrops(g);
                game.drawLabel(g, "要结束游戏吗?^(保存并退出)", (byte) 3, (byte) 8);
                break;

            // State 8, set when an enemy timer runs out, saves the result and leaves through
            // game.restart.
            case 8:
                saveResult();
                game.restart((byte) 50);
                break;

            // Pause: the board is drawn without updates and game.handlePauseMenu takes over.
            // handleKeys enters this state with selectedIndex 1 and cursor 0.
            case 109:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }
                game.drawBackground(g, game.background);
                drawDoors(g);
                drawStreakBadge(g);
                drawPlayer(g);
                drawCourier(g);
                drawScore(g);
                drawEnemies(g);
                drawCollectEffect(g);
                drawBonus(g);
                drawCoinDrops(g);
                game.handlePauseMenu((byte) 3);
                break;
        }

        // After any state, the game's clip tracking is reset to the full screen.
        game.clipX = 0;
        game.clipY = 0;
        game.lastWidth = CatBubbleGame.screenWidth;
        game.lastHeight = CatBubbleGame.screenHeight;
    }

    /**
     * Tears down the round. Pending game work is cleared, the board is drawn a last time into
     * screenGraphics, then the per-round objects are nulled and the packs loaded in state 1 are
     * released. The draws must come before the nulling, because each draw method dereferences
     * enemies, bonus, coinDrops, player or courier.
     */
    public void resetScene() {
        game.clearPending();
        drawDoors(game.screenGraphics);
        drawStreakBadge(game.screenGraphics);
        drawPlayer(game.screenGraphics);
        drawCourier(game.screenGraphics);
        drawScore(game.screenGraphics);
        drawEnemies(game.screenGraphics);
        drawCollectEffect(game.screenGraphics);
        drawBonus(game.screenGraphics);
        drawCoinDrops(game.screenGraphics);
        for (int i = 0; i < maxEnemies; i++) {
            enemies[i] = null;
        }
        for (int i = 0; i < coinDropCount; i++) {
            coinDrops[i] = null;
        }
        slotPositions = null;
        player = null;
        courier = null;
        enemies = null;
        bonus = null;
        coinDrops = null;
        game.resetStart();
        // The packs that drawBackground loaded were already released at the end of that method, so
        // only the state 1 loads are cleared here.
        game.clearFrames(game.bubbles, 0, 0, 6);
        game.clearFrames(game.ballSprites2, 0, 0, game.packFrameCounts[24]);
        game.clearFrames(game.flagSprites, 0, 0, 1);
        game.clearFrames(game.bonusDigits, 0, 0, game.packFrameCounts[10]);
        game.clearFrames(game.ropeSprites, 0, 0, 10);
        game.clearFrames(coinFrames, 0, 0, 2);
        game.clearFrames(game.eggSprites, 0, 0, 7);
        game.clearFrames(game.doorSprites, 0, 0, 3);
        System.gc();
    }

    /**
     * Saves the finished round: records the score with the current month and day, stores
     * coinsCaught, then tears down the scene.
     */
    public void saveResult() {
        Calendar cal = Calendar.getInstance();
        // cells[gameIndex][0] is read as the stored entry to compare with. Its key becomes
        // recordCharacter, raised to 0 if negative, and its score becomes recordScore.
        game.recordCharacter = game.cells[game.gameIndex][0].entryKey;
        if (game.recordCharacter < 0) {
            game.recordCharacter = 0;
        }
        game.recordScore = game.cells[game.gameIndex][0].entryScore;
        game.roundScore = score;
        game.roundCharacter = game.character;
        // newRecord 0 means the round did not beat the stored count; 1 means it matched or beat
        // it.
        if (score < game.recordScore) {
            game.newRecord = 0;
        } else {
            game.newRecord = 1;
        }
        // Calendar.MONTH is zero-based, so 1 is added to pass months as 1 to 12.
        game.insertScore(game.gameIndex, game.roundCharacter, game.roundScore, cal.get(Calendar.MONTH) + 1,
                cal.get(Calendar.DAY_OF_MONTH));
        // game.score receives the coin count, not the round score; the round score travels in
        // roundScore.
        game.score = coinsCaught;
        game.save();
        // resetScene leaves the final board drawn in screenGraphics, and the result panel is drawn
        // over it afterwards.
        resetScene();
        game.drawResultPanel(game.screenGraphics, game.newRecord, game.gameIndex);
    }

    /**
     * Paints the static board into game.screenGraphics once per round and derives from the sprite
     * sizes the slot centres, badge anchor and drop-in clip used for the whole round. The packs it
     * loads are released at its end, so per-frame drawing must not use boxSprites, boxSprites2 or
     * playerSprite.
     */
    public void drawBackground() {
        game.boxSprites2 = new Sprite[game.packFrameCounts[23]];
        for (int i = 0; i < game.packFrameCounts[23]; i++) {
            game.boxSprites2[i] = new Sprite();
        }
        game.loadFrames(game.boxSprites2, 23, 0, game.packFrameCounts[23]);
        game.boxSprites = new Sprite[5];
        for (int i = 0; i < 5; i++) {
            game.boxSprites[i] = new Sprite();
        }
        game.loadFramesAlt(game.boxSprites, 13, 7, 5, 0, false);
        game.playerSprite = new Sprite();
        game.loadFrame(game.playerSprite, 13);
        game.screenGraphics.setColor(0x232323);
        game.screenGraphics.fillRect(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        game.screenGraphics.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth,
                CatBubbleGame.viewHeight);
        // The upper half of the view is tiled with frame 0. One extra column and one extra row
        // cover any remainder, and the clip set just above trims the overflow.
        int tilesX = CatBubbleGame.boardWidth / game.boxSprites2[0].width + 1;
        int tilesY = CatBubbleGame.viewHeight / 2 / game.boxSprites2[0].height + 1;
        for (int i = 0; i < tilesY; i++) {
            for (int j = 0; j < tilesX; j++) {
                game.drawFrame(game.screenGraphics, game.boxSprites2[0],
                        CatBubbleGame.originX + j * game.boxSprites2[0].width,
                        CatBubbleGame.originY + i * game.boxSprites2[0].height);
            }
        }

        // baseY, measured from originY, is where the upper tiling ends; the lower strip runs from
        // there to boardBottom.
        int baseY = tilesY * game.boxSprites2[0].height;
        int stripW = CatBubbleGame.boardWidth / game.boxSprites2[2].width + 1;
        int stripH = (CatBubbleGame.boardBottom - baseY) / game.boxSprites2[2].height;
        for (int i = 0; i < stripH; i++) {
            for (int j = 0; j < stripW; j++) {
                int tile = 0;
                // Rows are shaded from both edges inward: the outer rows use frame 2, the next
                // rows 3, the next rows 4 and all middle rows 5. Six rows therefore give 2, 3, 4,
                // 4, 3, 2.
                if (i == 0 || i == stripH - 1) {
                    tile = 2;
                } else if (i == 1 || i == stripH - 2) {
                    tile = 3;
                } else if (i == 2 || i == stripH - 3) {
                    tile = 4;
                } else {
                    tile = 5;
                }
                game.drawFrame(game.screenGraphics, game.boxSprites2[tile],
                        CatBubbleGame.originX + j * game.boxSprites2[3].width,
                        CatBubbleGame.originY + baseY + i * game.boxSprites2[3].height);
            }
        }

        // Two copies of frame 1 sit on the seam, centred a quarter and three quarters of the way
        // across the board.
        int ox = CatBubbleGame.originX + CatBubbleGame.boardWidth / 4 - game.boxSprites2[1].width / 2;
        int oy = CatBubbleGame.originY + baseY - game.boxSprites2[1].height;
        for (int i = 0; i < 2; i++) {
            game.drawFrame(game.screenGraphics, game.boxSprites2[1], ox, oy);
            ox += CatBubbleGame.boardWidth / 2;
        }
        // Slots form a 3 by 2 grid over the area below baseY. With a board 240 wide, w is 80 and
        // the x centres are originX plus 40, 120 and 200; the rows sit half a row height and one
        // and a half row heights below baseY.
        slotPositions = new int[2][6];
        int h = (CatBubbleGame.viewHeight - baseY) / 2;
        int w = CatBubbleGame.boardWidth / 3;
        for (int i = 0; i < 6; ++i) {
            slotPositions[0][i] = CatBubbleGame.originX + w / 2 + (i % 3) * w;
            slotPositions[1][i] = CatBubbleGame.originY + baseY + h / 2 + (i / 3) * h;
            game.drawFrame(game.screenGraphics, game.boxSprites2[6], slotPositions[0][i], slotPositions[1][i]);
        }
        int barX = CatBubbleGame.originX;
        // The top bar is a left cap, barCount + 1 middle pieces and a right cap pinned to the
        // screen's right edge. The extra middle piece covers what the integer division drops, and
        // the right cap overlaps any excess.
        int barCount = (CatBubbleGame.screenWidth - game.boxSprites[0].width - game.boxSprites[2].width)
                / game.boxSprites[1].width;
        game.drawFrame(game.screenGraphics, game.boxSprites[0], barX, CatBubbleGame.originY);
        int x = barX + game.boxSprites[0].width;
        for (int i = 0; i < barCount + 1; i++) {
            game.drawFrame(game.screenGraphics, game.boxSprites[1], x, CatBubbleGame.originY);
            x += game.boxSprites[1].width;
        }
        game.drawFrame(game.screenGraphics, game.boxSprites[2], CatBubbleGame.screenWidth - game.boxSprites[2].width,
                CatBubbleGame.originY);
        if (game.demoMode == 0) {
            game.drawFrame(game.screenGraphics, game.boxSprites[3], CatBubbleGame.originX + 10,
                    CatBubbleGame.originY + 3);
            game.drawFrame(game.screenGraphics, game.boxSprites[4], CatBubbleGame.originX + 102,
                    CatBubbleGame.originY + 3);
        }

        // The badge anchor is derived from playerSprite here because that sprite is released a few
        // steps below.
        popupX = CatBubbleGame.originX + 110 + game.playerSprite.width / 2;
        popupY = CatBubbleGame.originY + 3 + game.playerSprite.height + 5;

        // The clip is reset to the full screen so later drawing on screenGraphics is not trimmed
        // to the board.
        game.screenGraphics.setClip(0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
        clipX = CatBubbleGame.originX;
        // The drop-in clip starts below the top bar, so falling bonus and coin sprites are
        // hidden behind it.
        clipY = CatBubbleGame.originY + game.boxSprites[0].height;
        clipWidth = CatBubbleGame.boardWidth;
        clipHeight = CatBubbleGame.viewHeight - game.boxSprites[0].height;
        // The clip fields above read boxSprites[0].height, so they must be set before these
        // releases.
        game.clearFrames(game.boxSprites2, 23, 0, game.packFrameCounts[23]);
        game.clearFrames(game.boxSprites, 0, 0, 5);
        game.releaseFrame(game.playerSprite, 13);
    }

    /**
     * Starts a fresh round. It zeroes scores, streaks, timers and spawn bookkeeping, creates new
     * enemy, bonus, coin, player and courier objects, and clears the game's collect-effect fields.
     * game.cells[game.gameIndex] must exist here because highScore is read from it.
     */
    public void resetState() {
        frameCounter = 0;
        score = 0;
        // highScore starts from the stored count for this point, so drawScore shows the
        // larger of that and the live score.
        highScore = game.cells[game.gameIndex][0].entryScore;
        difficulty = 0;
        // Starting at -1 rather than 0 means the first quick kill only starts a run; see
        // updateEnemies.
        lastStreak = -1;
        streak = -1;
        streakPopupTimer = 0;
        bonusReady = false;
        player = new PlayerState();
        courier = new PlayerState();
        boosted = false;
        boostTimer = 0;
        enemies = new Enemy2[maxEnemies];
        for (int i = 0; i < maxEnemies; i++) {
            enemies[i] = new Enemy2();
        }
        bonus = new Enemy2();
        coinDrops = new Enemy2[coinDropCount];
        for (int i = 0; i < coinDropCount; i++) {
            coinDrops[i] = new Enemy2();
        }
        activeEnemyCount = 0;
        player.state = 0;
        player.shape = 0;
        player.frame = 0;
        player.variant = 0;
        player.speed = 0;
        if (game.demoMode == 0) {
            player.selected = 0;
        } else {
            // With demoMode set the player starts in slot 3, the first bottom slot, instead of
            // slot 0.
            player.selected = 3;
        }
        player.posX = 0;
        player.posY = 0;
        player.targetX = 0;
        player.targetY = 0;
        courier.state = 0;
        courier.shape = 0;
        courier.frame = 0;
        courier.variant = 0;
        courier.speed = 0;
        courier.selected = 0;
        courier.posX = 0;
        courier.posY = 0;
        courier.targetX = 0;
        courier.targetY = 0;
        tick = 0;
        lastSpawnTick = 0;
        // The first delivery waits for a delay drawn from 6 to 11, the same bounds as the band-0
        // entries of delayMinA and delayMaxA.
        nextSpawnDelay = game.randomRange(6, 11);
        spareCount = 2;
        lastSpawnScore = 0;
        coinsCaught = 0;
        game.eggActive = 0;
        game.eggX = 0;
        game.eggY = 0;
        game.eggTick = 0;
        killCount = 0;
        lastKillCheck = 0;
    }

    /**
     * Reads game.keyCode once per play frame. In player state 0 the keypad moves the cursor, 5
     * starts an attack, and two other codes open the pause menu or the quit prompt. In state 1 it
     * waits for the swing to reach frame 2 and then applies damage. This method clears keyCode
     * only in state 0, so a press made during a swing is still there when the swing ends.
     */
    void handleKeys() {
        switch (player.state) {
            case 0:
                switch (game.keyCode) {
                    // 56, 50, 52, 54 and 53 are the MIDP key codes for keypad 8, 2, 4, 6 and 5,
                    // each paired with a negative code.
                    case -2:
                    case 56:
                        // 第二排下移
                        player.selected = player.selected + 3;
                        if (player.selected > 5) {
                            player.selected -= 6;
                        }
                        break;

                    case -1:
                    case 50:
                        // 第二排上移
                        player.selected = player.selected - 3;
                        if (player.selected < 0) {
                            player.selected = 6 + player.selected;
                        }
                        break;

                    case -3:
                    case 52:
                        // Moving left wraps within the row: 0 goes to 2, and 3, which first drops
                        // to 2, goes to 5.
                        player.selected = player.selected - 1;
                        if (player.selected < 0) {
                            player.selected = 2;
                        } else if (player.selected == 2) {
                            player.selected = 5;
                        }

                        break;

                    case -4:
                    case 54:
                        // Moving right also wraps within the row: 5 goes to 3, and 2, which first
                        // rises to 3, goes to 0.
                        player.selected = player.selected + 1;
                        if (player.selected > 5) {
                            player.selected = 3;
                        } else if (player.selected == 3) {
                            player.selected = 0;
                        }

                        break;

                    case -5:
                    case 53:
                        // The attack starts at frame 0. drawPlayer advances the frame, so damage
                        // lands two frames later.
                        player.state = 1;
                        player.frame = 0;
                        break;

                    case -6:
                        game.state = 109;
                        game.selectedIndex = 1;
                        game.cursor = 0;
                        game.repaintRequested = true;
                        break;

                    case -7:
                        // Quitting mutes the sound and records in pendingPause whether sound had
                        // been on, then opens the quit prompt.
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
                        game.repaintRequested = true;
                        break;
                }

                game.keyCode = 0;
                break;

            case 1:
                // By the time frame reaches 2, drawPlayer has shown attack frames 1 and 2. Damage
                // applies only if the targeted slot is live (state above 1), so a swing at an
                // empty or arriving slot does nothing. A type 12 enemy with 40 hp takes four plain
                // hits, two boosted hits, or three plain hits from character 5.
                if (player.frame >= 2) {
                    player.state = 0;

                    if (enemies[player.selected].state > 1) {
                        // While boosted the hit does 20 instead of 10, and character 5 adds 5 more on
                        // top.
                        if (boosted) {
                            enemies[player.selected].hp -= 20;
                        } else {
                            enemies[player.selected].hp -= 10;
                        }

                        if (game.character == 5) {
                            enemies[player.selected].hp -= 5;
                        }
                    }
                }
                break;
        }

        // The boost counter is checked after the post-decrement, so a timer of 50 lasts 51 calls.
        if (boosted) {
            if (boostTimer-- <= 0) {
                boosted = false;
            }
        }
    }

    /**
     * The player icon is drawn offset 15 left and 10 up from the slot centre; updateCoinDrops uses
     * the same offset for catches.
     */
    void drawPlayer(Graphics g) {
        int x = slotPositions[0][player.selected] - 15;
        int y = slotPositions[1][player.selected] - 10;
        switch (player.state) {
            case 0:
                game.drawFrame(g, game.bubbles[0], x, y);
                break;
            case 1:
                // The attack frame is chosen from player.frame, which is then incremented, so
                // successive frames show bubbles[1] and then bubbles[2]. handleKeys or
                // updatePlayerState end the swing at frame 2.
                game.drawFrame(g, game.bubbles[1 + player.frame++], x, y);
                break;
        }
        if (boosted) {
            // While boosted, overlay frames 18 and 19 alternate on even and odd values of
            // frameCounter.
            game.drawFrame(g, game.ballSprites2[18 + frameCounter % 2], x, y);
        }
        // In the demo a marker is drawn over the player, bobbing up by as much as 2 pixels while
        // recoil is positive.
        if (game.demoMode == 1) {
            if (recoil > 0) {
                game.drawFrame(g, game.edgeSprites[0], x, y - frameCounter % 3);
            } else {
                game.drawFrame(g, game.edgeSprites[0], x, y);
            }
        }
    }

    /**
     * Starts a new enemy delivery once the delay has passed and the wave limit allows; the wave is
     * chosen from difficulty in bands of 0 to 10, 11 to 30, 31 to 50, 51 to 70 and 71 and up.
     */
    void spawnEnemy() {
        // tick must exceed lastSpawnTick plus nextSpawnDelay. lastSpawnTick is reset when the
        // courier returns and on each kill, so a kill also pushes back the next delivery.
        if (tick > lastSpawnTick + nextSpawnDelay) {
            int wave = 0;
            if (difficulty >= 0 && difficulty <= 10) {
                wave = 0;
            } else if (difficulty >= 11 && difficulty <= 30) {
                wave = 1;
            } else if (difficulty >= 31 && difficulty <= 50) {
                wave = 2;
            } else if (difficulty >= 51 && difficulty <= 70) {
                wave = 3;
            } else if (difficulty >= 71) {
                wave = 4;
            }

            // The random search below always ends: the cap keeps activeEnemyCount at 3 or less
            // here, and the bonus holds at most one more slot, leaving at least two of the six
            // slots free.
            if (maxActivePerWave[wave] > activeEnemyCount) {
                int slot = game.randomRange(0, maxEnemies);
                while (enemies[slot].state != 0) {
                    slot = game.randomRange(0, maxEnemies);
                }
                // The slot is marked 1 so it is reserved, but it cannot be hit or expire until the
                // courier hands it over.
                enemies[slot].hp = 0;
                enemies[slot].timer = 0;
                enemies[slot].hitFlag = 0;
                enemies[slot].state = 1;
                // In band 1, for example, a roll below 80 gives type 12 (40 hp, 20 points) and the
                // rest type 8 (80 hp, 70 points); later bands shift toward type 4.
                int roll = game.randomRange(0, 100);
                if (difficulty >= 0 && difficulty <= 10) {
                    enemies[slot].type = 12;
                } else if (difficulty >= 11 && difficulty <= 30) {
                    if (roll < 80) {
                        enemies[slot].type = 12;
                    } else {
                        enemies[slot].type = 8;
                    }
                } else if (difficulty >= 31 && difficulty <= 50) {
                    if (roll < 60) {
                        enemies[slot].type = 12;
                    } else if (roll < 90) {
                        enemies[slot].type = 8;
                    } else {
                        enemies[slot].type = 4;
                    }
                } else if (difficulty >= 51 && difficulty <= 70) {
                    if (roll < 70) {
                        enemies[slot].type = 8;
                    } else {
                        enemies[slot].type = 4;
                    }
                } else if (difficulty >= 71) {
                    enemies[slot].type = 4;
                }
                // A pending streak reward overrides the rolled type with type 0, worth 250 points.
                if (bonusReady) {
                    enemies[slot].type = 0;
                    bonusReady = false;
                }

                enemies[slot].hp = maxHealthByType[enemies[slot].type / 4];
                enemies[slot].points = pointsByType[enemies[slot].type / 4];
                enemies[slot].timer = enemyTimeLimit;
                activeEnemyCount++;
                // Only one delivery runs at a time; courier stays busy until it has flown back off
                // screen.
                courier.state = 1;
                courier.posX = CatBubbleGame.screenWidth + game.bubbles[4].width;
                courier.posY = slotPositions[1][slot];
                courier.targetX = slotPositions[0][slot];
                courier.targetY = slotPositions[1][slot];
                courier.selected = slot;
                // speed is a fifth of the flight distance, so the courier arrives in about five
                // frames. From 300 to a target of 50 the speed is 50, and posX passes 250, 200,
                // 150, 100 and 50; it is clamped on the sixth step, when it drops below the
                // target.
                courier.speed = (courier.posX - courier.targetX) / 5;
            }
        }
    }

    /**
     * Drives the courier: state 0 waits to spawn, 1 flies in, 2 hands over the enemy, 3 flies out
     * and sets the next delay from the delivered type and difficulty band.
     */
    void updateCourier() {
        switch (courier.state) {
            case 0:
                spawnEnemy();
                break;
            case 1:
                courier.posX -= courier.speed;

                if (courier.posX < courier.targetX) {
                    courier.posX = courier.targetX;
                    courier.state = 2;
                }
                break;
            case 2:
                // The handover lasts one frame: the enemy goes live (state 2) and the courier
                // turns back toward its off-screen start.
                courier.state = 3;
                courier.targetX = CatBubbleGame.screenWidth + game.bubbles[4].width;
                enemies[courier.selected].state = 2;
                break;

            case 3:
                courier.posX += courier.speed;

                if (courier.posX > courier.targetX) {
                    courier.posX = courier.targetX;
                    courier.state = 0;
                    // The spawn delay counts from the courier's return. spawnEnemy only runs while
                    // the courier is idle, so flight time is not part of the delay.
                    lastSpawnTick = tick;
                    // The delay table follows the type just delivered: D for type 12, C for type
                    // 8, B for type 4 and A for type 0, each indexed by the same five difficulty
                    // bands as the wave.
                    if (enemies[courier.selected].type == 12) {
                        if (difficulty >= 0 && difficulty <= 10) {
                            nextSpawnDelay = game.randomRange(delayMinD[0], delayMaxD[0]);
                        } else if (difficulty >= 11 && difficulty <= 30) {
                            nextSpawnDelay = game.randomRange(delayMinD[1], delayMaxD[1]);
                        } else if (difficulty >= 31 && difficulty <= 50) {
                            nextSpawnDelay = game.randomRange(delayMinD[2], delayMaxD[2]);
                        } else if (difficulty >= 51 && difficulty <= 70) {
                            nextSpawnDelay = game.randomRange(delayMinD[3], delayMaxD[3]);
                        } else if (difficulty >= 71) {
                            nextSpawnDelay = game.randomRange(delayMinD[4], delayMaxD[4]);
                        }
                    } else if (enemies[courier.selected].type == 8) {
                        if (difficulty >= 0 && difficulty <= 10) {
                            nextSpawnDelay = game.randomRange(delayMinC[0], delayMaxC[0]);
                        } else if (difficulty >= 11 && difficulty <= 30) {
                            nextSpawnDelay = game.randomRange(delayMinC[1], delayMaxC[1]);
                        } else if (difficulty >= 31 && difficulty <= 50) {
                            nextSpawnDelay = game.randomRange(delayMinC[2], delayMaxC[2]);
                        } else if (difficulty >= 51 && difficulty <= 70) {
                            nextSpawnDelay = game.randomRange(delayMinC[3], delayMaxC[3]);
                        } else if (difficulty >= 71) {
                            nextSpawnDelay = game.randomRange(delayMinC[4], delayMaxC[4]);
                        }
                    } else if (enemies[courier.selected].type == 4) {
                        if (difficulty >= 0 && difficulty <= 10) {
                            nextSpawnDelay = game.randomRange(delayMinB[0], delayMaxB[0]);
                        } else if (difficulty >= 11 && difficulty <= 30) {
                            nextSpawnDelay = game.randomRange(delayMinB[1], delayMaxB[1]);
                        } else if (difficulty >= 31 && difficulty <= 50) {
                            nextSpawnDelay = game.randomRange(delayMinB[2], delayMaxB[2]);
                        } else if (difficulty >= 51 && difficulty <= 70) {
                            nextSpawnDelay = game.randomRange(delayMinB[3], delayMaxB[3]);
                        } else if (difficulty >= 71) {
                            nextSpawnDelay = game.randomRange(delayMinB[4], delayMaxB[4]);
                        }
                    } else if (enemies[courier.selected].type == 0) {
                        if (difficulty >= 0 && difficulty <= 10) {
                            nextSpawnDelay = game.randomRange(delayMinA[0], delayMaxA[0]);
                        } else if (difficulty >= 11 && difficulty <= 30) {
                            nextSpawnDelay = game.randomRange(delayMinA[1], delayMaxA[1]);
                        } else if (difficulty >= 31 && difficulty <= 50) {
                            nextSpawnDelay = game.randomRange(delayMinA[2], delayMaxA[2]);
                        } else if (difficulty >= 51 && difficulty <= 70) {
                            nextSpawnDelay = game.randomRange(delayMinA[3], delayMaxA[3]);
                        } else if (difficulty >= 71) {
                            nextSpawnDelay = game.randomRange(delayMinA[4], delayMaxA[4]);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The courier is drawn only while flying or handing over. The inbound states use bubbles[5]
     * through drawFrameMirrored and the return uses bubbles[4]; both are loaded from the same pack
     * frame.
     */
    void drawCourier(Graphics g) {
        switch (courier.state) {
            case 1:
            case 2:
                game.drawFrameMirrored(g, game.bubbles[5], courier.posX, courier.posY);
                break;
            case 3:
                game.drawFrame(g, game.bubbles[4], courier.posX, courier.posY);
                break;
        }
    }

    /**
     * Runs every play frame and every demo frame. First it scores kills by type and speed, then it
     * applies the time limit to enemies still alive. When a normal enemy's timer runs out,
     * game.state is set to 8, which ends the round on the next renderScreen call.
     */
    void updateEnemies() {
        for (int i = 0; i < maxEnemies; i++) {
            if (enemies[i].state > 1) {
                if (enemies[i].hp <= 0) {
                    enemies[i].state = 0;

                    // Types up to 12 are normal enemies; type 16 is the falling bonus, whose
                    // destruction boosts instead of scoring.
                    if (enemies[i].type <= 12) {
                        // A kill restarts the spawn delay count, pushing back the next delivery.
                        lastSpawnTick = tick;

                        // Base points are added before the streak bonus. updateDifficulty runs
                        // once per kill, so difficulty rises on every third kill.
                        score += enemies[i].points;
                        killCount += 1;
                        updateDifficulty();

                        // A quick kill means a timer above 65. With streak already at 2, a type 12
                        // kill makes the streak 3 and adds 20 plus 3 times 20, 80 in all. The
                        // tenth, twentieth and later multiples of ten arm bonusReady.
                        if (enemies[i].timer > enemyTimeLimit / 2) {
                            streak += 1;
                            lastStreak = streak;

                            if (streak > 0) {
                                streakPopupTimer = 1;
                                score += streak * enemies[i].points;
                                if (streak >= 10 && streak % 10 == 0) {
                                    bonusReady = true;
                                }
                            }
                        } else {
                            // A slow kill drops the streak to -1, so the next quick kill only
                            // restarts the run and earns no reward.
                            streak = -1;
                        }
                        enemies[i].points = 0;
                        // The count drops only for normal kills, which frees room under
                        // maxActivePerWave.
                        activeEnemyCount -= 1;
                    } else {
                        // Destroying the bonus frees its slot, returns the bonus object to idle so
                        // drawBonus and drawDoors stop drawing it, and starts a boost lasting 50
                        // counts.
                        enemies[i].state = 0;
                        bonus.state = 0;
                        boosted = true;
                        boostTimer = 50;
                    }
                }

                // An enemy that died this frame (state 0) no longer counts down, so a kill on its
                // last tick does not end the round.
                if (enemies[i].state > 1 && enemies[i].type <= 12) {
                    // While hitFlag is nonzero the time limit is held and duration counts down
                    // instead; when duration reaches 0 the flag clears and the timer resumes.
                    if (enemies[i].hitFlag == 0) {
                        enemies[i].timer--;
                    } else {
                        enemies[i].duration--;

                        if (enemies[i].duration <= 0) {
                            enemies[i].hitFlag = 0;
                        }
                    }

                    if (enemies[i].timer <= 0) {
                        game.state = 8;
                    }
                }
            }
        }
    }

    /**
     * Draws each live enemy with a damage frame and a vertical timer bar; the landed bonus (type
     * 16) is drawn at the bonus object's position instead.
     */
    void drawEnemies(Graphics g) {
        for (int i = 0; i < maxEnemies; i++) {
            if (enemies[i].state > 1) {
                if (enemies[i].type <= 12) {
                    // step is a quarter of full hp, so the frame offset counts quarters lost. Type
                    // 8 with 80 hp has a step of 20, and at 50 hp the offset is 30 / 20 = 1.
                    int step = maxHealthByType[enemies[i].type / 4] / 4;
                    int damageFrame = (maxHealthByType[enemies[i].type / 4] - enemies[i].hp) / step;
                    int shakeX;
                    int shakeY;
                    // shake when the timer is about to run out
                    if (enemies[i].timer < 20) {
                        shakeX = game.randomRange(0, 3) - 1;
                        shakeY = game.randomRange(0, 3) - 1;
                    } else {
                        shakeX = 0;
                        shakeY = 0;
                    }
                    game.drawFrame(g, game.ballSprites2[enemies[i].type + damageFrame], slotPositions[0][i] + shakeX,
                            slotPositions[1][i] + shakeY);
                    int barX = slotPositions[0][i] + 30;
                    int barY = slotPositions[1][i] - 35;
                    game.drawFrame(g, game.ballSprites2[20], barX, barY);
                    barX += 2;
                    barY += 2;
                    int barLength;
                    if (enemies[i].timer <= 0) {
                        barLength = 0;
                    } else {
                        // The bar is 46 pixels at a full 130-frame timer and shrinks linearly, to
                        // 23 at 65. It is drawn one pixel row at a time, upward from barY + 45.
                        barLength = enemies[i].timer * 46 / enemyTimeLimit;
                    }
                    for (int j = 0; j < barLength; j++) {
                        game.drawImageAt(g, game.ballSprites2[21], barX, barY + 45 - j);
                    }
                } else if (enemies[i].type == 16) {
                    game.drawFrame(g, game.ballSprites2[enemies[i].type], bonus.startX, bonus.curY);
                }
            }
        }
    }

    /**
     * Runs the falling bonus: waits for 100 frames, then rolls a 3 to 5 percent chance each frame
     * by difficulty band, drops it into a free slot and removes it after 30 ticks on the ground.
     */
    void spawnBonus() {
        if (frameCounter < 100) {
            return;
        }
        if (bonus.state == 0) {
            // No new bonus drops while the player is still boosted from the last one.
            if (boosted) {
                return;
            }
            int roll = game.randomRange(0, 100);
            // A roll passes only when it is at or below the band's threshold, so bands 0 and 1
            // accept rolls 0 to 3.
            if (difficulty >= 0 && difficulty <= 10 && roll > 3) {
                return;
            }
            if (difficulty >= 11 && difficulty <= 30 && roll > 3) {
                return;
            }
            if (difficulty >= 31 && difficulty <= 50 && roll > 4) {
                return;
            }
            if (difficulty >= 51 && difficulty <= 70 && roll > 4) {
                return;
            }
            if (difficulty >= 71 && roll > 5) {
                return;
            }
            // The search ends because the bonus is idle here and at most four normal enemies hold
            // slots.
            int slot = game.randomRange(0, maxEnemies);
            while (enemies[slot].state != 0) {
                slot = game.randomRange(0, maxEnemies);
            }
            // A slot under a falling coin is skipped for this frame rather than searched again.
            for (int i = 0; i < coinDropCount; i++) {
                if (coinDrops[i].state >= 1 && coinDrops[i].slot == slot) {
                    return;
                }
            }
            // State 1 reserves the slot and keeps it unhittable while falling. hp 1 means one hit
            // destroys it once landed, and timer 30 is counted down by the landed branch below
            // rather than by updateEnemies.
            enemies[slot].state = 1;
            enemies[slot].type = 16;
            enemies[slot].hp = 1;
            enemies[slot].timer = 30;
            bonus.targetX = slotPositions[0][slot];
            bonus.targetY = slotPositions[1][slot];
            bonus.startX = slotPositions[0][slot];
            // The bonus starts just above the top edge and falls 10 pixels a frame; drawBonus
            // clips it until it crosses the top bar.
            bonus.curY = -game.ballSprites2[16].height - 5;
            // duration is half the fall height; drawDoors uses it to choose the door frame as
            // the object nears its slot.
            bonus.duration = (bonus.targetY - bonus.curY) / 2;
            bonus.slot = slot;
            bonus.fallSpeed = 10;
            bonus.state = 1;
        } else if (bonus.state == 1) {
            bonus.curY += bonus.fallSpeed;
            if (bonus.curY >= bonus.targetY) {
                bonus.curY = bonus.targetY;
                bonus.state = 2;
                // Landing makes the slot hittable.
                enemies[bonus.slot].state = 2;
            }
        } else if (bonus.state == 2) {
            enemies[bonus.slot].timer--;
            if (enemies[bonus.slot].timer <= 0) {
                enemies[bonus.slot].state = 0;
                bonus.state = 0;
            }
        }
    }

    /**
     * Draws the falling or landed bonus inside the drop-in clip, then restores the board clip that
     * the other layers are drawn under.
     */
    void drawBonus(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if (bonus.state >= 1) {
            game.drawFrame(g, game.ballSprites2[16], bonus.startX, bonus.curY);
        }
        g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth,
                CatBubbleGame.viewHeight);
    }

    /**
     * Draws a door marker at the landing slot of the bonus and of each falling coin. The frame is
     * 1 minus the distance left divided by duration, floored at 0. With curY at -40 and targetY at
     * 200, duration is 120, so the door shows frame 0 until fewer than 120 pixels remain. From
     * then on it shows frame 1, also while the bonus sits landed.
     */
    void drawDoors(Graphics g) {
        if (bonus.state > 0) {
            int frame = 1 - (bonus.targetY - bonus.curY) / bonus.duration;
            if (frame < 0) {
                frame = 0;
            }
            game.drawFrame(g, game.doorSprites[frame], bonus.targetX, bonus.targetY - 5);
        }
        for (int i = 0; i < coinDropCount; i++) {
            if (coinDrops[i].state == 1) {
                int frame = 1 - (coinDrops[i].targetY - coinDrops[i].curY) / coinDrops[i].duration;
                if (frame < 0) {
                    frame = 0;
                }
                game.drawFrame(g, game.doorSprites[frame], coinDrops[i].targetX, coinDrops[i].targetY - 5);
            }
        }
    }

    /**
     * Each score gain of 70 or more since the last check gives a 50 percent chance to drop a
     * coin into a slot not used by the bonus or the other coin.
     */
    void updateCoinDrops() {
        for (int i = 0; i < coinDropCount; i++) {
            if (coinDrops[i].state == 0) {
                int other = i == 0 ? 1 : 0;
                // lastSpawnScore moves on whenever a gain of 70 is seen, even if the roll or the
                // slot check then fails. Both coins share it, so one gain can start at most one
                // coin. A score going from 0 to 85 triggers a check, and the next check needs 155.
                if (score - lastSpawnScore >= 70) {
                    lastSpawnScore = score;
                    if (game.randomRange(0, 100) >= 50) {
                        int slot = game.randomRange(0, maxEnemies);
                        // A slot that collides with the bonus or the other coin is skipped until
                        // the next gain of 70.
                        if ((bonus.state <= 0 || bonus.slot != slot)
                                && (coinDrops[other].state <= 0 || coinDrops[other].slot != slot)) {
                            coinDrops[i].targetX = slotPositions[0][slot];
                            coinDrops[i].targetY = slotPositions[1][slot];
                            coinDrops[i].startX = slotPositions[0][slot];
                            coinDrops[i].curY = -game.ballSprites2[17].height - 5;
                            coinDrops[i].duration = (coinDrops[i].targetY - coinDrops[i].curY) / 2;
                            coinDrops[i].slot = slot;
                            coinDrops[i].fallSpeed = 10;
                            coinDrops[i].state = 1;
                            coinDrops[i].timer = 0;
                        }
                    }
                }
            } else if (coinDrops[i].state == 1) {
                coinDrops[i].curY += coinDrops[i].fallSpeed;
                if (coinDrops[i].curY >= coinDrops[i].targetY) {
                    coinDrops[i].curY = coinDrops[i].targetY;
                    // A coin that reaches its slot just disappears; it only counts if caught
                    // while still falling.
                    coinDrops[i].state = 0;
                } else {
                    // The player icon sits 15 left and 10 up from the slot centre, and the coin is
                    // drawn at the centre's x. In the same slot dx is therefore always 15, which
                    // must be below the coin frame width, and the catch comes down to dy being
                    // under the coin height.
                    int dx = coinDrops[i].startX - (slotPositions[0][player.selected] - 15);
                    int dy = coinDrops[i].curY - (slotPositions[1][player.selected] - 10);
                    if (dx < 0) {
                        dx = -dx;
                    }
                    if (dy < 0) {
                        dy = -dy;
                    }
                    // caught by the player in the same slot
                    if (dx < coinFrames[0].width && dy < coinFrames[0].height
                            && coinDrops[i].slot == player.selected) {
                        coinsCaught++;
                        game.coins++;
                        coinDrops[i].state = 0;
                        // The catch starts an eight-frame effect drawn where the coin was; the
                        // game's egg fields hold its state and position.
                        game.eggActive = 1;
                        game.eggX = coinDrops[i].startX;
                        game.eggY = coinDrops[i].curY;
                        game.eggTick = 0;
                    }
                }
            }
        }
    }

    /**
     * The streak popup lasts while streakPopupTimer counts from 1 to 15; it also rises one pixel per
     * frame in drawStreakBadge.
     */
    public void updateStreakPopup() {
        if (lastStreak > 0 && streakPopupTimer > 0) {
            streakPopupTimer++;
        }

        if (streakPopupTimer > 15) {
            streakPopupTimer = 0;
        }
    }

    /**
     * Draws the falling coins inside the drop-in clip and restores the board clip afterwards.
     */
    void drawCoinDrops(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        for (int i = 0; i < coinDropCount; i++) {
            if (coinDrops[i].state == 1) {

                // coinDrops[i].timer is only set to 0 here, so the first coin frame is always
                // drawn.
                int idx = coinDrops[i].timer / 2 % 2;
                game.drawFrame(g, coinFrames[idx], coinDrops[i].startX, coinDrops[i].curY);
            }
        }
        g.setClip(CatBubbleGame.originX, CatBubbleGame.originY, CatBubbleGame.boardWidth,
                CatBubbleGame.viewHeight);
    }

    public void drawScore(Graphics g) {
        // highScore only ever rises to the live score; drawFrames gets both values.
        if (highScore < score) {
            highScore = score;
        }

        game.drawDigits(g, game.ropeSprites, highScore, score);
    }

    /**
     * Every third kill adds 2 to difficulty, which moves spawn waves, delays and bonus chances to
     * harder bands.
     */
    public void updateDifficulty() {
        // Each kill calls this once after killCount rises, so the gap reaches exactly 3.
        // Difficulty gains 2 per three kills, leaving band 0 at the 18th kill (difficulty 12),
        // band 1 at the 48th (32), band 2 at the 78th (52) and band 3 at the 108th (72).
        if (killCount - lastKillCheck == 3) {
            lastKillCheck = killCount;
            difficulty += 2;
        }
    }

    /**
     * Draws the streak count and a flag at the badge anchor, lifted by streakPopupTimer pixels, so
     * the badge rises 15 pixels over its life.
     */
    public void drawStreakBadge(Graphics g) {
        if (streakPopupTimer > 0 && lastStreak > 0) {
            game.drawNumber(g, game.bonusDigits, popupX,
                    popupY - streakPopupTimer, lastStreak, 15, 2);
            game.drawFrame(g, game.flagSprites[0], popupX,
                    popupY - streakPopupTimer);
        }
    }

    /**
     * The collect effect ends after eight frames; eggTick indexes the offset tables in
     * drawCollectEffect, so they need at least eight entries.
     */
    public void updateCollectEffect() {
        if (game.eggActive > 0) {
            game.eggTick++;
            if (game.eggTick >= 8) {
                game.eggActive = 0;
            }
        }
    }

    /**
     * This runs before updateCollectEffect within a frame, and a catch sets eggTick to 0 after
     * both, so eggTick is 0 to 7 whenever it is read here.
     */
    public void drawCollectEffect(Graphics g) {
        if (game.eggActive > 0) {
            game.drawFrame(g, game.eggSprites[CatBubbleGame.eggFrames[game.eggTick]],
                    game.eggX,
                    game.eggY + CatBubbleGame.eggRise[game.eggTick]);
        }
    }

    /**
     * Starts a blink once the score reaches 60000; bonusAwarded keeps it from restarting on later
     * frames.
     */
    public void checkVictory() {
        if (!bonusAwarded && score >= 60000) {
            bonusAwarded = true;
            game.startBlink(3);
        }
    }

    // Demo round: enemies appear in the fixed slots and the player attacks on its own.
    public void renderDemo(Graphics g) {
        switch (game.demoState) {
            // State 1 falls through to state 2 like the play setup, but loads only the player,
            // courier, enemy and marker frames; releaseResources frees these same packs.
            case 1:
                System.gc();

                drawBackground();

                game.bubbles = new Sprite[6];
                for (int i = 0; i < game.bubbles.length; i++) {
                    game.bubbles[i] = new Sprite();
                }

                game.loadFramesAlt(game.bubbles, 0, 0 + game.character * 14, 1, 0, false);
                game.loadFramesAlt(game.bubbles, 0, 11 + game.character * 14, 3, 1, false);
                game.loadFramesAlt(game.bubbles, 3, 8, 1, 4, false);
                game.loadFramesAlt(game.bubbles, 3, 8, 1, 5, true);

                game.ballSprites2 = new Sprite[game.packFrameCounts[24]];
                for (int i = 0; i < game.packFrameCounts[24]; ++i) {
                    game.ballSprites2[i] = new Sprite();
                }

                game.loadFramesAlt(game.ballSprites2, 24, 0, game.packFrameCounts[24], 0, false);

                game.edgeSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    game.edgeSprites[i] = new Sprite();
                }

                game.loadFramesAlt(game.edgeSprites, 1, 18, 1, 0, false);
                // The marker pivot uses bubbles[0].height, so bubbles must be loaded before this.
                game.edgeSprites[0].pivotX = game.edgeSprites[0].width / 2;
                game.edgeSprites[0].pivotY = game.bubbles[0].height + game.edgeSprites[0].height + game.edgeSprites[0].height / 2;

                System.gc();

                game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);

                resetState();

                // spawnIndex 0 makes slot 3 the first delivery. If demoMode is nonzero, resetState
                // also starts the player at slot 3.
                spawnIndex = 0;

                phase = 0;
                pendingAdvance = 0;
                recoil = -1;
                spawnedCount = 0;
                game.demoState = 2;
            // Each demo frame draws the player, courier and enemies, then runs the automatic
            // player, the demo courier and the shared enemy update. No background tiles, bonus,
            // coins or score are drawn.
            case 2:
                frameCounter++;
                tick++;

                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, CatBubbleGame.screenWidth, CatBubbleGame.screenHeight);
                    game.redrawFlag = 0;
                }

                drawPlayer(g);
                drawCourier(g);
                drawEnemies(g);

                updatePlayerState();
                updateDemoCourier();
                updateEnemies();
                break;
        }
    }

    /**
     * Automatic player. In state 0 it attacks when its slot holds a live enemy. Otherwise, once
     * pendingAdvance is set, it steps right one slot per frame with the same row wrap as
     * handleKeys, so from slot 3 it cycles 4, 5, 3 until it reaches the delivered enemy.
     */
    void updatePlayerState() {
        switch (player.state) {
            case 0:
                if (enemies[player.selected].state > 1) {
                    player.state = 1;
                    player.frame = 0;
                    // Clearing pendingAdvance stops the walk while attacking; the next delivery
                    // sets it again.
                    pendingAdvance = 0;
                    break;
                }
                if (pendingAdvance == 1) {
                    player.selected = player.selected + 1;

                    if (player.selected > 5) {
                        player.selected = 3;
                    } else if (player.selected == 3) {
                        player.selected = 0;
                    }
                }

                // recoil is reset here only when no attack starts, so it stays 1 across
                // back-to-back swings.
                recoil = -1;
                break;

            case 1:
                if (player.frame >= 2) {
                    player.state = 0;

                    if (enemies[player.selected].state > 1) {
                        // Demo hits are a flat 10, so a type 12 enemy falls in four swings and a
                        // type 8 enemy in eight.
                        enemies[player.selected].hp -= 10;
                        recoil = 1;
                    }
                }
                break;
        }
    }

    /**
     * Flies the courier in the same way as updateCourier, but the next delivery waits a fixed 20
     * ticks, and the return sets pendingAdvance so the player starts looking for the new enemy.
     */
    void updateDemoCourier() {
        switch (courier.state) {
            case 0:
                trySpawnSlot();
                break;

            case 1:
                courier.posX -= courier.speed;

                if (courier.posX < courier.targetX) {
                    courier.posX = courier.targetX;
                    courier.state = 2;
                }
                break;
            case 2:
                courier.state = 3;
                courier.targetX = CatBubbleGame.screenWidth + game.bubbles[4].width;
                enemies[courier.selected].state = 2;
                break;
            case 3:
                courier.posX += courier.speed;

                if (courier.posX > courier.targetX) {
                    courier.posX = courier.targetX;
                    courier.state = 0;
                    lastSpawnTick = tick;
                    nextSpawnDelay = 20L;
                    pendingAdvance = 1;
                }
                break;
        }
    }

    /**
     * Delivers the next enemy of the fixed cycle once the delay has passed and fewer than two
     * enemies are active. The type is an even split between 12 and 8. The timer is 100 instead of
     * enemyTimeLimit, so the drawn bar starts at 35 pixels and a quick kill still needs more than
     * 65 left.
     */
    void trySpawnSlot() {
        int slot;
        if ((tick > lastSpawnTick + nextSpawnDelay) && maxActivePerWave[0] > activeEnemyCount) {
            slot = spawnSlots[spawnIndex];
            enemies[slot].hp = 0;
            enemies[slot].timer = 0;
            enemies[slot].hitFlag = 0;

            enemies[slot].state = 1;
            if (game.randomRange(0, 100) < 50) {
                enemies[slot].type = 12;
            } else {
                enemies[slot].type = 8;
            }

            enemies[slot].hp = maxHealthByType[enemies[slot].type / 4];
            enemies[slot].points = pointsByType[enemies[slot].type / 4];
            enemies[slot].timer = 100;
            activeEnemyCount = activeEnemyCount + 1;
            courier.state = 1;
            courier.posX = CatBubbleGame.screenWidth + game.bubbles[4].width;
            courier.posY = slotPositions[1][slot];
            courier.targetX = slotPositions[0][slot];
            courier.targetY = slotPositions[1][slot];
            courier.selected = slot;
            courier.speed = (courier.posX - courier.targetX) / 5;
            // The pre-increment and then the modulo walk spawnIndex through 0, 1, 2, 0, taking
            // slots 3, 4 and 5 in turn.
            spawnIndex = ++spawnIndex % 3;
        }
    }

    /**
     * Teardown for the demo: nulls the per-round objects and releases the three sprite packs that
     * renderDemo loaded.
     */
    public void releaseResources() {
        for (int i = 0; i < maxEnemies; i++) {
            enemies[i] = null;
        }
        for (int i = 0; i < coinDropCount; i++) {
            coinDrops[i] = null;
        }
        slotPositions = null;
        player = null;
        courier = null;
        enemies = null;
        bonus = null;
        coinDrops = null;
        game.clearFrames(game.bubbles, 0, 0, 6);
        game.clearFrames(game.ballSprites2, 0, 0, game.packFrameCounts[24]);
        game.clearFrames(game.edgeSprites, 0, 0, 1);
    }
}
