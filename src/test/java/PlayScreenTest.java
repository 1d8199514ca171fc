import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 44, PlayScreen: hold OK to aim, release to fire a balloon up a column; 3 or more of one colour connected burst. */
public class PlayScreenTest {

	final CatBubbleGame game = Host.start();
	PlayScreen p;

	/**
	 * Starts the game and lays a board at rest: one string per column, row 0 (the top) first, a digit the colour, a
	 * letter a-e the colour 0-4 with a star; then the colours of the shots to come, the loaded one first.
	 */
	void board(final String[] cols, final int... shots) {
		Host.playGame(4);
		p = game.playScreen;
		Host.serially(new Runnable() {
			public void run() {
				Sprite t = p.tileImages[0];
				for (int c = 0; c < 7; c++)
					for (int r = 0; r < 10; r++) {
						// Every cell is cleared first. Only the first 10 characters of a column
						// are read, and cols needs 7 entries.
						p.clearCell(c, r);
						if (r < cols[c].length()) {
							char k = cols[c].charAt(r);
							// For example, 'c' is colour 2 with a star and '1' is colour 1 without
							// one.
							p.cells[r][c].kind = k < 'a' ? k - '0' : k - 'a';
							p.cells[r][c].hasStar = k < 'a' ? 0 : 1;
							// Cell position is board origin + tile size × index + pivot. Setting
							// home to the same point leaves the tile at rest.
							p.cells[r][c].x = p.cells[r][c].homeX = p.boardX + t.width * c + t.pivotX;
							p.cells[r][c].y = p.cells[r][c].homeY = p.boardY + t.height * r + t.pivotY;
						}
					}
				// shots needs at least the loaded colour; the rest fill the queue in order.
				p.shots[p.shotIndex].kind = shots[0];
				for (int i = 1; i < shots.length; i++)
					p.queue[i - 1].kind = shots[i];
				p.frameCount = p.score = 0; // no shift of the board meanwhile
			}
		});
	}

	/** Taps OK once the launcher is loaded: the shot goes at once, up the rightmost column or right of the last row. */
	void tap() {
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return p.aimState == 0;
			}
		}, 40));
		Host.press(-5);
		landed();
	}

	void landed() {
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return p.shotsInFlight == 0;
			}
		}, 40));
		Host.frames(4); // a group bursts
	}

	@Test
	public void aRoundBurstsAStarForACoinAndEndsWhenTheBottomRightCellFillsIntoTheResultWithItsRecord() {
		// The shot of colour 2 stops at row 9 of column 6. It touches the star 'c' above it and
		// the 2 at row 9 of column 5.
		board(new String[] { "", "", "", "", "", "1010101012", "01010101c" }, 2, 3, 0);
		int coins = game.coins;
		// the tile in the last row sends the shot up the rightmost column, under the star: 3 of colour 2 burst
		tap();
		// The burst star cell is empty, and its coin is already in the balance.
		assertEquals(-1, p.cells[8][6].kind);
		assertTrue(p.score > 0);
		assertEquals(coins + 1, game.coins);
		tap();
		assertEquals(3, game.state);
		tap(); // into the bottom-right cell
		assertTrue(Host.reach(50, 0, 5));
		Host.assertRecorded(4, p.score, 1, coins + 1);
	}

	@Test
	public void holdingOkMovesTheMarkerAndReleasingFiresIntoThatColumn() {
		board(new String[] { "1", "", "", "", "", "", "" }, 2);
		final int[] aim = new int[3];
		Host.serially(new Runnable() { // held for 12 frames, with no frame of the game's own thread between
			public void run() {
				game.keyPressed(53);
				for (int i = 0; i < 12; i++) {
					game.paint(Host.screen);
					// i / 6 keeps the aim after 6 frames in aim[0] and after 12 in aim[1], which
					// must be larger.
					aim[i / 6] = p.aimOffset;
				}
				aim[2] = p.aimState;
				game.keyReleased(53);
			}
		});
		assertTrue(aim[0] > 0 && aim[1] > aim[0]);
		assertEquals(1, aim[2]); // still held: nothing fired
		landed();
		assertEquals(2, p.cells[0][2].kind); // 12 frames of aim: 4 columns left of the rightmost
	}

	@Test
	public void threeConnectedOfAColourBurstButTwoOrADiagonalOneStay() {
		// The shot lands under column 6's two 2s, making three. Column 5's 2 at row 3 touches it
		// only diagonally, and column 0's two 1s are too few.
		board(new String[] { "11", "", "", "", "", "0102", "22" }, 2);
		tap();
		assertEquals(-1, p.cells[0][6].kind);
		assertEquals(1, p.cells[1][0].kind);
		assertEquals(2, p.cells[3][5].kind);
	}
}
