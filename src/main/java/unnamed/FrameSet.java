/*
 * Loads a sprite set from name + ".bin" and its images name0.png, name1.png and so on, then draws
 * its frames. frameData holds 5-byte records (source x, source y, width, height, image index).
 * frameInfo holds 4-byte entries that every public frameIndex addresses: x offset, y offset, a
 * 12-bit record index, and flip and sign bits. getDataOffset links an entry to its record, and
 * draw clips and blits it. The constructor must run loadData first because imageCount sizes the
 * image array.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class FrameSet
{

    private byte[] frameData;
    private byte[] frameInfo;
    public int frameCount;
    public int entryCount;
    private Image[] images;
    private String basePath;
    private int imageCount;
    /**
     * Shared by every set; when true, draw clips to the full screen and skips the engine's
     * offsetX/offsetY.
     */
    public static boolean screenSpace;

    /**
     * Any exception ends loading silently, leaving fields as far as they were read; a set that
     * failed early keeps imageCount 0 and loads no images.
     */
    private void loadData(String name, boolean skipFonts)
    {
        int[] fontOffsets = null;
        int fontCount = 0;
        try
        {
            basePath = name;
            InputStream is = GameEngine.openStream(name + ".bin");
            is.read();
            ScriptActor.pendingSlot = (short) (is.read() & 0xff);
            // frameCount counts records in frameData; entryCount counts entries in frameInfo.
            frameCount = GameEngine.readInt(is);
            entryCount = GameEngine.readInt(is);
            imageCount = is.read();
            is.read(); // Skip one byte

            // Skip one value per image
            for (int i = 0; i < imageCount; i++)
            {
                GameEngine.readInt(is);
            }

            // Check for fonts
            fontCount = is.read() & 0x7F;

            if (fontCount != 0)
            {
                fontOffsets = new int[fontCount];
                for (int i = 0; i < fontCount; i++)
                {
                    fontOffsets[i] = GameEngine.readInt(is);
                }
            }

            // Frames:
            frameData = new byte[frameCount * 5];
            frameInfo = new byte[entryCount * 4];

            // One buffer serves both tables, so it is sized to the larger count.
            int maxBufferSize = entryCount;
            if (frameCount > maxBufferSize)
            {
                maxBufferSize = frameCount;
            }

            byte[] tempBuffer = new byte[maxBufferSize];

            // Column-major frame data:
            for (int col = 0; col < 5; col++)
            {
                GameEngine.readBytes(is, tempBuffer, 0, frameCount);
                for (int row = 0; row < frameCount; row++)
                {
                    frameData[row * 5 + col] = tempBuffer[row];
                }
            }

            // Column-major entry data:
            for (int col = 0; col < 4; col++)
            {
                GameEngine.readBytes(is, tempBuffer, 0, entryCount);
                for (int row = 0; row < entryCount; row++)
                {
                    frameInfo[row * 4 + col] = tempBuffer[row];
                }
            }

            is.close();
            tempBuffer = null;
            is = null;
            System.gc();

            // Set font
            if (!skipFonts)
            {
                // Any previous fonts are cleared even when the new set has none; only the first
                // font offset builds a font.
                GameEngine.clearFonts();
                GameEngine.fonts = null;
                if (fontCount > 0)
                {
                    GameEngine.fonts = new BitmapFont[1];
                    GameEngine.fonts[0] = new BitmapFont(this, fontOffsets[0]);
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public FrameSet(String name, boolean skipFonts)
    {
        loadData(name, skipFonts);
        images = new Image[imageCount];
        loadImages();
    }

    /**
     * Only null slots are loaded, so calling this again fetches just the missing images.
     * GameEngine.loading is set and later cleared only by the call that found it false, which also
     * resets loadFinished.
     */
    public void loadImages()
    {
        boolean loadingScreen = false;

        boolean firstLoad = false;
        if (!GameEngine.loading)
        {
            GameEngine.loading = true;
            firstLoad = true;
            if (loadingScreen)
            {
                ScriptActor.repaintProgress(0);
            }
        }

        for (int i = 0; i < imageCount; i++)
        {
            String path = basePath + i + ".png";
            int progress;
            if (firstLoad)
            {
                progress = 100 * i / imageCount;
            }
            else
            {
                progress = 20 + 20 * i / imageCount;
            }
            if (loadingScreen)
            {
                ScriptActor.repaintProgress(progress);
            }
            if (images[i] == null)
            {
                images[i] = GameEngine.loadImage(path, null);
            }
        }

        if (firstLoad)
        {
            GameEngine.loading = false;
            GameEngine.loadFinished = false;
        }
    }

    public int getDataOffset(int frameIndex)
    {
        int base = frameIndex * 4;
        // Bits 0..3 of byte 3 supply the high bits; masking with 0xFFF also drops the sign
        // extension of the shift. Bytes 0x34 and 0x12 give 0x234 = 564, offset 2820.
        int dataIndex = (frameInfo[base + 2] & 0xFF) | (frameInfo[base + 3] << 8);
        return (dataIndex & 0xFFF) * 5;
    }

    public int getOffsetX(int frameIndex)
    {
        int base = frameIndex * 4;
        int offsetX = frameInfo[base] & 0xFF;
        // Bit 6 of byte 3 sign-extends the x byte, and the stored value is negated. 0xFE with the
        // bit set returns 2; without it, -254.
        if ((frameInfo[base + 3] & 0x40) != 0)
        {
            offsetX |= 0xFFFFFF00;
        }
        return -offsetX;
    }

    public int getOffsetY(int frameIndex)
    {
        int base = frameIndex * 4;
        int offsetY = frameInfo[base + 1] & 0xFF;
        // Bit 7 of byte 3 sign-extends y the same way.
        if ((frameInfo[base + 3] & 0x80) != 0)
        {
            offsetY |= 0xFFFFFF00;
        }
        return -offsetY;
    }

    public int getFlip(int frameIndex)
    {
        // Bits 4..5 of byte 3, giving 0..3.
        return frameInfo[frameIndex * 4 + 3] >> 4 & 0x03;
    }

    public int getFrameWidth(int frameIndex)
    {
        int dataOffset = getDataOffset(frameIndex);
        return frameData[dataOffset + 2] & 0xFF;
    }

    public int getFrameHeight(int frameIndex)
    {
        int dataOffset = getDataOffset(frameIndex);
        return frameData[dataOffset + 3] & 0xFF;
    }

    public void draw(Graphics g, int frameIndex, int x, int y, boolean unused)
    {
        int clipW;
        int clipH;
        if (!screenSpace)
        {
            clipW = GameEngine.clipWidth;
            clipH = GameEngine.clipHeight;
        }
        else
        {
            clipW = GameEngine.screenWidth;
            clipH = GameEngine.screenHeight;
        }
        int dataOffset = getDataOffset(frameIndex);
        int width = frameData[dataOffset + 2] & 0xFF;
        int height = frameData[dataOffset + 3] & 0xFF;
        int flip = getFlip(frameIndex);
        int originalWidth;
        int originalHeight;
        int offsetX;
        int offsetY;
        int imageIndex;
        int clipX;
        int clipY;
        int drawX;
        int drawY;
        // A zero-width frame draws nothing.
        if (width > 0)
        {
            originalWidth = width;
            originalHeight = height;
            offsetX = getOffsetX(frameIndex);
            offsetY = getOffsetY(frameIndex);
            imageIndex = frameData[dataOffset + 4] & 0xFF;
            drawX = x + offsetX;
            drawY = y + offsetY;
            clipX = drawX;
            clipY = drawY;
            // Trims the clip to the left and top edges first, then to the right and bottom, all in
            // local coordinates, e.g. drawX -3 with width 10 gives clipX 0 and width 7.
            if (drawX < 0)
            {
                width += drawX;
                clipX = 0;
            }
            if (drawY < 0)
            {
                height += drawY;
                clipY = 0;
            }
            if (clipY + height > clipH)
            {
                height = clipH - clipY;
            }
            if (clipX + width > clipW)
            {
                width = clipW - clipX;
            }
            // The engine offset is added after trimming, so only the clip size comes from local
            // bounds.
            if (!screenSpace)
            {
                drawX += GameEngine.offsetX;
                drawY += GameEngine.offsetY;
                clipX += GameEngine.offsetX;
                clipY += GameEngine.offsetY;
            }
            g.setClip(clipX, clipY, width, height);
            int srcX = frameData[dataOffset] & 0xFF;
            int srcY = frameData[dataOffset + 1] & 0xFF;
            if (flip == 0)
            {
                // Places the whole sheet so the record's source rectangle lands at drawX, drawY;
                // the clip shows only that part.
                g.drawImage(images[imageIndex], drawX - srcX, drawY - srcY, 0);
            }
            else
            {
                switch (flip)
                {
                    case 0: // 0°, no flip
                    default:
                        break;
                    case 1: // Flip horizontally
                        flip = Sprite.TRANS_MIRROR;
                        break;

                    case 2: // Flip vertically
                        flip = Sprite.TRANS_MIRROR_ROT180;
                        break;

                    case 3: // Rotate 180°
                        flip = Sprite.TRANS_ROT180;
                        break;
                }
                // drawRegion uses the untrimmed size because the clip set above already limits the
                // visible area.
                g.drawRegion(images[imageIndex], srcX, srcY, originalWidth, originalHeight, flip, drawX, drawY, 0);
            }
        }
    }

}
