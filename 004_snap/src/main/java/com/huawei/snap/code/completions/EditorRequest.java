/*
 * Describes one completion request from the editor: the file, document text and cursor offset, the
 * text above and below the cursor, indentation settings, and flags that turn on code-snippet
 * search, retrieval-only mode, auto-fix and auto-reformat. A shared counter backs request ids, and
 * the request extends Cancellable and exposes a Disposable.
 */
package com.huawei.snap.code.completions;

import com.huawei.snap.code.request.LineInfo;
import com.huawei.snap.code.util.Cancellable;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * 编辑器请求，包含编辑器上下文信息
 */
public interface EditorRequest extends Cancellable {
    /**
     * Shared by every implementation and starting at 0. currentRequestId only reads the counter,
     * so any increment has to happen where ids are assigned.
     */
    AtomicInteger REQUEST_ID_SEQUENCE = new AtomicInteger();

    static int currentRequestId() {
        return REQUEST_ID_SEQUENCE.get();
    }

    public PsiFile getFile();

    @NotNull LineInfo getLineInfo();


    /**
     * 判断2次请求是否一致
     */
    boolean equalsRequest(@NotNull EditorRequest request);

    @NotNull String getDocumentContent();

    @NotNull Project getProject();

    int getOffset();

    int getActionTipOffset();

    boolean isUseTabIndents();

    int getTabWidth();

    /**
     * 获取请求对应的唯一ID
     */
    int getRequestId();

    Disposable getDisposable();

    String getCommentDoc();

    String getFunctionSignature();

    String getWhiteSpaceBeforeMethod();

    /**
     * 获取编辑器全文的新内容
     */
    String getNewContent();

    /**
     * 判断是否为主动触发
     */
    boolean getProactivelyTrigger();

    /**
     * 获取当前的mode
     */
    String getMode();

    /**
     * 获取当前光标上文
     */
    String getAboveText();

    /**
     * 获取当前光标下文
     */
    String getFollowingText();

    /**
     * 获取用户自定义prompt模板
     */
    String getUserDefinedPromptTemplate();

    /**
     * 判断请求是否开启远程代码片段查询
     */
    boolean hasRemoteCodeSnippetSearchEnabled();

    /**
     * 判断是否开启检索Only模型
     */
    boolean hasRetrievalOnlyEnabled();

    /**
     * 判断请求是否开启本地代码片段查询
     */
    boolean hasLocalCodeSnippetSearchEnabled();

    /**
     * 判断是否开启自动修复
     */
    boolean checkIfAutoFixEnabled();

    boolean checkIfAutoReformatEnabled();

    List<String> getXlContextExtractionParas();

    /**
     * 获取触发类型
     */
    String getTriggerType();

}
