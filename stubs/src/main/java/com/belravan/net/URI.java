/*
 * Stand-in for the pen's runtime (not part of the penlet): a parsed URI, handed on to java.net.URI.
 */
package com.belravan.net;

public class URI {

    private java.net.URI uri;

    public URI(String text) throws URISyntaxException {
        try {
            uri = new java.net.URI(text);
        } catch (java.net.URISyntaxException e) {
            throw new URISyntaxException(e.getMessage());
        }
    }

    public String getHost() {
        return uri.getHost();
    }

    public String getPath() {
        return uri.getPath();
    }
}
