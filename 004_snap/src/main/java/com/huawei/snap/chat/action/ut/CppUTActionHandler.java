/*
 * Decides whether unit-test generation is offered for C and C++ files and, when the action fires,
 * turns the target code into a generation request. The three entry points (clicked element,
 * selected element, selected text) fall back to a plain-text path when C++ plugin support is not
 * enabled. Otherwise they resolve a C++ method and hand it to sendMessageForCppMethod. That method
 * checks the length, records the function in the project's post-processing util and briefly
 * overwrites the global branch-coverage setting. It then either batch-generates per-branch tasks
 * or sends one prompt message, and restores the setting in a finally block.
 */
package com.huawei.snap.chat.action.ut;

import com.huawei.code.spirit.language.CppLanguageSupport;
import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.model.TextDetail;
import com.huawei.codeelf.common.util.CommonUtil;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PluginInfoUtils;
import com.huawei.codeelf.common.util.SelectUtil;
import com.huawei.codemate.utcore.preprocessing.UTContextAnalyzerImpl;
import com.huawei.snap.chat.action.ChatBaseAction;
import com.huawei.snap.chat.components.gutter.GutterMenuActionManager;
import com.huawei.snap.chat.postprocess.UTPostProcessUtil;
import com.huawei.snap.chat.ut.CppUTGenerate;
import com.huawei.snap.chat.util.ChatAvaliableUtil;
import com.huawei.snap.chat.util.ChatMessageUtil;
import com.huawei.snap.chat.util.ConstantUtil;
import com.huawei.utcore.common.ui.setting.UTBotSettingsState;
import com.huawei.utcore.cxx.utils.CppFileUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CppUTActionHandler extends UTActionHandler {
    private static final Logger log = LoggerFactory.getLogger(CppUTActionHandler.class);

    @Override
    public boolean update(@NotNull AnActionEvent e) {
        VirtualFile file = CommonDataKeys.VIRTUAL_FILE.getData(e.getDataContext());
        // The file comes from the event's data context, so the action is hidden when no file is
        // attached to the event.
        return canCppPatchUT(file, ChatAvaliableUtil.getLanguageByActionEvent(e));
    }

    @Override
    public void processForClickedElement(@NotNull AnActionEvent e, @NotNull Project project,
            @NotNull PsiElement clickedPsiElement) {
        // Without C++ plugin support the superclass handling is used, unlike the two selection
        // paths below, which use sendMessageForUniversal.
        if (!CommonUtil.hasEnableCppPlugin()) {
            super.processForClickedElement(e, project, clickedPsiElement);
            return;
        }

        // 获取当前element的PsiElement
        PsiElement parent = clickedPsiElement.getParent().getParent();
        if (CppLanguageSupport.isCppMethod(parent)) {
            sendMessageForCppMethod(project, e, parent, isSupportBranch());
        } else {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("cpp.not.support.tip"), null);
        }
    }

    @Override
    protected void processForSelectedElement(@NotNull AnActionEvent e, @NotNull Project project, PsiElement psiElement) {
        if (!CommonUtil.hasEnableCppPlugin()) {
            sendMessageForUniversal(e, project);
            return;
        }
        // 获取当前element的PsiElement
        PsiElement parent = psiElement.getParent().getParent();
        if (CppLanguageSupport.isCppMethod(parent)) {
            sendMessageForCppMethod(project, e, parent, isSupportBranch());
        } else {
            NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("clion.cpp.select.valid.method.tip"), null);
        }
    }

    @Override
    protected void processForSelectedText(@NotNull AnActionEvent e, @NotNull Project project) {
        if (!CommonUtil.hasEnableCppPlugin()) {
            sendMessageForUniversal(e, project);
            return;
        }

        // If no valid function can be found around the selection, the user gets a tip notification
        // instead of a request.
        CppLanguageSupport.getValidCppFunction(e).ifPresentOrElse(cppFunction -> {
            sendMessageForCppMethod(project, e, cppFunction, isSupportBranch());
        }, () -> NotificationUtil.info(project, PluginInfoUtils.getPluginName(),
                I18nBundle.message("clion.cpp.select.valid.method.tip"), null));
    }

    /**
     * 判断是否为此文件开放对应动作
     * @param file file资源
     * @param language 语言类型
     * @return 是否开放对应动作
     */
    private boolean canCppPatchUT(VirtualFile file, String language) {
        // Both a null file and a directory give false, and only the language strings "cpp" and "c"
        // pass, so any other language disables the action.
        return file != null && !file.isDirectory() && ("cpp".equals(language)
                || "c".equals(language));
    }

    /**
     * 是否支持分支覆盖率用例生成
     * @return 是否支持分支覆盖率用例生成
     */
    private boolean isSupportBranch() {
        // Both conditions must hold; for example, if the setting is "enabled" but a "cpp"
        // extension is installed, this returns false and the request is built with the setting
        // forced to "disabled".
        return "enabled".equals(UTBotSettingsState.getInstance().getEnableBranchDepthCoverage())
                && !UTContextAnalyzerImpl.isInstalledExtension("cpp");
    }

    /**
     * cpp方式下，发送生成单测消息(EE/Harmony)
     * @param project 当前IDE中的项目
     * @param event 当前点击右键单测生成的动作
     * @param psiElement cpp Method的PsiElement
     * @param isSupportBranch 是否支持分支覆盖率用例生成
     */
    private void sendMessageForCppMethod(Project project, @NotNull AnActionEvent event,
            PsiElement psiElement, boolean isSupportBranch) {
        String elementText = psiElement.getText();
        // Text over the limit stops the request before any shared state or settings are touched.
        if (ChatMessageUtil.isInValidTextLength(elementText, ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        UTPostProcessUtil util = UTPostProcessUtil.getInstance(project);
        // Stores the function in the project-level util, presumably so that later post-processing
        // of the generated tests can use it.
        util.setCppFunction(psiElement);
        String language = ChatAvaliableUtil.getLanguageByActionEvent(event);

        // 发送消息前，将状态存入设置中
        String status = isSupportBranch ? "enabled" : "disabled";
        // The setting is overwritten while the request is built and sent, and the user's previous
        // value is put back afterwards.
        String previousStatus = UTBotSettingsState.getInstance().getEnableBranchDepthCoverage();
        // The request-building calls below read the global setting rather than taking the flag as
        // an argument, so it has to be written before they run.
        UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(status);
        try {
            // The first map holds parameters for a single method-level task, and the second holds
            // one parameter map per branch task.
            Pair<Map<String, Object>, List<Map<String, Object>>> allTaskParameters
                    = CppLanguageSupport.getUTAllTaskParameter(psiElement, menuTaskEnum.isHarmony());
            // The branch path needs a non-empty branch list and the isHarmony mode; outside that
            // mode a non-empty branch list is ignored, and the single-task map is used if it has
            // entries.
            if (!allTaskParameters.getSecond().isEmpty() && menuTaskEnum.isHarmony()) {
                log.info("Start to generate method branch UT");
                CppUTGenerate.batchGenerate(project, psiElement, language, allTaskParameters.getSecond());
            } else if (!allTaskParameters.getFirst().isEmpty()) {
                log.info("Start to generate method UT");
                Map<String, Object> serverMessage = ChatBaseAction.getServerMessage(project);
                Map<String, Object> taskParameterMap = allTaskParameters.getFirst();
                // "test_FilePath" is added only when a test file path can be resolved for the
                // source file; otherwise the key is left out.
                CppFileUtil.getTestFilePath(psiElement.getContainingFile()).ifPresent(
                        testFilePath -> taskParameterMap.put("test_FilePath", testFilePath));
                serverMessage.put("taskParameters", taskParameterMap);
                ChatBaseAction.sendPromptMessage(event, GutterMenuActionManager.getElementTextDetail(psiElement),
                        menuTaskEnum, null, serverMessage);
            } else {
                // Neither kind of parameter was produced, so nothing is sent and only a log entry
                // records it.
                log.warn("AllTaskParameters is empty");
            }
        } finally {
            // Runs even if parameter building or sending throws, so the user's earlier value is
            // never left overwritten.
            UTBotSettingsState.getInstance().setEnableBranchDepthCoverage(previousStatus);
        }
    }

    /**
     * 未启用cpp插件时，走通用方式提供generate unit test
     * @param e 当前IDE中的动作触发器
     * @param project 当前IDE中的项目
     */
    private void sendMessageForUniversal(@NotNull AnActionEvent e, @NotNull Project project) {
        Editor editor = FileEditorManager.getInstance(project).getSelectedTextEditor();
        TextDetail selectedTextDetail = SelectUtil.getSelectedTextDetail(editor);
        // With no selected text in the active editor the method returns without notifying the
        // user.
        if (selectedTextDetail == null) {
            return;
        }
        String elementText = selectedTextDetail.getCompleteText();
        if (ChatMessageUtil.isInValidTextLength(elementText, ConstantUtil.MAX_UT_MESSAGE_LENGTH)) {
            NotificationUtil.warn(project, PluginInfoUtils.getPluginName(),
                    I18nBundle.message("select.text.limit", ConstantUtil.MAX_UT_MESSAGE_LENGTH), null);
            return;
        }
        // This path sends the raw selected text, with no C++ parsing and no task parameters.
        Map<String, Object> serverMessage = this.getServerMessage(project, elementText);
        // agentId is always set: a fixed identifier in isHarmony mode and an empty string
        // otherwise.
        serverMessage.put("agentId", menuTaskEnum.isHarmony() ? "YOUR_AGENT_ID" : "");
        ChatBaseAction.sendPromptMessage(e, selectedTextDetail, menuTaskEnum, null, serverMessage);
    }
}
