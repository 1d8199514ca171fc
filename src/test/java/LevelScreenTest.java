import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 41, LevelScreen: the cat walks by itself and catches the falling coins in its basket. */
public class LevelScreenTest {

	final CatBubbleGame game = Host.start();
	LevelScreen s;

	/** Clears the sky, drops one item of the kind at (dx, dy) from the cat, plays one frame; returns {score, coins} gained. */
	int[] drop(final int type, final int value, final int dx, final int dy) {
		final int[] d = new int[2];
		Host.serially(new Runnable() {
			public void run() {
				// Type 0 empties a slot, so only the item placed below can score.
				for (int i = 0; i < 10; i++)
					s.enemies[i].type = 0;
				s.enemyCount = 1;
				Enemy e = s.enemies[0];
				e.type = type;
				e.value = value;
				e.speed = 128;
				// No gravity, no sideways speed and a fixed fall, so the item lands where the
				// offsets aim. Per the tests, (-480, -480) is the basket and (0, -600) is the
				// head.
				e.velocityX = e.gravity = 0;
				e.velocityY = 32;
				e.x = s.player.x + dx;
				e.y = s.player.y + dy;
				// The counts are taken and compared in the same event, so no frame of the game's
				// own thread runs between them.
				d[0] = s.score;
				d[1] = game.coins;
				game.paint(Host.screen);
				d[0] = s.score - d[0];
				d[1] = game.coins - d[1];
			}
		});
		return d;
	}

	void quitWithYes() {
		Host.press(-7);
		assertEquals(1, game.selectedIndex); // No has the focus
		Host.press(-3);
		Host.press(-5);
		assertTrue(Host.reach(50, 0, 5));
	}

	@Test
	public void aRoundCatchesCoinsAndEndsFromTheQuitPromptIntoTheResultWithItsRecord() {
		Host.playGame(1);
		s = game.levelScreen;
		int coins = game.coins;
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return s.score > 0;
			}
		}, 2000));
		quitWithYes();
		// The coins earned equal the items caught, and they are added to the balance from before
		// the round.
		Host.assertRecorded(1, s.score, s.killCount, coins + s.killCount);
	}

	/** Items in the sky that are not caught. */
	int falling() {
		int n = 0;
		for (int i = 0; i < 10; i++)
			if (s.enemies[i].type > 0 && s.enemies[i].value > 0)
				n++;
		return n;
	}

	@Test
	public void neverMoreItemsFallingThanTheLimitInARoundNorInTheNextOne() {
		Host.playGame(1);
		s = game.levelScreen;
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 600; i++) {
				Host.frames(1);
				assertTrue(falling() <= s.spawnLimit);
			}
			quitWithYes();
			Host.menuKey(-5); // play again
			assertTrue(Host.reach(41, 3, 60));
		}
	}

	@Test
	public void aCoinInTheBasketScoresFiveAndACoinTheOtherKindTakesThreeDownToZero() {
		Host.playGame(1);
		s = game.levelScreen;
		int[] d = drop(1, 5, -480, -480);
		assertEquals(5, d[0]);
		assertEquals(1, d[1]);
		d = drop(2, 3, -480, -480);
		assertEquals(-3, d[0]);
		assertEquals(0, d[1]);
		Host.serially(new Runnable() {
			public void run() {
				s.score = 1;
			}
		});
		// From 1, the penalty of 3 stops at 0 instead of going negative.
		drop(2, 3, -480, -480);
		assertEquals(0, s.score);
	}

	@Test
	public void anItemLandingOnTheHeadBouncesOff() {
		Host.playGame(1);
		s = game.levelScreen;
		int[] d = drop(1, 5, 0, -600);
		assertTrue(s.enemies[0].velocityY < 0);
		assertEquals(5, s.enemies[0].value); // not caught
		assertEquals(0, d[0]);
	}
}
