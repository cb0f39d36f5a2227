/*
 * Stand-in for the pen's runtime (not part of the penlet): the interface through which the pen hands a
 * penlet the requests of other penlets.
 */
package com.belravan.event;

public interface RequestListener {

    /**
     * @return the reply to the request, or null.
     */
    public byte[] onRequest(byte[] data);
}
