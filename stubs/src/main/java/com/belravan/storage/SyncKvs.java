/*
 * Stand-in for the pen's runtime (not part of the penlet): a namespace of settings that the pen syncs
 * with its server, kept in sync/<namespace>.properties of the pen folder.
 */
package com.belravan.storage;

import com.belravan.datatype.ValueMetaData;
import com.belravan.datatype.basic.LongType;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

public class SyncKvs extends Kvs {

    private String namespace;

    public SyncKvs(String namespace, File file) throws IOException {
        super(file);
        this.namespace = namespace;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * @return the keys of the namespace, sorted.
     */
    public Vector getSyncKeys() {
        Vector keys = new Vector(entries.stringPropertyNames());
        Collections.sort(keys);
        return keys;
    }

    public MetaInfo loadMetaInfo(String key) throws IOException {
        return new MetaInfo(new ValueMetaData(get(key, new LongType(0)).getType()));
    }
}
