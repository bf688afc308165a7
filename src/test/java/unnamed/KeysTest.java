/*
 * Drives FIRE through GameScreen's key handlers and checks how a polling script sees presses,
 * holds and press times, and that extended 35 clears them. The subroutines p, h and t each change
 * one of globals 20, 21 and 22.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeysTest {

	@Test
	public void pressesHoldsTimesAndClears() throws Exception {
		Game.clearData();
		Game.Asm a = new Game.Asm();
		// each frame: a press event calls p, a held key calls h, a press time calls t
		a.label("poll").op(16, Canvas.FIRE).to("p").op(15, Canvas.FIRE).to("h").op(17, Canvas.FIRE).to("t");
		a.op(31, 91, 10, 2, 29, 59, 1, 0xc0 | 10).to("poll");
		a.await(2).op(31, 35, 16, Canvas.FIRE).to("p").op(15, Canvas.FIRE).to("h").op(17, Canvas.FIRE).to("t");
		a.op(31, 91, 11).idle();
		a.label("p").op(4, 20, 21).label("h").op(4, 21, 21).label("t").op(4, 22, 21);
		Game.start(new byte[][] { a.bytes() });
		// getKeyCode gives this device's code for FIRE, and keyPressed maps that code back to the
		// game action.
		int fire = CGame.game.getKeyCode(Canvas.FIRE);
		CGame.game.keyPressed(fire);
		Game.frames(4);
		assertEquals(1, Game.global(20));
		// The press event is consumed once, but the held branch runs on every frame the key is
		// down, so it reaches at least 3 after 4 frames.
		assertTrue(Game.global(21) >= 3);
		assertEquals(1, Game.global(22));
		assertEquals(fire, Game.global(10));
		CGame.game.keyReleased(fire);
		Game.frames(1);
		int held = Game.global(21);
		Game.frames(3);
		// keyReleased clears switchFlags, so h stops running and global 21 stays the same.
		assertEquals(held, Game.global(21));

		// pressed while nothing polls, then cleared by extended 35
		Game.step(1);
		CGame.game.keyPressed(fire);
		Game.step(2);
		assertEquals(1, Game.global(20));
		assertEquals(held, Game.global(21));
		assertEquals(1, Game.global(22));
		// Global 11 reads 0, where global 10 earlier read the key code.
		assertEquals(0, Game.global(11));
	}
}
