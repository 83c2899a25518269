/*
 * Implements the toolkit service by forwarding to the toolkit library's static helpers and
 * singleton services. A login request arrives as a JSON message and is dispatched on its login
 * type. The credential getters read stored values back into new string-keyed maps, and the
 * file-path methods move a configuration path between a text field and the persisted login state.
 * Credentials are saved through the helpers before the matching login call, so that call can read
 * them from that shared stored state.
 */
package com.huawei.codeelf.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.huawei.toolkit.bean.enumtype.LoginType;
import com.huawei.toolkit.helper.AkSkHelper;
import com.huawei.toolkit.helper.HcsHelper;
import com.huawei.toolkit.helper.IamLoginHelper;
import com.huawei.toolkit.service.LoginService;
import com.huawei.toolkit.service.OBSClientService;
import com.huawei.toolkit.service.PanguI18nService;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.intellij.ui.components.JBTextField;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toolkit service
 *
 */
public class ToolkitServiceImpl implements ToolkitService {
    private static final Logger LOG = LoggerFactory.getLogger(ToolkitServiceImpl.class);

    @Override
    public void setLocalCoreLanguage(Locale local) {
        // Only forwards the locale to the toolkit's i18n service; nothing is kept in this class.
        PanguI18nService.setLocalCoreLanguage(local);
    }

    @Override
    public void loginWithoutToolkit(String messageData) {
        // The message must be JSON object text whose "loginType" picks the branch. A missing or
        // unrecognised value falls to the final else, so {"loginType":"x"} starts the default
        // engine login.
        JSONObject jsonObject = JSON.parseObject(messageData);
        String loginType = jsonObject.getString("loginType");

        if ("haier".equals(loginType)) {
            LoginService.getInstance().login(LoginType.THIRD);
        } else if ("IAM".equals(loginType)) {
            LOG.info("login by HUAWEI_IAM");
            // The IAM credentials arrive as a nested JSON string rather than an object, so they
            // are parsed a second time. They are saved before loginWithIam runs.
            String iamUserInfo = jsonObject.getString("iamUserInfo");
            JSONObject iamUserInfoObject = JSON.parseObject(iamUserInfo);
            String tenantName = iamUserInfoObject.getString("tenant");
            String userName = iamUserInfoObject.getString("userName");
            String password = iamUserInfoObject.getString("password");
            IamLoginHelper.saveIamConfigInfo(tenantName, userName, password);
            LoginService.getInstance().loginWithIam(false);
        } else if ("AKSK".equals(loginType)) {
            LOG.info("login by HUAWEI_AKSK");
            // The key pair is also a nested JSON string. After the new keys are stored, the OBS
            // client cache is cleared.
            String akskInfo = jsonObject.getString("akskInfo");
            JSONObject akskInfoObject = JSON.parseObject(akskInfo);
            String access = akskInfoObject.getString("access");
            String secret = akskInfoObject.getString("secret");
            AkSkHelper.saveAkSk(access, secret);
            OBSClientService.getInstance().clearCacheClients();
            // Login runs only when the stored keys are not empty; otherwise the method returns
            // without logging in. The keys passed to setAkSk are read back from stored state, not
            // taken from the message.
            if (!AkSkHelper.checkAkSkIsEmpty()) {
                LoginService.getInstance().setAkSk(AkSkHelper.getStateAk(), AkSkHelper.getStateSk());
                LoginService.getInstance().login(LoginType.HUAWEI_AKSK);
            }
        } else {
            LOG.info("login by snap_engine");
            LoginService.getInstance().login(LoginType.SNAP_ENGINE);
        }
    }

    @Override
    public void cancelLogin() {
        LOG.info("cancel login");
        // Cancelling only resets the login service's in-progress flag; nothing else is stopped
        // here.
        LoginService.getInstance().getIsLoggingIn().set(false);
    }

    @Override
    public Map<String, Object> getSystemUserInfo() {
        // Builds a new map on each call from the current stored values. It uses the same keys
        // ("userName", "tenant", "password") that the IAM branch of loginWithoutToolkit reads.
        Map<String, Object> systemUserInfo = new HashMap<>();
        systemUserInfo.put("userName", HcsHelper.getUsername());
        systemUserInfo.put("tenant", HcsHelper.getTenantName());
        systemUserInfo.put("password", HcsHelper.getPassword());
        return systemUserInfo;
    }

    @Override
    public Map<String, Object> getIdpUserInfo() {
        Map<String, Object> idpUserInfo = new HashMap<>();
        // Unlike the other getters, these keys are prefixed with "idp", so a caller cannot read
        // this map with the system or IAM key names.
        idpUserInfo.put("idpTenantName", HcsHelper.getThirdTenantName());
        idpUserInfo.put("idpUserName", HcsHelper.getThirdName());
        return idpUserInfo;
    }

    @Override
    public Map<String, Object> getIamUserInfo() {
        Map<String, Object> iamUserInfo = new HashMap<>();
        iamUserInfo.put("userName", IamLoginHelper.getUsername());
        iamUserInfo.put("tenant", IamLoginHelper.getTenantName());
        iamUserInfo.put("password", IamLoginHelper.getPassword());
        return iamUserInfo;
    }

    @Override
    public Map<String, Object> getAkSkInfo() {
        Map<String, Object> akskInfo = new HashMap<>();
        // The keys "access" and "secret" match the fields read from the AKSK login message.
        akskInfo.put("access", AkSkHelper.getStateAk());
        akskInfo.put("secret", AkSkHelper.getStateSk());
        return akskInfo;
    }

    @Override
    public void initFilePath(JBTextField filePathField) {
        filePathField.setText(HcsToolkitLoginState.getInstance().getHcsFilePath());
    }

    @Override
    public void setHcsFilePath(JBTextField filePathField) {
        // The path is persisted first and then the configuration is loaded from the same field
        // text.
        HcsToolkitLoginState.getInstance().setHcsFilePath(filePathField.getText());
        HcsHelper.loadHcsConfig(filePathField.getText());
    }

    @Override
    public boolean isFilePathModified(JBTextField filePathField) {
        // defaultString turns a null stored path into "". For example, an empty field with no
        // stored path gives false (not modified).
        return !filePathField.getText().equals(StringUtils.defaultString(
            HcsToolkitLoginState.getInstance().getHcsFilePath()));
    }
}
