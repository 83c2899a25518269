/*
 * Process-wide holder of the current JSON rule configuration per language, and publisher of
 * changes to registered observers. A whole configuration replaces the stored one for its language
 * string. Single rules or rule lists overwrite matching rules, by trimmed id, inside the stored
 * configurations' arrays. Each changed configuration then goes to every observer, and each
 * observer filters by language itself. The map and observer list are static, so all callers share
 * them through getInstance.
 */
package com.huawei.fixbot.common.rules.imp;

import com.huawei.fixbot.common.rules.Observer;
import com.huawei.fixbot.common.rules.Subject;
import com.huawei.fixbot.common.rules.jsonbean.JsonConfiguration;
import com.huawei.fixbot.common.rules.jsonbean.Rule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ruleSetSubject
 **/
public class FixBotRuleSetSubject implements Subject<JsonConfiguration> {
    private static final Logger LOGGER = LogManager.getLogger(FixBotRuleSetSubject.class);
    /**
     * Key: language identifier, value: its json configuration
     */
    private static final HashMap<String, JsonConfiguration> LANGUAGE_JSON_CONF_MAP = new HashMap<>();

    private static volatile FixBotRuleSetSubject singleton = null;

    private static final List<Observer<JsonConfiguration>> observerList = new ArrayList<>();

    /**
     * Synchronized, so concurrent first calls still build only one instance.
     */
    public static synchronized FixBotRuleSetSubject getInstance() {
        if (null == singleton) {
            singleton = new FixBotRuleSetSubject();
        }
        return singleton;
    }

    /**
     * Store Json configuration file
     *
     * @param jsonConfiguration Client rule files without indicating programming languages
     */
    public void putJsonConfiguration(JsonConfiguration jsonConfiguration) {
        // Replaces any earlier configuration for the same language string before observers are
        // told.
        LANGUAGE_JSON_CONF_MAP.put(jsonConfiguration.language, jsonConfiguration);
        notifyObservers(jsonConfiguration);
    }

    /**
     * Replace a single rule by id in the first configuration containing it
     *
     * @param rule updated rule
     */
    public void putJsonConfiguration(Rule rule) {
        boolean isFoundRule = false;
        // Stops at the first configuration holding the id; other configurations with the same id
        // keep their old rule.
        Iterator<JsonConfiguration> iterator = LANGUAGE_JSON_CONF_MAP.values().iterator();
        while (iterator.hasNext() && !isFoundRule) {
            JsonConfiguration currentJson = iterator.next();
            Rule[] rules = currentJson.rules;
            if (rules == null || rules.length <= 0) {
                continue;
            }
            for (int i = 0; i < rules.length; i++) {
                if (rules[i].id.trim().equals(rule.id.trim())) {
                    // The rule array is modified in place, so anyone holding the stored
                    // configuration sees the change.
                    rules[i] = rule;
                    isFoundRule = true;
                    // Only the configuration that changed is sent; an id that matches nothing
                    // changes nothing and notifies no one.
                    notifyObservers(currentJson);
                    break;
                }
            }
        }
    }

    /**
     * Search and replace rules by id
     *
     * @param ruleList updated rules
     */
    public void putJsonConfiguration(List<Rule> ruleList) {
        if (ruleList == null || ruleList.isEmpty()) {
            return;
        }
        // A set, so a configuration in which several rules were replaced is notified only once.
        HashSet<JsonConfiguration> set = new HashSet<>();
        for (JsonConfiguration currentJson : LANGUAGE_JSON_CONF_MAP.values()) {
            Rule[] rules = currentJson.rules;
            if (rules == null) {
                continue;
            }
            for (Rule updatedRule : ruleList) {
                // Every configuration is searched, but within one configuration only the first
                // rule with a matching id is replaced.
                for (int i = 0; i < rules.length; i++) {
                    if (rules[i].id.trim().equals(updatedRule.id.trim())) {
                        rules[i] = updatedRule;
                        set.add(currentJson);
                        break;
                    }
                }
            }
        }
        set.forEach(this::notifyObservers);
    }

    /**
     * registerObserver Register observers
     *
     * @param o observer to register
     */
    @Override
    public void registerObserver(Observer<JsonConfiguration> o) {
        // Null is ignored; the same observer can be added twice and would then be notified twice.
        if (o != null) {
            observerList.add(o);
        }
    }

    /**
     * removeObserver Move out the observer
     *
     * @param o observer to remove
     */
    @Override
    public void removeObserver(Observer<JsonConfiguration> o) {
        if (o != null) {
            for (Observer<JsonConfiguration> observer : observerList) {
                if (observer.equals(o)) {
                    // Breaks right after removal because continuing a for-each over the modified
                    // ArrayList would throw ConcurrentModificationException; only the first equal
                    // entry is removed.
                    observerList.remove(observer);
                    break;
                }
            }
        }
    }

    /**
     * notifyObservers
     *
     * @param updatedRules configuration passed to every observer
     */
    @Override
    public void notifyObservers(@Nonnull JsonConfiguration updatedRules) {
        // Observers run synchronously on the caller's thread, in registration order.
        for (Observer<JsonConfiguration> jsonConfigurationObserver : observerList) {
            jsonConfigurationObserver.update(updatedRules);
        }
    }
}
