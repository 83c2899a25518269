/*
 * Serves the IDE locale and notification groups to API callers through one shared, eagerly built
 * instance.
 */
package com.huawei.toolkit.impl;

import com.huawei.toolkit.api.ToolkitIdeManager;
import com.huawei.toolkit.notification.NotificationGroupServer;
import com.huawei.toolkit.service.I18nService;
import com.intellij.notification.NotificationDisplayType;
import com.intellij.notification.NotificationGroup;

import java.util.Locale;

import org.jetbrains.annotations.ApiStatus;

/**
 * @description: IDE 管理器默认实现
 */
@ApiStatus.Internal
public class BaseToolkitIdeManager implements ToolkitIdeManager {
    
    /**
     * Created once at class load; the private constructor keeps it the only instance.
     */
    private static final BaseToolkitIdeManager INSTANCE = new BaseToolkitIdeManager();
    
    private BaseToolkitIdeManager() {
    }
    
    public static BaseToolkitIdeManager getInstance() {
        return INSTANCE;
    }
    
    @Override
    public Locale getIdeLocale() {
        // The locale is taken from I18nService rather than queried here, so both report the same
        // value.
        return I18nService.getInstance().getLocale();
    }
    
    @Override
    public NotificationGroup getGroup(String key, NotificationDisplayType type) {
        // Group creation is left entirely to NotificationGroupServer with the given key and
        // display type.
        return NotificationGroupServer.createGroup(key, type);
    }
}
