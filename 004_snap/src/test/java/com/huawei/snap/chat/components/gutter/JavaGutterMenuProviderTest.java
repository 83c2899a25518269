package com.huawei.snap.chat.components.gutter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.snap.chat.inline.InlineJobsHost;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.Test;

/**
 * The Java gutter menu (with an item switched on) marks method and class names, and nothing else.
 */
class JavaGutterMenuProviderTest {
    static final String CODE = "public class Main {\n    private int total;\n\n"
        + "    public java.util.List<String> names(int count) throws java.io.IOException {\n"
        + "        if (count > 0) {\n            return helper(count);\n        }\n        return null;\n    }\n}\n";

    @Test
    void marksMethodAndClassNamesOnly() throws Exception {
        Map<String, Object> result = InlineJobsHost.run(Markers.class);
        assertEquals(true, result.get("method"));
        assertEquals(true, result.get("class"));
        // a call, a statement word and a field are no declarations
        assertEquals(false, result.get("call"));
        assertEquals(false, result.get("if"));
        assertEquals(false, result.get("field"));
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
            return result;
        }

        private static boolean marked(JavaGutterMenuProvider provider, PsiFile file, int offset) {
            LineMarkerInfo<?> info = provider.getLineMarkerInfo(file.findElementAt(offset));
            return info != null;
        }
    }
}
