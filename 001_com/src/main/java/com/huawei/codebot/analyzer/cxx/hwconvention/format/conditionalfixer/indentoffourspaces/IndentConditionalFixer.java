/*
 * Detects C/C++ lines whose leading whitespace is not a multiple of the configured indent width
 * (default 4) and reports tabs used for indentation, returning either the recorded defects or, in
 * one-click mode, the result of IndentFixer. Before the line-by-line check, it builds skip sets
 * from three sources: 1-based line ranges from a CDT AST walk (function parameters, call
 * arguments, initializer lists, constructor initializers, multi-line literals, problem nodes),
 * 0-based indexes of lines that continue an unfinished expression or follow an alignment pattern,
 * and 0-based indexes of lines matched by continuation regexes. Multi-line if and while conditions
 * get a separate alignment check. All skip state lives in instance fields that init clears for
 * each file, and checkIndent runs the collectors in the order the later steps read them.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.indentoffourspaces;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CodeUtils;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTLiteralExpression;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTProblem;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTConstructorChainInitializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defects are recorded through the inherited saveDefectInstance and read back through
 * getCurrentFileDefectInstances, so every check below reports by side effect rather than by return
 * value.
 */
public class IndentConditionalFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(IndentConditionalFixer.class);

    /**
     * Static, so one value is shared by every instance; init reads the option again for each file,
     * so the width used is the one configured when detection starts.
     */
    private static int indentNumberSpaces = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_INDENT_CHECK.name(),
            "indent_number_spaces", 4);

    /**
     * Matched by isAPrecompile as prefixes of the trimmed line, so "#if" also matches any line
     * beginning "#ifdef" or "#ifndef"; a directive written with a space after '#' matches none of
     * them.
     */
    List<String> preCompileClauseList = Arrays.asList("#include", "#define", "#pragma", "#error", "#undef",
            "#ifdef", "#if", "#ifndef", "#else", "#elif", "#endif");

    // excludeRegion is used to define the region which cannot be used for indent rule.
    // eg.macro/string/funcCall..
    private List<List<Integer>> excludeRegion = new ArrayList<>();

    // line indexes of sub-expressions and specially aligned lines, skipped by the indent rule
    private Set<Integer> excludeLinesBySubExpression = new HashSet<>();

    // line indexes skipped by the regex rules.
    private Set<Integer> excludeLinesByRegrex = new HashSet<>();

    // region which has syntax error,the prefix problem means there is a syntax error
    private List<List<Integer>> problemRegion = new ArrayList<>();

    // regions of initializer lists that will be excluded when fixing
    private List<List<Integer>> excludeRegionForFix = new ArrayList<>();

    /**
     * Matches a line that ends, before an optional trailing backslash and whitespace, with a
     * comma, comparison or arithmetic operator, '(', '[', '?', ':', '|', '&' or the word "or"; the
     * line after such a line is treated as a continuation and skipped.
     */
    private String skipPrevPattern = "^.*([,=><\\(\\|&\\+\\*\\-/\\?%\\[:]|or)\\s*\\\\?$";
    /**
     * Matches a line that starts with an operator or punctuation such as ',', '.', '!' or '[', a
     * line holding only "word:" (for example "default:"), or a line that is blank or holds only a
     * backslash.
     */
    private String skipCurPattern = "^\\s*[,=><\\|&\\+\\.\\-\\*/:\\?%!\\[].*$|^\\s*\\w+\\s*:\\s*$|^\\s*\\\\?$";

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on the first call and cached in the inherited fixerInfo field, so later
        // calls return the same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_INDENT_CHECK;
            info.description = "Use spaces to indent and indent four spaces at a time.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Must run first: the five skip collections are instance fields, and without clearing
        // them, regions from the previous file would suppress checks in this one.
        init();

        // A width of 1 would accept every indent, and 0 would make the modulo in checkIndent
        // throw, so for these values no indentation check runs and only the defects already
        // recorded are returned.
        if (indentNumberSpaces <= 1) {
            return getCurrentFileDefectInstances();
        }

        // If reading fails, the error is only logged and the analysis goes on with the empty
        // initial content.
        String originalFileContent = "";
        try {
            originalFileContent = FileUtils.getFileContent(fileModel.getFilePath());
        } catch (IOException e) {
            logger.error("Get file content for file: " + fileModel.getFilePath() + e.getMessage());
        }
        // Comments are removed against the AST, so comment text cannot trigger indent or regex
        // decisions; element i of the list is source line i + 1.
        List<String> codeLinesWithoutComment = Arrays.asList(CxxCodeUtils.removeComment(originalFileContent,
                fileModel.getAstTranlationUnit(), ""));
        // Must run before checkIndent, because both the main loop and checkRemainingItemsIndent
        // read excludeLinesBySubExpression.
        initExcludeLinesBySubExpression(codeLinesWithoutComment);

        checkIndent(codeLinesWithoutComment, fileModel.getAstTranlationUnit());

        // In one-click mode the initializer-list regions in excludeRegionForFix go to IndentFixer,
        // which builds the returned instances; otherwise the defects saved during checkIndent are
        // returned.
        if (getArguments().isOneClick()) {
            return new IndentFixer(this, excludeRegionForFix).generateFixedDefectInstance();
        }
        return getCurrentFileDefectInstances();
    }

    private void init() {
        excludeRegion.clear();
        excludeLinesBySubExpression.clear();
        excludeRegionForFix.clear();
        problemRegion.clear();
        excludeLinesByRegrex.clear();
        // Re-read here so a changed local or global option takes effect for each file rather than
        // only at class load.
        indentNumberSpaces = CXXRuleOptions
                .getLocalOrGlobalOptionAsInteger(DefectFixerType4C.C_RULE_ID_INDENT_CHECK.name(),
                        "indent_number_spaces", 4);
    }

    /*
     * If the sub-expression spans multiple lines,key-code case will be skipped.
     * Lines following a special alignment are skipped as well.
     */
    private void initExcludeLinesBySubExpression(List<String> codeLines) {
        // Starts at 1 because both tests compare a line with an earlier non-blank line, and the
        // first line has none; stored values are 0-based indexes.
        for (int lineIndex = 1; lineIndex < codeLines.size(); lineIndex++) {
            if (isSubExpression(codeLines, lineIndex) || isSpecialAlignment(codeLines, lineIndex)) {
                excludeLinesBySubExpression.add(lineIndex);
            }
        }
    }

    // check that each remaining line is indented by a multiple of indentNumberSpaces
    private void checkIndent(List<String> codeLinesWithoutComment, IASTTranslationUnit root) {
        // An empty list is returned before any collector runs, so no regions are built for it.
        if (codeLinesWithoutComment == null || codeLinesWithoutComment.size() < 1) {
            return;
        }
        // The order matters: calcExcludeRegion fills excludeRegion and problemRegion first,
        // checkConditionalAndLoopExpression reads excludeRegion and adds to it, and
        // judgeSkipByRegrex then fills excludeLinesByRegrex for the loop below.
        calcExcludeRegion(root, codeLinesWithoutComment);

        checkConditionalAndLoopExpression(root, codeLinesWithoutComment);

        judgeSkipByRegrex(codeLinesWithoutComment, false, 0);

        // excludeRegion and problemRegion hold 1-based line numbers, hence lineIndex + 1, while
        // the two line sets hold 0-based indexes and take lineIndex directly; tabs on skipped
        // lines are not reported by this loop.
        for (int lineIndex = 0; lineIndex < codeLinesWithoutComment.size(); lineIndex++) {
            // if the current line is in the problemRegion,ignore it
            // if the current line is in the regex need to be skipped,we need to do some special process.
            if (isInExcludeRegion(lineIndex + 1) || isInProblemNodeRegion(lineIndex + 1)
                    || excludeLinesByRegrex.contains(lineIndex) || excludeLinesBySubExpression.contains(lineIndex)) {
                continue;
            }

            String lineCode = codeLinesWithoutComment.get(lineIndex);
            // Counts every leading whitespace character, a tab counting as one, and as a side
            // effect records a tab defect for each tab found.
            int spaceCnt = getSpaceCnt(lineIndex + 1, lineCode, false, 0);

            //case 1:skip blank lines
            //case 2:skip the case which fullSpace % indentNumberSpaces = 0
            if (spaceCnt % indentNumberSpaces == 0 || lineCode.matches("\\s+")) {
                continue;
            }
            saveDefectInstance(lineIndex + 1, spaceCnt, getFixerInfo().description);
        }
    }

    /**
     * Statement is a sentence expressed in a programming language that specifies a defined action to be performed by a computer.
     *
     * @param expression
     * @return boolean
     */
    private boolean isStatement(String expression) {
        // An empty string counts as a complete statement, so a blank previous line never marks the
        // next line as a continuation.
        if (StringUtils.isEmpty(expression)) {
            return true;
        }
        int numLeftParentheses = 0;
        int numRightParentheses = 0;
        // Parentheses are counted without regard to string or character literals, so a '(' inside
        // quotes also counts as open.
        for (int id = 0; id < expression.length(); id++) {
            char ch = expression.charAt(id);
            if (ch == '(') {
                numLeftParentheses++;
            } else if (ch == ')') {
                numRightParentheses++;
            }
        }
        //the last character of a statement is not a letter
        char lastCh = expression.charAt(expression.length() - 1);

        // Example: "if (a &&" has one '(' and no ')', so it is not a statement; "foo(x);" is one;
        // "int x" fails because it ends in a letter, so the line after it counts as a
        // sub-expression.
        return numLeftParentheses <= numRightParentheses && !Character.isAlphabetic(lastCh);
    }

    /**
     * If the sub-expression spans multiple lines,key-code case will be skipped.
     * <p>
     * prev-line is not a statement,current-line is a sub express which long than 1.
     *
     * @return
     */
    private boolean isSubExpression(List<String> codeLines, int lineIndex) {
        // Only callers with lineIndex of at least 1 are expected, since index 0 has no earlier
        // line to inspect.
        if (lineIndex < 1) {
            return false;
        }
        String prevExpression = null;
        // find previous prevIndex<lineIndex && !prevIndex.trim().isEmpty().
        for (int prevIndex = lineIndex - 1; prevIndex >= 0; prevIndex--) {
            String expression = codeLines.get(prevIndex).trim();
            if (!expression.trim().isEmpty()) {
                prevExpression = expression;
                break;
            }
        }
        if (prevExpression == null) {
            return false;
        }

        // A line is a sub-expression exactly when the nearest earlier non-blank line is not a
        // complete statement by isStatement.
        return !isStatement(prevExpression);
    }

    /**
     * get the number of indent whitespaces for a line.
     *
     * @param line line code
     * @return indent length
     */
    private int numberIdentSpaces(String line) {
        // Returns the count of leading spaces, for example 4 for "    x"; it returns -1 when a tab
        // appears before the first non-space character or when the line is empty or only spaces.
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\t') {
                return -1;
            }
            if (ch != ' ') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Treats letters, digits and '_' as identifier characters; everything else, including space,
     * counts as special.
     */
    private boolean isSpecialCharacter(char ch) {
        return !Character.isLetterOrDigit(ch) && ch != '_';
    }

    /**
     * Checks whether the current line follows a special alignment relative to the
     * previous non-empty line.
     *
     * @param codeLines refers to the source code lines without comments
     * @param lineIndex refers to the current line number - 1
     * @return
     */
    private boolean isSpecialAlignment(List<String> codeLines, int lineIndex) {
        if (lineIndex < 1) {
            return false;
        }
        String currentLine = codeLines.get(lineIndex);
        int currentIndents = numberIdentSpaces(currentLine);
        // Lines indented with a tab, and lines that are empty or only spaces, are never treated as
        // specially aligned.
        if (currentIndents < 0) {
            return false;
        }

        // find the previous non-empty row
        String prevLine = null;
        // Skips lines that are blank after trimming, so alignment is judged against the last line
        // with content.
        for (int prevIndex = lineIndex - 1; prevIndex >= 0; prevIndex--) {
            String line = codeLines.get(prevIndex);
            if (!line.trim().isEmpty()) {
                prevLine = line;
                break;
            }
        }
        if (prevLine == null) {
            return false;
        }
        int prevIndents = numberIdentSpaces(prevLine);

        // Gnu code style: follow the previous line and add an additional indent,
        // or align the current indents to the '{' of the previous row
        if (prevLine.contains("{")) {
            return currentIndents == prevIndents + indentNumberSpaces;
        }
        // A closing-brace line one width shallower than the previous line is excluded, as in "}"
        // at indent 4 after a body line at indent 8.
        if (currentLine.contains("}") && currentIndents + indentNumberSpaces == prevIndents) {
            return true;
        }

        // The remaining rules need a real space indent on the previous line, so a tab-indented
        // previous line stops here.
        if (prevIndents < 0) {
            return false;
        }
        // A column-0 line is excluded only when the previous line also starts at column 0.
        if (currentIndents == 0) {
            return prevIndents == 0;
        }
        // The previous line must be longer than the current indent for the character test that
        // follows: the line counts as aligned when it starts right under the start of a word in
        // the previous line, for example indent 14 under "int foo = bar(a," where index 13 is '('
        // and index 14 is 'a'.
        if (prevLine.length() <= currentIndents) {
            return false;
        }
        // Align the non-special characters of code lines of same indentation
        return isSpecialCharacter(prevLine.charAt(currentIndents - 1))
                && !isSpecialCharacter(prevLine.charAt(currentIndents));
    }

    /**
     * the logic of the function is judging whether the lineNo is in problem-node-region.
     *
     * @param lineNo line number
     * @return
     */
    private boolean isInProblemNodeRegion(int lineNo) {
        // Regions are inclusive pairs of 1-based line numbers, [start, end].
        for (List<Integer> probRegion : problemRegion) {
            boolean isInRegion = lineNo >= probRegion.get(0) && lineNo <= probRegion.get(1);
            if (isInRegion) {
                return true;
            }
        }
        return false;

    }

    /*
     * process conditional and loop clauses whose condition spans multiple lines.
     * if the condition is on a single line, nothing is checked here.
     */
    private void checkConditionalAndLoopExpression(IASTTranslationUnit root, List<String> codeLinesWithoutComment) {
        // Iterative depth-first walk with an explicit stack, so deeply nested ASTs are visited
        // without recursion.
        Stack<IASTNode> nodeStack = new Stack<IASTNode>();
        nodeStack.push(root);
        while (!nodeStack.empty()) {
            IASTNode currentNode = nodeStack.pop();
            if (isStatementWithBinaryExpression(currentNode)) {
                // The first child is taken as the condition expression; the statement's own start
                // line is kept to tell whether the condition opens on the keyword's line.
                IASTNode conditionalExpression = currentNode.getChildren()[0];
                int parentNodeLineNo = currentNode.getFileLocation().getStartingLineNumber();
                int startLineNo = conditionalExpression.getFileLocation().getStartingLineNumber();
                int endLineNo = conditionalExpression.getFileLocation().getEndingLineNumber();
                //only process-node exist multi lines.
                if (startLineNo != endLineNo) {
                    // The indent the continuation lines should match; -1 means no target was
                    // found, and then checkRemainingItemsIndent reports nothing.
                    int firstItemIndent = getFirstItemIndent(codeLinesWithoutComment, startLineNo, parentNodeLineNo);

                    // beginning with start-Line-No, check the indent of each line expression
                    checkRemainingItemsIndent(startLineNo, endLineNo, firstItemIndent, codeLinesWithoutComment);
                }
            }
            // dfs code.
            for (IASTNode child : currentNode.getChildren()) {
                // Every child is pushed, including bodies of matched statements, so nested if and
                // while conditions are checked as well.
                nodeStack.push(child);
            }

        }
    }

    /*
     * Each remaining line of the condition must be aligned. 3 cases are accepted: Case 1: aligned with the beginning
     * of first node Case 2: aligned with the indent size of start statement Case 3: aligned with the ( of the last
     * line or of the start line
     */
    private void checkRemainingItemsIndent(int startLineNo, int endLineNo, int firstItemIndent,
            List<String> codeLinesWithoutComment) {
        // Only the lines after the condition's first line are checked; lineNo is 1-based and
        // lineNo - 1 is the index into the line list and into excludeLinesBySubExpression.
        for (int lineNo = startLineNo + 1; lineNo <= endLineNo; lineNo++) {
            if (isInExcludeRegion(lineNo) || excludeLinesBySubExpression.contains(lineNo - 1)) {
                continue;
            }
            int curIndent;
            String lineStrWithoutCmt = codeLinesWithoutComment.get(lineNo - 1);
            // Blank lines and lines with '#' in column 0 are skipped.
            if ((lineStrWithoutCmt.trim().isEmpty()) || (lineStrWithoutCmt.startsWith("#"))) {
                continue;
            }
            curIndent = CodeUtils.getCodeLineIndent(lineStrWithoutCmt);
            int targrtIndent1 = firstItemIndent;
            // The second accepted indent is the indent of the condition's first line plus one
            // width, for example 4 + 4 = 8 for a condition starting on a line indented by 4.
            int targetIndent2 = CodeUtils.getCodeLineIndent(codeLinesWithoutComment.get(startLineNo - 1))
                    + indentNumberSpaces;
            // Example: for "    if (a &&" the first item 'a' is at index 8, so continuation
            // indents 8 and 8 + 0 from the second target are accepted; indent 6 is reported unless
            // isAlignedInParentheses accepts it.
            if (firstItemIndent != -1 && (curIndent != targrtIndent1 && curIndent != targetIndent2
                    && !isAlignedInParentheses(codeLinesWithoutComment, curIndent, lineNo, startLineNo))) {
                String defectMsg = String
                        .format(Locale.ROOT, "Current line's indentation is [%d], it should align properly.",
                        curIndent, targrtIndent1, targetIndent2);
                // After the first misaligned line, all remaining lines of this condition go into
                // excludeRegion, so later lines of the same condition are skipped here and by the
                // main pass in checkIndent.
                saveDefectInstance(lineNo, curIndent, defectMsg);
                //exclude the left region of this children to avoid recheck
                excludeRegion.addAll(addNodeRegionToExcludeList(startLineNo + 1, endLineNo, excludeRegion));
            }
        }
    }

    /**
     * Case 3: logic of aligned in parentheses. The line counts as aligned if the line after the start line
     * is a precompile clause, or if the character before the current indent is '(' in the last line
     * or in the start line.
     *
     * @param codeList
     * @param curIndent
     * @param lineNo
     * @return
     */
    private boolean isAlignedInParentheses(List<String> codeList, int curIndent, int lineNo, int startLineNo) {
        // The 0-based index of the line just above the current one.
        int lastLineIndex = lineNo - 1 - 1;
        // codeList.get(startLineNo) is the line after the condition's first line, since the list
        // is 0-based; if it is a preprocessor directive, any indent is accepted.
        if (isAPrecompile(codeList.get(startLineNo))) {
            return true;
        }
        if (lastLineIndex < 0 || lastLineIndex >= codeList.size()) {
            return false;
        }
        String lastLine = codeList.get(lastLineIndex);
        // An indent of 0 has no character before it, and an indent beyond the previous line's
        // length has nothing above it to align with.
        if (curIndent > lastLine.length() || curIndent <= 0) {
            return false;
        }
        char chr = lastLine.charAt(curIndent - 1);
        // Uses the character at the same column of the condition's first line, or a space when
        // that line is too short.
        char chr1 = curIndent <= codeList.get(startLineNo - 1).length()
                ? codeList.get(startLineNo - 1).charAt(curIndent - 1) : ' ';
        // Example: above "    if ((a ||", an indent of 9 puts index 8, the inner '(', before the
        // current text, so the line counts as aligned.
        if (!((chr == '(') || chr1 == '(')) {
            return false;
        }
        return true;
    }

    private int getFirstItemIndent(List<String> codeList, int startLineNo, int parentNodeLineNo) {
        int firstItemIndent = -1;
        String firstExpLineCode = codeList.get(startLineNo - 1);
        // When the condition starts on a later line than the keyword, that line's own indent is
        // the target.
        if (startLineNo != parentNodeLineNo) {
            return CodeUtils.getCodeLineIndent(firstExpLineCode);
        }
        // Takes the first character that is neither space nor tab after the first '('; if the line
        // has no '(', indexOf gives -1 and the scan starts at column 0.
        int firstLeftParenthesesIndex = firstExpLineCode.indexOf("(");
        for (int index = firstLeftParenthesesIndex + 1; index < firstExpLineCode.length(); index++) {
            char curChar = firstExpLineCode.charAt(index);
            if ((curChar != ' ' && curChar != '\t')) {
                firstItemIndent = index;
                break;
            }
        }
        // Example: "    while (x > 0 &&" has '(' at 10 and 'x' at 11, so 11 is returned; a line
        // ending right after '(' leaves -1.
        return firstItemIndent;
    }

    private boolean isStatementWithBinaryExpression(IASTNode currentNode) {
        // Accepts if and while nodes that have more than one child, which is the case when a body
        // follows the condition.
        if ((currentNode instanceof IASTIfStatement || currentNode instanceof IASTWhileStatement)
                && currentNode.getChildren().length > 1) {
            return true;
        }
        return false;
    }

    //judge whether lineNo is in one of the exclude regions
    private boolean isInExcludeRegion(int lineNo) {
        // Linear scan over all regions; duplicates and overlaps are allowed in the list, since
        // only the first match matters.
        for (List<Integer> exclude : excludeRegion) {
            boolean isInRegion = lineNo >= exclude.get(0) && lineNo <= exclude.get(1);
            if (isInRegion) {
                return true;
            }
        }
        return false;
    }

    /**
     * Traverse the abstract syntax tree and collect the regions not to check the indent:
     * function parameters, function call arguments, initializer lists, constructor initializers,
     * problem nodes and multi-line strings.
     *
     */
    private void calcExcludeRegion(IASTTranslationUnit root, List<String> codeLinesWithoutComment) {
        Stack<IASTNode> nodeStack = new Stack<IASTNode>();
        nodeStack.push(root);
        while (!nodeStack.empty()) {
            // The overload pops the next node and, for function declarators and function calls,
            // records their parameter or argument lines before the checks below.
            IASTNode currentNode = calcExcludeRegion(nodeStack);
            // Initializer-list lines are excluded from the check as a whole and recorded
            // separately, with narrower bounds, for the fixer.
            if (isInitListNode(currentNode)) {
                addRegionForCheck(currentNode);
                addRegionForFix(currentNode);
            }
            // Only constructor initializers attached directly to a function definition are
            // excluded, covering all of their lines.
            if (currentNode instanceof CPPASTConstructorChainInitializer) {
                IASTNode parentNode = currentNode.getParent();
                if (parentNode instanceof IASTFunctionDefinition) {
                    skipCheckConstructorInit(currentNode);
                }
            }

            // Lines of a problem node are not checked by the main loop; instead, the regex pass
            // run here reports their indent defects, and the node's range goes into problemRegion.
            if (currentNode instanceof IASTProblem) {
                int startLine = currentNode.getFileLocation().getStartingLineNumber();
                int endLine = currentNode.getFileLocation().getEndingLineNumber();
                //we should skip it because too complicated to be processed.
                skipPrecompileClause(startLine, endLine);
                skipComplicatedClauseWhichHasExistedChecker(startLine, endLine, codeLinesWithoutComment);
                problemRegion.addAll(addNodeRegionToExcludeList(startLine, endLine, problemRegion));
            }

            if (currentNode instanceof IASTLiteralExpression) {
                // For literals of kind 3 that span several lines, every line after the first is
                // excluded, so continuation lines of the literal are never checked.
                if (((IASTLiteralExpression) currentNode).getKind() == 3) {
                    int excludeStringStartLine = getExcludeStringStartLine(currentNode);
                    if (excludeStringStartLine != -1) {
                        excludeRegion.addAll(addNodeRegionToExcludeList(excludeStringStartLine,
                                                                        currentNode.getFileLocation()
                                                                                .getEndingLineNumber(),
                                                                        excludeRegion));
                    }
                }

            }

            //dfs
            for (IASTNode child : currentNode.getChildren()) {
                // Children are pushed after the node is handled, so every node in the tree is
                // visited once.
                nodeStack.push(child);
            }

        }
    }

    /**
     * For multi-line strings, return the line after the starting line; for a single-line string, return -1
     *
     * @param currentNode
     * @return -1 or the line after the starting line
     */
    private int getExcludeStringStartLine(IASTNode currentNode) {
        // Only the first line of a multi-line literal stays checkable, so the returned start is
        // one past it; -1 tells the caller to add nothing.
        int stringStartLine = currentNode.getFileLocation().getStartingLineNumber();
        int stringEndLine = currentNode.getFileLocation().getEndingLineNumber();
        if (stringStartLine != stringEndLine) {
            return stringStartLine + 1;
        }
        return -1;

    }

    //the children of function have many statements which are complicated,here is the function parameters.
    private IASTNode calcExcludeRegion(Stack<IASTNode> nodeStack) {
        IASTNode currentNode = nodeStack.pop();
        if (currentNode instanceof IASTFunctionDeclarator) {
            int funcDeclStartLine = currentNode.getFileLocation().getStartingLineNumber();
            List<IASTNode> funcParams = getAllFuncParams(currentNode);
            if (funcParams.size() > 0) {
                int regionStart = funcParams.get(0).getFileLocation().getStartingLineNumber();
                int regionEnd = funcParams.get(funcParams.size() - 1).getFileLocation().getEndingLineNumber();
                if (regionStart == funcDeclStartLine) {
                    regionStart++;
                }
                excludeRegion.addAll(addNodeRegionToExcludeList(regionStart, regionEnd, excludeRegion));
            }
            //function call,eg. plus(());the first child is the function name,so we should continue to traverse the 2nd.
        } else if (currentNode instanceof IASTFunctionCallExpression) {
            List<IASTNode> funcParams = Arrays.asList(currentNode.getChildren());
            int funcCallStartLine = currentNode.getFileLocation().getStartingLineNumber();
            int paramStartLine = -1;
            int paramEndLine = -1;
            boolean hasCalcStratLine = false;
            if (funcParams.size() >= 1) {
                // paramStartLine is the start line of the first argument not on the call's line;
                // paramEndLine is the start line of the last child, not its end line.
                for (int i = 1; i < funcParams.size(); i++) {
                    int paramStartLineTmp = funcParams.get(i).getFileLocation().getStartingLineNumber();
                    if (paramStartLineTmp != funcCallStartLine && !hasCalcStratLine) {
                        paramStartLine = paramStartLineTmp;
                        hasCalcStratLine = true;
                    }
                    if (i == (funcParams.size() - 1)) {
                        paramEndLine = paramStartLineTmp;
                    }
                }
                if (paramStartLine != -1 && paramEndLine != -1) {
                    excludeRegion.addAll(addNodeRegionToExcludeList(paramStartLine, paramEndLine, excludeRegion));
                }
            }
        }
        return currentNode;
    }

    private void skipCheckConstructorInit(IASTNode constructorInit) {
        excludeRegion.addAll(
                addNodeRegionToExcludeList(constructorInit.getFileLocation().getStartingLineNumber(),
                        constructorInit.getFileLocation().getEndingLineNumber(), excludeRegion));

    }

    /**
     * Keeps only parameter-declaration children, in AST order, so index 0 is the first parameter
     * and the last index the last.
     */
    private List<IASTNode> getAllFuncParams(IASTNode currentNode) {
        return Arrays.asList(currentNode.getChildren()).stream()
                .filter(childNode -> childNode instanceof IASTParameterDeclaration).collect(Collectors.toList());
    }

    private void skipComplicatedClauseWhichHasExistedChecker(int startLine, int endLine,
            List<String> codeLinesWithoutComment) {
        // Start and end are 1-based and inclusive, so subList(startLine - 1, endLine) holds
        // exactly the node's lines; the offset maps list indexes back to file indexes.
        List<String> problemContentList = codeLinesWithoutComment.subList(startLine - 1, endLine);
        int lineIndexOffset = startLine - 1;
        judgeSkipByRegrex(problemContentList, true, lineIndexOffset);
    }

    private void judgeSkipByRegrex(List<String> contentList, boolean isCheckingProblemNode, int lineIndexOffset) {
        String prevLine = contentList.get(0);
        boolean prevEndWithDQuote = prevLine.trim().endsWith("\"");
        boolean prevEndWithMacro = false;
        boolean forStart = false;
        int forLeftBracket = 0;
        int forRightBracket = 0;
        // In problem mode the scan starts at 0, so the node's first line is tested against itself
        // as the previous line.
        for (int lineIndex = (isCheckingProblemNode) ? 0 : 1; lineIndex < contentList.size(); lineIndex++) {
            String lineCode = contentList.get(lineIndex);
            // Blank lines, and lines holding only a backslash, are skipped and become the previous
            // line, while the quote and macro flags keep their values.
            if (lineCode.isEmpty() || lineCode.matches("\\s*\\\\?")) {
                prevLine = lineCode;
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            } else if (prevLine.matches(skipPrevPattern) && !isNeedCheckCase(prevLine)) {
                prevLine = lineCode;
                prevEndWithDQuote = lineCodeEndsWith(lineCode, "\"");
                prevEndWithMacro = lineCodeEndsWithMacro(lineCode);
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            } else if (lineCode.matches(skipCurPattern) && !isNeedCheckCase(lineCode)) {
                prevLine = lineCode;
                prevEndWithDQuote = lineCodeEndsWith(lineCode, "\"");
                prevEndWithMacro = lineCodeEndsWithMacro(lineCode);
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            } else if ((prevEndWithDQuote || prevEndWithMacro) && lineCode.trim().startsWith("\"")) {
                prevLine = lineCode;
                prevEndWithDQuote = lineCodeEndsWith(lineCode, "\"");
                prevEndWithMacro = lineCodeEndsWithMacro(lineCode);
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            } else if (prevEndWithMacro && lineCode.trim().startsWith("\"")) {
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            } else if (lineCode.trim().endsWith(")")) {
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            } else if (lineCode.trim().startsWith("for")) {
                forLeftBracket += getCharCnt(CodeUtils.removeStrLiteral(lineCode), '(');
                forRightBracket += getCharCnt(CodeUtils.removeStrLiteral(lineCode), ')');
                if (forLeftBracket != forRightBracket) {
                    forStart = true;
                } else {
                    forStart = false;
                    forLeftBracket = 0;
                    forRightBracket = 0;
                }
            } else if (forStart) {
                forLeftBracket += getCharCnt(CodeUtils.removeStrLiteral(lineCode), '(');
                forRightBracket += getCharCnt(CodeUtils.removeStrLiteral(lineCode), ')');
                if (forLeftBracket == forRightBracket) {
                    forStart = false;
                    forLeftBracket = 0;
                    forRightBracket = 0;
                }
                saveExcludeLineCalcByRegrex(lineIndex, isCheckingProblemNode);
                continue;
            }
            // Only in problem mode are lines that reach this point checked here; the relative line
            // number plus the offset gives the 1-based file line for tab defects, and
            // realLineIndex is the 0-based file index.
            if (isCheckingProblemNode) {
                int spaceCnt = getSpaceCnt(lineIndex + 1, lineCode, isCheckingProblemNode, lineIndexOffset);
                int realLineIndex = lineIndex + lineIndexOffset;
                //skip it if the lineCode:
                // 1.should be skipped by the lineIndex in excludeLinesBySubExpression
                // 2.blank line

                if ((spaceCnt % indentNumberSpaces != 0) && !lineCode.matches("\\s*") && !excludeLinesBySubExpression
                        .contains(realLineIndex)) {
                    saveDefectInstance(realLineIndex + 1, spaceCnt, getFixerInfo().description);
                }
            }
            // The macro flag is not refreshed on this path, so it keeps its value from the last
            // skipped line.
            prevLine = lineCode;
            prevEndWithDQuote = lineCodeEndsWith(lineCode, "\"");

        }
    }

    /**
     * Lines starting with "//" or "return;" after trimming, or with "return " at column 0, are
     * never skipped by the two pattern rules.
     */
    private boolean isNeedCheckCase(String lineCode) {
        return lineCode.trim().startsWith("//") || lineCode.trim().startsWith("return;") || lineCode
                .startsWith("return ");
    }

    /**
     * In problem mode nothing is recorded, because those lines are already outside the main loop;
     * only outside it do indexes, which then equal 0-based file indexes, go into the set.
     */
    private void saveExcludeLineCalcByRegrex(int lineIndex, boolean isCheckingProblemNode) {
        if (isCheckingProblemNode) {
            return;
        } else {
            if (!excludeLinesByRegrex.contains(lineIndex)) {
                excludeLinesByRegrex.add(lineIndex);
            }
        }
    }

    /**
     * Counts occurrences of one character; null or empty input gives 0.
     */
    private int getCharCnt(String lineCodeRmStrLiteral, char chr) {
        int cnt = 0;
        if (lineCodeRmStrLiteral == null || lineCodeRmStrLiteral.isEmpty()) {
            return cnt;
        }
        for (char v : lineCodeRmStrLiteral.toCharArray()) {
            if (v == chr) {
                cnt++;
            }
        }
        return cnt;
    }

    //the pattern should be like follow:
    //"%s:%d:%d: error: non-null argument '%s' compared to "
    private boolean lineCodeEndsWithMacro(String lineCode) {
        // Example: "\"abc\" FOO" takes the slice from the last quote up to, but not including, the
        // final character, which is "\" FO"; it equals its upper case, so the result is true,
        // while "\"abc\" foo" gives "\" fo" and false.
        String value = lineCode.trim();
        if (value.startsWith("\"") && !value.endsWith(",")) {
            String needCalStr = value.substring(value.lastIndexOf("\""), value.length() - 1);
            if (needCalStr.equals(needCalStr.toUpperCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private boolean lineCodeEndsWith(String lineCode, String surfix) {
        // One trailing backslash is removed before the test, so a quoted piece ending with a
        // line-continuation backslash still counts as ending in a quote.
        String value = lineCode.trim();
        if (value.endsWith("\\")) {
            value = value.substring(0, value.length() - 1);
            value = value.trim();
        }
        return value.endsWith(surfix);
    }

    private void skipPrecompileClause(int startLine, int endLine) {
        //a line before the problem node is needed.
        if (startLine > 1) {
            // Uses getCurrentFileLines with 0-based access: index startLine - 2 is the line just
            // before the node, and index endLine is the line just after it.
            String preLineStr = getCurrentFileLines().get(startLine - 2);
            String nextLineStr = "";
            if (endLine < getCurrentFileLines().size()) {
                nextLineStr = getCurrentFileLines().get(endLine);
            }
            String finalNextLineStr = nextLineStr;
            // The node's lines are excluded only when it sits between two preprocessor directives;
            // when it ends on the file's last line there is no following directive, so nothing is
            // added.
            if (isAPrecompile(preLineStr) && isAPrecompile(finalNextLineStr)) {
                excludeRegion.addAll(addNodeRegionToExcludeList(startLine, endLine, excludeRegion));
            }
        }
    }

    private boolean isAPrecompile(String lineStr) {
        for (String preCompileClause : preCompileClauseList) {
            // Any prefix match returns at once, so the order of preCompileClauseList does not
            // matter.
            if (lineStr.trim().startsWith(preCompileClause)) {
                return true;
            }
        }
        return false;
    }

    private void addRegionForFix(IASTNode currentNode) {
        if (currentNode.getChildren().length <= 0) {
            return;
        }
        // These are the equals-initializer's bounds; the exclusion bounds start equal to them and
        // are narrowed below.
        int equalInitStartLineNo = currentNode.getFileLocation().getStartingLineNumber();
        int equalInitEndLineNo = currentNode.getFileLocation().getEndingLineNumber();
        int excludeStartLineNo = equalInitStartLineNo;
        int excludeEndLineNo = equalInitEndLineNo;

        IASTNode initListChild = currentNode.getChildren()[0];
        int initListStartLineNo = initListChild.getFileLocation().getStartingLineNumber();
        initListChild.getFileLocation().getEndingLineNumber();

        // A single-line initializer adds no fix region.
        if (equalInitStartLineNo == equalInitEndLineNo) {
            return;
        } else if (equalInitStartLineNo != equalInitEndLineNo) {
            // If the list's '{' starts on a later line than the initializer, the region starts at
            // the '{' line; otherwise it starts on the next line, so the opening line stays
            // fixable.
            if (equalInitStartLineNo != initListStartLineNo) {
                excludeStartLineNo = initListStartLineNo;
            } else {
                excludeStartLineNo = equalInitStartLineNo + 1;
            }

            String equalInitEndLineStr = getCurrentFileLines().get(equalInitEndLineNo - 1);
            if (equalInitEndLineStr.trim().matches("^[}\\s]+(;)?\\s*(//|/*).*")) {
                excludeEndLineNo = equalInitEndLineNo - 1;
            }

        }
        excludeRegionForFix
                .addAll(addNodeRegionToExcludeList(excludeStartLineNo, excludeEndLineNo, excludeRegionForFix));

    }

    /**
     * The whole initializer, every line from first to last, is excluded from checking.
     */
    private void addRegionForCheck(IASTNode currentNode) {
        int regionStart = currentNode.getFileLocation().getStartingLineNumber();
        int regionEnd = currentNode.getFileLocation().getEndingLineNumber();
        excludeRegion.addAll(addNodeRegionToExcludeList(regionStart, regionEnd, excludeRegion));
    }

    private boolean isInitListNode(IASTNode currentNode) {
        // Matches "= { ... }" initializers by testing the first child, so it relies on an
        // equals-initializer always having a child.
        return currentNode instanceof IASTEqualsInitializer && currentNode.getChildren()[0] instanceof
                IASTInitializerList;
    }

    //wrap regionStart and regionEnd as a new region, unless it is empty or already covered by regionList
    private List<List<Integer>> addNodeRegionToExcludeList(int regionStart, int regionEnd,
            List<List<Integer>> regionList) {
        // Returns a list of zero or one region so callers can addAll it; a reversed range, or one
        // lying inside an existing region, yields nothing.
        List<List<Integer>> excludeRegionRet = new ArrayList<>();
        if (regionStart > regionEnd) {
            return excludeRegionRet;
        }
        if (regionIsExisted(regionStart, regionEnd, regionList)) {
            return excludeRegionRet;
        }
        excludeRegionRet.add(Arrays.asList(regionStart, regionEnd));
        return excludeRegionRet;
    }

    //judge whether the region from regionStart to regionEnd is covered by a region of regionList
    private boolean regionIsExisted(int regionStart, int regionEnd, List<List<Integer>> regionList) {
        // Only full containment counts: a partly overlapping range is still added as a new region.
        for (List<Integer> exclude : regionList) {
            if (regionStart >= exclude.get(0) && regionEnd <= exclude.get(1)) {
                return true;
            }
        }
        return false;
    }

    private int getSpaceCnt(int lineNo, String value, boolean isCheckingProblemNode, int lineIndexOffset) {
        int cnt = 0;
        if (isCheckingProblemNode) {
            // In problem mode, lineNo arrives relative to the node and the offset turns it into a
            // file line number.
            lineNo += lineIndexOffset;
        }
        if (value == null || value.isEmpty()) {
            return cnt;
        }
        char[] arr = value.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            // Every leading whitespace character counts toward the indent, and each tab is also
            // reported at column i + 1; for "\t  x", the count is 3 and one tab defect is saved at
            // column 1.
            if (Character.isWhitespace(arr[i])) {
                if (arr[i] == '\t') {
                    String defectMsg = "Avoid using 'Tab' for indentation.";
                    saveDefectInstance(lineNo, i + 1, defectMsg);
                }
                cnt++;
            } else {
                break;
            }
        }
        return cnt;
    }
}
