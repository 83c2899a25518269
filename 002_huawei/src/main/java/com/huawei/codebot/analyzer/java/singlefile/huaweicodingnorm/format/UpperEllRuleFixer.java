/*
 * Checks numeric literals and rewrites the lines that hold them. Float, double and long fields and
 * local variables initialized directly with a literal get an 'f', 'd' or 'L' suffix, replacing any
 * other suffix, with hex integers left alone for float and double. Any other literal ending in a
 * lower-case 'l' gets an upper-case 'L'. One traversal passes each declaration fragment and each
 * number literal to an overload of check; the literal overload skips the declarations the fragment
 * overload covers, so such a literal is reported only once. Each fix replaces the whole line,
 * rebuilt from the file's unchanged text.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.Locale;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/** Numeric literals: float/double/long declarations get their suffix, long literals end with an upper-case 'L'. */
public class UpperEllRuleFixer extends JavaGenericDefectFixer {
    /**
     * Automatic detection and automatic modification of numeric literal suffixes.
     *
     * @param javaClass A JavaClass object related to the file to be scanned
     * @return the list of DefectInstances found
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(final JavaClass javaClass) throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(final VariableDeclarationFragment node) {
                check(compilationUnit, node);
                return super.visit(node);
            }

            @Override
            public boolean visit(final NumberLiteral node) {
                check(compilationUnit, node);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * Only an initializer that is itself a number literal is handled here; forms such as "-1" or a
     * cast are left to the literal overload, which fixes only a lower-case 'l'.
     */
    private void check(final CompilationUnit compilationUnit, final VariableDeclarationFragment node) {
        final Expression expression = node.getInitializer();
        if (!(expression instanceof NumberLiteral)) {
            return;
        }
        // JDT column numbers are 0-based, so they serve directly as substring bounds; columnTo is
        // the column just after the literal.
        final String value = expression.toString();
        final int columnFrom = compilationUnit.getColumnNumber(expression.getStartPosition());
        final int columnTo = compilationUnit.getColumnNumber(expression.getStartPosition() + expression.getLength());
        final ASTNode parent = node.getParent();
        // Only field declarations and local variable statements supply a type; any other parent,
        // such as a for-loop header's declaration, returns.
        String type;
        if (parent instanceof FieldDeclaration) {
            final FieldDeclaration fieldDeclaration = (FieldDeclaration) parent;
            // The type's source text, so "Long" or "long[]" match no case in fixCode and produce
            // no fix.
            type = fieldDeclaration.getType().toString();
        } else {
            if (!(parent instanceof VariableDeclarationStatement)) {
                return;
            }
            final VariableDeclarationStatement variableDeclarationStatement = (VariableDeclarationStatement) parent;
            type = variableDeclarationStatement.getType().toString();
        }
        final int bugLineNum = compilationUnit.getLineNumber(expression.getStartPosition());
        final String fixCode = fixCode(type, value, columnFrom, columnTo, bugLineNum);
        // An empty string means the suffix is already right or the type is not float, double or
        // long.
        if (!fixCode.isEmpty()) {
            // Plus one makes the reported column 1-based.
            final int bugColumn = compilationUnit.getColumnNumber(expression.getStartPosition()) + 1;
            final DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumn);
            JavaCodeUtils.updateLine(instance, bugLineNum, fixCode);
            instance.setFixDesc(fixDescription(type));
            saveDefectInstance(instance);
        }
    }

    /**
     * Returns the whole line with the literal replaced, or "" when nothing changes. Example: in "
     * long total = 5l;" the literal spans columns 17 to 19, giving "    long total = 5L;".
     */
    private String fixCode(final String type, final String value, final int columnFrom, final int columnTo, final int bugLineNum) {
        String fixCode = "";
        final String line = getCurrentFileLines().get(bugLineNum - 1);
        switch (type) {
            case "float": {
                // In a hex integer such as 0x1F a trailing 'f' or 'd' is a hex digit, so those are
                // left alone; an 'f' in either case counts as present. Example: "1.5" becomes
                // "1.5f" and "2d" becomes "2f".
                if (!isHexInteger(value) && !value.toLowerCase(Locale.US).endsWith("f")) {
                    final String newValue = stripTypeSuffix(value) + "f";
                    fixCode = line.substring(0, columnFrom) + newValue + line.substring(columnTo);
                    break;
                }
                break;
            }
            case "double": {
                // Same as float with 'd': "1.5f" becomes "1.5d".
                if (!isHexInteger(value) && !value.toLowerCase(Locale.US).endsWith("d")) {
                    final String newValue = stripTypeSuffix(value) + "d";
                    fixCode = line.substring(0, columnFrom) + newValue + line.substring(columnTo);
                    break;
                }
                break;
            }
            case "long": {
                // Case-sensitive, so "5l" and "5" both become "5L".
                if (!value.endsWith("L")) {
                    final String newValue = stripTypeSuffix(value) + "L";
                    fixCode = line.substring(0, columnFrom) + newValue + line.substring(columnTo);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        return fixCode;
    }

    /**
     * Called only after fixCode returned a non-empty line, which happens only for the three types
     * here.
     */
    private String fixDescription(final String type) {
        String fixDesc = null;
        switch (type) {
            case "float": {
                fixDesc = "Append 'f'";
                break;
            }
            case "double": {
                fixDesc = "Append 'd'";
                break;
            }
            case "long": {
                fixDesc = "Append 'L'";
                break;
            }
        }
        return fixDesc;
    }

    /**
     * True for literals starting with "0x" in either case that have no 'p', the binary exponent
     * that marks a hex floating-point literal.
     */
    private static boolean isHexInteger(final String value) {
        final String lower = value.toLowerCase(Locale.US);
        return lower.startsWith("0x") && !lower.contains("p");
    }

    private static String stripTypeSuffix(final String value) {
        // Only a trailing type suffix is dropped; hex digits and exponents belong to the value
        final boolean isHex = value.startsWith("0x") || value.startsWith("0X");
        // Example: "10L" becomes "10", "0xFFl" becomes "0xFF" and "0x1F" stays as is.
        return value.replaceAll(isHex ? "[lL]$" : "[lLfFdD]$", "");
    }

    private void check(final CompilationUnit compilationUnit, final NumberLiteral node) {
        final String value = node.toString();
        // The chain is literal, then fragment, then declaration. Bare initializers of float, double
        // and long declarations are left to the fragment check so they are not reported twice.
        // Other declarations and literals nested deeper, as in 'long x = -1l;', are handled here.
        final ASTNode parentParent = node.getParent().getParent();
        // Stays empty when the grandparent is not a declaration, which lets the literal through to
        // the lower-case check below.
        String declType = "";
        if (parentParent instanceof FieldDeclaration) {
            declType = ((FieldDeclaration) parentParent).getType().toString();
        } else if (parentParent instanceof VariableDeclarationStatement) {
            declType = ((VariableDeclarationStatement) parentParent).getType().toString();
        }
        if ("float".equals(declType) || "double".equals(declType) || "long".equals(declType)) {
            return;
        }
        // Only a lower-case 'l' is reported here; unsuffixed literals outside the skipped
        // declarations stay as they are.
        if (value.endsWith("l")) {
            final int bugLineNum = compilationUnit.getLineNumber(node.getStartPosition());
            final int columnFrom = compilationUnit.getColumnNumber(node.getStartPosition());
            final int columnTo = compilationUnit
                    .getColumnNumber(node.getStartPosition() + node.getLength());
            // columnFrom is 0-based, so plus one gives the 1-based reported column.
            final DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, columnFrom + 1);
            final String line = getCurrentFileLines().get(bugLineNum - 1);
            final String newValue = stripTypeSuffix(value) + "L";
            // Rebuilt from the unchanged file text, so two literals on one line yield two separate
            // line fixes, each changing only its own literal.
            final String fixCode = line.substring(0, columnFrom) + newValue + line.substring(columnTo);
            JavaCodeUtils.updateLine(instance, bugLineNum, fixCode);
            instance.setFixDesc("Replace 'l' with 'L'");
            saveDefectInstance(instance);
        }
    }

    /**
     * Get the info of current defect fix.
     *
     * @return - A {@link FixerInfo} object containing the {@link DefectFixerType4Java} enum constant and description string
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field; later calls return the same
        // object.
        if (fixerInfo == null) {
            final FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.UPPER_ELL_RULE;
            fixerInfo.description = DefectFixerType4Java.UPPER_ELL_RULE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
