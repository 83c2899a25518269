/*
 * Reports static variables declared inside inline function definitions, but only in files whose
 * path ends in .h, .hpp or .hxx. The outer visitor passes every function definition to
 * handleFunctionDefinition. That method keeps only definitions marked inline, records each one in
 * currentFunctionDefinition and walks it with a VariableDeclarationVisitor. The inner visitor
 * checks each simple declaration's specifier text for static, and doReport reads the recorded
 * definition to name the function, so the field must be set before the inner walk starts.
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
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;

/**
 * Checker for static variables declared in inline functions defined in header files.
 */
public class StaticVariableInInlineFunctionVisitor extends CxxGenericDefectFixer {
    /**
     * Holds the inline definition being scanned by the inner visitor; it is overwritten for each
     * one and read only by doReport.
     */
    private IASTFunctionDefinition currentFunctionDefinition;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Non-header files return null rather than an empty list, and no AST walk happens for
        // them.
        if (!isHeaderFile(fileModel)) {
            return null;
        }
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {

            {
                this.shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                if (declaration instanceof IASTFunctionDefinition) {
                    handleFunctionDefinition((IASTFunctionDefinition) declaration);
                }
                return PROCESS_CONTINUE;
            }
        });

        return getCurrentFileDefectInstances();
    }

    private Boolean isHeaderFile(CxxFileModel fileModel) {
        String fileName = fileModel.getFilePath();
        // The suffix check is case-sensitive, so "X.H" is not treated as a header.
        return fileName.endsWith(".h") || fileName.endsWith(".hpp") || fileName.endsWith(".hxx");
    }

    private void handleFunctionDefinition(IASTFunctionDefinition functionDefinition) {
        IASTDeclSpecifier declSpecifier = functionDefinition.getDeclSpecifier();
        // Only definitions carrying an explicit inline specifier are examined.
        if (!declSpecifier.isInline()) {
            return;
        }
        currentFunctionDefinition = functionDefinition;
        functionDefinition.accept(new VariableDeclarationVisitor());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_STATIC_VARIABLE_IN_INLINE_FUNCTION;
            info.description = "declares static variables in inline functions defined in header files.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private class VariableDeclarationVisitor extends ASTVisitor {
        VariableDeclarationVisitor() {
            this.shouldVisitDeclarations = true;
        }

        @Override
        public int visit(IASTDeclaration declaration) {
            if (declaration instanceof IASTSimpleDeclaration) {
                handleSimpleDeclaration((IASTSimpleDeclaration) declaration);
            }
            return PROCESS_CONTINUE;
        }

        /**
         * Only built-in type specifiers are examined, so a static object of a class or typedef
         * type is not reported, and _Complex types are skipped as well. The specifier's raw text
         * is split on spaces and must contain the exact token "static"; for example, "static int"
         * matches.
         */
        void handleSimpleDeclaration(IASTSimpleDeclaration simpleDeclaration) {
            IASTDeclSpecifier declSpecifier = simpleDeclaration.getDeclSpecifier();
            if (!(declSpecifier instanceof IASTSimpleDeclSpecifier)) {
                return;
            }
            IASTSimpleDeclSpecifier simpleDeclSpecifier = (IASTSimpleDeclSpecifier) declSpecifier;
            if (simpleDeclSpecifier.isComplex()) {
                return;
            }
            String specifierString = simpleDeclSpecifier.getRawSignature();
            for (String substring : specifierString.split(" ")) {
                if (substring.equals("static")) {
                    doReport(simpleDeclaration);
                    // Returns after the first match, so "static int a, b;" is reported once.
                    return;
                }
            }
        }

        /**
         * The message names the enclosing function by its declarator text, taken from
         * currentFunctionDefinition.
         */
        void doReport(IASTSimpleDeclaration simpleDeclaration) {
            IASTFileLocation fileLocation = simpleDeclaration.getFileLocation();
            int lineNumber = fileLocation.getStartingLineNumber();
            String message = "declare static variable(s) in the inline function "
                + currentFunctionDefinition.getDeclarator().getRawSignature();
            saveDefectInstance(lineNumber, message);
        }
    }
}
