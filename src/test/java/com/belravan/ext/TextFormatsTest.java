/*
 * Checks three text formats: Properties surviving store then load, a StringWriter given an empty
 * write, and ISO 8601 times with fractional seconds.
 */
package com.belravan.ext;

import static org.junit.Assert.assertEquals;

import com.belravan.ext.amazonaws.util.Strings;
import com.belravan.ext.io.StringWriter;
import com.belravan.ext.util.Properties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The text formats the penlet's files and messages rest on: property files, written XML and
 * ISO 8601 times.
 */
public class TextFormatsTest {

    @Test
    public void keepsEscapedBackslashesThroughStoreAndLoad() throws Exception {
        Properties stored = new Properties();
        // The value is C:\new\. Its trailing backslash would join the next line if it were left
        // unescaped, and \n could be read as a newline. "next" shows that the following line
        // survives.
        stored.setProperty("path", "C:\\new\\");
        stored.setProperty("next", "x");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        stored.store(file, null);

        Properties loaded = new Properties();
        loaded.load(new ByteArrayInputStream(file.toByteArray()));
        assertEquals("C:\\new\\", loaded.getProperty("path"));
        assertEquals("x", loaded.getProperty("next"));
    }

    @Test
    public void writesNothingForNoCharacters() throws Exception {
        StringWriter writer = new StringWriter();
        // An empty array must add nothing, so only the later "a" appears.
        writer.write(new char[0]);
        writer.write("a");
        assertEquals("a", writer.toString());
    }

    @Test
    public void readsFractionsOfASecondAsMilliseconds() {
        long second = Strings.parseISO8601Date("2026-12-17T10:00:00Z").getTime();
        // One fraction digit means tenths, so .1 adds 100 ms, while six digits still give whole
        // milliseconds, 123.
        assertEquals(second + 100, Strings.parseISO8601Date("2026-12-17T10:00:00.1Z").getTime());
        assertEquals(second + 123, Strings.parseISO8601Date("2026-12-17T10:00:00.123456Z").getTime());
    }
}
