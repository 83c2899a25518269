/*
 * Describes the JSON payload returned after a validation succeeds, with field names fixed by
 * fastjson annotations and accessors and constructors generated by Lombok. The top level holds a
 * type string, a nested value and the final answer text. The value combines the question, the
 * selection info and a length check that pairs each limit with its current size.
 */
package com.huawei.snap.chat.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 校验成功后返回的消息结构
 **/
@AllArgsConstructor
@Data
public class ValidateSuccessMessage {

    @AllArgsConstructor
    @Data
    public static class SelectedTextValue {
        @JSONField(name = "question")
        private Object question;

        @JSONField(name = "selectionInfo")
        private SelectedTextMessage selectionInfo;

        @JSONField(name = "inputLengthValidate")
        private InputLengthValidate inputLengthValidate;
    }

    /**
     * Length check result. The explicit JSON names keep the keys isValid and isGlobalRefValid,
     * although Lombok names these boolean accessors isValid() and setValid().
     */
    @NoArgsConstructor
    @AllArgsConstructor
    @Data
    public static class InputLengthValidate {
        @JSONField(name = "isValid")
        private boolean isValid;

        @JSONField(name = "isGlobalRefValid")
        private boolean isGlobalRefValid;

        @JSONField(name = "maxInputLength")
        private long maxInputLength;

        @JSONField(name = "maxGlobalRefLength")
        private long maxGlobalRefLength;

        @JSONField(name = "curInputLength")
        private long curInputLength;

        @JSONField(name = "curGlobalRefLength")
        private long curGlobalRefLength;

        /**
         * Has no matching maximum field, unlike the input and global reference lengths.
         */
        @JSONField(name = "curRuleLength")
        private long curRuleLength;
    }

    @JSONField(name = "type")
    private String type;

    @JSONField(name = "value")
    private SelectedTextValue value;

    // 最终处理的返回字符
    @JSONField(name = "reAnswerData")
    private String reAnswerData;
}
