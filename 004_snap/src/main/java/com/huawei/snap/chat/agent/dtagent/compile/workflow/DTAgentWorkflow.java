/*
 * Handles the DT agent's requests from the page and the editor. startAgent turns a file path into
 * its Java class. Without a method selection it sends the class's public and protected methods
 * back to the page, each keyed by signature. With a selection it resets the project's persistent
 * state and stores the file, the selection and the existing test text. It then opens a session,
 * starts the workflow context on one selected method and posts a generation question. Rules are
 * kept in the same persistent state and echoed to the page after each update.
 */
package com.huawei.snap.chat.agent.dtagent.compile.workflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.huawei.snap.chat.agent.dtagent.DTAgentService;
import com.huawei.snap.chat.agent.dtagent.compile.constant.Consumers;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessageGetType;
import com.huawei.utcore.common.utils.LogUtil;
import com.huawei.utcore.java.agent.bean.DTAgentPersistentState;
import com.huawei.utcore.java.agent.bean.DTMessage;
import com.huawei.utcore.java.agent.bean.WorkFlowContext;
import com.huawei.utcore.java.agent.util.AgentPreProcessUtil;
import com.huawei.utcore.java.agent.util.PathUtil;
import com.huawei.utcore.java.agent.util.PsiClassUtil;
import com.huawei.utcore.java.agent.util.PsiMethodUtil;
import com.huawei.utcore.java.agent.util.SendMessageUtil;
import com.huawei.utcore.java.agent.util.Workflow;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;
import com.intellij.psi.PsiParameter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Entry points of the DT agent (unit tests written, compiled and fixed by the agent) from the page
 * and the editor: start a task for the selected methods, compile after the user's own fix, and
 * the user's rules for generated tests.
 */
public final class DTAgentWorkflow {
    private DTAgentWorkflow() {
    }

    /**
     * Starts a task for {"dtMessage": {"filePath", "selected": {signature: [types]}}}. Without a
     * selection the page gets the public methods of the file to choose from; with one, the agent
     * is asked to write the tests.
     */
    public static void startAgent(JSONObject sendMessage, Project project) {
        // A missing dtMessage or filePath leaves virtualFile null here instead of throwing.
        JSONObject dtMessage = sendMessage.getJSONObject("dtMessage");
        String filePath = dtMessage == null ? null : dtMessage.getString("filePath");
        VirtualFile virtualFile = filePath == null ? null : LocalFileSystem.getInstance().findFileByPath(filePath);
        PsiClass psiClass = PsiClassUtil.getPsiClassByVirtualFile(virtualFile, project);
        if (psiClass == null) {
            LogUtil.warn("[DT-Agent] no Java class in {}", filePath);
            return;
        }
        // PSI is read inside a read action; the map keeps declaration order and later resolves the
        // page's selected signatures back to methods.
        Map<String, PsiMethod> publicMethods = ReadAction.compute(() -> publicMethods(psiClass));
        JSONObject selected = dtMessage.getJSONObject("selected");
        if (selected == null || selected.isEmpty()) {
            // Backing the object with a LinkedHashMap keeps the page's method list in insertion
            // order.
            JSONObject methods = new JSONObject(new LinkedHashMap<>());
            publicMethods.forEach((signature, method) -> methods.put(signature, parameterTypes(method)));
            JSONObject value = new JSONObject();
            value.put("filePath", filePath);
            value.put("methods", methods);
            JSONObject message = new JSONObject();
            message.put("type", ChatMessageGetType.RETURN_PUBLIC_METHOD_LIST.getType());
            message.put("agentId", DTAgentService.DT_AGENT_ID);
            message.put("value", value);
            Consumers.SEND_MESSAGE.accept(project, JSON.toJSONString(message));
            return;
        }
        // Reset comes first so a previous task's selection and file contents do not carry into
        // this one.
        DTAgentPersistentState state = DTAgentPersistentState.getInstance(project);
        state.reset();
        state.setFilePath(filePath);
        state.setSelectedMethods(selected);
        // Stores the test file's current text at the path PathUtil derives from the source path;
        // it is empty when that file does not exist yet or cannot be read.
        state.setOriTestFileContent(read(PathUtil.replacePath(filePath)));
        Consumers.CREATE_SESSION.accept(project);
        // get returns null when the signature key does not match one built by publicMethods, so
        // the context may start without a method.
        PsiMethod first = publicMethods.get(selected.keySet().iterator().next());
        WorkFlowContext.getInstance(project).start(ChatMessageManager.getInstance(project).getMyChatId(), first);

        JSONObject question = new JSONObject();
        question.put("type", ChatMessageGetType.ADD_QUESTION.getType());
        question.put("agentId", DTAgentService.DT_AGENT_ID);
        question.put("menuTask", "dt-generate");
        question.put("filePath", filePath);
        question.put("dtMessage", dtMessage);
        // For class Foo with one selected key "add(...)", the question reads "Generate unit tests
        // for Foo: add(...)"; several keys are joined with ", ".
        question.put("value", "Generate unit tests for " + psiClass.getName() + ": "
                + String.join(", ", selected.keySet()));
        JSONObject taskParameters = new JSONObject();
        taskParameters.put("filePath", filePath);
        taskParameters.put("selected", selected);
        question.put("taskParameters", taskParameters);
        Consumers.ADD_QUESTION.accept(project, question.toJSONString());
    }

    /**
     * The user fixed the test file: compile it (in the background) and report.
     */
    public static void fixAndCompileByUser(JSONObject message, Project project) {
        // Compiling runs on a pooled thread, so the caller returns at once and the result is
        // reported from Workflow.
        ApplicationManager.getApplication().executeOnPooledThread(() -> Workflow.fixAndCompileByUserExtend(project));
    }

    /**
     * The user refused the agent's test file: the task ends and the page is told.
     */
    public static void localFixAfterRefuse(DTMessage dtMessage, Project project) {
        // The page gets the "refused" step before the task is marked done.
        SendMessageUtil.sendProcedureMessage(project, dtMessage.getJSONDtMessage(), "refused");
        Consumers.SET_DONE.accept(project);
    }

    /**
     * Keeps the rules the page sent ("value": a JSON object or its text).
     */
    public static void updateDTAgentRulesConfig(JSONObject message, Project project) {
        Object value = message.get("value");
        // A JSONObject is used as is, null becomes an empty object, and anything else is turned to
        // text and parsed, e.g. the string {"a":1}.
        JSONObject rules = value instanceof JSONObject ? (JSONObject) value
                : value == null ? new JSONObject() : JSON.parseObject(String.valueOf(value));
        // Parsing can yield null, which is replaced by an empty object so the stored rules are
        // never null.
        DTAgentPersistentState.getInstance(project).setRulesConfig(rules == null ? new JSONObject() : rules);
        // Echoes the stored rules so the page shows what was actually kept.
        getDTAgentRulesConfig(project);
    }

    /**
     * Sends the kept rules to the page.
     */
    public static void getDTAgentRulesConfig(Project project) {
        JSONObject message = new JSONObject();
        message.put("type", ChatMessageGetType.GET_DTAGENT_RULES_CONFIG.getType());
        message.put("value", DTAgentPersistentState.getInstance(project).getRulesConfig());
        Consumers.SEND_MESSAGE.accept(project, JSON.toJSONString(message));
    }

    /**
     * Whether the editor's UT entry for the element goes to the DT agent.
     */
    public static boolean checkDTAgentConfigCache(PsiElement psiElement) {
        return DTAgentUtil.isEnableAgentMode(psiElement);
    }

    /**
     * Keeps methods that are public or protected and not excluded by isNotMethod. Each is keyed as
     * name plus the parameter list built from its presentable types, so overloads get distinct
     * keys.
     */
    private static Map<String, PsiMethod> publicMethods(PsiClass psiClass) {
        Map<String, PsiMethod> result = new LinkedHashMap<>();
        for (PsiMethod method : psiClass.getMethods()) {
            if (!PsiMethodUtil.isNotMethod(method) && (PsiMethodUtil.isPublic(method) || PsiMethodUtil.isProtected(method))) {
                result.put(method.getName() + "(" + AgentPreProcessUtil.getParameterListString(parameterTypes(method)) + ")",
                        method);
            }
        }
        return result;
    }

    /**
     * Returns short presentable type names in declaration order, e.g. String rather than
     * java.lang.String; the array is empty when there are no parameters.
     */
    private static JSONArray parameterTypes(PsiMethod method) {
        JSONArray types = new JSONArray();
        for (PsiParameter parameter : method.getParameterList().getParameters()) {
            types.add(parameter.getType().getPresentableText());
        }
        return types;
    }

    /**
     * A missing path, a directory or an IO failure all give "", so callers cannot tell an absent
     * file from an empty one.
     */
    private static String read(String path) {
        try {
            File file = new File(path);
            return file.isFile() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
        } catch (IOException e) {
            return "";
        }
    }
}
