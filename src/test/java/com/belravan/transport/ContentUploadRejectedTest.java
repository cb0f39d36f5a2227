/*
 * Starts the cloud stub and a pen that holds credentials the stub never issued, sends crash
 * content, and checks that the refused S3 upload keeps the local file.
 */
package com.belravan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cloud.CloudServer;

public class ContentUploadRejectedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TestPen.PenLog log = new TestPen.PenLog();

    /** Fresh cached credentials are used as they are; S3 refuses them, and the file stays. */
    @Test
    public void keepsTheContentWhenS3RejectsTheCredentials() throws Exception {
        CloudServer cloud = TestPen.startCloud(tmp.newFolder("cloud"));
        TestPen pen = new TestPen(tmp.newFolder("pen"));
        // These are written to data_aws.props, where the pen caches its data credentials.
        pen.storeUnissuedCredentials("storage/data_aws.props");
        pen.start();

        pen.send("metric crash some text");
        // Waits up to 90 s for the stub's InvalidAccessKeyId refusal to reach the pen log.
        TestPen.waitFor("the rejected upload", 90000,
                () -> log.text().contains("InvalidAccessKeyId"));

        assertEquals(1, pen.file("storage/metrics/content").list().length);
        // No cloud/s3 folder means the stub stored nothing.
        assertFalse(new File(tmp.getRoot(), "cloud/s3").exists());
        cloud.stop();
    }
}
