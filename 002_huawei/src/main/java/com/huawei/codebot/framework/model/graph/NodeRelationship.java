package com.huawei.codebot.framework.model.graph;

/**
 * An edge between two nodes of a {@link NodeCallGraph}. No caller fills it yet.
 */
public class NodeRelationship {
}
