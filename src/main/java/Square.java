import java.util.Timer;
import java.util.TimerTask;

/**
 * A Square object represents an othello move -- a position on the board.
 * Squares are numbered from 0 to 63 with (0,0) at the top left.  Hence, a
 * square with (x,y) coordinates is given the number x+8*y.
 * <P>
 * Additionally, the square number can have the special value -1, meaning that
 * the move is a pass.
 * <P>
 * The class also serves as a timer task that either starts the game once
 * after a delay, or repeatedly polls for a search result.
 */
class Square extends TimerTask {
    /**
     * These fields are static, so all Squares share them, and constructing a timer Square resets
     * the state of any earlier one.
     */
    private static boolean running;
    private static int countdown;
    private static boolean pending;
    private static final Timer timer = new Timer();

    public Square(boolean p) {
		pending = p;
		if (pending) {
			running = true;
			countdown = 1000;    // number of timer ticks before giving up
			timer.schedule(this, 5000, 800);
		}
		else {
			running = true;
			countdown = 1000;    // number of timer ticks before giving up
			if (OthelloGame.searching) timer.schedule(this, 1500, 1500);
			else timer.schedule(this, (ReversiCanvas.busy) ? 400 : 800, (ReversiCanvas.busy) ? 400 : 800);
			ReversiCanvas.cursorShown = true;
		}
	}

    public void run() {
		if (pending) {
		    ReversiCanvas.startGame();
		    ReversiCanvas.beginTurn();
		    // With pending cleared, later ticks of the 800 ms schedule take the polling branch.
		    pending = false;
		}
		else {
		    if (running) {
			OthelloMidlet.pollSearchResult();
			// Polling goes on past the countdown while a search is still running; the task ends
			// only when both conditions hold.
			if (--countdown <= 0 && !OthelloGame.searching) {
			    running = false;
			    cancel();
			}
		    }
		}
    }
    
    public void stop()
    {
    	running = false;
	    cancel();
    }
    
    
    /**
     * The number of the square x+8*y, or -1 for a pass.
     */
    byte square;

    /**
     * Links squares together, for the construction of lists of squares.
     */
    Square link;


    /**
     * Create a square representing the position square as returned by
     * x + 8*y, where x and y are zero-based coordinates of the
     * playing square on the othello board, or -1 for a pass.
     * @param square the numeric value of the position
     */
    public Square(int square) {
	this.square = (byte) square;
    }


    /**
     * Always returns 1.
     */
    public final int size() {
	return 1;
    }


    /**
     * The size of a square is 1 byte.
     */
    public final byte writeTo(byte[] buffer, int pos) {
	buffer[pos] = square;
	return (byte)1;
    }


    /**
     * Restore a square saved by the writeTo method
     * of this class.
     */
    public Square(byte[] buffer, int pos, int length) {
	// Reads exactly one byte; length is not consulted.
	square = buffer[pos++];
    }


    /**
     * Generate a human-readable string representation of the square
     * in the format "a1" ... "h8", where the letter is the column and
     * the digit is the row.  Pass moves are denoted by "pass".
     * @return A human-readable string associated with the square.
     */
    public final
    String toString() {
	if (square == -1) return "pass";
	// Column is square&7 and row is square/8 plus one, so 19 gives "d3". The pass check comes
	// first because -1&7 would yield 'h'.
	return "" +
	    "abcdefgh".charAt(square&7) +
	    (1+square/8);
    }
}
