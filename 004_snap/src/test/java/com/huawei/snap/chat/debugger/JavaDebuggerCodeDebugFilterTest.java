package com.huawei.snap.chat.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.inline.InlineJobsHost;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.impl.InlayProvider;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;

import java.awt.Point;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/**
 * The debugger hook: an exception line of the console gets the debug inlay; its click asks the chat with the stack
 * trace and the project file of the first frame.
 */
class JavaDebuggerCodeDebugFilterTest {
    static final String CONSOLE = "Starting\nException in thread \"main\" java.lang.IllegalStateException: boom\n"
        + "\tat com.demo.Main.run(Main.java:3)\n\tat com.demo.Main.main(Main.java:6)\nProcess finished with exit code 1\n";

    @Test
    void exceptionLineGetsInlayThatSendsTheDebugPrompt() throws Exception {
        Map<String, Object> result = InlineJobsHost.run(ClickInlay.class);
        assertEquals("java.lang.IllegalStateException", result.get("highlighted"));
        assertEquals("DebuggerRender", result.get("renderer"));
        assertEquals("code-debug", result.get("menuTask"));
        // the trace up to its last frame, without the line after it
        assertEquals("Exception in thread \"main\" java.lang.IllegalStateException: boom\n"
            + "\tat com.demo.Main.run(Main.java:3)\n\tat com.demo.Main.main(Main.java:6)", result.get("debugLog"));
        assertEquals("src/com/demo/Main.java", result.get("file"));
    }

    /** Runs inside the plug-in's class loader. */
    public static class ClickInlay implements Callable<Map<String, Object>> {
        @Override
        public Map<String, Object> call() throws Exception {
            Editor source = InlineJobsHost.openEditor("README.md", "demo\n");
            Project project = source.getProject();
            Path main = Path.of(project.getBasePath(), "src/com/demo/Main.java");
            Files.createDirectories(main.getParent());
            Files.writeString(main, "package com.demo;\nclass Main {\n    void run() { throw new IllegalStateException(\"boom\"); }\n"
                + "    public static void main(String[] args) {\n        new Main().run();\n    }\n}\n");
            Editor console = EditorFactory.getInstance().createEditor(new Document(CONSOLE), project);
            PsiClass exceptionClass = (PsiClass) Proxy.newProxyInstance(PsiClass.class.getClassLoader(),
                new Class<?>[] {PsiClass.class}, (proxy, method, args) -> "getProject".equals(method.getName()) ? project : null);

            int start = CONSOLE.indexOf("java.lang.IllegalStateException");
            Filter.ResultItem item = new JavaDebuggerCodeDebugFilter().applyFilter("java.lang.IllegalStateException",
                List.of(exceptionClass), start);
            Map<String, Object> result = new HashMap<>();
            result.put("highlighted", CONSOLE.substring(item.getHighlightStartOffset(), item.getHighlightEndOffset()));
            DebuggerRender render = (DebuggerRender) ((InlayProvider) item).createInlayRenderer(console);
            result.put("renderer", render.getClass().getSimpleName());

            render.mouseClicked(new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false), new Point(1, 1));
            InlineJobsHost.flushUi();
            // the chat page is not loaded here, so the question waits in the manager until it is
            Field pending = ChatMessageManager.class.getDeclaredField("messageToServer");
            pending.setAccessible(true);
            JSONObject question = JSONObject.parseObject((String) pending.get(ChatMessageManager.getInstance(project)));
            result.put("menuTask", question.getString("menuTask"));
            result.put("debugLog", question.getString("debug_log"));
            result.put("file", question.getString("sourceFilePath"));
            return result;
        }
    }
}
