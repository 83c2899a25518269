/*
 * Splits files into chunks of lines and keeps them in one index per project, keyed by file path.
 * getInstance creates an index the first time a project asks for one and drops it when the project
 * is disposed. addLocalCodeSearchIndex turns a path into a single file or a tree of files and
 * chunks each one through index.
 */
package com.huawei.codemate.codecore.preprocessing.localcodesearch;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The local code search index of a project: the files (or folders of files) the user adds, kept as
 * chunks of lines.
 */
public final class LocalCodeSearchServiceV2 {
    private static final Logger log = LoggerFactory.getLogger(LocalCodeSearchServiceV2.class);

    private static final int CHUNK_LINES = 40;

    /**
     * Each project has at most one index; computeIfAbsent creates it only once, even under
     * concurrent calls.
     */
    private static final Map<Project, LocalCodeSearchServiceV2> INSTANCES = new ConcurrentHashMap<>();

    private final Map<String, List<String>> chunksByFile = new ConcurrentHashMap<>();

    public static LocalCodeSearchServiceV2 getInstance(@NotNull Project project) {
        return INSTANCES.computeIfAbsent(project, key -> {
            // The entry is removed when the project is disposed, so the map does not hold on to
            // closed projects.
            Disposer.register(key, () -> INSTANCES.remove(key));
            return new LocalCodeSearchServiceV2();
        });
    }

    /**
     * Adds a file, or every regular file under a folder, to the index.
     *
     * @param project project
     * @param path file or folder path
     */
    public void addLocalCodeSearchIndex(Project project, String path) {
        Path root = Paths.get(path);
        // A folder is walked recursively and a plain path becomes a one-element stream; the
        // try-with-resources closes the walk's directory handles.
        try (Stream<Path> files = Files.isDirectory(root) ? Files.walk(root) : Stream.of(root)) {
            // Files.walk reports errors found during iteration as UncheckedIOException, which is
            // why that type is caught as well.
            files.filter(Files::isRegularFile).forEach(this::index);
        } catch (IOException | UncheckedIOException e) {
            log.error("index {} failed", path, e);
        }
    }

    private void index(Path file) {
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            List<String> chunks = new ArrayList<>();
            for (int i = 0; i < lines.size(); i += CHUNK_LINES) {
                chunks.add(String.join("\n", lines.subList(i, Math.min(lines.size(), i + CHUNK_LINES))));
            }
            // Indexing the same path again replaces its earlier chunks.
            chunksByFile.put(file.toString(), chunks);
        } catch (IOException | RuntimeException e) {
            // A file that cannot be read, for example because it is not valid UTF-8, is skipped
            // and the rest of the walk continues.
            log.warn("skip {} in the local index: {}", file, e.getMessage());
        }
    }
}
