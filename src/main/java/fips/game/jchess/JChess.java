/*
 * Starts the chess program: it gathers name=value arguments into a table, sets the levels of the
 * named loggers and opens the chess window with those parameters.
 */
package fips.game.jchess;

import fips.util.LogManager;

import java.util.Hashtable;
import java.util.logging.Level;

//==========================================================================
// BASIC application: main and argument handling

public class JChess 
{

    public static void main( String [] argv )
    {
	Hashtable params = new Hashtable();

	for ( int i = 0; i < argv.length; i++ )
	{
	    // Splits at the first '=', so "a=b=c" gives name "a" and value "b=c"; an argument without
	    // '=' ends the program with status 1.
	    int index = argv[i].indexOf( '=' );
	    if ( index < 0 )
	    {
		System.err.println( "Only name=value arguments allowed" );
		System.exit( 1 );
	    }

	    params.put( argv[i].substring( 0, index ), argv[i].substring( index+1 ) );
	}
	
	// LogManager caches loggers by name, so classes that later ask for these names receive the
	// same loggers with these levels.
	LogManager.getLogger("jchess.Board").setLevel( Level.ALL );
	LogManager.getLogger("jchess.BoardGUI").setLevel( Level.INFO );
	LogManager.getLogger("jchess.ChessGUI").setLevel( Level.ALL );
	LogManager.getLogger("jchess.ChessEngine").setLevel( Level.ALL );

	new ChessGUI( params );
    }
}
