import javax.microedition.lcdui.Image;

/**
 * One frame of a resource pack: its image and the pivot it is drawn from.
 */
public class Sprite {
	/**
	 * pivotX, pivotY, width, height match one row of ResourcePack.frameInfo.
	 */
	public Image image;
	public int pivotX;
	public int pivotY;
	public int width;
	public int height;
}
