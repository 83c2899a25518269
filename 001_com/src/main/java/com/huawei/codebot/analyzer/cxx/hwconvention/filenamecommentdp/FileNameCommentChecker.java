/*
 * Checks that every file-name tag in the block comments heading a C/C++ file names the file
 * itself. detectDefectsForFileModel takes the first element returned by
 * FileUtils.getFileNameAndDirectory as the expected name and hands the translation unit to check.
 * check picks the block comments that start no later than the first code line. dealComment scans
 * each of those comments line by line, and getcommentAfterFile cuts out the text that follows a
 * standalone "file" keyword. A defect is saved on that line when the text holds a word character
 * but does not hold the expected name as a separate token.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.filenamecommentdp;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.hwconvention.fileheadcomment.CxxFileHeadCommentUtil;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.FileUtils;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class FileNameCommentChecker extends CxxGenericDefectFixer {
    /**
     * comment must contain this keyword
     */
    private static final String KEY_WORD = "file";

    /**
     * detect module entry
     */
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        String fileName = FileUtils.getFileNameAndDirectory(fileModel.getFilePath())[0];
        check(fileModel.getAstTranlationUnit(), fileName);
        return getCurrentFileDefectInstances();
    }

    private void check(IASTTranslationUnit tu, String fileName) {
        IASTComment[] comments = tu.getComments();
        if (comments == null || comments.length == 0) {
            return;
        }

        int lineOfFirstCode = CxxFileHeadCommentUtil.findFirstCodeLine(tu);

        for (IASTComment comment : comments) {
            int startLineOfComment = comment.getFileLocation().getStartingLineNumber();
            // The loop stops at the first comment that starts after the first code line, so later
            // comments are never examined; when findFirstCodeLine gives zero or less, no comment
            // is cut off this way.
            if (startLineOfComment > lineOfFirstCode && lineOfFirstCode > 0) {
                // a comment is not a file header comment if it is after the first code
                break;
            }
            // a comment is not a file header comment if it is not a block comment
            if (comment.isBlockComment()) {
                dealComment(comment, fileName);
            }
        }
    }

    private void dealComment(IASTComment comment, String fileName) {
        List<String> codeList = StringUtil.getLines(comment.getRawSignature());
        for (int i = 0; i < codeList.size(); i++) {
            String line = codeList.get(i);
            String commentAfterFile = getcommentAfterFile(line);
            if(containWord(commentAfterFile)){
                if(!containRealFileName(commentAfterFile, fileName)){
                    int startLineOfComment = comment.getFileLocation().getStartingLineNumber();
                    saveDefectInstance(startLineOfComment+i, getFixerInfo().description);
                }
            }
        }
    }

    private boolean containWord(String commentAfterFile){
        if(StringUtils.isBlank(commentAfterFile)){
            return false;
        }
        // A tag followed only by spaces or punctuation, such as "@file :", is not reported; at
        // least one ASCII letter, digit or underscore must follow the keyword.
        return commentAfterFile.matches(".*[0-9a-zA-Z_].*");
    }

    private boolean containRealFileName(String commentFileName, String realFileName){
        return commentFileName.matches(".*[^0-9a-zA-Z_]+" + Pattern.quote(realFileName) + "$")
                || commentFileName.matches(".*[^0-9a-zA-Z]+" + Pattern.quote(realFileName) + "[^0-9a-zA-Z_]+.*");
    }

    private String getcommentAfterFile(String line){
        if(StringUtils.isBlank(line)){
            return "";
        }

        // comment must contain this keyword
        if(!StringUtils.containsIgnoreCase(line, KEY_WORD)){
            return "";
        }

        // Only the first occurrence of the keyword, in any case, is examined, so in " * profile
        // file a.cpp" the match inside "profile" makes the whole line be skipped.
        int keyWordIndex = StringUtils.indexOfIgnoreCase(line, KEY_WORD);
        // With the keyword at the very end of the line nothing is left to compare, and this return
        // also keeps the charAt below within range.
        if (keyWordIndex == line.length() - KEY_WORD.length()) {
            return "";
        }

        // 排除包含 file 的单词，如profile
        char suffix = line.charAt(keyWordIndex + KEY_WORD.length());
        if (Character.isLetterOrDigit(suffix) || suffix == '_') {
            return "";
        }

        // single word may be 12(file)__
        if (keyWordIndex > 0 && line.substring(0, keyWordIndex).matches(".*[0-9a-zA-Z_].*")) {
            // keyword is not single word
            return "";
        }

        // E.g. " * @file foo.cpp" passes both neighbour checks, since " * @" holds no word
        // character, and yields " foo.cpp".
        return line.substring(keyWordIndex + KEY_WORD.length());
    }

    /**
     * the detailed information about the detection rule
     */
    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field; its description is used as the
        // defect message.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_FILE_NAME_COMMENT_DP;
            info.description = "File name comment in file header comments must be same as real file name.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
