/*
 * Builds test source as plain text from a class's PSI and writes it through FileUtil.create.
 * generate is the shared core: it resolves the test file, takes the testable methods from
 * PreProcessUtil.parseClassTaskParameters, assembles the class with testClass and testMethod, and
 * returns either a UTSuccess or a UTFailure as an Object. generateAndOpen and
 * generateUnderDirectory sort that result with instanceof. The package name and the test framework
 * are read from the first method's parameters and used for the whole class.
 */
package com.huawei.utcore.java.plugin.codegen;

import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTSuccess;
import com.huawei.utcore.common.utils.FileUtils;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Generation of Java tests without the model, from the structure of the class: one test per
 * testable method that builds the object, calls the method with default arguments and checks the
 * call completes (and, for a returned object, that it is not null). The tests are written to (or
 * merged into) the class's test file.
 */
public final class CodeGenerationEntry {
    private CodeGenerationEntry() {
    }

    /**
     * Generates and writes the tests of the class and opens the test file. Success or failure is
     * reported through the consumers.
     */
    public static void generateAndOpen(PsiClass psiClass, Consumer<UTSuccess> onSuccess, Consumer<UTFailure> onError) {
        // generate returns only UTSuccess or UTFailure, so the else branch can cast to UTFailure.
        Object result = generate(psiClass);
        if (result instanceof UTSuccess) {
            UTSuccess success = (UTSuccess) result;
            Project project = psiClass.getProject();
            // The file is opened only when its virtual file is found; success is reported either
            // way.
            Optional.ofNullable(FileUtils.getVirtualFile(success.getTestFile(), true))
                    .ifPresent(file -> FileUtils.openFile(file, project));
            onSuccess.accept(success);
        } else {
            onError.accept((UTFailure) result);
        }
    }

    /**
     * Generates the tests of every testable class in the folder; the successes and the failures
     * are reported once each as lists (either may be empty).
     */
    public static void generateUnderDirectory(PsiDirectory psiDirectory, Consumer<List<UTSuccess>> onSuccess,
            Consumer<List<UTFailure>> onError) {
        List<UTSuccess> successes = new ArrayList<>();
        List<UTFailure> failures = new ArrayList<>();
        for (PsiFile psiFile : FileUtil.getAllPsiFiles(psiDirectory)) {
            // Files that are not SUPPORTED are skipped and appear in neither list.
            if (CheckUtil.checkAvailability(psiFile) != AvailabilityEnum.SUPPORTED) {
                continue;
            }
            // A file without a main class adds nothing to either list.
            PsiClassUtil.getMainClass(psiFile).ifPresent(psiClass -> {
                Object result = generate(psiClass);
                if (result instanceof UTSuccess) {
                    successes.add((UTSuccess) result);
                } else {
                    failures.add((UTFailure) result);
                }
            });
        }
        // Both consumers run once after the loop, even when their list is empty.
        onSuccess.accept(successes);
        onError.accept(failures);
    }

    private static Object generate(PsiClass psiClass) {
        Optional<File> testFile = FileUtil.getTestFile(psiClass);
        // When no test path can be derived, the failure carries a null test file.
        if (testFile.isEmpty()) {
            return new UTFailure(psiClass, null, new IllegalStateException(psiClass.getName() + " is not in src/main/java"));
        }
        Map<PsiMethod, Map<String, Object>> methods = PreProcessUtil.parseClassTaskParameters(psiClass);
        if (methods.isEmpty()) {
            return new UTFailure(psiClass, testFile.get(), new IllegalStateException("no testable method"));
        }
        // Only the first entry's "package" and "test_framework" are read and applied to every test
        // in the class.
        Map<String, Object> first = methods.values().iterator().next();
        String testCode = testClass(psiClass, methods.keySet(),
                String.valueOf(first.get("package")),
                TestFrameworkEnum.getInstanceByValue(String.valueOf(first.get("test_framework"))));
        // An empty result means nothing was written, which is reported as a failure.
        Optional<String> written = FileUtil.create(testCode, testFile.get().getPath(), psiClass.getProject());
        if (written.isEmpty()) {
            return new UTFailure(psiClass, testFile.get(), new IllegalStateException("cannot write " + testFile.get()));
        }
        return new UTSuccess(psiClass, testFile.get(), testCode);
    }

    private static String testClass(PsiClass psiClass, Set<PsiMethod> methods, String packageName,
            TestFrameworkEnum framework) {
        String className = psiClass.getName();
        StringBuilder builder = new StringBuilder();
        if (!packageName.isEmpty()) {
            builder.append("package ").append(packageName).append(";\n\n");
        }
        // The test annotation import and the static import of the framework's assertion class let
        // the generated code use @Test, assertEquals and assertNotNull unqualified.
        builder.append("import ").append(framework.getTestAnnotation()).append(";\n\n");
        builder.append("import static ").append(framework.getAssertClass()).append(".*;\n\n");
        // JUnit 4 needs a public test class and public test methods; other frameworks get
        // package-private ones.
        builder.append(framework == TestFrameworkEnum.JUNIT4 ? "public " : "").append("class ")
                .append(className).append("Test {\n");
        Set<String> names = new LinkedHashSet<>();
        for (PsiMethod method : methods) {
            // The method name is capitalized after "test", so "add" gives "testAdd".
            String testName = "test" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1);
            String unique = testName;
            // Overloads share a name: a second "add" gives "testAdd2", a third "testAdd3", because
            // add on the set fails for a name already used.
            for (int i = 2; !names.add(unique); i++) {
                unique = testName + i;
            }
            builder.append('\n').append(testMethod(className, method, unique, framework));
        }
        return builder.append("}\n").toString();
    }

    private static String testMethod(String className, PsiMethod method, String testName, TestFrameworkEnum framework) {
        // The head is the declaration text before the first '(', such as "public static int add";
        // Math.max turns a missing '(' into an empty head.
        String head = method.getText().substring(0, Math.max(0, method.getText().indexOf('(')));
        // Padding the collapsed head with spaces lets " static " match as a whole word at its
        // start or end.
        boolean isStatic = (" " + head.replaceAll("\\s+", " ") + " ").contains(" static ");
        String returnType = returnType(head, method.getName());
        List<String> arguments = new ArrayList<>();
        for (PsiParameter parameter : method.getParameterList().getParameters()) {
            // Each argument is the default of its displayed type, so (int a, String s) becomes (0,
            // "").
            arguments.add(defaultValue(parameter.getType().getPresentableText()));
        }
        // Static methods are called on the class name; the others on a target built with the
        // class's no-argument constructor.
        String call = (isStatic ? className : "target") + "." + method.getName() + "(" + String.join(", ", arguments) + ")";
        StringBuilder builder = new StringBuilder();
        builder.append("    @Test\n    ").append(framework == TestFrameworkEnum.JUNIT4 ? "public " : "")
                .append("void ").append(testName).append("() throws Exception {\n");
        if (!isStatic) {
            builder.append("        ").append(className).append(" target = new ").append(className).append("();\n");
        }
        // A void call is only made, a primitive result is compared with that type's default, and
        // any other result is checked for not null.
        if ("void".equals(returnType)) {
            builder.append("        ").append(call).append(";\n");
        } else if (isPrimitive(returnType)) {
            builder.append("        ").append(returnType).append(" result = ").append(call).append(";\n");
            // For example, an int method gives "assertEquals(0, result);".
            builder.append("        assertEquals(").append(defaultValue(returnType)).append(", result);\n");
        } else {
            builder.append("        ").append(returnType).append(" result = ").append(call).append(";\n");
            builder.append("        assertNotNull(result);\n");
        }
        return builder.append("    }\n").toString();
    }

    /**
     * For the head "public static List<String> find" the name is cut off, generics are collapsed
     * to give the last word "List<>", and the search for "List" in "public static List<String>"
     * returns "List<String>".
     */
    private static String returnType(String head, String name) {
        String words = head.replaceAll("@\\w+(\\([^)]*\\))?", " ").trim();
        String beforeName = words.endsWith(name) ? words.substring(0, words.length() - name.length()).trim() : words;
        String[] parts = beforeName.replaceAll("<[^>]*>", "<>").split("\\s+");
        String type = parts.length == 0 ? "void" : parts[parts.length - 1];
        int index = beforeName.lastIndexOf(type.replace("<>", ""));
        return index >= 0 ? beforeName.substring(index).trim() : type;
    }

    private static boolean isPrimitive(String type) {
        return List.of("int", "long", "short", "byte", "char", "boolean", "double", "float").contains(type);
    }

    /**
     * Primitives get zero or false, char gets 'a', String gets an empty literal, and every other
     * type gets null.
     */
    private static String defaultValue(String type) {
        switch (type) {
            case "int":
            case "short":
            case "byte":
                return "0";
            case "long":
                return "0L";
            case "double":
                return "0.0";
            case "float":
                return "0.0f";
            case "boolean":
                return "false";
            case "char":
                return "'a'";
            case "String":
                return "\"\"";
            default:
                return "null";
        }
    }
}
