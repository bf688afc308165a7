package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

import org.junit.Test;

public class SoundTest {

	/** A MIDI file of one note held for 50 seconds. */
	static byte[] midi() throws Exception {
		Sequence sequence = new Sequence(Sequence.PPQ, 96);
		Track track = sequence.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 64), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 96 * 100));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(sequence, 0, out);
		return out.toByteArray();
	}

	/**
	 * Writes sound 0 and s.map: four blocks of 8 sound ids and 8 sequence entries (the last for 8 players), then
	 * the type of each sound id. Sound 0 (MIDI) is in slots 0 and 1; request 2 maps to empty slot 2.
	 */
	static void sounds() throws Exception {
		byte[] map = new byte[64 + 2];
		for (int i = 48; i < 56; i++)
			map[i] = -1;
		map[48] = map[49] = 0;
		map[57] = 1;
		map[58] = 2;
		map[64] = 1;
		map[65] = 6;
		Game.data("s.map", map);
		Game.data("0", midi());
	}

	@Test
	public void scriptsPlayStopAndVibrate() throws Exception {
		Game.clearData();
		sounds();
		Game.Asm a = new Game.Asm();
		a.op(31, 0, 1, 31, 0, 0).await(1); // play requests 1 and 0: both play at once
		a.op(31, 45, 0, 31, 0, 0).await(2); // sound off stops both, then a request plays nothing
		a.op(31, 45, 1, 31, 0, 0).await(3); // sound on again
		a.op(31, 45, 0, 31, 45, 1, 31, 0, 2).await(4); // stop, then request 2: an empty slot
		a.op(31, 48, 31, 17, 1); // global 1 = vibrator present
		a.op(31, 46, 0, 31, 47, 1).s(250).await(5); // vibration off: nothing reaches the device
		a.op(31, 46, 1, 31, 47, 1).s(250).await(6);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Game.start(new byte[][] { a.bytes() });
			Game.frames(2);
			SoundPlayer sound = CGame.soundPlayer;
			Player player = sound.players[0], other = sound.players[1];
			assertEquals(Player.STARTED, other.getState());
			assertEquals(Player.STARTED, player.getState());
			assertEquals(0, sound.playingIndex);

			Game.step(1);
			assertNotEquals(Player.STARTED, other.getState());
			assertNotEquals(Player.STARTED, player.getState());

			Game.step(2);
			assertEquals(Player.STARTED, player.getState());
			assertEquals(0, sound.playingIndex);

			Game.step(3);
			assertNotEquals(Player.STARTED, player.getState());

			int before = printed.toString().split("vibrate 250").length;
			Game.step(4);
			assertEquals(1, Game.global(1));
			assertEquals(before, printed.toString().split("vibrate 250").length);
			Game.step(5);
			assertTrue(printed.toString().indexOf("vibrate 250") >= 0);

			// flag 0x80: each play makes its own player from the slot's sound and type
			SoundPlayer.flags = 0x80;
			SoundPlayer perPlay = new SoundPlayer();
			perPlay.play(1);
			assertEquals(Player.STARTED, perPlay.currentPlayer.getState());
			perPlay.stopAll();
			assertNotEquals(Player.STARTED, perPlay.currentPlayer.getState());
			perPlay.closeAll();
			assertEquals(Player.CLOSED, perPlay.currentPlayer.getState());
		} finally {
			System.setOut(out);
		}
	}
}
