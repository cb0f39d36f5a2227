package com.belravan.ext.util.logging;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each formatted record to an output stream and flushes it.
 */
public class StreamHandler extends Handler
{
    private OutputStream out;
    private Formatter formatter;

    public StreamHandler(OutputStream out, Formatter formatter)
    {
        this.out = out;
        this.formatter = formatter;
    }

    public synchronized void publish(LogRecord record)
    {
        if (!isLoggable(record))
        {
            return;
        }

        try
        {
            out.write(formatter.format(record).getBytes());
            out.flush();
        }
        catch (IOException e)
        {
            // A log stream that fails cannot report it anywhere else; the record is lost.
        }
    }
}
