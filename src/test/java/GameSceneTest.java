import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Mini-game 43 (GameScene): the cat dodges the bursts of the water drops on a 5x5 board. */
public class GameSceneTest {

	static CatBubbleGame game;
	static GameScene s;
	int coins;

	static final Host.Condition STILL = new Host.Condition() {
		public boolean holds() {
			return !s.moving;
		}
	};

	@Before
	public void play() {
		game = Host.start();
		Host.playGame(3);
		s = game.gameScene;
		coins = game.coins;
	}

	/** A coin target on cell c, as checkTargetStage shows one. */
	static void target(final int c) {
		Host.serially(new Runnable() {
			public void run() {
				s.targeting = true;
				s.targetCell = c;
			}
		});
	}

	@Test
	public void dodgingAndTakingTheCoinTargetsUntilABurstHitsEndsIntoTheResultWithTheRecordAndCoins() {
		// the player walks to each coin target that shows (the first one set next to the cat), until the drops catch it
		target(13);
		for (int i = 0; i < 20000 && game.scene == 43; i++) {
			if (game.state == 3 && s.targeting && !s.moving) {
				int at = s.cursorIndex, t = s.targetCell;
				// Cells run row by row, five wide, so c % 5 is the column. The cat goes across
				// first, then up or down: 54 right, 52 left, 56 down, 50 up.
				Host.press(t % 5 > at % 5 ? 54 : t % 5 < at % 5 ? 52 : t > at ? 56 : 50);
			} else
				Host.frames(1);
		}
		assertTrue(s.score > 0 && s.hits > 0); // landings score, targets give coins
		assertEquals(game.character, game.cells[3][0].entryKey);
		// Each target gave one coin.
		Host.assertRecorded(3, s.score, s.hits, coins + s.hits);
	}

	/** Stops the random waves (nothing falling, the next wave far off) for a set-up position. */
	static void quiet() {
		Host.serially(new Runnable() {
			public void run() {
				for (int e = 0; e < 25; e++) {
					s.enemies[e].active = 0;
					s.pieces[e].state = 0;
				}
				// Far enough off that no wave comes during the test.
				s.spawnDelay = 100000;
			}
		});
	}

	@Test
	public void theCatMovesCellByCellStaysOnTheBoardAndTakesTheCoinTargetOnItsWay() {
		quiet();
		target(14);
		int[] keys = { 54, -4, -4, 56, -2, -2, 52, -3, -3, -3, -3, 50, -1, -1, -1, -1 };
		// Starting on 12, a key against an edge leaves the cat where it is, as at 14, 24, 20 and
		// 0.
		int[] cells = { 13, 14, 14, 19, 24, 24, 23, 22, 21, 20, 20, 15, 10, 5, 0, 0 };
		for (int i = 0; i < keys.length; i++) {
			Host.press(keys[i]);
			assertTrue(Host.until(STILL, 10));
			assertEquals(cells[i], s.cursorIndex);
			assertEquals(s.cellXY[cells[i]][0], s.player.posX);
			// The cat is drawn 10 pixels below its cell's point.
			assertEquals(s.cellXY[cells[i]][1] + 10, s.player.posY);
			if (i == 1) {
				// The step onto 14 took the target: one hit, one coin.
				assertEquals(1, s.hits);
				assertEquals(coins + 1, game.coins);
			}
		}
	}

	/** A drop of the kind (0 cell, 1 row, 2 column, 3 cross, 11 shield) two ticks above cell c; it lands and bursts. */
	static void drop(final int kind, final int c) {
		Host.serially(new Runnable() {
			public void run() {
				Enemy2 e = s.enemies[0];
				e.active = 1;
				e.kind = kind;
				e.cell = c;
				e.x = s.cellXY[c][0];
				// 20 above at speed 10, so it lands after two ticks.
				e.y = s.cellXY[c][1] - 20;
				e.speed = 10;
				e.duration = 2;
				e.timer = 0;
			}
		});
		Host.frames(5);
	}

	@Test
	public void aBurstOfEachPatternOnTheCatEndsTheRoundAndLandingsElsewhereScore() {
		quiet();
		// the cat stands on the centre cell, 12: bursts beside it miss
		int[][] misses = { { 0, 13 }, { 1, 7 }, { 2, 11 }, { 3, 6 } };
		for (int[] d : misses)
			drop(d[0], d[1]);
		assertEquals(3, game.state);
		// Each landing scores 10: four landings make 40.
		assertEquals(40, s.score);
		// bursts reaching its cell: a shield that lands on the cat takes each of them
		int[][] hits = { { 0, 12 }, { 1, 13 }, { 2, 7 }, { 3, 11 } };
		for (int[] d : hits) {
			drop(11, 12);
			assertTrue(s.powered);
			drop(d[0], d[1]);
			assertFalse(s.powered);
		}
		assertEquals(3, game.state);
		// Four shields and four bursts add 8 x 10.
		assertEquals(120, s.score);
		// without one the round ends
		drop(3, 17);
		assertTrue(Host.reach(50, 0, 5));
		assertEquals(130, game.cells[3][0].entryScore);
	}

	@Test
	public void aBurstStrikesOnceSoTheShieldedCatOutlastsItInThePauseMenu() {
		quiet();
		drop(11, 12);
		assertTrue(s.powered);
		// a drop lands on the cat; the menu key comes in the frame in which it bursts
		Host.serially(new Runnable() {
			public void run() {
				EnemyBullet p = s.pieces[0];
				p.state = 1;
				p.kind = 0;
				p.frame = 0;
				p.cell = 12;
				p.x = s.cellXY[12][0];
				p.y = s.cellXY[12][1];
				// The menu key lands in the burst's frame.
				game.keyPressed(-6);
				game.keyReleased(-6);
				game.paint(Host.screen);
			}
		});
		// State 109 is the pause menu; the shield went on this burst.
		assertEquals(109, game.state);
		assertFalse(s.powered);
		Host.frames(3);
		// The burst does not strike again while paused.
		assertEquals(109, game.state);
		assertEquals(43, game.scene);
	}
}
