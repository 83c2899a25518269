/*
 * Reports lines in test-body functions that contain text shaped like a four-part dotted address,
 * whether or not it is inside a literal. checker selects functions by their short name, and
 * checkFuncHardCoded scans each selected body line by line. Comment lines and empty lines are
 * skipped, and every match is reported on its own line.
 */
package com.huawei.codebot.analyzer.cxx.cpptestcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.FunctionInfo;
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
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class CppTestCaseHardCodedCheck extends CxxGenericDefectFixer {
    private static final String DO_TEST_FUNC_CONFIG = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.CPP_RULE_ID_TC_HARD_CODED_CHECK.name(),
            "doTestFunc", "process");

    private static final String IP_ADDR_REGEX = "\\d+[\\\\.]\\d+[\\\\.]\\d+[\\\\.]\\d+";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!CppTestCaseUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checker(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checker(CxxFileModel fileModel) {
        NavigableSet<FunctionInfo> functionSet = CppTestCaseUtil.getFunctionSet(fileModel.getAstTranlationUnit());
        Set<String> testProcessFunction = TestCaseCheckUtil.getTestProcessFunc(DO_TEST_FUNC_CONFIG);
        List<String> lineCodes = fileModel.getOriginalFileLines();
        for (FunctionInfo functionInfo : functionSet) {
            String name = functionInfo.getFuncName();
            // Same short-name rule as the other checks: the segment after the last "::".
            if (name.contains("::")) {
                name = name.substring(name.lastIndexOf("::") + 2);
            }
            // Only functions whose short name is in the configured test-body set are scanned.
            if (testProcessFunction.contains(name)) {
                checkFuncHardCoded(functionInfo, fileModel, lineCodes);
            }
        }
    }

    private void checkFuncHardCoded(FunctionInfo func, CxxFileModel fileModel, List<String> lineCodes) {
        int startLine = func.getStartLine();
        int endLine = func.getEndLine();
        // The comment map is fetched again for each scanned function.
        Map<Integer, Integer> commentLineMap = TestCaseCheckUtil.getCommentMap(fileModel);
        // i is a 0-based index, so lines startLine to endLine are scanned, signature included, and
        // i + 1 is the reported line.
        for (int i = startLine - 1; i < endLine; i++) {
            if (TestCaseCheckUtil.isComment(i + 1, commentLineMap)) {
                continue;
            }
            String codeLine = lineCodes.get(i);
            if (StringUtils.isEmpty(codeLine)) {
                continue;
            }
            // Each matching line is reported, so one function can produce several defects.
            if (checkIsIpAddr(codeLine)) {
                saveDefectInstance(i + 1, getFixerInfo().description);
            }
        }
    }

    private boolean checkIsIpAddr(String currentCode) {
        String rex = IP_ADDR_REGEX;
        // The pattern is compiled again on each call.
        final Pattern pattern = Pattern.compile(rex);
        return pattern.matcher(currentCode).find();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_TC_HARD_CODED_CHECK;
            info.description = "TRUST.5.1:Do not hardcode test data that may change " +
                    "in test case scripts.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
