/*
 * Deprecated eager singleton bound to Language.CPP; the private constructor keeps INSTANCE as the
 * only object.
 */
package com.huawei.fixbot.codecheckcdt.conf;

import com.huawei.fixbot.common.Language;

@Deprecated
public class CodeCheckCppConfig extends CodeCheckConfig {
    private static final Language LANGUAGE = Language.CPP;
    private static final CodeCheckCppConfig INSTANCE = new CodeCheckCppConfig();

    private CodeCheckCppConfig() {
        super(LANGUAGE);
    }

    public static CodeCheckCppConfig getInstance() {
        return INSTANCE;
    }
}
