/**
 * A drop or shot of the mini-games.
 */
public class EnemyBullet {
	/**
	 * Tests place a drop by setting state, kind, frame, cell and x, y.
	 */
	public int active;
	public int animTick;
	public int cell;
	public int frame;
	public int kind;
	public int posX;
	public int posY;
	public int stage;
	public int state;
	public int timer;
	public int value;
	public int x;
	public int y;
}
