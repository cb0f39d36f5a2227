package com.belravan.transport.net;

import com.belravan.ext.amazonaws.s3.S3Client;
import com.belravan.ext.amazonaws.sqs.SQSClient;
import com.belravan.ext.util.Log;

import java.io.InputStream;

/**
 * Sends messages to SQS and data to S3 as the settings say. The listener hears the outcome of
 * each send before the send returns.
 */
public class AmazonService implements CloudService {

    private AmazonSettings settings;
    private CloudServiceListener listener;

    /**
     * Both callers pass false for background: each send runs in the caller's thread.
     */
    public AmazonService(AmazonSettings settings, boolean background, CloudServiceListener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Sends message.toString() to the settings' queue. Any failure, errors such as
     * OutOfMemoryError included, goes to the listener and gives false.
     */
    public boolean sendMessage(Object message) {
        try {
            new SQSClient(settings.getSQSCredentials()).sendMessage(
                    "http://queue.amazonaws.com/" + settings.getQueueName(), message.toString());
        } catch (Throwable e) {
            Log.error("AmazonService", "sendMessage", "Send error: " + e);
            listener.onSentMessageError(e);
            return false;
        }
        listener.onSentMessage();
        return true;
    }

    /**
     * Puts the rest of data into the settings' bucket, with path as the key.
     */
    public boolean sendData(String path, InputStream data) {
        try {
            new S3Client(settings.getS3Credentials()).putObject(settings.getS3BucketName(), path,
                    data, data.available(), null);
        } catch (Throwable e) {
            Log.error("AmazonService", "sendData", "Send error for '" + path + "': " + e);
            listener.onSentDataError(path, e);
            return false;
        }
        listener.onSentData(path);
        return true;
    }
}
