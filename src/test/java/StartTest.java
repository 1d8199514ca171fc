import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void logosThenTitleArtThenOkShowsTheTitleMenu() {
		CatBubbleGame game = Host.start();
		Host.reach(13, 0, 10);
		// the logos and the title art wait for OK
		Host.frames(120);
		assertTrue(game.cursorRow == 13);
		Host.press(-5);
		assertTrue(Host.reach(14, 2, 20));
	}
}
