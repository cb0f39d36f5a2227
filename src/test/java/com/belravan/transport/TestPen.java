package com.belravan.transport;

import com.belravan.penlet.PenHost;

import stubs.cloud.CloudServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.junit.rules.ExternalResource;

/**
 * A copy of the sample pen (stubs/pen) in a test's folder, with TransportPenlet started on it as
 * PenHost starts it.
 */
class TestPen {

    final File folder;
    TransportPenlet penlet;

    TestPen(File folder) throws IOException {
        this.folder = folder;
        Path sample = Paths.get("stubs/pen");
        try (Stream<Path> paths = Files.walk(sample)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = folder.toPath().resolve(sample.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    /** Sets a value of the pen's system config. */
    void configure(String key, String value) throws IOException {
        File file = file("systemconfig.properties");
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            config.load(in);
        }
        config.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(file)) {
            config.store(out, null);
        }
    }

    TransportPenlet start() throws Exception {
        penlet = (TransportPenlet) PenHost.start(folder, TransportPenlet.class.getName());
        return penlet;
    }

    /** Delivers the request a PenHost input line stands for; returns the reply code or null. */
    Integer send(String line) throws IOException {
        return PenHost.deliver(penlet, line);
    }

    File file(String path) {
        return new File(folder, path);
    }

    String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), "UTF-8");
    }

    /** Starts the stand-in server on a free port and sends the pen's HTTP requests to it. */
    static CloudServer startCloud(File data) throws IOException {
        CloudServer cloud = new CloudServer(0, data);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(cloud.getPort()));
        return cloud;
    }

    /** Writes a properties file into the pen's storage, as the penlet would. */
    void store(String path, String... keysAndValues) throws IOException {
        Properties props = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            props.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        file(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file(path))) {
            props.store(out, null);
        }
    }

    /** Caches fresh credentials, which the server never issued, in a credentials file. */
    void storeUnissuedCredentials(String path) throws IOException {
        store(path, "credMod", Long.toString(System.currentTimeMillis()),
                "credAccessKeyId", "ASIANEVERISSUED", "credSecretKey", "secret", "credToken", "token");
    }

    /** A port on this machine that nothing listens on. */
    static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Collects the pen's log (standard error) while a test runs. */
    static class PenLog extends ExternalResource {
        private final PrintStream stderr = System.err;
        private final ByteArrayOutputStream log = new ByteArrayOutputStream();

        protected void before() {
            System.setErr(new PrintStream(log, true));
        }

        protected void after() {
            System.setErr(stderr);
        }

        String text() {
            return log.toString();
        }

        void reset() {
            log.reset();
        }
    }

    /** Polls until the condition holds; fails the test when the deadline passes. */
    static void waitFor(String what, long timeoutMillis, Callable<Boolean> condition)
            throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(500);
        }
    }
}
