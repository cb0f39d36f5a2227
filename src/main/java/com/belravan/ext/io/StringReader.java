package com.belravan.ext.io;

import java.io.IOException;
import java.io.Reader;

/**
 * A character stream reader reads from a string.
 */
public class StringReader extends Reader
{
    /** The source of the string's data. */
    private String source;

    /**
     * The current character position in the string
     * (an index into <code>source</code>).
     */
    private int pos;

    /** The maximum number of characters supported by this reader. */
    private int end;

    /**
     * The character position to which the reader returns
     * when <code>reset</code> is invoked.
     */
    private int mark;

    /**
     * Constructs a new <code>StringReader</code> from a string.
     *
     * @param s the string from whence characters are to be read.
     *
     * @exception NullPointerException if <code>s</code> is
     * <code>null</code>.
     */
    public StringReader(String s)
    {
        // s.length() below throws the documented NullPointerException for a null s.
        source = s;
        pos = 0;
        // end is fixed here. A String cannot change, so it stays correct.
        end = s.length();
        mark = 0;
    }

    /**
     * Throws an {@link IOException} if this reader has been closed
     * (i.e. the <code>close()</code> method has been called at least once).
     */
    private void checkClosed()
        throws IOException
    {
        // A null source is the only marker of a closed reader, and only close() sets it.
        if (source == null)
        {
            throw new IOException("Closed");
        }
    }

    /**
     * Reads up to <code>len</code> characters from the string
     * and stores them in the specified character array.
     *
     * @param cbuf the character array in which characters should be read.
     * @param off the offset within <code>cbuf</code> where the characters
     * should be stored.
     * @param len the number of characters to be read.
     *
     * @returns the number of characters read, or <code>-1</code> if
     * the end of the present string has been reached.
     *
     * @exception IOException if this reader is closed.
     * @exception ArrayIndexOutOfBoundsException if <code>len</code> is
     * zero or the range given by <code>off</code> and <code>len</code>
     * does not lie within <code>cbuf</code>.
     * @exception NullPointerException if <code>cbuf</code> is
     * <code>null</code>.
     */
    public int read(char cbuf[], int off, int len)
        throws IOException
    {
        synchronized (lock)
        {
            checkClosed();

            // Touch both ends of the range so that bad arguments throw.
            int probe = cbuf[off] + cbuf[len - 1] + cbuf[off + len - 1];

            // The argument probe runs before this test, so a bad range or a zero len throws even
            // at the end of the string.
            if (pos >= end)
            {
                // No more characters are available on this reader.
                return -1;
            }

            // Example: with end 10, pos 7 and len 5, the read copies 3 characters and returns 3.
            if (pos + len > end)
            {
                // Not enough characters are here for a full read.  Truncate
                //   the read.
                len = end - pos;
            }

            if (len <= 0)
            {
                return 0;
            }

            // Copy the characters in.
            source.getChars(pos, pos + len, cbuf, off);

            // pos never passes end, because len was cut to end - pos above.
            pos += len;
        }

        return len;
    }

    /**
     * Reads a single character.
     *
     * @returns the character read, or <code>-1</code> if the end of
     * the string has been reached.
     *
     * @exception IOException if this reader is closed.
     */
    public int read()
        throws IOException
    {
        synchronized (lock)
        {
            checkClosed();

            if (pos >= end)
            {
                return -1;
            }

            // The character is returned first and pos advances after. Data values are 0..65535, so
            // they never collide with -1.
            return source.charAt(pos++);
        }
    }

    /**
     * Skips the next <code>skip</code> characters in the string.
     *
     * @param skip the number of characters to be skipped.
     *
     * @returns the number of characters skipped.
     *
     * @exception IOException if this reader is closed.
     * @exception IllegalArgumentException if <code>skip</code> is
     * negative.
     */
    public long skip(long skip)
        throws IOException
    {
        // This is tested before the lock and the closed check, so a negative skip throws
        // IllegalArgumentException even on a closed reader.
        if (skip < 0)
        {
            throw new IllegalArgumentException(
                "Skip is negative: " + skip);
        }

        synchronized (lock)
        {
            checkClosed();

            // pos + skip is computed as a long. Example: with end 10, pos 8 and skip 5, 2
            // characters are skipped.
            if (pos + skip > end)
            {
                // The string has fewer remaining characters than requested,
                //   so the skip is truncated.
                skip = end - pos;
            }

            if (skip <= 0)
            {
                return 0;
            }

            // skip is at most end - pos here, so the implicit narrowing to int in += loses
            // nothing.
            pos += skip;
        }

        return skip;
    }

    /**
     * Indicates that this reader is ready to be read.
     *
     * @returns <code>true</code>.
     *
     * @exception IOException if this reader is closed.
     */
    public boolean ready()
        throws IOException
    {
        synchronized (lock)
        {
            checkClosed();
        }

        // While the reader is open this is true even at the end of the string, since a read here
        // never blocks.
        return true;
    }

    /**
     * Indicates that this reader supports the <code>mark()</code> and
     * <code>reset()</code> functionality.
     *
     * @returns <code>true</code>.
     */
    public boolean markSupported()
    {
        return true;
    }

    /**
     * Saves the present position of this reader.  <code>readAheadLimit</code>
     * is ignored.
     *
     * @param readAheadLimit ignored.
     *
     * @exception IOException if this reader is closed.
     */
    public void mark(int readAheadLimit)
        throws IOException
    {
        synchronized (lock)
        {
            checkClosed();

            // The limit is ignored, so the mark stays valid however far the reader moves.
            mark = pos;
        }
    }

    /**
     * Rewinds back to this reader's saved position.  By default, this
     * reader's start position is the saved position.
     *
     * @exception IOException if this reader is closed.
     *
     * @see #mark(int)
     */
    public synchronized void reset()
        throws IOException
    {
        // Reader's no-argument constructor makes lock this object, so both monitors here are the
        // same one.
        synchronized (lock)
        {
            checkClosed();

            pos = mark;
        }
    }

    /**
     * Closes this reader.  This clears the reader's reference to the
     * source string, and subsequent read/skip/ready/mark/reset methods
     * will throw an IOException.
     */
    public synchronized void close()
        throws IOException
    {
        // This takes no lock and checks no state, so closing twice does not throw.
        source = null;
    }
}
