/*
 * Connects the OthelloGame engine to the ReversiCanvas display and keypad. It keeps its own copy
 * of the engine board in displayBoard: syncBoard copies any cells that differ and records them in
 * dirtyCells, and paint redraws either every cell or only the recorded ones before emptying the
 * list. A key press either moves the cursor or plays the move under it, then hands the turn to the
 * engine. pollSearchResult runs repeatedly: it picks up a finished search, syncs the board, checks
 * for game over and blinks the cursor. markDirty, paint and syncBoard are synchronized, so cell
 * marks and the repaint that clears them never interleave.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class OthelloMidlet extends MIDlet {
    private static final int STATUS_DRAW = 62;
    private static final int STATUS_PASS = 63;
    private static final int STATUS_GAME_OVER = 64;
    private static final int STATUS_LOSS = 65;
    private static final int STATUS_WIN = 66;

    protected static ReversiCanvas view;

    /**
     * Holds what was last copied from OthelloGame.board. syncBoard compares against it, so only
     * changed cells get redrawn.
     */
    private static byte[] displayBoard = new byte[8 * 8];

    /**
     * Cursor column and row, each kept in 0..7 by moveCursor. Row 0 is drawn at the bottom of the
     * screen.
     */
    private static int cursorX = 1;
    private static int cursorY = 0;

    /**
     * Cell indices (x + y * 8) waiting to be redrawn, with dirtyCount as the fill level. The same
     * cell may be listed twice, so the array can fill before 64 distinct cells have changed.
     */
    private static byte[] dirtyCells = new byte[8 * 8];  // = 64
    private static int dirtyCount = 0;

    protected static Image discImage;

    public static void tick() {
    }

    public static void pollSearchResult() {
        if (OthelloGame.searching) {
            if (OthelloGame.searchResult != null) {
                // The search has finished.
                ReversiCanvas.pushLine(OthelloGame.searchResult.toString());
                ReversiCanvas.textChanged = true;
                OthelloGame.searching = false;

                syncBoard();

                // Cleared only after the sync, so the next poll does not handle the same result
                // again.
                OthelloGame.searchResult = null;

                ReversiCanvas.adjustDifficulty();
                // isGameOver and discLeader ignore their argument, so passing null is fine.
                if (OthelloGame.isGameOver(null)) {
                    int leadColor = OthelloGame.discLeader(null);

                    // The engine has just moved, so turn now names the keypad side. A leader equal
                    // to turn means that side wins, and the opposite check is made after a key
                    // move.
                    if (leadColor == OthelloGame.turn) {
                        ReversiCanvas.endGame(STATUS_GAME_OVER, STATUS_WIN, (byte)1);
                    } else if (leadColor == 0) {
                        ReversiCanvas.endGame(STATUS_DRAW, STATUS_DRAW, (byte)0);
                    } else {
                        ReversiCanvas.endGame(STATUS_GAME_OVER, STATUS_LOSS, (byte)-1);
                    }
                } else {
                    // Check that a move (or "PASS") is left.
                    Square[] moves = OthelloGame.legalMoves();

                    // legalMoves returns an empty array only when neither side can move, and
                    // isGameOver has just ruled that out.
                    if ((moves == null) || (moves.length <= 0)) {
                        throw new RuntimeException("Odd error. Cannot move?");
                    }
                    if (ReversiCanvas.gameMode == 1) {
                        startEngineTurn();
                    } else {
                        ReversiCanvas.beginTurn();
                        view.repaint();
                    }
                }
                return;
            }
        } else {
            if (ReversiCanvas.gameMode == 1) {
                if (ReversiCanvas.gameState == 2) {
                    startEngineTurn();
                }
            }
        }

        // Toggle the cursor blink.
        ReversiCanvas.cursorShown = !ReversiCanvas.cursorShown;
        markDirty(cursorX, cursorY);
        view.repaint();
    }

    private static synchronized void markDirty(final int x, final int y) {
        // Once the list is full, a full repaint is requested instead, because paint then redraws
        // all 64 cells anyway.
        if (dirtyCount >= dirtyCells.length) {
            ReversiCanvas.needsRepaint = true;
            return;
        }

        dirtyCells[dirtyCount ++] = (byte)(x + y * 8);
    }

    /**
     * For example, index 19 marks x = 3, y = 2.
     */
    private static void markDirtyIndex(final int index) {
        markDirty(index % 8, index / 8);
    }

    private static void markDirtyMove(final Square move) {
        markDirtyIndex(move.square);
    }

    /**
     * Draw a cell.
     * @param g Graphics.
     * @param x X coordinate of drawing cell.
     * @param y Y coordinate of drawing cell.
     * @param v Cell value.
     */
    private static void drawCell(final Graphics g, final int x, final int y, final int v) {
        // Picks the checkerboard shade: (0,0) and (1,1) are even, (1,0) is odd.
        boolean evenCell = ((x & 1) == (y & 1));

        // Rows are drawn bottom up: row 0 at pixel 107 and row 7 at 2. Column 0 starts at pixel 4
        // and column 7 at 109, 15 pixels apart.
        int cellY = 107 - y * 15;
        int cellX = x * 15 + 4;

        // Widens the clip by one pixel only when the platform property equals "j2me".
        int clipExtra = ("j2me".equals(System.getProperty("microedition.platform"))) ? +1 : 0;

        // The clip limits each draw to a 15 by 15 area. discImage is a strip of 15-pixel frames,
        // and drawing it at cellX - 15 * k leaves only frame k visible.
        g.setClip(cellX, cellY, 15 + clipExtra, 15 + clipExtra);

        // Frame used for even and odd cells: 0 uses frame 0 or a white fill, 1 uses 6 or 5, -1
        // uses 4 or 3, 2 uses 8 or 7, -2 uses 2 or 1. For example, value 1 on an odd cell is drawn
        // at cellX - 75, which shows pixels 75 to 89 of the strip.
        switch (v) {
        case 0:
            // Background.
            if (evenCell) {
                g.drawImage(discImage, cellX, cellY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0xFFFFFF);
                g.fillRect(cellX, cellY, 15, 15);
            }
            break;
        case 1:
            if (evenCell) {
                g.drawImage(discImage, cellX - 15 * 6, cellY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(discImage, cellX - 15 * 5, cellY, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case 2:
            if (evenCell) {
                g.drawImage(discImage, cellX - 15 * 8, cellY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(discImage, cellX - 15 * 7, cellY, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case -2:
            if (evenCell) {
                g.drawImage(discImage, cellX - 15 * 2, cellY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(discImage, cellX - 15 * 1, cellY, Graphics.TOP | Graphics.LEFT);
            }
            break;
        case -1:
            if (evenCell) {
                g.drawImage(discImage, cellX - 15 * 4, cellY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(discImage, cellX - 15 * 3, cellY, Graphics.TOP | Graphics.LEFT);
            }
            break;
        default:
            break;
        }

        // Cursor.
        boolean isCursor = false;
        if (cursorX == x && cursorY == y) {
            isCursor = ReversiCanvas.cursorShown;
        }

        // Every drawn cell calls drawCursor, with 1 only for the cursor cell while the blink is
        // on.
        ReversiCanvas.drawCursor(g,cellX, cellY,
                (isCursor) ? 1 : 0);
    }

    /**
     * dirtyCount is reset on both paths, so marks collected before a full repaint are dropped,
     * since that repaint covered them.
     */
    public static synchronized void paint(Graphics g) {
        view.drawStatus(g);

        // A full repaint redraws the text and all 64 cells. Otherwise the text is redrawn only
        // when it changed, along with the marked cells.
        if (ReversiCanvas.needsRepaint) {
            ReversiCanvas.needsRepaint = false;
            view.drawText(g);
            for (int y = 0; y < 8; y ++) {
                for (int x = 0; x < 8; x ++) {
                    drawCell(g, x, y, displayBoard[x + y * 8]);
                }
            }
            ReversiCanvas.textChanged = false;
        } else {
            if (ReversiCanvas.textChanged) {
                view.drawText(g);
                ReversiCanvas.textChanged = false;
            }
            for (int i = 0; i < dirtyCount; i++) {
                final int x = dirtyCells[i] % 8;
                final int y = dirtyCells[i] / 8;
                drawCell(g, x, y, displayBoard[x + y * 8]);
            }
        }

        dirtyCount = 0;
    }

    private static void moveCursor(final int x, final int y) {
        // A step that would leave the 8 by 8 board is ignored, so the cursor stays where it is.
        if (cursorX + x < 0 || cursorX + x >= 8 || cursorY + y < 0
                || cursorY + y >= 8) {
            return;
        }

        // Both the old and the new cursor cell are marked, so the old highlight is erased and the
        // new one drawn.
        markDirty(cursorX, cursorY);

        cursorX += x;
        cursorY += y;

        markDirty(cursorX, cursorY);
        view.repaint();

        ReversiCanvas.restartTimer();
    }

    public static void onKeyPressed(int k) {
        // The number keys form a 3 by 3 compass. Because row 0 is drawn at the bottom, 2 and UP
        // increase y and 8 and DOWN decrease it.
        if (k == Canvas.KEY_NUM1) {
            moveCursor(-1, +1);
        } else if (k == Canvas.KEY_NUM2) {
            moveCursor(0, +1);
        } else if (k == Canvas.KEY_NUM3) {
            moveCursor(+1, +1);
        } else if (k == Canvas.KEY_NUM4) {
            moveCursor(-1, 0);
        } else if (k == Canvas.KEY_NUM6) {
            moveCursor(+1, 0);
        } else if (k == Canvas.KEY_NUM7) {
            moveCursor(-1, -1);
        } else if (k == Canvas.KEY_NUM8) {
            moveCursor(0, -1);
        } else if (k == Canvas.KEY_NUM9) {
            moveCursor(+1, -1);
        } else if (view.getGameAction(k) == Canvas.UP) {
            moveCursor(0, +1);
        } else if (view.getGameAction(k) == Canvas.LEFT) {
            moveCursor(-1, 0);
        } else if (view.getGameAction(k) == Canvas.RIGHT) {
            moveCursor(+1, 0);
        } else if (view.getGameAction(k) == Canvas.DOWN) {
            moveCursor(0, -1);
        } else if ((k == Canvas.KEY_NUM5)
                || (k == Canvas.KEY_NUM0)
                || (view.getGameAction(k) == Canvas.FIRE)
                || (view.getGameAction(k) == Canvas.GAME_A)
                || (view.getGameAction(k) == Canvas.GAME_B)) {
            // Playing keys are ignored while a search thread is using the shared engine board.
            if (OthelloGame.searching) {
                return;
            }

            Square[] moves = OthelloGame.legalMoves();
            int index = 0;
            // A pass appears in legalMoves only as the single entry with square -1. Any other key
            // looks for the cursor's index. With no match, index ends at moves.length.
            if (k == Canvas.KEY_NUM0) {
                // "PASS" button is explicitly required.
                for (index = 0; index < moves.length; index ++) {
                    if (moves[index].square == -1) {
                        break;
                    }
                }
            } else {
                // Check whether here is valid for me or not?
                for (index = 0; index < moves.length; index ++) {
                    if (moves[index].square == (cursorX + cursorY * 8)) {
                        break;
                    }
                }
            }

            if (index < moves.length) {
                ReversiCanvas.pushLine(moves[index].toString());
                OthelloGame.makeMove(moves[index]);

                syncBoard();

                if (OthelloGame.isGameOver(null)) {
                    int leadColor = OthelloGame.discLeader(null);

                    if (leadColor == OthelloGame.turn) {
                        // turn now names the side that moves next, not the keypad player. So a
                        // leader equal to turn is a loss for the keypad player.
                        ReversiCanvas.endGame(STATUS_GAME_OVER, STATUS_LOSS, (byte)-1);
                    } else if (leadColor == 0) {
                        ReversiCanvas.endGame(STATUS_DRAW, STATUS_DRAW, (byte)0);
                    } else {
                        ReversiCanvas.endGame(STATUS_GAME_OVER, STATUS_WIN, (byte)1);
                    }
                    return;
                } else {
                    // Continue the game.
                    Square[] nextMoves = OthelloGame.legalMoves();

                    if ((nextMoves == null) || (nextMoves.length <= 0)) {
                        throw new RuntimeException("Odd error. Cannot move2?");
                    }

                    ReversiCanvas.textChanged = true;

                    markDirty(cursorX, cursorY);

                    // In every mode except 2 the engine answers. In mode 2 a full repaint is
                    // requested instead.
                    if (ReversiCanvas.gameMode != 2) {
                        startEngineTurn();
                    } else {
                        ReversiCanvas.needsRepaint = true;
                    }
                }
            } else {
                // An illegal cell only gets its cursor redrawn.
                markDirty(cursorX, cursorY);
            }

            view.repaint();
        }
    }

    public static synchronized void startEngineTurn() {
        // Progress is reset before the repaint, so the status drawn by that repaint starts from
        // zero.
        ReversiCanvas.startEngineSearch();

        OthelloGame.progressIndex = 0;
        view.repaint();

        // Reflect drawing.
        syncBoard();

        // Mode 1 returns before playerSide is changed. Other modes set it to the side opposite the
        // one about to move.
        if (ReversiCanvas.gameMode == 1) {
            ReversiCanvas.restartTimer();
            return;
        }

        ReversiCanvas.playerSide = -OthelloGame.turn;

        ReversiCanvas.restartTimer();
    }

    public static synchronized void syncBoard() {
        for (int i = 0; i < displayBoard.length; i++) {
            // Only changed cells are marked. For example, a move that flips three discs marks four
            // cells.
            if (displayBoard[i] != OthelloGame.board[i]) {
                displayBoard[i] = OthelloGame.board[i];
                markDirtyIndex(i);
            }
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    public final void pauseApp() {
    }

    public void startApp() {
        // The MIDlet reference is stored before the canvas is created.
        ReversiCanvas.midlet = this;

        view = new ReversiCanvas(Display.getDisplay(this));
    }

    public static void requestRedraw() {
        // Forces a full redraw and resets playerSide to 1.
        ReversiCanvas.needsRepaint = true;
        ReversiCanvas.playerSide = 1;
        view.repaint();

    }

}
