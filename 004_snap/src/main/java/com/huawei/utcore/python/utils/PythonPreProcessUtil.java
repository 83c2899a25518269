package com.huawei.utcore.python.utils;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.python.psi.PyFunction;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the task parameters the server needs to generate tests of a Python function: the
 * function, its class and module, the imports of the file, the test framework, and where the test
 * goes ("tests/test_<module>.py" beside the module's folder).
 */
public final class PythonPreProcessUtil {
    private static final Pattern IMPORT = Pattern.compile("(?m)^(?:from\\s+\\S+\\s+)?import\\s+.+$");

    private static final Pattern SIGNATURE = Pattern.compile("def\\s+(\\w+)\\s*\\(([^)]*)\\)");

    private PythonPreProcessUtil() {
    }

    /**
     * The parameters of the function; empty when it has no file.
     */
    public static Map<String, Object> parseTaskParameters(PyFunction pyFunction) {
        Map<String, Object> parameters = new HashMap<>();
        PsiFile psiFile = pyFunction == null ? null : pyFunction.getContainingFile();
        if (psiFile == null || psiFile.getVirtualFile() == null) {
            return parameters;
        }
        String code = pyFunction.getText();
        String fileText = psiFile.getText();
        List<String> imports = new ArrayList<>();
        Matcher importMatcher = IMPORT.matcher(fileText);
        while (importMatcher.find()) {
            imports.add(importMatcher.group().trim());
        }
        Matcher signature = SIGNATURE.matcher(code);
        String moduleName = psiFile.getVirtualFile().getNameWithoutExtension();
        parameters.put("language", "python");
        parameters.put("code", code);
        parameters.put("test_code", code);
        parameters.put("method_name", signature.find() ? signature.group(1) : pyFunction.getName());
        parameters.put("method_signature", signature.find(0) ? signature.group() : "");
        parameters.put("cls", enclosingClass(pyFunction, fileText));
        parameters.put("module", moduleName);
        parameters.put("imports", imports);
        parameters.put("source_FilePath", psiFile.getVirtualFile().getPath());
        parameters.put("test_framework", fileText.contains("unittest") ? "unittest" : "pytest");
        File sourceDir = new File(psiFile.getVirtualFile().getPath()).getParentFile();
        parameters.put("test_FilePath", new File(new File(sourceDir, "tests"), "test_" + moduleName + ".py").getPath());
        return parameters;
    }

    /**
     * The class the function is a method of, from the nearest "class" or "def" line before it with
     * less indentation; "" for a module-level or nested function.
     */
    private static String enclosingClass(PsiElement function, String fileText) {
        int offset = function.getTextRange() == null ? -1 : function.getTextRange().getStartOffset();
        if (offset <= 0) {
            return "";
        }
        String before = fileText.substring(0, offset);
        int lineStart = before.lastIndexOf('\n') + 1;
        int indent = before.length() - lineStart;
        if (indent == 0) {
            return "";
        }
        Matcher matcher = Pattern.compile("(?m)^( *)(?:class\\s+(\\w+)|(?:async\\s+)?def\\s)").matcher(before);
        String name = "";
        while (matcher.find()) {
            if (matcher.group(1).length() < indent) {
                name = matcher.group(2) == null ? "" : matcher.group(2);
            }
        }
        return name;
    }
}
