/*
 * Abstract base for sync errors; it passes the message straight to Exception.
 */
package com.belravan.transport.net.exceptions;

public abstract class SyncException extends Exception {
    public SyncException(String msg) {
        super(msg);
    }
}
