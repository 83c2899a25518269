package com.huawei.snap.chat.action;

/**
 * Explain code in the Harmony group (action id code.chat.harmonyExplain, registered at start-up by
 * ChatStartupActivity): the same explanation task as {@link ExplainCodeAction}.
 */
public class HarmonyExplainCodeAction extends ExplainCodeAction {
    public HarmonyExplainCodeAction() {
        super();
    }
}
