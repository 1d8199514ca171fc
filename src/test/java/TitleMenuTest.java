/*
 * Drives the title menu through the shared headless Host. Before each test, atTitleMenu resets the
 * player to a new save and opens scene 14. A test then moves the focus with DOWN until canSave
 * equals the wanted row, opens a screen with OK, and checks game fields, the raw saved record, or
 * the strings one frame paints. Some tests swap in Sounds to see which sound id plays. The exit
 * test ends the MIDlet and starts a new one, so Host's static fields point at the new canvas
 * before any assertion can fail.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The title menu (scene 14) and its screens, with the keys.
 * Menu rows: 0 new game, 1 continue, 2 help, 3 credits, 4 settings, 5 records, 6 exit.
 */
public class TitleMenuTest {

	/**
	 * Key codes as the canvas receives them. The tests also press the digits '4' and '6' as char
	 * codes, which act like LEFT and RIGHT in the pagers and settings.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, BACK = -7;

	/**
	 * A wait that never ends, such as menuRow on a row the focus never reaches, fails the test
	 * after 120 seconds instead of hanging the run.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(120);

	CatBubbleGame game;

	@Before
	public void toTitleMenu() {
		// Runs before every test, so no test depends on the save or screen the previous one left.
		game = atTitleMenu();
	}

	@Test
	public void newGameYesWipesTheSave() {
		// played saves 1000 coins first, so the wipe shows as a change back to 2500.
		played();
		menuRow(0);
		Host.menuKey(OK);
		Host.press(LEFT); // the prompt opens on No: to Yes
		Host.press(OK);
		assertEquals(2500, game.coins);
		assertArrayEquals(new byte[8], game.gameUnlocked);
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0, 0, 0 }, game.characterUnlocked);
		assertEquals(-1, game.cells[3][0].entryKey);
		byte[] r = record();
		// Offsets in the record as these asserts use them: coins as an int in bytes 20-23, game
		// unlock flags from byte 5, character flags from byte 13, and score tables of 80 bytes
		// each from byte 24. So 24 + 3 * 80 is the first entry of table 3, and -1 marks it empty.
		assertEquals(2500, game.bytesToInt(r[20], r[21], r[22], r[23]));
		assertEquals(0, r[5 + 3]);
		assertEquals(0, r[13 + 2]);
		assertEquals(-1, game.bytesToInt(r[24 + 3 * 80], r[25 + 3 * 80], r[26 + 3 * 80], r[27 + 3 * 80]));
		assertTrue(Host.reach(16, 2, 20));
	}

	@Test
	public void newGamePromptOpensOnNoAndNoOrBackKeepTheSave() {
		played();
		byte[] before = record();
		menuRow(0);
		Host.menuKey(OK);
		assertEquals(5, game.state);
		assertTrue(shows("之前的游戏"));
		// OK on the focused No closes the prompt to state 2 without saving; the next OK reopens it
		// and BACK dismisses it.
		Host.press(OK); // No
		assertEquals(2, game.state);
		Host.press(OK);
		Host.press(BACK);
		Host.frames(5);
		assertEquals(14, game.scene);
		assertEquals(1000, game.coins);
		assertArrayEquals(before, record());
	}

	@Test
	public void newGameWithNothingSavedAsksNothing() {
		// A new save leaves canSave at 0, so the focus is on New game and OK goes straight to the
		// game list.
		Host.menuKey(OK);
		assertTrue(Host.reach(16, 2, 5));
	}

	@Test
	public void continueWithNoGameUnlockedSaysThereIsNoRecord() {
		// atTitleMenu leaves every game locked, so Continue finds nothing.
		menuRow(1);
		Host.menuKey(OK);
		assertTrue(shows("没有任何记"));
		Host.press(BACK);
		Host.frames(5);
		assertEquals(14, game.scene);
		assertEquals(2, game.state);
	}

	@Test
	public void continueOpensTheGameList() {
		played();
		assertEquals("the menu starts on Continue", 1, game.canSave);
		Host.menuKey(OK);
		assertTrue(Host.reach(16, 2, 5));
	}

	@Test
	public void helpControlsPagerTurnsTwelvePages() {
		menuRow(2);
		Host.menuKey(OK);
		Host.menuKey(OK); // controls
		assertTrue(Host.reach(31, 2, 5));
		assertTrue(shows("1/12"));
		Host.press(RIGHT);
		// '6' then '4' cancel out, leaving page 2.
		Host.press('6');
		Host.press('4');
		assertTrue(shows("2/12"));
		// Twelve more pages from page 2 would pass 12, yet it shows 12/12: the pager stops at its
		// last page. The rules pager below does the same: 26 steps from page 1 stop at 25, and
		// LEFT gives 24.
		for (int i = 0; i < 12; i++)
			Host.press(RIGHT);
		assertTrue(shows("12/12"));
		Host.press(BACK);
		assertTrue(Host.reach(30, 2, 5));
		Host.menuKey(BACK);
		assertTrue(Host.reach(14, 2, 5));
	}

	@Test
	public void helpRulesPagerTurnsTwentyFivePages() {
		menuRow(2);
		Host.menuKey(OK);
		Host.menuKey(DOWN);
		Host.press(OK); // rules
		assertTrue(Host.reach(32, 2, 5));
		assertTrue(shows("1/25"));
		for (int i = 0; i < 26; i++)
			Host.press('6');
		Host.press(LEFT);
		assertTrue(shows("24/25"));
		Host.press(BACK);
		assertTrue(Host.reach(30, 2, 5));
	}

	@Test
	public void creditsTurnFourPagesFromTheFirstEachTime() {
		menuRow(3);
		Host.menuKey(OK);
		assertTrue(Host.reach(33, 2, 5));
		for (int i = 0; i < 5; i++)
			Host.press(RIGHT);
		assertTrue(shows("4/4"));
		Host.press('4');
		assertTrue(shows("3/4"));
		Host.press(BACK);
		assertTrue(Host.reach(14, 2, 5));
		// The focus is still on credits, and the pager opens again at page 1.
		Host.menuKey(OK);
		assertTrue(Host.reach(33, 2, 5));
		assertTrue(shows("1/4"));
	}

	@Test
	public void settingsSoundOffStopsTheMusicAndOnPlaysIt() {
		// Sounds only records ids, so the test sees the music start and stop without audio.
		Sounds sounds = new Sounds();
		game.controller = sounds;
		menuRow(4);
		Host.menuKey(OK);
		assertTrue(Host.reach(35, 2, 5));
		Host.press(RIGHT);
		assertEquals(0, game.soundEnabled);
		Host.press(LEFT);
		assertEquals(1, game.soundEnabled);
		assertEquals("the music", 0, sounds.playing);
		// '6' turns sound off as RIGHT does, and stop resets playing to -1.
		Host.press('6');
		assertEquals(-1, sounds.playing);
	}

	@Test
	public void settingsSpeedIsSubIndexAndTheRightSoftKeySaves() {
		game.controller = new Sounds();
		menuRow(4);
		Host.menuKey(OK);
		assertTrue(Host.reach(35, 2, 5));
		Host.press(DOWN); // speed, 1
		// The speed wraps over 0-2: from 1, RIGHT gives 2 and '6' wraps to 0; LEFT gives 2 again
		// and '4' gives 1. The LEFT before UP leaves 0.
		Host.press(RIGHT);
		assertEquals(2, game.gameSpeed);
		Host.press('6');
		assertEquals(0, game.gameSpeed);
		Host.press(LEFT);
		Host.press('4');
		assertEquals(1, game.gameSpeed);
		Host.press(LEFT);
		Host.press(UP);
		Host.press(RIGHT); // sound off
		// Byte 3 of the record holds the sound flag; it changes only once BACK saves.
		assertEquals("nothing saved before the right soft key", 1, record()[3]);
		Host.press(BACK);
		assertEquals(0, record()[3]);
		assertEquals(0, record()[0]);
		assertTrue(Host.reach(14, 2, 5));
	}

	@Test
	public void recordsShowEightPagesOfFiveRows() {
		game.cells[0][0].entryKey = 2;
		game.cells[0][0].entryScore = 777;
		game.cells[5][0].entryKey = 6;
		game.cells[5][0].entryScore = 99;
		menuRow(5);
		Host.menuKey(OK);
		assertTrue(Host.reach(37, 2, 5));
		assertTrue(shows("第5"));
		assertTrue(shows("777 "));
		// Five steps from the first page reach the sixth, which holds table 5's score of 99 and
		// not table 0's 777.
		for (int k = 0; k < 5; k++)
			Host.press(RIGHT);
		assertTrue(shows("99 "));
		assertFalse(shows("777 "));
		// Three more steps pass pages 6 and 7 and wrap to 0; '4' from 0 wraps back to 7.
		Host.press('6');
		Host.press(RIGHT);
		Host.press(RIGHT);
		assertEquals("8 pages, then the first", 0, game.pageIndex);
		Host.press('4');
		assertEquals(7, game.pageIndex);
		Host.press(BACK);
		assertTrue(Host.reach(14, 2, 5));
	}

	@Test
	public void exitEndsTheMidletAndTheNextStartHasTheSave() throws Exception {
		played();
		game.controller = new Sounds();
		menuRow(4); // settings: speed 2, sound off
		Host.menuKey(OK);
		assertTrue(Host.reach(35, 2, 5));
		// DOWN to speed, RIGHT to 2, UP back to sound, RIGHT turns it off, and BACK saves.
		Host.press(DOWN);
		Host.press(RIGHT);
		Host.press(UP);
		Host.press(RIGHT);
		Host.press(BACK);
		assertTrue(Host.reach(14, 2, 5));
		MiniGame first = Host.midlet;
		CatBubbleGame firstGame = game;
		menuRow(6);
		Host.menuKey(OK);
		// Read before any restart, so comparing it with first shows whether Exit ended the MIDlet.
		Object current = MIDletBridge.getCurrentMIDlet();
		// Waits up to 2 seconds for the old canvas's frame loop to stop.
		firstGame.gameThread.join(2000);
		boolean loopEnded = !firstGame.gameThread.isAlive();
		// start it again as the launcher's Start command does (Launcher.commandAction), before
		// any assertion: the other tests need a running MIDlet
		if (current != first)
			restartMidlet();
		assertNotSame("the MIDlet has ended", first, current);
		assertTrue("its frame loop has ended", loopEnded);
		game = Host.game;
		assertNotSame(firstGame, game);
		// The new canvas is a separate object, so these values can only come from the record read
		// at start.
		assertEquals(1000, game.coins);
		assertArrayEquals(new byte[] { 0, 0, 0, 1, 0, 0, 1, 0 }, game.gameUnlocked);
		assertArrayEquals(new byte[] { 1, 0, 1, 0, 0, 0, 0 }, game.characterUnlocked);
		assertEquals(0, game.soundEnabled);
		assertEquals(2, game.gameSpeed);
		Cell c = game.cells[3][0];
		assertEquals("5 4321 11 30", c.entryKey + " " + c.entryScore + " " + c.entryInfo[0] + " " + c.entryInfo[1]);
		assertEquals(-1, game.cells[3][1].entryKey);
		// A new MIDlet shows the logos and title art again before the menu.
		assertTrue(Host.reach(13, 2, 200));
		Host.press(OK);
		assertTrue(Host.reach(14, 2, 20));
		assertEquals("the menu starts on Continue", 1, game.canSave);
	}

	// ---- helpers ----

	/** The logos once, then the title menu with a new player's save. */
	static CatBubbleGame atTitleMenu() {
		final CatBubbleGame game = Host.start();
		// Host.start boots only once per JVM; scene 13 means the logos or title art are still up,
		// so wait for the art and press OK.
		if (game.scene == 13) {
			Host.reach(13, 2, 200);
			Host.press(OK);
		}
		// On the event thread, so no game frame runs between the field resets. The fields are
		// reset and saved so the record matches a new player; canSave 0 puts the focus on New
		// game, and restart re-enters scene 14.
		Host.serially(new Runnable() {
			public void run() {
				game.coins = 2500;
				game.gameUnlocked = new byte[8];
				game.characterUnlocked = new byte[] { 1, 0, 0, 0, 0, 0, 0 };
				for (int i = 0; i < 8; i++)
					for (int j = 0; j < 5; j++)
						game.cells[i][j] = new Cell();
				game.soundEnabled = 1;
				game.gameSpeed = 1;
				game.gameIndex = 0;
				game.character = 0;
				game.optionIndex = 0;
				game.save();
				game.canSave = 0;
				game.restart((byte) 14);
			}
		});
		Host.reach(14, 2, 20);
		return game;
	}

	/** A player who has played: 1000 coins, games 3 and 6, character 2, a record in table 3; saved. */
	void played() {
		Host.serially(new Runnable() {
			public void run() {
				game.coins = 1000;
				game.gameUnlocked[3] = game.gameUnlocked[6] = game.characterUnlocked[2] = 1;
				Cell c = game.cells[3][0];
				c.entryKey = 5;
				c.entryScore = 4321;
				c.entryInfo[0] = 11;
				c.entryInfo[1] = 30;
				game.save();
				// canSave 1 puts the focus on Continue, as the menu does when a game is saved.
				game.canSave = 1;
			}
		});
	}

	void menuRow(int row) {
		// Each step waits the frames a new screen ignores keys, then moves the focus one row down.
		while (game.canSave != row)
			Host.menuKey(DOWN);
	}

	byte[] record() {
		return game.readRecord("data.dat");
	}

	boolean shows(String s) {
		return texts().toString().indexOf(s) >= 0;
	}

	/** The strings that the next frame draws. */
	static List<String> texts() {
		// Painting with this Graphics runs a real frame of the game, so each call also advances
		// the game by one frame.
		final TextGraphics g = new TextGraphics();
		Host.serially(new Runnable() {
			public void run() {
				Host.game.paint(g);
			}
		});
		return g.texts;
	}

	static void restartMidlet() throws InterruptedException {
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Host.midlet = (MiniGame) MIDletBridge.getCurrentMIDlet();
		Host.display = Display.getDisplay(Host.midlet);
		Host.game = Host.midlet.gameCanvas;
		for (int i = 0; i < 100 && Host.display.getCurrent() != Host.game; i++)
			Thread.sleep(50);
	}

	/** A sound player that keeps only the id it is playing (-1: none). */
	static class Sounds extends Controller {
		int playing = -1;

		public void prepare(int id) {
			current = id;
		}

		public void play(int id) {
			// A play counts only for the id last prepared; other ids leave playing unchanged.
			playing = current == id ? id : playing;
		}

		public void stop() {
			playing = current = -1;
		}
	}

	/** Notes the strings drawn; draws nothing. */
	static class TextGraphics extends Graphics {
		/**
		 * Any drawing call not overridden below goes to Graphics's own code.
		 */
		final List<String> texts = new ArrayList<String>();

		public void drawString(String s, int x, int y, int a) { texts.add(s); }
		public void drawChars(char[] c, int o, int l, int x, int y, int a) { texts.add(new String(c, o, l)); }
		public void setColor(int c) {}
		public void setColor(int r, int g, int b) {}
		public void setClip(int x, int y, int w, int h) {}
		public void setFont(Font f) {}
		public void fillRect(int x, int y, int w, int h) {}
		public void drawRect(int x, int y, int w, int h) {}
		public void drawLine(int a, int b, int c, int d) {}
		public void drawImage(Image i, int x, int y, int a) {}
		public void drawRegion(Image i, int a, int b, int c, int d, int t, int x, int y, int an) {}
		public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) {}
		public void fillArc(int x, int y, int w, int h, int s, int e) {}
	}
}
