/*
 * Runs the inline code-completion cycle for an IntelliJ editor. editorModified checks login and
 * the settings switches, builds an EditorRequest from the trigger point and shows a waiting inlay.
 * It then either replays cached snippets at once or queues a delayed background fetch through
 * requestAlarm. The fetch subscriber buffers streamed ReformatCompletion items and, when the
 * stream completes, stores the last one in EditorStatusService and draws it on the EDT via
 * showWindowBar and insertInlays. applyCompletion later writes the selected solution into the
 * document and reports the acceptance. Inlay removal goes through the per-editor KEY_PROCESSING
 * flag, so a dispose requested while another is running on the same editor is dropped.
 */
package com.huawei.snap.code.editor;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.TriggerPoint;
import com.huawei.codeelf.common.decorations.TipEditorLinePainter;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.settings.CommonSwitchEnum;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codemate.codecore.preprocessing.debounce.Debounce;
import com.huawei.codemate.localcore.cache.CacheItem;
import com.huawei.codemate.localcore.cache.CacheService;
import com.huawei.codemate.localcore.cache.CacheTools;
import com.huawei.snap.chat.util.LoginStatusChangedHandler;
import com.huawei.snap.code.completions.EditorInlayUtil;
import com.huawei.snap.code.completions.EditorRequest;
import com.huawei.snap.code.completions.InlayMessage;
import com.huawei.snap.code.completions.PromptCompletionType;
import com.huawei.snap.code.completions.ReformatCompletion;
import com.huawei.snap.code.completions.SpiritCompletionService;
import com.huawei.snap.code.completions.SpiritEditorInlay;
import com.huawei.snap.code.completions.exception.OperationalException;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.code.ui.settings.EnableXlContextEnum;
import com.huawei.snap.code.ui.settings.SettingsPanel;
import com.huawei.snap.code.ui.settings.SettingsUtil;
import com.huawei.snap.code.util.AutoAddImportsUtil;
import com.huawei.snap.code.util.CodeGenerationDottingUtil;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.code.util.EditorRequestUtil;
import com.huawei.snap.code.util.ScheduledDotting;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.CacheItemWithDotting;
import com.huawei.snap.dotting.model.CodeDottingStatusType;
import com.huawei.snap.dotting.model.DottingSceneInfo;
import com.huawei.snap.dotting.model.InsertType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.huawei.snap.nes.NextEditComponentManager;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.injected.editor.EditorWindow;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.FoldRegion;
import com.intellij.openapi.editor.FoldingModel;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.util.EditorUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.KeyWithDefaultValue;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread;
import com.intellij.util.concurrency.annotations.RequiresEdt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-editor state is not kept in fields here; it lives in EditorStatusService and in editor user
 * data under KEY_PROCESSING, and each of those is looked up by the editor passed in.
 */
public class SpiritEditorManagerImpl implements CodePromptEditorManager {
    private static final Logger log = LoggerFactory.getLogger(SpiritEditorManagerImpl.class);

    /**
     * Guard read by isProcessing and wrapProcessing and set only inside wrapProcessing. Its
     * default is false, so an editor that has never been through wrapProcessing reads as not
     * processing.
     */
    private static final Key<Boolean> KEY_PROCESSING = KeyWithDefaultValue.create("copilot.processing", false);

    /**
     * 请求时延时, 单位ms
     */
    private static final int REQUEST_DELAY_MILLIS = 75;

    /**
     * schedules the completion requests
     */
    private final Alarm requestAlarm;

    private boolean showInlay = true;

    /**
     * Default Constructor
     */
    public SpiritEditorManagerImpl() {
        // Queued requests run on a pooled thread, not the EDT. Passing this manager as the parent
        // disposable ties the alarm's lifetime to the manager, so pending requests go away when
        // the manager is disposed.
        this.requestAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
    }

    /**
     * Completions are offered only in writable, multi-line, live editors that are neither embedded
     * in a dialog wrapper nor injected-language windows.
     */
    @Override
    @RequiresEdt
    public boolean isAvailable(@NotNull Editor editor) {
        boolean editorModelCondition = !editor.isViewer() && !editor.isOneLineMode() && !editor.isDisposed();
        // An editor that is not an EditorEx cannot report dialog embedding, so it passes this part
        // of the check.
        boolean editorWindowCondition = !(editor instanceof EditorEx) || !((EditorEx) editor).isEmbeddedIntoDialogWrapper();
        // An EditorWindow is the injected-language view over a host editor. Rejecting it means
        // inlays are only ever attached to host editors.
        return editorModelCondition && editorWindowCondition && !(editor instanceof EditorWindow);
    }

    /**
     * Get request ID for the given editor
     *
     * @param editor the active editor
     * @return request ID
     */
    public static String getRequestId(@NotNull Editor editor) {
        // An editor with no stored request result yields an empty string rather than null.
        // Otherwise the id is read from the solution currently selected in the result, not from
        // the EditorRequest itself.
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResultOpt.isEmpty()) {
            return "";
        }

        EditorRequestResult editorRequestResult = requestResultOpt.get();
        ReformatCompletion currentSolution = editorRequestResult.getCurrentSolution();
        return currentSolution.getRequestId();
    }

    /**
     * Counts only inlays whose renderer is a PromptInlayRenderer inside searchRange. Inlays drawn
     * by the IDE or by other plugins are left out of the total.
     */
    @Override
    public long countCompletionInlays(@NotNull Editor editor, @NotNull TextRange searchRange) {
        // Unavailable editors report zero, the same value an editor with no prompt inlays gives.
        if (!isAvailable(editor)) {
            return 0L;
        }

        long totalCount = 0L;
        int startOffset = searchRange.getStartOffset();
        int endOffset = searchRange.getEndOffset();
        InlayModel inlayModel = editor.getInlayModel();
        // InlayModel keeps block, after-line-end and inline inlays in separate collections, so
        // each kind is queried and filtered on its own and the three counts are summed.
        totalCount = totalCount
                + inlayModel.getBlockElementsInRange(startOffset, endOffset)
                .stream()
                .filter((inlay) ->
                        inlay.getRenderer() instanceof PromptInlayRenderer
                )
                .count();
        totalCount = totalCount
                + inlayModel.getAfterLineEndElementsInRange(
                startOffset, endOffset
        )
                .stream()
                .filter((inlay) ->
                        inlay.getRenderer() instanceof PromptInlayRenderer
                )
                .count();
        totalCount = totalCount
                + inlayModel.getInlineElementsInRange(
                startOffset, endOffset
        )
                .stream()
                .filter((inlay) ->
                        inlay.getRenderer() instanceof PromptInlayRenderer
                )
                .count();
        return totalCount;
    }

    /**
     * Writes the editor's current solution into the document, moves the caret past it, optionally
     * reformats it, updates the caches, and sends the accept, vote, telemetry and ignore reports.
     */
    @Override
    public void applyCompletion(@NotNull Project project, @NotNull Editor editor) {
        // Nothing is applied when the editor has no stored request result, or further down when
        // that result has no current solution.
        Optional<EditorRequestResult> requestResultOpt = EditorStatusService.getInstance().getRequestResult(editor);
        if (requestResultOpt.isEmpty()) {
            return;
        }
        // The request's new content is what getApplyContext derives the cached context string
        // from.
        String content = requestResultOpt.get().getRequest().getNewContent();
        EditorRequestResult editorRequestResult = requestResultOpt.get();
        EditorRequest request = editorRequestResult.getRequest();
        ReformatCompletion currentSolution = editorRequestResult.getCurrentSolution();
        if (currentSolution == null) {
            return;
        }
        // Import-on-the-fly is switched on for the request's PSI file before any text is written.
        AutoAddImportsUtil.enableImportsOnTheFly(request.getFile());
        // Document edits, the caret move and the reformat all run inside one write command, so the
        // IDE treats them as a single undoable step.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            Document document = editor.getDocument();

            String context = currentSolution.getApplyContext(content);
            String requestId = currentSolution.getRequestId();
            String taskId = currentSolution.getTaskId();
            log.info("TAB applyCompletion");
            // Message indices are relative to the caret offset at the moment of acceptance.
            // startOffset stays fixed, and endOffset grows by the length of each inserted text.
            int startOffset = editor.getCaretModel().getOffset();
            int endOffset = startOffset;
            List<InlayMessage> messages = currentSolution.getInlayMessages();

            // Messages are inserted from last to first, and every offset is computed from the same
            // startOffset. When indices ascend, no insert moves the text at the positions of the
            // earlier messages. Example: with 'ab' at index 0 and 'cd' at index 3, 'cd' goes in at
            // caret+3 first, then 'ab' at caret+0.
            for (int i = messages.size() - 1; i >= 0; i--) {
                InlayMessage message = messages.get(i);
                String text = String.join("\n", message.getText());
                // A non-empty block message gets a leading newline so it starts on its own line.
                // That newline counts toward endOffset together with the joined lines.
                if (message.getType() == PromptCompletionType.BLOCK && message.getText().size() != 0) {
                    text = "\n" + text;
                }
                document.insertString(startOffset + message.getIndex(), text);
                endOffset += text.length();
            }
            // endOffset ends up as startOffset, plus the total inserted length, plus the index of
            // the last message in the list. Example: caret at 100 and a single inline message
            // 'foo()' at index 0 give 100 + 5 + 0 = 105.
            endOffset += (messages.get(messages.size() - 1).getIndex());
            // 点击Tab接受生成代码, DotTing (before the caret move below, whose caret event it marks as the accept's own)
            CodeGenerationDottingUtil.dottingRequest(editor, DottingSceneInfo.TAB_ACCEPT.getSceneInfo());
            // The caret is placed at endOffset and scrolled into view only after the dotting call
            // above has run.
            editor.getCaretModel().moveToOffset(endOffset);
            editor.getScrollingModel().scrollToCaret(ScrollType.MAKE_VISIBLE);

            PsiFile psiFile = request.getFile();
            // The reformat runs only when NextEditComponentManager.init returns false for this
            // editor. It then also needs the IDE check and the 'reformat after' setting equal to
            // the enable value, and it covers startOffset to endOffset.
            if (!NextEditComponentManager.getInstance(project).init(editor)) {
                // 自动代码格式化(条件：IDEA版本 && 开关：打开)
                boolean useAutoFormat = PluginInfoUtils.isIDEAVersion()
                        && CommonSwitchEnum.enable.value.equals(PropertiesComponent.getInstance().
                        getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatafter"));
                if (useAutoFormat) {
                    formatCode(project, psiFile, startOffset, endOffset);
                }
            }

            String language = EditorRequestUtil.getLanguage(request);
            // The accepted context, the text above and below the request, the session id and the
            // extension info become one cache entry, keyed by the request id of the current
            // solution.
            CacheItem cacheItem = new CacheItemWithDotting(
                    currentSolution.getRequestId(), context, language,
                    currentSolution.getChatSessionId(), request.getAboveText(),
                    request.getFollowingText(), currentSolution.getExtensionId(), currentSolution.getExtensionVersion(),currentSolution.getRequestInfo());

            // The entry goes into the L2 cache, filed under the recent words of the above-caret
            // text and the request's trigger type.
            CacheService.insertL2Cache(
                    CacheTools.getRecentWords(request.getAboveText()), cacheItem, request.getTriggerType());
            // The recent cache is cleared after every accept, so earlier recent hits cannot be
            // replayed for the changed document.
            CacheService.getInstance(project).cleanRecentCache();

            // Debounce records the accept only when the request's above text matches what Debounce
            // compares against in checkEqual.
            if (Debounce.checkEqual(request.getAboveText())) {
                Debounce.acceptGenerate();
            }

            // The switch is read from the common bundle as a string and must equal "true" exactly.
            // The upload runs on the common fork-join pool, outside the write command.
            if (CommonBundle.message("scheduled.upload.switch").equals("true")) {
                CompletableFuture.runAsync(() ->
                        ScheduledDotting.handleScheduledDotting(project, requestId, currentSolution.getFilePath(), currentSolution.getAcceptLines()));
            }

            // In code-extension develop mode the method ends here. None of the accept, vote,
            // telemetry or ignore reports below are sent in that mode.
            if (DottingService.getInstance(project).isCodeExtensionDevelopMode()) {
                return;
            }

            // 接受代码采纳打点，评价数据的打点，代码库数据的打点
            String generatedSnippet = CacheService.getInstance(project).getLastShowItem().getGeneratedSnippet();
            // generatedLines is passed to Integer.parseInt twice below, so it must hold a plain
            // decimal line count.
            String generatedLines = DottingUtil.getContentLine(generatedSnippet);
            JSONObject extraParams = new JSONObject();
            // InsertType.ALL, together with the INSERT accept type, marks the whole snippet as
            // taken.
            extraParams.put("insertType", InsertType.ALL);
            AcceptInfo acceptInfo = AcceptInfo.builder()
                    .requestId(requestId)
                    .acceptType(AcceptType.INSERT.name())
                    .acceptContent(generatedSnippet)
                    .acceptLines(generatedLines)
                    .sessionId(currentSolution.getChatSessionId())
                    .extraParams(extraParams.toJSONString())
                    .build();
            DottingService.getInstance(project).dotAccept(acceptInfo);

            // A full acceptance is reported with accepted equal to total, for both the line count
            // and the character count.
            VoteAnswerData dotMessage = new VoteAnswerData();
            dotMessage.setResponseId(requestId);
            dotMessage.setChatId(CacheService.getInstance(project).getLastShowItem().getChatSessionId());
            dotMessage.setRating(CodeDottingStatusType.FULLY_ACCEPT.getType());
            dotMessage.setAcceptLines(Integer.parseInt(generatedLines));
            dotMessage.setTotalLines(Integer.parseInt(generatedLines));
            dotMessage.setTotalCharacters(generatedSnippet.length());
            dotMessage.setAcceptedCharacters(generatedSnippet.length());
            dotMessage.setTaskEvent(CodeDottingStatusType.FULLY_ACCEPT.getCode(), generatedSnippet);
            dotMessage.setFilePath(FileUtil.getRelativeFilePath(project));
            DottingService.getInstance(project).dotCodeGenToAgent(dotMessage);

            // Telemetry records the accepted snippet under the request id against the request
            // file's virtual file.
            CodeHubTelemetryAcceptService.getInstance(project).addAcceptContent(requestId, generatedSnippet, psiFile.getVirtualFile(), null);

            // 对于其他没有被采纳的方案，上报忽略打点
            List<ReformatCompletion> otherSolution = CodeGenerationDottingUtil.getOtherSolution(editor, requestId);
            CodeGenerationDottingUtil.dotOtherIgnore(otherSolution, project);
        });
    }

    /**
     * Reformats startOffset to endOffset of the request's PSI file using the project code style.
     */
    private void formatCode(@NotNull Project project, EditorRequest request, int startOffset, int endOffset) {
        PsiFile psiFile = request.getFile();
        CodeStyleManager.getInstance(project).reformatText(psiFile, startOffset, endOffset);
    }

    /**
     * Reformats only the range startOffset to endOffset of psiFile, leaving the rest of the file
     * untouched. The only caller shown, applyCompletion, calls it from inside its write command.
     */
    private void formatCode(@NotNull Project project, PsiFile psiFile, int startOffset, int endOffset) {
        CodeStyleManager.getInstance(project).reformatText(psiFile, startOffset, endOffset);
    }

    /**
     * Removes every prompt inlay in the whole document. Unavailable editors are skipped, and so is
     * any call that arrives while KEY_PROCESSING is set for the editor.
     */
    @Override
    @RequiresEdt
    public void disposeInlays(@NotNull Editor editor, boolean clearProcessingRequest) {
        log.debug("[disposeInlays] start to dispose inlays.");
        if (!isAvailable(editor)) {
            return;
        }

        // The same flag is checked again inside wrapProcessing; returning here also avoids
        // building the closure.
        if (isProcessing(editor)) {
            return;
        }

        log.debug("[disposeInlays] start to wrap processing.");
        wrapProcessing(editor, () -> {
            // The range runs from 0 to the document length, so every prompt inlay in the document
            // is collected.
            List<PromptInlayRenderer> inlayRenderers = collectInlays(editor,
                    0, editor.getDocument().getTextLength()
            );
            disposeInlays(
                    inlayRenderers,
                    clearProcessingRequest
            );
        });
    }

    /**
     * Returns true when all the whitespace trim would strip comes from the leading plain spaces.
     * Examples: '  ab' counts 2 and trim removes 2, so true. '  ab ' counts 2 but trim removes 3,
     * so false. ' \tab' counts 1 but trim removes 2, so false. An empty string gives 0 == 0, so
     * true.
     */
    public boolean determineNewlineCharacter(String context) {
        // 获取context中前面有多少个空格
        int whiteSpaceCount = 0;
        // Only the character ' ' is counted; a tab or any other leading whitespace ends the count.
        for (int i = 0; i < context.length(); i++) {
            String str = context.substring(i, i + 1);
            if (!str.equals(" ")) {
                break;
            }
            whiteSpaceCount++;
        }

        // 获取context中去除前后空格的长度，并获取二者之差
        int diff = context.length() - context.trim().length();
        return whiteSpaceCount == diff;
    }

    /**
     * Same as the two-argument form, but prompt inlays are collected only from offset 0 to
     * endOffSet. Inlays beyond that offset stay in place.
     */
    public void disposeInlays(@NotNull Editor editor, boolean clearProcessingRequest, int endOffSet) {
        log.debug("[disposeInlays] start to dispose inlays.");
        if (!isAvailable(editor)) {
            return;
        }

        if (isProcessing(editor)) {
            return;
        }

        log.debug("[disposeInlays] start to wrap processing.");
        wrapProcessing(editor, () -> {
            List<PromptInlayRenderer> inlayRenderers = collectInlays(editor,
                    0, endOffSet
            );
            disposeInlays(
                    inlayRenderers,
                    clearProcessingRequest
            );
        });
    }

    /**
     * 大模型触发补全
     *
     * @param editor            editor
     * @param point             填充信息
     * @param force             true用户手动的触发生成代码
     * @param refresh           true刷新展示方案
     * @param proactivelyTrigger 主动触发为true
     */
    @Override
    @RequiresEdt
    public void editorModified(@NotNull Editor editor, TriggerPoint point, boolean force, boolean refresh, boolean proactivelyTrigger, boolean whetherAccept, String triggerType) {
        // Checks login and the SDK conflict, reads the settings switches, and builds the request.
        // It then either serves cached snippets or shows a waiting inlay and queues a delayed
        // fetch.
        log.info("editorModified");
        // 判断用户登录状态，未登录不允许生成
        if (!LoginService.getInstance().isLogin()) {
            // A proactive trigger always shows the login dialog tip.
            if (proactivelyTrigger) {
                // 主动触发，没有通知，单独弹窗提示
                LoginStatusChangedHandler.showLoginTip(editor.getProject());
            } else {
                // A passive trigger shows the closable login notification only while the persisted
                // shouldTip flag is set.
                if (CodeElfPersistentState.getInstance().shouldTip) {
                    NotificationAction action = LoginStatusChangedHandler.getNotificationAction(
                            editor.getProject(), I18nBundle.message("login.quick.title"));
                    LoginService.getInstance().showLoginTipListWithClose(editor.getProject(),
                            I18nBundle.message("login.chat.tip.info", PluginInfoUtils.getPluginName()), action);
                }
            }
            // Without a login nothing is requested, whether or not a tip was shown.
            return;
        }

        // When the code-generation switch does not parse as true and SDKCompletionManager's check
        // is on, generation goes ahead only if the cache service already holds inlay items.
        // Otherwise it stops and logs the conflict with the IDE's completion.
        if (!Boolean.parseBoolean(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenEnableSwitch"))
                && SDKCompletionManager.getInstance().getCheck()) {
            if (CacheService.getInstance(editor.getProject()).getInlayItem() != null) {
                //SDK插件已经拉起代码生成，继续处理
            } else {
                log.info("[Code Generation] Conflict with IDE's completion");
                return;
            }
        }

        Project project = editor.getProject();
        // Without a project no request is built, but a refresh still ends with the finished event
        // being published.
        if (project == null) {
            if (refresh) {
                CodeGenerationUtil.publishCodeGenerationFinished();
            }
            return;
        }
        // The debounce trigger is set before the caret check, so it is set even when multiple
        // carets stop the request below.
        Debounce.setTrigger(true);
        // Requests are built only for zero or one caret. Each switch read below comes from
        // PropertiesComponent, and a property that was never set reads as disabled.
        if (editor.getCaretModel().getCaretCount() <= 1) {
            // 判断是否获取开源库引用
            boolean isRemoteCodeSnippetSearchEnabled = SettingsUtil.isRetrievalInOpenSourceEnabled();

            // 判断是否只获取引用内容
            boolean isRetrievalOnlyEnabled =
                    Boolean.valueOf(PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.queryKnowledgeOnlySwitch"));

            // 判断是否获取本地工程引用
            boolean isLocalCodeSnippetSearchEnabled = CommonSwitchEnum.enable.value.equals(
                    PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.localProjectRetrieval"));

            // 自动fix开关
            boolean useCodeFix = CommonSwitchEnum.enable.value.equals(
                    PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautofix"));

            // 自动代码格式化开关
            boolean useAutoFormat = CommonSwitchEnum.enable.value.equals(
                    PropertiesComponent.getInstance().getValue("com.huawei.code.spirit.ui.settings.SettingsPanel.enableautoreformatbefore"));

            // 上下文类型配置
            List<String> xlContextExtractionParas = new ArrayList<>();
            // Each context-type key whose value equals the enable value contributes the part of
            // its name left after the settings prefix. Example: an enabled key ending in
            // 'enableFoo' adds 'Foo'.
            for (String propertyKey : SettingsPanel.xlContextTypeKeys) {
                if (EnableXlContextEnum.enable.value.equals(PropertiesComponent.getInstance().getValue(propertyKey))) {
                    xlContextExtractionParas.add(propertyKey.replaceFirst("com.huawei.code.spirit.ui.settings.SettingsPanel.enable", ""));
                }
            }

            // The request is built from the trigger point fields and the switch values read above.
            // create may return null, which is handled below.
            EditorRequest request = SpiritCompletionService.create(
                    editor,
                    point.getPreLineEndOffset(),
                    point.getNewLineOffset(),
                    point.getDocComment(),
                    point.getMethodSignature(),
                    point.getWhiteSpaceBeforeMethod(),
                    point.getRetrievedContext(),
                    proactivelyTrigger,
                    // <-- mode for the prompt template
                    point.getMode(),
                    point.getAboveText(),
                    point.getFollowingText(),
                    "",
                    isRemoteCodeSnippetSearchEnabled,
                    isRetrievalOnlyEnabled,
                    isLocalCodeSnippetSearchEnabled,
                    useCodeFix,
                    useAutoFormat,
                    xlContextExtractionParas,
                    triggerType
                    );

            EditorRequestResult editorRequestResult = new EditorRequestResult(request);
            editorRequestResult.setNumberZero();
            // A null request stops here; a refresh still publishes the finished event.
            if (request == null) {
                if (refresh) {
                    CodeGenerationUtil.publishCodeGenerationFinished();
                }
                return;
            }

            // The text before the caret is read under a read action and used as the key for the
            // recent-cache lookup.
            String aboveText = ReadAction.compute(() -> {
                return editor.getDocument().getText().substring(0, editor.getCaretModel().getOffset());
            });
            CacheService.getInstance(project).queryRecentCache(aboveText);
            List<CacheItem> inlayItem = CacheService.getInstance(project).getInlayItem();
            // For passive triggers with cached items, the cached snippets become completions for
            // this request and are stored as the editor's result. The current one is drawn at once
            // and no fetch is queued.
            if (!proactivelyTrigger && inlayItem != null) {
                CacheService.getInstance(project).cleanInlay();
                // The PSI file's language display name, lowercased with Locale.ROOT, is given as
                // the language of every rebuilt completion.
                PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
                List<ReformatCompletion> completions = new ArrayList<>();
                inlayItem.forEach((CacheItem cacheItem) -> {
                    // Every cached item is cast to CacheItemWithDotting, so the recent cache must
                    // hold only that subtype here.
                    CacheItemWithDotting item = (CacheItemWithDotting) cacheItem;
                    ReformatCompletion completion = new ReformatCompletion(
                            item.getGeneratedSnippet(), request, null,
                            item.getAnswerId(), null, null,
                            file.getLanguage().getDisplayName().toLowerCase(Locale.ROOT),
                            item.getChatSessionId(), item.getRequestInfo(), true);
                    completions.add(completion);
                });
                EditorStatusService.getInstance().updateCacheRequestResult(editor, request, completions);
                // The current solution is read back after updateCacheRequestResult, so it is
                // whichever entry that method selected.
                ReformatCompletion completion = EditorStatusService.getInstance().getRequestResult(editor).get().getCurrentSolution();
                // Arguments: dispose existing inlays, show key tips, show the next toolbar, not a
                // refresh.
                insertInlays(completion, request, editor, true, true, true, false);
                // When SDKCompletionManager's check is on, it also shows its own inlay for the
                // cached result.
                if (SDKCompletionManager.getInstance().getCheck()) {
                    SDKCompletionManager.getInstance().showInlay();
                }
                return;
            }
            // Marks completion as in progress for the line painter. disposeInlays(list, ...) sets
            // the flag back to false when it removes inlays.
            TipEditorLinePainter.isCompleting = true;
            // A refresh keeps the current display. Only a fresh trigger posts the waiting inlay,
            // and because it goes through invokeLater it is drawn after this method returns.
            if (!refresh) {
                //展示等待中的inlay
                ApplicationManager.getApplication().invokeLater(() -> {
                    insertInlaysNew(request, editor, true, true, whetherAccept);
                });
            }
            // The request is stored as the editor's processing request before it is queued.
            // isActiveRequest compares against this stored request when results arrive.
            EditorStatusService.getInstance().storeProcessingRequest(editor, request);
            queueCompletionRequest(editor, request, force, refresh, whetherAccept);
        }
    }

    /**
     * Strips trailing spaces and ideographic spaces, then one trailing newline, then trailing
     * spaces again. Example: 'ab \n ' becomes 'ab \n', then 'ab ', then 'ab'. The first trim must
     * leave at least one character, because the last character is indexed directly.
     */
    private static String trimRightNew(String str) {
        String trimString = trimRightWhiteSpace(str);
        if (trimString.substring(trimString.length() - 1, trimString.length()).equals("\n")) {
            trimString = trimString.substring(0, trimString.length() - 1);
        }

        return trimRightWhiteSpace(trimString);
    }

    /**
     * Removes only runs of U+0020 and U+3000 at the end; tabs and newlines stay. Null and empty
     * input is returned unchanged.
     */
    private static String trimRightWhiteSpace(String str) {
        if (str != null && !str.equals("")) {
            return str.replaceAll("[\u3000 ]+$", "");
        }

        return str;
    }

    /**
     * Cuts the string at the first index of its trailing whitespace run, using
     * Character.isWhitespace. Example: for 'ab  ' the scan sets index to 3, then 2, stops at 'b',
     * and returns 'ab'. Null or empty input is returned as is, and a string that trims to nothing
     * becomes "".
     */
    public static String trimRight(String source) {
        if (!hasLength(source)) {
            return source;
        } else if (source.trim().length() == 0) {
            return "";
        }

        int index = 0;
        for (int i = source.length() - 1; i >= 0; i--) {
            if (Character.isWhitespace(source.charAt(i))) {
                index = i;
            } else {
                break;
            }
        }
        // index stays 0 when the last character is not whitespace, and the source is then returned
        // unchanged.
        return index != 0 ? source.substring(0, index) : source;
    }

    /**
     * Null-safe test for a string with at least one character.
     */
    public static boolean hasLength(String str) {
        return (str != null && str.length() > 0);
    }

    /**
     * Drops the completion if the request is no longer the current, stored one for the editor, or
     * if the editor lacks focus. Otherwise it passes all flags to doInsertInlays.
     */
    @Override
    public void insertInlays(
            @NotNull ReformatCompletion completion,
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays,
            boolean showKeyTips,
            boolean needToShowNext,
            boolean refresh
    ) {
        if (!isActiveRequest(request, editor)) {
            log.debug("skipping insertion of inlay because request was cancelled");
            return;
        }

        if (!PromptEditorUtil.isFocusedEditor(editor)) {
            log.debug("Not inserting inlays into editor without focus.");
            return;
        }

        doInsertInlays(
                completion,
                request,
                editor,
                disposeExistingInlays,
                showKeyTips,
                needToShowNext,
                refresh
        );
    }

    /**
     * Shows the waiting placeholder for a request. Unlike insertInlays it checks only editor
     * focus, not whether the request is still active.
     */
    @Override
    public void insertInlaysNew(
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays,
            boolean showKeyTips,
            boolean whetherAccept
    ) {
        if (!PromptEditorUtil.isFocusedEditor(editor)) {
            log.debug("Not inserting inlays into editor without focus.");
            return;
        }

        doInsertInlaysNew(
                request,
                editor,
                disposeExistingInlays,
                showKeyTips,
                whetherAccept
        );
    }

    /**
     * True when the offset lies inside a collapsed fold region. Callers pass a line start offset
     * to test whether that line is folded away.
     */
    private boolean checkIsFolding(Editor editor, int renderLine) {
        FoldingModel foldingModel = editor.getFoldingModel();
        final FoldRegion foldRegion = foldingModel.getCollapsedRegionAtOffset(renderLine);
        if (foldRegion != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns three elements: the adjusted render offset (Integer), whether that offset is inside
     * a collapsed fold (Boolean), and the on-screen text of the offset's visual line (String,
     * empty outside a fold).
     */
    public Object[] getRender(Editor editor, int renderOffset, EditorRequest request, String type) {
        Object[] result = new Object[3];
        FoldingModel foldingModel = editor.getFoldingModel();
        // -1 is treated as the start of the document.
        if (renderOffset == -1) {
            renderOffset = 0;
        }
        final FoldRegion foldRegion = foldingModel.getCollapsedRegionAtOffset(renderOffset);
        Boolean isFoldRegion = null;
        String cursorString = null;
        // Rebuilds the text as shown on screen by replacing each collapsed fold with its
        // placeholder. Line numbers in that text then match visual lines.
        if (foldRegion != null) {
            isFoldRegion = true;
            String originalText = editor.getDocument().getText();
            StringBuilder foldedText = new StringBuilder();
            FoldRegion[] foldRegions = foldingModel.getAllFoldRegions();
            int currentOffset = 0;
            // Folds are taken in the model's order. A collapsed fold that starts before
            // currentOffset, inside or overlapping one already replaced, is skipped.
            for (FoldRegion fold : foldRegions) {
                int startOffset = fold.getStartOffset();
                int endOffset = fold.getEndOffset();

                if (!fold.isExpanded() && startOffset >= currentOffset) {
                    foldedText.append(originalText, currentOffset, startOffset);
                    foldedText.append(fold.getPlaceholderText());
                    currentOffset = endOffset;
                }
            }
            foldedText.append(originalText, currentOffset, originalText.length());
            String foldString = foldedText.toString();
            int renderLineNumber = editor.getDocument().getLineNumber(renderOffset);
            cursorString = foldString.split("\n")[editor.offsetToVisualPosition(renderOffset).line];
            if (request.getProactivelyTrigger() && renderLineNumber > 0) {
                renderOffset = editor.getDocument().getLineStartOffset(renderLineNumber - 1);
            }
        } else {
            isFoldRegion = false;
            cursorString = "";
            // Outside a fold, the 'showBar' type keeps the offset exactly as given, with no shift
            // to the previous line.
            if (!"showBar".equals(type)) {
                int renderLineNumber = editor.getDocument().getLineNumber(renderOffset);
                if (request.getProactivelyTrigger() && renderLineNumber > 0) {
                    renderOffset = editor.getDocument().getLineStartOffset(renderLineNumber - 1);
                }
            }
        }
        result[0] = renderOffset;
        result[1] = isFoldRegion;
        result[2] = cursorString;
        return result;
    }

    /**
     * Draws the toolbar block inlay when requested and enabled, then one inlay per
     * SpiritEditorInlay. index is the ordering value passed to the InlayUtils property builders.
     */
    private void doInsertInlays(
            @NotNull List<InlayMessage> inlayMessages,
            @NotNull EditorRequest request,
            @NotNull Editor editor, boolean showKeyTips, boolean needToShowNext, boolean firstShow) {
        InlayModel inlayModel = editor.getInlayModel();
        List<SpiritEditorInlay> editorInlays = EditorInlayUtil.createEditorInlays(request, inlayMessages);
        if (editorInlays.size() > 0) {
            // Content inlays start at 1, which leaves slot 0 free. When the toolbar branch is
            // entered, index starts at 0 and is bumped only if the toolbar is actually added.
            int index = 1;
            if (showKeyTips && needToShowNext) {
                index = 0;
                String renderType = "inlay";
                // A stored request result must exist here. The shown choice is 1-based, so a
                // completion count of 0 displays as choice 1 of countSize.
                Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
                EditorRequestResult editorRequestResult = requestResult.get();
                int countSize = editorRequestResult.getCompletionSize();
                int chooseCount = editorRequestResult.getCompletionCount() + 1;
                String score = editorRequestResult.getScore();

                // The toolbar anchors at the action tip offset, or at the request offset for
                // proactive triggers.
                int renderOffset = request.getActionTipOffset();
                if (editorRequestResult.getRequest().getProactivelyTrigger()) {
                    renderOffset = request.getOffset();
                }
                int renderLine = editor.getDocument().getLineNumber(renderOffset);
                // If the line above is folded, the bar moves to the end of that line and the type
                // becomes 'showBar'. Outside a fold, that keeps getRender from shifting the offset
                // up again.
                if (renderLine > 0) {
                    int upperLine = renderLine - 1;
                    int upperLineStartOffset = editor.getDocument().getLineStartOffset(upperLine);
                    if (checkIsFolding(editor, upperLineStartOffset)) {
                        renderOffset = editor.getDocument().getLineEndOffset(upperLine);
                        renderType = "showBar";
                    }
                }

                // 判断是否开启横向工具条
                if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(
                        "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                    // The block toolbar is drawn only when the toolbar switch equals the disable
                    // value; otherwise no toolbar inlay is added here.
                    Object[] result = getRender(editor, renderOffset, request, renderType);
                    renderOffset = (int) result[0];
                    boolean isFoldRegion = (boolean) result[1];
                    String cursorString = (String) result[2];

                    ShowAllTipsPromptInlayRenderer tipsPromptInlayRenderer = new ShowAllTipsPromptInlayRenderer(countSize, chooseCount, score, editor, isFoldRegion, cursorString);

                    Inlay<PromptInlayRenderer> editorInlay
                            = inlayModel.addBlockElement(renderOffset, InlayUtils.createBlockProperties(index), tipsPromptInlayRenderer);
                    if (editorInlay != null) {
                        tipsPromptInlayRenderer.setInlay(editorInlay);
                    }
                    index++;
                }
            }

            for (int i = 0; i < editorInlays.size(); i++) {
                SpiritEditorInlay inlay = editorInlays.get(i);
                // The caret offset is read again for each inlay, and each inlay is placed at that
                // offset plus its own editor offset.
                int newOffset = editor.getCaretModel().getOffset();
                DefaultPromptInlayRenderer renderer = new DefaultPromptInlayRenderer(request, inlay.getType(), inlay.getLines());
                // The add call can return null, and the renderer is linked to its inlay only when
                // it does not.
                Inlay<PromptInlayRenderer> editorInlay = getPromptInlayRendererInlay(inlayModel, index, inlay, newOffset + inlay.getEditorOffset(), renderer);
                if (editorInlay != null) {
                    renderer.setInlay(editorInlay);
                }

                index++;
            }
        } else {
            // When the messages produce no inlays, any prompt inlays still shown are cleared.
            disposeInlays(editor, false);
        }
    }

    /**
     * Maps the inlay type to the matching InlayModel add call; the result may be null. Any type
     * other than the three handled raises OperationalException.
     */
    @Nullable
    private static Inlay<PromptInlayRenderer> getPromptInlayRendererInlay(InlayModel inlayModel, int index, SpiritEditorInlay inlay, int newOffset, DefaultPromptInlayRenderer renderer) {
        Inlay<PromptInlayRenderer> editorInlay;
        switch (inlay.getType()) {
            case AFTER_LINE_END:
                editorInlay = inlayModel.addAfterLineEndElement(
                        newOffset, InlayUtils.createAfterLineEndProperties(index), renderer
                );
                break;

            case BLOCK:
                editorInlay = inlayModel.addBlockElement(
                        newOffset, InlayUtils.createBlockProperties(index), renderer
                );
                break;

            case INLINE:
                editorInlay = inlayModel.addInlineElement(
                        newOffset, InlayUtils.createInlineProperties(index), renderer
                );
                break;

            default:
                throw new OperationalException("not support inlay type");
        }
        return editorInlay;
    }

    /**
     * True when the text from the start of the action-tip line up to the action-tip offset
     * contains anything besides whitespace. An offset outside the document is logged and reported
     * as false.
     */
    private boolean determineWhetherHavaValue(EditorRequest request, Editor editor) {
        try {
            // 获取光标对应的行
            int triggerOffset = request.getActionTipOffset();
            int lineStartOffset = editor.getDocument().getLineStartOffset(editor.getDocument().getLineNumber(triggerOffset));
            String lineString = editor.getDocument().getText(new TextRange(lineStartOffset, triggerOffset));
            return !lineString.trim().equals("");
        } catch (IndexOutOfBoundsException e) {
            log.error("determineWhetherHavaValue");
            return false;
        }
    }

    /**
     * Adds the waiting placeholder, and only when key tips are on and SDKCompletionManager's check
     * is off. With the toolbar switch at disable and no accept follow-up, it adds a block wait
     * inlay; otherwise an empty after-line-end inlay anchored five characters before the caret.
     */
    private void doInsertInlaysNew(
            @NotNull EditorRequest request,
            @NotNull Editor editor, boolean showKeyTips, boolean whetherAccept) {

        InlayModel inlayModel = editor.getInlayModel();
        String type = "wait";
        boolean check = SDKCompletionManager.getInstance().getCheck();
        if (showKeyTips && !check) {
            ShowWaitInlayRenderer waitInlayRenderer = null;
            ShowEmptyInlayRenderer emptyInlayRenderer = new ShowEmptyInlayRenderer();
            // Both offsets are clamped to the document, so a tip offset at the very end still
            // finds a valid line.
            int textLength = editor.getDocument().getTextLength();
            // 获取光标的Offset
            int renderOffset = getValidOffSet(request.getActionTipOffset(), textLength);
            int renderLineStartOffset = editor.getDocument().getLineStartOffset(
                    editor.getDocument().getLineNumber(getValidOffSet(renderOffset + 1, textLength)));
            // If the position just after the tip offset starts a new line, the tip sits at a line
            // end and the type becomes 'showBar'. Example: for 'abcdefghi\n' a tip at 9 gives a
            // next line start of 10, which equals 9 + 1.
            if (renderLineStartOffset == renderOffset + 1) {
                type = "showBar";
            }
            // 带折叠的处理
            Object[] result = getRender(editor, renderOffset, request, type);
            // The fold-adjusted offset is used for the wait inlay, and the visible line text goes
            // into its renderer.
            int newRenderOffset = (int) result[0];
            boolean isFoldRegion = (boolean) result[1];
            String cursorString = (String) result[2];
            waitInlayRenderer = new ShowWaitInlayRenderer(editor, isFoldRegion, cursorString);
            // 判断是否开启横向工具条
            if (!whetherAccept && CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(
                    "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                Inlay<PromptInlayRenderer> editorInlay = inlayModel.addBlockElement(newRenderOffset, InlayUtils.createBlockProperties(0), waitInlayRenderer);
                if (editorInlay != null) {
                    waitInlayRenderer.setInlay(editorInlay);
                }
            } else {
                // The after-line-end inlay is drawn at the end of whichever line contains caret
                // offset minus five.
                int endOffset = editor.getCaretModel().getOffset() - 5;
                Inlay<PromptInlayRenderer> editorInlay
                        = inlayModel.addAfterLineEndElement(endOffset, InlayUtils.createBlockProperties(0), emptyInlayRenderer);
                if (editorInlay != null) {
                    emptyInlayRenderer.setInlay(editorInlay);
                }
            }
        }
    }

    /**
     * Clamps the offset to the range 0 to textLength. Example: -3 gives 0, and textLength + 1
     * gives textLength.
     */
    private int getValidOffSet(int offset, int textLength) {
        int newOffset = Math.max(offset, 0);
        return Math.min(newOffset, textLength);
    }

    private void doInsertInlays(
            @NotNull ReformatCompletion completion,
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays, boolean showKeyTips, boolean needToShowNext, boolean firstShow) {
        // Existing inlays are cleared only when both flags are set; otherwise what is shown stays
        // and the new inlays are added beside it.
        if (disposeExistingInlays && needToShowNext) {
            disposeInlays(editor, false);
        }

        List<InlayMessage> inlayMessages = completion.getInlayMessages();

        doInsertInlays(inlayMessages, request, editor, showKeyTips, needToShowNext, firstShow);
    }

    /**
     * Clears existing prompt inlays first when asked, then adds the waiting placeholder.
     */
    private void doInsertInlaysNew(
            @NotNull EditorRequest request,
            @NotNull Editor editor,
            boolean disposeExistingInlays, boolean showKeyTips, boolean whetherAccept) {
        if (disposeExistingInlays) {
            disposeInlays(editor, false);
        }

        doInsertInlaysNew(request, editor, showKeyTips, whetherAccept);
    }

    /**
     * Nothing to release here: requestAlarm is registered with this manager as its parent
     * disposable.
     */
    @Override
    public void dispose() {
    }

    /**
     * Gathers inline, after-line-end and block inlays in that order over the range, then keeps
     * those with a PromptInlayRenderer. When none match, the result is an empty list, not null.
     */
    @Override
    @NotNull
    @RequiresEdt
    public List<PromptInlayRenderer> collectInlays(@NotNull Editor editor, int startOffset, int endOffset) {
        InlayModel model = editor.getInlayModel();
        ArrayList<Inlay<?>> inlays = new ArrayList<>();
        inlays.addAll(model.getInlineElementsInRange(startOffset, endOffset));
        inlays.addAll(model.getAfterLineEndElementsInRange(startOffset, endOffset));
        inlays.addAll(model.getBlockElementsInRange(startOffset, endOffset));
        ArrayList<PromptInlayRenderer> renderers = new ArrayList<>();

        for (Inlay inlay : inlays) {
            if (inlay.getRenderer() instanceof PromptInlayRenderer) {
                renderers.add((PromptInlayRenderer) inlay.getRenderer());
            }
        }

        return renderers;
    }

    private void queueCompletionRequest(
            @NotNull Editor editor,
            @NotNull EditorRequest contentRequest,
            boolean force,
            boolean refresh,
            boolean whetherAccept
    ) {
        // Any request still waiting is dropped, so only the latest trigger within
        // REQUEST_DELAY_MILLIS reaches the service.
        requestAlarm.cancelAllRequests();
        requestAlarm.addRequest(() -> {
            // A request cancelled during the delay is skipped. Exceptions are logged, and a
            // refresh still publishes the finished event.
            if (!contentRequest.isCancelled()) {
                try {
                    requestSpiritCompletions(editor, contentRequest, force, refresh, whetherAccept);
                } catch (Exception e) {
                    if (refresh) {
                        CodeGenerationUtil.publishCodeGenerationFinished();
                    }
                    log.error("", e);
                }
            }
        }, REQUEST_DELAY_MILLIS
        );
    }

    /**
     * Streams completions from the service into a subscriber that asks for one item at a time and
     * buffers them. Nothing is drawn in onNext; rendering happens only from onComplete.
     */
    @RequiresBackgroundThread
    private void requestSpiritCompletions(
            @NotNull Editor editor,
            @NotNull EditorRequest request,
            boolean force,
            boolean refresh,
            boolean whetherAccept
    ) {
        SpiritCompletionService.getInstance().fetchBigModelCompletions(
                editor,
                request,
                force,
                refresh,
                new Flow.Subscriber<ReformatCompletion>() {

                    // Each fetch gets its own subscriber, so this state covers one request.
                    // firstShow marks the first render, needToShowNext turns true on refresh, and
                    // i is the item count needed before rendering.
                    private volatile Flow.Subscription subscription;
                    private List<ReformatCompletion> completions = new ArrayList<>();

                    private Boolean firstShow = true;
                    private Boolean needToShowNext = false;

                    // i starts at 1, so onComplete renders only when at least one item has
                    // arrived.
                    private int i = 1;

                    @Override
                    public void onSubscribe(Flow.Subscription subscription) {
                        this.subscription = subscription;
                        this.subscription.request(1L);
                    }

                    @Override
                    public void onNext(ReformatCompletion item) {
                        // The next item is requested before this one is buffered, which keeps the
                        // stream moving one element at a time.
                        subscription.request(1L);
                        completions.add(item);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // An error shows a notification with the throwable's message and cancels
                        // the request. Any queued render for that request then returns early.
                        NotificationUtil.error(
                                editor.getProject(),
                                PluginInfoUtils.getPluginName(),
                                throwable.getMessage(),
                                null
                        );
                        request.cancel();
                    }

                    @Override
                    public void onComplete() {
                        // Accept follow-ups fetch but never render.
                        if (whetherAccept) {
                            return;
                        }
                        // An empty result clears every prompt inlay up to the document end,
                        // including the waiting placeholder.
                        if (completions.size() == 0) {
                            ApplicationManager.getApplication().invokeLater(() -> {
                                // The document length is used as the end of the range to clear.
                                int endOffSet = editor.getDocument().getTextLength();
                                disposeInlays(editor, false, endOffSet);
                            });
                        }
                        // i is bumped before the EDT task runs, so this check renders only once
                        // for a given item count.
                        if (completions.size() >= i) {
                            i++;
                            ApplicationManager.getApplication().invokeLater(() -> {
                                // The request may have been cancelled between the stream
                                // completing and this task running on the EDT.
                                if (request.isCancelled()) {
                                    return;
                                }
                                if (firstShow) {
                                    // The first render clears prompt inlays from 0 up to one
                                    // character before the document end.
                                    int endOffSet = editor.getDocument().getTextLength() - 1;
                                    disposeInlays(editor, false, endOffSet);
                                }
                                // Only the last buffered completion is stored and shown. If
                                // storeRequestResult returns false, this render stops.
                                ReformatCompletion lastReformatCompletion = completions.get(completions.size() - 1);
                                if (!EditorStatusService.getInstance().storeRequestResult(editor, request, Arrays.asList(lastReformatCompletion), refresh)) {
                                    return;
                                }

                                if (refresh) {
                                    needToShowNext = true;
                                }

                                // The first-render time is set once per fetch; the last-render
                                // time is set on every render.
                                if (firstShow) {
                                    DottingService.getInstance(editor.getProject()).updateCodeFirstRenderTime(System.currentTimeMillis());
                                }
                                DottingService.getInstance(editor.getProject()).updateCodeLastRenderTime(System.currentTimeMillis());
                                showWindowBar(editor, request, lastReformatCompletion, firstShow, needToShowNext, refresh);
                                firstShow = false;
                            });
                        }
                    }
                }
        );
    }

    /**
     * A keyboard event counts as ignored when the registered manager finds no prompt inlays
     * anywhere in the editor. The lookup goes through CodePromptEditorManager.getInstance, not
     * through this object.
     */
    @Override
    public boolean isIgnoredKeyboardEvent(@NotNull Editor editor) {
        CodePromptEditorManager service = CodePromptEditorManager.getInstance();
        List<PromptInlayRenderer> inlayRenderers = service.collectInlays(editor, 0, Integer.MAX_VALUE);
        return inlayRenderers.isEmpty();
    }

    private boolean isProcessing(@NotNull Editor editor) {
        log.debug("[disposeInlays] KEY_PROCESSING.get(editor)={}", KEY_PROCESSING.get(editor));
        return KEY_PROCESSING.get(editor);
    }

    public void showWindowBar(Editor editor, EditorRequest request, ReformatCompletion completion, boolean firstShow, boolean needToShowNext, boolean refresh) {
        try {
            int nowOffset = editor.getCaretModel().getOffset();
            int disposeOffset = 0;
            int disposeLine = editor.getDocument().getLineNumber(nowOffset) - 1;
            if (editor.getDocument().getLineNumber(nowOffset) != 0) {
                disposeOffset = editor.getDocument().getLineStartOffset(disposeLine) + 1;
            }
            // If that position is folded, the anchor moves to the end of the previous line.
            if (checkIsFolding(editor, disposeOffset)) {
                disposeOffset = editor.getDocument().getLineEndOffset(disposeLine);
            }

            int documentTotalLength = editor.getDocument().getTextLength();
            // Every prompt inlay up to the document end is removed before the bar and the content
            // are added, so the previous render's toolbar does not remain.
            disposeInlays(editor, false, documentTotalLength);

            InlayModel inlayModel = editor.getInlayModel();
            int index = 0;
            Optional<EditorRequestResult> requestResult = EditorStatusService.getInstance().getRequestResult(editor);
            // A stored request result must exist; the shown choice is the completion count plus
            // one.
            EditorRequestResult editorRequestResult = requestResult.get();
            int countSize = editorRequestResult.getCompletionSize();
            int chooseCount = editorRequestResult.getCompletionCount() + 1;
            String score = editorRequestResult.getScore();

            int renderOffset = disposeOffset;
            // Passing 'showBar' keeps the offset outside folds. Inside a fold, proactive triggers
            // still shift it to the previous line's start.
            Object[] result = getRender(editor, renderOffset, request, "showBar");
            renderOffset = (int) result[0];
            boolean isFoldRegion = (boolean) result[1];
            String cursorString = (String) result[2];

            ShowAllTipsPromptInlayRenderer tipsPromptInlayRenderer = new ShowAllTipsPromptInlayRenderer(countSize, chooseCount, score, editor, isFoldRegion, cursorString);
            // 判断是否开启横向工具条
            if (CommonSwitchEnum.disable.value.equals(PropertiesComponent.getInstance().getValue(
                    "com.huawei.code.spirit.ui.settings.SettingsPanel.codeGenToolbarSwitch"))) {
                Inlay<PromptInlayRenderer> editorInlay = inlayModel.addBlockElement(renderOffset, InlayUtils.createBlockProperties(index), tipsPromptInlayRenderer);
                if (editorInlay != null) {
                    tipsPromptInlayRenderer.setInlay(editorInlay);
                }
            } else {
                // With the toolbar switch set to anything other than disable, the SDK manager
                // draws the tips in place of the block toolbar.
                SDKCompletionManager.getInstance().SetTipsInlay(editor);
            }
            List<SpiritEditorInlay> editorInlays = EditorInlayUtil.createEditorInlays(request, completion.getInlayMessages());
            // The SDK manager receives the content inlays built from the same messages that
            // insertInlays will draw.
            SDKCompletionManager.getInstance().setCompletionInlay(editorInlays, editor, request);
            insertInlays(completion, request, editor, true, true, needToShowNext, refresh);
            // If the messages produce no inlays, all prompt inlays are cleared, including the
            // toolbar just added.
            if (editorInlays.size() <= 0) {
                disposeInlays(editor, false);
            }
        } catch (Exception e) {
            // Exceptions are logged and not rethrown into the EDT task that called this method.
            log.error("show window bar error: ", e);
        }
    }

    /**
     * Disposes each renderer's inlay, skipping renderers with no inlay attached, and remembers the
     * editor of the last one disposed. An empty list or a quick trigger returns early, and then
     * isCompleting keeps its value.
     */
    private void disposeInlays(List<PromptInlayRenderer> inlays, boolean clearProcessingRequest) {
        if (CollectionUtils.isEmpty(inlays)) {
            log.debug("No inlay to dispose.");
            return;
        }
        if (CacheService.isDuringQuickTrigger()) {
            log.debug("DuringQuickTrigger, don't dispose inlays.");
            return;
        }
        Editor editor = null;
        for (PromptInlayRenderer inlayRenderer : inlays) {
            if (inlayRenderer.getInlay() == null) {
                continue;
            }
            Disposer.dispose(inlayRenderer.getInlay());
            editor = inlayRenderer.getInlay().getEditor();
        }

        // When asked, the editor's processing request is cancelled in EditorStatusService.
        if (clearProcessingRequest) {
            EditorStatusService.getInstance().cancelRequest(editor);
        }
        // Clears the completing flag that editorModified set.
        TipEditorLinePainter.isCompleting = false;
    }

    /**
     * Runs block with KEY_PROCESSING set for the editor and clears the flag afterwards even if
     * block throws. A call made while the flag is set returns without running block.
     */
    private void wrapProcessing(@NotNull Editor editor, @NotNull Runnable block) {
        if (Boolean.TRUE.equals(KEY_PROCESSING.get(editor))) {
            log.debug("[disposeInlays] wrapProcessing return.");
            return;
        }

        try {
            KEY_PROCESSING.set(editor, true);
            block.run();
        } finally {
            // Setting null removes the value, so the key's default of false applies again.
            KEY_PROCESSING.set(editor, null);
        }
    }

    /**
     * A request is active only when its id matches EditorRequest's current id and it equals the
     * processing request stored for the editor. Storing a newer request in editorModified makes
     * older results fail the second check.
     */
    private boolean isActiveRequest(@NotNull EditorRequest request, @NotNull Editor editor) {
        if (request.getRequestId() != EditorRequest.currentRequestId()) {
            return false;
        }
        EditorStatusService editorStatusService = EditorStatusService.getInstance();
        Optional<EditorRequest> stored = editorStatusService.getProcessingRequest(editor);
        return !stored.isEmpty() && stored.get().equalsRequest(request);
    }
}
