/*
 * Starts the DT-Agent test-generation flow from an editor action or a PSI element, and keeps the
 * persisted settings that gate its quick entry. Each entry point first shows the chat tool window.
 * It then switches the chat to the DT-Agent GPT unless that GPT is already selected, collects the
 * chosen methods as a map from signature to parameter types, and hands a message with the file
 * path and that map to DTAgentWorkflow. The "lastSelectModelId" property in PropertiesComponent
 * holds a JSON array of per-agent entries; setDTAgentLastSelectModelId writes the DT-Agent entry,
 * and isEnableAgentMode and isDTAgent read it. The remaining helpers decide when a streamed answer
 * counts as done and tag DT-Agent GPTs for GoLand.
 */
package com.huawei.snap.chat.agent.dtagent.compile.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.FileUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.agent.AgentUtil;
import com.huawei.snap.chat.agent.dtagent.compile.workflow.DTAgentWorkflow;
import com.huawei.snap.chat.components.ChatInStreamParameters;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.PromptGPT;
import com.huawei.snap.chat.settings.PromptGPTsPersistentState;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.PromptGPTsUtil;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.go.agent.util.GoPluginUtils;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.constant.DTEndStatus;
import com.huawei.utcore.java.agent.util.AgentPreProcessUtil;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.PsiClassUtil;
import com.huawei.utcore.java.agent.util.PsiMethodUtil;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;
import com.intellij.psi.util.PsiTreeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTAgentUtil {
    private static final Logger log = LoggerFactory.getLogger(DTAgentUtil.class);
    /**
     * Entry from an IDE action. The order matters: the GPT-switch message reaches the chat before
     * startAgent sends the agent request, and the methods come from the selection in the event's
     * editor. With no project it logs and returns without opening anything.
     */
    public static void generateDTAction(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            LogUtil.error("GenerateDTAction::project is null");
            return;
        }
        ChatMessageUtil.showChatToolWindow(project);
        changeDTAgentGpt(project);
        JSONObject checkMethod = getCheckMethod(e);
        startAgent(e, project, checkMethod);
    }

    /**
     * Entry from a PSI element. The project is read inside a read action because PSI access needs
     * one, and the method is the one enclosing the element rather than an editor selection.
     */
    public static void generateDTAction(@NotNull PsiElement psiElement) {
        Project project = ReadAction.compute(psiElement::getProject);
        if (project == null) {
            LogUtil.error("GenerateDTAction::project is null");
            return;
        }
        ChatMessageUtil.showChatToolWindow(project);
        changeDTAgentGpt(project);
        JSONObject checkMethod = getCheckMethod(psiElement);
        startAgent(psiElement, project, checkMethod);
    }

    /**
     * True only when the event's file resolves to a class, the IDE is IntelliJ IDEA, a DT-Agent
     * GPT is available, and the DT-Agent entry stored under "lastSelectModelId" has
     * DTMethodQuickEntry set to true. Any exception gives false.
     */
    public static boolean isEnableAgentMode(@NotNull AnActionEvent event) {
        try {
            VirtualFile virtualFile = event.getData(PlatformDataKeys.VIRTUAL_FILE);
            Project project = event.getProject();
            if (virtualFile == null) {
                log.info("isEnableAgentMode::virtualFile is null");
                return false;
            }
            PsiClass psiClass = PsiClassUtil.getPsiClassByVirtualFile(virtualFile, project);

            if (psiClass == null) {
                log.info("isEnableAgentMode::psiClass is null");
                return false;
            }

            if (!PluginInfoUtils.isIDEAVersion()) {
                log.info("isEnableAgentMode::lastSelectModelId is not idea");
                return false;
            }

            if (!checkDTGPT()) {
                log.info("isEnableAgentMode::gpt is not dtagent");
                return false;
            }

            String messageValue = PropertiesComponent.getInstance().getValue("lastSelectModelId");

            JSONArray jsonArray = JSONArray.parseArray(messageValue);
            // With no stored array the quick entry counts as disabled.
            if (jsonArray == null) {
                return false;
            }

            // If no entry has agentId "DT-Agent", this object stays empty, getString returns null
            // and the result is false. For example,
            // [{"agentId":"DT-Agent","DTMethodQuickEntry":true}] yields true.
            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                if (temp.getString("agentId").equals("DT-Agent")) {
                    jsonObject = temp;
                    break;
                }
            }
            // getString serves as a presence test, so getBoolean is only reached when the key
            // exists and an absent flag reads as false.
            return jsonObject.getString("DTMethodQuickEntry") != null && jsonObject.getBoolean("DTMethodQuickEntry");
        } catch (Exception ex) {
            log.error("isEnableAgentMode error", ex);
            return false;
        }
    }

    /**
     * Same checks as the event version, except the class is the element itself or its nearest
     * enclosing class, and no file lookup is needed.
     */
    public static boolean isEnableAgentMode(@NotNull PsiElement psiElement) {
        try {
            PsiClass psiClass = null;
            if (psiElement instanceof PsiClass) {
                psiClass = (PsiClass) psiElement;
            } else {
                // getParentOfType starts above the element itself, which is why the instanceof
                // branch handles a class element directly.
                psiClass = (PsiClass) PsiTreeUtil.getParentOfType(psiElement, PsiClass.class);
            }
            if (psiClass == null) {
                log.info("isEnableAgentMode::psiClass is null");
                return false;
            }

            if (!PluginInfoUtils.isIDEAVersion()) {
                log.info("isEnableAgentMode::lastSelectModelId is not idea");
                return false;
            }

            if (!checkDTGPT()) {
                log.info("isEnableAgentMode::gpt is not dtagent");
                return false;
            }

            String messageValue = PropertiesComponent.getInstance().getValue("lastSelectModelId");

            JSONArray jsonArray = JSONArray.parseArray(messageValue);
            if (jsonArray == null) {
                return false;
            }

            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                if (temp.getString("agentId").equals("DT-Agent")) {
                    jsonObject = temp;
                    break;
                }
            }
            return jsonObject.getString("DTMethodQuickEntry") != null && jsonObject.getBoolean("DTMethodQuickEntry");
        } catch (Exception e) {
            log.error("isEnableAgentMode error", e);
            return false;
        }
    }

    /**
     * Returns early when the last GPT stored for the current release type already has agent_id
     * "DT-Agent". Otherwise it picks the DT-Agent entry from the adapted GPT list and posts a
     * CHANGE_GPT message to the chat. If the list has no DT-Agent GPT, a blank PromptGPT is
     * serialized and sent instead.
     */
    public static void changeDTAgentGpt(Project project) {
        try {
            String lastGPTInfo = PromptGPTsPersistentState.getInstance().getLastSelectGPT();
            if (!lastGPTInfo.isEmpty()) {
                JSONObject lastGPTInfoMap = JSON.parseObject(lastGPTInfo);
                // The stored selection holds one object per release type, keyed by
                // VersionUtil.getReleaseType().
                JSONObject lastGPTInfoMapInternal = lastGPTInfoMap.getJSONObject(VersionUtil.getReleaseType());
                if (lastGPTInfoMapInternal != null && "DT-Agent".equals(lastGPTInfoMapInternal.getString("agent_id"))) {
                    return;
                }
            }

            List<PromptGPT> promptGPTsList = PromptGPTsUtil.getAdaptedGPTs();
            PromptGPT dtAgentGPT = new PromptGPT();
            for (PromptGPT promptGPT : promptGPTsList) {
                if ("DT-Agent".equals(promptGPT.getAgentId())) {
                    dtAgentGPT = promptGPT;
                    break;
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.CHANGE_GPT.getType());
            jsonObject.put("value", JSON.toJSONString(dtAgentGPT));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        } catch (Exception e) {
            LogUtil.error("changeDTAgentGpt error", e);
        }
    }

    /**
     * Same steps as changeDTAgentGpt for any agent id, but the stored selection is read under the
     * fixed "internal" key rather than the release type.
     */
    public static void changeGpt(Project project, String agent) {
        try {
            String lastGPTInfo = PromptGPTsPersistentState.getInstance().getLastSelectGPT();
            if (!lastGPTInfo.isEmpty()) {
                JSONObject lastGPTInfoMap = JSON.parseObject(lastGPTInfo);
                JSONObject lastGPTInfoMapInternal = lastGPTInfoMap.getJSONObject("internal");
                if (lastGPTInfoMapInternal != null && agent.equals(lastGPTInfoMapInternal.getString("agent_id"))) {
                    return;
                }
            }

            List<PromptGPT> promptGPTsList = PromptGPTsUtil.getAdaptedGPTs();
            PromptGPT dtAgentGPT = new PromptGPT();
            for (PromptGPT promptGPT : promptGPTsList) {
                if (agent.equals(promptGPT.getAgentId())) {
                    dtAgentGPT = promptGPT;
                    break;
                }
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", ChatMessageGetType.CHANGE_GPT.getType());
            jsonObject.put("value", JSON.toJSONString(dtAgentGPT));
            ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(jsonObject), false, false);
        } catch (Exception e) {
            LogUtil.error("changeGpt error", e);
        }
    }

    /**
     * Collects the public or protected methods touched by the editor selection. Each key is the
     * method name, then "(", then AgentPreProcessUtil's rendering of the parameter types, then
     * ")". Methods of a nested class get the class name and "#" in front. Each value is the array
     * of presentable type names. With no selection, start and end are both the caret offset, so
     * only the caret's method is checked. For example, a caret inside public void run(int n) of a
     * top-level class yields one key built from "run" with the value ["int"].
     */
    public static JSONObject getCheckMethod(AnActionEvent e) {
        // Backing the object with a LinkedHashMap keeps methods in the order the selection meets
        // them.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        Project project = e.getProject();
        if (project == null) {
            return jsonObject;
        }

        try {
            Editor editor = e.getData(CommonDataKeys.EDITOR);
            if (editor == null) {
                log.info("getCheckMethod editor is null");
                return jsonObject;
            }
            SelectionModel selectionModel = editor.getSelectionModel();
            int startOffset = selectionModel.getSelectionStart();
            int endOffset = selectionModel.getSelectionEnd();
            PsiFile psiFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (psiFile == null) {
                return jsonObject;
            }
            List<PsiMethod> methods = new ArrayList<>();

            // The end offset is inclusive, and every offset is probed, so the cost grows with
            // selection length. The methods list makes sure each accepted method is processed
            // once.
            for (int offset = startOffset; offset <= endOffset; offset++) {
                PsiElement element = psiFile.findElementAt(offset);
                PsiMethod method = PsiTreeUtil.getParentOfType(element, PsiMethod.class);
                // Rejected methods are never added to the list, so they are re-tested at each of
                // their offsets and skipped again each time.
                if (method != null && !methods.contains(method)) {
                    // 如果不是method，或者不是public/protected，不予启动
                    boolean isNormalMethod = PsiMethodUtil.isNotMethod(method);
                    boolean isNotPublicOrProtected = !PsiMethodUtil.isPublic(method) && !PsiMethodUtil.isProtected(method);
                    // A true result from isNotMethod, or visibility other than public or
                    // protected, excludes the method.
                    if (isNormalMethod || isNotPublicOrProtected) {
                        continue;
                    }
                    methods.add(method);
                    PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
                    JSONArray parameterList = new JSONArray();
                    for (PsiParameter parameter : parameters) {
                        parameterList.add(ReadAction.compute(() -> parameter.getType().getPresentableText()));
                    }

                    String methodName = ReadAction.compute(method::getName) + "(" +
                            AgentPreProcessUtil.getParameterListString(parameterList) + ")";
                    PsiClass containingClass = ReadAction.compute(method::getContainingClass);
                    // The prefix is added only when the method's class is itself nested. For
                    // example, bar() in Outer.Inner gets a key beginning with "Inner#bar(".
                    if (ReadAction.compute(containingClass::getContainingClass) != null) {
                        methodName = ReadAction.compute(containingClass::getName) + "#" + methodName;
                    }
                    jsonObject.put(methodName, parameterList);
                }
            }
        } catch (Exception ex) {
            LogUtil.error("getCheckMethod error", ex);
        }
        return jsonObject;
    }

    /**
     * Handles only the one method enclosing the element. Unlike the selection version, it applies
     * no visibility filter and adds no nested-class prefix.
     */
    public static JSONObject getCheckMethod(PsiElement psiElement) {
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        Project project = ReadAction.compute(psiElement::getProject);
        if (project == null) {
            return jsonObject;
        }

        try {
            PsiFile psiFile = ReadAction.compute(psiElement::getContainingFile);
            if (psiFile == null) {
                return jsonObject;
            }
            List<PsiMethod> methods = new ArrayList<>();

            PsiMethod method = PsiTreeUtil.getParentOfType(psiElement, PsiMethod.class);
            if (method != null && !methods.contains(method)) {
                // 如果不是method，不予启动
                boolean isNormalMethod = PsiMethodUtil.isNotMethod(method);
                // A true result from isNotMethod leaves the map empty, so startAgent omits
                // "selected".
                if (!isNormalMethod) {
                    methods.add(method);
                    PsiParameter[] parameters = ReadAction.compute(() -> method.getParameterList().getParameters());
                    JSONArray parameterList = new JSONArray();
                    for (PsiParameter parameter : parameters) {
                        parameterList.add(ReadAction.compute(() -> parameter.getType().getPresentableText()));
                    }

                    String methodName = ReadAction.compute(method::getName) + "(" +
                            AgentPreProcessUtil.getParameterListString(parameterList) + ")";
                    jsonObject.put(methodName, parameterList);
                }
            }
        } catch (Exception ex) {
            LogUtil.error("getCheckMethod error", ex);
        }
        return jsonObject;
    }

    /**
     * Builds the request {agentId "DT-Agent", type GET_PUBLIC_METHOD, dtMessage {filePath, empty
     * question, optional selected}} and passes it to DTAgentWorkflow. When the map is empty,
     * "selected" is left out and the workflow receives only the file path. Failures are logged,
     * not thrown.
     */
    public static void startAgent(AnActionEvent e, Project project, JSONObject checkMethod) {
        try {
            JSONObject dtMessage = new JSONObject();
            dtMessage.put("filePath", PathUtil.getPathByEvent(e));
            dtMessage.put("question", new JSONObject());

            if (!checkMethod.isEmpty()) {
                dtMessage.put("selected", checkMethod);
            }
            JSONObject sendMessage = new JSONObject();
            sendMessage.put("agentId", "DT-Agent");
            sendMessage.put("type", ChatMessageGetType.GET_PUBLIC_METHOD.getType());
            sendMessage.put("dtMessage", dtMessage);
            DTAgentWorkflow.startAgent(sendMessage, project);
        } catch (Exception ex) {
            LogUtil.error("startAgent error", ex);
        }
    }

    /**
     * Same request as the event variant, with the file path taken from the PSI element.
     */
    public static void startAgent(PsiElement psiElement, Project project, JSONObject checkMethod) {
        try {
            JSONObject dtMessage = new JSONObject();
            dtMessage.put("filePath", PathUtil.getPathByPsiElement(psiElement));
            dtMessage.put("question", new JSONObject());

            if (!checkMethod.isEmpty()) {
                dtMessage.put("selected", checkMethod);
            }
            JSONObject sendMessage = new JSONObject();
            sendMessage.put("agentId", "DT-Agent");
            sendMessage.put("type", ChatMessageGetType.GET_PUBLIC_METHOD.getType());
            sendMessage.put("dtMessage", dtMessage);
            DTAgentWorkflow.startAgent(sendMessage, project);
        } catch (Exception ex) {
            LogUtil.error("startAgent error", ex);
        }
    }

    /**
     * Gives the path of the event's file relative to the project, as computed by FileUtil. It
     * returns "" when there is no project or when any exception occurs.
     */
    private static String getRelativeFilePath(AnActionEvent e) {
        Project project = e.getProject();
        if (project == null) {
            return "";
        }

        try {
            VirtualFile virtualFile = e.getData(PlatformDataKeys.VIRTUAL_FILE);
            return FileUtil.getRelativeFilePath(virtualFile, project);
        } catch (Exception ex) {
            LogUtil.error("getRelativeFilePath error", ex);
            return "";
        }
    }

    /**
     * Returns false only inside IDEA when the DT-Agent entry has DTMethodQuickEntry and a
     * DTMethodQuickEntryVersion equal to the running plugin version. Blank, "null" or unparsable
     * input, or any error, gives true. This mirrors the cases in which setDTAgentLastSelectModelId
     * rewrites the entry.
     */
    public static boolean isDTAgent(String lastSelectModelId) {
        log.info("isDTAgent::lastSelectModelId:{}", lastSelectModelId);
        try {
            if (!PluginInfoUtils.isIDEAVersion()) {
                log.info("isDTAgent::lastSelectModelId is not idea");
                return false;
            }

            // The literal text "null" is treated the same as a missing value.
            if (lastSelectModelId == null || StringUtils.isBlank(lastSelectModelId) || "null".equals(lastSelectModelId)) {
                return true;
            }

            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = JSONArray.parseArray(lastSelectModelId);
            } catch (Exception ex) {
                log.error("parse lastSelectModelId error ", ex);
                return true;
            }

            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                if (temp.getString("agentId").equals("DT-Agent")) {
                    jsonObject = temp;
                    break;
                }
            }
            // For example, a stored version equal to getPluginVersion gives false; once the plugin
            // version changes, the mismatch gives true.
            if (jsonObject.getString("DTMethodQuickEntry") != null && jsonObject.getString("DTMethodQuickEntryVersion") != null && jsonObject.getString("DTMethodQuickEntryVersion").equals(PluginInfoUtils.getPluginVersion())) {
                return false;
            }
        } catch (Exception ex) {
            log.error("check isDTAgent LastSelectModelId error ", ex);
            return true;
        }
        return true;
    }

    /**
     * Makes sure the DT-Agent entry exists and carries the current plugin version, persisting the
     * array whenever that entry changes. Inside IDEA it returns the stored property, not the
     * argument, so callers see what was written. Outside IDEA the argument comes back untouched.
     */
    public static String setDTAgentLastSelectModelId(String lastSelectModelId) {
        log.info("checkLastSelectModelId::lastSelectModelId:{}", lastSelectModelId);
        if (!PluginInfoUtils.isIDEAVersion()) {
            log.info("not idea, return lastSelectModelId");
            return lastSelectModelId;
        }

        // Blank or "null" input starts a fresh array holding only the DT-Agent entry.
        if (lastSelectModelId == null || StringUtils.isBlank(lastSelectModelId) || "null".equals(lastSelectModelId)) {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonArray.add(jsonObject);
            refreshDTAgentSelectModelId(jsonArray, jsonObject);
        } else {
            JSONArray jsonArray = new JSONArray();
            try {
                jsonArray = JSONArray.parseArray(lastSelectModelId);
            } catch (Exception ex) {
                log.error("parse json array failed! error msg is:", ex);
                JSONArray initJsonArray = new JSONArray();
                JSONObject jsonObject = new JSONObject();
                initJsonArray.add(jsonObject);
                refreshDTAgentSelectModelId(initJsonArray, jsonObject);
                return PropertiesComponent.getInstance().getValue("lastSelectModelId");
            }

            JSONObject jsonObject = new JSONObject();
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject temp = jsonArray.getJSONObject(i);
                if (temp.getString("agentId").equals("DT-Agent")) {
                    jsonObject = temp;
                    break;
                }
            }
            // A fresh empty object is appended when no DT-Agent entry exists, so the refresh below
            // fills it in place inside the array. Its missing keys always trigger that refresh.
            if (jsonObject.isEmpty()) {
                jsonArray.add(jsonObject);
            }
            if (jsonObject.getString("DTMethodQuickEntry") == null || jsonObject.getString("DTMethodQuickEntryVersion") == null) {
                refreshDTAgentSelectModelId(jsonArray, jsonObject);
            } else {
                // A version change rewrites every field of the entry, so DTMethodQuickEntry goes
                // back to true even if it was false.
                if (!jsonObject.getString("DTMethodQuickEntryVersion").equals(PluginInfoUtils.getPluginVersion())) {
                    refreshDTAgentSelectModelId(jsonArray, jsonObject);
                }
            }
        }
        return PropertiesComponent.getInstance()
                .getValue("lastSelectModelId");
    }

    /**
     * Mutates jsonObject in place, so it must already be an element of jsonArray for the change to
     * be saved. Then it persists the whole array, with other agents' entries kept as they were.
     * modelId is reset to an empty string.
     */
    private static void refreshDTAgentSelectModelId(JSONArray jsonArray, JSONObject jsonObject) {
        jsonObject.put("agentId", "DT-Agent");
        jsonObject.put("modelId", "");
        jsonObject.put("intentRecognition", true);
        jsonObject.put("DTMethodQuickEntry", true);
        jsonObject.put("DTMethodQuickEntryVersion", PluginInfoUtils.getPluginVersion());
        PropertiesComponent.getInstance()
                .setValue("lastSelectModelId", jsonArray.toJSONString());
    }

    /**
     * Falls back to the local GPT list only when the adapted list is empty. Returns true if
     * whichever list is used contains agent id "DT-Agent".
     */
    public static boolean checkDTGPT() {
        List<PromptGPT> gptList = PromptGPTsUtil.getAdaptedGPTs();
        if (gptList.isEmpty()) {
            log.info("checkDTGPT::gptList is empty");
            gptList = PromptGPTsUtil.getGPTsFromLocal();
        }

        for (PromptGPT promptGPT : gptList) {
            if ("DT-Agent".equals(promptGPT.getAgentId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when the project's task end state is LOCAL_FIXED or FIRST_MODEL_FIXED and
     * the model output contains "<fix_dt>". Every other combination, including empty output,
     * returns true.
     */
    public static boolean isNotDTAgentFirstModelFix(Project project, String modelOutput) {
        log.info("enter_isNotDTAgentFirstModelFix");
        String state = DTAgentPersistentState.getInstance(project).getTaskEndProcess();
        boolean isV1FixOutput = StringUtils.isNotEmpty(modelOutput) && modelOutput.contains("<fix_dt>");
        if (DTEndStatus.LOCAL_FIXED.getName().equals(state) && isV1FixOutput) {
            log.info("isNotDTAgentFirstModelFix false. state: {}, contains: {}", state, modelOutput);
            return false;
        }
        if (DTEndStatus.FIRST_MODEL_FIXED.getName().equals(state) && isV1FixOutput) {
            log.info("isNotDTAgentFirstModelFix false. state: {}, contains: {}", state, modelOutput);
            return false;
        }
        log.info("isNotDTAgentFirstModelFix true. state: {}, contains: {}", state, modelOutput);
        return true;
    }

    /**
     * When isNotDTAgentFirstModelFix holds, it marks the answer done with RESPONSE_DONE and
     * returns true. Otherwise it leaves the message untouched and returns false.
     */
    public static boolean isDTAgentDoneMsg(
            Project project,
            @NotNull String menuTask,
            ChatMessageManager chatMessageManager,
            ChatInStreamParameters parameters,
            boolean inline
    ) {
        if (isNotDTAgentFirstModelFix(project, parameters.requestDottingInfo.getModelOutput())) {
            chatMessageManager.doneTheMessage(
                    parameters.answerId,
                    menuTask,
                    true,
                    ChatMessagePostType.RESPONSE_DONE.getType(),
                    inline);
            return true;
        }
        return false;
    }

    /**
     * Acts only in GoLand and mutates the given list in place. When the plugin with the id checked
     * below is not installed and enabled, it first removes the GPTs that AgentUtil.isDTAgent
     * accepts. Any such GPTs still left then get curIde set to "GoLand".
     */
    public static void processGPTList(List<PromptGPT> promptGPTsList) {
        if (!CommonUtil.isInGoLand()) {
            return;
        }

        if (!GoPluginUtils.isPluginInstalledAndEnabled("com.huawei.Go-UTGen")) {
            promptGPTsList.removeIf(
                    promptGPT -> AgentUtil.isDTAgent(promptGPT.getAgentId()));
        }
        promptGPTsList.stream()
                .filter(
                        promptGPT -> AgentUtil.isDTAgent(promptGPT.getAgentId()))
                .forEach(
                        promptGPT -> promptGPT.setCurIde("GoLand"));
    }
}
