/*
 * Stand-in for the pen's runtime (not part of the penlet): starts a penlet the way the pen does and
 * delivers the requests of other penlets to it, one line of standard input each:
 *   metric NAME [TEXT]       UTF "metric", UTF NAME, then the bytes of TEXT when given
 *   @changeLogSettings XML   UTF "@changeLogSettings", UTF XML
 *   TYPE                     UTF TYPE, for any other single word
 *   (empty line)             an empty request
 * Each reply is printed as an int, or null. Each request counts as use of the pen.
 *
 * Usage: PenHost <pen folder> <penlet class>
 */
package com.belravan.penlet;

import com.belravan.event.RequestListener;
import com.belravan.util.InactivityTimer;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class PenHost {

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: PenHost <pen folder> <penlet class>");
            System.exit(2);
        }
        Penlet penlet = start(new File(args[0]), args[1]);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            System.out.println(deliver((RequestListener) penlet, line));
        }

        penlet.deactivateApp(0);
        penlet.destroyApp();
        System.exit(0);
    }

    /**
     * Gives a new penlet of that class its context and logger, then calls initApp and
     * activateApp.
     */
    public static Penlet start(File penFolder, String penletClass) throws Exception {
        PenHttpConnector.register();

        Penlet penlet = (Penlet) Class.forName(penletClass).getDeclaredConstructor().newInstance();
        penlet.context = new PenletContext(penFolder);
        penlet.logger = new Logger(penlet.getClass().getSimpleName());
        penlet.initApp();
        penlet.activateApp(0, null);
        return penlet;
    }

    /**
     * Delivers the request a line stands for, as pen activity.
     *
     * @return the reply's int code, or null for a null reply.
     */
    public static Integer deliver(RequestListener listener, String line) throws IOException {
        InactivityTimer.recordActivity();
        byte[] reply = listener.onRequest(toRequest(line));
        if (reply == null) {
            return null;
        }
        return Integer.valueOf(new DataInputStream(new ByteArrayInputStream(reply)).readInt());
    }

    private static byte[] toRequest(String line) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        if (line.length() > 0) {
            String[] words = line.split(" ", 2);
            out.writeUTF(words[0]);
            if ("metric".equals(words[0]) && words.length > 1) {
                String[] metric = words[1].split(" ", 2);
                out.writeUTF(metric[0]);
                if (metric.length > 1) {
                    out.write(metric[1].getBytes("UTF-8"));
                }
            } else if ("@changeLogSettings".equals(words[0]) && words.length > 1) {
                out.writeUTF(words[1]);
            }
        }
        return bytes.toByteArray();
    }
}
