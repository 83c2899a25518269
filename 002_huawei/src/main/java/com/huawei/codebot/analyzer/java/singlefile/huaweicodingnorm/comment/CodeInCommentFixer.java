/*
 * Flags non-Javadoc comments whose text looks like commented-out Java code and proposes deleting
 * that code. Each comment's raw text is split on the file's line break, and a comment whose first
 * line JavaCommentUtil.isKIASecComment accepts is skipped entirely. Each line is normalised by
 * clean and judged by hasDefect, where isNotCode's exclusions take priority over isCode's code
 * shapes. A one-line comment is cut out of its line, keeping any surrounding code, while each
 * offending line of a multi-line comment becomes its own whole-line deletion.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;

public class CodeInCommentFixer extends JavaGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel)
            throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        compilationUnit.getCommentList().stream()
                .filter(obj -> !(obj instanceof Javadoc))
                .forEach(obj -> {
                    ASTNode cmt = (ASTNode) obj;
                    String raw = JavaCodeUtils.getRawSignature(fileModel, cmt);
                    String[] comments = raw.split(getLineBreak());
                    if (JavaCommentUtil.isKIASecComment(comments[0])) {
                        return;
                    }
                    // Only a one-line comment can share its line with code, so only here is the
                    // line rebuilt rather than deleted. For example, `x = 1; // y = 2;` becomes `x
                    // = 1;` once the comment node is replaced by an empty string and trailing
                    // whitespace is trimmed.
                    if (comments.length == 1) {
                        if (hasDefect(clean(comments[0]))) {
                            String content = JavaCodeUtils.linesContent(fileModel, cmt);
                            String fixCode = JavaCodeUtils.replaceNode(fileModel, content, cmt, "");
                            fixCode = JavaCodeUtils.trimTrailingWhitespace(fixCode);
                            int bugLineNum = compilationUnit.getLineNumber(cmt.getStartPosition());
                            // JDT columns are zero-based, hence the +1 for the reported column.
                            int bugColumnNum = compilationUnit.getColumnNumber(cmt.getStartPosition()) + 1;
                            DefectInstance defect = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                            // Only whitespace left means the comment stood alone on its line, so
                            // the whole line is deleted instead of being left blank.
                            if (fixCode.trim().isEmpty()) {
                                JavaCodeUtils.deleteLines(defect, bugLineNum, bugLineNum);
                            } else {
                                JavaCodeUtils.updateLine(defect, bugLineNum, fixCode);
                            }
                            defect.setFixDesc("Remove");
                            saveDefectInstance(defect);
                        }
                    } else {
                        for (int i = 0; i < comments.length; ++i) {
                            String comment = clean(comments[i]);
                            if (hasDefect(comment)) {
                                // Line i of the comment is taken to sit i lines after the
                                // comment's start line, so only the flagged lines are deleted and
                                // prose lines of the same comment stay.
                                int bugLineNum = compilationUnit.getLineNumber(cmt.getStartPosition()) + i;
                                DefectInstance defect = createADummyDefectInstance(bugLineNum, bugLineNum);
                                JavaCodeUtils.deleteLines(defect, bugLineNum, bugLineNum);
                                defect.setFixDesc("Remove");
                                saveDefectInstance(defect);
                            }
                        }
                    }
                });
        return this.getCurrentFileDefectInstances();
    }

    /**
     * isNotCode runs first, so any of its exclusions overrides a code shape matched by isCode;
     * text that matches neither counts as prose.
     */
    private boolean hasDefect(String comment) {
        if (isNotCode(comment)) {
            return false;
        }
        if (isCode(comment)) {
            return true;
        }
        return false;
    }

    private String clean(String comment) {
        String cleanComment = comment;
        while (cleanComment.startsWith("//")) {
            cleanComment = cleanComment.substring(2).trim();
        }

        // 只保留后续 // 之前的内容
        cleanComment = cleanComment.split("//")[0];

        if (cleanComment.startsWith("/*")) {
            cleanComment = cleanComment.substring(2).trim();
        }
        if (cleanComment.endsWith("*/")) {
            cleanComment = cleanComment.substring(0, cleanComment.length() - 2).trim();
        }
        cleanComment = cleanComment.trim();
        cleanComment = JavaCodeUtils.trimLeadingCharacter(cleanComment, '*');
        cleanComment = JavaCodeUtils.trimTrailingCharacter(cleanComment, '*');
        cleanComment = cleanComment.replace("!", "").trim();
        return cleanComment;
    }

    /**
     * Checks run in order: empty text; a colon outside case, default and for-each headers; text
     * after a semicolon that does not end in one, outside a three-part for header; a token of 32
     * or more word, '+', '=' or '#' characters. A lone } returns false early, because the
     * no-letter rule below would otherwise call it prose.
     */
    private boolean isNotCode(String content) {
        if (content.isEmpty()) {
            return true;
        } else if (content.contains(":") && !content.matches("((case +\\S+ *)|(default *)):.*")
                && !content.matches("for *\\(.*:.*\\) *\\{?")) {
            return true;
        } else if (content.matches(".*;.*[^;]") && !content.matches("for *\\(.*;.*;.*\\) *\\{?")) {
            return true;
        } else if (content.matches("[\\w+=#]+") && content.length() >= 32) {
            return true;
        } else if (content.matches("}")) {
            return false;
        } else if (content.matches(".*[^\\x00-\\xff].*") // contains non-ASCII characters
                || content.matches("[^a-zA-Z]*") // no letter
                || content.matches("[^\"]*[\\w]-[\\w][^\"]*") // without quote, split with '-'
                || content.matches("[\\w]+\\?*") // single word
                || content.matches("@[a-z].*") // lowercase after '@'
                || content.matches("[\"<{\\-/0-9].*") // starts with " < { - / or a digit
                || content.matches(".*\\.") // end with .
                || content.matches(".*= *\\[.*") // attributes
                || content.matches("language\\s*=\\s*.*") // attributes
                || content.matches(".*\\([\\w]+( [\\w]+){2,}\\).*") // eg. (TODO amended by TODO)
                || content.matches(".*=\\s*[0-9]+[\\sa-zA-Z]+.*")) { // number followed by words after =
            return true;
        }
        return false;
    }

    private boolean isCode(String content) {
        return (!content.matches(".*[\\w] +[\\w#].*")
                || content.matches(".*new +[\\w]+(<.*>)?[(\\[].*[)\\]].*")
                || content.matches(".*catch *\\([\\w]+ +[\\w]+\\).*")
                || content.matches(".*[\\w] +instanceof +[a-zA-Z].*")
                || content.matches("[^@]*throws +[a-zA-Z]*Exception.*")
                || content.matches("(import|package) +[\\w][.\\w]*\\*?;")
                || content.matches("(public|protected|private|static|public static"
                + "|protected static|private static){1}\\s+"
                + "(\\w+)(<.*>)? +\\w+;?")
                || content.matches("[\\w]+(\\[[0-9]+])? *= *[^=\\s]*") // 数组的简单赋值语句
                || content.matches("(public|protected|private +)?(static +)?(final +)?[\\w]+(<.*>)?(\\[])* *[\\w]+ *=.*") // 成员变量赋值语句
                || content.matches("(final +)?(byte|short|int|long|float|double|char|boolean|([A-Z]+[\\w]+))(<.*>)?(\\[])* *[\\w]+;") // 变量声明语句
                || content.matches("return .*;") // return语句
                || content.matches("for *\\(.*;.*;.*\\) *\\{?") // for语句
                || content.matches(".*\\{")) // ends with {
                && content.matches(".*(;|}|\\.|\\{|\\)|\\+|-|\\|\\||&&|,|=)$");
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Created on first use and kept in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.CODE_IN_COMMENT;
            fixerInfo.description = DefectFixerType4Java.CODE_IN_COMMENT.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
