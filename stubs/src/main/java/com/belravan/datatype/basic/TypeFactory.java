/*
 * Stand-in for the pen's runtime (not part of the penlet): reads back a value that ValueType.write wrote.
 */
package com.belravan.datatype.basic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TypeFactory {

    public static ValueType read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        int type = data.readUnsignedByte();
        if (type == LongType.TYPE) {
            return new LongType(data.readLong());
        }
        throw new IOException("Unknown value type " + type);
    }
}
