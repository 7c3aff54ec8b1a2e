/*
 * Plays sounds through a fixed set of MIDP players described by /s.map. The maxPlayers and
 * settings values read by GameCanvas.findKeyLayout select the table offset and the playback
 * policy. Unless settings bit 0x80 is set, the constructor realizes one player per slot up front;
 * with it, startPlayback creates a player for each play. play maps a sound id through trackIndexes
 * to a slot, applies the settings bits to any current player, then starts playback directly or on
 * a SoundThread, with busy blocking new requests until it finishes.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager
{
    public static int maxPlayers;
    public static int soundCount;
    public static int loopCount = 1;
    public static int settings;
    public static boolean busy = false;
    public Player[] players;
    public Player currentPlayer;
    /**
     * Per slot, the resource number of the audio stream; -1 (0xFF) means the slot is empty.
     */
    public byte[] soundIds = new byte[8];
    public byte[] mimeTypes;
    public String mimeType = "0";
    public int currentIndex = -1;
    public int lastIndex = -1;
    /**
     * Maps a sound id given to play to a player slot.
     */
    public byte[] trackIndexes = new byte[8];

    public SoundManager()
    {
        int trackOffset;
        int mimeOffset;

        // Only 1, 2, 4 or 8 players are supported; any other value returns with players and
        // mimeTypes left null.
        switch (maxPlayers)
        {
            case 1:
                trackOffset = 0;
                mimeOffset = 0x30;
                break;
            case 2:
                trackOffset = 0x10;
                mimeOffset = 0x20;
                break;
            case 4:
                trackOffset = 0x20;
                mimeOffset = 0x10;
                break;
            case 8:
                trackOffset = 0x30;
                mimeOffset = 0;
                break;
            default:
                return;
        }

        try
        {
            InputStream is = GameEngine.openStream("/s.map");

            // Skip to the sound id data
            is.skip(trackOffset);
            for (int i = 0; i < 8; i++)
            {
                soundIds[i] = (byte) is.read();
            }

            // Read track indexes
            for (int i = 0; i < 8; i++)
            {
                trackIndexes[i] = (byte) is.read();
            }
            // Skip to mime type data
            is.skip(mimeOffset);
            // Read mime type ids
            byte count = (byte) is.read();
            mimeTypes = new byte[count];
            for (int i = 0; i < count; i++)
            {
                mimeTypes[i] = (byte) is.read();
            }
            is.close();
            is = null;

        }
        catch (Exception e)
        {
            return;
        }
        if ((settings & 0x80) == 0)
        {
            players = new Player[maxPlayers];
            // Only the first maxPlayers of the eight slots get a player; a failure returns and
            // leaves the later slots null.
            for (int i = 0; i < maxPlayers; i++)
            {
                byte idx = soundIds[i];
                if (idx != -1)
                {
                    setMimeType(i);
                    try
                    {
                        InputStream audioStream = GameEngine.openStream("/" + Integer.toString(idx));
                        players[i] = Manager.createPlayer(audioStream, mimeType);
                        players[i].realize();
                        if ((settings & 2) != 0)
                        {
                            players[i].prefetch();
                        }
                    }
                    catch (Exception e)
                    {
                        return;
                    }
                }
            }
        }
    }

    private void setMimeType(int soundIndex)
    {
        // The type code is looked up by the slot's sound id, not by slot; an unknown code keeps
        // the previous mimeType.
        switch (mimeTypes[soundIds[soundIndex]])
        {
            case 0x03: // Tone
                mimeType = "audio/x-tone";
                break;
            case 0x06: // MIDI
                mimeType = "audio/midi";
                break;
            case 0x08: // MPEG
                mimeType = "audio/mpeg";
                break;
            case 0x09: // AMR
                mimeType = "audio/amr";
                break;
            case 0x07: // WAV
                mimeType = "audio/x-wav";
                break;
            default:
                break;
        }
    }

    public void play(int soundId)
    {
        if (maxPlayers == 0)
        {
            return;
        }

        if (busy)
        {
            return;
        }

        // A negative id stops the current sound instead of playing one.
        if (soundId < 0)
        {
            if (currentIndex >= 0)
            {
                stopPlaying(1);
            }
            return;
        }

        byte idx = trackIndexes[soundId];

        // Ignores ids whose slot is outside 0..maxPlayers-1.
        if (idx < 0 || idx >= maxPlayers)
        {
            return;
        }

        if ((settings & 0x80) != 0 || players != null && players[idx] != null)
        {
            if (currentPlayer != null || currentIndex >= 0)
            {
                // Bit 0x08 lets a started sound finish; bit 0x80 closes the current player before
                // a new one is made; otherwise bit 0x40 stops it and bit 0x20 deallocates it when
                // the slot changes.
                if ((settings & 0x08) != 0 && currentPlayer.getState() == Player.STARTED)
                {
                    return;
                }
                else if ((settings & 0x80) != 0)
                {
                    closePlayer(idx);
                }
                else if (settings >= 0x20)
                {
                    if ((settings & 0x40) != 0)
                    {
                        stopPlaying(1);
                    }
                    if ((settings & 0x20) != 0 && lastIndex != idx)
                    {
                        deallocatePlayer(1);
                    }
                }
            }
            if ((settings & 0x04) == 0)
            {
                startPlayback(idx);
            }
            else
            {
                // busy stays true until startPlayback clears it, so plays requested meanwhile are
                // dropped.
                busy = true;
                new SoundThread(idx, this).start();
            }
        }
    }

    public void stopAll()
    {
        try
        {
            for (int i = 0; i < maxPlayers; i++)
            {
                if (players[i] != null)
                {
                    players[i].stop();
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    public void startPlayback(int idx)
    {
        try
        {
            if ((settings & 0x80) != 0)
            {
                setMimeType(idx);
                InputStream audioStream = GameEngine.openStream("/" + Integer.toString(soundIds[idx]));
                currentPlayer = Manager.createPlayer(audioStream, mimeType);
                currentPlayer.realize();
            }
            else
            {
                currentPlayer = players[idx];
            }

            // With bit 0x10, prefetches only when the slot differs from the last one prefetched.
            if ((settings & 0x10) != 0 && lastIndex != idx)
            {
                currentPlayer.prefetch();
                lastIndex = idx;
            }
            currentPlayer.setLoopCount(loopCount);
            currentPlayer.start();
            currentIndex = idx;
        }
        catch (Exception e)
        {
        }
        // Cleared after the try, so a failed start still lets later plays through.
        busy = false;
    }

    public void stopPlaying(int mode)
    {
        try
        {
            // Only mode 1 stops anything; other modes do nothing.
            switch (mode)
            {
                case 1:
                    currentPlayer.stop();
                    currentIndex = -1;
                    break;
            }
        }
        catch (Exception e)
        {
            System.err.println("FAILURE: stop sound");
        }
    }

    public void deallocatePlayer(int mode)
    {
        try
        {
            switch (mode)
            {
                case 1:
                    currentPlayer.deallocate();
                    currentIndex = -1;
                    break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Closes whatever player is current, whatever idx is passed.
     */
    public void closePlayer(int idx)
    {
        try
        {
            if (currentPlayer != null)
            {
                currentPlayer.close();
                currentPlayer = null;
                currentIndex = -1;
            }
        }
        catch (Exception e)
        {
        }
    }

    public void closeAll()
    {
        // Needs players to exist, which is the case only after the constructor built the pool.
        for (int i = 0; i < maxPlayers; i++)
        {
            if (players[i] != null)
            {
                players[i].close();
                players[i] = null;
            }
        }
    }
}
