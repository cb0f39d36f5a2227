/*
 * Stand-in for the pen's runtime (not part of the penlet): finds the pen's sync namespaces, one
 * <namespace>.properties file each in the pen folder's sync/.
 */
package com.belravan.storage;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class KvsManager {

    private static File folder;

    /**
     * Called by the host with the pen folder's sync/.
     */
    public static void setFolder(File syncFolder) {
        folder = syncFolder;
    }

    /**
     * @return a Vector of SyncKvs, one per namespace, sorted by name.
     */
    public static Vector getSyncKvs() throws IOException {
        Vector namespaces = new Vector();
        String[] names = folder.list();
        if (names == null) {
            return namespaces;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(".properties")) {
                String namespace = names[i].substring(0, names[i].length() - ".properties".length());
                namespaces.addElement(new SyncKvs(namespace, new File(folder, names[i])));
            }
        }
        return namespaces;
    }
}
