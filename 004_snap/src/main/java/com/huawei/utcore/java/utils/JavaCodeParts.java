/*
 * Splits Java source text with regexes and a character scan that skips strings and comments. parse
 * takes the package, the imports and the first class declaration. It then uses matchingBrace to
 * find the end of the class body and splitMembers to cut that body at top-level semicolons and
 * closing braces. addMember stores each trimmed piece together with its method name. render
 * rebuilds a source from the package, the header and a given set of imports and members.
 */
package com.huawei.utcore.java.utils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a Java source text that test merging and extraction work on: package, imports, the
 * header of the first top-level class, and the members of its body (each with its method name when
 * it is a method). Strings, characters and comments are skipped when braces are matched.
 */
final class JavaCodeParts {
    /**
     * MULTILINE lets ^ match at each line start; only the first match is used.
     */
    private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE);

    private static final Pattern IMPORT = Pattern.compile("^\\s*import\\s+(static\\s+)?[\\w.*]+\\s*;", Pattern.MULTILINE);

    /**
     * Leading annotations and modifiers fall inside the match, which ends just after the body's
     * opening brace; parse relies on that brace being at end - 1.
     */
    private static final Pattern CLASS_DECL = Pattern.compile(
            "(?:(?:@[\\w.]+(?:\\([^)]*\\))?\\s*)|(?:public|protected|private|abstract|final|static)\\s+)*"
                    + "(class|interface|enum|record)\\s+(\\w+)[^{]*\\{");

    /**
     * Takes the word just before a parameter list that has no ")" inside, with optional throws,
     * then "{". For example, "int size() {" gives "size", and a declaration without a body gives
     * no match.
     */
    private static final Pattern METHOD_NAME = Pattern.compile("(\\w+)\\s*\\([^)]*\\)\\s*(?:throws[\\w\\s,.]+)?\\{");

    String packageName = "";

    final Set<String> imports = new LinkedHashSet<>();

    String header = "";

    String className = "";

    final List<String> members = new ArrayList<>();

    /**
     * Index-aligned with members; "" marks a member that is not a method.
     */
    final List<String> memberNames = new ArrayList<>();

    /**
     * Splits the source; a text without a class keeps its lines as one member.
     */
    static JavaCodeParts parse(String source) {
        JavaCodeParts parts = new JavaCodeParts();
        // CRLF is normalised so line splitting and the patterns see only "\n".
        String text = source == null ? "" : source.replace("\r\n", "\n");
        Matcher packageMatcher = PACKAGE.matcher(text);
        if (packageMatcher.find()) {
            parts.packageName = packageMatcher.group(1);
        }
        Matcher importMatcher = IMPORT.matcher(text);
        while (importMatcher.find()) {
            // The LinkedHashSet keeps first-seen order and drops exact duplicates after trimming.
            parts.imports.add(importMatcher.group().trim());
        }
        Matcher classMatcher = CLASS_DECL.matcher(text);
        if (!classMatcher.find()) {
            // With no class, the text minus package and imports becomes one member, e.g. a lone
            // method snippet.
            String body = IMPORT.matcher(PACKAGE.matcher(text).replaceAll("")).replaceAll("").trim();
            if (!body.isEmpty()) {
                parts.members.add(body);
                parts.memberNames.add(methodName(body));
            }
            return parts;
        }
        parts.className = classMatcher.group(2);
        parts.header = text.substring(classMatcher.start(), classMatcher.end()).trim();
        int bodyStart = classMatcher.end();
        // bodyStart - 1 is the opening brace; when it is never closed (-1), the body runs to the
        // end of the text.
        int bodyEnd = matchingBrace(text, bodyStart - 1);
        parts.splitMembers(text.substring(bodyStart, bodyEnd < 0 ? text.length() : bodyEnd));
        return parts;
    }

    /**
     * The index of the brace closing the one at open, or -1.
     */
    static int matchingBrace(String text, int open) {
        // Counting starts at open itself, so that brace lifts depth to 1.
        int depth = 0;
        for (int i = open; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\'') {
                i = skipQuoted(text, i);
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 1;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index of the closing quote, or of a newline for an unterminated literal, so the
     * caller's increment steps past it. For a text block it returns the last of the three closing
     * quotes.
     */
    private static int skipQuoted(String text, int start) {
        char quote = text.charAt(start);
        if (quote == '"' && text.startsWith("\"\"\"", start)) {
            int end = text.indexOf("\"\"\"", start + 3);
            return end < 0 ? text.length() : end + 2;
        }
        for (int i = start + 1; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == quote || c == '\n') {
                return i;
            }
        }
        return text.length();
    }

    private void splitMembers(String body) {
        int start = 0;
        int i = 0;
        while (i < body.length()) {
            char c = body.charAt(i);
            if (c == '"' || c == '\'') {
                // The +1 is needed here because continue skips the i++ at the loop's end.
                i = skipQuoted(body, i) + 1;
                continue;
            }
            if (c == '/' && i + 1 < body.length() && (body.charAt(i + 1) == '/' || body.charAt(i + 1) == '*')) {
                int end = body.charAt(i + 1) == '/' ? body.indexOf('\n', i) : body.indexOf("*/", i + 2) + 1;
                i = end <= 0 ? body.length() : end + 1;
                continue;
            }
            if (c == ';') {
                addMember(body.substring(start, i + 1));
                start = i + 1;
            } else if (c == '{') {
                int end = matchingBrace(body, i);
                i = end < 0 ? body.length() - 1 : end;
                int next = i + 1;
                // Spaces and tabs after a closing brace are skipped on the same line, so "int[] a
                // = {1, 2};" stays one member together with its semicolon.
                while (next < body.length() && Character.isWhitespace(body.charAt(next)) && body.charAt(next) != '\n') {
                    next++;
                }
                if (next < body.length() && body.charAt(next) == ';') {
                    i = next;
                }
                addMember(body.substring(start, i + 1));
                start = i + 1;
            }
            i++;
        }
        // Text after the last separator, such as a trailing comment, becomes its own member.
        String rest = body.substring(Math.min(start, body.length())).trim();
        if (!rest.isEmpty()) {
            addMember(rest);
        }
    }

    private void addMember(String member) {
        // Whitespace-only pieces between members are dropped, so members and memberNames receive
        // entries only for real content.
        String text = trimBlankLines(member);
        if (!text.isBlank()) {
            members.add(text);
            memberNames.add(methodName(text));
        }
    }

    private static String trimBlankLines(String text) {
        // The -1 limit keeps trailing empty strings, so trailing blank lines are seen and removed.
        String[] lines = text.split("\n", -1);
        int first = 0;
        int last = lines.length - 1;
        while (first <= last && lines[first].isBlank()) {
            first++;
        }
        while (last >= first && lines[last].isBlank()) {
            last--;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = first; i <= last; i++) {
            builder.append(lines[i].replaceAll("\\s+$", ""));
            if (i < last) {
                builder.append('\n');
            }
        }
        return builder.toString();
    }

    /**
     * The name of the method a member declares, or "" for fields, blocks and nested types.
     */
    static String methodName(String member) {
        // Only the text up to the first "{" is searched, so calls inside a body cannot be taken
        // for the name.
        String head = member.contains("{") ? member.substring(0, member.indexOf('{') + 1) : member;
        if (head.matches("(?s).*\\b(class|interface|enum|record)\\s+\\w+.*")) {
            return "";
        }
        Matcher matcher = METHOD_NAME.matcher(head);
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * Whether a member is a test method (annotated @Test or @ParameterizedTest).
     */
    static boolean isTestMember(String member) {
        // @RepeatedTest also counts, written plainly or qualified with org.junit or
        // org.junit.jupiter.api; a non-method member carrying @Test is rejected.
        return member.matches("(?s).*@(org\\.junit\\.(jupiter\\.api\\.)?)?(Test|ParameterizedTest|RepeatedTest)\\b.*")
                && !methodName(member).isEmpty();
    }

    /**
     * The source again, with the given imports and members.
     */
    String render(Set<String> allImports, List<String> allMembers) {
        StringBuilder builder = new StringBuilder();
        if (!packageName.isEmpty()) {
            builder.append("package ").append(packageName).append(";\n\n");
        }
        // Static imports go after the regular ones, with a blank line between the groups; order
        // within each group is kept.
        List<String> regular = new ArrayList<>();
        List<String> statics = new ArrayList<>();
        for (String item : allImports) {
            (item.startsWith("import static") ? statics : regular).add(item);
        }
        regular.forEach(item -> builder.append(item).append('\n'));
        if (!statics.isEmpty()) {
            if (!regular.isEmpty()) {
                builder.append('\n');
            }
            statics.forEach(item -> builder.append(item).append('\n'));
        }
        if (!allImports.isEmpty()) {
            builder.append('\n');
        }
        builder.append(header).append('\n');
        for (int i = 0; i < allMembers.size(); i++) {
            // Members are separated by one blank line.
            if (i > 0) {
                builder.append('\n');
            }
            for (String line : allMembers.get(i).split("\n")) {
                // Lines already starting with four spaces or a tab are kept; others get four
                // spaces, e.g. "int x;" becomes "    int x;".
                builder.append(line.isBlank() ? "" : indent(line)).append('\n');
            }
        }
        builder.append("}\n");
        return builder.toString();
    }

    private static String indent(String line) {
        return line.startsWith("    ") || line.startsWith("\t") ? line : "    " + line.stripLeading();
    }

    /**
     * The 1-based line of an offset.
     */
    static int lineOf(String text, int offset) {
        // Counts the newlines before the offset, so "a\nb" at offset 2 gives 2; offsets past the
        // end count every newline.
        int line = 1;
        for (int i = 0; i < offset && i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * The words before the name of a declaration (modifiers and type), without annotations and
     * comments, e.g. "public static int" for "@Deprecated public static int size() {...}".
     */
    static String declarationHead(String member) {
        // Comments and annotations become spaces so their words are never taken for modifiers.
        String text = member.replaceAll("(?s)/\\*.*?\\*/", " ").replaceAll("//[^\n]*", " ")
                .replaceAll("@[\\w.]+(\\s*\\([^)]*\\))?", " ");
        int paren = text.indexOf('(');
        int brace = text.indexOf('{');
        // Cuts at whichever of "(" or "{" comes first, so the name stays in, e.g. "public static
        // int size". A field with neither, like "private int n;", keeps its whole text.
        int end = paren >= 0 && (brace < 0 || paren < brace) ? paren : (brace >= 0 ? brace : text.length());
        return text.substring(0, end).replaceAll("\\s+", " ").trim();
    }

    static boolean hasModifier(String member, String modifier) {
        // Padding with spaces makes the test whole-word, so "private" does not match a name such
        // as "privateHelper".
        return (" " + declarationHead(member) + " ").contains(" " + modifier + " ");
    }
}
