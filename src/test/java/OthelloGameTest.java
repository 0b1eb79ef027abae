/*
 * Tests OthelloGame's rules and search directly on its static board, without going through keys or
 * the screen. It covers legal moves, flips, undo, board edges, passes, the end of the game and the
 * engine's choice. Positions come from Phone.discs, which writes the board and the turn directly.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class OthelloGameTest {
    /**
     * Sorted, so a test can compare with a fixed array or binary-search it, whatever order
     * legalMoves returns.
     */
    private static int[] squares(final Square[] moves) {
        int[] squares = new int[moves.length];
        for (int i = 0; i < moves.length; i ++) {
            squares[i] = moves[i].square;
        }
        Arrays.sort(squares);
        return squares;
    }

    @Test
    public void theStartHasFourMovesForWhite() {
        OthelloGame.resetBoard();
        // e3, f4, c5 and d6 as squares x + 8 * y.
        assertArrayEquals(new int[] {20, 29, 34, 43}, squares(OthelloGame.legalMoves()));
    }

    @Test
    public void aMoveFlipsEveryFlankedLineAndUndoRestoresIt() {
        // White's d4 flanks Black lines to h4, d7 and g7; c4 ends at an empty b4 and stays.
        Phone.discs(1, new int[] {31, 51, 54}, new int[] {28, 29, 30, 35, 43, 36, 45, 26});
        byte[] before = OthelloGame.board.clone();
        OthelloGame.makeMove(new Square(27));
        // The placed disc and the seven flipped ones must all be White.
        for (int square : new int[] {27, 28, 29, 30, 35, 43, 36, 45}) {
            assertEquals("square " + square, 1, OthelloGame.board[square]);
        }
        assertEquals(-1, OthelloGame.board[26]);
        // The move hands the turn to Black.
        assertEquals(-1, OthelloGame.turn);

        OthelloGame.undoIfPossible();
        assertArrayEquals(before, OthelloGame.board);
        assertEquals(1, OthelloGame.turn);
        assertEquals(0, OthelloGame.historyCount);
        // A second undo with no history does nothing.
        OthelloGame.undoIfPossible();
        assertEquals(0, OthelloGame.historyCount);
    }

    @Test
    public void linesDoNotWrapAroundTheEdges() {
        // h1 Black then a2 White would flank across the edge if rows ran on.
        Phone.discs(1, new int[] {9}, new int[] {7, 8});
        // g1 (square 6) is not legal; played anyway, it must not flip h1 or a2 across the end of
        // the row.
        assertFalse(OthelloGame.isLegalMove(6));
        OthelloGame.makeMove(new Square(6));
        assertEquals(-1, OthelloGame.board[7]);
        assertEquals(-1, OthelloGame.board[8]);
    }

    @Test
    public void aPassIsListedOnlyWhenTheOtherSideCanMove() {
        Phone.discs(1, new int[] {1}, new int[] {0});
        // White has no move but Black has, so the only listed move is a pass, square -1.
        assertArrayEquals(new int[] {-1}, squares(OthelloGame.legalMoves()));
        assertFalse(OthelloGame.isGameOver(null));

        Phone.discs(1, new int[] {0, 1}, new int[] {});
        // Neither side can move, so no moves are listed and the game is over; White leads with two
        // discs, so discLeader returns 1.
        assertEquals(0, OthelloGame.legalMoves().length);
        assertTrue(OthelloGame.isGameOver(null));
        assertEquals(1, OthelloGame.discLeader(null));
    }

    @Test
    public void theEnginePlaysALegalMoveAtEveryLevel() {
        OthelloGame game = new OthelloGame();
        for (int level = 0; level < 10; level ++) {
            OthelloGame.resetBoard();
            // After White's e3, Black is to move with one move in the history.
            OthelloGame.makeMove(new Square(20));
            int[] legal = squares(OthelloGame.legalMoves());
            game.setSearchLevel(level);
            OthelloGame.searchBestMove();
            // The search must play its move: the history grows to two and the chosen square turns
            // Black.
            assertTrue("level " + level, Arrays.binarySearch(legal, OthelloGame.bestMove.square) >= 0);
            assertEquals(2, OthelloGame.historyCount);
            assertEquals(-1, OthelloGame.board[OthelloGame.bestMove.square]);
        }
    }

    @Test
    public void theEnginePassesWhenItHasNoMove() throws InterruptedException {
        Phone.discs(1, new int[] {1}, new int[] {0});
        OthelloGame game = new OthelloGame();
        // Runs a level-9 search on its thread and joins it for up to 5 s before reading the
        // result.
        game.setSearchLevel(9);
        game.startSearch();
        OthelloGame.searchThread.join(5000);
        // The engine, moving for White here, passes with square -1 and leaves Black to move.
        assertEquals(-1, OthelloGame.searchResult.square);
        assertEquals(-1, OthelloGame.turn);
        // The flags are cleared by hand, as commandAction does, so later code sees an idle engine.
        OthelloGame.searching = false;
        OthelloGame.searchResult = null;
    }
}
