/*
 * Report of one vote or acceptance on an answer: rating and action, file, line and character
 * counts, the code block index, a reject reason, and an event code with its content.
 */
package com.huawei.snap.dotting.model;

import lombok.Data;

/**
 * 点赞、点踩与采信上报数据
 */
@Data
public class VoteAnswerData {
    private String responseId;

    private String chatId;

    private String rating;

    private String action;

    private String filePath;

    /**
     * The counts are Integer, so a count that is never set stays null rather than 0.
     */
    private Integer totalLines;

    private Integer acceptLines;

    private Integer totalCharacters;

    private Integer acceptedCharacters;

    private Integer totalCodeCharacters;

    private Integer acceptedCodeCharacters;

    private Integer codeBlockIndex;

    /**
     * 点踩原因（JSON文本）
     */
    private String rejectReason;

    /**
     * 事件码
     */
    private String taskEvent;

    /**
     * 事件内容
     */
    private String taskEventContent;

    /**
     * 设置事件
     *
     * @param code 事件码
     * @param content 事件内容
     */
    public void setTaskEvent(String code, String content) {
        // Sets code and content together, next to Lombok's one-argument setTaskEvent, which
        // changes only the code.
        this.taskEvent = code;
        this.taskEventContent = content;
    }

    /**
     * 点踩原因
     */
    @Data
    @lombok.NoArgsConstructor
    @lombok.AllArgsConstructor
    public static class RejectReason {
        /**
         * 页面上选中的点踩标签
         */
        private java.util.List<String> tags;

        /**
         * 用户填写的说明
         */
        private String text;
    }
}
