import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 47, GameScreen: balloons rise into a 9x8 board, 5 pops the one under the cursor. */
public class GameScreenTest {

	final CatBubbleGame game = Host.start();
	GameScreen s;

	@Test
	public void aRoundPopsBalloonsUntilTheEnergyRunsOutAndEndsIntoTheResultWithItsRecord() {
		Host.playGame(7);
		s = game.gameScreen;
		Host.press(54);
		Host.press(56);
		assertEquals(4, s.cursorCol);
		// Right then down from the start leave column 4, row 2.
		assertEquals(2, s.cursorRow);
		int coins = 0, best = 0;
		// Plays again, up to five rounds, while a round ends with energy left (a full board) or no
		// score.
		for (int round = 0; round < 5 && (round == 0 || s.score == 0 || s.energy > 0); round++) {
			if (round > 0) { // the board filled up first: again
				Host.menuKey(-5);
				assertTrue(Host.reach(47, 3, 60));
			}
			coins = game.coins;
			// The record keeps the higher score.
			best = game.cells[7][0].entryScore;
			for (int f = 0; f < 3000 && game.scene == 47; f++) {
				if (game.blinkState != 0) // the low-energy warning holds the game for 1.75 s
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
					}
				// Every third frame presses a key, switching between pop (53) and left (52).
				if (f % 3 == 0)
					Host.press(f % 6 == 0 ? 53 : 52);
				else
					Host.frames(1);
			}
		}
		assertEquals(0, s.energy);
		assertTrue(s.score > 0);
		Host.assertRecorded(7, Math.max(best, s.score), s.coinsEarned, coins + s.coinsEarned);
	}

	/** Runs r on the event thread, then paints a frame; returns the energy that frame gained. */
	int frame(final Runnable r) {
		final int[] e = new int[1];
		Host.serially(() -> {
			r.run();
			e[0] = s.energy;
			game.paint(Host.screen);
			// The change in energy over that one paint.
			e[0] = s.energy - e[0];
		});
		return e[0];
	}

	/** A new round on a board with rows 0..n-1 laid with no two touching balloons of one colour, and no spawns. */
	void lay(int n) {
		s.resetGame();
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 9; x++) {
				s.clearCell(x, y);
				if (y < n)
					s.board[y][x].kind = (x + 2 * y) % 5;
			}
		// 2^20 frames, so no balloon rises during the test.
		s.spawnInterval = 1 << 20;
		s.energy = 150;
	}

	int balloons(int col) {
		int n = 0;
		for (int y = 0; y < 8; y++)
			if (s.board[y][col].kind >= 0)
				n++;
		return n;
	}

	@Test
	public void theCursorWrapsAroundTheBoardAndFivePopsTheBalloonUnderItForTwentyEnergy() {
		Host.playGame(7);
		s = game.gameScreen;
		frame(() -> lay(6));
		for (int i = 0; i < 3; i++)
			Host.press(-3);
		assertEquals(0, s.cursorCol);
		Host.press(52);
		// Left from column 0 wraps to 8.
		assertEquals(8, s.cursorCol);
		Host.press(-4);
		assertEquals(0, s.cursorCol);
		Host.press(50);
		Host.press(-1);
		// Up from row 0 wraps to 7.
		assertEquals(7, s.cursorRow);
		Host.press(-2);
		assertEquals(0, s.cursorRow);
		int e = frame(() -> game.keyPressed(53));
		// A pop costs 20, plus the drain.
		assertTrue(e <= -20 && e >= -22); // and the drain of at most 2
		assertEquals(1, s.board[0][0].matchState);
		Host.frames(3);
		assertEquals(5, balloons(0));
		// Only the popped column lost a balloon.
		assertEquals(6, balloons(1));
	}

	@Test
	public void fourOfAColourBurstByThemselvesForEnergyScoreAndProgressThreeDoNotABlinkingOneGivesACoin() {
		Host.playGame(7);
		s = game.gameScreen;
		int coins = game.coins;
		int e = frame(() -> {
			lay(6);
			for (int x = 0; x < 4; x++)
				s.board[0][x].kind = 1; // touches no other 1
			s.board[0][0].special = 1;
			for (int x = 5; x < 8; x++)
				s.board[2][x].kind = 0; // touches no other 0
		});
		for (int x = 0; x < 4; x++)
			assertEquals(1, s.board[0][x].matchState);
		for (int x = 5; x < 8; x++)
			assertEquals(0, s.board[2][x].matchState);
		assertEquals(60, s.score); // 4 x 15
		assertEquals(4, s.clearedCount);
		// Four balloons at 12 energy each make 48.
		assertTrue(e <= 48 && e >= 46); // 4 x 12, less the drain
		Host.frames(3);
		assertEquals(coins + 1, game.coins);
		assertEquals(5, balloons(0));
	}

	@Test
	public void aFullBoardEndsTheRound() {
		Host.playGame(7);
		s = game.gameScreen;
		// All 8 rows filled.
		frame(() -> lay(8));
		assertTrue(Host.reach(50, 0, 3));
	}
}
