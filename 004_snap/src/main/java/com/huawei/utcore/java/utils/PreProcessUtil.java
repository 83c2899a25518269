package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the task parameters the server needs to generate or fix Java tests: the method, its
 * class and file, the frameworks of the module, and (for fixing) the parts of a test file that
 * failed.
 */
public final class PreProcessUtil {
    private static final Pattern BRANCH = Pattern.compile("\\b(?:if|while)\\s*\\((.*?)\\)\\s*\\{|\\bcase\\s+([^:]+):");

    private PreProcessUtil() {
    }

    /**
     * The parameters of one method (first) and, when branch-depth coverage is enabled and the
     * method branches, one parameter map per branch condition (second, else empty).
     */
    public static Pair<Map<String, Object>, List<Map<String, Object>>> parseAllTaskParameters(PsiMethod psiMethod) {
        Map<String, Object> taskParameters = parseTaskParameters(psiMethod);
        List<Map<String, Object>> branchParameters = new ArrayList<>();
        if (!taskParameters.isEmpty()
                && "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())) {
            Matcher matcher = BRANCH.matcher(psiMethod.getText());
            Map<String, String> instructs = new LinkedHashMap<>();
            while (matcher.find()) {
                String condition = (matcher.group(1) != null ? matcher.group(1) : "case " + matcher.group(2)).trim();
                instructs.put(condition, condition);
            }
            for (String condition : instructs.keySet()) {
                Map<String, Object> branch = new HashMap<>(taskParameters);
                branch.put("target_branch", condition);
                branch.put("source_method_branch_instructs", instructs);
                branchParameters.add(branch);
            }
        }
        return Pair.create(taskParameters, branchParameters);
    }

    /**
     * The parameters of every method of the class tests can be generated for.
     */
    public static Map<PsiMethod, Map<String, Object>> parseClassTaskParameters(PsiClass psiClass) {
        Map<PsiMethod, Map<String, Object>> result = new LinkedHashMap<>();
        for (PsiMethod method : psiClass.getMethods()) {
            if (CheckUtil.checkAvailability(method) == com.huawei.utcore.java.bean.AvailabilityEnum.SUPPORTED) {
                Map<String, Object> parameters = parseTaskParameters(method);
                if (!parameters.isEmpty()) {
                    result.put(method, parameters);
                }
            }
        }
        return result;
    }

    /**
     * For every Java source file of the folder, the parameters of its testable methods.
     */
    public static List<Map<PsiMethod, Map<String, Object>>> getSelectedMethods(PsiDirectory psiDirectory) {
        List<Map<PsiMethod, Map<String, Object>>> result = new ArrayList<>();
        for (PsiFile psiFile : FileUtil.getAllPsiFiles(psiDirectory)) {
            if (CheckUtil.checkAvailability(psiFile) != com.huawei.utcore.java.bean.AvailabilityEnum.SUPPORTED) {
                continue;
            }
            PsiClassUtil.getMainClass(psiFile).map(PreProcessUtil::parseClassTaskParameters)
                    .filter(map -> !map.isEmpty()).ifPresent(result::add);
        }
        return result;
    }

    /**
     * The source file a test file tests ("FooTest" in src/test/java tests "Foo" in src/main/java).
     */
    public static Optional<PsiFile> parseSourceFile(PsiFile testFile) {
        if (testFile == null || testFile.getVirtualFile() == null) {
            return Optional.empty();
        }
        String path = testFile.getVirtualFile().getPath().replace('\\', '/');
        String sourcePath = path.replace("/src/test/java/", "/src/main/java/").replaceFirst("Tests?\\.java$", ".java");
        if (sourcePath.equals(path)) {
            return Optional.empty();
        }
        VirtualFile source = LocalFileSystem.getInstance().findFileByPath(sourcePath);
        return source == null ? Optional.empty()
                : Optional.ofNullable(PsiManager.getInstance(testFile.getProject()).findFile(source));
    }

    /**
     * The test file cut down to what the failing methods need: package, imports, the class with
     * its fields and set-up methods, and the failing methods. Empty when none of them is found.
     */
    public static Optional<String> parseTestCodeWithErrors(PsiFile psiFile, List<PsiMethod> errorMethods) {
        if (psiFile == null || errorMethods == null || errorMethods.isEmpty()) {
            return Optional.empty();
        }
        List<String> names = new ArrayList<>();
        errorMethods.forEach(method -> {
            if (method != null) {
                names.add(method.getName());
            }
        });
        return cut(psiFile.getText(), names);
    }

    /**
     * The test file cut down to the methods holding the given 1-based lines (with package, imports,
     * fields and set-up methods). Empty when no line falls in a method.
     */
    public static Optional<String> parseTestCodeWithError(PsiFile psiFile, List<Integer> errorLineNums) {
        if (psiFile == null || errorLineNums == null) {
            return Optional.empty();
        }
        String text = psiFile.getText().replace("\r\n", "\n");
        JavaCodeParts parts = JavaCodeParts.parse(text);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < parts.members.size(); i++) {
            String name = parts.memberNames.get(i);
            int offset = text.indexOf(parts.members.get(i).strip());
            if (name.isEmpty() || offset < 0) {
                continue;
            }
            int first = JavaCodeParts.lineOf(text, offset);
            int last = first + parts.members.get(i).strip().split("\n").length - 1;
            if (errorLineNums.stream().anyMatch(line -> line != null && line >= first && line <= last)) {
                names.add(name);
            }
        }
        return cut(text, names);
    }

    private static Optional<String> cut(String text, List<String> methodNames) {
        JavaCodeParts parts = JavaCodeParts.parse(text);
        List<String> kept = new ArrayList<>();
        boolean found = false;
        for (int i = 0; i < parts.members.size(); i++) {
            String member = parts.members.get(i);
            String name = parts.memberNames.get(i);
            if (methodNames.contains(name)) {
                kept.add(member);
                found = true;
            } else if (name.isEmpty() || !JavaCodeParts.isTestMember(member)) {
                kept.add(member);
            }
        }
        return found ? Optional.of(parts.render(parts.imports, kept)) : Optional.empty();
    }

    /**
     * The parameters of one method: its code, names and signature, its class and file, and the
     * test and mock frameworks of its module. Empty for a method without a class or file.
     */
    static Map<String, Object> parseTaskParameters(PsiMethod psiMethod) {
        Map<String, Object> parameters = new HashMap<>();
        PsiClass psiClass = psiMethod == null ? null : psiMethod.getContainingClass();
        if (psiClass == null || psiClass.getContainingFile() == null) {
            return parameters;
        }
        PsiFile psiFile = psiClass.getContainingFile();
        JavaCodeParts fileParts = JavaCodeParts.parse(psiFile.getText());
        List<String> parameterTypes = new ArrayList<>();
        for (PsiParameter parameter : psiMethod.getParameterList().getParameters()) {
            parameterTypes.add(parameter.getType().getPresentableText());
        }
        parameters.put("language", "java");
        parameters.put("code", psiMethod.getText());
        parameters.put("method_name", psiMethod.getName());
        parameters.put("method_signature", JavaCodeParts.declarationHead(psiMethod.getText())
                + "(" + String.join(", ", parameterTypes) + ")");
        parameters.put("parameter_types", parameterTypes);
        parameters.put("cls", psiClass.getName());
        parameters.put("package", fileParts.packageName);
        parameters.put("imports", new ArrayList<>(fileParts.imports));
        parameters.put("source_file_code", psiFile.getText());
        if (psiFile.getVirtualFile() != null) {
            parameters.put("source_FilePath", psiFile.getVirtualFile().getPath());
        }
        String buildText = BuildUtil.readBuildFile(psiFile);
        parameters.put("test_framework", BuildUtil.detectTestFramework(buildText).getValue());
        parameters.put("mock_framework", BuildUtil.detectMockFramework(buildText).getValue());
        return parameters;
    }

    static File moduleRoot(PsiFile psiFile) {
        if (psiFile == null || psiFile.getVirtualFile() == null) {
            return null;
        }
        String path = psiFile.getVirtualFile().getPath().replace('\\', '/');
        int index = path.lastIndexOf("/src/");
        return index < 0 ? new File(path).getParentFile() : new File(path.substring(0, index));
    }
}
