package com.belravan.ext.util.logging;

/**
 * Turns a record into the text a handler writes.
 */
public abstract class Formatter
{
    public abstract String format(LogRecord record);
}
