/*
 * Lists the states a chat action can be in when it is unavailable, such as no valid method
 * selected, no editor or text selected, waiting on the chat, or a missing plugin. Each constant
 * carries a localized tip from I18nBundle, and SUPPORTED carries the supported-scenarios message.
 */
package com.huawei.snap.chat.model;

import com.huawei.codeelf.common.i18n.I18nBundle;

/**
 * 聊天操作可用枚举类型（操作不可见时使用）
 */
public enum ChatActionAvailableEnum {
    /**
     * supported scenario
     */
    SUPPORTED(I18nBundle.message("supported.scenarios")),
    NO_VALID_METHOD(I18nBundle.message("ut.select.valid.tip")),
    NO_VALID_JAVA_METHOD(I18nBundle.message("java.select.valid.method.tip")),
    NO_VALID_PYTHON_METHOD(I18nBundle.message("python.select.valid.method.tip")),
    NO_VALID_GO_METHOD(I18nBundle.message("go.select.valid.method.tip")),
    WAIT_CHAT_LOAD(I18nBundle.message("wait.chat.load.tip")),
    NOT_SELECT_EDITOR(I18nBundle.message("open.editor.and.select.text.tip")),
    NOT_SELECT_TEXT(I18nBundle.message("select.text.tip")),
    NOT_EMPTY_TEXT(I18nBundle.message("select.not.empty.text.tip")),
    WAIT_CHAT_INIT(I18nBundle.message("wait.chat.init.tip")),
    WAIT_CHAT_DONE(I18nBundle.message("wait.chat.done.tip")),
    WAIT_INLINE_CHAT_END(I18nBundle.message("chat.wait.inline.chat.end")),
    NO_INSTALLED_PYTHON_PLUGIN(I18nBundle.message("install.python.plugin.tip")),
    NO_TEST_CLASS_FILE(I18nBundle.message("no.test.class.file")),
    NO_VALID_JAVA_SCRIPT_FUNCTION(I18nBundle.message("javascript.select.valid.function.tip"));

    private final String description;

    /**
     * Returns the text that was resolved earlier; no bundle lookup happens on this call.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Each message is looked up once, when the enum class is initialized, so the text keeps the
     * locale active at that moment and a later locale change does not update it.
     */
    ChatActionAvailableEnum(String description) {
        this.description = description;
    }
}
