package com.belravan.transport.system;

import com.belravan.configuration.SystemConfig;
import com.belravan.util.InactivityTimer;

/**
 * BackgroundThread is a single occasion thread that 
 * will wait for *MORE THEN* a certain idle time before 
 * calling the overridden method execute.  If it is notified
 * too early it restarts its timer for the remaining idle time.
 *
 *
 */
public abstract class BackgroundThread extends InactivityTimer {
    
    public BackgroundThread() {
        super();
    }
    
    /**
     * Return the minimum idle time in ms before the thread 
     * may be run.
     *
     * @return the minimum idle time.
     */
    protected abstract long getMinIdleTime();
    
    /**
     * Override this method to tell the thread what to do.
     * If there was no inactivity after calling the thread 
     * then this will be called.
     *
     * @return the status of the action.
     */
    protected abstract int execute();
    
    /*
     * If the notification was sent before the minimum waiting time 
     * has elapsed ignore it and set a timer for the remaining waiting
     * time from the last activity.  If the idle time is more then the 
     * min idle time then call execute().
     */
    protected synchronized void notifyNoActivity() {
        long idleTime = InactivityTimer.getIdleTime();
        // The time of the last activity, which is the current internal time minus the idle time.
        long internalTime = SystemConfig.getInternalTime() - idleTime;
        
        if (idleTime < getMinIdleTime()) {
            // Restart timer for the idle time left
            startTimer(internalTime, getMinIdleTime() - idleTime);

        } else {
            // The status returned by execute is ignored here.
            execute();
        }
    }
    
    /**
     * Start the background thread with its
     * minimum idle time requirement.
     */
    public void start() {
        // Waits the full minimum idle time counted from now.
        startTimer(getMinIdleTime());
    }
}
