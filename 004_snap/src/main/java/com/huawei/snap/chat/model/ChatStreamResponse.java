/*
 * Holds one chunk of a streamed chat reply from the service layer, adding chat-specific data to
 * the common fields it inherits from CommonStreamResponse. Fastjson maps snake_case JSON keys onto
 * the fields through the @JSONField names, while output and delta keep their Java names as keys.
 * The getters and setters only read and write the fields, with no checks or copying. Any field
 * absent from the JSON stays null, or false for the boolean flag.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.snap.llm.entity.Delta;

import java.util.List;

/**
 * 服务层返回的流式数据的响应体
 */
public class ChatStreamResponse extends CommonStreamResponse {
    /**
     * 压缩消息
     */
    @JSONField(name = "compress_message")
    private String compressMessage;
    /**
     * 是否为模型自切换
     */
    @JSONField(name = "is_model_auto_switched")
    private boolean isModelAutoSwitched;

    /**
     * 模型名
     */
    @JSONField(name = "model_name")
    private String modelName;

    /**
     * 警告文本
     */
    @JSONField(name = "text_warn")
    private String warnText;

    /**
     * 输出
     */
    private List<ModelOutPut> output;

    /**
     * 增量
     */
    private Delta delta;

    /**
     * 相关问题
     */
    @JSONField(name = "related_question_answer")
    private List<String> relatedQuestionAnswer;

    /**
     * 响应消息id
     */
    @JSONField(name = "response_message_id")
    private String responseMessageId;

    /**
     * 自定义的信息
     */
    @JSONField(name = "custom_extra_info")
    private JSONObject customExtraInfo;

    /**
     * 阶段信息
     */
    @JSONField(name = "stage")
    private List<Stage> stages;

    /**
     * 知识引用
     */
    @JSONField(name = "rag_references")
    private JSONArray ragReferences;


    /**
     * Returned as the raw fastjson object, so callers read its keys themselves; it is null when
     * custom_extra_info was absent.
     */
    public JSONObject getCustomExtraInfo() {
        return customExtraInfo;
    }

    /**
     * The JSON key is the singular "stage", even though the value is a list of Stage entries.
     */
    public List<Stage> getStages() {
        return stages;
    }

    /**
     * Kept as an untyped JSONArray, unlike the typed lists, so the caller must read each element
     * as JSON.
     */
    public JSONArray getRagReferences() {
        return ragReferences;
    }

    public List<String> getRelatedQuestionAnswer() {
        return relatedQuestionAnswer;
    }

    public String getCompressMessage() {
        return compressMessage;
    }

    /**
     * Because the field is a primitive, this returns false both when the key was false and when it
     * was missing.
     */
    public boolean isModelAutoSwitched() {
        return isModelAutoSwitched;
    }

    public String getModelName() {
        return modelName;
    }

    public String getWarnText() {
        return warnText;
    }

    public List<ModelOutPut> getOutput() {
        return output;
    }

    public Delta getDelta() {
        return delta;
    }

    public String getResponseMessageId() {
        return responseMessageId;
    }

    /**
     * Stores the given object itself, so later changes made through the caller's reference also
     * show up here.
     */
    public void setCustomExtraInfo(JSONObject customExtraInfo) {
        this.customExtraInfo = customExtraInfo;
    }

    public void setStages(List<Stage> stages) {
        this.stages = stages;
    }

    public void setRagReferences(JSONArray ragReferences) {
        this.ragReferences = ragReferences;
    }

    public void setRelatedQuestionAnswer(List<String> relatedQuestionAnswer) {
        this.relatedQuestionAnswer = relatedQuestionAnswer;
    }

    public void setCompressMessage(String compressMessage) {
        this.compressMessage = compressMessage;
    }

    public void setModelAutoSwitched(boolean modelAutoSwitched) {
        isModelAutoSwitched = modelAutoSwitched;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setWarnText(String warnText) {
        this.warnText = warnText;
    }

    public void setOutput(List<ModelOutPut> output) {
        this.output = output;
    }

    public void setDelta(Delta delta) {
        this.delta = delta;
    }

    public void setResponseMessageId(String responseMessageId) {
        this.responseMessageId = responseMessageId;
    }
}
