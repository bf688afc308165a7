package app;

import unnamed.CGame;
import unnamed.GameScreen;

/**
 * What AppManager does on pause, resume and exit.
 */
public class AppHooks {

	public static void pauseAll() {
		GameScreen.onPause();
	}

	/**
	 * The first call starts the game and its frame loop; the loop goes on until shutdown.
	 */
	public static void resumeAll() {
		if (AppManager.engine == null) {
			AppManager.instance.startGame();
			if (CGame.ready) {
				AppManager.engine = new GameEngine();
				AppManager.engine.start();
			}
		}
	}

	public static void shutdown() {
		CGame.running = false;
		AppManager.midlet.notifyDestroyed();
	}
}
