/*
 * Checks the running first scene against painted pixels: background tiles, the crate and its
 * shadow, the HUD image and frame, an overlay tile, which draw list a paint shows, the camera's
 * follow, and the loading bar. Each check runs inside Emulator.between, so the game loop does not
 * tick while it reads or changes state. The class setup waits for the camera to stop, so cameraX
 * and cameraY stay put while pixels are compared.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class SceneTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Emulator.start();
        Emulator.waitFor(() -> !GameEngine.mapChanged);
    }

    // paints the canvas into an image, as a paint asked by the game loop (loop) or by anything else
    private static Image paint(boolean loop)
    {
        Image image = Image.createImage(GameEngine.screenWidth, GameEngine.screenHeight);
        GameCanvas.repaintPending = loop;
        CGame.canvas.paint(image.getGraphics());
        return image;
    }

    private static int pixel(Image image, int x, int y)
    {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void scenePaintsBackgroundSpritesBoxImageAndOverlay() throws Exception
    {
        Emulator.between(() -> {
            Image screen = paint(false);
            Image tiles = GameEngine.backgroundImage;
            // background: the grass tile (tile 0) at cell (2, 3)
            int x = 2 * 16 - GameEngine.cameraX;
            int y = 3 * 16 - GameEngine.cameraY;
            // Samples the tile's diagonal at 0, 5, 10 and 15.
            for (int i = 0; i < 16; i += 5)
            {
                assertEquals(pixel(tiles, i, i), pixel(screen, x + i, y + i));
            }
            // actor 1, the crate, over its shadow box; its frame's hotspot is at its feet
            ScriptActor crate = ScriptActor.actors[1];
            x = crate.posX - GameEngine.cameraX;
            y = crate.posY - GameEngine.cameraY;
            assertEquals(0x466EE6, pixel(screen, x - 3, y - 12));
            assertEquals(0x000000, pixel(screen, x - 10, y + 1));
            assertEquals(0x000000, pixel(screen, x + 9, y - 2));
            // the HUD's image at (4, 198) with its 20x20 yellow frame from (2, 194), screen coordinates
            assertEquals(0xFFDC00, pixel(screen, 4 + 8, 196 + 8));
            // The frame is 20 px wide from x 2: a drawRect of width 19 covers x 2 through 21, so x
            // 22 is no longer yellow.
            assertEquals(0xFFFF00, pixel(screen, 2, 194 + 10));
            assertEquals(0xFFFF00, pixel(screen, 2 + 19, 194 + 10));
            assertNotEquals(0xFFFF00, pixel(screen, 2 + 20, 194 + 10));
            // a tree top of the overlay at cell (8, 10)
            assertEquals(pixel(tiles, 64 + 8, 8), pixel(screen, 8 * 16 + 8 - GameEngine.cameraX, 10 * 16 + 8 - GameEngine.cameraY));
            // a paint that throws (the image not there) leaves later paints to go on
            Image[] images = ScriptActor.images;
            // An empty images array gives the image operation a null image to draw.
            ScriptActor.images = new Image[images.length];
            paint(false);
            ScriptActor.images = images;
            assertEquals(0xFFDC00, pixel(paint(false), 4 + 8, 196 + 8));
        });
    }

    @Test
    public void aPaintAfterAnUpdateShowsTheNewestListAnyOtherTheSameAgain() throws Exception
    {
        Emulator.between(() -> {
            ScriptActor crate = ScriptActor.actors[1];
            int x = crate.posX - GameEngine.cameraX;
            int y = crate.posY - GameEngine.cameraY - 12;
            assertEquals(0x466EE6, pixel(paint(false), x - 3, y));
            crate.posX += 40;
            // One update records the moved crate into a new list.
            GameEngine.updateGame();
            // A paint that is not the loop's still shows the crate where it was; the loop's paint
            // switches to the new list, and later paints repeat it.
            Image again = paint(false);
            assertEquals(0x466EE6, pixel(again, x - 3, y));
            assertNotEquals(0x466EE6, pixel(again, x + 37, y));
            Image next = paint(true);
            assertNotEquals(0x466EE6, pixel(next, x - 3, y));
            assertEquals(0x466EE6, pixel(next, x + 37, y));
            assertEquals(0x466EE6, pixel(paint(false), x + 37, y));
            crate.posX -= 40;
        });
        // The crate is back in place, and two ticks let the loop record and show it there again.
        Emulator.ticks(2);
    }

    private static void movePlayerTo(int x, int y)
    {
        ScriptActor player = ScriptActor.actors[0];
        // Positions are in << 7 fixed point.
        player.posXFixed = x << 7;
        player.posYFixed = y << 7;
        player.moveBy(0, 0);
    }

    @Test
    public void cameraFollowsFasterEachTickAndStopsAtTheMapEdge() throws Exception
    {
        // ticks run here one by one, with the game loop held
        Emulator.between(() -> {
            // The largest camera values that keep the view on the map, the same bound as in
            // updateCameraTarget.
            int right = GameEngine.mapWidth * GameEngine.tileWidth - GameEngine.viewWidth;
            int bottom = GameEngine.mapHeight * GameEngine.tileHeight - GameEngine.viewHeight;
            int x = ScriptActor.actors[0].posX;
            int y = ScriptActor.actors[0].posY;
            // 1000 px past the player puts the target beyond the map's corner, so the follow must
            // end at the edge.
            movePlayerTo(x + 1000, y + 1000);
            GameEngine.updateGame();
            int last = GameEngine.cameraX;
            int step = 0;
            while (GameEngine.mapChanged)
            {
                GameEngine.updateGame();
                assertTrue(GameEngine.cameraX <= right && GameEngine.cameraY <= bottom);
                // The edge can cut the last step short, so the growth is checked only before it is
                // reached.
                if (GameEngine.cameraX < right)
                {
                    assertEquals("one pixel faster each tick", step + 1, GameEngine.cameraX - last);
                }
                step = GameEngine.cameraX - last;
                last = GameEngine.cameraX;
            }
            assertEquals(right, GameEngine.cameraX);
            assertEquals(bottom, GameEngine.cameraY);
            assertEquals(0, GameEngine.scrollSpeedX);
            // 63/62 jumps to a cell: the view's centre goes there, kept on the map
            Script.run(63, 62, 10, 1, 17);
            // 160 px minus half the view puts cell column 10 at the view's centre; cameraY comes
            // out 0, held at the map's top.
            assertEquals(10 * 16 - GameEngine.viewWidth / 2, GameEngine.cameraX);
            assertEquals(0, GameEngine.cameraY);
            // The player goes back, and the class waits for the camera to settle there again.
            movePlayerTo(x, y);
            GameEngine.updateGame();
        });
        Emulator.waitFor(() -> !GameEngine.mapChanged);
    }

    @Test
    public void sceneLoadAfter63_225ShowsTheLoadingBar() throws Exception
    {
        Emulator.between(() -> {
            // The flags are set and cleared within one between, so the loop never sees them.
            GameEngine.showProgress = true;
            GameEngine.loading = true;
            ScriptActor.repaintProgress(50);
            assertEquals(50, GameEngine.loadPercent);
            Image bar = paint(false);
            GameEngine.loading = false;
            GameEngine.showProgress = false;
            // The bar's row lies 3 px into a band 20 px from the bottom; at 50 % it is grey near
            // its left end and still black near its right end.
            int barY = GameEngine.screenHeight - 20 + 3;
            assertEquals(0x808080, pixel(bar, 13 + 2, barY));
            assertEquals(0x000000, pixel(bar, GameEngine.screenWidth - 14, barY));
        });
    }
}
