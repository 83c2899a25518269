/*
 * Reports non-private constant fields of raw type List, Set or Map whose initializer creates a
 * mutable collection, and attaches a one-line replacement to each report. Detection visits only
 * field declarations. checkField filters each field, then inspects the initializer of each
 * declared variable. For a flagged variable it builds the replacement from the current source line
 * and stores it with updateLine before saving the defect.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Suggest using immutable objects when declaring constant.
 */
public class MutableFixer extends JavaGenericDefectFixer {
    /**
     * Compared against what getRawType returns for the field's type text, so generic arguments do
     * not affect the match.
     */
    private static final List<String> COLLECTION = Collections.unmodifiableList(Arrays.asList("List", "Set", "Map"));

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        // CompilationUnit instance
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // Only fields are visited, not local variables
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(FieldDeclaration node) {
                checkField(compilationUnit, node);
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    private void checkField(CompilationUnit compilationUnit, FieldDeclaration field) {
        if (!JavaCodeUtils.isConstant(field) || JavaCodeUtils.isPrivate(field.modifiers())) {
            return;
        }
        // Non-collection/Map class
        if (!COLLECTION.contains(JavaCodeUtils.getRawType(field.getType().toString()))) {
            return;
        }
        // Each variable of the declaration is judged on its own; one with no initializer is
        // neither a call nor a creation, so it is never reported.
        field.fragments().forEach(frg -> {
            VariableDeclarationFragment fragment = (VariableDeclarationFragment) frg;
            Expression value = fragment.getInitializer();
            boolean hasDefect = false;
            // Among method calls, only Arrays.asList is treated as mutable; any other call passes,
            // including a wrapping Collections call.
            if (value instanceof MethodInvocation) {
                MethodInvocation invocation = (MethodInvocation) value;
                if (isMutable(invocation.getExpression(), invocation.getName())) {
                    hasDefect = true;
                }
            } else if (value instanceof ClassInstanceCreation) {
                ClassInstanceCreation creation = (ClassInstanceCreation) value;
                // Any "new" expression counts unless its type name starts with "Immutable", so
                // "new ArrayList<>()" is reported.
                if (!creation.getType().toString().startsWith("Immutable")) {
                    hasDefect = true;
                }
            }
            if (!hasDefect) {
                return;
            }
            // The report points at the initializer, and the fix edits that same line; one is added
            // to make the column one-based.
            int bugLineNum = compilationUnit.getLineNumber(value.getStartPosition());
            int bugColumnNum = compilationUnit.getColumnNumber(value.getStartPosition()) + 1;
            DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            String bugLine = getCurrentFileLines().get(bugLineNum - 1);

            // Drops the first " final" and keeps the name, which the field's uses in this and other
            // files still refer to. Example: "public static final List<String> NAMES = ..." becomes
            // "public static List<String> NAMES = ...".
            String fixCode = bugLine.replaceFirst(" final\\b", "");
            // Interface fields are implicitly final, so dropping the modifier would change
            // nothing. Instead the initializer is wrapped in the matching Collections.unmodifiable wrapper.
            if (fragment.getParent().getParent() instanceof TypeDeclaration) {
                TypeDeclaration typeDeclaration = (TypeDeclaration) fragment.getParent().getParent();
                if (typeDeclaration.isInterface()) {
                    // The greedy first group keeps everything before the last "=" on the line, and
                    // the printed initializer replaces the rest. quoteReplacement stops a "$" or
                    // "\" in the initializer text from being read as a group reference. Example:
                    // "List<String> NAMES = Arrays.asList("a");" becomes a line assigning
                    // "Collections.unmodifiableList(Arrays.asList("a"))".
                    fixCode = bugLine.replaceAll("(.*)=(.*);$",
                        "$1 = Collections.unmodifiable" + JavaCodeUtils.getRawType(field.getType().toString()) + "("
                            + Matcher.quoteReplacement(value.toString()) + ");");
                }
            }

            JavaCodeUtils.updateLine(instance, bugLineNum, fixCode);
            saveDefectInstance(instance);
        });
    }

    /**
     * Matches the qualifier by its source text, so only the unqualified "Arrays.asList" form is
     * recognised, not "java.util.Arrays.asList".
     */
    private boolean isMutable(Expression left, SimpleName right) {
        return left != null && left.toString().equals("Arrays") && right.getIdentifier().equals("asList");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; the local variable of the same
        // name shadows that field until it is assigned.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.MUTABLE;
            fixerInfo.description = DefectFixerType4Java.MUTABLE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
