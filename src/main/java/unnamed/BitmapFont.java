/*
 * Builds a per-glyph width table from a frame set in which glyph i is drawn as two stacked frames,
 * baseIndex+i and baseIndex+i+224, and uses it to draw and measure byte strings. Character bytes
 * become glyph indexes through getCharIndex. drawString and getCharLeft read frames from
 * ScriptActor.frameSet, while the constructor reads the frame set passed to it. Every advance adds
 * the engine-wide GameEngine.spacing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BitmapFont
{
    /**
     * Indexed by glyph index 0..223; each entry is the ink width minus one.
     */
    public byte[] widths;
    public int baseIndex;

    public BitmapFont(FrameSet frameSet, int startIdx)
    {
        baseIndex = startIdx;

        widths = new byte[224];

        // Starts at 1 because glyph 0 is filled after the loop from glyph 33.
        for (int i = 1; i < 224; i++)
        {
            int charIdx = i + startIdx;

            // Read offsets
            int offX1 = frameSet.getOffsetX(charIdx);
            int offX2 = frameSet.getOffsetX(charIdx + 224);

            // Calculate glyph widths
            int endX1 = offX1 + frameSet.getFrameWidth(charIdx);
            int endX2 = offX2 + frameSet.getFrameWidth(charIdx + 224);

            // offX2 differs from endX2 only when the second frame has a nonzero width; the width
            // then spans both frames, e.g. offX1 -2 width 5 and offX2 -1 width 6 give endX 3 and
            // 5, so 5-(-2)-1 = 6.
            if (offX2 != endX2)
            {
                int minOffX = (offX1 < offX2) ? offX1 : offX2;
                int maxEndX = (endX1 > endX2) ? endX1 : endX2;
                widths[i] = (byte) (maxEndX - minOffX - 1);
            }
            else
            {
                widths[i] = (byte) (endX1 - offX1 - 1);
            }
        }
        // Glyph 33 is character 65 under getCharIndex; if its width is 9, glyphs 0 and 0x80 get
        // 9*2/3-1 = 5.
        widths[0x80] = widths[0] = (byte) (widths[33] * 2 / 3 - 1);
    }

    /**
     * Masks to 0..255 and subtracts 32, so 'A' (65) gives 33, byte -1 gives 223, and every code up
     * to 32 gives glyph 0.
     */
    public int getCharIndex(int ch)
    {
        ch = ch & 0xFF;
        int idx = ch - 32;
        if (ch < 32)
        {
            idx = 0;
        }
        return idx;
    }

    /**
     * Stops at length bytes or the first zero byte and returns the x after the last advance. With
     * compact set every character advances by widths[16], the width of character 48.
     */
    public int drawString(Graphics g, byte[] data, int offset, int length, int x, int y, boolean compact)
    {
        byte spacing = GameEngine.spacing;

        // Shifts the whole string once so the first glyph's leftmost pixel lands on x.
        int left = -getCharLeft(data[offset] & 0xFF);
        int endOffset = length + offset;

        for (int currentOffset = offset; currentOffset < endOffset && data[currentOffset] != 0; currentOffset++)
        {
            int glyphIndex = getCharIndex(data[currentOffset]);

            int frameIndex = glyphIndex + baseIndex;
            // Zero-width glyphs are not drawn but still advance x.
            if (ScriptActor.frameSet.getFrameWidth(frameIndex) != 0)
            {
                ScriptActor.frameSet.draw(g, frameIndex, x + left, y, false);
                ScriptActor.frameSet.draw(g, frameIndex + 224, x + left, y, false);
            }
            x += (compact ? widths[16] : widths[glyphIndex]) + spacing;
        }
        return x;
    }

    public int getCharWidth(int charCode)
    {
        return widths[getCharIndex(charCode)] + GameEngine.spacing;
    }

    /**
     * A negative length measures up to the end of the array; spacing is counted after every glyph,
     * so widths 4 and 5 with spacing 1 give 11.
     */
    public int getStringWidth(byte[] data, int offset, int length)
    {
        byte spacing = GameEngine.spacing;
        int width = 0;

        int endOffset;
        if (length < 0)
        {
            endOffset = data.length;
        }
        else {
            endOffset = length+offset;
        }

        for (int i = offset; i < endOffset && data[i] != 0; i++)
        {
            int glyphIndex = getCharIndex(data[i]);
            int glyphWidth = widths[glyphIndex];

            width += glyphWidth + spacing;
        }
        return width;
    }

    /**
     * Returns the smaller left offset of the glyph's two frames; glyph 0 borrows the offset of
     * character 65.
     */
    public int getCharLeft(int charCode)
    {
        int glyphIndex = getCharIndex(charCode);

        if (glyphIndex == 0)
        {
            return ScriptActor.frameSet.getOffsetX(baseIndex + getCharIndex(65));
        }
        int offposX1 = ScriptActor.frameSet.getOffsetX(baseIndex + glyphIndex);
        int offposX2 = ScriptActor.frameSet.getOffsetX(baseIndex + glyphIndex + 224);
        if (offposX1 < offposX2)
        {
            return offposX1;
        }
        return offposX2;
    }

    public int getSpaceWidth()
    {
        // Scales the height of glyph 33 by 10/8, so a height of 8 gives 10.
        return ScriptActor.frameSet.getFrameHeight(baseIndex + 65 - 32) * 10 >> 3;
    }

}
