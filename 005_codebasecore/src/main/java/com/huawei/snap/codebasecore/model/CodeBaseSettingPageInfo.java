/*
 * Holds the state of one repository for display on a settings page, as a plain JSON bean: fastjson
 * binds each field to the key named in its annotation, and Lombok's @Data generates the getters,
 * setters, equals, hashCode and toString. CodeBaseService.checkRemoteVectorStoreStatus returns
 * this type.
 */
package com.huawei.snap.codebasecore.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.Data;

import java.util.List;

@Data
public class CodeBaseSettingPageInfo {
    @JSONField(name = "repositoryName")
    private String repositoryName;

    @JSONField(name = "matchStatus")
    private String matchStatus;

    /**
     * Explicitly starts as false. The other booleans also start as false, through the Java
     * default, until a setter or the JSON parser changes them.
     */
    @JSONField(name = "indexStatus")
    private boolean indexStatus = false;

    @JSONField(name = "branchList")
    private List<String> branchList;

    @JSONField(name = "currentBranch")
    private String currentBranch;

    @JSONField(name = "parseTime")
    private String parseTime;

    @JSONField(name = "remoteUrl")
    private String remoteUrl;

    @JSONField(name = "updateTime")
    private String updateTime;

    @JSONField(name = "repoId")
    private String repoId;

    @JSONField(name = "supportIncrement")
    private boolean supportIncrement;

    @JSONField(name = "remoteUrlValidateStatus")
    private String remoteUrlValidateStatus;

    @JSONField(name = "codebaseSearchCache")
    private boolean codebaseSearchCache;

    @JSONField(name = "codeBaseState")
    private boolean codeBaseState;

    @JSONField(name = "isIndexNew")
    private boolean isIndexNew;

    @JSONField(name = "progress")
    private boolean progress;

    @JSONField(name = "fileList")
    private List<String> fileList;
}
