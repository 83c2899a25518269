package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * CodeAgent工具接口
 */
public interface ICodeAgentBaseTool {
    /**
     * 获取权限，涉及用户的操作
     */
    void getPermissions();

    /**
     * 流式输出时预览工具调用
     *
     * @param toolUse 模型输出的工具调用
     * @param params 预览参数（如diffView）
     * @param project 工程
     * @param requestDottingInfo 打点信息
     */
    void preview(ModelOutPut toolUse, JSONObject params, Project project, RequestDottingInfoBuilder requestDottingInfo);

    /**
     * 执行工具
     *
     * @param messageObj 工具执行消息
     * @param project 工程
     * @param toolResult 本次工具调用（name、arguments、status、feedback、id）
     * @return 工具结果，异步工具返回空串
     */
    String execute(JSONObject messageObj, Project project, JSONObject toolResult);

    /**
     * 采纳打点
     *
     * @param data 工具执行消息
     * @param saveContent 采纳内容
     * @param project 工程
     * @param isDiffContent 内容是否为差异
     */
    void dotSave(JSONObject data, String saveContent, @NotNull Project project, boolean isDiffContent);
}
