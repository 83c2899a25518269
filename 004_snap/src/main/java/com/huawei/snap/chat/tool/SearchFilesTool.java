/*
 * Searches file contents line by line under a project directory with a Java regex, optionally
 * filtering by a glob on the file name. execute passes AgentToolResultSender.execute a callback
 * that runs searchFiles, shows the outcome in chat and returns the result text. searchFiles walks
 * the tree, collects the sorted non-hidden regular files, and asks searchFile for matching lines
 * until a total of MAX_RESULTS lines across all files is reached.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * search_files：在工程目录下按正则搜索文件内容（可按文件名通配过滤）
 */
public class SearchFilesTool implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(SearchFilesTool.class);

    /**
     * 最多返回的匹配行数
     */
    private static final int MAX_RESULTS = 300;

    /**
     * 跳过的大文件（字节）
     */
    private static final long MAX_FILE_SIZE = 1024 * 1024;

    private final Project project;

    public SearchFilesTool(Project project) {
        this.project = project;
    }

    @Override
    public void getPermissions() {
    }

    @Override
    public void preview(ModelOutPut toolUse, JSONObject toolUseInfo, Project project) {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        AgentToolResultSender.execute(this, messageObj, project, ToolsType.SEARCH_FILES.getToolName(), arguments -> {
            String result = searchFiles(project, arguments.getString("path"), arguments.getString("regex"),
                arguments.getString("file_pattern"));
            JSONObject value = new JSONObject();
            value.put("name", ToolsType.SEARCH_FILES.getToolName());
            value.put("arguments", arguments);
            value.put("excResult", result);
            // The type comes from the "Error" prefix that every failure message in searchFiles
            // starts with.
            value.put("type", result.startsWith("Error") ? "fail" : "success");
            ChatMessageManager.getInstance(project).sendChatMessage(
                buildResponseMessage(ChatMessageGetType.RETURN_SEARCH_FILES_RESULT.getType(), value), false, false);
            return result;
        });
    }

    /**
     * 搜索
     *
     * @param project 工程
     * @param path 搜索目录（相对工程根目录）
     * @param regex 正则
     * @param filePattern 文件名通配，如*.java；为空时搜索所有文件
     * @return 结果文本：每个文件一段，每行为“行号: 内容”
     */
    public String searchFiles(Project project, String path, String regex, String filePattern) {
        // A blank path means the project root. resolve keeps the directory inside the project, and
        // a null result gives the "not found" message.
        Path dir = ReplaceInFileTool.resolve(project, StringUtils.isBlank(path) ? "." : path);
        if (dir == null || !Files.isDirectory(dir)) {
            return "Error: the directory " + path + " is not found in the project.";
        }
        Pattern pattern;
        try {
            // A null regex becomes "", which matches every line.
            pattern = Pattern.compile(StringUtils.defaultString(regex));
        } catch (PatternSyntaxException e) {
            return "Error: invalid regex " + regex + ": " + e.getDescription();
        }
        PathMatcher matcher;
        try {
            matcher = StringUtils.isBlank(filePattern) ? null
                : FileSystems.getDefault().getPathMatcher("glob:" + filePattern);
        } catch (PatternSyntaxException e) {
            return "Error: invalid file pattern " + filePattern + ": " + e.getDescription();
        }
        // The project root is the base for the paths shown, whichever directory was searched.
        Path base = ReplaceInFileTool.resolve(project, ".");
        List<String> lines = new ArrayList<>();
        int count = 0;
        try (Stream<Path> files = Files.walk(dir)) {
            // Sorting makes the output follow path order, so the same tree always gives the same
            // first results.
            List<Path> candidates = files.filter(Files::isRegularFile)
                .filter(file -> !isHidden(dir, file))
                .filter(file -> matcher == null || matcher.matches(file.getFileName()))
                .sorted()
                .collect(Collectors.toList());
            for (Path file : candidates) {
                if (count >= MAX_RESULTS) {
                    break;
                }
                // The remaining budget is passed in, so the total number of lines never goes past
                // MAX_RESULTS.
                List<String> matched = searchFile(file, pattern, MAX_RESULTS - count);
                if (matched.isEmpty()) {
                    continue;
                }
                count += matched.size();
                // Each file contributes its project-relative path with forward slashes, then its
                // matches, then a blank line.
                lines.add(base.relativize(file).toString().replace('\\', '/'));
                lines.addAll(matched);
                lines.add("");
            }
        } catch (IOException | UncheckedIOException e) {
            log.error("search files in {} failed", dir, e);
            return "Error: " + e.getMessage();
        }
        // Exactly MAX_RESULTS matches also gets the "Showing first" header. Example: 1 match gives
        // "Found 1 result.", and 0 gives "Found 0 results.".
        String header = count >= MAX_RESULTS
            ? String.format(Locale.ROOT, "Showing first %d results.", MAX_RESULTS)
            : String.format(Locale.ROOT, "Found %d result%s.", count, count == 1 ? "" : "s");
        // trim removes the trailing blank line after the last file and, when nothing matched, the
        // empty body.
        return (header + "\n\n" + String.join("\n", lines)).trim();
    }

    private static List<String> searchFile(Path file, Pattern pattern, int limit) {
        List<String> matched = new ArrayList<>();
        try {
            // Files over 1048576 bytes are skipped silently and add nothing to the count.
            if (Files.size(file) > MAX_FILE_SIZE) {
                return matched;
            }
            // A UTF-8 decoding failure is thrown before any line is checked, so the whole file is
            // skipped as binary.
            List<String> content = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (int i = 0; i < content.size() && matched.size() < limit; i++) {
                if (pattern.matcher(content.get(i)).find()) {
                    // Line numbers are 1-based, for example "12: return x;".
                    matched.add((i + 1) + ": " + content.get(i));
                }
            }
        } catch (MalformedInputException e) {
            log.debug("skip binary file {}", file);
        } catch (IOException e) {
            log.debug("skip unreadable file {}", file);
        }
        return matched;
    }

    private static boolean isHidden(Path dir, Path file) {
        // Every name element of the path below dir is checked, so ".git/config" and "src/.env" are
        // both hidden. Example: if dir is itself a dot directory, its own name is not checked.
        for (Path part : dir.relativize(file)) {
            if (part.toString().startsWith(".")) {
                return true;
            }
        }
        return false;
    }
}
