/*
 * JUnit tests that start the emulator once for the class, then check three things: arrow keys move
 * actor 0 only while held, script key opcodes see presses and releases once each while held keys
 * persist, and the GameEngine stream readers decode little-endian values and throw IOException on
 * short input.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    @Test
    public void startScriptLoadsSceneOneAndArrowKeysMoveActorZero() throws Exception
    {
        assertNotNull(ScriptActor.frameSet);
        ScriptActor player = ScriptActor.actors[0];
        int x = player.posX;
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.RIGHT));
        // Ticks pass before posX is read so the held key has time to act. Two more ticks while it
        // is still held must move the actor further.
        Emulator.ticks(3);
        int moved = player.posX;
        assertTrue(moved > x);
        Emulator.ticks(2);
        assertTrue("held: moves each tick", player.posX > moved);
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.RIGHT));
        // Two ticks after the release let movement settle, so the next two ticks must leave posX
        // unchanged.
        Emulator.ticks(2);
        int stopped = player.posX;
        Emulator.ticks(2);
        assertEquals(stopped, player.posX);
    }

    // 19/46/47 on slots 5 ('1' key), 7 ('0' key) and 0 (LEFT, taken by id.ent's fallback) set r30, r31, r32
    private static final int[] KEY_SCRIPT = {19, 5, 13, 0, 46, 7, 17, 0, 47, 0, 21, 0, 17,
        0, 30, 1, 15, 0, 31, 1, 15, 0, 32, 1, 15};

    private static int[] runKeyScript()
    {
        // Clearing the three registers first means each run reports only what this run's script
        // set.
        ScriptActor.registers[30] = ScriptActor.registers[31] = ScriptActor.registers[32] = 0;
        Script.run(KEY_SCRIPT);
        return new int[] {ScriptActor.registers[30], ScriptActor.registers[31], ScriptActor.registers[32]};
    }

    @Test
    public void keysReachScriptsPressedReleasedAndHeld() throws Exception
    {
        Emulator.between(() -> {
            CGame.canvas.keyPressed(Canvas.KEY_NUM1);
            CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.LEFT));
            // The first run sees '1' pressed (r30) and LEFT held (r32). The second sees only LEFT,
            // because the press was consumed.
            assertArrayEquals("pressed and held", new int[] {1, 0, 1}, runKeyScript());
            assertArrayEquals("a press is taken once", new int[] {0, 0, 1}, runKeyScript());
            CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.LEFT));
            CGame.canvas.keyReleased(Canvas.KEY_NUM1);
            CGame.canvas.keyPressed(Canvas.KEY_NUM0);
            CGame.canvas.keyReleased(Canvas.KEY_NUM0);
            // The '0' release sets r31. LEFT, now released, no longer sets r32.
            assertArrayEquals("released", new int[] {0, 1, 0}, runKeyScript());
            assertArrayEquals("a release is taken once", new int[] {0, 0, 0}, runKeyScript());
        });
    }

    @Test
    public void streamReadersAreLittleEndianSignedAndRefuseAnEarlyEnd() throws Exception
    {
        // The first two bytes FE FF read little-endian give 0xFFFE. readShort signs this to -2,
        // while readLength keeps 65534.
        byte[] data = {(byte) 0xFE, (byte) 0xFF, 1, 2, 3, 4};
        assertEquals(-2, GameEngine.readShort(new ByteArrayInputStream(data)));
        assertEquals(0xFFFE, GameEngine.readLength(new ByteArrayInputStream(data)));
        // Offset 2 and length 4 leave bytes 01 02 03 04, which read as 0x04030201 and use up the
        // stream, so the next readShort must throw.
        ByteArrayInputStream is = new ByteArrayInputStream(data, 2, 4);
        assertEquals(0x04030201, GameEngine.readInt(is));
        try
        {
            GameEngine.readShort(is);
            fail("early end");
        }
        catch (IOException e)
        {
        }
        try
        {
            // Seven bytes are requested from a six-byte source.
            GameEngine.readBytes(new ByteArrayInputStream(data), new byte[8], 0, 7);
            fail("early end");
        }
        catch (IOException e)
        {
        }
    }
}
