/*
 * Records where a finished multipart upload landed: its location, bucket, key and ETag, each
 * filled by its own setter and null until then.
 */
package com.belravan.ext.amazonaws.s3.model;

/**
 * The object made by a CompleteMultipartUpload request.
 */
public class MultipartUploadResult
{
    private String location;
    private String bucket;
    private String key;
    private String eTag;

    public void setLocation(String val)
    {
        location = val;
    }

    public void setBucket(String val)
    {
        bucket = val;
    }

    public void setKey(String val)
    {
        key = val;
    }

    public void setETag(String val)
    {
        eTag = val;
    }
}
