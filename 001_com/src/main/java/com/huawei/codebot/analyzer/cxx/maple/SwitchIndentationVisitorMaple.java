package com.huawei.codebot.analyzer.cxx.maple;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.analyzer.cxx.utils.CxxCodeUtils;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.List;

import org.eclipse.cdt.core.dom.ast.ASTVisitor;
import org.eclipse.cdt.core.dom.ast.IASTCaseStatement;
import org.eclipse.cdt.core.dom.ast.IASTDefaultStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;

/**
 * Implements code indentation format checks for Code type from Maple team
 */
public class SwitchIndentationVisitorMaple extends CxxGenericDefectFixer {
  /*
  * Expected indentation of case/default relative to the switch keyword
  */
  private static final int CODE_MAPLE_INDENTATION_LENGTH = 2;

  /**
   * It visits each switch statement
   * Then for each case or default child we verify that it is indented relative to the switch
   */
  private void create(CxxFileModel fileModel) {
    List<String> codeList = fileModel.getFileLines();
    
    // Statements at every depth are visited, so each nested switch is checked against its own
    // keyword column, not the outer one.
    fileModel.getAstTranlationUnit().accept(new ASTVisitor() {
      {
        shouldVisitStatements = true;
      }

      @Override
      public int visit(IASTStatement statement) {
        checkSwitchStatement(codeList, statement);
        // PROCESS_CONTINUE keeps the walk going into child statements, which is how switches
        // nested inside case bodies are reached.
        return PROCESS_CONTINUE;
      }
    });
  }

  private void checkSwitchStatement(List<String> codeList, IASTStatement statement) {
    if (!(statement instanceof IASTSwitchStatement)) {
      return;
    }

    IASTNode[] switchNode = statement.getChildren();

    // A switch with no children has no body to inspect.
    if (switchNode.length < 1) {
      return;
    }

    // switchStartingColumn will return an int value of the column number where the switch statement starts
    int switchStartingColumn = CxxCodeUtils.getSwitchStartPosition(codeList, statement);

    // -1 means no start column was found; such a switch is skipped and nothing is reported for it.
    if (switchStartingColumn == -1) {
      return; // Only returns, if switchStartingColumn is invalid.
    }
    // contentNode is used to get the content in the last element in the body of the switch statement
    IASTNode contentNode = switchNode[switchNode.length - 1];

    // Only direct children of the body are examined, so a case label inside an extra inner block
    // is not checked here.
    IASTNode[] childNode = contentNode.getChildren();

    for (IASTNode nodeName : childNode) {
      if (nodeName instanceof IASTCaseStatement || nodeName instanceof IASTDefaultStatement) {
        int startingColumn = CxxCodeUtils.getStartPosition(codeList, nodeName);
        // The offset must match exactly. With the switch at column 4, a case at column 6 passes,
        // while columns 5 and 8 are both reported.
        if ((startingColumn - switchStartingColumn) != CODE_MAPLE_INDENTATION_LENGTH) {
          // The message is the fixer description, built once in getFixerInfo.
          String defectMsg = this.getFixerInfo().getDescription();
          saveDefectInstance(nodeName.getFileLocation().getStartingLineNumber(), defectMsg);
        }
      }
    }
  }

  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel) throws CodeBotRuntimeException {
    create(fileModel);
    return getCurrentFileDefectInstances();
  }

  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.C_RULE_ID_SWITCH_INDENTATION_MAPLE;
      info.description = "Indent the case or default statement in a switch statement block.";
      fixerInfo = info;
    }
    return fixerInfo;
  }
}
