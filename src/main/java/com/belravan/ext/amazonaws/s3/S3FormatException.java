package com.belravan.ext.amazonaws.s3;

/**
 * Raised when S3 responses do not match expectations.
 */
public class S3FormatException extends S3Exception
{
  public S3FormatException()
  {
  }

  /**
   * The message describes the mismatch, e.g. "Expecting XML content" or "Bad XML: ...".
   */
  public S3FormatException(String string)
  {
    super(string);
  }
}
