package fips.game.jchess;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * J9: an engine seated on a started board searches and plays through makeMove.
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
        board.setPiece(35, ChessDefs.QUEEN, ChessDefs.BLACK);
        board.setPlayer(new ChessEngine(), ChessDefs.WHITE);
        board.start();
        ChessGUITest.waitFor(() -> board.getMover() == ChessDefs.BLACK);
        assertEquals(ChessDefs.ROOK, board.getData()[35] & (ChessDefs.PIECE | ChessDefs.COLOR));
        board.stop();
    }
}
