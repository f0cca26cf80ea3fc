/*
 * Groups a JSON array of file records by their "predownDir" value, giving one list of "fileName"
 * values for each directory.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;
import java.util.HashMap;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckFileListConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_checkFileList";

    public HashMap<String,ArrayList<String>> fileMap;

    /**
     * A null or empty array returns false and leaves any earlier fileMap in place; a non-empty
     * array replaces it.
     */
    public boolean load(JSONArray root){
        boolean result = false;
        try {
            if(root != null && root.length() > 0){
                this.fileMap = new HashMap<String, ArrayList<String>>();
                for (int i = 0; i < root.length(); i++) {
                    JSONObject o = root.getJSONObject(i);
                    // Records missing either key are skipped silently rather than failing the
                    // load.
                    if(o.has("predownDir") && o.has("fileName")){
                        String dir = o.optString("predownDir");
                        String name = o.optString("fileName");
                        if(dir == null || name == null){
                            continue;
                        }
                        // Names are appended in array order and duplicates are kept, so
                        // [{d,a},{d,b},{d,a}] gives d -> [a, b, a].
                        if(this.fileMap.containsKey(dir)){
                            this.fileMap.get(dir).add(name);
                        }else{
                            ArrayList<String> files = new ArrayList<>();
                            files.add(name);
                            this.fileMap.put(dir, files);
                        }
                    }
                }
                result = true;
            }
        }catch (Exception e){
            // An element that is not an object stops the loop with fileMap partly built, and the
            // method returns false.
            e.printStackTrace();
        }
        return result;
    }
}
