/*
 * Reports a nested `for` loop whose iteration expression steps a variable that an enclosing `for`
 * loop also steps. For a loop whose grandparent node is a `for`, it collects the inner loop's
 * stepped variables with `PclintUtils.getIncrementVariables`. It then climbs grandparent by
 * grandparent while each is a `for`, merging every outer iteration's variables into one set. Each
 * name found in both sets is saved at the inner iteration's line.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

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
import org.eclipse.cdt.core.dom.ast.IASTExpression;
import org.eclipse.cdt.core.dom.ast.IASTForStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

public class ForIncrementReuseVisitor extends CxxGenericDefectFixer {

    /**
     * The two sets are per-file scratch space, cleared at the start of each visit.
     */
    private void visitStatement(IASTStatement iastStatement, Set<String> innerIncrementVariables,
                                Set<String> outerIncrementVariables) {

        if (!(iastStatement instanceof IASTForStatement)) {
            return;
        }

        innerIncrementVariables.clear();
        outerIncrementVariables.clear();

        // The statement's source text must begin with the `for` keyword. A `for` whose raw text
        // starts with anything else is skipped.
        if (!iastStatement.getRawSignature().startsWith("for")) {
            return;
        }


        // The grandparent is checked because a braced body makes the inner loop's parent the block
        // and the block's parent the outer `for`. So only a loop sitting in a block that is
        // directly another loop's body qualifies.
        if (!(iastStatement.getParent().getParent() instanceof IASTForStatement)) {
            return;
        }
        final IASTExpression innerIteration = ((IASTForStatement) iastStatement).getIterationExpression();
        if (innerIteration instanceof IASTNullStatement || innerIteration == null) {
            return;
        }
        PclintUtils.getIncrementVariables(innerIteration, innerIncrementVariables);

        IASTNode outerForStatement = iastStatement.getParent().getParent();
        // Climbs through a chain of directly nested braced loops. The chain stops at the first
        // grandparent that is not a `for`, such as when an `if` block lies between them.
        while (outerForStatement instanceof IASTForStatement) {
            final IASTExpression outerIteration = ((IASTForStatement) outerForStatement).getIterationExpression();
            if (!(outerIteration instanceof IASTNullStatement) && outerIteration != null) {
                PclintUtils.getIncrementVariables(outerIteration, outerIncrementVariables);
            }
            outerForStatement = outerForStatement.getParent().getParent();
        }

        // Example: an outer `for (...; ...; i++)` whose block holds `for (...; ...; i++)` puts `i`
        // in both sets. A defect naming `i` is saved at the inner loop's line.
        for (String increment : innerIncrementVariables) {
            if (outerIncrementVariables.contains(increment)) {
                saveDefectInstance(innerIteration.getFileLocation().getStartingLineNumber(),
                        " variable：" + increment);
            }
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        // Created once per file and reused by every visit.
        Set<String> innerIncrementVariables = new HashSet<>();
        Set<String> outerIncrementVariables = new HashSet<>();

        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement iastStatement) {
                visitStatement(iastStatement, innerIncrementVariables, outerIncrementVariables);
                return PROCESS_CONTINUE;
            }

        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FOR_INCREMENT_REUSE;
            fixerInfo.description = "reuse of for loop variable symbol.";
        }

        return fixerInfo;
    }

}
