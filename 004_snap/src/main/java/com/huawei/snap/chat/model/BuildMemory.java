/*
 * Plain data holder for a project memory request; every field, lists included, stays null until
 * set.
 */
package com.huawei.snap.chat.model;

import java.util.List;

import lombok.Data;

/**
 * 构建工程记忆的请求内容
 */
@Data
public class BuildMemory {
    private String userId;

    private String projectId;

    private String projectName;

    private List<String> fileStructure;

    private List<String> techStack;

    private String userToken;
}
