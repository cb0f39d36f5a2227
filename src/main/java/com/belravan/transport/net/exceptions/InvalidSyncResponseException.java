package com.belravan.transport.net.exceptions;

/**
 * Thrown when the sync response does not have the correct format.
 * 
 *
 */
public class InvalidSyncResponseException extends SyncException {

    /**
     * Carries only a message; catching SyncException handles this and SyncFailureException
     * together.
     */
    public InvalidSyncResponseException(String msg) {
        super(msg);
    }
}
