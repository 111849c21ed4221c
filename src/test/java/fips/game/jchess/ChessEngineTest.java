/*
 * Tests the engine in two ways. End to end, it plays white on a started board and the test waits
 * for its move. Its private makeMove, reached through reflection, is used to check en passant
 * bookkeeping on raw square arrays.
 */
package fips.game.jchess;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * An engine seated on a started board searches and plays through makeMove.
 */
public class ChessEngineTest
{
    @Test
    public void engineTakesAnUndefendedQueen()
    {
        Board board = new Board();
        for (int i = 0; i < 64; ++i)
        {
            board.setPiece(i, ChessDefs.EMPTY, ChessDefs.WHITE);
        }
        board.setPiece(4, ChessDefs.KING, ChessDefs.WHITE);
        board.setPiece(3, ChessDefs.ROOK, ChessDefs.WHITE);
        board.setPiece(63, ChessDefs.KING, ChessDefs.BLACK);
        // The rook on d1 (3) sees the black queen on d5 (35) up an open d-file, and nothing
        // defends the queen.
        board.setPiece(35, ChessDefs.QUEEN, ChessDefs.BLACK);
        board.setPlayer(new ChessEngine(), ChessDefs.WHITE);
        board.start();
        // Only white has a player, so once black is to move the engine has made exactly one move.
        ChessGUITest.waitFor(() -> board.getMover() == ChessDefs.BLACK);
        assertEquals(ChessDefs.ROOK, board.getData()[35] & (ChessDefs.PIECE | ChessDefs.COLOR));
        board.stop();
    }

    @Test
    public void onlyTheLastDoubleStepCanBeTakenEnPassant() throws Exception
    {
        Method makeMove = ChessEngine.class.getDeclaredMethod("makeMove",
            int.class, int.class, int[].class, int[].class);
        makeMove.setAccessible(true);
        ChessEngine engine = new ChessEngine();
        // Holds three positions: the start and the result of each of the two moves. Each array
        // reaches MOVESUM_POS + 2, past the 64 squares.
        int[][] b = new int[3][ChessEngine.MOVESUM_POS + 3];
        b[0][28] = ChessDefs.PAWN | ChessDefs.MOVED | ChessDefs.MOVED2; // e4, after e2-e4
        b[0][35] = ChessDefs.PAWN | ChessDefs.MOVED | ChessDefs.BLACK;  // d5
        // The from square is shifted above bit 8. A true result means the move was made and its
        // result written into b[1].
        assertTrue((Boolean) makeMove.invoke(engine, 28 << 8, ChessDefs.WHITE, b[0], b[1])); // e5
        // d5 takes towards e4 only en passant, and e5 made a single step
        assertFalse((Boolean) makeMove.invoke(engine, (35 << 8) | 1, ChessDefs.BLACK, b[1], b[2]));
    }
}
