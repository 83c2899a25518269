package com.huawei.utcore.java.agent.bean;

/**
 * Version of the DT-agent workflow: V1 ends on the model's completion tag, V2 ends when the
 * plug-in has compiled the accepted tests.
 */
public enum WorkFlowVersion {
    V1,
    V2
}
