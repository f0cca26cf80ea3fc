/*
 * Holds a map from the game's scene names to the names given to the phone maker's service. load
 * fills the map from one flat JSON object, and transform reads it. Until a load succeeds,
 * transform answers null for every scene. A failed load keeps the map already held, because the
 * new map replaces it only after every value has been read.
 */
package com.belmeno.mgpa.config2;

import java.util.HashMap;
import java.util.Iterator;

import com.belmeno.mgpa.common.AppConfig;

import org.json.JSONObject;

/**
 * The scene names the phone maker's service is told in place of the game's scenes, e.g.
 * {"4":"battle"}.
 */
public class SceneTransformConfig {
    private static final String LOG_TAG = AppConfig.LOG_PREFIX + "_sceneTransformer";

    private HashMap<String, String> scenes;

    /** null for a scene the config does not name. */
    public String transform(String scene) {
        return scenes == null ? null : scenes.get(scene);
    }

    /**
     * A null or empty root returns false; a value that is not a string ends the load with false.
     */
    public boolean load(JSONObject root) {
        boolean result = false;
        if (root != null && root.length() > 0) {
            try {
                HashMap<String, String> map = new HashMap<>();
                Iterator<String> keys = root.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, root.getString(key));
                }
                this.scenes = map;
                result = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
