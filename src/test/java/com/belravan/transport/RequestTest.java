/*
 * Each test starts a fresh pen in a temporary folder, with standard error caught by PenLog, and
 * sends requests as PenHost input lines. Results are read from reply codes, the log text and
 * storage/Logger-settings.props.
 */
package com.belravan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Log settings and requests of no known type, watched through the pen's log (standard error).
 */
public class RequestTest {

    /**
     * Level 1 is expected to silence INFO lines while errors such as "Unsupported type" still
     * print.
     */
    private static final String DEBUG_LEVEL_1 =
            "@changeLogSettings <settings><debugLevel>1</debugLevel></settings>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TestPen.PenLog log = new TestPen.PenLog();

    private TestPen pen;

    @Before
    public void startPen() throws Exception {
        pen = new TestPen(tmp.getRoot());
        pen.start();
    }

    @Test
    public void changesTheLogLevelAndKeepsIt() throws Exception {
        assertEquals(Integer.valueOf(1), pen.send(DEBUG_LEVEL_1));
        assertTrue(pen.read("storage/Logger-settings.props").contains("logLevel=1"));
        assertOnlyErrorsLogged();

        // A second penlet on the same folder can only learn level 1 from the stored props file.
        pen.start();
        assertOnlyErrorsLogged();
    }

    private void assertOnlyErrorsLogged() throws Exception {
        // Clearing the log first means only the two requests below are judged.
        log.reset();
        pen.send("metric pen_down");
        pen.send("hello");
        assertFalse(log.text(), log.text().contains("INFO"));
        assertTrue(log.text(), log.text().contains("Unsupported type : hello"));
    }

    @Test
    public void keepsTheLevelOnABadDebugLevel() throws Exception {
        pen.send(DEBUG_LEVEL_1);
        log.reset();

        assertEquals(Integer.valueOf(1), pen.send(
                "@changeLogSettings <settings><debugLevel>loud</debugLevel></settings>"));
        assertTrue(log.text(), log.text().contains("Bad log level: loud"));
        // The earlier level 1 must survive the rejected value, both in the file and in the log
        // output checked below.
        assertTrue(pen.read("storage/Logger-settings.props").contains("logLevel=1"));
        pen.send("metric pen_down");
        assertFalse(log.text(), log.text().contains("INFO"));
    }

    @Test
    public void repliesZeroToAnUnknownTypeAndNullToAnEmptyRequest() throws Exception {
        assertEquals(Integer.valueOf(0), pen.send("hello"));
        assertTrue(log.text(), log.text().contains("Unsupported type : hello"));

        // An empty line becomes a request of zero bytes, and its null reply comes back as null.
        assertNull(pen.send(""));
    }
}
