/*
 * Keyword search over the project's source files, with no external index. search splits the query
 * into lowercase words of at least two letters, digits or underscores and asks chunks for every
 * code block. It keeps blocks under an optional path prefix and scores each as the fraction of
 * query words found as substrings in its path plus content. It returns the best topK, ordered by
 * score, then path, then start line. chunks walks the base directory, skipping dot-named parts,
 * node_modules, target, unlisted extensions and files over 512 KiB. It reuses a file's cached
 * blocks while the file's last-modified time is unchanged, and it marks the walk in FileInfoDbUtil
 * while it runs.
 */
package com.huawei.snap.codebase.util;

import com.huawei.snap.codebase.constant.AgentCodebaseConstants;
import com.huawei.snap.codebase.model.Chunk;
import com.huawei.snap.codebase.model.CodebaseSearchResult;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地代码库检索：工程中受支持的源文件按行切成代码段（按文件修改时间缓存），
 * 代码段的相似度为查询词在其中（含路径）出现的比例（0-1）
 */
public final class AgentCodebaseSearch {
    private static final Logger log = LoggerFactory.getLogger(AgentCodebaseSearch.class);

    /**
     * 每段代码的行数
     */
    private static final int CHUNK_LINES = 40;

    /**
     * 跳过的大文件（字节）
     */
    private static final long MAX_FILE_SIZE = 512 * 1024;

    /**
     * 文件绝对路径 -> (修改时间, 代码段)
     */
    private static final Map<Path, Map.Entry<Long, List<Chunk>>> CACHE = new ConcurrentHashMap<>();

    private AgentCodebaseSearch() {
    }

    /**
     * 检索
     *
     * @param project 工程
     * @param query 查询
     * @param path 限定的目录（相对工程根目录），空或"."表示整个工程
     * @param minScore 最低相似度（0-1）
     * @param topK 最多返回条数
     * @return 按相似度降序的结果
     */
    public static List<CodebaseSearchResult> search(Project project, String query, String path, double minScore,
        int topK) {
        // Example: "find User_id in db" gives {find, user_id, in, db}. One-character pieces are
        // dropped, and repeated words collapse in the set.
        Set<String> words = Arrays.stream(StringUtils.defaultString(query).toLowerCase(Locale.ROOT)
                .split("[^\\p{L}\\p{N}_]+"))
            .filter(word -> word.length() > 1)
            .collect(Collectors.toSet());
        // An empty word set would make score divide by zero, and a project without a base path
        // cannot be walked.
        if (words.isEmpty() || project.getBasePath() == null) {
            return List.of();
        }
        // Matching is a plain string prefix, so "src/a" also matches files under "src/ab/".
        String prefix = normalize(path);
        // A score of 0 is always dropped, even when minScore is 0, and topK below 1 is treated as
        // 1. Example: with words {user, id}, a chunk containing only "user" scores 0.5 and passes
        // a minScore of 0.5.
        return chunks(project).stream()
            .filter(chunk -> prefix.isEmpty() || chunk.getFilePath().startsWith(prefix))
            .map(chunk -> new CodebaseSearchResult(chunk.getFilePath(), chunk.getStartLine(), chunk.getEndLine(),
                chunk.getContent(), score(chunk, words)))
            .filter(result -> result.getScore() > 0 && result.getScore() >= minScore)
            .sorted(Comparator.comparingDouble(CodebaseSearchResult::getScore).reversed()
                .thenComparing(CodebaseSearchResult::getFilePath)
                .thenComparingInt(CodebaseSearchResult::getStartLine))
            .limit(Math.max(topK, 1))
            .collect(Collectors.toList());
    }

    private static List<Chunk> chunks(Project project) {
        Path base = Paths.get(project.getBasePath());
        List<Chunk> result = new ArrayList<>();
        // Only the call that set the building flag clears it in finally, so overlapping scans do
        // not clear each other's state; the scan itself runs in either case.
        boolean started = FileInfoDbUtil.startBuilding(project);
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(Files::isRegularFile).filter(file -> isSource(base, file)).forEach(file -> {
                // A cache hit needs the exact same millisecond time, so any edit that changes the
                // file's time makes it split again.
                long modified = file.toFile().lastModified();
                Map.Entry<Long, List<Chunk>> cached = CACHE.get(file);
                if (cached == null || cached.getKey() != modified) {
                    // Backslashes become "/" so paths built on Windows match the forward-slash
                    // prefix that normalize produces.
                    String relative = base.relativize(file).toString().replace('\\', '/');
                    cached = Map.entry(modified, chunk(relative, file));
                    CACHE.put(file, cached);
                }
                result.addAll(cached.getValue());
            });
        } catch (IOException | UncheckedIOException e) {
            log.error("scan codebase of {} failed", base, e);
        } finally {
            if (started) {
                FileInfoDbUtil.finishBuilding(project);
            }
        }
        return result;
    }

    private static boolean isSource(Path base, Path file) {
        // Checks each path element below base, so a dot-named, node_modules or target element at
        // any depth excludes the file, including a dot-named file itself.
        for (Path part : base.relativize(file)) {
            String name = part.toString();
            if (name.startsWith(".") || "node_modules".equals(name) || "target".equals(name)) {
                return false;
            }
        }
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // The extension includes the dot and is lowercased, so "Main.JAVA" gives ".java"; a name
        // with no dot is rejected.
        return dot >= 0 && AgentCodebaseConstants.EXTENSIONS.contains(name.substring(dot))
            && file.toFile().length() <= MAX_FILE_SIZE;
    }

    private static List<Chunk> chunk(String relative, Path file) {
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (MalformedInputException e) {
            return Collections.emptyList();
        } catch (IOException e) {
            log.warn("cannot read {}", file);
            return Collections.emptyList();
        }
        List<Chunk> result = new ArrayList<>();
        // Example: a 95-line file gives blocks 1-40, 41-80 and 81-95; an empty file gives none.
        for (int start = 0; start < lines.size(); start += CHUNK_LINES) {
            int end = Math.min(lines.size(), start + CHUNK_LINES);
            result.add(new Chunk(relative, start + 1, end, String.join("\n", lines.subList(start, end))));
        }
        return result;
    }

    private static float score(Chunk chunk, Set<String> words) {
        // The path is included, so a word in the file path counts for every block of that file.
        // Matching is by substring, so "id" also matches "width".
        String text = (chunk.getFilePath() + "\n" + chunk.getContent()).toLowerCase(Locale.ROOT);
        long found = words.stream().filter(text::contains).count();
        // The result lies between 0 and 1; 2 of 3 words found gives about 0.667.
        return (float) found / words.size();
    }

    private static String normalize(String path) {
        String value = StringUtils.defaultString(path).replace('\\', '/').trim();
        // Strips any run of leading "./" and "/": "././/src" becomes ".//src", then "/src", then
        // "src".
        while (value.startsWith("./") || value.startsWith("/")) {
            value = value.substring(value.startsWith("./") ? 2 : 1);
        }
        // A bare "." means the whole project and becomes the empty prefix, as do "./" and an empty
        // path once stripped.
        return ".".equals(value) || ".\\/".equals(path) ? "" : value;
    }
}
