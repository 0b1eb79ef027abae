/*
 * Checks the canvas's menu commands against the running MIDlet in the headless host. It drives
 * them through the host's commandAction and the numeric keys, then reads OthelloGame's and
 * ReversiCanvas's static state. The MIDlet is started once for the class and earlier tests leave
 * their state behind, so each test first sets a known position or mode.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/** The canvas's commands: Mode, Level, New game and Undo. */
public class CommandsTest {
    /**
     * The starting discs as squares x + 8 * y: White on d4 and e5, Black on e4 and d5.
     */
    private static final int[] WHITES = {27, 36};
    private static final int[] BLACKS = {28, 35};

    @BeforeClass
    public static void startPhone() throws InterruptedException {
        Phone.start();
    }

    private static void command(final Command command) {
        Phone.host().commandAction(command, OthelloMidlet.view);
    }

    /** Plays e3 at the start, or the first legal move, and waits until the player may move again. */
    private static void play() throws InterruptedException {
        // The count is taken first, so the wait ends only after this move is in and the turn is
        // back with a player.
        final int moves = OthelloGame.historyCount;
        final int square = OthelloGame.legalMoves()[0].square;
        // square % 8 is the column and square / 8 the row, matching Phone.moveTo's x and y.
        Phone.moveTo(square % 8, square / 8);
        Phone.key(Canvas.KEY_NUM5);
        Phone.waitFor(() -> OthelloGame.historyCount > moves && ReversiCanvas.gameState == 1, 10000);
    }

    /**
     * The board expected right after a new game, for comparison with OthelloGame.board.
     */
    private static byte[] startBoard() {
        byte[] board = new byte[64];
        board[27] = board[36] = 1;
        board[28] = board[35] = -1;
        return board;
    }

    /** From the start, lets the engine play both sides until it has made three moves. */
    private static void engineOnBothSides() throws InterruptedException {
        // Mode 0 first, so the position is set up while the engine is idle. The Mode press to 1
        // then runs beginTurn and hands the turn to the engine.
        Phone.mode(0);
        Phone.position(1, WHITES, BLACKS);
        Phone.mode(1);
        Phone.waitFor(() -> OthelloGame.historyCount >= 3, 10000);
    }

    @Test
    public void theModesPlayTheEngineOnBothSidesOrOnNone() throws InterruptedException {
        engineOnBothSides();
        Phone.mode(2);
        Phone.waitFor(() -> ReversiCanvas.gameState == 1, 10000);
        final int moves = OthelloGame.historyCount;
        play();
        // Gives a running engine time to move; exactly one new move, the player's, must be
        // recorded.
        Thread.sleep(2000);
        assertEquals(moves + 1, OthelloGame.historyCount);
        assertFalse(OthelloGame.searching);
    }

    @Test
    public void theEngineSearchesAtTheChosenLevelFromItsNextMove() throws InterruptedException {
        Phone.mode(0);
        Phone.position(1, WHITES, BLACKS);
        // The level can only be changed by cycling the command, so it is pressed until it reads
        // 10.
        while (ReversiCanvas.level != 10) {
            command(OthelloMidlet.view.levelCommand);
        }
        play();
        // The engine's reply at level 10 must leave randomMask at 7.
        assertEquals(7, OthelloGame.randomMask);

        // One more press wraps 10 to 1, and the next reply must leave randomMask at (1 << 14) - 1.
        command(OthelloMidlet.view.levelCommand);
        assertEquals(1, ReversiCanvas.level);
        play();
        assertEquals((1 << 14) - 1, OthelloGame.randomMask);
    }

    @Test
    public void newGameStopsTheSearchAndStartsAFreshGame() throws InterruptedException {
        engineOnBothSides();
        command(OthelloMidlet.view.newCommand);
        // New game waits for the search thread, so the thread must be dead once the command
        // returns.
        assertFalse(OthelloGame.searching || OthelloGame.searchThread.isAlive());
        assertEquals(0, OthelloGame.historyCount);
        assertEquals(0, ReversiCanvas.lineCount);
        assertArrayEquals(startBoard(), OthelloGame.board);
        Phone.mode(0);
        // A painted cursor frame shows that the restarted timer is drawing the new game.
        Phone.settle();
        assertNotEquals(-1, Phone.cursor(Phone.screen()));
    }

    @Test
    public void undoGoesBackToThePlayersLastTurn() throws InterruptedException {
        Phone.mode(0);
        Phone.position(1, WHITES, BLACKS);
        // Undo with no moves made changes nothing.
        command(OthelloMidlet.view.undoCommand);
        assertEquals(0, OthelloGame.historyCount);

        // Taken back while the engine searches or just after.
        Phone.moveTo(4, 2);
        Phone.key(Canvas.KEY_NUM5);
        command(OthelloMidlet.view.undoCommand);
        assertFalse(OthelloGame.searching);
        assertEquals(0, OthelloGame.historyCount);
        assertArrayEquals(startBoard(), OthelloGame.board);
        assertEquals(1, OthelloGame.turn);

        play();
        play();
        // Four moves are made; Undo takes back the engine's reply and the player's move, leaving
        // two moves and their two lines.
        command(OthelloMidlet.view.undoCommand);
        assertEquals(2, OthelloGame.historyCount);
        assertEquals(2, ReversiCanvas.lineCount);
        assertEquals(1, ReversiCanvas.gameState);
    }
}
