/*
 * Builds a checkbox tree of languages under one "all" root, loaded from the IDE property store,
 * and keeps the user's edits in a working copy until they are saved or discarded. tmpLanguages is
 * the working copy that the checkbox listener changes, localLanguages is the stored baseline, and
 * isModified reports edits against it. The settings page calls isModified, then apply to persist
 * the working copy or reset to restore the baseline, while updateTreeNode reloads everything from
 * the store. Subclasses choose the store key and the remote language list.
 */
package com.huawei.snap.code.ui.settings.tree;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.language.LanguageInfo;
import com.huawei.codeelf.common.model.language.PolicyBundleResponse;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.ui.CheckboxTree;
import com.intellij.ui.CheckboxTreeListener;
import com.intellij.ui.CheckedTreeNode;
import com.intellij.ui.ColoredTreeCellRenderer;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.tree.TreeUtil;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 *  语言配置树形结构面板
 */
public class LanguageCheckTree {
    /**
     * Fastjson type token for parsing stored JSON into a map from language key to LanguageInfo;
     * the anonymous subclass keeps the generic arguments at runtime.
     */
    public final static TypeReference<Map<String, LanguageInfo>> LANGUAGES_STORE_TYPE = new TypeReference<Map<String, LanguageInfo>>() {
    };
    public final static TypeReference<Map<String, Set<String>>> LANGUAGE_EXTENSION_TYPE = new TypeReference<Map<String, Set<String>>>() {
    };

    private final JBScrollPane LANGUAGE_PANE = new JBScrollPane();

    private CheckboxTree tree;

    /**
     * Looked up by the node title in lower case, so a node titled "Java" uses the entry under
     * "java"; it holds its own LanguageInfo objects, separate from localLanguages.
     */
    Map<String, LanguageInfo> tmpLanguages; //临时变量，操作面板时更新

    /**
     * Baseline for deciding whether a checkbox change counts as a modification.
     */
    Map<String, LanguageInfo> localLanguages; // 本地已经保存的数据

    boolean isModified = false;

    /**
     * The tree is built here, and building it calls getStoreKey, so an override runs before the
     * subclass's own fields are set and must not depend on them.
     */
    public LanguageCheckTree() {
        this.initLanguageTreeNodes();
        this.LANGUAGE_PANE.setViewportView(this.tree);
        this.LANGUAGE_PANE.setPreferredSize(new Dimension(200, 100));
    }

    public JBScrollPane getScrollPane() {
        return this.LANGUAGE_PANE;
    }

    public String getStoreKey() {
        return "";
    }

    public List<LanguageInfo> getRemoteSettings(@NotNull PolicyBundleResponse policyBundleResponse) {
        return new ArrayList<>();
    }

    /**
     * 返回表单是否修改的标志
     */
    public boolean isModified() {
        return this.isModified;
    }

    /**
     * 表单点击应用后，将语言配置保存到本地
     */
    public void apply() {
        // Round-tripping through JSON gives localLanguages separate LanguageInfo objects, so later
        // checkbox edits to tmpLanguages cannot alter the saved baseline.
        localLanguages = JSONObject.parseObject(JSONObject.toJSONString(tmpLanguages), LANGUAGES_STORE_TYPE,
                new Feature[0]);
        // Persists the working copy under the subclass key, which loadLocalNodeToRoot reads back
        // through SettingsUtil.
        PropertiesComponent.getInstance().setValue(getStoreKey(), JSONObject.toJSONString(tmpLanguages));
        this.isModified = false;
    }

    /**
     * 表单重置时，从本地已保存的配置中重新获取
     */
    public void reset() {
        // Replaces the working copy with a fresh copy of the baseline, then sets each enabled
        // child's checkbox to its stored open state; disabled children and children without a
        // matching entry keep their current state.
        tmpLanguages = JSONObject.parseObject(JSONObject.toJSONString(localLanguages), LANGUAGES_STORE_TYPE,
                new Feature[0]);
        LanguageCheckNode root = (LanguageCheckNode) tree.getModel().getRoot();
        for (int i = 0; i < root.getChildCount(); i++) {
            LanguageCheckNode child = (LanguageCheckNode) root.getChildAt(i);
            LanguageInfo language = findLanguageInfoByNode(child);
            if (ObjectUtils.isNotEmpty(language) && child.isEnabled()) {
                child.setChecked(language.isOpen());
            }
        }
        this.isModified = false;
        // Makes the tree redraw the checkboxes changed directly on the nodes above.
        tree.updateUI();
    }

    /**
     * 重新加载本地配置并更新树结构
     */
    public void updateTreeNode() {
        // Reuses the existing root but installs a new model so the tree shows the rebuilt
        // children; the root's checked state is only changed when the store is empty.
        LanguageCheckNode root = (LanguageCheckNode) tree.getModel().getRoot();
        root.removeAllChildren();
        this.loadLocalNodeToRoot(root);
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
        tree.setRootVisible(true);
        TreeUtil.expandAll(tree);
    }

    /**
     * 搜索节点，自动定位到树上相关节点上，并且高亮显示
     */
    public void showSearchNode(String search) {
        // The renderer highlights the search in every visible node, while the loop below selects
        // only the first matching child.
        LanguageTreeCellRender render = (LanguageTreeCellRender) tree.getCellRenderer();
        render.setSearchText(search);
        LanguageCheckNode root = (LanguageCheckNode) tree.getModel().getRoot();
        TreeUtil.expandAll(tree);
        // An empty or null search also clears highlighting, since the renderer then draws plain
        // text; the view returns to the root with no selection.
        if (StringUtils.isEmpty(search)) {
            tree.scrollPathToVisible(new TreePath(root));
            tree.clearSelection();
            return;
        }
        // Case-insensitive substring test on the title, e.g. "py" selects "Python"; children are
        // tried in tree order and nothing is selected when none match.
        String lowerSearch = search.toLowerCase(Locale.ROOT);
        for (int i = 0; i < root.getChildCount(); i++) {
            LanguageCheckNode child = (LanguageCheckNode) root.getChildAt(i);
            if (child.getTitle().toLowerCase(Locale.ROOT).contains(lowerSearch)) {
                this.scrollToNode(child);
                return;
            }
        }
    }

    /**
     * 展示并选中指定节点
     */
    private void scrollToNode(LanguageCheckNode node) {
        TreePath path = new TreePath(node.getPath());
        tree.scrollPathToVisible(path);
        tree.setSelectionPath(path);
    }

    /**
     * 构造树型 Node 结构
     */
    private void initLanguageTreeNodes() {
        LanguageCheckNode root = new LanguageCheckNode(I18nBundle.message("settings.language.all", new Object[0]), true);
        this.loadLocalNodeToRoot(root);
        this.initTree(root);
    }

    private void loadLocalNodeToRoot(LanguageCheckNode root) {
        // When settings are stored, the root is enabled, tmpLanguages gets an independent copy and
        // each stored language becomes one child in the map's iteration order.
        localLanguages = SettingsUtil.getLocalLanguage(this.getStoreKey());
        if (ObjectUtils.isNotEmpty(localLanguages)) {
            root.setEnabled(true);
            tmpLanguages = JSONObject.parseObject(JSONObject.toJSONString(localLanguages), LANGUAGES_STORE_TYPE,
                    new Feature[0]);
            localLanguages.values().forEach(language -> root.add(new LanguageCheckNode(language)));
        } else {
            // With nothing stored there are no children and tmpLanguages is not assigned; the root
            // shows checked but disabled.
            root.setChecked(true);
            root.setEnabled(false);
        }
    }

    /**
     * 构造语言列表的树面板
     */
    private void initTree(LanguageCheckNode root) {
        tree = new CheckboxTree();
        tree.setCellRenderer(new LanguageTreeCellRender());
        // Both a checkbox toggle and a double click lead to changeLanguageStatus; the double-click
        // handler flips the check itself first.
        tree.addCheckboxTreeListener(new CheckboxTreeListener() {
            @Override
            public void nodeStateChanged(@NotNull CheckedTreeNode node) {
                changeLanguageStatus((LanguageCheckNode) node);
            }

            @Override
            public void mouseDoubleClicked(@NotNull CheckedTreeNode node) {
                node.setChecked(!node.isChecked());
                changeLanguageStatus((LanguageCheckNode) node);
            }
        });
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        tree.setModel(treeModel);
        tree.setRootVisible(true);
        TreeUtil.expandAll(tree);
    }

    /**
     * 如果用户操作了“全部”节点，则需要更新所有结点的状态
     */
    private void changeLanguageStatus(LanguageCheckNode node) {
        // Toggling the root always marks the form modified, even when every child already had that
        // state.
        if (node.isRoot()) {
            this.isModified = true;
            for (int i = 0; i < node.getChildCount(); i++) {
                LanguageCheckNode child = (LanguageCheckNode) node.getChildAt(i);
                // Enabled children follow the root's new state in both the tree and the working
                // copy; disabled children are forced unchecked instead.
                if (child.isEnabled()) {
                    child.setChecked(node.isChecked());
                    LanguageInfo lang = tmpLanguages.get(child.getTitle().toLowerCase(Locale.ROOT));
                    lang.setStatusByCheckStatus(node.isChecked());
                } else {
                    child.setChecked(false);
                    child.setEnabled(false);
                }
            }
            return;
        }
        // Children with no entry in the working copy are ignored; a language whose LanguageInfo is
        // not enabled gets its node unchecked and disabled, so it cannot be switched on.
        LanguageInfo language = findLanguageInfoByNode(node);
        if (ObjectUtils.isEmpty(language)) {
            return;
        }
        if (language.isEnabled()) {
            this.checkNodeModified(node);
            language.setStatusByCheckStatus(node.isChecked());
        } else {
            node.setChecked(false);
            node.setEnabled(false);
        }
    }

    /**
     * Sets isModified when the check state differs from the stored open state but never clears it,
     * so toggling back still counts as modified until apply or reset.
     */
    private void checkNodeModified(LanguageCheckNode node) {
        LanguageInfo language = localLanguages.getOrDefault(node.getTitle().toLowerCase(Locale.ROOT), null);
        if (ObjectUtils.isNotEmpty(language) && node.isChecked() != language.isOpen()) {
            this.isModified = true;
        }
    }

    /**
     * Returns null when the lowercased title has no entry in the working copy.
     */
    private LanguageInfo findLanguageInfoByNode(LanguageCheckNode node) {
        return tmpLanguages.getOrDefault(node.getTitle().toLowerCase(Locale.ROOT), null);
    }

    // 面板渲染类，高亮显示搜索匹配的文本
    private static class LanguageTreeCellRender extends CheckboxTree.CheckboxTreeCellRenderer {

        /**
         * Null or empty means plain rendering without highlight.
         */
        private String search;

        @Override
        public void customizeRenderer(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            if (!(value instanceof LanguageCheckNode)) {
                return;
            }
            LanguageCheckNode node = (LanguageCheckNode) value;
            // Disabled languages are drawn grey, both in plain text and around a highlighted
            // match.
            SimpleTextAttributes normalAttr = node.isEnabled() ? SimpleTextAttributes.REGULAR_ATTRIBUTES : SimpleTextAttributes.GRAYED_ATTRIBUTES;
            ColoredTreeCellRenderer renderer = this.getTextRenderer();
            String nodeText = node.getTitle();
            if (StringUtils.isNotEmpty(search)) {
                // Quoting makes the search literal, so "c++" matches those characters rather than
                // acting as a regex; only the first case-insensitive match is highlighted, e.g.
                // "ava" in "Java" gives plain "J", highlighted "ava" and an empty tail.
                String searchPattern = Pattern.quote(search);
                Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(nodeText);
                if (!matcher.find()) {
                    renderer.append(nodeText, normalAttr);
                    return;
                }
                int start = matcher.start();
                int end = matcher.end();
                renderer.append(nodeText.substring(0, start), normalAttr);
                renderer.append(nodeText.substring(start, end), SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES);
                renderer.append(nodeText.substring(end), normalAttr);
            } else {
                renderer.append(nodeText, normalAttr);
            }
        }

        public void setSearchText(String search) {
            this.search = search;
        }
    }
}
