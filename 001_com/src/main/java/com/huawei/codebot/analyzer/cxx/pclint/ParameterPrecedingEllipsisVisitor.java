/*
 * Reports function definitions whose last named parameter before the ellipsis is of plain type
 * char, short or float. Each declaration is visited, and only definitions whose declarator text
 * contains ... are examined. The declarator's last child is taken as the parameter. Its type text
 * must equal one of the three names exactly, and a pointer parameter is excluded.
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
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;

public class ParameterPrecedingEllipsisVisitor extends CxxGenericDefectFixer {

    private static final String SYMBOL_ELLIPSIS = "...";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration declaration) {
                visitDeclaration(declaration);
                return PROCESS_CONTINUE;
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void visitDeclaration(IASTDeclaration declaration) {
        // Prototypes are not function definitions, so only definitions are checked.
        if(!(declaration instanceof IASTFunctionDefinition)) { return; }
        IASTDeclarator declarator = ((IASTFunctionDefinition)declaration).getDeclarator();
        // A cheap text filter runs first, so declarators without an ellipsis are skipped before
        // their children are read.
        if(!declarator.getRawSignature().contains(SYMBOL_ELLIPSIS)) { return; }

        IASTNode[] parameters = declarator.getChildren();
        // At least the function name plus one parameter are needed as children.
        if(parameters.length < 2) { return; }

        //获取符号...的前一个参数
        IASTNode lastParameter = parameters[parameters.length-1];
        if(!(lastParameter instanceof IASTParameterDeclaration)) { return; }

        //验证如void logFunctor2(char* staticStr, ...) 参数为short、char、float且不是指针类型
        if(lastParameter.getRawSignature().contains("*")) { return; }
        IASTDeclSpecifier declSpecifier = ((IASTParameterDeclaration) lastParameter).getDeclSpecifier();
        // The type text is matched exactly after trimming: void f(float x, ...) is reported at the
        // definition's starting line, while unsigned char or const float are not.
        String type = declSpecifier.getRawSignature().trim();
        if("short".equals(type) || "float".equals(type) || "char".equals(type)){
            saveDefectInstance(declaration.getFileLocation().getStartingLineNumber(), getFixerInfo().getDescription());
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            final FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_PARAMETER_PRECEDING_ELLIPSIS;
            // The info is built once and cached in the inherited field.
            info.description = "parameter preceding ellipsis cannot be char, short or float.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
