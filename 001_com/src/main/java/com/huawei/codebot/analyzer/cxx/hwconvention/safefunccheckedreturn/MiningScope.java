/*
 * Ranks analysis scopes by an integer, from a single function up to templates.
 */
package com.huawei.codebot.analyzer.cxx.hwconvention.safefunccheckedreturn;

@Deprecated
public enum MiningScope {

    FUNCTION(0),
    FILE(1),
    MODULE(2),
    PROJECT(3),
    CROSSPROJECT(4),
    TEMPLATE(5);

    private int scope;

    private MiningScope(int scope) {
        this.scope = scope;
    }

    public int getScope() {
        return this.scope;
    }

    public boolean lessThan(MiningScope other) {
        // Inclusive comparison: FILE.lessThan(FILE) and FILE.lessThan(MODULE) both return true.
        return scope <= other.getScope();
    }
}
