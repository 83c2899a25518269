/*
 * Flags wrapper-typed loop variables in for initializers and == comparisons between two Integer
 * variables, and offers a compareTo rewrite for the comparisons. A single WrapperClassVisitor pass
 * records for statements and == expressions, while its VariableVisitor base supplies the variable
 * beans. The checks run afterwards, so every declaration in the file has been visited when a
 * name's type is looked up. Integer comparison defects carry the expression and class in their
 * context, which generateFixCode reads back to build the replacement.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.datatype;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.VariableDeclarationExpression;

public class WrapperClassFixer extends JavaGenericDefectFixer {
  /**
   * Exact type-text names checked in for initializers; checkInfixExpression compares only Integer.
   */
  private static final Set<String> WRAPPER_CLASSES = new HashSet<>(Arrays.asList("Integer", "Float", "Double", "Long", "Short"));
  /**
   * Doubles as a marker: generateFixCode acts only on defects carrying this message.
   */
  private static final String INTEGER_COMPARISON_MSG = "Do not use == for Integer comparison";

  @Override
  public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
    CompilationUnit cu = fileModel.getCompilationUnit();
    WrapperClassVisitor visitor = new WrapperClassVisitor(cu);
    cu.accept(visitor);
    // Runs after accept so the variable list is complete before any type lookup.
    visitor.getForStatements().forEach(forStatement -> {
      checkForStatement(cu, forStatement, visitor.getVariableBeans());
    });
    visitor.getInfixExpressions().forEach(infixExpression -> {
      checkInfixExpression(fileModel, infixExpression, visitor.getVariableBeans());
    });
    return getCurrentFileDefectInstances();
  }

  /**
   * Looks at each initializer. An assignment to a plain name takes its type from the collected
   * variables, a declaration uses its written type, and anything else is skipped. Example: for
   * (Integer i = 0; ...) reports at the start of Integer i = 0.
   */
  private void checkForStatement(CompilationUnit compilationUnit, ForStatement node, List<VariableBean> variableBeans) {
    node.initializers().forEach(init -> {
      String type;
      if (init instanceof Assignment) {
        Assignment assignment = (Assignment) init;
        Expression left = assignment.getLeftHandSide();
        if (!(left instanceof SimpleName)) {
          // Returning from the lambda skips only this initializer; the others are still checked.
          return;
        }
        SimpleName simpleName = (SimpleName) left;
        type = JavaCodeUtils.getVarRawType(variableBeans, simpleName);
      } else if (init instanceof VariableDeclarationExpression) {
        VariableDeclarationExpression expression = (VariableDeclarationExpression) init;
        type = expression.getType().toString();
      } else {
        return;
      }
      if (WRAPPER_CLASSES.contains(type)) {
        int bugLineNum = compilationUnit.getLineNumber(((Expression) init).getStartPosition());
        // JDT columns are zero-based, so the one is added for a one-based column.
        int bugColumnNum = compilationUnit.getColumnNumber(((Expression) init).getStartPosition()) + 1;
        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        this.saveDefectInstance(instance);
      }
    });
  }

  /**
   * Reports only when both operands are simple names whose type is exactly Integer. Comparisons
   * with literals, calls or field accesses are not flagged.
   */
  private void checkInfixExpression(JavaClass javaClass, InfixExpression node, List<VariableBean> variableBeans) {
    Expression leftExpression = node.getLeftOperand();
    Expression rightExpression = node.getRightOperand();
    String leftType = getExprType(leftExpression, variableBeans);
    if(!leftType.equals("Integer")){
      return;
    }
    String rightType = getExprType(rightExpression, variableBeans);
    if(!rightType.equals("Integer")){
      return;
    }
    int bugLineNum = javaClass.getCompilationUnit().getLineNumber(node.getStartPosition());
    int bugColumnNum = javaClass.getCompilationUnit().getColumnNumber(node.getStartPosition()) + 1;
    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
    instance.setMessage(INTEGER_COMPARISON_MSG);
    // Stored for generateFixCode, which needs the node's source text and range.
    instance.getContext().add("expr", node);
    instance.getContext().add("javaClass", javaClass);
    this.saveDefectInstance(instance);
  }

  /**
   * Non-name operands yield an empty string, which never equals Integer.
   */
  private String getExprType(Expression expression, List<VariableBean> variableBeans) {
    if (expression instanceof SimpleName) {
      return JavaCodeUtils.getVarRawType(variableBeans, (SimpleName) expression);
    }
    return "";
  }

  @Override
  public void generateFixCode(DefectInstance defectInstance) {
    // Only defects from checkInfixExpression store expr and javaClass in their context, so the
    // message check keeps the lookups below valid.
    if(!defectInstance.getMessage().equals(INTEGER_COMPARISON_MSG)){
      return;
    }
    Context context = defectInstance.getContext();
    InfixExpression expr = (InfixExpression)context.get("expr").get(0);
    Expression leftExpr = expr.getLeftOperand();
    Expression rightExpr = expr.getRightOperand();
    JavaClass javaClass = (JavaClass)context.get("javaClass").get(0);
    InfixExpression.Operator operator = expr.getOperator();
    // Rewrites a == b as a.compareTo(b) == 0 from the operands' source text. The operator is
    // always == because the visitor keeps only EQUALS.
    StringBuilder sb = new StringBuilder();
    sb.append(JavaCodeUtils.getNodeContent(javaClass, leftExpr))
            .append(".compareTo")
            .append("(")
            .append(JavaCodeUtils.getNodeContent(javaClass, rightExpr))
            .append(") ")
            .append(operator.toString())
            .append(" 0");
    // The one-based range covers the whole infix expression, so the action replaces it in place.
    // The option is tied to the file by its URI.
    FixRange range = JavaCodeUtils.getOneBaseRangeOfNode(javaClass, expr);
    FixAction fixAction = new FixAction(range, sb.toString());
    defectInstance.addFixOption(
            new FixOption("Use compareTo()", fixAction, new File(javaClass.getFilePath()).toURI().toString()));
  }

  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4Java.WRAPPER_CLASS;
      info.description = DefectFixerType4Java.WRAPPER_CLASS.getDescription();
      fixerInfo = info;
    }
    return fixerInfo;
  }

  private static class WrapperClassVisitor extends VariableVisitor {
    private final List<ForStatement> forStatements = new ArrayList<>();
    private final List<InfixExpression> infixExpressions = new ArrayList<>();

    WrapperClassVisitor(CompilationUnit compilationUnit) {
      super(compilationUnit);
    }

    public List<ForStatement> getForStatements() {
      return forStatements;
    }

    public List<InfixExpression> getInfixExpressions() {
      return infixExpressions;
    }

    @Override
    public boolean visit(ForStatement node) {
      forStatements.add(node);
      // Delegating to super keeps whatever the base visitor does for this node.
      return super.visit(node);
    }

    @Override
    public boolean visit(InfixExpression node) {
      // Only == comparisons are kept, so != is never reported or rewritten.
      if (node.getOperator() == InfixExpression.Operator.EQUALS) {
        infixExpressions.add(node);
      }
      return super.visit(node);
    }
  }

}
