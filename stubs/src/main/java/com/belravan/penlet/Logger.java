/*
 * Stand-in for the pen's runtime (not part of the penlet): the pen's log, which is standard error here.
 */
package com.belravan.penlet;

import java.io.OutputStream;

public class Logger {

    private String name;

    public Logger(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public OutputStream getOutputStream() {
        return System.err;
    }
}
