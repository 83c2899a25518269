/*
 * Finds a function in a source file from a signature and returns its source lines. The path is
 * resolved against the project base when relative, and the name is the first identifier before a
 * parenthesis. The body is cut by brace depth or, for .py files, by indentation. All matching is
 * textual and line by line, with no parsing of strings or comments.
 */
package com.huawei.snap.chat.util;

import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * 按函数签名从源文件中取出函数的完整实现（花括号语言按括号配对，Python按缩进）
 */
public final class MethodExtractorUtil {
    /**
     * For "int add(int a, int b)" this yields add, because int is not followed by a parenthesis.
     */
    private static final Pattern NAME = Pattern.compile("([A-Za-z_$][\\w$]*)\\s*\\(");

    private MethodExtractorUtil() {
    }

    /**
     * 取函数实现
     *
     * @param project 工程
     * @param path 文件路径（相对工程根目录或绝对路径）
     * @param functionSignature 函数签名，如"int add(int a, int b)"，至少含函数名和左括号
     * @return 函数的源代码
     * @throws IOException 读取失败
     * @throws IllegalArgumentException 文件、签名或函数不存在
     */
    public static String getImplBySignature(Project project, String path, String functionSignature)
        throws IOException {
        if (StringUtils.isBlank(path) || StringUtils.isBlank(functionSignature)) {
            throw new IllegalArgumentException("path and function_signature are required");
        }
        Path file = Paths.get(path);
        // With no base path, a relative path stays relative to the working directory.
        if (!file.isAbsolute() && project.getBasePath() != null) {
            file = Paths.get(project.getBasePath(), path);
        }
        if (!Files.isRegularFile(file)) {
            throw new IllegalArgumentException("file not found: " + path);
        }
        Matcher nameMatcher = NAME.matcher(functionSignature);
        String name = null;
        while (nameMatcher.find()) {
            name = nameMatcher.group(1);
            break;
        }
        if (name == null) {
            throw new IllegalArgumentException("no function name in signature: " + functionSignature);
        }
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        // The name must not follow a word character, $ or a dot, so readd( and obj.add( do not
        // match.
        Pattern declaration = Pattern.compile("(^|[^\\w$.])" + Pattern.quote(name) + "\\s*\\(");
        String compactSignature = functionSignature.replaceAll("\\s+", "");
        int start = -1;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (!declaration.matcher(line).find() || isCall(line)) {
                continue;
            }
            // The first declaration-like line is kept unless a later line contains the whole
            // signature with whitespace removed; that line wins and ends the scan. With overloads
            // add(int) and add(double), the signature double add(double x) picks the second.
            if (start < 0 || line.replaceAll("\\s+", "").contains(compactSignature)) {
                start = i;
                if (line.replaceAll("\\s+", "").contains(compactSignature)) {
                    break;
                }
            }
        }
        if (start < 0) {
            throw new IllegalArgumentException("function " + name + " not found in " + path);
        }
        return path.endsWith(".py") ? pythonBody(lines, start) : braceBody(lines, start);
    }

    /**
     * Lines that start with return, or end in ); with no brace, count as calls, so a bodiless
     * declaration such as int add(int a); is skipped too.
     */
    private static boolean isCall(String line) {
        String trimmed = line.trim();
        return trimmed.startsWith("return ") || trimmed.endsWith(");") && !trimmed.contains("{");
    }

    private static String braceBody(List<String> lines, int start) {
        StringBuilder body = new StringBuilder();
        int depth = 0;
        boolean opened = false;
        for (int i = start; i < lines.size(); i++) {
            String line = lines.get(i);
            body.append(line).append('\n');
            for (char c : line.toCharArray()) {
                if (c == '{') {
                    depth++;
                    opened = true;
                } else if (c == '}') {
                    depth--;
                }
            }
            // Example: "void f() {" gives depth 1 and "}" brings it to 0, which ends the body. A
            // line ending in ; before any brace ends a declaration with no body, and a body that
            // never closes runs to the end of the file.
            if (opened && depth <= 0 || !opened && line.trim().endsWith(";")) {
                break;
            }
        }
        return body.toString();
    }

    private static String pythonBody(List<String> lines, int start) {
        StringBuilder body = new StringBuilder(lines.get(start)).append('\n');
        int indent = indent(lines.get(start));
        for (int i = start + 1; i < lines.size(); i++) {
            String line = lines.get(i);
            // Blank lines are kept inside the body. The first non-blank line indented no deeper
            // than the def line ends it, and trailing blank lines are then trimmed.
            if (!line.isBlank() && indent(line) <= indent) {
                break;
            }
            body.append(line).append('\n');
        }
        return body.toString().stripTrailing() + "\n";
    }

    private static int indent(String line) {
        int count = 0;
        // A tab counts as one column, the same as a space.
        while (count < line.length() && Character.isWhitespace(line.charAt(count))) {
            count++;
        }
        return count;
    }
}
