/*
 * Reports comments whose indentation does not match the code line they precede, and block comments
 * whose continuation lines lack an aligned '*', then rewrites each reported line. Detection first
 * collects every switch statement and then walks the parsed comment list. A comment standing alone
 * on its line is compared with the following line if that line is code. Block comments also have
 * every line after the first checked for the star. Each defect stores the expected indent under
 * "indent", and star defects carry one of two fixed messages, which generateFixCode uses to choose
 * how it rebuilds the line.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SwitchStatement;

/**
 * 注释缩进
 *
 * 1、单行注释与注释对象(被注释说明的变量、语句或程序段)使用相同的缩进
 * 2、多行注释时，注释内部要对齐，第二行起每行注释前面加一个“ * ”
 */
public class CommentIndentationFixer extends JavaGenericDefectFixer {

    /**
     * generateFixCode compares messages by equality, so this text also selects the "Add *"
     * rewrite.
     */
    private static final String START_STAR = "Each line in block comment must start with '*'";

    private static final String COMMENT_ALIGN = "Each line in block comment must be aligned";

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass cu) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = cu.getCompilationUnit();
        List<SwitchStatement> switchStatements = new ArrayList<>();
        // Visiting continues into children, so nested switches are collected too; checkComment
        // later tests each comment's line against their line ranges.
        compilationUnit.accept(new ASTVisitor() {

            @Override
            public boolean visit(SwitchStatement node) {
                switchStatements.add(node);
                return super.visit(node);
            }
        });
        checkComment(compilationUnit, cu, switchStatements);
        return getCurrentFileDefectInstances();
    }

    @SuppressWarnings("unchecked")
    private void checkComment(CompilationUnit compilationUnit, JavaClass javaClass,
        List<SwitchStatement> switchStatements) {
        // The list holds line, block and Javadoc comments. It is returned raw, hence the unchecked
        // suppression.
        List<Comment> comments = compilationUnit.getCommentList();
        for (Comment comment : comments) {
            if (JavaCodeUtils.getRawSignature(javaClass, comment).contains("CODEMARK:")) {
                continue;
            }
            int lineNumber = compilationUnit.getLineNumber(comment.getStartPosition());
            // JDT columns are zero-based, so substring(0, columnNumber) keeps exactly the text
            // before the comment on its first line.
            int columnNumber = compilationUnit.getColumnNumber(comment.getStartPosition());
            String line = getCurrentFileLines().get(lineNumber - 1).substring(0, columnNumber);
            String commentIndent = StringUtil.getIndent(line);
            // Non-blank text before the comment means it trails code on the same line, and such
            // comments are not checked.
            if (!line.trim().isEmpty()) {
                continue;
            }
            Optional<String> nextCodeLine;
            if (comment.isLineComment()) {
                // 检查注释缩进是否和代码缩进一致
                nextCodeLine = getNextCodeLine(lineNumber);
            } else {
                // 检查星号注释代码缩进是否和代码缩进一致
                int endLineNumber = compilationUnit.getLineNumber(comment.getStartPosition() + comment.getLength());
                // checkStarIndentation gets the block's first and last lines and scans from the
                // second line through the last.
                nextCodeLine = getNextCodeLine(endLineNumber);
                checkStarIndentation(lineNumber, endLineNumber, commentIndent);
            }
            // Nothing is compared when the comment is followed by a blank line, another comment or
            // the end of the file.
            if (!nextCodeLine.isPresent()) {
                continue;
            }
            List<String> codeIndents = new ArrayList<>();
            String codeIndent = StringUtil.getIndent(nextCodeLine.get());
            // Example: a comment indented four spaces above "    }" is expected at eight spaces
            // and is reported.
            if (nextCodeLine.get().trim().startsWith("}")) {
                // 下一行是右括号时，注释应比右括号多缩进一层
                codeIndent = "    " + codeIndent;
            }
            codeIndents.add(codeIndent);
            // switch 中允许再多缩进4个空格
            boolean inSwitch = switchStatements.stream().anyMatch(statement -> {
                // Only comments strictly between the switch's first and last lines count. Example:
                // twelve spaces above an eight-space "case B:" passes through the extra candidate.
                int from = compilationUnit.getLineNumber(statement.getStartPosition());
                int to = compilationUnit.getLineNumber(statement.getStartPosition() + statement.getLength());
                return (from < lineNumber && lineNumber < to);
            });
            if (inSwitch) {
                codeIndents.add("    " + codeIndent);
            }
            if (codeIndents.stream().noneMatch(indent -> indent.equals(commentIndent))) {
                // The stored indent is the first candidate, never the switch variant. No message
                // is set, so generateFixCode takes its plain branch, and columnNumber + 1 makes
                // the column one-based.
                DefectInstance defectInstance = createADummyDefectInstance(lineNumber, lineNumber, columnNumber + 1);
                defectInstance.getContext().add("indent", codeIndent);
                saveDefectInstance(defectInstance);
            }
        }
    }

    /**
     * The zero-based get(lineNumber) is the line after the one-based lineNumber. The result is
     * empty when that line is blank or is itself a comment, or when lineNumber is the file's
     * last line.
     */
    private Optional<String> getNextCodeLine(int lineNumber) {
        List<String> fileLines = getCurrentFileLines();
        if ((lineNumber >= fileLines.size()) || (lineNumber < 0)) {
            return Optional.empty();
        }
        String nextLine = fileLines.get(lineNumber);
        String trimNextLine = nextLine.trim();
        if (trimNextLine.isEmpty()) {
            // 空行
            return Optional.empty();
        }
        if (trimNextLine.startsWith("//") || trimNextLine.startsWith("/*")) {
            // 注释
            return Optional.empty();
        }
        return Optional.of(nextLine);
    }

    /**
     * i is zero-based, so one-based lines startLineNumber + 1 through endLineNumber are visited.
     * An empty line leaves c at its initial 'a' and a blank line leaves it at whitespace, so both
     * are reported as missing the star. Otherwise the text before the star must equal the opening
     * indent plus one space, e.g. "     *" for a four-space indent.
     */
    private void checkStarIndentation(int startLineNumber, int endLineNumber, String indent) {
        for (int i = startLineNumber; i < endLineNumber; i++) {
            int j = 0;
            String line = getCurrentFileLines().get(i);
            char c = 'a';
            for (; j < line.length(); j++) {
                c = line.charAt(j);
                if ((c == ' ') || (c == '\t')) {
                    continue;
                }
                break;
            }
            int lineNum = i + 1;
            // One-based column of the first non-blank character; a blank line trims to "", found
            // at index 0, which gives column 1.
            int column = line.indexOf(line.trim()) + 1;
            if (c != '*') {
                DefectInstance defectInstance = createADummyDefectInstance(lineNum, lineNum, column);
                defectInstance.setMessage(START_STAR);
                defectInstance.getContext().add("indent", indent);
                saveDefectInstance(defectInstance);
            } else if (!line.substring(0, j).equals(indent + " ")) {
                DefectInstance defectInstance = createADummyDefectInstance(lineNum, lineNum, column);
                defectInstance.setMessage(COMMENT_ALIGN);
                defectInstance.getContext().add("indent", indent);
                saveDefectInstance(defectInstance);
            }
        }
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Rebuilds the line from its stripped text: a missing star gets indent + " * ", a
        // misaligned star gets indent + " ", and anything else gets the indent alone. Example:
        // indent "    " and "  *foo" under COMMENT_ALIGN give "     *foo".
        int lineNum = defectInstance.getMainBuggyLineNumber();
        String line = getCurrentFileLines().get(lineNum - 1);
        String indent = (String) defectInstance.getContext().get("indent").get(0);
        String message = defectInstance.getMessage();
        String fixCode;
        if (message.equals(START_STAR)) {
            fixCode = indent + " * " + JavaCodeUtils.trimLeadingWhitespace(line);
            defectInstance.setFixDesc("Add *");
        } else if (message.equals(COMMENT_ALIGN)) {
            fixCode = indent + " " + JavaCodeUtils.trimLeadingWhitespace(line);
            defectInstance.setFixDesc("Align");
        } else {
            fixCode = indent + JavaCodeUtils.trimLeadingWhitespace(line);
            defectInstance.setFixDesc("Align");
        }
        JavaCodeUtils.updateLine(defectInstance, lineNum, fixCode);
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and then reused from the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.COMMENT_INDENTATION;
            fixerInfo.description = DefectFixerType4Java.COMMENT_INDENTATION.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return this.fixerInfo;
    }
}
