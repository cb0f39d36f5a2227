/*
 * Runs metric upload end to end against a local CloudServer that the pen's HTTP reaches through
 * proxy settings. After two metrics, the test waits for two message files in the server's
 * datametrics folder and for the pen's metric folder to empty. It then checks each message's XML
 * and that file numbering restarts at metric_0.dat.
 */
package com.belravan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cloud.CloudServer;

public class MetricUploadTest {

    /**
     * The 8000-character note fills a metric file, so the next metric goes to a second file and
     * the upload yields two messages.
     */
    static final String FILLS_A_FILE = "metric pen_down\nnote=" + "x".repeat(8000);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sendsEachMetricFileToSQSAfterAMinuteIdle() throws Exception {
        CloudServer cloud = TestPen.startCloud(tmp.newFolder("cloud"));
        TestPen pen = new TestPen(tmp.newFolder("pen"));
        pen.start();

        assertEquals(Integer.valueOf(1), pen.send(FILLS_A_FILE));
        assertEquals(Integer.valueOf(-1), pen.send("metric pen_up"));

        File queue = new File(tmp.getRoot(), "cloud/sqs/datametrics");
        TestPen.waitFor("two SQS messages", 90000,
                () -> queue.exists() && queue.list().length == 2);
        TestPen.waitFor("the metric files to go", 5000,
                () -> pen.file("storage/metrics/file").list().length == 0);

        String messages = "";
        for (File message : queue.listFiles()) {
            String text = Files.readString(message.toPath());
            // Lookaheads let unique_id and fw_version appear in either order in the opening tag;
            // unique_id must equal the string read as a base-36 number, and one or more
            // self-closing metric elements follow.
            assertTrue(text, text.matches("<metrics (?=[^>]*unique_id=\""
                    + Long.parseLong("AYEABC12345", 36) + "\")(?=[^>]*fw_version=\"2_14\")[^>]*>"
                    + "(<metric [^>]*/>\\s*)+</metrics>"));
            messages += text;
        }
        assertTrue(messages.contains("type=\"pen_down\""));
        assertTrue(messages.contains("type=\"pen_up\""));

        assertEquals(Integer.valueOf(1), pen.send("metric pen_down"));
        assertTrue(pen.file("storage/metrics/file/metric_0.dat").exists());
        assertFalse(pen.file("storage/metrics/file/metric_1.dat").exists());
        cloud.stop();
    }
}
