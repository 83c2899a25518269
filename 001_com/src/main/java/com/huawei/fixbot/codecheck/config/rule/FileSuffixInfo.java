/*
 * Holds two maps from a key to a list of file suffixes, one for checkers and one for languages;
 * both start empty, not null.
 */
package com.huawei.fixbot.codecheck.config.rule;

import lombok.Data;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * checker 及语言对应的文件后缀配置
 */
@Data
public class FileSuffixInfo {
    private Map<String, List<String>> checkerSuffixes = new HashMap<>();
    private Map<String, List<String>> languageSuffixes = new HashMap<>();
}
