/*
 * Loads a level with a primary sheet, an alternate sheet, a foreground sheet and map, a font and a
 * text file, and checks the drawn tiles. It then loads the same names again and checks that every
 * sheet and the sprite set are the same objects. A last step then expects scrolling to be locked
 * and the screen drawn black.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelTest {

	/**
	 * The prelude used by entries 0 and 1. Each string names an asset, and next is the entry that
	 * follows.
	 */
	static byte[] names(int next) {
		return new Game.Asm().op(31, 4).str("alt").op(31, 78).str("level").op(31, 3).str("prim").op(31, 64)
				.str("fg").op(31, 90).str("fgmap").op(31, 63).str("fgpal").op(31, 8).str("/font").op(31, 138)
				.str("words.txt").op(31, 2, next).bytes();
	}

	@Test
	public void levelsLoadTheirAssetsOnce() throws Exception {
		Game.clearData();
		Game.font();
		Game.data("words.txt", Game.text(new String[] { "HI|" }));
		Game.data("prim.png", Game.sheet(2, 1, 16, 16, new int[] { 0xff0000, 0x00ff00 }));
		Game.data("alt.png", Game.sheet(2, 1, 16, 16, new int[] { 0x0000ff, 0xffff00 }));
		Game.data("fg.png", Game.sheet(2, 1, 16, 16, new int[] { 0x00ffff, 0xff00ff }));
		byte[] tiles = new byte[400], flags = new byte[400], overlay = new byte[400];
		// Base tiles 0 to 3 on the first row give one sample per sheet cell, and every other tile
		// stays 0.
		for (int i = 0; i < 4; i++)
			tiles[i] = (byte) i;
		// Flag 64 at cell 5 is read back from TileMap.flagBytes to show that the flag layer
		// loaded.
		flags[5] = 64;
		java.util.Arrays.fill(overlay, (byte) 1);
		Game.data("level.bin", Game.map(20, 20, 16, 16, tiles, flags));
		Game.data("fgmap.bin", Game.map(20, 20, 16, 16, overlay, flags));
		byte[] level = new Game.Asm().op(31, 65, 0, 0).await(1).op(names(2)).bytes();
		byte[] again = new Game.Asm().op(31, 65, 0, 0).await(2).op(31, 2, 3).bytes();
		Game.start(new byte[][] { names(1), level, again, new Game.Asm().idle().bytes() });
		Game.frames(3);

		// overlay tile where the base tile is 0, primary sheet below its 2 tiles, the other above
		int[] shot = Game.shot();
		int[] colours = { 0xff00ff, 0x00ff00, 0x0000ff, 0xffff00 };
		// Samples each tile's centre at x = i * 16 + 8 on row 0. Tile 0 shows the overlay's
		// magenta, tile 1 the primary sheet's green, and tiles 2 and 3 the alternate sheet's blue
		// and yellow.
		for (int i = 0; i < 4; i++)
			assertEquals("tile " + i, colours[i], Game.at(shot, i * 16 + 8, 8));
		assertEquals(64, TileMap.flagBytes[5]);
		assertNotNull(TileMap.fonts);
		assertEquals("HI", Game.text(0));

		Image alt = TileMap.altTileSheet, prim = TileMap.tileSheet, fg = TileMap.overlaySheet;
		SpriteSet sprites = ScriptObject.sprites;
		Game.step(1);
		Game.frames(2);
		// The same instances after reloading the same names, so the assets were not read again.
		assertSame(alt, TileMap.altTileSheet);
		assertSame(prim, TileMap.tileSheet);
		assertSame(fg, TileMap.overlaySheet);
		assertSame(sprites, ScriptObject.sprites);

		Game.step(2);
		Game.frames(2);
		assertTrue(TileMap.scrollLocked);
		// With scrolling locked, paint fills the screen black before rendering, and nothing covers
		// (8, 8).
		assertEquals(0, Game.at(Game.shot(), 8, 8));
	}
}
