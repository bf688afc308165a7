/*
 * Tests AppManager against one running game. A class setup starts a script that only yields, and
 * the tests then check screen switching, error alerts, platform calls, the byte-reading helpers
 * and the base64 tables. All tests share the MIDlet and Display that setup leaves in display.
 * screensAndErrors builds a second CGame and points AppManager.midlet back at CGame.midlet when it
 * ends.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.CGame;
import unnamed.Game;

public class AppManagerTest {

	static Display display;

	@BeforeClass
	public static void start() throws Exception {
		Game.clearData();
		// A single script entry that only yields, so frames keep running and no script changes the
		// screen.
		Game.start(new byte[][] { new Game.Asm().idle().bytes() });
		display = Display.getDisplay(AppManager.midlet);
	}

	/** Waits for an alert with this text on the screen of AppManager's MIDlet. */
	static Alert alert(final String text) throws Exception {
		// The display is looked up at call time because AppManager.midlet may no longer be the one
		// setup used. Polling goes through Game.waitFor, which checks under GameEngine.lock for up
		// to 10 seconds.
		final Display shows = Display.getDisplay(AppManager.midlet);
		Game.waitFor("the alert " + text, new Game.Check() {
			public boolean ok() {
				Displayable d = shows.getCurrent();
				return d instanceof Alert && text.equals(((Alert) d).getString());
			}
		});
		return (Alert) shows.getCurrent();
	}

	@Test
	public void screensAndErrors() throws Exception {
		Form first = new Form("first"), second = new Form("second"), third = new Form("third");
		// Each step starts from resetScreens, and each showScreen is confirmed with Game.shown
		// before the next call.
		AppManager.resetScreens();
		AppManager.showScreen(display, first);
		Game.shown(display, first);
		// a pop with nothing queued leaves the next screen shown at once
		AppManager.popScreen();
		AppManager.showScreen(display, second);
		Game.shown(display, second);
		AppManager.resetScreens();
		AppManager.showScreen(display, third);
		Game.shown(display, third);

		// A null second argument still gives an ERROR alert with the FOREVER timeout, so it stays
		// up until dismissed.
		AppManager.showError("boom", null);
		Alert error = alert("boom");
		assertSame(AlertType.ERROR, error.getType());
		assertEquals(Alert.FOREVER, error.getTimeout());

		// a game that can't start shows its error
		new CGame() {
			public void startGame() throws MIDletStateChangeException {
				throw new MIDletStateChangeException("no game");
			}
		};
		// The MIDletStateChangeException from the subclass must come back as an alert carrying its
		// message. If it escaped this call, the test would fail.
		AppManager.instance.startGame();
		alert("no game");
		// Points AppManager.midlet at CGame.midlet again so that later tests see the game's
		// MIDlet.
		AppManager.midlet = CGame.midlet;
	}

	@Test
	public void platformCalls() {
		// Both platform calls must report success, and opening a URL must leave the game running.
		assertTrue(AppManager.openPlatformUrl("http://localhost/"));
		assertTrue(CGame.running);
		assertTrue(AppManager.enterFullScreen(new Canvas() {
			protected void paint(Graphics g) {
			}
		}));
	}

	@Test
	public void bytes() throws Exception {
		DataInputStream in = AppManager.wrapBytes(new byte[] { 1, 2, 3, 4, 5 }, 1, 3);
		// Offset 1 and length 3 expose bytes 2, 3 and 4. readShort gives 0x0203, and shifting it 8
		// left and or-ing 4 gives 0x020304. The next read returns -1 because the view ends there.
		assertEquals(0x020304, in.readShort() << 8 | in.read());
		assertEquals(-1, in.read());

		final Vector reads = new Vector();
		// Records the len of every bulk read, so the test sees how discardBytes splits a skip into
		// chunks.
		FilterInputStream counted = new FilterInputStream(new ByteArrayInputStream(new byte[71])) {
			public int read(byte[] b, int off, int len) throws IOException {
				reads.addElement(new Integer(len));
				return super.read(b, off, len);
			}
		};
		DataInputStream data = new DataInputStream(counted);
		AppManager.discardBytes(data, 70);
		// Skipping 70 of 71 bytes takes reads of 32, 32 and then the last 6, which leaves exactly
		// one zero byte.
		assertEquals("[32, 32, 6]", reads.toString());
		assertEquals(0, data.read());
		try {
			// Asking for 41 bytes from a 40-byte view must throw EOFException instead of stopping
			// short.
			AppManager.discardBytes(AppManager.wrapBytes(new byte[40], 0, 40), 41);
			fail();
		} catch (EOFException e) {
		}
	}

	@Test
	public void base64Tables() {
		String chars = new String(AppManager.base64Chars);
		assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", chars);
		// All 64 alphabet characters map back to their index, and '=' padding maps to -1.
		for (int i = 0; i < 64; i++)
			assertEquals(i, AppManager.base64Values[chars.charAt(i)]);
		assertEquals(-1, AppManager.base64Values['=']);
	}
}
