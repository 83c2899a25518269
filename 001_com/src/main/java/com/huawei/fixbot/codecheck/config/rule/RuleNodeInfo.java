/*
 * Holds one node of a rule tree, a criterion, rule or folder tied to its parent through parentId,
 * with descriptive text, examples, checker name, options and a selection flag that defaults to
 * true; its field names serve as its Gson keys.
 */
package com.huawei.fixbot.codecheck.config.rule;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 规则信息实体类
 */
@Data
public class RuleNodeInfo {
    private static final String NODE_TYPE_RULE = "rule";
    /**
     * Name, language and id default to empty strings, node type to criterion and criterion type to
     * common whenever an object is built through its no-argument constructor and the value is not
     * set.
     */
    private String name = "";
    private String language = "";
    private String id = "";
    private String nodeType = RuleConstant.CRITERION;
    private String parentId;
    private String linkUrl;
    private String severity;
    private String comments;
    private String systemTag;
    private String goodExample;
    private String badExample;
    private String recommend;
    private String demo;
    private String typeName;

    // 选项列表
    private List<Map<String, String>> optionInfos = new ArrayList<>();
    private String checkerName;
    private String criterionType = RuleConstant.COMMON;
    private String versionRuleId;
    private String cwe;
    private String category;
    private String issueType;
    private String subcategory;
    private String itemNo;
    /**
     * Boxed, so order stays null when not set.
     */
    private Double order;

    // 是否激活该条目
    @SerializedName("isChecked")
    private boolean isChecked = true;
}
