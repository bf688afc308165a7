/*
 * Loads a sprite set from a name.bin resource: a header, the image paths, optional font sprite
 * offsets and a fixed-size record per sprite. It then loads each image and draws sprites clipped
 * to the screen. Each record holds the source x and y, a width and height whose top bits are
 * masked off when read, and x and y offsets whose top bits, with an optional seventh byte, select
 * the image. Unless keepFonts is set, loading replaces TileMap.fonts with a BitmapFont built from
 * the first font offset. The constructor runs load before loadImages, which sizes its work from
 * the paths.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSet {

	private String[] imagePaths;
	private byte[] data;
	private Image[] images;
	private int spriteCount;
	private int stride;
	public static boolean loaded;
	/** The screen-space bit of the draw record being run; TileMap.runDrawScript stores it. */
	public static boolean screenSpace;


	private void load(final String name, final boolean keepFonts) {
		int[] fontOffs = null;
		try {

			InputStream is;

			is = TileMap.openResource(name + ".bin");

			if (is == null) {
				System.err.println("Unable to load objset data: " + name + ".bin");
				System.err.flush();
			}

			int unsupported;
			int n;
			this.spriteCount = is.read() & 255;
			ScriptObject.objectSetVersion = (short) (is.read() & 255);
			// The set is accepted only when the first byte is 0 and the version byte is 3.
			// Otherwise a message is printed and reading carries on, and the real sprite count
			// follows as a short.
			unsupported = this.spriteCount == 0 && ScriptObject.objectSetVersion == 3 ? 0 : 1;
			if (unsupported != 0) {
				System.err.println("Unsupported objset. Maybe too old version?");
				System.err.flush();
			}
			this.spriteCount = TileMap.readShort(is);
			this.imagePaths = new String[is.read()];

			for (n = 0; n < this.imagePaths.length; ++n) {
				// Each image path gets a leading slash, and the short that follows it is read and
				// dropped.
				this.imagePaths[n] = "/" + TileMap.readString(is, 1);
				TileMap.readShort(is);
			}

			// The low 7 bits of this byte give the number of font offsets.
			n = is.read() & 127;
			if (n != 0) {
				fontOffs = new int[n];
				for (int font = 0; font < n; ++font)
					fontOffs[font] = TileMap.readShort(is);
			}

			// sets with more than four images need an extra byte per sprite for the image index
			if (this.imagePaths.length <= 4) {
				this.stride = 6;
			} else
				this.stride = 7;

			this.data = new byte[this.spriteCount * this.stride];

			TileMap.readBytes(is, this.data, 0, this.data.length);
			is.close();
			is = null;
			System.gc();
			if (!keepFonts) {
				// invalidateTextWidths runs before the fonts are replaced. Only the first font
				// offset builds a font, even when more are listed.
				TileMap.invalidateTextWidths();
				TileMap.fonts = null;

				if (n > 0) {
					TileMap.fonts = new BitmapFont[1];
					TileMap.fonts[0] = new BitmapFont(this, fontOffs[0]);
				}
			}
		} catch (Exception e) {
			System.err.println("Unable to load objset: " + name + ".bin");
			System.err.flush();
			e.printStackTrace();
		}

	}

	public SpriteSet(String name, boolean keepFonts) {
		this.load(name, keepFonts);
		this.images = new Image[this.imagePaths.length];
		this.loadImages();
	}

	/**
	 * Only null slots are loaded, so calling this again retries the failed images without
	 * reloading the others.
	 */
	public void loadImages() {
		for (int n = 0; n < this.imagePaths.length; ++n) {
			if (this.images[n] == null)
				this.images[n] = TileMap.loadImage(this.imagePaths[n], null);

			if (this.images[n] == null) {
				System.err.println("Failed to load objset gfx: " + this.imagePaths[n]);
				System.err.flush();
			}
		}
	}

	/**
	 * The offset is stored negated in the low 7 bits. Shifting left drops the image bit, and the
	 * arithmetic shift back restores the sign from bit 6. A stored 0x7E (-2 in 7 bits) gives +2,
	 * and 0x85 gives -5.
	 */
	public byte getXOffset(int index) {
		return (byte) -((byte) (this.data[index * this.stride + 4] << 1) >> 1);
	}

	public byte getYOffset(int index) {
		return (byte) -((byte) (this.data[index * this.stride + 5] << 1) >> 1);
	}

	public byte getWidth(int index) {
		return (byte) (this.data[index * this.stride + 2] & 127);
	}

	public byte getHeight(int index) {
		return (byte) (this.data[index * this.stride + 3] & 127);
	}

	public void drawSprite(Graphics g, int frame, int x, int y) {

		if (frame > this.spriteCount) {
			System.err.println("Spritenumber too large.");
			System.err.flush();
		}

		int width;
		int height;
		int flagX;
		int flagY;
		int offsetX;
		int offsetY;
		int base;
		int imageIndex;
		int drawX;
		int drawY;
		int srcX;
		int srcY;
		int clipX;
		int screenHeight;
		int clipY;
		screenHeight = TileMap.screenHeight;
		int screenWidth = TileMap.screenWidth;

		base = frame * this.stride;

		width = this.data[base + 2];
		height = this.data[base + 3];

		flagX = width & 128;
		flagY = height & 128;

		if (flagX != 0)
			width &= 127;
		if (flagY != 0)
			height &= 127;

		// Sprites with zero width are not drawn.
		if (width <= 0)
			return;

		offsetX = this.data[base + 4];
		offsetY = this.data[base + 5];
		// the top bits of the offset bytes (and the optional seventh byte) select the source image
		imageIndex = (offsetX & 128) >>> 7 | (offsetY & 128) >>> 6;
		if (this.stride == 7) {
			imageIndex |= this.data[base + 6] << 2;
		}
		// The sprite's top-left corner is the anchor minus the stored 7-bit offset, so an anchor x
		// of 100 with an offset byte of 0x06 draws at 94.
		drawX = x - (byte) (offsetX << 1) / 2;
		drawY = y - (byte) (offsetY << 1) / 2;
		clipX = drawX;
		clipY = drawY;

		// Parts left of or above the screen shrink the clip, which then starts at 0. The clip is
		// then trimmed at the right and bottom screen edges.
		if (drawX < 0) {
			width += drawX;
			clipX = 0;
		}
		if (drawY < 0) {
			height += drawY;
			clipY = 0;
		}
		if (clipY + height > screenHeight) {
			height = screenHeight - clipY;
		}
		if (clipX + width > screenWidth) {
			width = screenWidth - clipX;
		}

		srcX = this.data[base] & 255;
		srcY = this.data[base + 1] & 255;

		g.setClip(clipX, clipY, width, height);
		// The whole sheet is drawn shifted by the source position, so only the clipped rectangle
		// of it shows. Anchor 0 places the image by its top-left corner.
		g.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 0);
	}
}
