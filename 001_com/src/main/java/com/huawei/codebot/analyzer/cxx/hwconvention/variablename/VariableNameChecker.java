/*
 * Reports C++ declarators whose names are longer than a configurable limit. A name is checked only
 * if, walking up from it, the first function definition or function declarator is reached after
 * passing a declaration statement or a parameter declaration. detectDefectsForFileModel calls
 * check, which stores the limit in currentLimit and then walks the translation unit, passing every
 * declarator to visitDec. visitDec reads the field currentLimit, not the limit argument given to
 * variableNameChecker, so check must set the field before the traversal starts.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.variablename;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarationStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDefinition;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTParameterDeclaration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableNameChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(VariableNameChecker.class);
    /**
     * This is the default limit, used when no option is set for the file being checked.
     */
    private static final Integer variableLengthLimit = 20;

    /**
     * Limit for the file being checked. It is overwritten by each call to check and read by
     * visitDec during the traversal.
     */
    private Integer currentLimit = variableLengthLimit;

    public VariableNameChecker() {
    }

    private void check(CxxFileModel fileModel) {
        // Reads the per-file or global option for this rule and falls back to the default value
        // when it is not set.
        currentLimit = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(
            DefectFixerType4C.C_RULE_ID_VARIABLE_NAME_LENGTH.name(), "VariableLengthLimit",
            variableLengthLimit);
        variableNameChecker(fileModel.getAstTranlationUnit(), currentLimit);
    }

    private void variableNameChecker(IASTTranslationUnit translationUnit, Integer variableLengthLimit) {
        translationUnit.accept(new ASTVisitor() {
            {
                this.shouldVisitStatements = true;
                this.shouldVisitExpressions = true;
                this.shouldVisitDeclarations = true;
                this.shouldVisitNames = true;
                this.shouldVisitDeclarators = true;
            }

            public int visit(IASTDeclarator declarator) {
                VariableNameChecker.this.visitDec(declarator);
                return 3;
            }
        });
    }

    private void visitDec(IASTDeclarator declarator) {
        // Declarators that are not CPPASTDeclarator nodes are ignored.
        if (!(declarator instanceof CPPASTDeclarator cppastDeclarator)) {
            return;
        }
        IASTNode dnode = declarator;
        boolean isDeclStatement = false;
        boolean isParametersDeclaration = false;
        // Climbs the ancestors up to the translation unit. For a local declaration, the path runs
        // declarator, simple declaration, CPPASTDeclarationStatement, compound statement, function
        // definition. For a parameter, it runs declarator, CPPASTParameterDeclaration, function
        // declarator. Names at namespace scope or in class bodies never set either flag, so they
        // are not checked.
        do {
            dnode = dnode.getParent();
            if (dnode instanceof CPPASTDeclarationStatement) {
                isDeclStatement = true;
            }
            if (dnode instanceof CPPASTParameterDeclaration) {
                isParametersDeclaration = true;
            }
            // Only the first function ancestor reached after a flag is set decides the outcome.
            // The return below stops the climb, so enclosing functions are not examined again.
            if ((isDeclStatement || isParametersDeclaration) && (dnode instanceof CPPASTFunctionDefinition || dnode instanceof CPPASTFunctionDeclarator)) {
                IASTName nameNode = cppastDeclarator.getName();
                if (nameNode != null) {
                    String nameString = nameNode.toString();
                    // The comparison is strictly greater than. With the default of 20, a
                    // 20-character name passes and a 21-character name is reported.
                    if (nameString != null && nameString.length() > currentLimit) {
                        String defectMsg = this.getFixerInfo().getDescription()
                                + "Parameter VariableLengthLimit value is " + currentLimit;
                        // The defect is placed on the last line of the declarator and carries no
                        // column.
                        this.saveDefectInstance(cppastDeclarator.getFileLocation().getEndingLineNumber(), defectMsg);
                    }
                }
                return;
            }
        } while (!(dnode instanceof IASTTranslationUnit));
    }

    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        this.check(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    /**
     * Built once and cached. Its description is also used as the start of every defect message.
     */
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_VARIABLE_NAME_LENGTH;
            info.description = "Keep local variables short and to the point.";
            this.fixerInfo = info;
        }

        return this.fixerInfo;
    }
}
