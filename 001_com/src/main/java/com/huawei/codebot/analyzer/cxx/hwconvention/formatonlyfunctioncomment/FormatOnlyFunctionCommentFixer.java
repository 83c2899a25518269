/*
 * Reports function header comments that are empty or hold a short label ending in a colon with
 * nothing after it, and builds fixes that delete them. detectDefectsForFileModel keeps the file
 * model for column lookups and calls check, which collects functions from the AST, wraps every
 * comment in a CommentInfo ordered by start line, and walks upward from each function's first line
 * to gather the comments directly above it. Line comments are then tested whole and block comments
 * line by line; a label is flagged when it has at most MAX_WORDS_COUNT words and the next line
 * does not continue it. generateFixCode uses the defect message to choose between deleting the
 * whole comment and removing only the label line.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.formatonlyfunctioncomment;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTParameterDeclaration;
import org.eclipse.cdt.core.dom.ast.IASTStandardFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatOnlyFunctionCommentFixer extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(FormatOnlyFunctionCommentFixer.class);

    /**
     * 告警信息
     */
    private static final String ERROR_MSG =
            "There is no content after the colon. If the next line is used as the comment content of this line, the indentation of the next line does not meet the requirements of the specification";

    /**
     * 词数不超过该值的冒号结尾注释行需要检查
     */
    private static final int MAX_WORDS_COUNT = 5;

    /**
     * Set at the start of each detectDefectsForFileModel call and read by both header checks for
     * column lookups, so those checks must run only after it is set.
     */
    private CxxFileModel cxxFileModel = null;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        this.cxxFileModel = fileModel;
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FUNCTION_HEADER;
            info.description = "Empty function header comments with no content are forbidden.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private void check(CxxFileModel fileModel) {
        IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();
        // Files with no comments or no functions report nothing.
        if (comments == null || comments.length == 0) {
            return;
        }
        List<String> lineCodes = fileModel.getOriginalFileLines();
        // 从AST树中获取所有的函数，将函数参数名（同时保存原始字符串和去掉特殊字符后的字符串）、参数类型、函数起始行、函数结束行数据封装为
        // functionInfo,把functionInfo放到functionSet里面
        NavigableSet<FunctionInfo> funcInfoSet = getFunctionSet(fileModel.getAstTranlationUnit());

        if (CollectionUtils.isEmpty(funcInfoSet)) {
            return;
        }

        // 将所有的注释封装为commentInfo，然后把commentInfo放入commentInfoSet
        NavigableSet<CommentInfo> commentInfoSet = new TreeSet<>();
        for (IASTComment ele : comments) {
            CommentInfo commentInfo = new CommentInfo();
            commentInfo.setStartLine(ele.getFileLocation().getStartingLineNumber());
            commentInfo.setEndLine(ele.getFileLocation().getEndingLineNumber());
            commentInfo.setComment(ele);

            commentInfoSet.add(commentInfo);
        }
        // 获取所有函数注释信息
        SortedSet<CommentInfo> functionCommentsList = getAllFunctionComments(commentInfoSet, lineCodes, funcInfoSet);

        // 判断函数头注释是否没有内容
        checkFunctionHeader(functionCommentsList);
    }

    private void checkFunctionHeaderBlockComment(IASTComment comment) {
        String commentContentString = comment.getRawSignature();
        // Index i of the split maps to source line startLineOfThisComment + i.
        String[] lineofArray = commentContentString.split("\n");
        StringBuilder commentStringBuilder = new StringBuilder();
        int startLineOfThisComment = comment.getFileLocation().getStartingLineNumber();
        Context context = new Context();
        context.add("commentNode", comment);
        for (int i = 0; i < lineofArray.length; i++) {
            String line = lineofArray[i];
            // The unmodified line is kept for the blank test after the loop.
            commentStringBuilder.append(line);
            // Full-width colons become ASCII and every '/' and '*' is removed; " * Return value:"
            // gives the target "Return value:".
            line = line.replaceAll("：", ":")
                    .replaceAll("\\/", "")
                    .replaceAll("\\*", "");
            String targetString = line.trim();

            // 判断是否为只以冒号结尾的标签行
            if (!StringUtils.isBlank(targetString) &&
                    targetString.endsWith(":") &&
                    !targetString.replaceAll(":+$", "").contains(":")) {
                // 判断关键字数量
                int countOfWords = getWordsCount(targetString);
                if (countOfWords <= MAX_WORDS_COUNT) {
                    // On the comment's last line there is no next line, so the empty string counts
                    // as no continuation and the label is reported.
                    String nextLineString = "";
                    if (i + 1 < lineofArray.length) {
                        nextLineString = lineofArray[i + 1]
                                .replaceAll("：", ":")
                                .replaceAll("\\/", "")
                                .replaceAll("\\*", "");
                    }
                    // 下一行不是当前行的补充内容时告警
                    if (!isSupplementaryLine(line, nextLineString)) {
                        // 告警的行号是当前行号
                        String defectMsg = this.getFixerInfo().description + ERROR_MSG;
                        // 获取待扫描的行内容
                        int column = cxxFileModel.getColumnOfKeyWord(startLineOfThisComment + i, ":");
                        // Column lookup tries the ASCII colon first and falls back to the
                        // full-width one when the result is 0.
                        if (column == 0) {
                            column = cxxFileModel.getColumnOfKeyWord(startLineOfThisComment + i, "：");
                        }
                        saveDefectInstance(startLineOfThisComment + i, column, defectMsg, context);
                    }
                }
            }
        }
        String replcaceComments = commentStringBuilder.toString()
                .replaceAll("\\/", "")
                .replaceAll("\\*", "");

        if (StringUtils.isBlank(replcaceComments)) {
            // 告警的行号是当前行号
            String defectMsg = this.getFixerInfo().description;
            // 获取待扫描的行内容
            int column = cxxFileModel.getColumnOfKeyWord(startLineOfThisComment, ":");
            if (column == 0) {
                // 针对中文
                column = cxxFileModel.getColumnOfKeyWord(startLineOfThisComment, "：");
            }
            saveDefectInstance(startLineOfThisComment, column, defectMsg, context);
        }
    }

    private void checkFunctionHeaderLineComment(IASTComment comment) {
        int startLineOfThisComment = comment.getFileLocation().getStartingLineNumber();
        Context context = new Context();
        context.add("commentNode", comment);
        String commentContentString = comment.getRawSignature();
        // Only '/' is stripped here, not '*'.
        commentContentString = commentContentString
                .replaceAll("：", ":")
                .replaceAll("\\/", "")
                .trim();
        // 注释内容为空 或者 注释已：结尾，则增加告警
        if (StringUtils.isBlank(commentContentString) ||
                (commentContentString.endsWith(":") && getWordsCount(commentContentString) <= MAX_WORDS_COUNT)) {
            // 告警的行号是当前行号
            String defectMsg = getFixerInfo().description;
            // 获取待扫描的行内容
            int column = cxxFileModel.getColumnOfKeyWord(startLineOfThisComment, ":");
            if (column == 0) {
                // 针对中文
                column = cxxFileModel.getColumnOfKeyWord(startLineOfThisComment, "：");
            }
            saveDefectInstance(startLineOfThisComment, column, defectMsg, context);
        }
    }

    private void checkFunctionHeader(SortedSet<CommentInfo> commentInfoList) {
        for (CommentInfo ele : commentInfoList) {
            IASTComment comment = ele.getComment();
            boolean isBlockComment = comment.isBlockComment();
            if (!isBlockComment) {
                //行注释
                checkFunctionHeaderLineComment(comment);
            } else {
                //块注释
                checkFunctionHeaderBlockComment(comment);
            }
        }
    }


    /**
     * 判断下一行注释是否是当前行的补充内容。
     * 如果没有缩进，且以冒号隔开，默认是两个说明项，不属于同一个说明
     *
     * @param curLine        当前行
     * @param nextLineString 下一行
     * @return 是否和当前行属于一个说明项
     */
    private boolean isSupplementaryLine(String curLine, String nextLineString) {
        // 下一行没有内容时不算补充行
        int countOfWords = getWordsCount(nextLineString);
        // A blank next line, or none at all, is not a continuation, so the label above it is
        // reported.
        if (countOfWords == 0) {
            return false;
        }

        boolean hasIndent = false;
        boolean withLabel = false;
        if (StringUtils.isNotBlank(nextLineString)) {
            // 末尾追加分号，使trim只去掉行首空白；下一行缩进大于当前行视为有缩进
            String newLineString = curLine + ";";
            String newNextLineString = nextLineString + ";";
            hasIndent = newLineString.length() - newLineString.trim().length()
                    < newNextLineString.length() - newNextLineString.trim().length();

            // 如果有冒号，并且冒号之前的词数不超过上限，说明是另一个说明项
            if (nextLineString.contains(":")) {
                // Example: "  count: number of items" has one word before its first colon, so it
                // counts as a new label.
                int countOfWordsBeforeColon = getWordsCount(nextLineString.split(":")[0]);
                if (countOfWordsBeforeColon <= MAX_WORDS_COUNT) {
                    withLabel = true;
                }
            }
        }

        // A continuation unless the next line is a short label that is not indented deeper.
        return hasIndent || !withLabel;
    }

    private int getWordsCount(String comment) {
        int wordsCount = 0;
        List<String> splitWords = new ArrayList<>();
        // Splits on space, tab and colon; empty tokens from repeated separators are skipped.
        String[] words = comment.trim().split(" |\t|:");
        for (String w : words) {
            if (w.isEmpty()) {
                continue;
            }
            // 每个汉字算作一个词
            String regEx = "[\\u4e00-\\u9fa5]";
            // Each character in the range replaced by two letters lengthens the token by one, so
            // the length difference counts those characters; "返回值" counts 3.
            String term = w.replaceAll(regEx, "aa");
            int countOfChinese = term.length() - w.length();
            wordsCount += countOfChinese;

            // Counts maximal runs of letters, digits and '_', skipping other characters, so
            // "param_1,count" and "a-b" each add 2; setting startIndex to endIndex always moves
            // forward or reaches the end.
            for (int startIndex = 0; startIndex < w.length(); ) {
                for (; startIndex < w.length(); startIndex++) {
                    if (isIdChar(w.charAt(startIndex))) {
                        break;
                    }
                }

                int endIndex = startIndex;
                for (; endIndex < w.length(); endIndex++) {
                    if (!isIdChar(w.charAt(endIndex))) {
                        break;
                    }
                }
                if (endIndex > startIndex) {
                    String subWord = w.substring(startIndex, endIndex);
                    splitWords.add(subWord);
                }
                startIndex = endIndex;
            }
        }
        wordsCount += splitWords.size();
        return wordsCount;
    }

    private boolean isIdChar(char character) {
        // Characters isChinese accepts are excluded, since Character.isAlphabetic is true for them
        // and they were already counted one each by the regex step.
        return !isChinese(character) &&
                (Character.isAlphabetic(character) || Character.isDigit(character) || character == '_');
    }

    private boolean isChinese(char input) {
        int charValue = input;
        if (charValue >= 19968 && charValue <= 171941) {
            return true;
        }

        return false;
    }


    /**
     * 获取所有函数的注释信息
     *
     * @param commentInfoSet 所有注释信息
     * @param lineCodes      源码的行数据
     * @param funcInfoSet    所有函数信息
     * @return 函数注释信息
     */
    private SortedSet<CommentInfo> getAllFunctionComments(NavigableSet<CommentInfo> commentInfoSet,
                                                          List<String> lineCodes, NavigableSet<FunctionInfo> funcInfoSet) {
        SortedSet<CommentInfo> functionCommentsSet = new TreeSet<>();

        for (FunctionInfo fun : funcInfoSet) {
            int begineLine = fun.getStartLine();
            List<String> params = fun.getParamNames();
            recurseComment4Functoin(commentInfoSet, functionCommentsSet, lineCodes, begineLine, params);
        }

        return functionCommentsSet;
    }

    /**
     * @param commentInfoSet       AST树的注释信息
     * @param functionCommentsSet  收集到的函数注释信息
     * @param lineCodes            源码的行数据
     * @param begineLine           函数起始行
     * @param params               函数参数信息
     */
    private void recurseComment4Functoin(NavigableSet<CommentInfo> commentInfoSet,
                                         SortedSet<CommentInfo> functionCommentsSet,
                                         List<String> lineCodes,
                                         int begineLine,
                                         List<String> params) {
        //离当前代码最近的注释

        CommentInfo currentCommentInfo = new CommentInfo();
        currentCommentInfo.setStartLine(begineLine);
        // With this compareTo, lower returns the comment with the greatest start line strictly
        // below begineLine; a comment starting on that line is skipped.
        CommentInfo nearestCommentInfo = commentInfoSet.lower(currentCommentInfo);
        if (nearestCommentInfo == null) {
            return;
        }
        int endLine = nearestCommentInfo.getEndLine();
        boolean hasCodeBetweenThisCommentToThisFuncion = false;
        for (int i = endLine; i < begineLine - 1; i++) {
            String lineContentString = lineCodes.get(i);
            if (StringUtils.isNotBlank(lineContentString)) {
                hasCodeBetweenThisCommentToThisFuncion = true;
                break;
            }
        }

        //注释结束行的源码
        String originalCode = lineCodes.get(endLine - 1);
        String sourceCodeMod = "//" + originalCode;

        //查看最近的位置是否能匹配到源码, 该注释是函数代码前半段的一个注释代码，不是接口对应的注释。
        // 比如注释右边跟着相同的代码，那么该注释就是代码中的注释，不是接口注释，不需要加入到分析范围。
        String commentRawSignature = nearestCommentInfo.comment.getRawSignature();
        if (sourceCodeMod.equals(commentRawSignature)) {
            return;
        }
        // 单行注释所在行还有源码时，不是函数注释
        int startLine = nearestCommentInfo.getStartLine();
        // A line such as "int x; // note" is not a header; a line holding only a comment passes.
        if (startLine == endLine && isWithSourceCode(originalCode)) {
            return;
        }
        // 多行注释的结束行还有源码时，不是函数注释
        if (startLine != endLine && !originalCode.trim().endsWith("*/") && !originalCode.trim().startsWith("//")) {
            return;
        }

        // Code between comment and function, or any rejection above, ends the walk, so only the
        // unbroken stack of comments right above the function is collected.
        if (!hasCodeBetweenThisCommentToThisFuncion) {
            nearestCommentInfo.setParams(params);
            functionCommentsSet.add(nearestCommentInfo);

            // 递归查找注释的上一个注释
            recurseComment4Functoin(commentInfoSet, functionCommentsSet, lineCodes, nearestCommentInfo.getStartLine(), params);
        }
    }

    private boolean isWithSourceCode(String lineCode) {
        String code = lineCode.trim();
        // Reports no code only for a line that is just a line comment, or that opens and closes a
        // block comment.
        if (code.startsWith("//")) {
            return false;
        }
        if (code.startsWith("/*") && code.endsWith("*/")) {
            return false;
        }
        return true;
    }


    private NavigableSet<FunctionInfo> getFunctionSet(IASTTranslationUnit translationUnit) {
        NavigableSet<FunctionInfo> funcInfoSet = new TreeSet<>();
        recurseNodes(translationUnit, funcInfoSet);
        return funcInfoSet;
    }

    private void recurseNodes(IASTNode node, NavigableSet<FunctionInfo> funcInfoSet) {
        // Descent stops at a definition or a function declarator, so a declarator inside a
        // definition is not added again, while a prototype is added through its declarator.
        if (!(node instanceof IASTFunctionDefinition) && !(node instanceof IASTFunctionDeclarator)) {
            IASTNode[] nodes = node.getChildren();
            for (IASTNode ele : nodes) {
                recurseNodes(ele, funcInfoSet);
            }
        } else {
            FunctionInfo info = new FunctionInfo();
            info.setStartLine(node.getFileLocation().getStartingLineNumber());
            info.setEndLine(node.getFileLocation().getEndingLineNumber());

            IASTParameterDeclaration[] params = new IASTParameterDeclaration[0];
            if (node instanceof IASTFunctionDeclarator) {
                if (node instanceof IASTStandardFunctionDeclarator) {
                    params = ((IASTStandardFunctionDeclarator) node).getParameters();
                }
            } else {
                IASTNode[] childs = node.getChildren();
                // The second child of a definition is taken as its declarator; other shapes leave
                // the parameter list empty.
                if (childs[1] instanceof IASTStandardFunctionDeclarator) {
                    params = ((IASTStandardFunctionDeclarator) childs[1]).getParameters();
                }
            }
            List<String> paramsList = new ArrayList<>();
            // For "const char *name" the list gets "*name", then "name" with non-word characters
            // removed, then "const char" unless already present.
            for (IASTParameterDeclaration param : params) {
                String paramValue = param.getDeclarator().getRawSignature();
                String paramType = param.getDeclSpecifier().getRawSignature();
                paramsList.add(paramValue);

                // 增加替换后的参数值
                String processedParamValue = paramValue.replaceAll("\\W", "");
                if (!processedParamValue.equals(paramValue)) {
                    paramsList.add(processedParamValue);
                }
                if (!paramsList.contains(paramType)) {
                    paramsList.add(paramType);
                }
            }
            info.setParamNames(paramsList);

            funcInfoSet.add(info);
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        defectWarning.setFixDesc("Delete empty comment");
        // The line the defect was reported on; for a label defect it can lie inside the comment.
        int line = defectWarning.getMainBuggyLineNumber();
        IASTComment comment = (IASTComment) defectWarning.getContext().getFirst("commentNode");
        IASTFileLocation location = comment.getFileLocation();
        int startLine = location.getStartingLineNumber();
        int endLine = location.getEndingLineNumber();
        String lineCode = getCurrentFileLines().get(line - 1);
        if (defectWarning.getMessage().equals(getFixerInfo().description)) {
            // An empty comment, or a line comment, is removed with all its lines.
            CxxCodeUtils.deleteLines(defectWarning, startLine, endLine);
        } else if (startLine < endLine && line == endLine) {
            // A label on the last line of a block comment goes, and the indentation and closer stay.
            CxxCodeUtils.updateLine(defectWarning, line, lineCode.replaceFirst("\\S.*\\*/", "*/"));
        } else if (startLine < endLine && line == startLine) {
            // A label on the first line of a block comment goes, and the opener stays.
            CxxCodeUtils.updateLine(defectWarning, line, lineCode.replaceFirst("(/\\*+).*", "$1"));
        } else {
            // A label strictly inside a block comment, or in a block comment on one line, loses
            // only its own line.
            CxxCodeUtils.deleteLines(defectWarning, line, line);
        }
    }

    /**
     * Wraps a comment with its line range so comments sort by start line; params is filled only
     * when the comment is picked as a function header.
     */
    class CommentInfo implements Comparable<CommentInfo> {
        IASTComment comment;
        /**
         * 注释开始行号
         */
        private int startLine;

        /**
         * 注释结束行号
         */
        private int endLine;

        private List<String> params;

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

        public List<String> getParams() {
            return params;
        }

        public void setParams(List<String> params) {
            this.params = params;
        }

        @Override
        public int compareTo(CommentInfo commentInfo) {
            // A comment sorts before any other starting on the same or a later line, and never
            // compares equal, so sets of these keep every element added.
            return commentInfo.getStartLine() >= startLine ? -1 : 1;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // Equality is identity and hashCode derives from the identity hash, so the two agree.
            return obj == this;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(super.hashCode());
        }
    }
}
