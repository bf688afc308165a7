/*
 * Builds a width for each character from a SpriteSet in which every glyph has a primary sprite and
 * an optional second layer 224 entries further on, then draws and measures byte strings with those
 * widths. Character codes map to glyph indices by subtracting 32, and codes below 32 use glyph 0.
 * Drawing and measuring stop at a zero byte or at the length limit. Widths include
 * TileMap.glyphPadding, and each advance adds TileMap.letterSpacing on top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {

	public byte[] glyphWidths;
	public SpriteSet sprites;
	public int baseIndex;
	public int averageWidth;

	public BitmapFont(SpriteSet spriteSet, int base) {
		int total = 0;
		int counted = 0;

		this.baseIndex = base;
		this.sprites = spriteSet;
		this.glyphWidths = new byte[224];

		// each glyph may consist of two sprites, the second one 224 entries further on
		for (int n = 1; n < 224; ++n) {
			int index = n + base;
			byte left1 = spriteSet.getXOffset(index);
			byte left2 = spriteSet.getXOffset(index + 224);
			int right1 = left1 + spriteSet.getWidth(index);
			int right2 = left2 + spriteSet.getWidth(index + 224);

			// When the second layer has a nonzero width, the glyph width spans both layers
			// together. For example, layer one from 1 to 7 and layer two from 0 to 5 give a width
			// of 7 plus padding.
			if (left2 != right2) {
				byte startX = left1 < left2 ? left1 : left2;
				int endX = right1 > right2 ? right1 : right2;
				this.glyphWidths[n] = (byte) (endX - startX + TileMap.glyphPadding);
				total += startX;
				++counted;
			} else {
				this.glyphWidths[n] = (byte) (right1 - left1 + TileMap.glyphPadding);
				total += left1;
				if (left1 != 0)
					++counted;
			}
		}

		// Index 0, used by codes below 32, and index 128 get two thirds of glyph 33's width: a
		// width of 9 gives 6 plus glyphPadding.
		this.glyphWidths[128] = this.glyphWidths[0] = (byte) (this.glyphWidths[33] * 2 / 3 + TileMap.glyphPadding);

		if (counted != 0) {
			// averageWidth is the mean left offset of the counted glyphs, not the mean width.
			// getGlyphSpacing returns it for code 0.
			this.averageWidth = total / counted;
		}

	}

	/**
	 * 'A' (65) maps to glyph 33. Byte inputs of 128–255 map to glyphs 96–223, because the mask
	 * with 255 undoes sign extension.
	 */
	public int getGlyphIndex(int charCode) {
		int character = charCode & 255;
		int index = character - 32;

		if (character < 32) {
			index = 0;
		}

		return index;
	}

	public int drawText(Graphics g, byte[] s, int offset, int length, int x,
			int y, boolean monospaced) {
		byte spacing = TileMap.letterSpacing;
		int end = length + offset;

		int i = offset;
		while (i < end && s[i] != 0) {
			int glyph = getGlyphIndex(s[i]);

			int drawX = x;
			// In monospaced mode every character advances by glyph 16's width, and narrower glyphs
			// are centred in that cell. A glyph of width 4 in a cell of 10 shifts right by 3.
			if (monospaced) {
				byte glyphWidth = this.glyphWidths[glyph];
				byte cellWidth = this.glyphWidths[16];
				if (glyphWidth < cellWidth)
					drawX += (cellWidth - glyphWidth) >> 1;
			}

			int spriteIndex = glyph + this.baseIndex;
			if (this.sprites.getWidth(spriteIndex) != 0) {
				this.sprites.drawSprite(g, spriteIndex, drawX, y);
				this.sprites.drawSprite(g, spriteIndex + 224, drawX, y);
			}

			if (monospaced)
				x += spacing + this.glyphWidths[16];
			else
				x += spacing + this.glyphWidths[glyph];

			++i;
		}

		return x;
	}

	public int getCharAdvance(int index) {
		return this.glyphWidths[this.getGlyphIndex(index)] + TileMap.letterSpacing;
	}

	/**
	 * A negative length measures from offset to the end of the array. The result counts one
	 * letterSpacing per character, the last one included.
	 */
	public int measureText(byte[] text, int offset, int length) {
		int width = 0;
		byte spacing = TileMap.letterSpacing;

		int end;
		if (length < 0)
			end = text.length;
		else {
			end = length + offset;
		}

		int i = offset;

		while (i < end && text[i] != 0) {
			width += spacing + this.glyphWidths[this.getGlyphIndex(text[i])];
			++i;
		}
		return width;
	}

	/**
	 * Code 0 returns averageWidth. Any other code returns the x offset of sprite charCode +
	 * baseIndex - 32.
	 */
	public int getGlyphSpacing(int charCode) {
		if (charCode == 0)
			return this.averageWidth;
		else
			return this.sprites.getXOffset(charCode + this.baseIndex - 64 + 32);
	}

	public int getLineHeight() {
		// The line height is glyph 33's sprite height scaled by 10/8, so a height of 16 gives 20.
		return this.sprites.getHeight(this.baseIndex + 65 - 32) * 10 >> 3;
	}

}
