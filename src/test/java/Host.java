import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts MiniGame in MicroEmulator's headless host, as the README's start command
 * does in a window, and drives the canvas on the host's event thread, between the frames that
 * the game's own thread asks for.
 */
public class Host {

	public static MiniGame midlet;
	public static CatBubbleGame game;
	static Display display;
	static Graphics screen;

	/** Starts the MIDlet once per test JVM and returns its canvas. */
	public static CatBubbleGame start() {
		// Headless.main runs only once per JVM. Every later test shares this canvas and whatever
		// state earlier tests left in it.
		if (game == null) {
			Headless.main(new String[] { "--appclassloader", "system", "--device", "device/device.xml", "MiniGame" });
			midlet = (MiniGame) MIDletBridge.getCurrentMIDlet();
			display = Display.getDisplay(midlet);
			game = midlet.gameCanvas;
			// startApp makes the canvas current on the host's own thread
			for (int i = 0; i < 100 && display.getCurrent() != game; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			// Frames paint into this off-screen 240×320 image, not onto the host's display.
			screen = Image.createImage(240, 320).getGraphics();
		}
		return game;
	}

	/** Runs r on the event thread and waits for it. */
	public static void serially(final Runnable r) {
		// One-element arrays let the anonymous class hand back a result. A throwable is carried to
		// the test thread, so a failed assertion inside r fails the test.
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		display.callSerially(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					failure[0] = t;
				}
				// Set under the lock even when r threw. Otherwise the waiting loop below would
				// never end.
				synchronized (done) {
					done[0] = true;
					done.notifyAll();
				}
			}
		});
		// Must not be called from inside another serially runnable: the wait would block the very
		// thread that has to run r.
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// Errors such as AssertionError are not RuntimeExceptions, so they come out wrapped, with
		// the original as the cause.
		if (failure[0] instanceof RuntimeException)
			throw (RuntimeException) failure[0];
		if (failure[0] != null)
			throw new RuntimeException(failure[0]);
	}

	/** Paints n frames. */
	public static void frames(final int n) {
		serially(new Runnable() {
			public void run() {
				for (int i = 0; i < n; i++)
					game.paint(screen);
			}
		});
	}

	/** Presses and releases a key, then paints the frame that reads it. */
	public static void press(final int key) {
		serially(new Runnable() {
			public void run() {
				game.keyPressed(key);
				game.keyReleased(key);
				game.paint(screen);
			}
		});
	}

	/** Paints frames until the condition holds, at most max frames; returns whether it held. */
	public static boolean until(Condition c, int max) {
		for (int i = 0; i < max; i++) {
			// A condition that already holds costs no frame. After max frames there is one last
			// check, and false is returned rather than failing.
			if (c.holds())
				return true;
			frames(1);
		}
		return c.holds();
	}

	/** Paints frames until the game shows the scene, in the given state (0: any). */
	public static boolean reach(final int scene, final int state, int max) {
		return until(new Condition() {
			public boolean holds() {
				return game.scene == scene && (state == 0 || game.state == state);
			}
		}, max);
	}

	/**
	 * From the logos (or from the title menu, where a test has been before), as a new player: OK, New game, then in the game list the mini-game k
	 * (unlocked for 700 coins where it is locked), the first character, and on to play (state 3).
	 */
	public static void playGame(int k) {
		start();
		// Scene 13 means a fresh start. Any other scene except 14 is reset straight to the title
		// menu.
		if (game.scene == 13) {
			reach(13, 2, 200); // the logos, then the title art
			press(-5);
		} else if (game.scene != 14) {
			serially(new Runnable() {
				public void run() {
					game.restart((byte) 14);
				}
			});
		}
		reach(14, 2, 20);
		if (game.canSave == 1) // the menu starts on Continue where a game is saved
			menuKey(-1);
		menuKey(-5);
		if (game.state == 5) { // the wipe prompt of a saved game: Yes
			menuKey(-3);
			menuKey(-5);
		}
		reach(16, 2, 20);
		// k must be an index the list reaches by stepping right, or this loop never ends.
		while (game.gameIndex != k)
			menuKey(-4);
		menuKey(-5);
		if (game.state == 3) // unlock for 700 coins: Yes
			menuKey(-5);
		if (game.state == 2)
			menuKey(-5);
		reach(17, 2, 20);
		menuKey(-5);
		// Mini-game k plays in scene 40 + k, e.g. k = 1 gives scene 41.
		reach(40 + k, 3, 60);
	}

	/** A key on a menu screen, after the frames in which a new screen ignores keys. */
	public static void menuKey(int key) {
		frames(8);
		press(key);
	}

	/**
	 * The end of a round of game k, on the result screen: the best score is in the game's table,
	 * the coins the round earned are shown, and the save, read back, holds the balance and the score.
	 */
	public static void assertRecorded(int k, int score, int earned, int balance) {
		// The score is checked again after readSaveData, which overwrites the fields, so it proves
		// the save holds it too.
		assertEquals(50, game.scene);
		assertEquals(score, game.cells[k][0].entryScore);
		assertEquals(earned, game.score);
		serially(new Runnable() {
			public void run() {
				game.readSaveData();
			}
		});
		assertEquals(balance, game.coins);
		assertEquals(score, game.cells[k][0].entryScore);
	}

	public interface Condition {
		boolean holds();
	}
}
