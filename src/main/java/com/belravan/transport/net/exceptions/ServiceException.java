package com.belravan.transport.net.exceptions;

/**
 * General service error exception.
 * 
 *
 */
public class ServiceException  extends Exception {
    /**
     * A checked exception with only a message; it is not a SyncException, so sync catch blocks do
     * not catch it.
     */
    public ServiceException(String msg) {
        super(msg);
    }
}
