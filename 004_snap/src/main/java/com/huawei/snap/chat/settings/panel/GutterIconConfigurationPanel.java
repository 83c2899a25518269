/*
 * Shows a checkbox tree that switches individual gutter-icon actions on or off, keeping each
 * choice as the text "true" or "false" in application-level properties, one key per action. The
 * constructor seeds unset keys with a build-dependent default and builds the tree. reset copies
 * stored values into the nodes, and isModified compares nodes with stored values. apply writes all
 * five keys back and restarts code analysis in every open project. The tree lives in a static
 * field, so getComponent, reset and getRoot act on whichever instance was constructed last.
 */
package com.huawei.snap.chat.settings.panel;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.action.DebugCodeAction;
import com.intellij.codeInsight.daemon.DaemonCodeAnalyzer;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckedTreeNode;

import java.util.Objects;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

/**
 * gutter icon setting panel
 *
 */
public class GutterIconConfigurationPanel {

    /**
     * Shared by all instances; each constructor replaces it.
     */
    private static CheckboxTree tree;

    private final GutterIconCheckTreeNode codeExplain;

    private final GutterIconCheckTreeNode codeComment;

    private final GutterIconCheckTreeNode codeDebug;

    private final GutterIconCheckTreeNode utGeneration;

    private final GutterIconCheckTreeNode codeOptimize;

    public GutterIconConfigurationPanel() {
        // The root carries the section description and parents the action nodes.
        GutterIconCheckTreeNode root = new GutterIconCheckTreeNode(I18nBundle.message("gutter.icon.enable.description"));
        codeExplain = new GutterIconCheckTreeNode(I18nBundle.message("explain.code.action.text"));
        codeComment = new GutterIconCheckTreeNode(I18nBundle.message("add.comment.action.text"));
        codeDebug = new GutterIconCheckTreeNode(I18nBundle.message("debug.code.action.text"));
        utGeneration = new GutterIconCheckTreeNode(I18nBundle.message("generate.ut.action.text"));
        codeOptimize = new GutterIconCheckTreeNode(I18nBundle.message("optimize.code.action.text"));
        root.add(codeExplain);
        root.add(codeComment);
        root.add(utGeneration);
        root.add(codeOptimize);
        // The debug node joins the tree only when DebugCodeAction supports it, though its key is
        // still seeded, compared and saved like the others.
        if (DebugCodeAction.isSupport()) {
            root.add(codeDebug);
        }
        // Picks the default for keys that have never been stored; existing values are left alone.
        if (VersionUtil.defaultEnableGutter()) {
            initGutterIconSettings(CommonSwitchEnum.enable.value);
        } else {
            initGutterIconSettings(CommonSwitchEnum.disable.value);
        }
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree = new CheckboxTree();
        // Draws each checked node's String user object as its label; values that are not
        // CheckedTreeNode are left unrendered.
        tree.setCellRenderer(new CheckboxTree.CheckboxTreeCellRenderer() {
            @Override
            public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                if (!(value instanceof CheckedTreeNode)) {
                    return;
                }
                CheckedTreeNode node = (CheckedTreeNode) value;
                Object userObject = node.getUserObject();
                if (userObject instanceof String) {
                    String text = (String) userObject;
                    // 添加节点的显示文本
                    getTextRenderer().append(text);
                }
            }
        });
        tree.setModel(treeModel);
        // The root row is shown, but without an expand handle.
        tree.setRootVisible(true);
        tree.setShowsRootHandles(false);
    }

    /**
     * Walks the five keys in a fixed order and returns true at the first stored value that differs
     * from its node's checkbox text. A key with no stored value is skipped, so it never counts as
     * a change. For example, a stored codeComment of "true" with its node unchecked gives "false"
     * against "true" and returns true.
     */
    private boolean checkModified() {
        String value = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain");
        if (value != null && !Objects.equals(value, Boolean.toString(codeExplain.isChecked()))) {
            return true;
        }
        value = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment");
        if (value != null && !Objects.equals(value, Boolean.toString(codeComment.isChecked()))) {
            return true;
        }
        value = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug");
        if (value != null && !Objects.equals(value, Boolean.toString(codeDebug.isChecked()))) {
            return true;
        }
        value = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration");
        if (value != null && !Objects.equals(value, Boolean.toString(utGeneration.isChecked()))) {
            return true;
        }
        value = PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize");
        if (value != null && !Objects.equals(value, Boolean.toString(codeOptimize.isChecked()))) {
            return true;
        }
        return false;
    }

    /**
     * Returns the static tree, which may belong to a later instance.
     */
    public JComponent getComponent() {
        return tree;
    }

    /**
     * Delegates to checkModified; nothing is cached between calls.
     */
    public boolean isModified() {
        return checkModified();
    }

    /**
     * Restarting the daemon analyzer re-runs highlighting in each open project, so gutter icons
     * reflect the new switches without reopening files.
     */
    public void apply() {
        saveGutterIconSettings();
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        for (Project project : openProjects) {
            DaemonCodeAnalyzer.getInstance(project).restart();
        }
    }

    /**
     * Writes the given value only to keys that are still null, so calling it again never
     * overwrites a saved choice. For example, with the enable value and only codeExplain already
     * stored, the other four keys receive the enable value.
     */
    public static void initGutterIconSettings(String isChecked) {
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain") == null) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment") == null) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug") == null) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration") == null) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration", isChecked);
        }
        if (PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize") == null) {
            PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize", isChecked);
        }
    }

    /**
     * Writes every node's state unconditionally, including codeDebug when its node is absent from
     * the tree.
     */
    private void saveGutterIconSettings() {
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain", Boolean.toString(codeExplain.isChecked()));
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment", Boolean.toString(codeComment.isChecked()));
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug", Boolean.toString(codeDebug.isChecked()));
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration", Boolean.toString(utGeneration.isChecked()));
        PropertiesComponent.getInstance().setValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize", Boolean.toString(codeOptimize.isChecked()));
    }

    public void reset() {
        // Boolean.parseBoolean treats null and any text other than a case-insensitive "true" as
        // false, so a seeded default that is not that text leaves the node unchecked.
        codeExplain.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeExplain")));
        codeComment.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeComment")));
        codeDebug.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeDebug")));
        utGeneration.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.UTGeneration")));
        codeOptimize.setChecked(Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.GeneralSettingPanel.codeOptimize")));
        // Refreshes the tree so the new checkbox states are repainted.
        tree.updateUI();
    }

    public GutterIconCheckTreeNode getRoot() {
        // The cast holds because the constructor installs a GutterIconCheckTreeNode as the model
        // root.
        return (GutterIconCheckTreeNode) tree.getModel().getRoot();
    }
}
