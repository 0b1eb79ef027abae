/*
 * Keeps the game's state in static fields so that the MIDlet, the timer Squares and the engine
 * share one copy, and turns the menu commands into changes of that state. paint and keyPressed
 * only forward to OthelloMidlet. The drawing helpers fill fixed regions around a 120-pixel board
 * whose top-left corner is at pixel (4, 2). gameState runs from 0, through 1 or 2 for each turn,
 * to 3. While it is 0 the delayed-start Square must be left running. Commands that change the
 * position first stop the timer and any search, then rebuild the text from the move history and
 * hand the turn on.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's screen. OthelloMidlet draws the board on it; this class draws the status and the
 * move list, hands keys on, and keeps the game's state between the MIDlet, the board timer and
 * the engine.
 */
public class ReversiCanvas extends Canvas implements CommandListener {
    /**
     * Used by the Exit command to end the MIDlet; nothing in this class assigns it.
     */
    static OthelloMidlet midlet;
    /** The current timer Square: the delayed start, then the poller. */
    static Square timerTask;
    /** The text changed and is redrawn at the next paint. */
    static boolean textChanged;
    /** The cursor's blink phase: the cursor shows when true. */
    static boolean cursorShown;
    /** The next paint redraws everything. */
    static boolean needsRepaint = true;
    /** When set, the poller ticks every 400 ms instead of 800 ms. */
    static boolean busy;
    /** 0: the player against the engine, 1: the engine on both sides, 2: two players. */
    static int gameMode;
    /** 0: not started yet, 1: a player's turn, 2: the engine's turn, 3: the game is over. */
    static int gameState;
    /** The human player's side (1 or -1). */
    static int playerSide;
    /** The engine's level, 1 to 10. */
    static int level = 3;
    /**
     * One engine instance for the whole run; its search state sits in OthelloGame's static fields,
     * which drawStatus and commandAction read directly.
     */
    static final OthelloGame game = new OthelloGame();

    /**
     * Indexed by gameMode, so gameMode must stay 0 to 2, as the Mode command's modulo keeps it.
     */
    private static final String[] MODE_NAMES = {"You-CPU", "CPU-CPU", "2 players"};
    /** The texts of OthelloMidlet's STATUS_ codes, from 62 on. */
    private static final String[] STATUS_TEXTS = {"Draw", "Pass", "Game over", "You lose", "You win"};
    /**
     * endGame subtracts this from a code to index STATUS_TEXTS, so only codes 62 to 66 are valid;
     * 64 gives "Game over".
     */
    private static final int STATUS_BASE = 62;

    /** The text area beside the board: the newest lines of the move list and the results. */
    static final String[] lines = new String[8];
    /**
     * How many entries of lines are in use; drawText draws lines[0] to lines[lineCount - 1],
     * oldest at the top.
     */
    static int lineCount;

    /**
     * One small system font for both text areas, so line spacing is font.getHeight() throughout.
     */
    private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    final Command newCommand = new Command("New game", Command.SCREEN, 1);
    final Command undoCommand = new Command("Undo", Command.SCREEN, 2);
    final Command levelCommand = new Command("Level", Command.SCREEN, 3);
    final Command modeCommand = new Command("Mode", Command.SCREEN, 4);
    final Command exitCommand = new Command("Exit", Command.EXIT, 5);

    /**
     * The disc image is loaded first; a missing resource stops construction with a
     * RuntimeException. The canvas is made current before the timer Square is created.
     */
    public ReversiCanvas(final Display display) {
        try {
            OthelloMidlet.discImage = Image.createImage("/discs.png");
        } catch (IOException e) {
            throw new RuntimeException("Cannot load /discs.png: " + e);
        }
        addCommand(newCommand);
        addCommand(undoCommand);
        addCommand(levelCommand);
        addCommand(modeCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        display.setCurrent(this);

        // Starts the game 5 s later, then polls.
        timerTask = new Square(true);
    }

    protected void paint(final Graphics g) {
        OthelloMidlet.paint(g);
    }

    /** Back from the menu, the whole canvas is drawn again. */
    protected void showNotify() {
        // Only the flag is set here; the next paint then redraws areas the menu may have covered.
        needsRepaint = true;
    }

    protected void keyPressed(final int keyCode) {
        OthelloMidlet.onKeyPressed(keyCode);
    }

    /**
     * Status below the board: level, mode, and the engine's progress or whose turn it is. Clears
     * the margins left and above the board too.
     */
    void drawStatus(final Graphics g) {
        // White over the left margin (x 0 to 3), the strip above the board (y 0 to 1) and
        // everything from y 122 down, leaving the 120x120 board at (4, 2) untouched.
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 4, 122);
        g.fillRect(4, 0, 120, 2);
        g.fillRect(0, 122, getWidth(), getHeight() - 122);
        g.setColor(0x000000);
        g.setFont(font);
        // The first status line is at y 126, four pixels below the board; the second sits one font
        // height lower.
        g.drawString("Lv " + level + "  " + MODE_NAMES[gameMode], 4, 126, Graphics.TOP | Graphics.LEFT);

        // Stays empty in state 0, so the second line is blank before the start.
        String state = "";
        // Search progress has priority over the state; startEngineSearch sets progressTotal to 10,
        // so a search shows, for example, "CPU 3/10".
        if (OthelloGame.searching) {
            state = "CPU " + OthelloGame.progressIndex + "/" + OthelloGame.progressTotal;
        } else if (gameState == 3) {
            state = STATUS_TEXTS[2];
        } else if (gameState != 0) {
            // turn 1 is White and -1 is Black.
            state = ((OthelloGame.turn == 1) ? "White" : "Black") + " to move";
        }
        g.drawString(state, 4, 126 + font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The text area beside the board.
     */
    void drawText(final Graphics g) {
        g.setColor(0xFFFFFF);
        // Clears the column right of the board down to y 122, so that shorter text leaves no stale
        // pixels.
        g.fillRect(124, 0, getWidth() - 124, 122);
        g.setColor(0x000000);
        g.setFont(font);
        for (int i = 0; i < lineCount; i ++) {
            // Lines start 2 pixels from the top, one font height apart; eight lines need eight
            // font heights above y 122.
            g.drawString(lines[i], 128, 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the cursor frame on the 15x15 cell at pixel (x, y) when cursor is 1.
     */
    static void drawCursor(final Graphics g, final int x, final int y, final int cursor) {
        // Any other value draws nothing.
        if (cursor == 1) {
            g.setColor(0xFF0000);
            // Two nested rectangles make a 2-pixel red frame; the outer one spans pixels x to x +
            // 14, the full 15-pixel cell.
            g.drawRect(x, y, 14, 14);
            g.drawRect(x + 1, y + 1, 12, 12);
        }
    }

    /**
     * Adds a line to the text area, dropping the oldest when it is full.
     */
    static synchronized void pushLine(final String line) {
        // When full, lines[1..7] shift down by one and lines[0] is dropped. For example, eight
        // lines a to h plus i leave b to i, and lineCount stays 8. The class lock keeps the shift
        // and the count from interleaving with another push.
        if (lineCount == lines.length) {
            System.arraycopy(lines, 1, lines, 0, lines.length - 1);
            lineCount --;
        }
        lines[lineCount ++] = line;
        textChanged = true;
    }

    /**
     * Restarts the board timer; the new Square shows the cursor at once. Before the delayed start
     * has fired the timer is left alone, so that the start still comes.
     */
    static synchronized void restartTimer() {
        if (gameState == 0) {
            return;
        }
        // The old Square is stopped before it is replaced, so one timer polls at a time.
        timerTask.stop();
        timerTask = new Square(false);
    }

    /**
     * Sets up a new game.
     */
    static void startGame() {
        OthelloGame.resetBoard();
        // Only the count is reset; drawText reads no further than lineCount, so the old strings
        // are never shown.
        lineCount = 0;
        OthelloMidlet.requestRedraw();
        OthelloMidlet.syncBoard();
    }

    /**
     * Hands the turn to the side that plays next: the engine in mode 1, else a player.
     */
    static void beginTurn() {
        // playerSide is taken from the side to move, so whichever side moves when this is called
        // becomes the player's side.
        playerSide = OthelloGame.turn;
        // Mode 1 goes straight to state 2, the engine; modes 0 and 2 give the turn to a player.
        gameState = (gameMode == 1) ? 2 : 1;
    }

    /**
     * Starts the engine's search at the chosen level.
     */
    static void startEngineSearch() {
        gameState = 2;
        // level runs 1 to 10 and the engine's levels run 0 to 9, hence level - 1.
        game.setSearchLevel(level - 1);
        OthelloGame.progressTotal = 10;
        game.startSearch();
    }

    /**
     * Called after each engine move. The level is the player's choice, so nothing changes here.
     */
    static void adjustDifficulty() {
    }

    /**
     * Shows the result of the game from the STATUS_ codes; no more moves are taken.
     */
    static void endGame(final int status, final int detail, final byte result) {
        // State 3 makes drawStatus show "Game over" unless a search is still flagged.
        gameState = 3;
        pushLine(STATUS_TEXTS[status - STATUS_BASE]);
        // The second line is added only for a non-zero result; with result 0 only the status text
        // appears.
        if (result != 0) {
            pushLine(STATUS_TEXTS[detail - STATUS_BASE]);
        }
        // Repaints through the static view, since this static method has no canvas of its own.
        OthelloMidlet.view.repaint();
    }

    public void commandAction(final Command c, final Displayable d) {
        // destroyApp(true) ends the MIDlet unconditionally and notifyDestroyed tells the platform
        // it has ended; the return skips the repaint at the end.
        if (c == exitCommand) {
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
            return;
        }
        if (c == levelCommand) {
            // Cycles 1 to 10: 3 gives 4, and 10 gives 10 % 10 + 1 = 1. The new level reaches the
            // engine at its next startEngineSearch.
            level = level % 10 + 1;
        } else if (c == modeCommand) {
            // Cycles 0, 1, 2, 0.
            gameMode = (gameMode + 1) % 3;
            // During a search the poller hands the turn on when the engine's move is in.
            if ((gameState == 1 || gameState == 2) && !OthelloGame.searching) {
                beginTurn();
            }
        } else if (c == newCommand || OthelloGame.historyCount > 0) {
            // The timer is stopped before the position changes; restartTimer replaces it at the
            // end.
            timerTask.stop();
            if (OthelloGame.searching) {
                // Waits for the search thread to end before its flags and result are cleared and
                // its move is undone.
                OthelloGame.waitForSearch();
                OthelloGame.searching = false;
                OthelloGame.searchResult = null;
                // The stopped search has still played a move, not shown yet: it goes first.
                OthelloGame.undoIfPossible();
            }
            if (c == newCommand) {
                startGame();
            } else {
                // Against the engine, back to the player's last turn.
                do {
                    OthelloGame.undoIfPossible();
                } while (gameMode == 0 && OthelloGame.turn != playerSide && OthelloGame.historyCount > 0);
                // The text is rebuilt from the remaining history, so undone moves leave the list;
                // pushLine keeps only the newest 8.
                lineCount = 0;
                for (Square move = OthelloGame.linkMoves(); move != null; move = move.link) {
                    pushLine(move.toString());
                }
                OthelloMidlet.syncBoard();
            }
            // beginTurn takes the side to move as the player's side, and restartTimer starts a
            // fresh poller with the cursor shown.
            beginTurn();
            restartTimer();
        }
        // A full redraw, since the level, the mode or the whole position may have changed.
        needsRepaint = true;
        repaint();
    }
}
