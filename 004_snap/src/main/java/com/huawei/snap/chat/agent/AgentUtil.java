/*
 * Static helpers that classify an agent name by comparing it, ignoring case, with fixed names, and
 * combine those checks into predicates that decide whether a chat id is kept and whether a request
 * takes the agent processing path. Only isAskAgent also looks at state: the project's
 * AskAgentService agent-mode flag. Separately, getGitInfo gathers the project's current branch and
 * remote URLs into a small map, and normalizePath tidies file paths.
 */
package com.huawei.snap.chat.agent;

import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.snap.chat.agent.askagent.AskAgentService;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能体工具类
 */
public class AgentUtil {
    private static final Logger log = LoggerFactory.getLogger(AgentUtil.class);
    public static final String AGENT_CODEMATE = "CodeMate";
    public static final String AGENT_CODEARTS = "Pangu_Doer_in_CodeArts";
    public static final String COMPLEX_CODEMATE_AGENT_MODE = "CodeAgent";
    public static final String COMPLEX_AGENT_STORY_TO_CODE = "req2code";
    public static final String CLOUD_CORE_AGENT = "CodeAgent（CloudCore）";

    /**
     * 判断是否是默认agent类型
     */
    public static boolean isDefaultAgent(String aiAgent) {
        // equalsIgnoreCase returns false for null, so a null name is never a default agent.
        return AGENT_CODEMATE.equalsIgnoreCase(aiAgent) || AGENT_CODEARTS.equalsIgnoreCase(aiAgent);
    }

    /**
     * 是否是ask智能体，且为agent模式
     */
    public static boolean isAskAgent(@NotNull Project project, String aiAgent) {
        // True only for one of the two default agent names while the project's AskAgentService has
        // agent mode on (set by updateAgentMode or setAgentMode); the same name in ask mode gives
        // false.
        return isDefaultAgent(aiAgent) && AskAgentService.getInstance(project).isAgentMode();
    }

    /**
     * 是否是CodeAgent
     */
    public static boolean isCodeAgent(String aiAgent) {
        return COMPLEX_CODEMATE_AGENT_MODE.equalsIgnoreCase(aiAgent);
    }

    /**
     * 是否是req2code智能体
     */
    public static boolean isGTSCodeAgent(String aiAgent) {
        return COMPLEX_AGENT_STORY_TO_CODE.equalsIgnoreCase(aiAgent);
    }

    /**
     * 是否是CloudCore Agent
     */
    public static boolean isCoreCodeAgent(String aiAgent) {
        return CLOUD_CORE_AGENT.equalsIgnoreCase(aiAgent);
    }

    /**
     * 是否是DTAgent
     */
    public static boolean isDTAgent(String aiAgent) {
        return "DT-Agent".equalsIgnoreCase(aiAgent);
    }

    /**
     * This overload matches by chat id, not agent name: it is true when chatId equals the session
     * id held by the project's workflow context, and two nulls count as equal under
     * Objects.equals.
     */
    public static boolean isDTAgent(Project project, String chatId) {
        return Objects.equals(chatId, WorkFlowContext.getInstance(project).getSessionId());
    }

    /**
     * 判断是否是不需要刷新chatId的智能体
     */
    public static boolean notRefreshChatId(@NotNull Project project, String aiAgent) {
        // Same checks as isAgentProcessType plus the cloud-core agent name, so that agent keeps
        // its chat id without being treated as an agent processing type.
        return isGTSCodeAgent(aiAgent) || isDTAgent(aiAgent) || isCodeAgent(aiAgent) || isAskAgent(project, aiAgent) ||
                isCoreCodeAgent(aiAgent);
    }

    /**
     * 是否是agent智能体处理类型
     */
    public static boolean isAgentProcessType(@NotNull Project project, String aiAgent) {
        return isGTSCodeAgent(aiAgent) || isDTAgent(aiAgent) || isCodeAgent(aiAgent) || isAskAgent(project, aiAgent);
    }

    /**
     * Result holds "branch" and "remotes"; on the paths that reach a return, remotes has at least
     * one entry, a single empty string when no URL is found, and Map.of makes the map immutable.
     */
    public static Map<String, Object> getGitInfo(Project project) {
        List<String> uris = new ArrayList<>();
        String branch = "";
        try{
            String basePath = project.getBasePath();
            // A blank base path, or one the local file system cannot resolve, returns early with
            // an empty branch and a one-element list.
            if (StringUtils.isBlank(basePath)) {
                uris.add("");
                return Map.of("branch", "", "remotes", uris);
            }
            VirtualFile baseFile = LocalFileSystem.getInstance().findFileByPath(basePath);
            if (baseFile == null) {
                uris.add("");
                return Map.of("branch", "", "remotes", uris);
            }
            branch = GitUtils.getBranchName(baseFile, project);
            uris = GitUtils.getRemoteBranchUrl(project, branch);
        }catch (Exception e){
            log.error("get git info error", e);
        }
        // Also replaces a null list returned by the remote lookup, so callers can read the first
        // entry.
        if (CollectionUtils.isEmpty(uris)) {
            uris = new ArrayList<>();
            uris.add("");
        }
        return Map.of("branch", branch, "remotes", uris);
    }

    public static String normalizePath(String path) {
        // Removes "." and ".." segments, e.g. "a/./b/../c" becomes "a/c" with '/' separators; null
        // is passed through unchanged.
        return path != null ? Paths.get(path).normalize().toString() : null;
    }
}
