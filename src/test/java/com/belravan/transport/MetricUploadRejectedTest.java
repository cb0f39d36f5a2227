/*
 * Gives the pen SQS credentials the cloud stub never issued, fills two metric files, and checks
 * that the refused file is dropped while the other stays.
 */
package com.belravan.transport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cloud.CloudServer;

public class MetricUploadRejectedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** SQS refuses the fresh cached credentials: the file is dropped and the clean stops. */
    @Test
    public void dropsTheFileSQSRejects() throws Exception {
        CloudServer cloud = TestPen.startCloud(tmp.newFolder("cloud"));
        TestPen pen = new TestPen(tmp.newFolder("pen"));
        pen.storeUnissuedCredentials("storage/metrics_aws.props");
        pen.start();

        // This fills metric_0, so pen_up goes into metric_1.
        pen.send(MetricUploadTest.FILLS_A_FILE);
        pen.send("metric pen_up");

        TestPen.waitFor("the rejected file to be dropped", 90000,
                () -> !pen.file("storage/metrics/file/metric_1.dat").exists());
        assertTrue(pen.file("storage/metrics/file/metric_0.dat").exists());
        // No cloud/sqs folder means nothing reached the stub's queue.
        assertFalse(new File(tmp.getRoot(), "cloud/sqs").exists());
        cloud.stop();
    }
}
