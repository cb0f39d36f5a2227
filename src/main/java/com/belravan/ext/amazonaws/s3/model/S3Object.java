/*
 * Holds an object's bucket, key, response headers and content stream, each filled through setters.
 */
package com.belravan.ext.amazonaws.s3.model;

import com.belravan.ext.util.CaseInsensitiveHashtable;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * An object in a bucket, with the response headers that describe it.
 */
public class S3Object
{
    private String bucketName;
    private String key;
    /**
     * Header names match without regard to case, so setting "ETag" then "etag" replaces one entry
     * instead of adding two.
     */
    private Hashtable headers = new CaseInsensitiveHashtable();
    private InputStream content;

    public void setBucketName(String val)
    {
        bucketName = val;
    }

    public void setKey(String val)
    {
        key = val;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setContent(InputStream val)
    {
        content = val;
    }
}
