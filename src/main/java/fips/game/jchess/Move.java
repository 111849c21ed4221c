/*
 * Holds one move as source and target square indexes 0..63 and a promotion piece, which ChessGUI
 * sets to 0 when there is none.
 */
package fips.game.jchess;

public class Move
{
    int from;
    int to;
    int newpiece;

    public Move( int from, int to, int newpiece )
    {
	// Off-board squares and moves that stay on one square are rejected.
	if ( from < 0 || from > 63 || to < 0 || to > 63 || from == to )
	{
	    throw new IllegalArgumentException();
	}

	this.from = from;
	this.to = to;
	this.newpiece = newpiece;
    }
}
