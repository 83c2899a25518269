package com.huawei.snap.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.chat.statusbar.StatusWidget;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat start-up hears the toolkit login (the status bar widget shows it); the status bar
 * widget's popup items; each settings page opens unmodified, a changed switch makes it modified, apply keeps it
 * for the next opening of the page; a combo box is set by its label.
 */
public class StartupStatusBarSettingsTest {
    @Test
    void startupStatusBarAndSettingsPages(@TempDir Path projectDir) throws Exception {
        Files.writeString(projectDir.resolve("Main.java"), "public class Main {\n}\n");
        // a Java unit-test extension of the shipped descriptor is installed
        PluginManagerCore.addPlugin((IdeaPluginDescriptor) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {IdeaPluginDescriptor.class}, (proxy, method, args) -> "getPluginId".equals(method.getName())
                ? PluginId.getId("com.huawei.snap.ut.java") : "isEnabled".equals(method.getName()) ? (Object) true
                : method.getReturnType() == String.class ? "com.huawei.snap.ut.java" : null));
        try (ChatTestHost chat = ChatTestHost.start(projectDir, "--policy-open", "edit_suggestion").login()) {
            assertEquals("true false", chat.runInPlugin(Extensions.class));
            // the page loads (release notes go to internal builds, with a policy bundle), then the disclaimer is agreed
            System.setProperty("codeelf.release.type", "internal");
            int loaded = chat.execute("chat {\"type\":\"webLoadComplete\"}");
            assertNotNull(chat.await(loaded, "page <- ", 10_000, "\"returnReleaseNotes\",\"value\":{\"description\":\"Version 1.0.0"),
                chat.output());
            System.clearProperty("codeelf.release.type");
            chat.execute("chat {\"type\":\"agreeDisclaimer\"}");
            assertEquals("true false", chat.runInPlugin(TipsLabels.class));
            chat.execute("statusbar");
            assertEquals("LOGIN", chat.runInPlugin(WidgetStatus.class), chat.output());

            // the popup's items; Keymap shows its message box, which waits for the answer
            int before = chat.execute("statusbar Keymap");
            assertNotNull(chat.await(before, "widget ", 5_000, "popup: Feedback | ", " | Keymap | Settings"), chat.output());
            assertNotNull(chat.await(before, "dialog Keymap: codespirit.cyclePrevInlays", 5_000), chat.output());
            before = chat.execute("dialog OK");
            assertNotNull(chat.await(before, "dialog Keymap: OK chosen", 5_000), chat.output());

            before = chat.execute("settings CodeElf.Chat");
            assertNotNull(chat.await(before, "settings page ", 5_000, "open, modified: false"), chat.output());
            // the unit-test page sits in the settings tree through its provider, like the other pages
            before = chat.execute("settings CodeElf.UT");
            assertNotNull(chat.await(before, "settings page ", 5_000, "open, modified: false"), chat.output());
            // a combo box chosen by its label: the log level, which the page is told
            before = chat.execute("settings CodeElf.Plugin Log level = DEBUG");
            assertNotNull(chat.awaitPage(before, "\"returnLoggerStatus\"", "\"value\":\"true\""), chat.output().substring(before));
            assertEquals("CodeElf.Chat CodeElf.Plugin CodeElf.CodeGeneration CodeElf.UT: true true true true",
                chat.runInPlugin(SettingsPages.class));
            // Reset takes back unsaved changes of the auto-fix and newline-trigger boxes, with what follows the trigger
            assertEquals("modified: false, enter-block box follows the trigger: true", chat.runInPlugin(ResetPage.class));
        }
    }

    private static Project project() {
        return ProjectManager.getInstance().getOpenProjects()[0];
    }

    /** Runs inside the plug-in's class loader. */
    public static class WidgetStatus implements Callable<String> {
        @Override
        public String call() throws Exception {
            long end = System.currentTimeMillis() + 10_000;
            String status = "";
            while (System.currentTimeMillis() < end) {
                SwingUtilities.invokeAndWait(() -> { });
                StatusWidget widget = LoginStatusChangedHandler.getWidget(project()).orElseThrow();
                status = String.valueOf(widget.getPluginStatus(""));
                if ("LOGIN".equals(status)) {
                    break;
                }
                Thread.sleep(100);
            }
            return status;
        }
    }

    /** Runs inside the plug-in's class loader: the unit-test extensions registered at start-up (java, cpp). */
    public static class Extensions implements Callable<String> {
        @Override
        public String call() {
            return UTContextAnalyzerImpl.isInstalledExtension("java") + " "
                + UTContextAnalyzerImpl.isInstalledExtension("cpp");
        }
    }

    /** Runs inside the plug-in's class loader: the two tips switches set by their labels (empty-line ticked, shortcut unticked). */
    public static class TipsLabels implements Callable<String> {
        @Override
        public String call() throws Exception {
            AtomicReference<String> result = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                Configurable page = ShowSettingsUtil.getInstance().showSettingsDialog(project(), "CodeElf.CodeGeneration");
                JComponent component = page.createComponent();
                page.reset();
                SettingsPages.checkBox(component, "Hide empty-line tips").setSelected(true);
                SettingsPages.checkBox(component, "Hide shortcut tips").setSelected(false);
                try {
                    page.apply();
                } catch (ConfigurationException e) {
                    result.set(e.toString());
                    return;
                }
                result.set(PropertiesComponent.getInstance().getValue(SettingsPanel.CODE_GEN_SHORTCUTS) + " "
                    + PropertiesComponent.getInstance().getValue(SettingsPanel.CODE_GEN_TOOLBAR));
            });
            return result.get();
        }
    }

    /** Runs inside the plug-in's class loader: the code-generation page's auto-fix and newline-trigger boxes clicked, then Reset. */
    public static class ResetPage implements Callable<String> {
        @Override
        public String call() throws Exception {
            AtomicReference<String> result = new AtomicReference<>();
            SwingUtilities.invokeAndWait(() -> {
                Configurable page = ShowSettingsUtil.getInstance().showSettingsDialog(project(), "CodeElf.CodeGeneration");
                JComponent component = page.createComponent();
                page.reset();
                SettingsPages.checkBox(component, I18nBundle.message("code.generation.useCodeFixTextLabel")).doClick(0);
                JCheckBox trigger = SettingsPages.checkBox(component, I18nBundle.message("code.generation.enter.trigger"));
                trigger.doClick(0);
                page.reset();
                JCheckBox block = SettingsPages.checkBox(component, I18nBundle.message("code.generation.enter.block.trigger"));
                result.set("modified: " + page.isModified() + ", enter-block box follows the trigger: "
                    + (trigger.isSelected() == block.isEnabled()));
                page.disposeUIResources();
            });
            return result.get();
        }
    }

    /** Runs inside the plug-in's class loader: each page opened twice, the first time a switch changed and applied. */
    public static class SettingsPages implements Callable<String> {
        @Override
        public String call() throws Exception {
            StringBuilder result = new StringBuilder();
            StringBuilder kept = new StringBuilder();
            for (String id : new String[] {"CodeElf.Chat", "CodeElf.Plugin", "CodeElf.CodeGeneration", "CodeElf.UT"}) {
                Supplier<Configurable> open = () -> ShowSettingsUtil.getInstance().showSettingsDialog(project(), id);
                AtomicReference<String> page = new AtomicReference<>();
                SwingUtilities.invokeAndWait(() -> page.set(changeAndReopen(open)));
                result.append(result.length() == 0 ? "" : " ").append(id);
                kept.append(" ").append(page.get());
            }
            return result + ":" + kept;
        }

        private static String changeAndReopen(Supplier<Configurable> open) {
            try {
                Configurable first = open.get();
                JComponent component = first.createComponent();
                first.reset();
                if (first.isModified()) {
                    return "modified right after open";
                }
                JCheckBox box = firstCheckBox(component);
                boolean changed = !box.isSelected();
                box.doClick(0);
                if (!first.isModified()) {
                    return "not modified after a change";
                }
                first.apply();
                first.disposeUIResources();
                Configurable second = open.get();
                JComponent again = second.createComponent();
                second.reset();
                boolean ok = firstCheckBox(again).isSelected() == changed && !second.isModified();
                second.disposeUIResources();
                return String.valueOf(ok);
            } catch (Exception e) {
                return e.toString();
            }
        }

        private static JCheckBox firstCheckBox(Component component) {
            return checkBox(component, null);
        }

        /** The first enabled check box, or the one with this text. */
        private static JCheckBox checkBox(Component component, String text) {
            if (component instanceof JCheckBox && (text == null ? component.isEnabled()
                : text.equals(((JCheckBox) component).getText()))) {
                return (JCheckBox) component;
            }
            if (component instanceof Container) {
                for (Component child : ((Container) component).getComponents()) {
                    JCheckBox box = checkBox(child, text);
                    if (box != null) {
                        return box;
                    }
                }
            }
            return null;
        }
    }
}
