/*
 * Checks varargs parameters in two ways. First, it reports any `Object...` parameter directly.
 * Second, for a varargs method it reports other methods of the same class or enum that share its
 * name, return type and leading parameter types and whose remaining parameters all have the
 * varargs element type. The visitor collects the methods of each type or enum declaration.
 * `checkFlexibleParameter` drops the methods `isOverrided` accepts, then uses `varargs` both to
 * pick the varargs methods and, as a side effect, to report `Object` varargs.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class FlexibleParameterFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass)
            throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                // `getMethods` gives only this type's own methods, so each class is compared on
                // its own; nested types are reached separately because the walk continues.
                checkFlexibleParameter(compilationUnit, Arrays.asList(node.getMethods()));
                return super.visit(node);
            }

            @Override
            public boolean visit(EnumDeclaration node) {
                // Enum declarations have no `getMethods`, so their body declarations are filtered
                // down to methods.
                List<MethodDeclaration> methods = (List<MethodDeclaration>)node.bodyDeclarations().stream().filter(m -> m instanceof MethodDeclaration).collect(Collectors.toList());
                checkFlexibleParameter(compilationUnit, methods);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkFlexibleParameter(CompilationUnit compilationUnit, List<MethodDeclaration> methodDeclarations) {
        // Excluded methods take no part on either side of the comparison.
        List<MethodDeclaration> methods = methodDeclarations.stream().filter(m -> !JavaCommentUtil.isOverrided(m)).collect(Collectors.toList());
        // `anyMatch` calls `varargs` parameter by parameter until one is varargs. An `Object...`
        // parameter is reported there and answers false, so that method is never used as the
        // hiding overload.
        methods.stream().filter(m -> m.parameters().stream().anyMatch(p -> varargs(compilationUnit, p))).forEach(method1 -> {
            String methodName = method1.getName().getIdentifier();
            List<SingleVariableDeclaration> parameters1 = method1.parameters();
            // `types1` holds the fixed parameter types before the varargs one; e.g. `f(int a,
            // String... s)` gives `[int]`, and `flexType` is `String`, since JDT keeps the element
            // type for a varargs parameter.
            List<String> types1 = parameters1.subList(0, parameters1.size() - 1).stream().map(p -> p.getType().toString()).collect(Collectors.toList());
            String flexType = parameters1.get(parameters1.size() - 1).getType().toString();
            methods.stream().filter(method -> {
                if(method.equals(method1)) {
                    return false;
                }
                if(!method.getName().getIdentifier().equals(methodName)) {
                    return false;
                }
                // `String.valueOf` makes a missing return type compare as `"null"` instead of
                // throwing.
                if(!String.valueOf(method.getReturnType2()).equals(String.valueOf(method1.getReturnType2()))) {
                    return false;
                }
                List<SingleVariableDeclaration> parameters2 = method.parameters();
                // The candidate needs at least `types1.size() + 1` parameters, so `f(int)` is not
                // matched against `f(int, String...)`.
                if(parameters2.size() < parameters1.size()) {
                    return false;
                }
                // Trace: `f(int, String, String)` against `f(int, String...)`: the tail from index
                // 1 is `[String, String]`, all `String`, and the head `[int]` equals `types1`, so
                // it is reported.
                boolean isAllFlexType = parameters2.subList(types1.size(), parameters2.size()).stream()
                        .allMatch(p -> p.getType().toString().equals(flexType));
                if(!isAllFlexType) {
                    return false;
                }
                List<String> types2 = parameters2.subList(0, types1.size()).stream().map(p -> p.getType().toString()).collect(Collectors.toList());
                for(int i = 0; i < types1.size(); i++) {
                    if(!types1.get(i).equals(types2.get(i))) {
                        return false;
                    }
                }
                return true;
            }).forEach(method -> {
                // The report sits at the hidden method's name; JDT columns are zero-based, hence
                // the `+ 1`.
                int bugLineNum = compilationUnit.getLineNumber(method.getName().getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(method.getName().getStartPosition()) + 1;
                DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                defectInstance.setMessage("Method '" + method.getName() + "' with parameters '" + method.parameters() +
                        "' is hidden by one with parameter '" + method1.parameters() + "'");
                saveDefectInstance(defectInstance);
            });
        });
    }

    // Reports 'Object...' parameters directly; other varargs are checked for hidden overloads.
    private boolean varargs(CompilationUnit compilationUnit, Object obj) {
        // `parameters()` is a raw list, so each element is cast here.
        SingleVariableDeclaration parameter = (SingleVariableDeclaration)obj;
        if(parameter.isVarargs() && parameter.getType().toString().equals("Object")) {
            int bugLineNum = compilationUnit.getLineNumber(parameter.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(parameter.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            defectInstance.setMessage("Do not use 'Object...' as method parameter");
            saveDefectInstance(defectInstance);
            return false;
        }
        return parameter.isVarargs();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo i = new FixerInfo();
            i.type = DefectFixerType4Java.FLEXIBLE_PARAMETER;
            i.description = DefectFixerType4Java.FLEXIBLE_PARAMETER.getDescription();
            fixerInfo = i;
        }
        return fixerInfo;
    }
}
