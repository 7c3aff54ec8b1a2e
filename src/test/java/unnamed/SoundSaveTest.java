package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SoundSaveTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
    }

    private static void press(int keyCode) throws InterruptedException
    {
        CGame.canvas.keyPressed(keyCode);
        CGame.canvas.keyReleased(keyCode);
        Emulator.ticks(2);
    }

    @Test
    public void fireKeyPlaysSoundZeroOnAStartedPlayer() throws Exception
    {
        press(CGame.canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> CGame.soundManager != null && CGame.soundManager.currentIndex == 0);
        assertSame(CGame.soundManager.players[0], CGame.soundManager.currentPlayer);
        press(Canvas.KEY_NUM5);
        assertFalse("sound switch off", CGame.soundEnabled);
        press(Canvas.KEY_NUM5);
        assertTrue(CGame.soundEnabled);
    }

    @Test
    public void digitKeysSaveThePositionAndLoadItBack() throws Exception
    {
        Emulator.between(() -> Script.run(63, 39, 21, 20, 17));
        assertEquals("load with no store", 0, ScriptActor.registers[20]);
        ScriptActor player = ScriptActor.actors[0];
        int x = player.posX;
        int y = player.posY;
        press(Canvas.KEY_NUM1);
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.LEFT));
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.UP));
        Emulator.ticks(3);
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.LEFT));
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.UP));
        Emulator.ticks(1);
        assertTrue(player.posX < x && player.posY < y);
        press(Canvas.KEY_NUM3);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
    }
}
