package com.huawei.toolkit.api;

/**
 * 扩展点 com.huawei.toolkit.toolkitPlatformApiExtensionPoint：依赖工具平台的插件实现它，并在自身
 * META-INF/toolkitconfig.json 中声明 START_VERSION，供 VersionCompatibleService 检查版本兼容
 */
public interface ToolkitPlatformApiExtensionPoint {
}
