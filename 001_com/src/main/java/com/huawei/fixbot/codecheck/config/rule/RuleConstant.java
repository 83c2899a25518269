/*
 * Shared string constants for rule configuration: criterion categories, node types, language keys
 * and template kinds, plus fixed lists that give their ordering. The lists are wrapped
 * unmodifiable, so any add or set on them throws UnsupportedOperationException instead of changing
 * the shared order.
 */
package com.huawei.fixbot.codecheck.config.rule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 规则配置相关的常量
 */
public class RuleConstant {
    /**
     * COMMON and COMMON_TEMPLATE_TYPE share the value "common", so a bare "common" string cannot
     * tell a criterion category from a template kind.
     */
    public static final String COMMON = "common";
    public static final String COMMON_STANDARD_RULE = "common_standard_rule";
    public static final String COMMON_STANDARD_RECOMMEND = "common_standard_recommend";
    public static final String SECURITY = "security";
    public static final String SECURITY_STANDARD_RULE = "security_standard_rule";
    public static final String SECURITY_STANDARD_RECOMMEND = "security_standard_recommend";

    /**
     * These are the node types of a rule tree; RuleNodeInfo defaults to CRITERION, and
     * RuleConfig.init splits nodes by CRITERION and RULE.
     */
    public static final String CRITERION = "criterion";
    public static final String RULE = "rule";
    public static final String FOLDER = "folder";

    /**
     * Language keys are lowercase; the ordering list pairs each with its Locale.ROOT upper-case
     * form, so "java" and "JAVA" both have a place, and the root locale keeps the mapping fixed
     * even under a Turkish default locale, where "i" would not become "I".
     */
    public static final String C_LAN = "c";
    public static final String CPP_LAN = "c++";
    public static final String CPP_LAN_2 = "cpp";
    public static final String JAVA_LAN = "java";
    public static final String PYTHON_LAN = "python";
    public static final String LUA_LAN = "lua";
    public static final String MICROCODE_LAN = "microcode";
    public static final String GO_LAN = "go";
    public static final String JS_LAN = "javascript";

    /**
     * Template kinds, listed further down in priority order private, public, common.
     */
    public static final String PRIVATE_TEMPLATE_TYPE = "private";
    public static final String PUBLIC_TEMPLATE_TYPE = "public";
    public static final String COMMON_TEMPLATE_TYPE = "common";

    /**
     * Ranks criterion categories: within common and then security, standard rules come first, then
     * recommendations, then the plain category.
     */
    public static final List<String> CRITERION_TYPE_ORDERS = Collections.unmodifiableList(Arrays.asList(COMMON_STANDARD_RULE,
            COMMON_STANDARD_RECOMMEND, COMMON, SECURITY_STANDARD_RULE, SECURITY_STANDARD_RECOMMEND, SECURITY));

    /**
     * 规则集节点类型顺序
     */
    public static final List<String> NODE_TYPE_ORDERS = Collections.unmodifiableList(Arrays.asList(CRITERION, RULE, FOLDER));

    /**
     * 语言顺序, 支持大小写
     */
    public static final List<String> LANGUAGE_ORDERS = Collections.unmodifiableList(Arrays.asList(
            C_LAN, C_LAN.toUpperCase(Locale.ROOT),
            CPP_LAN, CPP_LAN.toUpperCase(Locale.ROOT),
            JAVA_LAN, JAVA_LAN.toUpperCase(Locale.ROOT),
            PYTHON_LAN, PYTHON_LAN.toUpperCase(Locale.ROOT),
            LUA_LAN, LUA_LAN.toUpperCase(Locale.ROOT),
            JS_LAN, JS_LAN.toUpperCase(Locale.ROOT),
            GO_LAN, GO_LAN.toUpperCase(Locale.ROOT),
            MICROCODE_LAN, MICROCODE_LAN.toUpperCase(Locale.ROOT)
    ));

    /**
     * 模板优先级
     */
    public static final List<String> TEMPLATE_ORDERS = Collections.unmodifiableList(
            Arrays.asList(PRIVATE_TEMPLATE_TYPE, PUBLIC_TEMPLATE_TYPE, COMMON_TEMPLATE_TYPE));
}
