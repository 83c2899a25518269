/*
 * Specializes the batch handler for C++ tests, running one of three passes chosen by the sub_task
 * tag the constructor places on the task parameters: generation, reflection or deduplicate. The
 * static fields carry results from one handler instance to the next. Generation stores the generic
 * test in genericTest, reflection replaces branchTest with the first test from each branch answer,
 * and deduplicate reads both to keep only the branch tests judged not repeated. Only the
 * deduplicate pass merges, refactors and writes the test file, through the inherited
 * saveAndOpenFile.
 */
package com.huawei.snap.chat.ut;

import com.alibaba.fastjson.JSONObject;
import com.huawei.codeelf.common.util.PostProcessUtils;
import com.huawei.snap.chat.model.QuestionBodyData;
import com.huawei.utcore.cxx.bean.CollectPathReturn;
import com.huawei.utcore.cxx.utils.CppPostProcessUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

@Slf4j
public class CppBatchUTLineHandler extends CommonBatchUtLineHandler {
    /**
     * Matches the first run of digits, used to read test numbers out of JSON keys.
     */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /**
     * Static, so shared by every instance; written by the generation pass.
     */
    protected static Map<String, String> test;
    /**
     * Generic test code from the generation pass, which deduplicate reads to count tests and to
     * restore the all entry.
     */
    protected static String genericTest = "";
    /**
     * Per-branch tests from the reflection pass, which deduplicate indexes into.
     */
    protected static List<String> branchTest = new ArrayList<>();

    public CppBatchUTLineHandler(@NotNull Project project, @NotNull ProgressIndicator indicator, @NotNull QuestionBodyData body) {
        super(project, indicator, body);

        // 根据任务参数为子任务打上标签：反思或去重
        Map<String, Object> firstTaskParam = body.getBatchTaskParameters().get(0);
        // last_generated_ut marks a reflection run and tags every task. branch_ut marks a
        // deduplicate run and tags only the first task, the only one utPostProcess reads. With
        // neither, the run is a plain generation and mock definitions are added.
        if (firstTaskParam.get("last_generated_ut") != null) {
            for (int i = 0; i < body.getBatchTaskParameters().size(); i++) {
                body.getBatchTaskParameters().get(i).put("sub_task", "reflection");
            }
        } else if (firstTaskParam.get("branch_ut") != null) {
            firstTaskParam.put("sub_task", "deduplicate");
        } else {
            setMockClassDefinitions();
        }
    }

    private void setMockClassDefinitions() {
        List<Map<String, Object>> batchTaskParameters = body.getBatchTaskParameters();
        if (CollectionUtils.isEmpty(batchTaskParameters)) {
            return;
        }
        Map<String, Object> taskParameter = batchTaskParameters.get(0);
        Object mockClassDefinitions = taskParameter.get("interface_definitions");
        // Non-string items in interface_definitions are dropped; when none remain, no mock
        // definitions are added.
        if (mockClassDefinitions instanceof List) {
            List<String> mockClassDefinitionsList = ((List<?>) mockClassDefinitions).stream()
                    .filter(String.class::isInstance)
                    .map(Object::toString)
                    .collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(mockClassDefinitionsList)) {
                // One combined definition, built with the first task's code, is copied into every
                // task.
                String mockClassDefinition = CppUTGenerate.getMockClassDefinitions(project, mockClassDefinitionsList, taskParameter.getOrDefault("code", "").toString());
                batchTaskParameters.forEach(parameter -> parameter.put("mock_class_definitions", mockClassDefinition));
            }
        }
    }

    @Override
    public Map<String, String> buildContentMap(Map<String, String> codeMap) {
        // Unlike the base version, branch keys and their targets come from the body's collect-path
        // results, not from the first task's instructions.
        List<CollectPathReturn> collectPathReturns = body.getCollectPathReturns();
        Map<String, String> testContentMap = new HashMap<>();
        testContentMap.put("all", codeMap.get(""));
        collectPathReturns.forEach(collectPaths -> {
            String key = replaceNewLineString(collectPaths.getKey());
            if (codeMap.containsKey(key) && !StringUtils.isEmpty(codeMap.get(key))) {
                testContentMap.put(collectPaths.getValue(), codeMap.get(key));
            } else {
                debug("match branch error,key is {}", collectPaths);
            }
        });
        return testContentMap;
    }

    @Override
    public void utPostProcess() {
        super.utPostProcess();

        // The tag is read from the first task only; it is null for a generation run.
        Object enableSubTask = body.getBatchTaskParameters().get(0).get("sub_task");

        Map<String, String> codeMap = getCodeMap();
        // With no finished answers nothing is stored, so static state left by an earlier pass is
        // kept.
        if (MapUtils.isEmpty(codeMap)) {
            info("None finished stream result");
            return;
        }
        debug("Code list: {}", codeMap);
        Map<String, String> testContentMap = buildContentMap(codeMap);

        // A generation run records the first test of each path and the generic answer, for later
        // passes to read.
        if (enableSubTask == null) {
            // 生成任务时，记录生成的用例
            extractedReflection(codeMap);
        }

        // The reflection output replaces branchTest entirely; answers with no matching test are
        // dropped, so list positions follow the answers that remain.
        if (enableSubTask != null && enableSubTask.equals("reflection")) {
            // 当执行反思任务时，需要输出结果出来。覆盖原来的生成结果
            branchTest = streamResults.stream().filter(v -> v.isDone &&
                            StringUtils.isNotEmpty(v.getPrompt()) &&
                            StringUtils.isNotEmpty(v.getContent())).
                    map(v -> CppPostProcessUtil.modifyFormat(PostProcessUtils.getCodeBlockFromMd(v.getContent()))).
                    map(CppBatchUTLineHandler::getFirstTestStringByPattern).
                    filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }

        if (enableSubTask != null && enableSubTask.equals("deduplicate")) {
            extractedDeduplicate(testContentMap);
            Optional<String> fileContent = getFileContent(testContentMap);
            // The merged content is refactored, post-processed for the body's function and saved
            // on the UI thread; an empty merge result writes nothing.
            fileContent.ifPresent(s -> ApplicationManager.getApplication().invokeLater(() -> {
                info("Code list: {}", codeMap);
                saveAndOpenFile(CppPostProcessUtil.postProcess(CppUTGenerate.getRefactoredCode(project, s), body.getFunction()));
            }));
        }
    }

    /**
     * Reads the first digit run as an int, for example 12 from test12; no digits, or a run too
     * large for an int, gives an empty result.
     */
    private static Optional<Integer> getNumberInString(String numString) {
        Matcher matcher = NUMBER_PATTERN.matcher(numString);
        if (matcher.find()) {
            try {
                return Optional.of(Integer.valueOf(matcher.group()));
            } catch (NumberFormatException e) {
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static void extractedDeduplicate(Map<String, String> testContentMap) {
        // The reply numbers the generic tests first, so a branch test's position is its number
        // minus the generic count minus one; with 3 generic tests, key test5 picks branchTest
        // index 1.
        int start = getAllTestStringByPattern(genericTest).size();
        // The all answer is parsed as JSON from its first opening brace, skipping any text before
        // it. Each entry whose value is the not-repeated marker selects one branch test, and
        // out-of-range numbers are ignored.
        JSONObject all = JSONObject.parseObject(testContentMap.get("all").substring(testContentMap.get("all").indexOf('{')));
        Map<String, Object> innerMap = all.getInnerMap();
        List<String> notRepeatBranchTest = new ArrayList<>();
        for (Map.Entry<String, Object> entry : innerMap.entrySet()) {
            if (!"不重复".equals(entry.getValue())) continue;
            getNumberInString(entry.getKey()).ifPresent(integer -> {
                int index = integer - start - 1;
                if (index >= 0 && index < branchTest.size()) {
                    notRepeatBranchTest.add(branchTest.get(index));
                }
            });
        }
        // The result holds the stored generic test as all and the kept branch tests, joined with
        // newlines, under the empty key; when none are kept, the empty key keeps its built value.
        testContentMap.put("all", genericTest);
        if (CollectionUtils.isNotEmpty(notRepeatBranchTest)) {
            testContentMap.put("", String.join("\n", notRepeatBranchTest));
        }
    }

    private void extractedReflection(Map<String, String> testContentMap) {
        // Maps each path to its first formatted test and stores the formatted no-path answer as
        // genericTest.
        test = testContentMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> CppBatchUTLineHandler.getFirstTestStringByPattern(CppPostProcessUtil.modifyFormat(entry.getValue()))));
        genericTest = CppPostProcessUtil.modifyFormat(testContentMap.get(""));
    }

    public static String getFirstTestStringByPattern(String content) {
        // Returns the whole first match of CppPostProcessUtil's HWTEST_F pattern, or an empty
        // string.
        Matcher matcher = CppPostProcessUtil.HWTEST_F_PATTERN.matcher(content);
        if (matcher.find()) {
            return matcher.group(0);
        }
        return "";
    }

    public static List<String> getAllTestStringByPattern(String content) {
        // Collects every match in order; deduplicate uses only the count.
        Matcher matcher = CppPostProcessUtil.HWTEST_F_PATTERN.matcher(content);
        List<String> testString = new ArrayList<>();
        while (matcher.find()) {
            testString.add(matcher.group(0));
        }
        return testString;
    }

}
