/*
 * Stand-in for the pen's runtime (not part of the penlet): a timer that calls notifyNoActivity once on
 * a timer thread. The host records pen activity whenever it delivers a request.
 */
package com.belravan.util;

import java.util.Timer;
import java.util.TimerTask;

public abstract class InactivityTimer {

    private static final Timer timer = new Timer("InactivityTimer", true);

    private static long lastActivity = System.currentTimeMillis();

    /**
     * Called by the host for each use of the pen.
     */
    public static synchronized void recordActivity() {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * @return milliseconds since the last use of the pen.
     */
    public static synchronized long getIdleTime() {
        return System.currentTimeMillis() - lastActivity;
    }

    protected abstract void notifyNoActivity();

    /**
     * Calls notifyNoActivity once, delay milliseconds from now.
     */
    public void startTimer(long delay) {
        timer.schedule(new TimerTask() {
            public void run() {
                try {
                    notifyNoActivity();
                } catch (RuntimeException e) {
                    // The pen's timer outlives a failing task, so later timers still run.
                    e.printStackTrace();
                }
            }
        }, Math.max(0, delay));
    }

    /**
     * Calls notifyNoActivity once, delay milliseconds from now; since is the pen time the caller
     * counted that delay from.
     */
    public void startTimer(long since, long delay) {
        startTimer(delay);
    }
}
