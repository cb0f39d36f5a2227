package com.belravan.ext.amazonaws.s3;

/**
 * Bucket utility functions.
 */
public final class Buckets
{   
    /**
     * Returns true if the specified bucket name is valid and compliant with the naming rules;
     * false otherwise.
     * <p>
     * A valid bucket name must:
     * <ul>
     *   <li>Have between 3 and 255 alphanumeric, period, hyphen, and underscore characters;</li>
     *   <li>Be all lowercase;</li>
     *   <li>Start with a digit or letter.</li>
     * </ul>
     */
    public static boolean isValid(String name)
    {
        if (name == null || name.length() < 3 || 255 < name.length())
            return false;

        // Any uppercase letter fails, e.g. "MyBucket".
        if (!name.toLowerCase().equals(name))
            return false;

        // Scans from the last character down to index 1. Index 0 is checked separately below
        // because it may not be '.', '_' or '-'. Character.isDigit and isLowerCase also accept
        // non-ASCII digits and lowercase letters.
        for (int i = name.length(); --i >= 1;)
        {
            char c = name.charAt(i);
            if (!Character.isDigit(c) && !Character.isLowerCase(c) && c != '.' && c != '_' && c != '-')
                return false;
        }

        char c = name.charAt(0);
        if (!Character.isDigit(c) && !Character.isLowerCase(c))
            return false;

        return true;
    }

    /**
     * Returns true if the specified bucket name is a valid DNS name and compatible with Amazon-style;
     * false otherwise. Amazon-style compatibility allows the bucket name to be logically part of an URL.
     * <p>
     * A valid DNS bucket name:
     * <ul>
     *  <li>Satisfies all bucket name rules (see {@link #isValid(String)});</li>
     *  <li>Have between 3 and 63 alphanumeric, hyphen, and period characters;</li>
     *  <li>Does not end with a hyphen or period;</li>
     *  <li>Does not contain any underscore;</li>
     *  <li>Does not contain periods adjacent to other hyphens or periods.</li>
     * </ul>
     */
    public static boolean isValidDNS(String name)
    {
        if (!isValid(name))
            return false;

        if (name.indexOf('_') >= 0)
            return false;

        // isValid already guarantees at least 3 characters, so this narrows the upper limit from
        // 255 to 63.
        if (name.length() < 3 || 63 < name.length())
            return false;

        // The first character was already limited to a digit or letter by isValid.
        char c = name.charAt(name.length() - 1);
        if (c == '-' || c == '.')
            return false;

        if (name.indexOf("..") >= 0)
            return false;

        // Rejects "a-.b" and "a.-b"; "a--b" is still accepted.
        if (name.indexOf("-.") >= 0 || name.indexOf(".-") >= 0)
            return false;

        return true;
    }
}
