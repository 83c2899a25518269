package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.shieldspacefixer;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTConstructorChainInitializer;

/**
 * Checks that decide whether an operator found in a line of C/C++ code is exempt from the spacing
 * check.
 */
public class ShieldSpaceUtils {

    /**
     * Group 1 is the text between a '<' and the nearest following '>', with no further '<' or line
     * break in between.
     */
    private final static Pattern A_COUPLE_ANGLE_BRACKET_PATTERN = Pattern.compile("<([^<\\r\\n]*?)>");

    /**
     * Matches a capitalised identifier, optionally after '(', at the end of the text, e.g. "(Foo "
     * before "*", read as a type rather than an operand.
     */
    private final static Pattern TYPE_PATTERN = Pattern.compile("(?<!\\w)\\(?[A-Z]\\w*\\s*$");

    private final static Pattern NUMBER_PATTERN = Pattern.compile("[0-9]");

    /**
     * Matches e.g. "#define PTR &value", where '&' takes an address.
     */
    private final static Pattern DEFINE_PATTERN = Pattern.compile("#define\\s+[A-Z_]+\\s+&\\w+");

    /**
     * constructor with chain initialization list
     * @param currentNode
     * @return
     */
    public static boolean isConstructorWithChainInitList(IASTNode currentNode) {
        if (currentNode instanceof IASTFunctionDefinition) {
            return Arrays.asList(currentNode.getChildren()).stream()
                    .anyMatch(child -> child instanceof CPPASTConstructorChainInitializer);
        }
        return false;
    }

    /**
     * find next whitespace and regard as a token, then validate whether the operator of binary match the specification
     *
     * @param entry
     * @param lineCode
     * @return
     */
    public static boolean isValidBinaryInMacro(Map.Entry<String, List<String>> entry, String lineCode) {
        // Only the first occurrence of the operator in the line is examined.
        int pos = lineCode.indexOf(entry.getKey());

        String value = lineCode.substring(0, pos);

        // Each exemption below returns false at once, so the first match decides.
        if ((entry.getKey().equals("*") || entry.getKey().equals("&")) && TYPE_PATTERN.matcher(value).find()) {
            return false;
        } else if (value.matches("\\s+")) {
            return false;
        } else if (value.matches(".*[=\\(]\\s*$")) {
            return false;
        } else if (isAngleBracket(lineCode)) {
            return false;
        } else if (isAddressOperator(entry, lineCode)) {
            return false;
        } else if (entry.getKey().equals("<") && lineCode.contains("<std::")) {
            return false;
        } else if (entry.getKey().equals(">") && lineCode.contains(">::")) {
            return false;
        }

        // Lower-casing covers 'E' and 'P' too, so the sign in literals such as "1e-5" or "0x1p+3"
        // is not treated as a binary operator.
        char charPreValue = pos > 0 ? lineCode.toLowerCase(Locale.ROOT).charAt(pos - 1) : ' ';
        if ((entry.getKey().equals("-") || entry.getKey().equals("+"))
                && (charPreValue == 'e' || charPreValue == 'p')) {
            return false;
        }

        return true;
    }

    /**
     * Determines whether the current scenario can be skipped based on the multiplication symbol
     * @param lineCode
     * @return if skip then return true
     */
    public static boolean neekSkipCheckMultiple(String lineCode) {
        boolean skipCheck = false;
        // Starts as skip when there is no '=' or '=' comes after the first '*', e.g. "int *p"
        // skips and "x = a * b" does not.
        int equalPos = lineCode.indexOf('=');
        int multiplePos = lineCode.indexOf('*');
        if (equalPos != -1) {
            if (equalPos > lineCode.indexOf("*")) {
                skipCheck = true;
            }
        } else {
            skipCheck = true;
        }

        // A '*' that is absent or at either end of the line leaves the decision unchanged and
        // avoids reading outside the string.
        if (multiplePos <=0 || multiplePos >= lineCode.length() - 1) {
            skipCheck &= true;
        } else {
            String preChar = "" + lineCode.charAt(multiplePos - 1);
            String afterChar = "" + lineCode.charAt(multiplePos + 1);
            // A digit next to '*' means multiplication, so it always forces the check, e.g. "a*2 =
            // b".
            if (NUMBER_PATTERN.matcher(preChar).matches() || NUMBER_PATTERN.matcher(afterChar).matches()) {
                skipCheck &= false;
            }
        }
        return skipCheck;
    }

    /**
     * whether the operator is address operator or not
     *
     * @param entry
     * @param lineCode
     * @return
     */
    public static boolean isAddressOperator(Map.Entry<String, List<String>> entry, String lineCode) {
        if (!entry.getKey().equals("&")) {
            return false;
        }

        // Catches '&' closing a parenthesised type, e.g. "(Foo &)" or "(Foo & )".
        boolean isCommonAddressOpr = entry.getKey().equals("&")
                && (lineCode.contains("&)") || lineCode.contains("& )"));
        boolean isAddressOprInMacro = DEFINE_PATTERN.matcher(lineCode.trim()).find();
        return isCommonAddressOpr || isAddressOprInMacro;
    }

    /**
     * whether the code line contains angle brackets which contain no greater or lesser operator inside
     *
     * @param lineCode
     * @return
     */
    public static boolean isAngleBracket(String lineCode) {
        Matcher matcher = A_COUPLE_ANGLE_BRACKET_PATTERN.matcher(lineCode);
        if (matcher.find()) {
            String contentInAngleBracket = matcher.group(1);
            // if has greater or lesser operator inside, it is not an angle bracket
            return !isGreaterOrLesserOps(contentInAngleBracket);
        }
        return false;
    }

    /**
     * whether the content inside the angle bracket contains greater or lesser operator
     *
     * @param contentInAngleBracket
     * @return
     */
    public static boolean isGreaterOrLesserOps(String contentInAngleBracket) {
        // not implemented, always false
        return false;
    }

    /**
     * whether the function name is all uppercase or not
     * ASSERT_TRUE(a > b); will generate concept id <, but it is not right
     * therefore, a test to see if the function name is uppercase
     *
     * @param operand operand
     * @return the function name is all uppercase will not close defect
     */
    public static boolean funcNameIsUpperCase(IASTFunctionCallExpression operand) {
        // Digits and underscores are not lowercase, so names like "ASSERT_EQ2" still count as
        // uppercase.
        for (char curChar : operand.getFunctionNameExpression().getRawSignature().toCharArray()) {
            if (Character.isLowerCase(curChar)) {
                return false;
            }
        }
        return true;
    }
}
