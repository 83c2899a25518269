/*
 * Routes a chat request through the handling that fits its kind. chatStreamProcessType picks the
 * type from the menu task, agent id and a codebase check. The three should* methods tell callers
 * whether that type streams text, shows stages or reports dotting. After the model answers,
 * postProcess dispatches on the type. For a first codebase message it filters the search hits
 * carried in the response, writes them into the "contexts" entry of the task parameters and sends
 * a second request through ChatMessageService.
 */
package com.huawei.snap.chat.postprocess;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentService;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.ChatMessageService;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatStreamResponse;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.codebasecore.service.CodeBaseService;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 获取大模型返回后的业务处理
 */

public class PostProcessUtil {
    private static final Logger log = LoggerFactory.getLogger(PostProcessUtil.class);

    /**
     * postProcess
     * @param project
     * @param chatMessageManager
     * @param parameters
     * @param callBack
     */
    public static void postProcess(Project project, ChatMessageManager chatMessageManager,
                                   ChatInStreamParameters parameters, Consumer<ChatInStreamParameters> callBack) {
        // The type was chosen earlier by chatStreamProcessType; each branch either hands off to a
        // type-specific handler together with callBack, or calls callBack itself.
        ChatStreamProcessType processType = parameters.chatStreamProcessType;
        log.info("[Post Process] Post process for processType: {}", processType);
        if (ChatStreamProcessType.UT_POST_PROCESS.equals(processType)) {
            UTPostProcessUtil.getInstance(project).postProcess(parameters, chatMessageManager, callBack);
        } else if (ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS.equals(processType)) {
            // Keyword extraction does not call callBack: it queues the second workspace round from
            // the latest message and reports the request as SUCCESS.
            WorkspaceChatUtil.addWorkspaceRoundTwoTask(project, parameters.lastestChatMessage);
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
            ChatMessageService.getInstance().dotChatRequest(project, parameters.requestDottingInfo, false, false);
        } else if (ChatStreamProcessType.WORKSPACE_PROJECT_TREE_PROCESS.equals(processType)) {
            callBack.accept(parameters);
        } else if (ChatStreamProcessType.WORKSPACE_PROJECT_CODE_PROCESS.equals(processType)) {
            WorkspaceNewUtil.getInstance(project).codeGenerateProcess(parameters, callBack);
            // The SUCCESS dot is sent as soon as codeGenerateProcess returns, without looking at
            // what it produced.
            parameters.requestDottingInfo.setRequestStatus(RequestStatusType.SUCCESS);
            ChatMessageService.getInstance().dotChatRequest(project, parameters.requestDottingInfo, false, false);
        } else if (ChatStreamProcessType.COMPLEX_AGENT_PROCESS.equals(processType)) {
            AgentService.getInstance(project).postProcess(parameters, callBack);
        } else if (ChatStreamProcessType.CODEBASE_FIRST_MESSAGE.equals(processType)) {
            sendCodebaseSecondMessage(project, chatMessageManager, parameters, callBack);
        } else {
            // Every other type, including NORMAL_CHAT_PROCESS, WORKSPACE_CHAT_PROCESS and
            // CODEBASE_SECOND_MESSAGE, goes straight to callBack.
            callBack.accept(parameters);
        }
    }

    /**
     * shouldRenderStream
     * @param processType
     * @return true or false
     */
    public static boolean shouldRenderStream (ChatStreamProcessType processType) {
        // True for exactly these six types; UT_POST_PROCESS, WORKSPACE_KEYWORD_EXTRACT_PROCESS,
        // WORKSPACE_PROJECT_CODE_PROCESS and null all give false.
        return processType == ChatStreamProcessType.NORMAL_CHAT_PROCESS
                || processType == ChatStreamProcessType.WORKSPACE_CHAT_PROCESS
                || processType == ChatStreamProcessType.WORKSPACE_PROJECT_TREE_PROCESS
                || processType == ChatStreamProcessType.COMPLEX_AGENT_PROCESS
                || processType == ChatStreamProcessType.CODEBASE_FIRST_MESSAGE
                || processType == ChatStreamProcessType.CODEBASE_SECOND_MESSAGE;
    }

    /**
     * shouldRenderStage
     *
     * @param processType
     * @return true or false
     */
    public static boolean shouldRenderStage(ChatStreamProcessType processType) {
        // Only keyword extraction skips stage rendering; null gives true.
        return processType != ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS;
    }

    /**
     * shouldDotRender
     * @param processType
     * @return true or false
     */
    public static boolean shouldDotRender(ChatStreamProcessType processType) {
        // Keyword extraction and project code generation send their own dotChatRequest inside
        // postProcess, so they are excluded here along with the agent type.
        return processType != ChatStreamProcessType.WORKSPACE_KEYWORD_EXTRACT_PROCESS
                && processType != ChatStreamProcessType.WORKSPACE_PROJECT_CODE_PROCESS
                && processType != ChatStreamProcessType.COMPLEX_AGENT_PROCESS;
    }

    /**
     * chatStreamProcessType
     *
     * @param project
     * @param menuTask
     * @param agentId
     * @param language
     * @param body
     * @return result ChatStreamProcessType
     */
    public static ChatStreamProcessType chatStreamProcessType(Project project, String menuTask, String agentId,
                                                              String language, QuestionBodyData body) {
        // The checks run in priority order and the first match wins. A UT task counts only when
        // its language is supported and the master body is empty; a UT task with a non-empty
        // master body falls through to the later checks.
        if (MenuTaskEnum.isUT(menuTask)
                && UTPostProcessUtil.getInstance(project).shouldRenderAfterPostProcess(language, menuTask)
                && body.getMasterBody().isEmpty()) {
            return ChatStreamProcessType.UT_POST_PROCESS;
        }
        if (WorkspaceChatUtil.isWorkspaceChat(menuTask, agentId)) {
            // For workspace chat the round, and so the process type, is taken from the task
            // parameters.
            return WorkspaceChatUtil.getWorkspaceChatRound(menuTask, agentId, body.getTaskParameters());
        }
        if (MenuTaskEnum.PROJECT_CODE_GENERATE.getType().equals(menuTask)) {
            return ChatStreamProcessType.WORKSPACE_PROJECT_CODE_PROCESS;
        }
        // The agent check comes after PROJECT_CODE_GENERATE, so that menu task wins even when an
        // agent id is present.
        if (AgentUtil.isAgentProcessType(project, agentId)) {
            return ChatStreamProcessType.COMPLEX_AGENT_PROCESS;
        }
        // 问答功能需要兼容codebase
        if (MenuTaskEnum.CHAT.getType().equals(menuTask) || MenuTaskEnum.EXPLAIN.getType().equals(menuTask)) {
            // checkIsCodebase returns an int: 1 selects the first codebase message and 2 the
            // second. Any other value, such as 0, falls through to NORMAL_CHAT_PROCESS.
            switch (CodeBaseService.getInstance().checkIsCodebase(project, body.getTaskParameters())) {
                case 1:
                    return ChatStreamProcessType.CODEBASE_FIRST_MESSAGE;
                case 2:
                    return ChatStreamProcessType.CODEBASE_SECOND_MESSAGE;
                default:
                    break;
            }
        }
        return ChatStreamProcessType.NORMAL_CHAT_PROCESS;
    }

    private static void sendCodebaseSecondMessage(Project project, ChatMessageManager chatMessageManager,
                                                  ChatInStreamParameters parameters,
                                                  Consumer<ChatInStreamParameters> callBack) {
        // lastResponse is the first answer; its custom extra info carries the baseline, personal
        // and chains search hits used to build the second request.
        ChatStreamResponse response = parameters.lastResponse;
        JSONObject customExtraInfo = response.getCustomExtraInfo();
        // Without extra info there is nothing to merge, so no second request is sent and the
        // normal callback runs.
        if (ObjectUtils.isEmpty(customExtraInfo)) {
            callBack.accept(parameters);
            return;
        }
        try {
            // fastjson returns null for a missing key, and new ArrayList of null throws. That
            // exception, like any other below, lands in the catch, which falls back to callBack.
            List<Object> codeFileEntityList = new ArrayList<>(customExtraInfo.getJSONArray("baseline"));
            JSONArray personal = customExtraInfo.getJSONArray("personal");
            List<Object> personalCodeFileEntityList = new ArrayList<>(personal);
            List<JSONObject> diffJson = new ArrayList<>();
            List<JSONObject> personalDiffJson = new ArrayList<>();
            List<JSONObject> chainsDiffJson = new ArrayList<>();
            JSONArray localReturnList = new JSONArray();
            // With no personal hits, the baseline hits are passed on unfiltered, each cast to
            // JSONObject; otherwise both lists are filtered against the project.
            if (VersionUtil.isInternal()) {
                if (ObjectUtils.isEmpty(personalCodeFileEntityList)) {
                    diffJson = codeFileEntityList.stream()
                            .map(item -> (JSONObject) item)
                            .collect(Collectors.toList());
                } else {
                    diffJson = CodeBaseService.getInstance().filterSearchResult(project, codeFileEntityList);
                    personalDiffJson = CodeBaseService.getInstance()
                            .filterPersonalSearchResult(project, personalCodeFileEntityList);
                }
                // getBooleanValue yields false when needGraph is absent, so method chains are
                // looked up from the raw personal hits only when it is set.
                boolean needGraph = customExtraInfo.getBooleanValue("needGraph");
                if (needGraph) {
                    localReturnList = CodeBaseService.getInstance().localcoreRelatedFunctions(project, personal);
                }
            }
            // Baseline and personal are filtered together here. The result replaces them only when
            // it holds at least two lists, index 0 for baseline and index 1 for personal;
            // otherwise the earlier values stay. A missing chains array is treated as empty.
            if (VersionUtil.isHc()) {
                List<List<JSONObject>> filterSearchResult = CodeBaseService.getInstance()
                        .filterBaselineAndPersonalSearchResult(project, codeFileEntityList, personalCodeFileEntityList);
                if (!ObjectUtils.isEmpty(filterSearchResult) && filterSearchResult.size() > 1) {
                    diffJson = filterSearchResult.get(0);
                    personalDiffJson = filterSearchResult.get(1);
                }
                JSONArray chains = customExtraInfo.getJSONArray("chains");
                if (ObjectUtils.isEmpty(chains)) {
                    chains = new JSONArray();
                }
                List<Object> chainsEntityList = new ArrayList<>(chains);
                chainsDiffJson = CodeBaseService.getInstance().filterChainsResult(project, chainsEntityList);
            }
            QuestionBodyData body = parameters.body;
            Map<String, Object> taskParameters = body.getTaskParameters();
            // The body's task parameter map is edited in place. A missing contexts key makes
            // size() throw, which the catch turns into a callBack.
            JSONArray jsonArray = (JSONArray) taskParameters.get("contexts");
            // Walking backwards lets remove(i) run without shifting entries not yet visited;
            // removing index 2 of four leaves indices 0 and 1 where they were.
            for (int i = jsonArray.size() - 1; i >= 0; i--) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if ("codebase".equals(jsonObject.getString("type"))) {
                    // A codebase context with all four result sets empty is dropped from contexts;
                    // otherwise its hits are replaced by the filtered ones, and chains are written
                    // only on Hc builds.
                    if (ObjectUtils.isEmpty(diffJson) && ObjectUtils.isEmpty(personalDiffJson)
                            && ObjectUtils.isEmpty(localReturnList) && ObjectUtils.isEmpty(chainsDiffJson)) {
                        jsonArray.remove(i);
                    } else {
                        jsonObject.put("baseline", diffJson);
                        jsonObject.put("personal", personalDiffJson);
                        if (VersionUtil.isHc()) {
                            jsonObject.put("chains", chainsDiffJson);
                        }
                        jsonObject.put("methodChain", localReturnList);
                    }
                }
            }
            taskParameters.put("contexts", jsonArray);
            body.setTaskParameters(taskParameters);
            // Agent id and task type come from the manager's current state, not from the first
            // response.
            String agentId = chatMessageManager.getCurrentAgentId();
            String task = chatMessageManager.getTaskType();
            ChatMessage chatMessage = parameters.lastestChatMessage;
            // Without a latest message, a blank ChatMessage stands in, so the question text
            // becomes "" and isInline keeps its default.
            if (ObjectUtils.isEmpty(chatMessage)) {
                chatMessage = new ChatMessage();
            }
            String text = ObjectUtils.isEmpty(chatMessage.getQuestion()) ? "" : chatMessage.getQuestion().toString();
            // The second request is sent here, and on this path callBack is not called.
            ChatMessageService.getInstance().generateAnswer(project,
                    text, task, agentId, taskParameters, body, chatMessage.isInline());
        } catch (Exception e) {
            // Only the exception message is logged; the first answer still reaches callBack, so
            // the chat continues without the second request.
            log.error("get second answer failed, the error is {}", e.getMessage());
            callBack.accept(parameters);
        }
    }
}
