package com.huawei.snap.chat.components.gutter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.code.spirit.language.CppLanguageSupport;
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
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Java gutter menu (with an item switched on) marks method and class names, and nothing else; Python and C
 * mark only a function's name; a menu item asks the chat about the marked method.
 */
class JavaGutterMenuProviderTest {
    static final String CODE = "public class Main {\n    private int total;\n\n"
        + "    public java.util.List<String> names(int count) throws java.io.IOException {\n"
        + "        if (count > 0) {\n            return helper(count);\n        }\n        return null;\n    }\n}\n";

    @Test
    void marksNamesOnlyAndItsMenuAsksTheChat(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), CODE);
        try (ChatTestHost chat = ChatTestHost.startLoggedIn(projectDir)) {
            Map<String, Object> result = chat.runInPlugin(Markers.class);
            assertEquals(true, result.get("method"));
            assertEquals(true, result.get("class"));
            // a call, a statement word and a field are no declarations
            assertEquals(false, result.get("call"));
            assertEquals(false, result.get("if"));
            assertEquals(false, result.get("field"));
            // only a function's name: not the rest of a Python function, not a C declarator (name and parameters)
            assertEquals("[area, twice]", result.get("python"));
            assertEquals("[square, main]", result.get("c"));

            int before = chat.execute("gutter Main.java 4");
            assertNotNull(chat.await(before, "gutter Main.java:4: 1 markers", 5_000), chat.output().substring(before));
            for (String item : new String[] {"Explain Code", "Add Comments", "Optimize Code"}) {
                before = chat.execute("gutter Main.java 4 1 " + item);
                assertNotNull(chat.awaitPage(before, "\"type\":\"addResponse\"", "You asked: ", "names(int count)"),
                    chat.output().substring(before));
                assertNotNull(chat.awaitPage(before, "\"type\":\"responseDone\""), chat.output().substring(before));
            }
        }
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
            result.put("python", marked(InlineJobsHost.openEditor("geo.py",
                "def area(w, h):\n    s = w * h\n    return s\n\ndef twice(x):\n    return area(x, 2)\n"),
                PythonLanguageSupport::isPythonMethod));
            result.put("c", marked(InlineJobsHost.openEditor("sq.c",
                "int square(int x)\n{\n    return x * x;\n}\n\nint main(void)\n{\n    return square(3);\n}\n"),
                CppLanguageSupport::isCppMethodInGutter));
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
