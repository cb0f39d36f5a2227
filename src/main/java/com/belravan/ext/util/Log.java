package com.belravan.ext.util;

import com.belravan.ext.util.logging.Formatter;
import com.belravan.ext.util.logging.Handler;
import com.belravan.ext.util.logging.Level;
import com.belravan.ext.util.logging.LogRecord;
import com.belravan.ext.util.logging.Logger;
import com.belravan.ext.util.logging.StreamHandler;

import java.io.OutputStream;

/**
 * Wraps a logger to make it even more useful.  Specifically, this
 * Log class enables the logging level to be changed on the fly,
 * and the logger's present level can be queried as well.
 */
public final class Log
{
    /** Whether this Log will actually do anything. */
    private static boolean doLog;

    /** The logger to which all logging calls are delegated. */
    private static Logger logger;

    /**
     * Initializes or reinitializes logging.
     *
     * @param name the name of the new logger.
     * @param out the output stream used for all logging.
     */
    private static synchronized void init(String name, OutputStream out)
    {
        // Gives getLogger a non-null name, since setLogger(null) passes null here.
        if (name == null)
        {
            name = "";
        }

        // Every public method locks the Log class, so replacing logger here cannot overlap a
        // logging call.
        logger = Logger.getLogger(name);

        // The level starts at the lowest int and setLevel may raise it later. Each init discards
        // any level set before it.
        logger.setLevel(Integer.MIN_VALUE);

        // Remove all active handlers.
        Handler[] handlers = logger.getHandlers();

        // Removes the handlers left by an earlier init, so repeated setLogger calls do not also
        // send records to old streams.
        for (int i = handlers.length; --i >= 0; )
        {
            logger.removeHandler(handlers[i]);
        }

        if (out != null)
        {
            // Add a StreamHandler using the given output stream.
            Handler handler =
                new StreamHandler(out, new PenletLogFormatter());
            // The handler also takes the lowest level, so within this class only the logger's
            // level filters records.
            handler.setLevel(Integer.MIN_VALUE);
            logger.addHandler(handler);

            // Logging is on only when a stream was given. With a null stream the logger keeps no
            // handlers and every call below returns at once.
            doLog = true;
        }
        else
        {
            doLog = false;
        }
    }

    /**
     * Sets the logger to use.  If no logger is indicated
     * (i.e., <code>setLogger(null)</code> is invoked), then
     * all logging calls are ignored.
     *
     * @param log the logger containing the logging information.
     */
    public static synchronized void setLogger(com.belravan.penlet.Logger log)
    {
        // A null logger turns all logging off.
        if (log == null)
        {
            init(null, null);
        }
        else
        {
            init(log.getName(), log.getOutputStream());
        }
    }

    /**
     * Sets the logger's level.
     *
     * @param level the new level to set.
     */
    public static synchronized void setLevel(int level)
    {
        // This is ignored while logging is off, and the next init resets the level, so set the
        // level after setLogger.
        if (doLog)
        {
            logger.setLevel(level);
        }
    }

    /**
     * Returns the present logging level.
     *
     * @return the logger's logging level.
     */
    public static synchronized int getLevel()
    {
        if (doLog)
        {
            return logger.getLevel();
        }
        else
        {
            // Reported whenever logging is off, whatever level was asked for earlier.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Returns whether this logger supports logging calls of the
     * specified level.
     *
     * @param level a logging level.
     *
     * @return <code>true</code> if and only if logging calls
     * of the indicated level will be honored.
     */
    public static synchronized boolean isLoggable(int level)
    {
        // Short-circuits before touching logger, which stays null until the first init.
        return doLog && logger.isLoggable(level);
    }

    /**
     * Logs a debug message (i.e. a FINER level message).
     *
     * @param msg the message.
     */
    public static synchronized void debug(String msg)
    {
        if (doLog)
        {
            logger.finer(msg);
        }
    }

    /**
     * Logs an informational message (i.e. an INFO level message).
     *
     * @param msg the informational message.
     */
    public static synchronized void info(String msg)
    {
        if (doLog)
        {
            logger.info(msg);
        }
    }

    /**
     * Logs an informational message at the INFO level.
     *
     * @param sourceClass the class logging the message.
     * @param sourceMethod the method logging the message.
     * @param msg the informational message.
     */
    public static synchronized void info(
            String sourceClass, String sourceMethod, String msg)
    {
        if (doLog)
        {
            logger.log(Level.INFO, sourceClass, sourceMethod, msg);
        }
    }

    /**
     * Logs a warning message at the WARN level.
     *
     * @param sourceClass the class logging the message.
     * @param sourceMethod the method logging the message.
     * @param msg the warning message.
     */
    public static synchronized void warn(
            String sourceClass, String sourceMethod, String msg)
    {
        if (doLog)
        {
            logger.log(Level.WARN, sourceClass, sourceMethod, msg);
        }
    }

    /**
     * Logs an error message at the ERROR level.
     *
     * @param sourceClass the class logging the message.
     * @param sourceMethod the method logging the message.
     * @param msg the error message.
     */
    public static synchronized void error(
        String sourceClass, String sourceMethod, String msg)
    {
        if (doLog)
        {
            logger.log(Level.ERROR, sourceClass, sourceMethod, msg);
        }
    }

    /**
     * An internal class that formats LogRecords in an ANSI color-coded
     * format.
     */
    public static final class PenletLogFormatter extends Formatter
    {
        /** The line separator. */
        private static final String LINE_SEPARATOR;

        /** The ANSI end-color escape sequence. */
        private static final String END_COLOR = "\033[0m";

        /** Light magenta color escape sequence. */
        private static final String L_MAGENTA = "\033[1;35m";

        /** Light blue color escape sequence. */
        private static final String L_BLUE = "\033[1;34m";

        /** Light cyan color escape sequence. */
        private static final String L_CYAN = "\033[1;36m";

        /** Light green color escape sequence. */
        private static final String L_GREEN = "\033[1;32m";

        /** Yellow color escape sequence. */
        private static final String YELLOW = "\033[1;33m";

        /** Light gray color escape sequence. */
        private static final String L_GRAY = "\033[1;37m";

        /** Light red color escape sequence. */
        private static final String L_RED = "\033[1;31m";

        /** Magenta color escape sequence. */
        private static final String MAGENTA = "\033[0;35m";

        /** Blue color escape sequence. */
        private static final String BLUE = "\033[0;34m";

        /** Green color escape sequence. */
        private static final String GREEN = "\033[0;32m";

        /** Brown color escape sequence. */
        private static final String BROWN = "\033[0;33m";

        /** Gray color escape sequence. */
        private static final String GRAY = "\033[0;37m";

        /** Red color escape sequence. */
        private static final String RED = "\033[0;31m";

        static
        {
            // Get the line separator from the system properties.
            String sep = System.getProperty("line.separator");

            // A missing property falls back to "\n".
            if (sep == null)
            {
                // The line separator is not present.  Use a generic one.
                sep = "\n";
            }

            LINE_SEPARATOR = sep;
        }

        /**
         * Formats the given log record.
         */
        public String format(LogRecord rec)
        {
            StringBuffer msg = new StringBuffer();

            // Layout, each part in its own color: "[name] LEVEL:Class.method: message", then the
            // color reset and the line separator. Parts whose fields are null are left out.
            if (rec.getLoggerName() != null)
            {
                msg.append(L_CYAN)
                   .append('[').append(rec.getLoggerName()).append("] ");
            }

            int level = rec.getLevel();
            String color = getLevelColor(level);
            msg.append(color).append(levelToString(level));

            if (rec.getSourceClassName() != null)
            {
                msg.append(':').append(getSourceColor(level))
                   .append(rec.getSourceClassName());
                if (rec.getSourceMethodName() != null)
                {
                    msg.append('.').append(rec.getSourceMethodName());
                }
            }
            else if (rec.getSourceMethodName() != null)
            {
                // Without a class name, the method name follows the colon directly.
                msg.append(':').append(getSourceColor(level))
                   .append(rec.getSourceMethodName());
            }

            if (rec.getMessage() != null)
            {
                // Switches back to the level color, because the source part used a different one.
                msg.append(color).append(": ").append(rec.getMessage());
            }

            // The reset comes before the separator so the color does not carry onto the next line.
            msg.append(END_COLOR).append(LINE_SEPARATOR);

            Throwable t = rec.getThrown();

            // printStackTrace() writes to standard error, not into the returned string, so the
            // trace never reaches the handler's stream.
            if (t != null)
            {
                // Generate a stack trace.
                rec.getThrown().printStackTrace();
            }

            return msg.toString();
        }

        /**
         * Returns a logrecord level as a string.
         *
         * @param level the log level.
         *
         * @return the log level as a string.
         */
        private static String levelToString(int level)
        {
            // Only these exact values get short labels. Any other level, even one inside a color
            // band, goes to Level.toString.
            switch (level)
            {
            case Level.FINER:
                return "DEBUG";
            case Level.INFO:
                return "INFO";
            case Level.WARN:
                return "WARN";
            case Level.ERROR:
                return "ERROR";
            default:
                return Level.toString(level);
            }
        }

        /**
         * Returns the appropriate color code for the log level.
         *
         * @param level the log level.
         *
         * @return the appropriate color for the level.
         */
        private static String getLevelColor(int level)
        {
            // Bands are: below 400 gray, 400-699 magenta, 700-799 blue, 800-899 green, 900-999
            // yellow, 1000 and up red. Example: 850 is green. getSourceColor uses the same bands,
            // so keep the two in step.
            if (level < 400)
            {
                // Light gray
                return L_GRAY;
            }
            else if (level < 700)
            {
                return L_MAGENTA;
            }
            else if (level < 800)
            {
                return L_BLUE;
            }
            else if (level < 900)
            {
                return L_GREEN;
            }
            else if (level < 1000)
            {
                return YELLOW;
            }
            else
            {
                return L_RED;
            }
        }

        /**
         * Returns the color used to print source information for a given
         * log level.
         *
         * @param level the log level.
         *
         * @return the appropriate color for the level.
         */
        private static String getSourceColor(int level)
        {
            // Same bands as getLevelColor, in the non-bold colors.
            if (level < 400)
            {
                // Gray
                return GRAY;
            }
            else if (level < 700)
            {
                return MAGENTA;
            }
            else if (level < 800)
            {
                return BLUE;
            }
            else if (level < 900)
            {
                return GREEN;
            }
            else if (level < 1000)
            {
                return BROWN;
            }
            else
            {
                return RED;
            }
        }
    }
}
