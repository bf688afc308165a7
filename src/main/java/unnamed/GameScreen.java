package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.AppManager;
import app.GameEngine;

/**
 * The game's screen. Key state is kept by the key's game action (UP to GAME_D), which indexes
 * switchFlags, eventFlags and timers.
 */
public class GameScreen extends Canvas {

	public static boolean initialized;
	/**
	 * 0 until the first level is laid out, 2 while the frame that laid it out still holds draw
	 * records of the old one, then 1; paint draws only at 1.
	 */
	public static int loadState;
	public static int frameCount;
	/** Key code of the last key pressed. */
	public static int inputValue;
	/** 1 while the key is held. */
	public static int[] switchFlags = new int[GAME_D + 1];
	/** Set when the key is pressed, consumed by command 16. */
	public static int[] eventFlags = new int[GAME_D + 1];
	/** The frameCount at which the key was pressed. */
	public static int[] timers = new int[GAME_D + 1];

	public GameScreen() {
		AppManager.enterFullScreen(this);
		TileMap.screenWidth = getWidth();
		TileMap.screenHeight = getHeight();
	}

	/**
	 * Stops the sounds and the frames until the screen shows again.
	 */
	public static void onPause() {
		if (CGame.soundPlayer != null) {
			CGame.soundPlayer.stopAll();
		}
		CGame.visible = false;
	}

	/**
	 * Clears the key state, so a new screen starts with no stale presses.
	 */
	public static void clearKeys() {
		for (int i = 0; i < switchFlags.length; i++) {
			switchFlags[i] = 0;
			eventFlags[i] = 0;
			timers[i] = 0;
		}
		inputValue = 0;
	}

	protected void keyPressed(int keyCode) {
		inputValue = keyCode;
		int action = getGameAction(keyCode);
		if (action > 0 && action < switchFlags.length) {
			switchFlags[action] = 1;
			eventFlags[action] = 1;
			timers[action] = frameCount;
		}
	}

	protected void keyReleased(int keyCode) {
		int action = getGameAction(keyCode);
		if (action > 0 && action < switchFlags.length) {
			switchFlags[action] = 0;
		}
	}

	protected void showNotify() {
		CGame.visible = true;
	}

	protected void hideNotify() {
		onPause();
	}

	protected void paint(Graphics g) {
		synchronized (GameEngine.lock) {
			if (loadState != 1) {
				return;
			}
			if (TileMap.scrollLocked) {
				g.setClip(0, 0, getWidth(), getHeight());
				g.setColor(0);
				g.fillRect(0, 0, getWidth(), getHeight());
			}
			TileMap.render(g);
		}
	}
}
