package com.huawei.codebot.analyzer.cxx.hwconvention.onetypecomment;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Convention check: use only one comment style. */
@Deprecated
public class OneTypeComment extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(OneTypeComment.class);
    /**
     * Expected to be "line" or "block", compared case-sensitively in detectDefectsForFileModel.
     */
    String commentType;

    public OneTypeComment() throws CodeBotRuntimeException {
        // The config falls back to "line" when no JSON is loaded or the key cannot be read, so a
        // missing config still selects the line-comment path.
        commentType = OneTypeCommentConfig.get().getOneCommentConfig("OneCommentType");
    }

    /**
     * Pattern: single line block, which begin at this line and end at this line like `/* bbb /` Example:
     * int temp = value /*fix*\/ + 1;
     *
     * <ul>
     *   <li>groups: 1 -> 'int temp = value ' 2 -> '/*' 3 -> 'fix' 4 -> '\*\/' 5 -> ' + 1;'
     * </ul>
     */
    private Pattern singleLineBlockBegin = Pattern.compile("(^.*)(/\\*)(.*)(\\*/)(.*)");
    /**
     * Pattern: begin line of block Example1: int temp = value /*fix Example2: /*fix
     *
     * <ul>
     *   <li>groups when matched: 1 -> Example1: 'int temp = value ' -> Example2: '' 2 -> '/*' 3 -> 'fix'
     * </ul>
     */
    private Pattern blockBeginLinePattern = Pattern.compile("(^.*)(/\\*)(.*)");
    /**
     * Pattern: end line of block Example1: fix*\/ + 1; Example2: *\/
     *
     * <ul>
     *   <li>groups when matched: 1 -> Example1: 'fix' -> Example2: '' 2 -> '\*\/' 3 -> Example1: ' + 1;' -> Example2: ''
     * </ul>
     */
    private Pattern blockEndLinePattern = Pattern.compile("(^.*)(\\*/)(.*)");
    /**
     * Pattern: line comment Example1: // fix the problem Example2: int bb = value; // add value
     *
     * <ul>
     *   <li>groups when matched: 1 -> Example1: '' -> Example2: 'int bb = value; ' 2 -> '//' 3 -> Example1: ' fix the
     *       problem' -> Example2: ' add value'
     * </ul>
     */
    private Pattern commentLinePattern = Pattern.compile("(^.*?)(//[!]?)(.*)");

    private Pattern commentBlockLineLint = Pattern.compile("(^.*)(/\\*lint)(.*)");
    private Pattern commentLineLint = Pattern.compile("(^.*)(//lint)(.*)");

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        List<DefectInstance> defectInstances = new ArrayList<>();
        if (commentType.equals("line")) {
            for (int j = 0; j < comments.length; j++) {
                IASTComment comment = comments[j];
                // Only the first comment can be exempt: it is skipped when nothing but blank lines
                // precede it, which keeps a file header in its original form.
                if (j == 0 && isHeadBlockComment(comment, fileModel)) {
                    continue;
                }
                if (comment.isBlockComment()) {
                    // Line comments already follow the "line" style, so only block comments
                    // produce defects here.
                    List<DefectInstance> returnInstances = changeToLineBlock(comment, fileModel);
                    if (null != returnInstances && returnInstances.size() > 0) {
                        defectInstances.addAll(returnInstances);
                    }
                }
            }
        } else if (commentType.equals("block")) {
            logger.info("change line comment to block comment");
            // All comments go in at once because consecutive comment-only lines are merged into
            // one block rather than fixed one by one.
            List<DefectInstance> returnInstances = getLineCommentList(comments, fileModel);
            if (null != returnInstances && returnInstances.size() > 0) {
                defectInstances.addAll(returnInstances);
            }
        } else {
            logger.info("please confirm your config file content");
        }
        return defectInstances;
    }

    private boolean isHeadBlockComment(IASTComment comment, CxxFileModel fileModel) {
        int startLine = comment.getFileLocation().getStartingLineNumber();
        if (startLine == 1) {
            return true;
        } else if (startLine > 1) {
            List<String> contents = fileModel.getFileLines();
            boolean isEmpty = true;
            for (int i = 0; i < startLine - 1; i++) {
                String content = contents.get(i);
                // Once a non-blank line is seen, isEmpty stays false for the rest of the loop.
                isEmpty = content.trim().isEmpty() && isEmpty;
            }
            if (isEmpty) {
                return true;
            }
        }
        return false;
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built lazily once and reused by every saveDefectInstance call for the defect type and
        // message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.ONE_TYPE_COMMENT;
            info.description = "示例公司特定修复:单行注释'//'和块注释'/**/'只使用一种";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * Convert to inline block /* commented is not fixed by code model parsing - must be fixed by text searching
     *
     * @param comment the comment AST
     * @param fileModel file model
     */
    private List<DefectInstance> changeToLineBlock(IASTComment comment, CxxFileModel fileModel) {
        List<DefectInstance> returnInstances = new ArrayList<DefectInstance>();
        // Splitting the raw comment on the file's line break gives one element per source line,
        // starting at startLine. A single element means the comment opens and closes on one line.
        String[] codeList = comment.getRawSignature().split(getCurrentFileModel().getLineBreak());
        int startLine = comment.getFileLocation().getStartingLineNumber();
        for (int i = 0; i < codeList.length; i++) {
            // inline blocks, just replace inline block literal '/*' -> '// ' and drop '*/'
            if (codeList.length == 1) {
                // With one element the loop runs once with i = 0. The fix re-reads the full source
                // line, so code around the comment is kept.
                Optional<String> fixedSingleBlockLineOption = fixSingleLineBlock(codeList[0], fileModel, startLine, i);
                if (fixedSingleBlockLineOption.isPresent()) {
                    String fixedSingleBlockLine = fixedSingleBlockLineOption.get();
                    if (fixedSingleBlockLine != null) {
                        saveDefectInstance(returnInstances, fileModel, startLine, fixedSingleBlockLine, null);
                    }
                }
            } else {
                // multi-line block comments:
                // - begin line: [codes before comment symbol] + '/*' + [commentcontent]
                // - body lines: '// ' + [commentcontent]
                // - end line: [commentcontent] + '*/' [+codes after * /]
                String codeItem = codeList[i];
                // File lines are 0-based while line numbers are 1-based, so comment line i sits at
                // index startLine + i - 1.
                String commentLineContent = fileModel.getFileLines().get(startLine + i - 1);
                if (i == 0) {
                    // begin line
                    Optional<String> fixedLineOptional = fixBlockEndOrBegin(commentLineContent, blockBeginLinePattern, true);
                    if (fixedLineOptional.isPresent()) {
                        String fixedLine = fixedLineOptional.get();
                        if (fixedLine != null) {
                            saveDefectInstance(returnInstances, fileModel, startLine, fixedLine, null);
                        }
                    }
                } else if (i == codeList.length - 1) {
                    // end line
                    Optional<String> fixedLineOptional = fixBlockEndOrBegin(commentLineContent, blockEndLinePattern, false);
                    if (fixedLineOptional.isPresent()) {
                        String fixedLine = fixedLineOptional.get();
                        if (fixedLine != null) {
                            saveDefectInstance(returnInstances, fileModel, startLine + i, fixedLine, null);
                        }
                    }
                } else {
                    // body line
                    if (StringUtils.isNotEmpty(commentLineContent)) {
                        String fixedLine = fixBlockBodyLine(commentLineContent);
                        saveDefectInstance(returnInstances, fileModel, startLine + i, fixedLine, null);
                    }
                }
            }
        }
        return returnInstances;
    }

    /** Convert line comments to block comments, grouping consecutive comment-only lines. */
    private List<DefectInstance> getLineCommentList(IASTComment[] comments, CxxFileModel fileModel) {
        List<DefectInstance> returnInstances = new ArrayList<DefectInstance>();
        List<Integer> commentLineNum = getAllCommentLineNum(comments, fileModel);
        List<List<Integer>> groupLineNumbers = new ArrayList<List<Integer>>(0);
        // Each group is either a run of consecutive comment-only lines or a single line.
        groupLineNumbers = getSplitLineNumbers(commentLineNum, fileModel);
        for (List<Integer> lineGroup : groupLineNumbers) {
            if (lineGroup.size() == 1) {
                int lineNum = lineGroup.get(0);
                String lineContent = fileModel.getFileLines().get(lineNum - 1);
                Matcher matcher = commentLinePattern.matcher(lineContent);
                Matcher m = commentLineLint.matcher(lineContent);
                String fixedContent = null;
                // Lines with a "//lint" marker are excluded, so no fixed content is produced for
                // them.
                if (matcher.find() && !m.matches()) {
                    String codeBeforeCommentSymbol = "";
                    String commentAfterCommentSymbol = "";
                    codeBeforeCommentSymbol = matcher.group(1);
                    commentAfterCommentSymbol = matcher.group(3);
                    fixedContent = codeBeforeCommentSymbol + "/* " + commentAfterCommentSymbol + " */";
                }
                if (fixedContent != null) {
                    saveDefectInstance(returnInstances, fileModel, lineNum, fixedContent, null);
                }
            } else {
                StringBuffer fixedResult = new StringBuffer();
                fixedResult.append("/*");
                fixedResult.append(getCurrentFileModel().getLineBreak());
                for (int lineNum : lineGroup) {
                    String lineContent = fileModel.getFileLines().get(lineNum - 1);

                    Matcher matcher = commentLinePattern.matcher(lineContent);
                    if (matcher.find()) {
                        String commentAfterCommentSymbol = "";
                        commentAfterCommentSymbol = matcher.group(3);
                        String fixedContent = "* " + commentAfterCommentSymbol;
                        fixedResult.append(fixedContent);
                        fixedResult.append(getCurrentFileModel().getLineBreak());
                    }
                }
                fixedResult.append("*/");
                String fixedResultString = fixedResult.toString();
                saveDefectInstance(returnInstances, fileModel, lineGroup.get(0), fixedResultString, lineGroup);
            }
        }
        return returnInstances;
    }

    /**
     * Collects the starting line of each comment whose line contains "//" and no "//lint" marker.
     * Because group 1 is ".*?", any such line matches whole.
     */
    private List<Integer> getAllCommentLineNum(IASTComment[] comments, CxxFileModel fileModel) {
        List<Integer> commentLineNum = new ArrayList<Integer>();
        for (IASTComment comment : comments) {
            int startLine = comment.getFileLocation().getStartingLineNumber();
            String lineContent = fileModel.getFileLines().get(startLine - 1);
            Matcher matcher = commentLinePattern.matcher(lineContent);
            Matcher m = commentLineLint.matcher(lineContent);
            if (matcher.matches() && !m.matches()) {
                commentLineNum.add(startLine);
            }
        }
        return commentLineNum;
    }

    private List<List<Integer>> getSplitLineNumbers(List<Integer> lines, CxxFileModel fileModel) {
        List<List<Integer>> result = new ArrayList<>();
        List<Integer> group = null;
        for (int value : lines) {
            String lineContent = fileModel.getFileLines().get(value - 1);
            Matcher matcher = commentLinePattern.matcher(lineContent);
            String codeBeforeCommentSymbol = "";
            if (matcher.matches()) {
                codeBeforeCommentSymbol = matcher.group(1);
            }
            // A new group starts at the first number, at a gap in numbering, or when the line has
            // code before "//". A line with code before "//" always stays in a group of its own.
            if (group == null || group.get(group.size() - 1) + 1 != value || StringUtils.isNotEmpty(codeBeforeCommentSymbol)) {
                group = new ArrayList<>();
                result.add(group);
            }
            group.add(value);
            if (StringUtils.isNotEmpty(codeBeforeCommentSymbol)) {
                // Clearing the group makes the next line start a new group even if its number is
                // consecutive.
                group = null;
            }
        }
        return result;
    }

    /**
     * Builds one auto-fixed defect for a line. With a buggyLineList, it replaces the first line
     * and deletes the following lines through the last number in the list. This relies on the list
     * being consecutive, which getSplitLineNumbers provides.
     */
    private void saveDefectInstance(
            List<DefectInstance> returnInstances,
            CxxFileModel fileModel,
            int buggyLineNumber,
            String fixedLineContent,
            List<Integer> buggyLineList) {
        DefectInstance defectInstance = new DefectInstance();
        // The fix actions below take their file from the defect, so the path is set first.
        defectInstance.setMainBuggyFilePath(fileModel.filePath);
        if (buggyLineList != null) {
            defectInstance.setMainBuggyLineNumber(buggyLineNumber);
            CxxCodeUtils.updateLine(defectInstance, buggyLineNumber, fixedLineContent);
            CxxCodeUtils.deleteLines(defectInstance, buggyLineNumber + 1, buggyLineList.get(buggyLineList.size() - 1));
        } else {
            CxxCodeUtils.updateLine(defectInstance, buggyLineNumber, fixedLineContent);
        }
        // The type and message come from the cached fixer info.
        defectInstance.setDefectType(getFixerInfo().type.toString());
        defectInstance.setMessage(getFixerInfo().description);
        defectInstance.setMainBuggyLineNumber(buggyLineNumber);

        defectInstance.setMainFixedFilePath(fileModel.filePath);
        defectInstance.setMainFixedLineNumber(buggyLineNumber);
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
        returnInstances.add(defectInstance);
    }

    private Optional<String> fixSingleLineBlock(String codeListContent, CxxFileModel fileModel, int startLine, int i) {
        String fixedContent = null;
        String lineContent = fileModel.getFileLines().get(startLine + i - 1);
        Matcher matcher = commentBlockLineLint.matcher(lineContent);
        if (matcher.matches()) {
            return Optional.empty();
        }
        Matcher m = singleLineBlockBegin.matcher(lineContent);
        String contentBeforeSymbol = "";
        String commentContent = "";
        String contentAfterSymbol = "";

        if (m.matches()) {
            contentBeforeSymbol = m.group(1);
            commentContent = m.group(3);
            contentAfterSymbol = m.group(5);
        }
        if (!StringUtils.isEmpty(StringUtils.trim(contentAfterSymbol))
                && StringUtils.isEmpty(StringUtils.trim(contentBeforeSymbol))) {
            fixedContent = contentAfterSymbol + "// " + commentContent;
        } else if (StringUtils.isNotEmpty(StringUtils.trim(contentAfterSymbol)) && StringUtils.isNotEmpty(StringUtils.trim(contentBeforeSymbol))) {
            return Optional.empty();
        }

        else {
            fixedContent = contentBeforeSymbol + "// " + commentContent;
        }

        return Optional.of(fixedContent);
    }

    /**
     * Returns empty when the pattern is not found on the line, in which case the caller records no
     * defect.
     */
    private Optional<String> fixBlockEndOrBegin(String lineContent, Pattern pattern, boolean isBegin) {
        Matcher matcher = pattern.matcher(lineContent);

        if (matcher.find()) {
            String codeBeforeCommentSymbol = matcher.group(1);
            String commentAfterCommentSymbol = matcher.group(3);
            String commentSymbol = matcher.group(2);
            if (isBegin) {
                if (!commentSymbol.trim().isEmpty()) {
                    return Optional.of(codeBeforeCommentSymbol + "// " + commentAfterCommentSymbol);
                } else {
                    return Optional.of("");
                }
            } else {
                if (!commentSymbol.trim().isEmpty()) {
                    return Optional.of(commentAfterCommentSymbol + "// " + codeBeforeCommentSymbol);
                } else {
                    return Optional.of("");
                }
            }
        }
        return Optional.empty();
    }

    private String fixBlockBodyLine(String lineContent) {
        return "// " + lineContent;
    }
}
