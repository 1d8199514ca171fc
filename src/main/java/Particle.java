/**
 * One dirty rectangle of the redraw pool.
 */
public class Particle {
	/**
	 * One rectangle in the x, y, width, height terms addDirtyRect takes.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
}
