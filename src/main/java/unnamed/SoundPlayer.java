/*
 * Reads a sound map from /s.map, builds media players for numbered sound resources, and plays,
 * stops, deallocates and closes them according to bits of the static flags field. play maps a
 * request index through the sequence table to a player slot and settles the previous player first.
 * It then starts the sound directly or hands it to a SoundThread, setting the static busy flag,
 * which startSound clears. With bit 0x80 set no players array is built and each play creates its
 * own player; otherwise every player is created in the constructor. soundCount must be set before
 * construction.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer {

	public static int soundCount;
	public static int mixLevel;
	public static int loopCount = 1;
	public static int flags;
	public static boolean busy = false;
	public Player[] players;
	public Player currentPlayer;
	public byte[] soundIds = new byte[8];
	public byte[] typeTable;
	public String mimeType = "0";
	public int playingIndex = -1;
	public int preparedIndex = -1;
	public byte[] sequence = new byte[8];

	public SoundPlayer() {
		int skipBefore;
		int skipAfter;

		// skipBefore + 16 + skipAfter is always 64, so the type table is read from the same place for
		// each count. Only counts 1, 2, 4 and 8 build any players.
		switch (SoundPlayer.soundCount) {
		case 0:
		default:
			return;
		case 1:
			skipBefore = 0 * 16;
			skipAfter = 3 * 16;
			break;
		case 2:
			skipBefore = 1 * 16;
			skipAfter = 2 * 16;
			break;
		case 4:
			skipBefore = 2 * 16;
			skipAfter = 1 * 16;
			break;
		case 8:
			skipBefore = 3 * 16;
			skipAfter = 0;
			break;
		}

		try {
			InputStream mixFile = TileMap.openResource("/s.map");

			// The file begins with four 16-byte blocks, each holding 8 sound ids followed by 8
			// sequence entries, and the skip selects the block for the current count. For example,
			// a count of 4 skips 32 bytes, reads the third block, then skips 16 bytes to reach the
			// type table.
			mixFile.skip(skipBefore);

			for (int n = 0; n < 8; ++n)
				soundIds[n] = (byte) mixFile.read();

			for (int n = 0; n < 8; ++n)
				sequence[n] = (byte) mixFile.read();

			mixFile.skip(skipAfter);
			// The type count is read as a signed byte. The table is indexed by sound id, and its
			// values pick the MIME type in setMimeType.
			byte typeCount = (byte) mixFile.read();

			typeTable = new byte[typeCount];
			for (int n = 0; n < typeCount; ++n)
				typeTable[n] = (byte) mixFile.read();
			mixFile.close();
			mixFile = null;

		} catch (Exception e) {
			e.printStackTrace();
			return;
		}

		if ((SoundPlayer.flags & 0x80) == 0) {
			this.players = new Player[SoundPlayer.soundCount];
			for (int n = 0; n < SoundPlayer.soundCount; ++n) {
				byte id = soundIds[n];
				// A sound id of -1 marks an empty slot, which keeps a null player. When a resource
				// fails to load, construction ends there and all later slots stay null.
				if (id == -1)
					continue;
				this.setMimeType(n);
				try {

					InputStream is = TileMap.openResource("/" + id);
					this.players[n] = Manager.createPlayer(
							is,
							this.mimeType);

					this.players[n].realize();

					// Bit 2 prefetches each player as soon as it is loaded.
					if ((SoundPlayer.flags & 2) != 0)
						this.players[n].prefetch();

				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				System.gc();
			}
		}
		System.gc();
	}

	/**
	 * Type codes 3, 6, 7, 8 and 9 select tone, MIDI, WAV, MPEG and AMR. Any other code keeps the
	 * previous mimeType, which starts as "0".
	 */
	private void setMimeType(final int index) {
		switch (this.typeTable[this.soundIds[index]]) {
		case 7:
			this.mimeType = "audio/x-wav";
			break;
		case 6:
			this.mimeType = "audio/midi";
			break;
		case 8:
			this.mimeType = "audio/mpeg";
			break;
		case 3:
			this.mimeType = "audio/x-tone";
			break;
		case 9:
			this.mimeType = "audio/amr";
			break;
		default:
			break;
		}
	}

	public void play(final int index) {
		if (SoundPlayer.soundCount == 0)
			return;

		if (SoundPlayer.busy)
			return;

		// A negative index stops the playing sound, if there is one, and plays nothing.
		if (index < 0) {
			if (this.playingIndex >= 0)
				this.stopCurrent();
			return;
		} else {


			// A request index is mapped through the sequence table to a player slot. Slots out of
			// range are ignored, and so are slots without a player unless each play makes its own.
			int soundNo = this.sequence[index];
			if (soundNo < 0 || soundNo >= SoundPlayer.soundCount)
				return;
			if ((SoundPlayer.flags & 0x80) == 0 && (this.players == null || this.players[soundNo] == null))
				return;


			// Bit 8 refuses a new sound while the current player is started. Bit 0x80 closes the
			// current player unless the same slot is playing. Otherwise any flags value of 0x20 or
			// more stops the current player, and bit 0x20 also deallocates it when the new slot is
			// not the last one prefetched.
			if (this.currentPlayer != null || this.playingIndex >= 0) {

				if ((SoundPlayer.flags & 8) != 0) {
					if (this.currentPlayer.getState() == Player.STARTED) {
						System.err
								.println("CurrentPlayer.getState()==Player.STARTED");

						return;
					}

				}
				if ((SoundPlayer.flags & 0x80) != 0)
					this.closeCurrent(soundNo);
				else if (SoundPlayer.flags >= 0x20) {
					this.stopCurrent();
					if ((SoundPlayer.flags & 0x20) != 0)
						if (this.preparedIndex != soundNo)
							this.deallocate(soundNo);
				}
			}

			// While busy is set, every play call returns at once. startSound clears busy at its
			// end, even after a failure.
			if ((SoundPlayer.flags & 4) == 0) {
				this.startSound(soundNo);
			} else {
				SoundPlayer.busy = true;
				SoundThread soundThread = new SoundThread(soundNo, this);
				soundThread.start();
			}

		}
	}

	public void startSound(int index) {
		try {
			if ((SoundPlayer.flags & 0x80) != 0) {
				this.setMimeType(index);

				final InputStream is = TileMap.openResource("/" + this.soundIds[index]);
				this.currentPlayer = Manager.createPlayer(is, this.mimeType);
				this.currentPlayer.realize();
			} else {
				this.currentPlayer = this.players[index];
			}
			// Bit 0x10 prefetches a slot the first time it starts and remembers the slot in
			// preparedIndex, so repeating that slot does not prefetch again.
			if ((SoundPlayer.flags & 0x10) != 0) {
				if (this.preparedIndex != index) {
					this.currentPlayer.prefetch();
					this.preparedIndex = index;
				}
			}
			this.currentPlayer.setLoopCount(SoundPlayer.loopCount);

			// playingIndex changes only after start succeeds. On any exception the old value stays
			// and the failure is printed.
			this.currentPlayer.start();
			this.playingIndex = index;
		} catch (Exception ex) {
			System.err.println("FAILURE startSound");
			ex.printStackTrace();

		}
		SoundPlayer.busy = false;
	}

	public void stopCurrent() {
		try {
			this.currentPlayer.stop();
			this.playingIndex = -1;
		} catch (Exception e) {
			System.err.println("FAILURE: stop sound");
		}
	}

	public void deallocate(final int index) {
		try {
			// The player is kept when the given slot is the one playing.
			if (index != this.playingIndex) {
				this.currentPlayer.deallocate();
				this.playingIndex = -1;
			}
		} catch (Exception e) {
			System.err.println("FAILURE: deallocate sound");
		}
	}

	public void closeCurrent(final int index) {
		try {
			if (index != this.playingIndex) {
				this.currentPlayer.close();
				this.currentPlayer = null;
				this.playingIndex = -1;
			}
		} catch (Exception e) {
			System.err.println("FAILURE: close sound");
			e.printStackTrace();

		}
	}

	public void stopAll() {
		try {
			// With a player per play there is no players array, only the current player.
			if (this.players == null) {
				if (this.currentPlayer != null)
					this.currentPlayer.stop();
				return;
			}
			for (int n = 0; n < SoundPlayer.soundCount; ++n) {
				if (this.players[n] != null) {
					this.players[n].stop();
				}
			}
		} catch (Exception e) {
			System.err.println("FAILURE in SoundPlayer.stopAll()");
		}
	}

	/**
	 * Closed slots are set to null, so later calls skip them.
	 */
	public void closeAll() {
		if (this.players == null) {
			if (this.currentPlayer != null)
				this.currentPlayer.close();
			return;
		}
		for (int n = 0; n < SoundPlayer.soundCount; ++n) {
			if (this.players[n] != null) {
				this.players[n].close();
				this.players[n] = null;
			}
		}
	}

}
