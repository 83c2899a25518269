/*
 * Lists the files under a project-relative path for a list_files tool call and reports them either
 * as a chat preview or as a tool result sent back to the model. Both preview and execute resolve
 * the path and recursive flag the same way. They then call getFilesByRelativePath, which walks the
 * IntelliJ virtual file system through getFilesByDirectory and getFilesRecursively. processFiles
 * turns the files into depth-sorted paths relative to the project root. Code and ask agents get
 * those paths through processResult, with a note when there are more than 200. Other agents get
 * them cut to a character budget by countTotalCharAndTruncate.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.StatusEnum;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.util.FileUtils;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vcs.changes.ChangeListManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: Generate the tool class for viewing the file directory structure.
 */
public class ListsFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ListsFileTool.class);

    private Project project;

    /**
     * Cap on the summed length of path strings in execute results for agents that are neither code
     * nor ask; the newline separators are not counted.
     */
    private static final int MAX_LENGTH = 20000;

    /**
     * Creates a new instance for the given project
     *
     * @param project project
     * @return the instance
     */
    public static ListsFileTool getInstance(@NotNull Project project) {
        return new ListsFileTool(project);
    }

    public ListsFileTool(Project project) {
        this.project = project;
    }

    /**
     * No permissions are requested by this tool
     */
    @Override
    public void getPermissions() {
    }

    /**
     * Process list files preview
     *
     * @param toolUse   toolUse
     * @param params    params
     * @param project   project
     * @param sessionId id of the current agent
     */
    public void preview(ModelOutPut toolUse, JSONObject params, Project project, String sessionId) {
        JSONObject arguments = toolUse.getArguments();
        if (arguments == null || arguments.isEmpty()) {
            log.debug("listsFile tool, no argument");
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", "list_files");
        jsonObject.put("arguments", arguments);

        if (AgentUtil.isCodeAgent(sessionId) || AgentUtil.isAskAgent(project, sessionId)) {
            // The arguments are round-tripped through JSON into a HashMap for the missing-argument
            // check. A non-empty map means required arguments are absent, so a fail preview is
            // sent and no listing is done.
            Map<String, String> integerStringMap = ToolsArguments.missingArguments(ToolsArguments.LIST_FILES.name(), JSON.parseObject(arguments.toJSONString(), HashMap.class));
            if (MapUtils.isNotEmpty(integerStringMap)) {
                returnListFilePreview(project, jsonObject, integerStringMap);
                return;
            }
        }

        // 1. get the path argument
        String path = arguments.getString("path");
        if (StringUtils.isNotBlank(path)) {
            // Absolute paths are made relative to the project root, because getFilesByRelativePath
            // resolves everything from the base directory.
            path = FileUtil.getRelativeIfAbsolute(project.getBasePath(), path);
        }
        // 2. get the recursive argument
        boolean recursive = Boolean.parseBoolean(String.valueOf(arguments.getOrDefault("recursive", "false")));
        // 3. get files
        List<VirtualFile> filesByRelativePath = getFilesByRelativePath(project, path, recursive);
        // 4. get the project path(basePath)
        String basePath = project.getBasePath();
        String excResult;
        // A directory result always contains the directory itself, so an empty list here means the
        // path did not resolve, lay outside the project, or the base path is unavailable.
        if (CollectionUtils.isEmpty(filesByRelativePath) || StringUtils.isBlank(basePath)) {
            excResult = "The path is not found. Only relative paths from project root are supported. Example: if your file path is D:/project_name/dir1/dir2/dir3, the input path should be dir1/dir2/dir3";
        } else {
            excResult = processResult(project, filesByRelativePath, basePath);
        }

        // 5. get the result
        String type = "success";
        // The listing can end up empty even when files were found. For example, listing the root
        // drops the root entry itself, and every child may then be hidden or VCS-ignored.
        jsonObject.put("excResult", excResult.isEmpty() ? "The folder is empty." : excResult);
        jsonObject.put("type", type);
        // 6. send the chat message
        ChatMessageManager.getInstance(project).sendChatMessage(buildResponseMessage(ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), jsonObject), false, false);
    }

    /**
     * The 200 threshold is checked against the filtered path count before optimization, and that
     * same count is reported in the appended note.
     */
    private String processResult(Project project, List<VirtualFile> filesByRelativePath, String basePath) {
        List<String> files = processFiles(project, filesByRelativePath, basePath);
        String excResult = String.join("\n", FileUtils.getOptimizedFileList(files));
        if (files.size() > 200) {
            String endMessage = String.format(Locale.ROOT,
                    "File listing truncated (showing 200 of %d files). Use list_files on specific subdirectories for more details.",
                    files.size());
            excResult = StringUtils.join(excResult, "\n", endMessage);
        }
        return excResult;
    }

    private void returnListFilePreview(Project project, JSONObject jsonObject, Map<String, String> integerStringMap) {
        // The map of missing arguments is serialized as the result text so the chat can show which
        // ones are absent.
        jsonObject.put("excResult", JSON.toJSONString(integerStringMap));
        jsonObject.put("type", "fail");
        ChatMessageManager.getInstance(project).sendChatMessage(buildResponseMessage(ChatMessageGetType.RETURN_LIST_FILES_RESULT.getType(), jsonObject), false, false);
    }

    @NotNull
    private static List<String> processFiles(Project project, List<VirtualFile> filesByRelativePath, String basePath) {
        List<String> paths = filesByRelativePath.stream()
                .filter(Objects::nonNull)
                .filter(file -> !ChangeListManager.getInstance(project).isIgnoredFile(file))
                .map(VirtualFile::getPath)
                .filter(StringUtils::isNotBlank)
                .map(path -> {
                    // This is a plain string-prefix test on slash-separated VFS paths. For
                    // basePath "/home/p", the path "/home/p/src/A.java" becomes "/src/A.java".
                    if (path.startsWith(basePath)) {
                        // remove redundant base path
                        return path.substring(basePath.length());
                    }
                    return StringUtils.EMPTY;
                })
                .filter(StringUtils::isNotBlank)
                // remove hidden entries directly under the project root
                .filter(path -> !path.startsWith("/."))
                .sorted(Comparator.comparingInt(path -> StringUtils.countMatches(path, '/')))
                .collect(Collectors.toList());
        return paths;
    }

    /**
     * rollback list files
     */
    @Override
    public void rollback() {
    }

    /**
     * execute list files
     *
     * @param messageObj messageObj
     * @param project    project
     */
    @Override
    public void execute(JSONObject messageObj, Project project) {
        ChatMessageManager.getInstance(project).setToolFlag(true);
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        JSONObject taskParameters = requestBody.getJSONObject("taskParameters");
        JSONArray toolResultList = taskParameters.getJSONArray("tool_result");
        String sessionId = requestBody.getString("agentId");
        // excResult is overwritten on each loop pass, so after the loop it holds the last entry's
        // result, which alone feeds the success flag and tool_results.
        String excResult = "";
        JSONArray objects = new JSONArray();
        // Entries that are not JSON objects are skipped and contribute nothing to the rebuilt
        // tool_result array.
        for (Object result : toolResultList) {
            // Check if the result is a JSONObject
            if (!(result instanceof JSONObject)) {
                continue;
            }
            JSONObject resultJson = (JSONObject) result;
            JSONObject arguments = resultJson.getJSONObject("arguments");
            String path = arguments.getString("path");
            if (StringUtils.isNotBlank(path)) {
                path = FileUtil.getRelativeIfAbsolute(project.getBasePath(), path);
            }
            boolean recursive = Boolean.parseBoolean(String.valueOf(arguments.getOrDefault("recursive", "false")));
            List<VirtualFile> filesByRelativePath = getFilesByRelativePath(project, path, recursive);
            String basePath = project.getBasePath();
            if (CollectionUtils.isEmpty(filesByRelativePath) || StringUtils.isBlank(basePath)) {
                excResult = "The path is not found.";
            } else {
                // Code and ask agents get the 200-entry note formatting; all other agents get the
                // character-budget truncation instead.
                if (AgentUtil.isCodeAgent(sessionId) || AgentUtil.isAskAgent(project, sessionId)) {
                    excResult = processResult(project, filesByRelativePath, basePath);
                } else {
                    List<String> paths = processFiles(project, filesByRelativePath, basePath);
                    List<String> finalPaths = countTotalCharAndTruncate(paths);
                    excResult = String.join("\n", finalPaths);
                }
            }
            AgentToolResult agentToolResult = new AgentToolResult();
            agentToolResult.setName(resultJson.getString("name"));
            agentToolResult.setArguments(arguments);
            agentToolResult.setResult(excResult);
            // Only a status of exactly "ok" maps to approve; a missing or any other status maps to
            // reject.
            String status = Objects.equals(resultJson.getString("status"), "ok")
                    ? StatusEnum.APPROVE.getStatus() : StatusEnum.REJECT.getStatus();
            agentToolResult.setStatus(status);
            agentToolResult.setFeedback(resultJson.getString("feedback"));
            objects.add(agentToolResult);
        }
        requestBody.put("currentMode", messageObj.getString("currentMode"));
        taskParameters.put("tool_result", objects);
        requestBody.put("taskParameters", taskParameters);

        // If tool_result was empty, excResult is still blank here and the call is reported as
        // success.
        String success = excResult.equals("The path is not found.") ? "fail" : "success";
        // The tool_results entry uses the top-level arguments of the message, not those of the
        // loop entries, and falls back to "{}".
        String arguments = messageObj.get("arguments") != null ? messageObj.get("arguments").toString() : "{}";
        ToolResult toolResult = buildToolExcResult(success, excResult, arguments, ToolsType.LIST_FILES.getToolName());
        JSONArray objectsTwo = new JSONArray();
        objectsTwo.add(toolResult);
        requestBody.put("tool_results", objectsTwo);
        if (AgentUtil.isCodeAgent(sessionId) || AgentUtil.isAskAgent(project, sessionId)) {
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
        }
        sendModelRequest(project, requestBody.toJSONString());
    }

    private static List<VirtualFile> getFilesByRelativePath(@NotNull Project project, @NotNull String relativePath, boolean recursive) {
        // 1. get the project path
        String basePath = project.getBasePath();
        if (StringUtils.isBlank(basePath)) {
            return Collections.emptyList();
        }
        // 2. get the base directory
        LocalFileSystem instance = LocalFileSystem.getInstance();
        // refreshAndFindFileByPath refreshes the VFS first, so files created on disk since the
        // last sync are visible.
        VirtualFile base = instance.refreshAndFindFileByPath(basePath);
        if (Objects.isNull(base)) {
            return Collections.emptyList();
        }
        // 3. get the directory that the user wants to view the structure of
        VirtualFile find = base;
        // A path made only of dots and slashes, such as "." or "./", lists the project root. A
        // null path fails this check and resolves to null, yielding an empty list.
        if (!StringUtils.containsOnly(relativePath, '.', '/')) {
            find = relativePath == null ? null : base.findFileByRelativePath(relativePath);
        }
        if (Objects.isNull(find)) {
            return Collections.emptyList();
        }
        // With strict set to false the base itself counts as its own ancestor. Relative paths like
        // "../other" that resolve outside the project root give an empty list.
        if (!VfsUtilCore.isAncestor(base, find, false)) {
            return Collections.emptyList();
        }
        if (!find.isDirectory()) {
            // A regular file is returned alone, so listing a file path shows just that file.
            return List.of(find);
        }
        // 4. get sub files
        return getFilesByDirectory(recursive, find);
    }

    @NotNull
    private static List<VirtualFile> getFilesByDirectory(boolean recursive, VirtualFile find) {
        // Sub directory
        List<VirtualFile> result = new ArrayList<>();
        if (recursive) {
            result.add(find);
            List<VirtualFile> children = getFilesRecursively(find);
            result.addAll(children);
            return result;
        } else {
            result.add(find);
            VirtualFile[] children = find.getChildren();
            if (Objects.nonNull(children)) {
                result.addAll(Arrays.asList(children));
            }
            return result;
        }
    }

    /**
     * Depth-first pre-order with no depth limit, so recursion depth equals the directory nesting
     * depth and the list size equals the subtree size.
     */
    private static List<VirtualFile> getFilesRecursively(@NotNull VirtualFile dir) {
        List<VirtualFile> result = new ArrayList<>();
        for (VirtualFile child : dir.getChildren()) {
            if (Objects.isNull(child)) {
                continue;
            }
            result.add(child);
            if (child.isDirectory()) {
                List<VirtualFile> children = getFilesRecursively(child);
                result.addAll(children);
            }
        }
        return result;
    }

    /**
     * Drops entries from the end until the summed length fits MAX_LENGTH. Since paths are sorted
     * by depth, the deepest entries go first. For example, three 9000-character paths total 27000;
     * removing the last leaves 18000, so the first two are kept.
     */
    private List<String> countTotalCharAndTruncate(List<String> paths) {
        int totalChars = paths.stream().mapToInt(String::length).sum();

        if (totalChars > MAX_LENGTH) {
            int currentLength = totalChars;
            int endIndex = paths.size() - 1;

            while (endIndex >= 0 && currentLength > MAX_LENGTH) {
                currentLength -= paths.get(endIndex).length();
                endIndex--;
            }

            // The sublist is copied into a new list rather than returned as a view over paths.
            return new ArrayList<>(paths.subList(0, endIndex + 1));
        }

        return paths;
    }
}
