/*
 * Groups the scenes listed under one plugin tab and its child tab name.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

import java.util.List;

/**
 * 场景树：插件页签下的场景列表
 */
@Data
public class SceneResponseDTO {
    private String pluginTabName;

    private String pluginTabChildName;

    private List<SceneInfoDTO> list;
}
