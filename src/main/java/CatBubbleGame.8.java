import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class CatBubbleGame extends BaseCanvas implements Runnable{
	public static final byte STATE_START = 1;

	public static int screenWidth, screenHeight;  //实际屏幕尺寸

	public static int originX, originY;           // 屏幕位置

	public int boardSize;

	public byte gameMode;
	public byte subIndex;
	public byte flags;
	public int coins;
	public byte[] keyStates;
	public byte[] extraBytes;

	String saveFileName;

	Font font;

	public Sprite[] cakeSprites;

	Cell cells[][];

	public void readSaveData() {
		int count = 0;
		// A missing store yields null here and the first index throws; callers should check
		// recordStoreExists first.
		byte[] record = readRecord(saveFileName);

		gameMode = record[count++];
		count++;
		count++;
		subIndex = record[count++];

		flags = record[count++];
		System.arraycopy(record, count, keyStates, 0, 8);
		count += 8;

		System.arraycopy(record, count, extraBytes, 0, 7);
		count += 7;

		// Save layout read in order: 1 byte gameMode, 2 skipped bytes, subIndex, flags, 8
		// keyStates, 7 extraBytes, then a 4-byte coins at offset 20; the writer must keep this
		// exact order.
		coins = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
		System.out.println("mGP===="+coins);

		count += 4;

		// Reads 8 tables of 5 entries, 16 bytes each (key, score, two info ints), so the record
		// needs at least 24 + 640 = 664 bytes.
		for (int i1 = 0; i1 < 8; i1++) {
			for (int i2 = 0; i2 < 5; i2++) {
				cells[i1][i2].entryKey = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;

				cells[i1][i2].entryScore = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;

				cells[i1][i2].entryInfo[0] = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;

				cells[i1][i2].entryInfo[1] = bytesToInt(record[count+0], record[count+1], record[count+2], record[count+3]);
				count += 4;
			}
		}
	}


	// int转四个byte，高位在前
	public byte[] intToBytes(int n) {
		byte[] b = new byte[4];
		// The final mask keeps each byte to the low 8 bits after the arithmetic shift; e.g. 511
		// becomes 0,0,1,-1.
		b[0] = (byte)(((n&0xff000000)>>24)&0xff);
		b[1] = (byte)(((n&0xff0000)>>16)&0xff);
		b[2] = (byte)(((n&0xff00)>>8)&0xff);
		b[3] = (byte)(n&0xff&0xff);
		return b;
	}
	// 四个byte转int值
	public int bytesToInt(byte b0, byte b1, byte b2, byte b3)
	{
		//由高位到低位
		int n = 0;
		// Each byte is masked with 0xff before shifting so a negative byte does not sign-extend
		// over the higher bits; e.g. 0x00,0x00,0x01,0xFF gives 511.
		n = ((b0&0xff)<<24)|((b1&0xff)<<16)|((b2&0xff)<<8)|(b3&0xff);

		return (int)(n);
	}

	/**
	 * 判断是否存在名为recordType的纪录
	 */
	public boolean recordStoreExists(String recordType) {
		boolean ret = false;
		RecordStore rs = null;
		try {
			// Opening with create=false throws when the store is absent, and the catch turns that
			// into false; the opened store is not closed here.
			rs = RecordStore.openRecordStore(recordType, false);

			if (null != rs) {
				ret = true;
			}
		} catch (Exception e) {
		}
		return ret;
	}
	/***********************************************************
	 * recordStore读取
	 ***********************************************************/
	public byte[] readRecord(String stringRecord) {
		RecordStore recordStore= null;
		byte[] b = null;

		try {
			// Only record id 1 is used; the whole save lives in that single record.
			recordStore = RecordStore.openRecordStore(stringRecord, true);
			b = recordStore.getRecord(1);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			b = null;
		}
		return b;
	}

	/***********************************************************
	 * recordStore写入
	 ***********************************************************/
	public boolean writeRecord(String stringRecord, byte[] b)
	{
		RecordStore recordStore = null;
		try {
			recordStore= RecordStore.openRecordStore(stringRecord, true);
			int i = recordStore.getNumRecords();
			System.out.println("i============="+i);
			// The first write must use addRecord, because setRecord on id 1 fails until that
			// record exists.
			if (i == 0) {
				recordStore.addRecord(b, 0, b.length);
			} else {
				recordStore.setRecord(1, b, 0, b.length);
			}
			recordStore.closeRecordStore();
			recordStore = null;
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	int cursorY;              // 字符开始打印的起始索引
	boolean dirty;                      // 自动换行,是否需要重新计算后面地索引
	boolean loaded;                     // 自动换行,当前页是否已经显示满
	boolean exitRequested;

	public int drawWrappedText(Graphics g, int x, int y, int width, String str, int mark, int itemsAtOnce, int parag) {

		int row = 14, idx = 0, cnt = 0, ret = 0;
		int length =-1;
		int charCount = -1;

		char[] text = str.toCharArray();
		// Only after the page position is moved is the next page end recomputed by measuring lines
		// until itemsAtOnce of them fill.
		if (!loaded && dirty) {  // 页面已经重新设置位置了，并且还没有重新设置后面地打印索引
			for (int i = cursorY; i <= str.length(); i++) {
				length++;
				charCount++;
				if (font.charsWidth(text, cursorY + idx, length) > width) {
					idx = i-1-cursorY; // 上一个结束的索引为下一行的开始索引
					length = 1;
					cnt++;
					if (cnt % itemsAtOnce == 0) { // 重新测试下一页的起始位置已经结束位置
						mark = charCount + cursorY;
						i = str.length()+1;
					}
				}
				if (i == str.length()) {
					mark = str.length();
				}
			}
			loaded = false;
			dirty = false;
			length = -1;
			charCount = -1;
			cnt = 0;
			idx = 0;
		}
		if (mark >= str.length()) {
			mark = str.length();
			exitRequested = true;
		}

		for (int i = cursorY ; i <= mark; i++) {
			length++;
			if (font.charsWidth(text, cursorY + idx, length) > width) {
				idx = i-1-cursorY;
				length = 1;
				// When the page fills, the current mark is returned, and if a reposition was
				// requested the next page starts at mark-1.
				if (++cnt == itemsAtOnce) {
					loaded = true;
					if (loaded && dirty) {
						loaded = false;
						dirty = false;

						cursorY = mark-1;
					}
					return mark;
				}
			}

			drawTextChars(g, text, cursorY + idx, length, x, y + (row * cnt), 0, 0);
		}
		ret = mark + 1;
		return ret;
	}


	public void drawMarkedText(Graphics g, int itemsAtOnce, String str, int color, int x, int y, int width)
	{
		g.setColor(itemsAtOnce);
		int position = 0;
		int begin = 0;
		int len = 0;
		int offset = 0;
		int idx=0;
		char[] txt = str.toCharArray();
		int length = str.length();
		while (true)
		{
			// Character 94 is '^', which forces a line break and is itself not drawn.
			if (txt[idx] == 94)
			{
				position = color + 1;
			} else if (txt[idx] < 32768)
			{
				position++;
			} else
			{
				position += 2;
			}
			if (position > color)
			{
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				y += width;
				if (txt[idx] == 94)
				{
					begin = idx + 1;
					position = 0;
				} else if (txt[idx] >= 32768)
				{
					begin = idx;
					position = 2;
				} else
				{
					begin = idx;
					position = 1;
				}
				len = 0;
			}
			if (txt[idx] != 94) {
				len++;
			}
			if (++offset >= length) {
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				break;
			}
			idx++;
		}
	}


	public void drawMarkedTextWidths(Graphics g, int itemsAtOnce, String str, int color, int x, int y, int width)
	{
		g.setColor(itemsAtOnce);
		int position = 0;
		int begin = 0;
		int len = 0;
		int offset = 0;
		int idx=0;
		int i1 = this.font.stringWidth("啊");
		int i2 = this.font.stringWidth("A");

		char[] txt = str.toCharArray();
		int length = str.length();
		while (true)
		{
			if (txt[idx] == 94)
			{
				position = color + 1;
			} else if (txt[idx] < 32768)
			{
				position += i2;
			} else
			{
				position += i1;
			}
			if (position > color)
			{
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				y += width;
				if (txt[idx] == 94)
				{
					begin = idx + 1;
					position = 0;
				} else if (txt[idx] >= 32768)
				{
					begin = idx;
					position = 2;
				} else
				{
					begin = idx;
					position = 1;
				}
				len = 0;
			}
			if (txt[idx] != 94) {
				len++;
			}
			if (++offset >= length) {
				if (len > 0) {
					g.drawChars(txt, begin, len, x, y, 16 | 4);
				}
				break;
			}
			idx++;
		}
	}


	public boolean drawCenteredLabel(Graphics g, int color, String str, int destX, int destY, int destWidth, int destHeight, int srcX) {
		Font font0 = Font.getDefaultFont();
		int strWidth = font0.stringWidth(str);
		int fontHeight = font0.getHeight();
		g.setColor(color);
		g.setClip(destX, destY - 4, destWidth, fontHeight + 6);
		g.drawString(str, srcX, destY - 3, 16 | 4);
		g.setClip(0,0, screenWidth,screenHeight);
		addRect(destX,destY - 4,destWidth,fontHeight);
		// True when destX lies beyond the right end of the drawn text.
		if (destX > srcX + strWidth) {
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 显示数字图形
	 */

	public void drawNumber(Graphics g, Sprite[] sprite, int a,int b,int c,int hSpace,int a2) {
		// 居中时向左的偏移量
		int start = 0;
		// 需要显示的位数
		int ii = 0;
		// 当前位的除数
		int x = 1000000000;
		for (int i=10;i>0;i--) {
			// 需要显示最后一位0
			if((ii != 0) || (c / x != 0) || (i <= 1)) {
				ii++;
			}
			x /= 10;
		}

		//居中对齐
		if(a2==1){
			// For centring, start is half the total drawn width; e.g. 3 digits with hSpace 10
			// shift left by 15.
			start=(hSpace*ii)/2;
		}
		ii = 0;
		x = 1000000000;
		for (int i=10;i>0;i--) {

			// 需要显示最后一位0
			if((ii != 0) || (c / x != 0) || (i <= 1)) {
				//右对齐
				if(a2==2){
					// Right alignment places the i-th place from the right at a - hSpace*i, so the
					// ones digit ends just left of a.
					drawFrame(g, sprite[c / x % 10], a - hSpace * i, b);
				}else{
					//左对齐
					drawFrame(g, sprite[c / x % 10], a - start + hSpace * ii, b);
				}
				ii++;
			}
			x /= 10;
		}
	}

	/**
	 * 不带Graphics的数字显示
	 */
	public void drawNumber(Sprite[] sprite, int a, int b, int c, int hSpace, int a2) {
		// 居中时向左的偏移量
		int start = 0;
		// 需要显示的位数
		int ii = 0;
		// 当前位的除数
		int x = 1000000000;

		for (int i=10;i>0;i--) {
			// 需要显示最后一位0
			if((ii != 0) || (c / x != 0) || (i <= 1)) {
				ii++;
			}
			x /= 10;
		}

		//居中对齐
		if(a2==1){
			start=(hSpace*ii)/2;
		}
		ii = 0;
		x = 1000000000;
		for (int i=10;i>0;i--) {

			// 需要显示最后一位0
			if((ii != 0) || (c / x != 0) || (i <= 1)) {
				//右对齐
				if(a2==2){
					// Same digit walk as the drawing overload, but only grows the bounds for each
					// frame instead of drawing it.
					includeFrameBounds(sprite[c / x % 10], a - hSpace * i, b);
				}else{
					//左对齐
					includeFrameBounds(sprite[c / x % 10], a - start + hSpace * ii, b);
				}
				ii++;
			}
			x /= 10;
		}
	}

	/**
	 * 绘制左右两组数码管
	 */
	public void drawDigits(Graphics g, Sprite[] sprite, int a,int b) {
		if(sprite==null){ //如果数码管图片为空,不执行后面方法
			return;
		}
		int len;
		// left frame's offset
		len = 6;
		len += originY;
		int start = 29 + originX;
		start += (sprite[0].frameWidth * 5);
		int offset = 10;
		// Digits are drawn from the lowest place leftwards; the loop always runs once, so 0 still
		// shows one digit, and a negative value draws nothing.
		while (a >= 0) {
			// 只第一位显示0
			drawFrame(g, sprite[a % 10], start + offset, len);
			start -= sprite[0].frameWidth;
			a /= 10;
			if (a == 0) {
				break;
			}
		}

		// right frame's offset
		start = 162 + originX;
		start += (sprite[0].frameWidth * 5);
		offset = 0;
		while (b >= 0) {
			// 只第一位显示0
			drawFrame(g, sprite[b % 10], start + offset, len);
			start -= sprite[0].frameWidth;
			b /= 10;
			if (b == 0) {
				break;
			}
		}
	}

	public void insertScore(int offset, int key, int score, int info1, int info2) {
		if (cells == null){
			return;
		}
		for (int i = 0; i < 5; ++i){
			// Entries are kept in descending score order; a tie does not displace an existing
			// entry, so the earlier one stays ahead.
			if (cells[offset][i].entryScore < score){
				// 向下推移 得分记录 下的名字
				for (int j = 4; j > i; --j) {
					cells[offset][j].entryKey = cells[offset][j - 1].entryKey;
					cells[offset][j].entryScore = cells[offset][j - 1].entryScore;
					cells[offset][j].entryInfo[0] = cells[offset][j - 1].entryInfo[0];
					cells[offset][j].entryInfo[1] = cells[offset][j - 1].entryInfo[1];
				}
				cells[offset][i].entryKey = key;
				cells[offset][i].entryScore = score;
				cells[offset][i].entryInfo[0] = info1;
				cells[offset][i].entryInfo[1] = info2;
				break;
			}
		}
	}
}
