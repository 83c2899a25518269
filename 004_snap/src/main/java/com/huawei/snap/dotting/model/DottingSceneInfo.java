/*
 * Lists the editor actions that trigger reporting on generated code, each mapped to the camelCase
 * name that getSceneInfo returns.
 */
package com.huawei.snap.dotting.model;

/**
 * 触发代码生成打点的场景
 */
public enum DottingSceneInfo {
    TAB_ACCEPT("tabAccept"),
    MOVE_CARET("moveCaret"),
    CHANGE_SLECTION("changeSelection"),
    /**
     * The constant ESPACE returns "escape", so the constant name and the value differ.
     */
    ESPACE("escape");

    private final String sceneInfo;

    DottingSceneInfo(String sceneInfo) {
        this.sceneInfo = sceneInfo;
    }

    public String getSceneInfo() {
        return sceneInfo;
    }
}
