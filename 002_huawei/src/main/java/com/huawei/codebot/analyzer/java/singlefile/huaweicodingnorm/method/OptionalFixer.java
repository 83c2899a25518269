/*
 * Reports misuse of Optional types in one compilation unit, recording one defect per finding. An
 * OptionalVisitor walks the tree once and returns four lists: variable beans, infix expressions,
 * method declarations and return statements. Each list then goes through its own check. The checks
 * cover null assigned to an Optional-typed variable, an Optional-typed name compared with null
 * through == or !=, and a return type that wraps a collection, an array or Integer/Long/Double in
 * Optional. They also cover a null literal inside a return expression. Every defect goes through
 * the inherited saveDefectInstance, and the accumulated list is returned at the end.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.Type;

public class OptionalFixer extends JavaGenericDefectFixer {
  /**
   * Plain simple names accepted as Optional types; parameterized forms such as Optional<String>
   * are caught separately by the "Optional<" prefix test in isOptionalType.
   */
  private static final List<String> OPTIONALS =
      Arrays.asList("Optional", "OptionalInt", "OptionalLong", "OptionalDouble");

  @Override
  public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass)
      throws CodeBotRuntimeException {
    CompilationUnit compilationUnit = javaClass.getCompilationUnit();

    OptionalVisitor optionalVisitor = new OptionalVisitor(compilationUnit);
    compilationUnit.accept(optionalVisitor);

    List<VariableBean> variableBeans = optionalVisitor.getVariableBeans();
    //检查赋值
    variableBeans.forEach(
        bean -> {
          // A bean is reported only when three things hold: its type string is an Optional type,
          // it carries an assigned value, and that value is itself the null literal. A null nested
          // in a larger expression, such as a conditional, is not a NullLiteral and is not
          // reported here.
          if (isOptionalType(bean.getType())
              && bean.isAssignValue()
              && bean.getValue() instanceof NullLiteral) {
            int bugLineNum = bean.getLineNum();
            int bugColumnNum = bean.getColumnNum();
            DefectInstance instance =
                createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            instance.setMessage("Do not assign 'null' to Optional object");
            saveDefectInstance(instance);
          }
        });

    //检查比较操作
    optionalVisitor
        .getInfixExpressions()
        .forEach(node -> checkComparison(compilationUnit, node, variableBeans));

    //检查方法声明
    optionalVisitor.getMethodDeclarations().forEach(node -> checkReturn(compilationUnit, node));

    // A bare "return;" gives a null expression, which the Expression overload of checkReturn
    // ignores.
    optionalVisitor
        .getReturnStatements()
        .forEach(node -> checkReturn(compilationUnit, node.getExpression()));

    return getCurrentFileDefectInstances();
  }

  /**
   * Climbs parent links until it reaches a method or a type declaration, whichever comes first.
   * For example, a null in a field initializer reaches the TypeDeclaration first and yields null,
   * so no enclosing method is reported.
   */
  private MethodDeclaration getEnclosingMethod(Expression expr) {
    ASTNode current = expr;
    while (!(current instanceof MethodDeclaration || current instanceof AbstractTypeDeclaration)) {
      current = current.getParent();
    }
    return current instanceof MethodDeclaration ? (MethodDeclaration) current : null;
  }

  private void checkReturn(CompilationUnit compilationUnit, Expression expression) {
    if (expression == null) {
      return;
    }
    MethodDeclaration enclosingMethod = getEnclosingMethod(expression);
    if (enclosingMethod == null) {
      return;
    }
    // Methods whose modifiers carry a Nullable or Override annotation are exempt from the
    // null-return check.
    if (JavaCommentUtil.hasAnnotation(enclosingMethod.modifiers(), "Nullable")) {
      return;
    }
    if (JavaCommentUtil.hasAnnotation(enclosingMethod.modifiers(), "Override")) {
      return;
    }

    // AtomicBoolean holders let the lambdas below set flags, since lambdas may only capture
    // effectively final locals.
    AtomicBoolean isOverride = new AtomicBoolean(false);
    AtomicBoolean isInLambda = new AtomicBoolean(false);

    //判断return所在的方法是否是override方法
    JavaCodeUtils.findParentByType(
            expression,
            MethodDeclaration.class
        )
        .ifPresent(methodDeclaration -> {
          // Methods the helper judges to be overrides are also exempt, even without an Override
          // annotation.
          if (JavaCommentUtil.isOverrided(methodDeclaration)) {
            isOverride.set(true);
          }
          //判断return是否是在lambda表达式里面
          JavaCodeUtils.findParentByType(expression, LambdaExpression.class).ifPresent(
              lambdaExpression -> {
                // When a lambda between the return and the method lies within that method, the
                // return belongs to the lambda. The override flag is cleared and the lambda flag
                // set; either flag ends the check.
                if (JavaCodeUtils.isInScope(lambdaExpression, methodDeclaration)) {
                  isOverride.set(false);
                  isInLambda.set(true);
                }
              });
        });
    if (isOverride.get() || isInLambda.get()) {
      return;
    }
    // Each null literal the helper extracts from the return expression becomes its own defect,
    // placed at that literal.
    JavaCodeUtils.getNullFromExpression(expression)
        .forEach(
            nullLiteral -> {
              int bugLineNum = compilationUnit.getLineNumber(nullLiteral.getStartPosition());
              // JDT columns are zero-based, so one is added to give a one-based column.
              int bugColumnNum = compilationUnit.getColumnNumber(nullLiteral.getStartPosition()) + 1;
              DefectInstance instance =
                  createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
              instance.setMessage("Do not return 'null' in return statement");
              saveDefectInstance(instance);
            });
  }

  /**
   * Checks a declared return type in a fixed order: Optional collection, then Optional array, then
   * boxed Integer/Long/Double. The first match reports and returns, so a method gets at most one
   * defect here. Constructors have no return type (getReturnType2 is null) and are skipped, as are
   * overridden methods.
   */
  private void checkReturn(CompilationUnit compilationUnit, MethodDeclaration node) {
    Type returnType = node.getReturnType2();

    if (returnType == null || JavaCommentUtil.isOverrided(node)) {
      return;
    }

    // For each collection name C the pattern accepts "Optional<C>" or "Optional<C<...>>" as the
    // whole printed type string. Pattern.matches needs the entire string to fit, so a qualified
    // name does not match.
    boolean isOptionalCollection =
        Constant.COLLECTIONS.stream()
            .anyMatch(
                collection ->
                    Pattern.matches("Optional<" + collection + "(<.+>)?>", returnType.toString()));
    if (isOptionalCollection) {
      int bugLineNum = compilationUnit.getLineNumber(returnType.getStartPosition());
      int bugColumnNum = compilationUnit.getColumnNumber(returnType.getStartPosition()) + 1;
      DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
      instance.setMessage("Do not return Optional collection in methods");
      saveDefectInstance(instance);
      return;
    }

    // Matches Optional of a letters-only element type with one or more [] pairs, e.g.
    // Optional<String[]> or Optional<int[][]>. Element types with digits, dots or type arguments
    // do not match.
    boolean isOptionalArray =
        Pattern.matches("Optional<[a-zA-Z]+(\\[])+>", returnType.toString());
    if (isOptionalArray) {
      int bugLineNum = compilationUnit.getLineNumber(returnType.getStartPosition());
      int bugColumnNum = compilationUnit.getColumnNumber(returnType.getStartPosition()) + 1;
      DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
      instance.setMessage("Do not return Optional array in methods");
      saveDefectInstance(instance);
      return;
    }

    String message;
    // Exact string comparison; only these three boxed forms map to
    // OptionalInt/OptionalLong/OptionalDouble, and any other type leaves without a defect.
    switch (returnType.toString()) {
      case "Optional<Integer>":
        message = "It should use 'OptionalInt' instead of 'Optional<Integer>'";
        break;
      case "Optional<Long>":
        message = "It should use 'OptionalLong' instead of 'Optional<Long>'";
        break;
      case "Optional<Double>":
        message = "It should use 'OptionalDouble' instead of 'Optional<Double>'";
        break;
      default:
        return;
    }
    int bugLineNum = compilationUnit.getLineNumber(returnType.getStartPosition());
    int bugColumnNum = compilationUnit.getColumnNumber(returnType.getStartPosition()) + 1;
    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
    instance.setMessage(message);
    saveDefectInstance(instance);
  }


  /**
   * Reports an == or != comparison when at least one operand is the null literal and at least one
   * operand is a simple name whose type, looked up in variableBeans, is an Optional type. Example:
   * "opt != null" with opt declared as Optional<String> is reported at the start of the whole
   * expression.
   */
  private void checkComparison(
      CompilationUnit compilationUnit,
      InfixExpression node,
      List<VariableBean> variableBeans) {
    if (!node.getOperator().equals(InfixExpression.Operator.EQUALS)
        && !node.getOperator().equals(InfixExpression.Operator.NOT_EQUALS)) {
      return;
    }
    List<Expression> expressions = Arrays.asList(node.getLeftOperand(), node.getRightOperand());
    //判断是否有NullLiteral
    boolean hasNullLiteral =
        expressions.stream().anyMatch(expression -> expression instanceof NullLiteral);
    if (!hasNullLiteral) {
      return;
    }
    //判断比较操作是否有Optional类型的变量
    boolean hasOptional =
        expressions.stream()
            .anyMatch(
                expression -> {
                  if (expression instanceof SimpleName) {
                    return isOptionalType(
                        JavaCodeUtils.getVarType(variableBeans, (SimpleName) expression));
                  }
                  return false;
                });
    if (!hasOptional) {
      return;
    }
    int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
    int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
    DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
    instance.setMessage("Do not compare Optional object with 'null'");
    saveDefectInstance(instance);
  }

  /**
   * Example: "OptionalLong" is found in the list and "Optional<Integer>" passes the prefix test,
   * while "java.util.Optional<Integer>" passes neither.
   */
  private boolean isOptionalType(String type) {
    return OPTIONALS.contains(type) || type.startsWith("Optional<");
  }

  @Override
  public FixerInfo getFixerInfo() {
    // Builds the FixerInfo once and caches it in the inherited field; the local variable shadows
    // that field only while it is filled in.
    if (fixerInfo == null) {
      FixerInfo fixerInfo = new FixerInfo();
      fixerInfo.type = DefectFixerType4Java.OPTIONAL;
      fixerInfo.description = DefectFixerType4Java.OPTIONAL.getDescription();
      this.fixerInfo = fixerInfo;
    }
    return this.fixerInfo;
  }
}
