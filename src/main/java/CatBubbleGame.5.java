import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the title menu and the in-game menu pages, drawing into bufferGraphics or
 * screenGraphics and reading the last key from keyCode.
 */
public class CatBubbleGame extends BaseCanvas implements Runnable {

    /**
     * Graphics the title menu picture is built into once, before the menu loop starts.
     */
    Graphics screenGraphics;
    // 1048575 asks for the whole background to be drawn again
    public int redrawFlag;
    public Image background;
    public Sprite[] titleSprites;
    public Sprite[] borderSprites;
    Controller controller;
    public static final byte STATE_START = 1;
    public static int screenWidth;
    public static int screenHeight;
    public static int boardWidth;
    public static int viewHeight;
    public static int originX;
    public static int originY;
    /**
     * Screen state read by paintFrame: STATE_START builds the title picture, 2 runs the title
     * menu, 8 leaves it.
     */
    public byte state;
    public int frameCount;
    public Graphics bufferGraphics;
    public int selectedIndex;
    public int choice;
    public Sprite[] buttonSprites2;
    public Sprite[] buttonSprites;
    int cursor;
    /**
     * Current page of handlePauseMenu, from 0 to 5 as listed on that method.
     */
    int pageStartY;
    /**
     * Page phase: 50 is the only value the shown pages set, and it runs their key handling.
     */
    int pageEndX;
    public boolean repaintRequested;
    /**
     * Y offsets of the title button rows: index 0 is the top banner and 1 and 2 are the two
     * selectable buttons.
     */
    public static final int[] columnOffsets = {33, 79, 107, 135, 163};
    public int optionIndex;
    public int levelIndex;
    int helpIndex;
    /**
     * Button positions on the settings page; only rows 0 and 1 are used there, and the same cursor
     * index picks the underline position.
     */
    public static final int[][] buttonPositions = {{54,   118}, {54,   148}, {54,   88}, {54,   178}};

    /**
     * Value-sprite positions on the settings page, kept in the same order as buttonPositions.
     */
    public static final int[][] cursorPositions = {{121, 125}, {121, 155}, {121, 95}, {121, 185}};

    public int cursorIndex;
    public int clipX;
    public int clipY;
    public int lastWidth, lastHeight;
    /**
     * Value 0 or 1, toggled on the settings page; it also picks sprite 8 or 9 there.
     */
    public byte gameMode;
    /**
     * Cycles through 0..2 on the settings page and picks sprite 10, 11 or 12.
     */
    public byte subIndex;
    Font font;

    // Handles the keys of the in-game menu pages and draws the current page:
    // 0 menu, 1 help choice, 2 settings, 3 and 4 help texts, 5 quit prompt.
    public void handlePauseMenu(byte action) {

        // Every key branch clears keyCode once it has used it, so the same press is not handled
        // again on the next frame.
        switch (this.pageStartY) {
            case 1: {
                switch (keyCode) {
                    // -7 is read as the back key on every page; -1/-2/-3/-4/-5 (up, down, left,
                    // right, fire) are paired with the number-key codes of 2, 8, 4, 6 and 5.
                    case -7:
                        // Going back to page 0 leaves cursor on 1, so the help entry the player
                        // came from stays highlighted.
                        pageStartY = 0;
                        cursor = 1;
                        keyCode = 0;
                        return;
                    case -5:
                    case 53:
                        keyCode = 0;
                        switch (cursor) {
                            case 0:
                                pageStartY = 3;
                                levelIndex = 0;
                                pageEndX = 50;
                                break;
                            case 1:
                                pageStartY = 4;
                                helpIndex = 0;
                                pageEndX = 50;
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        // The two help entries wrap around, going up from 0 lands on 1.
                        cursor--;
                        if (cursor < 0)
                            cursor = 1;
                        keyCode = 0;
                        break;
                    case -2:
                    case 56:
                        cursor++;
                        if (cursor >= 2)
                            cursor = 0;
                        keyCode = 0;
                        break;
                }
                int xPos = 44;
                int yPos = 60;
                int boxWidth = 155;
                int boxHeight = 156;
                if (xPos < 0) {
                    xPos = (boardWidth - boxWidth) / 2;
                }
                if (yPos < 0) {
                    yPos = (viewHeight - boxHeight) / 2;
                }
                // top and bottom edges
                int dx = xPos + borderSprites[0].width;
                int tempY = yPos;
                int fill = boxWidth - borderSprites[0].width
                        - borderSprites[1].width;

                // One more tile than fill divides into is drawn so the edge has no gap. With a
                // fill of 141 and a tile width of 10 there are 14 segments and 15 tiles covering
                // 150 pixels.
                int segments = fill / borderSprites[4].width;
                for (int i = 0; i < segments + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[4],
                            originX + dx, originY + tempY);
                    drawImageAt(bufferGraphics, borderSprites[6],
                            originX + dx,
                            originY + tempY + boxHeight
                                    - borderSprites[6].height);
                    dx += borderSprites[4].width;
                }
                // left and right edges
                int tempX = xPos;
                tempY = yPos + borderSprites[0].height;
                int fillv = boxHeight - borderSprites[0].height
                        - borderSprites[2].height;
                int segments2 = fillv / borderSprites[5].height;
                for (int i = 0; i < segments2 + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[7],
                            originX + tempX, originY + tempY);

                    drawImageAt(bufferGraphics, borderSprites[5],
                            originX + tempX + boxWidth
                                    - borderSprites[5].width,
                            originY + tempY);

                    tempY += borderSprites[7].height;
                }

                // corners
                drawImageAt(bufferGraphics, borderSprites[0],
                        originX + xPos, originY + yPos);

                tempX = xPos + boxWidth
                        - borderSprites[1].width;
                drawImageAt(bufferGraphics, borderSprites[1],
                        originX + tempX, originY + yPos);

                tempX = xPos;
                tempY = yPos + boxHeight
                        - borderSprites[2].height;
                drawImageAt(bufferGraphics, borderSprites[2],
                        originX + tempX, originY + tempY);

                tempX = xPos + boxWidth
                        - borderSprites[3].width;
                tempY = yPos + boxHeight
                        - borderSprites[3].height;
                drawImageAt(bufferGraphics, borderSprites[3],
                        originX + tempX, originY + tempY);

                tempX = xPos + borderSprites[0].width;

                tempY = yPos + borderSprites[0].height;

                // The inner fill leaves out one corner width and height on each side. A 10-pixel
                // corner on the 155x156 box gives a 135x136 white area.
                fillRectColor(bufferGraphics,
                        originX + tempX,
                        originY + tempY,
                        boxWidth - borderSprites[0].width * 2,
                        boxHeight - borderSprites[0].height * 2,
                        0xFFFFFF
                );
                tempX = originX + 44 + 20;
                int cx = originY + 60 + 20;
                int startX = originX + boardWidth / 2
                        - borderSprites[9].spacing
                        + borderSprites[11].width / 2
                        + selectedIndex * borderSprites[9].spacing;
                int cy = originY + 60 + 156
                        - borderSprites[9].height * 3
                        + (borderSprites[9].height - borderSprites[11].height)
                        / 2;

                int menuX = 44;
                int menuY = 60;
                int clipW = 155;
                int clipH = 156;
                bufferGraphics.setColor(0);
                // Text is centred in the box as if there were four lines. With a 16-pixel font the
                // top line sits (156 - 64 - 8) / 2 + 5 = 47 pixels below menuY.
                bufferGraphics.drawString("游戏操作",
                        menuX + (clipW - font.stringWidth("游戏操作")) / 2 + 5,
                        menuY + (clipH - font.getHeight() * 4 - 8) / 2 + 5, 0);
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString("游戏说明",
                        menuX + (clipW - font.stringWidth("游戏说明")) / 2 + 5,
                        menuY + (clipH - font.getHeight() * 4 - 8) / 2 + 5,
                        0);
                // The highlight is one line height plus 2 tall and moves by that much for each
                // step of cursor, so it stays on the same row as the text.
                bufferGraphics.drawRect(menuX + 20, 60
                        + (clipH - font.getHeight() * 4 - 8) / 2
                        + cursor * (font.getHeight() + 2) - 2, clipW - 40,
                        font.getHeight() + 2);

                break;
            }
            case 0: {
                switch (keyCode) {
                    case -7:
                        // Resume hands control back to the state the caller passed in and asks for
                        // a full background redraw.
                        state = action;
                        redrawFlag = 1048575;
                        keyCode = 0;
                        repaintRequested = true;
                        break;
                    case -5:
                    case 53:
                        keyCode = 0;
                        switch (cursor) {
                            case 0:
                                state = action;
                                break;
                            case 1:
                                // Opening the help page puts the cursor on its first entry.
                                pageStartY = 1;
                                cursor = 0;
                                break;
                            case 2:
                                pageStartY = 2;
                                pageEndX = 50;
                                break;
                            case 3:
                                pageStartY = 5;
                                pageEndX = 50;
                                // The quit prompt always opens with choice 1 selected, which
                                // returns to the menu if confirmed, so a single fire press does
                                // not quit.
                                choice = 1;
                                break;
                        }
                        break;
                    case -1:
                    case 50:
                        // The four entries wrap from 0 to 3 and from 3 back to 0.
                        cursor--;
                        if (cursor < 0)
                            cursor = 3;
                        keyCode = 0;
                        break;
                    case -2:
                    case 56:
                        cursor++;
                        if (cursor >= 4)
                            cursor = 0;
                        keyCode = 0;
                        break;
                }
                byte actionCount = 4;
                int xPos = 44;
                int yPos = 60;
                int boxWidth = 155;
                int boxHeight = 156;
                if (xPos < 0) {
                    xPos = (boardWidth - boxWidth) / 2;
                }
                if (yPos < 0) {
                    yPos = (viewHeight - boxHeight) / 2;
                }
                // top and bottom edges
                int dx = xPos + borderSprites[0].width;
                int tempY = yPos;
                int fill = boxWidth - borderSprites[0].width
                        - borderSprites[1].width;

                int segments = fill / borderSprites[4].width;
                for (int i = 0; i < segments + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[4],
                            originX + dx, originY + tempY);
                    drawImageAt(bufferGraphics, borderSprites[6],
                            originX + dx,
                            originY + tempY + boxHeight
                                    - borderSprites[6].height);
                    dx += borderSprites[4].width;
                }
                // left and right edges
                int tempX = xPos;
                tempY = yPos + borderSprites[0].height;
                int fillv = boxHeight - borderSprites[0].height
                        - borderSprites[2].height;
                int segments2 = fillv / borderSprites[5].height;
                for (int i = 0; i < segments2 + 1; i++) {
                    drawImageAt(bufferGraphics, borderSprites[7],
                            originX + tempX, originY + tempY);

                    drawImageAt(bufferGraphics, borderSprites[5],
                            originX + tempX + boxWidth
                                    - borderSprites[5].width,
                            originY + tempY);

                    tempY += borderSprites[7].height;
                }

                // corners
                drawImageAt(bufferGraphics, borderSprites[0],
                        originX + xPos, originY + yPos);

                tempX = xPos + boxWidth
                        - borderSprites[1].width;
                drawImageAt(bufferGraphics, borderSprites[1],
                        originX + tempX, originY + yPos);

                tempX = xPos;
                tempY = yPos + boxHeight
                        - borderSprites[2].height;
                drawImageAt(bufferGraphics, borderSprites[2],
                        originX + tempX, originY + tempY);

                tempX = xPos + boxWidth
                        - borderSprites[3].width;
                tempY = yPos + boxHeight
                        - borderSprites[3].height;
                drawImageAt(bufferGraphics, borderSprites[3],
                        originX + tempX, originY + tempY);

                tempX = xPos + borderSprites[0].width;

                tempY = yPos + borderSprites[0].height;

                fillRectColor(bufferGraphics,
                        originX + tempX,
                        originY + tempY,
                        boxWidth - borderSprites[0].width * 2,
                        boxHeight - borderSprites[0].height * 2,
                        0xFFFFFF
                );
                int menuX = 44;
                int menuY = 60;
                bufferGraphics.setColor(0);
                bufferGraphics.drawString(
                        "继续游戏",
                        menuX + (boxWidth - font.stringWidth("继续游戏")) / 2 + 7,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5,
                        0
                );
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString(
                        "游戏帮助",
                        menuX + (boxWidth - font.stringWidth("游戏帮助")) / 2 + 7,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5
                        , 0);
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString(
                        "游戏设置",
                        menuX + (boxWidth - font.stringWidth("游戏设置")) / 2 + 7,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5
                        , 0);

                // The last entry is one character longer, so it gets a slightly larger x offset
                // than the others.
                menuY += font.getHeight() + 2;
                bufferGraphics.drawString(
                        "返回主菜单",
                        menuX + (boxWidth - font.stringWidth("返回主菜单")) / 2 + 10,
                        menuY + (boxHeight - font.getHeight() * actionCount - 8) / 2 + 5
                        , 0);

                tempX = menuX + 20;
                // Same row spacing as the text, font height plus 2, with 2 pixels of padding
                // above.
                tempY = 60 + (boxHeight - font.getHeight() * actionCount - 8) / 2 + cursor
                        * (font.getHeight() + 2) - 2;
                int rectWidth = boxWidth - 40;
                int rectHeight = font.getHeight() + 2;
                bufferGraphics.drawRect(tempX, tempY, rectWidth, rectHeight);

                break;
            }
            case 2: {
                switch (this.pageEndX) {
                    case 50:
                        drawWindow(bufferGraphics, 32, 58, 175, 186, 1);
                        // Sprites 0..5 of the settings set are loaded only to draw the buttons,
                        // then they are released before sprites 6..18 are loaded.
                        buttonSprites = new Sprite[6];
                        for (int k = 0; k < 6; k++)
                            buttonSprites[k] = new Sprite();

                        loadFramesAlt(
                                buttonSprites,
                                43,
                                0,
                                6,
                                0,
                                false
                        );
                        for (int j = 0; j < 2; j++) {
                            drawImageAt(
                                    bufferGraphics,
                                    buttonSprites[j],
                                    buttonPositions[j][0] + originX,
                                    buttonPositions[j][1] + originY
                            );
                            drawImageAt(bufferGraphics,
                                    buttonSprites[4],
                                    cursorPositions[j][0] + originX,
                                    cursorPositions[j][1] + originY
                            );

                            drawImageAt(
                                    bufferGraphics,
                                    buttonSprites[5],
                                    cursorPositions[j][0] + originX,
                                    cursorPositions[j][1] + originY
                            );
                        }
                        // After the reload, buttonSprites[0] and [1] are the cursor frames, [8]
                        // and [9] the gameMode values and [10] to [12] the subIndex values, so
                        // indexes below depend on this load.
                        clearFrames(buttonSprites, 0, 0, 6);
                        buttonSprites = new Sprite[13];
                        for (int k = 0; k < 13; k++)
                            buttonSprites[k] = new Sprite();

                        loadFramesAlt(
                                buttonSprites,
                                43,
                                6,
                                13,
                                0,
                                false
                        );
                        switch (keyCode) {
                            case -7:
                                // Settings are saved before going back, so changes stay after
                                // leaving the page.
                                save();
                                keyCode = 0;
                                pageStartY = 0;
                                redrawFlag = 1048575;
                                repaint();
                                return;
                            case -4:
                            case 54:
                                switch (cursorIndex) {
                                    case 0:
                                        // Left and right both toggle gameMode, and the controller
                                        // is switched on or off to match.
                                        if (gameMode == 1) {
                                            gameMode = 0;
                                            controller.turnOff();
                                            break;
                                        }
                                        gameMode = 1;
                                        controller.turnOn();
                                        navigate(0, 1);
                                        break;
                                    case 1:
                                        // subIndex goes through 0..2 and wraps at both ends.
                                        subIndex++;
                                        if (subIndex > 2)
                                            subIndex = 0;
                                        break;
                                }
                                keyCode = 0;
                                break;
                            case -3:
                            case 52:
                                switch (cursorIndex) {
                                    case 0:
                                        if (gameMode == 1) {
                                            gameMode = 0;
                                            controller.turnOff();
                                            break;
                                        }
                                        gameMode = 1;
                                        controller.turnOn();
                                        navigate(0, 1);
                                        break;
                                    case 1:
                                        subIndex--;
                                        if (subIndex < 0)
                                            subIndex = 2;
                                        break;
                                }
                                keyCode = 0;
                                break;
                            case -1:
                            case 50:
                                // Only two settings rows, so cursorIndex stays 0 or 1.
                                cursorIndex--;
                                if (cursorIndex < 0)
                                    cursorIndex = 1;
                                keyCode = 0;
                                break;
                            case -2:
                            case 56:
                                cursorIndex++;
                                if (cursorIndex >= 2)
                                    cursorIndex = 0;
                                keyCode = 0;
                                break;
                        }
                        break;
                    case 8:
                        clearFrames(buttonSprites, 0, 0, 13);
                        pageStartY = 0;
                        keyCode = 0;
                        repaint();
                        return;
                }
                drawFrame(bufferGraphics, buttonSprites[0],
                        cursorPositions[cursorIndex][0] + originX,
                        cursorPositions[cursorIndex][1] + originY);
                drawFrame(bufferGraphics, buttonSprites[1],
                        cursorPositions[cursorIndex][0] + originX,
                        cursorPositions[cursorIndex][1] + originY);
                // gameMode must stay 0 or 1 and subIndex 0..2, or these indexes run past the 13
                // loaded sprites.
                drawFrame(bufferGraphics, buttonSprites[8 + gameMode],
                        cursorPositions[0][0] + originX,
                        cursorPositions[0][1] + originY);
                drawFrame(bufferGraphics, buttonSprites[10 + subIndex],
                        cursorPositions[1][0] + originX,
                        cursorPositions[1][1] + originY);
                int tempX = buttonPositions[cursorIndex][0] + originX + 5;
                int tempY2 = buttonPositions[cursorIndex][1] + originY + 25;
                bufferGraphics.setColor(6513052);
                // Two lines in two colours make a 2-pixel underline under the selected row, and
                // addRect marks that same 128x2 area.
                bufferGraphics.drawLine(tempX, tempY2, tempX + 126, tempY2);
                bufferGraphics.setColor(9737917);
                bufferGraphics.drawLine(tempX, tempY2 + 1, tempX + 126, tempY2 + 1);
                addRect(tempX, tempY2, 128, 2);
                // The clip is reset to the whole screen so the next repaint covers the full
                // window.
                clipX = 0;
                clipY = 0;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                repaint();
                break;
            }
            case 3: {
                switch (this.pageEndX) {
                    case 50:
                        drawWindow(bufferGraphics, 32, 58, 175, 186, 1);
                        frameCount++;
                        switch (keyCode) {
                            case -7:
                                pageStartY = 1;
                                keyCode = 0;
                                return;
                            case -4:
                            case 54:
                                // Page index stops at 11 rather than wrapping, so helpTexts2 needs
                                // at least 12 entries.
                                levelIndex++;
                                if (levelIndex >= 11)
                                    levelIndex = 11;
                                break;
                            case -3:
                            case 52:
                                levelIndex--;
                                if (levelIndex < 0)
                                    levelIndex = 0;
                                break;
                        }
                        keyCode = 0;
                        break;
                }
                int tempX = 52;
                int loadTemp = 88;
                int boardIndex = 0;

                drawMarkedTextWidths(
                        bufferGraphics,
                        boardIndex,
                        helpTexts2[levelIndex],
                        200,
                        (tempX - 2) + originX,
                        (loadTemp - 10) + originY,
                        20
                );
                // Page indicator shows the page number counted from 1 out of helpTexts2.length.
                drawPanelRect(bufferGraphics, tempX + 90 + originX,
                        (loadTemp - 2) + originY, 30, levelIndex + 1,
                        helpTexts2.length, 0xFF);

                addRect(tempX + originX, (loadTemp - 2) + originY, 175,
                        190);

                clipX = 0;
                clipY = 0;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                break;
            }
            case 4: {
                switch (this.pageEndX) {
                    case 50:
                        drawWindow(bufferGraphics, 32, 58, 175, 186, 1);
                        frameCount++;
                        switch (keyCode) {
                            case -7:
                                pageStartY = 1;
                                keyCode = 0;
                                return;
                            case -4:
                            case 54:
                                helpIndex++;
                                // Page index stops at 24 rather than wrapping, so helpTexts needs
                                // at least 25 entries.
                                if (helpIndex >= 24)
                                    helpIndex = 24;
                                break;
                            case -3:
                            case 52:
                                helpIndex--;
                                if (helpIndex < 0)
                                    helpIndex = 0;
                                break;
                        }
                        keyCode = 0;
                        break;
                    case 8:
                        restart((byte) 30);
                        return;
                }
                int tempX = 47;
                int loadTemp = 88;
                int boardIndex = 0;
                if (helpIndex != 25) {
                    drawMarkedTextWidths(
                            bufferGraphics,
                            boardIndex,
                            helpTexts[helpIndex],
                            200,
                            tempX + originX,
                            (loadTemp - 10) + originY,
                            20
                    );
                }
                drawPanelRect(bufferGraphics, tempX + 89 + originX,
                        loadTemp + 120 + originY, 40, helpIndex + 1,
                        helpTexts.length, 0xFF);

                addRect(tempX + originX, (loadTemp - 2) + originY, 175,
                        190);

                clipX = 0;
                clipY = 0;
                lastWidth = screenWidth;
                lastHeight = screenHeight;
                break;
            }
            case 5:
                switch (this.pageEndX) {
                    case 50: {
                        frameCount++;
                        switch (keyCode) {
                            case -7:
                                keyCode = 0;
                                pageStartY = 0;
                                redrawFlag = 1048575;
                                repaint();
                                break;
                            case -4:
                            case 54:
                                // Left and right only flip choice between 0 and 1.
                                if (choice == 1) {
                                    choice = 0;
                                    break;
                                }
                                choice = 1;
                                break;
                            case -3:
                            case 52:
                                if (choice == 1) {
                                    choice = 0;
                                    break;
                                }
                                choice = 1;
                                break;
                            case -5:
                            case 53:
                                // Choice 0 confirms and restarts at 14; choice 1 closes the prompt
                                // and redraws the whole background.
                                if (choice == 0) {
                                    pageStartY = 0;
                                    restart((byte) 14);
                                } else if (choice == 1) {
                                    keyCode = 0;
                                    pageStartY = 0;
                                    redrawFlag = 1048575;
                                    repaint();
                                }
                                break;
                        }
                        // keyCode is cleared here for every key, including the ones that were not
                        // handled.
                        keyCode = 0;
                        drawWindow(bufferGraphics, 44, 60, 155, 156,
                                2);
                        // The marker moves one spacing step for each step of choice, starting half
                        // a marker width to the right of centre minus one step.
                        int startX = originX + boardWidth / 2
                                - borderSprites[9].spacing
                                + borderSprites[11].width / 2
                                + choice * borderSprites[9].spacing;
                        int cy = originY + 60 + 156
                                - borderSprites[9].height * 3
                                + (borderSprites[9].height - borderSprites[11].height)
                                / 2;

                        drawImageAt(bufferGraphics, borderSprites[11],
                                startX, cy);
                        int tempX = originX + 44 + 20;
                        int cx = originY + 60 + 20;

                        drawMarkedTextWidths(
                                bufferGraphics,
                                0,
                                "确认返回主菜^单吗?(无法保^存游戏数据)",
                                120,
                                tempX,
                                cx,
                                20
                        );
                        addRect(originX + 44, originY + 60, 155, 156);
                        clipX = 0;
                        clipY = 0;
                        lastWidth = screenWidth;
                        lastHeight = screenHeight;
                        return;
                    }
                    default:
                        return;
                }
            default:
                break;
        }
    }

    // Title menu: builds the menu picture once, then moves the highlighted button.
    void paintFrame(Graphics graphics) {
        switch (state) {
            case STATE_START: {
                drawCountLabel(screenGraphics, 0, 0, screenWidth,
                        screenHeight, 0);
                // Each sprite set is loaded, drawn and released before the next one is loaded, so
                // only a few sprites are held at a time.
                titleSprites = new Sprite[1];
                for (int j = 0; j < 1; j++) {
                    titleSprites[j] = new Sprite();
                }
                loadFramesAlt(
                        titleSprites,
                        36,
                        0,
                        1,
                        0,
                        false
                );
                drawFrame(screenGraphics, titleSprites[0], originX,
                        originY);
                clearFrames(titleSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[3];
                for (int j = 0; j < 3; j++) {
                    buttonSprites2[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites2,
                        38,
                        2,
                        3,
                        0,
                        false
                );
                buttonSprites = new Sprite[1];
                for (int j = 0; j < 1; j++) {
                    buttonSprites[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites,
                        41,
                        0,
                        1,
                        0,
                        false
                );
                int w = 128;
                // The banner is made of whole tiles followed by an end cap. A 128-pixel width with
                // 16-pixel tiles gives 8 tiles, and the cap is placed at x = 128.
                int len = w / buttonSprites2[0].width;
                int dx = 0;
                for (int j = 0; j < len; j++) {
                    drawFrame(screenGraphics, buttonSprites2[0], dx
                            + originX, columnOffsets[0] + originY);
                    dx += buttonSprites2[0].width;
                }
                drawFrame(screenGraphics, buttonSprites2[1], dx + originX,
                        columnOffsets[0] + originY);
                drawFrame(screenGraphics, buttonSprites2[2], originX,
                        columnOffsets[0] + originY);
                // The label is centred over the tiled width and vertically over the tile height.
                int x = (w - buttonSprites[0].width) / 2;
                int y = columnOffsets[0]
                        + (buttonSprites2[0].height - buttonSprites[0].height)
                        / 2;
                drawFrame(screenGraphics, buttonSprites[0], x + originX, y + originY);
                clearFrames(buttonSprites2, 0, 0, 3);
                clearFrames(buttonSprites, 0, 0, 1);
                buttonSprites2 = new Sprite[2];
                for (int j = 0; j < 2; j++) {
                    buttonSprites2[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites2,
                        38,
                        0,
                        2,
                        0,
                        false
                );
                buttonSprites = new Sprite[4];
                for (int j = 0; j < 4; j++) {
                    buttonSprites[j] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites,
                        40,
                        0,
                        4,
                        0,
                        false
                );
                // The first button is 112 wide and each next one is 8 narrower, which matches the
                // width used in state 2 for each optionIndex.
                w = 112;
                for (int i = 0; i < 2; i++) {
                    len = w / buttonSprites2[0].width;
                    dx = 0;
                    for (int j = 0; j < len; j++) {
                        drawFrame(screenGraphics, buttonSprites2[0],
                                dx + originX,
                                columnOffsets[i + 1]
                                        + originY);

                        dx += buttonSprites2[0].width;
                    }
                    drawFrame(screenGraphics, buttonSprites2[1], dx
                            + originX,
                            columnOffsets[i + 1] + originY);
                    x = (w - buttonSprites[i].width) / 2;
                    y = columnOffsets[i + 1]
                            + (buttonSprites2[0].height - buttonSprites[i].height)
                            / 2;
                    drawFrame(screenGraphics, buttonSprites[i], x + originX,
                            y + originY);
                    w -= 8;
                }
                clearFrames(buttonSprites2, 0, 0, 2);
                clearFrames(buttonSprites, 0, 0, 4);
                // The two-slot array from the last load is reused for sprites 5 and 6 of set 38,
                // the highlighted button frames.
                for (int i = 0; i < 2; i++) {
                    buttonSprites2[i] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites2,
                        38,
                        5,
                        2,
                        0,
                        false
                );
                buttonSprites = new Sprite[4];
                for (int i = 0; i < 4; i++) {
                    buttonSprites[i] = new Sprite();
                }
                loadFramesAlt(
                        buttonSprites,
                        40,
                        4,
                        4,
                        0,
                        false
                );
                // The finished picture is shown once before state 2 starts, and state 2 only
                // redraws the button area after this.
                drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
                frameCount = 0;
                state = 2;
            }
            // falls through to draw the menu right away
            case 2: {
                frameCount++;
                // A full background redraw happens only when asked; otherwise only the dirty area
                // below is updated.
                if (redrawFlag == 1048575) {
                    drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
                    redrawFlag = 0;
                }
                drawBackground(graphics, background);
                int w = 112 - optionIndex * 8;
                int len = w / buttonSprites2[0].width;
                int dx = 0;
                // The dirty area is marked before drawing and covers the tiles plus the end cap of
                // the selected button.
                addRect(
                        dx + originX,
                        columnOffsets[1 + optionIndex] + originY,
                        w + buttonSprites2[1].width,
                        buttonSprites2[1].height
                );
                for (int j = 0; j < len; j++) {
                    drawImageAt(graphics, buttonSprites2[0],
                            dx + originX,
                            columnOffsets[1 + optionIndex]
                                    + originY);

                    dx += buttonSprites2[0].width;
                }
                drawImageAt(graphics, buttonSprites2[1], dx + originX,
                        columnOffsets[1 + optionIndex] + originY);
                int x = (w - buttonSprites[optionIndex].width) / 2;
                int y = columnOffsets[1 + optionIndex]
                        + (buttonSprites2[0].height - buttonSprites[optionIndex].height)
                        / 2;
                drawImageAt(
                        graphics,
                        buttonSprites[optionIndex],
                        x + originX,
                        y + originY
                );

                switch (keyCode) {
                    case -2:
                    case 56:
                        // optionIndex stays 0 or 1 here, because it also indexes columnOffsets and
                        // buttonSprites.
                        optionIndex++;
                        if (optionIndex >= 2)
                            optionIndex = 0;
                        keyCode = 0;
                        break;
                    case -1:
                    case 50:
                        optionIndex--;
                        if (optionIndex < 0)
                            optionIndex = 1;
                        keyCode = 0;
                        break;
                    case -5:
                    case 53:
                        state = 8;
                        keyCode = 0;
                        break;
                    case -7:
                        // 10 marks the back key so state 8 can tell it apart from the two menu
                        // entries.
                        optionIndex = 10;
                        state = 8;
                        keyCode = 0;
                        break;
                }
                break;
            }
            case 8:
                // Menu sprites are released before leaving, matching the 2- and 4-sprite sets
                // loaded by STATE_START.
                clearFrames(buttonSprites2, 0, 0, 2);
                clearFrames(buttonSprites, 0, 0, 4);

                switch (optionIndex) {
                    case 10:
                        restart((byte) 14);
                        // optionIndex is reset so the next title menu does not start from the
                        // back-key marker 10.
                        optionIndex = 0;
                        return;
                    case 0:
                        levelIndex = 0;
                        restart((byte) 31);
                        return;
                    case 1:
                        helpIndex = 0;
                        restart((byte) 32);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }
}
