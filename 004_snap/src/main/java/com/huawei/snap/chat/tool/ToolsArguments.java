/*
 * Lists the arguments that must be present and non-blank for a subset of ToolsType tools. of finds
 * an entry by enum name or by tool name, and missingArguments uses it to report which required
 * names a given argument map lacks.
 */
package com.huawei.snap.chat.tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 插件侧工具的必填参数
 */
public enum ToolsArguments {
    READ_FILE(ToolsType.READ_FILE, List.of("path")),
    WRITE_TO_FILE(ToolsType.WRITE_TO_FILE, List.of("path", "content")),
    REPLACE_IN_FILE(ToolsType.REPLACE_IN_FILE, List.of("path", "diff")),
    LIST_FILES(ToolsType.LIST_FILES, List.of("path")),
    SEARCH_FILES(ToolsType.SEARCH_FILES, List.of("path", "regex")),
    EXECUTE_COMMAND(ToolsType.EXECUTE_COMMAND, List.of("command")),
    CODEBASE_SEARCH(ToolsType.CODEBASE_SEARCH, List.of("query")),
    ASK_FOLLOWUP_QUESTION(ToolsType.ASK_FOLLOWUP_QUESTION, List.of("question")),
    UPDATE_TODO_LIST(ToolsType.UPDATE_TODO_LIST, List.of("todos")),
    OPEN_FUNCTION(ToolsType.OPEN_FUNCTION, List.of("path", "function_signature"));

    private final ToolsType toolsType;

    private final List<String> requiredArguments;

    ToolsArguments(ToolsType toolsType, List<String> requiredArguments) {
        this.toolsType = toolsType;
        this.requiredArguments = requiredArguments;
    }

    public List<String> getRequiredArguments() {
        return requiredArguments;
    }

    /**
     * 按枚举名或工具名查找
     *
     * @param name 枚举名（如LIST_FILES）或工具名（如list_files）
     * @return 枚举，未知时为null
     */
    public static ToolsArguments of(String name) {
        for (ToolsArguments value : values()) {
            // The enum name is matched ignoring case and the tool name exactly. A null name
            // matches neither, so it returns null.
            if (value.name().equalsIgnoreCase(name) || value.toolsType.getToolName().equals(name)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 缺失的必填参数
     *
     * @param name 枚举名或工具名
     * @param arguments 参数
     * @return 缺失时为{arguments: "a,b", toolName: 工具名}，否则为空
     */
    public static Map<String, String> missingArguments(String name, Map<String, Object> arguments) {
        Map<String, String> result = new HashMap<>();
        ToolsArguments tool = of(name);
        // For an unknown tool the map stays empty, so callers see no missing arguments.
        if (tool == null) {
            return result;
        }
        List<String> missing = new ArrayList<>();
        for (String required : tool.requiredArguments) {
            // ObjectUtils.isEmpty catches null and empty values. The isBlank check on the text
            // form also catches whitespace-only strings. Null arguments mark every required name
            // as missing.
            if (arguments == null || ObjectUtils.isEmpty(arguments.get(required))
                || StringUtils.isBlank(String.valueOf(arguments.get(required)))) {
                missing.add(required);
            }
        }
        if (!missing.isEmpty()) {
            // Names are joined in declared order. Example: read_file with {path: " "} gives
            // {arguments: "path", toolName: "read_file"}.
            result.put("arguments", String.join(",", missing));
            result.put("toolName", tool.toolsType.getToolName());
        }
        return result;
    }
}
