/*
 * Runs commands the model asks for in the project folder and returns their exit code and output.
 * execute checks taskParameters on the calling thread, then moves to a pooled thread. There, each
 * execute_command entry with status "ok" goes through runCommand, and the collected results are
 * sent once via AgentToolResultSender.send. runCommand starts the process through shell and
 * streams each output line to the chat from a daemon reader thread. It waits up to the timeout and
 * shortens the text for the model with trim.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.codeagent.util.GitBashFinder;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.util.PlatformUtils;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * execute_command：在工程目录下用系统shell执行命令，输出实时显示在对话中，结束后把输出发回模型
 */
public class ExecuteCommandTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ExecuteCommandTool.class);

    /**
     * 命令超时（秒）
     */
    private static final long TIMEOUT_SECONDS = 600;

    /**
     * 发回模型的输出最多保留的行数（前20行与后80行）
     */
    private static final int MAX_LINES = 100;

    public static ExecuteCommandTool getInstance(@NotNull Project project) {
        return project.getService(ExecuteCommandTool.class);
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = JSON.parseObject(requestBody.getString("taskParameters"));
        // Without tool_result nothing is run and nothing is sent back.
        if (taskParameters == null || taskParameters.getJSONArray("tool_result") == null) {
            return;
        }
        // 命令可能运行很久，放到后台线程，结束后再把结果发回模型
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            JSONArray objects = new JSONArray();
            for (Object object : taskParameters.getJSONArray("tool_result")) {
                JSONObject toolResult = JSON.parseObject(JSON.toJSONString(object));
                if (!Objects.equals(toolResult.getString("name"), ToolsType.EXECUTE_COMMAND.getToolName())) {
                    continue;
                }
                JSONObject arguments = toolResult.getJSONObject("arguments");
                String result = "";
                // Entries not marked "ok" or without arguments still get a result, an empty one.
                if (Objects.equals(toolResult.getString("status"), "ok") && arguments != null) {
                    result = runCommand(project, arguments.getString("command"));
                }
                AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, result);
                agentToolResult.setToolCallId(toolResult.getString("id"));
                agentToolResult.setIsNewClient(Boolean.TRUE);
                objects.add(agentToolResult);
            }
            // Sent once after every command in the list has finished, in list order.
            AgentToolResultSender.send(this, messageObj, project, requestBody, taskParameters, objects);
        });
    }

    /**
     * 执行命令，输出逐行显示在对话中
     *
     * @param project 工程
     * @param command 命令
     * @return 退出码与输出
     */
    public String runCommand(Project project, String command) {
        if (StringUtils.isBlank(command)) {
            // The error text becomes the tool result; no process is started.
            return "Error: missing command.";
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessageGetType.ADD_BASH_OUTPUT.getType());
        // The reader thread appends while this thread may copy the list after a timeout, so the
        // list is synchronized.
        List<String> output = Collections.synchronizedList(new ArrayList<>());
        ProcessBuilder builder = new ProcessBuilder(shell(project, command));
        builder.directory(new File(Objects.requireNonNull(project.getBasePath())));
        // Standard error is merged into standard output, so one reader sees all lines in the order
        // they were written.
        builder.redirectErrorStream(true);
        try {
            Process process = builder.start();
            // The deadline is fixed before waiting, so the join below only gets what is left of
            // the 600 seconds.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
            Thread outputReader = new Thread(() -> readOutput(project, process, chatMessage, output),
                "execute-command-output");
            outputReader.setDaemon(true);
            outputReader.start();
            // waitFor returns false on timeout, which skips the join; the join waits at least 1 ms
            // because join(0) would wait without limit.
            if (process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                outputReader.join(Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())));
            }
            // A live reader means the output was not fully read within the time, which is treated
            // like a timeout.
            if (process.isAlive() || outputReader.isAlive()) {
                process.destroyForcibly();
                List<String> snapshot;
                // Copying a synchronized list needs its lock held because the reader may still be
                // adding lines.
                synchronized (output) {
                    snapshot = new ArrayList<>(output);
                }
                // On timeout no final chat message is sent; only the model gets the partial
                // output.
                return "Command timed out after " + TIMEOUT_SECONDS + " seconds.\n" + trim(snapshot);
            }
            // Both the process and the reader have finished here, so output is complete.
            int exitCode = process.exitValue();
            String result = "Command executed with exit code " + exitCode + ".\nOutput:\n" + trim(output);
            chatMessage.setValue(trim(output));
            // The final message carries the trimmed whole output and marks success only for exit
            // code 0.
            chatMessage.setSuccess(exitCode == 0);
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            log.info("execute command finished with {}", exitCode);
            return result;
        } catch (IOException e) {
            log.error("execute command failed", e);
            return "Error: failed to run the command: " + e.getMessage();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that waitFor or join cleared.
            Thread.currentThread().interrupt();
            return "Error: the command was interrupted.";
        }
    }

    /**
     * Sends every line to the chat as soon as it is read, reusing one ChatMessage whose value is
     * overwritten per line; the loop ends when the process closes its output.
     */
    private static void readOutput(Project project, Process process, ChatMessage chatMessage, List<String> output) {
        try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.add(line);
                chatMessage.setValue(line);
                ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(chatMessage), false, false);
            }
        } catch (IOException e) {
            log.warn("read command output failed", e);
        }
    }

    private static List<String> shell(Project project, String command) {
        // Off Windows, bash is used when /bin/bash exists and sh otherwise; the command is always
        // passed as one argument after -c or /c.
        if (!PlatformUtils.isWindows()) {
            return List.of(new File("/bin/bash").exists() ? "/bin/bash" : "/bin/sh", "-c", command);
        }
        String gitBin = GitBashFinder.getGitPath(project);
        // On Windows, Git's bash.exe from the folder that GitBashFinder reports is preferred, with
        // cmd.exe as the fallback.
        if (StringUtils.isNotEmpty(gitBin) && new File(gitBin, "bash.exe").exists()) {
            return List.of(new File(gitBin, "bash.exe").getPath(), "-c", command);
        }
        return List.of("cmd.exe", "/c", command);
    }

    private static String trim(List<String> lines) {
        if (lines.size() <= MAX_LINES) {
            return String.join("\n", lines);
        }
        // The kept list has 101 lines: the first 20, the marker and the last 80.
        List<String> kept = new ArrayList<>(lines.subList(0, 20));
        kept.add("... (omitted " + (lines.size() - MAX_LINES) + " lines) ...");
        kept.addAll(lines.subList(lines.size() - 80, lines.size()));
        return String.join("\n", kept);
    }
}
