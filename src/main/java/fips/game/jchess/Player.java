/*
 * A participant seated at one color of a Board that also receives board change callbacks as a
 * BoardListener.
 */
package fips.game.jchess;

//==========================================================================

public interface Player
    extends BoardListener
{
    public void sit( Board b, int color )
	throws IllegalStateException;

}
