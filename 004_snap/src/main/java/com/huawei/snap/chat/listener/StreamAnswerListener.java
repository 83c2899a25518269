package com.huawei.snap.chat.listener;

import com.intellij.util.messages.Topic;

/**
 * 流式回答结束监听
 *
 * Published on the project's message bus when an answer to a question has finished (or failed).
 */
public interface StreamAnswerListener {
    Topic<StreamAnswerListener> TOPIC_ADD_QUESTION = Topic.create("snap.chat.stream.answer", StreamAnswerListener.class);

    /**
     * 回答结束
     *
     * @param questionResult whether the question was answered
     */
    void afterQuestion(boolean questionResult);
}
