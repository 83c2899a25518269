/*
 * Checkbox tree node that keeps its checked state in its own field and can also carry a kbSn and a
 * knowledge id. Which constructor is used decides whether the node starts checked or carries those
 * identifiers.
 */
package com.huawei.snap.code.ui.settings;

import com.intellij.ui.CheckedTreeNode;

public class RagCheckTreeNode extends CheckedTreeNode {
    /**
     * Because both isChecked and setChecked are overridden, every read and write goes through this
     * field; it starts false unless the two-argument constructor passes true.
     */
    private boolean isChecked = false;
    private String kbSn;
    private String knowledgeId;

    public RagCheckTreeNode(Object userObject) {
        super(userObject);
    }

    public RagCheckTreeNode(Object userObject, boolean isChecked) {
        super(userObject);
        this.isChecked = isChecked;
    }

    /**
     * Nodes built this way start unchecked and carry both identifiers; the other constructors
     * leave kbSn and knowledgeId null.
     */
    public RagCheckTreeNode(Object userObject, String kbSn, String knowledgeId) {
        super(userObject);
        this.kbSn = kbSn;
        this.knowledgeId = knowledgeId;
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public String getKbSn() {
        return kbSn;
    }

    public String getKnowledgeId() {
        return knowledgeId;
    }
}
