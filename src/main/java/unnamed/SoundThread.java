/*
 * Runs one startPlayback call for a slot on its own thread, started by play under settings bit
 * 0x04.
 */
package unnamed;

public class SoundThread extends Thread
{
    private int soundIndex;
    private SoundManager manager;

    public SoundThread(int index, SoundManager mgr)
    {
        soundIndex = index;
        manager = mgr;
    }

    public void run()
    {
        manager.startPlayback(soundIndex);
    }
}
