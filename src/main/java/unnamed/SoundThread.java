package unnamed;

public class SoundThread extends Thread
{
    // Fields
    private int soundIndex;
    private SoundManager manager;

    // Constructor
    public SoundThread(int index, SoundManager mgr)
    {
        soundIndex = index;
        manager = mgr;
    }

    // methods
    public void run()
    {
        manager.startPlayback(soundIndex);
    }
}
