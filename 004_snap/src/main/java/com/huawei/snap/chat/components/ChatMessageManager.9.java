package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.inline.diff.DiffInfo;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.ui.ChatToolLocalWindowPanel;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.VoteAnswerData;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import org.apache.commons.lang3.StringUtils;
import org.cef.browser.CefBrowser;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat Message Manager
 */
public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private ChatToolLocalWindowPanel chatToolWindowPanel;

    private CefBrowser cefBrowser;

    private Project myProject;

    private String answerId;

    public int maxContentFileSize;

    public int maxTruncateLength;

    private String myChatId;

    private String myAgentId;

    private String myModelId;

    private String myTaskSource;

    private String myTask;

    private long triggerTime;

    private boolean done;

    private boolean init;

    private boolean refreshing;

    private boolean isSlash;

    private boolean toolFlag;

    private String taskType;


    public String currentSelectModelId;

    private String currentAgentId;

    private TextDetail previewTextDetail;

    private String actionQuestion;

    private boolean questionResult;

    private String extensionId;

    private String extensionVersion;

    public String preParams;

    public String postParams;

    private boolean hasReviewTask;

    /**
     * The last message from the webview. The module info, question, value and case card lookups
     * all read from it and tolerate it being null.
     */
    private JSONObject jsonObjectFromWebview;

    private Call call;

    private int attempt;

    private boolean enterFromWebView;

    private boolean syncQuestionResultByAnswer;

    private ChatInStreamParameters lastChatInStreamParameters;

    private boolean hasJdkUpgrade;

    public boolean isToolFlag() {
        return this.toolFlag;
    }

    public void setToolFlag(final boolean toolFlag) {
        this.toolFlag = toolFlag;
    }

    public int getMaxContentFileSize() {
        return maxContentFileSize;
    }

    public void setMaxContentFileSize(int maxContentFileSize) {
        this.maxContentFileSize = maxContentFileSize;
    }

    public int getMaxTruncateLength() {
        return maxTruncateLength;
    }

    public void setMaxTruncateLength(int maxTruncateLength) {
        this.maxTruncateLength = maxTruncateLength;
    }

    public String getCurrentSelectModelId() {
        return currentSelectModelId;
    }

    public void setCurrentSelectModelId(String currentSelectModelId) {

        this.currentSelectModelId = currentSelectModelId;
    }

    public Call getCall() {
        return call;
    }

    public void setCall(Call call) {
        this.call = call;
    }

    public ChatToolLocalWindowPanel getChatToolWindowPanel() {
        return chatToolWindowPanel;
    }

    public void setChatToolWindowPanel(ChatToolLocalWindowPanel chatToolWindowPanel) {
        this.chatToolWindowPanel = chatToolWindowPanel;
    }

    public CefBrowser getCefBrowser() {
        return cefBrowser;
    }

    public void setCefBrowser(CefBrowser cefBrowser) {
        this.cefBrowser = cefBrowser;
    }


    public String getMyChatId() {
        return myChatId;
    }

    public void setMyChatId(String myChatId) {
        this.myChatId = myChatId;
    }

    public String getAnswerId() {
        return answerId;
    }

    public void setAnswerId(String answerId) {
        this.answerId = answerId;
    }

    public String getMyAgentId() {
        return myAgentId;
    }

    public void setMyAgentId(final String myAgentId) {
        this.myAgentId = myAgentId;
    }

    public String getMyModelId() {
        return myModelId;
    }

    public void setMyModelId(String myModelId) {
        this.myModelId = myModelId;
    }

    public String getMyTaskSource() {
        return myTaskSource;
    }

    public void setMyTaskSource(String myTaskSource) {
        this.myTaskSource = myTaskSource;
    }

    public String getMyTask() {
        return myTask;
    }

    public void setMyTask(String myTask) {
        this.myTask = myTask;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public void setTriggerTime(long triggerTime) {
        this.triggerTime = triggerTime;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public boolean isInit() {
        return init;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isSlash() {
        return isSlash;
    }

    public void setSlash(boolean isSlash) {
        this.isSlash = isSlash;
    }

    public int getAttempt() {
        return attempt;
    }

    public boolean isEnterFromWebView() {
        return enterFromWebView;
    }

    public void setEnterFromWebView(final boolean enterFromWebView) {
        this.enterFromWebView = enterFromWebView;
    }

    public String getCurrentAgentId() {
        return currentAgentId;
    }

    public void setCurrentAgentId(String currentAgentId) {

        this.currentAgentId = currentAgentId;

    }

    public TextDetail getPreviewTextDetail() {
        return previewTextDetail;
    }

    public void setPreviewTextDetail(TextDetail previewTextDetail) {
        this.previewTextDetail = previewTextDetail;
    }

    public String getActionQuestion() {
        return actionQuestion;
    }

    public boolean isQuestionResult() {
        return questionResult;
    }

    public void setQuestionResult(final boolean questionResult) {
        this.questionResult = questionResult;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public void setExtensionId(final String extensionId) {
        this.extensionId = extensionId;
    }

    public String getExtensionVersion() {
        return extensionVersion;
    }

    public void setExtensionVersion(final String extensionVersion) {
        this.extensionVersion = extensionVersion;
    }

    public String getPreParams() {
        return preParams;
    }

    public void setPreParams(final String preParams) {
        this.preParams = preParams;
    }

    public String getPostParams() {
        return postParams;
    }

    public void setPostParams(final String postParams) {
        this.postParams = postParams;
    }

    public boolean isHasReviewTask() {
        return hasReviewTask;
    }

    public void setHasReviewTask(boolean hasReviewTask) {
        this.hasReviewTask = hasReviewTask;
    }

    public JSONObject getJsonObjectFromWebview() {
        return jsonObjectFromWebview;
    }

    public void setJsonObjectFromWebview(final JSONObject jsonObjectFromWebview) {
        this.jsonObjectFromWebview = jsonObjectFromWebview;
    }


    /**
     * 标记是否 因为有答案 切 换问题结果
     *
     * @param syncQuestionResultByAnswer
     */
    public void setSyncQuestionResultByAnswer(boolean syncQuestionResultByAnswer) {
        this.syncQuestionResultByAnswer = syncQuestionResultByAnswer;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(final String taskType) {
        this.taskType = taskType;
    }

    /**
     * Nothing is sent or recorded when answerId is null or empty, or when the user is not logged
     * in.
     */
    public void voteForAnswer(@NotNull Project project, @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }
        final String action = jsonObjectMessage.getString("action");
        if ("LIKE".equals(action)) {
            final JSONArray codeList = jsonObjectMessage.getJSONArray("codeList");
            addCodehubDotDateByCodeList(codeList);
        }

        ChatMessageManager chatMessageManager = ChatMessageManager.getInstance(project);

        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.CHANGE_VOTE_ICON.getType());
        chatMessage.setAnswerId(answerId);
        chatMessage.setOpType(action);
        // The webview icon is switched before the vote is recorded, so it already shows the new
        // state if a later call throws.
        chatMessageManager.sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // Missing numeric fields read as 0.
        final int totalLines = jsonObjectMessage.getIntValue("totalLines");
        final int acceptLines = jsonObjectMessage.getIntValue("acceptedLines");
        final String acceptContent = jsonObjectMessage.getString("value");
        final String text = jsonObjectMessage.getString("text");
        final String tagText = jsonObjectMessage.getString("tags");
        // tags arrives as a JSON array in string form; a blank or missing value means no tags.
        final List<String> tags = StringUtils.isNotBlank(tagText) ? JSONObject.parseArray(tagText,
                String.class) : new ArrayList<>();
        // The reject reason is built and sent for every rating, LIKE included.
        final VoteAnswerData.RejectReason rejectReason = new VoteAnswerData.RejectReason(tags, text);
        final VoteAnswerData voteAnswerData = new VoteAnswerData();
        voteAnswerData.setRating(action);
        voteAnswerData.setResponseId(answerId);
        voteAnswerData.setTotalLines(totalLines);
        voteAnswerData.setAcceptLines(acceptLines);
        voteAnswerData.setAcceptedCodeCharacters(jsonObjectMessage.getIntValue("acceptedCodeCharacters"));
        voteAnswerData.setTotalCodeCharacters(jsonObjectMessage.getIntValue("totalCodeCharacters"));
        voteAnswerData.setRejectReason(JSONObject.toJSONString(rejectReason));
        DottingService.getInstance(project).postAfterVoteForAnswer(voteAnswerData);
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId).acceptType(action).acceptContent(acceptContent)
                .acceptLines(String.valueOf(acceptLines)).sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .rejectReason(JSONObject.toJSONString(rejectReason)).build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    public void voteForInlineChat(@NotNull Project project, @Nullable String answerId, JSONObject jsonObjectMessage) {
        if (StringUtil.isEmpty(answerId)) {
            return;
        }
        if (!LoginService.getInstance().checkLogin(project)) {
            log.info("vote need to login");
            return;
        }
        InlineChatService inlineChatService = InlineChatService.getInstance(project);
        // Totals come from the initial diffs. For example, three diff lines of 10, 20 and 5
        // characters give totalLines 3 and totalCodeCharacters 35.
        ArrayList<String> totalDiffLines = inlineChatService.calcDiffLines(inlineChatService.getInitialDiffs());
        final int totalLines = totalDiffLines.size();
        final int totalCodeCharacters = totalDiffLines.stream().mapToInt(String::length).sum();
        // Previously accepted diffs come first, then the pending ones, so currentDiffLines follows
        // that order.
        ArrayList<DiffInfo> currentDiffInfos = new ArrayList<DiffInfo>() {
            {
                addAll(inlineChatService.getLastAcceptedDiffs());
                addAll(inlineChatService.getCurrentDiffs());
            }
        };
        ArrayList<String> currentDiffLines = inlineChatService.calcDiffLines(currentDiffInfos);
        // Inline votes carry the rating under "value", not under "action" as voteForAnswer reads
        // it.
        final String action = jsonObjectMessage.getString("value");

        int acceptLines = 0;
        int acceptedCodeCharacters = 0;
        String acceptContent = "";
        JSONObject extraParams = new JSONObject();
        // Any rating other than LIKE reports zero accepted lines and characters, empty content and
        // empty extra params.
        if ("LIKE".equals(action)) {
            // Counts both previously accepted and still pending diff lines.
            acceptLines = currentDiffLines.size();
            acceptedCodeCharacters = totalCodeCharacters;
            acceptContent = inlineChatService.getLastTextToInsert();
            extraParams.put("diffInfo", inlineChatService.getExtraDiffInfo(currentDiffInfos));
        }


        final VoteAnswerData voteAnswerData = new VoteAnswerData();
        voteAnswerData.setRating(action);
        voteAnswerData.setResponseId(answerId);
        voteAnswerData.setTotalLines(totalLines);
        voteAnswerData.setAcceptLines(acceptLines);
        voteAnswerData.setAcceptedCodeCharacters(acceptedCodeCharacters);
        voteAnswerData.setTotalCodeCharacters(totalCodeCharacters);
        DottingService.getInstance(project).postAfterVoteForAnswer(voteAnswerData);
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(answerId).acceptType(action).acceptContent(acceptContent)
                .acceptLines(String.valueOf(acceptLines)).extraParams(extraParams.toJSONString())
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId()).build();
        DottingService.getInstance(myProject).dotAccept(acceptInfo);
    }

    /**
     * 收到onResponseDone回调的处理
     *
     * @param jsonObjectMessage messageValues
     */
    public void handleResponseDoneInfo(final JSONObject jsonObjectMessage) {
        // The payload is expected under "value"; requestId, menuTask and agentId may each be null.
        final JSONObject messageValues = jsonObjectMessage.getJSONObject("value");
        final String requestId = messageValues.getString("requestId");
        final String menuTask = messageValues.getString("menuTask");
        final String agentId = messageValues.getString("agentId");
        // 代码注释,代码优化,找Bug,UT修复,代码修复
        if (MenuTaskEnum.CODE_COMMENT.getType().equals(menuTask) || MenuTaskEnum.CODE_OPTIMIZE.getType().equals(menuTask)
                || MenuTaskEnum.DEBUG.getType().equals(menuTask) || MenuTaskEnum.UT_FIX.getType().equals(menuTask)
                || MenuTaskEnum.CODE_FIX.getType().equals(menuTask)) {
            final List<String> codeArray = messageValues.getJSONArray("codeArray").toJavaList(String.class);
            generateDiffFiles(requestId, codeArray);
        }
        // The agent service sees the response first. Chat render output and time are recorded only
        // when it returns false.
        boolean isAgentDot = AgentService.getInstance(myProject).handleResponseDoneInfo(messageValues, requestId, menuTask, agentId);
        if (!isAgentDot) {
            DottingService.getInstance(myProject).updateChatRenderOutput(requestId, messageValues);
            // lastRenderTime reads as 0 when absent.
            DottingService.getInstance(myProject).updateChatLastRenderTime(requestId,
                    messageValues.getLongValue("lastRenderTime"));
        }
    }

    /**
     * A null or empty id falls back to the agent id held by the project's manager instance.
     */
    private String getAgentId(String agentId) {
        if (StringUtils.isEmpty(agentId)) {
            return ChatMessageManager.getInstance(myProject).getMyAgentId();
        } else {
            return agentId;
        }
    }

    /**
     * Appends one stage per status, in argument order, to the given list and pushes the whole list
     * to the webview as an ADD_RESPONSE message.
     */
    public List<Stage> updateStage(List<Stage> stages, MenuTaskEnum task, GenerateStatusEnum... enums) {
        if (stages == null) {
            stages = new ArrayList<>();
        }
        // With no task or no statuses nothing is sent. A null list still comes back as a new empty
        // list, never as null.
        if (task == null || enums == null || enums.length == 0) {
            return stages;
        }
        for (final GenerateStatusEnum status : enums) {
            stages.add(new Stage(status.getDesc()));
        }
        ChatMessage chatMessage = ChatMessage.builder().type(ChatMessagePostType.ADD_RESPONSE.getType())
                .menuTask(task.getType()).stages(stages).build();
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
        // The same list object is returned, so callers can keep adding stages to it across calls.
        return stages;
    }

    /**
     * Returns null when no webview message is stored yet, or when the field is missing or can't be
     * read as an object. The exception is swallowed.
     */
    public JSONObject getModuleInfo() {
        try {
            final JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
            return moduleInfo;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns null on any failure, including when no webview message is stored yet.
     */
    public JSONArray getQuestion() {
        try {
            final JSONArray question = jsonObjectFromWebview.getJSONArray("question");
            return question;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Returns null on any failure, including when no webview message is stored yet.
     */
    public JSONArray getValue() {
        try {
            final JSONArray value = jsonObjectFromWebview.getJSONArray("value");
            return value;
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * True only when the stored webview message has exactly one global context entry whose
     * isCaseCardTrigger is true. A missing message, a missing field or a wrong type all give
     * false.
     */
    public boolean isCaseCardTrigger() {
        try {
            final JSONObject moduleInfo = jsonObjectFromWebview.getJSONObject("moduleInfo");
            if (moduleInfo == null) {
                return false;
            }
            final JSONArray globalContextList = moduleInfo.getJSONArray("globalContextList");
            // Only a single global context entry counts; an empty list or two or more entries
            // return false.
            if (globalContextList == null || globalContextList.size() != 1) {
                return false;
            }
            final JSONObject contextObj = globalContextList.getJSONObject(0);
            // getBoolean gives null when the flag is absent; unboxing it then throws, and the
            // catch turns that into false.
            final boolean isCaseCardTrigger = contextObj.getBoolean("isCaseCardTrigger");
            return isCaseCardTrigger;
        } catch (final Exception e) {
            return false;
        }
    }


    /**
     * Records the stream response and a new ADD_RESPONSE message on the parameters, then shows it
     * with a single localized first stage.
     */
    private void prepareCodebaseSecondMessage(ChatInStreamParameters chatInStreamParameters,
                                              ChatStreamResponse chatStreamResponse, String text, String questionText, String agentId,
                                              String modelId, boolean isInline) {
        chatInStreamParameters.lastResponse = chatStreamResponse;
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setInline(isInline);
        chatMessage.setQuestion(text);
        // The parameters hold this same object, so the value set next also lands in the message
        // sent below.
        chatInStreamParameters.lastestChatMessage = chatMessage;
        chatInStreamParameters.lastestChatMessage.setValue(questionText);
        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
        Stage stage = new Stage();
        stage.setStages(new ArrayList<>());
        stage.setValue(I18nBundle.message("codebase.first.stage"));
        List<Stage> stageList = new ArrayList<>();
        stageList.add(stage);
        chatMessage.setStages(stageList);
        chatMessage.setModuleInfo(getModuleInfo());
        // Replaces the question set from text above with the webview value array.
        chatMessage.setQuestion(getValue());
        chatMessage.setTotalTokens(chatStreamResponse.getTotalTokens());
        chatMessage.setAgentId(agentId);
        chatMessage.setModelId(modelId);
        chatMessage.setResponseMessageId(chatStreamResponse.getResponseMessageId());
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    public ChatInStreamParameters getLastChatInStreamParameters() {
        return lastChatInStreamParameters;
    }

    public void setLastChatInStreamParameters(ChatInStreamParameters lastChatInStreamParameters) {
        this.lastChatInStreamParameters = lastChatInStreamParameters;
    }

    public boolean isHasJdkUpgrade() {
        return hasJdkUpgrade;
    }

    public void setHasJdkUpgrade(boolean hasJdkUpgrade) {
        this.hasJdkUpgrade = hasJdkUpgrade;
    }

}
