/*
 * Talks to the pen's server over HTTP. doPost sends a UTF-8 form body and collects the text
 * answer. requestCredentials uses doPost to fetch session credentials of type "metric" or "data"
 * and reads the single-element XML answer with nanoxml.
 */
package com.belravan.transport.net;

import com.belravan.configuration.SystemConfig;
import com.belravan.ext.amazonaws.auth.SessionCredentials;
import com.belravan.transport.net.exceptions.ServiceException;
import com.belravan.util.PenId;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The pen's own server (net.lsserver): form posts, and the session credentials for the metric
 * queue and the content store.
 */
public class LSService {

    /**
     * Posts a form body to url and appends the answer to response.
     *
     * @throws IOException on a connection error or a status other than 200.
     */
    public static void doPost(String url, String body, StringBuffer response) throws IOException {
        // The finally block closes the connection whether the post succeeds or throws.
        HttpConnection conn = (HttpConnection) Connector.open(url);
        try {
            // Request settings are only allowed while the connection is still in setup, so they
            // come before the body and the response code.
            conn.setRequestMethod(HttpConnection.POST);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.openOutputStream();
            os.write(body.getBytes("UTF-8"));
            // Closing the output stream ends the body before getResponseCode sends the request and
            // waits for the status.
            os.close();

            int code = conn.getResponseCode();
            // Only 200 counts as success: any other status, other 2xx codes included, throws
            // before the body is read.
            if (code != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }

            Reader in = new InputStreamReader(conn.openInputStream(), "UTF-8");
            char[] buf = new char[1024];
            // read returns -1 at end of stream, and each pass appends up to 1024 chars.
            for (int n; (n = in.read(buf)) >= 0;) {
                response.append(buf, 0, n);
            }
            in.close();
        } finally {
            conn.close();
        }
    }

    public static SessionCredentials requestMetricCredentials() throws IOException, ServiceException {
        return requestCredentials("metric");
    }

    public static SessionCredentials requestDataCredentials() throws IOException, ServiceException {
        return requestCredentials("data");
    }

    /**
     * The answer is <credentials accessKeyId secretKey sessionToken/>, or <error errorDetail/>.
     */
    private static SessionCredentials requestCredentials(String type) throws IOException,
            ServiceException {
        SystemConfig config = SystemConfig.getInstance();
        String url = "http://" + config.getStringValue("net.lsserver")
                + "/services/lscredentialservice/requestCredentials.xml";
        StringBuffer response = new StringBuffer();
        // With type "metric", the body is "type=metric&deviceid=" followed by the id made from the
        // pen serial.
        doPost(url, "type=" + type + "&deviceid=" + PenId.toId(config.getPenSerial()), response);

        nanoxml.XMLElement root = new nanoxml.XMLElement();
        root.parseString(response.toString());
        if ("error".equals(root.getName())) {
            throw new ServiceException(root.getStringAttribute("errorDetail"));
        }
        // Any root other than error or credentials is rejected before any attribute is read.
        if (!"credentials".equals(root.getName())) {
            throw new ServiceException("Unexpected credentials response: " + root.getName());
        }
        return new SessionCredentials(root.getStringAttribute("accessKeyId"),
                root.getStringAttribute("secretKey"), root.getStringAttribute("sessionToken"));
    }
}
