/*
 * Reports every continue statement in the file model's tree. An anonymous visitor is called for
 * each statement and passes it to visitContinueStatement, which ignores other kinds and saves a
 * defect at the starting line of each continue. Returning PROCESS_CONTINUE keeps the walk going
 * into nested statements, so continue statements at any loop depth are found.
 */
package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTContinueStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;

/**
 * The continue statement shall not be used;
 */
public class NoUseContinueChecker extends CxxGenericDefectFixer {

  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
    fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
      {
        shouldVisitStatements = true;
      }

      @Override
      public int visit(IASTStatement continueStatement) {
        visitContinueStatement(continueStatement);
        return PROCESS_CONTINUE;
      }
    });
    return getCurrentFileDefectInstances();
  }

  /**
   * 判断是否为continue statement
   */
  private void visitContinueStatement(IASTNode node) {
    // The parameter is typed as a general node, so this kind test is what limits the reports to
    // continue statements.
    if (!(node instanceof IASTContinueStatement)) {
      return;
    } else {
      // 获取行号
      int startLine = node.getFileLocation().getStartingLineNumber();
      String defectMsg = "The continue statement shall not be used.";
      saveDefectInstance(startLine, defectMsg);
    }
  }


  @Override
  public FixerInfo getFixerInfo() {
    // Built on the first call and then cached in the inherited fixerInfo field.
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.MISRA_NOT_USE_CONTINUE;
      info.description = "The continue statement shall not be used";
      fixerInfo = info;
    }
    return fixerInfo;
  }

}
