package com.huawei.snap.chat.model;

import lombok.Data;

/**
 * 规则操作结果
 */
@Data
public class RuleOperateResult {
    private String type;

    private boolean success;

    private Object value;

    private String message;

    /**
     * 成功结果
     *
     * @param type 消息类型
     * @param value 结果
     * @return 结果
     */
    public static RuleOperateResult success(String type, Object value) {
        RuleOperateResult result = new RuleOperateResult();
        result.setType(type);
        result.setSuccess(true);
        result.setValue(value);
        return result;
    }

    /**
     * 失败结果
     *
     * @param type 消息类型
     * @param message 错误信息
     * @return 结果
     */
    public static RuleOperateResult error(String type, String message) {
        RuleOperateResult result = new RuleOperateResult();
        result.setType(type);
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }
}
