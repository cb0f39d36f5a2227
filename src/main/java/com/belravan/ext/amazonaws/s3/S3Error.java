/*
 * Plain holder for the five text fields of an S3 error document, set one by one by the error
 * parser; toString prints all five, with unset ones shown as "null".
 */
package com.belravan.ext.amazonaws.s3;

/**
 * Container for S3 returned error fields.
 */
final class S3Error
{   
    public String code;
    public String message;
    public String resource;
    public String requestId;
    public String hostId;

    public String toString()
    {
        return "S3Error[code="+ this.code +
               ", message="+ this.message +
               ", resource="+ this.resource +
               ", requestId="+ this.requestId +
               ", hostId="+ this.hostId +
               "]";
    }
}
