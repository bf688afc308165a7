/*
 * Runs the game's objects as small bytecode programs that all share one loaded script block,
 * scriptdata, each object keeping its own code position, registers and 60 local variables. Per
 * frame, updateObjects walks drawList, culls objects outside an enlarged view, runs each visible
 * object's runScript until it yields or ends, then bubble-sorts the list by depth. Scripts do not
 * draw directly: they record sprite, text and image operations into TileMap's op buffers, and
 * renderObjects later swaps buffer positions and replays the last finished buffer. layoutLevel
 * reloads only the assets whose names hash differently from currentSet, then loads the script
 * block and restarts the object list. initGame must run once before any frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.AppManager;

public class ScriptObject extends TileMap {

    /**
     * Allocated by extended command 148, released by 149, filled one slot at a time by 150 at
     * imageindex, and drawn by 153.
     */
    public static Image[] spriteImages = null;
    /**
     * Chosen by extended command 154; selects the spriteImages slot for both loading (150) and
     * drawing (153).
     */
    public static int imageindex;
    /**
     * Last decoded command number, or extended command number after a 31 prefix; the crash report
     * and setSprite's error message print it.
     */
    private static short command;
    /**
     * Holds only the two guard bits (0x40, 0x80 or 0xC0) once runScript masks the instruction
     * byte.
     */
    private static short instruction;
    /**
     * Set from bit 5 of each instruction; when true, readArgByte and readArgShort treat the
     * operand as a variable index instead of a literal.
     */
    private static boolean argsAreVariables;
    /**
     * One block for every object, so extended command 16 writing into it changes what all objects
     * later read or run.
     */
    public static byte[] scriptdata;
    /**
     * High-water count of object slots handed out; spawnObject reuses null slots below it and
     * refuses to grow it past 99.
     */
    public static int objectcounter;
    /**
     * Index 0 is the object that runs from code position 0; objects at other indices come only
     * from spawnObject.
     */
    public static ScriptObject[] objects;
    /**
     * Count of drawList entries in use; scheduleObject grows it, and resetObjectList puts it back
     * to 1.
     */
    public static int drawListLength;
    /**
     * Draw list: 0 and up are object indices, negative values are ~slot into standaloneSprites, and
     * -9999 is skipped.
     */
    public static short[] drawList;
    /**
     * Per-frame sort budget; updateObjects zeroes it, and extended commands 6 and 79 raise it.
     */
    public static short sortPasses;
    /**
     * Sprite offsets and sizes for setSprite come from here, and renderObjects passes it to the op
     * replay.
     */
    public static SpriteSet sprites;
    /**
     * Pool of 50 standalone sprites made by extended command 139; drawList refers to slot k as ~k.
     */
    public static BoundedSprite[] standaloneSprites;
    /**
     * High-water count of standalone sprite slots used, capped at 50 by command 139.
     */
    public static int spritecounter;
    /**
     * Reloaded through TileMap.loadText by extended command 138, and again whenever layoutLevel
     * loads a new object set while fonts exist.
     */
    public static String xTextFileName = "text.txt";
    /**
     * Names below are set by extended commands 4, 3, 8, 78, 90, 64 and 63 in that order;
     * layoutLevel reads them, and "*" stands for none.
     */
    public static String xTileSheetName;
    public static String xOverlayName;
    public static String xObjectName;
    public static String xBackgroundName;
    public static String xMapName;
    public static String xForegroundName;
    public static String xForegroundOverlayName;
    /**
     * Hashes of loaded assets by kind; see layoutLevel.
     */
    public static int[] currentSet;
    /**
     * Cell size in pixels for the fixed-point conversions and cell bookkeeping; starts at the tile
     * size and extended command 19 changes it per object.
     */
    public short scriptWidth;
    public short scriptHeight;
    /**
     * currentPos, oldPos and newPos are three distinct op-buffer positions; updateObjects swaps
     * currentPos with oldPos and begins writing at oldPos, and renderObjects swaps newPos with
     * currentPos and reads newPos.
     */
    public static int currentPos;
    public static int oldPos;
    public static int newPos;
    /**
     * Version bytes from the first two bytes of the script resource, stored by loadScripts.
     */
    public static byte scriptversion;
    public static byte scriptsubversion;
    /**
     * The version byte of the last object set; SpriteSet.load stores it.
     */
    public static short objectSetVersion;
    /**
     * Slots 0..59 are script variables 0..59, and slots 60..67 are variables 120..127; see getVar.
     */
    public static int[] globalVar = new int[68];
    /**
     * Persistent game state saved by saveProgress and restored by loadSaveData; extended commands
     * 40 and 41 use it as 2-byte little-endian slots.
     */
    public static byte[] savestate = new byte[5000];
    public static Random random = new Random();
    /**
     * Set by commands that move the camera or change tiles; updateObjects then asks TileMap to
     * refresh the visible tiles.
     */
    private static boolean redrawtiles;
    /**
     * Persistent text range set by extended command 54: units persistentTextOffset up to
     * persistentTextOffset + persistentTextCount - 1 are saved beside savestate.
     */
    private static int persistentTextOffset = 0;
    private static int persistentTextCount = 0;
    public static short lastMap;
    /**
     * When set, the next updateObjects pass frees this object's slot instead of running it.
     */
    public boolean removed;
    /**
     * Offset into scriptdata of this object's next instruction byte, kept across frames so a
     * yielding command resumes where it stopped.
     */
    public short codePosition;
    /**
     * Single-level return address for commands 15, 16, 17 and 20; -1 means no call is pending, and
     * command 21 then ends the object.
     */
    private short returnAddress;
    /**
     * Marked by command 13 and jumped back to by command 14.
     */
    private short loopStart;
    /**
     * Result register set by compares, arithmetic and queries, and tested by the guard bits of
     * every instruction.
     */
    private int accumulator;
    /**
     * Offset from animStart of the first sprite of the current animation frame, advanced by layers
     * at a time in runAnimation.
     */
    private short imageIterator;
    /**
     * Calls left before runAnimation advances to the next frame.
     */
    private byte animCountdown;
    /**
     * 1 when the last updateVisibility call found the object on screen; extended command 81 reads
     * it.
     */
    private byte wasVisible;
    /**
     * 0 means world coordinates with map collision; other values place the object on a
     * screen-anchored grid chosen by extended command 19.
     */
    private byte gridMode;
    /**
     * -1 runs the script regardless of the view, -2 culls against the box from extended command
     * 80, 0 culls against the sprite box, and positive values widen that box by tiles.
     */
    public byte cullMode;
    /**
     * First sprite of the animation last run; a different start restarts the animation from its
     * first frame.
     */
    private short animStart;
    private short jumpTarget;
    /**
     * Sprite whose box is in buffX1..buffY2; -1 means no box has been built yet.
     */
    private short spriteID;
    /**
     * Pixel position, always preciseX >> 7 and preciseY >> 7 after moveBy.
     */
    public short buffX;
    public short buffY;
    /**
     * Sort depth added to buffY when ordering the draw list; spawn commands set it to 0 or depth *
     * 1000.
     */
    public int buffD;
    /**
     * Bounding box in pixels of the current sprite, animation or text, used for culling, overlap
     * tests and command 7 probes.
     */
    public short buffX1;
    public short buffX2;
    public short buffY1;
    public short buffY2;
    /**
     * Draw position after updateVisibility: view-relative in grid mode 0, screen position plus
     * grid offset otherwise.
     */
    private short buffXF;
    private short buffYF;
    /**
     * Fixed-point position with 7 fractional bits, so 2048 is 16 pixels.
     */
    public int preciseX;
    public int preciseY;
    /**
     * buffY at the last flat-ground snap, letting snapToGround skip repeating the same correction;
     * -1 forces the next one.
     */
    private short lastSnapY;
    /**
     * Flag byte of the current cell (groundBlock1) and of the cell below when the object stands on
     * its bottom pixel row (groundBlock2); updateTile fills both.
     */
    private short groundBlock2;
    private short groundBlock1;
    /**
     * Pixel offset within the current cell, kept in 0..cell size - 1 by moveBy, which carries
     * overflow into rawX and rawY.
     */
    private short subTileX;
    private short subTileY;
    /**
     * Current cell column and row in map cells.
     */
    private short rawX;
    private short rawY;
    /**
     * Variables 60..119 of this object's script; other objects reach them through indices 128 and
     * up.
     */
    private int[] localVar = new int[60];
    /**
     * Index of the object addressed by variables 128 and up and by extended commands 95 and 96; -1
     * when none.
     */
    private short other;
    /**
     * Object index checked by extended command 68; spawnObject sets it to the spawner's objectID,
     * and extended command 76 sets it from a variable.
     */
    private short objID;
    /**
     * This object's own slot in objects.
     */
    public short objectID;
    /**
     * Culling box, copied from the sprite box each frame unless cullMode is -2.
     */
    private short xOld1;
    private short xOld2;
    private short yOld1;
    private short yOld2;
    /**
     * Pixel offset that centers a screen grid on the display; zero in grid mode 0.
     */
    private short screenOffsetX;
    private short screenOffsetY;
    // number of argument bytes to skip for each command when its condition fails
    public static final byte[] argumentSizes = {0, 1, 0, 1, 1, 4, 2, 4, 1, 3, 2, 1, 0, 0, 0, 3, 3, 3, 2, 5, 2, 0, 1, 1, 2, 2, 2,
            2, 2, 2, 3};
    // the same for each extended command after its own byte: -1 is a zero-terminated string, and
    // commands past the table have none
    public static final byte[] extendedArgumentSizes = {1, 2, 1, -1, -1, 0, 3, 0, -1, 1, 0, 1, 1, 1, 0, 4, 4, 1, 1,
            1, 3, 4, 5, 2, 0, 1, 1, 0, 0, 0, 0, 0, 1, 1, -1, 0, 0, 0, 0, 0, 2, 2, 2, 2, 0, 1, 1, 3, 0, 0, 2, 2,
            0, 1, 2, 0, 3, 3, 0, 0, 0, 0, 0, -1, -1, 2, 0, 0, 1, 4, 4, 4, 2, 2, 2, 2, 1, 2, -1, 1, 4, 0, 0, 1,
            0, 1, 1, 2, 2, 4, -1, 1, 0, 2, 3, 1, 1, 1, 4, 2, 1, 0, 0, 0, 3, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 5, 0, 0, -1, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0,
            -1, 0, 0, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1};

    /**
     * Makes a placeholder object, loads script 0, builds a fresh object list, marks every asset
     * kind as not loaded with -1 and runs one frame.
     */
    public static boolean initGame(String name) {
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        loadScripts(0, 0);
        viewX = 0;
        viewY = 0;
        resetObjectList();
        // Eight hash slots, all -1, so the first layoutLevel counts every asset as changed,
        // scripts included even for id 0.
        currentSet = new int[8];
        for (int i = 0; i < 8; i++) {
            currentSet[i] = -1;
        }
        TileMap.initBits();
        // The three buffer positions must start distinct so the writer and reader never share one.
        currentPos = 0;
        oldPos = 1;
        newPos = 2;
        // The first frame runs object 0 from the start of script 0.
        updateObjects();
        GameScreen.initialized = true;
        return true;
    }

    /**
     * The resource starts with two version bytes and a table of 3-byte little-endian offsets, one
     * per script, counted from just after the version bytes. With scriptId 2 and offset 300: skip
     * 6 bytes, read 3 (9 used), skip 300 - 3 - 6 = 291, landing 300 bytes in. A 16-bit length and
     * one skipped byte then precede the script bytes.
     */
    public static boolean loadScripts(int scriptId, int reserved) {
        System.gc();
        System.gc();
        System.gc();
        InputStream stream = TileMap.openResource("/allscripts1.bin");
        // A missing resource logs the id and returns false with scriptdata unchanged.
        if (stream == null) {
            System.err.println("Unable to load scripts. Script ID is " + scriptId);
            System.err.flush();
            return false;
        }
        try {
            scriptversion = (byte) stream.read();
            scriptsubversion = (byte) stream.read();
            DataInputStream data = new DataInputStream(stream);
            // Skips the table entries of the scripts before this one.
            AppManager.discardBytes(data, scriptId * 3);
            AppManager.discardBytes(data, ((byte) stream.read() & 0xff | ((byte) stream.read() & 0xff) << 8
                    | ((byte) stream.read() & 0xff) << 16) - 3 - scriptId * 3);
            // The script block length; scriptdata is sized exactly to it.
            int length = TileMap.readShort(stream);
            AppManager.discardBytes(data, 1);
            scriptdata = new byte[length];
            TileMap.readBytes(stream, scriptdata, 0, length);
            stream.close();
        } catch (IOException e1) {
            System.err.println("reading script data failed.");
            System.err.flush();
            e1.printStackTrace();
            return false;
        }
        System.gc();
        System.gc();
        System.gc();
        return true;
    }

    /**
     * Slot 0 gets a new object at code position 0 and becomes the only draw entry; 100 object
     * slots and 50 sprite slots fit the 150-entry draw list.
     */
    public static void resetObjectList() {
        spritecounter = 0;
        standaloneSprites = new BoundedSprite[50];
        drawList = new short[150];
        drawListLength = 1;
        objectcounter = 1;
        objects = new ScriptObject[100];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        drawList[0] = 0;
    }

    /**
     * Runs from inside a script through extended command 2, and throws away every object, the
     * caller included. Each asset kind is reloaded only when its name's hash differs from its
     * currentSet slot: 0 tile sheet, 1 overlay, 2 object set, 5 foreground, 6 foreground palette,
     * 7 script id. Because updateObjects rereads drawList and drawListLength, its loop stops after
     * the call returns, since the new list holds just one entry.
     */
    public void layoutLevel(int scriptId, int caller) {
        scrollLocked = false;
        GameScreen.loadState = 2;
        // Drops the live objects first so their memory can be reclaimed before new images load.
        objectcounter = 0;
        objects = new ScriptObject[1];
        objects[0] = new ScriptObject((short) 0, (short) 0);
        drawList = null;
        TileMap.backBuffer = null;
        TileMap.backGraphics = null;
        System.gc();
        System.gc();
        if (xObjectName != null) {
            int hashCode = xObjectName.hashCode();
            // The object set reloads only for a new name; the second SpriteSet argument is false
            // here, since this branch runs only on a mismatch.
            if (hashCode != currentSet[2]) {
                sprites = null;
                System.gc();
                sprites = new SpriteSet(xObjectName, hashCode == currentSet[2]);
                // Text is reloaded with a new object set when fonts are present.
                if (fonts != null && fonts.length > 0) {
                    TileMap.loadText(xTextFileName);
                }
                currentSet[2] = hashCode;
            }
        }
        if (hasOverlay) {
            int hashCode = xForegroundName.hashCode();
            int paletteHash = -1;
            // "*" or null means no palette, recorded as hash -1.
            if (xForegroundOverlayName != null && !xForegroundOverlayName.equals("*")) {
                paletteHash = xForegroundOverlayName.hashCode();
            }
            // Foreground sheet reloads when either the sheet or its palette name changed; with
            // useForegroundPalette off, no palette image is passed.
            if (hashCode != currentSet[5] || paletteHash != currentSet[6]) {
                overlaySheet = loadImage("/" + xForegroundName + ".png",
                        useForegroundPalette ? "/" + xForegroundOverlayName + ".png" : null);
                if (overlaySheet == null) {
                    System.err.println("Failed to load botlay set. Maybe inking failed? Check palettes!");
                    System.err.flush();
                }
            }
            // Hashes are stored even when loading failed, so the same names are not retried on the
            // next layout.
            currentSet[5] = hashCode;
            currentSet[6] = paletteHash;
            // Loads the map named xMapName with the mode argument 1, against the 0 used for the
            // main map below.
            loadLevel(xMapName, 1, 0);
        } else {
            overlaySheet = null;
            currentSet[5] = -1;
            currentSet[6] = -1;
        }
        int tileSheetHash = -1;
        int overlayHash = -1;
        String mapName;
        // A background name other than "*" chooses the map; otherwise the map shares the tile
        // sheet's name.
        if (xBackgroundName != null && !xBackgroundName.equals("*")) {
            mapName = xBackgroundName;
        } else {
            mapName = xTileSheetName;
        }
        // No tile sheet (null or "*") locks scrolling and leaves the hash at -1.
        if (xTileSheetName != null && !xTileSheetName.equals("*")) {
            tileSheetHash = xTileSheetName.hashCode();
            scrollLocked = false;
        } else {
            scrollLocked = true;
        }
        if (xOverlayName != null) {
            overlayHash = xOverlayName.hashCode();
        }
        boolean tileSheetChanged = false;
        // On a changed tile sheet the old image is released before loading the new one, and
        // tileSheetChanged forces the overlay to reload against it.
        if (tileSheetHash != currentSet[0]) {
            altTileSheet = null;
            System.gc();
            if (!scrollLocked) {
                altTileSheet = loadImage("/" + xTileSheetName + ".png", null);
                if (altTileSheet == null) {
                    System.err.println("Failed to load tileset " + xTileSheetName);
                    System.err.flush();
                }
            }
            currentSet[0] = tileSheetHash;
            tileSheetChanged = true;
        }
        // The camera tracks the view's center. A 176-pixel screen gives anchorX 88 and originX
        // 11264, and viewX = (cameraX - originX) >> 7.
        anchorX = screenWidth >> 1;
        anchorY = screenHeight >> 1;
        originX = anchorX << 7;
        originY = anchorY << 7;
        // A loaded map sets tile size and map size; sheet column counts derive from that tile
        // width, e.g. a 256-pixel sheet with 16-pixel tiles has 16 columns.
        if (!scrollLocked) {
            if (loadLevel(mapName, 0, 0)) {
                computeLayout();
                altSheetCols = altTileSheet.getWidth() / tileWidth;
                if (hasOverlay) {
                    overlayCols = overlaySheet.getWidth() / tileWidth;
                }
            }
        } else {
            // Without a tile sheet a fixed 100 by 100 grid of 16-pixel cells is used so positions
            // and culling still work.
            tileWidth = 16;
            tileHeight = 16;
            mapCols = 100;
            mapRows = 100;
            computeLayout();
        }
        // The overlay sheet is colored using the tile sheet image as its palette, and reloads when
        // either changes.
        if (xOverlayName != null && !xOverlayName.equals("*")) {
            if (overlayHash != currentSet[1] || tileSheetChanged) {
                String palette = null;
                if (xTileSheetName != null && !xTileSheetName.equals("*")) {
                    palette = "/" + xTileSheetName + ".png";
                }
                tileSheet = loadImage("/" + xOverlayName + ".png", palette);
                sheetCols = tileSheet.getWidth() / tileWidth;
                // altSheetStart is the tile count of the overlay sheet: 128 by 64 pixels with
                // 16-pixel tiles gives 8 * 64 / 16 = 32.
                altSheetStart = sheetCols * tileSheet.getHeight() / tileHeight;
            }
        } else {
            sheetCols = 0;
            altSheetStart = 0;
        }
        currentSet[1] = overlayHash;
        // A sheet 1 pixel wide counts as no sheet.
        if (altTileSheet != null && altTileSheet.getWidth() == 1) {
            altTileSheet = null;
        }
        // Scripts reload only on a new id; on failure the method returns before resetObjectList,
        // leaving only the placeholder object.
        if (scriptId != currentSet[7]) {
            if (!loadScripts(scriptId, 0)) {
                System.err.println("Loading scripts failed.");
                System.err.flush();
                return;
            }
            currentSet[7] = scriptId;
        }
        // Back buffers exist only for scrolling maps.
        if (!scrollLocked) {
            TileMap.initBuffers();
        } else {
            backGraphics = null;
            TileMap.backGraphics = null;
            TileMap.backBuffer = null;
        }
        resetObjectList();
        // The new object 0 always runs its script, wherever the view is.
        objects[0].cullMode = -1;
        // Nothing is visible until a script places the camera with extended command 65 or 82.
        cameraActive = false;
        spritesVisible = false;
        // A following layoutLevel without a new extended command 4 sees null here and locks
        // scrolling.
        xTileSheetName = null;
    }

    /**
     * Cell size starts at the current tile size; -1 for other and returnAddress means no partner
     * object and no pending call.
     */
    public ScriptObject(short codePosition, short objectID) {
        this.codePosition = codePosition;
        scriptWidth = (short) tileWidth;
        scriptHeight = (short) tileHeight;
        other = -1;
        returnAddress = -1;
        this.objectID = objectID;
    }

    /**
     * Runs one frame: each draw entry is either an object, run until it yields, or a standalone
     * sprite, drawn if visible. Then the list is partly bubble-sorted, tiles are refreshed if a
     * command asked, and the op buffers rotate for renderObjects.
     */
    public static void updateObjects() {
        short first = 0;
        short second = 0;
        TileMap.initState();
        sortPasses = 0;
        redrawtiles = false;
        // Timer tests in command 17 compare against this frame counter.
        GameScreen.frameCount++;
        // drawList and drawListLength are reread each step, so entries scheduled by scripts during
        // this loop run in the same frame.
        for (int i = 0; i < drawListLength; i++) {
            short id = drawList[i];
            if (id != -9999) {
                if (id >= 0) {
                    if (objects[id] != null) {
                        // A slot freed here can be reused by spawnObject, and scheduleObject can
                        // reuse its draw entry.
                        if (objects[id].removed) {
                            objects[id] = null;
                        } else {
                            byte cullMode = objects[id].cullMode;
                            // Culling applies only once the object has a position and a sprite.
                            // spawnObject sets buffX to -1 until the object is placed. A
                            // cullMode of -1 always runs the script, and -2 keeps the box set
                            // by extended command 80 instead of the sprite bounds.
                            if (cullMode != -1 && objects[id].buffX != -1 && objects[id].spriteID != -1) {
                                // With -2 the box from extended command 80 stays in xOld1..yOld2.
                                if (cullMode != -2) {
                                    objects[id].xOld1 = objects[id].buffX1;
                                    objects[id].xOld2 = objects[id].buffX2;
                                    objects[id].yOld1 = objects[id].buffY1;
                                    objects[id].yOld2 = objects[id].buffY2;
                                }
                                int marginY = 0;
                                int marginX = 0;
                                // A positive cullMode widens the box by that many tiles. For
                                // example, 2 with 16-pixel tiles keeps the script running up to 32
                                // pixels off screen.
                                if (objects[id].cullMode > 0) {
                                    marginX = cullMode * tileWidth;
                                    marginY = cullMode * tileHeight;
                                }
                                // skip objects outside the enlarged view
                                if (objects[id].xOld2 < viewX - marginX
                                        || objects[id].xOld1 > viewX + screenWidth + marginX
                                        || objects[id].yOld1 > viewY + screenHeight + marginY
                                        || objects[id].yOld2 < viewY - marginY) {
                                    continue;
                                }
                            }
                            // A true result means the script ended or failed, so the slot is
                            // freed.
                            if (objects[id].runScript(id)) {
                                objects[id] = null;
                            }
                        }
                    }
                } else {
                    // Negative ids encode sprite slots as ~slot: -1 is slot 0, -3 is slot 2.
                    int spriteIndex = ~id;
                    if (standaloneSprites[spriteIndex] != null) {
                        spritesVisible = true;
                        standaloneSprites[spriteIndex].drawIfVisible();
                    }
                }
            }
        }
        // sortPasses caps the sort passes for this frame, and anything over 99 becomes 9999 so
        // the list sorts fully. It is reset to 0 at the start of each frame, so no sorting happens
        // unless a command raises it.
        if (sortPasses > 99) {
            sortPasses = 9999;
        }
        boolean sorted = false;
        // bubble sort the draw list by depth plus y, skipping empty slots
        for (int pass = 0; pass < sortPasses && !sorted; pass++) {
            sorted = true;
            int last = drawListLength - 1;
            // Empty entries are stepped over on both sides of a comparison, and i advances with
            // each one. The key is buffD + buffY for objects and depth + posY for sprites, and
            // smaller keys move toward the front.
            for (int i = 0; i < last; i++) {
                // Null entries before the first operand are stepped over, and i advances with them
                // so the outer loop does not revisit them.
                int firstIndex = i;
                boolean skipped;
                do {
                    skipped = false;
                    if (firstIndex > last) {
                        break;
                    }
                    first = drawList[firstIndex];
                    if (first >= 0) {
                        if (objects[first] == null) {
                            skipped = true;
                            firstIndex++;
                            i++;
                        }
                    } else if (standaloneSprites[~first] == null) {
                        skipped = true;
                        firstIndex++;
                        i++;
                    }
                } while (skipped);
                // No live entry remains for a first operand, so this pass ends.
                if (firstIndex > last) {
                    break;
                }
                // The second operand is the next live entry after the first, skipping nulls the
                // same way.
                int secondIndex = firstIndex + 1;
                do {
                    skipped = false;
                    if (secondIndex > last) {
                        break;
                    }
                    second = drawList[secondIndex];
                    if (second >= 0) {
                        if (objects[second] == null) {
                            skipped = true;
                            secondIndex++;
                            i++;
                        }
                    } else if (standaloneSprites[~second] == null) {
                        skipped = true;
                        secondIndex++;
                        i++;
                    }
                } while (skipped);
                // No live entry after the first, so this pass ends.
                if (secondIndex > last) {
                    break;
                }
                int firstDepth;
                if (first >= 0) {
                    firstDepth = objects[first].buffD + objects[first].buffY;
                } else {
                    firstDepth = standaloneSprites[~first].depth + standaloneSprites[~first].posY;
                }
                int secondDepth;
                if (second >= 0) {
                    secondDepth = objects[second].buffD + objects[second].buffY;
                } else {
                    secondDepth = standaloneSprites[~second].depth + standaloneSprites[~second].posY;
                }
                // Only a strictly greater key swaps, so entries with equal keys keep their order.
                if (firstDepth > secondDepth) {
                    drawList[firstIndex] = second;
                    drawList[secondIndex] = first;
                    sorted = false;
                }
            }
        }
        // Locked maps have no back buffer to refresh.
        if (!scrollLocked && redrawtiles) {
            TileMap.updateVisibleTiles();
        }
        // The finished buffer becomes currentPos, which renderObjects picks up next; writing
        // continues at the buffer renderObjects last released.
        int swap = currentPos;
        currentPos = oldPos;
        oldPos = swap;
        TileMap.writeBits(0, 31);
        TileMap.writeBits(0, 31);
        TileMap.beginWrite(oldPos);
    }

    /**
     * Reads bytes up to a zero terminator, one char per byte, and leaves codePosition just past
     * the terminator; a leading 0 gives an empty string.
     */
    public String readString() {
        StringBuffer buffer = new StringBuffer();
        while (scriptdata[codePosition] != 0) {
            buffer.append((char) scriptdata[codePosition++]);
        }
        codePosition++;
        return buffer.toString();
    }

    /**
     * Operand is a signed literal byte, or a variable index when bit 5 of the instruction was set.
     */
    private int readArgByte() {
        byte value = scriptdata[codePosition++];
        if (argsAreVariables) {
            return getVar(value);
        }
        return value;
    }

    /**
     * Little-endian signed: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF gives -1; with
     * argsAreVariables it becomes a variable index.
     */
    private int readArgShort() {
        int value = scriptdata[codePosition + 1] << 8 | scriptdata[codePosition] & 0xff;
        codePosition += 2;
        if (argsAreVariables) {
            return getVar(value);
        }
        return value;
    }

    /**
     * Same byte order as readArgShort but never a variable lookup, so jump targets are always
     * literal.
     */
    private short readAddress() {
        int value = scriptdata[codePosition + 1] << 8 | scriptdata[codePosition] & 0xff;
        codePosition += 2;
        return (short) value;
    }

    /**
     * Maps a byte index, taken as 0..255: 0..59 global, 60..119 own locals, 120..127 globals
     * 60..67, 128 and up the locals of objects[other]. E.g. variable 130 is local 2 of the object
     * in other. A -1 or empty other, or an index past its 60 locals, lands in the catch and yields
     * 0.
     */
    private int getVar(int var) {
        int index = var & 0xff;
        if (index < 60) {
            return globalVar[index];
        }
        if (index < 120) {
            return localVar[index - 60];
        }
        if (index < 128) {
            return globalVar[index - 120 + 60];
        }
        try {
            return objects[other].localVar[index - 128];
        } catch (Exception e1) {
            System.err.println("getVar: invalid other " + index + " Code index=" + Integer.toHexString(codePosition));
            System.err.flush();
            e1.printStackTrace();
            return 0;
        }
    }

    /**
     * Uses the same index map as getVar; a failed write to another object is reported and dropped.
     */
    private void setVar(int var, int value) {
        int index = var & 0xff;
        if (index < 60) {
            if (!(index < globalVar.length && index >= 0)) {
                System.err.println("error: global var array length is " + globalVar.length + " access at " + index);
                System.err.flush();
            }
            globalVar[index] = value;
            return;
        }
        if (index < 120) {
            if (!(index - 60 < localVar.length && index - 60 >= 0)) {
                System.err.println("error: dynamic var array length is " + localVar.length + " access at " + (index - 60));
                System.err.flush();
            }
            localVar[index - 60] = value;
            return;
        }
        if (index < 128) {
            if (!(index - 120 + 60 < globalVar.length && index >= 0)) {
                System.err.println("error: temp var array out of bounds");
                System.err.flush();
            }
            globalVar[index - 120 + 60] = value;
            return;
        }
        try {
            objects[other].localVar[index - 128] = value;
        } catch (Exception e1) {
            System.err.println("setVar: invalid other");
            System.err.flush();
            e1.printStackTrace();
        }
    }

    /**
     * Map tile index under the object: grid mode 0 uses its cell; screen grids convert its screen
     * position through the view, e.g. viewX 32, buffX 10, offset 6 and 16-pixel tiles give column
     * 48 / 16 = 3.
     */
    private int getPosition() {
        int position;
        if (gridMode == 0) {
            position = rawX + rawY * mapCols;
        } else {
            position = (viewX + buffX + screenOffsetX) / tileWidth
                    + (viewY + buffY + screenOffsetY) / tileHeight * mapCols;
        }
        return position;
    }

    /**
     * Converts script units, 1/64 of a cell, to fixed point: 32 units with 16-pixel cells gives
     * 1024, which is 8 pixels after >> 7.
     */
    public int toFixedX(int value) {
        return value * scriptWidth << 1;
    }

    public int toFixedY(int value) {
        return value * scriptHeight << 1;
    }

    /**
     * Inverse of toFixedY, in 1/64 cell units.
     */
    public int fromFixedY(int value) {
        return (value >> 1) / scriptHeight;
    }

    /**
     * Inverse of toFixedX. With 16-pixel cells, pixel 32 (fixed 4096) gives 128 units, which is two
     * cells. Division truncates toward zero.
     */
    public int fromFixedX(int value) {
        return (value >> 1) / scriptWidth;
    }

    /**
     * Takes pixel coordinates. Outside the map, a point just left or right of it included, it
     * returns 64, and values of 64 or more block command 107 and the line searches, so the map
     * edge acts as a wall.
     */
    public int getLocalMapblock(int x, int y) {
        int index = x / scriptWidth + y / scriptHeight * mapCols;
        // The column test keeps a point past the right edge from wrapping into the next row: with
        // 10 columns and 16-pixel cells, x = 165 would otherwise read row y + 1, column 0.
        if (index < mapCells && index >= 0 && x >= 0 && y >= 0 && x / scriptWidth < mapCols) {
            return flagBytes[index];
        }
        return 64;
    }

    /**
     * The box is rebuilt only when the sprite changes; otherwise it follows movement through
     * moveBy. initPosition, command 89 and relativePos set spriteID to -1 to force a rebuild.
     */
    private void setSprite(short sprite) {
        if (spriteID == sprite) {
            return;
        }
        spriteID = sprite;
        // A negative sprite is reported but the box is still built from it.
        if (sprite < 0) {
            System.err.println("Negative value at setSprite (value: " + sprite + ") in Command: " + command + "\n"
                    + "at ObjectID: " + objectID + " (xTile: " + rawX + " ; yTile: " + rawY);
            System.err.flush();
        }
        // Box is the position plus the sprite's offsets, then the sprite's width and height.
        buffX1 = (short) (buffX + sprites.getXOffset(spriteID));
        buffY1 = (short) (buffY + sprites.getYOffset(spriteID));
        buffX2 = (short) (buffX1 + sprites.getWidth(spriteID));
        buffY2 = (short) (buffY1 + sprites.getHeight(spriteID));
    }

    /**
     * wasVisible stores the result for extended command 81. Mode 0 culls against the view in world
     * pixels, while screen-anchored modes always count as visible. Nothing is visible until
     * command 65 or 82 sets cameraActive.
     */
    private boolean updateVisibility() {
        wasVisible = 0;
        if (!cameraActive) {
            return false;
        }
        if (gridMode == 0) {
            // World position made view-relative for drawing.
            buffXF = (short) (buffX - viewX);
            buffYF = (short) (buffY - viewY);
            // Off screen when the box lies entirely outside the view on any side.
            if (buffX1 > viewX + screenWidth) {
                return false;
            }
            if (buffY1 > viewY + screenHeight) {
                return false;
            }
            if (buffX2 < viewX) {
                return false;
            }
            if (buffY2 < viewY) {
                return false;
            }
        } else {
            // Screen-anchored modes draw at the grid position plus the centering offset.
            buffXF = (short) (buffX + screenOffsetX);
            buffYF = (short) (buffY + screenOffsetY);
        }
        wasVisible = 1;
        return true;
    }

    /**
     * Records a sprite op for replay by renderObjects instead of drawing now, and only when
     * updateVisibility passes.
     */
    private void drawSprite() {
        if (!updateVisibility()) {
            return;
        }
        if (spriteID < 0) {
            System.err.println("Negative value " + Integer.toString(spriteID) + " at bufferSprite");
            System.err.flush();
        }
        TileMap.writeDrawOp(gridMode != 0, spriteID, buffXF, buffYF);
        spritesVisible = true;
    }

    /**
     * The box starts as the point buffX, buffY; only type 3 widens it by the text's measured size,
     * so other types cull as a point. The op is recorded only when visible.
     */
    private void drawTextUnit(int type, int alignX, int alignY, int unit, int color) {
        buffX1 = buffX2 = buffX;
        buffY1 = buffY2 = buffY;
        // alignX 2 puts the box left of the anchor and 1 centers it; the alignY cases do the same
        // vertically.
        if (type == 3) {
            int width = TileMap.getTextWidth(unit);
            switch (alignX) {
                case 0:
                    buffX2 += width;
                case 1:
                    buffX1 -= width >> 1;
                    buffX2 += width >> 1;
                    break;
                case 2:
                    buffX1 -= width;
                    break;
                default:
                    break;
            }
            int height = TileMap.getTextHeight(unit);
            switch (alignY) {
                case 0:
                    buffY2 += height;
                    buffY1 -= height >> 1;
                    buffY2 += height >> 1;
                    break;
                case 1:
                    buffY1 -= height >> 1;
                    buffY2 += height >> 1;
                    break;
                case 2:
                    buffY1 -= height;
                    break;
                default:
                    break;
            }
        }
        if (!updateVisibility()) {
            return;
        }
        TileMap.writeTextOp(gridMode != 0, type, buffXF, buffYF, alignX, alignY, unit, color);
        spritesVisible = true;
    }

    /**
     * Aligns the image around the position only for the visibility test and op, then restores it:
     * a 24-pixel-wide image with alignX 1 starts 12 pixels left of buffX.
     */
    private void drawImageFrame(int index, int alignX, int alignY) {
        short savedX = buffX;
        short savedY = buffY;
        int width = spriteImages[index].getWidth();
        int height = spriteImages[index].getHeight();
        if (alignX == 1) {
            buffX -= width >> 1;
        } else if (alignX == 2) {
            buffX -= width;
        }
        if (alignY == 1) {
            buffY -= height >> 1;
        } else if (alignY == 2) {
            buffY -= height;
        }
        buffX1 = buffX;
        buffY1 = buffY;
        buffX2 = (short) (buffX1 + width);
        buffY2 = (short) (buffY1 + height);
        boolean visible = updateVisibility();
        buffX = savedX;
        buffY = savedY;
        if (!visible) {
            return;
        }
        TileMap.writeSpriteOp(gridMode != 0, index, buffXF, buffYF);
        spritesVisible = true;
    }

    /**
     * Reader side of the triple buffer: takes the position updateObjects just finished, hands back
     * the one it read, and replays the ops onto graphics.
     */
    public static void renderObjects(Graphics graphics) {
        int swap = newPos;
        newPos = currentPos;
        currentPos = swap;
        TileMap.beginRead(newPos);
        TileMap.runDrawScript(graphics, sprites);
    }

    /**
     * Adds a move in 1/64 cell units to the fixed-point position, shifts the box by the pixel
     * change, and carries sub-cell overflow into the cell position. With 16-pixel cells and
     * subTileX 14, a 3-pixel move right gives 17, then subTileX 1 and rawX + 1. moveBy(0, 0)
     * resyncs everything after preciseX or preciseY is edited directly.
     */
    public void moveBy(int dx, int dy) {
        if (dx != 0) {
            preciseX += toFixedX(dx);
        }
        if (dy != 0) {
            preciseY += toFixedY(dy);
        }
        short oldX = buffX;
        buffX = (short) (preciseX >> 7);
        // deltaX is old minus new, so the box and sub-cell offset subtract it.
        short deltaX = (short) (oldX - buffX);
        buffX1 -= deltaX;
        buffX2 -= deltaX;
        short oldY = buffY;
        buffY = (short) (preciseY >> 7);
        short deltaY = (short) (oldY - buffY);
        buffY1 -= deltaY;
        buffY2 -= deltaY;
        subTileX -= deltaX;
        while (subTileX < 0) {
            subTileX += scriptWidth;
            rawX--;
        }
        while (subTileX >= scriptWidth) {
            subTileX -= scriptWidth;
            rawX++;
        }
        subTileY -= deltaY;
        while (subTileY < 0) {
            subTileY += scriptHeight;
            rawY--;
        }
        while (subTileY >= scriptHeight) {
            subTileY -= scriptHeight;
            rawY++;
        }
        // Ground flags are refreshed after every move.
        updateTile();
    }

    /**
     * Only world-grid objects on a scrolling map read ground flags; an out-of-map cell reads flag
     * 0 of cell 0.
     */
    public void updateTile() {
        if (gridMode != 0) {
            return;
        }
        if (scrollLocked) {
            return;
        }
        int index = rawX + rawY * mapCols;
        if (index >= mapCells || index < 0) {
            index = 0;
        }
        groundBlock1 = groundBlock2 = (short) flagBytes[index];
        // On the bottom pixel row of its cell, the object also sees the flag of the cell below,
        // which is what testGround uses.
        if (subTileY >= scriptHeight - 1) {
            int below = index + mapCols;
            if (below >= mapCells || below < 0) {
                below = 0;
            }
            groundBlock2 = (short) flagBytes[below];
        }
    }

    /**
     * A positive block asks whether groundBlock2 equals it exactly. Otherwise the result is 1 on
     * solid flags 64 and up, and on slope flags 1..5 depends on the height of the slope at
     * subTileX. A negative block returns 0 on slopes.
     */
    public int testGround(int block) {
        if (block > 0) {
            if (block == groundBlock2) {
                return 1;
            }
            return 0;
        }
        // Empty below, with an empty or non-slope current cell, means no ground.
        if (groundBlock2 == 0 && (groundBlock1 == 0 || groundBlock1 >= 5)) {
            return 0;
        }
        if (groundBlock2 >= 64) {
            return 1;
        }
        if (groundBlock2 <= 5) {
            if (block < 0) {
                return 0;
            }
            // Slope surface rises half a pixel per pixel across the cell; with 16-pixel cells and
            // subTileX 12, height 6 and quarter 4 give ground only from subTileY 2 down.
            int height = subTileX >> 1;
            int quarter = scriptHeight >> 2;
            switch (groundBlock1) {
                case 1:
                    height += scriptHeight >> 1;
                    break;
                case 2:
                    break;
                case 3:
                    if (scriptHeight - height - quarter > subTileY) {
                        return 0;
                    }
                    return 1;
                case 4:
                    if ((scriptHeight >> 1) - height - quarter > subTileY) {
                        return 0;
                    }
                    return 1;
                // Other current flags, such as 0 above a slope below, count as ground.
                default:
                    return 1;
            }
            if (height - quarter > subTileY) {
                return 0;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Reads record 1: 5000 savestate bytes, then a 50-byte block per persistent text unit whose
     * last byte is its length. Unit i starts at 5000 + i * 50, so unit 1's length is at 5099. A
     * missing store or one with no records returns false with savestate untouched.
     */
    public static boolean loadSaveData() {
        RecordStore store;
        int numRecords;
        try {
            store = RecordStore.openRecordStore("Elocom", false);
            numRecords = store.getNumRecords();
        } catch (Exception e1) {
            return false;
        }
        if (numRecords == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {}
            return false;
        }
        try {
            // Only the first 5000 + count * 50 bytes are read as data.
            byte[] data = new byte[5000 + persistentTextCount * 100];
            store.getRecord(1, data, 0);
            for (int i = 0; i < 5000; i++) {
                savestate[i] = data[i];
            }
            for (int i = 0; i < persistentTextCount; i++) {
                int length = data[5000 + i * 50 + 50 - 1] & 0xff;
                StringBuffer buffer = new StringBuffer();
                buffer.setLength(length);
                for (int j = 0; j < length; j++) {
                    buffer.setCharAt(j, (char) data[5000 + i * 50 + j]);
                }
                // Texts are restored into the units persistentTextOffset onward, so extended
                // command 54 must set the same range as at save time.
                TileMap.setText(persistentTextOffset + i, buffer.toString());
            }
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {}
            System.err.println("Can't get record");
            System.err.flush();
            e1.printStackTrace();
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception e1) {
            System.err.println("could not close RecordStore:" + e1);
            System.err.flush();
            e1.printStackTrace();
            return false;
        }
    }

    /**
     * Rebuilds the store from scratch and writes savestate plus the persistent texts in the layout
     * loadSaveData reads. Any failure returns false, and the store is closed either way.
     */
    public static boolean saveProgress() {
        RecordStore store = null;
        boolean saved;
        try {
            try {
                // Deleting first leaves the new store empty, so record 1 is normally created by
                // addRecord below.
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception e1) {}
            store = RecordStore.openRecordStore("Elocom", true);
            int numRecords = store.getNumRecords();
            byte[] data = new byte[5000 + persistentTextCount * 50];
            for (int i = 0; i < 5000; i++) {
                data[i] = savestate[i];
            }
            for (int i = 0; i < persistentTextCount; i++) {
                int length = TileMap.textLength(persistentTextOffset + i);
                // A text of 50 or more bytes is cut to 49 so the last byte of its block can hold
                // the length.
                if (length >= 50) {
                    length = 49;
                }
                for (int j = 0; j < length; j++) {
                    data[5000 + i * 50 + j] = TileMap.textBytes[TileMap.textOffsets[persistentTextOffset + i] + j];
                }
                data[5000 + i * 50 + 50 - 1] = (byte) length;
            }
            if (numRecords > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            saved = true;
        } catch (Exception e1) {
            saved = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {}
        }
        return saved;
    }

    /**
     * Vibrates for duration milliseconds, only when the device supports it and the player has
     * enabled it.
     */
    public void vibrate(int strength, int duration) {
        if (!CGame.vibraAvailable) {
            return;
        }
        if (!CGame.vibraEnabled) {
            return;
        }
        CGame.display.vibrate(duration);
    }

    /**
     * Centers the object horizontally in cell rawX and forces a box rebuild; y is left as is. With
     * rawX 3 and 16-pixel cells: subTileX 8, buffX 56, preciseX 7168.
     */
    private void initPosition() {
        spriteID = -1;
        subTileX = (short) (scriptWidth >> 1);
        buffX = (short) (rawX * scriptWidth + subTileX);
        preciseX = buffX << 7;
        updateTile();
    }

    /**
     * Creates an object running from startPosition at the given depth and leaves other pointing at
     * it, so the spawner can reach its locals through variables 128 and up. The loop keeps the
     * highest free slot below objectcounter. With 99 slots in use nothing is created and other
     * stays -1.
     */
    public void spawnObject(int startPosition, int depth) {
        other = -1;
        for (int i = 0; i < objectcounter; i++) {
            if (objects[i] == null) {
                other = (short) i;
            }
        }
        if (other == -1) {
            if (objectcounter >= 99) {
                return;
            }
            other = (short) objectcounter;
            // The next draw entry sits after all object and sprite entries handed out so far.
            drawList[objectcounter + spritecounter] = other;
            objectcounter++;
        }
        objects[other] = new ScriptObject((short) startPosition, other);
        // buffX -1 keeps the new object from being culled until a script places it.
        objects[other].buffX = -1;
        // The child records its spawner's index for extended command 68.
        objects[other].objID = objectID;
        objects[other].buffD = depth;
        scheduleObject(other);
    }

    /**
     * Keeps each id at most once in the list. An entry whose object or sprite is gone is reused
     * before drawListLength grows.
     */
    public void scheduleObject(int id) {
        for (int i = 0; i < drawListLength; i++) {
            if (drawList[i] == id) {
                return;
            }
        }
        // Reuses the first entry whose object or sprite is gone.
        for (int i = 0; i < drawListLength; i++) {
            short entry = drawList[i];
            if (entry >= 0 && objects[entry] == null || entry < 0 && standaloneSprites[~entry] == null) {
                drawList[i] = (short) id;
                return;
            }
        }
        drawList[drawListLength++] = (short) id;
    }

    /**
     * On a slope cell, moves the object vertically so subTileY lands on the slope surface and
     * clears lastSnapY. On other ground it moves the object to the bottom pixel row of the cell
     * holding buffY - cell height / 2, once per distinct buffY. mode nonzero keeps the current row
     * in the default branch.
     */
    private void snapToGround(int mode) {
        if (groundBlock1 <= 4 && groundBlock1 > 0 && groundBlock2 < 64 || groundBlock2 <= 4 && groundBlock2 > 0) {
            int height = subTileX >> 1;
            switch (groundBlock1) {
                case 1:
                    if (groundBlock2 != 4 && groundBlock2 < 64 || subTileY != scriptHeight - 1) {
                        height += scriptHeight >> 1;
                        break;
                    }
                    height = scriptHeight;
                    break;
                case 2:
                    break;
                case 3:
                    if (groundBlock2 != 2 && groundBlock2 < 64 || subTileY != scriptHeight - 1) {
                        height = scriptHeight - height - 1;
                        break;
                    }
                    height = scriptHeight;
                    break;
                case 4:
                    height = (scriptHeight >> 1) - height;
                    break;
                default:
                    height = subTileY + 1;
                    if (groundBlock2 == 5) {
                        height = subTileY;
                    }
                    if (mode != 0) {
                        height = subTileY;
                    }
                    break;
            }
            // Shifts by the gap between the target height and the current sub-cell row, e.g.
            // height 10 and subTileY 6 moves down 4 pixels.
            preciseY += height - subTileY << 7;
            moveBy(0, 0);
            lastSnapY = -1;
            return;
        }
        if (buffY == lastSnapY) {
            return;
        }
        // With 16-pixel cells and buffY 37: (37 - 8) / 16 * 16 + 15 = 31, so the object moves up 6
        // pixels.
        int offset = buffY - ((buffY - (scriptHeight >> 1)) / scriptHeight * scriptHeight + scriptHeight - 1);
        preciseY -= offset << 7;
        moveBy(0, 0);
        lastSnapY = buffY;
    }

    /**
     * Places the object at an offset from a screen anchor: bits 0-1 pick left, center or right,
     * bits 2-3 top, middle or bottom. Anchor 5 on a 176 by 208 screen adds 88 and 104. In grid
     * mode 0 the view is added so the result is a world position; the screen-grid offset is then
     * removed.
     */
    private void relativePos(int x, int y, int anchor) {
        switch (anchor & 3) {
            case 1:
                x += screenWidth >> 1;
                break;
            case 2:
            case 3:
                x += screenWidth;
                break;
            default:
                break;
        }
        switch (anchor & 0xc) {
            case 4:
                y += screenHeight >> 1;
                break;
            case 8:
            case 12:
                y += screenHeight;
                break;
            default:
                break;
        }
        if (gridMode == 0) {
            x += viewX;
            y += viewY;
        }
        int px = x - screenOffsetX;
        int py = y - screenOffsetY;
        spriteID = -1;
        buffX = (short) px;
        buffY = (short) py;
        preciseX = buffX << 7;
        preciseY = buffY << 7;
        // Cell and sub-cell values are rebuilt only when the cell size is positive, avoiding
        // division by zero.
        if (scriptWidth > 0 && scriptHeight > 0) {
            rawX = (short) (buffX / scriptWidth);
            rawY = (short) (buffY / scriptHeight);
            subTileX = (short) (buffX % scriptWidth);
            subTileY = (short) (buffY % scriptHeight);
        }
    }

    /**
     * Arguments: start sprite, frame count, layers per frame, delay and layer mask. Each call
     * draws the masked layers of the current frame, sprites start + imageIterator onward, and
     * unions their boxes. Every delay calls the frame advances by layers, wrapping after frames *
     * layers. With start 10, frames 3, layers 2: sprites 10-11, then 12-13, then 14-15.
     */
    public void runAnimation() {
        short minX = 0;
        short maxX = 0;
        short minY = 0;
        short maxY = 0;
        short start = (short) readArgByte();
        short frames = (short) readArgByte();
        short layers = (short) readArgByte();
        boolean hasBounds = false;
        int delay = readArgByte();
        // The countdown restarts on a new animation or when it ran out; a delay of 0 restarts at 0
        // each call, so the frame does not advance.
        if (start != this.animStart || animCountdown <= 0) {
            animCountdown = (byte) delay;
            if (start != this.animStart) {
                imageIterator = 0;
            }
        }
        int mask = readArgByte();
        this.animStart = start;
        // The sprite is chosen before the advance, so this call draws the frame from before it.
        short sprite = (short) (imageIterator + start);
        animCountdown--;
        if (animCountdown == 0) {
            imageIterator += layers;
        }
        if (imageIterator >= frames * layers) {
            imageIterator = 0;
        }
        for (int i = 0; i < layers; i++) {
            if ((mask & 1) == 1) {
                setSprite(sprite);
                drawSprite();
                if (!hasBounds) {
                    minX = buffX1;
                    maxX = buffX2;
                    minY = buffY1;
                    maxY = buffY2;
                    hasBounds = true;
                } else {
                    if (minX > buffX1) {
                        minX = buffX1;
                    }
                    if (maxX < buffX2) {
                        maxX = buffX2;
                    }
                    if (minY > buffY1) {
                        minY = buffY1;
                    }
                    if (maxY < buffY2) {
                        maxY = buffY2;
                    }
                }
            }
            sprite++;
            // Mask bit 0 is the first layer, bit 1 the second, and so on.
            mask >>>= 1;
        }
        // The union box becomes the object's box for culling and overlap tests; with no masked
        // layer it collapses to 0.
        buffX1 = minX;
        buffX2 = maxX;
        buffY1 = minY;
        buffY2 = maxY;
    }

    /**
     * The bytes a failed guard skips: argumentSizes[command], or for command 31 the extended
     * command's own byte and its arguments.
     */
    private int argumentSize(int command) {
        if (command != 31) {
            return argumentSizes[command];
        }
        int extended = scriptdata[codePosition] & 0xff;
        int size = extended < extendedArgumentSizes.length ? extendedArgumentSizes[extended] : 0;
        if (size >= 0) {
            return 1 + size;
        }
        // A string operand is skipped with its terminator: from "AB\0" after the extended byte the
        // size is 1 + 3 = 4.
        int end = codePosition + 1;
        while (scriptdata[end] != 0) {
            end++;
        }
        return end + 1 - codePosition;
    }

    /**
     * Interprets instructions from codePosition until one yields or ends. It returns false to
     * resume at the same place next frame (commands 1, 2, 19 and extended 2), and true to have
     * updateObjects free the slot: command 0, command 21 with nothing pending, extended 5, or any
     * exception. Every other command continues straight to the next instruction.
     */
    public boolean runScript(int index) {
        try {
            // Local copies of the cell size, refreshed by extended command 19 so later commands in
            // this run see the new grid.
            short cellWidth = this.scriptWidth;
            short cellHeight = this.scriptHeight;
            while (true) {
                // low 5 bits: command, bit 5: arguments are variables, bits 6-7: condition
                instruction = (short) scriptdata[codePosition++];
                command = (short) (instruction & 0x1f);
                argsAreVariables = (instruction & 0x20) != 0;
                instruction &= 0xc0;
                // Bits 6-7 choose a guard. 0x80 runs the command only when the accumulator is
                // nonzero, 0xC0 only when it is zero, and 0x40 compares the accumulator with a
                // 16-bit operand. A failed guard skips argumentSize(command) bytes, so each table
                // entry must equal its command's argument size, or decoding resumes
                // mid-instruction.
                if (instruction != 0) {
                    if (instruction == 128) {
                        if (accumulator == 0) {
                            codePosition += argumentSize(command);
                            continue;
                        }
                    } else if (instruction == 192) {
                        if (accumulator != 0) {
                            codePosition += argumentSize(command);
                            continue;
                        }
                    } else if (instruction == 64) {
                        // Bit 15 makes the low 14 bits a variable index, otherwise they are a
                        // signed literal; bit 14 inverts the test. 0x3FFF is -1, and 0x4005 skips
                        // when the accumulator equals 5.
                        short condition = readAddress();
                        int negate = condition & 0x4000;
                        short value;
                        if ((condition & 0x8000) != 0) {
                            value = (short) getVar(condition & 0x3fff);
                        } else {
                            value = (short) ((short) (condition << 2) >> 2);
                        }
                        if (negate == 0 && accumulator != value || negate != 0 && accumulator == value) {
                            codePosition += argumentSize(command);
                            continue;
                        }
                    }
                }
                switch (command) {
                    case 0:
                        // Command 0 ends the object.
                        System.gc();
                        System.gc();
                        return true;
                    case 1:
                        setSprite((short) readArgByte());
                        drawSprite();
                        return false;
                    case 2:
                        return false;
                    case 3:
                        setSprite((short) readArgByte());
                        drawSprite();
                        continue;
                    case 4: {
                        // Increment: the variable index is a raw byte, never routed through
                        // argsAreVariables.
                        byte var = scriptdata[codePosition++];
                        accumulator = getVar(var) + 1;
                        setVar(var, accumulator);
                        continue;
                    }
                    // Places the object at the center of cell (x, y): y is set here and
                    // initPosition centers x.
                    case 5:
                        rawX = (short) readArgShort();
                        rawY = (short) readArgShort();
                        subTileY = (short) (cellHeight >> 1);
                        buffY = (short) (rawY * cellHeight + subTileY);
                        preciseY = buffY << 7;
                        initPosition();
                        continue;
                    case 6:
                        // Move in 1/64 cell units; see moveBy.
                        moveBy(readArgByte(), readArgByte());
                        continue;
                    case 7: {
                        // Probes the map flag at a point offset from the box: anchor 0 center, 1
                        // bottom-left, 2 bottom-right, 3 top-center, 4 bottom-center, 5 the
                        // position itself with no sprite change. Offsets are in 1/64 cell units.
                        short offsetX = (short) (toFixedX(readArgByte()) >> 7);
                        short offsetY = (short) (toFixedY(readArgByte()) >> 7);
                        int sprite = readArgByte();
                        int anchor = readArgByte();
                        if (sprite != -1 && anchor != 5) {
                            setSprite((short) sprite);
                        }
                        short px;
                        short py;
                        switch (anchor) {
                            case 0:
                                px = (short) ((buffX1 + buffX2 >> 1) + offsetX);
                                py = (short) ((buffY1 + buffY2 >> 1) + offsetY);
                                break;
                            case 1:
                                px = (short) (offsetX + buffX1);
                                py = (short) (offsetY + buffY2);
                                break;
                            case 2:
                                px = (short) (offsetX + buffX2);
                                py = (short) (offsetY + buffY2);
                                break;
                            case 3:
                                px = (short) ((buffX1 + buffX2 >> 1) + offsetX);
                                py = (short) (offsetY + buffY1);
                                break;
                            case 4:
                                px = (short) ((buffX1 + buffX2 >> 1) + offsetX);
                                py = (short) (offsetY + buffY2);
                                break;
                            case 5:
                                px = (short) (offsetX + buffX);
                                py = (short) (offsetY + buffY);
                                break;
                            default:
                                px = buffX;
                                py = buffY;
                                break;
                        }
                        // Screen-grid points are turned into world pixels before the map lookup.
                        if (gridMode != 0) {
                            px += viewX + screenOffsetX;
                            py += viewY + screenOffsetY;
                        }
                        accumulator = getLocalMapblock(px, py);
                        continue;
                    }
                    case 10:
                        jumpTarget = readAddress();
                        codePosition = jumpTarget;
                        continue;
                    // Relative jump by the signed byte at the current position, counted from that
                    // byte: at 100 holding 5 it goes to 105.
                    case 11:
                        codePosition += scriptdata[codePosition];
                        jumpTarget = codePosition;
                        continue;
                    case 13:
                        loopStart = codePosition;
                        continue;
                    case 14:
                        codePosition = loopStart;
                        continue;
                    // Call-style jump on a switch flag: a positive flag jumps when it is 1, a
                    // negative one when flag -n is 0; command 21 returns.
                    case 15: {
                        int flag = readArgByte();
                        jumpTarget = readAddress();
                        int expected = 1;
                        if (flag < 0) {
                            expected = 0;
                            flag = -flag;
                        }
                        if (GameScreen.switchFlags[flag] == expected) {
                            returnAddress = codePosition;
                            codePosition = jumpTarget;
                        }
                        continue;
                    }
                    // Positive event flags are consumed when taken; negative ones jump while the
                    // event is clear and leave it as is.
                    case 16: {
                        int flag = readArgByte();
                        jumpTarget = readAddress();
                        if (flag < 0) {
                            if (GameScreen.eventFlags[-flag] == 0) {
                                returnAddress = codePosition;
                                codePosition = jumpTarget;
                            }
                            continue;
                        }
                        if (GameScreen.eventFlags[flag] != 0) {
                            returnAddress = codePosition;
                            codePosition = jumpTarget;
                            GameScreen.eventFlags[flag] = 0;
                        }
                        continue;
                    }
                    case 17: {
                        int timer = readArgByte();
                        jumpTarget = readAddress();
                        // A negative timer skips the jump only when it is set and its frame has
                        // passed; otherwise it jumps.
                        if (timer < 0) {
                            if (GameScreen.timers[-timer] != 0 && GameScreen.timers[-timer] <= GameScreen.frameCount) {
                                continue;
                            }
                            returnAddress = codePosition;
                            codePosition = jumpTarget;
                            continue;
                        }
                        // A positive timer jumps on any nonzero value and clears it.
                        if (GameScreen.timers[timer] != 0) {
                            returnAddress = codePosition;
                            codePosition = jumpTarget;
                            GameScreen.timers[timer] = 0;
                        }
                        continue;
                    }
                    case 19:
                        runAnimation();
                        return false;
                    // Call: only one return address is kept, so a call made before returning
                    // overwrites the first.
                    case 20:
                        jumpTarget = readAddress();
                        returnAddress = codePosition;
                        codePosition = jumpTarget;
                        continue;
                    // Return; with no pending call the script ends and the object is removed.
                    case 21:
                        if (returnAddress == -1) {
                            return true;
                        }
                        codePosition = returnAddress;
                        returnAddress = -1;
                        continue;
                    case 22:
                        accumulator = readArgByte();
                        continue;
                    case 23: {
                        byte var = scriptdata[codePosition++];
                        accumulator = getVar(var) - 1;
                        setVar(var, accumulator);
                        continue;
                    }
                    case 24:
                        setVar(scriptdata[codePosition++], readArgByte());
                        continue;
                    case 25: {
                        byte var = scriptdata[codePosition++];
                        accumulator = getVar(var) + readArgByte();
                        setVar(var, accumulator);
                        continue;
                    }
                    case 26: {
                        byte var = scriptdata[codePosition++];
                        accumulator = getVar(var) - readArgByte();
                        setVar(var, accumulator);
                        continue;
                    }
                    // Commands 27-29 compare a variable with an operand and leave 1 or 0 in the
                    // accumulator.
                    case 27:
                        if (getVar(scriptdata[codePosition++]) < readArgByte()) {
                            accumulator = 1;
                            continue;
                        }
                        accumulator = 0;
                        continue;
                    case 28:
                        if (getVar(scriptdata[codePosition++]) > readArgByte()) {
                            accumulator = 1;
                            continue;
                        }
                        accumulator = 0;
                        continue;
                    case 29:
                        if (getVar(scriptdata[codePosition++]) == readArgByte()) {
                            accumulator = 1;
                            continue;
                        }
                        accumulator = 0;
                        continue;
                    case 30:
                        setVar(scriptdata[codePosition++], readArgShort());
                        continue;
                    case 31:
                        // extended command set, the next byte selects the command
                        command = (short) (scriptdata[codePosition++] & 0xff);
                        switch (command) {
                            case 0: {
                                // The track operand is read even with sound off, so decoding stays
                                // aligned.
                                int track = readArgByte();
                                if (!CGame.soundEnabled) {
                                    continue;
                                }
                                if (CGame.soundPlayer == null) {
                                    CGame.soundPlayer = new SoundPlayer();
                                }
                                CGame.soundPlayer.play(track);
                                continue;
                            }
                            case 1:
                                spawnObject(readArgShort(), 0);
                                continue;
                            case 2:
                                layoutLevel(readArgByte(), objectID);
                                return false;
                            case 3:
                                xOverlayName = readString();
                                viewDirty = true;
                                continue;
                            case 4:
                                xTileSheetName = readString();
                                viewDirty = true;
                                continue;
                            // Stops the game and removes this object.
                            case 5:
                                CGame.ready = false;
                                return true;
                            case 6: {
                                int depth = readArgByte();
                                spawnObject(readArgShort(), depth * 1000);
                                // A new object's depth would take many passes to reach its place,
                                // so this frame sorts fully (capped at 9999).
                                sortPasses = 1000;
                                continue;
                            }
                            case 7:
                                snapToGround(0);
                                continue;
                            case 8:
                                xObjectName = readString();
                                continue;
                            case 9:
                                accumulator = testGround(readArgByte());
                                continue;
                            // Commands 11 and 12 store the position in 1/64 cell units.
                            case 11:
                                setVar(scriptdata[codePosition++], fromFixedX(preciseX));
                                continue;
                            case 12:
                                setVar(scriptdata[codePosition++], fromFixedY(preciseY));
                                continue;
                            case 13:
                                viewMode = scriptdata[codePosition++];
                                continue;
                            case 15: {
                                // Reads byte address + offset of the shared script block; command
                                // 16 writes it, which every object then sees.
                                byte var = scriptdata[codePosition++];
                                short address = readAddress();
                                int offset = readArgByte();
                                setVar(var, scriptdata[address + offset]);
                                continue;
                            }
                            case 16: {
                                byte var = scriptdata[codePosition++];
                                short address = readAddress();
                                int offset = readArgByte();
                                scriptdata[address + offset] = (byte) getVar(var);
                                continue;
                            }
                            case 17:
                                setVar(scriptdata[codePosition++], accumulator);
                                continue;
                            case 18:
                                cullMode = scriptdata[codePosition++];
                                continue;
                            case 19:
                                // Grid mode 0 follows the map's tiles; other modes make the object
                                // screen-anchored and always run. On a 176 by 208 screen, mode 1
                                // gives 22 by 26 cells with no offset, and mode 3 gives 11-pixel
                                // columns (176 / 15) with a 5-pixel offset.
                                gridMode = (byte) readArgByte();
                                if (gridMode != 0) {
                                    cullMode = -1;
                                }
                                switch (gridMode) {
                                    case 0:
                                        this.scriptWidth = (short) tileWidth;
                                        this.scriptHeight = (short) tileHeight;
                                        screenOffsetX = 0;
                                        screenOffsetY = 0;
                                        break;
                                    case 1:
                                        this.scriptWidth = (short) (screenWidth >> 3);
                                        this.scriptHeight = (short) (screenHeight >> 3);
                                        screenOffsetX = (short) (screenWidth - (this.scriptWidth << 3) >> 1);
                                        screenOffsetY = (short) (screenHeight - (this.scriptHeight << 3) >> 1);
                                        break;
                                    case 2:
                                        this.scriptWidth = (short) (screenWidth >> 4);
                                        this.scriptHeight = (short) (screenHeight >> 4);
                                        screenOffsetX = (short) (screenWidth - (this.scriptWidth << 4) >> 1);
                                        screenOffsetY = (short) (screenHeight - (this.scriptHeight << 4) >> 1);
                                        break;
                                    case 3:
                                        this.scriptWidth = (short) (screenWidth / 15);
                                        this.scriptHeight = (short) (screenHeight / 15);
                                        screenOffsetX = (short) (screenWidth - this.scriptWidth * 15 >> 1);
                                        screenOffsetY = (short) (screenHeight - this.scriptHeight * 15 >> 1);
                                        break;
                                    case 4:
                                        this.scriptWidth = (short) tileWidth;
                                        this.scriptHeight = (short) tileHeight;
                                        // Modes 4-6 use map-sized cells centered horizontally; 4
                                        // starts half a tile above the screen, 5 centers
                                        // vertically, 6 sits half a tile above the bottom.
                                        screenOffsetX = (short) (screenWidth - tileWidth >> 1);
                                        screenOffsetY = (short) (-tileHeight >> 1);
                                        break;
                                    case 5:
                                        this.scriptWidth = (short) tileWidth;
                                        this.scriptHeight = (short) tileHeight;
                                        screenOffsetX = (short) (screenWidth - tileWidth >> 1);
                                        screenOffsetY = (short) (screenHeight - tileHeight >> 1);
                                        break;
                                    case 6:
                                        this.scriptWidth = (short) tileWidth;
                                        this.scriptHeight = (short) tileHeight;
                                        screenOffsetX = (short) (screenWidth - tileWidth >> 1);
                                        screenOffsetY = (short) (screenHeight - (tileHeight >> 1));
                                        break;
                                    default:
                                        break;
                                }
                                cellWidth = this.scriptWidth;
                                cellHeight = this.scriptHeight;
                                continue;
                            case 20: {
                                // Text operands are numbered 2 higher than TileMap units, so
                                // operand 3 is unit 1.
                                int unit = readArgByte() - 2;
                                int alignX = readArgByte();
                                int alignY = readArgByte();
                                if (unit < 1) {
                                    System.err.println("Script Error! Invalid text unit number!");
                                    System.err.flush();
                                }
                                drawTextUnit(2, alignX, alignY, unit, -32768);
                                continue;
                            }
                            case 21: {
                                int unit = readArgByte() - 2;
                                int color = readArgByte();
                                int alignX = readArgByte();
                                int alignY = readArgByte();
                                if (unit < 1) {
                                    System.err.println("Script Error! Invalid text unit number!");
                                    System.err.flush();
                                }
                                drawTextUnit(3, alignX, alignY, unit, color);
                                continue;
                            }
                            case 22: {
                                int color = readArgByte();
                                // Unit number from two operands, low 4 bits first: 3 and 2 give
                                // 35.
                                int unit = readArgByte() | readArgByte() << 4;
                                drawTextUnit(4, readArgByte(), readArgByte(), unit, color);
                                continue;
                            }
                            case 23:
                                // Stores a value from 0 to operand - 1.
                                setVar(scriptdata[codePosition++], (random.nextInt() & 0x7fffffff) % readArgByte());
                                continue;
                            case 25:
                                setVar(scriptdata[codePosition++], accumulator = rawX);
                                continue;
                            case 26:
                                setVar(scriptdata[codePosition++], accumulator = rawY);
                                continue;
                            case 32:
                                setVar(scriptdata[codePosition++], other);
                                continue;
                            case 33:
                                other = (short) getVar(scriptdata[codePosition++]);
                                continue;
                            case 34:
                                System.err.println(readString());
                                continue;
                            case 35:
                                GameScreen.clearKeys();
                                continue;
                            case 38:
                                accumulator = saveProgress() ? 1 : 0;
                                continue;
                            case 39:
                                accumulator = loadSaveData() ? 1 : 0;
                                continue;
                            case 40: {
                                byte var = scriptdata[codePosition++];
                                // Slot n is bytes 2n and 2n + 1 of savestate, low byte first; slot
                                // 3 holding 300 is bytes 44 and 1.
                                int slot = readArgByte() * 2;
                                setVar(var, (savestate[slot] & 0xff) + (savestate[slot + 1] << 8));
                                continue;
                            }
                            case 41: {
                                int value = getVar(scriptdata[codePosition++]);
                                int slot = readArgByte() * 2;
                                savestate[slot++] = (byte) value;
                                savestate[slot] = (byte) (value >> 8);
                                continue;
                            }
                            case 42: {
                                byte var = scriptdata[codePosition++];
                                setVar(var, getVar(var) * readArgByte());
                                continue;
                            }
                            case 43: {
                                byte var = scriptdata[codePosition++];
                                int divisor = readArgByte();
                                // A zero divisor leaves the variable unchanged; command 105 does
                                // the same.
                                if (divisor == 0) {
                                    continue;
                                }
                                setVar(var, getVar(var) / divisor);
                                continue;
                            }
                            case 45:
                                if (readArgByte() == 0) {
                                    if (CGame.soundPlayer != null) {
                                        CGame.soundPlayer.stopAll();
                                    }
                                    CGame.soundEnabled = false;
                                    continue;
                                }
                                CGame.soundEnabled = true;
                                continue;
                            case 46:
                                if (readArgByte() == 0) {
                                    CGame.vibraEnabled = false;
                                    continue;
                                }
                                CGame.vibraEnabled = true;
                                continue;
                            case 47:
                                vibrate(readArgByte(), readArgShort());
                                continue;
                            case 48:
                                accumulator = 0;
                                if (CGame.vibraAvailable) {
                                    accumulator = 1;
                                }
                                continue;
                            case 50: {
                                byte topVar = scriptdata[codePosition++];
                                byte bottomVar = scriptdata[codePosition++];
                                // Visible tile rows with one tile of margin: viewY 40, screen 208
                                // and 16-pixel tiles give 1 and 16.
                                setVar(topVar, viewY / tileHeight - 1);
                                setVar(bottomVar, (viewY + screenHeight) / tileHeight + 1);
                                continue;
                            }
                            case 51: {
                                byte leftVar = scriptdata[codePosition++];
                                byte rightVar = scriptdata[codePosition++];
                                setVar(leftVar, viewX / tileWidth - 1);
                                setVar(rightVar, (viewX + screenWidth) / tileWidth + 1);
                                continue;
                            }
                            case 53:
                                TileMap.drawOption = readArgByte();
                                continue;
                            case 54:
                                // Persistent text range for save and load, with the same numbering
                                // as other text operands.
                                persistentTextOffset = readArgByte() - 2;
                                persistentTextCount = readArgByte();
                                continue;
                            case 56: {
                                byte var = scriptdata[codePosition++];
                                int unit = readArgByte() - 2;
                                int offset = readArgByte();
                                // Offsets outside the unit read as 0.
                                if (TileMap.textLength(unit) > offset && offset >= 0) {
                                    setVar(var, TileMap.textBytes[TileMap.textOffsets[unit] + offset]);
                                    continue;
                                }
                                setVar(var, 0);
                                continue;
                            }
                            case 57: {
                                char character = (char) readArgByte();
                                TileMap.replaceChar(readArgByte() - 2, readArgByte(), character);
                                continue;
                            }
                            case 58:
                                initPosition();
                                continue;
                            case 63:
                                xForegroundOverlayName = readString();
                                // "*" turns the foreground palette off for the next layoutLevel.
                                if (xForegroundOverlayName.equals("*")) {
                                    useForegroundPalette = false;
                                    continue;
                                }
                                useForegroundPalette = true;
                                continue;
                            case 64:
                                xForegroundName = readString();
                                // "*" removes the foreground layer at once.
                                if (xForegroundName.equals("*")) {
                                    overlaySheet = null;
                                    hasOverlay = false;
                                    continue;
                                }
                                viewDirty = true;
                                hasOverlay = true;
                                continue;
                            case 65: {
                                int tileX = readArgByte();
                                int tileY = readArgByte();
                                // Centers the camera on a tile, then clampCamera may pull it back;
                                // unclamped, tile 10 with 16-pixel tiles on a 176-pixel screen
                                // gives target 20480 and viewX (20480 - 11264) >> 7 = 72.
                                targetX = tileX * tileWidth << 7;
                                targetY = tileY * tileHeight << 7;
                                clampCamera();
                                cameraX = targetX;
                                cameraY = targetY;
                                deltaX = 0;
                                deltaY = 0;
                                viewX = cameraX - originX >> 7;
                                viewY = cameraY - originY >> 7;
                                cameraActive = true;
                                redrawtiles = true;
                                continue;
                            }
                            case 68: {
                                // Overlap test with objects[objID] using inclusive edges, so
                                // touching boxes count; on a hit, other becomes objID.
                                int sprite = readArgByte();
                                if (sprite != -1) {
                                    setSprite((short) sprite);
                                }
                                accumulator = 0;
                                other = -1;
                                if (objects[objID] != null && !objects[objID].removed && objects[objID].buffX1 <= buffX2
                                        && objects[objID].buffX2 >= buffX1 && objects[objID].buffY1 <= buffY2
                                        && objects[objID].buffY2 >= buffY1) {
                                    accumulator = 1;
                                    other = objID;
                                }
                                continue;
                            }
                            case 69: {
                                byte var = scriptdata[codePosition++];
                                short address = readAddress();
                                // Reads entry n of a table at address, 2 bytes per entry
                                // little-endian; command 70 does 4 bytes per entry.
                                int offset = readArgByte() << 1;
                                setVar(var, (scriptdata[address + offset] & 0xff) + (scriptdata[address + offset + 1] << 8));
                                continue;
                            }
                            case 70: {
                                byte var = scriptdata[codePosition++];
                                short address = readAddress();
                                int offset = readArgByte() << 2;
                                setVar(var, (scriptdata[address + offset] & 0xff)
                                        + ((scriptdata[address + offset + 1] & 0xff) << 8)
                                        + ((scriptdata[address + offset + 2] & 0xff) << 16)
                                        + (scriptdata[address + offset + 3] << 24));
                                continue;
                            }
                            case 71: {
                                // Frame query for the animation starting at start: 0 when another
                                // animation is running, the current frame while more than one call
                                // remains before the advance, otherwise the frame after it, or 0
                                // when that wraps.
                                int start = readArgByte();
                                int frames = readArgByte();
                                int layers = readArgByte();
                                readArgByte();
                                if (start != this.animStart) {
                                    accumulator = 0;
                                    continue;
                                }
                                if (animCountdown > 1) {
                                    accumulator = imageIterator / layers;
                                    continue;
                                }
                                if (imageIterator + layers >= frames * layers) {
                                    accumulator = 0;
                                    continue;
                                }
                                accumulator = imageIterator / layers + 1;
                                continue;
                            }
                            case 72: {
                                byte var = scriptdata[codePosition++];
                                accumulator = getVar(var) & readArgByte();
                                setVar(var, accumulator);
                                continue;
                            }
                            case 73: {
                                byte var = scriptdata[codePosition++];
                                accumulator = getVar(var) | readArgByte();
                                setVar(var, accumulator);
                                continue;
                            }
                            case 74: {
                                byte var = scriptdata[codePosition++];
                                setVar(var, getVar(var) << readArgByte());
                                continue;
                            }
                            case 75: {
                                byte var = scriptdata[codePosition++];
                                // Unsigned shift, so negative values shift in zeros.
                                setVar(var, getVar(var) >>> readArgByte());
                                continue;
                            }
                            case 76:
                                objID = (short) getVar(scriptdata[codePosition++]);
                                continue;
                            case 77: {
                                byte var = scriptdata[codePosition++];
                                accumulator = getVar(var) & ~readArgByte();
                                setVar(var, accumulator);
                                continue;
                            }
                            case 78:
                                xBackgroundName = readString();
                                continue;
                            case 79:
                                // The operand is taken unsigned, so up to 255 passes are added.
                                sortPasses += readArgByte() & 0xff;
                                continue;
                            // Sets the culling box in tiles, used while cullMode is -2.
                            case 80:
                                xOld1 = (short) (readArgByte() * tileWidth);
                                xOld2 = (short) (readArgByte() * tileWidth);
                                yOld1 = (short) (readArgByte() * tileHeight);
                                yOld2 = (short) (readArgByte() * tileHeight);
                                continue;
                            case 81:
                                accumulator = wasVisible;
                                continue;
                            case 82:
                                // Aims the camera at this object. In view mode 1 a target within
                                // half a screen of the camera, with the view not dirty, moves the
                                // camera only; otherwise the view jumps and tiles redraw. Other
                                // view modes only set and clamp the target.
                                targetX = buffX << 7;
                                targetY = buffY << 7;
                                clampCamera();
                                if (viewMode == 1) {
                                    if (Math.abs(cameraX - targetX) <= anchorX << 7
                                            && Math.abs(cameraY - targetY) <= anchorY << 7 && !viewDirty) {
                                        cameraX = targetX;
                                        cameraY = targetY;
                                    } else {
                                        cameraX = targetX;
                                        cameraY = targetY;
                                        viewX = cameraX - originX >> 7;
                                        viewY = cameraY - originY >> 7;
                                        redrawtiles = true;
                                        viewDirty = true;
                                    }
                                }
                                cameraActive = true;
                                continue;
                            case 83: {
                                byte var = scriptdata[codePosition++];
                                setVar(var, Math.abs(getVar(var)));
                                continue;
                            }
                            case 85: {
                                // Changes the tile under the object (see getPosition) in whichever
                                // tile array the map uses, and asks for a redraw.
                                int value = readArgByte();
                                int position = getPosition();
                                if (position < mapCells && position >= 0) {
                                    if (tilesAreBytes) {
                                        tileBytes[position] = (byte) value;
                                    } else {
                                        tileShorts[position] = (short) value;
                                    }
                                    redrawtiles = true;
                                    viewDirty = true;
                                }
                                continue;
                            }
                            case 86: {
                                // Writes byte 124 at the start of the unit and a terminator after
                                // it if the unit has room, and resets the unit's cached width with
                                // -1.
                                int unit = readArgByte() - 2;
                                int pos = TileMap.textOffsets[unit];
                                TileMap.textBytes[pos] = 124;
                                pos++;
                                if (pos < TileMap.textOffsets[unit + 1]) {
                                    TileMap.textBytes[pos] = 0;
                                }
                                TileMap.textWidths[unit] = -1;
                                continue;
                            }
                            case 87: {
                                // Copies the source unit's text up to its terminator or end into
                                // the destination, terminating it when room is left.
                                int dest = readArgByte() - 2;
                                int src = readArgByte() - 2;
                                short end = TileMap.textOffsets[src + 1];
                                int pos = TileMap.textOffsets[dest];
                                for (int k = TileMap.textOffsets[src]; k < end && TileMap.textBytes[k] != 0; k++) {
                                    TileMap.textBytes[pos] = TileMap.textBytes[k];
                                    pos++;
                                }
                                if (pos < TileMap.textOffsets[dest + 1]) {
                                    TileMap.textBytes[pos] = 0;
                                }
                                TileMap.textWidths[dest] = -1;
                                continue;
                            }
                            case 88:
                                // Text width converted to 1/64 cell units.
                                setVar(scriptdata[codePosition++], fromFixedX(TileMap.getTextWidth(readArgByte() - 2) << 7));
                                continue;
                            case 89:
                                // Absolute placement in 1/64 cell units, rebuilding cell and
                                // sub-cell values: 64 units with 16-pixel cells is pixel 16, cell
                                // 1, sub-cell 0.
                                spriteID = -1;
                                preciseX = toFixedX(readArgShort());
                                preciseY = toFixedY(readArgShort());
                                buffX = (short) (preciseX >> 7);
                                buffY = (short) (preciseY >> 7);
                                rawX = (short) (buffX / cellWidth);
                                rawY = (short) (buffY / cellHeight);
                                subTileX = (short) (buffX - rawX * cellWidth);
                                subTileY = (short) (buffY - rawY * cellHeight);
                                updateTile();
                                continue;
                            case 90:
                                xMapName = readString();
                                continue;
                            case 91:
                                accumulator = GameScreen.inputValue;
                                setVar(scriptdata[codePosition++], accumulator);
                                continue;
                            case 93: {
                                byte widthVar = scriptdata[codePosition++];
                                byte heightVar = scriptdata[codePosition++];
                                setVar(widthVar, mapCols);
                                setVar(heightVar, mapRows);
                                continue;
                            }
                            case 94: {
                                int tileX = readArgByte();
                                int tileY = readArgByte();
                                int value = readArgByte();
                                // In screen grids the view's cell offset is added, rounding halves
                                // up: view plus offset 24 with 16-pixel cells gives halfX 3, so
                                // tileX grows by 1 then 1 more.
                                if (gridMode != 0) {
                                    int halfX = (viewX + screenOffsetX << 1) / cellWidth;
                                    tileX += halfX >> 1;
                                    if ((halfX & 1) == 1) {
                                        tileX++;
                                    }
                                    int halfY = (viewY + screenOffsetY << 1) / cellHeight;
                                    tileY += halfY >> 1;
                                    if ((halfY & 1) == 1) {
                                        tileY++;
                                    }
                                }
                                int tile = tileX + tileY * mapCols;
                                if (tile < mapCells && tile >= 0) {
                                    flagBytes[tile] = (byte) value;
                                }
                                continue;
                            }
                            case 95:
                                // Reads the other object's position in 1/64 cell units; an invalid
                                // other is reported and the variable is left unchanged.
                                try {
                                    setVar(scriptdata[codePosition++], fromFixedX(objects[other].preciseX));
                                    continue;
                                } catch (Exception e1) {
                                    System.err.println("getotherxprecise: Invalid other!");
                                    System.err.flush();
                                    e1.printStackTrace();
                                    continue;
                                }
                            case 96:
                                try {
                                    setVar(scriptdata[codePosition++], fromFixedY(objects[other].preciseY));
                                    continue;
                                } catch (Exception e1) {
                                    System.err.println("getotheryprecise: Invalid other!");
                                    System.err.flush();
                                    e1.printStackTrace();
                                    continue;
                                }
                            case 97:
                                setVar(scriptdata[codePosition++], index);
                                continue;
                            case 98: {
                                // find the nearest object of type 7 on a horizontal line without walls in between
                                accumulator = -1;
                                // Offsets and range are in 1/64 cell units, direction is the
                                // search side. An object of type 7 whose box contains the point
                                // wins at once; otherwise the closest one ahead within range is
                                // taken. The tiles between are then walked and any flag of 64 or
                                // more cancels the result.
                                int offsetX = toFixedX(readArgByte()) >> 7;
                                int offsetY = toFixedY(readArgByte()) >> 7;
                                int direction = readArgByte();
                                int range = toFixedX(readArgByte()) >> 7;
                                int px = offsetX + buffX;
                                int py = offsetY + buffY;
                                if (range == 0) {
                                    range = 1;
                                }
                                // Starting sentinel beyond any 16-bit position on the search side.
                                int nearestX = 32768 * direction;
                                for (int k = 0; k < 100; k++) {
                                    if (objects[k] != null && objects[k].localVar[0] == 7 && objects[k].buffY2 > py
                                            && objects[k].buffY1 <= py) {
                                        if (objects[k].buffX1 <= px && objects[k].buffX2 >= px) {
                                            accumulator = k;
                                            other = (short) k;
                                            nearestX = px;
                                            break;
                                        }
                                        if (direction > 0) {
                                            if (px <= objects[k].buffX && nearestX > objects[k].buffX
                                                    && objects[k].buffX - px < range) {
                                                nearestX = objects[k].buffX;
                                                accumulator = k;
                                            }
                                        } else if (px >= objects[k].buffX && nearestX < objects[k].buffX
                                                && objects[k].buffX - px > -range) {
                                            nearestX = objects[k].buffX;
                                            accumulator = k;
                                        }
                                    }
                                }
                                if (accumulator > -1) {
                                    int tileX = px / cellWidth;
                                    int tileY = py / cellHeight;
                                    int targetTileX = nearestX / cellWidth;
                                    if (targetTileX < 0 || targetTileX >= mapCols) {
                                        accumulator = -1;
                                        continue;
                                    }
                                    int tx = tileX;
                                    while (true) {
                                        if (tx == targetTileX) {
                                            break;
                                        }
                                        if (flagBytes[tx + tileY * mapCols] >= 64) {
                                            accumulator = -1;
                                            break;
                                        }
                                        tx += direction;
                                    }
                                }
                                other = (short) accumulator;
                                continue;
                            }
                            case 99: {
                                // trace a line through the map towards the first object, stopping at walls or the second object
                                int targetA = readArgByte();
                                int targetB = readArgByte();
                                // Only lines at most 45 degrees from horizontal are traced;
                                // steeper ones give -1. The row starts one above the object's own,
                                // and a target whose local 0 is 0 is aimed one row higher still.
                                int dx = objects[targetA].rawX - rawX;
                                int dy = objects[targetA].rawY - (rawY - 1);
                                short targetBX = objects[targetB].rawX;
                                int targetBY = objects[targetB].rawY;
                                if (objects[targetA].localVar[0] == 0) {
                                    dy--;
                                }
                                if (objects[targetB].localVar[0] == 0) {
                                    targetBY--;
                                }
                                accumulator = targetA;
                                if (dx == 0 && dy == 0) {
                                    continue;
                                }
                                if (Math.abs(dx) >= Math.abs(dy)) {
                                    int ty = rawY - 1;
                                    int step = dx < 0 ? -1 : 1;
                                    // Row change per column in 1/128 steps: dy 1 over dx 4 gives
                                    // 32, so the row moves every fourth column.
                                    int slope = 128 * dy / Math.abs(dx);
                                    int error = 0;
                                    for (int tx = rawX; tx != objects[targetA].rawX; tx += step) {
                                        int tile = tx + ty * mapCols;
                                        if (flagBytes[tile] >= 64) {
                                            accumulator = -1;
                                            break;
                                        }
                                        if (tx == targetBX && ty == targetBY) {
                                            accumulator = targetB;
                                            break;
                                        }
                                        error += slope;
                                        if (error >= 128) {
                                            ty++;
                                            error -= 128;
                                        } else if (error <= -128) {
                                            ty--;
                                            error += 128;
                                        }
                                        if (ty < 0) {
                                            accumulator = -1;
                                            break;
                                        }
                                        int nextTile = tx + ty * mapCols;
                                        if (flagBytes[nextTile] >= 64) {
                                            accumulator = -1;
                                            break;
                                        }
                                        if (tx == targetBX && ty == targetBY) {
                                            accumulator = targetB;
                                            break;
                                        }
                                    }
                                    continue;
                                }
                                accumulator = -1;
                                continue;
                            }
                            case 100:
                                snapToGround(readArgByte());
                                continue;
                            case 104:
                                // Anchor is taken unsigned so bits 2-3 select the vertical edge.
                                relativePos(readArgByte(), readArgByte(), readArgByte() & 0xff);
                                continue;
                            case 105: {
                                byte var = scriptdata[codePosition++];
                                int divisor = readArgByte();
                                if (divisor == 0) {
                                    continue;
                                }
                                setVar(var, getVar(var) % divisor);
                                continue;
                            }
                            case 107: {
                                // Steps horizontally by the operand in 1/64 cell units when the
                                // box's leading edge, at mid-height, would land on a flag below
                                // 64; otherwise the accumulator holds the blocking flag. With
                                // 16-pixel cells, 16 units is 4 pixels.
                                setSprite((short) readArgByte());
                                int step = readArgByte();
                                int preciseStep = toFixedX(step);
                                short nextX = (short) (preciseX + preciseStep >> 7);
                                short edgeX;
                                if (preciseStep < 0) {
                                    edgeX = (short) (nextX + (short) (buffX1 - buffX));
                                } else {
                                    edgeX = (short) (nextX + (short) (buffX2 - buffX));
                                }
                                int block = getLocalMapblock(edgeX, buffY1 + buffY2 >> 1);
                                if (block < 64) {
                                    moveBy(step, 0);
                                    accumulator = 0;
                                    continue;
                                }
                                accumulator = block;
                                continue;
                            }
                            case 129:
                                TileMap.textMode = (byte) readArgByte();
                                continue;
                            case 135:
                                // Same as command 19 but without yielding.
                                runAnimation();
                                continue;
                            case 138: {
                                xTextFileName = readString();
                                TileMap.loadText(xTextFileName);
                                continue;
                            }
                            // Turns the current sprite into a standalone BoundedSprite with sort
                            // depth arg*1000. A free slot is reused before the 50-slot pool
                            // grows, and the draw list stores it as ~slot.
                            case 139: {
                                // Depth is scaled by 1000 like spawned objects, so both sort on
                                // the same scale.
                                int sprite = readArgByte();
                                int depth = readArgByte();
                                int slot = -1;
                                setSprite((short) sprite);
                                for (int k = 0; k < spritecounter; k++) {
                                    if (standaloneSprites[k] == null) {
                                        slot = k;
                                        break;
                                    }
                                }
                                if (slot == -1) {
                                    if (spritecounter >= 50) {
                                        continue;
                                    }
                                    slot = spritecounter;
                                    // Reserves a draw entry for the new slot; scheduleObject below
                                    // can reuse it once it sits within drawListLength.
                                    drawList[spritecounter + objectcounter] = -9999;
                                    spritecounter++;
                                }
                                standaloneSprites[slot] = new BoundedSprite(buffX1, buffX2, buffY1, buffY2, buffX, buffY, spriteID,
                                        (short) (depth * 1000));
                                scheduleObject(~slot);
                                continue;
                            }
                            case 148: {
                                // Replaces all loaded frame images with an empty array of the
                                // given size.
                                int count = readArgByte();
                                spriteImages = null;
                                System.gc();
                                spriteImages = new Image[count];
                                continue;
                            }
                            case 149:
                                spriteImages = null;
                                System.gc();
                                continue;
                            case 150: {
                                String path = "/" + readString();
                                // Loads into slot imageindex only when it is empty, so reloading
                                // the same slot keeps the first image.
                                int slot = imageindex;
                                if (spriteImages[slot] == null) {
                                    spriteImages[slot] = loadImage(path, null);
                                }
                                continue;
                            }
                            case 153:
                                drawImageFrame(imageindex, readArgByte(), readArgByte());
                                continue;
                            case 154:
                                imageindex = readArgByte();
                                continue;
                            case 172: {
                                // These commands consume one operand byte and do nothing else.
                                int ignored = scriptdata[codePosition++] & 0xff;
                                continue;
                            }
                            case 188: {
                                int ignored = scriptdata[codePosition++] & 0xff;
                                continue;
                            }
                            case 251:
                            case 252:
                            case 254:
                            case 255:
                                continue;
                            default:
                                // An unknown extended command reads no operands, so the next byte
                                // is decoded as an instruction.
                                System.err.println("Debug-Info: Unknown command: 0x1f" + Integer.toHexString(command));
                                System.err.flush();
                                continue;
                        }
                    default:
                        // Base commands 8, 9, 12 and 18 land here too, and their operands are not
                        // skipped.
                        System.err.println("Debug-Info: Command \"" + Integer.toHexString(command) + "\" unknown\n");
                        System.err.flush();
                        continue;
                }
            }
        } catch (Exception e1) {
            System.err.println("Crashed at " + Integer.toHexString(codePosition) + "\n" + "ObjID: " + objectID
                    + "  - Last Command executed: " + Integer.toHexString(command));
            System.err.flush();
            e1.printStackTrace();
            CGame.ready = false;
            return true;
        }
    }
}
