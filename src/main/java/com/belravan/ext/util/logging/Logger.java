package com.belravan.ext.util.logging;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A named logger. Records at or above its level go to each of its handlers.
 */
public class Logger
{
    /** One logger per name. */
    private static final Hashtable loggers = new Hashtable();

    private String name;
    private int level = Level.INFO;
    private Vector handlers = new Vector();

    private Logger(String name)
    {
        this.name = name;
    }

    /**
     * Returns the logger of that name, creating it on first use.
     */
    public static synchronized Logger getLogger(String name)
    {
        Logger logger = (Logger) loggers.get(name);
        if (logger == null)
        {
            logger = new Logger(name);
            loggers.put(name, logger);
        }
        return logger;
    }

    public synchronized void setLevel(int level)
    {
        this.level = level;
    }

    public synchronized int getLevel()
    {
        return level;
    }

    public synchronized boolean isLoggable(int level)
    {
        return level >= this.level;
    }

    public synchronized void addHandler(Handler handler)
    {
        handlers.addElement(handler);
    }

    public synchronized void removeHandler(Handler handler)
    {
        handlers.removeElement(handler);
    }

    public synchronized Handler[] getHandlers()
    {
        Handler[] result = new Handler[handlers.size()];
        handlers.copyInto(result);
        return result;
    }

    public void finer(String msg)
    {
        log(Level.FINER, null, null, msg);
    }

    public void info(String msg)
    {
        log(Level.INFO, null, null, msg);
    }

    /**
     * Logs a message with the class and method it comes from.
     */
    public synchronized void log(int level, String sourceClass, String sourceMethod, String msg)
    {
        if (!isLoggable(level))
        {
            return;
        }

        LogRecord record = new LogRecord(level, name, sourceClass, sourceMethod, msg);
        for (int i = 0; i < handlers.size(); i++)
        {
            ((Handler) handlers.elementAt(i)).publish(record);
        }
    }
}
