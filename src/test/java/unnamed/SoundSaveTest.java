/*
 * Drives sound, save and pause through keys and MicroEmulator's own calls on the running game.
 * Fire plays sound 0, 5 switches sound off and on, 1 saves the player's position and 3 loads it. A
 * pause through MIDletAccess stops sounds, clears held keys and sets the pause flag, and a resume
 * turns sound back on. SoundManager.settings is static and shared, so the last test puts back 0x80
 * for the rest.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.sound.sampled.Clip;

import org.junit.BeforeClass;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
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
        // Two ticks let the loop see both the press and the release.
        Emulator.ticks(2);
    }

    // settings 0x80 (id.ent): each play makes a player of the sound's type and starts it
    @Test
    public void fireKeyPlaysSoundZeroOnANewStartedPlayerEachTime() throws Exception
    {
        press(CGame.canvas.getKeyCode(Canvas.FIRE));
        // currentIndex 0 shows that sound 0 was played.
        Emulator.waitFor(() -> CGame.soundManager != null && CGame.soundManager.currentIndex == 0);
        assertEquals("audio/x-wav", CGame.soundManager.mimeType);
        Player first = CGame.soundManager.currentPlayer;
        Clip clip = clip();
        // started: playing, or played through and closed by MicroEmulator
        Emulator.waitFor(() -> clip.isRunning() || !clip.isOpen());
        press(CGame.canvas.getKeyCode(Canvas.FIRE));
        // Each fire makes a new player, and the old player's clip must then be closed.
        Emulator.waitFor(() -> CGame.soundManager.currentPlayer != first);
        assertFalse("the same sound again closes the last player", clip.isOpen());
        Clip second = clip();
        Emulator.waitFor(() -> second.isRunning() || !second.isOpen());
        // Pressing 5 once switches sound off, and pressing it again switches it back on.
        press(Canvas.KEY_NUM5);
        assertFalse("sound switch off", CGame.soundEnabled);
        press(Canvas.KEY_NUM5);
        assertTrue(CGame.soundEnabled);
    }

    @Test
    public void digitKeysSaveThePositionAndLoadItBack() throws Exception
    {
        Emulator.between(() -> Script.run(63, 39, 21, 20, 17));
        // Register 20 holds 0 when nothing has been stored yet.
        assertEquals("load with no store", 0, ScriptActor.registers[20]);
        ScriptActor player = ScriptActor.actors[0];
        int x = player.posX;
        int y = player.posY;
        press(Canvas.KEY_NUM1);
        // Holding left and up for three ticks moves the player up and to the left of the saved
        // spot.
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.LEFT));
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.UP));
        Emulator.ticks(3);
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.LEFT));
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.UP));
        Emulator.ticks(1);
        assertTrue(player.posX < x && player.posY < y);
        press(Canvas.KEY_NUM3);
        // Key 3 brings back the exact position saved by key 1.
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
    }

    // MicroEmulator's WAV player plays through a Java Sound Clip
    private static Clip clip() throws Exception
    {
        // The player's private clip field is read by reflection.
        Field clip = CGame.soundManager.currentPlayer.getClass().getDeclaredField("clip");
        clip.setAccessible(true);
        return (Clip) clip.get(CGame.soundManager.currentPlayer);
    }

    @Test
    public void pauseStopsSoundsAndClearsKeysAndResumeGoesOn() throws Exception
    {
        // a new manager with players made at the start (0x01), which a pause stops, as MicroEmulator's players
        // close when their sound ends; a sound that loops
        Emulator.between(() -> {
            // With no manager, the next play makes a new one under settings 0x01.
            CGame.soundManager = null;
            SoundManager.settings = 0x01;
            Script.run(63, 172, 2, 17);
        });
        press(CGame.canvas.getKeyCode(Canvas.FIRE));
        Emulator.waitFor(() -> CGame.soundManager != null && CGame.soundManager.currentIndex == 0);
        Clip clip = clip();
        Emulator.waitFor(clip::isRunning);
        // Right is held through the pause, so the pause's clearing of keyStatus[1] can be seen.
        CGame.canvas.keyPressed(CGame.canvas.getKeyCode(Canvas.RIGHT));
        // as MicroEmulator's window does on iconify and on deiconify
        MIDletAccess host = MIDletBridge.getMIDletAccess(CGame.instance);
        host.pauseApp();
        assertEquals(0, GameCanvas.keyStatus[1]);
        assertEquals("pause flag", 1, GameCanvas.keyState[31]);
        assertFalse(CGame.soundEnabled);
        Emulator.waitFor(() -> !clip.isRunning());
        // Clearing the flag checks that the resume does not set it again.
        GameCanvas.keyState[31] = 0; // a script takes the pause
        host.startApp();
        Emulator.ticks(4);
        assertTrue(CGame.soundEnabled);
        assertEquals("no second pause", 0, GameCanvas.keyState[31]);
        CGame.canvas.keyReleased(CGame.canvas.getKeyCode(Canvas.RIGHT));
        // Puts the settings back for the other tests.
        SoundManager.settings = 0x80;
    }
}
