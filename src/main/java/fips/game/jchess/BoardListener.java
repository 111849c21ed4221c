package fips.game.jchess;

/**
 * BoardListeners are used to inform the system about any board change. You
 * should not change the board inside the event handler.
 */
public interface BoardListener
{

    /**
     * Board change event.
     */
    public void boardChanged(Board board);
}
