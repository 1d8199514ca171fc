/**
 * A falling item of the mini-games.
 */
public class Enemy {
	/**
	 * Plain data of one falling item; all positions and speeds are ints.
	 */
	public int gravity;
	public int prevY;
	public int speed;
	public int type;
	public int value;
	public int velocityX;
	public int velocityY;
	public int x;
	public int y;
}
