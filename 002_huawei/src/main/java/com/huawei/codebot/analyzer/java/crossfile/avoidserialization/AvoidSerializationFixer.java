/*
 * Reports fields of serializable classes whose types are classes that do not implement
 * Serializable. detectDefectsForFileModel walks the type declarations of one file, and for each
 * class listing Serializable among its interfaces it checks the fields that are neither static nor
 * transient. A field is first checked against the class's own member types, then resolved by
 * fullType and looked up by getMatchType among the top-level types of the compilation units held
 * by the shared JavaAnalyzerHub. Each hit goes through saveDefect into the current file's defect
 * list, which the detection method then returns. The cross-file check can only find types whose
 * units the hub already holds.
 */
package com.huawei.codebot.analyzer.java.crossfile.avoidserialization;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class AvoidSerializationFixer extends JavaGenericDefectFixer {
    /**
     * Modifier keywords, compared with each modifier's source text, that exempt a field, since
     * static and transient fields are left out of default Java serialization.
     */
    public static final List<String> FILTER_MODIFIERS = Arrays.asList("static", "transient");

    /**
     * Matched against the source text of declared interface types, so only the simple name as
     * written counts; a qualified java.io.Serializable does not equal it.
     */
    private static final String SERIALIZABLE = "Serializable";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TypeDeclaration node) {
                List<Type> interfaces = node.superInterfaceTypes();
                // Returning false also stops the visitor from descending, so nested types of a
                // class that does not declare Serializable are never examined.
                if (interfaces.stream().noneMatch(x -> SERIALIZABLE.equals(x.toString()))) {
                    return false;
                }

                // 1. 获取类的所有成员声明
                List<ASTNode> bodyDeclarations = node.bodyDeclarations();

                // 2. 过滤类的所有满足条件的域类型
                List<ASTNode> fieldDeclarations = bodyDeclarations.stream()
                        .filter(x -> x instanceof FieldDeclaration)
                        .filter(x -> ((FieldDeclaration) x).modifiers().stream()
                                .noneMatch(y -> FILTER_MODIFIERS.contains(y.toString()))
                        ).collect(Collectors.toList());
                // Member types that do not list Serializable; a field whose type names one of them
                // is reported at once, without any cross-file lookup.
                List<ASTNode> typeDeclarations = bodyDeclarations.stream()
                        .filter(x -> x instanceof TypeDeclaration)
                        .filter(x -> ((TypeDeclaration) x).superInterfaceTypes().stream()
                                .noneMatch(y -> SERIALIZABLE.equals(y.toString()))
                        ).collect(Collectors.toList());

                for (ASTNode astNode : fieldDeclarations) {
                    FieldDeclaration fieldDeclaration = (FieldDeclaration) astNode;
                    // The type's source text as written, including any type arguments or array
                    // brackets, is what all later name matching uses.
                    String type = fieldDeclaration.getType().toString();

                    // 检查内部类情况
                    if (typeDeclarations.stream().anyMatch(x -> ((TypeDeclaration) x).getName().getIdentifier().equals(type))) {
                        saveDefect(compilationUnit, fieldDeclaration.getType(), type);
                        continue;
                    }

                    // 检查外部类情况，如果通过导入或者直接包名加类名的形式匹配到其他文件里的类，则检查该类是否实现Serializable接口
                    String fullType = fullType(compilationUnit, type);
                    // A resolved name with no declaration in any unit held by the hub gives an
                    // empty Optional, and that field is not reported.
                    Optional<TypeDeclaration> typeDeclarationOptional = getMatchType(fullType);
                    if (!typeDeclarationOptional.isPresent()) {
                        continue;
                    }

                    TypeDeclaration typeDeclaration = typeDeclarationOptional.get();
                    String typeName = typeDeclaration.getName().getIdentifier();
                    List<ASTNode> superInterfaceTypes = typeDeclaration.superInterfaceTypes();
                    // The message uses the declaring type's own simple name.
                    if (superInterfaceTypes.stream()
                            .noneMatch(x -> SERIALIZABLE.equals(x.toString()))) {
                        saveDefect(compilationUnit, fieldDeclaration.getType(), typeName);
                    }
                }
                // Returning the default result lets the visitor go on into nested types, so
                // serializable inner classes are checked on their own visit.
                return super.visit(node);
            }
        });
        // Holds every defect saveDefect stored during the traversal above.
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited field, so later calls return the same object.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.AVOID_SERIALIZATION;
            fixerInfo.description = DefectFixerType4Java.AVOID_SERIALIZATION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }

    /**
     * 保存缺陷
     *
     * @param compilationUnit 当前文件的编译单元
     * @param type            变量类型
     * @param modifyTypeName  修改的类型名称
     */
    private void saveDefect(CompilationUnit compilationUnit, Type type, String modifyTypeName) {
        int bugLineNum = compilationUnit.getLineNumber(type.getStartPosition());
        // JDT columns count from 0, so one is added to give a 1-based column; the type's line is
        // passed as both line arguments.
        int bugColumnNum = compilationUnit.getColumnNumber(type.getStartPosition()) + 1;
        DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
        defectInstance.setMessage(modifyTypeName + " should implement Serializable");
        saveDefectInstance(defectInstance);
    }

    /**
     * 返回全类名
     *
     * @param compilationUnit 当前文件的编译单元
     * @param type            变量类型
     * @return 全类名
     */
    private String fullType(CompilationUnit compilationUnit, String type) {
        // 先检查导入
        for (Object obj : compilationUnit.imports()) {
            ImportDeclaration imp = ((ImportDeclaration) obj);
            String path = imp.getName().getFullyQualifiedName();
            // The first matching import wins: a field type Foo with import a.b.Foo resolves to
            // a.b.Foo.
            if (path.equals(type) || path.endsWith("." + type)) {
                return path;
            }
        }

        // 再检查包
        PackageDeclaration pkg = compilationUnit.getPackage();
        // Otherwise the type is taken to be in the current package: Foo in package p gives p.Foo,
        // and plain Foo in the default package.
        return pkg == null ? type : pkg.getName().getFullyQualifiedName() + "." + type;
    }

    /**
     * 获取与全类名匹配的类型声明
     *
     * @param fullType 全类名
     * @return 匹配的类型声明
     */
    private Optional<TypeDeclaration> getMatchType(String fullType) {
        // Scans the keys of the hub's AST-to-path map, keeps compilation units, and pairs each
        // top-level class or interface with its qualified name. Enums, annotation types and nested
        // types are not TypeDeclaration entries of types(), so they are never matched. findAny
        // returns any one match if several units declare the same name.
        return JavaAnalyzerHub.getInstance().getAst2FilePathMap().keySet().stream()
                .filter(x -> x instanceof CompilationUnit)
                .map(x -> {
                    CompilationUnit compilationUnit = (CompilationUnit) x;
                    PackageDeclaration pkg = compilationUnit.getPackage();
                    List<Pair<TypeDeclaration, String>> pairs = new ArrayList<>();
                    for (Object o : compilationUnit.types()) {
                        if (o instanceof TypeDeclaration) {
                            TypeDeclaration typeDcl = (TypeDeclaration) o;
                            String type = typeDcl.getName().getIdentifier();
                            pairs.add(Pair.of(typeDcl, pkg == null ? type : pkg.getName().getFullyQualifiedName() + "." + type));
                        }
                    }
                    return pairs;
                }).flatMap(Collection::stream)
                .filter(x -> x.getRight().equals(fullType))
                .map(Pair::getLeft)
                .findAny();
    }
}
