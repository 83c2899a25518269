/*
 * Captures the editor state for one model-backed code completion, along with that request's
 * feature switches, and exposes it through the EditorRequest interface. The constructor stamps
 * each instance with its creation time and with an id drawn from the REQUEST_ID_SEQUENCE counter,
 * and equalsRequest compares requests by that id alone. Cancelling sets a volatile flag, closes
 * the project's SSE connection for code generation through RequestService, and then disposes the
 * request through Disposer. Other threads learn of the cancellation by polling isCancelled.
 */
package com.huawei.snap.code.request;

import com.huawei.codeelf.common.request.RequestService;
import com.huawei.snap.code.completions.EditorRequest;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiFile;

import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an editor request with all data needed to define it completely.
 */
@ThreadSafe
public final class BigModelEditorRequest implements EditorRequest, Disposable {

    /**
     * Used only by dispose, to record disposal at debug level.
     */
    private static final Logger LOG = Logger.getInstance(BigModelEditorRequest.class);

    @NotNull
    private final LineInfo lineInfo;
    private final Project project;
    private final int actionTipOffset;
    /**
     * Returned by getOffset as the cursor offset. It is kept apart from actionTipOffset, which
     * getActionTipOffset returns unchanged, so callers can read both positions.
     */
    private final int newLineOffset;
    /**
     * Wall-clock milliseconds captured when this object is built, not when any network call is
     * made.
     */
    private final long requestTimestamp;
    private final PsiFile file;
    private final boolean useTabIndents;
    private final int tabWidth;
    /**
     * The only key used by equalsRequest, so requests with ids 7 and 8 compare unequal even when
     * every other field matches.
     */
    private final int requestId;
    private final String documentContent;
    // when user trigger default completion
    private boolean proactivelyTrigger;
    private String mode;
    private String aboveText;
    private String followingText;
    /**
     * Volatile so that a cancel on one thread is visible to another thread polling isCancelled
     * without locking; nothing in this class resets it to false.
     */
    private volatile boolean isCancelled;
    private final String commentDoc;
    private final String functionSignature;
    private final String whiteSpaceBeforeMethod;
    private final String newContent;
    private String userDefinedPromptTemplate;
    /**
     * Stored as the caller's own list reference and returned as that same reference, so later
     * changes made by the caller show through the getter.
     */
    private List<String> xlContextExtractionParas;
    private String triggerType;

    private boolean isAutoFixEnabled;
    private boolean isRemoteCodeSnippetSearchEnabled;
    private boolean isRetrievalOnlyEnabled;
    private boolean isLocalCodeSnippetSearchEnabled;
    private boolean isAutoReformatEnabled;

    public BigModelEditorRequest(
            @NotNull Project project,
            @NotNull PsiFile file,
            @NotNull String documentContent,
            int actionTipOffset,
            int newLineOffset,
            @NotNull LineInfo lineInfo,
            boolean useTabIndents,
            int tabWidth,
            String commentDoc,
            String functionSignature,
            String whiteSpaceBeforeMethod,
            String newContent,
            boolean proactivelyTrigger,
            String mode,
            String aboveText,
            String followingText,
            String userDefinedPromptTemplate,
            boolean isRemoteCodeSnippetSearchEnabled,
            boolean isRetrievalOnlyEnabled,
            boolean isLocalCodeSnippetSearchEnabled,
            boolean isAutoFixEnabled,
            boolean isAutoReformatEnabled,
            List<String> xlContextExtractionParas,
            String triggerType) {
        this.file = file;
        // Taken inside the constructor, so the timestamp reflects object creation time.
        this.requestTimestamp = System.currentTimeMillis();
        this.project = project;
        this.documentContent = documentContent;
        this.actionTipOffset = actionTipOffset;
        this.newLineOffset = newLineOffset;
        this.lineInfo = lineInfo;
        this.useTabIndents = useTabIndents;
        this.tabWidth = tabWidth;
        // Each construction consumes one counter value, whether or not the request is ever sent.
        this.requestId = REQUEST_ID_SEQUENCE.incrementAndGet();
        this.commentDoc = commentDoc;
        this.functionSignature = functionSignature;
        this.whiteSpaceBeforeMethod = whiteSpaceBeforeMethod;
        this.newContent = newContent;
        this.proactivelyTrigger = proactivelyTrigger;
        this.mode = mode;
        this.aboveText = aboveText;
        this.followingText = followingText;
        this.userDefinedPromptTemplate = userDefinedPromptTemplate;
        this.isRemoteCodeSnippetSearchEnabled = isRemoteCodeSnippetSearchEnabled;
        this.isRetrievalOnlyEnabled = isRetrievalOnlyEnabled;
        this.isLocalCodeSnippetSearchEnabled = isLocalCodeSnippetSearchEnabled;
        this.isAutoFixEnabled = isAutoFixEnabled;
        this.isAutoReformatEnabled = isAutoReformatEnabled;
        this.xlContextExtractionParas = xlContextExtractionParas;
        this.triggerType = triggerType;
    }

    @Override
    public PsiFile getFile() {
        return this.file;
    }

    @Override
    public Disposable getDisposable() {
        return this;
    }

    @Override
    public void cancel() {
        // The flag is set before the connection is closed, so isCancelled already returns true
        // while closeSseClientForCodeGeneration is still running.
        this.isCancelled = true;
        RequestService requestService = RequestService.getInstance(this.project);
        // 关闭SSE长链
        requestService.closeSseClientForCodeGeneration();
        // Disposing through Disposer runs dispose below, which only logs the event.
        Disposer.dispose(this);
    }

    @Override
    public void dispose() {
        LOG.debug("EditorRequest.dispose");
    }

    @Override
    public boolean equalsRequest(@NotNull EditorRequest request) {
        // Only the ids are compared; file, offsets and text are ignored, so a rebuilt request with
        // the same content never matches the old one.
        return this.requestId == request.getRequestId();
    }

    @Override
    public Project getProject() {
        return this.project;
    }

    @Override
    public boolean isUseTabIndents() {
        return this.useTabIndents;
    }

    @Override
    public int getTabWidth() {
        return this.tabWidth;
    }

    @Override
    public int getRequestId() {
        return this.requestId;
    }

    @Override
    public String getDocumentContent() {
        return this.documentContent;
    }

    @Override
    public int getOffset() {
        // 获取光标偏移量
        return this.newLineOffset;
    }

    @Override
    public int getActionTipOffset() {
        return actionTipOffset;
    }

    @Override
    @NotNull
    public LineInfo getLineInfo() {
        return lineInfo;
    }

    @Override
    public String getCommentDoc() {
        return commentDoc;
    }

    @Override
    public String getFunctionSignature() {
        return functionSignature;
    }

    @Override
    public String getWhiteSpaceBeforeMethod() {
        return whiteSpaceBeforeMethod;
    }

    @Override
    public String getNewContent() {
        return newContent;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public boolean getProactivelyTrigger() {
        return proactivelyTrigger;
    }

    @Override
    public String getMode() {
        return mode;
    }

    @Override
    public String getAboveText() {
        return this.aboveText;
    }

    @Override
    public String getFollowingText() {
        return this.followingText;
    }

    @Override
    public String getUserDefinedPromptTemplate() {
        return userDefinedPromptTemplate;
    }

    @Override
    public boolean hasRemoteCodeSnippetSearchEnabled() {
        return isRemoteCodeSnippetSearchEnabled;
    }

    @Override
    public boolean hasRetrievalOnlyEnabled() {
        return isRetrievalOnlyEnabled;
    }

    @Override
    public boolean hasLocalCodeSnippetSearchEnabled() {
        return isLocalCodeSnippetSearchEnabled;
    }

    @Override
    public boolean checkIfAutoFixEnabled() {
        return isAutoFixEnabled;
    }

    @Override
    public boolean checkIfAutoReformatEnabled() {
        return isAutoReformatEnabled;
    }

    @Override
    public List<String> getXlContextExtractionParas() {
        return xlContextExtractionParas;
    }

    @Override
    public String getTriggerType() {
        return triggerType;
    }
}
