/*
 * Stand-in for the pen's runtime (not part of the penlet): a typed value as the pen's KVS holds it. It is
 * written as its type tag, then the value.
 */
package com.belravan.datatype.basic;

import java.io.IOException;
import java.io.OutputStream;

public abstract class ValueType {

    public abstract int getType();

    public abstract void write(OutputStream out) throws IOException;
}
