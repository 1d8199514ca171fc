import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen-state canvas. Each screen method runs once per frame and is driven by `state`.
 * STATE_START builds the static artwork into the background image, then falls through into
 * STATE_INIT_WAIT so that the first frame also handles a key and draws.
 */
public class CatBubbleGame extends BaseCanvas implements Runnable {

    public static final byte STATE_START           = 1;
    public static final byte STATE_INIT_WAIT       = 2;
    public static final byte STATE_EXIT            = 8;
    Graphics screenGraphics;
    Controller controller;
    public static int screenWidth;
    public static int screenHeight;
    public static int boardWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    public byte state;
    public int frameCount;
    public byte gameMode;
    Cell[][] cells;
    public byte buttonSelect;
    public int redrawFlag;
    public int levelIndex;
    public int pageIndex;
    public Image background;
    public Sprite[] titleSprites;
    public Sprite[] heartSprites;
    public Sprite[] cardSprites;
    public Sprite[] buttonSprites2;
    public Sprite[] buttonSprites;
    int helpIndex; // 说明页索引
    public int menuChoice;
    public static final int[][] buttonPositions = {{54, 118}, {54, 148}, {54, 88}, {54, 178}};
    public static final int[][] cursorPositions = {{121, 125}, {121, 155}, {121, 95}, {121, 185}};
    public int cursorIndex;
    public int bonusPoints;
    public int bonusTimer2;
    public int centerX;
    public int centerY;
    public int anchorX;
    public int anchorY;
    public int clipX;
    public int clipY;
    public int lastWidth;
    public int lastHeight;

    /**
     * Credits pager. The left and right keys step menuChoice within 0..3 and clamp at the ends
     * without wrapping. The right soft key leaves through `restart((byte) 14)`.
     */
    void optionSelect(Graphics g) {
        switch (state) {
            case STATE_START: {
                drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                // The sprites are loaded, drawn into the background and released at once, so that
                // only the composed background stays in memory.
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawFrame(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 3, 1, 0, false);

                int row = 128;
                // The header strip is 128 pixels wide, tiled from whole frames. With a 10-pixel
                // tile, integer division gives 12 tiles, offsetX ends at 120, and the end piece is
                // drawn there.
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawFrame(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawFrame(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                // The left end piece is drawn over the first tile, so it has to come after the
                // tiling loop.
                drawFrame(screenGraphics, buttonSprites2[2], originX, originY + 16);

                // This centres the title inside the strip. With a 60×12 title on a 20-pixel-high
                // tile, bx = 34 and by = 16 + 4 = 20.
                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawFrame(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                // Copies the composed screen into `background`. Later frames restore from it
                // instead of rebuilding.
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                frameCount = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                frameCount++;
                switch (pendingKey) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        menuChoice++;
                        if (menuChoice >= 3) {
                            menuChoice = 3;
                        }
                        break;
                    case -3: // left
                    case '4':
                        menuChoice--;
                        if (menuChoice < 0) {
                            menuChoice = 0;
                        }
                        break;
                }
                // The key is consumed whether or not it matched, so a press acts only once.
                pendingKey = 0;
                break;
            case STATE_EXIT:
                restart((byte) 14);
                return;
        }
        // 1048575 is used as a marker that asks for a full background copy on the next frame. Any
        // other value is ignored here.
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);

        int textX = 55;
        int textY = 88;
        // menuChoice stays within 0..3, so creditLines must have at least four entries.
        drawMarkedTextWidths(g, 0, creditLines[menuChoice], 200, originX + textX - 2, originY + textY - 10, 20);

        drawPanelRect(g, originX + textX + 90, originY + textY - 2, 30,
                menuChoice + 1, creditLines.length, 255);
        addRect(originX + textX, originY + textY - 2, 175, 190);
        // The clip values are reset to the full screen after every frame.
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Level text pager. levelIndex is reset to 0 on entry and clamped to 0..11, so helpTexts2
     * needs at least 12 entries.
     */
    void drawLevelSelect(Graphics g) {
        switch (state) {
            case STATE_START: {
                drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawFrame(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                // This uses the same header as the credits screen. Only the title frame (1)
                // differs.
                loadFramesAlt(buttonSprites, 41, 1, 1, 0, false);

                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawFrame(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawFrame(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawFrame(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawFrame(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                levelIndex = 0;
                frameCount = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                frameCount++;
                switch (pendingKey) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        levelIndex++;
                        if (levelIndex >= 11) {
                            levelIndex = 11;
                        }
                        break;
                    case -3: // left
                    case '4':
                        levelIndex--;
                        if (levelIndex < 0) {
                            levelIndex = 0;
                        }
                        break;
                }
                pendingKey = 0;
                break;
            case STATE_EXIT:
                restart((byte) 30);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);

        int textX = 52;
        int textY = 88;
        drawMarkedTextWidths(g, 0, helpTexts2[levelIndex], 200, originX + textX - 2, originY + textY - 10, 20);

        drawPanelRect(g, originX + textX + 90, originY + textY - 2, 30,
                levelIndex + 1, helpTexts2.length, 255);
        addRect(originX + textX, originY + textY - 2, 175, 190);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Draws "current/total", for example "3/12". Anchor 17 is TOP|HCENTER, so x is the centre of
     * the text, offset by half the width plus 5.
     */
    void drawPanelRect(Graphics g, int x, int y, int width, int current, int total, int color) {
        g.setColor(color);
        g.drawString(new StringBuffer().append(current).append("/").append(total).toString(),
                x + width / 2 + 5,
                y - 5, 17);
    }

    /**
     * Help pager. helpIndex is reset to 0 on entry and clamped to 0..24, so helpTexts must hold at
     * least 25 entries.
     */
    void optionSelect2(Graphics g) {
        switch (state) {
            case STATE_START: {
                drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawFrame(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 2, 1, 0, false);

                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawFrame(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawFrame(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawFrame(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawFrame(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                helpIndex = 0;
                frameCount = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                frameCount++;
                switch (pendingKey) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        helpIndex++;
                        if (helpIndex >= 24) {
                            helpIndex = 24;
                        }
                        break;
                    case -3: // left
                    case '4':
                        helpIndex--;
                        if (helpIndex < 0) {
                            helpIndex = 0;
                        }
                        break;
                }
                pendingKey = 0;
                break;
            case STATE_EXIT:
                restart((byte) 30);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);

        int textX = 47;
        int textY = 88;
        if (helpIndex != 25)
            drawMarkedTextWidths(g, 0, helpTexts[helpIndex], 200, originX + textX, originY + textY - 10,
                    20);

        // Unlike the other pagers, the page counter here sits below the text block, at +125.
        drawPanelRect(g, originX + textX + 95, originY + textY + 125, 40,
                helpIndex + 1, helpTexts.length, 255);
        addRect(originX + textX, originY + textY - 2, 175, 190);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Options screen with two rows. Row 0 toggles gameMode between 0 and 1, and row 1 cycles
     * buttonSelect through 0..2. Up and down wrap the cursor between the two rows.
     */
    void mainMenu(Graphics g) {
        switch (state) {
            case STATE_START: {
                drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
                titleSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    titleSprites[i] = new Sprite();
                }
                loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
                drawImageAt(screenGraphics, titleSprites[0], originX, originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites2, 38, 2, 3, 0, false);
                buttonSprites = new Sprite[1];
                for (int i = 0; i < 1; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 41, 5, 1, 0, false);

                int row = 128;
                int tileCount = row / buttonSprites2[0].width;
                int offsetX = 0;
                for (int i = 0; i < tileCount; i++) {
                    drawImageAt(screenGraphics, buttonSprites2[0], originX + offsetX,
                            originY + 16);
                    offsetX += buttonSprites2[0].width;
                }

                drawImageAt(screenGraphics, buttonSprites2[1], originX + offsetX,
                        originY + 16);
                drawImageAt(screenGraphics, buttonSprites2[2], originX, originY + 16);

                int bx = (row - buttonSprites[0].width) / 2;
                int by = 16 + (buttonSprites2[0].height - buttonSprites[0].height) / 2;
                drawImageAt(screenGraphics, buttonSprites[0], originX + bx, originY + by);
                drawWindow(screenGraphics, 32, 58, 175, 186, 1);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                // buttonSprites is reused three times. First it holds the one header frame, then
                // six row frames from set 43, and finally 13 frames (43 from 6) that stay loaded
                // for per-frame drawing. The exit path frees exactly those 13.
                buttonSprites = new Sprite[6];
                for (int i = 0; i < 6; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 43, 0, 6, 0, false);

                // Frames 4 and 5 are drawn on top of each other at each value slot to put the
                // empty value boxes into the background.
                for (int i = 0; i < 2; i++) {
                    drawImageAt(screenGraphics, buttonSprites[i],
                            originX + buttonPositions[i][0],
                            originY + buttonPositions[i][1]);
                    drawImageAt(screenGraphics, buttonSprites[4],
                            originX + cursorPositions[i][0],
                            originY + cursorPositions[i][1]);
                    drawImageAt(screenGraphics, buttonSprites[5],
                            originX + cursorPositions[i][0],
                            originY + cursorPositions[i][1]);
                }

                clearFrames(buttonSprites, 0, 0, 6);
                buttonSprites = new Sprite[13];
                for (int i = 0; i < 13; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(buttonSprites, 43, 6, 13, 0, false);
                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                cursorIndex = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                switch (pendingKey) {
                    case -7: // right soft key
                        // The settings are saved before leaving, so that the toggles survive the
                        // restart.
                        save();
                        state = STATE_EXIT;
                        break;
                    case -4: // right
                    case '6':
                        switch (cursorIndex) {
                            case 0:
                                // Left and right act the same on row 0. Either one flips gameMode,
                                // calling controller.release() when it turns off, and
                                // controller.press() plus navigate(0, 1) when it turns on.
                                if (gameMode == 1) {
                                    gameMode = 0;
                                    controller.release();
                                    break;
                                }
                                gameMode = 1;
                                controller.press();
                                navigate(0, 1);
                                break;
                            case 1:
                                // buttonSelect wraps over 0..2. That keeps frame 10 + buttonSelect
                                // inside the 13 loaded frames.
                                buttonSelect++;
                                if (buttonSelect > 2) {
                                    buttonSelect = 0;
                                }
                                break;
                        }
                        // In this screen pendingKey is cleared only for handled keys. Other keys
                        // are left in pendingKey.
                        pendingKey = 0;
                        break;
                    case -3: // left
                    case '4':
                        switch (cursorIndex) {
                            case 0:
                                if (gameMode == 1) {
                                    gameMode = 0;
                                    controller.release();
                                    break;
                                }
                                gameMode = 1;
                                controller.press();
                                navigate(0, 1);
                                break;
                            case 1:
                                buttonSelect--;
                                if (buttonSelect < 0) {
                                    buttonSelect = 2;
                                }
                                break;
                        }
                        pendingKey = 0;
                        break;
                    case -2: // down
                    case '8':
                        cursorIndex++;
                        if (cursorIndex >= 2) {
                            cursorIndex = 0;
                        }
                        pendingKey = 0;
                        break;
                    case -1: // up
                    case '2':
                        cursorIndex--;
                        if (cursorIndex < 0) {
                            cursorIndex = 1;
                        }
                        pendingKey = 0;
                        break;
                }
                break;
            case STATE_EXIT:
                clearFrames(buttonSprites, 0, 0, 13);
                restart((byte) 14);
                pendingKey = 0;
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);
        drawFrame(g, buttonSprites[0], originX + cursorPositions[cursorIndex][0],
                originY + cursorPositions[cursorIndex][1]);
        drawFrame(g, buttonSprites[1], originX + cursorPositions[cursorIndex][0],
                originY + cursorPositions[cursorIndex][1]);
        // gameMode 0 or 1 selects frame 8 or 9.
        drawFrame(g, buttonSprites[8 + gameMode], originX + cursorPositions[0][0], originY + cursorPositions[0][1]);
        drawFrame(g, buttonSprites[10 + buttonSelect], originX + cursorPositions[1][0],
                originY + cursorPositions[1][1]);
        // Underline for the selected row: two 126-pixel lines in two shades, 25 pixels below the
        // button. It is marked dirty as a 128×2 rectangle.
        int x = originX + buttonPositions[cursorIndex][0] + 5;
        int y = originY + buttonPositions[cursorIndex][1] + 25;
        g.setColor(0x63619C);
        g.drawLine(x, y, x + 126, y);
        g.setColor(0x9496BD);
        g.drawLine(x, y + 1, x + 126, y + 1);
        addRect(x, y, 128, 2);
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

    /**
     * Paints the play-area backdrop as a vertical gradient. The colour steps every 5 rows, in step
     * = viewHeight / 5 increments, so viewHeight must be at least 5 or the division throws.
     */
    public void drawBackdrop() {
        Object g = null;
        screenGraphics.setColor(0x232323);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        Sprite[] sprites = new Sprite[1];
        for (int i = 0; i < 1; i++) {
            sprites[i] = new Sprite();
        }
        loadFramesAlt(sprites, 31, 0, 1, 0, false);
        int x = originX;
        int y = originY;
        int width = boardWidth;
        int height = viewHeight;
        int step = height / 5;
        int startR = 33;
        int startG = 47;
        int startB = 117;
        int endR = 95;
        int endG = 161;
        int endB = 214;
        // The deltas are integer-truncated. With a height of 200, step = 40, so the deltas are R
        // 62/40 = 1, G 114/40 = 2 and B 97/40 = 2, and the end colour is not reached exactly.
        int deltaR = (endR - startR) / step;
        int deltaG = (endG - startG) / step;
        int deltaB = (endB - startB) / step;
        for (int i = 0; i < height; i++) {
            // Masking keeps each channel inside its own byte of the 0xRRGGBB value.
            int color = ((startR & 0xFF) << 16)
                    | ((startG & 0xFF) << 8)
                    |  (startB & 0xFF);
            screenGraphics.setColor(color);
            screenGraphics.drawLine(x, y + i, x + width, y + i);
            if (i % 5 == 0) {
                startR += deltaR;
                startG += deltaG;
                startB += deltaB;
            }
        }

        int drawX = originX;
        // The frame is bottom-aligned to the view area.
        int drawY = originY + viewHeight - sprites[0].height;
        drawFrame(screenGraphics, sprites[0], drawX, drawY);
        clearFrames(sprites, 0, 0, 1);
    }


    public void drawProgressBar(Graphics g, int x, int y, int barWidth, int percent) {
        int barHeight = 10;
        fillRectColor(g, x, y, barWidth, barHeight, 0);
        // Multiplying before dividing keeps precision. For example, percent 50 with a width of 120
        // gives a 60-pixel fill, while percent * (barWidth / 100) would truncate. The caller is
        // expected to keep percent within 0..100.
        fillRectColor(g, x, y, percent * barWidth / 100, barHeight, 0x92DBFF);
        g.setColor(0x92DBFF);
        g.drawRoundRect(x, y, barWidth, barHeight, 0, 0);
    }

    /**
     * Record table pager. pageIndex wraps over 0..7, and each page shows five rows from
     * cells[pageIndex].
     */
    public void drawPageList(Graphics g) {
        switch (state) {
            case STATE_START: {
                drawBackdrop();
                buttonSprites2 = new Sprite[3];
                for (int i = 0; i < 3; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                // Slot 0 comes from set 47. Slots 1 and 2 come from set 38, starting at frame 7.
                loadFramesAlt(buttonSprites2, 47, 0, 1, 0, false);
                loadFramesAlt(buttonSprites2, 38, 7, 2, 1, false);
                centerX = originX + boardWidth / 2;
                centerY = originY + buttonSprites2[0].height / 2;
                drawImageAt(screenGraphics, buttonSprites2[0], centerX, centerY);
                // The side pieces sit just outside the centre frame's pivot, mirrored about
                // centerX, and share the same vertical alignment.
                int leftX = centerX - buttonSprites2[0].pivotX - buttonSprites2[1].width / 2;
                int leftY = centerY - (buttonSprites2[0].height - buttonSprites2[1].height) / 2;
                drawImageAt(screenGraphics, buttonSprites2[1], leftX, leftY);
                int rightX = centerX + buttonSprites2[0].pivotX + buttonSprites2[1].width / 2;
                drawImageAt(screenGraphics, buttonSprites2[2], rightX, leftY);
                // heartSprites is indexed by pageIndex, so blockWeights[45] must be at least 8.
                heartSprites = new Sprite[blockWeights[45]];
                for (int i = 0; i < blockWeights[45]; i++) {
                    heartSprites[i] = new Sprite();
                }
                loadFramesAlt(heartSprites, 45, 0, blockWeights[45], 0, false);
                anchorX = centerX;
                anchorY = centerY + (buttonSprites2[0].height - heartSprites[0].height) / 2;
                cardSprites = new Sprite[7];
                for (int i = 0; i < 7; i++) {
                    cardSprites[i] = new Sprite();
                }
                for (int i = 0; i < 7; i++) {
                    loadFramesAlt(cardSprites, 0, i * 14, 1, i, false);
                    // The pivots are centred so that cards draw centred on the row slot.
                    cardSprites[i].pivotX = cardSprites[i].width / 2;
                    cardSprites[i].pivotY = cardSprites[i].height / 2;
                }
                clearFrames(buttonSprites2, 0, 0, 3);
                int ox = originX;
                int oy = originY;
                // bonusPoints and bonusTimer2 hold the table's top-left corner here. Per-frame
                // drawing reads them back.
                bonusPoints = ox + 30;
                bonusTimer2 = oy + 45;
                int rowStart = bonusPoints;
                int rowCol = bonusTimer2;
                screenGraphics.setColor(16777215);
                // Each row has three boxes, 37, 32 and 98 wide, starting at offsets 0, 42 and 79.
                // Rows are 37 pixels apart.
                for (int i = 0; i < 5; i++) {
                    screenGraphics.drawRect(rowStart, rowCol, 37, 33);
                    rowStart += 42;
                    screenGraphics.drawRect(rowStart, rowCol, 32, 33);
                    rowStart += 37;
                    screenGraphics.drawRect(rowStart, rowCol, 98, 33);
                    rowCol += 37;
                    rowStart = bonusPoints;
                }
                int menuX = bonusPoints;
                int menuText = originY + viewHeight - 20;
                String menuTextString = "返回";
                drawOutlinedText(screenGraphics, menuTextString, 290, menuText, 16777215, 0, 20);

                menuX += 38 + 33 + 99 + 43 + 8;

                drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
                pageIndex = 0;
                state = STATE_INIT_WAIT;
            }
            case STATE_INIT_WAIT:
                switch (pendingKey) {
                    case -7: // right soft key
                        state = STATE_EXIT;
                        pendingKey = 0;
                        break;
                    case -4: // right
                    case '6':
                        pageIndex++;
                        if (pageIndex >= 8) {
                            pageIndex = 0;
                        }
                        // Changing the page forces a full background copy so that the previous
                        // page's card and counts are erased.
                        redrawFlag = 1048575;
                        break;
                    case -3: // left
                    case '4':
                        --pageIndex;
                        if (pageIndex < 0) {
                            pageIndex = 7;
                        }
                        redrawFlag = 1048575;
                        break;
                }
                pendingKey = 0;
                break;
            // State 7 frees the page sprites but does not restart, so the caller decides the next
            // screen.
            case 7:
                clearFrames(heartSprites, 0, 0, blockWeights[45]);
                clearFrames(cardSprites, 0, 0, 7);
                return;
            // Both exit paths free the heart and card frames before leaving, matching what
            // STATE_START loaded.
            case STATE_EXIT:
                clearFrames(heartSprites, 0, 0, blockWeights[45]);
                clearFrames(cardSprites, 0, 0, 7);
                restart((byte) 14);
                return;
        }
        if (redrawFlag == 1048575) {
            drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
            redrawFlag = 0;
        }
        drawBackground(g, background);
        int hx = 79 + heartSprites[pageIndex].pivotX;
        drawFrame(g, heartSprites[pageIndex], hx, anchorY);
        int rowStart = bonusPoints;
        // rowY is the vertical middle of each row. The text is drawn 7 pixels above it.
        int rowY = bonusTimer2 + 17;
        for (int i = 0; i < 5; i++) {
            String rowLabel = new StringBuffer().append("第").append(i + 1).toString();
            drawOutlinedText(g, rowLabel, rowStart + 19, rowY - 7, 16777215, 0, 17);
            rowStart += 42;
            // A negative spriteIndex marks an empty slot. Such a row shows only its label, with no
            // card or count.
            if (cells[pageIndex][i].spriteIndex >= 0) {
                drawImageAt(g, cardSprites[cells[pageIndex][i].spriteIndex], rowStart + 16, rowY);
                rowStart += 37;
                String countText = new StringBuffer().append(cells[pageIndex][i].count).append(" ").toString();
                // Anchor 24 is TOP|RIGHT, so the count is right-aligned near the wide box's right
                // edge.
                drawOutlinedText(g, countText, rowStart + 99 - 5, rowY - 7, 16777215, 0, 24);
            }
            rowStart = bonusPoints;
            rowY += 37;
        }
        if (state == 3) {
            drawLabel(g,
                    "\u73d0\u6b27\u6bbf\u5e9f\u9611 \u56f0\u79e6 \u5319\u98d8\u51b5\u519c\u4fca \u6977\u642c\u7a8d\u6446\u56bc\u806a\u9cd6?^(\u6ca5\u710a\u4e30 \u516c\u4e30, \u70f9\u62f3\u4e30 \u4f55\u82de)",
                    (byte) 2, (byte) 7);
        }
        clipX = 0;
        clipY = 0;
        lastWidth = screenWidth;
        lastHeight = screenHeight;
    }

}
