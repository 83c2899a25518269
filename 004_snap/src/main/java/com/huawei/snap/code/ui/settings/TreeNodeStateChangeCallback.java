/*
 * Single-method callback that receives the RagCheckTreeNode whose state changed; each
 * implementation decides how to react.
 */
package com.huawei.snap.code.ui.settings;

public interface TreeNodeStateChangeCallback {
    void execute(RagCheckTreeNode node);
}
