package com.belravan.transport.net;

import java.io.InputStream;

/**
 * Sends messages to a queue and data to a store in the cloud. Each returns true when the send
 * succeeded.
 */
public interface CloudService {

    public boolean sendMessage(Object message);

    public boolean sendData(String path, InputStream data);
}
