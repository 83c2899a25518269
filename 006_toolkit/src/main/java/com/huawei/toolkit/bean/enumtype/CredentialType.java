package com.huawei.toolkit.bean.enumtype;

/**
 * 凭证类型：GLOBAL 为全局服务（按账号 X-Domain-Id），BASIC 为区域服务（按项目 X-Project-Id）
 */
public enum CredentialType {
    GLOBAL,
    BASIC
}
