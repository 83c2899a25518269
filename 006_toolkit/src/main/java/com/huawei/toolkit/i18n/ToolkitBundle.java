/*
 * Single shared message bundle loaded from messages.ToolkitBundle; message() looks up a key and
 * fills in its parameters through DynamicBundle.getMessage.
 */
package com.huawei.toolkit.i18n;

import com.intellij.DynamicBundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.PropertyKey;

public class ToolkitBundle extends DynamicBundle {
    private static final String BUNDLE_NAME = "messages.ToolkitBundle";
    private static final ToolkitBundle INSTANCE = new ToolkitBundle();

    /**
     * Private, so INSTANCE stays the only bundle.
     */
    private ToolkitBundle() {
        super(BUNDLE_NAME);
    }

    public static ToolkitBundle getInstance() {
        return INSTANCE;
    }

    public String message(@NotNull @PropertyKey(resourceBundle = BUNDLE_NAME) String key,
                          @NotNull Object... params) {
        return getMessage(key, params);
    }

}
