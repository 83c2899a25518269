/*
 * Collects, for one engine and one language, the checkers switched on by the current JSON rule
 * configuration. Each update whose language matches replaces the stored configuration, clears the
 * earlier results, and rebuilds the enabled checker list plus the checker-to-rule name and id
 * maps. Updates for other languages are ignored. The getters hand out these live collections, so
 * callers see later updates.
 */
package com.huawei.fixbot.common.rules.imp;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ruleObserver
 **/
public class FixBotRuleSetObserver extends EngineRuleSetObserver<JsonConfiguration, List<String>> implements Closeable {
  private static final Logger LOGGER = LogManager.getLogger(FixBotRuleSetObserver.class);

  /**
   * Stays null until the first matching update arrives.
   */
  protected JsonConfiguration jsonConfiguration = null;
  protected final HashMap<String, String> checkerToRuleNameMap = new HashMap<>();
  protected final HashMap<String, String> checkerToRuleIdMap = new HashMap<>();
  /**
   * Keeps rule order, and may list a checker more than once if several enabled rules name it.
   */
  protected final List<String> enabledCheckerList = new ArrayList<>();

  /**
   * Constructor
   *
   * @param engineName  The engine whose checkers this observer collects
   * @param language    The development language of the rule configuration
   */
  public FixBotRuleSetObserver(String engineName, Language language) {
    super(engineName, language);
  }

  /**
   * updateConfiguration
   *
   * @param jsonConfiguration Rule configuration not involving language types
   */
  public void updateConfiguration(JsonConfiguration jsonConfiguration) {
    this.jsonConfiguration = jsonConfiguration;
    // clear old
    this.close();
    calculateEnabledRules();
  }

  /**
   * update Update rules within the observer scope
   * @param jsonConfiguration 新增加的规则配置
   */
  @Override
  public void update(JsonConfiguration jsonConfiguration) {
    // The language name is trimmed before lookup; the subject sends every configuration to every
    // observer, so this check decides which ones apply here.
    if(this.language != Language.getLanguage(jsonConfiguration.language.trim())){
      return;
    }
    updateConfiguration(jsonConfiguration);
  }

  /**
   * close Clear the original rule set
   */
  @Override
  public void close() {
    enabledCheckerList.clear();
    checkerToRuleNameMap.clear();
    checkerToRuleIdMap.clear();
    LOGGER.info("clear old ruleset for engine {}, language {}", this.engineName, this.language.getName());
  }

  /**
   * calculateEnabledRules
   * Map all enabled checkers
   */
  protected void calculateEnabledRules() {
    // With no configuration or no rules, all collections remain empty after close.
    if (jsonConfiguration == null) {
      return;
    }
    Rule[] ruleArray = jsonConfiguration.rules;
    if (ruleArray == null || ruleArray.length == 0) {
      return;
    }
    for (Rule rule : ruleArray) {
      if (rule.enabled) {
        for (int i = 0; i < rule.checkers.length; i++) {
          // Tool names match case-insensitively, so tool "eng" matches engine name "ENG".
          if (engineName.equalsIgnoreCase(rule.checkers[i].tool)) {
            enabledCheckerList.add(rule.checkers[i].checker);
            // When the same checker appears in several enabled rules, the maps keep the name and
            // id of the last such rule.
            checkerToRuleNameMap.put(rule.checkers[i].checker, rule.name);
            checkerToRuleIdMap.put(rule.checkers[i].checker, rule.id);
          }
        }

      }
    }
    LOGGER.info("enabled {} rules  for engine {}, language {}", enabledCheckerList.size(), this.engineName, this.language.getName());
  }

  public JsonConfiguration getJsonConfiguration(){
    return jsonConfiguration;
  }

  @Override
  public String getEngineName() {
    return engineName;
  }

  @Override
  public Language getLanguage(){
    return language;
  }

  /**
   * Returns the live map, which the next matching update clears and refills.
   */
  public  HashMap<String, String> getCheckerToRuleNameMap() {
    return  checkerToRuleNameMap;
  }

  public  HashMap<String, String> getCheckerToRuleIdMap() {
    return  checkerToRuleIdMap;
  }

  @Override
  public List<String> getProcessedResult() {
    // This is the same list instance that getEnabledCheckerList returns.
    return enabledCheckerList;
  }

  public List<String> getEnabledCheckerList(){
    return enabledCheckerList;
  }
}
