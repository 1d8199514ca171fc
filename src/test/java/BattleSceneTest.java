import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Mini-game 42 (BattleScene): the cat moves between 6 tables and bites the cakes before they spoil. */
public class BattleSceneTest {

	static CatBubbleGame game;
	static BattleScene b;
	int coins;

	@Before
	public void play() {
		// A fresh game each test, entered into mini-game 2 (scene 42).
		game = Host.start();
		Host.playGame(2);
		b = game.battleScene;
		coins = game.coins;
	}

	/** One key on the way to table t (down changes the row, right steps along it), or key there. */
	static void toward(int t, int key) {
		int at = b.player.selected;
		// Tables 0..5 sit in two rows of three, so t / 3 is the row. From 1 to 5: 56 goes down to
		// 4, then 54 steps to 5, then key is pressed.
		Host.press(at / 3 != t / 3 ? 56 : at != t ? 54 : key);
	}

	@Test
	public void eatingCakesAndCatchingACoinUntilACakeSpoilsEndsIntoTheResultWithTheRecordAndCoins() {
		// the player bites the freshest-to-spoil cake and runs under any coin that falls
		for (int i = 0; i < 5000 && b.coinsCaught == 0; i++) {
			int cake = -1, coin = -1;
			for (int t = 0; t < 6; t++) {
				// Only coin drops 0 and 1 are watched.
				if (t < 2 && b.coinDrops[t].state == 1)
					coin = b.coinDrops[t].slot;
				// State above 1 is a cake on its table; type 16, the digestive, is passed over;
				// the smallest timer spoils first.
				if (b.enemies[t].state > 1 && b.enemies[t].type <= 12 && (cake < 0 || b.enemies[t].timer < b.enemies[cake].timer))
					cake = t;
			}
			if (coin >= 0 || cake >= 0)
				toward(coin >= 0 ? coin : cake, coin >= 0 ? 0 : 53);
			else
				Host.frames(1);
		}
		int score = b.score;
		assertTrue(score > 0);
		assertEquals(coins + 1, game.coins);
		// then it stops eating: a cake spoils and the round ends
		assertTrue(Host.reach(50, 0, 400));
		assertEquals(game.character, game.cells[2][0].entryKey);
		Host.assertRecorded(2, score, 1, coins + 1);
	}

	/** Puts a cake (type 12) or a landed digestive (16) on table t, as spawnEnemy and spawnBonus leave them. */
	static void put(final int t, final int type) {
		Host.serially(new Runnable() {
			public void run() {
				Enemy2 e = b.enemies[t];
				e.state = 2;
				e.type = type;
				// A digestive takes one bite; a cake takes the full type-3 health.
				e.hp = type == 16 ? 1 : BattleScene.maxHealthByType[3];
				e.points = BattleScene.pointsByType[3];
				e.timer = type == 16 ? 30 : BattleScene.enemyTimeLimit;
				if (type == 16) {
					b.bonus.state = 2;
					b.bonus.slot = t;
					b.bonus.duration = 1;
				}
			}
		});
	}

	static int bites(int n) {
		for (int i = 0; i < n; i++) {
			Host.press(53);
			Host.frames(2);
		}
		return b.enemies[2].state;
	}

	@Test
	public void keysMoveBetweenTheTablesAndBitesEatTheCakeThereFasterAfterADigestive() {
		// left and right wrap within a row, up and down change the row
		int[] keys = { -2, 54, -4, 54, 52, -3, 50, -1, 52, 50, 52 };
		int[] tables = { 3, 4, 5, 3, 5, 4, 1, 4, 3, 0, 2 };
		for (int i = 0; i < keys.length; i++) {
			Host.press(keys[i]);
			assertEquals(tables[i], b.player.selected);
		}
		put(2, 12);
		// Three bites leave the cake standing (state 2) and unscored; the fourth eats it for 20.
		assertEquals(2, bites(3));
		assertEquals(0, b.score);
		assertEquals(0, bites(1));
		assertEquals(20, b.score);
		put(2, 16);
		// After the digestive, two bites eat a cake instead of four.
		assertEquals(0, bites(1));
		put(2, 12);
		assertEquals(0, bites(2));
		assertEquals(20 + 2 * 20, b.score); // the second fast cake in a row doubles its points
	}

	/** A coin falling onto table t from above the board, as updateCoinDrops drops it. */
	static void drop(final int i, final int t) {
		Host.serially(new Runnable() {
			public void run() {
				Enemy2 h = b.coinDrops[i];
				h.targetX = h.startX = b.slotPositions[0][t];
				h.targetY = b.slotPositions[1][t];
				h.curY = -20;
				// From -20 at two pixels a frame: duration is (targetY + 20) / 2 frames.
				h.duration = (h.targetY - h.curY) / 2;
				h.slot = t;
				h.fallSpeed = 10;
				h.state = 1;
			}
		});
	}

	@Test
	public void aCoinFallingOntoTheCatsTableIsCaughtIntoTheBalanceAndOneElsewhereIsNot() {
		drop(0, 0);
		// The cat stays on table 0, so only the first coin is caught.
		drop(1, 3);
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return b.coinDrops[0].state == 0 && b.coinDrops[1].state == 0;
			}
		}, 60));
		assertEquals(1, b.coinsCaught);
		assertEquals(coins + 1, game.coins);
	}
}
