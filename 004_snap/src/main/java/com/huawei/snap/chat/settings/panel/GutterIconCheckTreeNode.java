package com.huawei.snap.chat.settings.panel;

import com.intellij.ui.CheckedTreeNode;

/**
 * Check box node of the gutter icon settings tree, labelled with its text; new nodes start checked.
 */
public class GutterIconCheckTreeNode extends CheckedTreeNode {
    public GutterIconCheckTreeNode(String text) {
        super(text);
        setChecked(true);
    }
}
