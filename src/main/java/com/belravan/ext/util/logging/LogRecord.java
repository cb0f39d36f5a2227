package com.belravan.ext.util.logging;

/**
 * One logging call: its level, message, source and the logger that took it.
 */
public class LogRecord
{
    private int level;
    private String message;
    private String loggerName;
    private String sourceClassName;
    private String sourceMethodName;
    private Throwable thrown;

    public LogRecord(int level, String message)
    {
        this.level = level;
        this.message = message;
    }

    public int getLevel()
    {
        return level;
    }

    public String getMessage()
    {
        return message;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public void setLoggerName(String loggerName)
    {
        this.loggerName = loggerName;
    }

    public String getSourceClassName()
    {
        return sourceClassName;
    }

    public void setSourceClassName(String sourceClassName)
    {
        this.sourceClassName = sourceClassName;
    }

    public String getSourceMethodName()
    {
        return sourceMethodName;
    }

    public void setSourceMethodName(String sourceMethodName)
    {
        this.sourceMethodName = sourceMethodName;
    }

    /**
     * The throwable logged with this record, or null.
     */
    public Throwable getThrown()
    {
        return thrown;
    }
}
