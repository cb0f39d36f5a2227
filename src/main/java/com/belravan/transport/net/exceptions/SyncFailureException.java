package com.belravan.transport.net.exceptions;

/**
 * Exception thrown when the sync request failed.
 * 
 * 
 *
 */
public class SyncFailureException extends SyncException {
    
    /**
     * Carries only a message; unlike InvalidSyncResponseException, it reports a failed request
     * rather than a malformed response.
     */
    public SyncFailureException(String msg) {
        super(msg);
    }
}
