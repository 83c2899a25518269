/*
 * A message-bus topic and listener through which code generation, including regeneration, reports
 * that a request has ended.
 */
package com.huawei.snap.code.completions.listener;

import com.intellij.util.messages.Topic;

/**
 * 代码生成（含重新生成）结束的通知
 */
public interface CodeRegenerationListener {
    Topic<CodeRegenerationListener> TOPIC = Topic.create("code regeneration finished", CodeRegenerationListener.class);

    /**
     * 一次代码生成请求结束（成功、失败或未发出）
     */
    void generateFinished();
}
