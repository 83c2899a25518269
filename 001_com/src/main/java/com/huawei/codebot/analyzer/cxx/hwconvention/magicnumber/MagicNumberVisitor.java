/*
 * Reports numeric literals that escape every exemption, with at most one defect per source line,
 * under the magic-number rule. detectDefectsForFileModel reloads the static rule options, and
 * create then indexes the file's comments and collects tagged suppression ranges. create also
 * takes a set of typedef, const and static_assert lines from removeLines, then walks every
 * expression with an ASTVisitor. visitExpression keeps only literal expressions that are not
 * lvalues and filters them through isSuppressed, the letter test, skipCase and the removed-line
 * set before saving a defect. The options are static and shared by all instances, while the
 * suppression lists and cxxFileModel belong to each instance and are rebuilt by create on each
 * call.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.magicnumber;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayModifier;
import org.eclipse.cdt.core.dom.ast.IASTArraySubscriptExpression;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTUnaryExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTTemplateId;

public class MagicNumberVisitor extends CxxGenericDefectFixer {
    /**
     * Matches any ASCII letter, so a literal such as 10U, 1.5f or 0x1F counts as text rather than
     * a plain number, unless the hexadecimal option lets 0x literals through.
     */
    static final Pattern CHAR_PATTERN = Pattern.compile("[a-zA-Z]");

    static final Pattern NON_NUMBER_PATTERN = Pattern.compile("^[\\u4E00-\\u9FA5A-Za-z_]+$");

    /**
     * These option values are read once when the class loads and read again by initArguments
     * before each file is analysed.
     */
    static boolean checkHexadecimal = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "check_hexadecimal", false);
    static boolean checkArrayIndex = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "check_array_index", true);
    static boolean checkTemplateArg = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "check_template_arg", true);
    static boolean enableCommentSuppress = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "enable_comment_suppress", true);
    /**
     * Both tags must be non-empty and different for create to collect suppression ranges, so with
     * the empty defaults no range is collected.
     */
    static String startSuppressionTag = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "start_suppression_tag", "");
    static String endSuppressionTag = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "end_suppression_tag", "");
    /**
     * The option text is split on commas; an empty option yields a single empty entry, which the
     * suppression checks skip as blank.
     */
    static String[] suppressionNumbers = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "suppression_numbers", "").split(",");
    static String[] suppressionKeywords = CXXRuleOptions.getLocalOrGlobalOption(
            DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "suppression_keywords", "").split(",");

    /**
     * Parallel lists filled by create, in which the i-th start-tag line pairs with the i-th
     * end-tag line to form an inclusive suppressed range.
     */
    private List<Integer> startSuppressionLines = new ArrayList<>();
    private List<Integer> endSuppressionLines = new ArrayList<>();

    /**
     * Set by create and read by lineContainsKeyword and visitExpression, so create must run before
     * either of them.
     */
    private CxxFileModel cxxFileModel = null;

    private void create(CxxFileModel fileModel) {

        // Clearing here keeps ranges found in a previously analysed file from suppressing lines in
        // this one.
        startSuppressionLines.clear();
        endSuppressionLines.clear();
        cxxFileModel = fileModel;
        // commentMap keys comment text by starting line, commentEndLineNumber lets skipCase find a
        // comment ending just above a literal, and magicLineNum records lines already reported or
        // excluded.
        Set<Integer> commentStartLineNumber = new HashSet<>();
        Map<Integer, String> commentMap = new HashMap<>();
        Set<Integer> commentEndLineNumber = new HashSet<>();
        Set<Integer> magicLineNum = new HashSet<>();

        boolean extractSuppressionLines = false;
        // Identical tags are rejected because any comment that starts with the start tag would be
        // taken as a start, so none could ever count as an end.
        if (!StringUtils.isEmpty(startSuppressionTag) && !StringUtils.isEmpty(endSuppressionTag)
                && !startSuppressionTag.equals(endSuppressionTag)) {
            extractSuppressionLines = true;
        }
        //get comment range
        if (enableCommentSuppress) {
            for (IASTComment comment : fileModel.getAstTranlationUnit().getComments()) {
                int startingLineNumber = comment.getFileLocation().getStartingLineNumber();
                int endingLineNumber = comment.getFileLocation().getEndingLineNumber();
                commentStartLineNumber.add(startingLineNumber);
                commentEndLineNumber.add(endingLineNumber);
                // Several comments starting on the same line are concatenated, so skipCase
                // searches all of them.
                if (commentMap.containsKey(startingLineNumber)) {
                    String lastComment = commentMap.get(startingLineNumber);
                    commentMap.put(startingLineNumber, lastComment + comment.getRawSignature());
                } else {
                    commentMap.put(startingLineNumber, comment.getRawSignature());
                }
                if (extractSuppressionLines) {
                    // Drops the first two characters of the comment's text, then trims, so a tag
                    // must lead the text. A start tag records the comment's first line and an end
                    // tag records its last line.
                    String commentContent = comment.toString().substring(2).trim();
                    if (commentContent.startsWith(startSuppressionTag)) {
                        startSuppressionLines.add(startingLineNumber);
                    } else if (commentContent.startsWith(endSuppressionTag)) {
                        endSuppressionLines.add(endingLineNumber);
                    }
                }
            }
        }
        // get no-check code line set
        Set<Integer> needRemoveLines = removeLines(fileModel);
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitExpressions = true;
            }

            @Override
            public int visit(IASTExpression expression) {
                visitExpression(expression, magicLineNum, commentEndLineNumber, commentMap, needRemoveLines);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private boolean matchesCharPattern(String expression) {
        // Example: with check_hexadecimal on, "0x20" returns false and is checked as a number;
        // with it off, the x matches and the literal is skipped. "100" has no letter and returns
        // false either way.
        if (checkHexadecimal && (expression.startsWith("0x") || expression.startsWith("0X"))) {
            return false;
        }
        return CHAR_PATTERN.matcher(expression).find();
    }

    private boolean isSuppressedByComment(int line) {
        if (startSuppressionLines.isEmpty() || endSuppressionLines.isEmpty()) {
            return false;
        }

        int size = Math.min(startSuppressionLines.size(), endSuppressionLines.size());

        for (int id = 0; id < size; ++id) {
            if (line >= startSuppressionLines.get(id) && line <= endSuppressionLines.get(id)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSuppressedByNumber(IASTExpression expression) {
        if (suppressionNumbers == null) {
            return false;
        }

        // Compares the literal's exact source text, so "100" in suppression_numbers does not
        // suppress "100.0" or "0100".
        String numberText = expression.getRawSignature();

        for (String suppressionNumber : suppressionNumbers) {
            if (StringUtils.isBlank(suppressionNumber)) {
                continue;
            }

            if (suppressionNumber.equals(numberText)) {
                return true;
            }
        }

        return false;
    }

    private boolean lineContainsKeyword(int line) {
        List<String> codeLines = cxxFileModel.getFileLines();

        // line is 1-based; a line past the end of the file yields false instead of an index error.
        if (codeLines == null || codeLines.size() < line) {
            return false;
        }

        String lineCode = codeLines.get(line - 1);

        for (String keyword : suppressionKeywords) {
            if (StringUtils.isBlank(keyword)) {
                continue;
            }

            // Uses a plain substring test on the whole line, so a keyword also matches inside a
            // longer identifier or inside a comment on that line.
            if (lineCode.contains(keyword)) {
                return true;
            }
        }

        return false;
    }

    private boolean isSuppressed(IASTExpression expression) {
        int line = expression.getFileLocation().getStartingLineNumber();
        // All three tests use the literal's starting line, and any one of them is enough to
        // suppress it.
        return isSuppressedByComment(line) || isSuppressedByNumber(expression) || lineContainsKeyword(line);
    }

    private void visitExpression(IASTExpression expression, Set<Integer> magicLineNum,
            Set<Integer> commentEndLineNumber, Map<Integer, String> commentMap,
            Set<Integer> needRemoveLines) {
        // Expressions with no file location cannot be placed on a line, so they are ignored.
        if (expression == null || expression.getFileLocation() == null) {
            return;
        }
        int expressionLineNumber = expression.getFileLocation().getStartingLineNumber();
        // A line that was already reported or excluded is not checked again, which limits each
        // line to one defect.
        if (magicLineNum.contains(expressionLineNumber)) {
            return;
        }
        // Only literals that are not lvalues are candidates, and any literal whose text contains
        // an ASCII letter stops here.
        if (expression instanceof IASTLiteralExpression && !expression.isLValue()) {
            if (isSuppressed(expression) || matchesCharPattern(expression.getRawSignature())) {
                return;
            }

            String expressionRawSignature = expression.getRawSignature();
            IASTNode parentNode = expression.getParent();
            // grandNode is taken from the literal's original parent, before the unary adjustment
            // below.
            IASTNode grandNode = expression.getParent().getParent();
            if (!checkTemplateArg) {
                if (parentNode instanceof CPPASTTemplateId) {
                    return;
                }
            }

            // For a signed literal such as -5, the parent is the unary minus, so the node above it
            // is used as the parent. parentNode and grandNode then refer to the same node.
            if (parentNode instanceof IASTUnaryExpression) {
                parentNode = expression.getParent().getParent();
            }

            if (skipCase(expressionRawSignature, parentNode, grandNode, commentMap, expressionLineNumber,
                    commentEndLineNumber)) {
                return;
            }
            // The line is marked before the removed-line test, so an excluded line is also
            // recorded and skipped quickly for any later literal on it.
            magicLineNum.add(expressionLineNumber);
            if (needRemoveLines.contains(expressionLineNumber)) {
                return;
            }
            // The message appends "The number is " and the literal text directly to the rule
            // description.
            String defectMsg = getFixerInfo().getDescription() + "The number is " + expressionRawSignature;
            int column = cxxFileModel.getColumnNumber(expression.getFileLocation());
            saveDefectInstance(expressionLineNumber, column, defectMsg);
        }
    }

    private boolean isArrayIndex(IASTNode parentNode) {
        // Walks outward from the parent: reaching a declaration or compound statement first means
        // the literal is not inside a subscript. Example: in a[3] the parent is the subscript
        // expression, so the result is true.
        for (IASTNode node = parentNode; node != null; node = node.getParent()) {
            if (node instanceof IASTDeclaration || node instanceof IASTCompoundStatement) {
                return false;
            }
            if (node instanceof IASTArraySubscriptExpression) {
                return true;
            }
        }
        return false;
    }

    private boolean isSpecialExpression(String expressionRawSignature, IASTNode parentNode) {
        // Quoted character literals such as 'A' or '7' are exempt.
        if (expressionRawSignature.startsWith("'") && expressionRawSignature.endsWith("'")) {
            return true;
        } else if (matchesCharPattern(expressionRawSignature) && !(parentNode instanceof IASTCaseStatement)) {
            return true;
        } else if (!checkArrayIndex && isArrayIndex(parentNode)) {
            return true;
        } else if (NON_NUMBER_PATTERN.matcher(expressionRawSignature).find()
                && (parentNode instanceof IASTCaseStatement)) {
            // identifier-like case label
            return true;
        }
        return false;
    }

    private boolean skipCase(String expressionRawSignature, IASTNode parentNode, IASTNode grandNode,
            Map<Integer, String> commentMap, int expressionLineNumber,
            Set<Integer> commentEndLineNumber) {
        // Exemptions are tried in this order: the fixed values in specialNum, isSpecialExpression,
        // a call inside an initializer list, an array declarator size, the initializer and
        // enumerator contexts in specialCase, and then an explanatory comment.
        if (specialNum(expressionRawSignature) || isSpecialExpression(expressionRawSignature, parentNode)) {
            return true;
        } else if (parentNode instanceof IASTFunctionCallExpression && grandNode instanceof IASTInitializerList) {
            return true;
        } else if (parentNode instanceof IASTArrayModifier || grandNode instanceof IASTArrayModifier) {
            return true;
        } else if (specialCase(parentNode, grandNode)) {
            return true;
        }
        // A comment starting on the literal's own line exempts it if it contains the literal's
        // text. This is a substring match, so a literal 8 is exempt beside a comment that mentions
        // 128.
        if (commentMap.containsKey(expressionLineNumber)) {
            String commentRawSignature = commentMap.get(expressionLineNumber);
            if (commentRawSignature.contains(expressionRawSignature)) {
                return true;
            }
        }
        if (commentEndLineNumber.contains(expressionLineNumber - 1)) {
            int startNum = getCommentStartNum(commentMap, expressionLineNumber - 1);
            if (startNum > 0) {
                String commentRawSignature = commentMap.get(startNum);
                if (commentRawSignature.contains(expressionRawSignature)) {
                    return true;
                }
            }
        }
        return false;
    }

    private int getCommentStartNum(Map<Integer, String> commentMap, int lineNum) {
        // Returns the nearest line at or before lineNum where a comment starts, or -1 if there is
        // none; skipCase treats any result of 0 or less as not found.
        while (lineNum >= 0 && !commentMap.containsKey(lineNum)) {
            lineNum--;
        }
        return lineNum;
    }

    private boolean specialNum(String expressionRawSignature) {
        // These are exact text matches only, so "1.00" or "00" are not in this set.
        return (expressionRawSignature.equals("0") || expressionRawSignature.equals("0.0")
                || expressionRawSignature.equals("1")
                || expressionRawSignature.equals("1.0") || expressionRawSignature.equals("-1"));
    }

    /**
     * Walks the ancestors and returns true at the first initializer list or equals initializer.
     */
    private boolean isInInitializer(IASTNode parentNode) {
        for (IASTNode node = parentNode; node != null; node = node.getParent()) {
            if (node instanceof IASTInitializerList || node instanceof IASTEqualsInitializer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isInInitializer, but also accepts enumerators and field declarators, so literals in any
     * initializer, enum value or bit-field width are exempt.
     */
    private boolean isInInitializerOrEnumerator(IASTNode parentNode) {
        for (IASTNode node = parentNode; node != null; node = node.getParent()) {
            if (node instanceof IASTInitializerList
                    || node instanceof IASTEqualsInitializer
                    || node instanceof IASTEnumerationSpecifier.IASTEnumerator
                    || node instanceof IASTFieldDeclarator) {
                return true;
            }
        }
        return false;
    }

    private boolean specialCase(IASTNode parentNode, IASTNode grandNode) {
        if (isInInitializerOrEnumerator(parentNode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The text patterns here are applied by removeLines to trimmed lines; TYPEDEF_PATTERN finds a
     * leading typedef.
     */
    static final Pattern TYPEDEF_PATTERN = Pattern.compile("^typedef");

    /**
     * Matches a line that starts with "typedef enum" or with "enum", which is the opening line of
     * an enum definition.
     */
    static final Pattern TYPEDEF_PATTERN_1 = Pattern.compile("^typedef\\s+(enum)+|(^enum)+");

    static final Pattern TYPEDEF_PATTERN_2 = Pattern.compile("^}\\s*?\\w+;|^}\\s*?;");

    /**
     * Matches any line containing the word const, for example "static const int MAX = 10;", and
     * each such line is excluded.
     */
    static final Pattern CONST_PATTERN = Pattern.compile("\\w+\\s+const|^const|\\bconst\\b");

    /**
     * Builds the set of 1-based lines whose literals are never reported, from two sources: text
     * patterns applied to each trimmed original line, then a pass over declaration specifiers in
     * the AST.
     */
    private Set<Integer> removeLines(CxxFileModel fileModel) {
        Set<Integer> noCheckLines = new HashSet<>();
        List<String> codes = fileModel.getOriginalFileLines();
        for (int lineNum = 0; lineNum < codes.size(); lineNum++) {
            boolean noCheck = false;
            boolean isConst = false;
            String code = codes.get(lineNum).trim();
            // static_assert lines are excluded outright, and the other tests are skipped for them.
            if (code.contains("static_assert")) {
                noCheckLines.add(lineNum + 1);
                continue;
            }
            // A typedef line counts only when it ends with a semicolon on that same line.
            if (TYPEDEF_PATTERN.matcher(code).find()) {
                if (code.endsWith(";")) {
                    noCheckLines.add(lineNum + 1);
                }
            }
            // noCheck is reset for every line, so this rule excludes only the enum's opening line
            // itself; enumerator values are covered by the exemption in specialCase.
            if (TYPEDEF_PATTERN_1.matcher(code).find()) {
                noCheck = true;
            }
            if (noCheck && TYPEDEF_PATTERN_2.matcher(code).find()) {
                noCheck = false;
            }

            if (noCheck) {
                noCheckLines.add(lineNum + 1);
            }

            if (CONST_PATTERN.matcher(code).find()) {
                isConst = true;
            }

            // Each matching line is added whether or not it ends with a semicolon.
            if (isConst) {
                if (code.endsWith(";")) {
                    isConst = false;
                }
                noCheckLines.add(lineNum + 1);
            }
        }
        // typedef and const declarations
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclSpecifiers = true;
            }

            @Override
            public int visit(IASTDeclSpecifier iASTDeclSpecifier) {
                // A typedef or const specifier excludes every line its own location spans, which
                // covers multi-line specifiers such as a typedef struct body.
                if (iASTDeclSpecifier.getStorageClass() == IASTDeclSpecifier.sc_typedef
                        || iASTDeclSpecifier.isConst()) {
                    fillNum(iASTDeclSpecifier.getFileLocation().getStartingLineNumber(),
                            iASTDeclSpecifier.getFileLocation().getEndingLineNumber(), noCheckLines);
                }
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
        return noCheckLines;
    }

    private void fillNum(int start, int end, Set<Integer> numSet) {
        // The range is inclusive, and a start greater than end adds nothing.
        for (int i = start; i <= end; i++) {
            numSet.add(i);
        }
    }


    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
            throws CodeBotRuntimeException {
        // Options are reloaded first so that create and its helpers see the settings for this run.
        initArguments();
        create(fileModel);
        return getCurrentFileDefectInstances();
    }

    private void initArguments() {
        // Mirrors the static initialisers field by field, using the same keys and defaults.
        checkHexadecimal = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "check_hexadecimal", false);
        checkArrayIndex = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "check_array_index", true);
        checkTemplateArg = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "check_template_arg", true);
        enableCommentSuppress = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(), "enable_comment_suppress", true);
        startSuppressionTag = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "start_suppression_tag", "");
        endSuppressionTag = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "end_suppression_tag", "");
        suppressionNumbers = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "suppression_numbers", "").split(",");
        suppressionKeywords = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_MAGICNUMBER.name(),
                "suppression_keywords", "").split(",");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first use and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_MAGICNUMBER;
            info.description = "Do not use magic numbers.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
