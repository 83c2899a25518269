/*
 * Runs chosen test methods of a test class through Maven on a pooled thread and maps the surefire
 * XML report back onto the PsiMethods. Both executeTests overloads hand their methods to run. That
 * method saves all documents, builds a -Dtest selection, deletes the old report, invokes Maven and
 * collects failures and errors keyed by method name. The results are then matched to the given
 * methods by name and passed to the callbacks from the pooled thread, not the event thread. PSI is
 * read through ReadAction because the work runs off the event thread.
 */
package com.huawei.utcore.java.utils;

import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.LogUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs the tests of a Java test file with the module's build (Maven surefire) in the background
 * and reports the failures per test method.
 */
public final class ExecuteUtil {
    private ExecuteUtil() {
    }

    /**
     * The test methods of the file's main class.
     */
    public static List<PsiMethod> extractTestMethods(PsiFile psiFile, AnActionEvent event) {
        // ReadAction lets this be called from any thread; the event argument is unused, and a file
        // without a main class yields a fresh empty list.
        return ReadAction.compute(() -> PsiClassUtil.getMainClass(psiFile)
                .map(psiClass -> Stream.of(psiClass.getMethods()).filter(PsiMethodUtil::isTest).collect(Collectors.toList()))
                .orElse(new ArrayList<>()));
    }

    /**
     * Runs the given test methods (of one test class); the failures, one per failing method with
     * its message and line, go to onErrors (which may be null).
     */
    public static void executeTests(List<PsiMethod> psiMethods, Consumer<List<UTErrorMsg>> onErrors) {
        // For null or empty input nothing runs and onErrors is never called.
        if (psiMethods == null || psiMethods.isEmpty()) {
            return;
        }
        // Only the first method's class is looked at, and its file is the one run.
        PsiClass psiClass = psiMethods.get(0).getContainingClass();
        if (psiClass == null) {
            return;
        }
        PsiFile psiFile = psiClass.getContainingFile();
        // Maven blocks, so the run happens on a pooled thread; onErrors is therefore called from
        // that thread.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Map<String, List<String[]>> failures = run(psiFile, psiMethods);
            List<UTErrorMsg> errors = new ArrayList<>();
            for (PsiMethod method : psiMethods) {
                // Failures are matched by name, so overloads share one entry; each failure becomes
                // one UTErrorMsg, with the line text parsed to an Integer or left null.
                for (String[] failure : failures.getOrDefault(ReadAction.compute(method::getName), List.of())) {
                    errors.add(new UTErrorMsg(failure[0], failure[1] == null ? null : Integer.valueOf(failure[1]), method));
                }
            }
            if (onErrors != null) {
                onErrors.accept(errors);
            }
        });
    }

    /**
     * Runs every test of the file; the failure messages by failing method go to onFailures when
     * there are any, then onFinish (which may be null) runs.
     */
    public static void executeTests(PsiFile psiFile, AnActionEvent event,
            Consumer<Map<PsiMethod, List<String>>> onFailures, Runnable onFinish) {
        List<PsiMethod> methods = extractTestMethods(psiFile, event);
        // With no test methods the method returns early and onFinish is not called.
        if (methods.isEmpty()) {
            return;
        }
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            Map<String, List<String[]>> failures = run(psiFile, methods);
            Map<PsiMethod, List<String>> byMethod = new LinkedHashMap<>();
            for (PsiMethod method : methods) {
                // Methods without failures get no entry; the LinkedHashMap keeps the file's method
                // order.
                List<String[]> list = failures.get(ReadAction.compute(method::getName));
                if (list != null) {
                    byMethod.put(method, list.stream().map(failure -> failure[0]).collect(Collectors.toList()));
                }
            }
            // onFailures runs only when some method failed, while onFinish runs after every
            // completed run.
            if (!byMethod.isEmpty() && onFailures != null) {
                onFailures.accept(byMethod);
            }
            if (onFinish != null) {
                onFinish.run();
            }
        });
    }

    /**
     * Runs the methods and reads the surefire report: failing method name to its failures
     * (message, line in the test file or null).
     */
    private static Map<String, List<String[]>> run(PsiFile psiFile, List<PsiMethod> methods) {
        // Stays empty when the module is not Maven, no report was written or parsing fails early.
        Map<String, List<String[]>> failures = new LinkedHashMap<>();
        File root = BuildRunner.moduleRoot(psiFile);
        if (!BuildRunner.isMavenModule(root)) {
            LogUtil.warn("tests of {} not run: the module has no pom.xml", psiFile.getName());
            return failures;
        }
        // Documents are saved on the event thread and awaited, so Maven compiles the text shown in
        // the editor.
        ApplicationManager.getApplication().invokeAndWait(() -> FileDocumentManager.getInstance().saveAllDocuments());
        JavaCodeParts parts = JavaCodeParts.parse(ReadAction.compute(psiFile::getText));
        // Package "a.b" and class "FooTest" give "a.b.FooTest", which names both the test filter
        // and the report file.
        String className = parts.packageName.isEmpty() ? parts.className : parts.packageName + "." + parts.className;
        // Surefire's class#m1+m2 form, e.g. "a.b.FooTest#testX+testY"; distinct drops repeated
        // overload names.
        String selection = className + "#" + ReadAction.compute(() -> methods.stream().map(PsiMethod::getName)
                .distinct().collect(Collectors.joining("+")));
        File report = new File(root, "target/surefire-reports/TEST-" + className + ".xml");
        // A report left over from an earlier run is removed first, so a missing file afterwards
        // means this run wrote none.
        report.delete();
        String output = BuildRunner.runMaven(root, List.of("-q", "test", "-Dtest=" + selection,
                "-Dsurefire.failIfNoSpecifiedTests=false", "-DfailIfNoTests=false"));
        if (!report.isFile()) {
            LogUtil.warn("no test report for {}: {}", className, output);
            return failures;
        }
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
            // A testcase may hold several failure and error children, and each one is recorded.
            NodeList testCases = document.getElementsByTagName("testcase");
            for (int i = 0; i < testCases.getLength(); i++) {
                Element testCase = (Element) testCases.item(i);
                for (String tag : new String[] {"failure", "error"}) {
                    NodeList problems = testCase.getElementsByTagName(tag);
                    for (int j = 0; j < problems.getLength(); j++) {
                        Element problem = (Element) problems.item(j);
                        String message = problem.getAttribute("message");
                        // The line comes from the first stack frame that names the test class's
                        // own file.
                        String line = lineInTrace(problem.getTextContent(), parts.className + ".java");
                        // Everything from the first "(" on is cut, so "testAdd(1, 2)" is keyed as
                        // "testAdd".
                        failures.computeIfAbsent(testCase.getAttribute("name").replaceAll("\\(.*", ""),
                                key -> new ArrayList<>()).add(new String[] {message, line});
                    }
                }
            }
        } catch (Exception e) {
            // Failures read before the exception are still returned.
            LogUtil.error("read test report {} failed: {}", report, e.getMessage());
        }
        return failures;
    }

    private static String lineInTrace(String trace, String fileName) {
        // For "(FooTest.java:42)" in the trace this yields "42"; a null trace counts as empty, and
        // null is returned when there is no such frame.
        Matcher matcher = Pattern.compile("\\(" + Pattern.quote(fileName) + ":(\\d+)\\)").matcher(trace == null ? "" : trace);
        return matcher.find() ? matcher.group(1) : null;
    }
}
