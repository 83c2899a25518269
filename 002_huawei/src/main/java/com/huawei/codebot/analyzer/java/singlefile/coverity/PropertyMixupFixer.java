/*
 * Reports getters and setters that read or write a field of their own class whose name does not
 * contain the rest of the method name, such as getWidth returning height. The outer visitor
 * reaches every type declaration in the file, nested ones included. checkTypeDeclaration collects
 * that type's field names and inspects only its own methods. A method is checked only when its
 * body is a single return or a single assignment statement. The field name is taken from that
 * statement and compared by isNotMatched.
 */
package com.huawei.codebot.analyzer.java.singlefile.coverity;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class PropertyMixupFixer extends JavaGenericDefectFixer {
    /**
     * Methods with these names are skipped even though they start with get or set.
     */
    private static final List<String> IGNORED_METHOD_NAMES = Arrays.asList("getInstance", "setUp");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                checkTypeDeclaration(node, compilationUnit);
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    private void checkTypeDeclaration(TypeDeclaration node, CompilationUnit compilationUnit) {
        // Only fields declared directly in this type are included, not inherited fields or those
        // of an enclosing class, so accessing those is never reported.
        List<String> fieldNames = getFieldNames(node);
        node.accept(new ASTVisitor() {
            // The visitor's first visit is node itself, so true is returned only for it.
            @Override
            public boolean visit(TypeDeclaration type) {
                // nested member types are checked by the outer visitor
                return type == node;
            }

            @Override
            public boolean visit(MethodDeclaration node) {
                String methodName = node.getName().getIdentifier();
                if (IGNORED_METHOD_NAMES.contains(methodName)) {
                    return false;
                }

                // The prefix test is case-sensitive and needs no capital after the prefix, so a
                // method named settle or getaway is checked too.
                if (methodName.startsWith("get")) {
                    checkGetMethod(node, fieldNames, compilationUnit);
                } else if (methodName.startsWith("set")) {
                    checkSetMethod(node, fieldNames, compilationUnit);
                }

                // no need to visit nested type
                return false;
            }
        });
    }

    private List<String> getFieldNames(TypeDeclaration node) {
        FieldDeclaration[] fieldDeclarations = node.getFields();
        List<String> fieldNames = new ArrayList<>();
        // A declaration like int a, b; contributes both a and b.
        Arrays.stream(fieldDeclarations).forEach(fieldDeclaration -> fieldDeclaration.fragments().stream().filter(obj -> obj instanceof VariableDeclarationFragment).forEach(obj -> {
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) obj;
            fieldNames.add(fragment.getName().getIdentifier());
        }));
        return fieldNames;
    }

    private void checkGetMethod(MethodDeclaration node, List<String> fieldNames, CompilationUnit compilationUnit) {
        // Abstract and interface methods have no body.
        if (node.getBody() == null) {
            return;
        }
        List statements = node.getBody().statements();
        if (statements.size() != 1) {
            return;
        }
        if (!(statements.get(0) instanceof ReturnStatement)) {
            return;
        }

        ReturnStatement statement = (ReturnStatement) statements.get(0);
        String methodName = node.getName().getIdentifier();
        // A return with no expression yields null and is skipped. An expression that is neither
        // this.x nor a plain name, such as x + 1, yields its text, which matches no field name.
        String fieldName = getFieldName(statement.getExpression());
        if (fieldName == null || !isNotMatched(methodName, fieldName, fieldNames)) {
            return;
        }
        int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
        addNewDefectInstance("Getting", fieldName, methodName, bugLineNum);
    }

    private void checkSetMethod(MethodDeclaration node, List<String> fieldNames, CompilationUnit compilationUnit) {
        if (node.getBody() == null) {
            return;
        }
        List statements = node.getBody().statements();
        if (statements.size() != 1) {
            return;
        }
        if (!(statements.get(0) instanceof ExpressionStatement)) {
            return;
        }
        ExpressionStatement expressionStatement = (ExpressionStatement) statements.get(0);
        if (!(expressionStatement.getExpression() instanceof Assignment)) {
            return;
        }
        Assignment assignment = (Assignment) expressionStatement.getExpression();
        String methodName = node.getName().getIdentifier();
        // The left side may be this.x or x; compound assignments such as x += 1 are Assignment
        // nodes too and are checked the same way.
        String fieldName = getFieldName(assignment.getLeftHandSide());
        if (fieldName == null || !isNotMatched(methodName, fieldName, fieldNames)) {
            return;
        }
        int bugLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
        addNewDefectInstance("Setting", fieldName, methodName, bugLineNum);
    }

    private String getFieldName(Expression expression) {
        String fieldName = null;
        if (expression instanceof FieldAccess) {
            fieldName = ((FieldAccess) expression).getName().getIdentifier();
        } else if (expression != null) {
            fieldName = expression.toString();
        }
        return fieldName;
    }

    /**
     * Returns true only when fieldName is a field of the type and, ignoring case, does not contain
     * the method name minus its first three characters. getWidth returning height compares
     * "height" with "width", so it is reported. getName returning userName gives "username", which
     * contains "name", so it is not. A method named exactly get or set leaves an empty suffix,
     * which every name contains.
     */
    private boolean isNotMatched(String methodName, String fieldName, List<String> fieldNames) {
        if (!fieldNames.contains(fieldName)) {
            return false;
        }
        String methodNameWithoutGetOrSet = methodName.substring(3);
        // Locale.ROOT keeps lowercasing independent of the default locale, where rules such as the
        // Turkish dotless i could change the result.
        return !fieldName.toLowerCase(Locale.ROOT).contains(methodNameWithoutGetOrSet.toLowerCase(Locale.ROOT));
    }

    private void addNewDefectInstance(String getOrSet, String fieldName, String methodName, int bugLineNum) {
        // Example message: Getting 'height' in a method named 'getWidth' is suspicious.
        String message = getOrSet + " '" + fieldName + "' in a method named '" + methodName + "' is suspicious";
        DefectInstance instance = this.createADummyDefectInstance(bugLineNum, bugLineNum);
        instance.setMessage(message);
        saveDefectInstance(instance);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.PROPERTY_MIXUP;
            fixerInfo.description = DefectFixerType4Java.PROPERTY_MIXUP.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
