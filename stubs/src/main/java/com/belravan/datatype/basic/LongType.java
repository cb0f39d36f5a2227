/*
 * Stand-in for the pen's runtime (not part of the penlet): a long value, written as its type tag and eight
 * bytes, high byte first.
 */
package com.belravan.datatype.basic;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LongType extends ValueType {

    public static final int TYPE = 1;

    private long value;

    public LongType(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value;
    }

    public int getType() {
        return TYPE;
    }

    /**
     * Reads a value that write wrote.
     */
    public void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int type = data.readUnsignedByte();
        if (type != TYPE) {
            throw new IOException("Not a long value, type " + type);
        }
        value = data.readLong();
    }

    public void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(TYPE);
        data.writeLong(value);
        data.flush();
    }

    public String toString() {
        return Long.toString(value);
    }
}
