/*
 * Carries rule-config JSON paths, repository, branch and task ids; Lombok generates its accessors.
 */
package com.huawei.fixbot.server.codearts.common;

import java.util.List;

import lombok.Data;

@Data
public class UpdateJsonConfigParams {
    private List<String> jsonPaths;
    private String repository;
    private String branch;
    private List<String> taskIds;
}
