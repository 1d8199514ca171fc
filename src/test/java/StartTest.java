import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void logosThenTitleArtThenOkShowsTheTitleMenu() {
		CatBubbleGame game = Host.start();
		// the logos, then the title art, which waits for OK
		assertTrue(Host.reach(13, 2, 200));
		// A hundred more frames prove the title art waits for OK and never advances by itself.
		Host.frames(100);
		assertTrue(game.scene == 13);
		Host.press(-5);
		assertTrue(Host.reach(14, 2, 20));
	}
}
