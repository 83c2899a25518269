package com.huawei.fixbot.common.lsp.plugins;

import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.Subject;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Rule set plugin
 **/
public interface RuleSetPlugin<T> {
  /**
   * Getting observation subjects
   *
   * @return the subject
   */
  @Nonnull
  Subject<T> getSubject();

  /**
   * Registration observer
   *
   * @return observers to register
   */
  @Nonnull
  List<? extends Observer<T>> registerObserver();

  /**
   * Initialize the rule set
   */
  default void init() {
    // FixBotRuleSetSubject accepts duplicates, so calling init twice registers each observer
    // twice.
    registerObserver().forEach(getSubject()::registerObserver);
  }

  /**
   * Recheck all cached files
   */
  void recheckAllCachedFileAsync();
}
