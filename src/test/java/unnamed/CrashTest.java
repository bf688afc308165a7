package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class CrashTest {

	@Test
	public void aScriptThatCrashesStopsTheGame() throws Exception {
		Game.clearData();
		// reads a table byte far past the script's end
		Game.start(new byte[][] { new Game.Asm().op(2, 31, 15, 0).s(0x7000).op(0).bytes() });
		Game.stopped();
		assertFalse(CGame.ready);
	}
}
