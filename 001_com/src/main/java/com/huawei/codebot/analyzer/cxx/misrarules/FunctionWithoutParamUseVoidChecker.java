/*
 * Reports functions whose parameter list is empty, as in int A(), so that they can be written
 * A(void). A recursive walk stops at the first function definition, simple declaration or problem
 * declaration on each path and checks that node's second child. When that child is a function
 * declarator with no parameters, a defect is saved at the line where the function's name ends.
 * Because recursion stops at these nodes, declarations inside a function body are never visited.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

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

/**
 * Function(empty parameter lists should use void)
 * Example int A();
 * Suggest int A(void);
 */
public class FunctionWithoutParamUseVoidChecker extends CxxGenericDefectFixer {
  
  private static final Logger logger = LoggerFactory.getLogger(FunctionWithoutParamUseVoidChecker.class);
  
  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
    
    IASTNode node = fileModel.getAstTranlationUnit();
    checkNode(node);
    return getCurrentFileDefectInstances();
  }
  
  private void checkNode(IASTNode parent) {
    if (!(parent instanceof IASTFunctionDefinition) &&
      !(parent instanceof IASTSimpleDeclaration) &&
      !(parent instanceof IASTProblemDeclaration)) {
      
      IASTNode[] nodes = parent.getChildren();
      
      for (IASTNode node : nodes) {
        checkNode(node);
      }
      
    } else {
      // Fewer than two children means no declarator follows the specifier, as in struct S;, so the
      // node is skipped.
      IASTNode[] childs = parent.getChildren();
      if (childs == null || childs.length < 2) {
        return;
      }
      
      if (!(childs[1] instanceof IASTStandardFunctionDeclarator)) {
        return;
      }
      
      IASTParameterDeclaration[] params
        = ((IASTStandardFunctionDeclarator)childs[1]).getParameters();
      // A list written as (void) is parsed as one parameter, so only an empty pair of parentheses
      // reaches this branch.
      if (params.length == 0) {
        int functionNameEndLine;

        IASTFunctionDeclarator functionDeclarator = (IASTFunctionDeclarator) childs[1];
        IASTNode fistChileOfFuncDeclarator = functionDeclarator.getChildren()[0];

        // a leading pointer or reference operator comes before the function name, so use the next child
        if (fistChileOfFuncDeclarator instanceof CPPASTPointer
              || fistChileOfFuncDeclarator instanceof CPPASTReferenceOperator){
          // Example: with int * on one line and A() on the next, the pointer is the first child
          // and the name is on the following line, so the defect goes to the name's line.
          functionNameEndLine = functionDeclarator.getChildren()[1].getFileLocation().getEndingLineNumber();
        } else {
          functionNameEndLine = functionDeclarator.getChildren()[0].getFileLocation().getEndingLineNumber();
        }

        String defectMsg = "Functions with no parameters shall be declared and " +
                "defined with the parameter list void.";
        saveDefectInstance(functionNameEndLine, defectMsg);
      }
    }
  }
  
  @Override
  public FixerInfo getFixerInfo() {
    // Built on the first call and then cached in the inherited fixerInfo field.
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.MISRA_FUNCTION_WITHOUT_PARAM_USE_VOID;
      info.description = "Functions with no parameters shall be declared and " +
        "defined with the parameter list void.";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
