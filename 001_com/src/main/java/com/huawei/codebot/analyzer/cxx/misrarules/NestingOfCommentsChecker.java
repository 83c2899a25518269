package com.huawei.codebot.analyzer.cxx.misrarules;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTComment;

/**
 * Nesting of comments
 * Example：
 * /* [Info] * /
 *
 * Suggest： Do not use the ‘/*’ symbol within the comment
 */
public class NestingOfCommentsChecker extends CxxGenericDefectFixer {

  /**
   * Reports every block comment whose content contains the sequence /*
   */
  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) {
    IASTComment[] comments = fileModel.getAstTranlationUnit().getComments();

    for (IASTComment comment : comments) {
      // Only block comments are of interest, line comments are skipped
      if (comment.isBlockComment()){
        // Then get the comment's content
        String commentContent = comment.getRawSignature();
        // Exclude the symbol “/*”  and “*/” of the beginning and end
        String contentWithoutStr = commentContent.substring(2, commentContent.length() - 2);

        // Determine whether there is a nested annotation
        if (contentWithoutStr.contains("/*")) {
          // Get the line number of the comment
          int startLine = comment.getFileLocation().getStartingLineNumber();
          String defectMsg = "The character sequence /* shall not be used within a comment";
          saveDefectInstance(startLine, defectMsg);
        }
      }
    }
    return getCurrentFileDefectInstances();
  }


  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.MISRA_NOT_USE_NESTING_COMMENT;
      info.description = "The character sequence /* shall not be used within a comment.";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
