/*
 * Reports `null` literals returned from methods whose declared return type is an array or a type
 * in the `Constant` collection or map sets. For map returns it also offers a fix that swaps the
 * `null` for `Collections.emptyMap()` and adds an import. `detectDefectsForFileModel` sends every
 * method declaration to `checkCollectionReturn`. That method filters on return type and
 * annotations, then visits the method's return statements and passes each `null` found to
 * `saveDefectInstance`. `saveDefectInstance` records the defect in the fixer's per-file list and,
 * when the file has a package declaration, builds the fix.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.method;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.fix.JavaFixUtils;
import com.huawei.codebot.analyzer.java.utils.Constant;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ImportDeclaration;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.NullLiteral;
import org.eclipse.jdt.core.dom.ReturnStatement;

public class CollectionReturnFixer extends JavaGenericDefectFixer {



    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(MethodDeclaration node) {
                checkCollectionReturn(compilationUnit, node);
                // Returning the default lets the walk continue into nested and anonymous classes,
                // so their methods are checked on their own.
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }



    private void checkCollectionReturn(CompilationUnit compilationUnit, MethodDeclaration method) {
        // Constructors have no return type, so there is nothing to check.
        if(method.getReturnType2() == null) {
            return;
        }
        // `type1` is the full type text and `type` the raw name, e.g. `List<String>` gives `List`.
        // Arrays are caught by the `[]` text, e.g. `String[]`.
        String type1 = method.getReturnType2().toString();
        String type = JavaCodeUtils.getRawType(type1);
        if(!Constant.COLLECTIONS.contains(type) && !Constant.MAPS.contains(type) && !type1.contains("[]")) {
            return;
        }
        // A method marked `Nullable` or `Override` is left alone even when it returns `null`.
        if(JavaCommentUtil.hasAnnotation(method.modifiers(), "Nullable") || JavaCommentUtil.hasAnnotation(method.modifiers(), "Override")) {
            return;
        }
        method.accept(new ASTVisitor() {
            @Override
            public boolean visit(ReturnStatement node) {
                // A return inside a lambda or a class instance creation belongs to another
                // function body, so its `null` is not charged to this method.
                if(JavaCodeUtils.findParentByType(node, LambdaExpression.class).isPresent()
                        || JavaCodeUtils.findParentByType(node, ClassInstanceCreation.class).isPresent()) {
                    return super.visit(node);
                }
                // Each `null` literal the helper pulls from the returned expression becomes its
                // own defect, all tagged with this method's raw return type.
                JavaCodeUtils.getNullFromExpression(node.getExpression())
                        .forEach(nullLiteral -> saveDefectInstance(compilationUnit, nullLiteral, type));
                return super.visit(node);
            }
        });
    }

    private void saveDefectInstance(CompilationUnit compilationUnit, NullLiteral nullNode, String type) {
        DefectInstance instance = new DefectInstance();
        String filePath = getCurrentFilePath();
        instance.setMainBuggyFilePath(filePath);
        JavaFixUtils.setMainBuggyPositionByNode(instance, compilationUnit, nullNode);
        instance.setDefectType(getFixerInfo().getType().toString());
        instance.setMessage(getFixerInfo().getDescription());
        getCurrentFileDefectInstances().add(instance);

        // The defect is kept, but no fix is built without a package declaration, because
        // `addImport` places the import after the package line when the file has no imports.
        if(compilationUnit.getPackage() == null) {
            return;
        }

        FixRange range = JavaFixUtils.getFixRangeByNode(compilationUnit, nullNode);
        // Only map types get replacement text; collections and arrays yield an empty string, so
        // they are reported without a fix.
        String text = getFixText(type);
        if(!StringUtil.isEmpty(text)) {
            addImport(compilationUnit, instance);
            FixAction action = new FixAction(range, text);
            // The description and action go onto the instance's first fix entry, after the import
            // line has been queued on the same instance.
            instance.getFixes().get(0).setDescription("Change to empty collection");
            instance.getFixes().get(0).addAction(action);
        }
    }

    @SuppressWarnings("unchecked")
    private static void addImport(CompilationUnit compilationUnit, DefectInstance instance) {
        if(CollectionUtils.isEmpty(compilationUnit.imports())) {
            int line = compilationUnit.getLineNumber(compilationUnit.getPackage().getStartPosition()) + 1;
            JavaCodeUtils.insertLine(instance, line, System.lineSeparator() + "import java.util.Collections;");
            return;
        }
        List<ImportDeclaration> origImports = compilationUnit.imports();
        // The first import whose name starts with `java` (this includes `javax`) decides the spot,
        // so the new import lands right after it.
        for(ImportDeclaration node : origImports) {
            if(node.getName().toString().startsWith("java")) {
                int line = compilationUnit.getLineNumber(node.getStartPosition()) + 1;
                JavaCodeUtils.insertLine(instance, line, "import java.util.Collections;");
                return;
            }
        }
        // Otherwise the import goes on the line after the last import.
        int line = compilationUnit.getLineNumber(origImports.get(origImports.size() -1).getStartPosition()) + 1;
        JavaCodeUtils.insertLine(instance, line, "import java.util.Collections;");
    }

    private String getFixText(String type) {
        if(Constant.MAPS.contains(type)) {
            return "Collections.emptyMap()";
        } else {
            return "";
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first call and cached in the inherited `fixerInfo` field.
        if(fixerInfo == null) {
            FixerInfo i = new FixerInfo();
            i.type = DefectFixerType4Java.COLLECTION_RETURN;
            i.description = DefectFixerType4Java.COLLECTION_RETURN.getDescription();
            fixerInfo = i;
        }
        return fixerInfo;
    }


}
