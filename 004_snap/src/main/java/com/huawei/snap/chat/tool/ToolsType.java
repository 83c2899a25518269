/*
 * Gives each agent tool the wire name that other classes compare tool-call names against.
 * getPluginTools turns every constant into a {"tool_name": ...} object, in declaration order.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 智能体工具
 *
 * The tools the plug-in runs itself for an agent; {@link #getPluginTools()} lists them to the server as
 * {@code plugin_tools} ({"tool_name": ...}).
 */
public enum ToolsType {
    READ_FILE("read_file"),
    WRITE_TO_FILE("write_to_file"),
    REPLACE_IN_FILE("replace_in_file"),
    LIST_FILES("list_files"),
    SEARCH_FILES("search_files"),
    EXECUTE_COMMAND("execute_command"),
    CODEBASE_SEARCH("codebase_search"),
    QUERY_FILE_FROM_CODEBASE("query_file_from_codebase"),
    OPEN_FUNCTION("open_function"),
    ASK_FOLLOWUP_QUESTION("ask_followup_question"),
    ASK_ACCEPT_SCHEME("ask_accept_scheme"),
    ATTEMPT_COMPLETION("attempt_completion"),
    PLAN_MODE_RESPOND("plan_mode_respond"),
    PLAN_GENERATION("plan_generation"),
    SHOW_PLAN("show_plan"),
    SWITCH_MODE("switch_mode"),
    UPDATE_RESULT("update_result"),
    UPDATE_TODO_LIST("update_todo_list"),
    USE_MCP_TOOL("use_mcp_tool"),
    EXTRACT_FAILED_UT_FILE("extract_failed_ut_file");

    private final String toolName;

    ToolsType(String toolName) {
        this.toolName = toolName;
    }

    public String getToolName() {
        return toolName;
    }

    /**
     * 插件侧工具列表
     *
     * @return [{"tool_name": ...}] for every tool
     */
    public static JSONArray getPluginTools() {
        JSONArray tools = new JSONArray();
        // Every constant is listed, including tools that have no required-argument entry in
        // ToolsArguments.
        for (ToolsType type : values()) {
            JSONObject tool = new JSONObject();
            tool.put("tool_name", type.toolName);
            tools.add(tool);
        }
        return tools;
    }
}
