/*
 * Defines an application-level service for model selection and dialog input limits, with default
 * methods that an implementation can override. The defaults impose no input limit and report an
 * empty model list. They store the last selected model id in PropertiesComponent, under separate
 * keys for the chat and inline windows. Replies are JSON objects with a type and a value; the
 * inline flag decides whether they go to the inline chat panel or through the chat message
 * manager.
 */
package com.huawei.snap.chat.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.codeelf.common.model.language.UserModel;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public interface UserModelService {
    static UserModelService getInstance() {
        // Resolves whichever implementation the platform registers for this interface, so calls
        // made through getInstance use that implementation's overrides.
        return ApplicationManager.getApplication().getService(UserModelService.class);
    }

    /**
     * 获取对话框输入的最大长度限制
     *
     * @param agentId  对话类型
     * @param modelId  modelId
     * @return 上下文长度限制
     */
    default Integer getInputLimit(String agentId, String modelId) {
        // Integer.MAX_VALUE means no limit unless an implementation overrides this method.
        return Integer.MAX_VALUE;
    }

    /**
     * 更新对话框输入的最大长度限制
     *
     * @param agentId  对话类型
     * @param modelId  modelId
     * @param inputLength 上下文长度限制
     */
    default void updateInputLimit(String agentId, String modelId, Integer inputLength) {

    }

    default String getInputLimitMapKey(String agentId, String modelId) {
        // Joins the ids with a slash, e.g. agent chat and model m1 give chat/m1; a null id appears
        // as the text null.
        return agentId + "/" + modelId;
    }

    default void getAgentConfig(Project project, boolean inline) {
        List<UserModel> modelList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_AGENT_CONFIG.getType());
        // The default always sends an empty list.
        jsonObject.put("value", modelList);
        if (inline) {
            InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(jsonObject));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        }
    }

    /**
     * 获取用户可用模型列表
     *
     * @param project
     * @param inline 要发送到的窗口类型：Chat窗口或行内对话窗口
     */
    default void getAgentConfig(Project project, String agentId, boolean inline) {
        // The default ignores the agent id.
        getAgentConfig(project, inline);
    }

    /**
     * 获取用户选择的缓存
     *
     * @param project
     */
    default void getAgentConfigCache(Project project, boolean inline) {
        // 从Persistent中拿取缓存
        String lastSelectModelId = PropertiesComponent.getInstance().getValue(inline ? "lastInlineChatSelectModelId" : "lastSelectModelId");
        // DT agent ids are mapped through DTAgentUtil only for the chat window; the inline value
        // is sent as stored and may be null before any selection.
        if (!inline && DTAgentUtil.isDTAgent(lastSelectModelId)) {
            lastSelectModelId = DTAgentUtil.setDTAgentLastSelectModelId(lastSelectModelId);
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", ChatMessagePostType.RETURN_AGENT_CONFIG_CACHE.getType());
        jsonObject.put("value", lastSelectModelId);
        if (inline) {
            InlineChatService.getInstance(project).getPanel().postRawMessage(JSON.toJSONString(jsonObject));
        } else {
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        }
    }

    /**
     * 存储用户选择信息
     */
    default void storeAgentConfig(String messageValue, boolean inline) {
        // Writes the same two keys that getAgentConfigCache reads, so inline and chat selections
        // are kept apart.
        PropertiesComponent.getInstance().setValue(inline ? "lastInlineChatSelectModelId" : "lastSelectModelId", messageValue);
    }

    /**
     * 刷新用户可用模型列表
     *
     * @param response
     */
    default void refreshAgentConfig(PolicyBundleResponse response) {
        // The response argument is not used; every open project gets a fresh model list in both
        // windows through the registered service.
        Arrays.stream(ProjectManager.getInstance().getOpenProjects()).forEach(myProject -> {
            getInstance().getAgentConfig(myProject, false);
            getInstance().getAgentConfig(myProject, true);
        });
    }
}
