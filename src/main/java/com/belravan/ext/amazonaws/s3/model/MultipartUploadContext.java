/*
 * Records the bucket, key and upload id of one started multipart upload, each set separately and
 * null until its setter runs.
 */
package com.belravan.ext.amazonaws.s3.model;

/**
 * The upload started by an InitiateMultipartUpload request.
 */
public class MultipartUploadContext
{
    private String bucket;
    private String key;
    private String uploadId;

    public void setBucket(String val)
    {
        bucket = val;
    }

    public void setKey(String val)
    {
        key = val;
    }

    public void setUploadId(String val)
    {
        uploadId = val;
    }
}
