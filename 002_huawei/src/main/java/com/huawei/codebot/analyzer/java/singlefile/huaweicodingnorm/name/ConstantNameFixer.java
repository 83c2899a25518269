/*
 * Checks that constant fields and enum constants are named in uppercase with '_', proposes a
 * renamed line for each one that is not, and can optionally flag numeric literals used as binary
 * operands. One ASTVisitor sends field declarations, enum constants and infix expressions to their
 * checks. The naming checks share a map from line number to rewritten line text, so several
 * renames on one line build up in a single line. After traversal, resetInstanceFixCode gives every
 * instance on a rewritten line the final text. generateFixCode later writes that text back through
 * JavaCodeUtils.updateLine.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.name;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.RuleOptions;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.EnumConstantDeclaration;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.InfixExpression;
import org.eclipse.jdt.core.dom.NumberLiteral;
import org.eclipse.jdt.core.dom.SimpleName;

public class ConstantNameFixer extends JavaGenericDefectFixer {

    /**
     * Names that already match, using only uppercase letters, digits, '_', '$' and '￥', produce no
     * defect.
     */
    private static final Pattern CONSTANT = Pattern.compile("[A-Z0-9_$￥]+");
    /**
     * Matches lowercase letters followed only by digits, '_', '$' or '￥'. For example "max" and
     * "abc_1" match, while "max_value" does not because letters follow the underscore.
     */
    private static final Pattern LOWER_CASE_CONSTANT = Pattern.compile("[a-z$￥]+[0-9_$￥]*");
    /**
     * Accepts almost any run of letters, digits, '_', '$' and '￥'. Names like "max_value" or
     * "maxSize" that fail the lowercase pattern therefore get the camel-case conversion.
     */
    private static final Pattern HUMP_CONSTANT = Pattern.compile(
            "([a-z0-9_$￥]|[A-Z0-9_$￥])+((\\d)|([A-Z0-9_$￥][a-z0-9_$￥]+))*([A-Z0-9_$￥])?");

    /**
     * Only the value "true", compared ignoring case, turns on the numeric-literal check. Any other
     * text leaves it off.
     */
    private final String checkDevilNumber = RuleOptions.getLocalOption(
            "ConstantName", "checkDevilNumber", "false");

    private static final String TRUE = "true";

    private final String customConstantType = RuleOptions.getLocalOption(
            "ConstantName", "customConstantType", "");

    /**
     * Constants whose declared type text ends with one of these suffixes are not checked.
     */
    private static final List<String> DEFAULT_EXCEPTIONAL_LIST = Arrays.asList("Logger", "Lock", "Log");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        boolean checkDevilNumberFlag = TRUE.equalsIgnoreCase(checkDevilNumber);
        // Keys are 1-based line numbers. Each value is that line's text with every rename so far
        // applied.
        Map<Integer, String> fixLineMap = new HashMap<>();
        List<String> allExceptionalList = getAllExceptionalList();
        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(FieldDeclaration node) {
                checkField(compilationUnit, node, fixLineMap, allExceptionalList);
                return super.visit(node);
            }

            @Override
            public boolean visit(EnumConstantDeclaration node) {
                checkEnumConstant(compilationUnit, node, fixLineMap);
                return super.visit(node);
            }

            @Override
            public boolean visit(InfixExpression node) {
                checkDevilNumber(compilationUnit, node, checkDevilNumberFlag);
                return super.visit(node);
            }
        });

        // This must run after the whole traversal. An instance saved early on a line holds only
        // the renames made up to that point, and later names on the same line keep changing the
        // map entry.
        resetInstanceFixCode(fixLineMap);
        return getCurrentFileDefectInstances();
    }

    private void checkField(CompilationUnit compilationUnit, FieldDeclaration node,
            Map<Integer, String> fixLineMap, List<String> allExceptionalList) {
        // Fields that JavaCodeUtils.isConstant rejects are ignored entirely.
        if (!JavaCodeUtils.isConstant(node)) {
            return;
        }

        // The test is a suffix test on the type's source text. For example "ReentrantLock" ends
        // with "Lock" and is exempt, while "List<Logger>" ends with ">" and is still checked.
        if (allExceptionalList.stream().anyMatch(x -> node.getType().toString().endsWith(x))) {
            return;
        }

        // A declaration with several fragments, such as "a = 1, b = 2", reports each name it
        // yields separately.
        JavaCommentUtil.getSimpleNames(node).forEach(simpleName -> {
            String identifier = simpleName.getIdentifier();
            if (identifier.equals("serialVersionUID")) {
                return;
            }
            // The instance is created for every name, but setDefectInstance saves it only if the
            // name fails the uppercase pattern.
            DefectInstance instance = createDefectInstance(compilationUnit, simpleName);
            instance.setMessage("Should name constant '" + identifier + "' with uppercase letters and '_'");
            setDefectInstance(identifier, instance, fixLineMap);
        });
    }

    private void checkEnumConstant(CompilationUnit compilationUnit, EnumConstantDeclaration node,
            Map<Integer, String> fixLineMap) {
        // Enum constants are checked without any type exemption, and serialVersionUID is not
        // skipped here.
        SimpleName simpleName = node.getName();
        DefectInstance instance = createDefectInstance(compilationUnit, simpleName);
        String identifier = simpleName.getIdentifier();
        instance.setMessage("Should name enum constant '" + identifier + "' with uppercase letters and '_'");
        setDefectInstance(identifier, instance, fixLineMap);
    }

    /**
     * Builds the renamed identifier, splices it into the current line text, records the result in
     * fixLineMap and saves the instance. Nothing is saved for names already in uppercase form.
     */
    private void setDefectInstance(String identifier, DefectInstance instance, Map<Integer, String> fixLineMap) {
        if (!CONSTANT.matcher(identifier).matches()) {
            String fixIdentifier = "";
            if (LOWER_CASE_CONSTANT.matcher(identifier).matches()) {
                fixIdentifier = getLowerCaseFixIdentifier(identifier);
            } else if (HUMP_CONSTANT.matcher(identifier).matches()) {
                fixIdentifier = getHumpFixIdentifier(identifier);
            }

            // The line and column are treated as 1-based, hence the "- 1" when indexing the file
            // lines and the substring offsets.
            int bugLineNum = instance.getMainBuggyLineNumber();
            int bugColumnNum = instance.getMainBuggyColumnNumber();
            String originCode = getCurrentFileLines().get(bugLineNum - 1);
            // Renames earlier on the line (visited in source order) moved this name by the change
            // in the line's length.
            int shift = 0;
            // Starting from the already-rewritten line keeps earlier renames on the same line.
            // Starting from the original text would discard them.
            if (fixLineMap.containsKey(bugLineNum)) {
                shift = fixLineMap.get(bugLineNum).length() - originCode.length();
                originCode = fixLineMap.get(bugLineNum);
            }
            // Worked example: for the line "int maxSize = 1, minSize = 2;", the first fix gives
            // "int MAX_SIZE = 1, minSize = 2;" (one character longer). For minSize at column 18
            // the shift is 1, so the text is cut at index 18, "MIN_SIZE" is inserted, and the rest
            // resumes at index 18 + 1 + 7 - 1 = 25, which is " = 2;".
            String fixCode = originCode.substring(0, bugColumnNum - 1 + shift) + fixIdentifier
                    + originCode.substring(bugColumnNum + shift + identifier.length() - 1);
            fixLineMap.put(bugLineNum, fixCode);
            // This value may still lack renames later on the same line. resetInstanceFixCode
            // replaces it after the traversal.
            instance.getContext().add("fixCode", fixCode);
            saveDefectInstance(instance);
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (this.fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.CONSTANT_NAME;
            fixerInfo.description = DefectFixerType4Java.CONSTANT_NAME.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        int lineNumber = defectInstance.getMainBuggyLineNumber();
        if (defectInstance.getContext().get("fixCode") == null) {
            return;
        }
        // The context holds a list per key, and the first entry is the one used.
        // resetInstanceFixCode relies on this by clearing the key before adding the final line.
        String fixCode = (String) defectInstance.getContext().get("fixCode").get(0);
        JavaCodeUtils.updateLine(defectInstance, lineNumber, fixCode);
        defectInstance.setFixDesc("Convert lowercase letters to uppercase letters");
    }

    /**
     * Uppercases each character in turn. For example "abc_1" becomes "ABC_1".
     */
    private String getLowerCaseFixIdentifier(String identifier) {
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = identifier.toCharArray();
        for (char c : chars) {
            stringBuilder.append(Character.toUpperCase(c));
        }
        return stringBuilder.toString();
    }

    /**
     * Uppercases every letter and inserts '_' where an uppercase letter follows a lowercase one.
     * For example "maxSize" becomes "MAX_SIZE", while "HTTPServer" becomes "HTTPSERVER" because
     * the capitals are consecutive.
     */
    private String getHumpFixIdentifier(String identifier) {
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = identifier.toCharArray();
        // Points at the last letter seen. Non-letters never update it, so digits are skipped when
        // judging the previous case: "value2Max" becomes "VALUE2_MAX".
        int lastIndex = 0;
        boolean lastUpperCaseFlag = false;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (!Character.isUpperCase(c) && !Character.isLowerCase(c)) {
                stringBuilder.append(c);
            } else {
                boolean isUpperCaseFlag = Character.isUpperCase(c);
                if (i >= 1) {
                    if (!Character.isUpperCase(chars[lastIndex])
                            && !Character.isLowerCase(chars[lastIndex])) {
                        lastUpperCaseFlag = true;
                    } else {
                        lastUpperCaseFlag = Character.isUpperCase(chars[lastIndex]);
                    }
                }

                // This prevents a doubled underscore. In "my_Value" the builder already ends with
                // "_" when 'V' arrives, giving "MY_VALUE".
                boolean isNotEndsWithUnderLine = !stringBuilder.toString().endsWith("_");
                boolean isCurrentUpperCaseLastLowerCase = isUpperCaseFlag && !lastUpperCaseFlag && i >= 1;
                boolean isAppendFlag = isNotEndsWithUnderLine && isCurrentUpperCaseLastLowerCase;

                stringBuilder = isAppendFlag ? stringBuilder.append("_") : stringBuilder;
                stringBuilder.append(Character.toUpperCase(c));
                lastIndex = i;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Gives each saved instance on a rewritten line the final line text, so every fix on that line
     * carries all of the line's renames.
     */
    private void resetInstanceFixCode(Map<Integer, String> fixLineMap) {
        List<DefectInstance> list = getCurrentFileDefectInstances();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            DefectInstance defectInstance = list.get(i);
            int lineNumber = defectInstance.getMainBuggyLineNumber();
            // Matching uses the line number alone, so every instance saved on a rewritten line
            // receives the same text.
            if (fixLineMap.containsKey(lineNumber)) {
                // "add" appends to the key's list, so the old partial line must be removed first.
                // Otherwise generateFixCode would still read it as the first entry.
                defectInstance.getContext().remove("fixCode");
                defectInstance.getContext().add("fixCode", fixLineMap.get(lineNumber));
            }
        }
    }

    /**
     * Only the direct left and right operands are examined. In "a + 2 * 3" the outer expression
     * finds no literal, but the visitor also visits "2 * 3" and flags both numbers there.
     */
    private void checkDevilNumber(CompilationUnit compilationUnit, InfixExpression node, boolean checkDevilNumberFlag) {
        if (!checkDevilNumberFlag) {
            return;
        }
        Expression leftOperand = node.getLeftOperand();
        Expression rightOperand = node.getRightOperand();
        checkDevilNumber(compilationUnit, leftOperand);
        checkDevilNumber(compilationUnit, rightOperand);
    }

    /**
     * Any number literal is flagged, including 0 and 1, and the message shows the token as
     * written, such as "0x10".
     */
    private void checkDevilNumber(CompilationUnit compilationUnit, Expression node) {
        if (!(node instanceof NumberLiteral)) {
            return;
        }
        NumberLiteral numberLiteral = (NumberLiteral) node;
        DefectInstance instance = createDefectInstance(compilationUnit, numberLiteral);
        String identifier = numberLiteral.getToken();
        String message = "Avoid using devil's number '" + identifier + "', which should be defined as constant.";
        instance.setMessage(message);
        saveDefectInstance(instance);
    }

    /**
     * Custom type names are appended after the three defaults, skipping exact duplicates. Entries
     * are not trimmed, so " Lock" counts as a separate suffix.
     */
    private List<String> getAllExceptionalList() {
        if (StringUtils.isBlank(customConstantType)) {
            return DEFAULT_EXCEPTIONAL_LIST;
        }
        String[] typeArray = customConstantType.split(",");
        List<String> allExceptionalList = new ArrayList<>(DEFAULT_EXCEPTIONAL_LIST);
        for (String typeStr : typeArray) {
            if (!allExceptionalList.contains(typeStr)) {
                allExceptionalList.add(typeStr);
            }
        }
        return allExceptionalList;
    }
}
