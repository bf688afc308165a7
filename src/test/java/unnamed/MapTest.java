/*
 * Runs one script in the class setup that places and moves objects, probes tiles, snaps to the
 * ground, writes the map and searches lines, storing each answer in a global. The script then sets
 * global 58 to 1. The tests only compare globals, after Game.waitForDone has seen that flag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** On a map of 16 x 8 pixel cells, so that x and y conversions differ. */
public class MapTest {

	@BeforeClass
	public static void run() throws Exception {
		Game.clearData();
		// Each triple below is {col, row, flag}, stored at col + row * 20 in the 20-column flag
		// layer.
		byte[] tiles = new byte[20 * 24], flags = new byte[20 * 24];
		int[][] set = { { 2, 2, 64 }, { 2, 3, 64 }, { 6, 2, 9 }, { 1, 10, 1 }, { 2, 10, 2 }, { 3, 13, 64 },
				{ 5, 14, 64 } };
		for (int i = 0; i < set.length; i++)
			flags[set[i][0] + set[i][1] * 20] = (byte) set[i][2];
		Game.data("tiles.bin", Game.map(20, 24, 16, 8, tiles, flags));
		Game.data("tiles.png", Game.sheet(2, 1, 16, 8, new int[] { 0x0000ff, 0x00ff00 }));
		Game.data("objs.png", Game.sheet(1, 1, 8, 8, new int[] { 0xff0000 }));
		Game.data("objs.bin", Game.objset("objs.png", new int[][] { { 0, 0, 8, 8 } }, -1));
		Game.Asm a = new Game.Asm();
		// names, at and index are parallel arrays: object i starts at label names[i], uses the
		// placement at[i] and goes with index[i].
		String[] names = { "t1", "t2", "a1", "a2", "a3", "b3" };
		int[][] at = { { 7, 4, 6 }, { 7, 4, 13 }, { 1, 7, 7 }, { 1, 7, 14 }, { 1, 7, 17 }, { 1, 5, 17 } };
		int[] index = { 30, 35, 36, 37, 38, 39 };
		for (int i = 0; i < 6; i++)
			a.op(31, 1).to(names[i]).op(31, 32, index[i]);
		a.op(2, 2, 31, 33, 30, 31, 95, 0, 31, 96, 1);
		// placing and moving
		a.op(5).s(3).s(4).op(31, 25, 2, 31, 26, 3, 31, 11, 4, 31, 12, 5);
		a.op(6, 32, -16, 31, 25, 6, 31, 26, 7, 31, 11, 8, 31, 12, 9, 6, 0, -64, 31, 26, 10);
		a.op(31, 89).s(330).s(384).op(31, 25, 11, 31, 26, 12, 31, 11, 13, 31, 58, 31, 11, 14);
		a.op(31, 104, 10, 20, 0, 31, 11, 15, 31, 26, 16, 31, 104, 10, 20, 5, 31, 11, 17);
		// the tile probe, solids and slopes, the wall test
		a.op(5).s(6).s(2).op(7, 0, 0, -1, 5, 31, 17, 18, 5).s(0).s(0).op(7, 0, -128, -1, 5, 31, 17, 19);
		a.op(5).s(2).s(2).op(31, 9, 0, 31, 17, 20);
		a.op(5).s(6).s(2).op(31, 9, 9, 31, 17, 21, 31, 9, 0, 31, 17, 22);
		a.op(5).s(2).s(10).op(31, 9, 0, 31, 17, 23, 31, 9, -1, 31, 17, 24);
		a.op(5).s(0).s(0).op(31, 9, 0, 31, 17, 25);
		a.op(5).s(1).s(2).op(31, 107, 0, 32, 31, 17, 26, 31, 107, 0, -32, 31, 17, 27, 31, 11, 28);
		// just past the map's left and right edges: walls, not the map's other side
		a.op(5).s(0).s(2).op(31, 107, 0, -40, 31, 17, 49, 5).s(19).s(2).op(31, 107, 0, 32, 31, 17, 50);
		a.op(5).s(0).s(2).op(7, -40, 0, -1, 5, 31, 17, 51);
		// ground snapping, flat and on a slope
		a.op(5).s(0).s(2).op(31, 89).s(0).s(160).op(31, 7, 31, 12, 29);
		a.op(5).s(1).s(10).op(31, 100, 0, 31, 12, 31);
		// map writes, line searches, view queries
		a.op(5).s(3).s(5).op(31, 85, 42, 31, 94, 3, 5, 77, 7, 0, 0, -1, 5, 31, 17, 32);
		a.op(5).s(3).s(5).op(31, 98, 0, 64, 1, 127, 31, 17, 33);
		a.op(5).s(3).s(12).op(31, 98, 0, 64, 1, 127, 31, 17, 34);
		a.op(5).s(3).s(8).op(31 | 0x20, 99, 36, 39, 31, 17, 40);
		a.op(5).s(3).s(15).op(31 | 0x20, 99, 37, 39, 31, 17, 41);
		a.op(5).s(3).s(18).op(31 | 0x20, 99, 38, 39, 31, 17, 42);
		a.op(31, 93, 43, 44, 31, 65, 10, 12, 31, 50, 45, 46, 31, 51, 47, 48);
		a.op(24, 58, 1).idle();
		// The first two objects run an extra op 3 before they idle, and the others idle at once.
		for (int i = 0; i < 6; i++) {
			a.label(names[i]).op(24, 60, at[i][0], 5).s(at[i][1]).s(at[i][2]);
			if (i < 2)
				a.op(3, 0);
			a.idle();
		}
		Game.start(new byte[][] { new Game.Asm().op(31, 4).str("tiles").op(31, 8).str("/objs").op(31, 2, 1).bytes(),
				a.bytes() });
		// Every test reads globals only after the script has marked itself done.
		Game.waitForDone();
	}

	@Test
	public void placingMovingAndPositionReads() {
		// the other object at pixel (72, 52): 288 and 416 sixty-fourths of a cell
		Game.expect(0, new int[] { 288, 416 });
		Game.expect(2, new int[] { 3, 4, 224, 288, 4, 4, 256, 272, 3, 5, 6, 330, 352, 40, 2, 392 });
	}

	@Test
	public void probesSolidsSlopesAndWalls() {
		Game.expect(18, new int[] { 9, 64, 1, 1, 0, 1, 0, 0, 64, 0, 64 });
		Game.expect(49, new int[] { 64, 64, 64 });
	}

	@Test
	public void groundSnapping() {
		assertEquals(184, Game.global(29));
		assertEquals(704, Game.global(31));
	}

	@Test
	public void mapWritesLineSearchesAndViewQueries() {
		// Cell (3, 5) is at index 3 + 5 * 20 in the 20-column map.
		assertEquals(42, TileMap.tileBytes[3 + 5 * 20]);
		assertEquals(77, Game.global(32));
		assertEquals(Game.global(30), Game.global(33));
		assertEquals(-1, Game.global(34));
		Game.expect(40, new int[] { Game.global(36), -1, Game.global(39) });
		// the 176 x 220 screen is taller than the map: the view stays at y 0
		Game.expect(43, new int[] { 20, 24, -1, 28, 3, 16 });
	}
}
