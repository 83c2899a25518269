package com.huawei.codeelf.common.prompt;

import com.huawei.codeelf.common.model.PromptTaskEnum;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

/**
 * Project message-bus listener between the plug-in and prompt providers (widgets). Every callback
 * has an empty default, so a listener overrides only what it handles.
 */
public interface PromptProviderListener {
    /** The plug-in starts building a prompt context with a provider. */
    Topic<PromptProviderListener> TOPIC_START_GENERATE =
            Topic.create("codeelf.prompt.start.generate", PromptProviderListener.class);

    /** A provider finished building its prompt context. */
    Topic<PromptProviderListener> TOPIC_FINISH_GENERATE =
            Topic.create("codeelf.prompt.finish.generate", PromptProviderListener.class);

    /** A widget sends a message to the plug-in. */
    Topic<PromptProviderListener> TOPIC_WIDGET_TO_PLUGIN =
            Topic.create("codeelf.prompt.widget.to.plugin", PromptProviderListener.class);

    /** The plug-in sends a message to a widget. */
    Topic<PromptProviderListener> TOPIC_PLUGIN_TO_WIDGET =
            Topic.create("codeelf.prompt.plugin.to.widget", PromptProviderListener.class);

    default void onGenerateStart(Editor editor, String promptProviderId, PromptTaskEnum promptTaskEnum) {
    }

    default void onGenerateFinished(String promptProviderId, String promptContext) {
    }

    default void onMessageFromWidget(String widgetId, String message) {
    }

    default void onMessageFromWidget(String widgetId, String message, Project project) {
    }

    default void onMessageFromPlugin(String pluginId, String message) {
    }

    default void onMessageFromPlugin(String pluginId, String message, Project project) {
    }
}
