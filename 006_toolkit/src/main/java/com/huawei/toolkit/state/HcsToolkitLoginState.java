/*
 * Holds the HCS login settings as an application-level IntelliJ service whose fields the platform
 * saves to and restores from ToolkitLoginSettings.xml. getInstance fetches the one shared service
 * object, and getState hands that same object to the serializer. loadState copies stored values
 * back into it, so callers read and change settings through the getters and setters on the shared
 * instance.
 */
package com.huawei.toolkit.state;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persistent HCS login settings
 */
@State(name = "com.huawei.codeelf.toolkit.state.ToolkitLoginState", storages = {@Storage("ToolkitLoginSettings.xml")})
public class HcsToolkitLoginState implements PersistentStateComponent<HcsToolkitLoginState> {
    // Defaults to false like the other boolean flags here, and the string fields start as null
    // until a setter or loadState fills them.
    private boolean isMemoryHcs;

    private String hcsDomain;

    private String hcsFilePath;

    private boolean isHcsLogin;

    private boolean useThirdFirst;

    private boolean useSingleSignOn;

    private boolean dataMigration;

    /**
     * Description: Get the sharing tool login status
     *
     * @return this.
     */
    public static HcsToolkitLoginState getInstance() {
        // Returns the service registered with the application, so every caller shares one object,
        // and the changes made through its setters are what getState later saves.
        return ApplicationManager.getApplication().getService(HcsToolkitLoginState.class);
    }

    @Nullable
    @Override
    public HcsToolkitLoginState getState() {
        // Returns itself rather than a copy, so the current field values are what gets written
        // out.
        return this;
    }

    @Override
    public void loadState(@NotNull HcsToolkitLoginState hcsToolkitLoginState) {
        // Copies the loaded bean's property values onto this instance, so the object handed out by
        // getInstance is updated in place rather than replaced.
        XmlSerializerUtil.copyBean(hcsToolkitLoginState, this);
    }

    public boolean isMemoryHcs() {
        return isMemoryHcs;
    }

    public String getHcsDomain() {
        return hcsDomain;
    }

    public String getHcsFilePath() {
        return hcsFilePath;
    }

    public boolean isHcsLogin() {
        return isHcsLogin;
    }

    public boolean isUseThirdFirst() {
        return useThirdFirst;
    }

    public boolean isUseSingleSignOn() {
        return useSingleSignOn;
    }

    public boolean isDataMigration() {
        return dataMigration;
    }

    public void setMemoryHcs(boolean memoryHcs) {
        isMemoryHcs = memoryHcs;
    }

    public void setHcsDomain(String hcsDomain) {
        this.hcsDomain = hcsDomain;
    }

    public void setHcsFilePath(String hcsFilePath) {
        this.hcsFilePath = hcsFilePath;
    }

    public void setHcsLogin(boolean hcsLogin) {
        isHcsLogin = hcsLogin;
    }

    public void setUseThirdFirst(boolean useThirdFirst) {
        this.useThirdFirst = useThirdFirst;
    }

    public void setUseSingleSignOn(boolean useSingleSignOn) {
        this.useSingleSignOn = useSingleSignOn;
    }

    public void setDataMigration(boolean dataMigration) {
        this.dataMigration = dataMigration;
    }
}
