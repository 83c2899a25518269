package com.huawei.codebot.analyzer.cxx.his;

import com.huawei.codebot.analyzer.cxx.CxxGenericDefectFixer;
import com.huawei.codebot.analyzer.cxx.DefectFixerType4C;
import com.huawei.codebot.codeparsing.cxx.CXXRuleOptions;
import com.huawei.codebot.codeparsing.cxx.CxxFileModel;
import com.huawei.codebot.framework.FixerInfo;
import com.huawei.codebot.framework.exception.CodeBotRuntimeException;
import com.huawei.codebot.framework.model.DefectInstance;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.core.dom.ast.IASTBreakStatement;
import org.eclipse.cdt.core.dom.ast.IASTCompoundStatement;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDeclarator;
import org.eclipse.cdt.core.dom.ast.IASTFunctionDefinition;
import org.eclipse.cdt.core.dom.ast.IASTIfStatement;
import org.eclipse.cdt.core.dom.ast.IASTNode;
import org.eclipse.cdt.core.dom.ast.IASTStatement;
import org.eclipse.cdt.core.dom.ast.IASTSwitchStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Description: This class is a function scanner which limits the number of non-cyclic execution
 * paths in functions. By default, the number of paths cannot exceed 80.
 */
public class NonCyclePathLimitedChecker extends CxxGenericDefectFixer {

  // Logger for logging parser details.
  private static final Logger logger =
      LoggerFactory.getLogger(NonCyclePathLimitedChecker.class);

  /**
   * check() replaces this value on every run with the configured rule option, using the current
   * value as the fallback.
   */
  private static int maxNoCyclePath = 80;

  private void check(CxxFileModel fileModel) {
    maxNoCyclePath = CXXRuleOptions.getLocalOrGlobalOptionAsInteger(
        DefectFixerType4C.C_RULE_ID_NONCYCLE_PATH_LIMITED.name(), "MAX_NONCYCLE_PATH",
        maxNoCyclePath);
    checkChildren(fileModel.getAstTranlationUnit());
  }

  private void checkChildren(IASTNode parent) {
    IASTNode[] childreNodes = parent.getChildren();
    for (IASTNode ele : childreNodes) {
      // Other nodes are searched too, so functions inside a namespace, a linkage block or a class
      // body are examined as well.
      if (ele instanceof IASTFunctionDeclarator || ele instanceof IASTFunctionDefinition) {
        checkOneNode(ele);
      } else {
        checkChildren(ele);
      }
    }
  }

  private void checkOneNode(IASTNode eleNodeNode) {
    IASTNode[] eleChildren = eleNodeNode.getChildren();
    // Record the first level if or switch statement
    List<IASTStatement> controlStmtList = new ArrayList<IASTStatement>();
    // Only if and switch statements placed directly in the function body are collected. Statements
    // nested inside loops or other blocks contribute nothing.
    for (IASTNode node : eleChildren) {
      if (node instanceof IASTCompoundStatement) {
        IASTNode[] stateChildren = node.getChildren();
        for (IASTNode stateNode : stateChildren) {
          if (stateNode instanceof IASTIfStatement || stateNode instanceof IASTSwitchStatement) {
            controlStmtList.add((IASTStatement) stateNode);
          }
        }
      }
    }
    // A function with no such statement has a single path and is never reported.
    if (controlStmtList.size() == 0) {
      // The unit does not have control statements such as if and switch.
      return;
    }

    // multiply the number of non-cyclic paths at all levels.
    int nonCyclePath = calculSameLeveStmt(controlStmtList);
    if (nonCyclePath > maxNoCyclePath) {
      // The message appends the measured path count to the rule description.
      String defectMsg = getFixerInfo().getDescription() + ", " + nonCyclePath + " in fact";
      saveDefectInstance(eleNodeNode.getFileLocation().getStartingLineNumber(),
          defectMsg);
    }
  }

  /**
   * Paths of sequential statements multiply. Two ifs without else give 2 * 2 = 4 paths. An empty
   * list yields 1.
   */
  private int calculSameLeveStmt(List<IASTStatement> controlStmtList) {
    int nonCyclePath = 1;
    if (controlStmtList == null) {
      return nonCyclePath;
    }
    for (IASTStatement stmtND : controlStmtList) {
      long product = (long) nonCyclePath * (stmtND instanceof IASTIfStatement
          ? calcuNPathOfEachStmt((IASTIfStatement) stmtND)
          : calcuNPathOfEachStmt((IASTSwitchStatement) stmtND));
      nonCyclePath = (int) Math.min(product, Integer.MAX_VALUE);
    }
    return nonCyclePath;
  }

  /**
   * Calculate the number of non-cyclic execution paths of the if else statement.
   * 
   * @param stmtND CPPASTIfStatement node
   * @return number of non-cyclic execution paths of the if statement.
   */
  private int calcuNPathOfEachStmt(IASTIfStatement stmtND) {
    // The then and else paths add up, and a missing else counts as one path. For example, "if (a)
    // x;" gives 1 + 1 = 2, and if / else if / else gives 1 + (1 + 1) = 3.
    long nPathNumber = 0;
    // if then
    IASTStatement thenStmt = stmtND.getThenClause();
    IASTNode[] thenChildren = (thenStmt == null) ? null : thenStmt.getChildren();
    // A then clause that is not a block, an if or a switch has no if or switch children, so its
    // list is empty and it contributes 1.
    if (thenChildren == null) {
      // If the then branch is null, the number of paths increases by 1.
      nPathNumber += 1;
    } else if (thenStmt instanceof IASTIfStatement || thenStmt instanceof IASTSwitchStatement) {
      List<IASTStatement> controlStmtList = new ArrayList<IASTStatement>();
      controlStmtList.add(thenStmt);
      nPathNumber += calculSameLeveStmt(controlStmtList);
    } else {
      // List records the first level if or switch statement.
      List<IASTStatement> controlStmtList = new ArrayList<IASTStatement>();
      for (IASTNode node : thenChildren) {
        if (node instanceof IASTIfStatement || node instanceof IASTSwitchStatement) {
          controlStmtList.add((IASTStatement) node);
        }
      }
      nPathNumber += calculSameLeveStmt(controlStmtList);
    }
    
    // if else
    IASTStatement elseStmt = stmtND.getElseClause();
    IASTNode[] elseChildren = (elseStmt == null) ? null : elseStmt.getChildren();
    if (elseChildren == null) {
      // If the else branch is null, the number of paths increases by 1.
      nPathNumber += 1;
    } else if (elseStmt instanceof IASTIfStatement || elseStmt instanceof IASTSwitchStatement) {
      // If else if or else switch .
      List<IASTStatement> controlStmtList = new ArrayList<IASTStatement>();
      controlStmtList.add(elseStmt);
      nPathNumber += calculSameLeveStmt(controlStmtList);
    } else {
      // else
      List<IASTStatement> controlStmtList = new ArrayList<IASTStatement>();
      for (IASTNode node : elseChildren) {
        if (node instanceof IASTIfStatement || node instanceof IASTSwitchStatement) {
          controlStmtList.add((IASTStatement) node);
        }
      }
      nPathNumber += calculSameLeveStmt(controlStmtList);
    }
    return (int) Math.min(nPathNumber, Integer.MAX_VALUE);
  }

  /**
   * Calculate the number of non-cyclic execution paths of the switch statement.
   * 
   * @param stmtND CPPASTSwitchStatement node.
   * @return Number of non-cyclic paths.
   */
  private int calcuNPathOfEachStmt(IASTSwitchStatement stmtND) {
    // Each segment ending at a break contributes the product of its if and switch statements, and
    // the segments are added together. Cases that fall through without a break merge into one
    // segment. The last child also closes a segment, after it is itself collected. A body of
    // "case 1: f(); break; case 2: g(); break;" gives 1 + 1 = 2.
    long nPathNumber = 0;
    // The switch is assumed to have a body.
    IASTNode[] eleChildren = stmtND.getBody().getChildren();
    List<IASTStatement> controlStmtList = new ArrayList<IASTStatement>();
    // One the switch, all first level if or switch statement between the two 'break' statements
    // are extracted.
    for (int i = 0; i < eleChildren.length; i++) {
      IASTNode node = eleChildren[i];
      if (node instanceof IASTIfStatement || node instanceof IASTSwitchStatement) {
        controlStmtList.add((IASTStatement) node);
      }
      if (node instanceof IASTBreakStatement || i == eleChildren.length - 1) {
        nPathNumber += calculSameLeveStmt(controlStmtList);
        controlStmtList = new ArrayList<IASTStatement>();
      }
    }
    return (int) Math.min(nPathNumber, Integer.MAX_VALUE);
  }

  @Override
  public List<DefectInstance> detectDefectsForFileModel(CxxFileModel fileModel)
      throws CodeBotRuntimeException {
    check(fileModel);

    return getCurrentFileDefectInstances();
  }

  @Override
  public FixerInfo getFixerInfo() {
    if (fixerInfo == null) {
      FixerInfo info = new FixerInfo();
      info.type = DefectFixerType4C.C_RULE_ID_NONCYCLE_PATH_LIMITED;
      info.description =
          "The number of non-cyclic execution paths (Metrics name: "
          + "PATH) must be smaller"
          + " or equal than 80";
      fixerInfo = info;
    }
    return fixerInfo;
  }

}
