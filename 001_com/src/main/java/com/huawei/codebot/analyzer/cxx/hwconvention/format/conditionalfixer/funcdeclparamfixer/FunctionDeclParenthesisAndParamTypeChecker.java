/*
 * Checks the layout of parameter lists in C/C++ function declarations and definitions. checkNode
 * recurses from the translation unit until it reaches a definition, simple declaration or problem
 * declaration whose second child is a standard function declarator, and it does not descend into
 * that node. For such a node it reports a parameter whose type and declarator span lines, a last
 * parameter whose ending line has no ')', and a function name whose ending line has no '('. Every
 * defect carries the declaration node under "FuncDeclNode", the key FunctionDeclFixedCodeGenerator
 * reads.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTPointer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTReferenceOperator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FunctionDeclParenthesisAndParamTypeChecker extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(FunctionDeclParenthesisAndParamTypeChecker.class);

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTNode node = fileModel.getAstTranlationUnit();
        List<String> lineContents = fileModel.getFileLines();
        checkNode(node, lineContents);
        return getCurrentFileDefectInstances();
    }

    private void checkNode(IASTNode parent, List<String> lineContents) {
        if (parent instanceof IASTFunctionDefinition || parent instanceof IASTSimpleDeclaration
                || parent instanceof IASTProblemDeclaration) {
            IASTNode[] childs = parent.getChildren();
            // Child 0 is the declaration specifier and child 1 the first declarator; a declaration
            // such as "int x;" returns here without its children being visited.
            if (childs != null && childs.length >= 2) {
                if (!(childs[1] instanceof IASTStandardFunctionDeclarator)) {
                    return;
                }

                Context context = new Context();
                context.add("FuncDeclNode", parent);
                IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) childs[1];
                // it may be pointer or reference operator, we will consider this situation
                int functionNameEndLine = 0;
                // For "int *f(int a)" or "int &f(int a)" the first child is the pointer or
                // reference operator and the name is child 1, so the name's end line is taken from
                // there.
                IASTNode fistChileOfFuncDeclarator = functionDeclarator.getChildren()[0];
                if (fistChileOfFuncDeclarator instanceof CPPASTPointer
                        || fistChileOfFuncDeclarator instanceof CPPASTReferenceOperator) {
                    functionNameEndLine = functionDeclarator.getChildren()[1].getFileLocation().getEndingLineNumber();
                } else {
                    functionNameEndLine = functionDeclarator.getChildren()[0].getFileLocation().getEndingLineNumber();
                }
                IASTParameterDeclaration[] params = ((IASTStandardFunctionDeclarator) childs[1]).getParameters();
                Set<Integer> paramsLineSet = new TreeSet<>();
                for (int i = 0; i < params.length; i++) {
                    int paramEndLine = saveDefectInstance(context, params[i], paramsLineSet);

                    if (i == params.length - 1 && !(lineContents.get(paramEndLine - 1).contains(")"))) {
                        String defectMsg = "The right-parenthesis ')' should always follow the last parameter.";
                        saveDefectInstance(paramEndLine, defectMsg, context);
                    }
                }
                if (!(lineContents.get(functionNameEndLine - 1).contains("("))) {
                    String defectMsg = "The left-parenthesis-of-the-parameter-list '(' "
                            + "should always be on the same line as the function-name.";
                    saveDefectInstance(functionNameEndLine, defectMsg, context);
                }
                // paramsLineSet holds each parameter's start line, and removing the name line
                // leaves the start lines of parameters that are not on the name line.
                paramsLineSet.remove(functionNameEndLine);
                // Without parameters only the '(' check applies.
                if (params.length == 0) {
                    return;
                }
                // The TreeSet keeps lines in ascending order, so the array's last entry is the
                // highest remaining start line; it is reported only when more than one such line
                // remains, it is not where the last parameter starts, and it has no ')'.
                Integer[] target = new Integer[paramsLineSet.size()];
                paramsLineSet.toArray(target);
                if (target.length > 1 && target[target.length - 1] != params[params.length - 1].getFileLocation()
                        .getStartingLineNumber() && !(lineContents.get(target[target.length - 1] - 1).contains(")"))) {
                    String defectMsg = "The right-parenthesis ')' should always follow the last parameter.";
                    saveDefectInstance(target[target.length - 1], defectMsg, context);
                }
            }
        } else {
            Stream.of(parent.getChildren()).forEach(child -> checkNode(child, lineContents));
        }
    }

    /**
     * Records the parameter's start line in paramsLineSet and reports the parameter when it spans
     * lines, so for "int\n a" the defect goes on the type's line; returns the end line for the
     * caller's ')' check.
     */
    private int saveDefectInstance(Context context, IASTParameterDeclaration param, Set<Integer> paramsLineSet) {
        int paramBeginLine = param.getFileLocation().getStartingLineNumber();
        int paramEndLine = param.getFileLocation().getEndingLineNumber();
        String paramValue = param.getDeclarator().getRawSignature();
        String paramType = param.getDeclSpecifier().getRawSignature();

        if (paramBeginLine != paramEndLine) {
            String defectMsg =
                    String.format(Locale.ROOT, "The param-type [%s] should be on the same line as the "
                            + "param-value [%s].", paramType, paramValue);
            saveDefectInstance(paramBeginLine, defectMsg, context);
        }
        paramsLineSet.add(paramBeginLine);

        return paramEndLine;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_DECL_PARENTHESIS_PARAM_TYPE;
            info.description = "The param-type should be on the same line as the param-name, "
                    + "left-parenthesis-of-the-parameter-list should always be on the same line as "
                    + "the function-name, and the right-parenthesis should always follow the last parameter.";
            fixerInfo = info;
        }

        return fixerInfo;
    }


}
