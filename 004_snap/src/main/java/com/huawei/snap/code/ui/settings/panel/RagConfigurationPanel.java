/*
 * Shows a checkbox tree of retrieval options for code generation and stores each option as an
 * enable/disable string in the application-level PropertiesComponent. The constructor adds the
 * project-retrieval node to a hidden root, and adds the open-source node only when the bundle
 * value parses as true. isModified and apply skip the open-source node when it has no parent.
 * reset loads the stored values into the nodes and notifies listeners with the root, the same
 * callback the tree's checkbox listener makes when a user clicks. A static flag, set from outside,
 * is kept apart from the tree and read through isRagSettingEnable.
 */
package com.huawei.snap.code.ui.settings.panel;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.snap.code.ui.settings.RagCheckTreeNode;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.TreeNodeStateChangeCallback;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;

import org.jetbrains.annotations.NotNull;

/**
 * 代码补全的检索 (RAG) 设置：工程内检索、开源检索两个勾选节点，分别保存到
 * {@link SettingsPanel#LOCAL_PROJECT_RETRIEVAL} 和 {@link SettingsPanel#OPEN_SOURCE_RETRIEVAL}（enable / disable）。
 * 开源检索节点仅在版本配置 settings.code.generation.retrievalInOpenSource 为 true 时出现。
 */
public class RagConfigurationPanel {
    /**
     * 服务端下发的特性开关：HC 版本中是否显示检索设置
     */
    private static volatile boolean ragSettingEnable = false;

    /**
     * The root is hidden by setRootVisible(false), so only its children appear as rows.
     */
    private final RagCheckTreeNode root = new RagCheckTreeNode(I18nBundle.message("code.generation.enablePromptLabel"));

    private final RagCheckTreeNode projectNode =
        new RagCheckTreeNode(I18nBundle.message("code.generation.retrievalInProject"));

    private final RagCheckTreeNode openSourceNode =
        new RagCheckTreeNode(I18nBundle.message("code.generation.retrievalInOpenSource"));

    private final CheckboxTree tree = new CheckboxTree();

    /**
     * CopyOnWriteArrayList lets a listener be added while a notification is iterating the list.
     */
    private final List<TreeNodeStateChangeCallback> listeners = new CopyOnWriteArrayList<>();

    public RagConfigurationPanel() {
        root.add(projectNode);
        // Boolean.parseBoolean gives false for anything but "true" (any case), so a missing or
        // other value leaves the open-source option out of the tree.
        if (Boolean.parseBoolean(CommonBundle.message("settings.code.generation.retrievalInOpenSource"))) {
            root.add(openSourceNode);
        }
        tree.setModel(new DefaultTreeModel(root));
        tree.setRootVisible(false);
        tree.setCellRenderer(new CheckboxTree.CheckboxTreeCellRenderer() {
            @Override
            public void customizeRenderer(JTree jTree, Object value, boolean selected, boolean expanded,
                boolean leaf, int row, boolean hasFocus) {
                // Draws only the node's user object, its label, as text; CheckboxTree draws the
                // checkbox itself.
                getTextRenderer().append(String.valueOf(((CheckedTreeNode) value).getUserObject()));
            }
        });
        tree.addCheckboxTreeListener(new CheckboxTreeListener() {
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                // The root, not the changed node, is passed, so each callback reads the state of
                // the whole tree.
                listeners.forEach(listener -> listener.execute(root));
            }
        });
    }

    public static boolean isRagSettingEnable() {
        return ragSettingEnable;
    }

    public static void setRagSettingEnable(boolean enable) {
        ragSettingEnable = enable;
    }

    public JComponent getComponent() {
        return tree;
    }

    public RagCheckTreeNode getRoot() {
        return root;
    }

    /**
     * 节点勾选变化时回调，参数为根节点
     *
     * @param callback 回调
     */
    public void addNodeStateChangedListener(TreeNodeStateChangeCallback callback) {
        listeners.add(callback);
    }

    public boolean isModified() {
        // The open-source node counts only while it is attached. A key never stored reads as
        // unchecked, so an unchecked box on a fresh setup reports no change.
        return projectNode.isChecked() != isEnabled(SettingsPanel.LOCAL_PROJECT_RETRIEVAL)
            || (openSourceNode.getParent() != null
            && openSourceNode.isChecked() != isEnabled(SettingsPanel.OPEN_SOURCE_RETRIEVAL));
    }

    public void apply() {
        store(SettingsPanel.LOCAL_PROJECT_RETRIEVAL, projectNode.isChecked());
        if (openSourceNode.getParent() != null) {
            store(SettingsPanel.OPEN_SOURCE_RETRIEVAL, openSourceNode.isChecked());
        }
    }

    public void reset() {
        projectNode.setChecked(isEnabled(SettingsPanel.LOCAL_PROJECT_RETRIEVAL));
        // The open-source node is set even when detached; while it is detached this has no visible
        // effect.
        openSourceNode.setChecked(isEnabled(SettingsPanel.OPEN_SOURCE_RETRIEVAL));
        listeners.forEach(listener -> listener.execute(root));
        // Repaint so the checkboxes show values set directly on the nodes rather than through user
        // clicks.
        tree.repaint();
    }

    private static boolean isEnabled(String key) {
        // Only the exact enable value counts as enabled; null (never stored) or any other string
        // gives false.
        return CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(key));
    }

    private static void store(String key, boolean checked) {
        // Writes one of the two switch values, so isEnabled reads the choice back exactly.
        PropertiesComponent.getInstance().setValue(key,
            checked ? CommonSwitchEnum.enable.value : CommonSwitchEnum.disable.value);
    }
}
