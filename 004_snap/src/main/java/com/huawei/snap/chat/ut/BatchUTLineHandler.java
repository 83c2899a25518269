/*
 * Handles a Java batch unit-test stream, where each stream slot is tied to the PsiMethod it tests.
 * After streaming, the finished answers are merged into one test file using the chosen test and
 * mock frameworks. The merge runs inside a write command. Saving, opening, notifying and recording
 * a temporary copy then follow on the UI thread.
 */
package com.huawei.snap.chat.ut;

import com.huawei.codeelf.common.i18n.I18nBundle;
import com.huawei.codeelf.common.util.NotificationUtil;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.snap.dotting.BatchUTDottingUtil;
import com.huawei.utcore.common.bean.MockFrameworkEnum;
import com.huawei.utcore.common.bean.TestFrameworkEnum;
import com.huawei.utcore.java.plugin.utils.FileUtils;
import com.huawei.utcore.java.utils.PostProcessUtil;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.psi.PsiMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class BatchUTLineHandler extends CommonBatchUtLineHandler {
    /**
     * Both fields stay null when the body has no batch task parameters.
     */
    private TestFrameworkEnum testFrameworkEnum;
    private MockFrameworkEnum mockFrameworkEnum;

    /**
     * Adds the target method to a stream result, so the generated code can be paired with it at
     * merge time.
     */
    static class JavaStreamResult extends StreamResult {
        final PsiMethod psiMethod;

        public JavaStreamResult(PsiMethod psiMethod) {
            this.psiMethod = psiMethod;
        }
    }

    public BatchUTLineHandler(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);
        if (!body.getBatchTaskParameters().isEmpty()) {
            // The first task's parameters alone choose the frameworks for the whole batch.
            // test_framework and mock_framework must be present, because toString() is called on
            // their values.
            Map<String, Object> taskParameters = body.getBatchTaskParameters().get(0);
            String testFrameworkEnumStr = taskParameters.get("test_framework").toString();
            testFrameworkEnum = TestFrameworkEnum.getInstanceByValue(testFrameworkEnumStr);
            String mockFrameworkEnumStr = taskParameters.get("mock_framework").toString();
            mockFrameworkEnum = MockFrameworkEnum.getInstanceByValue(mockFrameworkEnumStr);
        }
    }

    @Override
    public void utPostProcess() {
        // Keeps only done results, takes the code block out of each markdown answer, and drops
        // entries whose method was not found.
        List<Pair<PsiMethod, String>> methodCodePairList = streamResults.stream()
                .filter(result -> result.isDone && result instanceof JavaStreamResult)
                .map(result -> Pair.of(((JavaStreamResult) result).psiMethod, PostProcessUtils.getCodeBlockFromMd(result.content)))
                .filter(pair -> {
                    if (pair.getKey() == null) {
                        info("PsiMethod is null, content: {}", pair.getValue());
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
        if (methodCodePairList.isEmpty()) {
            info("None finished stream result");
            return;
        }

        // The merge runs inside a write command and returns the file text synchronously.
        String fileContent = WriteCommandAction.runWriteCommandAction(project, (Computable<String>) () ->
                PostProcessUtil.mergeTestFileWithPostProcess(methodCodePairList, testFrameworkEnum, mockFrameworkEnum, project));
        ApplicationManager.getApplication().invokeLater(() -> {
            debug("PsiMethod and Code list: {}", methodCodePairList);
            Optional<String> testFileSavePath = FileUtils.writeWithConfirm(fileContent, testFileTargetPath, project);
            // Writing may be declined or fail. An absent or empty path stops here, before anything
            // is opened or recorded.
            if (!testFileSavePath.isPresent() || StringUtil.isEmpty(testFileSavePath.get())) {
                error("Save test file[{}] fail", testFileTargetPath);
                return;
            }
            String filePath = testFileSavePath.get();
            openFile(filePath);

            // The notification's action reopens the saved file.
            NotificationUtil.info(project, I18nBundle.message("utbot.batch.label.text"), "", new NotificationAction(filePath){

                @Override
                public void actionPerformed(@NotNull AnActionEvent e, @NotNull Notification notification) {
                    openFile(filePath);
                }
            });
            try {
                // The stored copy is read back from the saved file through the virtual file
                // system. It is keyed by the same answer id that is passed to the dotting call.
                String testFileContent = VfsUtil.loadText(com.huawei.utcore.common.utils.FileUtils.getVirtualFile(new File(filePath), true));
                com.huawei.snap.chat.util.FileUtils.saveTempUtFile(project, traceInfo.answerId, filePath, testFileContent);
                BatchUTDottingUtil.BatchUtDottingToAgent(project, traceInfo.answerId);
            } catch (IOException e) {
                error("Read file error: {}", e.getMessage());
            }

        });
    }

    @Override
    protected void initResults(int size) {
        // Slot i matches batch task i. The method is found by looking up that parameter map, so a
        // map with no entry gives a null method, which utPostProcess later filters out.
        List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
        Map<Map<String, Object>, PsiMethod> parameterToPsiMethod = body.getTaskParameterToPsiMethod();
        streamResults = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            PsiMethod psiMethod = parameterToPsiMethod.get(batchTaskParameters.get(i));
            streamResults.add(new JavaStreamResult(psiMethod));
        }
    }

    @Override
    String wrapLog(String msg) {
        return "[BatchUTLineHandler] " + msg;
    }
}
