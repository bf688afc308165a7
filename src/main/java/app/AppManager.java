/*
 * Holds app-wide static state for the MIDlet. It keeps the running MIDlet, a one-time initialize
 * and a one-time shutdownOnce that forward to AppHooks, and a queue of screens waiting to be
 * shown. It also has small helpers for full-screen mode, platform URL requests, error alerts, byte
 * streams and base64 lookup tables. The midlet field must be set before any Display call here, and
 * CGame's constructor sets it. startGame casts the MIDlet to CGame and reports any throwable
 * through showError.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.CGame;

public class AppManager {
	public static MIDlet midlet;

	public static int buildId = 0x57b0;
	public static GameEngine engine;
	private static Stack screenStack = new Stack();
	public static AppManager instance = new AppManager();
	public static boolean initialized = false;
	public static boolean exiting = false;
	private static Displayable currentScreen;
	private static int screenDepth;
	private static boolean screenShown;
	private static byte[] skipBuffer = new byte[32];
	/**
	 * Set once in the static block from the microedition.platform property. openPlatformUrl uses
	 * it to exit even when platformRequest returns false.
	 */
	private static boolean sonyEricssonPlatform;
	static {
		String str = System.getProperty("microedition.platform");
		if (str != null && str.startsWith("SonyEricsson"))
			sonyEricssonPlatform = true;
	}

	public static void pauseAll() {
		AppHooks.pauseAll();
	}

	public static void resumeAll() {
		AppHooks.resumeAll();
	}

	/**
	 * Runs the shutdown hooks at most once, and only after initialize. It is synchronized so that
	 * destroyApp and exitGame racing each other cannot both shut down.
	 */
	public static synchronized void shutdownOnce() {
		if (initialized && !exiting) {
			exiting = true;
			AppHooks.shutdown();
		}
	}

	/**
	 * Only the first call runs the pause hooks and then the resume hooks. Later calls do nothing,
	 * including the call that startApp makes on each resume.
	 */
	public void initialize() {
		if (!initialized) {
			initialized = true;
			pauseAll();
			resumeAll();
		}
	}

	public void startGame() {
		CGame midlet = (CGame) AppManager.midlet;
		try {
			midlet.startGame();
		} catch (Throwable t) {
			showError(t.getMessage(), t);
		}
	}

	/**
	 * At depth 0 the screen is shown at once and recorded as current. At a positive depth it is
	 * queued for popScreen instead.
	 */
	public static void showScreen(Display display, Displayable d) {
		screenShown = true;
		if (screenDepth == 0) {
			currentScreen = d;
			Display.getDisplay(midlet).setCurrent(d);
		} else {
			screenStack.push(d);
		}
	}

	public static void resetScreens() {
		screenDepth = 0;
		currentScreen = null;
		screenStack.removeAllElements();
	}

	/**
	 * An Alert on the stack is paired with the screen pushed before it, which is shown once the
	 * alert is dismissed. The depth never drops below 0, so a pop with nothing queued leaves
	 * showScreen showing at once.
	 */
	public static void popScreen() {
		Display display = Display.getDisplay(midlet);
		currentScreen = null;
		if (!screenStack.empty()) {
			currentScreen = (Displayable) screenStack.pop();
			if (currentScreen instanceof Alert) {
				Alert a = (Alert) currentScreen;
				currentScreen = (Displayable) screenStack.pop();
				display.setCurrent(a, currentScreen);
			} else {
				display.setCurrent(currentScreen);
			}
		}
		if (screenDepth > 0)
			screenDepth--;
	}

	/**
	 * Returns false without trying when the platform string matches one named handset, and also
	 * when setFullScreenMode throws. It returns true only after the call has succeeded.
	 */
	public static boolean enterFullScreen(Canvas c) {
		String str = System.getProperty("microedition.platform");
		if (str != null && str.indexOf("Nokia6600") != -1)
			return false;
		try {
			c.setFullScreenMode(true);
		} catch (Throwable t) {
			return false;
		}
		return true;
	}

	/**
	 * Destroys the MIDlet when platformRequest reports that the app must exit first, and also on
	 * the matching platform whatever the result. It returns false only when a call throws.
	 */
	public static boolean openPlatformUrl(String url) {
		try {
			if (midlet.platformRequest(url) || sonyEricssonPlatform)
				midlet.notifyDestroyed();
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public static void showError(String message, Throwable t) {
		Alert alert = new Alert("error", message, null,
				AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(alert);
	}

	public static DataInputStream wrapBytes(byte[] data, int offset,
			int count) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data, offset,
				count);
		return new DataInputStream(bais);
	}

	/**
	 * Reads and drops count bytes in chunks of at most 32 through the shared buffer, so 70 bytes
	 * are read as 32, 32 and 6. A zero or negative count reads nothing, and a stream that ends
	 * early makes readFully throw.
	 */
	public static final void discardBytes(DataInput di, int count)
			throws IOException {
		while (count > 0) {
			int len = Math.min(count, skipBuffer.length);
			di.readFully(skipBuffer, 0, len);
			count -= len;
		}
	}

	/**
	 * The 64 characters of the standard base64 alphabet in value order: A–Z for 0–25, a–z for
	 * 26–51, the digits for 52–61, then + and /.
	 */
	public static final char[] base64Chars;
	static {
		base64Chars = new char[64];
		int index = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			base64Chars[index++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			base64Chars[index++] = c;
		for (char c = '0'; c <= '9'; c++)
			base64Chars[index++] = c;
		base64Chars[index++] = '+';
		base64Chars[index++] = '/';
	}

	/**
	 * Reverse lookup indexed by ASCII code. Each alphabet character maps to its value and every
	 * other code below 128 maps to -1, so 'a' (97) maps to 26.
	 */
	public static final byte[] base64Values;
	static {
		base64Values = new byte[128];
		for (int i = 0; i < base64Values.length; i++)
			base64Values[i] = -1;
		for (int i = 0; i < base64Chars.length; i++) {
			base64Values[base64Chars[i]] = (byte) i;
		}
	}
}
