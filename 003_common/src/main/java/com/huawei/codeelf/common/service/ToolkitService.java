package com.huawei.codeelf.common.service;

import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBTextField;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Toolkit service
 *
 */
public interface ToolkitService {
    /**
     * Resolves the project-level instance. Every method below has a no-op default, so an
     * implementation overrides only the login flows it supports.
     */
    static ToolkitService getInstance(@NotNull Project project) {
        return project.getService(ToolkitService.class);
    }

    default void setLocalCoreLanguage(Locale local) {
    }

    /**
     * login without huaweicloud-toolkit
     */
    default void loginWithoutToolkit(String messageData) {
    }

    /**
     * cancel login
     */
    default void cancelLogin() {
    }

    /**
     * get system user info
     *
     * @return user info
     */
    default Map<String, Object> getSystemUserInfo() {
        // The default is an empty, mutable map rather than null, so callers can read keys or add
        // entries without a null check.
        return new HashMap<>();
    }

    /**
     * get idp user info
     *
     * @return user info
     */
    default Map<String, Object> getIdpUserInfo() {

        return new HashMap<>();
    }

    /**
     * get userinfo for HuaweiIAM login
     *
     * @return user info
     */
    default Map<String, Object> getIamUserInfo() {
        return new HashMap<>();
    }

    /**
     * get aksk
     */
    default Map<String, Object> getAkSkInfo() {
        return new HashMap<>();
    }

    /**
     * init file path
     */
    default void initFilePath(JBTextField filePathField) {
    }

    /**
     * set hcs file path
     */
    default void setHcsFilePath(JBTextField filePathField) {
    }

    /**
     * check whether the file path was modified
     *
     * @return true if modified
     */
    default boolean isFilePathModified(JBTextField filePathField) {
        // Without an override, the path is always reported as unmodified.
        return false;
    }
}
