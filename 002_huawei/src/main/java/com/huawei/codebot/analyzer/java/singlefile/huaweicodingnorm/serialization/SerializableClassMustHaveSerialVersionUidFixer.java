/*
 * Reports classes that name Serializable among their implemented interfaces but declare no private
 * static final long serialVersionUID, and can add that field. A visitor walks the syntax tree and
 * adds a defect at each offending class name. When a line with an opening brace is found at or
 * after that name, it also stores that line's number and an indentation string in the defect's
 * context. generateFixCode later reads those two values and rewrites that line so the brace is
 * followed by a new field holding a random value. Without them it leaves the defect as detected.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.serialization;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

public class SerializableClassMustHaveSerialVersionUidFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        SerializableClassMustHaveSerialVersionUidVisitor visitor = new SerializableClassMustHaveSerialVersionUidVisitor(
            compilationUnit, this);
        compilationUnit.accept(visitor);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) throws CodeBotRuntimeException {
        Context context = defectInstance.getContext();

        // Detection stores both keys together, and only when it found a brace line, so checking
        // this one key covers both.
        if (!context.containsKey("fixLineNumber")) {
            return;
        }

        Object obj = context.get("fixLineNumber").get(0);
        if (!(obj instanceof Integer)) {
            return;
        }
        int fixLineNumber = (int) obj;

        obj = context.get("indent").get(0);
        if (!(obj instanceof String)) {
            return;
        }
        String indent = (String) obj;

        // A fresh random long is drawn on each fix, so the value differs between runs and may be
        // negative, rendering as "= -123L;" style text.
        Random rand = new Random();
        String fixCode = indent + "private static final long serialVersionUID = " + rand.nextLong() + "L;";

        String buggyLine = getCurrentFileLines().get(fixLineNumber - 1);
        // The regex escapes the brace; only the first brace is replaced and anything after it
        // moves below the field. With a four-space indent, "class A implements Serializable {"
        // becomes the brace, a line break, the indented field and a trailing line break.
        String resultCode = buggyLine.replaceFirst("\\{", "{" + getLineBreak() + fixCode + getLineBreak());
        // empty body "{}": put the closing brace on its own line at the class indent
        if (buggyLine.endsWith("{}")) {
            // Removing the first run of four spaces restores the class indent, e.g. eight spaces
            // become four for a class at column 4, so the moved "}" lines up with the class.
            resultCode = buggyLine
                .replaceFirst("\\{", "{" + getLineBreak() + fixCode + getLineBreak() + indent.replaceFirst(" {4}", ""));
        }

        JavaCodeUtils.updateLine(defectInstance, fixLineNumber, resultCode);
        defectInstance.setFixDesc("Add serial version UID");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.SERIALIZABLE_CLASS_MUST_HAVE_SERIAL_VERSION_UID;
            fixerInfo.description =
                DefectFixerType4Java.SERIALIZABLE_CLASS_MUST_HAVE_SERIAL_VERSION_UID.getDescription();
        }
        return fixerInfo;
    }

    static class SerializableClassMustHaveSerialVersionUidVisitor extends ASTVisitor {
        CompilationUnit compilationUnit;
        SerializableClassMustHaveSerialVersionUidFixer fixer;

        public SerializableClassMustHaveSerialVersionUidVisitor(CompilationUnit compilationUnit,
            SerializableClassMustHaveSerialVersionUidFixer fixer) {
            this.compilationUnit = compilationUnit;
            this.fixer = fixer;
        }

        @Override
        public boolean visit(TypeDeclaration node) {
            // Returning false also skips any types nested inside an interface.
            if (node.isInterface()) {
                return false;
            }

            boolean isSerializableClass = false;
            List implementsTypes = node.superInterfaceTypes();
            // Only directly implemented interfaces whose name text is exactly Serializable count;
            // a qualified name does not match, and a class that inherits Serializable through a
            // superclass is not checked.
            for (Object obj : implementsTypes) {
                if (!(obj instanceof SimpleType)) {
                    continue;
                }
                SimpleType simpleType = (SimpleType) obj;
                if (simpleType.getName().toString().equals("Serializable")) {
                    isSerializableClass = true;
                    break;
                }
            }
            // Returning true lets nested member classes be checked on their own.
            if (!isSerializableClass) {
                return super.visit(node);
            }

            FieldDeclaration[] fields = node.getFields();
            // A field counts only if its type text is long (not Long), it declares exactly one
            // variable named serialVersionUID, and it is private static final. For example,
            // "private static final long serialVersionUID = 1L, x = 2L;" does not count.
            boolean hasSerialVersionUID = Arrays.stream(fields).anyMatch(fieldDeclaration -> {
                if (!fieldDeclaration.getType().toString().equals("long")) {
                    return false;
                }
                List<VariableDeclarationFragment> fragments = fieldDeclaration.fragments();
                if (fragments.size() > 1) {
                    return false;
                }
                VariableDeclarationFragment fragment = fragments.get(0);
                if (!fragment.getName().getIdentifier().equals("serialVersionUID")) {
                    return false;
                }
                if (!JavaCodeUtils.isPrivateStaticFinal(fieldDeclaration.modifiers())) {
                    return false;
                }
                return true;
            });

            if (hasSerialVersionUID) {
                return super.visit(node);
            }

            // The defect sits at the class name with a one-based column, while indent keeps the
            // zero-based column where the declaration node begins.
            int buggyLineNum = compilationUnit.getLineNumber(node.getName().getStartPosition());
            int columnNum = compilationUnit.getColumnNumber(node.getName().getStartPosition()) + 1;
            int indent = compilationUnit.getColumnNumber(node.getStartPosition());

            DefectInstance defectInstance = fixer.createADummyDefectInstance(buggyLineNum, buggyLineNum, columnNum);
            // Added straight to the current-file list that detectDefectsForFileModel returns.
            fixer.getCurrentFileDefectInstances().add(defectInstance);

            int fixLineNumber = getFixLineNumber(node);
            if (fixLineNumber > 0) {
                defectInstance.getContext().add("fixLineNumber", fixLineNumber);
                // The field indent is the name line's text before the declaration's column plus
                // four spaces, e.g. eight columns for a class at column 4.
                defectInstance.getContext().add("indent",
                    fixer.getCurrentFileLines().get(buggyLineNum - 1).substring(0, indent) + "    ");
            }
            return super.visit(node);
        }

        /**
         * Scans raw line text forward from the class name's line for the first line containing any
         * '{'. It returns that line's one-based number, or -1 if none exists.
         */
        private int getFixLineNumber(TypeDeclaration node) {
            int startLineNumber = compilationUnit.getLineNumber(node.getName().getStartPosition());
            List<String> fileLines = fixer.getCurrentFileLines();
            for (int i = startLineNumber - 1; i < fileLines.size(); i++) {
                if (fileLines.get(i).contains("{")) {
                    return i + 1;
                }
            }
            return -1;
        }
    }
}
