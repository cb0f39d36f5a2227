/*
 * Stand-in for the pen's runtime (not part of the penlet): a key-value store of typed values, each with the
 * time it was last changed. It is kept in a properties file a person can write, one
 * "key=value,time" line per key, the value a number and the time in milliseconds; a line written
 * without a time counts as changed when the file was.
 */
package com.belravan.storage;

import com.belravan.datatype.basic.LongType;
import com.belravan.datatype.basic.TypeFactory;
import com.belravan.datatype.basic.ValueType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

public class Kvs {

    private File file;
    protected Properties entries = new Properties();

    public Kvs(File file) throws IOException {
        this.file = file;
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                entries.load(in);
            } finally {
                in.close();
            }
            for (Enumeration keys = entries.propertyNames(); keys.hasMoreElements();) {
                String key = (String) keys.nextElement();
                if (entries.getProperty(key).indexOf(',') < 0) {
                    entries.setProperty(key, entries.getProperty(key) + "," + file.lastModified());
                }
            }
        }
    }

    /**
     * @return the value of key as ValueType.write writes it, or null.
     */
    public byte[] getBytes(String key) throws IOException {
        ValueType value = get(key, new LongType(0));
        if (value == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        value.write(out);
        return out.toByteArray();
    }

    public void putBytes(String key, byte[] data) throws IOException {
        put(key, TypeFactory.read(new ByteArrayInputStream(data)));
    }

    /**
     * @return the value of key, or null; modified is given the time it was last changed.
     */
    public synchronized ValueType get(String key, LongType modified) throws IOException {
        String entry = entries.getProperty(key);
        if (entry == null) {
            return null;
        }
        int comma = entry.indexOf(',');
        try {
            modified.setValue(Long.parseLong(entry.substring(comma + 1).trim()));
            return new LongType(Long.parseLong(entry.substring(0, comma).trim()));
        } catch (NumberFormatException e) {
            throw new IOException("Bad entry for '" + key + "': " + entry);
        }
    }

    /**
     * Stores the value with the present time and writes the file.
     */
    public synchronized void put(String key, ValueType value) throws IOException {
        entries.setProperty(key, value + "," + System.currentTimeMillis());
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            entries.store(out, null);
        } finally {
            out.close();
        }
    }
}
