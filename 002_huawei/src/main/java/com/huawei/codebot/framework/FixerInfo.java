/*
 * Describes one fixer: its rule type, a description, a supported-languages string and whether user
 * configuration is supported. The fields are public and also exposed through getters and setters,
 * so both routes read and write the same state. Each field starts as null or false.
 */
package com.huawei.codebot.framework;

public class FixerInfo {
    public IRuleType type = null;
    public String description = null;
    public String supportLanguages = null;
    public boolean supportUserConfig = false;

    public IRuleType getType() {
        return type;
    }

    public void setType(IRuleType type) {
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSupportLanguages() {
        return supportLanguages;
    }

    public void setSupportLanguages(String supportLanguages) {
        this.supportLanguages = supportLanguages;
    }

    public boolean isSupportUserConfig() {
        return supportUserConfig;
    }

    public void setSupportUserConfig(boolean supportUserConfig) {
        this.supportUserConfig = supportUserConfig;
    }

}
