/*
 * A scene from the scene workshop, identified by id and name.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 场景工坊中的场景
 */
@Data
public class SceneInfoDTO {
    private String sceneId;

    private String sceneName;
}
