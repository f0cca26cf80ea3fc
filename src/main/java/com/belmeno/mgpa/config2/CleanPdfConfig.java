/*
 * Loads a versioned list of directories and a list of file names from one JSON object into two
 * separate lists.
 */
package com.belmeno.mgpa.config2;

import java.util.ArrayList;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONArray;
import org.json.JSONObject;

public class CleanPdfConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_cleanPDFiles";

    public long versionCode;
    public ArrayList<String> dirs;
    public ArrayList<String> fileNames;

    public boolean load(JSONObject root) {
        boolean result = false;
        if(root != null) {
            try {
                // All three keys are required; if any is missing, the method returns false before
                // the lists are replaced.
                this.versionCode = root.getLong("versionCode");
                JSONArray dirArr = root.getJSONArray("dir");
                JSONArray nameArr = root.getJSONArray("fileName");
                // Both lists are assigned before they are filled, so an element that fails to read
                // as a string leaves them partly built while the method returns false.
                dirs = new ArrayList<>();
                fileNames = new ArrayList<>();
                for (int i = 0; i < dirArr.length(); i++) {
                    dirs.add(dirArr.getString(i));
                }

                for (int i = 0; i < nameArr.length(); i++) {
                    fileNames.add(nameArr.getString(i));
                }
                result = true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
