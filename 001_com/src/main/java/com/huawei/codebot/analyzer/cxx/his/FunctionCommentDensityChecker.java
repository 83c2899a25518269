package com.huawei.codebot.analyzer.cxx.his;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the ratio between comments and code lines of each function.
 */
public class FunctionCommentDensityChecker extends CxxGenericDefectFixer {
    public static final float COMMENT_DENSITY = 0.2f;
    private static final Logger logger = LoggerFactory.getLogger(FunctionCommentDensityChecker.class);

    private static final String EXTRA_MESSAGE = " %d comments vs. %d lines of code.";

    private void check(CxxFileModel fileModel) {
        // The original file content is parsed again so that comments come from the unmodified
        // source text.
        IASTTranslationUnit translationUnitOriginal = CxxCodeAnalyzer.createTranslationUnit(
            fileModel.getFilePath(),
            FilenameUtils.getExtension(fileModel.getFilePath()),
            fileModel.getOriginalFileContent(),
            false);
        // Get all original comments.
        IASTComment[] comments = translationUnitOriginal.getComments();

        IASTNode astNode = fileModel.getAstTranlationUnit();

        // Note: comments before the file's first function
        // are considered for the first function.
        int lastValidLineNum = -1;

        List<String> lineContxt = fileModel.getFileLines();

        checkFunction(astNode, comments, lastValidLineNum, lineContxt);
    }

    /**
     * Other nodes are searched for definitions too, so those inside a namespace, a linkage block or
     * a class body are checked as well. lastValidLineNum advances to each function's end line, so
     * comments between two functions count toward the later one; the last value is returned.
     */
    private int checkFunction(IASTNode Node, IASTComment[] comments, int lastValidLineNum, List<String> lineContxt) {
        IASTNode[] children = Node.getChildren();

        for (IASTNode node : children) {
            if (!(node instanceof IASTFunctionDefinition)) {
                lastValidLineNum = checkFunction(node, comments, lastValidLineNum, lineContxt);
                continue;
            }

            // get the number of comments of node.
            // input: the last line of the previous function
            // output: the amount of comments above and inside the function.
            int commentLine = calculateCommentLineNum(node,
                comments, lastValidLineNum, lineContxt);

            // get the number of statement lines of node.
            int validLineCnt = calculateCodeLineNum((IASTFunctionDefinition) node);
            // A ratio equal to 0.2 is still a defect. For example, 2 comments with 10 code lines
            // is reported, but 3 comments with 10 lines passes. A zero line count is skipped so
            // the division never runs on zero.
            if ((validLineCnt != 0) && ((float) commentLine / validLineCnt <= COMMENT_DENSITY)) {
                String defectMsg = getFixerInfo().getDescription()
                        + String.format(Locale.ENGLISH, EXTRA_MESSAGE, commentLine, validLineCnt);
                saveDefectInstance(node.getFileLocation().getStartingLineNumber(), defectMsg);
            }
            // get node last line num
            lastValidLineNum = node.getFileLocation().getEndingLineNumber();
        }
        return lastValidLineNum;
    }

    private int calculateCodeLineNum(IASTFunctionDefinition Node) {
        // A line holding only one brace or parenthesis is not counted as code.
        final HashSet<String> excludeCharCode = new HashSet<>(Arrays.asList("{", "}", "(", ")"));
        // Skip invalid block node.
        if (Node.getDeclSpecifier().toString().isEmpty() || Node.getBody() == null) {
            return 0;
        }
        String codes = Node.getBody().getRawSignature();
        int validLineCnt = 0;
        // Handles both LF and CRLF line endings.
        String[] codeList = codes.split("\r?\n");

        boolean isBlockComment = false;
        for (String s : codeList) {
            String code = s.trim();
            // Only lines that start with "//" are skipped. Code followed by a trailing comment
            // still counts.
            if (code.isEmpty() || code.startsWith("//")) {
                continue;
            } else if (code.trim().length() == 1 && excludeCharCode.contains(code.trim())) {
                continue;
            } else if (code.startsWith("/*")) {
                if (!code.endsWith("*/")) {
                    isBlockComment = true;
                }
                continue;
            } else if (isBlockComment) {
                if (code.endsWith("*/")) {
                    isBlockComment = false;
                }
                continue;
            }
            validLineCnt += 1;
        }
        return validLineCnt;
    }

    /**
     * Counts comment nodes, not comment lines; a three-line block comment adds 1. Relies on
     * comments being in ascending start-line order, because the loop stops at the first comment
     * past the function's end.
     */
    private int calculateCommentLineNum(IASTNode Node, IASTComment[] comment, int lastValidLineNum,
        List<String> lineContxt) {
        int functionStartLine = Node.getFileLocation().getStartingLineNumber();
        int functionEndLine = Node.getFileLocation().getEndingLineNumber(); // get function last line.
        int commentLineNum = 0;
        boolean isStatament = false;
        int i = 0;

        while (i < comment.length) {
            // These comments belong to earlier functions.
            if (comment[i].getFileLocation().getStartingLineNumber() <= lastValidLineNum) {
                i++;
                continue;
            }
            // stop at comments after the end of the function.
            if (comment[i].getFileLocation().getStartingLineNumber() > functionEndLine) {
                break;
            }

            // There are statements between the comment and the function without any comments line,
            // so we need to judge whether there are statements.
            if (comment[i].getFileLocation().getEndingLineNumber() + 1 < functionStartLine) {
                int startLine = comment[i].getFileLocation().getEndingLineNumber();
                int endLine = functionStartLine;
                if (i < comment.length - 1
                    && comment[i + 1].getFileLocation().getStartingLineNumber() <= endLine) {
                    endLine = comment[i + 1].getFileLocation().getStartingLineNumber();
                }

                for (int j = startLine; j < endLine - 1; j++) {
                    if (!lineContxt.get(j).trim().isEmpty()) {
                        isStatament = true;
                        break;
                    }
                }
            }

            // Text separating a comment from the function restarts the count at 0, which drops
            // this comment and all earlier ones. Comments inside the body never reach this reset.
            if (isStatament) {
                isStatament = false;
                commentLineNum = 0;
            } else {
                commentLineNum++;
            }

            i++;
        }
        return commentLineNum;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_COMMENT_DENSITY;
            info.description = "The ratio between the number of comments"
                + " and the number of statements must be greater than 0.2.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
