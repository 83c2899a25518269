/*
 * Finds case groups in switch statements whose statements can run on into the next case, and
 * repairs each one by adding a break after the group's last statement. Detection visits the
 * SwitchStatement nodes in the compilation unit and splits each statement list into case groups.
 * It reports a group unless the group is empty, is the last case, is an arrow-style rule, contains
 * a break, return, continue or throw outside a lambda, or is followed by a comment line. Each
 * report carries the group's last statement and the JavaClass in its context, and generateFixCode
 * reads both back to find the line to extend.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.BreakStatement;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.ContinueStatement;
import org.eclipse.jdt.core.dom.LambdaExpression;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.SwitchCase;
import org.eclipse.jdt.core.dom.SwitchStatement;
import org.eclipse.jdt.core.dom.ThrowStatement;

/**
 * Detects switch cases that fall through to the next case and adds a break.
 */
public class FallThroughFixer extends JavaGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(SwitchStatement node) {
                checkFallThrough(node.statements(), javaClass);
                // Returning the default result keeps the visitor descending, so switches nested
                // inside case bodies are checked as well.
                return super.visit(node);
            }
        });
        return getCurrentFileDefectInstances();
    }

    private void checkFallThrough(List<ASTNode> switchStts, JavaClass javaClass) {
        Map<SwitchCase, List<ASTNode>> caseGroup = caseGroup(switchStts);
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // The case that starts on the highest line has nothing after it to fall into, so it is
        // exempt; the map gives no source order, which is why the line number is compared.
        SwitchCase lastCase = caseGroup.keySet().stream()
                .max(Comparator.comparingInt(node -> compilationUnit.getLineNumber(node.getStartPosition())))
                .orElse(null);
        caseGroup.forEach((switchCase, nodes) -> {
            // Stacked labels such as "case A: case B:" give A an empty group; such a label is
            // meant to share the next case's body and is not reported.
            if (CollectionUtils.isEmpty(nodes)) {
                return;
            }
            boolean hasBreak = nodes.stream().anyMatch(this::hasBreak);
            if (hasBreak || switchCase.equals(lastCase)) {
                return;
            }
            // Arrow rules ("case X ->") never fall through.
            if (switchCase.isSwitchLabeledRule()) {
                return;
            }
            ASTNode lastNode = nodes.get(nodes.size() - 1);
            // The offset start plus length lies just past the statement, so this is the 1-based
            // line where it ends; used as a 0-based index into the file lines, that same number
            // selects the following line.
            int endLineNum = compilationUnit.getLineNumber(lastNode.getStartPosition() + lastNode.getLength());
            // a comment on the line after the case body marks an intended fall-through
            String potentialCmt = getCurrentFileLines().get(endLineNum);
            if (potentialCmt.trim().startsWith("//") || potentialCmt.trim().startsWith("/*")) {
                return;
            }
            int bugLineNum = compilationUnit.getLineNumber(switchCase.getStartPosition());
            // getColumnNumber is 0-based, so adding 1 reports a 1-based column.
            int bugColumnNum = compilationUnit.getColumnNumber(switchCase.getStartPosition()) + 1;
            DefectInstance defectInstance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
            // The keys "lastNode" and "javaClass" are the ones generateFixCode reads back.
            defectInstance.getContext().add("lastNode", lastNode);
            defectInstance.getContext().add("javaClass", javaClass);
            saveDefectInstance(defectInstance);
        });
    }

    /**
     * Sets the flag if any break, return, continue or throw appears anywhere in the node's
     * subtree, not only at its top level.
     */
    private boolean hasBreak(ASTNode node) {
        AtomicBoolean hasBreak = new AtomicBoolean(false);
        node.accept(new ASTVisitor() {
            @Override
            public boolean visit(LambdaExpression node) {
                // A return inside a lambda leaves the lambda and not the switch, so lambda bodies
                // are not searched.
                return false;
            }

            @Override
            public boolean visit(BreakStatement node) {
                hasBreak.set(true);
                return super.visit(node);
            }

            @Override
            public boolean visit(ReturnStatement node) {
                hasBreak.set(true);
                return super.visit(node);
            }

            @Override
            public boolean visit(ContinueStatement node) {
                hasBreak.set(true);
                return super.visit(node);
            }

            @Override
            public boolean visit(ThrowStatement node) {
                hasBreak.set(true);
                return super.visit(node);
            }
        });
        return hasBreak.get();
    }

    /**
     * Maps each SwitchCase to the statements between it and the next SwitchCase, for example [case
     * A, case B, s1, s2, case C, s3] gives A→[], B→[s1, s2] and C→[s3].
     */
    private Map<SwitchCase, List<ASTNode>> caseGroup(List<ASTNode> switchStts) {
        Map<SwitchCase, List<ASTNode>> caseGroup = new HashMap<>();
        for (int i = 0; i < switchStts.size(); i++) {
            ASTNode stt = switchStts.get(i);
            if (stt instanceof SwitchCase) {
                SwitchCase switchCase = (SwitchCase) stt;
                List<ASTNode> list = new ArrayList<>();
                ASTNode nextNode = null;
                // The condition is tested after a read, so the loop stops once it has fetched the
                // next SwitchCase, which the check below keeps out of the list.
                for (int index = i + 1; !(nextNode instanceof SwitchCase) && index < switchStts.size(); index++) {
                    nextNode = switchStts.get(index);
                    if (!(nextNode instanceof SwitchCase)) {
                        list.add(nextNode);
                    }
                }
                caseGroup.put(switchCase, list);
            }
        }
        return caseGroup;
    }

    @Override
    public void generateFixCode(DefectInstance defectInstance) {
        // Depends on the context entries saved during detection; endLineNum is 1-based, so one is
        // subtracted to index the file lines.
        ASTNode lastNode = (ASTNode) defectInstance.getContext().get("lastNode").get(0);
        JavaClass javaClass = (JavaClass) defectInstance.getContext().get("javaClass").get(0);
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        int endLineNum = compilationUnit.getLineNumber(lastNode.getStartPosition() + lastNode.getLength());
        int beginLineNum = compilationUnit.getLineNumber(lastNode.getStartPosition());
        String endLine = getCurrentFileLines().get(endLineNum - 1);
        String indent = StringUtil.getIndent(getCurrentFileLines().get(beginLineNum - 1));
        String fixCode = endLine + javaClass.getLineBreak() + indent + "break;";
        JavaCodeUtils.updateLine(defectInstance, endLineNum, fixCode);
        defectInstance.setFixDesc("Add break");
        defectInstance.setFixed(true);
        defectInstance.setStatus(FixStatus.AUTOFIX.toString());
    }

    @Override
    public FixerInfo getFixerInfo() {
        // The info is built on first call and cached in the inherited field.
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.FALL_THROUGH;
            fixerInfo.description = DefectFixerType4Java.FALL_THROUGH.getDescription();
            this.fixerInfo = fixerInfo;
        }
        return fixerInfo;
    }
}
