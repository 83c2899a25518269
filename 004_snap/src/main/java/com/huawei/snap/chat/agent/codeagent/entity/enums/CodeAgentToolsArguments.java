package com.huawei.snap.chat.agent.codeagent.entity.enums;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.CodeAgentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 表示请求入参校验 -- 必填字段校验
 *
 */
public class CodeAgentToolsArguments {

    /**
     * Keyed by the exact tool name, so every lookup through this map is case-sensitive.
     */
    private static final Map<String, List<String>> TOOL_REQUIRE_ARGUMENTS_MAP = Arrays
            .stream(CodeAgentToolTypeEnum.values())
            .collect(Collectors.toMap(CodeAgentToolTypeEnum::getToolName, CodeAgentToolTypeEnum::getToolRequireAragmentList));
    private static final List<String> TODOS_FIELDS = Arrays.asList("content","status");

    /**
     * 判断包含todowrite在内的工具的arguments必填字段是否存在,并对todowrite的字段进行细化校验
     *
     * @param toolName 工具名称
     * @param arguments 工具arguments
     * @return 缺失的字段
     */
    public static Map<String,String> missingArguments(String toolName, Map<String, Object> arguments) {
        // An empty name yields an empty result, meaning nothing is reported missing. Unknown tools
        // are treated the same way. A null argument map is checked as an empty one.
        if (StringUtils.isEmpty(toolName)) {
            return new HashMap<>();
        }
        if (ObjectUtils.isEmpty(arguments)) {
            arguments = new HashMap<>();
        }
        List<String> matchedTool = findMatchingTool(toolName);
        if (matchedTool == null) {
            return new HashMap<>();
        }
        return getMissingArguments(matchedTool,arguments,toolName);
    }

    /**
     * Returns null rather than an empty list for an unknown name, and missingArguments reads that
     * null as nothing to report.
     */
    private static List<String> findMatchingTool(String toolName) {
        if (TOOL_REQUIRE_ARGUMENTS_MAP.containsKey(toolName)) {
            return TOOL_REQUIRE_ARGUMENTS_MAP.get(toolName);
        }
        return null;
    }

    // 获取缺失的字段
    private static Map<String,String> getMissingArguments(List<String> tool, Map<String, Object> arguments,
                                                          String toolName) {
        Map<String,String> missArgumentsMap = new HashMap<>();
        List<String> missingArguments = new ArrayList<>();
        if(CodeAgentToolTypeEnum.TODO_WRITE.getToolName().equalsIgnoreCase(toolName)) {
            JSONArray todosArray = JSONArray.parseArray(JSON.toJSONString(arguments.get("todos")));
            if(Objects.isNull(todosArray)) {
                missingArguments.add("todos");
            } else {
                for(Object todoObject : todosArray) {
                    // Entries that are not JSON objects are skipped, so an array holding only such
                    // entries passes the check.
                    if(!(todoObject instanceof JSONObject)) {
                        continue;
                    }
                    JSONObject todo = (JSONObject) todoObject;
                    for(String requiredField : TODOS_FIELDS) {
                        if(!todo.containsKey(requiredField) && !missingArguments.contains(requiredField)) {
                            missingArguments.add(requiredField);
                        }
                    }
                }
            }
        } else {
            // Only key presence is tested, so a key mapped to null or to an empty string counts as
            // supplied.
            for(String requiredArgument : tool) {
                if(!arguments.containsKey(requiredArgument)) {
                    missingArguments.add(requiredArgument);
                }
            }
        }
        if (missingArguments.isEmpty()) {
            return missArgumentsMap;
        }
        // For example, Edit called with only file_path yields arguments "old_string,new_string"
        // and toolName "Edit".
        missArgumentsMap.put("arguments",String.join(",",missingArguments)) ;
        missArgumentsMap.put("toolName",toolName);
        return missArgumentsMap;
    }

    /**
     * 判断工具是否为内置工具或已注册的mcp工具
     *
     * @param toolName 工具名称
     * @return 是否支持
     */
    public static boolean isToolSupport(String toolName) {
        return TOOL_REQUIRE_ARGUMENTS_MAP.containsKey(toolName) || CodeAgentService.mcpSever.containsKey(toolName) ;
    }
}
