/*
 * Reports braced bodies of loops and of else-less if statements that hold only a single simple
 * statement. detectDefectsForFileModel clears the reported-line set and create walks every
 * statement. check routes if, while, do and for statements to helpers that pick out the body
 * child, and checkChildNode flags a compound body whose only child is an expression, null or
 * return statement. If statements whose starting source line contains 'else if' are skipped, and
 * each starting line is reported at most once.
 */
package com.huawei.codebot.analyzer.cxx.kernel;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTDoStatement;
import org.eclipse.cdt.core.dom.ast.IASTExpressionStatement;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTReturnStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTWhileStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description 对于单分支条件语句、循环语句，若只有一条语句，不允许使用大括号；否则必须使用大括号
 */
public class SingleBranchIfAndLoopBracketVisitor extends CxxGenericDefectFixer {
    private static final Logger logger = LoggerFactory.getLogger(SingleBranchIfAndLoopBracketVisitor.class);
    /**
     * Lines already reported for the current file; cleared in detectDefectsForFileModel.
     */
    private Set<Integer> errorLines = new HashSet<>();

    private void create(CxxFileModel fileModel) {
        ASTVisitor visitor = new ASTVisitor() {
            @Override
            public int visit(IASTStatement statement) {
                SingleBranchIfAndLoopBracketVisitor.this.check(statement, fileModel);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        };
        visitor.shouldVisitStatements = true;
        // Each statement node is passed to check together with the file model, which isIfStatement
        // needs to read raw source lines.
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                this.shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement statement) {
                SingleBranchIfAndLoopBracketVisitor.this.check(statement, fileModel);
                return ASTVisitor.PROCESS_CONTINUE;
            }
        });
    }

    private void saveViolationItem(Integer line) {
        if (!errorLines.contains(line)) {
            errorLines.add(line);
            String defectMsg = this.getFixerInfo().getDescription();
            this.saveDefectInstance(line, defectMsg);
        }

    }

    /**
     * Counts ';' characters in the text: null or empty gives 0, 'a(); b();' gives 2, and
     * semicolons inside for headers or string literals are counted as well.
     */
    private int getStatementCount(String code) {
        if (code == null || code.length() == 0) {
            return 0;
        }

        int statementCnt = 0;
        for (char i : code.toCharArray()) {
            if (i == ';') {
                ++statementCnt;
            }
        }
        return statementCnt;
    }

    private void checkChildNode(IASTStatement statement, IASTNode childNode) {
        // Only brace-enclosed bodies are examined; an unbraced single statement is never reported
        // here, and neither is a body with more than one statement.
        if (childNode instanceof IASTCompoundStatement) {
            IASTNode[] grandsonNodes = childNode.getChildren();
            // 大括号中只有一条语句才算数
            // 空语句也按一条语句处理
            if (grandsonNodes.length == 1) {
                if (grandsonNodes[0] instanceof IASTExpressionStatement
                        || grandsonNodes[0] instanceof IASTNullStatement
                        || grandsonNodes[0] instanceof IASTReturnStatement) {
                    // The defect is placed on the line of the enclosing if or loop, not on the
                    // body.
                    this.saveViolationItem(statement.getFileLocation().getStartingLineNumber());
                }
            }
        }
    }

    private void checkifstatement(IASTStatement statement) {
        IASTNode[] childNodes = statement.getChildren();
        // 当if节点的子节点数量大于等于3时，说明有else子节点或者有多个else if子节点
        // else与else if子节点要检查围有大括号的代码
        if (childNodes.length >= 3) {
            return;
        }

        this.checkChildNode(statement, childNodes[1]);
        return;
    }

    private void checkwhilestatement(IASTStatement statement) {
        IASTNode[] childNodes = statement.getChildren();
        // childNodes的长度为2，循环体为第二个子节点

        this.checkChildNode(statement, childNodes[1]);
        return;
    }

    private void checkdostatement(IASTStatement statement) {
        IASTNode[] childNodes = statement.getChildren();
        // A do statement lists its body before its condition, so index 0 is the body.
        this.checkChildNode(statement, childNodes[0]);
        return;
    }

    private void checkforstatement(IASTStatement statement) {
        IASTNode[] childNodes = statement.getChildren();

        // How many header children a for statement has depends on which of init, condition and
        // increment are written, but the body is always last, so the last index is used.
        int contentIndex = childNodes.length - 1;
        this.checkChildNode(statement, childNodes[contentIndex]);
        return;
    }

    private void check(IASTStatement statement, CxxFileModel fileModel) {
        // An 'else if' rejected by isIfStatement falls through to the loop tests, none of which
        // match, so it is not checked.
        if (this.isIfStatement(statement, fileModel)) {
            this.checkifstatement(statement);
        } else if (statement instanceof IASTWhileStatement) {
            this.checkwhilestatement(statement);
        } else if (statement instanceof IASTDoStatement) {
            this.checkdostatement(statement);
        } else if (statement instanceof IASTForStatement) {
            this.checkforstatement(statement);
        }
    }

    private boolean isIfStatement(IASTNode node, CxxFileModel fileModel) {
        if (node instanceof IASTIfStatement) {
            IASTIfStatement nodeMod = (IASTIfStatement) node;
            List<String> fileCode = fileModel.getFileLines();
            // Starting line numbers are 1-based and the list is 0-based, hence the minus one; the
            // whole source line is tested, so '} else if (x)' is excluded, as is any line whose
            // comment contains 'else if'.
            String nodeStartLineSignature = fileCode.get(nodeMod.getFileLocation().getStartingLineNumber() - 1);
            if (nodeStartLineSignature.contains("else if")) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        errorLines.clear();
        this.create(fileModel);
        return this.getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.C_RULE_ID_SINGLE_BRANCH_IF_AND_LOOP_BRACKET;
            info.description = "kernel规范11:对于单分支条件语句、循环语句，若只有一条语句，不允许使用大括号；否则必须使用大括号";
            fixerInfo = info;
        }

        return fixerInfo;
    }
}
