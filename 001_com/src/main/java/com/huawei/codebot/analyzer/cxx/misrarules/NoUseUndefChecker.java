/*
 * Reports every #undef directive in a C/C++ translation unit, whichever macro it names.
 * detectDefectsForFileModel walks all preprocessor statements and saves a defect at the starting
 * line of each undef. It then returns the inherited per-file defect list, and getFixerInfo lazily
 * supplies the rule type and description.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorUndefStatement;

public class NoUseUndefChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        IASTPreprocessorStatement[] preprocessorStatements = fileModel.getAstTranlationUnit().getAllPreprocessorStatements();
        for (IASTPreprocessorStatement ele : preprocessorStatements) {
            // Only undef directives are reported; #define, #include and conditional directives in
            // the same array are skipped.
            if (ele instanceof IASTPreprocessorUndefStatement) {
                int startLine = ele.getFileLocation().getStartingLineNumber();
                String defectMsg = "#undef shall not be used.";
                saveDefectInstance(startLine, defectMsg);
            }
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and reused afterwards.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_NO_USE_UNDEF;
            fixerInfo.description = "#undef shall not be used.";
        }
        return fixerInfo;
    }
}
