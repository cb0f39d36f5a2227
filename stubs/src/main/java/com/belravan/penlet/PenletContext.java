/*
 * Stand-in for the pen's runtime (not part of the penlet): what a penlet reaches of the pen, all kept in
 * a pen folder on this machine: systemconfig.properties, the penlet's storage in storage/, its own
 * KVS in penlet.kvs, and the sync namespaces in sync/.
 */
package com.belravan.penlet;

import com.belravan.configuration.SystemConfig;
import com.belravan.storage.Kvs;
import com.belravan.storage.KvsManager;
import com.belravan.storage.PenletStorage;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class PenletContext {

    private SystemConfig systemConfig;
    private PenletStorage storage;
    private Kvs kvs;
    /** Settings a penlet gives the pen's runtime, such as for its HTTP connections. */
    private Hashtable properties = new Hashtable();

    public PenletContext(File penFolder) throws IOException {
        systemConfig = SystemConfig.load(penFolder);
        storage = new PenletStorage(new File(penFolder, "storage"));
        kvs = new Kvs(new File(penFolder, "penlet.kvs"));
        KvsManager.setFolder(new File(penFolder, "sync"));
    }

    public SystemConfig getSystemConfiguration() {
        return systemConfig;
    }

    public PenletStorage getInternalPenletStorage() {
        return storage;
    }

    public Kvs getKvs() {
        return kvs;
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }
}
