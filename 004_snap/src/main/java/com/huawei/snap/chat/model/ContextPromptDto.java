/*
 * Holds code-context strings as a Lombok data class that can be filled through its builder, its
 * setters or either constructor.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * context结果 Dto模型对象。
 */
@SuperBuilder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ContextPromptDto {
    /**
     * The fields have no access modifier, so code in the same package can read and write them
     * directly, bypassing the generated accessors.
     */
    String externalClass;
    String changedClass;
    String exampleCode;
    String beforePhase;
    String afterPhase;
    String signature;
    String context;
    String fimContext;
    String functionAbove;
    String functionBelow;

    /**
     * 场景示例
     */
    String sceneExample;

    /**
     * 上一行代码的注释
     */
    String preLineComment;

    /**
     * 仓库名
     */
    String repoName;
}
