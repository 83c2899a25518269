/*
 * Reports namespace definitions written directly inside an extern "C" linkage block. The walk
 * starts at the translation unit's top-level declarations and passes down through namespace
 * definitions to reach linkage blocks nested in them. Each offending namespace is saved at its
 * starting line with the fixed description.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLinkageSpecification;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTNamespaceDefinition;

/**
 * Reports namespace symbols declared within an extern "C" region.
 */
public class NamespaceInExternChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        final IASTTranslationUnit translationUnit = fileModel.getAstTranlationUnit().getTranslationUnit();
        final IASTDeclaration[] declarations = translationUnit.getDeclarations();
        // Only top-level declarations start the walk, so linkage blocks inside classes or
        // functions are never reached.
        for (final IASTDeclaration declaration : declarations) {
            checkExternCBlock(declaration);
        }
        return getCurrentFileDefectInstances();
    }

    /**
     * Only linkage specifications whose linkage string is "C" match. Inside it,
     * only direct namespace children are reported, and nested declarations are not descended into.
     */
    private void checkExternCBlock(IASTDeclaration declaration) {
        // The literal keeps its quotes, so it is compared with the quoted text; extern "C++"
        // blocks do not match and are not entered.
        if (declaration instanceof ICPPASTLinkageSpecification
                && "\"C\"".equals(((ICPPASTLinkageSpecification) declaration).getLiteral())) {
            IASTDeclaration[] innerDeclarations = ((ICPPASTLinkageSpecification) declaration).getDeclarations();
            for (IASTDeclaration innerDeclaration : innerDeclarations) {
                if (innerDeclaration instanceof ICPPASTNamespaceDefinition) {
                    int line = innerDeclaration.getFileLocation().getStartingLineNumber();
                    // Each namespace in the block gives its own defect: extern "C" { namespace a
                    // {} namespace b {} } yields two.
                    saveDefectInstance(line, getFixerInfo().getDescription());
                }
            }
        } else if (declaration instanceof ICPPASTNamespaceDefinition) {
            final IASTDeclaration[] declarationsInNS = ((ICPPASTNamespaceDefinition) declaration).getDeclarations();
            for (final IASTDeclaration declarationInNS : declarationsInNS) {
                checkExternCBlock(declarationInNS);
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The info is built once and cached in the inherited field.
        if (fixerInfo == null) {
            final FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_NAMESPACE_IN_EXTERN;
            info.description = "namespace symbol declared within an extern \"C\" region.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
