/*
 * Runs the Bash tool's command in the project directory through BashCallBackTool and streams its
 * output into the chat while it runs. execute returns an empty string at once. The real result is
 * delivered later, when the returned future completes: it is appended to the request's tool_result
 * and the request is resubmitted as a new question. Output and error lines share one
 * FullLogAccumulator, and the callbacks reuse a single ChatMessage of the bash-output type to push
 * the latest 30 lines whenever enough new text has built up or a line ends.
 */
package com.huawei.snap.chat.agent.codeagent.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.ProjectUtils;
import com.huawei.snap.chat.agent.codeagent.entity.enums.CodeAgentToolTypeEnum;
import com.huawei.snap.chat.agent.codeagent.util.FullLogAccumulator;
import com.huawei.snap.chat.agent.codeagent.util.GitBashFinder;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huaweicloud.devspore.tools.jetbrains.BashCallBackTool;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 在终端中执行命令
 *
 */
public class BashExecutionTool extends CodeAgentBaseToolAbs {
    private static final Logger log = LoggerFactory.getLogger(BashExecutionTool.class);
    /**
     * Minimum growth in accumulated characters, as counted by calculateLinesCharCount, before
     * another streamed update is sent.
     */
    private static final int OUTPUT_TRIGGER_THRESHOLD = 1000;

    @Override
    public Boolean isDefaultExecute() {
        return Boolean.FALSE;
    }

    @Override
    public String execute(JSONObject messageObj, Project project, JSONObject toolResult) {
        asynchronousExecute(messageObj, project, toolResult);
        return "";
    }

    private void asynchronousExecute(JSONObject messageObj, Project project, JSONObject toolResult) {
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        // A message without an arguments key is dropped, and no chat output or result is sent
        // back.
        if (messageObj == null || !messageObj.containsKey("arguments")) {
            log.debug("execute command tool, no arguments");
            return;
        }

        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        ChatMessageManager.getInstance(project).setToolFlag(true);
        if (ProjectUtils.isInvalidProject(project)) {
            return;
        }
        // Without taskParameters there is nowhere to attach the result, so the command is not run.
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        if (taskParameters == null) {
            return;
        }
        JSONArray toolResults = taskParameters.getJSONArray("tool_result");
        JSONArray objects = new JSONArray();
        // Carries the message's currentMode into the request that is later resubmitted with the
        // result.
        requestBody.put("currentMode", messageObj.getString("currentMode"));

        // The Git path is looked up once and cached on the project. If the finder returns an empty
        // value, nothing is cached and the lookup repeats on the next call.
        if (StringUtils.isEmpty(project.getUserData(BashCallBackTool.GIT_PATH_KEY))) {
            String gitPath = GitBashFinder.getGitPath(project);
            if (StringUtils.isNotEmpty(gitPath)) {
                project.putUserData(BashCallBackTool.GIT_PATH_KEY, gitPath);
            }
        }

        // The command runs only if the request's tool_result list holds an entry named Bash,
        // compared ignoring case; the matched entry itself is not used further.
        Optional<Object> tro = toolResults.stream().filter(e -> {
            JSONObject tr = (JSONObject)e;
            String toolName = tr.getString("name");

            return CodeAgentToolTypeEnum.BASH.getToolName().equalsIgnoreCase(toolName);
        }).findFirst();

        if (!tro.isPresent()) {
            log.info("No command execution tool is matched.");
            return;
        }

        // The command parameters come from toolResult, not from messageObj. A missing timeout
        // defaults to 600000. Because of String.valueOf, both numeric and string timeout values
        // parse, while a non-numeric one throws NumberFormatException.
        JSONObject arguments = toolResult.getJSONObject("arguments");
        String command = arguments.getString("command");
        String description = arguments.getString("description");
        long timeout = Long.parseLong(String.valueOf(arguments.getOrDefault("timeout", "600000")));
        String dirPath = project.getBasePath();

        BashCallBackTool.BashRequest bashRequest = new BashCallBackTool.BashRequest(command, description, timeout, dirPath);

        FullLogAccumulator logAccumulator = new FullLogAccumulator();
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.ADD_BASH_OUTPUT.getType());
        // Shared by both log callbacks to remember the character count at the last streamed
        // update. A holder is needed because lambdas can only capture effectively final locals.
        AtomicInteger lastSentTotalCharCount = new AtomicInteger(0);

        BashCallBackTool.ExecutionCallback callback = new BashCallBackTool.ExecutionCallback()
                .onOutputLog(outputLine -> {
                    logAccumulator.appendStdout(outputLine);
                    triggerSendIfNeeded(logAccumulator, chatMessage, project, lastSentTotalCharCount);
                })
                .onErrorLog(errorLine -> {
                    // Error lines go into the stdout buffer too, so the streamed and final tails
                    // show both streams in the order the callbacks deliver them.
                    logAccumulator.appendStdout(errorLine);
                    triggerSendIfNeeded(logAccumulator, chatMessage, project, lastSentTotalCharCount);
                })
                .onFailure(failMsg -> {
                    outputFullLogLastLines(logAccumulator, chatMessage, project);
                    chatMessage.setValue(failMsg);
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                });

        BashCallBackTool tool = new BashCallBackTool();
        CompletableFuture<String> resultFuture = tool.executeBash(bashRequest, callback, project);
        // On completion the tail is flushed and the trimmed result is sent as a successful
        // bash-output message. The result is then resubmitted with the request, and the
        // accumulator is cleared last.
        resultFuture.thenAccept(finalResult -> {
            outputFullLogLastLines(logAccumulator, chatMessage, project);
            String result = getCommandOutput(finalResult);
            chatMessage.setValue(result);
            chatMessage.setSuccess(true);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            log.info("execute bash tool result: {}", result);
            sendExeResult(project, toolResult, result, objects, taskParameters, requestBody);
            logAccumulator.clear();
        });
    }

    private void triggerSendIfNeeded(FullLogAccumulator logAccumulator, ChatMessage chatMessage, Project project,
                                     AtomicInteger lastSentTotalCharCount) {
        int currentTotalCharCount = calculateLinesCharCount(logAccumulator.getStdoutLines());
        // For example, after an update at 1200 characters, reaching 2150 (growth 950) sends
        // nothing unless the last line ends with the line separator, while reaching 2200 sends.
        if (currentTotalCharCount - lastSentTotalCharCount.get() >= OUTPUT_TRIGGER_THRESHOLD || isLastLineComplete(logAccumulator)) {
            outputFullLogLastLines(logAccumulator, chatMessage, project);
            lastSentTotalCharCount.set(currentTotalCharCount);
        }
    }

    /**
     * Separators are counted between lines but not after the last one. For example, ["ab", "cde"]
     * gives 6 with a one-character separator and 7 with a two-character one.
     */
    private int calculateLinesCharCount(List<String> lines) {
        if (CollectionUtils.isEmpty(lines)) {
            return 0;
        }
        int charCount = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            charCount += line.length();
            if (i < lines.size() - 1) {
                charCount += System.lineSeparator().length();
            }
        }
        return charCount;
    }

    private void outputFullLogLastLines(FullLogAccumulator logAccumulator, ChatMessage chatMessage, Project project) {
        List<String> allLines = new ArrayList<>();
        allLines.addAll(logAccumulator.getStdoutLines());

        if (CollectionUtils.isEmpty(allLines)) {
            return;
        }

        int startIndex = Math.max(0, allLines.size() - 30);
        List<String> last30Lines = allLines.subList(startIndex, allLines.size());

        String output = last30Lines.stream()
                .collect(Collectors.joining(System.lineSeparator()))
                .trim();

        // Output that is empty after trimming is not sent.
        if (StringUtils.isNotEmpty(output)) {
            chatMessage.setValue(output);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        }
    }

    private boolean isLastLineComplete(FullLogAccumulator logAccumulator) {
        // A stderr last line that ends with the separator counts as complete; otherwise the stdout
        // buffer's last line decides.
        List<String> stderrLines = logAccumulator.getStderrLines();
        if (CollectionUtils.isNotEmpty(stderrLines)) {
            String lastLine = stderrLines.get(stderrLines.size() - 1);
            if (lastLine.endsWith(System.lineSeparator())) {
                return true;
            }
        }

        List<String> stdoutLines = logAccumulator.getStdoutLines();
        if (CollectionUtils.isNotEmpty(stdoutLines)) {
            String lastLine = stdoutLines.get(stdoutLines.size() - 1);
            return lastLine.endsWith(System.lineSeparator());
        }

        return false;
    }

    /**
     * Unlike the base class's sendExeResult, this resubmits through
     * ChatMessageManager.addQuestionByClick. It also takes the status from toolResult via
     * buildAgentToolExcResult, so any status other than ok is sent as REJECT.
     */
    private void sendExeResult(Project project, JSONObject toolResult, String excResult, JSONArray objects,
                               JSONObject taskParameters, JSONObject requestBody) {
        AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, excResult);
        objects.add(agentToolResult);
        // tool_result is replaced with the new list before initToolResult reads it. The first
        // entry it sees is therefore this call's result, not the incoming entry.
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);
        initToolResult(requestBody, objects);
        ChatMessageManager.getInstance(project).addQuestionByClick(requestBody.toJSONString());
    }

    /**
     * Leaves requestBody's taskParameters as a JSON string, not an object, holding only the first
     * tool_result entry with its result set. If tool_result is empty or its first entry is null,
     * requestBody stays as it is.
     */
    private void initToolResult(JSONObject requestBody, JSONArray objects) {
        JSONObject taskJsonObj = requestBody.getJSONObject("taskParameters");
        JSONArray toolResults = taskJsonObj.getJSONArray("tool_result");
        if (CollectionUtils.isEmpty(toolResults)) {
            return;
        }
        JSONObject toolResult = toolResults.getJSONObject(0);
        if (Objects.isNull(toolResult)) {
            return;
        }
        toolResult.put("result",objects.getJSONObject(0).getString("result"));
        taskJsonObj.put("tool_result", Arrays.asList(toolResult));
        requestBody.put("taskParameters", taskJsonObj.toJSONString());
    }

    private String getCommandOutput(String commandLog) {
        // 超过100行时只保留前20行和最后80行
        List<String> result = Arrays.asList(commandLog.split("\n"));
        if (result.size() > 100) {
            List<String> trimmedResult = new ArrayList<>();
            trimmedResult.addAll(result.subList(0, 20));
            trimmedResult.add("... (omitted " + (result.size() - 100) + " lines) ...");
            trimmedResult.addAll(result.subList(result.size() - 80, result.size()));
            return String.join("\n", trimmedResult).trim();
        }
        return commandLog;
    }
}
