/*
 * JUnit tests that drive the game through Host from the title menu into the game list (scene 16)
 * and the character screen (scene 17), by sending key codes. Each test starts as a new player with
 * 2500 coins and no game unlocked. The asserts use these states: 2 for a screen waiting for keys,
 * 3 for the unlock question, and 4 for the too-few-coins notice. coins() sets and saves a balance,
 * and record() reads data.dat back. The saved bytes are checked at these offsets: 20 to 23 hold
 * the coins, 5 + k hold game k's unlock flag, and 13 + c hold character c's flag.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The game list (scene 16), unlocking, and the character screen (17) that starts the
 * mini-game chosen in the list, with the keys.
 */
public class GameListTest {

	/**
	 * The digit keys are sent as chars: '4' is 52 and '6' is 54, and they step the same way as
	 * LEFT and RIGHT.
	 */
	static final int LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;

	@Rule
	public Timeout timeout = Timeout.seconds(180);

	CatBubbleGame game;

	/** A new player: New game, into the game list on its first game. */
	@Before
	public void toGameList() {
		game = TitleMenuTest.atTitleMenu();
		Host.menuKey(OK);
		assertTrue(Host.reach(16, 2, 20));
	}

	@Test
	public void leftAndRightStepThroughTheEightGamesEachWithItsDemoAndHint() {
		// RIGHT and '6' alternate so both are tested; eight steps wrap back to game 0.
		for (int k = 0; k < 8; k++) {
			assertEquals(k, game.gameIndex);
			// Two frames painted 40 frames apart must differ, which shows the demo is animating.
			int[] before = pixels();
			Host.frames(40);
			assertFalse("the demo of game " + k + " runs", Arrays.equals(before, pixels()));
			assertTrue(TitleMenuTest.texts().contains(CatBubbleGame.MINIGAME_HINTS[k]));
			Host.press(k % 2 == 0 ? RIGHT : '6');
		}
		assertEquals(0, game.gameIndex);
		// From 0, LEFT wraps to 7 and '4' then gives 6.
		Host.press(LEFT);
		Host.press('4');
		assertEquals(6, game.gameIndex);
	}

	@Test
	public void aDemoNeverLeavesTheList() {
		for (int k = 0; k < 8; k++) {
			// No demo may leave scene 16 or state 2 within 300 frames, and the balance stays at
			// 2500.
			assertFalse("game " + k, Host.until(new Host.Condition() {
				public boolean holds() {
					return game.scene != 16 || game.state != 2;
				}
			}, 300));
			Host.press(RIGHT);
		}
		assertEquals(2500, game.coins);
	}

	@Test
	public void yesUnlocksALockedGameFor700CoinsAndSaves() {
		toGame(5);
		Host.menuKey(OK);
		assertEquals("Yes is focused", 0, game.choice);
		Host.press(OK);
		// 2500 - 700 = 1800.
		assertEquals(1800, game.coins);
		assertEquals(1, game.gameUnlocked[5]);
		byte[] r = record();
		assertEquals(1800, game.bytesToInt(r[20], r[21], r[22], r[23]));
		assertEquals(1, r[5 + 5]);
	}

	@Test
	public void noTheRightSoftKeyOrTooFewCoinsTakeNothing() {
		Host.menuKey(OK);
		// RIGHT moves the focus to No, and the OK after it closes the question without buying.
		Host.press(RIGHT); // No
		Host.press(OK);
		Host.press(OK);
		Host.press(BACK);
		assertEquals(2, game.state);
		// 699 is one coin short of the 700 price, so OK shows the notice.
		coins(699);
		byte[] saved = record();
		Host.press(OK);
		assertEquals("the notice", 4, game.state);
		Host.press(OK);
		assertEquals(2, game.state);
		Host.press(OK);
		Host.press(BACK);
		Host.frames(3);
		assertEquals(16, game.scene);
		assertEquals(699, game.coins);
		assertArrayEquals(new byte[8], game.gameUnlocked);
		assertArrayEquals(saved, record());
	}

	@Test
	public void theCharacterScreenShowsSevenAndSellsALockedOneForItsPrice() {
		// Unlocking game 3 leaves 1800 coins.
		openCharacters(3);
		for (int c = 0; c < 7; c++) {
			assertTrue(TitleMenuTest.texts().contains(CatBubbleGame.CHARACTER_BIOS[c]));
			Host.press(c % 2 == 0 ? RIGHT : '6');
		}
		assertEquals(0, game.character);
		// From character 0, '4' wraps to 6 and LEFT then gives 5.
		Host.press('4');
		Host.press(LEFT);
		Host.press(OK);
		assertEquals("character 5 is locked", 3, game.state);
		Host.press(OK);
		assertEquals(1800 - CatBubbleGame.UNLOCK_COSTS[5], game.coins);
		assertEquals(1, game.characterUnlocked[5]);
		byte[] r = record();
		assertEquals(1, r[13 + 5]);
		assertEquals(game.coins, game.bytesToInt(r[20], r[21], r[22], r[23]));
	}

	@Test
	public void aCharacterWithNoOrTooFewCoinsStaysLocked() {
		openCharacters(4);
		coins(800);
		Host.press(RIGHT);
		Host.press(OK);
		// On this screen it is LEFT that moves the focus to No.
		Host.press(LEFT); // No
		Host.press(OK);
		Host.press(OK);
		Host.press(BACK);
		assertEquals(2, game.state);
		coins(500);
		byte[] saved = record();
		Host.press(OK);
		assertEquals("the notice", 4, game.state);
		Host.press(OK);
		assertEquals(2, game.state);
		assertEquals(17, game.scene);
		assertEquals(500, game.coins);
		assertEquals(0, game.characterUnlocked[1]);
		assertArrayEquals(saved, record());
	}

	@Test
	public void okOnAnOwnedCharacterStartsTheGameChosenInTheList() {
		// This is exactly enough for all eight games plus character 1, so the balance ends at 0.
		coins(8 * 700 + CatBubbleGame.UNLOCK_COSTS[1]);
		for (int k = 0; k < 8; k++) {
			openCharacters(k);
			// Odd games use character 1; it is bought the first time, at k = 1, and owned from
			// then on.
			int character = k % 2; // the second character is bought for game 1
			while (game.character != character)
				Host.press(LEFT);
			if (game.characterUnlocked[character] == 0) {
				Host.press(OK);
				Host.press(OK);
			}
			Host.menuKey(OK);
			// Game k runs as scene 40 + k in state 3.
			assertTrue("game " + k, Host.reach(40 + k, 3, 80));
			assertEquals(character, game.character);
			Host.serially(new Runnable() {
				public void run() {
					game.restart((byte) 16); // a round's end is RoundTest's
				}
			});
			assertTrue(Host.reach(16, 2, 5));
		}
		assertEquals(0, game.coins);
	}

	@Test
	public void theRightSoftKeyGoesBackOneScreenEachTime() {
		openCharacters(0);
		Host.menuKey(BACK);
		assertTrue(Host.reach(16, 2, 5));
		Host.menuKey(BACK);
		// A second BACK leaves the list for scene 14.
		assertTrue(Host.reach(14, 2, 5));
		assertEquals("the menu on Continue", 1, game.canSave);
	}

	/** Unlocks game k for 700 coins and opens its character screen. */
	void openCharacters(int k) {
		// Requires game k to be locked and at least 700 coins: the first OK answers Yes, and the
		// second enters the character screen.
		toGame(k);
		Host.menuKey(OK);
		Host.press(OK);
		assertEquals(1, game.gameUnlocked[k]);
		Host.press(OK);
		assertTrue(Host.reach(17, 2, 5));
	}

	void toGame(int k) {
		while (game.gameIndex != k)
			Host.menuKey(RIGHT);
	}

	void coins(final int n) {
		// This runs on the event thread and saves at once, so a later record() starts from this
		// balance.
		Host.serially(new Runnable() {
			public void run() {
				game.coins = n;
				game.save();
			}
		});
	}

	byte[] record() {
		return game.readRecord("data.dat");
	}

	int[] pixels() {
		// One frame is painted into a 240x320 off-screen image, and its ARGB pixels are returned
		// for comparison.
		final Image img = Image.createImage(240, 320);
		Host.serially(new Runnable() {
			public void run() {
				game.paint(img.getGraphics());
			}
		});
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}
}
