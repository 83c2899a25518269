/*
 * Names the keys SnapEnvUtils looks up, each holding the key text used in the properties file.
 */
package com.huawei.fixbot.snap.postprocess.utils;

public enum SnapEnvPropertiesKey {
    TOOL_NAME_PYLINT("tool.name.pylint"),
    ENGINE_DOWNLOAD_URL_PYLINT("engine.download.url.pylint");

    public String value;

    SnapEnvPropertiesKey(String value) {
        this.value = value;
    }

}
