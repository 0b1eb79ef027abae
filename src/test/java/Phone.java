/*
 * Starts the MIDlet in MicroEmulator's headless host and drives it like a user. Keys and commands
 * go through the host's DisplayAccess, and settle waits until the host's event queue has run and
 * the canvas has painted. Results are read both from the game's static fields and from the host's
 * display image. On that image, board cell (x, y) lies on a 15-pixel grid below the host's
 * 22-pixel status bar. discs and position write OthelloGame's state directly; only position waits
 * for the engine to be idle first.
 */
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs OthelloMidlet in MicroEmulator's headless host, presses its keys and commands through the
 * host, and reads the screen that the host painted.
 */
final class Phone {
    /**
     * Colours read back from the screen, masked to 24 bits: a White disc's centre, a Black disc's
     * centre and the cursor frame.
     */
    static final int WHITE = 0xB0B0B0;
    static final int BLACK = 0x000000;
    static final int CURSOR = 0xFF0000;
    /** The host draws its status bar above the canvas. */
    private static final int CANVAS_TOP = 22;

    private Phone() {
    }

    /** Starts the compiled MIDlet in the host and waits for its delayed start. */
    static void start() throws InterruptedException {
        // The system class loader lets the tests and the MIDlet share the same static fields. The
        // wait ends when the delayed start has set gameState.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "OthelloMidlet"});
        waitFor(() -> ReversiCanvas.gameState != 0, 10000);
    }

    static DisplayAccess host() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses the keys and waits until the host has handled them and painted. */
    static void key(final int... codes) throws InterruptedException {
        for (int code : codes) {
            host().keyPressed(code);
        }
        settle();
    }

    /** Waits until the host has handled its queue and painted what that asked for. */
    static void settle() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the latch opens once the keys
        // have been handled; serviceRepaints then forces any pending paint.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        OthelloMidlet.view.serviceRepaints();
    }

    /** Moves the cursor to board cell (x, y), row 0 at the bottom. */
    static void moveTo(final int x, final int y) throws InterruptedException {
        // Eight presses each of 4 and 8 reach cell (0, 0) from anywhere, since steps off the board
        // are ignored. Then x steps right and y steps up.
        for (int i = 0; i < 8; i ++) {
            key(Canvas.KEY_NUM4, Canvas.KEY_NUM8);
        }
        for (int i = 0; i < x; i ++) {
            key(Canvas.KEY_NUM6);
        }
        for (int i = 0; i < y; i ++) {
            key(Canvas.KEY_NUM2);
        }
    }

    /** The host's screen; blank before its first paint. */
    static BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) ((J2SEDeviceDisplay) DeviceFactory.getDevice()
                .getDeviceDisplay()).getDisplayImage();
        // A blank 176x220 image stands in until the host has painted, so callers can read pixels
        // before the first paint.
        return (image == null) ? new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB)
                : (BufferedImage) image.getImage();
    }

    /** The colour at the middle of board cell (x, y). */
    static int cell(final BufferedImage screen, final int x, final int y) {
        // Cell (x, y) starts at x 4 + 15 * x and, with row 0 at the bottom, at canvas y 107 - 15 *
        // y; + 7 picks its centre, so cell (0, 0) is read at (11, 136).
        return screen.getRGB(4 + 15 * x + 7, CANVAS_TOP + 107 - 15 * y + 7) & 0xFFFFFF;
    }

    /** The cell whose corner shows the cursor frame, as x + 8 * y, or -1 when none does. */
    static int cursor(final BufferedImage screen) {
        for (int i = 0; i < 64; i ++) {
            // Reads each cell's top-left pixel, where drawCursor's outer frame is drawn in red.
            if ((screen.getRGB(4 + 15 * (i % 8), CANVAS_TOP + 107 - 15 * (i / 8)) & 0xFFFFFF) == CURSOR) {
                return i;
            }
        }
        return -1;
    }

    /** Sets up the discs, White (1) on whites and Black (-1) on blacks, with the side to move. */
    static void discs(final int toMove, final int[] whites, final int[] blacks) {
        // Clears the board and both neighbour arrays before placing discs, so nothing of the
        // previous position remains.
        for (int i = 0; i < 64; i ++) {
            OthelloGame.board[i] = 0;
            OthelloGame.neighborsP1[i] = 0;
            OthelloGame.neighborsP2[i] = 0;
        }
        for (int i = 0; i < whites.length; i ++) {
            OthelloGame.board[whites[i]] = 1;
            OthelloGame.updateAdjacency(whites[i], 1);
        }
        for (int i = 0; i < blacks.length; i ++) {
            OthelloGame.board[blacks[i]] = -1;
            OthelloGame.updateAdjacency(blacks[i], 1);
        }
        // historyCount 0 makes the set position the start of the history.
        OthelloGame.historyCount = 0;
        OthelloGame.turn = toMove;
    }

    /**
     * Sets up a game that has reached the given discs with the given side to move, the player's
     * side in mode 0, once the engine is idle.
     */
    static void position(final int toMove, final int[] whites, final int[] blacks) throws InterruptedException {
        // Waits for the engine first, so that a running search does not change the board being set
        // up.
        waitFor(() -> !OthelloGame.searching, 10000);
        discs(toMove, whites, blacks);
        ReversiCanvas.lineCount = 0;
        // beginTurn takes toMove as the player's side and sets gameState for the current mode.
        ReversiCanvas.beginTurn();
        OthelloMidlet.syncBoard();
        OthelloMidlet.view.repaint();
        settle();
    }

    /** Chooses the game mode with the Mode command. */
    static void mode(final int mode) {
        // Each Mode press advances the mode by one, so at most two presses are needed.
        while (ReversiCanvas.gameMode != mode) {
            host().commandAction(OthelloMidlet.view.modeCommand, OthelloMidlet.view);
        }
    }

    /** The newest line of the text area. */
    static String lastLine() {
        // Throws when the text area is empty.
        return ReversiCanvas.lines[ReversiCanvas.lineCount - 1];
    }

    static void waitFor(final BooleanSupplier condition, final long millis) throws InterruptedException {
        // Polls every 20 ms and fails the test with "timed out" once the deadline passes.
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
