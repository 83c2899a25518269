/*
 * Checks a CodeAgent tool call before it runs and builds the text to send back to the model when
 * the call is rejected. The constructor registers codeAgentCheck under the "CodeAgent" key of the
 * inherited agentValidationMap. The check first rejects tool names that CodeAgentToolsArguments
 * does not support. It then asks which required arguments are missing. On any failure it sets the
 * inherited resultMsg and returns false, and it returns true when nothing is missing.
 */
package com.huawei.snap.chat.agent.codeagent.tools.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolsArguments;
import com.huawei.snap.chat.tool.check.AgentModeHandler;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CodeAgentToolArgumentCheckHandle 校验工具的入参是否完整合法
 *
 */
public class CodeAgentToolArgumentCheckHandle extends AgentModeHandler {
    private static final Logger log = LoggerFactory.getLogger(CodeAgentToolArgumentCheckHandle.class);

    /**
     * The first %s takes the tool name and the second takes the missing parameter text.
     */
    private static final String RESPONSE_CONTENT_EXAMPLE = "The %s tool execution failed with the following error:\n"
        + "<error>\n"
        + "    Missing value for required parameter %s. Please retry with complete response.\n"
        + "</error>\n";
    private static final String ILLEGAL_TOOL_CONTENT_EXAMPLE = "<tool_call_error>\n"
        + "    The %s tool you are attempting to invoke is not in the permitted tools list—"
        + "please select one tool at a time and only use it from the provided set of tools.\n"
        + "</tool_call_error>\n";
    private static final String TOOLS_PARSE_ERROR = "Failed to parse current tool parameters. "
        + "Please re-invoke the tool according to the parameter format.\n";

    /**
     * 默认构造方法，初始化agentValidationMap
     */
    protected CodeAgentToolArgumentCheckHandle() {
        agentValidationMap = new HashMap<>();
        // The map key is the agent id that the base handler looks up to choose this validator.
        agentValidationMap.put("CodeAgent", (BiFunction<JSONObject, Project, Boolean>) this::codeAgentCheck);
    }

    private boolean codeAgentCheck(JSONObject jsonObject, Project myProject) {
        try {
            String toolName = jsonObject.getString("name");
            if (!CodeAgentToolsArguments.isToolSupport(toolName)) {
                resultMsg = buildIllegalToolMessage(toolName);
                return false;
            }
            // A call with no "arguments" key yields null here, which is passed on to
            // missingArguments as it stands.
            Map<String, Object> arguments = jsonObject.getObject("arguments", Map.class);
            Map<String, String> missingArgumentMap = CodeAgentToolsArguments.missingArguments(toolName, arguments);
            // A null or empty result means every required argument is present, so the call passes.
            if (!MapUtils.isNotEmpty(missingArgumentMap)) {
                return true;
            }
            // The missing-argument map is written onto the incoming message under
            // missing_arguments and then read back into a HashMap. The caller's jsonObject
            // therefore keeps that key after this check.
            jsonObject.put("missing_arguments", JSON.toJSONString(missingArgumentMap));
            HashMap<String, String> missingArgumentsMap = JSON.parseObject(jsonObject.getString("missing_arguments"),
                HashMap.class);
            resultMsg = buildErrorMessage(missingArgumentsMap);
            return false;
        } catch (Exception e) {
            log.error("codeAgent parse tool arguments error, error msg is {}, error stack is {}", e.getMessage(), e);
            resultMsg = TOOLS_PARSE_ERROR;
            return false;
        }
    }

    private String buildErrorMessage(Map<String, String> missArgumentsMap) {
        // buildErrorMessage expects the keys "arguments" and "toolName"; if either is absent,
        // String.format prints "null" in its place.
        String arguments = missArgumentsMap.get("arguments");
        String toolName = missArgumentsMap.get("toolName");
        return String.format(RESPONSE_CONTENT_EXAMPLE, toolName, arguments);
    }

    private String buildIllegalToolMessage(String toolName) {
        return String.format(ILLEGAL_TOOL_CONTENT_EXAMPLE, toolName);
    }
}
