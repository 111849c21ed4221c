package fips.game.jchess;

/**
 * A BoardMouseListeners is a type of MouseListener for a GUI board.
 */
public interface BoardMouseListener
{

    /**
     * Drag event on board.
     * @return if you accepted the drag event or not.
     */
    public boolean pieceDragged(int from, int to);

    /**
     * Click action.
     */
    public void fieldClicked(int pos);
}
