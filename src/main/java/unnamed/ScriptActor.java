/*
 * Runs scene logic as bytecode. Each level's script is read from one bundled resource into a
 * shared byte array, and every actor interprets that array from its own program counter, with its
 * own locals and position. Each frame updateActors walks the draw order, skips freed or off-camera
 * actors, and lets runScript execute until the actor yields or ends. It then bubble-sorts the
 * order by depth plus y and swaps layers for render. Actors share static registers, the inherited
 * camera fields, and a 400-byte buffer that saveGame and loadSavedGame move to and from the record
 * store.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ScriptActor extends GameEngine {
    /**
     * Image slots for script-drawn pictures: extended opcode 134 allocates the array, 135 drops
     * it, 136 fills the slot chosen by imageIndex and 138 draws it.
     */
    public static Image[] images = null;
    /**
     * Slot used by extended opcodes 136 and 138; set by extended opcode 139 and kept across actors
     * and frames because it is static.
     */
    public static int imageIndex;
    /**
     * Opcode of the instruction being executed; static because only one actor runs at a time.
     */
    private static short opcode;
    /**
     * Bit queue telling which operands are register references: each readOperandByte or readShort
     * tests bit 0 and shifts right, so -1 resolves every operand while 0 resolves none.
     */
    private static int operandMode;
    /**
     * Bytecode of the current level, shared by all actors; opcodes 38 and 39 and the
     * return-address stack also write into it as data.
     */
    public static byte[] script;
    /**
     * Highest slot number handed out so far; spawnActor looks for free slots below it and appends
     * at it when none is free.
     */
    public static int actorCount;
    /**
     * Actor slots indexed by the numbers stored in order; a null entry is a free slot that
     * spawnActor can reuse.
     */
    public static ScriptActor[] actors;
    /**
     * Number of used entries in order; updateActors iterates over this many and addToOrder appends
     * at this index.
     */
    public static int activeCount;
    /**
     * Slot numbers in run and draw order; updateActors skips entries equal to -9999 and sorts the
     * rest by depth plus posY.
     */
    public static short[] order;
    /**
     * Bubble-sort passes allowed this frame; reset to 0 by updateActors, raised by opcode 49 and
     * extended opcode 73, and any value above 99 means sort until a pass makes no swap.
     */
    public static short sortPasses;
    public static int loopIndex;
    public static FrameSet frameSet;
    /**
     * Set by loadScene so the first camera-follow instruction (extended opcode 15) jumps the
     * camera straight to its target; cleared there or when updateActors redraws the map.
     */
    private static boolean needsCameraSnap;
    public static String textFileName = "text.txt";
    public static String backgroundName;
    public static String overlayName;
    public static String frameSetName;
    public static String mapName;
    /**
     * Per-resource markers compared by loadScene to skip reloading: slot 0 background hash, 1
     * overlay hash, 2 frame set hash, 8 tile hash, 9 text file hash, and 7 the level number;
     * startGame fills all with -1.
     */
    public static int[] savedHashes;
    public short cellWidth;
    public short cellHeight;
    /**
     * activeLayer, otherLayer and layerIndex hold three layer numbers that updateActors and render
     * rotate between themselves each frame.
     */
    public static int activeLayer;
    public static int otherLayer;
    public static int layerIndex;
    public static byte scriptVersion;
    public static byte scriptRevision;
    /**
     * Global script registers: operand indices below 60 address them directly and indices 120 to
     * 127 map onto entries 49 to 56.
     */
    public static int[] registers = new int[57];
    /**
     * Saved-game data, addressed by extended opcodes 2 and 3 as 16-bit little-endian slots (slot n
     * uses bytes 2n and 2n+1) and written whole to record 1 of the record store.
     */
    public static byte[] recordBuffer = new byte[400];
    public static Random random = new Random();
    public static boolean cameraMoved;
    public static short pendingSlot;
    /**
     * When true, updateActors frees this actor's slot instead of running it.
     */
    public boolean removed;
    /**
     * Offset in script where this actor resumes on its next run.
     */
    public int pc;
    /**
     * -1 means no pending call; a non-negative value is the single saved return offset; values
     * below -1 come from extended opcode 233 and keep a stack pointer into script in their low 15
     * bits.
     */
    private int returnAddress;
    /**
     * Loop start recorded by opcode 22 and jumped back to by opcode 13.
     */
    private int labelPos;
    /**
     * Condition flag and accumulator: compare, arithmetic and load opcodes set it, and opcodes 1,
     * 2 and extended 18 and 19 branch on it.
     */
    private int compareResult;
    /**
     * stepOffset and repeatCount hold drawAnimation's progress: the frame offset of the current
     * step and the calls left before the next step.
     */
    private short stepOffset;
    private byte repeatCount;
    private byte visible;
    /**
     * 0 places the actor in map coordinates relative to the camera; any other value (set by
     * extended opcode 1) places it relative to the screen on a grid chosen by that value.
     */
    private byte screenSpace;
    /**
     * -1 disables culling, 0 culls at the view edge, and a positive value widens the kept area by
     * that many tiles on each side.
     */
    public byte cullMargin;
    private short lastBaseFrame;
    /**
     * Destination used by saveReturnAddress for calls; jumps also copy their new pc here.
     */
    private int jumpTarget;
    /**
     * Frame whose bounds are in left, right, top and bottom; -1 means no bounds yet, so
     * updateActors does not cull the actor.
     */
    private short currentFrame;
    public short posX;
    public short posY;
    /**
     * Sort key added to posY when ordering; scripts set it as a value shifted left by 16, so depth
     * outweighs any y difference.
     */
    public int depth;
    public short left;
    public short right;
    public short top;
    public short bottom;
    private short drawX;
    private short drawY;
    /**
     * posXFixed and posYFixed carry the position with 7 fraction bits; posX and posY are these
     * shifted right by 7.
     */
    public int posXFixed;
    public int posYFixed;
    private short cellX;
    private short cellY;
    /**
     * Per-actor variables: operand indices 60 to 78 address this actor's own array, and 128 upward
     * address the array of the actor in targetIndex.
     */
    private short[] localVars = new short[19];
    /**
     * Slot of the actor last spawned by this one, used for operand indices 128 and up; -1 makes
     * reads return 0 and writes do nothing.
     */
    private short targetIndex;
    /**
     * typeId of the actor that spawned this one.
     */
    private short spawnType;
    public short typeId;
    private boolean reverse;
    /**
     * Screen-space shift added when drawing and subtracted when positioning, so grid cells are
     * centred in the leftover screen pixels.
     */
    private short offsetX;
    private short offsetY;

    /**
     * Builds a one-actor pool that starts at offset 0 of level 0's script, resets the camera and
     * all load markers, and runs one frame so the first script can name the resources for the
     * scene.
     */
    public static boolean startGame(String levelName) {
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short) 0);
        loadScript(0, 0);
        cameraX = 0;
        cameraY = 0;
        resetActors();
        // -1 marks every resource as not loaded, so loadScene loads each one unless its hash also
        // happens to be -1, as it is when a name is absent.
        savedHashes = new int[10];
        for (int i = 0; i < 10; i++) {
            savedHashes[i] = -1;
        }
        GameEngine.resetEngine();
        activeLayer = 0;
        otherLayer = 1;
        layerIndex = 2;
        // Running the first frame here lets actor 0 execute its opening instructions before the
        // map is reported as loaded.
        updateActors();
        GameCanvas.mapLoaded = true;
        return true;
    }

    /**
     * Reads level's bytecode into script: two header bytes give version and revision, then a table
     * of 3-byte entries, one per level, gives where each level's data starts. Returns false if
     * reading fails, leaving script as it was. When music is off it asks for garbage collection
     * before and after, more often when sound is also off.
     */
    public static boolean loadScript(int level, int sublevel) {
        InputStream is;
        if (!GameCanvas.musicOn) {
            System.gc();
            if (!GameCanvas.soundOn) {
                System.gc();
                System.gc();
            }

        }
        is = GameEngine.openResource("/allscripts1.bin");
        try {
            scriptVersion = (byte) is.read();
            scriptRevision = (byte) is.read();
            is.skip(level * 3);
            // 24-bit little-endian offset of the level's script, counted from the start of the offset table
            int offset = (is.read() & 0xff | (is.read() & 0xff) << 8
                    | (is.read() & 0xff) << 16) - 3 - level * 3;
            // The entry is read after skipping level entries, so 3 + level*3 table bytes have been
            // consumed; for level 2 and a stored offset of 500, 500 - 3 - 6 = 491 more bytes are
            // skipped to land on offset 500.
            is.skip(offset);
            // The length comes from GameEngine.readLength, and one byte after it is skipped before
            // the script bytes.
            int size = GameEngine.readLength(is);
            is.skip(1);
            script = new byte[size];
            GameEngine.readFully(is, script, 0, size);
            is.close();
            is = null;
        } catch (IOException e) {
            return false;
        }
        if (!GameCanvas.musicOn) {
            System.gc();
            if (!GameCanvas.soundOn) {
                System.gc();
                System.gc();
            }
        }
        return true;
    }

    /**
     * Replaces the pool with 50 empty slots and puts a fresh actor 0, starting at script offset 0,
     * first in the order.
     */
    public static void resetActors() {
        order = new short[50];
        activeCount = 1;
        actorCount = 1;
        actors = new ScriptActor[50];
        actors[0] = new ScriptActor(0, (short) 0);
        order[0] = 0;
    }

    /**
     * Does nothing unless the progress screen is shown; otherwise it forces a synchronous repaint
     * and sleeps 10 ms so the screen can update during blocking loads.
     */
    public static void repaintProgress(int progress) {
        if (!showProgress)
            return;
        loadPercent = progress;
        CGame.canvas.repaint();
        CGame.canvas.serviceRepaints();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Switches to another level's script and reloads the resources it names. Frame set, background
     * tiles and overlay are reloaded only when their names changed since the last load, compared
     * through savedHashes. Each resource name must be set by script opcodes before this is called.
     * The scene ends with a fresh actor pool starting at script offset 0.
     */
    public void loadScene(int level, int sublevel) {
        GameEngine.sceneTimer = 0;
        GameEngine.sceneCounter = 0;
        GameEngine.sceneStep = 0;
        GameEngine.scenePhase = 0;
        noBackground = false;
        GameEngine.loading = true;
        repaintProgress(0);
        repaintProgress(5);
        // On failure the current scene state is left as it is and the load stops here.
        if (!loadScript(level, 0))
            return;
        savedHashes[7] = level;
        repaintProgress(20);
        GameCanvas.frameRate = 2;

        // A throwaway one-actor pool stands in while resources load, so the previous actors can be
        // collected.
        actorCount = 0;
        actors = new ScriptActor[1];
        actors[0] = new ScriptActor(0, (short) 0);
        order = null;
        if (!GameCanvas.musicOn) {
            System.gc();
            if (!GameCanvas.soundOn)
                System.gc();
        }
        if (frameSetName != null) {
            int frameSetHash = frameSetName.hashCode();
            int textHash = textFileName.hashCode();
            // A text file change alone also rebuilds the frame set; the second argument is true
            // when the frame set name is unchanged.
            if (frameSetHash != savedHashes[2] || textHash != savedHashes[9]) {
                frameSet = null;
                frameSet = new FrameSet(frameSetName, frameSetHash == savedHashes[2]);
                repaintProgress(40);
                if (textData != null && textData.length > 0)
                    GameEngine.loadTextFile(textFileName);
                savedHashes[2] = frameSetHash;
                savedHashes[9] = textHash;
            }
        }
        repaintProgress(80);
        needsCameraSnap = true;
        repaintProgress(85);
        int backgroundHash = -1;
        int overlayHash = -1;
        int tileHash = -1;
        String mapFileName;
        // The tile map comes from mapName unless it is absent or "*", then from the background
        // name.
        if (mapName != null && !mapName.equals("*"))
            mapFileName = mapName;
        else
            mapFileName = backgroundName;
        // A null or "*" background means no background image; the map then gets 16-pixel tiles and
        // a 100 by 100 size.
        if (backgroundName != null && !backgroundName.equals("*")) {
            backgroundHash = backgroundName.hashCode();
            noBackground = false;
        } else {
            noBackground = true;
        }
        if (overlayName != null)
            overlayHash = overlayName.hashCode();
        boolean backgroundChanged = false;
        if (backgroundHash != savedHashes[0] || tileHash != savedHashes[8]) {
            backgroundImage = null;
            if (!noBackground)
                backgroundImage = loadImage("/" + backgroundName + ".png", null);
            savedHashes[0] = backgroundHash;
            savedHashes[8] = tileHash;
            backgroundChanged = true;
        }
        repaintProgress(90);
        if (noBackground) {
            tileWidth = 16;
            tileHeight = 16;
            layerWidth = 100;
            layerHeight = 100;
            mapWidth = 100;
            mapHeight = 100;
            initTiles();
        } else {
            if (loadTileset(mapFileName, 0, 0)) {
                initTiles();
                // Number of tile columns in the background image; for a 128-pixel-wide image with
                // 16-pixel tiles this is 8.
                backgroundColumns = backgroundImage.getWidth() / tileWidth;
            }
        }

        if (overlayName != null && !overlayName.equals("*")) {
            // The overlay is also reloaded when the background changed, and the background's path
            // is handed to loadImage along with it.
            if (overlayHash != savedHashes[1] || backgroundChanged) {
                String overlayPath = null;
                if (backgroundName != null && !backgroundName.equals("*"))
                    overlayPath = "/" + backgroundName + ".png";
                overlayImage = loadImage("/" + overlayName + ".png", overlayPath);
                overlayColumns = overlayImage.getWidth() / tileWidth;
                // Overlay tile count is columns times rows; a 64 by 48 image with 16-pixel tiles
                // gives 4 * 48 / 16 = 12.
                overlayTileCount = overlayColumns * overlayImage.getHeight() / tileHeight;
            }
        } else {
            overlayColumns = 0;
            overlayTileCount = 0;
        }

        savedHashes[1] = overlayHash;
        // A background only one pixel wide is discarded as if no image were present.
        if (backgroundImage != null && backgroundImage.getWidth() == 1)
            backgroundImage = null;
        repaintProgress(95);
        if (GameEngine.layerBuffer != null) {
            GameEngine.clearLayerBuffer();
        } else {
            GameEngine.createLayerBuffer();
        }

        repaintProgress(97);
        resetActors();
        // Actor 0 of the new scene is never culled.
        actors[0].cullMargin = -1;
        cameraReady = false;
        needsRedraw = false;
        repaintProgress(100);
        // The background name is cleared after use, so the next scene change needs opcode 51 to
        // name one again.
        backgroundName = null;
        GameEngine.loading = false;
        showProgress = false;
    }

    /**
     * New actors start with cells the size of map tiles, no target actor and no pending return.
     */
    public ScriptActor(int programCounter, short type) {
        pc = programCounter;
        cellWidth = (short) tileWidth;
        cellHeight = (short) tileHeight;
        targetIndex = -1;
        returnAddress = -1;
        typeId = type;
    }

    /**
     * One game frame. It runs every live actor's script in the current order and culls those
     * outside the camera view. It then sorts the order by depth plus posY and swaps layers.
     * loopIndex is static so addToOrder can shift it when it removes entries during the loop.
     */
    public static void updateActors() {

        short actorId = 0;
        short nextId = 0;
        GameEngine.beginUpdate();
        sortPasses = 0;
        cameraMoved = false;
        GameCanvas.tickCount++;
        loopIndex = 0;
        while (loopIndex < activeCount) {
            actorId = order[loopIndex];
            if (actorId != -9999) {
                // Once a script error or extended opcode 24 clears CGame.ready, the rest of the
                // frame, including the sort and layer swap, is abandoned.
                if (!CGame.ready)
                    return;

                if (actors[actorId] != null) {
                    if (actors[actorId].removed) {
                        actors[actorId] = null;
                    } else {
                        byte margin = actors[actorId].cullMargin;
                        // Freshly spawned actors have posX -1 and unpositioned ones have
                        // currentFrame -1, and neither is culled until both are set.
                        if (margin != -1 && actors[actorId].posX != -1
                                && actors[actorId].currentFrame != -1) {
                            int marginX = 0;
                            int marginY = 0;
                            if (margin > 0) {
                                // For margin 2 and 16-pixel tiles the kept area extends 32 pixels
                                // beyond each side of the view.
                                marginX = margin * tileWidth;
                                marginY = margin * tileHeight;
                            }
                            // actors outside the view (plus margin) are not run this frame
                            if (actors[actorId].right < cameraX - marginX
                                    || actors[actorId].left > cameraX + viewWidth + marginX
                                    || actors[actorId].top > cameraY + viewHeight + marginY
                                    || actors[actorId].bottom < cameraY - marginY) {
                                loopIndex++;
                                continue;
                            }
                        }
                        // A true result means the script ended, so the slot is freed for reuse.
                        if (actors[actorId].runScript(actorId))
                            actors[actorId] = null;
                    }
                }
            }
            loopIndex++;
        }

        // More than 99 requested passes becomes an effectively unlimited sort that stops after the
        // first pass without swaps.
        if (sortPasses > 99)
            sortPasses = 9999;

        // bubble sort of the draw order by depth + posY, empty slots are skipped
        boolean done = false;
        // Adjacent live entries are compared and swapped when the first has the larger depth plus
        // posY, so for equal depth an actor at y 50 moves after one at y 40 and is drawn later, on
        // top.
        for (int pass = 0; pass < sortPasses && !done; pass++) {
            done = true;
            int lastIndex = activeCount - 1;
            for (int i = 0; i < lastIndex; i++) {
                int j = i;
                boolean skipped;
                do {
                    skipped = false;
                    if (j > lastIndex)
                        break;
                    actorId = order[j];
                    if (actors[actorId] == null) {
                        skipped = true;
                        j++;
                        i++;
                    }
                } while (skipped);
                if (j > lastIndex)
                    break;
                int k = j + 1;
                do {
                    skipped = false;
                    if (k > lastIndex)
                        break;
                    nextId = order[k];
                    if (actors[nextId] == null) {
                        skipped = true;
                        k++;
                        i++;
                    }
                } while (skipped);
                if (k > lastIndex)
                    break;
                if (actors[actorId].depth + actors[actorId].posY > actors[nextId].depth + actors[nextId].posY) {
                    order[j] = nextId;
                    order[k] = actorId;
                    done = false;
                }
            }
        }

        // The map is redrawn only when a camera instruction moved the camera this frame and a
        // background exists.
        if (!noBackground && cameraMoved) {
            needsCameraSnap = false;
            GameEngine.redrawMap();
        }
        // The layer just drawn into becomes otherLayer and is prepared for the next frame.
        int tmp = activeLayer;
        activeLayer = otherLayer;
        otherLayer = tmp;
        GameEngine.refreshLayer(0, 31);
        GameEngine.prepareLayer(otherLayer);
    }

    /**
     * Reads a zero-terminated string from script at pc, turning each byte directly into a char,
     * and leaves pc just past the terminator.
     */
    public String readString() {
        StringBuffer strbuf = new StringBuffer();
        while (script[pc] != 0)
            strbuf.append((char) script[pc++]);
        pc++;
        return strbuf.toString();
    }

    /**
     * Reads a signed byte and, if the current mode bit is set, replaces it with the value of the
     * register it indexes.
     */
    private int readOperandByte() {
        int i = script[pc++];
        if ((operandMode & 1) != 0)
            i = resolveOperand(i);
        operandMode >>= 1;
        return i;
    }

    private int readShort() {
        // Little-endian with a signed high byte: bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give
        // -1.
        int i = script[pc + 1] << 8 | script[pc] & 0xff;
        pc += 2;
        if ((operandMode & 1) != 0)
            i = resolveOperand(i);
        operandMode >>= 1;
        return i;
    }

    private int readUnsignedShort() {
        // The mask maps the result into 0 to 65535, which is how script offsets are read.
        return readShort() & 0xffff;
    }

    // 0-59 global registers, 60-118 own locals, 120-127 global registers 49-56, 128+ locals of the target actor
    private int resolveOperand(int idx) {
        // Masking turns negative bytes into 128 to 255, so byte -126 becomes 130 and reads local 2
        // of the target actor.
        idx &= 0xff;
        if (idx < 60)
            return registers[idx];
        if (idx < 120)
            return localVars[idx - 60];
        if (idx < 128)
            return registers[(idx - 120) + 49];
        try {
            return actors[targetIndex].localVars[idx - 128];
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Writes value to the location resolveOperand would read; locals keep only the low 16 bits and
     * writes to a missing target are dropped.
     */
    private void storeOperand(int idx, int value) {
        idx &= 0xff;
        if (idx < 60)
            registers[idx] = value;
        else if (idx < 120)
            localVars[idx - 60] = (short) value;
        else if (idx < 128)
            registers[(idx - 120) + 49] = value;
        else
            try {
                actors[targetIndex].localVars[idx - 128] = (short) value;
            } catch (Exception e) {
            }
    }

    /**
     * Converts 1/64-cell units into the 7-bit fixed-point position: with cellWidth 16, 64 becomes
     * 64*16*2 = 2048, which is 16 pixels after the shift by 7.
     */
    public int scaleX(int i) {
        return i * cellWidth << 1;
    }

    public int scaleY(int i) {
        return i * cellHeight << 1;
    }

    /**
     * Inverse of scaleY: takes a fixed-point value and returns 1/64-cell units, so posYFixed 4096
     * (32 px) with cellHeight 16 gives 2048/16 = 128, two cells.
     */
    public int pixelToCellY(int i) {
        return (i >> 1) / cellHeight;
    }

    public int pixelToCellX(int i) {
        return (i >> 1) / cellWidth;
    }

    /**
     * Bounds come from the frame's own offset and size in the frame set, relative to the actor's
     * position.
     */
    private void setFrameBounds(short frameIndex) {
        currentFrame = frameIndex;
        left = (short) (posX + frameSet.getOffsetX(currentFrame));
        top = (short) (posY + frameSet.getOffsetY(currentFrame));
        right = (short) (left + frameSet.getFrameWidth(frameIndex));
        bottom = (short) (top + frameSet.getFrameHeight(frameIndex));
    }

    /**
     * Computes drawX and drawY and sets visible; map-space actors are culled against the camera
     * view, while screen-space actors are always drawn. Nothing is visible until a camera
     * instruction has set cameraReady.
     */
    private boolean isOnScreen() {
        visible = 0;
        if (!cameraReady)
            return false;
        if (screenSpace == 0) {
            drawX = (short) (posX - cameraX);
            drawY = (short) (posY - cameraY);
            if (left > cameraX + viewWidth)
                return false;
            if (top > cameraY + viewHeight)
                return false;
            // An actor is dropped on the left only when its whole span lies left of the camera,
            // and likewise above it.
            if (left < cameraX && right < cameraX)
                return false;
            if (top < cameraY && bottom < cameraY)
                return false;
        } else {
            drawX = (short) (posX + offsetX);
            drawY = (short) (posY + offsetY);
        }
        visible = 1;
        return true;
    }

    /**
     * Draws currentFrame at the position found by isOnScreen and marks the screen for redraw.
     */
    private void drawFrame() {
        if (!isOnScreen())
            return;
        GameEngine.drawTile(screenSpace != 0, currentFrame, drawX, drawY);
        needsRedraw = true;
    }

    /**
     * Draws text textIndex at the actor's position; only in mode 4 are the bounds widened to the
     * text size by anchor, otherwise they shrink to the position itself before the visibility
     * test.
     */
    private void drawText(int mode, int anchorX, int anchorY, int textIndex,
                                int wrapX) {
        left = right = posX;
        top = bottom = posY;
        if (mode == 4) {
            int w = GameEngine.getTextWidth(textIndex);
            switch (anchorX) {
                case 1:
                    left -= w >> 1;
                    right += w >> 1;
                    break;
                case 2:
                    left -= w;
                    break;
                // Anchor 0 yields left = x - w/2 and right = x + 1.5w, so text 20 wide at x 100
                // spans 90 to 130.
                case 0:
                    right += w;
                    left -= w >> 1;
                    right += w >> 1;
                    break;
                default:
                    break;
            }
            w = GameEngine.getTextHeight(textIndex);
            switch (anchorY) {
                case 1:
                    top -= w >> 1;
                    bottom += w >> 1;
                    break;
                case 2:
                    top -= w;
                    break;
                case 0:
                    bottom += w;
                    top -= w >> 1;
                    bottom += w >> 1;
                    break;
                default:
                    break;
            }
        }
        if (!isOnScreen())
            return;
        GameEngine.drawString(
                screenSpace != 0,
                mode,
                drawX,
                drawY,
                anchorX,
                anchorY,
                textIndex,
                wrapX);
        needsRedraw = true;
    }

    /**
     * Draws a box of kind, w and h aligned on the actor's position: 1 centres, 2 puts the position
     * at the right or bottom edge, anything else at the left or top.
     */
    private void drawBox(short kind, short w, short h, short alignX,
                            short alignY) {
        short origX = posX;
        short origY = posY;
        left = right = posX;
        top = bottom = posY;
        if (alignX == 1)
            left -= w >> 1;
        else if (alignX == 2)
            left -= w;
        right = (short) (left + w);
        if (alignY == 1)
            top -= h >> 1;
        else if (alignY == 2)
            top -= h;
        bottom = (short) (top + h);
        // The position is moved to the box's corner only for isOnScreen, which then gives corner
        // draw coordinates, and restored straight after.
        posX = left;
        posY = top;
        boolean onScreen = isOnScreen();
        posX = origX;
        posY = origY;
        if (!onScreen)
            return;
        GameEngine.drawBox(screenSpace != 0, kind, drawX, drawY, w, h);
        needsRedraw = true;
    }

    /**
     * Same alignment rules as drawBox, using the size of the loaded image in slot imageIdx, which
     * must already hold an image.
     */
    private void drawImage(int imageIdx, int alignX, int alignY) {
        short savedX = posX;
        short savedY = posY;
        int w = images[imageIdx].getWidth();
        int h = images[imageIdx].getHeight();
        if (alignX == 1)
            posX -= w >> 1;
        else if (alignX == 2)
            posX -= w;
        if (alignY == 1)
            posY -= h >> 1;
        else if (alignY == 2)
            posY -= h;
        left = posX;
        top = posY;
        right = (short) (left + w);
        bottom = (short) (top + h);
        boolean visible = isOnScreen();
        posX = savedX;
        posY = savedY;
        if (!visible)
            return;
        GameEngine.drawImageAt(screenSpace != 0, imageIdx, drawX, drawY);
        needsRedraw = true;
    }

    /**
     * When not a refresh, layerIndex swaps with activeLayer before the map is painted from the
     * selected layer.
     */
    public static void render(Graphics g, boolean refresh) {
        if (!refresh) {
            int i = layerIndex;
            layerIndex = activeLayer;
            activeLayer = i;
        }
        GameEngine.selectLayer(layerIndex);
        GameEngine.paintMap(g, frameSet);
    }

    /**
     * Moves by deltas in 1/64-cell units; bounds shift by the change in whole pixels, so culling
     * stays right without recomputing the frame. With posX 100, cellWidth 16 and dx 64, posXFixed
     * goes from 12800 to 14848, so posX becomes 116 and the bounds move 16.
     */
    public void moveBy(int dx, int dy) {
        if (dx != 0)
            posXFixed += scaleX(dx);
        if (dy != 0)
            posYFixed += scaleY(dy);
        int diff = posX;
        posX = (short) (posXFixed >> 7);
        diff -= posX;
        left -= diff;
        right -= diff;
        diff = posY;
        posY = (short) (posYFixed >> 7);
        diff -= posY;
        top -= diff;
        bottom -= diff;
    }


    /**
     * Fills recordBuffer from record 1 of the existing store, without creating one; false when the
     * store is missing or empty, or opening, reading or closing fails. Progress calls only advance
     * the loading screen.
     */
    public static boolean loadSavedGame() {
        GameEngine.loading = true;
        RecordStore recordStore = null;
        repaintProgress(0);
        repaintProgress(5);
        repaintProgress(10);
        repaintProgress(15);

        try {
            recordStore = RecordStore.openRecordStore("Elocom", false);
            if (recordStore.getNumRecords() == 0) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception e) {
                }
                GameEngine.loading = false;
                return false;
            }
            recordStore.getRecord(1, recordBuffer, 0);
            repaintProgress(80);
        } catch (Exception e) {
            GameEngine.loading = false;
            return false;
        }

        try {
            if (recordStore != null)
                recordStore.closeRecordStore();

        } catch (Exception e) {
            GameEngine.loading = false;
            return false;
        }

        repaintProgress(85);

        repaintProgress(90);

        repaintProgress(95);

        GameEngine.loading = false;
        GameEngine.showProgress = false;
        return true;
    }

    /**
     * Writes recordBuffer as the only record of the store and returns whether writing succeeded;
     * errors while closing are ignored.
     */
    public static boolean saveGame() {
        boolean saved = false;
        GameEngine.loading = true;
        repaintProgress(0);
        repaintProgress(5);
        repaintProgress(10);
        repaintProgress(15);
        RecordStore recordStore = null;
        try {

            // Deleting first means the reopened store is normally new and empty, so addRecord
            // makes the buffer record 1; setRecord runs only when the old store was not deleted.
            try {
                RecordStore.deleteRecordStore("Elocom");
            } catch (Exception e) {
            }

            recordStore = RecordStore.openRecordStore("Elocom", true);
            if (recordStore.getNumRecords() > 0)
                recordStore.setRecord(1, recordBuffer, 0, recordBuffer.length);
            else
                recordStore.addRecord(recordBuffer, 0, recordBuffer.length);
            System.err.println("rmssize: " + recordBuffer.length);
            saved = true;
            repaintProgress(80);
        } catch (Exception e) {
            saved = false;
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }

        repaintProgress(85);

        repaintProgress(90);


        repaintProgress(95);

        GameEngine.loading = false;
        GameEngine.showProgress = false;
        return saved;
    }

    /**
     * Centres the actor in cell cellX: cell 3 with width 16 gives posX 56 and posXFixed 7168;
     * currentFrame -1 pauses culling until a frame is drawn again.
     */
    private void resetXFromCell() {
        currentFrame = -1;
        posX = (short) (cellX * cellWidth + (cellWidth >> 1));
        posXFixed = posX << 7;
    }

    private void resetYFromCell() {
        currentFrame = -1;
        posY = (short) (cellY * cellHeight + (cellHeight >> 1));
        posYFixed = posY << 7;
    }

    // jumps to jumpTarget; the return address goes either to the single slot or,
    // after opcode 233, onto a stack kept inside the script data
    public void saveReturnAddress() {
        // In stack mode the current pc is stored little-endian at the offset in the low 15 bits,
        // which then moves up by 2; after extended opcode 233 with 0x0100 the first call writes
        // script[256] and script[257]. In single-slot mode a nested call overwrites the earlier
        // return offset.
        if (returnAddress < -1) {
            int i = returnAddress & 0x7fff;
            returnAddress += 2;
            script[i++] = (byte) pc;
            script[i++] = (byte) (pc >> 8);
            pc = jumpTarget;
        } else {
            returnAddress = pc;
            pc = jumpTarget;
        }
    }

    /**
     * Puts a new actor starting at pc into the highest free slot below actorCount, or appends one
     * when none is free and fewer than 49 slots are used; otherwise nothing is spawned and
     * targetIndex stays -1. The newcomer gets typeId equal to its slot, this actor's typeId as
     * spawnType, and posX -1 until a script places it.
     */
    public void spawnActor(int pc, int startDepth) {
        targetIndex = -1;
        for (int i = 0; i < actorCount; i++)
            if (actors[i] == null)
                targetIndex = (short) i;

        if (targetIndex == -1) {
            if (actorCount >= 49)
                return;
            targetIndex = (short) actorCount;
            order[targetIndex] = targetIndex;
            actorCount++;
        }
        actors[targetIndex] = new ScriptActor(pc, targetIndex);
        actors[targetIndex].posX = -1;
        actors[targetIndex].spawnType = typeId;
        actors[targetIndex].depth = startDepth;
        addToOrder(targetIndex);
    }

    /**
     * Removes every order entry equal to actorIdx or pointing at an empty slot, packs the array,
     * and appends actorIdx at the end. loopIndex is pulled back for removals before it so
     * updateActors does not skip an actor. An actor appended after the current position runs later
     * in the same frame.
     */
    public void addToOrder(int actorIdx) {
        for (int i = 0; i < activeCount; i++) {
            int idx = order[i];
            if (idx != actorIdx && (idx < 0 || actors[idx] != null))
                continue;
            int j = activeCount - i - 1;
            System.arraycopy(order, i + 1, order, i, j);
            --activeCount;
            order[activeCount] = 0;
            if (loopIndex > i)
                loopIndex--;
            i--;
        }
        order[activeCount++] = (short) actorIdx;
    }

    /**
     * Places the actor at x, y with anchors from mode: bits 0-1 select left, centre (1) or right
     * edge (2, 3), bits 2-3 top, centre (4) or bottom (8, 12). Map-space positions are relative to
     * the view plus camera, screen-space ones relative to the screen. Mode 5 in map space with a
     * 176 by 208 view, camera at (32, 64) and x = y = 0 gives (120, 168).
     */
    private void setPosition(int x, int y, int mode) {
        switch (mode & 3) {
            case 1:
                if (screenSpace == 0)
                    x += viewWidth >> 1;
                else
                    x += screenWidth >> 1;
                break;
            case 2:
            case 3:
                if (screenSpace == 0)
                    x += viewWidth;
                else
                    x += screenWidth;
                break;
            default:
                break;
        }
        switch (mode & 0xc) {
            case 4:
                if (screenSpace == 0)
                    y += viewHeight >> 1;
                else
                    y += screenHeight >> 1;
                break;
            case 8:
            case 12:
                if (screenSpace == 0)
                    y += viewHeight;
                else
                    y += screenHeight;
                break;
            default:
                break;
        }
        if (screenSpace == 0) {
            x += cameraX;
            y += cameraY;
        }
        x -= offsetX;
        y -= offsetY;
        posX = (short) x;
        posY = (short) y;
        posXFixed = posX << 7;
        posYFixed = posY << 7;
        // The cell is recomputed only when cell sizes are positive, avoiding division by zero.
        if (cellWidth > 0 && cellHeight > 0) {
            cellX = (short) (posX / cellWidth);
            cellY = (short) (posY / cellHeight);
        }
    }

    /**
     * Draws one animation step from five operands: base frame, step count, frames per step, delay
     * (negative plays backwards) and a mask of which frames of the step to draw. Base 10, 3 steps,
     * 1 frame per step, delay 2 and mask 1 draw frames 10, 10, 11, 11, 12, 12, 10 over successive
     * calls.
     */
    public void drawAnimation(boolean draw) {
        boolean isFirst = false;
        short unionLeft = 0;
        short unionRight = 0;
        short unionTop = 0;
        short unionBottom = 0;
        short baseFrame = (short) readOperandByte();
        short stepCount = (short) readOperandByte();
        short framesPerStep = (short) readOperandByte();
        int delay = readOperandByte();
        boolean reverse = false;
        // a negative delay plays the animation backwards
        if (delay < 0) {
            reverse = true;
            delay = -delay;
        }
        // A change of base frame or direction restarts from the first step (or the last when
        // reversed); an expired counter only reloads the delay.
        if (baseFrame != lastBaseFrame || this.reverse != reverse || repeatCount <= 0) {
            repeatCount = (byte) delay;
            if (baseFrame != lastBaseFrame || this.reverse != reverse)
                stepOffset = reverse ? (short) ((stepCount - 1) * framesPerStep) : 0;
        }
        this.reverse = reverse;
        int mask = readOperandByte();
        lastBaseFrame = baseFrame;
        short startTile = (short) (stepOffset + baseFrame);
        repeatCount--;
        if (repeatCount == 0)
            if (reverse)
                stepOffset -= framesPerStep;
            else
                stepOffset += framesPerStep;
        // Offsets past the last step wrap to 0 and negative ones to the last step, so both
        // directions loop.
        if (stepOffset >= stepCount * framesPerStep)
            stepOffset = 0;
        if (stepOffset < 0)
            stepOffset = (short) ((stepCount - 1) * framesPerStep);
        // each set bit of the mask draws one frame of the step; the bounds become their union
        for (int i = 0; i < framesPerStep; i++) {
            if ((mask & 1) == 1) {
                setFrameBounds(startTile);
                drawFrame();
                if (!isFirst) {
                    unionLeft = left;
                    unionRight = right;
                    unionTop = top;
                    unionBottom = bottom;
                    isFirst = true;
                } else {
                    if (unionLeft > left)
                        unionLeft = left;
                    if (unionRight < right)
                        unionRight = right;
                    if (unionTop > top)
                        unionTop = top;
                    if (unionBottom < bottom)
                        unionBottom = bottom;
                }
            }

            startTile++;
            mask >>>= 1;
        }

        // Bounds become the union of the frames drawn, which is what updateActors culls against.
        left = unionLeft;
        right = unionRight;
        top = unionTop;
        bottom = unionBottom;
    }





    /**
     * Interprets this actor's bytecode from pc until an instruction stops it. False means resume
     * at pc next frame; true means the actor has finished, or an error occurred and CGame.ready
     * was cleared. index is the actor's slot, used by updateActors to free it.
     */
    public boolean runScript(int index) {
        try {
            int operandByte;
            int operandByte1;
            do {
                // low six bits select the opcode, the top two bits tell which operands are register references
                opcode = script[pc++];
                // Mode 1 becomes -1 so every operand is a register; mode 2 reads an extra byte
                // whose bit n marks operand n; mode 3 marks the first two. Several opcodes only
                // test whether the mode is nonzero. Example: opcode byte 0x89 then 0x02 is opcode
                // 9 with a literal dx and a register dy.
                operandMode = (opcode & 0xc0) >> 6;
                opcode = (short) (opcode & 0x3f);
                if (operandMode == 1) {
                    operandMode = -1;
                } else if (operandMode == 2) {
                    operandMode = script[pc++] & 0xff;
                }
                switch (opcode) {
                    case 0:
                        // Opcode 0: destination register gets a literal byte or, with a mode set,
                        // the value of a source register.
                        operandByte = script[pc++];
                        if (operandMode != 0)
                            operandByte1 = resolveOperand(script[pc++]);
                        else
                            operandByte1 = script[pc++];
                        storeOperand(operandByte, operandByte1);
                        break;

                    case 1:
                        operandByte = script[pc++];
                        if (operandMode != 0)
                            operandByte = resolveOperand(operandByte);
                        // Opcodes 1 and 2 branch when compareResult equals, or differs from, the
                        // operand; the signed offset counts from the offset byte, so offset 5 at
                        // 100 jumps to 105, and if not taken the byte is skipped.
                        operandByte1 = script[pc];
                        if (compareResult == operandByte) {
                            pc += operandByte1;
                            jumpTarget = pc;
                        } else {
                            pc++;
                        }
                        break;
                    case 2:
                        operandByte = script[pc++];
                        if (operandMode != 0)
                            operandByte = resolveOperand(operandByte);
                        operandByte1 = script[pc];
                        if (compareResult != operandByte) {
                            pc += operandByte1;
                            jumpTarget = pc;
                        } else {
                            pc++;
                        }
                        break;

                    case 3:
                        operandByte = script[pc++];
                        operandByte1 = readShort();
                        storeOperand(operandByte, operandByte1);
                        break;

                    case 4:
                        // Unsigned offset from the offset byte, forward by default and backward
                        // when any mode bit is set: 0x10 at 200 leads to 216 or 184.
                        operandByte = script[pc] & 255;
                        if (operandMode != 0)
                            operandByte = -operandByte;
                        pc += operandByte;
                        jumpTarget = pc;
                        break;

                    case 5:
                        // Opcode 5 jumps to an absolute script offset; opcode 7 below calls one
                        // through saveReturnAddress.
                        jumpTarget = readUnsignedShort();
                        pc = jumpTarget;
                        break;

                    case 6:
                        operandByte = script[pc++];
                        // Opcode 6: the first operand is always a register; compareResult becomes
                        // 1 when it equals the second.
                        operandByte = resolveOperand(operandByte);
                        if (operandMode != 0)
                            operandByte1 = resolveOperand(script[pc++]);
                        else
                            operandByte1 = script[pc++];
                        if (operandByte == operandByte1)
                            compareResult = 1;
                        else
                            compareResult = 0;
                        break;

                    case 7:
                        jumpTarget = readUnsignedShort();
                        saveReturnAddress();
                        break;

                    case 8:
                        compareResult = script[pc++];
                        if (operandMode != 0)
                            compareResult = resolveOperand(compareResult);
                        break;

                    case 9:
                        // Both deltas are in 1/64-cell units.
                        moveBy(readOperandByte(), readOperandByte());
                        break;

                    case 10:
                        // Opcodes 10, 11 and 12 add, increment and subtract in place and leave the
                        // result in compareResult as well.
                        operandByte = script[pc++];
                        operandByte1 = resolveOperand(operandByte);
                        if (operandMode != 0)
                            compareResult = operandByte1 + resolveOperand(script[pc++]);
                        else
                            compareResult = operandByte1 + script[pc++];
                        storeOperand(operandByte, compareResult);
                        break;

                    case 11:
                        operandByte = script[pc++];
                        compareResult = resolveOperand(operandByte);
                        compareResult++;
                        storeOperand(operandByte, compareResult);
                        break;

                    case 12:
                        operandByte = script[pc++];
                        operandByte1 = resolveOperand(operandByte);
                        if (operandMode != 0)
                            compareResult = operandByte1 - resolveOperand(script[pc++]);
                        else
                            compareResult = operandByte1 - script[pc++];
                        storeOperand(operandByte, compareResult);
                        break;

                    case 13:
                        // Opcode 13 jumps back to the offset saved by opcode 22, giving a simple
                        // loop.
                        pc = labelPos;
                        break;

                    case 14:
                        // Opcodes 14 and 16 set compareResult to 1 when the register is less than,
                        // or greater than, the second operand.
                        operandByte = script[pc++];
                        operandByte1 = resolveOperand(operandByte);
                        if (operandMode != 0)
                            operandByte = resolveOperand(script[pc++]);
                        else
                            operandByte = script[pc++];
                        if (operandByte1 < operandByte)
                            compareResult = 1;
                        else
                            compareResult = 0;
                        break;

                    case 15:
                        // return from a call, or end of this frame's script when there is none
                        if (returnAddress != -1) {
                            // Stack mode moves the pointer down 2 and reads the saved
                            // little-endian offset; single-slot mode clears the slot after use.
                            if (returnAddress < 0) {
                                returnAddress -= 2;
                                int j = returnAddress & 0x7fff;
                                pc = (script[j] & 0xff | script[j + 1] << 8) & 0xffff;
                            } else {
                                pc = returnAddress;
                                returnAddress = -1;
                            }
                        } else {
                            return true;
                        }
                        break;

                    case 16:
                        operandByte = script[pc++];
                        operandByte1 = resolveOperand(operandByte);
                        if (operandMode != 0)
                            operandByte = resolveOperand(script[pc++]);
                        else
                            operandByte = script[pc++];
                        if (operandByte1 > operandByte)
                            compareResult = 1;
                        else
                            compareResult = 0;
                        break;

                    case 17:
                        // Yield: pc already points past this opcode, so the actor continues there
                        // next frame.
                        return false;

                    case 18:
                        operandByte = readOperandByte();
                        operandByte1 = readOperandByte();
                        setPosition(operandByte, operandByte1, readOperandByte() & 0xff);
                        break;

                    case 19:
                        // A positive key index calls when that key state is set and then clears
                        // it, so one press triggers once; a negative index calls while key -index
                        // is not set.
                        operandByte = readOperandByte();
                        jumpTarget = readUnsignedShort();
                        if (operandByte < 0) {
                            if (GameCanvas.keyState[-operandByte] == 0)
                                saveReturnAddress();
                            break;
                        }
                        if (GameCanvas.keyState[operandByte] != 0) {
                            saveReturnAddress();
                            GameCanvas.keyState[operandByte] = 0;
                        }
                        break;

                    case 20:
                        operandByte = script[pc++];
                        compareResult = resolveOperand(operandByte);
                        compareResult--;
                        storeOperand(operandByte, compareResult);
                        break;

                    case 21:
                        // Opcode 21 stores compareResult into a register, opcode 20 above
                        // decrements in place.
                        operandByte = script[pc++];
                        storeOperand(operandByte, compareResult);
                        break;

                    case 22:
                        labelPos = pc;
                        break;

                    case 23:
                        // Opcode 23 multiplies in place; opcode 24 below divides and leaves the
                        // register unchanged when the divisor is 0.
                        operandByte = script[pc++];
                        operandByte1 = resolveOperand(operandByte);
                        if (operandMode != 0)
                            operandByte1 *= resolveOperand(script[pc++]);
                        else
                            operandByte1 *= script[pc++];
                        storeOperand(operandByte, operandByte1);
                        break;

                    case 24:
                        operandByte = script[pc++];
                        operandByte1 = script[pc++];
                        if (operandMode != 0)
                            operandByte1 = resolveOperand(operandByte1);
                        if (operandByte1 == 0) {
                            break;
                        }

                        storeOperand(operandByte, resolveOperand(operandByte) / operandByte1);
                        break;
                    case 25:
                        // Opcode 25 sets and draws a single frame, whose bounds become the
                        // actor's.
                        if (operandMode != 0)
                            operandByte1 = resolveOperand(script[pc++]);
                        else
                            operandByte1 = script[pc++];
                        setFrameBounds((short) operandByte1);
                        drawFrame();
                        break;

                    case 27: {
                        // Text operands are shifted down by two before use here and in the other
                        // text opcodes that do the same.
                        int textIndex = readOperandByte() - 2;
                        int alignX = readOperandByte();
                        int alignY = readOperandByte();
                        drawText(3, alignX, alignY, textIndex, 0xffff8000);
                        break;
                    }
                    case 28: {
                        operandByte = script[pc++];
                        // Opcode 28 reads entry n of a 16-bit little-endian table at base in
                        // script; opcode 29 reads a signed byte table.
                        int base = readUnsignedShort();
                        operandByte1 = readOperandByte() << 1;
                        storeOperand(operandByte, (script[base + operandByte1] & 0xff) + (script[base + operandByte1 + 1] << 8));
                        break;
                    }

                    case 29: {
                        operandByte = script[pc++];
                        int base = readUnsignedShort();
                        operandByte1 = readOperandByte();
                        storeOperand(operandByte, script[base + operandByte1]);
                        break;
                    }

                    case 30: {
                        operandByte = script[pc++];
                        // Opcodes 30 and 31 shift a register left or arithmetically right by a
                        // literal or register amount.
                        operandByte1 = resolveOperand(operandByte);
                        int shift;
                        if (operandMode != 0)
                            shift = resolveOperand(script[pc++]);
                        else
                            shift = script[pc++];
                        storeOperand(operandByte, operandByte1 << shift);
                        break;
                    }

                    case 31: {
                        operandByte = script[pc++];
                        operandByte1 = resolveOperand(operandByte);
                        int shift;
                        if (operandMode != 0)
                            shift = resolveOperand(script[pc++]);
                        else
                            shift = script[pc++];
                        storeOperand(operandByte, operandByte1 >> shift);
                        break;
                    }

                    case 32:
                        // Each component keeps only its low 8 bits, so -1 becomes 255.
                        colorRed = (short) (readOperandByte() & 0xff);
                        colorGreen = (short) (readOperandByte() & 0xff);
                        colorBlue = (short) (readOperandByte() & 0xff);
                        break;

                    case 33: {
                        int flag = readShort();
                        operandByte = readShort();
                        // Sizes are in 1/64-cell units turned into pixels; a positive size that
                        // rounds to 0 becomes 1, so with cellWidth 16 an operand of 2 (64 >> 7 =
                        // 0) draws 1 pixel wide.
                        int boxWidth = scaleX(operandByte) >> 7;
                        if (boxWidth == 0 && operandByte > 0)
                            boxWidth = 1;
                        operandByte = readShort();
                        int boxHeight = scaleY(operandByte) >> 7;
                        if (boxHeight == 0 && operandByte > 0)
                            boxHeight = 1;
                        int alignX = readShort();
                        int alignY = readShort();
                        // The flag selects box kind 6 when nonzero, else 7; zero-sized boxes are
                        // not drawn.
                        operandByte1 = flag != 0 ? 6 : 7;
                        if (boxHeight != 0 && boxWidth != 0)
                            drawBox((short) operandByte1, (short) boxWidth, (short) boxHeight, (short) alignX, (short) alignY);
                        break;
                    }
                    case 34:
                        // Opcode 34 centres the actor in a cell given in whole cells.
                        cellX = (short) readShort();
                        cellY = (short) readShort();
                        resetXFromCell();
                        resetYFromCell();
                        break;
                    case 35:
                        // Opcode 35 places the actor at an exact position in 1/64-cell units and
                        // derives the cell from the pixel position.
                        currentFrame = -1;
                        posXFixed = scaleX(readShort());
                        posYFixed = scaleY(readShort());
                        posX = (short) (posXFixed >> 7);
                        posY = (short) (posYFixed >> 7);
                        cellX = (short) (posX / cellWidth);
                        cellY = (short) (posY / cellHeight);
                        break;
                    case 37: {
                        // jump table over the range min..max
                        int value = readOperandByte();
                        int min = readShort();
                        int max = readShort();
                        // After min and max comes a default offset and one offset per value, each
                        // relative to tableStart; with min 3, max 5 and value 4, the entry at
                        // tableStart + 4 is used, and values out of range take the default.
                        int tableStart = pc;
                        if (value < min || value > max) {
                            pc = tableStart + readShort();
                        } else {
                            pc += (value - min) * 2 + 2;
                            pc = tableStart + readShort();
                            jumpTarget = pc;
                        }
                        break;
                    }
                    case 38: {
                        // Opcodes 38 and 39 write a byte or a little-endian 16-bit value into a
                        // table inside script, the latter at index times 2.
                        operandByte1 = readOperandByte();
                        int base = readUnsignedShort();
                        int offset = readOperandByte();
                        script[base + offset] = (byte) operandByte1;
                        break;
                    }
                    case 39: {
                        operandByte1 = readOperandByte();
                        int base = readUnsignedShort();
                        int offset = readOperandByte() << 1;
                        script[base + offset] = (byte) (operandByte1 & 0xff);
                        script[base + offset + 1] = (byte) (operandByte1 >> 8);
                        break;
                    }
                    case 40:
                        operandByte = script[pc++];
                        // Opcodes 40 and 41 turn a pixel amount into 1/64-cell units: 8 pixels
                        // with cellHeight 16 gives 32.
                        storeOperand(operandByte, (readOperandByte() << 6) / cellHeight);
                        break;
                    case 41:
                        operandByte = script[pc++];
                        storeOperand(operandByte, (readOperandByte() << 6) / cellWidth);
                        break;
                    case 46:
                        operandByte = readOperandByte();
                        jumpTarget = readUnsignedShort();
                        // Negative index: calls unless key flag -index is set and not later than
                        // tickCount. Positive index: calls when the flag is set, then clears it.
                        if (operandByte < 0) {
                            if (GameCanvas.keyFlags[-operandByte] != 0 && GameCanvas.keyFlags[-operandByte] <= GameCanvas.tickCount)
                                break;
                            saveReturnAddress();
                            break;
                        }
                        if (GameCanvas.keyFlags[operandByte] != 0) {
                            saveReturnAddress();
                            GameCanvas.keyFlags[operandByte] = 0;
                        }
                        break;
                    case 47: {
                        operandByte = readOperandByte();
                        jumpTarget = readUnsignedShort();
                        // Opcode 47 calls when the key status is 1, or 0 when the index is given
                        // negated.
                        int expected = 1;
                        if (operandByte < 0) {
                            operandByte = -operandByte;
                            expected = 0;
                        }
                        if (GameCanvas.keyStatus[operandByte] == expected)
                            saveReturnAddress();
                        break;
                    }
                    case 48:
                        mapName = readString();
                        break;
                    case 49:
                        operandByte = readOperandByte();
                        // The spawned actor's depth is the operand shifted left by 16, and
                        // sortPasses 1000 makes this frame's sort run until the order is settled.
                        spawnActor(readUnsignedShort(), operandByte << 16);
                        sortPasses = 1000;
                        break;
                    case 50:
                        // Opcode 50 ends the actor after an optional garbage collection, like
                        // reaching the end without a return.
                        if (!GameCanvas.musicOn) {
                            System.gc();
                            if (!GameCanvas.soundOn)
                                System.gc();
                        }
                        return true;
                    case 51:
                        // Opcode 51 names the background and flags the map as changed for the next
                        // scene load.
                        backgroundName = readString();
                        mapChanged = true;
                        break;
                    case 52:
                        GameCanvas.clearKeyStates(false);
                        break;
                    case 53:
                        // Opcode 53 spawns with depth 0 and without forcing a sort.
                        spawnActor(readUnsignedShort(), 0);
                        break;
                    case 63:
                        // extended opcodes
                        opcode = (short) (script[pc++] & 0xff);
                        switch (opcode) {
                            case 0:
                                overlayName = readString();
                                mapChanged = true;
                                break;
                            case 1:
                                // Any nonzero space also turns off culling for this actor.
                                screenSpace = (byte) readOperandByte();

                                if (screenSpace != 0)
                                    cullMargin = -1;
                                switch (screenSpace) {
                                    case 0:
                                        cellWidth = (short) tileWidth;
                                        cellHeight = (short) tileHeight;
                                        offsetX = 0;
                                        offsetY = 0;
                                        break;
                                    case 1:
                                        // Grids of 8, 16 or 15 cells split the screen and the
                                        // leftover is shared on both sides: width 180 in space 1
                                        // gives cells 22 wide and offsetX 2.
                                        cellWidth = (short) (screenWidth >> 3);
                                        cellHeight = (short) (screenHeight >> 3);
                                        offsetX = (short) ((screenWidth - (cellWidth << 3)) >> 1);
                                        offsetY = (short) ((screenHeight - (cellHeight << 3)) >> 1);
                                        break;
                                    case 2:
                                        cellWidth = (short) (screenWidth >> 4);
                                        cellHeight = (short) (screenHeight >> 4);
                                        offsetX = (short) ((screenWidth - (cellWidth << 4)) >> 1);
                                        offsetY = (short) ((screenHeight - (cellHeight << 4)) >> 1);
                                        break;
                                    case 3:
                                        cellWidth = (short) (screenWidth / 15);
                                        cellHeight = (short) (screenHeight / 15);
                                        offsetX = (short) ((screenWidth - cellWidth * 15) >> 1);
                                        offsetY = (short) ((screenHeight - cellHeight * 15) >> 1);
                                        break;
                                    case 4:
                                        cellWidth = (short) tileWidth;
                                        cellHeight = (short) tileHeight;
                                        // Spaces 4 to 6 keep map-tile cells and shift so one tile
                                        // is centred horizontally, with the vertical shift
                                        // differing per space.
                                        offsetX = (short) (screenWidth - tileWidth >> 1);
                                        offsetY = (short) (-tileHeight >> 1);
                                        break;
                                    case 5:
                                        cellWidth = (short) tileWidth;
                                        cellHeight = (short) tileHeight;
                                        offsetX = (short) (screenWidth - tileWidth >> 1);
                                        offsetY = (short) (screenHeight - tileHeight >> 1);
                                        break;
                                    case 6:
                                        cellWidth = (short) tileWidth;
                                        cellHeight = (short) tileHeight;
                                        offsetX = (short) (screenWidth - tileWidth >> 1);
                                        offsetY = (short) (screenHeight - (tileHeight >> 1));
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2: {
                                operandByte1 = readOperandByte();
                                // The slot number is doubled, so slot 5 writes bytes 10 and 11 of
                                // recordBuffer, low byte first.
                                int slot = readOperandByte() * 2;
                                recordBuffer[slot++] = (byte) operandByte1;
                                recordBuffer[slot] = (byte) (operandByte1 >> 8);
                                break;
                            }

                            case 3: {
                                operandByte = script[pc++];
                                int slot = readOperandByte() * 2;
                                storeOperand(operandByte, (recordBuffer[slot] & 0xff) + (recordBuffer[slot + 1] << 8));
                                break;
                            }
                            case 4:
                                // Extended opcode 4 sets the culling margin described at
                                // cullMargin.
                                cullMargin = (byte) readOperandByte();
                                break;
                            case 5:
                                operandByte = readOperandByte();
                                // The sound manager is created on first use and only while sound
                                // is enabled.
                                if (CGame.soundEnabled) {
                                    if (CGame.soundManager == null)
                                        CGame.soundManager = new SoundManager();
                                    CGame.soundManager.play(operandByte);
                                }
                                break;

                            case 6:
                                // Extended opcodes 6, 7 and 8 are logical OR, NOT and AND: the
                                // register becomes 1 or 0 and compareResult holds the same value.
                                operandByte = script[pc++];
                                if (operandMode != 0)
                                    operandByte1 = resolveOperand(script[pc++]);
                                else
                                    operandByte1 = script[pc++];
                                if (operandByte1 == 0 && resolveOperand(operandByte) == 0)
                                    compareResult = 0;
                                else
                                    compareResult = 1;
                                storeOperand(operandByte, compareResult);
                                break;

                            case 7:
                                operandByte = script[pc++];
                                operandByte1 = resolveOperand(operandByte);
                                if (operandByte1 == 0)
                                    compareResult = 1;
                                else
                                    compareResult = 0;
                                storeOperand(operandByte, compareResult);
                                break;

                            case 8:
                                operandByte = script[pc++];
                                if (operandMode != 0)
                                    operandByte1 = resolveOperand(script[pc++]);
                                else
                                    operandByte1 = script[pc++];
                                if (operandByte1 != 0 && resolveOperand(operandByte) != 0)
                                    compareResult = 1;
                                else
                                    compareResult = 0;
                                storeOperand(operandByte, compareResult);
                                break;

                            case 9:
                                operandByte = script[pc++];
                                // The register gets a non-negative random number below the
                                // operand.
                                storeOperand(operandByte, (random.nextInt() & 0x7fffffff) % readOperandByte());
                                break;

                            case 11:
                                // Returns false after the scene change so updateActors does not
                                // clear a slot in the freshly reset pool.
                                loadScene(readOperandByte(), typeId);
                                return false;
                            case 13: {
                                // Appends the source text to the target with '|' as separator,
                                // adding no second '|' when the source is exactly "|".
                                int target = readOperandByte() - 2;
                                int source = readOperandByte() - 2;
                                StringBuffer strbuf = new StringBuffer(GameEngine.getText(target));
                                String suffix = GameEngine.getText(source);
                                if (!suffix.equals("|")) {
                                    suffix = suffix + "|";
                                }
                                strbuf.append(suffix);
                                GameEngine.setText(target, strbuf.toString());
                                break;
                            }
                            case 14:
                                // Extended opcodes 14 and 122 consume their operands and do
                                // nothing else.
                                readOperandByte();
                                break;
                            case 15:
                                // Follows the actor: the target is its position, and in camera
                                // modes 1 and 5 a jump beyond the scroll thresholds flags the map
                                // as changed. The first follow after loadScene places the camera
                                // directly.
                                targetX = posX << 7;
                                targetY = posY << 7;
                                updateCameraTarget();
                                if (cameraMode == 1 || cameraMode == 5) {
                                    if (Math.abs(lastTargetX - targetX) > scrollThresholdX << 7
                                            || Math.abs(lastTargetY - targetY) > scrollThresholdY << 7 || mapChanged)
                                        mapChanged = true;
                                    if (needsCameraSnap) {
                                        cameraX = targetX - cameraOffsetX >> 7;
                                        cameraY = targetY - cameraOffsetY >> 7;
                                        cameraMoved = true;
                                        needsCameraSnap = false;
                                    }
                                    lastTargetX = targetX;
                                    lastTargetY = targetY;
                                }
                                cameraReady = true;
                                break;

                            case 16:
                                frameSetName = readString();
                                break;
                            case 18:
                                // Extended opcodes 18 and 19 are absolute jumps taken when
                                // compareResult equals, or differs from, the operand.
                                operandByte = readOperandByte();
                                operandByte1 = readUnsignedShort();
                                if (compareResult == operandByte) {
                                    pc = operandByte1;
                                    jumpTarget = pc;
                                }
                                break;
                            case 19:
                                operandByte = readOperandByte();
                                operandByte1 = readUnsignedShort();
                                if (compareResult != operandByte) {
                                    pc = operandByte1;
                                    jumpTarget = pc;
                                }
                                break;
                            case 20: {
                                // table of (value, offset) pairs
                                operandByte = readOperandByte();
                                int count = readShort();
                                int tableStart = pc;
                                // Entries hold a value and an offset relative to tableStart; if
                                // none matches, pc ends after the last entry and execution
                                // continues there.
                                for (int entry = 0; entry < count; entry++) {
                                    if (operandByte == readShort()) {
                                        pc = tableStart + readShort();
                                        jumpTarget = pc;
                                        break;
                                    }
                                    pc += 2;
                                }
                                break;
                            }

                            case 22:
                                // The 16-bit offset counts from its second byte: offset 16 with
                                // the first byte at 300 leads to 317.
                                operandByte1 = script[pc++] & 0xff | script[pc] << 8;
                                pc += operandByte1;
                                jumpTarget = pc;
                                break;
                            case 24:
                                // Stops the frame loop and ends this actor.
                                CGame.ready = false;
                                return true;
                            case 28:
                                // Extended opcodes 28 and 29 store the position in 1/64-cell
                                // units.
                                storeOperand(script[pc++], pixelToCellX(posXFixed));
                                break;
                            case 29:
                                storeOperand(script[pc++], pixelToCellY(posYFixed));
                                break;
                            case 30:
                                cameraMode = script[pc++];
                                break;
                            case 32: {
                                int option = readOperandByte();
                                operandByte = readOperandByte();
                                // The text index is built from two operands, low nibble first, so
                                // 3 and 2 give text 35; this mode does not shift indices down by
                                // two.
                                operandByte |= readOperandByte() << 4;
                                drawText(5, readOperandByte(), readOperandByte(), operandByte, option);
                                break;
                            }
                            case 38:
                                // Extended opcodes 38 and 39 report success of save or load as 1
                                // or 0 in compareResult.
                                compareResult = (saveGame() ? 1 : 0);
                                break;
                            case 39:
                                compareResult = (loadSavedGame() ? 1 : 0);
                                break;
                            case 41:
                                // 0 silences all playing sound and disables it; any other value
                                // enables it.
                                if (readOperandByte() == 0) {
                                    if (CGame.soundManager != null)
                                        CGame.soundManager.stopAll();
                                    CGame.soundEnabled = false;
                                    break;
                                }
                                CGame.soundEnabled = true;
                                break;
                            case 48: {
                                byte columnsOperand = script[pc++];
                                byte rowsOperand = script[pc++];
                                // Stores how many tiles the camera target moved since the last
                                // follow, rounded up: 33 pixels with 16-pixel tiles gives (33 +
                                // 15) / 16 = 3.
                                storeOperand(columnsOperand, (Math.abs(lastTargetX - targetX >> 7) + tileWidth - 1) / tileWidth);
                                storeOperand(rowsOperand, (Math.abs(lastTargetY - targetY >> 7) + tileHeight - 1) / tileHeight);
                                break;
                            }
                            case 49:
                                GameEngine.scriptSetting = readOperandByte();
                                break;
                            case 52: {
                                operandByte = script[pc++];
                                int textIndex = readOperandByte() - 2;
                                int charIndex = readOperandByte();
                                // Characters outside the text, or a negative index, read as 0.
                                if (GameEngine.getTextLength(textIndex) > charIndex && charIndex >= 0)
                                    storeOperand(operandByte, GameEngine.textChars[GameEngine.textOffsets[textIndex] + charIndex]);
                                else
                                    storeOperand(operandByte, 0);
                                break;
                            }
                            case 53: {
                                char ch = (char) readOperandByte();
                                int textIndex = readOperandByte() - 2;
                                GameEngine.setTextChar(textIndex, readOperandByte(), ch);
                                break;
                            }
                            case 62:
                            case 178: {
                                operandByte = readOperandByte();
                                operandByte1 = readOperandByte();
                                // Opcode 62 takes whole tiles and 178 takes 1/64-tile units: with
                                // 16-pixel tiles, 64 under opcode 178 is 2048 in fixed point, one
                                // tile.
                                int shift = 7;
                                if (opcode == 178)
                                    shift = 1;
                                targetX = operandByte * tileWidth << shift;
                                targetY = operandByte1 * tileHeight << shift;
                                updateCameraTarget();
                                lastTargetX = targetX;
                                lastTargetY = targetY;
                                // Scrolling is stopped and the camera placed at once rather than
                                // eased toward the target.
                                scrollSpeedX = 0;
                                scrollSpeedY = 0;
                                cameraX = lastTargetX - cameraOffsetX >> 7;
                                cameraY = lastTargetY - cameraOffsetY >> 7;
                                cameraReady = true;
                                cameraMoved = true;
                                break;
                            }
                            case 68:
                                operandByte = script[pc++];
                                // Extended opcodes 68 and 69 are bitwise AND and OR in place, also
                                // leaving the result in compareResult.
                                operandByte1 = resolveOperand(operandByte);
                                if (operandMode != 0)
                                    compareResult = operandByte1 & resolveOperand(script[pc++]);
                                else
                                    compareResult = operandByte1 & script[pc++];
                                storeOperand(operandByte, compareResult);
                                break;
                            case 69:
                                operandByte = script[pc++];
                                operandByte1 = resolveOperand(operandByte);
                                if (operandMode != 0)
                                    compareResult = operandByte1 | resolveOperand(script[pc++]);
                                else
                                    compareResult = operandByte1 | script[pc++];
                                storeOperand(operandByte, compareResult);
                                break;

                            case 73:
                                // Adds an unsigned byte to this frame's sort passes.
                                sortPasses = (short) (sortPasses + (script[pc++] & 0xff));
                                break;

                            case 79: {
                                // replaces the text with a single '|'
                                int textIndex = readOperandByte() - 2;
                                // Only the first character is set and the next one terminated, if
                                // room remains, and the cache entry is reset so the text is laid
                                // out again.
                                int pos = GameEngine.textOffsets[textIndex];
                                GameEngine.textChars[pos] = '|';
                                pos++;
                                if (pos < GameEngine.textOffsets[textIndex + 1])
                                    GameEngine.textChars[pos] = 0;
                                GameEngine.textCache[textIndex] = -1;
                                break;
                            }

                            case 80: {
                                // copies one text over another
                                int target = readOperandByte() - 2;
                                int source = readOperandByte() - 2;
                                // Copies up to the source's end or its terminator, then terminates
                                // the target if room remains and resets its cache entry.
                                short end = GameEngine.textOffsets[source + 1];
                                int pos = GameEngine.textOffsets[target];
                                for (int j = GameEngine.textOffsets[source]; j < end && GameEngine.textChars[j] != 0; j++) {
                                    GameEngine.textChars[pos] = GameEngine.textChars[j];
                                    pos++;
                                }

                                if (pos < GameEngine.textOffsets[target + 1])
                                    GameEngine.textChars[pos] = 0;
                                GameEngine.textCache[target] = -1;

                                break;
                            }
                            case 83:
                                operandByte = script[pc++];
                                // Text width in 1/64-cell units: 32 pixels with cellWidth 16 gives
                                // 128.
                                storeOperand(operandByte, pixelToCellX(GameEngine.getTextWidth(readOperandByte() - 2) << 7));
                                break;
                            case 84:
                                // compareResult also keeps the key index.
                                compareResult = GameCanvas.lastKeyIndex;
                                storeOperand(script[pc++], compareResult);
                                break;
                            case 86:
                                // Extended opcode 86 sets this actor's depth, shifted left 16 to
                                // dominate posY in the sort.
                                depth = readOperandByte() << 16;
                                break;
                            case 87: {
                                byte widthOperand = script[pc++];
                                byte heightOperand = script[pc++];
                                // Extended opcodes 87 and 95 copy map size and screen size into
                                // two registers.
                                storeOperand(widthOperand, mapWidth);
                                storeOperand(heightOperand, mapHeight);
                                break;
                            }

                            case 95: {
                                byte widthOperand = script[pc++];
                                byte heightOperand = script[pc++];
                                storeOperand(widthOperand, screenWidth);
                                storeOperand(heightOperand, screenHeight);
                                break;
                            }

                            case 97: {
                                operandByte = script[pc++];
                                int divisor = readOperandByte();
                                // A zero divisor leaves the register unchanged.
                                if (divisor == 0) {
                                    break;
                                }

                                storeOperand(operandByte, resolveOperand(operandByte) % divisor);
                                break;
                            }

                            case 122:
                                readOperandByte();
                                readOperandByte();
                                readOperandByte();
                                readOperandByte();
                                break;
                            case 123:
                                // Animation step; draw is not read by drawAnimation.
                                drawAnimation(false);
                                break;

                            case 134:
                                operandByte = readOperandByte();
                                // Allocates empty image slots; opcode 136 loads into the slot
                                // chosen by opcode 139.
                                images = new Image[operandByte];
                                break;

                            case 135:
                                images = null;
                                break;

                            case 136: {
                                String s = "/" + readString();
                                images[imageIndex] = null;
                                images[imageIndex] = loadImage(s, null);
                                break;
                            }

                            case 138:
                                operandByte = readOperandByte();
                                operandByte1 = readOperandByte();
                                drawImage(imageIndex, operandByte, operandByte1);
                                break;

                            case 139:
                                imageIndex = readOperandByte();
                                break;

                            case 142:
                                operandByte1 = readOperandByte() - 2;
                                // Sets the text to the decimal form of the second operand.
                                GameEngine.setText(operandByte1, Integer.toString(readOperandByte()));
                                break;

                            case 146:
                                // Resets the cache entry of a text so it is laid out again.
                                GameEngine.textCache[readShort() - 2] = -1;
                                break;
                            case 147:
                                // The width passed is the operand in whole cells converted to
                                // pixels; the result lands in compareResult.
                                compareResult = GameEngine.layoutText(readOperandByte(), readOperandByte() - 2,
                                        readOperandByte() - 2, readOperandByte() * cellWidth);
                                break;

                            case 158:
                                // Sets rectX, rectY, rectWidth and rectHeight and turns on
                                // rectEnabled.
                                rectX = (short) readOperandByte();
                                rectY = (short) readOperandByte();
                                rectWidth = (short) readOperandByte();
                                rectHeight = (short) readOperandByte();
                                rectEnabled = true;
                                break;

                            case 170:
                                operandByte = script[pc++];
                                // Extended opcodes 170 and 171 convert 1/64-cell units to pixels:
                                // 32 with cellWidth 16 gives 8.
                                storeOperand(operandByte, readOperandByte() * cellWidth >> 6);
                                break;

                            case 171:
                                operandByte = script[pc++];
                                storeOperand(operandByte, readOperandByte() * cellHeight >> 6);
                                break;

                            case 172:
                                // 0 and 1 both give a loop count of 1, any other value gives -1.
                                operandByte = readOperandByte();
                                if (operandByte == 0)
                                    operandByte = 1;
                                if (operandByte != 1)
                                    operandByte = -1;
                                SoundManager.loopCount = operandByte;
                                break;

                            case 177:
                                operandByte = script[pc++];
                                storeOperand(operandByte, GameEngine.getTextLength(readOperandByte() - 2));
                                break;
                            case 225:
                                // Shows the progress screen during the next load.
                                GameEngine.showProgress = true;
                                break;
                            case 233:
                                // following calls keep their return addresses at this script offset
                                returnAddress = (short) (readUnsignedShort() | 0x8000);
                                break;
                            case 240:
                                // its sub-opcode does nothing
                                pc++;
                                break;
                            case 255:
                                // Sub-opcode 2 prints a string from the script to standard error;
                                // other sub-opcodes do nothing.
                                switch (script[pc++] & 0xff) {
                                    case 2:
                                        System.err.println(readString());
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        break;

                    default:
                        break;
                }
            } while (true);
        } catch (Exception e) {
            // Any error, such as an index past script or a missing image, stops the frame loop and
            // ends this actor.
            e.printStackTrace();
            CGame.ready = false;

            return true;
        }
    }


}
