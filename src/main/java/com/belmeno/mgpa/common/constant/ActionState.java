/*
 * Scene codes are the strings "1" to "4", and getValue and getCode return the same string;
 * SceneConfig uses PLAYING as its default start and MAIN_UI as its default stop.
 */
package com.belmeno.mgpa.common.constant;

/**
 * The game's scenes, as the values of its DataKey.SCENE data; read as getValue() and getCode().
 */
public enum ActionState {
    START("1"),
    MAIN_UI("2"),
    SCENE_LOAD("3"),
    PLAYING("4");

    private final String value;

    ActionState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getCode() {
        return value;
    }
}
