package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ExitTest {

	@Test
	public void extended5StopsTheGameAndDestroysTheMidletOnce() throws Exception {
		Game.clearData();
		// counts five frames, then stops the game
		Game.start(new byte[][] { { 4, 0, 2, 29, 0, 5, (byte) (0xc0 | 10), 0, 0, 31, 5 } });
		Game.stopped();
		assertFalse(CGame.ready);
		assertNotSame(CGame.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
		// the host's destroyApp after it runs no second shutdown
		org.microemu.MIDletBridge.getMIDletAccess().destroyApp(true);
	}
}
