package com.belravan.ext.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream that applies Base64 encoding to output data before
 * writing it to an underlying output stream.
 *
 * @see java.io.OutputStream
 */
public class Base64OutputStream extends OutputStream
{
    /** The Base64 alphabet. */
    private static final byte[] ALPHABET;

    /**
     * Each entry maps a 6-bit value 0..63 to its output character, so the table must hold exactly
     * these 64 characters in this order.
     */
    static
    {
        final String ALPHA_TABLE =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
            "abcdefghijklmnopqrstuvwxyz" +
            "0123456789+/";
        ALPHABET = ALPHA_TABLE.getBytes();
    }

    /** The output stream receiving the encoded data. */
    private OutputStream out;

    /** The first pending input byte, or -1 if no input is pending. */
    private int pending1 = -1;

    /** If pending1 >= 0, this is a second pending input byte, or -1. */
    private int pending2 = -1;

    /**
     * An array for storing encoded output.  This is reused as often as
     * possible to minimize allocation costs.
     */
    private byte[] encoded = new byte[4];

    /**
     * Constructs a Base64OutputStream that will apply Base64 encoding
     * to its data before writing it to the specified output stream.
     *
     * @param out a stream receiving the encoded output data.
     *
     * @exception NullPointerException out is null.
     */
    public Base64OutputStream(OutputStream out)
    {
        if (out == null)
        {
            throw new NullPointerException();
        }

        this.out = out;
    }

    /**
     * Writes one octet to the underlying output stream.
     * If sufficient octets have been processed, then a 4 octet encoded
     * block may be written to the underlying output stream.
     *
     * @param b the data octet (represented as an integer) to be written.
     *
     * @exception IOException if an I/O occurred.
     */
    public void write(int b)
        throws IOException
    {
        // pending2 counts only while pending1 is set, so the bytes of a three-byte group always
        // arrive first, second, third.
        if (pending1 < 0)
        {
            // b is the first octet we have seen.
            pending1 = b & 0xFF;
            pending2 = -1;
        }
        else if (pending2 < 0)
        {
            // b is the second octet we have seen.
            pending2 = b & 0xFF;
        }
        else
        {
            // b is the third octet we have seen.
            write(pending1, pending2, b);
            // Emptying both fields makes the following write start a new three-byte group.
            pending1 = -1;
            pending2 = -1;
        }
    }

    /**
     * Writes an encoded block based on three octets of input data.
     *
     * @param b1 the first octet of input data.
     * @param b2 the second octet of input data.
     * @param b3 the third octet of input data.
     *
     * @exception IOException if an I/O occurred.
     */
    private void write(int b1, int b2, int b3)
        throws IOException
    {
        // Three input bytes become four 6-bit indexes. Example: "Man" (0x4D 0x61 0x6E) splits into
        // 010011 010110 000101 101110, which is 19, 22, 5, 46 and gives "TWFu". The third byte
        // arrives unmasked, but these masks use only its low 8 bits.
        encoded[0] = ALPHABET[(b1 >>> 2) & 0x3F];
        encoded[1] = ALPHABET[(b1 & 3) << 4 | ((b2 >>> 4) & 0xF)];
        encoded[2] = ALPHABET[(b2 & 0xF) << 2 | ((b3 >>> 6) & 3)];
        encoded[3] = ALPHABET[b3 & 0x3F];

        out.write(encoded);
    }

    /**
     * Writes <code>length</code> octets from <code>buffer</code>, starting
     * at <code>offset</code>.  The octets are passed one at a time to
     * {@link #write(int)}.
     */
    public void write(byte[] buffer, int offset, int length)
        throws IOException
    {
        if (buffer == null)
        {
            throw new NullPointerException();
        }

        // offset + length < 0 catches int overflow, which would otherwise get past the last test.
        if ((offset < 0) ||
            (buffer.length < offset) ||
            (length < 0) ||
            (offset + length < 0) ||
            (buffer.length < offset + length))
        {
            throw new IndexOutOfBoundsException();
        }

        if (length == 0)
        {
            return;
        }

        // Each byte goes through write(int), so a group can span calls: two bytes here and one in
        // the next call still form one block.
        for (int i = length; --i >= 0; )
        {
            write(buffer[offset++]);
        }
    }

    /**
     * Writes any remaining pending data to the underlying output stream,
     * then flushes the underlying output stream.  The written encoded data
     * is padded with '=' if necessary.
     *
     * @exception IOException if an I/O occurred.
     */
    public void flush()
        throws IOException
    {
        // Flushing with one or two bytes pending closes the group with padding. Later writes start
        // a fresh group, so a flush in mid-stream yields concatenated padded blocks.
        if (pending1 >= 0)
        {
            // One or more octets of pending data must be written.  Encapsulate
            //   it into a 4 octet encoded block, pad the encoded block, and
            //   output it.

            // The first pending octet gives the first output character.
            encoded[0] = ALPHABET[(pending1 >>> 2) & 0x3F];

            if (pending2 >= 0)
            {
                // There are two pending octets, so the encoded block has
                //   three data characters -- the fourth is padding.
                encoded[1] = ALPHABET[(pending1 & 3) << 4 | ((pending2 >>> 4) & 0x0F)];
                // Example: "Ma" gives 19, 22, 4, which is "TWE=".
                encoded[2] = ALPHABET[(pending2 & 0x0F) << 2];
            }
            else
            {
                // There was only one pending octet, so two pad octets should
                //   be added.
                encoded[1] = ALPHABET[(pending1 & 3) << 4];
                // Example: "M" gives 19, 16, which is "TQ==".
                encoded[2] = '=';
            }

            // In either case, the fourth octet is padding.
            encoded[3] = '=';

            out.write(encoded);

            pending1 = -1;
            pending2 = -1;
        }

        out.flush();
    }

    /**
     * Closes this output stream and releases any system resources
     * associated with the stream.  This method should be called to ensure
     * that all encoded data has been written to the underlying output
     * stream.  Calls this output stream's <code>flush()</code> method
     * then closes the underlying output stream.
     *
     * @exception IOException if an I/O occurred.
     *
     * @see #flush()
     */
    public void close()
        throws IOException
    {
        // The flush comes first so pending bytes and padding reach the underlying stream before it
        // closes.
        flush();
        out.close();
    }
}
