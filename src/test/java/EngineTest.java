/*
 * Plays the player's moves through the keys in mode 0 and checks that the engine answers, passes
 * and ends the game with no further input. Each check waits on the move count and the game state
 * rather than on fixed delays.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The player, White, against the engine, Black. */
public class EngineTest {
    @BeforeClass
    public static void startPhone() throws InterruptedException {
        Phone.start();
    }

    /** Plays the player's move on cell (x, y) and waits for the engine's reply. */
    private static void play(final int x, final int y, final int moves) throws InterruptedException {
        Phone.moveTo(x, y);
        Phone.key(Canvas.KEY_NUM5);
        // Waits until the move count reaches the total expected after the engine's answer and the
        // engine's turn is over.
        Phone.waitFor(() -> OthelloGame.historyCount == moves && ReversiCanvas.gameState != 2, 10000);
    }

    @Test
    public void theEngineRepliesWithNoKeyPressed() throws InterruptedException {
        Phone.position(1, new int[] {27, 36}, new int[] {28, 35});
        play(4, 2, 2);
        // moveStack[1] is the engine's reply to the player's move at index 0; its cell must turn
        // black on screen and its text must be the newest line.
        final int reply = OthelloGame.moveStack[1].square;
        Phone.waitFor(() -> Phone.cell(Phone.screen(), reply % 8, reply / 8) == Phone.BLACK, 5000);
        assertEquals(OthelloGame.moveStack[1].toString(), Phone.lastLine());
        assertEquals(1, OthelloGame.turn);
        assertEquals(1, ReversiCanvas.gameState);
    }

    @Test
    public void theEnginePassesByItself() throws InterruptedException {
        // After White takes b1 from a1, Black on h7 has no move; White then has h6.
        Phone.position(1, new int[] {2, 63}, new int[] {1, 55});
        // Two moves: the player's a1 and the engine's pass.
        play(0, 0, 2);
        assertEquals("pass", Phone.lastLine());
        assertEquals(1, OthelloGame.turn);
        assertEquals(1, ReversiCanvas.gameState);
    }

    @Test
    public void theGameEndsWithTheResultAfterEitherSidesLastMove() throws InterruptedException {
        // White's h6 takes Black's last disc.
        Phone.position(1, new int[] {0, 1, 2, 63}, new int[] {55});
        // One move only: the game ends on the player's move, with no engine reply.
        play(7, 5, 1);
        assertEquals("You win", Phone.lastLine());
        assertEquals(3, ReversiCanvas.gameState);

        // After White's a1, Black's only move h6 leaves neither side a move, Black ahead 4 to 3.
        Phone.position(1, new int[] {2, 55}, new int[] {1, 35, 63});
        play(0, 0, 2);
        // The engine's h6 may end the game after the first wait, so wait for state 3 before
        // reading the result.
        Phone.waitFor(() -> ReversiCanvas.gameState == 3, 5000);
        assertEquals("You lose", Phone.lastLine());
    }
}
