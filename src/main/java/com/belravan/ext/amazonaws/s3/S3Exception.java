/*
 * Checked base type for the S3 exceptions, with an optional message.
 */
package com.belravan.ext.amazonaws.s3;

/**
 * Generic S3 exception.
 */
public abstract class S3Exception extends Exception
{
  public S3Exception()
  {
  }

  public S3Exception(String string)
  {
    super(string);
  }
}
