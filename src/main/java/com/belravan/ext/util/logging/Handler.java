package com.belravan.ext.util.logging;

/**
 * Receives the records a logger passes on, and publishes those at or above its own level.
 */
public abstract class Handler
{
    private int level = Level.ALL;

    public void setLevel(int level)
    {
        this.level = level;
    }

    public boolean isLoggable(LogRecord record)
    {
        return record.getLevel() >= level;
    }

    public abstract void publish(LogRecord record);
}
