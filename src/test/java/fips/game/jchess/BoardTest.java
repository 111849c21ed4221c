/*
 * Drives a real Board through move rules, set-up and game control, with one Player seated for both
 * colors, so every move comes from the test itself through play or makeMove. Each test starts from
 * the fresh Board that seat builds. Tests that need their own position clear it with kingsOnly and
 * place pieces with setPiece before start, because setPiece is refused once a game runs. Squares
 * are numbered 0 to 63 from a1, rank by rank, so e1 is 4, e2 is 12, e4 is 28 and e8 is 60.
 */
package fips.game.jchess;

import static org.junit.Assert.*;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules of a move, board set-up and game control, through the real Board.
 */
public class BoardTest
{
    /**
     * Replaced by seat before every test, and again inside tests that need a second position.
     */
    Board board;

    /**
     * Both callbacks do nothing, so seating this player never makes a move on its own; the board
     * only advances when a test calls makeMove with it.
     */
    Player human = new Player()
    {
        public void sit(Board b, int color)
        {
        }

        public void boardChanged(Board b)
        {
        }
    };

    /**
     * Both colors get the same player, so a test can move for either side in turn.
     */
    @Before
    public void seat()
    {
        board = new Board();
        board.setPlayer(human, ChessDefs.WHITE);
        board.setPlayer(human, ChessDefs.BLACK);
    }

    /**
     * Reads from/to pairs in turn order. A third Move value of 0 asks for no particular promotion
     * piece. For example, play(12, 28, 52, 36) makes e2-e4 and then e7-e5.
     */
    void play(int... squares)
    {
        for (int i = 0; i < squares.length; i += 2)
        {
            board.makeMove(human, new Move(squares[i], squares[i + 1], 0));
        }
    }

    /**
     * A refusal must throw IllegalArgumentException and leave both the square data and the side to
     * move unchanged, so a rejected move can't half-apply.
     */
    void refused(Player p, int from, int to)
    {
        int[] before = board.getData();
        int mover = board.getMover();
        try
        {
            board.makeMove(p, new Move(from, to, 0));
            fail("move " + from + "-" + to + " accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        assertArrayEquals(before, board.getData());
        assertEquals(mover, board.getMover());
    }

    int piece(int pos)
    {
        // Masking with PIECE | COLOR drops other flag bits such as MOVED. White pieces then equal
        // the bare piece constant, as the PAWN check on square 28 shows, while black pieces also
        // carry BLACK.
        return board.getData()[pos] & (ChessDefs.PIECE | ChessDefs.COLOR);
    }

    /** Empties the board and places the kings on e1 and e8. */
    void kingsOnly()
    {
        // Sixty-four clears plus the two kings make 66 setPiece calls, which
        // setUpPlayStopAndResetAreHeard counts as listener notifications.
        for (int i = 0; i < 64; ++i)
        {
            board.setPiece(i, ChessDefs.EMPTY, ChessDefs.WHITE);
        }
        board.setPiece(4, ChessDefs.KING, ChessDefs.WHITE);
        board.setPiece(60, ChessDefs.KING, ChessDefs.BLACK);
    }

    @Test
    public void illegalOrBlockedMovesAreRefused()
    {
        board.start();
        refused(human, 0, 16);  // Ra1-a3 through its pawn
        refused(human, 2, 20);  // Bc1-e3 through its pawn
        refused(human, 6, 22);  // Ng1-g3
        refused(human, 12, 36); // e2-e5
        refused(human, 3, 11);  // Qd1 onto its own pawn
        play(12, 28, 52, 36);   // e2-e4 e7-e5
        refused(human, 28, 36); // a pawn can't capture straight ahead
        refused(human, 28, 37); // nor step diagonally onto an empty square
        // The knight move is accepted, which shows that none of the refusals above passed the turn
        // to black.
        play(6, 21);            // Ng1-f3
        assertEquals(ChessDefs.KNIGHT, piece(21));
    }

    @Test
    public void wrongPlayerOrNotStartedIsRefused()
    {
        // Before start, makeMove throws IllegalStateException rather than the
        // IllegalArgumentException that refused expects.
        int[] before = board.getData();
        try
        {
            board.makeMove(human, new Move(12, 28, 0));
            fail("move before start accepted");
        }
        catch (IllegalStateException expected)
        {
        }
        assertArrayEquals(before, board.getData());
        board.start();
        refused(null, 12, 28);  // not the seated player
        refused(human, 52, 36); // black piece on white's turn
    }

    @Test
    public void moveLeavingOwnKingAttackedIsRefused()
    {
        // With only the king on e1, the bishop on e2 and the rook on e7, moving the bishop to d3
        // would open the e-file to the rook.
        kingsOnly();
        board.setPiece(12, ChessDefs.BISHOP, ChessDefs.WHITE);
        board.setPiece(52, ChessDefs.ROOK, ChessDefs.BLACK);
        board.start();
        refused(human, 12, 19); // the bishop on e2 is pinned by the rook on e7
    }

    @Test
    public void castlingBothWaysButNotThroughAttack()
    {
        kingsOnly();
        board.setPiece(0, ChessDefs.ROOK, ChessDefs.WHITE);
        board.setPiece(7, ChessDefs.ROOK, ChessDefs.WHITE);
        board.setPiece(56, ChessDefs.ROOK, ChessDefs.BLACK);
        board.setPiece(63, ChessDefs.ROOK, ChessDefs.BLACK);
        // The diagonal c5-d4-e3-f2-g1 (34, 27, 20, 13, 6) is open, so white's short castle to g1
        // is refused while the long castle to c1 stays allowed.
        board.setPiece(34, ChessDefs.BISHOP, ChessDefs.BLACK); // c5 attacks g1
        for (int i = 0; i < 8; i += 7)
        {
            // pawns close the rooks' files
            board.setPiece(8 + i, ChessDefs.PAWN, ChessDefs.WHITE);
            board.setPiece(48 + i, ChessDefs.PAWN, ChessDefs.BLACK);
        }
        board.start();
        refused(human, 4, 6);
        play(4, 2, 60, 62);     // white long, black short
        assertEquals(ChessDefs.KING, piece(2));
        assertEquals(ChessDefs.ROOK, piece(3));
        assertEquals(ChessDefs.EMPTY, piece(0));
        assertEquals(ChessDefs.KING | ChessDefs.BLACK, piece(62));
        assertEquals(ChessDefs.ROOK | ChessDefs.BLACK, piece(61));
        assertEquals(ChessDefs.EMPTY, piece(63));

        // seat replaces the board, so the second position starts with no move history from the
        // first.
        seat();
        kingsOnly();
        board.setPiece(7, ChessDefs.ROOK, ChessDefs.WHITE);
        board.start();
        // Black's king steps away and back, so white is to move again when castling is tried.
        play(7, 15, 60, 59, 15, 7, 59, 60); // Rh1-h2 Kd8 Rh2-h1 Ke8
        // The rook stands on h1 again, so the refusal comes from its recorded move and not from
        // where it stands.
        refused(human, 4, 6);               // the rook has moved
    }

    @Test
    public void enPassantTakesOnlyThePassedPawn()
    {
        board.start();
        play(12, 28, 55, 47, 28, 36, 53, 37); // e4 h6 e5 f5
        // 45 is f6, the square the black pawn passed over from f7 (53) to f5 (37); the capture
        // lands there and removes the pawn on 37.
        play(36, 45);                         // exf6 e.p.
        assertEquals(ChessDefs.PAWN, piece(45));
        assertEquals(ChessDefs.EMPTY, piece(37));

        seat();
        board.start();
        play(1, 18, 48, 40, 18, 33, 51, 35); // Nc3 a6 Nb5 d5
        // 43 is d6, the square the d-pawn just passed over; a knight landing there must not remove
        // the pawn on d5.
        play(33, 43);                        // Nd6 takes nothing
        assertEquals(ChessDefs.PAWN | ChessDefs.BLACK, piece(35));
    }

    @Test
    public void pawnOnLastRankIsPromoted()
    {
        kingsOnly();
        board.setPiece(48, ChessDefs.PAWN, ChessDefs.WHITE);
        board.setPiece(9, ChessDefs.PAWN, ChessDefs.BLACK);
        board.start();
        // The third Move value names the promotion piece.
        board.makeMove(human, new Move(48, 56, ChessDefs.KNIGHT));
        play(9, 1);             // no piece asked for: a queen
        assertEquals(ChessDefs.KNIGHT, piece(56));
        assertEquals(ChessDefs.QUEEN | ChessDefs.BLACK, piece(1));
    }

    @Test
    public void setUpPlayStopAndResetAreHeard()
    {
        ArrayList heard = new ArrayList();
        BoardListener listener = b -> heard.add(b.getData());
        board.addBoardListener(listener);
        kingsOnly();
        board.setPiece(8, ChessDefs.PAWN, ChessDefs.WHITE);
        // The 64 clears, the two kings and the pawn on a2 give one notification per setPiece call,
        // 67 in all.
        assertEquals(67, heard.size());
        assertEquals(ChessDefs.PAWN, piece(8));
        assertEquals(ChessDefs.EMPTY, piece(12));

        board.start();
        assertTrue(board.gameStarted());
        play(8, 24, 60, 59);    // a2-a4 Ke8-d8
        // start and the two moves add three notifications between them, and the last one heard
        // matches the current data.
        assertEquals(70, heard.size());
        assertArrayEquals(board.getData(), (int[]) heard.get(69));
        assertEquals(ChessDefs.PAWN, piece(24));
        // After one white and one black move it is white's turn again.
        assertEquals(ChessDefs.WHITE, board.getMover());
        try
        {
            // setPiece during a game throws IllegalArgumentException, whereas reset during a game
            // throws IllegalStateException.
            board.setPiece(9, ChessDefs.PAWN, ChessDefs.WHITE);
            fail("setPiece while running accepted");
        }
        catch (IllegalArgumentException expected)
        {
        }
        try
        {
            board.reset();
            fail("reset while running accepted");
        }
        catch (IllegalStateException expected)
        {
        }

        board.stop();
        assertFalse(board.gameStarted());
        board.reset();
        // reset restores the same position as a freshly built Board.
        assertArrayEquals(new Board().getData(), board.getData());
        board.removeBoardListener(listener);
        board.setPiece(8, ChessDefs.EMPTY, ChessDefs.WHITE);
        // stop and reset together added one notification, and the setPiece after the listener was
        // removed added none, which gives 71.
        assertEquals(71, heard.size());
    }
}
