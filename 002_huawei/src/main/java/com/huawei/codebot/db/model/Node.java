package com.huawei.codebot.db.model;

import java.util.Objects;

/**
 * base of the entity nodes (project, commit, person). A node is identified by its type (one of
 * the NodeType codes) and its identity name; the display name is only shown.
 */
public class Node {
    /** one of the NodeType codes */
    protected int type = NodeType.DEFAULT;

    /** the name that identifies the node among the nodes of its type */
    protected String identityName;

    /** the name shown to users */
    protected String displayName;

    /**
     * Nodes of the same class are equal when their type and identity name are.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Node other = (Node) obj;
        return type == other.type && Objects.equals(identityName, other.identityName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, identityName);
    }
}
