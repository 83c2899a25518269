package com.huawei.codeelf.common;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Where and how a code completion is triggered: the offsets of the new line and of the end of the
 * line above it, the text before and after the caret, and what the language support found around
 * it (doc comment and signature of the enclosing method, its indentation, retrieved context).
 */
@Getter
@AllArgsConstructor
public class TriggerPoint {
    private final int newLineOffset;

    private final int preLineEndOffset;

    /** Whether the completion was triggered by typing rather than by the user's command. */
    private final boolean proactivelyTrigger;

    private final String aboveText;

    private final String followingText;

    private final String docComment;

    private final String methodSignature;

    private final String whiteSpaceBeforeMethod;

    private final String retrievedContext;

    /** Completion mode, e.g. "rawtext". */
    private final String mode;
}
