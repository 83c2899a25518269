/*
 * Runs a fixed chain of checks on a tool-execution message before a plugin-side agent tool runs:
 * whether the user refused the call, whether the current mode allows the tool, and whether all
 * required arguments are present. executeHandle asks the handlers in list order and stops at the
 * first one that fails. A failing check returns false and stores its message in resultMsg for the
 * model. Each handler registers its check in agentValidationMap under the complex codemate agent
 * mode key. AgentHandler also reports support for any ask agent.
 */
package com.huawei.snap.chat.tool.check;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.tool.BashTool;
import com.huawei.snap.chat.tool.ToolsArguments;
import com.intellij.openapi.project.Project;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.commons.collections4.MapUtils;

/**
 * ask / code智能体插件侧工具执行前的校验链：用户拒绝、当前模式是否允许该工具、必填参数。
 * 任一环不通过，其结果消息发回模型，工具不执行。
 */
public class AgentToolContext {
    /**
     * The list order is the check order, so a refused call reports the user's feedback rather than
     * a mode or argument error.
     */
    private final List<AgentModeHandler> handlers = List.of(new RejectHandler(), new ModeHandler(),
        new ArgumentHandler());

    /**
     * 依次执行校验
     *
     * @param messageObj 工具执行消息
     * @param project 工程
     * @return true表示可以执行工具
     */
    public boolean executeHandle(JSONObject messageObj, Project project) {
        for (AgentModeHandler handler : handlers) {
            // A false result ends the chain at once, so later handlers neither run nor set their
            // resultMsg.
            if (!handler.handle(messageObj, project)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 校验适用于ask智能体的agent模式和CodeAgent
     */
    private abstract static class AgentHandler extends AgentModeHandler {
        AgentHandler() {
            agentValidationMap = new HashMap<>();
            // Ties the subclass's check to the complex codemate agent mode, so every handler below
            // uses this mode key without registering it again.
            agentValidationMap.put(AgentUtil.COMPLEX_CODEMATE_AGENT_MODE,
                (BiFunction<JSONObject, Project, Boolean>) this::check);
        }

        @Override
        protected boolean isSupport(String agentId, Project myProject) {
            // Ask agents count as supported whatever the inherited rule decides, so the same
            // checks run for them as for the code agent mode.
            return AgentUtil.isAskAgent(myProject, agentId) || super.isSupport(agentId, myProject);
        }

        abstract boolean check(JSONObject messageObj, Project project);
    }

    /**
     * 用户拒绝执行：把用户反馈告诉模型
     */
    private static class RejectHandler extends AgentHandler {
        @Override
        boolean check(JSONObject messageObj, Project project) {
            // Any operation other than exactly "no", including a missing one, lets the call
            // through.
            if (!"no".equals(messageObj.getString("operation"))) {
                return true;
            }
            // Builds the refusal message from the tool name and the user's feedback, which may be
            // an empty string.
            resultMsg = String.format(BashTool.REJECT_PROMPT_TEMPLATE, messageObj.getString("name"),
                feedback(messageObj));
            return false;
        }

        private static String feedback(JSONObject messageObj) {
            JSONObject requestBody = messageObj.getJSONObject("requestBody");
            // taskParameters is JSON carried as a string inside requestBody, so it is parsed a
            // second time; a missing level at any step gives no feedback.
            JSONObject taskParameters = requestBody == null ? null
                : JSON.parseObject(requestBody.getString("taskParameters"));
            JSONArray toolResults = taskParameters == null ? null : taskParameters.getJSONArray("tool_result");
            if (toolResults == null || toolResults.isEmpty()) {
                return "";
            }
            // Only the first tool_result entry's feedback is used.
            return toolResults.getJSONObject(0).getString("feedback");
        }
    }

    /**
     * 当前模式不允许的工具（如ask模式下写文件）
     */
    private static class ModeHandler extends AgentHandler {
        private static final String MODE_NOT_SUPPORT = "The %s tool is not available in %s mode. "
            + "Please use the tools allowed in the current mode.";

        @Override
        boolean check(JSONObject messageObj, Project project) {
            String mode = messageObj.getString("currentMode");
            String toolName = messageObj.getString("name");
            // A blank or unknown mode counts as code mode, which allows every tool.
            if (ModelSupportToolsEnum.isSupport(mode, toolName)) {
                return true;
            }
            resultMsg = String.format(MODE_NOT_SUPPORT, toolName, mode);
            return false;
        }
    }

    /**
     * 必填参数缺失
     */
    private static class ArgumentHandler extends AgentHandler {
        private static final String MISSING_ARGUMENTS = "The %s tool execution failed with the following error:\n"
            + "<error>\n"
            + "    Missing value for required parameter %s. Please retry with complete response.\n"
            + "</error>\n";

        @Override
        boolean check(JSONObject messageObj, Project project) {
            JSONObject arguments = messageObj.getJSONObject("arguments");
            // A null arguments object becomes an empty map, so every required parameter is
            // reported as missing.
            Map<String, Object> argumentMap = arguments == null ? new HashMap<>() : arguments;
            Map<String, String> missing = ToolsArguments.missingArguments(messageObj.getString("name"), argumentMap);
            if (MapUtils.isEmpty(missing)) {
                return true;
            }
            // The missing map carries the keys "toolName" and "arguments", which fill the two
            // placeholders in the message.
            resultMsg = String.format(MISSING_ARGUMENTS, missing.get("toolName"), missing.get("arguments"));
            return false;
        }
    }
}
