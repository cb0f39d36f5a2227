/*
 * Stand-in for the pen's runtime (not part of the penlet): the pen's numeric id.
 */
package com.belravan.util;

public class PenId {

    /**
     * Reads the letters and digits of a serial as one base-36 number, so "AAA-12" gives the
     * value of "AAA12".
     */
    public static long toId(String serial) {
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < serial.length(); i++) {
            char c = serial.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                digits.append(c);
            }
        }
        return Long.parseLong(digits.toString(), 36);
    }
}
