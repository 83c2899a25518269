/*
 * Starts unit-test generation for a Java class or a single method, by one of two routes. The
 * scaffold route hands the class to CodeGenerationEntry.generateAndOpen with success and failure
 * callbacks. On success it posts a question-and-answer chat message, saves a temporary copy of the
 * test code and records a dotting request. The model route builds one context map per method, each
 * tagged with the class's test file, and wraps them in a QuestionBodyData. That body is truncated
 * and passed to BatchUtManager. Method-branch generation reuses the same body builder, but with
 * caller-supplied contexts that all map back to one method.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSON;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.login.LoginService;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.ChatMessage;
import com.huawei.snap.chat.model.ChatMessagePostType;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.chat.truncate.TruncateUtil;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.DottingUtil;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTSuccess;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaClassUTGenerate {
    private static final Logger log = LoggerFactory.getLogger(JavaClassUTGenerate.class);

    /**
     * 脚手架方式进行UT的生成
     *
     * @param project 项目
     * @param text    选中文本
     */
    public static void saBasedJavaClassUT(@NotNull Project project, @NotNull String text, PsiClass psiClass) {
        // A UUID with its hyphens removed gives 32 hex characters. The same id serves as the chat
        // answer id, the temp-file key, the dotting request id and the batch dotting key, which
        // ties those records together.
        String answerId = UUID.randomUUID().toString().replaceAll("-", "");
        Consumer<UTSuccess> onSuccess = utSuccess -> {
            // The message, file save and dotting are posted to the application's event queue, so
            // they run there rather than on whichever thread invokes the callback.
            ApplicationManager.getApplication().invokeLater(() -> {
                ChatMessage utMessage = new ChatMessage();
                utMessage.setType(ChatMessagePostType.SHOW_UT_QUESTION_AND_ANSWER.getType());
                // Both the selected text and the generated test are wrapped as Java fenced code
                // blocks so the chat view renders them as code.
                utMessage.setQuestion("```java\n" + text + "\n```");
                utMessage.setValue("```java\n" + utSuccess.getTestCode() + "\n```");
                utMessage.setMenuTask(MenuTaskEnum.UT_QA_SHOW.getType());
                utMessage.setHideAnswerBtn(true);
                utMessage.setAnswerId(answerId);
                utMessage.setIfShow(false);
                // psiClass is not marked @NotNull here. The test file path is set only when a
                // class is given and FileUtil resolves a test file for it.
                if (psiClass != null) {
                    Optional<File> testFileOptional = FileUtil.getTestFile(psiClass);
                    testFileOptional.ifPresent(file -> utMessage.setUtTestFilePath(String.valueOf(file)));
                }
                // When the chat manager reports done, the message is sent right away; otherwise it
                // goes to setMessages instead of being sent.
                if (ChatMessageManager.getInstance(project).isDone()) {
                    ChatMessageManager.getInstance(project).sendChatMessage(JSON.toJSONString(utMessage), false, false);
                } else {
                    ChatMessageManager.getInstance(project).setMessages(JSON.toJSONString(utMessage), null);
                }
                FileUtils.saveTempUtFile(project, answerId, utSuccess.getTestFile().getPath(), utSuccess.getTestCode());
                // The request is recorded as a successful QA with the class-UT card type. Input
                // and output line counts come from DottingUtil.getContentLine on the selected text
                // and on the generated code.
                RequestInfo requestInfo = RequestInfo.builder()
                        .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                        .requestId(answerId)
                        .requestType(RequestType.QA.name())
                        .trigger(TriggerType.COMMENT_SLASH.name())
                        .requestStatus(RequestStatusType.SUCCESS.getValue())
                        .cardType(MenuTaskEnum.CLASS_UT.getType())
                        .inputContent(text)
                        .inputLines(DottingUtil.getContentLine(text))
                        .modelOutput(utSuccess.getTestCode())
                        .outputLines(DottingUtil.getContentLine(utSuccess.getTestCode()))
                        .build();
                DottingService.getInstance(project).dotRequest(requestInfo, true, false);
                BatchUTDottingUtil.BatchUtDottingToAgent(project, answerId);
            });
        };
        // A failure reported through the callback is only logged, and the user gets no
        // notification.
        Consumer<UTFailure> onError = utFailure ->
                log.error("Create UT of class failed: " + utFailure.getException().getMessage());
        try {
            // Only exceptions thrown synchronously by this call reach the catch block, which logs
            // and asks the user to make sure the code is correct.
            CodeGenerationEntry.generateAndOpen(psiClass, onSuccess, onError);
        } catch (Exception e) {
            log.error("Error when create UT for Java class: " + e.getMessage());
            NotificationUtil.info(
                    project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.generate.notify.ensure.code.correct"), null);
        }
    }

    /**
     * 大模型Agent方式进行类的UT生成
     *
     * @param project  项目
     * @param psiClass 类
     */
    public static void llmBasedJavaClassUT(@NotNull Project project, @NotNull PsiClass psiClass) {
        Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>> pair = getBatchTaskParameters(psiClass);
        // The list is empty when no test file can be resolved for the class, or when the class
        // yields no method contexts. In that case nothing is sent.
        if (pair.getLeft().isEmpty()) {
            log.info("[Batch Generate] context is empty");
            return;
        }
        QuestionBodyData body = getBatchUtQuestionBodyData(pair.getLeft(), pair.getRight(), psiClass);
        // Truncation runs on the finished body, so generateBatchUt receives what TruncateUtil
        // leaves for this project.
        TruncateUtil.truncate(body, project);
        BatchUtManager.getInstance(project).generateBatchUt(body);
    }

    /**
     * The body is marked as a UT task, with attempt 1, an empty question, client "IDE" and empty
     * master body and task parameters. The per-method work travels in batchTaskParameters,
     * together with the map back to each PsiMethod. The element must sit in a file backed by a
     * virtual file, because its canonical path is read without a check to set the confidential
     * flag.
     */
    @NotNull
    private static QuestionBodyData getBatchUtQuestionBodyData(List<Map<String, Object>> batchTaskParameters,
                                                               Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod,
                                                               PsiElement psiElement) {
        QuestionBodyData body = new QuestionBodyData();
        body.setAttempt(1);
        body.setQuestion("");
        body.setTask(MenuTaskEnum.UT.getType());
        body.setBatchTaskParameters(batchTaskParameters);
        body.setTaskParameterToPsiMethod(contextMapToPsiMethod);
        body.setUserId(LoginService.getInstance().getId());
        body.setClient("IDE");
        body.setMasterBody(new HashMap<>());
        body.setTaskParameters(new HashMap<>());
        body.setConfidential(
                ChatMessageUtil.kiaRepoCheck(
                        psiElement.getProject(),
                        psiElement.getContainingFile().getVirtualFile().getCanonicalPath()));
        return body;
    }

    /**
     * 获取所在类的所有方法的上下文，并为每个方法设置对应的测试文件
     *
     * @param psiClass 类
     * @return 类中所有方法的上下文，以及上下文到方法的映射
     */
    private static Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>>
    getBatchTaskParameters(@NotNull PsiClass psiClass) {
        log.info("[Batch Generate] Start to extract context");
        List<Map<String, Object>> contextMapList = new ArrayList<>();
        Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod = new HashMap<>();

        // Every method of the class shares one test file. If none resolves, an empty list and map
        // are returned, and callers treat that as nothing to generate.
        Optional<File> fileOptional = FileUtil.getTestFile(psiClass);
        if (fileOptional.isEmpty()) {
            log.info("[Batch Generate][GetBatchTaskParameters] Fail to get TestFile");
            return Pair.of(contextMapList, contextMapToPsiMethod);
        }

        log.info("[Batch Generate] Start to extract context for class '{}'", psiClass.getName());
        Map<PsiMethod, Map<String, Object>> methodContextMap = PreProcessUtil.parseClassTaskParameters(psiClass);
        log.info("[Batch Generate] Finish to extract context for class '{}'", psiClass.getName());
        // Each context map is used as a HashMap key, so its hash depends on its contents. The test
        // path is added before the put so the key stays stable; changing the map afterwards would
        // break lookups. Two methods with equal contexts keep separate list entries but share one
        // map key, and the later method wins.
        methodContextMap.keySet()
                .forEach(
                        psiMethod -> {
                            Map<String, Object> contextMap = methodContextMap.get(psiMethod);
                            setMethodUTParameter(contextMap, fileOptional.get());
                            contextMapList.add(contextMap);
                            contextMapToPsiMethod.put(contextMap, psiMethod);
                        });
        return Pair.of(contextMapList, contextMapToPsiMethod);
    }

    private static void setMethodUTParameter(Map<String, Object> contextMap, File testFile) {
        // The value stored is the File object itself, not its path string.
        contextMap.put("test_FilePath", testFile);
    }

    /**
     * 为方法的分支生成UT
     *
     * @param project            项目
     * @param psiMethod          类中的一个方法
     * @param batchTaskParameters 方法的上下文(ContextMap)列表
     */
    public static void methodBranchUT(
            @NotNull Project project,
            @NotNull PsiMethod psiMethod,
            @NotNull List<Map<String, Object>> batchTaskParameters) {
        // The contexts supplied by the caller are all attributed to this one method.
        Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>> pair =
                getBatchTaskParameters(psiMethod, batchTaskParameters);
        if (pair.getLeft().isEmpty()) {
            log.info("[Batch Generate] context is empty");
            return;
        }
        QuestionBodyData body = getBatchUtQuestionBodyData(pair.getLeft(), pair.getRight(), psiMethod);
        TruncateUtil.truncate(body, project);
        BatchUtManager.getInstance(project).generateBatchUt(body);
    }

    private static Pair<List<Map<String, Object>>, Map<Map<String, Object>, PsiMethod>>
    getBatchTaskParameters(@NotNull PsiMethod psiMethod, @NotNull List<Map<String, Object>> batchTaskParameters) {
        Map<Map<String, Object>, PsiMethod> contextMapToPsiMethod = new HashMap<>();
        // The test file is resolved from the class that contains the method.
        PsiClass psiClass = ChatAvaliableUtil.getClickPsiClass(psiMethod);
        Optional<File> fileOptional = FileUtil.getTestFile(psiClass);
        if (fileOptional.isEmpty()) {
            log.info("[Batch Generate][GetBatchTaskParameters] Fail to get TestFile");
            // A fresh empty list is returned, not the caller's list, so methodBranchUT stops even
            // when contexts were passed in.
            return Pair.of(new ArrayList<>(), contextMapToPsiMethod);
        }
        // The caller's maps are modified in place, and the same list is returned as the left
        // value.
        batchTaskParameters.forEach(
                taskParameters -> {
                    setMethodUTParameter(taskParameters, fileOptional.get());
                    contextMapToPsiMethod.put(taskParameters, psiMethod);
                });
        return Pair.of(batchTaskParameters, contextMapToPsiMethod);
    }
}
