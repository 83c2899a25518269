/*
 * Logged-in state published through HcsLoginInfo; Lombok supplies the getters that implement
 * LoginInfo, with isLogin coming from the boolean login field, plus a builder for filling in only
 * the fields a caller has.
 */
package com.huawei.toolkit.bean;

import com.huawei.toolkit.api.domain.LoginInfo;
import com.huaweicloud.sdk.iam.v3.model.Links;
import com.huaweicloud.sdk.iam.v3.model.ProjectResult;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * 用户信息；无参构造即未登录状态
 */
@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class UserInfo implements LoginInfo {
    private boolean login;

    private String userName;

    private String id;

    private String domainName;

    private String domainId;

    private String description;

    private Boolean enabled;

    private List<ProjectResult> projects;

    private Links links;
}
