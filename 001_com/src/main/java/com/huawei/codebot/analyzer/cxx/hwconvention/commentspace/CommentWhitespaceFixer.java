/*
 * Checks C/C++ comments for two spacing rules and builds line rewrites for them.
 * detectDefectsForFileModel stores the file model, normalizes line endings and parses the text. It
 * sends each comment to checkBlockComment or checkLineComment, then to checkSpaceBeforeComment.
 * These match regexes against the comment's raw text, find that text in the source line with
 * indexOf and record character offsets. saveSameLineDefectInOneInstance keeps one defect per line,
 * gathering offsets in lists under the ADD_SPACE or RM_TAB context keys. generateFixCode later
 * reads those offsets and the stored cxxFileModel to rewrite the line, so detection must first run
 * on the same model.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentspace;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C++代码检查规则，注释的规范：
 * 1、注释符（//、/*、*、*&#47;）与注释内容之间必须有1个空格；
 * 2、右侧注释与前面的代码之间至少有1个空格，不能用TAB代替空格。
 * 特殊注释（lint注释、分隔线注释等）和安全标记注释不检查。
 */
public class CommentWhitespaceFixer extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(CommentWhitespaceFixer.class);

    private Pattern blockBeginPt = Pattern.compile("^;?/\\*[^-!=*\\s]|^;?/\\*{2}[^\\s]");

    private Pattern blockBodyPt = Pattern.compile("^\\s*\\*[^=\\s]");

    private Pattern blockEndPt = Pattern.compile("[^-=*\\s]\\*/$");

    /**
     * A line comment whose text begins right after '//' (or after '///' or '//!') with a letter,
     * digit, CJK ideograph or bracket. end - 2 is the last marker character.
     */
    private Pattern linePt = Pattern.compile("^;?//[/!][a-zA-Z0-9\\u4e00-\\u9fa5()\\[\\]{}]|^;?//[a-zA-Z0-9\\u4e00-\\u9fa5()\\[\\]{}]");

    /**
     * Matches a string made only of '*', so separator lines of stars are skipped.
     */
    private final Pattern lineComment = Pattern.compile("\\*+");

    /**
     * Set by detectDefectsForFileModel and read by generateFixCode.
     */
    protected CxxFileModel cxxFileModel;

    /**
     * Context keys: ADD_SPACE lists offsets after which one space is inserted, and RM_TAB holds
     * the offset of a tab just before a trailing comment.
     */
    private enum FixType {
        ADD_SPACE,
        RM_TAB
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        this.cxxFileModel = fileModel;
        check(fileModel.getOriginalFileContent(), FilenameUtils.getExtension(fileModel.getFilePath()));
        return getCurrentFileDefectInstances();
    }    
    
    private void check(String originalCode, String extension) {
        // Line endings are unified so the split lines and the raw comment text split on '\n' agree
        // with the parser's line numbers.
        String originalCodeModified = originalCode.replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        String[] fileCodes = originalCodeModified.split("\n");

        IASTTranslationUnit translationUnitOriginal = CxxCodeAnalyzer.createTranslationUnitFromString(originalCodeModified, extension);
        //获取文件中的注释
        IASTComment[] comments = translationUnitOriginal.getComments();

        // One comment can yield both a content defect and a before-comment defect; defects on the
        // same line are merged into one instance.
        for (IASTComment comment : comments) {

            // 多行注释
            if (comment.isBlockComment()) {
                checkBlockComment(comment, fileCodes);
            } else {
                // 单行注释
                checkLineComment(comment, fileCodes);
            }
            // 检查右侧注释与前面代码之间的空格
            checkSpaceBeforeComment(comment, fileCodes);
        }
    }

    /**
     * 检查单行内的右侧注释与前面的代码之间至少有1个空格，且不能是TAB
     */
    public void checkSpaceBeforeComment(IASTComment comment, String[] fileCodes) {
        int startLine = comment.getFileLocation().getStartingLineNumber();
        // Only comments that start and end on one line are checked here, so multi-line block
        // comments never get this check.
        if (comment.getFileLocation().getEndingLineNumber() == startLine) {
            //特殊注释和安全标记注释不检查
            if (isSpecialComment(comment.getRawSignature())
                    || isKIASecComment(comment.getRawSignature())) {
                return;
            }
            // startLine is 1-based and fileCodes is 0-based.
            hasSpaceBeforeComment(fileCodes[startLine - 1], comment);
        }
    }

    public void checkBlockComment(IASTComment comment, String[] fileCodes) {
        if (isKIASecComment(comment.getRawSignature())) {
            return;
        }
        // Both the raw text and fileCodes come from the normalized text, so commentList[i] lies on
        // source line startLine + i.
        String[] commentList = comment.getRawSignature().split("\n");
        int startLine = comment.getFileLocation().getStartingLineNumber();

        boolean foundSecComment = false;
        //首行的前导空白数
        int spaceCnt = getSpaceCnt(fileCodes[startLine - 1]);

        // spaceCnt（首行空格数）, spaceCntAdd(fileCode空格个数+2后)
        int spaceCntAdd = spaceCnt + 2;

        //中间行“*”前的空白数在spaceCnt到spaceCntAdd之间
        String blockBodyStr = "^\\s{" + spaceCnt + "," + spaceCntAdd + "}\\*[^=\\s]";
        Pattern blockBodyPtPro = Pattern.compile(blockBodyStr);

        for (int i = 0; i < commentList.length; i++) {
            String codeItem = commentList[i];
            //不检查特殊注释
            if (isSpecialComment(codeItem)) {
                continue;
            }
            //安全标记注释段落不检查，直到该段落结束
            if (isKIASecComment(codeItem)) {
                // Marks the start of a security paragraph, whose following lines are ignored.
                foundSecComment = true;
                continue;
            } else {
                if (foundSecComment) {
                    // The line that ends the paragraph is also ignored; checking resumes on the
                    // next line.
                    if (isSecCommentEnd(codeItem)) {
                        foundSecComment = false;
                    }
                    continue;
                }
            }

            savebug(i, comment, fileCodes, blockBodyPtPro, commentList);
        }
    }

    /**
     * Checks one line of the block comment and records an ADD_SPACE offset in the source line. The
     * text is located with indexOf, so its first occurrence in the line is used, and blank or
     * unfound lines are ignored. A one-line comment gets both the begin and end rules, and in a
     * longer comment the first line also passes through the body rule.
     */
    private void savebug(int index, IASTComment comment, String[] fileCodes, Pattern blockBodyPtPro, String[] commentList) {
        String defectMsg = "There must be 1 space between the block comment character and the comment content";
        int startLine = comment.getFileLocation().getStartingLineNumber();
        // Index 0 is the comment's own start line, so this is the 1-based source line.
        int defectLineNo = index + startLine;
        String codeLine = fileCodes[defectLineNo - 1];
        String commentText = commentList[index];

        int commentIndex = codeLine.indexOf(commentText);
        if (StringUtils.isBlank(codeLine) || commentIndex < 0) {
            return;
        }
        if (index == 0) {
            //rule:起始行，/*后必须添加一个空格
            Matcher mt = blockBeginPt.matcher(commentText);
            if (mt.find()) {
                //get column number for defect line and add 1 at last place
                int needAddSpaceIndex = commentIndex + mt.end() - 2;
                Context context = new Context();
                context.add(FixType.ADD_SPACE.toString(), needAddSpaceIndex);
                saveSameLineDefectInOneInstance(defectLineNo, needAddSpaceIndex + 1, defectMsg,
                        FixType.ADD_SPACE.toString(), needAddSpaceIndex);
            }
        }
        if (index == commentList.length - 1) {
            //rule:结束行
            Matcher mt = blockEndPt.matcher(commentText);
            if (mt.find()) {
                //get column number for defect line and add 1 at last place
                int needAddSpaceIndex = commentIndex + mt.start();
                Context context = new Context();
                context.add(FixType.ADD_SPACE.toString(), needAddSpaceIndex);
                saveSameLineDefectInOneInstance(defectLineNo, needAddSpaceIndex + 1, defectMsg,
                        FixType.ADD_SPACE.toString(), needAddSpaceIndex);
            }
        } else {
            //rule:中间行，*后面必须添加一个空格
            Matcher mt = blockBodyPtPro.matcher(commentText);
            if (mt.find()) {
                //get column number for defect line and add 1 at last place
                int needAddSpaceIndex = commentIndex + mt.end() - 2;
                Context context = new Context();
                context.add(FixType.ADD_SPACE.toString(), needAddSpaceIndex);
                saveSameLineDefectInOneInstance(defectLineNo, needAddSpaceIndex + 1, defectMsg,
                        FixType.ADD_SPACE.toString(), needAddSpaceIndex);
            }
        }

    }

    /**
     * Checks a line comment for a space after '//', skipping special and security comments.
     */
    public void checkLineComment(IASTComment comment, String[] fileCodes) {
        String codeItem = comment.getRawSignature();
        String codeLine = fileCodes[comment.getFileLocation().getStartingLineNumber() - 1];
        int commentIndex = codeLine.indexOf(codeItem);
        if (StringUtils.isBlank(codeItem) || commentIndex < 0) {
            return;
        }
        // 特殊注释和安全标记注释不检查
        codeItem = codeItem.trim();
        if (isSpecialComment(codeItem) || isKIASecComment(codeItem)) {
            return;
        }

        Matcher mt = linePt.matcher(codeItem);
        if (mt.find()) {
            // Example: "int a; //x" has commentIndex 7 and end 3. The space goes after offset 8,
            // the second '/', and column commentIndex + 3 = 10 is the 1-based column of 'x'.
            int needAddSpaceIndex = commentIndex + (mt.end() - 2);
            int lineNum = comment.getFileLocation().getStartingLineNumber();
            //get column number for defect line and add 1 at last place
            int columnNum = commentIndex + 3;
            Context context = new Context();
            context.add("needAddSpaceIndex", needAddSpaceIndex);
            String defectMsg = "There must be 1 space between the comment character and the comment content.";
            saveSameLineDefectInOneInstance(lineNum, columnNum, defectMsg, FixType.ADD_SPACE.toString(), needAddSpaceIndex);
        }
    }

    /**
     * 同一行的缺陷合并到一个缺陷实例中，context中按contextKey保存值列表
     */
    private void saveSameLineDefectInOneInstance(int startingLineNumber, int columnNumber,
                                                 String defectMsg, String contextKey, Object contextVal) {
        // Attention :行号重复了,如果有同行的,不新增实例,修改实例的context属性中的list属性
        Optional<DefectInstance> defectInstanceOpt = getCurrentFileDefectInstances().stream()
                .filter(defect -> defect.getMainBuggyLineNumber() == startingLineNumber)
                .findAny();
        // With no defect yet on this line a new one is saved. Otherwise the value is appended to
        // the list kept under contextKey, and defectMsg is added after a comma only if the message
        // lacks it. A line reported twice for one reason therefore keeps one message but every
        // offset.
        if (!defectInstanceOpt.isPresent()) {
            Context context = new Context();
            context.add(contextKey, contextVal);
            saveDefectInstance(startingLineNumber, columnNumber, defectMsg, context);
        } else {
            DefectInstance defectInstance = defectInstanceOpt.get();
            Context context = defectInstance.getContext();
            List<Object> vals = context.getContextMap().get(contextKey);
            if (vals == null) {
                vals = new ArrayList<>();
                vals.add(contextVal);
                context.getContextMap().put(contextKey, vals);
            } else {
                vals.add(contextVal);
            }
            String existMsg = defectInstance.getMessage();
            if (!existMsg.contains(defectMsg)) {
                defectInstance.setMessage(existMsg + "," + defectMsg);
            }
        }
    }

    /**
     * Examines the character just before the comment's first line. A space is accepted, a tab
     * records RM_TAB at its offset, and any other character records ADD_SPACE at its offset,
     * putting a space right before the comment. Nothing is recorded when only whitespace precedes
     * the comment.
     */
    private void hasSpaceBeforeComment(String lineCode, IASTComment comment) {
        String firstComment = comment.getRawSignature()
                .split("\n")[0];
        int pos = lineCode.indexOf(firstComment);
        // pos is 0 when the comment opens the line and -1 when its text is not found; neither case
        // is checked.
        if (pos > 0) {
            String left = lineCode.substring(0, pos);
            if (!left.matches("\\s*")) {
                char charBeforeComment = lineCode.charAt(pos - 1);
                if (charBeforeComment == ' ') {
                    return;
                } else if (charBeforeComment == '\t') {
                    String defectMsg = "Please use 1 blank space(' ') instead of TAB('\\t') between the right comment and the previous code.";
                    Context context = new Context();
                    context.add("tadIndex", pos - 1);
                    int lineNum = comment.getFileLocation().getStartingLineNumber();
                    saveSameLineDefectInOneInstance(lineNum, pos + 1, defectMsg,
                            FixType.RM_TAB.toString(), pos - 1);
                } else {
                    // Example: "a=1;//x" gives pos 4 with ';' at 3, so a space goes after offset 3
                    // and column 5 is reported.
                    String defectMsg = "Must have at least 1 space between the right comment and the previous code.";
                    Context context = new Context();
                    context.add("needAddSpaceIndex", pos - 1);
                    int lineNum = comment.getFileLocation().getStartingLineNumber();
                    saveSameLineDefectInOneInstance(lineNum, pos + 1, defectMsg,
                            FixType.ADD_SPACE.toString(), pos - 1);
                }
            }
        }
    }

    /**
     * True for every character except letters, digits, '@' and '['.
     */
    private boolean isSpecialCharacter(char ch) {
        if (Character.isLetterOrDigit(ch)) {
            return false;
        }
        if (ch == '@' || ch == '[') {
            return false;
        }
        return true;

    }

    private boolean isSpecialComment(String lineCode) {
        if (StringUtils.isBlank(lineCode)) {
            return false;
        }

        // Because spaces are removed, "// lint" counts the same as "//lint".
        String lineWithoutSpace = lineCode.replaceAll(" ", "").replaceAll("\t", "");

        if (lineWithoutSpace.length() >= 2 && lineWithoutSpace.charAt(0) == '*' && isSpecialCharacter(lineWithoutSpace.charAt(1))) {
            return true;
        }

        return lineWithoutSpace.startsWith("//lint")
                || lineWithoutSpace.startsWith("/*lint")
                || lineWithoutSpace.startsWith("/*+<LINT_SAVE_COMMENT>")
                || lineWithoutSpace.startsWith("/**********")
                || lineWithoutSpace.endsWith("**********/")
                || lineWithoutSpace.startsWith("/**<")
                || lineWithoutSpace.startsWith("///")
                || lineWithoutSpace.startsWith("///<")
                || lineWithoutSpace.startsWith("//!<")
                || lineWithoutSpace.startsWith("**")
                || lineWithoutSpace.startsWith("/**")
                ||
                // 过滤只由“*”组成的行
                lineComment.matcher(lineWithoutSpace).matches();
    }

    // returns whether the lineCode starts a marked security comment
    private boolean isKIASecComment(String lineCode) {
        if (StringUtils.isBlank(lineCode)) {
            return false;
        }
        // 忽略所有空格和中划线
        String line = lineCode.replaceAll(" ", "").replaceAll("-", "");
        return line.startsWith("/*CODEMARK") || line.startsWith("/*$$$!!Warning") || line.startsWith("/*!!Warning");
    }

    // returns whether the lineCode ends a marked security comment
    private boolean isSecCommentEnd(String lineCode) {
        if (StringUtils.isBlank(lineCode)) {
            return false;
        }
        String line = lineCode.trim();

        return line.endsWith("*/");
    }

    /**
     * Counts leading whitespace characters, one per tab or space; null or empty input gives 0.
     */
    private int getSpaceCnt(String value) {
        int cnt = 0;
        if (value == null || value.isEmpty()) {
            return cnt;
        }
        char[] arr = value.toCharArray();
        for (int i = 0; i < arr.length; i++) {
            if (Character.isWhitespace(arr[i])) {
                cnt++;
            } else {
                break;
            }
        }
        return cnt;
    }

    /**
     * Rewrites the defect's line from the stored file model. RM_TAB turns tabs into spaces first,
     * then ADD_SPACE inserts spaces. When both are present the line is written once with both
     * changes.
     */
    @Override
    public void generateFixCode(DefectInstance defectWarning) {

        int mainFixedLineNumber = defectWarning.getMainBuggyLineNumber();
        String lineContent = this.cxxFileModel.getFileLines().get(mainFixedLineNumber - 1);
        if (defectWarning.getContext().containsKey(FixType.RM_TAB.toString())) {
            // Only the first recorded tab offset is used.
            int tabIndex = (Integer) defectWarning.getContext().get(FixType.RM_TAB.toString()).get(0);
            // 取原始文本，保证多次缺陷不会进行多次替换导致替换失败
            String code = this.cxxFileModel.getFileLines().get(mainFixedLineNumber - 1);
            // 去除‘ ’，‘\t’，直到出现非空格
            int index = tabIndex;
            // Walks back from the tab over spaces and tabs to the last code character. A tab is
            // only recorded when non-blank code precedes it, so index does not drop below 0.
            while (index >= 0) {
                if (code.charAt(index) == ' ' || code.charAt(index) == '\t') {
                    index--;
                } else {
                    break;
                }
            }
            // 将缺陷index至tabIndex的‘\t’替换为‘ ’
            String fixedLineContent = code.substring(0, index)
                    + code.substring(index, tabIndex + 1).replaceAll("\t", " ")
                    + code.substring(tabIndex + 1);

            lineContent = fixedLineContent;
            // With spaces to add as well, the line is updated once, below.
            if (!defectWarning.getContext().containsKey(FixType.ADD_SPACE.toString())) {
                CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedLineContent);
            }
        }
        if (defectWarning.getContext().containsKey(FixType.ADD_SPACE.toString())) {
            List<?> contextVals = (List<?>) defectWarning.getContext().getContextMap().get(FixType.ADD_SPACE.toString());
            List<Integer> contextIntVals = (List<Integer>) contextVals;
            // Offsets are applied in ascending order, each shifted by the spaces already inserted,
            // so offsets 1 and 9 insert after 1 and then after 10. iter.set writes each shifted
            // value back into the defect's context list.
            Collections.sort(contextIntVals);
            String fixedLineContent = lineContent;
            ListIterator<Integer> iter = contextIntVals.listIterator();
            int preDiffVal = 0;
            while (iter.hasNext()) {
                int needAddSpaceIndex = iter.next();
                // 本次索引值=之前已插入的空格数+原索引值
                needAddSpaceIndex += preDiffVal;
                iter.set(needAddSpaceIndex);
                // A blank line gets no insertion and does not advance the shift.
                if (!fixedLineContent.trim().isEmpty()) {
                    fixedLineContent = fixedLineContent.substring(0, needAddSpaceIndex + 1) + " " + fixedLineContent.substring(needAddSpaceIndex + 1);
                    preDiffVal++;
                }
            }
            CxxCodeUtils.updateLine(defectWarning, mainFixedLineNumber, fixedLineContent);
        }

    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_COMMENT_ADDSPASE;
            info.description = "General Coding Standard3.4/C++4.4.2：There must be 1 space between the comment character and the comment content; " +
                    "the right comment and the previous code must have at least 1 space";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
