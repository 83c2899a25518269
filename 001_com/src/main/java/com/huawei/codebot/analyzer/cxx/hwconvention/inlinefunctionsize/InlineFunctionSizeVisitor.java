/*
 * Walks the CDT AST of a C/C++ file and reports inline function definitions whose body exceeds a
 * configurable line limit once blank lines, whole-line comments and lone brace lines are
 * discounted; in .cpp files it also reports virtual inline functions. detectDefectsForFileModel
 * refreshes the static limit and static-inline flag, stores the file model, then create visits
 * every declaration and hands it to visitFunction. visitFunction filters to inline definitions
 * with bodies and counts their lines through calcuFunctionLineNumber, which relies on the comment
 * helpers to map each comment line inside the body to its text. generateFixCode removes the first
 * "inline" and the spaces after it from a reported line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.inlinefunctionsize;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTDeclSpecifier;
import org.eclipse.cdt.core.dom.ast.IASTDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTDeclSpecifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the line count of inline functions and reports inline functions that are virtual.
 */
public class InlineFunctionSizeVisitor extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(InlineFunctionSizeVisitor.class);

    /**
     * Default limit of 10 lines when no option is set; static, so every instance shares it and
     * each detection call may overwrite it.
     */
    private static int maxFunctionSize = 10;
    /**
     * When true, inline functions with static storage class are skipped.
     */
    private static boolean ignoreStaticInline = false;

    private static final String EXTRA_MESSAGE = "Inline function has %d lines.";

    private static final String EXTRA_MESSAGE_VIRTUAL = "Inline function should not be virtual.";

    static {
        maxFunctionSize = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(
                DefectFixerType4C.C_RULE_ID_INLINE_FUNCTION_SIZE.name(),
                "inline_function_size",
                maxFunctionSize);

        ignoreStaticInline = CXXRuleOptions.getLocalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_INLINE_FUNCTION_SIZE.name(),
                "ignore_static_inline",
                ignoreStaticInline);
    }

    /**
     * Set by detectDefectsForFileModel before the visit; visitFunction needs it to find the first
     * non-space column of a reported line.
     */
    private CxxFileModel cxxFileModel;

    private void create(CxxFileModel fileModel) {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitDeclarations = true;
            }

            @Override
            public int visit(IASTDeclaration fun) {
                String filePathString = fileModel.getFilePath();
                String sufixOfFileString = "";
                try {
                    // With no dot, lastIndexOf gives -1 and the whole path is returned;
                    // "src/a.cpp" gives "cpp".
                    sufixOfFileString = filePathString.substring(filePathString.lastIndexOf(".") + 1);
                } catch (StringIndexOutOfBoundsException e) {
                    logger.error("File name is not valid without dot: " + e.getMessage());
                }
                // Comments of the whole translation unit; getAllCommentsOfFunction later keeps
                // only those inside one body.
                IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
                // The virtual check applies only when the extension equals "cpp", ignoring case.
                visitFunction(fun, sufixOfFileString.equalsIgnoreCase("cpp"), comments);
                // Continuing lets nested declarations, such as member function definitions inside
                // a class body, reach visitFunction too.
                return PROCESS_CONTINUE;
            }

        });
    }

    /**
     * True only for inline definitions with a decl specifier; with ignore_static_inline set, a
     * static inline function returns false.
     */
    private boolean shouldCheckFunction(IASTFunctionDefinition fun) {
        IASTDeclSpecifier specifier = fun.getDeclSpecifier();
        if (specifier == null) {
            return false;
        }
        if (ignoreStaticInline && specifier.getStorageClass() == IASTDeclSpecifier.sc_static) {
            return false;
        }
        return specifier.isInline();
    }

    private void visitFunction(IASTDeclaration declaration, boolean isCppFile, IASTComment[] comments) {
        if (!(declaration instanceof IASTFunctionDefinition)) {
            return;
        }
        IASTFunctionDefinition fun = (IASTFunctionDefinition) declaration;
        if (!shouldCheckFunction(fun)) {
            return;
        }
        IASTStatement bodyFunc = fun.getBody();
        if (bodyFunc == null) {
            return;
        }
        // find the real line number
        int startLine = bodyFunc.getFileLocation().getStartingLineNumber();
        int endLine = bodyFunc.getFileLocation().getEndingLineNumber();
        if (endLine - startLine <= maxFunctionSize) {
            return;
        } else {
            int validLineCnt = calcuFunctionLineNumber(startLine, endLine, comments, bodyFunc.getRawSignature());
            if (validLineCnt > maxFunctionSize) {
                String defectMsg = getFixerInfo().getDescription()
                        + String.format(Locale.ROOT, EXTRA_MESSAGE, validLineCnt);
                // Reported at the declaration's first line, which is the line generateFixCode
                // searches for "inline".
                int line = declaration.getFileLocation().getStartingLineNumber();

                int column = cxxFileModel.getNonSpaceStartColumn(line);
                saveDefectInstance(line, column, defectMsg);
            }
            // The virtual check runs only for C++ specifiers in .cpp files and only for bodies
            // that passed the span test above.
            if (!(fun.getDeclSpecifier() instanceof ICPPASTDeclSpecifier) || !isCppFile) {
                return;
            }
            ICPPASTDeclSpecifier cppFun = (ICPPASTDeclSpecifier) fun.getDeclSpecifier();
            if (!cppFun.isVirtual()) {
                return;
            }
            // If any defect is already recorded at this declaration's start line, no separate
            // virtual defect is added.
            DefectInstance itemInViolationItem = null;
            for (DefectInstance item : getCurrentFileDefectInstances()) {
                if (item.getMainBuggyLineNumber().equals(declaration.getFileLocation().getStartingLineNumber())) {
                    itemInViolationItem = item;
                    break;
                }
            }
            if (itemInViolationItem == null) {
                String defectMsg = getFixerInfo().getDescription() + EXTRA_MESSAGE_VIRTUAL;
                int line = declaration.getFileLocation().getStartingLineNumber();
                int column = cxxFileModel.getNonSpaceStartColumn(line);
                saveDefectInstance(line, column, defectMsg);
            }
        }
    }

    /**
     * calculate the function line number,remove comments, empty line, single
     * bracket and single }
     *
     * @param startLine          start line number of function
     * @param endLine            end line number of function
     * @param comments           comments of this fun
     * @param functionBodyString string of function
     * @return line count of function
     */
    private int calcuFunctionLineNumber(int startLine, int endLine, IASTComment[] comments, String functionBodyString) {
        List<CommentInfo> commentInfoList = getAllCommentsOfFunction(startLine, endLine, comments);
        // if the start line of comment ->the comment string,do not need to end line of comment
        Map<Integer, String> commentinfoMap = getNumberAndCommentStringOfEachCommentLine(commentInfoList);
        String[] eachLineString = functionBodyString.split("\n");
        // Index of the last body line, used to spot the closing line.
        int length = eachLineString.length - 1;
        int needDeleteLines = 0;// the lines which need to be removed
        // first line comment string with quotes equals with the original string with quotes --> this is comment line,need (-)
        int loopNumber = 0;
        for (String eachLine : eachLineString) {
            if (commentinfoMap.containsKey(startLine + loopNumber)) {
                // Only trimmed lengths are compared, so a line that also holds code before a
                // trailing comment is longer than the comment and is kept.
                if (commentinfoMap.get(startLine + loopNumber).trim().length() == eachLine.trim().length()) {
                    needDeleteLines++;
                }
                // the comment is the first line or last line, but might with { or }
                if (loopNumber == 0 || loopNumber == length) {
                    if (eachLine.trim().startsWith("{") || eachLine.trim().startsWith("}")) {
                        needDeleteLines++;
                    }

                }
            } else {// cannot find in commentinfoMap that means not a comment
                // delete empty line
                if (eachLine.trim().length() == 0) {
                    needDeleteLines++;
                }
            }
            loopNumber++;
        }
        // delete if the first line is {
        if (eachLineString[0].trim().equals("{")) {
            needDeleteLines++;
        }
        // delete if the last line is }
        if (eachLineString[length].trim().equals("}")) {
            needDeleteLines++;
        }
        // Inclusive span end - start + 1, minus every removed line.
        return endLine - startLine - needDeleteLines + 1;
    }

    /**
     * return a key value which is the line number and this line's comment string
     *
     * @param commentInfoList comments inside the function
     * @return map from line number to the comment text on that line
     */
    private Map<Integer, String> getNumberAndCommentStringOfEachCommentLine(List<CommentInfo> commentInfoList) {
        // Each key is an absolute file line number, matching startLine + loopNumber in
        // calcuFunctionLineNumber.
        Map<Integer, String> commentinfoMap = new HashMap<Integer, String>();

        if (commentInfoList.size() == 0) {
            return commentinfoMap;
        }
        String[] commentArray;
        for (CommentInfo comment : commentInfoList) {
            commentArray = comment.getComment().getRawSignature().split("\n");
            for (int i = comment.getStartLine(); i <= comment.getEndLine(); i++) {
                // The raw text split on newlines gives one entry per comment line, indexed by its
                // offset from the comment's start line; if two comments share a line, the later
                // put overwrites the earlier.
                commentinfoMap.put(i, commentArray[i - comment.getStartLine()]);
            }
        }
        return commentinfoMap;
    }

    private List<CommentInfo> getAllCommentsOfFunction(int startLine, int endLine, IASTComment[] comments) {
        List<CommentInfo> commentInfoList = new ArrayList<CommentInfo>();

        for (IASTComment ele : comments) {
            int startLineOfComment = ele.getFileLocation().getStartingLineNumber();
            int endLineOfComment = ele.getFileLocation().getEndingLineNumber();
            // Keeps only comments that both start and end within the body's line range.
            if (startLineOfComment >= startLine && startLineOfComment <= endLine) {
                if (endLineOfComment >= startLine && endLineOfComment <= endLine) {
                    // comment is in this function,save one comment which is one line or many lines,get two end info
                    CommentInfo commentInfo = new CommentInfo();
                    commentInfo.setStartLine(ele.getFileLocation().getStartingLineNumber());
                    commentInfo.setEndLine(ele.getFileLocation().getEndingLineNumber());
                    commentInfo.setComment(ele);
                    commentInfoList.add(commentInfo);
                }
            }
        }
        // sort the list
        Collections.sort(commentInfoList);
        return commentInfoList;
    }

    /**
     * Holds one comment with its start and end lines so comments can be sorted by position.
     */
    class CommentInfo implements Comparable<CommentInfo> {

        IASTComment comment;
        private int startLine;
        private int endLine;

        public CommentInfo() {
        }

        public int getStartLine() {
            return startLine;
        }

        public void setStartLine(int startLine) {
            this.startLine = startLine;
        }

        public int getEndLine() {
            return endLine;
        }

        public void setEndLine(int endLine) {
            this.endLine = endLine;
        }

        public IASTComment getComment() {
            return comment;
        }

        public void setComment(IASTComment comment) {
            this.comment = comment;
        }

        @Override
        public int compareTo(CommentInfo commentInfo) {
            // Returns -1 when the other comment starts at or after this one, giving ascending
            // start-line order; it never returns 0.
            return commentInfo.getStartLine() >= startLine ? -1 : 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (null == obj) {
                return false;
            }
            // Equality is by identity, matching the identity-based hashCode below.
            return obj == this;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode());
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        cxxFileModel = fileModel;
        // Options are re-read per file, each falling back to the value currently held in the
        // static field.
        maxFunctionSize = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(
                DefectFixerType4C.C_RULE_ID_INLINE_FUNCTION_SIZE.name(), "inline_function_size", maxFunctionSize);
        ignoreStaticInline = CXXRuleOptions.getLocalOptionAsBoolean(
                DefectFixerType4C.C_RULE_ID_INLINE_FUNCTION_SIZE.name(), "ignore_static_inline", ignoreStaticInline);
        create(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Defect line numbers are 1-based while the file line list is 0-based.
        String lineContent = getCurrentFileModel().getFileLines().get(defectInstance.getMainBuggyLineNumber()-1);
        String inline = "inline";
        char blank = ' ';
        int leftIndex = lineContent.indexOf(inline);
        if (leftIndex == -1) {
            return;
        }
        int rightIndex = leftIndex + inline.length();
        // Extends the cut over the spaces after "inline"; "static inline  int f()" cuts "inline  "
        // and leaves "static int f()".
        for (int i = rightIndex; i < lineContent.length() && blank == lineContent.charAt(i); i++) {
            rightIndex++;
        }
        String subString = lineContent.substring(leftIndex, rightIndex);
        // replaceFirst treats the cut text as a regular expression; "inline" followed by spaces
        // contains no special characters.
        String fixCode = lineContent.replaceFirst(subString, "");
        defectInstance.setFixDesc("Change the inline function to a normal function");
        CxxCodeUtils.updateLine(defectInstance, defectInstance.getMainBuggyLineNumber(), fixCode);
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached; the description embeds the limit in force at the first call and
        // is not rebuilt if the limit changes later.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_INLINE_FUNCTION_SIZE;
            info.description = String.format(Locale.ROOT,
                    "Ensure that the inline function contains no more than %d lines (not including blank lines and comments).",
                    maxFunctionSize);
            this.fixerInfo = info;
        }
        return fixerInfo;
    }
}
