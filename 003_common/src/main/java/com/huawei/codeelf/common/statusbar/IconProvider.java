/*
 * Loads the plugin's SVG icons once as static constants, each in a dark and a light variant. Two
 * public maps link each login status to its icon for each theme, and are filled in the static
 * block after the icons exist. The getters for hot key, feedback, settings, plugin document and
 * sign-in icons pick a variant by comparing UiUtils.getThemeColor() to "dark". Any other value,
 * including null, picks the light icon.
 */
package com.huawei.codeelf.common.statusbar;

import com.huawei.codeelf.common.util.UiUtils;
import com.intellij.openapi.util.IconLoader;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class IconProvider {

    /**
     * Holds entries only for LOGIN, LOGOUT and DISABLE; get returns null for any status not put in
     * the static block. Callers choose the dark or light map themselves.
     */
    public static final Map<PluginStatus, Icon> loginStatusIconDarkMap = new HashMap<>();

    public static final Map<PluginStatus, Icon> loginStatusIconLightMap = new HashMap<>();

    /**
     * Paths are resolved through IconProvider's class loader, so the SVG files must be on the
     * plugin classpath under /icons.
     */
    private static final Icon LOGIN_SUCCESS_DARK = IconLoader.getIcon("/icons/dark/login.svg", IconProvider.class);
    private static final Icon LOGIN_FAILED_DARK = IconLoader.getIcon("/icons/dark/logout.svg", IconProvider.class);
    private static final Icon DISABLE_DARK = IconLoader.getIcon("/icons/dark/disable.svg", IconProvider.class);
    private static final Icon LOGIN_SUCCESS_LIGHT = IconLoader.getIcon("/icons/light/login.svg", IconProvider.class);
    private static final Icon LOGIN_FAILED_LIGHT = IconLoader.getIcon("/icons/light/logout.svg", IconProvider.class);
    private static final Icon DISABLE_LIGHT = IconLoader.getIcon("/icons/light/disable.svg", IconProvider.class);

    public static final Icon HOT_KEY_ICON_DARK = IconLoader.getIcon("/icons/dark/hotkey.svg", IconProvider.class);
    public static final Icon FEEDBACK_ICON_DARK = IconLoader.getIcon("/icons/dark/problemFeedback.svg", IconProvider.class);
    public static final Icon SETTINGS_ICON_DARK = IconLoader.getIcon("/icons/dark/setting.svg", IconProvider.class);
    public static final Icon PLUGIN_DOC_ICON_DARK = IconLoader.getIcon("/icons/dark/pluginDoc.svg",IconProvider.class);
    public static final Icon USER_SIGN_IN_DARK = IconLoader.getIcon("/icons/dark/sign.svg", IconProvider.class);

    public static final Icon HOT_KEY_ICON_LIGHT = IconLoader.getIcon("/icons/light/hotkey.svg", IconProvider.class);
    public static final Icon FEEDBACK_ICON_LIGHT = IconLoader.getIcon("/icons/light/problemFeedback.svg", IconProvider.class);
    public static final Icon SETTINGS_ICON_LIGHT = IconLoader.getIcon("/icons/light/setting.svg", IconProvider.class);
    public static final Icon PLUGIN_DOC_ICON_LIGHT = IconLoader.getIcon("/icons/light/pluginDoc.svg",IconProvider.class);
    public static final Icon USER_SIGN_IN_LIGHT = IconLoader.getIcon("/icons/light/sign.svg", IconProvider.class);

    /**
     * The comparison is exact and case-sensitive, so "Dark" selects the light icons.
     */
    private static final String DARK_THEME = "dark";

    static {
        // This block comes after the icon fields in the class text, so they are already loaded
        // when stored in the maps.
        loginStatusIconDarkMap.put(PluginStatus.LOGIN, LOGIN_SUCCESS_DARK);
        loginStatusIconDarkMap.put(PluginStatus.LOGOUT, LOGIN_FAILED_DARK);
        loginStatusIconDarkMap.put(PluginStatus.DISABLE, DISABLE_DARK);
        loginStatusIconLightMap.put(PluginStatus.LOGIN, LOGIN_SUCCESS_LIGHT);
        loginStatusIconLightMap.put(PluginStatus.LOGOUT, LOGIN_FAILED_LIGHT);
        loginStatusIconLightMap.put(PluginStatus.DISABLE, DISABLE_LIGHT);
    }

    // 登录状态下的图标
    public static Icon getLoginIconDark() {
        // Returns the dark icon whatever the current theme, unlike the theme-aware getters below.
        return LOGIN_SUCCESS_DARK;
    }

    public static Icon getLoginIconLight() {
        return LOGIN_SUCCESS_LIGHT;
    }

    public static Icon getHotKeyIcon(){
        // For example, a theme color of "dark" gives HOT_KEY_ICON_DARK, while "light" or null
        // gives HOT_KEY_ICON_LIGHT.
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? HOT_KEY_ICON_DARK : HOT_KEY_ICON_LIGHT;
    }

    public static Icon getFeedbackIcon(){
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? FEEDBACK_ICON_DARK : FEEDBACK_ICON_LIGHT;
    }

    public static Icon getSettingsIcon(){
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? SETTINGS_ICON_DARK : SETTINGS_ICON_LIGHT;
    }

    public static Icon getPluginDocIcon(){
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? PLUGIN_DOC_ICON_DARK : PLUGIN_DOC_ICON_LIGHT;
    }

    public static Icon getSignInIcon(){
        return DARK_THEME.equals(UiUtils.getThemeColor()) ? USER_SIGN_IN_DARK : USER_SIGN_IN_LIGHT;
    }
}
