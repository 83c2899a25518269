/*
 * Assembles the request payload for a cloud code agent. buildCloudCoreAgentParameters collects
 * plugin tools, MCP servers with their tools, an optional revised answer, and reshaped tool
 * results. It adds an environment map from getEnvironmentInfo. That method picks a Git repository
 * for the work directory in three stages: a repo holding a file from the webview's context list,
 * then the repo holding the editor's selected file, then the first listed repo. addExtraParams
 * separately flags a request as agent-driven and attaches a scene mapping taken from dotting info.
 */
package com.huawei.snap.chat.agent.corecodeagent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.huawei.codeelf.common.model.GitInfo;
import com.huawei.codeelf.common.util.GitUtils;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.mcp.ServerManagementUtil;
import com.huawei.snap.chat.tool.ToolsType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds request parameters for the core code agent
 */
public class CoreCodeAgentService {
    private static final Logger log = LoggerFactory.getLogger(CoreCodeAgentService.class);

    /**
     * Get instance of CoreCodeAgentService
     *
     * @return CoreCodeAgentService instance
     */
    public static CoreCodeAgentService getInstance() {
        // Resolves the application-level service registration, so callers share it rather than
        // constructing their own.
        return ApplicationManager.getApplication().getService(CoreCodeAgentService.class);
    }

    /**
     * build task parameters with tools
     *
     * @param project          current project
     * @param valueMap         original param data
     * @param jsonObjectFromWebview code agent json object from webview
     * @return task parameters map containing plugin_tools, mcp_servers, tool_result and environment
     */
    public Map<String, Object> buildCloudCoreAgentParameters(@NotNull Project project, Map<String, Object> valueMap, JSONObject jsonObjectFromWebview) {
        // A fresh map is built per call, but the caller's valueMap is also mutated below.
        Map<String, Object> taskParameters = new HashMap<>();

        // Add plugin tools
        JSONArray pluginTools = ToolsType.getPluginTools();
        // Writes the tool array back into the caller's valueMap, so both maps refer to the same
        // array under "plugin_tools".
        valueMap.put("plugin_tools", pluginTools);
        taskParameters.put("plugin_tools", pluginTools);
        taskParameters.put("mcp_servers", new ServerManagementUtil().getServerWithTools(project));

        if (valueMap.containsKey("revisedAnswer")) {
            taskParameters.put("revised_answer", valueMap.get("revisedAnswer"));
        }
        // Add tool_results if available
        String toolOperation = valueMap.get("value") != null ? valueMap.get("value").toString() : "ok";
        if (valueMap.get("tool_results") != null && toolOperation.equals("ok")) {
            // tool_results must be a fastjson JSONArray; any other type throws ClassCastException
            // out of this method.
            JSONArray toolResultArray = (JSONArray) valueMap.get("tool_results");
            List<JSONObject> agentToolResults = new ArrayList<>();

            for (Object toolResultObj : toolResultArray) {
                // Entries that are not JSON objects are silently dropped.
                if (toolResultObj instanceof JSONObject) {
                    JSONObject toolResult = (JSONObject) toolResultObj;

                    // String arguments are parsed into an object in place, which changes the same
                    // JSONObject still held by valueMap. For example, "{\"path\":\"a.txt\"}"
                    // becomes an object with key path. If parsing fails, the raw string stays and
                    // the entry is still added.
                    if (toolResult.get("arguments") instanceof String) {
                        String argumentsStr = toolResult.getString("arguments");
                        try {
                            JSONObject arguments = JSONObject.parseObject(argumentsStr);
                            toolResult.put("arguments", arguments);
                        } catch (Exception e) {
                            log.error("Failed to convert arguments to JSONObject: " + argumentsStr);
                        }
                    }
                    agentToolResults.add(toolResult);

                }
            }
            taskParameters.put("tool_result", agentToolResults);
        }

        // add environment
        taskParameters.put("environment", getEnvironmentInfo(project, jsonObjectFromWebview));

        return taskParameters;
    }

    /**
     * Gather IDE environment info required by the agent
     *
     * @param project          current project
     * @param jsonObjectFromWebview code agent json object from webview
     * @return environment data map
     */
    private Map<String, Object> getEnvironmentInfo(@NotNull Project project, JSONObject jsonObjectFromWebview) {
        // Fills "ide", "workDir", "repo" and "openFiles". "ide" is always set; the others may be
        // missing if a later step throws.
        Map<String, Object> environment = new HashMap<>();

        String ideVersionString = ApplicationInfo.getInstance().getVersionName();
        environment.put("ide", ideVersionString);

        List<GitInfo> repoManagers = GitUtils.getGitInfoList(project);
        // Without Git repositories the map keeps the same shape: the project base path, an empty
        // repo map and an empty file array.
        if (repoManagers == null || repoManagers.isEmpty()) {
            environment.put("workDir", project.getBasePath());
            environment.put("repo", new HashMap<>());
            environment.put("openFiles", new String[0]);
            return environment;
        }
        // An exception after this point leaves the map partly filled and is only logged as a
        // warning.
        try {
            GitInfo targetRepo = null;

            // Project base path (normalized)
            String basePath = AgentUtil.normalizePath(project.getBasePath());

            // Prefer the repo containing a file from the webview context list
            if (jsonObjectFromWebview != null && jsonObjectFromWebview.getJSONObject("moduleInfo") != null) {
                JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
                JSONArray contextList = moduleInfo != null ? moduleInfo.getJSONArray("contextList") : null;

                if (contextList != null) {
                    for (int i = 0; i < contextList.size(); i++) {
                        JSONObject obj = contextList.getJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        // Only context entries of type "file" can select a repository.
                        if (!"file".equals(obj.getString("contextType"))) {
                            continue;
                        }
                        String filePath = obj.getString("filePath");
                        if (filePath == null) {
                            continue;
                        }
                        Path relativePath = Paths.get(AgentUtil.normalizePath(filePath));
                        for (GitInfo repo : repoManagers) {
                            if (repo == null || repo.getLocalRepoPath() == null) {
                                continue;
                            }
                            Path repoPath = Paths.get(AgentUtil.normalizePath(repo.getLocalRepoPath()));

                            // If filePath is absolute, resolve returns it unchanged. An existing
                            // path only matches a repo when it lies inside that repo's path.
                            Path fullPath1 = repoPath.resolve(relativePath);
                            // The file is tried both relative to the repo and relative to the
                            // project base. For filePath "src/A.java", repo "/p/sub" and base
                            // "/p", the candidates are /p/sub/src/A.java and /p/src/A.java. Only
                            // the first lies inside /p/sub, so sub matches only if that file
                            // exists.
                            Path fullPath2 = Paths.get(basePath).resolve(relativePath);

                            if ((Files.exists(fullPath1) && fullPath1.normalize().startsWith(repoPath))
                                    || (Files.exists(fullPath2) && fullPath2.normalize().startsWith(repoPath))) {
                                targetRepo = repo;
                                break;
                            }
                        }
                        // The first context file that matches any repo decides; later entries are
                        // ignored.
                        if (targetRepo != null) {
                            break;
                        }
                    }
                }
            }

            // Otherwise use the repo containing the editor's selected file (normalized)
            if (targetRepo == null) {
                FileEditorManager fem = FileEditorManager.getInstance(project);
                VirtualFile[] selected = fem.getSelectedFiles();
                // Only the first selected editor file is consulted for repo matching.
                if (selected != null && selected.length > 0 && selected[0] != null) {
                    String selectedPath = AgentUtil.normalizePath(selected[0].getPath());
                    if (selectedPath != null) {
                        for (GitInfo repo : repoManagers) {
                            // The first repo whose normalized path contains the selected
                            // file's path wins, so list order matters.
                            if (repo == null || repo.getLocalRepoPath() == null) continue;
                            String repoPath = AgentUtil.normalizePath(repo.getLocalRepoPath());
                            // Path.startsWith compares whole name elements, so "/p/app2/x" does
                            // not match repo "/p/app".
                            if (Paths.get(selectedPath).startsWith(Paths.get(repoPath))) {
                                targetRepo = repo;
                                break;
                            }
                        }
                    }
                }
            }

            // Fallback: first repo
            if (targetRepo == null) {
                // The list is non-empty here, but its first element may itself be null, which the
                // checks below allow for.
                targetRepo = repoManagers.get(0);
            }

            // Set workDir to the selected repo local path, or fallback to basePath
            environment.put("workDir", targetRepo != null ? targetRepo.getLocalRepoPath() : basePath);

            ObjectMapper mapper = new ObjectMapper();
            // Jackson converts GitInfo's bean properties into a plain map. An unchecked cast is
            // needed because convertValue returns a raw Map.
            Map<String, Object> repoMap = targetRepo != null ?
                    (Map<String, Object>) mapper.convertValue(targetRepo, Map.class) :
                    new HashMap<>();
            // Drops branch details so the repo entry carries only the top-level repository fields.
            repoMap.remove("branchInfos");
            environment.put("repo", repoMap);
            FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
            // Collects every selected file across editor splits, skipping null files and paths,
            // with each path normalized.
            VirtualFile[] selectedFiles = fileEditorManager.getSelectedFiles();

            List<String> openFiles = new ArrayList<>();
            if (selectedFiles != null) {
                for (VirtualFile file : selectedFiles) {
                    if (file != null && file.getPath() != null) {
                        openFiles.add(AgentUtil.normalizePath(file.getPath()));
                    }
                }
            }
            // Stored as a String array to match the empty array used in the no-repository branch.
            environment.put("openFiles", openFiles.toArray(new String[0]));
        } catch (Exception e) {
            log.warn("get environment info for agent failed", e);
        }
        return environment;
    }

    /**
     * Add extraParams
     *
     * @param extraParams extra request parameters to fill
     * @param requestDottingInfo dotting info providing card type and model
     */
    public void addExtraParams(JSONObject extraParams, RequestDottingInfoBuilder requestDottingInfo) {
        // The flag and sceneMapping overwrite any existing keys of the same names in extraParams.
        extraParams.put("isAgent", true);
        JSONObject sceneMapping = new JSONObject();
        // The card type is written twice, as "cardtype" and as "quaternary", and "tertiary" takes
        // the model value from getGpt.
        sceneMapping.put("cardtype", requestDottingInfo.getCardType());
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("primary", "智能体代码生成");
        sceneMapping.put("secondary", "复杂任务代码生成");
        sceneMapping.put("tertiary", requestDottingInfo.getGpt());
        sceneMapping.put("quaternary", requestDottingInfo.getCardType());
        sceneMapping.put("source", "Example Org/Unit A/Unit B/Unit C/Unit D");
        extraParams.put("sceneMapping", sceneMapping);
    }
}
