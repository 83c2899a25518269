/*
 * Receives rule sets from the client and loads them into the FixBotRuleSetSubject singleton, which
 * is also the subject this RuleSetPlugin exposes. updateJsonRules puts one configuration for each
 * language in supportedLanguages(), using an empty one where none was given. getJsonConfigurations
 * gathers what the registered FixBotRuleSetObserver instances currently hold.
 */
package com.huawei.fixbot.common.lsp.controller;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.lsp.plugins.RuleSetPlugin;
import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.Subject;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetSubject;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;
import com.huawei.fixbot.common.utils.gson.GsonUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.lsp4j.jsonrpc.services.JsonRequest;

public interface FixBotRuleSetController extends LspCustomTaskController, RuleSetPlugin<JsonConfiguration> {
  Logger LOGGER = LogManager.getLogger(FixBotRuleSetController.class);
  @JsonRequest("rules")
  default CompletableFuture<String> receiveRule(String jsonStr) {
    return CompletableFuture.supplyAsync(
        () -> {
          // Parse errors are caught and reported in the acknowledgement string, so the future
          // still completes normally for malformed JSON.
          StringBuilder ackMsg = new StringBuilder();
          try {
            Gson gson = GsonUtil.getGson();
            List<Rule> rules =
                gson.fromJson(
                    jsonStr, new TypeToken<List<Rule>>() {

                    }.getType());
            // Only JsonSyntaxException is caught; any other exception from this call completes the
            // future exceptionally.
            FixBotRuleSetSubject.getInstance().putJsonConfiguration(rules);
            ackMsg.append("json conf file received from client:" + jsonStr);
          } catch (JsonSyntaxException e) {
            ackMsg.append("json conf file received from client but in wrong format:" + jsonStr);
          }
          return ">>: " + ackMsg.toString();
        },
        customTaskExecutor);
  }
  default void updateJsonRules(@Nonnull Collection<JsonConfiguration> jsonConfigurations) {
    // Configurations are keyed by Language, so when two map to the same language the later one in
    // iteration order replaces the earlier.
    HashMap<Language, JsonConfiguration> configuredLanguages = new HashMap<>();
    for (JsonConfiguration jsonConfiguration : jsonConfigurations) {
      configuredLanguages.put(Language.getLanguage(jsonConfiguration.language), jsonConfiguration);
    }
    // Only supported languages are pushed to the subject; configurations for other languages are
    // dropped here.
    for (Language language : supportedLanguages()) {
      if (!configuredLanguages.containsKey(language)) {
        // For example, with two supported languages and a configuration for only one, that one is
        // put as given and the other gets this empty configuration carrying just its name, so the
        // subject holds an entry for each supported language.
        JsonConfiguration dummyConfig = new JsonConfiguration();
        dummyConfig.language = language.getName();
        FixBotRuleSetSubject.getInstance().putJsonConfiguration(dummyConfig);
        LOGGER.info("Language {} does not have any ruleset, checks will not be available", language.getName());
      } else {
        FixBotRuleSetSubject.getInstance().putJsonConfiguration(configuredLanguages.get(language));
      }
    }
  }
  @Nonnull
  @Override
  default Subject<JsonConfiguration> getSubject() {
    return FixBotRuleSetSubject.getInstance();
  }
  Set<Language> supportedLanguages();
  /**
   * Observers of other types are skipped, and the results are collected into a set rather than a
   * list.
   */
  default Set<JsonConfiguration> getJsonConfigurations() {
    HashSet<JsonConfiguration> set = new HashSet<>();
    for (Observer<JsonConfiguration> observer : registerObserver()) {
      if (observer instanceof FixBotRuleSetObserver) {
        FixBotRuleSetObserver ruleSetConfig = (FixBotRuleSetObserver) observer;
        set.add(ruleSetConfig.getJsonConfiguration());
      }
    }
    return set;
  }
}
