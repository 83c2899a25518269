/*
 * Holds the inputs of one code generation request (question body, editor, editor request, progress
 * indicator and subscriber) so they can be read back later. The constructor delegates to reset, so
 * one object can be created once and then overwritten in place for each new request. Readers get
 * the values through Lombok-generated getters and see whatever the last reset stored.
 */
package com.huawei.snap.code.completions.model;

import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;

import java.util.concurrent.Flow;

import lombok.Getter;

/**
 * 最近一次代码生成请求的参数；同一个对象在每次请求时被重置
 */
@Getter
public class CodeGenerationParams {
    private QuestionBody questionBody;

    private Editor editor;

    private EditorRequest editorRequest;

    private ProgressIndicator indicator;

    private Flow.Subscriber<ReformatCompletion> subscriber;

    /**
     * Delegating to reset keeps a single assignment path, so the constructor and reset always set
     * the same fields.
     */
    public CodeGenerationParams(QuestionBody questionBody, Editor editor, EditorRequest editorRequest,
                                ProgressIndicator indicator, Flow.Subscriber<ReformatCompletion> subscriber) {
        reset(questionBody, editor, editorRequest, indicator, subscriber);
    }

    /**
     * 以新请求的参数覆盖
     */
    public void reset(QuestionBody questionBody, Editor editor, EditorRequest editorRequest,
                      ProgressIndicator indicator, Flow.Subscriber<ReformatCompletion> subscriber) {
        // Every field is overwritten, with null where null is passed, so nothing of the previous
        // request survives a reset.
        this.questionBody = questionBody;
        this.editor = editor;
        this.editorRequest = editorRequest;
        this.indicator = indicator;
        this.subscriber = subscriber;
    }
}
