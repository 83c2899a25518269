package com.huawei.codebot.analyzer.cxx.hwconvention.emptycatch;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTTranslationUnit;
import org.eclipse.cdt.core.dom.ast.cpp.ICPPASTCatchHandler;

//if the catch clause is empty, please add a comment to explain the reason.
public class EmptyCatchFixer extends CxxGenericDefectFixer {

    @Override
    public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
        IASTTranslationUnit ast = fileModel.getAstTranlationUnit();
        ast.accept(new ASTVisitor() {
            {
                shouldVisitStatements = true;
            }

            @Override
            public int visit(IASTStatement openAST) {
                if (openAST instanceof ICPPASTCatchHandler) {
                    ICPPASTCatchHandler catchHandler = (ICPPASTCatchHandler) openAST;
                    IASTStatement catchBody = catchHandler.getCatchBody();
                    // Comments are not AST children, so a body holding only a comment also has
                    // zero children; the raw-text test below separates those from truly empty
                    // bodies.
                    if (catchBody.getChildren().length == 0) {
                        String bodyStr = catchBody.getRawSignature();

                        //todo need any better method to judge has comments in body...
                        if (!bodyStr.contains("//") && !bodyStr.contains("/*")) {
                            int line = openAST.getFileLocation().getStartingLineNumber();
                            int offset = openAST.getFileLocation().getNodeOffset();
                            // The column is 1-based: the distance from the last newline before the
                            // handler. A handler at offset 10 with a newline at offset 6 gives 4;
                            // with no earlier newline, lastIndexOf yields -1, so offset 0 gives
                            // column 1.
                            int column = offset - ast.getRawSignature().lastIndexOf('\n', offset - 1);
                            saveDefectInstance(line, column, getFixerInfo().description);
                        }
                    }
                }

                // The default return keeps the traversal going, so handlers nested inside other
                // bodies are also seen.
                return super.visit(openAST);
            }
        });
        return getCurrentFileDefectInstances();
    }

    @Override
    public FixerInfo getFixerInfo() {
        // Built on the first call and cached in the inherited field, so later calls return the
        // same object.
        if (fixerInfo == null) {
            FixerInfo info = new FixerInfo();
            info.type = DefectFixerType4C.CPP_RULE_ID_EMPTY_CATCH;
            info.description = "If the catch clause is empty, please add a comment to explain the reason.";
            fixerInfo = info;
        }
        return fixerInfo;
    }
}
