/*
 * Walks every declaration in the translation unit. For each function definition or simple
 * declaration whose decl-specifier is both inline and virtual, it records a defect at the
 * declaration's start line. Because the specifier is read from either kind of declaration,
 * definitions written in a class body and plain member declarations are both covered.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTDeclSpecifier;

/**
 * Reports a member function declared both virtual and inline, e.g. "inline virtual void f();".
 * A virtual call is resolved at run time, so the inline request is normally lost.
 */
public class InlineVirtualFunctionChecker extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Without this flag the declaration callback is never called.
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                // Stays null for other declaration kinds; the instanceof check below then fails,
                // so those are skipped.
                IASTDeclSpecifier declSpecifier = null;
                if (declaration instanceof IASTFunctionDefinition) {
                    declSpecifier = ((IASTFunctionDefinition) declaration).getDeclSpecifier();
                } else if (declaration instanceof IASTSimpleDeclaration) {
                    declSpecifier = ((IASTSimpleDeclaration) declaration).getDeclSpecifier();
                }
                // Only C++ specifiers carry "virtual"; C files never match.
                if (declSpecifier instanceof ICPPASTDeclSpecifier && declSpecifier.isInline()
                        && ((ICPPASTDeclSpecifier) declSpecifier).isVirtual()) {
                    // One defect per declaration, even when a simple declaration lists several
                    // declarators.
                    saveDefectInstance(declaration.getFileLocation().getStartingLineNumber(),
                            getFixerInfo().getDescription());
                }
                // Traversal continues into children, so member declarations inside class bodies
                // are reached.
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_INLINE_VIRTUAL_FUNCTION;
            info.description = "virtual coupled with inline is an unusual combination.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
