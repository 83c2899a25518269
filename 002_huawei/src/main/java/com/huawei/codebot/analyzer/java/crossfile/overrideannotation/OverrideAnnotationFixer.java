/*
 * Reports methods that match a non-static method declared in a direct supertype, and fixes them by
 * inserting an @Override line above the reported line. A match needs the same name, return type
 * and parameter types, compared as source text. The supertype's declaration must be found among
 * the compilation units held by JavaAnalyzerHub. detectDefectsForFileModel resolves each top-level
 * type's superclass and interfaces to qualified names through fullType. It then hands every method
 * that passes the constructor, isOverrided and static filters to detectDefect once per supertype.
 * detectDefect looks the supertype up through getMatchType and saves a defect at the method name.
 */
package com.huawei.codebot.analyzer.java.crossfile.overrideannotation;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.crossfile.JavaCrossFileDefectFixer;
import com.huawei.codebot.analyzer.java.crossfile.global.JavaAnalyzerHub;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PackageDeclaration;
import org.eclipse.jdt.core.dom.ParameterizedType;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class OverrideAnnotationFixer extends JavaCrossFileDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        // compilationUnit.types() holds only top-level types, and enum and annotation declarations
        // are filtered out, so methods of nested classes are never checked.
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // get all declarations on the current file
        compilationUnit.types().stream().filter(obj -> obj instanceof TypeDeclaration).forEach(obj -> {
            TypeDeclaration type = (TypeDeclaration) obj;
            // Copied into a new list because superInterfaceTypes() is the AST's live child list;
            // adding the superclass to it directly would alter the tree.
            List<Type> types = new ArrayList<>(type.superInterfaceTypes());
            if (type.getSuperclassType() != null) {
                types.add(type.getSuperclassType());
            }
            // transform into a full class name
            List<String> fullTypes = types.stream().map(tp -> {
                SimpleType simpleType;
                if (tp instanceof ParameterizedType) {
                    ParameterizedType parameterizedType = (ParameterizedType) tp;
                    simpleType = (SimpleType) parameterizedType.getType();
                } else {
                    simpleType = (SimpleType) tp;
                }

                Name name = simpleType.getName();
                // A qualified supertype name is used without its type arguments. A simple name has
                // its type arguments stripped and is then resolved through the imports.
                if (name.isQualifiedName()) {
                    return name.getFullyQualifiedName();
                } else {
                    return fullType(compilationUnit, JavaCodeUtils.getRawType(tp.toString()));
                }
            }).collect(Collectors.toList());
            // exclude constructors and methods overrided the parent class
            Arrays.stream(type.getMethods()).filter(method -> !method.isConstructor())
                    .filter(method -> !JavaCommentUtil.isOverrided(method))
                    .filter(method -> !JavaCodeUtils.isStatic(method.modifiers()))
                    .forEach(method -> fullTypes.forEach(fullType -> detectDefect(compilationUnit, fullType, method)));
        });
        return this.getCurrentFileDefectInstances();
    }

    /**
     * Returns the first import whose last segment equals the simple name, e.g. "List" with import
     * java.util.List gives "java.util.List". With no such import the name is taken to live in the
     * file's own package: "Base" in package com.a becomes "com.a.Base", and in the default package
     * it stays "Base".
     */
    private String fullType(CompilationUnit compilationUnit, String type) {
        for (Object obj : compilationUnit.imports()) {
            ImportDeclaration imp = (ImportDeclaration) obj;
            String fullyQualifiedImport = imp.getName().getFullyQualifiedName();
            if (isImported(type, fullyQualifiedImport)) {
                return fullyQualifiedImport;
            }
        }
        PackageDeclaration pkg = compilationUnit.getPackage();
        return pkg == null ? type : pkg.getName().getFullyQualifiedName() + '.' + type;
    }

    private boolean isImported(String typeName, String fullyQualifiedImport) {
        // The limit -1 keeps trailing empty segments; only the last segment is compared, so
        // "a.b.C" matches "C" and a dotless import matches only its whole text.
        String[] split = fullyQualifiedImport.split("\\.", -1);
        return split[split.length - 1].equals(typeName);
    }

    /**
     * The candidate matches when any method of the supertype has the same identifier, the same
     * return-type text ("void" when there is none), the same parameter count and, position by
     * position, the same parameter-type text. Because it is text, "java.util.List" and "List", or
     * "T" and "String", count as different.
     */
    private void detectDefect(CompilationUnit compilationUnit, String fullType, MethodDeclaration method0) {
        String name0 = method0.getName().getIdentifier();
        String rtType0 = method0.getReturnType2() == null ? "void" : method0.getReturnType2().toString();
        List<SingleVariableDeclaration> params0 = method0.parameters();
        boolean hasDefect = getMatchType(fullType).map(type1 -> Arrays.stream(type1.getMethods()).anyMatch(method1 -> {
            if (JavaCodeUtils.isStatic(method1.modifiers())) {
                return false;
            }
            // Interface methods are implicitly public, so the visibility test applies only to
            // classes; a private or package-private superclass method is never counted as a match.
            if (!type1.isInterface() && !JavaCommentUtil.isPublicOrProtected(method1.modifiers())) {
                return false;
            }

            String name1 = method1.getName().getIdentifier();
            String rtType1 = method1.getReturnType2() == null ? "void" : method1.getReturnType2().toString();
            if (name0.equals(name1) && rtType0.equals(rtType1)) {
                List<SingleVariableDeclaration> params1 = method1.parameters();
                // Checked first so the loop below can index params1 with every index of params0.
                if (params0.size() != params1.size()) {
                    return false;
                }
                for (int i = 0; i < params0.size(); ++i) {
                    String param0 = params0.get(i).getType().toString();
                    String param1 = params1.get(i).getType().toString();
                    if (!param0.equals(param1)) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        })).orElse(false);

        if (hasDefect) {
            // The defect is anchored at the method name; JDT columns start at 0, so 1 is added.
            int bugLineNum = compilationUnit.getLineNumber(method0.getName().getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(method0.getName().getStartPosition()) + 1;
            DefectInstance instance = this.createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            saveDefectInstance(instance);
        }
    }

    /**
     * Scans every compilation unit registered in JavaAnalyzerHub, pairs each top-level type
     * declaration with its package-qualified name, and returns one whose name equals fullType. The
     * result is empty when the supertype was not among the parsed units, such as a library class,
     * and detectDefect then reports nothing. If several units declare the same qualified name,
     * findAny may return any of them.
     */
    private Optional<TypeDeclaration> getMatchType(String fullType) {
        return JavaAnalyzerHub.getInstance()
                .getAst2FilePathMap()
                .keySet()
                .stream()
                .filter(ast -> ast instanceof CompilationUnit)
                .map(ast -> {
                    CompilationUnit compilationUnit = (CompilationUnit) ast;
                    PackageDeclaration pkg = compilationUnit.getPackage();
                    List<Pair<TypeDeclaration, String>> pairs = new ArrayList<>();
                    for (Object obj : compilationUnit.types()) {
                        if (obj instanceof TypeDeclaration) {
                            TypeDeclaration typeDcl = (TypeDeclaration) obj;
                            String type = typeDcl.getName().getIdentifier();
                            pairs.add(Pair.of(typeDcl, pkg == null ? type : pkg.getName().getFullyQualifiedName() + '.' + type));
                        }
                    }
                    return pairs;
                })
                .flatMap(Collection::stream)
                .filter(pair -> pair.getRight().equals(fullType))
                .map(Pair::getLeft)
                .findAny();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // The line number is 1-based, hence the -1 for the list index. The annotation gets the
        // reported line's indentation and is joined to it with the file's line break, so "    void
        // run() {" becomes "    @Override" followed by that same line.
        int lineNum = defectInstance.getMainBuggyLineNumber();
        String buggyLine = getCurrentFileLines().get(lineNum - 1);
        JavaCodeUtils.updateLine(defectInstance, lineNum, StringUtil.getIndent(buggyLine) + "@Override" + getLineBreak() + buggyLine);
        defectInstance.setFixDesc("Add @Override annotation");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the fixerInfo field.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.OVERRIDE_ANNOTATION;
            fixerInfo.description = DefectFixerType4Java.OVERRIDE_ANNOTATION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
