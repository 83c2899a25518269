/*
 * Deprecated eager singleton bound to Language.C; the private constructor keeps INSTANCE as the
 * only object.
 */
package com.huawei.fixbot.codecheckcdt.conf;

import com.huawei.fixbot.common.Language;

@Deprecated
public class CodeCheckCconfig extends CodeCheckConfig {
    private static final Language LANGUAGE = Language.C;
    private static final CodeCheckCconfig INSTANCE = new CodeCheckCconfig();

    private CodeCheckCconfig() {
        super(LANGUAGE);
    }

    public static CodeCheckCconfig getInstance() {
        return INSTANCE;
    }
}
