package platform;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.CGame;
import unnamed.GameCanvas;

// The MIDlet's link to its host, MicroEmulator: shows the game's canvas and ends the MIDlet.
public class HostApp
{
    public static CGame game;
    // what CGame.startApp starts, on the first start and on every resume
    public static final HostApp runner = new HostApp();

    public void start()
    {
        try
        {
            game.showCanvas();
        }
        catch (MIDletStateChangeException e)
        {
        }
    }

    public static void showDisplay(Display display, GameCanvas canvas)
    {
        // on a resume the canvas is current already: setting it again would hide it after showing it
        if (display.getCurrent() == canvas)
        {
            canvas.showNotify();
        }
        else
        {
            display.setCurrent(canvas);
        }
    }

    public static void shutdown()
    {
        game.notifyDestroyed();
    }
}
