/*
 * Reports C++ class or struct definitions that list a base class without an access keyword.
 * detectDefectsForFileModel passes the translation unit to check, which walks it with a
 * LocalVisitor surrounded by debug log lines. For each simple declaration whose specifier is a
 * composite type, every base specifier is examined. Each base with visibility 0 gives one defect
 * at the line where the declaration starts.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseWithNoAccessSpecifierChecker extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(BaseWithNoAccessSpecifierChecker.class);
    /**
     * Appears only in the debug log messages.
     */
    private static final String NAME = "BaseWithNoAccessSpecifier";
    private static final Integer CHECK_RULE_ID = 0;

    private void check(IASTTranslationUnit translationUnit, String filePath) {
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", NAME, filePath));
        // A new visitor is created for each file and keeps no state of its own. Defects go
        // straight to the enclosing fixer.
        translationUnit.accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", NAME, filePath));

    }

    @Override public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        String filePath = fileModel.getFilePath();
        check(fileModel.getAstTranlationUnit(), filePath);

        return getCurrentFileDefectInstances();
    }

    @Override public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_BASE_WITH_NO_ACCESS_SPECIFIER;
            info.description = "base specifier with no access specifier is implicitly public/private.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private class LocalVisitor extends ASTVisitor {
        /**
         * Only declarations are delivered to visit. Returning PROCESS_CONTINUE lets the walk
         * descend, so a class defined inside another class is checked too.
         */
        LocalVisitor() {
            shouldVisitDeclarations = true;
        }

        @Override public int visit(IASTDeclaration declaration) {
            // "class D : B {};" is a simple declaration with a composite specifier. Function
            // definitions and other declaration kinds are ignored.
            if (declaration instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) declaration;
                checkRule(simpleDeclaration);
            }
            return PROCESS_CONTINUE;
        }

        private void checkRule(IASTSimpleDeclaration simpleDeclaration) {
            IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
            if (declSpecifier instanceof ICPPASTCompositeTypeSpecifier) {
                logger.debug(String.format(Locale.ROOT, "Checking declaration %s...", declSpecifier.getRawSignature()));
                ICPPASTCompositeTypeSpecifier compositeTypeSpecifier = (ICPPASTCompositeTypeSpecifier) declSpecifier;
                ICPPASTCompositeTypeSpecifier.ICPPASTBaseSpecifier[] baseSpecifiers =
                        compositeTypeSpecifier.getBaseSpecifiers();
                for (ICPPASTCompositeTypeSpecifier.ICPPASTBaseSpecifier baseSpecifier : baseSpecifiers) {
                    int visibility = baseSpecifier.getVisibility();
                    // 0 means no access specifier was written for this base class
                    if (visibility == 0) {
                        // The line is that of the whole declaration, not of the base. Two
                        // unspecified bases in one class head give two defects on the same line.
                        int lineNumber = simpleDeclaration.getFileLocation().getStartingLineNumber();
                        // For "class D : B {}" the message names base class 'B'.
                        String message = String.format(Locale.ROOT,
                                " Problem：base class '%s' has no explicit modifier，default modifier is"
                                        + "public/private",
                                baseSpecifier.getName());
                        saveDefectInstance(lineNumber, message);
                    }
                }
            }
        }
    }
}
