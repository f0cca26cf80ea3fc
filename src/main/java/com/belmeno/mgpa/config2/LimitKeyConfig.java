/*
 * Keeps a list of strings for each channel and answers whether a key is allowed for that channel.
 * The first element of each list picks the mode: "all" allows everything, "filter" turns the list
 * into a deny list, and anything else makes it an allow list.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class LimitKeyConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_limitKey";

    private HashMap<String,ArrayList<String>> limits;

    /**
     * A channel that is absent, or was dropped at load because its array was empty, allows
     * nothing.
     */
    public boolean isAllowed(String channel, String key){
        if(limits != null && limits.containsKey(channel)) {
            ArrayList<String> keys = limits.get(channel);
            if(keys!= null && keys.size() > 0){
                // For ["all"], any key is allowed.
                if(keys.get(0).equals("all")){
                    return true;
                }else if(keys.get(0).equals("filter")){
                    return !keys.contains(key);
                }else{
                    return keys.contains(key);
                }
            }
        }
        return false;
    }

    /**
     * As the SSP filter the channels are the game's data keys (in decimal) and the lists their
     * values: a value isAllowed refuses is filtered, while a key the config does not name passes.
     */
    public boolean isFiltered(String key, String value) {
        return limits != null && limits.containsKey(key) && !isAllowed(key, value);
    }

    /**
     * Each load rebuilds limits from scratch. A value that is not an array throws, which leaves
     * the map partly built and returns false.
     */
    public boolean load(JSONObject root) {
        boolean result = false;
        if(root != null){
            try{
                this.limits = new HashMap<String, ArrayList<String>>();
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String channel = keys.next();
                    JSONArray arr = root.getJSONArray(channel);
                    // Channels with empty arrays are not stored, so isFiltered lets any value for
                    // them pass.
                    if(arr.length() > 0) {
                        ArrayList<String> channelAllowed = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            channelAllowed.add(arr.getString(i));
                        }
                        this.limits.put(channel, channelAllowed);
                    }
                }
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
