import javax.microedition.lcdui.Canvas;

/**
 * Canvas base of the game: keeps the last key pressed and the dirty-rectangle hook.
 */
public abstract class BaseCanvas extends Canvas {

	// 最近按下的键码，读取者用完后置 0
	public int keyCode;

	// 有按键等待本帧处理，paintState 处理完后清除 keyCode
	public boolean keyPending;

	// 确认键（-5 或 5）松开时为真，按下时为假：海螺游戏松开即发射
	public boolean fireReleased;

	// 角色移动时到达的按键排队
	public int[] actionQueue = new int[5];
	public int queueCount;

	public BaseCanvas() {
	}

	protected void keyPressed(int code) {
		keyCode = code;
		keyPending = true;
		// 53 is Canvas.KEY_NUM5. A press clears fireReleased until the matching keyReleased sets
		// it again.
		if (code == -5 || code == 53)
			fireReleased = false;
	}

	protected void keyReleased(int code) {
		if (code == -5 || code == 53)
			fireReleased = true;
	}

	public void addRect(int x, int y, int w, int h) {
		addDirtyRect(x, y, w, h);
	}

	/**
	 * addRect only forwards here, so each subclass keeps its own redraw rectangles.
	 */
	public abstract void addDirtyRect(int x, int y, int w, int h);
}
