/*
 * Checks that LogManager returns one Logger per name and that a new child takes its parent's
 * current level and parent link. It also checks that setLogLevel matches a regular expression
 * against whole logger names and leaves unmatched loggers, such as the parent, alone.
 */
package fips.util;

import static org.junit.Assert.*;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;

/**
 * One Logger per name, children start at their parent's level, setLogLevel matches whole names.
 */
public class LogManagerTest
{
    @Test
    public void childStartsAtParentLevelAndRegexMatchesWholeNames()
    {
        Logger parent = LogManager.getLogger("j11");
        parent.setLevel(Level.FINE);
        Logger child = LogManager.getLogger("j11.child");
        assertSame(parent, LogManager.getLogger("j11"));
        assertEquals(Level.FINE, child.getLevel());
        assertSame(parent, child.getParent());

        // "j11\\.ch" only covers a prefix of "j11.child", so the level stays FINE; with ".*"
        // added, the pattern matches the whole name.
        LogManager.setLogLevel(Level.WARNING, "j11\\.ch");
        assertEquals(Level.FINE, child.getLevel());
        LogManager.setLogLevel(Level.WARNING, "j11\\.ch.*");
        assertEquals(Level.WARNING, child.getLevel());
        assertEquals(Level.FINE, parent.getLevel());
    }
}
