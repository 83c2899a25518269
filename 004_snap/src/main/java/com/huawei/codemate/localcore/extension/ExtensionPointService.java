/*
 * Rebuilds the per-language extension registry from a JSON descriptor on the classpath. It empties
 * ExtensionService, maps each array item to an ExtensionResponse, turns a non-string
 * templateValues into JSON text, and registers only entries whose extensionId names an installed,
 * enabled IDE plugin. A missing file leaves the registry empty, and a failure partway through
 * leaves the entries registered before it.
 */
package com.huawei.codemate.localcore.extension;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManagerCore;
import com.intellij.openapi.extensions.PluginId;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展点服务: 启动时从类路径读取扩展描述 (localcore/extensions.json: 数组, 每项含
 * language、extensionId、extensionVersion、developerMode、templateValues、prompt、preParams),
 * 已安装且启用的扩展登记到 {@link ExtensionService}
 */
public final class ExtensionPointService {
    private static final Logger log = LoggerFactory.getLogger(ExtensionPointService.class);

    private static final String EXTENSIONS_FILE = "/localcore/extensions.json";

    private ExtensionPointService() {
    }

    /**
     * 重新读取扩展描述并登记
     */
    public static synchronized void initExtensionService() {
        ExtensionService service = ExtensionService.getInstance();
        // Clearing first stops an extension that was removed or disabled since the last call from
        // staying registered.
        service.clear();
        try (InputStream in = ExtensionPointService.class.getResourceAsStream(EXTENSIONS_FILE)) {
            if (in == null) {
                log.info("[ExtensionPointService] no extension descriptor");
                return;
            }
            // The file is read whole as UTF-8; any parse or mapping failure here or in the loop
            // ends the loop through the catch below.
            JSONArray array = JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.size(); i++) {
                JSONObject item = array.getJSONObject(i);
                ExtensionResponse extension = item.toJavaObject(ExtensionResponse.class);
                Object template = item.get("templateValues");
                // An object under templateValues, such as {"k":1}, is stored as its JSON text so
                // that it fits the String field; a value that is already a string stays as mapped.
                if (template != null && !(template instanceof String)) {
                    extension.setTemplateValues(JSON.toJSONString(template));
                }
                if (isInstalled(extension.getExtensionId())) {
                    // The language is read from the raw JSON item, because ExtensionResponse has
                    // no language field.
                    service.register(item.getString("language"), extension);
                }
            }
        } catch (IOException | RuntimeException e) {
            log.error("[ExtensionPointService] read extensions failed", e);
        }
    }

    private static boolean isInstalled(String extensionId) {
        if (extensionId == null) {
            return false;
        }
        // A null descriptor means no plugin has this id, so the extension counts as not installed.
        IdeaPluginDescriptor plugin = PluginManagerCore.getPlugin(PluginId.getId(extensionId));
        return plugin != null && plugin.isEnabled();
    }
}
