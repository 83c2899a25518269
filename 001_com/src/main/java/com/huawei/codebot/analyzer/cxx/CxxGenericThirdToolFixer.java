/*
 * Base for C/C++ fixers driven by an external tool; it only sets how results are labelled on
 * output. Defect JSON, defect-info lists and SARIF runs are each produced by OutPutUtil under the
 * engine name "fixbotengine-cxx". The arguments' only-check flag is passed through. Unlike
 * CxxGenericDefectFixer, no language is set on the defect infos.
 */
package com.huawei.codebot.analyzer.cxx;

import com.huawei.codebot.framework.GenericThirdToolFixer;
import com.huawei.codebot.framework.exception.CodeBotFileException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.OutPutUtil;
import com.contrastsecurity.sarif.Result;
import com.huawei.codecheck.ide.api.model.report.BaseDefectInfo;

import java.util.List;

public abstract class CxxGenericThirdToolFixer extends GenericThirdToolFixer {
    @Override
    protected void writeDefectsToJsonWithEngineName(String outputDefectFilePath, List<DefectInstance> defectWarnings)
            throws CodeBotFileException {
        OutPutUtil.writeDefectsToJson(outputDefectFilePath, defectWarnings, getArguments().isOnlyCheck(),
                "fixbotengine-cxx");
    }
    
    @Override
    protected List<BaseDefectInfo> generateDefectInfosWithEngineName(List<DefectInstance> defectWarnings) {
        return OutPutUtil.generateDefectInfos(defectWarnings, getArguments().isOnlyCheck(), "fixbotengine-cxx");
    }
    
    @Override
    protected void writeSarifResultsToJsonWithEngineName(List<Result> list) {
        // Uses the same engine name and version string as CxxGenericDefectFixer, so both kinds of
        // fixer report as one engine.
        OutPutUtil.appendSarifRunToJson(list, "fixbotengine-cxx", "3.6.6.1");
    }
}
