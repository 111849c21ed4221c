/*
 * Opens a window with a chess board, uses the "engine" parameter to decide which colors are played
 * by a person at this window and which by a ChessEngine, and turns mouse drags into moves. The
 * constructor registers the frame with the Board as listener and as player for human colors,
 * builds the BoardGUI, then enters STATE_WAIT. setState lets a human mover drag pieces and keeps
 * waiting; for an engine mover it moves on to STATE_PLAY and starts the board. The first human
 * drag also switches WAIT to PLAY before its move is made, and boardChanged then enables dragging
 * after each move according to who moves next.
 */
package fips.game.jchess;

import fips.util.LogManager;

import java.awt.event.ActionEvent;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class ChessGUI
    extends JFrame
    implements BoardMouseListener, Player
{

    Board board;
    BoardGUI bgui;

    /**
     * True when that color is moved by dragging on this window rather than by an engine.
     */
    boolean iswhitehuman;
    boolean isblackhuman;

    /**
     * setState accepts only STATE_WAIT and STATE_PLAY; any other value throws.
     */
    private static final int STATE_SETUP = 0;
    private static final int STATE_WAIT  = 1;
    private static final int STATE_PLAY  = 2;
    private static final int STATE_END   = 3;

    int state;

    Logger logger = LogManager.getLogger( "jchess.ChessGUI" );

    //------------------------------------------------------------------------

    public ChessGUI( Hashtable params )
    {
        super( "Corwin's JChess Version 0.3" );

        board = new Board();
	board.addBoardListener( this );

	iswhitehuman = true;
	isblackhuman = true;
	
	// A missing parameter means the engine plays black; "none" makes both sides human, and any
	// unknown value throws.
	String engine = (String)params.get( "engine" );
	if ( engine == null || engine.equals("black") )
	{
	    isblackhuman = false;
	}
	else if ( engine.equals("white") )
	{
	    iswhitehuman= false;
	}
	else if ( engine.equals("both") )
	{
	    iswhitehuman= false;
	    isblackhuman = false;
	}
	else if ( !engine.equals("none") ) 
	{
	    throw new IllegalArgumentException();
	}

	// Each engine color gets its own fresh ChessEngine, while human colors are played by this
	// frame.
	board.setPlayer( iswhitehuman ? this : createEngine(params), ChessDefs.WHITE );
	board.setPlayer( isblackhuman ? this : createEngine(params), ChessDefs.BLACK );
	board.addBoardListener( this );
	
	bgui = new BoardGUI( "/fips/game/jchess/images", board );
	bgui.setEditable( false );
	bgui.addBoardMouseListener( this );

	getContentPane().add( bgui );

	
	JMenuBar bar = new JMenuBar();
	JMenu menu = new JMenu( "Options" );

	menu.add( new JMenuItem( new AbstractAction( "Toggle View" ) {
		public void actionPerformed( ActionEvent e )
		{
		    // XOR with the ChessDefs.COLOR mask toggles those bits, so repeated clicks alternate
		    // between two views.
		    bgui.setView( bgui.getView() ^ ChessDefs.COLOR );
		    logger.fine( "Changed view to "+bgui.getView() );
		}
	    }
	    ) );
	
	bar.add( menu );
	setJMenuBar( bar );

	setDefaultCloseOperation( EXIT_ON_CLOSE );
	pack();
	setVisible( true  );
		
	// -1 matches no state, so the next call is not dropped by setState's same-state check.
	state = -1;
	setState( STATE_WAIT );
    }

    //------------------------------------------------------------------------
    // Setstate: switch to the given state

    public void setState( int newstate )
    {
	logger.fine( ".setState(newstate="+newstate+"), old="+state );

	if ( newstate == state )
	{
	    return;
	}

	switch ( newstate )
	{
	    case STATE_WAIT:
	    {
	        bgui.setPlayMode( true );
		// The side to move decides: a human mover gets an editable board and the state stays WAIT.
		boolean ishuman = ( board.getMover() == ChessDefs.WHITE )? iswhitehuman : isblackhuman;
		bgui.setEditable( ishuman );
		if ( ishuman ) 
		{
		    break;
		}
		// With an engine to move there is nothing to wait for, so the state becomes PLAY and
		// control falls through to start the board.
		newstate = STATE_PLAY;
	    }
	    case STATE_PLAY:
	    {
		// Reached both directly and by falling through from STATE_WAIT.
		board.start();
		break;
	    }
	    default:
	    {
		throw new IllegalArgumentException( "Illegal state "+state );
	    }
	}

	state = newstate;
    }

    //------------------------------------------------------------------------
    // BoardListener / Player behavior here (boards move updates)

    public void boardChanged( Board nb ) 
    {
	// Once play has begun, only a human mover may drag pieces, as in setState's STATE_WAIT.
	if ( state == STATE_PLAY )
	{
	    bgui.setEditable( ( nb.getMover() == ChessDefs.WHITE )? iswhitehuman : isblackhuman );
	}
    }

    /**
     * Nothing to prepare when seated; this frame acts only through drags and board changes.
     */
    public void sit( Board board, int color ) 
    {
    }

    //------------------------------------------------------------------------
    // Trivial onboard stuff

    public void fieldClicked( int pos )
    {
    }

    //------------------------------------------------------------------------
    // Drag is a move attempt

    public boolean pieceDragged( int from, int to )
    {
	// setEditable normally blocks drags while an engine moves, so reaching this branch is logged
	// as an error.
	if (  ( board.getMover() == ChessDefs.WHITE )? !iswhitehuman : !isblackhuman )
	{
	    logger.severe( "Piece dragged from wrong user, should not happen" );
	    return false;
	}
	
	switch ( state )
	{
	    case STATE_WAIT:
	    {	  
		// A first human drag leaves WAIT for PLAY, which starts the board, then falls through to
		// make this move.
		setState( STATE_PLAY );
	    }
	    case STATE_PLAY:
	    {
		try
		{
		    int[] data = board.getData();
		    // 0 means no promotion piece.
		    int newpiece = 0;
		    // pawn reaching the last rank
		    if (  (data[from]&ChessDefs.PIECE) == ChessDefs.PAWN  && ( (to>>3)==0 || (to>>3)==7 ) )
		    {
			// TODO: Dialog to query new piece
			logger.severe( "No piece dialog yet" );
			// to>>3 is the rank of a square index, eight squares per rank: to=60 gives 60>>3 = 7,
			// an end rank, so the pawn becomes a queen.
			newpiece = ChessDefs.QUEEN;
		    }

		    // Move's constructor throws IllegalArgumentException for squares outside 0..63 or from
		    // == to; such exceptions are caught below and the drag is refused.
		    board.makeMove( this, new Move(from,to,newpiece) );
		    return true;
		}
		catch ( IllegalArgumentException ia )
		{
		    logger.fine( "Move was invalid: "+ia );
		}
		break;
	    }
	    default:
	    {
		logger.severe( "No state impl for "+state );
	    }
	}

	// false tells the board view that the drag did not become a move.
	return false;
    }

    /**
     * params is not read; each call returns a new engine.
     */
    private ChessEngine createEngine( Hashtable params )
    {
        return new ChessEngine();
    }
}
