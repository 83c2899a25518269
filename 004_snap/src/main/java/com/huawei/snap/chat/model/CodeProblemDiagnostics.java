/*
 * Holds one editor problem as a nested range of start and end positions plus a source code and
 * message text. Lombok generates accessors.
 */
package com.huawei.snap.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 编辑器中的一条问题 (诊断): 范围 (行列从 0 起)、来源代码和描述, 随代码修复请求发给服务端
 */
@Data
@NoArgsConstructor
public class CodeProblemDiagnostics {
    /**
     * 问题范围
     */
    private Range range;

    /**
     * 问题来源 (如 CODE_FIX)
     */
    private String code;

    /**
     * 问题描述
     */
    private String message;

    public CodeProblemDiagnostics(int startLine, int startCharacter, int endLine, int endCharacter, String code,
        String message) {
        this.range = new Range(new Position(startLine, startCharacter), new Position(endLine, endCharacter));
        this.code = code;
        this.message = message;
    }

    /**
     * 范围: 起止位置
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Range {
        private Position start;

        private Position end;
    }

    /**
     * 位置: 行和列
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Position {
        private int line;

        private int character;
    }
}
