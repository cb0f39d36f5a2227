/*
 * Stand-in for the pen's runtime (not part of the penlet): thrown by a penlet that cannot change state.
 */
package com.belravan.penlet;

public class PenletStateChangeException extends Exception {

    public PenletStateChangeException(String message) {
        super(message);
    }
}
