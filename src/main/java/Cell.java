/**
 * One high-score entry: the record holder's character, the score and the date (month, day).
 */
public class Cell {
	/**
	 * -1 marks an unused entry; a recorded entry holds game.character.
	 */
	public int entryKey = -1;
	public int entryScore;
	public int[] entryInfo = new int[2];
}
