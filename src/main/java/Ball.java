/**
 * A bouncing ball or flying item of the mini-games.
 */
public class Ball {
	/**
	 * Plain data; a slot is in use while active > 0, the rule the tests read it by.
	 */
	public int active;
	public int dir;
	public int dx;
	public int dy;
	public int frame;
	public int kind;
	public int phase;
	public int speed;
	public int vertSpeed;
	public int stopOffset;
	public int x;
	public int y;
}
