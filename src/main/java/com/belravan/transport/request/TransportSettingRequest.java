package com.belravan.transport.request;

import com.belravan.transport.debug.Logging;

import java.io.DataInputStream;

/**
 * A TransportSettingRequest handles a new Transport setting
 * file.
 *
 *
 */
public class TransportSettingRequest extends RequestHandler
{
    private DataInputStream dis;

    public TransportSettingRequest(DataInputStream dis) {
        this.dis = dis;
    }

    /**
     * Always returns 1; the outcome of Logging.setSettings does not change the result.
     */
    public int performRequest() {
        // read settings from dis byte array
        Logging.setSettings(dis);
        
        return 1;
    }
}
