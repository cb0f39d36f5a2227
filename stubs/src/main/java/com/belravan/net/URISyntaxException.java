/*
 * Stand-in for the pen's runtime (not part of the penlet): a URI that cannot be parsed.
 */
package com.belravan.net;

public class URISyntaxException extends Exception {

    public URISyntaxException(String message) {
        super(message);
    }
}
