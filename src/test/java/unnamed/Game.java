package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import app.GameEngine;

/**
 * Test harness: writes game data ahead of the classes on the classpath, starts CGame in
 * MicroEmulator in this JVM and watches the frames. Each test class runs in a JVM of its own.
 */
public class Game {

	/** The folder of the test classes, first on the classpath. */
	static File dataDir() throws Exception {
		return new File(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/** Writes a data file with its 4-byte little-endian length prefix. */
	public static void data(String name, byte[] content) throws Exception {
		FileOutputStream out = new FileOutputStream(new File(dataDir(), name));
		int n = content.length;
		out.write(new byte[] { (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24) });
		out.write(content);
		out.close();
	}

	/** allscripts1.bin holding the given scripts as entries 0, 1, ... */
	public static byte[] scripts(byte[][] entries) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(0);
		int offset = entries.length * 3;
		for (int i = 0; i < entries.length; i++) {
			out.write(offset);
			out.write(offset >> 8);
			out.write(offset >> 16);
			offset += entries[i].length + 3;
		}
		for (int i = 0; i < entries.length; i++) {
			out.write(entries[i].length);
			out.write(entries[i].length >> 8);
			out.write(0);
			out.write(entries[i], 0, entries[i].length);
		}
		return out.toByteArray();
	}

	/** A PNG sheet of cols x rows cells of w x h pixels, cell i filled with colours[i] (RGB). */
	public static byte[] sheet(int cols, int rows, int w, int h, int[] colours) throws Exception {
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(cols * w, rows * h,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < cols * rows; i++)
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					image.setRGB(i % cols * w + x, i / cols * h + y, colours[i % colours.length]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * An object set drawing from one image. A sprite is {x, y, w, h} in the image, anchored at
	 * its top left corner; a font, when fontBase is 0 or more, starts at that sprite.
	 */
	public static byte[] objset(String image, int[][] sprites, int fontBase) {
		Asm a = new Asm();
		a.op(0, 3).s(sprites.length).op(1, image.length());
		a.op(image.getBytes()).s(0);
		if (fontBase < 0)
			a.op(0);
		else
			a.op(1).s(fontBase);
		for (int i = 0; i < sprites.length; i++)
			a.op(sprites[i][0], sprites[i][1], sprites[i][2], sprites[i][3], 0, 0);
		return a.bytes();
	}

	/**
	 * Writes font.bin and font.png: sprites 0 to 3 are magenta, red, green and blue 8 x 8 blocks, and
	 * a font of white 4 x 8 glyphs (no second layer) starts at sprite 4.
	 */
	public static void font() throws Exception {
		int[][] sprites = new int[452][];
		for (int i = 0; i < 452; i++)
			sprites[i] = i < 4 ? new int[] { 8 * i, 0, 8, 8 } : i < 228 ? new int[] { 32, 0, 4, 8 } : new int[4];
		data("font.png", sheet(5, 1, 8, 8, new int[] { 0xff00ff, 0xff0000, 0x00ff00, 0x0000ff, 0xffffff }));
		data("font.bin", objset("font.png", sprites, 4));
	}

	/** String i of the loaded texts, up to its terminator. */
	public static String text(int i) {
		return new String(TileMap.textBytes, TileMap.textOffsets[i], TileMap.textLength(i));
	}

	/** A map of one-byte tiles with its flag layer. */
	public static byte[] map(int cols, int rows, int tileWidth, int tileHeight, byte[] tiles, byte[] flags) {
		return new Asm().op(cols, rows, tileWidth, tileHeight, 1).op(tiles).op(1).op(flags).bytes();
	}

	/** A text file; each string holds its own '|' terminator and any room after it. */
	public static byte[] text(String[] strings) {
		Asm a = new Asm().s(strings.length);
		int offset = 0;
		for (int i = 0; i < strings.length; i++) {
			a.s(offset);
			offset += strings[i].length();
		}
		a.s(offset);
		for (int i = 0; i < strings.length; i++)
			a.op(strings[i].getBytes());
		return a.bytes();
	}

	/** Removes the data files an earlier test class left. */
	public static void clearData() throws Exception {
		File[] files = dataDir().listFiles();
		for (int i = 0; i < files.length; i++)
			if (files[i].isFile())
				files[i].delete();
	}

	/** Starts the game with these scripts and waits for the first frame. */
	public static void start(byte[][] entries) throws Exception {
		data("allscripts1.bin", scripts(entries));
		org.microemu.app.Headless.main(new String[] { "--device", "VibraDevice", "--rms", "memory",
				"--appclassloader", "system", "unnamed.CGame" });
		waitFor("game started", new Check() {
			public boolean ok() {
				return GameScreen.initialized;
			}
		});
	}

	/** Builds script bytecode; to(label) writes the 16-bit address of a label. */
	public static class Asm {
		private ByteArrayOutputStream out = new ByteArrayOutputStream();
		private java.util.Map labels = new java.util.HashMap();
		private java.util.Map fixups = new java.util.HashMap();

		public Asm op(byte[] bytes) {
			out.write(bytes, 0, bytes.length);
			return this;
		}

		public Asm op(int... bytes) {
			for (int i = 0; i < bytes.length; i++)
				out.write(bytes[i]);
			return this;
		}

		/** A 16-bit little-endian argument or address. */
		public Asm s(int value) {
			return op(value & 255, (value >> 8) & 255);
		}

		public Asm str(String text) {
			for (int i = 0; i < text.length(); i++)
				out.write(text.charAt(i));
			return op(0);
		}

		public int here() {
			return out.size();
		}

		public Asm label(String name) {
			labels.put(name, new Integer(here()));
			return this;
		}

		public Asm to(String label) {
			fixups.put(new Integer(here()), label);
			return s(0);
		}

		/** Yields frame after frame until global 59 equals step (see Game.step). */
		public Asm await(int step) {
			int loop = here();
			return op(2, 29, 59, step, 0xc0 | 10).s(loop);
		}

		/** Yields forever. */
		public Asm idle() {
			int loop = here();
			return op(2, 10).s(loop);
		}

		public byte[] bytes() {
			byte[] b = out.toByteArray();
			java.util.Iterator i = fixups.keySet().iterator();
			while (i.hasNext()) {
				Integer at = (Integer) i.next();
				int target = ((Integer) labels.get(fixups.get(at))).intValue();
				b[at.intValue()] = (byte) target;
				b[at.intValue() + 1] = (byte) (target >> 8);
			}
			return b;
		}
	}

	/** Lets a script waiting in Asm.await(step) go on, and waits two frames. */
	public static void step(int step) throws Exception {
		synchronized (GameEngine.lock) {
			ScriptObject.globalVar[59] = step;
		}
		frames(2);
	}

	/** Waits for the shutdown, then checks that no frame runs after it. */
	public static void stopped() throws Exception {
		waitFor("the shutdown", new Check() {
			public boolean ok() {
				return !CGame.running && app.AppManager.exiting;
			}
		});
		Thread.sleep(100);
		int frame = GameScreen.frameCount;
		Thread.sleep(200);
		if (frame != GameScreen.frameCount)
			throw new AssertionError("frames run after the shutdown");
	}

	/** Waits for a script to set global 58 to 1 when it is done. */
	public static void waitForDone() throws Exception {
		waitFor("the script", new Check() {
			public boolean ok() {
				return ScriptObject.globalVar[58] == 1;
			}
		});
	}

	/** Globals first, first + 1, ... hold these values. */
	public static void expect(int first, int[] values) {
		for (int i = 0; i < values.length; i++)
			org.junit.Assert.assertEquals("global " + (first + i), values[i], global(first + i));
	}

	public interface Check {
		boolean ok();
	}

	/** Waits up to 10 seconds for the check to hold. */
	public static void waitFor(String what, Check check) throws Exception {
		for (int i = 0; i < 1000; i++) {
			synchronized (GameEngine.lock) {
				if (check.ok())
					return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Waits for the screen: Display.setCurrent takes effect on MicroEmulator's event thread. */
	public static void shown(final javax.microedition.lcdui.Display display,
			final javax.microedition.lcdui.Displayable d) throws Exception {
		waitFor(d + " shown", new Check() {
			public boolean ok() {
				return display.getCurrent() == d;
			}
		});
	}

	/** Waits until n more frames have run. */
	public static void frames(int n) throws Exception {
		final int until = GameScreen.frameCount + n;
		waitFor(n + " frames", new Check() {
			public boolean ok() {
				return GameScreen.frameCount >= until;
			}
		});
	}

	public static int global(int i) {
		synchronized (GameEngine.lock) {
			return ScriptObject.globalVar[i];
		}
	}

	/** The emulator's screen as the game last painted it: 0xAARRGGBB pixels, row by row. */
	public static int[] shot() {
		int w = TileMap.screenWidth, h = TileMap.screenHeight;
		synchronized (GameEngine.lock) {
			org.microemu.device.j2se.J2SEMutableImage screen = (org.microemu.device.j2se.J2SEMutableImage)
					((org.microemu.device.j2se.J2SEDeviceDisplay) org.microemu.device.DeviceFactory.getDevice()
							.getDeviceDisplay()).getDisplayImage();
			return ((java.awt.image.BufferedImage) screen.getImage()).getRGB(0, 0, w, h, null, 0, w);
		}
	}

	/** The RGB colour at (x, y) of a shot. */
	public static int at(int[] shot, int x, int y) {
		return shot[y * TileMap.screenWidth + x] & 0xffffff;
	}
}
