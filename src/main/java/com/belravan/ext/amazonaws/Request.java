/*
 * Holds the parts of one outgoing service request: HTTP method, endpoint, resource path, headers,
 * query parameters and an optional body stream, each set and read through plain accessors. Headers
 * go into a case-insensitive table and are trimmed when set. Parameters go into a plain Hashtable.
 * The getters hand out the live tables, so changes a caller makes to them change the request
 * itself.
 */
package com.belravan.ext.amazonaws;

import com.belravan.ext.util.CaseInsensitiveHashtable;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * Generic service request.
 * <p>
 * Can include headers, parameters, and content. The content is accessed as an unspecified encoding byte stream.
 */
public class Request
{
    /**
     * Shared marker for a parameter with no value: equals is true for null and for an instance of
     * this same class, and hashCode is 0, so a reader can test val.equals(null) to tell it apart
     * from real string values.
     */
    private static final Object NULL_VALUE = new Object()
    {
        public int hashCode()
        {
            return 0;
        }

        public boolean equals(Object other)
        {
            return other == null || getClass().isInstance(other);
        }

        public String toString()
        {
            return "null";
        }
    };

    private String httpMethod;
    private String endpoint;
    private String resourcePath;

    private Hashtable headers = new CaseInsensitiveHashtable();
    private Hashtable params = new Hashtable();

    private InputStream content;


    public void setHttpMethod(String val)
    {
        httpMethod = val;
    }

    public String getHttpMethod()
    {
        return httpMethod;
    }

    public void setEndpoint(String val)
    {
        endpoint = val;
    }

    public String getEndpoint()
    {
        return endpoint;
    }

    public String getResourcePath()
    {
        return resourcePath;
    }

    public void setResourcePath(String val)
    {
        resourcePath = val;
    }

    public void setHeader(String name, String value)
    {
        // A null value fails here with NullPointerException, so a header always maps to a non-null
        // trimmed string, e.g. " abc " is stored as "abc".
        value = value.trim();
        headers.put(name, value);
    }

    /**
     * Returns the table itself, not a copy, so entries put or removed by the caller become part of
     * the request.
     */
    public Hashtable getHeaders()
    {
        return headers;
    }

    public void setParameter(String name, String value)
    {
        // Null values are registered using a placeholder object instead, since Hashtable does not accept null values
        params.put(name,  (value != null) ? value : NULL_VALUE);
    }

    /**
     * Returns the table itself; a value is either a String or the placeholder, never null.
     */
    public Hashtable getParameters()
    {
        return params;
    }

    public void setContent(InputStream val)
    {
        content = val;
    }

    public InputStream getContent()
    {
        return content;
    }
}
