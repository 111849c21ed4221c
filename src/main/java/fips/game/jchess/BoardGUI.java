package fips.game.jchess;

import fips.util.LogManager;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.swing.JComponent;

/**
 * This class implements a simple graphical representation of a chess board.
 * Register an instance of this class as a BoardListener to a Board to enable
 * a redraw if the Board changes.
 */
public class BoardGUI extends JComponent implements MouseMotionListener, MouseListener, BoardListener
{

    /**
     * We need an array representing the filenames to select the appropriate
     * image set.
     */
    public static final String[] piecenames = new String[]
    {
        "fieldw.gif", "pawnw.gif", "bishopw.gif", "knightw.gif",
        "rookw.gif", "queenw.gif", "kingw.gif",
        "fieldb.gif", "pawnb.gif", "bishopb.gif", "knightb.gif",
        "rookb.gif", "queenb.gif", "kingb.gif"
    };

    Board board;

    /**
     * Board array last painted into buffer. null forces every square to be redrawn.
     */
    int[] olddata;

    /**
     * Color shown at the bottom: WHITE or BLACK.
     */
    int view;

    Image[] pieces;

    /**
     * Side length of the field image; every image must be square and this size.
     */
    int cellsize;

    /**
     * Offscreen board image without the dragged piece; null until the first paint.
     */
    Image buffer;

    boolean editable;

    boolean playmode;

    ArrayList listeners;

    /**
     * Press point of a drag in progress; null when the press was rejected.
     */
    Point click_point;

    /**
     * Position of the press inside its cell, so the dragged image keeps the grab offset.
     */
    Point click_offset;

    Image drag_image;

    Point drag_point;

    boolean extern_drag;

    Logger logger = LogManager.getLogger("jchess.BoardGUI");

    /**
     * Create a new view of a chess board.
     *
     * @param series the image set represented by a path relative to a
     * classpath entry.
     * @param board a Board instance to load and draw.
     */
    public BoardGUI(String series, Board board)
    {
        this.board = board;
        board.addBoardListener(this);

        this.view = ChessDefs.WHITE;

        // load pieces
        pieces = new Image[piecenames.length];
        for (int i = 0; i < pieces.length; ++i)
        {
            try
            {
                InputStream in = getClass()
                    .getResourceAsStream(series + "/" + piecenames[i]);
                byte[] buf = in.readAllBytes();
                in.close();
                pieces[i] = Toolkit.getDefaultToolkit().createImage(buf);
                prepareImage(pieces[i], this);
                // wait until the image is loaded, or found damaged (its size check fails below)
                while (pieces[i].getWidth(this) <= 0
                    && (checkImage(pieces[i], this) & ERROR) == 0)
                {
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            catch (Exception e)
            {
                System.err.println("ERROR\tfips.game.jchess.BoardGUI#119: can't load image for piece " + piecenames[i]);
                e.printStackTrace();
            }
        }

        // initialize cell size
        this.cellsize = pieces[0].getWidth(null);
        // All 14 images must match the white field's width and height. Example: 40-pixel images
        // give a 320x320 component.
        for (int i = 0; i < pieces.length; ++i)
        {
            if (cellsize != pieces[i].getWidth(null) || cellsize != pieces[i].getHeight(null))
            {
                System.err.println("ERROR\tfips.game.jchess.BoardGUI#128: picture " + piecenames[i] + " has invalid size.");
                throw new IllegalArgumentException("Picture " + piecenames[i] + " has invalid size.");
            }
        }
        this.setSize(cellsize << 3, cellsize << 3);
        this.setPreferredSize(new Dimension(cellsize << 3, cellsize << 3));

        // initialize editable feature
        this.editable = false;
        this.playmode = false;
        this.listeners = new ArrayList();
        addMouseMotionListener(this);
        addMouseListener(this);
    }

    /**
     * Return the board's view (0=white, 128=black).
     */
    public int getView()
    {
        return view;
    }

    /**
     * Set the view of this board (0=white, 128=black).
     */
    public void setView(int color)
    {

        logger.fine(".setView(color=" + color + "), old=" + view);

        // error
        if ((color != ChessDefs.WHITE) && (color != ChessDefs.BLACK))
        {
            throw new IllegalArgumentException();
        }
        if (color == view)
        {
            return;
        }
        view = color;
        // Flipping the view moves every square, so both caches are dropped to force a full redraw.
        olddata = null;
        buffer = null;
        repaint();
    }

    /**
     * Set if the board is editable (by user).
     */
    public void setEditable(boolean val)
    {
        editable = val;
    }

    /**
     * Restrict dragging to the pieces of the current moving player.
     */
    public void setPlayMode(boolean val)
    {
        playmode = val;
    }

    /**
     * Game callback method. Do not call this method!
     */
    public void boardChanged(Board board)
    {
        logger.fine("boardChanged()");
        this.board = board;
        paintBuffer(board.getData());
        repaint();
    }

    /**
     * Use the image on cell.
     *
     * @param g Graphics to use
     * @param piece internal piece id (see {@link fips.game.jchess.ChessDefs ChessDefs})
     * @param pos position id as 0=a1, 63=h8
     */
    private void drawPiece(Graphics g, int piece, int pos)
    {
        // White view flips the rank so rank 1 is at the bottom; black view flips the file.
        // Example: a1 (pos 0) is drawn at cell (0,7) for white and (7,0) for black. Both are odd
        // sums, so a1 gets the field image at index 7.
        int x = pos & 7;
        int y = pos >> 3;
        if (view == ChessDefs.WHITE)
        {
            y = 7 - y;
        }
        else
        {
            x = 7 - x;
        }
        g.drawImage(pieces[((x ^ y) & 1) == 0 ? 0 : 7],
            x * cellsize, y * cellsize, null); // draw field
        if ((piece & ChessDefs.PIECE) == ChessDefs.EMPTY)
        {
            return;
        }
        // Strips the MOVED/MOVED2 flags. Example: black knight 128|16|3 becomes 3 + 7 = 10,
        // "knightb.gif".
        piece &= ChessDefs.PIECE | ChessDefs.COLOR;
        if ((piece & ChessDefs.COLOR) != 0)
        {
            piece = (piece & ChessDefs.PIECE) + 7;
        }
        logger.finer("drawing " + piece + " at " + x + "x" + y);
        g.drawImage(pieces[piece], x * cellsize, y * cellsize, null);
    }

    /**
     * Paint the buffer. Set all fields where old and new data are not equal.
     */
    private void paintBuffer(int[] data)
    {
        logger.fine("paintBuffer()");
        // A new buffer is blank, so the previous data no longer matches it.
        if (buffer == null)
        {
            buffer = createImage(cellsize << 3, cellsize << 3);
            olddata = null;
            if (buffer == null)
            { // not displayable yet: paintComponent draws the board once it is shown
                return;
            }
        }
        Graphics g = null;
        // Only squares that differ from olddata are redrawn; a null data array draws empty fields.
        if (olddata == null || !Arrays.equals(olddata, data))
        {
            for (int x = 0; x < 8; ++x)
            {
                for (int y = 0; y < 8; ++y)
                {
                    if (data == null || olddata == null // reset
                        || olddata[x + (y << 3)] != (data[x + (y << 3)]))
                    {
                        if (g == null)
                        {
                            g = buffer.getGraphics();
                        }
                        drawPiece(g, data == null ? 0 : data[x + (y << 3)],
                            x + (y << 3));
                    }
                }
            }
        }
        if (g != null)
        {
            g.dispose();
        }
        // Later comparisons and forced redraws use this array, so it is only ever marked, never
        // rebuilt.
        olddata = data;
    }

    // /////////////////////////////////////////////////
    // /////////////////////////////////////////////////
    // / PAINTING
    // /////////////////////////////////////////////////
    // /////////////////////////////////////////////////

    /**
     * Event: Paint the board. Initializing images and size is not
     * done here.
     */
    public void paintComponent(Graphics g)
    {
        logger.fine(".paintComponent()");
        // Nothing is drawn while no cell size is known.
        if (cellsize <= 0)
        {
            return;
        }
        if (buffer == null)
        {
            paintBuffer(board.getData());
        }
        g.drawImage(buffer, 0, 0, null);
        if (drag_image != null && drag_point != null)
        {
            g.drawImage(drag_image, drag_point.x - click_offset.x,
                drag_point.y - click_offset.y, null);
        }
    }

    // /////////////////////////////////////////////////
    // /////////////////////////////////////////////////
    // / MOUSE
    // /////////////////////////////////////////////////
    // /////////////////////////////////////////////////

    /**
     * Implementation of Swing interface. Do not call this method! We
     * ignore mouse moves in no drag mode.
     */
    public void mouseMoved(MouseEvent e)
    {
        return;
    }

    /**
     * Implementation of Swing interface. Do not call this method! We ignore
     * mouse clicks.
     */
    public void mouseClicked(MouseEvent e)
    {
        logger.severe("Not yet ...");
    }

    /**
     * Implementation of Swing interface. Do not call this method! We ignore
     * mouse enter.
     */
    public void mouseEntered(MouseEvent e)
    { /* IGNORE */
    }

    /**
     * Implementation of Swing interface. Do not call this method! We ignore
     * mouse exit.
     */
    public void mouseExited(MouseEvent e)
    { /* IGNORE */
    }

    /**
     * Implementation of Swing interface. Do not call this method!
     */
    public void mousePressed(MouseEvent e)
    {
        logger.fine("mousePressed() at " + e.getX() + "x" + e.getY());
        drag_image = null;
        if (!editable)
        {
            return;
        }

        click_point = e.getPoint();

        int pos = pointToPos(click_point);
        int[] data = board.getData();
        // A press starts a drag only in edit mode on an occupied square. In play mode the piece
        // must also belong to the side to move.
        if (pos < 0 || data == null || data[pos] == 0
            || (playmode && (data[pos] & ChessDefs.COLOR) != board.getMover()))
        {
            logger.finer("Not valid click position pos=" + pos);
            click_point = null;

            return;
        }
        // Example: cellsize 40, press at (95,130) gives offset (15,10).
        click_offset = new Point(click_point.x % cellsize, click_point.y
            % cellsize);
    }

    /**
     * Implementation of Swing interface. Do not call this method!
     * A finished drag is reported to the listeners; a rejected drag
     * reverts the view.
     */
    public void mouseReleased(MouseEvent e)
    {
        logger.fine("mouseReleased() ");
        // -1 when the press did not start a drag.
        int startpos = (click_point == null ? -1
            : pointToPos(click_point));
        int endpos = pointToPos(e.getPoint());

        if (!editable)
        {
            logger.finer("No action if not in editmode");
        }
        else if (extern_drag)
        {
            logger.severe("Drag from outside not yet impl.");
        }
        else if (click_point == null)
        {
        }
        else if (click_point.equals(e.getPoint())) // click
        {
            logger.finer("Click detected, ignoring it");
        }
        else if (startpos == endpos)
        { /* intern click */
            if (playmode)
            {
            }
            else
            {
                logger.severe("Not yet: like clicked");
            }
        }
        else
        { // drag
            boolean accepted = true;
            int[] data = board.getData();
            if (playmode)
            {
                // In play mode a drop on a piece of the same color is refused without asking the
                // listeners.
                if (endpos >= 0 && data[endpos] != 0
                    && (data[endpos] & ChessDefs.COLOR) == (data[startpos] & ChessDefs.COLOR))
                {
                    accepted = false; // dropped on same color
                }
                else
                {
                    accepted = firePieceDragged(startpos, endpos);
                }
            }
            else
            { // always notify (editmode!)
                accepted = firePieceDragged(startpos, endpos);
            }
            if (accepted)
            {
                logger.fine("Drag valid, updating buffer");
                // new data should be sent by boardChanged
                // and distributed
                paintBuffer(board.getData());
            }
            else
            {
                logger.fine("Drag invalid, reverting buffer");
                if (olddata == null)
                {
                }
                else
                {
                    // force a redraw of both fields
                    olddata[startpos] = -1;
                    if (endpos >= 0)
                    {
                        olddata[endpos] = -1;
                    }
                }
                paintBuffer(data);
            }
            repaint();
        }
        if (drag_image != null && startpos == endpos)
        { // mouseDragged blanked the start field: draw the piece back
            Graphics g = buffer.getGraphics();
            drawPiece(g, board.getData()[startpos], startpos);
            g.dispose();
            repaint();
        }
        click_point = null;
        drag_image = null;
        extern_drag = false;
    }

    /**
     * Implementation of Swing interface. Do not call this method!
     */
    public void mouseDragged(MouseEvent e)
    {
        logger.fine("mouseDragged()");
        if (!extern_drag && click_point == null)
        {
            return;
        }

        if (drag_image == null)
        {
            int pos = pointToPos(click_point);
            int piece = board.getData()[pos];
            // Same index layout as piecenames: code, plus 7 for black.
            drag_image = pieces[(piece & ChessDefs.PIECE)
                + ((piece & ChessDefs.COLOR) != 0 ? 7 : 0)];
            // Blanks the start square in the buffer while the piece image follows the mouse.
            Graphics g = buffer.getGraphics();
            drawPiece(g, 0, pos); // emulate drag
            g.dispose();
        }
        drag_point = e.getPoint();
        repaint();
    }

    /**
     * Inverse of the square mapping in drawPiece; returns -1 for points outside the 8x8 area.
     */
    private int pointToPos(Point p)
    {
        int x = Math.floorDiv(p.x, cellsize);
        int y = Math.floorDiv(p.y, cellsize);
        if (view == ChessDefs.WHITE)
        {
            y = 7 - y;
        }
        else
        {
            x = 7 - x;
        }
        if (x < 0 || x > 7 || y < 0 || y > 7)
        {
            return -1;
        }
        return x + (y << 3);
    }

    /**
     * Register a BoardMouseListener
     */
    public void addBoardMouseListener(BoardMouseListener bml)
    {
        if (bml != null)
        {
            listeners.add(bml);
        }
    }

    /**
     * Deregister a BoardMouseListener
     */
    public void removeBoardMouseListener(BoardMouseListener bml)
    {
        listeners.remove(bml);
    }

    /**
     * Notify the BoardMouseListener about drag actions.
     *
     * @param from begin position (0=a1, 7=h1, 8=a2, 63=h8)
     * @param to end position (0=a1, 7=h1, 8=a2, 63=h8)
     * @return Return true if all listeners accepted the action.
     *
     */
    public boolean firePieceDragged(int from, int to)
    {
        // &= does not short-circuit, so every listener is called even after a refusal. With no
        // listeners the result is true.
        boolean accepted = true;
        for (int i = 0; i < listeners.size(); ++i)
        {
            accepted &= ((BoardMouseListener) listeners.get(i)).pieceDragged(from, to);
        }
        return accepted;
    }
}
