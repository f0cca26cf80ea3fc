/*
 * Reads a JSON object whose keys are '|'-separated channel keys and whose values are flat objects
 * of string pairs, and keeps one string-to-string map per key. Each Entry checks its own key and
 * is left out if that check fails. getEntryMap then looks a key up and hands back the map that
 * entry holds, so load must run first.
 */
package com.belmeno.mgpa.config2;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ChannelMapConfig {
    public HashMap<String, Entry> entries;

    /**
     * Returns null before any load, for an unknown name, or for a stored null entry; otherwise it
     * returns the entry's own map, not a copy.
     */
    public HashMap<String, String> getEntryMap(String name){
        HashMap<String, String> entryMap = null;
        if(entries != null && entries.containsKey(name)){
            Entry entry =  entries.get(name);
            if(entry != null){
                entryMap = entry.values;
            }
        }
        return entryMap;
    }

    public boolean load(JSONObject root) {
        try {
            entries = new HashMap<>();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Entry entry = new Entry();
                if(entry.load(key, root.getJSONObject(key))){
                    entries.put(key, entry);
                }
            }
        }catch (Exception e){
            // A top-level value that is not an object aborts the whole load, which leaves entries
            // partly filled and returns false.
            e.printStackTrace();
            return false;
        }
        // An empty root, or one where every key was rejected, counts as failure even though no
        // exception was thrown.
        return entries.size() > 0;
    }

    public static class Entry{
        HashMap<String, String> values;

        boolean load(String k, JSONObject root){
            boolean result = false;
            try {
                // the key must have four '|'-separated parts, numeric except the second
                String[] split = k.split("\\|");
                // Parsing the numeric parts makes a malformed key throw, so the entry is rejected:
                // "12|abc|5|1" loads, while "12|abc" and "x|abc|5|1" do not.
                int appId = Integer.parseInt(split[0]);
                String sourceChannel = split[1];
                int gameCode = Integer.parseInt(split[2]);
                int buildType = Integer.parseInt(split[3]);
                Iterator<String> keys = root.keys();
                values = new HashMap<>();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String category = root.getString(key);
                    values.put(key, category);
                }
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }
            return result;
        }
    }

}
