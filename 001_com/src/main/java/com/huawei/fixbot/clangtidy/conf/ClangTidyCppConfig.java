/*
 * Eager singleton observer for rule-set data of the clangtidy engine and the C++ language; the
 * private constructor keeps INSTANCE, built at class load, the only object.
 */
package com.huawei.fixbot.clangtidy.conf;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;

@Deprecated
public class ClangTidyCppConfig extends FixBotRuleSetObserver {
    private static final String ENGINE_NAME = "clangtidy";
    private static final Language LANGUAGE = Language.CPP;

    private static final ClangTidyCppConfig INSTANCE = new ClangTidyCppConfig();

    private ClangTidyCppConfig(){
        super(ENGINE_NAME, LANGUAGE);
    }

    public static ClangTidyCppConfig getInstance() {
        return INSTANCE;
    }
}
