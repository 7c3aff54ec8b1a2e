/*
 * Static engine state and services shared by the game and its actors. Resources are read
 * little-endian from classpath streams, and a tileset load fills a background and an overlay cell
 * layer. The background cells for the view are drawn into a view-sized layer buffer, which is
 * redrawn whenever the camera moves. Actors record draw operations into the list picked by
 * prepareLayer, and paintMap replays the list picked by selectLayer over that buffer, so recording
 * and painting can use different lists. Texts are lines of one file held in fixed slots of
 * textChars that can be rewritten in place, and they are measured, wrapped and drawn with
 * fonts[0]. resetEngine needs the screen size and ScriptActor.textFileName set first, and
 * clearLayerBuffer needs a layer buffer to exist.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// The engine's shared state and services: resources, the map and its layer buffer, the camera,
// the three draw lists that actors record into and the screen paints, and the texts.
public class GameEngine
{
    /**
     * The whole screen: the view when no rect is set, and the clip for screen-space draws in
     * paintMap.
     */
    public static int screenWidth;
    public static int screenHeight;
    // the view: its top-left on the screen and its size
    public static int offsetX;
    public static int offsetY;
    public static int viewWidth;
    public static int viewHeight;
    public static int clipWidth;
    public static int clipHeight;
    /**
     * When true, initTiles takes the view from rectX, rectY, rectWidth and rectHeight instead of
     * the whole screen.
     */
    public static boolean rectEnabled;
    public static short rectX;
    public static short rectY;
    public static short rectWidth;
    public static short rectHeight;

    // actors exist before any map, and their cell maths divide by these
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Cells per row and rows in the loaded map; both cell arrays are layerWidth * layerHeight
     * bytes, row by row.
     */
    public static short layerWidth;
    public static short layerHeight;
    /**
     * Copies of the layer size, used by updateCameraTarget to keep the view on the map.
     */
    public static short mapWidth;
    public static short mapHeight;
    /**
     * One byte per cell: 0 draws nothing, and n draws tile n - 1 of the layer's image.
     */
    private static byte[] backgroundCells;
    private static byte[] overlayCells;
    public static Image backgroundImage;
    /**
     * Tiles per row in backgroundImage, used to find a tile's column and row in the image.
     */
    public static int backgroundColumns;
    public static Image overlayImage;
    public static int overlayColumns;
    /**
     * Tiles that overlay cells may use; cells past it are skipped, and with 0 clearLayerBuffer
     * leaves showOverlay false.
     */
    public static int overlayTileCount;
    public static boolean noBackground;
    public static boolean showOverlay;
    /**
     * Holds the background of the view only, not of the whole map; it stays null until
     * createLayerBuffer.
     */
    public static Image layerBuffer;

    // the camera: cameraX/cameraY is the view's top-left in map pixels, the rest is << 7 fixed point
    public static int cameraX;
    public static int cameraY;
    /**
     * Half the view in << 7 fixed point, because viewWidth << 6 equals (viewWidth / 2) << 7.
     */
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    /**
     * The view's centre in map pixels << 7.
     */
    public static int targetX;
    public static int targetY;
    /**
     * The centre that beginUpdate steers the camera toward.
     */
    public static int lastTargetX;
    public static int lastTargetY;
    public static int cameraMode;
    public static boolean cameraReady;
    /**
     * Stays true while the camera is still moving, and beginUpdate clears it on arrival.
     */
    public static boolean mapChanged;
    public static int scrollThresholdX;
    public static int scrollThresholdY;
    /**
     * The step beginUpdate may take this tick, in pixels; it grows by one each tick and goes back
     * to 0 on arrival.
     */
    public static short scrollSpeedX;
    public static short scrollSpeedY;

    public static boolean loading;
    public static boolean loadFinished;
    public static boolean showProgress;
    public static int loadPercent;
    public static boolean needsRedraw;
    public static int sceneTimer;
    public static int sceneCounter;
    public static int sceneStep;
    public static int scenePhase;
    public static int scriptSetting;

    /**
     * drawBox packs these into 0xRRGGBB when it records, so later changes leave boxes already
     * recorded as they are.
     */
    public static short colorRed;
    public static short colorGreen;
    public static short colorBlue;
    // three lists of draw operations (int[]: kind, screen, x, y, then the kind's values)
    private static Vector[] drawLists;
    /**
     * The list that drawTile, drawBox, drawImageAt and drawString append to.
     */
    private static int recordedList;
    /**
     * The list that paintMap replays.
     */
    private static int paintedList;

    /**
     * Only fonts[0] is used, for widths and line height, so it must be set before any text is
     * measured or drawn.
     */
    public static BitmapFont[] fonts;
    // BitmapFont's widths are one less than its glyphs: one pixel between glyphs sets them side by side
    public static byte spacing = 1;
    /**
     * The text file's bytes with every '\r' removed.
     */
    public static byte[] textData;
    /**
     * textData with each '\n' left as 0, plus one extra 0 byte at the end, so every text ends in a
     * 0 unless it fills its slot.
     */
    public static byte[] textChars;
    /**
     * Text i occupies textChars from textOffsets[i] up to textOffsets[i + 1]; that slot includes
     * its ending byte.
     */
    public static short[] textOffsets;
    /**
     * The widest line of each text in pixels, or -1 when it has to be measured again.
     */
    public static int[] textCache;
    /**
     * An extra result of textLines, read by getTextWidth.
     */
    private static int widestLine;

    public static InputStream openResource(String path)
    {
        // getResourceAsStream gives null for a missing resource; openStream turns that null into
        // an IOException naming the path.
        return GameEngine.class.getResourceAsStream(path);
    }

    public static InputStream openStream(String path) throws IOException
    {
        InputStream is = openResource(path);
        if (is == null)
        {
            throw new IOException(path);
        }
        return is;
    }

    public static void readFully(InputStream is, byte[] buffer, int offset, int length) throws IOException
    {
        // A single read may return fewer bytes than asked for, so this loops until all arrive; an
        // end of stream first throws.
        while (length > 0)
        {
            int count = is.read(buffer, offset, length);
            if (count < 0)
            {
                throw new IOException("early end");
            }
            offset += count;
            length -= count;
        }
    }

    public static void readBytes(InputStream is, byte[] buffer, int offset, int length) throws IOException
    {
        readFully(is, buffer, offset, length);
    }

    public static short readShort(InputStream is) throws IOException
    {
        byte[] b = new byte[2];
        readFully(is, b, 0, 2);
        // Little-endian, low byte first: the bytes 0x34 and 0x12 give 0x1234; the cast drops the
        // sign bits that b[1] << 8 carries.
        return (short) (b[0] & 0xFF | b[1] << 8);
    }

    public static int readLength(InputStream is) throws IOException
    {
        // The same two bytes read as unsigned, 0 to 65535.
        return readShort(is) & 0xFFFF;
    }

    public static int readInt(InputStream is) throws IOException
    {
        // Two little-endian halves, low half first, make a 32-bit little-endian int.
        return readLength(is) | readLength(is) << 16;
    }

    public static Image loadImage(String path, String fallbackPath)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            // Passing null as the fallback's own fallback stops after one retry; the result is
            // null when both fail.
            return fallbackPath != null ? loadImage(fallbackPath, null) : null;
        }
    }

    public static void resetEngine()
    {
        // The view comes first, because initTiles also sets the camera offsets from it;
        // prepareLayer needs the new lists to exist.
        initTiles();
        cameraX = 0;
        cameraY = 0;
        // New lists drop every operation recorded before the reset.
        drawLists = new Vector[] {new Vector(), new Vector(), new Vector()};
        // list 1 is ScriptActor.otherLayer, the one the first update records into
        prepareLayer(1);
        loadTextFile(ScriptActor.textFileName);
    }

    public static void updateGame()
    {
        ScriptActor.updateActors();
    }

    public static void initTiles()
    {
        // With rect off, the view is the whole screen from (0, 0).
        if (rectEnabled)
        {
            offsetX = rectX;
            offsetY = rectY;
            viewWidth = rectWidth;
            viewHeight = rectHeight;
        }
        else
        {
            offsetX = 0;
            offsetY = 0;
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        }
        clipWidth = viewWidth;
        clipHeight = viewHeight;
        // A changed view size changes the bounds the target is kept within.
        updateCameraTarget();
    }

    // the camera offsets are half the view; the target is kept where the view stays on the map
    public static void updateCameraTarget()
    {
        cameraOffsetX = viewWidth << 6;
        cameraOffsetY = viewHeight << 6;
        // A map 40 tiles of 16 (640 px) wide with a 240 px view bounds the centre between 120 << 7
        // and 520 << 7, so the left edge stays between 0 and 400; when the map is narrower than
        // the view, Math.max wins and the centre stays at half the view.
        targetX = Math.max(Math.min(targetX, (mapWidth * tileWidth - viewWidth << 7) + cameraOffsetX), cameraOffsetX);
        targetY = Math.max(Math.min(targetY, (mapHeight * tileHeight - viewHeight << 7) + cameraOffsetY), cameraOffsetY);
    }

    // follows the last target: one pixel faster each tick, never past it; only once 63/15 or 63/62 has set one
    public static void beginUpdate()
    {
        // Nothing moves until the target has changed and ScriptActor.cameraReady is set.
        if (!mapChanged || !ScriptActor.cameraReady)
        {
            return;
        }
        // The goal is the view's top-left in pixels: a target of 200 << 7 with a 240 px view gives
        // (25600 - 15360) >> 7 = 80.
        int goalX = lastTargetX - cameraOffsetX >> 7;
        int goalY = lastTargetY - cameraOffsetY >> 7;
        int oldX = cameraX;
        int oldY = cameraY;
        // The speed grows before the step, so the first step is one pixel; a goal 10 px away takes
        // steps of 1, 2, 3 and then the remaining 4.
        scrollSpeedX++;
        scrollSpeedY++;
        // The step is limited both by the speed and by the distance left, so the camera never
        // passes the goal.
        cameraX += Math.max(-scrollSpeedX, Math.min(scrollSpeedX, goalX - cameraX));
        cameraY += Math.max(-scrollSpeedY, Math.min(scrollSpeedY, goalY - cameraY));
        // The buffer is redrawn only when the camera has actually moved.
        if (cameraX != oldX || cameraY != oldY)
        {
            redrawMap();
        }
        // On arrival the speeds reset, so the next follow starts again from one pixel.
        if (cameraX == goalX && cameraY == goalY)
        {
            mapChanged = false;
            scrollSpeedX = 0;
            scrollSpeedY = 0;
        }
    }

    /**
     * The .map file holds a byte each for tile width and height, then little-endian shorts for the
     * width and height in cells, then that many background bytes and that many overlay bytes.
     */
    public static boolean loadTileset(String name, int column, int row)
    {
        try
        {
            InputStream is = openStream("/" + name + ".map");
            tileWidth = is.read();
            tileHeight = is.read();
            layerWidth = readShort(is);
            layerHeight = readShort(is);
            backgroundCells = new byte[layerWidth * layerHeight];
            overlayCells = new byte[layerWidth * layerHeight];
            readFully(is, backgroundCells, 0, backgroundCells.length);
            readFully(is, overlayCells, 0, overlayCells.length);
            is.close();
        }
        catch (IOException e)
        {
            return false;
        }
        mapWidth = layerWidth;
        mapHeight = layerHeight;
        // Puts the given cell at the view's top-left: column 3 with 16 px tiles gives cameraX 48.
        // No clamp to the map is applied here.
        cameraX = column * tileWidth;
        cameraY = row * tileHeight;
        return true;
    }

    public static void createLayerBuffer()
    {
        // clearLayerBuffer then finds the sizes equal, so it goes on to fill the buffer.
        layerBuffer = Image.createImage(viewWidth, viewHeight);
        clearLayerBuffer();
    }

    public static void clearLayerBuffer()
    {
        // A view resized by initTiles gets a new buffer; createLayerBuffer calls back here only
        // once, with the sizes now matching.
        if (layerBuffer.getWidth() != viewWidth || layerBuffer.getHeight() != viewHeight)
        {
            createLayerBuffer();
            return;
        }
        showOverlay = false;
        // Every overlay cell is scanned; one non-zero cell is enough to turn showOverlay on.
        for (int i = 0; !noBackground && overlayTileCount > 0 && i < overlayCells.length; i++)
        {
            showOverlay |= overlayCells[i] != 0;
        }
        redrawMap();
    }

    public static void redrawMap()
    {
        // One row more than fits, for a camera that sits partway into a tile: a 200 px view with
        // 16 px tiles asks for rows 0 to 13, and drawCells trims what is off the view.
        refreshLayer(0, viewHeight / tileHeight + 1);
    }

    // rows first..last of the view, counted from its top
    public static void refreshLayer(int first, int last)
    {
        if (layerBuffer == null)
        {
            return;
        }
        Graphics g = layerBuffer.getGraphics();
        g.setColor(0);
        // Row first starts at first * tileHeight - cameraY % tileHeight in the buffer: with
        // cameraY 20 and 16 px tiles, row 0 starts at -4. The black fill shows wherever a cell
        // draws no tile.
        g.fillRect(0, first * tileHeight - cameraY % tileHeight, viewWidth, (last - first + 1) * tileHeight);
        if (!noBackground && backgroundImage != null)
        {
            // The tile count is the image's tiles across times its tiles down.
            drawCells(g, backgroundImage, backgroundColumns, backgroundColumns * (backgroundImage.getHeight() / tileHeight),
                backgroundCells, first, last, 0, 0);
        }
    }

    public static void drawOverlay(Graphics g)
    {
        g.setClip(offsetX, offsetY, viewWidth, viewHeight);
        // The overlay goes straight onto g at the view's place, over whatever is already painted
        // there, not into the layer buffer.
        drawCells(g, overlayImage, overlayColumns, overlayTileCount, overlayCells, 0, viewHeight / tileHeight + 1, offsetX, offsetY);
    }

    // the cells of the view's rows first..last: cell n is tile n - 1 of image, columns tiles a row, count in all
    private static void drawCells(Graphics g, Image image, int columns, int count, byte[] cells, int first, int last, int x, int y)
    {
        // This caps last at the view's last visible row: cameraY 20, 16 px tiles and a 200 px view
        // give (4 + 199) / 16 = 12.
        last = Math.min(last, (cameraY % tileHeight + viewHeight - 1) / tileHeight);
        // cameraX 0 with a 240 px view gives 239 / 16 = 14, so columns 0 to 14 are drawn.
        int lastColumn = cameraX / tileWidth + (cameraX % tileWidth + viewWidth - 1) / tileWidth;
        // Rows and columns past the layer's size are not drawn.
        for (int row = cameraY / tileHeight + first; row <= cameraY / tileHeight + last && row < layerHeight; row++)
        {
            for (int column = cameraX / tileWidth; column <= lastColumn && column < layerWidth; column++)
            {
                // & 0xFF reads cells as 0 to 255; an empty cell becomes -1 and is skipped, as is
                // any tile number at or past count.
                int n = (cells[row * layerWidth + column] & 0xFF) - 1;
                if (n >= 0 && n < count)
                {
                    // With 8 tiles a row, cell 11 is tile 10, taken from column 2 and row 1 of the
                    // image, that is from (32, 16).
                    g.drawRegion(image, n % columns * tileWidth, n / columns * tileHeight, tileWidth, tileHeight, Sprite.TRANS_NONE,
                        x + column * tileWidth - cameraX, y + row * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public static void prepareLayer(int n)
    {
        // Recording into a list starts it empty; selectLayer alone clears nothing.
        drawLists[n].removeAllElements();
        recordedList = n;
    }

    public static void selectLayer(int n)
    {
        paintedList = n;
    }

    public static void drawTile(boolean screen, short frame, short x, short y)
    {
        // Coordinates are stored as given, and paintMap hands them to FrameSet.draw with the
        // screen flag.
        drawLists[recordedList].addElement(new int[] {0, screen ? 1 : 0, x, y, frame});
    }

    public static void drawBox(boolean screen, short kind, short x, short y, short w, short h)
    {
        // Kind 6 is drawn filled and any other kind as an outline.
        drawLists[recordedList].addElement(new int[] {1, screen ? 1 : 0, x, y, w, h, kind, colorRed << 16 | colorGreen << 8 | colorBlue});
    }

    public static void drawImageAt(boolean screen, int image, short x, short y)
    {
        // The image is looked up in ScriptActor.images only at paint time.
        drawLists[recordedList].addElement(new int[] {2, screen ? 1 : 0, x, y, image});
    }

    public static void drawString(boolean screen, int mode, short x, short y, int anchorX, int anchorY, int textIndex, int wrapX)
    {
        // The text itself is read only at paint time, so changes made by setText before the paint
        // show up.
        drawLists[recordedList].addElement(new int[] {3, screen ? 1 : 0, x, y, anchorX, anchorY, textIndex, wrapX});
    }

    // the layer buffer (or black) in the view, then the selected list; world draws are moved into the view
    public static void paintMap(Graphics g, FrameSet frameSet)
    {
        g.setClip(offsetX, offsetY, viewWidth, viewHeight);
        if (layerBuffer != null)
        {
            g.drawImage(layerBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
            g.setColor(0);
            g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
        }
        // Operations replay in the order they were recorded, so later ones paint over earlier
        // ones.
        Vector list = drawLists[paintedList];
        for (int i = 0; i < list.size(); i++)
        {
            int[] op = (int[]) list.elementAt(i);
            // Tells FrameSet whether the coordinates are screen or world; it is reset after the
            // loop, so FrameSet draws outside paintMap count as world.
            FrameSet.screenSpace = op[1] != 0;
            if (op[0] == 0)
            {
                frameSet.draw(g, op[4], op[2], op[3], false);
            }
            else if (op[0] == 3)
            {
                // A first pass without graphics counts the lines, and the second moves y up by
                // anchorY halves of the block: 3 lines of height 10 with anchorY 1 start 15 px
                // higher, and with 2 they start 30 px higher. Text is drawn at its recorded x and
                // y without the view offset.
                int lines = textLines(null, op[6], op[7], 0, 0, 0);
                textLines(g, op[6], op[7], op[2], op[3] - (op[5] * lines * fonts[0].getSpaceWidth() >> 1), op[4]);
            }
            else
            {
                int x = op[2];
                int y = op[3];
                if (FrameSet.screenSpace)
                {
                    // Screen draws may cover the whole screen and stay where they are; world draws
                    // are clipped to the view and shifted by its offset.
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
                else
                {
                    g.setClip(offsetX, offsetY, viewWidth, viewHeight);
                    x += offsetX;
                    y += offsetY;
                }
                if (op[0] == 2)
                {
                    g.drawImage(ScriptActor.images[op[4]], x, y, Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                    g.setColor(op[7]);
                    if (op[6] == 6)
                    {
                        g.fillRect(x, y, op[4], op[5]);
                    }
                    else
                    {
                        // drawRect covers one pixel more than its size
                        g.drawRect(x, y, op[4] - 1, op[5] - 1);
                    }
                }
            }
        }
        FrameSet.screenSpace = false;
    }

    public static void loadTextFile(String name)
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try
        {
            InputStream is = openStream("/" + name);
            for (int b = is.read(); b != -1; b = is.read())
            {
                if (b != '\r')
                {
                    data.write(b);
                }
            }
            is.close();
        }
        catch (IOException e)
        {
        }
        textData = data.toByteArray();
        // a text is its line and one more byte: its line end, or the 0 added after a last line that has none
        textChars = new byte[textData.length + 1];
        // Sized for the worst case of every byte being a newline, plus the end of a last line.
        short[] offsets = new short[textData.length + 2];
        int count = 0;
        for (int i = 0; i < textData.length; i++)
        {
            if (textData[i] == '\n')
            {
                // The next text starts after the newline; the newline's byte in textChars stays 0
                // and ends the text before it.
                offsets[++count] = (short) (i + 1);
            }
            else
            {
                textChars[i] = textData[i];
            }
        }
        if (textData.length > 0 && textData[textData.length - 1] != '\n')
        {
            // "ab\ncd" gives offsets 0, 3 and 6: "ab" with its 0 at index 2, and "cd" with the
            // extra 0 at index 5. "a\n\nb" has an empty text in the middle.
            offsets[++count] = (short) (textData.length + 1);
        }
        textOffsets = new short[count + 1];
        System.arraycopy(offsets, 0, textOffsets, 0, count + 1);
        // Each width starts as unknown.
        textCache = new int[count];
        for (int i = 0; i < count; i++)
        {
            textCache[i] = -1;
        }
    }

    public static void clearFonts()
    {
        fonts = null;
        // Cached widths belong to the dropped font, so they are dropped too.
        for (int i = 0; textCache != null && i < textCache.length; i++)
        {
            textCache[i] = -1;
        }
    }

    public static int getTextLength(int index)
    {
        int length = 0;
        // Counting stops at the first 0 or at the slot's end, so a text that fills its whole slot
        // has no 0.
        while (textOffsets[index] + length < textOffsets[index + 1] && textChars[textOffsets[index] + length] != 0)
        {
            length++;
        }
        return length;
    }

    public static String getText(int index)
    {
        StringBuffer text = new StringBuffer();
        int length = getTextLength(index);
        for (int i = 0; i < length; i++)
        {
            text.append((char) (textChars[textOffsets[index] + i] & 0xFF));
        }
        return text.toString();
    }

    public static void setText(int index, String text)
    {
        int pos = textOffsets[index];
        // Only the low byte of each char is kept, and anything past the slot is cut off: a 4-byte
        // slot given "hello" holds "hell" with no ending 0.
        for (int i = 0; i < text.length() && pos < textOffsets[index + 1]; i++)
        {
            textChars[pos++] = (byte) text.charAt(i);
        }
        // The 0 is written only when there is room for it; getText reads bytes back with & 0xFF,
        // so chars 0 to 255 come back unchanged.
        if (pos < textOffsets[index + 1])
        {
            textChars[pos] = 0;
        }
        textCache[index] = -1;
    }

    public static void setTextChar(int index, int pos, char ch)
    {
        // Positions outside the slot are ignored; writing a 0 inside it shortens the text.
        if (pos >= 0 && textOffsets[index] + pos < textOffsets[index + 1])
        {
            textChars[textOffsets[index] + pos] = (byte) ch;
            textCache[index] = -1;
        }
    }

    public static int getTextWidth(int index)
    {
        if (textCache[index] < 0)
        {
            // Measured without wrapping, so the width is that of the widest part between '|'
            // breaks.
            textLines(null, index, 0, 0, 0, 0);
            textCache[index] = widestLine;
        }
        return textCache[index];
    }

    public static int getTextHeight(int index)
    {
        // Not cached: each call lays the text out again and multiplies the line count by the line
        // height.
        return textLines(null, index, 0, 0, 0, 0) * fonts[0].getSpaceWidth();
    }

    // the end of the line that starts at pos: at a '|', else at the last space that keeps it within width pixels
    // (none when width <= 0), or inside a word wider than width
    private static int breakLine(int pos, int end, int width)
    {
        int lineWidth = 0;
        int lastSpace = -1;
        for (int i = pos; i < end; i++)
        {
            if (textChars[i] == '|')
            {
                return i;
            }
            if (textChars[i] == ' ')
            {
                lastSpace = i;
            }
            lineWidth += fonts[0].getCharWidth(textChars[i]);
            // With 6 px chars and width 20, "ab cd" passes 20 at 'c' and breaks at the space at
            // index 2; i > pos keeps at least one char on each line, so layout always moves
            // forward.
            if (width > 0 && lineWidth > width && i > pos)
            {
                return lastSpace > pos ? lastSpace : i;
            }
        }
        return end;
    }

    // where the line after the one that ends at lineEnd starts: past the '|' or space it broke at
    private static int nextLine(int lineEnd, int end)
    {
        // Only one separator is skipped; a break inside a word starts the next line at the char
        // that did not fit.
        return lineEnd < end && (textChars[lineEnd] == '|' || textChars[lineEnd] == ' ') ? lineEnd + 1 : lineEnd;
    }

    // the lines of a text, broken at wrap pixels when wrap > 0; with g, each is drawn one line height below
    // the last from y, at x by anchorX (0 left, 1 centre, 2 right); sets widestLine, returns the line count
    private static int textLines(Graphics g, int index, int wrap, int x, int y, int anchorX)
    {
        BitmapFont font = fonts[0];
        int pos = textOffsets[index];
        // end stops before the text's 0, so the ending byte is never laid out.
        int end = pos + getTextLength(index);
        int lines = 0;
        widestLine = 0;
        while (true)
        {
            int lineEnd = breakLine(pos, end, wrap);
            int width = font.getStringWidth(textChars, pos, lineEnd - pos);
            widestLine = Math.max(widestLine, width);
            // An empty line is not drawn but still counts and takes a line's height; an empty text
            // gives one line with width 0.
            if (g != null && lineEnd > pos)
            {
                // anchorX 1 with a 50 px line draws it from x - 25, and anchorX 2 from x - 50.
                font.drawString(g, textChars, pos, lineEnd - pos, x - (anchorX * width >> 1), y + lines * font.getSpaceWidth(), false);
            }
            lines++;
            if (lineEnd >= end)
            {
                return lines;
            }
            pos = nextLine(lineEnd, end);
        }
    }

    // lays source out from char start into target, no line wider than width, until target's slot is full;
    // returns where the next page starts in source, 0 when all of it fit
    public static int layoutText(int start, int target, int source, int width)
    {
        int pos = textOffsets[source] + start;
        int end = textOffsets[source] + getTextLength(source);
        // A page may use the target's whole slot, including its ending byte.
        byte[] page = new byte[textOffsets[target + 1] - textOffsets[target]];
        int length = 0;
        while (pos < end)
        {
            int lineEnd = breakLine(pos, end, width);
            // Lines are joined by '|', which breakLine treats as a forced break when the page is
            // laid out again.
            int separator = length > 0 ? 1 : 0;
            // Only whole lines are put on a page: the first line that does not fit ends it and
            // starts the next page.
            if (length + separator + lineEnd - pos > page.length)
            {
                break;
            }
            if (separator > 0)
            {
                page[length++] = '|';
            }
            System.arraycopy(textChars, pos, page, length, lineEnd - pos);
            length += lineEnd - pos;
            pos = nextLine(lineEnd, end);
        }
        System.arraycopy(page, 0, textChars, textOffsets[target], length);
        if (length < page.length)
        {
            textChars[textOffsets[target] + length] = 0;
        }
        textCache[target] = -1;
        // The offset is counted from the source text's start, ready to be passed back as start for
        // the next page.
        return pos < end ? pos - textOffsets[source] : 0;
    }
}
