/*
 * Stand-in for the pen's runtime (not part of the penlet): a penlet's internal storage, a folder on this
 * machine. Paths such as /metrics/file/metric_0.dat are taken under that folder.
 */
package com.belravan.storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Pattern;

public class PenletStorage {

    private File root;

    public PenletStorage(File root) {
        this.root = root;
    }

    private File file(String path) {
        return new File(root, path);
    }

    public boolean exists(String path) throws IOException {
        return file(path).exists();
    }

    /**
     * The whole file is read into memory, so the stream supports available() and reset().
     */
    public InputStream openInputStream(String path) throws IOException {
        return new ByteArrayInputStream(Files.readAllBytes(file(path).toPath()));
    }

    public OutputStream openOutputStream(String path) throws IOException {
        return openOutputStream(path, false);
    }

    /**
     * Missing folders on the path are created.
     */
    public OutputStream openOutputStream(String path, boolean append) throws IOException {
        File f = file(path);
        f.getParentFile().mkdirs();
        return new FileOutputStream(f, append);
    }

    public void delete(String path) throws IOException {
        Files.delete(file(path).toPath());
    }

    public void createDir(String path) throws IOException {
        Files.createDirectories(file(path).toPath());
    }

    /**
     * @return the sorted names of the files in dir that match pattern, where * stands for any
     * text; with recursive, files in its subfolders too, as paths relative to dir.
     */
    public Enumeration list(String dir, String pattern, boolean recursive) throws IOException {
        Pattern match = Pattern.compile(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q"));
        Vector names = new Vector();
        collect(file(dir), "", match, recursive, names);
        Collections.sort(names);
        return names.elements();
    }

    private static void collect(File dir, String prefix, Pattern match, boolean recursive,
            Vector names) {
        String[] entries = dir.list();
        for (int i = 0; entries != null && i < entries.length; i++) {
            File entry = new File(dir, entries[i]);
            if (entry.isDirectory()) {
                if (recursive) {
                    collect(entry, prefix + entries[i] + "/", match, true, names);
                }
            } else if (match.matcher(entries[i]).matches()) {
                names.addElement(prefix + entries[i]);
            }
        }
    }
}
