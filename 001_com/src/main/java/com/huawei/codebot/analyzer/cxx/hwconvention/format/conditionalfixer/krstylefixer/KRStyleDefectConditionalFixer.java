/*
 * Checks brace placement in a C/C++ syntax tree against a configured K&R or Allman style and
 * records a defect for each violation. detectDefectsForFileModel reads the options, builds a
 * per-line offset table and a comment-free copy of each line, then walks the tree from the
 * translation unit. analyzeCompounds sends blocks, struct/class/enum/namespace bodies and
 * initializer lists to their own checkers, which work out 1-based brace lines and columns and test
 * them with the shared invalid* predicates. Each finding is saved with a Context holding the
 * defect type and brace columns. In check-only mode the saved defects are returned; otherwise they
 * go to KRStyleFixCodeGenerator.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.krstylefixer;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTCompositeTypeSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTEnumerationSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTEqualsInitializer;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionCallExpression;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTInitializerList;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTConstructorChainInitializer;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTLambdaExpression;
import org.eclipse.cdt.internal.core.dom.parser.cpp.CPPASTNamespaceDefinition;

/**
 * One instance analyzes one file per call. The fields cxxFileModel, styleOfBrace and
 * perLineOffsetOfFileCode are overwritten by each detectDefectsForFileModel run, so calls on one
 * instance must not overlap.
 */
public class KRStyleDefectConditionalFixer extends CxxGenericDefectFixer {
    // match '} else' format
    private static Pattern ElseAndBracesPattern = Pattern.compile("\\} +else");

    // match '}else' or '} else' format
    private static final Pattern ElseCommentPattern = Pattern.compile("(\\} *else)");

    // match '\n'
    private static final Pattern EnterPt = Pattern.compile("\n");

    /**
     * Static, so the value is shared by every instance. It is read once when the class loads and
     * again by each initArguments call, and whichever read came last applies. When false,
     * saveFuncLeftBraceLocDefects records nothing.
     */
    private static boolean checkFunctionLeftBrace = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
            DefectFixerType4C.C_RULE_ID_KR_STYLE.name(), "check_function_left_brace", true);

    /**
     * Model of the file currently being analyzed; assigned at the start of each detection run.
     */
    private CxxFileModel cxxFileModel;

    /**
     * Brace style chosen by the StyleOfBrace option; each constant lists the lowercase spellings
     * that select it.
     */
    private enum BraceStyle {
        KR(Arrays.asList("kr", "k&r")),
        ALLMAN(Arrays.asList("allman"));

        List names;

        BraceStyle(List names) {
            this.names = names;
        }

        /**
         * Lowercases the option with the root locale and returns the first style whose names
         * contain it; any unrecognized value falls back to KR. For example "K&R" becomes "k&r" and
         * selects KR, "Allman" selects ALLMAN, and "gnu" yields KR.
         */
        public static BraceStyle getStyle(String style) {
            for (BraceStyle option : BraceStyle.values()) {
                if (option.names.contains(style.toLowerCase(Locale.ROOT))) {
                    return option;
                }
            }
            return KR;
        }
    }

    /**
     * Defect kinds stored under the Context key defectType, so each saved defect carries what was
     * found.
     */
    public enum DefectType {
        FUNCTION_LEFT_BRACE_NOT_NEWLINE, NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE, LACK_SPACE_BEFORE_LEFT_BRACE, ELSE_NOT_FOLLOW_RIGHT_BRACE, RIGHT_BRACE_NOT_ONE_LINE, BREAK_BETWEEN_ELSE_IF, CODE_FOLLOW_LEFT_BRACE
    }

    /**
     * Outcome of invalidRightBrace: code before the '}' on its line, disallowed code after it, or
     * no defect.
     */
    public enum RightBraceCheckResult {
        WITH_CODE_BEFORE, WITH_CODE_AFTER, NOT_DEFECT
    }

    /**
     * Defaults to KR. initArguments replaces it only when the StyleOfBrace option is present, so
     * otherwise the value from an earlier run on this instance stays.
     */
    private BraceStyle styleOfBrace = BraceStyle.KR;

    /**
     * Offset table used to turn a file offset into a column: for a node starting on line n > 1 the
     * column is the offset minus the entry at key n - 2, plus one. If a node starts at offset 25
     * and that entry is 20, the brace is at column 6. Cleared and rebuilt for each file.
     */
    private Map<Integer, Integer> perLineOffsetOfFileCode = new HashMap<>();

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily on first request and then reused.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_KR_STYLE;
            info.description = "Use the K&R indentation style.";
            fixerInfo = info;
        }

        return fixerInfo;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // Stored before the tree walk so the fields describe the current file.
        cxxFileModel = fileModel;

        // Must run first: it clears the offset table and loads the style options that every check
        // below reads.
        initArguments();

        // get file lines
        List<String> originalLines = fileModel.getFileLines();
        // Must be filled before analyzeCompounds, since every offset-to-column computation looks
        // entries up here by line.
        perLineOffsetOfFileCode = CxxCodeUtils.initPerLineOffsetOfFileCode(fileModel.getAstTranlationUnit());

        // get translationUnit node
        IASTNode node = fileModel.getAstTranlationUnit();

        // Line array of the file text with comments removed. The location checks and
        // nextCodeIsEndif read this copy, while column-based checks read originalLines, whose
        // columns match the AST offsets.
        String[] cleanCodeList = CxxCodeUtils.removeComment(fileModel.getFileContent(),
                fileModel.getAstTranlationUnit(), "");

        analyzeCompounds(cleanCodeList, node, originalLines);

        // In check-only mode the recorded defects are returned as they are; otherwise the
        // generator is handed this fixer to produce the fixed defect instances.
        if (getArguments().isOnlyCheck()) {
            return getCurrentFileDefectInstances();
        } else {
            KRStyleFixCodeGenerator gen = new KRStyleFixCodeGenerator(this);
            return gen.generateFixedDefectInstances();
        }
    }

    /**
     * Recursive dispatcher. Only nodes of other kinds are descended here. The compound and
     * composite checkers recurse into their own children by calling back into this method, while
     * an initializer list ends the descent, so lists nested inside a list are not visited.
     */
    private void analyzeCompounds(String[] cleanCodeList, IASTNode node, List<String> originalLines) {
        if (node instanceof IASTCompoundStatement) {
            checkCompoundStatement(cleanCodeList, node, originalLines);
        } else if (node instanceof IASTCompositeTypeSpecifier || node instanceof IASTEnumerationSpecifier
                || node instanceof CPPASTNamespaceDefinition) {
            checkCompositeStatement(cleanCodeList, node, originalLines);
        } else if (node instanceof IASTInitializerList) {
            checkInitializerList(cleanCodeList, node, originalLines);
        } else {
            IASTNode[] childs = node.getChildren();
            if (childs != null && childs.length > 0) {
                for (IASTNode child : childs) {
                    analyzeCompounds(cleanCodeList, child, originalLines);
                }
            }
        }
    }

    /**
     * Checks the braces of one block according to the kind of its parent, then visits the block's
     * children.
     */
    private void checkCompoundStatement(String[] cleanCodeList, IASTNode node, List<String> originalLines) {
        BraceInfo braceInfo = generateBraceInfo(cleanCodeList, node, originalLines);
        IASTNode parent = braceInfo.parenNode;

        // A block whose source text equals its parent's is the whole parent. It is skipped
        // together with its children, so nothing inside it is checked.
        if (node.getRawSignature().equals(parent.getRawSignature())) {
            return;
        }

        // Function bodies get the function rules and if-blocks add the else checks. Loops, switch,
        // do, lambdas and any other parent except a plain enclosing block get the common rules.
        if (parent instanceof IASTFunctionDefinition) {
            checkFunctionDefinition(braceInfo);
        } else if (parent instanceof IASTIfStatement) {
            checkIfStatement(braceInfo, cleanCodeList, originalLines);
        } else if (isLoopExpr(parent)) {
            checkCommonStatement(braceInfo);
        } else if (parent instanceof IASTCompoundStatement) {
            // a nested block directly inside another block

            // nothing need to do
        } else {
            checkCommonStatement(braceInfo);
        }

        // Children are visited after the block itself, so defects are recorded outer block first.
        IASTNode[] childs = node.getChildren();

        if (childs != null && childs.length > 0) {
            for (IASTNode child : childs) {
                analyzeCompounds(cleanCodeList, child, originalLines);
            }
        }
    }

    /**
     * Parents whose body gets the common brace rules; a lambda body is treated like a loop body.
     */
    private boolean isLoopExpr(IASTNode node) {
        return node instanceof IASTForStatement || node instanceof IASTWhileStatement
                || node instanceof IASTSwitchStatement || node instanceof IASTDoStatement
                || node instanceof ICPPASTLambdaExpression;
    }

    /**
     * Collects the lines, 1-based brace columns and source lines of a block. The left brace column
     * comes from the node's start offset and the right brace column from its last character, start
     * + length - 1. Example: a block at offset 40 with length 12 ends at offset 51; with table
     * entry 30 for the previous line, the left brace is at column 11 and the right at column 22,
     * and correspondingRbraceInSameLine is 22 when both are on one line.
     */
    private BraceInfo generateBraceInfo(String[] cleanCodeList, IASTNode node, List<String> originalLines) {
        BraceInfo braceInfo = new BraceInfo();
        braceInfo.node = node;
        IASTNode parent = node.getParent();
        braceInfo.parenNode = parent;

        // calculate left brace pos
        int compoundLine = node.getFileLocation().getStartingLineNumber();
        int rBraceLine = node.getFileLocation().getEndingLineNumber();
        int startOffset = node.getFileLocation().getNodeOffset();
        int leftBracePosInLine = startOffset + 1;
        if (compoundLine > 1) {
            leftBracePosInLine = startOffset - perLineOffsetOfFileCode.get(compoundLine - 2) + 1;
        }

        // calculate right brace pos
        int endOffset = startOffset + node.getFileLocation().getNodeLength() - 1;
        int rightBracePosInLine = endOffset + 1;

        if (rBraceLine > 1) {
            rightBracePosInLine = endOffset - perLineOffsetOfFileCode.get(rBraceLine - 2) + 1;
        }
        // -1 marks a block whose braces are on different lines.
        int correspondingRbraceInSameLine = -1;
        if (compoundLine == rBraceLine) {
            correspondingRbraceInSameLine = rightBracePosInLine;
        }
        int parentLine = parent.getFileLocation().getStartingLineNumber();
        braceInfo.parentLine = parentLine;
        // Both line lists are indexed with line - 1 because CDT line numbers start at 1.
        String cleanCode = cleanCodeList[compoundLine - 1];
        braceInfo.cleanCode = cleanCode;
        String originalCode = originalLines.get(compoundLine - 1);
        braceInfo.originalLBraceCode = originalCode;
        String originalRbraceCode = originalLines.get(rBraceLine - 1);
        braceInfo.originalRbraceCode = originalRbraceCode;
        braceInfo.compoundLine = compoundLine;
        braceInfo.leftBracePosInLine = leftBracePosInLine;
        braceInfo.rBraceLine = rBraceLine;
        braceInfo.rightBracePosInLine = rightBracePosInLine;
        braceInfo.correspondingRbraceInSameLine = correspondingRbraceInSameLine;
        return braceInfo;
    }

    /**
     * Applies the function-body rules. Unlike the if and common checkers, these checks are
     * independent, so one body can yield a left-brace, a code-after-brace and a right-brace defect
     * together; no missing-space check is made for functions. A same-line brace is reported only
     * when IS_CHECKING_CPP_STANDARD_5 is off, the body is not empty and hasMultipleStatements
     * holds. For example "int f() { return 0; }" passes because its single return starts on the
     * brace line.
     */
    private void checkFunctionDefinition(BraceInfo braceInfo) {
        IASTNode parent = braceInfo.parenNode;
        IASTNode node = braceInfo.node;
        Integer parentLine = braceInfo.parentLine;
        int compoundLine = braceInfo.compoundLine;
        int leftBracePosInLine = braceInfo.leftBracePosInLine;
        int correspondingRbraceInSameLine = braceInfo.correspondingRbraceInSameLine;
        int rBraceLine = braceInfo.rBraceLine;
        int rightBracePosInLine = braceInfo.rightBracePosInLine;
        String originalCode = braceInfo.originalLBraceCode;
        String originalRbraceCode = braceInfo.originalRbraceCode;

        // if having functioin constructor initializer
        if (parent.getChildren().length > 3 && parent.getChildren()[2]
                instanceof ICPPASTConstructorChainInitializer) {
            // With four or more children and a constructor chain initializer as child 2, the brace
            // is compared with the line where that initializer ends, so "A::A() : x(0)" followed
            // by "{" on the next line is accepted.
            parentLine = parent.getChildren()[2].getFileLocation().getEndingLineNumber();
        } else {
            // Otherwise the end line of child 1 is the line the brace must not share.
            parentLine = parent.getChildren()[1].getFileLocation().getEndingLineNumber();
        }
        // check FUNCTION_LEFT_BRACE_NOT_NEWLINE
        if (compoundLine == parentLine && !IS_CHECKING_CPP_STANDARD_5
                && !node.getRawSignature().matches("\\s*\\{\\s*\\}\\s*") && hasMultipleStatements(node, compoundLine)) {
            // an empty body such as "int FuncName(int a) {}" is not reported
            saveFuncLeftBraceLocDefects(compoundLine, parent, leftBracePosInLine, correspondingRbraceInSameLine);
        }

        // check CODE_FOLLOW_LEFT_BRACE
        if (invalidCodeFollowBrace(originalCode, leftBracePosInLine, compoundLine, rBraceLine)) {
            saveCodeFollowLeftBraceDefects(compoundLine, parent, leftBracePosInLine);
        }

        // check RIGHT_BRACE_NOT_ONE_LINE
        // if r brace does not take a single line.
        RightBraceCheckResult rBraceDefectType = invalidRightBrace(originalRbraceCode, rightBracePosInLine,
                compoundLine, rBraceLine);
        // Both WITH_CODE_BEFORE and WITH_CODE_AFTER are reported for function bodies.
        if (rBraceDefectType != RightBraceCheckResult.NOT_DEFECT) {
            saveRightBraceCodeInOneLineDefects(rBraceLine, parent, rightBracePosInLine, rBraceDefectType);
        }
    }

    /**
     * True when the body has more than one child, when its only child starts on a different line
     * from the brace, or when that child is a loop, switch, if or lambda. A body with no children
     * counts when it spans more than one line.
     */
    private boolean hasMultipleStatements(IASTNode node, int compoundLine) {
        IASTNode[] children = node.getChildren();
        if (children.length > 1) {
            return true;
        }
        // An empty body whose closing brace is on a later line counts; one written on a single
        // line does not.
        if (children.length == 0) {
            return node.getFileLocation().getEndingLineNumber() != compoundLine;
        }

        int childrenLine = children[0].getFileLocation().getStartingLineNumber();
        if (childrenLine != compoundLine) {
            return true;
        }

        // Example: in "void f() { x++; }" the single child starts on the brace line and is none of
        // these kinds, so the result is false.
        IASTNode childNode = children[0];
        return childNode instanceof IASTForStatement || childNode instanceof IASTWhileStatement
                || childNode instanceof IASTSwitchStatement || childNode instanceof IASTDoStatement
                || childNode instanceof ICPPASTLambdaExpression || childNode instanceof IASTIfStatement;
    }

    // Return true if line has any character other than spaces, tabs and line breaks
    private boolean hasCode(String line) {
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks past the else line for the next line with code. It stops with false at the first line
     * whose cleaned text has code and with true at the first original line containing #endif, so
     * reaching the #endif test needs that cleaned line to be blank. Used so a then-block that ends
     * just before an #endif is not reported for a missing else.
     */
    private boolean nextCodeIsEndif(String[] cleanCodeList, List<String> originalLines, int elseLineNo) {
        for (int lineNo = elseLineNo + 1; lineNo < cleanCodeList.length; lineNo++) {
            if (hasCode(cleanCodeList[lineNo - 1])) {
                return false;
            }

            String nextLine = originalLines.get(lineNo - 1).trim();
            if (nextLine.contains("#endif")) {
                return true;
            }
        }

        return false;
    }

    private boolean prevCodeIsEndif(List<String> originalLines, int currentLineNo) {
        int prevLineNo = currentLineNo - 1;
        if (prevLineNo >= 1) {
            String prevLine = originalLines.get(prevLineNo - 1).trim();
            return prevLine.contains("#endif") || prevLine.contains("#el");
        }

        return false;
    }

    /**
     * The left-brace checks form an else-if chain, so at most one of wrong location, code after
     * the brace or missing space is reported per block, in that priority. A line starting with '{'
     * is therefore never also tested for the space. The right-brace check and, for a then-block
     * followed by else, the else check always run.
     */
    private void checkIfStatement(BraceInfo braceInfo, String[] cleanCodeList, List<String> originalLines) {
        IASTNode parent = braceInfo.parenNode;
        int compoundLine = braceInfo.compoundLine;
        int leftBracePosInLine = braceInfo.leftBracePosInLine;
        int rBraceLine = braceInfo.rBraceLine;
        int rightBracePosInLine = braceInfo.rightBracePosInLine;
        String originalCode = braceInfo.originalLBraceCode;
        String originalRbraceCode = braceInfo.originalRbraceCode;
        String cleanCode = braceInfo.cleanCode;

        // check NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE
        if (invalidKRLocation(cleanCode) && !prevCodeIsEndif(originalLines, compoundLine)) {
            saveNonFuncLeftBraceLocDefects(compoundLine, parent, leftBracePosInLine,
                    braceInfo.correspondingRbraceInSameLine);
        }

        // check CODE_FOLLOW_LEFT_BRACE
        else if (invalidCodeFollowBrace(originalCode, leftBracePosInLine, compoundLine, rBraceLine)) {
            saveCodeFollowLeftBraceDefects(compoundLine, parent, leftBracePosInLine);
        }

        // check LACK_SPACE_BEFORE_LEFT_BRACE
        else if (invalidKRSpace(originalCode, leftBracePosInLine)) {
            saveLackSpaceBeforeLeftBraceDefects(compoundLine, parent, leftBracePosInLine);
        }

        // check RIGHT_BRACE_NOT_ONE_LINE
        // if r brace does not take a single line.
        RightBraceCheckResult rBraceDefectType = invalidRightBrace(originalRbraceCode, rightBracePosInLine,
                compoundLine, rBraceLine);
        if (rBraceDefectType != RightBraceCheckResult.NOT_DEFECT) {
            saveRightBraceCodeInOneLineDefects(rBraceLine, parent, rightBracePosInLine, rBraceDefectType);
        }

        // check ELSE_NOT_FOLLOW_RIGHT_BRACE
        IASTIfStatement ifStatement = (IASTIfStatement) parent;
        // Only the then-block is compared against the else keyword; when this block is the else
        // branch, the identity test below fails and nothing more is checked.
        if (ifStatement.getElseClause() != null) {
            IASTStatement thenClause = ifStatement.getThenClause();
            if (thenClause == braceInfo.node) {
                // get else component line
                int elseLineNo = thenClause.getFileLocation().getEndingLineNumber();
                cleanCode = cleanCodeList[elseLineNo - 1];

                // check brace style, if style is all man, check whether else take single line
                if (styleOfBrace == BraceStyle.ALLMAN) {
                    Matcher matcher = ElseCommentPattern.matcher(cleanCode);
                    if (matcher.find()) {
                        String message = generateMessage("Else should take a single line.");
                        saveDefectInstance(elseLineNo, originalLines.get(elseLineNo - 1).indexOf(matcher.group(0)) + 1,
                                message);
                    }
                } else {
                    // check brace style, if style is KR, check whether is like '} else'
                    Matcher matcher = ElseAndBracesPattern.matcher(cleanCode);

                    // K&R wants '}', at least one space, then else. Example: "}else {" has '}' at
                    // index 0, giving column 2, the 'e' of else. A brace line without else, with
                    // else on a following line, is reported at the end of the cleaned line unless
                    // only blank lines lead to an #endif.
                    if (!matcher.find()) {
                        if (cleanCode.contains("}else")) {
                            // report LACK_SPACE_BEFORE_LEFT_BRACE if is like '}else'
                            saveLackSpaceBeforeElseDefects(elseLineNo, cleanCode.indexOf("}else") + 2, parent,
                                    leftBracePosInLine);
                        } else if (!nextCodeIsEndif(cleanCodeList, originalLines, elseLineNo)) {
                            // report ELSE_NOT_FOLLOW_RIGHT_BRACE if is not like '} else' or '}else'
                            saveElseNotFollowRightBraceDefects(elseLineNo, cleanCode.length(), parent,
                                    leftBracePosInLine);
                        }
                    }
                }
            }
        }
    }

    /**
     * Common rules for loops, switch, lambdas and other block parents: the same prioritized
     * left-brace chain as for if-blocks but without the #endif exemption, followed by the
     * right-brace check.
     */
    private void checkCommonStatement(BraceInfo braceInfo) {
        IASTNode parent = braceInfo.parenNode;
        int compoundLine = braceInfo.compoundLine;
        int leftBracePosInLine = braceInfo.leftBracePosInLine;
        int correspondingRbraceInSameLine = braceInfo.correspondingRbraceInSameLine;
        int rBraceLine = braceInfo.rBraceLine;
        int rightBracePosInLine = braceInfo.rightBracePosInLine;
        String originalCode = braceInfo.originalLBraceCode;
        String originalRbraceCode = braceInfo.originalRbraceCode;
        String cleanCode = braceInfo.cleanCode;

        // check NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE
        if (invalidKRLocation(cleanCode)) {
            saveNonFuncLeftBraceLocDefects(compoundLine, parent, leftBracePosInLine, correspondingRbraceInSameLine);
        } // check CODE_FOLLOW_LEFT_BRACE
        else if (invalidCodeFollowBrace(originalCode, leftBracePosInLine, compoundLine, rBraceLine)) {
            saveCodeFollowLeftBraceDefects(compoundLine, parent, leftBracePosInLine);
        } // check LACK_SPACE_BEFORE_LEFT_BRACE
        else if (invalidKRSpace(originalCode, leftBracePosInLine)) {
            saveLackSpaceBeforeLeftBraceDefects(compoundLine, parent, leftBracePosInLine);
        }

        // check RIGHT_BRACE_NOT_ONE_LINE
        // if r brace does not take a single line.
        RightBraceCheckResult rBraceDefectType = invalidRightBrace(originalRbraceCode, rightBracePosInLine,
                compoundLine, rBraceLine);
        if (rBraceDefectType != RightBraceCheckResult.NOT_DEFECT) {
            saveRightBraceCodeInOneLineDefects(rBraceLine, parent, rightBracePosInLine, rBraceDefectType);
        }
    }

    /**
     * Handles struct/class/union, enum and namespace bodies. For types the parent declaration's
     * text is searched, since it holds the text before the brace; a namespace uses its own text
     * and acts as its own parent. The body is skipped when its name text is not found in that
     * signature or CxxCodeUtils reports a possible parse error.
     */
    private void checkCompositeStatement(String[] cleanCodeList, IASTNode node, List<String> originalLines) {
        IASTNode parent = node.getParent();

        String specName = "";
        String signature = "";
        if (node instanceof IASTCompositeTypeSpecifier) {
            IASTCompositeTypeSpecifier specifier = (IASTCompositeTypeSpecifier) node;
            specName = specifier.getName().toString();
            signature = parent.getRawSignature();
        } else if (node instanceof IASTEnumerationSpecifier) {
            IASTEnumerationSpecifier enumerationSpecifier = (IASTEnumerationSpecifier) node;
            specName = enumerationSpecifier.getName().toString();
            signature = parent.getRawSignature();
        } else if (node instanceof CPPASTNamespaceDefinition) {
            CPPASTNamespaceDefinition namespaceDefinition = (CPPASTNamespaceDefinition) node;
            specName = namespaceDefinition.getName().toString();
            signature = node.getRawSignature();
            parent = node;
        }

        if (signature.indexOf(specName) == -1) {
            return;
        }

        if (CxxCodeUtils.mayParseError(node)) {
            return;
        }

        BraceInfo braceInfo = generateBraceInfoForCompositeStmt(cleanCodeList, node, originalLines, parent, signature);

        // check NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE
        if (invalidKRLocation(braceInfo.cleanCode) && !prevCodeIsEndif(originalLines, braceInfo.leftBraceLine)) {
            saveNonFuncLeftBraceLocDefects(braceInfo.leftBraceLine, parent, braceInfo.leftBracePosInLine,
                    braceInfo.correspondingRbraceInSameLine);
        } // check CODE_FOLLOW_LEFT_BRACE
        else if (invalidCodeFollowBrace(braceInfo.originalLBraceCode, braceInfo.leftBracePosInLine,
                braceInfo.leftBraceLine, braceInfo.rBraceLine)) {
            saveCodeFollowLeftBraceDefects(braceInfo.leftBraceLine, parent, braceInfo.leftBracePosInLine);
        } // check LACK_SPACE_BEFORE_LEFT_BRACE
        else if (invalidKRSpace(braceInfo.originalLBraceCode, braceInfo.leftBracePosInLine)) {
            saveLackSpaceBeforeLeftBraceDefects(braceInfo.leftBraceLine, parent, braceInfo.leftBracePosInLine);
        }

        // check RIGHT_BRACE_NOT_ONE_LINE
        // if r brace does not take a single line.
        RightBraceCheckResult rBraceDefectType = invalidRightBrace(braceInfo.originalRbraceCode,
                braceInfo.rightBracePosInLine, braceInfo.leftBraceLine, braceInfo.rBraceLine);
        // Only code before the '}' is reported, since code after it is normal here, as in "}
        // Point;", which would otherwise be WITH_CODE_AFTER.
        if (rBraceDefectType == RightBraceCheckResult.WITH_CODE_BEFORE) {
            saveRightBraceCodeInOneLineDefects(braceInfo.rBraceLine, parent, braceInfo.rightBracePosInLine,
                    rBraceDefectType);
        }

        // Members are visited afterwards, so nested types and blocks inside a body are checked
        // too.
        IASTNode[] childs = node.getChildren();

        if (childs != null && childs.length > 0) {
            for (IASTNode child : childs) {
                analyzeCompounds(cleanCodeList, child, originalLines);
            }
        }
    }

    private BraceInfo generateBraceInfoForCompositeStmt(String[] cleanCodeList, IASTNode node,
            List<String> originalLines, IASTNode parent, String signature) {
        BraceInfo braceInfo = new BraceInfo();
        int leftBraceLine = node.getFileLocation().getStartingLineNumber();
        int rightBraceLine = node.getFileLocation().getEndingLineNumber();

        int index = signature.indexOf("{");
        if (index != -1) {
            // a composite statement left brace is not always '{', for example : struct,
            // namespace;
            // and this statement will cause error when calculating left_brace pos
            // such as struct f {int a;int b;} [],'{'is not always the begin of a struct;
            String preCode = signature.substring(0, index + 1);
            Integer enterNum = 0;
            Matcher enterMt = EnterPt.matcher(preCode);
            while (enterMt.find()) {
                enterNum++;
            }
            leftBraceLine = parent.getFileLocation().getStartingLineNumber() + enterNum;
        }

        String lBraceCode = originalLines.get(leftBraceLine - 1);
        String cleanCode = cleanCodeList[leftBraceLine - 1];
        String rBraceCode = originalLines.get(rightBraceLine - 1);
        int leftBracePosInLine = lBraceCode.indexOf("{") + 1;
        int rightBracePosInLine = rBraceCode.indexOf("}") + 1;
        int correspondingRbraceInSameLine = -1;
        if (leftBraceLine == rightBraceLine) {
            correspondingRbraceInSameLine = rightBracePosInLine;
        }
        braceInfo.cleanCode = cleanCode;
        braceInfo.leftBraceLine = leftBraceLine;
        braceInfo.leftBracePosInLine = leftBracePosInLine;
        braceInfo.correspondingRbraceInSameLine = correspondingRbraceInSameLine;
        braceInfo.rBraceLine = rightBraceLine;
        braceInfo.rightBracePosInLine = rightBracePosInLine;
        braceInfo.originalLBraceCode = lBraceCode;
        braceInfo.originalRbraceCode = rBraceCode;
        return braceInfo;
    }

    /**
     * Checks the left brace of an initializer list. Lists that make up the whole parent and call
     * arguments are skipped, and columns come from offsets as in generateBraceInfo. Only two rules
     * apply: the brace must not start its own line unless an #endif or #el line is just above, and
     * for a list after '=' a space must precede it. Code-after-brace and right-brace checks are
     * not made for lists.
     */
    private void checkInitializerList(String[] cleanCodeList, IASTNode node, List<String> originalLines) {
        IASTNode parent = node.getParent();

        String signature = parent.getRawSignature();

        // skip lists that make up the whole parent and lists passed to a function call
        if (node.getRawSignature().equals(signature) || parent instanceof IASTFunctionCallExpression) {
            return;
        }

        int lBraceLine = node.getFileLocation().getStartingLineNumber();
        int rBraceLine = node.getFileLocation().getEndingLineNumber();

        // Calculate left brace pos
        int startOffset = node.getFileLocation().getNodeOffset();
        int leftBracePosInLine = startOffset + 1;
        if (lBraceLine > 1) {
            leftBracePosInLine = startOffset - perLineOffsetOfFileCode.get(lBraceLine - 2) + 1;
        }

        // Calculate right brace pos
        int endOffset = startOffset + node.getFileLocation().getNodeLength() - 1;
        int rightBracePosInLine = endOffset + 1;
        if (rBraceLine > 1) {
            rightBracePosInLine = endOffset - perLineOffsetOfFileCode.get(rBraceLine - 2) + 1;
        }

        String lBraceCode = originalLines.get(lBraceLine - 1);
        String cleanCode = cleanCodeList[lBraceLine - 1];
        String rBraceCode = originalLines.get(rBraceLine - 1);
        int correspondingRbraceInSameLine = -1;
        if (lBraceLine == rBraceLine) {
            correspondingRbraceInSameLine = rightBracePosInLine;
        }

        // check NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE
        if (invalidKRLocation(cleanCode)) {
            if (!prevCodeIsEndif(originalLines, lBraceLine)) {
                saveNonFuncLeftBraceLocDefects(lBraceLine, parent, leftBracePosInLine,
                        correspondingRbraceInSameLine);
            }
        } // check LACK_SPACE_BEFORE_LEFT_BRACE (only check equal initializer list)
        else if (parent instanceof IASTEqualsInitializer) {
            if (invalidKRSpace(lBraceCode, leftBracePosInLine)) {
                // e.g.int a[2]={1,2};
                // Directly initialize the list parent is equal initializer,
                // e.g. std::vector<int> vec= {1,2};
                saveLackSpaceBeforeLeftBraceDefects(lBraceLine, parent, leftBracePosInLine);
            }
        }
    }

    /**
     * K&R: a defect when the cleaned line begins, after whitespace, with '{'. Allman: the reverse,
     * a defect when it does not. For "    {" K&R reports and Allman accepts; for "if (a) {" the
     * opposite holds.
     */
    private boolean invalidKRLocation(String cleanCode) {
        if (styleOfBrace == BraceStyle.ALLMAN) {
            return !Pattern.matches("^\\s*\\{.*", cleanCode);
        } else {
            return Pattern.matches("^\\s*\\{.*", cleanCode);
        }
    }

    /**
     * 判断非括号或括号前是否缺少空格
     */
    private boolean invalidKRSpace(String originalCode, int leftBracePosInLine) {
        // Allman style has no missing-space rule.
        if (styleOfBrace == BraceStyle.ALLMAN) {
            return false;
        }

        if (originalCode.indexOf("{") == -1) {
            return false;
        }

        // A column past the line end does not fit this line, so no defect is reported.
        if (leftBracePosInLine > originalCode.length()) {
            return false;
        }

        String preCode;
        if (leftBracePosInLine == 1) {
            preCode = "";
        } else {
            preCode = originalCode.substring(0, leftBracePosInLine - 1);
        }

        // The brace may directly follow '(', '<' or '>', as in "f({1, 2})" or "vector<int>{}";
        // after anything else it needs a space. Example: "if (a){" has '{' at column 7 and "if
        // (a)" before it, so it is reported. A brace at column 1 has empty text before it and also
        // counts as missing a space.
        if (!preCode.endsWith("(") && !preCode.endsWith(">") && !preCode.endsWith("<")) {
            if (!preCode.endsWith(" ")) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when something other than whitespace or a comment follows the left brace on its line;
     * one-line blocks are exempt. The text after the brace starts at index leftBracePosInLine
     * because the column is 1-based, and a brace at the line end leaves nothing. Example: "if (a)
     * { x = 1;" leaves " x = 1;" and is reported, while "if (a) { // note" leaves only spaces.
     */
    private boolean invalidCodeFollowBrace(String originalCode, int leftBracePosInLine, int compoundLine,
            int rBraceLine) {
        if (originalCode.indexOf("{") == -1) {
            return false;
        }
        if (compoundLine == rBraceLine) {
            return false;
        }
        if (leftBracePosInLine > originalCode.length()) {
            return false;
        }
        String suffixCode;
        if (leftBracePosInLine == originalCode.length()) {
            suffixCode = "";
        } else {
            suffixCode = originalCode.substring(leftBracePosInLine);
            suffixCode = suffixCode.replaceAll("//.*", "");
            suffixCode = suffixCode.replaceAll("/\\*.*", "");
        }
        if (suffixCode.trim().startsWith("//")) {
            return false;
        }
        if (!suffixCode.matches("\\s*")) {
            return true;
        }
        return false;
    }

    /**
     * Classifies what shares the closing brace's line. If the offset-derived column does not land
     * on a '}', the first '}' on the line is used instead. Block comments are removed from both
     * sides and line comments from the right side. The before-check runs first, so code on both
     * sides yields WITH_CODE_BEFORE. After the brace K&R allows while, else, catch, ',', ';', ')',
     * '(' or '}', and Allman the same without else and catch. Example: "    x++; }" gives
     * WITH_CODE_BEFORE, and "} else {" gives NOT_DEFECT under K&R but WITH_CODE_AFTER under
     * Allman.
     */
    private RightBraceCheckResult invalidRightBrace(String originalRbraceCode, int rightBracePosInLine,
            int compoundLine, int rBraceLine) {
        if (originalRbraceCode.indexOf("}") == -1) {
            return RightBraceCheckResult.NOT_DEFECT;
        }
        if (compoundLine == rBraceLine) {
            return RightBraceCheckResult.NOT_DEFECT;
        }
        if (rightBracePosInLine > originalRbraceCode.length()) {
            return RightBraceCheckResult.NOT_DEFECT;
        }
        if (originalRbraceCode.charAt(rightBracePosInLine - 1) != '}') {
            rightBracePosInLine = originalRbraceCode.indexOf("}") + 1;
        }

        String preCode;
        if (rightBracePosInLine == 1) {
            preCode = "";
        } else {
            preCode = originalRbraceCode.substring(0, rightBracePosInLine - 1);
            preCode = preCode.replaceAll("/\\*.*?\\*/", "");
        }

        String afterCode;
        if (rightBracePosInLine == originalRbraceCode.length()) {
            afterCode = "";
        } else {
            afterCode = originalRbraceCode.substring(rightBracePosInLine);
            afterCode = afterCode.replaceAll("//.*", "");
            afterCode = afterCode.replaceAll("/\\*.*?\\*/", "");
        }

        if (styleOfBrace == BraceStyle.ALLMAN) {
            if (!preCode.matches("\\s*") && !preCode.matches(".*\\{\\s*")) {
                return RightBraceCheckResult.WITH_CODE_BEFORE;
            }
            if ((!afterCode.matches("\\s*")) && (!afterCode.matches("^\\s*(while|,|;|\\)|\\(|\\}).*"))) {
                return RightBraceCheckResult.WITH_CODE_AFTER;
            }
        } else {
            if (!preCode.matches("\\s*") && !preCode.matches(".*\\{\\s*")) {
                return RightBraceCheckResult.WITH_CODE_BEFORE;
            }
            if ((!afterCode.matches("\\s*"))
                    && (!afterCode.matches("^\\s*(while|else|catch|,|;|\\)|\\(|\\}).*"))) {
                return RightBraceCheckResult.WITH_CODE_AFTER;
            }
        }

        return RightBraceCheckResult.NOT_DEFECT;
    }

    /**
     * Records FUNCTION_LEFT_BRACE_NOT_NEWLINE only when check_function_left_brace is on. The
     * Context keeps the parent node, the left brace column and the same-line right brace column,
     * or -1 when the block spans lines.
     */
    private void saveFuncLeftBraceLocDefects(int defectLine, IASTNode parentNode, int leftBracePos,
            int correspondingRbraceInSameLine) {
        if (checkFunctionLeftBrace) {
            Context context = new Context();
            context.add("parentNode", parentNode);
            context.add("defectType", DefectType.FUNCTION_LEFT_BRACE_NOT_NEWLINE);
            context.add("leftBracePos", leftBracePos);
            context.add("correspondingRbraceInSameLine", correspondingRbraceInSameLine);

            // add defect
            String message = generateMessage("The left brace of the function should start a new line.");
            saveDefectInstance(defectLine, leftBracePos, message, context);
        }
    }

    /**
     * The message depends on the style: under Allman the brace was found after code, under K&R at
     * the start of a line.
     */
    private void saveNonFuncLeftBraceLocDefects(int defectLine, IASTNode parentNode, int leftBracePos,
            int correspondingRbraceInSameLine) {
        Context context = new Context();
        context.add("parentNode", parentNode);
        context.add("defectType", DefectType.NON_FUNC_STMT_LEFT_BRACE_IN_NEWLINE);
        context.add("leftBracePos", leftBracePos);
        context.add("correspondingRbraceInSameLine", correspondingRbraceInSameLine);

        // add defect
        String msg;
        if (styleOfBrace == BraceStyle.ALLMAN) {
            msg = "The left brace should start a new line.";
        } else {
            msg = "The left brace should follow the statement to the end.";
        }
        String message = generateMessage(msg);
        saveDefectInstance(defectLine, leftBracePos, message, context);
    }

    /**
     * Stores the brace column and whether the stray code was before or after it.
     */
    private void saveRightBraceCodeInOneLineDefects(int defectLine, IASTNode parentNode, int rightBracePos,
            RightBraceCheckResult rBraceDefectType) {
        Context context = new Context();
        context.add("parentNode", parentNode);
        context.add("defectType", DefectType.RIGHT_BRACE_NOT_ONE_LINE);
        context.add("rightBracePos", rightBracePos);
        context.add("rightBraceDefectType", rBraceDefectType);

        // add defect
        String message = generateMessage("The right brace should take a single line.");
        saveDefectInstance(defectLine, rightBracePos, message, context);
    }

    /**
     * Saved at the left brace column with no parent node in the Context.
     */
    private void saveLackSpaceBeforeLeftBraceDefects(int defectLine, IASTNode parentNode, int leftBracePos) {
        Context context = new Context();
        context.add("parentNode", null);
        context.add("defectType", DefectType.LACK_SPACE_BEFORE_LEFT_BRACE);
        context.add("leftBracePos", leftBracePos);

        // add defect
        String message = generateMessage("Should indent one space before the left brace.");
        saveDefectInstance(defectLine, leftBracePos, message, context);
    }

    /**
     * Reported under the LACK_SPACE_BEFORE_LEFT_BRACE type at the column of the else keyword,
     * while leftBracePos still holds the then-block's left brace column.
     */
    private void saveLackSpaceBeforeElseDefects(int defectLine, int column, IASTNode parentNode, int leftBracePos) {
        Context context = new Context();
        context.add("parentNode", null);
        context.add("defectType", DefectType.LACK_SPACE_BEFORE_LEFT_BRACE);
        context.add("leftBracePos", leftBracePos);

        // add defect
        String message = generateMessage("Should indent one space before ELSE.");
        saveDefectInstance(defectLine, column, message, context);
    }

    /**
     * The column passed in is the length of the cleaned line holding the then-block's closing
     * brace, which is its last character.
     */
    private void saveElseNotFollowRightBraceDefects(int defectLine, int column, IASTNode parentNode,
            int leftBracePos) {
        Context context = new Context();
        context.add("parentNode", parentNode);
        context.add("defectType", DefectType.ELSE_NOT_FOLLOW_RIGHT_BRACE);
        context.add("leftBracePos", leftBracePos);

        // add defect
        String message = generateMessage(
                "ELSE should follow the right brace of IF block and the right brace of ELSE block should be on the same line as the ELSE block.");
        saveDefectInstance(defectLine, column, message, context);
    }

    private void saveCodeFollowLeftBraceDefects(int defectLine, IASTNode parentNode, int leftBracePos) {
        Context context = new Context();
        context.add("parentNode", parentNode);
        context.add("defectType", DefectType.CODE_FOLLOW_LEFT_BRACE);
        context.add("leftBracePos", leftBracePos);

        // add defect
        String message = generateMessage("The code should not follow the left brace in the same line.");
        saveDefectInstance(defectLine, leftBracePos, message, context);
    }

    /**
     * Per-file reset: empties the offset table and reloads both options.
     */
    private void initArguments() {
        perLineOffsetOfFileCode.clear();
        // init StyleOfBrace
        String options = CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_KR_STYLE.name(),
                "StyleOfBrace");
        if (options != null) {
            styleOfBrace = BraceStyle.getStyle(options);
        }
        checkFunctionLeftBrace = CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_KR_STYLE.name(), "check_function_left_brace", true);
    }

    /**
     * Appends the active style in brackets, e.g. "The right brace should take a single line.[K&R
     * Style]".
     */
    private String generateMessage(String msg) {
        String defectMsg;
        if (styleOfBrace == BraceStyle.ALLMAN) {
            defectMsg = String.format(Locale.ROOT, "%s[%s]", msg, "Allman Style");
        } else {
            defectMsg = String.format(Locale.ROOT, "%s[%s]", msg, "K&R Style");
        }
        return defectMsg;
    }

    /**
     * Positions of one body's braces. compoundLine is filled for blocks and leftBraceLine for
     * composite bodies; correspondingRbraceInSameLine is the right brace column when both braces
     * share a line, else -1; cleanCode is the left brace line without comments.
     */
    class BraceInfo {
        private IASTNode node;
        private IASTNode parenNode;
        /**
         * Start line of the parent node; checkFunctionDefinition reads it but replaces it with a
         * line it computes itself.
         */
        private int parentLine;
        private int compoundLine;
        private int leftBracePosInLine;
        private int rBraceLine;
        private int rightBracePosInLine;
        private String originalLBraceCode;
        private String originalRbraceCode;
        private int correspondingRbraceInSameLine;
        private String cleanCode;
        private int leftBraceLine;
    }
}
