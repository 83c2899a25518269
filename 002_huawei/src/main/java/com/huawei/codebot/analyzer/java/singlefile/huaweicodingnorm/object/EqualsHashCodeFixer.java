/*
 * Reports classes and interfaces that declare equals(Object) returning boolean but no hashCode()
 * returning int. A visitor passes each TypeDeclaration, nested ones included, to checkOverride.
 * checkOverride scans only the methods declared directly in that type. When it finds equals
 * without hashCode, it saves a defect at the name of the equals method. Enums are not
 * TypeDeclarations, so they are not checked.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.object;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * 重写方法
 * 类如果重写了equals()方法，则必须重写hashCode()方法
 */

public class EqualsHashCodeFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass jc) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = jc.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                checkOverride(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkOverride(CompilationUnit compilationUnit, TypeDeclaration type) {
        MethodDeclaration[] methods = type.getMethods();
        // AtomicInteger serves as a mutable holder the lambda below can write to, since local ints
        // captured by a lambda must be effectively final.
        AtomicInteger bugLineNum = new AtomicInteger();
        AtomicInteger bugColumnNum = new AtomicInteger();
        // anyMatch stops at the first matching equals, so the recorded position belongs to that
        // method's name.
        boolean hasEquals = Stream.of(methods).anyMatch(method -> {
            if (!method.getName().getIdentifier().equals("equals")) {
                return false;
            }
            // Return and parameter types are compared as source text, so a parameter written as
            // java.lang.Object is not recognised.
            if (!method.getReturnType2().toString().equals("boolean")) {
                return false;
            }
            List parameters = method.parameters();
            if (parameters.size() != 1) {
                return false;
            }
            ASTNode parameter = (ASTNode) parameters.get(0);
            if (parameter instanceof SingleVariableDeclaration) {
                SingleVariableDeclaration p = (SingleVariableDeclaration) parameter;
                // Only a single parameter typed exactly Object counts; an overload such as
                // equals(Foo other) is ignored.
                if (p.getType().toString().equals("Object")) {
                    bugLineNum.set(compilationUnit.getLineNumber(method.getName().getStartPosition()));
                    bugColumnNum.set(compilationUnit.getColumnNumber(method.getName().getStartPosition()) + 1);
                    return true;
                }
            }
            return false;
        });
        if (!hasEquals) {
            return;
        }
        boolean hasHashCode = Stream.of(methods).anyMatch(method -> {
            if (!method.getName().getIdentifier().equals("hashCode")) {
                return false;
            }
            if (!method.getReturnType2().toString().equals("int")) {
                return false;
            }
            List parameters = method.parameters();
            // hashCode must take no parameters; an overload like hashCode(int seed) does not
            // satisfy the rule.
            if (parameters.size() != 0) {
                return false;
            }
            return true;
        });
        if (!hasHashCode) {
            // Start and end line are the same, so the defect covers the line of the equals name,
            // with the 1-based column recorded above.
            DefectInstance di = createADummyDefectInstance(bugLineNum.get(), bugLineNum.get(), bugColumnNum.get());
            saveDefectInstance(di);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.EQUALS_HASH_CODE;
            fixerInfo.description = DefectFixerType4Java.EQUALS_HASH_CODE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
