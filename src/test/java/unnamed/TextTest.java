package unnamed;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

// texts.txt: 0 HELLO WORLD, 1 TICKS, 2 00000, 3 THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG, 4 24 dots, 5 AB;
// glyphs are 8 pixels apart, a space 4, a line 12 high
public class TextTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        // Texts are loaded once for the class; later tests edit slots left by earlier ones.
        Emulator.between(() -> GameEngine.loadTextFile("texts.txt"));
    }

    @Test
    public void textOpcodesEditCopyAppendAndMeasure() throws Exception
    {
        Emulator.between(() -> {
            Script.run(63, 142, 7, 42, // text 5 = "42"
                63, 79, 6,             // text 4 = "|"
                63, 13, 6, 7,          // text 4 += text 5 and a line break
                63, 80, 3, 7,          // text 1 = text 5
                63, 53, 'X', 3, 0,     // text 1 [0] = 'X'
                63, 52, 40, 3, 1,      // r40 = text 1 [1]
                63, 177, 41, 6,        // r41 = length of text 4
                63, 83, 42, 3,         // r42 = width of text 1, in 1/64 cells
                17);
            assertEquals("42", GameEngine.getText(5));
            assertEquals("|42|", GameEngine.getText(4));
            assertEquals("X2", GameEngine.getText(1));
            assertEquals('2', ScriptActor.registers[40]);
            assertEquals(4, ScriptActor.registers[41]);
            // "X2" is two 8-pixel glyphs, 16 pixels, scaled by 64/16 to 64.
            assertEquals(16 * 64 / 16, ScriptActor.registers[42]);
            GameEngine.setText(5, "12345");
            // Slot 5 holds three characters, so longer text is cut.
            assertEquals("cut to the slot", "123", GameEngine.getText(5));
            // Index 25 lies past the 24-character slot 4 and must not spill into slot 5.
            GameEngine.setTextChar(4, 25, 'Z');
            assertEquals("outside the slot", "123", GameEngine.getText(5));
        });
    }

    @Test
    public void widthsLinesAndLayout() throws Exception
    {
        Emulator.between(() -> {
            // Ten glyphs at 8 plus one 4-pixel space give 84.
            assertEquals(84, GameEngine.getTextWidth(0));
            assertEquals(12, GameEngine.getTextHeight(0));
            GameEngine.setText(1, "AB|A");
            // '|' breaks the line, so the widest line "AB" gives 16.
            assertEquals(16, GameEngine.getTextWidth(1));
            GameEngine.setTextChar(1, 3, 'Z');
            assertEquals(16, GameEngine.getTextWidth(1));
            GameEngine.setText(1, "ABC|A");
            assertEquals("an edit drops the cached width", 24, GameEngine.getTextWidth(1));
            assertEquals(24, GameEngine.getTextHeight(1));

            // Text 3 is laid into text 4 at 48 pixels, six glyphs; 26 is where "OVER" starts in
            // text 3.
            assertEquals("next page", 26, GameEngine.layoutText(0, 4, 3, 48));
            assertEquals("THE|QUICK|BROWN|FOX|JUMPS", GameEngine.getText(4));
            assertEquals("all fit", 0, GameEngine.layoutText(26, 4, 3, 48));
            assertEquals("OVER|THE|LAZY|DOG", GameEngine.getText(4));
            // At 16 pixels two glyphs fit, so words split; 20 is where "JUMPS" starts.
            assertEquals("words wider than the width break inside", 20, GameEngine.layoutText(0, 4, 3, 16));
            assertEquals("TH|E|QU|IC|K|BR|OW|N|FO|X", GameEngine.getText(4));
        });
    }

    private static boolean white(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return (rgb[0] & 0xFFFFFF) == 0xFFFFFF;
    }

    @Test
    public void drawnTextsSitWhereTheirAnchorsPutThem() throws Exception
    {
        Emulator.between(() -> {
            GameEngine.setText(5, "AB");
            // text 5 centred on (88, 110) by opcode 27 in screen space: its block starts at (80, 104)
            Script.run(63, 1, 1, 18, 88, 110, 0, 27, 7, 1, 1, 17);
            // text 5 by its bottom-right corner at (170, 100); text 3 from (10, 60), lines at most 48 wide
            GameEngine.drawString(true, 5, (short) 170, (short) 100, 2, 2, 5, 0);
            GameEngine.drawString(true, 5, (short) 10, (short) 60, 0, 0, 3, 48);
            Image image = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
            GameEngine.selectLayer(ScriptActor.otherLayer);
            GameEngine.paintMap(image.getGraphics(), ScriptActor.frameSet);
            // 'A' has its top row in its middle column, 'B' in its first two, 'T' in all three
            assertTrue(white(image, 82, 104) && white(image, 88, 104));
            assertFalse(white(image, 80, 104) || white(image, 82, 103));
            assertTrue(white(image, 156, 88));
            assertFalse(white(image, 156, 87) || white(image, 155, 88));
            assertTrue(white(image, 10, 60) && white(image, 12, 72));
            // "THE" is 24 wide, so nothing follows it on the first line at x 40.
            assertFalse("wrapped", white(image, 40, 60));
        });
    }
}
