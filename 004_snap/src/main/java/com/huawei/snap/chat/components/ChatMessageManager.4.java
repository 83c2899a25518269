package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.service.FeedBackService;
import com.huawei.codeelf.common.util.ErrorCode;
import com.huawei.codeelf.common.util.FastJsonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.LogConfigUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.inline.InlineChatQuestionType;
import com.huawei.snap.chat.inline.InlineChatService;
import com.huawei.snap.chat.listener.StreamAnswerListener;
import com.huawei.snap.chat.model.AgentStreamType;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.GenerateStatusEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.model.ResponseDoneMessage;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.chat.postprocess.PostProcessUtil;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.service.PluginConfigService;
import com.huawei.snap.chat.util.ChatHttpRequestCache;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import java.io.BufferedReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatMessageManager {
    private static final Logger log = LoggerFactory.getLogger(ChatMessageManager.class);

    private Project myProject;

    private String answerId;

    private boolean done;

    private String currentAgentId;

    private TextDetail previewTextDetail;

    private boolean questionResult;


    /**
     * Builds the webview's answer for a dropped file URL. status false rejects the drop, and path
     * is what the webview shows.
     */
    private JSONObject validateDroppedFile(String filePath) {
        JSONObject value = new JSONObject();

        VirtualFile virtualFile = null;
        try {
            virtualFile = VfsUtil.findFileByURL(new URL(filePath));
        } catch (MalformedURLException e) {
            log.warn("Failed to parse {}, for {}", filePath, e.getMessage());
        }
        // An unparsable URL, or one with no file, is rejected and echoed back unchanged.
        if (virtualFile == null) {
            value.put("status", false);
            value.put("path", filePath);
            return value;
        }

        // 获取相对于本工程的路径
        String relativePath = FileUtil.getRelativeFilePath(virtualFile, myProject);
        value.put("path", relativePath);

        // 图片则跳过
        if (FileUtil.isSupportPictureType(virtualFile)) {
            value.put("status", false);
            value.put("isFolder", false);
            return value;
        }

        // 文件夹
        if (virtualFile.isDirectory()) {
            value.put("isFolder", true);
            // 文件夹不支持拖拽工程名
            if (StringUtils.isBlank(relativePath)) {
                value.put("status", false);
                value.put("path", myProject.getName());
                return value;
            }

            value.put("status", true);
            value.put("absolutePath", virtualFile.getUrl());
            List<String> fileTree = ChatMessageUtil.getFileTree(myProject, virtualFile);
            // For a folder, the length is the JSON text of its file tree. For example,
            // ["a.java","b.java"] gives 19.
            value.put("fileLength", JSON.toJSONString(fileTree).length());
            return value;
        } else {
            value.put("isFolder", false);
            // virtualFile is reassigned above, so the lambda needs a final copy.
            VirtualFile finalVirtualFile = virtualFile;
            // Reading a document needs read access, hence the read action.
            Document document = ReadAction.compute(() -> FileDocumentManager.getInstance().getDocument(finalVirtualFile));
            // A file with no document is rejected.
            if (document == null) {
                log.info("Failed to get the document of VirtualFile, path={}", filePath);
                value.put("status", false);
                return value;
            } else {
                value.put("status", true);
                value.put("absolutePath", virtualFile.getUrl());
                value.put("fileLength", document.getTextLength());
                return value;
            }
        }
    }

    /**
     * <p>更新前端输入框最大字数</p>
     */
    public void updateInputMaxLength() {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setType(ChatMessagePostType.RETURN_INPUT_MAX_LENGTH.getType());
        chatMessage.setValue(JSON.toJSONString(PluginConfigService.getMaxInputLengthToWebview()));
        // The configured maximum is sent to the webview as a JSON string.
        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
    }

    private void validateText(Project project, JSONObject jsonObjectMessage) {
        JSONObject value = jsonObjectMessage.getJSONObject("value");
        String reAnswerData = jsonObjectMessage.getString("reAnswerData");
        // While an inline chat is generating, the question is answered at once with an error
        // done-message. reAnswerData is echoed back so the webview can end its pending state. The
        // context length is not checked.
        if (InlineChatService.getInstance(project).isInlineChatGenerating()) {
            ResponseDoneMessage respDoneMessage = new ResponseDoneMessage();
            respDoneMessage.setType(ChatMessagePostType.RESPONSE_DONE.getType());
            // 返回状态为报错
            respDoneMessage.setStatus("error");
            respDoneMessage.setReAnswerData(reAnswerData);
            sendChatMessage(JSON.toJSONString(respDoneMessage), false, false);
            // 显示通知
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), I18nBundle.message("chat.wait.inline.chat.end"), null);
            return;
        }
        // 校验上下文内容长度是否超过限制
        ChatMessageUtil.validateContextLength(project, value, reAnswerData);
    }

    /**
     * 前端跳转文件
     */
    private void jumpFile(String messageValue, JSONObject jsonObjectMessage) {
        // The message value is appended to the base path as is, so it must begin with a separator.
        String filePath = myProject.getBasePath() + messageValue.trim();
        VirtualFile virtualFile = LocalFileSystem.getInstance().findFileByPath(filePath);
        String lineNumber = jsonObjectMessage.getString("lineNumber");
        if (virtualFile != null) {
            // 打开文件并定位到对应行
            ApplicationManager.getApplication().invokeLater(() -> {
                FileEditorManager.getInstance(myProject).openFile(virtualFile, true);
                OpenFileDescriptor descriptor =
                        new OpenFileDescriptor(myProject, virtualFile, Integer.valueOf(lineNumber) - 1, 0);
                descriptor.navigate(true);
            });
        }
    }

    private void updateModelInfo(String messageValue) {
        JSONObject value = JSONObject.parseObject(messageValue);
        // getInteger returns a boxed value. A missing key fails on unboxing here.
        int inputLength = value.getInteger("input_length");
        int truncateLength = value.getInteger("truncate_length");
        String modelId = value.getString("model_id");
        // A non-positive input length falls back to 20000.
        if (inputLength > 0) {
            setMaxContentFileSize(inputLength);
        } else {
            setMaxContentFileSize(20000);
        }
        // 仅默认智能体支持模型选择，其他智能体使用默认模型和截断上限16000
        if (AgentUtil.isDefaultAgent(currentAgentId)) {
            // 更新截断字符上限
            setMaxTruncateLength(truncateLength > 0 ? truncateLength : 16000);
            // 更新选择模型
            setCurrentSelectModelId(StringUtil.isEmpty(modelId) ? "" : modelId);
        } else {
            setMaxTruncateLength(16000);
            setCurrentSelectModelId("");
        }
    }

    private void checkLogin(String messageValue) {
        // The login check runs only for a blank message.
        if (StringUtils.isNotBlank(messageValue)) {
            return;
        }
        LoginService.getInstance().checkLogin(this.myProject);
    }

    /**
     * 处理接收问答接口返回的SSE流数据
     *
     * @param reader       BufferedReader 读流
     * @param text         String 用户输入的内容
     * @param agentId      智能体
     * @param body         QuestionBodyData 问答参数
     * @param inline       inline Chat
     * @param startTime    startTime
     * @param manager      ChatMessageManager
     * @param parameters   ChatInStreamParameters 问答需要的参数
     * @throws IOException IO异常
     */
    public void startInStream(@NotNull BufferedReader reader, @NotNull String text, String agentId, QuestionBodyData body,
                              boolean inline, long startTime, ChatMessageManager manager,
                              ChatInStreamParameters parameters)
            throws IOException {
        String line = "";
        boolean isCaseCardTrigger = isCaseCardTrigger();

        log.info("startInStream");
        while ((line = reader.readLine()) != null) {
            // Every raw stream line is logged at debug level, before any filtering.
            log.debug("line=" + line);
            // 当前问答已经被停止
            if (isDone()) {
                // Returning here also skips handleToolCallPreviews and the timing log after the
                // loop, which every break path and end of stream still reach.
                return;
            }

            if (StringUtils.isNotBlank(line) && line.startsWith(":heartbeat")) {
                continue;
            }

            if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                if (FastJsonUtil.isValidSseMessageFormat(line)) {
                    line = line.replaceFirst("^data:", "");
                } else {
                    // A line that is neither a JSON object nor a well-formed SSE message is a
                    // fragment. It is appended to the buffer in parameters.incompleteLine, losing
                    // any leading "data:", and skipped until the joined text parses as a JSON
                    // object. The buffer is then cleared.
                    line = parameters.incompleteLine + line;
                    if (line.startsWith("data:")) {
                        line = line.substring(5);
                    }

                    // The buffer is stored before the parse check so that fragments keep piling up
                    // across several reads until they form one object.
                    parameters.incompleteLine = line;
                    if (!FastJsonUtil.isValidJsonObjectWithoutLog(line)) {
                        continue;
                    }

                    parameters.incompleteLine = "";
                }
            }


            // Lines of two characters or fewer, such as "{}", carry no content and are dropped.
            if (line.length() <= 2) {
                continue;
            }

            // Anything before the first '{' is discarded before the line is parsed.
            int startIndex = line.indexOf('{');
            if (startIndex == -1) {
                continue;
            }
            String jsonQuestion = line.substring(startIndex);
            ChatStreamResponse response = JSON.parseObject(jsonQuestion, ChatStreamResponse.class);
            String questionType = response.getType();

            // 非answer且非结束标记的消息交给推理结果处理器
            if (parameters.inferResultProcessor != null && !AgentStreamType.ANSWER.getType().equals(questionType)
                    && !"[DONE]".equals(response.getText())) {
                parameters.inferResultProcessor.process(response);
            }
            FeedBackService.getInstance(myProject).setResponseLastMsg(response);

            // thinking消息转为answer消息
            UTPostProcessUtil.convertThinking2Answer(response, body);

            String questionText = response.getText();

            String questionWarnText = response.getWarnText();

            JSONObject customExtraInfo = response.getCustomExtraInfo();

            String errorCode = response.getErrorCode();

            String errorMsg = response.getErrorMsg();

            // Error codes are checked on every message, before it is routed by type.
            handleErrorCode(manager, parameters, text, errorCode, errorMsg, body);

            AgentService.getInstance(myProject).parseOutput(agentId, response, questionText);

            if (ObjectUtils.isNotEmpty(AgentStreamType.fromType(questionType))) {

                // The ids kept here are attached to every later text chunk, so the answer message
                // has to come before the text it belongs to.
                if (AgentStreamType.ANSWER.getType().equals(questionType)) {

                    parameters.answerId = response.getId();
                    parameters.responseMessageId = response.getResponseMessageId();
                    parameters.promptId = response.getPromptId();
                    parameters.modelId = response.getModel();
                    parameters.prompt = response.getPrompt();
                    parameters.ragReferences = response.getRagReferences();
                    parameters.relatedQuestionAnswer = response.getRelatedQuestionAnswer();

                    manager.setAnswerId(parameters.answerId);
                    ChatMessage chatMessage = new ChatMessage();
                    // 返回模型降级信息
                    chatMessage.setModelAutoSwitched(response.isModelAutoSwitched());
                    chatMessage.setModelName(response.getModelName());
                    chatMessage.setAgentId(agentId);
                    chatMessage.setModelId(body.getModelId());
                    chatMessage.setResponseMessageId(response.getResponseMessageId());
                    if (inline) {
                        chatMessage.setType(ChatMessagePostType.RETURN_MODEL_DEGRADATION_INFO.getType());
                        InlineChatService.getInstance(myProject).getPanel().postRawMessage(JSON.toJSONString(chatMessage));
                    } else {
                        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        chatMessage.setTotalTokens(response.getTotalTokens());
                        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                    }

                    DottingUtil.updateRequestDottingInfo(parameters.requestDottingInfo, response);
                    FeedBackService.getInstance(myProject).setResponseFirstMsg(response.getId(), response);

                    log.info("Get response from ChatAgent: {}",
                            LogConfigUtil.getPrettyStrFromStr(line));
                } else if (AgentStreamType.STAGE.getType().equals(questionType) && parameters.firstTokenTime == 0L) {
                    // 首个token之前收到的实时阶段
                    log.debug("Get stage from ChatAgent: {}",
                            LogConfigUtil.getPrettyStrFromStr(line));
                    if (PostProcessUtil.shouldRenderStage(parameters.chatStreamProcessType) && !inline) {
                        parameters.latestStages = response.getStages();
                        ChatMessage chatMessage = new ChatMessage();
                        chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                        chatMessage.setTotalTokens(response.getTotalTokens());
                        chatMessage.setStages(response.getStages());
                        chatMessage.setModuleInfo(getModuleInfo());
                        chatMessage.setQuestion(getValue());
                        chatMessage.setAgentId(agentId);
                        chatMessage.setModelId(body.getModelId());
                        chatMessage.setResponseMessageId(response.getResponseMessageId());
                        sendChatMessage(JSON.toJSONString(chatMessage), false, false);
                    }

                    DottingService.getInstance(myProject).setRequestInfo(parameters.requestDottingInfo, inline);
                } else if (AgentStreamType.CODEBASE.getType().equals(questionType)) {
                    prepareCodebaseSecondMessage(parameters, response, text, questionText, agentId, body.getModelId(), inline);
                }
            } else {
                // Text chunks after an error has been sent are ignored, so no content follows the
                // error in the view.
                if (questionText != null && !"[DONE]".equals(questionText) && !parameters.isErrorSend) {
                    parameters.lastResponse = response;

                    ChatMessage chatMessage = new ChatMessage();
                    chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());
                    chatMessage.setValue(questionText);
                    chatMessage.setTotalTokens(response.getTotalTokens());
                    chatMessage.setAnswerId(parameters.answerId);
                    chatMessage.setResponseMessageId(parameters.responseMessageId);
                    chatMessage.setChatId(manager.getMyChatId());
                    chatMessage.setAgentId(agentId);
                    chatMessage.setModelId(body.getModelId());
                    chatMessage.setCustomExtraInfo(customExtraInfo);
                    chatMessage.setQuestion(text);
                    String taskId = body.getTask();
                    // body.getTask() must not be null here. Summarize answers hide the answer
                    // buttons.
                    if (taskId.equals(MenuTaskEnum.SUMMARIZE.getType())) {
                        chatMessage.setHideAnswerBtn(true);
                    }
                    chatMessage.setMenuTask(taskId);
                    chatMessage.setTaskParameters(body.getTaskParameters());
                    chatMessage.setAttempt(body.getAttempt());
                    chatMessage.setCompressMessage(response.getCompressMessage());
                    // 本条消息无ragReferences时沿用已记录的引用
                    JSONArray ragReferences = response.getRagReferences();
                    // A chunk without references keeps the last non-empty list, so every rendered
                    // chunk shows the same references.
                    if (ragReferences != null && !ragReferences.isEmpty()) {
                        chatMessage.setRagReferences(ragReferences);
                        parameters.ragReferences = ragReferences;
                    } else {
                        chatMessage.setRagReferences(parameters.ragReferences);
                    }

                    handlePutCardDot(parameters, text);

                    chatMessage.setModuleInfo(getModuleInfo());
                    chatMessage.setQuestion(getValue());
                    chatMessage.setIsRagChat(MenuTaskEnum.CHAT.getType().equals(body.getTask())
                            && CollectionUtils.isNotEmpty(body.getAssertList()));
                    if (!isCaseCardTrigger && previewTextDetail != null) {
                        chatMessage.setSourceFilePath(previewTextDetail.getPosition().getFilePath());
                    }

                    boolean isAgentContinue = AgentService.getInstance(myProject).parseOutputText(chatMessage, agentId,
                            inline, parameters, body, response);

                    // When the agent has taken this chunk, it is neither rendered nor counted
                    // toward first-token time or dotting, and lastestChatMessage keeps the
                    // previous chunk.
                    if (isAgentContinue) {
                        continue;
                    }

                    parameters.lastestChatMessage = chatMessage;
                    if (PostProcessUtil.shouldRenderStream(parameters.chatStreamProcessType) && !inline) {
                        manager.sendChatMessage(JSON.toJSONString(chatMessage), true, false);
                    } else if (inline) {
                        // 快速提问时流式渲染到内联窗口
                        if (InlineChatQuestionType.QuickQuestion.getType().equals(
                                InlineChatService.getInstance(myProject).getQuestionType())) {
                            InlineChatService.getInstance(myProject).getPanel().postRawMessage(JSON.toJSONString(chatMessage));
                        }
                    }
                    parameters.lastestAddResponseTime = System.currentTimeMillis();
                    parameters.lastestChatMessage.setValue(questionText);
                    // First-token time is set once, at the first text chunk that reaches this
                    // point. For UT post-processing the stage moves to generating at that same
                    // moment.
                    if (parameters.firstTokenTime == 0L) {
                        parameters.firstTokenTime = System.currentTimeMillis();
                        log.info("Chat firstTokenTime is:{}", parameters.firstTokenTime);

                        if (ChatStreamProcessType.UT_POST_PROCESS == parameters.chatStreamProcessType) {
                            parameters.latestStages =
                                    manager.updateStage(parameters.latestStages, MenuTaskEnum.UT, GenerateStatusEnum.UT_GENERATING);
                        }

                    }

                    // Every rendered chunk overwrites the dotting record with its token count and
                    // text under status CANCEL.
                    DottingUtil.updateRequestDottingInfo(parameters.requestDottingInfo, response.getCompletionTokens(), questionText, RequestStatusType.CANCEL);
                    DottingService.getInstance(myProject).setRequestInfo(parameters.requestDottingInfo, inline);

                } else {
                    // A null text that is not "[DONE]" with no error yet sent counts as an unknown
                    // message. The answer is marked done, the listener is told, and reading stops
                    // without post-processing. "[DONE]", or any message after an error was sent,
                    // falls through to the end-of-answer handling below.
                    if (!"[DONE]".equals(questionText) && !parameters.isErrorSend) {
                        doneTheMessage();
                        parameters.isBreak = true;
                        log.error("In stream read error: {}, unknown message: {}", text, LogConfigUtil.getPrettyStrFromStr(line));
                        StreamAnswerListener listener = myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION);
                        listener.afterQuestion(this.questionResult);
                        break;
                    }

                    if (!StringUtil.isEmptyOrSpaces(parameters.answerId)) {
                        DottingService.getInstance(myProject).setIsKiaRepoList(parameters.answerId,
                                parameters.body.isConfidential());
                    }

                    handleRelatedQuestion(body, response, parameters, text);

                    parameters.requestDottingInfo.setRespEndTime(System.currentTimeMillis());

                    FeedBackService.getInstance(myProject).setResponseLastMsg(parameters.lastResponse);
                    log.info("Chat respEndTime is:{}", parameters.requestDottingInfo.getRespEndTime());
                    log.info("Chat last info is: {}", JSON.toJSONString(parameters.lastResponse, true));
                    // Post-processing and the done message run only when the final message carries
                    // the success code. On any other code the error is only logged and recorded.
                    if (!ErrorCode.SUCCESS.getCode().equals(errorCode)) {
                        FeedBackService.getInstance(myProject).addError(
                                String.format("Chat response error: %s", line));
                        log.error("Chat response error: {}", line);
                    } else {
                        log.info("[Chat] Post process for {}", body.getTask());
                        manager.setTaskType(body.getTask());
                        // The warning text is appended inside the callback, after post-processing
                        // has produced the final message value and before the done message carries
                        // it to the webview.
                        PostProcessUtil.postProcess(myProject, manager, parameters, chatInStreamParameters -> {
                            // 后处理完成后追加警告提示
                            if (StringUtils.isNotEmpty(questionWarnText)) {
                                String originValue = parameters.lastestChatMessage.getValue();
                                parameters.lastestChatMessage.setValue(
                                        originValue + "\n \n" + questionWarnText);
                            }
                            sendDoneMessage(body.getTask(), manager, chatInStreamParameters, inline, agentId);
                        });
                    }
                    // The listener is notified on both end paths, successful or not, with the
                    // current questionResult.
                    parameters.isBreak = true;
                    StreamAnswerListener listener = myProject.getMessageBus().syncPublisher(StreamAnswerListener.TOPIC_ADD_QUESTION);
                    listener.afterQuestion(this.questionResult);

                    String lastText = parameters.lastResponse == null ? "" : parameters.lastResponse.getText();
                    AgentService.getInstance(myProject).done(agentId, lastText);

                    // The trace id is recorded only when the answer reaches its end marker.
                    ChatHttpRequestCache.addResponseId(parameters.traceId);
                    break;
                }
            }

        }

        handleToolCallPreviews(parameters);

        log.info("respStartTime is:{}, firstTokenTime is:{}, respEndTime is:{}",
                parameters.requestDottingInfo.getRespStartTime(),
                parameters.requestDottingInfo.getFirstTokenTime(),
                parameters.requestDottingInfo.getRespEndTime());
    }

    private void handlePutCardDot(ChatInStreamParameters parameters, String text) {
        Map<String, String> dotStrMap = getDotStr(text);
        // 记录点击卡片的名字
        if (StringUtils.isNotBlank(dotStrMap.get("putCardName"))) {
            parameters.requestDottingInfo.setPutCardName(dotStrMap.get("putCardName"));
        }
    }

    /**
     * 猜你问：记录相关问题及埋点信息
     */
    private void handleRelatedQuestion(QuestionBodyData body, ChatStreamResponse response,
                                       ChatInStreamParameters parameters, String text) {
        Map<String, String> dotStrMap = getDotStr(text);
        // A null related_question value counts as false. A value that is not a Boolean fails the
        // cast. getTaskParameters() must not be null.
        if (BooleanUtils.isTrue((Boolean) body.getTaskParameters().get("related_question"))) {
            List<String> relatedQuestionAnswer = response.getRelatedQuestionAnswer();
            parameters.relatedQuestionAnswer = relatedQuestionAnswer;
            if (parameters.lastestChatMessage != null) {
                parameters.lastestChatMessage.setRelatedQuestionAnswer(relatedQuestionAnswer);
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("questionList", relatedQuestionAnswer);
            jsonObject.put("acceptQuestion", dotStrMap.getOrDefault("acceptionQuestion", ""));
            parameters.requestDottingInfo.setRelatedQuestion(jsonObject);
        }
    }
}
