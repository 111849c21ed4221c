/*
 * Builds the full ChessGUI from a parameter table and plays it by calling pieceDragged, clicking
 * its menu or sending raw mouse events to its BoardGUI. Engines move on their own threads. The
 * tests therefore poll with waitFor until the right side is to move and every engine thread is
 * parked in WAITING. close stops the board before disposing the window. The last test builds a
 * BoardGUI on its own, to check that a change made before the board is shown gets painted.
 */
package fips.game.jchess;

import static org.junit.Assert.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The window as JChess builds it, with its engines, its BoardGUI and its menu.
 */
public class ChessGUITest
{
    ChessGUI gui;

    /**
     * Without an engine entry the default applies, which humanWhiteAgainstEngineBlack shows puts
     * an engine on black; the other values used here are "white", "none" and "both".
     */
    ChessGUI open(String engine)
    {
        Hashtable params = new Hashtable();
        if (engine != null)
        {
            params.put("engine", engine);
        }
        gui = new ChessGUI(params);
        return gui;
    }

    @After
    public void close()
    {
        if (gui != null)
        {
            gui.board.stop();
            gui.dispose();
        }
    }

    /**
     * Polls every 50 ms for up to 120000 ms, two minutes, then fails with "timed out". An
     * interruption is ignored and the wait goes on.
     */
    static void waitFor(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException ie)
            {
            }
        }
    }

    /** Waits until color is to move and every engine on the board has settled. */
    void waitForTurn(int color)
    {
        waitFor(() -> gui.board.getMover() == color
            && settled(gui.board.white) && settled(gui.board.black));
    }

    /**
     * Any player that isn't a ChessEngine, null included, counts as settled. An engine counts once
     * its thread is WAITING.
     */
    static boolean settled(Player p)
    {
        return !(p instanceof ChessEngine)
            || ((ChessEngine) p).thread.getState() == Thread.State.WAITING;
    }

    int piece(int pos)
    {
        return gui.board.getData()[pos] & (ChessDefs.PIECE | ChessDefs.COLOR);
    }

    /**
     * Adds up the MOVED bit of every square with a COLOR bit set and divides by MOVED, which
     * counts the black pieces that have moved; after black's first reply the result is 1.
     */
    int movedBlackPieces()
    {
        int n = 0;
        int[] data = gui.board.getData();
        for (int i = 0; i < 64; ++i)
        {
            n += (data[i] & ChessDefs.COLOR) != 0 ? data[i] & ChessDefs.MOVED : 0;
        }
        return n / ChessDefs.MOVED;
    }

    @Test
    public void humanWhiteAgainstEngineBlack()
    {
        open(null);
        // pieceDragged returns whether the board accepted the move.
        assertTrue(gui.pieceDragged(12, 28));
        assertEquals(ChessDefs.PAWN, piece(28));
        waitForTurn(ChessDefs.WHITE);
        assertEquals(1, movedBlackPieces());
        // Once the engine has replied, the board is editable again for the human's next drag.
        assertTrue(gui.bgui.editable);
    }

    @Test
    public void humanBlackAgainstEngineWhite()
    {
        open("white");
        waitForTurn(ChessDefs.BLACK);
        assertTrue(gui.bgui.editable);
        assertTrue(gui.pieceDragged(52, 36));
        assertEquals(ChessDefs.PAWN | ChessDefs.BLACK, piece(36));
        // Right after the human moves it is the engine's turn, so dragging is locked.
        assertFalse(gui.bgui.editable);
        waitForTurn(ChessDefs.BLACK);
        assertEquals(4, gui.board.history.size()); // start, white, black, white
    }

    @Test
    public void humanAgainstHuman()
    {
        open("none");
        assertTrue(gui.pieceDragged(12, 28));
        assertFalse(gui.pieceDragged(11, 19)); // white again
        assertTrue(gui.pieceDragged(52, 36));
        assertEquals(ChessDefs.PAWN | ChessDefs.BLACK, piece(36));
        assertFalse(gui.pieceDragged(51, 43)); // black again
        assertEquals(ChessDefs.PAWN | ChessDefs.BLACK, piece(51));
        assertEquals(ChessDefs.WHITE, gui.board.getMover());
    }

    @Test
    public void engineAgainstEngine()
    {
        open("both");
        assertFalse(gui.bgui.editable);
        // history holds the start position plus one entry per move, so a size above 4 means at
        // least four moves, all made by engines.
        waitFor(() -> gui.board.history.size() > 4);
        assertFalse(gui.bgui.editable);
    }

    @Test
    public void toggleViewTurnsTheBoard()
    {
        open("none");
        assertEquals(ChessDefs.WHITE, gui.bgui.getView());
        // The first item of the first menu flips the view between the two colors.
        gui.getJMenuBar().getMenu(0).getItem(0).doClick();
        assertEquals(ChessDefs.BLACK, gui.bgui.getView());
        gui.getJMenuBar().getMenu(0).getItem(0).doClick();
        assertEquals(ChessDefs.WHITE, gui.bgui.getView());
    }

    /**
     * Press, drag and release are dispatched synchronously with one timestamp. The release carries
     * no button mask because the button is up by then.
     */
    void drag(int fromx, int fromy, int tox, int toy)
    {
        BoardGUI b = gui.bgui;
        long t = System.currentTimeMillis();
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_PRESSED, t, MouseEvent.BUTTON1_DOWN_MASK,
            fromx, fromy, 1, false, MouseEvent.BUTTON1));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_DRAGGED, t, MouseEvent.BUTTON1_DOWN_MASK,
            tox, toy, 0, false, MouseEvent.NOBUTTON));
        b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, t, 0,
            tox, toy, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void mouseDragPlaysOrIsDrawnBack()
    {
        open("none");
        // buffer stays null until the board has first been painted.
        waitFor(() -> gui.bgui.buffer != null); // a user drags once the board is shown
        int[] start = gui.board.getData();
        drag(180, 100, 180, 180);              // black e7-e5 on white's turn
        assertArrayEquals(start, gui.board.getData());
        drag(140, 300, 140, 260);              // Qd1 onto its own pawn on d2
        assertArrayEquals(start, gui.board.getData());
        BufferedImage shown = (BufferedImage) gui.bgui.buffer;
        assertEquals(0xffffff80, shown.getRGB(140, 300)); // the queen is drawn back
        drag(180, 260, 185, 265);              // e2 put back on e2
        drag(180, 260, 400, 180);              // e2 released right of the board
        drag(60, 300, -20, 220);               // Nb1 released left of a3
        assertArrayEquals(start, gui.board.getData());
        assertEquals(shown.getRGB(20, 260), shown.getRGB(180, 260)); // e2 drawn as a2's pawn
        assertEquals(shown.getRGB(260, 300), shown.getRGB(60, 300)); // b1 drawn as g1's knight
        drag(180, 260, 180, 180);              // e2-e4
        assertEquals(ChessDefs.PAWN, piece(28));
        assertEquals(ChessDefs.EMPTY, piece(12));
        assertEquals(ChessDefs.BLACK, gui.board.getMover());
    }

    @Test
    public void aChangeBeforeTheBoardIsShownIsDrawnOnceShown() throws Exception
    {
        Board board = new Board();
        BoardGUI b = new BoardGUI("/fips/game/jchess/images", board);
        board.setPiece(12, ChessDefs.EMPTY, ChessDefs.WHITE); // e2 emptied, nothing shown yet
        JFrame frame = new JFrame();
        frame.getContentPane().add(b);
        frame.pack();
        frame.setVisible(true);
        waitFor(() -> b.buffer != null);
        // An empty task run with invokeAndWait lets paint work already queued on the event thread
        // finish before any pixel is read.
        SwingUtilities.invokeAndWait(() -> { });
        BufferedImage shown = (BufferedImage) b.buffer;
        // e2 and e4 share a square color, so once e2's pawn is gone the two pixels match.
        assertEquals(shown.getRGB(180, 180), shown.getRGB(180, 260)); // e2 drawn as the empty e4
        frame.dispose();
    }
}
