import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Runs D as its host does, with start() and a stub that keeps it active, and reads the frames it
 * copies to its Graphics. Needs an X display: an Applet cannot be made in a headless JVM.
 */
public class DTest {
    private static final Color H = new Color(255, 136, 110), O = new Color(163, 194, 255);
    private static final Color HE = Color.WHITE, FLOOR = new Color(238, 238, 238);
    private static final Color WALL = new Color(255, 210, 80);

    /**
     * Same 480 by 480 size as the applet, since cell() places every board centred on pixel 240.
     */
    private final BufferedImage screen = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
    /**
     * Volatile because the game's own thread reads it through isActive().
     */
    private volatile boolean active = true;
    private D game;

    @Before
    public void start() {
        // Frames go to screen instead, since an applet that is never displayed gets null from
        // getGraphics().
        game = new D() {
            public Graphics getGraphics() {
                return screen.createGraphics();
            }
        };
        game.setStub(new AppletStub() {
            public boolean isActive() {
                return active;
            }
            public URL getDocumentBase() {
                return null;
            }
            public URL getCodeBase() {
                return null;
            }
            public String getParameter(String name) {
                return null;
            }
            public AppletContext getAppletContext() {
                return null;
            }
            public void appletResize(int width, int height) {
            }
        });
        game.start();
        // Keys pressed before the level has loaded are forgotten by the load.
        cell(H, 9, 8, 2, 5);
    }

    @After
    public void stop() {
        // isActive() then gives false, so this test's game loop ends rather than running on into
        // the next test.
        active = false;
    }

    @Test
    public void startDrawsLevelOne() {
        cell(WALL, 9, 8, 0, 3);
        cell(FLOOR, 9, 8, 1, 3);
        cell(H, 9, 8, 2, 5);
        cell(O, 9, 8, 4, 4);
        cell(H, 9, 8, 6, 3);
        assertEquals("no caption panel on an unsolved level", Color.WHITE.getRGB(), screen.getRGB(12, 302));
    }

    @Test
    public void arrowMovesOneCellAndWallCancelsTheMove() throws InterruptedException {
        keys("U");
        cell(H, 9, 8, 2, 4);
        cell(FLOOR, 9, 8, 2, 5);
        keys("L");
        cell(H, 9, 8, 1, 4);
        // The second Left runs into the wall, so Down starts from (1,4).
        keys("LD");
        cell(H, 9, 8, 1, 5);
        cell(WALL, 9, 8, 0, 4);
    }

    @Test
    public void pushMovesTheMoleculesAheadUnlessOneIsBlocked() throws InterruptedException {
        keys("nn");
        cell(O, 8, 5, 1, 2);
        // Right bonds O with the first H; the full H then pushes the second H and does not bond.
        keys("RRR");
        cell(O, 8, 5, 4, 2);
        cell(H, 8, 5, 5, 2);
        cell(H, 8, 5, 6, 2);
        // The second H is against the wall, so Right moves nothing; Left leaves it behind.
        keys("RL");
        cell(O, 8, 5, 3, 2);
        cell(H, 8, 5, 4, 2);
        cell(FLOOR, 8, 5, 5, 2);
        cell(H, 8, 5, 6, 2);
    }

    @Test
    public void touchingAtomsWithFreeSlotsBondAndMoveTogether() throws InterruptedException {
        keys("UURR");
        // The bond bar between the player's H at (4,3) and the O below it.
        see(Color.BLACK, 60 + 4 * 40 + 20, 80 + 4 * 40);
        keys("U");
        cell(H, 9, 8, 4, 2);
        cell(O, 9, 8, 4, 3);
        cell(FLOOR, 9, 8, 4, 4);
    }

    @Test
    public void fullSlotsShowTheCaptionAndCongratulationsOnTheLastLevel() throws InterruptedException {
        keys("UURRUURR");
        cell(O, 9, 8, 6, 2);
        panel();
        assertTrue("level title in the panel", dark(322, 338) > 0);
        keys("p");
        cell(HE, 8, 8, 6, 4);
        keys("LULDULUURDLDRRDDDLUUDLLUURRUURRDDLLLUULDLDRRRR");
        panel();
        assertTrue("Congratulations in the panel", dark(350, 362) > 0);
        assertEquals("no level title on the last level", 0, dark(322, 338));
        // Space goes on once solved, past the last level to the first.
        keys(" ");
        cell(H, 9, 8, 2, 5);
        see(Color.WHITE, 12, 302);
    }

    @Test
    public void levelKeysSkipGoBackAndRestart() throws InterruptedException {
        // Space on an unsolved level does nothing, so N then shows level 2.
        keys(" n");
        cell(H, 6, 5, 1, 3);
        cell(O, 6, 5, 4, 1);
        keys("p");
        cell(O, 9, 8, 4, 4);
        // P from the first level wraps to the last one, the 8 by 8 board with He.
        keys("p");
        cell(HE, 8, 8, 6, 4);
        keys("U");
        cell(HE, 8, 8, 6, 3);
        keys("r");
        cell(HE, 8, 8, 6, 4);
        cell(FLOOR, 8, 8, 6, 3);
    }

    /** Presses and releases each key in turn: L, U, R, D for the arrows, the other keys in lower case. */
    private void keys(String keys) throws InterruptedException {
        for (char key : keys.toCharArray()) {
            // VK_LEFT, VK_UP, VK_RIGHT and VK_DOWN are consecutive codes, and letter and space key
            // codes equal their upper-case characters.
            int code = "LURD".indexOf(key) >= 0 ? KeyEvent.VK_LEFT + "LURD".indexOf(key) : Character.toUpperCase(key);
            game.processEvent(new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
            // Held over a few 10 ms steps, then released before the 200 ms slide ends.
            Thread.sleep(50);
            game.processEvent(new KeyEvent(game, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
            // Waits past the 200 ms slide so the next key starts from a resting board.
            Thread.sleep(300);
        }
    }

    /** Waits for cell (col, row) of a w by h board to show the colour inside its atom circle. */
    private void cell(Color color, int w, int h, int col, int row) {
        boolean he = color.equals(HE);
        // Cells are 40 px and the board is centred in 480, so for w 9 and col 2 the left edge is
        // 240 - 180 + 80 = 140, sampled at x 150.
        see(color, 240 - 20 * w + 40 * col + (he ? 20 : 10), 240 - 20 * h + 40 * row + (he ? 9 : 20));
    }

    private void see(Color color, int x, int y) {
        until("(" + x + "," + y + ") to show " + color, () -> screen.getRGB(x, y) == color.getRGB());
    }

    /** Waits for the translucent grey caption panel over the white background at its edge. */
    private void panel() {
        // The background here is white, with red 255, and the panel darkens it.
        until("the caption panel", () -> new Color(screen.getRGB(12, 302)).getRed() <= 245);
    }

    private void until(String what, BooleanSupplier seen) {
        // Gives up after 10 seconds, and fail() throws, so the loop cannot spin on.
        long deadline = System.currentTimeMillis() + 10000;
        while (!seen.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("waited in vain for " + what);
            }
            Thread.yield();
        }
    }

    /** Counts the text pixels in the panel between two rows: the board under it shows no darker than grey. */
    private int dark(int top, int bottom) {
        int count = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = 20; x < 460; x++) {
                if (new Color(screen.getRGB(x, y)).getRed() < 100) {
                    count++;
                }
            }
        }
        return count;
    }
}
