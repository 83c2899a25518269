/*
 * Prepares C/C++ unit-test generation by execution path and tidies the output. batchGenerate
 * stamps each task with the test file path and language and collects its branch paths. It then
 * builds one truncated request body and hands it to BatchUtManager, which runs it as a background
 * task. getMockClassDefinitions turns interface declarations into gmock classes using regular
 * expressions. getRefactoredCode renames test cases whose suite and name repeat. The three
 * patterns are compiled once and shared by all calls.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.login.LoginService;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.utcore.cxx.bean.CollectPathReturn;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;

/**
 * C/C++ unit-test generation by branch: one batch task per execution path of the function, mock
 * classes for the interfaces the function uses, and the tidying of the merged answer.
 */
@Slf4j
public final class CppUTGenerate {
    /**
     * Captures the word after the first "class" or "struct" in a definition.
     */
    private static final Pattern CLASS_NAME = Pattern.compile("\\b(?:class|struct)\\s+(\\w+)");

    /**
     * The groups are return type, name, parameters (with no nested parentheses) and an optional
     * const. "= 0" is optional, so pure and plain virtual declarations both match. A trailing ';'
     * is required, so methods with inline bodies do not.
     */
    private static final Pattern VIRTUAL_METHOD = Pattern.compile(
            "virtual\\s+([\\w:<>,\\s*&]+?)\\s*\\b(\\w+)\\s*\\(([^)]*)\\)\\s*(const)?\\s*(?:=\\s*0)?\\s*;");

    /**
     * Captures the macro, suite and test name up to the comma; the rest of the header is left as
     * it is.
     */
    private static final Pattern TEST_HEADER = Pattern.compile("\\b(HWTEST_F|TEST_F|TEST)\\s*\\(\\s*(\\w+)\\s*,\\s*(\\w+)");

    private CppUTGenerate() {
    }

    /**
     * Sends one batch request with a task per execution path of the function; its answers are
     * merged into the function's test file.
     */
    public static void batchGenerate(@NotNull Project project, @NotNull PsiElement function, String language,
            @NotNull List<Map<String, Object>> batchTaskParameters) {
        // The path is "" when no test file path is found for the function's file.
        String testFilePath = CppFileUtil.getTestFilePath(function.getContainingFile()).orElse("");
        List<CollectPathReturn> collectPathReturns = new ArrayList<>();
        for (Map<String, Object> taskParameters : batchTaskParameters) {
            // Changes the caller's task maps in place; a language a task already has is kept.
            taskParameters.put("test_FilePath", testFilePath);
            taskParameters.putIfAbsent("language", language);
            Object path = taskParameters.get("branch_path");
            Object name = taskParameters.get("branch_name");
            // Tasks without branch_path add no path; a missing branch_name falls back to the path
            // text.
            if (path != null) {
                collectPathReturns.add(new CollectPathReturn(String.valueOf(path), name == null ? String.valueOf(path)
                        : String.valueOf(name)));
            }
        }
        QuestionBodyData body = new QuestionBodyData();
        body.setAttempt(1);
        body.setQuestion("");
        body.setTask(MenuTaskEnum.UT_HARMONY.getType());
        body.setBatchTaskParameters(batchTaskParameters);
        body.setTaskParameterToPsiMethod(new HashMap<>());
        body.setCollectPathReturns(collectPathReturns);
        body.setFunction(function);
        body.setUserId(LoginService.getInstance().getId());
        body.setClient("IDE");
        body.setMasterBody(new HashMap<>());
        body.setTaskParameters(new HashMap<>());
        // The confidential flag is computed from the project and the canonical path of the
        // function's file.
        body.setConfidential(ChatMessageUtil.kiaRepoCheck(project,
                function.getContainingFile().getVirtualFile().getCanonicalPath()));
        // The body is truncated before it is sent.
        TruncateUtil.truncate(body, project);
        // Returns at once; the request and the merging of answers run in the background task.
        BatchUtManager.getInstance(project).generateBatchUt(body);
    }

    /**
     * gmock classes for the interfaces (classes with virtual methods) that the code names: each
     * "class MockX : public X" overrides every virtual method with MOCK_METHOD. "" when the code
     * uses none of them.
     */
    public static String getMockClassDefinitions(Project project, List<String> interfaceDefinitions, String code) {
        StringBuilder builder = new StringBuilder();
        for (String definition : interfaceDefinitions) {
            Matcher nameMatcher = CLASS_NAME.matcher(definition);
            if (!nameMatcher.find()) {
                continue;
            }
            String name = nameMatcher.group(1);
            // An interface is kept only when the code names it as a whole word; null or empty code
            // keeps all of them.
            if (code != null && !code.isEmpty() && !Pattern.compile("\\b" + name + "\\b").matcher(code).find()) {
                continue;
            }
            StringBuilder methods = new StringBuilder();
            Matcher method = VIRTUAL_METHOD.matcher(definition);
            while (method.find()) {
                // For example, "virtual int Get(int id) const = 0;" becomes "    MOCK_METHOD(int,
                // Get, (int id), (const, override));".
                methods.append("    MOCK_METHOD(").append(method.group(1).trim()).append(", ").append(method.group(2))
                        .append(", (").append(method.group(3).trim()).append("), (")
                        .append(method.group(4) != null ? "const, override" : "override").append("));\n");
            }
            // An interface with no matching virtual method yields no mock class.
            if (methods.length() == 0) {
                continue;
            }
            builder.append("class Mock").append(name).append(" : public ").append(name).append(" {\n")
                    .append("public:\n").append(methods).append("};\n\n");
        }
        // trim drops the trailing blank lines, and the result is "" when nothing matched.
        return builder.toString().trim();
    }

    /**
     * The merged test file tidied: test cases with the same suite and name get numbered names so
     * the file compiles.
     */
    public static String getRefactoredCode(Project project, String code) {
        // Formatting runs first, so the headers are found in the formatted text.
        String text = CppPostProcessUtil.modifyFormat(code);
        Map<String, Integer> seen = new LinkedHashMap<>();
        Matcher matcher = TEST_HEADER.matcher(text);
        StringBuilder builder = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(2) + "." + matcher.group(3);
            // Counts each suite and name pair. Three TEST_F(FooTest, Get headers become Get, Get_2
            // and Get_3.
            int count = seen.merge(key, 1, Integer::sum);
            String name = count == 1 ? matcher.group(3) : matcher.group(3) + "_" + count;
            // Rebuilds the header as "MACRO(Suite, Name", which also normalizes the spacing up to
            // the name.
            matcher.appendReplacement(builder, Matcher.quoteReplacement(
                    matcher.group(1) + "(" + matcher.group(2) + ", " + name));
        }
        // Copies the text after the last header unchanged.
        matcher.appendTail(builder);
        return builder.toString();
    }
}
