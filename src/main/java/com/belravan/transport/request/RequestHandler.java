package com.belravan.transport.request;

/**
 * The abstract class which all request types should extend.  The perform
 * request method should be the entry point for performing the request.
 *
 *
 */
public abstract class RequestHandler {
    
    /**
     * Returns a status code; every subclass shown here returns 1 when it succeeds.
     */
    public abstract int performRequest();
}
