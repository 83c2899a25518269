/*
 * Holds the common fields of a streamed response from the service layer: identifiers for the
 * stream, chat, prompt and response, the answer text, token counts, error data and
 * knowledge-reference results. Fastjson binds the @JSONField names to snake_case JSON keys, while
 * type, id, text, prompt and model use their field names as keys. ChatStreamResponse extends this
 * class, so changing a key or a type here also changes how that subclass is parsed.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.annotation.JSONField;

/**
 * 服务层返回的流式数据的通用响应体
 */
public class CommonStreamResponse {
    /**
     * 类型
     */
    private String type;
    /**
     * 流式响应id
     */
    private String id;
    /**
     * 回答结果
     */
    private String text;
    /**
     * 输出token个数
     */
    @JSONField(name = "completion_tokens")
    private int completionTokens;
    /**
     * prompt
     */
    private String prompt;
    /**
     * 输入token个数
     */
    @JSONField(name = "prompt_tokens")
    private int promptTokens;
    /**
     * 总token个数
     */
    @JSONField(name = "total_tokens")
    private Integer totalTokens;
    /**
     * 模型名
     */
    private String model;

    /**
     * 会话id
     */
    @JSONField(name = "chat_id")
    private String chatId;

    /**
     * prompt id
     */
    @JSONField(name = "prompt_id")
    private String promptId;

    /**
     * 错误码
     */
    @JSONField(name = "error_code")
    private String errorCode;

    /**
     * 知识引用结果
     */
    @JSONField(name = "rag_flywheel")
    private JSONArray ragFlywheel;

    /**
     * 错误信息
     */
    @JSONField(name = "error_msg")
    private String errorMsg;

    /**
     * 详细信息
     */
    @JSONField(name = "details")
    private String details;

    /**
     * 响应id
     */
    @JSONField(name = "response_id")
    private String responseId;

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * The field is a primitive int, so a missing completion_tokens reads as 0 and can't be told
     * apart from a real zero.
     */
    public int getCompletionTokens() {
        return completionTokens;
    }

    public String getPrompt() {
        return prompt;
    }

    public int getPromptTokens() {
        return promptTokens;
    }

    /**
     * Unlike the two int counts, this is an Integer: it is null when total_tokens was absent, so
     * unboxing it without a check throws NullPointerException.
     */
    public Integer getTotalTokens() {
        return totalTokens;
    }

    public String getModel() {
        return model;
    }

    public String getChatId() {
        return chatId;
    }

    public String getPromptId() {
        return promptId;
    }

    /**
     * The error code is a string, not a number, so compare it with equals; it is null when
     * error_code was absent.
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * This is the raw JSONArray from rag_flywheel, separate from the rag_references array that
     * ChatStreamResponse declares.
     */
    public JSONArray getRagFlywheel() {
        return ragFlywheel;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getDetails() {
        return details;
    }

    public String getResponseId() {
        return responseId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setCompletionTokens(int completionTokens) {
        this.completionTokens = completionTokens;
    }

    public void setPrompt(String prompt) {
        this.prompt = prompt;
    }

    public void setPromptTokens(int promptTokens) {
        this.promptTokens = promptTokens;
    }

    /**
     * Accepts null, which clears the total count; the int setters above can't hold a missing
     * value.
     */
    public void setTotalTokens(Integer totalTokens) {
        this.totalTokens = totalTokens;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public void setPromptId(String promptId) {
        this.promptId = promptId;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setRagFlywheel(JSONArray ragFlywheel) {
        this.ragFlywheel = ragFlywheel;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setResponseId(String responseId) {
        this.responseId = responseId;
    }
}
