/*
 * Builds InlayProperties for inline, after-line-end and block inlays. All three attach to the
 * preceding text, sit below it, and get priority Integer.MAX_VALUE - number. So number 0 gets the
 * highest priority, and larger numbers rank lower.
 */
package com.huawei.snap.code.editor;

import com.intellij.openapi.editor.InlayProperties;

class InlayUtils {
    static InlayProperties createInlineProperties(int number) {
        return new InlayProperties()
            .relatesToPrecedingText(true)
            .showAbove(false)
            .priority(Integer.MAX_VALUE - number);
    }

    static InlayProperties createAfterLineEndProperties(int number) {
        return new InlayProperties()
            .relatesToPrecedingText(true)
            .showAbove(false)
            .priority(Integer.MAX_VALUE - number);
    }

    static InlayProperties createBlockProperties(int number) {
        return new InlayProperties()
            .relatesToPrecedingText(true)
            .showAbove(false)
            .priority(Integer.MAX_VALUE - number);
    }
}
