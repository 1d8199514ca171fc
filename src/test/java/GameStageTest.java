import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 46, GameStage: the cat fires left and right at the mice that run in from both sides. */
public class GameStageTest {

	final CatBubbleGame game = Host.start();
	GameStage s;

	/** The key that fires at the nearest mouse in range on a side with no shot in flight and no coin or item before it; 0 to wait. */
	int aim() {
		for (int d = 0; d < 2; d++) {
			// Only mice nearer than 95 count; 999 means no item.
			int mouse = 95, item = 999;
			boolean flying = false;
			for (int k = 0; k < 12; k++) {
				Ball b = s.monsters[k];
				int far = Math.abs(b.x - s.player.x);
				// A positive velocity flies right, toward side 1.
				flying |= s.shots[k].active > 0 && s.shots[k].state == 0 && s.shots[k].velocity > 0 == (d == 1);
				if (b.active > 0 && b.kind == d)
					mouse = Math.min(mouse, far);
				// Kinds 8 and up are coins or items, sided by dir.
				if (b.active > 0 && b.kind >= 8 && b.dir == d)
					item = Math.min(item, far);
			}
			if (!flying && mouse < 95 && mouse < item)
				return d == 0 ? -3 : -4;
		}
		return 0;
	}

	@Test
	public void aRoundHitsMiceCatchesACoinAndEndsWhenAMouseReachesTheCat() {
		Host.playGame(6);
		s = game.gameStage;
		int coins = game.coins;
		// 14 hits bring a coin, which the cat catches by waiting
		for (int f = 0; f < 3000 && s.coinsCaught == 0 && game.state == 3; f++) {
			int key = aim();
			if (key != 0)
				Host.press(key);
			else
				Host.frames(1);
		}
		assertEquals(1, s.coinsCaught);
		assertTrue(s.score > 0);
		assertTrue(Host.reach(50, 0, 600)); // no more shots: a mouse reaches the cat
		Host.assertRecorded(6, s.score, s.coinsCaught, coins + 1);
	}

	/** Clears the field (slot 0 as a mouse hit earlier leaves it), stops the spawns and puts a mouse running in from side dir at x in slot 1. */
	void mouse(final int dir, final int x) {
		Host.serially(() -> {
			for (int k = 0; k < 12; k++)
				s.monsters[k].active = s.shots[k].active = 0;
			s.spawnCooldown = 10000;
			// Kind 4 in slot 0 as an earlier hit leaves it.
			s.monsters[0].kind = 4;
			Ball b = s.monsters[1];
			b.active = 1;
			b.kind = b.dir = dir;
			b.x = x;
			b.y = s.player.y;
			// Speed 4 is a normal mouse; 10 below is the fast one.
			b.speed = 4;
			b.vertSpeed = 0;
		});
	}

	@Test
	public void aShotHitsAMouseInRangeOnItsSideAndScoresWithTheComboAMissCostsTheComboAFastMouseCountsDouble() {
		Host.playGame(6);
		s = game.gameStage;
		mouse(0, 60);
		Host.press(-3);
		assertTrue(Host.until(() -> s.score > 0, 30)); // carried up, then scored
		assertEquals(10, s.score);
		mouse(1, 180);
		Host.press(-4);
		assertTrue(Host.until(() -> s.score > 10, 30));
		assertEquals(30, s.score); // second in a row: 2 x 10
		mouse(0, 0);
		Host.press(-4); // the other side
		assertTrue(Host.until(() -> s.score < 30, 30));
		// The miss takes 20 off and resets the combo: 30 becomes 10.
		assertEquals(10, s.score);
		assertEquals(0, s.comboCount);
		assertEquals(3, game.state);
		mouse(0, 30);
		Host.serially(() -> s.monsters[1].speed = 10); // a fast one
		Host.press(-3);
		assertTrue(Host.until(() -> s.score > 10, 30));
		assertEquals(30, s.score); // worth 2, first of a new combo
	}
}
