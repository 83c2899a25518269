package com.huawei.snap.chat.components;

import com.alibaba.fastjson.JSONArray;
import com.huawei.codeelf.common.model.Stage;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.postprocess.ChatStreamProcessType;
import com.huawei.snap.dotting.model.CodeGenerationResult;
import com.huawei.snap.dotting.model.RequestDottingInfoBuilder;
import com.huawei.snap.llm.postprocess.InferResultProcessor;

import java.util.List;

/**
 * Core chat requestParam model.
 */
public class ChatInStreamParameters {
    /**
     * trace id.
     */
    public String traceId;

    /**
     * incomplete line.
     */
    public String incompleteLine = "";

    /**
     * line.
     */
    public String line = "";

    /**
     * answer id.
     */
    public String answerId = "";

    /**
     * message id.
     */
    public String responseMessageId = "";

    /**
     * RAG references.
     */
    public JSONArray ragReferences;

    /**
     * related questions.
     */
    public List<String> relatedQuestionAnswer;

    /**
     * latest added response time.
     */
    public long lastestAddResponseTime = 0L;

    /**
     * latest chat message.
     */
    public ChatMessage lastestChatMessage = null;

    /**
     * last response.
     */
    public ChatStreamResponse lastResponse = null;

    /**
     * latest stage.
     */
    public List<Stage> latestStages;

    /**
     * is user stop the response.
     */
    public boolean isBreak = false;

    /**
     * is stream exception.
     */
    public boolean isErrorSend = false;

    /**
     * chat send start time.
     */
    public long startTime;

    /**
     * response start time.
     */
    public long respStartTime = 0;

    /**
     * first token time.
     */
    public long firstTokenTime = 0;

    /**
     * extension id.
     */
    public String extensionId = "";

    /**
     * extension version.
     */
    public String extensionVersion = "";

    /**
     * preprocess params.
     */
    public String preParams = "";

    /**
     * post process params.
     */
    public String postParams = "";

    /**
     * developer mode.
     */
    public boolean isDeveloperMode = false;

    /**
     * prompt.
     */
    public String prompt = "";

    /**
     * prompt id.
     */
    public String promptId = "";

    /**
     * model id.
     */
    public String modelId = "";

    /**
     * if generate in-project code, code generation result.
     */
    public CodeGenerationResult codeGenerationResult = null;

    /**
     * language.
     */
    public String language = "";

    /**
     * request dotting info.
     */
    public RequestDottingInfoBuilder requestDottingInfo;

    /**
     * question.
     */
    public QuestionBodyData body;

    /**
     * chat stream process type.
     */
    public ChatStreamProcessType chatStreamProcessType = ChatStreamProcessType.NORMAL_CHAT_PROCESS;

    /**
     * need show diff view.
     */
    public boolean diffViewPreview;

    /**
     * infer result processor.
     */
    public InferResultProcessor inferResultProcessor;
}
