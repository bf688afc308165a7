package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map engine and bit-stream buffer.
 */
public abstract class TileMap
{
	// -------------------------------------------------
	// view / scroll state
	// -------------------------------------------------

	/** Forces a full repaint on the next updateVisibleTiles(). Set by
	    initBuffers(), cleared by updateVisibleTiles(). */
	public static boolean viewDirty;

	public static int viewMode;

	public static byte[] tileBytes;
	public static short[] tileShorts;
	public static short[] cachedTiles;
	public static boolean tilesAreBytes;
	public static byte[] flagBytes;

	public static int screenWidth;
	public static int screenHeight;

	/** When true, update() skips scrollTiles() and render() skips
	    drawBackground(). */
	public static boolean scrollLocked = false;

	// -------------------------------------------------
	// map geometry & camera placement
	// -------------------------------------------------

	public static int mapCols;
	public static int mapRows;
	public static int mapCells;
	public static int worldWidth;
	public static int worldHeight;
	public static int tileWidth;
	public static int tileHeight;

	/** screenWidth and screenHeight, plus one tile when they are not an
	    exact multiple of the tile size. The back buffer is one tile larger
	    than this, and drawBackground() centres on it when viewMode is
	    fixed. */
	public static int paddedWidth;
	public static int paddedHeight;

	/** Camera target bounds in 1/128-pixel units, half a screen in from
	    each map edge so the view never shows empty space past the map
	    edge. */
	public static int minX;
	public static int maxX;
	public static int minY;
	public static int maxY;

	// -------------------------------------------------
	// window
	// -------------------------------------------------

	/** Number of tiles across the padded region. */
	public static int tileCols;
	public static int tileRows;

	/** Tile cache size: padded tiles plus one column/row. Used as both the
	    cache stride and the wrap count per axis in updateVisibleTiles()
	    and scrollTiles(). */
	public static int visibleCols;
	public static int visibleRows;

	public static int drawWidth;
	public static int drawHeight;

	/** Columns of altTileSheet. */
	public static int altSheetCols;
	/** Columns of the primary tile sheet. */
	public static int sheetCols;
	/** Tile indices at or after this value are read from altTileSheet. */
	public static int altSheetStart;

	// -------------------------------------------------
	// camera state in Q25.7 fixed-point
	// -------------------------------------------------

	public static int viewX;
	public static int viewY;
	public static int lastViewX;
	public static int lastViewY;

	/** Current camera position. Q25.7 — update() subtracts the origin and
	    shifts right by 7 to get the view position in pixels. */
	public static int cameraX;
	public static int cameraY;

	/** Desired camera position. Set externally then stepped toward by
	    update(). */
	public static int targetX;
	public static int targetY;

	// -------------------------------------------------
	// smoothing
	// -------------------------------------------------

	/** Per-update delta between current and target camera, reused for
	    the interpolation step. */
	public static int deltaX;
	public static int deltaY;

	/** Divisor applied to the remaining camera distance — 1/8 of the gap
	    is closed each tick, giving a soft follow-cam. */
	public static int smoothing = 8;

	public static int anchorX;
	public static int anchorY;

	public static int originX;
	public static int originY;

	// -------------------------------------------------
	// ui
	// -------------------------------------------------

	public static Image tileSheet;
	public static Image altTileSheet;

	/** When true, update() moves the camera and scrolls the tile cache. */
	public static boolean cameraActive = false;

	/** When true, render() draws the script objects. */
	public static boolean spritesVisible = false;

	public static boolean useForegroundPalette = false;

	public static byte[] altTileBytes;
	public static short[] altTileShorts;
	public static boolean altTilesAreBytes;

	/** True when cells are drawn with a second layer from overlaySheet. */
	public static boolean hasOverlay;

	public static boolean unusedFlag;

	public static Image overlaySheet;
	public static int overlayCols;

	/** Bitmap fonts; [0] supplies the line height. */
	public static BitmapFont[] fonts;

	/** File length read by openResource(). */
	private static int fileLength;

	private static int cellX;
	private static int cellY;
	private static int lastCellX;
	private static int lastCellY;

	public static Image backBuffer = null;
	public static Graphics backGraphics;
	public static short[] cachedOverlays;

	public static boolean textReady;
	public static String textName;
	public static int stringCount;
	public static short[] textOffsets;
	public static byte[] textBytes;
	public static short[] textWidths;
	private static short[] textHeights;
	private static byte[] textFlags;

	public static byte defaultFont;
	public static short lineHeight;

	public static byte letterSpacing;
	public static byte glyphPadding;
	/** Set by extended command 129. */
	public static byte textMode;
	/** Set by extended command 53. */
	public static int drawOption;

	public static int[] bitWords;
	public static int writeIndex;
	public static int writeBit;
	public static int readIndex;
	public static int readBit;
	public static int writeWord;
	public static int readWord;

	// =========================================
	// helpers
	// =========================================

	/**
	 * Fill {@code bytes[off..off+len)} from the stream, looping until
	 * {@code len} bytes have been read or the stream ends. Returns the number
	 * of bytes actually read, or 0 on I/O error.
	 */
	public static int readBytes(InputStream stream, byte[] bytes, int off, int len)
	{
		try {
			int total = 0;
			int n;
			while (total < len || len == -1) {
				n = stream.read(bytes, off + total, len - total);
				if (n <= 0) {
					break;
				}
				total += n;
			}
			return total;
		}
		catch (IOException exception) {
			System.err.println("readByteArray failed");
			System.err.flush();
			exception.printStackTrace();
			return 0;
		}
	}

	/** Read 2 bytes from the stream as little-endian. */
	public static int readShort(InputStream stream)
	{
		try {
			// << binds tighter than |, so bytes 0x34 0x12 give 0x1234. At end of stream read()
			// returns -1, which sets every bit above the first byte.
			return stream.read() | stream.read() << 8;
		}
		catch (IOException exception) {
			System.err.println("readInt2 failed");
			System.err.flush();
			exception.printStackTrace();
			return 0;
		}
	}

	/** Read 4 bytes from the stream as little-endian. */
	public static int readInt(InputStream stream)
	{
		try {
			return stream.read() | stream.read() << 8 | stream.read() << 16 |
									stream.read() << 24;
		}
		catch (IOException exception) {
			System.err.println("readInt4 failed");
			System.err.flush();
			exception.printStackTrace();
			return 0;
		}
	}

	/**
	 * Read a {@code lengthBytes}-prefixed string from {@code stream}.
	 * Length prefix is read as one byte, or by {@link #readShort} or
	 * {@link #readInt} according to {@code lengthBytes} (1, 2, or 4).
	 * Returns null on I/O error.
	 */
	public static String readString(InputStream stream, int lengthBytes)
	{
		try {
			int len = 0;
			// Any other lengthBytes leaves len at 0 and returns an empty string.
			switch (lengthBytes) {
			case 1:
				len = stream.read();
				break;
			case 2:
				len = readShort(stream);
				break;
			case 4:
				len = readInt(stream);
				break;
			}
			StringBuffer sb = new StringBuffer();
			sb.setLength(len);
			for (int i = 0; i < len; i++)
				sb.setCharAt(i, (char)stream.read());
			return sb.toString();
		}
		catch (IOException exception) {
			System.err.println("readPascalString failed");
			System.err.flush();
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Read one line from {@code stream} and return it as a string. Stops at
	 * '\n' or EOF; '\r' is dropped. Returns null on I/O error.
	 */
	public static String readLine(InputStream stream)
	{
		try {
			StringBuffer sb = new StringBuffer();
			while (true) {
				int c = stream.read();
				// 10 is '\n' and 13 is '\r'.
				if (c == 10 || c == -1) {
					return sb.toString();
				}
				if (c != 13) {
					sb.append((char)c);
				}
			}
		}
		catch (IOException exception) {
			System.err.println("readLine failed");
			System.err.flush();
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Open a class-relative resource stream. Lowercases {@code resourcePath}
	 * before the class-loader lookup, reads the 4-byte length prefix into
	 * {@link #fileLength}, then returns the stream positioned after the prefix.
	 * Returns null if the resource is not found.
	 */
	public static InputStream openResource(String resourcePath)
	{
		InputStream input =
			CGame.midlet.getClass().getResourceAsStream(resourcePath.toLowerCase());
		if (input == null) {
			System.err.println(
				"openFileStream failed. getResourceAsStream returned null");
			System.err.flush();
			return null;
		}

		// Every resource starts with a 4-byte little-endian length that is not part of its
		// content; readFile sizes its array from it.
		fileLength = readInt(input);

		System.gc();
		return input;
	}

	/**
	 * Read a whole resource file into memory and return it as a byte array.
	 * Returns null when the resource is missing or fewer bytes than its
	 * length prefix could be read.
	 */
	public static byte[] readFile(String path, boolean optional)
	{
		InputStream in = openResource(path);
		if (in == null) {
			return null;
		}
		byte[] bytes = new byte[fileLength];
		int read = readBytes(in, bytes, 0, fileLength);
		try {
			in.close();
		}
		catch (IOException exception) {}
		if (fileLength != read) {
			System.err.println("readFile failed. readByteArray returned wrong size");
			System.err.flush();
			return null;
		}
		System.gc();
		return bytes;
	}

	/** Read a file and create an Image from it. Returns null on failure. */
	public static Image loadImage(String path, String palette)
	{
		try {
			byte[] bytes = readFile(path, false);
			if (bytes == null) {
				System.err.println("readImage failed. readFile returned null");
				System.err.flush();
			}
			return Image.createImage(bytes, 0, bytes.length);
		}
		catch (Exception exception) {
			System.err.println("readImage failed");
			System.err.flush();
			exception.printStackTrace();
			return null;
		}
	}

	/** Load a bin level file into the tile arrays. layer: 0 loads
	    as the primary tiles/flags, non-zero loads as the alt overlay. */
	public static boolean loadLevel(String name, int layer, int padWidth)
	{
		InputStream in = openResource("/" + name + ".bin");
		if (in == null) {
			System.err.println("Unable to load level data: " + name + ".bin");
			System.err.flush();
		}
		try {
			// The level header is columns, rows, tile width and tile height, one unsigned byte
			// each, then a tile-format byte: 1 means one byte per cell, anything else
			// little-endian shorts.
			mapCols = in.read();
			mapRows = in.read();
			tileWidth = in.read();
			tileHeight = in.read();
			// Alt loads overwrite the geometry too. drawCell indexes both layers with the same
			// mapIndex, so both must share the map size.
			mapCells = mapCols * mapRows;
			if (in.read() == 1) {
				if (layer == 0) {
					tileBytes = new byte[mapCells];
					tileShorts = null;
					tilesAreBytes = true;
				}
				else {
					altTileBytes = new byte[mapCells];
					altTileShorts = null;
					altTilesAreBytes = true;
				}
				byte[] tileBuf = tileBytes;
				if (layer != 0) {
					tileBuf = altTileBytes;
				}
				readBytes(in, tileBuf, 0, mapCells);
			}
			else {
				if (layer == 0) {
					tileShorts = new short[mapCells];
					tileBytes = null;
					tilesAreBytes = false;
				}
				else {
					altTileShorts = new short[mapCells];
					altTileBytes = null;
					altTilesAreBytes = false;
				}
				short[] tileBuf = tileShorts;
				if (layer != 0) {
					tileBuf = altTileShorts;
				}
				for (int cell = 0; cell < mapCells; cell++) {
					tileBuf[cell] = (short)readShort(in);
				}
			}
			if (layer == 0) {
				flagBytes = new byte[mapCells];
				// A flag-format byte follows the primary tiles; anything but 1 leaves every flag
				// 0.
				if (in.read() == 1) {
					readBytes(in, flagBytes, 0, mapCells);
				}
			}
			in.close();
			in = null;
			System.gc();
			return true;
		}
		catch (Exception exception) {
			System.err.println("Failed to read: " + name);
			System.err.flush();
			exception.printStackTrace();
			return false;
		}
	}

	// =========================================
	// level facade
	// =========================================

	/** Compute map size in pixels, padded screen size, camera bounds and
	    tile cache dimensions. */
	public static void computeLayout()
	{
		worldWidth = mapCols * tileWidth;
		worldHeight = mapRows * tileHeight;
		// Example: a 176-pixel screen with 16-pixel tiles stays 176; with 24-pixel tiles it
		// becomes 200.
		if (screenWidth % tileWidth == 0) {
			paddedWidth = screenWidth;
		}
		else {
			paddedWidth = screenWidth + tileWidth;
		}
		if (screenHeight % tileHeight == 0) {
			paddedHeight = screenHeight;
		}
		else {
			paddedHeight = screenHeight + tileHeight;
		}
		// screenWidth << 6 is half the screen width in 1/128-pixel units. Example: screenWidth 176
		// gives 11264, which is 88 pixels.
		minX = screenWidth << 6;
		maxX = (worldWidth << 7) - minX;
		minY = screenHeight << 6;
		maxY = (worldHeight << 7) - minY;
		tileCols = paddedWidth / tileWidth;
		tileRows = paddedHeight / tileHeight;
		// The extra column and row hold the partly visible tile while scrolling between cell
		// boundaries.
		visibleCols = tileCols + 1;
		visibleRows = tileRows + 1;
		drawWidth = visibleCols * tileWidth;
		drawHeight = visibleRows * tileHeight;
	}

	/** Clamp the camera target to [minX, maxX] x [minY, maxY]. */
	public static void clampCamera()
	{
		// When the map is smaller than the screen, minX exceeds maxX and this first branch wins,
		// so the target sits at minX.
		if (targetX < minX) {
			targetX = minX;
		}
		else if (targetX > maxX) {
			targetX = maxX;
		}
		if (targetY < minY) {
			targetY = minY;
		}
		else if (targetY > maxY) {
			targetY = maxY;
		}
	}

	public static void update()
	{
		if (cameraActive) {
			// Only mode 0 follows the target; other modes take cameraX and cameraY as already set.
			if (viewMode == 0) {
				deltaX = targetX - cameraX;
				deltaY = targetY - cameraY;
				// Integer division truncates toward zero, so the camera never overshoots and stops
				// up to smoothing - 1 units short of the target. For example, a gap of 100 moves
				// 12.
				cameraX += deltaX / smoothing;
				cameraY += deltaY / smoothing;
			}
			// Subtraction binds tighter than the shift, so the difference is what gets shifted;
			// the arithmetic shift rounds negative positions down.
			viewX = cameraX - originX >> 7;
			viewY = cameraY - originY >> 7;
			if (!scrollLocked) {
				scrollTiles();
			}
		}
		// Objects update every tick, even when the camera is inactive.
		ScriptObject.updateObjects();

	}

	/** Compose a frame. Draws the background unless scrollLocked is set;
	    renders sprites when spritesVisible is set. */
	public static void render(Graphics g)
	{
		if (!scrollLocked) {
			drawBackground(g);
		}
		// Sprites are drawn after the background so they appear on top.
		if (spritesVisible) {
			ScriptObject.renderObjects(g);
		}
	}

	// =========================================
	// tile cache
	// =========================================

	/** Create the backbuffer image (one tile larger than paddedWidth x
	    paddedHeight) and reset cachedTiles and cachedOverlays to all -1 so
	    the next draw repaints every cell. */
	public static void initBuffers()
	{
		int cols = visibleCols;
		int rows = visibleRows;
		cachedTiles = null;
		cachedOverlays = null;
		viewDirty = true;
		try {
			backBuffer = Image.createImage(paddedWidth + tileWidth, paddedHeight + tileHeight);
		}
		catch (NullPointerException npe) {}
		backGraphics = backBuffer.getGraphics();
		cachedTiles = new short[cols * rows];
		cachedOverlays = new short[cols * rows];
		for (int cell = 0; cell < cols * rows; cell++) {
			// -1 never equals a tile read in drawCell, which is 0 or greater, so every slot is
			// drawn on first use.
			cachedTiles[cell] = -1;
			cachedOverlays[cell] = -1;
		}
	}

	/** Redraw every visible cell into the tile cache when the view has
	    moved or viewDirty is set. */
	public static void updateVisibleTiles()
	{
		int cols = visibleCols;
		int rows = visibleRows;
		// Nothing is drawn unless the view moved to another pixel position or a full repaint was
		// requested.
		if (!viewDirty && viewX == lastViewX && viewY == lastViewY) {
			return;
		}
		lastViewX = viewX;
		lastViewY = viewY;
		viewDirty = false;
		cellX = viewX / tileWidth;
		cellY = viewY / tileHeight;
		// Cells past the map edge are not drawn; their cache slots keep whatever they held.
		int maxCellX = cellX + cols;
		if (maxCellX > mapCols) {
			maxCellX = mapCols;
		}
		int maxCellY = cellY + rows;
		if (maxCellY > mapRows) {
			maxCellY = mapRows;
		}
		int cacheX;
		int cacheY;
		// Modes 0 and 1 use the same wrapped slot layout as scrollTiles. Higher modes fill from
		// slot 0 to match the fixed, centred blit in drawBackground.
		if (viewMode < 2) {
			cacheX = cellX % cols;
			cacheY = cellY % rows;
		}
		else {
			cacheX = 0;
			cacheY = 0;
		}
		for (int cx = cellX; cx < maxCellX; cx++) {
			int cy = cacheY;
			for (int cyi = cellY; cyi < maxCellY; cyi++) {
				drawCell(cx, cyi, cacheX, cy, null);
				cy++;
				if (cy == rows) {
					cy = 0;
				}
			}
			cacheX++;
			if (cacheX == cols) {
				cacheX = 0;
			}
		}
		lastCellX = cellX;
		lastCellY = cellY;
	}

	/** Incremental scroll: draw only the columns and rows that entered the
	    wrapped tile cache since the last call. */
	public static void scrollTiles()
	{
		int numCols = 0;
		int col = -1;
		int loopCol = 0;
		int wrapCol = 0;
		int loopRow = 0;
		int wrapRow = 0;
		cellX = viewX / tileWidth;
		cellY = viewY / tileHeight;
		// This returns before lastCellX and lastCellY are updated, so the next move is measured
		// from the last non-negative cell.
		if (cellX < 0 || cellY < 0) {
			return;
		}
		// This is the cache slot of the leftmost visible column. Map column c always lives in slot
		// c % visibleCols, matching updateVisibleTiles and the wrap in drawBackground.
		int startCol = cellX % visibleCols;
		int savedStartCol = startCol;
		int startRow = cellY % visibleRows;
		if (lastCellX != cellX) {
			int gap;
			// Moving right, the new columns start at lastCellX + visibleCols. The loop walks from
			// cellX so startCol stays in step, but draws only from col onward. Example:
			// visibleCols 12, lastCellX 5 and cellX 7 give col 17 and numCols 19, and map columns
			// 17 and 18 land in slots 5 and 6.
			if (lastCellX < cellX) {
				col = lastCellX + visibleCols;
				gap = cellX - lastCellX;
				wrapCol = 1;
			}
			else {
				// Moving left, columns cellX to lastCellX - 1 are new, and every column the loop
				// visits is drawn. The cache holds visibleCols columns: a longer jump draws only the
				// columns now visible.
				gap = lastCellX - cellX;
				if (gap > visibleCols) {
					gap = visibleCols;
				}
				col = cellX;
				loopCol = 1;
			}
			numCols = col + gap;
			int endRow = cellY + visibleRows;
			if (numCols > mapCols) {
				numCols = mapCols;
			}
			if (endRow > mapRows) {
				endRow = mapRows;
			}
			for (int mapX = cellX; mapX < numCols; mapX++) {
				if (wrapCol != 0 && mapX >= col || loopCol != 0) {
					int rowCache = startRow;
					for (int mapY = cellY; mapY < endRow; mapY++) {
						drawCell(mapX, mapY, startCol, rowCache, null);
						rowCache++;
						if (rowCache == visibleRows) {
							rowCache = 0;
						}
					}
				}
				startCol++;
				if (startCol == visibleCols) {
					startCol = 0;
				}
			}
		}
		if (lastCellY != cellY) {
			int rowStart;
			int rowGap;
			if (lastCellY < cellY) {
				rowStart = lastCellY + visibleRows;
				rowGap = cellY - lastCellY;
				wrapRow = 1;
			}
			else {
				rowGap = lastCellY - cellY;
				// The cache holds visibleRows rows: a longer jump draws only the rows now visible.
				if (rowGap > visibleRows) {
					rowGap = visibleRows;
				}
				rowStart = cellY;
				loopRow = 1;
			}
			// Columns already redrawn by the horizontal pass are left out: moving left starts
			// after them at numCols, moving right stops before them at col.
			int origStartCol = cellX;
			if (lastCellX > cellX) {
				origStartCol = numCols;
			}
			int cacheEndCol = cellX + visibleCols;
			if (lastCellX < cellX) {
				cacheEndCol = col;
				// The horizontal pass advanced startCol. Moving right, this pass starts again at
				// cellX, so the saved slot is restored; moving left, it continues from numCols,
				// where startCol already stands.
				startCol = savedStartCol;
			}
			int origEndRow = rowStart + rowGap;
			if (cacheEndCol > mapCols) {
				cacheEndCol = mapCols;
			}
			if (origEndRow > mapRows) {
				origEndRow = mapRows;
			}
			for (int mapX = origStartCol; mapX < cacheEndCol; mapX++) {
				int rowCache = startRow;
				for (int mapY = cellY; mapY < origEndRow; mapY++) {
					// Rows are walked from cellY so rowCache matches mapY, but moving down, only
					// rows from rowStart on are drawn.
					if (wrapRow != 0 && mapY >= rowStart || loopRow != 0) {
						drawCell(mapX, mapY, startCol, rowCache, null);
					}
					rowCache++;
					if (rowCache == visibleRows) {
						rowCache = 0;
					}
				}
				startCol++;
				if (startCol == visibleCols) {
					startCol = 0;
				}
			}
		}
		lastCellX = cellX;
		lastCellY = cellY;
	}

	/** Draw one map cell into a tile cache slot. With the overlay layer
	    active, the cell is skipped when both cached values match; otherwise
	    the overlay tile is drawn first and the base tile on top of it when
	    its index is non-zero. */
	private static void drawCell(int mapX, int mapY, int cacheX, int cacheY,
									Graphics target)
	{
		int overlayFlags = -1;
		int overlayIndex = -1;
		int overlayTile = -1;
		// Map cells are row-major with stride mapCols; cache slots use stride visibleCols.
		int mapIndex = mapX + mapY * mapCols;
		int idx = cacheX + cacheY * visibleCols;
		if (mapIndex < 0 || idx < 0) {
			return;
		}
		int baseTile;
		int baseFlags;
		int baseIndex;
		if (tilesAreBytes) {
			// Byte tiles pack 2 flag bits above a 6-bit index (0-63). Short tiles pack 2 flag bits
			// above a 14-bit index (0-16383).
			baseTile = tileBytes[mapIndex] & 255;
			baseFlags = baseTile >>> 6;
			baseIndex = baseTile & 63;
		}
		else {
			baseTile = tileShorts[mapIndex] & 65535;
			baseFlags = baseTile >>> 14;
			baseIndex = baseTile & 16383;
		}
		if (hasOverlay) {
			if (altTilesAreBytes) {
				overlayTile = altTileBytes[mapIndex] & 255;
				overlayFlags = overlayTile >>> 6;
				overlayIndex = overlayTile & 63;
			}
			else {
				overlayTile = altTileShorts[mapIndex] & 65535;
				overlayFlags = overlayTile >>> 14;
				overlayIndex = overlayTile & 16383;
			}
		}
		if (hasOverlay) {
			// Only the overlay path skips unchanged cells; without an overlay, the cell is always
			// redrawn.
			if (cachedTiles[idx] == baseTile && cachedOverlays[idx] == overlayTile) {
				return;
			}
			cachedOverlays[idx] = (short)overlayTile;
		}
		cachedTiles[idx] = (short)baseTile;
		int offsetX = cacheX * tileWidth;
		int offsetY = cacheY * tileHeight;
		if (hasOverlay) {
			drawTile(offsetX, offsetY, overlayIndex, overlayFlags, 1, target);
			// With an overlay, base index 0 leaves just the overlay tile in the cell.
			if (baseIndex != 0) {
				drawTile(offsetX, offsetY, baseIndex, baseFlags, 0, target);
			}
		}
		else {
			drawTile(offsetX, offsetY, baseIndex, baseFlags, 0, target);
		}
	}

	/** Blit one tile cell onto target (the back buffer when null). Layer 1
	    reads from overlaySheet; layer 0 reads from tileSheet, or from
	    altTileSheet for indices at or after altSheetStart or when tileSheet
	    is null. */
	public static void drawTile(int targetX, int targetY, int tileIndex, int flag,
								int layer, Graphics target)
	{
		Image sheet = tileSheet;
		int sheetY;
		int sheetX;
		Graphics g = target;
		if (g == null) {
			g = backGraphics;
		}
		if (layer == 1) {
			sheet = overlaySheet;
			sheetX = tileIndex % overlayCols * tileWidth;
			// The tile's pixel offset in its sheet. Example: index 13 with 8 columns and 16-pixel
			// tiles gives x 80 and y 16.
			sheetY = tileIndex / overlayCols * tileHeight;
		}
		else {
			// With no primary sheet, indices below altSheetStart come from altTileSheet but are
			// still laid out by sheetCols.
			if (tileSheet == null) {
				sheet = altTileSheet;
			}
			if (tileIndex >= altSheetStart) {
				tileIndex -= altSheetStart;
				sheet = altTileSheet;
				sheetX = tileIndex % altSheetCols * tileWidth;
				sheetY = tileIndex / altSheetCols * tileHeight;
			}
			else {
				sheetX = tileIndex % sheetCols * tileWidth;
				sheetY = tileIndex / sheetCols * tileHeight;
			}
		}
		// The clip limits the whole-sheet draw to one tile, since the sheet is placed so the
		// chosen tile lands on the target cell. The clip stays set afterwards.
		g.setClip(targetX, targetY, tileWidth, tileHeight);
		g.drawImage(sheet, targetX - sheetX, targetY - sheetY, Graphics.LEFT | Graphics.TOP);
	}

	/** Blit four copies of the wrapped backbuffer to fill the screen. */
	public static void drawBackground(Graphics g)
	{
		int x;
		int y;
		if (viewMode < 2) {
			// This wraps the view into the cache period. Example: tileWidth 16 and visibleCols 12
			// give drawWidth 192; with viewX 250, x is -58. Map column 15 sits in slot 3 at pixel
			// 48, so it lands at -10, which equals 15 * 16 - 250.
			x = -viewX % drawWidth;
			y = -viewY % drawHeight;
		}
		else {
			// Half the padding difference, zero or negative, centres the padded region on screen.
			x = screenWidth - paddedWidth >> 1;
			y = screenHeight - paddedHeight >> 1;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// The cache wraps on both axes, so the seam can fall anywhere on screen; the copies to the
		// right and below fill what the first leaves uncovered.
		g.drawImage(backBuffer, x, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(backBuffer, x + drawWidth, y, Graphics.LEFT | Graphics.TOP);
		g.drawImage(backBuffer, x, y + drawHeight, Graphics.LEFT | Graphics.TOP);
		g.drawImage(backBuffer, x + drawWidth, y + drawHeight, Graphics.LEFT | Graphics.TOP);
	}

	// =========================================
	// text system
	// =========================================

	/** Mark every cached text width as dirty so the next lookup or
	    drawText() call recomputes it. */
	public static void invalidateTextWidths()
	{
		for (int index = 0; index < stringCount; index++) {
			textWidths[index] = -1;
		}
	}

	public static void setText(int index, String text)
	{
		// A string is stored as its bytes, then a '|' terminator, then a 0 when the slot has room
		// after it.
		int position = textOffsets[index];
		for (int charIndex = 0; charIndex < text.length(); charIndex++) {
			textBytes[position++] = (byte)text.charAt(charIndex);
		}
		textBytes[position++] = 124;
		if (position != textOffsets[index + 1]) {
			textBytes[position] = 0;
		}
		textWidths[index] = -1;
	}

	public static int textLength(int index)
	{
		short endOffset = textOffsets[index + 1];
		int position = textOffsets[index];
		// Counting starts at -1 so the terminating '|' is not counted: "HI|" followed by 0 gives
		// 2. The result is also 0 when the slot starts with 0.
		int length = -1;
		while (position < endOffset && textBytes[position] != 0) {
			position++;
			length++;
		}
		if (length > 0) {
			return length;
		}
		return 0;
	}

	public static int getTextWidth(int index)
	{
		if (textWidths[index] == -1) {
			layoutText(index, defaultFont);
		}
		return textWidths[index];
	}

	public static int getTextHeight(int index)
	{
		// Widths and heights are computed together, so the width entry doubles as the dirty
		// marker.
		if (textWidths[index] == -1) {
			layoutText(index, defaultFont);
		}
		return textHeights[index];
	}

	/** Read a text resource, parse its offset table, and lay out every
	    string against the default font to prime the width/height cache.
	    Returns false, with no strings, when the text can't be read, and
	    true otherwise; does nothing when the same name is already
	    loaded, and only clears textReady when no fonts are set. */
	public static boolean loadText(String name)
	{
		if (fonts == null || fonts.length < 1) {
			textReady = false;
			return true;
		}
		if (name == null || name.length() == 0) {
			name = "text.txt";
		}
		// This compares references, so an equal name held in a different String object triggers a
		// reload.
		if (textName == name) {
			return true;
		}
		textReady = false;
		textWidths = null;
		textHeights = null;
		textBytes = null;
		textOffsets = null;
		if (textName != null) {
			System.gc();
		}
		defaultFont = 0;
		lineHeight = (short)fonts[0].getLineHeight();
		textName = name;
		InputStream inputStream = openResource("/" + name);
		System.gc();
		try {
			stringCount = (short)readShort(inputStream);
			textOffsets = new short[stringCount + 1];
			textWidths = new short[stringCount];
			textHeights = new short[stringCount];
			textFlags = new byte[stringCount];
			// stringCount + 1 offsets are read; the last one is the total text length.
			for (int index = 0; index <= stringCount; index++) {
				int offset = readShort(inputStream);
				textOffsets[index] = (short)offset;
			}
			short totalLength = textOffsets[stringCount];
			// Two spare bytes are kept after the last string.
			textBytes = new byte[totalLength + 2];
			readBytes(inputStream, textBytes, 0, totalLength);
			for (int index = 0; index < totalLength; index++) {
				byte character = textBytes[index];
				// A space before '?', '!' or ':' becomes 0xA0, the Latin-1 no-break space.
				if (index > 0 && (character == 63 || character == 33 || character == 58) &&
												textBytes[index - 1] == 32) {
					textBytes[index - 1] = -96;
				}
			}
			inputStream.close();
			inputStream = null;
		}
		catch (Exception exception) {
			System.err.println("Failed creating text " + textName);
			System.err.flush();
			exception.printStackTrace();
			stringCount = 0;
			return false;
		}
		letterSpacing = 0;
		for (int index = 0; index < stringCount; index++) {
			layoutText(index, defaultFont);
		}
		textReady = true;
		return true;
	}

	/** Paint text string {@code id} from font {@code fontIndex} at
	    {@code (x, y)} anchored per {@code justify} (horizontal) and
	    {@code corner} (vertical). {@code arg} is substituted as a decimal
	    for each '^' glyph; pass -999999 to draw '^' as is. */
	public static void drawText(Graphics graphics, int fontIndex, int x, int y, int justify,
									int corner, int id, int arg)
	{
		if (id >= stringCount) {
			return;
		}
		if (fonts == null) {
			return;
		}
		letterSpacing = 0;
		short lineHeight = TileMap.lineHeight;
		// The +1 includes the '|' terminator so the loop sees the end of the last line.
		int len = textLength(id) + 1;
		if (textWidths[id] == -1) {
			layoutText(id, fontIndex);
		}
		byte layoutFlags = textFlags[id];
		// One draw call is enough for a single line with no '^' to substitute.
		if ((layoutFlags & 128) != 0 && ((layoutFlags & 64) == 0 || arg == -999999) &&
			(layoutFlags & 32) == 0) {
			// Single line without argument substitution: one draw call.
			short start = textOffsets[id];
			int length = textLength(id);
			BitmapFont font = fonts[fontIndex];
			int drawX = x - font.getGlyphSpacing(0);
			if (justify == 1) {
				drawX -= textWidths[id] >> 1;
			}
			else if (justify == 2) {
				drawX -= textWidths[id];
			}
			// The y given to the font is half a line below the top of the text block.
			int drawY = y + (lineHeight >> 1);
			if (corner == 1) {
				drawY -= textHeights[id] >> 1;
			}
			else if (corner == 2) {
				drawY -= textHeights[id];
			}
			font.drawText(graphics, textBytes, start, length, drawX, drawY, false);
		}
		else {
			BitmapFont font = fonts[fontIndex];

			String argStr = "^";
			if (arg != -999999) {
				argStr = Integer.toString(arg);
			}
			byte[] argBytes = new byte[argStr.length()];
			for (int i = argStr.length() - 1; i >= 0; i--) {
				argBytes[i] = (byte)argStr.charAt(i);
			}
			// Measure and draw line by line, splitting at '|'.
			short ptrStart = textOffsets[id];
			int ptrPrev = ptrStart;
			int lineX = 0;
			int lineY = y;
			if (corner == 1) {
				lineY -= textHeights[id] >> 1;
			}
			else if (corner == 2) {
				lineY -= textHeights[id];
			}
			boolean lineStarted = false;
			boolean hasArgument = false;
			short bakLineHeight = lineHeight;
			BitmapFont bakFont = font;
			byte bakSpacing = letterSpacing;
			int i;
			for (i = 0; i < len; i++) {
				int next = textBytes[ptrStart + i] & 255;
				switch (next) {
				case 94:
					lineX += font.measureText(argBytes, 0, -1);
					hasArgument = true;
					break;
				default:
					lineX += font.getCharAdvance(next);
					break;
				case 124:
					break;
				}
				// A line ends at '|' or at the last byte.
				if (i == len - 1 || next == 124) {
					if (lineX > 0) {
						lineX--;
						int lineEndX = x - font.getGlyphSpacing(0);
						int lineEndPtr = ptrStart + i;
						if (justify == 1) {
							lineEndX -= lineX >> 1;
						}
						else if (justify == 2) {
							lineEndX -= lineX;
						}
						if (!lineStarted) {
							lineY += lineHeight >> 1;
							lineStarted = true;
						}
						if (!hasArgument) {
							font.drawText(graphics, textBytes, ptrPrev, lineEndPtr - ptrPrev, lineEndX, lineY, false);
						}
						else {
							// Draw the line in runs, inserting the argument text at each '^'.
							lineHeight = bakLineHeight;
							font = bakFont;
							letterSpacing = bakSpacing;
							int ci = ptrPrev;
							while (ci < lineEndPtr) {
								int c = textBytes[ci] & 255;
								switch (c) {
								case 94:
									// Each font.drawText returns the x after its run, so the text
									// before '^' and the argument chain along one line.
									lineEndX = font.drawText(graphics, textBytes, ptrPrev, ci - ptrPrev, lineEndX, lineY, false);
									lineEndX = font.drawText(graphics, argBytes, 0, argBytes.length, lineEndX, lineY, false);
									ptrPrev = ci + 1;
									break;
								default:
									break;
								}
								ci++;
							}
							if (ci - ptrPrev > 0) {
								font.drawText(graphics, textBytes, ptrPrev, ci - ptrPrev, lineEndX, lineY, false);
							}
							bakLineHeight = lineHeight;
							bakFont = font;
							bakSpacing = letterSpacing;
						}
						hasArgument = false;
						lineX = 0;
						ptrPrev = lineEndPtr + 1;
						lineY += lineHeight;
					}
					else {
						// An empty line draws nothing but still takes its place.
						ptrPrev = ptrStart + i + 1;
						lineY += lineHeight;
					}
				}
			}
		}
	}

	/** Draw {@code value} as a padded decimal field of {@code fieldWidth}
	    columns, anchored per {@code justify}/{@code corner}; {@code mode}
	    picks '0' (1) vs space (other) as the fill character. */
	public static void drawNumber(Graphics graphics, int fontIndex, int x, int y, int justify,
									int corner, int value, int fieldWidth, int mode)
	{
		BitmapFont font = fonts[fontIndex];
		byte paddingCharacter = 32;
		if (mode == 1) {
			paddingCharacter = 48;
		}
		letterSpacing = 0;
		int advance0 = font.getCharAdvance(48);
		int drawX = x;
		int drawY = y;
		String token = Integer.toString(value);
		int digitCount = token.length();
		int paddingCount = fieldWidth - digitCount;
		if (paddingCount < 0) {
			paddingCount = 0;
		}
		byte[] textBytes = new byte[digitCount + paddingCount];
		for (int charIndex = 0; charIndex < paddingCount; charIndex++) {
			textBytes[charIndex] = paddingCharacter;
		}
		for (int charIndex = 0; charIndex < digitCount; charIndex++) {
			textBytes[paddingCount + charIndex] = (byte)token.charAt(charIndex);
		}
		// The width uses fieldWidth '0' advances rather than the drawn glyphs, so a right-aligned
		// field stays put as its digits change.
		int lineWidth = advance0 * fieldWidth;
		lineWidth--;
		drawX -= font.getGlyphSpacing(48);
		if (justify == 1) {
			drawX -= lineWidth >> 1;
		}
		else if (justify == 2) {
			drawX -= lineWidth;
		}
		drawY += lineHeight >> 1;
		// corner 1 cancels the half-line offset so y is the vertical middle of the line.
		if (corner == 1) {
			drawY -= lineHeight >> 1;
		}
		else if (corner == 2) {
			drawY -= lineHeight;
		}
		font.drawText(graphics, textBytes, 0, digitCount + paddingCount, drawX, drawY,
					true);
	}

	/** Compute max line width and total height for string
	    {@code id} drawn against {@code fontIndex}. Line heights use
	    the current {@link #lineHeight}; the '^' glyph contributes
	    three '0' advances. */
	private static void layoutText(int id, int fontIndex)
	{
		BitmapFont font = fonts[fontIndex];
		int lines = 1;
		int lineWidth = 0;
		short lineHeight = TileMap.lineHeight;
		int len = textLength(id);
		letterSpacing = 0;

		textWidths[id] = 0;
		// The flags byte holds fontIndex in its low bits, 64 when the string has '^', and 128 when
		// it is a single line.
		textFlags[id] = (byte)fontIndex;
		int i;
		for (i = 0; i < len; i++) {
			int next = textBytes[textOffsets[id] + i] & 255;
			switch (next) {
			case 94:
				// '^' is reserved as three '0' advances; a longer substituted number is wider than
				// the cached width.
				lineWidth += 3 * font.getCharAdvance(48);
				textFlags[id] |= 64;
				break;
			default:
				lineWidth += font.getCharAdvance(next);
				break;
			case 124:
				lines++;
				if (textWidths[id] < lineWidth) {
					textWidths[id] = (short)lineWidth;
				}
				lineWidth = 0;
				break;
			}
		}
		if (textWidths[id] < lineWidth) {
			textWidths[id] = (short)lineWidth;
		}
		textWidths[id]++;
		// Height counts one lineHeight per '|' plus one.
		textHeights[id] = (short)(lineHeight * lines);
		if (lines == 1) {
			textFlags[id] |= 128;
		}
	}

	/**
	 * Replace the character at {@code position} with {@code newChar}. If
	 * {@code newChar} is '\0' the character is deleted. If the string is not
	 * longer than {@code position}, it is padded with spaces up to
	 * {@code position} and {@code newChar} is appended there.
	 */
	public static void replaceChar(int stringIndex, int position, char newChar)
	{
		if (position < 0) {
			return;
		}
		int index = 0;
		short startOffset = textOffsets[stringIndex];
		short endOffset = textOffsets[stringIndex + 1];
		int length = textLength(stringIndex);
		if (length <= position) {
			if (newChar == '\0') {
				return;
			}
			// Past the end, the gap is filled with spaces, then the character, a new '|', and a 0
			// if the slot has room.
			for (index = length; index < position; index++) {
				textBytes[startOffset + index] = 32;
			}
			textBytes[startOffset + index++] = (byte)newChar;
			textBytes[startOffset + index++] = 124;
			if (startOffset + index < endOffset) {
				textBytes[startOffset + index] = 0;
			}
		}
		else if (newChar != '\0') {
			textBytes[startOffset + position] = (byte)newChar;
		}
		else {
			// Deleting shifts the rest of the slot left, terminator included, and zeroes the last
			// byte.
			for (index = startOffset + position; index < endOffset - 1; index++) {
				textBytes[index] = textBytes[index + 1];
			}
			textBytes[index] = 0;
		}
		textWidths[stringIndex] = -1;
	}

	// =========================================
	// draw stream
	// =========================================

	/** Allocate the 450-int bit-stream buffer and call initState(). */
	public static void initBits()
	{
		bitWords = new int[450];
		initState();
	}

	public static void beginWrite(int streamSlot)
	{
		// The 450-int buffer holds three slots of 150 words (4800 bits each), so streamSlot is 0
		// to 2.
		writeIndex = 150 * streamSlot;
		writeBit = 0;
		writeWord = 0;
	}

	public static void beginRead(int streamSlot)
	{
		readIndex = 150 * streamSlot;
		readBit = 0;
		// Preload the first word; readBits fetches each later word only when the cursor crosses
		// into it.
		readWord = bitWords[readIndex];
	}

	/** Pack the low {@code bitCount} bits of {@code packedValue} into the
	    stream at the current write cursor, flushing a full word when the
	    write crosses the 32-bit boundary. */
	public static void writeBits(int packedValue, int bitCount)
	{
		// bitCount must be 1 to 31. Java masks shift counts to five bits, so 1 << 32 is 1 and the
		// mask would be 0.
		int masked = packedValue & (1 << bitCount) - 1;
		int shifted = masked << writeBit;
		writeWord |= shifted;
		writeBit += bitCount;
		if (writeBit > 31) {
			bitWords[writeIndex] = writeWord;
			writeIndex++;
			writeBit -= 32;
			// The bits of masked that did not fit into the flushed word carry over as the low bits
			// of the next word. Example: writeBit 28 and bitCount 8 give writeBit 4 after the
			// flush; the low 4 bits went into bits 28-31, and masked >>> 4 starts the new word. A
			// partly filled word is kept only in writeWord until a later write fills it.
			writeWord = masked >>> bitCount - writeBit;
		}
	}

	/** Read the next {@code bitCount} bits from the stream as an
	    unsigned int at the current read cursor. */
	public static int readBits(int bitCount)
	{
		// The shift leaves only 32 - readBit real bits, so the mask cannot pull in bits from the
		// next word.
		int value = readWord >>> readBit & (1 << bitCount) - 1;
		readBit += bitCount;
		if (readBit > 31) {
			readIndex++;
			readBit -= 32;
			readWord = bitWords[readIndex];
			int highMask = (1 << readBit) - 1;
			int highBits = readWord & highMask;
			// After crossing a word, readBit is the number of bits still owed. They come from the
			// low end of the new word and sit above the bitCount - readBit bits already taken.
			// Example: readBit 28 and bitCount 8 take 4 bits from the old word and 4 from the new
			// one, shifted left by 4.
			value = highBits << bitCount - readBit | value;
		}
		return value;
	}

	// =========================================
	// draw record writers
	// =========================================

	/** Opcode 0x01: emit a sprite-draw record. */
	public static void writeDrawOp(boolean screenSpace, int sprite, int x, int y)
	{
		writeBits(1, 4);
		writeBits(screenSpace ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		// Field widths and order must match the reader in runDrawScript: 4+1+12+12+16 bits.
		writeBits(sprite, 16);
	}

	/** Opcodes 0x02-0x04: emit a text-draw record. */
	public static void writeTextOp(boolean screenSpace, int textOp, int x, int y, int justify,
									int corner, int stringIndex, int arg)
	{
		writeBits(textOp, 4);
		writeBits(screenSpace ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		writeBits(justify, 2);
		writeBits(corner, 2);
		// The font field is always written as 0, so text records from this writer draw with
		// fonts[0].
		writeBits(0, 4);
		writeBits(stringIndex, 16);
		// readBits returns these 31 bits unsigned, so only arg values 0 to 2^31-1 read back
		// unchanged.
		writeBits(arg, 31);
	}

	/** Opcode 0x0A: emit a sprite-image blit record. */
	public static void writeSpriteOp(boolean screenSpace, int spriteType, int x, int y)
	{
		writeBits(10, 4);
		writeBits(screenSpace ? 1 : 0, 1);
		writeBits(x, 12);
		writeBits(y, 12);
		writeBits(spriteType, 6);
	}

	/** Walk the draw stream from the read cursor until an opcode 0 end
	    marker, dispatching each record to the matching renderer (sprite,
	    text variants, rect fills, sprite image blit). */
	public static void runDrawScript(Graphics graphics, SpriteSet spriteSet)
	{
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;
		int hAlign = 0;
		int vAlign = 0;
		int fontIndex = 0;
		int stringIndex = 0;
		int argValue = 0;
		int r = 0;
		int g = 0;
		int b = 0;

		while (true) {
			int opcode = readBits(4);
			if (opcode == 0) {
				return;
			}
			// Opcodes 1 to 10 share a header of a 1-bit screen-space flag and two 12-bit
			// coordinates. Opcodes 11 to 15 consume only their 4 opcode bits.
			if (opcode <= 10) {
				SpriteSet.screenSpace = readBits(1) != 0;
				x = readBits(12);
				y = readBits(12);
				// sign-extend the 12-bit coordinates
				x = x << 32 - 12 >> 32 - 12;
				y = y << 32 - 12 >> 32 - 12;
				switch (opcode) {
				case 1:
					int spriteId = readBits(16);
					spriteSet.drawSprite(graphics, spriteId, x, y);
					break;
				case 2:
				case 3:
				case 4:
					hAlign = readBits(2);
					vAlign = readBits(2);
					fontIndex = readBits(4);
					stringIndex = readBits(16);
					argValue = readBits(31);
					switch (opcode) {
					case 2:
						drawText(graphics, fontIndex, x, y, hAlign, vAlign, stringIndex, -999999);
						break;
					case 3:
						drawText(graphics, fontIndex, x, y, hAlign, vAlign, stringIndex, argValue);
						break;
					case 4:
						// The 16-bit string field is reused: the low 4 bits are the field width
						// and the rest is the fill mode. Example: 0x15 gives width 5 with '0'
						// fill, so 42 draws as 00042.
						drawNumber(graphics, fontIndex, x, y, hAlign, vAlign, argValue, stringIndex & 15, stringIndex >> 4);
					}
					break;
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
					// Width and height are read for all of 5 to 9 so the cursor stays aligned with
					// the record; only 5 and 6 draw.
					width = readBits(11);
					height = readBits(11);
					switch (opcode) {
					case 5:
					case 6:
						r = readBits(8);
						g = readBits(8);
						b = readBits(8);
						// Earlier tile and text draws on this Graphics can leave a narrowed clip.
						graphics.setClip(0, 0, screenWidth, screenHeight);
						graphics.setColor(r, g, b);
						// Opcode 6 fills the rectangle; 5 draws its outline.
						if (opcode == 6) {
							graphics.fillRect(x, y, width, height);
						}
						else {
							graphics.drawRect(x, y, width, height);
						}
					}
					break;
				case 10:
					int type = readBits(6);
					if (ScriptObject.spriteImages != null) {
						graphics.setClip(x, y, ScriptObject.spriteImages[type].getWidth(),
								ScriptObject.spriteImages[type].getHeight());
						graphics.drawImage(ScriptObject.spriteImages[type], x, y, 0);
					}
				}
			}
		}
	}

	/** Called by initBits(); does nothing. */
	public static void initState()
	{
	}
}
