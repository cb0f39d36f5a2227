package com.belravan.ext.io;

import java.io.Writer;

/**
 * A character stream writer that collects its output in a string buffer.
 */
public class StringWriter extends Writer
{
    /**
     * A <code>StringBuffer</code> for storing the string data being
     * written.
     */
    private StringBuffer buf;

    /**
     * Constructs an empty <code>StringWriter</code>.
     */
    public StringWriter()
    {
      this.buf = new StringBuffer();

      // Writer methods that synchronize on lock now share the buffer's monitor.
      lock = buf;
    }

    /**
     * Writes one character to this writer.
     *
     * @param c the character that is to be written; only its low
     * 16 bits are used.
     */
    public void write(int c)
    {
      // Only the low 16 bits survive the cast, so 0x10041 is written as 'A'.
      buf.append((char)c);
    }

    /**
     * Writes <code>len</code> characters from the character array
     * starting at <code>off</code>.
     *
     * @param cbuf the array to copy characters from.
     * @param off the character position at which to start copying.
     * @param len the number of characters to be copied.
     *
     * @exception ArrayIndexOutOfBoundsException if <code>len</code> is
     * not zero and the range given by <code>off</code> and <code>len</code>
     * does not lie within <code>cbuf</code>.
     * @exception NullPointerException if <code>cbuf</code> is
     * <code>null</code>.
     */
    public void write(char cbuf[], int off, int len)
    {
        if (len == 0)
        {
            return;
        }

        // Touch both ends of the range so that bad arguments throw.
        int probe = cbuf[off] + cbuf[len - 1] + cbuf[off + len - 1];

        // Appends exactly len characters starting at off. The probe above has already rejected a
        // range outside cbuf.
        buf.append(cbuf, off, len);
    }

    /**
     * Writes <code>string</code> to this writer.
     *
     * @param string the string to be written.  If <code>string</code>
     * is <code>null</code>, the text "null" is written.
     */
    public void write(String string)
    {
        buf.append(string);
    }

    /**
     * Writes <code>len</code> characters from the string starting at
     * <code>off</code>.
     *
     * @param string the string containing the characters to be written.
     * @param off the character position at which to start copying.
     * @param len the number of characters to be copied.
     *
     * @exception StringIndexOutOfBoundsException if the range given by
     * <code>off</code> and <code>len</code> does not lie within
     * <code>string</code>.
     * @exception NullPointerException if <code>string</code> is
     * <code>null</code>.
     */
    public void write(String string, int off, int len)
    {
        // substring throws for a range outside string. A zero len appends nothing.
        buf.append(string.substring(off, off + len));
    }

    /**
     * Returns the characters written to this writer since its
     * construction.
     *
     * @return a string containing all characters written to this
     * writer since construction.
     */
    public String toString()
    {
      // This returns a snapshot, and later writes do not change it.
      return buf.toString();
    }

    /**
     * Flushes this writer.  In this implementation, this method does
     * nothing.
     */
    public void flush()
    {
    }

    /**
     * Closes this writer.  In this implementation, this method does
     * nothing.
     */
    public void close()
    {
    }
}
