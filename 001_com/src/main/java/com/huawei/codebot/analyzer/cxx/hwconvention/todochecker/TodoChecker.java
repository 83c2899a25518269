package com.huawei.codebot.analyzer.cxx.hwconvention.todochecker;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.db.model.Context;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTFileLocation;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TodoChecker extends CxxGenericDefectFixer {

    /* configurable options: IgnoreCase (bool), ToDefSelf (String) */
    private static final Logger logger = LoggerFactory.getLogger(TodoChecker.class);

    private CxxFileModel cxxFileModel;
    /**
     * Static, so the pattern compiled by the latest check call is shared by every instance of this
     * checker.
     */
    private static Pattern TodoPattern;

    /**
     * 检查代码中是否有指定的字样, 如果有则需要删除这个注释
     * 
     * @param fileModel
     */
    private void check(CxxFileModel fileModel) {
        cxxFileModel = fileModel;
        String toDefSelfStr =
            CXXRuleOptions.getLocalOrGlobalOption(DefectFixerType4C.C_RULE_ID_NO_USE_TODO.name(), "ToDefSelf",
                "TODO|FIXME|TBD");
        boolean ignoreCase =
            CXXRuleOptions.getLocalOrGlobalOptionAsBoolean(DefectFixerType4C.C_RULE_ID_NO_USE_TODO.name(), "IgnoreCase",
                false);
        int patternFlag = (ignoreCase) ? (Pattern.DOTALL | Pattern.CASE_INSENSITIVE) : Pattern.DOTALL;
        // Only a non-default option value is escaped; the default alternation is compiled
        // unchanged in the else branch.
        if (!toDefSelfStr.equals("TODO|FIXME|TBD")) {
            // escape special regex elements of input string
            toDefSelfStr = CxxCodeUtils.escapeSingleChar(new char[] {'.', '*'}, toDefSelfStr);
            // Group 1 is the text before the word, group 2 is the word and group 3 is the rest.
            // Because group 1 is reluctant, the first whole-word occurrence in the comment is the one captured.
            TodoPattern = Pattern.compile("(?://|/\\*)(.*?)(?<![_a-zA-Z0-9])(" + toDefSelfStr + ")(?![_a-zA-Z0-9])(.*)", patternFlag);
        } else {
            TodoPattern = Pattern.compile("(?://|/\\*)(.*?)(?<![_a-zA-Z0-9])(TODO|FIXME|TBD)(?![_a-zA-Z0-9])(.*)", patternFlag);
            logger.debug("Please add -DToDefSelf={String}, the default setting is (TODO|FIXME|TBD)");
        }
        String[] codeList = fileModel.getFileContent().split("\n");
        analyzeCompounds(codeList, fileModel.getAstTranlationUnit());
    }

    private void analyzeCompounds(String[] codeList, IASTTranslationUnit node) {
        IASTComment[] comments = node.getComments();
        for (int commentIndex = 0; commentIndex < comments.length; commentIndex++) {
            // find stops at the first match, so a comment yields at most one defect even if it
            // holds several marker words.
            Matcher matcher = TodoPattern.matcher(comments[commentIndex].toString());

            if (matcher.find()) {
                String before = matcher.group(1);
                String matchedContent = matcher.group(2);
                String after = matcher.group(3);
                if (!(before.matches("[\\s\\S]*[_a-zA-Z0-9]$") || after.matches("^[_a-zA-Z0-9][\\s\\S]*"))) {
                    String defectMsg = getFixerInfo().getDescription() + " '" + matchedContent + "' is matched";
                    Context context = new Context();
                    // generateFixCode reads this node back under the same key to locate and remove
                    // the comment.
                    context.add("commentNode", comments[commentIndex]);
                    int line = comments[commentIndex].getFileLocation().getStartingLineNumber();
                    String commentString = comments[commentIndex].toString();
                    String allMatchedContent = matcher.group(1) + matcher.group(2) + matcher.group(3);
                    int column =
                        cxxFileModel.getColumnNumber(comments[commentIndex].getFileLocation())
                            + commentString.indexOf(allMatchedContent) + 1;
                    saveDefectInstance(line, column, defectMsg, context);
                }
            }
        }
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        check(fileModel);
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // 删除带关键字behaviour的那一行或者这一部分
        // 根据定义中的context上下文信息来找到行或者列
        int lineNumber = defectInstance.getMainBuggyLineNumber();
        // The context returns a list for the key, and its first element is the comment node stored
        // by analyzeCompounds.
        Object commentObj = defectInstance.getContext().get("commentNode").get(0);
        if (commentObj instanceof IASTComment) {
            IASTComment comment = (IASTComment) commentObj;
            IASTFileLocation fileLocation = comment.getFileLocation();
            defectInstance.setFixDesc("Delete comment");
            // Only single-line comments are edited; a block comment spanning several lines is
            // marked NONEFIX below.
            if (fileLocation.getStartingLineNumber() == fileLocation.getEndingLineNumber()) {
                List<String> codelines = this.cxxFileModel.getFileLines(); // file's lines
                // lineNumber is the comment's starting line saved at detection, converted here to
                // a 0-based list index.
                String code = codelines.get(lineNumber - 1);
                String commentText = comment.toString();
                if (code.trim().equals(commentText.trim())) {
                    // "TODO|FIXME|TBD" the todo is the first characters of line
                    // delete todo line
                    CxxCodeUtils.deleteLines(defectInstance, lineNumber, lineNumber);
                } else {
                    // Otherwise only the comment is removed, and the code around it is kept.
                    String afterFixCode = code.replace(commentText, "");
                    CxxCodeUtils.updateLine(defectInstance, lineNumber, afterFixCode);
                }
                defectInstance.setFixed(true);
                defectInstance.setStatus(FixStatus.RECOMMAND.toString());
            } else {
                // not a one line comment
                defectInstance.setFixed(false);
                defectInstance.setStatus(FixStatus.NONEFIX.toString());
            }
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; its description also opens every
        // defect message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_NO_USE_TODO;
            info.description = "No TODO, TBD, or FIXME comment is allowed in code delivered to a customer.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

}
