/*
 * Lists the reply languages offered for the chat model. Each constant pairs a display label with a
 * locale code. A static map, built once from every constant, turns a code back into its option and
 * falls back to ENGLISH. toString shows the label, and getChatLangOptions offers only three of the
 * eleven options for selection.
 */
package com.huawei.codeelf.common.settings;

import com.huawei.codeelf.common.i18n.I18nBundle;

import java.util.HashMap;
import java.util.Map;

/**
 * - 大语言模型回复语言设置格式支持
 * > Chinese 中文
 * > English 英语，默认
 * > es 西班牙语
 * > pt-br 葡萄牙
 * > ru 俄语
 * > ja 日语
 * > tr 土耳其语
 * > ko 韩语
 * > fr 法语
 * > de 德语
 *
 * 当前仅支持 中文、英文选项
 */
public enum ChatLangOptions {

    /**
     * The label is read from I18nBundle once, when the enum class is initialized, so a later
     * language change does not update it.
     */
    AUTO(I18nBundle.message("lang.auto.radio.text"), "auto"),

    CHINESE("中文", "Chinese"),

    ENGLISH("English", "English"),

    SPANISH("español", "es"),

    PORTUGUESE("português", "pt-br"),

    RUSSIAN("русский", "ru"),

    JAPANESE("日本語", "ja"),

    TURKISH("Türkçe", "tr"),

    KOREAN("한국어", "ko"),

    FRENCH("français", "fr"),

    GERMAN("Deutsch", "de");

    private final String value;

    private final String locale;

    ChatLangOptions(String value, String locale) {
        this.value = value;
        this.locale = locale;
    }

    private static final Map<String, ChatLangOptions> LOCALE_MAP = new HashMap<>();

    static {
        for (ChatLangOptions option : ChatLangOptions.values()) {
            LOCALE_MAP.put(option.locale, option);
        }
    }

    /**
     * Lookup is exact and case-sensitive: "ja" gives JAPANESE, but "JA", "zh" or null all give
     * ENGLISH.
     */
    public static ChatLangOptions fromLocale(String locale) {
        return LOCALE_MAP.getOrDefault(locale, ENGLISH);
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * A new array is built on each call, so a caller may change it without affecting other
     * callers.
     */
    public static ChatLangOptions[] getChatLangOptions() {
        return new ChatLangOptions[]{AUTO, CHINESE, ENGLISH};
    }

    public String getLocale() {
        return locale;
    }
}
