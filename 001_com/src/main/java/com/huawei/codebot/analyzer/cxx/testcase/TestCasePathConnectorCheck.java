/*
 * Flags variables and parameters of a C file whose text joins path pieces or spells out a path
 * separator. TestCaseCheckUtil gathers them from the AST as maps from code text to line number.
 * Each text has escape sequences removed and is tested by CppTestCaseUtil.hasPathConnector, and
 * every hit saves a defect at the mapped line. Only the file-type gate applies, with no test-case
 * check.
 */
package com.huawei.codebot.analyzer.cxx.testcase;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.cpptestcase.utils.CppTestCaseUtil;
import com.huawei.codebot.analyzer.cxx.testcase.utils.TestCaseCheckUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestCasePathConnectorCheck extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        if (!TestCaseCheckUtil.checkFileType(fileModel)) {
            return getCurrentFileDefectInstances();
        }
        checkPathConnector(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void checkPathConnector(CxxFileModel fileModel) {
        Set<Map<String, Integer>> variablesAndParameters = TestCaseCheckUtil.getVariablesAndParameters(fileModel.getAstTranlationUnit());
        variablesAndParameters.forEach(this::checkHasPathConnector);
    }

    private void checkHasPathConnector(Map<String, Integer> variableMap) {
        variableMap.forEach((code, line) -> {
            // 替换原始行中的"\n， \t， \r， \""，然后判断是否拼接路径
            String result = code.replace("\\n", "").replace("\\t", "").replace("\\r", "").replace("\\\"", "");
            if (CppTestCaseUtil.hasPathConnector(result)) {
                // A defect is saved for each matching map entry, so one line can receive more than
                // one defect.
                saveDefectInstance(line, getFixerInfo().description);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_TC_PATH_CONNECTOR_CHECK;
            info.description = "TRUST.5.11:Use the standard library to combine file paths. Do not use character string concatenation or explicit path separators (/),\\).";
            this.fixerInfo = info;
        }
        return this.fixerInfo;
    }
}
