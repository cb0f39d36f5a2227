package com.belravan.ext.util.logging;

/**
 * Logging levels are plain ints; a record passes a level when its own is at least as high.
 */
public final class Level
{
    public static final int ALL = Integer.MIN_VALUE;
    public static final int FINER = 400;
    public static final int INFO = 800;
    public static final int WARN = 900;
    public static final int ERROR = 1000;
    public static final int OFF = Integer.MAX_VALUE;

    /**
     * Returns the name of a level, or its number when it has no name.
     */
    public static String toString(int level)
    {
        switch (level)
        {
        case ALL:
            return "ALL";
        case FINER:
            return "FINER";
        case INFO:
            return "INFO";
        case WARN:
            return "WARN";
        case ERROR:
            return "ERROR";
        case OFF:
            return "OFF";
        default:
            return Integer.toString(level);
        }
    }
}
