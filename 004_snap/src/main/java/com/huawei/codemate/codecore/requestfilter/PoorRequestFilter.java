package com.huawei.codemate.codecore.requestfilter;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drops automatic completion requests that would give poor results: where the caret stands, and
 * files that a language's filter file (gitignore syntax, resource requestfilter/&lt;name&gt;) marks as
 * build output or dependencies.
 */
public class PoorRequestFilter {
    private static final Logger log = LoggerFactory.getLogger(PoorRequestFilter.class);

    private static final Map<String, List<String>> PATTERNS = new ConcurrentHashMap<>();

    /**
     * A pause is a poor moment when the caret stands inside a word, or nothing but blanks precedes
     * it on its line.
     *
     * @param editor editor
     * @param file file edited
     * @return true to drop the request
     */
    public boolean isPoorRequestByPause(Editor editor, PsiFile file) {
        Document document = editor.getDocument();
        int offset = editor.getCaretModel().getOffset();
        if (offset < document.getTextLength() && isWordChar(document.getCharsSequence().charAt(offset))) {
            return true;
        }
        int line = document.getLineNumber(offset);
        String prefix = document.getText(new TextRange(document.getLineStartOffset(line), offset));
        return prefix.isBlank();
    }

    /**
     * A new line is a poor moment when the Enter split a line (code follows the caret) or there is
     * no code above it.
     *
     * @param editor editor
     * @param file file edited
     * @return true to drop the request
     */
    public boolean isPoorRequestByNewLine(Editor editor, PsiFile file) {
        Document document = editor.getDocument();
        int offset = editor.getCaretModel().getOffset();
        int line = document.getLineNumber(offset);
        String suffix = document.getText(new TextRange(offset, document.getLineEndOffset(line)));
        if (!suffix.isBlank()) {
            return true;
        }
        return document.getText(new TextRange(0, document.getLineStartOffset(line))).isBlank();
    }

    /**
     * Whether the file's path, relative to its project, matches a pattern of the filter file.
     *
     * @param file file edited
     * @param gitignore name of the filter file, e.g. "Java.gitignore"
     * @return true to drop the request
     */
    public boolean isIgnored(PsiFile file, String gitignore) {
        VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile == null) {
            return false;
        }
        Project project = file.getProject();
        Path path = Paths.get(virtualFile.getPath());
        if (project.getBasePath() != null && path.startsWith(Paths.get(project.getBasePath()))) {
            path = Paths.get(project.getBasePath()).relativize(path);
        }
        for (String pattern : PATTERNS.computeIfAbsent(gitignore, PoorRequestFilter::load)) {
            if (matches(path, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the file name contains one of the parts.
     */
    public boolean isIgnoredByFileName(PsiFile file, String[] parts) {
        String name = file.getName();
        for (String part : parts) {
            if (name.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * "dir/" matches a folder of that name anywhere on the path, other patterns match the file name
     * (glob).
     */
    static boolean matches(Path path, String pattern) {
        if (pattern.endsWith("/")) {
            PathMatcher dir = FileSystems.getDefault().getPathMatcher("glob:" + pattern.substring(0, pattern.length() - 1));
            for (int i = 0; i < path.getNameCount() - 1; i++) {
                if (dir.matches(path.getName(i))) {
                    return true;
                }
            }
            return false;
        }
        Path name = path.getFileName();
        return name != null && FileSystems.getDefault().getPathMatcher("glob:" + pattern).matches(name);
    }

    private static List<String> load(String gitignore) {
        List<String> patterns = new ArrayList<>();
        try (InputStream in = PoorRequestFilter.class.getResourceAsStream("/requestfilter/" + gitignore)) {
            if (in == null) {
                log.warn("No request filter file {}", gitignore);
                return patterns;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    patterns.add(line);
                }
            }
        } catch (IOException e) {
            log.error("read request filter file {} failed", gitignore, e);
        }
        return patterns;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }
}
