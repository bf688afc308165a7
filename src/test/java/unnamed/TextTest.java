package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TextTest {

	@Test
	public void textSlotsAreReadEditedAndMeasured() throws Exception {
		Game.clearData();
		Game.font();
		Game.data("text.txt", Game.text(new String[] { "X|", "HELLO|", "AB|\0\0\0\0\0\0", "WORLD|" }));
		// scripts name text i as i + 2
		Game.Asm a = new Game.Asm();
		a.op(31, 56, 0, 3, 1, 31, 56, 1, 3, 9);
		a.op(31, 57, 'C', 4, 2, 31, 57, 'Z', 4, 5, 31, 57, 0, 4, 0, 31, 88, 2, 4);
		a.await(1).op(31, 86, 4, 31, 88, 3, 4);
		a.await(2).op(31, 87, 4, 3, 31, 88, 4, 4, 31, 56, 5, 4, 4).idle();
		Game.start(new byte[][] { new Game.Asm().op(31, 8).str("/font").op(31, 2, 1).bytes(), a.bytes() });
		Game.frames(2);
		assertEquals('E', Game.global(0));
		assertEquals(0, Game.global(1));
		// 'C' appended, 'Z' after two spaces, then the first character deleted
		assertEquals("BC  Z", Game.text(2));
		// 4-pixel letters, 2-pixel spaces, one more pixel: 17 pixels are 68/64 of a 16-pixel cell
		assertEquals(68, Game.global(2));

		Game.step(1);
		assertEquals("", Game.text(2));
		assertEquals(4, Game.global(3));

		Game.step(2);
		assertEquals("HELLO", Game.text(2));
		assertEquals(84, Game.global(4));
		assertEquals('O', Game.global(5));
		assertEquals("WORLD", Game.text(3));
	}
}
