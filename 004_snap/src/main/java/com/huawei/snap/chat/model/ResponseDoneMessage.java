/*
 * Message marking the end of an answer, with its id, status and re-answer data.
 */
package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 回答结束消息
 */
@Data
public class ResponseDoneMessage {
    private String type;

    private String id;

    private String status;

    private String menuTask;

    private String reAnswerData;
}
