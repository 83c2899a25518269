/*
 * Finds commented-out C/C++ code and `#if 0` blocks, reports each as a defect, and builds fixes
 * that delete or rewrite the affected lines. detectDefectsForFileModel splits the file into
 * codeList and clears ifZeroLines, then merges the `#if 0` starts from getIfZeroComment with
 * comment lines found by parsing the file through CDT. A comment counts as code when it matches
 * normalCodeRegExpr, does not match nonCodeRegExpr and has no Chinese characters. generateFixCode
 * reads codeList and ifZeroLines from that detection pass, so it must run after detection on the
 * same file.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.commentedoutcode;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxCodeAnalyzer;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.codeparsing.cxx.PreprocessedFile;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.utils.FileUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.cdt.core.dom.ast.IASTComment;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommentedOutCodeFixer extends CxxGenericDefectFixer {

    private static final Logger logger = LoggerFactory.getLogger(CommentedOutCodeFixer.class);

    /**
     * Alternatives for assignments, operator chains after `=`, return statements, calls or
     * indexing ending in `;`, brace bodies, preprocessor and import lines, branch heads, else,
     * switch and case, and try or finally; one find anywhere in the comment is enough.
     */
    private static String normalCodePattern =
            "(" +
                    "(\\w+\\s*=[\\s*\\w+]+;)" +
                    "|" +
                    /* operators */
                    "((?<![!<>=])=\\s*\\w+(\\s*[^\\w=;\\s{}]{1,2}\\s*\\w+)+" +
                    "|" +
                    /* for return */
                    "^\\s*return\\b[^;]*" +
                    "|" +
                    /* method call */
                    "\\w+\\s*(\\((\\([^\\(\\)]*?\\)|[^\\(\\)])*?\\)|\\[.+?\\]))\\s*;\\s*(\\\\)?\\s*$" +
                    "|" +
                    /* braces */
                    "\\{[^{}]+\\}\\s*(,|[^\\n;]*;\\s*$)" +
                    "|" +
                    /* pre processing */
                    "^\\s*(#\\s*(if|else|elif|include|define)\\s+.|(import|package)\\s+[^\\s;]+;)" +
                    "|" +
                    /* branches */
                    "^\\s*(((\\}?\\s*else\\s+)?if|for|while|}?\\s*\\bcatch)\\s*\\([^{}]+\\)" +
                    "|" +
                    /* else */
                    "\\}?\\s*else\\s*(\\{.*?\\}?|.+?;)" +
                    "|" +
                    /* switch and case */
                    "switch\\s*(\\(.+\\))?\\s*\\{\\s*case\\b|case\\s+.+?:.+?;" +
                    "|" +
                    /* try finally */
                    "try\\s*\\{.*?\\}?|}?\\s*finally\\s*\\{.*?\\}?" +
                    "))";

    private static Pattern normalCodeRegExpr = Pattern.compile(normalCodePattern);

    /**
     * Prose markers: a line starting with Example:, @, an HTML entity or `*`; a short indented
     * label ending in a colon; four words in a row separated by whitespace, for example "set the
     * value here"; or the U+FFFD replacement character.
     */
    private static String nonCodePattern =
            "(" +
                    "^\\s*(Examples?\\s*:|@|&\\w+;.|\\*)" +
                    "|" +
                    "^\\s{1,4}\\w[\\s\\w]*:" +
                    "|" +
                    "\\w+(\\s+\\w+){3}" +
                    "|" +
                    "\\ufffd" +
                    ")";

    private static Pattern nonCodeRegExpr = Pattern.compile(nonCodePattern);

    /**
     * A CJK ideograph range plus full-width punctuation; one such character in a comment stops it
     * from being reported.
     */
    Pattern chineseRegExpr = Pattern.compile("[" +
            "\u4e00-\u9fa5" +
            "\\\uff01" +   // ！
            "\\\uff0c" +   // ，
            "\\\u3002" +   // 。
            "\\\uff08" +   // （
            "\\\uff09" +  // ）
            "\\\u300a" +    // 《
            "\\\u300b" +   // 》
            "\\\u201c" +   // “
            "\\\u201d" +   // ”
            "\\\uff1f" +   // ？
            "\\\uff1a" +   // ：
            "\\\uff1b" +   // ；
            "\\\u3010" +   // 【
            "\\\u3011" +    // 】
            "]");

    /**
     * Lines of the current file with 0-based indices, replaced on each detection call.
     */
    private String[] codeList;

    /**
     * ifZeroLines
     * key 开始注释 value 结束的地方
     */
    private Map<Integer, Integer> ifZeroLines = new HashMap<>();

    private static final String IF_ZERO_DESC = "Delete #if 0 code block.";


    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        // CRLF becomes LF, so codeList index i holds 1-based line i + 1.
        String originalCode = fileModel.getOriginalFileContent().replaceAll("\r\n", "\n");
        codeList = originalCode.split("\n");
        // The same fixer instance may process several files, so the block ends found for an
        // earlier file must be dropped.
        ifZeroLines.clear();
        Map<Integer, String> errorLines = checkCommentsLikeCode(fileModel);
        for (Map.Entry<Integer, String> errLine : errorLines.entrySet()) {
            DefectInstance instance = new DefectInstance();
            // Lines where an `#if 0` block starts and closes get the block-specific message; all
            // other lines get the general description.
            if (ifZeroLines.containsKey(errLine.getKey())) {
                instance.setMessage(IF_ZERO_DESC);
            } else {
                instance.setMessage(this.getFixerInfo().description);
            }
            instance.setDefectType(this.getFixerInfo().type.toString());
            instance.setMainBuggyFilePath(fileModel.filePath);
            instance.setMainBuggyLineNumber(errLine.getKey());
            // Only the first line of the stored text is used to locate the column.
            int column = fileModel.getColumnOfKeyWord(errLine.getKey(), errLine.getValue().split("\n")[0]);
            instance.setMainBuggyColumnNumber(column);
            // The stored text is what generateFixCode later compares against the buggy line.
            instance.getContext().add("commentContent",errLine.getValue());
            this.getCurrentFileDefectInstances().add(instance);
        }
        return getCurrentFileDefectInstances();
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        Integer mainBuggyLineNumber = defectWarning.getMainBuggyLineNumber();
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
        defectWarning.setMainFixedFilePath(defectWarning.getMainBuggyFilePath());
        defectWarning.setMainFixedLineNumber(mainBuggyLineNumber);
        String commentContent = (String) defectWarning.getContext().get("commentContent").get(0);
        // File lines are 0-based while defect line numbers are 1-based.
        String buggyLine = getCurrentFileModel().getFileLines().get(mainBuggyLineNumber - 1);
        defectWarning.setFixDesc("Delete unused code");
        if (ifZeroLines.containsKey(mainBuggyLineNumber)) {
            // The stored value is the 0-based index of the closing directive, so this reads the
            // #elif, #else or #endif line itself.
            String endifCode = codeList[ifZeroLines.get(mainBuggyLineNumber)];
            if(endifCode.trim().startsWith("#elif")) {
                CxxCodeUtils.updateRangeLine(defectWarning, mainBuggyLineNumber,
                        ifZeroLines.get(mainBuggyLineNumber) + 1, endifCode.replace("#elif", "#if"));
            } else if (endifCode.trim().startsWith("#else")) {
                // `#else` becomes `#if 1`, so the else branch stays active and its `#endif` still
                // has a matching opener.
                CxxCodeUtils.updateRangeLine(defectWarning, mainBuggyLineNumber,
                        ifZeroLines.get(mainBuggyLineNumber) + 1, endifCode.replace("#else", "#if 1"));
            } else {
                // A plain `#endif` closes the block, so lines from the `#if 0` through that
                // `#endif` are all deleted.
                CxxCodeUtils.deleteLines(defectWarning, mainBuggyLineNumber, ifZeroLines.get(mainBuggyLineNumber) + 1);
            }
        } else if (commentContent.trim().equals(buggyLine.trim())) {
            CxxCodeUtils.deleteLines(defectWarning, mainBuggyLineNumber, mainBuggyLineNumber);
        } else {
            CxxCodeUtils.updateLine(defectWarning, mainBuggyLineNumber, buggyLine.replace(commentContent.trim(), ""));
        }
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once on first call and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_CODE_IN_COMMENT;
            info.description = "Delete unused code segments. Do not comment them out.";
            fixerInfo = info;
        }
        return fixerInfo;
    }

    private Map<Integer, String> checkCommentsLikeCode(CxxFileModel fileModel) {
        Map<Integer, String> ifZeroComments = getIfZeroComment(fileModel);
        Map<Integer, String> errorLines = new HashMap<>(ifZeroComments);
        Map<Integer, String> commentCodeLines = getCommentCodeLines(fileModel);
        // Comment entries are written last, so on a shared line the comment text replaces the `#if
        // 0` text.
        errorLines.putAll(commentCodeLines);
        return errorLines;
    }

    private Map<Integer, String> getCommentCodeLines(CxxFileModel fileModel) {
        Map<Integer, String> errorLines = new HashMap<>();
        String filePath = fileModel.getFilePath();
        PreprocessedFile preprocessedFile = null;
        try {
            // Reads the file again from disk rather than using the model content; if reading
            // fails, no comment lines are reported for this file.
            preprocessedFile = readFileToPreFile(filePath);
        } catch (IOException e) {
            logger.error("creat preprocessedFile error .FilePath : " + filePath);
        }
        if (preprocessedFile == null) {
            return errorLines;
        }
        IASTTranslationUnit translationUnit = CxxCodeAnalyzer.createTranslationUnit(filePath,
                FilenameUtils.getExtension(filePath), preprocessedFile.getFileContent(),
                preprocessedFile.getHasExternC());
        IASTComment[] comments = translationUnit.getComments();
        // Lone CR is also treated as a line break, so comment line numbers from the parser index
        // this array.
        String code = fileModel.getFileContent().replaceAll("\r\n", "\n").replaceAll("\r", "\n");
        String[] codes = code.split("\n");
        for (IASTComment comment : comments) {
            Map<Integer,String> commentCodeLines = getCommentCodeLines(codes, comment);
            if (commentCodeLines != null) {
                errorLines.putAll(commentCodeLines);
            }
        }
        return errorLines;
    }

    private Map<Integer, String> getCommentCodeLines(String[] codes, IASTComment comment) {
        String commentStr = comment.getRawSignature();
            commentStr = commentStr.replace("//", "")
                    .replace("/*", "")
                    .replace("*/", "");
        commentStr = commentStr.replace("\r\n", "\n").replace("\r", "\n");

        if (matchesPattern(commentStr, normalCodeRegExpr) && !matchesPattern(commentStr, nonCodeRegExpr)) {
            if (!containsChinese(commentStr)) {
                return getCommentLines(codes, comment, commentStr);
            }
        }
        return null;
    }

    /**
     * Errors thrown during matching, such as a stack overflow from backtracking on a long comment,
     * count as no match.
     */
    private boolean matchesPattern(String commentStr, Pattern pattern) {
        try {
            Matcher codeMatcher = pattern.matcher(commentStr);
            return codeMatcher.find();
        } catch (Error e) {
            logger.info("error on matching regular pattern. Perhaps the comment is too long and thus is ignored");
            return false;
        }
    }

    private boolean containsChinese(String commentStr) {
        return matchesPattern(commentStr, chineseRegExpr);
    }

    /**
     * True when the comment does not open its line, as in `x = 1; // y = 2;`, because the line
     * then starts with `x`.
     */
    private boolean isExplanationComment(String lineCode, String comment) {
        return !lineCode.trim().startsWith(comment.trim());
    }

    private Map<Integer, String> getCommentLines(String[] codes, IASTComment comment, String commentStr) {
        Map<Integer, String> commentLines = new HashMap<>();
        int start = comment.getFileLocation().getStartingLineNumber();
        int end = comment.getFileLocation().getEndingLineNumber();
        // A single-line comment is reported only when it starts its line; comments that trail code
        // are kept.
        if (start == end) {
            if (!isExplanationComment(codes[start - 1], comment.getRawSignature())) {
                commentLines.put(start, comment.getRawSignature());
            }
        } else {
            String[] rawCodes = comment.getRawSignature().split("\n");
            for (int i = 0; i < rawCodes.length; i++) {
                String rawCode = rawCodes[i];
                commentLines.put(i + start, rawCode);
            }
        }
        return commentLines;
    }

    /**
     * Scans codeList for `#if 0` and tracks nesting: any nested line starting with `#if` (covering
     * `#ifdef` and `#ifndef`) raises countOfIf, and an `#endif` closes the block only when both
     * counts are equal. For example, with `#if 0`, then `#ifdef A`, `#endif`, `#endif`, the first
     * `#endif` raises countOfEndIf to 1 and the second closes the block.
     */
    private Map<Integer, String> getIfZeroComment(CxxFileModel fileModel) {
        Map<Integer, String> ifZeroComment = new HashMap<>();
        Boolean isInIf0Block = false;
        int countOfIf = 0;
        int countOfEndIf = 0;
        int startLine = 0;
        for (int i = 0; i < codeList.length; i++) {
            String code = codeList[i].trim();
            if (code.isEmpty()) {
                continue;
            }
            if (!isInIf0Block && code.startsWith("#if 0")) {
                isInIf0Block = true;
                // The start line is reported here even if it is never closed; it then stays out of
                // ifZeroLines and gets the general message.
                ifZeroComment.put(i + 1, codeList[i]);
                startLine = i + 1;
            } else if (isInIf0Block) {
                if (code.startsWith("#if")) {
                    countOfIf++;
                } else if (code.startsWith("#endif")) {
                    if (countOfIf == countOfEndIf) {
                        isInIf0Block = false;
                        // The key is 1-based but the stored value is the 0-based index of the
                        // closing line.
                        ifZeroLines.put(startLine, i);
                    } else {
                        countOfEndIf++;
                    }
                } else if (code.startsWith("#elif") || code.startsWith("#else")) {
                    // An #elif or #else at depth zero ends the block; a nested one is ignored.
                    if (countOfIf == countOfEndIf) {
                        isInIf0Block = false;
                        ifZeroLines.put(startLine, i);
                    }
                }
            }
        }
        return ifZeroComment;
    }

    public static PreprocessedFile readFileToPreFile(String filePath) throws IOException {
        boolean hasExternC = false;
        // A blank path yields empty content with no extern "C" flag, not an exception.
        if (StringUtils.isBlank(filePath)) {
            logger.warn("File path to be read is null");
            return new PreprocessedFile(hasExternC, "");
        }
        // The charset is detected per file before decoding the raw bytes.
        Charset charset = FileUtils.detectCharset(filePath);
        StringBuilder fileData = new StringBuilder(1000);
        byte[] bytes = Files.readAllBytes(Paths.get(filePath));
        String con = new String(bytes, charset);
        con = con.replace("\r", "");
        String[] list = con.split("\n");
        for (String lineContent : list) {
            // A byte-order mark is removed from any line that starts with one.
            if (lineContent.startsWith("\ufeff")) {
                lineContent = lineContent.replace("\ufeff", "");
            }
            String lineContentTrim = lineContent.trim();
            // Either the `extern "C"` or the `extern "c"` spelling sets the flag, and it stays set
            // for the rest of the file.
            if ((!hasExternC && lineContentTrim.startsWith("extern \"C\""))
                    || lineContent.trim().startsWith("extern \"c\"")) {
                hasExternC = true;
            }
            // Each line is rejoined with LF, so the text passed to the parser has no CR
            // characters.
            fileData.append(lineContent + "\n");
        }
        return new PreprocessedFile(hasExternC, fileData.toString());
    }
}
