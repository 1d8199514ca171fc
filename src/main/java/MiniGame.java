/*
 * MIDlet that puts a CatBubbleGame canvas on the device display at each start, calls the canvas's
 * showNotify when its pendingPause flag is 1, and ends the application through notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MiniGame extends MIDlet
{
    private Display display;
    CatBubbleGame gameCanvas = null;

    public MiniGame()
    {
		// 显示类
        display = Display.getDisplay(this);

		// 游戏画布
        gameCanvas = new CatBubbleGame(this);
	}

	// 主程序、自动运行
    public void startApp()
    {
        // startApp runs at first launch and again on each resume, so the canvas is made current
        // every time.
        display.setCurrent(gameCanvas);
        // 标志为 1 时通知画布重新显示
        if (gameCanvas.pendingPause == 1)
            gameCanvas.showNotify();
    }

    public void pauseApp() {
    }

    public void onBackground()
    {
    }

    // 退出游戏
    public void destroyApp(boolean unconditional)
    {
        notifyDestroyed();
    }

    public void exit()
    {
        // destroyApp ignores its flag and always calls notifyDestroyed, so passing false still
        // ends the application.
        destroyApp(false);
    }
}
