/*
 * Runs a fixed chain of checks before a CodeAgent tool runs: the reject handler first, then the
 * argument check handler, stopping at the first that returns false.
 */
package com.huawei.snap.chat.agent.codeagent.tools.check;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.tool.check.AgentModeHandler;
import com.intellij.openapi.project.Project;

import java.util.List;

/**
 * CodeAgent工具（SDK工具）执行前的校验链：先处理用户拒绝，再校验工具是否允许及必填参数。
 * 任一环不通过，其结果消息发回模型，工具不执行。
 */
public class CodeAgentToolContext {
    /**
     * The list order is the check order, and the list cannot be changed.
     */
    private final List<AgentModeHandler> handlers = List.of(new CodeAgentToolRejectHandle(),
        new CodeAgentToolArgumentCheckHandle());

    /**
     * 依次执行校验
     *
     * @param messageObj 工具执行消息
     * @param project 工程
     * @return true表示可以执行工具
     */
    public boolean executeHandle(JSONObject messageObj, Project project) {
        for (AgentModeHandler handler : handlers) {
            if (!handler.handle(messageObj, project)) {
                return false;
            }
        }
        return true;
    }
}
