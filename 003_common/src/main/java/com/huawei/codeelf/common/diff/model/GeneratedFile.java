package com.huawei.codeelf.common.diff.model;

import com.huawei.codeelf.common.model.TextPosition;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A code block of an answer applied to a source file: the source file, the lines it replaces and
 * the new code.
 */
@Getter
@AllArgsConstructor
public class GeneratedFile {
    private final String requestId;

    /** Position of the code block in the answer. */
    private final int index;

    /** Selected lines of the source file that the code replaces. */
    private final TextPosition position;

    /** The selected lines as they were. */
    private final String originalText;

    private final String generatedCode;
}
