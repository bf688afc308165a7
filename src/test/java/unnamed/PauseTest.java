/*
 * Pauses the MIDlet through MicroEmulator's bridge and checks that frames and sound stop. It then
 * checks that showing another Form keeps the game frozen until the game screen is current again.
 * Last, a host startApp must resume frames but not sound. The script counts frames in global 0, so
 * comparing its growth with GameScreen.frameCount shows no frame was skipped or run twice.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

public class PauseTest {

	@Test
	public void pausingStopsFramesAndSoundUntilTheScreenShowsOrTheHostResumes() throws Exception {
		Game.clearData();
		SoundTest.sounds();
		// plays, then counts frames in global 0
		Game.start(new byte[][] { { 31, 0, 0, 4, 0, 2, 10, 3, 0 } });
		Game.frames(2);
		Player player = CGame.soundPlayer.players[0];
		assertEquals(Player.STARTED, player.getState());

		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		// The short sleep lets the pause take hold before the frame count is sampled; the later
		// 300 ms wait must then leave it unchanged.
		Thread.sleep(100);
		int frame = GameScreen.frameCount, count = Game.global(0);
		Thread.sleep(300);
		assertEquals(frame, GameScreen.frameCount);
		assertNotEquals(Player.STARTED, player.getState());

		// hidden behind another screen, then shown again
		Form other = new Form("other");
		CGame.display.setCurrent(other);
		Game.shown(CGame.display, other);
		Thread.sleep(300);
		assertEquals(frame, GameScreen.frameCount);
		CGame.display.setCurrent(CGame.game);
		Game.frames(3);
		assertTrue(GameScreen.frameCount - frame < 10);
		// Global 0 must grow by exactly the frames drawn since the pause, so the script ran once
		// per frame after resuming.
		assertEquals(count + GameScreen.frameCount - frame, Game.global(0));

		// the host's own pause and resume: startApp again, with the game screen still current
		org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
		Thread.sleep(100);
		frame = GameScreen.frameCount;
		count = Game.global(0);
		Thread.sleep(300);
		assertEquals(frame, GameScreen.frameCount);
		org.microemu.MIDletBridge.getMIDletAccess().startApp();
		Game.frames(3);
		assertEquals(count + GameScreen.frameCount - frame, Game.global(0));
		assertNotEquals(Player.STARTED, player.getState());
	}
}
