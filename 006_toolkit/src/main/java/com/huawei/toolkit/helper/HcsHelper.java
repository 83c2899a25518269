/*
 * Reads the HCS JSON config file into two stores. The domain and the flags go into
 * HcsToolkitLoginState, and the user names and password go into the IDE password store through
 * TokenHelper. Login code later reads them back through the getters here. dataMigration runs
 * loadHcsConfig again from the path remembered in state, so the password store follows the file on
 * each run. The federated token does not come from the file; it is written only by saveThirdToken.
 */
package com.huawei.toolkit.helper;

import com.fasterxml.jackson.databind.JsonNode;
import com.huawei.toolkit.state.HcsToolkitLoginState;
import com.huawei.toolkit.state.ToolkitLoginState;
import com.huawei.toolkit.util.CommonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HCS 登录配置：HCS 配置文件（设置页选择的路径）给出 HCS 域名、是否优先联邦登录、系统用户与联邦（IdP）用户，
 * 敏感信息存入密码库
 * <p>
 * The file is JSON: {"domain", "useThirdFirst", "rememberLogin", "tenant", "userName", "password",
 * "idpTenantName", "idpUserName"}; the user keys match the maps ToolkitService hands to the web page.
 */
public class HcsHelper {
    private static final Logger log = LoggerFactory.getLogger(HcsHelper.class);

    private static final String TENANT_KEY = "hcs.tenant";

    private static final String USER_KEY = "hcs.user";

    private static final String PASSWORD_KEY = "hcs.password";

    private static final String THIRD_TENANT_KEY = "hcs.third.tenant";

    private static final String THIRD_USER_KEY = "hcs.third.user";

    /**
     * Held apart from the file-driven keys, so reloading the config never overwrites or clears the
     * federated token.
     */
    private static final String THIRD_TOKEN_KEY = "hcs.third.token";

    /**
     * 读取 HCS 配置文件并记下其路径
     *
     * @param filePath 配置文件路径
     * @return 是否读取成功
     */
    public static boolean loadHcsConfig(String filePath) {
        // A blank path returns false before anything is changed, so the earlier state and saved
        // credentials stay in place.
        if (StringUtils.isBlank(filePath)) {
            return false;
        }
        JsonNode config;
        try {
            config = CommonUtil.OBJECT_MAPPER.readTree(Files.readString(Path.of(filePath)));
        } catch (IOException | RuntimeException e) {
            log.error("[EXCEPTION] Failed to read the HCS config file, {}", e.getClass().getSimpleName());
            return false;
        }
        HcsToolkitLoginState state = HcsToolkitLoginState.getInstance();
        state.setHcsFilePath(filePath);
        // path().asText("") yields "" for a missing key, so a config without "domain" sets an
        // empty domain and HcsService treats the login info as incomplete.
        state.setHcsDomain(config.path("domain").asText(""));
        state.setUseThirdFirst(config.path("useThirdFirst").asBoolean(false));
        state.setMemoryHcs(config.path("rememberLogin").asBoolean(false));
        // A key missing from the file saves "", and TokenHelper.save turns that into a delete; for
        // example, removing "password" from the file erases the stored password on the next load.
        TokenHelper.save(TENANT_KEY, config.path("tenant").asText(""));
        TokenHelper.save(USER_KEY, config.path("userName").asText(""));
        TokenHelper.save(PASSWORD_KEY, config.path("password").asText(""));
        TokenHelper.save(THIRD_TENANT_KEY, config.path("idpTenantName").asText(""));
        TokenHelper.save(THIRD_USER_KEY, config.path("idpUserName").asText(""));
        log.info("HCS config loaded, domain: {}, federated login first: {}", state.getHcsDomain(),
            state.isUseThirdFirst());
        return true;
    }

    /**
     * 一次性迁移：旧版本保存在 ToolkitLoginState 中的 HCS 设置移入 HcsToolkitLoginState，并重新读取配置文件
     */
    public static void dataMigration() {
        ToolkitLoginState oldState = ToolkitLoginState.getInstance();
        HcsToolkitLoginState state = HcsToolkitLoginState.getInstance();
        // Copies old settings only while the new domain is blank and the old one is set, so after
        // one successful copy this branch is skipped on later runs.
        if (StringUtils.isBlank(state.getHcsDomain()) && StringUtils.isNotBlank(oldState.getHcsDomain())) {
            state.setHcsDomain(oldState.getHcsDomain());
            state.setMemoryHcs(oldState.isMemoryHcs());
            state.setHcsLogin(oldState.isHcsLogin());
            log.info("HCS settings migrated.");
        }
        // Runs whether or not the migration happened; with no saved path it returns false and
        // changes nothing.
        loadHcsConfig(state.getHcsFilePath());
    }

    /**
     * Each getter returns "" rather than null when nothing is stored, because TokenHelper.read
     * defaults null to "".
     */
    public static String getTenantName() {
        return TokenHelper.read(TENANT_KEY);
    }

    public static String getUsername() {
        return TokenHelper.read(USER_KEY);
    }

    public static String getPassword() {
        return TokenHelper.read(PASSWORD_KEY);
    }

    public static String getThirdTenantName() {
        return TokenHelper.read(THIRD_TENANT_KEY);
    }

    public static String getThirdName() {
        return TokenHelper.read(THIRD_USER_KEY);
    }

    public static String getThirdToken() {
        return TokenHelper.read(THIRD_TOKEN_KEY);
    }

    public static void saveThirdToken(String token) {
        TokenHelper.save(THIRD_TOKEN_KEY, token);
    }
}
