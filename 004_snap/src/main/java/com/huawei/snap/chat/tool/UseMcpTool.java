/*
 * Every method here, including the static stopByProject, has an empty body, so constructing or
 * executing this tool leaves the message and project unchanged.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

public class UseMcpTool implements BashTool {

    public UseMcpTool(Project project) {

    }

    @Override
    public void getPermissions() {

    }

    @Override
    public void execute(JSONObject message, Project project) {
    }

    public static void stopByProject(Project project) {

    }

    @Override
    public void rollback() {

    }
}
