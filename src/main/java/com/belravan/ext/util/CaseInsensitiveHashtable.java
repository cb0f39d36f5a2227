package com.belravan.ext.util;

import java.util.Hashtable;

/**
 * A Hashtable whose String keys match without regard to case, as HTTP header names do. String
 * keys are kept in lower case, so "Content-Type" and "content-type" name one entry.
 */
public class CaseInsensitiveHashtable extends Hashtable
{
    public synchronized Object put(Object key, Object value)
    {
        return super.put(fold(key), value);
    }

    public synchronized Object get(Object key)
    {
        return super.get(fold(key));
    }

    public synchronized boolean containsKey(Object key)
    {
        return super.containsKey(fold(key));
    }

    public synchronized Object remove(Object key)
    {
        return super.remove(fold(key));
    }

    private static Object fold(Object key)
    {
        return (key instanceof String) ? ((String) key).toLowerCase() : key;
    }
}
