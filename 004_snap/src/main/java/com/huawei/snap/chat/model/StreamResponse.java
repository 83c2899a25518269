package com.huawei.snap.chat.model;

/**
 * One streamed line of a batch answer (several answers in one stream): the chat stream fields plus the
 * index of the task in batch_task_parameters the line belongs to.
 */
public class StreamResponse extends ChatStreamResponse {
    /**
     * Index of the task this line answers; 0 for a single task.
     */
    private int index;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String toString() {
        return "StreamResponse{type=" + getType() + ", id=" + getId() + ", index=" + index + ", text=" + getText()
                + ", errorCode=" + getErrorCode() + "}";
    }
}
