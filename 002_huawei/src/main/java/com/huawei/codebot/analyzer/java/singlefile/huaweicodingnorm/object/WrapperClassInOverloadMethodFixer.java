/*
 * Flags pairs of same-named methods in a type whose parameter lists match position by position,
 * except where one side has a primitive and the other its wrapper, such as foo(int) and
 * foo(Integer). The AST visitor passes each type declaration's own methods to check, which groups
 * them by name. checkWrapperClass then compares every pair within a group through
 * isWrapperClassOverloadMethod, which uses the two lookup maps. Each match is saved as one defect
 * at the first method's name.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Reports overloaded methods whose parameters differ only by a primitive type and its wrapper class.
 */
public class WrapperClassInOverloadMethodFixer extends JavaGenericDefectFixer {

    /**
     * Only these eight primitive/wrapper pairs are recognized. A type that appears in neither map
     * never counts as a pair.
     */
    private static final Map<String, String> PRIMITIVE_TYPE_TO_WRAPPER_CLASS = new HashMap<String, String>() {{
        put("int", "Integer");
        put("long", "Long");
        put("short", "Short");
        put("boolean", "Boolean");
        put("byte", "Byte");
        put("float", "Float");
        put("double", "Double");
        put("char", "Character");
    }};

    /**
     * Inverse of the map above, so isPrimitiveAndWrapperClass finds a pair whichever side holds
     * the primitive.
     */
    private static final Map<String, String> WRAPPER_CLASS_TO_PRIMITIVE_TYPE = new HashMap<String, String>() {{
        put("Integer", "int");
        put("Long", "long");
        put("Short", "short");
        put("Boolean", "boolean");
        put("Byte", "byte");
        put("Float", "float");
        put("Double", "double");
        put("Character", "char");
    }};

    /**
     * Returning super.visit lets the walk reach member and local classes, and each is checked only
     * against its own getMethods list. Enum declarations and anonymous classes are other node
     * types, so their methods are not checked.
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                check(compilationUnit, Arrays.asList(node.getMethods()));
                return super.visit(node);
            }
        });
        return this.getCurrentFileDefectInstances();
    }

    /**
     * Methods are grouped by simple name within one type. A name used only once has nothing to
     * compare with and is dropped by the size filter.
     */
    private void check(CompilationUnit compilationUnit, List<MethodDeclaration> methods) {
        Map<String, List<MethodDeclaration>> methodGroupByMap = methods.stream().collect(Collectors.groupingBy(method -> method.getName().getIdentifier()));

        methodGroupByMap.values().stream().filter(methodList -> methodList.size() > 1).forEach(methodList -> checkWrapperClass(compilationUnit, methodList));
    }

    /**
     * paramList is filled in the order of methods, so index i refers to the same declaration in
     * both lists; the pair loop relies on this to map a match back to md1 and md2.
     */
    private void checkWrapperClass(CompilationUnit compilationUnit, List<MethodDeclaration> methods) {
        List<List<SingleVariableDeclaration>> paramList = new ArrayList<>();

        methods.stream().forEach(method -> {
            List<SingleVariableDeclaration> param = new ArrayList<>();
            method.parameters().stream().forEach(obj -> {
                SingleVariableDeclaration declaration = (SingleVariableDeclaration) obj;
                param.add(declaration);
            });
            paramList.add(param);
        });

        for (int i = 0; i < paramList.size(); i++) {
            // Starting j at i + 1 compares each unordered pair once, so three mutually matching
            // overloads give three defects.
            for (int j = i + 1; j < paramList.size(); j++) {
                if (isWrapperClassOverloadMethod(paramList.get(i), paramList.get(j))) {
                    MethodDeclaration md1 = methods.get(i);
                    MethodDeclaration md2 = methods.get(j);

                    int bugLineNum1 = compilationUnit.getLineNumber(md1.getName().getStartPosition());
                    // JDT columns are 0-based, hence + 1.
                    int bugColumnNum1 = compilationUnit.getColumnNumber(md1.getName().getStartPosition()) + 1;
                    int bugLineNum2 = compilationUnit.getLineNumber(md2.getName().getStartPosition());
                    // The defect is anchored at the first method's name; the second method's line
                    // appears only in the message.
                    DefectInstance instance = createADummyDefectInstance(bugLineNum1, bugLineNum1, bugColumnNum1);
                    instance.setMessage("Avoid to overload methods (line " + bugLineNum1 + " and " + bugLineNum2 +
                            ") have some parameters which have primitive type and its wrapper class");
                    this.saveDefectInstance(instance);
                }
            }
        }
    }

    /**
     * Types are compared by their source text, so java.lang.Integer is not paired with int.
     * Example: (int, String) vs (Integer, String) gives count 1 and true, (int, String) vs
     * (Integer, Object) fails at the second position, and identical lists give count 0 and false.
     */
    private boolean isWrapperClassOverloadMethod(List<SingleVariableDeclaration> param1,
        List<SingleVariableDeclaration> param2) {
        if (param1.size() != param2.size()) {
            return false;
        }

        int count = 0;

        for (int i = 0; i < param1.size(); i++) {
            String type1 = param1.get(i).getType().toString();
            boolean variableArity1 = param1.get(i).isVarargs();

            String type2 = param2.get(i).getType().toString();
            boolean variableArity2 = param2.get(i).isVarargs();

            // A position that is varargs on one side only rejects the pair before the types are
            // looked at.
            if (variableArity1 != variableArity2) {
                return false;
            }

            boolean flag = isPrimitiveAndWrapperClass(type1, type2);

            // If the types are not equal and are not a primitive and wrapper class
            if (!type1.equals(type2) && !flag) {
                return false;
            }

            if (flag) {
                count++;
            }
        }

        // At least one primitive/wrapper position is required, so textually identical lists are
        // not reported.
        return count > 0;
    }

    /**
     * True only for an exact pair in either order; int vs Long and int vs int are both false.
     */
    private boolean isPrimitiveAndWrapperClass(String type1, String type2) {
        if (PRIMITIVE_TYPE_TO_WRAPPER_CLASS.containsKey(type1) && type2.equals(PRIMITIVE_TYPE_TO_WRAPPER_CLASS.get(type1))) {
            return true;
        } else if (WRAPPER_CLASS_TO_PRIMITIVE_TYPE.containsKey(type1) && type2.equals(WRAPPER_CLASS_TO_PRIMITIVE_TYPE.get(type1))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the FixerInfo once and caches it in the inherited fixerInfo field; later calls return
     * that same object.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.WRAPPER_CLASS_IN_OVERLOAD_METHOD;
            fixerInfo.description = DefectFixerType4Java.WRAPPER_CLASS_IN_OVERLOAD_METHOD.getDescription();

            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

}
