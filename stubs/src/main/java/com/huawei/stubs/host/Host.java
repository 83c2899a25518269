// Host example for the IntelliJ Platform stand-in: does the IDE's part for the plug-in and no more.
package com.huawei.stubs.host;

import com.huawei.stubs.ide.Dialogs;
import com.huawei.stubs.ide.GitRunner;
import com.huawei.stubs.ide.MapDataContext;
import com.huawei.stubs.ide.Pages;
import com.huawei.stubs.ide.PluginRegistry;
import com.huawei.stubs.ide.PopupImpl;
import com.huawei.stubs.ide.StatusBarImpl;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProviderDescriptor;
import com.intellij.codeInsight.hints.presentation.InputHandler;
import com.intellij.codeInsight.intention.impl.BaseIntentionAction;
import com.intellij.execution.filters.ExceptionInfo;
import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.JvmExceptionOccurrenceFilter;
import com.intellij.execution.impl.InlayProvider;
import com.intellij.ide.AppLifecycleListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.notification.Notification;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.KeyboardShortcut;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.vcs.CheckinProjectPanel;
import com.intellij.openapi.vcs.checkin.CheckinHandler;
import com.intellij.openapi.vcs.checkin.CheckinHandlerFactory;
import com.intellij.openapi.vcs.ui.RefreshableOnComponent;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.openapi.wm.WindowManager;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.content.Content;
import com.intellij.ui.jcef.JBCefBrowser;

import org.cef.callback.CefQueryCallback;

import java.awt.Component;
import java.awt.Container;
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

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * The IDE's part: loads the plug-in (its plugin.xml through its own class loader), opens a project folder, creates
 * the registered services, runs the startup activities, then takes typed commands:
 * <pre>
 * list actions
 * action &lt;id&gt; &lt;file&gt; [line:col | start-end | project-view]
 * editor &lt;file&gt;
 * menu &lt;file&gt; [line:col | start-end]
 * toolwindow &lt;id&gt;
 * settings &lt;configurable class or id&gt; [check box label | label = value]
 * statusbar [item]
 * notification &lt;n&gt; &lt;button&gt;
 * dialog &lt;button&gt;
 * chat &lt;json&gt;
 * inline &lt;json&gt;
 * select &lt;file&gt; &lt;start-end&gt;
 * popup &lt;item&gt;
 * gutter &lt;file&gt; &lt;line&gt; [n [item]]
 * console &lt;text&gt; | console click &lt;n&gt;
 * intention &lt;file&gt; &lt;line:col&gt; [n]
 * commit &lt;file&gt;[,&lt;file&gt;] [+n] &lt;message&gt;
 * type &lt;file&gt; &lt;line:col&gt; &lt;text&gt;
 * quit
 * </pre>
 * Start: {@code java -cp <stubs + plug-in modules + libraries> com.huawei.stubs.host.Host [--product CODE]
 * [--plugins id1,id2] <project folder>}; windows
 * need a display (Xvfb here).
 */
public final class Host {
    /** The tool window whose page the chat commands are the queries of. */
    static final String CHAT_WINDOW = "huawei.codespiritToolWindow";

    private static final String[] STARTUP_POINTS = {"com.intellij.postStartupActivity", "com.intellij.startupActivity",
        "com.intellij.backgroundPostStartupActivity"};

    private final PrintStream out;
    private final PluginXml pluginXml = new PluginXml();
    private Project project;
    private long queryId;

    public Host(PrintStream out) {
        this.out = out;
        Pages.setHost((page, script) -> out.println("page <- " + script));
        Notification.setHost(this::printNotification);
        Dialogs.setHost(out::println);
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
        // The app listeners are told the frame is created with an empty argument list, even when
        // the host was started with arguments; the IDE passes its command-line arguments here.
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
        // Every registered service is created up front, application services first and then
        // project services, so a failing constructor shows up at once; the IDE creates a service
        // lazily, on the first getService call for it.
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
        // Activities of all three points run one after another on the calling thread, before any
        // command is read. In the IDE, background post-startup activities run on a pooled thread
        // after a delay instead.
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
                case "menu":
                    menu(rest.split("\\s+"));
                    return true;
                case "toolwindow":
                    toolWindow(rest);
                    return true;
                case "settings":
                    settings(rest);
                    return true;
                case "statusbar":
                    statusBar(rest.isEmpty() ? null : rest);
                    return true;
                case "notification":
                    notification(rest);
                    return true;
                case "dialog":
                    dialog(rest);
                    return true;
                case "chat":
                case "inline":
                    pageQuery(words[0], rest);
                    return true;
                case "select":
                    select(rest.split("\\s+"));
                    return true;
                case "popup":
                    choose(rest);
                    return true;
                case "gutter":
                    gutter(rest.split("\\s+", 4));
                    return true;
                case "console":
                    console(rest);
                    return true;
                case "intention":
                    intention(rest.split("\\s+"));
                    return true;
                case "commit":
                    commit(rest);
                    return true;
                case "type":
                    type(line.replaceFirst("^\\s*type ", "").split(" ", 3));
                    return true;
                case "quit":
                case "exit":
                    quit();
                    return false;
                default:
                    out.println("commands: list actions | action <id> <file> [line:col | start-end] | editor <file> | menu <file> [line:col | start-end] | "
                        + "toolwindow <id> | settings <class or id> [check box | label = value] | statusbar [item] | notification <n> <button> | "
                        + "dialog <button> | chat <json> | inline <json> | select <file> <start-end> | "
                        + "popup <item> | gutter <file> <line> [n [item]] | console <text> | console click <n> | "
                        + "intention <file> <line:col> [n] | commit <file>[,<file>] [+n] <message> | type <file> <line:col> <text> | quit");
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
                // chosen from the menu: a hidden item can't be chosen, a disabled one doesn't run
                String place = projectView ? "ProjectViewPopup" : "EditorPopup";
                result.set(!update(action, context, place).getPresentation().isVisible() ? "hidden here"
                    : ActionManager.performAction(action, context, place, null) ? "done" : "disabled here");
            } catch (RuntimeException e) {
                result.set("failed: " + describe(e));
            }
        });
        out.println("action " + args[0] + ": " + result.get());
    }

    /** "menu file [line:col | start-end]": the editor's context menu there, each item as its update() leaves it. */
    private void menu(String[] args) throws Exception {
        VirtualFile file = projectFile(args[0]);
        SwingUtilities.invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
            if (args.length > 1) {
                place(editor, args[1]);
            }
            ActionGroup group = (ActionGroup) ActionManager.getInstance().getAction("EditorPopupMenu");
            menuItems(group, update(group, MapDataContext.forEditor(project, editor), "EditorPopup"), "").forEach(out::println);
        });
    }

    /** The group's items, a sub-menu's below it; a sub-menu without a shown item shows disabled. */
    private static List<String> menuItems(ActionGroup group, AnActionEvent event, String path) {
        List<String> lines = new ArrayList<>();
        for (AnAction item : group.getChildren(event)) {
            AnActionEvent shown = update(item, event.getDataContext(), event.getPlace());
            String name = path + shown.getPresentation().getText();
            List<String> below = item instanceof ActionGroup && shown.getPresentation().isVisible()
                ? menuItems((ActionGroup) item, shown, name + " > ") : List.of();
            lines.add("menu " + name + ": " + (!shown.getPresentation().isVisible() ? "hidden"
                : shown.getPresentation().isEnabled() && (!(item instanceof ActionGroup)
                    || below.stream().anyMatch(line -> line.endsWith(": shown"))) ? "shown" : "disabled"));
            lines.addAll(below);
        }
        return lines;
    }

    /** The event of the action's update() at that place; its presentation is what a menu shows. */
    private static AnActionEvent update(AnAction action, com.intellij.openapi.actionSystem.DataContext context, String place) {
        AnActionEvent event = new AnActionEvent(null, context, place, action.getTemplatePresentation().copy(),
            ActionManager.getInstance(), 0);
        action.update(event);
        return event;
    }

    /** Prints the file's editor as it shows: its lines, the caret, and each inlay (ghost text) where it is drawn. */
    private void printEditor(String relativePath) throws Exception {
        VirtualFile file = projectFile(relativePath);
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
                String painted = com.huawei.stubs.ide.EditorImpl.lineExtensions(project, file, line);
                out.printf("%4d  %s%s%n", line + 1, text, painted.isEmpty() ? "" : "    [" + painted + "]");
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
        VirtualFile file = args.length < 3 ? null : projectFile(args[0]);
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
            JBCefBrowser page = content.getComponent() == null ? null : Pages.within(content.getComponent());
            out.println("tool window " + id + ": " + content.getDisplayName() + " ("
                + (content.getComponent() == null ? "no component" : content.getComponent().getClass().getName()) + ")"
                + (content == window.getContentManager().getSelectedContent() ? " selected" : "")
                + (page == null ? "" : ", page " + page.getCefBrowser().getURL()));
        }
        out.println("tool window " + id + " shown" + (GraphicsEnvironment.isHeadless() ? " (no display)" : ""));
    }

    /**
     * Opens a settings page; with a check box's label (its start), clicks that box and applies the page, as a user does;
     * with "label = value", types the value into the text field or chooses it in the combo box beside that label.
     */
    private void settings(String args) throws Exception {
        String classOrId = args.split("\\s+", 2)[0];
        String box = args.substring(classOrId.length()).trim();
        AtomicReference<Configurable> page = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> page.set(ShowSettingsUtil.getInstance().showSettingsDialog(project, classOrId)));
        out.println(page.get() == null ? "no settings page " + classOrId
            : "settings page " + page.get().getDisplayName() + " open, modified: " + page.get().isModified());
        if (page.get() != null && box.contains("=")) {
            set(page.get(), box.substring(0, box.indexOf('=')).trim(), box.substring(box.indexOf('=') + 1).trim());
        } else if (page.get() != null && !box.isEmpty()) {
            tick(page.get(), box);
        }
    }

    /** Sets the text field or chooses the combo box item beside the label (the field after it in the label's row). */
    private void set(Configurable page, String label, String value) throws Exception {
        List<JComponent> all = new ArrayList<>();
        components(ShowSettingsUtil.getInstance().getShownComponent(), JComponent.class, all);
        JComponent field = null;
        for (int i = 0; i < all.size() && field == null; i++) {
            JComponent at = all.get(i);
            if (at instanceof JLabel && ((JLabel) at).getText() != null && ((JLabel) at).getText().startsWith(label)) {
                field = all.subList(i + 1, all.size()).stream().filter(c -> c.getParent() == at.getParent()
                    && (c instanceof JTextComponent || c instanceof JComboBox)).findFirst().orElse(null);
            }
        }
        if (field == null) {
            out.println("no field " + label);
            return;
        }
        JComponent chosen = field;
        AtomicReference<String> result = new AtomicReference<>(value + ", applied");
        SwingUtilities.invokeAndWait(() -> {
            if (chosen instanceof JComboBox) {
                JComboBox<?> combo = (JComboBox<?>) chosen;
                List<String> items = new ArrayList<>();
                for (int i = 0; i < combo.getItemCount(); i++) {
                    items.add(String.valueOf(combo.getItemAt(i)));
                }
                if (!items.contains(value)) {
                    result.set("no item " + value + " of " + String.join(" | ", items));
                    return;
                }
                combo.setSelectedIndex(items.indexOf(value));
            } else {
                ((JTextComponent) chosen).setText(value);
            }
            try {
                page.apply();
            } catch (ConfigurationException e) {
                result.set("not applied: " + e.getMessage());
            }
        });
        out.println("settings " + label + ": " + result.get());
    }

    private void tick(Configurable page, String label) throws Exception {
        JCheckBox box = checkBox(ShowSettingsUtil.getInstance().getShownComponent(), label);
        if (box == null) {
            out.println("no check box " + label);
            return;
        }
        SwingUtilities.invokeAndWait(() -> {
            box.doClick();
            try {
                page.apply();
            } catch (ConfigurationException e) {
                out.println("not applied: " + e.getMessage());
            }
        });
        out.println("settings " + box.getText() + ": " + (box.isSelected() ? "on" : "off") + ", applied");
    }

    private static JCheckBox checkBox(Component component, String label) {
        List<JCheckBox> boxes = new ArrayList<>();
        components(component, JCheckBox.class, boxes);
        return boxes.stream().filter(box -> box.getText().startsWith(label)).findFirst().orElse(null);
    }

    /** Lists the status bar's widgets and the items of the popup each one's click opens; with an item, chooses it. */
    private void statusBar(String item) throws Exception {
        StatusBarImpl bar = (StatusBarImpl) WindowManager.getInstance().getStatusBar(project);
        SwingUtilities.invokeAndWait(bar::fill);
        // Unlike the IDE, whose status bar sits at the bottom of the project frame, the bar gets a
        // small frame of its own, and only when a display exists; without one, the widgets are
        // still filled and clicked.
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
            AtomicReference<List<javax.swing.JMenuItem>> menu = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> menu.set(clickForMenu(label -> bar.click(id, new MouseEvent(label,
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)))));
            out.println("widget " + id + " popup: " + (menu.get() == null ? "none"
                : String.join(" | ", menu.get().stream().map(javax.swing.JMenuItem::getText).toArray(String[]::new))));
            if (menu.get() != null) {
                chooseItem("status bar", menu.get(), item);
            }
        }
    }

    /**
     * Hands a JSON message to the routers of a page's browser as the page's query (window.cefQuery) would: the chat
     * tool window's page (the window is opened first if need be) or the inline chat page in an editor.
     */
    private void pageQuery(String page, String json) throws Exception {
        ToolWindow window = ToolWindowManager.getInstance(project).getToolWindow(CHAT_WINDOW);
        if ("chat".equals(page) && !window.isVisible()) {
            toolWindow(CHAT_WINDOW);
        }
        AtomicReference<JBCefBrowser> browser = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            List<Component> places = new ArrayList<>();
            if ("chat".equals(page)) {
                Arrays.stream(window.getContentManager().getContents()).forEach(c -> places.add(c.getComponent()));
            } else {
                Arrays.stream(EditorFactory.getInstance().getAllEditors()).forEach(e -> places.add(e.getContentComponent()));
            }
            places.stream().map(Pages::within).filter(b -> b != null).findFirst().ifPresent(browser::set);
        });
        if (browser.get() == null) {
            out.println("no " + page + " page open");
            return;
        }
        long id = ++queryId;
        Pages.query(browser.get(), id, json, new CefQueryCallback() {
            @Override
            public void success(String response) {
                out.println(page + " query " + id + " answered: " + response);
            }

            @Override
            public void failure(int errorCode, String errorMessage) {
                out.println(page + " query " + id + " failed: " + errorCode + " " + errorMessage);
            }
        });
    }

    /** Selects offsets start-end of the file in its editor as a mouse drag does (caret at the end); prints the popup then shown. */
    private void select(String[] args) throws Exception {
        VirtualFile file = args.length < 2 ? null : projectFile(args[0]);
        if (file == null) {
            out.println("usage: select <file> <start-end>");
            return;
        }
        PopupImpl before = PopupImpl.latest();
        SwingUtilities.invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
            String[] range = args[1].split("-");
            editor.getCaretModel().moveToOffset(Integer.parseInt(range[1]));
            editor.getSelectionModel().setSelection(Integer.parseInt(range[0]), Integer.parseInt(range[1]));
        });
        // the selection listeners wait for the selection to settle before they show a popup
        for (int i = 0; i < 40 && (PopupImpl.latest() == null || PopupImpl.latest() == before); i++) {
            Thread.sleep(50);
        }
        PopupImpl popup = PopupImpl.latest();
        out.println(popup == null || popup == before ? "selected, no popup"
            : "popup: " + String.join(" | ", items(popup).stream().map(Dialogs::text).toArray(String[]::new)));
    }

    /** Clicks the item of the popup shown whose text starts with the given one, as a mouse does. */
    private void choose(String item) throws Exception {
        PopupImpl popup = PopupImpl.latest();
        Component chosen = popup == null ? null
            : items(popup).stream().filter(c -> Dialogs.text(c).startsWith(item)).findFirst().orElse(null);
        if (chosen == null) {
            out.println("no popup item " + item);
            return;
        }
        SwingUtilities.invokeAndWait(() -> {
            MouseEvent click = new MouseEvent(chosen, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1,
                false, MouseEvent.BUTTON1);
            Arrays.stream(chosen.getMouseListeners()).forEach(l -> l.mouseClicked(click));
        });
        SwingUtilities.invokeAndWait(() -> { });
        out.println("popup item " + Dialogs.text(chosen) + " chosen");
    }

    private static List<Component> items(PopupImpl popup) {
        List<Component> items = new ArrayList<>();
        Arrays.stream(popup.getContent().getComponents()).filter(c -> !Dialogs.text(c).isEmpty()).forEach(items::add);
        return items;
    }

    private VirtualFile projectFile(String relativePath) {
        return LocalFileSystem.getInstance().findFileByPath(Paths.get(project.getBasePath()).resolve(relativePath).toString());
    }

    /**
     * "gutter file line" lists the line's markers (the line marker providers of the file's language run over each
     * element starting on it); "gutter file line n [item]" clicks marker n, prints its menu and chooses the item.
     */
    private void gutter(String[] args) throws Exception {
        VirtualFile file = projectFile(args[0]);
        AtomicReference<List<javax.swing.JMenuItem>> gutterMenu = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
            com.intellij.openapi.editor.Document document = editor.getDocument();
            PsiFile psi = PsiDocumentManager.getInstance(project).getPsiFile(document);
            int line = Integer.parseInt(args[1]) - 1;
            List<LineMarkerInfo<?>> markers = new ArrayList<>();
            String point = "com.intellij.codeInsight.lineMarkerProvider";
            List<PluginRegistry.Extension> extensions = PluginRegistry.getInstance().getExtensions(point);
            for (int i = 0; i < extensions.size(); i++) {
                if (psi.getLanguage().getID().equalsIgnoreCase(extensions.get(i).attributes.get("language"))) {
                    markers(psi, (LineMarkerProviderDescriptor) PluginRegistry.getInstance().getExtensionInstances(point).get(i),
                        document.getLineStartOffset(line), document.getLineEndOffset(line), markers);
                }
            }
            if (args.length < 3) {
                for (int i = 0; i < markers.size(); i++) {
                    out.println("marker " + (i + 1) + ": " + markers.get(i).getElement().getText());
                }
                out.println("gutter " + args[0] + ":" + args[1] + ": " + markers.size() + " markers");
                return;
            }
            @SuppressWarnings("unchecked")
            LineMarkerInfo<PsiElement> marker = (LineMarkerInfo<PsiElement>) markers.get(Integer.parseInt(args[2]) - 1);
            gutterMenu.set(clickForMenu(icon -> marker.getNavigationHandler().navigate(new MouseEvent(icon,
                MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false), marker.getElement())));
        });
        if (gutterMenu.get() != null) {
            gutterMenu.get().forEach(item -> out.println("gutter menu item " + item.getText()));
            chooseItem("gutter menu", gutterMenu.get(), args.length > 3 ? args[3] : null);
        }
    }

    /**
     * The visible items of the menu that a click (on a component shown on screen) opens; null when none opens. The
     * menu is kept instead of drawn, so that a host without a display can choose from it too. On the Swing thread.
     */
    private static List<javax.swing.JMenuItem> clickForMenu(java.util.function.Consumer<JLabel> click) {
        JLabel icon = new JLabel() {
            @Override
            public boolean isShowing() {
                return true;
            }

            @Override
            public java.awt.Point getLocationOnScreen() {
                return new java.awt.Point();
            }
        };
        javax.swing.PopupFactory previous = javax.swing.PopupFactory.getSharedInstance();
        AtomicReference<javax.swing.JPopupMenu> menu = new AtomicReference<>();
        javax.swing.PopupFactory.setSharedInstance(new javax.swing.PopupFactory() {
            @Override
            protected javax.swing.Popup getPopup(java.awt.Component owner, java.awt.Component contents, int x, int y,
                boolean heavyWeight) {
                menu.set((javax.swing.JPopupMenu) contents);
                return new javax.swing.Popup() {
                    @Override
                    public void hide() {
                    }
                };
            }
        });
        try {
            click.accept(icon);
        } finally {
            javax.swing.PopupFactory.setSharedInstance(previous);
        }
        return menu.get() == null ? null : Arrays.stream(menu.get().getComponents())
            .filter(c -> c instanceof javax.swing.JMenuItem && c.isVisible()).map(c -> (javax.swing.JMenuItem) c).toList();
    }

    /** Clicks the menu item whose text starts with the given one, as a mouse does (a dialog it opens waits for "dialog"). */
    private void chooseItem(String what, List<javax.swing.JMenuItem> items, String item) throws Exception {
        javax.swing.JMenuItem chosen = item == null ? null
            : items.stream().filter(i -> i.getText().startsWith(item)).findFirst().orElse(null);
        if (chosen != null) {
            onEdt(() -> chosen.doClick(0));
            out.println(what + " item " + chosen.getText() + ": chosen");
        } else if (item != null) {
            out.println("no " + what + " item " + item);
        }
    }

    /**
     * Runs on the Swing thread and waits until it has run or has shown a modal dialog: the dialog then waits for the
     * host's "dialog" command, the Swing thread going on dispatching meanwhile.
     */
    private static void onEdt(Runnable runnable) throws Exception {
        java.util.concurrent.CompletableFuture<Void> dialog = Dialogs.next();
        java.util.concurrent.CompletableFuture<Void> done = java.util.concurrent.CompletableFuture.runAsync(runnable,
            SwingUtilities::invokeLater);
        java.util.concurrent.CompletableFuture.anyOf(done, dialog).get();
        if (done.isCompletedExceptionally()) {
            done.get();
        }
    }

    /** "dialog button": answers the modal dialog shown with that button (the start of its text). */
    private void dialog(String button) {
        String title = Dialogs.answer(button);
        out.println(title == null ? "no dialog with a button " + button : "dialog " + title + ": " + button + " chosen");
    }

    /** A notification as shown: its number (for "notification n button"), title, content and buttons. */
    private void printNotification(Notification notification) {
        StringBuilder text = new StringBuilder("notification " + (Notification.getShown().indexOf(notification) + 1) + ": ");
        if (notification.getTitle() != null && !notification.getTitle().isEmpty()) {
            text.append(notification.getTitle()).append(": ");
        }
        text.append(notification.getContent());
        notification.getActions().forEach(action -> text.append(" [").append(action.getTemplatePresentation().getText()).append("]"));
        out.println(text);
    }

    /** "notification n button": clicks a button (the start of its text) of notification n; its action runs as from the balloon. */
    private void notification(String rest) throws Exception {
        String[] args = rest.split("\\s+", 2);
        List<Notification> shown = Notification.getShown();
        int n = Integer.parseInt(args[0]);
        Notification notification = n < 1 || n > shown.size() || shown.get(n - 1).isExpired() ? null : shown.get(n - 1);
        AnAction button = notification == null || args.length < 2 ? null : notification.getActions().stream()
            .filter(action -> action.getTemplatePresentation().getText().startsWith(args[1])).findFirst().orElse(null);
        if (button == null) {
            out.println(notification == null ? "no notification " + args[0] : "no button " + (args.length < 2 ? "" : args[1]));
            return;
        }
        MapDataContext context = new MapDataContext().put(com.intellij.openapi.actionSystem.CommonDataKeys.PROJECT, project)
            .put(Notification.KEY, notification);
        onEdt(() -> ActionManager.performAction(button, context, "Notification", null));
        out.println("notification " + n + " " + button.getTemplatePresentation().getText() + ": clicked");
    }

    private static void markers(PsiElement element, LineMarkerProviderDescriptor provider, int start, int end,
        List<LineMarkerInfo<?>> found) {
        for (PsiElement child : element.getChildren()) {
            com.intellij.openapi.util.TextRange range = child.getTextRange();
            // Only getLineMarkerInfo is asked, so markers that a provider gives through
            // collectSlowLineMarkers are not listed; the IDE's gutter pass collects both kinds.
            if (range.getStartOffset() >= start && range.getStartOffset() < end && provider.getLineMarkerInfo(child) != null) {
                found.add(provider.getLineMarkerInfo(child));
            }
            if (range.getEndOffset() > start && range.getStartOffset() < end) {
                markers(child, provider, start, end, found);
            }
        }
    }

    /** The run console: text printed to it goes through the registered exception filters. */
    private Editor console;

    /**
     * "console text" prints the text (\n and \t as escapes) to the run console, runs the exception filters over each
     * exception line and draws the inlays they give; "console click n" clicks the console's inlay n.
     */
    private void console(String rest) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            if (console == null) {
                console = com.intellij.openapi.editor.EditorFactory.getInstance()
                    .createEditor(new com.intellij.openapi.editor.Document(""), project);
            }
            com.intellij.openapi.editor.Document document = console.getDocument();
            if (rest.startsWith("click ")) {
                com.intellij.openapi.editor.Inlay<?> inlay = console.getInlayModel()
                    .getInlineElementsInRange(0, document.getTextLength()).get(Integer.parseInt(rest.substring(6).trim()) - 1);
                ((InputHandler) inlay.getRenderer()).mouseClicked(new MouseEvent(new JLabel(), MouseEvent.MOUSE_CLICKED,
                    System.currentTimeMillis(), 0, 1, 1, 1, false), new java.awt.Point(1, 1));
                out.println("console inlay " + describe(inlay) + ": clicked");
                return;
            }
            int first = document.getLineCount() - 1;
            document.insertString(document.getTextLength(), rest.replace("\\n", "\n").replace("\\t", "\t"));
            for (int line = Math.max(first, 0); line < document.getLineCount(); line++) {
                int end = document.getLineEndOffset(line);
                String text = document.getText(new com.intellij.openapi.util.TextRange(document.getLineStartOffset(line), end));
                ExceptionInfo info = ExceptionInfo.parseMessage(text, end);
                List<PsiClass> classes = info == null ? List.of() : exceptionClasses(info.getExceptionClassName());
                for (Object filter : classes.isEmpty() ? List.of()
                    : PluginRegistry.getInstance().getExtensionInstances("com.intellij.jvm.exceptionFilter")) {
                    Filter.ResultItem item = ((JvmExceptionOccurrenceFilter) filter).applyFilter(info.getExceptionClassName(),
                        classes, info.getClassNameOffset());
                    if (item instanceof InlayProvider) {
                        com.intellij.openapi.editor.Inlay<?> inlay = console.getInlayModel().addInlineElement(
                            item.getHighlightStartOffset(), true, ((InlayProvider) item).createInlayRenderer(console));
                        out.println("console line " + (line + 1) + ": " + describe(inlay));
                    }
                }
            }
        });
    }

    /** The IDE's PSI of an exception class of the JDK or of the project's Java files (none when neither has it). */
    private List<PsiClass> exceptionClasses(String name) {
        try {
            Class.forName(name, false, ClassLoader.getPlatformClassLoader());
        } catch (ClassNotFoundException e) {
            // the project's class: its file (named after the top-level class, in its package's folder) and the class in it
            String topLevel = name.split("\\$")[0];
            List<PsiClass> found = new ArrayList<>();
            for (VirtualFile file : com.intellij.psi.search.FilenameIndex.getVirtualFilesByName(
                topLevel.substring(topLevel.lastIndexOf('.') + 1) + ".java", com.intellij.psi.search.GlobalSearchScope.projectScope(project))) {
                if (file.getPath().replace('/', '.').endsWith(topLevel + ".java")) {
                    com.intellij.psi.util.PsiTreeUtil.findChildrenOfType(com.intellij.psi.PsiManager.getInstance(project).findFile(file),
                        PsiClass.class).stream().filter(c -> name.substring(Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1)
                            .equals(c.getName())).findFirst().ifPresent(found::add);
                }
            }
            return found;
        }
        // A JDK exception class gets a proxy PsiClass that answers only getProject,
        // getQualifiedName, getName, hashCode and equals, and returns null for every other method.
        // The IDE would hand the filters the class's real PSI from the JDK.
        return List.of((PsiClass) Proxy.newProxyInstance(PsiClass.class.getClassLoader(), new Class<?>[] {PsiClass.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "getProject" -> project;
                case "getQualifiedName" -> name;
                case "getName" -> name.substring(name.lastIndexOf('.') + 1);
                case "hashCode" -> System.identityHashCode(proxy);
                case "equals" -> proxy == args[0];
                default -> null;
            }));
    }

    /** "intention file line:col" lists the intentions offered at that caret (Alt+Enter); "... n" runs the n-th. */
    private void intention(String[] args) throws Exception {
        VirtualFile file = projectFile(args[0]);
        SwingUtilities.invokeAndWait(() -> {
            Editor editor = FileEditorManager.getInstance(project).openTextEditor(new OpenFileDescriptor(project, file), true);
            place(editor, args[1]);
            PsiFile psi = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            List<BaseIntentionAction> offered = new ArrayList<>();
            for (Object intention : PluginRegistry.getInstance().getExtensionInstances("com.intellij.intentionAction")) {
                if (((BaseIntentionAction) intention).isAvailable(project, editor, psi)) {
                    offered.add((BaseIntentionAction) intention);
                }
            }
            if (args.length > 2) {
                offered.get(Integer.parseInt(args[2]) - 1).invoke(project, editor, psi);
                out.println("intention " + args[2] + ": done");
                return;
            }
            for (int i = 0; i < offered.size(); i++) {
                out.println("intention " + (i + 1) + ": " + offered.get(i).getText());
            }
            out.println("intentions at " + args[0] + ":" + args[1] + ": " + offered.size());
        });
    }

    /**
     * "commit files [+n] message": the commit dialog over the files (comma separated): prints the before-commit options
     * of the check-in handlers (+n ticks option n), runs the handlers and, unless one cancels, commits with git once
     * the background tasks they started have ended.
     */
    private void commit(String rest) throws Exception {
        String[] words = rest.split("\\s+", 2);
        List<VirtualFile> files = new ArrayList<>();
        for (String name : words[0].split(",")) {
            files.add(projectFile(name));
        }
        String message = words.length > 1 ? words[1] : "";
        java.util.Set<Integer> ticked = new java.util.HashSet<>();
        while (message.startsWith("+")) {
            String[] option = message.substring(1).split("\\s+", 2);
            ticked.add(Integer.parseInt(option[0]));
            message = option.length > 1 ? option[1] : "";
        }
        CheckinProjectPanel panel = new CheckinProjectPanel() {
            @Override
            public Project getProject() {
                return project;
            }

            @Override
            public java.util.Collection<VirtualFile> getVirtualFiles() {
                return files;
            }
        };
        int tasks = Task.RUNNING.get();
        AtomicReference<String> cancelled = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            List<CheckinHandler> handlers = new ArrayList<>();
            List<javax.swing.JCheckBox> options = new ArrayList<>();
            for (CheckinHandlerFactory factory : com.intellij.openapi.extensions.ExtensionPointName
                .<CheckinHandlerFactory>create("com.intellij.checkinHandlerFactory").getExtensionList()) {
                CheckinHandler handler = factory.createHandler(panel, new com.intellij.openapi.vcs.changes.CommitContext());
                handlers.add(handler);
                RefreshableOnComponent before = handler.getBeforeCheckinConfigurationPanel();
                if (before != null) {
                    components(before.getComponent(), JCheckBox.class, options);
                    options.forEach(box -> box.setSelected(box.isSelected() || ticked.contains(options.indexOf(box) + 1)));
                    before.saveState();
                }
            }
            for (int i = 0; i < options.size(); i++) {
                out.println("commit option " + (i + 1) + ": " + options.get(i).getText() + (options.get(i).isSelected() ? " [x]" : " [ ]"));
            }
            for (CheckinHandler handler : handlers) {
                // Each handler's beforeCheckin gets null for both the executor and the additional
                // data, which the IDE's commit flow fills in. The first handler that does not
                // answer COMMIT cancels the commit, and the handlers after it are still called.
                if (cancelled.get() == null && handler.beforeCheckin(null, null) != CheckinHandler.ReturnResult.COMMIT) {
                    cancelled.set(handler.getClass().getName());
                }
            }
        });
        if (cancelled.get() != null) {
            out.println("commit: cancelled by " + cancelled.get());
            return;
        }
        for (long end = System.currentTimeMillis() + 60_000; Task.RUNNING.get() > tasks && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
        List<String> add = new ArrayList<>(List.of("add", "--"));
        files.forEach(file -> add.add(file.getPath()));
        // The files are staged and committed by running git directly in the project folder, not
        // through the IDE's version control layer. The output of the add step is not checked; only
        // the commit's exit code decides "done".
        GitRunner.run(project.getBasePath(), add);
        GitRunner.Result result = GitRunner.run(project.getBasePath(), "commit", "-q", "-m", message);
        out.println("commit: " + (result.exitCode == 0 ? "done" : "failed " + result.stderr.trim()));
    }

    /** The components of that type within the component, in the order of the layout. */
    private static <T> void components(Component component, Class<T> type, List<T> found) {
        if (type.isInstance(component)) {
            found.add(type.cast(component));
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                components(child, type, found);
            }
        }
    }

    private void quit() {
        ApplicationManager.getApplication().getMessageBus().syncPublisher(AppLifecycleListener.TOPIC).appClosing();
        ApplicationManager.getApplication().invokeAndWait(() -> com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().saveAllDocuments());
        if (project != null) {
            ProjectManager.getInstance().closeProject(project);
        }
        ((com.huawei.stubs.ide.ApplicationImpl) ApplicationManager.getApplication()).saveStates();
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
