/**
 * A player or cat record of the mini-games.
 */
public class PlayerState {
	/**
	 * No field has an initializer and the class has no methods, so every field of a new record
	 * starts at zero and callers set and read them directly.
	 */
	public int active;
	public int animFrame;
	public int animSet;
	public int animState;
	public int cooldown;
	public int dir;
	public int direction;
	public int facing;
	public int frame;
	public int posX;
	public int posY;
	public int pose;
	public int row;
	public int selected;
	public int shape;
	public int speed;
	public int state;
	public int targetX;
	public int targetY;
	public int timer;
	public int variant;
	public int x;
	public int y;
}
