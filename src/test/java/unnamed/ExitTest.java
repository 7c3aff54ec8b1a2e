/*
 * Checks that the 0 key ends the game. With players made up front, fire starts a sound, then
 * pressing and releasing 0 must destroy the MIDlet, clear CGame.ready, close the players and stop
 * the loop's ticks.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import static org.junit.Assert.*;

public class ExitTest
{
    @Test
    public void zeroKeyRunsTheExitOpcodeWhichEndsTheLoopAndTheMIDlet() throws Exception
    {
        Emulator.start();
        SoundManager.settings = 0x01; // players made at the start and closed on exit
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.FIRE));
        // Waits for a player to exist, so the exit has one to close.
        Emulator.waitFor(() -> CGame.soundManager != null && CGame.soundManager.players[0] != null);
        CGame.canvas.keyPressed(Canvas.KEY_NUM0);
        CGame.canvas.keyReleased(Canvas.KEY_NUM0);
        // The MIDlet class's private destroyed flag is read by reflection.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        Emulator.waitFor(() -> {
            try
            {
                return destroyed.getBoolean(CGame.instance);
            }
            catch (IllegalAccessException e)
            {
                throw new AssertionError(e);
            }
        });
        assertFalse(CGame.ready);
        assertNull("settings 0x01: players closed", CGame.soundManager.players[0]);
        int ticks = GameCanvas.tickCount;
        // If no tick happens over 300 ms, the loop is taken to have stopped.
        Thread.sleep(300);
        assertEquals("the loop has stopped", ticks, GameCanvas.tickCount);
    }
}
