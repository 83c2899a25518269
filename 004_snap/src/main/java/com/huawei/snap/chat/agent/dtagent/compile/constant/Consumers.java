/*
 * Provides the reusable callbacks that the test-generation agent's workflow calls to drive the
 * chat session, show diffs, wait for code analysis and send dotting (telemetry) records. They are
 * constants of functional types on an interface. Most of them look up per-project services on
 * every call instead of holding state, so one constant serves any project. Two factory methods
 * build consumers that capture a caller-supplied list and append a function-call output to it on
 * each invocation. The accept and request dotting constants read test file contents and the reject
 * flag from the project's persistent state, so that state must be filled before they run.
 */
package com.huawei.snap.chat.agent.dtagent.compile.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.model.ModelOutPut;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.TsBotServiceUtil;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.dtagent.compile.generator.AskPlanGeneration;
import com.huawei.snap.chat.agent.dtagent.compile.generator.MyDaemonListener;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.tool.diff.DiffView;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.AcceptInfo;
import com.huawei.snap.dotting.model.AcceptType;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.utcore.common.bean.PentConsumer;
import com.huawei.utcore.common.bean.QuadConsumer;
import com.huawei.utcore.common.bean.TriConsumer;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.util.DTLogUtils;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.StatisticUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public interface Consumers {
    /**
     * Passes a fresh, empty JSON object as the message argument, so plan generation starts without
     * data from any earlier message.
     */
    Consumer<Project> ASK_PLAN = (project) -> new AskPlanGeneration(project).execute(new JSONObject(), project);
    Consumer<Project> SET_DONE = (project) -> ChatMessageManager.getInstance(project).setDone(true);

    /**
     * Sends a successful QA request record whose extra params carry a contexts array holding one
     * object with count 1 and type codebase. It returns at once, sending nothing, outside internal
     * builds.
     */
    Consumer<Project> DOT_CODEBASE = (project) -> {
        if (!VersionUtil.isInternal()) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        JSONObject contexts = new JSONObject();
        contexts.put("count", 1);
        contexts.put("type", "codebase");
        jsonArray.add(contexts);
        jsonObject.put("contexts", jsonArray);
        String extraParams = jsonObject.toJSONString();

        // Request id and session id are the current answer id and chat id, read from the chat
        // manager at call time, so this must run after the answer has been created.
        RequestInfo requestInfo = RequestInfo.builder()
                .requestId(ChatMessageManager.getInstance(project).getAnswerId())
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .requestType(RequestType.QA.name())
                .version(CommonUtil.getPluginVersion())
                .language("JAVA")
                .cardType("dt-agent-ut-generate")
                .requestStatus(RequestStatusType.SUCCESS.getValue())
                .trigger(TriggerType.COMMENT_SLASH.name())
                .userId(LoginService.getInstance().getId())
                .extraParams(extraParams)
                .build();

        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * Each invocation wraps the given arguments as a write_to_file function call and appends it to
     * the captured list. The list is mutated in place across calls, so the caller must supply a
     * mutable list and will see every appended output.
     */
    static Consumer<JSONObject> getModelOutPutConsumer(List<ModelOutPut> modelOutPutList) {
        return argument -> {
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setType("function_call");
            modelOutPut.setName("write_to_file");
            modelOutPut.setArguments(argument);
            modelOutPutList.add(modelOutPut);

            LogUtil.info("after getCodeGenerationOutPut: {}", modelOutPutList);
        };
    }

    /**
     * Besides appending a replace_in_file call, each invocation stores the accumulated list as the
     * message output and overwrites the message value with tagged text. For example, path A.java
     * and diff x give <replace_in_file><path>A.java</path><diff>x</diff></replace_in_file>. A
     * missing key is rendered as the text null by string concatenation.
     */
    static Consumer<JSONObject> getModelOutPutConsumer(List<ModelOutPut> modelOutPutList, ChatMessage chatMessage) {
        return argument -> {
            ModelOutPut modelOutPut = new ModelOutPut();
            modelOutPut.setType("function_call");
            modelOutPut.setName("replace_in_file");
            modelOutPut.setArguments(argument);
            modelOutPutList.add(modelOutPut);
            chatMessage.setOutput(modelOutPutList);
            chatMessage.setValue(
                    "<replace_in_file><path>" + argument.get("path") + "</path><diff>" + argument.get("diff") + "</diff></replace_in_file>");
            // Marks the message as an added response, so the chat treats the replace call as model
            // output.
            chatMessage.setType(ChatMessagePostType.ADD_RESPONSE.getType());

            LogUtil.info("after getCompileFixOutPut: {}", JSONObject.toJSON(modelOutPutList));
        };
    }

    TriConsumer<Project, String, String> SET_MESSAGES = (project, chatMessage, serverMessage) -> ChatMessageManager
            .getInstance(project).setMessages(chatMessage, serverMessage);

    /**
     * Each call gets a new trace id. If session creation throws, the exception is only logged and
     * the previously stored chat id is left unchanged.
     */
    Consumer<Project> CREATE_SESSION = (project) -> {
        LogUtil.info("Enter createSession");
        String myChatId = "";
        String traceId = TsBotServiceUtil.getNewTraceId();
        try {
            // 创建会话
            myChatId = ChatMessageService.getInstance().createSessions(project, traceId);

            ChatMessageManager.getInstance(project).setMyChatId(myChatId);
        } catch (Exception e) {
            // On failure the assignment never happened, so the logged id is still the empty
            // initial value.
            LogUtil.info("createSession fail {}", myChatId, e);
        }
    };

    BiConsumer<Project, String> SEND_MESSAGE = (project, message) -> ChatMessageManager.getInstance(project)
            .sendChatMessage(message, false, false);

    BiConsumer<Project, String> ADD_QUESTION = (project, message) -> {
        DTLogUtils.printConsumerLog(message);
        ChatMessageManager.getInstance(project).addQuestionByClick(message);
    };

    /**
     * Arguments go in the order left content, file path, right content. invokeAndWait blocks the
     * calling thread until the diff view has been updated on the UI thread.
     */
    QuadConsumer<Project, String, String, String> SHOW_DIFF = (project, leftContent, filePath, rightContent) -> {
        DiffView diffView = AgentService.getInstance(project).getDiffView();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            diffView.updateDiffRequest(leftContent, filePath, rightContent);
        });
    };

    TriConsumer<Project, JSONObject, String> PROCEDURE_MESSAGE = (project, message, status) -> SendMessageUtil.sendProcedureMessage(project, message, status);
    /**
     * Defers a workflow step: MyDaemonListener runs the step named by status after the next code
     * analysis pass finishes.
     */
    QuadConsumer<Project, VirtualFile, JSONObject, String> CREATE_LISTENER = (project, virtualFile, message, status) -> {
        MyDaemonListener.createMyDaemonListener(project, virtualFile, message, status);
    };

    /**
     * 最终采纳打点
     */
    QuadConsumer<Project, String, String, Map<Object, Object>> FINAL_ACCEPT = (project, requestId, sessionId, dotParams) -> {
        // A set reject flag still sends the accept record, but with zero lines and empty content,
        // so a rejected result carries no accepted code. The accept type is always EXECUTE.
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String acceptLines = instance.isRejectDot()
                ? "0"
                : StatisticUtil.getDotContentLine(project);
        String finalTestFileContent = instance.isRejectDot()
                ? ""
                : DTAgentPersistentState.getInstance(project).getFinalTestFileContent();
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(requestId)
                .sessionId(sessionId)
                .acceptType(AcceptType.EXECUTE.name())
                .acceptLines(acceptLines)
                .acceptContent(finalTestFileContent)
                .extraParams(JSONObject.toJSONString(dotParams))
                .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    };

    /**
     * 请求打点，输出为原始与最终测试文件内容
     */
    PentConsumer<Project, String, String, JSONObject, Long> DOT_REQUEST = (project, requestId, sessionId, dotParams, time) -> {
        // Builds the model output as SEARCH/REPLACE markers around the original and final test
        // file contents, with no line breaks inserted between markers and content.
        DTAgentPersistentState persistentState = DTAgentPersistentState.getInstance(project);
        String oriTestFileContent = persistentState.getOriTestFileContent();
        String finalTestFileContent = persistentState.getFinalTestFileContent();
        String output = "<<<<<<< SEARCH" + oriTestFileContent + "=======" + finalTestFileContent + ">>>>>>> REPLACE";
        // Each line break becomes two literal backslashes followed by n (or r). For example, a
        // line break between a and b becomes a\\nb, which keeps the whole output on one line.
        output = output.replace("\n", "\\\\n");
        output = output.replace("\r", "\\\\r");
        String acceptLines = StatisticUtil.getDotContentLine(project);
        // Input is recorded as empty with zero input lines. The end time is the given start time
        // plus one. time must be non-null, because unboxing null for the addition throws
        // NullPointerException.
        RequestInfo requestInfo = RequestInfo.builder().requestId(requestId)
                .sessionId(sessionId)
                .userId(LoginService.getInstance().getId())
                .requestType(RequestType.QA.name())
                .version(CommonUtil.getPluginVersion())
                .trigger(TriggerType.COMMENT_SLASH.name())
                .language("Java")
                .cardType("dt-agent-ut-generate")
                .inputContent("")
                .requestStatus(RequestStatusType.SUCCESS.getValue())
                .modelOutput(output)
                .inputLines("0")
                .outputLines(acceptLines)
                .respEndTime(String.valueOf(time + 1))
                .respStartTime(String.valueOf(time))
                .modelId(persistentState.getCodeGenerateModelId())
                .extraParams(dotParams.toJSONString())
                .build();
        DottingService.getInstance(project).dotRequest(requestInfo, true, true);
    };

    /**
     * 根据替换前后内容差异进行采纳打点
     */
    PentConsumer<Project, String, Pair<String, String>, String, Map<Object, Object>> DIFF_ACCEPT = (project, requestId, replacePair, content, extraParams) -> {
        // The diff is computed from the pair's first to its second string even when the reject
        // flag is set. The accepted line count is then derived from the serialized diff. Unlike
        // FINAL_ACCEPT, the session id comes from the chat manager, not from a parameter.
        List<JSONObject> diffInfos = DiffView.getDiffInfo(replacePair.getFirst(), replacePair.getSecond());
        String diffInfoStr = JSONObject.toJSONString(diffInfos);
        DTAgentPersistentState instance = DTAgentPersistentState.getInstance(project);
        String acceptLines = instance.isRejectDot()
                ? "0"
                : DottingUtil.getReplaceContentLine(diffInfoStr, true);
        String acceptContent = instance.isRejectDot()
                ? ""
                : content;
        AcceptInfo acceptInfo = AcceptInfo.builder().requestId(requestId)
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .acceptType(AcceptType.EXECUTE.name())
                .acceptLines(acceptLines)
                .acceptContent(acceptContent)
                .extraParams(JSONObject.toJSONString(extraParams))
                .build();
        DottingService.getInstance(project).dotAccept(acceptInfo);
    };
}
