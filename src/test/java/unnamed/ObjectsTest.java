package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectsTest {

	/** The draw list's position of an object or (as ~slot) a standalone sprite. */
	static int place(int id) {
		for (int i = 0; i < ScriptObject.drawListLength; i++)
			if (ScriptObject.drawList[i] == id)
				return i;
		return -1;
	}

	@BeforeClass
	public static void run() throws Exception {
		Game.clearData();
		Game.data("objs.png", Game.sheet(1, 1, 8, 8, new int[] { 0xff0000 }));
		Game.data("objs.bin", Game.objset("objs.png", new int[][] { { 0, 0, 8, 8 } }, -1));
		Game.Asm a = new Game.Asm();
		// own index, spawning, removal by 0 and by 21, reuse of the highest free slot
		a.op(31, 97, 0, 31, 1).to("idler").op(31, 32, 1);
		a.op(31, 1).to("quit").op(31, 32, 2, 31, 1).to("return").op(31, 32, 3, 2);
		a.op(31, 1).to("idler").op(31, 32, 4);
		// culling: cullMode 0 and 2 right of the screen, -2 with a box on and off the screen
		a.op(31, 1).to("cull0").op(31, 32, 9, 31, 1).to("cull2").op(31, 1).to("box").op(31, 1).to("offbox");
		a.await(1);
		// sorting by depth: 3, 1, 2
		a.op(31, 6, 3).to("sorted").op(31, 32, 5, 31, 6, 1).to("sorted1").op(31, 32, 6);
		a.op(31, 6, 2).to("sorted").op(31, 32, 7);
		a.await(2);
		a.await(3).op(31, 79, 5);
		// a standalone sprite, then spawning past 99 objects
		a.op(30, 50).s(0).op(31, 89).s(40).s(80).op(31, 139, 0, 5);
		a.op(13, 31, 1).to("idler").op(4, 49, 29, 49, 120, 0xc0 | 14, 31, 32, 8).idle();
		a.label("idler").idle();
		a.label("quit").op(0);
		a.label("return").op(21);
		int[][] cull = { { 0, 40 }, { 2, 41 }, { -2, 42 }, { -2, 43 } };
		String[] names = { "cull0", "cull2", "box", "offbox" };
		for (int i = 0; i < 4; i++) {
			// placed 20 pixels right of a 176-pixel screen (64 units are one 16-pixel cell)
			a.label(names[i]).op(31, 18, cull[i][0]).op(31, 89).s(196 * 4).s(0).op(3, 0);
			if (i == 2)
				a.op(31, 80, 0, 2, 0, 2);
			if (i == 3)
				a.op(31, 80, 100, 101, 100, 101);
			int loop = a.here();
			a.op(4, cull[i][1], 2, 10).s(loop);
		}
		a.label("sorted").idle();
		a.label("sorted1").await(2).op(31, 89).s(0).s(16000).idle();
		Game.start(new byte[][] { new Game.Asm().op(31, 8).str("/objs").op(31, 2, 1).bytes(), a.bytes() });
		Game.frames(5);
	}

	@Test
	public void spawnRemoveAndReuse() throws Exception {
		// the last: both removed, the higher free slot is taken first
		Game.expect(0, new int[] { 0, 1, 2, 3, 3 });
		assertEquals(2, Game.global(9));
	}

	@Test
	public void culling() throws Exception {
		Game.frames(3);
		assertEquals(1, Game.global(40));
		assertTrue(Game.global(41) > 3);
		assertTrue(Game.global(42) > 3);
		assertEquals(1, Game.global(43));
	}

	@Test
	public void sortingThenStandaloneSpritesThenTheCap() throws Exception {
		Game.step(1);
		int three = Game.global(5), one = Game.global(6), two = Game.global(7);
		assertTrue(place(one) < place(two) && place(two) < place(three));
		// the depth-1 object moves 4000 pixels down: no sort passes, then five
		Game.step(2);
		assertTrue(place(one) < place(two));
		Game.step(3);
		assertTrue(place(two) < place(three) && place(three) < place(one));

		BoundedSprite sprite = ScriptObject.standaloneSprites[0];
		assertEquals(10, sprite.posX);
		assertEquals(20, sprite.posY);
		assertEquals(5000, sprite.depth);
		assertTrue(place(~0) >= 0);
		assertEquals(99, ScriptObject.objectcounter);
		assertEquals(-1, Game.global(8));
	}
}
