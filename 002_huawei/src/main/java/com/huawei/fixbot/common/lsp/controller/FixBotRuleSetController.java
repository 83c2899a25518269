/*
 * Receives rule updates over the "rules" JSON-RPC request and routes them, along with per-language
 * startup configurations, into the shared FixBotRuleSetSubject singleton. That subject pushes each
 * changed configuration to its registered observers. updateJsonRules makes sure every language
 * from supportedLanguages gets a configuration. getJsonConfigurations reads back the configuration
 * each FixBotRuleSetObserver currently holds.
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

/**
 * RPC interface for obtaining rule set files
 */
public interface FixBotRuleSetController extends RuleSetPlugin<JsonConfiguration> {
    Logger LOGGER = LogManager.getLogger(FixBotRuleSetController.class);

    /**
     * Add ruleset configuration through Json request
     *
     * @param jsonStr JSON array of rules
     * @return acknowledgement message
     */
    @JsonRequest("rules")
    default CompletableFuture<String> receiveRule(String jsonStr) {
        // The acknowledgement is built up here so that both the success path and the
        // malformed-JSON path return a message rather than failing the request.
        StringBuilder ackMsg = new StringBuilder();
        try {
            Gson gson = GsonUtil.getGson();
            // Gson yields null for a null body, and the subject returns early for a null or empty
            // list, so nothing changes in that case.
            List<Rule> ruleList = gson.fromJson(jsonStr, new TypeToken<List<Rule>>() {
            }.getType());
            // Each parsed rule replaces the stored rule with the same trimmed id; rules whose id
            // is not found anywhere are not added.
            FixBotRuleSetSubject.getInstance().putJsonConfiguration(ruleList);
            ackMsg.append("json conf file received from client:" + jsonStr);
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors are caught here, and the stored configurations stay as they
            // were.
            ackMsg.append("json conf file received from client but in wrong format:" + jsonStr);
        }
        return CompletableFuture.supplyAsync(() -> ">>: " + ackMsg.toString());
    }

    /**
     * Publishes one configuration per supported language, so observers of every supported language
     * are updated, even for languages the caller passed nothing for.
     */
    default void updateJsonRules(@Nonnull Collection<JsonConfiguration> jsonConfigurations) {
        HashMap<Language, JsonConfiguration> configuredLanguages = new HashMap<>();
        for (JsonConfiguration jsonConfiguration : jsonConfigurations) {
            // If two configurations resolve to the same Language, the one iterated later wins.
            configuredLanguages.put(Language.getLanguage(jsonConfiguration.language), jsonConfiguration);
        }
        // Configurations for languages outside supportedLanguages are never published.
        for (Language language : supportedLanguages()) {
            if (!configuredLanguages.containsKey(language)) {
                // A fresh configuration with only its language set is published, so this
                // language's observers are reset from any earlier configuration.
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
        // All implementations share the one subject, so rules received by any controller reach
        // every registered observer.
        return FixBotRuleSetSubject.getInstance();
    }

    /**
     * Decides which languages updateJsonRules publishes a configuration for.
     */
    Set<Language> supportedLanguages();

    /**
     * Obtain the Json configurations of all registered observers
     *
     * @return set of Json configurations
     */
    default Set<JsonConfiguration> getJsonConfigurations(){
        HashSet<JsonConfiguration> set = new HashSet<>();
        // Calls registerObserver again, so the result reflects whatever list the implementation
        // returns at this moment.
        for (Observer<JsonConfiguration> observer : registerObserver()) {
            if(observer instanceof FixBotRuleSetObserver){
                FixBotRuleSetObserver ruleSetConfig = (FixBotRuleSetObserver) observer;
                // This may add null for an observer that has not yet received a configuration;
                // equal configurations collapse in the HashSet.
                set.add(ruleSetConfig.getJsonConfiguration());
            }
        }
        return set;
    }
}
