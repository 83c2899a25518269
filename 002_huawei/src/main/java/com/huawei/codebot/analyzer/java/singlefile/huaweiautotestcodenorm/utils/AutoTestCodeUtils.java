/*
 * Static, stateless helpers over JDT AST nodes for test-automation rules. They find the superclass
 * of a file's first type and decide from its source text whether the file is a test case. They
 * also join the string literals of a + expression around a node, read the simple-name receiver of
 * an enclosing call, and match a receiver name against an assert keyword. When a node does not
 * have the expected shape, they return "", null or false instead of throwing.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweiautotestcodenorm.utils;

import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.StringLiteral;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * 自动化测试代码工具
 *
 */
public class AutoTestCodeUtils {
    /**
     * 获取第一个类声明的父类类型
     *
     * @param compilationUnit compilationUnit
     * @return Type 父类类型
     */
    public static Type getClassDeclaration(CompilationUnit compilationUnit) {
        // types() holds the top-level type declarations in source order, and only the first is
        // examined.
        List<?> typeList = compilationUnit.types();
        if (typeList.size() >= 1) {
            try {
                // An enum or annotation declared first is not a TypeDeclaration, so the cast fails
                // and null is returned.
                TypeDeclaration typeDeclaration = (TypeDeclaration) typeList.get(0);
                // This is null when there is no extends clause.
                return typeDeclaration.getSuperclassType();
            } catch (Exception exception) {
                return null;
            }
        }
        return null;
    }

    public static boolean isTestCase(CompilationUnit compilationUnit, List<String> baseScriptMethods) {
        Type superClass = getClassDeclaration(compilationUnit);
        // toString gives the type's source text, so a qualified or parameterized superclass such
        // as pkg.Base or Base<T> does not match a plain entry "Base".
        return superClass != null && baseScriptMethods.contains(superClass.toString());
    }

    public static String connectOperateString(ASTNode node) {
        StringBuilder fullString = new StringBuilder();
        // Only a node that is a direct child of an infix expression is handled.
        if (!(node.getParent() instanceof InfixExpression)) {
            return fullString.toString();
        }
        InfixExpression infixExpression = (InfixExpression) node.getParent();
        List extendOperates = infixExpression.extendedOperands();
        // Operators other than + give an empty string.
        if (infixExpression.getOperator().equals(InfixExpression.Operator.PLUS)) {
            if (infixExpression.getLeftOperand() instanceof StringLiteral) {
                StringLiteral stringLiteral = (StringLiteral) infixExpression.getLeftOperand();
                // getEscapedValue keeps the surrounding quotes, which are stripped at the end.
                fullString.append(stringLiteral.getEscapedValue());
            }
            if (infixExpression.getRightOperand() instanceof StringLiteral) {
                StringLiteral stringLiteral = (StringLiteral) infixExpression.getRightOperand();
                fullString.append(stringLiteral.getEscapedValue());
            }
            for (Object operator : extendOperates) {
                if (operator instanceof StringLiteral) {
                    fullString.append(((StringLiteral) operator).getEscapedValue());
                }
            }
        }
        // For example, "ab" + x + "cd" collects "ab" and "cd" and returns abcd, while the
        // non-literal x is skipped. Quotes escaped inside a literal are removed too, and their
        // backslash stays.
        return fullString.toString().replace("\"", "");
    }

    /**
     * 获取前缀
     *
     * @param node node
     * @return String 类名
     */
    public static String getSimpleName(ASTNode node) {
        // Any child of a call works, so for list.add(x) both x and the name add yield "list". A
        // qualified receiver such as a.list gives "".
        if (node.getParent() instanceof MethodInvocation) {
            MethodInvocation methodInvocation = (MethodInvocation) node.getParent();
            Expression methodExpression = methodInvocation.getExpression();
            if (methodExpression instanceof SimpleName) {
                return ((SimpleName) methodExpression).getIdentifier();
            }
        }
        return "";
    }

    public static boolean isAssertStatus(Expression methodExpression, String assertLocal) {
        if (methodExpression instanceof SimpleName) {
            SimpleName simpleName = (SimpleName) methodExpression;
            String assertName = simpleName.getIdentifier();
            // Locale.US keeps lowercasing independent of the default locale. Only the receiver
            // name is lowercased, while assertLocal is used exactly as given.
            String lowerName = assertName.toLowerCase(Locale.US);
            // For example, softAssert becomes softassert, which ends with "assert", so the result
            // is true.
            return lowerName.endsWith(assertLocal);
        }
        return false;
    }
}
