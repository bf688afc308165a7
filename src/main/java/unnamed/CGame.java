/*
 * MIDlet entry point. The constructor registers the MIDlet with AppManager, and startApp runs
 * AppManager's one-time initialize. startGame sets up the display, the vibration check and the
 * GameScreen on its first call only, then asks AppManager to show the game screen. Both destroyApp
 * and exitGame end in AppManager.shutdownOnce, so the shutdown hooks run once.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.AppManager;

public class CGame extends MIDlet {

	public static Display display;
	public static GameScreen game;
	public static MIDlet midlet;
	public static boolean running = true;
	public static boolean ready = false;
	public static boolean soundEnabled = true;
	public static SoundPlayer soundPlayer;
	public static boolean visible = true;
	/** True when the handset has a vibrator. */
	public static boolean vibraAvailable;
	/** The player's setting, extended command 46. */
	public static boolean vibraEnabled = true;
	private static byte pendingAction = -1;
	private boolean started;

	public void init() {
		display = Display.getDisplay(this);
		midlet = this;
		// A zero duration starts no vibration; the return value tells whether the handset has a
		// vibrator.
		vibraAvailable = display.vibrate(0);
		SoundPlayer.soundCount = 8;
		game = new GameScreen();
		ready = true;
	}

	/**
	 * Players are closed only when bit 1 of SoundPlayer.flags is set.
	 */
	public static void exitGame() {
		if ((SoundPlayer.flags & 1) != 0) {
			if (soundPlayer != null) {
				soundPlayer.closeAll();
			}
		}
		AppManager.shutdownOnce();
	}

	public CGame() {
		AppManager.midlet = this;
	}

	public void pauseApp() {
		GameScreen.onPause();
	}

	public void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		AppManager.shutdownOnce();
	}

	public void startApp() {
		AppManager.instance.initialize();
		// a resume: the host shows no screen again, so frames go on if the game screen is current
		if (game != null && game.isShown()) visible = true;
	}

	public void startGame() throws MIDletStateChangeException {
		if (!started) {
			started = true;
			init();
		}
		AppManager.showScreen(display, game);
	}
}
