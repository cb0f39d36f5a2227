package com.belravan.transport.net;

/**
 * Hears how each send of a CloudService ended, before the send returns.
 */
public interface CloudServiceListener {

    public void onSentMessage();

    public void onSentMessageError(Throwable error);

    public void onSentData(String path);

    public void onSentDataError(String path, Throwable error);
}
