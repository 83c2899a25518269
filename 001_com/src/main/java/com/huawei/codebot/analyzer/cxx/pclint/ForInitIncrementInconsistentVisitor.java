/*
 * Reports `for` loops whose iteration expression steps a variable that the initializer does not
 * set, as in `for (i = 0; i < n; j++)`. For each loop with both an initializer and an iteration,
 * it asks `PclintUtils.getInitializerVariable` for the initialized names and
 * `PclintUtils.getIterationVariable` for the stepped name. A defect is saved at the initializer's
 * line when the stepped name is not among the initialized ones. Loops whose initializer or
 * iteration contains a macro expansion are not checked, and nothing is reported when either helper
 * finds no variable.
 */
package com.huawei.codebot.analyzer.cxx.pclint;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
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
import org.eclipse.cdt.core.dom.ast.IASTNullStatement;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorFunctionStyleMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTPreprocessorMacroDefinition;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

public class ForInitIncrementInconsistentVisitor extends CxxGenericDefectFixer {
    private Set<String> getMacroFunctionNames(IASTPreprocessorMacroDefinition[] macroDefinitions) {
        Set<String> macroFunctionNames = new HashSet<>();
        for (IASTPreprocessorMacroDefinition macro : macroDefinitions) {
            if (macro instanceof IASTPreprocessorFunctionStyleMacroDefinition) {
                String name = macro.getName().toString();
                macroFunctionNames.add(name);
            }
        }
        return macroFunctionNames;
    }

    /**
     * Checks one loop through a series of early returns. A defect is saved only when every part is
     * present, no macro is involved and both helpers return a variable.
     */
    private void visitForStatement(IASTForStatement iastStatement) {
        IASTStatement initializer = iastStatement.getInitializerStatement();
        IASTExpression iteration = iastStatement.getIterationExpression();
        if (initializer == null || iteration == null || initializer instanceof IASTNullStatement ||
                iteration instanceof IASTNullStatement) {
            return;
        }
        // Skipped when the initializer involves a macro expansion, as checked by
        // `CxxCodeUtils.existMacroExpansion`.
        if (CxxCodeUtils.existMacroExpansion(initializer)) {
            return;
        }

        List<String> initializerVariables = PclintUtils.getInitializerVariable(initializer);
        // An empty result, meaning no recognisable initialized variable, ends the check without a
        // report.
        if (initializerVariables.size() == 0) {
            return;
        }

        if (CxxCodeUtils.existMacroExpansion(iteration)) {
            return;
        }

        // A null result means no single stepped variable was identified, so there is nothing to
        // compare.
        String iterationVariable = PclintUtils.getIterationVariable(iteration);
        if (iterationVariable == null) {
            return;
        }

        // Example: if the initializer yields `[i]` and the iteration yields `j`, the message lists
        // `[i]` (the list's `toString`) together with `'j'`.
        if (!initializerVariables.contains(iterationVariable)) {
            saveDefectInstance(initializer.getFileLocation().getStartingLineNumber(),
                    "for statement initializer variable " + initializerVariables +
                            " is inconsistent with modification variable '" + iterationVariable + "'");
        }

    }

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement iastStatement) {
                // Every `for` in the file is checked, including nested ones, since traversal
                // continues into children.
                if (iastStatement instanceof IASTForStatement) {
                    visitForStatement((IASTForStatement) iastStatement);
                }

                return ASTVisitor.PROCESS_CONTINUE;
            }

        });

        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Lazily created and cached in the inherited field, so later calls return the same object.
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.C_RULE_ID_FOR_INIT_INCREMENT_INCONSISTENT;
            fixerInfo.description = "for statement initializer variable is inconsistent with modification variable.";
        }
        return fixerInfo;
    }
}
