package com.belravan.ext.util.logging;

/**
 * One logging call: its level, message, source and the logger that took it.
 */
public class LogRecord
{
    private int level;
    private String loggerName;
    private String sourceClassName;
    private String sourceMethodName;
    private String message;

    public LogRecord(int level, String loggerName, String sourceClassName,
            String sourceMethodName, String message)
    {
        this.level = level;
        this.loggerName = loggerName;
        this.sourceClassName = sourceClassName;
        this.sourceMethodName = sourceMethodName;
        this.message = message;
    }

    public int getLevel()
    {
        return level;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public String getSourceClassName()
    {
        return sourceClassName;
    }

    public String getSourceMethodName()
    {
        return sourceMethodName;
    }

    public String getMessage()
    {
        return message;
    }

    /**
     * The throwable logged with this record; Logger's calls carry none, so it is null.
     */
    public Throwable getThrown()
    {
        return null;
    }
}
