/*
 * Turns the conditional fixer's defects for the current file into line ranges to rewrite, one per
 * function node. Each defect must carry a "FuncDeclNode" context entry, which
 * FunctionDeclParenthesisAndParamTypeChecker stores. A definition's range runs from its first line
 * to the line where its body starts, and a declaration's range covers its whole span.
 * generateFixedCode hands the snippets and ranges to the base class's common fix process.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.funcdeclparamfixer;

import com.google.common.collect.Range;
import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.hwconvention.format.conditionalfixer.CxxGenericFixedCodeGenerator;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;

/**
 * Deprecated generator of the defect ranges of function declarations and definitions.
 */
@Deprecated
public class FunctionDeclFixedCodeGenerator extends CxxGenericFixedCodeGenerator {

    public FunctionDeclFixedCodeGenerator(CxxGenericDefectFixer conditionalFixer) {
        super(conditionalFixer);
    }

    @Override
    public List<Range> generatorDefectRanges() {
        List<Range> defectRanges = new ArrayList<>();
        // Holds function nodes that already have a range, so a function with several defects still
        // yields a single range.
        Set fixedFunc = new HashSet<>();
        for (DefectInstance instance : conditionalFixer.getCurrentFileDefectInstances()) {
            IASTNode funcDeclNode = (IASTNode) instance.getContext().get("FuncDeclNode").get(0);
            int funcStartLine = getOriginalLineNumber(funcDeclNode.getFileLocation().getStartingLineNumber());
            int funcEndLine = getOriginalLineNumber(funcDeclNode.getFileLocation().getEndingLineNumber());
            if (fixedFunc.contains(funcDeclNode)) {
                continue;
            } else {
                fixedFunc.add(funcDeclNode);
                IASTNode[] childs = funcDeclNode.getChildren();
                // For a function definition the last child is the body, so this test tells
                // definitions from declarations.
                IASTNode lastChild = childs[childs.length - 1];
                // for a definition, the range ends at the line where the body starts
                if (lastChild instanceof IASTCompoundStatement) {
                    int compoundStartLine = getOriginalLineNumber(lastChild.getFileLocation().getStartingLineNumber());
                    Range defectRange = Range.closed(funcStartLine, compoundStartLine);
                    defectRanges.add(defectRange);
                } else {
                    Range defectRange = Range.closed(funcStartLine, funcEndLine);
                    defectRanges.add(defectRange);
                }
            }
        }
        return defectRanges;
    }

    /**
     * Returns the AST line number unchanged; every range endpoint passes through here.
     */
    private int getOriginalLineNumber(int lineNumber) {
        return lineNumber;
    }

    @Override
    protected List<DefectInstance> generateFixedCode(List<String> fixedSnippetList, List<Range> sortedDefectRangeList,
            Map<Integer, Range> defectLineToRangeMap) {
        return super.doCommonFixProcess(fixedSnippetList, sortedDefectRangeList, defectLineToRangeMap);
    }
}
