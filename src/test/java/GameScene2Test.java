import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 45, GameScene2: fire the colour of each balloon the opponent throws; a matching pair rises as a heart. */
public class GameScene2Test {

	final CatBubbleGame game = Host.start();
	GameScene2 s;

	/** Waits for the opponent's next balloon and returns its colour. */
	int balloon() {
		final int[] colour = { -1 };
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				for (int i = 0; i < 5; i++)
					if (s.enemies[i].active > 0)
						colour[0] = s.enemies[i].kind % 3;
				// Stays -1 until some balloon is in the air.
				return colour[0] >= 0;
			}
		}, 40));
		return colour[0];
	}

	/** Fires the colour with the key (4, 5 or 6) under the slot that shows it. */
	void fire(int colour) {
		for (int i = 0; i < 3; i++)
			if (s.laneOrder[i] == colour)
				Host.press(52 + i);
	}

	@Test
	public void aRoundScoresAHeartThatTakesTheCoinAndEndsOnAWrongColourIntoTheResultWithItsRecord() {
		Host.playGame(5);
		s = game.gameScene2;
		int coins = game.coins;
		fire(balloon());
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return s.score > 0;
			}
		}, 20));
		// the coin in the rising heart's way
		Host.serially(new Runnable() {
			public void run() {
				for (int i = 0; i < 10; i++)
					if (s.hits[i].kind > 0) {
						// A coin 40 pixels above the rising heart, which reaches it within 8
						// frames.
						s.bonusActive = true;
						s.bonusX = s.hits[i].posX;
						s.bonusY = s.hits[i].posY - 40;
					}
			}
		});
		Host.frames(8);
		assertEquals(coins + 1, game.coins);
		// (c + 1) % 3 is always another colour.
		fire((balloon() + 1) % 3);
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return game.state != 3;
			}
		}, 8)); // where the pair meets, long before either gets across
		// The wrong pair ends the round straight into the result.
		assertTrue(Host.reach(50, 0, 2));
		Host.assertRecorded(5, s.score, 1, coins + 1);
	}

	@Test
	public void aBalloonReachingTheCatEndsTheRound() {
		Host.playGame(5);
		s = game.gameScene2;
		balloon(); // and no shot fired
		assertTrue(Host.reach(50, 0, 60));
	}

	@Test
	public void leftOkAndRightFireTheColoursInTheirSlots() {
		Host.playGame(5);
		s = game.gameScene2;
		int[] keys = { -3, -5, -4 };
		for (int i = 0; i < 3; i++) {
			Host.press(keys[i]);
			// LEFT, OK and RIGHT fire slots 0, 1, 2 like '4', '5', '6'.
			assertEquals(s.laneOrder[i], s.shots[i].kind);
			assertEquals(1, s.shots[i].active);
		}
	}
}
