package com.huawei.snap.chat.components.gutter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.code.spirit.language.GoLanguageSupport;
import com.huawei.code.spirit.language.JSLanguageSupport;
import com.huawei.code.spirit.language.KotlinLanguageSupport;
import com.huawei.code.spirit.language.PythonLanguageSupport;
import com.huawei.snap.chat.ChatTestHost;

import com.huawei.snap.chat.inline.InlineJobsHost;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java gutter menu (with an item switched on) marks method and class names, and nothing else; Python, Kotlin, C,
 * Go and JavaScript mark only a declaration's name (a Go generic function's and a JavaScript generator's too); a menu item asks the chat about the marked declaration (Unit Tests of a Python or C
 * function about that function).
 */
class JavaGutterMenuProviderTest {
    static final String CODE = "public class Main {\n    private int total;\n\n"
        + "    public java.util.List<String> names(int count) throws java.io.IOException {\n"
        + "        if (count > 0) {\n            return helper(count);\n        }\n        return null;\n    }\n}\n";

    static final String PY = "class Shape:\n    def __init__(self, w):\n        self.w = w\n\n\n"
        + "def area(w, h):\n    s = w * h\n    return s\n\ndef twice(x):\n    return area(x, 2)\n";

    static final String KT = "class Calc(val base: Int) {\n    fun add(a: Int, b: Int): Int {\n"
        + "        return base + a + b\n    }\n}\n\nfun twice(x: Int) = x * 2\n";

    static final String C = "int square(int x)\n{\n    return x * x;\n}\n\n"
        + "int main(void)\n{\n    return square(3);\n}\n";

    static final String GO = "package main\n\nfunc Map[T any](s []T, f func(T) T) []T {\n\treturn s\n}\n\n"
        + "func twice(x int) int {\n\treturn x * 2\n}\n";

    static final String JS = "function* ids() {\n  yield 1;\n}\n\nasync function *pages(n) {\n  yield n;\n}\n\n"
        + "function add(a, b) {\n  return a + b;\n}\n";

    @Test
    void marksNamesOnlyAndItsMenuAsksTheChat(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), CODE);
        Files.writeString(projectDir.resolve("Calc.kt"), KT);
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            Map<String, Object> result = chat.runInPlugin(Markers.class);
            assertEquals(true, result.get("method"));
            assertEquals(true, result.get("class"));
            // a call, a statement word and a field are no declarations
            assertEquals(false, result.get("call"));
            assertEquals(false, result.get("if"));
            assertEquals(false, result.get("field"));
            // only a declaration's name: not its keyword or the rest of a Python or Kotlin declaration, not a C
            // declarator (name and parameters)
            assertEquals("[Shape, area, twice, __init__]", result.get("python"));
            assertEquals("[Calc, twice, add]", result.get("kotlin"));
            assertEquals("[square, main]", result.get("c"));
            assertEquals("[Map, twice]", result.get("go"));
            assertEquals("[ids, pages, add]", result.get("js"));

            int before = chat.execute("gutter Main.java 4");
            assertNotNull(chat.await(before, "gutter Main.java:4: 1 markers", 5_000), chat.output().substring(before));
            for (String item : new String[] {"Explain Code", "Add Comments", "Optimize Code"}) {
                before = chat.execute("gutter Main.java 4 1 " + item);
                assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "You asked: ", "names(int count)"),
                    chat.output().substring(before));
                assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), chat.output().substring(before));
            }
            // a Kotlin function's and class's items ask that declaration, not the file
            ask(chat, "gutter Calc.kt 2 1 Explain Code", "\"value\":\"    fun add(a: Int, b: Int): Int {\\n"
                + "        return base + a + b\\n    }\",");
            ask(chat, "gutter Calc.kt 1 1 Explain Code", "\"value\":\"class Calc(val base: Int) {\\n"
                + "    fun add(a: Int, b: Int): Int {\\n        return base + a + b\\n    }\\n}\",");
        }
    }

    @Test
    void unitTestsOfPythonAndCFunctionsTestThatFunction(@TempDir Path dir) throws Exception {
        // PyCharm and CLion each in a JVM of their own (the IDE is one per JVM)
        for (String product : new String[] {"PY", "CL"}) {
            Path projectDir = Files.createDirectories(dir.resolve(product));
            Path log = dir.resolve(product + ".log");
            Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), JavaGutterMenuProviderTest.class.getName(), product,
                projectDir.toString()).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            assertTrue(child.waitFor(5, TimeUnit.MINUTES), product);
            assertEquals(0, child.exitValue(), Files.readString(log));
        }
    }

    /** The gutter's items in the IDE args[0] (PY or CL) over the folder args[1]; exits 1 when a step fails. */
    public static void main(String[] args) {
        try {
            System.setProperty("idea.product.code", args[0]);
            Path projectDir = Path.of(args[1]);
            Files.writeString(projectDir.resolve("geo.py"), PY);
            Files.writeString(projectDir.resolve("sq.c"), C);
            try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
                if (args[0].equals("PY")) {
                    // the function's code and name go with the request, and its test comes back
                    ask(chat, "gutter geo.py 6 1 Generate Unit Tests",
                        "from geo import area\\n\\n\\ndef test_area():\\n    result = area(None, None)");
                    ask(chat, "gutter geo.py 1 1 Add Comments", "\"value\":\"class Shape:\\n    def __init__(self, w):"
                        + "\\n        self.w = w\",");
                } else {
                    ask(chat, "gutter sq.c 1 1 Generate Unit Tests",
                        "TEST(SquareTest, Default) {\\n    auto result = square(0);");
                }
            }
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Chooses a gutter item and waits for a page message with the text, then for the answer's end. */
    private static void ask(ChatTestHost chat, String command, String text) throws Exception {
        int before = chat.execute(command);
        assertNotNull(chat.awaitPage(before, text), chat.output().substring(before));
        assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), chat.output().substring(before));
    }

    /** Runs inside the plug-in's class loader. */
    public static class Markers implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Editor editor = InlineJobsHost.openEditor("Main.java", CODE);
            PsiFile file = PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument());
            // the menu's explain item switched on, as the settings page stores it
            PropertiesComponent.getInstance().setValue(
                "com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain", "true");
            JavaGutterMenuProvider provider = new JavaGutterMenuProvider();
            Map<String, Object> result = new HashMap<>();
            result.put("method", marked(provider, file, CODE.indexOf("names(")));
            result.put("class", marked(provider, file, CODE.indexOf("Main")));
            result.put("call", marked(provider, file, CODE.indexOf("helper")));
            result.put("if", marked(provider, file, CODE.indexOf("if (")));
            result.put("field", marked(provider, file, CODE.indexOf("total")));
            result.put("python", marked(InlineJobsHost.openEditor("geo.py", PY),
                e -> PythonLanguageSupport.isPythonMethod(e) || PythonLanguageSupport.isPythonClass(e)));
            result.put("kotlin", marked(InlineJobsHost.openEditor("calc.kt", KT),
                e -> KotlinLanguageSupport.isKotlinMethod(e) || KotlinLanguageSupport.isKotlinClass(e)));
            result.put("c", marked(InlineJobsHost.openEditor("sq.c", C), CppLanguageSupport::isCppMethodInGutter));
            result.put("go", marked(InlineJobsHost.openEditor("main.go", GO), GoLanguageSupport::isGoMethodGutter));
            result.put("js", marked(InlineJobsHost.openEditor("gen.js", JS), JSLanguageSupport::isJsMethod));
            return result;
        }

        /** The texts of the file's elements that the test marks. */
        private static String marked(Editor editor, Predicate<PsiElement> test) {
            List<String> texts = new ArrayList<>();
            List<PsiElement> elements = new ArrayList<>(List.of(
                PsiDocumentManager.getInstance(editor.getProject()).getPsiFile(editor.getDocument())));
            for (int i = 0; i < elements.size(); i++) {
                elements.addAll(List.of(elements.get(i).getChildren()));
                if (test.test(elements.get(i))) {
                    texts.add(elements.get(i).getText());
                }
            }
            return texts.toString();
        }

        private static boolean marked(JavaGutterMenuProvider provider, PsiFile file, int offset) {
            LineMarkerInfo<?> info = provider.getLineMarkerInfo(file.findElementAt(offset));
            return info != null;
        }
    }
}
