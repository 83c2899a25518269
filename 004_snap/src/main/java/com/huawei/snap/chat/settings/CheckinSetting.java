/*
 * Application-level persisted setting holding one flag, whether to review before check-in, saved
 * in checkin_settings.xml. getState hands this object to the platform for saving, and loadState
 * copies saved values onto the same shared instance.
 */
package com.huawei.snap.chat.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;

@State(name = "CheckinSetting", storages = @Storage("checkin_settings.xml"))
public class CheckinSetting implements PersistentStateComponent<CheckinSetting> {
    /**
     * False until set or loaded from the saved file.
     */
    private boolean reviewBeforeCheckin;

    public static CheckinSetting getInstance() {
        // Returns the single application-wide service instance, so every caller reads and writes
        // the same flag.
        return ApplicationManager.getApplication().getService(CheckinSetting.class);
    }

    @Override
    public CheckinSetting getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull CheckinSetting state) {
        XmlSerializerUtil.copyBean(state, this);
    }

    public boolean isReviewBeforeCheckin() {
        return reviewBeforeCheckin;
    }

    public void setReviewBeforeCheckin(boolean reviewBeforeCheckin) {
        this.reviewBeforeCheckin = reviewBeforeCheckin;
    }

}
