/*
 * Syncs settings between a pen and a local CloudServer, which keeps this pen's settings in a
 * properties file named after the given string read as a base-36 number. Each test sends
 * "syncSettings" and waits on log text, or pauses, before checking the server's file, the pen's
 * sync/system.properties and penlet.kvs.
 */
package com.belravan.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.cloud.CloudServer;

public class SettingSyncTest {

    /** Base64 of the pen's typed values 7 and 300. */
    private static final String SEVEN = "AQAAAAAAAAAH";
    private static final String THREE_HUNDRED = "AQAAAAAAAAEs";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public TestPen.PenLog log = new TestPen.PenLog();

    private CloudServer cloud;
    private TestPen pen;
    private File serverSettings;

    @Before
    public void setUp() throws Exception {
        cloud = TestPen.startCloud(tmp.newFolder("cloud"));
        serverSettings = new File(tmp.getRoot(),
                "cloud/settings/" + Long.parseLong("AYEABC12345", 36) + ".properties");
        pen = new TestPen(tmp.newFolder("pen"));
        // Value 12345 with time 1000, in the Kvs value,time form; the unregistered and unreachable
        // tests check that this value stays.
        pen.store("penlet.kvs", "lastSyncTime", "12345,1000");
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void syncsBothWaysThenSendsNothingUnchanged() throws Exception {
        long now = System.currentTimeMillis();
        // Both pen values changed an hour ago and the server's volume a minute ago, so the
        // server's 7 is newer and replaces the pen's 5. sleepTimeout, absent on the server, is
        // sent up as 300.
        pen.store("sync/system.properties", "volume", "5," + (now - 3600000),
                "sleepTimeout", "300," + (now - 3600000));
        serverSettings.getParentFile().mkdirs();
        Files.writeString(serverSettings.toPath(), "system/volume=" + SEVEN + "," + (now - 60000));
        pen.start();

        assertEquals(Integer.valueOf(1), pen.send("syncSettings"));
        TestPen.waitFor("the sync", 15000, () -> log.text().contains("Completed"));
        assertTrue(Files.readString(serverSettings.toPath())
                .contains("system/sleepTimeout=" + THREE_HUNDRED + ","));
        assertTrue(pen.read("sync/system.properties").contains("volume=7,"));

        log.reset();
        pen.send("syncSettings");
        TestPen.waitFor("the second sync", 15000, () -> log.text().contains("Completed"));
        // The log was reset, so the first REQ: to RESP: span is this sync's request; it must name
        // the system namespace yet carry no setting, since nothing changed.
        String request = log.text().substring(log.text().indexOf("REQ:"),
                log.text().indexOf("RESP:"));
        assertTrue(request, request.contains("<namespace name=\"system\""));
        assertFalse(request, request.contains("<setting "));
    }

    /** Nothing is sent and lastSyncTime stays as it was. */
    @Test
    public void sendsNothingFromAnUnregisteredPen() throws Exception {
        // RegistrationConfig counts a pen as registered only when pen.registered is "1".
        pen.configure("pen.registered", "0");
        pen.start();

        pen.send("syncSettings");
        // No log line marks that nothing happened, so the test pauses 7000 ms before checking.
        Thread.sleep(7000);
        assertFalse(serverSettings.exists());
        assertTrue(pen.read("penlet.kvs").contains("lastSyncTime=12345,"));
    }

    @Test
    public void keepsTheLastSyncTimeWhenTheServerCannotBeReached() throws Exception {
        pen.configure("net.lsserver", "localhost:" + TestPen.closedPort());
        pen.start();

        pen.send("syncSettings");
        TestPen.waitFor("the failed sync", 15000, () -> log.text().contains("I/O error"));
        assertTrue(pen.read("penlet.kvs").contains("lastSyncTime=12345,"));
    }
}
