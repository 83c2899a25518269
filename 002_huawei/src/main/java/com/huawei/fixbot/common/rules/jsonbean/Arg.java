/*
 * Holds one key/value argument with an optional default value as plain public fields, which three
 * constructors fill in part or in full.
 */
package com.huawei.fixbot.common.rules.jsonbean;

public class Arg {

    public String key;
    public String value;
    public String default_value;

    public Arg(String key, String value, String default_value) {
        this.key = key;
        this.value = value;
        this.default_value = default_value;
    }

    /**
     * Leaves default_value null, so toString prints it as the text null.
     */
    public Arg(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public Arg() {
    }

    @Override
    public String toString() {
        return "Arg{" +
                "key='" + key + '\'' +
                ", value='" + value + '\'' +
                ", default_value='" + default_value + '\'' +
                '}';
    }
}
