/*
 * Reports each use of the name errno in the file model's parsed tree. An anonymous visitor walks
 * every name node, and each one whose text is exactly errno is saved as a defect at its starting
 * line. The defects gathered for the current file are then returned.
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

/**
 * The error indicator errno shall not be used; reports every name errno in the AST
 */
public class ErrnoShallNotBeUsedChecker extends CxxGenericDefectFixer {
  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
    check(fileModel.getAstTranlationUnit());
    return getCurrentFileDefectInstances();
  }

  private void check(IASTTranslationUnit cxxTu) {
    cxxTu.accept(new ASTVisitor() {
      {
        shouldVisitNames = true;
      }

      @Override
      public int visit(final IASTName name) {
        // The comparison is exact and case-sensitive, so names that only contain errno, such as
        // my_errno, are not reported.
        if (name.toString().equals("errno")) {
          int startLine = name.getFileLocation().getStartingLineNumber();
          String defectMsg = "The error indicator errno shall not be used.";
          saveDefectInstance(startLine, defectMsg);
        }
        return super.visit(name);
      }
    });
  }

  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.MISRA_ERRNO_SHALL_NOT_BE_USED;
      info.description = "The error indicator errno shall not be used.";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
