/*
 * Checks cursor movement, moves, passes and board drawing through the keys and the painted screen.
 * All of it runs in mode 2, where every turn is a player's. Mode 2 is written straight into the
 * static field after the start, so no engine search starts between moves.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cursor, moves and passes, two players on one phone so that no engine moves between. */
public class PlayTest {
    @BeforeClass
    public static void startPhone() throws InterruptedException {
        Phone.start();
        ReversiCanvas.gameMode = 2;
    }

    @Test
    public void keysMoveTheCursorAndAStepOffTheBoardIsIgnored() throws InterruptedException {
        // From cell 0 (a1), key 4 steps off the board and is ignored; key 6 then reaches cell 1.
        Phone.moveTo(0, 0);
        Phone.key(Canvas.KEY_NUM4);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(1, Phone.cursor(Phone.screen()));

        Canvas view = OthelloMidlet.view;
        // Row 0 is at the bottom, so key 2 steps up and key 8 down.
        int[] keys = {Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_NUM2,
            Canvas.KEY_NUM8, view.getKeyCode(Canvas.UP), view.getKeyCode(Canvas.RIGHT),
            view.getKeyCode(Canvas.DOWN), view.getKeyCode(Canvas.LEFT)};
        // Expected cells, as x + 8 * y, after each key. Key 3 goes up-right from 1 to 10, 1
        // up-left to 17, 7 down-left to 8 and 9 down-right to 1. Keys 2 and 8 then go up and down,
        // followed by the game-action keys up, right, down and left.
        int[] cells = {10, 17, 8, 1, 9, 1, 9, 10, 2, 1};
        for (int i = 0; i < keys.length; i ++) {
            Phone.key(keys[i]);
            assertEquals("key " + keys[i], cells[i], Phone.cursor(Phone.screen()));
        }
    }

    @Test
    public void aLegalSquarePlaysAndFlipsAndAnIllegalOneDoesNothing() throws InterruptedException {
        Phone.position(1, new int[] {27, 36}, new int[] {28, 35});
        // d3 (square 19) flanks nothing, so key 5 there must leave the history and the text
        // unchanged.
        Phone.moveTo(3, 2);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(0, OthelloGame.historyCount);
        assertEquals(0, ReversiCanvas.lineCount);

        // One step right to e3, a legal move: e3 and the flipped e4 show White, while d5 stays
        // Black.
        Phone.key(Canvas.KEY_NUM6, Canvas.KEY_NUM5);
        BufferedImage screen = Phone.screen();
        assertEquals(Phone.WHITE, Phone.cell(screen, 4, 2));
        assertEquals(Phone.WHITE, Phone.cell(screen, 4, 3));
        assertEquals(Phone.BLACK, Phone.cell(screen, 3, 4));
        assertEquals("e3", Phone.lastLine());
        assertEquals(-1, OthelloGame.turn);
    }

    @Test
    public void keyZeroPassesOnlyWhenTheSideToMoveHasNoMove() throws InterruptedException {
        Phone.position(1, new int[] {27, 36}, new int[] {28, 35});
        // White has moves at the start, so key 0 must not pass.
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(0, OthelloGame.historyCount);

        // White on b1 cannot take Black on a1; Black can answer on c1.
        Phone.position(1, new int[] {1}, new int[] {0});
        Phone.key(Canvas.KEY_NUM0);
        assertEquals(1, OthelloGame.historyCount);
        assertEquals("pass", Phone.lastLine());
        assertEquals(-1, OthelloGame.turn);
    }

    @Test
    public void theBoardIsDrawnWhereThePlatformNameIsNotSet() throws InterruptedException {
        // With the platform property cleared the board must still be drawn; needsRepaint forces a
        // full paint.
        System.clearProperty("microedition.platform");
        ReversiCanvas.needsRepaint = true;
        Phone.position(1, new int[] {0}, new int[] {63});
        BufferedImage screen = Phone.screen();
        // a1 White and h8 Black check both corners of the drawn grid.
        assertEquals(Phone.WHITE, Phone.cell(screen, 0, 0));
        assertEquals(Phone.BLACK, Phone.cell(screen, 7, 7));
    }
}
