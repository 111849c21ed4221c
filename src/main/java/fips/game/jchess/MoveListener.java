/*
 * Callback interface that is handed a Board through notify.
 */
package fips.game.jchess;

//==========================================================================

public interface MoveListener
{
    public void notify( Board b );
}
