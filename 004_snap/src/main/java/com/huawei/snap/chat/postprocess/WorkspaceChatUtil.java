/*
 * Round one gathers the focused editor file, its selection and the open files, and
 * getWorkspaceChatRound picks keyword extraction for it. When that answer ends,
 * addWorkspaceRoundTwoTask posts the same question again, marking it as round two and carrying the
 * answer text as keywords. Round two rebuilds the editor context, splits the keywords and walks
 * the project tree, collecting at most ten snippets of lines around keyword hits. No state is kept
 * between calls; the round travels in the message parameters.
 */
package com.huawei.snap.chat.postprocess;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * 工作区问答
 *
 * A workspace question takes two rounds: round one sends the question with the editor context and the model
 * answers with search keywords; round two searches the project's files for those keywords and asks again with
 * the code snippets found.
 */
public final class WorkspaceChatUtil {
    private static final Logger log = LoggerFactory.getLogger(WorkspaceChatUtil.class);

    /**
     * Checked before each file and before each snippet, so a result never holds more than ten.
     */
    private static final int MAX_SNIPPETS = 10;

    /**
     * A hit on 0-based line i yields lines i-5 through i+5, clipped to the file.
     */
    private static final int SNIPPET_CONTEXT_LINES = 5;

    /**
     * 512 KiB, that is 524288 bytes.
     */
    private static final long MAX_FILE_SIZE = 512 * 1024L;

    /**
     * A path is dropped if any of its segments, at any depth, is one of these names.
     */
    private static final Set<String> SKIPPED_DIRS = Set.of(".git", ".idea", "node_modules", "target", "build", "out");

    private WorkspaceChatUtil() {
    }

    /**
     * 工作区问答轮次
     */
    public enum ChatRound {
        ROUND_ONE("1"),
        ROUND_TWO("2");

        private final String value;

        ChatRound(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 工作区上下文：当前编辑器文件、选中代码与打开的文件
     */
    public static class WorkspaceContext {
        private final String editorFilePath;

        private final String selectedCode;

        private final List<String> openFiles;

        public WorkspaceContext(String editorFilePath, String selectedCode, List<String> openFiles) {
            this.editorFilePath = editorFilePath;
            this.selectedCode = selectedCode;
            this.openFiles = openFiles;
        }

        public String getEditorFilePath() {
            return editorFilePath;
        }

        public String getSelectedCode() {
            return selectedCode;
        }

        public List<String> getOpenFiles() {
            return openFiles;
        }
    }

    /**
     * 检索到的代码片段
     */
    public static class RetrievedCodeSnippet {
        private final String filePath;

        private final int startLine;

        private final int endLine;

        private final String content;

        public RetrievedCodeSnippet(String filePath, int startLine, int endLine, String content) {
            this.filePath = filePath;
            this.startLine = startLine;
            this.endLine = endLine;
            this.content = content;
        }

        public String getFilePath() {
            return filePath;
        }

        public int getStartLine() {
            return startLine;
        }

        public int getEndLine() {
            return endLine;
        }

        public String getContent() {
            return content;
        }
    }

    /**
     * 是否工作区问答
     *
     * @param menuTask 菜单任务
     * @param agentId 智能体id
     * @return 是否工作区问答
     */
    public static boolean isWorkspaceChat(String menuTask, String agentId) {
        // Either signal is enough, so the workspace agent counts even under another menu task.
        return MenuTaskEnum.WORKSPACE.getType().equals(menuTask) || AgentType.WORKSPACE.getType().equals(agentId);
    }

    /**
     * 根据智能体识别菜单任务
     *
     * @param extraParams 参数
     * @param agentId 智能体id
     * @param query 问题
     * @return 菜单任务
     */
    public static String getWorkspaceMenuTask(Map<String, Object> extraParams, String agentId, String query) {
        // extraParams must not be null; a missing menuTask counts as plain chat.
        Object menuTask = extraParams.get("menuTask");
        String current = menuTask == null ? MenuTaskEnum.CHAT.getType() : menuTask.toString();
        // Only plain chat with a non-blank query to the workspace agent is upgraded; e.g. no
        // menuTask and query "where is X" gives the workspace task, while a blank query stays
        // chat.
        if (AgentType.WORKSPACE.getType().equals(agentId) && StringUtils.isNotBlank(query)
            && MenuTaskEnum.CHAT.getType().equals(current)) {
            return MenuTaskEnum.WORKSPACE.getType();
        }
        return current;
    }

    /**
     * 本轮回答的处理方式：第一轮提取关键词，第二轮普通渲染
     *
     * @param menuTask 菜单任务
     * @param agentId 智能体id
     * @param taskParameters 任务参数
     * @return 处理方式
     */
    public static ChatStreamProcessType getWorkspaceChatRound(String menuTask, String agentId,
        Map<String, Object> taskParameters) {
        // A null map or a missing entry becomes the text "null" below and so selects round one.
        Object round = taskParameters == null ? null : taskParameters.get("round");
        // String.valueOf lets both the string "2" and the number 2 select round two.
        if (ChatRound.ROUND_TWO.getValue().equals(String.valueOf(round))) {
            return ChatStreamProcessType.WORKSPACE_CHAT_PROCESS;
        }
        return ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS;
    }

    /**
     * 第一轮参数：编辑器上下文
     *
     * @param project project
     * @param valueMap 页面参数
     * @return 工作区上下文
     */
    public static WorkspaceContext createWorkspaceKeywordTaskParameters(@NotNull Project project,
        Map<String, Object> valueMap) {
        // Editor, document and open-file state is read under the platform read lock.
        return ReadAction.compute(() -> {
            FileEditorManager manager = FileEditorManager.getInstance(project);
            Editor editor = manager.getSelectedTextEditor();
            String editorFilePath = "";
            String selectedCode = "";
            if (editor != null) {
                VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
                editorFilePath = file == null ? "" : file.getPath();
                selectedCode = StringUtils.defaultString(editor.getSelectionModel().getSelectedText());
            }
            // Lists every open file, the focused one included.
            List<String> openFiles = Arrays.stream(manager.getOpenFiles()).map(VirtualFile::getPath)
                .collect(Collectors.toList());
            return new WorkspaceContext(editorFilePath, selectedCode, openFiles);
        });
    }

    /**
     * 第二轮参数：编辑器上下文与按关键词检索到的代码片段
     *
     * @param project project
     * @param valueMap 页面参数，lastTaskParameters 带第一轮的 keywords
     * @param code 选中代码
     * @return 上下文与代码片段
     */
    public static Pair<WorkspaceContext, List<RetrievedCodeSnippet>> createWorkspaceSearchTaskParameters(
        @NotNull Project project, Map<String, Object> valueMap, String code) {
        WorkspaceContext context = createWorkspaceKeywordTaskParameters(project, valueMap);
        // Expects the JSON text that addWorkspaceRoundTwoTask writes; a missing entry is parsed
        // from an empty string.
        JSONObject lastTaskParameters = JSON.parseObject(String.valueOf(valueMap.getOrDefault("lastTaskParameters", "")));
        // No parsed object means no keywords, and search then returns an empty list at once.
        List<String> keywords = lastTaskParameters == null ? List.of()
            : keywordsOf(lastTaskParameters.getString("keywords"));
        return Pair.create(context, search(project, keywords));
    }

    /**
     * 第一轮回答（关键词）结束后发起第二轮问答
     *
     * @param project project
     * @param lastMessage 第一轮的回答
     */
    public static void addWorkspaceRoundTwoTask(@NotNull Project project, ChatMessage lastMessage) {
        if (lastMessage == null) {
            return;
        }
        JSONObject lastTaskParameters = new JSONObject();
        // The whole round-one answer text becomes the keywords, which keywordsOf splits when round
        // two builds its parameters.
        lastTaskParameters.put("round", ChatRound.ROUND_TWO.getValue());
        lastTaskParameters.put("keywords", StringUtils.defaultString(lastMessage.getValue()));
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        // The original question is asked again; a missing one becomes an empty string.
        message.put("value", lastMessage.getQuestion() == null ? "" : lastMessage.getQuestion());
        message.put("agentId", AgentType.WORKSPACE.getType());
        message.put("menuTask", MenuTaskEnum.WORKSPACE.getType());
        message.put("lastTaskParameters", lastTaskParameters.toJSONString());
        // Posted like a user click, as an add-question message for the workspace agent.
        ChatMessageManager.getInstance(project).addQuestionByClick(message.toJSONString());
    }

    /**
     * Splits on runs of whitespace, ASCII and full-width commas and semicolons, the enumeration
     * comma, backticks and quotes, then drops one-character words and duplicates in first-seen
     * order; e.g. "`foo`, bar、x foo" gives [foo, bar].
     */
    private static List<String> keywordsOf(String text) {
        if (StringUtils.isBlank(text)) {
            return List.of();
        }
        return Arrays.stream(text.split("[\\s,;，；、`\"']+"))
            .map(String::trim)
            .filter(word -> word.length() > 1)
            .distinct()
            .collect(Collectors.toList());
    }

    /**
     * Fills snippets file by file in walk order until ten exist or the candidates run out.
     */
    private static List<RetrievedCodeSnippet> search(Project project, List<String> keywords) {
        List<RetrievedCodeSnippet> snippets = new ArrayList<>();
        String basePath = project.getBasePath();
        // No base path or no keywords returns the empty list without touching the disk.
        if (basePath == null || keywords.isEmpty()) {
            return snippets;
        }
        Path root = Paths.get(basePath);
        try (Stream<Path> files = Files.walk(root)) {
            // The root has an empty relative path and is kept; other paths are split on / or \ and
            // dropped if any segment is a skipped name, e.g. src/target/A.java. The walk still
            // descends into skipped directories.
            List<Path> candidates = files
                .filter(path -> root.relativize(path).toString().isEmpty()
                    || Arrays.stream(root.relativize(path).toString().split("[/\\\\]")).noneMatch(SKIPPED_DIRS::contains))
                .filter(Files::isRegularFile)
                .collect(Collectors.toList());
            for (Path file : candidates) {
                if (snippets.size() >= MAX_SNIPPETS) {
                    break;
                }
                addSnippets(root, file, keywords, snippets);
            }
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure, including Files.size in addSnippets, ends the search
            // with the snippets gathered so far.
            log.warn("Workspace search failed: {}", e.getMessage());
        }
        return snippets;
    }

    private static void addSnippets(Path root, Path file, List<String> keywords, List<RetrievedCodeSnippet> snippets)
        throws IOException {
        if (Files.size(file) > MAX_FILE_SIZE) {
            return;
        }
        List<String> lines;
        // Text that is not valid UTF-8, such as a binary file, throws here and the file is
        // skipped.
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        // Indices are added in ascending order, so the loop below visits hits from top to bottom.
        Set<Integer> hits = new LinkedHashSet<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).toLowerCase(Locale.ROOT);
            int index = i;
            // Case-insensitive substring match on any keyword, with both sides lowercased using
            // the root locale.
            if (keywords.stream().anyMatch(word -> line.contains(word.toLowerCase(Locale.ROOT)))) {
                hits.add(index);
            }
        }
        // Last 0-based line already inside a snippet of this file; -1 for none.
        int coveredUntil = -1;
        for (int hit : hits) {
            if (hit <= coveredUntil || snippets.size() >= MAX_SNIPPETS) {
                continue;
            }
            int start = Math.max(0, hit - SNIPPET_CONTEXT_LINES);
            int end = Math.min(lines.size() - 1, hit + SNIPPET_CONTEXT_LINES);
            coveredUntil = end;
            // Line numbers become 1-based and inclusive; the content is the window's lines joined
            // by \n, and the path is relative with forward slashes.
            snippets.add(new RetrievedCodeSnippet(root.relativize(file).toString().replace('\\', '/'), start + 1,
                end + 1, String.join("\n", lines.subList(start, end + 1))));
        }
    }
}
