import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CatBubbleGame extends BaseCanvas implements Runnable {

	Graphics screenGraphics;

	Cell[][] cells;

	/**
	 * 为0xfffff时整屏重绘背景
	 */
	public int redrawFlag;

	/**
	 * 背景
	 */
	public Image background;

	public Sprite[] titleSprites;

	public Sprite[] borderSprites;

	public MiniGame miniGame;

	public LevelScreen menuPanel;

	public GameScene2 bonusPanel;

	public GameStage helpPanel;

	public GameScene optionScreen;

	public BattleScene panelFive;

	public PlayScreen overScreen;

	public GameScene3 introScreen;
	
	public GameScreen exitPanel;

	/**
	 * 加载资源的初始状态
	 */
	public static final byte STATE_START = 1;

	public static int screenWidth;

	public static int screenHeight;

	public static int boardWidth;

	/**
	 * 游戏显示区左上角的X坐标
	 */
	public static int originX;

	/**
	 * 游戏显示区左上角的Y坐标
	 */
	public static int originY;

	public byte state;

	public byte dirtyFlag;

	/**
	 * 总桢数
	 */
	public int frameCount;

	/**
	 * 选中的角色
	 */
	public int combo;

	/**
	 * 当前在第几页
	 */
	public int pointCount;

	/**
	 * 对话框中的当前选择
	 */
	public int choice;

	public Sprite[] fishSprites;

	public Sprite[] coinFrameSprites;

	public Sprite[] cursorSprites;

	public Sprite[] digitSprites;

	public Sprite[] cardSprites;

	public int activeFlag;

	public int centerX;

	public int centerY;

	public int anchorX;

	public int coinX;

	public int anchorY;

	public int dragStartY;

	public int hoverIndex;

	public int coinsX;

	public int coinsY;

	public int hintX;

	public int hintY;

	public int hintX2;

	public int hintY2;

	public int[] xPositions;

	public int[] yPositions;

	/**
	 * 文字颜色表
	 */
	public static final int[] COLORS = new int[] { 0xffffff, 0x000000,
			0x000000, 0xffffff, 0xffffff, 0x000000, 0x000000, 0xffffff };

	/**
	 * 上锁金币
	 */
	public static final int[] panelDelays = new int[] { 0, 700, 700, 700, 700,
			700, 700 };

	/**
	 * 滚动文字区域X坐标
	 */
	public int hitCount;

	/**
	 * 滚动文字当前位置
	 */
	public int arrowX;

	/**
	 * 滚动文字区域Y坐标
	 */
	public int hitBonus;

	/**
	 * 卷轴宽度
	 */
	public int labelWidth;

	/**
	 * 卷轴高度
	 */
	public int labelHeight;

	/**
	 * 滚动文字是否已滚完一轮
	 */
	public boolean buttonPressed;

	/**
	 * 菜单各行的Y偏移
	 */
	public static final int[] rowOffsets = new int[] { 31, 59, 87, 115, 143,
			171, 199, 227 };

	/**
	 * 菜单按钮
	 */
	public Sprite[] buttonSprites2;

	/**
	 * 菜单文字
	 */
	public Sprite[] buttonSprites;

	public int canSave;

	public int lastMenuIndex;

	public int clipX;

	public int clipY;

	public int lastWidth;

	public int lastHeight;

	public int coins;

	public byte[] keyStates;

	public byte[] extraBytes;

	/**
	 * This is the character-select screen. State 1 loads assets, 2 browses, 3 asks to unlock, 4
	 * reports too few coins, and 8 frees assets and moves on to the chosen page.
	 */
	public void updateAndDraw(Graphics graphics) {
		switch (state) {
		case 1:
			fishSprites = new Sprite[6];
			for (int i = 0; i < 6; i++) {
				fishSprites[i] = new Sprite();
			}
			loadFramesAlt(fishSprites, 0x2c, 0x0, 1, 0, false);
			loadFramesAlt(fishSprites, 0x2c, 0xc, 5, 1, false);
			coinFrameSprites = new Sprite[11];
			for (int i = 0; i < 11; i++) {
				coinFrameSprites[i] = new Sprite();
			}
			loadFramesAlt(coinFrameSprites, 0x2c, 0x11, 11, 0, false);
			cursorSprites = new Sprite[7];
			for (int i = 0; i < 7; i++) {
				cursorSprites[i] = new Sprite();
			}
			loadFramesAlt(cursorSprites, 0x2e, 0, 7, 0, false);
			digitSprites = new Sprite[9];
			for (int i = 0; i < 9; i++) {
				digitSprites[i] = new Sprite();
			}
			loadFramesAlt(digitSprites, 0x30, 0, 9, 0, false);
			cardSprites = new Sprite[14];
			for (int i = 0; i < 14; i++) {
				cardSprites[i] = new Sprite();
			}
			// Each character has two card frames: even index i*2 is idle and odd index i*2+1 is
			// lifted. Pivots are set to the sprite centre.
			for (int i = 0; i < 7; i++) {
				loadFramesAlt(cardSprites, 0, i * 14, 1, i * 2, false);
				loadFramesAlt(cardSprites, 0, i * 14 + 5, 1, i * 2 + 1, false);
				cardSprites[i * 2].pivotX = cardSprites[i * 2].width / 2;
				cardSprites[i * 2].pivotY = cardSprites[i * 2].height / 2;
				cardSprites[i * 2 + 1].pivotX = cardSprites[i * 2 + 1].width / 2;
				cardSprites[i * 2 + 1].pivotY = cardSprites[i * 2 + 1].height / 2;
			}
			centerX = originX + 33;
			centerY = originY + 34;
			anchorX = originX + boardWidth / 2
					+ (digitSprites[0].width + digitSprites[8].width) / 2;
			coinX = originX + 100;
			anchorY = originY + 56;
			dragStartY = originX + 28;
			hoverIndex = originY + 81;
			xPositions = new int[7];
			yPositions = new int[7];
			for (int i = 0; i < 7; i++) {
				xPositions[i] = originX + 47 + i * 24;
				yPositions[i] = originY + 107 + i % 2 * 24;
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
			dirtyFlag = 1;
			activeFlag = 1;
			frameCount = 0;
			choice = 0;
			state = 2;
			break;
		case 2:
			switch (keyCode) {
			case -3:
			case 52:
				// The selection wraps over seven characters, matching the seven entries of
				// extraBytes, panelDelays, xPositions and cursorSprites. Resetting arrowX restarts
				// the scrolling name text from the right edge.
				if (--combo < 0) {
					combo = 6;
				}
				arrowX = originX + boardWidth - 10;
				break;
			case -4:
			case 54:
				if (++combo >= 7) {
					combo = 0;
				}
				arrowX = originX + boardWidth - 10;
				break;
			case -5:
			case 53:
				// extraBytes[combo] is 1 when the character is unlocked. A locked one either opens
				// the purchase dialog or the coin warning, depending on its price in panelDelays.
				if (extraBytes[combo] == 0) {
					choice = 0; // 重置选择
					if (coins >= panelDelays[combo]) {
						state = 3; // 开启对话框
					} else {
						state = 4; // 金币不够
					}
				} else {
					state = 8; // 进入
				}
				break;
			// Leaving frees all sprite arrays before restart(16). The draw code below relies on
			// them, so it must not run afterwards, hence the return.
			case -7:
				combo = 0;
				xPositions = null;
				yPositions = null;
				clearFrames(fishSprites, 0, 0, 6);
				clearFrames(coinFrameSprites, 0, 0, 11);
				clearFrames(cursorSprites, 0, 0, 7);
				clearFrames(cardSprites, 0, 0, 14);
				clearFrames(digitSprites, 0, 0, 9);
				restart((byte) 16);
				keyCode = 0;
				return;
			}
			keyCode = 0;
			break;
		case 3:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			case -5:
			case 53:
				if (choice == 0) {
					// Coins were checked against the price before entering state 3, so this
					// subtraction cannot go negative unless coins change in between.
					coins -= panelDelays[combo];
					extraBytes[combo] = 1;
					save();
					state = 2;
				} else if (choice == 1) {
					state = 2;
				}
				break;
			case -3:
			case 52:
				choice = (choice == 1) ? 0 : 1;
				break;
			case -4:
			case 54:
				choice = (choice == 1) ? 0 : 1;
				break;
			}
			keyCode = 0;
			break;
		case 4:
			switch (keyCode) {
			case -7:
			case -5:
			case 53:
				state = 2;
				break;
			}
			keyCode = 0;
			break;
		case 8:
			xPositions = null;
			yPositions = null;
			clearFrames(fishSprites, 0, 0, 6);
			clearFrames(coinFrameSprites, 0, 0, 11);
			clearFrames(cursorSprites, 0, 0, 7);
			clearFrames(cardSprites, 0, 0, 14);
			clearFrames(digitSprites, 0, 0, 9);
			activeFlag = 0;
			save();
			// pointCount only maps to screens 40..47 for values 0..7. Any other value frees the
			// assets without a restart.
			switch (pointCount) {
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
			}
			return;
		default:
			break;
		}
		// The frame counter drives the animations below. frameCount / 3 % 2 toggles every three
		// frames, bobbing the selected card up by 10 px.
		frameCount++;

		// 重绘背景
		if (redrawFlag == 0xfffff) {
			drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
			redrawFlag = 0;
		}

		// 背景
		drawBackground(graphics, background);

		switch (pointCount) {
		case 0: // 第零页
			introScreen.drawScreen(graphics);
			break;
		case 1: // 第一页
			menuPanel.drawState(graphics);
			break;
		case 2: // 第二页
			panelFive.renderSetup(graphics);
			break;
		case 3: // 第三页
			optionScreen.renderMenu(graphics);
			break;
		case 4: // 第四页
			overScreen.renderOther(graphics);
			break;
		case 5: // 第五页
			bonusPanel.paintStage(graphics);
			break;
		case 6: // 第六页
			helpPanel.paintIntro(graphics);
			break;
		case 7: // 第七页
			exitPanel.paintStage(graphics);
			break;
		}

		// 卷轴
		buttonPressed = drawCenteredLabel(graphics, COLORS[pointCount],
				characterTexts[combo], hitCount, hitBonus,
				labelWidth, labelHeight, arrowX);
		// drawCenteredLabel reports when the text has scrolled past, which resets it to the right
		// edge. Otherwise it moves 5 px left each frame.
		if (buttonPressed) {
			arrowX = originX + boardWidth - 10;
		} else {
			arrowX = arrowX - 5;
		}
		drawFrame(graphics, fishSprites[0], centerX, centerY);
		drawFrame(graphics, fishSprites[1], dragStartY - 21, hoverIndex);
		drawFrames(graphics, coinFrameSprites, coins, coinsX, coinsY, 5); // 金币
		if (extraBytes[combo] == 1) {
			drawImageAt(graphics, cursorSprites[combo], anchorX, anchorY);
			// The digit and the trailing sprite 8 are placed just left of the cursor sprite's
			// pivot, with a 2 px gap.
			int drawX = anchorX - cursorSprites[combo].pivotX
					- digitSprites[0x8].width - digitSprites[combo].width
					- 2;
			drawImageAt(graphics, digitSprites[combo], drawX, anchorY + 3);
			drawImageAt(graphics, digitSprites[8], drawX
					+ digitSprites[combo].width, anchorY + 3);

		} else {
			drawImageAt(graphics, cursorSprites[combo], coinX, anchorY);
			drawImageAt(graphics, coinFrameSprites[10], hintX, hintY);
			// 上锁花费
			drawFrames(graphics, coinFrameSprites, panelDelays[combo], hintX2,
					hintY2, 4);
		}
		// Unlocked characters show their card, animated when selected. Locked ones show
		// fishSprites 2, and the selected locked one shows fishSprites 3 with a 2 px jitter on
		// alternate frames.
		for (int i = 0; i < 7; i++) {
			if (extraBytes[i] == 1) {
				if (combo == i) {
					drawImageAt(graphics, fishSprites[4 + frameCount / 3 % 2],
							xPositions[i], yPositions[i]);
					drawImageAt(graphics, cardSprites[(i * 2) + frameCount / 3 % 2],
							xPositions[i], yPositions[i] - frameCount / 3 % 2 * 10);
				} else {
					drawImageAt(graphics, cardSprites[(i * 2)], xPositions[i],
							yPositions[i]);
				}
			} else if (combo == i) {
				// 未解锁画灰色
				drawImageAt(graphics, fishSprites[3], xPositions[i],
						yPositions[i] - frameCount % 2 * 2);
			} else {
				drawImageAt(graphics, fishSprites[2], xPositions[i],
						yPositions[i]);
			}
		}
		if (state == 3) {
			drawWindow(graphics, 44, 60, 155, 156, 2);
			// The arrow shifts right by one pivotX for choice 1, placing it under the second
			// button, and is aligned vertically with the bottom button row of the 155x156 window.
			int drawXc = originX + boardWidth / 2 - borderSprites[9].pivotX
					+ borderSprites[11].width / 2 + choice
					* borderSprites[9].pivotX;
			int drawYc = originY + 60 + 156 - borderSprites[9].height * 3
					+ (borderSprites[9].height - borderSprites[11].height) / 2;
			drawImageAt(graphics, borderSprites[11], drawXc, drawYc); // 选择箭头
			int drawXt = originX + 44 + 20;
			int drawYt = originY + 60 + 20;
			drawMarkedTextWidths(graphics, 0, "需要" + 

			panelDelays[combo] + "金币.^打开主人公吗?", 200, drawXt, drawYt, 16);
			// The dialog area is registered with addRect after drawing, so that region is included
			// in the next repaint.
			addRect(originX + 44, originY + 60, 155, 156);
		} else if (state == 4) {
			drawWindow(graphics, 44, 60, 155, 156, 1);
			int drawXt = originX + 44 + 20;
			int drawYt = originY + 60 + 20;
			drawMarkedTextWidths(graphics, 0, "打开主人公时^需要 " +

			panelDelays[combo] + "金币.", 200, drawXt, drawYt, 16);
			addRect(originX + 44, originY + 60, 155, 156);
		}

		// 有些项目需要重置裁剪区域.
		clipX = 0;
		clipY = 0;
		lastWidth = screenWidth;
		lastHeight = screenHeight;
	}

	public void initAndDraw(Graphics graphics) {
		switch (state) {
		case STATE_START:
			// ============ 清空旧数据 ============
			drawCountLabel(screenGraphics, 0, 0, screenWidth, screenHeight, 0);
			System.gc();
			// ================= 图 =============
			titleSprites = new Sprite[1];
			for (int i = 0; i < 1; i++) {
				titleSprites[i] = new Sprite();
			}
			loadFramesAlt(titleSprites, 0x24, 0x0, 1, 0, false);
			buttonSprites2 = new Sprite[2];
			for (int i = 0; i < 2; i++) {
				buttonSprites2[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites2, 0x26, 0x0, 2, 0, false);
			buttonSprites = new Sprite[7];
			for (int i = 0; i < 7; i++) {
				buttonSprites[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites, 0x27, 0x0, 1, 0, false);
			loadFramesAlt(buttonSprites, 0x28, 0x8, 1, 1, false);
			loadFramesAlt(buttonSprites, 0x27, 0x1, 1, 2, false);
			loadFramesAlt(buttonSprites, 0x28, 0x2, 1, 3, false);
			loadFramesAlt(buttonSprites, 0x27, 0x2, 3, 4, false);
			drawFrame(screenGraphics, titleSprites[0], originX, originY);
			int sw = 0x80;
			// Each row's bar starts 128 px wide and loses 8 px per row, so row 6 is 80 px. For
			// example, with a 16 px tile the first row draws 8 tiles and the end cap goes at
			// x=128.
			for (int i = 0; i < 7; i++) {
				int spawnAdd = sw / buttonSprites2[0].width;
				int fw = 0;
				for (int j = 0; j < spawnAdd; j++) {
					drawFrame(screenGraphics, buttonSprites2[0], originX + fw,
							originY + rowOffsets[i]);
					fw += buttonSprites2[0].width;
				}
				drawFrame(screenGraphics, buttonSprites2[1], originX + fw,
						originY + rowOffsets[i]);
				// The label is centred within the row width sw. fw is reused here because the tile
				// loop has already finished with it.
				fw = (sw - buttonSprites[i].width) / 2;
				int fh = rowOffsets[i]
						+ (buttonSprites2[0].height - buttonSprites[i].height) / 2;
				drawFrame(screenGraphics, buttonSprites[i], originX + fw,
						originY + fh);
				sw -= 8;

			}

			// The first menu assets are only needed to bake the title and all seven buttons into
			// the background through screenGraphics. They are freed before the second set is
			// loaded, so both sets are never held at once.
			clearFrames(titleSprites, 0, 0, 1);
			clearFrames(buttonSprites2, 0, 0, 2);
			clearFrames(buttonSprites, 0, 0, 7);
			drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
			buttonSprites2 = new Sprite[2];
			for (int i = 0; i < 2; i++) {
				buttonSprites2[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites2, 0x26, 0x2, 2, 0, false);
			buttonSprites = new Sprite[7];
			for (int i = 0; i < 7; i++) {
				buttonSprites[i] = new Sprite();
			}
			loadFramesAlt(buttonSprites, 0x27, 0x6, 1, 0, false);
			loadFramesAlt(buttonSprites, 0x28, 0xa, 1, 1, false);
			loadFramesAlt(buttonSprites, 0x27, 0x7, 1, 2, false);
			loadFramesAlt(buttonSprites, 0x28, 0x6, 1, 3, false);
			loadFramesAlt(buttonSprites, 0x27, 0x8, 3, 4, false);
			state = 2;
		// Case 1 has no break, so after loading the menu it falls through into case 2 and handles
		// any pending key in the same call.
		case 2:
			switch (keyCode) {
			case -1:
			case 50:
				// The selection wraps across the seven entries, 0..6, which must match rowOffsets
				// and the seven buttonSprites.
				if (--canSave < 0) {
					canSave = 6;
				}
				keyCode = 0;
				break;
			case -2:
			case 56:
				if (++canSave >= 7) {
					canSave = 0;
				}
				keyCode = 0;
				break;
			case -5:
			case 53:
				switch (canSave) {
				case 0:
					// The first entry asks for confirmation only when a save exists; with no save
					// it starts directly through state 6.
					if (isBlank()) {
						state = 6;
					} else {
						state = 5;
						// The confirmation starts on choice 1, so an accidental confirm goes back
						// to the menu instead of wiping the save.
						choice = 1;
					}
					break;
				case 1:
					// The second entry shows a "no record" message when there is no save;
					// otherwise it goes on through state 4.
					if (isBlank()) {
						state = 3;
					} else {
						state = 4;
					}
					break;
				case 2:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 3:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 4:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 5:
					lastMenuIndex = canSave;
					state = 8;
					break;
				case 6:
					// The last entry leaves the game and does not change state.
					miniGame.exit();
					break;
				}
				keyCode = 0;
				break;
			}
			break;
		case 4:
			lastMenuIndex = canSave;
			state = 8;
			break;
		case 3:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			}
			keyCode = 0;
			break;
		case 5:
			switch (keyCode) {
			case -7:
				state = 2;
				break;
			case -5:
			case 53:
				// A new game resets coins to 2500, clears the 8x5 cells and 8 keyStates, and
				// unlocks only character 0. It then saves before leaving, so the wiped data lasts
				// even if the next screen never saves.
				if (choice == 0) {
					// 重新开始: 重置游戏数据
					coins = 2500;
					cells = null;
					System.gc();
					cells = new Cell[8][5];
					for (int i = 0; i < 8; i++) {
						for (int j = 0; j < 5; j++) {
							cells[i][j] = new Cell();
						}
					}
					keyStates = new byte[8];
					for (int i = 0; i < 8; i++) {
						keyStates[i] = 0;
					}
					extraBytes = new byte[7];
					for (int i = 0; i < 7; i++) {
						if (i < 1) {
							extraBytes[i] = 1;
						} else {
							extraBytes[i] = 0;
						}
					}

					save();
					lastMenuIndex = canSave;
					state = 8;
				} else if (choice == 1) {
					state = 2;
				}
				break;
			case -3:
			case 52:
				choice = (choice == 1) ? 0 : 1;
				break;
			case -4:
			case 54:
				choice = (choice == 1) ? 0 : 1;
				break;
			}
			keyCode = 0;
			break;
		case 6:
			lastMenuIndex = canSave;
			state = 8;
			break;
		case 8:
			clearFrames(buttonSprites2, 0, 0, 2);
			clearFrames(buttonSprites, 0, 0, 7);
			System.gc();
			// Indexes 0 and 1 both go to 16. Index 6 never reaches here because it exits in state
			// 2 instead.
			switch (lastMenuIndex) {
			case 0:
				restart((byte) 16);
				break;
			case 1:
				restart((byte) 16);
				break;
			case 2:
				restart((byte) 30);
				break;
			case 3:
				restart((byte) 33);
				break;
			case 4:
				restart((byte) 35);
				break;
			case 5:
				restart((byte) 37);
				break;
			}
			return;
		}
		frameCount++;
		if (redrawFlag == 0xfffff) {
			drawImageFull(graphics, background, 0, 0, screenWidth, screenHeight);
			redrawFlag = 0;
		}
		drawBackground(graphics, background);
		// This redraws only the selected row, using the same width rule as the baked rows (128 -
		// 8*index) so it lines up exactly over the baked image.
		int spawnW = 0x80 - canSave * 8;
		int spawnAdd = spawnW / buttonSprites2[0].width;
		int fw = 0;
		for (int j = 0; j < spawnAdd; j++) {
			drawImageAt(graphics, buttonSprites2[0], originX + fw, originY
					+ rowOffsets[canSave]);
			fw += buttonSprites2[0].width;
		}
		drawImageAt(graphics, buttonSprites2[1], originX + fw, originY
				+ rowOffsets[canSave]);
		fw = (spawnW - buttonSprites[canSave].width) / 2;
		int fh = rowOffsets[canSave]
				+ (buttonSprites2[0].height - buttonSprites[canSave].height) / 2;
		drawImageAt(graphics, buttonSprites[canSave], originX + fw, originY
				+ fh);

		// This decrement has no further use in this method.
		spawnW -= 8;
		if (state == 5) {
			drawWindow(graphics, 44, 60, 155, 156, 2);
			int drawXc = originX + boardWidth / 2 - borderSprites[9].pivotX
					+ borderSprites[11].width / 2 + choice
					* borderSprites[9].pivotX;
			int drawYc = originY + 60 + 156 - borderSprites[9].height * 3
					+ (borderSprites[9].height - borderSprites[11].height) / 2;
			drawImageAt(graphics, borderSprites[11], drawXc, drawYc); // 选择箭头
			drawMarkedTextWidths(graphics, 0,
					"之前的游戏^数据会丢失,^确定重新开^始吗？", 130,
					originX + 44 + 20, originY + 60 + 20, 20);
			addRect(originX + 44, originY + 60, 155, 156);
		} else if (state == 3) {
			drawWindow(graphics, 44, 60, 155, 156, 1);
			drawMarkedTextWidths(graphics, 0,
					"没有任何记^录,请选择开^始游戏进行^游戏！", 130, originX + 44
							+ 20, originY + 60 + 20, 20);
			addRect(originX + 44, originY + 60, 155, 156);
		}
	}
}
