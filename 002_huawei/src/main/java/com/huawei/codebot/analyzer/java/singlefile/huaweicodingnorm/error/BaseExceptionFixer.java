/*
 * Walks every try statement of a parsed Java file and reports three kinds of catch issues: any
 * clause catching Throwable, a first clause catching Exception or RuntimeException, and two or
 * more clauses in one try whose bodies render to the same text. Each try statement is checked on
 * its own, and every report is added through saveDefectInstance to the list the detector returns.
 * Types are matched by their source text, so a qualified name such as java.lang.Throwable does not
 * match.
 */
package com.huawei.codebot.analyzer.java.singlefile.huaweicodingnorm.error;

import com.huawei.codebot.analyzer.java.DefectFixerType4Java;
import com.huawei.codebot.analyzer.java.JavaGenericDefectFixer;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;
import com.huawei.codebot.framework.utils.CollectionUtils;
import com.huawei.codebot.parsing.java.JavaClass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * 捕获基类异常
 */
public class BaseExceptionFixer extends JavaGenericDefectFixer {
    public BaseExceptionFixer() {

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(JavaClass javaClass) throws CodeBotRuntimeException {
        CompilationUnit compilationUnit = javaClass.getCompilationUnit();
        // Returning super.visit keeps traversal going into the try's children, so nested try
        // statements are visited and checked separately as well.
        compilationUnit.accept(new ASTVisitor() {
            @Override
            public boolean visit(TryStatement node) {
                List<CatchClause> catchClauses = node.catchClauses();
                checkCatchClauses(compilationUnit, catchClauses);
                return super.visit(node);
            }
        });

        return this.getCurrentFileDefectInstances();
    }

    /**
     * Reports use the JDT line number, which is 1-based, and the JDT column number plus one, since
     * JDT columns start at zero.
     */
    private void checkCatchClauses(CompilationUnit compilationUnit, List<CatchClause> catchClauses) {
        if (CollectionUtils.isNotEmpty(catchClauses)) {
            //catch Throwable
            catchClauses.forEach((catchClause) -> {
                // Each Throwable clause yields its own defect, placed at the start of the caught
                // type rather than at the catch keyword.
                if ("Throwable".equals(catchClause.getException().getType().toString())) {
                    int bugLineNum1 = compilationUnit.getLineNumber(catchClause.getException().getType().getStartPosition());
                    int bugColumnNum1 = compilationUnit.getColumnNumber(catchClause.getException().getType().getStartPosition()) + 1;
                    DefectInstance instance1 = createADummyDefectInstance(bugLineNum1, bugLineNum1, bugColumnNum1);
                    instance1.setMessage("Do not catch 'Throwable'");
                    saveDefectInstance(instance1);
                }
            });

            //非法catch Exception
            CatchClause firstCatch = catchClauses.get(0);
            // Only the first clause is tested here, so catch (IOException e) followed by catch
            // (Exception e) gets no report from this check.
            SingleVariableDeclaration declaration = firstCatch.getException();
            String type = declaration.getType().toString();
            if (type.equals("Exception") || type.equals("RuntimeException")) {
                int bugLineNum = compilationUnit.getLineNumber(declaration.getType().getStartPosition());
                int bugColumnNum = compilationUnit.getColumnNumber(declaration.getType().getStartPosition()) + 1;
                DefectInstance instance = createADummyDefectInstance(bugLineNum, bugLineNum, bugColumnNum);
                instance.setMessage("Do not catch 'Exception' or 'RuntimeException'");
                saveDefectInstance(instance);
            }
        }

        //catch的块相同，则可以合并
        Map<String, List<CatchClause>> map = new HashMap<>();
        // Clauses are grouped by the AST's rendered text of their bodies, so bodies that differ
        // only in whitespace or layout share a key; each list keeps its clauses in source order.
        catchClauses.forEach(catchClause -> {
            String key = catchClause.getBody().toString();
            if (map.containsKey(key)) {
                map.get(key).add(catchClause);
            } else {
                map.put(key, new ArrayList<>(Arrays.asList(catchClause)));
            }
        });
        map.forEach((key, clauses) -> {
            if (clauses.size() > 1) {
                List<Integer> lines = clauses.stream().map((clause) -> {
                    return compilationUnit.getLineNumber(clause.getStartPosition());
                }).collect(Collectors.toList());
                int bugLineNum1 = compilationUnit.getLineNumber(clauses.get(0).getStartPosition());
                int bugColumnNum1 = compilationUnit.getColumnNumber(clauses.get(0).getStartPosition()) + 1;
                DefectInstance instance1 = createADummyDefectInstance(bugLineNum1, bugLineNum1, bugColumnNum1);
                instance1.setMessage("The catch clauses with same body can be merged with '|' in line " + StringUtils.join(lines, ", "));
                saveDefectInstance(instance1);
            }
        });
    }

    /**
     * Builds the FixerInfo on first call and caches it in the inherited fixerInfo field; the local
     * variable of the same name shadows that field until it is stored.
     */
    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            FixerInfo fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4Java.BASE_EXCEPTION;
            fixerInfo.description = DefectFixerType4Java.BASE_EXCEPTION.getDescription();
            this.fixerInfo = fixerInfo;
        }

        return this.fixerInfo;
    }
}
