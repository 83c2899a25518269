/*
 * Reports a constructor whose field assignments are all repeated by another constructor of the
 * same class, and names the constructor it could reuse. For each non-interface class, check builds
 * two lookups per constructor that has a body: a count of parameter types from groupByParam, and
 * the this.field targets from getFieldAccess. It then compares every such constructor with every
 * other one through these maps. It records at most one defect per constructor, pointing at the
 * matching constructor with the most parameters.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.object;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ConstructorInvocation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperConstructorInvocation;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class ReuseConstructorFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration type) {
                // Interfaces are skipped. Member and local classes are reached by the descending
                // visit and checked separately, each with only its own methods.
                if (!type.isInterface()) {
                    check(compilationUnit, Arrays.asList(type.getMethods()));
                }
                return super.visit(type);
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void check(CompilationUnit compilationUnit, List<MethodDeclaration> methods) {
        // Constructors without a body are excluded, so every later getBody call is non-null.
        List<MethodDeclaration> constructors = methods.stream()
                .filter(method -> method.isConstructor() && method.getBody() != null).collect(Collectors.toList());

        Map<MethodDeclaration, Map<String, Long>> groupByParamMap = new HashMap<>();
        Map<MethodDeclaration, List<FieldAccess>> fieldAccessMap = new HashMap<>();
        constructors.forEach(method -> {
            groupByParamMap.put(method, groupByParam(method));
            fieldAccessMap.put(method, getFieldAccess(method));
        });

        constructors.forEach(method -> {
            // Only top-level statements are looked at. An empty field list means the body held
            // something other than this.field assignments, or nothing at all.
            boolean hasReuse = method.getBody().statements().stream()
                    .anyMatch(obj -> obj instanceof ConstructorInvocation || obj instanceof SuperConstructorInvocation);
            if (hasReuse || fieldAccessMap.get(method).isEmpty()) {
                return;
            }

            // Among all matching targets, the one with the most parameters wins, and on a tie max
            // keeps the earlier one in declaration order. For A(int a){this.a = a;} and A(int a,
            // String b){this.a = a; this.b = b;}, the first is reported against the second. The
            // reverse is not reported, since String is missing from the first.
            constructors.stream().filter(tar -> {
                if (tar.equals(method) || fieldAccessMap.get(tar).isEmpty()) {
                    return false;
                }

                // Parameter types must form a sub-multiset of the target's. For (int, int) against
                // (int, String), this key test passes, but the count check below fails because 2 >
                // 1.
                if (!groupByParamMap.get(tar).keySet().containsAll(groupByParamMap.get(method).keySet())) {
                    return false;
                }
                for (Map.Entry<String, Long> entry : groupByParamMap.get(method).entrySet()) {
                    String key = entry.getKey();
                    // get cannot return null here, since the containsAll test above already
                    // passed.
                    if (entry.getValue() > groupByParamMap.get(tar).get(key)) {
                        return false;
                    }
                }

                // Field targets are compared by source text, so this.a only matches this.a. The
                // target may assign more fields than this constructor.
                return fieldAccessMap.get(method).stream().allMatch(fa1 -> fieldAccessMap.get(tar).stream()
                        .anyMatch(fa2 -> fa1.toString().equals(fa2.toString())));
            }).max(Comparator.comparingInt(tar -> tar.parameters().size())).ifPresent(mostParamMethod -> {
                // The defect sits on the name of the constructor that could delegate, at a
                // one-based column.
                int bugLineNum = compilationUnit.getLineNumber(method.getName().getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(method.getName().getStartPosition()) + 1;

                DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                // Both line numbers in the message come from the declarations' start positions,
                // not their names.
                defectInstance.setMessage("Constructor on line "
                        + compilationUnit.getLineNumber(mostParamMethod.getStartPosition())
                        + " can be reused in constructor on line "
                        + compilationUnit.getLineNumber(method.getStartPosition()));

                saveDefectInstance(defectInstance);
            });
        });
    }

    private Map<String, Long> groupByParam(MethodDeclaration method) {
        // Types are keyed by their source text, so List<String> and java.util.List<String> count
        // as different types.
        return (Map) method.parameters().stream().map(obj -> {
            SingleVariableDeclaration svd = (SingleVariableDeclaration) obj;
            return svd.getType().toString();
        }).collect(Collectors.groupingBy(type -> type, Collectors.counting()));
    }

    private List<FieldAccess> getFieldAccess(MethodDeclaration method) {
        List<FieldAccess> fieldAccesses = new ArrayList<>();
        // The predicate returns true at the first statement that is not an assignment to a
        // FieldAccess, and anyMatch then stops. An empty body gives true with an empty list.
        boolean hasOnlyAssignment = !method.getBody().statements().stream().anyMatch(obj -> {
            if (!(obj instanceof ExpressionStatement)) {
                return true;
            }
            ExpressionStatement statement = (ExpressionStatement) obj;
            Expression expression = statement.getExpression();
            if (!(expression instanceof Assignment)) {
                return true;
            }
            Assignment assignment = (Assignment) expression;
            Expression left = assignment.getLeftHandSide();
            if (left instanceof FieldAccess) {
                fieldAccesses.add((FieldAccess) left);
            }
            // A plain a = x is an Assignment whose left side is a SimpleName, not a FieldAccess,
            // so it also ends the scan.
            return !(left instanceof FieldAccess);
        });

        // Targets gathered before the scan stopped are dropped. A constructor with any other kind
        // of statement therefore ends up with an empty list and is ignored by check.
        if (!hasOnlyAssignment) {
            fieldAccesses.clear();
        }
        return fieldAccesses;
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fi = new FixerInfo();
            fi.type = DefectFixerType4Java.REUSE_CONSTRUCTOR;
            fi.description = DefectFixerType4Java.REUSE_CONSTRUCTOR.getDescription();

            fixerInfo = fi;
        }
        return fixerInfo;
    }
}
