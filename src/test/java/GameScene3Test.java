import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 40, GameScene3: the cat walks through the balloons; 5 or more of one colour touching burst. */
public class GameScene3Test {

	final CatBubbleGame game = Host.start();

	/**
	 * Lays a board at rest on which no two touching balloons share a colour (colour (row + 2 col) % 4), the cat at
	 * column 3, row 4, then sets the cells given as {col, row, colour} and the time left.
	 */
	void board(final int time, final int[][] cells) {
		Host.serially(new Runnable() {
			public void run() {
				GameScene3 s = game.gameScene3;
				for (int r = 0; r < 9; r++)
					for (int c = 0; c < 8; c++) {
						Enemy2 e = s.grid[r][c];
						// Side neighbours differ by 2 and vertical ones by 1 mod 4, so none match:
						// row 0 reads 0, 2, 0, 2 and row 1 reads 1, 3, 1, 3.
						e.tile = (r + 2 * c) % 4;
						e.state = e.groupId = e.flashMode = e.bonusType = e.hold = 0;
						e.speed = 7;
						// Current position equals the target, so nothing is sliding.
						e.curX = e.targetX;
						e.curY = e.targetY;
					}
				// Tile -1 is the cat's empty cell.
				s.grid[4][3].tile = -1;
				s.cursor.col = 3;
				s.cursor.row = 4;
				s.cursor.curX = s.cursor.targetX = s.grid[4][3].targetX;
				s.cursor.curY = s.cursor.targetY = s.grid[4][3].targetY;
				s.cursor.state = 0;
				for (int i = 0; i < cells.length; i++)
					s.grid[cells[i][1]][cells[i][0]].tile = cells[i][2];
				s.timeLeft = time;
			}
		});
	}

	@Test
	public void aRoundGroupsBalloonsPicksUpACoinAndEndsWhenTimeRunsOutIntoTheResultWithItsRecord() {
		Host.playGame(0);
		final GameScene3 s = game.gameScene3;
		int coins = game.coins;
		// the balloon right of the cat slides into its place and joins 3 + 2 of its colour; a coin waits beyond
		board(300, new int[][] { { 0, 4, 0 }, { 1, 4, 0 }, { 3, 3, 0 }, { 5, 4, 100 } });
		Host.serially(new Runnable() {
			public void run() {
				s.grid[4][5].bonusType = 2;
				s.grid[4][5].bonusKind = 4;
			}
		});
		Host.press(-4);
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return s.score > 0 && s.cursor.state == 0;
			}
		}, 20));
		assertTrue(s.grid[4][0].groupId > 0);
		Host.press(-4);
		// The second step takes the cat onto the coin cell, column 5.
		assertEquals(coins + 1, game.coins);
		Host.serially(new Runnable() {
			public void run() {
				// One tick left ends the round on the next frames.
				s.timeLeft = 1;
			}
		});
		assertTrue(Host.reach(50, 0, 5));
		Host.assertRecorded(0, s.score, 1, coins + 1);
	}

	@Test
	public void fiveTouchingBurstScoreAndRefillTheTimeFourDoNot() {
		Host.playGame(0);
		final GameScene3 s = game.gameScene3;
		// Row 8 gets five touching 0s, whose neighbours below row 7 hold only 1 and 3; row 0 gets
		// four 2s, beside a 0 and above 1s and 3s.
		board(200, new int[][] { { 0, 8, 0 }, { 1, 8, 0 }, { 2, 8, 0 }, { 3, 8, 0 }, { 4, 8, 0 }, { 0, 0, 2 }, { 1, 0, 2 },
				{ 2, 0, 2 }, { 3, 0, 2 } });
		final int score = s.score;
		Host.frames(1);
		assertTrue(s.grid[8][0].groupId > 0);
		// Finding a group adds time above the 200 set.
		assertTrue(s.timeLeft > 200);
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return s.score >= score + 10 + 50; // the group found, then its five balloons burst
			}
		}, 80));
		for (int c = 0; c < 4; c++) {
			assertEquals(2, s.grid[0][c].tile);
			assertEquals(0, s.grid[0][c].groupId);
		}
	}

	@Test
	public void keysPressedWhileTheCatMovesAreQueuedThenPlayed() {
		Host.playGame(0);
		final GameScene3 s = game.gameScene3;
		board(300, new int[0][]);
		Host.serially(new Runnable() {
			public void run() {
				// Key and paint in one block, so the down key arrives mid-slide.
				game.keyPressed(-4);
				game.paint(Host.screen);
				game.keyPressed(-2); // while the cat slides right
				game.paint(Host.screen);
			}
		});
		// Down waits in the queue while the cat has not yet moved.
		assertEquals(1, game.queueCount);
		assertEquals(4, s.cursor.row);
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return s.cursor.row == 5 && s.cursor.state == 0;
			}
		}, 20));
		assertEquals(4, s.cursor.col);
		assertEquals(0, game.queueCount);
	}
}
