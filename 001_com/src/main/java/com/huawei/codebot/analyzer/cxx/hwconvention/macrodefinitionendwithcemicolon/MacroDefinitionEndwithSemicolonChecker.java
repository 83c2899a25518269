/*
 * Reports each macro definition whose source text ends with a semicolon, and can rewrite the
 * reported line without that semicolon. detectDefectsForFileModel walks the macro definitions
 * collected by the CDT translation unit. For each offending definition it saves one defect at the
 * last column of the definition's ending line. generateFixCode later reads that same line and cuts
 * it at its last semicolon.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.macrodefinitionendwithcemicolon;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;

public class MacroDefinitionEndwithSemicolonChecker extends CxxGenericDefectFixer {

    private void check(CxxFileModel fileModel) {
        IASTPreprocessorMacroDefinition[] macroDefinitions = fileModel.getAstTranlationUnit().getMacroDefinitions();
        for (IASTPreprocessorMacroDefinition macroDefinition : macroDefinitions) {
            String str = macroDefinition.getRawSignature();
            // Trimming lets trailing whitespace after the semicolon still count as ending with it.
            if (str.trim().endsWith(";")) {
                String defectMsg = getFixerInfo().getDescription();
                // The defect is placed on the definition's last line, so a macro continued over
                // several lines is reported where it ends.
                int line = macroDefinition.getFileLocation().getEndingLineNumber();
                int column = fileModel.getLastColumn(line);
                saveDefectInstance(line, column, defectMsg);
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
        super.generateFixCode(defectInstance);
        Integer bugLine = defectInstance.getMainBuggyLineNumber();
        defectInstance.setFixDesc("Remove semicolon at the end of macro definition");
        // bugLine is 1-based, hence the minus one when indexing the line list.
        String lineContent = getCurrentFileLines().get(bugLine - 1);        
        // Everything from the last semicolon onward is dropped. Example: "#define SIZE 10;  "
        // becomes "#define SIZE 10".
        String fixCode = lineContent.substring(0,lineContent.lastIndexOf(";"));
        CxxCodeUtils.updateLine(defectInstance, bugLine, fixCode);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created once on first use and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MACRODEFINE_ENDWITH_SEMICOLON;
            info.description = "Macro definition does not end with a semicolon.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
