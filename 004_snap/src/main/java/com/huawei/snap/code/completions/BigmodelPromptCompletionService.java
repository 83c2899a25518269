/*
 * Requests a streamed code completion and turns the streamed answer into at most one completion
 * for the editor. fetchBigModelCompletions subscribes the caller and hands the request to
 * GenerateService; createQuestionBody builds the payload, and startInStream reads the reply.
 * startInStream keeps ids, timing and the latest answer text in the shared ChatInStreamParameters.
 * On the closing event, finish builds the result and its tracking info, caches a non-empty answer,
 * stores the answer's next-edit suggestions for the project and passes the code to the subscriber.
 */
package com.huawei.snap.code.completions;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.model.QuestionBody;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.code.completions.model.CodeModeEnum;
import com.huawei.snap.code.completions.model.SubmitCompletionRequest;
import com.huawei.snap.code.util.CodeGenerationUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.nes.NextEditComponentManager;
import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Flow;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 大模型补全：请求经GenerateService发往补全服务，回答是server-sent events，每个事件
 * {"type":"answer","id","chat_id","text"}带着到目前为止的全部回答，最后一个事件的text为"[DONE]"，
 * 可带"next_edits"（采纳后的编辑建议）。
 */
public class BigmodelPromptCompletionService extends SpiritCompletionService {
    private static final Logger log = LoggerFactory.getLogger(BigmodelPromptCompletionService.class);

    /**
     * Value of the text field that marks the end of the answer; any other text is taken as the
     * answer so far.
     */
    private static final String DONE = "[DONE]";

    @Override
    public void fetchBigModelCompletions(Editor editor, @NotNull EditorRequest request, boolean force,
                                         boolean refresh, @NotNull Flow.Subscriber<ReformatCompletion> subscriber) {
        ChatInStreamParameters parameters = new ChatInStreamParameters();
        parameters.startTime = System.currentTimeMillis();
        // The first argument is passed as null; mode, trigger type, the text around the caret and
        // the auto-fix flag are copied from the editor request.
        SubmitCompletionRequest submitRequest = new SubmitCompletionRequest(null, request.getMode(),
                request.getTriggerType(), request.getAboveText(), request.getFollowingText(),
                request.checkIfAutoFixEnabled());
        // The subscriber gets its subscription before generation is started, so it is in place
        // before any answer can reach it.
        subscriber.onSubscribe(subscription(request));
        GenerateService.getInstance().generateCode(editor, submitRequest, request, subscriber, parameters);
    }

    @Override
    public QuestionBody createQuestionBody(@NotNull EditorRequest editorRequest, String language,
                                           SubmitCompletionRequest submitCompletionRequest) {
        QuestionBody body = new QuestionBody();
        body.setRequestId(String.valueOf(editorRequest.getRequestId()));
        body.setTaskType("code-completion");
        body.setLanguage(language);
        if (submitCompletionRequest != null) {
            submitCompletionRequest.setLanguage(language);
        }
        // A file with no virtual file is sent with an empty path; otherwise the path is relative
        // to the project.
        body.setFilePath(editorRequest.getFile().getVirtualFile() == null ? ""
                : FileUtil.getRelativeFilePath(editorRequest.getFile().getVirtualFile(), editorRequest.getProject()));
        body.setPrefix(editorRequest.getAboveText());
        body.setSuffix(editorRequest.getFollowingText());
        body.setQuestion(editorRequest.getUserDefinedPromptTemplate());
        // Settings from the editor request are sent along as task parameters, one key per setting.
        body.getTaskParameters().put("mode", editorRequest.getMode());
        body.getTaskParameters().put("triggerType", editorRequest.getTriggerType());
        body.getTaskParameters().put("proactivelyTrigger", editorRequest.getProactivelyTrigger());
        body.getTaskParameters().put("commentDoc", editorRequest.getCommentDoc());
        body.getTaskParameters().put("functionSignature", editorRequest.getFunctionSignature());
        body.getTaskParameters().put("whiteSpaceBeforeMethod", editorRequest.getWhiteSpaceBeforeMethod());
        body.getTaskParameters().put("retrievedContext", editorRequest.getNewContent());
        body.getTaskParameters().put("xlContextTypes", editorRequest.getXlContextExtractionParas());
        body.getTaskParameters().put("remoteCodeSnippetSearch", editorRequest.hasRemoteCodeSnippetSearchEnabled());
        body.getTaskParameters().put("retrievalOnly", editorRequest.hasRetrievalOnlyEnabled());
        body.getTaskParameters().put("localCodeSnippetSearch", editorRequest.hasLocalCodeSnippetSearchEnabled());
        body.getTaskParameters().put("autoFix", editorRequest.checkIfAutoFixEnabled());
        body.getTaskParameters().put("autoReformat", editorRequest.checkIfAutoReformatEnabled());
        body.getTaskParameters().put("useTabIndents", editorRequest.isUseTabIndents());
        body.getTaskParameters().put("tabWidth", editorRequest.getTabWidth());
        return body;
    }

    @Override
    public void startInStream(@NotNull BufferedReader reader, Editor editor, EditorRequest editorRequest,
                              Flow.Subscriber<ReformatCompletion> subscriber, ProgressIndicator indicator,
                              ChatInStreamParameters parameters) throws IOException {
        String line;
        while ((line = reader.readLine()) != null) {
            // Cancellation of either the request or the progress indicator is checked before each
            // line, and it ends the read without notifying the subscriber.
            if (editorRequest.isCancelled() || indicator.isCanceled()) {
                return;
            }
            // Blank lines separate server-sent events, and lines starting with a colon are
            // comments, so neither carries data.
            if (StringUtils.isBlank(line) || line.startsWith(":")) {
                continue;
            }
            // An event may come in pieces; pieces are joined until they form one JSON object.
            String data = parameters.incompleteLine + (line.startsWith("data:") ? line.substring(5) : line);
            JSONObject event;
            try {
                event = JSON.parseObject(data);
                parameters.incompleteLine = "";
            } catch (RuntimeException e) {
                // The buffer is cleared only after a successful parse; after a failure it holds
                // everything joined so far.
                parameters.incompleteLine = data;
                continue;
            }
            if (event == null) {
                continue;
            }
            String errorCode = event.getString("error_code");
            // A service error shows a notification, closes the inlay tip and stops reading; the
            // subscriber then gets neither an answer nor a completion signal.
            if (StringUtils.isNotBlank(errorCode)) {
                CodeGenerationUtil.showNotification(editorRequest.getProject(), errorCode, event.getString("error_msg"));
                closeInlayTip(editor);
                return;
            }
            // Set once, at the first parsed event that is not an error.
            if (parameters.firstTokenTime == 0L) {
                parameters.firstTokenTime = System.currentTimeMillis();
            }
            // Each field keeps its earlier value when the event lacks it, so an id seen once
            // survives later events that omit it.
            parameters.answerId = StringUtils.defaultString(event.getString("id"), parameters.answerId);
            parameters.traceId = StringUtils.defaultString(event.getString("chat_id"), parameters.traceId);
            parameters.modelId = StringUtils.defaultString(event.getString("model"), parameters.modelId);
            String text = StringUtils.defaultString(event.getString("text"));
            // Each answer event's text replaces the stored text rather than being appended; the
            // closing event's text is not stored, so the last answer stays in place.
            if (!DONE.equals(text)) {
                parameters.line = text;
                continue;
            }
            // Only the closing event leads to finish; if the reader runs out first, the method
            // returns without calling the subscriber.
            finish(editor, editorRequest, subscriber, parameters, event.getJSONArray("next_edits"));
            return;
        }
    }

    private void finish(Editor editor, EditorRequest editorRequest, Flow.Subscriber<ReformatCompletion> subscriber,
                        ChatInStreamParameters parameters, JSONArray nextEdits) {
        // The code is the last answer text stored by the read loop.
        String code = parameters.line;
        RequestInfo requestInfo = requestInfo(editorRequest, parameters, code);
        CodeGenerationResult result = new CodeGenerationResult(parameters.answerId, code, parameters.language,
                parameters.traceId, parameters.extensionId, parameters.extensionVersion, requestInfo, true);
        parameters.codeGenerationResult = result;
        // An empty answer skips caching, next edits and onNext, but onComplete still follows.
        if (StringUtils.isNotEmpty(code)) {
            cacheCodeGenerationResult(editorRequest, result);
            storeNextEdits(editorRequest.getProject(), nextEdits, parameters, requestInfo);
            // The trace id serves as both task id and chat session id, and the answer id as
            // request id; the last argument marks the generation as done.
            subscriber.onNext(new ReformatCompletion(code, editorRequest, parameters.traceId, parameters.answerId,
                    parameters.extensionId, parameters.extensionVersion, parameters.language, parameters.traceId,
                    requestInfo, true));
        }
        subscriber.onComplete();
    }

    private static RequestInfo requestInfo(EditorRequest editorRequest, ChatInStreamParameters parameters,
                                           String code) {
        DottingService dottingService = DottingService.getInstance(editorRequest.getProject());
        RequestDottingInfoBuilder builder = new RequestDottingInfoBuilder();
        builder.setRequestId(parameters.answerId);
        builder.setChatId(parameters.traceId);
        builder.setLanguage(parameters.language);
        builder.setModelId(parameters.modelId);
        builder.setInputContent(editorRequest.getAboveText());
        builder.setModelOutput(code);
        builder.setRequestStatus(RequestStatusType.SUCCESS);
        builder.setRespStartTime(parameters.respStartTime);
        builder.setFirstTokenTime(parameters.firstTokenTime);
        builder.setRespEndTime(System.currentTimeMillis());
        // isEnter is true only when the request mode equals the multi-line type.
        boolean isEnter = CodeModeEnum.MULTI_LINES.getType().equals(editorRequest.getMode());
        return dottingService.buildRequestInfo(builder, editorRequest.getProactivelyTrigger(), isEnter);
    }

    /**
     * The answer's next-edit suggestions replace those kept for the project; they are shown once
     * the completion is accepted.
     */
    private static void storeNextEdits(Project project, JSONArray nextEdits, ChatInStreamParameters parameters,
                                       RequestInfo requestInfo) {
        // In any of these cases the project's stored suggestions are left as they were.
        if (nextEdits == null || nextEdits.isEmpty() || !CodeGenerationUtil.isEditSuggestionEnabled()) {
            return;
        }
        List<NextEditData> list = new ArrayList<>();
        for (int i = 0; i < nextEdits.size(); i++) {
            JSONObject edit = nextEdits.getJSONObject(i);
            NextEditData data = new NextEditData();
            // Each id joins the answer id and the edit's position, so answer abc with two edits
            // gives abc-0 and abc-1.
            data.setId(parameters.answerId + "-" + i);
            // A missing line number becomes 0 through getIntValue.
            data.setStartLine(edit.getIntValue("start_line"));
            data.setEndLine(edit.getIntValue("end_line"));
            data.setOriginalCode(StringUtils.defaultString(edit.getString("original_code")));
            data.setSuggestCode(StringUtils.defaultString(edit.getString("suggest_code")));
            data.setEditSuggestion(StringUtils.defaultString(edit.getString("edit_suggestion")));
            // The split uses limit -1 so that trailing empty lines survive: "a\nb\n" gives a, b
            // and an empty line.
            data.setCodeRewrite(new ArrayList<>(List.of(data.getSuggestCode().split("\n", -1))));
            data.setDiffInfos(JSON.toJSONString(edit.getJSONArray("diff_info")));
            data.setModelOutput(edit.toJSONString());
            data.setTrigger(requestInfo.getTrigger());
            data.setCreatedTimestamp(System.currentTimeMillis());
            data.setInferenceTime(System.currentTimeMillis() - parameters.respStartTime);
            list.add(data);
        }
        // The manager's list is emptied and refilled in place, so anything holding that list sees
        // the new suggestions.
        List<NextEditData> cache = NextEditComponentManager.getInstance(project).getNextEditListCache();
        cache.clear();
        cache.addAll(list);
        log.debug("[NES] {} suggestions kept for request {}", list.size(), parameters.answerId);
    }
}
