/*
 * Turns generated Java tests into finished test files by plain text processing. Generated tests
 * are folded into the existing test file one by one, and then the missing test, assertion and
 * Mockito imports are added; both steps split the code with JavaCodeParts.parse and rebuild it
 * with render. fixAssertion and convertMockFramework rewrite a file's PSI text with regular
 * expressions. Only when the text changed do they pass it to writeFileText, which sets and saves
 * the document inside a write command.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Post-processing of generated Java tests: merging them into the test class, fixing assertions
 * that failed on a value, and moving tests to Mockito.
 */
public final class PostProcessUtil {
    /**
     * JUnit 4/5, TestNG and AssertJ messages of a failed equality: expected value, actual value.
     */
    private static final Pattern EXPECTED_BUT_WAS = Pattern.compile(
            "expected:? ?[<\\[](.*?)[>\\]] but was:? ?[<\\[](.*?)[>\\]]", Pattern.DOTALL);

    private PostProcessUtil() {
    }

    /**
     * Merges the tests generated for several methods into their test class (the existing test
     * file of the first method's class, when there is one) and makes sure the framework imports
     * are there. Returns the whole test file.
     */
    public static String mergeTestFileWithPostProcess(List<Pair<PsiMethod, String>> methodCodePairList,
            TestFrameworkEnum testFrameworkEnum, MockFrameworkEnum mockFrameworkEnum, Project project) {
        // An empty string means nothing is merged yet, so the first generated code is taken whole
        // instead of being merged.
        String merged = "";
        PsiClass sourceClass = methodCodePairList.isEmpty() ? null : methodCodePairList.get(0).getKey().getContainingClass();
        Optional<File> testFile = FileUtil.getTestFile(sourceClass);
        // A test file that is named but not yet on disk leaves merged empty, so the generated code
        // starts the file.
        if (testFile.isPresent() && testFile.get().exists()) {
            try {
                merged = Files.readString(testFile.get().toPath(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                LogUtil.warn("read test file {} failed: {}", testFile.get(), e.getMessage());
            }
        }
        for (Pair<PsiMethod, String> pair : methodCodePairList) {
            // Example with an existing file F and pairs A, B: merged becomes
            // mergeTestCode(mergeTestCode(F, A), B); without F it becomes mergeTestCode(A, B).
            merged = merged.isEmpty() ? pair.getValue() : mergeTestCode(merged, pair.getValue());
        }
        return addFrameworkImports(merged, testFrameworkEnum, mockFrameworkEnum);
    }

    /**
     * Adds to the test code in base the imports and the members of addition it lacks (methods by
     * name, other members by text).
     */
    static String mergeTestCode(String base, String addition) {
        JavaCodeParts baseParts = JavaCodeParts.parse(base);
        JavaCodeParts addParts = JavaCodeParts.parse(addition);
        // When base parses without a header there is nothing to merge into, so the addition
        // replaces it entirely.
        if (baseParts.header.isEmpty()) {
            return addition;
        }
        Set<String> imports = new LinkedHashSet<>(baseParts.imports);
        imports.addAll(addParts.imports);
        List<String> members = new ArrayList<>(baseParts.members);
        for (int i = 0; i < addParts.members.size(); i++) {
            String member = addParts.members.get(i);
            String name = addParts.memberNames.get(i);
            // A named member counts as present when base already has that name, so a generated
            // method that clashes by name is dropped and base's body is kept; an unnamed member is
            // compared by stripped text against the list built so far.
            boolean present = name.isEmpty()
                    ? members.stream().anyMatch(m -> m.strip().equals(member.strip()))
                    : baseParts.memberNames.contains(name);
            if (!present) {
                members.add(member);
            }
        }
        return baseParts.render(imports, members);
    }

    /**
     * A generated test class completed with the imports of the test and mock frameworks it uses.
     */
    public static String postProcessTestCode(String code, TestFrameworkEnum testFramework,
            MockFrameworkEnum mockFramework) {
        return addFrameworkImports(code, testFramework, mockFramework);
    }

    private static String addFrameworkImports(String code, TestFrameworkEnum testFramework, MockFrameworkEnum mockFramework) {
        JavaCodeParts parts = JavaCodeParts.parse(code);
        if (parts.header.isEmpty()) {
            return code;
        }
        Set<String> imports = new LinkedHashSet<>(parts.imports);
        // With no framework given, JUnit 5's annotation and assertion class are used.
        TestFrameworkEnum framework = testFramework == null ? TestFrameworkEnum.JUNIT5 : testFramework;
        String annotationImport = "import " + framework.getTestAnnotation() + ";";
        // Any import ending in ".Test;", or any wildcard import, counts as covering @Test, so
        // "import org.junit.*;" or even a static wildcard import stops the annotation import from
        // being added.
        if (code.contains("@Test") && imports.stream().noneMatch(i -> i.endsWith(".Test;") || i.endsWith(".*;"))) {
            imports.add(annotationImport);
        }
        // Matches calls such as assertEquals( but not the bare assert keyword, because a capital
        // letter must follow "assert"; any static import mentioning Assert suppresses the
        // addition.
        if (code.matches("(?s).*\\bassert[A-Z]\\w*\\(.*") && imports.stream().noneMatch(i -> i.startsWith("import static")
                && (i.contains("Assert") || i.contains("Assertions")))) {
            imports.add("import static " + framework.getAssertClass() + ".*;");
        }
        // Checked only for the Mockito target: a word-bounded mock(, when( or verify( call with no
        // org.mockito import yet brings in the static Mockito wildcard.
        if (mockFramework == MockFrameworkEnum.MOCKITO && code.matches("(?s).*\\b(mock|when|verify)\\(.*")
                && imports.stream().noneMatch(i -> i.contains("org.mockito"))) {
            imports.add("import static org.mockito.Mockito.*;");
        }
        return parts.render(imports, parts.members);
    }

    /**
     * Rewrites the assertions that failed with "expected X but was Y" to expect the actual value,
     * in each failing method of the test file, and saves the file.
     */
    public static void fixAssertion(Map<PsiMethod, List<String>> errorMap, PsiFile psiFile) {
        if (errorMap == null || errorMap.isEmpty() || psiFile == null) {
            return;
        }
        String fileText = ReadAction.compute(psiFile::getText);
        for (Map.Entry<PsiMethod, List<String>> entry : errorMap.entrySet()) {
            String methodText = ReadAction.compute(entry.getKey()::getText);
            String fixed = methodText;
            for (String message : entry.getValue()) {
                fixed = fixAssertionInMethod(fixed, message);
            }
            if (!fixed.equals(methodText)) {
                // String.replace swaps every occurrence of the method's old text in the file for
                // the fixed text.
                fileText = fileText.replace(methodText, fixed);
            }
        }
        if (!fileText.equals(ReadAction.compute(psiFile::getText))) {
            writeFileText(psiFile, fileText);
            LogUtil.info("fixed assertions of {}", psiFile.getName());
        }
    }

    /**
     * The method with the first assertion expecting the message's expected value changed to expect
     * the actual value.
     */
    static String fixAssertionInMethod(String methodText, String message) {
        Matcher matcher = EXPECTED_BUT_WAS.matcher(message == null ? "" : message);
        if (!matcher.find()) {
            return methodText;
        }
        // Example: "expected:<5> but was:<7>" gives expected "5" and actual "7"; the optional
        // colon and space also accept "expected: <5> but was: <7>", and square brackets work like
        // angle ones.
        String expected = matcher.group(1);
        String actual = matcher.group(2);
        // Finds the first assertEquals whose first argument is the expected text, bare or
        // double-quoted (the backreference closes only a quote that was opened), with an optional
        // L, F or D suffix and then a comma.
        Matcher assertion = Pattern.compile("assertEquals\\s*\\(\\s*(\"?)" + Pattern.quote(expected)
                + "(\\1)[LlFfDd]?\\s*,").matcher(methodText);
        if (!assertion.find()) {
            return methodText;
        }
        String quote = assertion.group(1);
        // Traced: assertEquals(5, sum) with actual "7" becomes assertEquals(7, sum); a quoted
        // expected keeps its quotes and takes the actual text unescaped, while a bare one goes
        // through literal.
        String replacement = "assertEquals(" + quote + (quote.isEmpty() ? literal(actual) : actual) + quote + ",";
        return methodText.substring(0, assertion.start()) + replacement + methodText.substring(assertion.end());
    }

    /**
     * null, true, false and numbers such as -3, 2.5 or 10L stay bare; anything else becomes a
     * string literal with backslashes and quotes escaped, so Hello "x" turns into "Hello \"x\"".
     */
    private static String literal(String value) {
        if ("null".equals(value) || value.matches("-?\\d+(\\.\\d+)?[LlFfDd]?") || "true".equals(value)
                || "false".equals(value)) {
            return value;
        }
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Moves a PowerMock or EasyMock test to Mockito: imports, runners, and the mock and
     * expectation calls that have a Mockito form.
     */
    public static void convertMockFramework(PsiFile psiFile, MockFrameworkEnum target) {
        if (psiFile == null || target != MockFrameworkEnum.MOCKITO) {
            return;
        }
        // The PowerMockito and EasyMock imports are rewritten to Mockito before the rule that
        // deletes non-static org.powermock imports runs, so they survive as Mockito imports; the
        // runner and @PrepareForTest lines go, the calls are renamed, and replay lines are
        // dropped.
        String text = psiFile.getText()
                .replaceAll("import\\s+org\\.powermock\\.api\\.mockito\\.PowerMockito\\s*;", "import org.mockito.Mockito;")
                .replaceAll("import\\s+static\\s+org\\.powermock\\.api\\.mockito\\.PowerMockito\\.", "import static org.mockito.Mockito.")
                .replaceAll("import\\s+org\\.easymock\\.EasyMock\\s*;", "import org.mockito.Mockito;")
                .replaceAll("import\\s+static\\s+org\\.easymock\\.EasyMock\\.", "import static org.mockito.Mockito.")
                .replaceAll("(?m)^\\s*import\\s+org\\.powermock\\.[\\w.]+\\s*;\\s*\\n", "")
                .replaceAll("(?m)^\\s*@PrepareForTest\\s*\\([^)]*\\)\\s*\\n", "")
                .replaceAll("(?m)^\\s*@RunWith\\s*\\(\\s*PowerMockRunner\\.class\\s*\\)\\s*\\n", "")
                .replace("PowerMockito.", "Mockito.")
                .replace("EasyMock.createMock(", "Mockito.mock(")
                .replace("EasyMock.expect(", "Mockito.when(")
                .replaceAll("\\.andReturn\\(", ".thenReturn(")
                .replaceAll("(?m)^\\s*(EasyMock\\.)?replay\\([^)]*\\)\\s*;\\s*\\n", "");
        if (!text.equals(psiFile.getText())) {
            writeFileText(psiFile, text);
        }
    }

    /**
     * Replaces the text of the file's document inside a write command and saves it at once, so the
     * file on disk matches; a file without a document is left unwritten, with no notice.
     */
    private static void writeFileText(PsiFile psiFile, String text) {
        Project project = psiFile.getProject();
        WriteCommandAction.runWriteCommandAction(project, () -> {
            Document document = FileDocumentManager.getInstance().getDocument(psiFile.getVirtualFile());
            if (document != null) {
                document.setText(text);
                FileDocumentManager.getInstance().saveDocument(document);
            }
        });
    }
}
