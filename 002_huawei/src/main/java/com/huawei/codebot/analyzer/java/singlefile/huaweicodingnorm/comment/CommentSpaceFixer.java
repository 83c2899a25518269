/*
 * Checks spacing around comments and attaches a whole-line replacement to each defect as soon as
 * the defect is found. checkSpace first walks every comment in the unit and flags a missing space
 * between code and the comment symbol, between an opening or closing symbol and the text, and
 * after the leading * of inner Javadoc lines. An AST visitor then records the comment block of
 * each field and method declaration in targetMap. checkLineSeparators flags a block whose first
 * line matches JavaCommentUtil.PATTERN_COMMENT_BEGIN and whose previous line is non-empty, does
 * not end with { and does not start with //. generateFixCode only marks defects as auto-fixed.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.comment;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.analyzer.java.utils.JavaCommentUtil;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BlockComment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.Comment;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclaration;

public class CommentSpaceFixer extends JavaGenericDefectFixer {

    /**
     * 内部缺少空格
     */
    private static final String INNER_SPACE = "Missing space between comment symbol and comment content";

    /**
     * 左侧空格
     */
    private static final String LEFT_SPACE = "Missing space between code and comment";

    /**
     * 空行
     */
    private static final String EMPTY_LINE = "Missing empty line between code and comment";

    /**
     * Used with find(): LEFT_NO_BLANK matches text that starts with a non-whitespace character and
     * RIGHT_NO_BLANK text that ends with one, so empty text matches neither and is not reported.
     */
    private static final Pattern LEFT_NO_BLANK = Pattern.compile("^\\S+.*");

    private static final Pattern RIGHT_NO_BLANK = Pattern.compile(".*\\S+$");

    /**
     * Maps the first line number of a comment block to that block's lines and the name of the
     * declaration it precedes; putMap fills it during the visit and the separator loop reads it
     * afterwards.
     */
    private final Map<Integer, Map<List<String>, String>> targetMap = new HashMap<>();


    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel)
            throws CodeBotRuntimeException {
        final CompilationUnit compilationUnit = fileModel.getCompilationUnit();

        checkSpace(compilationUnit);
        compilationUnit.accept(new ASTVisitor() {
            @Override
            @SuppressWarnings("unchecked")
            public boolean visit(FieldDeclaration node) {
                // Only the first fragment's name is recorded, so `int a, b;` is stored under a.
                checkComment(node, ((VariableDeclaration) node.fragments().get(0)).getName().getIdentifier());
                return super.visit(node);
            }

            @Override
            public boolean visit(MethodDeclaration node) {
                checkComment(node, node.getName().getIdentifier());
                return super.visit(node);
            }

            private void checkComment(BodyDeclaration node, String identifier) {
                List<String> fileLines = getCurrentFileLines();
                Integer startLineNum = compilationUnit.getLineNumber(node.getStartPosition());
                String firstLine = fileLines.get(startLineNum - 1).trim();
                if (firstLine.startsWith("/**")) {
                    int endLineNum = compilationUnit
                            .getLineNumber(node.getStartPosition() + node.getLength() - 1);
                    List<String> stringList = JavaCommentUtil
                            .getJavaDocList(fileLines, startLineNum, endLineNum);
                    putMap(startLineNum, stringList, identifier);
                } else {
                    List<String> strings = JavaCommentUtil.getCommentList(fileLines, startLineNum);
                    if (!strings.isEmpty()) {
                        putMap(startLineNum - strings.size(), strings, identifier);
                    }
                }
            }
        });

        // Separator checks run only after the whole unit is visited; equal comment lists under one
        // line key are stored once, so such a block is checked once.
        for (Map.Entry<Integer, Map<List<String>, String>> entry : targetMap.entrySet()) {
            Integer lineNum = entry.getKey();
            Map<List<String>, String> value = entry.getValue();
            for (List<String> commentLines : value.keySet()) {
                checkLineSeparators(commentLines, lineNum, fileModel.getLineBreak());
            }
        }

        return this.getCurrentFileDefectInstances();
    }

    /**
     * The inner map is created for a line's first comment block; an equal list stored later under
     * the same line replaces the recorded identifier.
     */
    private void putMap(Integer lineNum, List<String> comments, String identifier) {
        if (targetMap.containsKey(lineNum)) {
            Map<List<String>, String> value = targetMap.get(lineNum);
            value.put(comments, identifier);
        } else {
            Map<List<String>, String> value = new HashMap<>();
            value.put(comments, identifier);
            targetMap.put(lineNum, value);
        }
    }

    private void checkSpace(CompilationUnit compilationUnit) {
        compilationUnit.getCommentList().forEach(dom -> {
            Comment comment = (Comment) dom;
            // JDT lines are 1-based and columns 0-based. The end position is the comment's last
            // character, so for a block comment endColumn indexes the closing '/' and endColumn -
            // 1 its '*'.
            int beginLineNum = compilationUnit.getLineNumber(comment.getStartPosition());
            int beginColumn = compilationUnit.getColumnNumber(comment.getStartPosition());
            int endLineNum = compilationUnit
                    .getLineNumber(comment.getStartPosition() + comment.getLength() - 1);
            int endColumn = compilationUnit
                    .getColumnNumber(comment.getStartPosition() + comment.getLength() - 1);

            String beginLine = getCurrentFileLines().get(beginLineNum - 1);
            String endLine = getCurrentFileLines().get(endLineNum - 1);
            // A comment whose first line JavaCommentUtil.isKIASecComment accepts gets no spacing
            // checks.
            if (JavaCommentUtil.isKIASecComment(beginLine)) {
                return;
            }
            if (dom instanceof LineComment) {
                checkFirstLine(beginLineNum, beginColumn, beginLine, 2, "//");
            } else if (dom instanceof BlockComment || dom instanceof Javadoc) {
                String open = dom instanceof BlockComment ? "/*" : "/**";
                int offset = open.length();
                if (beginLineNum == endLineNum) {
                    String commentedLine = beginLine.substring(0, beginColumn);
                    String commentLine = trimRightAsterisk(
                            beginLine.substring(beginColumn + offset, endColumn - 1));
                    commentLine = trimLeftAsterisk(commentLine);
                    String endCode = beginLine.substring(endColumn + 1);
                    String fixCode =
                            (commentedLine.endsWith(" ") ? commentedLine
                                    : (commentedLine + " ")) + open + innerLine(
                                    commentLine) + "*/" + endCode;
                    // A comment at the start of its line, with only blanks before it, needs no
                    // space before the symbol.
                    if (!commentedLine.trim().isEmpty() && !commentedLine.endsWith(" ")) {
                        saveDefect(beginLineNum, beginColumn, "Missing space between code and comment", fixCode,
                                "Add a space");
                    }
                    if (LEFT_NO_BLANK.matcher(commentLine).find()
                            || RIGHT_NO_BLANK.matcher(commentLine).find()) {
                        saveDefect(beginLineNum, beginColumn, "Missing space between comment symbol and comment content",
                                fixCode, "Add a space");
                    }
                } else {
                    checkFirstLine(beginLineNum, beginColumn, beginLine, offset, open);
                    String lastComment = trimRightAsterisk(endLine.substring(0, endColumn - 1));
                    String fixCode = (lastComment.endsWith(" ") ? lastComment : lastComment + " ") + "*/"
                            + endLine.substring(endColumn + 1);
                    if (RIGHT_NO_BLANK.matcher(lastComment).find()) {
                        saveDefect(endLineNum, endColumn, "Missing space between comment symbol and comment content",
                                fixCode, "Add a space");
                    }


                    checkJavadocSpace(dom, beginLineNum, endLineNum);
                }
            }
        });
    }

    /**
     * Converts JDT's 0-based column to 1-based and reports a single point. fixCode is the complete
     * new content of that line, so each of two defects on one line carries a full replacement.
     */
    private void saveDefect(int beginLineNum, int beginColumn, String message, String fixCode, String fixDesc) {
        DefectInstance defect = createADummyDefectInstance(beginLineNum, beginColumn + 1, beginLineNum, beginColumn + 1);
        defect.setMessage(message);
        JavaCodeUtils.updateLine(defect, beginLineNum, fixCode);
        defect.setFixDesc(fixDesc);
        saveDefectInstance(defect);
    }

    /**
     * Adds one space on each side where one is missing, e.g. `x` becomes ` x `.
     */
    private String innerLine(String commentLine) {
        String innerLine = commentLine;
        innerLine = innerLine.startsWith(" ") ? innerLine : " " + innerLine;
        return innerLine.endsWith(" ") ? innerLine : innerLine + " ";
    }

    /**
     * The text after the symbol runs to the end of the line, so only its start is checked. Unlike
     * the one-line block case, the fix adds no space after indentation-only code. For example,
     * `a++;//b` becomes `a++; // b` and yields both defects.
     */
    private void checkFirstLine(int beginLineNum, int beginColumn, String beginLine, int offset, String symbol) {
        String commentedLine = beginLine.substring(0, beginColumn);
        String commentLine = beginLine.substring(beginColumn + offset);
        String fixCode =
                (commentedLine.endsWith(" ") || commentedLine.trim().isEmpty() ? commentedLine
                        : commentedLine + " ")
                        + symbol + (commentLine.startsWith(" ") ? commentLine : " " + commentLine);
        if (!commentedLine.trim().isEmpty() && !commentedLine.endsWith(" ")) {
            saveDefect(beginLineNum, beginColumn, "Missing space between code and comment", fixCode, "Add a space");
        }
        if (LEFT_NO_BLANK.matcher(commentLine).find()) {
            saveDefect(beginLineNum, beginColumn, "Missing space between comment symbol and comment content", fixCode,
                    "Add a space");
        }
    }


    /**
     * Checks only Javadoc lines strictly between the opening and closing lines. A trimmed line
     * where * is followed directly by a non-space, such as ` *foo`, gets a space after its first
     * *, giving ` * foo`.
     */
    private void checkJavadocSpace(Object dom, int beginLineNum, int endLineNum) {
        if (!(dom instanceof Javadoc)) {
            return;
        }
        for (int i = beginLineNum + 1; i < endLineNum; ++i) {
            String innerLine = getCurrentFileLines().get(i - 1);
            String innerLineTrim = innerLine.trim();
            if (Pattern.matches("^\\*\\S+.*", innerLineTrim)) {
                int index = innerLine.indexOf("*");
                String fixCode = innerLine.substring(0, index) + "* " + innerLine.substring(index + 1);
                saveDefect(i, index, "Missing space between comment symbol and comment content", fixCode, "Add a space after *");
            }
        }
    }

    /**
     * Only the block's first line is examined. The previous line is read at index lineNum - 2, so
     * lineNum must be at least 2. The fix prefixes the line with the file's line break, which
     * inserts an empty line above it, and the columns span the first occurrence of the comment
     * text in that line.
     */
    private void checkLineSeparators(List<String> commentLines, Integer lineNum, String lineBreak) {
        String line = commentLines.get(0);
        String cleanLine = line.replace("\t", " ").trim();
        Matcher matcher = JavaCommentUtil.PATTERN_COMMENT_BEGIN.matcher(cleanLine);
        if (matcher.find()) {
            String prevLine = getCurrentFileLines().get(lineNum - 2).replace("\t",
                    " ").trim();
            if (!prevLine.isEmpty() && !prevLine.endsWith("{") && !prevLine.trim().startsWith("//")) {
                int startColumn = getCurrentFileLines().get(lineNum - 1).indexOf(line) + 1;
                int endColumn = startColumn + line.length() - 1;
                DefectInstance defect = createADummyDefectInstance(lineNum, startColumn, lineNum, endColumn);
                defect.setMessage(EMPTY_LINE);
                String fixCode = lineBreak + getCurrentFileLines().get(lineNum - 1);
                JavaCodeUtils.updateLine(defect, lineNum, fixCode);
                defect.setFixDesc("Insert empty line before line " + lineNum);
                saveDefectInstance(defect);
            }
        }
    }

    private String trimLeftAsterisk(String commentLine) {
        return JavaCodeUtils.trimLeadingCharacter(commentLine, '*');
    }

    private String trimRightAsterisk(String commentLine) {
        return JavaCodeUtils.trimTrailingCharacter(commentLine, '*');
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) {
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built once and cached in the inherited fixerInfo field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.COMMENT_SPACE;
            fixerInfo.description = DefectFixerType4Java.COMMENT_SPACE.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
