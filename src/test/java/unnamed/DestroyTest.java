/*
 * A destroyApp from the emulator host ends the frame loop but leaves CGame.ready true, because the
 * game did not stop itself.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DestroyTest {

	@Test
	public void destroyAppFromTheHostEndsTheLoop() throws Exception {
		Game.clearData();
		Game.start(new byte[][] { new Game.Asm().idle().bytes() });
		Game.frames(2);
		org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
		Game.stopped();
		assertTrue(CGame.ready);
	}
}
