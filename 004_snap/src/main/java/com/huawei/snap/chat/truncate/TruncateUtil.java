/*
 * Shrinks unit-test requests until the UTF-8 length of the relevant part's Gson JSON fits a byte
 * limit. truncate picks the steps from the task type: UT requests are trimmed in batch,
 * master-context or base mode, depending on which fields are filled. UT_FIX requests first lose
 * source_file_code and then their trailing test methods. The limit is one static value shared by
 * all callers, 60000 by default, set by updateMaxLength and restored by resetMaxLength.
 */
package com.huawei.snap.chat.truncate;

import com.google.gson.Gson;
import com.huawei.snap.chat.model.MenuTaskEnum;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.utcore.java.utils.FileUtil;
import com.huawei.utcore.java.utils.PsiClassUtil;
import com.huawei.utcore.java.utils.PsiMethodUtil;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiMethod;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TruncateUtil {

    private static final Logger log = LoggerFactory.getLogger(TruncateUtil.class);

    private static final Gson GSON = new Gson();

    private static final int UT_MAX_DEFAULT_LENGTH = 60000;

    /**
     * Every check uses >, so a payload of exactly the limit is kept whole.
     */
    private static int UT_MAX_LENGTH = UT_MAX_DEFAULT_LENGTH;

    public static void resetMaxLength() {
        UT_MAX_LENGTH = UT_MAX_DEFAULT_LENGTH;
    }

    public static void updateMaxLength(int maxLength) {
        UT_MAX_LENGTH = maxLength;
    }

    public static void truncate(QuestionBodyData body, Project project) {
        if (MenuTaskEnum.UT.getType().equals(body.getTask())) {
            // A null map is replaced by a fresh one that is never stored back, so clearing it
            // leaves the body unchanged; non-null maps are edited in place.
            Map<String, Object> masterBody = Optional.ofNullable(body.getMasterBody()).orElse(new HashMap<>());
            Map<String, Object> taskParameters = Optional.ofNullable(body.getTaskParameters()).orElse(new HashMap<>());
            List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();

            // ut with multi-mode
            if (CollectionUtils.isNotEmpty(batchTaskParameters)) {
                // ut with batch mode
                // delete all base/context parameters
                masterBody.clear();
                // Batch mode wins: if any batch entries exist, both other maps are emptied and
                // only the list is trimmed.
                taskParameters.clear();
                truncateBatchUT(batchTaskParameters);
            } else if (MapUtils.isNotEmpty(masterBody)) {
                // ut with master-context mode
                truncateUTMasterBody(masterBody, taskParameters);
            } else {
                // base mode
                truncateUTParameter(taskParameters);
            }
        } else if (MenuTaskEnum.UT_FIX.getType().equals(body.getTask())) {
            Map<String, Object> params = body.getTaskParameters();
            truncateUTFixParameter(params, project);
            // The question becomes test_code as left after truncation, possibly with fewer test
            // methods.
            body.setQuestion(params.get("test_code").toString());
        }
    }

    /**
     * normal mode, or truncated masterBody
     *
     * @param taskParameters taskParameters
     */
    public static void truncateUTParameter(Map<String, Object> taskParameters) {
        // Example: at the default limit, parameters serialising to 70000 bytes lose every key
        // except test_code, code, language and ide, and the size is not measured again.
        if (GSON.toJson(taskParameters).getBytes(StandardCharsets.UTF_8).length > UT_MAX_LENGTH) {
            // 仅保留test_code，code，language，ide字段
            List<String> defaultKeys = Arrays.asList("test_code", "code", "language", "ide");
            // Keys are collected first and removed afterwards, because removing from a standard
            // map while iterating its keySet would throw ConcurrentModificationException.
            List<String> truncateKeys = new ArrayList<>();

            taskParameters.keySet().forEach(key -> {
                if (!defaultKeys.contains(key)) {
                    truncateKeys.add(key);
                }
            });
            truncateKeys.forEach(taskParameters::remove);
        }
    }

    /**
     * truncate ut master body, clear masterBody and truncate parameters
     *
     * @param masterBody     body
     * @param taskParameters parameters
     */
    public static void truncateUTMasterBody(Map<String, Object> masterBody, Map<String, Object> taskParameters) {
        // Only masterBody's size decides: if it fits, nothing changes; if not, it is emptied and
        // taskParameters get base-mode trimming.
        if (GSON.toJson(masterBody).getBytes(StandardCharsets.UTF_8).length > UT_MAX_LENGTH) {
            masterBody.clear();
            truncateUTParameter(taskParameters);
        }
    }

    /**
     * truncate batch ut parameters
     *
     * @param batchTaskParameters batchTaskParameters
     */
    public static void truncateBatchUT(List<Map<String, Object>> batchTaskParameters) {
        // 计算请求体大小，过长则删除batchTaskParameters中最后的一项，以最大程度保留能处理的上下文个数
        String json = GSON.toJson(batchTaskParameters);
        // Example: three entries serialising to 90000 bytes lose the last entry and the list is
        // serialised again, until it fits or is empty, so the earliest entries survive.
        while (!batchTaskParameters.isEmpty()
                && json.getBytes(StandardCharsets.UTF_8).length > UT_MAX_LENGTH) {
            batchTaskParameters.remove(batchTaskParameters.size() - 1);
            json = GSON.toJson(batchTaskParameters);
        }
    }


    public static void truncateUTFixParameter(Map<String, Object> taskParameters, Project project) {
        if (GSON.toJson(taskParameters).getBytes(StandardCharsets.UTF_8).length <= UT_MAX_LENGTH) {
            return;
        }
        // The first pass blanks source_file_code and recurses; the next pass finds it empty and
        // moves on to removing test methods.
        String srcFileCode = taskParameters.getOrDefault("source_file_code", "").toString();
        if (StringUtil.isNotEmpty(srcFileCode)) {
            // source_file_code去除后递归处理
            taskParameters.put("source_file_code", "");
            truncateUTFixParameter(taskParameters, project);
            return;
        }

        // 尝试移除test_code中冗余的测试方法
        Object obj = taskParameters.get("test_code");
        // A missing or non-string test_code ends trimming, even if the payload is still over the
        // limit.
        if (!(obj instanceof String)) {
            return;
        }
        String testCode = (String) obj;
        // Deleting PSI elements changes the tree, so the work runs inside a write command.
        WriteCommandAction.runWriteCommandAction(project, () -> {
            PsiFile psiFile = FileUtil.getPsiFile(testCode, project);
            PsiClassUtil.getMainClass(psiFile).ifPresent(psiClass -> {
                List<PsiMethod> collect = Stream.of(psiClass.getMethods()).filter(PsiMethodUtil::isTest).collect(Collectors.toList());
                // At least one test method always stays: once a single one is left, trimming
                // stops.
                if (CollectionUtils.isNotEmpty(collect) && collect.size() > 1) {
                    // remove last one
                    PsiMethod last = collect.get(collect.size() - 1);
                    log.info("UT-FIX truncation: {}", last.getText());
                    last.delete();
                    // The edited text replaces test_code before recursing, so the next size check
                    // sees the shorter code.
                    taskParameters.put("test_code", psiFile.getText());
                    truncateUTFixParameter(taskParameters, project);
                }
            });
        });
    }


}
