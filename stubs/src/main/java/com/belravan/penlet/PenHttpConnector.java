/*
 * Stand-in for the pen's runtime (not part of the penlet): the pen's HTTP connections. They are
 * microemu's, except that openInputStream gives the body of any response, error statuses
 * included, as an HttpConnection on the pen does; Java SE's would throw for those.
 */
package com.belravan.penlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

class PenHttpConnector extends ConnectorAdapter {

    /**
     * Makes Connector.open use these connections for http URLs.
     */
    static void register() {
        ImplFactory.registerGCF("http", new PenHttpConnector());
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return new PenHttpConnection().openConnection(name, mode, timeouts);
    }

    private static class PenHttpConnection extends org.microemu.cldc.http.Connection {

        public InputStream openInputStream() throws IOException {
            if (getResponseCode() >= 400) {
                InputStream body = ((HttpURLConnection) cn).getErrorStream();
                if (body != null) {
                    return body;
                }
            }
            return super.openInputStream();
        }
    }
}
