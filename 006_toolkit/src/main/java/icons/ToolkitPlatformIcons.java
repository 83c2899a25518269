/*
 * Exposes the toolkit logo, loaded from a classpath SVG, as a shared interface constant.
 */
package icons;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/**
 * 工具平台图标
 */
public interface ToolkitPlatformIcons {
    Icon LOGO_ICON = IconLoader.getIcon("/icons/toolkitPlatform.svg", ToolkitPlatformIcons.class);
}
