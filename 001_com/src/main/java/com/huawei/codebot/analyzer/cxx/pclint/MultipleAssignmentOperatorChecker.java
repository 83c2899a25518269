/*
 * Reports a class that declares more than one operator= whose parameter signatures match once
 * const, & and spaces are removed. A visitor looks at each class or struct definition, gathers the
 * function declarators of its members through CxxCodeUtils, and hands each one named operator= to
 * checkRule. checkRule compares the new declarator with the earlier operator= declarations of the
 * same class. That per-class state lives in the visitor and is reset at each class definition, so
 * only operators within one class body are compared.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCompositeTypeSpecifier;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTFunctionDeclarator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipleAssignmentOperatorChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(MultipleAssignmentOperatorChecker.class);

    private static final String OPERATOR_FOR_CLASS = "MultipleAssignmentOperatorForClass";
    private static final Integer CHECK_RULE_ID = 0;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    /**
     * Walks the whole translation unit once with a new visitor, logging at debug level before and
     * after the walk.
     */
    private void check(CxxFileModel fileModel) {
        String filePath = fileModel.getFilePath();
        logger.debug(String.format(Locale.ROOT, "Run %s checker on '%s'", OPERATOR_FOR_CLASS, filePath));
        fileModel.getAstTranlationUnit().accept(new LocalVisitor());
        logger.debug(String.format(Locale.ROOT, "Completed %s checker on '%s'", OPERATOR_FOR_CLASS, filePath));
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MULTIPLE_ASSIGNMENT_OPERATOR;
            info.description = "multiple assignment operators for class.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private class LocalVisitor extends ASTVisitor {

        /**
         * The operator= declarators already seen in the class being processed, in member order.
         */
        private List<CPPASTFunctionDeclarator> mAssignmentOperators;

        private String mClassName;

        LocalVisitor() {
            shouldVisitDeclarations = true;
            mAssignmentOperators = new ArrayList<CPPASTFunctionDeclarator>();
            mClassName = "";
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof IASTSimpleDeclaration) {
                IASTSimpleDeclaration simpleDeclaration = (IASTSimpleDeclaration) declaration;

                IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
                if (declSpecifier instanceof ICPPASTCompositeTypeSpecifier) {
                    ICPPASTCompositeTypeSpecifier compositeSpecifier = (ICPPASTCompositeTypeSpecifier) declSpecifier;
                    // Both fields are reset here; the member loop below finishes before the
                    // visitor descends into any nested class, so that reset cannot interrupt the
                    // outer class's comparison.
                    mClassName = compositeSpecifier.getName().getRawSignature();
                    mAssignmentOperators.clear();

                    for (IASTDeclaration memberDeclaration : compositeSpecifier.getMembers()) {
                        ArrayList<CPPASTFunctionDeclarator> funcDeclarators = CxxCodeUtils
                                .getCPPFunctionDeclarators(memberDeclaration);
                        for (CPPASTFunctionDeclarator functionDeclarator : funcDeclarators) {
                            IASTName funcName = functionDeclarator.getName();
                            String rawFuncName = funcName.getRawSignature();
                            // remove spaces
                            rawFuncName = rawFuncName.replaceAll("\\s*", "");
                            // Matches the in-class operator= and a qualified form such as
                            // Klass::operator=; names such as operator== or operator+= match
                            // neither test.
                            if (rawFuncName.equals("operator=") || rawFuncName.endsWith("::operator=")) {
                                checkRule(functionDeclarator);
                            }
                        }
                    }
                }
            }
            return ASTVisitor.PROCESS_CONTINUE;
        }

        /**
         * Reports the new declarator against the first earlier operator= with an equal normalized
         * signature, then records it in every case, so a third duplicate is also reported against
         * the first one.
         */
        private void checkRule(CPPASTFunctionDeclarator functionDeclarator) {
            logger.debug(String.format(Locale.ROOT, "Checking method %s...", functionDeclarator.getRawSignature()));
            if (!mAssignmentOperators.isEmpty()) {
                String typeSpecifiers = CxxCodeUtils.parseSignatureFromAST(functionDeclarator);
                // Parameter text that differs only in const, & or spacing compares equal after
                // these replacements.
                typeSpecifiers = typeSpecifiers.replace("&", "").replace("const", "").replace(" ", "");
                for (CPPASTFunctionDeclarator method : mAssignmentOperators) {
                    String methodTypeSpecifiers = CxxCodeUtils.parseSignatureFromAST(method);
                    methodTypeSpecifiers = methodTypeSpecifiers.replace("&", "").replace("const", "").replace(" ", "");
                    if (typeSpecifiers.equals(methodTypeSpecifiers)) {
                        // The defect goes on the later declaration's line, and the message cites
                        // the earlier one's line.
                        int lineNumber = functionDeclarator.getFileLocation().getStartingLineNumber();
                        int otherLineNumber = method.getFileLocation().getStartingLineNumber();
                        String message = String.format(Locale.ROOT,
                                " Problem：class '%s' assignment constructor is declared multiple times，another declaration is in line %d",
                                mClassName, otherLineNumber);
                        saveDefectInstance(lineNumber, message);
                        break;
                    }
                }
            }
            // Added only after the comparison, so a declarator is never compared with itself.
            mAssignmentOperators.add(functionDeclarator);
        }
    }
}
