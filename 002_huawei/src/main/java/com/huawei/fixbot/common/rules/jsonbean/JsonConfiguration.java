/*
 * Groups a category and a language with Rule entries; toString prints the rules through
 * Arrays.toString, so each Rule's own toString shapes its text.
 */
package com.huawei.fixbot.common.rules.jsonbean;

import java.util.Arrays;

public class JsonConfiguration {
    public String category;
    public String language;
    public Rule[] rules;

    @Override
    public String toString() {
        return "JsonConfiguration{" +
                "category='" + category + '\'' +
                ", language='" + language + '\'' +
                ", rules=" + Arrays.toString(rules) +
                '}';
    }
}
