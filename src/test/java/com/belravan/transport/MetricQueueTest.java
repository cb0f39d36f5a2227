/*
 * Starts a fresh pen in a temporary folder before each test and checks what the metric command
 * writes under storage/metrics/file and which code it replies.
 */
package com.belravan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestPen pen;

    @Before
    public void startPen() throws Exception {
        pen = new TestPen(tmp.getRoot());
        pen.start();
    }

    @Test
    public void queuesAMetricRecord() throws Exception {
        assertEquals(Integer.valueOf(1), pen.send("metric pen_down"));

        String records = pen.read("storage/metrics/file/metric_0.dat");
        // The lookaheads let type, test and time appear in any order inside one metric element,
        // and only whitespace may follow it.
        assertTrue(records, records.matches(
                "<metric (?=[^>]*type=\"pen_down\")(?=[^>]*test=\"0\")(?=[^>]*time=\"[-0-9T:]+Z\")[^>]*/>\\s*"));
    }

    /** A line of the metric without "=", here the empty one after a trailing newline, is skipped. */
    @Test
    public void skipsALineWithoutAValue() throws Exception {
        // The trailing newline leaves an empty last line, yet the reply is still 1 and the record
        // still has its type.
        assertEquals(Integer.valueOf(1), pen.send("metric pen_down\n"));

        assertTrue(pen.read("storage/metrics/file/metric_0.dat").contains("type=\"pen_down\""));
    }

    /** A file of 8000 bytes or more starts the next one (-1); sixteen files are the most (-2). */
    @Test
    public void repliesRolloverAndOverflow() throws Exception {
        assertEquals(Integer.valueOf(1), pen.send(MetricUploadTest.FILLS_A_FILE));
        // Sends 2 to 16 each roll over, so metric_1 to metric_15 are created and sixteen files
        // exist.
        for (int i = 1; i < 16; i++) {
            assertEquals(Integer.valueOf(-1), pen.send(MetricUploadTest.FILLS_A_FILE));
        }
        assertTrue(pen.file("storage/metrics/file/metric_15.dat").exists());

        // The seventeenth send finds all sixteen files full and is refused, so it is written
        // nowhere.
        assertEquals(Integer.valueOf(-2), pen.send("metric pen_up"));
        assertFalse(pen.read("storage/metrics/file/metric_15.dat").contains("pen_up"));
        assertFalse(pen.file("storage/metrics/file/metric_16.dat").exists());
    }
}
