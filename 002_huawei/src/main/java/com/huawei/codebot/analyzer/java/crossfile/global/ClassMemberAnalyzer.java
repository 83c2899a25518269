/*
 * Turns the type, field and method declarations handed to analyze into beans and files them in the
 * hub's three shared records, with this class as the key. The records are created on first use, so
 * a reader has to cope with an absent entry. Classes, fields and methods all pass through fill for
 * name, package, owner classes and start line. Each then gets its own type data from ASTUtils.
 * postAnalyze only reports how many classes were filed.
 */
package com.huawei.codebot.analyzer.java.crossfile.global;

import com.huawei.codebot.analyzer.java.crossfile.global.bean.ClassInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.EntityInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.FieldInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.MethodInfo;
import com.huawei.codebot.analyzer.java.crossfile.global.bean.TypeInfo;
import com.huawei.codebot.analyzer.java.utils.ASTUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Records the classes, fields and methods declared in the analysed files into the hub's records,
 * under the key ClassMemberAnalyzer.class, by qualified name: "a.b.Outer.Inner" for a class,
 * "a.b.Foo.count" for a field and "a.b.Foo.bar" for the list of overloads of a method. Only members
 * declared directly in a class or interface are recorded; enum, annotation and anonymous class
 * bodies are not.
 */
public class ClassMemberAnalyzer extends JavaAnalyzer {
    private static final Logger logger = LoggerFactory.getLogger(ClassMemberAnalyzer.class);

    @Override
    public void analyze(JavaAnalyzerHub javaAnalyzerHub, ASTNode node) {
        // Any node other than these three kinds of declaration is ignored.
        if (node instanceof TypeDeclaration) {
            TypeDeclaration typeDeclaration = (TypeDeclaration) node;
            ClassInfo classInfo = new ClassInfo();
            fill(classInfo, typeDeclaration, typeDeclaration.getName().getIdentifier());
            classInfo.setGenerics(ASTUtils.getClassParameters(typeDeclaration));
            // A second class with the same qualified name replaces the first in the map.
            javaAnalyzerHub.classInfoRecord.computeIfAbsent(ClassMemberAnalyzer.class, key -> new HashMap<>())
                    .put(classInfo.getQualifiedName(), classInfo);
        } else if (node instanceof FieldDeclaration && node.getParent() instanceof TypeDeclaration) {
            FieldDeclaration fieldDeclaration = (FieldDeclaration) node;
            Map<String, FieldInfo> fields =
                    javaAnalyzerHub.fieldInfoRecord.computeIfAbsent(ClassMemberAnalyzer.class, key -> new HashMap<>());
            // Each fragment becomes its own FieldInfo, so "static int a, b;" files both a and b,
            // each with the declaration's static flag and type.
            for (Object obj : fieldDeclaration.fragments()) {
                VariableDeclarationFragment fragment = (VariableDeclarationFragment) obj;
                FieldInfo fieldInfo = new FieldInfo();
                fill(fieldInfo, fragment, fragment.getName().getIdentifier());
                fieldInfo.setStatic(JavaCodeUtils.isStatic(fieldDeclaration.modifiers()));
                // If the type cannot be resolved, the field keeps a null type, which fieldType in
                // the visitor reads as unknown.
                ASTUtils.getTypeInfo(fieldDeclaration.getType()).ifPresent(fieldInfo::setType);
                fields.put(fieldInfo.getQualifiedName(), fieldInfo);
            }
        } else if (node instanceof MethodDeclaration && node.getParent() instanceof TypeDeclaration) {
            MethodDeclaration methodDeclaration = (MethodDeclaration) node;
            MethodInfo methodInfo = new MethodInfo();
            fill(methodInfo, methodDeclaration, methodDeclaration.getName().getIdentifier());
            methodInfo.setStatic(JavaCodeUtils.isStatic(methodDeclaration.modifiers()));
            List<TypeInfo> paramTypes = new ArrayList<>();
            for (Object obj : methodDeclaration.parameters()) {
                // A parameter whose type cannot be resolved is not added, so this list can be
                // shorter than the declared parameters, and the visitor's count-based overload
                // pick sees the shorter count.
                ASTUtils.getTypeInfo(((SingleVariableDeclaration) obj).getType()).ifPresent(paramTypes::add);
            }
            methodInfo.setParamTypes(paramTypes);
            ASTUtils.getTypeInfo(methodDeclaration.getReturnType2()).ifPresent(methodInfo::setReturnType);
            // Overloads share one key and are appended in visit order, which is the order
            // invocationType searches them.
            javaAnalyzerHub.methodInfoRecord.computeIfAbsent(ClassMemberAnalyzer.class, key -> new HashMap<>())
                    .computeIfAbsent(methodInfo.getQualifiedName(), key -> new ArrayList<>()).add(methodInfo);
        }
    }

    @Override
    public void postAnalyze(JavaAnalyzerHub javaAnalyzerHub) {
        // getOrDefault reports 0 rather than failing when no class was recorded.
        logger.info("class member analysis done, {} classes recorded",
                javaAnalyzerHub.classInfoRecord.getOrDefault(ClassMemberAnalyzer.class, new HashMap<>()).size());
    }

    /**
     * Fills in the data common to classes, fields and methods; isSourceCode marks entities that
     * come from the analysed files.
     */
    private static void fill(EntityInfo info, ASTNode node, String name) {
        info.setName(name);
        info.setPackageName(ASTUtils.getPackageName(node));
        info.setOwnerClasses(ASTUtils.getOwnerClassNames(node));
        info.setIsSourceCode(true);
        // A node not under a CompilationUnit has no line table, so its start line stays unset. A
        // JDT class or method range includes any leading Javadoc, so the line can be the
        // comment's. A field fragment starts at its name.
        if (node.getRoot() instanceof CompilationUnit) {
            info.setStartLineNumber(((CompilationUnit) node.getRoot()).getLineNumber(node.getStartPosition()));
        }
    }
}
