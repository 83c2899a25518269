/*
 * Builds editor requests for model code completion and defines a service that fetches completions
 * and streams them to a Flow.Subscriber. create reads the project, the PSI file, the caret offset
 * and the caret line under read actions. It packs these with the caller's prompt options into a
 * BigModelEditorRequest. Subclasses implement fetching, building the question body and reading the
 * answer stream. A cached answer is replayed by calling onSubscribe, one onNext and onComplete in
 * that order, and the subscription handed out forwards cancel to the request.
 */
package com.huawei.snap.code.completions;

import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.code.completions.model.CodeGenerationParams;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.request.BigModelEditorRequest;
import com.huawei.snap.code.request.LineInfo;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Flow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 代码补全客户端：为编辑器建立请求，向大模型请求补全，把流式回答交给订阅者
 */
public abstract class SpiritCompletionService {
    /**
     * Volatile so that a value set on one thread is seen by readers on other threads; it stays
     * null until the setter is called.
     */
    private volatile CodeGenerationParams codeGenerationParams;

    /**
     * Application service.
     */
    @NotNull
    public static SpiritCompletionService getInstance() {
        // The instance comes from the application service registry, so every caller in the IDE
        // shares one object; its concrete type is the subclass registered for this class.
        return ApplicationManager.getApplication().getService(SpiritCompletionService.class);
    }

    /**
     * 建立编辑器请求
     *
     * @return the request, or null when the editor has no project or file
     */
    @Nullable
    public static EditorRequest create(@NotNull Editor editor, int preLineEndOffset, int newLineOffset,
                                       String docComment, String methodSignature, String whiteSpaceBeforeMethod,
                                       String retrievedContext, boolean proactivelyTrigger, String mode,
                                       String aboveText, String followingText, String userDefinedPromptTemplate,
                                       boolean isRemoteCodeSnippetSearchEnabled, boolean isRetrievalOnlyEnabled,
                                       boolean isLocalCodeSnippetSearchEnabled, boolean useCodeFix,
                                       boolean useAutoFormat, List<String> xlContextExtractionParas,
                                       String triggerType) {
        // A request needs both a project and a PSI file, and a missing one ends in null rather
        // than an exception, so callers must check the result.
        Project project = editor.getProject();
        if (project == null) {
            return null;
        }
        Document document = editor.getDocument();
        // The PSI lookup runs inside a read action; a document with no PSI file gives null here.
        PsiFile file = ReadAction.compute(() -> PsiDocumentManager.getInstance(project).getPsiFile(document));
        if (file == null) {
            return null;
        }
        // The caret offset is read once and used for both the request and LineInfo, so both
        // describe the same position.
        int caretOffset = editor.getCaretModel().getOffset();
        // The document text, the caret line info and the editor's tab settings are read together
        // in one read action, so they form a consistent snapshot of the editor.
        return ReadAction.compute(() -> new BigModelEditorRequest(project, file, document.getText(), caretOffset,
                newLineOffset, LineInfo.create(document, caretOffset),
                editor.getSettings().isUseTabCharacter(project), editor.getSettings().getTabSize(project),
                docComment, methodSignature, whiteSpaceBeforeMethod, retrievedContext, proactivelyTrigger, mode,
                aboveText, followingText, userDefinedPromptTemplate, isRemoteCodeSnippetSearchEnabled,
                isRetrievalOnlyEnabled, isLocalCodeSnippetSearchEnabled, useCodeFix, useAutoFormat,
                xlContextExtractionParas, triggerType));
    }

    /**
     * Fetches the completions of the request and hands them to the subscriber, then completes it.
     */
    public abstract void fetchBigModelCompletions(Editor editor, @NotNull EditorRequest request, boolean force,
                                                  boolean refresh, @NotNull Flow.Subscriber<ReformatCompletion> subscriber);

    /**
     * The body of the model request.
     */
    public abstract QuestionBody createQuestionBody(@NotNull EditorRequest editorRequest, String language,
                                                    SubmitCompletionRequest submitCompletionRequest);

    /**
     * Reads one part of the answer stream.
     */
    public abstract void startInStream(@NotNull BufferedReader reader, Editor editor, EditorRequest editorRequest,
                                       Flow.Subscriber<ReformatCompletion> subscriber, ProgressIndicator indicator,
                                       ChatInStreamParameters parameters) throws IOException;

    /**
     * Keeps a finished answer so the same request can be answered again without the model.
     */
    public void cacheCodeGenerationResult(EditorRequest request, CodeGenerationResult codeGenerationResult) {
    }

    /**
     * Removes the waiting tip (and any completion) from the editor.
     */
    public void closeInlayTip(Editor editor) {
        // A null editor is ignored, so callers may pass an editor that could be absent.
        if (editor == null) {
            return;
        }
        // Inlay removal is posted with invokeLater, and the editor may already be closed when it
        // runs, which is why it is checked for disposal first.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (!editor.isDisposed()) {
                // false keeps the request in progress, so only the shown inlays are removed.
                CodePromptEditorManager.getInstance().disposeInlays(editor, false);
            }
        });
    }

    /**
     * Hands a cached answer to the subscriber as one finished completion.
     */
    protected void publishCachedCodeGenerationResult(@NotNull EditorRequest request,
                                                     @NotNull Flow.Subscriber<ReformatCompletion> subscriber,
                                                     @NotNull CodeGenerationResult result) {
        // The Flow protocol order is kept: onSubscribe first, then exactly one onNext with the
        // cached code and its ids, then onComplete.
        subscriber.onSubscribe(subscription(request));
        subscriber.onNext(new ReformatCompletion(result.getCode(), request, null, result.getRequestId(),
                result.getExtensionId(), result.getExtensionVersion(), result.getLanguage(),
                result.getChatSessionId(), result.getRequestInfo(), true));
        subscriber.onComplete();
    }

    /**
     * Items are pushed as the answer arrives; cancelling cancels the request.
     */
    protected static Flow.Subscription subscription(EditorRequest request) {
        // Demand is ignored: request(n) does nothing because items are pushed as they arrive,
        // whatever n is. Only cancel has an effect.
        return new Flow.Subscription() {
            @Override
            public void request(long n) {
            }

            @Override
            public void cancel() {
                // Cancel goes straight to the request, so a subscriber that cancels also marks the
                // request cancelled for all other code that checks it.
                request.cancel();
            }
        };
    }

    /**
     * Returns null when no parameters have been set yet.
     */
    public CodeGenerationParams getCodeGenerationParams() {
        return codeGenerationParams;
    }

    /**
     * Replaces the stored reference; CodeGenerationParams.reset instead updates an existing object
     * in place.
     */
    public void setCodeGenerationParams(CodeGenerationParams codeGenerationParams) {
        this.codeGenerationParams = codeGenerationParams;
    }
}
