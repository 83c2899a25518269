/*
 * Reports calls to overridable methods of the same class made inside the constructor of a
 * non-final class. A VariableVisitor first scans the whole compilation unit to record declared
 * variables and their types. A second pass finds constructors, and checkConstructor visits each
 * call that has no receiver or has this as receiver. hasDefect matches the call against the
 * declaring type's own non-private, non-static, non-final methods by name, argument count and
 * argument types. It types simple-name arguments from the recorded variables.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.object;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.bean.VariableBean;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.visitor.VariableVisitor;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.ThisExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * 构造函数中调用可重写的方法
 */

public class ConstructorInvokesOverridableFixer extends JavaGenericDefectFixer {
    /**
     * Parameter type names that a numeric literal argument is allowed to match.
     */
    private static final List<String> NUMERAL_TYPES = Arrays.asList(
            "int", "Integer",
            "long", "Long",
            "float", "Float",
            "double", "Double",
            "byte", "Byte",
            "short", "Short");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass jc) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = jc.getCompilationUnit();
        VariableVisitor visitor = new VariableVisitor(compilationUnit);
        // This pass must run before the constructor checks, because hasDefect looks up argument
        // types in the beans it collects.
        compilationUnit.accept(visitor);
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                if (node.isConstructor()) {
                    checkConstructor(compilationUnit, node, visitor);
                }
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkConstructor(CompilationUnit compilationUnit, MethodDeclaration constructor, VariableVisitor visitor) {
        // Constructors whose parent is not a TypeDeclaration, such as those of enums, are skipped.
        if (!(constructor.getParent() instanceof TypeDeclaration)) {
            return;
        }
        TypeDeclaration type = (TypeDeclaration) constructor.getParent();
        // A final class cannot be subclassed, so none of its methods can be overridden.
        if (JavaCodeUtils.hasModifier(type.modifiers(), "final")) {
            return;
        }
        // The visitor covers the whole constructor body, including calls nested in lambdas or
        // anonymous classes written there, and matches them against the enclosing type's methods.
        constructor.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodInvocation node) {
                Expression expression = node.getExpression();
                if (expression == null || expression instanceof ThisExpression) {
                    if (hasDefect(node, Stream.of(type.getMethods()).collect(Collectors.toList()), visitor)) {
                        int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                        // JDT columns start at 0, so 1 is added to report a 1-based column; start
                        // and end line are both the call's first line.
                        int bugColumnNum = compilationUnit.getColumnNumber(node.getStartPosition()) + 1;
                        DefectInstance di = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                        saveDefectInstance(di);
                    }
                }
                return super.visit(node);
            }
        });
    }

    private boolean hasDefect(MethodInvocation invocation, List<MethodDeclaration> methods, VariableVisitor visitor) {
        List<VariableBean> beans = visitor.getVariableBeans();
        // A call is a defect when at least one declared method passes every filter below; methods
        // inherited from supertypes are not in the list.
        List<MethodDeclaration> matchMethods = methods.stream()
                .filter(method -> !JavaCodeUtils.isPrivate(method.modifiers()))
                .filter(method -> !JavaCodeUtils.isStatic(method.modifiers()))
                .filter(method -> !JavaCodeUtils.isFinal(method.modifiers()))
                .filter(method -> method.getName().getIdentifier().equals(invocation.getName().getIdentifier()))
                .filter(method -> method.parameters().size() == invocation.arguments().size())
                .filter(method -> {
                    int size = invocation.arguments().size();
                    for (int i = 0; i < size; i++) {
                        SingleVariableDeclaration param = ((SingleVariableDeclaration) method.parameters().get(i));
                        // The parameter type passes through JavaCodeUtils.getRawType, and argument
                        // types must then equal it as text.
                        String type1 = JavaCodeUtils.getRawType(param.getType().toString());
                        Expression arg = (Expression) invocation.arguments().get(i);
                        if (arg instanceof SimpleName) {
                            SimpleName simpleName = (SimpleName) arg;
                            // Simple names are typed from the recorded variable beans. For
                            // init(count), with count declared as int and a method void init(int
                            // n), both sides are int, so this argument fits.
                            String type2 = JavaCodeUtils.getVarType(beans, simpleName);
                            if (!type2.equals(type1)) {
                                return false;
                            }
                        } else if (arg instanceof NumberLiteral) {
                            // A literal such as 5 fits any listed numeric type without a check of
                            // its exact kind, so 5 also fits a double parameter.
                            if (!NUMERAL_TYPES.contains(type1)) {
                                return false;
                            }
                        } else {
                            // Any other argument kind, such as a method call or a string literal,
                            // fits only a String parameter, and only when JavaCodeUtils.isString
                            // accepts the expression.
                            if (!type1.equals("String")) {
                                return false;
                            }
                            if (!JavaCodeUtils.isString(arg, beans)) {
                                return false;
                            }
                        }
                    }
                    return true;
                }).collect(Collectors.toList());
        return !matchMethods.isEmpty();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.CONSTRUCTOR_INVOKES_OVERRIDABLE;
            fixerInfo.description = DefectFixerType4Java.CONSTRUCTOR_INVOKES_OVERRIDABLE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
