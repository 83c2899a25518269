/*
 * Lombok data bean holding the inputs for one check task: target OS, tool and model locations,
 * file and compile-database paths, output path, project root, checkers, language and extra
 * key-value parameters.
 */
package com.huawei.fixbot.bean;

import com.huawei.fixbot.common.Language;
import com.huawei.fixbot.common.rules.jsonbean.Checker;
import com.huawei.fixbot.common.utils.cmd.CmdUtil;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class CheckTaskInfo {
    private CmdUtil.OS os;
    private String toolDir;
    private String checkFileUri;
    private List<Checker> checkers;
    private String modelPath;
    private String compileDatabaseFilePath;
    private String outputFilePath;
    private String projectRoot;
    private Map<String, String> extraParameter;
    private Language language;
}
