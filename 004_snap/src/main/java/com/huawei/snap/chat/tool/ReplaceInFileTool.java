/*
 * Edits project files from the model's SEARCH/REPLACE blocks. parseDiffBlocks pulls out the
 * complete blocks. findSearch finds each search text either exactly or with whitespace runs
 * relaxed, and applyBlocks splices the replacements into a string in block order. While the model
 * streams, preview sends the blocks to the project's shared DiffView. Once the user decides,
 * execute either writes through replaceInFile and returns tool results to the model (code or ask
 * agents), or saves on the UI thread through saveGenerateContent. File access goes through
 * resolve, readContent and writeContent, which keep paths inside the project base directory and
 * use an open editor document before the disk.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.AgentToolResult;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.model.ToolResult;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.code.util.CodeHubMsgReportHelper;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * replace_in_file：按SEARCH/REPLACE块修改工程内的文件。流式输出时预览差异，用户接受后写入文件并把结果发回模型。
 */
public class ReplaceInFileTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(ReplaceInFileTool.class);

    /**
     * The lazy groups with DOTALL capture the search and replace text across lines. Each optional
     * \R takes one line break next to a marker, so the captured text does not keep the marker
     * lines' newlines. Example: "<<<<<<< SEARCH\nfoo\n=======\nbar\n>>>>>>> REPLACE" gives search
     * "foo" and replace "bar". A block without its closing REPLACE marker does not match at all.
     */
    private static final Pattern DIFF_PATTERN = Pattern.compile("<<<<<<< SEARCH\\R?(.*?)\\R?=======\\R?(.*?)\\R?>>>>>>> REPLACE",
        Pattern.DOTALL);

    private static final String SEPARATOR = "=======";

    public static ReplaceInFileTool getInstance(@NotNull Project project) {
        return project.getService(ReplaceInFileTool.class);
    }

    /**
     * 解析diff中的SEARCH/REPLACE块，不完整的块（流式输出中途）不计入
     *
     * @param diff replace_in_file的diff参数
     * @return 替换块
     */
    public static List<ReplaceBlock> parseDiffBlocks(String diff) {
        List<ReplaceBlock> blocks = new ArrayList<>();
        // A null or empty diff gives an empty list, which callers treat as "no complete block".
        if (StringUtils.isEmpty(diff)) {
            return blocks;
        }
        Matcher matcher = DIFF_PATTERN.matcher(diff);
        // Each find resumes after the previous match, so blocks come back in text order and never
        // overlap.
        while (matcher.find()) {
            blocks.add(new ReplaceBlock(matcher.group(1), matcher.group(2)));
        }
        return blocks;
    }

    /**
     * 每个SEARCH块是否都能在文本中找到（原样，或忽略空白差异）
     *
     * @param blocks 替换块
     * @param text 文件内容
     * @return 是否都能找到
     */
    public static boolean isContainsSearchTextByRe(List<ReplaceBlock> blocks, String text) {
        // An empty block list counts as "not found", so callers get false rather than a vacuous
        // true.
        if (blocks == null || blocks.isEmpty() || text == null) {
            return false;
        }
        for (ReplaceBlock block : blocks) {
            if (findSearch(text, block.getSearch()) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * 在文本中定位SEARCH块：先原样查找，找不到时把连续空白视为同一空白再查找
     *
     * @return [start, end]，找不到为null
     */
    private static int[] findSearch(String text, String search) {
        // An empty search never matches, so applyBlocks records it as failed instead of inserting
        // at position 0.
        if (StringUtils.isEmpty(search)) {
            return null;
        }
        int index = text.indexOf(search);
        if (index >= 0) {
            return new int[] {index, index + search.length()};
        }
        // For the relaxed fallback, the trimmed search is split on whitespace runs, each word is
        // quoted, and the words are joined with \s+. Example: "a  b" becomes \Qa\E\s+\Qb\E, which
        // also matches "a\n\tb". The range found then starts at the first word and ends at the
        // last, without the search's outer whitespace.
        String[] words = search.trim().split("\\s+");
        // A whitespace-only search trims to "", and splitting that gives [""], so it is rejected
        // here.
        if (words.length == 0 || words[0].isEmpty()) {
            return null;
        }
        StringBuilder regex = new StringBuilder();
        for (String word : words) {
            if (regex.length() > 0) {
                regex.append("\\s+");
            }
            regex.append(Pattern.quote(word));
        }
        Matcher matcher = Pattern.compile(regex.toString()).matcher(text);
        // Only the first match is used, like the exact indexOf branch.
        return matcher.find() ? new int[] {matcher.start(), matcher.end()} : null;
    }

    /**
     * 把替换块依次应用到文本，每块只替换第一个匹配
     *
     * @param text 原文
     * @param blocks 替换块
     * @param failed 收集找不到的SEARCH块
     * @return 替换后的文本
     */
    public static String applyBlocks(String text, List<ReplaceBlock> blocks, List<String> failed) {
        String result = text;
        for (ReplaceBlock block : blocks) {
            // Each block is searched in the text as already changed by earlier blocks. Example: "a
            // b a" with blocks a→x and a→y becomes "x b a", then "x b y".
            int[] range = findSearch(result, block.getSearch());
            if (range == null) {
                // A missing block is recorded and skipped; the remaining blocks are still applied.
                failed.add(block.getSearch());
                continue;
            }
            // A null replace text deletes the matched range.
            result = result.substring(0, range[0]) + StringUtils.defaultString(block.getReplace())
                + result.substring(range[1]);
        }
        return result;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolParams, Project project,
        RequestDottingInfoBuilder requestDottingInfo) {
        // The preview runs only when the caller puts a diffView key in toolParams. The view
        // actually used is the project's shared one from AgentService.
        if (toolParams == null || !toolParams.containsKey("diffView")) {
            log.debug("replace in file tool, no diffView instance pass in");
            return;
        }
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        JSONObject params = toolUse.getArguments();
        if (diffView == null || params == null || params.isEmpty()) {
            return;
        }
        String path = params.getString("path");
        // Mid-stream, only the blocks that are already complete are parsed, so the preview grows
        // as markers arrive.
        List<ReplaceBlock> blocks = parseDiffBlocks(params.getString("diff"));
        if (StringUtils.isEmpty(path) || blocks.isEmpty()) {
            return;
        }
        // Writes the in_workspace flag into the tool call's own argument object, which changes
        // what the caller later holds.
        params.put("in_workspace", FileUtils.getFileByPath(path, project) != null);
        // The blocks are unescaped here just as in replaceInFile, so the preview shows the same
        // replace text that gets written.
        diffView.handleReplaceBolck(path, unescape(path, blocks), requestDottingInfo);
        // On each preview call the absolute path is stored as writeFilePath, replacing any earlier
        // value.
        requestDottingInfo.getAgentParams().compute("writeFilePath", (k, v) -> FileUtils.getAbsolutePath(path, project));
    }

    /**
     * 计算替换前后的内容，交给diff记录打点信息；不写文件
     *
     * @param item 模型输出的工具调用
     * @param myProject 工程
     * @param requestDottingInfo 打点信息
     * @param diffView 差异预览
     */
    public void replaceCodeLine(ModelOutPut item, Project myProject, RequestDottingInfoBuilder requestDottingInfo,
        DiffView diffView) {
        JSONObject arguments = item.getArguments();
        if (arguments == null || diffView == null) {
            return;
        }
        String path = arguments.getString("path");
        List<ReplaceBlock> blocks = parseDiffBlocks(arguments.getString("diff"));
        if (StringUtils.isEmpty(path) || blocks.isEmpty()) {
            return;
        }
        // Reads through readContent, so unsaved editor text is used. A path outside the project,
        // or a missing file, ends the method here.
        String origin = readContent(myProject, path);
        if (origin == null) {
            return;
        }
        // Failed blocks are dropped, so target holds only the edits that matched.
        String target = applyBlocks(origin, unescape(path, blocks), new ArrayList<>());
        diffView.updateAgentOutputInfo(requestDottingInfo, origin, target);
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        JSONObject requestBody = messageObj.getJSONObject("requestBody");
        String agentId = requestBody.getString("agentId");
        // Code and ask agents send all replace_in_file results back in one model request. Other
        // agents take the per-call save path on the UI thread.
        if (AgentUtil.isCodeAgent(agentId) || AgentUtil.isAskAgent(project, agentId)) {
            ChatMessageManager.getInstance(project).setToolFlag(true);
            JSONObject taskParameters = JSON.parseObject(requestBody.getString("taskParameters"));
            // Without a tool_result array nothing is sent back.
            if (taskParameters == null || taskParameters.getJSONArray("tool_result") == null) {
                return;
            }
            JSONArray objects = new JSONArray();
            for (Object object : taskParameters.getJSONArray("tool_result")) {
                // The JSON round trip turns each entry into a JSONObject, whatever type it is at
                // runtime.
                JSONObject toolResult = JSON.parseObject(JSON.toJSONString(object));
                // Entries for other tools are left out of the rebuilt tool_result list.
                if (!Objects.equals(toolResult.getString("name"), ToolsType.REPLACE_IN_FILE.getToolName())) {
                    continue;
                }
                JSONObject arguments = toolResult.getJSONObject("arguments");
                String path = arguments == null ? null : arguments.getString("path");
                String diff = arguments == null ? null : arguments.getString("diff");
                String result = "";
                // Only an "ok" status writes the file, records dotting and sends a report. Any
                // other status returns an empty result.
                if (Objects.equals(toolResult.getString("status"), "ok")) {
                    result = replaceInFile(project, path, diff);
                    dotSave(messageObj, StringUtils.defaultString(diff), project, false);
                    CodeHubMsgReportHelper.sendCodeHubReport(messageObj, project, path, diff);
                }
                AgentToolResult agentToolResult = buildAgentToolExcResult(toolResult, result);
                agentToolResult.setToolCallId(toolResult.getString("id"));
                agentToolResult.setIsNewClient(Boolean.TRUE);
                objects.add(agentToolResult);
            }
            // The diff preview is closed once, after all entries are handled and before the
            // request goes out.
            closeDiff(project);
            taskParameters.put("tool_result", objects);
            requestBody.put("currentMode", messageObj.getString("currentMode"));
            requestBody.put("diffViewPreview", messageObj.getBooleanValue("diffViewPreview"));
            requestBody.put("taskParameters", taskParameters);
            requestBody.put("value", buildExecuteSuccessValue(messageObj));
            sendModelRequest(project, requestBody.toJSONString());
        } else {
            // invokeLater runs the save on the application's UI thread, where the write action in
            // writeContent is executed.
            ApplicationManager.getApplication().invokeLater(() -> {
                ToolResult toolResult = saveGenerateContent(messageObj, project);
                JSONArray objects = new JSONArray();
                objects.add(toolResult);
                requestBody.put("tool_results", objects);
                sendModelRequest(project, requestBody.toJSONString());
            });
        }
    }

    /**
     * 非agent模式：接受时把预览中的内容（或按diff替换的内容）写入文件，拒绝时不写
     */
    private ToolResult saveGenerateContent(JSONObject messageObj, Project project) {
        JSONObject arguments = messageObj.getJSONObject("arguments");
        String argumentsText = arguments == null ? "{}" : arguments.toJSONString();
        String excType = "success";
        String excResult;
        // An operation of "no" (any case) means rejection: nothing is written, and the result is
        // "no" with type "success".
        if (StringUtils.equalsIgnoreCase("no", messageObj.getString("operation"))) {
            excResult = "no";
        } else {
            String path = arguments == null ? null : arguments.getString("path");
            DiffView diffView = AgentService.getInstance(project).getDiffView();
            // The DiffView's content is used only when the view reports isOriginalContent and
            // shows this same path. Otherwise the diff is applied to the file afresh.
            if (diffView != null && diffView.isOriginalContent() && StringUtils.equals(diffView.getFilePath(), path)) {
                excResult = diffView.updateFileContent(path);
                diffView.dispose();
            } else {
                excResult = replaceInFile(project, path, arguments == null ? null : arguments.getString("diff"));
            }
            // Failure is detected by the "Error" prefix that replaceInFile gives every failure
            // message.
            if (excResult.startsWith("Error")) {
                excType = "fail";
            }
            dotSave(messageObj, excResult, project, false);
            openFile(project, path);
        }
        ToolResult toolResult = buildToolExcResult(excType, excResult, argumentsText,
            ToolsType.REPLACE_IN_FILE.getToolName());
        // The same ToolResult is shown in chat and returned for the model request.
        ChatMessageManager.getInstance(project)
            .sendChatMessage(buildResponseMessage(ChatMessagePostType.RETURN_SAVE_CONTENT.getType(), toolResult),
                false, false);
        return toolResult;
    }

    /**
     * 按diff修改文件
     *
     * @param project 工程
     * @param path 文件路径（相对工程根目录或绝对路径）
     * @param diff SEARCH/REPLACE块
     * @return 发回模型的执行结果
     */
    public String replaceInFile(Project project, String path, String diff) {
        // The checks run in order: path, project containment, readable file, parsed blocks,
        // matches, and write. The first one that fails returns its own "Error:" message.
        if (StringUtils.isEmpty(path)) {
            return "Error: missing path.";
        }
        // resolve also returns null when the project has no base path, which gives the same
        // "outside the project" message.
        Path file = resolve(project, path);
        if (file == null) {
            return "Error: the path " + path + " is outside the project.";
        }
        // A directory or unreadable file also yields null here, reported as "does not exist".
        String origin = readContent(project, path);
        if (origin == null) {
            return "Error: the file " + path + " does not exist.";
        }
        List<ReplaceBlock> blocks = unescape(path, parseDiffBlocks(diff));
        if (blocks.isEmpty()) {
            return "Error: no complete SEARCH/REPLACE block was found in the diff.";
        }
        List<String> failed = new ArrayList<>();
        String target = applyBlocks(origin, blocks, failed);
        // The call fails only when every block misses. Example: with 3 blocks and 1 miss, the file
        // is written and the one skipped block is listed. failed.get(0) exists because blocks is
        // non-empty.
        if (failed.size() == blocks.size()) {
            return "Error: the SEARCH block does not match anything in " + path
                + ". Read the file again and retry with its exact content:\n" + failed.get(0);
        }
        // Nothing is written when any earlier check fails, so the file stays as it was.
        if (!writeContent(project, file, target)) {
            return "Error: failed to write " + path + ".";
        }
        openFile(project, path);
        StringBuilder result = new StringBuilder("The content was successfully saved to ").append(path).append('.');
        for (String search : failed) {
            result.append("\nThis SEARCH block was not found and was skipped:\n").append(search);
        }
        return result.toString();
    }

    /**
     * For every path not ending in ".html" (case-sensitive), "&lt;" and "&gt;" in the replace text
     * become "<" and ">". Search text is left as is. Example: "List&lt;String&gt;" becomes
     * "List<String>". A null replace becomes "".
     */
    private static List<ReplaceBlock> unescape(String path, List<ReplaceBlock> blocks) {
        if (path.endsWith(".html")) {
            return blocks;
        }
        List<ReplaceBlock> result = new ArrayList<>();
        for (ReplaceBlock block : blocks) {
            result.add(new ReplaceBlock(block.getSearch(),
                StringUtils.defaultString(block.getReplace()).replace("&lt;", "<").replace("&gt;", ">")));
        }
        return result;
    }

    private void closeDiff(Project project) {
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        if (diffView != null) {
            diffView.closeDiff();
        }
    }

    private void openFile(Project project, String path) {
        // The file opens later on the UI thread. If the path no longer resolves to an existing
        // file, nothing happens.
        ApplicationManager.getApplication().invokeLater(() -> {
            VirtualFile file = FileUtils.getFileByPath(path, project);
            if (file != null && file.exists()) {
                FileEditorManager.getInstance(project).openFile(file, true);
            }
        });
    }

    /**
     * 工程内的文件路径，超出工程目录时为null
     */
    static Path resolve(Project project, String path) {
        String basePath = project.getBasePath();
        if (basePath == null || StringUtils.isEmpty(path)) {
            return null;
        }
        // Both paths are normalized before the prefix check, so ".." segments cannot slip past it.
        // Example: base /p and "src/../../etc" give /etc, which returns null. Path.startsWith
        // compares whole name elements, so /p2 is not inside /p.
        Path base = Paths.get(basePath).toAbsolutePath().normalize();
        Path file = Paths.get(path);
        // Absolute paths are accepted only if they also fall under the base directory.
        file = (file.isAbsolute() ? file : base.resolve(path)).normalize();
        return file.startsWith(base) ? file : null;
    }

    /**
     * 读取文件内容：已打开的文档优先，其次磁盘
     *
     * @return 内容，文件不存在或在工程外时为null
     */
    static String readContent(Project project, String path) {
        Path file = resolve(project, path);
        // Directories and missing files give null before any document lookup.
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(file.toString());
        if (virtualFile != null) {
            // The document is fetched inside a read action. Its text can include edits that are
            // not yet saved.
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            if (document != null) {
                return document.getText();
            }
        }
        try {
            // A UTF-8 decoding failure is an IOException, so it is logged and gives null like any
            // read error.
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("read {} failed", file, e);
            return null;
        }
    }

    /**
     * 写入文件内容：通过文档写入并保存，使编辑器与磁盘一致
     */
    static boolean writeContent(Project project, Path file, String content) {
        try {
            if (file.getParent() != null) {
                // Missing parent directories are created, so writing a new file inside the project
                // works.
                Files.createDirectories(file.getParent());
            }
            // The refresh makes the virtual file system notice the file before its document is
            // looked up.
            VirtualFile virtualFile = Files.exists(file)
                ? LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString()) : null;
            Document document = virtualFile == null ? null
                : ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            // With no document, the content goes straight to disk, and the refresh afterwards lets
            // the IDE see the new content.
            if (document == null) {
                Files.writeString(file, content, StandardCharsets.UTF_8);
                LocalFileSystem.getInstance().refreshAndFindFileByPath(file.toString());
                return true;
            }
            // With a document, the text is set and saved inside one write action, so the editor
            // and the disk end with the same content.
            ApplicationManager.getApplication().runWriteAction(() -> {
                document.setText(content);
                FileDocumentManager.getInstance().saveDocument(document);
            });
            return true;
        } catch (IOException | RuntimeException e) {
            log.error("write {} failed", file, e);
            return false;
        }
    }
}
