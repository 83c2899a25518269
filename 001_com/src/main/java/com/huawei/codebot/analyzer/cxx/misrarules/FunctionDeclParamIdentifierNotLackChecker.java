/*
 * Reports unnamed parameters in function declarations, as in int A(int, int). A recursive walk
 * goes down the tree until it meets a simple or problem declaration and then looks at that
 * declaration's first declarator. If that declarator is a function declarator, each parameter
 * without an identifier is saved as a defect at the parameter's starting line. Recursion stops at
 * a matched declaration, and function definitions are not matched, so the parameter lists of
 * definitions themselves are not checked.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblemDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTSimpleDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function(parameter list without identifier)
 * Example： int A(int, int);
 * Suggest：int A(int a, int b);
 */
public class FunctionDeclParamIdentifierNotLackChecker extends CxxGenericDefectFixer {
  
  private static final Logger logger = LoggerFactory.getLogger(FunctionDeclParamIdentifierNotLackChecker.class);
  
  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
    
    IASTNode node = fileModel.getAstTranlationUnit();
    checkNode(node);
    return getCurrentFileDefectInstances();
  }
  
  private void checkNode(IASTNode parent) {
    // A declaration with fewer than two children, such as struct S;, has no declarator to check;
    // when a declaration has several declarators, only the first one, childs[1], is examined.
    if (!(parent instanceof IASTSimpleDeclaration) &&
      !(parent instanceof IASTProblemDeclaration)) {
      
      IASTNode[] nodes = parent.getChildren();
      
      for (IASTNode node : nodes) {
        checkNode(node);
      }
      
    } else {
      IASTNode[] childs = parent.getChildren();
      if (childs == null || childs.length < 2) {
        return;
      }
      
      if (!(childs[1] instanceof IASTStandardFunctionDeclarator)) {
        return;
      }
      
      IASTParameterDeclaration[] params
        = ((IASTStandardFunctionDeclarator)childs[1]).getParameters();
      for (int i = 0; i < params.length; i++) {
        
        IASTParameterDeclaration param = params[i];
        
        int paramBeginLine = param.getFileLocation().getStartingLineNumber();
        
        // The void case needs both conditions: the specifier text must be void and the declarator
        // text must be empty. So the lone void of an empty list is skipped, while a void *
        // parameter is still checked.
        String paramType  = param.getDeclSpecifier().getRawSignature();
        String paramSignature  = param.getDeclarator().getRawSignature();
        IASTDeclarator paramDeclarator = param.getDeclarator();
        // Goes into nested declarators while the name is empty, so for a parameter written int
        // (*fp)(int) the name fp is found inside the parentheses; if the innermost name is also
        // empty, the parameter counts as unnamed.
        while (StringUtil.isEmpty(paramDeclarator.getName().toString())
          && paramDeclarator.getNestedDeclarator() != null) {
          paramDeclarator = paramDeclarator.getNestedDeclarator();
        }
        String paramName = paramDeclarator.getName().toString();
        
        //Example void A(void)
        if (paramType.equals("void") && StringUtil.isEmpty(paramSignature)) {
          continue;
        }
        
        if (StringUtil.isEmpty(paramName)) {
          String defectMsg = "Identifiers shall be given for all of the parameters " +
            "in a function prototype declaration.";
          saveDefectInstance(paramBeginLine, defectMsg);
        }
      }
    }
  }
  
  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.MISRA_FUNCTION_DECL_PARAM_IDENTIFIER;
      info.description = "Identifiers shall be given for all of the parameters " +
        "in a function prototype declaration.";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
