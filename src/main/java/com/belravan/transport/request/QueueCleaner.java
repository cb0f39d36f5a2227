package com.belravan.transport.request;

import com.belravan.transport.io.Queue;
import com.belravan.transport.system.BackgroundThread;

/**
 * A background thread that cleans a queue.
 *
 *
 */
public class QueueCleaner extends BackgroundThread {

    private Queue queue;
    private CleanListener listener;
    private boolean retry;
    private long minIdleTime;
    
    public QueueCleaner(Queue queue, CleanListener listener, boolean retry,
        long minIdleTime) {
        this.queue = queue;
        this.listener = listener;
        this.retry = retry;
        this.minIdleTime = minIdleTime;
    }
    
    protected long getMinIdleTime() {
        return minIdleTime;
    }
    
    protected int execute() {
        // A declined clean also ends the cleaner, so onCleaned lets a later request start another.
        if (!listener.onPreClean()) {
            listener.onCleaned();
            return -2;
        }

        int result = queue.clean();

        // If all the data was not downloaded and we should retry then retry.
        if (result != 1
            && retry) {
            // Each retry waits another full idle period before cleaning again.
            start();
        } else {
            listener.onCleaned();
        }

        return result;
    }
}
