package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.Locale;

/**
 * TodoWrite：模型维护的任务清单。清单由页面显示，工具结果把当前清单及各状态的数量告诉模型。
 */
public class TodoWriteListTool extends CodeAgentBaseToolAbs {
    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONArray todos = toolResult.getJSONObject("arguments").getJSONArray("todos");
        int completed = 0;
        int inProgress = 0;
        StringBuilder list = new StringBuilder();
        for (Object item : todos) {
            // Non-object entries are left out of the counts and the list but still count toward
            // the total, so they end up as pending.
            if (!(item instanceof JSONObject)) {
                continue;
            }
            JSONObject todo = (JSONObject) item;
            String status = todo.getString("status");
            if ("completed".equalsIgnoreCase(status)) {
                completed++;
            } else if ("in_progress".equalsIgnoreCase(status)) {
                inProgress++;
            }
            list.append("\n- [").append(status).append("] ").append(todo.getString("content"));
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> dotSave(messageObj, "", project, false));
        // Pending is derived: 5 entries with 2 completed and 1 in progress report 2 pending, which
        // includes any entry with another or missing status.
        return String.format(Locale.ROOT, "The todo list was updated: %d tasks, %d completed, %d in progress, "
                + "%d pending. Keep it up to date as you work on the tasks.%s", todos.size(), completed, inProgress,
            todos.size() - completed - inProgress, list);
    }
}
