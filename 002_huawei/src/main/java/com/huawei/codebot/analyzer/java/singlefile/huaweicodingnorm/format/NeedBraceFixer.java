/*
 * Flags if/else, for, enhanced for, while and do statements whose body is not a braced block, and
 * rewrites some of the if cases in place. detectDefectsForFileModel walks the syntax tree and
 * records one defect per unbraced body. Only if/else bodies that start on their own line, with no
 * "else" on that line or the next, get an "ifStatements" context entry. generateFixCode later
 * reads that entry together with the compilation unit kept from detection, so detection must run
 * first for the same file. Loop defects carry no context and are reported without a fix.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.format;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.analyzer.java.utils.JavaCodeUtils;
import com.huawei.codebot.framework.FixStatus;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;
import com.huawei.codebot.utils.StringUtil;

import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.DoStatement;
import org.eclipse.jdt.core.dom.EnhancedForStatement;
import org.eclipse.jdt.core.dom.ForStatement;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.WhileStatement;

/**
 * if()和for()等不加大括号
 */
public class NeedBraceFixer extends JavaGenericDefectFixer {
    /**
     * Set during detection and read during fix generation to map the recorded body nodes back to
     * line numbers.
     */
    private CompilationUnit compilationUnitIn;

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass fileModel) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = fileModel.getCompilationUnit();
        compilationUnitIn = compilationUnit;

        // Each visit returns the default, so nested statements are checked too; an unbraced loop
        // used as an if body is reported once for the if and once for the loop.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(IfStatement node) {
                checkIf(node, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(ForStatement node) {
                checkFor(node, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(EnhancedForStatement node) {
                checkForEach(node, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(WhileStatement node) {
                checkWhile(node, compilationUnit);
                return super.visit(node);
            }

            @Override
            public boolean visit(DoStatement node) {
                checkDo(node, compilationUnit);
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkIf(IfStatement ifStatement, CompilationUnit compilationUnit) {
        Statement statement = ifStatement.getThenStatement();
        int ifLineNum = compilationUnit.getLineNumber(ifStatement.getStartPosition());
        List<String> buggyLineContents = getCurrentFileLines();

        if (statement != null && !(statement instanceof Block)) {
            saveDefectInstances(compilationUnit, statement, ifLineNum, buggyLineContents);
        }

        statement = ifStatement.getElseStatement();

        // An else whose statement is itself an if is skipped here, because that nested if is
        // visited on its own and checked then.
        if (statement != null && !(statement instanceof Block) && !(statement instanceof IfStatement)) {
            saveDefectInstances(compilationUnit, statement, ifLineNum, buggyLineContents);
        }
    }

    /**
     * Every unbraced body becomes a defect, but it is marked fixable only when it starts below the
     * if line. A body on the same line as its header has no separate header line to merge with, so
     * "if (a) b();" is reported but never rewritten.
     */
    private void saveDefectInstances(CompilationUnit compilationUnit, Statement statement, int ifLineNum,
                                     List<String> buggyLineContents) {
        int currentStartLine = compilationUnit.getLineNumber(statement.getStartPosition());
        DefectInstance defectInstance = createDefectInstance(compilationUnit, statement);

        if (currentStartLine != ifLineNum && !checkElse(currentStartLine, buggyLineContents)) {
            defectInstance.getContext().add("ifStatements", statement);
        }
        saveDefectInstance(defectInstance);
    }

    /**
     * Takes a 1-based line: index line - 1 is that line and index line is the one after it.
     * Returns true when either contains "else" anywhere, even inside an identifier or string,
     * which keeps bodies next to an else out of the fix.
     */
    private boolean checkElse(int line, List<String> buggyLineContents) {
        String content = buggyLineContents.get(line - 1);
        String nextContent = buggyLineContents.get(line);

        return content.contains("else") || content.contains("else if") || nextContent.contains("else")
                || nextContent.contains("else if");
    }

    private void checkFor(ForStatement statement, CompilationUnit compilationUnit) {
        if (!(statement.getBody() instanceof Block)) {
            quickSaveDefectInstance(statement, compilationUnit);
        }
    }

    private void checkForEach(EnhancedForStatement statement, CompilationUnit compilationUnit) {
        if (!(statement.getBody() instanceof Block)) {
            quickSaveDefectInstance(statement, compilationUnit);
        }
    }

    private void checkWhile(WhileStatement statement, CompilationUnit compilationUnit) {
        if (!(statement.getBody() instanceof Block)) {
            quickSaveDefectInstance(statement, compilationUnit);
        }
    }

    private void checkDo(DoStatement statement, CompilationUnit compilationUnit) {
        if (!(statement.getBody() instanceof Block)) {
            quickSaveDefectInstance(statement, compilationUnit);
        }
    }

    /**
     * Records the defect at the loop statement itself without any context, so generateFixCode
     * leaves it unfixed.
     */
    private void quickSaveDefectInstance(ASTNode node, CompilationUnit compilationUnit) {
        DefectInstance instance = createDefectInstance(compilationUnit, node);
        saveDefectInstance(instance);
    }

    @Override
    public void generateFixCode(DefectInstance defectWarning) throws CodeBotRuntimeException {
        List<String> buggyLineContents = getCurrentFileLines();
        // Defects without this entry, including every loop defect, end here with no fix.
        List ifStatements = defectWarning.getContext().get("ifStatements");

        if (CollectionUtils.isEmpty(ifStatements)) {
            return;
        }

        for (Object object : ifStatements) {
            ASTNode ifStatement = (ASTNode) object;
            // The end offset is start + length - 1, the body's last character, so a body that ends
            // exactly at a line end still counts as a single line.
            int currentStartLine = compilationUnitIn.getLineNumber(ifStatement.getStartPosition());
            int currentEndLine = compilationUnitIn
                    .getLineNumber(ifStatement.getStartPosition() + ifStatement.getLength() - 1);

            // 只修订单行语句的情况
            if (currentStartLine == currentEndLine && currentStartLine > 0) {
                getFixedContentMoreLine(currentStartLine, buggyLineContents, defectWarning);
            }
        }
    }

    private void getFixedContentMoreLine(int line, List<String> buggyLineContents,
                                         DefectInstance defectWarning) {
        String buggyContentStart = buggyLineContents.get(line - 1);
        String beforeContent = buggyLineContents.get(line - 2);
        // A line comment there would swallow the appended '{', so such a body is left unfixed.
        if (((List<ASTNode>) compilationUnitIn.getCommentList()).stream()
                .anyMatch(comment -> comment instanceof LineComment
                        && compilationUnitIn.getLineNumber(comment.getStartPosition()) == line - 1)) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();

        String indentBefore = StringUtil.getIndent(beforeContent);
        stringBuilder.append(beforeContent);
        stringBuilder.append(" {");
        stringBuilder.append(System.lineSeparator());
        stringBuilder.append(buggyContentStart);
        stringBuilder.append(System.lineSeparator());
        stringBuilder.append(indentBefore);
        stringBuilder.append("}");
        saveFixInfo(defectWarning, line, stringBuilder.toString(), true);
    }

    /**
     * Replaces the body line with the multi-line text and, when isMoreLine is set, deletes the
     * line above it, so the header appears only once in the result. The defect is then marked as
     * auto-fixed.
     */
    private void saveFixInfo(DefectInstance defectWarning, int line, String fixedContent, boolean isMoreLine) {
        JavaCodeUtils.updateLine(defectWarning, line, fixedContent);

        if (isMoreLine) {
            JavaCodeUtils.deleteLines(defectWarning, line - 1, line - 1);
        }
        defectWarning.setFixDesc("Wrap in braces");
        defectWarning.setFixed(true);
        defectWarning.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and reused afterwards.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.NEED_BRACE;
            fixerInfo.description = DefectFixerType4Java.NEED_BRACE.getDescription();
        }
        return fixerInfo;
    }
}
