/*
 * Decides whether the write-file tool in an agent answer shows a diff before writing, based on the
 * agent, the request flag and a saved JSON setting.
 */
package com.huawei.snap.chat.util;

import com.alibaba.fastjson.JSON;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.model.ChatMessage;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体回答中写文件工具的差异预览开关
 */
public final class AgentDiffUtil {
    private AgentDiffUtil() {
    }

    /**
     * 是否预览差异：CodeAgent与ask智能体按本次请求或保存的预览开关（未保存时预览），其他智能体总是预览
     *
     * @param agentId 智能体
     * @param parameters 本次回答的参数
     * @param chatMessage 正在输出的消息
     * @return 是否预览
     */
    public static Boolean isShowDiff(String agentId, ChatInStreamParameters parameters, ChatMessage chatMessage) {
        if (!AgentUtil.isCodeAgent(agentId) && !AgentUtil.isDefaultAgent(agentId)) {
            return Boolean.TRUE;
        }
        // The request flag can only turn preview on; false falls through to the saved setting.
        if (parameters != null && parameters.diffViewPreview) {
            return Boolean.TRUE;
        }
        DiffViewPreviewPersistentState state = DiffViewPreviewPersistentState.getInstance();
        if (state == null || StringUtils.isBlank(state.stateValue)) {
            return Boolean.TRUE;
        }
        // Saved JSON without a diffViewPreview key, such as {}, gives false.
        return Boolean.TRUE.equals(JSON.parseObject(state.stateValue).getBoolean("diffViewPreview"));
    }
}
