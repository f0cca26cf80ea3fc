/*
 * Holds the start and stop scene codes, defaulting to "4" (PLAYING) and "2" (MAIN_UI), and
 * overlays them from a cloud section.
 */
package com.belmeno.mgpa.config2;

import com.belmeno.mgpa.common.constant.ActionState;

import org.json.JSONObject;

/**
 * The scenes between which the SDK's scene work runs: it starts on startScene and stops on
 * stopScene (by default PLAYING and MAIN_UI).
 */
public class SceneConfig {
    private String startScene = ActionState.PLAYING.getValue();
    private String stopScene = ActionState.MAIN_UI.getValue();

    /** A null root keeps the defaults; a missing key keeps its default. */
    public boolean load(JSONObject root) {
        if (root == null) {
            return false;
        }
        // A present key replaces its default; for example, {"startScene":"3"} starts on SCENE_LOAD
        // and still stops on "2".
        this.startScene = root.optString("startScene", startScene);
        this.stopScene = root.optString("stopScene", stopScene);
        return true;
    }

    public String getStartScene() {
        return startScene;
    }

    public String getStopScene() {
        return stopScene;
    }
}
