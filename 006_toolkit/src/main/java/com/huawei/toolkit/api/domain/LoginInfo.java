package com.huawei.toolkit.api.domain;

import com.huaweicloud.sdk.iam.v3.model.ProjectResult;

import java.util.List;

/**
 * 登录信息：登录流上发布给插件监听者的用户状态
 */
public interface LoginInfo {
    /**
     * 是否已登录
     *
     * @return boolean
     */
    boolean isLogin();

    /**
     * 用户名
     *
     * @return String
     */
    String getUserName();

    /**
     * 用户id
     *
     * @return String
     */
    String getId();

    /**
     * 账号(domain) id
     *
     * @return String
     */
    String getDomainId();

    /**
     * 账号下的项目列表
     *
     * @return List
     */
    List<ProjectResult> getProjects();
}
