/*
 * Holds one application-wide registry of extension content keyed by lower-cased language name,
 * filled by ExtensionPointService and read through getExtension, for example by UT context
 * analysis. It also relays widget messages onto a project's message bus. The instance is created
 * eagerly and the map is concurrent, so lookups can run while a reload clears and refills it.
 */
package com.huawei.codemate.localcore.extension;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 扩展服务: 保存已登记的扩展 (按语言), 并在插件与扩展之间转发消息
 */
public class ExtensionService {
    private static final Logger log = LoggerFactory.getLogger(ExtensionService.class);

    private static final ExtensionService INSTANCE = new ExtensionService();

    /**
     * <language, 该语言的扩展给出的内容>
     */
    private final Map<String, ExtensionResponse> extensions = new ConcurrentHashMap<>();

    public static ExtensionService getInstance() {
        return INSTANCE;
    }

    /**
     * 登记某语言的扩展, 同一语言后登记的覆盖先登记的
     */
    public void register(String language, ExtensionResponse extension) {
        log.info("[ExtensionService] register extension {} for {}", extension.getExtensionId(), language);
        // Lower-casing with the root locale makes "Java" and "java" one key; a null language
        // throws here.
        extensions.put(language.toLowerCase(java.util.Locale.ROOT), extension);
    }

    /**
     * 清空已登记的扩展
     */
    public void clear() {
        extensions.clear();
    }

    /**
     * 某语言的扩展
     */
    public Optional<ExtensionResponse> getExtension(String language) {
        if (language == null) {
            return Optional.empty();
        }
        // The key is lower-cased the same way as in register, so a lookup ignores case.
        return Optional.ofNullable(extensions.get(language.toLowerCase(java.util.Locale.ROOT)));
    }

    /**
     * 把页面 (widget) 发来的消息交给扩展
     */
    public void publishMessageFromWidget(Project project, String widgetId, String message) {
        project.getMessageBus()
            .syncPublisher(ExtensionListener.TOPIC_WIDGET_TO_PLUGIN)
            .onMessageFromWidget(widgetId, message);
    }
}
