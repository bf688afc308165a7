package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

	@Test
	public void slotsAndPersistentTextsAreSavedAndBroughtBack() throws Exception {
		Game.clearData();
		Game.font();
		Game.data("text.txt", Game.text(new String[] { "X|", "SAVE|\0\0\0\0" }));
		Game.Asm a = new Game.Asm();
		// no store yet; slot 5 = -1234; text 3 (string 1) is the one persistent text, edited
		a.op(31, 39, 31, 17, 0, 30, 1).s(-1234).op(31, 41, 1, 5, 31, 40, 2, 5);
		a.op(31, 54, 3, 1, 31, 57, 'X', 3, 0, 31, 38, 31, 17, 3).await(1);
		// the slot and the text change, then the save is brought back
		a.op(30, 1).s(0).op(31, 41, 1, 5, 31, 57, 'Q', 3, 0, 31, 39, 31, 17, 4, 31, 40, 5, 5).idle();
		Game.start(new byte[][] { new Game.Asm().op(31, 8).str("/font").op(31, 2, 1).bytes(), a.bytes() });
		Game.frames(2);
		assertEquals(0, Game.global(0));
		assertEquals(-1234, Game.global(2));
		assertEquals(1, Game.global(3));
		RecordStore store = RecordStore.openRecordStore("Elocom", false);
		assertEquals(1, store.getNumRecords());
		assertEquals(5000 + 50, store.getRecordSize(1));
		store.closeRecordStore();

		Game.step(1);
		assertEquals(1, Game.global(4));
		assertEquals(-1234, Game.global(5));
		assertEquals("XAVE", Game.text(1));
	}
}
