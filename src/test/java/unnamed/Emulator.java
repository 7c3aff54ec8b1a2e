package unnamed;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

// Runs CGame in MicroEmulator's headless runner, in this JVM (one copy of the static classes), until scene 1 is on.
public class Emulator
{
    public static void start() throws Exception
    {
        // Starts only once per JVM; later calls only wait. The system class loader lets the tests
        // see the game's statics.
        if (CGame.canvas == null)
        {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.CGame"});
        }
        // Waits for the map to load, savedHashes[7] to be 1 and three actors to exist.
        waitFor(() -> GameCanvas.mapLoaded && ScriptActor.savedHashes[7] == 1 && ScriptActor.actorCount == 3);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Polls every 10 ms and fails the test after 10 seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // runs the action between two ticks of the game loop, on the thread that runs it
    public static void between(Runnable action) throws InterruptedException
    {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] error = new Throwable[1];
        // callSerially runs the action on the display's thread, and the error array carries any
        // throw back to the test thread.
        CGame.display.callSerially(() -> {
            try
            {
                action.run();
            }
            catch (Throwable e)
            {
                error[0] = e;
            }
            done.countDown();
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        if (error[0] != null)
        {
            throw new AssertionError(error[0]);
        }
    }

    // waits for n more ticks
    public static void ticks(int n) throws InterruptedException
    {
        // Counts from the current tick.
        int first = GameCanvas.tickCount;
        waitFor(() -> GameCanvas.tickCount >= first + n);
    }
}
