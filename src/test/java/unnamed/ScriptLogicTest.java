/*
 * Runs one script for the whole class, and each test then reads the globals it left behind, so no
 * test depends on another's order. The script covers arithmetic, comparisons, variable spaces,
 * guards, jumps, a loop, a call and inline tables. Script 0 only starts script 2, in the way
 * script 0 starts script 1 in the start test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScriptLogicTest {

	@BeforeClass
	public static void run() throws Exception {
		Game.clearData();
		Game.Asm a = new Game.Asm();
		// arithmetic; 17 stores the accumulator
		a.op(30, 0).s(1000).op(4, 0, 31, 17, 1, 23, 0, 25, 0, 20, 26, 0, 30);
		a.op(24, 2, 7, 31, 42, 2, 6, 31, 43, 2, 5, 31, 43, 2, 0);
		a.op(24, 3, 17, 31, 105, 3, 5, 31, 105, 3, 0);
		a.op(24, 4, 12, 31, 72, 4, 10, 31, 73, 4, 3, 31, 77, 4, 1);
		a.op(24, 5, 3, 31, 74, 5, 4, 30, 6).s(-64).op(31, 75, 6, 2, 30, 7).s(-5).op(31, 83, 7);
		a.op(31, 23, 8, 10);
		// comparisons
		a.op(24, 9, 5, 27, 9, 6, 31, 17, 10, 28, 9, 6, 31, 17, 11, 29, 9, 5, 31, 17, 12);
		// a local, an extra global, the 0x20 bit, the new object's locals
		a.op(24, 60, 33, 24 | 0x20, 13, 60, 24, 120, 44, 24 | 0x20, 14, 120);
		a.op(24, 15, 3, 24, 16, 7, 31 | 0x20, 42, 15, 16);
		a.op(31, 1).to("child").op(24, 128, 55, 24 | 0x20, 17, 128);
		// guards
		a.op(22, 0, 0x80 | 24, 18, 1, 24, 19, 1, 0xc0 | 24, 20, 1);
		a.op(22, 1, 0xc0 | 24, 21, 1, 0x80 | 24, 22, 1);
		a.op(22, 5, 0x40 | 24).s(5).op(23, 1, 0x40 | 24).s(6).op(24, 1);
		a.op(0x40 | 24).s(0x8000 | 9).op(25, 1, 0x40 | 24).s(0x4000 | 5).op(26, 1);
		a.op(0x40 | 24).s(0x4000 | 6).op(27, 1, 22, 255, 0x40 | 24).s(0x3fff).op(28, 1);
		a.op(22, 0, 0x80 | 30, 29).s(7).op(24, 30, 1, 0x80 | 10).to("child");
		// failed guards skip extended commands whole: one argument, a string, five arguments
		a.op(24, 45, 1, 22, 0, 0x80 | 31, 17, 45, 0x80 | 31, 34).str("AB").op(0x80 | 31, 22, 1, 1, 1, 1, 1);
		a.op(0xc0 | 31, 42, 45, 3);
		// jumps, a loop, a call
		a.op(10).to("j1").op(24, 31, 99).label("j1").op(24, 32, 1);
		a.op(11, 4, 24, 33, 99, 24, 34, 1);
		a.op(24, 35, 0, 13, 4, 35, 29, 35, 3, 0xc0 | 14);
		a.op(20).to("sub").op(24, 37, 1);
		// tables
		a.op(10).to("code").label("table").op(1, 2, 0x34, 0x12, 0x78, 0x56, 0x34, 0x12).label("code");
		a.op(31, 15, 38).to("table").op(1, 24, 39, 9, 31, 16, 39).to("table").op(0);
		a.op(31, 15, 40).to("table").op(0, 31, 69, 41).to("table").op(1, 31, 70, 42).to("table").op(1);
		a.op(24, 43, 1, 31 | 0x20, 69, 44).to("table").op(43);
		a.op(24, 58, 1).idle();
		a.label("sub").op(24, 36, 1, 21);
		a.label("child").idle();
		// script 2 lies past byte 8192 of the file
		Game.start(new byte[][] { { 31, 2, 2 }, new byte[9000], a.bytes() });
		// The tests read only end state, so run waits for the script rather than stepping a set
		// number of frames.
		Game.waitForDone();
	}

	@Test
	public void arithmetic() {
		Game.expect(0, new int[] { 990, 1001, 8, 2, 10, 48, 1073741808, 5 });
		assertTrue(Game.global(8) >= 0 && Game.global(8) < 10);
		assertEquals(1, Game.global(10));
		assertEquals(0, Game.global(11));
		assertEquals(1, Game.global(12));
	}

	@Test
	public void variableSpaces() {
		assertEquals(33, Game.global(13));
		assertEquals(44, Game.global(14));
		// The script wrote 44 through index 120, so this checks that those extra globals land in
		// ScriptObject.globalVar 60 places lower.
		assertEquals(44, ScriptObject.globalVar[60]);
		assertEquals(21, Game.global(15));
		assertEquals(55, Game.global(17));
	}

	@Test
	public void guards() {
		Game.expect(18, new int[] { 0, 1, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 1 });
		// Global 45 is set to 1, then passes the three skipped commands before being set to 3. It
		// reaches 3 only if each skipped command consumed exactly its own bytes, so the next
		// command was decoded correctly.
		assertEquals(3, Game.global(45));
	}

	@Test
	public void jumpsLoopsAndCalls() {
		// Globals 31 and 33 stay 0 because the jump and the skip pass over their stores of 99.
		// Global 35 is 3 after the loop, and 36 and 37 show the subroutine ran and returned.
		Game.expect(31, new int[] { 0, 1, 0, 1, 3, 1, 1 });
	}

	@Test
	public void tables() {
		assertEquals(2, Game.global(38));
		assertEquals(9, Game.global(40));
		// The table holds 2, then the bytes 34 12 78 56 34 12 in hex. Read low byte first, they
		// give 0x1234 for the two-byte entry and 0x12345678 for the four-byte one.
		assertEquals(0x1234, Game.global(41));
		assertEquals(0x12345678, Game.global(42));
		assertEquals(0x1234, Game.global(44));
	}
}
