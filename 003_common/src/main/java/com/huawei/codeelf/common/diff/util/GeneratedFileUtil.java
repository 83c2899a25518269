package com.huawei.codeelf.common.diff.util;

import com.huawei.codeelf.common.diff.model.GeneratedFile;
import com.huawei.codeelf.common.model.TextPosition;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the source file with a code block of an answer applied to it, so the diff view can show
 * the source next to it. The files go to the system temp folder, one per request and block.
 */
public class GeneratedFileUtil {
    private static final Logger log = LoggerFactory.getLogger(GeneratedFileUtil.class);

    private static final Path ROOT = Paths.get(System.getProperty("java.io.tmpdir"), "codeelf-generated");

    private GeneratedFileUtil() {
    }

    /**
     * Path of the applied copy of a source file: {@code <tmp>/codeelf-generated/<request>/<index>/<name>}.
     *
     * @param requestId request of the answer
     * @param index block of the answer
     * @param sourceFilePath source file
     * @return path of the copy
     */
    public static String getGeneratedFilePath(String requestId, int index, String sourceFilePath) {
        return ROOT.resolve(requestId).resolve(String.valueOf(index))
            .resolve(Paths.get(sourceFilePath).getFileName()).toString();
    }

    /**
     * Writes the source file with the selected lines replaced by the generated code; a failure is
     * logged.
     *
     * @param generatedFile code block and where it goes
     */
    public static void save(GeneratedFile generatedFile) {
        TextPosition position = generatedFile.getPosition();
        Path source = Paths.get(position.getFilePath());
        Path target = Paths.get(getGeneratedFilePath(generatedFile.getRequestId(), generatedFile.getIndex(),
            position.getFilePath()));
        try {
            List<String> lines = new ArrayList<>(Files.readAllLines(source, StandardCharsets.UTF_8));
            int start = Math.min(position.getStartLine(), lines.size());
            int end = Math.min(position.getEndLine() + 1, lines.size());
            List<String> result = new ArrayList<>(lines.subList(0, start));
            result.addAll(Arrays.asList(generatedFile.getGeneratedCode().split("\n", -1)));
            result.addAll(lines.subList(Math.max(start, end), lines.size()));
            Files.createDirectories(target.getParent());
            Files.write(target, result, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.error("Save generated file failed: {}", e.getMessage());
        }
    }
}
