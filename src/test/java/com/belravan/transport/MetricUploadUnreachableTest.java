/*
 * With net.lsserver aimed at a closed port and no server started, the upload test's two metrics
 * are sent; once the failed AmazonService.sendMessage shows in the log, both metric files must
 * still be on disk.
 */
package com.belravan.transport;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetricUploadUnreachableTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TestPen.PenLog log = new TestPen.PenLog();

    /** No credentials can be had: the send fails and the file is kept for the next try. */
    @Test
    public void keepsTheFileWhenTheCredentialsServiceIsUnreachable() throws Exception {
        TestPen pen = new TestPen(tmp.getRoot());
        // closedPort binds a free port and closes it again, so connecting to it is refused.
        pen.configure("net.lsserver", "localhost:" + TestPen.closedPort());
        pen.start();

        pen.send(MetricUploadTest.FILLS_A_FILE);
        pen.send("metric pen_up");

        TestPen.waitFor("the failed send", 90000,
                () -> log.text().contains("AmazonService.sendMessage"));
        assertTrue(pen.read("storage/metrics/file/metric_1.dat").contains("pen_up"));
        assertTrue(pen.file("storage/metrics/file/metric_0.dat").exists());
    }
}
