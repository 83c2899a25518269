package com.huawei.snap.chat.action;

/**
 * Add comment in the Harmony group (action id code.chat.harmonyAddComment, registered at start-up by
 * ChatStartupActivity): the same comment task as {@link AddCommentAction}.
 */
public class HarmonyAddCommentAction extends AddCommentAction {
    public HarmonyAddCommentAction() {
        super();
    }
}
