/*
 * Finds project files whose relative path contains a given text, ignoring case. The shared sender
 * passes "query", or "file_name" when "query" is empty, to queryFiles. queryFiles walks the whole
 * project tree, skips hidden files and folders, sorts the matches and returns at most 100 paths
 * joined by newlines.
 */
package com.huawei.snap.chat.tool;

import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * query_file_from_codebase：按文件名（或其一部分）在工程中查找文件，返回相对工程根目录的路径
 */
public class QueryFileFromCodebase implements BashTool {
    private static final Logger log = LoggerFactory.getLogger(QueryFileFromCodebase.class);

    private static final int MAX_RESULTS = 100;

    @Override
    public void getPermissions() {
    }

    @Override
    public void rollback() {
    }

    @Override
    public void execute(JSONObject messageObj, Project project) {
        AgentToolResultSender.execute(this, messageObj, project, ToolsType.QUERY_FILE_FROM_CODEBASE.getToolName(),
            arguments -> queryFiles(project, StringUtils.defaultIfEmpty(arguments.getString("query"),
                arguments.getString("file_name"))));
    }

    /**
     * 查找文件
     *
     * @param project 工程
     * @param name 文件名或其一部分（不区分大小写）
     * @return 每行一个路径
     */
    public String queryFiles(Project project, String name) {
        if (StringUtils.isBlank(name)) {
            return "Error: missing query.";
        }
        // A null base means no project folder was resolved.
        Path base = ReplaceInFileTool.resolve(project, ".");
        if (base == null) {
            return "Error: the project folder is not found.";
        }
        String key = name.trim().toLowerCase(Locale.ROOT);
        try (Stream<Path> files = Files.walk(base)) {
            List<String> found = files.filter(Files::isRegularFile)
                .map(file -> base.relativize(file).toString().replace('\\', '/'))
                .filter(path -> !path.startsWith(".") && !path.contains("/."))
                .filter(path -> path.toLowerCase(Locale.ROOT).contains(key))
                .sorted()
                .limit(MAX_RESULTS)
                .collect(Collectors.toList());
            return found.isEmpty() ? "No file matching " + name + " was found." : String.join("\n", found);
        } catch (IOException | UncheckedIOException e) {
            log.error("query files failed", e);
            return "Error: " + e.getMessage();
        }
    }
}
