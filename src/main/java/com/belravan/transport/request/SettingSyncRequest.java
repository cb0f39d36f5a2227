package com.belravan.transport.request;

import com.belravan.penlet.Penlet;
import com.belravan.transport.net.SettingSyncer;

/**
 * A request to sync the system settings. Performing the request starts
 * a SettingSyncer for the penlet.
 *
 *
 */
public class SettingSyncRequest extends RequestHandler {

    private SettingSyncer syncer;

    public SettingSyncRequest(Penlet penlet) {
        syncer = new SettingSyncer(penlet);
    }

    /**
     * Returns 1 once the syncer has been started, not once syncing has finished.
     */
    public int performRequest() {
        syncer.start();
        return 1;
    }
}
