import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CatBubbleGame extends BaseCanvas implements Runnable{

	public void drawWindow(Graphics g, int sx, int sy, int w, int h, int type) {
		if (sx < 0) sx = (boardWidth - w) / 2;
		if (sy < 0) sy = (viewHeight - h) / 2; 
		int count, x, y;
		x = sx + borderSprites[0].width;
		y = sy;
		count = (w - borderSprites[0].width - borderSprites[1].width) / borderSprites[4].width + 1;
		for (int i = 0; i < count; i++) {
			drawImageAt(g, borderSprites[4], originX + x, originY + y);
			drawImageAt(g, borderSprites[6], originX + x, originY + y + h - borderSprites[6].height);
			x += borderSprites[4].width;
		}
		x = sx;
		y = sy + borderSprites[0].height;
		count = (h - borderSprites[0].height - borderSprites[2].height) / borderSprites[5].height + 1;
		for (int i = 0; i < count; i++) {
			drawImageAt(g, borderSprites[7], originX + x, originY + y);
			drawImageAt(g, borderSprites[5], originX + x + w - borderSprites[5].width, originY + y);
			y += borderSprites[7].height;
		}
		x = sx;
		y = sy;
		drawImageAt(g, borderSprites[0], originX + x, originY + y);
		x = sx + w - borderSprites[1].width;
		y = sy;
		drawImageAt(g, borderSprites[1], originX + x, originY + y);
		x = sx;
		y = sy + h - borderSprites[2].height;
		drawImageAt(g, borderSprites[2], originX + x, originY + y);
		x = sx + w - borderSprites[3].width;
		y = sy + h - borderSprites[3].height;
		drawImageAt(g, borderSprites[3], originX + x, originY + y);
		x = sx + borderSprites[0].width;
		y = sy + borderSprites[0].height;
		fillRectColor(g, originX + x, originY + y, w - borderSprites[0].width * 2, h - borderSprites[0].height * 2, 0xffffff);
		if (type == 1) {
			x = sx + w / 2;
			y = sy + h - borderSprites[6].height;
			drawImageAt(g, borderSprites[8], originX + x, originY + y);
		} else if (type == 2) {
			x = sx + w / 2;
			y = sy + h - borderSprites[6].height * 2;
			drawImageAt(g, borderSprites[9], originX + x, originY + y);
		}
	}
	
	void updateIntro(Graphics g) {
		switch (state) {
		// No break: after loading the logos, state 101 runs in this same call so the first fade
		// frame draws immediately.
		case 1:
		    try {
		        imageTop = Image.createImage("/image/logo1.png");
		        imageMiddle = Image.createImage("/image/logo2.png");
		        imageBottom = Image.createImage("/image/logo3.png");
		    } catch (IOException e) {}
		    state = 101;
		// fadeLevel counts frames in this state: 1–14 show the first logo, 15–29 the second raised
		// 30 pixels, 30–44 the third on black, and from 45 the title resources load once before
		// moving to state 2.
		case 101:
		    fadeLevel++;
		    g.setColor(0xffffff);
		    g.fillRect(0, 0, 240, 320);
		
		    if (fadeLevel < 15) {
		        g.drawImage(imageTop, (240 - imageTop.getWidth()) / 2, (320 - imageTop.getHeight()) / 2, 0);
		    } else if (fadeLevel < 30) {
		        g.drawImage(imageMiddle, (240 - imageMiddle.getWidth()) / 2, (320 - imageMiddle.getHeight()) / 2 - 30, 0);
		    } else if (fadeLevel < 45) {
		        g.setColor(0x000000);
		        g.fillRect(0, 0, 240, 320);
		        g.drawImage(imageBottom, (240 - imageBottom.getWidth()) / 2, (320 - imageBottom.getHeight()) / 2, 0);
		    } else {
		        drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
		        titleSprites = new Sprite[2];
		        for (int i = 0; i < 2; i++) titleSprites[i] = new Sprite();
		        loadFramesAlt(titleSprites, 36, 0, 1, 0, false);
		        drawFrame(screenGraphics, titleSprites[0], originX, originY);
		        clearFrames(titleSprites, 0, 0, 2);
		        drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		        titleSprites = new Sprite[9];
		        for (int i = 0; i < 9; i++) titleSprites[i] = new Sprite();
		        loadFramesAlt(titleSprites, 37, 1, 9, 0, false);
		        bubbles = new Sprite[7];
		        for (int i = 0; i < 7; i++) bubbles[i] = new Sprite();
		        for (int i = 0; i < 7; i++) {
		            loadFramesAlt(bubbles, 0, i * 14, 1, i, false);
		            bubbles[i].pivotX = bubbles[i].width / 2;
		            bubbles[i].pivotY = bubbles[i].height / 2;
		        }
		        try {
		            catImages = new Image[4];
		            catImages[0] = Image.createImage("/image/CatName.png");
		            catImages[1] = Image.createImage("/image/catName1.png");
		            catImages[2] = Image.createImage("/image/big.png");
		            catImages[3] = Image.createImage("/image/xiao.png");
		        } catch (IOException e) {}
		        buttons = new Enemy2[5];
		        for (int i = 0; i < 5; i++) {
		            buttons[i] = new Enemy2();
		            buttons[i].active = 0;
		        }
		        // buttonFocus is the frameCount at which the next rising item spawns, so the first
		        // one appears on frame 10 and then every 20 to 39 frames.
		        buttonFocus = 10;
		        frameCount = 0;
		        imageTop = null;
		        imageMiddle = null;
		        imageBottom = null;
		        if (gameMode == 1) { controller.init(); navigate(0, 1); }
		        state = 2;
		    }
		    break;
		case 2:
		    frameCount++;
		    if (redrawFlag == 0xfffff) {
		        drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		        redrawFlag = 0;
		    }
		    drawBackground(g, background);
		    if (buttonFocus == frameCount) {
		        buttonFocus = frameCount + randomRange(20, 40);
		        for (int i = 0; i < 5; i++) {
		            if (buttons[i].active == 0) {
		                buttons[i].active = 1;
		                buttons[i].kind = randomRange(0, 3);
		                buttons[i].color = randomRange(0, 7);
		                // x snaps to a 15-pixel grid: with boardWidth 240, randomRange(0, 12)
		                // gives columns 0 to 11, so offsets 0 to 165.
		                buttons[i].x = originX + randomRange(0, boardWidth / 20) * 15;
		                buttons[i].y = boardBottom + titleSprites[5 + buttons[i].kind].height;
		                buttons[i].speed = randomRange(3, 7);
		                buttons[i].ticks = 0;
		                // Setting i to 5 ends the loop, so at most one free slot is filled per
		                // spawn tick.
		                i = 5;
		            }
		        }
		    }
		    g.setClip(originX, originY, boardWidth, viewHeight);
		    for (int i = 0; i < 5; i++) {
		        if (buttons[i].active == 1) {
		            buttons[i].ticks++;
		            // Over each 15-tick cycle the item moves left 5 times and right 10 times, so
		            // it sways while drifting 5 pixels right per cycle.
		            if (buttons[i].ticks % 15 < 5) buttons[i].x--; else buttons[i].x++;
		            buttons[i].y -= buttons[i].speed;
		            drawFrame(g, titleSprites[5 + buttons[i].kind], buttons[i].x, buttons[i].y);
		            if (buttons[i].kind == 0) drawFrame(g, bubbles[buttons[i].color], buttons[i].x, buttons[i].y);
		            // The slot frees once the item rises above its own height; it is then reused
		            // by the next spawn.
		            if (buttons[i].y < originX - titleSprites[5 + buttons[i].kind].height) buttons[i].active = 0;
		        }
		    }
		    g.setClip(0, 0, screenWidth, screenHeight);
		    // Toggles every 3 frames between the two cat images, drawing titleSprites[8] only on
		    // the first phase, for a simple two-frame animation.
		    if ((frameCount / 3) % 2 == 0) {
		        drawFrame(g, titleSprites[8], screenWidth / 2, boardBottom - viewHeight / 3);
		        g.drawImage(catImages[3], 0, 8, 0);
		    } else {
		        g.drawImage(catImages[2], 0, 8, 0);
		    }
		    g.drawImage(catImages[0], 10, 8, 0);
		    g.drawImage(catImages[1], 140, catImages[3].getHeight() - 28, 0);
		    // Resets the dirty bounds to the full screen so the whole frame is redrawn next time.
		    clipX = 0;
		    clipY = 0;
		    lastWidth = screenWidth;
		    lastHeight = screenHeight;
		    // -5 is the fire key code checked here; it frees all title resources before restart
		    // switches to state 14 so the next screen has memory to load.
		    if (pressedKey == -5) {
		        pressedKey = 0;
		        // canSave is 0 only when all eight keyStates bytes are zero.
		        if (isBlank()) canSave = 0; else canSave = 1;
		        restart((byte) 14);
		        clearFrames(bubbles, 0, 0, 7);
		        clearFrames(titleSprites, 0, 0, 9);
		        for (int i = 0; i < 5; i++) buttons[i] = null;
		        for (int i = 0; i < 4; i++) catImages[i] = null;
		        buttons = null;
		        catImages = null;
		        System.gc();
		    }
		    break;
		}
	}

	/**
	 * True when every one of the first eight keyStates entries is zero; keyStates must hold at
	 * least 8 bytes.
	 */
	boolean isBlank() {
		int count = 0;
		for (int i = 0; i < 8; i++) {
			if (keyStates[i] == 0) count++;
		}
		if (count == 8) return true;
		return false;
	}
	
	public void drawCells(Graphics g, int sx, int sy) {
		for (int i = 0; i < levelStarts.length; i++) {
			int topId;
			// The frame drawn above and below each column depends on its height: 9 uses frame 10,
			// 10 uses 11, anything else uses 12.
			if (levelHeights[i] == 9) {
				topId = 10;
			} else if (levelHeights[i] == 10) {
				topId = 11;
			} else {
				topId = 12;
			}
			drawFrame(g, cakeSprites[topId], sx + levelStarts[i], sy + levelWidths[i]);
			drawCountLabel(g, sx + levelStarts[i], sy + levelWidths[i], levelHeights[i], heights[i], 0);
			drawFrame(g, cakeSprites[topId], sx + levelStarts[i], sy + levelWidths[i] + heights[i]);
		}
	}
	
	int bounceCount;

	/**
	 * f is the frame counter from updateLoading; the scene size uses the smaller of screen width
	 * and height plus 16, and ts is a tenth of that size.
	 */
	public void drawMascot(Graphics g, int f) {
		int cX, cY, w, h, ts;
		if (getWidth() < getHeight() + 16) {
			cX = getWidth() / 2;
			cY = (getHeight() + 16) / 2;
			w = getWidth();
			h = getWidth();
			ts = getWidth() / 10;
		} else {
			cX = getWidth() / 2;
			cY = (getHeight() + 16) / 2;
			w = getHeight() + 16;
			h = getHeight() + 16;
			ts = (getHeight() + 16) / 10;
		}
		int cakeY = (getHeight() + 16) / 6 * 2;
		if (f < 7) {
			// For f 0 to 6 the sprite steps diagonally from the lower right toward the upper left
			// by a sixth of the size each frame, alternating two frames, the even one shifted by
			// ts.
			int x = cX + w / 2 - w / 6 * f;
			int y = cakeY + h / 2 - h / 6 * f;
			if (f % 2 == 0) drawFrame(g, cakeSprites[1], x + ts, y + ts); else drawFrame(g, cakeSprites[0], x, y);
		}
		if (f >= 5 && f <= 7) drawFrame(g, cakeSprites[3], cX, cakeY);
		if (f >= 8) {
			drawFrame(g, cakeSprites[4], cX, cakeY);
			int my = 0;
			// On frames 20 to 23 each of frames 5 to 8 in turn is lifted 5 pixels, one per frame.
			if (f == 20) my = 5;
			drawFrame(g, cakeSprites[5], cX, cakeY - my);
			my = 0;
			if (f == 21) my = 5;
			drawFrame(g, cakeSprites[6], cX, cakeY - my);
			my = 0;
			if (f == 22) my = 5;
			drawFrame(g, cakeSprites[7], cX, cakeY - my);
			my = 0;
			if (f == 23) my = 5;
			drawFrame(g, cakeSprites[8], cX, cakeY - my);
		}
		if (f >= 10) {
			int butterflyY = cakeY + (cakeSprites[4].height - cakeSprites[4].pivotY) + cakeSprites[1].pivotY;
			// Starts 250 pixels right of centre at f 10 and moves left 50 per frame until clamped
			// at cX - 7; the first three clamped frames alternate with a 10-pixel offset to look
			// like a bounce.
			int butterflyX = cX + (15 - f) * 50;
			if (butterflyX < cX - 7) {
				butterflyX = cX - 7;
				// bounceCount is reset in updateLoading state 1, so the bounce replays each time
				// loading starts.
				bounceCount++;
				if (bounceCount < 4) butterflyX += (bounceCount % 2 * 10);
			}
			int my = 0;
			if (f == 24) my = 5;
			drawFrame(g, cakeSprites[9], butterflyX, butterflyY - my);
			int ropeX = butterflyX - cakeSprites[1].pivotX;
			drawFrame(g, cakeSprites[1], ropeX, butterflyY);
			if (f >= 25 && f % 5 != 0 && f % 2 == 0) drawFrame(g, cakeSprites[2], ropeX, butterflyY);
		}
		if (f >= 7 && f <= 15) {
			// Between f 7 and 15 the columns fall from the cake line, with the step growing as f
			// rises: at f 7 the offset is 0, at f 10 it is 3 * 40 = 120.
			drawCells(g, cX - cakeSprites[4].pivotX, cakeY + (f - 7) * (20 + f * 2) - cakeSprites[4].pivotY);
		}
	}

	void updateLoading(Graphics g) {
		switch (state) {
		case 1:
		    // blockWeights[4] gives how many frames pack 4 holds; the array must be at least that
		    // long before loadFrames fills indices 0 to count - 1.
		    cakeSprites = new Sprite[blockWeights[4]];
		    for (int i = 0; i < blockWeights[4]; i++) {
		        cakeSprites[i] = new Sprite();
		    }
		    loadFrames(cakeSprites, 4, 0, blockWeights[4]);
		    System.gc();
		    drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0xffffff);
		    drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		    frameCount = 0;
		    bounceCount = 0;
		    state =  2;
		// No break: setup in state 1 continues into the first drawn frame of state 2.
		case 2:
		    frameCount++;
		    if (redrawFlag == 0xfffff) {
		        drawImageFull(g, background, 0, 0, screenWidth, screenHeight);
		        redrawFlag = 0;
		    }
		    drawBackground(g, background);
		    drawMascot(g, frameCount);
		    clipX = 0;
		    clipY = 0;
		    lastWidth = screenWidth;
		    lastHeight = screenHeight;
		    // Ends after 60 frames or any key press, releasing the pack 4 images; state is left
		    // unchanged here.
		    if (frameCount > 60 || pressedKey != 0) {
		        pressedKey = 0;
		        clearFrames(cakeSprites, 4, 0, blockWeights[4]);
		    }
		    break;
		default:
		    break;
		}
	
	}
	// ===== 游戏状态常量 =====
	public static final byte STATE_START = 1; // 初始状态，用来装载资源
	// ===================== 游戏屏幕尺寸 =====================
	public static int screenWidth;  // 屏幕宽度
	public static int screenHeight; // 屏幕高度
	
	
	
	static public int boardWidth;
	static public int viewHeight;
	static public int originX;//游戏区域逻辑起点 储存游戏起点x坐标，用于所有内容的偏移计算
	static public int originY;//游戏区域逻辑起点 储存游戏起点y坐标
	static public int boardBottom;
	public byte cursorRow;
    public byte state;    // 当前游戏状态机
    public int boardSize; 
    public int frameCount;
    Image[] catImages;
    public int canSave;
    public Enemy2[] buttons;
    public int buttonFocus;
    public Image imageTop;
    public Image imageMiddle;
    public Image imageBottom;
    public int fadeLevel;
    public final int[] levelStarts;
    public final int[] levelWidths;
    public final int[] levelHeights;
    public final int[] heights;
    
	public short anchor; // 对齐方式（左上/居中/右下等，见 Graphics 常量）
    public int clipX; 
    public int clipY;
    public int lastWidth;
    public int lastHeight;
    public Particle[] particles;
    public int particleIndex;
    public int redrawFlag;
    public Image background;
    public Sprite[] bubbles;
    public Sprite[] titleSprites;
    public Sprite[] cakeSprites;
    public Sprite[] borderSprites;
    
    ResourcePack resourcePack = null;
    Graphics screenGraphics;
    Cell[][] cells;
    Controller controller;
    Random random;	// 随机数生成器
    
    public byte gameMode;
    public byte subIndex;
    public byte flags;
    public int coins;
    public byte[] keyStates;
    public byte[] extraBytes;

    String saveFileName;

	public void restart(byte cursorRow) {
		this.cursorRow = cursorRow;
		state = 1;
		redrawFlag = 0xfffff;
		clipX = 0;
		clipY = 0;
		lastWidth = screenWidth;
		lastHeight = screenHeight;
	}

	public void loadFrame(Sprite frame, int pack) {
		if (frame.image == null) {
			// Only frame 0 of the pack is read, and only when the sprite has no image yet, so
			// repeated calls do not reload.
			frame.image = resourcePack.loadImage("/image/MBM/" + pack + "-0", pack);
			frame.pivotX = resourcePack.frameInfo[pack][0][0];
			frame.pivotY = resourcePack.frameInfo[pack][0][1];
			frame.width = resourcePack.frameInfo[pack][0][2];
			frame.height = resourcePack.frameInfo[pack][0][3];
		}
	}

	public void loadFrames(Sprite[] frames, int pack, int start, int count) {
		if (resourcePack == null) {
			// The pack object is created once and later calls reopen it with the new file, so only
			// one pack file is open at a time.
			resourcePack = new ResourcePack("/image/MBH/" + pack + ".mbh", 81920, 0, false);
		} else {
			resourcePack.open("/image/MBH/" + pack + ".mbh", 0);
		}
		for (int i = start; i < start + count; i++) {
			// Frames that already hold an image are skipped; an Error while loading leaves that
			// frame empty and the loop continues.
			if (frames[i].image == null) {
				try {
					frames[i].image = resourcePack.loadImage("/image/MBM/" + pack + "-" + i, pack);
					frames[i].pivotX = resourcePack.frameInfo[pack][i][0];
					frames[i].pivotY = resourcePack.frameInfo[pack][i][1];
					frames[i].width = resourcePack.frameInfo[pack][i][2];
					frames[i].height = resourcePack.frameInfo[pack][i][3];
				} catch (Error e) {}
			}
		}
	}

	// 从资源包读取第 start 帧起的 count 帧，依次放入 frames[offset] 之后的位置
	public void loadFramesAlt(Sprite[] frames, int pack, int start, int count, int offset, boolean altLoad) {
		int loaded = 0;
		if (resourcePack == null) {
			resourcePack = new ResourcePack("/image/MBH/" + pack + ".mbh", 81920, 0, false);
		} else {
			resourcePack.open("/image/MBH/" + pack + ".mbh", 0);
		}
		for (int i = start; i < start + count; i++) {
			// loaded only advances on success, so a failed frame leaves its target slot to be
			// filled by the next source frame; frames needs offset + count slots.
			if (frames[loaded + offset].image == null) {
				try {
					frames[loaded + offset].image = resourcePack.loadImage("/image/MBM/" + pack + "-" + i, pack);
					if (altLoad) {
						// With altLoad the image is read a second time through the other loadImage
						// overload and that result replaces the first.
						frames[loaded + offset].image = resourcePack.loadImage("/image/MBM/" + pack + "-" + i, true, false, pack);
					}
					frames[loaded + offset].pivotX = resourcePack.frameInfo[pack][i][0];
					frames[loaded + offset].pivotY = resourcePack.frameInfo[pack][i][1];
					frames[loaded + offset].width = resourcePack.frameInfo[pack][i][2];
					frames[loaded + offset].height = resourcePack.frameInfo[pack][i][3];
					loaded++;
				} catch (Error e) {}
			}
		}
	}

	public void releaseFrame(Sprite frame, int pack) {
		frame.image = null;
	}

	public void clearFrames(Sprite[] frames, int pack, int start, int count) {
		if (frames == null) {
			return;
		}
		// Clears every element of the array regardless of pack, start and count.
		for (int i = 0; i < frames.length; i++) {
			frames[i].image = null;
		}
	}

	public void drawFrame(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawImage(frame.image, dx, dy, anchor);
	}

	public void drawFrameMirrored(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		// Transform 2 is Sprite.TRANS_MIRROR in MIDP, a horizontal flip of the whole image.
		g.drawRegion(frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), 2, dx, dy, anchor);
	}

	public void drawImageAt(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawImage(frame.image, dx, dy, anchor);
	}

	public void drawImageAtMirrored(Graphics g, Sprite frame, int x, int y) {
		int dx = x - frame.pivotX;
		int dy = y - frame.pivotY;
		g.drawRegion(frame.image, 0, 0, frame.image.getWidth(), frame.image.getHeight(), 2, dx, dy, anchor);
	}

	public void markFrameDirty(Sprite frame, int x, int y) {
		expandClip(x - frame.pivotX, y - frame.pivotY, frame.width, frame.height);
	}

	// 记录一块需要重绘的区域，最多 100 块
	public void addDirtyRect(int x, int y, int w, int h) {
		// Beyond 100 rectangles the extra ones are dropped; particles must already hold 100
		// entries.
		if (particleIndex < 100) {
			particles[particleIndex].x = x;
			particles[particleIndex].y = y;
			particles[particleIndex].width = w;
			particles[particleIndex].height = h;
			particleIndex++;
		}
	}

	public void drawBackground(Graphics g, Image image) {
		g.drawImage(image, 0, 0, anchor);
	}

	public void drawImageFull(Graphics g, Image image, int x, int y, int w, int h) {
		g.drawImage(image, x, y, anchor);
	}

	/**
	 * Grows the dirty bounds to include the rectangle; lastWidth and lastHeight hold right and
	 * bottom edges, not sizes.
	 */
	public void expandClip(int x, int y, int w, int h) {
		if (clipX > x) {
			clipX = x;
		}
		if (clipY > y) {
			clipY = y;
		}
		if (lastWidth < x + w) {
			lastWidth = x + w;
		}
		if (lastHeight < y + h) {
			lastHeight = y + h;
		}
	}

	public int randomRange(int min, int max) {
		// The unsigned shift makes the value non-negative before the modulo, so the result lies in
		// [min, max); max must exceed min or the modulo divides by zero.
		return min + (random.nextInt() >>> 1) % (max - min);
	}

	public void drawPanel(Graphics g, int w, int h, int dx, int dy) {
		// Shift binds looser than minus, so this is (screenWidth - w) / 2, centring the panel.
		int x = screenWidth - w >> 1;
		int y = screenHeight - h >> 1;
		fillRoundRectColor(g, x + dx, y + dy, w, h, 8, 0);
		fillRoundRectColor(g, x + dx + 1, y + dy + 1, w - 2, h - 2, 8, 0);
		fillRoundRectColor(g, x + dx + 2, y + dy + 2, w - 4, h - 4, 8, 3322112);
		fillRoundRectColor(g, x + dx + 3, y + dy + 3, w - 6, h - 6, 8, 3322112);
		fillRoundRectColor(g, x + dx + 4, y + dy + 4, w - 8, h - 8, 8, 11464000);
	}

	public void fillRoundRectColor(Graphics g, int x, int y, int w, int h, int arc, int color) {
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, arc, arc);
	}

	public void fillArcColor(Graphics g, int x, int y, int w, int h, int startAngle, int arcAngle, int color) {
		g.setColor(color);
		g.fillArc(x, y, w, h, startAngle, arcAngle);
	}

	public void drawLineColor(Graphics g, int x1, int y1, int x2, int y2, int color) {
		g.setColor(color);
		g.drawLine(x1, y1, x2, y2);
	}

	public void drawCountLabel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
		addDirtyRect(x, y, w, h);
		expandClip(x, y, w, h);
	}

	public void fillRectColor(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color);
		g.fillRect(x, y, w, h);
	}

	public void drawText(Graphics g, String text, int x, int y, int color) {
		g.setColor(color);
		g.drawString(text, x, y, 4 | 0x10);
		// Text size is estimated as 12 pixels per character by 14 high, not measured from the
		// font.
		addDirtyRect(x, y, text.length() * 12, 14);
		expandClip(x, y, text.length() * 12, 14);
	}

	public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int align) {
		g.setColor(outlineColor);
		// Drawing the text at all nine offsets around the point in the outline colour, then once
		// in the fill colour on top, gives a one-pixel outline.
		for (int ox = x - 1; ox <= x + 1; ox++) {
			for (int oy = y - 1; oy <= y + 1; oy++) {
				g.drawString(text, ox, oy, align);
			}
		}
		g.setColor(color);
		g.drawString(text, x, y, align);
		addDirtyRect(x, y, text.length() * 12, 14);
		expandClip(x, y, text.length() * 12, 14);
	}

	public void drawCharsColor(Graphics g, char[] chars, int offset, int length, int x, int y, int align, int color) {
		g.setColor(color);
		g.drawChars(chars, offset, length, x, y, align);
	}

    /**
     * 将当前进度与所有棋盘单元数据打包成 1024 字节写入存档记录.
     */

    public void save()
    {
        System.out.println("?????????????????????????????");
        int pos = 0;
        byte[] data = new byte[1024];
        data[pos++] = gameMode;
        // Bytes 1 and 2 are skipped and stay zero, so later fields start at fixed offsets:
        // subIndex at 3, flags at 4, keyStates at 5, extraBytes at 13, coins at 20.
        ++pos;
        ++pos;
        data[pos++] = subIndex;
        data[pos++] = flags;
        System.arraycopy(keyStates, 0, data, pos, 8);
        pos += 8;
        System.arraycopy(extraBytes, 0, data, pos, 7);
        pos += 7;
        for(int b = 0; b < 4; b++)
        {
            data[pos + b] = intToBytes(coins)[b];
        }

        pos += 4;
        // Each of the 8 by 5 cells takes 16 bytes, so the grid fills bytes 24 to 663 and the rest
        // of the 1024-byte record stays zero.
        for(int row = 0; row < 8; row++)
        {
            for(int col = 0; col < 5; col++)
            {
                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].type)[b];
                }
                pos += 4;

                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].value)[b];
                }
                pos += 4;

                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].params[0])[b];
                }
                pos += 4;

                for (int b = 0; b < 4; b++) {
                    data[pos + b] = intToBytes(cells[row][col].params[1])[b];
                }
                pos += 4;
            }
        }
        writeRecord(saveFileName, data);
    }

    
}
