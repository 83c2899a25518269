/*
 * Finds horizontal-whitespace defects in a C/C++ source file and can rewrite the offending line
 * with corrected spacing. Detection combines a CDT AST visitor for statements, initializers and
 * enumerators, explicit stack walks over the AST for colons, casts, array declarators and
 * initializer braces, and regex checks on each source line and each macro line. Every check
 * records a DefectContextForShieldFix in defectContxtMap under its 1-based line number. Only after
 * all checks have run are the contexts merged into one defect per line. generateFixCode later
 * reads those contexts back from the defect's "fix_flag" entry and applies their column spans to
 * the original line text. init must run before any check, because it rebuilds the map and the
 * per-line offsets that all AST-based column calculations use.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.shieldspacefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTArrayDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTCastExpression;
import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTFieldDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTInitializer;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorIncludeStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTTypeId;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTConstructorChainInitializer;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTLiteralExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTVisibilityLabel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code style convention check fixer
 */
public class ShieldSpaceConditionalFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(ShieldSpaceConditionalFixer.class);
    /**
     * Maps an operator to the longer tokens that contain it. checkMacroBinaryOp skips a key when
     * any of its listed tokens occurs on the line, so "+" is not reported on a line holding "++"
     * or "+=", and "-" is not reported on a line holding "->".
     */
    final private static Map<String, List<String>> BINARY_OP = new HashMap<>();
    /**
     * Maps the integer keys 1 to 29 to the spelling of a binary or compound-assignment operator,
     * one spelling per key.
     */
    final private static Map<Integer, String> BINARY_OPERATOR_ID_2_VALUE = new HashMap<>();
    /**
     * Matches a '=' with exactly one whitespace character on each side. checkEnumerator reports an
     * enumerator that has '=' but no such match, so "A=1" and "A =1" are reported while "A = 1" is
     * not.
     */
    final private static Pattern EQUAL_PATTERN = Pattern.compile("\\s=\\s");
    /**
     * Matches a word character followed only by blanks up to the end. checkMacroBinaryOp applies
     * it to the text left of a '+' or '-' to see whether an operand ends there.
     */
    final private static Pattern CHAR_SPACE_PATTERN = Pattern.compile("\\w\\s*$");
    /**
     * The mirror of the previous pattern: optional blanks, then a word character at the start. It
     * is applied to the text right of the operator.
     */
    final private static Pattern SPACE_CHAR_PATTERN = Pattern.compile("^\\s*\\w");
    /**
     * Any one of these forms means the for-clause already has acceptable semicolon spacing: ';'
     * followed by blanks, ';' at the end (optionally before a backslash), ";;" as in for(;;), or
     * ";)". checkStatement reports only when none occurs, so one well-spaced semicolon is enough:
     * "for (i = 0; i<n;i++)" passes, while "for (i=0;i<n;i++)" is reported.
     */
    final private static Pattern SEMICOLON_PATTERN = Pattern.compile(";\\s+|;\\\\?$|;;|;\\)");
    /**
     * Character class for one whitespace character other than carriage return or line feed. It
     * keeps the brace, array and cast patterns from matching across a line break next to a brace,
     * name or type.
     */
    final private static String BLANK_BUT_WITHOUT_LINEBREAK_REGREX = "[^\\S\\r\\n]";
    /**
     * Searched for in include directives. Its length, 8, gives the column just after the keyword.
     */
    final private static String INCLUDE_DIRECTIVE = "#include";

    // Matches a pattern like "):value", "): value" or ") :value"
    final private static Pattern NoSpacesBeforeOrAfterColonPattern = Pattern.compile("\\):\\s*\\w+|\\)\\s+:\\w+");
    /**
     * Matches a non-blank character immediately before a line-ending backslash, as in "x\";
     * checkSpacesBeforeBackslash reports such lines.
     */
    final private static Pattern SpacesBeforeBackslashPattern = Pattern.compile("\\S\\\\$");

    /**config value of whether add spaces between braces {}*/
    private static int addSpaceOrNot = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(
            DefectFixerType4C.C_RULE_ID_HORIZON_SPACE_SHIELD.name(), "brace_add_space", 2);

    /**config value of whether check space after include*/
    private boolean checkInclude = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_HORIZON_SPACE_SHIELD.name(), "check_space_after_include", true);
    /**
     * Rebuilt by init for each file. CxxCodeUtils.calcNodeIndentation uses it to turn a node's
     * position into a column on the node's starting line, and every AST-based edit span is
     * measured from that column.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode;
    /**
     * Maps a 1-based line number to every context recorded for that line, in recording order and
     * with duplicates. init creates it empty, and generatreInstanceByDefectContxt consumes it.
     */
    private Map<Integer, List<DefectContextForShieldFix>> defectContxtMap;
    static {
        // Keys run from 1 to 29 in steps of one, and no spelling is used twice.
        BINARY_OPERATOR_ID_2_VALUE.put(1, "*");
        BINARY_OPERATOR_ID_2_VALUE.put(2, "/");
        BINARY_OPERATOR_ID_2_VALUE.put(3, "%");
        BINARY_OPERATOR_ID_2_VALUE.put(4, "+");
        BINARY_OPERATOR_ID_2_VALUE.put(5, "-");
        BINARY_OPERATOR_ID_2_VALUE.put(6, "<<");
        BINARY_OPERATOR_ID_2_VALUE.put(7, ">>");
        BINARY_OPERATOR_ID_2_VALUE.put(8, "<");
        BINARY_OPERATOR_ID_2_VALUE.put(9,">");
        BINARY_OPERATOR_ID_2_VALUE.put(10,"<=");
        BINARY_OPERATOR_ID_2_VALUE.put(11,">=");
        BINARY_OPERATOR_ID_2_VALUE.put(12,"&");
        BINARY_OPERATOR_ID_2_VALUE.put(13,"^");
        BINARY_OPERATOR_ID_2_VALUE.put(14,"|");
        BINARY_OPERATOR_ID_2_VALUE.put(15,"&&");
        BINARY_OPERATOR_ID_2_VALUE.put(16,"||");
        BINARY_OPERATOR_ID_2_VALUE.put(17,"=");
        BINARY_OPERATOR_ID_2_VALUE.put(18,"*=");
        BINARY_OPERATOR_ID_2_VALUE.put(19,"/=");
        BINARY_OPERATOR_ID_2_VALUE.put(20,"%=");
        BINARY_OPERATOR_ID_2_VALUE.put(21,"+=");
        BINARY_OPERATOR_ID_2_VALUE.put(22,"-=");
        BINARY_OPERATOR_ID_2_VALUE.put(23,"<<=");
        BINARY_OPERATOR_ID_2_VALUE.put(24,">>=");
        BINARY_OPERATOR_ID_2_VALUE.put(25,"&=");
        BINARY_OPERATOR_ID_2_VALUE.put(26,"^=");
        BINARY_OPERATOR_ID_2_VALUE.put(27,"|=");
        BINARY_OPERATOR_ID_2_VALUE.put(28,"==");
        BINARY_OPERATOR_ID_2_VALUE.put(29,"!=");

        // Each key's list holds tokens that contain the key text. For '&' this includes forms such
        // as "(&" and ", &" that indicate a unary use rather than a binary one.
        BINARY_OP.put("=", Arrays.asList("<=",">=","==",
                "!=","+=","-=","*=", "/=","%=","|=","&=","^="));
        BINARY_OP.put("+", Arrays.asList("++","+="));
        BINARY_OP.put("-", Arrays.asList("--","->","-=","(-("));
        BINARY_OP.put("<", Arrays.asList("<<","<="));
        BINARY_OP.put(">", Arrays.asList(">>","->",">="));
        BINARY_OP.put("*", Arrays.asList("*=","*)","*("));
        BINARY_OP.put("/", Arrays.asList("/="));
        BINARY_OP.put("%", Arrays.asList("%="));
        BINARY_OP.put("|", Arrays.asList("|=","||"));
        BINARY_OP.put("&", Arrays.asList("&=","&(",")&","(&","&&",", &"));
        BINARY_OP.put("^", Arrays.asList("^="));
        // Compound operators map to a list holding only the empty string. Every line contains the
        // empty string, so the anyMatch test in checkMacroBinaryOp is true for these keys on any
        // line where they occur.
        BINARY_OP.put("^=", Arrays.asList(""));
        BINARY_OP.put("<=", Arrays.asList(""));
        BINARY_OP.put(">=", Arrays.asList(""));
        BINARY_OP.put("==", Arrays.asList(""));
        BINARY_OP.put("!=", Arrays.asList(""));
        BINARY_OP.put("+=", Arrays.asList(""));
        BINARY_OP.put("-=", Arrays.asList(""));
        BINARY_OP.put("*=", Arrays.asList(""));
        BINARY_OP.put("/=", Arrays.asList(""));
        BINARY_OP.put("%=", Arrays.asList(""));
        BINARY_OP.put("|=", Arrays.asList(""));
        BINARY_OP.put("&=", Arrays.asList(""));
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The FixerInfo is built once and cached in the inherited fixerInfo field, so later calls
        // return the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_HORIZON_SPACE_SHIELD;
            info.description = "Ensure that horizontal whitespace is used to highlight keywords, important information"
                    + " and avoid unnecessary whitespace.";

            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Must come first. It clears the contexts left from a previous file and reloads both
        // options, so a fixer reused across files carries over neither results nor settings.
        init(fileModel);

        // rawCodes keeps comments and feeds the trailing-blank, comma and parenthesis checks.
        // codes, with comments removed, feeds the other line checks. Both arrays are indexed by
        // 0-based line, so the code assumes they have the same number of lines.
        String[] rawCodes = CodeUtils.getLinesArray(fileModel.getFileContent());
        String[] codes = CxxCodeUtils.removeComment(fileModel.getFileContent(), fileModel.getAstTranlationUnit(), "");
        // The visitor only dispatches nodes to the check methods. Each callback returns
        // PROCESS_CONTINUE, so the walk always goes on into every child.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                // Each flag switches on the matching visit overload below; without the flag, CDT
                // never calls that callback.
                shouldVisitExpressions = true;
                shouldVisitStatements = true;
                shouldVisitInitializers = true;
                shouldVisitTranslationUnit = true;
                shouldVisitEnumerators = true;
            }

            @Override
            public int visit(IASTExpression exp) {
                checkExpression(exp, codes);
                return PROCESS_CONTINUE;
            }


            @Override
            public int visit(IASTStatement sta) {
                checkStatement(sta);
                return PROCESS_CONTINUE;
            }

            @Override
            public int visit(IASTInitializer initializer) {
                checkInitializer(initializer);
                return PROCESS_CONTINUE;
            }


            @Override
            public int visit(IASTEnumerationSpecifier.IASTEnumerator enumerator){
                checkEnumerator(enumerator);
                return PROCESS_CONTINUE;
            }
        });

        if (checkInclude) {
            checkSpaceAfterInclude(fileModel);
        }
        // The colon checks walk the AST on their own because they need function definitions, field
        // declarators and visibility labels, node kinds the visitor above does not ask for.
        checkColonSpacesInCompositeTypeSpecifier(fileModel.getAstTranlationUnit());

        // Scans the whole file line by line. Continuation lines ending in a backslash are skipped
        // there; checkMacro covers them by walking each macro's full line range.
        checkCodeLines(fileModel.getAstTranlationUnit().getMacroDefinitions(), rawCodes, codes);
        // Doing extra check for macro definitions
        checkMacro(fileModel.getAstTranlationUnit().getMacroDefinitions(), codes, rawCodes);

        // IS_CHECKING_C_STANDARD_5 comes from the parent class. When it is set, spacing in casts,
        // array declarations and initializer braces is checked as well.
        if (IS_CHECKING_C_STANDARD_5) {
            // Doing extra checks for the new standard
            checkingSpacesInNewStandard(fileModel);
        }
        // Must run last: it turns everything recorded so far into defect instances, so anything
        // recorded after this call would not be reported.
        generatreInstanceByDefectContxt();
        return getCurrentFileDefectInstances();
    }

    /**
     * check space after include
     * @param fileModel    fileModel
     */
    private void checkSpaceAfterInclude(CxxFileModel fileModel) {
        IASTTranslationUnit tranlationUnit = fileModel.getAstTranlationUnit();
        // Line endings are normalised to "\n" before splitting, so the 1-based line number from
        // CDT indexes the right element for CRLF or CR files as well.
        String code = fileModel.getFileContent().replaceAll("\r\n", "\n").replaceAll("\r","\n");
        String[] codes = code.split("\n");
        for (IASTPreprocessorIncludeStatement includeStatement : tranlationUnit.getIncludeDirectives()) {
            String includeCode = includeStatement.getRawSignature();
            // Reports a directive whose raw text lacks "#include" followed by a space, such as
            // "#include<stdio.h>".
            if (!includeCode.contains(INCLUDE_DIRECTIVE + " ")) {
                int lineNumber = includeStatement.getFileLocation().getStartingLineNumber();

                // The edit point is the column just after the keyword. In "#include<a.h>", indexOf
                // gives 0, plus 8 is 8, so one blank is inserted at column 8 and the line becomes
                // "#include <a.h>".
                int fixIndex = codes[lineNumber - 1].indexOf(INCLUDE_DIRECTIVE) + INCLUDE_DIRECTIVE.length();
                String defectMsg = "Add space after " + INCLUDE_DIRECTIVE + ".";
                saveDefectContxt(lineNumber, new DefectContextForShieldFix(fixIndex, fixIndex, " ", defectMsg));
            }
        }
    }

    /**
     * save defect instance by map of defect context
     */
    private void generatreInstanceByDefectContxt() {
        // merge and create instance
        for (Map.Entry<Integer, List<DefectContextForShieldFix>> entry : defectContxtMap.entrySet()) {
            Integer lineNo = entry.getKey();
            List<DefectContextForShieldFix> defectContextForFixList = entry.getValue();
            // Messages are de-duplicated per line, because several checks, or several matches of
            // one check, can record the same text. The first occurrence of each message decides
            // its position in the merged text.
            Set<String> existedDefectMsgSet = new HashSet<>();
            StringBuilder defetMsgMerged = new StringBuilder();
            int column = -1;
            for (DefectContextForShieldFix contextForFix : defectContextForFixList) {
                if (existedDefectMsgSet.contains(contextForFix.getDefectMsg())) {
                    continue;
                } else {
                    existedDefectMsgSet.add(contextForFix.getDefectMsg());
                    defetMsgMerged.append(contextForFix.getDefectMsg());
                    // Every merged message ends with a period so that concatenated messages stay
                    // apart; for example, "A" and "B." become "A.B.".
                    if (!contextForFix.getDefectMsg().endsWith(".")) {
                        defetMsgMerged.append(".");
                    }
                    // The reported column is the start column of the first context with a distinct
                    // message.
                    if (column < 0) {
                        column = contextForFix.getStartColIndex();
                    }
                }
            }
            // If that start column is negative, the defect is reported at column 0.
            if (column < 0) {
                column = 0;
            }
            Context context = new Context();
            // All contexts of the line, duplicates included, travel with the defect under
            // "fix_flag". generateFixCode reads this list back as the first value stored under
            // that key.
            context.add("fix_flag", defectContextForFixList);
            // set column number
            saveDefectInstance(lineNo, column, defetMsgMerged.toString(), context);
        }
    }

    /**
     * init some class variables
     * @param fileModel fileModel
     */
    private void init(CxxFileModel fileModel) {
        // Offsets come from the current file's translation unit, so columns computed later match
        // this file's lines.
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());
        defectContxtMap = new HashMap<>();
        // addSpaceOrNot is static and shared by all instances, and it is refreshed here for every
        // file. 0 requires no blanks inside single-line initializer braces, 1 requires them, and 2
        // (the default) only requires both sides to match. Any other value disables the brace
        // check.
        addSpaceOrNot = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(
                DefectFixerType4C.C_RULE_ID_HORIZON_SPACE_SHIELD.name(), "brace_add_space", 2);
        // Defaults to true; when it is true, detectDefectsForFileModel runs
        // checkSpaceAfterInclude.
        checkInclude = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_HORIZON_SPACE_SHIELD.name(), "check_space_after_include", true);
    }

    /**
     * check space in new standard
     * @param fileModel fileModel
     */
    private void checkingSpacesInNewStandard(CxxFileModel fileModel) {
        // Depth-first walk with an explicit stack. Children are pushed in order and so are popped
        // in reverse. Each node goes to all three checks, and each check returns at once unless
        // the node is of the type it handles.
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(fileModel.getAstTranlationUnit());
        while (!nodeStack.empty()) {
            IASTNode curNode = nodeStack.pop();
            checkCastExpression(curNode);
            checkArrayDecl(curNode);
            checkSpacesInnerBrace(curNode);
            for (IASTNode child : curNode.getChildren()) {
                nodeStack.push(child);
            }
        }
    }

    /**
     * check spaces between braces
     * @param curNode current node
     */
    private void checkSpacesInnerBrace(IASTNode curNode) {
        // Only initializer lists such as "{1, 2}" are checked. Nested lists are reached separately
        // by the walk in checkingSpacesInNewStandard.
        if (!(curNode instanceof IASTInitializerList)) {
            return;
        }
        String replacedStr = "TMP";
        String initRawStr = curNode.getRawSignature();
        // Assumes the raw text starts with '{' and ends with '}'; the inner text is what lies
        // between them.
        String initContentWithoutBracesStr = initRawStr.substring(1, initRawStr.length() - 1);
        // The trimmed inner text is replaced by the marker so that only the blanks next to the
        // braces remain: "{ 1, 2}" becomes "{ TMP}". For an empty list "{}", the trimmed text is
        // empty, and String.replace with an empty target puts the marker between every character,
        // giving "TMP{TMP}TMP", which only the no-space pattern matches.
        String initJustRemainBraces = initRawStr.replace(initContentWithoutBracesStr.trim(), replacedStr);
        // match left brace has space but not right brace
        Matcher leftHasSpaceButNotRightMatcher = Pattern.compile(String.format(Locale.ROOT,"\\{(%s+)%s\\}",
                BLANK_BUT_WITHOUT_LINEBREAK_REGREX, replacedStr)).matcher(initJustRemainBraces);
        // match right brace has space but not left brace
        Matcher rightHasSpaceButNotLeftMatcher = Pattern.compile(String.format(Locale.ROOT,"\\{%s(%s+)\\}",
                replacedStr, BLANK_BUT_WITHOUT_LINEBREAK_REGREX)).matcher(initJustRemainBraces);
        // match both left brace and right brace have space
        Matcher rightAndLeftHasSpaceMatcher = Pattern.compile(String.format(Locale.ROOT,
                "\\{(%s+)%s(%s+)\\}", BLANK_BUT_WITHOUT_LINEBREAK_REGREX, replacedStr,
                BLANK_BUT_WITHOUT_LINEBREAK_REGREX))
                .matcher(initJustRemainBraces);
        // match left brace and right brace have no blank
        Matcher rightAndLeftHasNoSpaceMatcher = Pattern.compile(String.format(Locale.ROOT, "\\{%s\\}"
                ,replacedStr)).matcher(initJustRemainBraces);
        int lineNo = curNode.getFileLocation().getStartingLineNumber();
        // This is the column of the opening brace on the list's starting line. Every edit column
        // in the three mode methods is this value plus an offset taken from the list's raw text.
        int nodeIndent = CxxCodeUtils.calcNodeIndentation(curNode, lineNo - 1, perLineOffsetOfFileCode);
        // addSpaceOrNot selects at most one mode, and each mode method receives the three matchers
        // it needs. Each matcher is fresh, so its first find() searches from the start.
        if (addSpaceOrNot == 0) {
            checkBraceSpaceWithoutSpace(initRawStr, leftHasSpaceButNotRightMatcher,
                    rightHasSpaceButNotLeftMatcher, rightAndLeftHasSpaceMatcher, lineNo, nodeIndent);
        }
        if (addSpaceOrNot == 1) {
            checkBraceSpaceWithSpace(initRawStr, leftHasSpaceButNotRightMatcher,
                    rightHasSpaceButNotLeftMatcher, rightAndLeftHasNoSpaceMatcher, lineNo, nodeIndent);
        }
        if (addSpaceOrNot == 2) {
            // Mode 2 reports only a mismatch between the two sides. A list with blanks on both
            // sides, or on neither side, passes.
            checkBraceSpaceConsistency(leftHasSpaceButNotRightMatcher, rightHasSpaceButNotLeftMatcher, lineNo);
        }
    }

    /**
     * check spaces between braces consistent or not
     * @param leftHasSpaceButNotRightMatcher left brace has space but right not
     * @param rightHasSpaceButNotLeftMatcher right brace has space but left not
     * @param lineNo the line number of current node
     */
    private void checkBraceSpaceConsistency(Matcher leftHasSpaceButNotRightMatcher,
                                            Matcher rightHasSpaceButNotLeftMatcher, int lineNo) {
        // Only the message is recorded for this case; the context has no column span.
        if (leftHasSpaceButNotRightMatcher.find() || rightHasSpaceButNotLeftMatcher.find()) {
            String defectMsg = String.format(Locale.ROOT, "Spaces between braces({, }) must keep same");
            saveDefectContxt(lineNo, new DefectContextForShieldFix(true, defectMsg));
        }
    }

    /**
     * check spaces between braces must add space
     * @param initRawStr brace node raw string
     * @param leftHasSpaceButNotRightMatcher left brace has space but right not
     * @param rightHasSpaceButNotLeftMatcher right brace has space but left not
     * @param rightAndLeftHasNoSpaceMatcher both left and right braces has no space
     * @param lineNo the line number of current node
     */
    private void checkBraceSpaceWithSpace(String initRawStr, Matcher leftHasSpaceButNotRightMatcher,
                                          Matcher rightHasSpaceButNotLeftMatcher,
                                          Matcher rightAndLeftHasNoSpaceMatcher, int lineNo, int nodeIndent) {
        String defectMsg = String.format(Locale.ROOT, "You choose add spaces between braces({, })");
        // Blank after '{' only: one blank is inserted before '}'. For "{ 1, 2}" at indent 0, the
        // length is 7 and the run is 1, so start and end are both 6, and the line becomes "{ 1, 2
        // }".
        if (leftHasSpaceButNotRightMatcher.find()) {
            int startColIndex = nodeIndent + initRawStr.length()
                    - leftHasSpaceButNotRightMatcher.group(1).length();
            int endColIndex = nodeIndent + initRawStr.length() - 1;
            String fixedSnippet = " ";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
        // Blank before '}' only: one blank is inserted just after '{'. For "{1, 2 }" at indent 0,
        // start and end are both 1, which gives "{ 1, 2 }". The trimming in generateFixCode keeps
        // an existing run from being doubled.
        if (rightHasSpaceButNotLeftMatcher.find()) {
            int startColIndex = nodeIndent + 1;
            int endColIndex = startColIndex + rightHasSpaceButNotLeftMatcher.group(1).length() - 1;
            String fixedSnippet = " ";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
        // Neither side has a blank: two contexts insert one blank after '{' and one before '}'.
        // For "{1}" they get columns 1 and 2. generateFixCode applies them left to right and
        // shifts the second by the first's growth, giving "{ 1 }".
        if (rightAndLeftHasNoSpaceMatcher.find()) {
            int startColIndex = nodeIndent + 1;
            int endColIndex = startColIndex;
            String fixedSnippet = " ";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
            startColIndex = nodeIndent + initRawStr.length() - 1;
            endColIndex = startColIndex;
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
    }

    /**
     * check spaces between braces must not add space
     * @param initRawStr brace node raw string
     * @param leftHasSpaceButNotRightMatcher left brace has space but right not
     * @param rightHasSpaceButNotLeftMatcher right brace has space but left not
     * @param rightAndLeftHasSpaceMatcher both left and right braces has space
     * @param lineNo the line number of current node
     */
    private void checkBraceSpaceWithoutSpace(String initRawStr, Matcher leftHasSpaceButNotRightMatcher,
                                             Matcher rightHasSpaceButNotLeftMatcher,
                                             Matcher rightAndLeftHasSpaceMatcher, int lineNo, int nodeIndent) {
        String defectMsg = String.format(Locale.ROOT, "You choose no spaces between braces({, })");
        // Blank after '{' only: the span starts just after '{'. For "{ 1}" at indent 0, start and
        // end are 1, and the empty snippet plus the trimming in generateFixCode removes the whole
        // blank run, giving "{1}".
        if (leftHasSpaceButNotRightMatcher.find()) {
            int startColIndex = nodeIndent + 1;
            int endColIndex = startColIndex + leftHasSpaceButNotRightMatcher.group(1).length() - 1;
            String fixedSnippet = "";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
        // Blank before '}' only: the span sits at '}', so the trimming removes the blanks before
        // it. "{1 }" has length 4 and a run of 1, so start and end are 3, and the result is "{1}".
        if (rightHasSpaceButNotLeftMatcher.find()) {
            int startColIndex = nodeIndent + initRawStr.length() - rightHasSpaceButNotLeftMatcher.group(1).length();
            int endColIndex = nodeIndent + initRawStr.length() - 1;
            String fixedSnippet = "";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
        // Both sides have blanks: two empty edits, one just after '{' and one at '}'. "{ 1 }"
        // gives columns 1 and 4. After the first edit shrinks the line by one, the second lands at
        // 3, and the result is "{1}".
        if (rightAndLeftHasSpaceMatcher.find()) {
            int startColIndex = nodeIndent + 1;
            int endColIndex = startColIndex;
            String fixedSnippet = "";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
            startColIndex = nodeIndent + initRawStr.length() - 1;
            endColIndex = startColIndex;
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
    }

    /**
     * check there are spaces between array name and number size
     * @param curNode current node
     */
    private void checkArrayDecl(IASTNode curNode) {
        if (!(curNode instanceof IASTArrayDeclarator)) {
            return;
        }
        IASTArrayDeclarator arrayDecl = (IASTArrayDeclarator) curNode;
        String arrDeclStr = arrayDecl.getRawSignature();
        // Declarators without array modifiers are skipped. Only the first modifier is compared
        // with the name.
        if (arrayDecl.getArrayModifiers().length <= 0) {
            return;
        }
        String firstModifierStrRaw = arrayDecl.getArrayModifiers()[0].getRawSignature();
        firstModifierStrRaw.replaceAll("\\[","\\\\[").replaceAll("\\]", "\\\\]");
        String arrNameStr = arrayDecl.getName().getRawSignature();
        // Skips the declarator when the modifier text does not occur in its text or when the name
        // is empty.
        if (!arrDeclStr.contains(firstModifierStrRaw) || arrNameStr.isEmpty()) {
            return;
        }
        String tmpStr = "TMP_STR";
        // The name and the first modifier are both replaced by a marker, so "buf [10]" becomes
        // "TMP_STR TMP_STR", and the pattern below sees only the gap between them.
        String arrDeclStrReplaceNameAndVal =
                arrDeclStr.replace(arrNameStr, tmpStr).replace(firstModifierStrRaw, tmpStr);
        Matcher matcher = Pattern.compile(String.format(Locale.ROOT, "%s(%s)+%s", tmpStr,
                BLANK_BUT_WITHOUT_LINEBREAK_REGREX, tmpStr)).matcher(arrDeclStrReplaceNameAndVal);
        if (matcher.find()) {
            String defectMsg = String.format(Locale.ROOT,
                    "There is no space needed between the \u3010%s\u3011and \u3010%s\u3011in array declaration.",
                    arrNameStr, firstModifierStrRaw);
            int lineNo = arrayDecl.getFileLocation().getStartingLineNumber();
            // The start column is the declarator's column plus the name length, which is just
            // after the name when the declarator text begins with it. The captured group holds a
            // single blank, because a repeated group keeps only its last repetition. The trimming
            // in generateFixCode still removes the whole run, turning "buf  [10]" into "buf[10]".
            int startColIndex = CxxCodeUtils.calcNodeIndentation(arrayDecl, lineNo - 1, perLineOffsetOfFileCode)
                    + arrNameStr.length();
            int endColIndex = startColIndex + matcher.group(1).length();
            String fixedSnippet = "";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
    }

    /**
     * check there are spaces between (type) and the casted value
     * @param curNode current node
     */
    private void checkCastExpression(IASTNode curNode) {
        if (!(curNode instanceof IASTCastExpression)) {
            return;
        }
        String tmpStr = "TMP";
        IASTCastExpression castExp = (IASTCastExpression) curNode;
        String castExpStr = castExp.getRawSignature();
        // The type-id child gives the text inside the parentheses, and the first other child gives
        // the operand. get() throws NoSuchElementException if either child is missing.
        String castType = Arrays.asList(castExp.getChildren()).stream()
                .filter(child -> (child instanceof IASTTypeId)).findAny().get().getRawSignature();
        String castedVal = Arrays.asList(castExp.getChildren()).stream()
                .filter(child -> !(child instanceof IASTTypeId)).findFirst().get().getRawSignature();
        // For "(int) x", the type and operand are replaced by markers, giving "(TMP) TMP". The
        // pattern below matches it because of the blank after ')'.
        String castExpStrRmTypeAndVal = castExpStr.replace(castType, tmpStr).replace(castedVal, tmpStr);
        Matcher matcher =
                Pattern.compile(String.format(Locale.ROOT, "\\(%s\\)[^\\S\\r\\n]+%s", tmpStr, tmpStr))
                        .matcher(castExpStrRmTypeAndVal);
        if (matcher.find()) {
            String defectMsg = String.format(Locale.ROOT,
                    "There is no space needed between the \u3010(%s)\u3011and \u3010%s\u3011in cast expression." ,
                    castType, castedVal);
            // Only the message is recorded for casts; the context has no column span.
            saveDefectContxt(castExp.getFileLocation().getStartingLineNumber(),
                    new DefectContextForShieldFix(true, defectMsg));
        }
    }

    /**
     * Checks some common colon spaces in CompositeTypeSpecifier nodes, including derived class,
     * constructor function, etc.
     *
     * @param root the root node of root AST
     */
    private void checkColonSpacesInCompositeTypeSpecifier(IASTNode root) {

        // Traverse all nodes of the AST
        Stack<IASTNode> nodeStack = new Stack<>();
        nodeStack.push(root);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            // A node without a file location is skipped together with its whole subtree, since the
            // continue comes before its children are pushed.
            if (currentNode.getFileLocation() == null) {
                continue;
            }
            int lineNo = currentNode.getFileLocation().getStartingLineNumber();
            // The checks below that take curLineStr test the text of the node's first line from
            // the current file model, not the node's own raw text.
            String curLineStr = getCurrentFileModel().getFileLines().get(lineNo - 1);
            if (currentNode instanceof IASTCompositeTypeSpecifier) {
                checkColonSpacesInDerivedClass(curLineStr, lineNo);
            }
            // ShieldSpaceUtils decides whether the node is a constructor with an initializer list.
            // The cast below depends on it answering true only for function definitions.
            if (ShieldSpaceUtils.isConstructorWithChainInitList(currentNode)) {
                checkColonSpacesInConstructorChainInit((IASTFunctionDefinition) currentNode);
            }
            if (currentNode instanceof IASTFieldDeclarator) {
                checkColonSpacesInBitField(currentNode);
            }
            if (currentNode instanceof CPPASTVisibilityLabel) {
                checkColonSpacesInVisibilityLabel(currentNode, curLineStr);
            }

            for (IASTNode child : currentNode.getChildren()) {
                nodeStack.push(child);
            }
        }
    }

    /**
     * check symbol-colon spaces in the initialization list of a constructor function
     *
     * The colon symbol should have spaces before and after it.
     * @param functionDefinition  constructor function definition
     */
    private void checkColonSpacesInConstructorChainInit(IASTFunctionDefinition functionDefinition) {
        List<IASTNode> children = Arrays.asList(functionDefinition.getChildren());
        if (children.size() <= 0) {
            return;
        }
        // The declarator and the first chain initializer bound the colon from both sides. Without
        // either of them, the method returns.
        Optional<IASTNode> firstInitializer = children.stream()
                .filter(child -> (child instanceof CPPASTConstructorChainInitializer)).findFirst();
        Optional<IASTNode> functionDeclarator = children.stream()
                .filter(child -> (child instanceof IASTDeclarator)).findFirst();
        if (!firstInitializer.isPresent() || !functionDeclarator.isPresent()) {
            return;
        }

        int funcDecEndLineNo = functionDeclarator.get().getFileLocation().getEndingLineNumber();
        int firstInitializerStartLineNo = firstInitializer.get().getFileLocation().getStartingLineNumber();
        // When both are on one line, the colon sits on that line between ')' and the first
        // initializer.
        boolean isInOneLine = (funcDecEndLineNo == firstInitializerStartLineNo);
        String initLineStr = getCurrentFileModel().getFileLines().get(firstInitializerStartLineNo - 1);
        String funcDecEndLineStr = getCurrentFileModel().getFileLines().get(funcDecEndLineNo - 1);
        String defectMsg =
                "The colon(:) in the initialization list of a constructor function should have spaces before and "
                        + "after it.";
        if (isInOneLine) {
            // On one line, "A():x(1)", "A(): x(1)" and "A() :x(1)" all match the pattern and are
            // reported with the message only.
            boolean hasNoSpacesBeforeOrAfterColon = NoSpacesBeforeOrAfterColonPattern.matcher(initLineStr).find();
            if (hasNoSpacesBeforeOrAfterColon) {
                saveDefectContxt(firstInitializerStartLineNo, new DefectContextForShieldFix(true, defectMsg));
            }
        } else {
            // The initializer's line starts with the colon. It is reported when the colon is at
            // column 0 and followed by blanks, or when it is indented and has no blank after it,
            // as in "    :x(1)".
            if (initLineStr.trim().startsWith(":")) {
                boolean hasNoSpacesBeforeOrAfterColon = initLineStr.matches("^:\\s+\\w+.*")
                        || initLineStr.matches("\\s+:\\w+.*");
                if (hasNoSpacesBeforeOrAfterColon) {
                    saveDefectContxt(firstInitializerStartLineNo, new DefectContextForShieldFix(true, defectMsg));
                }
            } else {
                // Otherwise the colon is taken to end the declarator's last line. That line is
                // tested instead, and the report is placed on it.
                boolean hasNoSpacesBeforeOrAfterColon = funcDecEndLineStr.matches(".*\\):\\s+.*")
                        || funcDecEndLineStr.matches(".*\\)\\s*:[^:].*");
                if (hasNoSpacesBeforeOrAfterColon) {
                    saveDefectContxt(funcDecEndLineNo, new DefectContextForShieldFix(true, defectMsg));
                }
            }
        }
    }

    /**
     * check symbol-colon spaces in the visibility label
     *
     * The colon symbol after class-visibility-label should not have spaces before and after it.
     * @param currentNode  current node
     */
    private void checkColonSpacesInVisibilityLabel(IASTNode currentNode, String curLineStr) {
        String visibilityLabelStr = currentNode.getRawSignature();
        // Tests the whole line: an identifier, blanks, then ':', as in "  public :". The message
        // suggests the label name followed directly by ':'; blanks after the colon are not tested
        // here.
        boolean hasSpacesBeforeColon = curLineStr.matches("^\\s*\\w+\\s+:.*");
        if (hasSpacesBeforeColon) {
            // Assumes the label's raw text contains ':'. The trimmed part before it is the access
            // keyword used in the message.
            int colonIndex = visibilityLabelStr.indexOf(":");
            String accessPerStr = visibilityLabelStr.substring(0, colonIndex).trim();
            String targetStr = accessPerStr + ":";
            String errLineStr = visibilityLabelStr;
            String defectMsg = String.format(Locale.ROOT,
                    "Should not add spaces before or after the colon(:) in class-visibility-label(%s), "
                            + "[%s] should be [%s].",
                    accessPerStr, errLineStr, targetStr);
            saveDefectContxt(currentNode.getFileLocation().getStartingLineNumber(),
                    new DefectContextForShieldFix(true, defectMsg));
        }
    }

    /**
     * check symbol-colon spaces in the bit-field in the declarator
     *
     * The colon symbol should have spaces before and after it.
     * @param currentNode  current node
     */
    private void checkColonSpacesInBitField(IASTNode currentNode) {
        String fieldDeclStr = currentNode.getRawSignature();
        List<IASTNode> children = Arrays.asList(currentNode.getChildren());
        // A named bit-field declarator has the name and the width as its first two children. With
        // fewer children there is no width to compare, and nothing is checked.
        if (children.size() >= 2) {
            String nameStr = children.get(0).getRawSignature();
            String valStr = children.get(1).getRawSignature();
            // Removing the name text and the width text leaves the colon with its blanks: "flag:1"
            // leaves ":", "flag :1" leaves " :", and "flag : 1" leaves " : ". A colon at either
            // end means a blank is missing on that side.
            String colonStr = fieldDeclStr.replace(nameStr, "").replace(valStr, "");
            if (colonStr.startsWith(":") || colonStr.endsWith(":")) {
                String targetStr = nameStr + " : " + valStr;
                if (nameStr.isEmpty()) {
                    // unnamed bit-field without spaces will be skipped. e.g. `char : 4;`
                    return;
                }
                String defectMsg = String.format(Locale.ROOT,
                        "Should add spaces before and after the colon(:) in the bit-field, [%s] should be [%s].",
                        fieldDeclStr, targetStr);
                saveDefectContxt(currentNode.getFileLocation().getStartingLineNumber(),
                        new DefectContextForShieldFix(true, defectMsg));
            }
        }
    }

    /**
     * check space in DerivedClass
     * @param curLineStr curline
     * @param lineNo     line number
     */
    private void checkColonSpacesInDerivedClass(String curLineStr, int lineNo) {
        // Only lines that start with the keyword class are tested. The three patterns cover a
        // missing blank before ':' ("class A: public B"), after it ("class A :public B"), and on
        // both sides ("class A:public B"). A ':' followed by another ':' does not count as the
        // base-list colon.
        boolean hasNoSpacesBeforeDerivedClassSpecColon = curLineStr.matches("^\\s*class\\s*\\w+:\\s+.*");
        boolean hasNoSpacesAfterDerivedClassSpecColon = curLineStr.matches("^\\s*class\\s*\\w+\\s+:[^:\\s].*");
        boolean hasNoSpacesBeforeAndAfterDerivedClassSpecColon = curLineStr.matches("^\\s*class\\s*\\w+:[^:\\s].*");
        if (hasNoSpacesBeforeDerivedClassSpecColon || hasNoSpacesAfterDerivedClassSpecColon
                || hasNoSpacesBeforeAndAfterDerivedClassSpecColon) {
            // The suggested text splits the line at its first ':' and rejoins the trimmed halves
            // with " : ", so "class A:public B {" suggests "class A : public B {".
            int colonIndex = curLineStr.indexOf(":");
            String targetStr =
                    curLineStr.substring(0, colonIndex).trim()
                            + " : " + curLineStr.substring(colonIndex + 1).trim();
            String defectMsg = String.format(Locale.ROOT,
                    "Should add a space before and after the colon(:) in a derived class definition."
                            + " [%s] should be [%s]",
                    curLineStr.trim(), targetStr);
            saveDefectContxt(lineNo, new DefectContextForShieldFix(true, defectMsg));
        }
    }

    /**
     * check there are one space between binary operator = in enum
     *
     * @param enumerator such as: enum0="0"; enum1 = "1";
     *                   there is no space before and after (=) in first enumerator
     */
    private void checkEnumerator(IASTEnumerationSpecifier.IASTEnumerator enumerator) {
        // An enumerator without an explicit value has no '=' and passes. "A=1" fails EQUAL_PATTERN
        // and is reported with the message only.
        if (enumerator.getRawSignature().contains("=")) {
            if (!EQUAL_PATTERN.matcher(enumerator.getRawSignature()).find()) {
                saveDefectContxt(enumerator.getFileLocation().getStartingLineNumber(),
                        new DefectContextForShieldFix(true, "Need add a space before and after binary operator (=)"));
            }
        }
    }

    /**
     * check each initializer has one blank around the '=' mark
     *
     * @param initializer IASTInitializer AST Node for initializer of a variable
     */
    private void checkInitializer(IASTInitializer initializer) {
        // Only "= value" initializers whose parent is a declarator are checked; other initializer
        // kinds return at once.
        if (!(initializer instanceof IASTEqualsInitializer)) {
            return;
        }

        IASTNode parent = initializer.getParent();
        if (!(parent instanceof IASTDeclarator)) {
            return;
        }

        String parentSignature = parent.getRawSignature();
        // The '=' is looked for in the declarator's text. If it is absent, the method returns.
        int equalPos = parentSignature.indexOf("=");
        if (equalPos == -1) {
            return;
        }
        // Skip initializers whose literal values do not appear in the declarator source,
        // which may come from a macro expansion
        boolean mayMacroCall = false;
        // Literal children are collected by their toString text. mayMacroCall ends up reflecting
        // only the last child, because each iteration overwrites it.
        List<String> argList = new ArrayList<>();
        IASTEqualsInitializer equalsInit = (IASTEqualsInitializer)initializer;
        IASTNode[] equalsInitChild = equalsInit.getChildren();
        for (IASTNode argNode: equalsInitChild) {
            if (argNode instanceof CPPASTLiteralExpression) {
                mayMacroCall = true;
                argList.add(argNode.toString());
            } else {
                mayMacroCall = false;
            }
        }
        int argNum = argList.size();
        if (argList.size() > 0) {
            int cnt = 0;
            for (String arg: argList) {
                if (!parentSignature.contains(arg)) {
                    cnt++;
                }
            }
            // Returns when the last child is a literal and none of the collected literal texts
            // appears in the declarator text.
            if (argNum == cnt && mayMacroCall) {
                return;
            }
        }

        // Skip checking expansions of function-like macro
        // e.g IFNAMSIZ] = ‘\0’;
        String initNameStr = ((IASTDeclarator)parent).getName().toString();
        // A declarator whose text does not contain its own name is skipped as well.
        if (!parentSignature.contains(initNameStr)) {
            return;
        }

        // When '=' is the first character of the declarator text, there is no character before it
        // to test. The same text is then located in the enclosing node's text, and equalPos is
        // taken from there.
        if (equalPos == 0) {
            String equalStr = parentSignature;
            parentSignature = parent.getParent().getRawSignature();
            equalPos = parentSignature.indexOf(equalStr);
        }

        // A blank is required right before '=', and a blank or line break right after it, so "a
        // =1" and "a= 1" are both reported.
        char beforeChar = parentSignature.charAt(equalPos - 1);
        char afterChar = parentSignature.charAt(equalPos + 1);
        if (beforeChar != ' ' || (afterChar != ' ' && afterChar != '\n' && afterChar != '\r')) {
            String defectMsg = "Need add a space before and after binary operator (=)";
            int lineNo = initializer.getFileLocation().getStartingLineNumber();
            // The span starts at the initializer node's own column and is one character wide; it
            // is replaced by " = ", and the blanks on both sides of the cut are trimmed. When the
            // node starts at the '=', "int a=1;" becomes "int a = 1;".
            int startColIndex = CxxCodeUtils.calcNodeIndentation(initializer, lineNo - 1, perLineOffsetOfFileCode);
            int endColIndex = startColIndex + 1;
            String fixedSnippet = " = ";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
    }

    /**
     * check macro definitions
     */
    private void checkMacro(IASTPreprocessorMacroDefinition[] macroDefinitions, String[] codes, String[] rawCodes) {
        for (IASTPreprocessorMacroDefinition definition : macroDefinitions) {
            String expansion = definition.getExpansion();
            // A macro whose expansion is a single quoted string is skipped entirely;
            // checkCodeLines skips its lines as well.
            if (expansion.startsWith("\"") && expansion.endsWith("\"")) {
                // skip checking macro implement with string
                continue;
            }
            // Walks every physical line from the macro's first line to its last. i is 1-based,
            // while both arrays are 0-based.
            for (int i = definition.getFileLocation().getStartingLineNumber(); i <=
                    definition.getFileLocation().getEndingLineNumber(); ++i) {
                String lineCode = codes[i - 1];
                // Blank lines, and lines holding only a backslash, are skipped.
                if (lineCode.matches("^\\s*\\\\?$")) {
                    continue;
                }
                // Runs on the comment-free line before backslashes are removed, because its
                // pattern needs the trailing backslash.
                checkSpacesBeforeBackslash(lineCode, i);
                // Remove all string
                String code = CodeUtils.removeStrLiteral(lineCode).replace("\\", "");
                // Remove all string, and replace the comment sign // /* */
                String rawCode = CodeUtils.changeComment(CodeUtils.replaceStrLiteralKeepSameLength(rawCodes[i - 1],
                        "-").replace("\\", ""), "sean");
                // The shared line checks get the 0-based index, the same form checkCodeLines
                // passes.
                checkLineCodeByRegex(code, rawCode, i - 1);
                // no space around struct member operator(.->)
                String pattern = "\\w+\\s+\\.|\\.\\s+|\\w+\\s+->|->\\s+";
                // A line with "..." is left out of this test unless it also contains "->". "p ->
                // x" and "s. x" are reported with the message only.
                if ((code.contains(".") && !code.contains("...") || code.contains("->"))
                        && java.util.regex.Pattern.compile(pattern).matcher(code).find()) {
                    saveDefectContxt(i,
                            new DefectContextForShieldFix(true,
                                    "There is no space before and after the struct member operator (. ->)."));
                }

                // remove spaces before symbol-colon in case
                pattern = "\\bcase\\b(?:[^:]|::)*\\s+:";
                // Matches "case", then text holding no lone ':' ("::" is allowed), then blanks
                // before ':'. So "case A::B :" is reported but "case A::B:" is not.
                if (java.util.regex.Pattern.compile(pattern).matcher(code).find()) {
                    saveDefectContxt(i,
                            new DefectContextForShieldFix(true, "Do not add spaces before colons of the case clause."));
                }

                // remove spaces before symbol-colon in default
                pattern = "\\bdefault\\s+:";
                if (java.util.regex.Pattern.compile(pattern).matcher(code).find()) {
                    saveDefectContxt(i,
                            new DefectContextForShieldFix(true,
                                    "Do not add spaces before colons of the default clause."));
                }

                // add space after semi-colon in for
                pattern = ";\\s+|;\\\\?$";
                // A for line inside a macro is reported when it contains ';' but no ';' is
                // followed by a blank or ends the line, e.g. "for(i=0;i<n;i++)".
                if (code.trim().startsWith("for") && code.contains(";") &&
                        !java.util.regex.Pattern.compile(pattern).matcher(code).find()) {
                    saveDefectContxt(i,
                            new DefectContextForShieldFix(true,
                                    "Add a space after semicolons of for clause."));
                }
            }
        }
    }

    private void checkSpacesBeforeBackslash(String lineCode, int lineNo) {
        // One blank is inserted at the backslash column: for "x\" (length 2), the insertion is at
        // column 1, giving "x \".
        Matcher matcher = SpacesBeforeBackslashPattern.matcher(lineCode);
        if (matcher.find()) {
            String content = matcher.group(0);
            String defectMsg = String.format(Locale.ROOT,
                    "Should add spaces before backslash '\\' in code `%s`", content);
            saveDefectContxt(lineNo,
                    new DefectContextForShieldFix(lineCode.length() - 1,
                            lineCode.length() - 1, " ", defectMsg));
        }
    }

    private void checkMacroUnaryOp(String lineCode, int lineNo) {
        // remove space after ~ !
        String pattern = "[~!]\\s+\\w";
        // Three independent pattern checks on one line, each recording only a message. They look
        // for blanks after '~' or '!' before a word, blanks after a sign that follows '(' or ','
        // before a digit, and blanks after '&' or '*' that follows ',' or '=' before a word.
        if (java.util.regex.Pattern.compile(pattern).matcher(lineCode).find()) {
            saveDefectContxt(lineNo, new DefectContextForShieldFix(true,
                    "Do not add spaces after unary operator (~ !)."));
        }
        // remove space after + -
        pattern = "[,\\(]\\s*[\\+\u2010]\\s+\\d";
        if (java.util.regex.Pattern.compile(pattern).matcher(lineCode).find()) {
            saveDefectContxt(lineNo, new DefectContextForShieldFix(true,
                    "Do not add spaces after unary operator (+ -)."));
        }
        // remove space after & *
        pattern = "[,=]\\s*[&\\*]\\s+\\w";
        if (java.util.regex.Pattern.compile(pattern).matcher(lineCode).find()) {
            saveDefectContxt(lineNo, new DefectContextForShieldFix(true,
                    "Do not add spaces after unary operator (& *)."));
        }
    }

    private void checkMacroBinaryOp(String lineCode, int lineNo) {
        // Every key of BINARY_OP is tried against the whole line, and several keys can report on
        // one line, in HashMap iteration order.
        for (Map.Entry<String, List<String>> entry : BINARY_OP.entrySet()) {
            String key = entry.getKey();
            if (!lineCode.contains(key)) {
                continue;
            }
            // Keys containing '*' or '&' are never reported here.
            if (key.contains("*") || key.contains("&")) {
                continue;
            }
            // Avoid matching operators that contain the key, e.g. && || *=
            boolean hasRefOp = entry.getValue().stream().anyMatch(lineCode::contains);
            if (hasRefOp) {
                continue;
            }
            if (key.matches("\\+|-|\\*")) {
                // Avoid matching ++/+/--/-
                if (key.equals("+") || key.equals("-")) {
                    // Avoid matching define A +1
                    if (lineCode.matches("#define\\s+\\w+\\s+[\\+\\*-]\\w.*")) {
                        continue;
                    }
                    // skip numbers in scientific notation, e.g. #define A 1.5e10f
                    if (lineCode.matches("#define\\s+\\w+\\s+(?:[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)[eE][+-]?\\d+\\w+)")) {
                        continue;
                    }
                    // skip negative return values, e.g. return -1;
                    if (lineCode.matches("\\s+return\\s+\\-[1-9]\\d*;\\s*")) {
                        continue;
                    }
                    // Avoid matching char * ptr/ unsigned char 'a'/ 1*2
                    int pos = lineCode.indexOf(key);
                    String left = lineCode.substring(0, pos);
                    String right = lineCode.substring(pos + 1);
                    if ((CHAR_SPACE_PATTERN.matcher(left).find() && SPACE_CHAR_PATTERN.matcher(right).find())
                            || lineCode.contains("=")) {
                        // char * ptr;  local static const char *xx /char* name = char *name
                    } else {
                        continue;
                    }
                } else {
                    if (ShieldSpaceUtils.neekSkipCheckMultiple(lineCode)) {
                        // eg #define A 10 * x  in another macro
                        continue;
                    }
                }
            }

            // An operator already surrounded by blanks, or a line ending in a blank and the
            // operator, is accepted without further tests.
            if (lineCode.contains(" " + entry.getKey() + " ") || lineCode.endsWith(" " + entry.getKey())) {
                continue;
            }
            // ShieldSpaceUtils.isValidBinaryInMacro makes the final decision, and only the message
            // is recorded.
            if (ShieldSpaceUtils.isValidBinaryInMacro(entry, lineCode)) {
                String extra = "Should add spaces to the left and right sides of binary operator ("
                        + entry.getKey() + ").";
                saveDefectContxt(lineNo, new DefectContextForShieldFix(true, extra));
            }
        }
    }

    /**
     * expression check called by the visitor, currently does nothing
     */
    private void checkExpression(IASTExpression expression, String codes[]) {
    }

    /**
     * Appends to the line's list, creating the list on first use. Nothing is de-duplicated here,
     * so the same context can be stored twice. Line numbers must be 1-based to match
     * generatreInstanceByDefectContxt and generateFixCode.
     */
    private void saveDefectContxt(int lineNo, DefectContextForShieldFix defectContextForFix) {
        List<DefectContextForShieldFix> defectContextForFixList = null;
        if (defectContxtMap.get(lineNo) == null) {
            defectContextForFixList = new ArrayList<>();
        } else {
            defectContextForFixList = defectContxtMap.get(lineNo);
        }
        defectContextForFixList.add(defectContextForFix);
        defectContxtMap.put(lineNo, defectContextForFixList);
    }

    /**
     * check statement in AST via visitor
     */
    private void checkStatement(IASTStatement statement) {
        // filter macro
        if (CxxCodeUtils.isMacroExpansion(statement)) {
            return;
        }

        // check case-statement and default-statement
        if (statement instanceof IASTCaseStatement || statement instanceof IASTDefaultStatement) {
            checkSpaceBeforeColonsInCaseAndDefault(statement);
        }

        // check for statement
        else if (statement instanceof IASTForStatement) {
            IASTForStatement forStatement = (IASTForStatement) statement;
            String forStatementRawStr = forStatement.getRawSignature();
            // Assumes the for statement has a body. The head is the statement text with the body
            // text removed.
            String forBodyStr = forStatement.getBody().getRawSignature();
            // When the statement text equals the body text, no head remains, and the statement is
            // skipped.
            if (forStatementRawStr.equals(forBodyStr)) {
                return;
            }
            // check spaces after semicolon in for-clause
            String forHead = forStatementRawStr.replace(forBodyStr, "");
            // With the body ";", String.replace would also delete every semicolon in the head, so
            // only the final character is cut off instead.
            if (forBodyStr.equals(";")) {
                // empty forBody disturbs while calculating forHead
                forHead = forStatementRawStr.substring(0, forStatementRawStr.length() - 1);
            }
            if (!forHead.contains("for")) {
                // for preprocess #for
                return;
            }
            // Only the message is recorded; see SEMICOLON_PATTERN for which heads pass.
            if (!SEMICOLON_PATTERN.matcher(forHead).find()) {
                String defectMsg = "Add a space after semicolons (;) of for-clause.";
                saveDefectContxt(statement.getFileLocation().getStartingLineNumber(),
                        new DefectContextForShieldFix(true, defectMsg));
            }
        }
    }

    /**
     * check symbol-colon spaces in the case and default clause
     *
     * In `case x : ` clause, colon symbol should not have spaces before it
     * In `default : ` clause, colon symbol should not have spaces before it
     * @param statement  current statement
     */
    private void checkSpaceBeforeColonsInCaseAndDefault(IASTStatement statement) {
        String defectMsg = "Do not add spaces before colons (:) of the %s-clause.";
        if (statement instanceof IASTCaseStatement) {
            IASTCaseStatement caseStatement =(IASTCaseStatement)statement;
            if (statement.getRawSignature().equals(caseStatement.getExpression().getRawSignature())) {
                // skip statement `case CONST_VALUE : ;`
                return;
            }
            defectMsg = String.format(Locale.ROOT, defectMsg, "case");
        } else {
            defectMsg = String.format(Locale.ROOT, defectMsg, "default");
        }
        // Lazy match: group 2 is the first run of blanks directly followed by ':' after the
        // keyword. In "case A :", that run spans offsets 6 to 7 of the statement text.
        String ptColon = "(case|default)\\b.*?(\\s+):";
        String signature = statement.getRawSignature();
        Matcher matcher = Pattern.compile(ptColon).matcher(signature);
        if (matcher.find()) {
            int lineNo = statement.getFileLocation().getStartingLineNumber();
            int nodeIndent = CxxCodeUtils.calcNodeIndentation(statement, lineNo - 1, perLineOffsetOfFileCode);
            // Columns are measured from the statement's start. The span covers the blanks before
            // the colon.
            int startColIndex = nodeIndent + matcher.start(2);
            // With indent 4, "    case A :" gives start and end 10. generateFixCode cuts at column
            // 10, trims the blank before the colon, and produces "    case A:".
            int endColIndex = nodeIndent + matcher.end(2) - 1;
            String fixedSnippet = "";
            saveDefectContxt(lineNo, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet, defectMsg));
        }
    }

    /**
     * check each line of code
     */
    private void checkCodeLines(IASTPreprocessorMacroDefinition[] macroDefinitions, String[] rawCodes,
                                String codes[]) {
        // Collects the 1-based lines of every macro whose expansion is a single quoted string.
        Set<Integer> macroAllStrLine = new HashSet<>();
        for (IASTPreprocessorMacroDefinition definition : macroDefinitions) {
            String expansion = definition.getExpansion();
            if (expansion.startsWith("\"") && expansion.endsWith("\"")) {
                // skip all lines of macro definition group with all string
                int startline = definition.getFileLocation().getStartingLineNumber();
                int endline = definition.getFileLocation().getEndingLineNumber();
                for (int i = startline; i <= endline; ++i) {
                    macroAllStrLine.add(i);
                }
            }
        }
        for (int i = 0; i < codes.length; ++i) {
            // Trailing blanks are checked on the raw line before any skip, so they are reported on
            // every line, including string-macro lines and continuation lines.
            checekBlankInLineTail(rawCodes, i);
            // line numbers in macroAllStrLine are 1-based
            if (macroAllStrLine.contains(i + 1)) {
                continue;
            }
            String lineCode = codes[i];
            // A line that starts and ends with '"' is skipped.
            if (lineCode.startsWith("\"") && lineCode.endsWith("\"")) {
                continue;
            }
            if (lineCode.matches("^\\s*\\\\?$")) {
                continue;
            }
            // Remove all string in line code
            String code = CodeUtils.removeStrLiteral(lineCode).replace("\\", "");
            // code has string literals removed, and rawCode has them replaced by same-length runs,
            // so rawCode keeps its columns before any backslash. Both drop backslashes, and
            // rawCode's comments are rewritten with the marker string passed to changeComment.
            String rawCode = CodeUtils.changeComment(CodeUtils.replaceStrLiteralKeepSameLength(
                    rawCodes[i], "-").replace("\\", ""), "sean");
            // Lines ending with a backslash are continuations and are left to checkMacro. This
            // test comes after both strings are built.
            if (lineCode.endsWith("\\")) {
                continue;
            }
            // The parenthesis and comma checks work on rawCode; the other checks in
            // checkLineCodeByRegex work on code.
            checkSpacesInnerParen(rawCode, i);
            checkLineCodeByRegex(code, rawCode, i);
        }
    }

    /**
     * check blank in the tail of line
     */
    private void checekBlankInLineTail(String codes[], int index) {
        String codeLine = codes[index];
        if (codeLine.trim().isEmpty()) {
            return;
        }
        // Only a final space or tab counts as a trailing blank.
        boolean isBlankInTail = codeLine.endsWith(" ") || codeLine.endsWith("\t");
        if (isBlankInTail) {
            // The column passed is one past the trimmed length. Whenever any edit for the line is
            // applied, generateFixCode's final trimEnd also removes the trailing blanks.
            int endColumn = CxxCodeUtils.trimEnd(codeLine).length();
            String defectMsg = "Do not add spaces at the end of each line of code.";
            saveDefectContxt(index + 1, new DefectContextForShieldFix(true, endColumn + 1, defectMsg));
        }
    }

    private void checkSpacesInnerParen(String codeStrRmCommentAndStr, int lineIndex) {
        // Matches '(' followed by exactly one blank and then a character that is neither
        // whitespace nor a backslash, so "( x" is reported while "(x" is not.
        String leftParenRegrex = "\\([^\\S\\r\\n][^\\s\\\\]";
        // A #define whose body is only "(", optionally followed by the comment marker that
        // changeComment was given, is exempt.
        String macroRegrex = "#define\\s+[a-zA-Z_]+\\s+\\(\\s*(sean)?$";
        String parenInfo = "after the left parenthesis '('";
        checkSpacesByRegrexAndSaveDefect(codeStrRmCommentAndStr, leftParenRegrex, macroRegrex, parenInfo, lineIndex);

        // Matches a non-blank, exactly one blank, then ')', so "f(x )" is reported.
        String rightParenRegrex = "\\S[^\\S\\r\\n]\\)";
        // The counterpart exemption for a #define whose body is only ")".
        macroRegrex = "#define\\s+[a-zA-Z_]+\\s+\\)\\s*(sean)?$";
        parenInfo = "before the right parenthesis ')'";
        checkSpacesByRegrexAndSaveDefect(codeStrRmCommentAndStr, rightParenRegrex, macroRegrex, parenInfo, lineIndex);

    }

    private void checkSpacesByRegrexAndSaveDefect(String codeStrRmCommentAndStr, String regrex,
                                                  String excludeRegrex, String extraInfo, int lineIndex) {
        Matcher matcher = Pattern.compile(regrex).matcher(codeStrRmCommentAndStr);
        Matcher excludeMatcher = Pattern.compile(excludeRegrex).matcher(codeStrRmCommentAndStr);
        while (matcher.find()) {
            // The exclude pattern is searched before each report. If it matches anywhere on the
            // line, the loop stops at the first iteration, and that line gets no reports from this
            // pattern.
            if (excludeMatcher.find()) {
                break;
            }
            String content = matcher.group(0);
            String defectMsg = String.format(Locale.ROOT, "Do not add spaces %s in code `%s`", extraInfo, content);
            // The span covers the blank inside the match: for "( x" found at column 4, start is 5
            // and end is 6. The empty snippet plus trimming then leaves "(x".
            int startColIndex = matcher.start(0) + 1;
            int endColIndex = startColIndex + 1;
            String fixedSnippet = "";
            saveDefectContxt(lineIndex + 1, new DefectContextForShieldFix(startColIndex, endColIndex, fixedSnippet,
                    defectMsg));
        }
    }

    /**
     * check whether need to check missing space before left brace
     *
     * Only lines ending with `{` or `{}` that start a class or namespace, or end with `){`, `){}`,
     * `={` or `={}` are checked, so nested braces in initializer lists are skipped.
     */
    private boolean shouldCheckMissingSpaceBeforeLeftBrace(String code) {
        if (!code.endsWith("{") && !code.endsWith("{}")) {
            return false;
        }
        String trimCode = code.trim();
        // "namespace{" must match exactly, and "namespace " covers named namespaces. A line such
        // as "struct S{" ends with neither "){" nor "={", so it is not checked.
        return trimCode.startsWith("class ") || trimCode.equals("namespace{")
                || trimCode.startsWith("namespace ") || trimCode.endsWith("){") || trimCode.endsWith("){}")
                || trimCode.endsWith("={") || trimCode.endsWith("={}");
    }

    private void checkLineCodeByRegex(String code, String rawCode, int lineIndex) {
        // Check comma
        String pattern = "\\s+,|,[^\\s\\\\)>]";
        // The comma pattern runs on rawCode. It matches blanks before a comma, or a comma followed
        // by a character other than whitespace, a backslash, ')' or '>'.
        Matcher matcher = Pattern.compile(pattern).matcher(rawCode);
        while (matcher.find()) {
            // These returns leave the whole method, not just the loop. On such lines the later ::,
            // brace, semicolon and keyword checks are skipped too, but only when a comma match
            // exists.
            if (rawCode.endsWith("\"") || rawCode.startsWith("\"")) {
                // Don't check text within string
                return;
            }
            if (rawCode.contains("/*") || rawCode.contains("*/")) {
                // Don't check comment
                return;
            }
            String defectMsg = "Do not add spaces before commas(,), add spaces after them.";
            String fixedSnippet = "";
            String content = matcher.group(0);
            // For blanks before a comma, the span covers the blanks and stops at the comma: "a ,b"
            // (match " ," at 1) gives start 1 and end 2, and the empty snippet leaves "a,b".
            int startColIndex = matcher.start(0);
            int endColIndex = startColIndex + content.length() - 1;
            // A comma with no blank after it gets a zero-width insertion right after the comma, so
            // "a,b" becomes "a, b".
            if (content.startsWith(",")) {
                fixedSnippet = " ";
                startColIndex = matcher.start(0) + 1;
                endColIndex = startColIndex;
            }
            saveDefectContxt(lineIndex + 1, new DefectContextForShieldFix(startColIndex,
                    endColIndex, fixedSnippet, defectMsg));
        }

        // remove space for class member string ::
        pattern = "::\\s[\\w]";
        // Reports "::" followed by one blank and a word character, with the message only.
        if (java.util.regex.Pattern.compile(pattern).matcher(code).find()) {
            saveDefectContxt(lineIndex + 1,
                    new DefectContextForShieldFix(true, "There is no space before and after the "
                            + "bit-field-description(::)."));
        }

        // Add space before left curly bracket
        // Don't need add space for {{
        if (shouldCheckMissingSpaceBeforeLeftBrace(code)) {
            // Requires a non-blank immediately before the final '{' or "{}". Group 1 starts at the
            // brace, where one blank is inserted, so "void f(){" becomes "void f() {".
            pattern = "\\S+(\\{|\\{})$";
            matcher = Pattern.compile(pattern).matcher(code);
            String patternL = "\\{\\{";
            Matcher matcherL = Pattern.compile(patternL).matcher(code);
            // A line containing "{{" anywhere is not reported.
            if (matcher.find() && !matcherL.find()) {
                saveDefectContxt(lineIndex + 1, new DefectContextForShieldFix(matcher.start(1),
                        matcher.start(1), " ", "There is no space before curly bracket({)."));
            }
        }

        // Remove spaces before semicolons(;)
        pattern = "\\s+;|;[^\\s\\\\\\)>;\\}]";
        // Matches blanks before ';', or ';' followed by a character other than whitespace, a
        // backslash, ')', '>', ';' or '}'.
        matcher = Pattern.compile(pattern).matcher(code);
        String patternP = "^\\s*;";
        Matcher matcherP = Pattern.compile(patternP).matcher(code);
        while (matcher.find()) {
            // A line that starts with ';' after optional blanks gets no semicolon reports.
            if (matcherP.find()) {
                break;
            }
            String defectMsg = "Do not add spaces before semicolons(;), add spaces after them.";
            String content = matcher.group(0);
            int startColIndex = matcher.start(0);
            int endColIndex = matcher.end(0);
            String fixedSnippet = "";
            // For blanks before ';', the whole match is replaced by "; ", so "a ;b" (match " ;"
            // from 1 to 3) becomes "a; b".
            if (content.startsWith(" ")) {
                fixedSnippet = content.trim() + " ";
            } else {
                // Only the ';' is replaced, so the blanks after the next character stay.
                fixedSnippet = "; ";
                endColIndex = startColIndex + 1;
            }
            saveDefectContxt(lineIndex + 1, new DefectContextForShieldFix(startColIndex, endColIndex,
                    fixedSnippet, defectMsg));
        }

        // Add space after keywords
        if (code.trim().startsWith(INCLUDE_DIRECTIVE)) {
            return;
        }
        // "else\s+if" is listed before "else", so "else if" is taken as one keyword.
        String keyWordStr = "(if|else\\s+if|else|switch|case|do|while|for)";
        // Three alternatives, each with its own capturing group: a keyword between non-word
        // characters, at line start, or at line end. The non-word characters around it stop
        // matches inside identifiers such as "format" or "iffy".
        pattern = String.format(Locale.ROOT, "[\\W]%s[\\W]|^%s[\\W]|[\\W]%s$", keyWordStr, keyWordStr, keyWordStr);
        String pattern2 = String.format(Locale.ROOT, "[\\W]%s[\\S]|^%s[\\S]", keyWordStr, keyWordStr);
        matcher = Pattern.compile(pattern).matcher(code);
        while (matcher.find()) {
            String content = matcher.group(0);
            // Reported only when a non-blank directly follows the keyword; the message strips
            // blanks and brackets, giving e.g. "Should add spaces after keyword-if".
            if (java.util.regex.Pattern.compile(pattern2).matcher(content).find()) {
                String defectMsg = "Should add spaces after keyword-" + content.replaceAll("[\\s\\(\\{\\}\\)]", "");
                // end(1) is the column just after the keyword in the first alternative. For "
                // if(x)", the match " if(" gives 6, and inserting " " there gives "    if (x)".
                int startColIndex = matcher.end(1);
                int endColIndex = startColIndex;
                String fixedSnippet = " ";
                saveDefectContxt(lineIndex + 1, new DefectContextForShieldFix(startColIndex, endColIndex,
                        fixedSnippet, defectMsg));
            }
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        // The main line number is 1-based, as the -1 used to index the file lines shows.
        int mainFixedLineNumber = defectWarning.getMainBuggyLineNumber();
        // This is what Context stores for "fix_flag"; its first element is the list saved by
        // generatreInstanceByDefectContxt.
        List<?> contextVals = (List<?>) defectWarning.getContext().getContextMap().get("fix_flag");
        if (contextVals == null || contextVals.isEmpty()) {
            return;
        }
        // Contexts are applied left to right by start column, so the length change of each edit
        // can be added to the columns of the ones after it.
        List<DefectContextForShieldFix> defectContextForFixList =
                ((List<DefectContextForShieldFix>) contextVals.get(0))
                .stream()
                .sorted(Comparator.comparing(DefectContextForShieldFix::getStartColIndex))
                .collect(Collectors.toList());
        // Edits are applied to the original, unmodified line text.
        String oriCode = getCurrentFileModel().getOriginalFileLines().get(mainFixedLineNumber - 1);
        String fixedCode = oriCode;
        String preFixedCode = fixedCode;
        // preDiff is the total change in length so far and is added to later columns. preEndIndex
        // is the end of the previous applied span; a span that starts before it overlaps and is
        // dropped.
        int preDiff = 0;
        int preEndIndex = 0;
        for (DefectContextForShieldFix defectContxtForFix : defectContextForFixList) {
            // Contexts marked to be skipped carry no edit and are passed over.
            if (defectContxtForFix.isSkipFix()) {
                continue;
            }
            String fixedSnippet = defectContxtForFix.getFixedSnippet();
            int startIndex = defectContxtForFix.getStartColIndex() + preDiff;
            int endIndex = defectContxtForFix.getEndColIndex() + preDiff;
            if (startIndex < preEndIndex) {
                // skip overlapping fix
                continue;
            }
            preEndIndex = endIndex;
            if (startIndex <= fixedCode.length() && endIndex <= fixedCode.length()) {
                // Each edit trims the blanks on both sides of the cut and puts the snippet between
                // the two parts, so even a zero-width span can remove a whole run of blanks. For
                // example, "x )" with span 1 to 2 and an empty snippet gives "x)".
                fixedCode = CxxCodeUtils.trimEnd(fixedCode.substring(0, startIndex)) + fixedSnippet
                        + CxxCodeUtils.trimBegin(fixedCode.substring(endIndex));
                preDiff = preDiff + fixedCode.length() - preFixedCode.length();
                preFixedCode = fixedCode;
            } else {
                // If any span reaches past the current line length, the whole line is left
                // unchanged.
                return;
            }
        }
        // The new line is written only when its non-space characters equal the original's. Tabs
        // count as non-space here, so an edit that would cut code or change tabs is dropped.
        if (!oriCode.replaceAll(" ", "").equals(fixedCode.replaceAll(" ", ""))) {
            return;
        }
        // Trailing blanks are removed from every rewritten line, which also settles a
        // trailing-blank report on that line.
        fixedCode = CxxCodeUtils.trimEnd(fixedCode);
        // CxxCodeUtils.updateLine records the rewritten text for the main line of the defect.
        CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedCode);
    }
}
