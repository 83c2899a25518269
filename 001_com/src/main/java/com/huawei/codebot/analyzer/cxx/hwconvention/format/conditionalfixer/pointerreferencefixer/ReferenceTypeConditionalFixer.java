/*
 * Reuses the pointer-declaration detection of its parent for reference declarations. It reports
 * its own fixer type and description, built on the first call and kept afterwards. Before each
 * detection run it sets the inherited SYMBOL value to the reference label, then hands the file
 * model to the parent.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.pointerreferencefixer;

import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

/**
 * The reference type & follows a variable name or type.
 * There can be only one space to the side of it.
 */
public class ReferenceTypeConditionalFixer extends PointerDeclarationConditionalFixer {
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.CPP_RULE_ID_AND_SYMBOL_DECLARATION;
            fixerInfo.description =
                    "The reference type & follows a variable name or type. There can be only one space to the side of "
                            + "it.";
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        /** reset config **/
        SYMBOL = "reference(&)";
        // SYMBOL is set on every call, right before delegating, so the parent reads the reference
        // label during this run.
        return super.detectDefectsForFileModel(fileModel);
    }
}
