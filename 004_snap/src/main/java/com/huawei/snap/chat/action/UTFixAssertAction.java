/*
 * Runs an IntelliJ action that repairs failing unit tests, either by fixing assertions in every
 * test file of a directory or by handling one test source file. For a single file it picks one
 * path in priority order: compile errors, then mock-framework conversion, then running the tests.
 * Both the compile path and the run path fill a shared parameter map through setCommonErrorInfo.
 * They then read the failing test code on the UI thread through invokeLater and send a UT_FIX
 * prompt to the chat.
 */
package com.huawei.snap.chat.action;

import com.huawei.codeelf.common.CommonBundle;
import com.huawei.codeelf.common.action.MyAnAction;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.model.TextPosition;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.VersionUtil;
import com.huawei.snap.chat.aspect.RequireLogin;
import com.huawei.snap.chat.components.ChatMessageManager;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.UTErrorMsg;
import com.huawei.utcore.common.utils.CommonUtil;
import com.huawei.utcore.java.agent.util.CompileUtil;
import com.huawei.utcore.java.utils.CheckUtil;
import com.huawei.utcore.java.utils.ExecuteUtil;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.huawei.utcore.java.utils.PreProcessUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 修复断言错误Action
 */
public class UTFixAssertAction extends MyAnAction {
    /**
     * Logs a warning when the failing test code cannot be extracted, and an info line when the
     * source file's code is loaded.
     */
    private static final Logger log = LoggerFactory.getLogger(UTFixAssertAction.class);

    /**
     * The menu label comes from the i18n bundle key rather than a literal.
     */
    public UTFixAssertAction() {
        super(I18nBundle.message("ut.fix.assertion"));
    }

    /**
     * Each check can hide the action, so it is visible only when the beta switch is on, the bundle
     * flag parses as true, the Java plugin is present and the host is IDEA. Boolean.parseBoolean
     * gives false for any value other than "true", ignoring case, so any other flag value hides
     * it.
     */
    @Override
    public void update(@NotNull AnActionEvent event) {
        if (!CodeElfPersistentState.getInstance().betaUtFixSwitch) {
            event.getPresentation().setVisible(false);
            return;
        }

        boolean isForceDisable = !Boolean.parseBoolean(CommonBundle.message("ut.menu.fix.assert.enable"))
            || !ChatAvaliableUtil.hasJavaPlugin();
        if (isForceDisable) {
            event.getPresentation().setVisible(false);
            return;
        }

        if (CommonUtil.isInIdea()) {
            event.getPresentation().setVisible(true);
        } else {
            event.getPresentation().setVisible(false);
        }
    }

    /**
     * Returns true only for a non-directory .java file opened in a project whose PsiFile is among
     * the files under test sources. The cheap name and type checks run first, so the test-source
     * scan is skipped for anything else.
     */
    private boolean isAvaliable(AnActionEvent event) {
        VirtualFile vf = event.getData(CommonDataKeys.VIRTUAL_FILE);
        if (vf == null || event.getProject() == null || vf.isDirectory() || !vf.getName().endsWith(".java")) {
            return false;
        }
        PsiFile psiFile = event.getRequiredData(CommonDataKeys.PSI_FILE);
        List<VirtualFile> testVfList = FileUtil.getTestSourcesVf(psiFile);
        List<PsiFile> allPsiFile = FileUtil.getAllPsiFile(testVfList, event.getProject());
        return allPsiFile.contains(psiFile);
    }

    @RequireLogin
    @Override
    public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
        VirtualFile virtualVile = anActionEvent.getData(CommonDataKeys.VIRTUAL_FILE);
        if (virtualVile == null) {
            return;
        }
        // Directory path, taken only when the PSI element really is a PsiDirectory. Each test file
        // runs on its own, and its consumer fixes assertions in that same file from a map of
        // method to messages. This path skips the availability check and the compile and mock
        // routing.
        if (virtualVile.isDirectory() && anActionEvent.getData(CommonDataKeys.PSI_ELEMENT) instanceof PsiDirectory) {
            PsiDirectory psiDirectory = (PsiDirectory)anActionEvent.getData(CommonDataKeys.PSI_ELEMENT);
            FileUtil.getAllPsiFiles(psiDirectory).stream().filter(FileUtil::isTestFile).forEach(psiFile -> {
                Consumer<Map<PsiMethod, List<String>>> assertConsumer = errorMap -> {
                    PostProcessUtil.fixAssertion(errorMap, psiFile);
                };
                ExecuteUtil.executeTests(psiFile, anActionEvent, assertConsumer, null);
            });
            return;
        }
        PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(anActionEvent.getDataContext());
        if (psiFile == null) {
            return;
        }
        // A file outside the test sources is not processed; the user gets an info notification
        // instead.
        if (!this.isAvaliable(anActionEvent)) {
            NotificationUtil.info(anActionEvent.getProject(), PluginInfoUtils.getPluginName(),
                I18nBundle.message("ut.fix.availability.unsupported.file"), null);
            return;
        }

        // Only one repair runs per invocation. For example, a file with one compile error that
        // could also be converted gets only the compile fix, and conversion or test running waits
        // for a later run.
        List<UTErrorMsg> buildErrorList = CompileUtil.getErrors(psiFile);
        if (!CollectionUtils.isEmpty(buildErrorList)) {
            this.utFixCompile(anActionEvent, virtualVile, buildErrorList);
        } else if (CheckUtil.isConvertable(psiFile)) {
            PostProcessUtil.convertMockFramework(psiFile, MockFrameworkEnum.MOCKITO);
        } else {
            List<PsiMethod> psiMethods = ExecuteUtil.extractTestMethods(psiFile, anActionEvent);
            // The consumer is null when run fixing is disabled, so the tests still execute but
            // their errors are never sent. An empty error list also sends nothing.
            Consumer<List<UTErrorMsg>> runErrorConsumer = VersionUtil.enableUTFixRun()
                ? runErrors -> {
                if (!CollectionUtils.isEmpty(runErrors)) {
                    this.utFixRun(anActionEvent, virtualVile, runErrors);
                }
            } : null;
            ExecuteUtil.executeTests(psiMethods, runErrorConsumer);
        }
    }

    /**
     * Sends runtime failures for repair, with the failing methods choosing which test code is
     * extracted into test_code. The keyMap wraps the parameters under the "taskParameters" key
     * expected by sendPromptMessage.
     */
    private void utFixRun(@NotNull AnActionEvent anActionEvent, VirtualFile virtualVile,
        @NotNull List<UTErrorMsg> runErrors) {
        Map<String, Object> taskParameters = new HashMap<>();
        PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(anActionEvent.getDataContext());
        setCommonErrorInfo(anActionEvent, runErrors, taskParameters, psiFile);
        List<PsiMethod> errorMethods = runErrors.stream()
                .map(UTErrorMsg::getErrorMethod)
                .collect(Collectors.toList());
        // taskParameters is already filled by setCommonErrorInfo before this deferred task adds
        // test_code. When extraction yields nothing, only a warning is logged and no prompt is
        // sent.
        ApplicationManager.getApplication().invokeLater(() -> PreProcessUtil.parseTestCodeWithErrors(psiFile, errorMethods)
                .ifPresentOrElse(errorCode -> {
                    taskParameters.put("test_code", errorCode);
                    Map<String, Object> keyMap = new HashMap<>();
                    keyMap.put("taskParameters", taskParameters);
                    ChatBaseAction.sendPromptMessage(anActionEvent, new TextDetail(virtualVile), MenuTaskEnum.UT_FIX,
                            null,
                            keyMap);
                }, () -> log.warn("Fail to get test code")));
    }

    /**
     * Compile-error counterpart of utFixRun: the reported line numbers, not methods, decide which
     * test code is extracted before the same UT_FIX prompt is sent.
     */
    private void utFixCompile(@NotNull AnActionEvent anActionEvent, VirtualFile virtualVile,
        @NotNull List<UTErrorMsg> buildErrorList) {
        Map<String, Object> taskParameters = new HashMap<>();
        PsiFile psiFile = CommonDataKeys.PSI_FILE.getData(anActionEvent.getDataContext());
        setCommonErrorInfo(anActionEvent, buildErrorList, taskParameters, psiFile);

        List<Integer> errorLineNums = buildErrorList.stream()
            .map(UTErrorMsg::getLineNum)
            .collect(Collectors.toList());
        ApplicationManager.getApplication().invokeLater(() -> {
            PreProcessUtil.parseTestCodeWithError(psiFile, errorLineNums).ifPresentOrElse(errorCode -> {
                taskParameters.put("test_code", errorCode);
                Map<String, Object> keyMap = new HashMap<>();
                keyMap.put("taskParameters", taskParameters);
                ChatBaseAction.sendPromptMessage(anActionEvent, new TextDetail(virtualVile), MenuTaskEnum.UT_FIX, null,
                    keyMap);
            }, () -> log.warn("Fail to get test code"));
        });
    }

    /**
     * Fills language, source_file_code, cls and error_message, and sets the chat preview to an
     * empty-text detail that points at the test file's path. error_message keeps the same order as
     * the error list.
     */
    private void setCommonErrorInfo(@NotNull AnActionEvent anActionEvent, @NotNull List<UTErrorMsg> runErrors,
            Map<String, Object> taskParameters, PsiFile psiFile) {
        String language = ChatAvaliableUtil.getLanguageByActionEvent(anActionEvent);
        taskParameters.put("language", language);
        TextDetail previewTextDetail = new TextDetail("", "",
                new TextPosition(psiFile.getVirtualFile().getPath()),
                language);
        ChatMessageManager.getInstance(anActionEvent.getProject()).setPreviewTextDetail(previewTextDetail);

        // PSI access runs inside ReadAction.compute to hold the read lock PSI needs. When no
        // source file is found, source_file_code and cls are left out of the map.
        Optional<PsiFile> sourceOptional = ReadAction.compute(() -> {
            return PreProcessUtil.parseSourceFile(psiFile);
        });
        sourceOptional.ifPresent(sourceFile -> {
            taskParameters.put("source_file_code", ReadAction.compute(sourceFile::getText));
            taskParameters.put("cls", sourceFile.getName());
            log.info("Set source code success");
        });
        taskParameters.put("error_message", runErrors.stream()
                .map(UTErrorMsg::getErrorMsg)
                .collect(Collectors.toList()));
    }
}
