/*
 * Runs one round of a falling-object catch game and its demo on a fixed-point board: a walker
 * patrols the bottom while objects drop from random columns, bounce off a zone above it or get
 * caught in a window beside it, and caught objects add or subtract points. paint is a state
 * machine keyed on game.state: state 1 loads sprites, draws the static frame and calls initGame,
 * then falls into the state-2 countdown, after which state 3 draws and then steps the simulation
 * each call; states 4 and 109 draw the frozen scene under a menu, and state 8 saves the result
 * through finishLevel. All positions carry 4 fractional bits and are shifted right by 4 when
 * drawn. enemies and enemyStates are parallel arrays read by the same index, and the explosion
 * state lives in the game's egg fields so drawExplosion and updateExplosion can share it.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelScreen {
    CatBubbleGame game;
    /**
     * Counts paint calls in state 2 up to the start countdown, is reset to 0 on entering state 3,
     * then grows for the rest of the round to drive spawn pacing and the speed tiers in
     * spawnEnemy.
     */
    public int frameCount;
    public static final int FRAME_STEP = 4;
    public int score;
    public int highScore;
    public boolean levelOver;

    /**
     * Counts caught objects that scored points; above 60 it moves spawnEnemy to its fastest speed
     * mix, and finishLevel copies it into game.score.
     */
    public int killCount;
    /**
     * Playfield rectangle below the top bar, set by drawBackground; drawEnemies and
     * drawProjectiles clip to it so falling objects never paint over the bar.
     */
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;

    public static final int SPRITE_COUNT = 6;
    public static final int TILE_HEIGHT = 40;
    public static final int TILE_HALF = 32;
    public static final int BAR_HEIGHT = 40;
    public static final int BAR_WIDTH = 40;
    public static final int ENEMY_SIZE = 40;
    public static final int TILE_SIZE = 32;
    public static final int ICON_SIZE = 32;
    public static final int LABEL_SIZE = 32;
    /**
     * Built by initGame; x and y are fixed point, row selects a PLAYER_FRAMES row and frame its
     * column (0 to 7).
     */
    public PlayerState player = null;
    /**
     * Rows are poses and columns the 8-step frame counter; row 2 is the walking cycle, holding
     * each pose for two frames (2,2,3,3,2,2,4,4), and values index game.bubbles.
     */
    public static int[][] PLAYER_FRAMES = new int[][]{{0, 0, 0, 0, 0, 0, 0, 0}, {1, 1, 1, 1, 1, 1, 1, 1}, {2, 2, 3, 3, 2, 2, 4, 4}};

    /**
     * Objects currently in play that can still score; raised by spawnEnemy, lowered when an object
     * is caught or falls off the bottom, and compared against spawnLimit.
     */
    public int enemyCount;
    /**
     * Cap on enemyCount, starting at 3 in initGame and raised in steps by updateEnemies as
     * frameCount grows.
     */
    public int spawnLimit;
    public static final int MAX_ENEMIES = 10;
    /**
     * A slot whose type is 0 is free for spawnEnemy; initGame fills every slot, so the arrays must
     * be sized alike because it loops over both with MAX_ENEMIES.
     */
    public Enemy[] enemies = null;
    public static final int MAX_SLOTS = 10;
    public Enemy2[] enemyStates = null;
    public Image backImage;
    public Image specialImage;

    /**
     * Row is an object's hitFlag and column its hitTimer (0 to 3), giving a catSprites index:
     * unhit objects always show frame 2, and a hit shows frame 5 for one tick and then frame 2.
     */
    public static int[][] ENEMY_FRAMES = new int[][]{{2, 2, 2, 2}, {5, 2, 2, 2}};

    public LevelScreen(CatBubbleGame game) {
        this.game = game;
    }

    /**
     * Paints the final scene once more into game.screenGraphics, then drops the object arrays and
     * every sprite set loaded in state 1; the draws must come first because they read the enemies
     * array and the sprites being cleared.
     */
    public void unloadAssets() {
        game.clearPending();
        game.resetStart();
        this.drawBasketBack(game.screenGraphics);
        this.drawEnemies(game.screenGraphics);
        this.drawProjectiles(game.screenGraphics);
        this.drawExplosion(game.screenGraphics);
        this.drawPlayer(game.screenGraphics);
        this.drawScoreBar(game.screenGraphics);

        // Slots are nulled before the arrays, so any later draw or update call without a new
        // initGame would fail on the null arrays.
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            enemies[i] = null;
            enemyStates[i] = null;
        }

        enemies = null;
        this.enemyStates = null;
        // Frame counts match what paint state 1 loaded into each set, including the pack-sized
        // sets taken from packFrameCounts.
        game.clearFrames(game.bubbles, 0, 0, 14);
        game.clearFrames(game.bombSprites, 0, 0, 2);
        game.clearFrames(game.eggSprites, 0, 0, 7);
        game.clearFrames(game.bombSprites2, 0, 0, game.packFrameCounts[2]);
        game.clearFrames(game.lineSprites, 0, 0, 1);
        game.clearFrames(game.catSprites, 0, 0, game.packFrameCounts[6]);
        game.clearFrames(game.ropeSprites, 0, 0, 10);
        System.gc();
    }

    /**
     * Records the round: copies the column-0 entry's character and score for the result panel,
     * inserts this round with the current date, saves, releases assets and draws the result panel,
     * in that order so the panel is drawn after the sprites are freed.
     */
    public void finishLevel() {
        Calendar rightNow = Calendar.getInstance();
        // A negative stored key is clamped to 0 so the result panel gets a usable character index.
        game.recordCharacter = game.cells[game.gameIndex][0].entryKey;
        if (game.recordCharacter < 0) {
            game.recordCharacter = 0;
        }

        game.recordScore = game.cells[game.gameIndex][0].entryScore;
        game.roundScore = score;
        game.roundCharacter = game.character;
        // newRecord 0 is chosen when this score is below the stored count, 1 when it matches or
        // beats it.
        if (score < game.recordScore) {
            game.newRecord = 0;
        } else {
            game.newRecord = 1;
        }

        // Calendar.MONTH counts from 0, hence the +1; the day of month is passed as is.
        game.insertScore(game.gameIndex, game.roundCharacter, game.roundScore, rightNow.get(Calendar.MONTH) + 1, rightNow.get(Calendar.DATE));
        game.score = killCount;
        game.save();
        this.unloadAssets();
        game.drawResultPanel(game.screenGraphics, game.newRecord, game.gameIndex);
    }

    /**
     * Loads the top-bar and line sprites, paints the static backdrop into game.screenGraphics,
     * records the playfield clip and releases those sprites again, since what they drew stays in
     * the off-screen image.
     */
    public void drawBackground() {
        game.lineSprites = new Sprite[1];
        game.lineSprites[0] = new Sprite();
        game.loadFrames(game.lineSprites, 16, 0, 1);
        game.boxSprites = new Sprite[5];

        for (int i = 0; i < 5; ++i) {
            game.boxSprites[i] = new Sprite();
        }

        game.loadFramesAlt(game.boxSprites, 13, 7, 5, 0, false);
        game.screenGraphics.setColor(2302755);
        game.screenGraphics.fillRect(0, 0, game.screenWidth, game.screenHeight);
        // The gradient covers the top five sixths of the view; for example viewHeight 288 gives
        // 240 lines and 48 color steps, so dr is 185/48 = 3, dg 118/48 = 2 and db -9/48 = 0 by
        // truncation, leaving blue at 255.
        int totalLines = game.viewHeight - game.viewHeight / 6;
        int step = totalLines / 5;
        int red = 43;
        int green = 127;
        int blue = 255;
        // totalLines must be at least 5, or step is 0 and these divisions throw
        // ArithmeticException.
        int dr = (228 - red) / step;
        int dg = (245 - green) / step;
        int db = (246 - blue) / step;

        for (int y = 0; y < totalLines; ++y) {
            game.screenGraphics.setColor((red & 255) << 16 | (green & 255) << 8 | blue & 255);
            game.screenGraphics.drawLine(0, game.originY + y, game.screenWidth, game.originY + y);
            // Color changes once every 5 lines, so each band is 5 lines tall and the gradient
            // takes step bands in all.
            if (y % 5 == 0) {
                red += dr;
                green += dg;
                blue += db;
            }
        }

        game.drawFrame(game.screenGraphics, game.lineSprites[0], game.originX, game.boardBottom - game.lineSprites[0].height);
        int startX = game.originX;
        // One extra middle piece is drawn beyond columnCount to cover the remainder; with a
        // 240-wide screen, 16-wide caps and 10-wide middles that is 20 + 1 pieces spanning 210 of
        // the 208 pixels between the caps.
        int columnCount = (game.screenWidth - game.boxSprites[0].width - game.boxSprites[2].width) / game.boxSprites[1].width;
        game.drawFrame(game.screenGraphics, game.boxSprites[0], startX, game.originY);
        startX += game.boxSprites[0].width;

        for (int j = 0; j < columnCount + 1; ++j) {
            game.drawFrame(game.screenGraphics, game.boxSprites[1], startX, game.originY);
            startX += game.boxSprites[1].width;
        }

        // The right cap is anchored to the screen edge, so it overlaps any middle piece that ran
        // past.
        game.drawFrame(game.screenGraphics, game.boxSprites[2], game.screenWidth - game.boxSprites[2].width, game.originY);
        if (game.demoMode == 0) {
            game.drawFrame(game.screenGraphics, game.boxSprites[3], game.originX + 10, game.originY + 3);
            game.drawFrame(game.screenGraphics, game.boxSprites[4], game.originX + 102, game.originY + 3);
        }

        // The playfield starts just below the bar, and its height is the view height minus the bar
        // height.
        this.clipX = game.originX;
        this.clipY = game.originY + game.boxSprites[0].height;
        this.clipWidth = game.boardWidth;
        this.clipHeight = game.viewHeight - game.boxSprites[0].height;
        game.clearFrames(game.boxSprites, 0, 0, 5);
        game.clearFrames(game.lineSprites, 0, 0, 1);
    }

    /**
     * Resets one round: fresh player and object slots, zero score and counters, the first spawn,
     * and no active explosion; paint state 1 and drawDemo call it only after the sprite sets are
     * loaded.
     */
    public void initGame() {
        this.player = new PlayerState();
        this.enemies = new Enemy[MAX_ENEMIES];
        this.enemyStates = new Enemy2[MAX_SLOTS];

        for (int i = 0; i < MAX_ENEMIES; ++i) {
            this.enemies[i] = new Enemy();
            this.enemyStates[i] = new Enemy2();
        }

        this.player.row = 1;
        this.player.frame = 0;
        this.player.speed = 64;
        this.player.direction = 0;
        // positions are fixed-point values with 4 fractional bits
        this.player.x = game.boardWidth / 2 << 4;
        // Standing 13 pixels above the bottom of the view, and horizontally centered by the line
        // above.
        this.player.y = game.viewHeight - 13 << 4;
        this.levelOver = false;
        this.score = 0;
        // highScore starts at the stored best for this entry, so the bar shows the higher of that
        // and the current score.
        this.highScore = game.cells[game.gameIndex][0].entryScore;
        // Counters restart before spawnEnemy so it sees zero objects against the limit of 3 and
        // fills exactly one slot.
        this.enemyCount = 0;
        this.spawnLimit = 3;
        this.killCount = 0;
        this.frameCount = 0;
        this.spawnEnemy();
        game.eggActive = 0;
        game.eggX = 0;
        game.eggY = 0;
        game.eggTick = 0;
    }

    public void onStart() {
    }

    /**
     * Dispatches on game.state; states 1 and 8 change state or leave the screen, while 2, 3, 4 and
     * 109 each redraw the full scene every call before their own overlay or step.
     */
    public void paint(Graphics g) {
        switch (game.state) {
            case 1:
                // Memory is reclaimed before and after the large sprite loads below.
                System.gc();
                game.fillDirtyRect(game.screenGraphics, 0, 0, game.screenWidth, game.screenHeight, 8579071);
                this.drawBackground();
                game.initStart();
                game.bubbles = new Sprite[14];

                for (int i = 0; i < 14; ++i) {
                    game.bubbles[i] = new Sprite();
                }

                // Each character owns 14 consecutive frames, so character 2 reads frames 28 to 41
                // into bubbles.
                game.loadFramesAlt(game.bubbles, 0, game.character * 14, 14, 0, false);
                game.bombSprites = new Sprite[2];

                for (int i = 0; i < 2; ++i) {
                    game.bombSprites[i] = new Sprite();
                }

                // Two loads fill bombSprites slots 0 and 1 from different packs; drawProjectiles
                // indexes them by object type minus 1.
                game.loadFramesAlt(game.bombSprites, 26, 9, 1, 0, false);
                game.loadFramesAlt(game.bombSprites, 12, 1, 1, 1, false);
                game.eggSprites = new Sprite[7];

                for (int i = 0; i < 7; ++i) {
                    game.eggSprites[i] = new Sprite();
                }

                game.loadFrames(game.eggSprites, 34, 0, 7);
                game.bombSprites2 = new Sprite[game.packFrameCounts[2]];

                for (int i = 0; i < game.packFrameCounts[2]; ++i) {
                    game.bombSprites2[i] = new Sprite();
                }

                game.loadFrames(game.bombSprites2, 2, 0, game.packFrameCounts[2]);
                game.catSprites = new Sprite[game.packFrameCounts[6]];

                for (int i = 0; i < game.packFrameCounts[6]; ++i) {
                    game.catSprites[i] = new Sprite();
                }

                game.loadFrames(game.catSprites, 6, 0, game.packFrameCounts[6]);
                game.ropeSprites = new Sprite[10];

                for (int i = 0; i < 10; ++i) {
                    game.ropeSprites[i] = new Sprite();
                }

                game.loadFramesAlt(game.ropeSprites, 27, 10, 10, 0, false);
                System.gc();
                game.clearFrames(game.lineSprites, 16, 0, 1);
                game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);

                try {
                    backImage = Image.createImage("/image/back.png");
                    specialImage = Image.createImage("/image/tebie.png");
                } catch (IOException e) {
                }

                // initGame runs only after every sprite set is loaded, because its spawnEnemy call
                // leads to draws that read them.
                this.initGame();
                game.playSound(0, 0);
                // No break follows, so execution falls into case 2 and the first countdown frame
                // is drawn in the same call.
                game.state = 2;
            case 2:
                ++this.frameCount;
                // When redrawFlag holds 1048575 the whole background is repainted once and the
                // flag cleared, so other code can force a full repaint by setting it.
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }

                game.drawBackground(g, game.background);
                this.drawBasketBack(g);
                this.drawEnemies(g);
                this.drawProjectiles(g);
                this.drawExplosion(g);
                this.drawPlayer(g);
                this.drawScoreBar(g);
                // A fixed extra sprite is shown at the view center during the countdown.
                game.drawFrame(g, game.extraSprites[2], game.originX + game.boardWidth / 2, game.originY + game.viewHeight / 2);
                // After 26 calls the countdown ends, frameCount restarts at 0 for gameplay and the
                // sound is played again.
                if (this.frameCount > 25) {
                    this.frameCount = 0;
                    game.state = 3;
                    game.playSound(0, 0);
                }
                break;
            case 3:
                ++this.frameCount;
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }

                game.drawBackground(g, game.background);
                this.drawBasketBack(g);
                this.drawEnemies(g);
                this.drawProjectiles(g);
                this.drawExplosion(g);
                this.drawPlayer(g);
                this.drawScoreBar(g);
                // The player is not moved on a frame where repaintRequested was set, and the flag
                // is cleared at the end so only that one frame is skipped.
                if (!game.repaintRequested) {
                    this.updatePlayer();
                }

                // Steps run after drawing, so what is shown always reflects the state from the
                // previous call.
                this.animateEnemies();
                this.updateEnemies();
                this.updateExplosion();
                // Both images are placed for a 240 by 320 screen: the first centered, the second
                // in the bottom-right corner.
                g.drawImage(this.specialImage, (240 - specialImage.getWidth()) / 2, (320 - specialImage.getHeight()) / 2, 0);
                g.drawImage(this.backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 0);
                game.repaintRequested = false;
                break;
            case 4:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }

                game.drawBackground(g, game.background);
                this.drawBasketBack(g);
                this.drawEnemies(g);
                this.drawProjectiles(g);
                this.drawExplosion(g);
                this.drawPlayer(g);
                this.drawScoreBar(g);
                // State 4 shows a confirmation label over the frozen scene without stepping the
                // simulation.
                game.drawLabel(g, "要结束游戏吗?^(保存并退出)", (byte) 3, (byte) 8);
                g.drawImage(this.backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 0);
                break;
            case 8:
                // finishLevel releases the round's assets before restart switches away.
                this.finishLevel();
                game.restart((byte) 50);
                break;
            case 109:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }

                game.drawBackground(g, game.background);
                this.drawBasketBack(g);
                this.drawEnemies(g);
                this.drawProjectiles(g);
                this.drawExplosion(g);
                this.drawPlayer(g);
                this.drawScoreBar(g);
                game.handlePauseMenu((byte) 3);
                g.drawImage(this.backImage, 240 - backImage.getWidth(), 320 - backImage.getHeight(), 0);
        }

        // Clip and size bookkeeping is reset to the full screen after every state.
        game.clipX = 0;
        game.clipY = 0;
        game.lastWidth = game.screenWidth;
        game.lastHeight = game.screenHeight;
    }

    public void drawBasketBack(Graphics g) {
        // The back layer is offset 24 pixels left of the player's anchor; drawPlayer draws the
        // front layer at the same spot.
        game.drawFrame(g, game.bombSprites2[1], game.originX + (this.player.x >> 4) - 24, game.originY + (this.player.y >> 4));
    }

    public void drawBasketBackInto() {
        // Passes markFrameDirty the same sprite and position that drawBasketBack draws.
        game.markFrameDirty(game.bombSprites2[1], game.originX + (this.player.x >> 4) - 24, game.originY + (this.player.y >> 4));
    }

    public void drawScoreBar(Graphics g) {
        // highScore tracks the larger of the stored best and the current score, so the digits
        // never show a best below this round's score.
        if (this.highScore < this.score) {
            this.highScore = this.score;
        }

        game.drawDigits(g, game.ropeSprites, this.highScore, this.score);
    }

    /**
     * Advances the hit animation: while hitFlag is 1, hitTimer counts up and at 4 both reset,
     * keeping hitTimer within the 4 columns of ENEMY_FRAMES.
     */
    public void animateEnemies() {
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            // The test uses raw fixed-point y, so objects still above the top edge do not animate.
            if (this.enemies[i].y > -10) {
                if (this.enemyStates[i].hitFlag == 1) {
                    ++this.enemyStates[i].hitTimer;
                }

                if (this.enemyStates[i].hitTimer == 4) {
                    if (this.enemyStates[i].hitFlag == 1) {
                        this.enemyStates[i].hitFlag = 0;
                    }

                    this.enemyStates[i].hitTimer = 0;
                }
            }
        }

    }

    /**
     * Draws the body layer of each visible object clipped to the playfield, then restores the
     * full-board clip for later draws.
     */
    public void drawEnemies(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

        int x;
        int y;
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            x = this.enemies[i].x;
            y = this.enemies[i].y;
            // Raw fixed-point y must exceed -10, so an object spawned at -512 stays hidden until
            // it reaches the top edge.
            if (y > -10 && this.enemies[i].type > 0) {
                game.drawFrame(g, game.catSprites[ENEMY_FRAMES[this.enemyStates[i].hitFlag][this.enemyStates[i].hitTimer]], game.originX + (x >> 4), game.originY + (y >> 4));
            }
        }

        g.setClip(game.originX, game.originY, game.boardWidth, game.viewHeight);
    }

    /**
     * Same selection and positions as drawEnemies, passed to markFrameDirty instead of drawn, and
     * with no clip change.
     */
    public void drawEnemiesDirect() {
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            int x = this.enemies[i].x;
            int y = this.enemies[i].y;
            if (y > -10 && this.enemies[i].type > 0) {
                game.markFrameDirty(game.catSprites[ENEMY_FRAMES[this.enemyStates[i].hitFlag][this.enemyStates[i].hitTimer]], game.originX + (x >> 4), game.originY + (y >> 4));
            }
        }

    }

    /**
     * Paces spawning, then for each live object checks the catch window first and the bounce zone
     * second, integrates its motion and retires it when it has sunk into place or left the bottom.
     */
    public void updateEnemies() {
        // Every 10 frames the cap steps up with elapsed frames, for example 160 frames gives 6,
        // before one spawn attempt.
        if (this.frameCount % 10 == 0) {
            if (this.frameCount > 800) {
                this.spawnLimit = 8;
            } else if (this.frameCount > 400) {
                this.spawnLimit = 7;
            } else if (this.frameCount > 150) {
                this.spawnLimit = 6;
            } else if (this.frameCount > 50) {
                this.spawnLimit = 4;
            }

            this.spawnEnemy();
        }

        for (int i = 0; i < MAX_ENEMIES; ++i) {
            if (this.enemies[i].type > 0) {
                // In pixels this window is from 46 to 14 pixels left of the player's anchor and
                // from 39 to 21 pixels above it; being tested first, it wins where it overlaps the
                // bounce zone.
                if (this.enemies[i].x - 96 < this.player.x - 320 && this.enemies[i].x + 96 > this.player.x - 640 && this.enemies[i].y + 192 >= this.player.y - 432 && this.enemies[i].y <= this.player.y - 336) {
                    if (game.demoMode == 0) {
                        if (this.enemies[i].type != 2) {
                            this.score += this.enemies[i].value;
                            if (this.enemies[i].value > 0) {
                                ++this.killCount;
                                ++game.coins;
                            }
                        } else {
                            // The penalty lowers highScore along with score when this round held
                            // the high mark, and the score is floored at 0.
                            if (this.highScore == this.score) {
                                this.highScore -= this.enemies[i].value;
                            }

                            this.score -= this.enemies[i].value;
                            if (this.score < 0) {
                                this.score = 0;
                            }

                            if (this.enemies[i].value > 0) {
                            }
                        }
                    }

                    // The count drops here at catch time, so the removal below for value 0 must
                    // not decrement again, nor this test while a caught enemy sinks through it.
                    if (this.enemies[i].value > 0) {
                        --this.enemyCount;
                    }
                    this.enemies[i].value = 0;
                    this.enemies[i].velocityY = 32;
                    this.enemies[i].gravity = 0;
                } else if (this.enemies[i].x + 96 >= this.player.x - 256 && this.enemies[i].x - 96 <= this.player.x + 256 && this.enemies[i].y <= this.player.y - 512 && this.enemies[i].y + 256 >= this.player.y - 576) {
                    // Only a falling object starts the hit animation, so the frames it spends
                    // rising out of the zone do not restart it.
                    if (this.enemies[i].velocityY > 0) {
                        if (this.enemies[i].type == 2 && this.enemies[i].value % 11 == 0) {
                            this.enemies[i].type = 4;
                        } else if (this.enemies[i].type == 1 && this.enemies[i].value % 11 == 0) {
                            this.enemies[i].type = 5;
                        } else if (this.enemies[i].type == 4) {
                            this.enemies[i].type = 2;
                        } else if (this.enemies[i].type == 5) {
                            this.enemies[i].type = 1;
                        }

                        this.enemyStates[i].hitFlag = 1;
                        this.enemyStates[i].hitTimer = 0;
                        if (game.demoMode == 0) {
                        }
                    }

                    // Horizontal speed is a quarter of the offset from the player, and the rebound
                    // mirrors speed with a sixth as gravity; at speed 192 the object rises with
                    // -192, gravity is 32, and it stops climbing after 6 frames.
                    this.enemies[i].velocityX = (this.enemies[i].x - this.player.x) / 4;
                    this.enemies[i].velocityY = -this.enemies[i].speed;
                    this.enemies[i].gravity = this.enemies[i].speed / 6;
                }

                // Gravity is added before moving, so it already affects this frame's step.
                this.enemies[i].prevY = this.enemies[i].y;
                this.enemies[i].velocityY += this.enemies[i].gravity;
                this.enemies[i].y += this.enemies[i].velocityY;
                this.enemies[i].x += this.enemies[i].velocityX;
                // A caught object is pinned 24 pixels left of the player until it sinks to 16
                // pixels above the player, then frees its slot; unless in demo mode, catching a
                // scoring object starts the explosion at the player's position.
                if (this.enemies[i].value == 0) {
                    if (this.enemies[i].y > this.player.y - 256) {
                        if (this.enemies[i].type == 2) {
                            this.enemies[i].type = 0;
                            this.enemyStates[i].active = 0;
                        } else {
                            this.enemies[i].type = 0;
                            this.enemyStates[i].active = 0;
                            if (game.demoMode == 0) {
                                game.eggActive = 1;
                                game.eggX = game.originX + (this.player.x >> 4);
                                game.eggY = game.originY + (this.player.y >> 4) - game.bubbles[0].height;
                                game.eggTick = 0;
                            }
                        }
                    } else {
                        this.enemies[i].x = this.player.x - 384;
                    }
                } else if (this.enemies[i].y > game.viewHeight + 15 << 4) {
                    this.enemies[i].type = 0;
                    this.enemyStates[i].active = 0;
                    --this.enemyCount;
                }
            }
        }

    }

    /**
     * Draws each visible object's type layer over its body layer, with the same visibility test
     * and clip as drawEnemies; types 1 and 2 select bombSprites 0 and 1.
     */
    public void drawProjectiles(Graphics g) {
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);

        int x;
        int y;
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            x = this.enemies[i].x;
            y = this.enemies[i].y;
            if (y > -10 && this.enemies[i].type > 0) {
                game.drawFrame(g, game.bombSprites[this.enemies[i].type - 1], game.originX + (x >> 4), game.originY + (y >> 4));
            }
        }

        g.setClip(game.originX, game.originY, game.boardWidth, game.viewHeight);
    }

    /**
     * Same selection and positions as drawProjectiles, passed to markFrameDirty instead of drawn.
     */
    public void drawProjectilesDirect() {
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            int x = this.enemies[i].x;
            int y = this.enemies[i].y;
            if (y > -10 && this.enemies[i].type > 0) {
                game.markFrameDirty(game.bombSprites[this.enemies[i].type - 1], game.originX + (x >> 4), game.originY + (y >> 4));
            }
        }

    }

    /**
     * Fills at most one free slot per call, and only while enemyCount is under spawnLimit.
     */
    public void spawnEnemy() {
        if (this.enemyCount < this.spawnLimit) {
            for (int i = 0; i < MAX_ENEMIES; ++i) {
                if (this.enemies[i].type == 0) {
                    // Type 2 is the point-losing kind worth 3, chosen when the draw is under 20;
                    // type 1 is worth 5.
                    if (game.randomRange(0, 100) < 20) {
                        this.enemies[i].type = 2;
                        this.enemies[i].value = 3;
                    } else {
                        this.enemies[i].type = 1;
                        this.enemies[i].value = 5;
                    }

                    // Early play uses the slowest mix, the middle mix applies at 20 to 59 kills or
                    // after 1000 frames, and over 60 kills or 2000 frames uses the fastest.
                    if (this.killCount <= 60 && this.frameCount <= 2000) {
                        if (this.killCount < 60 && this.killCount >= 20 || this.frameCount > 1000) {
                            // Each else-if takes a fresh random draw, so the later threshold
                            // applies only to draws the earlier one rejected.
                            if (game.randomRange(0, 100) < 40) {
                                this.enemies[i].speed = 128;
                            } else if (game.randomRange(0, 100) < 90) {
                                this.enemies[i].speed = 192;
                            } else {
                                this.enemies[i].speed = 256;
                            }
                        } else if (game.randomRange(0, 100) < 60) {
                            this.enemies[i].speed = 128;
                        } else if (game.randomRange(0, 100) < 95) {
                            this.enemies[i].speed = 192;
                        } else {
                            this.enemies[i].speed = 256;
                        }
                    } else if (game.randomRange(0, 100) < 20) {
                        this.enemies[i].speed = 128;
                    } else if (game.randomRange(0, 100) < 80) {
                        this.enemies[i].speed = 192;
                    } else {
                        this.enemies[i].speed = 256;
                    }

                    this.enemies[i].velocityX = 0;
                    this.enemies[i].velocityY = this.enemies[i].speed;
                    this.enemies[i].gravity = 0;
                    // The column is chosen in whole pixels at least 16 from the left edge before
                    // shifting to fixed point, and y starts 32 pixels above the top.
                    this.enemies[i].x = game.randomRange(16, game.boardWidth - 16) << 4;
                    this.enemies[i].y = -512;
                    this.enemies[i].prevY = -512;
                    this.enemyStates[i].active = 1;
                    this.enemyStates[i].hitFlag = 0;
                    this.enemyStates[i].hitTimer = 0;
                    ++this.enemyCount;
                    // The break stops after the first free slot, so one call spawns one object.
                    break;
                }
            }
        }

    }

    /**
     * Handles the pause and quit keys, then walks the player back and forth across the board and
     * advances its animation frame.
     */
    public void updatePlayer() {
        ++this.player.frame;
        // Each key is consumed by zeroing keyCode so it triggers only once; the move below still
        // runs this frame.
        if (game.keyCode == -6) {
            game.state = 109;
            game.selectedIndex = 1;
            game.cursor = 0;
            game.keyCode = 0;
        } else if (game.keyCode == -7) {
            // pendingPause remembers whether sound was playing before the quit prompt silenced it.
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
        }

        // The player moves 4 pixels per frame at speed 64, showing the walk row while moving and
        // row 1 on the frame it turns.
        if (this.player.direction == 0) {
            if (this.player.x < game.boardWidth - 20 << 4) {
                this.player.x += this.player.speed;
                this.player.row = 2;
            } else {
                this.player.direction = 1;
                this.player.row = 1;
            }
        } else if (this.player.direction == 1) {
            // The left turn point is 640, that is 40 pixels, and the right one is 20 pixels short
            // of the board width.
            if (this.player.x > 640) {
                this.player.x -= this.player.speed;
                this.player.row = 2;
            } else {
                this.player.direction = 0;
                this.player.row = 1;
            }
        }

        // frame wraps after 7, matching the 8 columns of PLAYER_FRAMES.
        if (this.player.frame > 7) {
            this.player.frame = 0;
        }

    }

    /**
     * The back layer is drawn 24 pixels left of the player, then the animated pose is drawn at the
     * player's anchor.
     */
    public void drawPlayer(Graphics g) {
        game.drawFrame(g, game.bombSprites2[0], game.originX + (this.player.x >> 4) - 24, game.originY + (this.player.y >> 4));
        game.drawFrame(g, game.bubbles[PLAYER_FRAMES[this.player.row][this.player.frame]], game.originX + (this.player.x >> 4), game.originY + (this.player.y >> 4));
    }

    public void updateExplosion() {
        if (game.eggActive > 0) {
            ++game.eggTick;
            // The explosion runs for 8 frames; eggTick indexes eggFrames and
            // eggRise in drawExplosion, so those tables need at least 8 entries.
            if (game.eggTick >= 8) {
                game.eggActive = 0;
            }
        }

    }

    /**
     * eggTick picks both the frame and a vertical offset, so the explosion animates and moves over
     * its 8 ticks.
     */
    public void drawExplosion(Graphics g) {
        if (game.eggActive > 0) {
            game.drawFrame(g, game.eggSprites[game.eggFrames[game.eggTick]], game.eggX, game.eggY + game.eggRise[game.eggTick]);
        }

    }

    /**
     * Demo loop on game.demoState: it loads the same sprites as paint state 1 except the score
     * digits, and runs the round with no score bar and no countdown.
     */
    public void drawDemo(Graphics g) {
        switch (game.demoState) {
            case 1:
                System.gc();
                game.fillDirtyRect(game.screenGraphics, 0, 0, game.screenWidth, game.screenHeight, 8579071);
                this.drawBackground();
                // The line sprite is released right after drawBackground.
                game.clearFrames(game.lineSprites, 16, 0, 1);
                System.gc();
                game.bubbles = new Sprite[14];

                for (int i = 0; i < 14; ++i) {
                    game.bubbles[i] = new Sprite();
                }

                game.loadFramesAlt(game.bubbles, 0, game.character * 14, 14, 0, false);
                game.bombSprites = new Sprite[2];

                for (int i = 0; i < 2; ++i) {
                    game.bombSprites[i] = new Sprite();
                }

                game.loadFramesAlt(game.bombSprites, 26, 9, 1, 0, false);
                game.loadFramesAlt(game.bombSprites, 12, 1, 1, 1, false);
                game.eggSprites = new Sprite[7];

                for (int i = 0; i < 7; ++i) {
                    game.eggSprites[i] = new Sprite();
                }

                game.loadFrames(game.eggSprites, 34, 0, 7);
                game.bombSprites2 = new Sprite[game.packFrameCounts[2]];

                for (int i = 0; i < game.packFrameCounts[2]; ++i) {
                    game.bombSprites2[i] = new Sprite();
                }

                game.loadFrames(game.bombSprites2, 2, 0, game.packFrameCounts[2]);
                game.catSprites = new Sprite[game.packFrameCounts[6]];

                for (int i = 0; i < game.packFrameCounts[6]; ++i) {
                    game.catSprites[i] = new Sprite();
                }

                game.loadFrames(game.catSprites, 6, 0, game.packFrameCounts[6]);
                game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                this.initGame();
                // frameCount is not advanced afterward in the demo, so it stays 0, updateEnemies
                // tries a spawn on every call and spawnLimit stays 3.
                this.frameCount = 0;
                game.demoState = 2;
            // Falls into case 2 so the first demo frame is drawn and stepped in the same call.
            case 2:
                if (game.redrawFlag == 1048575) {
                    game.drawImageFull(g, game.background, 0, 0, game.screenWidth, game.screenHeight);
                    game.redrawFlag = 0;
                }

                this.drawBasketBack(g);
                this.drawEnemies(g);
                this.drawProjectiles(g);
                this.drawExplosion(g);
                this.drawPlayer(g);
                this.updatePlayer();
                this.animateEnemies();
                this.updateEnemies();
                this.updateExplosion();
            default:
        }
    }

    /**
     * Releases the same arrays and sprite sets as the tail of unloadAssets, without the final
     * draw, and leaves ropeSprites alone, which drawDemo never loads.
     */
    public void releaseSprites() {
        for (int i = 0; i < MAX_ENEMIES; ++i) {
            this.enemies[i] = null;
            this.enemyStates[i] = null;
        }

        this.enemies = null;
        this.enemyStates = null;
        game.clearFrames(game.bubbles, 0, 0, 14);
        game.clearFrames(game.bombSprites, 0, 0, 2);
        game.clearFrames(game.eggSprites, 0, 0, 7);
        game.clearFrames(game.bombSprites2, 0, 0, game.packFrameCounts[2]);
        game.clearFrames(game.lineSprites, 0, 0, 1);
        game.clearFrames(game.catSprites, 0, 0, game.packFrameCounts[6]);
    }
}
