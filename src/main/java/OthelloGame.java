import java.util.Random;

class OthelloGame implements Runnable {
    /** Move is available when the value is not <code>null</code>. */
    static volatile Square searchResult;
    /** <code>true</code> if searching otherwise <code>false</code> */
    static volatile boolean searching = false;

    static byte[] board = new byte[8 * 8];
    /** Neighbors of cell having White. */
    static byte[] neighborsP1 = new byte[8 * 8];
    /** Neighbors of cell having Black. */
    static byte[] neighborsP2 = new byte[8 * 8];

    static byte[] boardHistory = new byte[100 * 65];
    static byte[] neighborsP1History = new byte[100 * 65];
    static byte[] neighborsP2History = new byte[100 * 65];

    
    /**
     * Each entry e visits both e and 63 - e, the cell mirrored through the center. The 30 entries
     * are all below 32 and skip 27 and 28, so they cover the 60 cells outside the starting
     * squares.
     */
    private static final byte[] moveOrder = {
        0, 7, 2, 5, 16, 23, 18, 21,
        3, 4, 24, 31, 19, 20, 26, 29,
        10, 13, 17, 22, 11, 12, 25, 30,
        1, 8, 6, 15, 9, 14};
    private static final byte[] cellWeights = {
        25, 4, 10,  7,  7, 10, 4, 25,
         4, 1,  7,  8,  8,  7, 1,  4,
        10, 7, 10,  8,  8, 10, 7, 10,
         7, 8,  8,  8,  8,  8, 8,  7,
         7, 8,  8,  8,  8,  8, 8,  7,
        10, 7, 10,  8,  8, 10, 7, 10,
         4, 1,  7,  8,  8,  7, 1,  4,
        25, 4, 10,  7,  7, 10, 4, 25};

    private static final byte[] edgeMask = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, -2, -1, -1, -1, -1, -2, 0,
        0, -1, 0, 0, 0, 0, -1, 0,
        0, -1, 0, 0, 0, 0, -1, 0,
        0, -1, 0, 0, 0, 0, -1, 0,
        0, -1, 0, 0, 0, 0, -1, 0, 0, -2, -1, -1, -1, -1, -2, 0,
        0, 0, 0, 0, 0, 0, 0, 0};

    static int randomMask;

    private static byte searchDepth;
    private static byte depthStep; 
    
    /** Linear congruential generator. */
    static Random random = new Random();

    public static int historyCount = 0;
    public static Square[] moveStack = new Square[128];

    /** Search Thread (if searching). */
    static Thread searchThread;

    /** <code>true</code> while the full-depth search runs; only then it can be aborted. */
    private static boolean rootSearch = true;
    /** When this is <code>true</code> current deep searching is aborted. */
    static volatile boolean abortRequested;
    /** Player's turn (1: White; -1: Black). */
    static int turn;
    /** Last search result (for next move of a playout). */
    static Square bestMove;
    /** Best move of the last searched node. */
    static Square rootBestMove;

    /** Last evaluation result. */
    static int lastScore;
    /** Last root depth result. */
    static int rootScore;
    /** Total progress value (max value). */
    static int progressTotal;
    /** Progress value (current status). */
    static int progressIndex;

    /**
     * Get player's order.
     * @return Player's order. 1: First move
     */
    public static final int getTurn() {
        return turn;
    }

    /**
     * Set search level.
     * @param level Id of level.
     */
    public final void setSearchLevel(final int level) {
        // The row index is level, 0 to 9. Column 0 is the search depth and column 1 is randomMask.
        // Addition binds tighter than <<, so (1 << 4+7) - 1 is 2047 and (1 << 3) - 1 is 7.
        int[][] levels = {
            { 1, (1 << 4+10) - 1 },  // level 1
            { 1, (1 << 4+7) - 1 },   // level 2
            { 1, (1 << 4+4) - 1 },     // level 3
            { 2, (1 << 3+2) - 1 },    // level 4
            { 3, (1 << 3+2) - 1 },    // level 5
            { 4, (1 << 3+2) - 1 },    // level 6
            { 5, (1 << 3+1) - 1 },     // level 7
            { 6, (1 << 3+1) - 1 },     // level 8
            { 7, (1 << 3+1) - 1 },     // level 9
            { 8, (1 << 3) - 1 },      // level 10
        };
        
        searchDepth = (byte)levels[level][0];
        depthStep = 1;
        if (level >= 5) {
            depthStep = 9;
        }
        randomMask = levels[level][1];
    }

    /**
     * Line scan to flip.
     */
    public static final void flipLine(final int base, final int player, final int dx, final int dy) {
        int distance = 0;

        for (int j = 1; j < 1 + 8; j ++) {
            int x = base % 8 + dx * j;
            int y = base / 8 + dy * j;

            // Range check.
            if ((x < 0) || (x >= 8) || (y < 0) || (y >= 8)) {
                return;
            }

            // Nothing board.
            int square = x + y * 8;
            if (board[square] == 0) {
                return;
            }
            if (board[square] * player == 1) {
                if (j == 1) {
                    return;
                }
                distance = j;
                break;
            }
        }

        int square = base;
        for (int j = 1; j < distance; j ++) {
            square += dx + dy * 8;
            // The count is removed before the flip and added back after it, because
            // updateAdjacency picks neighborsP1 or neighborsP2 from the disc's current color.
            // Swapping these steps would move counts into the wrong array.
            updateAdjacency(square, -1);
            board[square] *= -1;
            updateAdjacency(square, +1);
        }
    }

    /**
     * True when the cells from base in direction (dx, dy) are one or more -1 discs ended by a 1
     * disc. Masking with 0xFF turns -1 into 255, so one compare catches both edges.
     */
    public static final boolean canFlipNegative(final int base, final int dx, final int dy) {
        int x = base % 8 + dx;
        int y = base / 8 + dy;

        // Range and color check.
        if ((x & 0xFF) >= 8 || (y & 0xFF) >= 8) {
            return false;
        }
        if (board[x + y * 8] >= 0) {
            return false;
        }

        for (int j = 2; j < 1 + 8; j ++) {
            x += dx;
            y += dy;

            // Range check.
            if ((x & 0xFF) >= 8 || (y & 0xFF) >= 8) {
                return false;
            }

            // Nothing board.
            int square = x + y * 8;
            if (board[square] == 0) {
                return false;
            }
            if (board[square] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of canFlipNegative: a run of 1 discs ended by a -1 disc.
     */
    public static final boolean canFlipPositive(final int base, final int dx, final int dy) {
        int x = base % 8 + dx;
        int y = base / 8 + dy;

        // Range and color check.
        if ((x & 0xFF) >= 8 || (y & 0xFF) >= 8) {
            return false;
        }
        if (board[x + y * 8] <= 0) {
            return false;
        }

        for (int j = 2; j < 1 + 8; j ++) {
            x += dx;
            y += dy;

            // Range check.
            if ((x & 0xFF) >= 8 || (y & 0xFF) >= 8) {
                return false;
            }

            // Nothing board.
            int square = x + y * 8;
            if (board[square] == 0) {
                return false;
            }
            if (board[square] == -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds d to the count of every on-board cell in the 3x3 block around i, the cell itself
     * included, in the array for the color at i. A value of -1 (a pass) does nothing. Any value
     * other than 1 is counted as -1, so cell i must hold a disc.
     */
    public static final void updateAdjacency(final int i, final int d) {
        if (i == -1) {
            return;
        }
        int x = i % 8;
        int y = i / 8;
        if (board[i] == 1) {
            for (int dx = x - 1; dx <= x + 1; dx ++) {
                for (int dy = y - 1; dy <= y + 1; dy ++) {
                    if (((dx & 0xFF) < 8) && ((dy & 0xFF) < 8)) {
                        neighborsP1[dx + dy * 8] += d;
                    }
                }
            }
        } else {    // board[i] == -1
            for (int dx = x - 1; dx <= x + 1; dx ++) {
                for (int dy = y - 1; dy <= y + 1; dy ++) {
                    if (((dx & 0xFF) < 8) && ((dy & 0xFF) < 8)) {
                        neighborsP2[dx + dy * 8] += d;
                    }
                }
            }
        }
    }

    public static final boolean isLegalMove(final int square) {
        if (turn == 1) {
            // For player 1 to capture anything, a -1 disc must touch the square. A zero count
            // skips the eight line scans. The square must already be empty.
            if (neighborsP2[square] == 0) {
                return false;
            }

            if (canFlipNegative(square, 1, -1)
                    || canFlipNegative(square, 1, 0)
                    || canFlipNegative(square, 1, 1)
                    || canFlipNegative(square, 0, -1)
                    || canFlipNegative(square, 0, 1)
                    || canFlipNegative(square, -1, -1)
                    || canFlipNegative(square, -1, 0)
                    || canFlipNegative(square, -1, 1)) {
                return true;
            }
        } else {
            if (neighborsP1[square] == 0) {
                return false;
            }

            if (canFlipPositive(square, 1, -1)
                    || canFlipPositive(square, 1, 0)
                    || canFlipPositive(square, 1, 1)
                    || canFlipPositive(square, 0, -1)
                    || canFlipPositive(square, 0, 1)
                    || canFlipPositive(square, -1, -1)
                    || canFlipPositive(square, -1, 0)
                    || canFlipPositive(square, -1, 1)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Make move (include flip).
     * @param move Moving cell.
     */
    public static final void makeMove(final Square move) {
        // Keep current state.
        boardHistory[historyCount * 65 + 64] = (byte)turn;
        for (int j = 8 * 8 - 1; j >= 0; j --) {
            boardHistory[historyCount * 65 + j] = board[j];
            neighborsP1History[historyCount * 65 + j] = neighborsP1[j];
            neighborsP2History[historyCount * 65 + j] = neighborsP2[j];
        }

        if (move.square >= 0) {
            board[move.square] = (byte)turn;
            flipLine(move.square, turn, +1, -1);
            flipLine(move.square, turn, +1, 0);
            flipLine(move.square, turn, +1, +1);
            flipLine(move.square, turn, 0, -1);
            flipLine(move.square, turn, 0, +1);
            flipLine(move.square, turn, -1, -1);
            flipLine(move.square, turn, -1, 0);
            flipLine(move.square, turn, -1, +1);
        }

        // Update neighbors.
        updateAdjacency(move.square, +1);

        turn *= -1;

        pushMove(move);
    }

    /**
     * Link all of history moves.
     * @return Head of the link.
     */
    public static final Square linkMoves() {
        if (historyCount <= 0) {
            return null;
        }
        Square current = getMove(0);
        Square head = current;
        for (int j = 1; j < historyCount; j ++) {
            Square next = getMove(j);
            current.link = next;
            current = next;
        }
        current.link = null;
        return head;
    }

    /**
     * Push a move onto the move stack.
     * @param move Move to push.
     */
    public static final void pushMove(final Square move) {
        moveStack[historyCount] = move;
        historyCount ++;
    }

    /**
     * Peek a move of the move stack.
     * @param index Number of move.
     * @return Returns specified index of move 
     */
    public static final Square getMove(final int index) {
        return moveStack[index];
    }

    /**
     * Drop the top move.
     */
    public static final void popMove() {
        historyCount --;
    }

    /**
     * Undo move (restore the board/neighbors/player stored for the top move).
     */
    public static final void undoMove() {
        Square move = moveStack[historyCount - 1];
        for (int j = 8 * 8 - 1; j >= 0; j --) {
            board[j] = boardHistory[(historyCount - 1) * 65 + j];
            neighborsP1[j] = neighborsP1History[(historyCount - 1) * 65 + j];
            neighborsP2[j] = neighborsP2History[(historyCount - 1) * 65 + j];
        }
        turn = boardHistory[(historyCount - 1) * 65 + 64];

        popMove();
    }

    /**
     * Can the opponent move? (e.g. After "PASS")
     * @return <code>true</code> if the opponent can move.
     */
    static final boolean opponentCanMove() {
        // isLegalMove reads turn, so turn is flipped for the scan and restored before returning.
        boolean res = false;
        turn *= -1;
        for (int square = 8 * 8 - 1; square >= 0; square --) {
            if (board[square] == 0 && isLegalMove(square)) {
                res = true;
                break;
            }
        }
        turn *= -1;
        return res;
    }

    /**
     * Get list of legal moves (include "PASS").
     * @return List of legal moves.
     */
    public static final Square[] legalMoves() {
        Square[] moves = new Square[60];
        int movesCount = 0;
        
        for (int j = 0; j < moveOrder.length; j ++) {
            byte square = moveOrder[j];
            if (board[square] == 0 && isLegalMove(square)) {
                moves[movesCount++] = new Square(square);
            }
            int mirrored = 63 - moveOrder[j];
            if (board[mirrored] == 0 && isLegalMove(mirrored)) {
                moves[movesCount++] = new Square(mirrored);
            }
        }

        // The result is never null. Real moves come first. A single pass, Square(-1), is returned
        // only when the side to move has none but the opponent has one. An empty array means
        // neither side can move.
        if (movesCount >= 1) {
            Square[] retval = new Square[movesCount];
            for (int i = 0; i < movesCount; i ++) {
                retval[i] = moves[i];
            }
            return retval;
        }

        // When there is no move. (maybe "PASS")
        if (opponentCanMove()) {
            Square[] retval = new Square[1];
            retval[0] = new Square(-1);
            return retval;
        }

        // No move for either side.
        return new Square[0];
    }

    /**
     * Get mobility gauge.
     * @return Mobility gauge.
     */
    public static final int weightedMobility() {
        int res = 0;
        for (int square = 8 * 8 - 1; square >= 0; square --) {
            if ((board[square] == 0) && isLegalMove(square)) {
                res += cellWeights[square];
            }
        }
        return res;
    }

    /**
     * Is the game over? (No move for either side).
     * @param moves List of moves.
     * @return <code>true</code> if the game over.
     */
    public static final boolean isGameOver(final Square[] moves) {
        int oldTurn = turn;
        turn = 1;
        int me = weightedMobility();

        turn = -1;
        int opponent = weightedMobility();

        turn = oldTurn;

        // Every cellWeights entry is at least 1, so the sum is 0 only when neither side has a
        // legal move. turn is restored above.
        if ((me + opponent) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Abort request?
     * @return Always <code>false</code>.
     */
    public static final boolean isAbortRequested() {
        return false;
    }

    /**
     * Which side has more discs?
     * @return 1 if more discs are 1, -1 if more discs are -1, otherwise 0.
     */
    public static final int discLeader(final Square[] moves) {
        int retVal = 0;
        for (int j = 8 * 8 - 1; j >= 0; j --) {
            if (board[j] == 1) {
                retVal ++;
            }
            if (board[j] == -1) {
                retVal --;
            }
        }
        if (retVal == 0) {
            return 0;
        }
        if (retVal > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    /**
     * Start to search.
     */
    public final void startSearch() {
        searching = true;
        searchThread = new Thread(this);
        searchThread.start();
    }

    /**
     * Search best move.
     */
    public static final void searchBestMove() {
        bestMove = null;
        rootBestMove = null;
        Square[] moves = legalMoves();
        // A single choice, real move or pass, is played without searching. With no choices,
        // bestMove stays null and nothing is played.
        if (moves.length == 1) {
            // The best move will be PASS or the forced line.
            bestMove = moves[0];
        }
        if (bestMove == null) {
            // Search 1-level first.
            rootSearch = false;
            progressIndex = 0;
            rootScore = alphaBeta(-300000000, +300000000, 1);
            bestMove = rootBestMove;

            rootSearch = true;
            if (searchDepth != 1) {
                rootScore = alphaBeta(-300000000, + 300000000, searchDepth);
                // An aborted search returns 0 without reaching the root's assignment, so
                // rootBestMove may hold a deeper node's move. The depth-1 result is kept instead.
                if (!abortRequested) {
                    bestMove = rootBestMove;
                }
            }
        }
        if (bestMove != null) {
            // The search thread plays the move itself, so board and turn change on that thread.
            makeMove(bestMove);
        }
    }

    public static final void waitForSearch() {
        // A running full-depth search returns 0 at its next check. The flag is cleared only after
        // the thread ends.
        abortRequested = true;
        try {
            searchThread.join();
        } catch (InterruptedException e) {
        }
        abortRequested = false;
    }

    /**
     * Search thread.
     */
    public final void run() {
        // searchResult is written only after the move is made, so a non-null value means board
        // already holds it.
        searchBestMove();

        // Report the result.
        searchResult = bestMove;
    }

    /**
     * Corner score.
     * @param square Face square.
     * @return Corner score.
     */
    public static final int cornerScore(final int square, final int dx, final int dy) {
        byte cell = board[square];
        int total = 0;

        if (cell == 0) {
            if (board[square + dx + dy * 8] != 0) {
                total -= board[square + dx + dy * 8] * 25;
            } else {
                total += board[square + 2 * (dx + dy * 8)];
            }

            if (board[square + dy * 8] != 0) {
                total -= board[square + dy * 8] * 5;
            } else {
                total += board[square + 2 * dy * 8];
            }

            if (board[square + dx] != 0) {
                total -= board[square + dx] * 5;
            } else {
                total += board[square + 2 * dx];
            }
        }

        return total;
    }

    /**
     * Count "White" or "Black" in the line.
     * @param square Vertex of target line.
     * @param dx Line direction.
     * @param dy Line direction.
     * @return Total square of the corner feature.
     */
    public static final int countLineRun(final int square, final int dx, final int dy) {
        byte color = board[square];
        if (color == 0) {
            return 0;
        }
        int total = 0;
        int column = square & 7;
        int row = square / 8;
        for (int y = row; ((y & 0xFF) < 8) && (board[y * 8 + column] == color); y += dy) {
            for (int x = column; ((x & 0xFF) < 8) && (board[y * 8 + x] == color); x += dx) {
                total ++;
            }
        }
        for (int x = column; ((x & 0xFF) < 8) && (board[row * 8 + x] == color); x += dx) {
            for (int y = row; ((y & 0xFF) < 8) && (board[y * 8 + x] == color); y += dy) {
                total ++;
            }
        }
        return total;
    }

    /**
     * Evaluate a board.
     * @return Evaluation value.
     */
    public static final int evaluate() {
        int score = 0;

        // Count the discs of each player.
        int countP1 = 0;
        int countP2 = 0;
        for (int i = 8 * 8 - 1; i >= 0; i --) {
            if (board[i] == 1) {
                countP1 ++;
            }
            if (board[i] == -1) {
                countP2 ++;
            }
        }
        int countAll = countP1 + countP2;
        int vacantCount = 8 * 8 - countAll;
        int discCount = countAll - 32;

        // Weight by vacant cells (at most 8).
        if (vacantCount > 8) {
            vacantCount = 8;
        }
        int weight = vacantCount * 8;
        if (discCount < 3) {
            discCount = 3;
        }

        // A wipe-out scores near 100000000, less for each recorded move, so a faster wipe-out
        // ranks higher.
        if (countP2 == 0) {
            return +100000000 - historyCount;
        }
        if (countP1 == 0) {
            return -100000000 + historyCount;
        }

        // From 60 recorded moves on, passes included, only the disc difference counts.
        if (historyCount < 8 * 8 - 4) {
            // Cells at corner.
            score += 4 * weight * (countLineRun(0, 1, 1)
                    + countLineRun(7, -1, 1)
                    + countLineRun(56, 1, -1)
                    + countLineRun(63, -1, -1));
            score += 20 * weight * (cornerScore(0, 1, 1)
                    + cornerScore(7, -1, 1)
                    + cornerScore(56, 1, -1)
                    + cornerScore(63, -1, -1));
            {
                int weights = 0;
                for (int i = 8 * 8 - 1; i >= 0; i --) {
                    int cellAt = board[i];
                    // Sums to 3 * discCount * (countP1 - countP2). discCount is at least 3.
                    weights += 3 * cellAt * discCount;
                }
                score += weights;
            }

            // Mobility.
            int oldTurn = turn;
            turn = 1;
            int me = weightedMobility();

            turn = -1;
            int opponent = weightedMobility();
            turn = oldTurn;

            score += (me - opponent) * weight;
        } else {
            // It's the end game. Maximize square.
            score += 100 * (countP1 - countP2);
            // The 10000000 offset keeps every end-game win above, and every loss below, any
            // midgame score.
            if (score < 0) {
                score -= 10000000;
            } else if (score > 0) {
                score += 10000000;
            }
        }

        // Variation to playout weakly.
        int noise = (random.nextInt() >>> 8) & randomMask;

        // First lot, avoid an invariable playout.
        if ((historyCount < 20) || (randomMask > 16)) {
            score += noise - (randomMask >>> 1);
        }

        lastScore = score;
        return score;
    }

    /**
     * Negamax search with alpha/beta prunings.
     * @param alpha Lower bound.
     * @param beta Upper bound.
     * @param depth The depth of search.
     * @return Evaluation value.
     */
    public static final int alphaBeta(int alpha, final int beta, final int depth) {
        if (abortRequested && rootSearch) {
            return 0;
        }

        // Leaf nodes.
        Square best = null;
        if (depth <= 0) {
            // evaluate scores from player 1's side. Multiplying by turn gives the view of the side
            // to move, as negamax needs.
            return evaluate() * turn;
        }

        // Move ordering. (y * 8 + x)
        Square[] moves = legalMoves();
        int nextDepth = depth - 1;

        // It's the game over.
        if (moves.length == 0) {
            return discLeader(moves) * 100000000 * turn;
        }

        // Node search.
        if (moves.length == 1) {
            // There is only a forced line.
            nextDepth = depth;
        }
        for (int j = 0; j < moves.length; j ++) {
            // Alpha and beta prunings.
            if (!(alpha < beta)) {
                break;
            }
            Square move = moves[j];
            if ((depth == searchDepth) && rootSearch) {
                progressIndex = j * progressTotal / moves.length;
            }
            makeMove(move);
            int score = -alphaBeta(-beta, -alpha, nextDepth);
            undoMove();

            // Checked after undoMove so the board is restored before an abort unwinds.
            if (abortRequested && rootSearch) {
                return 0;
            }

            // Maximize the score.
            if (score > alpha) {
                alpha = score;
                best = move;
            }
        }

        // Every node writes rootBestMove, and the root's write comes last, so after the top call
        // it holds the root's best. Alpha starts at -300000000, below any score, so the root
        // always picks a move when it has one.
        rootBestMove = best;
        return alpha;
    }

    /**
     * Initialize board (make initial status).
     */
    public static final void resetBoard() {
        historyCount = 0;
        turn = 1;

        for (int i = 0; i < boardHistory.length; i++) {
            boardHistory[i] = 0;
        }

        for (int j = 8 * 8 - 1; j >= 0; j --) {
            board[j] = 0;
            neighborsP1[j] = 0;
            neighborsP2[j] = 0;
        }

        // Player 1 holds 27 and 36, and -1 holds 28 and 35, in x + y * 8 layout.
        board[27] = 1;
        board[36] = 1;

        board[35] = -1;
        board[28] = -1;
        
        // Update neighbors.
        for (int j = 8 * 8 - 1; j >= 0; j --) {
            if (board[j] != 0) {
                updateAdjacency(j, 1);
            }
        }
    }

    /**
     * undo previous move if possible
     */
    public static final void undoIfPossible() {
        if (historyCount == 0) {
            return;
        }
        undoMove();
    }
    
}
