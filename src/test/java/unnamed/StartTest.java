/*
 * Boots a two-script program and, after five frames, checks that the game screen is current and
 * global 0 counted at least four frames. It also checks that the load state is 1, scrolling is
 * locked and the screen's centre pixel is black.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsAndRunsScriptsFrameByFrame() throws Exception {
		Game.clearData();
		// script 0 lays out an empty level running script 1, which counts global 0 each frame
		Game.start(new byte[][] { { 31, 2, 1 }, { 4, 0, 2, 10, 0, 0 } });
		Game.frames(5);
		assertSame(CGame.game, CGame.display.getCurrent());
		assertTrue(Game.global(0) >= 4);
		assertEquals(1, GameScreen.loadState);
		assertTrue(TileMap.scrollLocked);
		int[] screen = Game.shot();
		assertEquals(0, screen[screen.length / 2] & 0xffffff);
	}
}
