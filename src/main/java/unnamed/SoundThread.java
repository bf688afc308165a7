package unnamed;

/**
 * Starts one sound off the game thread, for SoundPlayer flag 4.
 */
public class SoundThread extends Thread {
	private int index;
	private SoundPlayer player;

	public SoundThread(int index, SoundPlayer player) {
		this.index = index;
		this.player = player;
	}

	public void run() {
		player.startSound(index);
	}
}
