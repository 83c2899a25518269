/*
 * Handles the end of a batch ArkTS unit-test stream. It pulls a branch condition out of the prompt
 * text. Once streaming finishes, it runs the base post-processing and turns the collected code map
 * into test content. A utility found by reflection then merges that content inside a write
 * command, and the result is saved and opened later on the UI thread.
 */
package com.huawei.snap.chat.ut;

import com.huawei.snap.chat.model.QuestionBodyData;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ArktsBatchUtLineHandler extends CommonBatchUtLineHandler {
    /**
     * The pattern matches literal backslash-n pairs, not real newlines, so it expects the message
     * in escaped form. The lazy group captures only up to the first closing fence that is followed
     * by the trailing sentence.
     */
    private static final Pattern PATTERN = Pattern.compile("你编写的单元测试用例需要让如下的条件表达式为True：\\\\n```arkts\\\\n(.*?)\\\\n```\\\\n在编写测试方法和测试套时");

    public ArktsBatchUtLineHandler(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);
    }

    @Override
    public String getBranchPathString(String message) {
        Matcher matcher = PATTERN.matcher(message);
        if (matcher.find()) {
            // For a message holding ```arkts\n  x > 0 \n``` between the two fixed sentences, group
            // 1 trimmed gives "x > 0". A blank capture and no match both return an empty string.
            String branchPath = matcher.group(1).trim();
            if (StringUtils.isEmpty(branchPath)) {
                return "";
            }
            return branchPath;
        }
        return "";
    }

    @Override
    public void utPostProcess() {
        super.utPostProcess();
        Map<String, String> codeMap = getCodeMap();
        // A null or empty code map means no stream produced code, so nothing is merged or saved.
        if (MapUtils.isEmpty(codeMap)) {
            info("None finished stream result");
            return;
        }
        Map<String, String> testContentMap = buildContentMap(codeMap);
        Optional<String> fileContent = getFileContent(testContentMap);
        // Saving is deferred to the UI thread with invokeLater, after the write command has
        // already produced the content.
        fileContent.ifPresent(fileContents -> ApplicationManager.getApplication().invokeLater(() -> {
            info("Code list: {}", codeMap);
            saveAndOpenFile(fileContents);
        }));
    }

    @Override
    public Optional<String> getFileContent(Map<String, String> testContentMap) {
        // Any lookup or invocation failure yields Optional.empty(); a non-Optional result yields
        // Optional.of(""), for which utPostProcess still calls saveAndOpenFile, with an empty string.
        return WriteCommandAction.runWriteCommandAction(project, (Computable<Optional<String>>) () -> {
            try {
                // The utility is looked up by name at runtime, so a missing class raises
                // ClassNotFoundException and ends in Optional.empty().
                Class<?> arktsBatchUtPostProcessUtilClazz = Class.forName("com.huawei.code.hos.util.ArktsBatchUtPostProcessUtil");
                Method postProcessMethod = arktsBatchUtPostProcessUtilClazz.getMethod("mergeTestContentWithPostProcess", Map.class, Project.class);
                Object result = postProcessMethod.invoke(arktsBatchUtPostProcessUtilClazz, testContentMap, project);
                if (result instanceof Optional) {
                    return (Optional<String>) result;
                }
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                     IllegalAccessException e) {
                info("Post process failed: {}", e);
                return Optional.empty();
            }
            return Optional.of("");
        });
    }

}
