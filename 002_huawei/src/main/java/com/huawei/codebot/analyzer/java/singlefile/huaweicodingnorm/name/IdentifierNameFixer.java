/*
 * Checks declared names against two rules: word characters only, and a length between a minimum
 * and a configurable maximum. One ASTVisitor passes the names of type, enum, enum constant,
 * method, parameter and variable-fragment declarations to checkIdentifier. It requires at least 2
 * characters for type and method names and at least 1 for the others. checkIdentifier saves at
 * most one instance per name, with a message naming whichever rule failed. The maximum comes from
 * the "maxLength" option, is parsed once per fixer instance, and is limited to 64.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.EnumDeclaration;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IdentifierNameFixer can detect if identifier name is valid according to the java coding norm.
 * It contains checks for identifier characters and length.
 */
public class IdentifierNameFixer extends JavaGenericDefectFixer {

    private static final Logger log = LoggerFactory.getLogger(IdentifierNameFixer.class);

    private static final int MAX_LENGTH_DEFAULT_VALUE = 64;

    /**
     * This must stay declared before maxLength. Field initializers run in order, and
     * getCustomMaxLength reads this value. If the order were swapped, it would see null, and
     * Integer.parseInt(null) would throw and silently fall back to 64.
     */
    private final String MAX_LENGTH = RuleOptions.getLocalOption("IdentifierName", "maxLength",
            String.valueOf(MAX_LENGTH_DEFAULT_VALUE));

    private final int maxLength = getCustomMaxLength();

    /**
     * Without the UNICODE_CHARACTER_CLASS flag, \w covers only ASCII letters, digits and '_'.
     * Names using '$' or letters such as 'é' therefore fail.
     */
    private final Pattern PATTERN = Pattern.compile("\\w+");

    /**
     * Minimum length for type and method names.
     */
    private static final int IDENTIFIER_MIN_LENGTH_COMMON = 2;
    /**
     * Minimum length for enum, enum constant, parameter and variable names, so single-letter names
     * like "i" are allowed.
     */
    private static final int IDENTIFIER_MIN_LENGTH_EXCEPTION = 1;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();

        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(TypeDeclaration node) {
                checkIdentifier(compilationUnit, node.getName(), IDENTIFIER_MIN_LENGTH_COMMON);
                return super.visit(node);
            }

            @Override
            public boolean visit(EnumDeclaration node) {
                checkIdentifier(compilationUnit, node.getName(), IDENTIFIER_MIN_LENGTH_EXCEPTION);
                return super.visit(node);
            }

            @Override
            public boolean visit(EnumConstantDeclaration node) {
                checkIdentifier(compilationUnit, node.getName(), IDENTIFIER_MIN_LENGTH_EXCEPTION);
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodDeclaration node) {
                checkIdentifier(compilationUnit, node.getName(), IDENTIFIER_MIN_LENGTH_COMMON);
                return super.visit(node);
            }

            @Override
            public boolean visit(SingleVariableDeclaration node) {
                checkIdentifier(compilationUnit, node.getName(), IDENTIFIER_MIN_LENGTH_EXCEPTION);
                return super.visit(node);
            }

            @Override
            public boolean visit(VariableDeclarationFragment node) {
                checkIdentifier(compilationUnit, node.getName(), IDENTIFIER_MIN_LENGTH_EXCEPTION);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    /**
     * The third parameter is the minimum length. The upper bound always comes from the maxLength
     * field.
     */
    private void checkIdentifier(CompilationUnit compilationUnit, SimpleName simpleName, int identifierLength) {
        String identifier = simpleName.getIdentifier();
        boolean isSuitablePattern = PATTERN.matcher(identifier).matches();
        // Example with maxLength 64: a variable named "i" passes (minimum 1), but a method named
        // "f" fails (minimum 2).
        boolean isSuitableLength = identifier.length() >= identifierLength && identifier.length() <= maxLength;
        if (isSuitablePattern && isSuitableLength) {
            return;
        }

        String message = "";
        // Execution reaches this point only when at least one rule failed, so a passing pattern
        // means only the length was wrong.
        if (isSuitablePattern) {
            message = "The length of identifier '" + identifier + "' should be between " + identifierLength + " and " + maxLength + ".";
        }
        if (!isSuitablePattern && isSuitableLength) {
            message = "The characters of identifier '" + identifier + "' should be letters, numbers, or underscores.";
        }
        if (!isSuitablePattern && !isSuitableLength) {
            message = "The characters of identifier '" + identifier + "' should be letters, numbers, or underscores and the length should be between "
                            + identifierLength + " and " + maxLength + ".";
        }

        DefectInstance instance = createDefectInstance(compilationUnit, simpleName);
        instance.setMessage(message);
        saveDefectInstance(instance);
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.IDENTIFIER_NAME;
            fixerInfo.description = DefectFixerType4Java.IDENTIFIER_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    /**
     * Example: the option "100" is clamped to 64, and "abc" logs an error and also gives 64. The
     * option can therefore only lower the limit. A value of 0 makes every name fail the length
     * check.
     */
    private int getCustomMaxLength() {
        int customMaxLength;
        try {
            customMaxLength = Integer.parseInt(MAX_LENGTH);
        } catch (NumberFormatException e) {
            log.error("number format exception");
            customMaxLength = MAX_LENGTH_DEFAULT_VALUE;
        }

        if (customMaxLength < 0 || customMaxLength > MAX_LENGTH_DEFAULT_VALUE) {
            customMaxLength = MAX_LENGTH_DEFAULT_VALUE;
        }
        return customMaxLength;
    }
}
