/*
 * Keeps one application-wide list of UserExpertInfo that the platform saves to the XML file named
 * in @State. getState returns this instance, so its public list is what gets serialized. loadState
 * copies the loaded values back onto the existing service.
 */
package com.huawei.snap.chat.util;

import com.huawei.snap.chat.model.UserExpertInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * user expertise persistent content
 *
 */
@State(name = "com.huawei.snap.chat.util.UserExpertisePersistentContent", storages = @Storage("UserExpertisePersistentContent.xml"))
public class UserExpertisePersistentContent implements PersistentStateComponent<UserExpertisePersistentContent> {
    /**
     * Public so the XML serializer picks it up; it stays null until it is set or loaded.
     */
    public List<UserExpertInfo> stateValueList;

    public static UserExpertisePersistentContent getInstance() {
        return ApplicationManager.getApplication().getService(UserExpertisePersistentContent.class);
    }

    @Override
    public @Nullable UserExpertisePersistentContent getState() {
        return this;
    }

    @Override
    public void loadState(@NotNull UserExpertisePersistentContent state) {
        // Copies the loaded bean's fields into this instance, so references already obtained
        // through getInstance stay valid.
        XmlSerializerUtil.copyBean(state, this);
    }

    public List<UserExpertInfo> getStateValueList() {
        return stateValueList;
    }

    public void setStateValueList(List<UserExpertInfo> stateValueList) {
        this.stateValueList = stateValueList;
    }
}
