package com.belravan.transport.net;

import com.belravan.configuration.SystemConfig;

/**
 * Tells whether the pen can reach its server.
 */
public class Network {

    /**
     * @return true when the system config names a server (net.lsserver).
     */
    public static boolean isReady() {
        String server = SystemConfig.getInstance().getStringValue("net.lsserver");
        return server != null && server.length() > 0;
    }
}
