/*
 * Exception carrying a parsed S3Error and its HTTP status code; getMessage gives the error's
 * Message text, and toString adds every field plus the code.
 */
package com.belravan.ext.amazonaws.s3;

/**
 * Encapsulates an error returned by S3.
 */
public class S3ErrorException extends S3Exception
{
    private S3Error err;
    private int httpResponseCode;

    S3ErrorException(S3Error err, int httpResponseCode)
    {
        // A null error becomes an empty one, so getMessage and toString never dereference null.
        if (err == null)
            err = new S3Error();
        this.err = err;
        this.httpResponseCode = httpResponseCode;
    }

    public String getMessage()
    {
        return err.message;
    }

    public String toString()
    {
        return "S3Error[code="+ err.code +
               ", message="+ err.message +
               ", resource="+ err.resource +
               ", requestId="+ err.requestId +
               ", hostId="+ err.hostId +
               ", httpCode="+ httpResponseCode +
               "]";
    }
}
