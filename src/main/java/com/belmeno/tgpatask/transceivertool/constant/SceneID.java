/*
 * Names the two access scenes, each carrying a fixed lower-case string id that getSceneID returns
 * unchanged.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/**
 * 接入场景: START is the game's start (login), where init may start the tasks by itself;
 * MAIN_UI is the main screen, where the caller starts them.
 */
public enum SceneID {
    START("start"),
    MAIN_UI("mainui");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return this.sceneID;
    }
}
