/*
 * Walks every function of a C file that passes the type check and looks at each line in its range
 * for one of the configured log function names. hasLogFunc counts a name only when its first
 * occurrence starts the line or follows a whitespace character. When such a line also lies in a
 * comment, checkFuncLogLevel writes an info message to the class logger.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestCaseLogFuncCheck extends CxxGenericDefectFixer {
    /**
     * TestCaseCheckUtil.getLogFunc turns this option string into the set of names to look for.
     */
    private static final String LOG_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_TC_LOG_FUNCTION_CHECK.name(), "logFunc", "rt_log;rt_err");
    private static final Logger LOG = LoggerFactory.getLogger(TestCaseLogFuncCheck.class);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkLogFunc(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checkLogFunc(CxxFileModel fileModel) {
        // 获取文件对应的注释
        Map<Integer, Integer> commentMap = TestCaseCheckUtil.getCommentMap(fileModel);
        // 被测试的文件所包含的所有函数
        NavigableSet<FunctionInfo> functionSet = TestCaseCheckUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        List<String> codeLines = fileModel.getOriginalFileLines();
        for (FunctionInfo functionInfo: functionSet) {
            checkFuncLogLevel(functionInfo, codeLines, commentMap);
        }
    }

    private void checkFuncLogLevel(FunctionInfo functionInfo, List<String> codeLines, Map<Integer, Integer> commentMap) {
        int startLine = functionInfo.getStartLine();
        int endLine = functionInfo.getEndLine();
        // The function's 1-based inclusive line range is walked by zero-based index, and isComment
        // receives the 1-based number.
        for (int i = startLine - 1;i < endLine; i++) {
            if (hasLogFunc(codeLines.get(i)) && TestCaseCheckUtil.isComment(i + 1, commentMap)) {
                LOG.info("is comment!");
            }
        }
    }

    private boolean hasLogFunc(String code) {
        // The name set is rebuilt from the option on each call, which means once for every scanned
        // line.
        Set<String> logFunctions = TestCaseCheckUtil.getLogFunc(LOG_FUNC_CONFIG);
        boolean hasLogFunc = false;
        for (String func: logFunctions) {
            // Only the first occurrence of each name is examined. In "xrt_log(a); rt_log(b);" the
            // first hit follows 'x', so that name does not match even though a later call on the
            // line would.
            int index = code.indexOf(func);
            if (index < 0) {
                continue;
            }
            // A match at index 0 is accepted at once, which also avoids taking a prefix at index
            // -1.
            if (index == 0) {
                hasLogFunc = true;
                break;
            }
            // 如果前面的字段为空字段
            String prefix = code.substring(index - 1, index);
            String result = prefix.replaceAll("\\s*", "");
            if (StringUtils.isEmpty(result)) {
                hasLogFunc = true;
                break;
            }
        }
        return hasLogFunc;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_LOG_FUNCTION_CHECK;
            info.description = "TRUST.2.10:Logs should be graded and used correctly";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
