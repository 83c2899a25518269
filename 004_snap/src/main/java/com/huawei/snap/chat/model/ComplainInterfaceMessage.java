/*
 * Carries the values of a complaint-interface message as a Lombok data class. Its all-arguments
 * constructor takes the eight fields in declaration order, so reordering the fields changes that
 * signature.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.util.Map;

@Data
@AllArgsConstructor
public class ComplainInterfaceMessage {

    @JSONField(name = "appId")
    private String appId;

    @JSONField(name = "sceneId")
    private String sceneId;

    @JSONField(name = "subSceneId")
    private String subSceneId;

    @JSONField(name = "deviceId")
    private String deviceId;

    @JSONField(name = "accessToken")
    private String accessToken;

    @JSONField(name = "disableUserUpload")
    private boolean disableUserUpload;

    @JSONField(name = "additionalContext")
    private Map<String, Object> additionalContext;

    /**
     * Serialized under the key "theme", not themeMap.
     */
    @JSONField(name = "theme")
    private Map<String, String> themeMap;
}
