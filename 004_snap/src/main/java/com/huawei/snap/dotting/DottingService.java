/*
 * Collects telemetry for chat and code-generation requests and posts it to agent endpoints. Chat
 * data is kept per request id in requestInfoMap. The update methods fill an entry piecemeal as
 * render events arrive, and whichever update comes first creates it. The getters read it back
 * until resetDottingInfo removes it, while code-generation render times live in two shared fields
 * instead. Accept, stop and vote reports are turned into VoteAnswerData and sent by dotToAgent on
 * a pooled background thread, with headers supplied by the subclass through getHeaders.
 */
package com.huawei.snap.dotting;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.AgentType;
import com.huawei.codeelf.common.request.RequestService;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.CodeCompletionTime;
import com.huawei.snap.dotting.model.CodeHubTelemetryAcceptContent;
import com.huawei.snap.dotting.model.KeyPhaseTimeType;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dotting Service
 *
 */
public abstract class DottingService {
    private static final Logger log = LoggerFactory.getLogger(DottingService.class);

    /**
     * Passed to RequestService.getInstance when a report is posted, so the post goes through this
     * project's request service.
     */
    protected Project project;

    /**
     * Upper bound on polling rounds in waitForChatLastRenderTimeUpdate; with a 10 ms sleep per
     * round the wait lasts at most about 200 × 10 = 2000 ms.
     */
    protected static final int MAX_WAIT_TIME_COUNT = 200;

    /**
     * Chat telemetry keyed by request id, read and written through synchronized methods, since
     * dottingStop reads it from a pooled thread while updates arrive from callers.
     */
    Map<String, RequestInfo> requestInfoMap = new HashMap<>();

    RequestInfo codeRequestInfo;

    /**
     * Code-generation render times are not keyed by request: each update overwrites them and
     * resetDottingInfo with false zeroes them.
     */
    protected long codeFirstRenderTime;

    protected long codeLastRenderTime;

    private CodeCompletionTime codeCompletionTime;

    // 程序预处理开始时间
    private long preprocessStartTime;

    // 程序预处理结束时间
    private long preprocessEndTime;

    private boolean isCompleteBlockTruncate;

    protected static final String UT_TOTAL_CASES_PARAM = "utTotalCasesCount";

    // 标记代码生成插件是否是开发环境
    private boolean isCodeExtensionDevelopMode = false;

    // 标记UT生成插件是否是开发环境
    private boolean isUtExtensionDevelopMode = false;

    // 标记当前仓是否为 KIA 仓
    protected Boolean isKiaRepo = false;

    // 标记当前仓是否为 KIA 仓 指定对话id
    protected Map<String, Boolean> isKiaRepoByRequestId = new HashMap<>();

    /**
     * Only records the flag; it reaches isKiaRepo once checkIsKiaRepoByRequestId is called with
     * the same id.
     */
    public void setIsKiaRepoList(String requestId, boolean isKiaRepo) {
        isKiaRepoByRequestId.put(requestId, isKiaRepo);
    }

    /**
     * An id that was never registered leaves isKiaRepo unchanged, so the value set for an earlier
     * request carries over.
     */
    public void checkIsKiaRepoByRequestId(String requestId) {
        if (isKiaRepoByRequestId.containsKey(requestId)) {
            isKiaRepo = isKiaRepoByRequestId.get(requestId);
        }
    }

    DottingService(Project project) {
        this.project = project;
    }

    /**
     * Looks up whichever implementation is registered as the project service for DottingService.
     */
    @NotNull
    public static DottingService getInstance(@NotNull Project project) {
        return project.getService(DottingService.class);
    }

    /**
     * Convenience overload that always asks the implementation to report render data as well.
     */
    public void dotRequest(@NotNull RequestInfo requestInfo, boolean isChatRequest) {
        dotRequest(requestInfo, isChatRequest, true);
    }

    /**
     * 上报请求信息
     */
    public abstract void dotRequest(@NotNull RequestInfo requestInfo, boolean isChatRequest, boolean shouldDotRender);

    /**
     * chat 首次渲染时间
     *
     */
    public synchronized void updateChatFirstRenderTime(JSONObject message) {
        String requestId = message.getString("requestId");
        // fastjson's getLongValue yields 0 when "value" is missing, and the getters treat 0 the
        // same as nothing rendered yet.
        long renderFirstReceiveTime = message.getLongValue("value");
        log.info("Chat firstRenderTime is:{}", renderFirstReceiveTime);
        // A render event may be the first data seen for a request, so a bare entry holding only
        // this time is created in that case.
        if (requestInfoMap.containsKey(requestId)) {
            requestInfoMap.get(requestId).setFirstRenderTime(renderFirstReceiveTime);
        } else {
            requestInfoMap.put(requestId,RequestInfo.builder().firstRenderTime(renderFirstReceiveTime).build());
        }
    }

    /**
     * 更新最后渲染时间
     */
    public synchronized void updateChatLastRenderTime(String requestId, long lastRenderTime) {
        log.info("Chat last renderTime is:{}", lastRenderTime);
        if (requestInfoMap.containsKey(requestId)) {
            requestInfoMap.get(requestId).setLastRenderTime(lastRenderTime);
        } else {
            requestInfoMap.put(requestId,RequestInfo.builder().lastRenderTime(lastRenderTime).build());
        }
    }

    public synchronized void updateChatRenderOutput(String requestId, JSONObject message) {
        String renderOutput = message.getString("renderOutput");
        // The line count is stored as a string, which dottingStop later parses back with
        // Integer.valueOf.
        int renderCodeLines = message.getIntValue("renderCodeLines");
        int renderCodeCharacters = message.getIntValue("renderCodeCharacters");
        if (requestInfoMap.containsKey(requestId)) {
            RequestInfo requestInfo = requestInfoMap.get(requestId);
            // The previously stored output is kept as originModelOutput before it is replaced; for
            // example stored "A" then rendered "B" leaves origin "A" and output "B". A fresh entry
            // has no earlier output, so both start as the rendered text.
            requestInfo.setOriginModelOutput(requestInfo.getModelOutput());
            requestInfo.setModelOutput(renderOutput);
            requestInfo.setOutputLines(String.valueOf(renderCodeLines));
            requestInfo.setTotalCodeCharacters(renderCodeCharacters);
        } else {
            requestInfoMap.put(requestId,RequestInfo.builder()
                    .originModelOutput(renderOutput)
                    .modelOutput(renderOutput)
                    .outputLines(String.valueOf(renderCodeLines))
                    .totalCodeCharacters(renderCodeCharacters)
                    .build());
        }
    }

    public synchronized void updateInlineChatRenderOutput(String requestId, String diffCode, int rowDiff
        , List<JSONObject> diffInfo) {
        if (requestInfoMap.containsKey(requestId)) {
            RequestInfo requestInfo = requestInfoMap.get(requestId);
            requestInfo.setOriginModelOutput(requestInfo.getModelOutput());
            requestInfo.setModelOutput(diffCode);
            // The diff row count serves as the line count for inline chat.
            requestInfo.setOutputLines(String.valueOf(rowDiff));
            // Stamping the current time as last render time also ends any
            // waitForChatLastRenderTimeUpdate loop polling this id.
            requestInfo.setLastRenderTime(System.currentTimeMillis());
            requestInfo.setDiffInfo(diffInfo);
        } else {
            requestInfoMap.put(requestId,RequestInfo.builder()
                    .originModelOutput(diffCode)
                    .modelOutput(diffCode)
                    .outputLines(String.valueOf(rowDiff))
                    .lastRenderTime(System.currentTimeMillis())
                    .diffInfo(diffInfo)
                    .build());
        }
    }

    /**
     * 更新代码首次渲染时间
     *
     */
    public void updateCodeFirstRenderTime(long renderFirstReceiveTime) {
        log.info("Code first renderTime is:{}", renderFirstReceiveTime);
        this.codeFirstRenderTime = renderFirstReceiveTime;
    }

    /**
     * 更新代码最后渲染时间
     */
    public void updateCodeLastRenderTime(long lastRenderTime) {
        log.debug("Code last renderTime is:{}", lastRenderTime);
        this.codeLastRenderTime = lastRenderTime;
    }

    /**
     * No-op in this base class, as are the other empty hooks such as setExtensionType, dotAccept,
     * reportPluginInfo and dotToCodeHub.
     */
    public void updateKeyPhaseTimeCost(long startTime, KeyPhaseTimeType keyPhaseTimeType) {
    }

    public void setExtensionType(String extensionType) {
    }

    /**
     * 等待前端发送lastRenderTime
     */
    public void waitForChatLastRenderTimeUpdate(String requestId) {
        // Polls every 10 ms until a non-zero last render time is stored for the chat request,
        // giving up after MAX_WAIT_TIME_COUNT rounds; the caller then goes on with whatever data
        // is present.
        int waitCount = 0;
        // 最多等待2秒
        while (waitCount++ < MAX_WAIT_TIME_COUNT) {
            if (getLastRenderTime(true, requestId) != 0L) {
                break;
            }
            // An interrupt is logged and the loop keeps polling, so the wait still ends only on
            // data or at the round limit.
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                log.error("update chat lastRenderTime failed: {}", e.getMessage());
            }
        }
    }

    /**
     * For chat requests the value comes from the request's entry, or 0 if there is none. For code
     * generation the requestId is ignored and the shared field is returned.
     */
    public synchronized long getFirstRenderTime(boolean isNaturalRequest, String requestId) {
        if (isNaturalRequest) {
            return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getFirstRenderTime() : 0L;
        } else {
            return codeFirstRenderTime;
        }
    }

    public synchronized long getLastRenderTime(boolean isNaturalRequest, String requestId) {
        if (isNaturalRequest) {
            return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getLastRenderTime() : 0L;
        } else {
            return codeLastRenderTime;
        }
    }

    /**
     * An unknown id yields a default instead of a lookup failure: empty output here, "0" lines and
     * 0 characters in the getters below.
     */
    public synchronized String getModelOutput(String requestId) {
        return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getModelOutput() : "";
    }

    public synchronized String getOutputLines(String requestId) {
        return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getOutputLines() : "0";
    }

    public synchronized int getTotalCodeCharacters(String requestId) {
        return requestInfoMap.containsKey(requestId) ? requestInfoMap.get(requestId).getTotalCodeCharacters() : 0;
    }

    /**
     * 重置上报的信息
     * @param isNaturalRequest true 表示重置chat请求的上报信息；
     *                         false 表示重置code-generate的上报信息
     */
    public synchronized void resetDottingInfo(boolean isNaturalRequest, String requestId) {
        if (isNaturalRequest) {
            // After removal every chat getter returns its default for this id.
            requestInfoMap.remove(requestId);
        } else {
            codeFirstRenderTime = 0;
            codeLastRenderTime = 0;
        }
    }

    public void dotAccept(@NotNull AcceptInfo acceptInfo) {
    }

    public RequestInfo setRequestInfo(RequestDottingInfoBuilder requestDottingInfo) {
        return setRequestInfo(requestDottingInfo, false);
    }

    /**
     * Returns null in this base class, so callers of either overload get null unless a subclass
     * overrides it.
     */
    public RequestInfo setRequestInfo(RequestDottingInfoBuilder requestDottingInfo, boolean isInlineChat) {
        return null;
    }

    /**
     * 获取用户画像的深度
     *
     * @return 用户画像深度
     */
    public String getUserDepth() {
        return "";
    }

    public void reportPluginInfo() {
    }

    /**
     * 上报用户采信信息
     */
    public void dottingAccept(String data, String sessionId) {
        // Delegates to dotAcceptToChatAgent, which decides whether and what to report.
        dotAcceptToChatAgent(data);
    }

    /**
     * Parses the accept payload as JSON and reports it as a LIKE vote whose action is the accept
     * type. Numeric keys that are missing read as 0 through getIntValue, and a malformed payload
     * is logged and dropped instead of thrown.
     */
    protected void dotAcceptToChatAgent(String data) {
        try {
            JSONObject jsonData = JSONObject.parseObject(data);
            String acceptType = jsonData.getString("acceptType");
            // 重新回答和分享不上报
            if ("REANSWER".equals(acceptType)
                    || "SHARE".equals(acceptType)) {
                return;
            }
            VoteAnswerData voteAnswerData = new VoteAnswerData();
            voteAnswerData.setRating("LIKE");
            voteAnswerData.setAction(acceptType);
            voteAnswerData.setResponseId(jsonData.getString("requestId"));
            // 代码总行数
            voteAnswerData.setTotalLines(jsonData.getIntValue("totalLines"));
            voteAnswerData.setAcceptLines(jsonData.getIntValue("acceptedLines"));
            // 代码总字符数
            voteAnswerData.setTotalCodeCharacters(jsonData.getIntValue("totalCodeCharacters"));
            // 采信代码字符数
            voteAnswerData.setAcceptedCodeCharacters(jsonData.getIntValue("acceptedCodeCharacters"));
            // The block index is set only when the payload has an "index" key, so a missing index
            // is not turned into 0.
            if (jsonData.get("index") != null) {
                voteAnswerData.setCodeBlockIndex(jsonData.getIntValue("index"));
            }
            postAfterVoteForAnswer(voteAnswerData);
        } catch (JSONException e) {
            log.error("dotAcceptToChatAgent error: {}", e.getMessage());
        }
    }

    /**
     * 上报用户停止生成操作
     *
     * @param requestId  请求id
     */
    public void dottingStop(String requestId, boolean isInlineChat) {
        // Runs off the calling thread because it may block for up to about 2 s waiting for the
        // front end's last render time.
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            VoteAnswerData voteAnswerData = new VoteAnswerData();
            voteAnswerData.setResponseId(requestId);
            voteAnswerData.setRating("INTERRUPT");
            // Waiting first lets the final render update land, so the line and character counts
            // reflect what was shown when generation stopped.
            waitForChatLastRenderTimeUpdate(requestId);
            // Parses the stored line string; an unknown id gives "0", which parses to 0.
            voteAnswerData.setTotalLines(Integer.valueOf(getOutputLines(requestId)));
            voteAnswerData.setTotalCodeCharacters(getTotalCodeCharacters(requestId));
            // 重置该请求的上报信息
            if (!VersionUtil.isInternal()) {
                resetDottingInfo(true, requestId);
            }
            // 上报给 agent
            postAfterVoteForAnswer(voteAnswerData);
        });
    }

    /**
     * 上报点赞/点踩上报
     *
     * @param voteAnswerData 相关数据
     */
    public void postAfterVoteForAnswer(@NotNull VoteAnswerData voteAnswerData) {
        // Chat route: posts to the vote URL with the chat agent type.
        dotToAgent(voteAnswerData, true);
    }

    public void dotCodeGenerationRequest(RequestDottingInfoBuilder builder, boolean isAuto,
        boolean showSuggestionNotice) {
    }

    /**
     * Maps builder data to an editor code-generation RequestInfo. Trigger is SHORTCUT_KEYS when
     * isAuto, otherwise ENTER when isShowIfKnow, otherwise AUTO_TRIGGER. Blank or whitespace-only
     * model output becomes "" and its line count comes from DottingUtil.getContentLine on that
     * same string, and a null request status becomes "".
     */
    public RequestInfo buildRequestInfo(RequestDottingInfoBuilder requestDottingInfo, boolean isAuto,
        boolean isShowIfKnow) {
        return RequestInfo.builder()
            .requestId(requestDottingInfo.getRequestId())
            .userId(LoginService.getInstance().getId())
            .language(requestDottingInfo.getLanguage())
            .requestType(RequestType.EDITOR.name())
            .version(CommonUtil.getPluginVersion())
            .trigger(isAuto ? TriggerType.SHORTCUT_KEYS.name()
                : isShowIfKnow ? TriggerType.ENTER.name() : TriggerType.AUTO_TRIGGER.name())
            .requestStatus(requestDottingInfo.getRequestStatus() == null ? ""
                : requestDottingInfo.getRequestStatus().getValue())
            .modelOutput(StringUtil.isEmptyOrSpaces(requestDottingInfo.getModelOutput()) ? ""
                : requestDottingInfo.getModelOutput())
            .outputLines(DottingUtil
                .getContentLine(StringUtil.isEmptyOrSpaces(requestDottingInfo.getModelOutput()) ? ""
                    : requestDottingInfo.getModelOutput()))
            .respEndTime(String.valueOf(requestDottingInfo.getRespEndTime()))
            .respStartTime(String.valueOf(requestDottingInfo.getRespStartTime()))
            .sessionId(requestDottingInfo.getChatId())
            .cardType("code-generate")
            .modelId(requestDottingInfo.getModelId())
            .inputContent(requestDottingInfo.getInputContent())
            .build();
    }

    /**
     * Code route: posts to the code-dot URL with the code agent type.
     */
    public void dotCodeGenToAgent(VoteAnswerData data) {
        dotToAgent(data, false);
    }

    /**
     * Sends on a pooled thread and returns at once; the caller never sees the response or any
     * failure, which are only logged.
     */
    private void dotToAgent(VoteAnswerData voteAnswerData, boolean isChatRequest) {
        ApplicationManager.getApplication().executeOnPooledThread(() -> {
            try {
                String url =
                    isChatRequest ? TsBotServiceUtil.getVoteUrl() : TsBotServiceUtil.getCodeDotUrl();
                Map<String, String> headers = getHeaders(isChatRequest);
                TypeReference<Map<String, Object>> typeReference = new TypeReference<Map<String, Object>>() {
                };
                // Round-trips the bean through JSON to get a plain map of its serialized
                // properties as the request body.
                Map<String, Object> requestBody =
                    JSON.parseObject(JSON.toJSONString(voteAnswerData), typeReference.getType());

                // The synchronous post blocks only this pooled thread, not the caller.
                Pair<Integer, String> execute = RequestService.getInstance(project)
                    .applySyncPost(url, headers, requestBody, isChatRequest ? AgentType.AGENT_CHAT : AgentType.AGENT_CODE);
                log.debug("Dot to {} response is:{}",
                    isChatRequest ? AgentType.AGENT_CHAT.getType() : AgentType.AGENT_CODE.getType(),
                    JSON.toJSONString(execute, true));
            } catch (Exception e) {
                log.error(e.getMessage());
            }
        });
    }

    public void dotToCodeHub(String url, List<CodeHubTelemetryAcceptContent> contentList) {
    }

    /**
     * Implementations supply the request headers for the chosen route; dotToAgent calls this on
     * the pooled thread for each report.
     */
    public abstract Map<String, String> getHeaders(boolean isChatRequest);

    public RequestInfo getCodeRequestInfo() {
        return this.codeRequestInfo;
    }

    public CodeCompletionTime getCodeCompletionTime() {
        return codeCompletionTime;
    }

    public void setCodeCompletionTime(CodeCompletionTime codeCompletionTime) {
        this.codeCompletionTime = codeCompletionTime;
    }

    public long getPreprocessStartTime() {
        return preprocessStartTime;
    }

    public void setPreprocessStartTime(long preprocessStartTime) {
        this.preprocessStartTime = preprocessStartTime;
    }

    public long getPreprocessEndTime() {
        return preprocessEndTime;
    }

    public void setPreprocessEndTime(long preprocessEndTime) {
        this.preprocessEndTime = preprocessEndTime;
    }

    public boolean isCompleteBlockTruncate() {
        return isCompleteBlockTruncate;
    }

    public void setCompleteBlockTruncate(boolean completeBlockTruncate) {
        isCompleteBlockTruncate = completeBlockTruncate;
    }

    public boolean isCodeExtensionDevelopMode() {
        return isCodeExtensionDevelopMode;
    }

    public void setCodeExtensionDevelopMode(boolean codeExtensionDevelopMode) {
        isCodeExtensionDevelopMode = codeExtensionDevelopMode;
    }

    public boolean isUtExtensionDevelopMode() {
        return isUtExtensionDevelopMode;
    }

    public void setUtExtensionDevelopMode(boolean utExtensionDevelopMode) {
        isUtExtensionDevelopMode = utExtensionDevelopMode;
    }

    public Boolean getIsKiaRepo() {
        return isKiaRepo;
    }

    public void setIsKiaRepo(Boolean isKiaRepo) {
        this.isKiaRepo = isKiaRepo;
    }

}
