package app;

import unnamed.CGame;
import unnamed.GameScreen;
import unnamed.ScriptObject;
import unnamed.TileMap;

/**
 * The frame loop, on its own thread. A frame's update and its drawing in GameScreen.paint hold
 * the same lock, so a layout never drops the back buffer under a paint.
 */
public class GameEngine implements Runnable {

	public static final Object lock = new Object();
	/** Milliseconds a frame. */
	public static int framePeriod = 50;

	public void start() {
		new Thread(this).start();
	}

	public void run() {
		if (!GameScreen.initialized) {
			synchronized (lock) {
				ScriptObject.initGame(null);
			}
		}
		while (CGame.ready && CGame.running) {
			long frameStart = System.currentTimeMillis();
			if (CGame.visible) {
				synchronized (lock) {
					if (GameScreen.loadState == 2) {
						GameScreen.loadState = 1;
					}
					TileMap.update();
				}
				CGame.game.repaint();
				CGame.game.serviceRepaints();
			}
			long wait = framePeriod - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		// The game stopped itself (extended command 5 or a script crash).
		if (!CGame.ready) {
			CGame.exitGame();
		}
	}
}
