/*
 * Runs main twice. In a child JVM with the current classpath, an argument without '=' must end the
 * process with status 1 and a message. In-process, an unknown engine name must throw
 * IllegalArgumentException.
 */
package fips.game.jchess;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/**
 * Argument handling of main.
 */
public class JChessTest
{
    @Test
    public void argumentWithoutEqualsExitsOne() throws Exception
    {
        // Error output is merged into standard output, so the message is caught whichever stream
        // it uses.
        Process p = new ProcessBuilder(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "-cp", System.getProperty("java.class.path"), "fips.game.jchess.JChess", "black")
            .redirectErrorStream(true).start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out, out.contains("Only name=value arguments allowed"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownEngineIsRefused()
    {
        JChess.main(new String[] {"engine=foo"});
    }
}
