package fips.game.jchess;

/**
 * Constans used in the chess engine.
 *
 * The piece identifiers are formed as follows:
 *
 * Bit 0..2: The piece identifier with
 * <ul>
 * <li>ChessDefs.EMPTY</li>
 * <li>ChessDefs.PAWN</li>
 * <li>ChessDefs.BISHOP</li>
 * <li>ChessDefs.KNIGHT</li>
 * <li>ChessDefs.ROOK</li>
 * <li>ChessDefs.QUEEN</li>
 * <li>ChessDefs.KING</li>
 * </ul>
 * Bit 3: unused (0)
 * Bit 4: Set if the piece has already moved.
 * Bit 5: Set for a pawn that just moved by two.
 * Bit 6: Unused (0)
 * Bit 7: Set if the piece is black, otherwise white.
 */
public class ChessDefs
{

    /** Empty field. */
    public static final int EMPTY = 0;

    /** Piece identifier for pawn, leading to color dependent image names "pawnw.gif" or "pawnb.gif". */
    public static final int PAWN = 1;

    /**
     * Codes 1..6 follow the order of BoardGUI.piecenames, so a code indexes its image directly.
     */
    public static final int BISHOP = 2;

    public static final int KNIGHT = 3;

    public static final int ROOK = 4;

    public static final int QUEEN = 5;

    public static final int KING = 6;

    /** used to extract piece */
    public static final int PIECE = 7;

    /** 0=not moved, 1=moved */
    public static final int MOVED = 1 << 4;

    /** only pawn: moved by 2 (en passant preparation) */
    public static final int MOVED2 = MOVED << 1;

    /** white side */
    public static final int WHITE = 0;

    /** black side */
    public static final int BLACK = 128;

    /** used to extract color */
    public static final int COLOR = 128;


    /**
     * Checks if a position is attacked.
     *
     * @param pos board position (0x3=d1)
     * @param board board array
     * @param color color of the attacking player (WHITE or BLACK)
     */
    public static boolean isAttacked(int pos, int board[], int color)
    {

        // A square holding the attacker's own piece is never reported as attacked.
        if (board[pos] != 0 && (board[pos] & COLOR) == color)
        {
            return false; // own pieces are save from each other!
        }
        int i, j, k, tpos;

        for (tpos = 0; tpos < 64; ++tpos)
        {
            // Only occupied squares of the attacking color are tried as attackers.
            if (tpos == pos || board[tpos] == 0
                || (board[tpos] & COLOR) != color)
            { // check each op piece
                continue;
            }
            switch (board[tpos] & PIECE)
            {
            case PAWN:
                i = (tpos & 7) - (pos & 7);
                j = (tpos >> 3) - (pos >> 3); // white: 1/-1, black: -1/1
                // A white pawn attacks one rank up, so an attacking white pawn sits one rank below
                // pos (j == -1); a black one sits one rank above.
                if ((i == -1 || i == 1) && (color == WHITE ? j == -1 : j == 1))
                {
                    return true;
                }
                break;
            case BISHOP:
                i = (tpos & 7) - (pos & 7);
                j = (tpos >> 3) - (pos >> 3);
                if (i == j || i == -j)
                {
                    // Walks from pos toward tpos. The walk stops at the first occupied square, so
                    // a blocker in between hides the attacker.
                    k = pos;
                    do
                    {
                        k += (i > 0 ? +1 : -1);
                        k += (j > 0 ? +8 : -8);
                        if (k == tpos)
                        {
                            return true;
                        }
                    }
                    while (board[k] == 0);
                }
                break;
            case KNIGHT:
                i = (tpos & 7) - (pos & 7);
                j = (tpos >> 3) - (pos >> 3);
                if (i < 0)
                {
                    i = -i;
                }
                if (j < 0)
                {
                    j = -j;
                }
                // With both deltas made positive, this holds only for (1,2) and (2,1).
                if (i + j == 3 && i * j == 2)
                {
                    return true;
                }
                break;
            case ROOK:
                // & 7 compares files, & 56 compares ranks.
                if ((pos & 7) == (tpos & 7) || (pos & 56) == (tpos & 56))
                {
                    if ((pos & 56) == (tpos & 56))
                    {
                        i = pos;
                        do
                        {
                            i += (pos < tpos ? +1 : -1);
                            if (i == tpos)
                            {
                                return true;
                            }
                        }
                        while (board[i] == 0);
                    }
                    else
                    {
                        i = pos;
                        do
                        {
                            i += (pos < tpos ? +8 : -8);
                            if (i == tpos)
                            {
                                return true;
                            }
                        }
                        while (board[i] == 0);
                    }
                }
                break;
            case QUEEN:
                i = (tpos & 7) - (pos & 7);
                j = (tpos >> 3) - (pos >> 3);
                if (i == j || i == -j)
                {
                    k = pos;
                    do
                    {
                        k += (i > 0 ? +1 : -1);
                        k += (j > 0 ? +8 : -8);
                        if (k == tpos)
                        {
                            return true;
                        }
                    }
                    while (board[k] == 0);
                }
                else if (i == 0 || j == 0)
                {
                    // Straight-line case: the step becomes 1 or 8 with sign, zero on the unchanged
                    // axis.
                    i = (i < 0 ? -1 : (i > 0 ? +1 : 0));
                    j = (j < 0 ? -8 : (j > 0 ? +8 : 0));
                    k = pos;
                    do
                    {
                        k += i + j;
                        if (k == tpos)
                        {
                            return true;
                        }
                    }
                    while (board[k] == 0);
                }
                break;
            case KING:
                i = (tpos & 7) - (pos & 7);
                j = (tpos >> 3) - (pos >> 3);
                // A king attacks all eight neighbouring squares.
                if (i >= -1 && i <= 1 && j >= -1 && j <= 1)
                {
                    return true;
                }
                break;
            default:
                // Reached only for code 7, since empty squares were skipped above.
                throw new InternalError("Piece " + (board[tpos] & PIECE)
                    + " not implemented");
            }
        }
        return false;
    }
}
