import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** What every mini-game shares: ready, quit prompt, pause menu, hide and resume, the round's end and the result screen. */
public class RoundTest {

	final CatBubbleGame game = Host.start();

	/** OK on the result screen, then the frames, all on the event thread, until the replayed game plays (state 3). */
	int replayFrames() {
		// Counts the frames after OK's own frame, capped at 100 so a replay that never plays
		// cannot hang the event thread.
		final int[] n = new int[1];
		Host.serially(new Runnable() {
			public void run() {
				game.keyPressed(-5);
				game.keyReleased(-5);
				game.paint(Host.screen);
				// All on the event thread, so no frame of the game's own thread slips in and the
				// count is exact.
				while (game.state != 3 && n[0] < 100) {
					game.paint(Host.screen);
					n[0]++;
				}
			}
		});
		return n[0];
	}

	void hide() {
		Host.serially(new Runnable() {
			public void run() {
				game.clearPending(); // no sound playing
				game.hideNotify();
			}
		});
	}

	void quitWithYes() {
		// A couple of frames first, since a fresh screen can ignore keys.
		Host.frames(2);
		Host.press(-7);
		Host.press(-3);
		Host.press(-5);
		assertTrue(Host.reach(50, 2, 20));
	}

	@Test
	public void everyGameQuitsFromItsPromptOnNoThenReplaysAfterTwentySixReadyFrames() {
		// Games 0-7 play in scenes 40-47.
		for (int k = 0; k < 8; k++) {
			Host.playGame(k);
			// The right soft key opens the quit prompt (state 4) with No focused, and pressing it
			// again closes it.
			Host.press(-7);
			assertEquals(4, game.state);
			assertEquals("game " + k, 1, game.selectedIndex);
			Host.press(-7);
			assertEquals(3, game.state);
			quitWithYes();
			assertEquals(k, game.gameIndex);
			// The result screen ignores keys for its first frames, as menuKey allows for.
			Host.frames(8);
			assertEquals("game " + k, 26, replayFrames());
			assertEquals(40 + k, game.scene);
		}
	}

	@Test
	public void quitPromptNoGoesBackToPlayAndBringsTheMusicBack() {
		Host.playGame(7);
		assertEquals(1, game.soundEnabled);
		Host.press(-7);
		assertEquals(0, game.soundEnabled);
		Host.press(-4);
		Host.press(-4); // left and right swap the focus, back to No
		Host.press(-5);
		assertEquals(3, game.state);
		assertEquals(47, game.scene);
		assertEquals(1, game.soundEnabled); // the sound is back on
	}

	@Test
	public void pauseMenuContinuesOpensHelpAndSettingsAndGoesBackToTheTitle() {
		Host.playGame(2);
		Host.press(-6);
		// State 109 is the pause menu. pageStartY below tells the sub-screens apart: 1 help, 3
		// controls, 2 settings, 5 the back-to-title prompt, 0 the menu itself.
		assertEquals(109, game.state);
		Host.press(-2);
		Host.press(-5); // help
		assertEquals(1, game.pageStartY);
		Host.press(-5); // the controls pages
		assertEquals(3, game.pageStartY);
		Host.press(-7);
		Host.press(-7);
		assertEquals(0, game.pageStartY);
		Host.press(-2);
		Host.press(-5); // settings
		assertEquals(2, game.pageStartY);
		Host.press(-7);
		Host.press(-1);
		Host.press(-1);
		Host.press(-5); // continue
		assertEquals(3, game.state);
		assertEquals(42, game.scene);
		Host.press(-6);
		Host.press(-1); // wraps to "back to the title"
		Host.press(-5);
		assertEquals(5, game.pageStartY);
		Host.press(-5); // No is focused
		assertEquals(0, game.pageStartY);
		assertEquals(109, game.state);
		Host.press(-5);
		Host.press(-3);
		Host.press(-5);
		assertEquals(14, game.scene);
	}

	@Test
	public void hiddenDuringPlayShowsTheNoticeThenTheQuitPromptAndResumesWithMusic() {
		Host.playGame(3);
		hide();
		assertEquals(0, game.soundEnabled);
		Host.press(-7); // only OK or 5 leaves the notice
		assertTrue(game.ended);
		Host.press(53);
		assertFalse(game.ended);
		assertEquals(4, game.state);
		assertEquals(1, game.selectedIndex);
		Host.press(-5);
		assertEquals(3, game.state);
		assertEquals(1, game.soundEnabled);
		assertEquals(0, game.lastSound); // the music
		// hidden elsewhere than in play (here the pause menu), resumeFromPause brings the music back
		Host.press(-6);
		hide();
		Host.press(-5);
		assertEquals(109, game.state);
		assertEquals(1, game.soundEnabled);
		assertEquals(0, game.lastSound);
	}

	@Test
	public void roundEndRecordsTheScoreSavesTheCoinsAndShowsTheResult() {
		Host.playGame(1); // the coin game: the cat catches by itself
		final LevelScreen scene = game.levelScreen;
		// Subtracting what was already caught makes the expected balance independent of how many
		// items the round caught before this line.
		int before = game.coins - scene.killCount;
		assertTrue(Host.until(new Host.Condition() {
			public boolean holds() {
				return scene.score >= 10;
			}
		}, 3000));
		quitWithYes();
		int caught = scene.killCount;
		assertEquals(scene.score, game.cells[1][0].entryScore);
		assertEquals(game.character, game.cells[1][0].entryKey);
		assertEquals(1, game.newRecord); // a new best
		assertEquals(caught, game.score);
		assertEquals(before + caught, game.coins);
		// Clearing both fields first proves readSaveData restores them from the save, not from
		// memory.
		Host.serially(new Runnable() {
			public void run() {
				game.coins = 0;
				game.cells[1][0].entryScore = 0;
				game.readSaveData();
			}
		});
		assertEquals(before + caught, game.coins);
		assertEquals(scene.score, game.cells[1][0].entryScore);
		Host.menuKey(-7);
		assertTrue(Host.reach(16, 2, 20));
	}

	@Test
	public void aScoreBelowTheBestShowsTheBestHolderFirst() {
		Host.playGame(0);
		Host.serially(new Runnable() {
			public void run() {
				// A best of 5000 in table 0 ranks the round's score second, at cells[0][1].
				game.insertScore(0, 3, 5000, 1, 1);
			}
		});
		quitWithYes();
		assertEquals(0, game.newRecord);
		assertEquals(5000, game.recordScore);
		assertEquals(3, game.recordCharacter);
		assertEquals(game.roundScore, game.cells[0][1].entryScore);
		Host.frames(8);
		assertEquals(50, game.scene);
	}

	@Test
	public void insertScoreRanksIntoTheTopFiveAndDropsTheSixth() {
		Host.serially(new Runnable() {
			public void run() {
				// Fresh cells, so records of earlier tests cannot rank into table 6.
				for (int i = 0; i < 5; i++)
					game.cells[6][i] = new Cell();
				// Keys are 0-6 in order. 100 (key 0) and 50 (key 3) fall below fifth place and are
				// dropped. The fourth argument, also i, lands in entryInfo[0].
				int[] scores = { 100, 300, 200, 50, 400, 250, 300 };
				for (int i = 0; i < scores.length; i++)
					game.insertScore(6, i, scores[i], i, 0);
			}
		});
		int[] ranked = { 400, 300, 300, 250, 200 };
		int[] keys = { 4, 1, 6, 5, 2 }; // a tie stays behind the earlier score
		for (int i = 0; i < 5; i++) {
			assertEquals(ranked[i], game.cells[6][i].entryScore);
			assertEquals(keys[i], game.cells[6][i].entryKey);
			assertEquals(keys[i], game.cells[6][i].entryInfo[0]);
		}
	}
}
