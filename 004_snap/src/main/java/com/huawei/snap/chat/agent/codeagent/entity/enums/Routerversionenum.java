/*
 * Two route versions for CodeAgent requests, each holding the version string "v1" or "v2" that
 * getVersionNum returns.
 */
package com.huawei.snap.chat.agent.codeagent.entity.enums;

/**
 * CodeAgent请求的服务端路由版本
 */
public enum Routerversionenum {
    VERSION_V1("v1"),
    VERSION_V2("v2");

    private final String versionNum;

    Routerversionenum(String versionNum) {
        this.versionNum = versionNum;
    }

    public String getVersionNum() {
        return versionNum;
    }
}
