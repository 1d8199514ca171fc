import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CatBubbleGame extends BaseCanvas implements Runnable {
    // 0xfffff 时下一帧重绘整个背景
    public int redrawFlag;
    public Image background;
    public Sprite[] bubbles;//头像
    public Sprite[] iconSprites;
    public Sprite[] bonusDigits;
    public Sprite[] dropSprites;//积分和金币
    public Sprite[] coinSprites;
    public Sprite[] borderSprites;
    Controller controller;
    public long lastTickTime;//计时开始的时间点
    public boolean paused;
    public int pendingKey;
    public int heldKey;
    public LevelScreen menuPanel;
    public GameScene2 panelFour;
    public GameStage panelThree;
    public GameScene optionScreen;
    public BattleScene panelFive;
    public PlayScreen overScreen;
    public GameScene3 introScreen;
    public GameScreen exitPanel;
    public static final byte STATE_START = 1;
    public static int screenWidth;
    public static int screenHeight;
    public static int boardWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public byte state;
    public byte dirtyFlag;
    public int boardSize;
    public int frameCount;
    public Sprite[] extraSprites;
    public int blinkState;
    public int blinkCount;
    public int dialogMode;
    public int leftScore;
    public int leftIndex;
    public int rightScore;
    public int rightIndex;
    public int score;
    public int confirmIndex;
    public int selectedIndex;
    public int choice;
    public Sprite[] fishSprites;
    public Sprite[] coinFrameSprites;
    public Sprite[] heartSprites;
    public Sprite[] digitSprites;
    public int activeFlag;
    public int centerX;
    public int centerY;
    public int anchorX;
    public int coinX;
    public int anchorY;
    public int dragStartX;
    public int dragStartY;
    public int coinsX;
    public int coinsY;
    public int hintX;
    public int hintY;
    public int hintX2;
    public int hintY2;
    public int[] xPositions;
    public int[] yPositions;
    public static final int[] COLORS = {16777215, 0, 0, 16777215, 16777215, 0, 0, 16777215};
    public int hitCount;
    public int arrowX;
    public int hitBonus;
    public int labelWidth;
    public int labelHeight;
    public boolean buttonPressed;
    public int canSave;
    public boolean repaintRequested;
    public int clipX;
    public int clipY;
    public int lastWidth;
    public int lastHeight;
    public byte gameMode;
    public byte pendingPause;
    public int coins;
    public byte[] keyStates;

    public void handleKey(int key, int run) {
        // Ignored while nothing is held and run is 0. It is also ignored while gameMode is 1.
        if (heldKey == 0 && run == 0)
            return;
        if (gameMode == 1) {
            return;
        }
        // run 2 stops any sound that is still pending before playing the new one.
        if (run == 2) {
            if (pendingKey >= 0)
                controller.stop();
            pendingKey = -1;
        }
        controller.prepare(key);
        controller.play(key);
    }

    /**
     * 记录按键并交给控制器执行
     *
     * @param keyCode int
     * @param type    int
     */
    public void navigate(int keyCode, int type) {
        pendingKey = keyCode;
        // While a key is held, a tap (type 0) only records the key and does not replay it.
        if (heldKey == 1 && type == 0)
            return;

        controller.prepare(keyCode);
        controller.play(keyCode);
    }

    /**
     * 清除KEY
     */
    public void clearPending() {
        pendingKey = -1;
    }

    public void stopController() {
        controller.stop();
    }

    /**
     * 重置计时器
     */
    public void resetTimer() {
        lastTickTime = 0L;
        paused = false;
    }

    /**
     * 启动计时器
     */
    public void startTimer() {
        lastTickTime = System.currentTimeMillis();
        // While the timer runs, paused is true. checkTimeout sets it back to false once the
        // interval has passed.
        paused = true;
    }

    /**
     * 计时达到 duration 毫秒后, paused 置为 false
     * @param duration long
     */
    public void checkTimeout(long duration) {
        if (System.currentTimeMillis() - lastTickTime >= duration) {
            paused = false;
        }
    }

    /**
     * 停止计时器
     */
    public void stopTimer() {
        paused = false;
    }

    public void initStart() {
        blinkState = 0;
        blinkCount = 0;
        extraSprites = new Sprite[3];
        for (int i = 0; i < 3; i++)
            extraSprites[i] = new Sprite();
        loadFramesAlt(extraSprites, 35, 2, 3, 0, false);
    }

    public void resetStart() {
        blinkState = 0;
        blinkCount = 0;
        clearFrames(extraSprites, 0, 0, 3);
    }

    /**
     * 启动计时并开始闪烁动画
     * @param seed int
     */
    public void setSeed(int seed) {
        // The seed is not used; this only arms the timer and the blink.
        startTimer();
        blinkState = 1;
    }

    /**
     * 闪烁动画, 计时结束后执行按键
     * @param g Graphics
     * @param key int
     */
    public void drawBlink(Graphics g, int key) {
        if (extraSprites == null) return;
        if (blinkState == 1) {
            blinkCount++;
            // Switches between the first two frames every two frames. After 1750 ms the queued key
            // is played and the blink stops.
            int index = (blinkCount / 2) % 2;
            drawFrame(g, extraSprites[index], originX + boardWidth / 2,
                    originY + viewHeight / 2);
            checkTimeout(1750L);
            if (!paused) {
                navigate(key, 0);
                blinkState = 0;
            }
        }
    }

    public void drawPanel(Graphics g, int key, int level) {
        int headColor = 0;
        int bodyColor = 0;
        Sprite[] list = new Sprite[9];
        for (int i = 0; i < 9; i++)
            list[i] = new Sprite();
        loadFramesAlt(list, 47, 0, 7, 0, false);
        loadFramesAlt(list, 34, 0, 1, 7, false);
        list[7].offsetX = 0;
        list[7].offsetY = 0;
        loadFramesAlt(list, 45, level, 1, 8, false);
        //下面开始绘制界面
        int x = originX + (boardWidth - 240) / 2;
        int y = originY + (viewHeight - 202) / 2;
        fillRectColor(g, x, y, 240, 202, 0);
        x += 2;
        y += 2;
        int w = 240 - 2 * 2;
        fillRectColor(g, x, y, w, 26, 0x2455);
        // key switches the colors of the two bands, so the winning side is always drawn in the red
        // pair.
        if (key == 0) {
            headColor = 0xDB0055;
            bodyColor = 0xB60055;
        } else if (key == 1) {
            headColor = 0x6D55;
            bodyColor = 0x4955;
        }
        y += 28;
        fillRectColor(g, x, y, w, 18, headColor);
        y += 18;
        fillRectColor(g, x, y, w, 40, bodyColor);
        if (key == 0) {
            headColor = 0x6D55;
            bodyColor = 0x4955;
        } else if (key == 1) {
            headColor = 0xDB0055;
            bodyColor = 0xB60055;
        }
        y += 42;
        fillRectColor(g, x, y, w, 18, headColor);
        y += 18;
        fillRectColor(g, x, y, w, 40, bodyColor);

        y += 42;
        fillRectColor(g, x, y, w, 50, 0x2455); //文字提示
        if (key == 0) {
            x = originX + boardWidth / 2;
            y = originY + (viewHeight - 202) / 2 + 2;
            drawFrame(g, list[0], x, y);
            x = originX + boardWidth / 2;
            y = originY + (viewHeight - 202) / 2 + 3 + (list[0].height - list[8].height) / 2;
            drawFrame(g, list[8], x, y);
            x = originX + (boardWidth - 240) / 2 + 24;
            y = originY + (viewHeight - 202) / 2 + 31;
            drawFrame(g, list[5], x, y);
            y = originY + (viewHeight - 202) / 2 + 91;
            drawFrame(g, list[6], x, y);
        } else if (key == 1) {
            x = originX + boardWidth / 2;
            y = originY + (viewHeight - 202) / 2 + 2;
            drawFrame(g, list[1], x, y);
            x = originX + (boardWidth - 240) / 2 + 24;
            y = originY + (viewHeight - 202) / 2 + 31;
            drawFrame(g, list[6], x, y);
            y = originY + (viewHeight - 202) / 2 + 91;
            drawFrame(g, list[5], x, y);
        }
        x = originX + (boardWidth - 240) / 2 + 80;
        y = originY + (viewHeight - 202) / 2 + 50;
        drawFrame(g, list[2], x, y);
        y = originY + (viewHeight - 202) / 2 + 110;
        drawFrame(g, list[2], x, y);
        x = originX + (boardWidth - 240) / 2 + 70;
        y = originY + (viewHeight - 202) / 2 + 154;
        drawFrame(g, list[7], x, y);
        y = originY + (viewHeight - 202) / 2 + 178;
        x = originX + (boardWidth - 240) / 2 + 6;
        drawFrame(g, list[3], x, y);
        x = originX + (boardWidth - 240) / 2 + 159;
        drawFrame(g, list[4], x, y);
        //清空内存
        clearFrames(list, 0, 0, 9);
        System.gc();
    }

    public void drawMain(Graphics g) {
        int x, y;
        switch (state) {
            case 1:
                bubbles = new Sprite[2];
                for (int i = 0; i < 2; i++)
                    bubbles[i] = new Sprite();
                loadFramesAlt(bubbles, 0, 0 + leftIndex * 14, 1, 0, false);
                loadFramesAlt(bubbles, 0, 0 + rightIndex * 14, 1, 1, false);

                for (int i = 0; i < 2; i++) {
                    bubbles[i].offsetX = bubbles[i].width / 2;
                    bubbles[i].offsetY = bubbles[i].height / 2;
                }

                iconSprites = new Sprite[10];
                for (int i = 0; i < 10; i++)
                    iconSprites[i] = new Sprite();
                loadFramesAlt(iconSprites, 47, 10, 10, 0, false);

                bonusDigits = new Sprite[10];
                for (int i = 0; i < 10; i++)
                    bonusDigits[i] = new Sprite();
                loadFramesAlt(bonusDigits, 47, 20, 10, 0, false);

                dropSprites = new Sprite[12];
                for (int i = 0; i < 12; i++)
                    dropSprites[i] = new Sprite();
                loadFramesAlt(dropSprites, 27, 0, 10, 0, false);
                loadFramesAlt(dropSprites, 47, 30, 2, 10, false);

                coinSprites = new Sprite[3];
                for (int i = 0; i < 3; i++)
                    coinSprites[i] = new Sprite();
                loadFramesAlt(coinSprites, 47, 7, 3, 0, false);

                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);

                frameCount = 0;
                state = 2;
                // 继续执行下一分支
            case 2:
                ++frameCount;
                break;
            case 8: //退出时清除资源
                clearFrames(iconSprites, 0, 0, 10);
                clearFrames(bonusDigits, 0, 0, 10);
                clearFrames(dropSprites, 0, 0, 12);
                clearFrames(coinSprites, 0, 0, 3);
                System.gc();
                return;
            default:
                break;
        }

        if (redrawFlag == 0xfffff) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }

        drawBackground(g, background);

        switch (dialogMode) {
            case 0:
                x = originX + (boardWidth - 240) / 2 + 208;
                y = originY + (viewHeight - 202) / 2 + 33;
                drawNumber(g, iconSprites, x, y, leftScore, iconSprites[0].width + 1, 2);
                y += 60;
                drawNumber(g, bonusDigits, x, y, rightScore, iconSprites[0].width + 1, 2);

                x = originX + (boardWidth - 240) / 2 + 60;
                y = originY + (viewHeight - 202) / 2 + 68;
                drawFrame(g, bubbles[0], x, y);
                y += 60;
                drawFrame(g, bubbles[1], x, y);
                //文字提示
                x = originX + (boardWidth - 240) / 2 + 80;
                y = originY + (viewHeight - 202) / 2 + 50;
                x += 13;
                y += 5;
                drawMarkedTextWidths(g, 0, dialogPairs[leftIndex][1], 130, x, y - 5, 16);
                y += 60;
                drawMarkedTextWidths(g, 0, dialogPairs[rightIndex][0], 130, x, y - 5, 16);
                break;
            case 1:
                x = originX + (boardWidth - 240) / 2 + 208;
                y = originY + (viewHeight - 202) / 2 + 33;
                drawNumber(g, bonusDigits, x, y, rightScore, iconSprites[0].width + 1, 2);

                y += 60;
                // The second row appears only when leftScore is positive.
                if (leftScore > 0) {
                    drawNumber(g, iconSprites, x, y, leftScore, iconSprites[0].width + 1, 2);
                }

                x = originX + (boardWidth - 240) / 2 + 60;
                y = originY + (viewHeight - 202) / 2 + 68;
                drawFrame(g, bubbles[1], x, y);
                if (leftScore > 0) {
                    y += 60;
                    drawFrame(g, bubbles[0], x, y);
                }
                final int ani = (frameCount / 2) % 2;
                if (ani == 1) {
                    y = originY + (viewHeight - 202) / 2 + 2 + (26 - coinSprites[0].height) / 2;
                    drawFrame(g, coinSprites[0],
                            (240 - coinSprites[0].image.getWidth()) / 2 + coinSprites[0].offsetX, y);
                }
                y = originY + (viewHeight - 202) / 2 + 4 + 26;
                x = originX + (boardWidth - 240) / 2 + 2 + coinSprites[1].width;
                drawFrame(g, coinSprites[1 + ani], x, y);
                x = originX + (boardWidth - 240) / 2 + 240 - 2 - coinSprites[1].width;
                drawFrame(g, coinSprites[1 + ani], x, y);
                //文字提示
                x = originX + (boardWidth - 240) / 2 + 80;
                y = originY + (viewHeight - 202) / 2 + 50;
                x += 13;
                y += 5;
                drawMarkedTextWidths(g, 0, moodDialogPairs[rightIndex][0], 130, x, y - 5, 16);
                if (leftScore > 0) {
                    y += 60;
                    drawMarkedTextWidths(g, 0, moodDialogPairs[leftIndex][1], 130, x, y - 5, 16);
                }
                break;
        }
        //积分面板
        x = originX + (boardWidth - 240) / 2 + 90;
        y = originY + (viewHeight - 202) / 2 + 155;

        drawFrame(g, dropSprites[10], x, y);
        x += dropSprites[0].width;
        drawNumber(g, dropSprites, x, y, score, dropSprites[0].width, 0);
        // 积分的位数
        int rest = score;
        int n = 0;
        // Counts the decimal digits of score so the coin icon lands right after the last digit;
        // score 0 still counts as one digit, and 1234 gives n = 4. A negative score leaves the
        // loop at once with n = 0.
        while (rest >= 0) {
            rest /= 10;
            n++;
            if (rest == 0) {
                break;
            }
        }
        x += dropSprites[0].width * n;
        drawFrame(g, dropSprites[11], x, y);
        x += dropSprites[0].width;
        drawNumber(g, dropSprites, x, y, coins, dropSprites[0].width, 0);

        // Commands are ignored for the first five frames after entry, so a key press that opened
        // this screen is not acted on here as well.
        if (frameCount > 5) {
            // Every exit path frees the four sprite arrays loaded in state 1 before leaving, so a
            // screen change does not keep their images alive.
            switch (pendingCommand) {
                case -7:
                    clearFrames(iconSprites, 0, 0, 10);
                    clearFrames(bonusDigits, 0, 0, 10);
                    clearFrames(dropSprites, 0, 0, 12);
                    clearFrames(coinSprites, 0, 0, 3);
                    System.gc();
                    restart((byte) 16);
                    boardSize = 0;
                    pendingCommand = 0;
                    break;
                case -5:
                    //根据焦点索引不同，对应不同的场景画面
                    switch (selectedIndex) {
                        case 0:
                            restart((byte) 40);
                            break;
                        case 1:
                            restart((byte) 41);
                            break;
                        case 2:
                            restart((byte) 42);
                            break;
                        case 3:
                            restart((byte) 43);
                            break;
                        case 4:
                            restart((byte) 44);
                            break;
                        case 5:
                            restart((byte) 45);
                            break;
                        case 6:
                            restart((byte) 46);
                            break;
                        case 7:
                            restart((byte) 47);
                            break;
                        default:
                            break;
                    }
                    clearFrames(iconSprites, 0, 0, 10);
                    clearFrames(bonusDigits, 0, 0, 10);
                    clearFrames(dropSprites, 0, 0, 12);
                    clearFrames(coinSprites, 0, 0, 3);
                    System.gc();
                    pendingCommand = 0;
                    break;
                default:
                    break;
            }
        }
        // After every frame the dirty area is reset to the full screen.
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * 是/否对话框
     * @param g Graphics
     * @param tag String
     * @param sourceState byte
     * @param targetState byte
     */
    public void drawLabel(Graphics g, String tag, byte sourceState, byte targetState) {
        // Only the command that came in before this frame is acted on. pendingCommand is then
        // cleared at the end whatever the branch, so a key is never acted on twice.
        switch (pendingCommand) {
            case -7:
                // Cancel always goes back to sourceState. The 0xfffff flag makes the next frame
                // repaint the whole background over the dialog.
                this.state = sourceState;
                redrawFlag = 0xfffff;
                // If a pause was pending, sound is turned back on and the controller replays key 0
                // as a held key. pendingPause is then cleared so this happens only once.
                if (pendingPause == 1) {
                    controller.open();
                    navigate(0, 1);
                    System.out.println("声音开启了");
                    pendingPause = 0;
                    gameMode = 1;
                }
                repaintRequested = true;
                break;
            case -5:
            case 53:
                //选择“是“或”否”
                if (confirmIndex == 0) {
                    state = targetState;
                } else {
                    state = sourceState;
                }
                if (pendingPause == 1) {
                    gameMode = 1;
                    controller.open();
                    navigate(0, 1);
                    System.out.println("声音开启了");
                    pendingPause = 0;
                }
                redrawFlag = 0xfffff;
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                // Left and right both just switch between the two options, so the focus can never
                // leave 0 or 1.
                confirmIndex = (confirmIndex == 0) ? 1 : 0;
                break;
            default:
                break;
        }
        pendingCommand = 0;

        drawWindow(g, 44, 60,
                155, 156, 2);
        drawMarkedTextWidths(g, 0, tag, 120, originX + 44 + 20, originY + 60 + 20, 16);

        // The marker moves one borderSprites[9].offsetX step to the right for each confirmIndex,
        // which puts it under the yes or no button.
        int dx = originX + boardWidth / 2 - borderSprites[9].offsetX + borderSprites[11].width / 2 + confirmIndex * borderSprites[9].offsetX;
        int dy = originY + 60 + 156 - borderSprites[9].height * 3 + (borderSprites[9].height - borderSprites[11].height) / 2;
        drawImageAt(g, borderSprites[11], dx, dy);
    }

    public void drawFrames(Graphics g, Sprite[] sprites, int k, int x, int y, int size) {
        if (sprites == null) {
            return;
        }
        // 从最低位开始向左逐位绘制
        int x1 = x + sprites[0].width * (size - 1) + (size - 1);
        int y1 = y;
        int key = k;
        // Draws from the lowest digit leftwards, stepping by each digit's own width plus one
        // pixel. Zero still draws one "0", and a negative value draws nothing. A value with more
        // digits than size runs past x on the left.
        while (key >= 0) {
            int n = key % 10;
            drawImageAt(g, sprites[n], x1, y1);
            x1 -= sprites[n].width + 1;
            key /= 10;
            if (key == 0) break;
        }

        // The dirty rectangle covers size digit widths only, without the one-pixel gaps, so the
        // last few pixels of a wide number may fall outside it.
        addRect(x, y, sprites[0].width * size, sprites[0].height);
    }

    /**
     * 绘画小游戏选择画面
     * @param g Graphics
     */
    public void drawGame(Graphics g) {
        switch (state) {
            case 1:
                fishSprites = new Sprite[12];
                for (int i = 0; i < 12; ++i)
                    fishSprites[i] = new Sprite();
                loadFramesAlt(fishSprites, 44, 0, 12, 0, false);
                coinFrameSprites = new Sprite[11];
                for (int i = 0; i < 11; ++i)
                    coinFrameSprites[i] = new Sprite();
                loadFramesAlt(coinFrameSprites, 44, 17, 11, 0, false);

                // blockWeights[45] supplies the frame count for resource 45, so the heart array
                // size matches whatever that block holds.
                heartSprites = new Sprite[blockWeights[45]];
                for (int i = 0; i < blockWeights[45]; ++i)
                    heartSprites[i] = new Sprite();
                loadFramesAlt(heartSprites, 45, 0, blockWeights[45], 0, false);

                digitSprites = new Sprite[9];
                for (int i = 0; i < 9; ++i)
                    digitSprites[i] = new Sprite();
                loadFramesAlt(digitSprites, 48, 0, 9, 0, false);

                centerX = originX + 33;
                centerY = originY + 34;
                // Centered on the board, shifted right by half the combined width of digit 0 and
                // sprite 8.
                anchorX = originX + boardWidth / 2 + (digitSprites[0].width + digitSprites[8].width) / 2;
                coinX = originX + 100;
                anchorY = originY + 56;
                dragStartX = originX + 28;
                dragStartY = originY + 81;

                xPositions = new int[8];
                yPositions = new int[8];
                for (int i = 0; i < 8; ++i) {
                    xPositions[i] = originX + 32 + i * 22;
                    // The eight slots are 22 pixels apart horizontally and alternate between two
                    // rows 22 pixels apart. Slot 3 sits at originX + 98, originY + 109.
                    yPositions[i] = originY + 87 + i % 2 * 22;
                }
                coinsX = originX + 89;
                coinsY = originY + 44;
                hintX = originX + 132;
                hintY = originY + 61;
                hintX2 = originX + 135;
                hintY2 = originY + 64;
                hitCount = originX + 10;
                arrowX = originX + boardWidth - 10;
                hitBonus = originY + 7;
                labelWidth = boardWidth - 20;
                labelHeight = 14;
                System.gc();
                dirtyFlag = 1;
                activeFlag = 1;
                frameCount = 0;
                choice = 0;
                state = 2;
                // 继续执行下一分支
            case 2:
                switch (pendingCommand) {
                    case -7:
                        xPositions = null;
                        yPositions = null;
                        clearFrames(fishSprites, 0, 0, 12);
                        clearFrames(coinFrameSprites, 0, 0, 11);
                        clearFrames(heartSprites, 0, 0, blockWeights[45]);
                        clearFrames(digitSprites, 0, 0, 9);
                        // canSave is set to the opposite of what checkSaved reports before going
                        // back to screen 14.
                        if (checkSaved()) {
                            canSave = 0;
                        } else {
                            canSave = 1;
                        }
                        pendingCommand = 0;
                        restart((byte) 14);
                        return;
                    case -5:
                    case 53:
                        // A locked game (keyStates 0) shows either the purchase prompt (state 3)
                        // or the not-enough-coins notice (state 4), depending on whether coins
                        // reach 700. An unlocked game goes to state 8, which saves and then
                        // leaves.
                        if (keyStates[selectedIndex] == 0) {
                            choice = 0;
                            // 700 is the unlock price. It is also the amount subtracted and the
                            // number drawn next to locked entries.
                            if (coins >= 700) {
                                state = 3;
                            } else {
                                state = 4;
                            }
                        } else {
                            state = 8;
                        }
                        break;
                    case -4:
                    case 54:
                        // Focus wraps around through the eight entries. Resetting frameCount
                        // restarts the bounce, and resetting arrowX restarts the scrolling rule
                        // text from the right edge.
                        selectedIndex += 1;
                        if (selectedIndex >= 8) {
                            selectedIndex = 0;
                        }
                        dirtyFlag = 1;
                        frameCount = 0;
                        arrowX = originX + boardWidth - 10;
                        break;
                    case -3:
                    case 52:
                        selectedIndex -= 1;
                        if (selectedIndex < 0) {
                            selectedIndex = 7;
                        }
                        dirtyFlag = 1;
                        frameCount = 0;
                        arrowX = originX + boardWidth - 10;
                        break;
                    default:
                        break;
                }
                pendingCommand = 0;
                break;
            case 3:
                switch (pendingCommand) {
                    case -7:
                        state = 2;
                        break;
                    case -5:
                    case 53:
                        //选择“是“或”否”
                        if (choice == 0) {
                            // The coins are taken and the game unlocked before save(), so the
                            // stored state shows the purchase. The check in state 2 already made
                            // sure coins was at least 700.
                            coins -= 700;
                            keyStates[selectedIndex] = 1;
                            save();
                            state = 2;
                        } else if (choice == 1) {
                            state = 2;
                        }
                        break;
                    case -4:
                    case 54:
                        // Both directions just switch between 0 and 1. choice 0 means buy, and
                        // choice 1 closes the prompt.
                        choice = (choice == 1) ? 0 : 1;
                        break;
                    case -3:
                    case 52:
                        choice = (choice == 1) ? 0 : 1;
                        break;
                    default:
                        break;
                }
                pendingCommand = 0;
                break;
            case 4:
                switch (pendingCommand) {
                    case -7:
                    case -5:
                    case 53:
                        state = 2;
                        break;
                    default:
                        break;
                }
                pendingCommand = 0;
                break;
            case 8:
                // Positions and sprites are dropped and activeFlag cleared before restart. Once
                // restart is called nothing more is drawn this frame.
                xPositions = null;
                yPositions = null;
                clearFrames(fishSprites, 0, 0, 12);
                clearFrames(coinFrameSprites, 0, 0, 11);
                clearFrames(heartSprites, 0, 0, blockWeights[45]);
                clearFrames(digitSprites, 0, 0, 9);
                System.gc();

                activeFlag = 0;
                save();
                restart((byte) 17);
                return;
            default:
                break;
        }

        ++frameCount;

        if (redrawFlag == 0xfffff) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }

        drawBackground(g, background);

        switch (selectedIndex) {
            case 0:
                introScreen.drawScreen(g);
                break;
            case 1:
                menuPanel.drawState(g);
                break;
            case 2:
                panelFive.renderSetup(g);
                break;
            case 3:
                optionScreen.renderMenu(g);
                break;
            case 4:
                overScreen.renderOther(g);
                break;
            case 5:
                panelFour.paintStage(g);
                break;
            case 6:
                panelThree.paint(g);
                break;
            case 7:
                exitPanel.paintStage(g);
                break;
            default:
                break;
        }

        // The rule text scrolls 5 pixels left each frame from arrowX. When drawCenteredLabel
        // returns true, the start goes back to the right edge and the scroll starts over.
        buttonPressed = drawCenteredLabel(g, COLORS[selectedIndex], ruleTexts[selectedIndex],
                hitCount, hitBonus, labelWidth, labelHeight, arrowX);
        if (buttonPressed)
            arrowX = originX + boardWidth - 10;
        else
            arrowX -= 5;

        drawFrame(g, fishSprites[0], centerX, centerY);
        drawFrame(g, fishSprites[1], dragStartX - 21, dragStartY);

        drawFrames(g, coinFrameSprites, coins, coinsX, coinsY, 5);

        for (int i = 0; i < 8; ++i) {
            if (keyStates[i] == 0)
                drawImageAt(g, fishSprites[2], xPositions[i], yPositions[i]);
        }

        if (keyStates[selectedIndex] == 1) {
            drawImageAt(g, heartSprites[selectedIndex], anchorX - 12, anchorY);
            int tx = anchorX - heartSprites[selectedIndex].offsetX - digitSprites[8].width - digitSprites[selectedIndex].width - 2;
            drawImageAt(g, digitSprites[selectedIndex], tx - 12, anchorY + 3);
            drawImageAt(g, digitSprites[8], tx + digitSprites[selectedIndex].width, anchorY + 3);
            // The unlocked icon sits 2 pixels higher for the first three frames after a focus
            // change. The locked icon instead bobs by 2 pixels on every other frame.
            if (frameCount < 3) {
                drawImageAt(g, fishSprites[4 + selectedIndex], xPositions[selectedIndex], yPositions[selectedIndex] - 2);
            } else
                drawImageAt(g, fishSprites[4 + selectedIndex],
                            xPositions[selectedIndex], yPositions[selectedIndex]);
        } else {
            drawImageAt(g, heartSprites[selectedIndex], coinX - 20, anchorY);
            drawImageAt(g, fishSprites[3], xPositions[selectedIndex], yPositions[selectedIndex] - frameCount % 2 * 2);
            drawImageAt(g, coinFrameSprites[10], hintX, hintY);
            drawFrames(g, coinFrameSprites, 700, hintX2, hintY2, 4);
        }

        if (state == 3) {
            drawWindow(g, 44, 60, 155, 156, 2);
            final int _x = originX + boardWidth / 2 - borderSprites[9].offsetX + borderSprites[11].width / 2 +
                    choice * borderSprites[9].offsetX;
            final int _y = originY + 60 + 156 - borderSprites[9].height * 3 + (borderSprites[9].height - borderSprites[11].height) / 2;
            drawImageAt(g, borderSprites[11], _x, _y);
            drawMarkedTextWidths(g, 0, "打开游戏时需要700金币,打开游戏吗？", 110, originX + 44 + 20, originY + 60 + 20, 16);
            addRect(originX + 44, originY + 60, 155, 156);
        } else if (state == 4) {
            drawWindow(g, 44, 60, 155, 156, 1);
            drawMarkedTextWidths(g, 0, "打开游戏时需要700金币,打开游戏吗？", 110, originX + 44 + 20, originY + 60 + 20, 16);
            addRect(originX + 44, originY + 60, 155, 156);
        }

        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }
}
