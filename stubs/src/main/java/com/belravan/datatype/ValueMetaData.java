/*
 * Stand-in for the pen's runtime (not part of the penlet): what the pen knows of a stored value besides
 * the value: here its type tag.
 */
package com.belravan.datatype;

import java.io.IOException;
import java.io.OutputStream;

public class ValueMetaData {

    private int type;

    public ValueMetaData(int type) {
        this.type = type;
    }

    public void write(OutputStream out) throws IOException {
        out.write(type);
    }
}
