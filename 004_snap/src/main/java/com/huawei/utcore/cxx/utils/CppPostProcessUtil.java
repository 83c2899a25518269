package com.huawei.utcore.cxx.utils;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Post-processing of generated C/C++ (gtest) tests: tidying the text, merging the answers of
 * several requests into one test file, and adding the include of the function under test.
 */
public final class CppPostProcessUtil {
    /**
     * One whole test case: TEST, TEST_F or HWTEST_F header and its body up to the closing brace at
     * the start of a line.
     */
    public static final Pattern HWTEST_F_PATTERN =
            Pattern.compile("(?:HWTEST_F|TEST_F|TEST)\\s*\\([^)]*\\)\\s*\\{.*?\\n\\}", Pattern.DOTALL);

    private static final Pattern INCLUDE_PATTERN = Pattern.compile("^\\s*#include\\s*[<\"][^>\"]+[>\"].*$",
            Pattern.MULTILINE);

    private static final Pattern CASE_NAME_PATTERN = Pattern.compile("\\(([^)]*)\\)");

    private static final Pattern NAMESPACE_PATTERN = Pattern.compile("namespace\\b[^{};]*\\{");

    private CppPostProcessUtil() {
    }

    /**
     * Unix line ends, no trailing blanks on lines, one final line end; null gives "".
     */
    public static String modifyFormat(String code) {
        if (code == null) {
            return "";
        }
        String text = code.replace("\r\n", "\n").replace('\r', '\n');
        StringBuilder builder = new StringBuilder();
        for (String line : text.split("\n", -1)) {
            builder.append(StringUtils.stripEnd(line, null)).append('\n');
        }
        return builder.toString().trim() + "\n";
    }

    /**
     * Merges the tests of every entry (the "all" entry first) into one file: the includes of all
     * of them once each, then every other top-level block (between blank lines outside braces) that
     * is not a test case once (using-declarations, fixtures), then every test case once by name.
     * Blocks and test cases inside a namespace stay inside the first one of them.
     * Empty when no entry holds a test case.
     */
    public static Optional<String> mergeTestContentWithPostProcess(Map<String, String> testContentMap,
            Project project) {
        List<String> contents = new ArrayList<>();
        if (testContentMap.get("all") != null) {
            contents.add(testContentMap.get("all"));
        }
        testContentMap.forEach((key, value) -> {
            if (!"all".equals(key) && value != null) {
                contents.add(value);
            }
        });
        String merged = "";
        for (String content : contents) {
            merged = mergeInto(merged, content);
        }
        return HWTEST_F_PATTERN.matcher(merged).find() ? Optional.of(merged) : Optional.empty();
    }

    /**
     * Adds the includes and the test cases of addition that base does not have yet to base.
     */
    static String mergeInto(String base, String addition) {
        String baseText = modifyFormat(base);
        String addText = modifyFormat(addition);
        Set<String> includes = new LinkedHashSet<>(findAll(INCLUDE_PATTERN, baseText));
        includes.addAll(findAll(INCLUDE_PATTERN, addText));
        Set<String> caseNames = new LinkedHashSet<>();
        List<String> cases = new ArrayList<>();
        for (String testCase : findAll(HWTEST_F_PATTERN, baseText + "\n" + addText)) {
            if (caseNames.add(caseName(testCase))) {
                cases.add(testCase.trim());
            }
        }
        Set<String> rest = new LinkedHashSet<>();
        Set<String> inner = new LinkedHashSet<>();
        List<String> namespace = new ArrayList<>();
        for (String text : new String[] {baseText, addText}) {
            String others = INCLUDE_PATTERN.matcher(HWTEST_F_PATTERN.matcher(text).replaceAll("")).replaceAll("");
            boolean first = namespace.isEmpty();
            int level = 0;
            for (String part : topLevelBlocks(others)) {
                String block = part.trim();
                if (NAMESPACE_PATTERN.matcher(block).matches() || block.startsWith("}")) {
                    level += block.startsWith("}") ? -StringUtils.countMatches(block, '}') : 1;
                    if (first) {
                        namespace.add(block);
                    }
                    first &= level > 0;
                } else if (!block.isEmpty()) {
                    (level > 0 ? inner : rest).add(block);
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        includes.forEach(include -> builder.append(include.trim()).append('\n'));
        rest.forEach(block -> builder.append('\n').append(block).append('\n'));
        namespace.stream().filter(line -> !line.startsWith("}")).forEach(line -> builder.append('\n').append(line));
        inner.forEach(block -> builder.append('\n').append(block).append('\n'));
        cases.forEach(testCase -> builder.append('\n').append(testCase).append('\n'));
        namespace.stream().filter(line -> line.startsWith("}")).forEach(line -> builder.append('\n').append(line));
        return builder.toString().trim() + "\n";
    }

    /**
     * Final tidying of a merged test file: the include of the header (or the source) of the
     * function under test is added when missing.
     */
    public static String postProcess(String code, PsiElement function) {
        String text = modifyFormat(code);
        PsiFile file = function == null ? null : function.getContainingFile();
        if (file == null || file.getVirtualFile() == null) {
            return text;
        }
        String name = file.getVirtualFile().getNameWithoutExtension();
        if (text.contains(name + ".h") || text.contains(name + ".cpp") || text.contains(name + ".c\"")) {
            return text;
        }
        String header = file.getVirtualFile().getParent() != null
                && file.getVirtualFile().getParent().findChild(name + ".h") != null
                ? name + ".h" : file.getVirtualFile().getName();
        return "#include \"" + header + "\"\n" + text;
    }

    private static List<String> findAll(Pattern pattern, String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            result.add(matcher.group());
        }
        return result;
    }

    /**
     * The parts of the text between blank lines that lie outside braces and preprocessor conditionals;
     * the opening and the closing line of a namespace are parts of their own, and its body is outside braces.
     */
    private static List<String> topLevelBlocks(String text) {
        List<String> blocks = new ArrayList<>();
        StringBuilder block = new StringBuilder();
        int depth = 0;
        int namespaces = 0;
        for (String line : text.split("\n")) {
            String head = line.trim();
            boolean namespace = depth == 0
                    && (NAMESPACE_PATTERN.matcher(head).matches() || namespaces > 0 && head.startsWith("}"));
            if (line.isBlank() && depth == 0 || namespace) {
                blocks.add(block.toString());
                block.setLength(0);
                if (namespace) {
                    blocks.add(head);
                    namespaces += head.startsWith("}") ? -StringUtils.countMatches(head, '}') : 1;
                }
                continue;
            }
            block.append(line).append('\n');
            depth += StringUtils.countMatches(line, '{') - StringUtils.countMatches(line, '}')
                    + (head.startsWith("#if") ? 1 : 0) - (head.startsWith("#endif") ? 1 : 0);
        }
        blocks.add(block.toString());
        return blocks;
    }

    private static String caseName(String testCase) {
        Matcher matcher = CASE_NAME_PATTERN.matcher(testCase);
        return matcher.find() ? matcher.group(1).replaceAll("\\s", "") : testCase;
    }
}
