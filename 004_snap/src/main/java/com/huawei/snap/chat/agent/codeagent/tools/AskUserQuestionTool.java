/*
 * Answers the ask_followup_question tool by flagging the chat as in a tool step, recording the
 * call for dotting on a pooled thread, and returning the user's answer.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* 向用户提出问题以收集明确说明、澄清并做出决策。在以下情况下使用：获取偏好或需求
*/
public class AskUserQuestionTool extends CodeAgentBaseToolAbs {

    private static final Logger log = LoggerFactory.getLogger(AskUserQuestionTool.class);
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            dotSave(messageObj, "", project, false);
        });
        // The answer comes from the feedback field of toolResult and is null when that field is
        // absent.
        return toolResult.getString("feedback");
    }
}
