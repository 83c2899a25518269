/*
 * Reads file_path through ReadFileTool. When offset and limit are both zero or absent, it builds a
 * whole-file request; otherwise it passes both values on.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huaweicloud.devspore.tools.jetbrains.ReadFileTool;
import com.intellij.openapi.project.Project;

public class ReadTool extends CodeAgentBaseToolAbs{

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String filePath = arguments.getString("file_path");
        // Values pass through String.valueOf before parseInt, so both 20 and "20" work, while a
        // non-numeric value throws NumberFormatException.
        int offset = Integer.parseInt(String.valueOf(arguments.getOrDefault("offset", "0")));
        int limit = Integer.parseInt(String.valueOf(arguments.getOrDefault("limit", "0")));
        ReadFileTool.ReadFileRequest request;
        // If only one value is non-zero, e.g. offset 10 and limit 0, the three-argument request is
        // used with limit 0.
        if (offset == 0 && limit == 0) {
            request = new ReadFileTool.ReadFileRequest(filePath);
        } else {
            request = new ReadFileTool.ReadFileRequest(filePath, offset, limit);
        }
        return ReadFileTool.readFile(request, project);
    }
}
