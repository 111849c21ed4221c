/*
 * Hands out java.util.logging loggers cached by name in a static table that init builds on first
 * use. The entry under the empty name writes every level to the console and does not pass records
 * to parent handlers. getLogger parents a new logger to the cached logger whose name is the
 * longest prefix of the requested name. setLogLevel sets the level of every cached logger whose
 * name matches a regex.
 */
package fips.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogManager
{
    private static Hashtable loggers;

    
    static
    private void init()
    {
	if ( loggers == null )
	{
	    loggers = new Hashtable();

	    // root parent logger has only default handler

	    Logger l = Logger.getAnonymousLogger();
	    try
	    {
		Handler h = new ConsoleHandler();
		h.setLevel( Level.ALL );
		l.addHandler( h );
		l.setUseParentHandlers( false );
	    }
	    catch ( Exception e )
	    {
		l.log( Level.SEVERE, "Failed to configure handlers for base logger", e );
	    }
	    // The empty key is a prefix of every name, so each later logger finds at least this
	    // parent.
	    loggers.put( "", l );
	}
    }

    public static Logger getLogger( String name )
    {
	init();

	Logger l = (Logger)loggers.get( name );
	if ( l != null ) 
	{
	    return l;
	}

	l = Logger.getAnonymousLogger();
	
	// Check up the tree

	String bestkey = null;
	int bestlen = -1;
	for ( Enumeration enm = loggers.keys(); enm.hasMoreElements(); )
	{
	    String key = (String)enm.nextElement();
	    // Prefixes are compared as raw strings: with keys "" and "jchess.Board", the name
	    // "jchess.BoardGUI" picks "jchess.Board" (length 12 beats 0).
	    if ( name.startsWith( key ) && key.length() > bestlen )
	    {
		bestkey = key;
		bestlen = key.length();
	    }
	}

	if  ( bestkey != null )
	{
	    Logger parent = (Logger)loggers.get( bestkey );
	    try
	    {
		// The parent's level at this moment is copied, so a later setLevel on the parent does not
		// reach a child given a non-null level here.
		l.setLevel( parent.getLevel() );
		l.setParent( parent );
	    }
	    catch ( Exception e )
	    {
		l.log( Level.SEVERE, "Failed to configure child logger", e );
	    }
	}

	loggers.put( name, l );

	System.err.println( "ERROR\tfips.util.LogManager#74: no up-tree check yet" );
	return l;
    }

    public static void setLogLevel( Level level, String pattern )
    {
	init();

	Enumeration keys = loggers.keys();
	// reset(key) replaces the input before each test, and matches() needs the whole name to match
	// the regex.
	Matcher m = Pattern.compile( pattern ).matcher( pattern );

	while ( keys.hasMoreElements() )
	{
	    String key = (String)keys.nextElement();
	    m.reset( key );
	    if ( m.matches() )
	    {
		((Logger)loggers.get( key )).setLevel( level );
	    }
	}
    }

}
