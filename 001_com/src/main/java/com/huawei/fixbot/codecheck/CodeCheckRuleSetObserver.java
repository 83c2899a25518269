/*
 * Keeps, for one engine and language, the rules enabled by the latest rule tree; update clears
 * three maps and rebuilds them from a list of RuleNodeInfo nodes. Criterion nodes are indexed by
 * id first. Rule nodes for this engine whose parent criterion is checked then become enabled rules
 * keyed by name. Each enabled rule is converted into a MammothRuleInfo carrying the category,
 * severity and name parts of its parent criterion. The maps are handed out directly and reflect
 * only the state up to the next update or close.
 */
package com.huawei.fixbot.codecheck;

import com.huawei.fixbot.codecheck.config.rule.RuleNodeInfo;
import com.huawei.fixbot.codecheck.metrics.MammothRuleInfo;
import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.EngineRuleSetObserver;

import java.io.Closeable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CodeCheckRuleSetObserver extends EngineRuleSetObserver<List<RuleNodeInfo>, Map<String, RuleNodeInfo>>
    implements Closeable {
    private static final Logger LOGGER = LogManager.getLogger(CodeCheckRuleSetObserver.class);
    /**
     * Enabled rules keyed by rule name; getProcessedResult and getEnabledRules return this same
     * map.
     */
    protected final Map<String, RuleNodeInfo> enabledRules = new HashMap<>();
    /**
     * Criterion nodes of this language keyed by id, unchecked ones included, so every rule can
     * look up its parent's checked state.
     */
    protected final Map<String, RuleNodeInfo> criterionMap = new HashMap<>();
    /**
     * One MammothRuleInfo per enabled rule, keyed by the same rule names as enabledRules.
     */
    protected final Map<String, MammothRuleInfo> mammothRuleInfoMap = new HashMap<>();

    public CodeCheckRuleSetObserver(String engineName, Language language) {
        super(engineName, language);
    }

    /**
     * 接受到来自主题的消息，更新rule数据
     *
     * @param ruleNodeInfoList 数据
     */
    @Override
    public void update(List<RuleNodeInfo> ruleNodeInfoList) {
        // The maps are cleared before recomputing, so rules and criteria missing or disabled in
        // the new list drop out.
        close();
        calculateEnabledRules(ruleNodeInfoList);
    }

    @Override
    public void close() {
        // close also serves as the reset step of update, so the observer stays usable after it is
        // called.
        enabledRules.clear();
        criterionMap.clear();
        mammothRuleInfoMap.clear();
        LOGGER.info("clear old ruleset for engine {}, language {}", engineName, language.getName());
    }

    /**
     * update的子方法，
     * 遍历并根据ruleNodeInfo配置，生成启用规则表
     *
     * @param ruleNodeInfoList rule set列表
     */
    protected void calculateEnabledRules(List<RuleNodeInfo> ruleNodeInfoList) {
        // criterion映射表
        ruleNodeInfoList.stream()
                .filter(ruleNodeInfo -> Language.getLanguage(ruleNodeInfo.getLanguage()) == language)
                .filter(ruleNodeInfo -> "criterion".equals(ruleNodeInfo.getNodeType()))
                .forEach(ruleNodeInfo -> {
                    // For a repeated criterion id, the first entry stays unless a later one is
                    // checked. Unchecked followed by checked ends with the checked node, while
                    // checked followed by unchecked keeps the first, checked node.
                    if (criterionMap.containsKey(ruleNodeInfo.getId())) {
                        if (ruleNodeInfo.isChecked()) {
                            criterionMap.put(ruleNodeInfo.getId(), ruleNodeInfo);
                        }
                    } else {
                        criterionMap.put(ruleNodeInfo.getId(), ruleNodeInfo);
                    }
                });

        // 映射
        ruleNodeInfoList.stream()
                .filter(ruleNodeInfo -> Language.getLanguage(ruleNodeInfo.getLanguage()) == language)
                .filter(ruleNodeInfo -> engineName.equalsIgnoreCase(ruleNodeInfo.getCheckerName()))
                .filter(this::extraFilter)
                .filter(ruleNodeInfo -> "rule".equals(ruleNodeInfo.getNodeType()))
                .filter(ruleNodeInfo -> criterionMap.get(ruleNodeInfo.getParentId()).isChecked())
                .forEach(ruleNodeInfo -> enabledRules.put(ruleNodeInfo.getName(), ruleNodeInfo));
        // A rule passes only when its language, engine name (compared case-insensitively),
        // extraFilter, node type and parent checked state all match. A later rule with the same
        // name replaces an earlier one.
        LOGGER.info("enabled {} tool rules  for engine {}, language {}",
                enabledRules.size(), engineName, language.getName());

        // 重新映射
        enabledRules.values()
                .forEach(ruleNodeInfo -> mammothRuleInfoMap.put(ruleNodeInfo.getName(), getMammothRuleInfo(ruleNodeInfo)));
    }

    /**
     * Hook for subclasses to narrow the enabled rules further; the default keeps every rule.
     */
    protected boolean extraFilter(RuleNodeInfo ruleNodeInfo) {
        return true;
    }

    private MammothRuleInfo getMammothRuleInfo(RuleNodeInfo ruleNodeInfo) {
        MammothRuleInfo mammothRuleInfo = new MammothRuleInfo();

        mammothRuleInfo.setDefect_type(ruleNodeInfo.getName()); // type should be tool rule id
        mammothRuleInfo.setAnalyzer_name(ruleNodeInfo.getCheckerName());
        // The parent is present here, because enabledRules only holds rules whose parent criterion
        // was found checked in this map.
        RuleNodeInfo criterionNodeInfo = getCriterionMap().get(ruleNodeInfo.getParentId());
        String category = criterionNodeInfo.getCategory();
        if (category != null) {
            try {
                String subcategory = criterionNodeInfo.getSubcategory();
                if (subcategory != null) {
                    mammothRuleInfo.setCriterion_type(category);
                    mammothRuleInfo.setCriterion_major_type(subcategory);
                } else {
                    // Without a subcategory, the category is split at hyphens: "A - B" gives type
                    // "A" and major type "B". With no hyphen, categories[1] throws after the type
                    // has been set, so only the major type stays unset and a warning is logged.
                    String[] categories = category.split("-", -1);
                    mammothRuleInfo.setCriterion_type(categories[0].trim());
                    mammothRuleInfo.setCriterion_major_type(categories[1].trim());
                }
            } catch (PatternSyntaxException | IndexOutOfBoundsException exception) {
                LOGGER.warn(exception);
            }
        }

        mammothRuleInfo.setDefect_level(criterionNodeInfo.getSeverity());
        String name = criterionNodeInfo.getName();
        if (name != null) {
            // 规则中名称分为两段，首个空格前的部分为minor type，之后的部分为description，由于存在没有描述的规则，此处需要进行判空
            try {
                // The limit of 2 keeps every later space in the description: "X.1 Avoid magic
                // numbers" gives minor type "X.1" and description "Avoid magic numbers". A name
                // with no space sets only the minor type.
                String[] names = name.split(" ", 2);
                mammothRuleInfo.setCriterion_minor_type(names[0]);
                if (names.length > 1) {
                    mammothRuleInfo.setCriterion_description(names[1]);
                }
            } catch (PatternSyntaxException patternSyntaxException) {
                LOGGER.warn(patternSyntaxException);
            }
        }

        return mammothRuleInfo;
    }

    @Override
    public String getEngineName() {
        return engineName;
    }

    @Override
    public Language getLanguage() {
        return language;
    }

    /**
     * Returns the live map, not a copy; its contents change on the next update or close.
     */
    @Override
    public Map<String, RuleNodeInfo> getProcessedResult() {
        return enabledRules;
    }

    public Map<String, RuleNodeInfo> getEnabledRules() {
        return enabledRules;
    }

    public Map<String, RuleNodeInfo> getCriterionMap() {
        return criterionMap;
    }

    public Map<String, MammothRuleInfo> getMammothRuleInfoMap() {
        return mammothRuleInfoMap;
    }
}
