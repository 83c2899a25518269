/*
 * Previews an agent's edit to one file in the IDE diff viewer and writes the previewed text when
 * the user accepts it. Whole-file writes and SEARCH/REPLACE edits both read the file's current
 * text, first from an open document and then from disk. They store the old and new text in the
 * left and right fields and show a SimpleDiffRequest later on the event thread. updateFileContent
 * writes rightContent either through the file's document or straight to disk. closeDiff and
 * dispose clear rightContent, so a later write returns "". getDiffInfo's line diff feeds the
 * dotting record: its JSON text and the count of added lines.
 */
package com.huawei.snap.chat.tool.diff;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.model.ReplaceBlock;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 智能体修改文件前的差异预览：左侧为文件当前内容，右侧为模型给出的内容。
 * 预览中的内容在用户接受时由{@link #updateFileContent(String)}写入文件。
 */
public class DiffView {
    /**
     * Log output for skipped replace blocks and for failed reads and writes.
     */
    private static final Logger log = LoggerFactory.getLogger(DiffView.class);

    private final Project project;

    /**
     * 预览的文件路径（相对工程根目录或绝对路径）
     */
    private String filePath;

    /**
     * 修改前的文件内容
     */
    private String leftOriginContent;

    /**
     * 预览中的新内容
     */
    private String rightContent;

    /**
     * 模型输出的差异内容（getDiffInfo的JSON文本）
     */
    private String modelOutPutContent;

    /**
     * 模型输出新增的行数
     */
    private String modelOutPutLine;

    /**
     * 预览中是否持有尚未写入文件的新内容
     */
    private boolean originalContent;

    /**
     * 当前显示的差异请求，关闭后为null
     */
    private SimpleDiffRequest diffRequest;

    /**
     * Starts with empty left content until a preview method reads the file.
     */
    public DiffView(Project project, String filePath) {
        this(project, filePath, "");
    }

    public DiffView(Project project, String filePath, String leftOriginContent) {
        this.project = project;
        this.filePath = filePath;
        this.leftOriginContent = leftOriginContent;
    }

    /**
     * 记录模型对一个文件的输出，用于打点：替换结果为新旧内容的行差异
     *
     * @param requestDottingInfo 打点信息
     * @param originText 修改前内容
     * @param outputText 修改后内容
     */
    public void updateAgentOutputInfo(RequestDottingInfoBuilder requestDottingInfo, String originText,
        String outputText) {
        // A null origin becomes "", so the diff treats it as an empty file.
        leftOriginContent = StringUtils.defaultString(originText);
        List<JSONObject> diffInfos = getDiffInfo(leftOriginContent, outputText);
        modelOutPutContent = JSONObject.toJSONString(diffInfos);
        // Counts the "add" entries. For example, origin "a\nb" and output "a\nc\nd" give add c,
        // add d and delete b, so the count is "2".
        modelOutPutLine = String.valueOf(diffInfos.stream().filter(it -> "add".equals(it.getString("type"))).count());
        if (requestDottingInfo != null) {
            requestDottingInfo.setReplaceToolDiffResult(modelOutPutContent);
        }
    }

    /**
     * 预览写入整个文件
     *
     * @param path 文件路径
     * @param content 新内容
     */
    public void showWriteDiffDialog(String path, String content) {
        this.filePath = path;
        // The left side is the text currently in the editor or on disk, not an earlier snapshot.
        this.leftOriginContent = readCurrentContent(path);
        this.rightContent = content;
        // Marks the preview as holding text not yet written to the file.
        this.originalContent = true;
        show(leftOriginContent, path, content);
    }

    /**
     * 预览SEARCH/REPLACE块：每块只替换第一个匹配，找不到的块跳过
     *
     * @param path 文件路径
     * @param replaceBlocks 替换块
     * @param requestDottingInfo 打点信息
     */
    public void handleReplaceBolck(String path, List<ReplaceBlock> replaceBlocks,
        RequestDottingInfoBuilder requestDottingInfo) {
        String origin = readCurrentContent(path);
        String target = origin;
        // Blocks apply in order to the growing result, so a later block may match text an earlier
        // block produced. Blocks with an empty search or no match are logged and skipped.
        for (ReplaceBlock block : replaceBlocks) {
            if (StringUtils.isEmpty(block.getSearch()) || !target.contains(block.getSearch())) {
                log.info("search block not found in {}", path);
                continue;
            }
            // Replaces only the first match: "x=1;x=1;" with search "x=1" and replace "x=2"
            // becomes "x=2;x=1;". A null replace deletes the match.
            target = StringUtils.replace(target, block.getSearch(), StringUtils.defaultString(block.getReplace()), 1);
        }
        this.filePath = path;
        this.leftOriginContent = origin;
        this.rightContent = target;
        this.originalContent = true;
        // The dotting diff compares the file's text before the edit with the result after all
        // blocks, even when no block matched.
        updateAgentOutputInfo(requestDottingInfo, origin, target);
        show(origin, path, target);
    }

    /**
     * 以文件为左侧显示差异
     *
     * @param leftFile 左侧文件，为null时左侧为空
     * @param path 右侧文件路径
     * @param right 右侧内容
     */
    public void updateDiffRequest(VirtualFile leftFile, String path, String right) {
        String left = "";
        if (leftFile != null) {
            // The document is fetched inside a read action; a file with no document shows an empty
            // left side.
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(leftFile));
            left = document == null ? "" : document.getText();
        }
        updateDiffRequest(left, path, right);
    }

    /**
     * 显示差异
     *
     * @param left 左侧内容
     * @param path 文件路径
     * @param right 右侧内容
     */
    public void updateDiffRequest(String left, String path, String right) {
        this.filePath = path;
        // Nulls become "", so after this call rightContent is non-null and updateFileContent will
        // write it.
        this.leftOriginContent = StringUtils.defaultString(left);
        this.rightContent = StringUtils.defaultString(right);
        show(leftOriginContent, path, rightContent);
    }

    private void show(String left, String path, String right) {
        DiffContentFactory factory = DiffContentFactory.getInstance();
        // The diff title is just the file name, or empty when there is no path.
        String name = StringUtils.isEmpty(path) ? "" : new File(path).getName();
        diffRequest = new SimpleDiffRequest(name, factory.create(StringUtils.defaultString(left)),
            factory.create(StringUtils.defaultString(right)), "Original", "Modified");
        // A local copy lets the delayed call show this request even if diffRequest is replaced or
        // cleared before it runs.
        SimpleDiffRequest request = diffRequest;
        // invokeLater shows the diff on the event dispatch thread, so callers may be on any
        // thread.
        ApplicationManager.getApplication().invokeLater(() -> DiffManager.getInstance().showDiff(project, request));
    }

    /**
     * 关闭差异预览，预览中的内容不再写入
     */
    public void closeDiff() {
        // With rightContent null, a later updateFileContent writes nothing and returns "".
        diffRequest = null;
        originalContent = false;
        rightContent = null;
    }

    /**
     * 把预览中的新内容写入文件
     *
     * @param path 文件路径（相对工程根目录或绝对路径）
     * @return 写入的内容；预览中没有内容时为空串
     */
    public String updateFileContent(String path) {
        // Nothing is previewed, or the preview was closed.
        if (rightContent == null) {
            return "";
        }
        String content = rightContent;
        // An empty argument falls back to the previewed filePath; a relative path resolves against
        // the project base.
        Path target = resolve(StringUtils.isEmpty(path) ? filePath : path);
        if (target == null) {
            return "";
        }
        try {
            if (target.getParent() != null) {
                // Creates missing parent directories so a new file can be written.
                Files.createDirectories(target.getParent());
            }
            // The refresh lets the file system view find the file, which may exist only on disk so
            // far.
            VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString());
            Document document = file == null ? null
                : ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(file));
            // When the file has a document, the text is set and saved inside a write action so the
            // editor's text and the disk stay in step.
            if (document != null) {
                ApplicationManager.getApplication().runWriteAction(() -> {
                    document.setText(content);
                    FileDocumentManager.getInstance().saveDocument(document);
                });
            } else {
                // With no document, for example a new file, the text is written as UTF-8 directly.
                Files.writeString(target, content, StandardCharsets.UTF_8);
            }
            // A second refresh makes the IDE see a direct disk write.
            LocalFileSystem.getInstance().refreshAndFindFileByPath(target.toString());
        } catch (IOException e) {
            log.error("write diff content to {} failed", target, e);
            // On an I/O failure the result is "" and originalContent stays true.
            return "";
        }
        // Cleared only after a successful write.
        originalContent = false;
        return content;
    }

    private String readCurrentContent(String path) {
        Path file = resolve(path);
        // A missing file or a non-regular file reads as "", so a new file shows an empty left
        // side.
        if (file == null || !Files.isRegularFile(file)) {
            return "";
        }
        // Document text is preferred because it includes unsaved editor changes.
        VirtualFile virtualFile = FileUtils.getFileByPath(file.toString(), project);
        if (virtualFile != null) {
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(virtualFile));
            if (document != null) {
                return document.getText();
            }
        }
        try {
            return Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("read {} failed", file, e);
            return "";
        }
    }

    private Path resolve(String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        Path file = Paths.get(path);
        // A relative path is joined to the project base when the project has one; otherwise it
        // stays relative.
        if (!file.isAbsolute() && project.getBasePath() != null) {
            file = Paths.get(project.getBasePath(), path);
        }
        // normalize drops "." and ".." segments.
        return file.normalize();
    }

    /**
     * 释放预览
     */
    public void dispose() {
        closeDiff();
        rightContent = null;
    }

    /**
     * 两段文本的逐行差异（最长公共子序列），每项为{type: add/delete, line: 行号(从1开始), content}
     *
     * @param left 修改前
     * @param right 修改后
     * @return 差异行
     */
    public static List<JSONObject> getDiffInfo(String left, String right) {
        // Null or empty text gives zero lines rather than one empty line. Splitting on any line
        // break with limit -1 keeps trailing empty lines, so "a\n" gives ["a", ""].
        String[] a = StringUtils.defaultString(left).isEmpty() ? new String[0] : left.split("\\R", -1);
        String[] b = StringUtils.defaultString(right).isEmpty() ? new String[0] : right.split("\\R", -1);
        // lcs[i][j] holds the length of the longest common subsequence of a[i..] and b[j..]. It is
        // filled from the end and takes (a.length+1)*(b.length+1) ints.
        int[][] lcs = new int[a.length + 1][b.length + 1];
        for (int i = a.length - 1; i >= 0; i--) {
            for (int j = b.length - 1; j >= 0; j--) {
                lcs[i][j] = Objects.equals(a[i], b[j]) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
            }
        }
        List<JSONObject> result = new ArrayList<>();
        int i = 0;
        int j = 0;
        while (i < a.length || j < b.length) {
            // Equal lines are common and are not reported.
            if (i < a.length && j < b.length && Objects.equals(a[i], b[j])) {
                i++;
                j++;
            } else if (j < b.length && (i == a.length || lcs[i][j + 1] >= lcs[i + 1][j])) {
                result.add(diffLine("add", j + 1, b[j]));
                j++;
            } else {
                result.add(diffLine("delete", i + 1, a[i]));
                i++;
            }
        }
        return result;
    }

    private static JSONObject diffLine(String type, int line, String content) {
        JSONObject info = new JSONObject();
        info.put("type", type);
        info.put("line", line);
        info.put("content", content);
        return info;
    }

    /**
     * True while the preview holds text not yet written.
     */
    public boolean isOriginalContent() {
        return originalContent;
    }

    public String getLeftOriginContent() {
        return leftOriginContent;
    }

    public String getModelOutPutContent() {
        return modelOutPutContent;
    }

    public String getModelOutPutLine() {
        return modelOutPutLine;
    }

    public String getFilePath() {
        return filePath;
    }
}
