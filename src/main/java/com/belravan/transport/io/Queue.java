package com.belravan.transport.io;

/**
 * Simple queue interface. 
 * 
 *
 */
public abstract class Queue {

    /**
     * Add a new object to the queue
     * 
     * @param data - the object to be added to the queue
     * @return a status code of the add operation
     */
    public abstract int add(Object data);
    
    /**
     * Flushes queued data; each subclass defines the returned status.
     */
    public abstract int clean();
}
