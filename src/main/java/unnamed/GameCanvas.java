/*
 * Runs the game loop on a full-screen canvas and turns key events into shared per-action flags.
 * The constructor starts a thread whose run waits until paint marks the canvas ready, then
 * startGame loads the key layout, the key map and the start script. Each tick updates, repaints
 * synchronously, sleeps out the rest of frameDelay, and queues itself again with callSerially, so
 * later ticks run on the display's event thread. Hiding the canvas clears keys and mutes sound;
 * showing it restores the saved sound state.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable
{
    /**
     * Thirty triples; any of the three codes in triple n triggers action n.
     */
    private static short[] keyMap;
    /**
     * Latched to 1 on press of an action; keyFlags latches releases and keyStatus tracks whether
     * the action is held.
     */
    public static byte[] keyState;
    public static byte[] keyFlags;
    public static byte[] keyStatus;
    public static int lastKeyIndex;

    public static int mapId = 0;
    public static int tickCount = 0;
    public static int loadPercent = 0;
    public static int frameDelay;
    private Thread gameThread;

    public static boolean mapLoaded = false;

    public static long lastInputTime;
    public static long lastFrameTime;

    private static boolean fpsInitialized = false;
    private long updateWindowStart = 0;
    private long updateTime = 0;
    private long updateCounter = 0;
    public static int fps;
    private int fpsAccumulator;
    private long fpsWindowStart = 0;
    private long frameStartTime = 0;
    private long frameCounter = 0;
    private int frameCountLast;

    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static int[] keyCodes = new int[10];
    public static byte stage = 0;

    private boolean started = false;
    private static byte savedSoundState = -1;
    public static boolean painting = false;
    public static boolean repaintPending = false;
    private boolean canvasReady = false;
    public static long lastTickTime = 0;
    private static long sleepStart = 0;
    private static long nextTickTime = 0;
    private long frameTimeBase = 0;

    public static int frameRate = 1;
    private int[] fpsHistory = new int[16];
    private int fpsHistoryIndex = 0;
    private static boolean timerInitialized = false;

    /**
     * Reads /id.ent: a count byte, then records of a skipped short, width, height, ten key codes
     * and eight trailing bytes. A record matches when the size equals the screen and its first
     * five codes map to LEFT, RIGHT, UP, DOWN and FIRE. With fallback the first record is taken
     * anyway, its first five codes replaced by the platform's and codes 5..9 kept. keyCodes is
     * overwritten by each record read, so a failed search leaves the last record's codes.
     */
    private boolean findKeyLayout(boolean fallback)
    {
        int screenW = getWidth();
        int screenH = getHeight();
        boolean found = false;
        int i = 0;
        try
        {
            InputStream is = GameEngine.openStream("/id.ent");
            int count = is.read();
            while (i < count)
            {
                GameEngine.readShort(is);
                int w = GameEngine.readShort(is);
                int h = GameEngine.readShort(is);
                for (int k = 0; k < 10; k++)
                {
                    keyCodes[k] = GameEngine.readShort(is);
                }
                if (w == screenW && h == screenH && getGameAction(keyCodes[0]) == Canvas.LEFT
                    && getGameAction(keyCodes[1]) == Canvas.RIGHT && getGameAction(keyCodes[2]) == Canvas.UP
                    && getGameAction(keyCodes[3]) == Canvas.DOWN && getGameAction(keyCodes[4]) == Canvas.FIRE)
                {
                    found = true;
                }
                if (found || fallback)
                {
                    if (!found)
                    {
                        keyCodes[0] = getKeyCode(Canvas.LEFT);
                        keyCodes[1] = getKeyCode(Canvas.RIGHT);
                        keyCodes[2] = getKeyCode(Canvas.UP);
                        keyCodes[3] = getKeyCode(Canvas.DOWN);
                        keyCodes[4] = getKeyCode(Canvas.FIRE);
                    }
                    // Three of the eight trailing bytes configure SoundManager and the other five
                    // are skipped, so a stopped stream stays aligned with the record layout.
                    SoundManager.settings = is.read();
                    SoundManager.maxPlayers = is.read();
                    SoundManager.soundCount = is.read();
                    is.read();
                    is.read();
                    is.read();
                    is.read();
                    is.read();
                    break;
                }
                // Skips the eight trailing bytes of a record that did not match.
                is.skip(8);
                i++;
            }
            is.close();
            is = null;
            System.gc();
            return found;
        }
        catch (Exception e)
        {
        }
        return found;
    }

    /**
     * Scans /k.map for a record whose id byte equals id; each record is the id plus 81 bytes. The
     * end of the stream returns false. mapId is stored even on failure.
     */
    public static boolean loadKeyMap(int id)
    {
        mapId = id;
        int entryId = -1;
        int data = -1;
        InputStream is;
        try
        {
            is = GameEngine.openStream("/k.map");
            while (entryId != id)
            {
                entryId = is.read();
                if (entryId == -1)
                {
                    return false;
                }
                if (id != entryId)
                {
                    is.skip(81);
                }
            }
            for (int i = 0; i < 81; i++)
            {
                data = is.read();
                // Nonzero values below 20 are 1-based indexes into keyCodes, so 3 becomes
                // keyCodes[2]; 0 and values from 20 up are stored as raw codes.
                if (data < 20 && data != 0)
                {
                    data = keyCodes[data - 1];
                }
                // Only 81 of the 90 slots are filled, so the last three triples stay 0.
                // updateKeyState never matches those zeros because it returns early on a zero
                // code.
                keyMap[i] = (short) data;
            }
            is.close();
            is = null;
            System.gc();
            return true;
        }
        catch (Exception e)
        {
        }
        return false;
    }

    public GameCanvas()
    {
        setFullScreenMode(true);
        keyMap = new short[30 * 3];
        // Slot 30 marks any mapped key and slot 31 is set by visibility changes; slot 32 is never
        // written in the shown code.
        keyStatus = new byte[32 + 1];
        keyState = new byte[32 + 1];
        keyFlags = new byte[32 + 1];
        // The thread starts at once but its run waits for canvasReady, which only paint sets.
        gameThread = new Thread(this);
        gameThread.start();
    }

    public void startGame()
    {
        // Must be set before the loop starts because paint returns early until CGame.ready is
        // true.
        CGame.ready = true;
        if (!findKeyLayout(false))
        {
            findKeyLayout(true);
        }
        // Stage 0 selects key map id 0, stage 1 id 2.
        loadKeyMap(stage << 1);
        GameEngine.screenWidth = getWidth();
        GameEngine.screenHeight = getHeight();
        GameEngine.clipWidth = GameEngine.screenWidth;
        GameEngine.clipHeight = GameEngine.screenHeight;
        frameDelay = 100;
        clearKeyStates(false);
        ScriptActor.startGame("Startscript.bin");
        lastInputTime = 0;
        lastFrameTime = System.currentTimeMillis();
        started = true;
    }

    public static void updateKeyState(int keyCode, byte pressed, boolean checkState)
    {
        int count = 0;
        int k = 0;
        if (keyCode == 0)
        {

            return;
        }

        // A code listed in several triples sets every matching action; count is the triple number,
        // 0..29.
        if (pressed != 0)
        {
            for (k = 0; k < keyMap.length; k += 3)
            {
                // For key press:
                if (keyMap[k] == keyCode || keyMap[k + 1] == keyCode
                    || keyMap[k + 2] == keyCode)
                {
                    keyState[count] = 1;
                    keyStatus[count] = 1;
                    keyState[32 - 2] = 1;
                    keyStatus[32 - 2] = 1;
                    // Only actions 0..12 are recorded as the last key.
                    if (count < 3 + 10)
                    {
                        lastKeyIndex = count;
                    }
                }
                count++;
            }

            return;
        }
        for (k = 0; k < keyMap.length; k += 3)
        {
            // For key release:
            if (keyMap[k] == keyCode || keyMap[k + 1] == keyCode
                || keyMap[k + 2] == keyCode)
            {
                keyFlags[count] = 1;
                keyStatus[count] = 0;
                keyFlags[32 - 2] = 1;
                keyStatus[32 - 2] = 0;
            }
            count++;
        }
    }

    public void keyPressed(int keyCode)
    {
        lastFrameTime = System.currentTimeMillis();
        updateKeyState(keyCode, (byte) 1, true);
    }

    public void keyReleased(int keyCode)
    {
        lastFrameTime = System.currentTimeMillis();
        updateKeyState(keyCode, (byte) 0, true);
    }

    // Clears all key states; with ignoreLast the last slot is kept
    public static void clearKeyStates(boolean ignoreLast)
    {
        for (int i = 0; i < 32; i++)
        {
            // Slot 32 is outside the loop and never cleared.
            if (i != (32 - 1) || !ignoreLast)
            {
                keyStatus[i] = 0;
                keyState[i] = 0;
                keyFlags[i] = 0;
            }
        }
    }

    public static void onShow()
    {
        clearKeyStates(true);
        // Marks slots 31 and 30 as released so the game sees the return to visibility.
        keyFlags[32 - 1] = 1;
        keyFlags[32 - 2] = 1;
        // -1 means nothing was saved, so a repeated onHide keeps the first saved state instead of
        // overwriting it with the muted value.
        if (savedSoundState != -1)
        {
            CGame.soundEnabled = savedSoundState != 0;
        }
        savedSoundState = -1;
        // Clearing both flags lets the next tick request and run a repaint again.
        painting = false;
        repaintPending = false;
    }

    public static void onHide()
    {
        clearKeyStates(true);
        // Marks slots 31 and 30 as pressed so the game sees the hide.
        keyState[32 - 1] = 1;
        keyState[32 - 2] = 1;
        if (savedSoundState == -1)
        {
            savedSoundState = (byte) (CGame.soundEnabled ? 1 : 0);
            CGame.soundEnabled = false;
        }
        if (CGame.soundManager != null)
        {
            CGame.soundManager.stopAll();
        }
    }

    public void showNotify()
    {
        onShow();
    }

    public void hideNotify()
    {
        onHide();
    }

    public void pauseGame()
    {
        onHide();
    }

    private final void drawOverlay(Graphics g)
    {
    }

    public void paint(Graphics g)
    {
        if (!CGame.ready)
        {
            return;
        }
        // Draws only a progress bar while loading; with a 240-pixel screen the bar is 220 wide and
        // 50% fills (220-6)*50/100 = 107 pixels. This path returns before canvasReady is set.
        if (GameEngine.loading)
        {
            int screenW = getWidth();
            int screenH = getHeight();
            int barW = screenW - 10 - 10;
            int barY = screenH - 20;
            int fill = (barW - 6) * GameEngine.loadPercent / 100;
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0xC0, 0xC0, 0xC0);
            g.drawRect(10 - 1, barY - 1, barW + 1, 10 + 1);
            g.setColor(0x00, 0x00, 0x00);
            g.fillRect(10 + 3, barY + 3, barW - 6, 4);
            g.setColor(0x80, 0x80, 0x80);
            g.fillRect(10 + 3, barY + 3, fill, 4);
            return;
        }
        // Setting this releases the waiting game thread, even though startGame has not run yet.
        canvasReady = true;
        if (!started)
        {
            return;
        }
        // Guards against a second paint running while one is in progress.
        if (painting)
        {
            return;
        }
        painting = true;
        try
        {
            ScriptActor.render(g, !repaintPending);
            if (GameEngine.showOverlay)
            {
                GameEngine.drawOverlay(g);
            }
            drawOverlay(g);

            frameStartTime = System.currentTimeMillis();
            frameCounter++;
            // Counts paints in windows over 999 ms; frameCountLast keeps the last window's count.
            if (frameStartTime - fpsWindowStart > 999)
            {
                frameCountLast = (int)frameCounter;
                frameCounter = 0;
                fpsWindowStart = System.currentTimeMillis();
            }
            painting = false;
            repaintPending = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            painting = false;
            repaintPending = false;
        }
    }

    public void update()
    {
        // Game logic runs only once a map is loaded, while the update rate is still counted.
        if (GameCanvas.mapLoaded)
        {
            GameEngine.updateGame();
        }

        updateTime = System.currentTimeMillis();
        updateCounter++;
        if (updateTime - updateWindowStart > 999)
        {
            fps = (int)updateCounter;
            updateCounter = 0;
            updateWindowStart = System.currentTimeMillis();
        }
    }

    public void run()
    {
        // Runs only on the first pass, on the thread started by the constructor.
        if (!started)
        {
            try
            {
                while (!canvasReady)
                    Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
            startGame();
        }
        if (!timerInitialized)
        {
            nextTickTime = System.currentTimeMillis();
            timerInitialized = true;
        }
        long now = System.currentTimeMillis();
        update();

        // FPS calculation with 16-sample rotating window
        fpsHistoryIndex = (fpsHistoryIndex + 1) & 15;
        fpsAccumulator -= fpsHistory[fpsHistoryIndex];
        fpsAccumulator += fps;
        fpsHistory[fpsHistoryIndex] = fps;

        // Triggers screen redraw at most once per tick
        if (!repaintPending)
        {
            repaintPending = true;
            repaint();
            serviceRepaints();
        }
        sleepStart = System.currentTimeMillis();
        // Sleeps out the rest of the tick, e.g. frameDelay 100 with 30 ms spent sleeps 70; an
        // overrun tick does not sleep.
        long sleepMs = frameDelay - (sleepStart - now);
        if (sleepMs > 0)
        {
            try
            {
                Thread.sleep(sleepMs);
            }
            catch (InterruptedException e)
            {
            }
            nextTickTime = now + frameDelay;
        }
        else
        {
            nextTickTime += frameDelay;
        }

        // Queues the next tick on the event thread; once CGame.ready is false the loop stops and
        // resources are released.
        if (CGame.ready)
        {
            CGame.display.callSerially(this);
        }
        else
        {
            CGame.canvas.pauseGame();
            CGame.releaseResources();
        }
    }
}
