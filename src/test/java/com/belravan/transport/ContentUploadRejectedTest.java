package com.belravan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cloud.CloudServer;

public class ContentUploadRejectedTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Fresh cached credentials are used as they are; S3 refuses them, and the file stays. */
    @Test
    public void keepsTheContentWhenS3RejectsTheCredentials() throws Exception {
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            CloudServer cloud = TestPen.startCloud(tmp.newFolder("cloud"));
            TestPen pen = new TestPen(tmp.newFolder("pen"));
            pen.storeUnissuedCredentials("storage/data_aws.props");
            pen.start();

            pen.send("metric crash some text");
            TestPen.waitFor("the rejected upload", 90000,
                    () -> log.toString().contains("InvalidAccessKeyId"));

            assertEquals(1, pen.file("storage/metrics/content").list().length);
            assertFalse(new File(tmp.getRoot(), "cloud/s3").exists());
            cloud.stop();
        } finally {
            System.setErr(stderr);
        }
    }
}
