/*
 * Checks whether command-line tools named in a configuration are installed by running each with
 * --version, and pairs any failure message with an install help link. checkToolVersionStatusByJson
 * reads the command from a JSON config and forwards it to checkToolVersionStatus. That method
 * remembers results per tool name in a static map until clearVersionStatusCache is called.
 * checkToolStatus makes the same check without the cache. Both add a Windows launcher suffix
 * before passing the name to executeCommand, which runs the process with a timeout and wraps the
 * exit status and output in an ExecuteResult.
 */
package com.huawei.codeelf.common.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.util.ExecUtil;
import com.intellij.openapi.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandLineUtils {
    private static final Logger log = LoggerFactory.getLogger(CommandLineUtils.class);

    /**
     * Milliseconds passed to execAndGetOutput, so each --version check waits at most 10 seconds.
     */
    private static final int COMMAND_TIMEOUT = 10 * 1000;

    /**
     * Tools started through .cmd scripts on Windows; EXE_TOOL_LIST below holds the tools started
     * as .exe files.
     */
    private static final List<String> CMD_TOOL_LIST = List.of("npx", "npm");
    private static final List<String> EXE_TOOL_LIST = List.of("uvx", "uv", "docker");

    /**
     * Keyed by the name before any Windows suffix is added. Only checkToolVersionStatus reads or
     * fills this map, so a tool installed after a failed check keeps reporting the failure until
     * the cache is cleared.
     */
    private static final Map<String, Pair<String, String>> versionStatusCache = new HashMap<>();
    /**
     * Both lists joined in order: npx, npm, uvx, uv, docker.
     */
    public static final List<String> ALL_TOOL_LIST = Stream.of(CMD_TOOL_LIST, EXE_TOOL_LIST)
            .flatMap(Collection::stream)
            .collect(Collectors.toList());

    /**
     * 清除版本状态缓存
     */
    public static void clearVersionStatusCache() {
        versionStatusCache.clear();
    }

    /**
     * 根据工具配置检测工具版本状态
     *
     * @param json 配置参数
     * @return 异常信息和安装wiki
     */
    public static Pair<String, String> checkToolVersionStatusByJson(String json) {
        try {
            JSONObject obj = JSONObject.parseObject(json);
            String command = obj.getString("command");
            // A JSON object without a command field gives null here. contains on a List.of list
            // throws on null, and the catch turns that into the empty pair, the same as any other
            // parse failure.
            if (CMD_TOOL_LIST.contains(command) || EXE_TOOL_LIST.contains(command)) {
                return checkToolVersionStatus(command);
            }
            // An empty first element means no error, so a command outside both lists counts as
            // fine.
            return new Pair<>("", "");
        } catch (Exception e) {
            log.error("check tool version status by json failed: {}", e.getMessage());
            return new Pair<>("", "");
        }
    }

    /**
     * 检测工具版本状态
     *
     * @param originCommandName 命令名称
     * @return 异常信息和安装wiki
     */
    public static Pair<String, String> checkToolVersionStatus(String originCommandName) {
        // 检查缓存是否存在
        if (versionStatusCache.containsKey(originCommandName)) {
            return versionStatusCache.get(originCommandName);
        }

        // Example on Windows: npx runs as npx.cmd and uv runs as uv.exe. Off Windows, or for a
        // name in neither list, the name is used unchanged.
        String command = originCommandName;
        // windows下大部分工具都是cmd/exe结尾
        if (PluginInfoUtils.IS_WINDOWS) {
            if (CMD_TOOL_LIST.contains(originCommandName)) {
                command += ".cmd";
            }
            if (EXE_TOOL_LIST.contains(originCommandName)) {
                command += ".exe";
            }
        }

        ExecuteResult result = executeCommand(command, "--version");
        String errorMsg = "";
        if (!result.isSuccess()) {
            // The message names the tool as configured, without the suffix.
            errorMsg = I18nBundle.message("mcp.tool.version.error.message", originCommandName);
        }
        // Only npx, uvx and docker have a link, so npm and uv give an empty second element even in
        // internal builds.
        String wikiUrl = VersionUtil.isInternal() ? getWikiUrlByCommandName(originCommandName) : "";

        // 缓存结果
        Pair<String, String> pair = new Pair<>(errorMsg, wikiUrl);
        versionStatusCache.put(originCommandName, pair);
        return pair;
    }

    /**
     * 检测工具版本状态
     *
     * @param originCommandName 命令名称
     * @return 异常信息和安装wiki
     */
    public static Pair<String, String> checkToolStatus(String originCommandName) {
        // Unlike checkToolVersionStatus, this method rejects unknown names before running
        // anything. A null name throws here, because contains on a List.of list does not accept
        // null.
        if (!CMD_TOOL_LIST.contains(originCommandName) && !EXE_TOOL_LIST.contains(originCommandName)) {
            return new Pair<>("", "");
        }

        String command = originCommandName;
        // windows下大部分工具都是cmd/exe结尾
        if (PluginInfoUtils.IS_WINDOWS) {
            if (CMD_TOOL_LIST.contains(originCommandName)) {
                command += ".cmd";
            }
            if (EXE_TOOL_LIST.contains(originCommandName)) {
                command += ".exe";
            }
        }

        ExecuteResult result = executeCommand(command, "--version");
        String errorMsg = "";
        if (!result.isSuccess()) {
            errorMsg = I18nBundle.message("mcp.tool.version.error.message", originCommandName);
        }
        String wikiUrl = VersionUtil.isInternal() ? getWikiUrlByCommandName(originCommandName) : "";
        // Nothing is cached, so every call starts a new process.
        return new Pair<>(errorMsg, wikiUrl);
    }

    /**
     * 根据命令名称查询安装wiki
     *
     * @param commandName 命令名称
     * @return wiki地址
     */
    public static String getWikiUrlByCommandName(String commandName) {
        if ("npx".equals(commandName)) {
            return CommonBundle.message("npx.install.wiki");
        }
        if ("uvx".equals(commandName)) {
            return CommonBundle.message("uvx.install.wiki");
        }
        if ("docker".equals(commandName)) {
            return CommonBundle.message("docker.install.wiki");
        }
        return "";
    }

    /**
     * 执行命令
     *
     * @param commandName 命令
     * @param params 参数
     * @return 是否执行成功
     */
    public static ExecuteResult executeCommand(String commandName, String... params) {
        try {
            GeneralCommandLine commandLine = new GeneralCommandLine();
            commandLine.withExePath(commandName);
            commandLine.withParameters(params);
            // 获取系统环境变量
            commandLine.withEnvironment(System.getenv());

            ProcessOutput output = ExecUtil.execAndGetOutput(commandLine, COMMAND_TIMEOUT);
            // Only exit code 0 counts as success, and it returns stdout; any other exit code
            // returns stderr. An exception, such as an executable that cannot be started, gives a
            // failure with empty output.
            if (output.getExitCode() == 0) {
                return new ExecuteResult(true, output.getStdout());
            }
            return new ExecuteResult(false, output.getStderr());
        } catch (Exception e) {
            log.error("execute command failed: {}", e.getMessage());
            return new ExecuteResult(false, "");
        }
    }

    /**
     * 执行结果
     */
    public static class ExecuteResult {
        /**
         * 是否成功
         */
        private final boolean success;

        /**
         * 执行结果
         */
        private final String output;

        /**
         * Immutable holder. output is stdout on success, and stderr or an empty string on failure.
         */
        public ExecuteResult(boolean success, String output) {
            this.success = success;
            this.output = output;
        }

        public boolean isSuccess() {
            return success;
        }

        public String getOutput() {
            return output;
        }
    }
}
