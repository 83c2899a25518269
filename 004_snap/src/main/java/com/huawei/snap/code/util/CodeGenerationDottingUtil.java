/*
 * Reports telemetry ("dotting") for inline code-generation suggestions when the user accepts with
 * Tab, moves the caret or selection, presses Escape, or types through a shown suggestion. Events
 * enter through dottingRequest and handleCodeCompletionFollowingDot. These read the current and
 * other candidate completions from EditorStatusService, build RequestInfo, AcceptInfo and
 * VoteAnswerData records, and send them through DottingService; ignore reports for caret and
 * document changes are deferred through Debounce. All state lives in static fields shared by every
 * editor and project: isGenerationDone is refreshed by getRequestInfo, isTabAccept links a Tab
 * accept to the event that follows it, lastRequestInfo feeds document-change reports, and follow
 * detection stays off while lastInlayString is null.
 */
package com.huawei.snap.code.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codemate.localcore.cache.CacheItem;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.editor.CodePromptEditorManager;
import com.huawei.snap.code.editor.EditorRequestResult;
import com.huawei.snap.code.editor.EditorStatusService;
import com.huawei.snap.code.editor.SpiritEditorManagerImpl;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.service.DevelopBehaviorService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.CodeDottingStatusType;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.huawei.snap.dotting.model.InsertType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeGenerationDottingUtil {
    private static final Logger log = LoggerFactory.getLogger(CodeGenerationDottingUtil.class);
    /**
     * Written only by getRequestInfo from the current solution; when there is no current solution
     * it keeps the previous request's value, which dotForDocumentChange still reads.
     */
    private static boolean isGenerationDone = false;
    /**
     * Set by dottingRequest on a Tab accept and reset by whichever comes first: the next caret or
     * selection event in dottingRequest, or completionFollowDottingAccept. Both of those then
     * report nothing.
     */
    private static boolean isTabAccept = false;

    // 最近一次请求信息
    private static volatile RequestInfo lastRequestInfo = null;
    /**
     * Suggestion text still shown as an inlay; its length is subtracted from the shown snippet to
     * find how much the user has typed.
     */
    private static String lastInlayString;

    /**
     * 采点
     * @param editor 编辑器
     * @param triggerScenerio 触发场景
     */
    public static void dottingRequest(Editor editor, String triggerScenerio) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        if (Boolean.TRUE.equals(DottingService.getInstance(project).isCodeExtensionDevelopMode())) {
            return;
        }
        // Set before the follow check, so even when this call returns early, the follow accept
        // that comes next sees the flag and skips its own partial-accept report.
        if (triggerScenerio.equals(DottingSceneInfo.TAB_ACCEPT.getSceneInfo())) {
            isTabAccept = true;
        }
        // When the user has typed part of the shown suggestion, the event is left to the follow
        // path, which reports a partial accept instead.
        if (isCompletionFollow(project, editor)) {
            return;
        }
        // getRequestInfo also refreshes isGenerationDone, so it must run before any branch below
        // reads that flag.
        RequestInfo requestInfo = getRequestInfo(editor);
        lastRequestInfo = requestInfo;
        if (requestInfo == null) {
            return;
        }

        List<ReformatCompletion> otherSolution = new ArrayList<>();
        // Other candidates are collected only while the tracked request is still the one the
        // editor shows; otherwise the list stays empty and no cancel or ignore reports go out.
        // StringUtils.compare treats two nulls as equal.
        if (StringUtils.compare(requestInfo.getRequestId(),
                SpiritEditorManagerImpl.getRequestId(editor)) == 0) {
            otherSolution = getOtherSolution(editor, requestInfo.getRequestId());
        }

        VoteAnswerData dotMessage = new VoteAnswerData();
        dotMessage.setResponseId(SpiritEditorManagerImpl.getRequestId(editor));
        dotMessage.setChatId(lastRequestInfo.getSessionId());
        dotMessage.setAcceptLines(0);
        dotMessage.setAcceptedCharacters(0);
        // Totals come from the current solution's context: line count through DottingUtil and
        // character count through length, each 0 when there is no solution.
        dotMessage.setTotalLines(getCurrentLines(editor));
        dotMessage.setTotalCharacters(getCharactersCount(editor));
        dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
        if (triggerScenerio.equals(DottingSceneInfo.TAB_ACCEPT.getSceneInfo())) {
            // tab采纳
            if (!isGenerationDone) {
                requestInfo.setRequestStatus(RequestStatusType.SUCCESS.getValue());
                DottingService.getInstance(project).dotRequest(requestInfo, Boolean.FALSE);
                JSONObject extraParams = new JSONObject();
                extraParams.put("insertType", InsertType.ALL.name());
                AcceptInfo acceptInfo = AcceptInfo.builder()
                        .requestId(SpiritEditorManagerImpl.getRequestId(editor))
                        .acceptType(AcceptType.INSERT.name())
                        .acceptContent(getAcceptCode(editor))
                        .acceptLines(DottingUtil.getContentLine(getAcceptCode(editor)))
                        .extraParams(extraParams.toJSONString())
                        .build();
                DottingService.getInstance(project).dotAccept(acceptInfo);
                // The whole context was inserted, so accepted lines and characters equal the
                // totals set above.
                dotMessage.setAcceptLines(getCurrentLines(editor));
                dotMessage.setAcceptedCharacters(getCharactersCount(editor));
                dotMessage.setRating(CodeDottingStatusType.PARTIAL_ACCEPT.getType());
                dotMessage.setTaskEvent(CodeDottingStatusType.PARTIAL_ACCEPT.getCode(), getAcceptCode(editor));
                DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
                dotOtherCancel(otherSolution, project);
            }
        } else if (triggerScenerio.equals(DottingSceneInfo.MOVE_CARET.getSceneInfo())
                || triggerScenerio.equals(DottingSceneInfo.CHANGE_SLECTION.getSceneInfo())) {
            // 移动光标
            if (isTabAccept) {
                isTabAccept = false;
                return;
            }
            log.debug("Schedule Task, scenerio:{}, requestId:{}", triggerScenerio, requestInfo.getRequestId());
            // Copied because otherSolution is reassigned above, and a lambda may only capture
            // effectively final locals.
            List<ReformatCompletion> otherSolutionToDot = otherSolution;
            boolean isGenerationDoneToDot = isGenerationDone;
            // Tasks are keyed by request id. The lambda uses the generation state captured at
            // trigger time, not the shared flag when it runs.
            Debounce.schedule(requestInfo.getRequestId(), () -> {
                log.debug("Task scheduled, scenerio:{}, requestId:{}", triggerScenerio, requestInfo.getRequestId());
                // A finished generation sends the ignore-generated vote, then the request with
                // status IGNORE_GENERATED. A running one sends the request with its status
                // unchanged, then the ignore-generating vote.
                if (isGenerationDoneToDot) {
                    dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATED.getType());
                    dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATED.getCode(), "");
                    DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
                    requestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
                    DottingService.getInstance(project).dotRequest(requestInfo, Boolean.FALSE);
                } else {
                    DottingService.getInstance(project).dotRequest(requestInfo, Boolean.FALSE);
                    dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATING.getType());
                    dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATING.getCode(), "");
                    DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
                }
                dotOtherIgnore(otherSolutionToDot, project);
            });
        } else if (triggerScenerio.equals(DottingSceneInfo.ESPACE.getSceneInfo())) {
            // escape
            if (isGenerationDone) {
                // 取消采纳
                dotMessage.setRating(CodeDottingStatusType.CANCEL_GENERATED.getType());
                dotMessage.setTaskEvent(CodeDottingStatusType.CANCEL_GENERATED.getCode(), "");
                DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
                requestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
                DottingService.getInstance(project).dotRequest(requestInfo, Boolean.FALSE);
            } else {
                // 取消生成
                requestInfo.setRequestStatus(RequestStatusType.CANCEL.getValue());
                DottingService.getInstance(project).dotRequest(requestInfo, Boolean.FALSE);
                dotMessage.setRating(CodeDottingStatusType.CANCEL_GENERATING.getType());
                dotMessage.setTaskEvent(CodeDottingStatusType.CANCEL_GENERATING.getCode(), "");
                DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
            }
            dotOtherIgnore(otherSolution, project);
        }
    }

    /**
     * The snippet minus a tail as long as the remaining inlay is the part already typed, and the
     * result is true when that part is non-empty. Example: snippet "return a+b;" (11 chars) and
     * inlay "a+b;" (4) give "return " (7 chars), so the result is true.
     */
    private static boolean isCompletionFollow(@NotNull Project project, Editor editor) {
        CacheItem lastShowItem = CacheService.getInstance(project).getLastShowItem();
        if (lastShowItem == null) {
            return false;
        }
        String inlayString = getLastInlayString();
        String generatedSnippet = lastShowItem.getGeneratedSnippet();
        if (inlayString == null || generatedSnippet == null) {
            return false;
        }
        // An empty inlay means the whole suggestion was typed. The inlays are disposed and the
        // next-edit component reinitialised, and because the typed part is then the whole snippet,
        // the result is true for any non-empty snippet.
        if (inlayString.isEmpty()) {
            // 输入状态将inlay销毁
            CodePromptEditorManager.getInstance().disposeInlays(editor, true);
            NextEditComponentManager.getInstance(project).init(editor);
        }
        String acceptContent = "";
        // Guards the substring below against a negative end index.
        if (generatedSnippet.length() < inlayString.length()) {
            return false;
        }
        acceptContent = generatedSnippet.substring(0, generatedSnippet.length() - inlayString.length());
        return StringUtils.isNotEmpty(acceptContent);
    }

    /**
     * 续写跟随采点
     * @param editor 编辑器
     */
    public static void completionFollowDottingAccept(Editor editor) {
        Project project = editor.getProject();
        if (isTabAccept) {
            setLastInlayString(null);
            isTabAccept = false;
            return;
        }
        CacheItem lastShowItem = CacheService.getInstance(project).getLastShowItem();
        if (lastShowItem == null) {
            return;
        }
        String inlayString = getLastInlayString();
        String generatedSnippet = lastShowItem.getGeneratedSnippet();
        if (inlayString == null || generatedSnippet == null) {
            return;
        }

        // Derives the typed prefix exactly as isCompletionFollow does, so both agree on whether a
        // follow accept exists.
        String acceptContent = "";
        if (generatedSnippet.length() < inlayString.length()) {
            return;
        }
        acceptContent = generatedSnippet.substring(0, generatedSnippet.length() - inlayString.length());
        if (StringUtils.isEmpty(acceptContent)) {
            return;
        }

        JSONObject extraParams = new JSONObject();
        // PART marks a typed-through accept, distinct from the ALL sent for a Tab accept.
        extraParams.put("insertType", InsertType.PART);
        AcceptInfo acceptInfo = AcceptInfo.builder()
                .acceptType(AcceptType.INSERT.name())
                .acceptContent(acceptContent)
                .acceptLines(DottingUtil.getContentLine(acceptContent))
                .requestId(lastShowItem.getAnswerId())
                .sessionId(lastShowItem.getChatSessionId())
                .extraParams(extraParams.toJSONString())
                .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
        VoteAnswerData dotMessage = new VoteAnswerData();
        // getContentLine yields a string that is parsed here; a NumberFormatException is not
        // caught in this method, unlike in dotForDocumentChange.
        dotMessage.setAcceptLines(Integer.parseInt(DottingUtil.getContentLine(acceptContent)));
        dotMessage.setRating(CodeDottingStatusType.PARTIAL_ACCEPT_GENERATED.getType());
        dotMessage.setTotalLines(Integer.parseInt(DottingUtil.getContentLine(generatedSnippet)));
        dotMessage.setTotalCharacters(generatedSnippet.length());
        dotMessage.setAcceptedCharacters(acceptContent.length());
        dotMessage.setResponseId(lastShowItem.getAnswerId());
        dotMessage.setChatId(lastShowItem.getChatSessionId());
        dotMessage.setTaskEvent(CodeDottingStatusType.PARTIAL_ACCEPT_GENERATED.getCode(), acceptContent);
        dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
        DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

        // 更新采纳内容
        DevelopBehaviorService.getInstance(project).updateAcceptedFromEditor(
                lastShowItem.getAnswerId(), acceptContent);
        // The accepted text is also recorded, by answer id, for the currently edited file.
        VirtualFile file = FileUtil.getCurrentEditFile(project);

        CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(
                lastShowItem.getAnswerId(), acceptContent, file, null);

        // Clearing makes isCompletionFollow return false until a new inlay string is set, so the
        // same typed prefix is not reported twice.
        setLastInlayString(null);

        // 处理续写采纳，其他方案提交废采
        List<ReformatCompletion> allSolution = getOtherSolution(editor, null);
        if (CollectionUtils.isEmpty(allSolution)) {
            return;
        }
        List<ReformatCompletion> otherSolution = allSolution.stream()
                .filter(solution -> !lastShowItem.getAnswerId().equals(solution.getRequestId()))
                .collect(Collectors.toList());
        dotOtherCancel(otherSolution, project);
    }

    /**
     * 处理续写跟随采点
     * @param editor 编辑器
     */
    public static void handleCodeCompletionFollowingDot(Editor editor) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }
        DottingService dottingService = DottingService.getInstance(project);
        if (Boolean.TRUE.equals(dottingService.isCodeExtensionDevelopMode())) {
            dottingService.setCodeExtensionDevelopMode(false);
            return;
        }
        if (isCompletionFollow(project, editor)) {
            // 续写跟随采点
            completionFollowDottingAccept(editor);
        } else {
            // 输入状态采点
            dotForDocumentChange(editor);
        }
    }

    /**
     * Reports against lastRequestInfo rather than re-reading the editor, and uses isGenerationDone
     * as left by the last getRequestInfo call.
     */
    private static void dotForDocumentChange(Editor editor) {
        Project project = editor.getProject();
        if (project == null) {
            return;
        }

        if (lastRequestInfo == null) {
            return;
        }

        VoteAnswerData dotMessage = new VoteAnswerData();
        dotMessage.setResponseId(lastRequestInfo.getRequestId());
        dotMessage.setAcceptLines(0);
        try {
            // Output lines are stored as a string; an unparsable value aborts the whole report,
            // including the reports for other candidates.
            dotMessage.setTotalLines(Integer.parseInt(lastRequestInfo.getOutputLines()));
        } catch (NumberFormatException e) {
            log.error("Parse OutputLines fail:", e);
            return;
        }
        dotMessage.setTotalCharacters(lastRequestInfo.getModelOutput().length());
        dotMessage.setAcceptedCharacters(0);
        dotMessage.setChatId(lastRequestInfo.getSessionId());
        dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
        dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATING.getCode(), "");
        dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATING.getType());

        List<ReformatCompletion> otherSolution = new ArrayList<>();
        if (StringUtils.compare(lastRequestInfo.getRequestId(),
                SpiritEditorManagerImpl.getRequestId(editor)) == 0) {
            otherSolution = getOtherSolution(editor, lastRequestInfo.getRequestId());
        }

        // Only a finished generation changes the stored request's status; otherwise it is sent
        // with whatever status it already had.
        if (isGenerationDone) {
            // 取消采纳
            dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATED.getCode(), "");
            dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATED.getType());
            lastRequestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
        }

        log.debug("Schedule Task, scenerio:DocumentChange, requestId:{}", lastRequestInfo.getRequestId());
        List<ReformatCompletion> otherSolutionToDot = otherSolution;
        // Captured so that the deferred task reports the request that triggered it, even if a
        // later dottingRequest replaces lastRequestInfo before the task runs.
        RequestInfo requestInfoToDot = lastRequestInfo;
        Debounce.schedule(requestInfoToDot.getRequestId(), () -> {
            log.debug("Task scheduled, scenerio:DocumentChange, requestId:{}", requestInfoToDot.getRequestId());
            DottingService.getInstance(project).dotRequest(requestInfoToDot, Boolean.FALSE);
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
            dotOtherIgnore(otherSolutionToDot, project);
        });
    }

    /**
     * Used when one candidate was accepted: each other candidate's request gets status
     * IGNORE_GENERATED and a cancel-generated vote. Null entries and entries without RequestInfo
     * are skipped, and unlike dotOtherIgnore there is no develop-mode check.
     */
    private static void dotOtherCancel(List<ReformatCompletion> otherSolution, Project project) {
        if (CollectionUtils.isEmpty(otherSolution)) {
            log.debug("OtherSolution is empty");
            return;
        }
        otherSolution.forEach(solution -> {
            if (solution == null) {
                return;
            }
            RequestInfo requestInfo = solution.getRequestInfo();
            if (requestInfo == null) {
                log.info("OtherSolution RequestInfo is empty, answerId: {}", solution.getRequestId());
                return;
            }
            requestInfo.setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
            DottingService.getInstance(project).dotRequest(requestInfo, Boolean.FALSE);
            VoteAnswerData dotMessage = new VoteAnswerData();
            dotMessage.setResponseId(solution.getRequestId());
            dotMessage.setAcceptLines(0);
            // Total lines come from the candidate's displayed context, while total characters come
            // from its request's model output.
            dotMessage.setTotalLines(getCurrentLines(solution));
            dotMessage.setTotalCharacters(requestInfo.getModelOutput().length());
            dotMessage.setAcceptedCharacters(0);
            dotMessage.setChatId(requestInfo.getSessionId());
            dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
            dotMessage.setTaskEvent(CodeDottingStatusType.CANCEL_GENERATED.getCode(), "");
            dotMessage.setRating(CodeDottingStatusType.CANCEL_GENERATED.getType());
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
        });
    }

    /**
     * Used when the shown suggestion was dismissed: each other candidate with RequestInfo is sent
     * with status IGNORE_GENERATED and an ignore-generated vote. Nothing is sent in develop mode.
     */
    public static void dotOtherIgnore(List<ReformatCompletion> otherSolution, Project project) {
        if (Boolean.TRUE.equals(DottingService.getInstance(project).isCodeExtensionDevelopMode())) {
            return;
        }
        if (CollectionUtils.isEmpty(otherSolution)) {
            return;
        }
        otherSolution.forEach(solution -> {
            if (solution == null) {
                return;
            }

            RequestInfo requestInfo = solution.getRequestInfo();

            if (requestInfo == null) {
                return;
            }
            solution.getRequestInfo().setRequestStatus(RequestStatusType.IGNORE_GENERATED.getValue());
            DottingService.getInstance(project).dotRequest(solution.getRequestInfo(), Boolean.FALSE);
            VoteAnswerData dotMessage = new VoteAnswerData();
            dotMessage.setResponseId(solution.getRequestId());
            dotMessage.setAcceptLines(0);
            dotMessage.setTotalLines(getCurrentLines(solution));
            dotMessage.setTotalCharacters(requestInfo.getModelOutput().length());
            dotMessage.setAcceptedCharacters(0);
            dotMessage.setChatId(requestInfo.getSessionId());
            dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
            dotMessage.setTaskEvent(CodeDottingStatusType.INGNOR_GENERATED.getCode(), "");
            dotMessage.setRating(CodeDottingStatusType.INGNOR_GENERATED.getType());
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);
        });
    }

    /**
     * Besides returning the current solution's RequestInfo, this updates isGenerationDone; with no
     * current solution it returns null and leaves the flag unchanged.
     */
    private static RequestInfo getRequestInfo(@NotNull Editor editor) {
        ReformatCompletion currentSolution = getCurrentSolution(editor);
        if (currentSolution == null) {
            return null;
        }
        isGenerationDone = currentSolution.getGenerationDoneState();
        return currentSolution.getRequestInfo();
    }

    /**
     * 获取编辑器其他应该废采的建议
     *
     * @param editor           编辑器
     * @param filteredRequestId 过滤requestId
     * @return 其他补全建议列表
     */
    public static List<ReformatCompletion> getOtherSolution(@NotNull Editor editor, String filteredRequestId) {
        // 获取所有方案
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getLastRequestResult(editor);
        // Returns null rather than an empty list; the callers in this class pass it through
        // CollectionUtils.isEmpty, which accepts null.
        if (requestResultOpt.isEmpty()) {
            return null;
        }
        EditorRequestResult editorRequestResult = requestResultOpt.get();
        List<ReformatCompletion> originSolution = editorRequestResult.getOriginCompletions();
        if (CollectionUtils.isEmpty(originSolution)) {
            return null;
        }
        // A null or empty filter returns the origin list as is.
        if (StringUtil.isEmpty(filteredRequestId)) {
            return originSolution;
        }
        // Candidates whose request id is null are kept, because equals is called on the filter id.
        Stream<ReformatCompletion> stream = originSolution.stream()
                .filter(solution -> !filteredRequestId.equals(solution.getRequestId()));
        return stream != null ? stream.collect(Collectors.toList()) : null;
    }

    /**
     * Returns "" when there is no current solution, otherwise that solution's chat session id.
     */
    private static String getSessionId(@NotNull Editor editor) {
        ReformatCompletion currentSolution = getCurrentSolution(editor);
        if (currentSolution == null) {
            return "";
        }
        return currentSolution.getChatSessionId();
    }

    private static String getAcceptCode(@NotNull Editor editor) {
        ReformatCompletion currentSolution = getCurrentSolution(editor);
        if (currentSolution == null) {
            return "";
        }
        return currentSolution.getContext();
    }

    /**
     * Returns 0 for a null candidate; otherwise it parses the line count that DottingUtil derives
     * from the context.
     */
    private static int getCurrentLines(@NotNull ReformatCompletion currentSolution) {
        if (currentSolution == null) {
            return 0;
        }
        return Integer.parseInt(DottingUtil.getContentLine(currentSolution.getContext()));
    }

    /**
     * Same line count as the overload above, taken from the editor's current solution.
     */
    private static int getCurrentLines(@NotNull Editor editor) {
        ReformatCompletion currentSolution = getCurrentSolution(editor);
        if (currentSolution == null) {
            return 0;
        }
        return Integer.parseInt(DottingUtil.getContentLine(currentSolution.getContext()));
    }

    /**
     * Counts characters of the current solution's context, or 0 when the editor has none.
     */
    private static int getCharactersCount(@NotNull Editor editor) {
        ReformatCompletion currentSolution = getCurrentSolution(editor);
        if (currentSolution == null) {
            return 0;
        }
        return currentSolution.getContext().length();
    }

    @Nullable
    private static ReformatCompletion getCurrentSolution(@NotNull Editor editor) {
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResultOpt.isEmpty()) {
            return null;
        }
        EditorRequestResult editorRequestResult = requestResultOpt.get();
        return editorRequestResult.getCurrentSolution();
    }

    /**
     * 设置最后inlayString
     * @param inlayString 字符串
     */
    public static void setLastInlayString(String inlayString) {
        CodeGenerationDottingUtil.lastInlayString = inlayString;
    }

    public static String getLastInlayString() {
        return lastInlayString;
    }
}
