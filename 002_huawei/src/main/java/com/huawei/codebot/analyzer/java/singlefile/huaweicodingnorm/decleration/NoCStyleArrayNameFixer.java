/*
 * Reports two kinds of array defects in one walk over the parsed file. The first is a declaration
 * whose brackets follow the variable name, C style, as in int a[]. The second is an array
 * initializer that ends with a comma before its closing brace. Field, local statement and
 * parameter declarations all go through checkArrayType, which rebuilds the source line with the
 * brackets moved onto the type. Each initializer goes through checkInitializer, which offers a
 * one-character deletion, and both save into the per-file defect list that
 * detectDefectsForFileModel returns once the walk ends.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.decleration;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.model.fix.FixAction;
import com.huawei.codebot.framework.model.fix.FixOption;
import com.huawei.codebot.framework.model.fix.FixRange;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayInitializer;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Dimension;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * 【规则】数组声明的[]跟到类型后面
 *
 */
public class NoCStyleArrayNameFixer extends JavaGenericDefectFixer {
    /**
     * Message set on each trailing-comma defect; the bracket-position defects set no message here.
     */
    private static final String REDUNDANT_COMMA = "Avoid redundant comma after last element in array initializer";
    /**
     * 匹配字符串中最后一个","，且","与结尾的"}"之间只有空白字符。
     * 包含3个捕获组：第1组匹配","之前的所有字符；第2组匹配","；第3组匹配","之后的空白字符及结尾的"}"。
     */
    private static final Pattern REDUNDANT_COMMA_PATTERN = Pattern.compile("([\\s\\S]*)(,)(\\s*}$)");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        // Every visit returns super.visit, so children are still walked; this is what lets a
        // nested initializer, such as the inner {1,} in {{1,},{2}}, be checked on its own.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(FieldDeclaration node) {
                checkArrayType(compilationUnit, node);
                return super.visit(node);
            }

            @Override
            public boolean visit(VariableDeclarationStatement node) {
                checkArrayType(compilationUnit, node);
                return super.visit(node);
            }

            @Override
            public boolean visit(SingleVariableDeclaration node) {
                checkArrayType(compilationUnit, node);
                return super.visit(node);
            }

            @Override
            public boolean visit(ArrayInitializer node) {
                checkInitializer(javaClass, node);
                return super.visit(node);
            }
        });

        return getCurrentFileDefectInstances();
    }

    /**
     * A parameter is collected only when it has extra dimensions after its name, but every
     * fragment of a field or local statement is collected. Because of this, list.size() is the
     * statement's variable count, which decides below whether a rewrite is attached.
     */
    private void checkArrayType(CompilationUnit compilationUnit, ASTNode node) {
        List<ASTNode> list = new ArrayList<>();
        if (node instanceof SingleVariableDeclaration) {
            SingleVariableDeclaration declaration = (SingleVariableDeclaration) node;
            if (declaration.getExtraDimensions() > 0) {
                list.add(declaration);
            }
        } else if (node instanceof FieldDeclaration) {
            FieldDeclaration field = (FieldDeclaration) node;
            list.addAll(field.fragments());
        } else if (node instanceof VariableDeclarationStatement) {
            VariableDeclarationStatement statement = (VariableDeclarationStatement) node;
            list.addAll(statement.fragments());
        }

        list.forEach(dom -> {
            List<Dimension> dimensions;
            SimpleName simpleName;
            if (dom instanceof VariableDeclarationFragment) {
                VariableDeclarationFragment fragment = (VariableDeclarationFragment) dom;
                dimensions = fragment.extraDimensions();
                simpleName = fragment.getName();
            } else if (dom instanceof SingleVariableDeclaration) {
                SingleVariableDeclaration declaration = (SingleVariableDeclaration) dom;
                dimensions = declaration.extraDimensions();
                simpleName = declaration.getName();
            } else {
                return;
            }

            int size = dimensions.size();
            if (size > 0) {
                // Only the line where the declaration node starts is rewritten; the text from the
                // name's start to the end of the last bracket pair is replaced.
                int lineNumber = compilationUnit.getLineNumber(dom.getStartPosition());
                String line = getCurrentFileLines().get(lineNumber - 1);

                Dimension lastDimension = dimensions.get(dimensions.size() - 1);
                // JDT columns are zero-based, so they serve directly as substring indexes. Traced
                // for "int a[][] = x;": left is "int ", inner is "a" and right is " = x;". The
                // rebuilt line is "int" + "[][]" + " a" + " = x;", giving "int[][] a = x;".
                String left = line.substring(0, compilationUnit.getColumnNumber(simpleName.getStartPosition()));
                String inner = simpleName.getIdentifier();
                String right = line.substring(compilationUnit.getColumnNumber(lastDimension.getStartPosition() +
                        lastDimension.getLength()));

                // 拼接修复后的code
                StringBuilder fixCode = new StringBuilder(JavaCodeUtils.trimTrailingWhitespace(left));
                for (; size > 0; size--) {
                    fixCode.append("[]");
                }
                fixCode.append(" ").append(inner).append(right);

                // One-based column of the first misplaced bracket.
                int columnNumber = compilationUnit.getColumnNumber(dimensions.get(0).getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(lineNumber, lineNumber, columnNumber);
                // The brackets can only move to the type when it declares a single variable.
                if (list.size() == 1) {
                    JavaCodeUtils.updateLine(instance, lineNumber, fixCode.toString());
                    instance.setFixDesc("Use Java style");
                }
                // The defect is saved whether or not a replacement line was attached, so "int a[],
                // b;" is reported without an automatic rewrite.
                saveDefectInstance(instance);
            }
        });
    }

    /**
     * Reads the initializer's own source text and, on a match, turns the length of group 1 into
     * the comma's absolute offset. Traced for "{1, 2,}": group 1 is "{1, 2", of length 5, so the
     * comma sits 5 characters after the node start. Initializers with no trailing comma, "{}"
     * included, return without a defect.
     */
    private void checkInitializer(JavaClass javaClass, ArrayInitializer node) {
        String initializer = JavaCodeUtils.getRawSignature(javaClass, node);
        Matcher matcher = REDUNDANT_COMMA_PATTERN.matcher(initializer);

        if (!matcher.find()) {
            return;
        }

        String group1 = matcher.group(1);
        int redundantCommaOffset = node.getStartPosition() + group1.length();
        int bugLineNum = javaClass.getCompilationUnit().getLineNumber(redundantCommaOffset);
        // Adding one to the zero-based column gives the one-based column used by both the defect
        // and the FixRange, which spans exactly the comma's single character.
        int bugColumnNum = javaClass.getCompilationUnit().getColumnNumber(redundantCommaOffset) + 1;

        DefectInstance instance = createADummyDefectInstance(bugLineNum, bugColumnNum, bugLineNum, bugColumnNum + 1);
        instance.setMessage(REDUNDANT_COMMA);

        // begin generate fix code
        FixRange fixRange = new FixRange(bugLineNum, bugColumnNum, bugLineNum, bugColumnNum + 1);
        // Replacing that range with an empty string deletes only the comma and leaves any
        // whitespace or line break before the closing brace in place.
        FixAction fixAction = new FixAction(fixRange, "");
        FixOption fixOption = new FixOption();
        fixOption.setDescription("Remove redundant comma");
        fixOption.addAction(fixAction);
        instance.setFixes(Collections.singletonList(fixOption));

        saveDefectInstance(instance);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Builds the rule's type and description once and caches them in the inherited fixerInfo
        // field for later calls.
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.NO_C_STYLE_ARRAY_NAME;
            fixerInfo.description = DefectFixerType4Java.NO_C_STYLE_ARRAY_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
