/*
 * The content of a completion request sent to the model. Lombok @Data derives equals and hashCode
 * from all six fields, so requests with identical content compare equal and can serve as map keys.
 */
package com.huawei.snap.code.completions.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 提交给大模型的补全请求内容；内容相同的请求相等，可作缓存键
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SubmitCompletionRequest {
    private String language;

    private String mode;

    private String triggerType;

    private String aboveText;

    private String followingText;

    private boolean autoFixEnabled;
}
