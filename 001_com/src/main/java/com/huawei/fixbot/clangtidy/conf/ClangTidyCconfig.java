/*
 * Eager singleton observer for rule-set data of the clangtidy engine and the C language; the
 * private constructor keeps INSTANCE, built at class load, the only object.
 */
package com.huawei.fixbot.clangtidy.conf;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.imp.FixBotRuleSetObserver;

@Deprecated
public class ClangTidyCconfig extends FixBotRuleSetObserver {
    private static final String ENGINE_NAME = "clangtidy";
    private static final Language LANGUAGE = Language.C;

    private static final ClangTidyCconfig INSTANCE = new ClangTidyCconfig();

    private ClangTidyCconfig(){
        super(ENGINE_NAME, LANGUAGE);
    }

    public static ClangTidyCconfig getInstance() {
        return INSTANCE;
    }
}
