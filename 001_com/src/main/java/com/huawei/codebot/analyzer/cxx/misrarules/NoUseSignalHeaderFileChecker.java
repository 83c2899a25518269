/*
 * Reports each #include of signal.h in a parsed C/C++ translation unit as a MISRA defect.
 * detectDefectsForFileModel scans the unit's include directives and saves a defect at each
 * matching directive's line through the inherited saveDefectInstance. It then returns the
 * inherited per-file defect list, and getFixerInfo supplies the rule type and description.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;

public class NoUseSignalHeaderFileChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        IASTPreprocessorIncludeStatement[] includeStatements = fileModel.getAstTranlationUnit().getIncludeDirectives();

        for (IASTPreprocessorIncludeStatement iastPreprocessorIncludeStatement : includeStatements) {
            String includeStatement = iastPreprocessorIncludeStatement.getName().toString();
            // The header name must match exactly and case-sensitively, so "Signal.h" or a path
            // such as "sys/signal.h" is not reported.
            if (includeStatement.equals("signal.h")) {
                int startLine = iastPreprocessorIncludeStatement.getFileLocation().getStartingLineNumber();
                String defectMsg = "The signal handling facilities of <signal.h> shall not be used.";
                saveDefectInstance(startLine, defectMsg);
            }
        }
        return  getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and reused afterwards; the description repeats the defect
        // message text.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_NO_USE_SIGNAL_HEADERFILE;
            fixerInfo.description = "The signal handling facilities of <signal.h> shall not be used.";
        }
        return fixerInfo;
    }
}
