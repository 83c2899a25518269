/*
 * Flags any appearance of setjmp or longjmp by name in a C/C++ translation unit. check walks the
 * AST with a visitor that sees every name node and saves a defect at the starting line of each
 * name spelled exactly longjmp or setjmp. detectDefectsForFileModel then returns the inherited
 * per-file defect list.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTName;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;

public class SetjmpAndLongjmpShallNotBeUsedChecker extends CxxGenericDefectFixer {
    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
        check(fileModel.getAstTranlationUnit());

        return getCurrentFileDefectInstances();
    }

    private void check(IASTTranslationUnit cxxTu) {
        cxxTu.accept(new ASTVisitor() {
            {
                // Only name nodes are visited; without this flag visit(IASTName) is never called.
                shouldVisitNames = true;
            }

            @Override
            public int visit(IASTName name) {
                // Matches the bare spelling, so a declaration, a call or any other name node with
                // this text is reported, each occurrence separately; "my_setjmp" does not match.
                if (name.toString().equals("longjmp") || name.toString().equals("setjmp")) {
                    int startLine = name.getFileLocation().getStartingLineNumber();
                    String defectMsg = "The setjmp macro and the longjmp function shall not be used.";
                    saveDefectInstance(startLine, defectMsg);
                }

                // Continues the walk into the rest of the tree.
                return super.visit(name);
            }
        });
    }

    @Override
    public FixerInfo getFixerInfo() {
        if (fixerInfo == null) {
            fixerInfo = new FixerInfo();
            fixerInfo.type = DefectFixerType4C.MISRA_SETJMP_AND_LONGJMP_SHALL_NOT_BE_USED;
            fixerInfo.description = "The setjmp macro and the longjmp function shall not be used.";
        }
        return fixerInfo;
    }
}
