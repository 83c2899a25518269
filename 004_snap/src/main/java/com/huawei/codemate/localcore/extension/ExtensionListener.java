/*
 * Declares the two message-bus topics between the plugin and its extension widgets, and the
 * callbacks sent on them; ExtensionService publishes widget messages on the first topic.
 */
package com.huawei.codemate.localcore.extension;

import com.intellij.util.messages.Topic;

/**
 * 插件与扩展 (widget) 之间的项目级消息总线监听. 回调都有空的默认实现, 监听者只覆盖关心的部分.
 */
public interface ExtensionListener {
    /**
     * 扩展发给插件的消息
     */
    Topic<ExtensionListener> TOPIC_WIDGET_TO_PLUGIN =
        Topic.create("codemate.extension.widget.to.plugin", ExtensionListener.class);

    /**
     * 插件发给扩展的消息
     */
    Topic<ExtensionListener> TOPIC_PLUGIN_TO_WIDGET =
        Topic.create("codemate.extension.plugin.to.widget", ExtensionListener.class);

    /**
     * Runs synchronously for each subscriber, because the publisher comes from syncPublisher.
     */
    default void onMessageFromWidget(String widgetId, String message) {
    }

    default void onMessageFromPlugin(String extensionId, String message) {
    }
}
