package com.huawei.fixbot.common.mergekey;

import org.eclipse.lsp4j.CodeAction;

/**
 * checkResult
 **/
public class CheckResult {
  /**
   * Immutable pairing of a code action with its merge key. Neither value is checked for null.
   */
  private final CodeAction action;
  private final String mergeKey;


  /**
   * Constructor
   *
   * @param action code action
   * @param mergeKey merge key of the action
   */
  public CheckResult(CodeAction action, String mergeKey) {
    this.action = action;
    this.mergeKey = mergeKey;
  }

  public String getMergeKey() {
    return mergeKey;
  }

  public CodeAction getAction() {
    return action;
  }
}
