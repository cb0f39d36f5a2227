package com.belravan.ext.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A very simple implementation of a properties table.
 */
public class Properties extends Hashtable
{
    /** The hex-digit alphabet. */
    private static final char[] HEX_DIGITS;

    static
    {
        HEX_DIGITS = "0123456789abcdef".toCharArray();
    }

    /** The parent of this Properties object. */
    private Properties defaults;

    /**
     * Creates a new <code>Properties</code> with no default.
     */
    public Properties()
    {
        this(null);
    }

    /**
     * Creates a new <code>Properties</code> with the specified
     * default properties.  The defaults are not copied; they are
     * consulted by <code>getProperty()</code> when a key has no
     * String value in this object.
     *
     * @param defaults the default properties.
     */
    public Properties(Properties defaults)
    {
        // Kept by reference, so getProperty sees later changes to defaults.
        this.defaults = defaults;
    }

    /**
     * Sets a property value.
     *
     * @param key the key used to store the property value.
     * @param value the value assigned to the key.
     *
     * @return the old property value, if one exists.
     */
    public Object setProperty(String key, String value)
    {
        // Hashtable.put throws NullPointerException for a null key or value. It returns the
        // previous value, or null.
        return put(key, value);
    }

    /**
     * Gets a property value.  If the specified key does not have a
     * String property value associated with it, then this Properties'
     * defaults are checked (if they exist).  If they, too, do not
     * contain an entry for the key, then <code>null</code> is returned.
     *
     * @param key the key whose value is desired.
     *
     * @return the value associated with <code>key</code>, or
     * <code>null</code> if no value could be found.
     */
    public String getProperty(String key)
    {
      Object value = get(key);

      // A non-String value stored through put is passed over, and the defaults are asked instead.
      if (value instanceof String)
      {
          return(String)value;
      }

      return(defaults != null) ? defaults.getProperty(key) : null;
    }

    /**
     * Loads a list of properties from a stream, one byte per character.
     *
     * @param is the stream from which the key-value pairs should be
     * read.
     *
     * @exception IOException if there is an error reading from
     * the stream.
     */
    public synchronized void load(InputStream is)
        throws IOException
    {
        // Each byte from the stream becomes a char 0..255 one for one, with no charset decoding.
        parse(this, is);
    }

    /**
     * Prints a list of properties (in ISO-8859-1 encoding) to the given
     * stream.  Here is how a generated file might look:
     * <pre>
     * #header
     * #date
     * key1=value1
     * key2=value2
     * etc...
     * </pre>
     *
     * @param out the stream to print to.
     * @param header If non-<code>null</code>, then it is used as
     * the first line in the file.
     *
     * @exception IOException if writing fails.
     */
    public void store(OutputStream out, String header)
        throws IOException
    {
        // With escapeUnicode true, every key and value character outside 32..126 is escaped, so
        // that part of the output is plain ASCII. The header still writes characters 128..255 as
        // single ISO-8859-1 bytes.
        store(new OutputStreamWriter(out, "ISO-8859-1"), header, true);
    }

    /**
     * Prints a list of properties.  Here is how a generated file might
     * look:
     * <pre>
     * #header
     * #date
     * key1=value1
     * key2=value2
     * etc...
     * </pre>
     *
     * @param writer the stream to print to.
     * @param header If non-<code>null</code>, then it is used as the
     * first line in the file.
     * @param escapeUnicode whether characters in keys and values outside
     * the printable ASCII range are written as <code>\\u</code> escapes.
     *
     * @exception IOException if an I/O error occurred.
     */
    private void store(Writer writer, String header, boolean escapeUnicode)
        throws IOException
    {
        if (header != null)
        {
            // Write the header.

            final int length = header.length();
            // lastWrite marks the start of header text not yet written, so each run of ordinary
            // characters goes out as one substring.
            int lastWrite = 0;

            writer.write('#');

            for (int i = 0; i < length; ++i)
            {
                final char c = header.charAt(i);

                // Characters above 0xFF are written as Unicode escapes.
                //	A CR, LF or CR/LF ends the comment line, and a comment
                //	marker ('#') starts the next one unless the header
                //	already supplies one.
                if ((c > 255) || (c == '\n') || (c == '\r'))
                {
                    if (lastWrite < i)
                    {
                        writer.write(header.substring(lastWrite, i));
                    }

                    if (c > 255)
                    {
                        // Escape the Unicode.
                        writer.write('\\');
                        writer.write('u');
                        writer.write(HEX_DIGITS[(c >> 12) & 0x0F]);
                        writer.write(HEX_DIGITS[(c >> 8) & 0x0F]);
                        writer.write(HEX_DIGITS[(c >> 4) & 0x0F]);
                        writer.write(HEX_DIGITS[c & 0x0F]);
                    }
                    else
                    {
                        // Write a newline, then a comment marker if the
                        //	header ends here or its next line does not
                        //	begin with '#' or '!'.
                        writer.write('\n');

                        // A CR/LF pair yields a single '\n'.
                        if (c == '\r' && i < length - 1 &&
                            header.charAt(i + 1) == '\n')
                        {
                            // Skip to the line feed.
                            ++i;
                        }

                        // The i == length - 1 test comes first so charAt never reads past the end.
                        // Examples: "a\nb" gives "#a\n#b\n"; "a\n#b" gives "#a\n#b\n" without a
                        // doubled marker; "a\n" gives "#a\n#\n".
                        if ((i == length - 1) ||
                            ((header.charAt(i + 1) != '#') &&
                             (header.charAt(i + 1) != '!')))
                        {
                            writer.write('#');
                        }
                    }

                    // Moves past the escaped character or the whole line break.
                    lastWrite = i + 1;
                }
            }

            if (lastWrite < length)
            {
                writer.write(header.substring(lastWrite));
            }

            writer.write('\n');
        }

        // The next line has the current date/time.
        writer.write('#');
        // Date.toString() uses the default time zone.
        writer.write((new Date()).toString());
        writer.write('\n');

        // Now comes the hash.
        synchronized(this)
        {
            // Holding this object's lock keeps other synchronized Hashtable calls from changing
            // the table mid-enumeration. Pairs come out in Hashtable order, not insertion order.
            Enumeration keys = keys();

            while (keys.hasMoreElements())
            {
                // Print the key=value pair.
                String key = (String)keys.nextElement();
                // Every key and value must be a String here. Any other type throws
                // ClassCastException after part of the output is written.
                String value = (String)get(key);

                writeString(writer, key, true, escapeUnicode);
                writer.write('=');
                writeString(writer, value, false, escapeUnicode);
                writer.write('\n');
            }
        }

        writer.flush();
    }

    /**
     * Writes a string to a stream with proper escape sequences.
     * Tabs, newlines, carriage returns and form feeds are written as
     * escape sequences, and '\', '!', '#', ':' and '=' are preceded by
     * a '\'.  Spaces are escaped in keys and at the start of values.
     *
     * @param writer the stream to write to.
     * @param str the string to escape.
     * @param isKey whether the string is a key.
     * @param escapeUnicode whether Unicode escape sequences should
     * be used.
     *
     * @exception IOException if writing the string failed.
     */
    private static void writeString(
            Writer writer, String str, boolean isKey, boolean escapeUnicode)
      throws IOException
    {
        final int length = str.length();

        for (int i = 0; i < length; ++i)
        {
            final char c = str.charAt(i);

            switch (c)
            {
            case '\\':
                // Escape a backslash.
                writer.write('\\');
                writer.write('\\');
                break;
            case '\n':
                // Escape a newline.
                writer.write('\\');
                writer.write('n');
                break;
            case '\t':
                // Escape a tab.
                writer.write('\\');
                writer.write('t');
                break;
            case '\r':
                // Escape a carriage return.
                writer.write('\\');
                writer.write('r');
                break;
            case '\f':
                // Escape a form feed.
                writer.write('\\');
                writer.write('f');
                break;
            case ' ':
                // Example: key "a b" gives "a\ b", and value " x y" gives "\ x y". In a value only
                // a leading space needs escaping, because parse skips whitespace before a value.
                if ((i == 0) || isKey)
                {
                    writer.write('\\');
                }

                writer.write(' ');
                break;
            // At the start of a line, '!' and '#' would begin a comment, and in a key ':' and '='
            // would end it.
            case '!':
            case '=':
            case ':':
            case '#':
                // Characters with a special meaning in property files
                //	are escaped.
                writer.write('\\');
                writer.write(c);
                break;
            default:
                if ((c < 32) || (c > 126))
                {
                    // The char is really unprintable, so we write the
                    //	escape sequence if requested.
                    if (escapeUnicode)
                    {
                        writer.write('\\');
                        writer.write('u');
                        writer.write(HEX_DIGITS[(c >> 12) & 0x0F]);
                        writer.write(HEX_DIGITS[(c >> 8) & 0x0F]);
                        writer.write(HEX_DIGITS[(c >> 4) & 0x0F]);
                        writer.write(HEX_DIGITS[c & 0x0F]);
                        break;
                    }
                }

                writer.write(c);
                break;
            }
        }
    }

    /**
     * Parses a stream for property key-value pairs.
     *
     * @param dst the Hashtable to assign key-value pairs to.
     * It can be a Properties hash or a generic Hashtable.
     * @param is the stream containing the properties.  This can either
     * be a Reader or an InputStream.
     *
     * @return the hashtable containing all the parsed key-value pairs.
     *
     * @exception IOException if an error occurred during parsing.
     */
    private static Hashtable parse(Hashtable dst, Object is)
            throws IOException
    {
        // States: 0 between pairs, 1 comment, 2 key, 3 after a separator and before the value, 4
        // value, 5 after the whitespace that ended a key.
        StringBuffer data = new StringBuffer();
        String key = null;
        String value = null;
        int state = 0;
        int c;
        // Holds the previous character of any kind, so lastEscape == '\\' means the previous
        // character was a backslash that is not itself escaped.
        int lastEscape = -1;
        boolean skipContinuedLine = false;
        boolean addKeyValuePair = false;
        int unicode = -1;
        int unicodeVal = 0;
        InputStream input;
        Reader reader;

        if (is instanceof InputStream)
        {
            input = (InputStream)is;
            reader = null;
        }
        else if (is instanceof Reader)
        {
            input = null;
            reader = (Reader)is;
        }
        else
        {
            // Any other type, including null, is rejected.
            throw new IllegalArgumentException("Bad input type");
        }

        do
        {
            // -1 at the end of the stream drives the EOF case and ends the loop.
            c = (input != null) ? input.read() : reader.read();

            // After an escaped line break, the leading spaces, tabs and form feeds of the next
            // line are dropped. The LF of a CR/LF pair does not stop this skipping.
            if (((c != ' ') && (c != '\t') && (c != '\f')) &&
                (lastEscape != '\r' || c != '\n'))
            {
                skipContinuedLine = false;
            }

            // Each character here must be a hex digit, and EOF or anything else throws. continue
            // skips the lastEscape update, so lastEscape stays 'u' through the digits.
            if (unicode > 0)
            {
                int unicodeDigit;

                // Accumulate one hex digit of a \\uXXXX escape.
                if ('0' <= c && c <= '9')
                {
                    unicodeDigit = c - '0';
                }
                else if ('a' <= c && c <= 'f')
                {
                    unicodeDigit = c - 'a' + 10;
                }
                else if ('A' <= c && c <= 'F')
                {
                    unicodeDigit = c - 'A' + 10;
                }
                else
                {
                    throw new IllegalArgumentException(
                        "Malformed Unicode encoding");
                }

                unicodeVal = (unicodeVal << 4) | unicodeDigit;

                if (unicode == 1)
                {
                    data.append((char)unicodeVal);
                    unicode = -1;
                }
                else
                {
                    --unicode;
                }

                // Skip the rest of the loop in this case.
                continue;
            }

            switch (c)
            {
            case ' ':
            case '\t':
            case '\f':
                if (skipContinuedLine)
                {
                    break;
                }

                switch (state)
                {
                case 0:
                    // Not inside a key or value, not in a comment.
                    //   If this is escaped whitespace, then a
                    //   key/value pair begins.
                    if (lastEscape == '\\')
                    {
                        state = 2;
                        data.setLength(0);
                        data.append((char)c);
                    }
                    // Unescaped whitespace before a key is dropped.
                    break;
                case 4:
                    // Inside a value.  This is whitespace that is
                    //   simply added to the value.
                    data.append((char)c);
                    break;
                case 2:
                    // Inside a key.  If this is an escaped
                    //   whitespace, then that is simply added
                    //   to the key and the parsing continues.
                    //   Otherwise the key is completed, as well
                    //   as key parsing.
                    if (lastEscape == '\\')
                    {
                    // Not really end of key
                    data.append((char)c);
                    }
                    else
                    {
                        // Example: "key value" sets key "key" here, and the 'v' then starts the
                        // value.
                        state = 5;
                        key = data.toString();
                    }
                    break;
                case 3:
                case 5:
                    // Escaped whitespace begins the value; other
                    //	whitespace before the value is skipped.
                    if (lastEscape == '\\')
                    {
                        state = 4;
                        data.setLength(0);
                        data.append((char)c);
                    }
                    break;
                }
                break;
            case '!':
            case '#':
                switch (state)
                {
                // '!' and '#' start a comment only in state 0, before any key on the line. Inside
                // a key or value they are kept.
                case 0:
                    // In whitespace, or beginning of comment.
                    if (lastEscape == '\\')
                    {
                        // Begin an escaped key.
                        state = 2;
                        data.setLength(0); // dump any whitespace
                        data.append((char)c);
                    }
                    else
                    {
                        // Not escaped key, so this is a comment.
                    state = 1;
                    }
                    break;
                // Example: "k=#x" gives value "#x".
                case 3:
                case 5:
                    // Whitespace between key and value is deleted.
                    state = 4;
                    data.setLength(0);
                    data.append((char)c);
                break;
                case 2:
                case 4:
                    // In the middle of a key or value --
                    //   accept the '!' or '#' as part of
                    //   the string.
                    data.append((char)c);
                    break;
                }
                break;
            case ':':
            case '=':
                switch (state)
                {
                case 0:
                    // Beginning of key/value pair
                    if (lastEscape == '\\')
                    {
                        state = 2;  // In a key
                        data.setLength(0);     // Just in case
                        data.append((char)c);
                    }
                    else
                    {
                    // Example: "=xyz" stores key "" with value "xyz".
                    state = 3;
                    key = "";         // There is no key. i.e. "=xyz"
                    }
                    break;
                case 2:
                    // Inside a key
                    if (lastEscape == '\\')
                    {
                        data.append((char)c);
                    }
                    else
                    {
                    state = 3;
                    key = data.toString();
                    }
                    break;
                // Example: "k==v" gives value "=v".
                case 3:
                    // A second separator begins the value.
                    state = 4;
                    data.setLength(0);
                    data.append((char)c);
                    break;
                case 4:
                    // Part of value, not separator.
                    data.append((char)c);
                    break;
                // Example: in "k = v" the first space moves to state 5, '=' moves back to 3, and
                // the second space is skipped.
                case 5:
                    // Separator after the whitespace that ended the key.
                    state = 3;
                    break;
                }
                break;
            // A lone backslash changes nothing here; the next character sees it through
            // lastEscape. In a comment it is ignored.
            case '\\':
                // Escape character.
                switch (state)
                {
                case 3:
                case 5:
                    // Before the value; an escaped backslash begins it.
                    if (lastEscape == '\\')
                    {
                        state = 4;
                        data.setLength(0);
                        data.append('\\');
                    }
                    break;
                case 2:
                case 4:
                    // Inside key or value
                    if (lastEscape == '\\')
                    {
                        data.append('\\');
                    }
                    break;
                case 0:
                    // Between key/value pairs
                    if (lastEscape == '\\')
                    {
                        state = 2;
                        data.setLength(0);
                        data.append('\\');
                    }
                    break;
                }
                break;
            case '\r':
            case '\n':
                // An escaped line break keeps the state, so the key or value continues on the next
                // line. Example: "a=b\" then a newline and "   c" gives "bc". In a comment a
                // backslash does not continue the line.
                if (lastEscape == '\\' && state != 1)
                {
                    // Escaped newline.
                    skipContinuedLine = true;
                }
                else if (!(lastEscape == '\r' && c == '\n'))
                {
                    // Unless this is the LF of a CR/LF pair, the
                    //   line is finished.
                    switch(state)
                    {
                    case 1:
                        // In a comment.
                        state = 0;
                        break;
                    case 3:
                    case 5:
                        // Done with key/value.
                        state = 0;
                        // Example: "k=" or "k " stores k with an empty value.
                        value = "";
                        addKeyValuePair = true;
                        break;
                    case 2:
                        // Done with key, no value
                        state = 0;
                        key = data.toString();
                        value = "";
                        addKeyValuePair = true;
                        break;
                    case 4:
                        // Done with key/value.
                        state = 0;
                        value = data.toString();
                        addKeyValuePair = true;
                        break;
                    }
                }
                break;
            case -1:
                // EOF
                switch(state)
                {
                case 0:
                    break;
                case 2:
                    // End of key, no value.
                    key = data.toString();
                    value = "";
                    addKeyValuePair = true;
                    break;
                case 4:
                    // End of key and value.
                    value = data.toString();
                    addKeyValuePair = true;
                    break;
                case 5:
                case 3:
                    value = "";
                    addKeyValuePair = true;
                    break;
                }
                break;
            default:
                // Normal Unicode
                switch (state)
                {
                // An escaped character just before a value moves to state 4 so the escape handling
                // below applies. Example: k=\tx gives a tab followed by x.
                case 5:
                case 3:
                    // An escaped character begins the value.
                    if (lastEscape == '\\')
                    {
                        // Leading whitespace is deleted at this point.
                        state = 4;
                        data.setLength(0);
                    }
                    break;
                }

                switch (state)
                {
                case 3:
                case 5:
                    // Begin a value, and leading whitespace is deleted.
                    state = 4;
                    data.setLength(0);
                    data.append((char)c);
                    break;
                // The first character of a key also gets escape handling, so \n at the start of a
                // line begins a key with a newline.
                case 0:
                    // Begin a key; the character itself is added below.
                    state = 2;
                    data.setLength(0);
                    // Fall through.
                case 2:
                case 4:
                    // Continue a key/value pair
                    if (lastEscape == '\\')
                    {
                        switch (c)
                        {
                        case 'n':
                            data.append('\n');
                            break;
                        case 't':
                            data.append('\t');
                            break;
                        case 'r':
                            data.append('\r');
                            break;
                        case 'f':
                            data.append('\f');
                            break;
                        case 'u':
                            // Arms the four-digit read at the top of the loop.
                            unicode = 4;
                            break;
                        default:
                            // Default is just the escaped char.
                            data.append((char)c);
                        }
                    }
                    else
                    {
                         data.append((char)c);
                    }
                    break;
                }
            }

            // A later pair with the same key replaces the earlier value.
            if (addKeyValuePair)
            {
                // Add a key-value pair.
                addKeyValuePair = false;
                dst.put(key, value);
            }

            // A backslash that an earlier one escaped escapes nothing itself.
            lastEscape = (c == '\\' && lastEscape == '\\') ? -1 : c;
        } while (c != -1);

        // Returns the same table it was given.
        return dst;
    }
}
