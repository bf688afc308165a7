/*
 * Draws many script objects in one emulated game and checks single pixels of shots. The checks
 * cover sprites, animations, layered sprites, text alignment and line breaks, argument
 * substitution, padded numbers, loaded images, screen anchoring and draw-list order. A class setup
 * assembles every object into one script and runs three frames. The tests run in name order
 * because the second releases step 3, which switches level, so it must follow the first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DrawTest {

	static final int RED = 0xff0000, GREEN = 0x00ff00, BLUE = 0x0000ff, WHITE = 0xffffff, YELLOW = 0xffff00,
			MAGENTA = 0xff00ff;

	/**
	 * One assembler is shared by object() and run(), so labels from every object resolve in the
	 * single bytes() call.
	 */
	static Game.Asm a = new Game.Asm();

	/** An object placed at screen (x, y) that runs code in a loop. */
	static void object(String name, int x, int y, int[] code) {
		// Each object runs its code, then op 10, then jumps back to its own loop label.
		a.label(name).op(31, 104, x, y, 0).label(name + "loop").op(code).op(10).to(name + "loop");
	}

	/**
	 * Each point is {x, y, RGB}, and the failure message names the coordinates that differed.
	 */
	static void expect(int[] shot, int[][] points) {
		for (int i = 0; i < points.length; i++)
			assertEquals("at " + points[i][0] + "," + points[i][1], points[i][2],
					Game.at(shot, points[i][0], points[i][1]));
	}

	@BeforeClass
	public static void run() throws Exception {
		Game.clearData();
		Game.font();
		// Each string holds its own '|' terminators. "A||BB|" is A, an empty line, then BB, and
		// '^' is where an argument goes.
		Game.data("text.txt", Game.text(new String[] { "X|", "AB|", "A||BB|", "N^|" }));
		Game.data("pic.png", Game.sheet(1, 1, 10, 10, new int[] { YELLOW }));
		String[] spawned = { "cmd1", "cmd3", "anim", "layers", "q71", "text", "right", "lines", "arg", "noarg",
				"number", "image", "anchored", "moved", "zero" };
		a.op(31, 65, 6, 7);
		// Each named object is spawned with an address that to() fills in when bytes() runs.
		for (int i = 0; i < spawned.length; i++)
			a.op(31, 1).to(spawned[i]);
		// drawn in draw-list order: depth 1 (red) before depth 2 (green)
		a.op(31, 6, 2).to("deep").op(31, 6, 1).to("shallow");
		// The view change waits for step 1 and the level switch waits for step 3, and the tests
		// release these in order.
		a.await(1).op(31, 65, 7, 7).await(3).op(31, 2, 2);
		object("cmd1", 10, 10, new int[] { 1, 1 });
		object("cmd3", 30, 10, new int[] { 3, 1, 2 });
		object("anim", 50, 10, new int[] { 19, 2, 2, 1, 100, 1 });
		object("layers", 70, 10, new int[] { 31, 135, 2, 1, 2, 100, 2, 2 });
		a.label("q71").op(31, 104, 90, 10, 0, 19, 2, 2, 1, 2, 1);
		a.op(31, 71, 2, 2, 1, 2, 31, 17, 20, 31, 71, 3, 2, 1, 2, 31, 17, 21).idle();
		object("text", 10, 40, new int[] { 31, 20, 3, 0, 0, 2 });
		object("right", 60, 40, new int[] { 31, 20, 3, 2, 0, 2 });
		object("lines", 10, 70, new int[] { 31, 20, 4, 0, 0, 2 });
		object("arg", 60, 70, new int[] { 31, 21, 5, 42, 0, 0, 2 });
		object("noarg", 90, 70, new int[] { 31, 20, 5, 0, 0, 2 });
		object("number", 10, 100, new int[] { 31, 22, 7, 3, 1, 0, 0, 2 });
		a.label("image").op(31, 148, 2, 31, 154, 1, 31, 150).str("pic.png").op(31, 104, 110, 120, 0);
		a.label("imageloop").op(29, 59, 2, 0x80 | 10).to("noimage").op(31, 153, 1, 1, 2, 10).to("imageloop");
		a.label("noimage").op(31, 149).idle();
		a.label("anchored").op(31, 19, 5, 31, 104, 0, 0, 5).label("anchoredloop").op(1, 1, 10).to("anchoredloop");
		// extended 104 places an object drawn off screen before, and a new one drawing sprite 0
		a.label("moved").op(31, 104, -100, 10, 0, 3, 12);
		object("movedon", 120, 40, new int[] { 1, 12 });
		object("zero", 120, 100, new int[] { 1, 0 });
		object("deep", 120, 10, new int[] { 1, 2 });
		object("shallow", 120, 10, new int[] { 1, 1 });
		// Three entries. Entry 2 only idles, so the new level has nothing to draw.
		Game.start(new byte[][] { new Game.Asm().op(31, 8).str("/font").op(31, 2, 1).bytes(), a.bytes(),
				new Game.Asm().idle().bytes() });
		Game.frames(3);
	}

	@Test
	public void spritesAnimationsTextsNumbersImagesAndOrder() throws Exception {
		// Samples 3 pixels into the sprite that the anchored object draws at the screen centre.
		int middleX = TileMap.screenWidth / 2 + 3, middleY = TileMap.screenHeight / 2 + 3;
		expect(Game.shot(), new int[][] { { 13, 13, RED }, { 33, 13, RED }, { 53, 13, GREEN }, { 73, 13, BLUE },
				// "AB", then right-aligned
				{ 12, 48, WHITE }, { 19, 48, 0 }, { 53, 48, WHITE }, { 61, 48, 0 },
				// "A||BB" on three lines, the middle one empty
				{ 11, 77, WHITE }, { 16, 77, 0 }, { 11, 87, 0 }, { 16, 97, WHITE },
				// "N^" with 42 for '^', and without an argument
				{ 69, 77, WHITE }, { 95, 77, WHITE }, { 99, 77, 0 },
				// 7 in a field of three, '0' filled
				{ 19, 107, WHITE }, { 23, 107, 0 },
				{ 108, 118, YELLOW }, { middleX, middleY, RED }, { 123, 13, GREEN },
				{ 121, 43, WHITE }, { 123, 103, MAGENTA } });
		// The q71 object stores its two results in globals 20 and 21.
		assertEquals(1, Game.global(20));
		assertEquals(0, Game.global(21));

		// the view moves 16 pixels right: the screen-anchored sprite stays
		Game.step(1);
		Game.frames(1);
		// Objects placed in the map shift 16 pixels left on screen, so x 13 turns black and red
		// now covers x 17.
		expect(Game.shot(), new int[][] { { 13, 13, 0 }, { 17, 13, RED }, { middleX, middleY, RED } });

		Game.step(2);
		Game.frames(1);
		// The image that showed at (108, 118) is no longer drawn after step 2.
		expect(Game.shot(), new int[][] { { 108, 118, 0 } });
	}

	@Test
	public void thenAFrameAfterALayoutShowsNothingOfTheOldLevel() throws Exception {
		Game.step(3);
		Game.waitFor("the new level", new Game.Check() {
			public boolean ok() {
				// Waits until currentSet[7] is 2 and loadState is back to 1, so the next shot can
				// only come from a frame of the new level.
				return ScriptObject.currentSet[7] == 2 && GameScreen.loadState == 1;
			}
		});
		Game.frames(1);
		int[] shot = Game.shot();
		// Compares only the RGB bits, because shot pixels carry alpha in their top byte.
		for (int i = 0; i < shot.length; i++)
			assertEquals(0, shot[i] & 0xffffff);
	}
}
