package com.belravan.ext.amazonaws;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Filter interface for service requests. The filter can transform the request headers, access request parameters,
 * or add to the content being transmitted.
 * <p>
 * The {@link #filter(Request)} method is called for every request type, including requests with no content.
 * The {@link #hasContent()} and {@link #sendContent} methods are additionally called when a request is sent.
 */
public interface RequestFilter
{
    /**
     * Filters the request being sent.
     * The implementation can return either the same request instance, with some/any of its properties changed;
     * or a new instance.
     */
    Request filter(Request request);

    /**
     * Returns true if the {@link #sendContent} method should be called to send content; false otherwise.
     * Any content set on the request is sent before the filter's content.
     */
    boolean hasContent();

    /**
     * Permits sending content without relying on the content stream from the request.
     */
    void sendContent(OutputStream stream) throws IOException;
}
