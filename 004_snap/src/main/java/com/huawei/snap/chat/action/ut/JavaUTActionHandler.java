/*
 * Handles the Java unit-test generation action in an IntelliJ-based IDE: it decides whether the
 * action applies, then sends a clicked element, selected element, selected text or directory to
 * method-level, class-level or directory-level generation. Element and text paths end in
 * sendMessageForJavaMethod or sendMessageForJavaClass. The method path parses task parameters and
 * either runs branch-level generation or stores post-processing state and sends a chat prompt.
 * Directory generation goes either to an LLM-backed manager, capped at ten supported files, or to
 * a static generator whose successes are reported as one batch usage record plus a delayed timer
 * task. The shared UTBotSettingsState singleton picks the path, and the method path also writes
 * back to it.
 */
package com.huawei.snap.chat.action.ut;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.agent.dtagent.compile.utils.DTAgentUtil;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.model.ChatActionAvailableEnum;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.ut.DirUtManager;
import com.huawei.snap.chat.ut.JavaClassUTGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.snap.chat.util.FileUtils;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.snap.dotting.DottingService;
import com.huawei.snap.dotting.model.RequestInfo;
import com.huawei.snap.dotting.model.RequestStatusType;
import com.huawei.snap.dotting.model.RequestType;
import com.huawei.snap.dotting.model.TriggerType;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.common.bean.UTFailure;
import com.huawei.utcore.common.bean.UTResult;
import com.huawei.utcore.common.bean.UTSuccess;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.java.bean.AvailabilityEnum;
import com.huawei.utcore.java.plugin.codegen.CodeGenerationEntry;
import com.huawei.utcore.java.utils.AnalyzeUtil;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaUTActionHandler extends UTActionHandler {
    private static final Logger log = LoggerFactory.getLogger(JavaUTActionHandler.class);

    /**
     * update
     *
     * @param e e
     * @return boolean
     */
    @Override
    public boolean update(@NotNull AnActionEvent e) {
        // The action shows only when all three checks pass: the Java plugin is enabled, the
        // event's language is exactly "java", and the IDE is an IDEA version.
        return canJavaPatchUT(ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    /**
     * process for clicked element
     *
     * @param e                 e
     * @param project           project
     * @param clickedPsiElement clickedPsiElement
     */
    @Override
    public void processForClickedElement(
            @NotNull AnActionEvent e, @NotNull Project project, @NotNull PsiElement clickedPsiElement) {
        // 通过获取文件，定位到选中的元素，和方法进行比对确定
        Optional<PsiMethod> psiMethodOptional = ChatAvaliableUtil.getJavaMethodClickAndSelected(clickedPsiElement);
        // The Optional only picks the branch; the method handed on is the clicked element's
        // parent, so this path relies on the click landing on a direct child of the method, such
        // as its name.
        if (psiMethodOptional.isPresent()) {
            if (ChatAvaliableUtil.isValidJavaMethodClickAndSelected(psiMethodOptional.get())) {
                sendMessageForJavaMethod(e, project, (PsiMethod) clickedPsiElement.getParent());
            } else {
                // A method was found but failed validation, so the user gets an info notice and
                // nothing is generated.
                NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                        ChatActionAvailableEnum.NO_VALID_JAVA_METHOD.getDescription(),
                        null);
            }
        } else {
            // With no method under the click, generation falls back to the enclosing class, and
            // that class's full source text is passed along.
            sendMessageForJavaClass(e, project, clickedPsiElement,
                    ChatAvaliableUtil.getClickPsiClass(clickedPsiElement).getText());
        }
    }

    /**
     * processForSelectedElement
     *
     * @param e               e
     * @param project         project
     * @param psiElement      psiElement
     */
    @Override
    protected void processForSelectedElement(
            @NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        // The same parent convention as the click path applies: a valid method selection is
        // assumed to sit directly under its PsiMethod.
        PsiElement parentPsiElement = psiElement.getParent();
        if (ChatAvaliableUtil.isValidJavaMethodClickAndSelected(psiElement)) {
            sendMessageForJavaMethod(e, project, (PsiMethod) parentPsiElement);
        } else if (ChatAvaliableUtil.isValidJavaClassClickAndSelected(psiElement)) {
            // A class selection passes the selected element's own text, not the text of a resolved
            // class.
            sendMessageForJavaClass(e, project, psiElement, psiElement.getText());
        } else {
            // Anything that is neither a valid method nor a valid class reuses the "no valid Java
            // method" notice.
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.NO_VALID_JAVA_METHOD.getDescription(),
                    null);
        }
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        // Plain selected text is resolved to a method from the event; class-level generation is
        // not tried on this path.
        ChatAvaliableUtil.getValidJavaMethod(e).ifPresentOrElse(psiMethod -> {
            sendMessageForJavaMethod(e, project, psiMethod);
        }, () -> {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    ChatActionAvailableEnum.NO_VALID_JAVA_METHOD.getDescription(),
                    null);
        });
    }

    /**
     * process for dir
     *
     * @param e           e
     * @param project     project
     * @param virtualFile virtualFile
     */
    @Override
    public void processForDir(@NotNull AnActionEvent e, @NotNull Project project, @NotNull VirtualFile virtualFile) {
        // 右键获取包路径
        PsiDirectory psiDirectory =
                (PsiDirectory) CommonDataKeys.PSI_ELEMENT.getData(e.getDataContext());
        // Without a directory in the data context there is nothing to scan, so the action ends
        // silently.
        if (psiDirectory == null) {
            return;
        }
        // Only the exact string "enabled" picks the LLM path; any other value, null included,
        // falls through to the static generator below.
        if ("enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance())) {
            processForDirWithLLM(project, psiDirectory);
            return;
        }
        Consumer<List<UTSuccess>> onSuccess = (utSuccess) -> {
            // The success callback logs the count and turns the whole list into a single batch
            // usage record.
            log.info("Create UT of package {}, success {}", virtualFile.getUrl(), utSuccess.size());
            processBatchUTDotting(project, utSuccess);
        };
        Consumer<List<UTFailure>> onError = (utFailure) -> {
            // The error is always logged, but the user is warned only when at least one file
            // failed.
            log.error("Create UT of package {}, fail {}", virtualFile.getUrl(), utFailure.size());
            if (!utFailure.isEmpty()) {
                NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                        I18nBundle.message("ut.generate.notify.dir.failed", utFailure.size()),
                        null);
            }
        };
        CodeGenerationEntry.generateUnderDirectory(psiDirectory, onSuccess, onError);
    }

    private void processForDirWithLLM(Project project, PsiDirectory psiDirectory) {
        // Only files whose availability check returns SUPPORTED count toward the limit below.
        List<PsiFile> javaFiles = FileUtil.getAllPsiFiles(psiDirectory).stream()
                .filter(file -> CheckUtil.checkAvailability(file) == AvailabilityEnum.SUPPORTED)
                .collect(Collectors.toList());
        // More than ten supported files stops the run with an error; for example 11 files are
        // rejected, while exactly 10 go ahead.
        if (javaFiles.size() > 10) {
            NotificationUtil.error(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("ut.max.java.file.tip"), null);
            return;
        }
        // Methods are collected from the whole directory, not from the filtered list above.
        List<Map<PsiMethod, Map<String, Object>>> methodsInfo = PreProcessUtil.getSelectedMethods(psiDirectory);
        // The per-project manager is reset before new data is set and generation starts, so
        // nothing from a previous directory run is mixed in; keep this reset, set, generate order.
        DirUtManager.getInstance(project).resetData();
        DirUtManager.getInstance(project).setMethodsInfo(methodsInfo);
        DirUtManager.getInstance(project).generateUt();
    }

    @Override
    public boolean checkAvailability(@NotNull AnActionEvent e, @NotNull Project project) {
        PsiElement psiElement = e.getData(CommonDataKeys.PSI_ELEMENT);
        // check PsiElement availability
        AvailabilityEnum reason = checkPsiElementUTAvailability(psiElement);
        // Any result other than SUPPORTED shows that result's description and returns false, which
        // stops the action.
        if (!AvailabilityEnum.SUPPORTED.equals(reason)) {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(), reason.getDescription(), null);
            return false;
        }

        // 单测agent模式逻辑
        if (DTAgentUtil.isEnableAgentMode(e)) {
            // In agent mode the agent takes over generation, and false is returned so the normal
            // flow does not run a second time.
            DTAgentUtil.generateDTAction(e);
            return false;
        }

        return true;
    }

    /**
     * checkPsiElementUTAvailability
     *
     * @param psiElement psiElement
     * @return Avaliable enum
     */
    public static AvailabilityEnum checkPsiElementUTAvailability(PsiElement psiElement) {
        // SUPPORTED is the default, so null or any element that is not a file, class or method
        // passes this check.
        AvailabilityEnum reason = AvailabilityEnum.SUPPORTED;
        if (psiElement instanceof PsiFile) {
            reason = CheckUtil.checkAvailability((PsiFile) psiElement);
        } else if (psiElement instanceof PsiClass) {
            reason = CheckUtil.checkAvailability((PsiClass) psiElement);
        } else if (psiElement instanceof PsiMethod) {
            reason = CheckUtil.checkAvailability((PsiMethod) psiElement);
        }
        return reason;
    }

    /**
     * JAVA语言 && 安装Java插件 && IDEA版本上可以生成UT
     *
     * @param language 语言环境
     * @return boolean 是否可以生成UT
     */
    private boolean canJavaPatchUT(String language) {
        return CommonUtil.hasEnableJavaPlugin() && "java".equals(language) && PluginInfoUtils.isIDEAVersion();
    }

    private void sendMessageForJavaClass(@NotNull final AnActionEvent event,
                                         @NotNull final Project project, @NotNull PsiElement psiElement,
                                         @NotNull String text) {
        // 通过一个类的PsiElement获取PsiClass并生成UT
        PsiClass psiClass = ChatAvaliableUtil.getClickPsiClass(psiElement);
        // The same exact "enabled" rule as the directory path picks LLM-based or static class
        // generation.
        if ("enabled".equals(UTBotSettingsState.getInstance().getUseLLMEnhance())) {
            JavaClassUTGenerate.llmBasedJavaClassUT(project, psiClass);
        } else {
            JavaClassUTGenerate.saBasedJavaClassUT(project, text, psiClass);
        }
    }

    /**
     * 构造java单测消息体
     *
     * @param e       AnActionEvent
     * @param project Project
     * @param psiMethod PsiMethod
     */
    private void sendMessageForJavaMethod(@NotNull AnActionEvent e, @NotNull Project project, @NotNull PsiMethod psiMethod) {
        // 如果被选中的方法长度超过限制则返回
        if (ChatMessageUtil.isInValidTextLength(psiMethod.getText(), ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            // An oversized method body gets a warning that states the limit, and no request is
            // built.
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        // 广度覆盖开关开启，且未安装新版插件，支持广度覆盖，在此处适配一下
        boolean supportBranch = VersionUtil.enableUTBranchDepthCoverage() &&
                "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage()) &&
                !UTContextAnalyzerImpl.isInstalledExtension("java");
        // The result is written back into the shared settings, so a stored "enabled" becomes
        // "disabled" when the extension is installed, and later reads see the downgraded value.
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(supportBranch ? "enabled" : "disabled");

        // The first part of the pair holds method-level parameters and the second a list of branch
        // tasks; a non-empty branch list takes priority over the method map.
        Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters = PreProcessUtil.parseAllTaskParameters(psiMethod);
        if (!allTaskParameters.getSecond().isEmpty()) {
            log.info("Start to generate method branch UT");
            // 生成分支级单测
            JavaClassUTGenerate.methodBranchUT(project, psiMethod, allTaskParameters.getSecond());
        } else if (!allTaskParameters.getFirst().isEmpty()) {
            log.info("Start to generate method UT");
            // 走方法级单测生成
            methodUT(e, psiMethod, allTaskParameters.getFirst());
        } else {
            // When both parts are empty only a warning is logged and the user sees nothing.
            log.warn("AllTaskParameters is empty");
        }
    }

    /**
     * 单测生成逻辑
     *
     * @param e             AnActionEvent
     * @param psiMethod     PsiMethod
     * @param taskParameters Map
     */
    private void methodUT(@NotNull AnActionEvent e, @NotNull PsiMethod psiMethod, @NotNull Map<String, Object> taskParameters) {
        // Empty parameters or a missing project return before any shared post-processing state is
        // changed.
        if (taskParameters.isEmpty()) {
            log.warn("[Java UT][methodUT] taskParameters is null.");
            return;
        } else if (e.getProject() == null) {
            log.warn("[Java UT][methodUT] project is null.");
            return;
        }
        // Post-processing state has to be stored before the prompt is sent, because it records the
        // method and frameworks the reply belongs to.
        setPostProcessParams(e.getProject(), psiMethod, taskParameters);

        // 2.设置相关参数
        // 主动获取测试文件信息
        Optional<File> testFile = FileUtil.getTestFile(ChatAvaliableUtil.getClickPsiClass(psiMethod));
        // The test file path is added into the caller's map only when a test file is found;
        // otherwise the key stays absent.
        testFile.ifPresent(file -> taskParameters.put("test_FilePath", String.valueOf(file)));
        // The parameters are wrapped under "taskParameters" as the server message that goes with
        // the prompt.
        Map<String, Object> serverMessage = new HashMap<>();
        serverMessage.put("taskParameters", taskParameters);
        // 3.构建消息并发送
        ChatBaseAction.sendPromptMessage(e, GutterMenuActionManager.getElementTextDetail(psiMethod),
                menuTaskEnum, null, serverMessage);
    }

    /**
     * 设置全局UT后处理相关参数
     *
     * @param project       project
     * @param psiMethod     psiMethod
     * @param taskParameters taskParameters
     */
    public static void setPostProcessParams(@NotNull Project project, @NotNull PsiMethod psiMethod,
                                            @NotNull Map<String, Object> taskParameters) {
        // 1.设置当前PsiMethod到UTPostProcessUtil中
        UTPostProcessUtil utPostProcessUtil = UTPostProcessUtil.getInstance(project);
        // The per-project instance keeps one method, so each call overwrites the previous one and
        // the most recent request wins.
        utPostProcessUtil.setPsiMethod(psiMethod);
        // Each framework is set only when its key is present, and the value is stringified first;
        // an absent key leaves the earlier setting in place.
        if (taskParameters.get("test_framework") != null) {
            utPostProcessUtil.setTestFramework(TestFrameworkEnum.getInstanceByValue(String.valueOf(taskParameters.get("test_framework"))));
        }
        if (taskParameters.get("mock_framework") != null) {
            utPostProcessUtil.setMockFramework(MockFrameworkEnum.getInstanceByValue(String.valueOf(taskParameters.get("mock_framework"))));
        }
    }

    private void processBatchUTDotting(Project project, List<UTSuccess> utSuccess) {
        // A random UUID with its hyphens removed becomes the answer id that links the usage
        // record, the saved temp files and the timer task.
        String answerId = UUID.randomUUID().toString().replaceAll("-", "");
        List<String> allTestCodes = utSuccess.stream().map(UTSuccess::getTestCode).collect(Collectors.toList());
        List<PsiClass> inputCodeList = utSuccess.stream().map(UTResult::getPsiClass).collect(Collectors.toList());
        String outputContent = String.join("\n", allTestCodes);
        // Inputs and outputs are each joined with newlines so that line counts can be taken from
        // the joined text.
        String inputContent = inputCodeList.stream().map(PsiElement::getText).collect(Collectors.joining("\n"));
        // Line counts come from split("\n"), which drops trailing empty parts; for example, two
        // three-line test codes with no trailing newline join into six lines.
        RequestInfo requestInfo = RequestInfo.builder()
                .sessionId(ChatMessageManager.getInstance(project).getMyChatId())
                .requestId(answerId)
                .requestType(RequestType.QA.name())
                .trigger(TriggerType.COMMENT_SLASH.name())
                .requestStatus(RequestStatusType.SUCCESS.getValue())
                .cardType(MenuTaskEnum.CLASS_UT.getType())
                .inputContent(inputContent)
                .inputLines(String.valueOf(inputContent.split("\n").length))
                .modelOutput(outputContent)
                .outputLines(String.valueOf(outputContent.split("\n").length))
                .extraParams(getUtTotalCases(project, allTestCodes, "java"))
                .build();
        // The batch record is sent first, then forwarded to the agent under the same answer id.
        DottingService.getInstance(project).dotRequest(requestInfo, true);
        BatchUTDottingUtil.BatchUtDottingToAgent(project, answerId);
        List<String> batchUtFilePath = utSuccess.stream()
                .map(UTResult::getTestFile)
                .map(File::getPath)
                .collect(Collectors.toList());
        // Saving the temp files is deferred with invokeLater, so it runs later on the IDE's event
        // thread rather than inside this callback.
        ApplicationManager.getApplication().invokeLater(
                () -> FileUtils.saveBatchTempUtFile(
                        project, answerId, batchUtFilePath, allTestCodes));
        // Timer state is saved under the answer id before the timer is scheduled, so that state is
        // in place when the task fires.
        BatchUTDottingUtil.saveBatchUtTimerState(answerId, batchUtFilePath);
        Timer timer = new Timer();
        // A one-shot task runs the batch check after the fixed interval and then cancels its own
        // timer, which ends the timer's thread.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                BatchUTDottingUtil.batchUtTimerTask(project, answerId, batchUtFilePath);
                timer.cancel();
            }
        }, BatchUTDottingUtil.BATCH_UT_DOTTING_INTERVAL);
    }

    /**
     * Test-case counts are added up across all generated test codes and wrapped as extra
     * parameters for the usage record.
     */
    private String getUtTotalCases(Project project, List<String> allTestCodes, String language) {
        int utTotalCasesCount = 0;
        for (String outputContent : allTestCodes) {
            // Each count comes from analysing that test code for the given language; for example,
            // files with 3 and 4 cases give a total of 7.
            utTotalCasesCount = utTotalCasesCount + AnalyzeUtil.countNumOfTestCases(language, outputContent, project);
        }
        JSONObject extraParams = new JSONObject();
        JSONObject utExtraParams = new JSONObject();
        utExtraParams.put("utTotalCasesCount", utTotalCasesCount);
        extraParams.put("utGenerate", utExtraParams);
        // The output is a nested JSON string such as {"utGenerate":{"utTotalCasesCount":7}}.
        return extraParams.toJSONString();
    }
}
