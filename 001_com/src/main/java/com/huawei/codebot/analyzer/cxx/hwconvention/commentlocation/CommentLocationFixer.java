/*
 * Finds single-line C/C++ comments that have code after them on the same line, and rewrites those
 * lines to match the configured placement. Detection parses the original file content, filters
 * each comment in checkEachComment, and collects 1-based line numbers in errorLines; a map keeps
 * the last flagged comment for each line. detectDefectsForFileModel then turns each line into a
 * defect that carries its comment node. Placement mode and ignore patterns come from
 * CommentLocationFixerConfig and are loaded after detection unless running check-only, so
 * generateFixCode relies on detection having run first on the same instance. In "default" mode a
 * block comment before code is moved after it, and in "above" mode the comment goes on its own
 * line above the code.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentlocation;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentLocationFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(CommentLocationFixer.class);

    /**
     * Sorted, duplicate-free 1-based line numbers of flagged comments, shared by check and
     * detectDefectsForFileModel and cleared at the start of each file.
     */
    private Set<Integer> errorLines = new TreeSet<Integer>();

    private Pattern commentBlockCodeInRightPattern = Pattern.compile("(^.*)(/\\*)(.*)(\\*/)(.*)");

    /**
     * Group 1 lazily takes the text before the first "//", group 2 is the marker with an optional
     * "!", and group 3 is the rest of the line.
     */
    private Pattern commentLinePattern = Pattern.compile("(^.*?)(//[!]?)(.*)");

    /**
     * Used with matches() on trimmed text, so it is true only for a lone backslash.
     */
    private Pattern continuedOperatorPattern = Pattern.compile("\\\\");

    /**
     * Either "default" or "above"; it stays "default" until getConfig overwrites it and keeps its
     * last value across files.
     */
    private String commentLocation = "default";

    private List<String> ignoreComments = new ArrayList<>();

    /**
     * Comma-separated keywords. When blank, every qualifying comment is flagged; otherwise only
     * comments containing one of them are. Entries are not trimmed after splitting.
     */
    private String commentKeywordsContain =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_COMMENT_LOCATION.name(),
                    "CommentKeywordsContain", "");


    /**
     * 真正的检测逻辑
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        errorLines.clear();
        Map<Integer, IASTComment> lineCommentNodeMap = new HashMap<>();
        List<String> fileLines = fileModel.getFileLines();

        check(fileModel, lineCommentNodeMap);

        // Save defects while detecting
        for (Integer errLine : errorLines) {
            String defectMsg = getFixerInfo().getDescription();
            IASTComment commentNode = lineCommentNodeMap.get(errLine);
            // indexOf finds the first occurrence of the comment text on the line and is 0-based,
            // so the +1 below gives a 1-based column; a line without the text yields -1 and no
            // defect.
            int column = fileLines.get(errLine - 1).indexOf(commentNode.getRawSignature());
            if (column < 0) {
                continue;
            }
            Context context = new Context();
            context.add("CommentNode", commentNode);
            // The comment node travels in the context so generateFixCode can tell block comments
            // from line comments.
            saveDefectInstance(errLine, column + 1, defectMsg, context);
        }

        // Load the fix configuration unless only checking
        if (!getArguments().isOnlyCheck()) {
            //检测配置
            getConfig();
        }

        return getCurrentFileDefectInstances();
    }

    /**
     * Replaces commentLocation and ignoreComments from the shared config; on failure it logs and
     * keeps their previous values.
     */
    private void getConfig() {
        try {
            commentLocation = CommentLocationFixerConfig.get().getConfigLocation("comment_location");
            ignoreComments = CommentLocationFixerConfig.get().getConfigIgnoreComment("ignore_comment");
        } catch (CodeBotRuntimeException e) {
            logger.error("get fixer config failed for CommentLocationFixer");
        }
    }

    /**
     * 检测函数的描述符，需要填type和description
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_COMMENT_LOCATION;
            info.description = "Code comments are placed above or to the right of the corresponding code";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    /**
     * 检测操作
     *
     * @param fileModel
     */
    private void check(CxxFileModel fileModel, Map<Integer, IASTComment> lineCommentNodeMap) {
        /**
         * 规则：代码中添加的注释要放在对应代码的右边或上面
         */
        String[] keyWordsArray = null;
        // Without keywords, keyWordsArray stays null, which checkEachComment treats as flag-all.
        if (StringUtils.isNotBlank(commentKeywordsContain)) {
            keyWordsArray = commentKeywordsContain.split(",");
        }
        // Comments are taken from a fresh parse of the original file content, with the file
        // extension passed alongside.
        IASTTranslationUnit translationUnitOriginal = CxxCodeAnalyzer.createTranslationUnit(fileModel.getFilePath(),
                FilenameUtils.getExtension(fileModel.getFilePath()), fileModel.getOriginalFileContent(), false);
        IASTComment[] comments = translationUnitOriginal.getComments();
        if (comments.length == 0) {
            return;
        }
        //处理
        for (int i = 0; i < comments.length; i++) {
            checkEachComment(comments[i], fileModel.getFileLines(), keyWordsArray, lineCommentNodeMap);
        }
    }

    private boolean isAnonymousParameter(String lineCode, String commentStr) {
        return lineCode.contains(commentStr + ",") || lineCode.contains(commentStr + ")");
    }

    private void checkEachComment(IASTComment commentNode, List<String> fileLines, String[] keyWordsArray, Map<Integer, IASTComment> lineCommentNodeMap) {
        int commentStartIndex = commentNode.getFileLocation().getStartingLineNumber() - 1;
        int commentEndIndex = commentNode.getFileLocation().getEndingLineNumber() - 1;
        if (commentStartIndex != commentEndIndex) {
            // 起始行和结尾行不一致的注释直接过滤掉。
            return;
        }
        String commentStr = commentNode.getRawSignature();
        // Line indices here are 0-based; stored line numbers add 1.
        String commentLineCode = fileLines.get(commentStartIndex);
        if (commentNode.isBlockComment() && isAnonymousParameter(commentLineCode, commentStr)) { //匿名函数形参
            return;
        }
        String codeAfterComment = commentLineCode.substring(commentLineCode.indexOf(commentStr) + commentStr.length());
        // 注释右边只有 "\" 时不告警
        if (!codeAfterComment.matches("\\s*")
                && !codeAfterComment.trim().equals("\\")
                && !codeAfterComment.matches("\\s*/(\\*|/).*")) {
            if (keyWordsArray != null) {
                for (String keyWord : keyWordsArray) {
                    // A comment containing several keywords is added repeatedly, which the set and
                    // the map absorb.
                    if (commentStr.contains(keyWord)) {
                        errorLines.add(commentStartIndex + 1);
                        lineCommentNodeMap.put(commentStartIndex + 1, commentNode);
                    }
                }
            } else {
                errorLines.add(commentStartIndex + 1);
                lineCommentNodeMap.put(commentStartIndex + 1, commentNode);
            }
        }
    }

    /**
     * 告警处理函数
     *
     * @param defectWarning
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        int mainFixedLineNumber = defectWarning.getMainBuggyLineNumber();
        String defectLine = getCurrentFileModel().getFileLines().get(mainFixedLineNumber - 1);
        boolean shouldFix = true;
        for (String ignoreComment : ignoreComments) {
            Pattern pattern = Pattern.compile(ignoreComment);
            Matcher matcher = pattern.matcher(defectLine);
            // matches() needs the whole line to fit the pattern, not just part of it; one hit
            // marks the defect as not fixed and stops the search.
            if (matcher.matches()) {
                shouldFix = false;
                break;
            }
        }
        IASTComment comment = (IASTComment) defectWarning.getContext().get("CommentNode").get(0);
        if(!shouldFix) {
           defectWarning.setFixed(false);
           defectWarning.setStatus(FixStatus.NONEFIX.toString());
           return;
        }
        // Default mode handles only block comments; line comments yield an empty string and the
        // line is left unchanged.
        if (commentLocation.equalsIgnoreCase("default")) { //左上注释移动到右边
            String fixedLineContent = leftCommentMoveRight(defectLine);
            if (StringUtils.isNotEmpty(fixedLineContent)) {
                CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedLineContent);
            }
        } else if (commentLocation.equalsIgnoreCase("above") && shouldFix && !CxxCodeUtils.isPrecompileComment(defectLine)) { //右边注释或者左上注释移动到上面
            String fixedLineContent = moveRightOrLeftCommentToAbove(defectLine, comment);
            if (StringUtils.isNotEmpty(fixedLineContent)) {
                CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedLineContent);
            }
        }
    }

    /**
     * Returns the comment and the code as two lines at the original indent, or null when nothing
     * applies. Example: "  x = 1; // set" becomes "  // set" followed by "  x = 1;".
     */
    private String moveRightOrLeftCommentToAbove(String codeInThisLine, IASTComment comment) {
        String fixedLineContent = null;
        String indentOfOriginalLine = StringUtil.getIndent(codeInThisLine);
        Matcher matcherLine = commentLinePattern.matcher(codeInThisLine);
        String contentAfterSymbol = "";
        String codeComment = "";
        String contentBeforeSymbol = "";
        Matcher matcherBlock = commentBlockCodeInRightPattern.matcher(codeInThisLine);
        if (matcherBlock.matches() && comment.isBlockComment()) {
            contentAfterSymbol = matcherBlock.group(5);
            codeComment = matcherBlock.group(2) + matcherBlock.group(3) + matcherBlock.group(4);
            contentBeforeSymbol = matcherBlock.group(1);
            List<String> codeBlock = new ArrayList<>();
            boolean contentBeforeSymbolEmpty = contentBeforeSymbol.trim().isEmpty();
            boolean contentAfterSymbolEmpty = contentAfterSymbol.trim().isEmpty();
            // Code on both sides or on neither side leaves codeBlock empty and the result null.
            if (!contentBeforeSymbolEmpty && contentAfterSymbolEmpty) { //左上注释
                codeBlock.add(codeComment);
                codeBlock.add(contentBeforeSymbol.trim());
            } else if (!contentAfterSymbolEmpty && contentBeforeSymbolEmpty) {//右边注释
                codeBlock.add(codeComment);
                codeBlock.add(contentAfterSymbol.trim());
            }
            if (!codeBlock.isEmpty()) {
                fixedLineContent = generateFixedCode(codeBlock, indentOfOriginalLine);
            }
        } else if (matcherLine.matches()) { //左上注释
            contentBeforeSymbol = matcherLine.group(1);
            codeComment = matcherLine.group(2) + matcherLine.group(3);
            List<String> codeBlock = new ArrayList<>();
            if (StringUtils.isNotBlank(contentBeforeSymbol)) {
                codeBlock.add(codeComment);
                codeBlock.add(contentBeforeSymbol.trim());
                fixedLineContent = generateFixedCode(codeBlock, indentOfOriginalLine);
            }
        }
        return fixedLineContent;
    }

    /**
     * Each entry gets the original indent, and entries are joined by the platform line separator
     * with none after the last, so one line becomes several.
     */
    private String generateFixedCode(List<String> codeBlock, String indentOfOriginalLine) {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < codeBlock.size() - 1; i++) {
            buffer.append(indentOfOriginalLine);
            buffer.append(codeBlock.get(i));
            buffer.append(System.lineSeparator());
        }
        buffer.append(indentOfOriginalLine);
        buffer.append(codeBlock.get(codeBlock.size() - 1));

        return buffer.toString();
    }

    private String leftCommentMoveRight(String code) {
        String fixedLine = "";
        Matcher matcher = commentBlockCodeInRightPattern.matcher(code);
        String contentAfterSymbol = "";
        String codeComment = "";
        String contentBeforeSymbol = "";
        if (matcher.matches()) {
            // Group 1 is always blank whenever this value is used, and the leading-whitespace
            // strip below removes it.
            codeComment = matcher.group(1) + matcher.group(2) + matcher.group(3) + matcher.group(4);
            contentAfterSymbol = matcher.group(5);
            contentBeforeSymbol = matcher.group(1);
            if (StringUtils.isNotEmpty(StringUtils.trim(contentAfterSymbol))
                    && StringUtils.isNotEmpty(StringUtils.trim(contentBeforeSymbol))) {
                // 左边有代码，同时右边也有代码，不移动
                return "";
            } else if (isContinuedOperator(contentAfterSymbol)) { // 右边是连接符
                // 有续行符，不移动
                fixedLine = "";
            } else if (StringUtils.isNotEmpty(StringUtils.trim(contentAfterSymbol))
                    && StringUtils.isEmpty(StringUtils.trim(contentBeforeSymbol))) {
                String indentOfOriginalLine = StringUtil.getIndent(code);
                // Original indent, trimmed code, one space, then the comment without its leading
                // whitespace.
                fixedLine = indentOfOriginalLine + contentAfterSymbol.trim()
                        + " " + codeComment.replaceAll("^\\s*", "");
            }
        }
        return fixedLine;
    }

    /**
     * True only when the trimmed text is exactly one backslash, as at a macro line continuation.
     */
    private boolean isContinuedOperator(String code) {
        Matcher matcher = continuedOperatorPattern.matcher(StringUtils.trim(code));
        return matcher.matches();
    }
}
