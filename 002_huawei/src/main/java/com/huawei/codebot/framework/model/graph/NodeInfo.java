package com.huawei.codebot.framework.model.graph;

/**
 * A node of a {@link NodeCallGraph}. No caller fills it yet.
 */
public class NodeInfo {
}
