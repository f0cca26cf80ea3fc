/*
 * Maps string keys to files in one folder and reads and writes them through FileUtils. Listing
 * skips FileUtils' temporary ".tmp" files, so collectFiles and clear see only completed files.
 */
package com.tencent.turing;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A folder of files named by key.
 */
public class FileStore {
    private final File dir;

    public FileStore(File dir) {
        this.dir = dir;
    }

    public File file(String key) {
        // The key is used directly as the file name inside dir.
        return new File(dir, key);
    }

    public boolean write(String key, byte[] value) {
        return FileUtils.writeFile(file(key), value);
    }

    public byte[] read(String key) {
        return FileUtils.readFile(file(key));
    }

    public boolean delete(String key) {
        return FileUtils.deleteFile(file(key).getPath());
    }

    /**
     * The keys that start with prefix, oldest name first.
     */
    public List<String> keys(String prefix) {
        List<String> keys = new ArrayList<>();
        // list() returns null when dir is missing or unreadable, which yields an empty list.
        String[] names = dir.list();
        if (names != null) {
            for (String name : names) {
                // Skips temporary files that FileUtils.writeFile leaves behind when it does not
                // finish.
                if (name.startsWith(prefix) && !name.endsWith(".tmp")) {
                    keys.add(name);
                }
            }
        }
        // Sorts names by String order, so "a10" comes before "a9".
        Collections.sort(keys);
        return keys;
    }

    /**
     * Every file with its contents as text.
     */
    public Map<File, String> collectFiles() {
        Map<File, String> files = new HashMap<>();
        // An empty prefix matches every listed name.
        for (String key : keys("")) {
            byte[] value = read(key);
            if (value != null) {
                // Decodes with the platform's default charset; unreadable files are left out.
                files.put(file(key), new String(value));
            }
        }
        return files;
    }

    public void clear() {
        for (String key : keys("")) {
            delete(key);
        }
    }
}
