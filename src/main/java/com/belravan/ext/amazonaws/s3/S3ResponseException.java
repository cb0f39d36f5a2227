/*
 * Exception for an error status with no XML error body, keeping the status code and a copy of the
 * response headers.
 */
package com.belravan.ext.amazonaws.s3;

import com.belravan.ext.util.CaseInsensitiveHashtable;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Raised when the response code indicates an error and the response carries no XML error content.
 */
public class S3ResponseException extends S3Exception
{
    private int responseCode;
    private Hashtable headers;

    S3ResponseException(int responseCode, Hashtable headers) throws IOException
    {
        this.responseCode = responseCode;
        // The entries are copied into a new case-insensitive table, so when S3Client clears and
        // refills its lastResponseHeaders on a later call, the headers kept by this exception stay
        // unchanged.
        this.headers = new CaseInsensitiveHashtable();
        for (Enumeration keys = headers.keys(); keys.hasMoreElements();)
        {
            Object key = keys.nextElement();
            this.headers.put(key, headers.get(key));
        }
    }

    public String toString()
    {
        return "S3ResponseException[responseCode="+ responseCode +
               ", headers="+ headers +
               "]";
    }
}
