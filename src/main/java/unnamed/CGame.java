/*
 * MIDlet entry point that registers itself with HostApp when constructed and builds its Display
 * and GameCanvas once, on the first showCanvas call, before passing both to HostApp. Lifecycle
 * callbacks forward elsewhere: startApp starts HostApp.runner, pauseApp calls GameCanvas.onHide,
 * and destroyApp and releaseResources call HostApp.shutdown.
 */
package unnamed;

import platform.HostApp;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CGame extends MIDlet
{
    public static Display display;
    public static GameCanvas canvas;
    public static CGame instance;
    public static boolean running = true;
    public static boolean started = false;
    public static boolean soundEnabled = true;
    public static SoundManager soundManager;
    public static boolean ready = true;

    private static byte lastKey = -1;
    private boolean initialized;

    public CGame()
    {
        // Registering in the constructor lets HostApp reach this instance before any lifecycle
        // callback runs.
        HostApp.game = this;
    }

    public void initDisplay()
    {
        display = Display.getDisplay(this);
        initCanvas();
    }

    public void initCanvas()
    {
        instance = this;
        canvas = new GameCanvas();
        started = true;
    }

    public static void releaseResources()
    {
        // Sound is closed only when bit 0x01 of the settings is set and a manager exists; shutdown
        // runs either way.
        if ((SoundManager.settings & 0x01) != 0)
        {
            if (soundManager != null)
            {
                soundManager.closeAll();
            }
        }
        HostApp.shutdown();
    }

    public void showCanvas() throws MIDletStateChangeException
    {
        // The flag makes display and canvas creation happen once, so later calls reuse the same
        // canvas.
        if (!initialized)
        {
            initialized = true;
            initDisplay();
        }
        HostApp.showDisplay(display, canvas);
    }

    public void pauseApp()
    {
        GameCanvas.onHide();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        HostApp.shutdown();
    }

    public void startApp()
    {
        HostApp.runner.start();
    }

}
