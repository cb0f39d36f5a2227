/*
 * Runs a pen against the cloud stub in temporary folders and follows crash content from send to
 * S3. The queued metric record names the object path, the object appears in the stub's bucket
 * folder with the sent bytes, and the local copy goes. A second test checks the timestamp format
 * used in content paths.
 */
package com.belravan.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.belravan.transport.request.MetricRequest;
import com.belravan.transport.system.SystemSettings;

import stubs.cloud.CloudServer;

public class ContentUploadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void uploadsContentToS3AfterAMinuteIdle() throws Exception {
        CloudServer cloud = TestPen.startCloud(tmp.newFolder("cloud"));
        TestPen pen = new TestPen(tmp.newFolder("pen"));
        pen.start();

        assertEquals(Integer.valueOf(1), pen.send("metric crash some text"));
        // The path attribute is the pen id, metrics, the metric name and a timestamp, and group 1
        // captures it.
        Matcher path = Pattern.compile("path=\"(AYE-ABC-123-45/metrics/crash/[-0-9TZ]+\\.dat)\"")
                .matcher(pen.read("storage/metrics/file/metric_0.dat"));
        assertTrue(path.find());
        // Content that comes without a metric name is queued as with an empty name.
        assertEquals(1, new MetricRequest(pen.penlet, null, "no name".getBytes("UTF-8"))
                .performRequest());
        // A null name leaves the name part empty, which gives metrics// in the path.
        Matcher unnamed = Pattern.compile("path=\"(AYE-ABC-123-45/metrics//[-0-9TZ]+\\.dat)\"")
                .matcher(pen.read("storage/metrics/file/metric_0.dat"));
        assertTrue(unnamed.find());

        File object = new File(tmp.getRoot(), "cloud/s3/lspencrashdumpdev/" + path.group(1));
        // The first wait is long because the upload follows idle time, and the later objects then
        // get 5 s.
        TestPen.waitFor("the S3 object", 90000, object::exists);
        assertArrayEquals("some text".getBytes("UTF-8"), Files.readAllBytes(object.toPath()));
        File unnamedObject = new File(tmp.getRoot(), "cloud/s3/lspencrashdumpdev/" + unnamed.group(1));
        TestPen.waitFor("the unnamed S3 object", 5000, unnamedObject::exists);
        TestPen.waitFor("the local content file to go", 5000,
                () -> pen.file("storage/metrics/content").list().length == 0);
        // A successful run leaves the fetched credentials cached with their token.
        assertTrue(pen.read("storage/data_aws.props").contains("credToken="));
        cloud.stop();
    }

    /** The time in a content path keeps three digits of milliseconds, also below 100 ms. */
    @Test
    public void stampsContentWithThreeDigitMilliseconds() {
        // Sampling for 1.1 s crosses a whole second, so milliseconds below 100 occur: 7 ms must
        // print as 007.
        long end = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < end) {
            String time = SystemSettings.getTime();
            assertTrue(time, time.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d-\\d\\d-\\d\\d-\\d{3}Z"));
        }
    }
}
