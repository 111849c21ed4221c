package fips.game.jchess;

import fips.util.LogManager;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Representation of a chess board.  The board is nothing more than an array of
 * integers representing a 8*8 field.  Each piece has an internal code
 * described in {@link fips.game.jchess.ChessDefs ChessDefs}.
 * Popular events include:
 * <ul>
 * <li>Board initialization using {@link #reset() reset} or
 * {@link #setPiece(int,int,int) setPiece(s)}</li>
 * <li>Start game using {@link #start()}</li>
 * <li>Execute moves via
 * {@link #makeMove(fips.game.jchess.Player,fips.game.jchess.Move)}</li>
 * <li>Stop game using {@link #stop()}</li>
 * </ul>
 */
public class Board
{

    /**
     * Each entry is the data array that was current before a move. makeMove swaps in a fresh array
     * instead of writing into data, so stored entries keep their state.
     */
    ArrayList history;

    /**
     * 64 squares, index = file + 8 * rank (0=a1, 7=h1, 56=a8). Each value ORs a piece code, the
     * MOVED/MOVED2 flags and a color bit as laid out in ChessDefs.
     */
    int[] data;

    /**
     * Side to move: WHITE (0) or BLACK (128). It is flipped by XOR with COLOR after each accepted
     * move.
     */
    int moving;

    ArrayList boardlisteners;

    Player white;

    Player black;

    boolean started;

    Logger logger = LogManager.getLogger("jchess.Board");

    /**
     * Create a new board with default configuration.
     */
    public Board()
    {
        this.history = new ArrayList();
        this.boardlisteners = new ArrayList();
        this.data = new int[64];
        reset();
    }

    /**
     * Retrive an array representing the current board state.
     */
    public int[] getData()
    {
        // A copy, so changes to the returned array do not reach the board.
        return data.clone();
    }

    /**
     * Retrive the next mover (0=white, 128=black).
     */
    public int getMover()
    {
        logger.fine(".getMover(): " + moving);
        return moving;
    }


    /* ****************************************************************
     * Board Configuration
     * **************************************************************** */

    /**
     * Place the pieces on the board.
     *
     * @throws IllegalStateException if the game is running
     */
    public void reset()
    {
        if (started)
        {
            throw new IllegalStateException("Stop game first");
        }
        moving = ChessDefs.WHITE;
        history.clear();
        data = new int[64];
        for (int i = 0; i < 8; ++i)
        {
            // Rank 2 is indices 8..15, rank 7 is 48..55.
            data[8 + i] = (ChessDefs.PAWN | ChessDefs.WHITE);
            data[48 + i] = (ChessDefs.PAWN | ChessDefs.BLACK);
        }
        // Back ranks first get only the color bit; the piece kind is ORed in below. Example: the
        // black king ends up 128 | 6 = 134 at index 60.
        for (int i = 0; i < 8; ++i)
        {
            data[i] = ChessDefs.WHITE;
            data[56 + i] = ChessDefs.BLACK;
        }
        data[0] |= ChessDefs.ROOK;
        data[7] |= ChessDefs.ROOK;
        data[1] |= ChessDefs.KNIGHT;
        data[6] |= ChessDefs.KNIGHT;
        data[2] |= ChessDefs.BISHOP;
        data[5] |= ChessDefs.BISHOP;
        data[3] |= ChessDefs.QUEEN;
        data[4] |= ChessDefs.KING;
        data[56] |= ChessDefs.ROOK;
        data[63] |= ChessDefs.ROOK;
        data[57] |= ChessDefs.KNIGHT;
        data[62] |= ChessDefs.KNIGHT;
        data[58] |= ChessDefs.BISHOP;
        data[61] |= ChessDefs.BISHOP;
        data[59] |= ChessDefs.QUEEN;
        data[60] |= ChessDefs.KING;
        notifyBoardListeners();
    }

    /**
     * Set a piece at the given board position.

     * @param position board position, 0=a1, 7=h1, 56=a8
     * @param piece piece identifier (see
     * {@link fips.game.jchess.ChessDefs ChessDefs}
     * @param color Color of the piece (0=white, 128=black)
     * @throws IllegalArgumentException if the game is running
     */
    public void setPiece(int position, int piece, int color)
    {
        if (started)
        {
            throw new IllegalArgumentException();
        }
        data[position] = piece | color;
        notifyBoardListeners();
    }


    /* ****************************************************************
     * Game handling
     * **************************************************************** */

    /**
     * Retrieve whether a game is currently running.
     */
    public boolean gameStarted()
    {
        return started;
    }

    /**
     * Start a game.
     *
     * @throws IllegalArgumentException if the game is already running
     */
    public void start()
    {
        if (started)
        {
            throw new IllegalArgumentException();
        }
        if (history.size() == 0)
        {
            // only save first board if just starting with empty history:
            history.add(data);
        }
        logger.severe("No timer support yet");
        started = true;
        notifyBoardListeners();
    }

    /**
     * Stop a game.
     */
    public void stop()
    {
        started = false;
    }

    /**
     * Assign a new player to this board.
     *
     * @param player a Player object
     * @param color ChessDefs.BLACK or ChessDefs.WHITE
     * @throws IllegalArgumentException if color is neither
     * ChessDefs.BLACK nor ChessDefs.WHITE
     */
    public void setPlayer(Player player, int color)
        throws IllegalStateException
    {
        if (color == ChessDefs.WHITE)
        {
            // Seating the same player again returns early, so it is not registered as a listener
            // twice.
            if (player == white)
            {
                return;
            }
            if (white != null)
            {
                white.sit(null, color);
                removeBoardListener(white);
            }
            white = player;
        }
        else if (color == ChessDefs.BLACK)
        {
            if (player == black)
            {
                return;
            }
            if (black != null)
            {
                black.sit(null, color);
                removeBoardListener(black);
            }
            black = player;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        player.sit(this, color);
        player.boardChanged(this);
        addBoardListener(player);
    }

    /* ****************************************************************
     * Moves
     * **************************************************************** */

    /**
     * Perform the given move.
     *  throws IllegalStateException  If game is not started!
     */
    public void makeMove(Player player, Move move)
        throws IllegalArgumentException
    {

        if (!started)
        {
            throw new IllegalStateException();
        }

        int newdata[] = null;

        try
        {
            // On rejection the exception is logged and rethrown; data, history and moving stay
            // unchanged.
            newdata = checkMove(player, move);
        }
        catch (IllegalArgumentException e)
        {
            logger.fine("Move " + move.from + " to " + move.to
                + " not accepted: " + e);
            logger.log(Level.FINER, "Cause ", e);
            throw e;
        }

        // The old array goes to history before data is replaced. XOR with COLOR turns 0 into 128
        // and back.
        history.add(data);
        data = newdata;
        moving ^= ChessDefs.COLOR;

        notifyBoardListeners();
    }

    /**
     * Validates a move for the given player and returns a new 64-square array with the move
     * applied. The current data array is only read, never written, so a rejected move leaves the
     * board untouched. move.from and move.to must lie in 0..63, or the array access fails before
     * any rule is checked.
     */
    private int[] checkMove(Player p, Move move)
        throws IllegalArgumentException
    {
        if (p != ((moving == ChessDefs.WHITE) ? white : black))
        {
            throw new IllegalArgumentException("Wrong player");
        }

        int piece = data[move.from];
        int color = piece & ChessDefs.COLOR;
        if ((piece & ChessDefs.PIECE) == ChessDefs.EMPTY
            || color != moving)
        {
            throw new IllegalArgumentException("No piece at " + move.from);
        }
        if ((data[move.to] & ChessDefs.PIECE) != ChessDefs.EMPTY
            && (data[move.to] & ChessDefs.COLOR) == moving)
        {
            throw new IllegalArgumentException("Can't attack own piece");
        }

        // Work on a copy so a rejected move leaves data unchanged.
        int newdata[] = new int[64];
        System.arraycopy(data, 0, newdata, 0, 64);

        // Clears the mover's MOVED2 flags. A two-square pawn step can thus only be taken en
        // passant by the opponent's very next move.
        for (int i = 0; i < 64; ++i)
        {
            if (newdata[i] != 0 && (newdata[i] & ChessDefs.COLOR) == moving)
            {
                newdata[i] &= ~ChessDefs.MOVED2;
            }
        }

        // Check valid moves:
        int fx = move.from & 7;
        // Example: from 12 (e2) gives fx 4, fy 1; to 28 (e4) gives tx 4, ty 3, so dx 0, dy 2.
        int fy = move.from >> 3;
        int tx = move.to & 7;
        int ty = move.to >> 3;
        int dx = tx - fx;
        int dy = ty - fy;

        int i;
        switch (piece & ChessDefs.PIECE)
        {
        case ChessDefs.PAWN:
            // Pawn may move one forward, left, right:
            if (dx != 1 && dx != 0 && dx != -1)
            {
                throw new IllegalArgumentException("Pawn may only move 1 forward, left and right");
            }

            // Pawn can't attack directly:
            if (dx == 0 && (data[move.to] & ChessDefs.PIECE) != 0)
            {
                throw new IllegalArgumentException("Pawn can't attack directly");
            }

            // Can forward by one or two, left and right only by one
            if ((color == ChessDefs.WHITE && dy != 1 && dy != 2)
                || (color == ChessDefs.BLACK && dy != -1 && dy != -2))
            {
                throw new IllegalArgumentException();
            }

            // attack: must be forward one and attack opponent or
            // en-passant attack
            if (dx != 0)
            {
                if (dy != 1 && dy != -1)
                {
                    throw new IllegalArgumentException();
                }

                if ((data[move.to] & ChessDefs.PIECE) != 0)
                {
                    if ((data[move.to] & ChessDefs.COLOR) == color)
                    {
                        throw new IllegalArgumentException();
                    }
                }
                else
                {
                    // A diagonal step onto an empty square is only allowed en passant. The square
                    // beside the pawn, in the direction of dx, must hold an opponent piece flagged
                    // MOVED2.
                    if ((data[move.from + dx] & ChessDefs.MOVED2) == 0
                        || (data[move.from + dx] & ChessDefs.COLOR) == color)
                    {
                        throw new IllegalArgumentException();
                    }
                    newdata[move.from + dx] = ChessDefs.EMPTY;
                    logger.finest("En passant accepted");
                }
            }

            // move forward by two:
            if (color == ChessDefs.WHITE)
            {
                if (dy == 2)
                {
                    if (fy != 1 || dx != 0
                        || (data[move.from + 8] & ChessDefs.PIECE) != 0)
                    {
                        throw new IllegalArgumentException();
                    }
                    // The flag is set on the from square; it travels to the target when the piece
                    // is moved below.
                    newdata[move.from] |= ChessDefs.MOVED2;
                }
            }
            else
            { // black
                if (dy == -2)
                {
                    if (fy != 6 || dx != 0
                        || (data[move.from - 8] & ChessDefs.PIECE) != 0)
                    {
                        throw new IllegalArgumentException();
                    }
                    newdata[move.from] |= ChessDefs.MOVED2;
                }
            }

            // Promotion?
            if (ty == 0 || ty == 7)
            {
                // The new kind is written into the from square so the move below carries it to the
                // target. Only the low three bits of move.newpiece count, and 0 falls back to a
                // queen.
                newdata[move.from] &= ~ChessDefs.PIECE;
                newdata[move.from] |= (move.newpiece & ChessDefs.PIECE);
                if ((newdata[move.from] & ChessDefs.PIECE) == 0)
                { // illegal piece
                    logger.finest("Default promote to queen");
                    newdata[move.from] |= ChessDefs.QUEEN;
                }
            }
            break;
        case ChessDefs.BISHOP:
            if (dx != dy && dx != -dy)
            {
                throw new IllegalArgumentException();
            }
            // Step per square along the diagonal. Example: from 21 (f3) with dx -3, dy +3 gives
            // dir 7, checking 28 and 35 before reaching 42. Only squares strictly between are
            // tested; the target was checked above.
            int dir = (dx < 0 ? -1 : +1) + (dy < 0 ? -8 : +8);
            for (i = move.from + dir; i != move.to; i += dir)
            {
                if (data[i] != 0)
                {
                    throw new IllegalArgumentException();
                }
            }
            break;
        case ChessDefs.KNIGHT:
            if (dx < 0)
            {
                dx = -dx;
            }
            if (dy < 0)
            {
                dy = -dy;
            }
            // With both deltas made positive, only (1,2) and (2,1) pass.
            if (!((dx == 1 || dy == 1) && (dx == 2 || dy == 2)
                    && (dx == dy + 1 || dy == dx + 1)))
            {
                throw new IllegalArgumentException();
            }
            break;
        case ChessDefs.ROOK:
            if (dx != 0 && dy != 0)
            {
                throw new IllegalArgumentException();
            }
            // dx and dy become a unit step of 1 or 8 with sign, so the loop visits only the
            // squares between from and to.
            if (dx != 0)
            {
                dx = (dx < 0 ? -1 : +1);
            }
            if (dy != 0)
            {
                dy = (dy < 0 ? -8 : +8);
            }
            for (i = move.from + dx + dy; i != move.to; i += dx + dy)
            {
                if (data[i] != 0)
                {
                    throw new IllegalArgumentException();
                }
            }
            break;
        case ChessDefs.QUEEN:
            if (!(dx == 0 || dy == 0 || dy == dx || dy == -dx))
            {
                throw new IllegalArgumentException();
            }
            if (dx != 0)
            {
                dx = (dx < 0 ? -1 : +1);
            }
            if (dy != 0)
            {
                dy = (dy < 0 ? -8 : +8);
            }
            for (i = move.from + dx + dy; i != move.to; i += dx + dy)
            {
                if (data[i] != 0)
                {
                    throw new IllegalArgumentException();
                }
            }
            break;
        case ChessDefs.KING:
            if (dx == 2 || dx == -2)
            {
                // castle
                int rookp = (dx < 0 ? 0 : 7) + (fy << 3);
                // Castling requires an unmoved king on the e-file of its back rank and an unmoved
                // rook of the same color in the corner on the side of travel. rookp example: black
                // short castle gives 7 + 56 = 63.
                if ((data[move.from] & ChessDefs.MOVED) != 0
                    || fx != 4 || dy != 0 || !(fy == 0 || fy == 7)
                    || (data[rookp] & ChessDefs.PIECE) != ChessDefs.ROOK
                    || (data[rookp] & ChessDefs.MOVED) != 0
                    || (data[rookp] & ChessDefs.COLOR) != color)
                {
                    throw new IllegalArgumentException();
                }

                // long castle
                if (dx < 0)
                {
                    // i runs 0..4 from the king to the rook. Squares 1..3 must be empty, and the
                    // king's squares 0..2 are tested against attack by the opponent.
                    for (i = 0; i < 5; ++i)
                    {
                        if (i != 0 && i != 4 && data[move.from - i] != 0)
                        {
                            throw new IllegalArgumentException();
                        }
                        if (i < 3 && ChessDefs.isAttacked(move.from - i, data,
                                color ^ ChessDefs.COLOR))
                        {
                            throw new IllegalArgumentException();
                        }
                    }
                    // Example: white long castle moves the king 4 to 2 (below) and the rook 0 to
                    // 3, marked as moved.
                    newdata[move.from - 1] = (newdata[rookp] | ChessDefs.MOVED);
                    newdata[rookp] = ChessDefs.EMPTY;
                    break;
                }

                // short castle
                for (i = 0; i < 4; ++i)
                {
                    if (i != 0 && i != 3 && data[move.from + i] != 0)
                    {
                        throw new IllegalArgumentException();
                    }
                    if (i < 3 && ChessDefs.isAttacked(move.from + i, data,
                            color ^ ChessDefs.COLOR))
                    {
                        throw new IllegalArgumentException();
                    }
                }
                // Example: white short castle moves the king 4 to 6 and the rook 7 to 5.
                newdata[move.from + 1] = (newdata[rookp] | ChessDefs.MOVED);
                newdata[rookp] = ChessDefs.EMPTY;
                break;
            }

            // A plain king step: both deltas in -1..1. dx comes from files, so it cannot wrap
            // across a board edge.
            if (dx < -1 || dx > 1 || dy < -1 || dy > 1)
            {
                throw new IllegalArgumentException();
            }
            break;
        default:
            throw new IllegalArgumentException("Illegal piece "
                + piece);
        }

        // The piece keeps its existing bits and gains MOVED; the from square is emptied.
        newdata[move.to] = newdata[move.from] | ChessDefs.MOVED;
        newdata[move.from] = ChessDefs.EMPTY;
        // en-passant: remove the passed opponent pawn
        if ((piece & ChessDefs.PIECE) == ChessDefs.PAWN && color == ChessDefs.WHITE && ty == 5
            && (newdata[move.to - 8] & ChessDefs.MOVED2) != 0)
        {
            newdata[move.to - 8] = ChessDefs.EMPTY;
        }
        else if ((piece & ChessDefs.PIECE) == ChessDefs.PAWN && color == ChessDefs.BLACK && ty == 2
            && (newdata[move.to + 8] & ChessDefs.MOVED2) != 0)
        {
            newdata[move.to + 8] = ChessDefs.EMPTY;
        }

        logger.fine("Made move, doing mate check");
        // Finds the mover's king in the new array and rejects the move if the opponent attacks it.
        // With no king of that color on the board, the check is skipped.
        for (i = 0; i < 64; ++i)
        {
            if ((newdata[i] & ChessDefs.COLOR) == moving
                && (newdata[i] & ChessDefs.PIECE) == ChessDefs.KING)
            {
                if (ChessDefs.isAttacked(i, newdata,
                        moving ^ ChessDefs.COLOR))
                {
                    throw new IllegalArgumentException("Protect your king");
                }
                break;
            }
        }
        return newdata;
    }


    /* ****************************************************************
     * Listener handling
     * **************************************************************** */

    /**
     * Register a BoardListener.
     */
    public void addBoardListener(BoardListener bl)
    {
        // null is ignored, but duplicates are not; a listener added twice is notified twice.
        if (bl != null)
        {
            boardlisteners.add(bl);
        }
    }

    /**
     * Deregister a BoardListener.
     */
    public void removeBoardListener(BoardListener bl)
    {
        boardlisteners.remove(bl);
    }

    private void notifyBoardListeners()
    {
        for (int i = 0; i < boardlisteners.size(); ++i)
        {
            ((BoardListener) boardlisteners.get(i)).boardChanged(this);
        }
    }

}
