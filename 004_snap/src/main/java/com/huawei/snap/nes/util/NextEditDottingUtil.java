/*
 * Sends telemetry records for next-edit suggestions: request records when an edit suggestion or
 * code rewrite is produced, and accept records when the user accepts one. Both request paths build
 * a RequestInfo and an extraParams object, then go through dotRequest, where addRequestInfo fills
 * the shared fields before the project's DottingService sends the record. Accept paths build an
 * AcceptInfo and call dotAccept directly. A rewrite accept also queues its content for
 * CodeHubTelemetryAcceptService. Every record carries a sceneMapping keyed by its card type.
 */
package com.huawei.snap.nes.util;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.snap.code.service.CodeHubTelemetryAcceptService;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.nes.model.NextEditData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NextEditDottingUtil {
    private static final Logger log = LoggerFactory.getLogger(NextEditDottingUtil.class);

    private static final String EDIT_SUGGESTION = "edit-suggestion";

    private static final String CODE_REWRITE = "code-rewrite";

    /**
     * An edit suggestion always counts as one output line. renderTime is the wall-clock time in
     * milliseconds when this record is built.
     */
    public static void editSuggestionRequest(@NotNull Project project, NextEditData nextEditData) {
        RequestInfo requestInfo = RequestInfo.builder()
                .cardType(EDIT_SUGGESTION)
                .modelOutput(nextEditData.getEditSuggestion())
                .outputLines("1")
                .build();
        JSONObject extraParams = new JSONObject();
        extraParams.put("renderTime", String.valueOf(System.currentTimeMillis()));
        extraParams.put("sceneMapping", getSceneMapping(EDIT_SUGGESTION));
        dotRequest(project, nextEditData, extraParams, requestInfo);
    }

    public static void codeRewriteRequest(@NotNull Project project, NextEditData nextEditData) {
        // The line count is the number of rewrite entries, so three rewritten lines give "3";
        // getCodeRewrite must return a list, because its size is read.
        List<String> rewriteList = nextEditData.getCodeRewrite();
        RequestInfo requestInfo = RequestInfo.builder()
                .cardType(CODE_REWRITE)
                .modelOutput(nextEditData.getCodeRewriteStr())
                .outputLines(String.valueOf(rewriteList.size()))
                .build();
        JSONObject extraParams = new JSONObject();
        extraParams.put("renderTime", String.valueOf(System.currentTimeMillis()));
        extraParams.put("sceneMapping", getSceneMapping(CODE_REWRITE));
        // The diff infos are stored as an object and become JSON only when addRequestInfo
        // serializes extraParams.
        extraParams.put("diffInfo", nextEditData.getDiffInfos());
        dotRequest(project, nextEditData, extraParams, requestInfo);
    }

    private static void dotRequest(@NotNull Project project, NextEditData nextEditData, JSONObject extraParams, RequestInfo requestInfo) {
        // Shared ids, timestamps and model fields must be filled in before the record is handed to
        // DottingService.
        addRequestInfo(project, nextEditData, extraParams, requestInfo);
        DottingService.getInstance(project).dotRequest(requestInfo, false, false);
    }

    private static void addRequestInfo(@NotNull Project project, NextEditData nextEditData, JSONObject extraParams, RequestInfo requestInfo) {
        requestInfo.setRequestId(nextEditData.getId());
        requestInfo.setRequestStatus(RequestStatusType.SUCCESS.getValue());
        // Response start and end both use the creation timestamp, so the recorded response span is
        // zero. firstTokenTime uses the same value, while feedbackTime is the current time.
        requestInfo.setRespStartTime(String.valueOf(nextEditData.getCreatedTimestamp()));
        requestInfo.setRespEndTime(String.valueOf(nextEditData.getCreatedTimestamp()));
        extraParams.put("firstTokenTime", String.valueOf(nextEditData.getCreatedTimestamp()));
        extraParams.put("feedbackTime", String.valueOf(System.currentTimeMillis()));
        extraParams.put("originModelOutput", nextEditData.getModelOutput());
        requestInfo.setRequestType(RequestType.EDITOR.name());
        requestInfo.setTrigger(nextEditData.getTrigger());
        RequestInfo codeRequestInfo = DottingService.getInstance(project).getCodeRequestInfo();
        // When no code request is present, the record is sent without a model id, language,
        // attemptNumber, isKia or inferenceTime.
        if (ObjectUtils.isEmpty(codeRequestInfo)) {
            requestInfo.setExtraParams(extraParams.toJSONString());
            return;
        }
        requestInfo.setModelId(codeRequestInfo.getModelId());
        requestInfo.setLanguage(codeRequestInfo.getLanguage());
        // If parsing the code request's extraParams yields null, the three extra keys are left
        // out, but the model id and language are still copied.
        JSONObject codeExtraParams = JSONObject.parseObject(codeRequestInfo.getExtraParams());
        if (codeExtraParams != null) {
            extraParams.put("attemptNumber", codeExtraParams.get("attemptNumber"));
            extraParams.put("isKia", codeExtraParams.get("isKia"));
            extraParams.put("inferenceTime", nextEditData.getInferenceTime());
        }
        // Serialization happens last, so every key added above ends up in the string.
        requestInfo.setExtraParams(extraParams.toJSONString());
    }

    public static void editSuggestionAccept(@NotNull Project project, NextEditData nextEditData) {
        // The accept reuses the suggestion id as its requestId, which ties it to the request
        // record sent for the same suggestion.
        AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(nextEditData.getId())
                .acceptType(AcceptType.EDIT_SUGGESTION_ACCEPT.name())
                .acceptContent(nextEditData.getEditSuggestion())
                .acceptLines("1")
                .build();
        JSONObject extraParams = new JSONObject();
        extraParams.put("sceneMapping", getSceneMapping(EDIT_SUGGESTION));
        // extraParams must be serialized onto acceptInfo before dotAccept, because keys added to
        // the object later would not appear.
        acceptInfo.setExtraParams(extraParams.toJSONString());
        DottingService.getInstance(project).dotAccept(acceptInfo);
    }

    public static void codeRewriteAccept(@NotNull Project project, NextEditData nextEditData) {
        List<String> rewriteList = nextEditData.getCodeRewrite();
        // The accepted line count comes from the rewrite list size, matching the outputLines sent
        // in codeRewriteRequest.
        AcceptInfo acceptInfo = AcceptInfo.builder()
                .requestId(nextEditData.getId())
                .acceptType(AcceptType.CODE_REWRITE_ACCEPT.name())
                .acceptContent(nextEditData.getCodeRewriteStr())
                .acceptLines(String.valueOf(rewriteList.size()))
                .build();
        JSONObject extraParams = new JSONObject();
        extraParams.put("sceneMapping", getSceneMapping(CODE_REWRITE));
        extraParams.put("diffInfo", nextEditData.getDiffInfos());
        acceptInfo.setExtraParams(extraParams.toJSONString());
        DottingService.getInstance(project).dotAccept(acceptInfo);
        // invokeLater queues this step on the event dispatch thread to run after this method
        // returns. The current edit file is therefore looked up when the task runs, not at accept
        // time.
        ApplicationManager.getApplication()
                .invokeLater(() -> {
                    CodeHubTelemetryAcceptService.getInstance(project)
                            .addAcceptContent(nextEditData.getId(), nextEditData.getCodeRewriteStr(),
                                    FileUtil.getCurrentEditFile(project), nextEditData.getDiffInfos());
                });
    }

    private static JSONObject getSceneMapping(String cardType) {
        // A new object is built for each record. primary is fixed, secondary and cardtype both
        // take the card type, and scene and source are fixed labels.
        JSONObject sceneMapping = new JSONObject();
        sceneMapping.put("primary", "code-completion");
        sceneMapping.put("secondary", cardType);
        sceneMapping.put("cardtype", cardType);
        sceneMapping.put("scene", "代码类场景");
        sceneMapping.put("source", "云计算BU/云服务产品部/数字化平台部/软件开发生产线开发部");
        return sceneMapping;
    }
}
