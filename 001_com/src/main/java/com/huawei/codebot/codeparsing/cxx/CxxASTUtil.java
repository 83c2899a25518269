/*
 * Static helpers over the Eclipse CDT AST used by the C/C++ checks. They walk to an enclosing
 * function or to later sibling statements, and test textually whether a variable name appears in
 * an if condition or in call arguments. Other helpers strip casts and unary operators to reach an
 * identifier and resolve declarations through the file model's line-to-function map.
 * calcLineNumOfVarDeclForSafeFuncCall picks an insertion line inside a function body, and
 * rewriteVarId renames identifiers on a copied subtree. No method keeps state of its own.
 */
package com.huawei.codebot.codeparsing.cxx;

import com.google.common.collect.Lists;
import com.huawei.codebot.codeparsing.GenericClass;
import com.huawei.codebot.codeparsing.GenericFunction;
import com.huawei.codebot.codeparsing.GenericVariableDeclaration;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclarationStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTFieldReference;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerClause;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTypeIdExpression;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTName;

public class CxxASTUtil {
  public static IASTFunctionDefinition getEnclosingFunction(IASTNode childNode) {
    // Returns null when no ancestor is a function definition, for example for a node at file
    // scope.
    while (childNode != null && !(childNode instanceof IASTFunctionDefinition))
      childNode = childNode.getParent();
    return (IASTFunctionDefinition) childNode;
  }

  /**
   * Collects every later sibling that is a statement, skipping other node kinds; the result is
   * empty when stmt is last or its index is not found. The statement must have a parent.
   */
  public static List<IASTStatement> getNextStatements(IASTStatement stmt) {
    IASTNode parentNode = stmt.getParent();
    IASTNode[] siblingNodes = parentNode.getChildren();
    List<IASTStatement> nextStmts = Lists.newArrayList();
    int relativeIndex = getRelativeIndexToParentNode(stmt);
    if (relativeIndex >= 0 && relativeIndex < siblingNodes.length - 1) {
      for (int i = relativeIndex + 1; i < siblingNodes.length; i++) {
        if (siblingNodes[i] instanceof IASTStatement)
          nextStmts.add((IASTStatement) siblingNodes[i]);
      }
      return nextStmts;
    }
    return nextStmts;
  }

  public static int getRelativeIndexToParentNode(IASTNode node) {
    IASTNode parentNode = node.getParent();
    IASTNode[] siblingNodes = parentNode.getChildren();
    for (int index = 0; index < siblingNodes.length; index++) {
      // Siblings are matched by hashCode and the first match wins; -1 means no sibling matched.
      if (siblingNodes[index].hashCode() == node.hashCode())
        return index;
    }
    return -1;
  }

  public static IASTNode getNextStatement(IASTStatement stmt) {
    IASTNode parentNode = stmt.getParent();
    IASTNode[] siblingNodes = parentNode.getChildren();
    int index = getRelativeIndexToParentNode(stmt);
    // Unlike getNextStatements, returns the very next child whatever its kind, or null at the end.
    if (index >= 0 && index < siblingNodes.length - 1)
      return siblingNodes[index + 1];
    return null;
  }

  public static boolean useVarInIfCondition(IASTStatement stmt, String varName) {
    if (!(stmt instanceof IASTIfStatement))
      return false;
    IASTIfStatement ifStmt = (IASTIfStatement) stmt;
    IASTExpression condExp = ifStmt.getConditionExpression();
    // Matches the name as a whole word in the condition's raw source; only the condition text is
    // examined, not the branches.
    if (StringUtil.containsExtactWord(condExp.getRawSignature(), varName)) {
      return true;
    }
    return false;
  }

  public static boolean useVarInArgsOfFunctionCall(IASTStatement stmt, String varName) {
    if (!(stmt instanceof IASTExpressionStatement))
      return false;
    IASTExpressionStatement expStmt = (IASTExpressionStatement) stmt;
    IASTExpression exp = expStmt.getExpression();
    // Only a call that forms the whole expression counts, so 'x = f(a)' is not seen; arguments are
    // then tested by plain substring, so varName 'n' also matches an argument 'len'.
    if (!(exp instanceof IASTFunctionCallExpression))
      return false;
    IASTFunctionCallExpression funcCall = (IASTFunctionCallExpression) exp;
    IASTInitializerClause[] args = funcCall.getArguments();
    for (IASTInitializerClause arg : args) {
      if (arg.getRawSignature().contains(varName)) {
        return true;
      }
    }
    return false;
  }

  public static String getSizeOfIdFromIASTInitializerClause(IASTInitializerClause initClause) {
    if (initClause instanceof IASTTypeIdExpression) {
      IASTTypeIdExpression typeIdExp = (IASTTypeIdExpression) initClause;
      // Operator code 0 is IASTTypeIdExpression.op_sizeof, so 'sizeof(int)' yields 'int'; other
      // type-id operators give null.
      if (typeIdExp.getOperator() == 0) {
        return typeIdExp.getTypeId().getRawSignature();
      } else {
        return null;
      }
    } else if (initClause instanceof IASTUnaryExpression) {
      IASTUnaryExpression unaryExp = (IASTUnaryExpression) initClause;
      // Unary wrappers such as sizeof on an expression, or parentheses, are peeled recursively
      // down to an identifier, so 'sizeof(buf)' yields 'buf'.
      return getSizeOfIdFromIASTInitializerClause(unaryExp.getOperand());
    } else if (initClause instanceof IASTIdExpression) {
      IASTIdExpression idExp = (IASTIdExpression) initClause;
      return idExp.getRawSignature();
    }
    return null;
  }

  public static String getVarIdFromIASTInitializerClause(IASTInitializerClause initClause) {
    // Casts and unary operators are peeled, so '(char *)&buf' yields 'buf'; field references like
    // 's.f' and any other expression give null.
    if (initClause instanceof IASTCastExpression) {
      IASTCastExpression castExp = (IASTCastExpression) initClause;
      return getVarIdFromIASTInitializerClause(castExp.getOperand());
    } else if (initClause instanceof IASTUnaryExpression) {
      IASTUnaryExpression unaryExp = (IASTUnaryExpression) initClause;
      return getVarIdFromIASTInitializerClause(unaryExp.getOperand());
    } else if (initClause instanceof IASTIdExpression) {
      return initClause.getRawSignature();
    } else if (initClause instanceof IASTFieldReference) {
      return null;
    }
    return null;
  }

  public static List<GenericVariableDeclaration> getVarDecls(CxxFileModel fileModel,
                                                             IASTFunctionDefinition enclosingFunction) {
    // Builds the file model's line-to-function map before the lookup. The function is keyed by its
    // definition's starting line, and an unmapped function gives an empty list.
    fileModel.buildLineFuncDefinitionMaps();
    List<GenericVariableDeclaration> varDecls = Lists.newArrayList();
    int funcDefStartingLineNum = enclosingFunction.getFileLocation().getStartingLineNumber();
    if (fileModel.getLineFuncDefinitionMaps().get(funcDefStartingLineNum) != null) {
      GenericFunction function = fileModel.getLineFuncDefinitionMaps().get(funcDefStartingLineNum);
      varDecls.addAll(function.getDeclaredVariables().values());
    }
    return varDecls;
  }


  public static GenericVariableDeclaration getVarDecl(CxxFileModel fileModel, int varUsedLineNum, String varId) {
    fileModel.buildLineFuncDefinitionMaps();
    // Lookup uses varUsedLineNum itself as the key, so a declaration is found only when that line
    // is a key of the map. The class argument is null, so the search covers locals and then
    // file-level variables.
    if (fileModel.getLineFuncDefinitionMaps().get(varUsedLineNum) != null) {
      CxxFunction ownerFunc = (CxxFunction) fileModel.getLineFuncDefinitionMaps().get(varUsedLineNum);
      if (ownerFunc != null) {
        return retrieveVariableDeclaration(fileModel, null, ownerFunc, varId);
      }
    }
    return null;
  }

  /**
   * Search order is the function's locals, then the fields of cppClass when one is given,
   * otherwise the file model's variables; passing a class therefore excludes file-level variables.
   * The first name match wins, and null means none.
   */
  public static GenericVariableDeclaration retrieveVariableDeclaration(CxxFileModel fileModel, GenericClass cppClass, CxxFunction cxxFunction, String ownerName) {
    //step 1: check the variable name if dec in method function
    if (cxxFunction.getDeclaredVariables().get(ownerName) != null) {
      return cxxFunction.getDeclaredVariables().get(ownerName);
    }
    // step 2: check var in the class field
    if (cppClass != null) {
      if (cppClass.getFields() != null && cppClass.getFields().size() > 0) {
        for (GenericVariableDeclaration fieldDec : cppClass.getFields()) {
          if (fieldDec.getName().equals(ownerName)) {
            return fieldDec;
          }
        }
      }
    } else {
      //CHECKSTYLE:OFF
      //step 3: check the var in file model
      if (fileModel.getVariables() != null && fileModel.getVariables().size() > 0) {
        for (GenericVariableDeclaration fileVar : fileModel.getVariables()) {
          if (fileVar.getName().equals(ownerName))
            return fileVar;
        }
      }
      //CHECKSTYLE:ON
    }
    return null;
  }


  public static int getStartLineNum(IASTNode node) {
    return node.getFileLocation().getStartingLineNumber();
  }

  /**
   * <p>
   * find the line number of the variable declaration which is used for the safe safe-function call rules. The line number is one of:
   * 1. the line right after the last of the leading variable declaration statements of the function body
   * 2. the first line of the first statement, if the body doesn't start with a variable declaration statement
   * 3. right after the function declarator, if the body has no statements or isn't a compound statement
   */
  public static int calcLineNumOfVarDeclForSafeFuncCall(IASTFunctionDefinition funcDef) {
    IASTStatement funcBody = funcDef.getBody();
    if (funcBody instanceof IASTCompoundStatement) {
      IASTCompoundStatement compoundStmt = (IASTCompoundStatement) funcBody;
      IASTStatement[] stmts = compoundStmt.getStatements();
      // find the last of the leading declaration statements
      int index;
      IASTStatement lastSimpleDeclStmt = null;
      // Stops at the first non-declaration, so declarations appearing later in the body are not
      // considered.
      for (index = 0; index < stmts.length; index++) {
        if (stmts[index] instanceof IASTDeclarationStatement)
          lastSimpleDeclStmt = stmts[index];
        else
          break;
      }

      // No leading declaration in function body, report the first statement's line
      if (lastSimpleDeclStmt == null)
        return index < stmts.length ? getStartLineNum(stmts[index])
          : funcDef.getDeclarator().getFileLocation().getEndingLineNumber() + 1;
      else
        return lastSimpleDeclStmt.getFileLocation().getEndingLineNumber() + 1;
    } else {
      return funcDef.getDeclarator().getFileLocation().getEndingLineNumber() + 1;
    }
  }

  public static IASTNode rewriteVarId(IASTNode node, final String originVarId, final String replacedVarId) {
    // Works on a copy that keeps locations, so the given node is left unchanged and the caller
    // gets the renamed tree; the copy's text is printed to standard output.
    IASTNode copyedNode = node.copy(IASTNode.CopyStyle.withLocations);
    System.out.println("Copyed: " + copyedNode.getRawSignature());
    copyedNode.accept(new ASTVisitor() {
      {
        shouldVisitExpressions = true;
      }

      @Override
      public int visit(IASTExpression expression) {
        // Every identifier expression whose name text equals originVarId gets a new CPPASTName;
        // names outside expressions, such as declarators, are not visited.
        if (expression instanceof IASTIdExpression) {
          if (((IASTIdExpression) expression).getName().getRawSignature()
            .equals(originVarId)) {
            CPPASTName newName = new CPPASTName(replacedVarId.toCharArray());
            ((IASTIdExpression) expression).setName(newName);
          }
        }
        return ASTVisitor.PROCESS_CONTINUE;
      }
    });
    return copyedNode;
  }
}
