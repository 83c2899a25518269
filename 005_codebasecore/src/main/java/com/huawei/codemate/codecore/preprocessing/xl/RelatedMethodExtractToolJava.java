/*
 * Reads a Java source file as plain lines, cuts it into methods by matching declaration lines and
 * counting braces to each method's closing line, and records for each method the names written
 * before "(" in its body. getRelatedFunctions picks the parsed method whose line range holds the
 * given line. It then walks outward breadth-first by simple name, first through callees and then
 * through callers, each up to its own depth. Both walks share one seen-set, so each name appears
 * at most once in the returned JSON chain. Relations are matched only inside this one file.
 */
package com.huawei.codemate.codecore.preprocessing.xl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.intellij.openapi.project.Project;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the methods related to a line of a Java file: the methods of the same file that the
 * enclosing method calls (callees) and that call it (callers), a given number of steps deep. The
 * file is read as text: a method is a declaration line followed by a brace block.
 */
public class RelatedMethodExtractToolJava {
    private static final Logger log = LoggerFactory.getLogger(RelatedMethodExtractToolJava.class);

    /**
     * The whole line must match: optional modifiers, an optional type-parameter list, a type, the
     * name (group 1), a parameter list with no ';' or '{' inside, an optional throws clause and an
     * optional '{'. For example, "    public int add(int a, int b) {" gives "add", and "return
     * f(x);" fails on its ';'.
     */
    private static final Pattern METHOD_DECLARATION = Pattern.compile(
        "^\\s*(?:(?:public|protected|private|static|final|synchronized|abstract|native|default)\\s+)*"
            + "(?:<[^>]+>\\s+)?[\\w.<>\\[\\],?\\s]+?\\s+(\\w+)\\s*\\([^;{]*\\)\\s*(?:throws [\\w.,\\s]+)?\\{?\\s*$");

    /**
     * Any word directly followed by optional spaces and "(" counts as a call, so "if (a)
     * helper(x);" yields "if" and "helper"; KEYWORDS then drops "if".
     */
    private static final Pattern CALL = Pattern.compile("\\b(\\w+)\\s*\\(");

    /**
     * Serves twice: it rejects a matched line whose name is a keyword (such as "else if (x) {",
     * where "else" is taken as the type and "if" as the name), and it drops keyword names from the
     * collected calls.
     */
    private static final Set<String> KEYWORDS = Set.of("if", "for", "while", "switch", "catch", "return", "new",
        "synchronized", "super", "this");

    private RelatedMethodExtractToolJava() {
    }

    /**
     * Related methods of the method around a line.
     *
     * @param project project of the file
     * @param path file path, absolute or relative to the project folder
     * @param lineNumber 1-based line inside the method
     * @param callerDepth steps up the call chain
     * @param calleeDepth steps down the call chain
     * @return {"methodChain":[{path,name,startLine,endLine,content,relation,depth}]}, "" when the line
     * is in no method or the file cannot be read
     */
    public static String getRelatedFunctions(Project project, String path, int lineNumber, int callerDepth,
        int calleeDepth) {
        // A relative path is resolved against the project's base path; without a project or base
        // path it stays relative to the process working directory.
        Path file = Paths.get(path);
        if (!file.isAbsolute() && project != null && project.getBasePath() != null) {
            file = Paths.get(project.getBasePath()).resolve(path);
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("[xl] cannot read {}: {}", file, e.getMessage());
            // A read failure returns the same "" as a line outside every method.
            return "";
        }
        List<Method> methods = parseMethods(lines);
        // parseMethods resumes after each method's end, so the ranges never overlap and at most
        // one method can match.
        Method target = methods.stream()
            .filter(method -> method.startLine <= lineNumber && lineNumber <= method.endLine)
            .findFirst()
            .orElse(null);
        if (target == null) {
            return "";
        }
        JSONArray chain = new JSONArray();
        // Seeding the target's name keeps it, and any overload sharing its name, out of both
        // walks.
        Set<String> seen = new LinkedHashSet<>();
        seen.add(target.name);
        addRelated(List.of(target), methods, calleeDepth, true, path, seen, chain);
        // Callees run first on the shared seen-set, so a method that both calls and is called by
        // the target is listed only as a callee. For example, if a calls b, b calls c and d calls
        // a, then calleeDepth 2 and callerDepth 1 give b (callee, 1), c (callee, 2) and d (caller,
        // 1).
        addRelated(List.of(target), methods, callerDepth, false, path, seen, chain);
        JSONObject result = new JSONObject();
        result.put("methodChain", chain);
        return result.toJSONString();
    }

    /**
     * Each step scans all methods in file order and keeps the unseen ones tied to any method of
     * the current level. A depth of zero or less adds nothing, and the walk stops early when a
     * level finds no one.
     */
    private static void addRelated(List<Method> from, List<Method> methods, int depth, boolean callees, String path,
        Set<String> seen, JSONArray chain) {
        List<Method> level = new ArrayList<>(from);
        for (int step = 1; step <= depth && !level.isEmpty(); step++) {
            List<Method> next = new ArrayList<>();
            for (Method method : methods) {
                // The seen check also ends cycles such as a calling b calling a.
                if (seen.contains(method.name)) {
                    continue;
                }
                boolean related = level.stream().anyMatch(known -> callees
                    ? known.calls.contains(method.name) : method.calls.contains(known.name));
                if (related) {
                    seen.add(method.name);
                    next.add(method);
                    JSONObject entry = new JSONObject();
                    entry.put("path", path);
                    entry.put("name", method.name);
                    entry.put("startLine", method.startLine);
                    entry.put("endLine", method.endLine);
                    entry.put("content", method.content);
                    entry.put("relation", callees ? "callee" : "caller");
                    entry.put("depth", step);
                    chain.add(entry);
                }
            }
            level = next;
        }
    }

    /**
     * Brace counting starts on the declaration line, so an opening brace on the next line is
     * handled too. The method ends on the line where depth returns to zero after the first '{'.
     */
    private static List<Method> parseMethods(List<String> lines) {
        List<Method> methods = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = METHOD_DECLARATION.matcher(lines.get(i));
            if (!matcher.matches() || KEYWORDS.contains(matcher.group(1))) {
                continue;
            }
            int depth = 0;
            boolean opened = false;
            int end = -1;
            for (int j = i; j < lines.size() && end < 0; j++) {
                for (char c : lines.get(j).toCharArray()) {
                    if (c == '{') {
                        depth++;
                        opened = true;
                    } else if (c == '}') {
                        depth--;
                        if (opened && depth == 0) {
                            end = j;
                            break;
                        }
                    }
                }
                // A ';' met before any '{' marks a body-less declaration, so the search for this
                // candidate stops.
                if (!opened && j > i && lines.get(j).contains(";")) {
                    break;
                }
            }
            if (end < 0) {
                continue;
            }
            Method method = new Method();
            method.name = matcher.group(1);
            method.startLine = i + 1;
            method.endLine = end + 1;
            method.content = String.join("\n", lines.subList(i, end + 1));
            // Calls are read from the line after the declaration, so the declared name itself is
            // not counted as a call.
            Matcher call = CALL.matcher(String.join("\n", lines.subList(i + 1, end + 1)));
            while (call.find()) {
                if (!KEYWORDS.contains(call.group(1))) {
                    method.calls.add(call.group(1));
                }
            }
            methods.add(method);
            // Jumping to the end means declarations nested inside this body are never parsed as
            // methods of their own.
            i = end;
        }
        return methods;
    }

    /**
     * Lines are 1-based and inclusive, content includes the declaration line, and calls keep
     * first-appearance order with duplicates collapsed.
     */
    private static final class Method {
        private String name;

        private int startLine;

        private int endLine;

        private String content;

        private final Set<String> calls = new LinkedHashSet<>();
    }
}
