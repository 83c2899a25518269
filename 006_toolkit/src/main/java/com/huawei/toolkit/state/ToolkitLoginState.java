/*
 * Keeps the plugin's login state as an application-level IntelliJ service persisted in its own
 * settings XML file. That state covers the keep-login flag, privacy statement consent, login type,
 * session id and HCS fields. The platform calls getState to save the live instance and loadState
 * to copy saved values into it, while other code reads and updates the fields through getInstance
 * and the accessors.
 */
package com.huawei.toolkit.state;

import com.huawei.toolkit.bean.enumtype.LoginType;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Plugin login status object
 */
@State(name = "com.huawei.toolkit.state.ToolkitLoginState", storages = @Storage("HuaweiCloudToolkitLoginSettings.xml"))
public class ToolkitLoginState implements PersistentStateComponent<ToolkitLoginState> {
    /**
     * whether keep login
     */
    private boolean myMemoryStatus = false;

    /**
     * Whether privacy statement agreed
     */
    private boolean isAgreePrivacyStatement = false;

    /**
     * Login type
     */
    private LoginType loginType = null;

    /**
     * Login session id
     */
    private String sessionId = null;

    /**
     * These HCS fields share names with fields in HcsToolkitLoginState but are stored in a
     * separate component, so a value set on one is not seen by the other.
     */
    private boolean isMemoryHcs;

    private String hcsDomain;

    private boolean isHcsLogin;

    /**
     * Get the sharing tool login status
     *
     * @return this
     */
    public static ToolkitLoginState getInstance() {
        // Looks up the shared application service, so every caller works on the same instance that
        // is persisted.
        return ApplicationManager.getApplication().getService(ToolkitLoginState.class);
    }

    @Nullable
    @Override
    public ToolkitLoginState getState() {
        // Hands the live object to the serializer, so whatever the setters last wrote is what gets
        // saved.
        return this;
    }

    @Override
    public void loadState(@NotNull ToolkitLoginState toolkitLoginState) {
        // Copies the loaded bean's property values onto this instance, so references already
        // obtained from getInstance see the restored state.
        XmlSerializerUtil.copyBean(toolkitLoginState, this);
    }

    public boolean isMyMemoryStatus() {
        return myMemoryStatus;
    }

    public boolean isAgreePrivacyStatement() {
        return isAgreePrivacyStatement;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isMemoryHcs() {
        return isMemoryHcs;
    }

    public String getHcsDomain() {
        return hcsDomain;
    }

    public boolean isHcsLogin() {
        return isHcsLogin;
    }

    public void setMyMemoryStatus(boolean myMemoryStatus) {
        this.myMemoryStatus = myMemoryStatus;
    }

    public void setAgreePrivacyStatement(boolean agreePrivacyStatement) {
        isAgreePrivacyStatement = agreePrivacyStatement;
    }

    public void setLoginType(LoginType loginType) {
        this.loginType = loginType;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setMemoryHcs(boolean memoryHcs) {
        isMemoryHcs = memoryHcs;
    }

    public void setHcsDomain(String hcsDomain) {
        this.hcsDomain = hcsDomain;
    }

    public void setHcsLogin(boolean hcsLogin) {
        isHcsLogin = hcsLogin;
    }
}
