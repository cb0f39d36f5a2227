package com.belravan.transport.net;

import com.belravan.ext.amazonaws.auth.Credentials;
import com.belravan.transport.net.exceptions.ServiceException;

import java.io.IOException;

/**
 * Where an AmazonService sends to, and the credentials it signs with.
 */
public abstract class AmazonSettings {

    public abstract String getQueueName();

    public abstract String getS3BucketName();

    public abstract Credentials getSQSCredentials() throws IOException, ServiceException;

    public abstract Credentials getS3Credentials() throws IOException, ServiceException;
}
