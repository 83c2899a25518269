// Host example for the IntelliJ Platform stand-in: does the IDE's part for the plug-in and no more.
package com.huawei.stubs.host;

import com.huawei.stubs.ide.MapDataContext;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.ide.StatusBarImpl;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.ui.content.Content;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefMessageRouterHandlerAdapter;

import java.awt.GraphicsEnvironment;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The IDE's part: loads the plug-in (its plugin.xml through its own class loader), opens a project folder, creates
 * the registered services, runs the startup activities, then takes typed commands:
 * <pre>
 * list actions
 * action &lt;id&gt; &lt;file&gt; [line:col | start-end | project-view]
 * editor &lt;file&gt;
 * toolwindow &lt;id&gt;
 * settings &lt;configurable class or id&gt;
 * statusbar
 * chat &lt;json&gt;
 * type &lt;file&gt; &lt;line:col&gt; &lt;text&gt;
 * quit
 * </pre>
 * Start: {@code java -cp <stubs + plug-in modules + libraries> com.huawei.stubs.host.Host [--product CODE]
 * [--plugins id1,id2] <project folder>}; windows
 * need a display (Xvfb here).
 */
public final class Host {
    /** The class the chat page's queries go to (the page calls window.cefQuery, JCEF hands it to this router). */
    static final String CHAT_ROUTER = "com.huawei.snap.chat.jcefseries.service.command.MessageRouterHandler";

    private static final String[] STARTUP_POINTS = {"com.intellij.postStartupActivity", "com.intellij.startupActivity",
        "com.intellij.backgroundPostStartupActivity"};

    private final PrintStream out;
    private final PluginXml pluginXml = new PluginXml();
    private Project project;
    private CefMessageRouterHandlerAdapter chatRouter;
    private long queryId;
    /** The chat page's component, as the browser's own would be. */
    private final JLabel pageComponent = new JLabel("chat page");

    public Host(PrintStream out) {
        this.out = out;
    }

    /** Loads the plug-in from a class path (the plug-in modules and their libraries) and tells the app listeners. */
    public IdeaPluginDescriptor loadPlugin(String classPath) throws Exception {
        PluginClassLoader loader = PluginClassLoader.fromClassPath(classPath, Host.class.getClassLoader());
        IdeaPluginDescriptor descriptor = pluginXml.load(loader, null);
        out.println("plugin " + descriptor.getPluginId() + " " + descriptor.getVersion() + ": "
            + pluginXml.getActionIds().size() + " actions");
        for (String problem : pluginXml.getProblems()) {
            out.println("problem: " + problem);
        }
        ApplicationManager.getApplication().getMessageBus().syncPublisher(AppLifecycleListener.TOPIC)
            .appFrameCreated(new ArrayList<>());
        return descriptor;
    }

    public PluginXml getPluginXml() {
        return pluginXml;
    }

    public Project openProject(Path folder) {
        project = ProjectManager.getInstance().loadAndOpenProject(folder);
        out.println("project " + project.getName() + " at " + project.getBasePath());
        return project;
    }

    /** Creates every registered application and project service; returns the failures. */
    public List<String> createServices() {
        List<String> failures = new ArrayList<>();
        PluginRegistry registry = PluginRegistry.getInstance();
        for (boolean projectLevel : new boolean[] {false, true}) {
            for (String name : registry.getServices(projectLevel).keySet()) {
                try {
                    Class<?> type = registry.loadClass(name);
                    Object service = projectLevel ? project.getService(type) : ApplicationManager.getApplication().getService(type);
                    if (service == null) {
                        failures.add("service " + name + ": not created");
                    }
                } catch (RuntimeException | LinkageError e) {
                    failures.add("service " + name + ": " + describe(e));
                }
            }
        }
        report("services", failures);
        return failures;
    }

    /** Creates an instance of every other registered extension, listener class and action; returns the failures. */
    public List<String> createExtensions() {
        List<String> failures = new ArrayList<>(pluginXml.getProblems());
        PluginRegistry registry = PluginRegistry.getInstance();
        for (PluginRegistry.Extension extension : registry.getAllExtensions()) {
            String impl = extension.implementation();
            if (impl == null || extension.point.endsWith("Service")) {
                continue;
            }
            try {
                registry.newInstance(impl, project);
            } catch (RuntimeException | LinkageError e) {
                failures.add(extension.point + " " + impl + ": " + describe(e));
            }
        }
        for (boolean projectLevel : new boolean[] {false, true}) {
            for (PluginRegistry.Listener listener : registry.getListeners(projectLevel)) {
                try {
                    registry.loadClass(listener.topic);
                    registry.newInstance(listener.className, projectLevel ? project : null);
                } catch (RuntimeException | LinkageError e) {
                    failures.add("listener " + listener.className + ": " + describe(e));
                }
            }
        }
        report("extensions", failures);
        return failures;
    }

    /** Runs the startup activities of the project in plugin.xml order; returns the failures. */
    public List<String> runStartupActivities() {
        List<String> failures = new ArrayList<>();
        for (String point : STARTUP_POINTS) {
            for (PluginRegistry.Extension extension : PluginRegistry.getInstance().getExtensions(point)) {
                String impl = extension.implementation();
                try {
                    ((StartupActivity) PluginRegistry.getInstance().newInstance(impl, null)).runActivity(project);
                    out.println("startup activity " + impl + ": done");
                } catch (RuntimeException | LinkageError e) {
                    failures.add("startup activity " + impl + ": " + describe(e));
                }
            }
        }
        report("startup activities", failures);
        return failures;
    }

    private void report(String what, List<String> failures) {
        out.println(what + ": " + (failures.isEmpty() ? "none failed" : failures.size() + " failed"));
        failures.forEach(f -> out.println("  " + f));
    }

    private static String describe(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause == e ? e.toString() : e + " <- " + cause;
    }

    /** Runs one typed command; false after quit. */
    public boolean execute(String line) {
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1].trim() : "";
        try {
            switch (words[0]) {
                case "":
                    return true;
                case "list":
                    listActions();
                    return true;
                case "action":
                    runAction(rest.split("\\s+"));
                    return true;
                case "editor":
                    printEditor(rest);
                    return true;
                case "toolwindow":
                    toolWindow(rest);
                    return true;
                case "settings":
                    settings(rest);
                    return true;
                case "statusbar":
                    statusBar();
                    return true;
                case "chat":
                    chat(rest);
                    return true;
                case "type":
                    type(line.replaceFirst("^\\s*type ", "").split(" ", 3));
                    return true;
                case "quit":
                case "exit":
                    quit();
                    return false;
                default:
                    out.println("commands: list actions | action <id> <file> [line:col | start-end] | editor <file> | toolwindow <id> | "
                        + "settings <class or id> | statusbar | chat <json> | type <file> <line:col> <text> | quit");
                    return true;
            }
        } catch (Exception | LinkageError e) {
            out.println("error: " + describe(e));
            return true;
        }
    }

    private void listActions() {
        ActionManager manager = ActionManager.getInstance();
        for (String id : manager.getActionIds()) {
            AnAction action = manager.getAction(id);
            KeyboardShortcut shortcut = manager.getKeyboardShortcut(id);
            out.println(id + "\t" + action.getClass().getName() + "\t" + action.getTemplatePresentation().getText()
                + (shortcut == null ? "" : "\t" + shortcut) + (pluginXml.getActionIds().contains(id) ? "" : "\t(IDE menu)"));
        }
    }

    private void runAction(String[] args) throws Exception {
        if (args.length < 2) {
            out.println("usage: action <id> <file> [line:col | start-end | project-view]");
            return;
        }
        AnAction action = ActionManager.getInstance().getAction(args[0]);
        if (action == null) {
            out.println("no action " + args[0]);
            return;
        }
        Path path = Paths.get(project.getBasePath()).resolve(args[1]);
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path.toString());
        if (file == null) {
            out.println("no file " + path);
            return;
        }
        AtomicReference<String> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            // "project-view" runs the action on the file as selected in the project view, not in an editor
            boolean projectView = args.length > 2 && "project-view".equals(args[2]);
            Editor editor = projectView ? null
                : FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
            if (editor != null && args.length > 2) {
                place(editor, args[2]);
            }
            MapDataContext context = MapDataContext.forEditor(project, editor);
            if (editor == null) {
                context.put(com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE, file)
                    .put(com.intellij.openapi.actionSystem.CommonDataKeys.VIRTUAL_FILE_ARRAY, new VirtualFile[] {file})
                    .put(com.intellij.openapi.actionSystem.CommonDataKeys.PSI_ELEMENT, file.isDirectory()
                        ? com.intellij.psi.PsiManager.getInstance(project).findDirectory(file) : null);
            }
            try {
                result.set(ActionManager.performAction(action, context, projectView ? "ProjectViewPopup" : "EditorPopup",
                    null) ? "done" : "disabled here");
            } catch (RuntimeException e) {
                result.set("failed: " + describe(e));
            }
        });
        out.println("action " + args[0] + ": " + result.get());
    }

    /** Prints the file's editor as it shows: its lines, the caret, and each inlay (ghost text) where it is drawn. */
    private void printEditor(String relativePath) throws Exception {
        VirtualFile file = LocalFileSystem.getInstance().findFileByPath(
            Paths.get(project.getBasePath()).resolve(relativePath).toString());
        if (file == null) {
            out.println("no file " + relativePath);
            return;
        }
        SwingUtilities.invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), false);
            com.intellij.openapi.editor.Document document = editor.getDocument();
            com.intellij.openapi.editor.LogicalPosition caret = editor.getCaretModel().getLogicalPosition();
            out.println("editor " + relativePath + ", caret " + (caret.line + 1) + ":" + (caret.column + 1));
            for (int line = 0; line < document.getLineCount(); line++) {
                int start = document.getLineStartOffset(line);
                int end = document.getLineEndOffset(line);
                StringBuilder text = new StringBuilder(document.getText(new com.intellij.openapi.util.TextRange(start, end)));
                List<com.intellij.openapi.editor.Inlay<?>> inlays = new ArrayList<>(
                    editor.getInlayModel().getInlineElementsInRange(start, end));
                inlays.addAll(editor.getInlayModel().getAfterLineEndElementsInRange(start, end));
                inlays.sort((a, b) -> b.getOffset() - a.getOffset());
                for (com.intellij.openapi.editor.Inlay<?> inlay : inlays) {
                    text.insert(inlay.getOffset() - start, describe(inlay));
                }
                List<com.intellij.openapi.editor.Inlay<?>> blocks = editor.getInlayModel().getBlockElementsInRange(start, end);
                blocks.stream().filter(b -> b.getPlacement() == com.intellij.openapi.editor.Inlay.Placement.ABOVE_LINE)
                    .forEach(b -> out.println("      " + describe(b)));
                out.printf("%4d  %s%n", line + 1, text);
                blocks.stream().filter(b -> b.getPlacement() == com.intellij.openapi.editor.Inlay.Placement.BELOW_LINE)
                    .forEach(b -> out.println("      " + describe(b)));
            }
        });
    }

    private static String describe(com.intellij.openapi.editor.Inlay<?> inlay) {
        return "[" + inlay.getPlacement() + " inlay " + inlay.getRenderer().getClass().getSimpleName() + ", "
            + inlay.getWidthInPixels() + "x" + inlay.getHeightInPixels() + " px]";
    }

    /** "line:col" (1-based) puts the caret there, as a click does (no selection); "start-end" selects those offsets and puts the caret at the end. */
    private static void place(Editor editor, String where) {
        if (where.contains(":")) {
            String[] parts = where.split(":");
            editor.getSelectionModel().removeSelection();
            editor.getCaretModel().moveToLogicalPosition(new com.intellij.openapi.editor.LogicalPosition(
                Integer.parseInt(parts[0]) - 1, Integer.parseInt(parts[1]) - 1));
        } else if (where.contains("-")) {
            String[] parts = where.split("-");
            int start = Integer.parseInt(parts[0]);
            int end = Integer.parseInt(parts[1]);
            editor.getSelectionModel().setSelection(start, end);
            editor.getCaretModel().moveToOffset(end);
        }
    }

    /** Types the text (\n: Enter, \t: Tab) at line:col as the IDE's typing does: one write command, caret after it. */
    private void type(String[] args) throws Exception {
        VirtualFile file = args.length < 3 ? null : LocalFileSystem.getInstance().findFileByPath(
            Paths.get(project.getBasePath()).resolve(args[0]).toString());
        if (file == null) {
            out.println("usage: type <file> <line:col> <text>");
            return;
        }
        String text = args[2].replace("\\n", "\n").replace("\\t", "\t");
        SwingUtilities.invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
            place(editor, args[1]);
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project, () -> {
                int offset = editor.getCaretModel().getOffset();
                editor.getDocument().insertString(offset, text);
                editor.getCaretModel().moveToOffset(offset + text.length());
            });
        });
        out.println("typed " + text.length() + " characters in " + args[0]);
    }

    private void toolWindow(String id) throws Exception {
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(id);
        if (window == null) {
            out.println("no tool window " + id);
            return;
        }
        window.show();
        SwingUtilities.invokeAndWait(() -> {
        });
        for (Content content : window.getContentManager().getContents()) {
            out.println("tool window " + id + ": " + content.getDisplayName() + " ("
                + (content.getComponent() == null ? "no component" : content.getComponent().getClass().getName()) + ")"
                + (content == window.getContentManager().getSelectedContent() ? " selected" : ""));
        }
        out.println("tool window " + id + " shown" + (GraphicsEnvironment.isHeadless() ? " (no display)" : ""));
    }

    private void settings(String classOrId) throws Exception {
        AtomicReference<Configurable> page = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> page.set(ShowSettingsUtil.getInstance().showSettingsDialog(project, classOrId)));
        out.println(page.get() == null ? "no settings page " + classOrId
            : "settings page " + page.get().getDisplayName() + " open, modified: " + page.get().isModified());
    }

    private void statusBar() throws Exception {
        StatusBarImpl bar = (StatusBarImpl) WindowManager.getInstance().getStatusBar(project);
        SwingUtilities.invokeAndWait(bar::fill);
        if (!GraphicsEnvironment.isHeadless()) {
            SwingUtilities.invokeAndWait(() -> {
                JFrame frame = new JFrame("Status bar: " + project.getName());
                frame.getContentPane().add(bar.getComponent());
                frame.setSize(640, 80);
                frame.setVisible(true);
            });
        }
        for (String id : bar.getWidgetIds()) {
            out.println("widget " + id);
            if (!GraphicsEnvironment.isHeadless()) {
                SwingUtilities.invokeAndWait(() -> {
                    JLabel label = bar.getWidgetComponent(id);
                    MouseEvent click = new MouseEvent(label, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        label.getWidth() / 2, label.getHeight() / 2, 1, false, MouseEvent.BUTTON1);
                    out.println("widget " + id + " popup: " + (bar.click(id, click) ? "shown" : "none"));
                });
            }
        }
    }

    /** Hands a JSON message to the chat page's router as the page's window.cefQuery would; prints what the page gets. */
    private void chat(String json) {
        if (chatRouter == null) {
            chatRouter = (CefMessageRouterHandlerAdapter) PluginRegistry.getInstance().newInstance(CHAT_ROUTER, project);
        }
        CefBrowser page = (CefBrowser) Proxy.newProxyInstance(Host.class.getClassLoader(), new Class<?>[] {CefBrowser.class},
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "executeJavaScript":
                        out.println("page <- " + args[0]);
                        return null;
                    case "getURL":
                        return "host://chat";
                    case "getUIComponent":
                        return pageComponent;
                    case "toString":
                        return "host chat page";
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return method.getReturnType() == boolean.class ? false : null;
                }
            });
        CefQueryCallback callback = (CefQueryCallback) Proxy.newProxyInstance(Host.class.getClassLoader(),
            new Class<?>[] {CefQueryCallback.class}, (proxy, method, args) -> {
                if ("success".equals(method.getName())) {
                    out.println("query answered: " + Arrays.toString(args));
                } else if ("failure".equals(method.getName())) {
                    out.println("query failed: " + Arrays.toString(args));
                }
                return null;
            });
        boolean handled = chatRouter.onQuery(page, null, ++queryId, json, false, callback);
        out.println("chat query " + queryId + ": " + (handled ? "handled" : "not handled"));
    }

    private void quit() {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(AppLifecycleListener.TOPIC).appClosing();
        if (project != null) {
            ProjectManager.getInstance().closeProject(project);
        }
        out.println("bye");
    }

    /**
     * Args: [--product CODE] [--plugins id1,id2] the project folder. The IDE's product code (IC, IU, PC, PY, CL, GO;
     * default IC) and the installed plug-ins beside its bundled ones. The plug-in is loaded from the class path (or
     * from -Dstubs.plugin.classpath).
     */
    public static void main(String[] args) throws Exception {
        String folder = null;
        for (int i = 0; i < args.length; i++) {
            if ("--product".equals(args[i]) && i + 1 < args.length) {
                System.setProperty("idea.product.code", args[++i]);
            } else if ("--plugins".equals(args[i]) && i + 1 < args.length) {
                System.setProperty("idea.plugins", args[++i]);
            } else {
                folder = args[i];
            }
        }
        if (folder == null) {
            System.err.println("usage: Host [--product CODE] [--plugins id1,id2] <project folder>");
            System.exit(2);
        }
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %3$s: %5$s%6$s%n");
        }
        Host host = new Host(new PrintStream(System.out, true, StandardCharsets.UTF_8));
        host.loadPlugin(System.getProperty("stubs.plugin.classpath", System.getProperty("java.class.path")));
        host.openProject(Paths.get(folder));
        host.createServices();
        host.runStartupActivities();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        host.out.println("ready");
        String line;
        while ((line = in.readLine()) != null) {
            if (!host.execute(line)) {
                break;
            }
        }
        System.exit(0);
    }
}
