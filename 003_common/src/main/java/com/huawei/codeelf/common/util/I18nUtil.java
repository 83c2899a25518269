/*
 * Decides which language the plugin's UI and chat should use, from persisted user choices and the
 * IDE's own locale. getLocaleLanguage applies the stored switch flag and otherwise falls back to
 * isChineseLang. getXLanguage and getChatLanguage build on that answer. getPreferredLanguage turns
 * an AUTO choice into a ChatLangOptions locale code through IDE_LOCALE_MAP, or passes any other
 * choice through ChatLangOptions.fromLocale.
 */
package com.huawei.codeelf.common.util;

import com.huawei.codeelf.common.settings.ChatLangOptions;
import com.huawei.codeelf.common.settings.CodeElfPersistentState;
import com.intellij.DynamicBundle;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class I18nUtil {

    private static final Logger log = LoggerFactory.getLogger(I18nUtil.class);

    public static final String LOCALE_LANG_ZH = "zh";
    public static final String X_LANGUAGE_ZH = "zh-cn";
    public static final String LOCALE_LANG_EN = "en";
    public static final String X_LANGUAGE_EN = "en-us";

    /**
     * Both bare-language and country locales are listed because Locale.equals also compares the
     * country, so an IDE locale of zh_CN would not match a plain "zh" key.
     */
    private static final Map<Locale, ChatLangOptions> IDE_LOCALE_MAP = new HashMap<Locale, ChatLangOptions>() {
        {
            put(Locale.CHINESE, ChatLangOptions.CHINESE);
            put(Locale.CHINA, ChatLangOptions.CHINESE);
            put(Locale.SIMPLIFIED_CHINESE, ChatLangOptions.CHINESE);
            put(Locale.TRADITIONAL_CHINESE, ChatLangOptions.CHINESE);
            put(Locale.ENGLISH, ChatLangOptions.ENGLISH);
            put(Locale.JAPANESE, ChatLangOptions.JAPANESE);
            put(Locale.JAPAN, ChatLangOptions.JAPANESE);
            put(Locale.KOREAN, ChatLangOptions.KOREAN);
            put(Locale.KOREA, ChatLangOptions.KOREAN);
            put(Locale.FRENCH, ChatLangOptions.FRENCH);
            put(Locale.FRANCE, ChatLangOptions.FRENCH);
            put(Locale.GERMAN, ChatLangOptions.GERMAN);
            put(Locale.GERMANY, ChatLangOptions.GERMAN);
        }
    };

    private I18nUtil() {
    }

    /**
     * Detects a Chinese IDE by whether the File menu's template text contains "文件", not by reading
     * the locale; gives false when that action is not registered or has no text.
     */
    public static boolean isChineseLang() {
        AnAction fileMenuGroup = ActionManager.getInstance().getAction("FileMenu");
        if (fileMenuGroup == null) {
            return false;
        }
        String text = fileMenuGroup.getTemplatePresentation().getText();
        return text != null && text.contains("文件");
    }

    /**
     * Flag 1 forces Chinese and 2 forces English; any other value, e.g. 0, defers to the menu-text
     * check, so the result is only ever "zh" or "en".
     */
    public static String getLocaleLanguage() {
        int langSwitchFlag = CodeElfPersistentState.getInstance().langSwitchFlag;
        if (langSwitchFlag == 1) {
            return LOCALE_LANG_ZH;
        } else if (langSwitchFlag == 2) {
            return LOCALE_LANG_EN;
        }
        return isChineseLang() ? LOCALE_LANG_ZH : LOCALE_LANG_EN;
    }

    /**
     * Turns the two-letter answer into a region-qualified tag: "zh" gives "zh-cn", anything else
     * "en-us".
     */
    public static String getXLanguage() {
        return LOCALE_LANG_ZH.equals(getLocaleLanguage()) ? X_LANGUAGE_ZH : X_LANGUAGE_EN;
    }

    /**
     * With the preferred-language feature off, chat follows the UI language. Otherwise Chinese is
     * chosen for a stored CHINESE choice, or for AUTO with one of the four Chinese IDE locales;
     * every other choice, Japanese or Korean included, yields "en".
     */
    public static String getChatLanguage() {
        if (!VersionUtil.enableChatPreferredLanguage()) {
            return getLocaleLanguage();
        }

        String chatLangChoose = CodeElfPersistentState.getInstance().chatLangSwitchFlag;
        Locale ideLocale = getIDELocale();
        if (ChatLangOptions.CHINESE.getLocale().equals(chatLangChoose) ||
                (ChatLangOptions.AUTO.getLocale().equals(chatLangChoose) &&
                        (Locale.CHINESE.equals(ideLocale) || Locale.CHINA.equals(ideLocale)
                                || Locale.SIMPLIFIED_CHINESE.equals(ideLocale) || Locale.TRADITIONAL_CHINESE.equals(ideLocale)))) {
            return LOCALE_LANG_ZH;
        }
        return LOCALE_LANG_EN;
    }

    /**
     * 从IDE直接获得当前Locale
     */
    public static Locale getIDELocale() {
        return DynamicBundle.getLocale();
    }

    /**
     * For AUTO, an IDE locale of Locale.JAPAN returns JAPANESE's locale, while an unmapped locale
     * such as Spanish returns its bare language code "es". Any other input is normalised through
     * ChatLangOptions.fromLocale.
     */
    public static String getPreferredLanguage(String locale) {
        if (ChatLangOptions.AUTO.getLocale().equals(locale)) {
            Locale ideLocale = getIDELocale();
            log.info("DynamicBundle.getLocale() = {}", ideLocale);
            return IDE_LOCALE_MAP.containsKey(ideLocale) ? IDE_LOCALE_MAP.get(ideLocale).getLocale() : ideLocale.getLanguage();
        }
        return ChatLangOptions.fromLocale(locale).getLocale();
    }
}
