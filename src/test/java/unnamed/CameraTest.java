/*
 * Checks the camera on a 120 x 140 map of 16-pixel tiles whose colours follow tile(col, row). A
 * script moves through centring, smooth and instant following, clamping at the edges and
 * scrolling, and each shot is compared against the map. The script waits at Asm.await points, and
 * the test releases each one with Game.step. move sets globals 50 and 51, which the script's move
 * loop uses every frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraTest {

	static final int[] COLOURS = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0xff00ff, 0xffffff };

	static int tile(int col, int row) {
		// Gives a colour index from 0 to 6 for a cell, and the 2 * row term shifts each row so
		// that neighbours differ in both directions. Example: cell (3, 2) gives (3 + 4) % 7 = 0,
		// which is red.
		return (col + 2 * row) % 7;
	}

	/** Every map cell whose centre is on screen shows its tile. */
	static void tilesMatchTheMap() throws Exception {
		// Two frames, so the shot comes from a paint made after the last change.
		Game.frames(2);
		int[] shot = Game.shot();
		int viewX = TileMap.viewX, viewY = TileMap.viewY;
		// Samples each cell's centre. (24 - viewX % 16) % 16 is the first screen x that sits 8
		// pixels into a cell. Example: viewX 37 gives 37 % 16 = 5, then (24 - 5) % 16 = 3, and 37
		// + 3 = 40 is 8 pixels into cell 2.
		for (int y = (24 - viewY % 16) % 16; y < TileMap.screenHeight; y += 16)
			for (int x = (24 - viewX % 16) % 16; x < TileMap.screenWidth; x += 16)
				assertEquals("at " + x + "," + y + " of view " + viewX + "," + viewY,
						COLOURS[tile((viewX + x) / 16, (viewY + y) / 16)], Game.at(shot, x, y));
	}

	static void move(int dx, int dy, int frames) throws Exception {
		int[] d = { dx, dy };
		for (int i = 0; i < 2; i++)
			ScriptObject.globalVar[50 + i] = d[i];
		Game.frames(frames);
		// Zeroing both stops the motion, so the view is still when the next check runs.
		ScriptObject.globalVar[50] = ScriptObject.globalVar[51] = 0;
	}

	@Test
	public void theCameraCentresFollowsAndScrolls() throws Exception {
		Game.clearData();
		byte[] tiles = new byte[120 * 140];
		for (int i = 0; i < tiles.length; i++)
			tiles[i] = (byte) tile(i % 120, i / 120);
		// The sheet has 8 cells with the colours repeating, so tile indices 0 to 6 pick COLOURS
		// directly.
		Game.data("level.bin", Game.map(120, 140, 16, 16, tiles, new byte[tiles.length]));
		Game.data("level.png", Game.sheet(4, 2, 16, 16, COLOURS));
		Game.Asm a = new Game.Asm();
		a.op(31, 65, 20, 20).await(1);
		// camera mode 0 follows smoothly, mode 1 at once, both clamped at the map's edges
		a.op(31, 13, 0, 31, 89).s(64 * 10).s(64 * 10).op(31, 82).await(2);
		a.op(31, 13, 1, 31, 89).s(64 * 30).s(64 * 30).op(31, 82).await(3);
		a.op(31, 89).s(0).s(0).op(31, 82).await(4);
		// from the far corner, mode 0 moves more tiles in one frame than the cache holds: up, then left
		a.op(31, 89).s(64 * 119).s(64 * 139).op(31, 82, 31, 13, 0, 31, 89).s(64 * 119).s(0);
		a.op(31, 82, 2, 31, 13, 1).await(5);
		a.op(31, 89).s(64 * 119).s(0).op(31, 82, 31, 13, 0, 31, 89).s(0).s(0).op(31, 82, 2, 31, 13, 1).await(6);
		a.label("move").op(6 | 0x20, 50, 51, 31, 82, 2, 10).to("move");
		Game.start(new byte[][] { new Game.Asm().op(31, 4).str("level").op(31, 2, 1).bytes(), a.bytes() });
		Game.frames(2);
		int halfWidth = TileMap.screenWidth / 2, halfHeight = TileMap.screenHeight / 2;
		// The first frames centre the view on map point (320, 320), so the view's edge is that
		// point minus half the screen.
		assertEquals(320 - halfWidth, TileMap.viewX);
		assertEquals(320 - halfHeight, TileMap.viewY);
		tilesMatchTheMap();

		Game.step(1);
		int x = TileMap.viewX;
		// After one step, mode 0 is only partway: strictly between the old centre and the new one.
		assertTrue(x < 320 - halfWidth && x > 160 - halfWidth);
		Game.frames(60);
		// Mode 0 ends within 1 pixel of its target after 60 frames.
		assertEquals(160 - halfWidth, TileMap.viewX, 1);
		tilesMatchTheMap();

		Game.step(2);
		assertEquals(480 - halfWidth, TileMap.viewX);
		assertEquals(480 - halfHeight, TileMap.viewY);
		Game.step(3);
		// Clamped at the map's top-left corner, so the view is never negative.
		assertEquals(0, TileMap.viewX);
		assertEquals(0, TileMap.viewY);
		tilesMatchTheMap();

		// Each far-corner jump is checked on its own shot.
		for (int step = 4; step < 6; step++) {
			Game.step(step);
			tilesMatchTheMap();
		}

		// 4 pixels a frame: right, left, down and up
		int[][] moves = { { 16, 0 }, { -16, 0 }, { 0, 16 }, { 0, -16 } };
		Game.step(6);
		// First moves the view off the top-left corner, where a move left or up could not change
		// it.
		move(16, 16, 30);
		for (int i = 0; i < moves.length; i++) {
			// The sum of both coordinates shows that a move happened on either axis.
			int before = TileMap.viewX + TileMap.viewY;
			move(moves[i][0], moves[i][1], 25);
			assertTrue(TileMap.viewX + TileMap.viewY != before);
			tilesMatchTheMap();
		}
	}
}
